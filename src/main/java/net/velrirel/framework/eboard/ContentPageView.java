/*
 * Shows a page's background content under the drawing canvas inherited from DrawingCanvasLayout,
 * and writes captures of the composed layout to JPEG files. The background can be an image file, a
 * drawable resource or a rendered document page. Most loaders first set localFilename and check it
 * with ContentExist. They then either decode on the calling thread (setImage, showImageResource,
 * resetImage) or start ImageLoadTask, PdfRenderTask or FileDownloadTask; PdfRenderTask is given
 * contentHandler, which passes its bitmap to setContentBitmap. Started tasks are held in
 * transferTask, bitmapTask and renderTasks so cleanup can cancel them before the canvas is
 * released. Capture methods turn on the drawing cache of getCaptureLayout(), crop or fit it to the
 * requested size, compress it as JPEG and turn the cache off again.
 */
package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import app.file.LayoutUtils;
import app.transfer.FileDownloadTask;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.velrirel.eboard.BoardSettings;
import net.velrirel.eboard.ImageLoadTask;
import net.velrirel.eboard.ShapeAttributes;
import net.velrirel.framework.codes.ImageUtils;
import net.velrirel.story.recorder.R;

public class ContentPageView extends DrawingCanvasLayout {
	/**
	 * Rotation in degrees taken from the EXIF orientation in setImage: 0, 90, 180 or 270. It is
	 * reset to 0 on each setImage call before the EXIF tag is read.
	 */
	private int exitDegree = 0;
	
	/**
	 * When true, resetImageLoad does not start an ImageLoadTask for a non-document file and
	 * redraws through resetImage() instead.
	 */
	protected boolean bAttachmentMerge = false;
	
	/**
	 * Both constructors run init(context) after the superclass constructor; init here only
	 * forwards to DrawingCanvasLayout.init.
	 */
	public ContentPageView(Context context) {
		super(context);
		init(context);
	}
	
	public ContentPageView(Context context, AttributeSet set) {
		super(context, set);
		init(context);
	}
	
