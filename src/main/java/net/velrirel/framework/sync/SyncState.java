/*
 * Holds the current sync position in two independent slots, plus a collection id. The record slot
 * holds a folder type, an action and a record; the element slot holds a contact field code, an
 * action and an object. The getters for the record and the object return a value only when the
 * caller's folder or field matches the stored one, so a lookup under any other key reads as null.
 */
package net.velrirel.framework.sync;

import app.service.contact.FolderType;
import app.util.SyncAction;
import app.util.SyncRecord;
import net.velrirel.framework.codes.ContactField;

public class SyncState
{
	// sync folder type
	protected FolderType SyncFolderType;

	// sync type
	protected SyncAction SyncType;

	// sync record
	protected SyncRecord m_Record;

	// sync element (Code)
	public ContactField CodeElement;

	// sync element (Type)
	protected SyncAction ElementSyncType;

	// sync element (Object)
	protected Object m_Object;
	protected String CollectionId;

	// constructor
	public SyncState()
	{		
		Clear();
	}

	// clear record and element
	public void Clear()
	{
		// Resets both slots, while CollectionId is left unchanged.
		m_Record = null;
		SyncFolderType = FolderType.UNKNOWN_FOLDER;
		SyncType = SyncAction.SYNC_NONE;

		CodeElement = ContactField.NONE;
		ElementSyncType = SyncAction.SYNC_NONE;
		m_Object = null;
	}

	// clear element
	public void Confirm()
	{
		// Clears only the element slot, leaving the record slot and CollectionId intact.
		CodeElement = ContactField.NONE;
		ElementSyncType = SyncAction.SYNC_NONE;
		m_Object = null;
	}

	// get object
	public Object GetObject(ContactField code)
	{
		// An enum identity check, so an object stored for one field is invisible to lookups by any
		// other field.
		if ( CodeElement == code ) return m_Object;
		
		return null;
	}

	// get sync record
	public SyncRecord GetRecord(FolderType folder)
	{		
		if ( SyncFolderType == folder ) return m_Record;
		
		return null;
	}

	// is sync data
	public boolean IsDataSync()
	{
		// True once SetSyncRecord or setSyncType stores an action other than SYNC_NONE; Clear sets
		// it back to false.
		return (SyncType != SyncAction.SYNC_NONE);
	}

	// is sync object
	public boolean IsElementSync()
	{
		// The same test for the element slot, which both Clear and Confirm reset.
		return (ElementSyncType != SyncAction.SYNC_NONE);
	}

	// set sync element
	public void SetObject(ContactField code, SyncAction action, Object object)
	{
		CodeElement = code;
		ElementSyncType = action;
		m_Object = object;
	}

	public void SetSyncRecord(FolderType folder, SyncAction action, SyncRecord record)
	{
		SyncFolderType = folder;
		SyncType = action;
		m_Record = record;
	}

	public ContactField getCodeElement() {
		return CodeElement;
	}

	public String getCollectionId() {
		return CollectionId;
	}

	public SyncAction getElementSyncType() {
		return ElementSyncType;
	}

	public FolderType getSyncFolderType() {
		return SyncFolderType;
	}

	public SyncAction getSyncType() {
		return SyncType;
	}

	public void setCodeElement(ContactField codeElement) {
		CodeElement = codeElement;
	}

	public void setCollectionId(String collectionId) {
		CollectionId = collectionId;
	}

	public void setElementSyncType(SyncAction elementSyncType) {
		ElementSyncType = elementSyncType;
	}

	public void setSyncFolderType(FolderType syncFolderType) {
		SyncFolderType = syncFolderType;
	}

	public void setSyncType(SyncAction syncType) {
		SyncType = syncType;
	}
}
