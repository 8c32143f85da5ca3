package net.velrirel.framework.youtube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import app.mail.activesync.Message2;
import app.service.contact.FolderType;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.Date;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Made videos whose mp4 is on hand are listed a page at a time; a pull past the end loads the next page. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeUploadActivityTest {
    private static final int VIDEO = 16777216;

    private static void video(GlobalVelrirel app, String uid, long time) throws Exception {
        Message2 m = new Message2();
        m.m_key.serverId = uid;
        m.category = uid;
        m.subject = uid;
        m.headers.recipientKey = VIDEO;
        m.sentDate = m.dateRevision = new Date(time);
        app.bulletinTable.addRecord(m, FolderType.OUTBOX_FOLDER.ordinal());
        File mp4 = new File(GlobalVelrirel.getStorageFilename("Drawing/" + uid + ".mp4"));
        mp4.getParentFile().mkdirs();
        mp4.createNewFile();
    }

    private static void touch(PullToRefreshGridView pull, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 100, y, 0);
        pull.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pullPastTheEndLoadsTheNextPage() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        app.m_nReceiveRecords = 2;
        long now = System.currentTimeMillis() - 60000;
        video(app, "v1", now - 7200000);
        video(app, "v2", now - 3600000);
        video(app, "v3", now);

        YoutubeUploadActivity activity = Robolectric.buildActivity(YoutubeUploadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshGridView pull = activity.findViewById(R.id.grid_view);
        GridView grid = pull.getRefreshableView();
        assertEquals(2, grid.getAdapter().getCount());

        touch(pull, MotionEvent.ACTION_DOWN, 150);
        touch(pull, MotionEvent.ACTION_MOVE, 100);
        touch(pull, MotionEvent.ACTION_UP, -150);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("v1", ((Message2) ((app.file.CellTemplate) grid.getAdapter().getItem(2)).getTag()).category);
    }
}
