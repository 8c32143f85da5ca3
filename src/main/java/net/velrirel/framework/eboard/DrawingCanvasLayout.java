/*
 * Records pen strokes, view moves and added items on one page as timed entries, and replays them
 * up to any point in time. Touch input is turned into ShapeRecord lists in a working pair
 * (mPathDraw); a finished gesture is appended to paths, which is the page's own shapes list, and
 * undonePosition and nDrawPathCount mark how many entries count as drawn. Replay goes through
 * redrawAction and redrawDuration: they find the entry active at a time and either rebuild paths
 * directly or start DrawingThread. That background thread sleeps for each record's duration and
 * posts work to drawHandler and shapeHandler on the main thread. Callers change state through
 * callbackMessage codes kept in nDrawingAction, which also decides whether times come from the
 * clock or from stored fields.
 */
package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.shape.view.ResizableShapeView;
import app.shape.view.SelectableShapeView;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;
import android.graphics.drawable.Drawable;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import app.file.BitmapUtils;
import app.shape.view.ResizableShapeView;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.controls.ShapeTextView;
import net.velrirel.framework.Shape.ShapeContainer;
import net.velrirel.framework.withnote.ImageNoteView;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.WindowManager;
import app.util.StringUtils;
import org.json.JSONObject;
import android.view.LayoutInflater;
import app.file.LayoutUtils;
import net.velrirel.framework.CommonVariables;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;
import android.content.res.Configuration;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.MotionEventCompat;

/**
 * Holds the view tree inflated in init (background image, drawing canvas, shape overlay) together
 * with the timeline state. Fields are read and written from the main thread and from
 * DrawingThread's runnable without locking.
 */
public class DrawingCanvasLayout  extends FrameLayout {
	/**
	 * Used as the what code of every message sent to commandHandler through commandEvent, for
	 * example by Tap, by redrawAction when the page reports a time jump, and by shapeAction for
	 * page markers 7, 8 and 9.
	 */
	public static int DRAWING_EVENT = 428679;
	/**
	 * Side in pixels of the square single-colour bitmap that defaultBackground(int) creates as a
	 * background when no image is set.
	 */
	public static int DEFAULT_BACKGROUND_IMAGE_SIZE = 512;
	
    public int nSequence = 0;
    /**
     * Entries are pairs of a path (rebuilt in screen pixels during replay) and the ShapeDocument
     * holding the timed records. init and resetPage point this at pageDrawer.shapes, so appending
     * here changes the page itself.
     */
    protected ArrayList<Pair<Path, ShapeDocument>> paths;
    /**
     * Index into paths below which entries are treated as drawn. It is set to paths.size() after
     * each new entry and moved back by Undo and by replay; removeCanvas sets it to -1, and
     * completeDraw returns early when it equals 100.
     */
    protected int undonePosition = 0;
    /**
     * Index of the entry that replay last positioned on, or -1 when none; redrawAction and
     * redrawDuration compare against it to skip repeating the same seek.
     */
    protected int redrawPosition = -1;
    /**
     * Positions collected by SelectShape and emptied by SelectClear.
     */
    protected ArrayList<Integer> groups;

    /**
     * First position passed to SelectShape, or -1 until then and after SelectClear.
     */
    private int selectPosition = -1;
    /**
     * Document that DrawingThread replays; the runnable copies it into a local at start, so
     * changing it later does not affect a running thread.
     */
    private ShapeDocument selectDraw;    
    /**
     * Overlay created by multiLayout that holds item views and receives every translation and
     * scale change; most methods use it without a null check, so multiLayout must have run first.
     */
    ShapeTouchLayout touchManager = null;
    /**
     * Background rectangle fitted to the display in portrait, set by resetMeasureScale.
     * postTranslate does nothing while it is still null.
     */
    public Rect imageContentRect;
    private Rect displayRect;

	protected DrawerImageView backgroundView;
	protected DrawingCanvas canvasView;
	protected FrameLayout mainLayout;
	protected FrameLayout contentLayout;
	protected FrameLayout contentMainLayout;
	protected ProgressBar loadProgress;
	
    protected static float DEFAULT_STATUS_BAR_HEIGHT = 50;
    protected static float DEFAULT_NAVIGATE_BAR_HEIGHT;
    
	/**
	 * Size of the background image after scaleInitial fits it into the view, i.e. the view size
	 * minus the centred margins; drag and zoom bounds compare it, multiplied by saveScale, against
	 * the view size.
	 */
	protected float origWidth;
	protected float origHeight;
	/**
	 * Set from the measure spec in onMeasure; many layout computations divide by these and assume
	 * onMeasure has run.
	 */
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Last size for which scaleInitial ran; onMeasure refits only when the size differs, and
	 * resetScale zeroes both to force a refit.
	 */
	private int oldMeasuredHeight;
	private int oldMeasuredWidth;
	
	/**
	 * True while a stroke or move document is being collected; touch_move starts a new stroke when
	 * it is false.
	 */
	public boolean bTouchDraw = false; 
	/**
	 * Last state code set by callbackMessage. touchAction stores strokes only when the 0x1000 bit
	 * is set, and under 4352 the gesture methods take timestamps from stored fields instead of the
	 * clock.
	 */
	public int nDrawingAction = 0;
	/**
	 * Number of entries that undo, redo and replay consider; most changes set it to paths.size(),
	 * but removals in RedoClear and removeDrawerItems do not touch it.
	 */
	protected int nDrawPathCount = 0;
	/**
	 * Value of undonePosition recorded when a MESSAGE_DRAW arrives under action 257; resetPath
	 * clears the live path only when nDrawPathCount is at most one past it.
	 */
	protected int threadEndPosition = 0;
	
	protected PageDraw pageDrawer;
	/**
	 * Clock time in ms at which the timeline's zero lies; setDuration sets it to now minus a
	 * position so that now minus this field gives the current position.
	 */
	protected long nDrawingStartPosition = 0;
	/**
	 * Current timeline position in ms outside action 4096; getCurrentPosition returns it, and the
	 * item-adding methods store it before shape_ready uses it.
	 */
	protected long nDrawingDuration = 0;
	
	/**
	 * True when the display is wider than tall; it selects the landscape branches in
	 * BackgroundMove, shape_move, BouncePageCheck and the bitmap translate getters.
	 */
	protected boolean bLandscape = false;
	protected int nRotateAngle = 0;
	private boolean bRedrawShape = false;
	/**
	 * Once true, the four-argument resetPage returns at once, so the explicit-size reset runs a
	 * single time per instance.
	 */
	private boolean bResetScaled = false;

	/**
	 * File version of the page; above 1.1, redrawAction first asks the page whether the requested
	 * time falls on a time delta.
	 */
	private float version = 1;
	/**
	 * Current tool code; IsShapeSelected treats 11 and any value from 258 up as item mode, in
	 * which touches are consumed without drawing.
	 */
	private int currentShape = 0;
    private boolean bEditable = false;
	private Context context;
	
	private Thread threadDrawer;
	
	/**
	 * Receives commandEvent messages; while null, commandEvent sends nothing.
	 */
	protected Handler commandHandler;
	/**
	 * Receives pager messages from SendPagerCallback with saveScale as obj; PageClearCancel sets
	 * it to null.
	 */
	private Handler scaleCallback;
	
	public ScaleGestureDetector mScaleDetector;
	/**
	 * Zoom bounds applied in ScaleListener.onScale; setCanvas restores them to 0.5 and 4.
	 */
	private float minScale = 0.5f;
    private float maxScale = 4.0f;
    
    public static final int DELAY_MILLISECONDS = 100;
    
	/**
	 * Both constructors call init, which inflates the layout and builds the first page state.
	 */
	public DrawingCanvasLayout(Context context) {
		super(context); 	
		Log.d("...............", String.format(".....DrawingCanvasLayout: %d", 0));
		init(context);
	}

