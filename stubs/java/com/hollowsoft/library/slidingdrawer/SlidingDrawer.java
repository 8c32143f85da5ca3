// Stand-in for com.hollowsoft.library.slidingdrawer.SlidingDrawer (a vertical sliding drawer); no registry serves it.
package com.hollowsoft.library.slidingdrawer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer whose first child is the handle and whose second child is the content. Closed, only the
 * handle shows, at the bottom (moved down by the bottom offset); open, the handle sits at the top
 * offset with the content below it. Dragging the handle moves both, reports what=0 messages
 * (arg1 handle top, arg2 top offset) to the move handler, and on release opens or closes the drawer
 * by which half the handle was let go in.
 */
public class SlidingDrawer extends ViewGroup {
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public interface OnDrawerScrollListener {
		void onScrollStarted();

		void onScrollEnded();
	}

	private View handle;
	private View content;
	private int topOffset;
	private int bottomOffset;
	private boolean expanded;
	private boolean tracking;
	private int trackTop;
	private int touchDelta;
	private Handler moveHandler;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;
	private OnDrawerScrollListener scrollListener;

	public SlidingDrawer(Context context) {
		super(context);
	}

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = getChildAt(0);
		content = getChildAt(1);
		if (handle == null || content == null) {
			throw new IllegalArgumentException("SlidingDrawer needs a handle and a content child");
		}
		content.setVisibility(View.GONE);
	}

	public View getHandle() {
		return handle;
	}

	public View getContent() {
		return content;
	}

	public int getTopOffset() {
		return topOffset;
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
		requestLayout();
	}

	public int getBottomOffset() {
		return bottomOffset;
	}

	public void setBottomOffset(int bottomOffset) {
		this.bottomOffset = bottomOffset;
		requestLayout();
	}

	public void setMoveHandler(Handler handler) {
		this.moveHandler = handler;
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		this.openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		this.closeListener = listener;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
		this.scrollListener = listener;
	}

	public boolean isOpened() {
		return expanded;
	}

	public void open() {
		content.setVisibility(View.VISIBLE);
		requestLayout();
		if (!expanded) {
			expanded = true;
			if (openListener != null) {
				openListener.onDrawerOpened();
			}
		}
	}

	public void close() {
		content.setVisibility(View.GONE);
		requestLayout();
		if (expanded) {
			expanded = false;
			if (closeListener != null) {
				closeListener.onDrawerClosed();
			}
		}
	}

	public void toggle() {
		if (expanded) {
			close();
		} else {
			open();
		}
	}

	private int closedTop() {
		return getHeight() - handle.getMeasuredHeight() + bottomOffset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		int contentHeight = Math.max(0, height - topOffset - handle.getMeasuredHeight());
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int handleTop = tracking ? trackTop : expanded ? topOffset : (b - t) - handle.getMeasuredHeight() + bottomOffset;
		int handleBottom = handleTop + handle.getMeasuredHeight();
		handle.layout(0, handleTop, r - l, handleBottom);
		content.layout(0, handleBottom, r - l, handleBottom + content.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return tracking;
		}
		int y = (int) event.getY();
		if (y < handle.getTop() || y >= handle.getBottom()) {
			return false;
		}
		tracking = true;
		trackTop = handle.getTop();
		touchDelta = y - trackTop;
		content.setVisibility(View.VISIBLE);
		if (scrollListener != null) {
			scrollListener.onScrollStarted();
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!tracking) {
			return event.getAction() == MotionEvent.ACTION_DOWN && onInterceptTouchEvent(event);
		}
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				trackTop = Math.max(topOffset, Math.min(closedTop(), y - touchDelta));
				requestLayout();
				if (moveHandler != null) {
					moveHandler.sendMessage(Message.obtain(moveHandler, 0, trackTop, topOffset));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				if (trackTop < (topOffset + closedTop()) / 2) {
					open();
				} else {
					close();
				}
				if (scrollListener != null) {
					scrollListener.onScrollEnded();
				}
				break;
			default:
				break;
		}
		return true;
	}
}
