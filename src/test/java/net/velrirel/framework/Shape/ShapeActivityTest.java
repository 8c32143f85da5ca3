package net.velrirel.framework.Shape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import app.shape.view.ResizableShapeView;
import app.shape.view.SelectableShapeView;
import app.transfer.ViewIds;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.ShapeTouchLayout;
import net.velrirel.framework.eboard.controls.StoryRecordMenuControl;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.DrawingBoardActivity;
import net.velrirel.framework.withnote.WithNoteResourceIds;
import net.velrirel.main.GlobalVelrirel;

@RunWith(RobolectricTestRunner.class)
public class ShapeActivityTest {

    @Test
    public void polygonMadeInShapeActivityIsPlacedOnTheBoard() throws Exception {
        ((GlobalVelrirel) RuntimeEnvironment.getApplication()).prepareStorage();   // as the start screen does
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class).setup().get();
        // the board's more-commands popup opens the shape maker
        StoryRecordMenuControl menu = board.findViewById(R.id.record_menu);
        menu.getPictureIcon().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(ViewIds.shape_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(ShapeActivity.class.getName(), started.intent.getComponent().getClassName());

        ShapeActivity shapes = Robolectric.buildActivity(ShapeActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bottom = shapes.findViewById(WithNoteResourceIds.bottom_toolbar);
        bottom.getMenu().performIdentifierAction(WithNoteResourceIds.action_polygon, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shapes.onOptionsItemSelected(new RoboMenuItem(1));

        assertEquals(Activity.RESULT_OK, shadowOf(shapes).getResultCode());
        Intent result = shadowOf(shapes).getResultIntent();
        String svg = new String(Files.readAllBytes(new File(result.getStringExtra("filename")).toPath()));
        assertTrue(svg.contains("<svg"));
        assertTrue(svg.contains("polygon"));

        int before = countShapes(board);
        shadowOf(board).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, countShapes(board));
    }

    @Test
    public void openQuarterArcIsExportedAsASmallArc() throws Exception {
        ((GlobalVelrirel) RuntimeEnvironment.getApplication()).prepareStorage();
        CommonVariables.setStorageDirecotory("Temporary");   // as the main screen does
        ShapeActivity shapes = Robolectric.buildActivity(ShapeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bottom = shapes.findViewById(WithNoteResourceIds.bottom_toolbar);
        bottom.getMenu().performIdentifierAction(WithNoteResourceIds.action_circle, 0);
        CheckBox closed = shapes.findViewById(WithNoteResourceIds.crosspath_checkbox);
        closed.performClick();   // closed
        closed.performClick();   // open again
        ((SeekBar) shapes.findViewById(WithNoteResourceIds.end_angle_seek)).setProgress(90);
        shadowOf(Looper.getMainLooper()).idle();
        shapes.onOptionsItemSelected(new RoboMenuItem(1));

        String svg = new String(Files.readAllBytes(new File(shadowOf(shapes).getResultIntent().getStringExtra("filename")).toPath()));
        // 0 to 90 degrees: a quarter, so the large-arc flag is 0, and it is the lower right one drawn on screen
        assertTrue(svg, svg.contains("M300.000000,600.000000 A300,300 0 0,0 600.000000,300.000000 "));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")   // room for the whole 600 x 600 shape and its handle
    public void shapeOnTheBoardKeepsItsSizeWhileItsResizeHandleIsHeldStill() throws Exception {
        DrawingBoardActivity board = openBoard();
        ShadowActivity.IntentForResult started = openShapeScreen(board);
        ShapeActivity shapes = Robolectric.buildActivity(ShapeActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) shapes.findViewById(WithNoteResourceIds.bottom_toolbar)).getMenu().performIdentifierAction(WithNoteResourceIds.action_polygon, 0);
        shapes.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(board).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(shapes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        android.view.ViewGroup contents = board.findViewById(WithNoteResourceIds.contents_layout);
        ShapeTouchLayout layer = (ShapeTouchLayout) contents.getChildAt(0);
        ResizableShapeView shape = (ResizableShapeView) layer.getChildAt(layer.getChildCount() - 1);
        layer.setShapeView(shape, SelectableShapeView.activeStatus);   // as a touch on it selects it
        shadowOf(Looper.getMainLooper()).idle();
        holdStill(board, shape.getResizable());

        assertEquals(600, shape.getLayoutParams().width);
        assertEquals(600, shape.getLayoutParams().height);
    }

    /** The finger goes down 10 pixels inside the resize handle and stays there for three moves. */
    public static void holdStill(Activity board, View handle) {
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        View window = board.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        for (int i = 1; i <= 3; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The board with its storage prepared and its media player idle, as the start screen leaves it. */
    private static DrawingBoardActivity openBoard() {
        ((GlobalVelrirel) RuntimeEnvironment.getApplication()).prepareStorage();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        return Robolectric.buildActivity(DrawingBoardActivity.class).setup().get();
    }

    /** Taps the picture icon, then the shape icon, and gives back the shape screen the board starts. */
    private static ShadowActivity.IntentForResult openShapeScreen(DrawingBoardActivity board) {
        StoryRecordMenuControl menu = board.findViewById(R.id.record_menu);
        menu.getPictureIcon().performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(ViewIds.shape_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(board).getNextStartedActivityForResult();
    }

    private static int countShapes(DrawingBoardActivity board) {
        android.view.ViewGroup contents = board.findViewById(WithNoteResourceIds.contents_layout);
        ShapeTouchLayout layer = (ShapeTouchLayout) contents.getChildAt(0);
        return layer.getChildCount();
    }

    @Test
    public void lineMadeInShapeActivityReachesTheBoardWithItsTwoEnds() throws Exception {
        DrawingBoardActivity board = openBoard();
        ShadowActivity.IntentForResult started = openShapeScreen(board);
        ShapeActivity shapes = Robolectric.buildActivity(ShapeActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) shapes.findViewById(WithNoteResourceIds.bottom_toolbar)).getMenu().performIdentifierAction(WithNoteResourceIds.action_line, 0);
        // the line handed back as its JSON description, by ShapeActivity's own confirmJsonCheck
        java.lang.reflect.Method confirmJson = ShapeActivity.class.getDeclaredMethod("confirmJsonCheck");
        confirmJson.setAccessible(true);
        confirmJson.invoke(shapes);
        shadowOf(board).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(shapes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        android.view.ViewGroup contents = board.findViewById(WithNoteResourceIds.contents_layout);
        ShapeTouchLayout layer = (ShapeTouchLayout) contents.getChildAt(0);
        View shape = layer.getChildAt(layer.getChildCount() - 1);
        SimpleLineView line = (SimpleLineView) ((android.view.ViewGroup) shape.findViewById(ViewIds.contentLayout)).getChildAt(0);
        // the middle half of the 320 wide screen, 160 long, at the export's y of 20
        assertEquals(new PointF(0, 20), line.startPoint);
        assertEquals(new PointF(160, 20), line.endPoint);
    }
}
