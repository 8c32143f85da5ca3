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
}
