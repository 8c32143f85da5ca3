/*
 * A view that works in two modes, chosen by bCropAction. In crop mode it draws and drags a
 * rectangular crop window whose sides are kept in the shared static Edge coordinates, limited to
 * mBitmapRect. In freehand mode each touch gesture builds a smoothed Path for display and, in
 * parallel, a list of polygon vertices in a ChannelFragment.Builder. On release the polygon is
 * closed and a worker thread snapshots the polygon's bounding box from imageView on the main
 * thread, masks the pixels with PolygonCutter and posts the result through the Handler from
 * setHandler. setBitmapRect must run before the first size change, and setHandler before any
 * freehand gesture ends.
 */
package net.velrirel.framework.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.edmodo.cropper.util.ImageViewUtil;
import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.util.HandleUtil;
import com.edmodo.cropper.util.AspectRatioUtil;
import com.edmodo.cropper.cropwindow.handle.Handle;
import com.edmodo.cropper.util.PaintUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.velrirel.eboard.ShapeRecord;

public class CutOverlayView extends View {

    /**
     * Length in dp of each corner stroke; init converts it to pixels in mCornerLength.
     */
    private static final float DEFAULT_CORNER_LENGTH_DP = 20;

    private static final float DEFAULT_CORNER_THICKNESS_DP = PaintUtil.getCornerThickness();

    private static final float DEFAULT_LINE_THICKNESS_DP = PaintUtil.getLineThickness();

    private static final int SNAP_RADIUS_DP = 6;

    /**
     * Half the corner stroke width minus half the border stroke width, so a corner stroke moved
     * out by this much lines up its inner side with the border's inner side; for example, widths
     * of 6 and 2 give an offset of 2.
     */
    private static final float DEFAULT_CORNER_OFFSET_DP =
        (DEFAULT_CORNER_THICKNESS_DP / 2) - (DEFAULT_LINE_THICKNESS_DP / 2);

    /**
     * The vertical corner stroke is lengthened past the edge by this amount, so it also covers the
     * square end of the horizontal stroke; with the widths 6 and 2 from above this is 2 + 3 = 5.
     */
    private static final float DEFAULT_CORNER_EXTENSION_DP =
        DEFAULT_CORNER_OFFSET_DP + (DEFAULT_CORNER_THICKNESS_DP / 2);

    /**
     * Limit in pixels, compared with the Edge coordinates: guidelines are hidden when the crop
     * window is narrower or shorter than this.
     */
    private static final float DEFAULT_SHOW_GUIDELINES_LIMIT = 100;

    /**
     * Guideline modes; both setters reject any value outside 0..2.
     */
    private static final int GUIDELINES_OFF = 0;

    private static final int GUIDELINES_ON_TOUCH = 1;

    private static final int GUIDELINES_ON = 2;

    /**
     * Touch radius in pixels within which a press selects a handle, taken from HandleUtil.
     */
    private float mHandleRadius;

    /**
     * SNAP_RADIUS_DP converted to pixels in init; it is passed to every handle update so that
     * edges snap to the image bounds.
     */
    private float mSnapRadius;

    /**
     * Bounds of the displayed image in view coordinates. They limit handle drags and set the
     * shaded area, and initCropWindow dereferences them, so they must be set before the first
     * onSizeChanged.
     */
    private Rect mBitmapRect;

    private float mCornerLength;

    private float mCornerOffset;

    private float mCornerExtension;

    private int mGuidelines;

    private boolean mFixAspectRatio = false;

    private int mAspectRatioX = 1;

    private int mAspectRatioY = 1;

    /**
     * Width divided by height; it starts at 1 from the 1:1 defaults and is recomputed by each
     * ratio setter, and initCropWindow may rewrite it when the 40 px minimum applies.
     */
    private float mTargetAspectRatio = ((float) mAspectRatioX) / mAspectRatioY;

    /**
     * Becomes true on the first initCropWindow call; the public setters rebuild the window only
     * after that.
     */
    private boolean initializedCropWindow = false;

    /**
     * Distance from the touch point to the exact handle position, recorded on ACTION_DOWN and
     * added to every move so the window does not jump to the finger.
     */
    private Pair<Float, Float> mTouchOffset;

    private Paint mBorderPaint;

    private Paint mGuidelinePaint;

    private Paint mBackgroundPaint;

    private Paint mCornerPaint;

    /**
     * Handle being dragged, or null when none; onDraw also reads it to show ON_TOUCH guidelines
     * only during a drag.
     */
    private Handle mPressedHandle;

    /**
     * Collects the vertices of the current freehand polygon. touch_start replaces it with a new
     * builder, so a builder handed to a worker thread is not touched by later gestures.
     */
    private ChannelFragment.Builder builder;

    /**
     * Records of the current gesture; touch_up reads its size to tell a tap from a stroke.
     */
    private ArrayList<ShapeRecord> paths;

    /**
     * Only its translation entries are read, in touch_start and touch_move, and subtracted from
     * touch coordinates.
     */
    private Matrix matrix;

    private float[] matrixValue;

    private Path mPath;

