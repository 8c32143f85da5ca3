/*
 * Renders every page of a PDF file to a bitmap on a worker thread and passes each one to a
 * Handler. Messages carry what=1 at the start and what=2 for each page, with arg1 the page count
 * and arg2 the 1-based page number. A what=0 message is sent after the loop when no interrupt
 * came. openRender must succeed before getPageCount, getPageBitmap or closeRender, because they
 * all use mPdfRenderer. The bContinue flag is shared with interrupt() and is checked between
 * pages.
 */
package net.velrirel.framework.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.withnote.StringResources;
import app.file.LayoutUtils;

public class PdfPageRenderTask extends AsyncTask<String, Void, Bitmap> {
	private String			filename;
	private Context			context;
	private Handler			handler;
	private int				screenWidth;
	private int				screenHeight;
	private PdfRenderer 			mPdfRenderer;
	private PdfRenderer.Page 		mCurrentPage;
	private ParcelFileDescriptor 	mFileDescriptor;
	
	private boolean bContinue = false;

    /**
     * Screen size is used only by getPageBitmap1. With a valid background type, each side is
     * raised to at least m_nBackgroundImageType; for example, a 720x1280 display and a value of
     * 1080 give 1080x1280.
     */
    public PdfPageRenderTask(Context context, Handler handler) {
    	this.context	= context;
        this.handler	= handler;
        
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display		  display = wm.getDefaultDisplay();
		
		if (DrawingFile.isValidBackgroundType()) {
			CommonVariables commonVariables = (CommonVariables) context.getApplicationContext();
			screenWidth		= Math.max(display.getWidth(), commonVariables.m_nBackgroundImageType);
			screenHeight	= Math.max(display.getHeight(), commonVariables.m_nBackgroundImageType);
		} else {
			screenWidth		= display.getWidth();
			screenHeight	= display.getHeight();
		}
    }

    /**
     * Message.obtain reuses a pooled message. Once onCancelled clears the handler, any later
     * messages are silently dropped.
     */
    private void sendMessage(int what, int arg1, int arg2, Bitmap obj) {
        if (handler != null) {
            Message msg = Message.obtain(handler, 0);
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj  = obj;
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Call only after openRender returned true. The open page is closed first, then the renderer,
     * then the file descriptor that the renderer reads from.
     */
    public void closeRender() throws IOException {   	
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        mPdfRenderer.close();
        mFileDescriptor.close();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    	
    }

    @Override
    protected void onCancelled() {
        handler = null;
        super.onCancelled();
    }

    public String getFilename() {
    	return filename;
    }

    /**
     * PdfRenderer needs API 21 (Lollipop), so older devices get a notice and false. A missing file
     * also returns false, and the renderer fields stay unset.
     */
    public boolean openRender(Context context, String filename) throws IOException {
    	boolean ret = false;
    	
    	if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
    		Toast.makeText(context, context.getString(StringResources.INVALID_PDF_SUPPORT), Toast.LENGTH_SHORT).show();
    	} else {
    		Log.d("............", String.format("FILENAME doInBackground...: %s", filename));
    		File file = new File(filename);
    		if(file.exists()) {
    			// open a pdf renderer
    			mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

    			// create a new renderer
    			mPdfRenderer = new PdfRenderer(mFileDescriptor);
    			ret = true;
    		} else {
    			// Called from doInBackground on a worker thread without a Looper: the toast is shown from the main thread.
    			new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(StringResources.MSG_NOT_SUPPORT_FILE), Toast.LENGTH_SHORT).show());
    		}
    	}
        
        return ret;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // params[0] is the PDF path; bitmaps reach the caller only through the handler, never
        // through the null return value.
        this.filename = params[0];

        Log.d("............", String.format("FILENAME doInBackground...: %s", filename));
        
        int pageCount = 0;
        // 1: rendering started
        this.sendMessage(1, 0, 0, null);
    	
