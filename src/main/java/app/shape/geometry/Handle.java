package app.shape.geometry;

/**
 * A corner handle of a shape's frame, with the point it was last moved to.
 */
public class Handle {
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;

	public final int corner;
	public float x;
	public float y;

	public Handle(int corner, float x, float y) {
		this.corner = corner;
		this.x = x;
		this.y = y;
	}
}
