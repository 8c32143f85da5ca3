package net.velrirel.framework.eboard;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.StringUtils;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ImageUtils;

import org.json.JSONObject;

public class DrawingCanvasLayout extends FrameLayout {

    protected PageDraw pageDrawer;

    protected DrawingCanvas canvasView;					// 판서 화면
    protected FrameLayout contentMainLayout;
    protected DrawerImageView backgroundView;			// 배경화면

    protected Handler commandHandler;
    protected ArrayList<Pair<Path, ShapeDocument>> paths;
    protected int undonePosition = 0;
    protected int redrawPosition = -1;
    public int nDrawingAction = 0;
    protected int nDrawPathCount = 0;
    protected long nDrawingStartPosition = 0, nDrawingDuration = 0;
    protected boolean bLandscape = false;
    private int currentShape = 0;
    private boolean bEditable = false;
    private ShapeDocument selectDraw;
    private Pair<Path, ShapeDocument> mPathDraw;
    private Path mPath;
    private float drawerX, drawerY;
    net.velrirel.framework.eboard.ShapeTouchLayout touchManager = null;
    protected float origWidth, origHeight;
    private int viewWidth, viewHeight;

    private Rect displayRect;

    protected Matrix matrix;
    public float saveScale = 1.0f;
    private float[] matrixValue;

    public float touchScale = 1.0f;
    public float screenScale = 1.0f;
    public float canvasScale = 1.0f;

    protected long drawerDuration = 0;
    protected long drawerStart = 0, drawerEnd = 0;
    protected long drawerPrevious = 0;

    public boolean checkPage() {
        if (nDrawPathCount == 0) return false;
        // Returns false when there are no paths or when the newest entry's mode is 7, 8 or 9.
        int mode = paths.get(nDrawPathCount - 1).second.header.mode;
        if (mode == 7 || mode == 8 || mode == 9) return false;
        return true;
    }

    public void clearItems() {
        // Only at 4352 are entries removed relative to the current position, after which the
        // counts are resynchronised.
        if (nDrawingAction == 4352) {
            removeDrawerItems(paths.size(), getCurrentPosition());
            nDrawPathCount = paths.size();
            undonePosition = nDrawPathCount;
        }
    }

    public void commandEvent(int cmd, int position, int value, Object o) {
        // Without a handler the command is dropped. With one, it is delivered later on the
        // handler's thread.
        if (commandHandler != null) {
            Message msg = commandHandler.obtainMessage();
            msg.what = cmd;
            msg.arg1 = position;
            msg.arg2 = value;
            msg.obj = o;
            commandHandler.sendMessage(msg);
        }
    }

    public void completeDraw() {
        completeDraw(0);
    }

    public void completeDraw(long duration) {
        int pos = 0, total = nDrawPathCount;
        float scale = screenScale;

        Log.d(".........", String.format("COMPLETE DRAW %d %d -> %d", undonePosition, nDrawPathCount, nDrawingDuration));
        // When nothing is undone, or the position is pinned at 100, only mode 11 entries are
        // replayed and the paths are left unchanged.
        if (nDrawPathCount == undonePosition || undonePosition == 100) {
            for (Pair<Path, ShapeDocument> p : paths) {
                if (p.second.header.mode == 11) touchManager.shapeAction(p.second, duration);
            }
            return;
        }
        // duration 설정
        if (nDrawingAction != 4096)
            nDrawingDuration = (duration > 0) ? duration : 24 * 60 * 60 * 1000;
        pos = 0;
        for (Pair<Path, ShapeDocument> p : paths) {
            // At most 100 entries are rebuilt. Entries past that keep their reset-free paths.
            if (pos == 100) break;
            // Every visited path is cleared and rebuilt from its records, scaled by screenScale.
            p.first.reset();

            // 이동 또는 재실행이냐?
            if (p.second.header.mode != 0) {
                // 지우기 - 1, CLEAR
                if (p.second.header.mode == 1) {
                    canvasView.clearCanvas(viewWidth, viewHeight);
                    Log.d(".......", String.format("Mode.CLEAR %d", 6));
                }
                // 이전 실행 - 2, UNDO
                else if (p.second.header.mode == 2) {
                    // Undo and Redo return the new position, which replaces the running counter.
                    pos = Undo(pos, p.second.header.startTime, total);
                }
                // 다시실행 - 3, REDO
                else if (p.second.header.mode == 3) {
                    pos = Redo(pos, p.second.header.startTime, total);
                }
                // 실행취소 - 14, CANCEL
                else if (p.second.header.mode == 14) {
                } else if (p.second.header.mode == 11) {
                    touchManager.shapeAction(p.second, duration);
                } else continue;
            }
            // ONE STEP SHAPE AND DRAWING
            for (ShapeRecord shape : p.second.shapes) {
                // Only record types 0, 1 and 2 change the path. All other types are ignored here.
                switch (shape.type) {
                    case 0:
                        reset_start(shape.startX * scale, shape.startY * scale, p.first);
                        break;
                    case 1:
                        reset_up(p.first);
                        break;
                    case 2:
                        reset_move(shape.startX * scale, shape.startY * scale, p.first);
                        break;
                }
            }
            pos++;
        }
        // The undo position becomes the number of entries actually processed.
        undonePosition = pos;
        canvasView.invalidate();
        Log.d(".........", String.format("COMPLETE DRAW ... %d -> %d", undonePosition, nDrawingDuration));
    }

