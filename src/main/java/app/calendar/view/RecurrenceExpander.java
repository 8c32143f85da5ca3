/*
 * Expands a recurring calendar event into concrete occurrences that fall inside the window given
 * to the constructor, appending each one as a DateRange to the public occurrences list. All three
 * public methods follow the same steps: take the event's duration and a day-truncated reference
 * start, branch on the recurrence frequency, let computePeriod align to the recurrence cycle, let
 * computeDate place the day inside a month or year, and let findException swap in a matching
 * exception. Each produced DateRange keeps the original slot time in start, the actual begin time
 * in end and the finish time in until. expandSinglePeriod looks only at the cycle holding the
 * reference start, while expandOccurrences and expandWithLogging walk cycle by cycle across the
 * window. Nothing here clears occurrences, so results pile up across calls, and each method
 * returns the list size.
 */
package app.calendar.view;

import android.util.Log;

import app.util.DateUtil;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarItem;
import app.activesync.calendar.DateRange;
import app.activesync.calendar.RecurrencePattern;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.WeekdayMask;

import java.util.ArrayList;
import java.util.Date;

public class RecurrenceExpander {
	/**
	 * Result list read directly by callers. Every expand method appends to it and returns its
	 * size, so one instance reused for several events collects all of their occurrences.
	 */
	public ArrayList<DateRange> occurrences;
	/**
	 * Only its size is read, by countExtra. Nothing in this class adds to it.
	 */
	public ArrayList<DateRange> extraOccurrences;
	
	/**
	 * Window lower bound. It is compared against an occurrence's until, so an occurrence that
	 * began earlier but runs into the window is still kept.
	 */
	private Date start;
	/**
	 * Window upper bound. It is compared against an occurrence's end, its begin time.
	 */
	private Date end;
	
	/**
	 * Index i holds the mask bit for the day at offset i from a weekly period's first day, the day
	 * whose getDay() is 0. weekdayIndex checks the bits in this same order.
	 */
	private static int[] weekdayFlags;
	static {
		weekdayFlags = new int[] {
				WeekdayMask.DAY_1, WeekdayMask.DAY_2, WeekdayMask.DAY_3, 
				WeekdayMask.DAY_4, WeekdayMask.DAY_5, WeekdayMask.DAY_6,
				WeekdayMask.DAY_7};
	}
	
	/**
	 * Stores the window bounds as given and starts with two empty lists.
	 */
	public RecurrenceExpander(Date aStart, Date aEnd) {
		occurrences = new ArrayList<DateRange>();
		extraOccurrences = new ArrayList<DateRange>();
		start = aStart;
		end = aEnd;
	}
	
	/**
	 * Returns 0 for every input. Its one caller, in expandSinglePeriod's weekly branch, ignores
	 * the result.
	 */
	int isBlockedRange(Date s, Date e, boolean markBlockAsReady) {
		return 0;
	}
	/**
	 * Returns 0 for every input, so the "blocked" early returns in the expand methods are not
	 * taken, and the daily branches always go ahead.
	 */
	private int isBlocked(Date s, Date e, boolean markBlockAsReady) {
		return 0;
	}
	
	/**
	 * Returns the size of extraOccurrences whatever the arguments. Callers return -1 when the
	 * result is negative.
	 */
	private int countExtra(String uid, Date s, Date e) {
		return extraOccurrences.size();
	}
	
	/**
	 * Matches on exact millisecond equality with the exception's exceptionStartTime. Callers must pass the
	 * candidate day plus the series' time of day. The first match wins, and an empty list gives
	 * null.
	 */
	private DateRange findException(ArrayList<CalendarItem> exceptions, Date dateTime) {
		// Scans in list order, so when two exceptions have the same original start, the earlier
		// one in the list is used.
		for(int i = 0; i < exceptions.size(); i++) {
			if(exceptions.get(i).exceptionStartTime.compareTo(dateTime) == 0) {
				// The range is built so callers can add it unchanged: start is the original slot,
				// while end and until are the exception's own start and finish.
				DateRange rval = new DateRange();
				rval.start = dateTime;
				rval.end = exceptions.get(i).startTime;
				rval.until = exceptions.get(i).endTime;
				// For all-day exceptions, end becomes DateUtil.EMPTY_DATE instead of the
				// exception's start, and the callers' later bound checks then compare against that
				// value.
				if(exceptions.get(i).allDay)
					rval.end = DateUtil.EMPTY_DATE;
				return rval;
			}
		}
		return null;
	}
	
