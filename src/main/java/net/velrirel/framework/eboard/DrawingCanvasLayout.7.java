package net.velrirel.framework.eboard;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.widget.FrameLayout;

import app.file.BitmapUtils;
import app.file.LayoutUtils;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;

public class DrawingCanvasLayout extends FrameLayout {
    protected DrawerImageView backgroundView;
    protected DrawingCanvas canvasView;
    protected Handler commandHandler;
    protected FrameLayout contentMainLayout;
    private Rect displayRect;
    public Rect imageContentRect;
    private Path mPath;
    private Pair<Path, ShapeDocument> mPathDraw;
    private int oldMeasuredHeight;
    private int oldMeasuredWidth;
    protected PageDraw pageDrawer;
    protected ArrayList<Pair<Path, ShapeDocument>> paths;
    private Handler scaleCallback;
    private int viewHeight;
    private int viewWidth;
    protected int undonePosition = 0;
    protected int redrawPosition = -1;
    public int nDrawingAction = 0;
    protected int nDrawPathCount = 0;
    protected int threadEndPosition = 0;
    protected long nDrawingStartPosition = 0L;
    protected long nDrawingDuration = 0L;
    protected boolean bLandscape = false;
    private boolean bRedrawShape = false;
    private boolean bResetScaled = false;
    private float version = 1.0F;
    private int currentShape = 0;
    ShapeTouchLayout touchManager = null;
    private float minScale = 0.5F;
    private float maxScale = 4.0F;
    public float saveScale = 1.0F;
    public float touchScale = 1.0F;
    public float screenScale = 1.0F;
    public float canvasScale = 1.0F;
    public float captureScale = 1.0F;
    protected boolean scaleChanged = false;
    private RectF rect = new RectF();
    protected long drawerDuration = 0L;
    protected long drawerEnd = 0L;

    /**
     * Seeks playback to a position in the same time units as the shape headers. Type 0 shapes are
     * redrawn by path; other types are undone, redone or applied as actions.
     */
    public void redrawDuration(long position) {
        int pathCount = this.nDrawPathCount;
        threadEndPosition = 0;
        // Position 0 restarts undo and redo tracking from the first shape.
        if (position == 0L) {
            undonePosition = 0;
            redrawPosition = -1;
        }
        Log.d("...........", String.format("REDRAW DURATION %d %d", position, pathCount));

        // find the first shape that has not finished before the requested position
        int index = 0;
        // Find the first shape still unfinished at the requested position, that is, startTime +
        // span >= position. With shapes ending at 100, 250 and 400 and position 300, index becomes
        // 2. If every shape ends earlier, index equals paths.size().
        for (Pair<Path, ShapeDocument> pair : paths) {
            ShapeDocument shape = pair.second;
            if (shape.header.startTime + shape.header.span >= position) {
                break;
            }
            index++;
        }
        canvasView.setCanvas(viewWidth, viewHeight);
        touchManager.reloadContents(position);
        // No shape reaches the position, so the whole canvas is redrawn and the method returns
        // before setDuration and invalidate.
        if (pathCount <= index) {
            redrawCanvas();
            return;
        }
        Pair<Path, ShapeDocument> pair = paths.get(index);
        bRedrawShape = true;
        ShapeDocument shape = pair.second;
        if (shape.header.type != 0) {
            // Seeking again to the shape already handled, or to the one last undone, changes
            // nothing and returns without invalidating.
            if (redrawPosition == index) {
                return;
            }
            if (undonePosition != 0 && undonePosition == index) {
                return;
            }
            redrawPosition = index;
            drawerReset();
            Log.d("...........",
                    String.format("SHAPE UNDO REDO -> UNDO (%d) (%d) %d %d", shape.header.type,
                    index, undonePosition, redrawPosition));
            int type = shape.header.type;
            if (type == 2) {
                // undo
                if (undonePosition > redrawPosition) {
                    undonePosition = redrawPosition;
                }
                // undonePosition is first clamped to redrawPosition, so Undo and Redo never start
                // past the shape being sought.
                undonePosition = Undo(undonePosition, shape.header.startTime, pathCount);
            } else if (type != 3) {
                if (type == 14) {
                    pathDraw(shape, index, position);
                    undonePosition = index;
                } else if (nDrawingAction == 261) {
                    seekShape(shape, index, pathCount, position);
                } else if (type == 11) {
                    touchManager.shapeAction(shape, position);
                } else {
                    shapeAction(shape, index, pathCount, position);
                    undonePosition = index;
                }
            } else {
                // redo
                if (undonePosition > redrawPosition) {
                    undonePosition = redrawPosition;
                }
                undonePosition = Redo(undonePosition, shape.header.startTime, pathCount);
            }
            // Undo and Redo may return an index outside the list, including -1 after removeCanvas,
            // so it is range-checked before use. The position is cast to int, which truncates
            // values above Integer.MAX_VALUE.
            if (undonePosition >= 0 && undonePosition < pathCount) {
                ShapeDocument undone = paths.get(undonePosition).second;
                if (undone.isDrawnAt((int) position)) {
                    resetPath(undone.shapes);
                }
            }
        } else {
            redrawPosition = index;
            drawerReset();
            pathDraw(shape, index, position);
            undonePosition = index;
        }
        setDuration(position);
        canvasView.invalidate();
    }

