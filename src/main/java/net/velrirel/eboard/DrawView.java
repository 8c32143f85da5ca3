/*
 * Records timed pen, eraser and gesture strokes over a zoomable image and replays them against a
 * playback clock. Touches pass through the image matrix, saveScale and touchScale into page units,
 * collect as ShapeRecords in the pending mPathDraw entry and are appended to paths, the page's
 * list, on lift. DrawAction appends undo, redo, clear and page actions as entries that have a
 * header but no points. onDraw draws the entries before undonePosition that are due at
 * getCurrentPosition into an offscreen bitmap, then the live mPath. callbackMessage switches
 * nDrawingAction and seeks, while DrawingThread feeds records to drawHandler with their recorded
 * delays. The counters, mX/mY and mPath are shared by all of these, so they must be updated
 * together.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.file.LayoutUtils;

import java.util.ArrayList;

public class DrawView extends DrawerImageView {

    /**
     * Gesture states kept in mode: touchAction sets DRAG on a down, DOUBLETAP when a down follows
     * the previous up within MAX_DURATION, and NONE on an up, while ZoomListener sets ZOOM when a
     * pinch begins.
     */
    public static final int    NONE      = 0;
    public static final int    DRAG      = 1;
    public static final int    ZOOM      = 2;
    public static final int    TAP       = 3;
    public static final int    DOUBLETAP = 4;

    /**
     * Pixel threshold for a click: an up that lies fewer than 3 px from the down point on both
     * axes, while mode is DRAG, calls performClick.
     */
    static final int    CLICK   = 3;

    /**
     * The what value commandEvent uses when it reports drawing commands to commandHandler; arg1
     * carries the command code (7, 8 or 9 from shapeAction, 10 when a seek lands on a page
     * command).
     */
    public static int          DRAWING_EVENT = 428679;

    /**
     * Milliseconds allowed between an up and the next down for a double tap; the closing up must
     * then come within half of this, 125 ms.
     */
    private static final int   MAX_DURATION  = 250;
    /**
     * With a tolerance of 0, dx >= 0 holds for every real delta, so event_move and reset_move
     * accept any point that differs from the last one.
     */
    private static final float TOUCH_TOLERANCE = 0;

    /**
     * Subtracted from a negative skip in DrawingThread before it sleeps, so a skip of -350 sleeps
     * 250 ms.
     */
    public static final int    DELAY_MILLISECONDS = 100;

    public int                 nSequence         = 0;

    /**
     * Target of commandEvent; while it is null, events are dropped.
     */
    protected Handler          commandHandler;

    /** Bitmap image rendered onto it */
    protected Bitmap           mBitmap;

    /** Canvas for us when drawing into the bitmap */
    protected Canvas           mDrawable;

    /** A paint variable to apply to drawn on */
    protected Paint            mPaint;
    /**
     * Stroke paint in PorterDuff CLEAR mode, so a path drawn with it makes the offscreen bitmap
     * transparent along the stroke instead of painting a colour.
     */
    protected Paint            erasePaint;

    /**
     * Live path built by event_start and event_move, from touches or from replayed records; onDraw
     * draws it after the stored entries.
     */
    private Path              mPath;

    /**
     * Static, so the values are shared by every DrawView; a stored 0 makes the bar-height getters
     * measure through LayoutUtils instead.
     */
    protected static float    DEFAULT_STATUS_BAR_HEIGHT   = 50;
    protected static float    DEFAULT_NAVIGATE_BAR_HEIGHT = 0;
    public static int         DEFAULT_BACKGROUND_IMAGE_SIZE = 512;

    // ScaleGestureDetector
    public ScaleGestureDetector mScaleDetector;
    Context context;
    /**
     * Image matrix; its translation (MTRANS_X/Y), together with saveScale and touchScale, turns
     * screen touches into page units. matrixValue is the reusable 9-element buffer for getValues.
     */
    Matrix    matrix;
    float[]   matrixValue;
    /**
     * View size from onMeasure; scaleInitial copies viewWidth and viewHeight into the oldMeasured
     * pair.
     */
    int       oldMeasuredHeight, oldMeasuredWidth;
    int       viewWidth, viewHeight;

    /**
     * Last point appended to a path, in screen units, shared by the event_* and reset_* builders
     * and reused as a cursor by eraze_check. Any of these calls changes the control point of the
     * next quadTo.
     */
    private float             mX;
    private float             mY;
    /**
     * Last recorded point in page units; used to skip repeated samples, as the coordinates of end
     * records and as the centre of the eraser marker.
     */
    private float             drawerX;
    private float             drawerY;

    /**
     * Index into paths: onDraw draws the entries before it and treats the entry at it as the one
     * in progress; a negative value (set by removeCanvas) makes onDraw draw nothing.
     */
    protected int               undonePosition = 0;
    /**
     * Index of the entry playback last targeted, or -1 for none; RealTimeRedo returns at once
     * while it lies outside the entry count.
     */
    protected int               redrawPosition = -1;
    /**
     * First position chosen by SelectShape; -1 until then and again after SelectClear.
     */
    private int                 selectPosition = -1;

    /**
     * True from a one-finger touch_start to touch_up, and set by PathDrawer during replayed moves;
     * onDraw then draws the eraser marker and, in playback, clears the flag after one frame.
     */
    public boolean              bTouchDraw     = false;

    /**
     * When false, removeCanvas and setCanvas do nothing; resetCanvas forces it true for its own
     * setCanvas call and then restores it.
     */
    protected boolean           bitmapRecycle = true;

    /** ArrayList to store our Paths and it's respective Paints */
    protected ArrayList<Pair<Path, ShapeDocument>>     paths;
    /**
     * Pending entry that receives the current stroke's records. touch_up and eraze_up append this
     * very pair to paths, so a new pair must then be made by drawerReset rather than cleared in
     * place.
     */
    private Pair<Path,  ShapeDocument>                 mPathDraw;

    /**
     * Positions passed to SelectShape; once a first selection exists, a position already present
     * is not added again.
     */
    protected ArrayList<Integer> groups = new ArrayList<Integer>();

    /**
     * Document that DrawingThread animates; the worker reads it once when it starts.
     */
    private ShapeDocument selectDraw;

    /**
     * Background replay thread; Undo, Redo, RedoClear, PageClear, RealTimeRedo and several
     * callbackMessage cases interrupt it while it is alive before they change state.
     */
    private Thread             threadDrawer;

    /**
     * Current action code set by callbackMessage (4096, 4352 and 256 to 260). Many methods branch
     * on it; under 4352, for example, record times come from drawerPrevious or
     * nDrawingStartPosition instead of the clock.
     */
    public int                 nDrawingAction = 0;
    /**
     * Entry count as last synchronised; loops and bounds use it rather than paths.size(), so it
     * must be reset after each add or remove.
     */
    protected int              nDrawPathCount = 0;
    /**
     * undonePosition as of the last thread end under action 257; onDraw empties mPath once
     * nDrawPathCount is at most one past it.
     */
    protected int              threadEndPosition = 0;
    /**
     * Clock origin: under 4096 getCurrentPosition returns now minus this value, and setDuration
     * sets it to now minus the requested time.
     */
    protected long             nDrawingStartPosition = 0;
    /**
     * Fixed playback time that getCurrentPosition returns whenever the action is not 4096.
     */
    protected long             nDrawingDuration = 0;

    /**
     * Current pen width and colour, plus the pen values setErazeWidth saves in the eraze pair and
     * erazeCancel restores; a transparent penColor means the eraser is active.
     */
    public  float              lineWidth   = 5;
    public  float              erazeWidth  = 42;
    public  int                penColor  = Color.parseColor("#00000000");
    public  int                erazeColor  = Color.TRANSPARENT;

    protected boolean           bLandscape   = false;
    /**
     * Set by playback so that onDraw draws the live mPath in the style of the focused entry; a
     * one-finger touch clears it.
     */
    private boolean             bRedrawShape = false;
    /**
     * Guards setErazeWidth and erazeCancel so the pen is saved once and restored once.
     */
    private boolean             bErazed      = false;
    /**
     * Makes the four-argument resetPage run once for the life of the view.
     */
    private boolean             bResetScaled = false;

    protected  boolean          bVirtualLayout = false;

    /**
     * File version of the page; onDraw and both redrawAction methods branch on whether it exceeds
     * 1.1.
     */
    private float               version        = 1.0f;

    private int                 currentShape = 0;
    private boolean             bEditable      = false;

    /**
     * One of NONE, DRAG, ZOOM or DOUBLETAP; touch_move and touch_up record points only while it is
     * DRAG.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF      last  = new PointF();
    PointF      start = new PointF();
    /**
     * Clamp for pinch zoom in ZoomListener; setCanvas widens the range to 0.25 to 8.
     */
    float       minScale = 0.5f;
    float       maxScale = 4.0f;
    /**
     * Cumulative zoom, where 1 means fitted. Touch points are divided by it, and onDraw multiplies
     * the canvas scale by it.
     */
    public float      saveScale = 1f;

    /**
     * touchScale is canvasScale times screenScale and converts touch pixels into page units;
     * screenScale converts page units into path pixels; canvasScale scales the canvas in onDraw;
     * captureScale is multiplied into canvasScale.
     */
    public float      touchScale = 1f;
    public float      screenScale = 1f;
    public float      canvasScale = 1f;
    public float      captureScale = 1.0f;

    /**
     * Size of the drawable fitted at scale 1, set by scaleInitial; translation bounds use these
     * sizes times saveScale.
     */
    protected float     origWidth, origHeight;
    /**
     * Time of the last qualifying down or up, used for double-tap detection; set to 0 after a
     * double tap so that a third tap cannot chain.
     */
    private long        startTime = 0;

    protected float     transInitX = 0;
    protected float     transInitY = 0;
    protected int       scaleDummyHeight = 0;
    protected int       rotateDummyHeight = 0;
    /**
     * Set by setLandscape, resetCanvas(w, h, scale) and setScaleChanged; onMeasure consumes it to
     * recompute the scales of a zoomed view.
     */
    protected boolean   scaleChanged = false;

    /**
     * drawerStart is the clock at stroke start and drawerPrevious the time of the previous record,
     * so record durations are deltas from it. drawerDuration is the stroke start measured from
     * nDrawingStartPosition, drawerEnd is time added to stroke start times, and drawerRestart is
     * arg1 of action 256.
     */
    protected long     drawerDuration = 0;
    protected long     drawerStart = 0;
    protected long     drawerEnd = 0;
    protected long     drawerRestart = 0;
    protected long     drawerPrevious = 0;

    /**
     * Receives the pager and zoom notifications of SendPagerCallback, with saveScale as obj.
     */
    private Handler    scaleCallback;

    /**
     * Built without a Looper argument, so it handles messages on the thread that constructed the
     * view. DrawingThread sends each record as a non-END message, handled by PathDrawer, and then
     * END; END moves undonePosition forward by one, except under action 257, where it records
     * threadEndPosition instead.
     */
    final Handler drawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if ( msg.what == MessageCode.END ) {
                if ( nDrawingAction != 257 ) {
                    undonePosition++;
                } else {
                    threadEndPosition = undonePosition;
                }
                invalidate();
            } else
                PathDrawer( (ShapeRecord)msg.obj);
        }
    };

    /**
     * Arguments that DrawingThread hands to its worker, which copies them at the start of run.
     */
    private boolean   threadStart = false;
    private long      m_nSkipDuration     = 0;
    private boolean   m_bSkipDuration      = false;

    /**
     * Previous eraser point; eraze_check tests the segment from here to the new point.
     */
    float   erazeX = 0;
    float   erazeY = 0;

    public DrawView(Context context) {
        super(context);

        Log.d("...............", String.format("ERAZE COLOR: %x", erazeColor));

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);

        // Starting values only; displayShape and onDraw reset the width, colour and alpha before
        // each draw.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND); // default: BUTT
        mPaint.setStrokeWidth(lineWidth);

        erasePaint = new Paint();
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND); // default: BUTT
        erasePaint.setStrokeWidth(erazeWidth);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Initiate Actions
        pageDrawer = new PageDraw();
        // The page defaults to the display in portrait form, smaller side as width, so a 1920x1080
        // display gives a 1080x1920 page.
        Rect rect = getDisplayRect();
        pageDrawer.width  = Math.min(rect.width(), rect.height());
        pageDrawer.height = Math.max(rect.width(), rect.height());

        version = pageDrawer.getFileVersion();

        // paths refers to the page's own list, so entries added or removed here change the page
        // directly.
        paths = pageDrawer.shapes;
        nDrawPathCount = paths.size();
        mPath = new Path();
        // The first pending entry takes the current shape, width and colour; header.originX holds
        // the pen colour throughout this class.
        mPathDraw = new Pair<Path,  ShapeDocument>(mPath, new ShapeDocument(PageDraw.nextSequence()));
        mPathDraw.second.header.mode = currentShape;
        mPathDraw.second.header.scale = lineWidth;
        mPathDraw.second.header.originX = penColor;

        sharedConstructing(context);
    }

    private void  Tap() {
        commandEvent(DRAWING_EVENT, 0, 3, null);
    }

    /** Counts number of canvas draw shape */
    private int drawCount() {

        int nDrawCount = 0;

        if ( nDrawPathCount > 0 ) {
            nDrawCount = paths.get(nDrawPathCount-1).second.lastIndex + paths.get(nDrawPathCount-1).second.shapes.size();
        }

        return nDrawCount;
    }

    /**
     * Makes a new pending pair with a new sequence number; the previous pair may already be in
     * paths, so it is replaced and not cleared.
     */
    private void drawerReset() {
        // Initialize mPathDraw
        mPath = new Path();
        mPathDraw = new Pair<Path,  ShapeDocument>(mPath, new ShapeDocument(PageDraw.nextSequence()));
        mPathDraw.second.header.mode = currentShape;
        mPathDraw.second.header.scale = lineWidth;
        mPathDraw.second.header.originX = penColor;
    }

    /**
     * Checks whether the eraser segment crosses any eraser-mode shape and
     * records an erase action for each shape it hits.
     */
    private  boolean eraze_check(float x, float y) {

        // Nothing is tested or recorded when the new point equals mX/mY, and false tells
        // eraze_move to drop the sample.
        if ( this.mX == x && this.mY == y )
            return false;

        Segment erazeSeg = new Segment();
        erazeSeg.startX = erazeX;
        erazeSeg.startY = erazeY;
        erazeSeg.endX = x;
        erazeSeg.endY = y;

        Segment curSeg = new Segment();

        // DrawAction() appends to paths, so only the shapes present before this check are visited
        int nPathSize = paths.size();
        for (int p = 0; p < nPathSize; p++) {
            Pair<Path, ShapeDocument> pair = paths.get(p);
            // Only entries with mode 14 are tested against the eraser segment.
            if (pair.second.header.mode != 14 )
                continue;

            boolean bFound = false;
            // A type 0 record sets the segment start; each type 2 record forms a segment from the
            // previous point. The first crossing stamps eraseTime with the playback time, appends
            // one mode 14 action and stops checking that entry.
            for (ShapeRecord shape : pair.second.shapes) {
                switch (shape.type) {
                    case 0:
                        this.mX = shape.startX;
                        this.mY = shape.startY;
                        break;

                    case 2:
                        curSeg.startX = this.mX;
                        curSeg.startY = this.mY;
                        curSeg.endX   = shape.startX;
                        curSeg.endY   = shape.startY;
                        if ( intersectLine(erazeSeg, curSeg) ) {
                            pair.second.eraseTime = getCurrentPosition();
                            DrawAction(14, pair.second.eraseTime, 0, pair.second.header.version, 0);
                            bFound = true;
                        }
                        this.mX = shape.startX;
                        this.mY = shape.startY;
                        break;

                    default:
                        break;
                }

                if ( bFound )  break;
            }
        }

        // The eraser start moves forward even when nothing was hit, and true lets eraze_move
        // record the point.
        erazeX = x;
        erazeY = y;
        return true;
    }

    private boolean event_move(float x, float y) {

        x *= screenScale;
        y *= screenScale;

        if ( this.mX == x && this.mY == y )
            return true;

        float dx = Math.abs(x - this.mX);
        float dy = Math.abs(y - this.mY);

        if ( !(dx >= TOUCH_TOLERANCE) && !(dy >= TOUCH_TOLERANCE) )
            return false;

        mPath.quadTo( this.mX, this.mY, (x + this.mX) / 2,  (y + this.mY) / 2);
        this.mX = x;
        this.mY = y;
        return true;
    }

    private void event_start(float x, float y) {
        x *= screenScale;
        y *= screenScale;

        mPath.reset();
        mPath.moveTo(x, y);

        this.mX = x;
        this.mY = y;
    }

    private void event_up() {
        if ( mPathDraw.second.header.originX == Color.TRANSPARENT || penColor == Color.TRANSPARENT ) {
            Log.d(".....", String.format("EVENT UP ... : %x %x %x", mPathDraw.second.header.originX, penColor, Color.TRANSPARENT));
            DrawerClear();
        }
    }

    private void gesture_end () {

        long finished = 0;

        if ( nDrawingAction == 4352 )
            finished = drawerPrevious;
        else
            finished = System.currentTimeMillis();
        final ShapeRecord shape = new ShapeRecord();
        shape.type = 10;

        shape.startX = drawerX;
        shape.startY = drawerY;
        shape.duration = (int)( finished - drawerPrevious );
        mPathDraw.second.header.endTime = (int)(finished - drawerStart);

        mPathDraw.second.shapes.add(shape);
        mPathDraw.first.addPath(mPath);
        paths.add(mPathDraw);

        // edit record
        removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);
        nDrawPathCount = undonePosition = paths.size();
    }

    private void gesture_matrix(int action, Matrix matrix) {

        long finished = 0;

        if ( nDrawingAction == 4352 )
            finished = drawerPrevious;
        else
            finished = System.currentTimeMillis();
        final ShapeRecord shape = new ShapeRecord();
        shape.type = 4;

        shape.startX = drawerX;
        shape.startY = drawerY;
        shape.duration = (int)( finished - drawerPrevious );

        if (  action == MotionEvent.ACTION_UP  || action == MotionEvent.ACTION_POINTER_UP ) {

            mPathDraw.second.header.endTime = (int)(finished - drawerStart);

            mPathDraw.second.shapes.add(shape);
            mPathDraw.first.addPath(mPath);
            paths.add(mPathDraw);

            // edit record
            removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);
            nDrawPathCount = undonePosition = paths.size();
            drawerReset();
        }
    }

    private void gesture_move(float x, float y) {
        if ( nDrawingAction == 4352 )    return;

        // Translate Current Screen Point
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];

        long finished = 0;

        if ( nDrawingAction == 4352 )
            finished = drawerPrevious;
        else
            finished = System.currentTimeMillis();
        final ShapeRecord shape = new ShapeRecord();
        shape.type = 7;

        shape.startX = ((x-transX) / saveScale / touchScale);
        shape.startY = ((y-transY) / saveScale / touchScale);
        if ( drawerX == shape.startX && drawerY == shape.startY )
            return;
        drawerX = shape.startX;
        drawerY = shape.startY;
        shape.duration = (int)( finished - drawerPrevious );
        mPathDraw.second.shapes.add(shape);

        drawerPrevious = finished;
    }

    private void gesture_start(float x, float y) {
        long finished = 0;

        if ( nDrawingAction == 4352 )       finished = nDrawingStartPosition;
        else                                finished = System.currentTimeMillis();
        drawerPrevious = drawerStart = finished;
        drawerDuration = finished - nDrawingStartPosition;

        final ShapeRecord shape = new ShapeRecord();
        shape.type = 9;

        // Translate Current Screen Point
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];

        shape.startX = ((x-transX) / saveScale / touchScale);
        shape.startY = ((y-transY) / saveScale / touchScale);
        shape.duration = 0;
        drawerX = shape.startX;
        drawerY = shape.startY;

        mPathDraw.second.header.startTime = (int)( drawerDuration + drawerEnd );
        mPathDraw.second.header.endTime = 0;
        mPathDraw.second.header.eraseTimeValue = 0;
        mPathDraw.second.header.scale = 0;
        mPathDraw.second.header.originX = 0;

        mPathDraw.second.shapes.add(shape);
    }

    private float getPenWidth(float width) {
        return width * screenScale;
    }

    private float getTransX() {
        return bLandscape ? transInitY : transInitX;
    }

    private float getTransY() {
        return bLandscape ? transInitX : transInitY;
    }

    // intersect Segment
    private boolean intersectLine (Segment app1, Segment app2) {

        int n1, n2, n3, n4;

        n1 = intersectPoint(new Point( (int)app1.startX, (int)app1.startY), new Point((int)app1.endX, (int)app1.endY), new Point( (int)app2.startX, (int)app2.startY));
        n2 = intersectPoint(new Point( (int)app1.startX, (int)app1.startY), new Point((int)app1.endX, (int)app1.endY), new Point( (int)app2.endX, (int)app2.endY));
        n3 = intersectPoint(new Point( (int)app2.startX, (int)app2.startY), new Point((int)app2.endX, (int)app2.endY), new Point( (int)app1.startX, (int)app1.startY));
        n4 = intersectPoint(new Point( (int)app2.startX, (int)app2.startY), new Point((int)app2.endX, (int)app2.endY), new Point( (int)app1.endX, (int)app1.endY));

        return (n1 * n2) <= 0 && (n3 * n4) <= 0;
    }

    // orientation of point c relative to the segment a-b
    private int intersectPoint (Point a, Point b, Point c) {
        int dx1 = b.x - a.x;
        int dy1 = b.y - a.y;
        int dx2 = c.x - a.x;
        int dy2 = c.y - a.y;

        int v1 = dx1 * dy2;
        int v2 = dy1 * dx2;

        if ( v1 > v2 )          return 1;
        if ( v1 < v2 )          return -1;

        int px = dx1 * dx2;
        if ( px >= 0 ) {
            int py = dy1 * dy2;
            if ( py >= 0 ) {
                if ( dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2 )
                    return 1;
                return 0;
            }
        }

        return -1;
    }

    /**
     * Replays records into mPath up to nCurrentTime: durations add up from header.startTime, and
     * the first record whose running total passes the time ends the loop. With startTime 1000,
     * durations 0, 40 and 40, and time 1050, only the first two records run.
     */
    private void pathDraw (ShapeDocument document, int nCurrentPosition, long nCurrentTime) {
        int nDuration = document.header.startTime;

        for ( ShapeRecord data : document.shapes ) {

            nDuration += data.duration;
            if ( nDuration > nCurrentTime ) break;

            switch ( data.type ) {
                case 0:
                    event_start(data.startX, data.startY);
                    break;

                case 2:
                    event_move(data.startX, data.startY);
                    break;

                case 1:
                    event_up();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * While recording, marks the shapes after the undone position as erased;
     * while replaying, removes them.
     */
    private void removeDrawerItems (int nCurrentPath, int nCurrentPosition) {

        // Under 4096, entries from undonePosition up to, but not including, the newest one get
        // setEraseActive at the given time; undo and redo entries (modes 2 and 3) are skipped.
        if ( nDrawingAction == 4096 ) {
            for ( int i=Math.max(undonePosition,0);  i<nCurrentPath-1; i++ ) {
                ShapeDocument document = paths.get(i).second;
                if ( document.header.mode == 2 || document.header.mode == 3 )      continue;
                document.setEraseActive(true, nCurrentPosition);
            }
        } else if ( nDrawingAction == 4352 ) {
            // Under 4352 the same range is removed, walking backwards so lower indices stay valid.
            // With undonePosition 3 and nCurrentPath 6, indices 4 and then 3 go, and the new entry
            // moves to index 3.
            for ( int i=nCurrentPath-2; i>=Math.max(undonePosition,0); i-- ) {
                paths.remove(i);
            }
        }
        // Callers reset undonePosition to paths.size() right after this, which is the correct
        // cursor even when entries were removed.
        undonePosition = nCurrentPath;
    }

    /**
     * Replaces mPath and replays every record with no time cutoff; a type 1 record calls event_up,
     * which clears the path again for an eraser stroke.
     */
    private void resetPath(ArrayList<ShapeRecord> shapes) {

        mPath = new Path();

        for ( ShapeRecord data : shapes ) {

            switch ( data.type ) {
                case 0:
                    event_start(data.startX, data.startY);
                    break;

                case 1:
                    event_up();
                    break;

                case 2:
                    event_move(data.startX, data.startY);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds a stored pair's own path with coordinates times scale; mPath is untouched, but
     * mX/mY are overwritten.
     */
    private void resetPathDraw(Pair<Path, ShapeDocument> pair, float scale) {

        for ( ShapeRecord data : pair.second.shapes ) {
            switch ( data.type ) {

                case 0:
                    reset_start(data.startX * scale, data.startY * scale, pair.first);
                    break;

                case 1:
                    reset_up(pair.first);
                    break;

                case 2:
                    reset_move(data.startX * scale, data.startY * scale, pair.first);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Like event_move, but on a given path, without screen scaling or the repeated-point check.
     * The curve ends at the midpoint, so from (0,0) to (10,4) the path reaches (5,2) and the final
     * half segment stays unrendered.
     */
    private boolean reset_move(float x, float y, Path path) {

        float dx = Math.abs(x - this.mX);
        float dy = Math.abs(y - this.mY);

        if ( dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo( this.mX, this.mY, (x + this.mX) / 2,  (y + this.mY) / 2);
            this.mX = x;
            this.mY = y;
            return true;
        }

        return false;
    }

    private void reset_start(float x, float y, Path path) {

        path.reset();
        path.moveTo(x, y);

        this.mX = x;
        this.mY = y;
    }

    private void reset_up(Path path) {
    }

    /**
     * Fits the drawable into the view when the scale is 1 and then
     * corrects the translation.
     */
    private void scaleInitial() {

        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;

        if (saveScale == 1) {

            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;

            int bmWidth  = drawable.getIntrinsicWidth();
            int bmheight = drawable.getIntrinsicHeight();

            float scaleWidth  = ((float) viewWidth) / bmWidth;
            float scaleHeight = ((float) viewHeight) / bmheight;

            // The smaller ratio fits the whole drawable. A 1080x1920 view with a 512x512 drawable
            // gives min(2.109, 3.75) = 2.109, a 1080x1080 image and 840 px of spare height, placed
            // as 420 above and 420 below.
            float scale = Math.min(scaleWidth, scaleHeight);
            matrix.setScale(scale, scale);

            float redundantYSpace = (((float) viewHeight) - (scale * (float) bmheight));
            float redundantXSpace = (((float) viewWidth) - (scale * (float) bmWidth));
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            matrix.postTranslate(redundantXSpace, redundantYSpace);

            // The fitted size, 1080x1080 in that example, bounds later drags and zooms.
            origWidth  = viewWidth - (2 * redundantXSpace);
            origHeight = viewHeight - (2 * redundantYSpace);

            setImageMatrix(matrix);

            // reset translate
            matrix.getValues(matrixValue);

            // The measure scales depend on the fitted view, so they are recomputed after each
            // refit.
            resetMeasureScale(viewWidth, viewHeight);
        }
        fixTrans();
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ZoomListener());
        matrix = new Matrix();
        matrixValue = new float[9];
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);

        // nDrawingAction & 0x1000 is 4096 for action codes with that bit set (4096 and 4352) and 0
        // for the others, so touchAction sees only those two values.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int pointersCount = event.getPointerCount();
                return touchAction((nDrawingAction & 0x1000), pointersCount, event);
            }
        });
    }


    /**
     * BOUNCE PAGING CHECK
     * When the page is dragged to its edge, notifies the pager callback.
     */
    protected boolean BouncePageCheck() {

        // Check the scale
        if ( saveScale > 1 )        return false;

        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float maxTransX;

        if ( bLandscape ) {
            Drawable drawable = getDrawable();
            // In landscape the drawable's aspect gives the width of the scaled image: view height
            // divided by its height-to-width ratio.
            float ray = ((float)drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() );
            maxTransX = getHeight() / ray * saveScale - getWidth();
        } else {
            maxTransX = getWidth() * saveScale - getWidth();
        }

        if ( !((maxTransX+transX) <= 0.1) && transX != 0 )
            return true;

        SendPagerCallback(MessageCode.END);
        return true;
    }

    public boolean BounceReleaseCheck() {

        Log.d("................", String.format("BOUNCE UP READY -> %f", saveScale));
        return false;
    }

    /**
     * Positions playback on entry redrawPosition and starts the thread that animates it. Pen (0)
     * and erase (14) entries are animated record by record; undo (2) and redo (3) entries reapply
     * at their start time and redraw the affected entry at once; other modes run shapeAction and
     * are then animated.
     */
    public void RealTimeRedo (long nCurrentTime) {

        int nPathSize = this.nDrawPathCount;
        if ( this.redrawPosition < 0 || nPathSize <= redrawPosition )      return;

        ShapeDocument document = paths.get(redrawPosition).second;

        selectDraw = document;
        boolean bSingle = true;
        bRedrawShape = true;

        switch( document.header.mode ) {

            case 0:
                undonePosition = redrawPosition;
                if ( redrawPosition >= 0 )        selectDraw = paths.get(redrawPosition).second;
                bSingle = false;
                break;

            case 2:
                {
                    // Undo and Redo search from the cursor, so a cursor beyond this entry is first
                    // pulled back to it.
                    if ( undonePosition > redrawPosition )      undonePosition = redrawPosition;
                    undonePosition = Undo(undonePosition, document.header.startTime, nPathSize);
                    if ( !bRedrawShape )       mPath = new Path();
                    if ( nPathSize > undonePosition && undonePosition >= 0 ) {
                        selectDraw = bRedrawShape ? paths.get(undonePosition).second : null;
                    }
                }
                break;
            case 3:
                {
                    if ( undonePosition > redrawPosition )      undonePosition = redrawPosition;
                    undonePosition = Redo(undonePosition, document.header.startTime, nPathSize);
                    if ( nPathSize > undonePosition && undonePosition >= 0 ) {
                        selectDraw = paths.get(undonePosition).second;
                    }
                }
                break;
            case 14:
                undonePosition = redrawPosition;
                if ( redrawPosition >= 0 )        selectDraw = paths.get(redrawPosition).second;
                bSingle = false;
                break;

            default:
                shapeAction(document, redrawPosition, nPathSize, nCurrentTime);
                undonePosition = redrawPosition;
                if ( redrawPosition >= 0 )        selectDraw = paths.get(redrawPosition).second;
                bSingle = false;
                break;
        }

        if ( threadDrawer !=  null && threadDrawer.isAlive()) {
            threadDrawer.interrupt();
        }

        // The skip is the time elapsed since the entry's start: records already due are sent
        // without delay, and a negative skip for an entry that has not started yet waits first.
        DrawingThread(nCurrentTime - document.header.startTime, bSingle);
    }

    /**
     * Scans forward from the cursor for the first entry, other than mode 2 or 3, whose redo
     * succeeds at the given time, restores its erase time from eraseTimeValue and returns the
     * index just after it. With no match it returns the last index scanned, or the cursor when the
     * range is empty. The nPathSize argument is replaced by nDrawPathCount.
     */
    protected int Redo(int nUndoneCursor, int nCurrenTime, int nPathSize) {

        nPathSize = this.nDrawPathCount;
        int nLastCursor = nUndoneCursor;
        for ( int i=Math.max(nUndoneCursor,0); i<nPathSize; i++ ) {
            ShapeDocument document = paths.get(i).second;
            int nMode = document.header.mode;
            if ( nMode != 2 && nMode != 3 && document.redo(nCurrenTime) ) {
                document.setEraseTime(document.header.eraseTimeValue);
                for ( ; i<nPathSize; i++ ) {
                    nMode = paths.get(i).second.header.mode;
                    if ( nMode != 2 && nMode != 3 )  break;
                }
                return i + 1;
            }
            nLastCursor = i;
        }

        return nLastCursor;
    }

    /**
     * Redo at the current playback time, starting at undonePosition; under 4352 the first drawable
     * entry is taken whether or not redo succeeds.
     */
    public void  Redo () {

        if ( threadDrawer !=  null && threadDrawer.isAlive()) {
            threadDrawer.interrupt();
        }

        int nPathSize = this.nDrawPathCount;

        if ( this.undonePosition < 0 || nPathSize <=  undonePosition )      return;

        int nEraseTime = 0;
        boolean bRedone = false;

        ShapeDocument document = paths.get(undonePosition).second;
        nEraseTime  = getCurrentPosition();

        int nUndoneCursor = undonePosition;
        for ( int i=undonePosition; i<nPathSize; i++ ) {
            document = paths.get(i).second;
            int nMode = document.header.mode;
            if ( nMode != 2 && nMode != 3 && ( document.redo(nEraseTime) || nDrawingAction == 4352 ) ) {
                document.setEraseTime(document.header.eraseTimeValue);
                // The cursor moves past the redone entry and any undo or redo entries after it.
                for ( nUndoneCursor=i+1; nUndoneCursor<nPathSize; nUndoneCursor++ ) {
                    nMode = paths.get(nUndoneCursor).second.header.mode;
                    if ( nMode != 2 && nMode != 3 )  break;
                }
                bRedone = true;
                break;
            }
            nUndoneCursor = i;
        }

        if ( undonePosition < nPathSize && bRedone ) {
            document = paths.get(undonePosition).second;
            // The appended redo entry carries the version field of the entry at the old
            // undonePosition.
            DrawAction(3, nEraseTime, 0, document.header.version, 0);
        }

        // This comes after DrawAction, which had set undonePosition to the list size, so onDraw
        // stops at the new cursor.
        undonePosition = nUndoneCursor;
        invalidate();
    }

    /**
     * Drops the entries from undonePosition to nDrawPathCount, removing from the end; with a count
     * of 7 and undonePosition 4, indices 6, 5 and 4 go.
     */
    public void  RedoClear () {

        if ( threadDrawer !=  null && threadDrawer.isAlive()) {
            threadDrawer.interrupt();
        }

        for ( int i=nDrawPathCount; i > undonePosition; i-- ) {
            paths.remove(i-1);
        }
        nDrawPathCount = paths.size();
    }

    public void  SelectClear() {
        selectPosition = -1;
        groups.clear();
    }

    public boolean SelectPage(int nPage, int nDuration) {
        if ( !checkPage() ) return false;
        DrawAction (9, nDuration, 0, PageDraw.nextSequence(), nPage);
        return true;
    }

    /**
     * The first call stores the position in selectPosition without checking groups; later calls
     * ignore positions already in groups. Each accepted position is appended and recorded as a
     * mode 11 action with the position in its version field.
     */
    public void  SelectShape(int position) {
        if ( selectPosition < 0 ) {
            selectPosition = position;
        } else {
            for( Integer pos : groups ) {
                if ( pos == position ) {
                    return;
                }
            }
        }

        groups.add(position);
        DrawAction(11, getCurrentPosition(), 0, position, 0);
    }

    /**
     * END is dropped under actions 4096 and 4352, while BEGIN always passes; obj carries saveScale
     * boxed as a Float.
     */
    public void SendPagerCallback(int what) {
        if ( scaleCallback == null )    return;

        if ( what == MessageCode.END && (nDrawingAction == 4096 || nDrawingAction == 4352) )
            return;

        Message msg = scaleCallback.obtainMessage();
        msg.what = what;
        msg.obj = saveScale;
        scaleCallback.sendMessage(msg);
    }

    /**
     * Scans backwards for the first entry, other than mode 2 or 3, whose undo succeeds at the
     * given time, sets its erase time and returns the index before it, -1 for index 0. Without a
     * match it returns 0. With a cursor of 5, entry 5 an undo entry and entry 4 undoable, it
     * returns 3.
     */
    protected int Undo(int nUndoneCursor, int nCurrentTime, int nPathSize) {
        if ( nUndoneCursor < 0 )            return 0;
        if ( nUndoneCursor >= nPathSize )   return nUndoneCursor;

        int nPosition = nUndoneCursor;
        for ( int i=nUndoneCursor; i >= 0; i-- ) {
            ShapeDocument document = paths.get(i).second;
            int nMode = document.header.mode;
            if ( nMode != 2 && nMode != 3 && document.undo(nCurrentTime) ) {
                document.setEraseTime(nCurrentTime);
                nPosition = i - 1;
                break;
            }
            nPosition = i;
        }
        return nPosition;
    }

    /**
     * Performs the edit of undo. Allows for multiple undoes and redoes in a row
     */
    public void Undo () {

        if ( threadDrawer !=  null && threadDrawer.isAlive()) {
            threadDrawer.interrupt();
        }

        // Any pending stroke is discarded before undoing.
        DrawerClear();
        int nPathSize = this.nDrawPathCount;
        // There is nothing to undo at position 0 or past the entry count.
        if ( undonePosition <= 0 || nPathSize < undonePosition )      return;

        int nEraseTime = 0;

        // Steps back one so the search starts at the last shown entry.
        --undonePosition;
        nEraseTime  = getCurrentPosition();

        int nCursor = undonePosition;
        for ( int i = Math.max(undonePosition, 0); i >= 0; i-- ) {
            nCursor = i;
            ShapeDocument document = paths.get(i).second;
            if ( document.header.mode != 2 && document.header.mode != 3 && document.undo(nEraseTime) ) {
                document.setEraseTime(nEraseTime);
                break;
            }
        }

        if ( nCursor < 0 )   return;

        ShapeDocument document = paths.get(undonePosition).second;
        DrawAction(2, nEraseTime, 0, document.header.version, 0);

        // Set after DrawAction. With paths [A, B, C] and C undone, the cursor becomes 2, so onDraw
        // draws A and B and treats C as the entry in progress.
        undonePosition = nCursor;

        invalidate();
    }


    /**
     * Frees both the drawable's bitmap and the offscreen bitmap; the view needs a new drawable and
     * canvas before it draws again.
     */
    public void cleanup() {
        bitmapRecycle();
        removeCanvas();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Only BitmapDrawable contents are recycled; the callback is detached so the drawable no
     * longer calls back into this view.
     */
    public void bitmapRecycle() {
        Bitmap bitmap = null;
        Drawable drawable = getDrawable();
        Log.d("..........", String.format("RECYCLE READY : %d", 0));
        if ( drawable instanceof  BitmapDrawable  ) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
            if ( bitmap != null && !bitmap.isRecycled() ) {
                bitmap.recycle();
            }
            Log.d("..........", String.format("RECYCLE READY %d", 1));
            drawable.setCallback(null);
        }
    }

    public void callbackMessage(Message msg) {
        // A repeated 4096 message while already in 4096 is ignored, so the clock is not
        // re-anchored.
        if ( nDrawingAction == 4096 && msg.what == nDrawingAction )    return;

        // Codes 4 to 7 map to reset, Undo, Redo and PageClear; 160 selects; 256 to 261, 4096 and
        // 4352 change nDrawingAction and reposition playback; 1024 to 1026 add page actions. arg1
        // is usually a playback time in ms.
        switch ( msg.what ) {
            case 4:
                drawerReset();
                drawerEnd = 0;
                break;

            case 5:
                Undo();
                break;

            case 6:
                Redo();
                break;

            case 7:
                PageClear();
                break;

            case 160:
                SelectShape(msg.arg1);
                break;

            case 4096:
                drawerEnd = 0;
                SendPagerCallback(MessageCode.BEGIN);
                nDrawingAction = 4096;
                // Anchors the clock so that the playback time is arg1 now, then seeks there.
                redrawAction(System.currentTimeMillis(), msg.arg1);
                break;

            case 4352:
                nDrawingAction = 4352;
                setDuration(msg.arg1);
                completeDraw(msg.arg1);
                break;

            case 256:
                redrawPosition = -1;
                nDrawingAction = 256;
                drawerRestart = msg.arg1;
                setStartTime(msg.arg1);
                break;

            case 257:
                if ( nDrawingAction == 258 || nDrawingAction == 259 ) {
                    redrawPosition = -1;
                    threadEndPosition = 0;
                    DrawerClear();
                    invalidate();
                    Log.d("............", String.format("RESET PALYER %d %d %d", nDrawingStartPosition, nDrawingDuration, paths.size()));
                }
                drawerEnd = 0;
                nDrawingAction = 257;
                // Leaving 258 or 259 first empties the live stroke; playback is then positioned
                // 100 ms past arg1.
                redrawAction(System.currentTimeMillis(), msg.arg1 + 100);
                break;

            case 258:
                if ( threadDrawer !=  null && threadDrawer.isAlive()) {
                    threadDrawer.interrupt();
                }
                if ( nDrawingAction == 4096 ) {
                    // Leaving 4096 adds the elapsed session time, now minus the clock origin minus
                    // drawerRestart, to drawerEnd, so later strokes get later start times.
                    drawerEnd += System.currentTimeMillis() - nDrawingStartPosition - drawerRestart;
                    clearItems();
                } else if ( nDrawingAction == 4352 ) {
                    clearItems();
                }
                nDrawingAction = 258;
                nDrawingDuration = msg.arg1;
                break;

            case 259:
                if ( threadDrawer !=  null && threadDrawer.isAlive()) {
                    threadDrawer.interrupt();
                }
                if ( nDrawingAction == 4096 ) {
                    drawerEnd += System.currentTimeMillis() - nDrawingStartPosition - drawerRestart;
                }
                nDrawingAction = 259;
                nDrawingDuration = msg.arg1;
                completeDraw(msg.arg1);
                break;

            case 260:
                nDrawingAction = 260;
                // Empties the page's own list and resets the counters and timing.
                paths.clear();
                nDrawPathCount = undonePosition = 0;
                DrawerClear();
                nDrawingStartPosition = 0;
                drawerEnd = 0;
                nDrawingDuration = 0;
                invalidate();
                break;

            case 261:
                if ( threadDrawer !=  null && threadDrawer.isAlive()) {
                    threadDrawer.interrupt();
                }
                DrawerClear();
                redrawAction(msg.arg1);
                break;

            case 1024:
                SelectPage(msg.arg2, msg.arg1);
                break;

            case 1025:
                NextPage(msg.arg2);
                break;

            case 1026:
                PreviousPage(msg.arg2);
                break;

            default:
                break;
        }
    }

    /**
     * Acts only under 4352: removes the entries between undonePosition and the newest one, then
     * resyncs both counters.
     */
    public void clearItems () {
        if ( nDrawingAction == 4352 ) {
            int nCurrentPosition = getCurrentPosition();
            removeDrawerItems(paths.size(), nCurrentPosition);
            nDrawPathCount = undonePosition = paths.size();
        }
    }

    public void commandEvent (int eventId, int param1, int param2, final Object data) {
        if ( commandHandler != null ) {
            Message msg = commandHandler.obtainMessage();
            msg.what = eventId;
            msg.arg1 = param1;
            msg.arg2 = param2;
            msg.obj = data;
            commandHandler.sendMessage(msg);
        }
    }

    public void completeDraw () {
        completeDraw(0);
    }

    /** Rebuilds the paths of every shape at once */
    public void completeDraw (long nCurrentTime) {
        int nPathSize = this.nDrawPathCount;
        float screenScale = this.screenScale;
        if ( undonePosition == nPathSize || undonePosition == 100 )   return;

        if ( nDrawingAction != 4096 ) {
            // Outside 4096 the fixed playback time becomes nCurrentTime, or 86,400,000 ms (one
            // day) when nCurrentTime is 0 or negative.
            nDrawingDuration = (nCurrentTime <= 0 ? 86400000L : nCurrentTime);
        }

        int i = 0;
        for (Pair<Path, ShapeDocument> doc : paths) {
            // At most 100 counted steps are processed. Mode 0 and 14 entries are rebuilt, mode 1
            // clears the bitmap, modes 2 and 3 move i to the cursor Undo or Redo returns, and
            // other modes are skipped without counting.
            if ( i == 100 )          break;

            doc.first.reset();
            int nMode = doc.second.header.mode;
            if ( nMode == 0 ) ;
            else if ( nMode == 1 ) {
                if ( mDrawable != null ) {
                    mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                Log.d(".......", String.format("Mode.CLEAR %d", 6));
            } else if ( nMode == 2 ) {
                i = Undo(i, doc.second.header.startTime, nPathSize);
            } else if ( nMode == 3 ) {
                i = Redo(i, doc.second.header.startTime, nPathSize);
            } else if ( nMode != 14 )
                continue;

            for (ShapeRecord shape : doc.second.shapes) {
                switch (shape.type) {
                    case 2:
                        reset_move(shape.startX * screenScale, shape.startY * screenScale, doc.first);
                        break;
                    case 1:
                        reset_up(doc.first);
                        break;
                    case 0:
                        reset_start(shape.startX * screenScale, shape.startY * screenScale, doc.first);
                        break;
                }
            }

            i++;
        }

        // The final counter becomes the drawing cursor.
        undonePosition = i;
        invalidate();
    }

    /** Draw points on the canvas drawable bitmap */
    protected void displayShape(ShapeDocument document, Path path, Canvas canvas) {

        Paint paint = null;
        if ( document.header.mode == 0 ) {
             if ( document.header.originX != Color.TRANSPARENT ) {
                 mPaint.setStrokeWidth(getPenWidth(document.header.scale));
                 mPaint.setColor(document.header.originX);
                 mPaint.setAlpha((document.header.originX & ~0xffffff)>>24);
                 paint = mPaint;
             } else {
                 erasePaint.setStrokeWidth(getPenWidth(document.header.scale));
                 paint = erasePaint;
             }
        } else if (document.header.mode == 1 ) {
            if ( mDrawable != null ) {
                mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            Log.d(".......", String.format("Mode.CLEAR %d", 42));
            return;
        } else if ( document.header.mode == 14 ) {
            if ( document.header.originX == Color.TRANSPARENT ) {
                erasePaint.setStrokeWidth(getPenWidth(document.header.scale));
                paint = erasePaint;
            } else
                return;

        } else
            return;

        canvas.drawPath(path, paint);
    }

    /**
     * Draws the path; for erasing shapes, a circle marks the current position when bEffect is set
     */
    protected void displayShape(ShapeDocument document, Path path, Canvas canvas, boolean bEffect) {

        if ( document.header.mode == 0 ) {
            if ( document.header.originX != Color.TRANSPARENT ) {
                mPaint.setStrokeWidth(getPenWidth(document.header.scale));
                mPaint.setColor(document.header.originX);
                mPaint.setAlpha((document.header.originX & ~0xffffff)>>24);
                canvas.drawPath(path, mPaint);
                return;
            }
            // erased
            erasePaint.setStrokeWidth(getPenWidth(document.header.scale));
            canvas.drawPath(path, erasePaint);
            if ( !bEffect )  return;
        } else if (document.header.mode == 1 ) {
            if ( mDrawable != null ) {
                mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            Log.d(".......", String.format("Mode.CLEAR %d", 3));
            return;
        } else if ( document.header.mode == 14 ) {
            if ( document.header.originX == Color.TRANSPARENT ) {
                erasePaint.setStrokeWidth(getPenWidth(document.header.scale));
                canvas.drawPath(path, erasePaint);
                if ( !bEffect )  return;
            } else
                return;

        } else
            return;

        // draw effect
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(1);
        canvas.drawCircle(drawerX * saveScale, drawerY * saveScale, getPenWidth(document.header.scale), mPaint);
    }

    /**
     * DOUBLE TAPPING
     * Zooms to twice the size, or back to the original scale
     */
    public void doubleTap(int nAction) {
        if (saveScale == 1) {
            postScale(2);
        } else {
            resetScale();
        }
    }

    /** Perform an action on a translate at a certain position */
    void dragTranslate(float transX, float transY) {
        matrix.getValues(matrixValue);
        float transX2 = matrixValue[Matrix.MTRANS_X];
        float transY2 = matrixValue[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX2, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY2, viewHeight, origHeight * saveScale);

        if ( (fixTransX > 0) || (fixTransY > 0))
            matrix.postTranslate(fixTransX, fixTransY);
        else if ( (transX2 > 0) || (transY2 > 0))
           matrix.postTranslate((transX2 + transX > 0) ? 0 : transX, (transY2 + transY > 0) ? 0 : transY);
        else
            matrix.postTranslate(transX, transY);
    }

    public void drawInvalidate() {
        invalidate();
        drawerReset();
    }

    /**
     * Restores the pen saved by setErazeWidth through setColor and setPenWidth, then drops the
     * pending stroke; it does nothing while the eraser is off.
     */
    public void erazeCancel() {
        Log.d("............", String.format("ERAZE COLOR CANCEL %s -> %d %f ..........", bErazed?"true":"false", erazeColor, erazeWidth));
        if ( bErazed ) {
            penColor = erazeColor;
            lineWidth = erazeWidth;
            setColor(erazeColor);
            setPenWidth(erazeWidth);
            bErazed = false;
            DrawerClear();
        }
    }

    /**
     * Records an eraser point in the coordinates given, untransformed, only when eraze_check
     * accepts it; the duration is the time since the previous recorded point.
     */
    public void eraze_move(float x, float y) {
        long finished = 0;

        if ( nDrawingAction == 4352 )       finished = drawerPrevious;
        else                                finished = System.currentTimeMillis();
        final ShapeRecord shape = new ShapeRecord();
        shape.type = 2;

        shape.startX = x;
        shape.startY = y;
        if (  eraze_check(x, y) ) {

            drawerX = shape.startX;
            drawerY = shape.startY;
            shape.duration = (int) (finished - drawerPrevious);
            mPathDraw.second.shapes.add(shape);

            drawerPrevious = finished;
        }
    }

    /**
     * Starts an eraser stroke without transforming coordinates or touching mPath; under 4352 the
     * start time is nDrawingStartPosition, which makes drawerDuration 0.
     */
    public void eraze_start(float x, float y) {
        long finished = 0;

        if ( nDrawingAction == 4352 )       finished = nDrawingStartPosition;
        else                                finished = System.currentTimeMillis();
        drawerPrevious = drawerStart = finished;
        drawerDuration = finished - nDrawingStartPosition;

        final ShapeRecord shape = new ShapeRecord();
        shape.type = 0;
        shape.startX = x;
        shape.startY = y;

        erazeX = x;
        erazeY = y;

        shape.duration = 0;
        drawerX = x;
        drawerY = y;
        mPathDraw.second.header.startTime = (int) (drawerDuration + drawerEnd);
        mPathDraw.second.header.eraseTimeValue = 0;
        mPathDraw.second.header.endTime = 0;
        mPathDraw.second.header.scale = lineWidth;
        mPathDraw.second.header.originX = penColor;

        mPathDraw.second.shapes.add(shape);
    }

    /**
     * event_up clears the live eraser path. lastIndex is the running point total from drawCount,
     * taken before this entry is appended, and no removeDrawerItems call follows.
     */
    public void eraze_up() {
        event_up();

        long finished = 0;

        if ( nDrawingAction == 4352 )       finished = drawerPrevious;
        else                                finished = System.currentTimeMillis();
        final ShapeRecord shape = new ShapeRecord();
        shape.type = 1;

        shape.startX = drawerX;
        shape.startY = drawerY;
        shape.duration = (int)( finished - drawerPrevious );
        mPathDraw.second.header.endTime = (int)(finished - drawerStart);

        mPathDraw.second.shapes.add(shape);
        mPathDraw.second.lastIndex = drawCount();

        paths.add(mPathDraw);

        drawerReset();
        nDrawPathCount = undonePosition = paths.size();
    }


    /**
     * Check for sure our transX and transY do not pass the bounds of the image
     * if they do, they will be readjusted so they do not
     */
    void fixTrans() {
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if ( (fixTransX > 0) || (fixTransY > 0))
            matrix.postTranslate(fixTransX, fixTransY);
    }

    public Bitmap getBitmap () {
        return mBitmap;
    }

    /**
     * Playback time in ms: under 4096 the live clock since nDrawingStartPosition (3000 when the
     * origin was set 3 s ago), otherwise the stored nDrawingDuration.
     */
    public int getCurrentPosition () {
        return (int)( nDrawingAction != 4096 ? nDrawingDuration : (System.currentTimeMillis()-nDrawingStartPosition));
    }

    public float getCurrentScale() {
        return saveScale;
    }
    public int getCurrentShape() {
        return currentShape;
    }

    /**
     * Size of the whole default display from the window manager, independent of the view.
     */
    public Rect getDisplayRect() {
        final WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = w.getDefaultDisplay();

        return new Rect(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * The measured view size, or the display size while either side is still 0.
     */
    public  Point getDisplaySize() {
        Point     displaySize = new Point(viewWidth, viewHeight);
        if ( viewWidth == 0 || viewHeight == 0 ) {
            Rect rect = getDisplayRect();
            displaySize = new Point(rect.width(), rect.height());
            Log.d(".........", String.format("DISPLAY SIZE ... %d %d -> %d %d", displaySize.x, displaySize.y, rect.width(), rect.height()));
        }
        Log.d(".........", String.format("DISPLAY SIZE ... %s %d %d -> %d %d", (bLandscape?"true":"false"), viewWidth, viewHeight, displaySize.x, displaySize.y));
        return displaySize;
    }

    public float getDrawScale() {
        return screenScale;
    }

    public Bitmap getDrawableBitmap () {
        // A drawable of another type throws ClassCastException.
        return ((BitmapDrawable)getDrawable()).getBitmap();
    }

    public int getDrawingAction() {
        return nDrawingAction;
    }

    public long   getDuration() {
        return drawerEnd;
    }

    public boolean getEditable() {
        return bEditable;
    }

    /**
     * Drops a drag delta on an axis where the scaled content fits inside the view.
     */
    float getFixDragTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return trans;
    }

    /**
     * Returns the shift that brings trans into its range: content smaller than the view may sit
     * from 0 to viewSize - contentSize, while larger content must cover the view, between viewSize
     * - contentSize and 0. With view 1080 and content 2160, trans 100 gives -100 and trans -1200
     * gives 120.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;

        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    protected float getNavigatioBarHeight() {
        if ( DEFAULT_NAVIGATE_BAR_HEIGHT == 0 )
            return LayoutUtils.getActionBarHeight(getContext());
        return DEFAULT_NAVIGATE_BAR_HEIGHT;
    }

    public PageDraw getPage() {
        return pageDrawer;
    }

    public long getStartTime() {
        return drawerDuration;
    }

    protected float getStatusBarHeight() {
        if ( DEFAULT_STATUS_BAR_HEIGHT == 0 )
            return LayoutUtils.getStatusBarHeight(getContext());
        return DEFAULT_STATUS_BAR_HEIGHT;
    }

    protected float getVirtualBarHeight() {
        // The stored heights are summed; LayoutUtils is queried only when both are 0.
        float height = (DEFAULT_STATUS_BAR_HEIGHT+DEFAULT_NAVIGATE_BAR_HEIGHT);
        if ( height == 0 ) {
            return LayoutUtils.getStatusBarHeight(getContext()) + LayoutUtils.getActionBarHeight(getContext());
        }
        return height;
    }

    public boolean insidePolygon(Segment seg, Polygon polygon) {
        boolean bOutSide = false;

        if ( polygon.points.size() < 4 )    return false;
        int top = polygon.points.size()-1;
        Segment s = new Segment();
        Point p = new Point();

        p = polygon.points.get(top);
        // 첫번째 위치.
        polygon.insertPoint(p, 0);
        // 마지막 위치.
        polygon.points.add(polygon.points.get(1));
        s.startX = seg.startX; s.startY = seg.startY;
        s.endX   = seg.endX;   s.endY   = seg.endY;
        s.endX   = 2.1474836E9f;

        return bOutSide;
    }

    /**
     * Draws the visible shapes of the page up to the current position
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is cleared and repainted below, then drawn to the screen at the end of the
        // pass.
        Canvas screenCanvas = null;
        // With an offscreen bitmap, entries are drawn into it after clearing it, so clearing
        // strokes remove earlier strokes but not the image that super.onDraw put on the screen
        // canvas; the bitmap is copied at the end. Without one, mDrawable points at the screen
        // canvas for mode 1 clears.
        if ( mBitmap != null ) {
            screenCanvas = canvas;
            // continue drawing into the offscreen bitmap
            canvas = mDrawable;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else
            mDrawable = canvas;

        canvas.save();

        if (undonePosition < 0 ) {
            canvas.restore();
            return;
        }

        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];
        // Zoom scales the canvas about its centre by saveScale * canvasScale; width and height are
        // half the amount by which the scaled canvas exceeds the view.
        float canvasScale2 = saveScale * canvasScale;

        canvas.scale(canvasScale2, canvasScale2, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        float height = (canvas.getHeight() * canvasScale2 - getHeight()) / 2f;
        float width  = (canvas.getWidth() * canvasScale2 - getWidth()) / 2f;

        Pair<Path, ShapeDocument> validDraw = null;

        // The offsets are divided by the combined scale because they apply after canvas.scale.
        // With a 1080-wide canvas and view, scale 2 and transX -540, width is 540 and offsetX is
        // 0. Up to version 1.1 the matrix translation is subtracted back out.
        float offsetX = (width + transX) / canvasScale2;
        float offsetY;

        if ( version <= 1.1f ) {
            offsetX -= transX;
            offsetY = (height + transY) / canvasScale2 - transY;
        } else {
            offsetY = (height + transY) / canvasScale2;
        }

        canvas.translate(offsetX, offsetY);

        int     nCurrentPosition =  getCurrentPosition();
        int     n = 0;

        // Entries before undonePosition are drawn when due. At the cursor, a due clear entry wipes
        // the bitmap and ends the pass, a transparent entry is drawn unless a touch is in
        // progress, and the entry becomes validDraw.
        for (Pair<Path, ShapeDocument> doc : paths) {
            if ( undonePosition != n )  {
                if ( doc.second.shouldDraw(nCurrentPosition) )
                    displayShape(doc.second, doc.first, canvas);
                n++;
            } else {
                if ( doc.second.header.mode == 1 && doc.second.shouldDraw(nCurrentPosition) ) {
                    Log.d(".......", String.format("Mode.CLEAR %d", 1));
                    if ( mDrawable != null ) {
                        mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    canvas.restore();
                    return;
                }

                if ( !bTouchDraw &&  doc.second.header.originX == Color.TRANSPARENT )
                    displayShape(doc.second, doc.first, canvas);

                validDraw = doc;
                break;
            }
        }

        // Checks if something was being drawn on before resume being called, if so, continue
        if ( mPath != null ) {
            // During playback the live path takes validDraw's style and shows the eraser marker
            // once per replayed move; otherwise it is drawn as the eraser, with the marker while
            // touching, or in the current pen.
            if ( bRedrawShape && validDraw != null ) {
                if ( validDraw.second.shouldDraw(nCurrentPosition) ) {
                    displayShape(validDraw.second, mPath, canvas, bTouchDraw);
                    bTouchDraw = false;
                }
            } else if ( penColor == Color.TRANSPARENT ) {
                erasePaint.setStrokeWidth(getPenWidth(lineWidth));
                canvas.drawPath(mPath, erasePaint);

                // Marks the eraser position
                if ( bTouchDraw ) {
                    mPaint.setColor(Color.BLACK);
                    mPaint.setStrokeWidth(1);
                    canvas.drawCircle(drawerX * saveScale, drawerY * saveScale, getPenWidth(lineWidth), mPaint);
                }
            } else if ( mPathDraw.second.header.originX != Color.TRANSPARENT ) {
                mPaint.setStrokeWidth(getPenWidth(lineWidth));
                mPaint.setColor(penColor);
                mPaint.setAlpha((penColor & ~0xffffff)>>24);
                canvas.drawPath(mPath, mPaint);
            }

            // During a replay (action 257), once the count of entries is no more than one past
            // threadEndPosition, the live path is emptied after drawing, so a finished replay is
            // not drawn twice.
            if ( nDrawingAction == 257 && nDrawPathCount <= threadEndPosition + 1 ) {
                mPath.reset();
            }
        }

        canvas.restore();
        // The offscreen bitmap is copied onto the screen last, over the image.
        if ( screenCanvas != null )
            screenCanvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        viewWidth = width;
        viewHeight = height;

        if ( oldMeasuredHeight != viewWidth || oldMeasuredHeight != height ) {
            if ( viewWidth != 0 && viewHeight != 0 ) {
                if ( scaleChanged ) {
                    if ( saveScale != 1.0f )
                        resetMeasureScale(viewWidth, viewHeight);
                    scaleChanged = false;
                }

                scaleInitial();
            }
        }
    }

    /** Recreates the canvas bitmap when the view size changes */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if ( mBitmap != null ) {
            if ( mBitmap.getWidth() == w && mBitmap.getHeight() == h ) return;

            removeCanvas();

            Log.d("..........", String.format("DISPLAY SIZE CHANGED: %f %f -> %d %d %d %d",
                                               minScale, maxScale, w, h,  this.getWidth(), this.getHeight()));

            setCanvas();
            // removeCanvas sets -1 and setCanvas sets redrawPosition, so the full count is
            // restored last.
            undonePosition = nDrawPathCount;
        }
    }

    /**
     * Stores the value as saveScale and scales the matrix by it about the view centre; doubleTap
     * calls this only at scale 1.
     */
    public void postScale(float scale) {

        saveScale = scale;

        matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        fixTrans();

        if (  scaleCallback != null )
            SendPagerCallback(MessageCode.BEGIN);
    }

    public void redrawAction(long nCurrentTime)   {

        Log.d("..............", String.format("DRAWING PLAY..... %d..%d", nCurrentTime, redrawPosition));

        // For files newer than 1.1, a non-zero getTimeDelta at this time is reported as command 10
        // with the time in arg2, and the seek stops there.
        if ( version > 1.1f ) {
            int command = pageDrawer!=null ? pageDrawer.getTimeDelta((int)nCurrentTime) : 0;
            if ( command != 0 ) {
                Log.d("..............", String.format("0..redrawAction Single..... %d.. %d", nCurrentTime, command));
                commandEvent(DRAWING_EVENT, 10, (int)nCurrentTime, this);
                return;
            }
        }

        // Clears the target so that redrawDuration positions on the time afresh.
        redrawPosition = -1;

        Log.d("..............", String.format("DRAWING PLAY..... %d..%d", nCurrentTime, redrawPosition));
        redrawDuration(nCurrentTime);
    }

    public void redrawAction (long nFinish, long nCurrentTime) {

        int nPathSize = this.nDrawPathCount;

        // Anchors the clock so that nCurrentTime is the playback time at nFinish.
        nDrawingStartPosition = nFinish-nCurrentTime;
        nDrawingDuration = nCurrentTime;

        if ( version > 1.1f ) {
            int command = pageDrawer!=null ? pageDrawer.getTimeDelta((int)nCurrentTime) : 0;
            if ( command != 0 ) {
                commandEvent(DRAWING_EVENT, 10, (int)nCurrentTime, this);
                return;
            }
        }

        // Under 4096 drawerEnd is added, matching the start times that touches stamp.
        long current = (nDrawingAction==4096 ? nCurrentTime + drawerEnd : nCurrentTime);

        int position = 0;
        // Finds the first entry not finished by the time; entries ending at 500, 1200 and 2000
        // with time 1000 give position 1.
        for ( Pair<Path, ShapeDocument> pair : paths ) {
            if ( pair.second.header.startTime + pair.second.header.endTime >= current ) {
                break;
            }
            position++;
        }

        // Past the last entry, everything is shown.
        if ( position >= nPathSize ) {      // check for end position
            redrawCanvas();
            return;
        }

        // Nothing happens when this entry is already targeted; a move back to position 0 also
        // resets the drawing cursor.
        if ( redrawPosition == position ) {
            if ( undonePosition == position )  return;
        } else if ( position == 0 ) undonePosition = 0;

        // Stop Condition
        if ( redrawPosition == position )       return;

        redrawPosition = position;
        // Under 257 the entry is animated through RealTimeRedo; otherwise the cursor jumps to it
        // and the view redraws.
        if ( undonePosition == 0 || undonePosition != position ) {
            if ( nDrawingAction == 257 && position < nPathSize ) {
                Log.d("...........", String.format("DRAWING PLAY RealTimeRedo %d %d %d", undonePosition, redrawPosition, current));
                RealTimeRedo(current);
            } else {
                if ( undonePosition != position ) {
                    undonePosition = position;
                    invalidate();
                }
            }
        }
    }

    /**
     * Draws every remaining shape on the canvas
     */
    public void redrawCanvas() {
        undonePosition = nDrawPathCount;
        invalidate();
    }

    /**
     * Used to reset the canvas
     */
    public void redrawClear () {

        DrawerClear();
        undonePosition = 0;
        redrawPosition = -1;

        invalidate();
    }

    /**
     * Redraws the page up to the given time
     */
    public void redrawDuration(long nCurrentTime)  {

        int nPathSize = this.nDrawPathCount;
        int position = 0;

        threadEndPosition = 0;

        if ( nCurrentTime == 0 )    { undonePosition = 0;    redrawPosition = -1; }

        for ( Pair<Path, ShapeDocument> pair : paths ) {
            if ( pair.second.header.startTime + pair.second.header.endTime >= nCurrentTime ) break;
            position++;
        }

        if ( mBitmap == null ) {
            mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(Color.TRANSPARENT);
            mDrawable = new Canvas(mBitmap);
        }

        // 0. Check for processing end
        if ( nPathSize <= position ) {
            redrawCanvas();
            return;
        }

        // 1. Targets
        Pair<Path,   ShapeDocument> pair = paths.get(position);

        // 2. Real drawing
        bRedrawShape = true;

        // A pen entry is rebuilt into mPath only up to the time, giving the partly drawn stroke.
        if ( pair.second.header.mode == 0 ) {

            redrawPosition = position;

            // Local running time, separate from the field of the same name.
            int nDrawingDuration = pair.second.header.startTime;

            drawerReset();

            for ( ShapeRecord shape : pair.second.shapes ) {

                nDrawingDuration += shape.duration;
                if ( nDrawingDuration > nCurrentTime ) break;

                switch (shape.type) {
                    case 0:
                        event_start(shape.startX, shape.startY);
                        break;
                    case 1:
                        event_up();
                        break;
                    case 2:
                        event_move(shape.startX, shape.startY);
                        break;
                }
            }

            undonePosition = position;

        } else {

            // Fixed Position skip and  Undo, Redo
            if ( redrawPosition == position ) {
                return;
            } else if ( undonePosition != 0 ) {
                if ( undonePosition == position )   return;
            }

            redrawPosition = position;

            drawerReset();
            if ( pair.second.header.mode == 2 ) {
                final int undoneOldPosition = undonePosition;
                if ( undoneOldPosition > redrawPosition )  undonePosition = redrawPosition;
                undonePosition = Undo(undonePosition, pair.second.header.startTime, nPathSize);
            } else if ( pair.second.header.mode == 3 ) {
                final int undoneOldPosition = undonePosition;
                if ( undoneOldPosition > redrawPosition )  undonePosition = redrawPosition;
                undonePosition = Redo(undonePosition, pair.second.header.startTime, nPathSize);
            } else {
                if ( pair.second.header.mode == 14 )
                    pathDraw(pair.second, position, nCurrentTime);
                else
                    shapeAction(pair.second, position, nPathSize, nCurrentTime);
                undonePosition = position;
            }

            // The focused entry's full path is rebuilt when due; resetPath ignores time, unlike
            // the pen branch above.
            if ( undonePosition >= 0 && undonePosition < nPathSize ) {
                final Pair<Path,   ShapeDocument> focusPair = paths.get(undonePosition);
                if ( focusPair.second.shouldDraw((int)nCurrentTime) ) {
                    resetPath(focusPair.second.shapes);
                }
            }
        }

        setDuration(nCurrentTime);
        invalidate();
    }

    /**
     * Skipped entirely while bitmapRecycle is false. Otherwise it frees the bitmap and sets
     * undonePosition to -1, so onDraw draws nothing until a cursor is set again.
     */
    public void  removeCanvas() {

        if ( !bitmapRecycle )       return;

        if ( mBitmap != null && !mBitmap.isRecycled() ) {
            mBitmap.recycle();
            mBitmap = null;
            mDrawable = null;
            Log.d(".........", String.format("5BITMAP RECYCLED %d %d", 1, 1));
        }
        undonePosition = -1;
    }

    /**
     * Builds a new bitmap at the given size even while bitmapRecycle is false, by forcing it true
     * for the duration of setCanvas.
     */
    public void  resetCanvas(int  nWidth, int nHeight) {
        if ( mBitmap != null ) {
            if ( !mBitmap.isRecycled() ) {
                mBitmap.recycle();
            }
        }
        mBitmap = null;
        mDrawable = null;
        Log.d(".........", String.format("6BITMAP RECYCLED %d %d", nWidth, nHeight));

        boolean bRecycle = bitmapRecycle;
        bitmapRecycle = true;
        setCanvas(nWidth, nHeight);
        bitmapRecycle = bRecycle;
    }

    /**
     * Stores canvasScale and marks the scales as changed; the sizes are only logged.
     */
    public void  resetCanvas(int width, int height, float scale) {
        Log.d("........", String.format("1PAGE DRAWER SCREEN : (%f) %d %d", scale, width, height));
        Log.d("........", String.format("1PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));

        scaleChanged = true;

        Log.d("........", String.format("2PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));
        this.canvasScale = scale;
    }

    /**
     * Rebuilds the stored paths at screenScale and recomputes drawerDuration as the earliest start
     * and drawerEnd as the span to the latest end. Entries (1000, 500) and (2000, 800) give 1000
     * and 1800. Undo and redo entries reapply at their start time.
     */
    protected void resetDraw() {
        int nPathSize = this.nDrawPathCount;
        final float screenScale = this.screenScale;

        int position = 0;
        int nLastIndex = 0;

        for ( Pair<Path, ShapeDocument> pair : paths ) {
            pair.first.reset();

            if ( drawerDuration == 0 ) {
                drawerDuration = pair.second.header.startTime;
                drawerEnd      = pair.second.header.endTime;
            } else if ( drawerDuration > pair.second.header.startTime ) {
                drawerDuration = pair.second.header.startTime;
            } else if ( drawerDuration + drawerEnd < (pair.second.header.startTime + pair.second.header.endTime) ) {
                drawerEnd = pair.second.header.startTime +  pair.second.header.endTime - drawerDuration;
            }

            if ( pair.second.header.mode != 0  ) {
                if ( pair.second.header.mode == 1 ) {
                    if ( mDrawable != null ) {
                        mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    Log.d(".......", String.format("Mode.CLEAR %d", 5));
                    pair.second.lastIndex = 0;
                } else if ( pair.second.header.mode == 2 ) {
                    Undo(position, pair.second.header.startTime, nPathSize);
                    if ( nPathSize > position ) { nLastIndex = paths.get(position).second.lastIndex - paths.get(position).second.shapes.size(); }
                } else if ( pair.second.header.mode == 3 ) {
                    Redo(position, pair.second.header.startTime, nPathSize);
                    if ( nPathSize > position ) { nLastIndex = paths.get(position).second.lastIndex; }
                } else if ( pair.second.header.mode == 14 ) {
                    resetPathDraw(pair, screenScale);
                }
            } else {
                // Mode pen
                for (ShapeRecord shape : pair.second.shapes) {
                    switch (shape.type) {
                        case 2:
                            reset_move(shape.startX * screenScale, shape.startY * screenScale, pair.first);
                            break;
                        case 1:
                            reset_up(pair.first);
                            break;
                        case 0:
                            reset_start(shape.startX * screenScale, shape.startY * screenScale, pair.first);
                            break;
                    }
                }
            }

            // lastIndex is the record count plus nLastIndex, which changes only at undo and redo
            // entries.
            if ( pair.second.shapes.size() > 0 )    pair.second.lastIndex = pair.second.shapes.size() + nLastIndex;
            else                                    pair.second.lastIndex = nLastIndex;
            position++;
        }
    }

    public void resetMeasureScale () {
        Log.d(".......", String.format("RESET MEASURE SCALE : %d %d", viewWidth, viewHeight));
        if ( viewWidth > 0 && viewHeight > 0 ) {
            resetMeasureScale(viewWidth, viewHeight);
        }
    }

    /**
     * Computes the screen, canvas and touch scales for the given view size
     */
    protected void resetMeasureScale(int width, int height) {

        final Drawable drawable = getDrawable();
        if ( drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 )
            return;

        float scale;
        int w  = pageDrawer.width;
        int h  = pageDrawer.height;
        int nPageBase;
        int nMediumBase;

        // The base is the smaller of the page's and the view's short sides over the larger, so a
        // 1080x1920 page in a 720x1280 view gives 720/1080 = 0.667.
        if (width < height) {
            if ( w < h  ) {
                nPageBase   = Math.min(w,width);
                nMediumBase = pageDrawer.width;
            } else {
                nPageBase   = Math.min(h,width);
                nMediumBase = pageDrawer.height;
            }
            nMediumBase   = Math.max(nMediumBase,width);
        } else {
            if ( w > h  ) {
                nPageBase   = Math.min(w,height);
                nMediumBase = pageDrawer.width;
            } else {
                nPageBase   = Math.min(h,height);
                nMediumBase = pageDrawer.height;
            }
            nMediumBase  = Math.max(nMediumBase,height);
        }

        screenScale = (float)nPageBase / nMediumBase ;

        // In a landscape view the value becomes the view's long side over the page's short side
        // minus getVersion(); in portrait it becomes the view's short side over the same base
        // whenever the view differs from the page.
        if ( width > height ) {
            int nBase = Math.min(pageDrawer.width, pageDrawer.height);
            screenScale = (float)Math.max(width, height) / (nBase - pageDrawer.getVersion());
            Log.d(".....", String.format("...CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d)", screenScale, width, height, width, height, pageDrawer.width, pageDrawer.height));
        } else if ( pageDrawer.height != (height+pageDrawer.getVersion()) || pageDrawer.width != width ) {
            int nBase = Math.min(pageDrawer.width, pageDrawer.height);
            screenScale = (float)Math.min(width, height) / (nBase - pageDrawer.getVersion());
            Log.d(".....", String.format(".CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d)", screenScale, width, height, width, height, pageDrawer.width, pageDrawer.height));
        }

        // When the page's originX equals originY and is positive, screenScale is scaled by originY
        // / ImageUtils.maxDimension.
        int nOrigin = pageDrawer.originY;
        if ( pageDrawer.originX == nOrigin && nOrigin > 0 ) {
            screenScale *= (float)nOrigin / ImageUtils.maxDimension;
        }

        int bitmapWidth = ImageUtils.maxDimension;
        int bitmapHeight = bitmapWidth;

        Rect bitmapRect = new Rect(0,0,bitmapWidth,bitmapHeight);
        String message = "";

        Bitmap bitmap = pageDrawer.getThumbnail();
        if ( bitmap != null ) {
            bitmapRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
            message = String.format("... BITMAP RECT (%d %d) (%d %d)", bitmap.getWidth(), bitmap.getHeight(), bitmapRect.width(), bitmapRect.height());
        } else {
            message = String.format("... NOT BITMAP RECT (%d %d)", bitmapRect.width(), bitmapRect.height());
        }
        Log.d(".....", message);

        Rect displayRect = getDisplayRect();
        // Canvas scale is the short side of the bitmap fitted to the view over the short side of
        // the bitmap fitted to the display in portrait.
        Rect fit_rect = LayoutUtils.fitRectToScreen(bitmapRect, width, height, bitmapRect.width()<bitmapRect.height(), getContext());
        Rect fit_rect2 = LayoutUtils.fitRectToScreen(bitmapRect, Math.min(displayRect.width(), displayRect.height()), Math.max(displayRect.width(), displayRect.height()), bitmapRect.width()<bitmapRect.height(), getContext());
        scale = (float)Math.min(fit_rect.width(), fit_rect.height())/Math.min(fit_rect2.width(), fit_rect2.height());
        message = String.format("... CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) -> (%d %d)", scale, fit_rect.width(), fit_rect.height(), fit_rect2.width(), fit_rect2.height(),  bitmapRect.width(), bitmapRect.height());
        Log.d(".....", message);

        // For a portrait bitmap taller than the display's long side, the long side of the display
        // fit is used and multiplied by the display's aspect ratio.
        if ( bitmapRect.width() < bitmapRect.height() ) {
            if ( Math.max(displayRect.width(), displayRect.height()) < bitmapRect.height() ) {
                float ratio = Math.max((float)displayRect.width(), (float)displayRect.height())/Math.min((float)displayRect.width(), (float)displayRect.height());
                scale = (float)Math.min(fit_rect.width(), fit_rect.height())/Math.max(fit_rect2.width(), fit_rect2.height()) * ratio;
            }
        }

        message = String.format("... CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) -> (%d %d)", scale, width, height, displayRect.width(), displayRect.height(), pageDrawer.width, pageDrawer.height, bitmapRect.width(), bitmapRect.height());
        Log.d(".....", message);

        // In landscape the screen scale shrinks by the display's short-to-long ratio, 1080/1920 =
        // 0.5625.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            screenScale *= Math.min((float)displayRect.width(), (float)displayRect.height()) / Math.max((float)displayRect.width(), (float)displayRect.height());
        }

        message = String.format("CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) (%d) (%d %f)", screenScale, width, height, displayRect.width(), displayRect.height(), pageDrawer.width, pageDrawer.height, pageDrawer.mode, pageDrawer.getVersion(), getVirtualBarHeight());
        Log.d(".....", message);

        // touchScale combines both, so touch pixels divided by it and by saveScale come out in
        // page units.
        canvasScale = scale*captureScale;
        touchScale  = canvasScale*screenScale;
    }

    /**
     * Computes the screen, canvas and touch scales from the display size
     */
    protected void resetMeasureScale1(int width, int height) {

        final Drawable drawable = getDrawable();
        if ( drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 )
            return;
        Rect displayRect = getDisplayRect();
        int screen_width = displayRect.width();
        int screen_height = displayRect.height();
        Configuration config = getResources().getConfiguration();

        float scale = 1.0f;

        // screen Scale
        screenScale = (float)Math.max(screen_width,screen_height) / Math.max(pageDrawer.width,pageDrawer.height);
        float pageRatio = (float)Math.max(pageDrawer.width,pageDrawer.height) / Math.min(pageDrawer.width,pageDrawer.height);
        float ratio = (float)Math.max(screen_width,screen_height) / Math.min(screen_width,screen_height);
        screenScale *= pageRatio/ratio;

        String message = String.format("CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) (%d) (%d %f)", screenScale, width, height, screen_width, screen_height, pageDrawer.width, pageDrawer.height, pageDrawer.mode, pageDrawer.getVersion(), getVirtualBarHeight());
        Log.d(".....", message);

        Bitmap bitmap = pageDrawer.getThumbnail();
        if ( bitmap != null ) {
            Rect bitmapRect = LayoutUtils.getContentRect(bitmap, screen_width, screen_height, true, getContext());
            if ( bitmapRect != null ) {
                Rect screenRect = LayoutUtils.getContentRect(bitmap, width, height, false, getContext());

                message = String.format("CANVAS SCALE MEASURE LANDSCAPE (%d %d) (%d %d) SCREEN (%d %d)", bitmap.getWidth(), bitmap.getHeight(), bitmapRect.width(), bitmapRect.height(), screenRect.width(), screenRect.height());
                Log.d(".....", message);

                // Canvas scale is the short side of the content rect in the view over that in the
                // display.
                scale = (float)Math.min(screenRect.width(), screenRect.height()) / Math.min(bitmapRect.width(), bitmapRect.height());
                Log.d("...............", String.format("...RESET PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d)", screenScale, saveScale, scale , touchScale, screen_width, screen_height));

                if ( bitmap.getWidth() < bitmap.getHeight() )  {
                    if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                        if ( screen_width / (float)screen_height < (float)bitmap.getHeight() / bitmap.getWidth() )
                            scale = (float)Math.min(width, height) / Math.max(screen_width, screen_height);
                        else
                            scale = (float)bitmap.getWidth() / bitmap.getHeight() * scale;
                    } else {
                        scale = (float)Math.max(width, height) / Math.max(screen_width, screen_height);
                    }
                }

                message = String.format("...RESET PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d)", screenScale, saveScale, scale , touchScale, screen_width, screen_height);
            } else {
                message = String.format("...RESET NOT PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d)", screenScale, saveScale, 1f , touchScale, screen_width, screen_height);
            }
            Log.d("...............", message);
        } else {
            Log.d("...............", String.format("...RESET NULL PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d) (%d %d)", screenScale, saveScale, 1f , touchScale, screen_width, screen_height, viewWidth, viewHeight));
            // Without a thumbnail, a landscape view uses view height over width, multiplied by the
            // display aspect when the display is landscape too; a 1920x1080 view on a 1920x1080
            // display gives 0.5625 * 1.778 = 1.0.
            if ( viewWidth > 0 && viewHeight > 0 ) {
                if ( viewWidth > viewHeight ) {
                    scale = viewHeight / (float)viewWidth;
                    if ( screen_width > screen_height )  scale = scale * (screen_width / (float)screen_height);
                }
            }
        }

        canvasScale = captureScale*scale;
        touchScale  = canvasScale*screenScale;

        message = String.format("CANVAS SCALE MEASURE ORIENTATION : %f (%f) (%f) %f %f", getVirtualBarHeight(), canvasScale, scale, screenScale, touchScale);
        Log.d(".....", message);
    }

    /**
     * Computes the screen, canvas and touch scales from the display size and orientation
     */
    protected void resetMeasureScale2(int width, int height) {

        final Drawable drawable = getDrawable();
        if ( drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 )
            return;
        Rect displayRect = getDisplayRect();
        int screen_width = displayRect.width();
        int screen_height = displayRect.height();
        Configuration config = getResources().getConfiguration();

        float scale;

        // screen Scale
        screenScale = (float)Math.max(screen_width,screen_height) / Math.max(pageDrawer.width,pageDrawer.height);
        float pageRatio = (float)Math.max(pageDrawer.width,pageDrawer.height) / Math.min(pageDrawer.width,pageDrawer.height);
        float ratio = (float)Math.max(screen_width,screen_height) / Math.min(screen_width,screen_height);
        screenScale *= pageRatio/ratio;

        String message = String.format("CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) (%d) (%d %f)", screenScale, width, height, screen_width, screen_height, pageDrawer.width, pageDrawer.height, pageDrawer.mode, pageDrawer.getVersion(), getVirtualBarHeight());
        Log.d(".....", message);

        Bitmap bitmap = pageDrawer.getThumbnail();
        if ( bitmap != null ) {
            Rect bitmapRect = LayoutUtils.getContentRect(bitmap, screen_width, screen_height, true, getContext());

            if ( bitmapRect != null ) {
                Rect screenRect;

                if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    screenRect = LayoutUtils.getContentRect(bitmap, width, height, false, getContext());
                } else {
                    screenRect = LayoutUtils.getContentRect(bitmap, width, height, (width <= height), getContext());
                }

                message = String.format("CANVAS SCALE MEASURE LANDSCAPE (%d %d) (%d %d) SCREEN (%d %d)", bitmap.getWidth(), bitmap.getHeight(), bitmapRect.width(), bitmapRect.height(), screenRect.width(), screenRect.height());
                Log.d(".....", message);

                scale = (float)Math.min(screenRect.width(), screenRect.height()) / Math.min(bitmapRect.width(), bitmapRect.height());

                if ( bitmap.getWidth() < bitmap.getHeight() && config.orientation == Configuration.ORIENTATION_LANDSCAPE )  {
                    float scale1 = screen_width / (float)screen_height;
                    float scale2 = (float)bitmap.getHeight() / bitmap.getWidth();
                    if ( scale1 < scale2 ) {
                        scale = (float)Math.min(width, height) / Math.max(screen_width, screen_height);
                    } else
                        scale = scale * ((float)bitmap.getWidth()/bitmap.getHeight());
                }

                Log.d("...............", String.format("...RESET PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d)", screenScale, saveScale, scale , touchScale, screen_width, screen_height));
            } else {
                Log.d("...............", String.format("...RESET NOT PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d)", screenScale, saveScale, 1f , touchScale, screen_width, screen_height));
                scale = 1.0f;
            }
        } else {
            scale = 1.0f;
            Log.d("...............", String.format("...RESET NULL PAGE CANVAS SCALE INITIAL... (%f %f %f %f) (%d %d) (%d %d)", screenScale, saveScale, 1f , touchScale, screen_width, screen_height, viewWidth, viewHeight));
            if ( viewWidth > 0 && viewHeight > 0 ) {
                if ( viewWidth > viewHeight ) {
                    scale = viewHeight / (float)viewWidth;
                    if ( screen_width > screen_height ) {
                        scale = scale * (screen_width / (float)screen_height);
                    }
                }
            }
        }

        canvasScale = captureScale*scale;
        touchScale  = canvasScale*screenScale;

        message = String.format("CANVAS SCALE MEASURE ORIENTATION : %f (%f) (%f) %f %f", getVirtualBarHeight(), canvasScale, scale, screenScale, touchScale);
        Log.d(".....", message);
    }

    /**
     * PAGE RESET
     * Loads the page and rebuilds its paths from the given position
     */
    public void resetPage (PageDraw  page, long nCurrentTime) {

        if ( page == null )     return;
        // Zoom returns to 1 and the pending stroke is replaced before the page switch.
        resetScale();

        drawerReset();

        this.pageDrawer = page;
        Rect rect = getDisplayRect();
        // The scales are computed from the display size.
        resetScreen(page, rect.width(), rect.height());
        version = this.pageDrawer.getFileVersion();
        // paths now refers to the new page's list, and the count follows it.
        paths = this.pageDrawer.shapes;
        nDrawPathCount = paths.size();
        drawerEnd = 0;
        // Anchors the clock at nCurrentTime; redrawAction re-anchors it when the time is positive.
        nDrawingStartPosition = nCurrentTime;
        nDrawingDuration = nCurrentTime;
        undonePosition = 0;

        Log.d("........", String.format("PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));

        resetDraw();

        // redraw
        if ( nCurrentTime > 0 )     redrawAction(System.currentTimeMillis(), nCurrentTime);

        if (  scaleCallback != null )
            SendPagerCallback(MessageCode.END);
    }

    public void resetPage (PageDraw  page, long nCurrentTime, int nWidth, int nHeight) {

        if ( page == null )     return;
        // Runs once for the life of the view; later calls return without effect.
        if ( bResetScaled )     return;

        bResetScaled = true;

        resetScreen(page, nWidth, nHeight);
        resetPage(page, nCurrentTime);
    }

    public void resetScale() {

        Log.d("............", String.format("RESET SCALE %f....", saveScale));

        if ( saveScale != 1.0f ) {
            saveScale = 1.0f;
            scaleInitial();
            invalidate();
        }
    }

    protected void resetScreen(PageDraw page, int nWidth, int nHeight ) {

        // real screen Scale
        this.pageDrawer = page;
        // Long side over long side times the page aspect over the screen aspect reduces to screen
        // short side over page short side, so a 1080x1920 screen with a 1440x2560 page gives 0.75.
        // The value stands only if resetMeasureScale returns early for a missing drawable;
        // otherwise it recomputes screenScale.
        screenScale  = (float)Math.max(nWidth,nHeight) / Math.max(page.width,page.height);
        float scale = (float)Math.max(page.width,page.height) / Math.min(page.width,page.height);
        float ratio = (float)Math.max(nWidth,nHeight) / Math.min(nWidth,nHeight);

        screenScale *= scale/ratio;

        resetMeasureScale(nWidth, nHeight);
        Log.d("...............", String.format("...RESET PAGE CANVAS SCALE INITIAL... (%f) (%f) (%f) %d %d -> %d %d -> %d %d", screenScale, saveScale, touchScale, nWidth, nHeight, page.width, page.height, this.pageDrawer.mode, (int)getVirtualBarHeight()));
    }

    public void setBitmapRecycle(boolean recycle) {
        this.bitmapRecycle = recycle;
    }

    public void setCallbackMenuHandler(Handler handler) {
        commandHandler = handler;
    }

    public void  setCanvas() {
        Point displaySize = getDisplaySize();
        setCanvas(displaySize.x, displaySize.y);
    }

    /**
     * Set up a canvas for its bitmap view
     */
    protected void setCanvas(int nWidth, int nHeight) {

        if ( !bitmapRecycle ) {
            return;
        }

        if ( mBitmap == null ) {
            Log.d(".........", String.format("BITMAP SIZE (%f) %d %d", getVirtualBarHeight(), nWidth, nHeight));
            mBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(Color.TRANSPARENT);       // Transparent canvas
            mDrawable = new Canvas(mBitmap);
        }

        minScale = 0.25f;
        maxScale = 8.0f;
        bLandscape  = (nWidth > nHeight);

        saveScale = 1f;

        // Reset the image
        scaleInitial();

        resetDraw();
        drawerReset();

        Log.d("........", String.format("SETCANVAS : %d %d %d", drawerEnd, undonePosition, redrawPosition));
        drawerEnd = 0;
        // With no targeted entry (-1), onDraw draws nothing until a cursor is set; onSizeChanged
        // sets one right after.
        undonePosition = redrawPosition;
    }

    public void setCanvasScale(float scale) {
    }

    public void setCaptureScale(float scale) {
        captureScale = scale;
    }

    /**
     * Also puts the pending entry back into pen mode with the new colour, taking alpha from the
     * top byte; a transparent colour makes later strokes erase.
     */
    public void setColor(int newColor) {
        if ( penColor != newColor ) {
            penColor = newColor;
            Log.d("............", String.format("PEN COLOR COLOR %s -> %d %f ..........", bErazed?"true":"false", erazeColor, erazeWidth));
        }

        mPaint.setColor(newColor);
        mPaint.setAlpha((newColor & ~0xffffff)>>24);
        currentShape = 0;

        mPathDraw.second.header.mode = 0;
        mPathDraw.second.header.originX = newColor;
    }

    /**
     * Anchors the clock so that now corresponds to nCurrentTime and sets the fixed time to the
     * same value.
     */
    public void setDuration(long nCurrentTime){
        nDrawingStartPosition = System.currentTimeMillis() - nCurrentTime;
        nDrawingDuration = nCurrentTime;
    }

    public void setEditable(boolean bEditable) {
        this.bEditable = bEditable;
    }

    public void setEndTime (int nEndTime) {
       if ( nEndTime <= 0 )      return;
       pageDrawer.setEndTime(nEndTime);
    }

    /**
     * Turns the eraser on once: it saves the pen colour and width, switches to transparent, which
     * selects the clearing paint, and sets the given width. Further calls are ignored until
     * erazeCancel.
     */
    public void setErazeWidth(float width) {
        // Set color for eraser
        Log.d("...............", String.format("ERAZE COLOR: %d %s", erazeColor, bErazed?"true":"false"));
        if ( !bErazed ) {
            erazeColor = penColor;
            erazeWidth = lineWidth;

            bErazed = true;

            setColor(Color.TRANSPARENT);
            setPenWidth(width);

            mPathDraw.second.header.originX = Color.TRANSPARENT;
            erasePaint.setStrokeWidth(getPenWidth(width));
            mPathDraw.second.header.scale = width;
        }
    }

    /**
     * On a change, the pager gets BEGIN under 4096 and END otherwise (dropped under 4352), and the
     * next measure recomputes the scales.
     */
    public void  setLandscape(boolean bLandscape) {
        if ( this.bLandscape != bLandscape ) {
            this.bLandscape = bLandscape;

            if ( scaleCallback != null ) {
                SendPagerCallback((nDrawingAction == 4096) ? MessageCode.BEGIN : MessageCode.END);
            }

            scaleChanged = true;
        }
    }

    public void  setMaxZoom(float maxScale) {
        this.maxScale = maxScale;
    }

    public void  setNavigateBarHeight (int height) {
        // Static, so the value changes the height for every DrawView.
        DEFAULT_NAVIGATE_BAR_HEIGHT = height;
        Log.d(".........", String.format("setNavigateBarHeight : %d", height));
    }


    /**
     * The pending entry stores the width in page units; the paint gets it times screenScale, so 5
     * at 0.75 gives 3.75 px.
     */
    public void setPenWidth(float penWidth){
        if ( lineWidth!= penWidth ) {
            lineWidth = penWidth;
        }
        mPaint.setStrokeWidth(getPenWidth(penWidth));

        mPathDraw.second.header.scale = penWidth;
    }

    public void  setScaleChanged(Handler handler) {
        scaleCallback  = handler;
    }

    public void setScaleChanged(boolean bHorizon)   {
        scaleChanged = bHorizon;
    }

    public void setShape (int shape) {
        currentShape = shape;
        mPathDraw.second.header.mode = shape;
    }

    public void  setStartTime (int nStartTime)      {
        if ( nStartTime < 0 )      return;
        pageDrawer.setStartTime(nStartTime);
    }

    public void setStatusBarHeight (int height) {
        DEFAULT_STATUS_BAR_HEIGHT = height;
    }

    /**
     * Applies an entry that is not a pen stroke. Mode 1 clears the offscreen bitmap when due,
     * creating it if needed; modes 2 and 3 undo or redo at the entry's start and move the cursor;
     * 7, 8 and 9 go to commandHandler, 9 with header.reserved, the page that SelectPage stored; 14
     * replays the eraser path.
     */
    protected void shapeAction (ShapeDocument document, int position, int nPathSize, long nCurrentTime) {
        int nLastPosition = 0;
        switch ( document.header.mode ) {

            case 1:
                {
                    if ( !document.shouldDraw((int)nCurrentTime) )    return;

                    if ( mBitmap == null ) {
                        mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                        mBitmap.eraseColor(Color.TRANSPARENT);       // Transparent canvas
                        mDrawable = new Canvas(mBitmap);
                    }

                    if ( mDrawable != null ) {
                        mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    Log.d(".......", String.format("Mode.CLEAR 7 %d", 7));
                }
                break;

            case 3:
                nLastPosition = document.header.startTime;
                position = Redo(position, nLastPosition, nPathSize);
                undonePosition = position;
                break;

            case 2:
                nLastPosition = document.header.startTime;
                position = Undo(position, nLastPosition, nPathSize);
                undonePosition = position;
                break;

            case 7:
                commandEvent(DRAWING_EVENT, 7, 0, null);
                break;

            case 8:
                commandEvent(DRAWING_EVENT, 8, 0, null);
                break;

            case 9:
                commandEvent(DRAWING_EVENT, 9, document.header.reserved, null);
                break;

            case 14:
                pathDraw(document, position, nCurrentTime);
                break;
        }
    }

    /**
     * Handles touches: drawing while recording with one finger, otherwise
     * zooming, dragging and tapping.
     */
    public boolean touchAction (int nAction, int pointerCount, MotionEvent event) {

        int action  = MotionEventCompat.getActionMasked(event);

        // Under 4096 or 4352, with other than two pointers: three or more feed the scale detector
        // and a gesture entry, and exactly one draws.
        if ( nAction == 4096 && pointerCount != 2 ) {
            if ( pointerCount >= 2 ) {
                mode = NONE;
                bTouchDraw = false;
                mScaleDetector.onTouchEvent(event);
                setImageMatrix(matrix);
                // Only an up commits the gesture entry.
                gesture_matrix(action, matrix);
            } else {
                if ( pointerCount != 1 )    return true;

                bRedrawShape = false;
                // With one pointer the raw action equals the masked one.
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        touch_start(event.getX(), event.getY());
                        return true;
                    // On lift the stroke is committed and drawn, and a new pending pair is made so
                    // that the appended pair is not reused.
                    case MotionEvent.ACTION_UP:
                        touch_up();
                        invalidate();
                        drawerReset();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        touch_move(event.getX(), event.getY());
                        break;
                    default:
                        return true;
                }
            }
            invalidate();
            return true;
        }

        bTouchDraw = false;
        // Outside those actions, multi-touch only zooms.
        if ( nAction != 4096 && pointerCount > 1 ) {
            mScaleDetector.onTouchEvent(event);
            setImageMatrix(matrix);
            invalidate();
            return true;
        }

        float x = 0f;
        float y = 0f;
        if ( pointerCount == 2 && nAction != 4096 ) {
            int pointerIdx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            int pointerId = event.getPointerId(pointerIdx);

            x = MotionEventCompat.getX(event, pointerId);
            y = MotionEventCompat.getY(event, pointerId);
        } else {
            x = event.getX();
            y = event.getY();
        }

        switch (action) {

            // A single-pointer down within 250 ms of the last up becomes DOUBLETAP; the up must
            // then come within 125 ms of that down.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                last.set(new PointF(x, y));
                start.set(last);
                mode = DRAG;
                if ( pointerCount == 1 ) {
                    if ( (System.currentTimeMillis() - startTime) <= MAX_DURATION ) {
                        mode = DOUBLETAP;
                        startTime = System.currentTimeMillis();
                    }
                } else if ( nAction == 4096 ) {
                    if ( pointerCount != 2 ) {
                        gesture_start(x, y);
                    } else if ( (System.currentTimeMillis() - startTime) <= MAX_DURATION ) {
                        mode = DOUBLETAP;
                        startTime = System.currentTimeMillis();
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == DRAG) {
                    // A drag that ended within 3 px of its start counts as a click, and the time
                    // is kept for double-tap detection.
                    int xDiff = (int) Math.abs(x - start.x);
                    int yDiff = (int) Math.abs(y - start.y);
                    if (xDiff < CLICK && yDiff < CLICK)
                        performClick();
                    startTime = System.currentTimeMillis();
                } else if ( mode == DOUBLETAP && (System.currentTimeMillis() - startTime) <= MAX_DURATION / 2 ) {
                    doubleTap(nAction);
                    startTime = 0;
                }

                mode = NONE;

                if ( pointerCount != 1 ) {
                    if ( nAction == 4096 && pointerCount != 2 ) {
                        gesture_end();
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if ( mode == DRAG ) {
                    PointF before = new PointF(x, y);
                    float deltaX = before.x - last.x;
                    float deltaY = before.y - last.y;
                    // A delta is dropped on an axis where the content fits; after moving, the
                    // edge-bounce check runs.
                    float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
                    float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
                    last.set(x, y);
                    dragTranslate(fixTransX, fixTransY);
                    if ( pointerCount == 1 || (nAction == 4096 && pointerCount == 2) ) {
                        BouncePageCheck();
                    } else if ( nAction == 4096 ) {
                        gesture_move(x, y);
                    }
                }
                break;
        }

        setImageMatrix(matrix);
        invalidate();
        return true;
    }

    /**
     * While a stroke is active, the point is mapped to page units as in touch_start and recorded
     * only if new and accepted by event_move; the duration is the time since the previous recorded
     * point. A move without an active stroke starts one.
     */
    public void touch_move(float x, float y) {
        if ( mode == DRAG && bTouchDraw ) {
            long finished = 0;

            if ( nDrawingAction == 4352 )       finished = drawerPrevious;
            else                                finished = System.currentTimeMillis();
            final ShapeRecord shape = new ShapeRecord();
            shape.type = 2;

            // Translate Current Screen Point
            matrix.getValues(matrixValue);
            float transX = matrixValue[Matrix.MTRANS_X];
            float transY = matrixValue[Matrix.MTRANS_Y];

            // With transX 100, saveScale 2 and touchScale 1.5, x = 400 becomes (400 - 100) / 2 /
            // 1.5 = 100.
            shape.startX = ((x-transX) / saveScale / touchScale);
            shape.startY = ((y-transY) / saveScale / touchScale);
            if ( drawerX == shape.startX && drawerY == shape.startY )
                return;
            if ( !event_move(shape.startX, shape.startY) )
                return;
            drawerX = shape.startX;
            drawerY = shape.startY;
            shape.duration = (int)( finished - drawerPrevious );
            mPathDraw.second.shapes.add(shape);

            drawerPrevious = finished;
            return;
        }

        if ( !bTouchDraw )
            touch_start(x, y);
    }

    /**
     * The stroke's start time is drawerDuration + drawerEnd; 2500 ms after the clock origin with
     * drawerEnd 10000 gives 12500.
     */
    public void touch_start(float x, float y) {
        long finished = 0;

        if ( nDrawingAction == 4352 )       finished = nDrawingStartPosition;
        else                                finished = System.currentTimeMillis();
        drawerPrevious = drawerStart = finished;
        drawerDuration = finished - nDrawingStartPosition;

        final ShapeRecord shape = new ShapeRecord();
        shape.type = 0;

        // Translate Current Screen Point
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];

        shape.startX = ((x-transX) / saveScale / touchScale);
        shape.startY = ((y-transY) / saveScale / touchScale);
        Log.d(".............", String.format("TOUCH.. START %f %f -> %f %f -> %f %f", saveScale, touchScale, transX, transY, shape.startX, shape.startY));

        mode = DRAG;
        // mPath receives the point times screenScale, while the record keeps page units.
        event_start(shape.startX, shape.startY);
        shape.duration = 0;
        drawerX = shape.startX;
        drawerY = shape.startY;

        mPathDraw.second.header.startTime = (int)( drawerDuration + drawerEnd );
        mPathDraw.second.header.endTime = 0;
        mPathDraw.second.header.eraseTimeValue = 0;
        mPathDraw.second.header.scale = lineWidth;
        mPathDraw.second.header.originX = penColor;

        bTouchDraw = true;
        mPathDraw.second.shapes.add(shape);
    }

    public void touch_up() {
        if ( mode == DRAG && bTouchDraw ) {
            // A stroke holding only its start record is discarded.
            if ( mPathDraw.second.shapes.size() <= 1 ) {
                bTouchDraw = false;
                DrawerClear();
                return;
            }

            long finished = 0;

            if ( nDrawingAction == 4352 )       finished = drawerPrevious;
            else                                finished = System.currentTimeMillis();
            final ShapeRecord shape = new ShapeRecord();
            shape.type = 1;

            shape.startX = drawerX;
            shape.startY = drawerY;
            shape.duration = (int)( finished - drawerPrevious );
            // endTime is the stroke's length in ms; the live mPath is added into the pair's path,
            // and entries past the cursor go through removeDrawerItems.
            mPathDraw.second.header.endTime = (int)(finished - drawerStart);

            mPathDraw.second.shapes.add(shape);
            mPathDraw.first.addPath(mPath);
            paths.add(mPathDraw);
            bTouchDraw = false;

            // edit record
            removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);
            nDrawPathCount = undonePosition = paths.size();
            return;
        }

        bTouchDraw = false;
    }

    /**
     * Page actions are refused with no entries or when the last entry is already one (7, 8 or 9),
     * so two cannot be stacked.
     */
    public boolean checkPage() {
        if ( this.nDrawPathCount == 0 )  return false;
        int mode = paths.get(this.nDrawPathCount-1).second.header.mode;
        return (mode != 7 && mode != 8 && mode != 9);
    }

    /** Adds a next-page action to the document */
    public boolean NextPage(int nDuration) {
        if ( !checkPage() ) return false;
        // The version field holds a new sequence number.
        DrawAction (7, nDuration, 0, PageDraw.nextSequence(), 0);
        return true;
    }

    /** Adds a clear action for the whole page */
    public void PageClear() {
        if ( threadDrawer !=  null && threadDrawer.isAlive()) {
            threadDrawer.interrupt();
        }
        int nCurrentPosition = getCurrentPosition();
        DrawAction(1, nCurrentPosition, 0, PageDraw.nextSequence(), 0);
        mPath = new Path();
        invalidate();
    }

    /** Stops the drawing thread */
    public void PageClearCancel() {
        if ( threadDrawer !=  null && threadDrawer.isAlive()) {
            threadDrawer.interrupt();
        }
        invalidate();
    }

    /** Replays one recorded point of a shape */
    protected void PathDrawer(ShapeRecord shape) {
        bRedrawShape = true;

        switch ( shape.type ) {
            case 0:
                event_start(shape.startX, shape.startY);
                drawerX = shape.startX;
                drawerY = shape.startY;
                break;

            case 1:
                bTouchDraw = false;
                event_up();
                invalidate();
                break;

            case 2:
                bTouchDraw = true;
                if ( event_move(shape.startX, shape.startY) ) {
                    drawerX = shape.startX;
                    drawerY = shape.startY;
                }
                invalidate();
                break;

            case 4:
            case 10:
                bTouchDraw = false;
                break;

            default:
                break;
        }
    }

    /** Add an action to the list of paths */
    public void DrawAction(int nEvent, int nTime, int nErazeTime, int nOldNColor, int nReserved) {
        Path path = new Path();
        ShapeDocument document = new ShapeDocument(PageDraw.nextSequence());
        document.header.mode = nEvent;
        document.header.version = nOldNColor;
        document.header.startTime = nTime;
        document.header.eraseTimeValue = nErazeTime;
        document.header.reserved = nReserved;

        Pair<Path, ShapeDocument> pair = new Pair<Path,  ShapeDocument>(path, document);
        paths.add(pair);

        if ( nEvent == 1 ) {
            removeDrawerItems(paths.size(), nTime);
        }

        nDrawPathCount = undonePosition = paths.size();
    }

    /**
     * Empties the pending entry in place (records, path, lastIndex) and the live path, keeping its
     * time and colour fields; drawerReset makes a new pair instead.
     */
    public void DrawerClear() {
        mPath.reset();
        // Initialize mPathDraw
        mPathDraw.first.reset();
        mPathDraw.second.header.mode = currentShape;
        mPathDraw.second.shapes.clear();
        mPathDraw.second.lastIndex = 0;
    }

    /** Start the thread to draw the selected shape with message events */
    public void DrawingThread (long nSkipDuration, final boolean bSingle) {

        m_nSkipDuration = nSkipDuration;
        m_bSkipDuration = bSingle;

        threadDrawer = new Thread(new Runnable() {
            @Override
            public void run() {
                final ShapeDocument document = selectDraw;
                long skipDuration = m_nSkipDuration;
                boolean bSingle = m_bSkipDuration;
                threadStart = true;
                long nDelay = 0;
                try {
                    // A negative skip means the entry has not started: the thread waits abs(skip)
                    // - 100 ms first, so -600 waits 500 ms.
                    if ( skipDuration < 0 ) {
                        skipDuration = Math.abs(skipDuration);
                        skipDuration -= DELAY_MILLISECONDS;
                        if ( skipDuration > 0 )   {
                            Thread.sleep(skipDuration);
                            skipDuration = 0;
                        }
                    }

                    if ( document != null ) {
                        if ( bSingle ) {
                            // In single mode the path is rebuilt at once on drawHandler's thread
                            // instead of being sent point by point.
                            drawHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetPath(document.shapes);
                                }
                            });
                        } else {
                            Log.d("............", String.format("THREAD DRAWING %d %d %x", document.header.mode, 14, document.header.originX));
                            // Records are sent back to back until their running duration exceeds
                            // the skip, then the thread sleeps each record's duration after
                            // sending it. With skip 300 and durations 100, 100, 200 and 50, three
                            // records go at once, then 200 ms pass, then the fourth, then 50 ms.
                            for ( ShapeRecord shape : document.shapes ) {

                                Message msg = drawHandler.obtainMessage();
                                msg.obj = shape;
                                msg.what = MessageCode.BEGIN;
                                drawHandler.sendMessage(msg);

                                if ( shape.duration > 0 ) {
                                    nDelay += shape.duration;
                                    if (nDelay > skipDuration) {
                                        Thread.sleep(shape.duration);
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    threadStart = false;
                    if ( document != null ) {
                        drawHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                resetPath(document.shapes);
                                if ( document.header.originX == Color.TRANSPARENT )
                                    DrawerClear();
                            }
                        });
                    }
                    return;
                } finally {
                    threadStart = false;
                    if ( document != null && document.header.originX == Color.TRANSPARENT )
                        drawHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DrawerClear();
                            }
                        });
                    Message msg = drawHandler.obtainMessage();
                    msg.obj = null;
                    msg.what = MessageCode.END;
                    drawHandler.sendMessage(msg);
                }
            }
        });

        threadDrawer.start();
    }

    /**
     * Returns 0 when the time lies within the recorded range, 1 when it lies
     * before the start and -1 otherwise.
     */
    public int  IsBoundary(int nBoundaryMiliSec) {
        if ( nDrawPathCount > 0 ) {
            long  nRight = nBoundaryMiliSec;
            if ( drawerDuration <= nRight && drawerDuration + drawerEnd > nRight )
                return 0;
            if ( drawerDuration >= nRight )
                return 1;
        }
        return -1;
    }

    public int  IsInTimeLine(long nCurrentPos) {
        int nCommand = 0;
        // Without a page the result is 0.
        if ( pageDrawer != null )
            nCommand = pageDrawer.getTimeDelta((int)nCurrentPos);
        return nCommand;
    }

    /**
     * Adds a previous-page action to the document
     */
    public boolean PreviousPage(int nDuration) {
        if ( !checkPage() ) return false;
        DrawAction (8, nDuration, 0, PageDraw.nextSequence(), 0);
        return true;
    }

    /**
     * eraze_check reuses one instance for the records it walks.
     */
    public class Segment {

        public float    startX;
        public float    startY;
        public float    endX;
        public float    endY;

        public Segment() {}
    }

    public abstract class Polygon {

        public ArrayList<Point> points;

        public Polygon() {}

        public abstract void    insertPoint (Point pt, int position);

    }

    /**
     * SCALE LISTENER
     * Zooms the image within the minimum and maximum scale.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float nScale  = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= nScale;
            if (saveScale   > maxScale) {
                saveScale    = maxScale;
                nScale = maxScale / origScale;
            }
            else if (saveScale   < minScale) {
                saveScale    = minScale;
                nScale = minScale / origScale;
            }

            // While the content still fits on an axis, zoom is about the view centre; once it is
            // larger, about the fingers.
            if (origWidth * saveScale  <= viewWidth || origHeight * saveScale  <= viewHeight)
                matrix.postScale(nScale , nScale , viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(nScale , nScale , detector.getFocusX(), detector.getFocusY());

            // line size variation for scaling
            mPaint.setStrokeWidth(getPenWidth(lineWidth));
            fixTrans();

            // notify when the scale crosses the original size
            if ( saveScale > 1.0f && origScale <= 1.0f ) {
                if (  scaleCallback != null )
                    SendPagerCallback(MessageCode.BEGIN);
                return true;
            } else if ( origScale > 1.0f && saveScale <= 1.0f ) {
                if (  scaleCallback != null )
                    SendPagerCallback(MessageCode.END);
                return true;
            }

            return true;
        }
   }

}
