/*
 * Draws a stroked circle behind its image whose stroke thickens and radius shrinks as setProgress
 * rises, so the ring grows inward while staying inside the view. onMeasure fixes the center from
 * the measure specs, and setProgress derives radius and stroke width from that center, so progress
 * set before the first measure uses a zero center.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;

public class DrawingRecordIcon extends ImageView{

	protected Paint paint;
	protected int  baseStrokeWidth = 1;
	protected int radius = 1;
	protected int maxProgressValue = 1500;
	protected int previousProgress = 1;
	protected float centerX = 0;
	protected float centerY = 0;

    public DrawingRecordIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }
    
    void initPaint() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFF6347);
        paint.setStyle(Paint.Style.STROKE);    
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Drawn before super.onDraw so the image is painted over the ring.
    	canvas.drawCircle(centerX, centerY, radius, paint);
    	
    	super.onDraw(canvas);
    }	

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		centerX = MeasureSpec.getSize(widthMeasureSpec) / 2;
		centerY = MeasureSpec.getSize(heightMeasureSpec) / 2;
		Log.d("...........", String.format("....CENTER PROGRESS........ %f %f", centerX, centerY));
	}
    	    
	public void setProgress(int progressValue) {    	
    	if (previousProgress != progressValue) {    		
    		// Integer math on the truncated center: centerX 50, centerY 50 and progress 750 give
    		// offset 50*750/1500 = 25, radius 50-(1+25+1) = 23 and stroke width 26.
    		int offset = (int)centerX*progressValue/ maxProgressValue;
    		radius = (int)centerY - (baseStrokeWidth + offset + 1);
    		if (radius <= 0)
    			radius = 1; 
    		
    		paint.setStrokeWidth(baseStrokeWidth + offset);
    		Log.d("...........", String.format("PROGRESS........ %d", offset));
    		previousProgress = progressValue;
    	}
    	
    	Log.d("...........", String.format("PROGRESS STEP........ %d", progressValue));
    	// Redraws even when the value is unchanged.
    	invalidate();    	
    }    
}