    public void removeCanvas() {
        if (canvasView != null) {
            canvasView.removeCanvas();
        }
        // -1 falls outside the range check in redrawDuration and does not match the undonePosition
        // != 0 guard.
        undonePosition = -1;
        touchManager.reloadContents(0);
    }

    public void resetCanvas(int width, int height, float scale) {
        Log.d("........", String.format("1PAGE DRAWER SCREEN : (%f) %d %d", scale, width, height));
        Log.d("........", String.format("1PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));
        // Only records the flag and the scale; width and height are used for logging only.
        scaleChanged = true;
        Log.d("........", String.format("2PAGE DRAWER SCREEN : %d %d", pageDrawer.width, pageDrawer.height));
        canvasScale = scale;
    }

    public void resetContents(PageDraw pageDrawer) {
        this.pageDrawer = pageDrawer;
        Log.d("......", String.format("RESET CONTENT SIZE : %d", pageDrawer.contents.size()));
        for (PageDraw.Content content : pageDrawer.contents) {
            Log.d("......", String.format("RESET CONTENT SHAPE : %d %d", content.type, content.option));
            int type = content.type;
            if (type == 257) {
                // scaled image description
                byte[] data = content.data;
                // Data not held in memory is loaded from the page, and the content is skipped if
                // that still yields null.
                if (data == null) {
                    data = pageDrawer.loadData(content);
                }
                if (data != null) {
                    addScaleImageDescription(new String(data), content.index, 4);
                }
                continue;
            }
            if (type == 13) {
                // image item
                byte[] data = content.data;
                if (data == null) {
                    data = pageDrawer.loadData(content);
                }
                if (data != null) {
                    addImageItem(BitmapUtils.decodeBitmap(data), content.index, 4);
                }
                continue;
            }
            if (type == 258) {
                // text item
                addTextItem(null, content.index, 4);
            }
        }
    }

    protected void resetDraw() {
        int pathCount = this.nDrawPathCount;
        float screenScale = this.screenScale;
        int index = 0;
        int baseCount = 0;
        // Replays every path from the start. baseCount carries the running shape total, so a
        // record with 3 shapes after a base of 5 gets totalCount 8.
        for (Pair<Path, ShapeDocument> pair : paths) {
            pair.first.reset();
            ShapeDocument shape = pair.second;
            // Tracks the earliest start time seen. drawerEnd is measured relative to that start,
            // except for the first shape, where it takes the span alone.
            long drawerDuration = this.drawerDuration;
            if (drawerDuration == 0L) {
                this.drawerDuration = shape.header.startTime;
                drawerEnd = shape.header.span;
            } else if (drawerDuration > shape.header.startTime) {
                this.drawerDuration = shape.header.startTime;
            } else if (drawerEnd < shape.header.startTime + shape.header.span) {
                drawerEnd = shape.header.startTime + shape.header.span - drawerDuration;
            }
            int type = shape.header.type;
            if (type != 0) {
                if (type == 1) {
                    // clear
                    canvasView.clearCanvas(viewWidth, viewHeight);
                    Log.d(".......", String.format("Mode.CLEAR %d", 5));
                    shape.totalCount = 0;
                } else if (type == 2) {
                    Undo(index, shape.header.startTime, pathCount);
                    // pathCount comes from nDrawPathCount, not from paths.size(), so the index is
                    // bounds-checked before reading.
                    if (pathCount > index) {
                        ShapeDocument current = paths.get(index).second;
                        baseCount = current.totalCount - current.shapes.size();
                    }
                } else if (type == 3) {
                    Redo(index, shape.header.startTime, pathCount);
                    if (pathCount > index) {
                        baseCount = paths.get(index).second.totalCount;
                    }
                } else if (type != 14) {
                    if (type == 11) {
                        touchManager.shapeAction(shape, false);
                    }
                } else {
                    resetPathDraw(pair, screenScale);
                }
            } else {
                resetPathDraw(pair, screenScale);
            }
            if (shape.shapes.size() > 0) {
                shape.totalCount = shape.shapes.size() + baseCount;
            } else {
                shape.totalCount = baseCount;
            }
            index++;
        }
    }

    public void resetMeasureScale() {
        Log.d(".......", String.format("RESET MEASURE SCALE : %d %d", viewWidth, viewHeight));
        if (viewWidth > 0 && viewHeight > 0) {
            resetMeasureScale(viewWidth, viewHeight);
        }
    }

    protected void resetMeasureScale(int width, int height) {
        // Nothing is measured until a drawable with a nonzero intrinsic size exists, which avoids
        // dividing by a zero image size.
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        Log.d("...........",
                String.format("RESET DRAW SCALE : %f %f -> %f %f -> %d %d -> %d %d", getMatrixX(),
                getMatrixY(), getMatrixTranslateX(), getMatrixTranslateY(), drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), width, height));
        int pageWidth = pageDrawer.width;
        int pageHeight = pageDrawer.height;
        float fitSize;
        int maxSize;
        // The view's short side is paired with the page's matching side. A 1080x1920 view and a
        // 1200x1600 page give 1080 / 1200 = 0.9.
        if (width < height) {
            if (pageWidth < pageHeight) {
                fitSize = Math.min(pageWidth, width);
                maxSize = Math.max(pageWidth, width);
            } else {
                fitSize = Math.min(pageHeight, width);
                maxSize = Math.max(pageHeight, width);
            }
        } else {
            if (pageWidth > pageHeight) {
                fitSize = Math.min(pageWidth, height);
                maxSize = Math.max(pageWidth, height);
            } else {
                fitSize = Math.min(pageHeight, height);
                maxSize = Math.max(pageHeight, height);
            }
        }
        screenScale = fitSize / maxSize;
        // In a wide view this overrides the fit ratio: long view side over the short page side
        // minus the bar height. 1920 / (1200 - 48) is about 1.67. A zero denominator gives
        // Infinity rather than throwing.
        if (width > height) {
            float longSide = Math.max(width, height);
            screenScale = longSide / (Math.min(pageDrawer.width, pageDrawer.height) - pageDrawer.getBarHeight());
            Log.d(".....", String.format("...CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d)",
                    screenScale, width, height, width, height, pageDrawer.width, pageDrawer.height));
        } else if (pageDrawer.height != pageDrawer.getBarHeight() + height || pageDrawer.width != width) {
            float shortSide = Math.min(width, height);
            screenScale = shortSide / (Math.min(pageDrawer.width, pageDrawer.height) - pageDrawer.getBarHeight());
            Log.d(".....", String.format(".CANVAS SCALE MEASURE ORIENTATION111 : (%f) (%d %d) (%d %d) (%d %d)",
                    screenScale, width, height, width, height, pageDrawer.width, pageDrawer.height));
        }

        int defaultSize = ImageUtils.maxDimension;
        // With no page bitmap, a square of ImageUtils.maxDimension is used as the image size.
        Rect bitmapRect = new Rect(0, 0, defaultSize, defaultSize);
        Bitmap bitmap = pageDrawer.getBitmap();
        String message;
        if (bitmap != null) {
            bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            message = String.format("... BITMAP RECT (%d %d) (%d %d)", bitmap.getWidth(), bitmap.getHeight(),
                    bitmapRect.width(), bitmapRect.height());
        } else {
            message = String.format("... NOT BITMAP RECT (%f) (%d %d)", screenScale, bitmapRect.width(),
                    bitmapRect.height());
        }
        Log.d(".....", message);

        displayRect = getDisplayRect();
        Rect fitRect = LayoutUtils.fitRect(bitmapRect, width, height, bitmapRect.width() < bitmapRect.height(),
                getContext());
        imageContentRect = LayoutUtils.fitRect(bitmapRect, Math.min(displayRect.width(), displayRect.height()),
                Math.max(displayRect.width(), displayRect.height()), bitmapRect.width() < bitmapRect.height(),
                getContext());
        float contentScale = (float) Math.min(fitRect.width(), fitRect.height())
                / Math.min(imageContentRect.width(), imageContentRect.height());
        Log.d(".....",
                String.format("... CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) -> (%d %d)",
                contentScale, fitRect.width(), fitRect.height(), imageContentRect.width(),
                imageContentRect.height(), bitmapRect.width(), bitmapRect.height()));
        // portrait page taller than the display
        if (bitmapRect.width() < bitmapRect.height()
                && Math.max(displayRect.width(), displayRect.height()) < bitmapRect.height()) {
            contentScale = (float) Math.min(fitRect.width(), fitRect.height())
                    / Math.max(imageContentRect.width(), imageContentRect.height())
                    * (Math.max((float) displayRect.width(), (float) displayRect.height())
                    / Math.min((float) displayRect.width(), (float) displayRect.height()));
        }
        Log.d(".....",
                String.format("... CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) -> (%d %d)",
                contentScale, width, height, displayRect.width(), displayRect.height(), pageDrawer.width,
                pageDrawer.height, bitmapRect.width(), bitmapRect.height()));
        // In landscape the screen scale shrinks by the display's short-to-long ratio, for example
        // 1080 / 1920 = 0.5625.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenScale *= Math.min((float) displayRect.width(), (float) displayRect.height())
                    / Math.max((float) displayRect.width(), (float) displayRect.height());
        }
        Log.d(".....",
                String.format("CANVAS SCALE MEASURE ORIENTATION : (%f) (%d %d) (%d %d) (%d %d) (%d) (%d %f)",
                screenScale, width, height, displayRect.width(), displayRect.height(), pageDrawer.width,
                pageDrawer.height, pageDrawer.margin, pageDrawer.getBarHeight(), getVirtualBarHeight()));
        // captureScale must already be set. setCaptureScale only stores it, and it takes effect at
        // the next measurement.
        canvasScale = captureScale * contentScale;
        touchScale = canvasScale * screenScale;
        Log.d("...........",
                String.format("1RESET DRAW SCALE : (%f) %f -> %f %f %f %f -> %d %d", touchScale, screenScale,
                saveScale, canvasScale, contentScale, captureScale, width, height));
    }

