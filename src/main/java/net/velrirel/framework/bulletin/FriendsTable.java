/*
 * Stores friend contacts in a SQLite table and reads them back as Contact objects, with GetRecord
 * turning each row into a Contact. Most methods open the writable database from the inherited
 * helper, run one query or write, and close it again. A row is matched by szNickName when the
 * contact's serverId passes the email check, and by szClientID, taken from parentId, otherwise.
 * Contacts that have neither are skipped without touching the database. The write methods use the
 * sync key and status to choose which columns to overwrite, and the schema hooks create, drop and
 * recreate the table alongside the superclass tables.
 */
package net.velrirel.framework.bulletin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.transfer.DatabaseOps;
import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import app.util.DateUtil;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * Every SELECT that feeds GetRecord must list szNickName, szFullName, szClientID, nFriendID,
 * dtRevision, nStatus, nImageSync, nSyncKey in that order, because GetRecord reads by position.
 */
public class FriendsTable extends DatabaseOps {
	/**
	 * Table name used in every SQL string and schema statement in this class.
	 */
	public static final String VELRIREL_FRIENDS = "Friends";

	public FriendsTable(Context context, SQLiteDatabase appDatabase, String dbName) {
		super(context, appDatabase, dbName);
	}

	/**
	 * Returns all rows sorted by full name; an empty table yields an empty list, not null.
	 */
	public ArrayList<Contact> GetFriendsList() {
		ArrayList<Contact> tItems = new ArrayList<Contact>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor dbCursor = db.rawQuery("SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM " + VELRIREL_FRIENDS + " ORDER BY szFullName ASC", null);
		while (dbCursor.moveToNext()) {
			Contact cont;
			cont = GetRecord(dbCursor);
			tItems.add(cont);
		}
		dbCursor.close();
		db.close();
		return tItems;
	}

	/**
	 * Substring search on full name: the key is wrapped in % and bound as a parameter, so "ann"
	 * matches "Joanne"; a % or _ inside the key acts as a wildcard.
	 */
	public ArrayList<Contact> GetFriendsList(String searchkey) {
		ArrayList<Contact> tItems = new ArrayList<Contact>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String select = "SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM " + VELRIREL_FRIENDS
				+ " WHERE szFullName LIKE ? ORDER BY szFullName ASC";
		Cursor dbCursor = db.rawQuery(select, new String[] { "%" + searchkey + "%" });
		while (dbCursor.moveToNext()) {
			Contact cont;
			cont = GetRecord(dbCursor);
			tItems.add(cont);
		}
		dbCursor.close();
		db.close();
		return tItems;
	}

	/**
	 * Lists only rows with a positive nSyncKey. A statusLevel above zero also requires nStatus >=
	 * statusLevel, so 2 keeps statuses 2, 3 and up, while zero or a negative value drops the
	 * status filter.
	 */
	public ArrayList<Contact> GetMemberRegisterList(int statusLevel) {
		ArrayList<Contact> tItems = new ArrayList<Contact>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String select;
		if (statusLevel > 0) {
			// statusLevel is an int formatted with %d, so only a number is placed into the SQL
			// text.
			select = String
					.format("SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM "
							+ VELRIREL_FRIENDS + " WHERE nSyncKey > 0 AND nStatus >= %d ORDER BY szFullName ASC", statusLevel);
		} else {
			select = "SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM "
					+ VELRIREL_FRIENDS + " WHERE nSyncKey > 0 ORDER BY szFullName ASC";
		}
		Cursor dbCursor = db.rawQuery(select, null);
		while (dbCursor.moveToNext()) {
			Contact cont;
			cont = GetRecord(dbCursor);
			tItems.add(cont);
		}
		dbCursor.close();
		db.close();
		return tItems;
	}

	/**
	 * Same name search as GetFriendsList(String), limited to rows with a positive nSyncKey and
	 * with no status filter.
	 */
	public ArrayList<Contact> GetMemberRegisterList(String searchkey) {
		ArrayList<Contact> tItems = new ArrayList<Contact>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String select = "SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM "
				+ VELRIREL_FRIENDS + " WHERE szFullName LIKE ? AND nSyncKey > 0 ORDER BY szFullName ASC";
		Cursor dbCursor = db.rawQuery(select, new String[] { "%" + searchkey + "%" });
		while (dbCursor.moveToNext()) {
			Contact cont;
			cont = GetRecord(dbCursor);
			tItems.add(cont);
		}
		dbCursor.close();
		db.close();
		return tItems;
	}

