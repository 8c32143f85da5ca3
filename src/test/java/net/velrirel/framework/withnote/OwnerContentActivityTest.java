package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.mail.activesync.Message2;
import app.service.contact.FolderType;
import app.util.Base64Strings;
import app.util.ItemCategory;
import app.util.SyncAction;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.sync.ResultXmlWriter;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** The member's channel lists the bulletins they published, from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class OwnerContentActivityTest {
    private String url;

    @Before
    public void setUp() throws Exception {
        // as the start screen does: stored settings first; the sign-in opens the account's tables
        ((GlobalVelrirel) RuntimeEnvironment.getApplication()).GetStorageSetting();
        url = TestServer.start(RuntimeEnvironment.getApplication());
        TestServer.signIn(RuntimeEnvironment.getApplication(), url, "ann@example.com", "secret");
    }

    private void publish(String subject) throws Exception {
        publish("ann@example.com", "0:1", subject);
    }

    private void publish(String poster, String collection, String subject) throws Exception {
        Message2 note = new Message2();
        note.subject = Base64Strings.encodeBase64NoWrap(subject);
        note.body.content = Base64Strings.encodeBase64("body of " + subject);
        note.sender.emailAddress = poster;
        note.category = "uid-" + subject.length();
        Replies replies = new Replies();
        ResultXmlWriter post = new ResultXmlWriter(replies);
        post.SetConnectPoint(url, null, poster, "secret", "WithNote");
        post.SetClass(ItemCategory.DEFAULT);
        post.SetCollectionId(collection);
        post.RequestRecord(post.GetConnectUrl("Sync"), "POST", post.SendRecord(note, "Add"), SyncAction.SYNC_CREATE);
        replies.await(post);
    }

    @Test
    public void channelListsTheMembersBulletins() throws Exception {
        publish("Spring concert");
        publish("Autumn fair");
        OwnerContentActivity channel = Robolectric.buildActivity(OwnerContentActivity.class).setup().get();
        RecyclerView list = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list = channel.findViewById(R.id.my_recycler_view);
            // (a loading row may show below the rows while the request is still running)
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                    && list.getAdapter().getItemViewType(1) != 0) break;
            Thread.sleep(50);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // both rows are drawn on the screen (newest first), and the empty-state lines are gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> shown = new ArrayList<>();
        visibleTexts(channel.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Autumn fair", "Spring concert")));
        assertTrue(shown.indexOf("Autumn fair") < shown.indexOf("Spring concert"));
        assertFalse(shown.contains(channel.getString(R.string.MSG_UPLOAD_YOUR_NOTE)));
        // the owner's records are kept in the local table for the next opening
        GlobalVelrirel app = (GlobalVelrirel) channel.getApplicationContext();
        assertEquals(2, app.bulletinTable.GetUploadRecordList("ann@example.com", 0, 10, false).size());

        // subscribing: the billing stand-in answers unpaid, so the offer is shown and buying fails
        Button subscribe = channel.findViewById(R.id.subscribe_icon);
        assertTrue(subscribe.getGlobalVisibleRect(new Rect()));
        assertEquals(channel.getString(R.string.TITLE_SUBSCRIPTIONS), subscribe.getText().toString());
        subscribe.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(channel.findViewById(R.id.toast_layout).isShown() && channel.findViewById(R.id.toast_layout).getGlobalVisibleRect(new Rect()));
        channel.findViewById(R.id.subscribeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, subscribe.getVisibility());
    }

    /** Another member's channel (the "ID" extra) lists their bulletin but stores none as the user's own sent records. */
    @Test
    public void anotherMembersChannelIsNotStoredAsOwnRecords() throws Exception {
        TestServer.register(url, "bob@example.com", "secret");
        publish("bob@example.com", "5:1", "Spring concert");   // to a group, which ann may read
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnerContentActivity.class)
                .putExtra("ID", "bob@example.com").putExtra("Name", "Bob");
        OwnerContentActivity channel = Robolectric.buildActivity(OwnerContentActivity.class, intent).setup().get();
        RecyclerView list = channel.findViewById(R.id.my_recycler_view);
        // (a loading row may show below it while the request is still running)
        for (int i = 0; i < 100 && !(list.getAdapter().getItemCount() == 1 && list.getAdapter().getItemViewType(0) != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        GlobalVelrirel app = (GlobalVelrirel) channel.getApplicationContext();
        assertEquals(0, app.bulletinTable.GetRecordCount(FolderType.SENT_FOLDER));
    }

    /** The texts of the views that are shown and lie within the screen. */
    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Add content (the menu's Create, or the logo when online) opens the editor; what it publishes is listed on return. */
    @Test
    public void addContentOpensTheEditorAndListsWhatItPublished() throws Exception {
        OwnerContentActivity channel = Robolectric.buildActivity(OwnerContentActivity.class).setup().get();
        OwnerBulletinFragment fragment = (OwnerBulletinFragment) channel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // the first (empty) listing ends before anything is published
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 100 && fragment.IsRefreshing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(shadowOf(channel).clickMenuItem(OwnerContentActivity.CREATE_CONTENT));
        IntentForResult create = shadowOf(channel).getNextStartedActivityForResult();
        assertEquals(CloudboardContentEditor.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(21, create.requestCode);
        channel.findViewById(R.id.logo_image).performClick();
        assertEquals(CloudboardContentEditor.class.getName(), shadowOf(channel).getNextStartedActivity().getComponent().getClassName());

        // the editor publishes and hands back its record as created (finishResult)
        publish("Spring concert");
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_CREATE, new Message2());
        shadowOf(channel).receiveResult(create.intent, Activity.RESULT_OK, new Intent());
        RecyclerView list = channel.findViewById(R.id.my_recycler_view);
        // (a load-more row may show for a while below it)
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