    /**
     * Order matters here. Contents and scale are reset first, paths and nDrawPathCount are set
     * before resetDraw reads them, and drawerEnd is cleared so resetDraw can recompute it. A
     * negative start position skips the initial redraw.
     */
    public void resetPage(PageDraw pageDrawer, long nDrawingStartPosition) {
        if (pageDrawer == null) {
            return;
        }
        resetContents(pageDrawer);
        touchManager.resetContents(pageDrawer);
        resetScale();
        drawerReset();
        this.pageDrawer = pageDrawer;
        backgroundView.setPageDrawer(pageDrawer);
        setBackgroundLayout(pageDrawer.backgroundColor);
        displayRect = getDisplayRect();
        // The screen is always remeasured against the display rect, so this measurement replaces
        // one made by the four-argument overload.
        resetScreen(pageDrawer, displayRect.width(), displayRect.height());
        version = this.pageDrawer.getVersion();
        paths = this.pageDrawer.paths;
        nDrawPathCount = paths.size();
        drawerEnd = 0L;
        this.nDrawingStartPosition = nDrawingStartPosition;
        nDrawingDuration = nDrawingStartPosition;
        undonePosition = 0;
        Log.d("........", String.format("PAGE DRAWER SCREEN : (%d) %d %d", nDrawingStartPosition,
                this.pageDrawer.width, this.pageDrawer.height));
        resetDraw();
        if (nDrawingStartPosition >= 0L) {
            redrawAction(System.currentTimeMillis(), nDrawingStartPosition);
        }
        if (scaleCallback != null) {
            SendPagerCallback(MessageCode.messagePageReset);
        }
    }

