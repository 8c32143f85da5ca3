/*
 * Reads and writes device calendar events through the Android CalendarContract provider, turning
 * provider rows into CalendarEvent records and back. Each projection array has a matching set of
 * index constants. getSchedule copies one Events row into a CalendarEvent for the single-event
 * lookups by Uri, _ID or uid2445. The range queries walk Instances rows and post each
 * CalendarEvent to a Handler as a Message. insertSchedule and saveSchedule build ContentValues
 * from the same fields, and insertAttendee adds attendee and reminder rows for a given event id.
 * The only instance state is the account passed to the constructor, which feeds getCalendarId and
 * gates calendarQueryOld and insertSchedule.
 */
package net.velrirel.framework.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.util.Log;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncRecord;
import app.activesync.calendar.Attendee;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.EventStyle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every query method closes the cursor it opens, except getCalendarUriBase, whose managedQuery
 * cursors are tied to the Activity.
 */
public class CalendarScheduleRepository {
	/**
	 * Projection for Instances queries. Each position must line up with the PROJECTION_* constants
	 * below, so reordering or inserting a column here without shifting those indexes makes every
	 * range query read the wrong fields. "uid2445" is a raw column name that ends up in
	 * CalendarEvent.uid.
	 */
	public static final String[] EVENTS_COLUMNS = new String[] {
			CalendarContract.Instances.EVENT_ID,
			CalendarContract.Instances._ID,
			CalendarContract.Instances.BEGIN,
			CalendarContract.Instances.END,
			CalendarContract.Instances.ALL_DAY,
			CalendarContract.Instances.TITLE,
			CalendarContract.Instances.EVENT_LOCATION,
			CalendarContract.Instances.EVENT_COLOR,
			CalendarContract.Instances.RRULE,
			CalendarContract.Instances.DESCRIPTION,
			CalendarContract.Instances.DURATION,
			CalendarContract.Instances.EVENT_TIMEZONE,
			CalendarContract.Instances.EVENT_END_TIMEZONE,
			CalendarContract.Instances.AVAILABILITY,
			CalendarContract.Instances.HAS_ALARM,
			"uid2445" };

	/**
	 * Column positions within EVENTS_COLUMNS; for example PROJECTION_TIMEZONE = 11 selects
	 * EVENT_TIMEZONE, the twelfth entry, and PROJECTION_UID = 15 the final "uid2445".
	 */
	private static final int PROJECTION_EVENT_ID = 0;
	private static final int PROJECTION_ID = 1;
	private static final int PROJECTION_BEGIN_INDEX = 2;
	private static final int PROJECTION_END_INDEX = 3;
	private static final int PROJECTION_ALL_DAY = 4;
	private static final int PROJECTION_TITLE_INDEX = 5;
	private static final int PROJECTION_LOCATION_INDEX = 6;
	private static final int PROJECTION_COLOR = 7;
	private static final int PROJECTION_RULE_INDEX = 8;
	private static final int PROJECTION_DESCRIPTION = 9;
	private static final int PROJECTION_DURATION = 10;
	private static final int PROJECTION_TIMEZONE = 11;
	private static final int PROJECTION_END_TIMEZONE = 12;
	private static final int PROJECTION_AVAILABILITY = 13;
	private static final int PROJECTION_ALARM = 14;
	private static final int PROJECTION_UID = 15;

	/**
	 * Instances projection that also pulls the owning calendar's account name, account type and
	 * owner account alongside the instance fields.
	 */
	public static final String[] INSTANCE_COLUMNS = new String[] {
			CalendarContract.Instances.EVENT_ID,
			CalendarContract.Instances._ID,
			CalendarContract.Instances.BEGIN,
			CalendarContract.Instances.END,
			CalendarContract.Instances.ALL_DAY,
			CalendarContract.Instances.TITLE,
			CalendarContract.Instances.EVENT_LOCATION,
			CalendarContract.Instances.EVENT_COLOR,
			CalendarContract.Instances.RRULE,
			CalendarContract.Calendars.ACCOUNT_NAME,
			CalendarContract.Calendars.ACCOUNT_TYPE,
			CalendarContract.Instances.OWNER_ACCOUNT };

	private static final int INSTANCE_EVENT_ID = 19;

	/**
	 * Reminders projection whose order matches REMIND_EVENT_ID, REMIND_MINUTES and REMIND_METHOD
	 * below; getReminderMinutes reads only the minutes column.
	 */
	public static final String[] REMIND_PROJECTION = new String[] {
		CalendarContract.Reminders.EVENT_ID,
		CalendarContract.Reminders.MINUTES,
		CalendarContract.Reminders.METHOD
	};

	private static final int REMIND_EVENT_ID = 0;
	private static final int REMIND_MINUTES = 1;
	private static final int REMIND_METHOD = 2;

