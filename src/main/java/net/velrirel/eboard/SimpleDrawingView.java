/*
 * Shows a page's background image with its recorded strokes drawn over it. loadDrawing or
 * startDrawing fills the stroke list and either starts a BitmapLoadTask, which is given handler,
 * or shows a placeholder resource. handleDrawableMessage then builds the offscreen bitmap, and
 * updateScale derives a scale and centering offset from it and has redrawPaths rebuild each
 * stroke's Path from its recorded points. onDraw paints the strokes into that bitmap and copies it
 * over the image. The path builders share lastX and lastY, so strokes must be rebuilt in list
 * order.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class SimpleDrawingView extends ImageView {
    // 마지막으로 다시 그린 획의 개수

    private int strokeCount = 0;

    public int drawingAction = 0;

    protected float strokeWidth = 5.0f;
    protected float eraserWidth = 42.0f;
    /**
     * This parses to 0, and drawShape treats a color of 0 as the eraser, so a fresh current
     * stroke, which copies this value into header.originX, erases.
     */
    protected int strokeColor = Color.parseColor("#00000000");

    // 현재 선을 그리기 위한 변수들

    private Path currentPath;

    /**
     * The stroke being built, pairing a path with its record; its header carries strokeWidth in
     * scale and strokeColor in originX, and resetPath seeds both again.
     */
    private Pair<Path, ShapeDocument> currentStroke;

    protected Paint strokePaint;
    protected Paint eraserPaint;

    /**
     * 현재 선을 그려주는 캔버스
     */

    protected Canvas canvas;

    /**
     * 이전 선들을 그려주는 비트맵
     */
    protected Bitmap bitmap;

    /**
     * 필기, 지우개로 그려진 획들이 담겨 있다
     */

    protected ArrayList<Pair<Path, ShapeDocument>> strokes;

    /**
     * .pad 화일을 읽은 결과 Shapes 들이 여기에 들어가게
     */
    protected PageDraw drawing;

    private String drawingFilename;

    private int requestId;

    /**
     * Target draw size; updateScale divides by these to map recorded coordinates, and only
     * positive arguments replace them.
     */
    private int drawWidth = ImageUtils.maxDimension, drawHeight = ImageUtils.maxDimension;

    /**
     * Set to true when a background image load starts; no method in this class sets it back to
     * false.
     */
    private boolean initialed = false;

    /**
     * Factor from recorded coordinates to bitmap pixels, computed by updateScale and also applied
     * to stroke widths in drawShape.
     */
    private float scale = 1.0f;

    public SimpleDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    protected void initPaints() {
        this.strokePaint = new Paint();

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        this.eraserPaint = new Paint();

        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeWidth(eraserWidth);

        // The CLEAR transfer mode makes the eraser wipe pixels to transparent in the offscreen
        // bitmap instead of painting a color.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.canvas = new Canvas();

        this.currentPath = new Path();
        this.currentStroke = new Pair<Path, ShapeDocument>(currentPath, new ShapeDocument(0));
        this.currentStroke.second.header.scale = strokeWidth;
        this.currentStroke.second.header.originX = strokeColor;

        this.drawing = new PageDraw();
        // strokes is the same list as drawing.shapes, not a copy, so a change to one shows in the
        // other.
        this.strokes = drawing.shapes;
        // An identity matrix with the MATRIX scale type draws the image unscaled at the top left,
        // the same 0,0 where onDraw places the stroke bitmap.
        matrix = new Matrix();
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);

    }

    private int measuredWidth = ImageUtils.maxDimension;
    private int measuredHeight = ImageUtils.maxDimension;

    private int bitmapWidth = ImageUtils.maxDimension;
    private int bitmapHeight = ImageUtils.maxDimension;

    /**
     * A null page is ignored; otherwise the current stroke is discarded and strokes switches to
     * the new page's own list.
     */
    protected void setDrawing(PageDraw d, long drawingId) {
        if (d == null) {
            return;
        }
        resetPath();
        if (d != null) {
            this.drawing = d;
            this.strokes = this.drawing.shapes;
        }
    }

    protected void setImageFilename(String fileName) {
        drawing.fileName = fileName;
    }

    public String getImageFilename() {
        return drawing.fileName;
    }

    Matrix matrix;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Canvas viewCanvas = canvas;

        // With an offscreen bitmap, strokes go to its canvas, which is cleared first so every
        // frame redraws all strokes from scratch; without one they go straight onto the view's
        // canvas.
        if (this.bitmap != null) {
            // 비트맵이 있으면 획들은 비트맵의 캔버스에 그린다
            canvas = this.canvas;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        // At most 76 strokes are visited, because length is checked before it is counted, and the
        // walk stops at the first stroke whose startTime exceeds limit.
        int limit = 600000, length = 0;

        for (Pair<Path, ShapeDocument> stroke : strokes) {
            if (stroke.second.header.startTime > limit || length > 75) {
                break;
            }
            length++;
            if (stroke.second.shouldDraw(limit)) {
                drawShape(stroke.second, stroke.first, canvas);
            }
        }

        if (this.bitmap != null) {
            // The bitmap is copied onto the view's own canvas at 0,0, over whatever super.onDraw
            // drew.
            viewCanvas.drawBitmap(this.bitmap, 0, 0, null);
        }
    }

    private int offsetX = 0, offsetY = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Records the spec sizes as given, whatever the measure mode.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    private void updateScale() {
        if (this.bitmap == null) {
            return;
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        scale = 1.0f;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        offsetX = offsetY = 0;
        // The ratio compares the bitmap with the screen in portrait terms, so 1080x1920 and
        // 1920x1080 screens both divide width by 1080 and height by 1920; an 800x600 bitmap gives
        // max(0.74, 0.31) = 0.74.
        if (screenWidth < screenHeight) {
            scale = Math.max((float) width / screenWidth, (float) height / screenHeight);
        } else {
            scale = Math.max((float) width / screenHeight, (float) height / screenWidth);
        }

        // 짧은 변에 맞춰 배율을 구하고 긴 변은 가운데로 옮긴다
        float hh;
        // hh maps the shorter side to the draw size and half the longer side's surplus centers it:
        // 800x600 with drawHeight 600 gives hh 1 and offsetX 100, so x 500 lands at 500 * 0.74 -
        // 100 = 270. The *= truncates back to an int.
        if (width >= height) {
            hh = (float) drawHeight / height;
            offsetX = (width - height) / 2;
            offsetX *= hh;
        } else {
            hh = (float) drawWidth / width;
            offsetY = (height - width) / 2;
            offsetY *= hh;
        }
        scale *= hh;
        Log.d(".........", String.format("SIMPLE DRAWING VIEW: %f -> (%d %d) -> %d %d -> %d %d -> %d %d -> %d %d", scale, bitmap.getWidth(), bitmap.getHeight(),
                bitmapWidth, bitmapHeight, measuredWidth, measuredHeight, screenWidth, screenHeight, offsetX, offsetY));

        Log.d(".........", String.format("SIMPLE DRAWING VIEW::: %f -> (%d %d) -> %d %d -> %d %d -> %d", hh, drawWidth, drawHeight, drawing.width, drawing.height, bitmap.getWidth(), bitmap.getHeight(), offsetY));

        // Paths depend on scale and the offsets, so they are rebuilt whenever those change.
        redrawPaths();

    }

    private void redrawPaths() {
        // Rebuilds each stroke's Path from its recorded points in list order. address counts
        // visited strokes for the cutoff and is moved by undo and redo entries, but the loop
        // itself still walks the list in order.
        int count = strokes.size(), address = 0;

        for (Pair<Path, ShapeDocument> stroke : strokes) {
            // The Path is reset before the cutoff check, so the stroke where the loop stops is
            // left empty as well.
            stroke.first.reset();
            if (address > 75) {
                break;
            }

            // Mode 1 clears the offscreen canvas, and modes 2 and 3 move address through undoFrom
            // and redoFrom; these entries still run their own points below.
            if (stroke.second.header.mode != 0) {

                if (stroke.second.header.mode == 1) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } else if (stroke.second.header.mode == 2) {
                    // undo, redo 는 다시 그릴 위치를 바꾼다
                    address = undoFrom(address, stroke.second.header.startTime, count);
                } else if (stroke.second.header.mode == 3) {
                    address = redoFrom(address, stroke.second.header.startTime, count);
                }
            }

            for (ShapeRecord shape : stroke.second.shapes) {
                // Type 0 starts a path, 1 draws a straight line to the last point and 2 adds a
                // curved segment; other types are ignored.
                switch (shape.type) {
                    case 0:
                        startPath(shape.startX * scale - offsetX, shape.startY * scale - offsetY, stroke.first);
                        break;
                    case 1:
                        lineToLast(stroke.first);
                        break;
                    case 2:
                        addSmoothPoint(shape.startX * scale - offsetX, shape.startY * scale - offsetY, stroke.first);
                        break;
                }
            }
            address++;
        }
        this.strokeCount = count;
    }

    private void setupBitmap(int w, int h) {
        resetPath();

        this.bitmapWidth = w;
        this.bitmapHeight = h;
        // The bitmap is made only once: later calls record the new size but keep the first bitmap
        // and its canvas until releaseBitmap sets it to null.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            this.canvas.setBitmap(bitmap);
        }

        updateScale();

    }

    private void resetPath() {
        currentPath = new Path();
        currentStroke = new Pair<Path, ShapeDocument>(currentPath, new ShapeDocument(0));
        currentStroke.second.header.scale = strokeWidth;
        currentStroke.second.header.originX = strokeColor;
    }

    /**
     * Last recorded point, shared across strokes; startPath sets it, so a stroke that does not
     * begin with type 0 continues from the previous stroke's point.
     */
    private float lastX;
    private float lastY;

    private boolean addSmoothPoint(float x, float y, Path path) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 0 || dy >= 0) {
            // Curves toward the midpoint with the previous point as control, so from (10,10) a
            // point at (20,30) adds a curve ending at (15,20); lineToLast later closes the gap to
            // (20,30).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            return true;
        } else {
            return false;
        }
    }

    private void startPath(float x, float y, Path path) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void lineToLast(Path path) {
        path.lineTo(lastX, lastY);
    }

    /**
     * Empties the current stroke's path and points; the strokes already in the list are kept.
     */
    public void clearAll() {
        this.currentPath.reset();

        this.currentStroke.first.reset();
        this.currentStroke.second.shapes.clear();
    }


    protected int redoFrom(int address, int startTime, int count) {
        Log.d("...........", String.format("SHAPE redoAssign REDO START %d %d", address, count));
        int newAddress = address;
        // Searches forward from the entry after address, skips undo and redo entries, and restores
        // the erase time of the first stroke whose redo accepts startTime. With address 4, a
        // mode-2 entry at 5 and stroke 6 accepting, it returns 6; if none accepts it returns the
        // last index, or address if nothing follows.
        for (int i = Math.max(address + 1, 0); i < strokes.size(); i++) {
            newAddress = i;
            ShapeDocument currentShapeDocument = strokes.get(i).second;
            if (currentShapeDocument.header.mode == 2 || currentShapeDocument.header.mode == 3) {
                continue;
            }
            Log.d("...........", String.format("SHAPE redoAssign REDO -> %d %d %d", i, currentShapeDocument.eraseTime, startTime));
            if (currentShapeDocument.redo(startTime)) {
                Log.d("...........", String.format("SHAPE redoAssign REDO ASSIGN -> %d %d %d", i, currentShapeDocument.eraseTime, startTime));
                // The restored erase time comes from header.eraseTimeValue rather than from
                // startTime.
                currentShapeDocument.setEraseTime(currentShapeDocument.header.eraseTimeValue);
                break;
            }
        }
        Log.d("...........", String.format("SHAPE redoAssign REDO END %d", newAddress));
        Log.d("...............", String.format("ONDRAW READY REDO %d %d %d", startTime, this.strokeCount, newAddress));
        return newAddress;
    }

    // startTime -> currentTime

    protected int undoFrom(int address, int startTime, int count) {
        Log.d("...........", String.format("RealTimeRedo 0UNDO REDO %d %d %d", address, strokes.size(), startTime));
        // A negative address gives 0, and one at or past count is returned unchanged without
        // searching.
        if (address < 0) {
            return 0;
        } else if (address >= count) {
            return address;
        }
        int newAddress = address;
        // Walks back from address, skips undo and redo entries, and gives startTime as erase time
        // to the first stroke whose undo accepts it. With an undo entry at 5 and stroke 4
        // accepting it returns 4; if 4 refuses and 3 accepts it returns 3; if none accepts it ends
        // at 0.
        for (int i = address; i >= 0; i--) {
            ShapeDocument currentShapeDocument = strokes.get(i).second;
            if (currentShapeDocument.header.mode != 2 && currentShapeDocument.header.mode != 3) {
                Log.d("...........", String.format("SHAPE undoAssign UNDO... %d %d %d", i, currentShapeDocument.eraseTime, startTime));
                if (currentShapeDocument.undo(startTime)) {
                    Log.d("...........", String.format("SHAPE undoAssign UNDO %d -> %d %d", i, currentShapeDocument.eraseTime, startTime));

                    // newAddress is one past i here unless i is address itself, so the decrement
                    // usually lands on i; it never drops below 0.
                    if (newAddress > 0)
                        newAddress--;
                    currentShapeDocument.setEraseTime(startTime);
                    break;
                }
            }
            newAddress = i;
        }
        Log.d("...........", String.format("SHAPE undoAssign UNDO START %d -> %d", newAddress, startTime));
        Log.d("...............", String.format("ONDRAW READY UNDO %d %d %d", startTime, this.strokeCount, newAddress));
        return newAddress;
    }

    /**
     * Built with no Looper, so its messages reach handleDrawableMessage on the thread that created
     * this view.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            handleDrawableMessage(message);
        }
    };

    public void handleDrawableMessage(Message message) {

        Log.d(".........", String.format("RECYCLE DRAWABLE CALLBACK EMPTY %d %d -> %d %d", requestId, message.what, message.arg1, message.arg2));

        String filepath = (String) message.obj;

        Log.d(".........", String.format("RECYCLE DRAWABLE CALLBACK %s %s", this.drawingFilename, filepath));

        // Only a message whose obj equals the .jpg path set by loadDrawing, with that file
        // present, builds the offscreen bitmap at arg1 by arg2; every other message, including any
        // that arrives when no path is set, falls through to the placeholder.
        if (!StringUtils.isEmpty(this.drawingFilename) && StringUtils.isEqualOrBothEmpty(filepath, this.drawingFilename)) {
            Log.d(".........", String.format("RECYCLE DRAWABLE CALLBACK %s %s", this.drawingFilename, filepath));
            if (new File(this.drawingFilename).exists()) {
                setupBitmap(message.arg1, message.arg2);
                return;
            }
        } else {
            Log.d(".........", String.format("RECYCLE DRAWABLE CALLBACK EMPTY %d", requestId));
        }

        showEmptyImage(requestId);
    }

    private int emptyAsked = 0;

    private void recycleDrawable() {
        Drawable oldDrawable = this.getDrawable();

        Log.d("..........", String.format("RECYCLE READY : %d", 0));

        // Only a BitmapDrawable's bitmap is recycled, and only if it is not recycled already;
        // clearing the callback stops the drawable from invalidating this view.
        if (oldDrawable instanceof BitmapDrawable) {
            Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }

            Log.d("..........", String.format("RECYCLE %d", 0));

            oldDrawable.setCallback(null);
        }
    }

    public void releaseBitmap() {
        recycleDrawable();
        // Setting bitmap to null lets the next setupBitmap create a fresh one.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

    }

    /**
     * resId is used as a drawable resource id, so requestId must hold one. RGB_565 has no alpha and
     * uses half the memory of ARGB_8888.
     */
    public boolean showEmptyImage(int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inSampleSize = 1;
        opt.inDither = false;

        Bitmap b = BitmapFactory.decodeResource(getResources(), resId, opt);

        emptyAsked = resId;

        setImageBitmap(b);

        Log.d(".........", String.format("RECYCLE DRAWABLE EMPTY %d", emptyAsked));

        // The offscreen bitmap is still prepared, at the last known size, so strokes draw over the
        // placeholder too.
        this.setupBitmap(this.bitmapWidth, this.bitmapHeight);
        return true;
    }

    public void startDrawing(PageDraw drawing, int fWidth, int fHeight) {
        if (drawing == null) {
            return;
        }
        this.drawing = drawing;
        if (fWidth > 0) {
            this.drawWidth = fWidth;
        }
        if (fHeight > 0) {
            this.drawHeight = fHeight;
        }

        // The measured size takes fWidth and fHeight even when zero or negative; the bitmap size,
        // like drawWidth and drawHeight, keeps its value then.
        measuredWidth = fWidth;
        if (fWidth > 0) bitmapWidth = fWidth;
        measuredHeight = fHeight;
        if (fHeight > 0) bitmapHeight = fHeight;

        // strokes still refers to the previous list here; it is emptied and refilled with copy()
        // of each of the new page's records, each paired with a fresh Path.
        strokes.clear();

        for (Pair<Path, ShapeDocument> stroke : drawing.shapes) {
            strokes.add(new Pair<Path, ShapeDocument>(new Path(), stroke.second.copy()));
        }

        Log.d(".............", String.format("1DRAWING FILENAME -> %s -> %s .. %d %d", this.drawingFilename, drawing.fileName, this.drawingAction, 4096));

        Bitmap b = drawing.getThumbnail();

        if (b != null) {
            this.initialed = true;
            BitmapLoadTask loadTask = new BitmapLoadTask(bitmapWidth, bitmapHeight, this, this.requestId, handler);
            // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
            // lets this load run beside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, b);
            } else {
                loadTask.execute(b);
            }
            Log.d(".............", String.format("2DRAWING FILENAME BITMAP -> %d %d -> %d %d", bitmapWidth, bitmapHeight, b.getWidth(), b.getHeight()));
        } else {
            Log.d(".............", String.format("NULL DRAWING FILENAME BITMAP -> %d %d ", bitmapWidth, bitmapHeight));
            showEmptyImage(this.requestId);
        }

        Log.d(".........", String.format(":SIMPLE DRAWING VIEW::: (%d %d) -> %d %d", drawWidth, drawHeight, this.drawing.width, this.drawing.height));

    }

    public boolean loadDrawing(String dirname, String jpgDirname, String drawingId, int fWidth, int fHeight, int requestId) {

        if (fWidth > 0) {
            this.drawWidth = fWidth;
        }
        if (fHeight > 0) {
            this.drawHeight = fHeight;
        }

        this.requestId = requestId;
        Log.d(".........", String.format("RECYCLE DRAWABLE DRAWING %d -> %d %d", requestId, fWidth, fHeight));

        DrawingFile packFile = new DrawingFile(getContext());
        // Reads page 0 of dirname/drawingId.pad; if the file fails to load, the view is cleared
        // and shows the placeholder, and if it loads with no page 0 nothing changes.
        if (packFile.loadFile(String.format("%s/%s.%s", dirname, drawingId, "pad"), false)) {
            PageDraw drawing = packFile.getPage(0);
            if (drawing != null) {
                setDrawing(drawing, 0l);

                // The layout takes drawWidth by drawHeight, and the bitmap that follows is
                // drawWidth on both sides, so 1080x1500 gives a 1080x1080 bitmap.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = drawWidth;
                params.height = drawHeight;
                setLayoutParams(params);

                // 비트맵은 가로 길이의 정사각형으로 잡는다
                bitmapHeight = bitmapWidth = params.width;

                // handleDrawableMessage matches load results against this path.
                drawingFilename = String.format("%s/%s.%s", jpgDirname, drawingId, "jpg");
                Log.d(".............", String.format("3DRAWING FILENAME -> %s -> %s", drawingFilename, drawing.fileName));

                Bitmap b = drawing.getThumbnail();
                // The page's thumbnail comes first; failing that, the image named in the page is
                // read from dirname and the .jpg path is passed along with it.
                if (b != null) {
                    this.initialed = true;
                    BitmapLoadTask loadTask = new BitmapLoadTask(bitmapWidth, bitmapHeight, this, this.requestId, handler);
                    loadTask.execute(b);
                } else if (!StringUtils.isEmpty(drawing.fileName)) {
                    this.initialed = true;
                    BitmapLoadTask loadTask = new BitmapLoadTask(bitmapWidth, bitmapHeight, this, this.requestId, handler);
                    String filepath = String.format("%s/%s", dirname, drawing.fileName);
                    loadTask.execute(filepath, drawingFilename);
                } else {
                    showEmptyImage(this.requestId);
                }

            }
        } else {
            this.clearAll();
            this.strokes.clear();
            showEmptyImage(this.requestId);
            Log.d(".........", String.format("RECYCLE DRAWABLE DRAWING %d", requestId));


        }
        // initialed is only ever set to true, so once a load has started this keeps returning
        // true, even when this call shows the placeholder.
        return this.initialed;
    }

    public void setDrawingAction(int drawingAction) {
        this.drawingAction = drawingAction;
    }

    public void setStatusBarHeight(int statusBarHeight) {
    }

    public Bitmap getThumbnail() {
        // The current drawable must be a BitmapDrawable, or the cast fails.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getDrawable();
        return bitmapDrawable.getBitmap();
    }

    public boolean getInitialed() {
        return this.initialed;
    }

    /**
     * 획 하나를 그린다. 색이 0 이면 지우개 paint 로 그린다.
     */

    protected void drawShape(ShapeDocument shape, Path path, Canvas canvas) {
        // Width follows the view scale with a floor of 1 pixel: header.scale 5 gives 3.7 at scale
        // 0.74 and 1 at scale 0.1.
        float width = shape.header.scale * scale;

        if (shape.header.mode == 0) {
            Paint paint = strokePaint;
            if (shape.header.originX == 0) {
                paint = eraserPaint;
                eraserPaint.setStrokeWidth(width < 1.0f ? 1 : width);
                eraserPaint.setColor(shape.header.originX);
            } else {
                strokePaint.setStrokeWidth(width < 1.0f ? 1 : width);
                strokePaint.setColor(shape.header.originX);
            }
            canvas.drawPath(path, paint);
        } else if (shape.header.mode == 1) {
            // This clears the offscreen canvas, not the one passed in, wiping everything drawn
            // into the bitmap so far this frame.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }


    }
}
