/*
 * A mutable 2D float vector. set, setFrom and add change this instance and return it for chaining,
 * while subtract and normalize build new vectors.
 */
package app.shape.view;

public class Vector2 {
	private float x, y;
	
	public Vector2() {
		
	}
	
	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public Vector2(Vector2 v) {
		this.x = v.x;
		this.y = v.y;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	public Vector2 setFrom(Vector2 v) {
		this.x = v.getX();
		this.y = v.getY();
		return this;
	}
	
	public Vector2 add(Vector2 v) {
		this.x += v.getX();
		this.y += v.getY();
		return this;
	}

	public static Vector2 subtract(Vector2 v1, Vector2 v2) {
		return new Vector2(v1.getX() - v2.getX(), v1.getY() - v2.getY());
	}
	
	public static Vector2 normalize(Vector2 v) {
		float length = v.length();
		// A zero vector normalizes to zero instead of dividing by zero.
		if (length == 0) {
			return new Vector2();
		} else {
			return new Vector2(v.getX() / length, v.getY() / length);
		}
	}
	
	public static float angleBetween(Vector2 pointA, Vector2 pointB) {
		Vector2 normalA = normalize(pointA), normalB = normalize(pointB);
		// B's direction minus A's in radians, not wrapped, so the result lies between -2π and 2π;
		// A (1,0) and B (0,1) give π/2.
		return (float) (Math.atan2(normalB.getY(), normalB.getX()) - Math.atan2(normalA.getY(), normalA.getX()));
	}
	
	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}
	
	@Override
	public String toString() {
		return String.format("(%.4f, %.4f)", x, y);
	}
}
