/*
 * Hosts editable shape views over a drawing canvas and links them to a DrawingCanvasLayout in both
 * directions. While editing, touches on a child or on the layout select a shape and drive
 * gesture_start/move/end on the canvas. Each returned ShapeRecord is then overwritten with the
 * selected shape's centre, size and rotation in canvas units, and the canvas's path document is
 * tagged with mode 0x0B, the shape type in header.canvasWidth and the shape sequence in
 * header.version. During replay, shapeAction, drawShapeAction and reloadContents read those
 * records back at a given time: type 256 records move the pointer child, and other records restore
 * the size, position, angle and text of the child whose sequence matches. selectView and
 * previousView are shared by the touch paths, the message handler and replay, and
 * setDrawingTouchView must supply the canvas first because the gesture methods do nothing without
 * it and replay scaling reads it directly.
 */
package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.shape.view.PointerTracker;
import app.shape.view.SelectableShapeView;
import app.shape.view.Vector2;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.eboard.controls.ShapeTextView;
import net.velrirel.story.recorder.R;

/**
 * Every child is cast to SelectableShapeView in the loops below, so only such views may be added;
 * the pointer created in the constructor is one of them, with shape type 256.
 */
public class ShapeTouchLayout extends FrameLayout implements View.OnTouchListener {
	/**
	 * Reused only by onLayout, to rotate the view bounds by angle.
	 */
	private Matrix transform = new Matrix();
	
	/**
	 * Accumulates one-finger motion from touchManager in onTouch while a selected shape is being
	 * handled.
	 */
	private Vector2 position = new Vector2();
	private float scale = 1.0f;
	private float angle = 0.0f;
	
	private SelectableShapeView shapePointer;	
	private PointerTracker touchManager = new PointerTracker( 2 );
	
	private boolean isInitialized = false;
	
	/**
	 * Current and previous pointer positions from touchManager; onTouch resets all four to null on
	 * each selected-shape event before refilling them for one or two active pointers.
	 */
	private Vector2 currentTouchA = null;
	private Vector2 currentTouchB = null;
	
	private Vector2 previousTouchA = null;
	private Vector2 previousTouchB = null;
	
	/**
	 * Set only by setTouchListener(boolean); onTouch passes every event on while this is false,
	 * even if this layout was installed as listener by setTouchListener().
	 */
	private boolean bTouchListener = false;
	
	/**
	 * The canvas's current path and document, fetched from drawingLayout.getPathDraw after a
	 * gesture start and tagged with mode 0x0B plus shape type and sequence; event_up sets it back
	 * to null, so it lives for one gesture.
	 */
	private Pair<Path, ShapeDocument> pathDraw;
	
	public ShapeTouchLayout(Context context)
	{
		this( context, null );
	}
	
