/*
 * Holds one entry of a CalendarEvent's exceptions list, with times, int status codes, reminder
 * settings, categories, a deleted flag and exceptionStartTime. copy duplicates it so that
 * CalendarEvent.copy gets independent entries.
 */
package app.activesync.calendar;

import java.util.ArrayList;
import java.util.Date;

public class CalendarItem {
    public int sensitivity; // Normal, Personal, Private, Confidential
    public Date startTime;
    public Date endTime;
    public Date createdTime;
    public Date lastModified;
    public Date lastSynced;
    public Date dueTime;
    public String location;
    public String note;
    /**
     * The listed codes equal the MeetingStatus ordinals of NOT_MEETING, MEETING, RECEIVED, CANCEL
     * and CANCELANDRECEIEVED.
     */
    public int meetingStatus; // 0:not meeting, 1:meeting, 3:received, 5:cancelled, 7:cancelled and received
    public int busyStatus; // 0:Free, 1:Tentative, 2:Busy, 3:OutOf Office
    public boolean allDay;
    public boolean reminderOn;
    public int reminderMinutes;
    public int importance;
    public int priority;

    public ArrayList<String> categories;
    public boolean deleted;
    public Date exceptionStartTime;
    public String subject;
    public Date appointmentReplyTime;
    public int responseType;

    /**
     * The item starts timed, free, normal and non-meeting, with the reminder off and
     * reminderMinutes at -1. Dates and Strings start null.
     */
    public CalendarItem() {
        allDay = false;
        sensitivity = Sensitivity.NORMAL.ordinal();
        busyStatus = FreeBusyStatus.BUSY_FREE.ordinal();
        meetingStatus = MeetingStatus.NOT_MEETING.ordinal();
        reminderMinutes = -1;
        reminderOn = false;
        // Starts as an empty list so copy can loop over it without a null check.
        categories = new ArrayList<>();
        lastModified = null;
        importance = 0;
        priority = 0;
    }

    /**
     * Every field is assigned. categories gets a fresh list holding the same strings, while Date
     * values stay shared with the original.
     */
    public CalendarItem copy() {
        CalendarItem data = new CalendarItem();
        data.startTime = startTime;
        data.endTime = endTime;
        data.createdTime = createdTime;
        data.allDay = allDay;
        data.location = location;
        data.note = note;
        for (int i = 0; i < categories.size(); ++i) {
            data.categories.add(categories.get(i));
        }
        data.sensitivity = sensitivity;
        data.busyStatus = busyStatus;
        data.reminderOn = reminderOn;
        data.reminderMinutes = reminderMinutes;
        data.lastModified = lastModified;
        data.meetingStatus = meetingStatus;
        data.lastSynced = lastSynced;
        data.importance = importance;
        data.dueTime = dueTime;
        data.priority = priority;
        data.deleted = deleted;
        data.exceptionStartTime = exceptionStartTime;
        data.subject = subject;
        data.appointmentReplyTime = appointmentReplyTime;
        data.responseType = responseType;
        return data;
    }
}
