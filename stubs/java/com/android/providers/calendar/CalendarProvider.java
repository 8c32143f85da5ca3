// Stand-in for the system calendar provider (authority com.android.calendar), which Robolectric lacks.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Keeps Calendars, Events, Attendees and Reminders rows in a private SQLite database under the
 * CalendarContract column names, and answers instances/when/{begin}/{end} with one row per
 * occurrence of each event in that range (an RRULE's FREQ, INTERVAL, COUNT and UNTIL are
 * followed). As on a device, an instance row carries its own begin/end and the event's columns.
 */
public class CalendarProvider extends ContentProvider {
	private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, ATTENDEES = 5,
			REMINDERS = 6, INSTANCES = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = CalendarContract.AUTHORITY;
		MATCHER.addURI(a, "calendars", CALENDARS);
		MATCHER.addURI(a, "calendars/#", CALENDAR_ID);
		MATCHER.addURI(a, "events", EVENTS);
		MATCHER.addURI(a, "events/#", EVENT_ID);
		MATCHER.addURI(a, "attendees", ATTENDEES);
		MATCHER.addURI(a, "reminders", REMINDERS);
		MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar-provider.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
						+ " calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
						+ " sync_events INTEGER DEFAULT 1, calendar_timezone TEXT, canPartiallyUpdate INTEGER,"
						+ " cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT,"
						+ " cal_sync8 TEXT)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " organizer TEXT, title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER,"
						+ " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT,"
						+ " allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, availability INTEGER DEFAULT 0,"
						+ " hasAlarm INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
						+ " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1, uid2445 TEXT)");
				db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER,"
						+ " attendeeType INTEGER, attendeeStatus INTEGER)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER)");
				db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " begin INTEGER, \"end\" INTEGER)");
				db.execSQL("CREATE VIEW InstancesView AS SELECT i._id AS _id, i.event_id AS event_id,"
						+ " i.begin AS begin, i.\"end\" AS \"end\", e.calendar_id, e.organizer, e.title,"
						+ " e.eventLocation, e.description, e.eventColor, e.dtstart, e.dtend, e.eventTimezone,"
						+ " e.eventEndTimezone, e.duration, e.allDay, e.rrule, e.rdate, e.availability, e.hasAlarm,"
						+ " e.uid2445, c.account_name, c.account_type, c.ownerAccount, c.calendar_displayName"
						+ " FROM Instances i JOIN Events e ON e._id = i.event_id LEFT JOIN Calendars c ON c._id = e.calendar_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(int match) {
		switch (match) {
			case CALENDARS:
			case CALENDAR_ID:
				return "Calendars";
			case EVENTS:
			case EVENT_ID:
				return "Events";
			case ATTENDEES:
				return "Attendees";
			case REMINDERS:
				return "Reminders";
			default:
				throw new IllegalArgumentException("Unknown calendar URI");
		}
	}

	/** Adds "_id = <last segment>" to the selection of an item URI. */
	private static String where(int match, Uri uri, String selection) {
		if (match != CALENDAR_ID && match != EVENT_ID) {
			return selection;
		}
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (match == INSTANCES) {
			long begin = Long.parseLong(uri.getPathSegments().get(2));
			long end = Long.parseLong(uri.getPathSegments().get(3));
			expand(db, begin, end);
			String inRange = "begin < " + end + " AND \"end\" > " + begin;
			return db.query("InstancesView", projection, selection == null ? inRange : "(" + selection + ") AND " + inRange,
					selectionArgs, null, null, sortOrder == null ? "begin ASC" : sortOrder);
		}
		return db.query(table(match), projection, where(match, uri, selection), selectionArgs, null, null, sortOrder);
	}

	/** Rebuilds the Instances table for [begin, end). */
	private void expand(SQLiteDatabase db, long begin, long end) {
		db.delete("Instances", null, null);
		Cursor events = db.query("Events", new String[] { "_id", "dtstart", "dtend", "rrule", "eventTimezone" },
				null, null, null, null, null);
		while (events.moveToNext()) {
			long start = events.getLong(1);
			long length = events.isNull(2) ? 0 : events.getLong(2) - start;
			String rule = events.getString(3);
			Calendar at = Calendar.getInstance(TimeZone.getTimeZone(events.isNull(4) ? "UTC" : events.getString(4)));
			at.setTimeInMillis(start);
			int field = -1, interval = 1, count = -1;
			long until = Long.MAX_VALUE;
			if (rule != null) {
				for (String part : rule.toUpperCase().split(";")) {
					String[] kv = part.split("=", 2);
					if (kv.length < 2) continue;
					if (kv[0].equals("FREQ")) field = kv[1].equals("DAILY") ? Calendar.DAY_OF_MONTH : kv[1].equals("WEEKLY")
							? Calendar.WEEK_OF_YEAR : kv[1].equals("MONTHLY") ? Calendar.MONTH : kv[1].equals("YEARLY") ? Calendar.YEAR : -1;
					else if (kv[0].equals("INTERVAL")) interval = Integer.parseInt(kv[1]);
					else if (kv[0].equals("COUNT")) count = Integer.parseInt(kv[1]);
					else if (kv[0].equals("UNTIL")) until = parseUntil(kv[1]);
				}
			}
			for (int n = 0; at.getTimeInMillis() < end && at.getTimeInMillis() <= until && (count < 0 || n < count); n++) {
				long s = at.getTimeInMillis();
				if (s + length > begin || (length == 0 && s >= begin)) {
					ContentValues row = new ContentValues();
					row.put("event_id", events.getLong(0));
					row.put("begin", s);
					row.put("\"end\"", s + length);
					db.insert("Instances", null, row);
				}
				if (field < 0) break;
				at.add(field, interval);
			}
		}
		events.close();
	}

	private static long parseUntil(String value) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
				Integer.parseInt(value.substring(6, 8)), 23, 59, 59);
		return c.getTimeInMillis();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insertOrThrow(table(match), null, values);
		if (match == REMINDERS && values.containsKey("event_id")) {
			ContentValues alarm = new ContentValues();
			alarm.put("hasAlarm", 1);
			db.update("Events", alarm, "_id = ?", new String[] { values.getAsString("event_id") });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		return helper.getWritableDatabase().update(table(match), values, where(match, uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (match == EVENTS || match == EVENT_ID) {
			String events = "SELECT _id FROM Events WHERE " + (where(match, uri, selection) == null ? "1" : where(match, uri, selection));
			db.execSQL("DELETE FROM Attendees WHERE event_id IN (" + events + ")", selectionArgs == null ? new Object[0] : selectionArgs);
			db.execSQL("DELETE FROM Reminders WHERE event_id IN (" + events + ")", selectionArgs == null ? new Object[0] : selectionArgs);
		}
		return db.delete(table(match), where(match, uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
