/*
 * Holds one workgroup record for syncing. It carries its name, path, identifiers, mode and service
 * settings, dates, location, membership flags, score totals and two notification counters. The
 * constructor stores enum-backed settings as ordinals and sets all three dates to the shared
 * DateUtil.EMPTY_DATE instance. WorkgroupSync.FetchWrite compares against that instance by
 * identity to decide whether to send a date. Clone copies the fields into a new record and clones
 * both counters.
 */
package net.velrirel.framework.sync;

import java.util.Date;

import app.util.DateUtil;
import app.util.FolderKey;
import app.util.SyncRecord;
import app.auth.PrivilegeLevel;
import app.auth.AssignStatus;
import activesync.folder.ConnectionState;
import activesync.folder.FolderMode;
import activesync.folder.FolderVisibility;
import activesync.folder.ServiceTypes;

public class Workgroup extends SyncRecord{
	public long nSequence;
	public String szGroupName;
	public String szPathName;
	public String szUID;			//UID
	public String szTeamId;			//TeamId
	public int nConferenceType;
	public int nAccessMode;
	public int nOpenMode;
	public String szPictureEncoding;	
	
	public Date dtCreate;
	public Date dtRevision;
	public Date dtTerminate;
	public String szNote;
	public int nServiceType;
	public String szCategory;
	public String szAgentID;
	public String szAgentName;

	public String szLocation;
	public double nLatitude;
	public double nLongitude;
	public String szPosition;
	public int nReserved;
	public boolean bMemberRequest;
	public boolean bShareSchedule;
	public int nAssign;	
	public boolean bRegister;	
	public int nMemberRole;
	public long nTotalScore;
	public int nScorePaticiant;
	public float nEstimate;
	
	public long nSyncKey;
	public int nSettings;
	public int nGroupType;
	public int nColor;
	public int nCountryCode;
	public int nUserCode;
	public int nLevelCode;
	public int nLessonCode;
	public int nImageSync;
	
	public NotifyCounter feedNotify;			
	public NotifyCounter todoNotify;
	
	/**
	 * Every field has a definite starting value here, so a record parsed from a response keeps
	 * these defaults for any element the response omits.
	 */
	public Workgroup(){
		nSequence = 0;
		nConferenceType = FolderMode.ServiceMode.ordinal();
		nAccessMode = FolderVisibility.None.ordinal();
		nOpenMode = ConnectionState.Open.ordinal();
		
		// All three dates point at the same EMPTY_DATE object; replacing a date with an equal but
		// separate Date would make FetchWrite write it, because that check compares references,
		// not values.
		dtCreate = DateUtil.EMPTY_DATE;
		dtRevision = DateUtil.EMPTY_DATE;
		dtTerminate = DateUtil.EMPTY_DATE;
		nServiceType = ServiceTypes.DEFAULT;
		bMemberRequest = false;
		bShareSchedule = false;
		nAssign = AssignStatus.REQUEST.ordinal();
		bRegister = false;
		nMemberRole = PrivilegeLevel.GENERAL.ordinal();
			
		nTotalScore = 0;
		nScorePaticiant = 0;
		nEstimate = 0;
		nSyncKey = 0;		
		nSettings = 0; 		
		nGroupType = 0;		
		nColor = 0;			
		nCountryCode = 0; 	
		nUserCode = 0; 	
		nLevelCode = 0; 
		nLessonCode = 0; 	
		nImageSync = 0;
		
		// The base key is replaced with a FolderKey, so any code that casts m_key for a workgroup
		// gets that type.
		m_key = new FolderKey();
		feedNotify = new NotifyCounter();
		todoNotify = new NotifyCounter();
	}
	
	/**
	 * Dates are assigned by reference, which keeps the EMPTY_DATE identity on the clone so its
	 * unset dates are still skipped when written.
	 */
	public Workgroup Clone(){
		Workgroup clone = new Workgroup();
		clone.m_key.copyFrom(m_key);
		clone.nSyncType = this.nSyncType;
		clone.nSequence = nSequence;		
		clone.szGroupName = szGroupName;
		clone.szPathName = szPathName;
		clone.szUID = szUID;
		clone.szTeamId = szTeamId;
		clone.szCategory = szCategory;
		clone.szAgentID = szAgentID;
		clone.szAgentName = szAgentName;
		clone.szLocation = szLocation;
		clone.nLatitude = nLatitude;
		clone.nLongitude = nLongitude;
		clone.szPosition = szPosition;
		clone.nReserved = nReserved;
		clone.nConferenceType = nConferenceType;
		clone.nAccessMode = nAccessMode;
		clone.nOpenMode = nOpenMode;
		clone.dtCreate = dtCreate;
		clone.dtRevision = dtRevision;
		clone.dtTerminate = dtTerminate;
		clone.szNote = szNote;
		clone.nServiceType = nServiceType;
		clone.bMemberRequest = bMemberRequest;
		clone.bShareSchedule = bShareSchedule;
		clone.nAssign = nAssign;
		clone.bRegister = bRegister;
		clone.nMemberRole = nMemberRole;
		clone.nTotalScore = nTotalScore;
		clone.nScorePaticiant = nScorePaticiant;
		clone.nEstimate = nEstimate;
		clone.nSyncKey = nSyncKey;		
		clone.nSettings = nSettings; 		
		clone.nGroupType = nGroupType;		
		clone.nColor = nColor;			
		clone.nCountryCode = nCountryCode; 	
		clone.nUserCode = nUserCode; 	
		clone.nLevelCode = nLevelCode; 
		clone.nLessonCode = nLessonCode;
		
		clone.szPictureEncoding = szPictureEncoding;
		clone.nImageSync = nImageSync;
		// Counters are cloned rather than shared, so updating notifications on one record leaves
		// the other unchanged.
		clone.feedNotify = feedNotify.Clone();
		clone.todoNotify = todoNotify.Clone();
		
		return clone;
	}	
}
