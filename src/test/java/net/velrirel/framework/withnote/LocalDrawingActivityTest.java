package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.util.SyncAction;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The local drawings list: + opens the board, the saved note is listed (and again from bulletinTable), a tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDrawingActivityTest {
    /** Lets the list's first page and its load-more round (an AsyncTask, then 100 ms) finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void savedNoteIsListedAndATapOpensIt() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        // as the start screen does: stored settings first, then the account's database
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        CommonVariables.setStorageDirecotory("Outbox");    // as the main screen does on start
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        LocalDrawingActivity local = Robolectric.buildActivity(LocalDrawingActivity.class).setup().visible().get();
        settle();
        RecyclerView list = local.findViewById(R.id.my_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());

        // + starts the board; its saved note comes back as the result and is listed
        shadowOf(local).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult started = shadowOf(local).getNextStartedActivityForResult();
        assertEquals(DrawingBoardActivity.class.getName(), started.intent.getComponent().getClassName());
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class, started.intent).setup().get();
        board.save();
        Intent result = shadowOf(board).getResultIntent();
        String uid = result.getStringExtra("UID");
        shadowOf(local).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());

        // a fresh list reads it from bulletinTable; a tap opens the board on that note
        LocalDrawingActivity again = Robolectric.buildActivity(LocalDrawingActivity.class).setup().visible().get();
        settle();
        RecyclerView listed = again.findViewById(R.id.my_recycler_view);
        assertEquals(1, listed.getAdapter().getItemCount());
        // the row shows the note's thumbnail (the board's <UID>.jpg), not the square placeholder
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) listed.getChildAt(0).findViewById(R.id.gd_image)).getDrawable();
        assertEquals(16 * shown.getIntrinsicHeight(), 9 * shown.getIntrinsicWidth());   // the 1920x1080 page capture
        listed.getChildAt(0).performClick();
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(DrawingBoardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uid, open.getStringExtra("UID"));
        assertTrue(new File(GlobalVelrirel.getStorageFilename("Drawing"), uid + ".pad").exists());
    }

    /** A note saved again from the board stays one row, and deleting it then takes the row away. */
    @Test
    public void resavedNoteCanBeDeleted() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        CommonVariables.setStorageDirecotory("Outbox");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        LocalDrawingActivity local = Robolectric.buildActivity(LocalDrawingActivity.class).setup().visible().get();
        settle();
        RecyclerView list = local.findViewById(R.id.my_recycler_view);

        shadowOf(local).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult started = shadowOf(local).getNextStartedActivityForResult();
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class, started.intent).setup().get();
        board.save();
        String uid = shadowOf(board).getResultIntent().getStringExtra("UID");
        shadowOf(local).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(board).getResultIntent());
        settle();

        // saved twice more from the board, then deleted
        for (int sync : new int[] { SyncAction.SYNC_UPDATE.ordinal(), SyncAction.SYNC_UPDATE.ordinal(), SyncAction.SYNC_DELETE.ordinal() }) {
            Intent result = new Intent().putExtra("UID", uid).putExtra("SyncType", sync);
            shadowOf(local).receiveResult(started.intent, Activity.RESULT_OK, result);
            settle();
            assertEquals(sync == SyncAction.SYNC_DELETE.ordinal() ? 0 : 1, list.getAdapter().getItemCount());
        }
    }
}
