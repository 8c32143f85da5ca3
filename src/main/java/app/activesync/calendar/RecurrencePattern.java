/*
 * Patterns whose ordinals match the 0 to 6 codes of RecurrenceRule.frequency.
 */
package app.activesync.calendar;

public enum RecurrencePattern {
    _DAILY,
    _WEEKLY,
    _MONTHLY,
    _MONTHLYDAY,
    _YEARLY,
    _YEARLYDAY,
    _NONE
}
