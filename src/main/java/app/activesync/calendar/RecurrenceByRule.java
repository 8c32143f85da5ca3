/*
 * Recurrence rule part kinds in declared order, with NONE at ordinal 0.
 */
package app.activesync.calendar;

public enum RecurrenceByRule {
    NONE,
    BYSECOND,
    BYMINUTE,
    BYHOUR,
    BYDAY,
    BYMONTHDAY,
    BYYEARDAY,
    BYWEEKNO,
    BYMONTH,
    BYSETPOS
}
