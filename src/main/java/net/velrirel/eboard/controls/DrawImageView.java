/*
 * ImageView that draws a colour preview over its image, chosen by drawType: a line as thick as the
 * stroke width, a filled rectangle, or a circle outline whose radius is the stroke width. setColor
 * and setWidth store a value and request a redraw. onMeasure records the size that onDraw lays the
 * shapes out in, and other drawType values draw only the image.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawImageView extends ImageView {
	protected int color = Color.parseColor("#2f4f4f");
	protected float strokeWidth = 0;
	/**
	 * Taken from the measure specs rather than the final measured size, and 0 until the first
	 * measure.
	 */
	private int viewWidth;
    private int viewHeight;
    
	protected Paint paint;
	// 0: line, 1: filled rectangle, 2: circle outline
	private int drawType = 0;
	
	
	public DrawImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);			
		paint.setStrokeWidth(1);
		
		new Canvas();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	
        if (drawType == 1) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(color);
            // Inset 10 px from each edge, so a 40x30 view shows a 20x10 block.
            canvas.drawRect(10, 10, viewWidth - 10, viewHeight - 10,paint);
        }
        else if (drawType == 0){
        	paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            // Centres the line vertically: a height of 50 gives (40/2)+5 = 25. The end leaves room
            // for the round cap, which reaches strokeWidth/2 past it: width 100 with stroke 8 ends
            // at 86 and the cap at 90.
            int midY = ((viewHeight - 10) / 2) + 5;
           
            canvas.drawLine(5, midY, viewWidth - (10 + strokeWidth / 2), midY, paint);			
        }
        else if (drawType == 2){
        	paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(color);
            // When the radius exceeds half the height less margin, the centre is moved to radius+5
            // so the circle clears the top: height 45 with radius 30 gives 20, raised to 30, then
            // 35, spanning 5 to 65. Using midY for x as well keeps the circle at the left.
            int midY = ((viewHeight - 5) / 2);
            if (midY < strokeWidth)
            	midY += (((int)strokeWidth) - midY);            
            midY += 5;
            canvas.drawCircle(midY, midY, strokeWidth, paint);
        }
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
	
	public void setColor(int value)
	{
		this.color = value;
		
		invalidate();
	}
	
	/**
	 * Does not invalidate, so a change appears at the next redraw; ColorSelectIcon sets it during
	 * construction.
	 */
	public void setDrawType(int value)
	{
		this.drawType = value;
	}
	
	public void setWidth(float value)
	{
		this.strokeWidth = value;
		invalidate();
	}

}
