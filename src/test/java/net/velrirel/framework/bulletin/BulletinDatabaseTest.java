package net.velrirel.framework.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.mail.activesync.Message2;
import app.transfer.DatabaseHelper;
import app.util.SyncAction;

import java.util.ArrayList;
import java.util.Date;

import net.velrirel.framework.sync.MailMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BulletinDatabaseTest {
    private static final int INBOX = 1;
    private BulletinDatabase table;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase(DatabaseHelper.databaseName, 0, null);
        table = new BulletinDatabase(app, db);
        table.createTables(db);
    }

    private static Message2 bulletin(String serverId, String subject) {
        Message2 m = new Message2();
        m.m_key.serverId = serverId;
        m.category = "uid-" + serverId;
        m.szRecordSyncID = serverId;
        m.subject = subject;
        m.body.content = "body of " + subject;
        m.headers.groupId = 5;
        m.sentDate = m.dateRevision = new Date();
        return m;
    }

    @Test
    public void addRecordKeepsOneRowPerServerIdAndPagesAGroupBySyncKey() {
        for (int i = 1; i <= 4; i++) table.addRecord(bulletin(String.valueOf(i), "note " + i), INBOX);
        Message2 edited = bulletin("3", "note 3, edited");
        long row = table.addRecord(edited, INBOX);
        assertTrue(row > 0);
        Message2 deleted = bulletin("4", "note 4");
        deleted.m_key.status = SyncAction.SYNC_DELETE.ordinal();
        table.addRecord(deleted, INBOX);

        // Newest first, rows marked deleted left out, the edit in place.
        ArrayList<Message2> page = table.GetRecordList("5", Long.MAX_VALUE, 2, true);
        assertEquals(2, page.size());
        assertEquals("note 3, edited", page.get(0).subject);
        assertEquals("body of note 3, edited", page.get(0).body.content);
        assertEquals("note 2", page.get(1).subject);
        ArrayList<Message2> next = table.GetRecordList("5", 2, 10, true);
        assertEquals(1, next.size());
        assertEquals("1", next.get(0).m_key.serverId);
        assertEquals(0, table.GetRecordList("6", Long.MAX_VALUE, 10, true).size());
    }

    @Test
    public void commentsAreKeptPerBulletinAndPagedBySerial() {
        for (int i = 1; i <= 3; i++) {
            MailMessage c = new MailMessage();
            c.m_key.serverId = String.valueOf(10 + i);
            c.szGroupID = "7";
            c.From.szNick = "ann";
            c.szMessage = "comment " + i;
            c.dtCreate = new Date();
            table.addComment(c);
        }
        ArrayList<MailMessage> newest = table.GetCommentList("7", 2);
        assertEquals(2, newest.size());
        assertEquals("comment 3", newest.get(0).szMessage);
        assertEquals("ann", newest.get(0).From.szNick);
        ArrayList<MailMessage> older = table.GetCommentList("7", 11, 10, true);
        assertEquals(1, older.size());
        assertEquals("comment 1", older.get(0).szMessage);
        assertEquals(0, table.GetCommentList("8", 10).size());
    }
}
