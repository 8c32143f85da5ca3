/*
 * Keeps a client-side list of folders in step with the server through RestSyncClient. SyncStream
 * builds a body holding only the current sync key. ResponseInterpret stores the returned SyncKey
 * and Status, then turns each Add under Changes into a FolderRecord that is appended to folders
 * and reported as SYNC_EXISTS. ResponseRecordStatus handles the reply to one update, delete or
 * create of the folder held in pendingFolder: it edits folders to match and reports the record
 * with the same action. Reset empties folders, so the next full sync rebuilds the list from
 * nothing.
 */
package activesync.folder;

import android.os.Handler;

import app.util.FolderKey;
import app.util.RestSyncClient;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FolderSyncRequest extends RestSyncClient
{
	/**
	 * The folder that a single update, delete or create acts on; update and delete replies expect
	 * it to be set.
	 */
	protected SyncRecord pendingFolder;
	/**
	 * Folders in server order, with moved folders placed after their new parent's children;
	 * entries are replaced in place by the pendingFolder object after a move.
	 */
	public ArrayList<FolderRecord> folders = new ArrayList<FolderRecord>();

	/**
	 * Server status codes are compared with these ordinals, so SUCCESS is 1 and NONE is 0;
	 * reordering the constants changes which code counts as success.
	 */
	enum FolderSyncStatus
	{
		NONE,
		SUCCESS,
		EXCHANGE_ERROR,
		ACCESS_DENY,
		REQUEST_TIMEOUT,
		MISMATCH_KEY,
		INCORRECT_FORMAT,
		UNKNOWN_ERROR
	};

	public FolderSyncRequest(Handler msgRecipient)
	{
		super(msgRecipient);
	}

	/**
	 * Parses the Add elements under one Changes element; nIndex is not read here.
	 */
	private void ResponseRecords(Element xmlResponse, int nIndex)
	{
		if ( xmlResponse == null ) return;

		// Only Add entries are kept in folders and reported, each as SYNC_EXISTS.
		NodeList listRecords = xmlResponse.getElementsByTagName("Add");
		SyncRecord newFolder = null;
		SyncAction action = SyncAction.SYNC_EXISTS;

		for ( int i = 0; i < listRecords.getLength(); ++i )
		{
			newFolder = GetRecord((Element) listRecords.item(i));

			folders.add((FolderRecord) newFolder);
			TransactionRecord((FolderRecord) newFolder, action);
		}
	}

	/**
	 * Rebuilds records from the stored response on every call and returns the first Add whose
	 * serverId equals szKey, or null when none match. Two null ids also count as a match.
	 */
	@Override
	public SyncRecord GetRecord(String szKey)
	{
		if (xmlResponse == null) return null;

		NodeList listRecords = xmlResponse.getElementsByTagName("Add");
		SyncRecord newFolder = null;

		for (int i = 0; i < listRecords.getLength(); ++i)
		{
			newFolder = GetRecord((Element) listRecords.item(i));

			if ((newFolder != null) && (newFolder.m_key.serverId == szKey || (szKey != null && szKey.equals(newFolder.m_key.serverId)))) return newFolder;
			else newFolder = null;
		}

		return newFolder;
	}

	/**
	 * Elements missing from the Add leave their defaults, such as an empty serverId and parentId
	 * and a type of 0; several elements are read but not stored on the record.
	 */
	@Override
	protected SyncRecord GetRecord(Element parent)
	{
		FolderRecord folder = new FolderRecord();

		Element element = GetElement(parent, "DisplayName");
		if ( element != null ) folder.displayName = GetElementValue(element);

		element = GetElement(parent, "ServerId");
		if ( element != null ) folder.m_key.serverId = GetElementValue(element);

		element = GetElement(parent, "ParentId");
		if ( element != null ) folder.m_key.parentId = GetElementValue(element);

		element = GetElement(parent, "VirtualId");
		if ( element != null ) GetElementValue(element);

		element = GetElement(parent, "Type");
		if ( element != null ) folder.m_key.type = GetElementInteger(element, 0);

		element = GetElement(parent, "PathName");
		if ( element != null ) GetElementValue(element);

		element = GetElement(parent, "ConferenceType");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "ConferenceMode");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "ServiceType");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "AccessType");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "MemberRequest");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "MemberRole");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "MemberStatus");
		if ( element != null ) GetElementInteger(element, 0);

		element = GetElement(parent, "RecordSyncKey");
		if ( element != null ) folder.szRecordSyncID = GetElementValue(element);

		return folder;
	}

	@Override
	public String GetStatusMessage(int nStatus)
	{
		// Returns the same text whatever status code it gets.
		return "Error";
	}

	@Override
	public void Reset()
	{
		super.Reset();
		// Runs after the base reset so that folders from an earlier sync cannot mix with the next
		// full list.
		folders.clear();
	}

	@Override
	protected void ResponseInterpret()
	{
		// SyncKey is stored before the status is checked, so a failed reply still updates the key.
		if ( xmlResponse == null ) return;

		Element element = GetElement(xmlResponse, "SyncKey");
		if ( element != null ) SyncKeyElement(GetElementValue(element));

		element = GetElement(xmlResponse, "Status");
		if ( element != null ) m_nStatus = GetElementInteger(element, 0);

		// A failure is reported through pendingFolder, or an empty folder record when no folder
		// request is pending (a plain PostRequest).
		if ( m_nStatus != FolderSyncStatus.SUCCESS.ordinal() )
		{
			if ( pendingFolder == null ) pendingFolder = new FolderRecord();
			pendingFolder.m_key.status = m_nStatus;

			TransactionRecord(pendingFolder, SyncAction.SYNC_NONE);

			return;
		}

		// Runs only on success; each Changes element is passed on, and its Add records are
		// appended to folders.
		NodeList listRecords = xmlResponse.getElementsByTagName("Changes");
		for ( int i = 0; i < listRecords.getLength(); ++i )
		{
			ResponseRecords((Element) listRecords.item(i), m_nIndex);
		}
	}

	/**
	 * Uses m_nActionSync to choose how the reply's status is applied to folders; for update and
	 * delete, pendingFolder must be non-null and its serverId must match an entry, or nothing is
	 * reported.
	 */
	@Override
	protected void ResponseRecordStatus(Element xmlResponse)
	{
		if ( xmlResponse == null ) return;

		Element element = GetElement(xmlResponse, "SyncKey");
		if ( element != null ) SyncKeyElement(GetElementValue(element));

		element = GetElement(xmlResponse, "Status");
		if ( element != null ) m_nStatus = GetElementInteger(element, 0);

		if ( m_nActionSync == SyncAction.SYNC_UPDATE )
		{
			for ( int i = 0; i < folders.size(); ++i )
			{
				if ( folders.get(i).m_key.serverId.compareTo(pendingFolder.m_key.serverId) == 0 )
				{
					// A parent id beginning with "0:" is cut to "0" on both sides so that root
					// parents compare equal; for example "0:abc" becomes "0".
					if ( folders.get(i).m_key.parentId.startsWith("0:") ) folders.get(i).m_key.parentId = "0";
					if ( pendingFolder.m_key.parentId.startsWith("0:") ) pendingFolder.m_key.parentId = "0";

					String displayName = folders.get(i).displayName;
					String parentId = pendingFolder.m_key.parentId;

					if ( m_nStatus == FolderSyncStatus.SUCCESS.ordinal() )
					{
						// A changed parent means a move: the old entry is replaced by
						// pendingFolder at its new position, which also carries over the new
						// display name.
						if ( folders.get(i).m_key.parentId.compareTo(parentId) != 0 )
						{
							// The old entry is removed before the search so that it cannot be
							// counted as a child of the new parent.
							folders.remove(i);

							// the moved folder goes right after the last child of its new parent
							int nPosition = -1;
							// Finds the parent, then the last later entry with that parent. For
							// example, with [A, B(parent A), C(parent A), D], moving into A gives
							// nPosition 2, so the insert is at 3.
							for ( int j = 0; j < folders.size(); ++j )
							{
								if ( folders.get(j).m_key.serverId.compareTo(parentId) == 0 )
								{
									nPosition = j;
									for ( int k = j; k < folders.size(); ++k )
									{
										if ( folders.get(k).m_key.parentId.compareTo(parentId) == 0 )
										{
											nPosition = k;
										}
									}
								}
							}

							// If no entry has the parent's serverId, the folder is appended at the
							// end.
							if ( nPosition >= 0 ) nPosition += 1;
							else nPosition = folders.size();

							folders.add(nPosition, (FolderRecord) pendingFolder);
							// Points i at the inserted record so that the status and the report
							// below apply to it and not to whatever slid into the old slot.
							i = nPosition;
						}
						else
						{
							folders.get(i).displayName = ((FolderRecord) pendingFolder).displayName;
						}
					}

					// The status is written even on failure, so the listener sees the server's
					// code on the unchanged entry.
					folders.get(i).m_key.status = m_nStatus;

					TransactionRecord(folders.get(i), m_nActionSync);

					break;
				}
			}
		}
		else if ( m_nActionSync == SyncAction.SYNC_DELETE )
		{
			for ( int i = 0; i < folders.size(); ++i )
			{
				if ( folders.get(i).m_key.serverId.compareTo(pendingFolder.m_key.serverId) == 0 )
				{
					folders.get(i).m_key.status = m_nStatus;

					// The record is reported before it is removed, and it is removed only when the
					// server reports success.
					TransactionRecord(folders.get(i), m_nActionSync);

					if ( m_nStatus == FolderSyncStatus.SUCCESS.ordinal() )
					{
						folders.remove(i);
					}

					break;
				}
			}
		}
		else if ( m_nActionSync == SyncAction.SYNC_CREATE )
		{
			element = GetElement(xmlResponse, "ServerId");
			// A reply with no ServerId, or no pending create, ends without a report.
			if ( element == null ) return;
			if ( pendingFolder == null ) return;

			pendingFolder.m_key.serverId = GetElementValue(element);
			pendingFolder.m_key.status = m_nStatus;
			FolderKey folderKey = GetFolderKey(pendingFolder.m_key.parentId);
			// GetFolderKey's result must be non-null; when its serverId is "0", the parent id is
			// replaced by "0".
			if ( folderKey.serverId.compareTo("0") == 0 ) pendingFolder.m_key.parentId = folderKey.serverId;

			if ( m_nStatus == FolderSyncStatus.SUCCESS.ordinal() )
			{
				// Only a successful create joins folders, but the record is reported either way,
				// with its status set.
				folders.add((FolderRecord) pendingFolder);
			}

			TransactionRecord(pendingFolder, m_nActionSync);
		}
	}

	@Override
	protected String SyncStream(String szInput)
	{
		// szInput is not used; the body holds the FolderSync root and the current sync key only.
		StringBuilder xml = new StringBuilder(256);

		xml.append("<?xml version=\"1.0\"?>");
		xml.append("<FolderSync>");
		xml.append("<SyncKey>");
		xml.append(this.m_szSyncKey);
		xml.append("</SyncKey>");
		xml.append("</FolderSync>");

		return xml.toString();
	}
}
