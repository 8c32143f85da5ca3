/*
 * Renders one page of a PDF file into an ImageView with the platform PdfRenderer. The task is
 * started with a ShapeAttributes whose kind is the 1-based page number and whose label is the file
 * path. doInBackground opens the file and renderer, then posts a runnable to the supplied Handler,
 * which renders the page and closes the renderer on the handler's thread. The renderer, file
 * descriptor and open page are shared fields, so openRender must run before any getPageBitmap call
 * and closeRender after the last one. The task's own result is null; the view is updated from the
 * posted runnable.
 */
package net.velrirel.framework.eboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import app.file.LayoutUtils;
import net.velrirel.eboard.ShapeAttributes;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

@TargetApi(21)
public class PdfRenderTask extends AsyncTask<ShapeAttributes, Void, Bitmap> {
    /**
     * Opened together by openRender and released together by closeRender; mCurrentPage is the one
     * page kept open at a time.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer.Page mCurrentPage;
    private PdfRenderer mPdfRenderer;

    private boolean bContinue = false;
    /**
     * Used by getPageBitmap0's size formula and in log output.
     */
    private float scale = 1.0f;
    /**
     * Held weakly, so a view that has gone away is skipped rather than kept alive by the task.
     */
    private final WeakReference<ImageView> imageViewReference;
    private Context context;
    /**
     * Set from the task argument in doInBackground; getFilename returns null before that.
     */
    private String filename;
    private Handler handler;
    /**
     * Default display size read at construction; getPageBitmap1 is the one method that uses it.
     */
    private int screenWidth;
    private int screenHeight;


    public PdfRenderTask(Context context, ImageView imageView, float scale, Handler h) {
        imageViewReference = new WeakReference<>(imageView);

        this.context = context;
        this.handler = h;

        this.scale = scale;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

    }

    /**
     * Leaves scale at its default of 1.0.
     */
    public PdfRenderTask(Context context, ImageView imageView, Handler h) {
        imageViewReference = new WeakReference<>(imageView);

        this.context = context;
        this.handler = h;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

    }

    private void logMatrix(String tag, Matrix matrix){
        float[] matrixElements = new float[9];
        matrix.getValues(matrixElements);

        Log.e(".......", String.format("%s: %s\n" +
                        "scale (x,y) = (%f, %f)\n" +
                        "translate (x,y) = (%f, %f)\n" +
                        "skew (x,y) = (%f, %f)\n" +
                        "perspective-0 = %f\n" +
                        "perspective-1 = %f\n" +
                        "perspective-2 = %f",
                tag, matrix,
                matrixElements[Matrix.MSCALE_X], matrixElements[Matrix.MSCALE_Y],
                matrixElements[Matrix.MTRANS_X], matrixElements[Matrix.MTRANS_Y],
                matrixElements[Matrix.MSKEW_X], matrixElements[Matrix.MSKEW_Y],
                matrixElements[Matrix.MPERSP_0], matrixElements[Matrix.MPERSP_1],
                matrixElements[Matrix.MPERSP_2])
        );
    }

    private void sendMessage(int what, int arg1, int arg2, Bitmap bitmap) {
        if (handler != null) {
            Message msg = Message.obtain(handler, 0);
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = bitmap;
            handler.sendMessage(msg);
        }
    }

    /**
     * Releases page, renderer and descriptor in that order; any exception, including when nothing
     * was opened, is swallowed, so it can be called on every exit path.
     */
    public void closeRender() {
        try {
            if (null != mCurrentPage) mCurrentPage.close();
            mPdfRenderer.close();

            mFileDescriptor.close();
        } catch (Exception e) {}
    }

