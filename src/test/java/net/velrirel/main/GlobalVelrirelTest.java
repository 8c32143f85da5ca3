package net.velrirel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.auth.AuthRecord;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalVelrirelTest {
    private final GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();

    @Test
    public void withoutAMemberTheAppIsOfflineAndKeepsItsTablesInTheServiceDatabase() {
        app.GetStorageSetting();
        app.setAuthRecord(null, false);

        assertNotNull(app.getAuthRecord());
        assertFalse(app.IsOnline());
        assertTrue(GlobalVelrirel.databaseName.endsWith(".story.recorder.db"));
        assertTrue(app.getDatabasePath(GlobalVelrirel.databaseName).exists());
        assertTrue(app.friendsTable.isTableExists(app.database, "Friends"));
        assertTrue(app.bulletinTable.isTableExists(app.database, "Bulletin"));
    }

    @Test
    public void resetAccountForgetsTheMemberTheFirstStartAndTheStoredFiles() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("Story.Recorder", 0);
        prefs.edit().putString("Nick", "ann@example.com").putLong("AsyncNavigate", 5).putLong("SyncDate", 5).commit();
        app.prepareStorage();
        File drawing = new File(GlobalVelrirel.getStorageFilename("Drawing/a.pad"));
        drawing.getParentFile().mkdirs();
        assertTrue(drawing.createNewFile());
        app.GetStorageSetting();
        app.setAuthRecord(new AuthRecord(), false);

        app.resetAccount();

        assertFalse(drawing.exists());
        assertNull(app.getAuthRecord());
        assertNull(prefs.getString("Nick", null));
        assertEquals(0, app.m_dtAsyncNavigate.getTime());
        assertEquals(0, app.m_dtLastSync.getTime());
    }

    @Test
    public void thePushTokenIsStaleUntilTheServerHoldsTheSameOne() {
        app.pushCheck = false;
        app.pushToken = null;
        assertTrue(app.isPushTokenStale());

        app.pushCheck = true;
        app.pushToken = "t1";
        AuthRecord record = new AuthRecord();
        app.authRecord = record;
        assertTrue(app.isPushTokenStale());
        record.pushToken = "t2";
        assertTrue(app.isPushTokenStale());
        record.pushToken = "t1";
        assertFalse(app.isPushTokenStale());
    }
}
