// Stand-in for the system media provider (authority media, MediaStore), which Robolectric lacks.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps the images, video and audio rows of each volume in a private SQLite database under the
 * MediaStore column names (_id, _data, _display_name, title, mime_type, date_added, bucket_id,
 * bucket_display_name). A row inserted without _data gets a new file in the public Pictures,
 * Movies or Music folder, as on a device, and openFile opens a row's _data file. Rows are
 * inserted, read and deleted, a deleted row's file with it, as on a device: the app never changes
 * them.
 */
public class MediaProvider extends ContentProvider {
	private static final String[] TABLES = {"images", "video", "audio"};
	private static final String[] FOLDERS = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC};
	private static final String[] EXTENSIONS = {".jpg", ".mp4", ".mp3"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int t = 0; t < TABLES.length; t++) {
			MATCHER.addURI(MediaStore.AUTHORITY, "*/" + TABLES[t] + "/media", t * 2);
			MATCHER.addURI(MediaStore.AUTHORITY, "*/" + TABLES[t] + "/media/#", t * 2 + 1);
		}
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : TABLES)
					db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
							+ " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER,"
							+ " bucket_id TEXT, bucket_display_name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int m = MATCHER.match(uri);
		if (m < 0) throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	/** The row selection of a uri: its volume, and its id for an item uri; args() gives its values. */
	private static String where(Uri uri, int m, String selection) {
		String w = m % 2 == 1 ? "volume = ? AND _id = ?" : "volume = ?";
		return selection == null || selection.isEmpty() ? w : w + " AND (" + selection + ")";
	}

	private static String[] args(Uri uri, int m, String[] selectionArgs) {
		String[] own = m % 2 == 1 ? new String[]{uri.getPathSegments().get(0), String.valueOf(ContentUris.parseId(uri))}
				: new String[]{uri.getPathSegments().get(0)};
		if (selectionArgs == null) return own;
		String[] all = java.util.Arrays.copyOf(own, own.length + selectionArgs.length);
		System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int m = match(uri);
		Cursor c = helper.getReadableDatabase().query(TABLES[m / 2], projection, where(uri, m, selection), args(uri, m, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = match(uri);
		if (m % 2 == 1) throw new IllegalArgumentException("Insert into an item " + uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		v.put("volume", uri.getPathSegments().get(0));
		long now = System.currentTimeMillis();
		if (v.getAsString(MediaStore.MediaColumns.DATA) == null) {
			File dir = Environment.getExternalStoragePublicDirectory(FOLDERS[m / 2]);
			dir.mkdirs();
			String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
			File file = new File(dir, name != null ? name : now + EXTENSIONS[m / 2]);
			try {
				file.createNewFile();
			} catch (IOException e) {
				return null;
			}
			v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		File file = new File(v.getAsString(MediaStore.MediaColumns.DATA));
		if (!v.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		if (!v.containsKey(MediaStore.MediaColumns.TITLE)) v.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
		if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) v.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
		String parent = file.getParent();
		v.put("bucket_id", String.valueOf(parent == null ? 0 : parent.toLowerCase().hashCode()));
		v.put("bucket_display_name", file.getParentFile() == null ? "" : file.getParentFile().getName());
		long id = helper.getWritableDatabase().insert(TABLES[m / 2], null, v);
		if (id < 0) return null;
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	/** The app never changes or types media rows: these answer that nothing was done. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int m = match(uri);
		try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
			while (c.moveToNext()) if (c.getString(0) != null) new File(c.getString(0)).delete();
		}
		int n = helper.getWritableDatabase().delete(TABLES[m / 2], where(uri, m, selection), args(uri, m, selectionArgs));
		if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int m = match(uri);
		if (m % 2 == 0) throw new FileNotFoundException("Not an item " + uri);
		try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException("No row " + uri);
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}
}
