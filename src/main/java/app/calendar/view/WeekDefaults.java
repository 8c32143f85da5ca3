/*
 * Holds the shared, mutable default number of days in a week: seven.
 */
package app.calendar.view;

public class WeekDefaults {
	public static int DAYS_IN_WEEK = 7;
}
