package net.velrirel.framework.withnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import app.util.SyncAction;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.eboard.items.ColorItemData;
import net.velrirel.framework.eboard.controls.ScreenCaptureView;
import net.velrirel.framework.eboard.controls.StoryRecordMenuControl;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class DrawingBoardActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Microphone: a 440 Hz tone delivered in real time. */
    static void tone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(0);
                try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < size; i++, n++) data[offset + i] = (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 44100));
                return size;
            }
        });
    }

    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void stroke(ScreenCaptureView canvas, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i + 1 < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 >= xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0);
            canvas.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void noteDrawnInAChosenColourOnTwoPagesWhileRecordingIsSavedWithItsTimesAndSound() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.m_nBackgroundImageType = 1080;   // the settings' background image type
        tone();
        // a player asked for its duration before it has a source answers the provider's: a new note has no sound yet
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        File dir = tmp.newFolder("Drawing");
        Intent start = new Intent(app, DrawingBoardActivity.class).putExtra("SAVEPATH", dir.getPath()).putExtra("TYPE", 4);
        ActivityController<DrawingBoardActivity> controller = Robolectric.buildActivity(DrawingBoardActivity.class, start).setup();
        DrawingBoardActivity board = controller.get();
        ScreenCaptureView canvas = board.findViewById(R.id.board_canvas);
        StoryRecordMenuControl menu = board.findViewById(R.id.record_menu);

        menu.getPenIcon().performClick();        // the pen popup: pick its fifth colour
        GridView colours = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(WithNoteResourceIds.grid_view);
        assertEquals(12, colours.getAdapter().getCount());
        int blue = ((ColorItemData) colours.getAdapter().getItem(4)).color;
        colours.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        board.findViewById(WithNoteResourceIds.recording_layout).performClick();
        for (int i = 0; i < 100 && canvas.nDrawingAction != 4096; i++) run(50);
        assertEquals(MenuCommand.RECORDING, menu.getRecordStatus());
        run(300);
        stroke(canvas, 100, 100, 150, 120, 200, 180, 260, 200);
        long began = System.currentTimeMillis();
        run(400);
        menu.getShapeIcon().performClick();      // the draw tool panel: next page
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(WithNoteResourceIds.next_page_icon).performClick();
        run(400);
        stroke(canvas, 300, 300, 310, 320, 320, 340, 330, 350);
        long between = System.currentTimeMillis() - began;
        run(400);
        menu.getStopIcon().performClick();
        run(600);
        board.save();

        Intent result = shadowOf(board).getResultIntent();
        String uid = result.getStringExtra("UID");
        assertEquals(SyncAction.SYNC_CREATE.ordinal(), result.getIntExtra("SyncType", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        File pad = new File(dir, uid + ".pad");
        assertTrue(new File(dir, uid + ".jpg").exists());
        byte[] sound = Files.readAllBytes(new File(menu.getAudioFilename()).toPath());
        assertTrue(sound.length > 1000);

        DrawingFile read = new DrawingFile(tmp.newFolder("cache").getPath(), app);
        assertTrue(read.loadFile(pad.getPath(), true));
        assertEquals(2, read.getPageCount());
        // the canvas size, kept where the note's readers (DrawingPlayer, PreviewContentActivity) look
        assertEquals(canvas.getWidth(), read.zoomLevel);
        assertEquals(canvas.getHeight(), read.scrollPosition);
        assertTrue(canvas.getWidth() > 0);
        for (int p = 0; p < 2; p++) {
            ShapeDocument stroke = read.getPage(p).shapes.get(0).second;
            assertEquals(1, read.getPage(p).shapes.size());
            assertEquals(blue, stroke.header.originX);
            assertEquals(4, stroke.shapes.size());
        }
        // both pages on the recording's clock: the second stroke as far after the first as it was drawn
        int first = read.getPage(0).shapes.get(0).second.header.startTime, second = read.getPage(1).shapes.get(0).second.header.startTime;
        assertTrue(first + " " + second, first > 0 && second < 10000);
        assertEquals(between, second - first, 250);
        assertEquals(100f, read.getPage(0).shapes.get(0).second.shapes.get(0).startX, 0f);
        assertArrayEquals(sound, Files.readAllBytes(new File(read.getCachedFile(null)).toPath()));
        controller.pause().stop().destroy();
    }
}