    /**
     * saveScale and rotateScale divide touch coordinates into polygon coordinates; event_start and
     * event_move multiply by screenScale * rotateScale to get path coordinates.
     */
    private float saveScale = 1;

    private float rotateScale = 1;

    private float screenScale = 1;

    /**
     * Last point of mPath in path coordinates; event_move uses it as the control point of the next
     * curve.
     */
    private float mX, mY;

    /**
     * Last vertex added to builder, in polygon coordinates; touch_move skips a point equal to it.
     */
    private float drawerX, drawerY;

    protected Paint mPaint;

    /**
     * At 0 the distance test in event_move passes for any non-NaN coordinates, so every new point
     * extends the path.
     */
    private static final float TOUCH_TOLERANCE = 0;

    /**
     * False selects freehand polygon drawing; true selects rectangle cropping. It is switched by
     * setCropAction.
     */
    private boolean bCropAction = false;

    /**
     * Receives the progress messages sent by waitProgress; while it is null no message is sent.
     */
    private Handler hander;

    /**
     * View that is drawn into a bitmap for the cut; getBitmapCutter dereferences it, so it must be
     * set through setHandler first.
     */
    private ImageView imageView;

    public CutOverlayView(Context context) {
        super(context);
        init(context);
    }

    public CutOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Worked example with S(0,0) and E(4,0): T(2,0) gives 0, T(6,0) gives 1 because it is longer
     * from S than E is, and T(-1,0) gives -1.
     */
    private int CrossSegments(Point2 s, Point2 e, Point2 t) {
        // 判断点T是否在线段SE上
        //
        // Returns 1 when T is not on the line through S and E or lies beyond E,
        // -1 when it lies on the far side of S, and 0 when it lies on segment SE.
        float fx = e.x - s.x;
        float fy = e.y - s.y;
        float tx = t.x - s.x;
        float ty = t.y - s.y;

        // r compared with fy * tx is the sign of the cross product SE × ST: either inequality
        // means T is off the line, and both return 1.
        float r = fx * ty;

        if (r > (fy * tx)) {
            return 1;
        }

        if (r < (fy * tx)) {
            return 1;
        }

        // A negative product on either axis means ST points away from SE, so the collinear T lies
        // behind S.
        if (fx * tx < 0.0f) {
            return -1;
        }

        if (fy * ty < 0.0f) {
            return -1;
        }

        // Squared lengths are compared so that no square root is needed; an ST longer than SE puts
        // T past E.
        float fl = fx * fx + fy * fy;
        float tl = tx * tx + ty * ty;

        if (fl < tl) {
            return 1;
        }

        return 0;
    }

    private void contextConstruct(Context context) {
        // Creates every drawing object used by the freehand mode; init calls this last, after the
        // crop paints are made.
        matrix = new Matrix();
        matrixValue = new float[9];
        builder = ChannelFragment.Builder();
        mPath = new Path();
        paths = new ArrayList<ShapeRecord>();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The later color call wins, so the freehand stroke is drawn black, 3 px wide, with round
        // joins and caps.
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(3);
    }

    /**
     * Draw background
     *
     * @param canvas to draw on
     */
    private void drawBackground(Canvas canvas, Rect bitmapRect) {

        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // Four bands shade the image outside the crop window: full-width bands above and below it,
        // then left and right bands bounded by the window's top and bottom so that no area is
        // shaded twice.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, top, mBackgroundPaint);

        canvas.drawRect(bitmapRect.left, bottom, bitmapRect.right, bitmapRect.bottom, mBackgroundPaint);

        canvas.drawRect(bitmapRect.left, top, left, bottom, mBackgroundPaint);

        canvas.drawRect(right, top, bitmapRect.right, bottom, mBackgroundPaint);
    }

    /**
     * Draw the corner of crop overlay.
     *
     * @param canvas to draw on
     */
    private void drawCorners(Canvas canvas) {
        // Each corner gets two strokes of mCornerLength. Each stroke is pushed outward by
        // mCornerOffset, and the vertical one also runs mCornerExtension past the edge to close
        // the corner square.
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // Absolute value of the offset of the corner line from the line of the rectangle.
        float lineOffset = mCornerOffset;

        // Top left
        canvas.drawLine(left - lineOffset, top - mCornerExtension, left - lineOffset, top + mCornerLength, mCornerPaint);
        canvas.drawLine(left, top - lineOffset, left + mCornerLength, top - lineOffset, mCornerPaint);

        // Top right
        canvas.drawLine(right + lineOffset, top - mCornerExtension, right + lineOffset, top + mCornerLength, mCornerPaint);
        canvas.drawLine(right, top - lineOffset, right - mCornerLength, top - lineOffset, mCornerPaint);

        // Bottom left
        canvas.drawLine(left - lineOffset, bottom + mCornerExtension, left - lineOffset, bottom - mCornerLength, mCornerPaint);
        canvas.drawLine(left, bottom + lineOffset, left + mCornerLength, bottom + lineOffset, mCornerPaint);

        // Bottom right
        canvas.drawLine(right + lineOffset, bottom + mCornerExtension, right + lineOffset, bottom - mCornerLength, mCornerPaint);
        canvas.drawLine(right, bottom + lineOffset, right - mCornerLength, bottom + lineOffset, mCornerPaint);
    }

