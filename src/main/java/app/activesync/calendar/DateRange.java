/*
 * Groups start, end and until dates; all stay null until assigned.
 */
package app.activesync.calendar;

import java.util.Date;

public class DateRange {
    public Date start;
    public Date end;
    public Date until;
}
