package net.velrirel.framework.crop;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The closed outline a cut is drawn along: its sides, whether a point lies inside it, and the
 * rectangle around it. Built vertex by vertex through Builder.
 */
public class ChannelFragment {
    private final List<Point2> vertices;
    private final List<Segment> sides = new ArrayList<Segment>();

    private ChannelFragment(List<Point2> vertices) {
        this.vertices = vertices;
        int n = vertices.size();
        for (int i = 0; n > 1 && i < n; i++) {
            sides.add(new Segment(vertices.get(i), vertices.get((i + 1) % n)));
        }
    }

    public static Builder Builder() {
        return new Builder();
    }

    public List<Segment> getSides() {
        return sides;
    }

    /** Even-odd rule: a ray from p to the right crosses the outline an odd number of times. */
    public boolean contains(Point2 p) {
        boolean inside = false;
        for (Segment side : sides) {
            Point2 a = side.getStart(), b = side.getEnd();
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public Rect getPolygonRect() {
        if (vertices.isEmpty()) return new Rect();
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (Point2 p : vertices) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return new Rect((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom));
    }

    public static class Builder {
        private final List<Point2> vertices = new ArrayList<Point2>();

        public Builder addVertex(Point2 point) {
            vertices.add(point);
            return this;
        }

        /** Ends the outline; the last vertex joins the first. */
        public Builder close() {
            return this;
        }

        public void Clean() {
            vertices.clear();
        }

        public ChannelFragment build() {
            return new ChannelFragment(new ArrayList<Point2>(vertices));
        }

        public int getPolygonPointsCount() {
            return vertices.size();
        }

        /** x0, y0, x1, y1, ... */
        public float[] getPolygonPoints() {
            float[] points = new float[vertices.size() * 2];
            for (int i = 0; i < vertices.size(); i++) {
                points[i * 2] = vertices.get(i).x;
                points[i * 2 + 1] = vertices.get(i).y;
            }
            return points;
        }
    }
}
