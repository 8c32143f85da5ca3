package net.velrirel.framework.sync;

import app.util.FolderKey;
import app.util.SyncRecord;

public class GroupRating extends SyncRecord 
{ 	
	public String szNick = null;
	public long nGroupID = 0;
	public int nType = 0;
	public int nScore = 0;
	public String szComment = null;
	public int nReserved = 0;
	
	public int nTotalScore		= 0;
	public int nScorePaticiant 	= 0;
	
	/**
	 * Every rating starts with its own FolderKey, so m_key is set after construction.
	 */
	public GroupRating() {
		m_key = new FolderKey();
	}
	
	
	/**
	 * Copies the key and the rating fields one by one into a new record; strings are shared.
	 */
	public GroupRating Clone() 
	{
		
		GroupRating item = new GroupRating();

		item.m_key.copyFrom(m_key);
		item.szNick = szNick;
		item.nGroupID = nGroupID;
		
		item.nType = nType;
		item.nScore = nScore;
		item.szComment = szComment;
		item.nReserved = nReserved;
		
		item.nTotalScore = nTotalScore;
		item.nScorePaticiant = nScorePaticiant;
		
		return item;
	}
	
};