	/**
	 * Turns a rule into a calendar day at midnight. wp is a fixed day of the month, md a week
	 * ordinal (1 to 4, or 5 for last), and wd a weekday index from weekdayIndex. Yearly rules
	 * override the month argument with monthOfYear. When neither branch below applies, such as
	 * month 0 with a weekly or daily rule, the initial new Date() is returned, which is the
	 * current instant.
	 */
	private Date computeDate(int startYear, int month, RecurrenceRule rrule) {
		Date rval = new Date();
		int wp = 0;
		int wd = 0;
		int md = 0;
		if(rrule.frequency == RecurrencePattern._YEARLYDAY.ordinal()){
			month = rrule.monthOfYear;
			wp = rrule.dayOfMonth;
		}
		else if(rrule.frequency == RecurrencePattern._YEARLY.ordinal()) {
			month = rrule.monthOfYear;
			md = rrule.weekOfMonth;
			wd = this.weekdayIndex(rrule.weekDay);
		}
		else if(rrule.frequency == RecurrencePattern._MONTHLYDAY.ordinal()) {
			wp = rrule.dayOfMonth;
		}
		else if(rrule.frequency == RecurrencePattern._MONTHLY.ordinal()) {
			md = rrule.weekOfMonth;
			wd = this.weekdayIndex(rrule.weekDay);
		}
		else if(rrule.frequency == RecurrencePattern._WEEKLY.ordinal() || 
				rrule.frequency == RecurrencePattern._DAILY.ordinal()) {
			wd = this.weekdayIndex(rrule.weekDay);
		}
		// A fixed day wins over the weekday form. Because wd is always 0 to 6, any other nonzero
		// month falls into the weekday branch.
		if(month != 0 && wp != 0) {
			// monthly day, yearly day
			rval = new Date(startYear, month, wp);
		}
		else if(month != 0 && wd >= 0) {
			// yearly, monthly
			if(md == 5) {
				// 5 selects the last matching weekday of the month
				int lastMonth = month + 1;
				int lastYear = startYear;
				// Months are handled here as 1 to 12, so the month after 12 rolls over to 1 of the
				// next year.
				if (month == 12){
					lastMonth = 1;
					++lastYear;
				}
				Date dayAfter = new Date(lastYear, lastMonth, 1);
				dayAfter = DateUtil.addDays(dayAfter, -1);
				// After the step back, dayAfter holds the month's last day. Example: the last day
				// is day 31 with getDay() 2 and wd is 4. lastSunday is day 29, the test 2 >= 4
				// fails so the base becomes day 22, and adding 4 gives day 26, the last such
				// weekday.
				Date lastSunday = DateUtil.addDays(dayAfter, -dayAfter.getDay());
				rval = dayAfter.getDay() >= wd ? lastSunday : DateUtil.addDays(lastSunday, -7);
				rval = DateUtil.addDays(rval, wd);
			}
			else {
				Date firstDayOfWeek = new Date(startYear, month, 1);
				// Example: the first day has getDay() 3, wd is 1 and md is 2. firstSunday lies
				// three days before the first, and 3 <= 1 fails, so the base moves to the next
				// Sunday (day 5). Adding 1 + 7 then gives day 13, the second matching weekday.
				Date firstSunday = DateUtil.addDays(firstDayOfWeek, -firstDayOfWeek.getDay());
				rval = firstDayOfWeek.getDay() <= wd ? firstSunday : DateUtil.addDays(firstSunday, 7);
				rval = DateUtil.addDays(rval, wd + (md - 1) * 7);
			}
		}
		return rval;
	}
	