    public void resetPage(PageDraw pageDrawer, long nDrawingStartPosition, int width, int height) {
        if (pageDrawer == null) {
            return;
        }
        // Nothing here clears bResetScaled, so after the first call this overload always returns
        // at once.
        if (bResetScaled) {
            return;
        }
        bResetScaled = true;
        resetScreen(pageDrawer, width, height);
        resetPage(pageDrawer, nDrawingStartPosition);
    }

    public void resetPath() {
        // The current path is cleared only once the replay has reached the last path. With 10
        // paths, threadEndPosition must be 9 or more.
        if (nDrawPathCount <= threadEndPosition + 1) {
            mPath.reset();
        }
    }

    public void resetScale() {
        Log.d("............", String.format("RESET SCALE %f....", saveScale));
        if (saveScale != 1.0F) {
            saveScale = 1.0F;
            // Both axes return to 1; saveScale is already 1 when the Y scale is set.
            contentMainLayout.setScaleX(1.0F);
            contentMainLayout.setScaleY(saveScale);
        }
        Log.d("............", "resetScale postRenderScale");
        postRenderScale();
        // Clearing the old measured size makes the next measure pass count as a size change.
        oldMeasuredHeight = 0;
        oldMeasuredWidth = 0;
        scaleInitial();
        canvasView.invalidate();
        postTranslate(0.0F, 0.0F);
    }

