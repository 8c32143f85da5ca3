/*
 * Holds a poll with its subject, note, author details, answer settings, dates and list of options.
 * Clone returns a new Survey whose options are each cloned through SurveyOption.Clone, while
 * strings and Date objects are shared.
 */
package net.velrirel.framework.sync;

import app.util.FolderKey;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

public class Survey extends SyncRecord 
{ 	
	public String szSubject;
	public String szNote;
	public String szNick;
	public String szName;
	public String szEmail;
	public int nAnswer = 0;
	public int nAnswerType = 0;
	public String szCategory;
	
	public Date dtCreate;
	public Date dtTerminate;
	public String szFullName;
	public String szConference;
	
	public ArrayList<SurveyOption> RecordItems = null;
	
	public boolean bTerminated = false;
	
	
	/**
	 * Starts with an empty option list so Clone can loop over it without a null check.
	 */
	public Survey() {
		m_key = new FolderKey();
		RecordItems = new ArrayList<SurveyOption>();
	}
	

	public Survey Clone() 
	{
		
		Survey item = new Survey();

		item.m_key.copyFrom(m_key);  
		item.nSyncType = nSyncType;
		
		item.szSubject = szSubject;
		item.szNote = szNote;
		item.szNick = szNick;
		item.szName = szName;
		
		item.szEmail = szEmail;
		item.szCategory = szCategory;
		item.nAnswer = nAnswer;
		item.nAnswerType = nAnswerType;

		// Options are deep-copied, so changing an option's count on the copy leaves the original
		// untouched.
		for(int i=0; i < RecordItems.size(); ++i)
		{
			item.RecordItems.add(RecordItems.get(i).Clone());
		}

		item.dtCreate = dtCreate;		
		item.dtTerminate = dtTerminate;
		
		item.szFullName = szFullName;
		item.szConference = szConference;
		
		item.bTerminated = bTerminated;
		
		
		return item;
	}
	
};
