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
import app.file.RectUtils;
import app.shape.ImageShapeView;
import app.shape.view.SelectableShapeView;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.framework.withnote.DrawableIds;

public class DrawingCanvasLayout  extends FrameLayout {
	public static int DRAWING_EVENT = 428679;
	public static int DEFAULT_BACKGROUND_IMAGE_SIZE = 512;
	
    public int nSequence = 0;
    protected ArrayList<Pair<Path, ShapeDocument>> paths;
    protected int undonePosition = 0;
    protected int redrawPosition = -1;
    protected ArrayList<Integer> groups;

    private int selectPosition = -1;
    private ShapeDocument selectDraw;    
    ShapeTouchLayout touchManager = null;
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
    
	protected float origWidth;
	protected float origHeight;
	private int viewWidth;
	private int viewHeight;
	
	private int oldMeasuredHeight;
	private int oldMeasuredWidth;
	
	public boolean bTouchDraw = false; 
	public int nDrawingAction = 0;
	protected int nDrawPathCount = 0;
	protected int threadEndPosition = 0;
	
	protected PageDraw pageDrawer;
	protected long nDrawingStartPosition = 0;
	protected long nDrawingDuration = 0;
	
	protected boolean bLandscape = false;
	protected int nRotateAngle = 0;
	private boolean bRedrawShape = false;
	private boolean bResetScaled = false;

	private float version = 1;
	private int currentShape = 0;
    private boolean bEditable = false;
	private Context context;
	
	private Thread threadDrawer;
	
	protected Handler commandHandler;
	private Handler scaleCallback;
	
	public ScaleGestureDetector mScaleDetector;
	private float minScale = 0.5f;
    private float maxScale = 4.0f;
    