    public Bitmap defaultBackground() {
        int color;
        if (pageDrawer != null) {
            Log.d("...............", String.format("2defaultBackground: %d", pageDrawer.backgroundColor));
            color = pageDrawer.backgroundColor;
        } else {
            Log.d("...............", String.format("3defaultBackground: %d", 0));
            // Without a page drawer the background is white.
            color = Color.parseColor("#FFFFFF");
        }
        return defaultBackground(color);
    }

    public net.velrirel.framework.Shape.ShapeContainer descriptionToImageView(String text) {
        net.velrirel.framework.Shape.ShapeContainer imageView = new net.velrirel.framework.Shape.ShapeContainer(getContext());
        try {
            // Every key read for the chosen name must exist with the exact boxed type: a width
            // given as 10.0 fails the Integer cast. Any failure, or an unknown name, returns the
            // empty container.
            JSONObject jObject = new JSONObject(text);
            String name = (String) jObject.get("name");
            String stroke = (String) jObject.get("stroke");
            int stroke_width = (Integer) jObject.get("stroke-width");
            int w = ((Integer) jObject.get("width"));
            int h = ((Integer) jObject.get("height"));
            if (StringUtils.isEqualOrBothEmpty(name, "polygon")) {
                String center = (String) jObject.get("center");
                double rotate = (Double) jObject.get("rotate");
                String fill = (String) jObject.get("fill");
                int sides = (Integer) jObject.get("sides");
                ArrayList<PointF> points = new ArrayList<PointF>();
                String line = (String) jObject.get("points");
                for (String token : line.split(" ")) {
                    PointF point = getStringPoint(token);
                    points.add(point);
                }
                Log.d("......", String.format("POINTS : %d", points.size()));
                net.velrirel.framework.Shape.PolygonView polygonView = new net.velrirel.framework.Shape.PolygonView(getContext());
                polygonView.setPoints(points);
                return polygonView;
            } else if (StringUtils.isEqualOrBothEmpty(name, "ellipse")) {
                String points = (String) jObject.get("circle");
                String fill = (String) jObject.get("fill");
                PointF point = getStringPoint(points);
                int rotate = 0;
                Log.d("........", String.format("CIRCLE : %d %d -> %d", w, h, rotate));
                net.velrirel.framework.Shape.ArcDrawView drawView = new net.velrirel.framework.Shape.ArcDrawView(getContext());
                // The circle uses half the width and height.
                drawView.CircleDrawView(w / 2, h / 2, 0.0);
                return drawView;
            } else if (StringUtils.isEqualOrBothEmpty(name, "path")) {
                String arc = (String) jObject.get("arc");
                String fill = (String) jObject.get("fill");
                // The arc needs at least five comma-separated integers.
                String[] parts = arc.split(",");
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                int a = Integer.parseInt(parts[2]);
                int b = Integer.parseInt(parts[3]);
                int c = Integer.parseInt(parts[4]);
                Log.d("........", String.format("ARC : %d %d -> %d %d -> %d", x, y, a, b, c));
                Log.d("........", String.format("PATH : %s %s -> %s %s -> %s", parts[0], parts[1], parts[2], parts[3], parts[4]));
                net.velrirel.framework.Shape.ArcDrawView drawView = new net.velrirel.framework.Shape.ArcDrawView(getContext());
                drawView.ArcPointDrawView(x, y, a, b, c);
                return drawView;
            } else if (StringUtils.isEqualOrBothEmpty(name, "line")) {
                String line = (String) jObject.get("line");
                ArrayList<PointF> points = new ArrayList<PointF>();
                // P1.x, P1.y( 공백 ) P2 . x, p2.y( 공백 ) P3.x, P3.y 형식으로 표시
                for (String token : line.split(" ")) {
                    PointF point = getStringPoint(token);
                    points.add(point);
                }
                net.velrirel.framework.Shape.SimpleLineView lineView = new net.velrirel.framework.Shape.SimpleLineView(getContext());
                return lineView;
            }
        } catch (Exception e) {
            Log.w("........", String.format("Exception : %s", e.getMessage()));
        }
        return imageView;
    }

