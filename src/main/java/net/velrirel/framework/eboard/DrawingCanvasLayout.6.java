package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.file.LayoutUtils;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.withnote.LayoutIds;
import net.velrirel.framework.withnote.WithNoteResourceIds;

/**
 * Frame layout holding the background image, the drawing canvas and a progress bar. It owns the
 * shape being recorded (mPathDraw) and the list of finished shapes (paths), which is the same list
 * as pageDrawer.shapes.
 */
public class DrawingCanvasLayout extends FrameLayout {

	public static int DRAWING_EVENT   = 428679;
	
	protected   FrameLayout mainLayout ;
	protected   FrameLayout contentMainLayout ;
	protected   FrameLayout contentLayout ;
	protected   DrawingCanvas canvasView;
	protected	DrawerImageView backgroundView;
	protected	ProgressBar loadProgress;
	
	protected   static float DEFAULT_STATUS_BAR_HEIGHT = 50.0f;
	protected   static float DEFAULT_NAVIGATE_BAR_HEIGHT = 0.0f;

    protected   ArrayList<Pair<Path, ShapeDocument>> paths; 
	/**
	 * Count of leading entries in paths treated as drawn. redrawCanvas sets it to nDrawPathCount
	 * and redrawClear sets it to 0.
	 */
	protected int undonePosition= 0;
	/**
	 * Shape index reached by the last replay step; -1 means no replay position yet.
	 */
	protected int redrawPosition= -1;
	public boolean	bTouchDraw = false;
	public int nDrawingAction = 0;
	protected int nDrawPathCount = 0;
	
    protected	long nDrawingStartPosition = 0;
    protected	long nDrawingDuration = 0;
    protected	boolean bLandscape = false;
	private     boolean bRedrawShape = false;
	
	private     float   version = 1.0f;
    
	private		int 	currentShape = 0;
	
	private     Path mPath; 

	private     Pair<Path, ShapeDocument> mPathDraw;

	ShapeTouchLayout touchManager = null;
	
	private 	ShapeDocument  selectDraw = null;
	
	public float saveScale = 1.0f;
	public float touchScale = 1.0f;
	public float screenScale = 1.0f;
	
	protected 	boolean scaleChanged = false;
	private 	Rect	displayRect;
	private		Handler	scaleCallback;

	private		int 	oldMeasuredWidth;
	private		int 	oldMeasuredHeight;
	
	protected   PageDraw pageDrawer;
	
	private		int 	viewWidth;
    private		int 	viewHeight;
    
    protected 	long 	drawerDuration = 0;
    protected 	long 	drawerStart = 0;
    protected 	long 	drawerEnd = 0;
    protected 	long 	drawerPrevious = 0;
    
    private 	float 	matrixValue[];
    
