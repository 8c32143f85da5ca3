/*
 * Shows an ellipse or a pie slice of it around a center point, with a child handle the user drags
 * to set the slice's start angle. The handle's Handler messages feed getArcPosition, which turns a
 * touch position into an angle and redraws. onDraw reads the angle, radius and style fields, and
 * getSaveImage and getScryptJson export them as SVG and JSON text. Stored angles are clockwise
 * degrees as Canvas.drawArc reads them, while getAnglePoint measures counter-clockwise, hence the
 * 360 minus angle conversions.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

public class ArcControlView extends FrameLayout {
    private boolean        bBorder = true;
    private double         _rotate = 0;
    private double         _startAngle = 0;
    private double         _endAngle = 359;
    private boolean        bStroke = true;
    private boolean        bFill = true;
    private boolean        bClose = true;
    private double         radiusX = 300;
    private double         radiusY = 300;
    /**
     * Set only by ArcPointDrawView, which must run before drawing, exporting or placing the
     * handle, since all of them read it; the PointF is kept, not copied.
     */
    private PointF         _center;

    private int            strokeColor = 0xff000000;
    private int            fillColor = 0xffff0000;
    private int            strokeWidth = 5;

    private Paint          paint = new Paint();

    /**
     * Null until setPoint creates it, so setClosePath needs a prior setPoint.
     */
    private ControlPointView controlPoint;

    public ArcControlView(Context context) {
        super(context);
    }

    /**
     * Converts a touch position into the start angle and snaps the handle to the rim at that
     * angle.
     */
    private void getArcPosition(int x, int y) {
        double  rad = 1.5707963267948966 - Math.atan2(x - _center.x, y - _center.y);
        // π/2 minus atan2(dx, dy) is the point's screen angle, clockwise from the right; 360 minus
        // its degrees, mod 360, is the counter-clockwise angle getAnglePoint takes. A point
        // straight below gives 90, so 270.
        double  result = Math.abs(180.0000 * rad / Math.PI - 360) % 360;

        Log.d("...........", String.format("ARC POINT : %f -> %d %d -> %d %d -> %f %f", rad, (int)_center.x, (int)_center.y, x, y, result, _endAngle));

        PointF  pt;
        pt = getAnglePoint(result);
        setPoint(pt);
        // Back to clockwise for onDraw, so that point stores 90; a point straight right gives 0
        // here and a start of 360.
        _startAngle = (360 - result);
    }

    /**
     * Treats arg1 and arg2 as the touch x and y; invalidate redraws because getArcPosition only
     * changes fields and the handle.
     */
    Handler callback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getArcPosition(msg.arg1, msg.arg2);
            invalidate();
        }
    };

    /**
     * Sets the geometry despite its constructor-like name; the handle appears only after a later
     * setPoint, setStartRadio, setWidth or setHeight.
     */
    public void ArcPointDrawView(PointF  center, double  radiusx, double radiusy, double start_r, double end_r) {
        _center = center;
        _startAngle = start_r;
        _endAngle = end_r;
        radiusX = radiusx;
        radiusY = radiusy;
    }

    /**
     * Degrees, counter-clockwise: with center (400, 400) and radii 300, 90 gives (400, 100).
     */
    public PointF getAnglePoint(double angle) {
        double  radian = getDegreesFromAngle(angle);
        Log.d("...........", String.format("ANGLE POINT : %f (%f) -> %f %f", angle, radian, _startAngle, _endAngle));
        return getDegreePoint(radian);
    }

    /**
     * Takes radians; y subtracts the sine because screen y grows downward.
     */
    public PointF getDegreePoint(double angle) {
        float  x = (float)(_center.x + radiusX * Math.cos(angle));
        float  y = (float)(_center.y - radiusY * Math.sin(angle));
        return new PointF(x, y);
    }

    public double getDegreesFromAngle(double angle) {
        return ((angle / 180.0) * Math.PI);        // degrees to radians
    }

    public String getDescription() {
        return getSaveImage(1, _center.x, _center.y);
    }

    public PointF getEndPoint() {
        return getAnglePoint(_endAngle);
    }

    public String getJsonDescription() {
        return getScryptJson(1, _center.x, _center.y);
    }

    /**
     * The box is the ellipse's bounds plus 2 px per side, so radii 300 and 200 give 604 by 404.
     * Colors keep only their RGB bits: 0xffff0000 becomes #FF0000.
     */
    public String getSaveImage(int index, float x, float y) {
        StringBuilder sb = new StringBuilder(1024);
        int           lwidth = (int)Math.round((radiusX + 2) * 2);
        int           lheight = (int)Math.round((radiusY + 2) * 2);
        sb.append("<?xml version=\"1.0\"?>");
        sb.append(String.format("<svg viewBox=\"0 0 %d %d\" preserveAspectRatio=\"xMidYMid meet\" width=\"%d\" height=\"%d\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\">", lwidth, lheight, lwidth, lheight));
        sb.append("<g class=\"layer\">");
        sb.append(String.format("<title>Layer %d</title>", index));
        if (bClose) {
            // Locale.US keeps a dot as the decimal mark in the %f numbers.
            sb.append(String.format(Locale.US, "<ellipse cx=\"%f\" cy=\"%f\" fill=\"%s\" id=\"svg_3\" rx=\"%d\" ry=\"%d\" stroke=\"%s\" stroke-dasharray=\"null\" stroke-linecap=\"null\" stroke-linejoin=\"null\" stroke-width=\"%d\"/>",
                                          radiusX + 2, radiusY + 2, String.format("#%06X", (0xFFFFFF & fillColor)), (int)radiusX, (int)radiusY, String.format("#%06X", (0xFFFFFF & strokeColor)), strokeWidth));
        } else {
            // onDraw's angles run clockwise, so both ends are mirrored as in setStartRadio and the
            // path runs from the end back to the start, covering the same part drawn on screen.
            PointF  pt1 = getAnglePoint(360 - _endAngle);
            PointF  pt2 = getAnglePoint(360 - _startAngle);
            // pt1 sits at the end angle and pt2 at the start. With the end larger the arc runs
            // counter-clockwise (sweep 0) back to the start and is large past 180 degrees;
            // otherwise it runs clockwise (sweep 1). Start 30 and end 300 give large 1, sweep 0.
            double  ang_d = _endAngle - _startAngle;
            int     nLarge = 0;
            int     bSweep = 0;

            if (_endAngle > _startAngle) {
                if (ang_d > 180) {
                    bSweep = 0;
                    nLarge = 1;
                }
            } else {
                // Start 300 and end 30 give a span of -270, so this test fails and both flags
                // become 1.
                if (-ang_d < 180) {
                    bSweep = 1;
                    nLarge = 0;
                } else {
                    bSweep = 1;
                    nLarge = 1;
                }
            }
            // Coordinates shift by center minus radius so the ellipse's top-left is the origin;
            // after the arc, lines go to the center (radiusX, radiusY) and back to pt1, closing
            // the slice.
            sb.append(String.format(Locale.US, "<path d=\"M%f,%f A%d,%d %d %d,%d %f,%f L%f,%f L%f,%f\" fill=\"%s\" stroke=\"%s\" stroke-width=\"%d\" />",
                                            pt1.x - (_center.x - radiusX),
                                            pt1.y - (_center.y - radiusY),
                                            (int)radiusX,
                                            (int)radiusY,
                                            (int)_rotate,
                                            nLarge,
                                            bSweep,
                                            pt2.x - (_center.x - radiusX),
                                            pt2.y - (_center.y - radiusY),
                                            radiusX,
                                            radiusY,
                                            pt1.x - (_center.x - radiusX),
                                            pt1.y - (_center.y - radiusY),
                                            String.format("#%06X", 0xFFFFFF & fillColor),
                                            String.format("#%06X", 0xFFFFFF & strokeColor),
                                            strokeWidth));
        }

        sb.append("</g>");
        sb.append("</svg>");
        return sb.toString();
    }

    /**
     * A full ellipse lists its radii under circle; an open arc lists radii, start, end and
     * rotation as truncated integers, such as 300,300,30,300,0. Width and height are twice each
     * radius, rounded, so 600 for 300.
     */
    public String getScryptJson(int index, float x, float y) {
        StringBuilder sb = new StringBuilder(1024);
        if (bClose) {
            sb.append(String.format(Locale.US, "{ \"name\":\"ellipse\", \"circle\":\"%f,%f\", \"fill\":\"%s\", \"stroke\":\"%s\", \"stroke-width\":%d",
                                        radiusX,
                                        radiusY,
                                        String.format("#%06X", (0xFFFFFF & fillColor)),
                                        String.format("#%06X", (0xFFFFFF & strokeColor)),
                                        strokeWidth));
        } else {
            sb.append(String.format("{ \"name\":\"path\", \"arc\":\"%d,%d,%d,%d,%d\", \"fill\":\"%s\", \"stroke\":\"%s\", \"stroke-width\":%d",
                                        (int)radiusX,
                                        (int)radiusY,
                                        (int)_startAngle,
                                        (int)_endAngle,
                                        (int)_rotate,
                                        String.format("#%06X", (0xFFFFFF & fillColor)),
                                        String.format("#%06X", (0xFFFFFF & strokeColor)),
                                        strokeWidth));
        }

        sb.append(String.format(", \"width\":%d, \"height\":%d }", (int)Math.round(radiusX * 2), (int)Math.round(radiusY * 2)));
        return sb.toString();
    }

    /**
     * Copies style fields only; angles, radii, rotation and bBorder are left out.
     */
    public ShapeOptions getShapeFigure() {
        ShapeOptions  shape = new ShapeOptions();

        shape.strokeUsed = bStroke;
        shape.fillUsed = bFill;
        shape.closePathUsed = bClose;
        shape.strokeColor = strokeColor;
        shape.fillColor = fillColor;
        shape.strokeWidth = strokeWidth;

        return shape;
    }

    public float getShapeHeight() {
        return (float)radiusY;
    }

    public float getShapeWidth() {
        return (float)radiusX;
    }

    public PointF getStartPoint() {
        return getAnglePoint(_startAngle);
    }

    /**
     * Fills, then strokes on top when bBorder is set. drawArc angles run clockwise from the right,
     * and useCenter true joins the arc ends to the center. A disabled fill or stroke paints with
     * color 0, fully transparent, instead of being skipped.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // arc starts at the smaller angle and sweeps to the larger one
        double  nLarge = (_endAngle < _startAngle) ? _endAngle : _startAngle;
        // Start 300 and end 30 give 30 and a sweep of 270, the same wedge as start 30 and end 300.
        double  nLength = ((_endAngle < _startAngle) ? _startAngle : _endAngle) - nLarge;

        Path drawPath = new Path();

        drawPath.setFillType(Path.FillType.EVEN_ODD);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bFill ? fillColor : 0);

        RectF   rect = new RectF((float)(_center.x - radiusX), (float)(_center.y - radiusY), _center.x + (float)radiusX,  _center.y + (float)radiusY);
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
        Log.d("...........", String.format("DRAW POINT : %f %f -> %f %f %f %f -> %f %f %f %f", nLarge, nLength, rect.left, rect.top, rect.right, rect.bottom, _center.x, _center.y, radiusX, radiusY));
    }

    public void setBorder(boolean border) {
        bBorder = border;
    }

    /**
     * A full ellipse has no start angle to drag, so its handle is hidden.
     */
    public void setClosePath(boolean close) {
        bClose = close;
        controlPoint.setVisibility(bClose ? INVISIBLE : VISIBLE);
    }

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

    /**
     * Moves the handle to the rim point getAnglePoint gives for the end angle at the new radius.
     */
    public void setHeight(float value) {
        setRadiusY((double)value);
        setPoint(getAnglePoint(_endAngle));
    }

    /**
     * The 64 by 64 handle is created and added once, with callback so its messages reach
     * getArcPosition; later calls only move it and set its visibility from bClose.
     */
    public void setPoint(PointF pt) {
        if (controlPoint == null) {
            controlPoint = new ControlPointView(getContext());
            controlPoint.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
            controlPoint.setCallback(callback);
            controlPoint.setMoveConfirm(false);
            controlPoint.setBackgroundColor(0xFF00FF00);
            addView(controlPoint);
        }
        controlPoint.setCenter(pt);
        controlPoint.setVisibility(bClose ? INVISIBLE : VISIBLE);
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
     * Turns the whole view, handle included; the value also goes into the open-arc SVG and JSON
     * output.
     */
    public void setRotate(float value) {
        _rotate = (double)value;
        setRotation(value);
        Log.d("...........", String.format("setRotate : %f %f -> %f %f", _rotate, value, _startAngle, _endAngle));
    }

    public void setShapeFigure(ShapeOptions shape) {
        bStroke = shape.strokeUsed;
        bFill = shape.fillUsed;
        bClose = shape.closePathUsed;
        strokeColor = shape.strokeColor;
        fillColor = shape.fillColor;
        strokeWidth = shape.strokeWidth;
    }

    public void setStartRadian(double angle) {
        _startAngle = Math.toDegrees(angle);
    }

    /**
     * Takes a clockwise angle and mirrors it for getAnglePoint: 90, straight down, becomes 270,
     * which with center (400, 400) and radius 300 puts the handle at (400, 700).
     */
    public void setStartRadio(float angle) {
        _startAngle = angle;
        double  angle_1 = 360 - _startAngle;
        PointF  pt = getAnglePoint(angle_1);
        setPoint(pt);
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

    public void setWidth(float value) {
        setRadiusX((double)value);
        setPoint(getAnglePoint(_endAngle));
    }
}
