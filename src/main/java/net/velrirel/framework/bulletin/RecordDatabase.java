/*
 * Extends DatabaseOps with record calls for Message2 and YoutubeVideoRecord values, but each body
 * here ignores its arguments: add and insert return 0, update and delete return at once, and
 * select returns null.
 */
package net.velrirel.framework.bulletin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.mail.activesync.Message2;
import app.transfer.DatabaseOps;
import net.velrirel.framework.youtube.YoutubeVideoRecord;

public class RecordDatabase extends DatabaseOps {

	/**
	 * Passes the context, database and table name unchanged to the DatabaseOps constructor.
	 */
	public RecordDatabase(Context context, SQLiteDatabase database,
			String sqliteTableRecords) {
		super(context, database, sqliteTableRecords);
	}

	/**
	 * Uses the two-argument DatabaseOps constructor, with no table name given.
	 */
	public RecordDatabase(Context context, SQLiteDatabase database) {
		super(context, database);
	}

	public long insertRecord(Message2 record, int accountid) {
		return 0;
	}

	public long addRecord(Message2 record, int accountid) {
		return 0;
	}

	public long addYoutube(YoutubeVideoRecord record) {
		return 0;
	}

	public void updateRecord(Message2 record) {
	}

	public void updateRecord(Message2 record, int accountid) {
	}

	public void updateMessageStatus(Message2 record, int flag, int status) {
	}
	
	public void updateVideoRecord(String recordid, int category) {
	}

	public void deleteServerRecord(String serverId) {
	}
	
	public void deleteRecord(String recordid, String key, int accountid) {
	}
	
	/**
	 * Returns null for any id, so callers must handle null.
	 */
	public Message2 selectServerRecord(String recordid) {
		return null;
	}

	public Message2 selectRecord(String recordid, int accountid) {
		return null;
	}

}
