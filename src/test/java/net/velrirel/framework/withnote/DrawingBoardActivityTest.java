package net.velrirel.framework.withnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import app.mail.activesync.Message2;
import app.shape.view.SelectableShapeView;
import app.service.contact.FolderType;
import app.util.DateUtil;
import app.util.SyncAction;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Shape.ShapeActivityTest;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.eboard.controls.ShapeTextView;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.eboard.items.ColorItemData;
import net.velrirel.framework.eboard.ShapeTouchLayout;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the reopened board and the played page drawn as a device draws them
    public void noteDrawnInAChosenColourOnTwoPagesWhileRecordingIsSavedWithItsTimesAndSoundThenReopenedAndPlayed() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.m_nBackgroundImageType = 1080;   // the settings' background image type
        tone();
        // a player asked for its duration before it has a source answers the provider's: a new note has no sound yet
        int[] length = { 0 };
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length[0], 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.doSetDataSource(DataSource.toDataSource("idle"));
            players.add(shadow);
        });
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
        run(1000);                               // each page's part of the recording lasts over a second
        menu.getShapeIcon().performClick();      // the draw tool panel: next page
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(WithNoteResourceIds.next_page_icon).performClick();
        run(400);
        stroke(canvas, 300, 300, 310, 320, 320, 340, 330, 350);
        long between = System.currentTimeMillis() - began;
        run(1000);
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
        // each page keeps its part of the recording: page 1 up to the turn, page 2 from the turn to the stop
        PageDraw.TimelineEntry part1 = read.getPage(0).timeline.get(0), part2 = read.getPage(1).timeline.get(0);
        assertEquals(1, read.getPage(0).timeline.size());
        assertEquals(1, read.getPage(1).timeline.size());
        assertTrue(part1.startTime <= first && first < part1.endTime);
        assertEquals(part1.endTime, part2.startTime);
        assertTrue(part2.startTime <= second && second < part2.endTime);
        controller.pause().stop().destroy();

        // reopened from My drawings: page 1's stroke is drawn before recording resumes
        length[0] = sound.length / 4;            // 32 kbps: 4 bytes a millisecond
        DrawingBoardActivity reopened = Robolectric.buildActivity(DrawingBoardActivity.class, new Intent(start).putExtra("UID", uid)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pixels(reopened.findViewById(R.id.board_canvas), blue) > 100);

        // played as a note's viewer opens it, from the .pad it downloads to Temporary: page 2 is shown in its part with its stroke
        File temporary = new File(GlobalVelrirel.getStorageFilename("Temporary"));
        temporary.mkdirs();
        Files.copy(pad.toPath(), new File(temporary, uid + ".pad").toPath());
        Message2 record = new Message2();
        record.category = uid;
        record.m_key.serverId = "1";
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, record);
        DrawingPlayer player = Robolectric.buildActivity(DrawingPlayer.class,
                new Intent(app, DrawingPlayer.class).putExtra("ID", "1").putExtra("UID", uid)).setup().get();
        DrawingContentPlayerControl control = player.findViewById(R.id.player_control);
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        for (int i = 0; i < 100 && playing.getCurrentPositionRaw() < second + 300; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(control.isPlaying() && playing.getCurrentPositionRaw() < part2.endTime);
        ScreenCaptureView shown = control.getCurrentTouchView();
        assertEquals(second, shown.getPage().shapes.get(0).second.header.startTime);
        assertTrue(pixels(shown, blue) > 100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the stroke's colour blended as a device blends it
    public void strokeInAColourWithLoweredOpacityIsDrawnSeeThrough() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tone();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class,
                new Intent(app, DrawingBoardActivity.class).putExtra("SAVEPATH", tmp.newFolder("Drawing").getPath())).setup().get();
        ScreenCaptureView canvas = board.findViewById(R.id.board_canvas);
        StoryRecordMenuControl menu = board.findViewById(R.id.record_menu);

        // the pen popup: opacity lowered to half, a colour picked, then the pen's preview tapped; then drawn while recording
        menu.getPenIcon().performClick();
        View pen = shadowOf(app).getLatestPopupWindow().getContentView();
        ((SeekBar) pen.findViewById(WithNoteResourceIds.opacity_bar)).setProgress(127);
        GridView colours = pen.findViewById(WithNoteResourceIds.grid_view);
        int blue = ((ColorItemData) colours.getAdapter().getItem(4)).color;
        colours.performItemClick(null, 4, 4);
        pen.findViewById(WithNoteResourceIds.line_icon).performClick();
        board.findViewById(WithNoteResourceIds.recording_layout).performClick();
        for (int i = 0; i < 100 && canvas.nDrawingAction != 4096; i++) run(50);
        stroke(canvas, 100, 100, 150, 120, 200, 180, 260, 200);
        run(300);
        menu.getStopIcon().performClick();
        run(300);

        // the colour at half opacity over the white page
        Bitmap half = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        half.eraseColor(0xffffffff);
        new Canvas(half).drawColor(blue & 0x00ffffff | 0x80000000);
        assertEquals(0, pixels(canvas, blue));
        assertTrue(pixels(canvas, half.getPixel(0, 0)) > 100);
    }

    @Test
    public void noteWhoseFileCannotBeWrittenIsNotReportedSavedAndTheBoardStaysOpen() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        // the save folder's parent is a file, so the folder and the .pad in it cannot be made
        File dir = new File(tmp.newFile("Drawing"), "notes");
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class,
                new Intent(app, DrawingBoardActivity.class).putExtra("SAVEPATH", dir.getPath())).setup().get();
        ((StoryRecordMenuControl) board.findViewById(R.id.record_menu)).getDoneIcon().performClick();

        assertFalse(board.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(board).getResultCode());
        assertEquals(board.getString(R.string.FILE_CREATE_FAILED), ShadowToast.getTextOfLatestToast());
    }

    /** How many of the view's pixels are in the colour, drawn twice as a display's frames are (a canvas shows what it painted the frame before). */
    static int pixels(View view, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.draw(new Canvas(bitmap));
        int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int pixel : all) if (pixel == colour) n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // frames as a device's Bitmap.compress writes them
    public void videoMadeFromTheBoardMenuHasPictureAndSoundAndIsListedUnderVideos() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.GetStorageSetting();
        app.openDatabase(CommonVariables.DEFAULT_SERVICENAME);
        app.m_nVideoScreenType = 4;              // the settings' smallest video size, 426x240
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tone();
        // the players report the length of the note's saved sound, once there is one (32 kbps: 4 bytes a millisecond)
        File[] sound = { null };
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                sound[0] != null && source.equals(DataSource.toDataSource(sound[0].getPath())) ? (int) (sound[0].length() / 4) : 0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        File dir = tmp.newFolder("Drawing");
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class,
                new Intent(app, DrawingBoardActivity.class).putExtra("SAVEPATH", dir.getPath())).setup().visible().get();
        ScreenCaptureView canvas = board.findViewById(R.id.board_canvas);
        StoryRecordMenuControl menu = board.findViewById(R.id.record_menu);
        board.findViewById(WithNoteResourceIds.recording_layout).performClick();
        for (int i = 0; i < 100 && canvas.nDrawingAction != 4096; i++) run(50);
        stroke(canvas, 100, 100, 150, 120, 200, 180, 260, 200);
        run(300);
        menu.getShapeIcon().performClick();      // a second page
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(WithNoteResourceIds.next_page_icon).performClick();
        run(300);
        stroke(canvas, 300, 300, 310, 320, 320, 340, 330, 350);
        run(300);
        menu.getStopIcon().performClick();
        run(300);
        board.save();
        String uid = shadowOf(board).getResultIntent().getStringExtra("UID");
        sound[0] = new File(dir, uid + ".mp3");

        shadowOf(board).clickMenuItem(WithNoteResourceIds.action_video_convert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File video = new File(GlobalVelrirel.getStorageFilename("Video"), uid + ".mp4");
        // the screen is drawn between frames as a device's display does
        View screen = board.getWindow().getDecorView();
        Canvas display = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 6000 && app.bulletinTable.GetRecordVideoList(CommonVariables.m_szNickName, CommonVariables.VIDEO_MAKE_COMPLETE, DateUtil.FUTURE_DATE, 10, true).isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(display);
        }
        List<String> tracks = new ArrayList<>();
        List<Double> seconds = new ArrayList<>();
        for (Track track : MovieCreator.build(video.getPath()).getTracks()) {
            tracks.add(track.getHandler());
            seconds.add(track.getDuration() / (double) track.getTrackMetaData().getTimescale());
        }
        assertEquals(Arrays.asList("vide", "soun"), tracks);
        assertEquals(seconds.get(1), seconds.get(0), 0.2);   // frames for the whole of the note's sound
        assertTrue("the last captured frame is in the video", seconds.get(0) >= seconds.get(1));

        // home -> Videos lists it and plays its file
        WithVideoActivity videos = Robolectric.buildActivity(WithVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = videos.findViewById(R.id.my_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(video.getPath(), shadowOf(videos).getNextStartedActivity().getStringExtra("FILENAME"));
    }

    /** The video maker's options screen, drawn once. */
    static VideoMakerOptionActivity videoOptions() {
        VideoMakerOptionActivity options = Robolectric.buildActivity(VideoMakerOptionActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    @Test
    public void sizePickedOnTheVideoOptionsScreenIsTheVideoSizeAndTheTypeStays() {
        VideoMakerOptionActivity options = videoOptions();
        ((TitleSpinnerHorizontal) options.findViewById(R.id.videosize_spinner)).getSpinner().setSelection(3);   // 640 x 360
        shadowOf(Looper.getMainLooper()).idle();
        VideoMakeOptionFragment chosen = (VideoMakeOptionFragment) options.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(3, chosen.nVideoScreenType);
        assertEquals(0, chosen.nVideoBackgroundType);   // still the whole screen
    }

    @Test
    public void defaultButtonOnTheVideoOptionsScreenShowsTheDefaultTypeAndSize() {
        VideoMakerOptionActivity options = videoOptions();
        options.findViewById(R.id.default_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(options.getString(R.string.TITLE_VIDEO_SCREEN_CAPTURE),
                ((TitleSpinnerHorizontal) options.findViewById(R.id.videotype_spinner)).getSpinner().getSelectedItem());
        assertEquals(" 1280 \u00D7 720p", ((TitleSpinnerHorizontal) options.findViewById(R.id.videosize_spinner)).getSpinner().getSelectedItem());
    }

    @Test
    public void videoOptionsScreenOpensAfterThirtyFramesASecondWasChosenOnTheBoard() {
        ((GlobalVelrirel) RuntimeEnvironment.getApplication()).m_nVideoFrameRate = 30;   // offered by the board's video options
        VideoMakerOptionActivity options = videoOptions();
        assertEquals(" 10", ((TitleSpinnerHorizontal) options.findViewById(R.id.frame_rate_spinner)).getSpinner().getSelectedItem());
    }

    @Test
    public void waitListOnTheVideoOptionsScreenHasOneEntryPerWaitWhereTheLocaleWritesDecimalCommas() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Spinner wait = ((TitleSpinnerHorizontal) videoOptions().findViewById(R.id.page_per_wait_spinner)).getSpinner();
            assertEquals(VideoMakeOptionFragment.waitSecondArray.length, wait.getAdapter().getCount());
            assertEquals(" 1,5 seconds", wait.getAdapter().getItem(5));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")   // room for the text and its handle
    public void textOfAReopenedNoteKeepsItsSizeWhileItsResizeHandleIsHeldStill() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.prepareStorage();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        // a saved note whose page holds a text item (content 7) placed at its start
        PageDraw page = new PageDraw();
        page.width = 800;
        page.height = 600;
        page.setShapeContent("[{\"key\":\"1\",\"value\":\"hello\"}]".getBytes(), 258, 7);
        ShapeDocument placed = new ShapeDocument(PageDraw.nextSequence());
        placed.header.mode = 0x0B;
        placed.header.canvasWidth = 258;
        placed.header.version = 7;
        placed.shapes.add(new ShapeRecord());
        page.shapes.add(new Pair<Path, ShapeDocument>(new Path(), placed));
        DrawingFile file = new DrawingFile(tmp.newFolder("cache").getPath(), app);
        file.addPage(page);
        File dir = tmp.newFolder("Drawing");
        file.save(new File(dir, "note.pad").getPath(), 0, 0);
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class,
                new Intent(app, DrawingBoardActivity.class).putExtra("SAVEPATH", dir.getPath()).putExtra("UID", "note")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShapeTouchLayout layer = (ShapeTouchLayout) ((ViewGroup) board.findViewById(WithNoteResourceIds.contents_layout)).getChildAt(0);
        ShapeTextView text = null;
        for (int i = 0; i < layer.getChildCount(); i++) if (layer.getChildAt(i) instanceof ShapeTextView) text = (ShapeTextView) layer.getChildAt(i);
        layer.setShapeView(text, SelectableShapeView.activeStatus);   // as a touch on it selects it
        shadowOf(Looper.getMainLooper()).idle();
        ShapeActivityTest.holdStill(board, text.getResizable());

        assertEquals(400, text.getLayoutParams().width);
        assertEquals(120, text.getLayoutParams().height);
    }
}
