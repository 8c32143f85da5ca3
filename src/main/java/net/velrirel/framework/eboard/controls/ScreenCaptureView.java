/*
 * Hosts a content page that can be captured to an image at a set width and height, either from the
 * screen or from the page's background image centred on white. setLayoutParams stores the target
 * size and capture mode, and saveThumbnail later reads them to choose between centerImageCapture
 * and screenCapture; resetParams returns the view to full-size screen capture. The showContent
 * overloads start loads that report back through downloadHandler, whose completion message calls
 * resetContentLoad. The bResetImageLoad flag is cleared when a load call fails, and it lets that
 * reset run only until resetImageLoad succeeds.
 */
package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.file.LayoutUtils;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.framework.eboard.ContentPageView;
import net.velrirel.story.recorder.R;

public class ScreenCaptureView extends ContentPageView {
    /**
     * Capture modes kept in captureType. setLayoutParams and saveThumbnail treat 1 as
     * background-image capture, and every other value, including this 0, as screen capture.
     */
    private static int VIDEO_SCREEN_CAPTURE = 0;
    private static int VIDEO_IMAGE_CAPTURE  = 1;

    /**
     * Target capture size in pixels. setLayoutParams replaces it, and saveThumbnail passes it to
     * both capture calls.
     */
    private int layoutWidth = 1920, layoutHeight = 1080;
    private int captureType = VIDEO_SCREEN_CAPTURE;
    /**
     * Becomes true once resetImageLoad succeeds, so later completion messages skip the reload.
     * Each failed showContent call sets it back to false.
     */
    private boolean bResetImageLoad = false;

    private boolean bExpand = false;

    public void restoreStatus() {
    }

    public void saveStatus() {
        Log.d(".........", String.format("SAVE STATUS : %f %f %f", saveScale, screenScale, canvasScale));
    }

    /**
     * Message codes: what 1 ends a load (progress, hide the indicator, resetContentLoad), 2 only
     * passes progress in arg1, 4 shows the indicator, and any other code hides it.
     */
    public final Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                setProgress(msg.arg1);
                loadProgress.setVisibility(View.INVISIBLE);
                resetContentLoad();
                break;
            case 2:
                setProgress(msg.arg1);
                break;
            case 4:
                loadProgress.setVisibility(View.VISIBLE);
                break;
            default:
                loadProgress.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Shared output of combineImages1. It is allocated on first use at that call's size and kept
     * until setLayoutParams or detaching releases it.
     */
    private Canvas canvasCombine = null;
    private Bitmap bitmapCombine = null;
    /**
     * Fits the bitmap to the target height, keeps its aspect ratio and centres it on white. For an
     * 800x600 bitmap into 1920x1080: scale 1.8, scaled size 1440x1080, left 240, top 0. Every call
     * returns the same buffer, so each call overwrites the previous result and callers must not
     * recycle it.
     */
    public Bitmap combineImages1(Bitmap bitmap, int width, int height) {
        float scale = (float) height / bitmap.getHeight();
        int scaledWidth = (int) (bitmap.getWidth() * scale);
        int scaledHeight = (int) (bitmap.getHeight() * scale);
        int left = (width - scaledWidth) / 2;
        int top = (height - scaledHeight) / 2;

        if (bitmapCombine == null) {
            bitmapCombine = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvasCombine = new Canvas(bitmapCombine);
        }
        canvasCombine.drawColor(0xffffffff);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        canvasCombine.drawBitmap(scaledBitmap, left, top, null);
        // createScaledBitmap can return the source itself when the size is unchanged, so recycling
        // is skipped in that case to keep the caller's bitmap alive.
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle();
        }

