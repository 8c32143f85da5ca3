/*
 * A sync record that also carries source and destination folder ids for a move.
 */
package app.util;

public class MoveRecord extends SyncRecord {
	
	public String srcFolderId;
	public String dstFolderId;
	
	public MoveRecord() {
		super();
	}
}
