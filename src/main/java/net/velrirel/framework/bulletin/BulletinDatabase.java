/*
 * Keeps a local SQLite store of bulletin messages, their comments and recipients, and video
 * entries, and converts rows to and from Message2, MailMessage, Contact and YoutubeVideoRecord
 * objects. Queries are built with String.format and every row goes to a positional row mapper, so
 * a mapper's column indexes must match the SELECT list of every query that feeds it. The add*
 * methods look for an existing row first, then either insert through ContentValues or update
 * through execSQL. Query and write methods open their own handle from dbHelper and close it before
 * returning; the create, alter and drop methods use the handle passed in.
 */
package net.velrirel.framework.bulletin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.mail.activesync.Attachment;
import app.mail.activesync.Body;
import app.mail.activesync.Flags;
import app.mail.activesync.Message2;
import app.mail.activesync.Recipient;
import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import app.service.contact.FolderType;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.youtube.YoutubeVideoRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * Subclass of RecordDatabase. The table lifecycle overrides call the base versions before handling
 * their own four tables, and the record overrides carry out the base operations against the
 * Bulletin table.
 */
public class BulletinDatabase extends RecordDatabase
{
    /**
     * Table names used in every query here. The CREATE INDEX statements further down spell
     * Bulletin, BulletinComment, BulletinRecipient and YoutubeTable out literally, so renaming a
     * constant also means editing those index strings, or index creation will fail against a table
     * that does not exist.
     */
    public static final String VELRIREL_BULLETIN = "Bulletin";

    public static final String VELRIREL_COMMENT = "BulletinComment";

    public static final String VELRIREL_RECIPIENT = "BulletinRecipient";

    public static final String YOUTUBE_TABLE = "YoutubeTable";

    /**
     * Both arguments go to RecordDatabase; the methods here reach the database only through the
     * inherited dbHelper, which hands out a handle per call.
     */
    public BulletinDatabase(Context context, SQLiteDatabase database)
    {
        super(context, database);
    }

    /**
     * Joins the fileReference of every attachment with commas, the format getAttachment splits
     * again on read. Example: references a.png and b.pdf give "a.png,b.pdf"; an empty list gives
     * "". A comma is added only once the text so far is non-empty, and a reference that itself
     * contains a comma comes back from getAttachment as two attachments.
     */
    private String GetAttachments(ArrayList<Attachment> attached)
    {
        String strAttachment = "";
        if (attached.size() > 0)
        {
            for (Attachment a : attached)
            {
                if (!StringUtils.isEmpty(strAttachment))
                {
                    strAttachment += ",";
                }
                strAttachment += a.fileReference;
            }
        }
        return strAttachment;
    }

    /**
     * Maps one row of the 31-column SELECT shared by the Bulletin queries, purely by position: 0
     * nSerialID becomes headers.serialId, 1 szServerID the server id, 2 and 3 the sender address
     * and name, 9 szUID the category, 10 to 22 the header counters, 23 to 30 collection, status,
     * sync and date fields. nMessageType is not among the columns, so the returned message does
     * not carry its folder type. Any query feeding this mapper must list the columns in exactly
     * this order.
     */
    private Message2 GetBulletinRecord(Cursor cursor)
    {
        int n = 0;
        Log.d("...............", String.format("GetBulletinRecord %d", n));
        Message2 m = new Message2();
        Log.d("...............", String.format("FEED RECORD %s", cursor.getString(26)));
        Log.d("...............", String.format("FEED RECORD %s", cursor.getString(27)));
        m.m_key.serverId = cursor.getString(1);
        m.sender = new Recipient();
        m.sender.emailAddress = cursor.getString(2);
        m.sender.displayName = cursor.getString(3);
        // szSubject, szMessage and szComment are written through StringToBase64 by insertRecord
        // and both updateRecord versions, so each is read back through Base64ToString.
        m.subject = Base64ToString(cursor.getString(4));
        m.body = new Body();
        m.body.content = Base64ToString(cursor.getString(5));
        m.contentType = cursor.getInt(6);
        // szAttachment holds the comma-joined text written by GetAttachments; getAttachment
        // rebuilds the Attachment list, which is empty rather than null when the column is empty.
        m.attachments = getAttachment(cursor.getString(7));
        m.importance = cursor.getInt(8);
        m.category = cursor.getString(9);
        m.headers = new Flags();
        m.headers.serialId = cursor.getInt(0);
        m.headers.groupId = cursor.getInt(10);
        m.headers.parentId = cursor.getInt(11);
        m.headers.level = cursor.getInt(12);
        m.headers.score = cursor.getInt(13);
        m.headers.totalScore = cursor.getInt(14);
        m.headers.scoreParticipants = cursor.getInt(15);
        m.headers.commentCount = cursor.getInt(16);
        m.headers.commentNotify = cursor.getInt(17);
        m.headers.commentNick = cursor.getString(18);
        m.headers.commentName = cursor.getString(19);
        m.headers.comment = Base64ToString(cursor.getString(20));
        m.headers.commentType = cursor.getInt(21);
        m.headers.recipientKey = cursor.getInt(22);
        m.m_key.collectionId = cursor.getString(23);
        m.m_key.status = cursor.getInt(24);
        // nSyncType stores SyncAction.ordinal(), so the stored integer indexes
        // SyncAction.values(). Reordering the enum silently remaps rows already on disk, and a
        // stored value outside the enum's range throws ArrayIndexOutOfBoundsException here.
        m.nSyncType = SyncAction.values()[cursor.getInt(25)];
        // nSyncKey is read as text into szRecordSyncID; insertRecord writes it back through
        // ConvertToLong and the updates bind it as text, which the INT column stores as a number.
        m.szRecordSyncID = cursor.getString(26);
        m.count = cursor.getInt(27);
        // dtDuration holds only a time of day, written with the "HH:mm:ss" pattern by the insert
        // and update methods, so it is parsed with that same pattern rather than the full date
        // pattern used for the other dates.
        m.duration = DateUtil.parseDateOrDefault(cursor.getString(28), "HH:mm:ss", null);
        // dtCreate feeds sentDate and dtRevision feeds dateRevision; the writers store both with
        // "yyyy-MM-dd HH:mm:ss", so the parse pattern must stay in step with them.
        m.sentDate = DateUtil.parseDateOrNow(cursor.getString(29), "yyyy-MM-dd HH:mm:ss");
        Date dateRevision = m.dateRevision = DateUtil.parseDateOrNow(cursor.getString(30), "yyyy-MM-dd HH:mm:ss");
        // dtCreate backs sentDate and dtRevision backs dateRevision, and each falls back to the other
        // when null. The second check sees the result of the first, so both stay null only when
        // neither column parsed.
        if (m.sentDate == null)
        {
            m.sentDate = dateRevision;
        }
        if (m.dateRevision == null)
        {
            m.dateRevision = m.sentDate;
        }
        Log.d(".........", String.format("FEED SELECT KEY %s -> (%s)", cursor.getString(28), m.duration));
        Log.d(".........", String.format("FEED SELECT KEY %s -> (%d -> %d)", m.subject, m.headers.commentNotify,
                m.headers.recipientKey));
        Log.d(".........",
                String.format("2COMMENT %s -> %s", cursor.getString(29),
                        m.dateRevision));
        Log.d("...............", String.format("ATTACHMENT RECORD %s", cursor.getString(7)));
        Log.d("...............",
                String.format("FEED SELECT RECORD %s (%d)", m.subject, m.body.type));
        Log.d("...............",
                String.format("FEED SELECT RECORD UID (%d) %s -> %s", m.headers.serialId, m.category,
                        m.m_key.serverId));
        Log.d("...............",
                String.format("FEED SELECT COUNT %d %d %d %d", m.headers.totalScore, m.headers.scoreParticipants,
                        m.headers.commentCount, m.count));
        return m;
    }

    /**
     * Inverse of GetAttachments: splits on commas and wraps each piece in a new Attachment with
     * only fileReference set. Null or empty input gives an empty list, never null. Example:
     * "a.png,b.pdf" gives two attachments; String.split drops trailing empty pieces, so "a.png,"
     * gives one.
     */
    private ArrayList<Attachment> getAttachment(String fileReference)
    {
        ArrayList<Attachment> attachs = new ArrayList<Attachment>();
        if (StringUtils.isEmpty(fileReference) == false)
        {
            String[] files = fileReference.split(",");
            for (String file : files)
            {
                Attachment a = new Attachment();
                a.fileReference = file;
                attachs.add(a);
                Log.d(".........", String.format("COMMENT ATTACHMENT %s", file));
            }
        }
        return attachs;
    }

    /**
     * Maps a six-column recipient row: szNickName, szFullName, nStatus, szResult, dtCreate,
     * dtRevision. szNickName becomes both the server id and the email, and is also added to emails
     * as an EMAIL_ADDRESS entry, matching addRecipient and insertRecipient, which store
     * contact.m_key.serverId in szNickName. dtCreate and dtRevision return as anniversary and
     * revision, the fields those writers store there.
     */
    private Contact getRecipientRecord(Cursor cursor)
    {
        Contact contact = new Contact();
        contact.m_key.serverId = cursor.getString(0);
        contact.email = contact.m_key.serverId;
        contact.displayName = cursor.getString(1);
        PhoneEntry email = new PhoneEntry();
        email.type = PhoneType.EMAIL_ADDRESS.ordinal();
        email.value = contact.email;
        contact.emails.add(email);
        contact.status = cursor.getInt(2);
        contact.result = cursor.getString(3);
        contact.anniversary = DateUtil.parseDateOrNow(cursor.getString(4), "yyyy-MM-dd HH:mm:ss");
        contact.revision = DateUtil.parseDateOrNow(cursor.getString(5), "yyyy-MM-dd HH:mm:ss");
        return contact;
    }

