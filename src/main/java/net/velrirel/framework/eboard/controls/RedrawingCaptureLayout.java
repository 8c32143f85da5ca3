/*
 * Hosts a CaptureDrawer inside a sized, centred content frame and turns its pages into fixed-size
 * output images, with progress indicators for background loads. setLayoutParams fixes the output
 * size and capture type, then sizes the frame and sets the drawer's capture scale for either
 * screen or background-image capture. showContent starts a load on the drawer that reports back
 * through downloadHandler, which drives the progress views and can trigger resetContentLoad.
 * saveThumbnail writes the result through the drawer, with captureType choosing the path;
 * combineImages1 and convertImages fit a bitmap to the output height and centre it on white.
 */
package net.velrirel.framework.eboard.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.file.LayoutUtils;
import net.velrirel.eboard.DrawView;
import net.velrirel.eboard.ImageUtils;
import net.velrirel.eboard.controls.CircleProgress;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.eboard.CaptureDrawer;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class RedrawingCaptureLayout extends FrameLayout {
	/**
	 * Capture types passed to setLayoutParams and stored in captureType. 0 sizes the content frame
	 * to the display's aspect ratio; 1 uses the exact output size for a background image.
	 */
	private static int VIDEO_SCREEN_CAPTURE = 0;
	private static int VIDEO_IMAGE_CAPTURE = 1;
	
	private FrameLayout mainLayout;
	private LinearLayout contentLayout;
	private CircleProgress circleProgress;
	private RestProgressBar loadProgress;
	
	/**
	 * Becomes true once the drawer reports a successful image reset, and while it is true
	 * resetContentLoad skips its work. showContent clears it whenever a start call returns false.
	 */
	private boolean bResetImageLoad = false;
	/**
	 * Output image size in pixels, used for frame sizing and for every save. setLayoutParams
	 * replaces it.
	 */
	private int layoutWidth = 1920;
	private int layoutHeight = 1080;
	private int captureType = VIDEO_SCREEN_CAPTURE;
	/**
	 * Read only by downloadHandler, to decide whether a finished load resets the content.
	 */
	private boolean bExpand = false;
	
    /**
     * Scale values copied between this layout and the drawer by saveStatus and restoreStatus. They
     * stay at 1 until saveStatus first runs.
     */
    public float saveScale = 1f;
    public float screenScale = 1f;
    public float canvasScale = 1f;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this view, so
	 * messages from the drawer's loads are handled there and can touch the progress views. what 2
	 * updates the progress. what 1 sets the final value, hides both indicators and resets the
	 * content when bExpand is true. what 4 shows the bar, and any other code hides both
	 * indicators.
	 */
	public final Handler downloadHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    if( msg.what == 2) {
			setProgress(msg.arg1);
	    } else if( msg.what == 1) {
	    	setProgress(msg.arg1);
	    	circleProgress.setVisibility(INVISIBLE);
	    	loadProgress.setVisibility(INVISIBLE);
	    	if( bExpand ) {
	    		resetContentLoad();
	    	}
	    } else if( msg.what == 4) {
	    	loadProgress.setVisibility(VISIBLE);
	    } else {
	    	circleProgress.setVisibility(INVISIBLE);
	    	loadProgress.setVisibility(INVISIBLE);
	    }	    	
	    }
	};
	
	public RedrawingCaptureLayout(Context context) {
	super(context);
	Log.d("...............", String.format("DrawingLayout INITIAL LAYOUT %s", "1")); 
	init(context);
	}

	public RedrawingCaptureLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	Log.d("...............", String.format("DrawingLayout INITIAL LAYOUT %s", "1")); 
	init(context);
	}

	private int getBarHeight() {
	return LayoutUtils.getStatusBarHeight(getContext()) + LayoutUtils.getActionBarHeight(getContext());
	}

	/**
	 * Content added here fills contentLayout and is centred. getContentView casts child 0 to
	 * CaptureDrawer, so the first view added must be one.
	 */
	public void Add(View child) {
	FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	
	params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		
	contentLayout.addView(child, params);
	}

    private Canvas canvasCombine = null;
    private Bitmap bitmapCombine = null;
    /**
     * Scales image to fit the given height, keeping its aspect ratio, and draws it centred on a
     * white width-by-height bitmap. For an 800x600 image into 1920x1080, fScale is 1.8, the scaled
     * image is 1440x1080 and it is drawn at x 240, y 0. A wider result gets a negative x and is
     * cropped evenly on both sides.
     */
    public Bitmap combineImages1(Bitmap image, int width, int height) {

    	float fScale = (float)height / (float)image.getHeight();
    	int scaledWidth =(int)((float)image.getWidth() * fScale);
    	int scaledHeight = (int)((float)image.getHeight() * fScale);
       	Log.d(".........", String.format("CAPTURE LAYOUT (%f) %d %d %d %d", fScale, image.getWidth(),
       					image.getHeight(), scaledWidth, scaledHeight));
    	int nWidth = (width - scaledWidth) / 2;
    	int nHeight = (height - scaledHeight) / 2;
    	// The target bitmap is created once, at the first call's size, and then reused, so every
    	// call returns the same bitmap overwritten. Callers must not recycle it; setLayoutParams
    	// and onDetachedFromWindow drop it.
    	if( bitmapCombine == null ) {
            bitmapCombine = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            canvasCombine = new Canvas(bitmapCombine);
    	}
    
        canvasCombine.drawColor(Color.WHITE);

        Bitmap scaled = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true); 
        
        canvasCombine.drawBitmap(scaled, nWidth, nHeight, null);    

        // The scaled copy is only needed for the draw, so it is freed at once.
        scaled.recycle();
    
       	Log.d(".........", String.format("CAPTURE LAYOUT (%d %d) %d %d %d %d", bitmapCombine.getWidth(), bitmapCombine.getHeight(),
    				nWidth, nHeight, width, height));
    	
    	return bitmapCombine;
    }

    /**
     * Same fit-to-height and centring on white as combineImages1, but into a new bitmap on each
     * call. The caller owns that bitmap and must recycle it, as saveThumbnail1 does.
     */
    public Bitmap convertImages(Bitmap image, int width, int height) {

    	float fScale = (float)height / (float)image.getHeight();
    	int scaledWidth =(int)((float)image.getWidth() * fScale);
    	int scaledHeight = (int)((float)image.getHeight() * fScale);
       	Log.d(".........", String.format("CAPTURE LAYOUT (%f) %d %d %d %d", fScale, image.getWidth(),
       					image.getHeight(), scaledWidth, scaledHeight));
    	int nWidth = (width - scaledWidth) / 2;
    	int nHeight = (height - scaledHeight) / 2;

        Bitmap scaled = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true); 
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(scaled, nWidth, nHeight, null);    

        scaled.recycle();
    
       	Log.d(".........", String.format("CAPTURE LAYOUT (%d %d) %d %d %d %d", bitmap.getWidth(), bitmap.getHeight(),
    				nWidth, nHeight, width, height));
    	
    	return bitmap;
    }

    /**
     * Returns null when nothing has been added yet; a first child of any other type fails the
     * cast.
     */
    public CaptureDrawer getContentView() {
    	return (CaptureDrawer)contentLayout.getChildAt(0);
    }
    
	public void init(Context context) {
	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	inflater.inflate(R.layout.with_eboard_redrawing_layout, this, true);
	
	mainLayout = (FrameLayout)findViewById(WithNoteResourceIds.main_layout);
	contentLayout = (LinearLayout)findViewById(WithNoteResourceIds.content_layout);
	circleProgress = (CircleProgress)findViewById(WithNoteResourceIds.circle_progress);
	loadProgress = (RestProgressBar)findViewById(WithNoteResourceIds.progress);

	// Progress values delivered through downloadHandler are drawn against a maximum of 100.
	circleProgress.setMaxProgress(100);
	circleProgress.setProgress(0);
	
	Log.d("...............", String.format("INITIAL 1LAYOUT1 %s", contentLayout == null ? "false" : "true")); 
	}

    @Override
    protected void onDetachedFromWindow() { 
        super.onDetachedFromWindow();
        // Frees the shared combine bitmap when the view leaves the window; the next combineImages1
        // call recreates it.
        if( bitmapCombine != null ) {
        	bitmapCombine.recycle();
        	bitmapCombine = null;
        }
        canvasCombine = null;
    }
	
	/**
	 * Sizes the content frame to exactly the output size, centred, then picks the drawer's capture
	 * scale from the page's background image and the display orientation. A portrait image on a
	 * portrait display gets layoutHeight / layoutWidth, e.g. 1080 / 1920 = 0.5625 at the default
	 * size. On a landscape display, or for a square or landscape image, the scale is 1.
	 */
	public void resetBackgroundCapture() {
		WindowManager windowManger = (WindowManager)getContext().getSystemService(Activity.WINDOW_SERVICE);
	    Display display = windowManger.getDefaultDisplay();

	    FrameLayout.LayoutParams params;

	    float fRate =  (float)layoutHeight / (float)display.getHeight();
	    int nWidth = layoutWidth, nHeight = layoutHeight;
	    
	   	Log.d("......", String.format("RESET CAPTURE (%f) (%d %d) (%d %d) (%d %d)", fRate, nWidth, nHeight,
	   						layoutWidth, layoutHeight, display.getWidth(), display.getHeight()));

	   	params = new LayoutParams(nWidth, nHeight);
			
			params.gravity = Gravity.CENTER;
			contentLayout.setLayoutParams(params);
		
		CaptureDrawer contentView = getContentView();
	    Bitmap image = contentView.getPage().getBackgroundImage();
	    float fScale = 1f;
	    if( image != null && image.getWidth() < image.getHeight()) {
	    	if( display.getWidth() < display.getHeight() ) {
	    		float fHeight = (float)layoutHeight / (float)layoutWidth;
	    		fScale = fHeight;
	    	} else {
	    		fScale = 1;
	    	}
	    } else if( image == null) {
	    	if( display.getWidth() < display.getHeight() ) {
	    		float fDisplay = (float)layoutHeight / (float)display.getWidth();
	    		float fWidth = (float)layoutWidth / ImageUtils.maxDimension;
	    		fScale = fWidth * fDisplay;
	    	} else {
	    		float fDisplay = (float)layoutHeight / (float)display.getHeight();
	    		float fWidth = (float)layoutHeight / ImageUtils.maxDimension;
	    		fScale = fWidth * fDisplay;
	    	}
	    	float fHeight = (float)layoutHeight / (float)layoutWidth;
    		fScale = fHeight * fScale;
	    } else {
	    	fScale = 1f;
	    }
	    contentView.setCaptureScale(fScale);
	}

    /**
     * Once a reset has succeeded this returns true at once. Otherwise it records the drawer's
     * reset result and then rebuilds the drawer's canvas by removing and setting it, in that
     * order, whatever the result was.
     */
    public boolean resetContentLoad() {
       	if( bResetImageLoad ) return true;
       	CaptureDrawer contentView = getContentView();
       	bResetImageLoad = contentView.resetImageLoad();
       	contentView.removeCanvas();
       	contentView.setCanvas();
       	return bResetImageLoad;
    }
	
	/**
	 * Returns to full-frame screen capture. Both frames match the parent and are centred, the
	 * drawer's view scale and capture scale go back to 1, and captureType becomes screen capture.
	 */
	public void resetParams() {
	FrameLayout.LayoutParams params;
	params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	CaptureDrawer contentView = getContentView();
	contentView.setScaleX(1);
	contentView.setScaleY(1);
	mainLayout.setLayoutParams(params);
	contentLayout.setLayoutParams(params);
	contentView.resetScale();
	contentView.setCaptureScale(1f);
	captureType = VIDEO_SCREEN_CAPTURE;
	}

	/**
	 * Sizes the content frame to the output height and to the display's aspect ratio, so the width
	 * follows the display rather than layoutWidth. With a 1280x800 display and layoutHeight 1080,
	 * fRate is 1.35 and the frame is 1728x1080. With no background image the capture scale is
	 * nWidth / display width, which equals fRate, here 1.35.
	 */
	public void resetScreenCapture() {
		WindowManager windowManger = (WindowManager)getContext().getSystemService(Activity.WINDOW_SERVICE);
	    Display display = windowManger.getDefaultDisplay();
		CaptureDrawer contentView = getContentView();
		Bitmap image = contentView.getPage().getBackgroundImage();

		float fRate =  (float)layoutHeight / (float)display.getHeight();
	    int nWidth = (int)((float)display.getWidth() * fRate), nHeight = layoutHeight;
	    
	   	Log.d("......", String.format("RESET CAPTURE SCREEN (%f) (%d %d) (%d %d) (%d %d)", fRate, nWidth, nHeight,
	   						layoutWidth, layoutHeight, display.getWidth(), display.getHeight()));

	   	FrameLayout.LayoutParams params = new LayoutParams(nWidth, nHeight);  
	   	
	   	params.gravity = Gravity.CENTER;
	   	contentLayout.setLayoutParams(params);
	   	
	    float fScale = 1f;
	   	if( image != null && image.getWidth() < image.getHeight())  {
	    	if( display.getWidth() < display.getHeight() ) {
	    		// A portrait image on a portrait display is scaled by output height over frame
	    		// width, capped at 1.
	    		fScale = Math.min((float)layoutHeight / (float)nWidth, 1.0f);
	    	} else {
	    		fScale = 1.0f;
	    	}
	    } else if(image == null ) {
	    	fScale = (float)nWidth / (float)display.getWidth();
	    } else {
	    	fScale = 1f;
	    }
		contentView.setCaptureScale(fScale);
	}

	/**
	 * Pushes the scales held here back into the drawer. It pairs with saveStatus, which must run
	 * first for anything other than the default values of 1 to be restored.
	 */
	public void restoreStatus() {
	CaptureDrawer contentView = getContentView();
	contentView.saveScale = saveScale;
    contentView.canvasScale = canvasScale;
    contentView.screenScale = screenScale;
   	Log.d(".........", String.format("RESTRE STATUS : %f %f %f", saveScale, screenScale, canvasScale)); 
	}

	public void saveStatus() {
	CaptureDrawer contentView = getContentView();
	saveScale = contentView.saveScale;
    canvasScale = contentView.canvasScale;
    screenScale = contentView.screenScale;
   	Log.d(".........", String.format("SAVE STATUS : %f %f %f", saveScale, screenScale, canvasScale)); 
	}
	
	/**
	 * bReset is only logged; the save itself is done by the one-argument version.
	 */
	public void saveThumbnail(String fileName, boolean bReset) {
		Log.d("........", String.format("CAPTURE LAYOUT SAVE THUMBNAIL (%s) ", bReset ? "true" : "false"));
		
		saveThumbnail(fileName);
	}
	
	/**
	 * Saves through the drawer at the output size: image capture uses its thumbnail path, and any
	 * other captureType uses its canvas path. The drawer's result is returned unchanged.
	 */
	public boolean saveThumbnail(String fileName) {

	   	Log.d("........", String.format("CAPTURE LAYOUT 0THUMBNAIL (%d %d) %d %d ", captureType, VIDEO_IMAGE_CAPTURE,
	   			getMeasuredWidth(), getMeasuredHeight()));

		if( captureType == VIDEO_IMAGE_CAPTURE ) {
			CaptureDrawer contentView = getContentView();
			return contentView.saveThumbnail(fileName, layoutWidth, layoutHeight);
		} else {
			CaptureDrawer contentView = getContentView();
			return contentView.saveCanvas(fileName, layoutWidth, layoutHeight);
		}
	}

	/**
	 * For screen capture, snapshots contentLayout's drawing cache, fits it to the output size with
	 * convertImages and writes it as a JPEG at quality 100. Image capture still goes through the
	 * drawer.
	 */
	public boolean saveThumbnail1(String fileName) {

	   	Log.d("........", String.format("CAPTURE LAYOUT 0THUMBNAIL (%d %d) %d %d ", captureType, VIDEO_IMAGE_CAPTURE,
	   			getMeasuredWidth(), getMeasuredHeight()));

		if( captureType == VIDEO_IMAGE_CAPTURE ) {
			CaptureDrawer contentView = getContentView();
			return contentView.saveThumbnail(fileName, layoutWidth, layoutHeight);
		} else {
	   	Log.d("........", String.format("CAPTURE LAYOUT 0THUMBNAIL... (%d %d %d %d)", contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight(),
	   			layoutWidth, layoutHeight));

	    	contentLayout.setDrawingCacheEnabled(true); 
	    	contentLayout.buildDrawingCache();
	    	// The cache bitmap belongs to the view, so only the converted copy is recycled below.
	    	// The cache itself is released by disabling and destroying it.
	    	Bitmap bitmap = contentLayout.getDrawingCache();
	   	Log.d("........", String.format("CAPTURE LAYOUT 0THUMBNAIL... (%d %d) (%d %d)", contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight(),
				layoutWidth, layoutHeight));

		    if( bitmap == null ) {

			   	Log.d("........", String.format("CAPTURE LAYOUT 0THUMBNAIL BITMAP %d %d ", 0, 0));

		    	return false;
		    }
		   	Log.d("........", String.format("CAPTURE LAYOUT 0THUMBNAIL %d %d (%d %d)", bitmap.getWidth(),
		   			bitmap.getHeight(), getMeasuredWidth(), getMeasuredHeight()));

		    Bitmap resized = convertImages(bitmap, layoutWidth, layoutHeight); 

		    FileOutputStream out = null;

		    // If the file cannot be opened, the copy and the cache are freed and false is
		    // returned. The finally block still runs before that return but closes nothing, since
		    // out stays null.
		    try {
		        out = new FileOutputStream(fileName);
		        resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		        resized.recycle();
		    	contentLayout.setDrawingCacheEnabled(false);
		    	contentLayout.destroyDrawingCache();
		        return false;
		    } finally {
		    	if( out != null ) {
		    		try {
		    			out.close();
		    		} catch (IOException e2) {
		    			// close failures are ignored
		    		}
		    	}
		    }
		    resized.recycle();
	    	contentLayout.setDrawingCacheEnabled(false);
	    	contentLayout.destroyDrawingCache();
	    } 
	    
	    return true;
	}

	/**
	 * Stores the output size before recalculating the frame, since both reset methods read
	 * layoutWidth and layoutHeight; any type other than 1 is laid out as screen capture. The
	 * cached combine bitmap is dropped because its size belongs to the old output size.
	 */
	public void setLayoutParams(int width, int height, int type) {
		layoutWidth = width;
		layoutHeight = height;
		if( type == VIDEO_IMAGE_CAPTURE ) {
			resetBackgroundCapture();
		} else {
			resetScreenCapture();
		}
		
		captureType = type;

        if( bitmapCombine != null ) {
        	bitmapCombine.recycle();
        	bitmapCombine = null;
        }
        canvasCombine = null;
	}

	public void setProgress(int progress) {
	circleProgress.setProgress(progress);
	}

	/**
	 * Starts showing the image at url on the drawer, which reports through downloadHandler. A
	 * false start clears bResetImageLoad, so the next resetContentLoad runs again, and shows the
	 * circular progress.
	 */
	public boolean showContent(String url) {
	boolean bStarted = getContentView().showTaskImage(url, downloadHandler);
	if( bStarted == false ) {
		bResetImageLoad = false;
		circleProgress.setVisibility(VISIBLE);
	}
	return bStarted;
	}

	public boolean showContent(String sourceUrl, String fileName, String description) {
	CaptureDrawer contentView = getContentView();
	
	Log.d("..........", String.format("TRANSFER TASK %s", String.format("%s/%s", fileName, sourceUrl))); 

	if( contentView == null ) return false;

	boolean bStarted = false;
	
	// A positive documentType selects the drawer's content task; zero or negative selects its
	// image task. Both report through downloadHandler.
	if( contentView.getPage().documentType > 0 ) {
		bStarted = contentView.taskContent(sourceUrl, fileName, description, downloadHandler);
	} else {
		bStarted = contentView.taskImage(sourceUrl, fileName, description, downloadHandler);
	}
	
	Log.d("..........", String.format("TRANSFER TASK %s -> %s", (bStarted) ? "true" : "false", String.format("%s/%s", sourceUrl, fileName))); 
	if( bStarted == false ) {
		bResetImageLoad = false;
		circleProgress.setVisibility(VISIBLE);
	}
	
	return bStarted;
	}

	public boolean showContent(String sourceUrl, String fileName, String description, boolean bForce) {
	CaptureDrawer contentView = getContentView();
	
	Log.d("..........", String.format("TRANSFER TASK %s", String.format("%s/%s", fileName, sourceUrl))); 

	if( contentView == null ) return false;

	
	// Hands the drawer the combined fileName/sourceUrl path first. When setFilename returns true
	// and bForce is false, no task starts, and false is returned without changing the flag or the
	// progress view.
	if( contentView.setFilename(String.format("%s/%s", fileName, sourceUrl)) && bForce == false ) {
		return false;
	}
	
	boolean bStarted = false;
	
	if( contentView.getPage().documentType > 0 ) {
		bStarted = contentView.taskContent(sourceUrl, fileName, description, downloadHandler);
	} else {
		bStarted = contentView.taskImage(sourceUrl, fileName, description, downloadHandler);
	}
	
	Log.d("..........", String.format("TRANSFER TASK %s -> %s", (bStarted) ? "true" : "false", String.format("%s/%s", sourceUrl, fileName))); 
	if( bStarted == false ) {
		bResetImageLoad = false;
		circleProgress.setVisibility(VISIBLE);
	}
	
	return bStarted;
	}
}
