/*
 * Lists the kinds of calendar schedule a view can show.
 */
package app.calendar.view;

public enum ScheduleType
{ 
	NONE_SCHEDULE,
	DAY_SCHEDULE,
	WEEK_SCHEDULE,
	MONTH_SCHEDULE, 
	WORK_SCHEDULE,
	WEEKDAY_SCHEDULE,
	DAYS_SCHEDULE,
	WEEKS_SCHEDULE,
	TODO_SCHEDULE,
	FIND_SCHEDULE
};
