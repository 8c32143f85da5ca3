package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.mail.activesync.Message2;
import app.util.ItemCategory;
import app.util.SyncAction;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.sync.ResultXmlWriter;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A bulletin on the server opens in BaseContentActivity: a bookmark set there shows again when it is reopened; the menu deletes it. */
@RunWith(RobolectricTestRunner.class)
public class BaseContentActivityTest {
    /** The grey bookmark icon, the value the code pins. */
    private static final int NOT_BOOKMARKED = 2131231128;

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static BaseContentActivity open(GlobalVelrirel app, String id) throws InterruptedException {
        Intent intent = new Intent(app, BaseContentActivity.class).putExtra("ID", id).putExtra("Inbox", "5:1")
                .putExtra("IndexPage", 4);
        BaseContentActivity activity = Robolectric.buildActivity(BaseContentActivity.class, intent).setup().get();
        TextView subject = activity.findViewById(R.id.subject);
        until(() -> "Spring concert".equals(subject.getText().toString()));
        assertEquals("Spring concert", subject.getText().toString());
        return activity;
    }

    /** Signs ann in on a fresh server stand-in and posts her bulletin to group 5:1; returns its id. */
    private static String postNote(GlobalVelrirel app) throws Exception {
        app.GetStorageSetting();
        String url = TestServer.start(app);
        TestServer.signIn(app, url, "ann@example.com", "secret");

        Message2 note = new Message2();
        note.subject = "Spring concert";
        note.sender.emailAddress = "ann@example.com";
        note.body.content = "See you there";
        Replies replies = new Replies();
        ResultXmlWriter post = new ResultXmlWriter(replies);
        post.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
        post.SetClass(ItemCategory.DEFAULT);
        post.SetCollectionId("5:1");
        post.RequestRecord(post.GetConnectUrl("Sync"), "POST", post.SendRecord(note, "Add"), SyncAction.SYNC_CREATE);
        List<Message2> sent = replies.await(post).records();
        return sent.get(0).m_key.serverId;
    }

    @Test
    public void bookmarkIsKeptOnTheServer() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = postNote(app);

        BaseContentActivity first = open(app, id);
        ShapeLayout bookmark = first.findViewById(R.id.bookmark_icon);
        assertEquals(NOT_BOOKMARKED, bookmark.getImageResource());
        bookmark.performClick();
        until(() -> bookmark.getImageResource() != NOT_BOOKMARKED);
        assertEquals(R.drawable.ic_bookmark_border_blue, bookmark.getImageResource());

        ShapeLayout again = open(app, id).findViewById(R.id.bookmark_icon);
        assertEquals(R.drawable.ic_bookmark_border_blue, again.getImageResource());
    }

    /** The screen closes with a delete result only once the server answers the delete with status 1. */
    @Test
    public void deleteFromTheMenuRemovesTheNoteAndCloses() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = postNote(app);

        BaseContentActivity activity = open(app, id);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(id, result.getStringExtra("ID"));
        assertEquals(SyncAction.SYNC_DELETE.ordinal(), result.getIntExtra("SyncType", -1));
    }
}
