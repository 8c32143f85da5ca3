package net.velrirel.framework.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.framework.sync.Survey;
import net.velrirel.framework.sync.SurveyOption;
import net.velrirel.story.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A poll on the server is shown by PollViewer, its results by PollResultViewer, and it is deleted from PollViewer's menu. */
@RunWith(RobolectricTestRunner.class)
public class PollViewerTest {
    private String url;

    @Before
    public void setUp() throws Exception {
        url = TestServer.start(RuntimeEnvironment.getApplication());
        TestServer.signIn(RuntimeEnvironment.getApplication(), url, "ann@example.com", "secret");
    }

    private Survey post(String subject, String... options) throws Exception {
        Survey poll = new Survey();
        poll.szSubject = subject;
        for (String value : options) {
            SurveyOption option = new SurveyOption();
            option.nItem = poll.RecordItems.size() + 1;
            option.szItem = value;
            poll.RecordItems.add(option);
        }
        Replies replies = new Replies();
        PollResponseParser add = new PollResponseParser(replies);
        add.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
        add.InsertRecord(poll);
        replies.await(add);
        return poll;
    }

    /** Runs the main looper until the screen's fetch thread has answered. */
    private static void settle(Activity activity, int viewId, int children) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.view.View v = activity.findViewById(viewId);
            if (v instanceof android.view.ViewGroup && ((android.view.ViewGroup) v).getChildCount() >= children) return;
            if (activity.isFinishing()) return;
            Thread.sleep(50);
        }
    }

    @Test
    public void viewerShowsThePollAndDeletesIt() throws Exception {
        Survey poll = post("Lunch?", "Soup", "Salad");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollViewer.class).putExtra("ID", poll.m_key.serverId);
        ActivityController<PollViewer> controller = Robolectric.buildActivity(PollViewer.class, intent).setup();
        PollViewer viewer = controller.get();
        settle(viewer, R.id.radioitems, 2);

        assertEquals("Lunch?", ((TextView) viewer.findViewById(R.id.subject)).getText().toString());
        RadioGroup options = viewer.findViewById(R.id.radioitems);
        assertEquals(2, options.getChildCount());
        assertEquals("Salad", ((RadioButton) options.getChildAt(1)).getText().toString());

        // Results: PollResultViewer fetches the same poll and draws one bar per option.
        viewer.findViewById(R.id.resultvote).performClick();
        Intent results = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PollResultViewer.class.getName(), results.getComponent().getClassName());
        PollResultViewer resultViewer = Robolectric.buildActivity(PollResultViewer.class, results).setup().get();
        settle(resultViewer, R.id.itemslayout, 2);
        assertEquals(2, ((LinearLayout) resultViewer.findViewById(R.id.itemslayout)).getChildCount());

        // Delete (menu id 5): the server removes it and the screen closes with RESULT_OK.
        viewer.onOptionsItemSelected(new RoboMenuItem(5));
        settle(viewer, 0, Integer.MAX_VALUE);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }
    @Test
    public void subjectWithAmpersandIsShownIntact() throws Exception {
        Survey poll = post("Tom & Jerry", "Soup", "Salad");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollViewer.class).putExtra("ID", poll.m_key.serverId);
        PollViewer viewer = Robolectric.buildActivity(PollViewer.class, intent).setup().get();
        settle(viewer, R.id.radioitems, 2);
        assertEquals("Tom & Jerry", ((TextView) viewer.findViewById(R.id.subject)).getText().toString());
    }
    @Test
    public void optionWithAmpersandIsShownIntact() throws Exception {
        Survey poll = post("Dinner?", "Fish & Chips", "Salad");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollViewer.class).putExtra("ID", poll.m_key.serverId);
        PollViewer viewer = Robolectric.buildActivity(PollViewer.class, intent).setup().get();
        settle(viewer, R.id.radioitems, 2);
        assertEquals("Fish & Chips", ((RadioButton) ((RadioGroup) viewer.findViewById(R.id.radioitems)).getChildAt(0)).getText().toString());
    }
    @Test
    public void voteIsCountedOnTheServer() throws Exception {
        Survey poll = post("Trip?", "Sea", "Hills");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollViewer.class).putExtra("ID", poll.m_key.serverId);
        PollViewer viewer = Robolectric.buildActivity(PollViewer.class, intent).setup().get();
        settle(viewer, R.id.radioitems, 2);
        ((RadioButton) ((RadioGroup) viewer.findViewById(R.id.radioitems)).getChildAt(1)).setChecked(true);
        viewer.findViewById(R.id.vote_button).performClick();
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }

        Replies replies = new Replies();
        PollResponseParser fetch = new PollResponseParser(replies);
        fetch.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
        fetch.FetchRecord(poll.m_key.serverId);
        replies.await(fetch);
        Survey stored = (Survey) replies.records().get(0);
        assertEquals(0, stored.RecordItems.get(0).nCount);
        assertEquals(1, stored.RecordItems.get(1).nCount);
    }
}