        return bitmapCombine;
    }
    /**
     * Uses the same fit-to-height centring as combineImages1, but allocates a new bitmap that the
     * caller owns. If the scaled source is wider than the target, left goes negative and both
     * sides are cropped: a 1600x900 source into 1000x1080 scales to 1920 wide, so left is -460.
     */
    public Bitmap convertImages(Bitmap bitmap, int width, int height) {
        float scale = (float) height / bitmap.getHeight();
        int scaledWidth = (int) (bitmap.getWidth() * scale);
        int scaledHeight = (int) (bitmap.getHeight() * scale);
        int left = (width - scaledWidth) / 2;
        int top = (height - scaledHeight) / 2;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        Bitmap combineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combineBitmap);
        canvas.drawColor(0xffffffff);
        canvas.drawBitmap(scaledBitmap, left, top, null);

        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle();
        }

        return combineBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling both fields makes the next combineImages1 call allocate afresh.
        if (bitmapCombine != null) {
            bitmapCombine.recycle();
            bitmapCombine = null;
        }
        canvasCombine = null;
    }

    public ScreenCaptureView(Context context) {
        super(context);
    }

    public ScreenCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getBarHeight() {
        return LayoutUtils.getStatusBarHeight(getContext())
             + LayoutUtils.getActionBarHeight(getContext());
    }

    /**
     * Scales the content layout by the ratio of the shorter side of params to the shorter side of
     * the display rect. For example, 1280x720 params over a 1920x1080 rect give 720 / 1080 =
     * 0.667.
     */
    private void contentCaptureLayout(FrameLayout.LayoutParams params) {
        Rect content = getDisplayRect();

        int width1 = Math.min(params.width, params.height);
        int width2 = Math.min(content.width(), content.height());
        float scale = (float) width1 / width2;

        contentMainLayout.setScaleX(scale);
        contentMainLayout.setScaleY(scale);
    }

    /**
     * Runs resetImageLoad and rebuilds the canvas only while the flag is false. The returned flag
     * tells whether a reload has succeeded.
     */
    public boolean resetContentLoad() {
        Log.d("......", String.format("resetContentLoad : %s", bResetImageLoad ? "true" : "false"));
        if (bResetImageLoad == false) {
            bResetImageLoad = resetImageLoad();
            removeCanvas();
            setCanvas();
        }
        return bResetImageLoad;
    }

    /**
     * setLayoutParams calls this for background-image capture after it stores layoutWidth and
     * layoutHeight. It branches on a portrait, missing or landscape background bitmap, logs, and
     * then sets a capture scale of 1.0.
     */
    public void resetBackgroundCapture() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        float scale = (float) layoutHeight / display.getHeight();
        int width = layoutWidth, height = layoutHeight;

        Log.d("......", String.format("RESET CAPTURE (%f) (%d %d) (%d %d) (%d %d)",
                        scale, width, height, layoutWidth, layoutHeight, display.getWidth(), display.getHeight()));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        Bitmap bitmap = getPage().getBackgroundImage();
        if (bitmap != null && bitmap.getWidth() < bitmap.getHeight()) {
            if (display.getWidth() < display.getHeight()) {
                scale = Math.min((float) this.layoutHeight / display.getWidth(), 1.0f);
            } else {
                scale = 1.0f;
            }
        } else if (bitmap == null) {
            if (display.getWidth() < display.getHeight()) {
                scale = (float) display.getWidth() / ImageUtils.maxDimension;
            } else {
                scale = (float) display.getHeight() / ImageUtils.maxDimension;
            }
        } else {
            scale = 1.0f;
        }

        Log.d("......", String.format("RESET CAPTURE SCALE (%f)", 1.0f));
        setCaptureScale(1.0f);
    }

    public void resetParams() {
        // -1 is FrameLayout.LayoutParams.MATCH_PARENT, so the main layout fills its parent again.
        int boardWidth = -1, boardHeight = -1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(boardWidth, boardHeight);
        params.gravity = Gravity.CENTER;

        setScaleX(1.0f);
        setScaleY(1.0f);
        mainLayout.setLayoutParams(params);

        // The content layout's params are replaced only when its scale, such as one set by
        // contentCaptureLayout, is not 1.
        if (contentMainLayout.getScaleX() != 1.0f || contentMainLayout.getScaleY() != 1.0f) {
            contentMainLayout.setLayoutParams(params);
            contentMainLayout.setScaleX(1.0f);
            contentMainLayout.setScaleY(1.0f);

            Log.d("......", String.format("VIDEO_SCREEN_CAPTURE : %d", VIDEO_SCREEN_CAPTURE));
        }

        resetScale();

        setCaptureScale(1.0f);
        // The next saveThumbnail uses screenCapture.
        captureType = VIDEO_SCREEN_CAPTURE;
    }

    /**
     * setLayoutParams calls this for screen capture. The width is the display width scaled to
     * layoutHeight: a 1920x1080 display with layoutHeight 720 gives scale 0.667 and a 1280x720
     * size.
     */
    public void resetScreenCapture() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Bitmap bitmap = getPage().getBackgroundImage();
        float scale = (float) layoutHeight / display.getHeight();
        int width = (int) (display.getWidth() * scale);
        int height = layoutHeight;

        Log.d("......", String.format("RESET CAPTURE SCREEN (%f) (%d %d) (%d %d) (%d %d)",
                        scale, width, height, layoutWidth, layoutHeight, display.getWidth(), display.getHeight()));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        if (bitmap != null && bitmap.getWidth() < bitmap.getHeight()) {
            if (display.getWidth() < display.getHeight()) {
                scale = Math.min((float) this.layoutHeight / width, 1.0f);
            } else {
                scale = 1.0f;
            }
        } else if (bitmap == null) {
            scale = (float) width / display.getWidth();
        } else {
            scale = 1.0f;
        }

        Log.d("......", String.format("RESET CAPTURE SCREEN (%f)", scale));
        setCaptureScale(1.0f);
    }

    /**
     * The size must be stored before the reset methods run, because both of them read layoutWidth
     * and layoutHeight.
     */
    public void setLayoutParams(int width, int height, int type) {
        layoutWidth = width;
        layoutHeight = height;

        if (type == VIDEO_IMAGE_CAPTURE) {
            resetBackgroundCapture();
        } else {
            resetScreenCapture();
        }

        captureType = type;
        // The shared buffer was sized for the old target, so it is released here and rebuilt at
        // the new size on next use.
        if (bitmapCombine != null) {
            bitmapCombine.recycle();
            bitmapCombine = null;
        }
        canvasCombine = null;
    }

    /**
     * Uses taskContent when the page's documentType is positive and taskImage otherwise, passing
     * downloadHandler so progress comes back to this view. When the task call returns false, the
     * indicator is shown, the flag is cleared so the next completion message reruns
     * resetContentLoad, and false is returned.
     */
    public boolean showContent(String filename, String path, String url) {
        if (getPage().documentType > 0) {
            if (taskContent(filename, path, url, downloadHandler) == false) {
                bResetImageLoad = false;
                loadProgress.setVisibility(View.VISIBLE);
                return false;
            }
        } else if (taskImage(filename, path, url, downloadHandler) == false) {
            bResetImageLoad = false;
            loadProgress.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    public boolean showContent(String filename, String path, String url, boolean bForce) {
        // When setFilename returns true for the "path/filename" key and bForce is false, nothing is
        // loaded and false is returned.
        if (setFilename(String.format("%s/%s", path, filename)) && !bForce) {
            return false;
        }

        if (getPage().documentType > 0) {
            if (taskContent(filename, path, url, downloadHandler) == false) {
                bResetImageLoad = false;
                loadProgress.setVisibility(View.VISIBLE);
                return false;
            }
        } else if (taskImage(filename, path, url, downloadHandler) == false) {
            bResetImageLoad = false;
            loadProgress.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Loads by key through showTaskImage and handles a failure the same way as the other
     * overloads.
     */
    public boolean showContent(String key) {
        if (showTaskImage(key, downloadHandler) == false) {
            bResetImageLoad = false;
            loadProgress.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * A resId of zero or less, or the empty board resource, shows defaultBackground on
     * backgroundView, and nothing happens when that view is null. Any other id is decoded onto the
     * view from getBackgroundImageView. It returns true in every case.
     */
    public boolean showImage(int resId) {
        ImageView image = getBackgroundImageView();
        if (resId <= 0 || resId == R.drawable.withboard_empty) {
            if (backgroundView != null) {
                backgroundView.setImageBitmap(defaultBackground());
            }
        } else {
            image.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), resId));
        }
        return true;
    }



    /**
     * bSingleImage is never read, and the capture result is dropped.
     */
    public void saveThumbnail(String filename, boolean bSingleImage) {
        saveThumbnail(filename);
    }

    /**
     * The mode and size stored by setLayoutParams decide the capture, with screenCapture as the
     * default until that is called.
     */
    @Override
    public boolean saveThumbnail(String path) {
        if (captureType == VIDEO_IMAGE_CAPTURE) {
            return centerImageCapture(path, layoutWidth, layoutHeight);
        }
        return screenCapture(path, layoutWidth, layoutHeight);
    }

    public void setProgress(int value) {
    }
}