	/**
	 * Attendees projection listing event id, name, email, relationship, type and status columns.
	 */
	public static final String[] ATTENDEE_PROJECTION = new String[] {
		CalendarContract.Attendees.EVENT_ID,
		CalendarContract.Attendees.ATTENDEE_NAME,
		CalendarContract.Attendees.ATTENDEE_EMAIL,
		CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
		CalendarContract.Attendees.ATTENDEE_TYPE,
		CalendarContract.Attendees.ATTENDEE_STATUS
	};

	/**
	 * Events projection read by getSchedule through the EVENT_* indexes below; the two lists must
	 * change together, with "uid2445" kept last to match EVENT_UID = 18.
	 */
	public static final String[] EVENT_PROJECTION = new String[] {
		CalendarContract.Events._ID,
		CalendarContract.Events.CALENDAR_ID,
		CalendarContract.Events.ORGANIZER,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.EVENT_END_TIMEZONE,
		CalendarContract.Events.DURATION,
		CalendarContract.Events.ALL_DAY,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.RDATE,
		CalendarContract.Events.AVAILABILITY,
		CalendarContract.Events.GUESTS_CAN_MODIFY,
		CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS,
		CalendarContract.Events.GUESTS_CAN_SEE_GUESTS,
		"uid2445"
	};

	private static final int EVENT_ID = 0;
	private static final int EVENT_CALENDAR_ID = 1;
	private static final int EVENT_ORGANIZER = 2;
	private static final int EVENT_TITLE = 3;
	private static final int EVENT_EVENT_LOCATION = 4;
	private static final int EVENT_DESCRIPTION = 5;
	private static final int EVENT_DTSTART = 6;
	private static final int EVENT_DTEND = 7;
	private static final int EVENT_TIMEZONE = 8;
	private static final int EVENT_END_TIMEZONE = 9;
	private static final int EVENT_DURATION = 10;
	private static final int EVENT_ALL_DAY = 11;
	private static final int EVENT_RRULE = 12;
	private static final int EVENT_RDATE = 13;
	private static final int EVENT_AVAILABILITY = 14;
	private static final int EVENT_GUESTS_CAN_MODIFY = 15;
	private static final int EVENT_GUESTS_CAN_INVITE_OTHERS = 16;
	private static final int EVENT_GUESTS_CAN_SEE_GUESTS = 17;
	private static final int EVENT_UID = 18;

	private static final int ATTENDEE_EVENT_ID = 0;
	private static final int ATTENDEE_ATTENDEE_NAME = 0;
	private static final int ATTENDEE_ATTENDEE_RELATIONSHIP = 0;
	private static final int ATTENDEE_ATTENDEE_EMAIL = 0;
	private static final int ATTENDEE_ATTENDEE_TYPE = 0;
	private static final int ATTENDEE_ATTENDEE_STATUS = 0;

	/**
	 * Account chosen for this repository. When it is null, getCalendarId falls back to the first
	 * provider calendar, and calendarQueryOld and insertSchedule return without touching the
	 * provider.
	 */
	private AccountInfo calendarAccount = null;

	public CalendarScheduleRepository(AccountInfo account) {
		this.calendarAccount = account;
	}

	/**
	 * Picks the calendar that new events go into when the event has no parentId. Returns 0 when
	 * there is no account and no calendar row.
	 */
	private long getCalendarId(ContentResolver cr) {
		long calID = 0;

		String[] projection = new String[] {
			CalendarContract.Calendars._ID,
		};

		if (this.calendarAccount != null) {
			Log.d("..............", "RETURN getCalendarId: " + this.calendarAccount.id);
			// The account id must be a decimal string; otherwise Long.parseLong throws
			// NumberFormatException to the caller.
			calID = Long.parseLong(this.calendarAccount.id);
		}
		else {
			// Without an account, the first row the provider returns is taken, with no sort order,
			// and its _ID is read through getInt.
			Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null,
					null);

			Log.d(".............", String.format("ACCOUNT %d", cursor.getCount()));

			if (cursor.moveToNext()) {
				calID = cursor.getInt(0);
			}
			cursor.close();
		}

