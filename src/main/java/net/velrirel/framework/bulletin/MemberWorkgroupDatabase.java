/*
 * Stores and reads two local SQLite tables. Members rows become Contact objects keyed by
 * szNickName. Withgroup rows become Workgroup objects, found either by an autoincrement nSequence
 * or by server group id, organize id and group type. Most data methods get a writable database
 * from dbHelper, run one query or write, close cursor and database, and return. Workgroup writes
 * enter at addWorkgroup, which takes a server-keyed path (addSyncWorkgroup to insertWorkgroup or
 * updateWorkgroup) or a sequence-keyed path (addLocalWorkgroup to insertWorkgroup or
 * updateLocaleWorkgroup). Every query that builds a Workgroup selects the same 35 columns in one
 * fixed order so GetWithgroupRecord can read them by position.
 */
package net.velrirel.framework.bulletin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import app.transfer.DatabaseOps;
import app.util.DateUtil;
import app.util.FolderKey;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.service.contact.FolderType;
import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;

import java.util.ArrayList;
import java.util.Date;

import net.velrirel.framework.sync.Workgroup;

public class MemberWorkgroupDatabase extends DatabaseOps {

	/**
	 * Several statements (insert, UPDATE and DELETE) spell "Members" literally instead of using
	 * this constant, so renaming the table means changing those strings as well.
	 */
	public static final String VELRIREL_MEMBERS = "Members";
	/**
	 * Several statements spell "Withgroup" literally instead of using this constant, so renaming
	 * the table means changing those strings as well.
	 */
	public static final String VELRIREL_WITHGROUP = "Withgroup";

	public ArrayList<Workgroup> m_ArrayConference = new ArrayList();
	public static boolean IsHierarchy = false;
	public int m_nConferenceAccessType;

	public static boolean IsResetConference = false;
	public static String m_szWorkgroupId;


	public MemberWorkgroupDatabase(Context context, SQLiteDatabase db, String name) {
		super(context, db, name);
	}


	/**
	 * Returns 0 for text that StringUtils.isEmpty accepts or that Long.parseLong rejects
	 * (including null), otherwise the parsed value; e.g. "42" gives 42 and "g42" gives 0.
	 * addWorkgroup relies on that 0 to mean the group has no numeric server id.
	 */
	private long GetLongValue(String data) {
		long l = 0;
		try {
			if (StringUtils.isEmpty(data)) return l;
			l = Long.parseLong(data);
		} catch (NumberFormatException e) {
		}

		return l;
	}


	/**
	 * Expects a cursor positioned on a row selected with the 35-column list used throughout this
	 * class and reads values by index. Indices 3 (nOrganizeID), 11 (bSharedSchedule) and 14
	 * (nDatabase) are skipped, so any change to one of those SELECT lists must keep the same
	 * column order.
	 */
	private Workgroup GetWithgroupRecord(Cursor cursor){
		Workgroup row = new Workgroup();
		row.nSequence  = cursor.getInt(0);	// sequence id
		row.m_key.serverId = cursor.getString(1);	// group id
		row.m_key.parentId = cursor.getString(2);	// parent id
		row.szGroupName  = cursor.getString(4);	// group name
		row.szPathName  = cursor.getString(5);	// full path
		row.nConferenceType = cursor.getInt(6);	// conference type
		row.nAccessMode = cursor.getInt(7);	// access type
		row.nOpenMode = cursor.getInt(8);	// open mode
		row.nServiceType = cursor.getInt(9);	// service type
		int mem_req = cursor.getInt(10);
		// Any positive stored value counts as a member request; 0 or a negative value reads as
		// false.
		row.bMemberRequest = (mem_req > 0) ? true : false;
		row.nAssign = cursor.getInt(12);	// assign
		row.nMemberRole = cursor.getInt(13);	// role
		// Dates are kept as "yyyy-MM-dd HH:mm:ss" text, the same pattern that insertWorkgroup and
		// both update methods write.
		row.dtRevision = DateUtil.parseDateOrNow(cursor.getString(15), "yyyy-MM-dd HH:mm:ss");
		row.dtTerminate = DateUtil.parseDateOrNow(cursor.getString(16), "yyyy-MM-dd HH:mm:ss");
		row.nGroupType = cursor.getInt(17);	// group type
		row.szAgentName = cursor.getString(18);	// agent name
		row.szAgentID = cursor.getString(19);	// agent id
		row.szCategory = cursor.getString(20);	// category id
		row.szLocation = cursor.getString(21);	// location
		row.nLatitude = cursor.getInt(22);	// latitude
		row.nLongitude = cursor.getInt(23);	// longitude
		row.szPosition = cursor.getString(24);		// positon
		row.nSettings = cursor.getInt(25);	// settings
		row.feedNotify.count = cursor.getInt(26);	// feed count
		row.feedNotify.notify = cursor.getInt(27);	// feed notification
		row.todoNotify.count = cursor.getInt(28);	// todo count
		row.todoNotify.notify = cursor.getInt(29);	// todo notification
		row.nColor = cursor.getInt(30);	// GROUP color
		row.nReserved = cursor.getInt(31);	// reserved
		// A stored colour of 0 (fully transparent black) is replaced by Color.GREEN, so such rows
		// still come back with a visible colour; getWorkgroupColor reads nColor directly and does
		// not make this substitution.
		if(row.nColor == 0) row.nColor = Color.GREEN;

		row.szUID = cursor.getString(32);	// UID
		// The column holds a SyncAction ordinal written by insertWorkgroup or an update method. A
		// value outside 0 to values().length-1 makes this array access throw
		// ArrayIndexOutOfBoundsException.
		row.nSyncType = SyncAction.values()[cursor.getInt(33)];	// sync type
		row.szRecordSyncID = cursor.getString(34);	// sync id

		Log.d("..........", String.format("1GetWithgroupRecord -> %s", row.m_key.serverId));
		Log.d("..........", String.format("2GetWithgroupRecord -> %s", row.szGroupName));
		Log.d("..........", String.format("3GetWithgroupRecord -> %s", row.szPathName));
		Log.d("..........", String.format("3GetWithgroupRecord COLOR -> %d", row.nColor));
		return row;
	}