	/**
	 * Reads the cursor's current row by position, moving col forward after each read; the caller
	 * must have positioned the cursor on a row selected with the eight columns in the standard
	 * order.
	 */
	public Contact GetRecord(Cursor dbCursor) {
		int col = 0;
		Contact cont = new Contact();
		cont.m_key.serverId = dbCursor.getString(col++);
		// The nickname and the server id both come from szNickName.
		cont.nickName = cont.m_key.serverId;
		cont.fullName = dbCursor.getString(col++);
		// The nickname is also stored as the contact's only email entry, since each call builds a
		// new Contact.
		PhoneEntry em = new PhoneEntry();
		em.type = PhoneType.EMAIL_ADDRESS.ordinal();
		em.value = cont.nickName;
		cont.emails.add(em);
		cont.m_key.parentId = dbCursor.getString(col++);
		cont.friendId = dbCursor.getString(col++);
		// Uses the same pattern every write in this class uses for dtRevision, so stored revisions
		// are read back in the format they were written.
		cont.revision = DateUtil.parseDateOrNow(dbCursor.getString(col++), "yyyy-MM-dd HH:mm:ss");
		cont.status = dbCursor.getInt(col++);
		cont.imageSync = dbCursor.getInt(col++);
		// nSyncKey is an INT column but is read as text into szRecordSyncID; the write paths parse
		// it back with Long.parseLong.
		cont.szRecordSyncID = dbCursor.getString(col++);
		Log.d(".............", String.format("RECORD vCardRecord : %s -> %s -> %s -> %d", cont.nickName, cont.szRecordSyncID,
				cont.m_key.parentId, cont.status));
		return cont;
	}

