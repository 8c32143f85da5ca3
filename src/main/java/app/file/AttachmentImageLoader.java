/*
 * Loads a bitmap for an ImageView from an existing thumbnail file, a local source file or an HTTP
 * URL. It can rotate the image by its EXIF orientation, shrink it and save it back as a JPEG
 * thumbnail. getThumbnail is the main entry point: it records path and thumbnailPath and then
 * picks one source in that order. Local and URL loads run on new threads that post a message to
 * handler, with what 109 on success or 110 plus statusCode in arg1 on failure. handler calls
 * displayBitmap on its own looper thread, which sets the view and notifies itemBridge.
 */
package app.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AttachmentImageLoader  {
	/**
	 * Last HTTP status seen by openHttpStream, written from download threads; it stays 0 until a
	 * request gets a response and is copied into arg1 of failure messages.
	 */
	protected int statusCode = 0;
	protected Context context;
	protected ImageView imageView;
	protected int placeholderResId = 0;
	protected String path;
	protected String cacheDirPath;
	protected String thumbnailPath;
	/**
	 * Keyed by URL; loadImageUrl shows a non-null entry directly instead of starting a download.
	 */
	protected final Map<String, Drawable> bitmapCache;
	protected long contentLength = 0;	
	/**
	 * Pixel bound: loadThumbnail caps the larger side at this value, and scaleBitmap uses it as
	 * the lowest view height it will fit to.
	 */
	protected int maxSize = 256;
	protected boolean autoRotate = true;
	protected ItemCallback itemBridge;
	public AttachmentImageLoader(Context context, ImageView imageView) {
		this.context = context;
		bitmapCache = new HashMap<String, Drawable>();
		this.imageView = imageView;
	}
	
	/**
	 * Returns a new, filtered bitmap turned clockwise by degree; for 90 or 270 the sides swap, so
	 * 200x100 becomes 100x200.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int degree) {	
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}
	
	protected Bitmap saveThumbnail(Bitmap mBitmap) {
		return saveThumbnail(mBitmap, path, thumbnailPath);
	}

	/**
	 * Scales only when an imageView is set, and returns without writing when thumbnailPath is
	 * empty. Any old file is deleted first and the image is written at JPEG quality 100; a write
	 * failure returns null, so callers see the whole load as failed.
	 */
	private Bitmap saveThumbnail(Bitmap mBitmap, String path, String thumbnailPath) {
		if (mBitmap == null) {
			return null;
		}
		Bitmap bitmap = mBitmap;
		if (imageView != null) {
			bitmap = scaleBitmap(mBitmap);
		}
		if (StringUtils.isEmpty(thumbnailPath)) {
			return bitmap;
		}
		File file = new File(thumbnailPath);
		if (file.exists()) {
			file.delete();
		}
		Log.d("............", String.format("THUMBNAIL %s %s", path, thumbnailPath));		
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			// Use the compress method on the BitMap object to write image to the OutputStream
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d("#############", String.format("FileNotFoundException %s", path));
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.d("#############", String.format("IOException %s", path));
			e.printStackTrace();
			return null;
		} 
		Log.d("............", String.format("..THUMBNAIL %s %s", path, thumbnailPath));
		return bitmap;
	}
			
	/**
	 * Decodes at full resolution with no scaling, then applies the EXIF rotation; any exception,
	 * including a missing file, ends in null.
	 */
	public Bitmap decodeFile(String path) {
		Bitmap bitmap = null;
		try {
			FileInputStream is = new FileInputStream(path);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inDither = false;
	        options.inPurgeable = true;
	        options.inInputShareable = true;
	        options.inTempStorage = new byte[64 * 1024];
	        try {
		        bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
		        if (autoRotate) {
					ExifInterface exif = new ExifInterface(path);
				    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				    int rotationAngle = 0;
				    if (orientation != -1) {
					    switch(orientation) {
					        case ExifInterface.ORIENTATION_ROTATE_90: 
					        	rotationAngle = 90; 
					        	break;
					        case ExifInterface.ORIENTATION_ROTATE_180: 
					        	rotationAngle = 180; 
					        	break;
					        case ExifInterface.ORIENTATION_ROTATE_270:
					        	rotationAngle = 270; 
					        	break;
					    }
					    if (rotationAngle > 0) {
					    	bitmap = rotateBitmap(bitmap, rotationAngle);
					    }
				    }
		        }
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
			is.close();
			return bitmap;
		} catch (Exception e1) {
			Log.d("FileNotFoundException", "File not found");
		}
		return null;
	}
	
	public Bitmap loadThumbnail() {
		return loadThumbnail(path, thumbnailPath);
	}

	/**
	 * The steps run in a fixed order: decode, read EXIF, scale, rotate, save. Example: a 1024x768
	 * image with maxSize 256 and ROTATE_90 is scaled to 256x192, then rotated to 192x256. A
	 * zero-length file is deleted and yields null.
	 */
	private Bitmap loadThumbnail(String path, String thumbnailPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[64 * 1024];		
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		if (file.length() == 0) {
			file.delete();
			return null;
		}
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap bitmap = null;
	    int rotationAngle = 0;
		try {
			bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
			if (bitmap == null) {
				return null;
			}
	        if (autoRotate) {		        	
				ExifInterface exif = new ExifInterface(path);
			    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			    if (orientation != -1) {
				    switch(orientation) {
				        case ExifInterface.ORIENTATION_ROTATE_90: 
				        	rotationAngle = 90; 
				        	break;
				        case ExifInterface.ORIENTATION_ROTATE_180: 
				        	rotationAngle = 180; 
				        	break;
				        case ExifInterface.ORIENTATION_ROTATE_270:
				        	rotationAngle = 270; 
				        	break;
				    }
			    }
	        }
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
        // Scale an image if it is greater than the maximum size
        if (height > maxSize || width > maxSize) {
            // Calculate the scale ratio based on the maximum dimension
            float scale = Math.min(((float) maxSize / width), ((float) maxSize / height)); 
            // Resize the bitmap
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scale),
                            (int) (height * scale), true);
        }		
	    if (rotationAngle > 0) {
	    	bitmap = rotateBitmap(bitmap, rotationAngle);
	    }
		// When the thumbnail target is the source file itself, the source is deleted so the scaled
		// JPEG replaces it under the same name.
		if (!StringUtils.isEmpty(thumbnailPath) && path.compareTo(thumbnailPath) == 0) {
			Log.d("............", String.format("..THUMBNAIL EQUAL.. %s %s", path, thumbnailPath));	
			file.delete();
		}
        bitmap = saveThumbnail(bitmap, path, thumbnailPath);
		return bitmap;
	}
	
	public Bitmap decodeResource(int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
		
	/**
	 * Asking again for the current path returns null without reloading; otherwise the file is
	 * loaded synchronously, using the current thumbnailPath.
	 */
	public Bitmap loadPath(String path) {
		if (this.path != null && path.compareTo(this.path) == 0) {
			return null;
		}
		this.path = path;
		return loadThumbnail();
	}
	
	/**
	 * Returns a bitmap only when the thumbnail file already exists; in every other case it returns
	 * null and any result arrives later through handler. A repeated call for the current path does
	 * nothing. path and thumbnailPath must be non-null, because lastIndexOf and new File are
	 * called on them.
	 */
	public Bitmap getThumbnail(String url, String path, String thumbnailPath) {
		if (!StringUtils.isEmpty(path) && !StringUtils.isEmpty(this.path)  && path.compareTo(this.path) == 0) {
			Log.d("............", String.format("..THUMBNAIL RETURN.. %s %s", path, thumbnailPath));	
			return null;
		}
		String base = null;
		String name = null;
		{
			int cut = path.lastIndexOf('/');
			// No slash, or only a leading one, keeps the whole path as the name; "dir/a.jpg" gives
			// the name "a.jpg".
			if (cut <= 0) {
				name = path;
			} else {
				name = path.substring(cut + 1);
				base = path.substring(0, cut);		
			}
		}
		if (this.path != null && path.compareTo(this.path) == 0) {
			return null;
		}
		this.path = path;
		this.thumbnailPath = thumbnailPath;
		// For the name "a.jpg" this is the app cache directory followed by "/a.jpg".
		this.cacheDirPath = String.format("%s/%s", context.getCacheDir(), name);
		Log.d("............", String.format("..THUMBNAIL COMPARE.. %s = %s", path, cacheDirPath));
		
		// An existing thumbnail wins and is decoded on the calling thread, before a local source
		// or a download is tried.
		File file0 = new File(this.thumbnailPath);
		if (file0.exists()) {
			return decodeFile(this.thumbnailPath);
		}
		File file = new File(this.path);
		if (file.exists()) {
			loadLocalThumbnail();
			return null;
		}
		// A download is started only when there is a view to show it in.
		if (imageView != null && !StringUtils.isEmpty(url)) {
			Log.d("#############", String.format("THUMBNAIL LoadImageUrl %s", url));						
			loadImageUrl(url, imageView);
		}
		return null;
	} 
			
	/**
	 * Divides both sides by bitmap height over the view height, and never enlarges. For a
	 * 1000x2000 bitmap in a 500-high view the scale is 4, giving 250x500. A view below maxSize,
	 * including an unmeasured one of height 0, counts as 256 high, so the same bitmap becomes
	 * 128x256.
	 */
	protected Bitmap scaleBitmap(Bitmap bitmap) {
		int rowBytes = bitmap.getRowBytes();
		int bitmapHeight = bitmap.getHeight();
		bitmapHeight = bitmap.getHeight();
	    int bitmapWidth = bitmap.getWidth();    
        int imageViewHeight = imageView.getHeight();        
        if (imageViewHeight < maxSize) {
        	imageViewHeight = maxSize;
        }       
		// Scale down so the height fits the view, never scale up
        float scale = (float)bitmapHeight / (float)imageViewHeight;
        if (scale < 1) {
            scale = 1;
        }		
        // Resize the bitmap
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth / scale), (int) (bitmapHeight / scale), true);		
        rowBytes = bitmap.getRowBytes();
        bitmapHeight = bitmap.getHeight();
        return bitmap;
	}
	
    public void setItemBridge(ItemCallback itemBridge) {
        this.itemBridge = itemBridge;
    }
	    
	/**
	 * Each call builds its own client. A 200 response gives a stream unless the length is 0; an
	 * unknown length of -1 still gives a stream. An empty body gives null, and any other status
	 * throws. The caller owns the returned stream and must close it.
	 */
	protected InputStream openHttpStream(String url) throws IOException {
		InputStream stream = null;
		final HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = httpClient.execute(httpGet);
		StatusLine status = response.getStatusLine();
		statusCode = status.getStatusCode();
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			contentLength = entity.getContentLength();
			Log.d("----------", String.format("FILE LENGTH %d", contentLength));
			// A 200 response with an empty body yields a null stream.
			// fetchBitmap turns that into a null bitmap.
			if (contentLength != 0) {
				// Closing the stream shuts the client down.
				stream = new FilterInputStream(entity.getContent()) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					}
				};
			} else {
				httpClient.getConnectionManager().shutdown();
			}
		} else{
			Log.d("----------", String.format("LENGTH %d", status.getStatusCode()));
			httpClient.getConnectionManager().shutdown();
			throw new IOException("Invalid response from server: " + status.toString());
		}
		return stream;
	}
	
	public Bitmap fetchBitmap(String urlString) {
		return fetchBitmap(urlString, path, thumbnailPath);
	}

	/**
	 * The download goes to disk first and is then decoded and thumbnailed by loadThumbnail.
	 * Network and file errors are logged and end in null.
	 */
	private Bitmap fetchBitmap(String urlString, String path, String thumbnailPath) {
	    Bitmap bitmap = null;		
    	Log.d("......", String.format("fetchBitmap %s", urlString));
	    try {
	      InputStream stream = openHttpStream(urlString);
	      if (stream == null) {
	    	return null;
	      }
	      // The download is written to path and then decoded from disk, so path must be set
	      // first, as getThumbnail does.
	      saveStreamToCache(stream, path);
	      // Closing here also shuts down the HTTP client through the wrapper built in
	      // openHttpStream.
	      stream.close();
	      bitmap = loadThumbnail(path, thumbnailPath);
	    } catch (MalformedURLException e) {
	      Log.e(AttachmentImageLoader.class.getSimpleName(), "fetchBitmap failed", e);
	    } catch (IOException e) {
	      Log.e(AttachmentImageLoader.class.getSimpleName(), "fetchBitmap failed", e);
	    }
	    return bitmap;
	 }
	
	
	/**
	 * A Handler built with no Looper argument binds to the thread that creates this loader, so
	 * displayBitmap runs there. The loader must therefore be created on a thread with a Looper,
	 * usually the UI thread.
	 */
	final Handler handler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			displayBitmap((Bitmap)msg.obj, msg.what);
			msg.obj = null;
		}
	};
	
	/**
	 * path and thumbnailPath are copied before the thread starts, so a later getThumbnail that
	 * changes the fields does not redirect a download already in progress.
	 */
	public void loadImageUrl(final String url, final ImageView imageView) {
		if (bitmapCache.containsKey(url)) {
		    Drawable drawable = bitmapCache.get(url);
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
				imageView.invalidate();
		        return;
			}
		}
		final String path = this.path;
		final String thumbnailPath = this.thumbnailPath;
	    new Thread() {
		      @Override 
	      public void run() {
		      Log.d("...........", String.format("fetchBitmapOnThread() %s", url));		        
		        Bitmap bitmap = fetchBitmap(url, path, thumbnailPath);
		        Message msg = null;
		        if (bitmap != null) {
			        // What 109 marks a loaded bitmap and 110 a failure; for 110 the bitmap is
			        // null, so displayBitmap leaves the view unchanged.
			        msg = handler.obtainMessage(109, bitmap);
		        } else {
			        Log.d("...........", String.format("fetchBitmapOnThread IMAGE_UNLOADED %d", statusCode));		        			        	
			        msg = handler.obtainMessage(110, bitmap);
			        msg.arg1 = statusCode;
		        }
				handler.sendMessage(msg);
				msg = null;
	      }
	    }.start();
	  }
	
	/**
	 * Loads on a new thread using the current path and thumbnailPath; a failure reports whatever
	 * statusCode an earlier request left, or 0 if there was none.
	 */
	public void loadLocalThumbnail() {
		final String path = this.path;
		final String thumbnailPath = this.thumbnailPath;
	    new Thread() {
		      @Override 
	      public void run() {
		        Bitmap bitmap = loadThumbnail(path, thumbnailPath);
		        Message msg = null;
		        if (bitmap != null) {
			        msg = handler.obtainMessage(109, bitmap);
		        } else {
			        msg = handler.obtainMessage(110, bitmap);		        
			        msg.arg1 = statusCode;		        	
		        }
				handler.sendMessage(msg);
				msg = null;
	      }
	    }.start();
	  }		
		
	protected void saveStreamToCache(InputStream istr) {
		saveStreamToCache(istr, path);
	}

	/**
	 * Skips paths that are null or 4 characters or fewer. The target is removed first, the data
	 * goes to path plus ".temp", and only a finished copy is moved onto path. An IOException
	 * deletes the temp file. The input stream is not closed here.
	 */
	private void saveStreamToCache(InputStream istr, String path) {
		Log.d("............", String.format("FILENAME CACHE %s", path));
		if (path == null || path.length() <= 4) {
			return;
		}
		FileUtils.deleteFile(path);
		String tpath = String.format("%s.temp", path);
		File file = new File(tpath);
		if (file.exists()) {
			Log.d("............", String.format(" EXIST %s", path));
			file.delete();
		}
		Log.d("............", String.format("FILENAME CREATE %s", path));
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[65536];
				int size;
				while ((size = istr.read(buffer)) != -1) {
					fos.write(buffer, 0, size);
				}
				fos.flush();
			} finally {
				fos.close();
			}
			FileUtils.moveFile(tpath, path);
		} catch (FileNotFoundException e) {
			Log.d("#############", String.format("FileNotFoundException %s", path));
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("#############", String.format("IOException %s", path));
			e.printStackTrace();
			file.delete();
		} 
	}

    /**
     * A null bitmap returns false and changes nothing; otherwise the bitmap is shown, what is
     * passed to itemBridge, and the result is true.
     */
    protected boolean displayBitmap(final Bitmap bitmap, final int what) {
        if (bitmap == null) {
            return false;
        }
		Log.d("..........", String.format("..SELECT VIEW %d %d", what, 109));		
        if (this.imageView != null && bitmap != null) {
			Log.d("..........", String.format("..setImageBitmap %d %d", what, 109));				
            this.imageView.setImageBitmap(bitmap);
            this.imageView.invalidate();
        } else if (this.placeholderResId > 0) {
            this.imageView.setImageResource(this.placeholderResId);
        }
        // itemBridge receives the view and the message code, 109 or 110, as its second argument.
        if (itemBridge != null) {
			Log.d("..........", String.format("..itemBridge %d %d", what, 109));				
            itemBridge.selectView(this.imageView, what);
        }
        return true;
    }  
    
    
}
