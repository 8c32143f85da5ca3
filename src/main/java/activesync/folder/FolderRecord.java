/*
 * Holds one synced folder as a SyncRecord with a display name. The constructor gives each record
 * its own new FolderKey, so its ids, type and status start at FolderKey's defaults.
 */
package activesync.folder;

import activesync.contacts.Numbers;
import app.auth.PrivilegeLevel;
import app.auth.AssignStatus;
import app.util.FolderKey;
import app.util.SyncRecord;

public class FolderRecord extends SyncRecord
{
	public String displayName;

	public FolderRecord()
	{
		int nMode = FolderMode.ServiceMode.ordinal();
		int nVisibility = FolderVisibility.None.ordinal();
		int nServiceMode = ServiceTypes.defaultType;
		int seedValue = Numbers.noAccess;
		int nPrivilege = PrivilegeLevel.GENERAL.ordinal();
		int iAction = AssignStatus.ASSIGN.ordinal();
		m_key = new FolderKey();
	}
}
