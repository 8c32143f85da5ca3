/*
 * Draws an ellipse, or a pie slice of it, in a box whose corner is this view's origin and whose
 * size is radiusX by radiusY. ArcPointDrawView sets up an open slice on a green background and
 * CircleDrawView a full ellipse on a transparent one; the setters then change angles, size and
 * style, and onDraw reads them all. Angles are degrees, clockwise on screen as Canvas.drawArc
 * reads them.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

public class ArcDrawView extends ShapeContainer {
    private boolean        bBorder = true;
    private double         _rotate = 0;
    private double         _startAngle = 0;
    private double         _endAngle = 359;
    private boolean        bStroke = true;
    private boolean        bFill = true;
    private boolean        bClose = true;
    /**
     * Despite the name, the full width of the drawn box, since onDraw's rectangle runs from 0 to
     * radiusX; radiusY likewise.
     */
    private double         radiusX = 300;
    private double         radiusY = 300;

    private int            strokeColor = 0xff000000;
    private int            fillColor = 0xffff0000;
    private int            strokeWidth = 5;

    private Paint          paint = new Paint();

    public ArcDrawView(Context context) {
        super(context);
    }

    /**
     * Sets up an open slice in degrees; the rotation is only stored, while setRotate also turns
     * the view.
     */
    public void ArcPointDrawView(double radiusx, double radiusy, double start_r, double end_r, double rotation) {
        _startAngle = start_r;
        _endAngle = end_r;
        radiusX = radiusx;
        radiusY = radiusy;
        _rotate = rotation;
        bClose = false;

        setBackgroundColor(0xFF00FF00);
    }

    /**
     * Sets up a full ellipse; the angles keep their old values and are ignored while bClose is
     * set.
     */
    public void CircleDrawView(double radiusx, double radiusy, double rotation) {
        radiusX = radiusx;
        radiusY = radiusy;
        _rotate = rotation;
        bClose = true;

        setBackgroundColor(0);
    }

    /**
     * Takes degrees: with radiusX and radiusY 300, 0 gives (300, 150) and 90 gives (150, 300).
     */
    public PointF getAnglePoint(double angle) {
        double  radian = getDegreesFromAngle(angle);
        Log.d("...........", String.format("ANGLE POINT : %f (%f) -> %f %f", angle, radian, _startAngle, _endAngle));
        return getDegreePoint(radian);
    }

    public PointF getDegreePoint(double angle) {
        // Measured from the center of the box onDraw fills, with half its size as the radii, and
        // with y not negated, so positive angles run clockwise on screen: 90 degrees gives
        // (radiusX / 2, radiusY).
        float  x = (float)(radiusX / 2 + radiusX / 2 * Math.cos(angle));
        float  y = (float)(radiusY / 2 + radiusY / 2 * Math.sin(angle));
        return new PointF(x, y);
    }

    public double getDegreesFromAngle(double angle) {
        return ((angle / 180.0) * Math.PI);        // degrees to radians
    }

    public PointF getEndPoint() {
        return getAnglePoint(_endAngle);
    }

    /**
     * Returns the full box height, as radiusY is the drawn height here.
     */
    @Override
    public float getShapeHeight() {
        return (float)radiusY;
    }

    @Override
    public float getShapeWidth() {
        return (float)radiusX;
    }

    public PointF getStartPoint() {
        return getAnglePoint(_startAngle);
    }

    /**
     * Fills, then strokes on top when bBorder is set; a disabled fill or stroke paints with color
     * 0, fully transparent. The stroke is centered on the ellipse edge, so half its width lies
     * outside the 0 to radiusX rectangle.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // arc starts at the smaller angle and sweeps to the larger one
        double  nLarge = (_endAngle < _startAngle) ? _endAngle : _startAngle;
        // The order of the two angles is ignored: start 270 and end 90 draw from 90 for 180
        // degrees, the left half.
        double  nLength = ((_endAngle < _startAngle) ? _startAngle : _endAngle) - nLarge;

        Path drawPath = new Path();

        drawPath.setFillType(Path.FillType.EVEN_ODD);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bFill ? fillColor : 0);

        // Corner at the view origin, so the slice's center is (radiusX / 2, radiusY / 2).
        RectF   rect = new RectF(0, 0, (float)radiusX, (float)radiusY);
        if(bClose) {
            canvas.drawArc(rect,
                           0,
                           360,
                           true,
                           paint);
        } else {
            canvas.drawArc(rect,
                           (float)nLarge,
                           (float)nLength,
                           true,
                           paint);
        }

        if(bBorder) {
            paint.setColor(bStroke ? strokeColor : 0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);

            if(bClose) {
                canvas.drawArc(rect,
                               0,
                               360,
                               true,
                               paint);
            } else {
                canvas.drawArc(rect,
                               (float)nLarge,
                               (float)nLength,
                               true,
                               paint);
            }
        }

        drawPath.close();
        Log.d("...........", String.format("DRAW POINT : %f %f -> %f %f %f %f -> %f %f", nLarge, nLength, rect.left, rect.top, rect.right, rect.bottom, radiusX, radiusY));
    }

    public void setBorder(boolean border) {
        bBorder = border;
    }

    public void setClosePath(boolean close) {
        bClose = close;
    }

    /**
     * Converts radians to the degrees the field holds.
     */
    public void setEndRadian(double angle) {
        _endAngle = Math.toDegrees(angle);
    }
    public void setEndRadio(float angle) {
        _endAngle = angle;
        Log.d("........", String.format("END RADIO : %f", angle));
    }

    public void setFill(boolean fill) {
        bFill = fill;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setRadiusX(double radiusx) {
        radiusX = radiusx;
        Log.d("........", String.format("WIDTH : %f", radiusX));
    }

    public void setRadiusY(double radiusy) {
        radiusY = radiusy;
        Log.d("........", String.format("HEIGHT : %f", radiusY));
    }

    /**
     * Also turns the view about its pivot, so the drawn slice rotates with it.
     */
    public void setRotate(float value) {
        _rotate = (double)value;
        setRotation(value);
        Log.d("...........", String.format("setRotate : %f %f -> %f %f", _rotate, value, _startAngle, _endAngle));
    }

    public void setStartRadian(double angle) {
        _startAngle = Math.toDegrees(angle);
    }

    /**
     * Stores degrees as given, while setStartRadian converts from radians.
     */
    public void setStartRadio(float angle) {
        _startAngle = angle;
        Log.d("........", String.format("START RADIO : %f", angle));
    }

    public void setStroke(boolean stroke) {
        bStroke = stroke;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(int size) {
        strokeWidth = size;
    }
}
