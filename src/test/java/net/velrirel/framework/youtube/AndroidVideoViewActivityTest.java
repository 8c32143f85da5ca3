package net.velrirel.framework.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import app.mail.activesync.Message2;
import app.service.contact.FolderType;
import app.util.DateUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.withnote.WithVideoActivity;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The player opened from the videos list deletes, saves to the gallery and uploads its mp4. */
@RunWith(RobolectricTestRunner.class)
public class AndroidVideoViewActivityTest {
    private static final byte[] BYTES = "mp4 bytes of the take".getBytes();

    private GlobalVelrirel app;
    private WithVideoActivity list;
    private Intent open;
    private AndroidVideoViewActivity player;
    private File mp4;

    @Before
    public void openFromTheList() throws Exception {
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, MediaStore.AUTHORITY);
        app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        Message2 m = new Message2();
        m.m_key.serverId = m.category = m.subject = "take1";
        m.headers.recipientKey = 16777216;
        m.sentDate = m.dateRevision = new Date(System.currentTimeMillis() - 60000);
        app.bulletinTable.addRecord(m, FolderType.OUTBOX_FOLDER.ordinal());
        mp4 = new File(GlobalVelrirel.getStorageFilename("Video/take1.mp4"));
        mp4.getParentFile().mkdirs();
        Files.write(mp4.toPath(), BYTES);

        list = Robolectric.buildActivity(WithVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        open = shadowOf(list).getNextStartedActivity();
        player = Robolectric.buildActivity(AndroidVideoViewActivity.class, open).setup().get();
    }

    private void menu(int id) {
        shadowOf(player).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheVideoAndItsRow() {
        menu(R.id.action_trash);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertFalse(mp4.exists());
        assertTrue(app.bulletinTable.GetRecordVideoList(CommonVariables.m_szNickName, 16777216, DateUtil.FUTURE_DATE, 10, true).isEmpty());

        ShadowActivity sp = shadowOf(player);
        shadowOf(list).receiveResult(open, sp.getResultCode(), sp.getResultIntent());
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void saveToGalleryCopiesTheVideoIntoMediaStore() throws Exception {
        menu(R.id.action_gallery_save);
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Uri row = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(0));
            try (InputStream in = app.getContentResolver().openInputStream(row)) {
                assertArrayEquals(BYTES, in.readAllBytes());
            }
        }
        assertEquals(app.getString(R.string.MSG_ACTION_GALLERY_SAVE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToGalleryOfAVideoWhoseFileIsGoneLeavesNoRowAndSaysItFailed() {
        assertTrue(mp4.delete());
        menu(R.id.action_gallery_save);
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(app.getString(R.string.FILE_COPY_FAILED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadAsksForReadAccessThenSendsTheMediaStoreUri() {
        menu(R.id.action_upload);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(player).getLastRequestedPermission().requestedPermissions);
        assertEquals(app.getString(R.string.MSG_YOUTUBE_UPLOAD_PERMISSIONS_REQUEST), ShadowToast.getTextOfLatestToast());
        shadowOf(player).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu(R.id.action_upload);
        ShadowActivity.IntentForResult upload = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(24, upload.requestCode);
        assertEquals(Intent.ACTION_SEND, upload.intent.getAction());
        Uri video = upload.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor c = app.getContentResolver().query(video, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mp4.getAbsolutePath(), c.getString(0));
        }
    }
}
