/*
 * Converts calendar appointments between XML elements and Appointment records, in both directions,
 * for the sync client it extends. GetRecord walks an appointment element's ApplicationData child
 * and fills an Appointment. It hands attendees, categories, the recurrence rule and exceptions to
 * small reader methods. FetchWrite goes the other way: it concatenates tags from an Appointment
 * and delegates to WriteRecurrence and WriteException. Each reader and its matching writer use the
 * same field for a given tag, so a tag-to-field mapping changed in one must be changed in the
 * other, or records stop round-tripping.
 */
package net.velrirel.framework.sync;

import app.activesync.calendar.Attendee;
import app.activesync.calendar.CalendarItem;
import app.activesync.calendar.EventStyle;
import app.activesync.calendar.Recurrence;
import app.activesync.calendar.RecurrenceRule;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncRecord;
import app.util.TimeZoneInfo;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The two methods the base class sees, GetRecord and FetchWrite, both work with Appointment
 * records. FetchWrite casts its argument to Appointment, and GetRecord always builds one.
 */
public class CalendarSyncHandler extends RestSyncClient 
{
	/**
	 * Builds one Attendee from an Attendee element. A missing Email, Name, AttendeeStatus or
	 * AttendeeType child leaves that field at whatever a new Attendee holds.
	 */
	private Attendee GetAttendee(Element attendeeElement)
	{
		Attendee item = new Attendee();
		
		Element elm = GetElement(attendeeElement, "Email");
		if (elm != null)
			item.address = GetElementValue(elm);
		elm = GetElement(attendeeElement, "Name");
		if (elm != null)
			item.displayName = GetElementValue(elm);
		elm = GetElement(attendeeElement, "AttendeeStatus");
		if (elm != null)
			item.status = GetElementInteger(elm,0);
		elm = GetElement(attendeeElement, "AttendeeType");
		if (elm != null)
			item.role = GetElementInteger(elm,0);
		return item;
	}

	/**
	 * Returns the text of a Category child, or an empty string when GetElement finds none. Callers
	 * therefore add exactly one entry per matched element, possibly an empty one.
	 */
	private String GetCategory(Element categoryElement)
	{
		String szElem="";
		Element elm = GetElement(categoryElement, "Category");
		if (elm!=null)
			szElem=GetElementValue(elm);
		return szElem;
	}

	/**
	 * Reads one Exception element into a CalendarItem, reusing its general-purpose fields: Deleted
	 * goes to allDay, Subject to location, StartTime to endTime, EndTime to createdTime, Location
	 * to note, AllDayEvent to reminderOn, AppointmentReplyTime to lastSynced and ResponseType to
	 * importance. WriteException reads the same fields back into the same tags, so the two methods
	 * must stay in step.
	 */
	private CalendarItem	GetException(Element exceptionElement)
	{
		CalendarItem item = new CalendarItem();
		
		Element elm = GetElement(exceptionElement, "Deleted");
		if (elm != null)
			item.allDay=(GetElementInteger(elm,0)>0);
		elm = GetElement(exceptionElement, "ExceptionStartTime");
		if (elm != null)
			item.startTime=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");
		elm = GetElement(exceptionElement, "Subject");
		if (elm != null)
			item.location=GetElementValue(elm);
		elm = GetElement(exceptionElement, "StartTime");
		if (elm != null)
			item.endTime=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");			
		elm = GetElement(exceptionElement, "EndTime");
		if (elm != null)
			item.createdTime=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");			
		elm = GetElement(exceptionElement, "Location");
		if (elm != null)
			item.note=GetElementValue(elm);
		elm = GetElement(exceptionElement, "Categories");
		if (elm != null)
		{
			// getElementsByTagName searches all descendants in document order, so categories keep
			// the order they had in the XML.
			NodeList nlResponses=elm.getElementsByTagName("Category");
			for (int nIndex=0;nIndex<nlResponses.getLength();nIndex++)
			{
				String cat=GetCategory((Element)nlResponses.item(nIndex));		
				item.categories.add(cat);
			}		
		}
		elm = GetElement(exceptionElement, "Sensitivity");
		if (elm != null)
			item.sensitivity=GetElementInteger(elm, 0);
		elm = GetElement(exceptionElement, "BusyStatus");
		if (elm != null)
			item.busyStatus=GetElementInteger(elm, 0);
		elm = GetElement(exceptionElement, "AllDayEvent");
		if (elm != null)
			item.reminderOn=(GetElementInteger(elm, 0)>0);
		elm = GetElement(exceptionElement, "Reminder");
		if (elm != null)
			item.reminderMinutes=GetElementInteger(elm, 0);
		elm = GetElement(exceptionElement, "DtStamp");
		if (elm != null)
			item.lastModified=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");			
		elm = GetElement(exceptionElement, "MeetingStatus");
		if (elm != null)
			item.meetingStatus=GetElementInteger(elm, 0);
		elm = GetElement(exceptionElement, "AppointmentReplyTime");
		if (elm != null)
			item.lastSynced=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");					
		elm = GetElement(exceptionElement, "ResponseType");
		if (elm != null)
			item.importance=GetElementInteger(elm, 0);
		return item;
	}
	