	/**
	 * Checks whether a row exists, using the same key rule as the writes: an email-valid serverId
	 * is matched against szNickName, and otherwise a non-empty parentId is matched against
	 * szClientID; with neither it returns false without a query.
	 */
	public boolean IsExistRecord(Contact cont) {
		boolean isNickname = StringUtils.isValidEmail(cont.m_key.serverId);
		if (isNickname == false && StringUtils.isEmpty(cont.m_key.parentId) == true) {
			return false;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = null;
		String keyValue = null;
		if (isNickname == true) {
			rawQuery = "SELECT nSerialID FROM " + VELRIREL_FRIENDS + " WHERE szNickName = ?";
			keyValue = cont.m_key.serverId;
		} else {
			rawQuery = "SELECT nSerialID FROM " + VELRIREL_FRIENDS + " WHERE szClientID = ?";
			keyValue = cont.m_key.parentId;
		}
		Log.d("################", String.format("#### %s ####", rawQuery));
		Cursor dbCursor = db.rawQuery(rawQuery, new String[] { String.valueOf(keyValue) });
		// True as soon as one matching row exists; duplicate rows are not told apart.
		boolean rc = dbCursor.moveToNext();
		dbCursor.close();
		return rc;
	}

	/**
	 * Inserts or updates by key. It returns the insert row id, which SQLiteDatabase.insert gives
	 * as -1 on failure, and returns 0 when the key is missing or an existing row was updated.
	 */
	public long addRecord(Contact cont) {
		long rc = 0;
		boolean isNickname = StringUtils.isValidEmail(cont.m_key.serverId);
		if (isNickname == false && StringUtils.isEmpty(cont.m_key.parentId) == true) {
			return rc;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = null;
		String keyValue = null;
		if (isNickname == true) {
			rawQuery = "SELECT nSerialID FROM " + VELRIREL_FRIENDS + " WHERE szNickName = ?";
			keyValue = cont.m_key.serverId;
		} else {
			rawQuery = "SELECT nSerialID FROM " + VELRIREL_FRIENDS + " WHERE szClientID = ?";
			keyValue = cont.m_key.parentId;
		}
		Log.d("################", String.format("#### %s ####", rawQuery));
		Cursor dbCursor = db.rawQuery(rawQuery, new String[] { String.valueOf(keyValue) });
		// The existence check runs before any write, so the choice between insert and update
		// depends on state at that moment.
		boolean isAlready = dbCursor.moveToNext();
		dbCursor.close();
		if (isAlready == false) {
			ContentValues values = new ContentValues();
			values.put("szNickName", StringNotNull(cont.m_key.serverId));
			values.put("szFullName", StringNotNull(cont.fullName));
			values.put("szClientID", StringNotNull(cont.m_key.parentId));
			values.put("nFriendID", ConvertToLong(cont.friendId));
			values.put("dtRevision", DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
			values.put("nStatus", cont.status);
			values.put("nImageSync", cont.imageSync);
			values.put("nSyncKey", cont.szRecordSyncID);
			// The sync key is stored as given by szRecordSyncID, even when it is zero.
			rc = db.insert(VELRIREL_FRIENDS, null, values);
		} else {
			Object[] bindArgs;
			// szRecordSyncID must hold a decimal number. "15" overwrites every column, including
			// nSyncKey. "0" with status 3 keeps nImageSync and nSyncKey. "0" with status 0 changes
			// only full name, client id, friend id and revision.
			Long syncInc = Long.parseLong(cont.szRecordSyncID);
			if (syncInc > 0) {
				if (isNickname == true) {
					// Numbers and the date are formatted into the SQL text, while strings are
					// bound as ? in order: full name, client id, then the match key.
					rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
							+ " SET szFullName= ?,szClientID= ?, nFriendID = %d, dtRevision= '%s', nStatus=%d, nImageSync=%d, nSyncKey=%s  WHERE szNickName= ?",
							ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status,
							cont.imageSync, cont.szRecordSyncID);
					bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
				} else {
					rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
							+ " SET szFullName= ?,szClientID= ?,nFriendID = %d, dtRevision= '%s', nStatus=%d, nImageSync=%d, nSyncKey=%s  WHERE szClientID= ?",
							ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status,
							cont.imageSync, cont.szRecordSyncID);
					// In the client-id branch parentId is bound both as the new szClientID and as
					// the match key, so that column keeps its value.
					bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
				}
			} else {
				// A status of zero or below leaves the stored nStatus unchanged.
				if (cont.status > 0) {
					if (isNickname == true) {
						rawQuery = String
								.format("UPDATE " + VELRIREL_FRIENDS
										+ " SET szFullName= ?,szClientID= ?,nFriendID = %d, dtRevision= '%s',nStatus=%d  WHERE szNickName= ?",
										ConvertToLong(cont.friendId),
										DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status);
						bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
					} else {
						rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
								+ " SET szFullName= ?,szClientID= ?,nFriendID = %d, dtRevision= '%s',nStatus=%d  WHERE szClientID= ?",
								ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status);
						bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
					}
				} else {
					// Date LEVEL(WITHOUT synckey)
					if (isNickname == true) {
						rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
								+ " SET szFullName= ?,szClientID= ?,nFriendID = %d, dtRevision= '%s'  WHERE szNickName= ?",
								ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
						bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
					} else {
						rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
								+ " SET szFullName= ?,szClientID= ?,nFriendID = %d, dtRevision= '%s'  WHERE szClientID= ?",
								ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
						bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
					}
				}
			}
			// Every branch above sets both rawQuery and bindArgs, so this single call runs
			// whichever of the six UPDATE forms was chosen.
			db.execSQL(rawQuery, bindArgs);
		}
		db.close();
		// Logs the last SQL string: the SELECT when a row was inserted, the UPDATE otherwise.
		Log.d("################", String.format("#### %s ####", rawQuery));
		return rc;
	}