    /**
     * Draw the 2 horizontal and 2 vertical guidelines.
     *
     * @param canvas to draw on
     */
    private void drawRuleOfThirdsGuidelines(Canvas canvas) {

        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // Draw vertical guidelines.
        float oneThirdCropWidth = Edge.getWidth() / 3;

        // With a window from 100 to 400 the width is 300, so vertical lines are drawn at 200 and
        // 300; the horizontal lines follow the same rule.
        float x1 = left + oneThirdCropWidth;
        canvas.drawLine(x1, top, x1, bottom, mGuidelinePaint);
        float x2 = right - oneThirdCropWidth;
        canvas.drawLine(x2, top, x2, bottom, mGuidelinePaint);

        // Draw horizontal guidelines.
        float oneThirdCropHeight = Edge.getHeight() / 3;

        float y1 = top + oneThirdCropHeight;
        canvas.drawLine(left, y1, right, y1, mGuidelinePaint);
        float y2 = bottom - oneThirdCropHeight;
        canvas.drawLine(left, y2, right, y2, mGuidelinePaint);
    }

    private void drawerReset() {
        // Clears both the drawn path and the gesture records; it runs after every freehand
        // release, and also for a tap.
        mPath.reset();
        paths.clear();
    }

    private boolean event_move(float x, float y) {
        // Turns polygon coordinates back into path coordinates; with all scales at 1 this leaves
        // the touch point unchanged.
        x = x * (screenScale * rotateScale);
        y = y * (screenScale * rotateScale);

        // A repeated point reports success without adding a segment.
        if (mX == x && mY == y) {
            return true;
        }

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Smooths the stroke by curving from the previous point, used as control point, to the
            // midpoint of the old and new points; for example (10,10) then (20,30) ends the curve
            // at (15,20).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            return true;
        }

