/*
 * Base sync record: a FolderKey header, a sync action defaulting to SYNC_EXISTS, and an id string
 * starting at "0".
 */
package app.util;

public class SyncRecord {
	
	public FolderKey m_key;           // 해더 정보
	public SyncAction nSyncType;      // sync 방법 SyncAction
	public String szRecordSyncID = "0";

	public SyncRecord() {
		m_key = new FolderKey();
		nSyncType = SyncAction.SYNC_EXISTS;
	}
		
}
