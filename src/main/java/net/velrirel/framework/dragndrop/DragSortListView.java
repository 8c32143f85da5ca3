package net.velrirel.framework.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. startDrag lifts a row; it follows the
 * finger, the list scrolls when the finger nears its top or bottom, and on release the
 * DropListener gets the row's old and new positions. The adapter's owner moves the item.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private boolean mDragEnabled = true;
    private boolean mWrapped = false;
    private float mDragScrollStart = 0.3f;
    private float mMaxScrollSpeed = 0.5f;
    private float mFloatAlpha = 1.0f;

    private int mLastY;
    private int mDragPos = INVALID_POSITION;
    private View mDragView;
    private Bitmap mFloatBitmap;
    private int mFloatTop;
    private int mDeltaY;
    private final Paint mFloatPaint = new Paint();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** The part of the list's height, from each end, where a dragged row scrolls the list. */
    public void setDragScrollStart(float fraction) {
        mDragScrollStart = fraction;
    }

    /** The fastest scroll while dragging, in list heights per second. */
    public void setMaxScrollSpeed(float speed) {
        mMaxScrollSpeed = speed;
    }

    public void setFloatAlpha(float alpha) {
        mFloatAlpha = alpha;
    }

    /** A wrapped list is as tall as all its rows (for a list inside a scrolling page). */
    public void setWrapped(boolean wrapped) {
        mWrapped = wrapped;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWrapped)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Removes the row at which through the RemoveListener. */
    public void removeItem(int which) {
        if (mRemoveListener != null && which >= 0 && which < getCount())
            mRemoveListener.remove(which);
    }

    /**
     * Lifts the row at position under the finger; deltaX/deltaY are the touch point's offset in
     * the row. Returns false when dragging is off, nobody listens for drops, or the row isn't
     * on screen.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!mDragEnabled || mDropListener == null || mDragView != null)
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null)
            return false;
        row.setPressed(false);
        mFloatBitmap = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));
        mDragView = row;
        mDragPos = position;
        mDeltaY = deltaY;
        mFloatTop = mLastY - deltaY;
        row.setVisibility(INVISIBLE);
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    /** While dragging, only the row of the lifted position stays hidden, whichever view holds it. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mDragView == null)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean lifted = getFirstVisiblePosition() + i == mDragPos;
            child.setVisibility(lifted ? INVISIBLE : VISIBLE);
            if (lifted)
                mDragView = child;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastY = (int) ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragView == null)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mFloatTop = (int) ev.getY() - mDeltaY;
                dragScroll((int) ev.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mFloatTop = (int) ev.getY() - mDeltaY;
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
        }
        return true;
    }

    private void dragScroll(int y) {
        int height = getHeight();
        int zone = (int) (height * mDragScrollStart);
        if (zone <= 0)
            return;
        // Speed grows from 0 at the zone's inner edge to mMaxScrollSpeed at the list's edge;
        // one move event scrolls about one frame (1/60 s).
        int step = 0;
        if (y < zone)
            step = -(int) (mMaxScrollSpeed * height / 60f * (zone - y) / zone) - 1;
        else if (y > height - zone)
            step = (int) (mMaxScrollSpeed * height / 60f * (y - (height - zone)) / zone) + 1;
        if (step != 0)
            scrollListBy(step);
    }

    /**
     * The position of the row the floating row's centre is over (the lifted row counts, though
     * it is hidden), or the first or last row shown when the centre is above or below them.
     */
    private int dropPosition() {
        int centre = mFloatTop + mFloatBitmap.getHeight() / 2;
        int count = getChildCount();
        if (count == 0)
            return mDragPos;
        int index = 0;
        while (index < count - 1 && centre >= getChildAt(index).getBottom())
            index++;
        return Math.min(getFirstVisiblePosition() + index, getCount() - 1);
    }

    private void endDrag(boolean drop) {
        int from = mDragPos;
        int to = dropPosition();
        mDragView.setVisibility(VISIBLE);
        mDragView = null;
        mDragPos = INVALID_POSITION;
        mFloatBitmap = null;
        invalidate();
        if (drop && to != from && mDropListener != null)
            mDropListener.drop(from, to);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            mFloatPaint.setAlpha((int) (mFloatAlpha * 255));
            canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
        }
    }
}