    /**
     * Returns up to count comments of one bulletin, newest first by nSerialID. bulletin_id is
     * bound as text; since nBulletinID has integer affinity, SQLite converts numeric text such as
     * "42" to 42 before comparing, so the match still succeeds. In SQLite a negative LIMIT means
     * no limit.
     */
    public ArrayList<MailMessage> GetCommentList(String bulletin_id, int count)
    {
        ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
        // The handle obtained here is closed at the end of the method, so no connection is held
        // between calls.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String
                .format("SELECT nSerialID,nBulletinID,nGroupID, nParentID, nLevel, szNickName, szFullName, nMessageType, szMessage, szAttachment, szMessageID, dtCreate FROM %s "
                        + " WHERE nBulletinID = ? ORDER BY nSerialID DESC LIMIT %d",
                        VELRIREL_COMMENT, count);
        Log.d("################", String.format("COMMENT GetFeedList: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(bulletin_id) });
        while (cursor.moveToNext())
        {
            MailMessage m = GetCommentRecord(cursor);
            messages.add(m);
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Pages comments around a serial number. bEquals true selects nSerialID <= maxSynckey, the
     * anchor and older; false selects only larger serials. Either way rows come newest first, at
     * most count of them. Example: maxSynckey 50, count 20, bEquals true returns the 20 highest
     * serials that are at most 50.
     */
    public ArrayList<MailMessage> GetCommentList(String bulletin_id, final long maxSynckey,
            int count, boolean bEquals)
    {
        ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // maxSynckey and count are formatted into the SQL text as numbers, while bulletin_id alone
        // is bound through the argument array.
        String selectQuery = String
                .format("SELECT nSerialID,nBulletinID,nGroupID, nParentID, nLevel, szNickName, szFullName, nMessageType, szMessage, szAttachment, szMessageID, dtCreate FROM %s "
                        + " WHERE nBulletinID = ? AND nSerialID %s %d ORDER BY nSerialID DESC LIMIT %d",
                        VELRIREL_COMMENT, bEquals ? "<=" : ">", maxSynckey, count);

        Log.d("################", String.format("COMMENT GetFeedList: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(bulletin_id) });
        while (cursor.moveToNext())
        {
            MailMessage m = GetCommentRecord(cursor);
            messages.add(m);
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Maps the twelve-column comment row by position. Columns 2 to 4 (nGroupID, nParentID, nLevel)
     * are selected but not copied; every comment writer here stores 0 in them. nBulletinID comes
     * back as szGroupID, the field addComment and insertComment write into that column, and
     * nSerialID comes back as the server id.
     */
    public MailMessage GetCommentRecord(Cursor cursor)
    {
        MailMessage m = new MailMessage();
        m.m_key.serverId = cursor.getString(0);
        m.szGroupID = cursor.getString(1);
        m.From.szNick = cursor.getString(5);
        m.From.szName = cursor.getString(6);
        m.nMessageType = cursor.getInt(7);
        m.szMessage = Base64ToString(cursor.getString(8));
        m.Attachments = getAttachment(cursor.getString(9));
        m.szMessageID = cursor.getString(10);
        m.dtCreate = DateUtil.parseDateOrNow(cursor.getString(11), "yyyy-MM-dd HH:mm:ss");
        Log.d(".............", String.format("PushMessage COMMENT %s %d -> %s %s", m.szGroupID,
                m.nOrganizeID, m.szMessageID, m.szMessage));
        Log.d(".............", String.format("PushMessage COMMENT %s", cursor.getString(9)));
        return m;
    }

    /**
     * Pages the bulletins of one group by sync key, newest first, leaving out rows whose nStatus
     * equals SyncAction.SYNC_DELETE's ordinal. lesser true selects keys below maxSynckey, false
     * keys above it; the anchor itself is never included. Example: maxSynckey 1000, count 20,
     * lesser true returns the 20 highest keys under 1000.
     */
    public ArrayList<Message2> GetGroupRecordList(String uid, long maxSynckey, int count,
            boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey," + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s  WHERE nGroupID = ? AND nSyncKey %s %d AND nStatus <> %d ORDER BY nSyncKey DESC LIMIT %d",
                VELRIREL_BULLETIN, lesser ? "<" : ">", maxSynckey,
                SyncAction.SYNC_DELETE.ordinal(), count);

        Log.d("################", String.format("QUERY SYNCKEY: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(uid) });
        while (cursor.moveToNext())
        {
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Lists every recipient stored for one bulletin server id, sorted by display name; an unknown
     * id gives an empty list. The six selected columns follow the order getRecipientRecord reads.
     */
    public ArrayList<Contact> GetRecipientsList(String serverId)
    {
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT szNickName,szFullName,nStatus,szResult,dtCreate,dtRevision FROM %s WHERE szServerID = ? ORDER BY szFullName",
                        VELRIREL_RECIPIENT);

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(serverId) });

        while (cursor.moveToNext())
        {
            Contact contact = getRecipientRecord(cursor);
            contacts.add(contact);
        }
        cursor.close();
        db.close();
        return contacts;
    }

    /**
     * Counts Bulletin rows whose nMessageType equals the folder's ordinal, so the result follows
     * the FolderType declaration order used when the rows were written. Rows of every status are
     * counted, including those the paging queries skip. The local maxSynckey holds this count.
     */
    public long GetRecordCount(FolderType folder)
    {
        long maxSynckey = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String.format("SELECT COUNT(*) AS Count FROM %s  WHERE nMessageType = %d",
                VELRIREL_BULLETIN, folder.ordinal());

        Log.d("################", String.format("GetMaxSynckey: %s", selectQuery));

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToNext())
        {
            // COUNT(*) always yields one row, so this branch runs even when nothing matches and
            // the result is then 0.
            maxSynckey = cursor.getInt(0);
        }

        cursor.close();

        db.close();
        Log.d("################", String.format("GetMaxSynckey: %d", maxSynckey));

        return maxSynckey;
    }

    /**
     * Same exclusive sync-key paging and SYNC_DELETE filter as GetGroupRecordList, but across
     * every group and message type. All values are formatted into the SQL, so rawQuery gets no
     * argument array.
     */
    public ArrayList<Message2> GetRecordList(long maxSynckey, int count, boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s  WHERE nSyncKey %s %d AND nStatus <> %d ORDER BY nSyncKey DESC LIMIT %d",
                VELRIREL_BULLETIN, lesser ? "<" : ">", maxSynckey, SyncAction.SYNC_DELETE.ordinal(),
                count);

        Log.d("################", String.format("QUERY SYNCKEY: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Filters by nGroupID with the same exclusive sync-key bound, SYNC_DELETE filter and
     * newest-first order as GetGroupRecordList; unitId is bound, the numbers are formatted in.
     */
    public ArrayList<Message2> GetRecordList(String unitId, long maxSynckey, int count,
            boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s  WHERE nGroupID = ? AND nSyncKey %s %d AND nStatus <> %d ORDER BY nSyncKey DESC LIMIT %d",
                VELRIREL_BULLETIN, lesser ? "<" : ">", maxSynckey,
                SyncAction.SYNC_DELETE.ordinal(), count);

        Log.d("################", String.format("QUERY SYNCKEY: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(unitId) });
        while (cursor.moveToNext())
        {
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Pages outbox bulletins by revision time instead of sync key. dueDate is formatted as
     * "yyyy-MM-dd HH:mm:ss" and compared as text; that pattern puts fields from largest to
     * smallest with fixed widths, so string order equals time order. lesser true returns rows
     * revised before dueDate, latest first. Unlike the sync-key queries, rows are not filtered by
     * status.
     */
    public ArrayList<Message2> GetRecordOutboxList(String uid, Date dueDate, int count,
            boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Same 31 columns in the same order as every other query handed to GetBulletinRecord.
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s  WHERE nMessageType = %d AND dtRevision %s '%s' ORDER BY dtRevision DESC LIMIT %d",
                VELRIREL_BULLETIN, FolderType.OUTBOX_FOLDER.ordinal(), lesser ? "<" : ">",
                DateUtil.formatDateNoLocale(dueDate, "yyyy-MM-dd HH:mm:ss"), count);

        Log.d("################", String.format("GetFeedList: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            Log.d("################", String.format("SELECT: %s", cursor.getString(1)));
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Outbox query narrowed further by nRecipientKey = type. nRecipientKey is the column that
     * updateVideoRecord, setCommentRead and updateRecord(Message2, int) rewrite, so a row enters
     * or leaves this list when those run. The date bound works as in GetRecordOutboxList.
     */
    public ArrayList<Message2> GetRecordVideoList(String uid, int type, Date dueDate, int count,
            boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s  WHERE nMessageType = %d AND nRecipientKey = %d AND dtRevision %s '%s' ORDER BY dtRevision DESC LIMIT %d",
                VELRIREL_BULLETIN, FolderType.OUTBOX_FOLDER.ordinal(), type, lesser ? "<" : ">",
                DateUtil.formatDateNoLocale(dueDate, "yyyy-MM-dd HH:mm:ss"), count);

        Log.d("################", String.format("GetFeedList: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            Log.d("################", String.format("SELECT: %s", cursor.getString(1)));
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Pages outbox rows by revision time, joined against inbox rows of the same table. Because the
     * join is LEFT and every selected column comes from a, each outbox row in range stays in the
     * result; GROUP BY a.nSerialID folds the copies the join makes when several inbox rows match
     * back into one row each, and LIMIT counts rows after that folding.
     */
    public ArrayList<Message2> GetRecordWritingList(String uid, Date dueDate, int count,
            boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Every column is qualified with the a alias and kept in GetBulletinRecord's order;
        // dropping a qualifier would make names shared with b ambiguous.
        String selectQuery = String.format("SELECT a.nSerialID,a.szServerID,a.szNickName,"
                + "a.szFullName,a.szSubject,a.szMessage,a.nContentType,a.szAttachment,a.nPriority,"
                + "a.szUID,a.nGroupID,a.nParentID,a.nLevel,a.nScore,a.nTotalScore,a.nScoreRecipients,"
                + "a.nCommentCount,a.nCommentNotify,a.szCommentNick,a.szCommentName,a.szComment,"
                + "a.nCommentType,a.nRecipientKey,a.szCollectionId,a.nStatus,a.nSyncType,a.nSyncKey,"
                + "a.nCount,a.dtDuration,a.dtCreate,a.dtRevision"
                + " FROM %s a LEFT JOIN %s b ON b.nMessageType = %d AND a.nSerialID <> b.nSerialID "
                + "WHERE a.nMessageType = %d AND a.dtRevision %s '%s' GROUP BY a.nSerialID ORDER BY a.dtRevision DESC LIMIT %d",
                VELRIREL_BULLETIN, VELRIREL_BULLETIN, FolderType.INBOX_FOLDER.ordinal(),
                FolderType.OUTBOX_FOLDER.ordinal(), lesser ? "<" : ">",
                DateUtil.formatDateNoLocale(dueDate, "yyyy-MM-dd HH:mm:ss"), count);

        Log.d("################", String.format("GetFeedList: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            Log.d("################", String.format("SELECT: %s", cursor.getString(1)));
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Pages sent-folder bulletins whose szNickName equals uid, with an exclusive sync-key bound,
     * newest first, skipping SYNC_DELETE rows. The SQL spells the column szNickname; SQLite
     * matches column names without regard to case, so it reads szNickName.
     */
    public ArrayList<Message2> GetUploadRecordList(String uid, long maxSynckey, int count,
            boolean lesser)
    {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s  WHERE szNickname = ? AND nMessageType = %d AND nSyncKey %s %d AND nStatus <> %d ORDER BY nSyncKey DESC LIMIT %d",
                VELRIREL_BULLETIN, FolderType.SENT_FOLDER.ordinal(), lesser ? "<" : ">",
                maxSynckey, SyncAction.SYNC_DELETE.ordinal(), count);

        Log.d("################", String.format("QUERY SYNCKEY: %s", selectQuery));
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(uid) });
        while (cursor.moveToNext())
        {
            Log.d("################", String.format("QUERY: %s", cursor.getString(1)));
            Message2 m = GetBulletinRecord(cursor);
            if (m != null)
            {
                messages.add(m);
            }
        }
        cursor.close();
        db.close();
        Log.d("################", String.format("QUERY FETCH COUNT : (%d)", messages.size()));
        return messages;
    }

    /**
     * Returns up to count videos of one Type. Id is a TEXT column, so ORDER BY Id DESC sorts as
     * strings: "9" comes before "10".
     */
    public ArrayList<YoutubeVideoRecord> GetYoutubeList(int syncType, int count)
    {
        ArrayList<YoutubeVideoRecord> messages = new ArrayList<YoutubeVideoRecord>();

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT SerialId,Id ,Type,Title ,PubDate ,YoutubeLink,"
                        + "PlayerLink,Thumbnail,Category,Status,Keywords,Token,"
                        + "SyncKey,dtRevision FROM %s  WHERE Type = %d ORDER BY Id DESC LIMIT %d",
                        YOUTUBE_TABLE, syncType, count);

        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
            YoutubeVideoRecord record = GetYoutubeRecord(cursor);
            messages.add(record);
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Pages videos of one Type around a local SerialId: bEquals true takes SerialId <= maxSynckey,
     * false takes larger ones. The boundary uses SerialId while the order uses Id text, so rows
     * are cut by local insert order and then sorted by Id. syncType goes through %s, which prints
     * the number unchanged.
     */
    public ArrayList<YoutubeVideoRecord> GetYoutubeList(int syncType, final long maxSynckey,
            int count, boolean bEquals)
    {
        ArrayList<YoutubeVideoRecord> messages = new ArrayList<YoutubeVideoRecord>();

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT SerialId, Id ,Type,Title ,PubDate ,YoutubeLink,PlayerLink,"
                        + "Thumbnail,Category,Status,Keywords,Token,SyncKey,dtRevision "
                        + "FROM %s  WHERE Type = %s AND SerialId %s %d ORDER BY Id DESC LIMIT %d",
                        YOUTUBE_TABLE, syncType, bEquals ? "<=" : ">", maxSynckey, count);

        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
            YoutubeVideoRecord record = GetYoutubeRecord(cursor);
            messages.add(record);
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Maps the fourteen-column video row by position, in the order the video SELECTs and
     * addYoutube list them; PubDate and dtRevision are parsed from the "yyyy-MM-dd HH:mm:ss" text
     * the writers store.
     */
    public YoutubeVideoRecord GetYoutubeRecord(Cursor cursor)
    {
        YoutubeVideoRecord m = new YoutubeVideoRecord();
        m.SerialId = cursor.getInt(0);
        m.Id = cursor.getString(1);
        m.Type = cursor.getInt(2);
        m.Title = cursor.getString(3);
        m.PubDate = DateUtil.parseDateOrNow(cursor.getString(4), "yyyy-MM-dd HH:mm:ss");
        m.YoutubeLink = cursor.getString(5);
        m.PlayerLink = cursor.getString(6);
        m.Thumbnail = cursor.getString(7);
        m.Category = cursor.getString(8);
        m.Status = cursor.getString(9);
        m.Keywords = cursor.getString(10);
        m.Token = cursor.getString(11);
        m.SyncKey = cursor.getString(12);
        m.dtRevision = DateUtil.parseDateOrNow(cursor.getString(13), "yyyy-MM-dd HH:mm:ss");
        return m;
    }

    /**
     * Inserts or rewrites one comment. The comment's server id becomes nSerialID, the table's
     * INTEGER PRIMARY KEY and so its SQLite rowid; a successful insert therefore returns that same
     * number, e.g. server id "123" returns 123. The update path returns 0, and a failed insert
     * returns -1, as SQLiteDatabase.insert does on error.
     */
    public long addComment(MailMessage m)
    {
        long rowId = 0;
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String
                .format("SELECT nSerialID,nBulletinID,nGroupID, nParentID, nLevel, szNickName, szFullName, nMessageType, szMessage, szAttachment, szMessageID, dtCreate FROM %s WHERE nSerialID = ? AND nBulletinID = ?",
                        VELRIREL_COMMENT);

        Cursor cursor = db.rawQuery(selectQuery,
                new String[] { String.valueOf(m.m_key.serverId), String.valueOf(m.szGroupID) });
        // Existence is tested on nSerialID and nBulletinID together, while the update below
        // matches nSerialID alone. A row with this serial stored under another bulletin is not
        // found here, so the insert meets the primary key and returns -1.
        boolean bExist = cursor.moveToNext();
        cursor.close();
        if (bExist == false)
        {
            ContentValues values = new ContentValues();
            // Both ids arrive as text and pass through ConvertToLong for the integer columns.
            values.put("nSerialID", ConvertToLong(m.m_key.serverId));
            values.put("nBulletinID", ConvertToLong(m.szGroupID));

            Log.d("################", String.format("#### COMMENT INSERT %d ####", ConvertToLong(m.m_key.serverId)));
            Log.d("################", String.format("#### COMMENT INSERT %d ####", ConvertToLong(m.szGroupID)));
            // Comments are stored flat: nGroupID, nParentID and nLevel are written as 0 on every
            // path here, including updateComment and insertComment.
            values.put("nGroupID", 0);
            values.put("nParentID", 0);
            values.put("nLevel", 0);
            values.put("szNickName", StringNotNull(m.From.szNick));
            values.put("szFullName ", StringNotNull(m.From.szName));

            Log.d("################", String.format("#### COMMENT INSERT %s ####", StringNotNull(m.From.szNick)));
            Log.d("################", String.format("#### COMMENT INSERT %s ####", StringNotNull(m.From.szName)));
            values.put("nMessageType", m.nMessageType);
            values.put("szMessage", StringToBase64(m.szMessage));
            values.put("szAttachment", GetAttachments(m.Attachments));

            values.put("szMessageID", StringNotNull(m.szMessageID));

            Log.d("################", String.format("#### COMMENT INSERT %s ####", StringToBase64(m.szMessage)));
            Log.d("################", String.format("#### COMMENT INSERT %s ####", GetAttachments(m.Attachments)));
            Log.d("################", String.format("#### COMMENT INSERT %s ####", StringNotNull(m.szMessageID)));
            values.put(
                    "dtCreate",
                    DateUtil.formatDateNoLocale(m.dtCreate, "yyyy-MM-dd HH:mm:ss"));

            Log.d("################", String.format("#### COMMENT INSERT %s ####",
                    DateUtil.formatDateNoLocale(m.dtCreate, "yyyy-MM-dd HH:mm:ss")));

            // Insert the new row, returning the primary key value of the new row
            rowId = db.insert(VELRIREL_COMMENT, null, values);

            Log.d("################", String.format("#### COMMENT INSERT %d ####", rowId));
        }
        else
        {
            // Update path: the zero columns, message type, encoded message and date are formatted
            // into the SQL, and the rest are bound in the order of the ? marks: bulletin id, nick,
            // name, attachments, message id, serial.
            selectQuery = String
                    .format("UPDATE %s SET nBulletinID = ?,nGroupID = %d, nParentID = %d, nLevel = %d, szNickName = ?, szFullName = ?, nMessageType = %d, "
                            + "szMessage = '%s', szAttachment = ?, szMessageID = ?, dtCreate  = '%s'  WHERE nSerialID=?",
                            VELRIREL_COMMENT, 0, 0, 0, m.nMessageType,
                            StringToBase64(m.szMessage),
                            DateUtil.formatDateNoLocale(m.dtCreate, "yyyy-MM-dd HH:mm:ss"));

            db.execSQL(selectQuery, new Object[] { m.szGroupID, StringNotNull(m.From.szNick),
                    StringNotNull(m.From.szName), GetAttachments(m.Attachments),
                    String.valueOf(m.szMessageID), m.m_key.serverId });
            rowId = 0;

        }
        // Close database connection
        db.close();
        Log.d("################", String.format("#### COMMENT QUERY %s ####", selectQuery));
        return rowId;
    }

    /**
     * Upserts one recipient keyed by the pair szServerID = uid and szNickName = the contact's
     * server id. The table has no unique constraint, so this lookup is what keeps the pair single.
     * Returns the new rowid on insert, -1 if insert fails, and 0 on update.
     */
    public long addRecipient(String uid, Contact contact)
    {
        long rowId = 0;

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT szServerID,nRecipientType,szNickName,szFullName,nStatus,szResult,dtCreate,dtRevision FROM %s WHERE szServerID = ? AND szNickName = ? ORDER BY szFullName",
                        VELRIREL_RECIPIENT);

        // Only the presence of a matching row matters here; none of the selected columns is read.
        Cursor cursor = db.rawQuery(selectQuery,
                new String[] { String.valueOf(uid), String.valueOf(contact.m_key.serverId) });
        boolean bExist = cursor.moveToNext();
        cursor.close();

        if (bExist == false)
        {
            ContentValues values = new ContentValues();
            values.put("szServerID", uid);
            values.put("nRecipientType", 0);
            values.put("szNickName", contact.m_key.serverId);
            values.put("szFullName", contact.displayName);
            values.put("nStatus", contact.status);
            values.put("szResult", contact.result);
            values.put(
                    "dtCreate",
                    DateUtil.formatDateNoLocale(contact.anniversary,
                            "yyyy-MM-dd HH:mm:ss"));
            values.put(
                    "dtRevision",
                    DateUtil.formatDateNoLocale(contact.revision,
                            "yyyy-MM-dd HH:mm:ss"));
            // Insert the new row, returning the primary key value of the new row
            rowId = db.insert(VELRIREL_RECIPIENT, null, values);
        }
        else
        {
            // Update path: the type, status and both dates are formatted in, and the bound values
            // follow the ? order: full name, result, then uid and nickname as the key.
            selectQuery = String
                    .format("UPDATE %s SET szFullName= ?, nRecipientType=%d,nStatus=%d,szResult= ?,dtCreate= '%s',dtRevision= '%s'  WHERE szServerID = ? AND szNickName= ?",
                            VELRIREL_RECIPIENT,
                            0,
                            contact.status,
                            DateUtil.formatDateNoLocale(contact.anniversary, "yyyy-MM-dd HH:mm:ss"),
                            DateUtil.formatDateNoLocale(contact.revision, "yyyy-MM-dd HH:mm:ss"));

            db.execSQL(selectQuery, new Object[] { StringNotNull(contact.displayName),
                    StringNotNull(contact.result), String.valueOf(uid), String.valueOf(contact.m_key.serverId) });
        }
        // Close database connection
        db.close();

        return rowId;
    }

    /**
     * Looks the message up by szServerID within msgType and copies the found nSerialID, or 0, into
     * headers.serialId before branching. nSerialID is AUTOINCREMENT and starts at 1, so 0 means no
     * row. The handle is closed first because insertRecord and updateRecord each open and close
     * their own. Returns the new rowid or the existing serial.
     */
    @Override
    public long addRecord(Message2 m, int msgType)
    {
        long rowId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID FROM %s WHERE szServerID = ?"
                + " AND nMessageType = %d", VELRIREL_BULLETIN, msgType);

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(m.m_key.serverId) });

        if (cursor.moveToNext())
        {
            rowId = cursor.getLong(0);

        }
        cursor.close();
        db.close();
        Log.d("..................",
                String.format("QUERY INSERT %s -> %d -> %s", selectQuery, rowId, m.subject));

        if (m.headers != null)
        {
            // Setting serialId here leaves the caller's message holding the stored serial after an
            // update; on the insert path insertRecord overwrites it with the new rowid.
            m.headers.serialId = rowId;
        }

        if (rowId == 0)
        {
            rowId = insertRecord(m, msgType);
        }
        else
        {
            // updateRecord(m, msgType) matches on szUID, taken from m.category, and nMessageType
            // rather than on szServerID, so the found row is rewritten only when its szUID equals
            // m.category.
            updateRecord(m, msgType);
        }
        return rowId;
    }

    /**
     * Upserts one video keyed by its Id text; a null Id is looked up as "0". New rows get their
     * rowid copied into SerialId. The update path runs only when Id is non-empty, returns 0 and
     * leaves SerialId as it was. One handle serves the lookup and the write, closed once at the
     * end.
     */
    @Override
    public long addYoutube(YoutubeVideoRecord m)
    {
        long rowId = 0;

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT SerialID, Id, Type,Title ,PubDate ,YoutubeLink,PlayerLink,Thumbnail,Category,Status,Keywords,Token,SyncKey,dtRevision FROM %s WHERE Id = ?",
                        YOUTUBE_TABLE);

        Cursor cursor = db.rawQuery(selectQuery,
                new String[] { StringNotNull(m.Id, "0") });

        boolean bExist = false;
        if (cursor.moveToNext())
        {
            GetYoutubeRecord(cursor);
            bExist = true;
        }
        cursor.close();

        if (bExist == false)
        {
            ContentValues values = new ContentValues();
            values.put("Id", StringNotNull(m.Id));
            values.put("Type", m.Type);
            values.put("Title", StringNotNull(m.Title));
            values.put(
                    "PubDate",
                    DateUtil.formatDateNoLocale(m.PubDate, "yyyy-MM-dd HH:mm:ss"));

            values.put("YoutubeLink", StringNotNull(m.YoutubeLink));

            values.put("PlayerLink", StringNotNull(m.PlayerLink));
            values.put("Thumbnail ", StringNotNull(m.Thumbnail));
            values.put("Category ", StringNotNull(m.Category));
            values.put("Status ", StringNotNull(m.Status));
            values.put("Keywords ", StringNotNull(m.Keywords));
            values.put("Token", StringNotNull(m.Token));
            values.put("SyncKey", StringNotNull(m.SyncKey));
            values.put(
                    "dtRevision",
                    DateUtil.formatDateNoLocale(m.dtRevision, "yyyy-MM-dd HH:mm:ss"));
            // Insert the new row, returning the primary key value of the new row
            rowId = db.insert(YOUTUBE_TABLE, null, values);
            // SerialID is INTEGER PRIMARY KEY, so the rowid returned by insert is the row's
            // SerialID.
            m.SerialId = rowId;
        }
        else
        {
            if (StringUtils.isEmpty(m.Id) == false)
            {
                // Rewrites every column except SerialID and SyncKey. Dates are formatted in;
                // strings are bound in ? order, with Id bound twice, once as the new value and
                // once as the WHERE key.
                selectQuery = String
                        .format("UPDATE %s SET Id = ?, Type = %d,Title = ?,PubDate = '%s',"
                                + "YoutubeLink = ?,PlayerLink = ?, Thumbnail = ?, Category = ?, "
                                + "Status = ?, Keywords = ?, Token = ?, dtRevision  = '%s'  "
                                + "WHERE Id = ?",
                                YOUTUBE_TABLE,
                                m.Type,
                                DateUtil.formatDateNoLocale(m.PubDate,
                                        "yyyy-MM-dd HH:mm:ss"),
                                DateUtil.formatDateNoLocale(m.dtRevision,
                                        "yyyy-MM-dd HH:mm:ss"));

                db.execSQL(selectQuery, new Object[] {
                        m.Id,
                        StringNotNull(m.Title),
                        StringNotNull(m.YoutubeLink),
                        StringNotNull(m.PlayerLink),
                        StringNotNull(m.Thumbnail),
                        StringNotNull(m.Category),
                        StringNotNull(m.Status),
                        StringNotNull(m.Keywords),
                        StringNotNull(m.Token),
                        m.Id });
            }
        }
        // Close database connection
        db.close();

        return rowId;
    }

    /**
     * Brings an existing Bulletin table up to the current columns without losing rows. Each ADD
     * COLUMN runs only when existsColumnInTable reports the column missing, so those steps can be
     * repeated. The first exception stops the remaining steps and the method returns false;
     * changes made before it stay.
     */
    public boolean alterTables(SQLiteDatabase db, int oldVersion)
    {
        Log.d("SQLiteDatabase", "ALTER TABLE " + VELRIREL_BULLETIN + ":");
        boolean result = true;
        try
        {
            String qry;

            if (existsColumnInTable(db, VELRIREL_BULLETIN, "nTotalScore") == false)
            {
                // New columns are added without defaults, so rows already stored hold NULL in them
                // until rewritten.
                qry = String.format("ALTER TABLE %s ADD COLUMN nTotalScore INT;", VELRIREL_BULLETIN);
                db.execSQL(qry);
            }
            if (existsColumnInTable(db, VELRIREL_BULLETIN, "nCount") == false)
            {
                qry = String.format("ALTER TABLE %s ADD COLUMN nCount INT;", VELRIREL_BULLETIN);
                db.execSQL(qry);
            }
            if (existsColumnInTable(db, VELRIREL_BULLETIN, "dtDuration") == false)
            {
                qry = String.format("ALTER TABLE %s ADD COLUMN dtDuration DATETIME;", VELRIREL_BULLETIN);
                db.execSQL(qry);
            }

            // CREATE INDEX here has no IF NOT EXISTS, so on a table that already has
            // idx_bulletin_group this statement throws and the method returns false even after the
            // columns were added.
            qry = String.format(
                    "CREATE INDEX idx_bulletin_group ON %s(nGroupID, nParentID, szServerID, nStatus, nSyncKey, dtRevision);", VELRIREL_BULLETIN);
            db.execSQL(qry);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = false;
            Log.d("SQLiteDatabase", "ALTER TABLE " + VELRIREL_BULLETIN + ":" + ex.getMessage());
        }
        return result;
    }

    /**
     * Creates the Bulletin table and its four indexes. nSerialID is AUTOINCREMENT, so rowids are
     * never reused after deletes and addRecord can treat 0 as absent. szUID is NOT NULL, so
     * insertRecord fails for a message whose category is null. A failure is logged, not rethrown,
     * and statements after it do not run.
     */
    public void createBulletinTable(SQLiteDatabase db)
    {
        String CREATE_BULLETIN_TABLE = String.format("CREATE TABLE %s ("
                + "nSerialID INTEGER PRIMARY KEY autoincrement, "
                + "szServerID TEXT, "
                + "szNickName TEXT, "
                + "szFullName TEXT, "
                + "szSubject TEXT, "
                + "szMessage TEXT, "
                + "nContentType INT, "
                + "szAttachment TEXT, "
                + "nPriority INT, "
                + "nMessageType INT,"
                + "szUID TEXT NOT NULL, " +
                // HEADERS
                "nGroupID INT, "
                + "nParentID INT, "
                + "nLevel INT, "
                + "nScore INT, "
                + "nTotalScore INT, "
                + "nScoreRecipients INT, "
                + "nCommentCount INT, "
                + "nCommentNotify INT, "
                + "szCommentNick TEXT, "
                + "szCommentName TEXT, "
                + "szComment TEXT, "
                + "nCommentType INT, "
                + "nRecipientKey INT, "
                + "szCollectionID TEXT, "
                + "nStatus INT, "
                + "nSyncType INT, "
                + "nSyncKey INT, "
                + "nCount INT, " + "dtDuration DATETIME, "
                + "dtCreate DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "dtRevision DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");", VELRIREL_BULLETIN);

        try
        {
            db.execSQL(CREATE_BULLETIN_TABLE);
            db.execSQL("CREATE INDEX idx_bulletin_uid ON Bulletin(nMessageType, szUID);");
            db.execSQL("CREATE INDEX idx_bulletin_synckey ON Bulletin(nMessageType, nSyncKey, szServerID);");
            db.execSQL("CREATE INDEX idx_bulletin_group ON Bulletin(nGroupID, nParentID, szServerID, nStatus, nSyncKey, dtRevision);");
            db.execSQL("CREATE INDEX idx_bulletin_nickname ON Bulletin(szNickname, szServerID);");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("SQLiteDatabase", "CREATE TABLE VELRIREL_BULLETIN:" + ex.getMessage());
        }
    }

    /**
     * nSerialID is INTEGER PRIMARY KEY without AUTOINCREMENT; the writers supply it from the
     * comment's server id, so one number serves as both rowid and server id. Its indexes support
     * lookup by bulletin, by the order columns and by szMessageID.
     */
    public void createCommentTable(SQLiteDatabase db)
    {
        String CREATE_COMMENT_TABLE = String.format("CREATE TABLE %s ("
                + "nSerialID INTEGER PRIMARY KEY, " + "nBulletinID INT, " + "nGroupID INT, "
                + "nParentID INT, " + "nLevel INT, " + "szNickName TEXT, " + "szFullName TEXT, "
                + "nMessageType INT, " + "szMessage TEXT, " + "szAttachment TEXT, "
                + "szMessageID TEXT, " + "dtCreate DATETIME DEFAULT CURRENT_TIMESTAMP);",
                VELRIREL_COMMENT);
        try
        {
            db.execSQL(CREATE_COMMENT_TABLE);
            db.execSQL("CREATE INDEX idx_bulletin_comment_key ON BulletinComment(nBulletinID);");
            db.execSQL("CREATE INDEX idx_bulletin_comment_order ON BulletinComment(nGroupID,nParentID,nLevel);");
            db.execSQL("CREATE INDEX idx_bulletin_comment_uid ON BulletinComment(szMessageID);");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("SQLiteDatabase", "CREATE TABLE CommentTable:" + ex.getMessage());
        }
    }

    /**
     * The recipient table has no primary key or unique index; idx_bulletin_recipient only speeds
     * the szServerID and szNickName lookups. insertRecipient writes without checking, so repeated
     * calls store duplicate pairs, while addRecipient checks first.
     */
    public void createRecipientTable(SQLiteDatabase db)
    {
        String CREATE_SEND_TABLE = String.format("CREATE TABLE %s ("
                + "szServerID TEXT, " + "nRecipientType INT, " + "szNickName TEXT, "
                + "szFullName TEXT, " + "nStatus INT, " + "szResult TEXT, "
                + "dtCreate DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "dtRevision DATETIME DEFAULT CURRENT_TIMESTAMP);", VELRIREL_RECIPIENT);

        try
        {
            db.execSQL(CREATE_SEND_TABLE);
            db.execSQL("CREATE INDEX idx_bulletin_recipient ON BulletinRecipient(szServerID,szNickName);");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("SQLiteDatabase", "CREATE TABLE BulletinRecipient:" + ex.getMessage());
        }
    }

    /**
     * Creates the base tables first, then these four. Each create method catches and logs its own
     * errors, so one failing table does not stop the others from being created.
     */
    @Override
    public void createTables(SQLiteDatabase db)
    {
        super.createTables(db);
        createBulletinTable(db);
        createRecipientTable(db);
        createCommentTable(db);
        createYoutubeTable(db);
    }

    /**
     * SerialID is INTEGER PRIMARY KEY, so an insert without it gets the next rowid, which
     * insertYoutube and addYoutube copy back into SerialId. PubDate is plain TEXT; the writers
     * store it as "yyyy-MM-dd HH:mm:ss".
     */
    public void createYoutubeTable(SQLiteDatabase db)
    {
        String CREATE_SEND_TABLE = String.format("CREATE TABLE %s (" + "SerialID INTEGER PRIMARY KEY, "
                + "Id TEXT, "
                + "Type INT, " +
                "Title TEXT, "
                + "PubDate TEXT, "
                + "YoutubeLink TEXT, "
                + "PlayerLink TEXT, "
                + "Thumbnail TEXT, "
                + "Category TEXT, "
                + "Status TEXT, "
                + "Keywords TEXT, "
                + "Token TEXT, "
                + "SyncKey TEXT, "
                + "dtRevision DATETIME DEFAULT CURRENT_TIMESTAMP);", YOUTUBE_TABLE);

        try
        {
            db.execSQL(CREATE_SEND_TABLE);
            db.execSQL("CREATE INDEX idx_youtube_uids ON YoutubeTable(Id,SyncKey,Type);");
            db.execSQL("CREATE INDEX idx_youtube_category ON YoutubeTable(Category);");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("SQLiteDatabase", "CREATE TABLE Youtube:" + ex.getMessage());
        }
    }

    /**
     * Deletes one comment by nSerialID, which holds the comment's server id; the number is
     * formatted straight into the SQL.
     */
    public void deleteComment(long serialID)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String deleteQuery = String.format("DELETE FROM %s WHERE nSerialID = %d;", VELRIREL_COMMENT,
                serialID);

        db.execSQL(deleteQuery);

        // Close database connection
        db.close();
    }

    /**
     * Deletes all comments of one bulletin. The text argument meets nBulletinID's integer
     * affinity, so numeric text matches the stored number as in GetCommentList.
     */
    public void deleteComments(String documentIds)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String deleteQuery = String.format("DELETE FROM %s WHERE nBulletinID = ?;",
                VELRIREL_COMMENT);

        db.execSQL(deleteQuery, new Object[] { documentIds });

        // Close database connection
        db.close();
    }

    /**
     * Deletes one recipient by the same szServerID and szNickName pair that addRecipient uses as
     * its key; duplicate pairs are all removed.
     */
    public void deleteRecipient(String uid, String nickName)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String deleteQuery = String
                .format("DELETE FROM %s WHERE szServerID = ? AND szNickName = ?",
                        VELRIREL_RECIPIENT);

        db.execSQL(deleteQuery, new Object[] { String.valueOf(uid), String.valueOf(nickName) });

        // Close database connection
        db.close();
    }

    /**
     * Removes every recipient stored for one bulletin server id.
     */
    public void deleteRecipients(String uid)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String deleteQuery = String.format("DELETE FROM %s WHERE szServerID = ?",
                VELRIREL_RECIPIENT);

        db.execSQL(deleteQuery, new Object[] { String.valueOf(uid) });

        // Close database connection
        db.close();
    }

    /**
     * Deletes by szUID and nMessageType; szUID holds the value GetBulletinRecord returns as
     * category, the same key updateRecord(Message2, int) and selectRecord use.
     */
    @Override
    public void deleteRecord(String uid, String serverId, int msgType)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String deleteQuery = String
                .format("DELETE FROM %s WHERE szUID = ? AND nMessageType = %d;",
                        VELRIREL_BULLETIN, msgType);

        db.execSQL(deleteQuery, new Object[] { String.valueOf(uid) });
        // Close database connection
        db.close();

        Log.d("################", String.format("DELETE #### %s ####", deleteQuery));
    }

    /**
     * Deletes every Bulletin row with this szServerID, across all message types. szServerId in the
     * SQL matches szServerID because SQLite column names ignore case.
     */
    @Override
    public void deleteServerRecord(String serverId)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String deleteQuery = String.format("DELETE FROM %s WHERE szServerId = ?;",
                VELRIREL_BULLETIN);

        db.execSQL(deleteQuery, new Object[] { String.valueOf(serverId) });

        // Close database connection
        db.close();
        Log.d("################", String.format("DELETE #### %s ####", deleteQuery));
    }

    /**
     * Drops the base tables first, then these four through the inherited deleteTable.
     */
    @Override
    public void deleteTables(SQLiteDatabase db)
    {
        super.deleteTables(db);
        deleteTable(db, VELRIREL_RECIPIENT);
        deleteTable(db, VELRIREL_BULLETIN);
        deleteTable(db, VELRIREL_COMMENT);
        deleteTable(db, YOUTUBE_TABLE);
    }

    /**
     * Deletes one video by its local SerialId, formatted into the SQL as a number.
     */
    public void deleteYoutube(long serialId)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String deleteQuery = String
                .format("DELETE FROM %s WHERE SerialId = %d;",
                        YOUTUBE_TABLE, serialId);

        db.execSQL(deleteQuery);

        // Close database connection
        db.close();
    }

    /**
     * Removes every video row of one Type, the same column the GetYoutubeList queries filter on.
     */
    public void deleteYoutubes(int syncType)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String deleteQuery = String
                .format("DELETE FROM %s WHERE Type = %d;",
                        YOUTUBE_TABLE, syncType);

        db.execSQL(deleteQuery);

        // Close database connection
        db.close();
    }

    /**
     * Inserts without the existence check of addComment. nSerialID is the primary key, so a
     * comment already stored makes SQLiteDatabase.insert fail and return -1; on success the return
     * equals the comment's numeric server id.
     */
    public long insertComment(MailMessage m)
    {
        long rowId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("nSerialID", ConvertToLong(m.m_key.serverId));
        values.put("nBulletinID", ConvertToLong(m.szGroupID));
        values.put("nGroupID", 0);
        values.put("nParentID", 0);
        values.put("nLevel", 0);
        values.put("szNickName", StringNotNull(m.From.szNick));
        values.put("szFullName ", StringNotNull(m.From.szName));
        values.put("nMessageType", m.nMessageType);
        values.put("szMessage", StringToBase64(m.szMessage));
        values.put("szAttachment", GetAttachments(m.Attachments));
        values.put("szMessageID", StringNotNull(m.szMessageID));
        values.put("dtCreate", DateUtil.formatDateNoLocale(m.dtCreate, "yyyy-MM-dd HH:mm:ss"));

        // Inserting Row
        rowId = db.insert(VELRIREL_COMMENT, null, values);
        // Close database connection
        db.close();
        return rowId;
    }

    /**
     * Appends a recipient row without checking for an existing szServerID and szNickName pair.
     * Returns the rowid SQLite assigns, or -1 when insert fails.
     */
    public long insertRecipient(String serverId, Contact m)
    {
        long rowId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("szServerID", serverId);
        values.put("nRecipientType", 0);
        values.put("szNickName", m.m_key.serverId);
        values.put("szFullName", StringNotNull(m.displayName));
        values.put("nStatus", m.status);
        values.put("szResult", StringNotNull(m.result));
        values.put("dtCreate",
                DateUtil.formatDateNoLocale(m.anniversary, "yyyy-MM-dd HH:mm:ss"));
        values.put("dtRevision",
                DateUtil.formatDateNoLocale(m.revision, "yyyy-MM-dd HH:mm:ss"));
        // Inserting Row
        rowId = db.insert(VELRIREL_RECIPIENT, null, values);
        // Close database connection
        db.close();
        return rowId;
    }

    /**
     * Writes a full Message2 as a new Bulletin row and records the rowid in headers.serialId.
     * Fields go to the columns GetBulletinRecord reads back: sender address to szNickName,
     * category to szUID, importance to nPriority, szRecordSyncID to nSyncKey. nMessageType comes
     * from msgType. m.headers and m.sender are dereferenced without checks, so the message must
     * carry both.
     */
    @Override
    public long insertRecord(Message2 m, int msgType)
    {
        long rowId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("szServerID", StringNotNull(m.m_key.serverId));
        values.put("szNickName", StringNotNull(m.sender.emailAddress));
        values.put("szFullName ", StringNotNull(m.sender.displayName));
        values.put("szSubject", StringToBase64(m.subject));
        // With no body, szMessage is left out and stays NULL; GetBulletinRecord then hands that
        // NULL to Base64ToString.
        if (m.body != null)
        {
            values.put("szMessage", StringToBase64(m.body.content));
        }
        values.put("nContentType", m.contentType);
        values.put("szAttachment", GetAttachments(m.attachments));
        values.put("nPriority", m.importance);
        values.put("szUID", m.category);
        values.put("nMessageType", msgType);
        // An empty collection id is replaced by RestSyncClient.GetConferenceId for the outbox
        // folder ordinal and 0, the same fallback both updateRecord versions bind.
        values.put("szCollectionID", StringUtils.isEmpty(m.m_key.collectionId) ?
                RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L) : m.m_key.collectionId);

        // HEADERS
        values.put("nGroupID", m.headers.groupId);
        values.put("nParentID", m.headers.parentId);
        values.put("nLevel", m.headers.level);
        values.put("nScore", m.headers.score);
        values.put("nTotalScore", m.headers.totalScore);
        values.put("nScoreRecipients", m.headers.scoreParticipants);
        values.put("nCommentCount", m.headers.commentCount);
        values.put("nCommentNotify", m.headers.commentNotify);
        values.put("szCommentNick", StringNotNull(m.headers.commentNick));
        values.put("szCommentName", StringNotNull(m.headers.commentName));
        values.put("szComment", StringToBase64(m.headers.comment));
        values.put("nCommentType", m.headers.commentType);
        values.put("nRecipientKey", m.headers.recipientKey);

        // VERSION
        values.put("nStatus", m.m_key.status);
        // Stored as an ordinal and read back through SyncAction.values(), so the two must stay in
        // step.
        values.put("nSyncType", m.nSyncType.ordinal());
        values.put("nSyncKey", ConvertToLong(m.szRecordSyncID));
        values.put("nCount", m.count);
        // Only the time of day is kept for the duration, matching the "HH:mm:ss" parse in
        // GetBulletinRecord.
        values.put("dtDuration", DateUtil.formatDateNoLocale(m.duration, "HH:mm:ss"));
        values.put("dtCreate",
                DateUtil.formatDateNoLocale(m.sentDate, "yyyy-MM-dd HH:mm:ss"));
        values.put("dtRevision",
                DateUtil.formatDateNoLocale(m.dateRevision, "yyyy-MM-dd HH:mm:ss"));

        // Inserting Row
        try
        {
            // insert itself reports failure as -1; rowId stays 0 only when an exception reaches
            // one of the catches below. Either value then lands in headers.serialId.
            rowId = db.insert(VELRIREL_BULLETIN, null, values);
        }
        catch (SQLiteConstraintException ex)
        {
            Log.e("...........", "SQLiteConstraintException:" + ex.getMessage());
        }
        catch (SQLiteException ex)
        {
            Log.e("...........", "SQLiteException:" + ex.getMessage());
        }
        catch (Exception ex)
        {
            Log.e("...........", "Exception:" + ex.getMessage());
        }

        // Close database connection
        db.close();

        if (m.headers != null)
        {
            m.headers.serialId = rowId;
        }
        Log.d("..................",
                String.format("QUERY INSERT (%d) (%s) %s -> %d", m.contentType, m.subject,
                        StringToBase64(m.subject), rowId));
        return rowId;
    }

    /**
     * Always inserts, so two calls with the same Id store two rows; addYoutube is the variant that
     * checks first. SerialId receives the new rowid, or -1 on failure.
     */
    public long insertYoutube(YoutubeVideoRecord m)
    {
        long rowId = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Id", StringNotNull(m.Id));
        values.put("Type", m.Type);
        values.put("Title", StringNotNull(m.Title));
        values.put(
                "PubDate", DateUtil.formatDateNoLocale(m.PubDate, "yyyy-MM-dd HH:mm:ss"));
        values.put(
                "YoutubeLink", StringNotNull(m.YoutubeLink));
        values.put("PlayerLink", StringNotNull(m.PlayerLink));
        values.put("Thumbnail ", StringNotNull(m.Thumbnail));
        values.put("Category ", StringNotNull(m.Category));
        values.put("Status ", StringNotNull(m.Status));
        values.put("Keywords ", StringNotNull(m.Keywords));
        values.put("Token", StringNotNull(m.Token));
        values.put("SyncKey", StringNotNull(m.SyncKey));
        values.put(
                "dtRevision",
                DateUtil.formatDateNoLocale(m.dtRevision, "yyyy-MM-dd HH:mm:ss"));
        // Inserting Row
        rowId = db.insert(YOUTUBE_TABLE, null, values);
        // Close database connection
        db.close();
        m.SerialId = rowId;
        return rowId;
    }

    /**
     * Returns the comment with this serial, or null when none; the loop breaks after the first
     * row.
     */
    public MailMessage selectComment(long serialID)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String
                .format("SELECT nSerialID,nBulletinID,nGroupID, nParentID, nLevel, szNickName, szFullName, nMessageType, szMessage, szAttachment, szMessageID, dtCreate FROM %s WHERE nSerialID = %d",
                        VELRIREL_COMMENT, serialID);

        Cursor cursor = db.rawQuery(selectQuery, null);
        MailMessage message = null;

        while (cursor.moveToNext())
        {
            message = GetCommentRecord(cursor);
            break;
        }

        // Close database connection
        cursor.close();
        db.close();

        return message;
    }

    /**
     * Returns the recipient for the szServerID and szNickName pair, or null when none; with
     * duplicate pairs the first row SQLite returns is used.
     */
    public Contact selectRecipient(String uid, String nickName)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT szNickName,szFullName,nStatus,szResult,dtCreate,dtRevision  FROM %s WHERE szServerID = ? AND szNickName = ?",
                        VELRIREL_RECIPIENT);

