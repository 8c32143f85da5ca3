package net.velrirel.framework.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The phone's calendar in CalendarActivity: the month and today's events on screen, a tapped day's events, one picked by its id, and one deleted. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {

	/** The calendar provider stand-in with one Google calendar, READ/WRITE_CALENDAR granted. */
	public static ContentResolver deviceCalendar() {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
		calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Me");
		app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
		GlobalVelrirel.calendarAccount = null;
		return app.getContentResolver();
	}

	static long addEvent(ContentResolver resolver, String title, Date start) {
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, 1);
		event.put(CalendarContract.Events.TITLE, title);
		event.put(CalendarContract.Events.EVENT_LOCATION, "Room 4");
		event.put(CalendarContract.Events.DTSTART, start.getTime());
		event.put(CalendarContract.Events.DTEND, start.getTime() + 3600000L);
		event.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));
	}

	/** The texts a user sees under root, one a line: shown, and at least partly inside the window. */
	static String visibleTexts(View root) {
		List<View> labels = new ArrayList<>();
		WorkgroupCalendarTest.collect(root, TextView.class, labels);
		StringBuilder texts = new StringBuilder();
		for (View label : labels)
			if (label.isShown() && label.getGlobalVisibleRect(new Rect())) texts.append(((TextView) label).getText()).append('\n');
		return texts.toString();
	}

	/** Taps the day's cell in the month on screen. */
	static void tapDay(Activity activity, Date day) throws InterruptedException {
		List<View> cells = new ArrayList<>();
		WorkgroupCalendarTest.collect(activity.getWindow().getDecorView(), DayCellView.class, cells);
		for (View cell : cells)
			if (day.equals(cell.getTag()) && cell.getGlobalVisibleRect(new Rect())) cell.performClick();
		WorkgroupCalendarTest.settle();
	}

	@Test
	public void todaysEventIsListedAndPickedById() throws Exception {
		ContentResolver resolver = deviceCalendar();
		Date today = new Date();
		long id = addEvent(resolver, "Standup", new Date(today.getYear(), today.getMonth(), today.getDate(), 9, 30));
		addEvent(resolver, "Tomorrow's talk", new Date(today.getYear(), today.getMonth(), today.getDate() + 1, 9, 30));

		Intent pick = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).putExtra("TYPE", 4);
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, pick).setup().visible().get();
		WorkgroupCalendarTest.settle();
		String shown = visibleTexts(calendar.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Standup\n") && shown.contains("\n" + today.getDate() + "\n"));
		assertFalse(shown.contains("Tomorrow's talk"));

		tapDay(calendar, new Date(today.getYear(), today.getMonth(), today.getDate() + 1));
		assertTrue(visibleTexts(calendar.getWindow().getDecorView()).contains("Tomorrow's talk"));
		tapDay(calendar, new Date(today.getYear(), today.getMonth(), today.getDate()));

		ListView list = calendar.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent edit = shadowOf(calendar).getNextStartedActivityForResult().intent;
		assertEquals(516, edit.getIntExtra("TYPE", 0));

		ScheduleEditor editor = Robolectric.buildActivity(ScheduleEditor.class, edit).setup().get();
		assertEquals("Standup", editor.<net.velrirel.framework.controls.TitleTextEdit>findViewById(R.id.subject_edit).getText());
		shadowOf(editor).clickMenuItem(10);
		shadowOf(calendar).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		assertEquals(String.valueOf(id), shadowOf(calendar).getResultIntent().getStringExtra("ID"));
	}

	@Test
	public void deviceScheduleIsDeletedFromTheEditor() throws Exception {
		ContentResolver resolver = deviceCalendar();
		Date today = new Date();
		long id = addEvent(resolver, "Standup", new Date(today.getYear(), today.getMonth(), today.getDate(), 9, 30));

		Intent browse = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class);
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, browse).setup().visible().get();
		WorkgroupCalendarTest.settle();
		ListView list = calendar.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent edit = shadowOf(calendar).getNextStartedActivityForResult().intent;

		ScheduleEditor editor = Robolectric.buildActivity(ScheduleEditor.class, edit).setup().get();
		shadowOf(editor).clickMenuItem(11);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WorkgroupCalendarTest.await(editor);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		try (Cursor row = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null, null, null)) {
			assertEquals(0, row.getCount());
		}
	}

	@Test
	public void eventOfAnotherZoneSavedUnchangedKeepsItsTime() throws Exception {
		ContentResolver resolver = deviceCalendar();
		Date today = new Date();
		Date start = new Date(today.getYear(), today.getMonth(), today.getDate(), 9, 30);
		long id = addEvent(resolver, "Call with Seoul", start);
		ContentValues seoul = new ContentValues();
		seoul.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Seoul");
		resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), seoul, null, null);

		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).setup().visible().get();
		WorkgroupCalendarTest.settle();
		ListView list = calendar.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent edit = shadowOf(calendar).getNextStartedActivityForResult().intent;
		ScheduleEditor editor = Robolectric.buildActivity(ScheduleEditor.class, edit).setup().get();
		shadowOf(editor).clickMenuItem(9);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		try (Cursor row = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null, null, null)) {
			row.moveToFirst();
			assertEquals(start.getTime(), row.getLong(row.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)));
		}
	}

	@Test
	public void eventOfAZoneWestOfTheDevicesIsListedOnItsDayAtItsOwnTimes() throws Exception {
		ContentResolver resolver = deviceCalendar();
		Date today = new Date();
		long id = addEvent(resolver, "Call with New York", new Date(today.getYear(), today.getMonth(), today.getDate(), 2, 0));
		ContentValues newYork = new ContentValues();
		newYork.put(CalendarContract.Events.EVENT_TIMEZONE, "America/New_York");
		resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), newYork, null, null);

		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).setup().visible().get();
		WorkgroupCalendarTest.settle();
		String row = visibleTexts(((ListView) calendar.findViewById(R.id.list)).getChildAt(0));
		assertTrue(row, row.startsWith("2\n") && row.contains("Call with New York\n"));
		assertTrue(WorkgroupCalendarTest.shows(calendar.findViewById(R.id.list), "AM 02:00 ~ AM 03:00"));
	}

	@Test
	public void dailySeriesStartedEarlierIsListedToday() throws Exception {
		ContentResolver resolver = deviceCalendar();
		Date today = new Date();
		long id = addEvent(resolver, "Morning run", new Date(today.getYear(), today.getMonth(), today.getDate() - 3, 7, 0));
		ContentValues daily = new ContentValues();
		daily.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
		resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), daily, null, null);

		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).setup().visible().get();
		WorkgroupCalendarTest.settle();
		assertTrue(visibleTexts(calendar.getWindow().getDecorView()).contains("Morning run"));
	}

	@Test
	public void theDeviceAccountsOwnCalendarIsTheDefault() throws Exception {
		ContentResolver resolver = deviceCalendar();
		ContentValues team = new ContentValues();
		team.put(CalendarContract.Calendars.ACCOUNT_NAME, "team@example.com");
		team.put(CalendarContract.Calendars.OWNER_ACCOUNT, "team@example.com");
		resolver.update(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, 1), team, null, null);
		ContentValues mine = new ContentValues();
		mine.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
		mine.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		mine.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
		resolver.insert(CalendarContract.Calendars.CONTENT_URI, mine);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));

		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).setup().get();
		assertEquals("me@example.com", GlobalVelrirel.calendarAccount.accountName);
		calendar.onRequestPermissionsResult(2, new String[0], new int[0]); // the permission dialog was dismissed
		assertFalse(calendar.isFinishing());
	}
}
