package app.activesync.calendar;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import app.service.contact.FolderType;
import app.util.RequestType;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Events added with CalendarSync come back from RequestSync when they fall in the asked window. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

	private static final long DAY = 24L * 3600 * 1000;
	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private CalendarSync calendar(Replies replies) {
		CalendarSync sync = new CalendarSync(replies);
		sync.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		return sync;
	}

	private CalendarEvent add(String subject, Date start) throws Exception {
		CalendarEvent event = new CalendarEvent();
		event.subject = subject;
		event.location = "Hall";
		event.startTime = start;
		event.endTime = new Date(start.getTime() + 3600 * 1000);
		Replies replies = new Replies();
		CalendarSync add = calendar(replies);
		add.InsertRecord(event);
		replies.await(add);
		assertEquals(1, event.m_key.status);
		return event;
	}

	/** Reads a Sync reply, as RequestSync does, holding another member's calendar "55:d" first, then the calendar's own "0:8". */
	private List<CalendarEvent> readTwoCollections(CalendarSync read, Replies replies) throws Exception {
		read.SetCollectionId("0:8");
		read.ResponseReader("<Sync><Collections>"
				+ "<Collection><SyncKey>7</SyncKey><CollectionId>55:d</CollectionId><Status>1</Status><Commands>"
				+ "<Add><ServerId>41</ServerId><Status>1</Status><ApplicationData><Subject>Team day</Subject></ApplicationData></Add>"
				+ "</Commands></Collection>"
				+ "<Collection><SyncKey>9</SyncKey><CollectionId>0:8</CollectionId><Status>1</Status><Commands>"
				+ "<Add><ServerId>42</ServerId><Status>1</Status><ApplicationData><Subject>Rehearsal</Subject></ApplicationData></Add>"
				+ "</Commands></Collection>"
				+ "</Collections></Sync>", RequestType.RESPONSE_RECORDS);
		return replies.await(read).records();
	}

	@Test
	public void ownEventsReadAfterAnotherCalendarsKeepTheCalendarFolderType() throws Exception {
		Replies replies = new Replies();
		List<CalendarEvent> events = readTwoCollections(calendar(replies), replies);
		assertEquals(FolderType.USER_CALENDAR_FOLDER.ordinal(), events.get(0).m_key.type);
		assertEquals("Rehearsal", events.get(1).subject);
		assertEquals(FolderType.CALENDAR_FOLDER.ordinal(), events.get(1).m_key.type);
	}

	@Test
	public void eachCollectionReadTakesItsOwnSyncKey() throws Exception {
		Replies replies = new Replies();
		CalendarSync read = calendar(replies);
		readTwoCollections(read, replies);
		assertEquals("9", read.GetSyncKey());
	}

	@Test
	public void requestSyncReturnsTheEventsInItsWindow() throws Exception {
		long now = (System.currentTimeMillis() / 1000) * 1000;
		CalendarEvent rehearsal = add("Rehearsal", new Date(now + DAY));
		add("Last year's party", new Date(now - 400 * DAY));

		Replies replies = new Replies();
		CalendarSync read = calendar(replies);
		read.RequestSync(new Date(now - 7 * DAY), new Date(now + 7 * DAY));
		List<CalendarEvent> events = replies.await(read).records();
		assertEquals(1, events.size());
		assertEquals(rehearsal.m_key.serverId, events.get(0).m_key.serverId);
		assertEquals("Rehearsal", events.get(0).subject);
		assertEquals("Hall", events.get(0).location);
		assertEquals(rehearsal.startTime, events.get(0).startTime);
	}

	@Test
	public void subjectWithAmpersandReadsBack() throws Exception {
		long now = (System.currentTimeMillis() / 1000) * 1000;
		add("Tom & Jerry", new Date(now + DAY));

		Replies replies = new Replies();
		CalendarSync read = calendar(replies);
		read.RequestSync(new Date(now - 7 * DAY), new Date(now + 7 * DAY));
		List<CalendarEvent> events = replies.await(read).records();
		assertEquals("Tom & Jerry", events.get(0).subject);
	}

	@Test
	public void writingAnAllDayEventLeavesItsEndAsItIs() {
		CalendarEvent event = new CalendarEvent();
		event.subject = "Holiday";
		event.allDay = true;
		event.startTime = new Date(124, 4, 1);
		event.endTime = new Date(124, 4, 2);
		new CalendarSync().GetXmlUpdate(event);
		assertEquals(new Date(124, 4, 2), event.endTime);
	}

	@Test
	public void allDayEventAndItsExceptionReadBackWithTheirEnds() throws Exception {
		long now = (System.currentTimeMillis() / 1000) * 1000;
		CalendarEvent holiday = new CalendarEvent();
		holiday.subject = "Holiday";
		holiday.allDay = true;
		holiday.startTime = new Date(now + DAY);
		holiday.endTime = new Date(now + 2 * DAY);
		holiday.recurrence = new RecurrenceRule();
		CalendarItem moved = new CalendarItem();
		moved.exceptionStartTime = new Date(now + 8 * DAY);
		moved.startTime = new Date(now + 9 * DAY);
		moved.endTime = new Date(now + 10 * DAY);
		holiday.exceptions.add(moved);
		Replies replies = new Replies();
		CalendarSync add = calendar(replies);
		add.InsertRecord(holiday);
		replies.await(add);

		replies = new Replies();
		CalendarSync read = calendar(replies);
		read.RequestSync(new Date(now - 7 * DAY), new Date(now + 7 * DAY));
		CalendarEvent event = replies.await(read).<CalendarEvent>records().get(0);
		assertEquals(holiday.endTime, event.endTime);
		assertEquals(moved.endTime, event.exceptions.get(0).endTime);
	}
}
