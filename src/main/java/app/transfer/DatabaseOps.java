/*
 * Wraps an SQLite database with string helpers for Base64 and number conversion, plus schema
 * utilities that drop indexes or tables, run statements and check whether tables and columns
 * exist. The schema methods take the database as a parameter rather than using the stored db
 * field. Most of them catch and log failures, returning false or carrying on, instead of throwing.
 */
package app.transfer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import app.util.StringUtils;

public class DatabaseOps {
	public Context context = null;
	public SQLiteDatabase db;
	public DatabaseHelper dbHelper; 

	public DatabaseOps(Context context, SQLiteDatabase database) {
		this.context = context;
		this.db = database;
		this.dbHelper = new DatabaseHelper(context);
	}
	
	public DatabaseOps(Context context, SQLiteDatabase database, String dbName) {
		this.context = context;
		this.db = database;
		this.dbHelper = new DatabaseHelper(context, dbName);
	}

	public String Base64ToString(String base64) { 
		// Null or empty input gives "" without decoding; decoded bytes become a String in the
		// platform default charset.
		return StringUtils.isEmpty(base64)?"":new String(Base64.decode(base64, Base64.DEFAULT)); 
	}

	public long ConvertToLong(String str) { 
		// Null, empty or non-numeric text maps to 0, so "42" gives 42 and "4a" gives 0, and a real
		// zero cannot be told apart from bad input.
		return StringUtils.isEmpty(str)?0:StringUtils.isNumeric(str)?Long.parseLong(str):0; 
	}

	public String StringNotNull(String str) { 
		return StringUtils.isEmpty(str)?"":str;
	}

	public String StringNotNull(String str, String valueIfNull) { 
		return StringUtils.isEmpty(str)?valueIfNull:str;
	}

	public String StringToBase64(String str) { 
		// Base64.DEFAULT wraps long output and ends it with a newline, so the result is not one
		// bare token.
		return StringUtils.isEmpty(str)?"":new String(Base64.encodeToString(str.getBytes(), Base64.DEFAULT)); 
	}

	public void createTables(SQLiteDatabase db) { }

	public void deleteIndex(SQLiteDatabase db, String idxname) { 
		// The name is put into the SQL as given, without quoting; IF EXISTS makes dropping a
		// missing index a no-op.
		String sqlstatement = String.format("DROP INDEX IF EXISTS %s;", idxname);
		try {
			db.execSQL(sqlstatement);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			Log.d("SQLiteDatabase", sqlstatement + ":" + ex.getMessage());
		}
		// This runs after the try, so the DELETE line is logged even when the drop failed.
		Log.d("SQLiteDatabase", "DELETE : " + sqlstatement);
	}
	
	public void deleteTable(SQLiteDatabase db, String tbname) { 
		String sqlstatement = String.format("DROP TABLE IF EXISTS %s;", tbname);
		try {
			db.execSQL(sqlstatement);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			Log.d("SQLiteDatabase", sqlstatement + ":" + ex.getMessage());
		}
		Log.d("SQLiteDatabase", "DELETE : " + sqlstatement);
	}

	public void deleteTables(SQLiteDatabase db) { }
	
	/**
	 * Returns true only when the statement completes; any exception is logged and reported as
	 * false.
	 */
	public boolean execSQL(SQLiteDatabase db, String sqlstmt) { 
		try {
			db.execSQL(sqlstmt);
			return true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.d("SQLiteDatabase", "Exception: " + e.getMessage());
		} 
		return false;
	}
	
	public boolean existsColumnInTable(SQLiteDatabase db, String tbname, String columns) {
		int colIndex = -1;
		// LIMIT 0 returns no rows, but the cursor still carries the table's column names; a
		// missing table makes the query throw, which gives false.
		String sqlstmt = "SELECT * FROM " + tbname + " LIMIT 0";
		try {
			Cursor cursor = db.rawQuery(sqlstmt, null);
			colIndex = cursor.getColumnIndex(columns);
			cursor.close();
		} 
		catch (Exception e) {
			Log.d("... - existsColumnInTable", "existsColumnInTable When checking whether a column exists in the table, an error occurred: " + e.getMessage());
			return false;
		}
		return (colIndex != -1);
	}
	
	public boolean isTableExists(SQLiteDatabase db, String tbname) {
		// A null name or database, or a closed database, answers false without running a query.
		if (tbname == null || db == null || !db.isOpen()) { return false; }
		String sqlstmt = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
		int count = 0;
		Cursor cursor = db.rawQuery(sqlstmt, new String[]{ "table", tbname });
		if (!cursor.moveToFirst()) { return false; }
		count = cursor.getInt(0);
		cursor.close();
		return (count > 0);
	}

	public void upgradeTables(SQLiteDatabase db) { }
}
