package net.velrirel.framework.eboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import app.file.BitmapUtils;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.shape.file.RectUtils;
import app.shape.view.ResizableShapeView;
import app.shape.view.SelectableShapeView;
import java.util.ArrayList;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.controls.ShapeTextView;
import net.velrirel.framework.Shape.ShapeContainer;
import net.velrirel.framework.withnote.ImageNoteView;

public class DrawingCanvasLayout extends FrameLayout {

    protected ArrayList<Pair<Path, ShapeDocument>> paths;
    protected ArrayList<Integer> groups;
    protected PageDraw pageDrawer;

    protected DrawingCanvas canvasView;

    public int nSequence = 0;

    /**
     * Boundary between applied and undone entries in paths. Undo lowers it, Redo raises it, and
     * RedoClear drops everything at or after it.
     */
    protected int undonePosition = 0;
    protected int redrawPosition = -1;

    /*
    drawing state
     */
    private int selectPosition = -1;
    /**
     * Holds the code of the last state-changing message handled in callbackMessage, such as 4096,
     * 257 or 258.
     */
    public int nDrawingAction = 0;
    protected int nDrawPathCount = 0;

    private Handler scaleCallback;
    private Thread threadDrawer;

    protected int threadEndPosition = 0;

    protected long nDrawingStartPosition = 0;
    protected long nDrawingDuration = 0;

    ShapeTouchLayout touchManager = null;

    ItemCallback callback = new ItemCallback() {

        @Override
        public void selectView(View view) {

        }

        @Override
        public void selectView(View view, int nSection) {
            // The view must be a SelectableShapeView or this cast throws.
            touchManager.setShapeView((SelectableShapeView) view, nSection);

        }

        @Override
        public void setChecked(CellTemplate cellItem, boolean isChecked) {

        }

        @Override
        public boolean IsLastItem(CellTemplate cellItem) {
            return false;

        }
    };

    /**
     * Scans forward from index, clamped to 0, up to nDrawPathCount, skipping types 2 and 3. It
     * returns the index after the first entry it redoes. With none found, it returns the last
     * index visited.
     */
    protected int Redo(int index, int stamp, int count) {
        int nCount = nDrawPathCount;
        int nPrevious = index;

        for (index = Math.max(index, 0); index < nCount; nPrevious = index++) {
            ShapeDocument shape = paths.get(index).second;
            if (shape.info.type == 2 || shape.info.type == 3) continue;

            if (shape.canRedo(stamp)) {
                shape.setStamp(shape.info.drawStamp);
                return index + 1;
            }
        }
        return nPrevious;
    }

    /**
     * Returns early unless undonePosition lies in [0, nDrawPathCount). In 4352 the first entry not
     * of type 2 or 3 is redone even if canRedo refuses it.
     */
    public void Redo() {

        if (threadDrawer != null) {
            if (threadDrawer.isAlive()) threadDrawer.interrupt();
        }

        int nCount = nDrawPathCount;
        int nIndex = undonePosition;

        if (nIndex < 0 || nCount <= nIndex) return;

        ShapeDocument shape = paths.get(nIndex).second;
        int nActionStamp = getCurrentPosition();
        int nExecuted = 0;
        int nNextPosition = nIndex;

        for (nIndex = Math.max(undonePosition, 0); nIndex < nCount; nNextPosition = nIndex++) {
            shape = paths.get(nIndex).second;
            if (shape.info.type == 2
                    || shape.info.type == 3) continue;

            if (shape.canRedo(nActionStamp) || nDrawingAction == 4352) {

                shape.setStamp(shape.info.drawStamp);

                // The boundary moves to the next entry not of type 2 or 3, or to nCount when none
                // follows.
                for (nNextPosition = nIndex + 1; nNextPosition < nCount; nNextPosition++) {
                    shape = paths.get(nNextPosition).second;
                    if (shape.info.type == 2
                            || shape.info.type == 3) continue;
                    break;
                }

                nExecuted = 1;
                break;
            }
        }

        // Reads the entry at the old boundary before it is moved, so the recorded sequence is the
        // one the redo started from.
        if (undonePosition < nCount && nExecuted == 1) {
            shape = paths.get(undonePosition).second;
            DrawAction(3, nActionStamp, 0, shape.info.sequence, 0);
        }

        // With nothing redone, the loop leaves nNextPosition at the last visited index, nCount -
        // 1.
        undonePosition = nNextPosition;

        canvasView.invalidate();
    }


