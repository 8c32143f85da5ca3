package net.velrirel.framework.bulletin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.transfer.DatabaseOps;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.activesync.calendar.RecurrenceRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.NotifyCounter;

/**
 * The constructor passes the context and dbHelper straight to DatabaseOps, and every database
 * method here reaches storage through the inherited dbHelper field. The createTables,
 * upgradeTables and deleteTables hooks are overridden at the end to manage the VelrirelToDo table.
 */
public class ToDoTable extends DatabaseOps
{
	/**
	 * This table name is used in every statement and in the index definitions. Changing it changes
	 * the table that createToDoTable builds, so rows already stored under the old name are no
	 * longer read.
	 */
	public static final String VELRIREL_TODO		= "VelrirelToDo";
	
	public ToDoTable(Context context, SQLiteDatabase dbHelper) {
		super(context, dbHelper);
	}
	protected ArrayList<Appointment> todoRecords = new ArrayList<Appointment>();
    /**
     * Reads one row in the column order of the SELECT lists in this class, and every index below
     * depends on that order. A column added to one SELECT must go in the same place in all of
     * them. Index 0 is nSequence, so after a read m_key.serverId holds the row sequence, while nSyncKey
     * (index 39) lands in szRecordSyncID.
     */
    private Appointment GetToDo(Cursor cursor)
    {
    	Appointment appointment = new Appointment();

    	appointment.m_key.serverId			= cursor.getString(0);
    	appointment.nSyncType			= SyncAction.SYNC_EXISTS;
    	appointment.nType				= cursor.getInt(1);
    	appointment.nStyle				= cursor.getInt(2);
    	// dtPrevious and dtNext are stored as epoch milliseconds, written with getTime() by
    	// insertToDo and the update methods. dtStart through dtStamp are stored as "yyyy-MM-dd
    	// HH:mm:ss" text. That is why the first two are read with getLong and the rest are read as
    	// strings and parsed.
    	appointment.dtPrevious			= new Date(cursor.getLong(3));    	
    	appointment.dtNext				= new Date(cursor.getLong(4));    	
    	appointment.dtStart				= DateUtil.parseDateOrNow(cursor.getString(5), "yyyy-MM-dd HH:mm:ss");    	
    	appointment.dtEnd				= DateUtil.parseDateOrNow(cursor.getString(6), "yyyy-MM-dd HH:mm:ss");    	
    	appointment.dtTerminate			= DateUtil.parseDateOrNow(cursor.getString(7), "yyyy-MM-dd HH:mm:ss");    	
    	appointment.dtStamp				= DateUtil.parseDateOrNow(cursor.getString(8), "yyyy-MM-dd HH:mm:ss");
    	
    	// Columns 9 to 12 are read out of order here (11, 12, 10, then 9), but each field still
    	// takes its own column: nReminder 9, nBusyStatus 10, nSensitivity 11, nMeetingStatus 12.
    	appointment.nSensitivity		= cursor.getInt(11);
    	appointment.nMeetingStatus		= cursor.getInt(12);    	
    	appointment.szTimeZone			= null;    	
    	appointment.nBusyStatus			= cursor.getInt(10);    	
    	appointment.szOrganizerName		= null;
    	appointment.szOrganizerEmail	= null;
    	
    	appointment.nReminder			= cursor.getInt(9);
    	
    	appointment.mRecurrence			= new RecurrenceRule();
    	appointment.mRecurrence.frequency		= cursor.getInt(13);  	
    	// Recurrence fields live in columns whose names do not match them: count in nInteval,
    	// interval in nOccurrences, weekOfMonth in nWeekOfMonth, weekDay in nDayOfWeek, monthOfYear
    	// in nMontOfYear and dayOfMonth in nDayOfMonth. insertToDo and both update methods use
    	// the same mapping, so values survive a round trip only if all four places change
    	// together.
    	appointment.mRecurrence.interval		= cursor.getInt(15);  	
    	appointment.mRecurrence.count			= cursor.getInt(14);
    	appointment.mRecurrence.weekOfMonth		= cursor.getInt(16);
    	appointment.mRecurrence.weekDay			= cursor.getInt(17);
    	appointment.mRecurrence.monthOfYear	= cursor.getInt(18);
    	appointment.mRecurrence.dayOfMonth	= cursor.getInt(19);
    	// untilDate has no column of its own. It is parsed from column 6, the dtEnd text, so after
    	// a read it always equals dtEnd, and no write method in this class stores it.
    	appointment.mRecurrence.untilDate		= DateUtil.parseDateOrNow(cursor.getString(6), "yyyy-MM-dd HH:mm:ss");
    	// insertToDo and both update methods write subjects through StringToBase64, so the column
    	// holds encoded text and is decoded here. The idx_todo_search index on szSubject therefore
    	// indexes the encoded form.
    	appointment.szSubject 			= Base64ToString(cursor.getString(20));
    	appointment.szContent 			= cursor.getString(21);
    	appointment.szLocation			= cursor.getString(22);
    	appointment.nLatitude			= cursor.getDouble(23);
    	appointment.nLongitude			= cursor.getDouble(24);
	    	
    	// Columns szFrom and szNick (25 and 26) hold the organizer name and email. insertToDo and
    	// both update methods write them with the same pairing.
    	appointment.szOrganizerName		= cursor.getString(25);
    	appointment.szOrganizerEmail	= cursor.getString(26);
    	// The INT column nGroupID (27) is read as text into szCollectionId. AddToDo(Appointment,
    	// int) matches on this same field, and the write methods store it back into nGroupID.
    	appointment.szCollectionId		= cursor.getString(27);
    	
    	appointment.szUID				= cursor.getString(28);
    	appointment.szLinkID			= cursor.getString(29);
    	    	
    	appointment.feedNotify.count	= cursor.getInt(30);
    	appointment.feedNotify.notify	= cursor.getInt(31);
    	appointment.attachNotify.count	= cursor.getInt(32);
    	appointment.attachNotify.notify	= cursor.getInt(33);

    	appointment.nReserved = cursor.getInt(34);
    	appointment.szReserved = cursor.getString(35);
    	
    	appointment.nOrganizeID			= cursor.getInt(36);
    	appointment.nCount				= cursor.getInt(37);
    	// nSyncType is stored as the enum ordinal, and the stored number indexes
    	// SyncAction.values(). Reordering or inserting constants in SyncAction changes what
    	// existing rows mean, and a number outside the range throws
    	// ArrayIndexOutOfBoundsException.
    	appointment.nSyncType			= SyncAction.values()[cursor.getInt(38)];
    	     
    	appointment.szRecordSyncID		= cursor.getString(39);
    	// nResponseType has no column; after every read it mirrors nType.
    	appointment.nResponseType = appointment.nType;
    	
    	Log.d(".............",
    			String.format("TODOList RECORD %s (%d) -> (%s) -> %d -> %s -> %s -> (%s) -> %d", 
    		   		appointment.szSubject
    				, appointment.nType, appointment.dtStart, appointment.nOrganizeID, appointment.szUID, appointment.szLinkID, appointment.szRecordSyncID, appointment.nSyncType.ordinal()) );
    	
    	return appointment;
    }    
    /**
     * Pages rows by nSyncKey, highest first, across all organize IDs. With fromFuture true, the
     * WHERE keeps keys below syncKey, so syncKey 100 and limit 20 over keys 1..150 returns keys 99
     * down to 80. With false, it keeps keys above syncKey but still sorts descending, so LIMIT
     * keeps the largest: the same call then returns keys 150 down to 131.
     */
    public ArrayList<Appointment> GetToDoOrderList(long syncKey, int limit, boolean fromFuture)
    {
    	ArrayList<Appointment> operatorList = new ArrayList<Appointment>();
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// syncKey and limit enter the SQL text through %d, so only numbers are placed there. The
		// column list must keep the order GetToDo reads.
		final String szQuery = String.format("SELECT nSequence,nType,nStyle,dtPrevious,dtNext,dtStart,dtEnd,dtTerminate,dtStamp,nReminder,nBusyStatus,nSensitivity,nMeetingStatus,nRecurrenceType,nInteval,nOccurrences,nWeekOfMonth,nDayOfWeek,nMontOfYear,nDayOfMonth,szSubject,szContent,szLocation,nLatitude,nLongitude,szFrom,szNick,nGroupID,szUID,szLinkID,nFeedCount,nFeedNotify,nAttachCount,nAttachNotify,nReserved,szReserved,nOrganizeID,nCount,nSyncType,nSyncKey FROM %s  WHERE nSyncKey %s %d ORDER BY nSyncKey DESC LIMIT %d", 
				VELRIREL_TODO, fromFuture ? "<" : ">",syncKey, limit);
		Log.d("################", String.format("GetScheduleList: (%d) %s", limit, szQuery));
		
		Cursor cursor = db.rawQuery(szQuery, null);
		while (cursor.moveToNext())
		{
			Log.d("################", String.format("SELECT: %s", cursor.getString(1)) );
			operatorList.add(GetToDo(cursor));
		}
		
		cursor.close();
		// The handle opened above is closed before returning, as in the other query methods, so no
		// handle is held between calls.
		db.close();
		Log.d("################", String.format("GetScheduleList: %s", "..............") );
		return operatorList;
    }
    /**
     * Returns the larger of two values: the highest nSyncKey stored for organizeID, and the
     * caller's maxID. With stored keys up to 120 and maxID 150 the result is 150; with maxID 90 it
     * is 120. MAX without GROUP BY always returns exactly one row, even when no row matches, and
     * in that case the row holds NULL.
     */
    public long GetMaxSynckey(int organizeID, long maxID)
    {
    	long nSynckey = 0;
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("SELECT MAX(nSyncKey) FROM %s  WHERE nOrganizeID = %d", 
				VELRIREL_TODO, organizeID);
		Log.d("################", String.format("GetMaxSynckey: %s", szQuery));
		
		Cursor cursor = db.rawQuery(szQuery, null);
		if (cursor.moveToNext())
		{
			nSynckey = cursor.getLong(0);
		}
		
		cursor.close();
		db.close();
		Log.d("################", String.format("GetMaxSynckey: %d %d", nSynckey, maxID) );
		return Math.max(nSynckey, maxID);
    }
    /**
     * Runs the same MAX query as GetMaxSynckey but without the caller's floor, so it reports only
     * the stored maximum nSyncKey for the organize ID.
     */
    public long GetOrganizeMaxId(int organizeId)
	{
    	long organizeMaxId = 0;
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("SELECT MAX(nSyncKey) FROM %s  WHERE nOrganizeID = %d", VELRIREL_TODO, organizeId);
		Log.d("################", String.format("GetToDoGroupList: %s", szQuery));
		Cursor cursor = db.rawQuery(szQuery, null);
		if (cursor.moveToNext()) {
			organizeMaxId = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return organizeMaxId;
	}
    /**
     * Returns up to count rows whose nGroupID equals the folder value. They are ordered by
     * dtPrevious, then dtNext, newest first. nSequence breaks ties, so among rows with equal
     * timestamps the most recently inserted comes first, because AUTOINCREMENT keys only grow.
     */
    public ArrayList<Appointment> GetToDoGroupList(String folder, int count)
    {
    	ArrayList<Appointment> operatorList = new ArrayList<Appointment>();
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("SELECT nSequence,nType,nStyle,dtPrevious,dtNext,dtStart,dtEnd,dtTerminate,dtStamp,nReminder,nBusyStatus,nSensitivity,nMeetingStatus,nRecurrenceType,nInteval,nOccurrences,nWeekOfMonth,nDayOfWeek,nMontOfYear,nDayOfMonth,szSubject,szContent,szLocation,nLatitude,nLongitude,szFrom,szNick,nGroupID,szUID,szLinkID,nFeedCount,nFeedNotify,nAttachCount,nAttachNotify,nReserved,szReserved,nOrganizeID,nCount,nSyncType,nSyncKey FROM %s  WHERE nGroupID = %d ORDER BY dtPrevious DESC, dtNext DESC, nSequence DESC LIMIT %d", 
				VELRIREL_TODO, ConvertToLong(folder), count);
		
		Cursor cursor = db.rawQuery(szQuery, null);
		while (cursor.moveToNext())
		{
			operatorList.add(GetToDo(cursor));
		}
		
		cursor.close();
		db.close();
		
		return operatorList;
    }
    /**
     * Uses the same ordering as the folder-only overload, further filtered by dtTerminate.
     * dtTerminate is stored as fixed-width "yyyy-MM-dd HH:mm:ss" text, so comparing it as a string
     * against the date formatted the same way orders it by time. With forward true, rows ending at
     * or before date are kept; with false, rows ending after it.
     */
    public ArrayList<Appointment> GetToDoGroupList(Date date, String folder, int count, boolean forward)
    {
    	ArrayList<Appointment> operatorList = new ArrayList<Appointment>();
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("SELECT nSequence,nType,nStyle,dtPrevious,dtNext,dtStart,dtEnd,dtTerminate,dtStamp,nReminder,nBusyStatus,nSensitivity,nMeetingStatus,nRecurrenceType,nInteval,nOccurrences,nWeekOfMonth,nDayOfWeek,nMontOfYear,nDayOfMonth,szSubject,szContent,szLocation,nLatitude,nLongitude,szFrom,szNick,nGroupID,szUID,szLinkID,nFeedCount,nFeedNotify,nAttachCount,nAttachNotify,nReserved,szReserved,nOrganizeID,nCount,nSyncType,nSyncKey FROM %s  WHERE dtTerminate %s '%s' AND nGroupID = %d ORDER BY dtPrevious DESC, dtNext DESC, nSequence DESC LIMIT %d", 
				VELRIREL_TODO, forward ? "<=" : ">", DateUtil.formatDateNoLocale(date, "yyyy-MM-dd HH:mm:ss"),ConvertToLong(folder), count);
		
		Cursor cursor = db.rawQuery(szQuery, null);
		while (cursor.moveToNext())
		{
			operatorList.add(GetToDo(cursor));
		}
		
		cursor.close();
		db.close();
		
		return operatorList;
    }
    /**
     * Applies the same dtTerminate filter and ordering as GetToDoGroupList(Date, ...) but without
     * the group condition, so rows from every group are candidates.
     */
    public ArrayList<Appointment> GetToDoList(Date date, int count, boolean forward)
    {
    	ArrayList<Appointment> operatorList = new ArrayList<Appointment>();
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("SELECT nSequence,nType,nStyle,dtPrevious,dtNext,dtStart,dtEnd,dtTerminate,dtStamp,nReminder,nBusyStatus,nSensitivity,nMeetingStatus,nRecurrenceType,nInteval,nOccurrences,nWeekOfMonth,nDayOfWeek,nMontOfYear,nDayOfMonth,szSubject,szContent,szLocation,nLatitude,nLongitude,szFrom,szNick,nGroupID,szUID,szLinkID,nFeedCount,nFeedNotify,nAttachCount,nAttachNotify,nReserved,szReserved,nOrganizeID,nCount,nSyncType,nSyncKey FROM %s  WHERE dtTerminate %s '%s' ORDER BY dtPrevious DESC, dtNext DESC, nSequence DESC LIMIT %d", 
				VELRIREL_TODO, forward ? "<=" : ">",  DateUtil.formatDateNoLocale(date, "yyyy-MM-dd HH:mm:ss"),count);
		Log.d("################", String.format("GetScheduleList: (%d) %s", count, szQuery));
		
		Cursor cursor = db.rawQuery(szQuery, null);
		while (cursor.moveToNext())
		{
			Log.d("################", String.format("SELECT: %s", cursor.getString(1)) );
			operatorList.add(GetToDo(cursor));
		}

		cursor.close();
		db.close();
		Log.d("################", String.format("GetScheduleList: %s", "..............") );
		return operatorList;
    }
    /**
     * Looks up one row by its primary key, nSequence, after ConvertToLong turns the text into a
     * number. Returns null when no row has that sequence. The record returned carries that
     * sequence again in m_key.serverId, which is the form the update methods match on.
     */
    public Appointment selectToDo(String nSequence)
    {
    	Appointment appointment = null;
    	RestSyncClient.GetFolderKey(nSequence);
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("SELECT nSequence,nType,nStyle,dtPrevious,dtNext,dtStart,dtEnd,dtTerminate,dtStamp,nReminder,nBusyStatus,nSensitivity,nMeetingStatus,nRecurrenceType,nInteval,nOccurrences,nWeekOfMonth,nDayOfWeek,nMontOfYear,nDayOfMonth,szSubject,szContent,szLocation,nLatitude,nLongitude,szFrom,szNick,nGroupID,szUID,szLinkID,nFeedCount,nFeedNotify,nAttachCount,nAttachNotify,nReserved,szReserved,nOrganizeID,nCount,nSyncType,nSyncKey FROM %s  WHERE nSequence = %d", 
				VELRIREL_TODO, ConvertToLong(nSequence));		
		Cursor cursor = db.rawQuery(szQuery, null);
		if (cursor.moveToNext())
		{
			appointment = GetToDo(cursor);
		}
    
		cursor.close();
		db.close();
		
        return appointment;
    }    
    /**
     * Returns the first row whose szUID matches, or null when none does. The query has no ORDER
     * BY, so when several rows share a UID, which one comes back is not fixed. String.valueOf
     * turns a null UID into the text "null" before binding.
     */
    public Appointment selectToDoRecord(String szUID)
    {		
    	Appointment appointment = null;
    	SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery 
			= String.format("SELECT nSequence,nType,nStyle,dtPrevious,dtNext,dtStart,dtEnd,dtTerminate,dtStamp,nReminder,nBusyStatus,nSensitivity,nMeetingStatus,nRecurrenceType,nInteval,nOccurrences,nWeekOfMonth,nDayOfWeek,nMontOfYear,nDayOfMonth,szSubject,szContent,szLocation,nLatitude,nLongitude,szFrom,szNick,nGroupID,szUID,szLinkID,nFeedCount,nFeedNotify,nAttachCount,nAttachNotify,nReserved,szReserved,nOrganizeID,nCount,nSyncType,nSyncKey FROM %s  WHERE szUID = ?"
			, VELRIREL_TODO);
		Log.d("################", String.format("selectTimeTable: %s", szQuery));
		// The UID is bound as an argument so quotes in it cannot alter the query
		Cursor cursor = db.rawQuery(szQuery, new String[] { String.valueOf(szUID) });		
		if (cursor.moveToNext())
		{
			appointment = GetToDo(cursor);
		}
		
		cursor.close();
		db.close();
		
		return appointment;
    }
    /**
     * Deletes by primary key with the sequence text bound as an argument. A sequence that matches
     * no row leaves the table unchanged and raises no error.
     */
    public void deleteToDo(String nSequence)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		String szQuery = String.format("DELETE FROM %s WHERE nSequence = ?;", VELRIREL_TODO);
		db.execSQL(szQuery, new Object[] { nSequence });
		
		db.close();
    }
    /**
     * Deletes every row in the given group whose nReserved equals nReserve. This is the same
     * column pair that idx_todo_terminate indexes and that AddToDo(Appointment, int) matches on.
     */
    public void deleteToDo(String szGroup, int nReserve)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		String szQuery = String.format("DELETE FROM %s WHERE nGroupID = ? AND nReserved = %d;", VELRIREL_TODO, nReserve);
		db.execSQL(szQuery, new Object[] { szGroup });
		