	/**
	 * Reads the same recurrence tags into a Recurrence rather than a RecurrenceRule. Occurrences
	 * is stored in endType, WeekOfMonth in weekStart and DayOfWeek in count. GetRecord builds its
	 * rule with GetRecurrence, not with this method.
	 */
	private Recurrence GetFrequency(Element recurrenceElement)
	{
		Recurrence item = new Recurrence();
		
		Element elm = GetElement(recurrenceElement, "Type");
		if (elm != null)
			item.frequency=GetElementInteger(elm, 0);
		elm = GetElement(recurrenceElement, "Occurrences");
		if (elm != null)
			item.endType=GetElementInteger(elm,0);
		elm = GetElement(recurrenceElement, "Interval");
		if (elm != null)
			item.interval=GetElementInteger(elm,0);
		elm = GetElement(recurrenceElement, "WeekOfMonth");
		if (elm != null)
			item.weekStart=GetElementInteger(elm,0);
		elm = GetElement(recurrenceElement, "DayOfWeek");
		if (elm != null)
			item.count=GetElementInteger(elm,0);
		elm = GetElement(recurrenceElement, "MonthOfYear");
		if (elm != null)	
		{
			// parsed but not stored
			GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");
		}
	
		
		elm = GetElement(recurrenceElement, "Until");
		if (elm != null)			
		{
			// parsed but not stored
			GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");
		}
		return item;
	}
	
