/*
 * Shows a live preview of the freehand stroke being drawn on a transparent surface, while passing
 * stroke points on to an attached ScreenCaptureView that keeps the drawing. Touches go through
 * dispatchTouchEvent, which filters by tool type, then onTouchEvent, which either builds the
 * preview path through touch_start, touch_move and touch_up or hands the event to the layout's
 * touchAction. The preview path, the last point and the paints are state shared between these
 * calls. The surface is wiped 25 ms after each stroke ends.
 */
package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.controls.ScreenCaptureView;

public class DrawingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private ScreenCaptureView drawingLayout;
    /**
     * mPaint draws the preview stroke; erasePaint has the same stroke shape but a CLEAR transfer
     * mode, so whatever it covers becomes transparent.
     */
    private Paint mPaint, erasePaint;
    /**
     * Last point added to the path; touch_move treats (0,0) as "no stroke started yet".
     */
    private float mX, mY;
private static final float TOUCH_TOLERANCE = 0;

    /**
     * Holds just the current stroke; event_start resets it at the beginning of each one.
     */
    private Path mPath;
    private SurfaceHolder surfaceHolder;

    private boolean isPen = true;
    private int osVer = android.os.Build.VERSION.SDK_INT;

    private int pointId = 0;

    public DrawingSurfaceView(Context context) {
        super(context);

        surfaceHolder = getHolder();
        getHolder().addCallback(this);

        initilalView();
    }

    /**
     * When nStylusType is 0, a single-pointer touch counts as drawing; otherwise the event counts
     * only if some pointer reports TOOL_TYPE_STYLUS.
     */
    private boolean IsDrawEvent(MotionEvent event) {
        int toolIndex = event.getPointerCount();

        if (CommonVariables.nStylusType == 0 && toolIndex == 1) return true;

        MotionEvent.PointerProperties ppi = new MotionEvent.PointerProperties();


        for (int i = 0; i < toolIndex; i++) {
            event.getPointerProperties(i, ppi);
            if (ppi.toolType == MotionEvent.TOOL_TYPE_STYLUS)
                return true;
        }

        return false;
    }

    private void erazePath() {
        if (mPath != null) {
            Canvas canvas = surfaceHolder.lockCanvas();
            canvas.drawPath(mPath, erasePaint);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Adds a quadratic segment whose control point is the previous point and whose end is the
     * midpoint to the new one, which rounds off corners: from (10,10) to (20,30) the curve ends at
     * (15,20). A repeated point adds nothing, and with TOUCH_TOLERANCE at 0 any other point passes
     * the distance test.
     */
    private boolean event_move(float x, float y) {
        if (mX == x && mY == y) {
            return true;
        }

        if (Math.abs(x - mX) >= TOUCH_TOLERANCE
                || Math.abs(y - mY) >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;

            return true;
        }

        return false;
    }

    private void event_start(float x, float y) {
        // Dropping the previous stroke here keeps the preview to one stroke at a time.
        mPath.reset();

        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private final Handler mHandler = new Handler();
    private Runnable mMyTask = new Runnable() {
        @Override
        public void run() {
            Clear();
        }

    };

    private void event_up() {
        mX = 0;
        mY = 0;

        mHandler.postDelayed(mMyTask, 25);
    }


    private void initilalView() {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLACK);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5f);


        erasePaint = new Paint();
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(5f);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mPath = new Path();

        setDrawPaint();
    }

    /**
     * Reads width and colour from the layout at each stroke start, so pen changes apply from the
     * next stroke; does nothing until a layout is attached. The alpha is the top byte of the ARGB
     * colour, e.g. 0x80FF0000 gives 128.
     */
    private void setDrawPaint() {
        if (drawingLayout != null) {
            mPaint.setStrokeWidth(drawingLayout.getPenWidth());
            mPaint.setColor(drawingLayout.getDrawingCanvas().penColor);
            mPaint.setAlpha((drawingLayout.getDrawingCanvas().penColor & 0xFF000000) >>> 24);

            erasePaint.setStrokeWidth(drawingLayout.getPenWidth());
        }
    }

    /**
     * Wipes the whole surface to transparent; when lockCanvas returns null, as when the surface is
     * not ready, it only re-applies the transparent format.
     */
    public void Clear() {
        synchronized (surfaceHolder) {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            else {
                surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In stylus mode, events whose first pointer is a stylus are dispatched normally, while an
        // event with a stylus on a later pointer is consumed here and never reaches onTouchEvent.
        if (CommonVariables.nStylusType > 0) {
            MotionEvent.PointerProperties ppi = new MotionEvent.PointerProperties();
            event.getPointerProperties(0, ppi);
            int type = ppi.toolType;

            if (type == MotionEvent.TOOL_TYPE_STYLUS)
                return super.dispatchTouchEvent(event);
            else if (IsDrawEvent(event))
                return true;
        }

        // Exceptions from normal dispatch are logged and the event is reported as unhandled
        // instead of propagating.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            Log.e("INFO", e.getMessage());
            return false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("....",String.format("onTouchEvent Surface %d", event.getAction()));
        // With no layout attached no event is taken, so the rest of the gesture is not delivered
        // here.
        if (drawingLayout == null ) return false;

        // 0x1000 is the drawing flag of the layout's drawing action
        int touchAction = drawingLayout.getDrawingAction() & 0x1000;

        // Only freehand mode (shape 0) with the drawing flag set and a drawing tool is previewed
        // here; everything else goes to the layout's touchAction with the masked flag, which is
        // either 0 or 0x1000.
        if (drawingLayout.getCurrentShape() == 0
                && touchAction == 0x1000
                && IsDrawEvent(event)
        ) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touch_start(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                touch_move(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Pen up returns before redrawing, so the last preview stays until the delayed
                // Clear started in touch_up.
                touch_up();
                return true;
            }

            if (mPath != null) {
                // Clearing and then drawing the full path on each event keeps exactly the current
                // stroke on the surface; other actions such as ACTION_CANCEL also fall through to
                // this redraw.
                Canvas canvas = surfaceHolder.lockCanvas();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawPath(mPath, mPaint);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }


            Log.d("....",String.format("onTouchEvent %s", "Surface Drawing "+touchAction));

            return true;
        } else {
            Log.d("....",String.format("onTouchEvent %s", "Surface touchAction ("+touchAction + ") " + drawingLayout.getDrawingAction() + " " +  drawingLayout.getCurrentShape()));

            return drawingLayout.touchAction(touchAction,  event.getPointerCount(), event);
        }
    }


    /**
     * Needed before any drawing works; onTouchEvent, setDrawPaint and the touch_* methods all
     * check it for null.
     */
    public void setDrawingTouchView(ScreenCaptureView drawingView) {
        this.drawingLayout = drawingView;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder.setSizeFromLayout() ;
        // A transparent format lets the views beneath show through everywhere except the preview
        // stroke.
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * A move with no stroke started (last point still 0,0) starts the path at this point and is
     * not forwarded to the layout; a real point at (0,0) is handled the same way.
     */
    public void touch_move(float x, float y) {
        if (mX == 0 && mY == 0) {
            Log.d("........", String.format("DrawingSurfaceView touch_move : %f %f -> %f %f -> %f", mY, mX , x , y, 0f));
            event_start(x, y);
        }
        else {
            if (drawingLayout != null) drawingLayout.touch_move(x, y);
            event_move(x, y);
        }
    }

    public void touch_start(float x, float y) {
        setDrawPaint();

        if (drawingLayout != null) drawingLayout.touch_start(x, y);
        event_start(x, y);
    }

    public void touch_up() {
        if (drawingLayout != null) {
            drawingLayout.touch_up();
            drawingLayout.drawInvalidate();
        }

        // The preview is wiped 25 ms after the layout has been told to finish and redraw the
        // stroke, on the looper of the thread calling touch_up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                 Clear();
            }
         }, 25);
    }
}
