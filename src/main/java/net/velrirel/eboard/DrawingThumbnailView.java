/*
 * Replays a recorded drawing page as a stroke overlay on top of an image. loadDrawing reads page 0
 * of a .pad file. It either hands the background to a BitmapLoadTask, which gets handler so its
 * messages reach handleRedraw, or shows a resource image directly. Both routes end in updateSize,
 * which makes the transparent cache bitmap once and calls redraw to rebuild every shape's Path in
 * cache pixels. onDraw clears the cache, strokes the shapes whose start time falls within the
 * playback position, and copies the cache over the image.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import app.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawingThumbnailView extends ImageView {

    protected PageDraw              pageDrawer;
    /**
     * Each pair holds the Path that redraw rebuilds and the ShapeDocument it comes from. This is
     * the same list object as pageDrawer.shapes and is swapped by setPage.
     */
    protected ArrayList<
    Pair<Path, ShapeDocument>>      shapes;
    /**
     * Until updateSize creates cacheBitmap, this is a canvas with no bitmap behind it.
     */
    protected Canvas                cacheCanvas;
    protected Bitmap                cacheBitmap;
    private Path                    path;
    /**
     * The previous point, in cache pixels, shared by moveToPoint, quadPoint and lineToCurrent
     * while redraw walks one shape's records.
     */
    private float                   lastX, lastY;
    protected Paint                 penPaint;
    protected Paint                 eraserPaint;
    protected float                 strokeWidth = 5;
    protected float                 eraserWidth = 42;
    /**
     * Fully transparent. It is stored as the placeholder shape's color, and drawShape treats a
     * zero color as the eraser.
     */
    protected int                   backgroundColor = 
	Color.parseColor("#00000000");
    private Pair<Path, ShapeDocument>
    currentShape;
    private int                     drawnCount = 0;
    /**
     * Playback position in the same units as header startTime, set by loadDrawing and seekTo.
     */
    private long                    duration = 0;
    private String                  thumbFilename;

    private final int          defaultSize = ImageUtils.maxDimension;
    /**
     * Multiplier from recorded coordinates to cache pixels, set in redraw; drawShape also applies
     * it to stroke widths.
     */
    private float              scale;
    private int                viewWidth;
    private int                viewHeight;
    private int                targetWidth;
    private int                targetHeight;
    Matrix                     matrix;
    private boolean            initialed;
    /**
     * Only redraw assigns these: offsetX is always 0, and offsetY shifts shapes up to centre them
     * vertically.
     */
    private int                offsetX, offsetY;
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so
     * handleRedraw runs on that thread.
     */
    public final Handler handler = 
    	new Handler(){
    	    @Override
    	    public void handleMessage(Message msg) {
    		handleRedraw(msg);
    	    }
    	};
    /**
     * View and target sizes start at defaultSize until onMeasure reports real sizes. initPaints
     * also creates an empty PageDraw, so shapes is non-null before any page is loaded.
     */
    public DrawingThumbnailView(Context context, AttributeSet attrs){
	super(context, attrs);
	initialed = false;
	scale = 1;
	viewWidth = targetWidth = defaultSize;
	viewHeight = targetHeight = defaultSize;
	matrix = new Matrix();
	initPaints();
    }
    
    /**
     * Creates a fresh path and placeholder shape carrying the current stroke width and background
     * color; called before every size update and page switch.
     */
    private void resetPath(){
	path = new Path(); 
	currentShape = new Pair<Path, ShapeDocument>(path, new ShapeDocument(0));
	currentShape.second.header.scale = strokeWidth;
	currentShape.second.header.originX = backgroundColor;
    }

    /**
     * Does nothing until a cache bitmap exists. The final offsetY is (scaledHeight - viewHeight) /
     * 2. Example: a 1200x800 cache, a 600x400 view and a 1080x1920 screen take the width branch:
     * scale = 600/1080 ≈ 0.556, dbScale = 1200/600 = 2, scaledHeight = 400, offsetY = 0. For a
     * taller-than-wide cache, scale stays the larger of the two cache-to-screen ratios.
     */
    private void redraw() {
	if (null == cacheBitmap) return;	
	WindowManager mgr = (WindowManager) getContext()
	                    .getSystemService(Context.WINDOW_SERVICE);
	Display display = mgr.getDefaultDisplay();
	int screenWidth = display.getWidth();
	int screenHeight = display.getHeight();
	int dbWidth = cacheBitmap.getWidth();
	int dbHeight = cacheBitmap.getHeight();
	offsetX = offsetY = 0;
	scale = (screenWidth < screenHeight) ?
		Math.max((float) dbWidth / screenWidth,(float) dbHeight /screenHeight):
		Math.max((float) dbWidth / screenHeight,(float) dbHeight /screenWidth);
	float dbScale = (float) dbWidth / targetWidth;
	if (dbWidth >= dbHeight) {
	    scale = viewWidth / Math.min(
		    (float) screenWidth,
		    (float) screenHeight);
	    dbScale = (float) dbWidth / viewWidth;
	    int rHeight = (dbScale >= 1.f) ?
		    (int)(dbHeight / dbScale):
		     (int)(dbHeight*dbScale);
	    offsetY = (rHeight - viewHeight);
	} else {
	    offsetY = (dbHeight - viewHeight);
	}
	offsetY /= 2;
	int scaledHeight = (dbScale >= 1.0f) ? 
	                   (int)(dbHeight / dbScale) :
	                   dbHeight;
	offsetY = (scaledHeight - viewHeight) / 2;
	if(dbScale < 1.0f)
	    scale *= dbScale;
 	Log.d(".........", String.format(
 		"SIMPLE DRAWING VIEW::: "
 		+ "%f %f -> %d %d -> %d %d -> %d %d -> %d %d",
 		scale,
 		dbScale,
 		targetWidth, targetHeight,
 		viewWidth, viewHeight,
 		screenWidth, screenHeight,
 		offsetY, offsetX));
 	Log.d(".........", String.format(
 		"SIMPLE DRAWING VIEW::: "
 		+ "%f -> %d %d -> %d %d -> %d" ,
 		scale,
 		pageDrawer.width, pageDrawer.height,
 		cacheBitmap.getWidth(), cacheBitmap.getHeight(),
 		offsetY));
	final int featureSize = shapes.size();
	int index = 0;
	for (Pair<Path, ShapeDocument> feature : shapes) {
	    // Clearing first keeps repeated redraws, one per updateSize, from appending onto old
	    // geometry.
	    feature.first.reset();
	    if (feature.second.header.mode != 0) {
		if (feature.second.header.mode == 1) {
		    cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		else if (feature.second.header.mode == 2) {
		    // Mode 2 undoes backwards from this shape's own index; mode 3 redoes forwards from the
		    // current drawnCount.
		    undoAssign(index, feature.second.header.startTime, featureSize);
		}
		else if (feature.second.header.mode == 3) {
		    redoAssign(drawnCount, feature.second.header.startTime, featureSize);
		}
	    }
	    for (ShapeRecord shape : feature.second.shapes) {
		switch (shape.type) {
		case 0:
		    // Example: startX 100, startY 300, scale 0.5, offsetY 20 gives the point (50, 130).
		    moveToPoint(shape.startX*scale - offsetX, shape.startY*scale - offsetY, feature.first);
		    break;
		case 1:
		    // Type 1 ignores the record's coordinates and draws to the point the last move or quad
		    // left.
		    lineToCurrent(feature.first);
		    break;
		case 2:
		    quadPoint(shape.startX*scale - offsetX, shape.startY*scale - offsetY, feature.first);
		    break;
		}
	    }
	    index++;
	}
	// This overrides any count that undoAssign or redoAssign set during the loop; seekTo then
	// recomputes it when a position is set.
	drawnCount = shapes.size();
	if (duration > 0) {
	    seekTo(duration);
	}
    }

    /**
     * The previous point is the control point and the midpoint is the end, so consecutive samples
     * form a smooth curve through the midpoints. Example: last (0,0), new (10,20) gives
     * quadTo(0,0,5,10), and last becomes (10,20). Absolute differences are never negative, so the
     * segment is always added.
     */
    private boolean quadPoint(float x, float y, Path path){
	boolean ok = false;
	float offsetX, offsetY;
	offsetX = Math.abs(x - lastX);
	offsetY = Math.abs(y - lastY);
	if(offsetX >= 0 || offsetY >= 0){
	    ok = true;
	    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	    lastX = x;
	    lastY = y;
	}
	return ok;
    }

    /**
     * Resetting means a later move inside the same shape discards the segments built before it.
     */
    private void moveToPoint(float x, float y, Path path){
	path.reset();
	path.moveTo(x, y);
	lastX = x;
	lastY = y;
    }

    private void lineToCurrent(Path path){
	path.lineTo(lastX, lastY);
    }

    /**
     * Scans forward, skipping undo/redo markers (modes 2 and 3), until one shape's
     * redo(currentTime) returns true; drawnCount becomes that index. If none does, drawnCount ends
     * at featureSize - 1, or stays start when start >= featureSize. The result is always true.
     */
    protected boolean redoAssign(int start, int currentTime, int featureSize) {
	Log.d("...........", String.format("SHAPE redoAssign REDO START %d", start));
	drawnCount = start;
	for (int i = start; i < featureSize; i++) {
	    Pair<Path, ShapeDocument> pair = shapes.get(i);
	    if (pair.second.header.mode != 2 && pair.second.header.mode != 3) {
	    	Log.d("...........", String.format("SHAPE redoAssign REDO -> %d %d %d", i, pair.second.eraseTime, currentTime));
		if (pair.second.redo(currentTime)) {
		    Log.d("...........", String.format("SHAPE redoAssign REDO ASSIGN -> %d %d %d", i, pair.second.eraseTime, currentTime));
		    drawnCount = i;
		    break;
		}
	    }
	    drawnCount = i;
	}
	return true;
    }

    protected boolean undoAssign(int start, int currentTime, int featureSize) {
	Log.d("...........", String.format("RealTimeRedo 0UNDO REDO %d %d %d", start, shapes.size(), currentTime));
	// index visited before the current one; becomes the new drawn count
	int last = start;
	// Example: start 5, and only shape 3 reports undo. Visiting 5 and 4 leaves last at 4; at 3 it
	// drops to 3, so drawnCount is 3. If nothing is undone, last ends at 0.
	for (int i = start; i >= 0; i--) {
	    Pair<Path, ShapeDocument> pair = shapes.get(i);
	    if (pair.second.header.mode != 2 && pair.second.header.mode != 3) {
	    	Log.d("...........", String.format("SHAPE undoAssign UNDO... %d %d %d", i, pair.second.eraseTime, currentTime));
		if (pair.second.undo(currentTime)) {
		    Log.d("...........", String.format("SHAPE undoAssign UNDO %d -> %d %d", i, pair.second.eraseTime, currentTime));
		    if (last > 0) {
			last--;
		    }
		    break;
		}
	    }
	    last = i;
	}
	drawnCount = last;
	return true;
    }

    /**
     * msg.obj must be a String or null. A message for the current thumbnail keeps its size in
     * arg1/arg2; any other message has its size replaced by the target size. updateSize only uses
     * the size if no cache bitmap exists yet.
     */
    public void handleRedraw(Message msg){
	if (StringUtils.isEqualOrBothEmpty((String)msg.obj, thumbFilename)) {
	    updateSize(msg.arg1, msg.arg2);
	} else {
	    msg.arg1 = targetWidth;
	    msg.arg2 = targetHeight;
	    updateSize(msg.arg1, msg.arg2);
	}
    }
    
    /**
     * The header's originX holds the stroke color. A zero color picks the CLEAR eraser, which
     * punches transparent holes in the cache. Widths below 1 are raised to 1, e.g. 5 * 0.15 = 0.75
     * becomes 1. A mode 1 shape clears cacheCanvas whatever canvas is passed; other modes draw
     * nothing.
     */
    protected void drawShape(ShapeDocument shape, Path path, Canvas baseCanvas){
	if(shape.header.mode == 0){
	    float scaledStrokeWidth = shape.header.scale * scale;
	    Paint toPaint;
    	    if(shape.header.originX == 0x00000000){
		eraserPaint.setStrokeWidth(scaledStrokeWidth < 1 ? 1 : scaledStrokeWidth);
		eraserPaint.setColor(shape.header.originX);
		toPaint = eraserPaint;
    	    } else {
		penPaint.setStrokeWidth(scaledStrokeWidth < 1 ? 1 : scaledStrokeWidth);
		penPaint.setColor(shape.header.originX);
		toPaint = penPaint;
    	    }
	    baseCanvas.drawPath(path, toPaint);
	} else if (shape.header.mode == 1) {
	    cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}
    }

    /**
     * Reads "<backgroundDir>/<drawingName>.pad", with the thumbnail at
     * "<imageDir>/<drawingName>.jpg". initialed is set before the async task finishes and is never
     * reset here, so a failed load returns whatever an earlier load left.
     */
    public boolean loadDrawing(String backgroundDir, String imageDir, String drawingName, int defaultBackground, int duration){
	DrawingFile drawingFile = new DrawingFile(getContext());
	// Stored before loading so that redraw's seekTo starts from this position.
	this.duration = duration;
	
	Log.d(".............", String.format( "DRAWING DURATION %d %d", duration, drawingFile.canvasHeight));
     	if(drawingFile.loadFile(String.format("%s/%s.%s",backgroundDir, drawingName, "pad"),
     				false)){
	    PageDraw page = drawingFile.getPage(0);
	    if(null != page){
		setPage(page, 0);
		setAdjustViewBounds(false);
		setScaleType(ScaleType.CENTER_CROP);
		thumbFilename = String.format("%s/%s.%s", 
			imageDir, 
			drawingName, 
			"jpg");
		if(!StringUtils.isEmpty(page.fileName)){
		    String imageFilename = String.format("%s/%s", 
			    backgroundDir, 
			    page.fileName);
		    BitmapLoadTask loadBitmap = new BitmapLoadTask(
			    targetWidth,
			    targetHeight,
			    this,
			    defaultBackground,
			    handler);
		    loadBitmap.execute(imageFilename, thumbFilename);
		    initialed = true;
		}
		else{
		    loadResourceImage(defaultBackground);
		    // loadResourceImage has already created the cache at the resource bitmap's size, so
		    // this call only redraws.
		    updateSize(targetWidth, targetHeight);
		}
		Log.d("............", String.format("DURATION %d %d", this.duration, drawingFile.canvasHeight));
	    }
	}
	return initialed;
    }
    
    public void setStatusBarHeight(int h){
    }
    
    /**
     * The resource must be a bitmap drawable, or the cast throws ClassCastException.
     */
    public boolean loadResourceImage(int resourceId){
	Resources resources = getResources();
	BitmapDrawable drawable = 
		(BitmapDrawable) resources.getDrawable(resourceId);

	Bitmap bitmap = drawable.getBitmap();
	setImageBitmap(bitmap);
	initialed = true;
	updateSize(bitmap.getWidth(), bitmap.getHeight());
	return true;
    }
    
    public long getDuration() {
	return duration;
    }
    public String getImageFilename(){
	return pageDrawer.fileName;
    }
    public boolean getInitialed(){
	return initialed;
    }
    public String getThumbFilename(){
	return thumbFilename;
    }
    
    protected void initPaints(){
	penPaint = new Paint();
	penPaint.setAntiAlias(true);
	penPaint.setColor(Color.BLACK);
	penPaint.setStyle(Paint.Style.STROKE);
	penPaint.setStrokeJoin(Paint.Join.ROUND);
	penPaint.setStrokeCap(Paint.Cap.ROUND);
	penPaint.setStrokeWidth(strokeWidth);

	eraserPaint = new Paint();
	eraserPaint.setColor(Color.TRANSPARENT);
	eraserPaint.setAntiAlias(true);
	eraserPaint.setStyle(Paint.Style.STROKE);
	eraserPaint.setStrokeJoin(Paint.Join.ROUND);
	eraserPaint.setStrokeWidth(eraserWidth);
	// With CLEAR, eraser strokes make cache pixels transparent whatever the paint color is.
	eraserPaint.setXfermode(new PorterDuffXfermode(
		PorterDuff.Mode.CLEAR));
	
	cacheCanvas = new Canvas();
	path = new Path();
	currentShape = new Pair<Path, ShapeDocument>(path, new ShapeDocument(0));
	currentShape.second.header.scale = strokeWidth;
	currentShape.second.header.originX = backgroundColor;

	pageDrawer = new PageDraw();
	shapes = pageDrawer.shapes;

	setImageMatrix(matrix);
    }

    /**
     * width and height matter only for the first call; later calls keep the existing bitmap and
     * just redraw. Bitmap.createBitmap rejects zero or negative sizes.
     */
    public void updateSize(int width, int height){
	resetPath();
	if(null == cacheBitmap){
	    cacheBitmap = Bitmap.createBitmap(
		    width,
		    height,
		    Bitmap.Config.ARGB_8888);
	    cacheBitmap.eraseColor(Color.TRANSPARENT);
	    cacheCanvas = new Canvas(cacheBitmap);
	}
	redraw();
    }

    /**
     * Counts the leading shapes that end before position and start no later than it. Example:
     * (start,end) pairs (0,100), (200,50), (400,10) at position 300 give sums 100 and 250 below
     * 300 and 410 at or above it, so the count is 2. A count of 0 means all shapes.
     */
    public void seekTo(long position) {
	duration = position;
	int i = 0;
	for (Pair<Path, ShapeDocument> pair : shapes) {
	    if (pair.second.header.startTime + pair.second.header.endTime >= position ||
		pair.second.header.startTime > position) {
		break;
	    }
	    i++;
	}
	drawnCount = i;
	if (drawnCount == 0) {
	    drawnCount = shapes.size();
	}
	this.invalidate();
    }

    /**
     * Only swaps the page and its list; the Paths are rebuilt on the next updateSize.
     */
    public void setPage(PageDraw document, long pStartTime) {
	if (null == document) {
	    return;
	}
	resetPath();
	
	pageDrawer = document;
	shapes = document.shapes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	Canvas viewCanvas = canvas;
	if (cacheBitmap != null) {
	    // shapes are rendered into the cache bitmap from here on
	    canvas = cacheCanvas;
	    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	// Example: duration 2000 admits shapes starting at or before 2100.
	int currentTime = (int) getDuration() + 100;
	for (Pair<Path, ShapeDocument> displayShape : shapes) {
	    if (displayShape.second.header.startTime > currentTime){
		break;
	    }
	    if (displayShape.second.shouldDraw(currentTime)) {
		drawShape(displayShape.second, displayShape.first, canvas);
	    }
	}
	if (cacheBitmap != null) {
	    viewCanvas.drawBitmap(cacheBitmap, 0, 0, null);
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	viewWidth = MeasureSpec.getSize(widthMeasureSpec);
	viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
    }

    

    
    /**
     * The drawing cache holds the whole view, image plus overlay, saved as JPEG at quality 100.
     * Returns false if there is no cache or the file cannot be opened or closed.
     */
    public boolean saveImage(String savePath){
	buildDrawingCache();
	Bitmap drawingCache = getDrawingCache();
	if(null == drawingCache)
	    return false;

	FileOutputStream saveStream = null;
	try {
	    saveStream = new FileOutputStream(savePath);
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    return false;
	}
	drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, saveStream);
	try {
	    saveStream.close();
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
	return true;
    }

    /**
     * getImageFilename reads back the same field of the current page.
     */
    protected void setImageFilename(String fileName){
	pageDrawer.fileName = fileName;
    }
}
