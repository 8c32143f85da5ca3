/*
 * Models one calendar event as a SyncRecord, with public fields for times, text and int status
 * codes, attendees, categories, an optional RecurrenceRule and a list of CalendarItem exceptions.
 * The constructor fills defaults and empty lists. copy builds a new event whose lists hold copies
 * of each attendee and exception. DurationDays and isMultiDayAllDay derive day spans from
 * startTime and endTime, which must both be set before either method is called.
 */
package app.activesync.calendar;

import app.util.DateUtil;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

public class CalendarEvent extends SyncRecord {
    /**
     * Holds an EventStyle ordinal; IsRecurrence reads only this field, not recurrence.
     */
    public int style;
    public int sensitivity; // Normal, Personal, Private, Confidential
    public int meetingStatus;
    public int attendeeStatus;
    public boolean cancelled;
    public String subject;
    public Date startTime;
    public Date endTime;
    public boolean allDay;
    public int busyStatus; // 0:Free, 1:Tentative, 2:Busy, 3:OutOf Office
    public String location;
    public String description;
    public Date created;
    public Date sentTime;
    public Date lastModified;
    public String organizer;
    public double longitude;
    public double latitude;
    public String reminderText;
    public int reminderMinutes;
    public String uid;
    public String timeZone;
    public String category;
    public int importance;
    public int priority;
    public Date dueTime;
    public int flags;

    /**
     * Null for a non-repeating event; copy duplicates it only when it is present.
     */
    public RecurrenceRule recurrence;
    public String url;
    public ArrayList<CalendarItem> exceptions;
    public ArrayList<Attendee> attendees;
    public ArrayList<String> categories;

    public long uniqueId;
    public long serverId;
    public String collectionId;
    public int groupId;
    public String organizerEmail;
    public boolean responseRequested;
    public int responseType;
    public Date appointmentReplyTime;
    public Date disallowNewTimeProposal;
    public int sequence;

    /**
     * The event starts as a timed, free, normal, non-meeting event. created, lastModified,
     * sentTime and dueTime start at the moment of construction, and reminderMinutes starts at -1.
     */
    public CalendarEvent() {
        style = EventStyle.TIME_STYLE.ordinal();
        attendeeStatus = AttendeeStatus.NONE.ordinal();
        allDay = false;
        busyStatus = FreeBusyStatus.BUSY_FREE.ordinal();
        created = new Date();
        sensitivity = Sensitivity.NORMAL.ordinal();
        meetingStatus = MeetingStatus.NOT_MEETING.ordinal();
        cancelled = false;
        lastModified = new Date();
        reminderMinutes = -1;
        sentTime = new Date();
        importance = 0;
        priority = 0;
        dueTime = new Date();
        flags = 0;
        uniqueId = 0;
        serverId = 0;
        recurrence = null;
        attendees = new ArrayList<>();
        categories = new ArrayList<>();
        exceptions = new ArrayList<>();
    }

    /**
     * Counts from the start's day number to the end's, then takes one off when the end is exactly
     * local midnight, so such an end counts as the previous day. For example, from 09:00 on one
     * day to 00:00 two day numbers later, the difference of 2 becomes 1.
     */
    public int DurationDays() {
        int days = DateUtil.dayNumber(endTime) - DateUtil.dayNumber(startTime);
        // new Date(year, month, date) builds local midnight of endTime's own day, so equal
        // milliseconds mean the end has no time-of-day part.
        if (endTime.getTime() == new Date(endTime.getYear(), endTime.getMonth(), endTime.getDate()).getTime()) {
            --days;
        }
        return days;
    }

    /**
     * The result depends on style alone, so a non-null recurrence under any other style still
     * returns false.
     */
    public boolean IsRecurrence() {
        return style == EventStyle.FREQUENCY_STYLE.ordinal() || style == EventStyle.MEMORIAL_STYLE.ordinal();
    }

    /**
     * Copies the SyncRecord key and sync type first, then the fields one by one. Attendees and
     * exceptions are copied element by element and the rule through its own copy, while Dates and
     * category strings are shared. collectionId, groupId, organizerEmail, responseRequested,
     * responseType, appointmentReplyTime, disallowNewTimeProposal and sequence are not assigned,
     * so the copy keeps their default values.
     */
    public CalendarEvent copy() {
        CalendarEvent data = new CalendarEvent();
        data.m_key.copyFrom(m_key);
        data.nSyncType = nSyncType;

        data.subject = subject;
        data.style = style;
        data.allDay = allDay;
        data.location = location;
        data.busyStatus = busyStatus;
        data.description = description;
        data.organizer = organizer;
        data.startTime = startTime;
        data.endTime = endTime;
        data.sensitivity = sensitivity;
        data.meetingStatus = meetingStatus;
        data.timeZone = timeZone;
        data.category = category;
        data.uid = uid;
        data.reminderText = reminderText;
        data.latitude = latitude;
        data.longitude = longitude;
        for (int i = 0; i < attendees.size(); ++i) {
            data.attendees.add(attendees.get(i).copy());
        }
        for (int i = 0; i < categories.size(); ++i) {
            data.categories.add(categories.get(i));
        }
        if (recurrence != null) {
            data.recurrence = recurrence.copy();
        }
        data.url = url;
        for (int i = 0; i < exceptions.size(); ++i) {
            data.exceptions.add(exceptions.get(i).copy());
        }
        data.cancelled = cancelled;
        data.lastModified = lastModified;
        data.attendeeStatus = attendeeStatus;
        data.sentTime = sentTime;
        data.reminderMinutes = reminderMinutes;
        data.created = created;
        data.importance = importance;
        data.priority = priority;
        data.dueTime = dueTime;
        data.flags = flags;
        data.uniqueId = uniqueId;
        data.serverId = serverId;
        return data;
    }

    /**
     * allDay alone is enough. Otherwise the result is true only when start and end have different
     * day numbers, the end is exactly local midnight, the start is too, and the end equals
     * DateUtil.addDays(start, 1).
     */
    public boolean isMultiDayAllDay() {
        if (allDay) {
            return true;
        }

        if (DateUtil.dayNumber(startTime) == DateUtil.dayNumber(endTime)) {
            return false;
        }

        // This is the same midnight test DurationDays uses, built from endTime's local year, month
        // and date.
        if (endTime.getTime() != new Date(endTime.getYear(), endTime.getMonth(), endTime.getDate()).getTime()) {
            return false;
        }

        if (startTime.getTime() != new Date(startTime.getYear(), startTime.getMonth(), startTime.getDate()).getTime()) {
            return false;
        }

        // Both ends are midnights at this point, so a span ending two midnights after the start
        // returns false here.
        if (DateUtil.addDays(startTime, 1).getTime() != endTime.getTime()) {
            return false;
        }
        return true;
    }
}