	public DrawingCanvasLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("...............", String.format("......DrawingCanvasLayout: %d", 1));
		init(context);
	}

	/**
	 * Given to text items through setBridge. Only selectView(View, int) acts: it hands the view to
	 * touchManager, so the view must be a SelectableShapeView or the cast throws.
	 */
	ItemCallback callback = new ItemCallback() {
	@Override
		public boolean IsLastItem(CellTemplate item) {	
			return false;
		}
		
	@Override
		public void setChecked(CellTemplate item, boolean isChecked) {		
		}

	@Override
		public void selectView(View v) {			
		}

	@Override
		public void selectView(View v, int nIndex) {
			touchManager.setShapeView( (SelectableShapeView)v, nIndex);			
		}
	};

    /**
     * Returns the time at which the document's last record ends: the header start plus every
     * record duration, e.g. start 1000 with durations 0, 40 and 60 gives 1100.
     */
    private long getShapeDuration(ShapeDocument shape) {
    	int nTotal = shape.header.startTime;
		for (ShapeRecord record : shape.shapes) {
			nTotal += record.duration;
		}
    	return nTotal;
    }
    /**
     * Creates the touch overlay filling the content layout and links it back to this view; init
     * calls it before the other views are looked up, because later setup and every item method use
     * touchManager.
     */
    private void multiLayout(FrameLayout contentLayout) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                				FrameLayout.LayoutParams.MATCH_PARENT);
		touchManager = new ShapeTouchLayout(getContext());
	    touchManager.setTouchListener( );
	    touchManager.setDrawingTouchView(this);
	    contentLayout.addView(touchManager, params);
    }
        
    /**
     * Values for the mode field: touchAction sets 1 on a finger down (drag), 4 when a second
     * single-finger down follows within 250 ms (double tap candidate), and 0 after the finger
     * lifts.
     */
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int TAP = 3;
    public static final int DOUBLETAP = 4;
    int mode = NONE;
    
    /**
     * last is the previous finger point used for drag deltas; start is the down point, used on
     * release to detect a click (under 3 px of movement on both axes).
     */
    private PointF last = new PointF();
    private PointF start = new PointF();
    
    /**
     * User zoom factor, 1 when unzoomed; onScale keeps it between minScale and maxScale, and touch
     * positions are divided by it to get page coordinates.
     */
    public float saveScale = 1f;
    /**
     * Product of canvasScale and screenScale from resetMeasureScale; touch_start, touch_move and
     * the gesture methods divide by it after removing translation and zoom.
     */
    public float touchScale = 1;
    /**
     * Factor from stored page coordinates to view pixels; event_start, event_move and
     * resetPathDraw multiply record points by it.
     */
    public float screenScale = 1;
    /**
     * captureScale times the content scale computed in resetMeasureScale.
     */
    public float canvasScale = 1;
    public float captureScale = 1;
    
    /**
     * Live path for the stroke being drawn or replayed; mX and mY hold its last point and are
     * shared with reset_start and reset_move.
     */
    private Path mPath;
    private float mX, mY;
    /**
     * With a tolerance of 0 the dx/dy test passes for any real difference, so every point that
     * differs from the last one adds a segment.
     */
    private static final float TOUCH_TOLERANCE = 0f;
    
    /**
     * Working pair that collects the current gesture. When a gesture is stored, this same pair is
     * appended to paths, and drawerReset must then replace it so later input does not alter the
     * stored entry.
     */
    private Pair<Path, ShapeDocument> mPathDraw;
  
    private static final int CLICK = 3;
    private static final int MAX_DURATION = 250;
    private long startTime = 0;
    
    protected float transInitX = 0;
    protected float transInitY = 0;
    
    protected int scaleDummyHeight = 0;
    protected int rotateDummyHeight = 0;
    protected boolean scaleChanged = false;
  
    /**
     * Reused by rotate for the mapped image bounds.
     */
    private RectF rect = new RectF();

    /**
     * Gesture timing: drawerStart is the clock time of the gesture start, drawerPrevious the time
     * of the last record (each record's duration is measured from it), and drawerDuration the
     * start relative to nDrawingStartPosition. drawerEnd is an offset added to new start times and
     * grows when action 4096 is stopped, and drawerRestart holds the arg1 stored by code 256.
     */
    protected long drawerDuration = 0;
    protected long drawerStart = 0;
    protected long drawerEnd = 0;
    protected long drawerRestart = 0;
    protected long drawerPrevious = 0;

    /**
     * True while DrawingThread's runnable is in its body; reset in the catch and finally blocks.
     */
    private boolean threadStart = false;
    private long m_nSkipDuration = 0;
    private boolean m_bSkipDuration = false;

    // Moves and scales the content layout to the position stored in the record.
    private void BackgroundMove(ShapeRecord record) {
    	Log.d(".......", 
    			String.format("..redrawAction BackgroundMove...(%s %s)", 
    			threadStart ? "true" : "false",
    			threadDrawer == null ? "false" : "true"));
    	// The record's extent relative to the page size gives the zoom, and the view-fitted
    	// content size is the base for its offsets. A property is changed only when it differs
    	// from the current value by more than one pixel's worth (1/width of scale, 1 px of
    	// translation), so small rounding differences do not trigger a new layout.
    	boolean bPortrait = origWidth < origHeight;
    	Rect contentRect = new Rect(0, 0, (int) origWidth, (int) origHeight);
    	Rect pageRect = LayoutUtils.fitRectToScreen(contentRect, pageDrawer.width, pageDrawer.height, bPortrait, getContext());
    	Log.d(".......", 
    			String.format("..redrawAction DURATION SHAPE_MOVE... %d (%d %d) -> %f %f %d %d (%d %d)", 
    			record.duration, pageDrawer.width, pageDrawer.height,
    			origWidth, origHeight, pageRect.width(), pageRect.height(),
    			viewWidth, viewHeight));
    	// Zoom factor of the record relative to the page size, the same value for both axes.
    	float scale = record.getScaledExtent(pageDrawer.width, pageDrawer.height);
    	Rect viewRect = LayoutUtils.fitRectToScreen(new Rect(0, 0, (int) origWidth, (int) origHeight), viewWidth, viewHeight, bPortrait,
    			getContext());
    	float width = viewRect.width();
    	float height = viewRect.height();
    	Log.d(".......", 
    			String.format("..redrawAction Contect Resize... %f %f %d %d (%d %d)", 
    			width, height, viewRect.width(), viewRect.height(),
    			viewWidth, viewHeight));
    	// In landscape the record's offsets are stretched by the fitted width/height ratio; in
    	// portrait the ratio is 1.
    	float ratio = bLandscape ? width / height : 1.0f;
    	float transX = record.getStartX(width, viewWidth, scale, ratio);
    	float transY = record.getStartY(height, viewHeight, scale, ratio);
    	if (Math.abs(contentMainLayout.getScaleX() - scale) > 1.0f / width)
    		contentMainLayout.setScaleX(scale);
    	if (Math.abs(contentMainLayout.getScaleY() - scale) > 1.0f / height)
    		contentMainLayout.setScaleY(scale);
    	// The computed offsets are applied at half their value as the root layout's translation.
    	if (Math.abs(contentMainLayout.getTranslationX() - transX / 2) >= 1.0f)
    		contentMainLayout.setTranslationX(transX / 2);
    	if (Math.abs(contentMainLayout.getTranslationY() - transY / 2) >= 1.0f)
    		contentMainLayout.setTranslationY(transY / 2);
    	Log.d(".......", 
    			String.format("..BackgroundMove... %f %f %f %f", 
    			getTranslationX(), getTranslationY(), transX, transY));
    	// matrixValue must already exist here, so this must not run before sharedConstructing.
    	Log.d(".......", 
    			String.format("..redrawAction DURATION SHAPE_MOVE -> %f %f %f -> %f %f", 
    			scale, transX, transY, matrixValue[2], matrixValue[5]));
    	Log.d(".......", 
    			String.format("..redrawAction DURATION SHAPE_MOVE %d (%f %f) -> %f %f %f %f", 
    			record.duration, width, height, origWidth, origHeight,
    			(float) viewWidth, (float) viewHeight));
    	Log.d(".......", 
    			String.format("redrawAction DURATION SHAPE_MOVE %d -> %f %f %f %f", 
    			record.duration, record.startX, record.startY, record.endX, record.endY));
    }
    /**
     * Scale records replay like move records, because each record carries both its extent and its
     * position.
     */
    private void BackgroundScale(ShapeRecord record) {
    	BackgroundMove(record);
    }
	/**
	 * True for tool 11 or any tool code from 258 up; while true, onTouch and touchAction consume
	 * events without drawing, and new items are added to the overlay selected.
	 */
	private boolean IsShapeSelected() {
		return getCurrentShape() == 11 ||
		       getCurrentShape() >= 258;
	}	
	/**
	 * Removes the scale and translation that BackgroundMove put on the root layout; the image
	 * matrix and saveScale are left unchanged.
	 */
	private void ResetScaleLayout() {
		Log.d("........", 
				String.format("ResetScaleLayout : %d %d", 
				backgroundView.getWidth(), backgroundView.getHeight()));
		contentMainLayout.setScaleX(1);
		contentMainLayout.setScaleY(1);
		contentMainLayout.setTranslationX(0);
		contentMainLayout.setTranslationY(0);
	}
	/**
	 * A canvasWidth of 258 marks a text-input document (input_text sets it), which is sent whole
	 * as MESSAGE_DRAW; any other document sends its last record index and total duration as
	 * MESSAGE_SHAPE, and an empty one sends nothing. shapeHandler drops both while threadDrawer is
	 * null.
	 */
	private void ResetShapeDraw(ShapeDocument shape) {
		Message msg;
		if (shape.header.canvasWidth == 258) {
			msg = shapeHandler.obtainMessage();
			msg.obj = shape;
			msg.what = MessageCode.MESSAGE_DRAW;
		} else {
			if (shape.shapes.size() <= 0)
				return;
			// draw up to the last record of the shape
			msg = shapeHandler.obtainMessage();
			msg.what = MessageCode.MESSAGE_SHAPE;
			msg.arg1 = shape.shapes.size() - 1;
			msg.arg2 = (int) getShapeDuration(shape);
			msg.obj = shape;
		}
		shapeHandler.sendMessage(msg);
	}
	/**
	 * Tells the pager MESSAGE_DRAW while zoomed in (saveScale above 1) and MESSAGE_PATH otherwise.
	 */
	private void ResetShapeScale() {
		if (scaleCallback != null)
			SendPagerCallback(saveScale > 1.0f ? MessageCode.MESSAGE_DRAW : MessageCode.MESSAGE_PATH);
	}
	/**
	 * Snaps the root layout to the document's last move or scale record; an empty document leaves
	 * it unchanged.
	 */
	private void ResetShapeScale(ShapeDocument shape) {
		int nSize = shape.shapes.size();
		if (nSize > 0)
			BackgroundMove(shape.shapes.get(nSize - 1));
	}
	/**
	 * Reports a tap to the command handler as DRAWING_EVENT with value TAP.
	 */
	private void Tap() {	
		DrawingCanvasLayout.this.commandEvent(
				DRAWING_EVENT,0, TAP, null);                           
	}
	/**
	 * Decodes a drawable resource and adds it as a new image item (id 0, visibility 0), so it gets
	 * a fresh sequence and is stored in the page.
	 */
	private void addImageItem(int nResId, long nDuration) {
		addImageItem(BitmapFactory.decodeResource(getResources(), nResId), 0, 0, nDuration);
	}
	/**
	 * Adds a 48x48 highlight icon as an unselected overlay item with shape type 256 and moves it
	 * to the given point.
	 */
	private void addPointer(float x, float y) {
		ImageView view = new ImageView(getContext());
		view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_recorder_highlight));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
		ResizableShapeView pointerView = new ResizableShapeView(getContext());
		pointerView.setShapeType(256);
		pointerView.setLayoutParams(params);
		pointerView.setContentView(view);
		touchManager.addWrapper(pointerView, false);
		pointerView.setPosition(x, y);
	}
	/**
	 * Fills a new DEFAULT_BACKGROUND_IMAGE_SIZE square ARGB bitmap with the colour.
	 */
	private Bitmap defaultBackground(int nColor) {
		int nSize = DEFAULT_BACKGROUND_IMAGE_SIZE;
		Bitmap bitmap = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(nColor);
		Log.d("...............", String.format(".....defaultBackground: %d", nColor));
		return bitmap;
	}
	/**
	 * Seek counterpart of a move or scale replay: applies one chosen record directly.
	 */
	private void drawAction(ShapeRecord record) {
		Log.d("...........", String.format("SHAPE UNDO REDO -> ACTION (%d)", 0));
		BackgroundMove(record);
	}
	// Number of records up to the end of the last drawn path.
	private int drawCount() {
		int nCount = 0;
		// With no drawn paths the count is 0. Otherwise it is the last drawn path's totalCount
		// (its base plus its record count).
		if (nDrawPathCount > 0) {
			// totalCount is computed by resetDraw as the running base count plus the entry's own
			// record count.
			ShapeDocument shape = paths.get(nDrawPathCount - 1).second;
			nCount = shape.totalCount;
		}
		return nCount;
	}
	
	/**
	 * Cached copy of the nine matrix values; code refreshes it with getValues before most reads,
	 * and index 2 and 5 are the x and y translation. The getters getMatrixX, getTransX and their Y
	 * forms return the cached values.
	 */
	private float[] matrixValue;

    /**
     * Starts a fresh working pair with a new sequence, copying the current tool, pen width (stored
     * in header.scale) and pen colour (stored in header.originX). The previous pair object stays
     * in paths if it was stored.
     */
    private void drawerReset() {
    	mPath = new Path();
    	mPathDraw = new Pair<Path, ShapeDocument>(mPath, new ShapeDocument(PageDraw.nextSequence()));	
    	mPathDraw.second.header.mode = currentShape;	
    	mPathDraw.second.header.scale = canvasView.lineWidth;
    	mPathDraw.second.header.originX = canvasView.penColor;		
    }

    /**
     * Closes a multi-finger gesture when a finger lifts (6 is the pointer-up action). The gesture
     * is stored with a type 4 end record at the last drawer point only when it already holds more
     * than one record; otherwise the working pair is cleared.
     */
    private void gesture_matrix(int nMotion, Matrix mixed) { 
    	// Under action 4352 the end time equals drawerPrevious, so the end record's duration is 0.
    	long nTime = nDrawingAction == 4352 ?
    			    						 drawerPrevious : System.currentTimeMillis();       
    	ShapeRecord record = new ShapeRecord();
    	record.type = 4;
    	record.startX = drawerX;
    	record.startY = drawerY;	
	    record.duration = (int)(nTime - drawerPrevious);    	
	   	if (nMotion == MotionEvent.ACTION_UP ||
			nMotion == 6 /*MotionEvent.ACTION_POINTER_UP*/) {
			if (mPathDraw.second.shapes.size() > 1) {
				mPathDraw.second.header.endTime = (int)(nTime - drawerStart);
   	            mPathDraw.second.shapes.add(record);
   	            mPathDraw.first.addPath(mPath);
   	            paths.add(mPathDraw);
   	            Log.d("...........", 
   	   		           String.format("2PATH COUNT : (%d)", paths.size()));
    	        // Handles the undone entries before the new one and moves undonePosition to the
    	        // end, then both counters are set to the new size.
    	        removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);
    	        nDrawPathCount = undonePosition = paths.size();
    	        // A new working pair is needed because the stored one now belongs to paths.
    	        drawerReset();
			} else
				DrawerClear();

 	        Log.d("...........", 
   		           String.format("GESTURE MIX END -> %d -> %d %d -> (%d) -> %d", 
   		        	mPathDraw.second.header.mode,		   		        		      
   		        	mPathDraw.second.header.startTime, mPathDraw.second.header.endTime,   	        	
   		        	mPathDraw.second.shapes.size(), paths.size()));
		}
 		
    }

 
    /**
     * Page coordinates are scaled to view pixels, then a quadratic segment runs from the last
     * point, with it as control point, to the midpoint, which smooths the stroke. Example: last
     * (0,0) and new (10,4) give quadTo(0,0,5,2). Returns true for an identical point, where
     * nothing is added, and when a segment is added.
     */
    private boolean event_move(float xCoord, float yCoord) {
    	xCoord *= screenScale;
    	yCoord *= screenScale;

    	if ( mX == xCoord && mY == yCoord)
    		return true;
    	boolean bResult = false;
    	
        float dx = Math.abs(xCoord - mX);
        float dy = Math.abs(yCoord - mY);
            
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (xCoord + mX)/2, (yCoord + mY)/2);
            mX = xCoord;
            mY = yCoord;
            bResult = true;
        }
        return bResult;
    }
    /**
     * A working document with pen colour 0, or a canvas pen colour of 0, is discarded instead of
     * kept. The last point is reset so the next stroke starts fresh.
     */
    private void event_up() {
    	if (mPathDraw.second.header.originX == 0 ||
    		canvasView.penColor == 0) {
	    	Log.d(".....", 
	    				String.format("EVENT UP ... : %x %x %x", 
	    					mPathDraw.second.header.originX, canvasView.penColor, 0)); 
    	    DrawerClear();
    	}
   	    mX = 0;
   	    mY = 0;
    }
    /**
     * Starts the live path at the scaled point; the last point becomes this point so the first
     * move segment begins here.
     */
    private void event_start(float xCoord, float yCoord) {
    	xCoord *= screenScale;
    	yCoord *= screenScale;
    	Log.d("...........", 
    			String.format("EVENT DRAW SCALE : %f -> %f %f -> %d %d", 
    			screenScale, saveScale, canvasScale,
    			viewWidth, viewHeight)); 
       	mPath.reset();
    	mPath.moveTo(xCoord, yCoord);
        mX = xCoord;
        mY = yCoord;
    }   
    /**
     * A portrait image taller than the view fits by height, anything else by width. Example: view
     * 1080x1920 and image 1080x2400 give 1920/2400 = 0.8.
     */
    private float getContentImageScale() {
    	if (origWidth < origHeight && viewHeight < origHeight)
    		return viewHeight / origHeight;
    	return viewWidth / origWidth;
    }
    // Top-left point that centers an item of the given size in the display.
    private Point getDisplayPoint(int nWidth, int nHeight) {
    	// Centred against the whole display, not this view. Example: display 1080x1920 and an item
    	// 400x120 give (340, 900).
    	Rect rect = getDisplayRect();
    	Point pt = new Point();
    	pt.x = (rect.width() - nWidth) / 2;
    	pt.y = (rect.height() - nHeight) / 2;
    	return pt;
    }
    // Replays the records of the shape up to the given time.
    private void pathDraw(ShapeDocument shape, int nIndex, long nTime) {
    	// The running total starts at the header start and grows by each record's duration; the
    	// first record whose total exceeds nTime stops the loop. Example: start 1000, durations 0,
    	// 50 and 50, time 1060 apply the first two records only.
    	int nTotal = shape.header.startTime;
    	for (ShapeRecord record : shape.shapes) {
    		nTotal += record.duration;
    		if (nTotal > nTime)
    			break;
    		switch (record.type) {
    		case 0:
    			event_start(record.startX, record.startY);
    			break;
    		case 1:
    			event_up();
    			break;
    		case 2:
    			event_move(record.startX, record.startY);
    			break;
    		}
    	}
    }
    /**
     * Applies the same shift to the image matrix and to the overlay so both stay aligned; nothing
     * happens before resetMeasureScale has set imageContentRect.
     */
    private void postTranslate(float dx, float dy) {
    	if (imageContentRect == null)
    		return;
    	matrix.postTranslate(dx, dy);
    	touchManager.setTranslate(dx, dy);
    	Log.d("...............", 
    			String.format("...postTranslate: %d -> %f %f", 
    			contentMainLayout.getChildCount(), dx, dy));
    }
    protected Matrix matrix;
    /**
     * Last recorded point in page coordinates; end records copy it, and getDrawCanvasX/Y return it
     * times saveScale.
     */
    private float drawerX, drawerY;
	/**
	 * Main-thread receiver for DrawingThread. Nothing is done while threadDrawer is null;
	 * MESSAGE_DRAW advances undonePosition (or, under action 257, records it in threadEndPosition)
	 * and redraws, and any other what is passed to PathDrawer with obj as a ShapeRecord. Runnables
	 * posted to this handler run directly and skip handleMessage.
	 */
	final Handler drawHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {			
			if (threadDrawer != null)
				if (msg.what == MessageCode.MESSAGE_DRAW) { 	
				if (nDrawingAction != 257) 
					undonePosition++;
				else threadEndPosition = undonePosition;
				canvasView.invalidate();						
			} else PathDrawer((ShapeRecord)msg.obj);
			
		}
	};
	/**
	 * Applies item (overlay) replay on the main thread and drops everything while threadDrawer is
	 * null. MESSAGE_SHAPE with arg1 above 0 and within range draws that one record at time arg2;
	 * with arg1 0 or out of range the whole document is applied up to arg2. MESSAGE_PATH draws obj
	 * as one record using arg1, arg2 and drawerEnd.
	 */
	final Handler shapeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (threadDrawer != null) {
				int what = msg.what;
				if (what == MessageCode.MESSAGE_DRAW) {
					touchManager.shapeAction((ShapeDocument) msg.obj, true);
				} else {
					if (what == MessageCode.MESSAGE_SHAPE && msg.obj != null) {
						ShapeDocument shape = (ShapeDocument) msg.obj;
						if (msg.arg1 > 0 && shape.shapes.size() > msg.arg1) {
							ShapeRecord record = shape.shapes.get(msg.arg1);
							touchManager.drawShapeAction(record, shape.header.canvasWidth, shape.header.version, msg.arg2);
							return;
						}
						touchManager.shapeAction((ShapeDocument) msg.obj, msg.arg2);
						return;
					}
					if (msg.what == MessageCode.MESSAGE_PATH) {
						Log.d("...........", 
								String.format("drawShapeAction -> PATH (%d) (%d)", msg.arg1, msg.arg2));
						touchManager.drawShapeAction((ShapeRecord) msg.obj, msg.arg1, msg.arg2, getDuration());
					}
				}
			}
		}
	};
	
    /**
     * Called after a new entry is appended (nEndPosition is the new size) to deal with undone
     * entries from undonePosition up to, but not including, the new one. Under 4096 each
     * non-marker among them gets its erase time set to nStartPosition; under 4352 they are
     * removed, walking backwards so earlier indices stay valid. Example: size 6 and undonePosition
     * 3 mark or remove indices 3 and 4.
     */
    private void removeDrawerItems(int nEndPosition, int nStartPosition) {
    	if (nDrawingAction == 4096) {			        	
   		 	int nStartNum = Math.max(undonePosition, 0);
     		for (int nNum = nStartNum; nNum < nEndPosition - 1; nNum++) {
		 	    ShapeDocument shape = paths.get(nNum).second;
			    if (shape.header.mode != 2 &&
			        shape.header.mode != 3) {
			        shape.setEraseActive(true, nStartPosition);   
			    }
		 	}
	    } else if (nDrawingAction == 4352) {
	    	for (int nNum = nEndPosition - 2; nNum >= Math.max(undonePosition, 0); nNum--) {
	    		paths.remove(nNum);
	    		Log.d("...........", 
	    				String.format("-1PATH COUNT : (%d)", paths.size()));
	    	}
	 	} 
    	// Callers that removed entries reset both counters to paths.size() right after.
    	undonePosition = nEndPosition;
   }
    /**
     * Reapplies saveScale about the view centre, empties the overlay, then re-adds the page's
     * stored items; removal must come first so items are not added twice.
     */
    private void resetContents() {
    	setContentScale(saveScale, saveScale, viewWidth / 2, viewHeight / 2);
    	touchManager.resetShapeContents();
    	touchManager.removeAllViews();
    	resetContents(pageDrawer);
    	touchManager.resetContents(pageDrawer);
    }
    /**
     * Rebuilds the live path from nothing by feeding records through the event methods, so points
     * are scaled by screenScale; only types 0 (start), 1 (up) and 2 (move) affect the path.
     */
    private void resetPath(ArrayList<ShapeRecord> records) {
    	mPath = new Path();
    	for (ShapeRecord record : records) {
    		switch (record.type) {
    		case 0:
    			event_start(record.startX, record.startY);
    			break;
    		case 1:
    			event_up();
    			break;
    		case 2:
    			event_move(record.startX, record.startY);
    			break;
    		}
    	}
    }
    // Rebuilds the path of the pair with its records scaled by the given factor.
    private void resetPathDraw(Pair<Path, ShapeDocument> pair, float scale) {
    	// reset_start and reset_move share mX and mY with the live path, so a move before any
    	// start continues from whatever point was last set.
    	for (ShapeRecord record : pair.second.shapes) {
    		switch (record.type) {
    		case 0:
    			reset_start(record.startX * scale, record.startY * scale, pair.first);
    			break;
    		case 1:
    			reset_up(pair.first);
    			break;
    		case 2:
    			reset_move(record.startX * scale, record.startY * scale, pair.first);
    			break;
    		}
    	}
    }
    /**
     * Same smoothing as event_move, but on the given path, with points already scaled and no
     * duplicate check.
     */
    private boolean reset_move(float xCoord, float yCoord, Path path) {
        float dx = Math.abs(xCoord - mX);
        float dy = Math.abs(yCoord - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (xCoord + mX)/2, (yCoord + mY)/2);
            mX = xCoord;
            mY = yCoord;
            return true;
        }
        return false;
    }
    private void reset_start(float xCoord, float yCoord, Path path) {
    	path.reset();
    	path.moveTo(xCoord, yCoord);
    	mX = xCoord;
    	mY = yCoord;
    }
    /**
     * Up records leave the path unchanged.
     */
    private void reset_up(Path path) {
    }

	
	
	/**
	 * Runs 100 ms later on this thread's looper: the overlay reloads at nDrawingDuration and
	 * replay resynchronises to that position using the current clock.
	 */
	private void rotateContents()
	{
		Handler handler = new Handler();
		handler.postDelayed( new Runnable() {
			@Override
			public void run()
			{
				touchManager.reloadContents( nDrawingDuration );
				redrawAction(System.currentTimeMillis(), nDrawingDuration );
			}
		}, 100 );
	}
	
	/**
	 * Needs backgroundView already found, so init calls it last. The image view uses MATRIX scale
	 * type, so the matrix passed to setImageMatrix decides where the background is drawn.
	 */
	private void sharedConstructing( Context context )
	{
		super.setClickable(true); 

		this.context = context;
		matrix = new Matrix();
        
		matrixValue = new float[9];
		
		
		mScaleDetector = new ScaleGestureDetector( context, new ScaleListener());
		
		backgroundView.setImageMatrix(matrix);
    	backgroundView.setScaleType(ImageView.ScaleType.MATRIX);
    	
    	setOnTouchListener( new OnTouchListener()
		{
			@Override
			public boolean onTouch( View arg0, MotionEvent event )
			{
				// While an item tool is active, touches are consumed here and never reach
				// touchAction.
				if ( IsShapeSelected() ) return true;
				
				int nPointerCount = event.getPointerCount();
				// Only bit 0x1000 of the action is passed, so 4096 and 4352 (0x1100) both arrive
				// as 4096; the pointer count is passed as the touch mode.
				int nAction = nDrawingAction & 0x1000;
				Log.d("......", String.format("touchAction %d", nAction));
				return touchAction( nAction, nPointerCount, event );
			}
		});
	}


	/**
	 * Fits the background into the view while keeping its aspect ratio, centres it, and replaces
	 * the matrix, which also drops any zoom. Example: view 1080x1920 and a 512x512 drawable give
	 * scale min(2.109, 3.75) = 2.109, vertical margin (1920 - 1080)/2 = 420 and
	 * origWidth/origHeight 1080x1080. Returns without change when there is no drawable or it has
	 * zero size.
	 */
	private void scaleInitial()
	{
    	float scale = 0;
    	Drawable drawable = getDrawable();
    	
		if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) 
		{
			return;     // nothing to draw (empty bounds)
	    }
		
		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();
	
		scale = Math.min( (float) viewWidth / (float) bmWidth, (float) viewHeight / (float) bmHeight);
		matrix.setScale( scale, scale );
		
		float redundantYSpace = ( viewHeight - ( scale * bmHeight ) );
		float redundantXSpace = ( viewWidth  - ( scale * bmWidth  ) );
		
        redundantYSpace /= 2;
        redundantXSpace /= 2;
        
        matrix.postTranslate( redundantXSpace, redundantYSpace );
        
        origWidth  = viewWidth  - ( 2 * redundantXSpace );
        origHeight = viewHeight - ( 2 * redundantYSpace );
				
		backgroundView.setImageMatrix(matrix);
		
		matrix.getValues(matrixValue);

		Log.d(".......", String.format("2RESET MEASURE SCALE : %d %d -> %f %f", viewWidth, viewHeight, origWidth, origHeight ));

		// The page scales depend on the view size, so they are recomputed after each refit.
		resetMeasureScale( viewWidth, viewHeight );
		
		touchManager.setScale( 1.0f, 1.0f );
	}

    
	/**
	 * Only at zoom 1 or below: sends PAGE_BOUNCE when the image's x translation sits at the edge.
	 * Example in portrait at saveScale 1: (w*1 - w) + trans leaves trans, so any translation of
	 * 0.1 or less triggers it. Returns false only when zoomed in.
	 */
	protected boolean BouncePageCheck()
	{
		if ( saveScale > 1.0f ) return false;
		
		matrix.getValues(matrixValue);
		boolean bSendBounce = false;
		
		if ( bLandscape )
		{
			Drawable drawable = getDrawable();
			float fRatio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();

			float	trans = matrixValue[Matrix.MTRANS_X];
			if ( ( ( getHeight() / fRatio * saveScale - getWidth() ) + trans <= 0.1 ) || trans == 0 )
				bSendBounce = true;
				
		}else
		{
			float trans = matrixValue[Matrix.MTRANS_X];
			if ( ( getWidth() * saveScale - getWidth() ) + trans <= 0.1 || trans == 0 )
				bSendBounce = true;
		}
			

		if ( bSendBounce == true )
		{
			SendPagerCallback( MessageCode.PAGE_BOUNCE );
			return true;
		}
			
		
		return true;
	}
		
	public boolean BounceReleaseCheck()
	{
		Log.d("................", String.format("BOUNCE UP READY -> %f", saveScale ) );	
		return false;		
	}


	/**
	 * Empties the working pair in place (same objects) and resets its mode to the current tool;
	 * colour and width stay as they were.
	 */
	public void DrawerClear()
	{
		mPath.reset();
		mPathDraw.first.reset();
		
		mPathDraw.second.header.mode = currentShape;
		mPathDraw.second.shapes.clear();
		mPathDraw.second.lastIndex = 0;
		mPathDraw.second.header.version = 0;		
	}
	
	/**
	 * Prepares one entry during replay. First the tracked time window is widened: the first entry
	 * sets drawerDuration and drawerEnd, an earlier start lowers drawerDuration, otherwise a later
	 * end raises drawerEnd. Example: window start 2000 and drawerEnd 500, with entry start 2300
	 * and length 400, give drawerEnd = 2700 - 2000 = 700. Then the mode decides what is rebuilt or
	 * applied, and lastIndex becomes the record count.
	 */
	private void setPathDraw( Pair<Path, ShapeDocument> path )
	{
		int nUndone2 = undonePosition;
		int nPathCount2 = nDrawPathCount;
		float scale = screenScale;
		
		path.first.reset(); 
		
		if ( drawerDuration == 0 )
		{
			drawerDuration 	= path.second.header.startTime;
			drawerEnd		= path.second.header.endTime;
		}else // 시작, 종료 시간 조절 
		{
			if ( drawerDuration > path.second.header.startTime ) 
			{
				drawerDuration 	= path.second.header.startTime;
			}
			else if ( drawerEnd < path.second.header.startTime + path.second.header.endTime )
			{
				drawerEnd = path.second.header.startTime + path.second.header.endTime - drawerDuration;
			}
		}
		
		// Mode 0 and 14 rebuild the path, 1 clears the canvas, 2 and 3 undo and redo from the
		// saved positions, 11 applies to the overlay, and 4 and 5 snap the view to the last
		// record.
		if ( path.second.header.mode == 0 )
		{
			resetPathDraw( path, scale );
		}else if ( path.second.header.mode == 1 )
		{
			canvasView.clearCanvas( viewWidth, viewHeight );

			Log.d(".......", String.format("Mode.CLEAR %d", 5 ));
			
			path.second.lastIndex = 0;
		}else if ( path.second.header.mode == 2 )
		{
			Undo( nUndone2, path.second.header.startTime, nPathCount2 );
		}else if ( path.second.header.mode == 3 )
		{
			Redo( nUndone2, path.second.header.startTime, nPathCount2 );
		}else if ( path.second.header.mode == 14 )
		{
			resetPathDraw( path, scale );
		}else if ( path.second.header.mode == 11 )
		{
			touchManager.shapeAction( path.second, false );
			
		}else if ( path.second.header.mode == 4 || path.second.header.mode == 5 )
		{
			ResetShapeScale( path.second );
			
		}else if (path.second.header.mode == 11 )
		{
			ResetShapeDraw( path.second );
		}else
		{
			if ( path.second.header.originX == 0 )
				DrawerClear();
		}

		if ( path.second.shapes.size() > 0 ) 
		{
			path.second.lastIndex = 0 + path.second.shapes.size();
		}else
		{
			path.second.lastIndex = 0;
		}
	}

	/**
	 * Closes a two-finger move document started by shape_start. With one record or fewer it is
	 * discarded; otherwise its end time is stored relative to drawerStart (under 4352 the last
	 * record time is used instead of the clock), it is appended, and the counters move to the new
	 * size.
	 */
	private void shape_end()
	{
		if ( mPathDraw.second.shapes.size() <= 1 )
		{
			bTouchDraw = false;
			DrawerClear();
			return;
		}
		
		long lCurrent = System.currentTimeMillis();
		
		if ( nDrawingAction == 4352 )
		{
			lCurrent = drawerPrevious;
		}
		
		mPathDraw.second.header.endTime = (int)( lCurrent - drawerStart ); 
		paths.add( mPathDraw );
		Log.d("...........", String.format("3PATH COUNT : (%d)", paths.size() ));
		Log.d("...........", String.format("SHAPE END -> %d -> %d %d -> (%d) -> %d", 
				mPathDraw.second.header.mode,
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size(), 
				paths.size() ) );

		bTouchDraw = false;
		sendSignal();
		drawerReset();

		undonePosition = paths.size();
		nDrawPathCount = undonePosition;
	}
	
	/**
	 * Stores the view position as a type 2 record. The start is the translation minus half the
	 * margins, giving the content origin; in landscape it is scaled by height/width; the end adds
	 * the page size times scale. Example: view 1080x1920, content 1080x1080 and translation
	 * (0,420) give start (0,0); at scale 2 with page 1080x2340 the end is (2160,4680).
	 */
	private void shape_move( float x, float y, float scale )
	{
		long lCurrent = System.currentTimeMillis();
		
		if ( nDrawingAction == 4352 )
		{
			lCurrent = drawerPrevious;
		}
		
		float	height 		= origHeight;
		float 	width  		= origWidth;
		ShapeRecord move	= new ShapeRecord();
		
		move.type = 2;
		move.startX = x - ( viewWidth  - width  ) / 2.0f;	// get position with saved scale
		move.startY = y - ( viewHeight - height ) / 2.0f;

		if ( bLandscape )
		{
			float fRatio = height / width; 
			move.startX = move.startX * fRatio;
			move.startY = move.startY * fRatio;			
		}
		
		move.endX = move.startX + pageDrawer.width * scale;
		move.endY = move.startY + pageDrawer.height * scale;
			
		move.duration = (int)(lCurrent - drawerPrevious );

		mPathDraw.second.shapes.add( move );			
		drawerPrevious = lCurrent;
	}
	
	/**
	 * Starts a type-11 document for a newly added item, placed 100 ms before the current position
	 * when that is above 100 (5000 gives 4900). setDuration re-bases the clock on that position;
	 * the header version carries the item's sequence.
	 */
	private void shape_ready( int mode, int ver )
	{
		if ( nDrawingDuration > 100 )
			nDrawingDuration -= 100;
		
		setDuration( nDrawingDuration );
		
		drawerEnd = 0;
		mPathDraw.second.shapes.clear();
		mPathDraw.second.header.mode = mode;
		mPathDraw.second.header.startTime = (int)nDrawingDuration;
		mPathDraw.second.header.endTime = 0;
		mPathDraw.second.header.eraseTimeValue = 0;
		mPathDraw.second.header.version = ver;
		Log.d("...........", String.format("SHAPE START -> %d -> %d %d -> (%d)", 
				mPathDraw.second.header.mode, 
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size() ) );
	}
	
	/**
	 * Stores a one-record mode 4 document for the zoom after a double tap; it is appended at once,
	 * and the counters and working pair are reset as after any stored gesture. Under 4352 the
	 * clock is replaced by nDrawingStartPosition.
	 */
	private void shape_scale( float scale )
	{
		long lCurrent = System.currentTimeMillis();
		if ( nDrawingAction == 4352 )
		{
			lCurrent = nDrawingStartPosition;
		}
		
		drawerStart = drawerPrevious = lCurrent;
		drawerDuration = lCurrent - nDrawingStartPosition;
		
		mPathDraw.second.shapes.clear();
		mPathDraw.second.header.mode = 4;
		mPathDraw.second.header.startTime = (int)drawerStart;
		mPathDraw.second.header.eraseTimeValue = 0;
		mPathDraw.second.header.endTime = 0;
		mPathDraw.second.header.version = PageDraw.nextSequence();

		matrix.getValues(matrixValue);
		float posX = matrixValue[Matrix.MTRANS_X];
		float posY = matrixValue[Matrix.MTRANS_Y];
		
		float	height 	 = origHeight;
		float 	width   = origWidth;
		ShapeRecord move	= new ShapeRecord();
		
		move.type = 2;

		move.startX = posX - ( viewWidth  - width  ) / 2.0f;
		move.startY = posY - ( viewHeight - height ) / 2.0f;
		move.endX = move.startX + pageDrawer.width * scale;
		move.endY = move.startY + pageDrawer.height * scale;
		
		move.duration = 0;

		mPathDraw.second.shapes.add( move );			
		
		paths.add( mPathDraw );
		Log.d("...........", String.format("4PATH COUNT : (%d)", paths.size() ));
		Log.d("...........", String.format("SHAPE SCALE END -> %d -> %d %d -> (%d) -> %d", 
				mPathDraw.second.header.mode,
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size(), 
				paths.size() ) );
		
		Log.d("...........", String.format("SHAPE SCALE END (%f) -> %d -> %f %f -> (%f %f)", 
				saveScale,
				mPathDraw.second.header.mode, 
				move.startX, move.startY, 
				move.endX, move.endY) );

		bTouchDraw = false;
		sendSignal();
		drawerReset();

		undonePosition = paths.size();
		nDrawPathCount = undonePosition;
		
	}
	
	/**
	 * Starts a move document whose start time is relative to the timeline plus the drawerEnd
	 * offset, and adds the current view position as its first record from the cached matrixValue.
	 * Under 4352 the clock is replaced by nDrawingStartPosition, giving a drawerDuration of 0.
	 */
	private void shape_start( int mode )
	{
		long lCurrent = System.currentTimeMillis();
		
		if ( nDrawingAction == 4352 )
		{
			lCurrent = nDrawingStartPosition;
		}

		drawerStart = drawerPrevious = lCurrent;
		drawerDuration = lCurrent - nDrawingStartPosition;
		
		mPathDraw.second.shapes.clear();
		mPathDraw.second.header.mode = mode;
		mPathDraw.second.header.startTime = (int)( drawerDuration + drawerEnd );
		mPathDraw.second.header.endTime = 0;
		mPathDraw.second.header.eraseTimeValue = 0;

		bTouchDraw = true;
		shape_move( matrixValue[ Matrix.MTRANS_X ], matrixValue[ Matrix.MTRANS_Y ], saveScale );		
		Log.d("...........", String.format("SHAPE START -> %d -> %d %d -> (%d)", 
				mPathDraw.second.header.mode, 
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size() ) );

	}

	/**
	 * Appends a marker entry with an empty path: mode is the action code, version the level,
	 * startTime the given start, eraseTimeValue the given end and reserved the type. Callers use 1
	 * (clear), 2 and 3 (undo, redo), 7 to 9 (page moves) and 11 (selection). Only code 1 handles
	 * undone entries first; all codes leave both counters at the new size.
	 */
	public void DrawAction(int nDrawingAction, int nStartTime, int nEndTime, int shapeLevel, int shapeType)
	{
		Path mPathRedraw = new Path();
		ShapeDocument pageDraw;

		pageDraw = new ShapeDocument( PageDraw.nextSequence() );
		pageDraw.header.mode = nDrawingAction;
		pageDraw.header.version = shapeLevel;
		pageDraw.header.startTime = nStartTime;
		pageDraw.header.eraseTimeValue = nEndTime;
		pageDraw.header.reserved = shapeType;

		
		Pair<Path, ShapeDocument> mPath = new Pair<>(mPathRedraw, pageDraw);
		paths.add(mPath);
		
		Log.d("...........", String.format("5PATH COUNT : (%d)", paths.size() ));
		
		
		if ( nDrawingAction == 1 )
		{
			removeDrawerItems( paths.size(), nStartTime );
		}
		
		nDrawPathCount = undonePosition = paths.size();

		Log.d("...........", String.format("DRAWACTION END -> %d -> %d %d -> (%d) -> %d", 
				mPathDraw.second.header.mode,
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size(), 
				paths.size() ) );
	}
    
	/**
	 * Replays selectDraw on a new background thread; the skip values go through fields because the
	 * runnable reads them when it starts. It does not stop an earlier thread, so callers interrupt
	 * it first. Sleeping starts only once the summed durations pass the skip. Example: skip 300
	 * and durations 100, 100, 150, 100 post the first two at once, then sleep 150 before the
	 * third.
	 */
	public void DrawingThread(long nSkip, boolean bSkip) {
		
		m_nSkipDuration = nSkip;
		m_bSkipDuration = bSkip;
		
		threadDrawer = new Thread(new Runnable() {
			@Override
			public void run() {
				long nDuration = 0;
		        ShapeDocument data = selectDraw;
		        long nSkipDuration = m_nSkipDuration;
		        boolean bSkipDuration = m_bSkipDuration;
		        threadStart = true;
				Log.d(".......", String.format("DrawingThread SHAPE %d %d %d -> %d", data.header.mode, data.header.startTime, data.header.endTime, data.shapes.size()));
				try {
					// a negative skip means waiting before the replay starts
					if(nSkipDuration < 0)
					{
						// Example: -600 sleeps 500 ms and then skips nothing; from -100 to -1 no
						// sleep happens and the negative skip stays, so every record waits.
						nSkipDuration = Math.abs(nSkipDuration) - 100; 
						if(nSkipDuration > 0)
						{
							Thread.sleep(nSkipDuration);
							nSkipDuration = 0;
						}			
					}
					
					if (data != null) {
						// With bSkip the end state is rebuilt in one step on the main thread,
						// without timing.
						if(bSkipDuration) {
							drawHandler.post(new Runnable() {
								@Override
								public void run() {
									resetPath(data.shapes);
								}
							});
						} 
						else if (data.header.mode == 4) {
							Log.d(".......", String.format("redrawAction DURATION SHAPE_SCALE %d", 0));

							for(ShapeRecord element : data.shapes)
							{
								if(element.duration > 0) {
									nDuration += element.duration;
									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								drawHandler.post(new Runnable() {
									@Override
									public void run() {
										BackgroundScale(element);
									}
								});
							}
						}
						else if (data.header.mode == 5) {
							Log.d(".......", String.format("redrawAction DURATION SHAPE_MOVE %d", 0));

							for(ShapeRecord element : data.shapes)
							{	
								if(element.duration > 0) {
									nDuration += element.duration;
									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								drawHandler.post(new Runnable() {
									@Override
									public void run() {
										BackgroundMove(element);
									}
								});
							}
						}
						else if (data.header.mode == 11) {
							Log.d(".......", String.format("redrawAction DURATION SHAPE_SELECT %d %d %d -> %d", data.header.mode, data.header.startTime, data.header.endTime, data.shapes.size()));

							int nCount = 0;
							for(Iterator<ShapeRecord> iter = data.shapes.iterator(); iter.hasNext();)
							{	
								ShapeRecord element = iter.next();					
								Log.d(".......", String.format("DURATION SHAPE_SELECT %d %d %d -> %d %d", nCount, data.header.canvasWidth, element.duration, nDuration, nSkipDuration));

								if(element.duration > 0) {
									nDuration += element.duration;
									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								Message msg = shapeHandler.obtainMessage();
								msg.what = MessageCode.SHAPE_SELECT;
								msg.arg1 = nCount;
								// arg2 is the absolute timeline time of this record: document
								// start plus the elapsed durations.
								msg.arg2 = data.header.startTime + (int)nDuration;
								msg.obj = data;
								shapeHandler.sendMessage(msg);
								nCount++;
							}
						}
						else {
							Log.d("............", String.format("THREAD DRAWING %d %d %x", data.header.mode, 14, data.header.originX));
							for(ShapeRecord element : data.shapes)
							{
								Log.d(".......", String.format("redrawAction Single DURATION %d -> %d", element.duration, nSkipDuration));
								
								if(element.duration > 0) {
									nDuration += element.duration;

									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								
								// Each drawing record is posted with its own what code so
								// drawHandler passes it to PathDrawer.
								Message msg = drawHandler.obtainMessage();
								msg.obj = element;
								msg.what = MessageCode.DRAW_PATH;
								drawHandler.sendMessage(msg);
							}
						}
					}
				} catch (InterruptedException e) {
					// On interrupt the document's end state is rebuilt at once, so a stopped
					// replay still shows the finished entry.
					Log.d("............", String.format("THREAD TEMINATE %s", e.getMessage()));
					threadStart = false;
					if (data != null) {
						drawHandler.post(new Runnable() {
							@Override
							public void run() {
								resetPath(data.shapes);
								if(data.header.mode == 4) {
									ResetShapeScale(data);
								} else if(data.header.mode == 5) {
									ResetShapeScale(data);
								} else if(data.header.mode == 11) {
									ResetShapeDraw(data);
								} else {
									if(data.header.originX == 0) {
										DrawerClear();
									}
								}
							}
						});
					}
					Message msg = drawHandler.obtainMessage();
					msg.obj = null;
					msg.what = MessageCode.DRAW_DONE;
					drawHandler.sendMessage(msg);
				} finally {
					// Runs after both a normal end and an interrupt. For a mode 11 document whose
					// header.originX is not 0, the last record is sent and the method returns
					// without a DRAW_DONE message.
					Log.d("............", String.format("THREAD FINALLY"));
					threadStart = false;
					if (data != null) {
						ShapeDocument.ShapeHeader shapeHeader = data.header;
						
						if(data.header.mode == 4 || data.header.mode == 5) {
							ResetShapeScale();
						} else {
							if(shapeHeader.originX == 0) {
								drawHandler.post(new Runnable() {
									@Override
									public void run() {
										DrawerClear();
									}
								});
							} else if(data.header.mode == 11) {
								if(data.shapes.size() > 0) {
									Message msg = shapeHandler.obtainMessage();
									msg.what = MessageCode.SHAPE_SELECT;
									msg.arg1 = data.shapes.size() - 1;
									msg.arg2 = data.header.startTime + (int)nDuration;
									msg.obj = data;
									shapeHandler.sendMessage(msg);
								}
								return;
							}
						}
					}
					Message msg = drawHandler.obtainMessage();
					msg.obj = null;
					msg.what = MessageCode.DRAW_DONE;
					drawHandler.sendMessage(msg);
				}
			}
		});

		threadDrawer.start();
	}

	/**
	 * Reads a text file and joins its lines without separators (lines "a" and "b" give "ab");
	 * returns null when the file is missing or reading fails.
	 */
	public String FileReader(String fileName) {
		StringBuilder aBuffer = new StringBuilder();
		File myFile = new File(fileName);
		String strLine = null;
		String strEvent = null;

		Log.d("........", String.format("1FILENAME %s", fileName));
		
		try (FileReader reader = new FileReader(myFile);
			BufferedReader br = new BufferedReader(reader)) {
			while ((strLine = br.readLine()) != null) {
				aBuffer.append(strLine);
			}
		} catch (FileNotFoundException e) {
			strEvent = String.format("FileNotFoundException IOException %s -> %s", fileName, e.getMessage());

			Log.d("#############", strEvent);
			return null;
		} catch (IOException ioe) {
			strEvent = String.format("FileReader IOException %s -> %s", fileName, ioe.getMessage());
			Log.d("#############", strEvent);
			return null;
		}
		return aBuffer.toString();
	}

	/*
	 * 0: inside the drawn range, 1: before it, -1: after it or nothing drawn
	 */
	public int IsBoundary(int time) {
		// Example with drawerDuration 1000 and drawerEnd 500: 1200 gives 0, 900 gives 1 and 1600
		// gives -1.
		if (nDrawPathCount > 0) {
			if (drawerDuration <= time && drawerDuration + drawerEnd > time) {
				return 0;
			}
			if (drawerDuration >= time) {
				return 1;
			}
		}
		return -1;
	}

	public int IsInTimeLine(long time) {
		// Returns 0 when no page is set.
		return pageDrawer != null ? pageDrawer.getTimeDelta((int) time) : 0;
	}

	/**
	 * Refused when nothing is drawn yet or the last entry is already a page marker (7, 8 or 9);
	 * otherwise appends a mode 8 marker whose start time is the page. NextPage does the same with
	 * mode 7.
	 */
	public boolean PreviousPage(int page) {
		if (checkPage() == false)
			return false;

		int nSequence = PageDraw.nextSequence();
		DrawAction(8, page, 0, nSequence, 0);
		return true;
	}

	public boolean NextPage(int page) {
		if (checkPage() == false)
			return false;

		int nSequence = PageDraw.nextSequence();
		DrawAction(7, page, 0, nSequence, 0);
		return true;
	}
	
	/*
	 * replays the shape at redrawPosition, skipping the time already passed
	 */
	public void RealTimeRedo(long duration) {
		// Works only when redrawPosition points at an entry below nDrawPathCount. Undo and redo
		// markers recompute undonePosition and make the thread rebuild at once; other modes replay
		// in real time. The skip is the given time minus the entry start, so time 5000 and start
		// 4200 draw the first 800 ms without waiting.
		int count = nDrawPathCount;
		boolean bThread = false;
		
		if((redrawPosition >= 0) && (count > redrawPosition)) {
			Pair<Path, ShapeDocument> element = paths.get(redrawPosition);
			ShapeDocument data = element.second;
			
			Log.d("...........", String.format("RealTimeRedo -> %d %d (%d) %d %d", data.header.mode, data.header.canvasWidth, data.shapes.size(), undonePosition, redrawPosition));
			
			selectDraw = data;
			bRedrawShape = true;
			
			if(data.header.mode == 0) {
				undonePosition = redrawPosition;

				if(redrawPosition >= 0)
				{
					element = paths.get(redrawPosition);
					selectDraw = element.second;
				}
			}
			else if(data.header.mode == 2) {
				if(undonePosition > redrawPosition) {
					undonePosition = redrawPosition;
				}
				undonePosition = Undo(undonePosition, data.header.startTime, count);
				bThread = true;
					
				if(!bRedrawShape) {
					mPath = new Path();
				}
				
				if((count > undonePosition) && (undonePosition >= 0)) {
					if(bRedrawShape) {
						element = paths.get(undonePosition);
						selectDraw = element.second;
					}
					else {
						selectDraw = null;
					}
				}
			}
			else if(data.header.mode == 3) {
				if(undonePosition > redrawPosition) {
					undonePosition = redrawPosition;
				}
				undonePosition = Redo(undonePosition, data.header.startTime, count);
				bThread = true;
				
				if((count > undonePosition) && (undonePosition >= 0)) {
					element = paths.get(undonePosition);
					selectDraw = element.second;
				}
			}
			else if(data.header.mode == 14) {
				undonePosition = redrawPosition;
				
				if(redrawPosition >= 0)
				{
					element = paths.get(redrawPosition);
					selectDraw = element.second;
				}
			}
			else if(data.header.mode == 11) {
			}
			else {
				shapeAction(data, redrawPosition, count, duration);
				
				undonePosition = redrawPosition;

				if(redrawPosition >= 0)
				{
					element = paths.get(redrawPosition);
					selectDraw = element.second;
				}
			}

			// The earlier replay must stop before a new one starts, or both would post to the same
			// handlers.
			if (threadDrawer != null && threadDrawer.isAlive()) {
				threadDrawer.interrupt();
			}
			
			DrawingThread(duration - data.header.startTime, bThread);
		}
	}

	/**
	 * Stops any replay, appends a clear marker at the current position and starts a fresh live
	 * path.
	 */
	public void PageClear() {
		if (threadDrawer != null && threadDrawer.isAlive()) {
			threadDrawer.interrupt();
		}
		int nSequence = PageDraw.nextSequence();
		DrawAction(1, getCurrentPosition(), 0, nSequence, 0);
		mPath = new Path();
		canvasView.invalidate();
	}
	
	/**
	 * Stops replay and drops both handlers, so later commandEvent and SendPagerCallback calls send
	 * nothing.
	 */
	public void PageClearCancel() {
        Log.d(".....", String.format("CLEAR PAGE : %d", 0));
		threadStart = false;
		if (threadDrawer != null && threadDrawer.isAlive()) {
			threadDrawer.interrupt();
		}
		threadDrawer = null;
		commandHandler = null;
		scaleCallback = null;
	}

	/**
	 * Applies one replayed record on the main thread: 0 starts the path and sets the drawer point,
	 * 1 ends the stroke, 2 extends it (the drawer point moves only when event_move returns true),
	 * and 4 or 10 only clear the drawing flag.
	 */
	protected void PathDrawer(ShapeRecord record) {
		bRedrawShape = true;
		int action = record.type;
		if (action == 0) {
			event_start(record.startX, record.startY);
			drawerX = record.startX;
			drawerY = record.startY;
		} else if (action == 1) {
			bTouchDraw = false;
			event_up();
			canvasView.invalidate();
		} else if (action == 2) {
			bTouchDraw = true;
			if (event_move(record.startX, record.startY)) {
				drawerX = record.startX;
				drawerY = record.startY;
			}
			canvasView.invalidate();
		} else if (action == 4 || action == 10) {
			bTouchDraw = false;
		}
	}

    /**
     * Scans forward from index, skipping undo and redo markers; the first entry whose redo(stamp)
     * succeeds gets its erase time restored and index + 1 is returned. When none succeeds, the
     * index of the last entry visited is returned, or index itself when the scan is empty.
     * Example: index 2 where entry 2 is a marker and entry 3 redoes returns 4.
     */
    protected int Redo(int index, int stamp, int count) {
        int nCount = nDrawPathCount;
        int nPrevious = index;

        for (index = Math.max(index, 0); index < nCount; nPrevious = index++) {
            ShapeDocument shape = paths.get(index).second;
            if (shape.header.mode == 2 || shape.header.mode == 3) continue;

            if (shape.redo(stamp)) {
                shape.setEraseTime(shape.header.eraseTimeValue);
                return index + 1;
            }
        }
        return nPrevious;
    }

    /**
     * Nothing happens when undonePosition is outside 0 to nDrawPathCount - 1. Under 4352 the first
     * non-marker entry counts as redone whatever redo returns. After a redo, the next position is
     * the following non-marker entry, and the redo marker is stamped with the current position and
     * the version of the entry at undonePosition.
     */
    public void Redo() {

        if (threadDrawer != null) {
            if (threadDrawer.isAlive()) threadDrawer.interrupt();
        }

        int nCount = nDrawPathCount;
        int nIndex = undonePosition;

        if (nIndex < 0 || nCount <= nIndex) return;

        ShapeDocument shape = paths.get(nIndex).second;
        int nActionStamp = getCurrentPosition();
        int nExecuted = 0;
        int nNextPosition = nIndex;

        for (nIndex = Math.max(undonePosition, 0); nIndex < nCount; nNextPosition = nIndex++) {
            shape = paths.get(nIndex).second;
            if (shape.header.mode == 2
                    || shape.header.mode == 3) continue;

            if (shape.redo(nActionStamp) || nDrawingAction == 4352) {

                shape.setEraseTime(shape.header.eraseTimeValue);

                for (nNextPosition = nIndex + 1; nNextPosition < nCount; nNextPosition++) {
                    shape = paths.get(nNextPosition).second;
                    if (shape.header.mode == 2
                            || shape.header.mode == 3) continue;
                    break;
                }

                nExecuted = 1;
                break;
            }
        }

        if (undonePosition < nCount && nExecuted == 1) {
            shape = paths.get(undonePosition).second;
            DrawAction(3, nActionStamp, 0, shape.header.version, 0);
        }

        // Must come after DrawAction, which sets undonePosition to the list size.
        undonePosition = nNextPosition;

        canvasView.invalidate();
    }


    /**
     * Removes the undone tail, from index nDrawPathCount - 1 down to undonePosition, stopping any
     * replay first.
     */
    public void RedoClear() {
        if (threadDrawer != null) {
            if (threadDrawer.isAlive()) threadDrawer.interrupt();
        }
        for (int nCount = nDrawPathCount; nCount > undonePosition; nCount--) {
            paths.remove(nCount - 1);
            Log.d("...........", String.format("-2PATH COUNT : (%d)", paths.size()));
        }
    }

    public void ResetLayout() {
        ResetScaleLayout();
    }


    public void SelectClear() {
        selectPosition = -1;
        groups.clear();
    }


    /**
     * Appends a mode 9 marker with startTime = value and reserved = position; shapeAction later
     * forwards reserved as the event value.
     */
    public boolean SelectPage(int position, int value) {

        if (!checkPage())return false;
        DrawAction(9, value, 0, PageDraw.nextSequence(), position);
        return true;
    }

    /**
     * The first call remembers the position; every call adds it to groups and appends a mode 11
     * marker whose version is the position.
     */
    public void SelectShape(int position) {

        if (selectPosition < 0)
            selectPosition = position;
        else {
            for (Integer shape : groups) {
                int nSequence = shape;
                if (nSequence == position) break;
            }
        }
        groups.add(position);
        DrawAction(11, getCurrentPosition(), 0, position, 0);
    }

    /**
     * Posts the mode with saveScale as obj; PAGER_SHOW is suppressed while nDrawingAction is 4096
     * or 4352.
     */
    public void SendPagerCallback(int mode) {

        if (scaleCallback == null)
            return;
        if (mode == MessageCode.PAGER_SHOW && (nDrawingAction == 4096 || nDrawingAction == 4352))
            return;

        Message msg = scaleCallback.obtainMessage();
        msg.what = mode;
        msg.obj = saveScale;
        scaleCallback.sendMessage(msg);
    }

    /**
     * Scans backward from index for the first non-marker entry whose undo(stamp) succeeds, stamps
     * its erase time and returns index - 1; if none succeeds the result is 0. A negative index
     * gives 0, and index at or past count is returned unchanged. Example: index 4 where entry 4 is
     * a marker and entry 3 undoes returns 2.
     */
    protected int Undo(int index, int stamp, int count) {
        ShapeDocument shape;
        if (index < 0) return 0;
        if (index >= count) return index;

        int nResult = index;
        while (index >= 0) {
            nResult = index;
            shape = paths.get(index).second;
            if ((shape.header.mode != 2
                    && shape.header.mode != 3)
                    && shape.undo(stamp)) {
                shape.setEraseTime(stamp);
                nResult = index - 1;
                break;
            }
            index--;
        }
        return nResult;
    }

    /**
     * Needs undonePosition between 1 and nDrawPathCount. It moves one step back, stamps the
     * current position on the nearest undoable entry at or before it, and appends an undo marker
     * that carries the version of the entry at the new undonePosition.
     */
    public void Undo() {
        if (threadDrawer != null) {
            if (threadDrawer.isAlive()) threadDrawer.interrupt();
        }

        DrawerClear();

        ShapeDocument shape;
        int nCount = nDrawPathCount;
        int nIndex = undonePosition;
        int nActionStamp = 0;

        Log.d("...........", String.format("UNDO ACTION %d %d", undonePosition, nCount));
        if (nIndex <= 0 || nCount < nIndex) return;

        nIndex = --undonePosition;
        nActionStamp = getCurrentPosition();

        for (nIndex = Math.max(nIndex, 0); nIndex >= 0; nIndex--) {
            shape = paths.get(nIndex).second;
            if ((shape.header.mode != 2
                    && shape.header.mode != 3)
                    && shape.undo(nActionStamp)) {
                shape.setEraseTime(nActionStamp);
                break;
            }
        }
        // nothing undoable found: stop at the first entry
        if (nIndex < 0) nIndex = 0;

        if (nIndex < 0) return;

        shape = paths.get(undonePosition).second;
        DrawAction(2, nActionStamp, 0, shape.header.version, 0);
        // Set after DrawAction, which moves undonePosition to the list size.
        undonePosition = nIndex;

        canvasView.invalidate();
    }

    /**
     * Loads a bitmap from the path and adds it as a new visible image item at the given position.
     */
    public void addCutterImage(String strFilePath, long nDrawingDuration) {
        Log.d("..........", String.format("addCutterImage %s", strFilePath));
        Bitmap bitmap = BitmapUtils.loadBitmap(strFilePath);
        Log.d("..........", String.format("addCutterImage %s", strFilePath));
        addImageItem(bitmap, 0, 0, nDrawingDuration);
    }


    /**
     * An id above 0 whose view already exists only makes it visible again. Otherwise a type 13
     * view is sized by fitting the bitmap into a maxDimension square and centred on the display.
     * Id 0 means a new item: its PNG bytes are stored in the page under a new sequence,
     * shape_ready starts its timed document, and it becomes the selected wrapper, brought to front
     * when other items exist.
     */
    protected void addImageItem(Bitmap bitmap, int nShapeItemId, int visibility) {
        if (bitmap == null) return;


        if (nShapeItemId > 0 && touchManager.getShapeView(nShapeItemId) != null) {

            touchManager.getShapeView(nShapeItemId).setVisibility(View.VISIBLE);
            Log.d("..........", String.format("FIND EXIST IMAGE Item : %d", nShapeItemId));
            return;
        }


        boolean isPortrait = (bitmap.getWidth() < bitmap.getHeight());
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rect = LayoutUtils.fitRectToScreen(rect, ImageUtils.maxDimension, ImageUtils.maxDimension, isPortrait, getContext());
        Log.d(".........", String.format("BITMAP RECT : %d %d", bitmap.getWidth(), bitmap.getHeight()));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
        ResizableShapeView shape = new ResizableShapeView(getContext());
        shape.setVisibility(visibility);
        shape.setShapeType(13);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.TRANSPARENT);
        shape.setImage(bitmap);


        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.PNG),
                    13, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        touchManager.addWrapper(shape, IsShapeSelected());
        Log.d("resetShapeContent", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());


        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }

    }

    /**
     * Stores the timeline position first, because shape_ready reads it for new items.
     */
    public void addImageItem(Bitmap bitmap, int nShapeItemId, int visibility, long nDrawingDuration) {

        this.nDrawingDuration = nDrawingDuration;
        addImageItem(bitmap, nShapeItemId, visibility);
    }


    /**
     * The file contents are the item description; the method returns for a new item (id 0) when
     * the file cannot be read. Adds the item visible.
     */
    public void addScaleImage(String strFilePath, int nShapeItemId, long nDrawingDuration) {
        Uri uri = Uri.parse(strFilePath);

        Log.d("..........", String.format("addScaleImage (%d) %s -> %s", nDrawingDuration, strFilePath, uri));
        String strDescription = FileReader(strFilePath);
        if (strDescription == null && nShapeItemId == 0) return;
        addScaleImageDescription(strDescription, nShapeItemId, 0, nDrawingDuration);


    }

    /**
     * Same rules as addImageItem but for a type 257 note view. A width or height of 0 (the view is
     * not laid out yet) falls back to 600; a new item stores the description bytes in the page.
     */
    protected void addScaleImageDescription(String strDescription, int nShapeItemId, int visibility) {

        if (nShapeItemId > 0 && touchManager.getShapeView(nShapeItemId) != null) {
            touchManager.getShapeView(nShapeItemId).setVisibility(View.VISIBLE);

            Log.d("..........", String.format("FIND EXIST SCALE Item : %d", nShapeItemId));
            return;
        }

        ImageNoteView image = new ImageNoteView(getContext());
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setImageData(strDescription);

        Log.d("..........", String.format("addScaleImage %s", strDescription));
        Log.d("..........", String.format("addScaleImage %d %d", image.getWidth(), image.getHeight()));

        int nWidth = 600;
        int nHeight = 600;

        if (image.getWidth() > 0) nWidth = image.getWidth();
        if (image.getHeight() > 0) nHeight = image.getHeight();


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nWidth, nHeight);
        ResizableShapeView shape = new ResizableShapeView(getContext());
        shape.setVisibility(visibility);
        shape.setShapeType(257);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.TRANSPARENT);


        shape.setContentView(image);

        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(strDescription.getBytes(),
                    257, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        touchManager.addWrapper(shape, IsShapeSelected());
        Log.d("resetShapeContent", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());

        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }

    }

    public void addScaleImageDescription(String strDescription, int nShapeItemId, int visibility, long nDrawingDuration) {

        this.nDrawingDuration = nDrawingDuration;
        addScaleImageDescription(strDescription, nShapeItemId, visibility);
    }

    /**
     * Builds a type 257 item from JSON via descriptionToImageView, with 500 as the fallback size.
     * Unlike the other add methods it does not look for an existing view first and leaves
     * visibility at its default.
     */
    protected void addScaleJsonDescription(String strDescription, int nShapeItemId) {

        Log.d("..........", String.format("addScaleJsonDescription -> %s", strDescription));

        ShapeContainer image = descriptionToImageView(strDescription);


        int nWidth = 500;
        int nHeight = 500;

        if (image.getShapeWidth() > 0) nWidth = (int) image.getShapeWidth();
        if (image.getShapeHeight() > 0) nHeight = (int) image.getShapeHeight();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nWidth, nHeight);
        ResizableShapeView shape = new ResizableShapeView(getContext());
        shape.setShapeType(257);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.TRANSPARENT);
        shape.setContentView(image);

        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        image.invalidate();

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(strDescription.getBytes(),
                    257, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        touchManager.addWrapper(shape, IsShapeSelected());
        Log.d("resetShapeContent", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());

        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }
    }

    public void addScaleJsonDescription(String strDescription, int nShapeItemId, long nDrawingDuration) {

        this.nDrawingDuration = nDrawingDuration;
        addScaleJsonDescription(strDescription, nShapeItemId);


    }

    /**
     * Adds a 400x120 light-grey text item of type 258 bridged to callback. A new item stores null
     * content in the page, and its content is then read back from the page by sequence.
     */
    protected void addTextItem(String strText, int nShapeItemId, int visibility) {

        if (nShapeItemId > 0 && touchManager.getShapeView(nShapeItemId) != null) {

            touchManager.getShapeView(nShapeItemId).setVisibility(View.VISIBLE);
            Log.d("..........", String.format("FIND EXIST TEXT Item : %d", nShapeItemId));
            return;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(400, 120);
        ShapeTextView shape = new ShapeTextView(getContext());
        shape.setVisibility(visibility);
        shape.setShapeType(258);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.LTGRAY);
        shape.setBridge(callback);

        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(null,
                    258, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        Log.d("addTextItem", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());

        shape.setShapeContent(pageDrawer.getShapeContent(shape.getShapeSequence()));
        touchManager.addWrapper(shape, IsShapeSelected());

        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }


    }

    public void addTextItem(String strText, int nShapeItemId, int visibility, long nDrawingDuration) {

        Log.d("addTextItem", "setShapeContent DATA:" + nShapeItemId + "->" + nDrawingDuration);

        this.nDrawingDuration = nDrawingDuration;
        addTextItem(strText, nShapeItemId, visibility);
    }


    /**
     * Dispatches state codes from the host; a second 4096 while already in 4096 is ignored. arg1
     * carries a position or index for most codes; the page and select codes take their page from
     * arg2.
     */
    public void callbackMessage(Message message) {

        Log.d("............", String.format("ACTION callbackMessage %d %d %d %d",
                nSequence, nDrawingAction, 4096, message.what));
        if (nDrawingAction == 4096 && message.what == nDrawingAction)
            return;

        int nChildIndex = message.arg1;
        switch (message.what) {
            // Clears the drawerEnd offset, hides the pager and replays to arg1 using the current
            // clock.
            case 4096:
                drawerEnd = 0;
                SendPagerCallback(MessageCode.PAGER_HIDE);
                nDrawingAction = 4096;
                redrawAction(System.currentTimeMillis(), message.arg1);
                break;
            case 260: {
                nDrawingAction = 260;
                // paths is the page's own list, so this also empties the page's stored entries.
                paths.clear();
                DrawerClear();
                nDrawingStartPosition = 0;
                drawerEnd = 0;
                nDrawingDuration = 0;
                canvasView.invalidate();
                break;
            }
            case 257: {
                Log.d("............", String.format("RESET PALYER %d %d", nDrawingAction, nChildIndex));
                // Entering 257 from another state resets the replay markers; a repeated 257 with
                // index under 50 restarts from the first entry. Replay then targets arg1 + 100 ms.
                if (nDrawingAction != 257) {
                    redrawPosition = -1;
                    threadEndPosition = 0;

                    DrawerClear();
                    canvasView.invalidate();
                    Log.d("............", String.format("RESET PALYER %d %d %d", nDrawingStartPosition, nDrawingDuration, paths.size()));
                } else if (nChildIndex < 50) {
                    undonePosition = 0;
                    canvasView.invalidate();
                }

                drawerEnd = 0;
                nDrawingAction = 257;

                redrawAction(System.currentTimeMillis(), nChildIndex + 100);
            }
            break;
            case 261: {
                if (threadDrawer != null) {
                    if (threadDrawer.isAlive()) threadDrawer.interrupt();
                }
                nDrawingAction = 261;
                DrawerClear();
                // The single-argument redrawAction seeks; because nDrawingAction is 261,
                // redrawDuration uses seekShape.
                redrawAction(message.arg1);
                break;
            }

            case 4: {
                drawerReset();
                drawerEnd = 0;
                resetContents();
                break;
            }
            case 258: {
                if (threadDrawer != null) {
                    if (threadDrawer.isAlive()) threadDrawer.interrupt();
                }

                ResetScaleLayout();

                if (nDrawingAction == 4096) {
                    // Time spent in 4096 since the last restart is added to drawerEnd. Example:
                    // start at clock 10000, drawerRestart 0, stop at 16000 adds 6000.
                    drawerEnd += (System.currentTimeMillis() - nDrawingStartPosition - drawerRestart);
                    clearItems();
                } else if (nDrawingAction == 4352) {
                    clearItems();
                }

                nDrawingAction = 258;
                nDrawingDuration = message.arg1;
                Log.d("............", String.format("RESET PALYER STOP %d -> %d", nDrawingAction, nDrawingDuration));
                break;
            }
            case 259: {
                if (threadDrawer != null) {
                    if (threadDrawer.isAlive()) threadDrawer.interrupt();
                }

                if (nDrawingAction == 4096) {
                    drawerEnd += (System.currentTimeMillis() - nDrawingStartPosition - drawerRestart);
                }

                nDrawingAction = 259;
                nDrawingDuration = message.arg1;

                completeDraw(message.arg1);
                Log.d("............", String.format("RESET PALYER COMPLETE %d", nDrawingAction));
                break;
            }
            case 4352:
                nDrawingAction = 4352;
                // Re-bases the clock on arg1 and draws everything up to it at once.
                setDuration(nChildIndex);
                completeDraw(nChildIndex);
                Log.d("............", String.format("RESET PALYER PAUSE %d -> %d %d",
                        nDrawingAction, nChildIndex, nDrawingDuration));
                break;
            case 256: {
                redrawPosition = -1;
                this.nDrawingAction = 256;
                // arg1 is kept in drawerRestart and subtracted when 4096 is stopped.
                drawerRestart = nChildIndex;
                this.setStartTime(nChildIndex);
                break;
            }

            case 160:
                SelectShape(message.arg1);
                break;

            case 7:
                PageClear();
                break;

            case 6:
                Redo();
                break;
            case 5:
                Undo();
                break;
            case 1025:
                NextPage(message.arg2);
                break;
            case 1026:
                PreviousPage(message.arg2);
                break;
            case 1024:
                SelectPage(message.arg2, message.arg1);
                break;

            default:
                break;
        }
    }


    /**
     * Draws the default background through a LightingColorFilter with the colour as multiplier and
     * 1 as the added value, which scales each channel by the colour's channel.
     */
    public Bitmap changeBackgroundColor(int color) {
        Bitmap bmOriginal = defaultBackground();
        Bitmap bmColored = bmOriginal.copy(bmOriginal.getConfig(), true);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(color, 1));
        Canvas canvas = new Canvas(bmColored);
        canvas.drawBitmap(bmColored, 0, 0, paint);
        return bmColored;
    }

    /**
     * False when nothing is drawn or the last counted entry is a page marker (7, 8 or 9), which
     * stops page markers from being stacked.
     */
    public boolean checkPage() {
        if (nDrawPathCount == 0) return false;
        int mode = paths.get(nDrawPathCount - 1).second.header.mode;
        if (mode == 7 || mode == 8 || mode == 9) return false;
        return true;
    }

    /**
     * Only under 4352: removes the undone entries and moves both counters to the new size.
     */
    public void clearItems() {
        if (nDrawingAction == 4352) {
            removeDrawerItems(paths.size(), getCurrentPosition());
            nDrawPathCount = paths.size();
            undonePosition = nDrawPathCount;
        }
    }

    public void commandEvent(int cmd, int position, int value, Object o) {
        if (commandHandler != null) {
            Message msg = commandHandler.obtainMessage();
            msg.what = cmd;
            msg.arg1 = position;
            msg.arg2 = value;
            msg.obj = o;
            commandHandler.sendMessage(msg);
        }
    }

    public void completeDraw() {
        completeDraw(0);
    }

    /**
     * When every entry is drawn (or undonePosition is 100) only mode 11 entries are reapplied.
     * Otherwise, outside 4096, the position becomes the given duration or a day (86,400,000 ms)
     * when it is 0, and all paths are rebuilt in one pass. Modes other than 0, 1, 2, 3, 11 and 14
     * are skipped without counting; the pass stops after 100 counted entries, and undonePosition
     * ends at that count.
     */
    public void completeDraw(long duration) {
        int pos = 0, total = nDrawPathCount;
        float scale = screenScale;

        Log.d(".........", String.format("COMPLETE DRAW %d %d -> %d", undonePosition, nDrawPathCount, nDrawingDuration));
        if (nDrawPathCount == undonePosition || undonePosition == 100) {
            for (Pair<Path, ShapeDocument> p : paths) {
                if (p.second.header.mode == 11) touchManager.shapeAction(p.second, duration);
            }
            return;
        }
        // duration 설정
        if (nDrawingAction != 4096)
            nDrawingDuration = (duration > 0) ? duration : 24 * 60 * 60 * 1000;
        pos = 0;
        for (Pair<Path, ShapeDocument> p : paths) {
            if (pos == 100) break;
            p.first.reset();

            // 이동 또는 재실행이냐?
            if (p.second.header.mode != 0) {
                // 지우기 - 1, CLEAR
                if (p.second.header.mode == 1) {
                    canvasView.clearCanvas(viewWidth, viewHeight);
                    Log.d(".......", String.format("Mode.CLEAR %d", 6));
                }
                // 이전 실행 - 2, UNDO
                else if (p.second.header.mode == 2) {
                    pos = Undo(pos, p.second.header.startTime, total);
                }
                // 다시실행 - 3, REDO
                else if (p.second.header.mode == 3) {
                    pos = Redo(pos, p.second.header.startTime, total);
                }
                // 실행취소 - 14, CANCEL
                else if (p.second.header.mode == 14) {
                } else if (p.second.header.mode == 11) {
                    touchManager.shapeAction(p.second, duration);
                } else continue;
            }
            // ONE STEP SHAPE AND DRAWING
            for (ShapeRecord shape : p.second.shapes) {
                switch (shape.type) {
                    case 0:
                        reset_start(shape.startX * scale, shape.startY * scale, p.first);
                        break;
                    case 1:
                        reset_up(p.first);
                        break;
                    case 2:
                        reset_move(shape.startX * scale, shape.startY * scale, p.first);
                        break;
                }
            }
            pos++;
        }
        undonePosition = pos;
        canvasView.invalidate();
        Log.d(".........", String.format("COMPLETE DRAW ... %d -> %d", undonePosition, nDrawingDuration));
    }

    /**
     * Uses the page's background colour, or white before a page exists.
     */
    public Bitmap defaultBackground() {
        int color;
        if (pageDrawer != null) {
            Log.d("...............", String.format("2defaultBackground: %d", pageDrawer.backgroundColor));
            color = pageDrawer.backgroundColor;
        } else {
            Log.d("...............", String.format("3defaultBackground: %d", 0));
            color = Color.parseColor("#FFFFFF");
        }
        return defaultBackground(color);
    }

    /**
     * The JSON name chooses the view: polygon uses its points, ellipse draws a circle of half the
     * width and height, path reads five comma-separated integers, and line joins its first and
     * last points. Every key read for that kind must be present and of the cast type, or the
     * exception is caught and logged and an empty container is returned; an unknown name also
     * returns it.
     */
    public net.velrirel.framework.Shape.ShapeContainer descriptionToImageView(String text) {
        net.velrirel.framework.Shape.ShapeContainer imageView = new net.velrirel.framework.Shape.ShapeContainer(getContext());
        try {
            JSONObject jObject = new JSONObject(text);
            String name = (String) jObject.get("name");
            String stroke = (String) jObject.get("stroke");
            int stroke_width = (Integer) jObject.get("stroke-width");
            int w = ((Integer) jObject.get("width"));
            int h = ((Integer) jObject.get("height"));
            if (StringUtils.isEqualOrBothEmpty(name, "polygon")) {
                String center = (String) jObject.get("center");
                double rotate = (Double) jObject.get("rotate");
                String fill = (String) jObject.get("fill");
                int sides = (Integer) jObject.get("sides");
                ArrayList<PointF> points = new ArrayList<PointF>();
                String line = (String) jObject.get("points");
                // Points are space-separated "x,y" pairs, e.g. "10,20 30,40" gives (10,20) and
                // (30,40).
                for (String token : line.split(" ")) {
                    PointF point = getStringPoint(token);
                    points.add(point);
                }
                Log.d("......", String.format("POINTS : %d", points.size()));
                net.velrirel.framework.Shape.PolygonView polygonView = new net.velrirel.framework.Shape.PolygonView(getContext());
                polygonView.setPoints(points);
                return polygonView;
            } else if (StringUtils.isEqualOrBothEmpty(name, "ellipse")) {
                String points = (String) jObject.get("circle");
                String fill = (String) jObject.get("fill");
                PointF point = getStringPoint(points);
                int rotate = 0;
                Log.d("........", String.format("CIRCLE : %d %d -> %d", w, h, rotate));
                net.velrirel.framework.Shape.ArcDrawView drawView = new net.velrirel.framework.Shape.ArcDrawView(getContext());
                drawView.CircleDrawView(w / 2, h / 2, 0.0);
                return drawView;
            } else if (StringUtils.isEqualOrBothEmpty(name, "path")) {
                String arc = (String) jObject.get("arc");
                String fill = (String) jObject.get("fill");
                String[] parts = arc.split(",");
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                int a = Integer.parseInt(parts[2]);
                int b = Integer.parseInt(parts[3]);
                int c = Integer.parseInt(parts[4]);
                Log.d("........", String.format("ARC : %d %d -> %d %d -> %d", x, y, a, b, c));
                Log.d("........", String.format("PATH : %s %s -> %s %s -> %s", parts[0], parts[1], parts[2], parts[3], parts[4]));
                net.velrirel.framework.Shape.ArcDrawView drawView = new net.velrirel.framework.Shape.ArcDrawView(getContext());
                drawView.ArcPointDrawView(x, y, a, b, c);
                return drawView;
            } else if (StringUtils.isEqualOrBothEmpty(name, "line")) {
                String line = (String) jObject.get("line");
                ArrayList<PointF> points = new ArrayList<PointF>();
                // P1.x, P1.y( 공백 ) P2 . x, p2.y( 공백 ) P3.x, P3.y 형식으로 표시
                for (String token : line.split(" ")) {
                    PointF point = getStringPoint(token);
                    points.add(point);
                }
                net.velrirel.framework.Shape.SimpleLineView lineView = new net.velrirel.framework.Shape.SimpleLineView(getContext());
                lineView.setLine(points.get(0), points.get(points.size() - 1));
                return lineView;
            }
        } catch (Exception e) {
            Log.w("........", String.format("Exception : %s", e.getMessage()));
        }
        return imageView;
    }

    /**
     * Toggles between zoom 2 and a full reset.
     */
    public void doubleTap(int mode) {
        if (saveScale == 1f) postScale(2f);
        else resetScale();
    }

    /**
     * A positive correction from getFixTrans is applied instead of the drag. Otherwise, while
     * either translation is above 0, a step that would push that axis past 0 is zeroed; inside
     * bounds the delta is applied as given.
     */
    void dragTranslate(float dx, float dy) {
        matrix.getValues(matrixValue);
        float x = matrixValue[Matrix.MTRANS_X];
        float y = matrixValue[Matrix.MTRANS_Y];

        Log.d("............", String.format("DRAG TRANSLATE : %f %f -> %d %d -> (%f) -> %f %f", x, y, viewWidth, viewHeight, saveScale, origWidth, origHeight));
        float fixX = getFixTrans(x, (float) viewWidth, origWidth * saveScale);
        float fixY = getFixTrans(y, (float) viewHeight, origHeight * saveScale);

        Log.d("............", String.format("DRAG TRANSLATE : %f %f -> %f %f -> %f %f", x, y, fixX, fixY, dx, dy));
        if (fixX > 0 || fixY > 0) postTranslate(fixX, fixY);
        else if (x > 0 || y > 0) {
            dx = x + dx > 0 ? 0 : dx;
            dy = y + dy > 0 ? 0 : dy;
            postTranslate(dx, dy);
        } else
            postTranslate(dx, dy);
    }

    /**
     * Redraws and replaces the working pair, so a pair already stored stays untouched.
     */
    public void drawInvalidate() {
        canvasView.invalidate();
        drawerReset();
    }

    /**
     * Appends an external document and replays it: undonePosition and redrawPosition point at its
     * future index, the thread starts with no skip (duration - duration is 0) on selectDraw, and
     * setPathDraw prepares it before it is appended.
     */
    public void drawingShape(ShapeDocument shape) {
        selectDraw = shape;
        Log.d(".......", String.format("drawingShape -> %d %d %d -> %d", shape.header.mode, shape.header.startTime, shape.header.endTime, shape.shapes.size()));
        undonePosition = nDrawPathCount;
        redrawPosition = nDrawPathCount;

        long duration = shape.header.startTime;
        DrawingThread(duration - duration, false);

        Path drawPath = new Path();

        Pair<Path, ShapeDocument> newPath = new Pair<Path, ShapeDocument>(drawPath, shape);
        setPathDraw(newPath);

        paths.add(newPath);
        nDrawPathCount = paths.size();
    }

    public void erazeCancel() {
        if (canvasView.erazeCancel()) {
            DrawerClear();
        }
    }

    /**
     * Pulls the matrix back inside the bounds getFixTrans allows after a zoom.
     */
    void fixTrans() {
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, (float) viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, (float) viewHeight, origHeight * saveScale);
        if (fixTransX != 0 || fixTransY != 0) postTranslate(fixTransX, fixTransY);
    }

    /**
     * Closes a single-finger gesture from touchAction when more than one finger is down. A
     * document holding only its start record is discarded and null is returned. Mode 11 documents
     * with canvasWidth not 256 that are shorter than 250 ms are stretched to 250 ms. The end
     * record is type 10 at the last drawer point.
     */
    public ShapeRecord gesture_end() {
        ShapeRecord shapeRecord = null;
        if (mPathDraw.second.shapes.size() <= 1) {
            DrawerClear();
            return shapeRecord;
        }
        long drawDuration;
        if (nDrawingAction == 4352) {  // 자동 실행
            drawDuration = drawerPrevious;
        } else {
            drawDuration = System.currentTimeMillis();
        }

        shapeRecord = new ShapeRecord();
        shapeRecord.type = 10;
        shapeRecord.startX = drawerX;
        shapeRecord.startY = drawerY;
        shapeRecord.duration = (int) (drawDuration - drawerPrevious);
        mPathDraw.second.header.endTime = (int) (drawDuration - drawerStart);
        mPathDraw.second.shapes.add(shapeRecord);

        mPathDraw.first.addPath(mPath);

        int duration = mPathDraw.second.header.endTime;
        int mode = mPathDraw.second.header.mode;
        int size = mPathDraw.second.header.canvasWidth;
        if (duration < 250 && mode == 11 && size != 256) {
            mPathDraw.second.header.endTime = 250;
        }
        paths.add(mPathDraw);

        Log.d("...........", String.format("1PATH COUNT : (%d) -> %d", paths.size(), mPathDraw.second.shapes.size()));

        removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);

        Log.d("...........", String.format("GESTURE END -> %d -> %d %d -> (%d)", mPathDraw.second.header.mode, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime, mPathDraw.second.shapes.size()));
        drawerReset();
        nDrawPathCount = paths.size();
        undonePosition = nDrawPathCount;
        return shapeRecord;
    }

    /**
     * Stores a type 7 point in page coordinates: (x - translation) / saveScale / touchScale.
     * Example: x 600, translation 60, saveScale 2 and touchScale 0.9 give 300. A repeat of the
     * last point returns null; the live path is not extended here.
     */
    public ShapeRecord gesture_move(float x, float y) {
        ShapeRecord pathRecord = null;
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];
        long drawDuration;
        if (nDrawingAction == 4352) {  // 자동 실행
            drawDuration = drawerPrevious;
        } else {
            drawDuration = System.currentTimeMillis();
        }
        pathRecord = new ShapeRecord();
        pathRecord.type = 7;
        pathRecord.startX = (x - transX) / saveScale / touchScale;
        pathRecord.startY = (y - transY) / saveScale / touchScale;
        Log.d(".............", String.format("TOUCH.. MOVE %f %f -> %f %f", x, y, pathRecord.startX, pathRecord.startY));
        if (!((drawerX == pathRecord.startX) && (drawerY == pathRecord.startY))) {
            drawerX = pathRecord.startX;
            drawerY = pathRecord.startY;
            pathRecord.duration = (int) (drawDuration - drawerPrevious);
            mPathDraw.second.shapes.add(pathRecord);
            drawerPrevious = drawDuration;
            Log.d("...........", String.format("gesture_move : (%d) %f %f", mPathDraw.second.header.mode, x, y));
            return pathRecord;
        }
        return null;
    }

    /**
     * Starts a gesture with a type 9 record at the page point; the header start is drawerDuration
     * plus the drawerEnd offset. Under 4352 drawerDuration takes nDrawingStartPosition itself
     * rather than a difference.
     */
    public ShapeRecord gesture_start(float x, float y) {
        if (nDrawingAction == 4352) {  // 자동 실행
            drawerDuration = nDrawingStartPosition;
            drawerPrevious = drawerDuration;
            drawerStart = drawerDuration;
        } else {  // 수동 실행
            drawerPrevious = System.currentTimeMillis();
            drawerStart = drawerPrevious;
            drawerDuration = drawerPrevious - nDrawingStartPosition;
        }
        ShapeRecord pathRecord = new ShapeRecord();
        pathRecord.type = 9;
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];
        pathRecord.startX = (x - transX) / saveScale / touchScale;
        pathRecord.startY = (y - transY) / saveScale / touchScale;
        pathRecord.duration = 0;
        drawerX = pathRecord.startX;
        drawerY = pathRecord.startY;

        mPathDraw.second.header.startTime = (int) (drawerDuration + drawerEnd);
        mPathDraw.second.header.endTime = 0;
        mPathDraw.second.header.endTime = 0;
        mPathDraw.second.header.eraseTimeValue = 0;
        mPathDraw.second.header.reserved = 0;

        mPathDraw.second.shapes.add(pathRecord);

        Log.d("...........", String.format("GESTURE SHAPE START (%d %d) -> %d -> %d %d -> (%d)", drawerDuration, drawerEnd, mPathDraw.second.header.mode, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime, mPathDraw.second.shapes.size()));
        return pathRecord;
    }

    /**
     * Sets only the gesture timing, with the same two branches as the point version.
     */
    public void gesture_start() {
        // 그리기 시작
        if (nDrawingAction == 4352) {  // 자동 실행
            drawerDuration = nDrawingStartPosition;
            drawerPrevious = drawerDuration;
            drawerStart = drawerDuration;
        } else {  // 수동 실행
            drawerPrevious = System.currentTimeMillis();
            drawerStart = drawerPrevious;
            drawerDuration = drawerPrevious - nDrawingStartPosition;
        }
    }

    public DrawerImageView getBackgroundImageView() {
        return backgroundView;
    }

    /**
     * Scales so the longer side becomes min(newHeight, maxDimension) while keeping the aspect.
     * Example: 2000x1000 with a limit of 512 gives 512x256. Any exception, for example a null
     * bitmap, returns null.
     */
    public Bitmap getBitmapThumbnail(Bitmap bMap, int newHeight) {
        try {
            int nHeight = bMap.getHeight();
            int nWidth = bMap.getWidth();

            int maxLength = Math.min(newHeight, ImageUtils.maxDimension);
            if (nWidth > nHeight) {
                newHeight = (int) (nHeight / ((float) nWidth / (float) maxLength));
                bMap = Bitmap.createScaledBitmap(bMap, maxLength, newHeight, true);
            } else {
                int newWidth = (int) (nWidth / ((float) nHeight / (float) maxLength));
                newHeight = maxLength;
                bMap = Bitmap.createScaledBitmap(bMap, newWidth, newHeight, true);
            }
            return bMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In landscape the drawable is fitted to the view height, and the horizontal margin times
     * saveScale is returned. Example: view 1920x1080 and a 512x512 drawable give image width 1080
     * and margin 420. Portrait gives 0.
     */
    public float getBitmapTranslateX() {
        if (bLandscape) {
            float stdScaleY = (float) getDrawable().getIntrinsicHeight() / (float) viewHeight;
            float imageWidth = getDrawable().getIntrinsicWidth() / stdScaleY;
            float deltaX = (viewWidth - imageWidth) / 2;

            return deltaX * saveScale;
        }
        return 0;
    }

    /**
     * Portrait counterpart: the drawable is fitted to the view width and the vertical margin times
     * saveScale is returned.
     */
    public float getBitmapTranslateY() {
        if (!bLandscape) {
            float stdScaleX = (float) getDrawable().getIntrinsicWidth() / (float) viewWidth;
            float imageHeight = getDrawable().getIntrinsicHeight() / stdScaleX;
            float deltaY = (viewHeight - imageHeight) / 2;
            return deltaY * saveScale;
        }
        return 0;
    }

    public float getCanvasScale() {
        return canvasScale;
    }

    public FrameLayout getContentLayout() {
        return contentMainLayout;
    }

    /**
     * Under 4096 the elapsed time since nDrawingStartPosition, otherwise the stored position.
     */
    public int getCurrentPosition() {
        // 실행시간
        return (int) ((nDrawingAction != 4096) ? nDrawingDuration : System.currentTimeMillis() - nDrawingStartPosition);
    }

    public float getCurrentScale() {
        return saveScale;
    }

    public int getCurrentShape() {
        return currentShape;
    }

    public Rect getDisplayRect() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return new Rect(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * Before the first measure (a zero dimension), the full display size is used instead.
     */
    public Point getDisplaySize() {
        Point point = new Point(viewWidth, viewHeight);
        if (viewWidth == 0 || viewHeight == 0) {
            Rect rect = getDisplayRect();
            point.x = rect.width();
            point.y = rect.height();
            Log.d(".........", String.format("DISPLAY SIZE ... %d %d -> %d %d", point.x, point.y, rect.width(), rect.height()));
        }
        Log.d(".........", String.format("DISPLAY SIZE ... %s %d %d -> %d %d", bLandscape ? "true" : "false", viewWidth, viewHeight, point.x, point.y));
        return point;
    }

    public float getDrawCanvasX() {
        return drawerX * saveScale;
    }

    public float getDrawCanvasY() {
        return drawerY * saveScale;
    }

    public float getDrawScale() {
        return screenScale;
    }

    public Drawable getDrawable() {
        return backgroundView != null ? backgroundView.getDrawable() : null;
    }

    /**
     * Throws when there is no drawable or it is not a BitmapDrawable.
     */
    public Bitmap getDrawableBitmap() {
        return ((BitmapDrawable) getDrawable()).getBitmap();
    }

    public Bitmap getDrawableThumbnail(int minDimension) {
        return getBitmapThumbnail(((BitmapDrawable) getDrawable()).getBitmap(), minDimension);
    }

    public float getDrawerX() {
        return drawerX;
    }

    public float getDrawerY() {
        return drawerY;
    }

    public int getDrawingAction() {
        return nDrawingAction;
    }

    public DrawingCanvas getDrawingCanvas() {
        return canvasView;
    }

    public long getDuration() {
        return drawerEnd;
    }

    public boolean getEditable() {
        return bEditable;
    }

    /**
     * A drag is ignored on an axis where the scaled content fits inside the view.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) return 0;
        else return delta;
    }

    /**
     * Returns the shift that brings the translation back into range. Content larger than the view
     * must stay within [view - content, 0]: view 1080 and content 2160 turn translation 50 into
     * -50 and -1200 into +120. Smaller content must stay within [0, view - content].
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
        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans) return -trans + maxTrans;
        return 0;
    }
    
    
    /**
     * Runs once: a set contentLayout means the view is already inflated. The canvas must be found
     * before the working pair copies its pen settings, and sharedConstructing needs the background
     * view. The application context must be CommonVariables or the cast throws.
     */
    public void init(Context context) {

    	Log.d("...............", String.format("DrawingCanvasLayout: %d", 0));
        if( contentLayout != null) return;
        
    	Log.d("...............", String.format("DrawingCanvasLayout: %d", 0));
     	LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.with_drawing_canvas_layout, this, true); 	

        mainLayout = (FrameLayout) findViewById(WithNoteResourceIds.main_layout);

        contentMainLayout = (FrameLayout) findViewById(WithNoteResourceIds.content_root_layout);

        contentLayout = (FrameLayout) findViewById(WithNoteResourceIds.contents_layout);
        multiLayout(contentLayout);
        
		Log.d("..........", String.format("SET BACKGROUND : %d", 2));
		
        backgroundView = (DrawerImageView) findViewById(WithNoteResourceIds.drawer_image);
        
		Log.d("...............", String.format("DrawingCanvasLayout: %d", 2));
 	    canvasView = (DrawingCanvas) findViewById(WithNoteResourceIds.drawing_canvas);
	    canvasView.setTouchLayout(this);
		canvasView.setBackgroundColor(Color.TRANSPARENT);

        loadProgress =  (ProgressBar) findViewById(WithNoteResourceIds.progress_bar);
        
		Log.d("...............", String.format("DrawingCanvasLayout: %d", 3));
 	    CommonVariables common = (CommonVariables) getContext().getApplicationContext();
	    
	    pageDrawer = new PageDraw();
	    pageDrawer.backgroundColor = common.nBackgroundColor;

		Log.d("...............", String.format("BackgroundColor DrawingCanvasLayout: %d", pageDrawer.backgroundColor));
		
		displayRect = getDisplayRect();
		
		// The page size is kept portrait (short side as width) whatever the current rotation.
		pageDrawer.width = Math.min(displayRect.width(), displayRect.height());
		pageDrawer.height = Math.max(displayRect.width(), displayRect.height());
		
	    version = pageDrawer.getFileVersion();
	    
	    paths = pageDrawer.shapes;
	    
        nDrawPathCount = paths.size();

        mPath = new Path();
        
        mPathDraw = new Pair<Path, ShapeDocument>(mPath, new ShapeDocument(PageDraw.nextSequence()));
        
        mPathDraw.second.header.mode = currentShape;
        mPathDraw.second.header.scale = canvasView.lineWidth;
        mPathDraw.second.header.originX = canvasView.penColor;

        backgroundView.setPageDrawer(pageDrawer);
        
        bLandscape = true;
    	if( displayRect.width() > displayRect.height()) bLandscape = true;
    	else
    		bLandscape = false;

		setBackgroundLayout(pageDrawer.backgroundColor);
		
     	sharedConstructing(context);

    }
    
    public PageDraw getPage() {
    	return pageDrawer;
    }
    
    public Pair<Path, ShapeDocument> getPathDraw(){
    	return mPathDraw;
    }
    
    public ArrayList<Pair<Path, ShapeDocument>> getPaths() {
    	return paths;
    }
    
    /**
     * Converts the canvas pen width to page units, e.g. 6 at screenScale 1.5 gives 4;
     * getPenWidth(float) does the reverse.
     */
    public float getPenWidth() {
    	return canvasView.lineWidth / screenScale;
    }
    
    public float getPenWidth(float width) {
    	return width * screenScale;
    }
    
    public float getSaveScale() {
    	return saveScale;
    }
    
    public float getScale() {
    	return saveScale;
    }
    
    public boolean getTouchDraw() {
    	return bTouchDraw;
    } 
    
    public boolean getRedrawShape() {
    	return bRedrawShape;
    }

    public float getTouchScale() {
    	return touchScale;
    }
    
    public int getUndonePosition() {
        return undonePosition;
    }
    
    public Path getPath() {
    	return mPath;
    }
    
    public float getRootTranslateX() {
        return contentMainLayout.getTranslationX();
    }
    
    public float getRootTranslateY() {
        return contentMainLayout.getTranslationY();
    }

    public float[] getMatrixValues() {
    	return matrixValue;
    }
    
    /**
     * Bitmap margin plus root translation, minus half the growth from scaling about the centre;
     * e.g. width 1080 at saveScale 2 subtracts 540.
     */
    public float getMatrixTranslateX() {

    	float deltaScale = (viewWidth*saveScale-viewWidth)/2.0f;
    	float tx = getBitmapTranslateX(); 
    	tx += contentMainLayout.getTranslationX();
    	tx -= deltaScale;
    
    	return tx;
    }
    
    public float getMatrixTranslateY() {

    	float deltaScale = (viewHeight*saveScale-viewHeight)/2.0f;
    	float ty = getBitmapTranslateY(); 
    	ty += contentMainLayout.getTranslationY();
    	ty -= deltaScale;

    	return ty;
    }
    
    /**
     * Estimates the image's top-left: the centring offset of the view shrunk by touchScale, plus
     * the display-minus-view difference times saveScale; the measured screen location is only
     * logged.
     */
    public Point getImageLocationOnScreen() {
    	
    	Drawable d = getDrawable();
    	float scaleW = (float) d.getIntrinsicWidth()/viewWidth;
    	
    	float xx = (viewWidth - viewWidth*touchScale)/2.0f;
    	float yy = (viewHeight - viewHeight*touchScale)/2.0f;
    	
    	xx += (displayRect.width() - viewWidth)*saveScale;
    	yy += (displayRect.height() - viewHeight)*saveScale;

    	int ll[] = new int[2];
    	backgroundView.getLocationOnScreen(ll);
    	
        String s = String.format("LOCATION POINT : (%f)(%f)(%f) (%d %d) (%d %d) -> %f %f -> (%d %d)", 
        		scaleW, touchScale, saveScale, viewWidth, viewHeight, displayRect.width(), displayRect.height(), xx, yy, ll[0], ll[1]);

        Log.d("........", s);
    	
    	return new Point((int)xx, (int)yy);
    }
    
    
	/**
	 * Parses "x,y"; a missing comma or a non-number throws.
	 */
	public PointF getStringPoint(String str) {
		
		PointF field = new PointF();
		
		String[] obj = str.split(",");
		field.x = Float.parseFloat(obj[0]);
		field.y = Float.parseFloat(obj[1]);
		
		Log.d("........", String.format("POINT : %s %s -> %f %f", obj[0], obj[1], field.x, field.y));

		return field;
	}
	
	/**
	 * Returns drawerDuration, the start of the tracked drawing window.
	 */
	public long getStartTime() {
		return drawerDuration;
	}
 	
	public float getMatrixX() {
		return matrixValue[Matrix.MTRANS_X];
	}
	
	public float getMatrixY() {
		return matrixValue[Matrix.MTRANS_Y];
	}

	public float getTransX() {
		return matrixValue[Matrix.MTRANS_X];
	}
	
	public float getTransY() {
		return matrixValue[Matrix.MTRANS_Y];
	}

	/**
	 * A stored height of 0 means asking LayoutUtils; these heights are static, so setters affect
	 * all instances.
	 */
	protected float getStatusBarHeight() {
		return ( DEFAULT_STATUS_BAR_HEIGHT == 0 ) ? LayoutUtils.getStatusBarHeight(getContext()) : DEFAULT_STATUS_BAR_HEIGHT;
	}
	
	protected float getNavigatioBarHeight() {
		return ( DEFAULT_NAVIGATE_BAR_HEIGHT == 0 ) ? LayoutUtils.getActionBarHeight(getContext()) : DEFAULT_NAVIGATE_BAR_HEIGHT;
	}

	/**
	 * Uses the measured heights only when both stored values are 0.
	 */
	protected float getVirtualBarHeight() {
		return ( DEFAULT_STATUS_BAR_HEIGHT + DEFAULT_NAVIGATE_BAR_HEIGHT == 0 ) ? LayoutUtils.getStatusBarHeight(getContext()) + LayoutUtils.getActionBarHeight(getContext()) : DEFAULT_STATUS_BAR_HEIGHT + DEFAULT_NAVIGATE_BAR_HEIGHT;
	}

	protected float getVirtualDrawHeight() {
		return displayRect.height()-viewHeight;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}
	
    /**
     * When the canvas reports a real size change, undonePosition goes back to redrawPosition so
     * replay redraws from the last position; the zoom is multiplied again into the matrix about
     * the centre, and rotateContents schedules a reload.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);     
        if( canvasView.setSizeChanged(w, h) ) {
        	undonePosition = redrawPosition;
        }
    	
        Log.d(".........", String.format("SIZE MEASURE INITIAL (%f) (%d %d) %d %d -> %d %d %d %d", saveScale, viewWidth, viewHeight, w, h, getPaddingLeft(), getPaddingRight(), getPaddingTop(), getPaddingBottom()));

        float focusX = viewWidth / 2;
        float focusY = viewHeight / 2;

      	setContentScale(saveScale, saveScale, focusX, focusY );
        rotateContents();
    	
    }

 	/**
 	 * The size comes from the measure spec; scaleInitial refits only for a new, non-zero size.
 	 */
 	@Override 
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) { 
         super.onMeasure(widthMeasureSpec, heightMeasureSpec); 

         viewWidth = MeasureSpec.getSize(widthMeasureSpec);
         viewHeight = MeasureSpec.getSize(heightMeasureSpec);

         // re-initialise the scale only when the measured size changes
         if( (oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight) && viewWidth != 0 && viewHeight != 0 ) {
     		Log.d("..........", String.format("MEASURE INITIAL %s -> %f %f -> %d %d", scaleChanged==true?"true":"false", contentMainLayout.getTranslationX(), contentMainLayout.getTranslationY(), viewWidth, viewHeight));
     		scaleInitial();

       		oldMeasuredWidth = viewWidth;
         	oldMeasuredHeight = viewHeight;
     	}
    	
    } 
    
    public void postRenderScale() {
    	PageDraw page = pageDrawer;
    	if( page != null ) {
    		float renderScale = page.fileVersion;
    	}
    }
    
    /**
     * The matrix is multiplied by scale about the view centre, so the factor is relative to the
     * current matrix while saveScale takes it as absolute; doubleTap calls it only when saveScale
     * is 1.
     */
    public void postScale(float scale) {
    	saveScale = scale;
    	setContentScale(saveScale, saveScale, viewWidth / 2, viewHeight / 2);
    	fixTrans();
    	if( scaleCallback != null ) {
    		SendPagerCallback(MessageCode.SCALE_CHANGED);
    	}
    	postTranslate(0.0f, 0.0f);
    	Log.d("............", "postScale postRenderScale");
    	postRenderScale();
    }
    
    /*
     * Records hover input as a text shape: enter starts the shape, move appends a record,
     * exit stores the finished shape. Returns the time relative to the drawing start, less 100 ms.
     */
    public long input_text(ShapeRecord record, int version, int action) {
    	
    	// Enter sets up a text document (mode 11, canvasWidth 258, so ResetShapeDraw replays it
    	// whole); move fills the header if enter was missed and stores the record with its
    	// duration since the previous one; exit stores the document, or clears it and returns the
    	// raw time when empty. Example return: time 15000 and start 10000 give 4900.
    	long time = 0;
    	
    	Log.d("...........", String.format("input_text : (%d) %d %d", version, action, nDrawingStartPosition));
    	
    	if(nDrawingAction == 4352)
    		time = drawerPrevious;
		else {
			time = System.currentTimeMillis();
		}

    	Log.d("...........", String.format("1input_text : (%d) %d %d %d", version, action, time, drawerPrevious));
    	
		if(action == MotionEvent.ACTION_HOVER_ENTER) {
			
			drawerStart = time;
	   		drawerDuration = time - nDrawingStartPosition;
	  		mPathDraw.second.header.mode = 11;
	  		mPathDraw.second.header.canvasWidth = 258;
	  		mPathDraw.second.header.version = version;
	  		mPathDraw.second.header.startTime = (int) (drawerEnd + drawerDuration);
	  		
	    	Log.d("...........", String.format("input_text ACTION_HOVER_ENTER : (%d) %d -> %d -> %d", version, action, mPathDraw.second.header.startTime, drawerStart));
			
		} else if( action == MotionEvent.ACTION_HOVER_MOVE  ) {
			
			if( mPathDraw.second.header.startTime == 0 ) { 
		  		mPathDraw.second.header.mode = 11;
		  		mPathDraw.second.header.canvasWidth = 258;
		  		mPathDraw.second.header.version = version;
		  		mPathDraw.second.header.startTime = (int) (drawerDuration + drawerEnd);
			}
			
			record.duration = (int)(time-drawerPrevious);
			mPathDraw.second.header.version = version;
			mPathDraw.second.shapes.add(record);
					
	    	Log.d("...........", String.format("input_text ACTION_HOVER_MOVE : (%d %d %d %d) -> %d %d", mPathDraw.second.shapes.size(), record.type, version, action, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime));
			
		} else if( action == MotionEvent.ACTION_HOVER_EXIT  ) {
			
	    	Log.d("...........", String.format("input_text ACTION_HOVER_EXIT : (%d) (%d) %d -> %d %d", mPathDraw.second.shapes.size(), version, action, mPathDraw.second.header.canvasWidth, mPathDraw.second.header.startTime));
			if( mPathDraw.second.shapes.size() > 0  ) {
				mPathDraw.second.header.endTime = (int) (time-drawerStart);
				mPathDraw.second.header.version = version;
				paths.add(mPathDraw);
				
		    	Log.d("...........", String.format("input_text ACTION_HOVER_EXIT : (%d) %d -> %d %d (%d)", version, action, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime, mPathDraw.second.shapes.size()));
		    	Log.d("...........", String.format("PATH COUNT : (%d)", paths.size()));
		  		
		  		drawerReset();
		  		
				 nDrawPathCount = undonePosition = paths.size();
			
			} else {
				DrawerClear();
				return time;
			}
				
		}
		
		drawerPrevious = time;

    	Log.d("...........", String.format("input_text : (%d) %d %d %d", mPathDraw.second.shapes.size(), mPathDraw.second.header.mode, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime));
		
    	return time-nDrawingStartPosition-100L;
    	
    }
    
    /**
     * For file versions above 1.1, a non-zero time delta from the page is handed to the command
     * handler as DRAWING_EVENT with value 10 and replay stops; otherwise a full seek starts from
     * no previous position.
     */
    public void redrawAction(long duration) {
    	
    	Log.d("..............", String.format("DRAWING PLAY..... %d..%d", duration, redrawPosition));
    	
        if( version > 1.1f ) {
        	PageDraw page = pageDrawer;
        	int type = 0;
        	if( page != null ) type = page.getTimeDelta((int) duration);
        	if( type != 0 ) {
            	Log.d("..............", String.format("0..redrawAction Single..... %d.. %d", duration, type));
             	commandEvent(DRAWING_EVENT, 10, (int) duration, this);
        		return;
        	}
        }
    	
        redrawPosition = -1;
    	
    	Log.d("..............", String.format("DRAWING PLAY..... %d..%d", duration, redrawPosition));

       	redrawDuration(duration);

    }
    
    /**
     * duration is the current clock and current the timeline position; the start is re-based so
     * the clock minus it equals current. Under 4096 current is shifted by drawerEnd.
     * redrawPosition must be set before RealTimeRedo, which replays the entry it names.
     */
    public void redrawAction(long duration, long current) {
    	
    	int pathCount = nDrawPathCount;

		nDrawingStartPosition = duration - current;
        nDrawingDuration = current;
        
    	Log.d("...........", String.format("DRAWING PLAY ....... (%d) %d %d %d", current, undonePosition, redrawPosition, current));

        if( nDrawingAction == 4096) {
        	current += drawerEnd;
        } else if(selectDraw != null) {
        	if( selectDraw.header.startTime <= current && selectDraw.header.startTime + selectDraw.header.endTime >= current) {
            	Log.d(".......", String.format("DRAW SKIP : %d %d %d", selectDraw.header.startTime, selectDraw.header.endTime, current));
        	}
        }
        
        if( version > 1.1f ) {
        	PageDraw page = pageDrawer;
        	int type = 0;
        	if( page != null ) type = page.getTimeDelta((int) current);
        	if( type != 0 ) {
                 commandEvent(DRAWING_EVENT, 10, (int) current, this);
             
             	return;
        	}
        }
        
        // number of shapes that finish before the current time
        int index = 0;
        // Example: entries ending at 1000, 2500 and 4000 with current 3000 give position 2.
        for (Pair<Path, ShapeDocument> p : paths) {
        	if( (p.second.header.startTime+p.second.header.endTime) >= current) {
        		break;
        	}
        	index++;
    		
    	}
        
        int position  = index;
        
    	Log.d("..............", String.format("redrawAction RealTimeRedo..... (%d) %d %d %d %d -> %d", current, pathCount, undonePosition, redrawPosition, position, -1));
        
        if( redrawPosition == position ) {
        	if( undonePosition == position) return;
        } else if( position >= pathCount ) { 
        	redrawCanvas();
        } else if( position == 0) {
        	if( redrawPosition != position ) {
        		touchManager.reloadContents( current);
        	}
            redrawPosition = -1;
    		undonePosition = 0;
        }
        
        Log.d("...........", String.format("DRAWING PLAY redrawAction (%d) %d %d %d %d", pathCount, position, undonePosition, redrawPosition, current));
        
        if( redrawPosition == position ) return;
        else redrawPosition = position ;
        
        if ( undonePosition == 0 || undonePosition != position ) {
        	
            Log.d("...........", String.format("DRAWING PLAY RealTimeRedo (%d) %d %d %d", current, position, undonePosition, redrawPosition));

        	
    		if (nDrawingAction == 257 && position < pathCount) {
        		// Applies mode 11 entries from undonePosition up to position - 2 before real-time
        		// replay starts on the entry at position.
        		for( int i=Math.max(undonePosition, 0) ; i < position-1 ; i++ ) {
        			Pair<Path, ShapeDocument> p  = paths.get(i); 
                	if( p.second.header.mode == 11 ) {
                		Log.d("...........", String.format("DRAWING SHAPE SELECT (%d)(%d)(%d)", i, current, p.second.header.canvasWidth));
                		touchManager.shapeAction(p.second, current);
                	}
    	    	}
        		RealTimeRedo( current);
            }

        	if( undonePosition != position ) {
         		undonePosition = position;
         		
        		touchManager.reloadContents(current);
                canvasView.invalidate();
            }
        }
        
    }
    
	public void redrawCanvas() {
		undonePosition = nDrawPathCount;
		canvasView.invalidate();
	}
	
	public void redrawClear() {
		DrawerClear();
		undonePosition = 0;
		redrawPosition = -1;		
		canvasView.invalidate();
	}

    /**
     * Seeks to a position without timing. Position 0 resets all markers. The canvas is sized and
     * the overlay reloaded at the position; past the last entry everything is drawn. A freehand
     * entry is replayed only up to the position; other modes are applied, and the end state of the
     * entry at undonePosition is rebuilt when it should show. The clock is then re-based on the
     * position.
     */
    public void redrawDuration(long position) {
        int pathCount = this.nDrawPathCount;
        threadEndPosition = 0;
        if (position == 0L) {
            undonePosition = 0;
            redrawPosition = -1;
        }
        Log.d("...........", String.format("REDRAW DURATION %d %d", position, pathCount));

        // find the first shape that has not finished before the requested position
        int index = 0;
        for (Pair<Path, ShapeDocument> pair : paths) {
            ShapeDocument shape = pair.second;
            if (shape.header.startTime + shape.header.endTime >= position) {
                break;
            }
            index++;
        }
        canvasView.setCanvas(viewWidth, viewHeight);
        touchManager.reloadContents(position);
        if (pathCount <= index) {
            redrawCanvas();
            return;
        }
        Pair<Path, ShapeDocument> pair = paths.get(index);
        bRedrawShape = true;
        ShapeDocument shape = pair.second;
        if (shape.header.mode != 0) {
            // The same seek target twice, or one already drawn, is skipped.
            if (redrawPosition == index) {
                return;
            }
            if (undonePosition != 0 && undonePosition == index) {
                return;
            }
            redrawPosition = index;
            drawerReset();
            Log.d("...........",
                    String.format("SHAPE UNDO REDO -> UNDO (%d) (%d) %d %d", shape.header.mode,
                    index, undonePosition, redrawPosition));
            int type = shape.header.mode;
            if (type == 2) {
                // undo
                if (undonePosition > redrawPosition) {
                    undonePosition = redrawPosition;
                }
                undonePosition = Undo(undonePosition, shape.header.startTime, pathCount);
            } else if (type != 3) {
                if (type == 14) {
                    pathDraw(shape, index, position);
                    undonePosition = index;
                } else if (nDrawingAction == 261) {
                    seekShape(shape, index, pathCount, position);
                } else if (type == 11) {
                    touchManager.shapeAction(shape, position);
                } else {
                    shapeAction(shape, index, pathCount, position);
                    undonePosition = index;
                }
            } else {
                // redo
                if (undonePosition > redrawPosition) {
                    undonePosition = redrawPosition;
                }
                undonePosition = Redo(undonePosition, shape.header.startTime, pathCount);
            }
            if (undonePosition >= 0 && undonePosition < pathCount) {
                ShapeDocument undone = paths.get(undonePosition).second;
                if (undone.shouldDraw((int) position)) {
                    resetPath(undone.shapes);
                }
            }
        } else {
            redrawPosition = index;
            drawerReset();
            pathDraw(shape, index, position);
            undonePosition = index;
        }
        setDuration(position);
        canvasView.invalidate();
    }

    /**
     * -1 marks that nothing is drawn; the overlay reloads at time 0.
     */
    public void removeCanvas() {
        if (canvasView != null) {
            canvasView.removeCanvas();
        }
        undonePosition = -1;
        touchManager.reloadContents(0);
    }

    /**
     * Only stores the canvas scale and raises scaleChanged; width and height are logged only.
     */
    public void resetCanvas(int width, int height, float scale) {
        Log.d("........", String.format("1PAGE DRAWER SCREEN : (%f) %d %d", scale, width, height));
        Log.d("........", String.format("1PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));
        scaleChanged = true;
        Log.d("........", String.format("2PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));
        canvasScale = scale;
    }

    /**
     * Re-adds the page's stored items hidden (4 is View.INVISIBLE) under their own ids, so replay
     * can show them later. Data not held in memory is loaded from file, and items whose data is
     * still null are skipped; text items read their content from the page.
     */
    public void resetContents(PageDraw pageDrawer) {
        this.pageDrawer = pageDrawer;
        Log.d("......", String.format("RESET CONTENT SIZE : %d", pageDrawer.contents.size()));
        for (PageDraw.ContentBlock content : pageDrawer.contents) {
            Log.d("......", String.format("RESET CONTENT SHAPE : %d %d", content.type, content.length));
            int type = content.type;
            if (type == 257) {
                // scaled image description
                byte[] data = content.data;
                if (data == null) {
                    data = pageDrawer.loadContentFromFile(content);
                }
                if (data != null) {
                    addScaleImageDescription(new String(data), content.id, 4);
                }
                continue;
            }
            if (type == 13) {
                // image item
                byte[] data = content.data;
                if (data == null) {
                    data = pageDrawer.loadContentFromFile(content);
                }
                if (data != null) {
                    addImageItem(BitmapUtils.decodeBytes(data), content.id, 4);
                }
                continue;
            }
            if (type == 258) {
                // text item
                addTextItem(null, content.id, 4);
            }
        }
    }

    /**
     * Rebuilds every path at screenScale in one pass and widens the time window as setPathDraw
     * does. Each entry's totalCount becomes baseCount plus its record count; baseCount changes
     * only at undo and redo markers, where it is reloaded from the totalCount already stored on
     * the entry at that index. The Undo and Redo return values are not used; their erase-time
     * changes are what matter.
     */
    protected void resetDraw() {
        int pathCount = this.nDrawPathCount;
        float screenScale = this.screenScale;
        int index = 0;
        int baseCount = 0;
        for (Pair<Path, ShapeDocument> pair : paths) {
            pair.first.reset();
            ShapeDocument shape = pair.second;
            long drawerDuration = this.drawerDuration;
            if (drawerDuration == 0L) {
                this.drawerDuration = shape.header.startTime;
                drawerEnd = shape.header.endTime;
            } else if (drawerDuration > shape.header.startTime) {
                this.drawerDuration = shape.header.startTime;
            } else if (drawerEnd < shape.header.startTime + shape.header.endTime) {
                drawerEnd = shape.header.startTime + shape.header.endTime - drawerDuration;
            }
            int type = shape.header.mode;
            if (type != 0) {
                if (type == 1) {
                    // clear
                    canvasView.clearCanvas(viewWidth, viewHeight);
                    Log.d(".......", String.format("Mode.CLEAR %d", 5));
                    shape.totalCount = 0;
                } else if (type == 2) {
                    Undo(index, shape.header.startTime, pathCount);
                    if (pathCount > index) {
                        ShapeDocument current = paths.get(index).second;
                        baseCount = current.totalCount - current.shapes.size();
                    }
                } else if (type == 3) {
                    Redo(index, shape.header.startTime, pathCount);
                    if (pathCount > index) {
                        baseCount = paths.get(index).second.totalCount;
                    }
                } else if (type != 14) {
                    if (type == 11) {
                        touchManager.shapeAction(shape, false);
                    }
                } else {
                    resetPathDraw(pair, screenScale);
                }
            } else {
                resetPathDraw(pair, screenScale);
            }
            if (shape.shapes.size() > 0) {
                shape.totalCount = shape.shapes.size() + baseCount;
            } else {
                shape.totalCount = baseCount;
            }
            index++;
        }
    }

    /**
     * Does nothing before the view has been measured.
     */
    public void resetMeasureScale() {
        Log.d(".......", String.format("RESET MEASURE SCALE : %d %d", viewWidth, viewHeight));
        if (viewWidth > 0 && viewHeight > 0) {
            resetMeasureScale(viewWidth, viewHeight);
        }
    }

    /**
     * Computes the scales that map page coordinates to the view. screenScale starts as the fitted
     * side over the larger side, then in landscape becomes long side / (page short side - bar); in
     * portrait it becomes short side over the same divisor when the page does not match the view
     * plus bar. Example portrait: view 1080x2000, page 1080x2340 and bar 340 match, so it stays
     * 1080/1080 = 1. Without a drawable nothing changes.
     */
    protected void resetMeasureScale(int width, int height) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        Log.d("...........",
                String.format("RESET DRAW SCALE : %f %f -> %f %f -> %d %d -> %d %d", getMatrixX(),
                getMatrixY(), getMatrixTranslateX(), getMatrixTranslateY(), drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), width, height));
        int pageWidth = pageDrawer.width;
        int pageHeight = pageDrawer.height;
        float fitSize;
        int maxSize;
        if (width < height) {
            if (pageWidth < pageHeight) {
                fitSize = Math.min(pageWidth, width);
                maxSize = Math.max(pageWidth, width);
            } else {
                fitSize = Math.min(pageHeight, width);
                maxSize = Math.max(pageHeight, width);
            }
        } else {
            if (pageWidth > pageHeight) {
                fitSize = Math.min(pageWidth, height);
                maxSize = Math.max(pageWidth, height);
            } else {
                fitSize = Math.min(pageHeight, height);
                maxSize = Math.max(pageHeight, height);
            }
        }
        screenScale = fitSize / maxSize;
        if (width > height) {
            float longSide = Math.max(width, height);
            screenScale = longSide / (Math.min(pageDrawer.width, pageDrawer.height) - pageDrawer.getBarHeight());
            Log.d(".....", String.format("...CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d)",
                    screenScale, width, height, width, height, pageDrawer.width, pageDrawer.height));
        } else if (pageDrawer.height != pageDrawer.getBarHeight() + height || pageDrawer.width != width) {
            float shortSide = Math.min(width, height);
            screenScale = shortSide / (Math.min(pageDrawer.width, pageDrawer.height) - pageDrawer.getBarHeight());
            Log.d(".....", String.format(".CANVAS SCALE MEASURE ORIENTATION111 : (%f) (%d %d) (%d %d) (%d %d)",
                    screenScale, width, height, width, height, pageDrawer.width, pageDrawer.height));
        }

        int defaultSize = ImageUtils.maxDimension;
        Rect bitmapRect = new Rect(0, 0, defaultSize, defaultSize);
        Bitmap bitmap = pageDrawer.getBackgroundImage();
        String message;
        if (bitmap != null) {
            bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            message = String.format("... BITMAP RECT (%d %d) (%d %d)", bitmap.getWidth(), bitmap.getHeight(),
                    bitmapRect.width(), bitmapRect.height());
        } else {
            message = String.format("... NOT BITMAP RECT (%f) (%d %d)", screenScale, bitmapRect.width(),
                    bitmapRect.height());
        }
        Log.d(".....", message);

        displayRect = getDisplayRect();
        Rect fitRect = LayoutUtils.fitRectToScreen(bitmapRect, width, height, bitmapRect.width() < bitmapRect.height(),
                getContext());
        imageContentRect = LayoutUtils.fitRectToScreen(bitmapRect, Math.min(displayRect.width(), displayRect.height()),
                Math.max(displayRect.width(), displayRect.height()), bitmapRect.width() < bitmapRect.height(),
                getContext());
        // Ratio of the background fitted to this view to the same background fitted to the
        // display, compared by the shorter side.
        float contentScale = (float) Math.min(fitRect.width(), fitRect.height())
                / Math.min(imageContentRect.width(), imageContentRect.height());
        Log.d(".....",
                String.format("... CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) -> (%d %d)",
                contentScale, fitRect.width(), fitRect.height(), imageContentRect.width(),
                imageContentRect.height(), bitmapRect.width(), bitmapRect.height()));
        // portrait page taller than the display
        if (bitmapRect.width() < bitmapRect.height()
                && Math.max(displayRect.width(), displayRect.height()) < bitmapRect.height()) {
            contentScale = (float) Math.min(fitRect.width(), fitRect.height())
                    / Math.max(imageContentRect.width(), imageContentRect.height())
                    * (Math.max((float) displayRect.width(), (float) displayRect.height())
                    / Math.min((float) displayRect.width(), (float) displayRect.height()));
        }
        Log.d(".....",
                String.format("... CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) -> (%d %d)",
                contentScale, width, height, displayRect.width(), displayRect.height(), pageDrawer.width,
                pageDrawer.height, bitmapRect.width(), bitmapRect.height()));
        // In landscape configuration screenScale is further multiplied by the display's short/long
        // ratio, e.g. 1080/2340 = 0.46.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenScale *= Math.min((float) displayRect.width(), (float) displayRect.height())
                    / Math.max((float) displayRect.width(), (float) displayRect.height());
        }
        Log.d(".....",
                String.format("CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) (%d) (%d %f)",
                screenScale, width, height, displayRect.width(), displayRect.height(), pageDrawer.width,
                pageDrawer.height, pageDrawer.margin, pageDrawer.getBarHeight(), getVirtualBarHeight()));
        // touchScale combines both factors and is what touch positions are divided by.
        canvasScale = captureScale * contentScale;
        touchScale = canvasScale * screenScale;
        Log.d("...........",
                String.format("1RESET DRAW SCALE : (%f) %f -> %f %f %f %f -> %d %d", touchScale, screenScale,
                saveScale, canvasScale, contentScale, captureScale, width, height));
    }

    /**
     * Switches to another page. Items and overlay come first, then the zoom, working pair,
     * background and scales; then paths is pointed at the new page's list, the times are reset,
     * all paths are rebuilt, and replay seeks to the start position unless it is negative.
     */
    public void resetPage(PageDraw pageDrawer, long nDrawingStartPosition) {
        if (pageDrawer == null) {
            return;
        }
        resetContents(pageDrawer);
        touchManager.resetContents(pageDrawer);
        resetScale();
        drawerReset();
        this.pageDrawer = pageDrawer;
        backgroundView.setPageDrawer(pageDrawer);
        setBackgroundLayout(pageDrawer.backgroundColor);
        displayRect = getDisplayRect();
        resetScreen(pageDrawer, displayRect.width(), displayRect.height());
        version = this.pageDrawer.getFileVersion();
        paths = this.pageDrawer.shapes;
        nDrawPathCount = paths.size();
        drawerEnd = 0L;
        this.nDrawingStartPosition = nDrawingStartPosition;
        nDrawingDuration = nDrawingStartPosition;
        undonePosition = 0;
        Log.d("........", String.format("PAGE DRAWER SCREEN : (%d) %d %d", nDrawingStartPosition,
                this.pageDrawer.width, this.pageDrawer.height));
        resetDraw();
        if (nDrawingStartPosition >= 0L) {
            redrawAction(System.currentTimeMillis(), nDrawingStartPosition);
        }
        if (scaleCallback != null) {
            SendPagerCallback(MessageCode.messagePageReset);
        }
    }

    /**
     * Runs only once per instance (bResetScaled) and applies the given size before the normal page
     * reset.
     */
    public void resetPage(PageDraw pageDrawer, long nDrawingStartPosition, int width, int height) {
        if (pageDrawer == null) {
            return;
        }
        if (bResetScaled) {
            return;
        }
        bResetScaled = true;
        resetScreen(pageDrawer, width, height);
        resetPage(pageDrawer, nDrawingStartPosition);
    }

    /**
     * Clears the live path when at most one entry lies past the thread's end position, e.g.
     * threadEndPosition 3 and count 4.
     */
    public void resetPath() {
        if (nDrawPathCount <= threadEndPosition + 1) {
            mPath.reset();
        }
    }

    /**
     * Returns the zoom to 1 and zeroes the remembered size, so scaleInitial builds a fresh fit
     * matrix that drops the zoom.
     */
    public void resetScale() {
        Log.d("............", String.format("RESET SCALE %f....", saveScale));
        if (saveScale != 1.0F) {
            saveScale = 1.0F;
            contentMainLayout.setScaleX(1.0F);
            contentMainLayout.setScaleY(saveScale);
        }
        Log.d("............", "resetScale postRenderScale");
        postRenderScale();
        oldMeasuredHeight = 0;
        oldMeasuredWidth = 0;
        scaleInitial();
        canvasView.invalidate();
        postTranslate(0.0F, 0.0F);
    }

    protected void resetScreen(PageDraw pageDrawer, int width, int height) {
        this.pageDrawer = pageDrawer;
        backgroundView.setPageDrawer(pageDrawer);
        Log.d("...........", String.format("2RESET DRAW SCALE : %f -> %f %f -> %d %d", screenScale, saveScale,
                canvasScale, width, height));
        resetMeasureScale(width, height);
    }

    public void resetShapeContent() {
        Log.d("resetShapeContent", "resetShapeContent DATA:");
        if (touchManager != null) {
            touchManager.resetShapeContents();
        }
    }

    /**
     * Rotates the image matrix about the centre of the mapped image bounds; angles that are not
     * multiples of 90 throw.
     */
    public void rotate(int angle) {
        if (angle % 90 != 0) {
            throw new IllegalArgumentException("angle must be a multiple of 90 degrees");
        }
        Matrix imageMatrix = backgroundView.getImageMatrix();
        rect.set(0.0F, 0.0F, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        imageMatrix.postRotate(angle, rect.centerX(), rect.centerY());
        backgroundView.setImageMatrix(imageMatrix);
    }

    /**
     * Seek under action 261: move and scale documents snap to the record active at the position,
     * items reload the overlay, and other modes go through shapeAction.
     */
    protected void seekShape(ShapeDocument shape, int index, int pathCount, long position) {
        Log.d("...........", String.format("SHAPE UNDO REDO -> SEEK (%d) (%d) %d %d", shape.header.mode, index,
                undonePosition, redrawPosition));
        int type = shape.header.mode;
        if (type != 4 && type != 5) {
            if (type == 11) {
                touchManager.reloadContents(position);
            } else {
                shapeAction(shape, index, pathCount, position);
            }
        } else {
            ShapeRecord record = shape.findShapeAt(position);
            if (record != null) {
                drawAction(record);
            }
        }
    }

    /**
     * Empty here; called after a move or scale document is stored, so a subclass can override it.
     */
    public void sendSignal() {}

    /**
     * Sets both the image (a square bitmap of the colour) and this layout's own background colour.
     */
    public void setBackgroundLayout(int color) {
        backgroundView.setImageBitmap(defaultBackground(color));
        setBackgroundColor(color);
    }

    public void setCallbackMenuHandler(Handler commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * Acts only when the canvas accepts the size. It resets zoom bounds and zoom, recomputes the
     * scales, rebuilds all paths, starts a new working pair, clears the drawerEnd offset and
     * returns undonePosition to redrawPosition.
     */
    protected void setCanvas(int width, int height) {
        if (!canvasView.setCanvas(width, height))
            return;

        minScale = 0.5f;
        maxScale = 4.0f;

        bLandscape = (width > height);
        saveScale = 1.0f;
        resetMeasureScale(width, height);

        resetDraw();
        drawerReset();
        Log.d("........", String.format("SETCANVAS : %d %d %d", drawerEnd, undonePosition, redrawPosition));
        drawerEnd = 0;
        undonePosition = redrawPosition;
    }

    /**
     * Takes effect at the next resetMeasureScale, which multiplies it into canvasScale.
     */
    public void setCaptureScale(float captureScale) {
        Log.d("......", String.format("SET CAPTURE SCALE (%f)", this.captureScale));
        this.captureScale = captureScale;
    }

    /**
     * Choosing a colour also switches to freehand (mode 0) and stores the colour on the working
     * document.
     */
    public void setColor(int color) {
        canvasView.setColor(color);
        currentShape = 0;
        ShapeDocument shape = mPathDraw.second;
        shape.header.mode = 0;
        shape.header.originX = color;
    }
	
	/**
	 * Begins a freehand stroke: the first record is type 0 in page coordinates ((x - translation)
	 * / saveScale / touchScale), the live path starts there, and the header takes the start time
	 * plus the drawerEnd offset and the current width and colour.
	 */
	public void touch_start(float x, float y) {
		// in action 4352 the stored start position is reused instead of the clock
		long totalEllipseTime = (nDrawingAction == 4352 ? nDrawingStartPosition : System.currentTimeMillis());
		drawerPrevious = totalEllipseTime;
		drawerStart = totalEllipseTime;
				
		drawerDuration = (totalEllipseTime - nDrawingStartPosition);
		
		ShapeRecord shape = new ShapeRecord();
		shape.type = 0;
		
        matrix.getValues(matrixValue);
		float transX = matrixValue[2];
		float transY = matrixValue[5];
		shape.startX = (x - transX) / saveScale / touchScale;
		shape.startY = (y - transY) / saveScale / touchScale;
		
		Log.d(".............", String.format("TOUCH.. START %f %f (%f %f) -> %f %f -> %f %f", 
				saveScale, touchScale, x, y, transX, transY, shape.startX, shape.startY)); 
				
        mode = 1;

		event_start(shape.startX, shape.startY);
		
		shape.duration = 0;
		
		drawerX = shape.startX;
		drawerY = shape.startY;
		
		mPathDraw.second.header.startTime = (int)(drawerDuration + drawerEnd);
		mPathDraw.second.header.endTime = 0;
		mPathDraw.second.header.eraseTimeValue = 0;
		mPathDraw.second.header.scale = canvasView.lineWidth;
		mPathDraw.second.header.originX = canvasView.penColor;
		
		bTouchDraw = true;
		mPathDraw.second.shapes.add(shape);
	}
	
	/**
	 * Without a stroke in progress a move starts one. Only points that differ from the last one
	 * and that event_move accepts are stored, each with its duration since the previous record.
	 */
	public void touch_move(float x, float y) {
		if (mode == 1 && bTouchDraw) {
			long currentTime = (nDrawingAction == 4352 ? drawerPrevious : System.currentTimeMillis());
			
			ShapeRecord shape = new ShapeRecord();
			shape.type = 2;
			
			matrix.getValues(matrixValue);
			float transX = matrixValue[2];
			float transY = matrixValue[5];
			shape.startX = (x - transX) / saveScale / touchScale;
			shape.startY = (y - transY) / saveScale / touchScale;
			
			Log.d(".............", String.format("TOUCH.. MOVE %f %f -> %f %f",
					x, y, shape.startX, shape.startY));
			if ((drawerX != shape.startX) || (drawerY != shape.startY)) {
		        if (event_move(shape.startX, shape.startY)) {
		        	drawerX = shape.startX;
					drawerY = shape.startY;
					shape.duration = (int)(currentTime - drawerPrevious);
					mPathDraw.second.shapes.add(shape);
		    		drawerPrevious = currentTime;
		        }
			}
		} else if (!bTouchDraw) {
			touch_start(x, y);
	    }
	}
	
	/**
	 * A stroke with only its start record is dropped. Otherwise a type 1 end record is added, the
	 * live path is copied into the pair's path, and the pair is appended; the caller must then
	 * call drawerReset, as touchAction does, or the next stroke would add to the stored pair.
	 */
	public void touch_up() {
		if (bTouchDraw && (mode == 1)) {
			if (mPathDraw.second.shapes.size() <= 1) {
				bTouchDraw = false;
				DrawerClear();
				return;
			}

	        long currentTime = (nDrawingAction == 4352 ? drawerPrevious : System.currentTimeMillis());
	        
	        ShapeRecord lastPoint = new ShapeRecord();
	        lastPoint.type = 1;
	        lastPoint.startX = drawerX;
			lastPoint.startY = drawerY;
	        
	        lastPoint.duration = (int)(currentTime - drawerPrevious);
	        mPathDraw.second.header.endTime = (int)(currentTime - drawerStart); 
	        
	        mPathDraw.second.shapes.add(lastPoint);
	        mPathDraw.first.addPath(mPath);

	        paths.add(mPathDraw);
	        Log.d("...........", String.format("6PATH COUNT : (%d)", paths.size()));
	        
	        bTouchDraw = false;
	        
	        removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);
	        nDrawPathCount = undonePosition = paths.size();
	        int lastMode = mPathDraw.second.header.mode;
	        Log.d("...........", String.format("TOUCH END -> %d -> %d %d -> (%d) -> %d", 
	        		lastMode, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime,
	        		mPathDraw.second.shapes.size(), paths.size())); 
		} else {
			bTouchDraw = false;
		}
	}

	/**
	 * Applies a marker entry at time timetick: a clear empties the canvas when it should show,
	 * undo and redo recompute undonePosition from index header with count action, page markers 7
	 * to 9 go to the command handler (9 with its page from reserved), and mode 14 is replayed up
	 * to the time.
	 */
	protected void shapeAction(ShapeDocument shape, int header, int action, long timetick) {
		int mode = shape.header.mode;
		if (mode == 1) {
        	if (shape.shouldDraw((int)timetick)) {
        		canvasView.clearCanvas(viewWidth, viewHeight);
            	Log.d(".......", String.format("Mode.CLEAR 7 %d", 7));
        	}
		} else if (mode == 2) {
			undonePosition = Undo(header, shape.header.startTime, action);
		} else if (mode == 3) {
			undonePosition = Redo(header, shape.header.startTime, action);
		} else if (mode == 7) {
			commandEvent(DRAWING_EVENT, 7, 0, null);
		} else if (mode == 8) {
			commandEvent(DRAWING_EVENT, 8, 0, null);
		} else if (mode == 9) {
			commandEvent(DRAWING_EVENT, 9, shape.header.reserved, null);
		} else if (mode == 14) {
        	pathDraw(shape, header, timetick);
		}
	}
	
	public void shapeSelectClear() {
		Log.d(".....", String.format("shapeSelectClear : %d", 0));
		if (touchManager != null) {
			touchManager.shapeSelectClear();
		}
	}
	
	/**
	 * drawingAction is the 0x1000 bit of nDrawingAction and touchMode the pointer count. At 4096
	 * with one finger, touches become strokes; with three or more, pinch plus gesture_matrix.
	 * Otherwise, more than one finger outside 4096 only pinches; single fingers and two fingers at
	 * 4096 drag, tap and double tap, and two fingers at 4096 also store view moves and zooms.
	 */
	public boolean touchAction(int drawingAction, int touchMode, MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		if (IsShapeSelected()) {
			Log.d("...............", String.format("touchAction %d %d -> %d %d", 
					nSequence, touchMode, nDrawingAction, 4352));
			return true;
		}
		if (drawingAction == 4096 && touchMode != 2) {
			if (touchMode >= 2) {
				mode = 0;
				bTouchDraw = false;
				if (mScaleDetector != null) {
					mScaleDetector.onTouchEvent(event);
				}
				backgroundView.setImageMatrix(matrix);
				gesture_matrix(action, matrix);
			} else {
				if (touchMode != 1) {
					return true;
				}
				bRedrawShape = false;
				int rawAction = event.getAction();
				if (rawAction == MotionEvent.ACTION_DOWN) {
					touch_start(event.getX(), event.getY());
					return true;
				}
				if (rawAction == MotionEvent.ACTION_UP) {
					touch_up();
					canvasView.invalidate();
					drawerReset();
					return true;
				}
				if (rawAction != MotionEvent.ACTION_MOVE) {
					return true;
				}
				touch_move(event.getX(), event.getY());
			}
		} else {
			bTouchDraw = false;
			if (drawingAction != 4096 && touchMode > 1) {
				if (mScaleDetector != null) {
					mScaleDetector.onTouchEvent(event);
				}
				backgroundView.setImageMatrix(matrix);
				canvasView.invalidate();
				return true;
			}
			float x;
			float y;
			if (touchMode == 2 && drawingAction != 4096) {
				int pointerId = event.getPointerId((0xff00 & action) >> 8);
				x = MotionEventCompat.getX(event, pointerId);
				y = MotionEventCompat.getY(event, pointerId);
			} else {
				x = event.getX();
				y = event.getY();
			}
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				last.set(new PointF(x, y));
				start.set(last);
				mode = 1;
				if (touchMode == 1) {
					// A down within 250 ms of the last release becomes a double-tap candidate.
					if (System.currentTimeMillis() - startTime <= 250) {
						mode = 4;
						startTime = System.currentTimeMillis();
					}
				} else if (drawingAction == 4096) {
					if (touchMode == 2) {
						if (System.currentTimeMillis() - startTime <= 250) {
							mode = 4;
							startTime = System.currentTimeMillis();
						} else {
							shape_start(5);
						}
						Log.d("........", String.format("MOVE LISTENER : %d", 0));
					} else {
						gesture_start(x, y);
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (mode == 1) {
					float deltaX = x - last.x;
					float deltaY = y - last.y;
					// Each axis moves only when the scaled content is larger than the view on it.
					float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
					float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
					last.set(x, y);
					dragTranslate(fixTransX, fixTransY);
					if (touchMode == 1) {
						BouncePageCheck();
					} else if (drawingAction == 4096) {
						if (touchMode == 2) {
							BouncePageCheck();
							if (mScaleDetector != null) {
								mScaleDetector.onTouchEvent(event);
							}
							matrix.getValues(matrixValue);
							shape_move(matrixValue[2], matrixValue[5], saveScale);
						} else {
							gesture_move(x, y);
						}
					}
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
				if (mode == 1) {
					int moveX = (int) Math.abs(x - start.x);
					int moveY = (int) Math.abs(y - start.y);
					// Under 3 px of movement on both axes counts as a click.
					if (moveX < 3 && moveY < 3) {
						performClick();
					}
					// The release time opens the 250 ms window for a following double tap.
					startTime = System.currentTimeMillis();
					if (touchMode == 2) {
						if (mScaleDetector != null) {
							mScaleDetector.onTouchEvent(event);
						}
						if (nDrawingAction == 4096) {
							shape_end();
						}
					}
				} else if (mode == 4 && System.currentTimeMillis() - startTime <= 125) {
					doubleTap(drawingAction);
					startTime = 0;
					if (touchMode == 2 && nDrawingAction == 4096) {
						shape_scale(saveScale);
					}
				}
				mode = 0;
				if (touchMode == 1) {
					int drawFlags = nDrawingAction & 0xa0;
				} else if (drawingAction == 4096 && touchMode != 2) {
					gesture_end();
				}
			}
			backgroundView.setImageMatrix(matrix);
		}
		canvasView.invalidate();
		return true;
	}

	/**
	 * For a URL image on a page that supports extended content, the bitmap is thumbnailed to
	 * DrawingFile.backgroundType and stored as the page background; a null bitmap falls back to
	 * the default background.
	 */
	public void setImageBitmap(Bitmap bitmap, boolean isUrl) {
		Log.d(".........", String.format("BITMAP SET : %s -> %s %d", 
				(isUrl ? "TRUE" : "FALSE"), (bitmap == null ? "NULL" : "NOT NULL"), (bitmap == null ? 0 : bitmap.getWidth())));
		if (isUrl && pageDrawer.isContentSupported(DrawingFile.typeExtended)) {
			Bitmap specialBitmap = getBitmapThumbnail(bitmap, DrawingFile.backgroundType);
			bitmap = specialBitmap;
			getPage().setBackgroundImage(specialBitmap, true);
		}
		Log.d("..........", String.format("SET BACKGROUND : %d", 3));
		if (bitmap == null) {
			Log.d("..........", String.format("SET BACKGROUND : %d", 4));
			bitmap = defaultBackground();
		}
		backgroundView.setImageBitmap(bitmap);
		backgroundView.invalidate();
	}


	/**
	 * Multiplies the matrix about the focus point and gives the overlay the zoom, the cached
	 * translations and saveScale * canvasScale.
	 */
	public void setContentScale(float scaleX, float scaleY, float focusX, float focusY) {
    	matrix.postScale(scaleX, scaleY, focusX, focusY);
		touchManager.setTranslate(saveScale, saveScale, matrixValue[2], matrixValue[5], saveScale * canvasScale);
    	
        Log.d("...............", String.format("...setScale: %d -> %f %f %f %f -> (%f) -> (%d %d %d %d) -> %f %f",
        		contentMainLayout.getChildCount(), scaleX, scaleY, focusX, focusY, saveScale,
        		backgroundView.getTop(), backgroundView.getLeft(), backgroundView.getWidth(), backgroundView.getHeight(), 
        		matrixValue[2], matrixValue[5]));
	}
	
	/**
	 * Example: clock 100000 and duration 4000 give start 96000, so getCurrentPosition under 4096
	 * continues from 4000.
	 */
	public void setDuration(long duration) {
		nDrawingStartPosition = System.currentTimeMillis() - duration;
		nDrawingDuration = duration;
	}
	
	/**
	 * Non-positive end times are ignored.
	 */
	public void setEndTime(int endTime) {
		if (endTime <= 0) {
			return;
		}
		pageDrawer.setEndTime(endTime);
	}
	
	/**
	 * Negative start times are ignored.
	 */
	public void setStartTime(int startTime) {
		if (startTime < 0) {
			return;
		}
		pageDrawer.setStartTime(startTime);
	}
	
	public void setMaxZoom(float maxZoom) {
		maxScale = maxZoom;
	}
	
	public void setScaleChanged(Handler callback) {
		scaleCallback = callback;
	}
	
	public void setScaleChanged(boolean scaleChanged) {
		this.scaleChanged = scaleChanged;
	}
	
	public void setEditable(boolean enable) {
		bEditable = enable;
	}
	
	/**
	 * The overlay takes touches only in item mode.
	 */
	public void setShape(int shape) {
		currentShape = shape;
		mPathDraw.second.header.mode = shape;
		Log.d(".........", String.format("SET SHAPE : (%d) %s", shape, (IsShapeSelected() ? "true" : "false")));
		touchManager.setTouchListener(IsShapeSelected());
	}
	
	public void setPenWidth(float lineWidth) {
		Log.d("...............", String.format("setPenWidth: %f", lineWidth));
		canvasView.setPenWidth(lineWidth);
		mPathDraw.second.header.scale = lineWidth;
	}
	
	/**
	 * The width is stored on the working document only when the canvas accepts it.
	 */
	public void setErazeWidth(float lineWidth) {
		if (canvasView.setErazeWidth(lineWidth)) {
			mPathDraw.second.header.scale = lineWidth;
		}
	}

	/**
	 * Static, so the value applies to every instance.
	 */
	public void setStatusBarHeight(int statusBarHeight) {
		DEFAULT_STATUS_BAR_HEIGHT = statusBarHeight;
		
	}

	public void setNavigateBarHeight(int navigateBarHeight) {
		DEFAULT_NAVIGATE_BAR_HEIGHT = navigateBarHeight;
		Log.d(".........", String.format("setNavigateBarHeight : %d", navigateBarHeight));
	}
	
	/**
	 * On a change of orientation the pager is told which scale controls to show (write under 4096,
	 * read otherwise), and the zoom is reset with scaleChanged raised only during the reset.
	 */
	public void setLandscape(boolean isLandscape) {
		Log.d("................", String.format("BOUNCE CHECK onConfigurationChanged setLandscape %s", 
				(isLandscape ? "LANDSCAPE" : "POTRAIT")));
		displayRect = getDisplayRect();
		if (bLandscape != isLandscape) {
	        bLandscape = isLandscape;
	        if (scaleCallback != null) {
				SendPagerCallback(nDrawingAction == 4096 ? MessageCode.SCALE_VISIBLE_FOR_WRITE
    					: MessageCode.SCALE_VISIBLE_FOR_READ);
	        }
	        scaleChanged = true;
	        resetScale();
	        scaleChanged = false;
		    Log.d("...............", String.format("postRotate: (%f %f) -> %f %f %f -> %f %f -> %f %f",
		    		matrixValue[0], matrixValue[4], 
		    		matrixValue[6], matrixValue[7], matrixValue[8], 
		    		matrixValue[1], matrixValue[3], matrixValue[2], matrixValue[5]));
		}
	}
	
	public void setTouchDraw(boolean enable) {
		bTouchDraw = enable;
	}

	/**
	 * Pinch handling: the factor is clamped so saveScale stays within the bounds, and the pager is
	 * told about scale changes.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
        	Log.d("........", String.format("SCALE LISTENER ZOOM : %d", nDrawingAction));
            // Outside 4096, a root layout scale left by replay that differs from saveScale is
            // removed before pinching.
            if (nDrawingAction != 4096) {
            	if (contentMainLayout.getScaleX() != saveScale) {
    	            ResetScaleLayout();
            	}
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	Log.d("............", "onScaleEnd postRenderScale");
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            // At a bound the factor is recomputed so the matrix lands exactly on it, e.g. 3.5 *
            // 1.2 = 4.2 becomes 4 with factor 4/3.5 = 1.143.
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }
                
            // While the content does not fill the view on an axis, zoom is centred on the view;
            // otherwise it follows the fingers.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight) {
            	setContentScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            }
            else {
            	setContentScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            canvasView.mPaint.setStrokeWidth(getPenWidth(canvasView.lineWidth));
    		fixTrans();
            
            // Under 4096 the pager is told only when the zoom crosses 1 in either direction;
            // otherwise it is sent SCALE_VISIBLE_FOR_WRITE on every step.
            if (nDrawingAction == 4096) {
            	if (saveScale > 1.0f && origScale <= 1.0f) {		
            		if (scaleCallback != null) {
            			SendPagerCallback(MessageCode.SCALE_VISIBLE_FOR_WRITE);
            		}
            	} else if (origScale > 1.0f && saveScale <= 1.0f) {
            		if (scaleCallback != null) {
    					SendPagerCallback(MessageCode.SCALE_VISIBLE_FOR_READ);
            		}
        		}
            } else {
            	if (scaleCallback != null) {
					SendPagerCallback(MessageCode.SCALE_VISIBLE_FOR_WRITE);
        		}
            }
            return true;
        }
    }
}
