/*
 * Keeps per-pointer positions from MotionEvents in fixed slots indexed by pointer id, holding a
 * current and a previous sample for each. Callers can then read one-event motion and the
 * separation of two pointers. updatePointers must be fed each event before the getters read the
 * shared arrays. An empty slot means that pointer is up: plain reads of it give a fresh zero
 * vector, while the delta methods throw.
 */
package app.shape.view;

import android.view.MotionEvent;

public class PointerTracker {
	private final int pointerCount;
	
	/**
	 * Parallel arrays of length pointerCount; a previous entry appears only after a pointer has
	 * had at least two samples.
	 */
	private final Vector2[] currentPoints, previousPoints;
	
	public PointerTracker(int pointerCount) {
		this.pointerCount = pointerCount;
		currentPoints = new Vector2[pointerCount];
		previousPoints = new Vector2[pointerCount];
	}
	
	/**
	 * Returns the stored object itself when present, so changing the result changes the tracker's
	 * state.
	 */
	public Vector2 getPointer(int pointerNumber) {
		return (currentPoints[pointerNumber] != null) ? currentPoints[pointerNumber] : new Vector2();
	}
	
	public int countActivePointers() {
		int count = 0;
		for (Vector2 vector : currentPoints) {
			if (vector != null) {
				count ++;
			}
		}
		return count;
	}
	
	public Vector2 getPreviousPointer(int pointerNumber) {
		return (previousPoints[pointerNumber] != null) ? previousPoints[pointerNumber] : new Vector2();
	}
	
	/**
	 * Separation of B from A at the previous sample when both have one, else at the current one,
	 * where it equals getPointDelta and a pinch ratio comes out as 1.
	 */
	public Vector2 getCurrentDelta(int pindexA, int pindexB) {
		Vector2 pointA, pointB;
		if (previousPoints[pindexA] != null && previousPoints[pindexB] != null) {
			pointA = previousPoints[pindexA];
			pointB = previousPoints[pindexB];
		} else {
			pointA = currentPoints[pindexA];
			pointB = currentPoints[pindexB];
		}
		return vectorDelta(pointA, pointB);
	}
	
	public Vector2 getPointDelta(int pindexA, int pindexB) {
		return vectorDelta(currentPoints[pindexA], currentPoints[pindexB]);
	}
	
	private static Vector2 vectorDelta(Vector2 pointA, Vector2 pointB) {
		if (pointA != null && pointB != null) {
			return Vector2.subtract(pointB, pointA);
		} else {
			throw new RuntimeException("can't do this on nulls");
		}
	}
	
	public boolean isPointerDown(int pin) {
		return currentPoints[pin] != null;
	}
	
	public Vector2 getPointerMotion(int pin) {
		if (isPointerDown(pin)) {
			// On a pointer's first sample previous falls back to current, so the motion is zero.
			Vector2 pointA = previousPoints[pin] != null ? previousPoints[pin] : currentPoints[pin];
			Vector2 motionVector = Vector2.subtract(currentPoints[pin], pointA);
			return motionVector;
		} else {
			return new Vector2();
		}
	}
	
	public void updatePointers(MotionEvent event) {
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		// What if these overlap some how and both get fired (i.e. PointerDown may contain more info?)
		if (maskedAction == MotionEvent.ACTION_POINTER_UP ||
				maskedAction == MotionEvent.ACTION_UP) {
			// The slot is the id of the pointer at the action's index. ACTION_UP has index 0.
			int nullPin = event.getPointerId(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			// Clearing both samples means the next down with this id starts fresh with no motion.
			currentPoints[nullPin] = previousPoints[nullPin] = null;
		} else {
			// Only keep as many points as told
			for (int pindex = 0; pindex < pointerCount; pindex++) {
				// Slots at or past the event's pointer count are cleared unless that id is in the event.
				if (pindex < event.getPointerCount()) {
					int keyPin = event.getPointerId(pindex);
					Vector2 newPoint = new Vector2(event.getX(pindex), event.getY(pindex));
					// First sight of an id only records the point; previous stays empty until the
					// next event.
					if (currentPoints[keyPin] == null) {
						currentPoints[keyPin] = newPoint;
					} else {
						if (previousPoints[keyPin] != null) {
							// Once created, previous is reused in place on each move.
							previousPoints[keyPin].setFrom(currentPoints[keyPin]);
						} else {
							previousPoints[keyPin] = new Vector2(currentPoints[keyPin]);
						}
						// Jumps of 64 or more are dropped: with current (100,100), a new point
						// (150,100) is 50 away and accepted, while (200,100) is 100 away and
						// leaves current as is, so the motion for that event reads zero.
						if (Vector2.subtract(currentPoints[keyPin], newPoint).length() < 64.0F) {
							currentPoints[keyPin].setFrom(newPoint);
						}
					}
				} else if (event.findPointerIndex(pindex) < 0) {
					currentPoints[pindex] = previousPoints[pindex] = null;
				}
			}
		}
	}
}
