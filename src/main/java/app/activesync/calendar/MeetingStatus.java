/*
 * Meeting states by ordinal; UNKNOWN entries pad ordinals 2, 4 and 6.
 */
package app.activesync.calendar;

public enum MeetingStatus {
    NOT_MEETING,
    MEETING,
    UNKNOWN,
    RECEIVED,
    UNKNOWN1,
    CANCEL,
    UNKNOWN2,
    CANCELANDRECEIEVED
}