    @Override
    protected Bitmap doInBackground(final ShapeAttributes... source) {
        // A null first argument or a page number below 1 ends the task before any file is opened.
        if (source[0] == null) return null;

        final int page = source[0].kind;
        if (page <= 0) return null;
        filename = source[0].label;
        int pageType = source[0].colorIndex;
        boolean posted = false;
        try {
            openRender(context, filename);
            int cntPage = getPageCount();
            Log.d("............", String.format("FILENAME doInBackground...: %s, %d / %d", filename, page, cntPage));
            if (imageViewReference != null) {
                final ImageView _imageView = imageViewReference.get();
                if (_imageView != null) {
                    _imageView.setImageMatrix(_imageView.getImageMatrix());

                    if (handler != null) {
                        // Rendering and closing happen in the posted runnable, so the renderer
                        // stays open until that runnable runs; the finally closes it even when
                        // rendering throws. The bitmap is not applied when getPageBitmap returns
                        // null for a page past the end, or when the task has been cancelled in the
                        // meantime.
                        posted = handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap;
                                try {
                                    bitmap = getPageBitmap(page - 1);
                                } finally {
                                    closeRender();
                                }

                                if (bitmap != null && !isCancelled()) {
                                    _imageView.setImageBitmap(bitmap);
                                    _imageView.invalidate();
                                }
                            }
                        });
                    }
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        // When nothing was posted (no view, no handler, a refused post, or a failed open) no
        // runnable will close the renderer, so it is closed here.
        if (!posted) closeRender();
        if (bContinue) {
            bContinue = false;
        }

        // Every path returns null, and onPostExecute does nothing with the result.
        return null;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Renders a 0-based page at a size tied to screen density: zoom is densityDpi / 72 in integer
     * division, capped at 4. A 612 × 792 point page at 320 dpi gives 320/72 = 4, so 2448 × 3168
     * pixels; at 240 dpi the zoom is 3, giving 1836 × 2376. A page index at or past the page count
     * returns null.
     */
    public Bitmap getPageBitmap(int page) {
        if (mPdfRenderer.getPageCount() <= page) {
            return null;
        }
        // Close the current page before opening another one.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        // Use Page.RENDER_MODE_FOR_DISPLAY when rendering to the screen, BY DEFAULT.
        // Use Page.RENDER_MODE_FOR_PRINT when rendering for printing.
        mCurrentPage = mPdfRenderer.openPage(page);
        int pageW = mCurrentPage.getWidth();
        int pageH = mCurrentPage.getHeight();

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%d %f %f %d %d) => %d %d",
                context.getResources().getDisplayMetrics().densityDpi,
                context.getResources().getDisplayMetrics().density,
                context.getResources().getDisplayMetrics().scaledDensity,
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels,
                pageW, pageH));


        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE => (%f)",
                (float) Math.max(context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels) / Math.max(pageW, pageH)));

        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        float zoom = Math.min(densityDpi/72, 4);

        int scaledPdfPageWidth = (int)(mCurrentPage.getWidth() * zoom);
        int scaledPdfPageHeight = (int)(mCurrentPage.getHeight() * zoom);

        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE (%f) (%d %d) => %d %d", zoom, pageW, pageH, scaledPdfPageWidth, scaledPdfPageHeight));

        Bitmap bitmap = Bitmap.createBitmap(scaledPdfPageWidth, scaledPdfPageHeight, Bitmap.Config.ARGB_8888);
        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE (%f)(%f) (%d %d) => %d %d", zoom, scale, scaledPdfPageWidth,scaledPdfPageHeight,
                bitmap.getWidth(), bitmap.getHeight()));

        // Note that pre-filling bitmap with white pixel is needed.
        bitmap.eraseColor(Color.WHITE);

        // With no clip rectangle and no transform, the whole page is scaled to fill the bitmap.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        return bitmap;
    }

    /**
     * Sizes the bitmap from screen pixels and scale: width is widthPixels × pageWidth / 72 ×
     * 12·scale / 40, height is heightPixels × pageHeight / 72 × 12·scale / 64. For a 1080 × 1920
     * screen, a 612 × 792 page and scale 1: 1080·612/72 = 9180, ×12/40 = 2754 wide; 1920·792/72 =
     * 21120, ×12/64 = 3960 high.
     */
    public Bitmap getPageBitmap0(int page) {
        if (mPdfRenderer.getPageCount() <= page) {
            return null;
        }
        // Close the current page before opening another one.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        // Use Page.RENDER_MODE_FOR_DISPLAY when rendering to the screen, BY DEFAULT.
        // Use Page.RENDER_MODE_FOR_PRINT when rendering for printing.
        mCurrentPage = mPdfRenderer.openPage(page);
        int pageW = mCurrentPage.getWidth();
        int pageH = mCurrentPage.getHeight();

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%d %f %f %d %d) => %d %d",
                context.getResources().getDisplayMetrics().densityDpi,
                context.getResources().getDisplayMetrics().density,
                context.getResources().getDisplayMetrics().scaledDensity,
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels,
                pageW, pageH));


        float widthScale = (float) Math.max(context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels) / Math.max(pageW, pageH);
        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE => (%f)", widthScale));
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        float zoom = Math.min(densityDpi / 72, widthScale);


        float realScale = 12 * scale;

        int largeOne = Math.max(pageW, pageH);
        int smallOne = Math.min(pageW, pageH);
        // The product of screen pixels and page points is computed in int before the float
        // division by 72.
        int scaledPdfPageWidth = (int)(context.getResources().getDisplayMetrics().widthPixels * mCurrentPage.getWidth() / 72f * realScale / 40f);
        int scaledPdfPageHeight = (int)(context.getResources().getDisplayMetrics().heightPixels * mCurrentPage.getHeight() / 72f * realScale / 64f);
        Bitmap bitmap = Bitmap.createBitmap(scaledPdfPageWidth, scaledPdfPageHeight, Bitmap.Config.ARGB_8888);



        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE (%f) => (%f)(%f) (%d %d) => %d %d",
                widthScale, zoom, scale, scaledPdfPageWidth,scaledPdfPageHeight,
                bitmap.getWidth(), bitmap.getHeight()));

        // Note that pre-filling bitmap with white pixel is needed.
        bitmap.eraseColor(Color.WHITE);

        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE (%f) (%d %d) => %d %d", zoom, pageW, pageH, scaledPdfPageWidth, scaledPdfPageHeight));

        float widthInches = realScale * 160.0f / context.getResources().getDisplayMetrics().densityDpi;
        Matrix m = new Matrix();
        m.setScale(widthInches, widthInches);
        // As in getPageBitmap, the page is stretched to the bitmap's full size.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        return bitmap;
    }

    /**
     * Fits the page through LayoutUtils.fitRect against the screen held upright (shorter side as
     * width, longer as height) to derive a zoom that is logged; the bitmap itself is sized at
     * densityDpi / 72 pixels per point.
     */
    public Bitmap getPageBitmap1(int page) {
        if (mPdfRenderer.getPageCount() <= page) {
            return null;
        }
        // Close the current page before opening another one.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        // Use Page.RENDER_MODE_FOR_DISPLAY when rendering to the screen, BY DEFAULT.
        // Use Page.RENDER_MODE_FOR_PRINT when rendering for printing.
        mCurrentPage = mPdfRenderer.openPage(page);
        int pageW = mCurrentPage.getWidth();
        int pageH = mCurrentPage.getHeight();


        // fit pdf Dimension to our screen
        Rect srcRect = new Rect(0,0,pageW,pageH);

        final Rect fitRcCanvas = LayoutUtils.fitRect(srcRect, Math.min(screenWidth, screenHeight), Math.max(screenWidth, screenHeight), true);

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE  %d %d -> %d %d", pageW, pageH, fitRcCanvas.width(), fitRcCanvas.height()));

        float zoom = 1f;
        // Zoom stays 1 unless the fitted rectangle is larger than the page in some dimension; then
        // landscape pages scale by width and others by height, e.g. a fitted height of 1398 for a
        // 792-point page gives 1398 / 792 ≈ 1.77.
        if (fitRcCanvas.width() > pageW || fitRcCanvas.height() > pageH) {
            if (pageW > pageH) { // landscape page
                zoom = (float) fitRcCanvas.width() / pageW;
            } else {
                zoom = (float) fitRcCanvas.height() / pageH;
            }
        }

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%f) %d %d -> %d %d", zoom, mCurrentPage.getWidth(), mCurrentPage.getHeight(), screenWidth, screenHeight));

        int scaledPdfPageWidth = (int)(mCurrentPage.getWidth() * zoom);
        int scaledPdfPageHeight = (int)(mCurrentPage.getHeight() * zoom);

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%d %f %f %d %d) => %d %d",
                context.getResources().getDisplayMetrics().densityDpi,
                context.getResources().getDisplayMetrics().density,
                context.getResources().getDisplayMetrics().scaledDensity,
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels,
                scaledPdfPageWidth, scaledPdfPageHeight));

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%f) => %d %d",
                zoom, scaledPdfPageWidth, scaledPdfPageHeight));

        Matrix m2 = imageViewReference.get().getImageMatrix();
        float[] matrixElements = new float[9];
        m2.getValues(matrixElements);
        float xx = matrixElements[Matrix.MSCALE_X];
        float yy = matrixElements[Matrix.MSCALE_Y];

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%f) => %f %f", zoom,xx,yy));



        Matrix m = new Matrix();
        m.setValues(matrixElements);
        float tt = matrixElements[Matrix.MTRANS_X];


        // Integer arithmetic throughout: at 320 dpi a 612 × 792 page gives 320·612/72 = 2720 by
        // 320·792/72 = 3520 pixels.
        scaledPdfPageWidth = (context.getResources().getDisplayMetrics().densityDpi*mCurrentPage.getWidth()/72);
        scaledPdfPageHeight =(context.getResources().getDisplayMetrics().densityDpi*mCurrentPage.getHeight()/72);
        Bitmap bitmap = Bitmap.createBitmap(scaledPdfPageWidth, scaledPdfPageHeight, Bitmap.Config.ARGB_8888);


        Log.d("...........", String.format("... BITMAP_BOUNDARY_SIZE (%d %d) => %d %d",
                scaledPdfPageWidth,scaledPdfPageHeight, bitmap.getWidth(), bitmap.getHeight()));

        // Note that pre-filling bitmap with white pixel is needed.
        bitmap.eraseColor(Color.WHITE);

        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%f %f) (%f %f) => %d %d",
                zoom, scale, xx , yy, bitmap.getWidth(), bitmap.getHeight()));

        return bitmap;
    }

    /**
     * Needs a renderer already opened by openRender.
     */
    public int getPageCount() {
        return mPdfRenderer.getPageCount();
    }

    public void interrupt() {
        bContinue = false;
    }

    @Override
    protected void onCancelled() {
        // Clearing the handler makes later sendMessage calls do nothing; a runnable already posted
        // still checks isCancelled before touching the view.
        handler = null;
        super.onCancelled();
    }

    public boolean openRender(Context context, String targetFilename) throws IOException {
        // Below Lollipop nothing is opened and false is returned, leaving the renderer null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        File file = new File(targetFilename);

        // Throws when the file is missing or cannot be opened for reading.
        mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        // This is the PdfRenderer we use to render the PDF.

        try {
            // If the renderer cannot read the file, the descriptor is closed before the exception
            // is rethrown, so a failed open leaves no descriptor open.
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        } catch (IOException e) {
            mFileDescriptor.close();
            throw e;
        }


        return true;
    }
}
