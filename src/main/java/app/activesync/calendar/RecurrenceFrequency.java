/*
 * Frequencies stored by ordinal in Recurrence.frequency; _WEEKLY, ordinal 3, is its default.
 */
package app.activesync.calendar;

public enum RecurrenceFrequency {
    _NONE,
    _YEARLY,
    _MONTHLY,
    _WEEKLY,
    _DAILY,
    _HOURLY,
    _MINUTELY,
    _SECONDARY
}
