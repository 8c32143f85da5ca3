/*
 * Snaps a ScrollView to page boundaries when a touch ends and reports the result to a
 * ScrollListener. On ACTION_UP, onTouch starts a short Scroller animation toward the nearest page.
 * A runnable that reposts itself applies scrollTo until the animation ends, then reports an up or
 * down move of more than 120 pixels. While scrolling is locked, the runnable hands off to a
 * handler that polls the position, flings at the edges and reports IDLE once the position holds
 * still.
 */
package app.transfer;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

public class ScrollFlingTouchListener implements View.OnTouchListener {

	public static int DIRECTION_UP = -1; 
	public static int DIRECTION_IDLE = 0; 
	public static int DIRECTION_DOWN = 1; 
	
	/**
	 * When true, the animation runs but never moves the view, and the end-of-scroll decision
	 * passes to the handler.
	 */
	private	boolean scrollLocked = false;
	/**
	 * Set by the runnable and the handler; two handler checks that see the same value report IDLE.
	 */
	private int lastScrollY = -1;
	private int pageHeight = 0;
	private boolean	flinging = false;
	private ScrollView scrollView;  
	private ViewGroup contentView;
	private ScrollListener listener;
	private Scroller scroller; 
	private Runnable scrollRunnable; 

	public ScrollFlingTouchListener(ScrollView scrollView, ViewGroup contentView, ScrollListener listener) {
		this.scrollView = scrollView; 
		this.contentView = contentView; 
		this.listener = listener; 
		// Reads 0 if the view has not been laid out yet; 0 makes onTouch fall back to the current
		// view height.
		this.pageHeight = this.scrollView.getHeight();
		
		this.scroller = new Scroller(this.scrollView.getContext(), new OvershootInterpolator());
		
		this.scrollRunnable = new Runnable() {
			@Override
			public void run() {
				int scrollY = ScrollFlingTouchListener.this.scrollView.getScrollY();
				int paddingTop = ScrollFlingTouchListener.this.contentView.getPaddingTop();
				int scrollHeight = ScrollFlingTouchListener.this.contentView.getHeight(); 
				int updownGap = ScrollFlingTouchListener.this.contentView.getPaddingBottom();
				
				// scrollY was read before this step's scrollTo, so the direction test below
				// compares the previous position with the start.
				lastScrollY = scrollY;
				
				ScrollFlingTouchListener.this.scroller.computeScrollOffset();
				
				if( !scrollLocked ){
					ScrollFlingTouchListener.this.scrollView.scrollTo(0, scroller.getCurrY());
				}
				
				if( !ScrollFlingTouchListener.this.scroller.isFinished() ) {
					ScrollFlingTouchListener.this.scrollView.post(this);
				} 
				else {
					if( !scrollLocked ){
						ScrollFlingTouchListener.this.scrollView.scrollTo(0, scroller.getCurrY());
						
						// Example: start 700 and previous position 830 give a gap of 130, which
						// reports DIRECTION_UP; a gap of exactly 120 reports nothing.
						if( (scrollY > scroller.getStartY() && Math.abs(scrollY-scroller.getStartY()) > 120) ){
							ScrollFlingTouchListener.this.listener.onScrollChanged(0, scrollY, ScrollFlingTouchListener.DIRECTION_UP, scroller.getCurrY()-scroller.getStartY());
						}
						else if( scrollY < scroller.getStartY() && Math.abs(scrollY-scroller.getStartY()) > 120 ) { // down
							ScrollFlingTouchListener.this.listener.onScrollChanged(0, scrollY, ScrollFlingTouchListener.DIRECTION_DOWN, scroller.getCurrY()-scroller.getStartY());
						}
					} 
					else { // scrollLocked == true, check again
						// While locked, no direction is reported here; the handler takes over
						// after 100 ms.
						ScrollFlingTouchListener.this.scrollHandler.sendEmptyMessageDelayed(1, 100);
					}
				}
			} // run 
		};
	}

	public void setScrollLocked(boolean scrollLocked) { this.scrollLocked = scrollLocked; }