	/**
	 * Builds an Appointment from an appointment element. The collection id and sync key are set
	 * before ApplicationData is checked, so an element without ApplicationData still yields a
	 * keyed record with no other fields filled. Exceptions are parsed only when getException is
	 * true.
	 */
	private Appointment GetRecord(Element appointmentElement, boolean getException)
	{
		Appointment item = new Appointment();
		
		item.szCollectionId = m_szCollectionId;
		
		item.m_key = GetSyncKey(appointmentElement);
	
		Element applicationData=GetElement(appointmentElement,"ApplicationData");
		if (applicationData!=null)
		{		
			Element elm = GetElement(applicationData, "Subject");
			if (elm!=null)
				item.szSubject=GetElementValue(elm);
	
			elm = GetElement(applicationData, "StartTime");
			if (elm!=null)
			item.dtStart=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");			
			
			elm = GetElement(applicationData, "EndTime");
			if (elm!=null)
			item.dtEnd=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");			
			
			elm = GetElement(applicationData, "BusyStatus");
			if (elm!=null)
			item.nBusyStatus=GetElementInteger(elm,0);
			
			elm = GetElement(applicationData, "Location");
			if (elm!=null)
			item.szLocation=GetElementValue(elm);
	
			elm = GetElement(applicationData, "Reminder");
			if (elm!=null)
			item.nReminder=GetElementInteger(elm,0);
			
			elm = GetElement(applicationData, "Sensitivity");
			if (elm!=null)
			item.nSensitivity=GetElementInteger(elm,0);
			
			elm = GetElement(applicationData, "UID");
			if (elm!=null)
			item.szUID=GetElementValue(elm);
			
			elm = GetElement(applicationData, "MeetingStatus");
			if (elm!=null)
			item.nMeetingStatus=GetElementInteger(elm,0);
			
			elm = GetElement(applicationData, "DtStamp");
			if (elm!=null)
			item.dtStamp=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");			
	
			elm = GetElement(applicationData, "Attendees");
			if (elm != null)
			{
				NodeList nlResponses=elm.getElementsByTagName("Attendee");
				for (int nIndex=0;nIndex<nlResponses.getLength();nIndex++)
				{
					Attendee attendee=GetAttendee((Element)nlResponses.item(nIndex));		
					item.attendeeArray.add(attendee);
				}		
				// Bit 0x20 of nChildOptions records that an Attendees element was present, and it
				// is set even when that element holds no Attendee children. Bits 0x80, 0x10 and
				// 0x40 below do the same for categories, recurrence and exceptions.
				item.nChildOptions|=0x20;
			}
			elm = GetElement(applicationData, "Categories");
			if (elm != null)
			{
				NodeList nlResponses=elm.getElementsByTagName("Category");
				for (int nIndex=0;nIndex<nlResponses.getLength();nIndex++)
				{
					String cat=GetCategory((Element)nlResponses.item(nIndex));		
					item.Categories.add(cat);
				}		
				item.nChildOptions|=0x80;
			}
			elm = GetElement(applicationData, "Recurrence");
			if (elm != null)	
			{		
				item.mRecurrence=GetRecurrence(elm);
				// A recurring appointment is marked with the FREQUENCY_STYLE ordinal. A
				// non-recurring record keeps whatever nStyle a new Appointment has.
				item.nStyle=EventStyle.FREQUENCY_STYLE.ordinal();	
				item.nChildOptions|=0x10;
			}
			
			if (getException)
			{
				elm = GetElement(applicationData, "Exceptions");
				
				if (elm != null)
				{
					NodeList nlResponses=elm.getElementsByTagName("Exception");
					for (int nIndex=0;nIndex<nlResponses.getLength();nIndex++)
					{
						CalendarItem ce=GetException((Element)nlResponses.item(nIndex));		
						item.exceptionArray.add(ce);
					}		
					item.nChildOptions|=0x40;
				}
			}
			elm = GetElement(applicationData,"ResponseRequested");
			if (elm != null)	
			{	
				item.bResponseRequested=GetElementInteger(elm, 0)>0;
			}
			
			elm = GetElement(applicationData,"AppointmentReplyTime");
			if (elm != null)	
			{	
				item.dtReplyTime=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");
			}
	
			elm = GetElement(applicationData,"ResponseType");
			if (elm != null)	
			{	
				item.nResponseType=GetElementInteger(elm, 0);
			}
	
			elm = GetElement(applicationData,"DisallowNewTimeProposal");
			if (elm != null)	
			{	
				// This value is parsed with the same date-time pattern as the time fields, and
				// FetchWrite writes it back the same way.
				item.dtDisallowNewTimeProposal=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");
			};
	
			elm = GetElement(applicationData,"OrganizerName");
			if (elm != null)	
			{	
				item.szOrganizerName=GetElementValue(elm);
			}
			elm = GetElement(applicationData,"OrganizerEmail");
			if (elm != null)	
			{	
				item.szOrganizerEmail=GetElementValue(elm);
			};	}
		return item;
	}

	/**
	 * Reads a Recurrence element into a RecurrenceRule, storing Occurrences in interval and
	 * Interval in count. WriteRecurrence reverses exactly this mapping, so the pair round-trips.
	 */
	private RecurrenceRule GetRecurrence(Element recurrenceElement)
	{
		RecurrenceRule item = new RecurrenceRule();
			
		Element elm = GetElement(recurrenceElement, "Type");
		if (elm != null)
			item.frequency=GetElementInteger(elm, 0);
			
		elm = GetElement(recurrenceElement, "Occurrences");
		if (elm != null)
			item.interval=GetElementInteger(elm,0);
		
		elm = GetElement(recurrenceElement, "Interval");
		if (elm != null)
			item.count =GetElementInteger(elm,0);
			
		elm = GetElement(recurrenceElement, "WeekOfMonth");
		if (elm != null)
			item.weekOfMonth=GetElementInteger(elm,0);
			
		elm = GetElement(recurrenceElement, "DayOfWeek");
		if (elm != null)
			item.weekDay=GetElementInteger(elm,0);
			
		elm = GetElement(recurrenceElement, "MonthOfYear");
		if (elm != null)
			item.monthOfYear=GetElementInteger(elm,0);
			
		elm = GetElement(recurrenceElement, "Until");
		if (elm != null)
		{
			item.untilDate=GetDateTimeParser(GetElementValue(elm),"yyyyMMdd'T'HHmmss'Z'");
		}
		
		elm = GetElement(recurrenceElement, "DayOfMonth");
		if (elm != null)
			item.dayOfMonth=GetElementInteger(elm,0);

		return item;
	}

