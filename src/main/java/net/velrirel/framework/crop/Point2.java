package net.velrirel.framework.crop;

/**
 * A point of a cut outline; mutable, so the outline's sides can be moved through it.
 */
public class Point2 {
    public float x;
    public float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
