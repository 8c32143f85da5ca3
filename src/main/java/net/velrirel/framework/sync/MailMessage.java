package net.velrirel.framework.sync;

import android.util.Log;

import app.activesync.calendar.EventStyle;
import app.activesync.calendar.MeetingStatus;
import app.activesync.calendar.RecurrencePattern;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.Sensitivity;
import app.mail.activesync.Attachment;
import app.util.DateUtil;
import app.util.FolderKey;
import app.util.ItemType;
import app.util.StringUtils;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

public class MailMessage extends SyncRecord { 	
	
	public int NotifyType = ItemType.NOTIFY_TYPE.ordinal();
	public Segment2 From;
	public ArrayList<Segment2> ToArray;
	public ArrayList<Attachment> Attachments;
	public int nRecipientType = ParticipantType.NONE;
	public int nMessageType = ItemBridge.NONE;
	public String szSubject = null;
	public String szMessage = null;
	
	public Date dtCreate;
	public Date dtHidden;
	
	public int nCount = 0;
	public int nReserved = 0;
	
	public String szMessageID = null;
	public String szGroupID = null;
	public String szParentID= null;
	
	public long nSerialID = 0;
	public int nOrganizeID = 0;
	public String szLinkID = null;
	
	public int nWarning = 0;
	
	public int nTotalScore		= 0;
	public int nScoreRecipients = 0;
	public int nScore 			= 0;

	public int nReplyCount 		= 0;	
	
	public int nStatus = 0;
	
	public MailMessage() {
		m_key = new FolderKey();
		From = new Segment2();
		ToArray = new ArrayList<Segment2>();
		Attachments = new ArrayList<Attachment>();
	}

	public MailMessage Clone() 
	{
		
		MailMessage item = new MailMessage();

		item.m_key.copyFrom(m_key);  
		item.nSyncType = nSyncType;
 
		item.NotifyType = NotifyType;
		// The sender is shared, not cloned, so changing From on the copy also changes it on this
		// message.
		item.From = this.From;
		
		// Recipients are cloned one by one, so edits to a copied recipient do not reach the
		// original list.
		for(int i=0; i < ToArray.size(); ++i)
		{
			item.ToArray.add(ToArray.get(i).Clone());
		}
		
		for(int i=0; i < Attachments.size(); ++i)
		{
			item.Attachments.add(Attachments.get(i).duplicate());
		}
		 
		item.nRecipientType = nRecipientType;
		item.nMessageType = nMessageType;

		
		item.szSubject = szSubject;
		item.szMessage = szMessage;
		
	
		item.dtCreate = dtCreate;
		item.dtHidden = dtHidden;
		
		item.nCount = nCount;
		item.nReserved = nReserved;
		
		item.szMessageID = szMessageID;
		item.szGroupID = szGroupID;
		item.szParentID = szParentID;
		
		item.nSerialID = nSerialID;
		item.nOrganizeID = nOrganizeID;
		item.szLinkID = szLinkID;
		
		item.nTotalScore = nTotalScore;
		item.nScoreRecipients = nScoreRecipients;
		item.nScore = nScore;
		item.nReplyCount = nReplyCount;
		
		item.nWarning = nWarning;
		
		item.nStatus = nStatus;
				
		return item;
	}
	

	// Reads the first value of a "latitude,longitude" pair
	public static double getLatitude(String szText)
	{
		double val = 0;

		if ( StringUtils.isEmpty( szText ) == false )
		{
			// Only exactly two comma parts are read: "37.5,127.0" gives 37.5, while "37.5" or
			// "1,2,3" leaves 0. A part that is not a number makes parseDouble throw
			// NumberFormatException.
			String[] lalo = szText.split(",");
			if ( lalo.length == 2 )
			{
				val = Double.parseDouble( lalo[0] );
			}
		}

		return val;
	}

	// Reads the second value of a "latitude,longitude" pair
	public static double getLongitude(String szText)
	{
		double val = 0;

		if ( StringUtils.isEmpty( szText ) == false )
		{
			// Uses the same split as getLatitude, so "37.5,127.0" gives 127.0 here.
			String[] lalo = szText.split(",");
			if ( lalo.length == 2 )
			{
				val = Double.parseDouble( lalo[1] );
			}
		}

		return val;
	}

	/**
	 * Takes the type from nMessageType and the organizer from From, and sets a daily recurrence
	 * that runs once, until DateUtil.FUTURE_DATE.
	 */
	public Appointment TodoClone()
	{
		Appointment item = new Appointment();

		item.m_key.copyFrom(m_key);
		item.nSyncType = nSyncType;

		item.nType = this.nMessageType;
		item.nStyle = EventStyle.TIME_STYLE.ordinal();

		item.szOrganizerEmail = this.From.szNick;
		item.szOrganizerName = this.From.szName;

		item.dtStamp = this.dtCreate;
		// The start is the creation date cut to the day, while end and terminate both sit at
		// DateUtil.FUTURE_DATE.
		item.dtStart = DateUtil.truncateToDay( item.dtStamp );
		item.dtEnd = DateUtil.FUTURE_DATE;
		item.dtTerminate = item.dtEnd;
		item.dtPrevious = this.dtCreate;
		item.dtNext = new Date(System.currentTimeMillis());;

		item.nSensitivity = Sensitivity.NORMAL.ordinal();
		item.nMeetingStatus = MeetingStatus.NOT_MEETING.ordinal();

		RecurrenceRule rules = new RecurrenceRule();
		rules.frequency = RecurrencePattern._DAILY.ordinal();
		rules.count = 1;
		rules.untilDate = DateUtil.FUTURE_DATE;
		item.mRecurrence = rules;

		item.szSubject = this.szMessage;
		item.szContent = null;
		item.szLocation = null;

		// the subject carries the position as "latitude,longitude"
		item.nLatitude = MailMessage.getLatitude( this.szSubject );
		item.nLongitude = MailMessage.getLongitude( this.szSubject );

		item.nOrganizeID = this.nOrganizeID;
		item.szCollectionId = this.szGroupID;
		item.szReserved = this.szParentID;
		item.szUID = this.szMessageID;
		item.nReserved = this.nReserved;


		// Carries this message's server ID over as the appointment's record sync ID.
		item.szRecordSyncID = m_key.serverId;

		// With no attachments, szLinkID and nResponseType keep the Appointment's defaults.
		if ( Attachments.size() == 0 ) return item;

		// Each pass overwrites szLinkID and nResponseType. nType does not change inside the loop,
		// so for the five listed MIME types only the first attachment is used. For other types the
		// last one wins, so two attachments leave the second one's reference.
		for(int i=0; i < Attachments.size(); ++i ) {
			item.szLinkID = Attachments.get(i).fileReference;
			item.nResponseType = ItemBridge.GetMediaType( item.szLinkID );

			Log.d( "........", 
				   String.format( "PUSH CLONE %d %d -> %s", item.nType, item.nResponseType, item.szLinkID ) );
			
			if ( 
					item.nType == ItemBridge.MIME_CONTACT || 
					item.nType == ItemBridge.MIME_CALENDAR ||
					item.nType == ItemBridge.MIME_TODO ||
					item.nType == ItemBridge.MIME_POLL ||
					item.nType == ItemBridge.MIME_LOCATION 
				
			){
				break;
			}
		}


		Log.d( "........", 
				String.format( "...PUSH CLONE %d -> %s -> %s -> %s", 
						item.nType, 
						item.m_key.serverId, 
						item.m_key.parentId, 
						item.szUID ) );
		
		return item;
	}
};
