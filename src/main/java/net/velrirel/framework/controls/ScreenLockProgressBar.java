package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import net.velrirel.story.recorder.R;

/**
 * A progress wheel over a shade that, while shown, takes every touch so the screen below
 * cannot be used.
 */
public class ScreenLockProgressBar extends FrameLayout {

	private View lockView;
	private RestProgressBar progressBar;

	public ScreenLockProgressBar(Context context) {
		this(context, null);
	}

	public ScreenLockProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		lockView = new View(context);
		lockView.setBackgroundResource(R.color.control_lock);
		addView(lockView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressBar = new RestProgressBar(context);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
	}

	/** Shows or hides the shade. */
	public void setScreenLock(int visibility) {
		lockView.setVisibility(visibility);
	}

	/** Shows or hides the wheel. */
	public void setProgressVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return lockView.getVisibility() == VISIBLE;
	}
}
