/*
 * Describes a repeat as frequency and end-type ordinals, count, interval, week start and a list of
 * offsets; new instances are weekly, endless and zeroed.
 */
package app.activesync.calendar;

import java.util.ArrayList;

public class Recurrence {
    public int frequency;
    public int endType;
    public int count;
    public int interval;
    public int weekStart;
    public ArrayList<RecurrenceOffset> positions;

    public Recurrence() {
        frequency = RecurrenceFrequency._WEEKLY.ordinal();
        endType = RecurrenceEndType.FERQ_ENDLESS.ordinal();
        count = 0;
        interval = 0;
        weekStart = 0;
        positions = new ArrayList<>();
    }
}
