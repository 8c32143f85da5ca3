/*
 * A draggable circular marker whose center is a PointF in its parent's coordinates. It is its own
 * touch listener. A down event stores the view-local touch as a reference, and each move adds the
 * offset from that reference to center, may reposition the view, and posts the new center to an
 * optional Handler. setMoveConfirm chooses whether the view follows the finger or only center
 * changes.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ControlPointView extends View implements View.OnTouchListener {
	
	/**
	 * Replaced by the object given to setCenter, and drags then change that object in place.
	 */
	public PointF center = new PointF();

	private boolean bMoveConfirm = true;

	private int startX = 0;
	private int endY = 0;

	private Handler callback;

	private int backgroundColor = 0;

	public ControlPointView(Context context) {
		super(context);
		
		this.setTouchListener(true);
		
	}

	public Point getLocationOnScreen(View v){
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		Point point = new Point();
		point.set(loc[0], loc[1]);

		return point;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.backgroundColor != 0)
		{
			Paint fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(this.backgroundColor);
			// A 64-wide view gives a circle at (32,32) with radius 30, and integer division drops
			// any half pixel. A backgroundColor of 0 skips the fill.
			canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()-4)/2, fillPaint);
		}
		
		
		Paint strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(3);

		canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()-4)/2, strokePaint);
		
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
		final int action = e.getAction();
		
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		Point point = getLocationOnScreen(v);
		
		switch (action) {
        case MotionEvent.ACTION_DOWN:
        	
    		Log.d("..............", String.format( "PARAMS ACTION_DOWN getAction ... %d %d"
    																				, e.getAction(), MotionEvent.ACTION_UP));
   			
            touch_start((int)e.getX(), (int)e.getY());
            break;
        case MotionEvent.ACTION_MOVE:
        	touch_move((int)e.getX(), (int)e.getY());
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        	touch_up();
            break;
	    }

		Log.d("......", String.format( "onTouch : %f %f -> %f %f -> %d %d -> %d %d"
									, this.center.x, this.center.y
									, e.getX(), e.getY() 
									, loc[0], loc[1], point.x, point.y ));
				
		// Returning true consumes the down event, so the move and up events of the same gesture
		// keep arriving here.
		return true;
	}


	@Override
	public void setBackgroundColor(int backgroundColor) {
		// The color is kept only for onDraw's circle fill; super is not called, so the View's own
		// background stays as it was.
		this.backgroundColor = backgroundColor;
	}

	public void setCallback(Handler callback) {
		this.callback = callback;
	}


	public void setCenter(PointF point) {

		this.center = point;

		// touch_move uses the same 32 offset, so both place the view the same way around center.
		this.setX(this.center.x - 32);
		this.setY(this.center.y - 32);

		Log.d("......", String.format( "SET POINT CENTER : %f %f", this.center.x, this.center.y ));
	}


	public void setMoveConfirm(boolean bMoveConfirm)
	{
		this.bMoveConfirm = bMoveConfirm;
	}

	
	public void setTouchListener(boolean bOn) 
	{
	    setOnTouchListener(bOn ? this : null); 
	}

	public void touch_move(int x, int y) {
		
		// Only acts when the touch position differs from the reference pair; touch_start resets
		// that pair.
		if (this.startX != x || this.endY != y)
		{
			Log.d("......", String.format( "onTouch move : %d %d", x, y ));
			
			// The offset of the view-local touch from the reference pair is added, so center
			// (100,100) and a touch 10 right and 5 down of it give (110,105).
			center.x += x - this.startX;
			center.y += y - this.endY;

			// When the view moves with the finger, the view-local touch stays near the grab point,
			// so the reference from touch_start is kept. When the view does not move, the
			// reference is moved to the current touch so each move adds only the new offset.
			if (this.bMoveConfirm)
			{ 
				this.setX(this.center.x - 32);
				this.setY(this.center.y - 32);
			}
			else
			{
				this.startX = x;
				this.endY = y;
			}
			
			if (this.callback != null)
			{
				// Receivers get what 0, this view in obj and the center cut to int in arg1 and
				// arg2, and the message is handled on the Handler's thread.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = this;
				msg.arg1 = (int) this.center.x; 
				msg.arg2 = (int) this.center.y;
				this.callback.sendMessage(msg);
			}
			
		}
	}
	
	public void touch_start(int x, int y) {
		this.startX = x;
		this.endY = y;
		
		Log.d("......", String.format( "onTouch start : %d %d", x, y ));
		
	}
	
	public void touch_up() {
		
	}
	
}
