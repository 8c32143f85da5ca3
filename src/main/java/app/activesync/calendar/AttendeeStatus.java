/*
 * Attendee states stored by ordinal in Attendee.status and CalendarEvent.attendeeStatus.
 */
package app.activesync.calendar;

public enum AttendeeStatus {
    NONE,
    ORGANIZER,
    TENTATIVE,
    ACCEPTED,
    DECLINED,
    NOTRESPONSE
}
