// Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
// lacks: RawContacts and Data rows in an in-memory SQLite database, with the Contacts and Data
// views, the phones/emails/postals filters, photo files and applyBatch that the app uses. Each raw
// contact is its own aggregate contact, so a contact id equals its raw contact id.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends ContentProvider {

	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATA_ROW = 4, PHONES = 5,
			EMAILS = 6, POSTALS = 7, CONTACTS = 8, CONTACT = 9, CONTACT_LOOKUP = 10, CONTACT_PHOTO = 11;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ROW);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/postals", POSTALS);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
				+ " account_name TEXT, deleted INTEGER DEFAULT 0)");
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			cols.append(", data").append(i);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
				+ " data_version INTEGER DEFAULT 0" + cols + ")");
		String name = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";
		String first = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype IN ('"
				+ CommonDataKinds.Email.CONTENT_ITEM_TYPE + "', '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') LIMIT 1)";
		String photo = "(SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL LIMIT 1)";
		String photoUri = "CASE WHEN " + photo + " IS NULL THEN NULL ELSE 'content://" + ContactsContract.AUTHORITY
				+ "/contacts/' || r._id || '/photo' END";
		db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id,"
				+ " COALESCE(" + name + ", " + first + ") AS display_name,"
				+ " COALESCE(" + name + ", " + first + ") AS display_name_alt,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " " + photo + " AS photo_id, " + photoUri + " AS photo_uri, " + photoUri + " AS photo_thumb_uri,"
				+ " CAST(r._id AS TEXT) AS lookup, 0 AS starred, 0 AS times_contacted, 0 AS in_visible_group"
				+ " FROM raw_contacts r WHERE r.deleted = 0");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name,"
				+ " c.has_phone_number, c.photo_uri, c.photo_thumb_uri, c.lookup FROM data d"
				+ " JOIN view_contacts c ON c._id = d.raw_contact_id");
		return true;
	}

	/** The view to read and the filter its URI adds. */
	private String[] source(Uri uri) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: return new String[] { "raw_contacts", "deleted = 0" };
		case RAW_CONTACT: return new String[] { "raw_contacts", "_id = " + ContentUris.parseId(uri) };
		case DATA: return new String[] { "view_data", null };
		case DATA_ROW: return new String[] { "view_data", "_id = " + ContentUris.parseId(uri) };
		case PHONES: return new String[] { "view_data", "mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" };
		case EMAILS: return new String[] { "view_data", "mimetype = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" };
		case POSTALS: return new String[] { "view_data", "mimetype = '" + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" };
		case CONTACTS: return new String[] { "view_contacts", null };
		case CONTACT: return new String[] { "view_contacts", "_id = " + ContentUris.parseId(uri) };
		case CONTACT_LOOKUP: return new String[] { "view_contacts", "lookup = " + android.database.DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) };
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String and(String a, String b) {
		if (a == null || a.isEmpty()) return b;
		if (b == null || b.isEmpty()) return a;
		return "(" + a + ") AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] src = source(uri);
		Cursor c = db.query(src[0], projection, and(src[1], selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match != RAW_CONTACTS && match != DATA)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long id = db.insertOrThrow(match == RAW_CONTACTS ? "raw_contacts" : "data", null, values);
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	/** Raw contact ids that the URI and selection pick out, as an SQL list. */
	private String rawIds(Uri uri, String selection, String[] selectionArgs) {
		String[] src = source(uri);
		String table = src[0].equals("view_data") ? "view_data" : src[0];
		String col = table.equals("view_data") ? "raw_contact_id" : "_id";
		return "SELECT " + col + " FROM " + table + (and(src[1], selection) == null ? "" : " WHERE " + and(src[1], selection));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] src = source(uri);
		int n;
		if (src[0].equals("view_data"))
			n = db.update("data", values, "_id IN (SELECT _id FROM view_data" + where(and(src[1], selection)) + ")", selectionArgs);
		else if (src[0].equals("raw_contacts"))
			n = db.update("raw_contacts", values, and(src[1], selection), selectionArgs);
		else
			throw new IllegalArgumentException("Cannot update " + uri);
		notifyChange();
		return n;
	}

	private static String where(String s) {
		return s == null ? "" : " WHERE " + s;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] src = source(uri);
		int n;
		if (src[0].equals("view_data")) {
			n = db.delete("data", "_id IN (SELECT _id FROM view_data" + where(and(src[1], selection)) + ")", selectionArgs);
		} else {
			String ids = rawIds(uri, selection, selectionArgs);
			db.delete("data", "raw_contact_id IN (" + ids + ")", selectionArgs);
			n = db.delete("raw_contacts", "_id IN (" + ids + ")", selectionArgs);
		}
		notifyChange();
		return n;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACT: case CONTACT_LOOKUP: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case CONTACT_PHOTO: return "image/jpeg";
		default: return null;
		}
	}

	/** The photo of contacts/#/photo, as a file the caller reads. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != CONTACT_PHOTO)
			throw new FileNotFoundException(uri.toString());
		long id = Long.parseLong(uri.getPathSegments().get(1));
		try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
				new String[] { String.valueOf(id), CommonDataKinds.Photo.CONTENT_ITEM_TYPE })) {
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			File f = new File(getContext().getCacheDir(), "contact-photo-" + id);
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(c.getBlob(0));
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}
}
