/*
 * Image view that loads an image file into a bitmap, limits its size, rotates it to match the EXIF
 * orientation tag and displays it. It loads in one of two ways: setImage decodes on the calling
 * thread and sizes the result to getDisplaySize, while showImage decodes through loadBitmapFile on
 * a new thread. showImage then hands the bitmap to handler, which sets it only if no later
 * showImage call has happened. getDisplaySize relies on the sizes that onMeasure stores and falls
 * back to the screen size until the view has been measured.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AsyncImageView extends ImageView {
	/**
	 * Set by showImage; LoadBitmap and LoadBitmap1 read it, so they act on the most recent
	 * showImage name.
	 */
	protected String filename;
	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270) found by the most recent setImage call.
	 */
	int exitDegree ;
	/**
	 * Bumped on each showImage call; handler compares a result's sequence against it to drop stale
	 * loads.
	 */
	int loadSeq;
    
	/**
	 * Spec sizes from the latest onMeasure; both stay 0 until the first measure pass.
	 */
	int viewWidth;
	int viewHeight;
	

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	/**
	 * Decodes the file, subsampled by a power of two while the longer side stays at least 2048,
	 * shrinks it so neither side exceeds 2048 while keeping the aspect
	 * ratio, then rotates it. Returns null if the file is missing, empty, unreadable or
	 * undecodable.
	 */
	public Bitmap LoadBitmap(){
	    return loadBitmapFile(filename);
	}

	private Bitmap loadBitmapFile(String filename){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inDither = false;
	    options.inPurgeable = true;
	    options.inInputShareable = true;
	    // 256 KB scratch buffer that the decoder uses while reading.
	    options.inTempStorage = new byte[256 * 1024];
	    
	    File file = new File(filename);
	    if(!file.exists())
	        return null;
	    
	    if(file.length() == 0)
	        return null;
	    
	    BitmapFactory.Options bounds = new BitmapFactory.Options();
	    bounds.inJustDecodeBounds = true;
	    // This bounds-only pass fills outWidth/outHeight without allocating pixels; for an
	    // undecodable file they are -1, so the loop below leaves the sample size at 1.
	    BitmapFactory.decodeFile(filename, bounds);
	    int longest = Math.max(bounds.outWidth, bounds.outHeight);
	    options.inSampleSize = 1;
	    // Example: longest 9000 gives 9000/2=4500 and 9000/4=2250, both at least 2048, then
	    // 9000/8=1125 stops, so the sample size is 4 and the long side is about 2250.
	    while (longest / (options.inSampleSize * 2) >= 2048)
	        options.inSampleSize *= 2;
	    
	    FileInputStream fs = null;
	    try {
	        // If opening fails, fs stays null, decoding is skipped and the method ends at the bm
	        // null check.
	        fs = new FileInputStream(file);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }

	    Bitmap bm = null;
	    int degree = 0;
	    try {
	        if (fs != null)
	            bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
	        // EXIF is read from the path, not the stream, so orientation comes from the file on
	        // disk.
	        ExifInterface exif = new ExifInterface(filename);
	        int exifOrientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        // Orientation values other than these three, including flips, leave degree at 0.
	        switch (exifOrientation) 
	        {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                degree = 90;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                degree = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                degree = 270;
	                break;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        // A return in finally wins, so a failed close returns null even after a good decode.
	        if (fs != null) {
	            try {
	                fs.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	                return null;
	            }
	        }
	    }
	    
	    // the file could not be opened or decoded
	    if (bm == null)
	        return null;
	    
	    if ( bm.getHeight() > 2048 || bm.getWidth() > 2048)
	    {
	        float scalex = (float)2048/(float)bm.getWidth() ;
	        float scaley =  (float)2048/(float)bm.getHeight();
	        // The smaller factor keeps both sides within 2048: 2250x1500 gives 0.910 and 1.365, so
	        // the result is 2048x1365.
	        float scale = Math.min(scalex, scaley);
	        
	        bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*scale), (int)(bm.getHeight() * scale), true);
	        // Rotating after scaling works on the smaller bitmap; 90 and 270 swap width and
	        // height.
	        if(degree > 0 )
	            return imgRotate(bm, degree);	        
	        else
	            return bm;
	    }
	    else
	    {
	        if(degree > 0 )
	            return imgRotate(bm, degree);        
	        else
	            return bm;
	    }
	}
	

	
	/**
	 * Shows the image for filename synchronously through setImage and returns what setImage
	 * returns.
	 */
	public Bitmap LoadBitmap1(){
			
		return setImage(filename);
	}
	
	/**
	 * Recycles the bitmap behind the current BitmapDrawable and detaches its callback; other
	 * drawable types are left untouched.
	 */
	public void bitmapRecycle(){
		Drawable image = this.getDrawable();
		int a = 0;
		Log.d("..........", String.format("RECYCLE READY : %d", a));
		if (image instanceof BitmapDrawable) {
			a = 1;
			BitmapDrawable drawable = (BitmapDrawable) image;
			Bitmap bitmap = drawable.getBitmap();
			
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			Log.d("..........", String.format("RECYCLE READY %d", a));
			image.setCallback(null);
		}
	}
	
	public Point getDisplaySize() {
	    Point size =  new Point(this.viewWidth, this.viewHeight);
	    if(this.viewWidth == 0 || this.viewHeight == 0){
	        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        
	        
	        // These two values feed only the log line; size is built from the same getters.
	        @SuppressWarnings("deprecation")
            int width = display.getWidth();
	        @SuppressWarnings("deprecation")
            int height = display.getHeight();
            
            
	        
	        size = new Point(display.getWidth(), display.getHeight());
	        Log.d(".........", String.format("DISPLAY SIZE ... %d %d -> %d %d",size.x, size.y, width, height));
	    }
		return size;
	}
	
    /**
     * The result takes the rotated bounds, so 90 or 270 degrees swaps width and height; filtering
     * smooths the resampling.
     */
    protected Bitmap imgRotate(Bitmap bmp, int degree) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }
		
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // Spec sizes, not measured sizes, are stored, so under an UNSPECIFIED spec they can be 0,
	    // which sends getDisplaySize to the screen size.
	    this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
	    this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	
	public Bitmap setImage(String filename) {

		if (StringUtils.isEmpty(filename))
			return null;

		File file = new File(filename);
		if (!file.exists())
			return null;

		// An empty file is deleted before returning null.
		if (file.length() == 0) {
			file.delete();
			return null;
		}

		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		if (fs == null)
			return null;

		// 크기 측정하기
		int width, height;
		// The target area is the view's measured size, or the screen size before the first
		// measure.
		Point size = getDisplaySize();
		width = size.x;
		height = size.y;

		// 읽기 설정
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// 이미지 정보만 가져오기
		options.inJustDecodeBounds = true;
		
		// exif 회전도
		exitDegree = 0;
		
		// exif 정보 읽기 및 이미지 크기 측정
		// 실제 데이터는 가져오지 않음
		try {
			BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);

			ExifInterface exif = new ExifInterface(filename);
			int exifOrientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (exifOrientation) {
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

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		
		Bitmap bmp = null;
        // The longer target side bounds both image sides.
        int requiredSize = Math.max(width, height);
        
        Log.d("............", String.format("IMAGE READ SIZE : %d %d -> %d", options.outWidth, options.outHeight, requiredSize ));

		// Example: a 4000x3000 image with a 1080x1920 target gives requiredSize 1920 and scale
		// min(0.48, 0.64)=0.48, so the output is 1920x1440; cnt=ceil(4000/1920)=3, which the
		// decoder rounds down to 2, so it decodes 2000x1500 before scaling.
		if ( options.outHeight > requiredSize || options.outWidth > requiredSize){
			float scalex = (float)requiredSize/(float)options.outWidth ;
			float scaley =  (float)requiredSize/(float)options.outHeight;				
			float scale = Math.min(scalex, scaley);
			
			width = (int)(options.outWidth * scale);
			height = (int)(options.outHeight * scale);
			
			
			
			int cnt = (int) Math.ceil(options.outWidth > options.outHeight ? options.outWidth/(float)requiredSize : options.outHeight/(float)requiredSize);
						
			options.inJustDecodeBounds = false;
			options.inSampleSize = cnt;
			options.inPurgeable = true;
			options.inDither = false;
			
			
			Log.d("............", String.format("IMAGE READ SIZE : %d %d -> %d %d -> %d %f", options.outWidth, options.outHeight, width, height, options.inSampleSize, height / (float)requiredSize ));	
            
			// 이미지 읽기 
			Bitmap bmp1 = BitmapFactory.decodeFile(filename, options);
			Log.d("............", String.format("IMAGE READ SIZE : %d", 1 ));
			// The exact size comes from createScaledBitmap; the sampled intermediate is recycled
			// right after.
			bmp =  Bitmap.createScaledBitmap(bmp1, width, height, true);
			Log.d("............", String.format("IMAGE READ SIZE : %d", 2 ));
			bmp1.recycle();
			Log.d("............", String.format("IMAGE READ SIZE : %d", 3 ));
			if(exitDegree > 0)
				bmp = imgRotate(bmp, exitDegree);	
			
			Log.d("............", String.format("IMAGE READ SIZE : %d", 4 ));

			// The old bitmap is recycled before the new one is set, so the recycled bitmap is
			// never shown.
			bitmapRecycle();
			setImageBitmap(bmp);
			Log.d("............", String.format("IMAGE READ SIZE : %d", 6 ));

			// This branch therefore returns null even though the image is displayed; the other
			// branch returns the displayed bitmap.
			bmp = null;
		}
		else
		{ 
			// An image already within requiredSize is decoded at full size.
			options.inJustDecodeBounds = false;
			int cnt = 1;					
			options.inSampleSize = cnt;
			options.inPurgeable = true;
			options.inDither = false;
			
			Bitmap bmp1 = BitmapFactory.decodeFile(filename, options);
			bmp = bmp1;
			if(exitDegree > 0)
				bmp = imgRotate(bmp1, exitDegree);

			bitmapRecycle();
			setImageBitmap(bmp);
		}	

		return bmp;
	}
	
	
	public void showImage(String filename)
	{
		Log.i("showImage", "loading:" + filename);
		this.filename = filename;
		final String name = filename;
		// The sequence is captured so the result can be matched against loadSeq when it arrives.
		final int seq = ++loadSeq;
	    new Thread()
	    {
		    public void run()
		    {
		        Bitmap bitmap = loadBitmapFile(name);
		        // Null results send nothing, so a failed load leaves the previous image in place.
		        if(bitmap!=null)
		        {
		            Message message = handler.obtainMessage(1, seq, 0, bitmap);
		            handler.sendMessage(message);
		        }
		    }        
	    }.start();
	}
	
	/**
	 * Built without a Looper, so it runs on the thread that created the view; setImageBitmap
	 * therefore happens there, not on the loader thread.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// A result is applied only if no later showImage call has bumped loadSeq, so a slow
			// older load cannot replace a newer one.
			if (message.arg1 == loadSeq)
				setImageBitmap((Bitmap) message.obj);
			message.obj = null;
		}
	};

}
