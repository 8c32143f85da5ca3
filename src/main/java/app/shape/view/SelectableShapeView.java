/*
 * Base view for a shape that can be selected, dragged, pinched and resized by handles, and that
 * decides when it shows at a given time stamp. Touches go through onTouchView. When a handle is
 * hit, it resizes through layout params. Otherwise a PointerTracker turns one pointer into
 * translation and two into uniform scale and rotation, kept in fields that drawing applies. Status
 * moves among idle, selected, active, resizing and moving, and a handler, when set, receives
 * start, move and end messages. Shape documents are kept by start time so the view can find the
 * one in effect at a time stamp.
 */
package app.shape.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.shape.geometry.GeometryUtil;
import app.shape.geometry.Handle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.velrirel.eboard.ShapeDocument;

public class SelectableShapeView  extends FrameLayout {
	/**
	 * Numbered 0 to 4 in order, so comparisons such as status > selectedStatus select active,
	 * resizing and moving together.
	 */
	public static int idleStatus = 0;
	public static int selectedStatus = idleStatus + 1;
	public static int activeStatus = selectedStatus + 1;
	public static int resizingStatus = activeStatus + 1;
	public static int movingStatus = resizingStatus + 1;
	/**
	 * viewWidth and viewHeight come from onMeasure and resize ends; scale factors and the angle,
	 * in radians, change with pinch gestures and are applied by subclasses when drawing.
	 */
	protected float viewWidth, viewHeight, scaleX = 1.0F, scaleY = 1.0F, angle = 0.0F;
	/**
	 * Translation of the view in its parent, applied in onDraw.
	 */
	protected Vector2 position = new Vector2();	
	/**
	 * Two slots, so only pointer ids 0 and 1 are tracked for drag and pinch.
	 */
	protected PointerTracker pointerTracker = new PointerTracker(2);
	/**
	 * startWidth and startHeight hold the size at the press that hit a handle, the base that a
	 * resize adds to.
	 */
	protected int status = idleStatus, startWidth, startHeight;
	protected float  dpScale;
	protected Handle activeHandle = null;
	private int shapeType = 257;
	private int shapeSequence = 0;
	/**
	 * firstTime is the earliest start time seen, 0 meaning none yet; endTime is the erase time
	 * from the latest document, 0 meaning no end.
	 */
	private int firstTime = 0;
	private int endTime = 0;
	/**
	 * Keyed by document start time and iterated in insertion order, which the find methods treat
	 * as time order.
	 */
	private LinkedHashMap<Integer, ShapeDocument> shapeMap = new LinkedHashMap<Integer, ShapeDocument>();
	/**
	 * Both hold the view position, at the handle press and at the latest move, not finger
	 * coordinates.
	 */
	protected Point touchDownPoint = null;
	protected Point touchMovePoint = null;
	
	protected Handler handler = null;

	public SelectableShapeView(Context context) {
		this(context, null);
	}
	
