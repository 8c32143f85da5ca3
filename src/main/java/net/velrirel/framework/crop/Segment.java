package net.velrirel.framework.crop;

/**
 * One side of a cut outline, from start to end; both ends are the outline's own points.
 */
public class Segment {
    private final Point2 start;
    private final Point2 end;

    public Segment(Point2 start, Point2 end) {
        this.start = start;
        this.end = end;
    }

    public Point2 getStart() {
        return start;
    }

    public Point2 getEnd() {
        return end;
    }
}