    public void RedoClear() {
        if (threadDrawer != null) {
            if (threadDrawer.isAlive()) threadDrawer.interrupt();
        }
        // Removes from the highest index down so lower indices stay valid while removing.
        for (int nCount = nDrawPathCount; nCount > undonePosition; nCount--) {
            paths.remove(nCount - 1);
            Log.d("...........", String.format("-2PATH COUNT : (%d)", paths.size()));
        }
    }

    public void ResetLayout() {
        ResetScaleLayout();
    }


    public void SelectClear() {
        selectPosition = -1;
        groups.clear();
    }


    /**
     * Returns false without recording anything when checkPage fails. Each accepted call takes a
     * new sequence.
     */
    public boolean SelectPage(int position, int value) {

        if (!checkPage())return false;
        DrawAction(9, value, 0, PageDraw.nextSequence(), position);
        return true;
    }

    /**
     * The first selected position becomes selectPosition. Every call appends to groups, so a
     * position can appear more than once.
     */
    public void SelectShape(int position) {

        if (selectPosition < 0)
            selectPosition = position;
        else {
            for (Integer shape : groups) {
                int nSequence = shape;
                if (nSequence == position) break;
            }
        }
        groups.add(position);
        DrawAction(11, getCurrentPosition(), 0, position, 0);
    }

    public float saveScale = 1.0f;
    protected long drawerEnd = 0;
    protected long drawerRestart = 0;

    /**
     * Does nothing without a handler. PAGER_SHOW is suppressed while in 4096 or 4352. The scale
     * travels as a boxed Float in obj.
     */
    public void SendPagerCallback(int mode) {

        if (scaleCallback == null)
            return;
        if (mode == MessageCode.PAGER_SHOW && (nDrawingAction == 4096 || nDrawingAction == 4352))
            return;

        Message msg = scaleCallback.obtainMessage();
        msg.what = mode;
        msg.obj = saveScale;
        scaleCallback.sendMessage(msg);
    }

    /**
     * Scans backward from index, skipping types 2 and 3. It stamps the first undoable entry and
     * returns the index before it, so index 4 with entry 2 undoable returns 1. If none is found it
     * returns 0. A negative index returns 0, and an index at or past count is returned unchanged.
     */
    protected int Undo(int index, int stamp, int count) {
        ShapeDocument shape;
        if (index < 0) return 0;
        if (index >= count) return index;

        int nResult = index;
        while (index >= 0) {
            nResult = index;
            shape = paths.get(index).second;
            if ((shape.info.type != 2
                    && shape.info.type != 3)
                    && shape.canUndo(stamp)) {
                shape.setStamp(stamp);
                nResult = index - 1;
                break;
            }
            index--;
        }
        return nResult;
    }

    public void Undo() {
        if (threadDrawer != null) {
            if (threadDrawer.isAlive()) threadDrawer.interrupt();
        }

        // The drawer is cleared even when there turns out to be nothing to undo.
        DrawerClear();

        ShapeDocument shape;
        int nCount = nDrawPathCount;
        int nIndex = undonePosition;
        int nActionStamp = 0;

        Log.d("...........", String.format("UNDO ACTION %d %d", undonePosition, nCount));
        if (nIndex <= 0 || nCount < nIndex) return;

        // The boundary is decremented before the backward search starts from it.
        nIndex = --undonePosition;
        nActionStamp = getCurrentPosition();

        for (nIndex = Math.max(nIndex, 0); nIndex >= 0; nIndex--) {
            shape = paths.get(nIndex).second;
            if ((shape.info.type != 2
                    && shape.info.type != 3)
                    && shape.canUndo(nActionStamp)) {
                shape.setStamp(nActionStamp);
                break;
            }
        }
        // nothing undoable found: stop at the first entry
        if (nIndex < 0) nIndex = 0;

        if (nIndex < 0) return;

        // Uses the decremented boundary, read before it is replaced by the found index.
        shape = paths.get(undonePosition).second;
        DrawAction(2, nActionStamp, 0, shape.info.sequence, 0);
        undonePosition = nIndex;

        canvasView.invalidate();
    }

