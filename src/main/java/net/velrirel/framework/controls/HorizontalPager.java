package net.velrirel.framework.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as the pager; a swipe moves to the next or previous page.
 * On every page change the handler from setPageChangeCallback gets what 0, arg1 the new page and
 * arg2 the old one.
 */
public class HorizontalPager extends ViewGroup {

	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private int currentScreen = 0;
	private float lastX, downX;
	private boolean dragging;
	private Handler pageChangeHandler;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageChangeCallback(Handler handler) {
		pageChangeHandler = handler;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/** Moves to page, scrolling there when animate is set. */
	public void setCurrentScreen(int page, boolean animate) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int old = currentScreen;
		currentScreen = page;
		int dx = page * getWidth() - getScrollX();
		if (animate) {
			scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400) + 100);
			invalidate();
		} else {
			scroller.forceFinished(true);
			scrollTo(page * getWidth(), 0);
		}
		if (pageChangeHandler != null)
			pageChangeHandler.sendMessage(pageChangeHandler.obtainMessage(0, page, old));
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		if (currentScreen >= getChildCount())
			setCurrentScreen(getChildCount() - 1, false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		if (changed && scroller.isFinished())
			scrollTo(currentScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					lastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished())
					scroller.abortAnimation();
				downX = lastX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE: {
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				int x = getScrollX() + (int) (lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
				lastX = ev.getX();
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				int page = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : currentScreen;
				if (velocity > SNAP_VELOCITY && currentScreen > 0)
					page = currentScreen - 1;
				else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1)
					page = currentScreen + 1;
				setCurrentScreen(page, true);
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
			}
		}
		return true;
	}
}