		db.close();
    }
	/**
	 * Returns the nSequence of a row with this sync key and organize ID, or 0 when none exists; 0
	 * can mean "absent" because AUTOINCREMENT keys start at 1. The bound text is compared with the
	 * INT column nSyncKey, and SQLite applies the column's integer affinity to the text when it
	 * looks numeric.
	 */
	public long IsExistToDo(String szSyncKey, int organizeID)
    {
		long nSequence = 0;
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();		
		final String szQuery = String.format("SELECT nSequence FROM %s WHERE nSyncKey = ? AND nOrganizeID = %d", VELRIREL_TODO, organizeID);
		Log.d("SQLiteDatabase", "CREATE TABLE ToDo IsExistToDo:" + szQuery);
		Cursor cursor = db.rawQuery(szQuery, new String[] { String.valueOf(szSyncKey) });		
		if (cursor.moveToNext())
		{
			nSequence = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return nSequence;
    }
	// Updates the row that already has this sync key, otherwise inserts a new one
	public long AddToDo(Appointment appointment)
    {
		// Returns the new row ID after an insert and 0 after an update. An empty m_key.serverId skips
		// the lookup and always inserts.
		Log.d("..................", String.format("QUERY INSERT %d -> %s", 1, appointment.szUID) );
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		Log.d("..................", String.format("QUERY INSERT %d -> %s", 2, appointment.szUID) );
		long result = 0;
		// The lookup matches m_key.serverId against nSyncKey within the record's nOrganizeID, the
		// same query as IsExistToDo. A record that came from GetToDo carries its nSequence in
		// serverId rather than a sync key, so it is looked up by that number.
		if (StringUtils.isEmpty(appointment.m_key.serverId) == false)
		{
			final String szQuery = String.format("SELECT nSequence FROM %s WHERE nSyncKey = ? AND nOrganizeID = %d", VELRIREL_TODO, appointment.nOrganizeID);
			Log.d("..................", String.format("QUERY INSERT %d -> %s", 3, szQuery) );
			Cursor cursor = db.rawQuery(szQuery, new String[] { appointment.m_key.serverId });
			Log.d("..................", String.format("QUERY INSERT %d -> %s", 4, szQuery) );
			if (cursor.moveToNext())
			{
				result = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			Log.d("..................", String.format("QUERY INSERT %s -> %d -> %s", szQuery, result, appointment.szUID) );
		}
		// A result of 0 means no row matched, since sequences start at 1. insertToDo then stores
		// the current serverId as the new row's nSyncKey and returns the row ID.
		if (result == 0)
		{
			return insertToDo(appointment);
		}
		// updateToDoRecord matches on nSequence through m_key.serverId, so the key is switched from the
		// sync key to the row sequence before the call. nSyncKey is then rewritten from
		// szRecordSyncID, not from the key the lookup used.
		appointment.m_key.serverId = String.format("%d", result);
		updateToDoRecord(appointment);
		Log.d("..................", String.format("QUERY INSERT %s -> %d -> %s -> %s", "0", 0, appointment.szSubject, appointment.szUID) );
		return 0;
	}
	// Updates the row that already has this group and reserved value, otherwise inserts a new one
	public long AddToDo(Appointment appointment, int nGroupID)
    {
		Log.d("..................", String.format("QUERY INSERT %d -> %s", 1, appointment.szUID) );
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		Log.d("..................", String.format("QUERY INSERT %d -> %s", 2, appointment.szUID) );
		long result = 0;
		// Follows the same insert-or-update flow as AddToDo(Appointment), but matches differently.
		// szCollectionId is compared with the nGroupID column, and the nGroupID argument with the
		// nReserved column, within the record's nOrganizeID. An empty szCollectionId skips the
		// lookup and always inserts. Returns the new row ID after an insert and 0 after an update.
		if (StringUtils.isEmpty(appointment.szCollectionId) == false)
		{
			final String szQuery = String.format("SELECT nSequence FROM %s WHERE nGroupID = ? AND nReserved = %d AND nOrganizeID = %d", VELRIREL_TODO, nGroupID, appointment.nOrganizeID);
			Log.d("..................", String.format("QUERY INSERT %d -> %s", 3, szQuery) );
			Cursor cursor = db.rawQuery(szQuery, new String[] { appointment.szCollectionId });
			Log.d("..................", String.format("QUERY INSERT %d -> %s", 4, szQuery) );
			if (cursor.moveToNext())
			{
				result = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			Log.d("..................", String.format("QUERY INSERT %s -> %d -> %s", szQuery, result, appointment.szUID) );
		}
		if (result == 0)
		{
			return insertToDo(appointment);
		}
		// As in the other overload, serverId is switched to the found sequence before
		// updateToDoRecord. That method leaves dtPrevious, dtNext and dtTerminate as stored and
		// writes szRecordSyncID into nSyncKey.
		appointment.m_key.serverId = String.format("%d", result);
		updateToDoRecord(appointment);
		Log.d("..................", String.format("QUERY INSERT %s -> %d -> %s -> %s", "0", 0, appointment.szSubject, appointment.szUID) );
		return 0;
	}
	/**
	 * Rewrites every column but nSequence, including dtPrevious, dtNext and dtTerminate. The %d
	 * and %f arguments follow the order of the placeholders, and bindArgs follows the order of the
	 * ? marks, with m_key.serverId last for WHERE nSequence.
	 */
	public void updateToDo(Appointment appointment)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Locale.US keeps %f writing a dot as the decimal separator; under a locale that uses a
		// comma, the coordinates would break the SET list. %f also rounds to six decimals, so a
		// latitude of 37.12345678 is stored as 37.123457.
		final String szQuery = String.format(Locale.US,
				"UPDATE %s SET " +
				"nType=%d,nStyle=%d,dtPrevious=%d,dtNext=%d,dtStart=?,dtEnd=?,dtTerminate=?,dtStamp=?,nReminder=%d,nBusyStatus=%d,nSensitivity=%d,nMeetingStatus=%d,nRecurrenceType=%d,nInteval=%d,nOccurrences=%d,nWeekOfMonth=%d,nDayOfWeek=%d,nMontOfYear=%d,nDayOfMonth=%d,szSubject=?,szContent=?,szLocation=?,nLatitude=%f,nLongitude=%f,szFrom=?,szNick=?,nGroupID=?,szUID=?,szLinkID=?,nFeedCount=%d,nFeedNotify=%d,nAttachCount=%d,nAttachNotify=%d,nReserved=%d,szReserved=?,nOrganizeID=%d,nCount=%d,nSyncType=%d,nSyncKey=? WHERE nSequence = ?", 
				VELRIREL_TODO, appointment.nType, appointment.nStyle, appointment.dtPrevious.getTime(), appointment.dtNext.getTime()
				, appointment.nReminder, appointment.nBusyStatus, appointment.nSensitivity, appointment.nMeetingStatus, appointment.mRecurrence.frequency, appointment.mRecurrence.count, appointment.mRecurrence.interval, appointment.mRecurrence.weekOfMonth, appointment.mRecurrence.weekDay, appointment.mRecurrence.monthOfYear, appointment.mRecurrence.dayOfMonth, appointment.nLatitude, appointment.nLongitude
				, appointment.feedNotify.count, appointment.feedNotify.notify, appointment.attachNotify.count, appointment.attachNotify.notify
				, appointment.nReserved, appointment.nOrganizeID, appointment.nCount, appointment.nSyncType.ordinal());
		// szRecordSyncID fills nSyncKey, the column GetToDo reads it from, so a record read and
		// written back keeps its sync key. String.valueOf turns a null szReserved into the text
		// "null", while szCollectionId and szRecordSyncID are bound as they are.
		final Object[] bindArgs = new Object[] {
				DateUtil.formatDateNoLocale(appointment.dtStart, "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDateNoLocale(appointment.dtEnd, "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDateNoLocale(appointment.dtTerminate, "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDateNoLocale(appointment.dtStamp, "yyyy-MM-dd HH:mm:ss")
				, StringToBase64(appointment.szSubject), StringNotNull(appointment.szContent), StringNotNull(appointment.szLocation)
				, StringNotNull(appointment.szOrganizerName), StringNotNull(appointment.szOrganizerEmail), appointment.szCollectionId, StringNotNull(appointment.szUID), StringNotNull(appointment.szLinkID)
				, String.valueOf(appointment.szReserved), appointment.szRecordSyncID, appointment.m_key.serverId };
		// If no row has that nSequence, the UPDATE changes nothing and raises no error.
		db.execSQL(szQuery, bindArgs);
		db.close();
		Log.d("################", String.format("#### ToDoList TODO %s ####", szQuery) );
    }	
	/**
	 * Runs the same statement as updateToDo minus dtPrevious, dtNext and dtTerminate, so those
	 * three columns keep their stored values and both AddToDo overloads leave them untouched.
	 * Apart from insertToDo and updateToDo, these columns change only through
	 * updateToDoCheckAndRevision, updateToDoCheck and updateToDoRevision.
	 */
	public void updateToDoRecord(Appointment appointment)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format(Locale.US,
				"UPDATE %s SET " +
				"nType=%d,nStyle=%d,dtStart=?,dtEnd=?,dtStamp=?,nReminder=%d,nBusyStatus=%d,nSensitivity=%d,nMeetingStatus=%d,nRecurrenceType=%d,nInteval=%d,nOccurrences=%d,nWeekOfMonth=%d,nDayOfWeek=%d,nMontOfYear=%d,nDayOfMonth=%d,szSubject=?,szContent=?,szLocation=?,nLatitude=%f,nLongitude=%f,szFrom=?,szNick=?,nGroupID=?,szUID=?,szLinkID=?,nFeedCount=%d,nFeedNotify=%d,nAttachCount=%d,nAttachNotify=%d,nReserved=%d,szReserved=?,nOrganizeID=%d,nCount=%d,nSyncType=%d,nSyncKey=? WHERE nSequence = ?", 
				VELRIREL_TODO, appointment.nType, appointment.nStyle
				, appointment.nReminder, appointment.nBusyStatus, appointment.nSensitivity, appointment.nMeetingStatus, appointment.mRecurrence.frequency, appointment.mRecurrence.count, appointment.mRecurrence.interval, appointment.mRecurrence.weekOfMonth, appointment.mRecurrence.weekDay, appointment.mRecurrence.monthOfYear, appointment.mRecurrence.dayOfMonth, appointment.nLatitude, appointment.nLongitude
				, appointment.feedNotify.count, appointment.feedNotify.notify, appointment.attachNotify.count, appointment.attachNotify.notify
				, appointment.nReserved, appointment.nOrganizeID, appointment.nCount, appointment.nSyncType.ordinal());
		// There are three dates here, not four, because dtTerminate is left out of both the SET
		// list and bindArgs. The two must stay aligned, or every later value shifts into the wrong
		// column.
		final Object[] bindArgs = new Object[] {
				DateUtil.formatDateNoLocale(appointment.dtStart, "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDateNoLocale(appointment.dtEnd, "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDateNoLocale(appointment.dtStamp, "yyyy-MM-dd HH:mm:ss")
				, StringToBase64(appointment.szSubject), StringNotNull(appointment.szContent), StringNotNull(appointment.szLocation)
				, StringNotNull(appointment.szOrganizerName), StringNotNull(appointment.szOrganizerEmail), appointment.szCollectionId, StringNotNull(appointment.szUID), StringNotNull(appointment.szLinkID)
				, String.valueOf(appointment.szReserved), appointment.szRecordSyncID, appointment.m_key.serverId };
		db.execSQL(szQuery, bindArgs);
		db.close();
		Log.d("################", String.format("#### ToDoList RECORD %s ####", szQuery) );
    }	
	/**
	 * Sets dtPrevious and dtNext inline as epoch milliseconds and dtTerminate as bound formatted
	 * text, matching how GetToDo reads each column. A null previous or next throws
	 * NullPointerException in getTime() before any statement runs.
	 */
	public void updateToDoCheckAndRevision(String nSequence, Date previous, Date next, Date terminate)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("UPDATE %s SET dtPrevious=%d, dtNext=%d, dtTerminate = ? WHERE nSequence= ?", 
				VELRIREL_TODO, previous.getTime(), next.getTime());
		db.execSQL(szQuery, new Object[] { DateUtil.formatDateNoLocale(terminate, "yyyy-MM-dd HH:mm:ss"), nSequence });
		db.close();
    }
	/**
	 * Changes only dtTerminate, the column the date-filtered list queries compare against. This
	 * can move a row between the results of forward and backward calls.
	 */
	public void updateToDoCheck(String nSequence, Date terminate)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("UPDATE %s SET dtTerminate=? WHERE nSequence= ?", 
				VELRIREL_TODO);
		db.execSQL(szQuery, new Object[] { DateUtil.formatDateNoLocale(terminate, "yyyy-MM-dd HH:mm:ss"), nSequence });
		db.close();
		Log.d("################", String.format("#### %s ####", szQuery));
    }
	/**
	 * Changes only dtPrevious and dtNext, the leading sort keys of the list queries. A row's
	 * position in GetToDoGroupList and GetToDoList results moves with them.
	 */
	public void updateToDoRevision(String nSequence, Date previous, Date next)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("UPDATE %s SET dtPrevious=%d, dtNext=%d WHERE nSequence= ?", 
				VELRIREL_TODO, previous.getTime(), next.getTime());
		db.execSQL(szQuery, new Object[] { nSequence });
		db.close();
    }
	/**
	 * Overwrites the four notification counters in one statement. The counts are formatted inline
	 * with %d, and the sequence is bound.
	 */
	public void updateNotify(String nSequence, NotifyCounter feedNotify, NotifyCounter attachNotify)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("UPDATE %s SET nFeedCount= %d,nFeedNotify= %d,nAttachCount= %d,nAttachNotify= %d WHERE nSequence= ?", 
				VELRIREL_TODO, feedNotify.count, feedNotify.notify, attachNotify.count, attachNotify.notify);		
		db.execSQL(szQuery, new Object[] { nSequence });
		db.close();
    }
	/**
	 * Moves a row to another group by rewriting nGroupID. The group text is bound, and SQLite
	 * stores it under the column's INT affinity.
	 */
	public void updateToDoGroup(String nSequence, String szGroupID)
    {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final String szQuery = String.format("UPDATE %s SET nGroupID=? WHERE nSequence= ?", VELRIREL_TODO);
		db.execSQL(szQuery, new Object[] { szGroupID, nSequence });
		db.close();
    }
	/**
	 * Inserts a row and returns its row ID, or -1 when SQLiteDatabase.insert fails. On entry
	 * m_key.serverId holds the sync key, which goes to nSyncKey. On return it holds the new row ID as
	 * text with parentId "0", the form the update methods expect.
	 */
	public long insertToDo(Appointment appointment)
    {
		Log.d("..........", String.format("INSERT %s", appointment.szCollectionId) );
		SQLiteDatabase db = this.dbHelper.getWritableDatabase(); 
		Log.d("..........", String.format("1INSERT %s", appointment.szCollectionId) );
		ContentValues row = new ContentValues();
		Log.d("..........", String.format("2INSERT %s", appointment.szCollectionId) );
		row.put("nType", appointment.nType);
		row.put("nStyle", appointment.nStyle);
		Log.d("..........", String.format("1INSERT %s", appointment.szCollectionId) );
		row.put("dtPrevious", appointment.dtPrevious.getTime());
		Log.d("..........", String.format("2INSERT %s", appointment.szCollectionId) );
		row.put("dtNext", appointment.dtNext.getTime());
		Log.d("..........", String.format("3INSERT %s", appointment.szCollectionId) );
		row.put("dtStart", DateUtil.formatDateNoLocale(appointment.dtStart, "yyyy-MM-dd HH:mm:ss"));
		Log.d("..........", String.format("4INSERT %s", appointment.szCollectionId) );
		row.put("dtEnd", DateUtil.formatDateNoLocale(appointment.dtEnd, "yyyy-MM-dd HH:mm:ss"));
		Log.d("..........", String.format("5INSERT %s", appointment.szCollectionId) );
		row.put("dtTerminate", DateUtil.formatDateNoLocale(appointment.dtTerminate, "yyyy-MM-dd HH:mm:ss"));
		Log.d("..........", String.format("6INSERT %s", appointment.szCollectionId) );
		row.put("dtStamp", DateUtil.formatDateNoLocale(appointment.dtStamp, "yyyy-MM-dd HH:mm:ss"));
		row.put("nReminder", appointment.nReminder);
		row.put("nBusyStatus", appointment.nBusyStatus);
		row.put("nSensitivity", appointment.nSensitivity);
		row.put("nMeetingStatus", appointment.nMeetingStatus);
		
		Log.d("..........", String.format("4INSERT %s", appointment.szCollectionId) );
		row.put("nRecurrenceType", appointment.mRecurrence.frequency);
		row.put("nInteval", appointment.mRecurrence.count);
		row.put("nOccurrences", appointment.mRecurrence.interval);
		row.put("nWeekOfMonth", appointment.mRecurrence.weekOfMonth);
		row.put("nDayOfWeek", appointment.mRecurrence.weekDay);
		row.put("nMontOfYear", appointment.mRecurrence.monthOfYear);
		row.put("nDayOfMonth", appointment.mRecurrence.dayOfMonth);			
		// Unlike the update methods, this method puts content, location, organizer, UID and link
		// without StringNotNull, so a null field becomes NULL in the row.
		row.put("szSubject", StringToBase64(appointment.szSubject));
		row.put("szContent", appointment.szContent);
		row.put("szLocation", appointment.szLocation);
		row.put("nLatitude", appointment.nLatitude);				
		row.put("nLongitude", appointment.nLongitude);
		row.put("szFrom", appointment.szOrganizerName);
		row.put("szNick", appointment.szOrganizerEmail);
		
		// szCollectionId text goes into the INT column nGroupID, where SQLite stores numeric text
		// as an integer. The group queries, deleteToDo(String, int) and AddToDo(Appointment, int)
		// all compare against this value.
		row.put("nGroupID", appointment.szCollectionId);
		
		row.put("szUID", appointment.szUID);
		row.put("szLinkID", appointment.szLinkID);
		
		row.put("nFeedCount", appointment.feedNotify.count);
		row.put("nFeedNotify", appointment.feedNotify.notify);
		row.put("nAttachCount", appointment.attachNotify.count);
		row.put("nAttachNotify", appointment.attachNotify.notify);

		row.put("nReserved", appointment.nReserved);
		row.put("szReserved", appointment.szReserved);
		
		row.put("nOrganizeID", appointment.nOrganizeID);
		row.put("nCount", appointment.nCount);
		row.put("nSyncType", appointment.nSyncType.ordinal());
		// szRecordSyncID is not written here; nSyncKey comes from serverId. After an insert,
		// GetToDo therefore reports this serverId value as szRecordSyncID.
		row.put("nSyncKey", ConvertToLong(appointment.m_key.serverId));
		
		long rowid = db.insert(VELRIREL_TODO, null , row);
		db.close();
		Log.d("............", String.format("ToDOList insertTimeTable : %d (%s) %s", rowid, appointment.szRecordSyncID, appointment.szUID) );
		// When insert fails and returns -1, serverId becomes "-1". No AUTOINCREMENT row has that
		// sequence, so later updates through this record change nothing.
		appointment.m_key.serverId = String.format("%d", rowid);
		appointment.m_key.parentId = String.format("%d", 0);
		return rowid;
    }	
	/**
	 * Keeps at most one queued entry per key: the first earlier entry with this key is dropped and
	 * the new one goes to the back. A queued create stays a create unless the record is being
	 * deleted, so the record is still created when it is pulled.
	 */
	public void ToDoPush(Appointment appointment, SyncAction ePush)
    {
		boolean keepCreate = false;
		// The loop stops at the first entry whose key matches, so the rule of one entry per key
		// holds only while every push of a full record goes through this method.
		for (int i = 0; i < todoRecords.size(); i++)
		{
			if (StringUtils.isEqualOrBothEmpty(todoRecords.get(i).m_key.serverId, appointment.m_key.serverId))
			{				
				keepCreate = ePush != SyncAction.SYNC_DELETE && todoRecords.get(i).nSyncType == SyncAction.SYNC_CREATE;
				todoRecords.remove(i);
				break;
			}
		}

		// Example: the queue holds key "5" as SYNC_CREATE. Pushing "5" with SYNC_EXISTS drops the
		// old entry, keepCreate is true, and the new entry is queued as a create. Pushing with
		// SYNC_DELETE instead leaves keepCreate false, and the entry takes SYNC_DELETE unless the
		// pushed appointment already says SYNC_CREATE, which this branch never overwrites.
		if (keepCreate)
		{
			appointment.nSyncType = SyncAction.SYNC_CREATE;
		}
		else if (appointment.nSyncType != SyncAction.SYNC_CREATE)
		{			
			appointment.nSyncType = ePush;
		}		
		todoRecords.add(appointment);
    }
	/**
	 * Changes the action of an entry already queued without moving it or its place in the queue.
	 * Only the first match is changed. When no entry matches, nothing is queued and the call has
	 * no effect.
	 */
	public void ToDoPush(String szEventID, SyncAction ePush)
    {
		for (int i = 0; i < todoRecords.size(); i++)
		{
			if (StringUtils.isEqualOrBothEmpty(todoRecords.get(i).m_key.serverId, szEventID) == false)
			{
				continue;
			}						
			SyncRecord ptSchedule = todoRecords.get(i);
			// A pending create keeps its type unless the record is being deleted
			if (ePush == SyncAction.SYNC_DELETE
				|| ptSchedule.nSyncType != SyncAction.SYNC_CREATE)
			{
				ptSchedule.nSyncType = ePush;	
			}			
			break;
		}
    }
	public int ToDoCount()
    {
		return todoRecords.size();
    }
	/**
	 * Takes the oldest entry at index 0 and removes it, returning null on an empty queue so
	 * callers can loop until null. ArrayList.remove(0) shifts every remaining entry, so each pull
	 * costs time linear in the queue length.
	 */
	public Appointment ToDoPull()
    {
		if (todoRecords.size() == 0)
		{
			return null;
		}
		
		Appointment ptRecord = todoRecords.get(0);
		todoRecords.remove(0);
		return ptRecord;
    }
	/**
	 * Empties only the in-memory queue; rows in the table are not touched.
	 */
	public void ToDoClear()
    {
		todoRecords.clear();
    }
	
    @Override
	public void createTables(SQLiteDatabase dbHelper) {
		createToDoTable(dbHelper);
	}
    @Override
	public void upgradeTables(SQLiteDatabase dbHelper) {
		deleteIndex(dbHelper, "idx_todo_velrirel");
		deleteIndex(dbHelper, "idx_todo_search");
		deleteIndex(dbHelper, "idx_todo_terminate");
		deleteIndex(dbHelper, "idx_todo_organize");
		deleteIndex(dbHelper, "idx_todo_uid");
		deleteTable(dbHelper, VELRIREL_TODO);
		createToDoTable(dbHelper);
	}
    @Override
	public void deleteTables(SQLiteDatabase dbHelper) {
		deleteIndex(dbHelper, "idx_todo_velrirel");
		deleteIndex(dbHelper, "idx_todo_search");
		deleteIndex(dbHelper, "idx_todo_terminate");
		deleteIndex(dbHelper, "idx_todo_organize");
		deleteIndex(dbHelper, "idx_todo_uid");
		deleteTable(dbHelper, VELRIREL_TODO);
	}
    /**
     * Builds the table and six indexes inside one try block. If any statement throws, for example
     * because the table already exists, the error is logged, the remaining statements are skipped,
     * and the caller sees no exception.
     */
    public void createToDoTable(SQLiteDatabase dbHelper)
    {
    	final String szQuery 
		= String.format("CREATE TABLE %s (nSequence INTEGER PRIMARY KEY autoincrement, nType INT NOT NULL, nStyle INT NOT NULL, dtPrevious DATETIME NOT NULL," +
				"dtNext DATETIME NOT NULL,dtStart DATETIME NOT NULL,dtEnd DATETIME NOT NULL,dtTerminate DATETIME NOT NULL,dtStamp DATETIME NOT NULL,nReminder INT," +
				" nBusyStatus INT, nSensitivity INT, nMeetingStatus INT, nRecurrenceType INT, nInteval INT, nOccurrences INT, nWeekOfMonth INT, nDayOfWeek INT, nMontOfYear INT," +
				" nDayOfMonth INT, szSubject TEXT, szContent TEXT, szLocation TEXT," +
				" nLatitude REAL, nLongitude REAL, nGroupID INT, szFrom TEXT, szNick TEXT, szCategory TEXT," +
				" szUID TEXT, szLinkID TEXT," +
				" nFeedCount INT, nFeedNotify INT, nAttachCount INT, nAttachNotify INT, nReserved INT, szReserved TEXT," +				
				"nOrganizeID INT, nCount INT, nSyncType INT, nSyncKey INT);", VELRIREL_TODO);
		try {		
			dbHelper.execSQL(szQuery);
			dbHelper.execSQL("CREATE INDEX idx_todo_search ON " + VELRIREL_TODO +"(szSubject);");
			dbHelper.execSQL("CREATE INDEX idx_todo_order ON " + VELRIREL_TODO +"(nType,dtPrevious,dtNext);");
			dbHelper.execSQL("CREATE INDEX idx_todo_velrirel ON " + VELRIREL_TODO +"(nType,dtStart,dtEnd,dtTerminate);");
			// idx_todo_terminate covers (nGroupID, nReserved), the pair used by deleteToDo(String,
			// int) and AddToDo(Appointment, int). idx_todo_organize covers (nOrganizeID,
			// nSyncKey), used by IsExistToDo, AddToDo(Appointment) and the max-key queries.
			dbHelper.execSQL("CREATE INDEX idx_todo_terminate ON " + VELRIREL_TODO +"(nGroupID, nReserved);");		
			dbHelper.execSQL("CREATE INDEX idx_todo_organize ON " + VELRIREL_TODO +"(nOrganizeID, nSyncKey);");		
			dbHelper.execSQL("CREATE INDEX idx_todo_uid ON " + VELRIREL_TODO +"(szUID);");	
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("SQLiteDatabase", "CREATE TABLE ToDo:" + e.getMessage());
		}
    }
}
