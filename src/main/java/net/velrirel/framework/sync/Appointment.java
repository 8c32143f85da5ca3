/*
 * Holds one calendar appointment as a sync record. It stores the event's scalar data, organizer,
 * attendee list, categories, recurrence rule, exception items and two notification counters. The
 * constructor creates the three lists and both counters, so callers can append to them at once.
 * Clone builds a separate record: attendees, exceptions, recurrence and counters are copied
 * through their own copy methods, while strings and Date objects are shared by reference.
 * DurationDays and IsRecurrence derive values from the stored dates and style.
 */
package net.velrirel.framework.sync;

import java.util.ArrayList;
import java.util.Date;

import app.util.DateUtil;
import app.util.SyncRecord;
import app.activesync.calendar.Attendee;
import app.activesync.calendar.AttendeeStatus;
import app.activesync.calendar.CalendarItem;
import app.activesync.calendar.EventStyle;
import app.activesync.calendar.FreeBusyStatus;
import app.activesync.calendar.MeetingStatus;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.Sensitivity;

/**
 * Enum-backed settings such as style, busy status, sensitivity, meeting status and response type
 * are stored as the ordinal of their enum constant, so reordering those enums changes the meaning
 * of values already stored.
 */
public class Appointment extends SyncRecord {
	public String szCollectionId;				//Collection ID
	public int nType;
	public int nStyle;
	public String szTimeZone;
	public int nBusyStatus;
	public String szOrganizerName;
	public String szOrganizerEmail;
	public int nOrganizeID;
	public Date dtStamp;
	public Date dtStart;
	public Date dtEnd;
	public Date dtTerminate;
	public int nSensitivity;
	public String szSubject;
	public String szContent;
	public String szLocation;
	public double nLatitude;
	public double nLongitude;
	public String szUID;
	public String szReserved;
	public Date dtPrevious;
	public Date dtNext;
	
	public ArrayList<Attendee> attendeeArray;
	public ArrayList<String> Categories;

	/**
	 * Stays null until a rule is assigned; Clone copies it only when it is non-null.
	 */
	public RecurrenceRule mRecurrence;
	public String m_szRule;							//RRULE
	
	public ArrayList<CalendarItem> exceptionArray;

	public Appointment(){		
		nType = 0;;					
		nStyle = EventStyle.TIME_STYLE.ordinal();
		nBusyStatus = FreeBusyStatus.BUSY_FREE.ordinal();		
		nOrganizeID = 0;						
		// dtStamp, dtReplyTime, dtPrevious and dtNext start at the construction time, while
		// dtStart, dtEnd and dtTerminate stay null until set.
		dtStamp = new Date();		
		nSensitivity = Sensitivity.NORMAL.ordinal();			
		nMeetingStatus = MeetingStatus.NOT_MEETING.ordinal();	
		bResponseRequested = false;					
		dtReplyTime = new Date();					
		nResponseType = AttendeeStatus.NONE.ordinal();				
		nReminder = -1;							
		nReserved = 0;							
		nCount = 0;							
		dtPrevious = new Date();						
		dtNext = new Date();						
		
		nChildOptions = 0;
		attendeeArray = new ArrayList<Attendee>();		
		Categories = new ArrayList<String>();
		exceptionArray = new ArrayList<CalendarItem>();		
		
		feedNotify = new NotifyCounter();
		attachNotify = new NotifyCounter();
	}
	
	public Appointment Clone(){
		Appointment clone = new Appointment();
		// The clone keeps the key object its own constructor chain created and receives the values
		// through copyFrom, so the two records do not share one key instance.
		clone.m_key.copyFrom(m_key);
		clone.nSyncType = this.nSyncType;
		clone.szRecordSyncID = szRecordSyncID;
		clone.szCollectionId = szCollectionId;
		clone.nStyle = nStyle;
		clone.nType = nType;
		clone.szTimeZone = szTimeZone;
		clone.nBusyStatus = nBusyStatus;
		clone.szOrganizerName = szOrganizerName;
		clone.szOrganizerEmail = szOrganizerEmail;
		clone.nOrganizeID = nOrganizeID;
		clone.dtStamp = dtStamp;
		clone.dtStart = dtStart;
		clone.dtEnd = dtEnd;
		clone.dtTerminate = dtTerminate;
		clone.nSensitivity = nSensitivity;		
		clone.nMeetingStatus = nMeetingStatus;		
		clone.szSubject = szSubject;
		clone.szContent = szContent;
		clone.szLocation = szLocation;
		clone.nLatitude = nLatitude;
		clone.nLongitude = nLongitude;
		clone.szUID = szUID;
		clone.szReserved = szReserved;
		
		// Attendees and exception items are copied one by one through copy(), while category
		// strings are added as is because strings are immutable.
		for(int i = 0; i < attendeeArray.size(); i++)
			clone.attendeeArray.add(attendeeArray.get(i).copy());
		
		for(int i = 0; i < Categories.size(); i++)
			clone.Categories.add(Categories.get(i));
		
		if(mRecurrence != null)
			clone.mRecurrence = mRecurrence.copy();
		
		clone.m_szRule = m_szRule;
		
		for(int i = 0; i < exceptionArray.size(); i++)
			clone.exceptionArray.add(exceptionArray.get(i).copy());	
		
		clone.bResponseRequested = bResponseRequested;
		clone.dtReplyTime = dtReplyTime;
		clone.nResponseType = nResponseType;
		clone.dtDisallowNewTimeProposal = dtDisallowNewTimeProposal;
		clone.nReminder = nReminder;
		clone.dtPrevious = dtPrevious;
		clone.dtNext = dtNext;		
		clone.nChildOptions = nChildOptions;
		clone.szLinkID = szLinkID;
		clone.nReserved = nReserved;
		clone.nCount = nCount;
		
		// Each counter is cloned, so notification counts changed on the copy do not touch the
		// source record.
		clone.feedNotify = feedNotify.Clone();
		clone.attachNotify = attachNotify.Clone();
		
		return clone;
	}
	
	public int nMeetingStatus;
	public boolean bResponseRequested;
	public Date dtReplyTime;
	public Date dtDisallowNewTimeProposal;
	public int nResponseType;
	public int nReminder;
	public int nReserved;
	public int nCount;
	public NotifyCounter feedNotify;
	public NotifyCounter attachNotify;
	
	public int nChildOptions;
	public String szLinkID;
	
	public int DurationDays(){
		// Both dtStart and dtEnd must be non-null here. If dayNumber gives 10 for the start and 12
		// for the end, and the end is exactly local midnight (the deprecated Date constructor
		// rebuilds that day at 00:00:00), the result is 1 instead of 2.
		int dtDays = DateUtil.dayNumber(dtEnd) - DateUtil.dayNumber(dtStart);
		if(dtEnd.getTime() == new Date(dtEnd.getYear() , dtEnd.getMonth(), dtEnd.getDate()).getTime())
			dtDays--; // an end exactly at midnight does not count the last day
		return dtDays;
	}
	
	public boolean IsRecurrence(){
		// Only the frequency and memorial styles count as recurring; the default time style set by
		// the constructor returns false.
		return nStyle == EventStyle.FREQUENCY_STYLE.ordinal() || nStyle == EventStyle.MEMORIAL_STYLE.ordinal();
	}
}
