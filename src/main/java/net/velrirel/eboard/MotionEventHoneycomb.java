/*
 * Static wrappers that read a pointer's X or Y by index through MotionEvent's multi-pointer
 * getters.
 */
package net.velrirel.eboard;

import android.view.MotionEvent;

class MotionEventHoneycomb {
	public static float getX(MotionEvent e, int pointerIndex) {
		return e.getX(pointerIndex);
	}

	public static float getY(MotionEvent e, int pointerIndex) {
		return e.getY(pointerIndex);
	}
}
