package net.velrirel.framework.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import activesync.contacts.Contact;
import app.transfer.DatabaseHelper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendsTableTest {

    private static Contact friend(String nick, String name, String syncKey, int status, int imageSync) {
        Contact c = new Contact();
        c.m_key.serverId = nick;
        c.fullName = name;
        c.szRecordSyncID = syncKey;
        c.status = status;
        c.imageSync = imageSync;
        c.revision = new Date();
        return c;
    }

    @Test
    public void aFriendIsKeyedByNicknameAndOnlyASyncKeyRewritesItsImageState() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase(DatabaseHelper.databaseName, 0, null);
        FriendsTable table = new FriendsTable(app, db, DatabaseHelper.databaseName);
        table.createFriendsTable(db);

        assertTrue(table.addRecord(friend("bob@example.com", "Bob", "3", 1, 1)) > 0);
        // Same nickname, no sync key: the name changes, the image state stays.
        assertEquals(0, table.addRecord(friend("bob@example.com", "Robert", "0", 0, 0)));
        Contact back = table.selectRecord("bob@example.com");
        assertEquals("Robert", back.fullName);
        assertEquals(1, back.imageSync);
        // A newer sync key rewrites it.
        table.addRecord(friend("bob@example.com", "Robert", "9", 2, 0));
        back = table.selectRecord("bob@example.com");
        assertEquals(0, back.imageSync);
        assertEquals(2, back.status);
        assertEquals("9", back.szRecordSyncID);
        assertEquals(1, table.GetFriendsList().size());
        // Neither an e-mail nickname nor a client id: nothing is stored.
        assertEquals(0, table.addRecord(friend("bob", "Bob", "1", 1, 1)));
    }
}
