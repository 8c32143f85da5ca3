package net.velrirel.framework.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.service.contact.FolderType;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.items.EditableItem;
import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.framework.sync.Survey;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A poll written in PollEditor is posted to the group and can be fetched back from the server. */
@RunWith(RobolectricTestRunner.class)
public class PollEditorTest {

    @Test
    public void savedPollIsPostedToTheGroup() throws Exception {
        String url = TestServer.start(RuntimeEnvironment.getApplication());
        TestServer.signIn(RuntimeEnvironment.getApplication(), url, "ann@example.com", "secret");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollEditor.class).putExtra("GroupId", "5:1");
        PollEditor editor = Robolectric.buildActivity(PollEditor.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.subjectedit)).setText("Lunch?");
        ListView options = editor.findViewById(R.id.list);
        assertEquals(2, options.getCount());
        ((EditableItem) options.getItemAtPosition(0)).text = "Soup";
        ((EditableItem) options.getItemAtPosition(1)).text = "Salad";

        editor.onOptionsItemSelected(new RoboMenuItem(9));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        Survey created = (Survey) CommonVariables.RestDataSync.GetRecord(FolderType.UNKNOWN_FOLDER);
        Replies replies = new Replies();
        PollResponseParser fetch = new PollResponseParser(replies);
        fetch.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
        fetch.FetchRecord(created.m_key.serverId);
        Survey back = replies.await(fetch).<Survey>records().get(0);
        assertEquals("Lunch?", back.szSubject);
        assertEquals(2, back.RecordItems.size());
        assertEquals("Salad", back.RecordItems.get(1).szItem);
    }
}