    public static final int DELAY_MILLISECONDS = 100;
    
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
			// Only this callback acts. It requires touchManager to be created by multiLayout
			// first, and v must be a SelectableShapeView.
			touchManager.setShapeView( (SelectableShapeView)v, nIndex);			
		}
	};

    private long getShapeDuration(ShapeDocument shape) {
    	// Returns the end time of the shape: startTime 1000 with durations 100 and 200 gives 1300.
    	int nTotal = shape.info.startTime;
		for (ShapeRecord record : shape.records) {
			nTotal += record.duration;
		}
    	return nTotal;
    }
    private void multiLayout(FrameLayout contentLayout) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                				FrameLayout.LayoutParams.MATCH_PARENT);
		// The touch overlay is added after earlier children, so it draws on top and gets touches
		// first.
		touchManager = new ShapeTouchLayout(getContext());
	    touchManager.setTouchListener( );
	    touchManager.setDrawingTouchView(this);
	    contentLayout.addView(touchManager, params);
    }
        
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int TAP = 3;
    public static final int DOUBLETAP = 4;
    int mode = NONE;
    
    private PointF last = new PointF();
    private PointF start = new PointF();
    
    public float saveScale = 1f;
    public float touchScale = 1;
    public float screenScale = 1;
    public float canvasScale = 1;
    public float captureScale = 1;
    
    private Path mPath;
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 0f;
    
    private Pair<Path, ShapeDocument> mPathDraw;
  
    private static final int CLICK = 3;
    private static final int MAX_DURATION = 250;
    private long startTime = 0;
    
    protected float transInitX = 0;
    protected float transInitY = 0;
    
    protected int scaleDummyHeight = 0;
    protected int rotateDummyHeight = 0;
    protected boolean scaleChanged = false;
  
    private RectF rect = new RectF();

    protected long drawerDuration = 0;
    protected long drawerStart = 0;
    protected long drawerEnd = 0;
    protected long drawerRestart = 0;
    protected long drawerPrevious = 0;

    private boolean threadStart = false;
    private long m_nSkipDuration = 0;
    private boolean m_bSkipDuration = false;

    // Moves and scales the content layout to the position stored in the record.
    private void BackgroundMove(ShapeRecord record) {
    	Log.d(".......", 
    			String.format("..redrawAction BackgroundMove...(%s %s)", 
    			threadStart ? "true" : "false",
    			threadDrawer == null ? "false" : "true"));
    	// Taller-than-wide content is fitted as portrait.
    	boolean bPortrait = origWidth < origHeight;
    	Rect contentRect = new Rect(0, 0, (int) origWidth, (int) origHeight);
    	Rect pageRect = RectUtils.fitRect(contentRect, pageDrawer.pageWidth, pageDrawer.pageHeight, bPortrait, getContext());
    	Log.d(".......", 
    			String.format("..redrawAction DURATION SHAPE_MOVE... %d (%d %d) -> %f %f %d %d (%d %d)", 
    			record.duration, pageDrawer.pageWidth, pageDrawer.pageHeight,
    			origWidth, origHeight, pageRect.width(), pageRect.height(),
    			viewWidth, viewHeight));
    	float scale = record.getScale(pageDrawer.pageWidth, pageDrawer.pageHeight);
    	Rect viewRect = RectUtils.fitRect(new Rect(0, 0, (int) origWidth, (int) origHeight), viewWidth, viewHeight, bPortrait,
    			getContext());
    	float width = viewRect.width();
    	float height = viewRect.height();
    	Log.d(".......", 
    			String.format("..redrawAction Contect Resize... %f %f %d %d (%d %d)", 
    			width, height, viewRect.width(), viewRect.height(),
    			viewWidth, viewHeight));
    	// Only landscape adjusts translation by the aspect ratio of the fitted view.
    	float ratio = bLandscape ? width / height : 1.0f;
    	float transX = record.getTranslateX(width, viewWidth, scale, ratio);
    	float transY = record.getTranslateY(height, viewHeight, scale, ratio);
    	// A scale change smaller than one pixel across the fitted width is skipped.
    	if (Math.abs(getScaleX() - scale) > 1.0f / width)
    		contentMainLayout.setScaleX(scale);
    	if (Math.abs(getScaleY() - scale) > 1.0f / height)
    		contentMainLayout.setScaleY(scale);
    	// The layout is moved by only half of the computed translation.
    	if (Math.abs(getTranslationX() - transX) >= 1.0f)
    		contentMainLayout.setTranslationX(transX / 2);
    	if (Math.abs(getTranslationY() - transY) >= 1.0f)
    		contentMainLayout.setTranslationY(transY / 2);
    	Log.d(".......", 
    			String.format("..BackgroundMove... %f %f %f %f", 
    			getTranslationX(), getTranslationY(), transX, transY));
    	Log.d(".......", 
    			String.format("..redrawAction DURATION SHAPE_MOVE -> %f %f %f -> %f %f", 
    			scale, transX, transY, matrixValue[2], matrixValue[5]));
    	Log.d(".......", 
    			String.format("..redrawAction DURATION SHAPE_MOVE %d (%f %f) -> %f %f %f %f", 
    			record.duration, width, height, origWidth, origHeight,
    			(float) viewWidth, (float) viewHeight));
    	Log.d(".......", 
    			String.format("redrawAction DURATION SHAPE_MOVE %d -> %f %f %f %f", 
    			record.duration, record.x, record.y, record.toX, record.toY));
    }
    private void BackgroundScale(ShapeRecord record) {
    	BackgroundMove(record);
    }
	private boolean IsShapeSelected() {
		return getCurrentShape() == 11 ||
		       getCurrentShape() >= 258;
	}	
	private void ResetScaleLayout() {
		Log.d("........", 
				String.format("ResetScaleLayout : %d %d", 
				backgroundView.getWidth(), backgroundView.getHeight()));
		contentMainLayout.setScaleX(1);
		contentMainLayout.setScaleY(1);
		contentMainLayout.setTranslationX(0);
		contentMainLayout.setTranslationY(0);
	}
	private void ResetShapeDraw(ShapeDocument shape) {
		Message msg;
		if (shape.info.drawType == 258) {
			msg = shapeHandler.obtainMessage();
			msg.obj = shape;
			msg.what = MessageCode.MESSAGE_DRAW;
		} else {
			// A shape with no records sends nothing.
			if (shape.records.size() <= 0)
				return;
			// draw up to the last record of the shape
			msg = shapeHandler.obtainMessage();
			msg.what = MessageCode.MESSAGE_SHAPE;
			// Asks for the last record, with the end time of the shape truncated to int.
			msg.arg1 = shape.records.size() - 1;
			msg.arg2 = (int) getShapeDuration(shape);
			msg.obj = shape;
		}
		shapeHandler.sendMessage(msg);
	}
	private void ResetShapeScale() {
		if (scaleCallback != null)
			SendPagerCallback(saveScale > 1.0f ? MessageCode.MESSAGE_DRAW : MessageCode.MESSAGE_PATH);
	}
	private void ResetShapeScale(ShapeDocument shape) {
		int nSize = shape.records.size();
		// An empty shape leaves the layout where it is.
		if (nSize > 0)
			BackgroundMove(shape.records.get(nSize - 1));
	}
	private void Tap() {	
		DrawingCanvasLayout.this.commandEvent(
				DRAWING_EVENT,0, TAP, null);                           
	}
	private void addImageItem(int nResId, long nDuration) {
		addImageItem(BitmapFactory.decodeResource(getResources(), nResId), 0, 0, nDuration);
	}
	private void addPointer(float x, float y) {
		ImageView view = new ImageView(getContext());
		view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				DrawableIds.icon_recorder_highlight));
		// The pointer is 48 x 48 pixels.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
		ImageShapeView pointerView = new ImageShapeView(getContext());
		pointerView.setShapeType(256);
		pointerView.setLayoutParams(params);
		pointerView.setContentView(view);
		touchManager.addWrapper(pointerView, false);
		pointerView.setPosition(x, y);
	}
	private Bitmap defaultBackground(int nColor) {
		int nSize = DEFAULT_BACKGROUND_IMAGE_SIZE;
		// The fallback background is a square filled with one color.
		Bitmap bitmap = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(nColor);
		Log.d("...............", String.format(".....defaultBackground: %d", nColor));
		return bitmap;
	}
	private void drawAction(ShapeRecord record) {
		Log.d("...........", String.format("SHAPE UNDO REDO -> ACTION (%d)", 0));
		BackgroundMove(record);
	}
	// Number of records up to the end of the last drawn path.
	private int drawCount() {
		int nCount = 0;
		// With no drawn paths the count is 0. Otherwise it is the last drawn path's recordBase
		// plus its record count.
		if (nDrawPathCount > 0) {
			ShapeDocument shape = paths.get(nDrawPathCount - 1).second;
			nCount = shape.recordBase + shape.records.size();
		}
		return nCount;
	}
	
	private float[] matrixValue;

    private void drawerReset() {
    	// Each new stroke gets a fresh sequence number and copies the shape type, line width and
    	// pen color at that moment. Later pen changes do not touch it.
    	mPath = new Path();
    	mPathDraw = new Pair<Path, ShapeDocument>(mPath, new ShapeDocument(PageDraw.nextSequence()));	
    	mPathDraw.second.info.shapeType = currentShape;	
    	mPathDraw.second.info.lineWidth = canvasView.lineWidth;
    	mPathDraw.second.info.penColor = canvasView.penColor;		
    }

    private void gesture_matrix(int nMotion, Matrix mixed) { 
    	// In action 4352 the time is pinned to drawerPrevious, so the closing record gets a
    	// duration of 0.
    	long nTime = nDrawingAction == 4352 ?
    			    						 drawerPrevious : System.currentTimeMillis();       
    	ShapeRecord record = new ShapeRecord();
    	record.action = 4;
    	record.x = drawerX;
    	record.y = drawerY;	
	    record.duration = (int)(nTime - drawerPrevious);    	
	   	if (nMotion == MotionEvent.ACTION_UP ||
			nMotion == 6 /*MotionEvent.ACTION_POINTER_UP*/) {
			// A stroke with at most one record is discarded rather than stored.
			if (mPathDraw.second.records.size() > 1) {
				mPathDraw.second.info.duration = (int)(nTime - drawerStart);
   	            mPathDraw.second.records.add(record);
   	            mPathDraw.first.addPath(mPath);
   	            paths.add(mPathDraw);
   	            Log.d("...........", 
   	   		           String.format("2PATH COUNT : (%d)", paths.size()));
    	        // Undone paths are dropped or marked before the counters move to the new end of
    	        // the list.
    	        removeDrawerItems(paths.size(), mPathDraw.second.info.startTime);
    	        nDrawPathCount = undonePosition = paths.size();
			} else
				DrawerClear();

 	        Log.d("...........", 
   		           String.format("GESTURE MIX END -> %d -> %d %d -> (%d) -> %d", 
   		        	mPathDraw.second.info.shapeType,		   		        		      
   		        	mPathDraw.second.info.startTime, mPathDraw.second.info.duration,   	        	
   		        	mPathDraw.second.records.size(), paths.size()));
		}
 		
    }

 
    private boolean event_move(float xCoord, float yCoord) {
    	xCoord *= screenScale;
    	yCoord *= screenScale;

    	// A repeated point adds no segment but still counts as handled.
    	if ( mX == xCoord && mY == yCoord)
    		return true;
    	boolean bResult = false;
    	
        float dx = Math.abs(xCoord - mX);
        float dy = Math.abs(yCoord - mY);
            
        // TOUCH_TOLERANCE is 0, so every point that differs passes.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The last point is the control point and the midpoint is the end, which smooths the
            // stroke. From mX 10 to x 20 the segment ends at 15.
            mPath.quadTo(mX, mY, (xCoord + mX)/2, (yCoord + mY)/2);
            mX = xCoord;
            mY = yCoord;
            bResult = true;
        }
        return bResult;
    }
    private void event_up() {
    	// A pen color of 0 on either the shape or the canvas discards the stroke.
    	if (mPathDraw.second.info.penColor == 0 ||
    		canvasView.penColor == 0) {
	    	Log.d(".....", 
	    				String.format("EVENT UP ... : %x %x %x", 
	    					mPathDraw.second.info.penColor, canvasView.penColor, 0)); 
    	    DrawerClear();
    	}
   	    mX = 0;
   	    mY = 0;
    }
    private void event_start(float xCoord, float yCoord) {
    	// Coordinates are multiplied by screenScale here, so replayed records are scaled again on
    	// every replay.
    	xCoord *= screenScale;
    	yCoord *= screenScale;
    	Log.d("...........", 
    			String.format("EVENT DRAW SCALE : %f -> %f %f -> %d %d", 
    			screenScale, saveScale, canvasScale,
    			viewWidth, viewHeight)); 
       	// Resetting the shared path means that, when records are replayed, only the stroke after
       	// the last start record survives.
       	mPath.reset();
    	mPath.moveTo(xCoord, yCoord);
        mX = xCoord;
        mY = yCoord;
    }   
    private float getContentImageScale() {
    	// A portrait page taller than the view is fitted by height, otherwise by width. A page of
    	// 1000 x 2000 in a view 1000 high gives 0.5.
    	if (origWidth < origHeight && viewHeight < origHeight)
    		return viewHeight / origHeight;
    	return viewWidth / origWidth;
    }
    // Top-left point that centers an item of the given size in the display.
    private Point getDisplayPoint(int nWidth, int nHeight) {
    	Rect rect = getDisplayRect();
    	Point pt = new Point();
    	// If the item is larger than the display, the point is negative. Integer division drops
    	// the odd pixel: 801 - 200 gives 300.
    	pt.x = (rect.width() - nWidth) / 2;
    	pt.y = (rect.height() - nHeight) / 2;
    	return pt;
    }
    // Replays the records of the shape up to the given time.
    private void pathDraw(ShapeDocument shape, int nIndex, long nTime) {
    	int nTotal = shape.info.startTime;
    	for (ShapeRecord record : shape.records) {
    		nTotal += record.duration;
    		// Records are drawn until their cumulative end time passes nTime. A record that ends
    		// exactly at nTime is still drawn.
    		if (nTotal > nTime)
    			break;
    		switch (record.action) {
    		case 0:
    			event_start(record.x, record.y);
    			break;
    		case 1:
    			event_up();
    			break;
    		case 2:
    			event_move(record.x, record.y);
    			break;
    		}
    	}
    }
    private void postTranslate(float dx, float dy) {
    	// Does nothing until imageContentRect is set. Otherwise it keeps the matrix and the touch
    	// manager moved by the same amount.
    	if (imageContentRect == null)
    		return;
    	matrix.postTranslate(dx, dy);
    	touchManager.setTranslate(dx, dy);
    	Log.d("...............", 
    			String.format("...postTranslate: %d -> %f %f", 
    			contentMainLayout.getChildCount(), dx, dy));
    }
    protected Matrix matrix;
    private float drawerX, drawerY;
	final Handler drawHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {			
			// The else binds to the inner if, so a non-draw message goes to PathDrawer, and a null
			// threadDrawer drops every message.
			if (threadDrawer != null)
				if (msg.what == MessageCode.MESSAGE_DRAW) { 	
				// A draw step moves undonePosition forward by one, except in action 257, where it
				// is copied into threadEndPosition instead.
				if (nDrawingAction != 257) 
					undonePosition++;
				else threadEndPosition = undonePosition;
				canvasView.invalidate();						
			} else PathDrawer((ShapeRecord)msg.obj);
			
		}
	};
	final Handler shapeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while threadDrawer is null are dropped.
			if (threadDrawer != null) {
				int what = msg.what;
				if (what == MessageCode.MESSAGE_DRAW) {
					touchManager.shapeAction((ShapeDocument) msg.obj, true);
				} else {
					if (what == MessageCode.MESSAGE_SHAPE && msg.obj != null) {
						ShapeDocument shape = (ShapeDocument) msg.obj;
						// An arg1 of 0 falls through to shapeAction with the whole shape, even
						// though index 0 exists.
						if (msg.arg1 > 0 && shape.records.size() > msg.arg1) {
							ShapeRecord record = shape.records.get(msg.arg1);
							touchManager.drawShapeAction(record, shape.info.drawType, shape.info.style, msg.arg2);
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
	
    private void removeDrawerItems(int nEndPosition, int nStartPosition) {
    	// In action 4096, paths after undonePosition are kept but marked removed at the new path's
    	// start time; in action 4352 they are deleted.
    	if (nDrawingAction == 4096) {			        	
   		 	int nStartNum = Math.max(undonePosition, 0);
     		// The bound stops before nEndPosition - 1 so the path just appended is never marked.
     		for (int nNum = nStartNum; nNum < nEndPosition - 1; nNum++) {
		 	    ShapeDocument shape = paths.get(nNum).second;
			    // Shape types 2 and 3 are never marked removed here.
			    if (shape.info.shapeType != 2 &&
			        shape.info.shapeType != 3) {
			        shape.markRemoved(true, nStartPosition);   
			    }
		 	}
	    } else if (nDrawingAction == 4352) {
	    	// Removal runs backward so the lower indices still to be removed do not shift. With
	    	// undonePosition 3 and nEndPosition 6, indices 4 then 3 go, and the new path moves
	    	// from 5 to 3.
	    	for (int nNum = nEndPosition - 2; nNum >= Math.max(undonePosition, 0); nNum--) {
	    		paths.remove(nNum);
	    		Log.d("...........", 
	    				String.format("-1PATH COUNT : (%d)", paths.size()));
	    	}
	 	} 
    	undonePosition = nEndPosition;
   }
    private void resetContents() {
    	// The content is scaled around the view center before shapes and views are cleared and
    	// then reloaded from pageDrawer.
    	setContentScale(saveScale, saveScale, viewWidth / 2, viewHeight / 2);
    	touchManager.resetShapeContents();
    	touchManager.removeAllViews();
    	resetContents(pageDrawer);
    	touchManager.resetContents(pageDrawer);
    }
    private void resetPath(ArrayList<ShapeRecord> records) {
    	mPath = new Path();
    	for (ShapeRecord record : records) {
    		switch (record.action) {
    		case 0:
    			event_start(record.x, record.y);
    			break;
    		case 1:
    			event_up();
    			break;
    		case 2:
    			event_move(record.x, record.y);
    			break;
    		}
    	}
    }
    // Rebuilds the path of the pair with its records scaled by the given factor.
    private void resetPathDraw(Pair<Path, ShapeDocument> pair, float scale) {
    	// This shares mX and mY with live drawing, so the last point of the current stroke is
    	// overwritten.
    	for (ShapeRecord record : pair.second.records) {
    		switch (record.action) {
    		case 0:
    			reset_start(record.x * scale, record.y * scale, pair.first);
    			break;
    		case 1:
    			reset_up(pair.first);
    			break;
    		case 2:
    			reset_move(record.x * scale, record.y * scale, pair.first);
    			break;
    		}
    	}
    }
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
    private void reset_up(Path path) {
    }
}
