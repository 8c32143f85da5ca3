/*
 * Contract for a highlight target: its centre point and the squared radius of a circle around it.
 */
package showcase.target;

import android.graphics.Point;

public interface TargetBounds {

	public int getRadiusSquared();

	public Point getCenter();

}