    public void init(Context context) {

    	Log.d("...............", String.format("DrawingCanvasLayout: %d", 0));
        // contentLayout is only set after inflation, so later calls return early instead of
        // inflating the layout a second time.
        if( contentLayout != null) return;
        
    	Log.d("...............", String.format("DrawingCanvasLayout: %d", 0));
     	LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(LayoutIds.with_drawing_canvas_layout, this, true); 	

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
		
		// The page is always portrait: width is the shorter display side and height the longer.
		// For example, 1920x1080 gives width 1080 and height 1920.
		pageDrawer.width = Math.min(displayRect.width(), displayRect.height());
		pageDrawer.height = Math.max(displayRect.width(), displayRect.height());
		
	    version = pageDrawer.getScale();
	    
	    // This shares the list rather than copying it, so shapes added to paths are added to the
	    // page too.
	    paths = pageDrawer.shapes;
	    
        nDrawPathCount = paths.size();

        mPath = new Path();
        
        // The pending shape takes a fresh sequence and the current mode, line width and pen
        // colour.
        mPathDraw = new Pair<Path, ShapeDocument>(mPath, new ShapeDocument(PageDraw.nextSequence()));
        
        mPathDraw.second.header.mode = currentShape;
        mPathDraw.second.header.scale = canvasView.lineWidth;
        mPathDraw.second.header.originX = canvasView.penColor;

        backgroundView.setPageDrawer(pageDrawer);
        
        bLandscape = true;
    	// A square display counts as portrait.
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
     * This is the inverse of getPenWidth(float). With lineWidth 6 and screenScale 2 it returns 3.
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
    
    public float getMatrixTranslateX() {

    	// Half the extra width added by scaling about the centre. With viewWidth 1000 and
    	// saveScale 1.5 this is (1500-1000)/2 = 250.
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
    
    public Point getImageLocationOnScreen() {
    	
    	Drawable d = getDrawable();
    	float scaleW = (float) d.getIntrinsicWidth()/viewWidth;
    	
    	// Inset that centres content shrunk by touchScale. With viewWidth 1000 and touchScale 0.8
    	// this is 100.
    	float xx = (viewWidth - viewWidth*touchScale)/2.0f;
    	float yy = (viewHeight - viewHeight*touchScale)/2.0f;
    	
    	xx += (displayRect.width() - viewWidth)*saveScale;
    	yy += (displayRect.height() - viewHeight)*saveScale;

    	int ll[] = new int[2];
    	backgroundView.getLocationOnScreen(ll);
    	
        String s = String.format("LOCATION POINT : (%f)(%f)(%f) (%d %d) (%d %d) -> %f %f -> (%d %d)", 
        		scaleW, touchScale, saveScale, viewWidth, viewHeight, displayRect.width(), displayRect.height(), xx, yy, ll[0], ll[1]);

        Log.d("........", s);
    	
    	// The fractional offsets are truncated to whole pixels.
    	return new Point((int)xx, (int)yy);
    }
    
    
	/**
	 * Expects "x,y". Fewer than two parts throws ArrayIndexOutOfBoundsException, a non-number
	 * throws NumberFormatException, and any parts after the second are ignored.
	 */
	public PointF getStringPoint(String str) {
		
		PointF field = new PointF();
		
		String[] obj = str.split(",");
		field.x = Float.parseFloat(obj[0]);
		field.y = Float.parseFloat(obj[1]);
		
		Log.d("........", String.format("POINT : %s %s -> %f %f", obj[0], obj[1], field.x, field.y));

		return field;
	}
	
	public long getStartTime() {
		return drawerDuration;
	}
 	
	public float getMatrixX() {
		// Indexes use the android.graphics.Matrix value layout, so matrixValue must hold at least
		// nine entries.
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

	protected float getStatusBarHeight() {
		// A default of 0 means the height is asked from LayoutUtils. The status bar default of 50
		// is returned as is.
		return ( DEFAULT_STATUS_BAR_HEIGHT == 0 ) ? LayoutUtils.getStatusBarHeight(getContext()) : DEFAULT_STATUS_BAR_HEIGHT;
	}
	
	protected float getNavigatioBarHeight() {
		return ( DEFAULT_NAVIGATE_BAR_HEIGHT == 0 ) ? LayoutUtils.getActionBarHeight(getContext()) : DEFAULT_NAVIGATE_BAR_HEIGHT;
	}

	protected float getVirtualBarHeight() {
		// LayoutUtils is queried only when both defaults are 0. Otherwise their sum is used.
		return ( DEFAULT_STATUS_BAR_HEIGHT + DEFAULT_NAVIGATE_BAR_HEIGHT == 0 ) ? LayoutUtils.getStatusBarHeight(getContext()) + LayoutUtils.getActionBarHeight(getContext()) : DEFAULT_STATUS_BAR_HEIGHT + DEFAULT_NAVIGATE_BAR_HEIGHT;
	}

	protected float getVirtualDrawHeight() {
		return displayRect.height()-viewHeight;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);     
        // When the canvas reports a real size change, drawn state falls back to the replay
        // position.
        if( canvasView.setSizeChanged(w, h) ) {
        	undonePosition = redrawPosition;
        }
    	
        Log.d(".........", String.format("SIZE MEASURE INITIAL (%f) (%d %d) %d %d -> %d %d %d %d", saveScale, viewWidth, viewHeight, w, h, getPaddingLeft(), getPaddingRight(), getPaddingTop(), getPaddingBottom()));

        // Integer division happens before the float conversion, so a width of 1001 gives 500.
        float focusX = viewWidth / 2;
        float focusY = viewHeight / 2;

      	// Reapplies the current scale about the centre for the new size.
      	setContentScale(saveScale, saveScale, focusX, focusY );
        rotateContents();
    	
    }

 	@Override 
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) { 
         super.onMeasure(widthMeasureSpec, heightMeasureSpec); 

         viewWidth = MeasureSpec.getSize(widthMeasureSpec);
         viewHeight = MeasureSpec.getSize(heightMeasureSpec);

         // re-initialise the scale only when the measured size changes
         if( (oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight) && viewWidth != 0 && viewHeight != 0 ) {
     		Log.d("..........", String.format("MEASURE INITIAL %s -> %f %f -> %d %d", scaleChanged==true?"true":"false", contentMainLayout.getTranslationX(), contentMainLayout.getTranslationY(), viewWidth, viewHeight));
     		// Zero sizes are skipped. The stored size is only updated after scaleInitial runs.
     		scaleInitial();

       		oldMeasuredWidth = viewWidth;
         	oldMeasuredHeight = viewHeight;
     	}
    	
    } 
    
    public void postRenderScale() {
    	PageDraw page = pageDrawer;
    	if( page != null ) {
    		int renderScale = page.renderScale;
    	}
    }
    
    public void postScale(float scale) {
    	saveScale = scale;
    	// Scales about the view centre, then fixTrans runs before the translation is reposted.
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
    	
    	long time = 0;
    	
    	Log.d("...........", String.format("input_text : (%d) %d %d", version, action, nDrawingStartPosition));
    	
    	// While nDrawingAction is 4352 the time stays at drawerPrevious instead of reading the
    	// clock.
    	if(nDrawingAction == 4352)
    		time = drawerPrevious;
		else {
			time = System.currentTimeMillis();
		}

    	Log.d("...........", String.format("1input_text : (%d) %d %d %d", version, action, time, drawerPrevious));
    	
		if(action == MotionEvent.ACTION_HOVER_ENTER) {
			
			drawerStart = time;
	   		// Hover enter opens the shape. Its startTime is drawerEnd plus the time since the
	   		// drawing start.
	   		drawerDuration = time - nDrawingStartPosition;
	  		mPathDraw.second.header.mode = 11;
	  		mPathDraw.second.header.canvasWidth = 258;
	  		mPathDraw.second.header.version = version;
	  		mPathDraw.second.header.startTime = (int) (drawerEnd + drawerDuration);
	  		
	    	Log.d("...........", String.format("input_text ACTION_HOVER_ENTER : (%d) %d -> %d -> %d", version, action, mPathDraw.second.header.startTime, drawerStart));
			
		} else if( action == MotionEvent.ACTION_HOVER_MOVE  ) {
			
			// If no enter was seen, the header is filled in on the first move.
			if( mPathDraw.second.header.startTime == 0 ) { 
		  		mPathDraw.second.header.mode = 11;
		  		mPathDraw.second.header.canvasWidth = 258;
		  		mPathDraw.second.header.version = version;
		  		mPathDraw.second.header.startTime = (int) (drawerDuration + drawerEnd);
			}
			
			// Each record keeps the gap in milliseconds since the previous hover event.
			record.duration = (int)(time-drawerPrevious);
			mPathDraw.second.header.version = version;
			mPathDraw.second.shapes.add(record);
					
	    	Log.d("...........", String.format("input_text ACTION_HOVER_MOVE : (%d %d %d %d) -> %d %d", mPathDraw.second.shapes.size(), record.type, version, action, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime));
			
		} else if( action == MotionEvent.ACTION_HOVER_EXIT  ) {
			
	    	Log.d("...........", String.format("input_text ACTION_HOVER_EXIT : (%d) (%d) %d -> %d %d", mPathDraw.second.shapes.size(), version, action, mPathDraw.second.header.canvasWidth, mPathDraw.second.header.startTime));
			if( mPathDraw.second.shapes.size() > 0  ) {
				// endTime is a length from drawerStart, not a clock time. Replay treats startTime
				// + endTime as the moment the shape finishes.
				mPathDraw.second.header.endTime = (int) (time-drawerStart);
				mPathDraw.second.header.version = version;
				paths.add(mPathDraw);
				
		    	Log.d("...........", String.format("input_text ACTION_HOVER_EXIT : (%d) %d -> %d %d (%d)", version, action, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime, mPathDraw.second.shapes.size()));
		    	Log.d("...........", String.format("PATH COUNT : (%d)", paths.size()));
		  		
		  		drawerReset();
		  		
				 // The new shape is counted and marked as drawn.
				 nDrawPathCount = undonePosition = paths.size();
			
			} else {
				DrawerClear();
				// An exit with no records drops the shape and returns the raw clock time.
				// drawerPrevious is not updated on this path.
				return time;
			}
				
		}
		
		drawerPrevious = time;

    	Log.d("...........", String.format("input_text : (%d) %d %d %d", mPathDraw.second.shapes.size(), mPathDraw.second.header.mode, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime));
		
    	// With time 5000 and a start position of 2000 this returns 2900.
    	return time-nDrawingStartPosition-100L;
    	
    }
    
    public void redrawAction(long duration) {
    	
    	Log.d("..............", String.format("DRAWING PLAY..... %d..%d", duration, redrawPosition));
    	
        // For versions above 1.1, a non-zero time delta from the page hands playback to
        // commandEvent and skips the redraw.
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
    	
        // Resetting to -1 makes the next replay step treat any position as new.
        redrawPosition = -1;
    	
    	Log.d("..............", String.format("DRAWING PLAY..... %d..%d", duration, redrawPosition));

       	redrawDuration(duration);

    }
    
    public void redrawAction(long duration, long current) {
    	
    	// Snapshot taken before the loop. Shapes added during the call are not counted.
    	int pathCount = nDrawPathCount;

		// Keeps the relative clock that input_text uses in line with playback.
		nDrawingStartPosition = duration - current;
        nDrawingDuration = current;
        
    	Log.d("...........", String.format("DRAWING PLAY ....... (%d) %d %d %d", current, undonePosition, redrawPosition, current));

        if( nDrawingAction == 4096) {
        	// While nDrawingAction is 4096, the playback time is shifted by drawerEnd before
        	// shapes are compared.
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
        // Stops at the first shape not yet finished, so the count holds only while paths is
        // ordered by finish time.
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
        
        // Nothing else to do while the position is unchanged.
        if( redrawPosition == position ) return;
        else redrawPosition = position ;
        
        if ( undonePosition == 0 || undonePosition != position ) {
        	
            Log.d("...........", String.format("DRAWING PLAY RealTimeRedo (%d) %d %d %d", current, position, undonePosition, redrawPosition));

        	
    		if (nDrawingAction == 257 && position < pathCount) {
        		// Math.max keeps a negative undonePosition from indexing before the list. Only
        		// mode 11 shapes are replayed through touchManager.
        		for( int i=Math.max(undonePosition, 0) ; i < position-1 ; i++ ) {
        			Pair<Path, ShapeDocument> p  = paths.get(i); 
                	if( p.second.header.mode == 11 ) {
                		Log.d("...........", String.format("DRAWING SHAPE SELECT (%d)(%d)(%d)", i, current, p.second.header.canvasWidth));
                		touchManager.shapeAction(p.second, current);
                	}
    	    	}
        		RealTimeRedo( current);
            }

        	// Contents are reloaded and the canvas repainted only when the drawn count changes.
        	if( undonePosition != position ) {
         		undonePosition = position;
         		
        		touchManager.reloadContents(current);
                canvasView.invalidate();
            }
        }
        
    }
    
	public void redrawCanvas() {
		// Marks every counted shape as drawn without touching the replay position.
		undonePosition = nDrawPathCount;
		canvasView.invalidate();
	}
	
	public void redrawClear() {
		// Returns to the empty state: nothing drawn and no replay position.
		DrawerClear();
		undonePosition = 0;
		redrawPosition = -1;		
		canvasView.invalidate();
	}
  
}
