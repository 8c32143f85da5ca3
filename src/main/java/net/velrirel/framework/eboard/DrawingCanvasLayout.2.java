package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;

public class DrawingCanvasLayout extends FrameLayout
{

	protected int undonePosition = 0;
	protected Matrix matrix;
	protected DrawingCanvas canvasView;
	protected DrawerImageView backgroundView;
	protected float origWidth;
	protected float origHeight;
	public ScaleGestureDetector mScaleDetector;
	private int viewWidth;
	private int viewHeight;
	
	private Context context;
	private float[] matrixValue;
	private Path mPath;
	private Pair<Path, ShapeDocument> mPathDraw;

	protected ArrayList<Pair<Path, ShapeDocument>> paths;
	public boolean bTouchDraw = false;
	public int nDrawingAction = 0;
	protected int nDrawPathCount = 0;
	protected PageDraw pageDrawer;
	protected long nDrawingStartPosition = 0;
	protected long nDrawingDuration = 0;
	protected boolean bLandscape = false;
	private int currentShape  = 0;
	
	
	private void rotateContents()
	{
		// Handler() binds to the calling thread's Looper. Reload and redraw run 100 ms later on
		// that thread.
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
	
	ShapeTouchLayout touchManager = null;
	public float saveScale = 1.0f;
	public float screenScale = 1.0f;
	
	private void sharedConstructing( Context context )
	{
		super.setClickable(true); 

		this.context = context;
		matrix = new Matrix();
        
		matrixValue = new float[9];
		
		
		mScaleDetector = new ScaleGestureDetector( context, new ScaleListener());
		
		// backgroundView is used here but not created here, so it must be set before this runs.
		backgroundView.setImageMatrix(matrix);
    	backgroundView.setScaleType(ImageView.ScaleType.MATRIX);
    	
    	setOnTouchListener( new OnTouchListener()
		{
			@Override
			public boolean onTouch( View arg0, MotionEvent event )
			{
				// While a shape is selected, touches are consumed and nothing is drawn.
				if ( IsShapeSelected() ) return true;
				
				int nPointerCount = event.getPointerCount();
				// Only the 0x1000 bit is passed on, so nAction is either 0 or 4096.
				int nAction = nDrawingAction & 0x1000;
				Log.d("......", String.format("touchAction %d", nAction));
				return touchAction( nAction, nPointerCount, event );
			}
		});
	}


	private void scaleInitial()
	{
    	float scale = 0;
    	Drawable drawable = getDrawable();
    	
		// An early return avoids dividing by a zero intrinsic size.
		if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) 
		{
			return;     // nothing to draw (empty bounds)
	    }
		
		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();
	
		// Fit-inside scale. For a 1080x1920 view and a 1000x1000 drawable, scale is min(1.08,
		// 1.92) = 1.08, redundantY is (1920 - 1080) / 2 = 420 and redundantX is 0.
		scale = Math.min( (float) viewWidth / (float) bmWidth, (float) viewHeight / (float) bmHeight);
		matrix.setScale( scale, scale );
		
		float redundantYSpace = ( viewHeight - ( scale * bmHeight ) );
		float redundantXSpace = ( viewWidth  - ( scale * bmWidth  ) );
		
        redundantYSpace /= 2;
        redundantXSpace /= 2;
        
        matrix.postTranslate( redundantXSpace, redundantYSpace );
        
        // These equal the scaled drawable size, 1080x1080 in the example above.
        origWidth  = viewWidth  - ( 2 * redundantXSpace );
        origHeight = viewHeight - ( 2 * redundantYSpace );
				
		backgroundView.setImageMatrix(matrix);
		
		// The cached values are refreshed so that later translation reads see the new matrix.
		matrix.getValues(matrixValue);

		Log.d(".......", String.format("2RESET MEASURE SCALE : %d %d -> %f %f", viewWidth, viewHeight, origWidth, origHeight ));

		resetMeasureScale( viewWidth, viewHeight );
		
		touchManager.setScale( 1.0f, 1.0f );
	}

    
	protected boolean BouncePageCheck()
	{
		// When zoomed in, dragging moves the page instead of bouncing.
		if ( saveScale > 1.0f ) return false;
		
		matrix.getValues(matrixValue);
		boolean bSendBounce = false;
		
		if ( bLandscape )
		{
			Drawable drawable = getDrawable();
			float fRatio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();

			float	trans = matrixValue[Matrix.MTRANS_X];
			// A bounce is sent when the X translation is 0 or lies within 0.1 of the right edge of
			// the scaled content. In landscape the content width comes from height / ratio: a
			// height of 1000 and a ratio of 0.5 give 2000.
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


	public void DrawerClear()
	{
		mPath.reset();
		mPathDraw.first.reset();
		
		mPathDraw.second.header.mode = currentShape;
		mPathDraw.second.shapes.clear();
		mPathDraw.second.lastIndex = 0;
		mPathDraw.second.header.version = 0;		
	}
	
	private void setPathDraw( Pair<Path, ShapeDocument> path )
	{
		// Values are captured before dispatch, so Undo and Redo get the counts as they were on
		// entry.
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
			// For other modes, the current drawing is cleared only when originX is 0.
			if ( path.second.header.originX == 0 )
				DrawerClear();
		}

		// Whichever branch ran, lastIndex always ends equal to the number of shape records.
		if ( path.second.shapes.size() > 0 ) 
		{
			path.second.lastIndex = 0 + path.second.shapes.size();
		}else
		{
			path.second.lastIndex = 0;
		}
	}

	private void shape_end()
	{
		// A stroke holding only the initial record from shape_start, or none, is dropped instead
		// of being stored.
		if ( mPathDraw.second.shapes.size() <= 1 )
		{
			bTouchDraw = false;
			DrawerClear();
			return;
		}
		
		long lCurrent = System.currentTimeMillis();
		
		// With this action value, the end time comes from drawerPrevious instead of the system
		// clock, so it matches the last recorded move.
		if ( nDrawingAction == 4352 )
		{
			lCurrent = drawerPrevious;
		}
		
		// The end time is milliseconds relative to drawerStart, truncated to int.
		mPathDraw.second.header.endTime = (int)( lCurrent - drawerStart ); 
		// paths keeps this same Pair object, not a copy, so mPathDraw must not be cleared again
		// until it has been replaced.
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

		// The undo position and the path count both move to the end of the list.
		undonePosition = paths.size();
		nDrawPathCount = undonePosition;
	}
	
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
		// Removes the centering margin added in scaleInitial. With the example above, 420 is
		// subtracted from y.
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
			
		// Milliseconds since the previous record. The first call, from shape_start, gives about 0
		// because drawerPrevious was just set.
		move.duration = (int)(lCurrent - drawerPrevious );

		mPathDraw.second.shapes.add( move );			
		drawerPrevious = lCurrent;
	}
	
