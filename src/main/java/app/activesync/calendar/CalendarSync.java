/*
 * Turns calendar entries in a sync server's XML response into CalendarEvent records, and turns
 * CalendarEvent records back into XML fragments for upload. ResponseInterpret reads the response's
 * SyncKey and Status and hands each Collection to ResponseRecords. ResponseRecords decides whether
 * that collection is the calendar folder, then has ParseItem build one event per Add element and
 * passes it to TransactionRecord. ParseItem reads nested sections through GetAttendee,
 * GetCategory, GetRecurrence and GetException, and FetchWrite does the reverse through
 * WriteRecurrence and WriteException. The calendarFolder and folderKey fields are shared state, so
 * ResponseRecords must set them before ParseItem reads them. All-day end times are moved back one
 * day on read and forward one day on write.
 */
package app.activesync.calendar;

import android.os.Handler;

import app.service.contact.FolderType;
import app.util.DateUtil;
import app.util.FolderKey;
import app.util.RequestType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.util.TimeZoneInfo;

import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CalendarSync extends RestSyncClient {
	/**
	 * Constants are matched to server status integers by ordinal. SUCCESS has ordinal 1, and
	 * ResponseInterpret stores that value when a response has no Status element, so reordering the
	 * constants changes that default.
	 */
	protected enum SyncStatus
	{
		NONE,
		SUCCESS,
		VERSION_MISMATCH,
		INVALID_KEY,
		PROTOCOL_ERROR,
		SERVER_ERROR,
		CONVERSION_ERROR,
		CONFLICT_OBJECT,
		NOTFOUND_OBJECT,
		OUTOF_SPACE,
		GUID_ERROR,
		PROVOSION_ERROR,
		FOLDER_CHANGED,
		REQUEST_EMPTY,
		OUTSIDE_RANGE,
		MAXIMUM_FOLDERS,
		RETRY_REQUEST
	}
	/**
	 * True while the collection being parsed has the same id as m_szCollectionId. ParseItem reads
	 * it to choose the key type, and Reset sets it back to true.
	 */
	private boolean calendarFolder = true;

	/**
	 * Set only when a response collection's id differs from m_szCollectionId. If a later
	 * collection has no CollectionId element, the earlier value is kept.
	 */
	FolderKey folderKey;

	/**
	 * Passes a null handler to the handler constructor, so both constructors end by setting
	 * m_szClass.
	 */
	public CalendarSync() {
		this(null);
	}

	public CalendarSync(Handler handler) {
		super(handler);
		m_szClass = "Calendar";
	}
	
	/**
	 * Reads four optional children of one Attendee element. A child that is absent leaves the
	 * matching field at the value Attendee's constructor gave it.
	 */
	private Attendee GetAttendee(Element xmlRecord)
	{
		Attendee attendee = new Attendee();
		Element xmlElement = GetElement(xmlRecord, "Email");
		if (xmlElement != null) attendee.address = GetElementValue(xmlElement);
		xmlElement = GetElement(xmlRecord, "Name");
		if (xmlElement != null) attendee.displayName = GetElementValue(xmlElement);
		xmlElement = GetElement(xmlRecord, "AttendeeStatus");
		if (xmlElement != null) attendee.status = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "AttendeeType");
		if (xmlElement != null) attendee.role = GetElementInteger(xmlElement, 0);
		return attendee;
	}
	
	/**
	 * Returns an empty string, not null, when no Category element is found, so callers can add the
	 * result to a list without a null check.
	 */
	private String GetCategory(Element xmlRecord)
	{
		String category = "";
		Element xmlElement = GetElement(xmlRecord, "Category");
		if (xmlElement != null) category = GetElementValue(xmlElement);
		return category;
	}
	
	/**
	 * Builds one recurrence exception from an Exception element. Every date uses the same compact
	 * UTC pattern that WriteException writes. Categories are gathered the same way as in
	 * ParseItem, but attendees and recurrence are not read here.
	 */
	private CalendarItem GetException(Element xmlRecord)
	{
		CalendarItem event = new CalendarItem();
		Element xmlElement = GetElement(xmlRecord, "Deleted");
		// Any positive value counts as deleted; 0 or a value that fails to parse leaves it false.
		if (xmlElement != null) event.deleted = GetElementInteger(xmlElement, 0) > 0;
		xmlElement = GetElement(xmlRecord, "ExceptionStartTime");
		if (xmlElement != null) event.exceptionStartTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
		xmlElement = GetElement(xmlRecord, "Subject");
		if (xmlElement != null) event.subject = GetElementValue(xmlElement);
		xmlElement = GetElement(xmlRecord, "StartTime");
		if (xmlElement != null) event.startTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
		xmlElement = GetElement(xmlRecord, "EndTime");
		if (xmlElement != null) event.endTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
		xmlElement = GetElement(xmlRecord, "Location");
		if (xmlElement != null) event.location = GetElementValue(xmlElement);
		xmlElement = GetElement(xmlRecord, "Categories");
		if (xmlElement != null) {
			// getElementsByTagName searches all descendants, so Category elements at any depth
			// below Categories are collected in document order.
			NodeList nodeList = xmlElement.getElementsByTagName("Category");
			for (int index = 0; index < nodeList.getLength(); index++)
			{
				String category = GetCategory((Element)nodeList.item(index));
				event.categories.add(category);
			}
		}
		xmlElement = GetElement(xmlRecord, "Sensitivity");
		if (xmlElement != null) event.sensitivity = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "BusyStatus");
		if (xmlElement != null) event.busyStatus = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "AllDayEvent");
		if (xmlElement != null) event.allDay = GetElementInteger(xmlElement, 0) > 0;
		xmlElement = GetElement(xmlRecord, "Reminder");
		if (xmlElement != null) event.reminderMinutes = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "DtStamp");
		if (xmlElement != null) event.createdTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
		xmlElement = GetElement(xmlRecord, "MeetingStatus");
		if (xmlElement != null) event.meetingStatus = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "AppointmentReplyTime");
		if (xmlElement != null) event.appointmentReplyTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
		xmlElement = GetElement(xmlRecord, "ResponseType");
		if (xmlElement != null) event.responseType = GetElementInteger(xmlElement, 0);
		return event;
	}
	
	/**
	 * The Interval value goes into rule.count, and WriteRecurrence writes rule.count back as
	 * Interval, so the two methods round-trip that field.
	 */
	private RecurrenceRule GetRecurrence(Element xmlRecord)
	{
		RecurrenceRule rule = new RecurrenceRule();
		Element xmlElement = GetElement(xmlRecord, "Type");
		if (xmlElement != null) rule.frequency = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "Occurrences");
		if (xmlElement != null) rule.occurrences = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "Interval");
		if (xmlElement != null) rule.count = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "WeekOfMonth");
		if (xmlElement != null) rule.weekOfMonth = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "DayOfWeek");
		if (xmlElement != null) rule.weekDay = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "MonthOfYear");
		if (xmlElement != null) rule.monthOfYear = GetElementInteger(xmlElement, 0);
		xmlElement = GetElement(xmlRecord, "Until");
		if (xmlElement != null) rule.untilDate = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
		xmlElement = GetElement(xmlRecord, "DayOfMonth");
		if (xmlElement != null) rule.dayOfMonth = GetElementInteger(xmlElement, 0);
		return rule;
	}
		
	/**
	 * Does nothing when restHander or the element is null. Otherwise it updates the sync key, sets
	 * the folder state that ParseItem needs, and then parses every Add element with its
	 * exceptions.
	 */
	private void ResponseRecords(Element xmlRecord, int type)
	{
		if (restHander == null) return;
		if (xmlRecord == null) return;
		Element xmlElement = GetElement(xmlRecord, "SyncKey");
		if (xmlElement != null)
			SyncKeyElement(GetElementValue(xmlElement));
		xmlElement = GetElement(xmlRecord, "CollectionId");
		if (xmlElement != null)
		{
			String collectionId = GetElementValue(xmlElement);
			// Null-safe comparison. For example, a stored id of "5" and a response id of "7" clear
			// calendarFolder and load folderKey for "7". Matching ids, or both ids null, set
			// calendarFolder back to true.
			if (m_szCollectionId == null ? collectionId != null : !m_szCollectionId.equals(collectionId)) {
				calendarFolder = false;
				folderKey = GetFolderKey(GetElementValue(xmlElement));
			} else {
				calendarFolder = true;
			}
		}
		// Add elements at any depth below the collection are found, and each one is parsed on its
		// own.
		NodeList nodeList = xmlRecord.getElementsByTagName("Add");
		for (int index = 0; index < nodeList.getLength(); index++)
		{
			Element xmlObject = (Element)nodeList.item(index);
			SyncRecord record = ParseItem(xmlObject, true);
			// Each parsed event is recorded with the SYNC_EXISTS action, whatever the folder
			// turned out to be.
			TransactionRecord(record, SyncAction.SYNC_EXISTS);
		}
	}
	
	/**
	 * ExceptionStartTime and MeetingStatus are always written, even when MeetingStatus is 0. Every
	 * other field is written only when it is set. The allDay argument is the parent event's flag,
	 * not the exception's own.
	 */
	private String WriteException(CalendarItem exception, boolean allDay)
	{
		String response = "<Exception>";
		if (exception.deleted) {
			response += "<Deleted>";
			response += "1";
			response += "</Deleted>";
		}
		response += "<ExceptionStartTime>";
		response += GetDateTimeString(exception.exceptionStartTime, "yyyyMMdd'T'HHmmss'Z'");
		response += "</ExceptionStartTime>";
		if (!StringUtils.isEmpty(exception.subject)) {
			response += "<Subject>";
			response += StringUtils.escapeXml(exception.subject);
			response += "</Subject>";
		}
		// The comparison with EMPTY_DATE is by reference, so only that exact instance is skipped;
		// another Date holding the same value is still written.
		if (exception.startTime != null && exception.startTime != DateUtil.EMPTY_DATE) {
			response += "<StartTime>";
			response += GetDateTimeString(exception.startTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</StartTime>";
		}
		if (exception.endTime != null && exception.endTime != DateUtil.EMPTY_DATE) {
			response += "<EndTime>";
			// all-day entries are sent with the end moved one day forward
			Date endTime = (Date)exception.endTime.clone();
			// Date normalizes overflow, so adding one to the last day of a month gives the first
			// day of the next month. The shift is done in the JVM's local time zone before
			// formatting.
			if (allDay) endTime.setDate(endTime.getDate()+1);
			response += GetDateTimeString(endTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</EndTime>";
		}
		if (!StringUtils.isEmpty(exception.location)) {
			response += "<Location>";
			response += StringUtils.escapeXml(exception.location);
			response += "</Location>";
		}
		if (exception.sensitivity > 0) {
			response += "<Sensitivity>";
			response += String.format("%d", exception.sensitivity);
			response += "</Sensitivity>";
		}
		if (exception.busyStatus > 0) {
			response += "<BusyStatus>";
			response += String.format("%d", exception.busyStatus);
			response += "</BusyStatus>";
		}
		if (exception.allDay) {
			response += "<AllDayEvent>";
			response += "1";
			response += "</AllDayEvent>";
		}
		// A reminder of 0 is still written; only a negative value leaves out the Reminder element.
		if (exception.reminderMinutes >= 0) {
			response += "<Reminder>";
			response += String.format("%d", exception.reminderMinutes);
			response += "</Reminder>";
		}
		if (exception.createdTime != null && exception.createdTime != DateUtil.EMPTY_DATE) {
			response += "<DtStamp>";
			response += GetDateTimeString(exception.createdTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</DtStamp>";
		}
		response += "<MeetingStatus>";
		response += String.format("%d", exception.meetingStatus);
		response += "</MeetingStatus>";
		if (exception.appointmentReplyTime != null && exception.appointmentReplyTime != DateUtil.EMPTY_DATE) {
			response += "<AppointmentReplyTime>";
			response += GetDateTimeString(exception.appointmentReplyTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</AppointmentReplyTime>";
		}
		if (exception.responseType > 0) {
			response += "<ResponseType>";
			response += String.format("%d", exception.responseType);
			response += "</ResponseType>";
		}
		if (exception.categories.size() > 0) {
			response += "<Categories>";
			for (int index = 0; index < exception.categories.size(); index++)
			{
				response += "<Category>";
				response += StringUtils.escapeXml(exception.categories.get(index));
				response += "</Category>";
			}
			response += "</Categories>";
		}
		response += "</Exception>";
		return response;
	}
	
	/**
	 * Type and Interval are always written. The other numeric parts are written only when they are
	 * positive, so 0 means absent, and Until is written only when it is set.
	 */
	private String WriteRecurrence(RecurrenceRule rule)
	{
		String response = "<Recurrence>";
		response += "<Type>";
		response += rule.frequency;
		response += "</Type>";
		response += "<Interval>";
		response += rule.count;
		response += "</Interval>";
		if (rule.weekOfMonth > 0) {
			response += "<WeekOfMonth>";
			response += rule.weekOfMonth;
			response += "</WeekOfMonth>";
		}
		if (rule.weekDay > 0) {
			response += "<DayOfWeek>";
			response += rule.weekDay;
			response += "</DayOfWeek>";
		}
		if (rule.monthOfYear > 0) {
			response += "<MonthOfYear>";
			response += rule.monthOfYear;
			response += "</MonthOfYear>";
		}
		if (rule.dayOfMonth > 0) {
			response += "<DayOfMonth>";
			response += rule.dayOfMonth;
			response += "</DayOfMonth>";
		}
		if (rule.occurrences > 0) {
			response += "<Occurrences>";
			response += rule.occurrences;
			response += "</Occurrences>";
		}
		if (rule.untilDate != null && rule.untilDate != DateUtil.EMPTY_DATE) {
			response += "<Until>";
			response += GetDateTimeString(rule.untilDate, "yyyyMMdd'T'HHmmss'Z'");
			response += "</Until>";
		}
		response += "</Recurrence>";
		return response;
	}
	
	/**
	 * Builds an event even when there is no ApplicationData element; in that case only
	 * collectionId and the key are filled in. bExceptions decides whether the Exceptions section
	 * is read at all.
	 */
	private CalendarEvent ParseItem(Element xmlRecord, boolean bExceptions)
	{
		CalendarEvent event = new CalendarEvent();
		Element xmlElement;
		event.collectionId = m_szCollectionId;
		event.m_key = GetSyncKey(xmlRecord);
		// When calendarFolder is false, folderKey must already be set by ResponseRecords, or this
		// line throws a NullPointerException.
		event.m_key.type = (calendarFolder ?FolderType.CALENDAR_FOLDER.ordinal() : folderKey.type);
		xmlElement = GetElement(xmlRecord, "ApplicationData");
		if (xmlElement != null) {
			// From here on every lookup is relative to ApplicationData, not to the Add element
			// itself.
			xmlRecord = xmlElement;
			xmlElement = GetElement(xmlRecord, "Subject");
			if (xmlElement != null) event.subject = GetElementValue(xmlElement);
			xmlElement = GetElement(xmlRecord, "StartTime");
			if (xmlElement != null) event.startTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
			xmlElement = GetElement(xmlRecord, "EndTime");
			if (xmlElement != null) event.endTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
			xmlElement = GetElement(xmlRecord, "AllDayEvent");
			if (xmlElement != null) event.allDay = GetElementInteger(xmlElement, 0) > 0;
			// all-day ends come one day forward, as FetchWrite sends them
			if (event.allDay && event.endTime != null) event.endTime.setDate(event.endTime.getDate()-1);
			xmlElement = GetElement(xmlRecord, "BusyStatus");
			if (xmlElement != null) event.busyStatus = GetElementInteger(xmlElement, 0);
			xmlElement = GetElement(xmlRecord, "Location");
			if (xmlElement != null) event.location = GetElementValue(xmlElement);
			xmlElement = GetElement(xmlRecord, "Reminder");
			if (xmlElement != null) event.reminderMinutes = GetElementInteger(xmlElement, 0);
			xmlElement = GetElement(xmlRecord, "Sensitivity");
			if (xmlElement != null) event.sensitivity = GetElementInteger(xmlElement, 0);
			xmlElement = GetElement(xmlRecord, "UID");
			if (xmlElement != null) event.uid = GetElementValue(xmlElement);
			xmlElement = GetElement(xmlRecord, "GroupID");
			if (xmlElement != null) event.groupId = GetElementInteger(xmlElement, 0);
			xmlElement = GetElement(xmlRecord, "MeetingStatus");
			if (xmlElement != null) event.meetingStatus = GetElementInteger(xmlElement, 0);
			xmlElement = GetElement(xmlRecord, "DtStamp");
			if (xmlElement != null) event.created = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
			// each optional section found sets its bit in fieldFlags
			xmlElement = GetElement(xmlRecord, "Attendees");
			if (xmlElement != null) {
				NodeList nodeList = xmlElement.getElementsByTagName("Attendee");
				for (int index = 0; index < nodeList.getLength(); index++)
				{
					Attendee attendee = GetAttendee((Element)nodeList.item(index));
					event.attendees.add(attendee);
				}
				// The bit is set whenever the Attendees element exists, even if it holds no
				// Attendee children. An event with attendees and a recurrence ends up with flags
				// 0x30.
				event.flags |= 0x20;
			}
			xmlElement = GetElement(xmlRecord, "Categories");
			if (xmlElement != null) {
				NodeList nodeList = xmlElement.getElementsByTagName("Category");
				for (int index = 0; index < nodeList.getLength(); index++)
				{
					String category = GetCategory((Element)nodeList.item(index));
					event.categories.add(category);
				}
				event.flags |= 0x80;
			}
			xmlElement = GetElement(xmlRecord, "Recurrence");
			if (xmlElement != null) {
				event.recurrence = GetRecurrence(xmlElement);
				// style is changed only when a Recurrence element exists; otherwise it keeps the
				// value CalendarEvent gave it.
				event.style = EventStyle.FREQUENCY_STYLE.ordinal();
				event.flags |= 0x10;
			}
			// Callers that go through GetRecord(Element) pass false, so exceptions are skipped
			// there. ResponseRecords and GetRecord(String) pass true.
			if (bExceptions) {
				xmlElement = GetElement(xmlRecord, "Exceptions");
				if (xmlElement != null) {
					NodeList nodeList = xmlElement.getElementsByTagName("Exception");
					for (int index = 0; index < nodeList.getLength(); index++)
					{
						CalendarItem exception = GetException((Element)nodeList.item(index));
						// The parent's allDay flag decides the one-day shift, which matches the
						// flag FetchWrite passes to WriteException, so exception end dates
						// round-trip.
						if (event.allDay && exception.endTime != null) exception.endTime.setDate(exception.endTime.getDate()-1);
						event.exceptions.add(exception);
					}
					event.flags |= 0x40;
				}
			}
			xmlElement = GetElement(xmlRecord, "ResponseRequested");
			if (xmlElement != null) event.responseRequested = GetElementInteger(xmlElement, 0) > 0;
			xmlElement = GetElement(xmlRecord, "AppointmentReplyTime");
			if (xmlElement != null) event.appointmentReplyTime = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
			xmlElement = GetElement(xmlRecord, "ResponseType");
			if (xmlElement != null) event.responseType = GetElementInteger(xmlElement, 0);
			xmlElement = GetElement(xmlRecord, "DisallowNewTimeProposal");
			// Parsed with the same date pattern that FetchWrite uses to write it back.
			if (xmlElement != null) event.disallowNewTimeProposal = GetDateTimeParser(GetElementValue(xmlElement),"yyyyMMdd'T'HHmmss'Z'");
			xmlElement = GetElement(xmlRecord, "OrganizerName");
			if (xmlElement != null) event.organizer = GetElementValue(xmlElement);
			xmlElement = GetElement(xmlRecord, "OrganizerEmail");
			if (xmlElement != null) event.organizerEmail = GetElementValue(xmlElement);
			xmlElement = GetElement(xmlRecord, "RecordSyncKey");
			if (xmlElement != null) event.szRecordSyncID = GetElementValue(xmlElement);
		}
		return event;
	}
	
	/**
	 * Returns only the inner element list for one event, with no surrounding wrapper. Timezone,
	 * AllDayEvent and BusyStatus are always present; the other fields appear only when set.
	 * Exceptions use the event's own allDay flag.
	 */
	@Override
	public String FetchWrite(SyncRecord record)
	{
		CalendarEvent event = (CalendarEvent)record;
		String response = "";
		if (StringUtils.isEmpty(event.timeZone)) {
			TimeZoneInfo timeRec = new TimeZoneInfo();
			// The encoded device-default time zone is stored on the record itself, so later writes
			// of the same record reuse it instead of computing it again.
			event.timeZone = timeRec.encode(timeRec.createFromDefault());
		}
		response += "<Timezone>";
		response += event.timeZone;
		response += "</Timezone>";
		response += "<AllDayEvent>";
		response += String.format("%d", event.allDay ?1 : 0);
		response += "</AllDayEvent>";
		response += "<BusyStatus>";
		response += String.format("%d", event.busyStatus);
		response += "</BusyStatus>";
		if (!StringUtils.isEmpty(event.organizer)) {
			response += "<OrganizerName>";
			response += StringUtils.escapeXml(event.organizer);
			response += "</OrganizerName>";
		}
		if (!StringUtils.isEmpty(event.organizerEmail)) {
			response += "<OrganizerEmail>";
			response += StringUtils.escapeXml(event.organizerEmail);
			response += "</OrganizerEmail>";
		}
		if (event.created != null && event.created != DateUtil.EMPTY_DATE) {
			response += "<DtStamp>";
			response += GetDateTimeString(event.created, "yyyyMMdd'T'HHmmss'Z'");
			response += "</DtStamp>";
		}
		if (event.endTime != null && event.endTime != DateUtil.EMPTY_DATE) {
			response += "<EndTime>";
			// all-day events are sent with the end moved one day forward
			Date endTime = (Date)event.endTime.clone();
			if (event.allDay) endTime.setDate(endTime.getDate()+1);
			response += GetDateTimeString(endTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</EndTime>";
		}
		if (event.startTime != null && event.startTime != DateUtil.EMPTY_DATE) {
			response += "<StartTime>";
			response += GetDateTimeString(event.startTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</StartTime>";
		}
		if (!StringUtils.isEmpty(event.location)) {
			response += "<Location>";
			response += StringUtils.escapeXml(event.location);
			response += "</Location>";
		}
		// As in WriteException, a value of 0 is written and only a negative value is left out.
		if (event.reminderMinutes >= 0) {
			response += "<Reminder>";
			response += String.format("%d", event.reminderMinutes);
			response += "</Reminder>";
		}
		if (event.sensitivity > 0) {
			response += "<Sensitivity>";
			response += String.format("%d", event.sensitivity);
			response += "</Sensitivity>";
		}
		if (!StringUtils.isEmpty(event.subject)) {
			response += "<Subject>";
			response += StringUtils.escapeXml(event.subject);
			response += "</Subject>";
		}
		if (!StringUtils.isEmpty(event.uid)) {
			response += "<UID>";
			response += StringUtils.escapeXml(event.uid);
			response += "</UID>";
		}
		if (event.recurrence != null) {
			response += WriteRecurrence(event.recurrence);
		}
		if (event.exceptions.size() > 0) {
			response += "<Exceptions>";
			for (int index = 0; index < event.exceptions.size(); index++)
			{
				// The parent's allDay flag is passed so that exception end times get the same
				// one-day shift as the event's own end time.
				response += WriteException(event.exceptions.get(index), event.allDay);
			}
			response += "</Exceptions>";
		}
		// Unlike WriteException, which always writes MeetingStatus, this writes it only when the
		// value is positive.
		if (event.meetingStatus > 0) {
			response += "<MeetingStatus>";
			response += String.format("%d", event.meetingStatus);
			response += "</MeetingStatus>";
		}
		if (event.responseRequested) {
			response += "<ResponseRequested>";
			response += "1";
			response += "</ResponseRequested>";
		}
		if (event.appointmentReplyTime != null && event.appointmentReplyTime != DateUtil.EMPTY_DATE) {
			response += "<AppointmentReplyTime>";
			response += GetDateTimeString(event.appointmentReplyTime, "yyyyMMdd'T'HHmmss'Z'");
			response += "</AppointmentReplyTime>";
		}
		if (event.responseType > 0) {
			response += "<ResponseType>";
			response += String.format("%d", event.responseType);
			response += "</ResponseType>";
		}
		if (event.disallowNewTimeProposal != null && event.disallowNewTimeProposal != DateUtil.EMPTY_DATE) {
			response += "<DisallowNewTimeProposal>";
			response += GetDateTimeString(event.disallowNewTimeProposal, "yyyyMMdd'T'HHmmss'Z'");
			response += "</DisallowNewTimeProposal>";
		}
		if (event.categories.size() > 0) {
			response += "<Categories>";
			for (int index = 0; index < event.categories.size(); index++)
			{
				response += "<Category>";
				response += StringUtils.escapeXml(event.categories.get(index));
				response += "</Category>";
			}
			response += "</Categories>";
		}
		return response;
	}

	/**
	 * Searches the most recent response, xmlResponse, and parses every Add element in order until
	 * one has a serverId exactly equal to szId. Returns null when there is no response or no
	 * match, and parses the elements again on each call.
	 */
	@Override
	public SyncRecord GetRecord(String szId)
	{
		Element xmlRecord = xmlResponse;
		if (xmlRecord == null) return null;
		NodeList nodeList = xmlRecord.getElementsByTagName("Add");
		for (int index = 0; index < nodeList.getLength(); index++)
		{
			Element xmlObject = (Element)nodeList.item(index);
			SyncRecord record = ParseItem(xmlObject, true);
			if (record == null) continue;
			if (record.m_key.serverId.compareTo(szId) == 0) return record;
		}
		return null;
	}

	@Override
	protected SyncRecord GetRecord(Element xmlRecord)
	{
		return ParseItem(xmlRecord, false);
	}

	/**
	 * Builds a POST whose body comes from SyncStream and is encoded as UTF-8, then starts this
	 * object as a daemon thread. Any exception thrown while building or starting the request is
	 * reported through ExceptionMessage with code 0 instead of being thrown.
	 */
	@Override
	public void PostRequest(String szUrl, String szRequest)
	{
		RequestReady();
		try {
			// Any request still in flight is aborted before m_WebRequest is replaced, so at most
			// one request is held at a time.
			if (m_WebRequest != null) m_WebRequest.abort();
			m_nRequestType = RequestType.RESPONSE_RECORDS;
			m_nActionSync = SyncAction.SYNC_EXISTS;
			m_WebRequest = new HttpPost(szUrl);
			SetAuthorization();
			m_szRequestString = SyncStream(szRequest);
			StringEntity entity = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity(entity);
			this.setDaemon(true);
			this.start();
		}
		catch (Exception e)
		{
			ExceptionMessage(0, e.toString());
		}
	}

	/**
	 * folderKey is kept, but it is only read while calendarFolder is false, so resetting the flag
	 * is enough to return to the calendar folder.
	 */
	@Override
	public void Reset()
	{
		super.Reset();
		calendarFolder = true;
	}

	/**
	 * Reads the sync key and status from the top level, then passes every Collection element, at
	 * any depth, to ResponseRecords along with m_nIndex.
	 */
	@Override
	protected void ResponseInterpret()
	{
		Element xmlRecord = xmlResponse;
		if (xmlRecord == null) return;
		Element xmlElement;
		xmlElement = GetElement(xmlResponse, "SyncKey");
		if (xmlElement != null)
			SyncKeyElement(GetElementValue(xmlElement));
		xmlElement = GetElement(xmlResponse, "Status");
		// For example, a response with no Status element gives 1, the ordinal of SUCCESS, while a
		// Status of 3 is stored as 3 unchanged.
		m_nStatus = (xmlElement != null? GetElementInteger(xmlElement, 0) : SyncStatus.SUCCESS.ordinal());
		NodeList nodeList = xmlResponse.getElementsByTagName("Collection");
		for (int index = 0; index < nodeList.getLength(); index++)
		{
			Element xmlObject = (Element)nodeList.item(index);
			ResponseRecords(xmlObject, m_nIndex);
		}
	}
	
	/**
	 * The request body is three UTC timestamps joined by colons: sync, now, and the clock at the
	 * time of the call. PostRequest then wraps that body through SyncStream and sends it to the
	 * Sync URL.
	 */
	public void RequestSync(Date sync, Date now)
	{
		String response = String.format("%s:%s:%s",
				GetDateTimeString(sync, "yyyyMMdd'T'HHmmss'Z'"),
				GetDateTimeString(now, "yyyyMMdd'T'HHmmss'Z'"),
				GetDateTimeString(new Date(), "yyyyMMdd'T'HHmmss'Z'"));
		String szRequest = GetConnectUrl("Sync");
		PostRequest(szRequest, response);
	}
}
