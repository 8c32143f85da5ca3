package net.velrirel.framework.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.activesync.calendar.RecurrenceRule;
import app.transfer.DatabaseHelper;
import app.util.SyncAction;

import java.util.ArrayList;
import java.util.Locale;

import net.velrirel.framework.sync.Appointment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToDoTableTest {
    private ToDoTable table;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase(DatabaseHelper.databaseName, 0, null);
        table = new ToDoTable(app, db);
        table.createToDoTable(db);
    }

    private static Appointment todo(String syncKey, String subject) {
        Appointment a = new Appointment();
        a.m_key.serverId = syncKey;
        a.szRecordSyncID = syncKey;
        a.szSubject = subject;
        a.szCollectionId = "7";
        a.mRecurrence = new RecurrenceRule();
        return a;
    }

    @Test
    public void addToDoUpdatesTheRowWithTheSameSyncKeyAndPagesBySyncKey() {
        assertEquals(1, table.AddToDo(todo("11", "first")));
        table.AddToDo(todo("12", "second"));
        table.AddToDo(todo("13", "third"));
        // Same sync key again: the row is rewritten, not added.
        assertEquals(0, table.AddToDo(todo("12", "second, edited")));

        ArrayList<Appointment> newest = table.GetToDoOrderList(0, 2, false);
        assertEquals(2, newest.size());
        assertEquals("third", newest.get(0).szSubject);
        assertEquals("second, edited", newest.get(1).szSubject);

        // The next page continues below the last key seen.
        ArrayList<Appointment> older = table.GetToDoOrderList(12, 10, true);
        assertEquals(1, older.size());
        assertEquals("first", older.get(0).szSubject);
        assertEquals("7", table.selectToDo(older.get(0).m_key.serverId).szCollectionId);
    }

    @Test
    public void toDoIsUpdatedWhereDecimalsAreWrittenWithAComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            table.AddToDo(todo("21", "first"));
            assertEquals(0, table.AddToDo(todo("21", "first, edited")));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("first, edited", table.GetToDoOrderList(0, 1, false).get(0).szSubject);
    }

    @Test
    public void queuedCreateStaysACreateWhenTheToDoIsEditedBeforeItIsSent() {
        table.ToDoPush(todo("31", "new"), SyncAction.SYNC_CREATE);
        table.ToDoPush(todo("31", "new, edited"), SyncAction.SYNC_UPDATE);
        Appointment sent = table.ToDoPull();
        assertEquals("new, edited", sent.szSubject);
        assertEquals(SyncAction.SYNC_CREATE, sent.nSyncType);
        assertNull(table.ToDoPull());
    }
}
