package showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import showcase.target.TargetBounds;

/**
 * The showcase overlay: it shades the screen in the config's background colour and leaves a
 * round hole over the target. A tap on the hole completes the step, a tap elsewhere skips it;
 * either way the overlay is dismissed and the config's listeners are told.
 */
public class Segment2 extends FrameLayout {

    private final ShowcaseConfig config;
    private final TargetBounds target;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Segment2(Context context, ShowcaseConfig config, TargetBounds target) {
        super(context);
        this.config = config;
        this.target = target;
        setWillNotDraw(false);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private int getRadius() {
        return (config.hasRadius() ? config.getRadius() : ShowcaseConfig.targetRadius) + ShowcaseConfig.targetPadding;
    }

    private Point getCenter() {
        Point centre = target.getCenter();
        return new Point(config.hasX() ? config.getX() : centre.x, config.hasY() ? config.getY() : centre.y);
    }

    /** Shows the overlay over the activity, after the config's delay when it has one. */
    public void show(final Activity activity) {
        Runnable attach = new Runnable() {
            public void run() {
                ((ViewGroup) activity.getWindow().getDecorView()).addView(Segment2.this,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                for (ShowcaseListener listener : config.getListeners())
                    listener.onShow(Segment2.this);
            }
        };
        if (config.hasDelay())
            activity.getWindow().getDecorView().postDelayed(attach, config.getDelay());
        else
            attach.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap layer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        layerCanvas.drawColor(ShowcaseConfig.backgroundColor);
        Point centre = getCenter();
        layerCanvas.drawCircle(centre.x, centre.y, getRadius(), clearPaint);
        canvas.drawBitmap(layer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        Point centre = getCenter();
        float dx = event.getX() - centre.x, dy = event.getY() - centre.y;
        boolean onTarget = dx * dx + dy * dy <= (float) getRadius() * getRadius();
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        for (ShowcaseListener listener : config.getListeners()) {
            if (onTarget)
                listener.onComplete(this);
            else
                listener.onSkip(this);
            listener.onDismiss(this);
        }
        return true;
    }
}
