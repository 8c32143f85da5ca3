/*
 * Event kinds stored by ordinal in CalendarEvent.style; two count as recurring.
 */
package app.activesync.calendar;

public enum EventStyle {
    TIME_STYLE,
    ALLDAY_STYLE,
    FREQUENCY_STYLE,
    MEMORIAL_STYLE,
    TODO_STYLE,
    TODOFREQUENCY_STYLE,
    ONLY_ALLDAY_STYLE
}
