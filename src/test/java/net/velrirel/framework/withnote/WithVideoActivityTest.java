package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.mail.activesync.Message2;
import app.service.contact.FolderType;

import java.util.Date;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.youtube.AndroidVideoViewActivity;
import net.velrirel.framework.withnote.framework.FeedAdapter;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Videos the member made are listed newest first, and a tap opens the player on the video's file. */
@RunWith(RobolectricTestRunner.class)
public class WithVideoActivityTest {
    /** nRecipientKey that marks a bulletin-table row as a made video (VideoListFragment's query). */
    private static final int VIDEO = 16777216;

    private static void video(GlobalVelrirel app, String uid, String subject, long time) {
        Message2 m = new Message2();
        m.m_key.serverId = uid;
        m.category = uid;
        m.subject = subject;
        m.headers.recipientKey = VIDEO;
        m.sentDate = m.dateRevision = new Date(time);
        app.bulletinTable.addRecord(m, FolderType.OUTBOX_FOLDER.ordinal());
    }

    @Test
    public void listsMadeVideosAndOpensThePlayer() {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        // As the start screen does: stored settings first, then the account's database.
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        long now = System.currentTimeMillis() - 60000;
        video(app, "v-old", "first take", now - 3600000);
        video(app, "v-new", "second take", now);

        WithVideoActivity activity = Robolectric.buildActivity(WithVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertNotNull(list);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        assertTrue(adapter.getItemCount() >= 2);
        assertEquals("second take", adapter.get(0).subject);
        assertEquals("first take", adapter.get(1).subject);

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidVideoViewActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v-new", player.getStringExtra("UID"));
        assertTrue(player.getStringExtra("FILENAME").endsWith("Video/v-new.mp4"));
    }

    /** Pulling the list down reloads it from the newest: a video made since is listed first. */
    @Test
    public void refreshListsAVideoMadeSince() {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        long now = System.currentTimeMillis() - 60000;
        video(app, "v-old", "first take", now - 3600000);
        WithVideoActivity activity = Robolectric.buildActivity(WithVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        video(app, "v-new", "second take", now);
        // what the swipe layout calls when the list is pulled down
        ((VideoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        FeedAdapter adapter = (FeedAdapter) ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter();
        assertEquals("second take", adapter.get(0).subject);
        assertEquals("first take", adapter.get(1).subject);
    }
}
