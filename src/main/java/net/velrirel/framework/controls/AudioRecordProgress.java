/*
 * Draws a level meter on an ImageView, either as a ring whose stroke widens with the level or as a
 * row of vertical bars whose span grows with it. onMeasure records the view center. setProgress
 * (ring) or setBarProgress (bars) scales a level against DEFAULT_BANDWIDTH into a radius, stroke
 * or span, then invalidates so onDraw paints the shape. Both setters share lastLevel, mPaint and
 * DEFAULT_LINE_WIDTH, so calling one after the other switches the mode and changes what the other
 * sees. showResourceImage sets a resource bitmap, shrunk to fit the display's longer side.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class AudioRecordProgress extends ImageView {
	
	protected Paint mPaint;
	protected Canvas mCanvas;
	/**
	 * Base stroke width: 1 at first, raised to 8 by setBarProgress, and setProgress keeps whatever
	 * value is current.
	 */
	protected int DEFAULT_LINE_WIDTH = 1;
	
	/**
	 * Ring radius computed by setProgress, clamped to at least 1.
	 */
	protected int calcRadius = 1;
	/**
	 * Horizontal extent in pixels covered by the bars, computed by setBarProgress and clamped to
	 * at least 1.
	 */
	protected int _length = 0;
	/**
	 * Level that maps to full size: at 1500 the bars span the full measured width and the ring
	 * stride equals centerX.
	 */
	protected int DEFAULT_BANDWIDTH = 1500;

	/**
	 * Level used by the last recompute; repeating it in the same mode skips the math.
	 */
	protected int lastLevel = 1;
	protected float centerX = 0.0f, centerY = 0.0f;
	
	public final int CIRCLE = 0;
	public final int BAR = 1;
	protected int AMPLITUDE_TYPE = CIRCLE;
	
	
	public AudioRecordProgress(Context context) {
		super(context);
		init();
	}
	
    public AudioRecordProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	private void sharedConstructing() {
		super.setClickable(true);
		
		// consumes every touch event without reacting to it
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	
	public void colorChanged(int color) {
	}
	
    void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mPaint	= new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xff04aeda);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
    }
	
    @Override 
    protected void onDraw(Canvas canvas) { 
        // The shape is drawn before super.onDraw, so any image set on the view is painted over it.
        if ( AMPLITUDE_TYPE == CIRCLE ) {
        	canvas.drawCircle(this.centerX, this.centerY, calcRadius, mPaint);
        } else if ( AMPLITUDE_TYPE == BAR ) {
	        // With line width 8 and centerY 200, each bar runs from y 192 to y 210.
	        int starty = (int)this.centerY - DEFAULT_LINE_WIDTH;
	        int endy = (int)this.centerY + DEFAULT_LINE_WIDTH + 2;
	        // vertical bars spaced by the line width plus a 2px gap
	        for ( int k = DEFAULT_LINE_WIDTH; k < _length; k += ( DEFAULT_LINE_WIDTH+2) ) {
	        	// With width 8 and _length 200, bars land at x = 8, 18, 28 ... 198.
	        	canvas.drawLine(k, starty, k, endy, mPaint);
	        }
    	}
        
        Log.d("...........", String.format("onDraw %d %d %f %f %d", 0, 0, this.centerY, this.centerX, _length));

        super.onDraw(canvas); 
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The center comes from the incoming spec sizes, not from the size that super.onMeasure
        // settled on.
        int centerX = MeasureSpec.getSize(widthMeasureSpec) / 2;
        int centerY = MeasureSpec.getSize(heightMeasureSpec) / 2;
        
        this.centerX = (float)centerX;
        this.centerY = (float)centerY;
        
        Log.d("...........", String.format("....AUDIO CENTER PROGRESS........ %f %f", this.centerX, this.centerY));
    }
	
	public void setBarProgress(int secondLevel) {
		if ( AMPLITUDE_TYPE != BAR ) {
			this.AMPLITUDE_TYPE = BAR;
			
			// Bar mode uses a fixed width of 8 for both the stroke and the spacing.
			this.DEFAULT_LINE_WIDTH = 8;
			// a mode change always recomputes
			lastLevel = secondLevel - 1;
		}
		
        // The same level in the same mode skips the recompute but still redraws.
        if ( lastLevel != secondLevel ) {
	        int max = this.DEFAULT_BANDWIDTH;	        
	        int _stride = 0;
	        
	        
	        // With centerX 200 and level 750, 200*2*750 = 300000, and dividing by 1500 gives a
	        // span of 200; integer division truncates, and the product is int arithmetic.
	        _stride = (int)this.centerX * 2 * secondLevel;
	        _stride /= max;
	
	        _length = _stride;
	        // A level of zero or less, or centerX still 0 before measuring, falls back to 1, which
	        // draws no bars because the loop starts at the line width.
	        if ( _length <= 0 ) {
	        	_length = 1;
	        }
	        
	        mPaint.setStrokeWidth(this.DEFAULT_LINE_WIDTH);
	
	        lastLevel = secondLevel;
	        
	        Log.d("...........", String.format("PROGRESS........ %d", _length));

        }
        Log.d("...........", String.format("PROGRESS STEP........ %d", secondLevel));
        
        invalidate();
	}
	
	public void setProgress(int secondLevel) {
		if ( AMPLITUDE_TYPE != CIRCLE ) {
			this.AMPLITUDE_TYPE = CIRCLE;
			// a mode change always recomputes
			lastLevel = secondLevel - 1;
		}
	
        if ( lastLevel != secondLevel ) {
	        int max = this.DEFAULT_BANDWIDTH;	        
	        int _stride = 0;
	        
	        // With centerX and centerY both 200, line width 1 and level 750, the stride is
	        // 200*750/1500 = 100, the radius is 200 - 102 = 98 and the stroke is 101, so the
	        // radius shrinks as the stroke widens.
	        _stride = (int)this.centerX * secondLevel;
	        _stride /= max;
	
	        calcRadius = (int)this.centerY - ( _stride + this.DEFAULT_LINE_WIDTH + 1 );
	        // A stride that reaches centerY would make the radius zero or negative, so it is
	        // clamped to 1.
	        if ( calcRadius <= 0 ) {
	        	calcRadius = 1;
	        }
	        
	        mPaint.setStrokeWidth(_stride + this.DEFAULT_LINE_WIDTH);
	
	        lastLevel = secondLevel;
	        
	        Log.d("...........", String.format("PROGRESS........ %d", _stride));

        }
        
        
        Log.d("...........", String.format("PROGRESS STEP........ %d", secondLevel));
        
        invalidate();
	}
	
	public void showResourceImage(int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[ 32 * 1024 ];

		Bitmap orgImg = BitmapFactory.decodeResource( getResources(), resId );
		Display disp = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = Math.max(disp.getWidth(), disp.getHeight());
		// An image larger than the display's longer side in either dimension is scaled by a single
		// factor so that both sides fit; for example, 4000x2000 against a 2000 side gets 0.5 and
		// becomes 2000x1000.
		if(orgImg.getHeight() > width || orgImg.getWidth() > width)
		{
			float resizeFactor = Math.min((float)width / (float)orgImg.getWidth(), (float)width / (float)orgImg.getHeight());
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(orgImg, (int)(orgImg.getWidth() * resizeFactor), (int)(orgImg.getHeight() * resizeFactor), true);
			setImageBitmap(resizedBitmap);
		}
		else
			setImageBitmap(orgImg);
	}
}
