package net.velrirel.framework.crop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutOverlayViewTest {

    @Test
    public void freehandOutlineCutsThePictureInsideIt() throws Exception {
        // a triangle: (100,20) (180,180) (20,150)
        Bitmap cut = cut(new float[][] { {100, 20}, {140, 100}, {180, 180}, {100, 165}, {20, 150}, {60, 85}, {99, 22} });
        assertEquals(160, cut.getWidth(), 1);
        assertEquals(160, cut.getHeight(), 1);
        assertEquals(Color.RED, cut.getPixel(80, 100));           // inside the triangle
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));         // outside it
        assertEquals(0, Color.alpha(cut.getPixel(150, 20)));

        // the finger leaves the view on the right: (100,20) (230,100) (180,180) (20,150)
        cut = cut(new float[][] { {100, 20}, {165, 60}, {230, 100}, {205, 140}, {180, 180}, {100, 165}, {20, 150}, {60, 85}, {99, 22} });
        assertEquals(180, cut.getWidth(), 1);
        assertEquals(160, cut.getHeight(), 1);
        assertEquals(Color.RED, cut.getPixel(100, 90));           // inside the outline
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));         // outside it
    }

    /** Traces the outline over a 200x200 red picture and waits for the cut the view hands on. */
    private static Bitmap cut(float[][] outline) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ImageView picture = new ImageView(activity);
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        picture.setImageBitmap(red);
        CutOverlayView cutter = new CutOverlayView(activity);
        cutter.setBitmapRect(new Rect(0, 0, 200, 200));
        root.addView(picture, new FrameLayout.LayoutParams(200, 200));
        root.addView(cutter, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        root.measure(200, 200);
        root.layout(0, 0, 200, 200);

        final Bitmap[] cut = new Bitmap[1];
        cutter.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.obj != null) cut[0] = (Bitmap) msg.obj;
            return true;
        }), picture);

        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < outline.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == outline.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            cutter.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, outline[i][0], outline[i][1], 0));
        }
        for (int i = 0; i < 200 && cut[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(cut[0]);
        return cut[0];
    }
}