        return false;
    }

    private void event_start(float x, float y) {
        x = x * (screenScale * rotateScale);
        y = y * (screenScale * rotateScale);

        // Resetting drops the previous stroke, so onDraw only ever shows the current gesture.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void event_up() {
    }

    /**
     * Returns the point where segments p1-p2 and p3-p4 cross, or null when they are parallel or
     * the crossing lies outside either segment.
     */
    private Point2 findIntersection(Point2 p1, Point2 p2, Point2 p3, Point2 p4) {
        float x1mx2 = p1.x - p2.x;
        float y3my4 = p3.y - p4.y;
        float y1my2 = p1.y - p2.y;
        float x3mx4 = p3.x - p4.x;
        float x1my3 = p1.x - p3.x;
        float y1my3 = p1.y - p3.y;

        // The normalized dot product m1 / m2 is the cosine of the angle between the lines; an
        // absolute value of 1 means parallel, and no single crossing exists.
        float l1 = (float) Math.sqrt(x1mx2 * x1mx2 + y1my2 * y1my2);
        float l2 = (float) Math.sqrt(x3mx4 * x3mx4 + y3my4 * y3my4);

        float m1 = x1mx2 * x3mx4 + y1my2 * y3my4;
        float m2 = l1 * l2;

        if (Math.abs(m1 / m2) == 1) {
            return null;
        }

        Point2 point = new Point2(0.0f, 0.0f);

        // Solves for t in point = p1 + t·(p1 − p2). Example: p1(0,0), p2(2,2), p3(0,2), p4(2,0)
        // give t = −4 / 8 = −0.5, so the point is (1,1).
        float temp = (y3my4 * x1my3 - x3mx4 * y1my3) / (x3mx4 * y1my2 - y3my4 * x1mx2);
        point.x = p1.x + temp * x1mx2;
        point.y = p1.y + temp * y1my2;

        float t1 = (float) (Math.sqrt((point.x - p1.x) * (point.x - p1.x) + (point.y - p1.y) * (point.y - p1.y)) + Math
            .sqrt((point.x - p2.x) * (point.x - p2.x) + (point.y - p2.y) * (point.y - p2.y)));
        float t2 = (float)
            (Math.sqrt((point.x - p3.x) * (point.x - p3.x) + (point.y - p3.y) * (point.y - p3.y)) + Math.sqrt(
                (point.x - p4.x) * (point.x - p4.x) + (point.y - p4.y) * (point.y - p4.y)));

        // A point on a segment has distances to its two ends that add up to the segment's length;
        // a difference over 0.01 on either segment means the crossing is off that segment. In the
        // example each sum is 2√2, which equals the length.
        if ((Math.abs(l1 - t1) > 0.01) || (Math.abs(l2 - t2) > 0.01)) {
            return null;
        }

        return point;
    }

    /**
     * Collapses segment i into the single point p, then keeps only indexes i..counts. Removal runs
     * from high index to low so the indexes still to be removed stay valid; for example, size 6
     * with i=1 and counts=3 removes 5, 4 and then 0, leaving the old 1, 2 and 3.
     */
    private void findMove(List<Segment> es, Point2 p, int counts, int i) {
        Segment e1 = es.get(i);
        Segment e2 = es.get(counts);

        e1.getStart().x = p.x;
        e1.getStart().y = p.y;

        e1.getEnd().x = p.x;
        e1.getEnd().y = p.y;

        int size = es.size();
        for (int k = size - 1; k > counts; k--) {
            es.remove(k);
        }

        for (int k = i - 1; k >= 0; k--) {
            es.remove(k);
        }
    }

    /**
     * Same collapse as the other overload, but segment counts is removed too, and nothing is
     * removed unless R is true; size 6 with i=1 and counts=3 leaves the old 1 and 2.
     */
    private void findMove(List<Segment> es, Point2 p, int counts, int i, boolean R) {
        Segment e1 = es.get(i);
        Segment e2 = es.get(counts);

        e1.getStart().x = p.x;
        e1.getStart().y = p.y;

        e1.getEnd().x = p.x;
        e1.getEnd().y = p.y;

        if (R) {
            int size = es.size();
            for (int k = size - 1; k >= counts; k--) {
                es.remove(k);
            }

            for (int k = i - 1; k >= 0; k--) {
                es.remove(k);
            }
        }
    }

    private void getBitmapCutter(ChannelFragment.Builder builder) {

        // The first message carries a null bitmap to mark the start of the work; the last one
        // carries the result.
        waitProgress(1, null);

        ChannelFragment cutters = builder.build();
        Log.d("............", String.format("CUTTER RECT : START .... %d", 0));
        final Rect cutterRect = cutters.getPolygonRect();
        // Clamps the polygon's bounding box to the view: left and top to 0..width−1 and height−1,
        // right and bottom to 0..width and height, so the crop in loadBitmapFromView stays inside
        // the rendered bitmap.
        cutterRect.left = Math.max(0, Math.min(cutterRect.left, imageView.getWidth() - 1));
        cutterRect.top = Math.max(0, Math.min(cutterRect.top, imageView.getHeight() - 1));
        cutterRect.right = Math.max(0, Math.min(cutterRect.right, imageView.getWidth()));
        cutterRect.bottom = Math.max(0, Math.min(cutterRect.bottom, imageView.getHeight()));
        Log.d("............",
              String.format("CUTTER RECT : %d %d %d %d ....", cutterRect.left, cutterRect.top, cutterRect.right, cutterRect.bottom));
        int cutterWidth = cutterRect.width();
        int cutterHeight = cutterRect.height();
        Log.d("............", String.format("CUTTER RECT : %d %d ....", cutterWidth, cutterHeight));
        // A zero-width or zero-height box is widened to 1 pixel, because Bitmap.createBitmap
        // rejects a size of 0; for example, left = right = 50 becomes 50..51.
        if (cutterWidth == 0) {
            if (cutterRect.left < imageView.getWidth()) {
                cutterRect.right = cutterRect.left + 1;
            } else {
                cutterRect.left = cutterRect.right - 1;
            }
        }
        if (cutterHeight == 0) {
            if (cutterRect.top < imageView.getHeight()) {
                cutterRect.bottom = cutterRect.top + 1;
            } else {
                cutterRect.top = cutterRect.bottom - 1;
            }
        }
        Log.d("............", String
            .format("CUTTER RECT : %d %d %d %d ....", cutterRect.top, cutterRect.bottom, cutterRect.width(), cutterRect.height()));
        Log.d("............", String.format("CUTTER RECT : %d %d ....", imageView.getWidth(), imageView.getHeight()));
        // Drawing the view has to happen on the main thread, so the snapshot is posted to the main
        // looper and get() blocks this thread until it finishes. This method therefore must not
        // run on the main thread, which is why touch_up starts a new thread. Any failure is
        // rethrown on the worker as a RuntimeException.
        FutureTask<Bitmap> snapshot = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return loadBitmapFromView(imageView, cutterRect);
            }
        });
        new Handler(Looper.getMainLooper()).post(snapshot);
        Bitmap img;
        try {
            img = snapshot.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        int width = img.getWidth();
        int height = img.getHeight();

        int pointCnt = builder.getPolygonPointsCount();
        float[] cutterPointf = builder.getPolygonPoints();

        // The buffer holds the cropped pixels row by row with a stride of width. The box's left
        // and top are passed along so that polygon points in view coordinates can be placed within
        // the crop. setPixels then writes the buffer back, so whatever insideCutter changes in it
        // becomes the result.
        int[] buffer = new int[width * height];
        img.getPixels(buffer, 0, width, 0, 0, width, height);

        Log.d("............", String.format("CUTTER RECT : %d %d (%d %d) (%d %d) ....",
                                          width, height, cutterRect.left, cutterRect.top, cutterPointf.length, pointCnt));

        PolygonCutter mcutter = new PolygonCutter();
        mcutter.insideCutter(buffer, width, height, cutterRect.left, cutterRect.top, cutterPointf, pointCnt);

        Log.d("............", String.format(".... CUTTER RECT : %d %d ....", width, height));
        img.setPixels(buffer, 0, width, 0, 0, width, height);
        Log.d("............", String.format(".... CUTTER RECT : %d %d ....", width, height));

        waitProgress(1, img);
    }

    /**
     * Adjusts the edges of {@code rect} by the ratio between the view size and the displayed
     * image rectangle; the returned rectangle is empty.
     */
    private Rect getDisplayRect(Rect rect) {
        // Renders the image view to find where the image sits inside it; wR and hR are the view
        // size divided by that image rectangle, for example 1000 / 500 = 2.
        Bitmap preview = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        imageView.layout(0, 0, imageView.getWidth(), imageView.getHeight());
        imageView.draw(canvas);

        Rect ir = ImageViewUtil.getBitmapRectCenterInside(preview, imageView);

        float wR = (float)preview.getWidth() / ir.width();
        float hR = (float)preview.getHeight() / ir.height();

        // With wR = 2 a left edge of 100 becomes 100 − 200 = −100; the caller's rect is changed in
        // place.
        rect.left = (int)(rect.left - rect.left * wR);
        rect.top = (int)(rect.top - rect.top * hR);
        rect.right = (int)(rect.right + rect.right * wR);
        rect.bottom = (int)(rect.bottom - rect.bottom * hR);

        return new Rect();
    }

    /**
     * Initialize the crop overlay view, called from the constructors.
     */
    private void init(Context context) {
        // Converts the dp constants to pixels for this display and creates the crop paints;
        // guidelines default to appearing only while a handle is dragged.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mHandleRadius = HandleUtil.getTargetRadius(context);

        mSnapRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SNAP_RADIUS_DP, metrics);

        mBorderPaint = PaintUtil.newBorderPaint(context);
        mGuidelinePaint = PaintUtil.newGuidelinePaint();
        mBackgroundPaint = PaintUtil.newBackgroundPaint(context);
        mCornerPaint = PaintUtil.newCornerPaint(context);

        mCornerOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_OFFSET_DP, metrics);
        mCornerExtension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_EXTENSION_DP, metrics);
        mCornerLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_LENGTH_DP, metrics);

        mGuidelines = GUIDELINES_ON_TOUCH;

        contextConstruct(context);
    }

    private void initCropWindow(Rect bitmapRect) {

        // Only sets the flag; the window is rebuilt on every call whatever its earlier state.
        if (!initializedCropWindow) {
            initializedCropWindow = true;
        }

        if (mFixAspectRatio) {

            // If the image aspect ratio is wider than the crop aspect ratio,
            // then the image height is the determining initial length. Else, vice-versa.
            if (AspectRatioUtil.calculateAspectRatio(bitmapRect) > mTargetAspectRatio) {

                Edge.TOP.setCoordinate(bitmapRect.top);
                Edge.BOTTOM.setCoordinate(bitmapRect.bottom);

                final float centerX = getWidth() / 2f;

                // Limits the aspect ratio to no less than 40 wide or 40 tall
                final float cropWidth = Math.max(40, AspectRatioUtil.calculateWidth(Edge.TOP.getCoordinate(), Edge.BOTTOM.getCoordinate(),
                                                                              mTargetAspectRatio
                ));

                // Create new TargetAspectRatio if the original one does not fit
                if (cropWidth == 40) {
                    mTargetAspectRatio = (40f / (Edge.BOTTOM.getCoordinate() - Edge.TOP.getCoordinate()));
                }

                final float halfCropWidth = cropWidth / 2f;
                Edge.LEFT.setCoordinate(centerX - halfCropWidth);
                Edge.RIGHT.setCoordinate(centerX + halfCropWidth);
            } else {

                Edge.LEFT.setCoordinate(bitmapRect.left);
                Edge.RIGHT.setCoordinate(bitmapRect.right);

                final float centerY = getHeight() / 2f;

                // Limits the aspect ratio to no less than 40 wide or 40 tall
                final float cropHeight = Math.max(40, AspectRatioUtil.calculateHeight(Edge.LEFT.getCoordinate(), Edge.RIGHT.getCoordinate(),
                                                                               mTargetAspectRatio
                ));

                // Create new TargetAspectRatio if the original one does not fit
                if (cropHeight == 40) {
                    mTargetAspectRatio = ((Edge.RIGHT.getCoordinate() - Edge.LEFT.getCoordinate())) / 40f;
                }

                final float halfCropHeight = cropHeight / 2f;
                Edge.TOP.setCoordinate(centerY - halfCropHeight);
                Edge.BOTTOM.setCoordinate(centerY + halfCropHeight);
            }
        } else {

            // Initialize crop window to have 10% padding w/ respect to image.
            float horizontalPadding = 0.1f * bitmapRect.width();
            // For a 500×300 image at (0,0) the padding is 50 and 30, so the window spans from
            // (50,30) to (450,270).
            float verticalPadding = 0.1f * bitmapRect.height();

            Edge.LEFT.setCoordinate(bitmapRect.left + horizontalPadding);
            Edge.TOP.setCoordinate(bitmapRect.top + verticalPadding);
            Edge.RIGHT.setCoordinate(bitmapRect.right - horizontalPadding);
            Edge.BOTTOM.setCoordinate(bitmapRect.bottom - verticalPadding);
        }
    }

    private boolean intersect(Segment es, Segment ei) {

        boolean intersect = false;

        // Returns true only when each segment has an endpoint of the other on its line and the
        // products come out ≤ 0. A point off the line always scores 1, so true means collinear
        // segments that touch or overlap, or segments that share an endpoint; two segments
        // crossing at inner points give false here, and findIntersection handles that case.
        Point2 de1 = es.getStart();
        Point2 de2 = es.getEnd();
        Point2 di1 = ei.getStart();
        Point2 di2 = ei.getEnd();

        if ((CrossSegments(de1, de2, di1)
             * CrossSegments(de1, de2, di2)
             <= 0)
            && (CrossSegments(di1, di2, de1)
                * CrossSegments(di1, di2, de2)
                <= 0)) {
            intersect = true;
        }

        return intersect;
    }

    private int intersectCounts(ChannelFragment positionFragment) {

        int counts = 0;

        // For each side i, it tests the sides k ≤ i − 2, skipping the neighbor that shares an
        // endpoint. The first real crossing stops both loops with i and k still pointing at the
        // pair, and findMove then keeps only sides k..i. Collinear touches only raise the count.
        List<Segment> es = positionFragment.getSides();
        if (es.size() > 0) {

            int size = 0;
            int position = 0;
            int i = 0;
            int k = 0;

            Point2 interPoint = null;

            for (Segment ei1 : es) {
                k = 0;

                for (Segment ei2 : es) {
                    // Worked example: for i = 3 only sides 0 and 1 are compared.
                    if (k > (i - 2)) {
                        break;
                    }

                    Point2 point = findIntersection(ei2.getStart(), ei2.getEnd(), ei1.getStart(), ei1.getEnd());

                    if (point != null) {
                        if (counts == 0) {
                            size = i;
                            position = k;
                        }

                        Log.d("............", String.format("INTERSECT POINT : %f %f -> %d %d -> %d", point.x, point.y, i, k, counts));
                        interPoint = point;
                        counts++;
                        break;
                    }

                    if (intersect(ei1, ei2)) {
                        if (counts == 0) {
                            size = i;
                            position = k;
                        }
                        Log.d("............", String.format("..POSITION INTERSECT : %d %d -> %d", i, k, counts));
                        counts++;
                    }

                    k = k + 1;
                }

                if (interPoint != null) {
                    break;
                }

                i = i + 1;
            }

            Log.d("............", String.format("POSITION INTERSECT : %d -> %d %d -> %d %d", counts, size, position, size, position));

            if (interPoint != null) {
                findMove(es, interPoint, i, k);
            }

            // With no crossing, the first side's start is appended as a vertex, which brings the
            // outline back to where it began.
            if (counts == 0) {
                Segment beginLine = es.get(0);
                builder.addVertex(beginLine.getStart());
            }
        }

        return counts;
    }

    private boolean intersectRemove(ChannelFragment positionFragment) {

        boolean result = false;

        int counts = 0;

        List<Segment> es = positionFragment.getSides();
        if (es.size() > 0) {

            int i = 0;
            // Walks k from the last side toward the first and tests it against the sides from the
            // start of the list; the first crossing point found ends both loops.
            int k = es.size() - 1;

            Segment ei1;

            Point2 interPoint = null;

            while (k > 0) {
                ei1 = es.get(k);

                for (Segment ei : es) {
                    if (i > (k - 2)) {
                        break;
                    }

                    Point2 point = findIntersection(ei.getStart(), ei.getEnd(), ei1.getStart(), ei1.getEnd());

                    if (point != null) {
                        Log.d("............", String.format("INTERSECT POINT : %f %f -> %d %d -> %d", point.x, point.y, i, k, counts));

                        interPoint = point;
                        counts++;
                        break;
                    }

                    if (intersect(ei1, ei)) {
                        Log.d("............", String.format("..POSITION INTERSECT : %d %d -> %d", i, k, counts));
                        counts++;
                    }

                    i = i + 1;
                }

                Log.d("............", String.format("POSITION INTERSECT : %d -> %d %d", counts, i, k));

                if (interPoint != null) {
                    break;
                }

                k = k - 1;
            }

            Log.d("............", String.format("POSITION INTERSECT RESULT : %d -> %d %d", counts, i, k));

            // No hit closes the outline back to its first point. A count of exactly 1 trims the
            // sides with the removing findMove variant, and any count above 0 makes the method
            // return true.
            if (counts == 0) {
                Segment beginLine = es.get(0);
                builder.addVertex(beginLine.getStart());
            } else if (counts == 1) {
                findMove(es, interPoint, i, k, true);
            }
        }

        if (counts > 0) {
            result = true;
        }

        return result;
    }

    private boolean isInside(ChannelFragment positionFragment, Point2 p) {

        boolean b = false;

        // Containment is decided entirely by ChannelFragment.contains.
        b = positionFragment.contains(p);

        return b;
    }

    private void onActionDown(float x, float y) {
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // Hit-tests the handles against the current window; a touch outside mHandleRadius of every
        // handle leaves mPressedHandle null, and the move and up handlers then do nothing.
        mPressedHandle = HandleUtil.getPressedHandle(x, y, left, top, right, bottom, mHandleRadius);

        if (mPressedHandle == null) {
            return;
        }

        // Redraws only when a handle is pressed, so that ON_TOUCH guidelines appear at once.
        mTouchOffset = HandleUtil.getOffset(mPressedHandle, x, y, left, top, right, bottom);

        invalidate();
    }

    private void onActionMove(float x, float y) {

        if (mPressedHandle == null) {
            return;
        }

        // Adjust the coordinates for the finger position's offset(i.e. the
        // distance from the initial touch to the precise handle location).
        // We want to maintain the initial touch's distance to the pressed
        // handle so that the crop window size does not "jump".
        x += mTouchOffset.first;
        y += mTouchOffset.second;

        if (mFixAspectRatio) {
            // The fixed-ratio variant also receives mTargetAspectRatio, so the handle moves the
            // window while keeping its proportions.
            mPressedHandle.updateCropWindow(x, y, mTargetAspectRatio, mBitmapRect, mSnapRadius);
        } else {
            mPressedHandle.updateCropWindow(x, y, mBitmapRect, mSnapRadius);
        }
        invalidate();
    }

    private void onActionUp() {

        if (mPressedHandle == null) {
            return;
        }

        // Clearing the handle hides ON_TOUCH guidelines on the next draw.
        mPressedHandle = null;

        invalidate();

    }

    /**
     * Static because it reads only the shared Edge coordinates; a window 80 px wide returns false
     * whatever its height.
     */
    public static boolean showGuidelines() {
        if ((Math.abs(Edge.LEFT.getCoordinate() - Edge.RIGHT.getCoordinate()) < DEFAULT_SHOW_GUIDELINES_LIMIT)
            || (Math.abs(Edge.TOP.getCoordinate() - Edge.BOTTOM.getCoordinate()) < DEFAULT_SHOW_GUIDELINES_LIMIT)) {
            return false;
        } else {
            return true;
        }
    }

    private void touch_move(float x, float y) {

        ShapeRecord sr = new ShapeRecord();
        // The records made here use type 0 for a start and 2 for each move; touch_up builds a type
        // 1 record.
        sr.type = 2;

        // 获取图片的起始坐标
        matrix.getValues(matrixValue);
        // Maps a screen point to polygon coordinates by removing the translation and both scales;
        // for example, x = 250 with MTRANS_X = 50, saveScale = 2 and rotateScale = 1 gives 100.
        float xc = matrixValue[Matrix.MTRANS_X];
        float yc = matrixValue[Matrix.MTRANS_Y];
        float xd = (x - xc) / saveScale / rotateScale;
        float yd = (y - yc) / saveScale / rotateScale;

        sr.startX = xd;
        sr.startY = yd;
        if (drawerX == xd && drawerY == yd) {
            return;
        }
        // A point is recorded and added as a polygon vertex only when event_move accepts it, so
        // the path and the polygon stay in step.
        if (event_move(xd, yd)) {
            drawerX = xd;
            drawerY = yd;
            paths.add(sr);
            Point2 currentPoint = new Point2(drawerX, drawerY);
            builder.addVertex(currentPoint);
        }
    }

    private void touch_start(float x, float y) {

        ShapeRecord sr = new ShapeRecord();
        sr.type = 0;

        // A new builder for each gesture, so a worker thread still cutting the previous polygon
        // keeps its own.
        builder = ChannelFragment.Builder();

        // 获取图片的起始坐标
        matrix.getValues(matrixValue);
        float xc = matrixValue[Matrix.MTRANS_X];
        float yc = matrixValue[Matrix.MTRANS_Y];
        float xd = (x - xc) / saveScale / rotateScale;
        float yd = (y - yc) / saveScale / rotateScale;

        sr.startX = xd;
        sr.startY = yd;
        event_start(xd, yd);
        sr.duration = 0;

        drawerX = xd;
        drawerY = yd;
        paths.add(sr);

        Point2 currentPoint = new Point2(drawerX, drawerY);
        builder.addVertex(currentPoint);
    }

    private void touch_up() {

        // A size of 1 or less means only the start record exists, so a tap with no movement is
        // discarded instead of cut.
        if (paths.size() <= 1) {
            drawerReset();
            return;
        }

        event_up();
        ShapeRecord sr = new ShapeRecord();
        sr.type = 1;
        sr.startX = drawerX;
        sr.startY = drawerY;

        builder.close();
        // The final local copy ties the worker to this gesture's builder even after a later
        // touch_start replaces the field.
        final ChannelFragment.Builder cutBuilder = builder;

        new Thread(new Runnable() {
            @Override
            public void run() {
                getBitmapCutter(cutBuilder);
            }
        }).start();

    }

    private void waitProgress(int counts, Bitmap bitmap) {

        // Always sends what = 1 and arg1 = 0, with the bitmap, or null, in obj; sendMessage from
        // the worker thread delivers it on the handler's own looper.
        if (hander != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 0;
            msg.obj = bitmap;

            hander.sendMessage(msg);
        }
    }

    public Bitmap loadBitmapFromView(ImageView preview, Rect rect) {

    	// Renders the whole view at its current size, then copies out rect; rect must lie inside
    	// the view and have positive width and height, or createBitmap throws. The full-size
    	// bitmap is recycled once the copy exists.
    	Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		preview.layout(0, 0, preview.getWidth(), preview.getHeight());
		preview.draw(canvas);

		Bitmap half = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());

		bitmap.recycle();

        return half;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Crop mode draws the shading, the optional guidelines, the border and then the corners on
        // top; freehand mode draws only the current stroke.
        super.onDraw(canvas);

        if (this.bCropAction) {
            drawBackground(canvas, mBitmapRect);

            if (showGuidelines()) {
                if ((mGuidelines == GUIDELINES_ON) || ((mGuidelines == GUIDELINES_ON_TOUCH) && (mPressedHandle != null))) {
                    drawRuleOfThirdsGuidelines(canvas);
                }
            }

            canvas.drawRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate(), mBorderPaint);

            drawCorners(canvas);
        } else {
            canvas.drawPath(mPath, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the crop window for the new size; this dereferences mBitmapRect, so
        // setBitmapRect must have run first.
        initCropWindow(mBitmapRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled view ignores touches and lets them pass to other views.
        if (!isEnabled()) {
            return false;
        }

        if (this.bCropAction) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onActionDown(event.getX(), event.getY());
                    return true;

                case MotionEvent.ACTION_MOVE:
                    onActionMove(event.getX(), event.getY());
                    // While a handle is dragged the parent is told not to intercept, so a
                    // scrolling container does not take over the gesture; it is released again on
                    // up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    onActionUp();
                    return true;

                default:
                    return false;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    touch_move(event.getX(), event.getY());
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    touch_up();
                    // touch_up has already handed the builder to the worker thread, so clearing
                    // the path here only affects what is drawn.
                    drawerReset();
                    break;

                default: {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reset crop window to initial rectangle.
     */
    public void resetCropOverlayView() {
        // Does nothing until the window has been initialized once.
        if (initializedCropWindow) {
            initCropWindow(mBitmapRect);
            invalidate();
        }
    }

    /**
     * Set the initial attribute values.
     */
    public void setInitialAttributeValues(int guidelines, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY) {

        // Fields are assigned as each check passes, so an invalid aspectRatioY throws after the
        // guidelines, the fixed flag and X have been changed. The crop window is not rebuilt here.
        if ((guidelines < 0) || (guidelines > 2)) {
            throw new IllegalArgumentException("Guideline value must be set between 0 and 2. See documentation.");
        } else {
            mGuidelines = guidelines;
        }

        mFixAspectRatio = fixAspectRatio;

        if (aspectRatioX <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        } else {
            mAspectRatioX = aspectRatioX;
            mTargetAspectRatio = ((float) mAspectRatioX) / mAspectRatioY;
        }

        if (aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        } else {
            mAspectRatioY = aspectRatioY;
            mTargetAspectRatio = ((float) mAspectRatioX) / mAspectRatioY;
        }
    }

    public void setAspectRatioX(int aspectRatioX) {
        // Rejecting zero also prevents a division by zero in setAspectRatioY's ratio; an accepted
        // value rebuilds an initialized window at once.
        if (aspectRatioX <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        } else {
            mAspectRatioX = aspectRatioX;
            mTargetAspectRatio = ((float) mAspectRatioX) / mAspectRatioY;

            if (initializedCropWindow) {
                initCropWindow(mBitmapRect);
                invalidate();
            }
        }
    }

    public void setAspectRatioY(int aspectRatioY) {
        if (aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        } else {
            mAspectRatioY = aspectRatioY;
            mTargetAspectRatio = ((float) mAspectRatioX) / mAspectRatioY;

            if (initializedCropWindow) {
                initCropWindow(mBitmapRect);
                invalidate();
            }
        }
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        // Switching between fixed and free ratio rebuilds the window, which discards any handle
        // adjustments the user made.
        mFixAspectRatio = fixAspectRatio;

        if (initializedCropWindow) {
            initCropWindow(mBitmapRect);
            invalidate();
        }
    }

    /**
     * Sets the rectangle of the image which will be displayed with the cropping rectangle.
     */
    public void setBitmapRect(Rect bitmapRect) {
        // Keeps the caller's Rect object itself and lays out the window for it at once.
        mBitmapRect = bitmapRect;
        initCropWindow(mBitmapRect);
    }

    /**
     * Sets guidelines to be on or off. Accepted values are OFF(0), ON_TOUCH(1), and
     * ON(2).
     */
    public void setGuidelines(int guidelines) {
        if ((guidelines < 0) || (guidelines > 2)) {
            throw new IllegalArgumentException("Guideline value must be set between 0 and 2. See documentation.");
        } else {
            // Even a change of guideline mode rebuilds the window and discards the user's
            // adjustments.
            mGuidelines = guidelines;

            if (initializedCropWindow) {
                initCropWindow(mBitmapRect);
                invalidate();
            }
        }
    }

    public void setCropAction(boolean Action) {
        // Redraws immediately, so the display switches between the crop overlay and the freehand
        // stroke.
        this.bCropAction = Action;
        invalidate();
    }

    public void setHandler(Handler msg, ImageView preview) {
        // Both must be set before a freehand gesture ends: the handler receives the results and
        // the image view is the source of the snapshot.
        this.hander = msg;
        this.imageView = preview;
    }
}
