/*
 * A small round handle that reports touches to a Handler: setCenter positions the view, onDraw
 * paints a green disc in it, and onTouch posts a message per touch event and consumes it.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DragHandleView extends View implements View.OnTouchListener {
    public PointF center = new PointF();
    private final int width = 32;
    private final int height = 32;

    private Handler callback;

    public DragHandleView(Context context) {
        super(context);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint    mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF00FF00);
        // Diameter is the width minus 4, a 2 px margin; a 32 px wide view gets radius 14.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - 4) / 2, mPaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.d("......", String.format("onTouch : %f %f", event.getX(), event.getY()));
        if (callback != null) {
            // Carries only what 0 and this view as obj; the touch position is not passed on.
            Message message = new Message();
            message.what = 0;
            message.obj = this;
            callback.sendMessage(message);
        }
        return true;
    }

    public void setCallback(Handler  call) {
        callback = call;
    }

    /**
     * Places the top-left 32 px left of and above pt, the full width and height rather than half;
     * pt is kept, not copied.
     */
    public void setCenter(PointF pt) {
        center = pt;
        setX(pt.x - width);
        setY(pt.y - height);
    }
}