    public void doubleTap(int mode) {
        if (saveScale == 1f) postScale(2f);
        else resetScale();
    }

    void dragTranslate(float dx, float dy) {
        matrix.getValues(matrixValue);
        float x = matrixValue[Matrix.MTRANS_X];
        float y = matrixValue[Matrix.MTRANS_Y];

        Log.d("............", String.format("DRAG TRANSLATE : %f %f -> %d %d -> (%f) -> %f %f", x, y, viewWidth, viewHeight, saveScale, origWidth, origHeight));
        float fixX = getFixTrans(x, (float) viewWidth, origWidth * saveScale);
        float fixY = getFixTrans(y, (float) viewHeight, origHeight * saveScale);

        Log.d("............", String.format("DRAG TRANSLATE : %f %f -> %f %f -> %f %f", x, y, fixX, fixY, dx, dy));
        // If the view is already out of bounds, it is snapped back and the drag is ignored.
        if (fixX > 0 || fixY > 0) postTranslate(fixX, fixY);
        else if (x > 0 || y > 0) {
            dx = x + dx > 0 ? 0 : dx;
            dy = y + dy > 0 ? 0 : dy;
            postTranslate(dx, dy);
        } else
            postTranslate(dx, dy);
    }

    public void drawInvalidate() {
        canvasView.invalidate();
        drawerReset();
    }

    public void drawingShape(ShapeDocument shape) {
        selectDraw = shape;
        Log.d(".......", String.format("drawingShape -> %d %d %d -> %d", shape.header.mode, shape.header.startTime, shape.header.duration, shape.shapes.size()));
        // Both positions are set before the add, so they equal the index of the new entry.
        undonePosition = nDrawPathCount;
        redrawPosition = nDrawPathCount;

        long duration = shape.header.startTime;
        // This always passes 0, whatever the start time.
        DrawingThread(duration - duration, false);

        Path drawPath = new Path();

        Pair<Path, ShapeDocument> newPath = new Pair<Path, ShapeDocument>(drawPath, shape);
        setPathDraw(newPath);

        paths.add(newPath);
        nDrawPathCount = paths.size();
    }

    public void erazeCancel() {
        if (canvasView.erazeCancel()) {
            DrawerClear();
        }
    }