        try {
            // Without an open renderer there is nothing to count or render.
            if (!this.openRender(context, filename)) return null;

            // gets the number of pages in the pdf file
            pageCount = this.getPageCount();
            
            Log.d("............", String.format("FILENAME doInBackground...: %s, %d", filename, pageCount));

            this.bContinue = true;
            
            // render each page to a bitmap and hand it to the handler (2: page rendered)
            for(int i = 0; i < pageCount; i++) {
            	// interrupt() takes effect only between pages; a page that has started is still
            	// rendered and sent.
            	if (!this.bContinue) break;
                
                Log.d("............", String.format("FILENAME doInBackground...: (%d) %s, %d", i, filename, pageCount));

                Bitmap bitmap = this.getPageBitmap(i);
                this.sendMessage(2, pageCount, i + 1, bitmap);
            }

    		this.closeRender();

        } catch(IOException | SecurityException e) { // PdfRenderer throws SecurityException for a password-protected file
            e.printStackTrace();
            // doInBackground runs on a worker thread without a Looper, so the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Error! " + e.getMessage(), Toast.LENGTH_SHORT).show());
        }

    	// Also true after an IOException raised mid-loop, so the finish message is still sent
    	// then. The reset lets a later run start from a cleared flag.
    	if (this.bContinue) {
    		// 0: all pages rendered
    		this.sendMessage(0, pageCount, pageCount, null);
    		this.bContinue = false;
    	}
        
        return null;
    }

    /**
     * Returns null when index is at or past the page count. PdfRenderer allows one open page at a
     * time, so the previous page is closed before the next one is opened. The bitmap uses the
     * page's own width and height, and it is filled white first so transparent areas do not render
     * as black.
     */
    public Bitmap getPageBitmap(int index) {
    	Bitmap output = null;
    	
    	if (mPdfRenderer.getPageCount() > index) {
        	if (null != this.mCurrentPage) {
                this.mCurrentPage.close();
            }

        	// open page and get a bitmap of it
            mCurrentPage = mPdfRenderer.openPage(index);
            output = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
            output.eraseColor(Color.WHITE);
            mCurrentPage.render(output, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    	}
    	
    	return output;
    }

    public Bitmap getPageBitmap1(int index) {
    	Bitmap output = null;
    	
    	if (mPdfRenderer.getPageCount() > index) {
        	if (null != this.mCurrentPage) {
                this.mCurrentPage.close();
            }

        	// open page and get a bitmap of it
            mCurrentPage = mPdfRenderer.openPage(index);
            int nWidth  = mCurrentPage.getWidth();
            int nHeight = mCurrentPage.getHeight();
            Rect source = new Rect(0, 0, nWidth, nHeight);
            // The target box is portrait: the shorter screen side is used as width and the longer
            // as height.
            Rect dest = LayoutUtils.fitRect(source, 
            		Math.min(screenWidth, screenHeight), Math.max(screenWidth, screenHeight), true);
            
            Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE  %d %d -> %d %d", 
            		nWidth, nHeight, dest.width(), dest.height()));
            
            float scale  = 1;
            // The scale follows the page's longer side. For example, a 612x792 page with a
            // 1224x1584 target gives 1584/792 = 2.0 and a 1224x1584 bitmap.
            if ((dest.width() > nWidth) || (dest.height() > nHeight)) {
            	if (nWidth > nHeight) {
            		scale = (float) dest.width() / nWidth;
            	} else {
            		scale = (float) dest.height() / nHeight;
            	}
            }

            // Pages are never scaled down: a ratio below 1, or no scaling at all, leaves the page
            // at its native size.
            scale = scale < 1 ? 1 : scale;
            
        	Log.d("...........", String.format("BITMAP_BOUNDARY_SIZE (%f) %d %d -> %d %d", 
        			scale, mCurrentPage.getWidth(), mCurrentPage.getHeight(), screenWidth, screenHeight));

            // Create a new bitmap and render the page into it. Set the background
            // to white in case the page has transparent regions.
            output = Bitmap.createBitmap((int) (mCurrentPage.getWidth() * scale), (int) (mCurrentPage.getHeight() * scale), Bitmap.Config.ARGB_8888);
            output.eraseColor(Color.WHITE);
            mCurrentPage.render(output, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    	}
    	
    	return output;
    }

    public int getPageCount() {
    	return mPdfRenderer.getPageCount();
    }

    /**
     * Only clears the flag; doInBackground stops before its next page and then skips the what=0
     * message.
     */
    public void interrupt() {
    	this.bContinue = false;
    }
}
