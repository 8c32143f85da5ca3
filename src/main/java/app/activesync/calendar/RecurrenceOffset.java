/*
 * Week number and position pair kept in Recurrence.positions; both start at zero.
 */
package app.activesync.calendar;

public class RecurrenceOffset {
    public int weekNumber;
    public int position;

    public RecurrenceOffset() {
        position = 0;
        weekNumber = 0;
    }
}