	private void shape_ready( int mode, int ver )
	{
		// The start is pulled back 100 ms only when more than 100 ms is available, so it never
		// goes negative.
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
	
	protected long drawerDuration = 0;
	protected long drawerStart = 0;
	protected long drawerEnd = 0;
	protected long drawerPrevious = 0;
	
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
		// A single record with duration 0 is stored at once. Mode 4 is handled by ResetShapeScale
		// in setPathDraw.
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
		// drawerEnd is zeroed by shape_ready, so it only offsets strokes that follow a setPathDraw
		// pass.
		mPathDraw.second.header.startTime = (int)( drawerDuration + drawerEnd );
		mPathDraw.second.header.endTime = 0;
		mPathDraw.second.header.eraseTimeValue = 0;

		bTouchDraw = true;
		// This uses the cached matrixValue without refreshing it, so the last getValues call must
		// reflect the current matrix.
		shape_move( matrixValue[ Matrix.MTRANS_X ], matrixValue[ Matrix.MTRANS_Y ], (float) saveScale );		
		Log.d("...........", String.format("SHAPE START -> %d -> %d %d -> (%d)", 
				mPathDraw.second.header.mode, 
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size() ) );

	}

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
			// A clear record also removes earlier drawer items, based on the list size and the
			// start time.
			removeDrawerItems( paths.size(), nStartTime );
		}
		
		// This is set after the removal, so both counts match the final list size.
		nDrawPathCount = undonePosition = paths.size();

		Log.d("...........", String.format("DRAWACTION END -> %d -> %d %d -> (%d) -> %d", 
				mPathDraw.second.header.mode,
				mPathDraw.second.header.startTime, 
				mPathDraw.second.header.endTime, 
				mPathDraw.second.shapes.size(), 
				paths.size() ) );
	}
	
	
}
