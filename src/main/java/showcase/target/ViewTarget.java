/*
 * Derives a circular target from a view's size and its position on screen.
 */
package showcase.target;

import android.graphics.Point;
import android.view.View;

/**
 * A target that points to a view.
 */
public class ViewTarget implements TargetBounds {

    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    /**
     * Squared half-diagonal, so a circle of this radius around the centre reaches the view's
     * corners: a 100x40 view gives 2500 + 400 = 2900.
     */
    @Override
    public int getRadiusSquared() {
        double r1 = view.getWidth() * 0.5;
        double r2 = view.getHeight() * 0.5;
        return (int) (r1 * r1 + r2 * r2);
    }

    /**
     * Adds half the size, halved with integer division, to the screen position; before layout the
     * size is 0 and the centre falls on the view's top-left corner.
     */
    @Override
    public Point getCenter() {
        int[] local = new int[2];
        view.getLocationOnScreen(local);
        int x = local[0] + view.getWidth() / 2;
        int y = local[1] + view.getHeight() / 2;
        return new Point(x, y);
    }

}