	/**
	 * Finds the recurrence cycle that contains refStart. It returns end as the cycle's first day
	 * and until as the next cycle's first day, and leaves the result's start unset. For yearly and
	 * monthly types, every must be nonzero: the remainder throws ArithmeticException on 0.
	 */
	@SuppressWarnings("deprecation")
	private DateRange computePeriod(int type, int every, Date start, Date refStart) {
		DateRange rval = new DateRange();
		
		if(type == RecurrencePattern._YEARLY.ordinal() || type == RecurrencePattern._YEARLYDAY.ordinal()) {
			// Example: series year 2020, every 3, refStart in 2025. The index is 5 % 3 = 2, so the
			// cycle starts in 2023 and until is 2026.
			int index = (refStart.getYear() - start.getYear()) % every;
			Date tempDate = new Date(refStart.getYear() - index, 1, 1);
			refStart = new Date(tempDate.getYear() + every, 1, 1);
			rval.end = tempDate;
			rval.until = refStart;
		}
		else if(type == RecurrencePattern._MONTHLY.ordinal() || type == RecurrencePattern._MONTHLYDAY.ordinal()) {
			// Counts whole months between the series start and refStart, modulo every, to get how
			// far refStart sits into its cycle.
			int index = ((refStart.getYear() - start.getYear()) * 12 + refStart.getMonth() - 
					start.getMonth()) % every;
			// When stepping back crosses into an earlier year, the loop adds 12 months per year
			// until the month index is positive. Example: month 1 with index 3 gives 1 + 12 - 3 =
			// 10 in the previous year.
			if(refStart.getMonth() - index < 0) {
				int i = 1;
				while(true) {
					index = refStart.getMonth() + i * 12 - index;
					if(index > 0) {
						rval.end = new Date(refStart.getYear() - i, index, 1);
						break;
					}
					i++;
				}
			}
			else {
				// Example: refStart month 7 with index 1 gives index2 6. Since 6 % 12 is not 0,
				// end is month 6 of refStart's year.
				int index2 = refStart.getMonth() - index; 
				if(index2 % 12 == 0)
					rval.end = new Date(refStart.getYear() + index2 / 12 - 1, index2, 1);
				else
					rval.end = new Date(refStart.getYear() + index2 / 12, index2 % 12, 1);
			}
			// until is every months after end, mapped into 1 to 12. Example: end month 6 with
			// every 3 gives month 9, and the year stays refStart's year because 9 / 12 is 0.
			int tmonth = rval.end.getMonth() + every;
			if(tmonth % 12 == 0)
				tmonth = 12;
			else
				tmonth = tmonth % 12;
			int tyear = refStart.getYear() + (rval.end.getMonth() + every) / 12;
			rval.until = new Date(tyear, tmonth, 1);
		}
		else if(type == RecurrencePattern._WEEKLY.ordinal()) {
			// until starts as the day with getDay() 6 in refStart's week, and end as the getDay()
			// 0 day of the series start's week. With every 0, these two values are returned as
			// they are.
			rval.until = DateUtil.addDays(refStart, 6 - refStart.getDay());
			rval.end = DateUtil.addDays(start, -start.getDay());
			
			int distance = DateUtil.dayNumber(rval.until) - DateUtil.dayNumber(rval.end);
			if(every == 0)
				return rval;
			else {
				// Moves end forward by whole cycles. Example: a distance of 20 days with every 2
				// gives 20 / 14 = 1, so end moves 14 days and until lies 14 days after that.
				int weeksTotal = distance / (every * 7);
				rval.end = DateUtil.addDays(rval.end, weeksTotal * every * 7);
				rval.until = DateUtil.addDays(rval.end, every * 7);
			}
		}
		else if(type == RecurrencePattern._DAILY.ordinal()) {
			// Example: every 3 with refStart 10 days after the series start gives 10 / 3 = 3
			// cycles, so end is start + 9 days and until is start + 12. With every 0, nothing is
			// set.
			int distance = DateUtil.dayNumber(refStart) - DateUtil.dayNumber(start);
			if(every == 0)
				return rval;
			else {
				int daysTotal = distance / every;
				rval.end = DateUtil.addDays(start, daysTotal * every);
				rval.until = DateUtil.addDays(rval.end, every);
			}
		}		
		return rval;
	}

	/**
	 * Later checks overwrite earlier ones, so the result is the index of the highest set flag.
	 * DAY_2 | DAY_5 gives 4. A mask with no flags gives 0, the same as DAY_1.
	 */
	public int weekdayIndex(int day) {
		int wd = 0;
		if((day & WeekdayMask.DAY_1) != 0)
			wd = 0;
		if((day & WeekdayMask.DAY_2) != 0)
			wd = 1;
		if((day & WeekdayMask.DAY_3) != 0)
			wd = 2;
		if((day & WeekdayMask.DAY_4) != 0)
			wd = 3;
		if((day & WeekdayMask.DAY_5) != 0)
			wd = 4;
		if((day & WeekdayMask.DAY_6) != 0)
			wd = 5;
		if((day & WeekdayMask.DAY_7) != 0)
			wd = 6;
		return wd;
	}
	
