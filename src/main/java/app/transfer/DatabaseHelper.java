/*
 * Opens a version-1 SQLite database through SQLiteOpenHelper and passes table creation and upgrade
 * to empty hooks that subclasses can fill in.
 */
package app.transfer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static String databaseName= "velrirel.db";
	public DatabaseHelper(Context context) {
		super(context, databaseName, null, 1);
	}

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
		// The name field is static, so once this constructor runs, helpers made with the
		// one-argument constructor also open this name.
		databaseName = name;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	public void createTables(SQLiteDatabase db) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeTables(db);
	}
	
	public void upgradeTables(SQLiteDatabase db) { }
}
