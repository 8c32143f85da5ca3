/*
 * Hosts three editable shape views, a polygon, a line and an arc, stacked full-size in one frame
 * layout. onViewCreated finds the frame, then onActivityCreated builds each view from the screen
 * size and adds it, and the three selector methods make exactly one of them visible. Callers
 * change styling through setColor, or through optionHandler, which decodes a Message: what picks
 * the shape, arg1 picks the property, and obj carries the new value in a ShapeOptions. The polygon
 * is rebuilt from scratch whenever its point count changes, and the description methods read text
 * or JSON back from the chosen view.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class ShapeDrawerFragment extends Fragment {
    private androidx.appcompat.app.ActionBar actionBar;
    private Menu _menu;

    private FrameLayout mainLayout;

    /**
     * Point group laid over polygonView; addLine replaces both together, so these two fields must
     * always refer to a matching pair.
     */
    private ControlPointGroup polygon;
    private PolygonView2 polygonView;

    private ArcControlView circleView;
    private LineShapeView lineView;

    private static  final int DEFAULT_TOOLBAR_HEIGHT = 56;
    /**
     * Process-wide cache of the toolbar height in pixels; -1 means not yet computed, and any value
     * above zero is returned without reading resources again.
     */
    private static int toolBarHeight = -1;

    /**
     * Each selector sets all three views, because they overlap full-size in mainLayout and only
     * the chosen one should show.
     */
    public void circleSelector () {
        lineView.setVisibility(View.INVISIBLE);
        polygonView.setVisibility(View.INVISIBLE);
        circleView.setVisibility(View.VISIBLE);
    }

    public void lineSelector () {
        lineView.setVisibility(View.VISIBLE);
        polygonView.setVisibility(View.INVISIBLE);
        circleView.setVisibility(View.INVISIBLE);
    }

    public void ploygonSelector () {
        lineView.setVisibility(View.INVISIBLE);
        polygonView.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, but each new view hierarchy
        // gets its own shape views built with the current context.
        setRetainInstance(true);

        // Runs after onViewCreated, so mainLayout is already found; the polygon starts with five
        // points and is left visible, while the circle and line views are hidden once added.
        InitialPolygonLoad(5);
        InitialCircleLoad();
        InitialLineLoad();
    }

    /**
     * Adding 0.5 makes a later int cast round to the nearest pixel: 56 dp at density 2.625 gives
     * 147.5, which casts to 147.
     */
    public static float convertDpToPixel(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density + 0.5f;
    }

    public static int getToolBarHeight(Context context) {
        // Returns the cached value only when it is positive, so a zero result is worked out again
        // on the next call.
        if (toolBarHeight > 0) return toolBarHeight;
        Resources resources = context.getResources();
        // Looks up the platform's action bar size dimension by name; if the lookup returns 0 the
        // 56 dp default is used instead.
        int result = resources.getIdentifier("action_bar_size", "dimen", "android");
        if (result > 0) {
            toolBarHeight = resources.getDimensionPixelSize(result);
        } else {
            toolBarHeight = (int)convertDpToPixel(context, DEFAULT_TOOLBAR_HEIGHT);
        }
        return toolBarHeight;
    }

    /**
     * Usable drawing area is the full display size minus twice the toolbar height, e.g. a 1080 by
     * 1920 display with a 147 px toolbar gives (1080, 1626). Needs the fragment attached to an
     * activity, since it goes through getActivity.
     */
    public PointF getScreenSize () {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int actionBarHeight = getToolBarHeight(getContext());
        int height = size.y - (actionBarHeight * 2);
        float width = size.x;
        return new PointF(width, height);
    }

    private void InitialCircleLoad () {
        RectF bound = new RectF(0, 0, mainLayout.getWidth(), mainLayout.getHeight());
        circleView = new ArcControlView(getContext());
        circleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        circleView.setBackgroundColor(Color.TRANSPARENT);

        circleView.setBorder(true);
        PointF size = getScreenSize();
        // Centers the arc on the middle of the usable area, the same center the line and polygon
        // use.
        PointF p = new PointF(size.x / 2, size.y / 2);
        circleView.ArcPointDrawView(p, 300.0, 300.0, 0.0, 359.0);
        circleView.setPoint(circleView.getStartPoint());
        mainLayout.addView(circleView);
        // The view stays in the hierarchy while hidden, so circleSelector can show it later
        // without rebuilding.
        circleView.setVisibility(View.INVISIBLE);
    }

    private void InitialLineLoad () {
        RectF bound = new RectF(0, 0, mainLayout.getWidth(), mainLayout.getHeight());
        lineView = new LineShapeView(getContext());
        lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lineView.setBackgroundColor(Color.TRANSPARENT);

        lineView.setBorder(true);
        PointF size = getScreenSize();
        // A horizontal line across the middle half: for a (1080, 1626) area it runs from (270,
        // 813) to (810, 813) with center (540, 813).
        PointF start = new PointF(size.x/4, size.y/2);
        PointF end = new PointF(size.x - size.x/4, size.y/2);
        lineView.setLine(start, end);
        lineView.setCenter(new PointF(size.x/2, size.y/2));
        mainLayout.addView(lineView);
        lineView.setVisibility(View.INVISIBLE);
    }

    private void InitialPolygonLoad (int lineCount) {
        RectF bound = new RectF(0, 0, mainLayout.getWidth(), mainLayout.getHeight());

        polygonView = new PolygonView2(getContext());
        polygonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        polygonView.setBackgroundColor(Color.TRANSPARENT);
        polygonView.setBorder(true);
        polygon = new ControlPointGroup(polygonView);

        // The view is attached before any control points exist; the finished group is handed to it
        // only at addPolygon below, after all points are added.
        mainLayout.addView(polygonView);

        PointF size = getScreenSize();
        float w = size.x * 0.5f;
        float h = size.y * 0.5f;
        Log.d("........", String.format("LAYOUT : %f %f", w, h));

        // place the control points on a circle around the screen center
        for (int i = 0; i < lineCount; i++) {
            // Radius is three quarters of the half-width, e.g. 405 px when w is 540, so the points
            // stay inside the horizontal bounds.
            float r = w * 3 / 4;
            ControlPointView p = new ControlPointView(polygonView.getContext());
            // Control point handles are a fixed 64 by 64 pixels, not scaled by density.
            p.setLayoutParams(new ViewGroup.LayoutParams(64, 64));

            // i runs from 0 to lineCount exclusive, so the points are evenly spaced without
            // repeating the first one. A lineCount of 0 would give infinite or NaN angles.
            float theta = i * (float)((Math.PI * 2.0) / lineCount);
            // Sine gives x and cosine gives y, so with y growing downward the first point sits
            // straight below the center. For five points, w 540, h 813 and r 405: i=0 gives (540,
            // 1218), i=1 at 72 degrees gives about (925.2, 938.1).
            float x = r * (float)Math.sin(theta) + w;
            float y = r * (float)Math.cos(theta) + h;

            Log.d("........", String.format("LAYOUT CENTER : %f %f", x, y));
            p.center = new PointF(x, y);
            polygon.addControlPoint(p);
        }
        // The center handle gets the same 64 pixel size as the corner handles.
        polygon.centerPointView.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        polygonView.addPolygon(polygon);
    }

    /**
     * Computes the same evenly spaced points as InitialPolygonLoad and appends them to the current
     * group, without clearing it first, recreating polygonView or calling addPolygon.
     */
    private void UpdatePolygonLoad (int lineCount) {
        RectF bound = new RectF(0, 0, mainLayout.getWidth(), mainLayout.getHeight());

        PointF size = getScreenSize();
        float w = size.x * 0.5f;
        float h = size.y * 0.5f;
        Log.d("........", String.format("LAYOUT : %f %f", w, h));

        for (int i = 0; i < lineCount; i++) {
            float r = w * 3 / 4;
            ControlPointView p = new ControlPointView(polygonView.getContext());
            p.setLayoutParams(new ViewGroup.LayoutParams(64, 64));

            float theta = i * (float)((Math.PI * 2.0) / lineCount);
            float x = r * (float)Math.sin(theta) + w;
            float y = r * (float)Math.cos(theta) + h;

            Log.d("........", String.format("LAYOUT CENTER : %f %f", x, y));
            p.center = new PointF(x, y);
            polygon.addControlPoint(p);
        }
        polygon.centerPointView.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
    }

    /**
     * addCount is a signed change to the polygon's point count, so a negative value removes
     * points.
     */
    public void addLine (int addCount) {
        int currentPoint = polygon.getLineCount();
        int updatePoint = currentPoint + addCount;

        Log.d(".........", String.format("POLYGON : %d %d %d", currentPoint, updatePoint, addCount));
        // Keeps at least three points: from 5, an addCount of -3 gives 2 and is ignored, while -2
        // gives 3 and is applied.
        if (updatePoint <= 2) return;

        // An addCount of 0 leaves the count unchanged and skips the rebuild.
        if (currentPoint != updatePoint) {
            // Teardown order: unlink the group from its view, empty the group, then take the view
            // out of the frame before a fresh pair is built.
            polygonView.removePolygon(polygon);
            polygon.clear();
            mainLayout.removeView(polygonView);
            // Creates a new PolygonView2 and ControlPointGroup with default styling and default
            // visibility; stroke, fill and rotate values set on the old view are not copied across
            // here.
            InitialPolygonLoad(updatePoint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned root
        // itself.
        View rootView = inflater.inflate(
                R.layout.with_shape_drawer_layout, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            WorkgroupParcelable item = (WorkgroupParcelable) arguments.getParcelable("bundle");
        }
        Log.d(".....", String.format("CLOUDBOARD PATHNAME SAVPATH %s", "START"));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before onActivityCreated, because the shape loaders add their views to the
        // frame found here.
        Initial(view);
    }

    private void Initial (View view) {
        mainLayout = ((FrameLayout) view.findViewById(WithNoteResourceIds.content_frame));
    }

    /**
     * target is matched against STROKE_COLOR or FILL_COLOR; any other target changes no color but
     * still redraws the chosen view, and an unknown shapeType does nothing.
     */
    public void setColor (int shapeType, int target, int color) {
        if (shapeType == ShapeOptions.SHAPE_LINE_TYPE) {
            if (target == ShapeOptions.STROKE_COLOR) {
                lineView.setStrokeColor(color);
            }
            else if (target == ShapeOptions.FILL_COLOR) {
                lineView.setFillColor(color);
            }
            lineView.invalidate();
        } else if (shapeType == ShapeOptions.SHAPE_POLYGON_TYPE) {
            if (target == ShapeOptions.STROKE_COLOR) {
                polygonView.setStrokeColor(color);
            }
            else if (target == ShapeOptions.FILL_COLOR) {
                polygonView.setFillColor(color);
            }
            polygonView.invalidate();
        } else if (shapeType == ShapeOptions.SHAPE_CIRCLE_TYPE) {
            if (target == ShapeOptions.STROKE_COLOR) {
                circleView.setStrokeColor(color);
            }
            else if (target == ShapeOptions.FILL_COLOR) {
                circleView.setFillColor(color);
            }
            circleView.invalidate();
        }
    }

    /**
     * what selects the shape view and arg1 the property, whose value is read from the ShapeOptions
     * in obj; an arg1 with no matching branch only redraws the view.
     */
    public void optionHandler (Message message) {
        ShapeOptions option;

        if (message.what == ShapeOptions.SHAPE_LINE_TYPE) {
            // obj must be a ShapeOptions whenever what matches a shape type, or this cast throws
            // ClassCastException.
            option = (ShapeOptions)message.obj;
            if (message.arg1 == ShapeOptions.STROKE_SELECT) {
                lineView.setStroke(option.strokeUsed);
            } else if (message.arg1 == ShapeOptions.STROKE_COLOR) {
                lineView.setStrokeColor(option.strokeColor);
            } else if (message.arg1 == ShapeOptions.STROKE_WIDTH) {
                lineView.setStrokeWidth(option.strokeWidth);
            } else if (message.arg1 == ShapeOptions.FILL_SELECT) {
                lineView.setFill(option.fillUsed);
            } else if (message.arg1 == ShapeOptions.FILL_COLOR) {
                lineView.setFillColor(option.fillColor);
            } else if (message.arg1 == ShapeOptions.PATH_CLOSE_SELECT) {

            } else if (message.arg1 == ShapeOptions.LINE_COUNT_SELECT) {

            } else if (message.arg1 == ShapeOptions.ROTATE_SELECT) {
                lineView.setRotate(option.rotate);
            } else if (message.arg1 == ShapeOptions.START_ANGLE_SELECT) {

            } else if (message.arg1 == ShapeOptions.END_ANGLE_SELECT) {

            } else if (message.arg1 == ShapeOptions.WIDTH_SELECT) {
                lineView.setWidth(option.width);
            } else if (message.arg1 == ShapeOptions.HEIGHT_SELECT) {
                lineView.setHeight(option.height);
            }
            lineView.invalidate();
        } else if (message.what == ShapeOptions.SHAPE_POLYGON_TYPE) {
            option = (ShapeOptions)message.obj;
            if (message.arg1 == ShapeOptions.STROKE_SELECT) {
                polygonView.setStroke(option.strokeUsed);
            } else if (message.arg1 == ShapeOptions.STROKE_COLOR) {
                polygonView.setStrokeColor(option.strokeColor);
            } else if (message.arg1 == ShapeOptions.STROKE_WIDTH) {
                polygonView.setStrokeWidth(option.strokeWidth);
            } else if (message.arg1 == ShapeOptions.FILL_SELECT) {
                polygonView.setFill(option.fillUsed);
            } else if (message.arg1 == ShapeOptions.FILL_COLOR) {
                polygonView.setFillColor(option.fillColor);
            } else if (message.arg1 == ShapeOptions.PATH_CLOSE_SELECT) {

            } else if (message.arg1 == ShapeOptions.LINE_COUNT_SELECT) {
                // For point count the change comes from arg2, not from the options object, and is
                // passed to addLine as a signed delta.
                addLine(message.arg2);
            } else if (message.arg1 == ShapeOptions.ROTATE_SELECT) {
                polygonView.setRotate(option.rotate);
            } else if (message.arg1 == ShapeOptions.START_ANGLE_SELECT) {

            } else if (message.arg1 == ShapeOptions.END_ANGLE_SELECT) {

            } else if (message.arg1 == ShapeOptions.WIDTH_SELECT) {
                polygonView.setWidth(option.width);
            } else if (message.arg1 == ShapeOptions.HEIGHT_SELECT) {
                polygonView.setHeight(option.height);
            }
            // Reads the field after any rebuild, so after addLine this redraws the new polygon
            // view.
            polygonView.invalidate();
        } else if (message.what == ShapeOptions.SHAPE_CIRCLE_TYPE) {
            option = (ShapeOptions)message.obj;
            if (message.arg1 == ShapeOptions.STROKE_SELECT) {
                circleView.setStroke(option.strokeUsed);
            } else if (message.arg1 == ShapeOptions.STROKE_COLOR) {
                circleView.setStrokeColor(option.strokeColor);
            } else if (message.arg1 == ShapeOptions.STROKE_WIDTH) {
                circleView.setStrokeWidth(option.strokeWidth);
            } else if (message.arg1 == ShapeOptions.FILL_SELECT) {
                circleView.setFill(option.fillUsed);
            } else if (message.arg1 == ShapeOptions.FILL_COLOR) {
                circleView.setFillColor(option.fillColor);
            } else if (message.arg1 == ShapeOptions.PATH_CLOSE_SELECT) {
                // Only the circle branch acts on close path and on start and end angles; the line
                // and polygon branches leave those codes empty.
                circleView.setClosePath(option.closePathUsed);
            } else if (message.arg1 == ShapeOptions.LINE_COUNT_SELECT) {

            } else if (message.arg1 == ShapeOptions.ROTATE_SELECT) {
                circleView.setRotate(option.rotate);
            } else if (message.arg1 == ShapeOptions.START_ANGLE_SELECT) {
                circleView.setStartRadio(option.startAngle);
            } else if (message.arg1 == ShapeOptions.END_ANGLE_SELECT) {
                circleView.setEndRadio(option.endAngle);
            } else if (message.arg1 == ShapeOptions.WIDTH_SELECT) {
                circleView.setWidth(option.width);
            } else if (message.arg1 == ShapeOptions.HEIGHT_SELECT) {
                circleView.setHeight(option.height);
            }
            circleView.invalidate();
        }
    }

    public String getDescription (int shapeType) {
        // Returns the empty string when shapeType matches none of the three shape types.
        String ret = "";

        Log.d(".........", String.format("CONTENT : %d", shapeType));
        if (shapeType == ShapeOptions.SHAPE_LINE_TYPE) {
            Log.d(".........", String.format("CONTENT : %d", shapeType));
            ret = lineView.getDescription();
        } else if (shapeType == ShapeOptions.SHAPE_POLYGON_TYPE) {
            Log.d(".........", String.format("CONTENT : %d", shapeType));
            if (polygon.centerPointView == null) Log.d(".........", String.format("CONTENT : %d", shapeType));
            if (polygon.centerPointView.center== null) Log.d(".........", String.format("CONTENT : %d", shapeType));
            Log.d(".........", String.format("CONTENT : %f %f", polygon.centerPointView.center.x, polygon.centerPointView.center.y));
            // The polygon description is built around the center handle's position.
            ret = polygonView.getDescription(polygon.centerPointView.center);
        } else if (shapeType == ShapeOptions.SHAPE_CIRCLE_TYPE) {
            ret = circleView.getDescription();
        }
        return ret;
    }

    public String getJsonDescription (int shapeType) {
        String ret = "";

        Log.d(".........", String.format("CONTENT : %d", shapeType));
        if (shapeType == ShapeOptions.SHAPE_LINE_TYPE) {
            // Reads the polygon's center for logging in this branch too, so the polygon must
            // already be built before a line description is requested.
            Log.d(".........", String.format("CONTENT : %f %f", polygon.centerPointView.center.x, polygon.centerPointView.center.y));
            ret = lineView.getJsonDescription();
        } else if (shapeType == ShapeOptions.SHAPE_POLYGON_TYPE) {
            Log.d(".........", String.format("CONTENT : %f %f", polygon.centerPointView.center.x, polygon.centerPointView.center.y));
            ret = polygonView.getJsonDescription(polygon.centerPointView.center);
        } else if (shapeType == ShapeOptions.SHAPE_CIRCLE_TYPE) {
            ret = circleView.getJsonDescription();
        }
        return ret;
    }
}
