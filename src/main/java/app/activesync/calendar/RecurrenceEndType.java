/*
 * End kinds stored by ordinal in Recurrence.endType; UNKNOWN pads ordinal 2.
 */
package app.activesync.calendar;

public enum RecurrenceEndType {
    FERQ_ENDLESS,
    FERQ_COUNT,
    UNKNOWN,
    FERQ_UNTIL
}