        Cursor cursor = db.rawQuery(selectQuery,
                new String[] { String.valueOf(uid), String.valueOf(nickName) });
        Contact contact = null;

        while (cursor.moveToNext())
        {
            contact = getRecipientRecord(cursor);
            break;
        }

        // Close database connection
        cursor.close();

        db.close();
        return contact;
    }

    /**
     * Finds the message whose szUID is uid within one message type; the first row wins and null
     * means none. Rows with SYNC_DELETE status are returned too, unlike the paging queries.
     */
    @Override
    public Message2 selectRecord(String uid, int msgType)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s WHERE szUID = ? AND nMessageType = %d",
                VELRIREL_BULLETIN, msgType);

        Log.d("################", String.format("selectFeed: %s", selectQuery));

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(uid) });
        Message2 message = null;
        while (cursor.moveToNext())
        {
            message = GetBulletinRecord(cursor);
            break;
        }
        // Close database connection
        cursor.close();
        db.close();
        return message;
    }

    /**
     * Same lookup keyed by szServerID across all message types; with several matches the first row
     * SQLite returns is used, and there is no ORDER BY to fix which.
     */
    @Override
    public Message2 selectServerRecord(String serverId)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String.format("SELECT nSerialID,szServerID,szNickName,"
                + "szFullName,szSubject,szMessage,nContentType,szAttachment,nPriority,"
                + "szUID,nGroupID,nParentID,nLevel,nScore,nTotalScore,nScoreRecipients,"
                + "nCommentCount,nCommentNotify,szCommentNick,szCommentName,szComment,"
                + "nCommentType,nRecipientKey,szCollectionId,nStatus,nSyncType,nSyncKey,"
                + "nCount,dtDuration,dtCreate,dtRevision"
                + " FROM %s WHERE szServerId = ?",
                VELRIREL_BULLETIN);

        Log.d("################", String.format("selectFeed: %s", selectQuery));

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(serverId) });
        Message2 message = null;

        while (cursor.moveToNext())
        {
            message = GetBulletinRecord(cursor);
            break;
        }

        // Close database connection
        cursor.close();

        db.close();
        return message;
    }

    /**
     * Looks up one video by its local SerialId; null when absent.
     */
    public YoutubeVideoRecord selectYoutube(long rowId)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT SerialId,Id ,Type,Title ,PubDate ,YoutubeLink,"
                        + "PlayerLink,Thumbnail,Category,Status,Keywords,Token,"
                        + "SyncKey,dtRevision FROM %s WHERE SerialId = %d",
                        YOUTUBE_TABLE, rowId);

        Cursor cursor = db.rawQuery(selectQuery, null);

        YoutubeVideoRecord record = null;

        while (cursor.moveToNext())
        {
            record = GetYoutubeRecord(cursor);
            break;
        }

        // Close database connection
        cursor.close();

        db.close();
        return record;
    }

    /**
     * Looks up a video whose SyncKey equals the argument; the first row or null.
     */
    public YoutubeVideoRecord selectYoutube(String FullName)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String selectQuery = String
                .format("SELECT SerialId,Id ,Type,Title ,PubDate ,YoutubeLink,"
                        + "PlayerLink,Thumbnail,Category,Status,Keywords,Token,"
                        + "SyncKey,dtRevision FROM %s WHERE SyncKey = ?",
                        YOUTUBE_TABLE);

        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FullName) });

        YoutubeVideoRecord record = null;

        while (cursor.moveToNext())
        {
            record = GetYoutubeRecord(cursor);
            break;
        }

        // Close database connection
        cursor.close();

        db.close();
        return record;
    }

    /**
     * Writes readCount into nRecipientKey of every row with this szServerID, whatever its message
     * type; GetRecordVideoList filters on the same column.
     */
    public void setCommentRead(String serverId, long readCount)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String updateQuery = String.format("UPDATE %s SET nRecipientKey=%d WHERE szServerID=?",
                VELRIREL_BULLETIN, readCount);
        db.execSQL(updateQuery, new Object[] { String.valueOf(serverId) });
        // Close database connection
        db.close();

        Log.d("################", String.format("#### RECORD BULLETIN : %s ####", updateQuery));

    }

    /**
     * Rewrites a comment keyed by nSerialID alone, resetting nGroupID, nParentID and nLevel to 0.
     * When no row has that serial the UPDATE matches nothing and no insert follows.
     */
    public void updateComment(MailMessage m)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String updateQuery = String
                .format("UPDATE %s SET nBulletinID = ?,nGroupID = %d, nParentID = %d, nLevel = %d, szNickName = ?, szFullName = ?, nMessageType = %d, "
                        + "szMessage = '%s', szAttachment = ?, szMessageID = ?, dtCreate  = '%s'  WHERE nSerialID=?",
                        VELRIREL_COMMENT,
                        0,
                        0,
                        0,
                        m.nMessageType,
                        StringToBase64(m.szMessage),
                        DateUtil.formatDateNoLocale(m.dtCreate, "yyyy-MM-dd HH:mm:ss"));
        db.execSQL(updateQuery, new Object[] {
                m.szGroupID,
                StringNotNull(m.From.szNick),
                StringNotNull(m.From.szName),
                GetAttachments(m.Attachments),
                String.valueOf(m.szMessageID),
                m.m_key.serverId });
        // Close database connection
        db.close();
    }

    /**
     * Updates only the comment summary and counters, keyed by szServerID. nStatus, nSyncType and
     * nSyncKey are untouched, so sync-key paging does not shift. dtRevision is rewritten from
     * record.dateRevision, which moves the row in the dtRevision-ordered lists.
     */
    public void updateNonSyncRecord(Message2 record, boolean bExecuteSQL)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // The comment type, revision date and counters are formatted into the SQL; the strings are
        // bound through the argument array below.
        String updateQuery = String.format("UPDATE %s "
                + "SET szCommentNick = ?,szCommentName = ?,szComment = ?," +
                        // Comment Type
                        "nCommentType = %d,dtRevision  = '%s', nCommentCount = %d," +
                        // Notify
                        " nCommentNotify = %d, nCount = %d" +
                        // Serial
                        " WHERE szServerID=?",
                VELRIREL_BULLETIN,
                // Comment Type
                record.headers.commentType,
                DateUtil.formatDateNoLocale(record.dateRevision, "yyyy-MM-dd HH:mm:ss"),
                record.headers.commentCount,
                // Notify
                record.headers.commentNotify,
                record.count,
                FolderType.INBOX_FOLDER.ordinal());
        // Bound values follow the ? order: comment nick, comment name, encoded comment (empty text
        // when the comment is empty), then the server id key.
        db.execSQL(updateQuery, new Object[] {
                StringNotNull(record.headers.commentNick),
                StringNotNull(record.headers.commentName),
                StringUtils.isEmpty(record.headers.comment) ? "" : StringToBase64(record.headers.comment),
                // Serial
                String.valueOf(record.m_key.serverId) });
        // Close database connection
        db.close();
        Log.d("...............", String.format("updateNonSyncRecord : %s", updateQuery));

    }

    /**
     * Changes only nCount for rows with this szServerID; dtRevision and nSyncKey keep their
     * values, so the row keeps its place in every list.
     */
    public void updateNotify(Message2 m)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String sql = String.format("UPDATE %s SET nCount = %d WHERE szServerID=?",
                VELRIREL_BULLETIN, m.count);

        db.execSQL(sql, new Object[] { String.valueOf(m.m_key.serverId) });
        // Close database connection
        db.close();
        Log.d("################", String.format("#### %s ####", sql));

    }

    /**
     * Rewrites name, status, result and both dates for one szServerID and szNickName pair,
     * resetting nRecipientType to 0. No row is created when the pair is missing.
     */
    public void updateRecipient(String uid, Contact contact)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String updateQuery = String
                .format("UPDATE %s SET szFullName= ?, nRecipientType=%d,nStatus=%d,szResult= ?,dtCreate= '%s',dtRevision= '%s'  WHERE szServerID = ? AND szNickName= ?",
                        VELRIREL_RECIPIENT,
                        0,
                        contact.status,
                        DateUtil
                                .formatDateNoLocale(contact.anniversary, "yyyy-MM-dd HH:mm:ss"),
                        DateUtil
                                .formatDateNoLocale(contact.revision, "yyyy-MM-dd HH:mm:ss"));

        db.execSQL(updateQuery, new Object[] {
                StringNotNull(contact.displayName),
                StringNotNull(contact.result),
                String.valueOf(uid),
                String.valueOf(contact.m_key.serverId) });
        // Close database connection
        db.close();
    }

    /**
     * Rewrites the Bulletin rows found by szServerID, in every message type that has it.
     * szServerID, szUID, nMessageType and nRecipientKey are not in the SET list, so they keep
     * their stored values; dtRevision comes from m.dateRevision.
     */
    @Override
    public void updateRecord(Message2 m)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Log.d("################", String.format("#### UPDATE %s ####", m.subject));
        Log.d("################", String.format("#### UPDATE %s ####", StringToBase64(m.subject)));
        Log.d("################", String.format("#### UPDATE %s ####", m.headers.comment));
        Log.d("################", String.format("#### UPDATE %s ####", StringToBase64(m.headers.comment)));

        String updateQuery = String
                .format("UPDATE %s SET szNickName = ?, szFullName = ?,"
                        + "szSubject = '%s', nContentType = %d, szMessage = '%s', szAttachment "
                        + "= ?, nPriority=%d, nGroupID = %d, nParentID = %d,"
                        + " nLevel = %d, nScore = %d, nTotalScore = %d, nScoreRecipients = %d,"
                        + "nCommentCount = %d,nCommentNotify = %d,szCommentNick = ?,"
                        + "szCommentName = ?,szComment = '%s',nCommentType = %d,"
                        + " szCollectionId = ?,nStatus=%d,nSyncType=%d, nSyncKey = ?,"
                        + "nCount=%d,dtDuration  = '%s',dtCreate  = '%s',dtRevision  = '%s'"
                        + "  WHERE szServerID=?",
                        VELRIREL_BULLETIN,
                        StringToBase64(m.subject),
                        m.contentType,
                        m.body != null ? StringToBase64(m.body.content) : "",
                        m.importance,
                        // Headers
                        m.headers.groupId,
                        m.headers.parentId,
                        m.headers.level,
                        m.headers.score,
                        m.headers.totalScore,
                        m.headers.scoreParticipants,
                        m.headers.commentCount,
                        m.headers.commentNotify,
                        StringToBase64(m.headers.comment),
                        m.headers.commentType,
                        // Version
                        m.m_key.status,
                        m.nSyncType.ordinal(),
                        m.count,
                        DateUtil.formatDateNoLocale(m.duration, "HH:mm:ss"),
                        DateUtil.formatDateNoLocale(m.sentDate, "yyyy-MM-dd HH:mm:ss"),
                        DateUtil.formatDateNoLocale(m.dateRevision, "yyyy-MM-dd HH:mm:ss"));

        // bindArgs follow the eight ? marks in order: sender address, sender name, attachments,
        // comment nick, comment name, collection id, sync id, then the szServerID key. nSyncKey is
        // bound as text, which the INT column's affinity stores as a number, as insertRecord's
        // ConvertToLong does.
        Object[] bindArgs = new Object[] {
                StringNotNull(m.sender.emailAddress),
                StringNotNull(m.sender.displayName),
                GetAttachments(m.attachments),
                StringNotNull(m.headers.commentNick),
                StringNotNull(m.headers.commentName),
                String.valueOf(StringUtils.isEmpty(m.m_key.collectionId) ? RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L) : m.m_key.collectionId),
                StringNotNull(m.szRecordSyncID),
                // Serial
                String.valueOf(m.m_key.serverId) };

        Log.d("################", String.format("#### RECORD BULLETIN UPDATE : %s -> %s ####", m.subject, updateQuery));
        Log.d("################", String.format("#### QUERY UPDATE1 : (%d) %s ####", m.count, DateUtil.formatDateNoLocale(m.sentDate, "yyyy-MM-dd HH:mm:ss")));
        Log.d("################", String.format("#### QUERY UPDATE1 : (%d) %s ####", m.headers.scoreParticipants, DateUtil.formatDateNoLocale(m.dateRevision, "yyyy-MM-dd HH:mm:ss")));

        db.execSQL(updateQuery, bindArgs);
        // Close database connection
        db.close();
        Log.d("################", String.format("#### %s ####", updateQuery));
    }

    /**
     * Rewrites the row found by szUID, taken from m.category, and msgType, including szServerID
     * itself, so this is the path that can change a row's server id. Unlike the other overload it
     * also writes nRecipientKey from the headers.
     */
    @Override
    public void updateRecord(Message2 m, int msgType)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // dtRevision is written from DateUtil.LOADED_AT, not from m.dateRevision as insertRecord does.
        // After this update, the row's place in the dtRevision-paged lists follows that value.
        String updateQuery = String
                .format("UPDATE %s SET szServerID =?,szNickName = ?, szFullName = ?,"
                        + "szSubject = '%s', nContentType = %d, szMessage = '%s', "
                        + "szAttachment = ?, nPriority=%d, nGroupID = %d, "
                        + "nParentID = %d, nLevel = %d, nScore = %d, nTotalScore = "
                        + "%d, nScoreRecipients = %d,nCommentCount = %d,nCommentNotify = "
                        + "%d,szCommentNick = ?,szCommentName = ?,szComment = '%s',"
                        + "nCommentType = %d, nRecipientKey=%d, szCollectionId = ?,nStatus=%d,"
                        + "nSyncType=%d, nSyncKey = ?,nCount=%d,dtDuration  = '%s',"
                        + "dtCreate  = '%s',dtRevision  = '%s'"
                        + "  WHERE szUID=? AND nMessageType = %d",
                        VELRIREL_BULLETIN,
                        StringToBase64(m.subject),
                        m.contentType,
                        m.body != null ? StringToBase64(m.body.content) : "",
                        m.importance,
                        // Headers
                        m.headers.groupId,
                        m.headers.parentId,
                        m.headers.level,
                        m.headers.score,
                        m.headers.totalScore,
                        m.headers.scoreParticipants,
                        m.headers.commentCount,
                        m.headers.commentNotify,
                        StringToBase64(m.headers.comment),
                        m.headers.commentType,
                        m.headers.recipientKey,
                        // Status
                        m.m_key.status,
                        m.nSyncType.ordinal(),
                        m.count,
                        // Duration
                        DateUtil.formatDateNoLocale(m.duration, "HH:mm:ss"),
                        DateUtil.formatDateNoLocale(m.sentDate, "yyyy-MM-dd HH:mm:ss"),
                        DateUtil.formatDateNoLocale(DateUtil.LOADED_AT, "yyyy-MM-dd HH:mm:ss"),
                        msgType);

        // bindArgs order: server id, sender address, sender name, attachments, comment nick,
        // comment name, collection id, sync id, then the szUID key from m.category.
        Object[] bindArgs = new Object[] {
                // Sender
                StringNotNull(m.m_key.serverId),
                StringNotNull(m.sender.emailAddress),
                StringNotNull(m.sender.displayName),
                // Attachment
                GetAttachments(m.attachments),
                StringNotNull(m.headers.commentNick),
                StringNotNull(m.headers.commentName),
                // Collection Id
                String.valueOf(StringUtils.isEmpty(m.m_key.collectionId) ? RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L) : m.m_key.collectionId),
                StringNotNull(m.szRecordSyncID),
                // Local
                String.valueOf(m.category) };

        Log.d("################", String.format("#### QUERY UPDATE2 : %s -> %d ####", m.category, msgType));
        Log.d("################", String.format("#### QUERY UPDATE2 : %s -> %s ####", m.subject, updateQuery));

        db.execSQL(updateQuery, bindArgs);
        // Close database connection
        db.close();

    }

    /**
     * Sets nRecipientKey on every row with this szUID, across message types; GetRecordVideoList
     * selects outbox rows by this value.
     */
    @Override
    public void updateVideoRecord(String uid, int recipientKey)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String updateQuery = String
                .format("UPDATE %s SET  nRecipientKey=%d WHERE szUID=?",
                        VELRIREL_BULLETIN, recipientKey);

        db.execSQL(updateQuery, new Object[] { String.valueOf(uid) });
        // Close database connection
        db.close();
    }

    /**
     * Rewrites a video keyed by Id, leaving SerialID and SyncKey untouched. String.valueOf on a
     * null Id binds the text "null" both as the new value and as the key.
     */
    public void updateYoutube(YoutubeVideoRecord m)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String updateQuery = String
                .format("UPDATE %s SET Id = ?, Type = %d," +
                        "Title = ?,PubDate = '%s',YoutubeLink = ?," +
                        "PlayerLink = ?, Thumbnail = ?, Category = ?," +
                        " Status = ?, Keywords = ?, Token = ?, dtRevision" +
                        "  = '%s'  WHERE Id = ?",
                        YOUTUBE_TABLE,
                        m.Type,
                        DateUtil.formatDateNoLocale(m.PubDate, "yyyy-MM-dd HH:mm:ss"),
                        DateUtil.formatDateNoLocale(m.dtRevision, "yyyy-MM-dd HH:mm:ss"));
        db.execSQL(updateQuery, new Object[] {
                String.valueOf(m.Id),
                StringNotNull(m.Title),
                StringNotNull(m.YoutubeLink),
                StringNotNull(m.PlayerLink),
                StringNotNull(m.Thumbnail),
                StringNotNull(m.Category),
                StringNotNull(m.Status),
                StringNotNull(m.Keywords),
                StringNotNull(m.Token),
                String.valueOf(m.Id) });
        // Close database connection
        db.close();
    }

    /**
     * Drops and recreates all four tables after the base upgrade, so every stored bulletin,
     * comment, recipient and video is lost; alterTables is the path that keeps rows. The drop
     * order matches deleteTables.
     */
    @Override
    public void upgradeTables(SQLiteDatabase db)
    {
        super.upgradeTables(db);
        deleteTable(db, VELRIREL_RECIPIENT);
        deleteTable(db, VELRIREL_BULLETIN);
        deleteTable(db, VELRIREL_COMMENT);
        deleteTable(db, YOUTUBE_TABLE);

        createBulletinTable(db);
        createRecipientTable(db);
        createCommentTable(db);
        createYoutubeTable(db);
    }

}
