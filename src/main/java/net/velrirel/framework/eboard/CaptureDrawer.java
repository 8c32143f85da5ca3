package net.velrirel.framework.eboard;

import android.content.Context;
import android.util.AttributeSet;

import net.velrirel.framework.eboard.controls.ScreenCaptureView;

/**
 * The page view that preview and video screens capture: a ScreenCaptureView that saves its
 * canvas as a JPEG of a given size.
 */
public class CaptureDrawer extends ScreenCaptureView {

    public CaptureDrawer(Context context) {
        super(context);
    }

    public CaptureDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean saveCanvas(String fileName, int width, int height) {
        return screenCapture(fileName, width, height);
    }
}