	/**
	 * Same upsert as addRecord, but it reads the existing row first. It returns false when the key
	 * is missing or a row was inserted, true after a full update with a positive sync key, and
	 * otherwise whether the stored status was above zero before the update.
	 */
	public boolean addSyncRecord(Contact cont) {
		boolean rc = false;
		boolean isNickname = StringUtils.isValidEmail(cont.m_key.serverId);
		if (isNickname == false && StringUtils.isEmpty(cont.m_key.parentId) == true) {
			return rc;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = null;
		String keyValue = null;
		if (isNickname == true) {
			rawQuery = "SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM "
					+ VELRIREL_FRIENDS + " WHERE szNickName = ? ORDER BY szFullName";
			keyValue = cont.m_key.serverId;
		} else {
			rawQuery = "SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM "
					+ VELRIREL_FRIENDS + " WHERE szClientID = ? ORDER BY szFullName";
			keyValue = cont.m_key.parentId;
		}
		Cursor dbCursor = db.rawQuery(rawQuery, new String[] { String.valueOf(keyValue) });
		Contact temp = null;
		boolean isAlready = false;
		if (dbCursor.moveToNext()) {
			// Keeps the stored row so the result can reflect its previous status; only the first
			// match is read.
			temp = GetRecord(dbCursor);
			isAlready = true;
		}
		dbCursor.close();
		if (isAlready == false) {
			ContentValues values = new ContentValues();
			values.put("szNickName", StringNotNull(cont.m_key.serverId));
			values.put("szFullName", StringNotNull(cont.fullName));
			values.put("szClientID", StringNotNull(cont.m_key.parentId));
			values.put("dtRevision", DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
			values.put("nFriendID", ConvertToLong(cont.friendId));
			values.put("nStatus", cont.status);
			values.put("nImageSync", cont.imageSync);
			values.put("nSyncKey", cont.szRecordSyncID);
			// The insert result is not checked, and rc stays false on this path.
			db.insert(VELRIREL_FRIENDS, null, values);
		} else {
			Object[] bindArgs;
			// A positive sync key overwrites every column, including nStatus, nImageSync and
			// nSyncKey.
			Long syncInc = Long.parseLong(cont.szRecordSyncID);
			if (syncInc > 0) {
				if (isNickname == true) {
					rawQuery = String
							.format("UPDATE "
									+ VELRIREL_FRIENDS
									+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s', nStatus=%d, nImageSync=%d, nSyncKey=%s  WHERE szNickName= ?",
									ConvertToLong(cont.friendId),
									DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status, cont.imageSync, cont.szRecordSyncID);
					bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
				} else {
					rawQuery = String
							.format("UPDATE "
									+ VELRIREL_FRIENDS
									+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s', nStatus=%d, nImageSync=%d, nSyncKey=%s  WHERE szClientID= ?",
									ConvertToLong(cont.friendId),
									DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status, cont.imageSync, cont.szRecordSyncID);
					bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
				}
				db.execSQL(rawQuery, bindArgs);
				rc = true;
			} else {
				// With a zero or negative sync key, this path never writes nStatus, whatever the
				// incoming status, unlike addRecord.
				if (isNickname == true) {
					rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
							+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s' WHERE szNickName= ?",
							ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
					bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
				} else {
					rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
							+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s' WHERE szClientID= ?",
							ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
					bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
				}
				db.execSQL(rawQuery, bindArgs);
				// temp is set whenever isAlready is true. For example, a stored nStatus of 2 gives
				// true and 0 gives false, so the result reflects the row before this update.
				rc = temp.status > 0 ? true : false;
			}
		}
		db.close();
		return rc;
	}

	/**
	 * Creates the table and four indexes on the given database. A failure, such as the table
	 * already existing, is logged and swallowed, and the statements after the failing one are
	 * skipped.
	 */
	public void createFriendsTable(SQLiteDatabase appDatabase) {
		try {
			// dtRevision defaults to the current timestamp only when an insert omits it; every
			// insert in this class supplies it explicitly.
			appDatabase.execSQL("CREATE TABLE " + VELRIREL_FRIENDS + " (nSerialID INTEGER PRIMARY KEY autoincrement, "
					+ "szNickName TEXT, szFullName TEXT, szClientID TEXT, nFriendID INT, dtRevision DATETIME DEFAULT CURRENT_TIMESTAMP,nStatus INT, nImageSync INT,nSyncKey INT);");
			appDatabase.execSQL("CREATE INDEX idx_friends_nickname ON " + VELRIREL_FRIENDS + "(nSerialID, szNickName);");
			appDatabase.execSQL("CREATE INDEX idx_friends_clientid ON " + VELRIREL_FRIENDS + "(nSerialID, szClientID);");
			appDatabase.execSQL("CREATE INDEX idx_friends_fullname ON " + VELRIREL_FRIENDS + "(szFullName);");
			appDatabase.execSQL("CREATE INDEX idx_friends_synckey ON " + VELRIREL_FRIENDS + "(nSyncKey,nFriendID,nStatus);");
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("SQLiteDatabase", "CREATE TABLE " + VELRIREL_FRIENDS + ":" + ex.getMessage());
		}
	}

	/**
	 * Creates the superclass tables first, then the friends table on the same database handle.
	 */
	@Override
	public void createTables(SQLiteDatabase appDatabase) {
		super.createTables(appDatabase);
		createFriendsTable(appDatabase);
	}

	/**
	 * Drops the table if present and logs any error instead of throwing; the schema hooks here use
	 * the inherited deleteTable instead.
	 */
	public void deleteFriends(SQLiteDatabase appDatabase) {
		try {
			String deleteTable = "DROP TABLE IF EXISTS " + VELRIREL_FRIENDS;
			appDatabase.execSQL(deleteTable);
		} catch (Exception ex) {
			Log.e("SQLiteDatabase", "onUpgrade error [" + ex.getLocalizedMessage() + "]");
			ex.printStackTrace();
			Log.d("SQLiteDatabase", "DROP TABLE " + VELRIREL_FRIENDS + ":" + ex.getMessage());
		}
	}

	/**
	 * Deletes every row matching the key string: an email-valid key is matched against szNickName,
	 * any other against szClientID, so "abc123" deletes rows whose client id is abc123.
	 */
	public void deleteRecord(String szKey) {
		boolean isNickname = StringUtils.isValidEmail(szKey);
		// Returns early only when the key is both not email-valid and empty.
		if (isNickname == false && StringUtils.isEmpty(szKey) == true) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = null;
		if (isNickname == true) {
			rawQuery = "DELETE FROM " + VELRIREL_FRIENDS + " WHERE szNickName = ?";
		} else {
			rawQuery = "DELETE FROM " + VELRIREL_FRIENDS + " WHERE szClientID = ?";
		}
		db.execSQL(rawQuery, new Object[] { szKey });
		db.close();
	}

	/**
	 * Removes the superclass tables first, then the friends table.
	 */
	@Override
	public void deleteTables(SQLiteDatabase appDatabase) {
		super.deleteTables(appDatabase);
		deleteTable(appDatabase, VELRIREL_FRIENDS);
	}

	/**
	 * Inserts with no existence check, so two calls with the same key leave two rows. Returns the
	 * new row id, or 0 when the contact has no usable key.
	 */
	public long insertRecord(Contact cont) {
		long rc = 0;
		boolean isNickname = StringUtils.isValidEmail(cont.m_key.serverId);
		if (isNickname == false && StringUtils.isEmpty(cont.m_key.parentId) == true) {
			return rc;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("szNickName", StringNotNull(cont.m_key.serverId));
		values.put("szFullName", StringNotNull(cont.fullName));
		values.put("szClientID", StringNotNull(cont.m_key.parentId));
		values.put("dtRevision", DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"));
		values.put("nFriendID", ConvertToLong(cont.friendId));
		values.put("nStatus", cont.status);
		values.put("nImageSync", cont.imageSync);
		values.put("nSyncKey", cont.szRecordSyncID);
		rc = db.insert(VELRIREL_FRIENDS, null, values);
		db.close();
		return rc;
	}

	/**
	 * Returns nImageSync of the first row whose szNickName equals the key, or 0 when there is
	 * none; client ids are never matched here.
	 */
	public int selectImageSync(String szKey) {
		int rc = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = "SELECT nImageSync FROM " + VELRIREL_FRIENDS + " WHERE szNickName = ?";
		// String.valueOf turns a null key into the text "null", which is bound like any other
		// string.
		Cursor dbCursor = db.rawQuery(rawQuery, new String[] { String.valueOf(szKey) });
		if (dbCursor.moveToNext()) {
			rc = dbCursor.getInt(0);
			Log.d("............", String.format("IMAGE %d -> %s", rc, rawQuery));
		}
		dbCursor.close();
		db.close();
		return rc;
	}

	/**
	 * Fetches one contact by nickname only, returning null when no row matches.
	 */
	public Contact selectRecord(String szKey) {
		Contact cont = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String select = "SELECT szNickName,szFullName,szClientID,nFriendID,dtRevision,nStatus,nImageSync,nSyncKey FROM "
				+ VELRIREL_FRIENDS + " WHERE szNickName = ?";
		Cursor dbCursor = db.rawQuery(select, new String[] { String.valueOf(szKey) });
		if (dbCursor.moveToNext()) {
			cont = GetRecord(dbCursor);
		}
		dbCursor.close();
		db.close();
		return cont;
	}

	/**
	 * Changes only nStatus on the matching rows, using the same key rule; all other columns are
	 * kept.
	 */
	public void updateHiddenRecord(Contact cont) {
		boolean isNickname = StringUtils.isValidEmail(cont.m_key.serverId);
		if (isNickname == false && StringUtils.isEmpty(cont.m_key.parentId) == true) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = null;
		String keyValue = null;
		if (isNickname == true) {
			// The status is formatted into the SQL as an integer, while the key is bound.
			rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS + " SET nStatus=%d  WHERE szNickName= ?", cont.status);
			keyValue = cont.m_key.serverId;
		} else {
			rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS + " SET nStatus=%d  WHERE szClientID= ?", cont.status);
			keyValue = cont.m_key.parentId;
		}
		db.execSQL(rawQuery, new Object[] { keyValue });
		db.close();
		Log.d("################", String.format("#### %s ####", rawQuery));
	}

	/**
	 * Update only: nothing is inserted when no row matches. A positive sync key writes every
	 * column, including nSyncKey. Otherwise every column except nSyncKey is written, and unlike
	 * the upsert paths nStatus and nImageSync are always overwritten.
	 */
	public void updateRecord(Contact cont) {
		boolean isNickname = StringUtils.isValidEmail(cont.m_key.serverId);
		if (isNickname == false && StringUtils.isEmpty(cont.m_key.parentId) == true) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rawQuery = null;
		Object[] bindArgs;
		// szRecordSyncID must hold a decimal number, since Long.parseLong throws
		// NumberFormatException otherwise.
		Long syncInc = Long.parseLong(cont.szRecordSyncID);
		if (syncInc > 0) {
			if (isNickname == true) {
				rawQuery = String
						.format("UPDATE "
								+ VELRIREL_FRIENDS
								+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s', nStatus=%d, nImageSync=%d, nSyncKey=%s  WHERE szNickName= ?",
								ConvertToLong(cont.friendId),
								DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status, cont.imageSync, cont.szRecordSyncID);
				bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
			} else {
				rawQuery = String
						.format("UPDATE "
								+ VELRIREL_FRIENDS
								+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s', nStatus=%d, nImageSync=%d, nSyncKey=%s  WHERE szClientID= ?",
								ConvertToLong(cont.friendId),
								DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status, cont.imageSync, cont.szRecordSyncID);
				bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
			}
		} else {
			if (isNickname == true) {
				rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
						+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s', nStatus=%d, nImageSync=%d  WHERE szNickName= ?",
						ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status,
						cont.imageSync);
				bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.serverId) };
			} else {
				rawQuery = String.format("UPDATE " + VELRIREL_FRIENDS
						+ " SET szFullName= ?,szClientID= ?,nFriendID = %d,dtRevision= '%s', nStatus=%d, nImageSync=%d  WHERE szClientID= ?",
						ConvertToLong(cont.friendId), DateUtil.formatDateNoLocale(cont.revision, "yyyy-MM-dd HH:mm:ss"), cont.status,
						cont.imageSync);
				bindArgs = new Object[] { StringNotNull(cont.fullName), StringNotNull(cont.m_key.parentId), StringNotNull(cont.m_key.parentId) };
			}
		}
		// Each branch sets both rawQuery and bindArgs before this single call.
		db.execSQL(rawQuery, bindArgs);
		db.close();
	}

	/**
	 * An upgrade drops and recreates the friends table after the superclass upgrade, so all stored
	 * friend rows are lost.
	 */
	@Override
	public void upgradeTables(SQLiteDatabase appDatabase) {
		super.upgradeTables(appDatabase);
		deleteTable(appDatabase, VELRIREL_FRIENDS);
		createFriendsTable(appDatabase);
	}
}
