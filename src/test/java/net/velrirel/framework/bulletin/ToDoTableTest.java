package net.velrirel.framework.bulletin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.activesync.calendar.RecurrenceRule;
import app.transfer.DatabaseHelper;

import java.util.ArrayList;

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
}
