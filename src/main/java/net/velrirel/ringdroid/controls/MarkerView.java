/*
 * An ImageView that acts as a focusable marker and forwards drawing, focus, key and touch events
 * to a single MarkerListener. D-pad left and right presses report a velocity that grows while the
 * key repeats, and key-up resets it. Touches are always consumed: down takes focus and starts a
 * drag, move reports the raw screen x, and up ends the drag.
 */
package net.velrirel.ringdroid.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MarkerView extends ImageView {

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		// keyRepeatCount counts key-down events since the last key-up.
		keyRepeatCount = 0;
		listener = null;
	}
	public void setListener(MarkerListener listener) { this.listener = listener; }

	@Override protected void onDraw(Canvas c) {
		// The image is drawn first, so the listener's onPaint runs after the marker is on the
		// canvas.
		super.onDraw(c);
		if (listener != null) {
			listener.onPaint();
		}
	}

	@Override protected void onFocusChanged(boolean gain, int direction, Rect previouslyFocusedRect) {
		// Only gaining focus is reported, and losing it is not.
		if (gain && (listener != null)) {
			listener.onFocus(this);
		}
		super.onFocusChanged(gain, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyRepeatCount++;
		// Integer division comes first, so velocity rises slowly while a key is held. Counts 1 to 5
		// give 1, 6 to 15 give 2, and 16 gives 3.
		int velocity = (int)Math.sqrt(keyRepeatCount / 2 + 1);

		if (listener != null){
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				listener.onLeftKey(this, velocity);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				listener.onRightKey(this, velocity);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				listener.onCenterKey(this);
				return true;
			}
		}

		// Other keys, or any key with no listener, fall through to the ImageView's handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyRepeatCount = 0;

		if(listener != null)
		{
			listener.onKeyReleased();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// If this view gains focus here, onFocus fires before onStartDrag.
			requestFocus();
			listener.onStartDrag(this, event.getRawX());
			break;
		case MotionEvent.ACTION_MOVE:
			listener.onDrag(this, event.getRawX());
			break;
		case MotionEvent.ACTION_UP:
			listener.onEndDrag(this);
			break;
		}

		// Returning true keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}

	private int keyRepeatCount;
	private MarkerListener listener;

	public interface MarkerListener {
		void onPaint();
		void onFocus(MarkerView self);
		void onStartDrag(MarkerView self, float x);
		void onKeyReleased();
		void onLeftKey(MarkerView self, int velocity);
		void onRightKey(MarkerView self, int velocity);
		void onDrag(MarkerView self, float x);
		void onEndDrag(MarkerView self);
		void onCenterKey(MarkerView self);
	}
}