		return calID;
	}

	/**
	 * Returns the minutes of the first reminder row for the event, so an event with reminders of
	 * 10 and 30 minutes yields whichever row the provider lists first. Returns 0 when the cursor
	 * is null or has no rows.
	 */
	private int getReminderMinutes(ContentResolver cr, long eventId) {
		int minutes = 0;
		Cursor c = CalendarContract.Reminders.query(cr, eventId, REMIND_PROJECTION);
		if (c != null) {
			if (c.moveToNext()) {
				minutes = c.getInt(REMIND_MINUTES);
			}
			c.close();
		}
		return minutes;
	}

	/**
	 * Fills schedule from the row the cursor is already positioned on, which must follow
	 * EVENT_PROJECTION. serverId becomes the event _ID and both parentId and collectionId the
	 * calendar id, each as a decimal string. style is always the TIME_STYLE ordinal.
	 */
	private void getSchedule(Cursor c, CalendarEvent schedule) {
		String id = c.getString(EVENT_ID);
		String displayName = c.getString(EVENT_TITLE);
		System.out.println("Id: " + id + " Display Name: " + displayName);

		// %d on a long gives the plain decimal form, so row 42 becomes "42", the form saveSchedule
		// and getCalendarId later parse back with Long.parseLong.
		schedule.m_key.serverId = String.format("%d", c.getLong(EVENT_ID));
		schedule.m_key.parentId = String.format("%d", c.getLong(EVENT_CALENDAR_ID));
		schedule.m_key.collectionId = schedule.m_key.parentId;
		schedule.style = EventStyle.TIME_STYLE.ordinal();
		// ALL_DAY is stored as an int, and any positive value counts as all-day.
		schedule.allDay = c.getInt(EVENT_ALL_DAY) > 0;
		schedule.timeZone = c.getString(EVENT_TIMEZONE);
		schedule.organizer = c.getString(EVENT_ORGANIZER);
		schedule.startTime = new Date(c.getLong(EVENT_DTSTART));
		schedule.endTime = new Date(c.getLong(EVENT_DTEND));
		schedule.subject = c.getString(EVENT_TITLE);
		schedule.category = c.getString(EVENT_DESCRIPTION);
		schedule.location = c.getString(EVENT_EVENT_LOCATION);
		schedule.uid = c.getString(EVENT_UID);
		schedule.url = c.getString(EVENT_RRULE);

		Log.d("................", String.format("TIMEZONE %s -> %s", schedule.timeZone, TimeZone.getDefault().getID()));
		Log.d("................", String.format("RRULE %s", schedule.url));
	}

	/**
	 * Looks up one event by the given Uri, which must address Events rows since getSchedule reads
	 * EVENT_PROJECTION positions. Returns null when the query yields no rows; only the first row
	 * is mapped.
	 */
	public CalendarEvent GetSchedule(ContentResolver cr, Uri uri, boolean detail) {
		Uri contentUri = uri;

		Log.d(".........", String.format("GetContact POS %s", contentUri.getLastPathSegment()));

		Cursor c = cr.query(contentUri, EVENT_PROJECTION, null, null, null);

		Log.d(".........", String.format("GetContact POS %s -> %d", contentUri.getLastPathSegment(), c.getCount()));

		CalendarEvent schedule = null;
		if (c.getCount() > 0 && c.moveToNext()) {
			schedule = new CalendarEvent();

			this.getSchedule(c, schedule);
		}
		c.close();

		return schedule;
	}

	/**
	 * Collects the instances that overlap the day-truncated window [begin, end), recurring events
	 * included because the Instances URI expands them. Each kept instance is sent to handler as
	 * its own Message in dtstart order. Nothing is returned, and delivery happens on the handler's
	 * thread after this call queues it.
	 */
	public void calendarQuery(ContentResolver cr, Date begin, Date end, Handler handler) {
		begin = DateUtil.truncateToDay(begin);
		end = DateUtil.truncateToDay(end);

		long from = begin.getTime();

		Log.d(".........", String.format("BEGIN (%d) -> %d %d %d", begin.getYear(), begin.getMonth(), begin.getDay(), begin.getDate()));

		long to = end.getTime();

		Log.d(".........", String.format("BEGIN (%d) -> %d %d %d", end.getYear(), end.getMonth(), end.getDay(), end.getDate()));

		// Keeps instances overlapping the window. With from = 0 and to = 100, an instance from 90
		// to 120 passes (120 > 0 and 90 < 100), while one from 100 to 150 fails because 100 < 100
		// is false.
		String selection = "(( end > ?) AND ( begin < ?))";
		String[] selectionArgs = new String[] {String.valueOf(from), String.valueOf(to)};

		// The Instances content URI needs the range begin and end in milliseconds appended as path
		// segments, in that order, or the provider rejects the query.
		Uri.Builder instance = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(instance, begin.getTime());
		ContentUris.appendId(instance, end.getTime());

		Cursor cursor = cr.query(instance.build(), EVENTS_COLUMNS, selection , selectionArgs, "dtstart ASC");

		ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();

		Log.d("............", String.format("CALENDAR: %d %d -> %d %d", from, to, begin.getTime(), end.getTime()));
		Log.d("............", String.format("CALENDAR: %s %s", begin, end));

		// getRawOffset ignores daylight saving, so the all-day shift below uses standard offsets
		// for both zones.
		TimeZone tzDefault = TimeZone.getDefault();
		final int localTz = tzDefault.getRawOffset();

		while (cursor.moveToNext()) {
			CalendarEvent schedule = new CalendarEvent();

			Log.d("............", String.format("PROJECTION_TIMEZONE: %s", cursor.getString(PROJECTION_TIMEZONE)));

			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, which gives
			// eventTz = 0.
			TimeZone tz = TimeZone.getTimeZone(cursor.getString(PROJECTION_TIMEZONE));

			int eventTz = tz.getRawOffset();

			schedule.startTime = new Date(cursor.getLong(PROJECTION_BEGIN_INDEX));
			schedule.endTime = new Date(cursor.getLong(PROJECTION_END_INDEX));
			schedule.allDay = cursor.getInt(PROJECTION_ALL_DAY) > 0;

			// A timed instance's BEGIN and END are UTC millis and show as they are in the device
			// zone. An all-day one is a date held at midnight of the event's zone (UTC on
			// Android), so it is shifted by the difference between that zone and the local one
			// to fall on the same date at local midnight.
			if (schedule.allDay && eventTz - localTz != 0) {
				// With an event zone of UTC (offset 0) and a device zone of UTC+9 (offset
				// 32,400,000), the shift is -32,400,000 ms. An all-day BEGIN of 00:00 UTC on 3
				// March therefore moves to 15:00 UTC on 2 March, which is 00:00 on 3 March
				// locally.
				schedule.startTime = DateUtil.addMillis(schedule.startTime, eventTz - localTz);
				schedule.endTime = DateUtil.addMillis(schedule.endTime, eventTz - localTz);
			}

			Log.d("................", String.format("SCHEDULE: %d -> %d %d",
					tz.getRawOffset(),
					schedule.startTime.getTime(),
					schedule.endTime.getTime()));
			Log.d("................", String.format("SCHEDULE: %s -> %s -> %s %s",
					cursor.getString(PROJECTION_TIMEZONE),
					cursor.getString(PROJECTION_TIMEZONE),
					schedule.startTime,
					schedule.endTime));
			Log.d("................", String.format("SCHEDULE: %d >= %d, %d <= %d",
					begin.getTime(),
					schedule.endTime.getTime(),
					end.getTime(),
					schedule.startTime.getTime()));

			// Filter out the days
			if (begin.getTime() >= schedule.endTime.getTime() || end.getTime() <= schedule.startTime.getTime()) {
				Log.d("............", String.format("RETURN SCHEDULE... (%s) %d %d %d",
					schedule.subject,
					cursor.getLong(PROJECTION_BEGIN_INDEX),
					end.getTime(),
					schedule.endTime.getTime()));
				continue;
			}

			// Get the field in column order
			schedule.timeZone = cursor.getString(PROJECTION_TIMEZONE);
			// serverId takes the event id, while parentId takes the Instances _ID, the id of this
			// occurrence rather than of a calendar.
			schedule.m_key.serverId = String.format("%d", cursor.getLong(PROJECTION_EVENT_ID));
			schedule.m_key.parentId = String.format("%d", cursor.getLong(PROJECTION_ID));

			Log.d("................", String.format("ID %s %s", schedule.m_key.serverId, schedule.m_key.parentId));

			schedule.subject = cursor.getString(PROJECTION_TITLE_INDEX);
			schedule.location = cursor.getString(PROJECTION_LOCATION_INDEX);
			schedule.url = cursor.getString(PROJECTION_RULE_INDEX);
			schedule.category = cursor.getString(PROJECTION_DESCRIPTION);

			Log.d("............", String.format("PROJECTION_REMINDERS (%s) %s %s",
					schedule.subject,
					cursor.getString(PROJECTION_AVAILABILITY),
					cursor.getString(PROJECTION_ALARM)));

			// busyStatus keeps the raw AVAILABILITY int. Reminders are looked up only when
			// HAS_ALARM is set, which saves one extra query per instance without an alarm;
			// otherwise reminderMinutes is 0.
			schedule.busyStatus = cursor.getInt(PROJECTION_AVAILABILITY);
			schedule.reminderMinutes = cursor.getInt(PROJECTION_ALARM) > 0 ?
					getReminderMinutes(cr, cursor.getLong(PROJECTION_EVENT_ID)) : 0;
			schedule.uid = cursor.getString(PROJECTION_UID);

			Log.d("............", String.format("SCHEDULE %s -> %s %d %d %d -> %d %d %d -> %d",
					schedule.uid,
					schedule.subject,
					cursor.getLong(PROJECTION_BEGIN_INDEX),
					begin.getTime(),
					schedule.startTime.getTime(),
					cursor.getLong(PROJECTION_END_INDEX),
					end.getTime(),
					schedule.endTime.getTime(),
					cursor.getLong(PROJECTION_DURATION)));

			// obtainMessage draws from the shared Message pool. arg1 is always 0 here and obj
			// carries the filled CalendarEvent.
			Message m = handler.obtainMessage();
			m.obj = schedule;
			m.arg1 = 0;
			handler.sendMessage(m);

			Log.d(".........", String.format("QUERY %s:%s -> %s -> %s %s",
					schedule.m_key.serverId,
					schedule.m_key.parentId,
					schedule.subject,
					schedule.startTime.toLocaleString(),
					schedule.endTime.toLocaleString()));
		}
		cursor.close();
	}

	/**
	 * Same window query without the overlap rules, all-day shift, reminders or busy status. The
	 * window comes from Calendar fields built from the deprecated Date getters.
	 */
	public void calendarQuery1(ContentResolver cr, Date begin, Date end, Handler handler) {
		begin = DateUtil.truncateToDay(begin);
		end = DateUtil.truncateToDay(end);

		Calendar startTime = Calendar.getInstance();
		// Date.getYear counts from 1900, so 124 becomes 2024. Calendar.set here fixes year, month,
		// day, hour and minute only, so seconds and milliseconds keep the values they had when
		// getInstance ran.
		startTime.set(begin.getYear() < 1900 ? begin.getYear() + 1900 : begin.getYear(), begin.getMonth(), begin.getDate(), 0, 0);

		Calendar endTime = Calendar.getInstance();
		endTime.set(end.getYear() < 1900 ? end.getYear() + 1900 : end.getYear(), end.getMonth(), end.getDate(), 0, 0);

		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, startTime.getTimeInMillis());
		ContentUris.appendId(builder, endTime.getTimeInMillis());

		// Keeps only instances lying wholly inside the window. One starting exactly at startTime
		// passes, but one ending exactly at endTime fails end < ?.
		String selection = "(( begin >= ?) AND ( end < ?))";
		String[] selectionArgs = new String[] {String.valueOf(startTime.getTimeInMillis()), String.valueOf(endTime.getTimeInMillis())};

		Cursor cursor = cr.query(builder.build(), EVENTS_COLUMNS, selection , selectionArgs, "dtstart ASC");

		ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();

		while (cursor.moveToNext()) {
			CalendarEvent schedule = new CalendarEvent();

			// Get the field in column order
			schedule.m_key.serverId = String.format("%d", cursor.getLong(PROJECTION_EVENT_ID));
			schedule.m_key.parentId = String.format("%d", cursor.getLong(PROJECTION_ID));
			schedule.allDay = cursor.getInt(PROJECTION_ALL_DAY) > 0;
			schedule.timeZone = cursor.getString(PROJECTION_TIMEZONE);
			schedule.startTime = new Date(cursor.getLong(PROJECTION_BEGIN_INDEX));
			schedule.endTime = new Date(cursor.getLong(PROJECTION_END_INDEX));
			schedule.subject = cursor.getString(PROJECTION_TITLE_INDEX);
			schedule.location = cursor.getString(PROJECTION_LOCATION_INDEX);
			schedule.url = cursor.getString(PROJECTION_RULE_INDEX);
			schedule.uid = cursor.getString(PROJECTION_UID);

			Message m = handler.obtainMessage();

			m.obj = schedule;
			m.arg1 = 0;
			handler.sendMessage(m);

			Log.d(".........", String.format("QUERY %s:%s -> %s -> %s %s",
					schedule.m_key.serverId,
					schedule.m_key.parentId,
					schedule.subject,
					schedule.startTime.toLocaleString(),
					schedule.endTime.toLocaleString()));
		}
		cursor.close();
	}

	/**
	 * Older window query that returns at once when no account is set. With selection left null,
	 * every instance the Instances URI yields for the window is posted. The account name and type
	 * are read but only appear in the log.
	 */
	public void calendarQueryOld(ContentResolver cr, Date begin, Date end, Handler handler) {
		final AccountInfo query;

		query = this.calendarAccount;

		if (query == null) {
			return;
		}

		begin = DateUtil.truncateToDay(begin);
		end = DateUtil.truncateToDay(end);

		String selection = null;

		Log.d(".............", String.format("SELECTION [%s]", this.calendarAccount.accountName));

		Calendar startTime = Calendar.getInstance();
		startTime.set(begin.getYear() < 1900 ? begin.getYear() + 1900 : begin.getYear(), begin.getMonth(), begin.getDate(), 0, 0);

		Calendar endTime = Calendar.getInstance();
		endTime.set(end.getYear() < 1900 ? end.getYear() + 1900 : end.getYear(), end.getMonth(), end.getDate(), 0, 0);

		String account_name = this.calendarAccount.accountName;
		String account_type = this.calendarAccount.ownerName;

		Log.d(".............", String.format("SELECTION [%s] -> %s", account_name, selection));

		Uri.Builder instance = CalendarContract.Instances.CONTENT_URI.buildUpon();

		ContentUris.appendId(instance, startTime.getTimeInMillis());
		ContentUris.appendId(instance, endTime.getTimeInMillis());

		Cursor cursor = cr.query(instance.build(), EVENTS_COLUMNS, selection , null, "dtstart ASC");

		ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();

		while (cursor.moveToNext()) {
			CalendarEvent schedule = new CalendarEvent();

			schedule.m_key.serverId = String.format("%d", cursor.getLong(PROJECTION_EVENT_ID));
			schedule.m_key.parentId = String.format("%d", cursor.getLong(PROJECTION_ID));
			schedule.allDay = cursor.getInt(PROJECTION_ALL_DAY) > 0;
			schedule.timeZone = cursor.getString(PROJECTION_TIMEZONE);
			schedule.startTime = new Date(cursor.getLong(PROJECTION_BEGIN_INDEX));
			schedule.endTime = new Date(cursor.getLong(PROJECTION_END_INDEX));
			schedule.subject = cursor.getString(PROJECTION_TITLE_INDEX);
			schedule.location = cursor.getString(PROJECTION_LOCATION_INDEX);
			schedule.url = cursor.getString(PROJECTION_RULE_INDEX);

			Message m = handler.obtainMessage();
			m.obj = schedule;
			m.arg1 = 0;
			handler.sendMessage(m);

			Log.d(".........", String.format("QUERY %s:%s -> %s -> %s %s",
					schedule.m_key.serverId,
					schedule.m_key.parentId,
					schedule.subject,
					schedule.startTime.toLocaleString(),
					schedule.endTime.toLocaleString()));
		}
		cursor.close();
	}

	/**
	 * Deletes the Events row addressed by appending id to the Events content URI and logs the
	 * count the resolver returns, which is 0 when no row matched.
	 */
	public void deleteSchedule(Activity activity, long id, long calId) {
		Uri eventsUri = CalendarContract.Events.CONTENT_URI;

		Log.i("..........", "Deleted 0:" + eventsUri);

		Uri eventUri = ContentUris.withAppendedId(eventsUri, id);

		Log.i("..........", "Deleted 0:" + eventUri);

		int rows = activity.getContentResolver().delete(eventUri, null, null);
		Log.i("..........", "Deleted " + rows + " calendar entry.");
	}

	/**
	 * Deletes only when both calendar_id and _id match, so an id that belongs to another calendar
	 * deletes nothing. The delete runs inside the log string, so removing that Log.d call also
	 * removes the delete.
	 */
	public void deleteSchedule(ContentResolver cr, long id, long calId) {
		String selection = "((calendar_id = ?) AND (_id = ?))";
		String[] selectionArgs = new String[] {String.valueOf(calId), String.valueOf(id)};

		Log.d("..............", "deleteSchedule: " +  id + ":" + calId + ":" +cr.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs));
	}

	public String getCalendarUriBase(Activity act) {
		Uri calendarUri = null;
		Cursor managedCursor = null;
		try {
			calendarUri = Uri.parse("content://calendar/calendars");
			managedCursor = act.managedQuery(calendarUri, null, null, null,
					null);
		} catch (Exception e) {
		}

		if (managedCursor != null) {
			return "content://calendar/";
		} else {
			calendarUri = Uri.parse("content://com.android.calendar/calendars");
			try {
				managedCursor = act.managedQuery(calendarUri, null, null, null,
						null);
			} catch (Exception e) {
			}

			if (managedCursor != null) {
				return "content://com.android.calendar/";
			} else {
				return null;
			}
		}
	}

	/**
	 * Inserts one attendee row per entry in schedule.attendees, each typed as required, then one
	 * alert reminder using schedule.reminderMinutes. The reminder row is written even when the
	 * list is empty or the minutes are 0, and the URIs returned by insert are not checked.
	 */
	public void insertAttendee(ContentResolver cr, long id, CalendarEvent schedule) {
		ContentValues values = new ContentValues();

		for (int i = 0; i < schedule.attendees.size(); i++) {
			Attendee attendee = schedule.attendees.get(i);

			// Clearing before each attendee keeps keys from the previous row out of this insert;
			// the same holds before the reminder values below.
			values.clear();

			values.put(CalendarContract.Attendees.EVENT_ID, id);
			values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
			values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.displayName);
			values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.address);

			cr.insert(CalendarContract.Attendees.CONTENT_URI, values);
		}

		values.clear();

		values.put(CalendarContract.Reminders.EVENT_ID, id);
		values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		values.put(CalendarContract.Reminders.MINUTES, schedule.reminderMinutes);

		cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
	}

	/**
	 * Inserts a new event and returns the provider URI of the row, or null when no account is set
	 * or any step throws. Unlike saveSchedule, it writes no uid2445 value and never updates an
	 * existing row.
	 */
	public Uri insertSchedule(ContentResolver cr, CalendarEvent schedule) {
		Uri uri = null;

		if (this.calendarAccount == null) {
			return uri;
		}

		Log.d("..............", "INSERT ID: 0:" + schedule.endTime.toLocaleString());

		Log.d("..............", "ID: 0:" + schedule.endTime.toLocaleString());

		try {
			// Set up
			ContentValues values = new ContentValues();

			Log.d("..............", "ID: 0:" + schedule.endTime.toLocaleString());

			Calendar calendar = Calendar.getInstance();

			// event insertion to the event table
			calendar.setTime(schedule.startTime);
			// Passing the Date through Calendar gives the same epoch millis as Date.getTime, so
			// DTSTART and DTEND are written as absolute UTC instants.
			long startTime = calendar.getTimeInMillis();

			calendar = Calendar.getInstance();
			calendar.setTime(schedule.endTime);
			long endTime = calendar.getTimeInMillis();

			values.put(CalendarContract.Events.DTSTART, startTime);
			values.put(CalendarContract.Events.DTEND, endTime);
			values.put(CalendarContract.Events.TITLE, schedule.subject);

			Log.d("..............", "ID: 0:" + schedule.endTime.toLocaleString());

			if (!StringUtils.isEmpty(schedule.category)) {
				values.put(CalendarContract.Events.DESCRIPTION, schedule.category);
			}

			if (!StringUtils.isEmpty(schedule.url)) {
				values.put(CalendarContract.Events.RRULE, schedule.url);
			}

			Log.d("..............", "ID: 0:" + schedule.endTime.toLocaleString());

			// parentId must be a decimal calendar id; a non-numeric value throws
			// NumberFormatException, which the catch turns into a null return.
			if (!StringUtils.isEmpty(schedule.m_key.parentId)) {
				values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(schedule.m_key.parentId));
			}
			else {
				values.put(CalendarContract.Events.CALENDAR_ID, getCalendarId(cr));
			}

			Log.d("..............", "ID: 0:" + schedule.endTime.toLocaleString());

			// An empty timeZone falls back to the device zone ID, so EVENT_TIMEZONE always gets a
			// value.
			values.put(CalendarContract.Events.EVENT_TIMEZONE,
					StringUtils.isEmpty(schedule.timeZone) ? TimeZone.getDefault().getID() : schedule.timeZone);

			if (!StringUtils.isEmpty(schedule.location)) {
				values.put(CalendarContract.Events.EVENT_LOCATION, schedule.location);
			}

			values.put(CalendarContract.Events.ALL_DAY, (schedule.allDay ? 1 : 0));

			Log.d("..............", "6ID: 0:" + schedule.endTime.toLocaleString());

			Log.d("..............", "iNumRowsUpdated INSERT: " + this.calendarAccount.accountName + ":" + this.calendarAccount.accountType);

			// Insert
			uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

			// If insert returns null or the last segment is not numeric, the exception lands in
			// the catch and the method returns null.
			String eventID = uri.getLastPathSegment();
			Long id = new Long(eventID);

			Log.d("..............", "iNumRowsUpdated INSERT: 0:" + getCalendarId(cr));

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("..............", "Exception: " + e.getMessage());
			uri = null;
		}

		return uri;
	}

	/**
	 * Finds an event by its Events _ID and maps the first match, or returns null when no row has
	 * that id.
	 */
	public CalendarEvent querySchedule(ContentResolver cr, String id) {
		CalendarEvent schedule = null;

		// query event
		String selection = CalendarContract.Events._ID + " = ?";
		String[] selectionArgs = new String[] {id};
		Log.d("...........", String.format("SCHEDULE ID QUERY %s", id));

		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);

		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				schedule = new CalendarEvent();

				this.getSchedule(cursor, schedule);
			}
		}

		cursor.close();

		return schedule;
	}

	/**
	 * Refreshes the given object in place from the Events row whose _ID equals its serverId. When
	 * nothing matches, schedule is left exactly as passed in.
	 */
	public void querySchedule(ContentResolver cr, CalendarEvent schedule) {
		String selection = CalendarContract.Events._ID + " = ?";
		String[] selectionArgs = new String[] {schedule.m_key.serverId};
		Log.d("...........", String.format("SCHEDULE QUERY1 %s", schedule.m_key.serverId ));
		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);
		Log.d("...........", String.format("SCHEDULE QUERY2 %s", schedule.m_key.serverId ));

		if (cursor.getCount() > 0) {
			Log.d("...........", String.format("SCHEDULE QUERY3 %s", schedule.m_key.serverId ));
			if (cursor.moveToNext()) {
				this.getSchedule(cursor, schedule);
			}
		}
		cursor.close();
	}

	/**
	 * Finds an event by its uid2445 value. If several rows share the UID, only the first returned
	 * is mapped; no match gives null.
	 */
	public CalendarEvent queryUIDSchedule(ContentResolver cr, String id) {
		CalendarEvent schedule = null;

		// query event
		String selection = "uid2445" + " = ?";
		String[] selectionArgs = new String[] {id};
		Log.d("...........", String.format("SCHEDULE ID QUERY %s", id));

		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);

		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				schedule = new CalendarEvent();

				this.getSchedule(cursor, schedule);
			}
		}

		cursor.close();

		return schedule;
	}

	/**
	 * Updates when an event id is known or can be found by UID, otherwise inserts, and returns the
	 * row id. It returns 0 when schedule is null or the write throws. Fields go out under the same
	 * names getSchedule reads them into: subject holds the title, location the place, timeZone the
	 * time zone ID, category the description, url the RRULE and uid the uid2445 value.
	 */
	public long saveSchedule(ContentResolver cr, CalendarEvent schedule) {
		Log.d("..............", "saveSchedule: " );

		if (schedule == null) {
			return 0;
		}

		Log.d("..............", "saveSchedule: " + schedule.m_key.serverId);

		long id = 0;

		if (!StringUtils.isEmpty(schedule.m_key.serverId)) {
			// This parse runs outside the try, so a non-numeric serverId throws
			// NumberFormatException to the caller instead of returning 0.
			id = Long.parseLong(schedule.m_key.serverId);
		}

		Log.d("..............", "saveSchedule: " );
		Log.d("..............", "SAVE ID: " + schedule.uid + ":" + schedule.startTime.toLocaleString() + ":" + schedule.endTime.toLocaleString());

		// A UID lookup happens only when the event has no id. A match turns this save into an
		// update of that row, so saving an event again under the same UID does not create a
		// duplicate.
		if (!StringUtils.isEmpty(schedule.uid)) {
			if (id == 0) {
				// If the event has no id, look it up by its UID
				SyncRecord appointment = queryUIDSchedule(cr, schedule.uid);

				if (appointment != null) {
					if (!StringUtils.isEmpty(appointment.m_key.serverId)) {
						id = Long.parseLong(appointment.m_key.serverId);
					}
				}
			}
		}
		else {
			// If the event does not have a UID, create one
			schedule.uid = RestSyncClient.GetNewUID();
		}

		try {
			ContentValues values = new ContentValues();

			Calendar calendar = Calendar.getInstance();

			// event insertion to the event table
			calendar.setTime(schedule.startTime);
			long startTime = calendar.getTimeInMillis();

			calendar = Calendar.getInstance();
			calendar.setTime(schedule.endTime);
			long endTime = calendar.getTimeInMillis();

			values.put(CalendarContract.Events.DTSTART, startTime);
			values.put(CalendarContract.Events.DTEND, endTime);
			values.put(CalendarContract.Events.TITLE, schedule.subject);

			if (!StringUtils.isEmpty(schedule.category)) {
				values.put(CalendarContract.Events.DESCRIPTION, schedule.category);
			}

			if (!StringUtils.isEmpty(schedule.url)) {
				values.put(CalendarContract.Events.RRULE, schedule.url);
			}

			// The calendar id comes from parentId when present, otherwise from getCalendarId.
			// Because this parse is inside the try, a bad parentId makes the method return 0.
			values.put(CalendarContract.Events.CALENDAR_ID,
					!StringUtils.isEmpty(schedule.m_key.parentId) ?
					Long.parseLong(schedule.m_key.parentId) : getCalendarId(cr));

			// The provider needs a time zone on every event, so the device zone ID stands in when
			// timeZone is empty.
			values.put(CalendarContract.Events.EVENT_TIMEZONE,
					StringUtils.isEmpty(schedule.timeZone) ? TimeZone.getDefault().getID() : schedule.timeZone);

			if (!StringUtils.isEmpty(schedule.location)) {
				values.put(CalendarContract.Events.EVENT_LOCATION, schedule.location);
			}

			values.put(CalendarContract.Events.ALL_DAY, (schedule.allDay ? 1 : 0));

			Log.d("..............", "saveSchedule: 9");

			// After the UID branch above, uid can be empty here only if GetNewUID returned an
			// empty value.
			if (!StringUtils.isEmpty(schedule.uid)) {
				values.put("uid2445", schedule.uid);
			}

			Log.d("..............", "saveSchedule: " + id);

			// For an empty serverId whose uid "abc" matches event 57, id is 57, so Events/57 is
			// updated and 57 is returned. The updated-row count is not checked, so an id with no
			// matching row still returns that id.
			if (id > 0) {
				Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);

				cr.update(updateUri, values, null, null);

				Log.d("..............", "iNumRowsUpdated: " + id + ":" + schedule.m_key.parentId + ":" + schedule.m_key.serverId);
			}
			else {
				// After an insert, the new row id is written back into serverId, so a later save
				// of the same object takes the update path instead of inserting again.
				Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

				String eventID = uri.getLastPathSegment();
				Long lId = new Long(eventID);
				id = lId.longValue();

				if (id > 0) {
					schedule.m_key.serverId = String.valueOf(id);
				}

				Log.d("..............", "iNumRowsInserted: " + id + ":" + schedule.m_key.parentId + ":" + schedule.m_key.serverId);

				Log.d("..............", "ID: " + id + ":" + getCalendarId(cr));
			}

			return id;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("..............", "Exception: " + e.getMessage());
		}

		// Reached only when the try throws; callers get 0 both here and for a null schedule.
		return 0;
	}
}