	public void setPageHeight(int pageHeight) { this.pageHeight = pageHeight; }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event, DOWN and MOVE included, stops a running snap so the finger takes over
		// at once.
		this.scroller.forceFinished(true);
		this.scrollView.removeCallbacks(this.scrollRunnable);
		if( event.getAction() == MotionEvent.ACTION_UP ){
			int windowHeight = this.scrollView.getHeight(); 
			int pageHeight = this.pageHeight>0?this.pageHeight:this.scrollView.getHeight(); 

			int paddingTop = this.contentView.getPaddingTop();
			int scrollHeight = this.contentView.getHeight(); 
			int updownGap = this.contentView.getPaddingBottom(); 

			int scrollY = this.scrollView.getScrollY();
			// snap to the nearest page boundary
			int nextPage = ((scrollY+pageHeight/2 - paddingTop)/pageHeight)*pageHeight + paddingTop;
			nextPage = Math.min(scrollHeight - updownGap - pageHeight, nextPage); 
			nextPage = Math.max(paddingTop, nextPage);
			this.scroller.startScroll(0, scrollY, 0, nextPage-scrollY, 100);

			this.scrollView.post(this.scrollRunnable);
			
			// startScroll began at scrollY, so getStartY equals scrollY here; the UP event is
			// consumed when no page height is set, when above the top padding, or when past the
			// bottom limit.
			if( this.pageHeight==0 || (scrollY<paddingTop && scrollY<=this.scroller.getStartY()) || (scrollY>scrollHeight-updownGap-windowHeight && scrollY>=this.scroller.getStartY()) ){
				return true;
			}
		} 
		else if( event.getAction() == MotionEvent.ACTION_MOVE ){ 
			this.flinging = false;
		}
		return false;
	}

	/**
	 * Created during construction, so its messages run on the looper of the thread that built this
	 * listener.
	 */
	private Handler scrollHandler=new ScrollHandler() ;
	class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// another check is still pending
			if( hasMessages(1) ){
				return;
			}
			
			int currScrollY=ScrollFlingTouchListener.this.scrollView.getScrollY();
			// A fling started by the previous check, or a position unchanged since the last check,
			// counts as settled.
			if( ScrollFlingTouchListener.this.flinging || ScrollFlingTouchListener.this.lastScrollY==currScrollY ){
				ScrollFlingTouchListener.this.flinging = false;
				ScrollFlingTouchListener.this.listener.onScrollChanged(0, currScrollY, ScrollFlingTouchListener.DIRECTION_IDLE, scroller.getCurrY()-scroller.getStartY());
			}
			else {
				int windowHeight = ScrollFlingTouchListener.this.scrollView.getHeight(); 
				int paddingTop = ScrollFlingTouchListener.this.contentView.getPaddingTop();
				int scrollHeight = ScrollFlingTouchListener.this.contentView.getHeight(); 
				int updownGap = ScrollFlingTouchListener.this.contentView.getPaddingBottom(); 
			
				// Inside the top padding or past the bottom limit, the view is flung with the
				// window height as its velocity.
				if( currScrollY<paddingTop && currScrollY<=scroller.getStartY() ){
					ScrollFlingTouchListener.this.scrollView.scrollTo(0, currScrollY);
					ScrollFlingTouchListener.this.flinging = true;
					ScrollFlingTouchListener.this.scrollView.fling(windowHeight);
				}
				else if( currScrollY>scrollHeight-updownGap-windowHeight && currScrollY>=scroller.getStartY() ){
					ScrollFlingTouchListener.this.flinging = true;
					ScrollFlingTouchListener.this.scrollView.fling(windowHeight);
				} // END IF

				ScrollFlingTouchListener.this.lastScrollY = currScrollY;
				// Keeps polling every 500 ms until a check reports IDLE.
				ScrollFlingTouchListener.this.scrollHandler.sendEmptyMessageDelayed(1, 500);
			} 
		} // END handleMessage 
	}; // END class ScrollHandler
}