	/**
	 * Delegates to RestSyncClient.GetConferenceId with the ordinal of FolderType.GENERIC as the
	 * folder type and returns its answer unchanged.
	 */
	public String GetConferenceId(long id){
		String conferenceid =
				RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), id);
		return conferenceid;
	}



	/**
	 * Reads all members ordered by full name.
	 * @return the member list
	 */
	public ArrayList<Contact> GetMembersList(){
		Contact row;
		ArrayList<Contact> list=new ArrayList();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Columns are read back by position below, so the order of this SELECT list must match the
		// getString and getInt indices.
		String sql = "SELECT szNickName,szFullName,szClientID,dtRevision,nPrivilige,nStatus,nImageSync,nSyncKey FROM "+VELRIREL_MEMBERS +
				" ORDER BY szFullName ASC";

		Cursor cursor = db.rawQuery(sql, null);
		// loop for data
		while(cursor.moveToNext()){
			row = new Contact();
			row.m_key.serverId = cursor.getString(0);
			// The nick name doubles as the email address: it is copied into emailAddress and also
			// added to emails as an EMAIL_ADDRESS entry.
			row.emailAddress = row.m_key.serverId;
			row.fullName = cursor.getString(1);
			PhoneEntry phoneEntry=new PhoneEntry();
			phoneEntry.type= PhoneType.EMAIL_ADDRESS.ordinal();
			phoneEntry.value= row.emailAddress;
			row.emails.add(phoneEntry);
			// szClientID becomes the contact's parent id.
			row.m_key.parentId = cursor.getString(2);
			row.revision = DateUtil.parseDateOrNow(cursor.getString(3), "yyyy-MM-dd HH:mm:ss");
			row.privilege = cursor.getInt(4);
			row.status = cursor.getInt(5);
			row.imageSync = cursor.getInt(6);
			row.szRecordSyncID = cursor.getString(7);

			list.add(row);
		}

		cursor.close();
		db.close();

		return list;
	}


	/**
	 * Returns a WHERE fragment with a leading space so it can be appended straight after a table
	 * name. Types 1 and 3 keep conference types 0 and 3; type 2 keeps any non-zero conference
	 * type, e.g. 2 gives " WHERE nConferenceType <> 0 AND nGroupType = 2". Any other type returns
	 * null, so callers must test the result before concatenating it.
	 */
	public String GetWhereClause(int nGroupType) {
		String strWhere = null;
		if (nGroupType == 3) {
			strWhere = String.format(" WHERE nConferenceType IN (0,3) AND nGroupType = %d", 3);
		} else if (nGroupType == 1) {
			strWhere = String.format(" WHERE nConferenceType IN (0,3) AND nGroupType = %d", 1);
		} else if (nGroupType == 2) {
			strWhere = String.format(" WHERE nConferenceType <> 0 AND nGroupType = %d", 2);
		}
		return strWhere;
	}


	/**
	 * Returns every Withgroup row of the given group type, or an empty list. Type 2 is sorted by
	 * parent id and then by full path (szConference), which keeps siblings together under their
	 * parent; every other type is sorted by group name.
	 */
	public ArrayList<Workgroup> GetWorkgroupList(int nGroupType){
		Workgroup row;
		ArrayList<Workgroup> list=new ArrayList();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "SELECT nSequence,nGroupID,nParentID,nOrganizeID,szGroup,szConference,nConferenceType,nAccessMode,nOpenMode,"+
				"nServiceType,bMemberRequest,bSharedSchedule,nAssign,nMemberRole,nDatabase,dtRevision,dtTerminate,nGroupType,"+
				"szAgentName,szAgentID,szCategory,szLocation,nLatitude,nLongitude,szPosition,nSettings,"+
				"nFeedCount,nFeedNotify,nToDoCount,nToDoNotify,nColor,nReserved,szUID,nSyncType,nSyncKey" +
				" FROM "+VELRIREL_WITHGROUP + String.format(" WHERE nGroupType = %d", nGroupType) +
				(nGroupType == 2 ? " ORDER BY nParentID ASC,"+" szConference ASC" :
						" ORDER BY szGroup ASC");

		Cursor cursor = db.rawQuery(sql, null);
		// loop for data
		while(cursor.moveToNext()){
			row = GetWithgroupRecord(cursor);
			list.add(row);
		}

		cursor.close();
		db.close();

		return list;
	}



	/**
	 * Upserts a workgroup that has no positive numeric server id, matching it by its local
	 * nSequence within the group type. When no row matches, insertWorkgroup adds one with organize
	 * id 0 and returns the new row id. When a row matches, updateLocaleWorkgroup rewrites it and
	 * this method returns 0. Because autoincrement keys start at 1, a workgroup whose nSequence is
	 * 0 never matches and is always inserted.
	 */
	public long addLocalWorkgroup(Workgroup workgroup, int nGroupType) {
		FolderKey groupKey = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
		FolderKey parentKey = RestSyncClient.GetFolderKey(workgroup.m_key.parentId);
		long result = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = String.format("SELECT nSequence,nGroupID,nParentID,nOrganizeID,szGroup,szConference,nConferenceType,nAccessMode,"+
						"nOpenMode,nServiceType,bMemberRequest,bSharedSchedule,nAssign,nMemberRole,nDatabase,dtRevision,dtTerminate,nGroupType,"+
						"szAgentName,szAgentID,szCategory,szLocation,nLatitude,nLongitude,szPosition,nSettings,"+
						"nFeedCount,nFeedNotify,nToDoCount,nToDoNotify,nColor,nReserved,szUID,nSyncType,nSyncKey " +
						"FROM "+VELRIREL_WITHGROUP + " WHERE nSequence = %d AND nGroupType = %d",
				workgroup.nSequence, nGroupType);
		Cursor cursor = db.rawQuery(sql, null);

		// Only the existence of a row matters here; none of the selected columns are read.
		boolean isExist=cursor.moveToNext();
		cursor.close();
		Log.d("...........", String.format("UPDATE %s", StringNotNull(parentKey.serverId)));

		Log.d("...........", String.format("UPDATE %s", StringNotNull(parentKey.serverId, "0")));
		if(!isExist) {
			result = insertWorkgroup(workgroup, 0, nGroupType);
		}else{
			updateLocaleWorkgroup(workgroup, nGroupType);
		}
		db.close();
		return result;
	}

	/**
	 * Upserts a member keyed by szNickName, the table's primary key, which is taken from
	 * m_key.serverId. A new member is inserted and its row id returned; an existing one is updated
	 * and the method returns 0. The update branch runs the same statement as updateRecord, but on
	 * this method's own database handle.
	 */
	public long addRecord(Contact row){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "SELECT szNickName,szFullName,szClientID,dtRevision,nPrivilige,nStatus,nImageSync,nSyncKey " +
						"FROM "+VELRIREL_MEMBERS +" WHERE szNickName = ? ORDER BY szFullName";
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(row.m_key.serverId)});

		boolean isExist=cursor.moveToNext();
		cursor.close();
		long result=0;
		if(!isExist) {
			ContentValues values = new ContentValues();
			values.put("szNickName", row.m_key.serverId);
			values.put("szFullName", row.fullName);
			values.put("szClientID", row.m_key.parentId);
			values.put("dtRevision", DateUtil.formatDateNoLocale(row.revision, "yyyy-MM-dd HH:mm:ss"));
			values.put("nPrivilige", row.privilege);
			values.put("nStatus", row.status);
			values.put("nImageSync", row.imageSync);
			values.put("nSyncKey", row.szRecordSyncID);

			result = db.insert("Members", null, values);
		}else{
			// The date and integer fields are formatted into the SQL text. The text fields are
			// bound as ? parameters in the order fullName, parentId, szRecordSyncID, and then
			// serverId for the WHERE.
			sql = String.format("UPDATE Members SET szFullName= ?,szClientID= ?,dtRevision= '%s'," +
							" nPrivilige=%d, nStatus=%d, nImageSync=%d, nSyncKey=? " +
							" WHERE szNickName= ?",
					DateUtil.formatDateNoLocale(row.revision, "yyyy-MM-dd HH:mm:ss"),
					row.privilege, row.status, row.imageSync);
			db.execSQL(sql, new Object[] {row.fullName, row.m_key.parentId, row.szRecordSyncID, row.m_key.serverId});
		}
		db.close();
		return result;
	}



	/**
	 * Upserts a workgroup matched by its server group id, taken after RestSyncClient.GetFolderKey
	 * translation, together with organize id and group type. The insert path returns the new row
	 * id and stores it in workgroup.nSequence; the update path returns 0.
	 */
	public long addSyncWorkgroup(Workgroup workgroup, int nOrganizeId, int nGroupType) {
		FolderKey groupKey = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
		FolderKey parentKey = RestSyncClient.GetFolderKey(workgroup.m_key.parentId);
		long result = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = String.format("SELECT nSequence,nGroupID,nParentID,nOrganizeID,szGroup,szConference,nConferenceType,nAccessMode," +
						"nOpenMode,nServiceType,bMemberRequest,bSharedSchedule,nAssign,nMemberRole,nDatabase,dtRevision,dtTerminate,nGroupType," +
						"szAgentName,szAgentID,szCategory,szLocation,nLatitude,nLongitude,szPosition,nSettings," +
						"nFeedCount,nFeedNotify,nToDoCount,nToDoNotify,nColor,nReserved,szUID,nSyncType,nSyncKey " +
						"FROM "+VELRIREL_WITHGROUP + " WHERE nGroupID = ? AND nOrganizeID = %d AND nGroupType = %d",
				nOrganizeId, nGroupType);
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(groupKey.serverId)});

		boolean isExist=cursor.moveToNext();
		cursor.close();
		Log.d("...........", String.format("UPDATE %s", StringNotNull(parentKey.serverId)));

		Log.d("...........", String.format("UPDATE %s", StringNotNull(parentKey.serverId, "0")));
		if(!isExist) {
			result = insertWorkgroup(workgroup, nOrganizeId, nGroupType);
		}else{
			updateWorkgroup(workgroup, nOrganizeId, nGroupType);
		}
		db.close();
		return result;
	}

	/**
	 * Chooses the storage path from the translated group key. A server id that parses to a
	 * positive long, e.g. "1057", is matched by server id under organize id 0. Anything else, e.g.
	 * an empty id or "local-3", is matched by the local nSequence.
	 */
	public long addWorkgroup(Workgroup workgroup, int nGroupType) {
		FolderKey groupKey = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
		if(GetLongValue(groupKey.serverId) > 0)
			return addSyncWorkgroup(workgroup, 0, nGroupType);
		else
			return addLocalWorkgroup(workgroup, nGroupType);
	}

	/**
	 * Creates the Members table and its two indexes. Any SQL error, such as the table already
	 * existing, is printed and swallowed, and the statements after the failing one are skipped.
	 */
	public void createMember(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE " + VELRIREL_MEMBERS + " (");
			sql.append("szNickName TEXT PRIMARY KEY NOT NULL, ");
			sql.append("szFullName TEXT, ");
			sql.append("szClientID TEXT, ");
			sql.append("dtRevision DATETIME DEFAULT CURRENT_TIMESTAMP,");
			sql.append("nPrivilige INT, ");
			sql.append("nStatus INT, ");
			sql.append("nImageSync INT,");
			// nSyncKey has INT affinity but receives szRecordSyncID strings. SQLite stores
			// integer-looking text as an integer and keeps other text unchanged, and getString
			// reads the value back as text.
			sql.append("nSyncKey INT");
			sql.append(");");

			db.execSQL(sql.toString());
			db.execSQL("CREATE INDEX idx_members_fullname ON " + VELRIREL_MEMBERS + "(szFullName);");
			db.execSQL("CREATE INDEX idx_members_status ON " + VELRIREL_MEMBERS + "(nStatus);");
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the base-class table creation first, then creates Members and then Withgroup.
	 */
	@Override
	public void createTables(SQLiteDatabase db) {
		super.createTables(db);

		createMember(db);
		createWorkgroup(db);
	}

	/**
	 * Creates Withgroup with an autoincrement nSequence key. Every statement addresses columns by
	 * name, so the order here (for example szUID before nSettings) need not match the 35-column
	 * SELECT order. Errors are printed, logged and swallowed, and the index statements after a
	 * failure are skipped.
	 */
	public void createWorkgroup(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE " + VELRIREL_WITHGROUP + " (");
			sql.append("nSequence INTEGER PRIMARY KEY autoincrement,");	// sequence id
			sql.append("nGroupID INT NOT NULL, ");	// group id
			sql.append("nParentID INT NOT NULL, ");	// parent id
			sql.append("nOrganizeID INT NOT NULL, ");	// organize id
			sql.append("szGroup TEXT NOT NULL, ");	// group name
			sql.append("szConference TEXT, ");	// full group path name
			sql.append("nConferenceType INT, ");	// conference type
			sql.append("nAccessMode INT, ");	// access mode
			sql.append("nOpenMode INT, ");	// open mode
			sql.append("nServiceType INT, ");	// service type
			sql.append("bMemberRequest INT, ");	// is member request
			sql.append("bSharedSchedule INT, ");	// is shared schedule
			sql.append("nAssign INT, ");		// assign
			sql.append("nMemberRole INT, ");	// member role
			sql.append("nDatabase INT, ");	// database
			sql.append("dtRevision DATETIME DEFAULT CURRENT_TIMESTAMP,");	// revision
			sql.append("dtTerminate DATETIME NULL,");	// terminate
			sql.append("nGroupType INT, ");	// group type
			sql.append("szAgentName TEXT, ");	// agent name
			sql.append("szAgentID TEXT, ");		// agent id
			sql.append("szCategory TEXT, ");	// category
			sql.append("szLocation TEXT, ");	// location
			sql.append("nLatitude INT, ");	// latitude
			sql.append("nLongitude INT, ");	// longitude
			sql.append("szPosition TEXT, ");	// position
			sql.append("szUID TEXT, ");		// UID
			sql.append("nSettings INT, ");	// feed settings
			sql.append("nFeedCount INT, ");	// feed count
			sql.append("nFeedNotify INT, ");	// feed notify
			sql.append("nToDoCount INT, ");		// todo count
			sql.append("nToDoNotify INT, ");	// todo notify
			sql.append("nReserved INT, ");	// reserved
			sql.append("nColor INT, ");	// group color
			sql.append("nSyncType INT, ");		// sync type
			sql.append("nSyncKey INT");			// sync key
			sql.append(");");

			db.execSQL(sql.toString());
			// These indexes support lookups by group id and type, ordering by parent and path for
			// type 2 lists, and searches by szUID.
			db.execSQL("CREATE INDEX idx_withgroup_grouptype ON " + VELRIREL_WITHGROUP + "(nGroupID,nParentID,nGroupType);");
			db.execSQL("CREATE INDEX idx_withgroup_conference ON " + VELRIREL_WITHGROUP + "(nParentID,szConference);");
			db.execSQL("CREATE INDEX idx_withgroup_uid ON " + VELRIREL_WITHGROUP + "(szUID);");
		} catch(Exception e){
			e.printStackTrace();
			Log.d("SQLiteDatabase", "CREATE TABLE Workgroup:"+e.getMessage());
		}
	}


	/**
	 * Deletes the row with this local sequence only if it also has the given group type; a
	 * mismatch deletes nothing.
	 */
	public void deleteMyWorkgroup(long sequence, int nGroupType){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql="";
		sql=String.format("DELETE FROM Withgroup WHERE nSequence = %d AND nGroupType = %d;", sequence, nGroupType);
		db.execSQL(sql);

		db.close();
	}


	/**
	 * Deletes every row of the given type whose nGroupID equals the GetFolderKey translation of
	 * group_id. The key is bound as a parameter, not formatted into the SQL.
	 */
	public void deleteMyWorkgroup(String group_id, int nGroupType){
		FolderKey groupKey = RestSyncClient.GetFolderKey(group_id);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql="";
		sql=String.format("DELETE FROM Withgroup WHERE nGroupID = ? AND nGroupType = %d;", nGroupType);
		db.execSQL(sql, new Object[] {groupKey.serverId});

		db.close();
	}


	/**
	 * Deletes the member with this nick name; an unknown name deletes nothing.
	 */
	public void deleteRecord(String szNickName){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql="";
		sql="DELETE FROM Members WHERE szNickName = ?";
		db.execSQL(sql, new Object[] {szNickName});

		db.close();
	}


	/**
	 * Drops the base tables first, then Withgroup and Members through DatabaseOps.deleteTable.
	 */
	@Override
	public void deleteTables(SQLiteDatabase db) {
		super.deleteTables(db);

		deleteTable(db, VELRIREL_WITHGROUP);
		deleteTable(db, VELRIREL_MEMBERS);
	}


	/**
	 * Deletes by local sequence whatever the group type, unlike the two-argument
	 * deleteMyWorkgroup.
	 */
	public void deleteWorkgroup(long nSequence){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql="";
		sql=String.format("DELETE FROM Withgroup WHERE nSequence = %d;", nSequence);
		db.execSQL(sql);

		db.close();
	}


	/**
	 * Deletes every row carrying the translated group id, across all group types and organize ids.
	 */
	public void deleteWorkgroup(String group_id){
		FolderKey groupKey = RestSyncClient.GetFolderKey(group_id);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM Withgroup WHERE nGroupID = ?;";
		db.execSQL(sql, new Object[] {groupKey.serverId});

		db.close();
	}

	/**
	 * Returns the stored colour for group_id, or 0 when no row matches. group_id is compared with
	 * nGroupID as given, without GetFolderKey translation. If several group types share the id,
	 * the value comes from whichever row the cursor returns first.
	 */
	public int getWorkgroupColor(String group_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int nColor = 0;
		String sql = "SELECT nColor FROM Withgroup WHERE nGroupID = ?";
		Log.d("################", String.format("#### %s ####", sql));
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(group_id)});

		if(cursor.moveToNext()){
			nColor = cursor.getInt(0);
		}
		cursor.close();
		db.close();

		// %x logs the colour in hex, so Color.GREEN shows as ff00ff00.
		Log.d("################", String.format("#### getWorkgroupColor COLOR %x ####", nColor));
		return nColor;
	}


	/**
	 * Inserts without checking for an existing nick name. Because szNickName is the primary key, a
	 * duplicate makes SQLiteDatabase.insert return -1 instead of throwing.
	 */
	public long insertRecord(Contact row){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("szNickName", row.m_key.serverId);
		values.put("szFullName", row.fullName);
		values.put("szClientID", row.m_key.parentId);
		values.put("dtRevision", DateUtil.formatDateNoLocale(row.revision, "yyyy-MM-dd HH:mm:ss"));
		values.put("nPrivilige", row.privilege);
		values.put("nStatus", row.status);
		values.put("nImageSync", row.imageSync);
		values.put("nSyncKey", row.szRecordSyncID);

		long result = db.insert("Members", null, values);
		db.close();

		return result;
	}




	/**
	 * Inserts one Withgroup row from the workgroup; the caller's organize id and group type
	 * override anything held on the object. Returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails. Only a positive id is copied into workgroup.nSequence, which
	 * lets addLocalWorkgroup and updateLocaleWorkgroup find the row later.
	 */
	public long insertWorkgroup(Workgroup workgroup, int nOrganizeId, int nGroupType) {
		FolderKey groupKey = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
		FolderKey parentKey = RestSyncClient.GetFolderKey(workgroup.m_key.parentId);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// groups key
		values.put("nGroupID", groupKey.serverId);
		// The parent id passes through StringNotNull with "0" as the fallback argument, the same
		// call both update statements bind.
		values.put("nParentID", StringNotNull(parentKey.serverId, "0"));
		values.put("nOrganizeID", nOrganizeId);
		values.put("szGroup", workgroup.szGroupName);
		values.put("szConference", workgroup.szPathName);
		values.put("nConferenceType", workgroup.nConferenceType);
		values.put("nAccessMode", workgroup.nAccessMode);
		values.put("nOpenMode", workgroup.nOpenMode);
		values.put("nServiceType", workgroup.nServiceType);
		values.put("bMemberRequest", workgroup.bMemberRequest);
		values.put("nMemberRole", workgroup.nMemberRole);
		// The shared-schedule and database flags are always written as 0 here, and both updates
		// also write bSharedSchedule as 0.
		values.put("bSharedSchedule", 0);
		values.put("nAssign", workgroup.nAssign);
		values.put("nDatabase", 0);
		// The revision is the current time of this write, not workgroup.dtRevision; both update
		// methods do the same.
		values.put("dtRevision", DateUtil.formatDateNoLocale(new Date(), "yyyy-MM-dd HH:mm:ss"));
		values.put("dtTerminate", DateUtil.formatDateNoLocale(workgroup.dtTerminate, "yyyy-MM-dd HH:mm:ss"));
		// The nGroupType parameter is stored, not workgroup.nGroupType.
		values.put("nGroupType", nGroupType);
		values.put("szAgentName", StringNotNull(workgroup.szAgentName));
		values.put("szAgentID", StringNotNull(workgroup.szAgentID));
		values.put("szCategory", StringNotNull(workgroup.szCategory));
		values.put("szLocation", StringNotNull(workgroup.szLocation));
		values.put("nLatitude", workgroup.nLatitude);
		values.put("nLongitude", workgroup.nLongitude);
		values.put("nReserved", workgroup.nReserved);
		values.put("szPosition", StringNotNull(workgroup.szPosition));
		values.put("szUID", StringNotNull(workgroup.szUID));
		values.put("nSettings", workgroup.nSettings);
		values.put("nFeedCount", workgroup.feedNotify.count);
		values.put("nFeedNotify", workgroup.feedNotify.notify);
		values.put("nToDoCount", workgroup.todoNotify.count);
		values.put("nToDoNotify", workgroup.todoNotify.notify);
		values.put("nReserved", workgroup.nReserved);
		values.put("nColor", workgroup.nColor);

		// The enum is stored by ordinal, so reordering the SyncAction constants changes the
		// meaning of rows already written when GetWithgroupRecord reads them back.
		values.put("nSyncType", workgroup.nSyncType.ordinal());
		values.put("nSyncKey", ConvertToLong(workgroup.szRecordSyncID));

		long result = db.insert("Withgroup", null, values);
		db.close();

		if (result > 0) {
			workgroup.nSequence = result;
		}
		Log.d("################", String.format("#### INSERTED COLOR %d ####", workgroup.nColor));
		return result;
	}

	/**
	 * Looks up one member by nick name, whatever the parameter name suggests, and returns null
	 * when none matches. A null argument is searched as the text "null", because of
	 * String.valueOf. The Contact is built exactly as GetMembersList builds it.
	 */
	public Contact selectRecord(String group_id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Contact row=null;
		String sql= "SELECT szNickName,szFullName,szClientID,dtRevision,nPrivilige,nStatus,nImageSync,nSyncKey" +
						" FROM "+VELRIREL_MEMBERS +" WHERE szNickName = ?";
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(group_id)});

		if(cursor.moveToNext()){
			row = new Contact();
			row.m_key.serverId = cursor.getString(0);
			row.emailAddress = row.m_key.serverId;
			row.fullName = cursor.getString(1);
			PhoneEntry phoneEntry=new PhoneEntry();
			phoneEntry.type= PhoneType.EMAIL_ADDRESS.ordinal();
			phoneEntry.value= row.emailAddress;
			row.emails.add(phoneEntry);
			row.m_key.parentId = cursor.getString(2);
			row.revision = DateUtil.parseDateOrNow(cursor.getString(3), "yyyy-MM-dd HH:mm:ss");
			row.privilege = cursor.getInt(4);
			row.status = cursor.getInt(5);
			row.imageSync = cursor.getInt(6);
			row.szRecordSyncID = cursor.getString(7);
		}

		cursor.close();
		db.close();

		return row;
	}


	/**
	 * Returns the workgroup with this sequence and group type, or null when none matches.
	 */
	public Workgroup selectWorkgroup(long nSequence, int nGroupType){
		Workgroup row = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = String.format("SELECT nSequence,nGroupID,nParentID,nOrganizeID,szGroup,szConference,nConferenceType,nAccessMode," +
						"nOpenMode,nServiceType,bMemberRequest,bSharedSchedule,nAssign,nMemberRole,nDatabase,dtRevision,dtTerminate,nGroupType," +
						"szAgentName,szAgentID,szCategory,szLocation,nLatitude,nLongitude,szPosition,nSettings," +
						"nFeedCount,nFeedNotify,nToDoCount,nToDoNotify,nColor,nReserved,szUID,nSyncType,nSyncKey " +
						"FROM " + VELRIREL_WITHGROUP +" WHERE nSequence = %d AND nGroupType = %d",
				nSequence, nGroupType);
		Cursor cursor = db.rawQuery(sql, null);

		if(cursor.moveToNext()){
			row = GetWithgroupRecord(cursor);
		}

		cursor.close();
		db.close();

		return row;
	}


	/**
	 * Returns the first workgroup whose nGroupID equals group_id as given (no GetFolderKey
	 * translation and no group-type filter), or null.
	 */
	public Workgroup selectWorkgroup(String group_id){
		Workgroup row = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = String.format("SELECT nSequence,nGroupID,nParentID,nOrganizeID,szGroup,szConference,nConferenceType,nAccessMode," +
						"nOpenMode,nServiceType,bMemberRequest,bSharedSchedule,nAssign,nMemberRole,nDatabase,dtRevision,dtTerminate,nGroupType," +
						"szAgentName,szAgentID,szCategory,szLocation,nLatitude,nLongitude,szPosition,nSettings," +
						"nFeedCount,nFeedNotify,nToDoCount,nToDoNotify,nColor,nReserved,szUID,nSyncType,nSyncKey " +
						"FROM " + VELRIREL_WITHGROUP +" WHERE nGroupID = ?");
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(group_id)});

		if(cursor.moveToNext()){
			row = GetWithgroupRecord(cursor);
		}

		cursor.close();
		db.close();

		return row;
	}

	/**
	 * Sets the colour of every row whose nGroupID matches the translated group id, across all
	 * group types. The colour is formatted into the SQL and the id is bound.
	 */
	public void updateColor(String group_id, int workgroup_color) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "";

		FolderKey groupKey = RestSyncClient.GetFolderKey(group_id);
		sql = String.format("UPDATE %s SET nColor= %d WHERE nGroupID = ?",
				VELRIREL_WITHGROUP, workgroup_color);
		db.execSQL(sql, new Object[] {groupKey.serverId});

		db.close();
		Log.d("################", String.format("#### %s ####", sql));
	}

	/**
	 * Rewrites every column of the row identified by workgroup.nSequence. nOrganizeID is written
	 * as 0, matching rows inserted through addLocalWorkgroup, and nGroupID is replaced from the
	 * translated server key.
	 */
	public void updateLocaleWorkgroup(Workgroup workgroup, int nGroupType) {
		String sql = "";

		FolderKey groupKey = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
		FolderKey parentKey = RestSyncClient.GetFolderKey(workgroup.m_key.parentId);
		Log.d("...........", String.format("..UPDATE %s", StringNotNull(parentKey.serverId)));
		Log.d("...........", String.format("..UPDATE %s", StringNotNull(parentKey.serverId, "0")));
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// text values are bound as parameters
		sql=String.format("UPDATE "+VELRIREL_WITHGROUP+" SET nGroupID= ?,nGroupType=%d,nParentID=?," +
						" nOrganizeID=%d,szGroup= ?,szConference= ?," +
						" nConferenceType=%d,nAccessMode= %d,nOpenMode= %d," +
						" nServiceType=%d, bMemberRequest=%d, bSharedSchedule=%d," +
						"nAssign= %d,nMemberRole=%d,dtRevision= '%s',dtTerminate= '%s',szAgentName= ?,szAgentID= ?," +
						"szCategory= ?,szLocation=?,nLatitude= %s,nLongitude= %s,szPosition= ?,nReserved= %d," +
						"nSettings= %d,szUID=?,nFeedCount= %d,nFeedNotify= %d,nToDoCount= %d,nToDoNotify= %d," +
						"nColor=%d,nReserved= %d,nSyncType=%d,nSyncKey=%s  WHERE nSequence= %s",
				nGroupType, 0,
				workgroup.nConferenceType,
				workgroup.nAccessMode, workgroup.nOpenMode, workgroup.nServiceType,
				(workgroup.bMemberRequest ? 1 : 0), 0, workgroup.nAssign,
				workgroup.nMemberRole, DateUtil.formatDateNoLocale(new Date(), "yyyy-MM-dd HH:mm:ss"),
				DateUtil.formatDateNoLocale(workgroup.dtTerminate, "yyyy-MM-dd HH:mm:ss"),
				workgroup.nLatitude, workgroup.nLongitude,
				workgroup.nReserved,
				workgroup.nSettings, workgroup.feedNotify.count, workgroup.feedNotify.notify,
				workgroup.todoNotify.count, workgroup.todoNotify.notify, workgroup.nColor, workgroup.nReserved,
				workgroup.nSyncType.ordinal(), ConvertToLong(workgroup.szRecordSyncID), workgroup.nSequence);
		// The format arguments fill the %d and %s marks from left to right. nLatitude and
		// nLongitude use %s, which prints the same decimal digits, and nSequence fills the WHERE.
		Log.d("################", String.format("#### %s ####", sql));
		// Bound values must follow the ? marks in the SET list: group id, parent id, group name,
		// path, agent name, agent id, category, location, position, UID.
		db.execSQL(sql, new Object[] {StringNotNull(groupKey.serverId), StringNotNull(parentKey.serverId, "0"),
				StringNotNull(workgroup.szGroupName), StringNotNull(workgroup.szPathName),
				StringNotNull(workgroup.szAgentName), StringNotNull(workgroup.szAgentID),
				StringNotNull(workgroup.szCategory), StringNotNull(workgroup.szLocation),
				StringNotNull(workgroup.szPosition), StringNotNull(workgroup.szUID)});

		db.close();
	}


	/**
	 * Updates the member matched by nick name, with the same statement as addRecord's update
	 * branch; nothing changes when no row matches.
	 */
	public void updateRecord(Contact row){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql="";
		sql=String.format("UPDATE Members SET szFullName= ?,szClientID= ?,dtRevision= '%s'," +
						" nPrivilige=%d, nStatus=%d, nImageSync=%d, nSyncKey=? " +
						" WHERE szNickName= ?",
				DateUtil.formatDateNoLocale(row.revision, "yyyy-MM-dd HH:mm:ss"),
				row.privilege, row.status, row.imageSync);
		db.execSQL(sql, new Object[] {row.fullName, row.m_key.parentId, row.szRecordSyncID, row.m_key.serverId});
		db.close();
	}

	/**
	 * Rewrites the row matched by translated group id, organize id and group type, using the same
	 * SET list as updateLocaleWorkgroup. The last two format arguments repeat nOrganizeId and
	 * nGroupType for the WHERE.
	 */
	public void updateWorkgroup(Workgroup workgroup, int nOrganizeId, int nGroupType) {
		String sql = "";

		FolderKey groupKey = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
		FolderKey parentKey = RestSyncClient.GetFolderKey(workgroup.m_key.parentId);
		Log.d("...........", String.format("..UPDATE %s", StringNotNull(parentKey.serverId)));
		Log.d("...........", String.format("..UPDATE %s", StringNotNull(parentKey.serverId, "0")));
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// text values are bound as parameters
		sql=String.format("UPDATE "+VELRIREL_WITHGROUP+" SET nGroupID= ?,nGroupType=%d,nParentID=?," +
						" nOrganizeID=%d,szGroup= ?,szConference= ?," +
						" nConferenceType=%d,nAccessMode= %d,nOpenMode= %d," +
						" nServiceType=%d, bMemberRequest=%d, bSharedSchedule=%d," +
						"nAssign= %d,nMemberRole=%d,dtRevision= '%s',dtTerminate= '%s',szAgentName= ?,szAgentID= ?," +
						"szCategory= ?,szLocation=?,nLatitude= %s,nLongitude= %s,szPosition= ?,nReserved= %d," +
						"nSettings= %d,szUID=?,nFeedCount= %d,nFeedNotify= %d,nToDoCount= %d,nToDoNotify= %d," +
						"nColor=%d,nReserved= %d,nSyncType=%d,nSyncKey=%s  WHERE nGroupID = ? AND nOrganizeID = %d AND nGroupType = %d",
				nGroupType, nOrganizeId,
				workgroup.nConferenceType,
				workgroup.nAccessMode, workgroup.nOpenMode, workgroup.nServiceType,
				(workgroup.bMemberRequest ? 1 : 0), 0, workgroup.nAssign,
				workgroup.nMemberRole, DateUtil.formatDateNoLocale(new Date(), "yyyy-MM-dd HH:mm:ss"),
				DateUtil.formatDateNoLocale(workgroup.dtTerminate, "yyyy-MM-dd HH:mm:ss"),
				workgroup.nLatitude, workgroup.nLongitude,
				workgroup.nReserved,
				workgroup.nSettings, workgroup.feedNotify.count, workgroup.feedNotify.notify,
				workgroup.todoNotify.count, workgroup.todoNotify.notify, workgroup.nColor, workgroup.nReserved,
				workgroup.nSyncType.ordinal(), ConvertToLong(workgroup.szRecordSyncID), nOrganizeId, nGroupType);
		Log.d("################", String.format("#### %s ####", sql));
		// Eleven values are bound: the ten SET text values in updateLocaleWorkgroup's order, then
		// groupKey.serverId for the WHERE.
		db.execSQL(sql, new Object[] {StringNotNull(groupKey.serverId), StringNotNull(parentKey.serverId, "0"),
				StringNotNull(workgroup.szGroupName), StringNotNull(workgroup.szPathName),
				StringNotNull(workgroup.szAgentName), StringNotNull(workgroup.szAgentID),
				StringNotNull(workgroup.szCategory), StringNotNull(workgroup.szLocation),
				StringNotNull(workgroup.szPosition), StringNotNull(workgroup.szUID), groupKey.serverId});

		db.close();
	}

	/**
	 * Upgrades by dropping and recreating both tables, so every stored member and workgroup is
	 * discarded on any schema upgrade.
	 */
	@Override
	public void upgradeTables(SQLiteDatabase db) {
		super.upgradeTables(db);

		deleteTable(db, VELRIREL_WITHGROUP);
		deleteTable(db, VELRIREL_MEMBERS);
		createMember(db);
		createWorkgroup(db);
	}

}
