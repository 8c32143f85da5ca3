package app.shape.geometry;

import android.content.Context;

/**
 * Finds and moves the corner handles of a shape's frame.
 */
public class GeometryUtil {
	// touch radius of a handle in dp
	private static final float HANDLE_RADIUS = 24f;

	public static float getDpScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The corner of (left, top, right, bottom) within the handle radius of (x, y), the nearest one
	 * when several are; null when none is.
	 */
	public static Handle findHandle(float x, float y, float left, float top, float right, float bottom, float dpScale) {
		float[][] corners = { { left, top }, { right, top }, { left, bottom }, { right, bottom } };
		float radius = HANDLE_RADIUS * dpScale;
		Handle found = null;
		float best = radius * radius;
		for (int i = 0; i < corners.length; i++) {
			float dx = x - corners[i][0], dy = y - corners[i][1];
			float d = dx * dx + dy * dy;
			if (d <= best) {
				best = d;
				found = new Handle(i, corners[i][0], corners[i][1]);
			}
		}
		return found;
	}

	/**
	 * Moves the handle to (x, y), kept inside the frame.
	 */
	public static void moveHandle(Handle handle, float x, float y, float left, float top, float right, float bottom) {
		handle.x = Math.max(left, Math.min(right, x));
		handle.y = Math.max(top, Math.min(bottom, y));
	}
}