	@SuppressWarnings("deprecation")
	public int expandSinglePeriod(CalendarEvent ev) {
		Date dStart = ev.startTime;
		Date pStart = this.start;
		// The duration is held as a Date whose getTime() is added as milliseconds to each
		// occurrence's begin time to get its until.
		Date dtInterval = DateUtil.difference(dStart, ev.endTime);
		
		// The reference day is the later of the series start and the window start, cut to
		// midnight.
		Date refStart = DateUtil.truncateToDay(ev.startTime.getTime() > this.start.getTime() ? ev.startTime : this.start);
		DateUtil.truncateToDay(ev.recurrence.untilDate.getTime() < this.end.getTime() 
				? ev.recurrence.untilDate : this.end);
		
		if(ev.recurrence.frequency == RecurrencePattern._YEARLY.ordinal() || ev.recurrence.frequency == RecurrencePattern._YEARLYDAY.ordinal()) {
			this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			if(isBlocked(this.start, this.end, true) != 0)
				return 0; // blocked
			
			// only the year of the period start is expanded
			int yearOffset = (pStart.getYear() - dStart.getYear()) % ev.recurrence.count;
			if(ev.recurrence.count > 1 && yearOffset != 0)
				return 0;
			
			// Month 0 is passed because computeDate takes the month from monthOfYear for yearly
			// rules.
			Date rval = this.computeDate(pStart.getYear(), 0 , ev.recurrence);
			// The candidate day is kept if it is on or after the series start day, or if it
			// overlaps that day and is not past untilDate. It must also reach the window start and
			// begin before the window end.
			if((rval.getTime() >= DateUtil.truncateToDay(ev.startTime).getTime()
					|| (DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > DateUtil.truncateToDay(ev.startTime).getTime()
					&& rval.getTime() <= ev.recurrence.untilDate.getTime()))
					&& (rval.getTime() >= this.start.getTime()
					|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > this.start.getTime())
					&& rval.getTime() < this.end.getTime()) {
				// The lookup key is the candidate day plus the series' time of day, the exact
				// instant findException compares with.
				DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime)));
				DateRange orig = null;
				if(exr != null) {
					orig = exr;
				}
				else {
					orig = new DateRange();
					orig.end = DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime));
					orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
					orig.start = orig.end;
				}
				// These checks run again on the final range, because a substituted exception can
				// move the occurrence outside untilDate, the window or the series start.
				if(orig.end.getTime() > ev.recurrence.untilDate.getTime())
					return 0;
				if(this.start.getTime() > orig.until.getTime() || orig.end.getTime() > this.end.getTime())
					return 0;
				if(DateUtil.truncateToDay(ev.startTime).getTime() > orig.end.getTime())
					return 0;
				occurrences.add(orig);
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._MONTHLY.ordinal() || ev.recurrence.frequency == RecurrencePattern._MONTHLYDAY.ordinal()) {
			this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			if(isBlocked(this.start, this.end, true) != 0)
				return 0; // blocked, no occurrence
			
			// Uses the window start's month, so only that month is examined. The month is passed
			// through because computeDate only overrides it for yearly rules.
			int month = pStart.getMonth();
			Date rval = this.computeDate(pStart.getYear(), month, ev.recurrence);
			if((rval.getTime() >= DateUtil.truncateToDay(ev.startTime).getTime()
					|| (DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > DateUtil.truncateToDay(ev.startTime).getTime()
					&& rval.getTime() <= ev.recurrence.untilDate.getTime()))
					&& (rval.getTime() >= this.start.getTime()
					|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > this.start.getTime())
					&& rval.getTime() < this.end.getTime()) {
				// if we have a recurrence exception, use its values without modification
				DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime)));
				DateRange orig = null;
				if(exr != null) {
					orig = exr;
				}
				else {
					orig = new DateRange();
					orig.end = DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime));
					orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
					orig.start = orig.end;
				}
				if(orig.end.getTime() > ev.recurrence.untilDate.getTime())
					return 0;
				// Same three rejections as in the yearly branch, merged into one test.
				if(this.start.getTime() > orig.until.getTime() || orig.end.getTime() > this.end.getTime()
						|| DateUtil.truncateToDay(ev.startTime).getTime() > orig.end.getTime())
					return 0;
				occurrences.add(orig);
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._WEEKLY.ordinal()) {
			// w is the week cycle holding refStart. Only this one cycle is expanded, starting from
			// its first day.
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(countExtra(ev.m_key.serverId, w.end, w.until) < 0)
				return -1; // error!
			Date periodStart = DateUtil.truncateToDay(w.end);
			DateUtil.truncateToDay(w.until);
			// Unlike the other branches, this result is not checked, so the loop below runs
			// regardless.
			isBlocked(w.end, w.until, true);
			// for each day in week
			for(int wd = 0; wd < weekdayFlags.length; wd++) {
				if((ev.recurrence.weekDay & weekdayFlags[wd]) != 0) {
					// calculate regular occurrence date, then check for exceptions
					DateRange orig = null;
					// Each set weekday flag maps to that many days after periodStart, plus the
					// series' time of day.
					DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(DateUtil.addDays(periodStart, wd), DateUtil.timeOfDayMillis(ev.startTime)));
					if(exr != null) {
						orig = exr;
					}
					else {
						orig = new DateRange();
						orig.end = DateUtil.addMillis(DateUtil.addDays(periodStart, wd), DateUtil.timeOfDayMillis(ev.startTime));
						orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
						orig.start = orig.end;
					}
					// An occurrence is added only if it is not past untilDate, overlaps the
					// window, and does not begin before the series start day.
					if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
						if(this.start.getTime() <= orig.until.getTime() && orig.end.getTime() <= this.end.getTime()) {
							if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
								occurrences.add(orig);
							}
						}
					}
				}
			}
			isBlockedRange(this.start, this.end, true);
		}
		else if(ev.recurrence.frequency == RecurrencePattern._DAILY.ordinal()) {
			// A non-positive interval is rejected before computePeriod, whose daily branch would
			// leave the period unset for 0.
			if(ev.recurrence.count <= 0)
				return -1;
			
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			Date periodStart = DateUtil.truncateToDay(w.end);
			DateUtil.truncateToDay(w.until);
			// Only the first day of the cycle holding refStart can produce an occurrence.
			if(isBlocked(periodStart, DateUtil.addDays(periodStart, ev.recurrence.count), true) == 0) {
				// check for exceptions
				DateRange orig = null;
				DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(periodStart, DateUtil.timeOfDayMillis(ev.startTime)));
				if(exr != null) {
					orig = exr;
				}
				else {
					orig = new DateRange();
					orig.end = DateUtil.addMillis(periodStart, DateUtil.timeOfDayMillis(ev.startTime));
					orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
					orig.start = orig.end;
				}
				if(orig.end.getTime() > ev.recurrence.untilDate.getTime())
					return 0;
				if(this.start.getTime() > orig.until.getTime() || orig.end.getTime() > this.end.getTime())
					return 0;
				if(DateUtil.truncateToDay(ev.startTime).getTime() > orig.end.getTime())
					return 0;
				occurrences.add(orig);
			}
		}
		return occurrences.size();
	}
	
	@SuppressWarnings("deprecation")
	public int expandOccurrences(CalendarEvent ev) {
		Date dStart = ev.startTime;
		Date pStart = this.start;
		Date pEnd = this.end;
		Date dtInterval = DateUtil.difference(dStart, ev.endTime);
		
		Date refStart = DateUtil.truncateToDay(ev.startTime.getTime() > this.start.getTime() ? ev.startTime : this.start);
		// The loop limit is the earlier of untilDate and the window end, cut to midnight.
		Date refEnd = DateUtil.truncateToDay(ev.recurrence.untilDate.getTime() < this.end.getTime() 
				? ev.recurrence.untilDate : this.end);
		
		if(ev.recurrence.frequency == RecurrencePattern._YEARLY.ordinal() || ev.recurrence.frequency == RecurrencePattern._YEARLYDAY.ordinal()) {
			// Math.max keeps the interval at 1 or more, so computePeriod does not divide by zero
			// for a count of 0.
			this.computePeriod(ev.recurrence.frequency, Math.max(ev.recurrence.count, 1), 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			if(isBlocked(this.start, this.end, true) != 0)
				return 0; // blocked
				
			for(int year = refStart.getYear(); year <= refEnd.getYear(); year++) {
				// A count of 0 or 1 means every year. Otherwise only years that are a multiple of
				// count from the series start year are expanded.
				if(ev.recurrence.count <= 1 || ((year - dStart.getYear()) % ev.recurrence.count == 0)) {
					Date rval = this.computeDate(year, 0 , ev.recurrence);
					// Here the untilDate test applies to every candidate, not only to one that
					// begins before the series start day.
					if((rval.getTime() >= DateUtil.truncateToDay(ev.startTime).getTime()
							|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > DateUtil.truncateToDay(ev.startTime).getTime())
							&& rval.compareTo(ev.recurrence.untilDate) <= 0
							&& (rval.compareTo(pStart) >= 0
							|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > pStart.getTime())
							&& rval.getTime() < pEnd.getTime()) {
						DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime)));
						DateRange orig = null;
						if(exr != null) {
							orig = exr;
						}
						else {
							orig = new DateRange();
							orig.end = DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime));
							orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
							orig.start = orig.end;
						}
						if(orig.end.compareTo(ev.recurrence.untilDate) <= 0) {
							if(pStart.compareTo(orig.until) <= 0 && orig.end.compareTo(pEnd) <= 0) {
								if(DateUtil.truncateToDay(ev.startTime).compareTo(orig.end) <= 0) {
									occurrences.add(orig);
								}
							}
						}
					}
				}
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._MONTHLY.ordinal() || ev.recurrence.frequency == RecurrencePattern._MONTHLYDAY.ordinal()) {
			// getMonth() values are 0-based. When the window ends in an earlier month index than
			// it starts, 12 is added so the loop crosses the year boundary. Example: start 10 and
			// end 1 become a loop over 10 to 13.
			int refPos = pStart.getMonth();
			int refEnd2 = pEnd.getMonth();
			if(pStart.getMonth() > pEnd.getMonth())
				refEnd2 += 12;
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(refPos < refEnd2) { // at least 1 month between period
				int endMonth = refEnd2 % 12;
				w.until = new Date(pStart.getYear() + refEnd2 / 13, endMonth == 0 ? 12 : endMonth, 1);
			}
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			if(isBlocked(this.start, this.end, true) != 0)
				return 0; // blocked, no occurrence
				
			// loop through the months
			for(int m = refPos; m <= refEnd2; m++) {
				// Months since the series start must be a multiple of count. Example: a series in
				// month 2 of the same year with count 3 expands month 5 but not month 6.
				if(ev.recurrence.count <= 1 || (((pStart.getYear() - dStart.getYear()) * 12 + m - dStart.getMonth()) % ev.recurrence.count == 0)) {
					// Maps the loop counter to a year and a month from 1 to 12. Example: m 13
					// gives pStart's year + 1 and month 1, and m 12 gives pStart's year and month
					// 12.
					int offset = pStart.getYear() + (m + 11) / 12 - 1;
					int month = m % 12;
					if(month == 0)
						month = 12;
					Date rval = this.computeDate(offset, month , ev.recurrence);
					if((rval.getTime() >= DateUtil.truncateToDay(ev.startTime).getTime()
							|| (DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > DateUtil.truncateToDay(ev.startTime).getTime()
							&& rval.getTime() <= ev.recurrence.untilDate.getTime()))
							&& (rval.getTime() >= pStart.getTime()
							|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > pStart.getTime())
							&& rval.getTime() < pEnd.getTime()) {
						// if we have a recurrence exception, use its values without modification
						DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime)));
						DateRange orig = null;
						if(exr != null) {
							orig = exr;
						}
						else {
							orig = new DateRange();
							orig.end = DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime));
							orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
							orig.start = orig.end;
						}
						if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
							if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
								if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
									occurrences.add(orig);
								}
							}
						}
					}
				}
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._WEEKLY.ordinal()) {
							
			// A non-positive count is rejected because the loop below advances by count * 7 days,
			// and 0 would never move it forward.
			if(ev.recurrence.count <= 0)
				return -1;
			
			// end comes from the cycle holding refStart and until from the cycle holding refEnd,
			// so the loop covers every cycle from the first to the last inclusive.
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			w.until = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refEnd).until;
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			isBlocked(this.start, this.end, true);
				
			Date periodStart = DateUtil.truncateToDay(w.end);
			Date periodEnd = DateUtil.truncateToDay(w.until);
			// Each pass handles one cycle. Offsets run only from 0 to 6, so with count 2 only the
			// first week of each two-week cycle gets occurrences.
			while(periodStart.getTime() < periodEnd.getTime()) {
				// for each day in week
				for(int wd = 0; wd < weekdayFlags.length; wd++) {
					if((ev.recurrence.weekDay & weekdayFlags[wd]) != 0) {
						// calculate regular occurrence date, then check for exceptions
						DateRange orig = null;
						DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(DateUtil.addDays(periodStart, wd), DateUtil.timeOfDayMillis(ev.startTime)));
						if(exr != null) {
							orig = exr;
						}
						else {
							orig = new DateRange();
							orig.end = DateUtil.addMillis(DateUtil.addDays(periodStart, wd), DateUtil.timeOfDayMillis(ev.startTime));
							orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
							orig.start = orig.end;
						}
						if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
							if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
								if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
									occurrences.add(orig);
								}
							}
						}
					}
				}
				periodStart = DateUtil.addDays(periodStart, ev.recurrence.count * 7);
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._DAILY.ordinal()) {
							
			// Non-positive intervals return -1 because the loop below steps by count days.
			if(ev.recurrence.count <= 0)
				return -1;
			
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			w.until = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refEnd).until;
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
				
			Date periodStart = DateUtil.truncateToDay(w.end);
			Date periodEnd = DateUtil.truncateToDay(w.until);
			while(periodStart.getTime() < periodEnd.getTime()) {
				// Each cycle's first day is tried once. Example: count 3 tries the cycle start,
				// then 3 days later, and so on until periodEnd.
				if(isBlocked(periodStart, DateUtil.addDays(periodStart, ev.recurrence.count), true) == 0) {
					// check for exceptions
					DateRange orig = null;
					DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(periodStart, DateUtil.timeOfDayMillis(ev.startTime)));
					if(exr != null) {
						orig = exr;
					}
					else {
						orig = new DateRange();
						orig.end = DateUtil.addMillis(periodStart, DateUtil.timeOfDayMillis(ev.startTime));
						orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
						orig.start = orig.end;
					}
					if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
						if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
							if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
								occurrences.add(orig);
							}
						}
					}
				}	
				periodStart = DateUtil.addDays(periodStart, ev.recurrence.count);
			}
		}
		// Returns the total list size, which includes occurrences left from earlier calls.
		return occurrences.size();
	}
	
	@SuppressWarnings("deprecation")
	public int expandWithLogging(CalendarEvent ev) {
		Date dStart = ev.startTime;
		Date pStart = this.start;
		Date pEnd = this.end;
		Date dtInterval = DateUtil.difference(dStart, ev.endTime);
		
		Date refStart = DateUtil.truncateToDay(ev.startTime.getTime() > this.start.getTime() ? ev.startTime : this.start);
		Date refEnd = DateUtil.truncateToDay(ev.recurrence.untilDate.getTime() < this.end.getTime() 
				? ev.recurrence.untilDate : this.end);
		
		if(ev.recurrence.frequency == RecurrencePattern._YEARLY.ordinal() || ev.recurrence.frequency == RecurrencePattern._YEARLYDAY.ordinal()) {
			// A count of 0 is raised to 1 for computePeriod, while the loop below still treats 0
			// or 1 as every year.
			this.computePeriod(ev.recurrence.frequency, Math.max(ev.recurrence.count, 1), 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			if(isBlocked(this.start, this.end, true) != 0)
				return 0; // blocked
				
			for(int year = refStart.getYear(); year <= refEnd.getYear(); year++) {
				if(ev.recurrence.count <= 1 || ((year - dStart.getYear()) % ev.recurrence.count == 0)) {
					Date rval = this.computeDate(year, 0 , ev.recurrence);
					if((rval.getTime() >= DateUtil.truncateToDay(ev.startTime).getTime()
							|| (DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > DateUtil.truncateToDay(ev.startTime).getTime()
							&& rval.getTime() <= ev.recurrence.untilDate.getTime()))
							&& (rval.getTime() >= pStart.getTime()
							|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > pStart.getTime())
							&& rval.getTime() < pEnd.getTime()) {
						DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime)));
						DateRange orig = null;
						if(exr != null) {
							orig = exr;
						}
						else {
							orig = new DateRange();
							orig.end = DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime));
							orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
							orig.start = orig.end;
						}
						if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
							if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
								if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
									occurrences.add(orig);
								}
							}
						}
					}
				}
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._MONTHLY.ordinal() || ev.recurrence.frequency == RecurrencePattern._MONTHLYDAY.ordinal()) {
			// The month range crosses the year boundary the same way as in expandOccurrences, with
			// 12 added when the end month index is lower.
			int refPos = pStart.getMonth();
			int refEnd2 = pEnd.getMonth();
			if(pStart.getMonth() > pEnd.getMonth())
				refEnd2 += 12;
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			if(refPos < refEnd2) { // at least 1 month between period
				int endMonth = refEnd2 % 12;
				w.until = new Date(pStart.getYear() + refEnd2 / 13, endMonth != 0 ? endMonth : 12, 1);
			}
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			if(isBlocked(this.start, this.end, true) != 0)
				return 0; // blocked, no occurrence
				
			// loop through the months
			for(int m = refPos; m <= refEnd2; m++) {
				if(ev.recurrence.count <= 1 || (((pStart.getYear() - dStart.getYear()) * 12 + m - dStart.getMonth()) % ev.recurrence.count == 0)) {
					// Same mapping as expandOccurrences: m 13 gives pStart's year + 1 and month 1.
					int offset = pStart.getYear() + (m + 11) / 12 - 1;
					int month = m % 12;
					if(month == 0)
						month = 12;
					Date rval = this.computeDate(offset, month , ev.recurrence);
					if((rval.getTime() >= DateUtil.truncateToDay(ev.startTime).getTime()
							|| (DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > DateUtil.truncateToDay(ev.startTime).getTime()
							&& rval.getTime() <= ev.recurrence.untilDate.getTime()))
							&& (rval.getTime() >= pStart.getTime()
							|| DateUtil.addMillis(rval, dtInterval.getTime()).getTime() > pStart.getTime())
							&& rval.getTime() < pEnd.getTime()) {
						// if we have a recurrence exception, use its values without modification
						DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime)));
						DateRange orig = null;
						if(exr != null) {
							orig = exr;
						}
						else {
							orig = new DateRange();
							orig.end = DateUtil.addMillis(rval, DateUtil.timeOfDayMillis(ev.startTime));
							orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
							orig.start = orig.end;
						}
						if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
							if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
								if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
									occurrences.add(orig);
								}
							}
						}
					}
				}
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._WEEKLY.ordinal()) {
							
			// Rejected for the same reason as in expandOccurrences: the loop step is count * 7
			// days.
			if(ev.recurrence.count <= 0)
				return -1;
			
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			w.until = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refEnd).until;
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
			isBlocked(this.start, this.end, true);
				
			Date periodStart = DateUtil.truncateToDay(w.end);
			Date periodEnd = DateUtil.truncateToDay(w.until);
			// Logs the weekday mask in hex once per weekly expansion, before any cycle is walked.
			Log.d("........", String.format("...... (%x)", ev.recurrence.weekDay));
			while(periodStart.getTime() < periodEnd.getTime()) {
			// for each day in week
			for(int wd = 0; wd < weekdayFlags.length; wd++) {
				if((ev.recurrence.weekDay & weekdayFlags[wd]) != 0) {
					// calculate regular occurrence date, then check for exceptions
					DateRange orig = null;
					DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(DateUtil.addDays(periodStart, wd), DateUtil.timeOfDayMillis(ev.startTime)));
					if(exr != null) {
						orig = exr;
					}
					else {
						orig = new DateRange();
						orig.end = DateUtil.addMillis(DateUtil.addDays(periodStart, wd), DateUtil.timeOfDayMillis(ev.startTime));
						orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
						orig.start = orig.end;
					}
					// Logs raw milliseconds for each candidate: begin versus untilDate, the window
					// bounds, then begin versus finish. Formatted versions follow.
					Log.d("........", String.format("(%s) (%d) (%d)", ev.subject, orig.end.getTime(), ev.recurrence.untilDate.getTime()));
					Log.d("........", String.format("(%s) (%d) (%d)", ev.subject, pStart.getTime(), pEnd.getTime()));
					Log.d("........", String.format("(%s) (%d) (%d)", ev.subject, orig.end.getTime(), orig.until.getTime()));
					
					Log.d("........", String.format("BOUND (%s) (%s) (%s)", ev.subject,
							DateUtil.formatDateNoLocale(pStart, "yyyy-MM-dd E HH:mm"),
							DateUtil.formatDateNoLocale(pEnd, "yyyy-MM-dd E HH:mm")));
									
					Log.d("........", String.format("PERIOD (%s) (%s) (%s)", ev.subject,
								DateUtil.formatDateNoLocale(orig.end, "yyyy-MM-dd E HH:mm"),
								DateUtil.formatDateNoLocale(orig.until, "yyyy-MM-dd E HH:mm")));
					Log.d("........", String.format("DATE (%s) (%s) (%s)", ev.subject,
							DateUtil.formatDateNoLocale(ev.startTime, "yyyy-MM-dd E HH:mm"),
							DateUtil.formatDateNoLocale(ev.endTime, "yyyy-MM-dd E HH:mm")));
					
					// The acceptance tests are the same as in expandOccurrences. Each accepted
					// occurrence is logged with the event subject.
					if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
						if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
							if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
								Log.d("........", String.format("SUBJECT (%s)", ev.subject));
								occurrences.add(orig);
							}
						}
					}
				}
			}
				// Advances one full cycle. This line sits outside the weekday loop, so all seven
				// offsets are tried before moving on.
				periodStart = DateUtil.addDays(periodStart, ev.recurrence.count * 7);
			}
		}
		else if(ev.recurrence.frequency == RecurrencePattern._DAILY.ordinal()) {
							
			// Rejected because the loop below steps by count days.
			if(ev.recurrence.count <= 0)
				return -1;
			
			DateRange w = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refStart);
			w.until = this.computePeriod(ev.recurrence.frequency, ev.recurrence.count, 
					DateUtil.truncateToDay(ev.startTime), refEnd).until;
			if(countExtra(ev.m_key.serverId, this.start, this.end) < 0)
				return -1; // error!
				
			Date periodStart = DateUtil.truncateToDay(w.end);
			Date periodEnd = DateUtil.truncateToDay(w.until);
			while(periodStart.getTime() < periodEnd.getTime()) {
				// The unchecked isBlocked result is 0, so every cycle start in the range is
				// considered.
				if(isBlocked(periodStart, DateUtil.addDays(periodStart, ev.recurrence.count), true) == 0) {
					// check for exceptions
					DateRange orig = null;
					DateRange exr = this.findException(ev.exceptions, DateUtil.addMillis(periodStart, DateUtil.timeOfDayMillis(ev.startTime)));
					if(exr != null) {
						orig = exr;
					}
					else {
						orig = new DateRange();
						orig.end = DateUtil.addMillis(periodStart, DateUtil.timeOfDayMillis(ev.startTime));
						orig.until = DateUtil.addMillis(orig.end, dtInterval.getTime());
						orig.start = orig.end;
					}
					if(orig.end.getTime() <= ev.recurrence.untilDate.getTime()) {
						if(pStart.getTime() <= orig.until.getTime() && orig.end.getTime() <= pEnd.getTime()) {
							if(DateUtil.truncateToDay(ev.startTime).getTime() <= orig.end.getTime()) {
								occurrences.add(orig);
							}
						}
					}
				}	
				periodStart = DateUtil.addDays(periodStart, ev.recurrence.count);
			}
		}
		// Returns the total list size, including occurrences added by earlier calls on this
		// instance.
		return occurrences.size();
	}

}