	public ShapeTouchLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);	
		// FrameLayout skips its own drawing pass by default; clearing the flag lets the
		// invalidate() calls from onTouch redraw this layout.
		setWillNotDraw(false);
		
		// The pointer child exists from construction, hidden until a pointer gesture starts.
		createPointer();
	}
			
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// angleChanged starts true, so the first layout computes viewRectRotated: the view's own
		// bounds rotated about their centre by angle and rounded to the enclosing box. With angle
		// 0, an 800 by 600 layout gives 0, 0, 800, 600.
		if ( angleChanged )
		{	
			final RectF tempRectF1 = this.tempRectF1;
			final RectF tempRectF2 = this.tempRectF2;
	
			tempRectF1.set( 0, 0, r - l, b - t );
			transform.setRotate( angle, tempRectF1.centerX(), tempRectF1.centerY() );	
			transform.mapRect( tempRectF2, tempRectF1 );
			tempRectF2.round( viewRectRotated );
			
			angleChanged = false;
		}
		
		Log.d("...........", String.format("onLayout : %d", getChildCount()) );
		
		// Each child is placed at the layout's top-left with the width and height from its layout
		// params, ignoring l and t; because left stays 0, a child's getX equals its translation,
		// which is what setTranslate relies on.
		for( int index = 0; index < getChildCount(); index ++ )
		{
			View child = getChildAt( index );
			
			if ( child != null )
			{
				float tx = child.getX();
				float ty = child.getY();
			
				int hc = child.getLayoutParams().width;
				int vc = child.getLayoutParams().height;
				
				child.layout( 0, 0, hc, vc );
			}
		}
	}
		
	
	private void createPointer()
	{
		// Builds the pointer only once; later calls, such as the one from addPointer, reuse it.
		if ( shapePointer == null )
		{
			ImageView image = new ImageView(getContext());
			image.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_blue_pointer) );
			// 48 by 48 raw pixels, not scaled by screen density.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( 48, 48);
			
			shapePointer = new SelectableShapeView( getContext() );
			// Shape type 256 marks the pointer: setTranslate and reloadContents skip children of
			// this type, and drawShapeAction routes records tagged 256 to it.
			shapePointer.setShapeType( 256 );
			shapePointer.setLayoutParams(layoutParams);		
			shapePointer.addView(image);
			shapePointer.setVisibility(View.INVISIBLE);
			addView(shapePointer);
		}
	}
	
	/**
	 * Shows the pointer above all other children and drops any selected shape back to idle before
	 * moving the pointer, so the pointer gesture does not run with a shape still selected.
	 */
	private void addPointer(float x, float y)
	{
		createPointer();
		
		shapePointer.setVisibility(View.VISIBLE);
		shapePointer.bringToFront();
		
		if ( selectView != null )
		{
			selectView.setStatus( SelectableShapeView.idleStatus );
			selectView = null;
			Log.d("..............", String.format("PARAMS setShapeView ... %d", 1111) );
		}
		
		event_move( x, y );
	}
	
	private void removePointer()
	{
		shapePointer.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Converts radians to degrees; used only in log output.
	 */
	private static float getDegreesFromRadians( float radians )
	{
		return (float)(radians * 180.0 / Math.PI );
	}
	
	/**
	 * Offsets added to scaled pointer coordinates during replay; set by the five-argument
	 * setTranslate.
	 */
	private float transitionX;
	private float transitionY;
	
	/**
	 * Multiplies by π/180, so 90 yields about 1.5708. event_move passes it the integer rotation
	 * that setShapePathDraw stored in record.style.
	 */
	public float getAngleFromRadians( float radians )
	{
		return (float)(radians * Math.PI / 180.0f );
	}
	
	/**
	 * Shifts every shape child except the pointer by x and y. Because onLayout leaves left at 0,
	 * getX is the current translation, so a child at translation 40 moved by 10 ends at 50.
	 */
	public void setTranslate( float x, float y )
	{
		Log.d("............", String.format("setTranslate (%d) -> %f %f -> %f %f -> %d %d", getChildCount(), x, y, getScaleX(), getScaleY(), getWidth(), getHeight()) );
		
		for( int index = 0; index < getChildCount(); index ++ )
		{
			SelectableShapeView child = (SelectableShapeView)getChildAt( index );
			
			if ( child.getShapeType() != 256 )
			{
				child.setTranslationX(child.getX() + x);
				child.setTranslationY(child.getY() + y);		
			}
		}
	}
	
	/**
	 * Scales the whole layout and stores the replay offsets and canvas scale; unlike setScale it
	 * leaves the layout's own translation untouched.
	 */
	public void setTranslate( float scaleX, float scaleY, float tx, float ty, float scale )
	{
		Log.d("............", String.format("setTranslate (%d) -> %f %f %f %f (%f)", getChildCount(), scaleX, scaleY, tx, ty, scale) );
		
        this.setScaleX(scaleX);
		this.setScaleY(scaleY);
				
		transitionX = tx;
		transitionY = ty;
		
		canvasScale = scale;
	}
	
	/**
	 * Scales the whole layout and resets its translation to zero, discarding any earlier shift of
	 * this view.
	 */
	public void setScale( float scaleX, float scaleY )
	{
        this.setScaleX(scaleX);
		this.setScaleY(scaleY);
		
		this.setTranslationX(0.0f);
		this.setTranslationY(0.0f);
	}	
	
	/**
	 * Applies recorded geometry to the selected shape, inverting setShapePathDraw: the record
	 * holds centre and size in canvas units, so the size is multiplied by saveScale times
	 * canvasScale, and the top-left is centre minus half size, scaled, plus the canvas matrix
	 * offset. With scale 2, offset 0, startX 65 and endX 30, the view becomes 60 wide at x 100.
	 * Nothing happens without a selection or when either size is not positive.
	 */
	private void event_move( ShapeRecord record, long duration )
	{
		if ( selectView != null )
		{
			if ( record.endX <= 0 || record.endY <= 0 )
				return;
			
			Log.d("...........", String.format("drawAction -> ACTION event_move -> %d -> %f %f -> %f %f", duration, selectView.getScaleX(), selectView.getScaleY(), record.endX, record.endY) );
			float scale = drawingLayout.getSaveScale() * drawingLayout.getCanvasScale();		
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int)(record.endX * scale), (int)(record.endY * scale) );
					
			selectView.setLayoutParams( layoutParams );
			selectView.setPosition( (record.startX - record.endX/2) * scale + drawingLayout.getMatrixX(),  (record.startY - record.endY/2) * scale  + drawingLayout.getMatrixY() );
			selectView.setAngle( getAngleFromRadians(record.style) );
				
			// Text shapes also replay their text content for this record and time.
			if ( selectView instanceof ShapeTextView )
			{
				ShapeTextView textView = (ShapeTextView)selectView;
				textView.handleEvent( record, (int)duration );
				
				Log.d("...........", String.format("drawAction -> ACTION event_move  (%f %f) -> (%f %f) (%f %f) (%d) (%f)", 
						        drawingLayout.getMatrixX(), drawingLayout.getMatrixY(), record.startX, record.startY, record.endX, record.endY, record.style, getDegreesFromRadians(record.style)) );		
			}
			
			selectView.invalidate();
			
			Log.d("...........", String.format("drawAction -> ACTION event_move  (%f %f) -> (%f %f) -> (%f %f) (%f %f) -> (%f %f) -> (%d) (%f)", 
					selectView.getScaleX(), selectView.getScaleY(), 
					        drawingLayout.getMatrixX(), drawingLayout.getMatrixY(), record.startX, record.startY, record.endX, record.endY, (record.startX - record.endX/2) * scale + drawingLayout.getMatrixX(), (record.startY - record.endY/2) * scale  + drawingLayout.getMatrixY(), 
					        record.style, getAngleFromRadians(record.style)) );					
		}
	}
	
	/**
	 * Moves the pointer to layout coordinates; used by both live touches and pointer replay.
	 */
	private void event_move( float x, float y )
	{
		if ( shapePointer != null )
		{
			Log.d("............", String.format("TOUCH MOVE : %f %f", x, y) );	
			
			shapePointer.setPosition( x, y );
			shapePointer.invalidate();
		}
		
		Log.d("...........", String.format("drawAction -> ACTION (%f %f)", x, y) );
	}
	
	/**
	 * Ends a gesture on this side: hides the pointer and forgets the current path document,
	 * leaving shape views as they are.
	 */
	private void event_up()
	{
		removePointer();
		pathDraw = null;
	}
		
	/**
	 * A recorded start is applied like a move: the shape jumps straight to the recorded geometry.
	 */
	private void event_start( ShapeRecord record, long duration )
	{	
		Log.d("...........", String.format("drawAction -> ACTION event_start ... (%f %f) (%f %f) (%d) (%f)", record.startX, record.startY, record.endX, record.endY, record.style, getDegreesFromRadians(record.style)) );
		
		event_move( record, duration );
	}	
	
	/**
	 * Live and replayed pointer starts show the pointer at x, y.
	 */
	private void event_start(float x, float y )
	{	
		addPointer( x, y );
	}
	
	/**
	 * The shape that currently receives gestures, replayed geometry and text input; null when
	 * nothing is selected.
	 */
	private SelectableShapeView selectView = null;
	/**
	 * The last shape selected through setShapeView(shape, status); it is taken out of edit or
	 * selected state before the next selection.
	 */
	private SelectableShapeView previousView = null;
	
	/**
	 * Records a complete gesture for a shape without a touch: a start 0.1 units up and left of its
	 * position, a move to the position, and an end, each record overwritten with the shape's
	 * geometry by setShapePathDraw. It then binds the canvas document to the child with the same
	 * sequence. drawingLayout must be set, because pathDraw comes from shape_touch_start and is
	 * dereferenced here; event_up finally hides the pointer and clears pathDraw.
	 */
	public void setWrapper( SelectableShapeView svs )
	{
		Log.d("..........", String.format("addWrapper onTouch : %d", 0) );	
		selectView = svs;
		
		PointF pos = svs.getPosition();
							
		Log.d("..........", String.format("SHAPE TOUCH START : (%f) %f %f %f %f -> %d %d -> %f %f -> %d %d", svs.getAngle(), pos.x, pos.y, svs.getTranslationX(), svs.getTranslationY(), svs.getWidth(), svs.getHeight(), svs.getScaleX(), svs.getScaleY(), svs.getLayoutParams().width, svs.getLayoutParams().height ) ); 
		
		shape_touch_start( pos.x - 0.1f, pos.y - 0.1f, svs );
		
		shape_touch_move( pos.x, pos.y, svs );
		
		shape_touch_up( svs );
		
		SelectableShapeView view = getShapeView( svs.getShapeSequence() );
		if ( view != null )
		{
			// The header is written again from the found child, with the same tags that
			// resetContents later matches on: mode 0x0B and version as sequence.
			pathDraw.second.header.mode = 0x0B;
			pathDraw.second.header.canvasWidth = view.getShapeType();
			pathDraw.second.header.version = view.getShapeSequence();
			view.setShapeDraw(pathDraw.second);	
			
			Log.d("...............", 
					String.format("resetContents ShapeDraw header.. -> (%d) (%d) %d -> %d %d %d", 
							pathDraw.second.header.mode, 
							pathDraw.second.header.canvasWidth, pathDraw.second.header.shapeCount,
							pathDraw.second.header.startTime, pathDraw.second.header.endTime, pathDraw.second.header.eraseTimeValue  
						) );			
		}
		
		Log.d("..............", String.format("PARAMS setShapeView ... %d", 112) );	
		event_up();
	}
	
	/**
	 * Selects the child for a replayed sequence and reveals it when its visibilityAt(duration)
	 * says it should show. The current selection is kept if it already has this sequence and is
	 * visible at that time. Otherwise selectView becomes the found child, or null when no child
	 * has the sequence, so the event_move calls that follow do nothing.
	 */
	public void setShapeView( int sequence, int duration  )
	{				
		if ( selectView != null )
		{
			Log.d(".........", String.format("setShapeView IsVisivility : (%d) %d %d -> (%d) -> %d", duration, sequence, selectView.getShapeSequence(), selectView.getVisibility(), selectView.getShapeType() ) );
			int visibility = selectView.visibilityAt(duration);			
			if ( selectView.getShapeSequence() == sequence && visibility == View.VISIBLE )
			{
				// Text shapes get their text for this time before they become visible.
				if ( selectView.getVisibility() == View.INVISIBLE )
				{
					selectInputView( selectView, duration );
					selectView.setVisibility(View.VISIBLE);
				}
				
				return;
			}
		}
		
		SelectableShapeView view = getShapeView( sequence );
		
		if ( view != null )
		{
			int visibility = view.visibilityAt(duration);
			
			if ( view.getVisibility() == View.INVISIBLE && visibility == View.VISIBLE )
			{
				selectInputView( view, duration );
				view.setVisibility(View.VISIBLE);
			}	
		}
		
		selectView = view;	
		
		if ( view != null )
			Log.d(".........", String.format("... selectShapeView IsVisivility : %d %d -> (%d) -> %d", sequence, selectView.getShapeSequence(), selectView.getVisibility(), selectView.getShapeType() ) );		
		else
			Log.d(".........", String.format("... selectShapeView IsVisivility : (%d)", sequence ) );		
	}
	
	/**
	 * Moves the selection to shape. The previous shape leaves edit mode if it is a text view, or
	 * is deselected if its status is above idle. A null shape clears both selection fields and
	 * returns false; otherwise the shape gets this layout's handler, so its messages arrive in
	 * handleMessage, and true is returned.
	 */
	public boolean setShapeView( SelectableShapeView shape, int status )
	{
		Log.d("..............", String.format("PARAMS setShapeView %d", status) );
		
		if ( previousView != null )
		{
			Log.d("..............", String.format("PARAMS setShapeView ... %d", 1) );
			
			if ( previousView instanceof ShapeTextView )
			{
				ShapeTextView textView = (ShapeTextView)previousView;
				
				textView.exitEditMode();
			}
			else if ( previousView.getStatus() > SelectableShapeView.idleStatus )
			{
				Log.d("..............", String.format("...onTouch ... %s", bTouchListener ? "true" : "false"));
				previousView.setSelectedState( false );
			}
		}
		
		if ( shape == null )
		{
			selectView = null;
			previousView = null;
			Log.d("..............", String.format("PARAMS setShapeView ... %d", 0) );
			
			return false;
		}
		
		shape.setHandler( handler );
		// the view always becomes active, the status argument is only logged
		shape.setStatus( SelectableShapeView.activeStatus );
		
		Log.d("..............", String.format("... PARAMS setShapeView ... %d", shape.getStatus()) );
		
		selectView = shape;
		previousView = shape;
		
		return true;
	}
	
	/**
	 * Forwards a text-input record to the selected shape when it is a text view; other shapes
	 * ignore it.
	 */
	private void input_text( ShapeRecord record, long duration )
	{
		Log.d("...........", String.format("INPUT TEXT ACTION : %d %d", record.type, record.duration ) );
				
		if ( selectView != null )
		{		
			Log.d("...........", String.format(".... INPUT TEXT ACTION : %d", record.type) ); 
			
			if ( selectView instanceof ShapeTextView )
			{
				ShapeTextView textView = (ShapeTextView)selectView;
				
				textView.handleEvent( record, (int)duration );
			}		
		}
	}
	
	/**
	 * Replays the record of document that applies at duration, using header.canvasWidth as shape
	 * type and header.version as sequence, and returns that record. Returns null for a null or
	 * empty document.
	 */
	public ShapeRecord shapeAction( ShapeDocument document, long duration 	)
	{
		ShapeRecord record = null;
		
		if ( document != null && document.shapes.size() > 0 )
		{
			Log.d(".........", String.format("shapeAction DURATION : (%d) %d %d -> %d", duration,   document.header.mode, document.header.canvasWidth, document.shapes.size() ) );			
			
			record = document.findShapeAt(duration);
			
			drawShapeAction( record, document.header.canvasWidth, document.header.version, duration );
		}	
		
		return record;
	}
	
	/**
	 * Replays the record from findLastBreak. With bAccFlag the time passed is startTime plus
	 * endTime, so 1000 and 500 give 1500; without it the time is 0.
	 */
	public void shapeAction( ShapeDocument document, boolean bAccFlag )
	{
		if ( document != null && document.shapes.size() > 0 )
		{
			Log.d(".........", String.format("drawShapeAction : %d %d -> %d -> %d %d", document.header.mode, document.header.canvasWidth, document.shapes.size(), document.header.startTime, document.header.endTime ) );
			
			ShapeRecord record = document.findLastBreak();
			
			drawShapeAction( record, document.header.canvasWidth, document.header.version, (bAccFlag ? document.header.startTime+document.header.endTime : 0)  );
		}
	}
	
	/**
	 * Dispatches one recorded event by type. shapeType 256 drives the pointer, whose coordinates
	 * are scaled and offset by transitionX and transitionY; any other value first selects the
	 * child with this sequence. Types 0 and 9 start, 2 and 7 move, and 1 and 10 end, with a shape
	 * end also applying the final geometry; 255 is text input for shapes. Other types are ignored,
	 * and a null record does nothing.
	 */
	public void drawShapeAction( ShapeRecord record, int shapeType, int sequence, long duration	)
	{
		if ( record == null )
		{
			Log.d("...........", String.format("drawShapeAction -> ACTION (%d) NULL", sequence ) );
			return;
		}
			
		Log.d("...........", String.format("drawShapeAction -> ACTION (%d)(%d) -> (%d)(%d) (%d %d %d %d)", sequence, duration, record.type, shapeType, 
				7, 9, 10, 4 ) );
		if ( shapeType == 256 )
		{		
			// saveScale 2 and canvasScale 1.5 give 3, so a record at x 100 with transitionX 20
			// puts the pointer at 320.
			float scale = drawingLayout.getSaveScale() * drawingLayout.getCanvasScale();
			
			switch( record.type )
			{
				case 0 :
					{
						event_start( record.startX * scale + transitionX, record.startY * scale + transitionY  );	
					}
					break;
				
				case 2 :
				case 7 :
					{
					    event_move( record.startX * scale + transitionX, record.startY * scale + transitionY );
					}
					break;
					
				case 1 :
					{
						event_up();
					}
					break;
					
				case 9 :
					{
						event_start( record.startX * scale + transitionX, record.startY * scale + transitionY );	
					}
					break;
					
				case 10 :
					{
						event_up( );
					}
					break;
			}		
		}
		else
		{	
			Log.d("...........", String.format("SHAPE ACTION : %d %d", record.type, sequence) );
			
			// Selection happens before dispatch because every shape branch below works on
			// selectView.
			setShapeView( sequence, (int)duration );
			
			switch( record.type )
			{
				case 0 :
					{			
						event_start( record, duration );	
					}
					break;
				
				case 1 :
					{
						event_move( record, duration );
						event_up();
					}
					break;
				
				case 2 :
				case 7 :
					{
					    event_move( record, duration );
					}
					break;
					
				case 9 :
					{
						event_start( record, duration );	
					}
					break;
					
				case 10 :
					{
						event_move( record, duration );
						event_up();
					}
					break;
					
				case 255 :
					{
						input_text( record, duration );	
					}
					break;
			}
		}
	}
	
	/**
	 * Sends a text event to the canvas, which returns a time value that the selected text view
	 * then commits. Nothing happens without a canvas or a selected text view; hover enter and exit
	 * are only logged.
	 */
	public void shape_text_input( ShapeRecord record, int conid, int action )
	{
		if ( drawingLayout != null )
		{
			if ( action == MotionEvent.ACTION_HOVER_ENTER )
				Log.d("..........", String.format("SHAPE NONE TOUCH MOVE ACTION_HOVER_ENTER : (%d) (%f %f) -> %s", action, 0.0f, 0.0f, record != null ? "NOT NULL" : "NULL") );
			else if ( action == MotionEvent.ACTION_HOVER_EXIT )
				Log.d("..........", String.format("SHAPE NONE TOUCH MOVE ACTION_HOVER_EXIT : (%d) (%f %f) -> %s", action, 0.0f, 0.0f, record != null ? "NOT NULL" : "NULL") );

			if ( selectView != null )
			{
				if ( selectView instanceof ShapeTextView )
				{
					long timeValue = drawingLayout.input_text( record, conid, action );
					
					ShapeTextView view = (ShapeTextView)selectView;	

					view.commitInput( timeValue );
				}
			}
		}
	}
	
	/**
	 * Starts a canvas gesture for svs, overwrites the returned record with svs's geometry, then
	 * fetches and tags the canvas's path document. svs must not be null, because its type and
	 * sequence are read unconditionally.
	 */
	public void shape_touch_start( float x, float y, SelectableShapeView svs )
	{
		if ( drawingLayout != null )
		{
			Log.d("..............", String.format("....ShapeTouchWrapper ... %d.....", svs.getShapeType() ));
			
			ShapeRecord record = drawingLayout.gesture_start(x, y);	
			if ( record != null )
			{
				if ( svs != null )
					setShapePathDraw( record, svs );
			}
				
			pathDraw = drawingLayout.getPathDraw();		
			pathDraw.second.header.mode = 0x0B;
			pathDraw.second.header.canvasWidth = svs.getShapeType();
			pathDraw.second.header.version = svs.getShapeSequence();	
		}
	}	
	
	/**
	 * Continues the canvas gesture; each new record gets svs's current geometry, so the recording
	 * follows the shape rather than the raw touch point.
	 */
	public void shape_touch_move( float x, float y, SelectableShapeView svs )
	{	
		if ( drawingLayout != null )
		{
			ShapeRecord record = drawingLayout.gesture_move(x, y);	
			if ( record != null  )
			{
				if ( svs != null )
					setShapePathDraw( record, svs );
			}
		}
	}	
	
	/**
	 * Ends the canvas gesture, stamping the last record with the shape's final geometry.
	 */
	public void shape_touch_up( SelectableShapeView svs )
	{
		if ( drawingLayout != null )
		{
			ShapeRecord record = drawingLayout.gesture_end();
			if ( record != null  )
			{
				if ( svs != null )
					setShapePathDraw( record, svs );
			}				
		}
				
		Log.d("..........", String.format("SHAPE TOUCH UP : (%d %d)", 0, 0) ); 
	}
    
    public SelectableShapeView getView()
    {
    	if ( selectView != null )
    		return selectView;
    	
    	Log.d("..............", String.format("PARAMS COUNT %d", getChildCount()) );
    	
    	return null;
    }
    
    /**
     * Takes a text selection out of edit mode and closes the pending canvas gesture through
     * touch_up, then deselects the shape and clears selectView and previousView. Does nothing when
     * nothing is selected.
     */
    public void shapeSelectClear()
    {
    	Log.d(".....", String.format("shapeSelectClear : %d", 1) );
    	
    	if ( selectView != null )
    	{
    		if ( selectView instanceof ShapeTextView && ((ShapeTextView)selectView).isEditMode() )
    		{
    			((ShapeTextView)selectView).exitEditMode();
    			touch_up();
    		}
    		
    		Log.d(".....", String.format("shapeSelectClear : %d", 2) );
    		selectView.setSelectedState( false );
    		setShapeView( null, SelectableShapeView.idleStatus );
    	}
    }
	
    /**
     * The canvas that records gestures and supplies scale and offsets; null until
     * setDrawingTouchView is called.
     */
    private DrawingCanvasLayout drawingLayout;                                                                       
    
	public void setDrawingTouchView( DrawingCanvasLayout lay )
	{
		drawingLayout = lay;
	}		
	
	/**
	 * Adds a shape child; with bListener its touches go to selectLayout, and the listener returns
	 * false so the child still handles the event itself.
	 */
	public void addWrapper( SelectableShapeView shp, boolean bListener )
	{	
		addView( shp );
		
		if ( bListener == true )
		{
			shp.setOnTouchListener( new OnTouchListener() { 
				public boolean onTouch(View v, MotionEvent event)  
				{  
					selectLayout( v, event );
										
					return false;
				}
			});
		}
	}
	
	/**
	 * Installs this as touch listener without changing bTouchListener, so onTouch keeps passing
	 * events on until setTouchListener(true).
	 */
	public void setTouchListener()
	{
		setOnTouchListener( this );
	}
	
    /**
     * Enabling always reinstalls the listeners, while disabling acts only when currently enabled.
     * Each child, the pointer included, gets or loses the selectLayout listener, and this layout's
     * own listener follows the flag.
     */
    public void setTouchListener( boolean bFlag )
    {	
    	if ( bFlag == true || bTouchListener != bFlag )
    	{
    		bTouchListener = bFlag;
    		
    		for( int index = 0; index < getChildCount(); index ++ )
    		{
    			SelectableShapeView shp = (SelectableShapeView)getChildAt( index );
    			
    			if ( shp != null )
    			{
    				if ( bFlag == true )
    				{
		    			shp.setOnTouchListener( new OnTouchListener() { 
							public boolean onTouch(View v, MotionEvent event)  
							{  
								selectLayout( v, event );
													
								return false;
							}
						});
    				}
    				else
    				{
    					shp.setOnTouchListener( null );
    				}
    			}
    		}
    		
    		setOnTouchListener( bFlag ? this : null );
    	}
    }
    		
	/**
	 * Writes shape's geometry into record in canvas units: the centre is translation plus half the
	 * layout size, divided by saveScale times canvasScale, minus the canvas translation; the size
	 * is layout size times view scale divided by that scale. With scale 2, canvas translation 0,
	 * translation 100 and width 60, startX is 65 and endX is 30. The half size uses integer
	 * division, so a width of 61 counts as 30.
	 */
	private void setShapePathDraw( ShapeRecord record, SelectableShapeView shape )
	{
		float scale = drawingLayout.getSaveScale() * drawingLayout.getCanvasScale();
		
		int left = shape.getLayoutParams().width;
		int top = shape.getLayoutParams().height;
		
		record.startX = ((shape.getTranslationX()+left/2) / scale) - drawingLayout.getTransX();		
		record.startY = ((shape.getTranslationY()+top/2) / scale) - drawingLayout.getTransY();		
		record.endX = (left * shape.getScaleX()) / scale;
		record.endY = (top * shape.getScaleY()) / scale;
		// Rotation is truncated to whole degrees, so 45.7 is stored as 45.
		record.style = (int)shape.getRotation();	
		
		if ( record.endX <= 0 || record.endY <= 0 )
		{
			Log.d("..........", String.format("SHAPE NONE TOUCH START : %d (%f %f) (%f %f)", record.style, record.startX, record.startY, record.endX, record.endY) ); 
		}
	}
		
	/**
	 * Handles a touch on a child. Touching the current selection does nothing; otherwise the
	 * current selection is deselected and the touched child is brought to the front. A movable
	 * child only clears the selection, while any other shape is selected, starts a canvas gesture
	 * at the touch point in the child's own event coordinates, and is marked selected.
	 */
	private void selectLayout( View v, MotionEvent event )
	{
		if ( v == null || v == selectView )
		{
			Log.d("..............", "ShapeTouchWrapper edit view null or same....." );
			
			return;
		}
		
		if ( selectView != null )
		{		
			if ( selectView instanceof SelectableShapeView )
			{
				selectView.setSelectedState( false );
			}	
		}		
		
		if ( getChildCount() > 1 )
		{
			v.bringToFront();
		}
		
		if ( v instanceof SelectableShapeView )
		{					
			Log.d("..............", "ShapeTouchWrapper edit view starting....." );
			
			SelectableShapeView shape = (SelectableShapeView)v;
			
			if ( shape.isMovable() == true )
			{
				setShapeView( null, SelectableShapeView.idleStatus );
				
				return;
			}
			else
			{
				Log.d("..............", "....ShapeTouchWrapper edit view starting....." );
				if ( setShapeView( shape, SelectableShapeView.activeStatus ) )
				{
					Log.d("..............", "....ShapeTouchWrapper edit... view starting....." );
					if ( drawingLayout != null )
					{
						ShapeRecord record = drawingLayout.gesture_start( event.getX(), event.getY() );
						setShapePathDraw( record, shape );
						
						pathDraw = drawingLayout.getPathDraw();
						pathDraw.second.header.mode = 0x0B;
						pathDraw.second.header.canvasWidth = shape.getShapeType();
						pathDraw.second.header.version = shape.getShapeSequence();	
						
						Log.d("..............", String.format("....ShapeTouchWrapper ... %d.....", pathDraw.second.header.version ));
					}
				}
				
				selectView = shape;
				
				selectView.setSelectedState( true );
			}
		}
		
		Log.d("..............", "selectLayout edit view starting....." );
	}
	
	public void ResetShapeSelect()
	{
		
	}

    /**
     * Only text views react, by showing the text valid at duration.
     */
    private void selectInputView( View v, int duration )
    {
		if ( v instanceof ShapeTextView )
		{
			ShapeTextView textView = (ShapeTextView)v;
			
			textView.showTextAt( duration );
		}    	
    }
	
	/**
	 * Linear search that returns the first child whose sequence matches, or null; every child must
	 * be a SelectableShapeView.
	 */
	public SelectableShapeView getShapeView( int sequence )
	{
		Log.d(".........", String.format("setShapeView : %d %d", sequence, getChildCount()) );		
		
		for( int index = 0; index < getChildCount(); index ++ )
		{
			SelectableShapeView view = (SelectableShapeView)getChildAt( index );
								
			Log.d(".........", String.format("setShapeView : %d == %d", sequence, view.getShapeSequence() ) );		
						
			if ( view.getShapeSequence() == sequence )
			{
				return view;
			}
		}
		
		return null;
	}
	
	/**
	 * Brings every shape except the pointer to its state at duration: visibility comes from
	 * visibilityAt, then the record active at that time is replayed. Returns true only if some
	 * shape changed to visible.
	 */
	public boolean reloadContents( long duration )
	{
		boolean bVisibility = false;
		
		Log.d(".........", String.format("reloadContents : %d", duration ));			
		for( int index = 0; index < getChildCount(); index ++ )
		{
			SelectableShapeView shape = (SelectableShapeView)getChildAt(index);
			
			int visibility = shape.visibilityAt(duration);
			
			if ( shape.getShapeType() != 256 )
			{	
				if ( visibility != shape.getVisibility() )
				{
					if ( visibility == View.VISIBLE ) bVisibility = true;
					shape.setVisibility( visibility );
				}
				
				Log.d(".........", String.format("reloadShape : %d -> (%d %d) %d", index, visibility, 0, shape.getShapeType() ) );		
					
				if ( visibility == View.VISIBLE )
				{
					ShapeDocument document = shape.findShapeAt(duration);
					ShapeRecord record = shapeAction( document, duration );	
					
					// Text views also show their text for this time and are replayed again with
					// the document's header. When the active record is text input (255), the first
					// record of the document before duration is used instead so the shape gets a
					// geometry; without such a document the shape is left as it is.
					if ( shape instanceof ShapeTextView )
					{						
						ShapeTextView view = (ShapeTextView)shape;
						
						view.showTextAt( (int)duration );
						
						if ( record != null )
						{
							int canvasWidth = 0;
							int canvasVersion = 0;
							
							if ( record.type != 255 )
							{
								canvasWidth = document.header.canvasWidth;
								canvasVersion = document.header.version;
							}
							else
							{
								ShapeDocument beforeDocument = shape.findShapeBefore( duration );
								if ( beforeDocument != null )
								{
									Log.d(".........", String.format("shapeSkipMaskAction : %d -> (%d %d) %d", beforeDocument.getFirstShape().type, visibility, 0, shape.getShapeType() ) );		
									
									record = beforeDocument.getFirstShape();
									
									canvasWidth = beforeDocument.header.canvasWidth;
									canvasVersion = beforeDocument.header.version;								
								}
								else
									continue;
							}
							
							drawShapeAction( record, canvasWidth, canvasVersion, duration );	
						}	
					}
				}
			}
		}

		return bVisibility;
	}
	
	/**
	 * Binds each saved shape document with mode 0x0B to the child whose sequence equals
	 * header.version, and hides that child so replay can reveal it at its time. Documents without
	 * a matching child are skipped.
	 */
	public void resetContents( PageDraw draws )
	{
		Log.d("...............", String.format("resetContents ShapeDraw paths.. -> (%d)", draws.shapes.size() ) );
		
		for( Pair<Path, ShapeDocument> entry : draws.shapes )
		{
			Log.d("...............", String.format("resetContents ShapeDraw paths.. -> (%d) -> %d %d", entry.second.header.mode, entry.second.header.canvasWidth, entry.second.header.version ) );
			
			if ( entry.second.header.mode == 0x0B )
			{
				SelectableShapeView view = getShapeView( entry.second.header.version );
				if ( view != null )
				{
					view.setShapeDraw( entry.second );
					
					Log.d("...............", 
							String.format("resetContents ShapeDraw header.. -> (%d) (%d) %d -> %d %d %d", 
									entry.second.header.mode, 
									entry.second.header.canvasWidth, entry.second.header.shapeCount,
									entry.second.header.startTime, entry.second.header.endTime, entry.second.header.eraseTimeValue  
								) );
					
					view.setVisibility( View.INVISIBLE );
					
					Log.d(".........", String.format("resetContents IsVisivility : %d -> (%d) -> %d", view.getShapeSequence(), View.INVISIBLE, view.getShapeType() ) );					
				}
			}
		}
	}
	
	/**
	 * Asks each text child of type 258 to save its content.
	 */
	public void resetShapeContents()
	{
		Log.d("resetShapeContents", "resetShapeContent DATA:" );
		
		for( int index = 0; index < getChildCount(); index ++ )
		{				
			SelectableShapeView shape = (SelectableShapeView)getChildAt(index);
			
			if ( shape != null )
			{
				if ( shape.getShapeType() == 258 && shape instanceof ShapeTextView )
				{
					ShapeTextView view = (ShapeTextView)shape;
							
					view.saveContent();
				}
			}
		}
	}
    		
	public boolean getTouchListener()
	{
		return bTouchListener;
	}
	
	/**
	 * Size of the default display in pixels, independent of this view's own size.
	 */
	public Rect getDisplayRect()
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		  
		return new Rect(0,0,display.getWidth(),display.getHeight());
	}
	
	/**
	 * With bTouchListener false every event is passed on. If a selected object exists, events edit
	 * it: down and move feed the canvas gesture with its geometry, up and cancel finish it, and
	 * the event also reaches the shape's onTouchView. Otherwise the event first deselects any
	 * selection, then records a pointer gesture through touch_start, touch_move and touch_up, and
	 * is consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		Log.d("..............", String.format("onTouch ... %s", bTouchListener ? "true" : "false"));
		
		if ( bTouchListener == false )
			return false;

		if ( selectView != null && selectView.isObjectSelected() == true )
		{			
			if ( selectView != null )
			{
				Log.d("..............", String.format("2...onTouch ... %d", selectView.getStatus() ));
			}
			
			
			currentTouchA = null;
			currentTouchB = null;
			
			previousTouchA = null;
			previousTouchB = null;
			
			Log.d("..............", String.format("PARAMS shape_touch ... %d %d", event.getAction(), 1 ) );
			
			switch ( event.getAction() )
			{
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
				{
					// Up and cancel are consumed here: the view handles the event and recomputes
					// its layout size, and the final geometry is recorded before the status
					// returns to selected.
					getView().onTouchView( event );	
					
					getView().updateLayoutSize();	
					
					shape_touch_up( selectView );
					
					if ( selectView != null )
					{
						selectView.setStatus( SelectableShapeView.selectedStatus );
					}
					
					return true;
				}
				
				case MotionEvent.ACTION_DOWN :
				{
					Log.d("..............", String.format("PARAMS ACTION_DOWN shape_touch_start ... %d %d", event.getAction(), 1 ) );
					
					shape_touch_start( event.getX(), event.getY(), selectView );
					
					break;
				}
				
				case MotionEvent.ACTION_MOVE :
				{						
					shape_touch_move( event.getX(), event.getY(), selectView );
					
					break;
				}	
			}
			
			// Any Throwable from the tracker is swallowed, so the event still reaches the selected
			// view below.
			try {						
				touchManager.updatePointers(event);
	
		        // Handle translation ( One Finger )
		        if ( touchManager.countActivePointers() == 1 )
		        {
		        	currentTouchA = touchManager.getPointer( 0 );
		        	previousTouchA = touchManager.getPreviousPointer( 0 );
		            
		        	position.add( touchManager.getPointerMotion( 0 ) );
		        }
		        
		        // Track both pointers ( Two Finger )
		        else if ( touchManager.countActivePointers() == 2 )
		        {
		        	currentTouchA = touchManager.getPointer( 0 );
		        	previousTouchA = touchManager.getPreviousPointer( 0 );
		            
		        	currentTouchB = touchManager.getPointer( 1 );
		        	previousTouchB = touchManager.getPreviousPointer( 1 );
		        }
		        
		        invalidate();
			}
			catch( Throwable e )
			{
				
			}	
			
			if ( selectView != null )
    		{
    			Log.d("..............", String.format("onTouch selectView ... %s", "true"));
    			
    			return getView().onTouchView( event );	
    		}
    		else
	    	{
	    		Log.d("..............", String.format("onTouch selectView ... %s", "false"));
	    		
	    		return false;
	    	}
		}
		else
		{
			Log.d("..............", String.format("onTouch ... %s", (bTouchListener == false) ? "false" : "true"));
			
			if ( selectView != null && selectView.getStatus() > SelectableShapeView.idleStatus )
			{
				Log.d("..............", String.format("1...onTouch ... %d", selectView.getStatus() ));
				selectView.setSelectedState( false );
				// If deselecting left a text view idle, the touch is consumed without starting a
				// pointer gesture.
				if ( selectView.getStatus() == SelectableShapeView.idleStatus )
				{
					if ( selectView instanceof ShapeTextView )
						return true;
				}
			}
			else
			{
				if ( selectView != null )
				{
					Log.d("..............", String.format("3...onTouch ... %d", selectView.getStatus() ));
				}			
			}
			Log.d("..............", String.format("PARAMS getAction ... %d %d", event.getAction(), 1 ) );
			
			switch( event.getAction() )
			{
				case MotionEvent.ACTION_DOWN :
				{
					Log.d("..............", String.format("PARAMS ACTION_DOWN getAction ... %d %d", event.getAction(), 1 ) );
					
					touch_start( event.getX(), event.getY() );
				}
				break;
				
				case MotionEvent.ACTION_MOVE :
				{
					touch_move( event.getX(), event.getY() );
				}
				break;
				
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
				{
					touch_up();
				}
				break;
			}
			
			return true;
		}
	}
	
    /**
     * Enclosing box of the rotated bounds, filled in by onLayout.
     */
    private final Rect viewRectRotated = new Rect();
    private final RectF tempRectF1 = new RectF();
    private final RectF tempRectF2 = new RectF();
    /**
     * True until onLayout first computes viewRectRotated.
     */
    private boolean angleChanged = true;
    
    private float canvasScale = 1.0f;
    
	/**
	 * Starts a pointer gesture. The canvas document is tagged with shape type 256 and sequence 0,
	 * which is how drawShapeAction later routes these records to the pointer.
	 */
	public void touch_start( float x, float y )
	{
		if ( drawingLayout != null )
		{
			drawingLayout.gesture_start(x, y);	
				
			pathDraw = drawingLayout.getPathDraw();		
			pathDraw.second.header.mode = 0x0B;
			pathDraw.second.header.canvasWidth = 256;
			pathDraw.second.header.version = 0;	
		}
		
		event_start( x, y );
	}
	
	/**
	 * Moves both the canvas gesture and the pointer.
	 */
	public void touch_move( float x, float y )
	{
		if ( drawingLayout != null )
			drawingLayout.gesture_move( x, y );
		
		event_move( x, y );
	}
	
	/**
	 * Ends the canvas gesture and hides the pointer.
	 */
	public void touch_up( )
	{
		if ( drawingLayout != null )
			drawingLayout.gesture_end();
		
		event_up( );
	}
	
	
	// Handler object responsible for describing the message that will be handled and logic to execute it
	private final Handler handler = new Handler() {
		// Messages come from shapes that were given this handler in setShapeView. ACTION_MASK
		// carries a text record in obj, with arg1 and arg2 as id and action. ACTION_DOWN carries
		// the shape in obj, which becomes the selection and starts a gesture at arg1, arg2.
		// ACTION_UP ends the gesture and marks the shape selected, and any other what is treated
		// as a move to arg1, arg2.
		public void handleMessage(Message msg) {		
			Log.d("..............", String.format("EVENT HANDLER ... %d %d %d", msg.what, msg.arg1, msg.arg2) );	
			
			switch( msg.what )
			{
				case MotionEvent.ACTION_MASK :
					{
						shape_text_input( (ShapeRecord)msg.obj, msg.arg1, msg.arg2 );
														
						if ( msg.obj != null )
						{
							Log.d("..............", String.format("EVENT ACTION_MASK ... %d", ((ShapeRecord)msg.obj).type ) );
						}
					}
					break;
					
				case MotionEvent.ACTION_DOWN :
					{
						// A null obj clears the selection and starts no gesture.
						selectView = (SelectableShapeView)msg.obj;
						
						if ( selectView != null )
						{
							shape_touch_start( msg.arg1, msg.arg2, selectView );
						}
					}
					break;
					
				case MotionEvent.ACTION_UP :
					{
						shape_touch_up( selectView );
						
						if ( selectView != null )
						{
							selectView.setStatus( SelectableShapeView.selectedStatus );
						}
					}
					break;
								
				default :
					{
						if ( selectView != null )
						{
							shape_touch_move( msg.arg1, msg.arg2, selectView );
						}
					}
					break;
				}
	      }
	};
}
