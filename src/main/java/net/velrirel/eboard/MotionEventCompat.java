package net.velrirel.eboard;

import android.os.Build;
import android.view.MotionEvent;

public class MotionEventCompat {
	interface PointerCompat {
		float getX(MotionEvent e, int pointerIndex);
		float getY(MotionEvent e, int pointerIndex);
	}
	
	/**
	 * Only pointer index 0 is answered; any other index throws IndexOutOfBoundsException instead
	 * of returning a coordinate.
	 */
	static class SinglePointerImpl implements PointerCompat {
		@Override
		public float getX(MotionEvent e, int pointerIndex) {
			if(pointerIndex == 0) {
				return e.getX();
			}
			throw(new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers"));
		}
		
		@Override
		public float getY(MotionEvent e, int pointerIndex) {
			if(pointerIndex == 0) {
				return e.getY();
			}
			throw(new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers"));
		}
	}
	
	/**
	 * Calls go through MotionEventHoneycomb so the per-pointer MotionEvent.getX(int)/getY(int)
	 * references live in a class that is only loaded once this implementation is chosen.
	 */
	static class MultiPointerImpl implements PointerCompat {
		@Override
		public float getX(MotionEvent e, int pointerIndex) {
			return MotionEventHoneycomb.getX(e, pointerIndex);
		}

		@Override
		public float getY(MotionEvent e, int pointerIndex) {
			return MotionEventHoneycomb.getY(e, pointerIndex);
		}
	}
	
	static final PointerCompat impl;
	static {
		// SDK level 5 is the first with per-pointer coordinates; the choice is made once, when
		// this class loads.
		if(Build.VERSION.SDK_INT >= 5) { 
			impl = new MultiPointerImpl();
		} else {
			impl = new SinglePointerImpl();
		}
	}
	
	
	/**
	 * Return the kind of action being performed -- one of either
	 * {@link MotionEvent#ACTION_DOWN MotionEvent.ACTION_DOWN},
	 * {@link MotionEvent#ACTION_MOVE MotionEvent.ACTION_MOVE},
	 * {@link MotionEvent#ACTION_CANCEL MotionEvent.ACTION_CANCEL}, or
	 * {@link MotionEvent#ACTION_POINTER_UP MotionEvent.ACTION_POINTER_UP}.
	 */
	public static int getActionMasked(MotionEvent event) {
		// ACTION_MASK strips the pointer-index bits packed into getAction(), so a secondary
		// pointer's up comes back as plain ACTION_POINTER_UP.
		return event.getAction() & MotionEvent.ACTION_MASK;
	}
	
	/**
	 * Get the X coordinate of the given pointer index.
	 * @param pointerIndex Raw index of pointer to return information for.
	 * @return X coordinate of the given pointer.
	 */
	public static float getX(MotionEvent event, int pointerIndex) {
		return impl.getX(event, pointerIndex);
	}
	
	/**
	 * Get the Y coordinate of the given pointer index.
	 * @param pointerIndex Raw index of pointer to return information for.
	 * @return Y coordinate of the given pointer.
	 */
	public static float getY(MotionEvent event, int pointerIndex) {
		return impl.getY(event, pointerIndex);
	}
	
}