	/**
	 * Bound to the thread that constructs the view; results from PdfRenderTask arrive here. A
	 * message without a bitmap is ignored.
	 */
	public final Handler contentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null) {
				// arg2 is passed on as the page's document type through setContentBitmap.
				int colorIndex = msg.arg2;
				
				// what == 4 delivers a re-rendered bitmap that keeps the current image filename
				if(msg.what == 4)
					setContentBitmap((Bitmap) msg.obj, null, colorIndex);
				else
					setContentBitmap((Bitmap) msg.obj, getContentFilename(), colorIndex);
				
				// After the bitmap is applied, the drawer's current fileName is copied into
				// loadedFileName.
				if(pageDrawer != null)
					pageDrawer.loadedFileName = pageDrawer.fileName;
			}
		}
	};
	
	/**
	 * Returns a power-of-two sample size for BitmapFactory, from options filled by a bounds-only
	 * decode. It doubles while both half dimensions divided by it stay at or above the request.
	 * Example: 4000x3000 with a 1000x1000 request gives halves of 2000x1500; at 1 both pass,
	 * giving 2; at 2, 750 < 1000 stops it, so the result is 2 and the decode is 2000x1500.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		
		if(height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			
			while(halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
				inSampleSize *= 2;
		}
		
		return inSampleSize;
	}
	
	/**
	 * Scales so the shorter side equals size, keeps the aspect ratio and writes a quality-100 JPEG
	 * to filename. Example: 1600x1200 with size 300 takes the width > height branch, so the width
	 * is 1600 / (1200 / 300) = 400 and the thumbnail is 400x300. Exceptions are printed and not
	 * rethrown.
	 */
	private void createThumbnail(Bitmap bitmap, String filename, int size) {
		File file = new File(filename);
		OutputStream fos = null;
		
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			
			file.createNewFile();
			fos = new FileOutputStream(file);
			
			Bitmap thumbnail;
			if(width > height)
				thumbnail = Bitmap.createScaledBitmap(bitmap, (int)(width / ((float)height / size)), size, true);
			else
				thumbnail = Bitmap.createScaledBitmap(bitmap, size, (int)(height / ((float)width / size)), true);
			
			thumbnail.compress(CompressFormat.JPEG, 100, fos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				fos.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For non-document pages (documentType <= 0) with BoardSettings enabled and the image option
	 * set, the bitmap is stored on the page unchanged. Otherwise a copy bounded by maxSize from
	 * getBitmapThumbnail is stored, and a null thumbnail returns without redrawing. In both stored
	 * cases the view is redrawn by resetImage() from the page's background image.
	 */
	private void resetImage(Bitmap bitmap, int maxSize, boolean bOriginal) {
		if(pageDrawer.documentType <= 0 && BoardSettings.isEnabled() && pageDrawer.hasOption(BoardSettings.imageOption)) {
			getPage().setBackgroundImageDirect(bitmap, bOriginal);
		}
		else {
			Bitmap thumbnail = getBitmapThumbnail(bitmap, maxSize);
			if(thumbnail == null)
				return;
			
			getPage().setBackgroundImageDirect(thumbnail, bOriginal);
		}
		
		resetImage();
	}
	
	protected void setContentBitmap(Bitmap img, String filename, int colorIndex) {
		Point dimension = getDisplaySize();
		
		int w = dimension.x, h = dimension.y;
		int max = Math.max(w, h);
		
		// The canvas bitmap is recycled and the document type set before either display path runs.
		canvasView.bitmapRecycle();
		getPage().setDocumentType(colorIndex);
		
		Log.d("...........", String.format("setContentBitmap => %d %d", img.getWidth(), img.getHeight()));

		// With a filename the bitmap goes to the page through resetImage at
		// net.velrirel.eboard.ImageUtils.maxDimension; without one it is shown as given.
		if(!StringUtils.isEmpty(filename)) {
			setImageFilename(filename, w, h, img.getWidth(), img.getHeight(), 0, false);
			resetImage(img, net.velrirel.eboard.ImageUtils.maxDimension, false);
		}
		else
			setImageScaleBitmap(img, true);
		
		resetMeasureScale();
	}
	
	/**
	 * With maxSize <= 0 the bitmap is shown at once, shrunk to fit a square of the display's
	 * longer side. Example: display 1080x1920, so max is 1920, and img 3840x2160 gives zoom =
	 * min(0.5, 0.889) = 0.5, so 1920x1080 is shown and the source is recycled. With maxSize > 0
	 * and a filename, resetImage stores a copy bounded by maxSize. Without a filename, only the
	 * current content filename is recorded.
	 */
	public void setContentBitmap(Bitmap img, String filename, int colorIndex, int maxSize, boolean bOriginal) {
		Point dimension = getDisplaySize();
		
		int w = dimension.x, h = dimension.y;
		int max = Math.max(w, h);
		
		getPage().setDocumentType(colorIndex);
		
		if(maxSize <= 0) {
			canvasView.bitmapRecycle();
			
			if(img.getHeight() <= max && img.getWidth() <= max)
				setImageBitmap(img, bOriginal);
			else {
				float zoom = Math.min(max / (float) img.getWidth(), max / (float) img.getHeight());
				
				Bitmap cp = Bitmap.createScaledBitmap(img, (int) (img.getWidth() * zoom), (int) (img.getHeight() * zoom), true);
				img.recycle();
				
				setImageBitmap(cp, bOriginal);
			}
		}
		
		if(!StringUtils.isEmpty(filename)) {
			setImageFilename(filename, w, h, img.getWidth(), img.getHeight(), 0, bOriginal);
			
			if(maxSize > 0)
				resetImage(img, maxSize, bOriginal);
		}
		else
			setImageFilename(getContentFilename(), w, h, img.getWidth(), img.getHeight(), 0, bOriginal);
		
		resetMeasureScale();
	}
	
	/**
	 * Every capture method reads the drawing cache of this layout, so an override changes what all
	 * of them capture.
	 */
	protected FrameLayout getCaptureLayout() {
		return mainLayout;
	}
	
	/**
	 * Stops pending page clearing, download, decode and render before the canvas is released, so a late
	 * result does not land on a cleared view.
	 */
	public void cleanup() {
		PageClearCancel();
		
		if(transferTask != null)
			transferTask.cancel(true);
		
		if(bitmapTask != null)
			bitmapTask.cancel(true);
		
		for(AsyncTask<ShapeAttributes, Void, Bitmap> task : renderTasks)
			task.cancel(true);
		// Clearing drops the cancelled tasks; keepRenderTask otherwise removes only FINISHED ones.
		renderTasks.clear();
		
		canvasView.cleanup();
		backgroundView.setImageBitmap(null);
	}
	
	/**
	 * Returns early when there is no drawable or it has a zero intrinsic size; otherwise applies
	 * the inherited matrix field to the background view.
	 */
	private void scaleInitial2() {
		Drawable image = this.getDrawable();
		if(image == null || image.getIntrinsicWidth() == 0 || image.getIntrinsicHeight() == 0)
			return;
		
		int w = image.getIntrinsicWidth();
		int h = image.getIntrinsicHeight();
		
		backgroundView.setImageMatrix(matrix);
	}
	
	/**
	 * Path of the file being shown. It is set by setFilename, setImage, showTaskImage, taskImage,
	 * taskContent and showContent(String...), and read by resetImageLoad, postRenderScale and
	 * showContent(Handler).
	 */
	private String localFilename;
	private String contentPathname;
	/**
	 * Last resource given to showImageResource; resetImage() reuses it when the page has no
	 * background image. A value of 0 or the empty-board drawable selects defaultBackground().
	 */
	private int defaultResourceId = 0;
	
	public String getContentFilename() {
		// Null when no page drawer is attached.
		return pageDrawer != null ? pageDrawer.fileName : null;
	}
	
	/**
	 * Picks the page's background image, then the remembered resource, then defaultBackground(),
	 * and fits it into a square of the display's longer side, only ever shrinking. Example:
	 * display 720x1280 and a 2560x1440 bitmap give max 1280 and zoom = min(0.5, 0.889) = 0.5, so
	 * 1280x720 is shown and bt is recycled after the copy. It always returns true.
	 */
	public boolean resetImage() {
		Point dimension = getDisplaySize();
		
		int w = dimension.x, h = dimension.y;
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel; these options apply only to the resource decode.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inSampleSize = 1;
		options.inDither = false;
		
		Bitmap bt = pageDrawer != null ? pageDrawer.getBackgroundImage() : null;
		
		if(bt == null) {
			Log.d("..........", String.format("RESET IMAGE : %d %d", defaultResourceId, R.drawable.withboard_empty));
			
			if(defaultResourceId > 0 && defaultResourceId != R.drawable.withboard_empty)
				bt = BitmapFactory.decodeResource(this.getResources(), defaultResourceId, options);
			else
				bt = defaultBackground();
		}
		
		canvasView.bitmapRecycle();
		
		float max = Math.max(w, h);
		float zoom = Math.min(max / bt.getWidth(), max / bt.getHeight());
		
		if(zoom < 1.0f) {
			Bitmap cp = Bitmap.createScaledBitmap(bt, (int) (bt.getWidth() * zoom), (int) (bt.getHeight() * zoom), true);
			bt.recycle();
			
			setImageBitmap(cp, false);
		}
		else
			setImageBitmap(bt, false);
		
		return true;
	}
	
	public boolean resetImageLoad() {
		int mode = 2;
		
		Log.d("......", String.format("resetContentLoad resetImageLoad : (%d) %s", pageDrawer != null ? pageDrawer.documentType : 0, localFilename) + ":" + bAttachmentMerge);
		
		// When a task is started, result only reports that the file exists; the bitmap arrives
		// later.
		boolean result = ContentExist(localFilename);
		
		if(result) {
			Log.d("......", String.format("resetContentLoad resetImageLoad : (%d) %s", pageDrawer != null ? pageDrawer.documentType : 0, localFilename));
			
			// Document pages are rendered by PdfRenderTask with colorIndex 0, or 2 when the
			// image option is set; plain images go to ImageLoadTask unless attachment merge is on.
			if(pageDrawer != null && pageDrawer.documentType > 0) {
				ShapeAttributes shape = new ShapeAttributes();
				shape.label = localFilename;
				shape.kind = pageDrawer.documentType;
				// colorIndex also becomes the page's document type when contentHandler calls
				// setContentBitmap.
				shape.colorIndex = !pageDrawer.hasOption(BoardSettings.imageOption) ? 0 : mode;
				
				AsyncTask<ShapeAttributes, Void, Bitmap> task = new PdfRenderTask(getContext(), getBackgroundImageView(), contentHandler);
				keepRenderTask(task);
				// On API 11 and later, plain execute() runs tasks one after another on a shared
				// serial executor; THREAD_POOL_EXECUTOR lets this render run beside other tasks.
				if(nDrawingAction == 4096 && Build.VERSION.SDK_INT >= 11)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shape);
				else
					task.execute(shape);
			}
			else if(!bAttachmentMerge) {
				// Cancelling the previous load keeps its onPostExecute from running, so only the
				// newest ImageLoadTask delivers a bitmap.
				if(bitmapTask != null)
					bitmapTask.cancel(true);
				
				Point dimension = getDisplaySize();
				
				bitmapTask = new ImageLoadTask(getBackgroundImageView(), dimension.x, dimension.y, null);
				if(nDrawingAction == 4096 && Build.VERSION.SDK_INT >= 11)
					bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localFilename);
				else
					bitmapTask.execute(localFilename);
			}
			else
				result = resetImage();
		}
		else
			result = resetImage();
		
		resetMeasureScale();
		
		return result;
	}
	
	/**
	 * Zeros the initial translation and sets scaleChanged for the inherited scaling code to act
	 * on.
	 */
	public void resetVirtualMeasure() {
		transInitX = 0.0f;
		transInitY = 0.0f;
		scaleChanged = true;
	}

	/**
	 * Remembers resId for later resetImage() calls and decodes it, or defaultBackground() for 0 or
	 * the empty-board drawable. The size is recorded and the image is shrunk as in resetImage(),
	 * but the result goes straight to backgroundView instead of through setImageBitmap. It always
	 * returns true.
	 */
	public boolean showImageResource(int resId, boolean bCheck) {
		defaultResourceId = resId;
		canvasView.bitmapRecycle();
		
		Point dimension = getDisplaySize();
		
		int w = dimension.x, h = dimension.y;

		Log.d("..........", String.format("SHOW IMAGE : %d %d", w,h));

		boolean result = true;
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPreferredConfig = Bitmap.Config.RGB_565;
    	options.inPurgeable = true;
    	options.inSampleSize = 1;
        options.inDither = false;
             
        Bitmap bt;
        
        Log.d("..........", String.format("SHOW IMAGE : %d %d", resId, R.drawable.withboard_empty));
        
        if(resId > 0 && resId != R.drawable.withboard_empty) 
        	bt = BitmapFactory.decodeResource(this.getResources(), resId, options);
        else 
        	bt = defaultBackground();

        if(getEditable()) {        	
	        Rect viewRect = getDisplayRect();
	    	int toolY = LayoutUtils.getTopOffset(w, h, getContext());

	    	// The display rect's shorter and longer sides are passed in that order, so the values
	    	// do not depend on orientation.
	    	pageDrawer.setContent(getContentFilename(), Math.min(viewRect.width(), viewRect.height()), 
	    			Math.max(viewRect.width(), viewRect.height()), toolY, pageDrawer.documentType);
        }
        
        setImageFilename(getContentFilename(), w, h, bt.getWidth(), bt.getHeight(), 0, false);
        
        int max = Math.max(w, h);
        float zoom = Math.min(max / (float) bt.getWidth(), max / (float) bt.getHeight());
        
        Log.d("..........", String.format("SHOW IMAGE : (%f) %d %d - %d - %d %d", zoom, w, h,  max, bt.getWidth(), bt.getHeight()));
        Log.d("..........", String.format("SET BACKGROUND : %d", 1));
        
        // Example: display 1080x1920 and a 2400x3200 resource give max 1920 and zoom = min(0.8,
        // 0.6) = 0.6, so a 1440x1920 copy is shown and the decoded bitmap is recycled.
        if(zoom < 1.0f) {
        	int width = (int) (bt.getWidth() * zoom);
            int height = (int) (bt.getHeight() * zoom);
        	
            Bitmap cp = Bitmap.createScaledBitmap(bt, width, height, true);        	        		        		
      	      
      	    bt.recycle();
      	    
      	    backgroundView.setImageBitmap(cp);
        }
        else 
        	backgroundView.setImageBitmap(bt);

        resetMeasureScale();
        
        Log.d("..........", String.format("getMatrix : %d %d -> %d %d", backgroundView.getWidth(), backgroundView.getHeight(), 
        		backgroundView.getDrawable().getIntrinsicWidth(), backgroundView.getDrawable().getIntrinsicHeight()));
        
        return result;
	}
	
	/**
	 * ort is a rotation in degrees; setImage passes exitDegree and the other callers pass 0.
	 */
	protected void setImageFilename(String imgName, int w, int h, int width, int height, int ort, boolean bOriginal) {
		getBackgroundImageView().setImageFilename(imgName, w, h, width, height, ort, bOriginal);
	}
	
	public void setImageScaleBitmap(Bitmap bitmap, boolean bOriginal) {
		Log.d(".........", String.format("BITMAP SET : %s -> %s %d", bOriginal ? "TRUE" : "FALSE", bitmap == null ? "NULL" : "NOT NULL", bitmap == null ? 0 : bitmap.getWidth()) );
		
		// The bitmap is placed on backgroundView at its own size, without recycling the canvas
		// bitmap or recording a filename.
		int w = backgroundView.getWidth(), h = backgroundView.getWidth();
		float zoom = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
		
		Log.d("..........", String.format ("SET BACKGROUND : %f %f", w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight()));
        
        int width = (int) (bitmap.getWidth() * zoom);
        int height = (int) (bitmap.getHeight() * zoom);

	    backgroundView.setImageBitmap(bitmap);
	}
	
	/**
	 * Returns false for a blank name or a missing file. A zero-length file is deleted as a side
	 * effect and also reported missing, so every existence check here also removes empty files.
	 */
	public boolean ContentExist(String filename) {
		if(StringUtils.isBlank(filename)) return false;
		
		File file = new File(filename);	
		if(!file.exists()) return false;
		
		if(file.length() == 0) {
			file.delete();
			return false;
		}
		
		return true;
	}

	/**
	 * localFilename is set even when the file does not exist; the return value only reports
	 * existence.
	 */
	public boolean setFilename(String filename) {
		localFilename = filename;
		return ContentExist(filename);
	}
	public boolean setFilename(String name, String path) {
		// The directory comes first: path "/data/pages" and name "a.png" give "/data/pages/a.png".
		localFilename = String.format("%s/%s", path, name);
		return ContentExist(localFilename);
	}
	
	public void setAttachmentMerge(boolean bAttachmentMerge) {
		this.bAttachmentMerge = bAttachmentMerge;
	}
	
	/**
	 * The canvas is sized to the display before the content is reloaded.
	 */
	public void setCanvas() {
		Point dimension = getDisplaySize();
		setCanvas(dimension.x, dimension.y);
		resetImageLoad();
	}
	
	/**
	 * Loads an image file on the calling thread. It reads the size and EXIF rotation, updates the
	 * drawer when editable, records the filename, then decodes, rotates and shows it, or stores a
	 * maxSize-bounded copy. It returns false for an empty path, a missing or empty file, or an I/O
	 * error; otherwise it returns true.
	 */
	public boolean setImage(String filename, String name, int maxSize, boolean bOriginal) {
   		if(StringUtils.isEmpty(filename))
   			return false;
   		
   		localFilename = filename;
   		File file = new File(filename);
   		
   		if(!file.exists()) 
   			return false;
   		if(file.length() == 0) {
   			file.delete();
   			return false;
   		}
   		
   		FileInputStream fins = null;
		try {
			fins = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(fins == null) 
			return false;

		Point dimension = getDisplaySize();
		int w = dimension.x , h = dimension.y;

        int signatureW = 0, signatureH = 0;
        
    	final BitmapFactory.Options options1 = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options1.inJustDecodeBounds = true;
        
        exitDegree = 0;
        
        try {
        	BitmapFactory.decodeFileDescriptor(fins.getFD(), null, options1);
        	signatureW = options1.outWidth;
    		signatureH = options1.outHeight;
    		
    		ExifInterface exifReader = null;
    		exifReader = new ExifInterface(localFilename);
        	
        	// Only the four listed orientations are handled; any other value leaves exitDegree at
        	// 0.
        	final int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        	
        	switch(orientation){
			case ExifInterface.ORIENTATION_UNDEFINED:
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				exitDegree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				exitDegree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				exitDegree = 270;
				break;
			}
        } 
        catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if(fins != null) 
				try {
					fins.close();
				} 
			catch (IOException e) {
					e.printStackTrace();
					return false;
				}
		}

        if(getEditable()) {        	
        	Rect viewRect = getDisplayRect();
            int toolY = LayoutUtils.getTopOffset(w, h, getContext());
            
        	pageDrawer.setContent(file.getName(), Math.min(viewRect.width(), viewRect.height()), 
        			Math.max(viewRect.width(), viewRect.height()), toolY, pageDrawer.documentType);
        }
        
        // signatureW and signatureH are the stored file dimensions before rotation. The original
        // flag recorded here is whether name is non-empty, not the bOriginal argument.
        setImageFilename(file.getName(), w, h, signatureW,signatureH, exitDegree, StringUtils.isEmpty(name) ? false : true);
        int max = Math.max(w, h);

        // The image fits inside a square of the longer display side, so it is decoded at full
        // size.
        if(signatureH <= max && signatureW <= max) {
            options1.inJustDecodeBounds = false;
            options1.inSampleSize = 1;
            options1.inPurgeable = true;
            options1.inDither = false;
            
            Bitmap original = BitmapFactory.decodeFile(localFilename, options1);		    

    	    if(exitDegree > 0)
    	    	original = imgRotate(original, exitDegree);
    	    
    	    if(maxSize > 0) {
    	    	
    	    	Log.d("......", String.format("2THUMBNAIL CONTENT -> %s", bOriginal ? "TRUE" : "FALSE"));
    	
                resetImage(original, maxSize, bOriginal);
    	    }
    	    else {
    	    	canvasView.bitmapRecycle();

    	    	setImageBitmap(original, bOriginal);
    	    	
            	Log.d("......", String.format("4THUMBNAIL CONTENT -> %s", bOriginal ? "TRUE" : "FALSE"));
    	    }
        
        }
        else {
        	// The target size fits the longer display side, and scale is the sample factor.
        	// Example: 4000x3000 on a 1080x1920 display gives max 1920 and scale = ceil(4000 /
        	// 1920) = 3. BitmapFactory rounds that down to 2, so the decode is 2000x1500. zoom =
        	// min(0.48, 0.64) = 0.48, so the target is 1920x1440.
        	float zoom = Math.min(max /(float)signatureW, max /(float)signatureH);
            int width = (int) (zoom * signatureW);
            int height = (int) (zoom * signatureH);
            
            int scale = 1;
            if(signatureW > signatureH)
            	scale = (int)(Math.ceil(signatureW /(float)max));
            else
            	scale = (int)(Math.ceil(signatureH /(float)max));

        	options1.inJustDecodeBounds = false;
            options1.inSampleSize = scale;
            options1.inPurgeable = true;
            options1.inDither = false;
            
            Log.d("......", String.format("0THUMBNAIL CONTENT -> %d -> %s", scale, bOriginal ? "TRUE" : "FALSE"));
	    	        
            Bitmap original = BitmapFactory.decodeFile(localFilename, options1);		    
            
    	    // On the maxSize path the rotation is applied to the sampled decode. On the other path
    	    // the copy is first scaled to the unrotated width and height and then rotated.
    	    if(maxSize > 0) {    	    	
    	    	if(exitDegree > 0)
    	    		original = imgRotate(original, exitDegree);

            	Log.d("......", String.format("1THUMBNAIL CONTENT -> %s", bOriginal ? "TRUE" : "FALSE"));
    	
                resetImage(original, maxSize, bOriginal);
                
            	Log.d("......", String.format("1.1THUMBNAIL CONTENT -> %s", bOriginal ? "TRUE" : "FALSE"));
    	    }
    	    else {
    	        Bitmap cp = Bitmap.createScaledBitmap(original, width, height, true);
    	        original.recycle();
    	        
    	    	if(exitDegree > 0)
    	    		cp = imgRotate(cp, exitDegree);

            	Log.d("......", String.format("5THUMBNAIL CONTENT -> %s", bOriginal ? "TRUE" : "FALSE"));

    	    	// The canvas bitmap is recycled just before the new background is set, matching
    	    	// the fitting-image branch.
    	    	canvasView.bitmapRecycle();
    	    	setImageBitmap(cp, bOriginal);
    	    }  
        }
        
        Log.d("......", String.format("3THUMBNAIL CONTENT -> %s", bOriginal ? "TRUE" : "FALSE"));
        
        resetMeasureScale();
        return true;
	}
	
	/**
	 * Returns null for null input. Otherwise it returns a rotated copy and recycles the source, so
	 * callers must use the returned bitmap. Example: 90 degrees turns 400x300 into 300x400.
	 */
	private Bitmap imgRotate(Bitmap original, int degree){
		   if (original == null) {
			    return null;
			}
			 
			int w = original.getWidth();
			int h = original.getHeight();
			 
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			 
			Bitmap copy = Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
			original.recycle();
			 
			return copy; 
	}
	
	/**
	 * Like the image branch of resetImageLoad, but the caller's handler goes to ImageLoadTask and
	 * the task always uses plain execute(). It returns true once the task is started.
	 */
	public boolean showTaskImage(String filename, Handler handler) {
		if(StringUtils.isEmpty(filename))
   			return false;
		
		localFilename = filename;
		
		if(ContentExist(localFilename)) {			
			if(bitmapTask != null)
				bitmapTask.cancel(true);
	    	
			Point dimension = getDisplaySize();
			int w = dimension.x, h = dimension.y;

			bitmapTask = new ImageLoadTask(getBackgroundImageView(), w, h, handler);
			bitmapTask.execute(localFilename);
			
			return true;
		}
		
		return false;
	}
		
	@Override
	public void postRenderScale() {
		Log.d("............", "postRenderScale");
		
		if(pageDrawer != null && pageDrawer.documentType > 0) {
			Log.d("............", String.format("postRenderScale (%d) (%f) %s", pageDrawer.documentType, saveScale, localFilename));
    		
			if(ContentExist(localFilename)) {        		
	    		ShapeAttributes shape = new ShapeAttributes();
	    		shape.label = localFilename;
	    		shape.kind = pageDrawer.documentType;
	    		shape.colorIndex = 4;
	    		
	    		Log.d("............", String.format("postRenderScale (%f) (%d) %s", saveScale, pageDrawer.documentType, localFilename));

	    		AsyncTask<ShapeAttributes, Void, Bitmap> bitmapTask = new PdfRenderTask(getContext(), getBackgroundImageView(), saveScale, contentHandler);
	    		keepRenderTask(bitmapTask);
		    	if(nDrawingAction == 4096 && Build.VERSION.SDK_INT >= 11)
		    		bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shape);
		    	else
		    		bitmapTask.execute(shape);
			}
		}
	}

	public Canvas getCanvasDrawable() {
		return canvasView.getCanvasDrawable(); 
	}
	
	public Bitmap getBitmap() {
		return canvasView.getBitmap(); 
	}
	
	@Override
	public void callbackMessage(Message msg) {
		Log.d("............", String.format("ACTION callbackMessage %d %d %d %d", nSequence, nDrawingAction, 4096, msg.what));
		
		if(nDrawingAction == 4096 && msg.what == nDrawingAction)
			return;
		
    	super.callbackMessage(msg);
    	
    	if(msg.what == 160) {
    	}
	}
	
	@Override
	public void removeCanvas() {
		super.removeCanvas();
    	resetImage();
    	invalidate();
	}
	
	/**
	 * Writes a wr x hr JPEG filled with the page background color. The drawing cache is trimmed
	 * vertically to the fitted background height, trimmed horizontally to the output aspect, then
	 * fitted and centered. Example: a 1080x1920 cache, a 1080x1440 background and a 600x600 output
	 * give mz 1, wm 240 and wx -420, which becomes 0. The 1080x1440 crop is scaled by 0.4167 to
	 * 450x600 and drawn at x 75.
	 */
	public boolean centerImageCapture(String filename, float wr, float hr) {
		Bitmap bitmap = Bitmap.createBitmap((int)wr, (int)hr, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(pageDrawer != null ? pageDrawer.backgroundColor : Color.WHITE);
		
		getCaptureLayout().setDrawingCacheEnabled(true);
		Bitmap src = getCaptureLayout().getDrawingCache();
		// backgroundView must hold a BitmapDrawable here, or the cast throws.
		Bitmap back = ((BitmapDrawable) (backgroundView.getDrawable())).getBitmap();
		
		float wz = src.getWidth()/(float)back.getWidth();
		float hz = src.getHeight()/(float)back.getHeight();

		float mz = Math.min(wz, hz);

		int wm = (int)((src.getHeight() - (back.getHeight() * mz)) / 2);
		int wx = (int)(src.getWidth()	- (src.getHeight() / hr * wr)) / 2;
		
		if(wx < 0) wx = 0;
		if(wm < 0) wm = 0;
		
		Bitmap scaled = getScaledBitmap(Bitmap.createBitmap(src, wx, wm, src.getWidth() - (wx * 2), src.getHeight() - (wm * 2)), wr, hr);
		canvas.drawBitmap(scaled, (int)((wr - scaled.getWidth()) / 2.0f), (int)((hr - scaled.getHeight()) / 2.0f), null);		
		
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			bitmap.compress(CompressFormat.JPEG, 100, fos);			
			try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		bitmap.recycle();
		
		getCaptureLayout().setDrawingCacheEnabled(false);
		
		return true;
	}
	
	/**
	 * Crops the center of mBitmap toward the w:h aspect, fits it inside w x h and centers it on a
	 * white canvas. A portrait source is cropped only when the page thumbnail is landscape or
	 * square. Example: 1000x2000 into 500x500 gives wx 2 and cropH 1000, so the crop is 1000x1000
	 * at y 500. That is then scaled to 500x500 with zero offsets.
	 */
	public Bitmap convertImages(Bitmap mBitmap, float w, float h) {
		float ox = mBitmap.getWidth();
		float oy = mBitmap.getHeight();
		
		float wx = ox / w;
		float hx = oy / h;
		
		float oz = Math.max(wx, hx);
		
		Bitmap bc;
		
		if(oy > ox) {
			int signatureW = (int)((ox - w * wx) / 2.0f);
			float cropH = wx * h;
			int signatureH = (int)((oy - cropH) / 2.0f);
			
			if(signatureW < 0) signatureW = 0;
			if(signatureH < 0) signatureH = 0;
			
			final Bitmap thumbnail = pageDrawer.getThumbnail();
			if(thumbnail != null && thumbnail.getWidth() >= thumbnail.getHeight()) 
				bc = Bitmap.createBitmap(mBitmap, signatureW, signatureH, (int)ox, (int)cropH);
			else
				bc = Bitmap.createBitmap(mBitmap, 0, 0, (int)ox, (int)oy);
		}
		else {
			// cropW is the width that matches the target aspect at full height; a negative offset
			// means the source is already narrower, so it is kept whole.
			float cropW = hx * w;
			int signatureW = (int)((ox - cropW) / 2.0f);
			
			bc = signatureW >= 0 ? Bitmap.createBitmap(mBitmap, signatureW, 0, (int)cropW, (int)oy) 
							: Bitmap.createBitmap(mBitmap, 0, 0, (int)ox, (int)oy);
		}
		
		wx = bc.getWidth();
		hx = bc.getHeight();
		
		Bitmap cp;
		if(w / h > oy / ox) 
			cp = Bitmap.createScaledBitmap(bc, (int) (wx * (h / hx)), (int) (h), true);
		else
			cp = Bitmap.createScaledBitmap(bc, (int) (w), (int) (hx * (w / wx)),  true);
		
		int ow = ((int)w - cp.getWidth()) / 2;        
		int oh = ((int)h - cp.getHeight()) / 2;
		
		Bitmap canvasBitmap = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(cp, ow, oh, null);
        
        cp.recycle();
        bc.recycle();
        
		return canvasBitmap;
	}
	
	/**
	 * Crops the centered square of the drawing cache and writes it at that size. size only sets
	 * the JPEG quality, (size/side)^2 * 100 clamped to 1..100. Example: side 1080 and size 270
	 * give 0.25 * 0.25 * 100 = 6.25, so quality 6.
	 */
	public boolean saveThumbnail(String filename, int size) {
		getCaptureLayout().setDrawingCacheEnabled(true);

		Bitmap src = getCaptureLayout().getDrawingCache();
		
		int w = src.getWidth();
		int h = src.getHeight();
		
		Bitmap bitmap;
		
		if(h > w) 
			bitmap = Bitmap.createBitmap(src, 0, ((h - w) / 2), w, w);
		else
			bitmap = Bitmap.createBitmap(src, (w - h) / 2, 0, h, h);
		
		float ratio = ((float)size / (float)bitmap.getWidth()) * ((float)size / (float)bitmap.getHeight()) * 100.0f;
		
		int quality = (int)(ratio < 1.0f ? 1.0f : ratio);
		quality = Math.min(quality, 100);
		
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			bitmap.compress(CompressFormat.JPEG, quality, fos);			
			try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		bitmap.recycle();
		
		getCaptureLayout().setDrawingCacheEnabled(false);
		
		return true;
	}
	
	/**
	 * Decodes the whole file as ARGB_8888 and adds it as an image item at 0, 0. It returns false
	 * for an empty path, a missing file or a FileNotFoundException.
	 */
	public boolean setCrop(String filename, String name, int maxSize) {
		
		if(StringUtils.isEmpty(filename))
   			return false;

   		File file = new File(filename);
   		if(!file.exists()) 
   			return false;
   	    
   		FileInputStream fis = null;
   		
		final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        Bitmap bitmap;
 
        try {
        	fis = new FileInputStream(file);
        	bitmap = BitmapFactory.decodeStream(fis, null, options);
        	try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}	
        
        addImageItem(bitmap, 0, 0);

		return true;
	}
	
	/**
	 * Fits the background drawable into the cache size, takes a centered crop with aspect wr:hr
	 * inside that area and writes the resized result as a quality-75 JPEG. Example: a 1080x1920
	 * cache, a 1000x1500 drawable and 300x300 give mz 1.08 and an image area of 1080x1620. zoom is
	 * 3.6, so the crop is 1080x1080 at (0, 420).
	 */
	public boolean saveThumbnail(String filename, int wr, int hr) {
		getCaptureLayout().setDrawingCacheEnabled(true);
		
		Bitmap src = getCaptureLayout().getDrawingCache();

		float w = src.getWidth();
		float h = src.getHeight();
		
		Drawable drawable = getBackgroundImageView().getDrawable();
		float ow = drawable.getIntrinsicWidth();
		float oh = drawable.getIntrinsicHeight();
		
		Log.d(".........", String.format("saveThumbnail RECT -> %f %f -> %f %f -> %d %d", w, h, ow, oh, wr, hr));

		int kind = 0;
		
		if(ow < oh)
			kind = -1;
		else if(ow == oh)
			kind = 0;
		else
			kind = 1;
		
		float mz = Math.min(w / ow, h / oh);

		float sizeW = ow * mz;
		float sizeH = oh * mz;
		
		float zoom;
		if(w < h ? sizeW < sizeH : sizeW < sizeH)
			zoom = Math.min(sizeW / (float)wr, w / (float)wr);
		else
			zoom = Math.min(sizeH / (float)hr, h / (float)hr);
		
		float mqw = wr * zoom;
		float mqh = hr * zoom;
		
		float mx = (w - mqw) / 2.0f;
		float my = (h - mqh) / 2.0f;
		
		Log.d(".........", String.format("saveThumbnail -> (%f) %f %f %f %f -> %f %f", zoom, mx, my, mqw, mqh, w, h));

		// A crop wider than the cache is cut to the full width, and its height is scaled by the
		// same factor w / mqw. Example: w 1000 and mqw 1200 give mx -100 and mz 0.833, then it is
		// recentered vertically.
		if(mx < 0) {
			mz = (w  ) / (w  - (mx * 2.0f));
			mx = 0.0f;
			
			mqw = w;
			mqh = mqh * mz;
			
			my = (h - mqh) / 2.0f;
		}
		
		// The same clamp for a crop taller than the cache, applied after the width clamp, so the
		// aspect is kept.
		if(my < 0) {
			mz = (h  ) / (h  - (my * 2.0f));
			my = 0.0f;

			mqh = h;
			mqw = mqw * mz;
			
			mx = (w - mqw) / 2.0f;
		}

		Log.d(".........", String.format("saveThumbnail -> %f %f %f %f", mx, my, mqw, mqh));

		Bitmap bitmap = Bitmap.createBitmap(src, (int)mx, (int)my, (int)mqw, (int)mqh);

		Log.d(".........", String.format("saveThumbnail -> %f %f %f %f -> %d %d", mx, my, mqw, mqh, bitmap.getWidth(), bitmap.getHeight()));
		
		int size = Math.min(wr, hr);
		int cal = Math.max(bitmap.getWidth(), bitmap.getHeight());
		float quality = size / (float)cal;
		
		// The crop goes to ImageUtils.resizeBitmapImage with wr and hr, and its result is what is
		// written and then recycled.
		Bitmap original = ImageUtils.resizeBitmapImage(bitmap, wr, hr);
		
		Log.d(".........", String.format("saveThumbnail -> %f -> %d %d", quality, original.getWidth(), original.getHeight()));

		try {
			FileOutputStream fos = new FileOutputStream(filename);
			original.compress(CompressFormat.JPEG, 75, fos);			
			try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		original.recycle();
		
		getCaptureLayout().setDrawingCacheEnabled(false);
		
		return true;
	}
	
	/**
	 * Writes the whole drawing cache as a quality-100 JPEG, without cropping or scaling.
	 */
	public boolean saveThumbnail(String filename) {		
		getCaptureLayout().setDrawingCacheEnabled(true);
		Bitmap bitmap = getCaptureLayout().getDrawingCache();
		
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			bitmap.compress(CompressFormat.JPEG, 100, fos);			
			try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		getCaptureLayout().setDrawingCacheEnabled(false);
		
		return true;
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the constructing thread's looper and
	 * passes every message to callbackMessage.
	 */
	public final Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			callbackMessage(msg);
		}
	};
	
	/**
	 * Latest download started by taskImage or taskContent; cleanup cancels it.
	 */
	private FileDownloadTask transferTask;
	
	/**
	 * Latest ImageLoadTask; each new load cancels the previous one before replacing it.
	 */
	private ImageLoadTask bitmapTask;
	
	/**
	 * Document render tasks that cleanup still has to cancel.
	 */
	private final List<AsyncTask<ShapeAttributes, Void, Bitmap>> renderTasks = new ArrayList<AsyncTask<ShapeAttributes, Void, Bitmap>>();
	
	/**
	 * Removes FINISHED tasks before adding, so the list holds only tasks that were pending or
	 * running at the last call.
	 */
	private void keepRenderTask(AsyncTask<ShapeAttributes, Void, Bitmap> task) {
		for(Iterator<AsyncTask<ShapeAttributes, Void, Bitmap>> it = renderTasks.iterator(); it.hasNext();)
			if(it.next().getStatus() == AsyncTask.Status.FINISHED)
				it.remove();
		renderTasks.add(task);
	}
	
	/**
	 * localFilename becomes name/imgName. If that file exists it is loaded by ImageLoadTask with
	 * networkHandler and the method returns true. Otherwise any old cache-dir file named imgName
	 * is deleted, and FileDownloadTask is started with domain and localFilename as parameters,
	 * writing to that cache file. The method then returns false.
	 */
	public boolean taskImage(String imgName, String name, String domain, Handler networkHandler) {
   		if(StringUtils.isEmpty(imgName))
   			return false;

   		localFilename = String.format("%s/%s", name, imgName);

   		if(ContentExist(localFilename)) {
			
			if(bitmapTask != null)
				bitmapTask.cancel(true);
	    	
			Point dimension = getDisplaySize();
			int w = dimension.x, h = dimension.y;
			
			bitmapTask = new ImageLoadTask(getBackgroundImageView(), w, h, networkHandler);
			bitmapTask.execute(localFilename);
			
			return true;
		}
   		else {
   			File thumb = new File(getContext().getCacheDir(), imgName);
   			if(thumb.exists()) thumb.delete();
			
			transferTask = new FileDownloadTask(thumb, networkHandler);
			transferTask.execute(domain, localFilename);
			
			return false;
	    }
	}
	
	/**
	 * Same lookup as taskImage, but an existing file is rendered by PdfRenderTask with colorIndex
	 * 2 through contentHandler; pageDrawer must be non-null.
	 */
	public boolean taskContent(String imgName, String name, String domain, Handler networkHandler) {
   		if(StringUtils.isEmpty(imgName))
   			return false;

   		localFilename = String.format("%s/%s", name, imgName);

   		if(ContentExist(localFilename)) {
   			ShapeAttributes shape = new ShapeAttributes();
   			shape.label = localFilename;
       		shape.kind = pageDrawer.documentType;
       		shape.colorIndex = 2;
       		
       		// AsyncTask.execute returns the task itself, so it can be tracked in the same
       		// expression.
       		keepRenderTask(new PdfRenderTask(getContext(), getBackgroundImageView(), contentHandler).execute(shape));
			
			return true;
		}
   		else {
   			File thumb = new File(getContext().getCacheDir(), imgName);
   			if(thumb.exists()) thumb.delete();
			
			transferTask = new FileDownloadTask(thumb, networkHandler);
			transferTask.execute(domain, localFilename);
			
			return false;
	    }
	}
	
	/**
	 * Acts only for document pages. It returns true only when the file at localFilename exists and
	 * a render with colorIndex 2 has started.
	 */
	public boolean showContent(Handler handler) {
		Log.d("...................", String.format("showContent %d", 2));
		
		if(pageDrawer != null && pageDrawer.documentType > 0) {
			Log.d("...................", String.format("showContent %s", pageDrawer.loadedFileName));
			
			if(StringUtils.isEmpty(localFilename))
				return false;
			
			Log.d("...................", String.format("showContent %s", localFilename));
			
			if(ContentExist(localFilename)) {
				ShapeAttributes shape = new ShapeAttributes();
				shape.label = localFilename;
				shape.kind = pageDrawer.documentType;
				shape.colorIndex = 2;
				
				Log.d("...................", String.format("-- showContent %s", shape.label));
				
				keepRenderTask(new PdfRenderTask(getContext(), getBackgroundImageView(), contentHandler).execute(shape));
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Renders name/imgName if it exists; otherwise it falls back to showImageResource(resId,
	 * bCheck) and returns that result.
	 */
	public boolean showContent(String imgName, String name, int resId, boolean bCheck) {
   		if(StringUtils.isEmpty(imgName))
   			return false;

   		localFilename = String.format("%s/%s", name, imgName);
   		   		
   		if(ContentExist(localFilename)) {
   			ShapeAttributes shape = new ShapeAttributes();
   			shape.label = localFilename;
       		shape.kind = pageDrawer.documentType;
       		shape.colorIndex = 2;
       		
       		PdfRenderTask task = new PdfRenderTask(getContext(), getBackgroundImageView(), contentHandler); 
       		keepRenderTask(task);
   			task.execute(shape);  
			
			return true;
		}
   		else {
   			return showImageResource(resId, bCheck);
	    }
	}

	/**
	 * Crops mBitmap by the same rules as convertImages, stretches the crop to exactly w x h on a
	 * white canvas and draws this view's drawable over it at its own size with an identity matrix.
	 * Because cp is already w x h, ow and oh are 0.
	 */
	public Bitmap mergeImages(Bitmap mBitmap, float w, float h) {
		float oz, oy, ox;
		oz = oy = ox = 0.0f;
		
		float wx = ((ox = mBitmap.getWidth()) /  w);
		float hx = ((oy = mBitmap.getHeight()) /  h);
		
		oz = Math.max(wx, hx);
		
		Bitmap bc;	
		
		if(oy > ox) {
			int signatureW = (int)((ox - w * wx) / 2.0f);
			int signatureH = (int)((oy - wx * h) / 2.0f);
			
			final Bitmap thumbnail = pageDrawer.getThumbnail();
			if(thumbnail != null && thumbnail.getWidth() >= thumbnail.getHeight()) 
				bc = Bitmap.createBitmap(mBitmap, signatureW, signatureH, (int)ox, (int)(h * wx));
			else
				bc = Bitmap.createBitmap(mBitmap, 0, 0, (int)ox, (int)oy);
		}
		else {
			// Here w * hx equals oy * w / h, the width matching the target aspect at full height;
			// signatureH works out to 0.
			float cropW = w * hx;
			int signatureW = (int)((ox - cropW) / 2.0f);
			int signatureH = (int)((oy - hx * h) / 2.0f);
			
			bc = signatureW < 0 ? Bitmap.createBitmap(mBitmap, 0, 0, (int)ox, (int)oy) 
							: Bitmap.createBitmap(mBitmap, signatureW, signatureH, (int)cropW, (int)oy);
		}
		
		wx = bc.getWidth();
		hx = bc.getHeight();
		
		if(w / h > oy / ox) 
			Bitmap.createScaledBitmap(bc, (int) (wx * (h / hx)), (int) (h), true);
		else
			Bitmap.createScaledBitmap(bc, (int) (w), (int) (hx * (w / wx)),  true);
		
		Bitmap cp = Bitmap.createScaledBitmap(bc, (int) w, (int) h, true);

		int ow = (int)(w - cp.getWidth()) / 2;        
		int oh = (int)(h - cp.getHeight()) / 2;
   
		Bitmap canvasBitmap = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(cp, ow, oh, null);
        // getDrawable() must return a BitmapDrawable here, or the cast throws.
        canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), new Matrix(), null);
        
        cp.recycle();
        bc.recycle();

		return canvasBitmap;		
	}
	
	/**
	 * Uniform scale that fits mBitmap inside w x h. Example: 2000x1000 into 500x500 gives
	 * min(0.25, 0.5) = 0.25.
	 */
	public Matrix getBitmapMatrix(Bitmap mBitmap, float w, float h) {
		float wz = Math.min(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight());
		
		Matrix matrix = new Matrix();
        matrix.setScale(wz, wz);
        
        return matrix;
	}
	
	/**
	 * Fits mBitmap inside w x h with its aspect kept, enlarging when it is smaller. Example:
	 * 1080x1920 into 600x600 gives zoom 0.3125, so 337x600.
	 */
	public Bitmap getScaledBitmap(Bitmap mBitmap, float w, float h) {
		float ox = mBitmap.getWidth(), oy = mBitmap.getHeight();
		float zoom = Math.min(w / ox, h / oy);
		
		Log.d("......", String.format("SCREEN CAPTURE SCALED : %d %d %d %d", mBitmap.getWidth(), mBitmap.getHeight(), getWidth(), getHeight()) + ":" + bLandscape); 
        
		return Bitmap.createScaledBitmap(mBitmap, (int)(ox * zoom), (int)(oy * zoom), true);
	}
	
	public float getBitmapScale(Bitmap mBitmap, float w, float h) {
		return Math.min(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight());
	}
	
	public void setBitmapMatrix(Canvas canvas, Bitmap mBitmap, float w, float h) {
		Matrix matrix = new Matrix();
        
        float zoom = Math.min(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight());
        matrix.setScale(zoom, zoom);
        
        canvas.drawBitmap(mBitmap, matrix, null);
	}
	
	/**
	 * Composes the capture on the calling thread and writes the JPEG on a new thread. It returns
	 * true before the file is written, and the writer thread recycles bitmapCanvas when it is
	 * done.
	 */
	public boolean screenTaskCapture(final String filename, float wr, float hr) {	getCaptureLayout().setDrawingCacheEnabled(true);
		Bitmap src = getCaptureLayout().getDrawingCache();
		Bitmap bitmap = getScaledBitmap(src, wr, hr);
		
		Log.d("......", String.format("SCREEN CAPTURE : %d %d %f %f", bitmap.getWidth(), bitmap.getHeight(), wr, hr)); 
		
		final Bitmap bitmapCanvas = Bitmap.createBitmap((int)wr, (int)hr, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapCanvas);
		canvas.drawColor(pageDrawer != null ? pageDrawer.backgroundColor : Color.WHITE);
		canvas.drawBitmap(bitmap, (int)((wr - bitmap.getWidth()) / 2.0f), (int)((hr - bitmap.getHeight()) / 2.0f), null);		
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileOutputStream fos = new FileOutputStream(filename);
					bitmapCanvas.compress(CompressFormat.JPEG, 100, fos);			
					try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
				} 
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				bitmapCanvas.recycle();
			}
		});
		
		thread.start();
		
		getCaptureLayout().setDrawingCacheEnabled(false);
		
		return true;
	}
	
	/**
	 * Synchronous form of screenTaskCapture: the fitted cache is centered on a wr x hr canvas
	 * filled with the page color. It returns false on FileNotFoundException.
	 */
	public boolean screenCapture(String filename, float wr, float hr) {	
		getCaptureLayout().setDrawingCacheEnabled(true);

		Bitmap src = getCaptureLayout().getDrawingCache();
		
		Bitmap bitmap = Bitmap.createBitmap((int)wr, (int)hr, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(pageDrawer != null ? pageDrawer.backgroundColor : Color.WHITE);
		
		Bitmap newContent = getScaledBitmap(src, wr, hr);

		int left = (int)((wr - newContent.getWidth()) / 2.0f);
        int top = (int)((hr - newContent.getHeight()) / 2.0f);
        
        canvas.drawBitmap(newContent, left, top, null);
		
		Log.d("...........", String.format("CENTER CAPTURE : %f %f %d %d => %d %d => %d %d => %d %d", wr, hr, bitmap.getWidth(), bitmap.getHeight(), src.getWidth(), src.getHeight(), newContent.getWidth(), newContent.getHeight(), left, top));
		
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			bitmap.compress(CompressFormat.JPEG, 100, fos);			
			try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			
			return false;
		}
		
		bitmap.recycle();
		
		getCaptureLayout().setDrawingCacheEnabled(false);
		
		return true;
	}

	@Override
	public void init(Context context) {
		super.init(context);
	}
}