    public void addCutterImage(String strFilePath, long nDrawingDuration) {
        Log.d("..........", String.format("addCutterImage %s", strFilePath));
        Bitmap bitmap = BitmapUtils.loadBitmap(strFilePath);
        Log.d("..........", String.format("addCutterImage %s", strFilePath));
        // Id 0 makes this a new item, and visibility 0 equals View.VISIBLE.
        addImageItem(bitmap, 0, 0, nDrawingDuration);
    }


    /**
     * A null bitmap is ignored. A positive id that already has a view only makes it visible again.
     * Id 0 creates a new item with a fresh sequence, stores the PNG bytes, records shape_ready and
     * selects it. A negative id also gets a fresh sequence but skips storing and selecting.
     */
    protected void addImageItem(Bitmap bitmap, int nShapeItemId, int visibility) {
        if (bitmap == null) return;


        if (nShapeItemId > 0 && touchManager.getShapeView(nShapeItemId) != null) {

            touchManager.getShapeView(nShapeItemId).setVisibility(View.VISIBLE);
            Log.d("..........", String.format("FIND EXIST IMAGE Item : %d", nShapeItemId));
            return;
        }


        boolean isPortrait = (bitmap.getWidth() < bitmap.getHeight());
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rect = RectUtils.fitRect(rect, ImageUtils.maxDimension, ImageUtils.maxDimension, isPortrait, getContext());
        Log.d(".........", String.format("BITMAP RECT : %d %d", bitmap.getWidth(), bitmap.getHeight()));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
        ResizableShapeView shape = new ResizableShapeView(getContext());
        shape.setVisibility(visibility);
        shape.setShapeType(13);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.TRANSPARENT);
        shape.setImage(bitmap);


        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.PNG),
                    13, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        touchManager.addWrapper(shape, IsShapeSelected());
        Log.d("resetShapeContent", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());


        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            // Brought to front only when other children exist.
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }

    }

    /**
     * The duration is kept in a shared field, overwritten by every add call.
     */
    public void addImageItem(Bitmap bitmap, int nShapeItemId, int visibility, long nDrawingDuration) {

        this.nDrawingDuration = nDrawingDuration;
        addImageItem(bitmap, nShapeItemId, visibility);
    }


    public void addScaleImage(String strFilePath, int nShapeItemId, long nDrawingDuration) {
        Uri uri = Uri.parse(strFilePath);

        Log.d("..........", String.format("addScaleImage (%d) %s -> %s", nDrawingDuration, strFilePath, uri));
        // The file's text content becomes the description. The parsed Uri is only logged.
        String strDescription = FileReader(strFilePath);
        addScaleImageDescription(strDescription, nShapeItemId, 0, nDrawingDuration);


    }

    protected void addScaleImageDescription(String strDescription, int nShapeItemId, int visibility) {

        if (nShapeItemId > 0 && touchManager.getShapeView(nShapeItemId) != null) {
            touchManager.getShapeView(nShapeItemId).setVisibility(View.VISIBLE);

            Log.d("..........", String.format("FIND EXIST SCALE Item : %d", nShapeItemId));
            return;
        }

        ImageNoteView image = new ImageNoteView(getContext());
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setImageData(strDescription);

        Log.d("..........", String.format("addScaleImage %s", strDescription));
        Log.d("..........", String.format("addScaleImage %d %d", image.getWidth(), image.getHeight()));

        // A freshly created view reports 0 size before layout, so 600x600 is the fallback.
        int nWidth = 600;
        int nHeight = 600;

        if (image.getWidth() > 0) nWidth = image.getWidth();
        if (image.getHeight() > 0) nHeight = image.getHeight();


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nWidth, nHeight);
        ResizableShapeView shape = new ResizableShapeView(getContext());
        shape.setVisibility(visibility);
        shape.setShapeType(257);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.TRANSPARENT);


        shape.setContentView(image);

        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(strDescription.getBytes(),
                    257, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        touchManager.addWrapper(shape, IsShapeSelected());
        Log.d("resetShapeContent", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());

        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }

    }

    public void addScaleImageDescription(String strDescription, int nShapeItemId, int visibility, long nDrawingDuration) {

        this.nDrawingDuration = nDrawingDuration;
        addScaleImageDescription(strDescription, nShapeItemId, visibility);
    }

    /**
     * Unlike the other adders, there is no lookup of an existing view for a positive id, and
     * visibility stays at the view default.
     */
    protected void addScaleJsonDescription(String strDescription, int nShapeItemId) {

        Log.d("..........", String.format("addScaleJsonDescription -> %s", strDescription));

        ShapeContainer image = descriptionToImageView(strDescription);


        int nWidth = 500;
        int nHeight = 500;

        // Shape sizes are truncated to whole pixels.
        if (image.getShapeWidth() > 0) nWidth = (int) image.getShapeWidth();
        if (image.getShapeHeight() > 0) nHeight = (int) image.getShapeHeight();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nWidth, nHeight);
        ResizableShapeView shape = new ResizableShapeView(getContext());
        shape.setShapeType(257);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.TRANSPARENT);
        shape.setContentView(image);

        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        image.invalidate();

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(strDescription.getBytes(),
                    257, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        touchManager.addWrapper(shape, IsShapeSelected());
        Log.d("resetShapeContent", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());

        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }
    }

    public void addScaleJsonDescription(String strDescription, int nShapeItemId, long nDrawingDuration) {

        this.nDrawingDuration = nDrawingDuration;
        addScaleJsonDescription(strDescription, nShapeItemId);


    }

    protected void addTextItem(String strText, int nShapeItemId, int visibility) {

        if (nShapeItemId > 0 && touchManager.getShapeView(nShapeItemId) != null) {

            touchManager.getShapeView(nShapeItemId).setVisibility(View.VISIBLE);
            Log.d("..........", String.format("FIND EXIST TEXT Item : %d", nShapeItemId));
            return;
        }

        // Text items always start at 400x120 on a light gray background.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(400, 120);
        ShapeTextView shape = new ShapeTextView(getContext());
        shape.setVisibility(visibility);
        shape.setShapeType(258);
        shape.setShapeSequence((nShapeItemId > 0 ? nShapeItemId : PageDraw.nextSequence()));
        shape.setLayoutParams(layoutParams);
        shape.setBackgroundColor(Color.LTGRAY);
        // Lets the text view report selection through callback to touchManager.
        shape.setBridge(callback);

        Point pt = getDisplayPoint(layoutParams.width, layoutParams.height);
        shape.setPosition(pt.x, pt.y);
        shape.setX(pt.x);
        shape.setY(pt.y);

        if (nShapeItemId == 0) {
            pageDrawer.setShapeContent(null,
                    258, shape.getShapeSequence());
            shape_ready(11, shape.getShapeSequence());
        }

        Log.d("addTextItem", "setShapeContent DATA:" + nShapeItemId + "->" + shape.getShapeSequence());

        // Content is read back from pageDrawer. A new item therefore gets what was just stored,
        // and a restored id gets its saved content.
        shape.setShapeContent(pageDrawer.getShapeContent(shape.getShapeSequence()));
        touchManager.addWrapper(shape, IsShapeSelected());

        if (nShapeItemId == 0) {
            touchManager.setWrapper(shape);
            if (touchManager.getChildCount() > 1)
                shape.bringToFront();
        }


    }

    public void addTextItem(String strText, int nShapeItemId, int visibility, long nDrawingDuration) {

        Log.d("addTextItem", "setShapeContent DATA:" + nShapeItemId + "->" + nDrawingDuration);

        this.nDrawingDuration = nDrawingDuration;
        addTextItem(strText, nShapeItemId, visibility);
    }


    /**
     * Repeated 4096 messages are ignored while 4096 is already the current action. The meaning of
     * arg1 differs per case: a start offset, a duration, a shape position or a child index.
     */
    public void callbackMessage(Message message) {

        Log.d("............", String.format("ACTION callbackMessage %d %d %d %d",
                nSequence, nDrawingAction, 4096, message.what));
        if (nDrawingAction == 4096 && message.what == nDrawingAction)
            return;

        int nChildIndex = message.arg1;
        switch (message.what) {
            case 4096:
                drawerEnd = 0;
                SendPagerCallback(MessageCode.PAGER_HIDE);
                nDrawingAction = 4096;
                redrawAction(System.currentTimeMillis(), message.arg1);
                break;
            // Drops all paths and timing, leaving an empty canvas.
            case 260: {
                nDrawingAction = 260;
                paths.clear();
                DrawerClear();
                nDrawingStartPosition = 0;
                drawerEnd = 0;
                nDrawingDuration = 0;
                canvasView.invalidate();
                break;
            }
            case 257: {
                Log.d("............", String.format("RESET PALYER %d %d", nDrawingAction, nChildIndex));
                if (nDrawingAction != 257) {
                    redrawPosition = -1;
                    threadEndPosition = 0;

                    DrawerClear();
                    canvasView.invalidate();
                    Log.d("............", String.format("RESET PALYER %d %d %d", nDrawingStartPosition, nDrawingDuration, paths.size()));
                } else if (nChildIndex < 50) {
                    undonePosition = 0;
                    canvasView.invalidate();
                }

                drawerEnd = 0;
                nDrawingAction = 257;

                // The child index is passed on with 100 added, so arg1 10 becomes 110.
                redrawAction(System.currentTimeMillis(), nChildIndex + 100);
            }
            break;
            case 261: {
                if (threadDrawer != null) {
                    if (threadDrawer.isAlive()) threadDrawer.interrupt();
                }
                nDrawingAction = 261;
                DrawerClear();
                redrawAction(message.arg1);
                break;
            }

            case 4: {
                drawerReset();
                drawerEnd = 0;
                resetContents();
                break;
            }
            case 258: {
                if (threadDrawer != null) {
                    if (threadDrawer.isAlive()) threadDrawer.interrupt();
                }

                ResetScaleLayout();

                if (nDrawingAction == 4096) {
                    // Adds the elapsed milliseconds of the 4096 run to drawerEnd. For example,
                    // start 1000, restart 200 and now 5000 add 3800. This only happens when
                    // leaving 4096.
                    drawerEnd += (System.currentTimeMillis() - nDrawingStartPosition - drawerRestart);
                    clearItems();
                } else if (nDrawingAction == 4352) {
                    clearItems();
                }

                nDrawingAction = 258;
                nDrawingDuration = message.arg1;
                Log.d("............", String.format("RESET PALYER STOP %d -> %d", nDrawingAction, nDrawingDuration));
                break;
            }
            case 259: {
                if (threadDrawer != null) {
                    if (threadDrawer.isAlive()) threadDrawer.interrupt();
                }

                if (nDrawingAction == 4096) {
                    drawerEnd += (System.currentTimeMillis() - nDrawingStartPosition - drawerRestart);
                }

                nDrawingAction = 259;
                nDrawingDuration = message.arg1;

                completeDraw(message.arg1);
                Log.d("............", String.format("RESET PALYER COMPLETE %d", nDrawingAction));
                break;
            }
            case 4352:
                nDrawingAction = 4352;
                setDuration(nChildIndex);
                completeDraw(nChildIndex);
                Log.d("............", String.format("RESET PALYER PAUSE %d -> %d %d",
                        nDrawingAction, nChildIndex, nDrawingDuration));
                break;
            case 256: {
                redrawPosition = -1;
                this.nDrawingAction = 256;
                drawerRestart = nChildIndex;
                this.setStartTime(nChildIndex);
                break;
            }

            case 160:
                SelectShape(message.arg1);
                break;

            case 7:
                PageClear();
                break;

            case 6:
                Redo();
                break;
            case 5:
                Undo();
                break;
            case 1025:
                NextPage(message.arg2);
                break;
            case 1026:
                PreviousPage(message.arg2);
                break;
            case 1024:
                // Note the order: arg2 is the page position and arg1 the value, matching
                // SelectPage(position, value).
                SelectPage(message.arg2, message.arg1);
                break;

            default:
                break;
        }
    }


    /**
     * Copies as mutable because a Canvas can only draw into a mutable bitmap.
     */
    public Bitmap changeBackgroundColor(int color) {
        Bitmap bmOriginal = defaultBackground();
        Bitmap bmColored = bmOriginal.copy(bmOriginal.getConfig(), true);
        Paint paint = new Paint();
        // Each channel is scaled by the matching channel of color over 255, then 1 is added to
        // blue. White under 0xFF8000 becomes (255, 128, 1).
        paint.setColorFilter(new LightingColorFilter(color, 1));
        Canvas canvas = new Canvas(bmColored);
        canvas.drawBitmap(bmColored, 0, 0, paint);
        return bmColored;
    }

}