	public SelectableShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		initDisplay(context);
	}

	public boolean isMovable() {
		return false;
	}
	
	public boolean isObjectSelected() {
		Log.d("..............", String.format("IsSelectObject selectStatus STATUS -> %d", this.status));
		// With statuses 0 to 4, only active (2) and resizing (3) pass.
		return (this.status > selectedStatus)  && (this.status !=  movingStatus);
	}
	
	public int visibilityAt(long timeStamp) {
		String hasDraw = "NO";
		// This first pass only sets the text for the log line; the checks after it decide the
		// result.
		if (shapeSequence > 0) {
			if (firstTime < timeStamp) {
				if ((endTime == 0) || (timeStamp < endTime)) {
					hasDraw = "YES";
				}
			}
		}
		Log.d(".....", String.format("Shape IsVisivility : %d %d %d -> %d %d -> %s", shapeSequence, this.shapeType, timeStamp, firstTime, endTime, hasDraw));
		 
		if (shapeSequence > 0) {
			// With firstTime 100 and endTime 500 the shape is visible from 100 and hidden again at
			// 500; a sequence of 0 keeps it hidden.
			if (firstTime <= timeStamp) {
				if ((endTime == 0) || (timeStamp < endTime)) {
					return View.VISIBLE;
				}
			}
		}
		return View.INVISIBLE;
	}
	
	// handler messages
	protected void sendEventEnd() {
		int event = 0;
		Log.d(".......", String.format("MotionEvent : eventEnd (%d)", event));
		// Nothing is sent without a handler; the end message has code 1 and no data.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
			Log.d(".......", String.format("MotionEvent : eventEnd (%d)", msg.what));
		}
	}
	
	protected void sendEventMove(float x, float y) {
		int event = 0;
		Log.d(".......", String.format("MotionEvent : eventMove (%d)", event));
		if (handler != null) {
			Message msg = handler.obtainMessage();
			// Code 2, with the point truncated toward zero into arg1 and arg2, so 12.7 becomes 12.
			msg.what = 2;
			msg.arg1 = (int)x; 
			msg.arg2 = (int)y;
			handler.sendMessage(msg);
			Log.d(".......", String.format("MotionEvent : eventMove (%d)", msg.what));
		}
	}
	
	protected void sendEventStart(float x, float y) {
		int event = 0;
		Log.d(".......", String.format("MotionEvent : eventStart (%d)", event));
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.arg1 = (int)x; msg.arg2 = (int)y;
			// Code 0; only the start message carries this view, the move and end messages do not
			// identify their sender.
			msg.obj = this;
			handler.sendMessage(msg);
			Log.d(".......", String.format("MotionEvent : eventStart (%d)", msg.what));
		}
	}
	
	public float getAngle() {
		return angle;
	}

	public static float radiansToDegrees(float degrees) {
		// Converts radians to degrees, so π gives 180; the angle field is stored in radians and
		// converted through this.
		return (float) ((degrees * 180.0) / Math.PI);
	}

	public PointF getPosition() {
		return new PointF(position.getX(), position.getY());
	}

	public float getRotateAngle() {
		return radiansToDegrees(angle);
	}

	public int getShapeSequence() {
		return this.shapeSequence;
	}
	
	public int getShapeType() {
		return this.shapeType;
	}
	
	public int getStatus() {
		return this.status;
	}

	public View getView() {
		// The first child, which in the resizable subclass is the inflated content layout.
		return this.getChildAt(0);
	}

	/**
	 * Walks documents in map order to the first one starting after timeStamp. It returns the one
	 * before that if its last break's type is not 255, else that later one if its first shape's
	 * type is not 255, else keeps looking. With no match it returns the last document, or null for
	 * an empty map, and with shapeSequence 0 no document counts as later.
	 */
	public ShapeDocument findShapeBefore(long timeStamp) {
		ShapeDocument prev = null;
		Set<Map.Entry<Integer, ShapeDocument>> docSet = shapeMap.entrySet();
		for (Map.Entry<Integer, ShapeDocument> doc : docSet) {
			ShapeDocument doc1 = doc.getValue();
			if (shapeSequence > 0) {
			if (doc1.header.startTime <= timeStamp) {
			} else {
				if ((prev != null)) {
					if (prev.findLastBreak().type != 255) {
						return prev;
					}
				}
				if (doc1.getFirstShape().type != 255) {
					return doc1;
				} else {
				}
			}
			}
			prev = doc1;
		}
		return prev;
	}

	/**
	 * Returns the last document starting at or before timeStamp: with starts 100, 200 and 300 and
	 * time 250 it returns the 200 one, and null if even the first starts later; with shapeSequence
	 * 0 the last document is returned regardless of time.
	 */
	public ShapeDocument findShapeAt(long timeStamp) {
		ShapeDocument doc_at = null;
		Set<Map.Entry<Integer, ShapeDocument>> docSet = shapeMap.entrySet();
		for (Map.Entry<Integer, ShapeDocument> doc : docSet) {
			ShapeDocument doc1 = doc.getValue();
			if (shapeSequence > 0) {
			if (doc1.header.startTime <= timeStamp) {
			} else {
				break;
			}
			}
			doc_at = doc1;
		}
		return doc_at;
	}

	protected void initDisplay(Context context) {
		Resources resources = context.getResources();
		
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		// Only dpScale is kept; it is passed to GeometryUtil.findHandle on each press.
		this.dpScale = GeometryUtil.getDpScale(context);
	}

	public void startTouch(float x, float y) {
		// The hit test runs against the scaled box with its origin at 0,0, so callers pass points
		// relative to the view's position.
		float W = viewWidth*scaleX, H = viewHeight*scaleY;
		activeHandle =  GeometryUtil.findHandle( x, y, 0, 0, W, H, dpScale );
		Log.d("..............", String.format("PARAMS onAction1Down %f %f -> %f %f %f %f", x, y, 0f, 0f, W, H));
		// A miss leaves activeHandle null, which onTouchView takes as a drag or pinch rather than
		// a resize.
		if (activeHandle == null)
		  return;

		Log.d("..............", String.format("PARAMS onAction1Down %f %f", x, y));
		GeometryUtil.moveHandle(activeHandle, x, y, 0, 0, W, H );
	}

	public void endTouch() {
		Log.d("..............", String.format("PARAMS onActionUp %f %f", viewWidth, viewHeight));
		if (activeHandle == null)
		  return;
		
		activeHandle = null;
	}

	protected void drawBorder(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		Rect rect = canvas.getClipBounds();
		// The border runs from (1,1) to one pixel inside the clip's right and bottom edges.
		rect = new Rect(1,1, rect.right-1, rect.bottom-1);
		canvas.drawRect(rect, paint);
	}

	public boolean onTouchView(MotionEvent event) {
		// The handle branch runs only for a non-idle view touched by exactly one pointer; other
		// events go straight to the tracking code below.
		if ((status > idleStatus) && (event.getPointerCount() == 1)) {
			Log.d("..............", String.format("PARAMS onTouchView %f %f -> %d", event.getX(), event.getY(), status));
			Log.d("..............", String.format("PARAMS onTouchView %d %d -> %d %d", this.getTop(), this.getLeft(), this.getBottom(), this.getRight()));
			switch (event.getAction()) {
			// When no handle is hit, each case falls through to the next and out of the switch, so
			// the event reaches the drag and pinch code below.
			case MotionEvent.ACTION_DOWN:
				startTouch( event.getX() - this.position.getX(), event.getY() - this.position.getY());
				if (activeHandle != null) {
	  			    this.startWidth = (int)viewWidth;
	  			    this.startHeight = (int)viewHeight;
	  	            this.touchDownPoint = new Point((int)this.position.getX(), (int)this.position.getY());
					Log.d("..............", String.format("PARAMS ..onAction1Down %f %f -> %d", event.getX(), event.getY(), status));
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				if (activeHandle != null) {
	  	            touchMovePoint = new Point((int)this.position.getX(), (int)this.position.getY());
					boolean result = true;
					// Size changes by how far the view position has moved since the press: with
					// viewWidth 300, press position x 50 and current x 20, newX is 330, and the
					// resize applies only while the results exceed 128 wide and 82 high.
					int newX = (int)this.viewWidth + (this.touchDownPoint.x-touchMovePoint.x);
					int newY = (int)this.viewHeight + (this.touchDownPoint.y-touchMovePoint.y);
					if ((newX > 128) && (newY > 82)) {
						// The position moves by the pointer motion only after touchMovePoint is
						// read, so each resize uses the position from before this event's motion.
						pointerTracker.updatePointers(event);
						Vector2 prevPoint = pointerTracker.getPointer(0);
						prevPoint = pointerTracker.getPreviousPointer(0);
						Vector2 pointerMotion = pointerTracker.getPointerMotion(0);
						position.add(pointerMotion);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
						// startWidth plus the offset, so the view moving left or up by 30 grows it
						// by 30.
						params.width = startWidth + (this.touchDownPoint.x-touchMovePoint.x);
						params.height = startHeight + (this.touchDownPoint.y-touchMovePoint.y);
						Log.d(".............", String.format("MOVE %f %f -> %d %d", viewWidth, viewHeight, params.width, params.height));
						setLayoutParams(params);
						result = true;
					}
					return result;
				}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (activeHandle != null) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
					// The final params become the stored size used by later hit tests and resizes.
					this.viewWidth = params.width;
					this.viewHeight = params.height;
					ViewParent p = this.getParent();
					// Lets the parent intercept touches again now that the resize is over.
					p.requestDisallowInterceptTouchEvent(false);
					endTouch();
					touchDownPoint = null;
					touchMovePoint = null;
					return true;
				}
			}
		}
		if (activeHandle == null) {
			Log.d("..............", String.format("PARAMS onActionUp %d -> %d", event.getAction(), status));
		}
		boolean result = true;
		try {
		// Every event updates the tracker, so downs, moves and ups keep the slots in step even
		// when nothing moves.
		pointerTracker.updatePointers(event);
		if (pointerTracker.countActivePointers() == 1) {
			Vector2 prevPoint = pointerTracker.getPointer(0);
			prevPoint = pointerTracker.getPreviousPointer(0);
		
			Vector2 pointerMotion = pointerTracker.getPointerMotion(0);
			// One pointer drags: the view moves by that pointer's motion since the last event.
			position.add(pointerMotion);
		} else if (pointerTracker.countActivePointers() == 2) {
			Vector2 point0 = pointerTracker.getPointer(0);
			Vector2 prevPoint0 = pointerTracker.getPreviousPointer(0);
			Vector2 point1 = pointerTracker.getPointer(1);
			Vector2 prevPoint1 = pointerTracker.getPreviousPointer(1);
			Vector2 diff = pointerTracker.getPointDelta(0,1);
			// diff is the current separation of the two pointers and prevDiff the previous one;
			// with 100 before and 120 now, scale is 1.2 and scaleX grows by that factor.
			Vector2 prevDiff = pointerTracker.getCurrentDelta(0,1);
			
			float dist = diff.length(), prevDist = prevDiff.length();
			float scale = 1;
			if (prevDist != 0) {
				scale = (dist / prevDist);
				scaleX *= scale;
				// Scaling stays uniform by copying X into Y.
				scaleY = scaleX;
			}
			
			// The angle is reduced by the turn from the current separation to the previous one, in
			// radians.
			angle -= Vector2.angleBetween(diff, prevDiff);
		}
		invalidate(); //trigger redraw
		} catch(Throwable ex) {
		}
		// Any throwable from tracking, such as the delta methods' exception on an empty slot, is
		// caught, so every return in this method yields true.
		return result;
	}

	public void setSelectedState(boolean selected) {
		status =  selected ? activeStatus: idleStatus;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("............", String.format("WRAPPER SIZE ... %f %f -> %f %f", this.getX(), this.position.getX(), this.getY(), this.position.getY()));
		if (this.getX() != this.position.getX()) {
			this.setTranslationX(position.getX());
		}
		if (this.getY() != this.position.getY()) {
			this.setTranslationY(position.getY());
		}
		if (status != idleStatus) {
			drawBorder(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// getWidth and getHeight reflect the last layout, so these hold the size from before the
		// measure now running.
		viewWidth = getWidth();
		viewHeight = getHeight();
		Log.d("..............", String.format("onMeasure %f %f -> %d %d", viewWidth, viewHeight, getWidth(), getHeight()));
	}

	public void setStatus(int value) {
		if (this.status != value) {
			// Only active-to-idle and any change to active go through setSelectedState, where
			// subclasses show or hide their handle; the assignment after it sets the final status
			// either way.
			if ((this.status == activeStatus) && (value == idleStatus)) {
				setSelectedState(false);
			} else if (value == activeStatus) {
				setSelectedState(true);
			}
			this.status = value;	
		}
		
		Log.d("..............", String.format("selectStatus STATUS -> %d", value));
	}

	public void updateLayoutSize() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
		// Copies the laid-out size into the params object in place, without calling
		// setLayoutParams or requestLayout.
		params.height = this.getHeight();
		params.width = this.getWidth();
		Log.d("............", String.format("SET COODINATE ... %d %d -> %f %f %f -> %f %f", this.getWidth(), this.getHeight(),
				this.getScaleX(),
				this.getScaleY(),
				this.getRotation(),
				this.getX(),
				this.getY()));
	}

	public void setPosition(float x, float y) {
		if ((x != position.getX()) || (y != position.getY())) {
			position.set(x, y);
		}
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	public void setHandler(Handler hndl) {
		handler = hndl;
	}
	
	public void setShapeDraw(ShapeDocument doc) {
	   if (doc != null) {
		   shapeSequence = doc.header.version;
		   // firstTime keeps the earliest start seen whatever order documents arrive in, while
		   // endTime takes the latest call's erase time.
		   if (firstTime == 0 || doc.header.startTime < firstTime) {
			   firstTime = doc.header.startTime;
		   }
		   endTime = doc.header.eraseTimeValue;
			Log.d(".....", String.format("setShapeDraw : %d %d %d", shapeSequence, doc.header.startTime, doc.shapes.size()));
			 // A repeated start time replaces the document but keeps its original place in
			 // iteration order.
			 if (shapeMap.containsKey(doc.header.startTime) == false) {
				 shapeMap.put(doc.header.startTime, doc);
			 } else {
				 shapeMap.replace(doc.header.startTime, doc);
			 }
		}
	}
	
	public void setShapeSequence(int seq) {
		this.shapeSequence = seq;
	}
	
	public void setShapeType(int type) {
		this.shapeType = type;
	}
}