    protected void resetScreen(PageDraw pageDrawer, int width, int height) {
        this.pageDrawer = pageDrawer;
        backgroundView.setPageDrawer(pageDrawer);
        Log.d("...........", String.format("2RESET DRAW SCALE : %f -> %f %f -> %d %d", screenScale, saveScale,
                canvasScale, width, height));
        resetMeasureScale(width, height);
    }

    public void resetShapeContent() {
        Log.d("resetShapeContent", "resetShapeContent DATA:");
        if (touchManager != null) {
            touchManager.resetShapeContents();
        }
    }

    public void rotate(int angle) {
        // Negative multiples and 0 pass, since -90 % 90 is 0 in Java.
        if (angle % 90 != 0) {
            throw new IllegalArgumentException("angle must be a multiple of 90 degrees");
        }
        Matrix imageMatrix = backgroundView.getImageMatrix();
        rect.set(0.0F, 0.0F, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // The rotation pivots on the centre of the drawable's bounds after the current matrix is
        // applied.
        imageMatrix.mapRect(rect);
        imageMatrix.postRotate(angle, rect.centerX(), rect.centerY());
        backgroundView.setImageMatrix(imageMatrix);
    }

    protected void seekShape(ShapeDocument shape, int index, int pathCount, long position) {
        Log.d("...........", String.format("SHAPE UNDO REDO -> SEEK (%d) (%d) %d %d", shape.header.type, index,
                undonePosition, redrawPosition));
        int type = shape.header.type;
        // Types 4 and 5 draw only the record active at the position; a null record draws nothing.
        if (type != 4 && type != 5) {
            if (type == 11) {
                touchManager.reloadContents(position);
            } else {
                shapeAction(shape, index, pathCount, position);
            }
        } else {
            ShapeRecord record = shape.recordAt(position);
            if (record != null) {
                drawAction(record);
            }
        }
    }

    public void sendSignal() {}

    public void setBackgroundLayout(int color) {
        backgroundView.setImageBitmap(defaultBackground(color));
        setBackgroundColor(color);
    }

    public void setCallbackMenuHandler(Handler commandHandler) {
        this.commandHandler = commandHandler;
    }

    protected void setCanvas(int width, int height) {
        // When the canvas rejects the size, scale and replay state stay as they were.
        if (!canvasView.setCanvas(width, height))
            return;

        minScale = 0.5f;
        maxScale = 4.0f;

        bLandscape = (width > height);
        saveScale = 1.0f;
        // Measure before resetDraw, which reads screenScale for each path.
        resetMeasureScale(width, height);

        resetDraw();
        drawerReset();
        Log.d("........", String.format("SETCANVAS : %d %d %d", drawerEnd, undonePosition, redrawPosition));
        drawerEnd = 0;
        // The next seek treats the last redrawn shape as the undone one; this is -1 when nothing
        // has been redrawn yet.
        undonePosition = redrawPosition;
    }

    public void setCaptureScale(float captureScale) {
        Log.d("......", String.format("SET CAPTURE SCALE (%f)", this.captureScale));
        this.captureScale = captureScale;
    }

    public void setColor(int color) {
        canvasView.setColor(color);
        currentShape = 0;
        // mPathDraw must be set before this call. The pending shape becomes a plain type 0 stroke
        // in the new color.
        ShapeDocument shape = mPathDraw.second;
        shape.header.type = 0;
        shape.header.color = color;
    }
}