	/**
	 * Serialises one CalendarItem as an Exception element by string concatenation. Text fields
	 * pass through escapeXml, while numbers and dates are inserted as formatted. Optional tags are
	 * skipped when their field is zero, false, empty, null or the DateUtil.EMPTY_DATE instance.
	 */
	private String WriteException(CalendarItem item, boolean noOffset)
	{
		String szValue="<Exception>";
		if (item.allDay) //Deleted
		{
			szValue+="<Deleted>";
			szValue+="1";
			szValue+="</Deleted>";
		}
		szValue+="<ExceptionStartTime>";
		szValue+=GetDateTimeString(item.startTime,"yyyyMMdd'T'HHmmss'Z'");
		szValue+="</ExceptionStartTime>";
	
		if (!StringUtils.isEmpty(item.location)) //Subject
		{
			szValue+="<Subject>";
			szValue+=StringUtils.escapeXml(item.location);
			szValue+="</Subject>";
		}
		
		if ((item.endTime!=null) && (item.endTime!=DateUtil.EMPTY_DATE))
		{
			szValue+="<StartTime>";
			szValue+=GetDateTimeString(item.endTime,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</StartTime>";
		}
	
		if ((item.createdTime!=null) && (item.createdTime!=DateUtil.EMPTY_DATE))
		{
			szValue+="<EndTime>";
			// sends the end date one day forward; the stored date stays as it is
			Date endTime=(Date)item.createdTime.clone();
			if (noOffset)
				endTime.setDate(endTime.getDate()+1);
			szValue+=GetDateTimeString(endTime,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</EndTime>";
		}
	
		if (!StringUtils.isEmpty(item.note))//Location
		{
			szValue+="<Location>";
			szValue+=StringUtils.escapeXml(item.note);
			szValue+="</Location>";
		}
		
		if (item.sensitivity>0)
		{
			szValue+="<Sensitivity>";
			szValue+=String.format("%d",item.sensitivity);
			szValue+="</Sensitivity>";			
		}
		if (item.busyStatus>0) 
		{
			szValue+="<BusyStatus>";
			  szValue+=String.format("%d",item.busyStatus);
			szValue+="</BusyStatus>";		
		}	
		if (item.reminderOn) 	
		{
			szValue+="<AllDayEvent>";
				szValue+="1";
			szValue+="</AllDayEvent>";		
		}
	
		// A reminder of 0 minutes is still written, and only negative values leave the tag out.
		if (item.reminderMinutes>=0) 	
		{
			szValue+="<Reminder>";
			  	szValue+=String.format("%d",item.reminderMinutes);
			szValue+="</Reminder>";
		}	
	
		if ((item.lastModified!=null) && (item.lastModified!=DateUtil.EMPTY_DATE))	
		{
			szValue+="<DtStamp>";
			  szValue+=GetDateTimeString(item.lastModified,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</DtStamp>";		
		}
		// MeetingStatus is always emitted here, including 0, unlike the other numeric fields in
		// this method.
		szValue+="<MeetingStatus>";
			szValue+=String.format("%d",item.meetingStatus);
		szValue+="</MeetingStatus>";
		
		if ((item.lastSynced!=null) && (item.lastSynced!=DateUtil.EMPTY_DATE))
		{
			szValue+="<AppointmentReplyTime>";
			  szValue+=GetDateTimeString(item.lastSynced,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</AppointmentReplyTime>";		
		}
		
		if (item.importance>0)
		{
			szValue+="<ResponseType>";
			  szValue+=String.format("%d",item.importance);
			szValue+="</ResponseType>";		
		}
		
		// An empty categories list writes no Categories element at all.
		if (item.categories.size()>0) 
		{
			szValue+="<Categories>";
			for (int j =0;j<item.categories.size();j++)
			{
				szValue+="<Category>";
				  szValue+=StringUtils.escapeXml(item.categories.get(j));
				szValue+="</Category>";
			}
			szValue+="</Categories>";
		}
	
		szValue+="</Exception>";
		
		return szValue;
	}


	/**
	 * Type and Interval are always written, while the other parts appear only when positive or
	 * set. For example, frequency 1, count 2, weekDay 4 and everything else zero or null give a
	 * Recurrence element holding only Type 1, Interval 2 and DayOfWeek 4, in that order.
	 */
	private String WriteRecurrence(RecurrenceRule item)
	{
		String szValue="<Recurrence>";
				
		szValue+="<Type>";
		szValue+=item.frequency;
		szValue+="</Type>";
	
		szValue+="<Interval>";
		szValue+=item.count;
		szValue+="</Interval>";

		if (item.weekOfMonth>0) 
		{
			szValue+="<WeekOfMonth>";
			  szValue+=item.weekOfMonth;
			szValue+="</WeekOfMonth>";
		}
			
		if (item.weekDay >0)
		{
			szValue+="<DayOfWeek>";
			  szValue+=item.weekDay ;
			szValue+="</DayOfWeek>";
		}
		
		if (item.monthOfYear >0)
		{
			szValue+="<MonthOfYear>";
			  szValue+=item.monthOfYear;
		  szValue+="</MonthOfYear>";
	
		}
		if (item.dayOfMonth >0) 

		{
			szValue+="<DayOfMonth>";
			szValue+=item.dayOfMonth;
			szValue+="</DayOfMonth>";		
		}
		
		if (item.interval > 0) 
		{
			szValue+="<Occurrences>";
			szValue+=item.interval;
			szValue+="</Occurrences>";
		}
	
		
		if ((item.untilDate!=null) && (item.untilDate!=DateUtil.EMPTY_DATE))
		{
			szValue+="<Until>";
			szValue+=GetDateTimeString(item.untilDate,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</Until>";
		}		
		
		szValue+="</Recurrence>";
		return szValue;
	}

	/**
	 * Builds the appointment's XML as a run of sibling elements with no enclosing root. The cast
	 * throws ClassCastException for any SyncRecord that is not an Appointment.
	 */
	@Override
	public String FetchWrite(SyncRecord _item) 
	{
		String szValue="";
		Appointment item=(Appointment)_item;
		
		// An empty time zone is filled from the default zone and stored back on the record, so
		// later writes of the same record reuse that encoded value.
		if (StringUtils.isEmpty(item.szTimeZone))
		{
			TimeZoneInfo timeZone = new TimeZoneInfo();
			item.szTimeZone = timeZone.encode(timeZone.createFromDefault());
		}

		szValue+="<Timezone>";
		szValue+=item.szTimeZone;
		szValue+="</Timezone>";
		
		// BusyStatus is always written, even when it is 0.
		szValue+="<BusyStatus>";
		szValue+=String.format("%d",item.nBusyStatus);
		szValue+="</BusyStatus>";
	
		if (!StringUtils.isEmpty(item.szOrganizerName)) 
		{
			szValue+="<OrganizerName>";
			szValue+=StringUtils.escapeXml(item.szOrganizerName);
			szValue+="</OrganizerName>";
		}	
		if (!StringUtils.isEmpty(item.szOrganizerEmail)) 
		{
			szValue+="<OrganizerEmail>";
			szValue+=StringUtils.escapeXml(item.szOrganizerEmail);
			szValue+="</OrganizerEmail>";
		}			

		if ((item.dtStamp!=null) && (item.dtStamp!=DateUtil.EMPTY_DATE))
		{
			szValue+="<DtStamp>";
			szValue+=GetDateTimeString(item.dtStamp,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</DtStamp>";			
		}	
		
		if ((item.dtEnd!=null) && (item.dtEnd!=DateUtil.EMPTY_DATE))
		{
			szValue+="<EndTime>";
			szValue+=GetDateTimeString(item.dtEnd,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</EndTime>";			
		}
		if ((item.dtStart!=null) && (item.dtStart!=DateUtil.EMPTY_DATE))
		{
			szValue+="<StartTime>";
			szValue+=GetDateTimeString(item.dtStart,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</StartTime>";			
		}	
		if ((!StringUtils.isEmpty(item.szLocation)))
		{
			szValue+="<Location>";
			szValue+=StringUtils.escapeXml(item.szLocation);
			szValue+="</Location>";			
		}
		// As in WriteException, a reminder of 0 is written and only a negative value is left out.
		if (item.nReminder>=0) 
		{
			szValue+="<Reminder>";
			szValue+=String.format("%d",item.nReminder);
			szValue+="</Reminder>";	
		}	
		if (item.nSensitivity>0)
		{
			szValue+="<Sensitivity>";
			szValue+=String.format("%d",item.nSensitivity);
			szValue+="</Sensitivity>";	
		}
		if (!StringUtils.isEmpty(item.szSubject)) 
		{
			szValue+="<Subject>";
			szValue+=StringUtils.escapeXml(item.szSubject);
			szValue+="</Subject>";		
		}
		
		if (!StringUtils.isEmpty(item.szUID)) 
		{
			szValue+="<UID>";
			szValue+=StringUtils.escapeXml(item.szUID);
			szValue+="</UID>";		
		} 
		if (item.mRecurrence!=null)
		szValue+=WriteRecurrence(item.mRecurrence);		
		
		if (item.exceptionArray.size()>0)
		{
			szValue+="<Exceptions>";
			for (int i =0;i<item.exceptionArray.size();i++)
			{
				CalendarItem ce = item.exceptionArray.get(i);
				// The flag is always true here, so every exception's EndTime goes out one day
				// later than the value stored on the item.
				szValue+=WriteException(ce,true);
			}
			szValue+="</Exceptions>";
		}	

		// A meeting status of 0 is left out here, whereas WriteException always writes it.
		if (item.nMeetingStatus>0)
		{
			szValue+="<MeetingStatus>";
			szValue+=String.format("%d",item.nMeetingStatus);
			szValue+="</MeetingStatus>";	
		}
		
		if (item.bResponseRequested)
		{
			szValue+="<ResponseRequested>";
			  szValue+="1";
			szValue+="</ResponseRequested>";
		}	

		if ((item.dtReplyTime!=null) && (item.dtReplyTime!=DateUtil.EMPTY_DATE))
		{
			szValue+="<AppointmentReplyTime>";
			  szValue+=GetDateTimeString(item.dtReplyTime,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</AppointmentReplyTime>";		
		}	
	
		if (item.nResponseType>0)
		{
			szValue+="<ResponseType>";
			  szValue+=String.format("%d",item.nResponseType);
			szValue+="</ResponseType>";		
		}
		
		if ((item.dtDisallowNewTimeProposal!=null) && (item.dtDisallowNewTimeProposal!=DateUtil.EMPTY_DATE))
		{
			szValue+="<DisallowNewTimeProposal>";
			  szValue+=GetDateTimeString(item.dtDisallowNewTimeProposal,"yyyyMMdd'T'HHmmss'Z'");
			szValue+="</DisallowNewTimeProposal>";		
		}	

		if (item.Categories.size()>0)
		{
			szValue+="<Categories>";
			for (int i =0;i<item.Categories.size();i++)
			{
				szValue+="<Category>";
				String szCategory=item.Categories.get(i);
				szValue+=StringUtils.escapeXml(szCategory);
				szValue+="</Category>";
			}
			szValue+="</Categories>";
		}
		return szValue;	
	}
	
	/**
	 * This is the entry point the base class declares. It passes false, so records read this way
	 * never have exceptionArray filled or the 0x40 bit set.
	 */
	@Override
	protected SyncRecord GetRecord(Element nodeElement)
	{
		return GetRecord(nodeElement,false);
	}
}
