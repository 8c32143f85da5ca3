/*
 * Holds an event's repeat rule as a RecurrencePattern ordinal plus interval, count, day and month
 * parts and an until date. CalendarEvent.copy duplicates it through copy.
 */
package app.activesync.calendar;

import java.util.Date;

public class RecurrenceRule {
    public int frequency; // 0:Day, 1:Week, 2:Month, 3:MonthNth, 4:Year, 5:YearNth, 6:None
    public int interval;
    public int count;
    public int weekOfMonth;
    public int weekDay;
    public int monthOfYear;
    public int dayOfMonth;
    public Date untilDate;
    public boolean useCount;
    public boolean useUntil;
    public int occurrences;

    /**
     * Defaults to weekly, which is ordinal 1, with every number zero, both use flags false and
     * untilDate null.
     */
    public RecurrenceRule() {
        frequency = RecurrencePattern._WEEKLY.ordinal();
        interval = 0;
        count = 0;
        weekOfMonth = 0;
        weekDay = 0;
        monthOfYear = 0;
        dayOfMonth = 0;
        useCount = false;
        useUntil = false;
    }

    /**
     * untilDate is shared by reference, not cloned.
     */
    public RecurrenceRule copy() {
        RecurrenceRule data = new RecurrenceRule();
        data.frequency = frequency;
        data.interval = interval;
        data.count = count;
        data.weekOfMonth = weekOfMonth;
        data.weekDay = weekDay;
        data.monthOfYear = monthOfYear;
        data.dayOfMonth = dayOfMonth;
        data.untilDate = untilDate;
        data.useCount = useCount;
        data.useUntil = useUntil;
        data.occurrences = occurrences;
        return data;
    }
}
