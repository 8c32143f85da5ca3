package app.calendar.view;

import static org.junit.Assert.assertEquals;

import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarItem;
import app.activesync.calendar.DateRange;
import app.activesync.calendar.RecurrencePattern;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.WeekdayMask;
import app.util.FolderKey;
import java.util.Date;
import org.junit.Test;

public class RecurrenceExpanderTest {
	@SuppressWarnings("deprecation")
	private static CalendarEvent weeklyOnMonday() {
		CalendarEvent ev = new CalendarEvent();
		ev.m_key = new FolderKey();
		ev.startTime = new Date(126, 0, 5, 10, 0);
		ev.endTime = new Date(126, 0, 5, 11, 0);
		ev.recurrence = new RecurrenceRule();
		ev.recurrence.frequency = RecurrencePattern._WEEKLY.ordinal();
		ev.recurrence.count = 1;
		ev.recurrence.weekDay = WeekdayMask.DAY_2;
		ev.recurrence.untilDate = new Date(126, 1, 28);
		return ev;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void weeklyRuleGivesEveryMondayOfTheWindow() {
		RecurrenceExpander expander = new RecurrenceExpander(new Date(126, 0, 1), new Date(126, 1, 1));
		expander.expandOccurrences(weeklyOnMonday());
		assertEquals(4, expander.occurrences.size());
		for (int i = 0; i < 4; i++) {
			DateRange r = expander.occurrences.get(i);
			assertEquals(new Date(126, 0, 5 + 7 * i, 10, 0).getTime(), r.end.getTime());
			assertEquals(new Date(126, 0, 5 + 7 * i, 11, 0).getTime(), r.until.getTime());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void exceptionMovesOneOccurrence() {
		CalendarEvent ev = weeklyOnMonday();
		CalendarItem moved = new CalendarItem();
		moved.exceptionStartTime = new Date(126, 0, 12, 10, 0);
		moved.startTime = new Date(126, 0, 13, 15, 0);
		moved.endTime = new Date(126, 0, 13, 16, 0);
		ev.exceptions.add(moved);
		RecurrenceExpander expander = new RecurrenceExpander(new Date(126, 0, 1), new Date(126, 1, 1));
		expander.expandOccurrences(ev);
		DateRange second = expander.occurrences.get(1);
		assertEquals(moved.exceptionStartTime.getTime(), second.start.getTime());
		assertEquals(moved.startTime, second.end);
		assertEquals(moved.endTime, second.until);
	}

	@SuppressWarnings("deprecation")
	private static CalendarEvent series(int frequency, int interval, Date start) {
		CalendarEvent ev = weeklyOnMonday();
		ev.startTime = start;
		ev.endTime = new Date(start.getTime() + 3600000L);
		ev.recurrence.frequency = frequency;
		ev.recurrence.count = interval;
		ev.recurrence.weekOfMonth = 1; // first Monday of the month
		ev.recurrence.untilDate = new Date(130, 0, 1);
		return ev;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void yearlyRuleWithoutIntervalIsExpanded() {
		// A yearly series from the server without an Interval element: every year, second Monday
		// of March.
		CalendarEvent ev = series(RecurrencePattern._YEARLY.ordinal(), 0, new Date(126, 2, 9, 10, 0));
		ev.recurrence.weekOfMonth = 2;
		ev.recurrence.monthOfYear = 2;
		RecurrenceExpander expander = new RecurrenceExpander(new Date(127, 0, 1), new Date(128, 0, 1));
		expander.expandOccurrences(ev);
		assertEquals(1, expander.occurrences.size());
		assertEquals(new Date(127, 2, 8, 10, 0).getTime(), expander.occurrences.get(0).end.getTime());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void monthlyRuleFromAnEarlierYearGivesItsMonths() {
		// Monthly on the first Monday from November 2026: January 2027 is shown.
		RecurrenceExpander january = new RecurrenceExpander(new Date(127, 0, 1), new Date(127, 1, 1));
		january.expandOccurrences(series(RecurrencePattern._MONTHLY.ordinal(), 1, new Date(126, 10, 2, 10, 0)));
		assertEquals(1, january.occurrences.size());
		assertEquals(new Date(127, 0, 4, 10, 0).getTime(), january.occurrences.get(0).end.getTime());

		// Every 5 months from November 2026: April 2027, not January.
		RecurrenceExpander spring = new RecurrenceExpander(new Date(127, 0, 1), new Date(127, 5, 1));
		spring.expandOccurrences(series(RecurrencePattern._MONTHLY.ordinal(), 5, new Date(126, 10, 2, 10, 0)));
		assertEquals(1, spring.occurrences.size());
		assertEquals(new Date(127, 3, 5, 10, 0).getTime(), spring.occurrences.get(0).end.getTime());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void shortWindowsKeepTheirOccurrence() {
		// A window of a few days inside one cycle of a two-weekly series, and a one-day window
		// of a daily series.
		RecurrenceExpander week = new RecurrenceExpander(new Date(126, 0, 19), new Date(126, 0, 23));
		week.expandOccurrences(series(RecurrencePattern._WEEKLY.ordinal(), 2, new Date(126, 0, 5, 10, 0)));
		assertEquals(1, week.occurrences.size());
		assertEquals(new Date(126, 0, 19, 10, 0).getTime(), week.occurrences.get(0).end.getTime());

		RecurrenceExpander day = new RecurrenceExpander(new Date(126, 0, 20, 0, 0), new Date(126, 0, 20, 23, 0));
		day.expandOccurrences(series(RecurrencePattern._DAILY.ordinal(), 1, new Date(126, 0, 5, 10, 0)));
		assertEquals(1, day.occurrences.size());
		assertEquals(new Date(126, 0, 20, 10, 0).getTime(), day.occurrences.get(0).end.getTime());
	}
}