    void fixTrans() {
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, (float) viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, (float) viewHeight, origHeight * saveScale);
        // A translation is posted only when a correction is needed.
        if (fixTransX != 0 || fixTransY != 0) postTranslate(fixTransX, fixTransY);
    }

    public ShapeRecord gesture_end() {
        ShapeRecord shapeRecord = null;
        // A stroke holding only its start record is discarded rather than stored.
        if (mPathDraw.second.shapes.size() <= 1) {
            DrawerClear();
            return shapeRecord;
        }
        long drawDuration;
        if (nDrawingAction == 4352) {  // 자동 실행
            // In this branch no clock is read, so the closing record's duration is 0 and the
            // header duration is drawerPrevious - drawerStart.
            drawDuration = drawerPrevious;
        } else {
            drawDuration = System.currentTimeMillis();
        }

        shapeRecord = new ShapeRecord();
        shapeRecord.type = 10;
        shapeRecord.startX = drawerX;
        shapeRecord.startY = drawerY;
        shapeRecord.duration = (int) (drawDuration - drawerPrevious);
        mPathDraw.second.header.duration = (int) (drawDuration - drawerStart);
        mPathDraw.second.shapes.add(shapeRecord);

        mPathDraw.first.addPath(mPath);

        int duration = mPathDraw.second.header.duration;
        int mode = mPathDraw.second.header.mode;
        int size = mPathDraw.second.header.objectType;
        // Mode 11 entries shorter than 250 ms are stretched to 250, unless objectType is 256.
        if (duration < 250 && mode == 11 && size != 256) {
            mPathDraw.second.header.duration = 250;
        }
        // The path must be appended before removeDrawerItems, because that call is given the new
        // list size.
        paths.add(mPathDraw);

        Log.d("...........", String.format("1PATH COUNT : (%d) -> %d", paths.size(), mPathDraw.second.shapes.size()));

        removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);

        Log.d("...........", String.format("GESTURE END -> %d -> %d %d -> (%d)", mPathDraw.second.header.mode, mPathDraw.second.header.startTime, mPathDraw.second.header.duration, mPathDraw.second.shapes.size()));
        drawerReset();
        // Keeps the count and undo position equal to the list size, so a later completeDraw takes
        // its early-return path.
        nDrawPathCount = paths.size();
        undonePosition = nDrawPathCount;
        return shapeRecord;
    }

    public ShapeRecord gesture_move(float x, float y) {
        ShapeRecord pathRecord = null;
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];
        long drawDuration;
        if (nDrawingAction == 4352) {  // 자동 실행
            drawDuration = drawerPrevious;
        } else {
            drawDuration = System.currentTimeMillis();
        }
        pathRecord = new ShapeRecord();
        pathRecord.type = 7;
        // Converts a screen point to unscaled content space by removing the pan and then dividing
        // by the zoom and touchScale. For example, x 300 with transX -100, saveScale 2 and
        // touchScale 1 gives 200.
        pathRecord.startX = (x - transX) / saveScale / touchScale;
        pathRecord.startY = (y - transY) / saveScale / touchScale;
        Log.d(".............", String.format("TOUCH.. MOVE %f %f -> %f %f", x, y, pathRecord.startX, pathRecord.startY));
        // Repeated identical points are dropped. drawerPrevious only advances when a record is
        // added, so the next record's duration covers the skipped time.
        if (!((drawerX == pathRecord.startX) && (drawerY == pathRecord.startY))) {
            drawerX = pathRecord.startX;
            drawerY = pathRecord.startY;
            pathRecord.duration = (int) (drawDuration - drawerPrevious);
            mPathDraw.second.shapes.add(pathRecord);
            drawerPrevious = drawDuration;
            Log.d("...........", String.format("gesture_move : (%d) %f %f", mPathDraw.second.header.mode, x, y));
            return pathRecord;
        }
        return null;
    }

    public ShapeRecord gesture_start(float x, float y) {
        // mPathDraw must already be set through setPathDraw before any gesture_* call, or this
        // dereference fails.
        if (nDrawingAction == 4352) {  // 자동 실행
            drawerDuration = nDrawingStartPosition;
            drawerPrevious = drawerDuration;
            drawerStart = drawerDuration;
        } else {  // 수동 실행
            drawerPrevious = System.currentTimeMillis();
            drawerStart = drawerPrevious;
            drawerDuration = drawerPrevious - nDrawingStartPosition;
        }
        ShapeRecord pathRecord = new ShapeRecord();
        pathRecord.type = 9;
        matrix.getValues(matrixValue);
        float transX = matrixValue[Matrix.MTRANS_X];
        float transY = matrixValue[Matrix.MTRANS_Y];
        pathRecord.startX = (x - transX) / saveScale / touchScale;
        pathRecord.startY = (y - transY) / saveScale / touchScale;
        pathRecord.duration = 0;
        drawerX = pathRecord.startX;
        drawerY = pathRecord.startY;

        // The start time is cast to int. Elapsed milliseconds plus drawerEnd must stay below
        // Integer.MAX_VALUE.
        mPathDraw.second.header.startTime = (int) (drawerDuration + drawerEnd);
        mPathDraw.second.header.duration = 0;
        mPathDraw.second.header.endTime = 0;
        mPathDraw.second.header.progress = 0.0f;
        mPathDraw.second.header.status = 0;

        mPathDraw.second.shapes.add(pathRecord);

        Log.d("...........", String.format("GESTURE SHAPE START (%d %d) -> %d -> %d %d -> (%d)", drawerDuration, drawerEnd, mPathDraw.second.header.mode, mPathDraw.second.header.startTime, mPathDraw.second.header.duration, mPathDraw.second.shapes.size()));
        return pathRecord;
    }

    public void gesture_start() {
        // 그리기 시작
        if (nDrawingAction == 4352) {  // 자동 실행
            drawerDuration = nDrawingStartPosition;
            drawerPrevious = drawerDuration;
            drawerStart = drawerDuration;
        } else {  // 수동 실행
            drawerPrevious = System.currentTimeMillis();
            drawerStart = drawerPrevious;
            drawerDuration = drawerPrevious - nDrawingStartPosition;
        }
    }

    public DrawerImageView getBackgroundImageView() {
        return backgroundView;
    }

    public Bitmap getBitmapThumbnail(Bitmap bMap, int newHeight) {
        try {
            int nHeight = bMap.getHeight();
            int nWidth = bMap.getWidth();

            // The longer side becomes min(newHeight, maxDimension) and the aspect ratio is kept.
            // For example, 2000x1000 with 500 gives 500x250. A null bitmap or a zero size ends in
            // the catch and returns null.
            int maxLength = Math.min(newHeight, ImageUtils.maxDimension);
            if (nWidth > nHeight) {
                newHeight = (int) (nHeight / ((float) nWidth / (float) maxLength));
                bMap = Bitmap.createScaledBitmap(bMap, maxLength, newHeight, true);
            } else {
                int newWidth = (int) (nWidth / ((float) nHeight / (float) maxLength));
                newHeight = maxLength;
                bMap = Bitmap.createScaledBitmap(bMap, newWidth, newHeight, true);
            }
            return bMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public float getBitmapTranslateX() {
        if (bLandscape) {
            // In landscape the image is fitted to the view height and the horizontal margin is
            // half the leftover width. A 1000x1000 image in a 1600x1000 view gives 300 before
            // zoom. A background drawable is required.
            float stdScaleY = (float) getDrawable().getIntrinsicHeight() / (float) viewHeight;
            float imageWidth = getDrawable().getIntrinsicWidth() / stdScaleY;
            float deltaX = (float) (viewWidth - imageWidth) / 2;

            return deltaX * saveScale;
        }
        return 0;
    }

    public float getBitmapTranslateY() {
        if (!bLandscape) {
            // In portrait the image is fitted to the view width and the vertical margin is half
            // the leftover height, multiplied by zoom.
            float stdScaleX = (float) getDrawable().getIntrinsicWidth() / (float) viewWidth;
            float imageHeight = getDrawable().getIntrinsicHeight() / stdScaleX;
            float deltaY = (float) (viewHeight - imageHeight) / 2;
            return deltaY * saveScale;
        }
        return 0;
    }

    public float getCanvasScale() {
        return canvasScale;
    }

    public FrameLayout getContentLayout() {
        return contentMainLayout;
    }

    public int getCurrentPosition() {
        // 실행시간
        return (int) ((nDrawingAction != 4096) ? nDrawingDuration : System.currentTimeMillis() - nDrawingStartPosition);
    }

    public float getCurrentScale() {
        return saveScale;
    }

    public int getCurrentShape() {
        return currentShape;
    }

    public Rect getDisplayRect() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return new Rect(0, 0, display.getWidth(), display.getHeight());
    }

    public Point getDisplaySize() {
        Point point = new Point(viewWidth, viewHeight);
        // Before the view has a size, the full display size is used.
        if (viewWidth == 0 || viewHeight == 0) {
            Rect rect = getDisplayRect();
            point.x = rect.width();
            point.y = rect.height();
            Log.d(".........", String.format("DISPLAY SIZE ... %d %d -> %d %d", point.x, point.y, rect.width(), rect.height()));
        }
        Log.d(".........", String.format("DISPLAY SIZE ... %s %d %d -> %d %d", bLandscape ? "true" : "false", viewWidth, viewHeight, point.x, point.y));
        return point;
    }

    public float getDrawCanvasX() {
        return drawerX * saveScale;
    }

    public float getDrawCanvasY() {
        return drawerY * saveScale;
    }

    public float getDrawScale() {
        return screenScale;
    }

    public Drawable getDrawable() {
        return backgroundView != null ? backgroundView.getDrawable() : null;
    }

    public Bitmap getDrawableBitmap() {
        // The background must be a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) getDrawable()).getBitmap();
    }

    public Bitmap getDrawableThumbnail(int minDimension) {
        return getBitmapThumbnail(((BitmapDrawable) getDrawable()).getBitmap(), minDimension);
    }

    public float getDrawerX() {
        return drawerX;
    }

    public float getDrawerY() {
        return drawerY;
    }

    public int getDrawingAction() {
        return nDrawingAction;
    }

    public DrawingCanvas getDrawingCanvas() {
        return canvasView;
    }

    public long getDuration() {
        return drawerEnd;
    }

    public boolean getEditable() {
        return bEditable;
    }

    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        // Dragging is suppressed on an axis where the content fits the view.
        if (contentSize <= viewSize) return 0;
        else return delta;
    }

    /**
     * Returns the shift that brings trans back inside the allowed range, or 0 when it is already
     * inside. When the content is larger than the view, the range is [view - content, 0]: with
     * view 1000 and content 1500, trans -600 gives 100 and trans 50 gives -50. When the content
     * fits, the range is [0, view - content] instead.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans) return -trans + maxTrans;
        return 0;
    }

}
