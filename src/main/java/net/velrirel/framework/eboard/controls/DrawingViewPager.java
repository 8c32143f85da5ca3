package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.MotionEventCompat;

/**
 * ViewPager whose swipe paging can be turned off, so page content can take single-finger touches.
 * When paging ends on a finger lift, it notifies the handler given to setScaleChanged.
 */
public class DrawingViewPager extends ViewPager {
  private boolean enabled = true;
  private Handler callback = null;

	public DrawingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Does nothing until setScaleChanged has supplied a handler. Only "what" is set on the
	 * message.
	 */
	private void PagerRelease() {
	  if (callback == null)
	    return;
	  
    Message scale = callback.obtainMessage();
    scale.what = MessageCode.PAGER_RELEASE;
    callback.sendMessage(scale);
    Log.d(".................", String.format("DISABLE %d", scale.arg1));
	}
		
  public boolean IsPagingEnable() {
    return enabled;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // While disabled, never intercept, so child views receive every touch.
    if (this.enabled)  {
      try {
        return super.onInterceptTouchEvent(event);
      } catch (Exception e) {
        // A failure inside the pager is logged and treated as not intercepted.
        Log.e("INFO", e.getMessage());
      }
      return false;
    }

    return false;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    try {
      int count = event.getPointerCount();
      int action = MotionEventCompat.getActionMasked(event);
  
      // two-finger gestures page even while paging is disabled
      if (this.enabled || count == 2) {
        // The release is posted before the pager itself handles the lift.
        if (action == MotionEvent.ACTION_UP) {
          PagerRelease();
        }

        return super.onTouchEvent(event);
      }
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      Log.e("INFO", sw.toString()); 
    }
    
    // Reached for single-finger touches while disabled, or after an exception. The event is left
    // unconsumed.
    return false;
  }
  
  public void setPagingDisabled() {
    this.enabled = false;
  }
  
  public void setPagingEnabled() {
    this.enabled = true;
  }
  
  public void setScaleChanged(Handler callback) {
    this.callback = callback;
  }
}
