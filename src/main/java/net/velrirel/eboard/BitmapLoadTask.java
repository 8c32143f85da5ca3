/*
 * Loads a bitmap off the UI thread, shows it in the given ImageView when done, and reports sizes
 * to an optional Handler. doInBackground takes either a (source path, cache path) pair or one
 * ready Bitmap. If the cache file exists, loadBitmap decodes it as is. Otherwise decodeAndCache
 * decodes the source, applies its EXIF rotation, scales it so its shorter side equals size, and
 * writes it as JPEG to the cache path. Without a cache path, loadScaledBitmap does the same
 * scaling but writes nothing.
 */
package net.velrirel.eboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapLoadTask extends AsyncTask<Object, Void, Bitmap> {
	// resized
	private int size = ImageUtils.maxDimension;

	/**
	 * Receives the result in onPostExecute; when null, the bitmap is only returned.
	 */
	private ImageView imageView;

	/**
	 * Optional receiver of messages sent from the worker thread. what 0 carries a passed-in
	 * bitmap's size. what 1 carries a file path, or null on failure, with width in arg1 and height
	 * in arg2. No message is sent once the task is cancelled.
	 */
	private Handler handler;

	/**
	 * Only size, the view and the handler are kept; size becomes the target length of the shorter
	 * side.
	 */
	public BitmapLoadTask(int size, int style, ImageView iv, int radius, Handler h) {
		this.size = size;
		this.handler = h;
		this.imageView = iv;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap bmp = null;

		Log.d(".........", String.format("RECYCLE DRAWABLE THREAD %d -> %s %s", params.length, handler != null ? "true" :"false", isCancelled() == false ? "false" :"true"));
		// A cache file that already exists is read as is. Otherwise the source is decoded,
		// rotated, scaled and written to the cache path, or only scaled when no cache path is given.
		if (params.length == 2) {
			String path = (String)params[0];
			String cachePath = (String)params[1];
			if (!StringUtils.isEmpty(cachePath)) {
				File file = new File(cachePath);
				if (!file.exists()) {
					// create new
					if (!StringUtils.isEmpty(path))
						bmp = decodeAndCache(path, cachePath);
				}
				else {
					bmp = loadBitmap(cachePath);
				}
			}
			else if (!StringUtils.isEmpty(path)) {
				bmp = loadScaledBitmap(path, size, size);
			}
		}
		else if (params.length == 1) {
			// A ready bitmap is passed through unscaled, reported with what 0 and returned early,
			// so the failure check below is skipped.
			bmp = (Bitmap)params[0];
		
			if (handler != null && isCancelled() == false) {	
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = null;
				msg.arg1 = bmp.getWidth();
				msg.arg2 = bmp.getHeight();
				handler.sendMessage(msg);
				return bmp;
			}
		}
			
		// if bmp is null then not drawable info of this object
		if (bmp == null) {
			// Failure report with no object and zero size, also reached for argument counts other
			// than one or two. decodeAndCache and loadBitmap report their own successes, while a
			// successful loadScaledBitmap sends nothing.
			if (handler != null && isCancelled() == false) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = null;
					msg.arg1 = 0;
					msg.arg2 = 0;
					handler.sendMessage(msg);
				}
		}
		return bmp;
	}

	/**
	 * A missing source yields null, and an empty one is deleted first. On success the scaled image
	 * is written to cachePath as JPEG at quality 100 and cachePath is reported.
	 */
	private Bitmap decodeAndCache(String path, String cachePath) {

		File file = new File(path);
		if (!file.exists())
			return null;
		if (file.length() == 0) {
			file.delete();
			return null;
		}

		int degree = 0;
		FileInputStream stream = null;
		Bitmap bmp;

		try {
			stream = new FileInputStream(file);
			ExifInterface exif = new ExifInterface(path);
			// 读取图片中相机方向信息
			int ori = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

			// Only the three pure rotations are honoured; normal, mirrored and transposed
			// orientations leave degree at 0.
			switch (ori) {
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

			bmp = BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					return null;
				}
		}

		File file2 = new File(cachePath);
		OutputStream stream2 = null;
		Bitmap bmp2 = null;
		try {
			if (degree > 0)
				bmp = rotateBitmap(bmp, degree);

			// Measured after rotation, so a 90 or 270 degree turn swaps which side is shorter. If
			// decoding failed, bmp is null and this throws, which the catch turns into null before
			// any cache file is created.
			int height = bmp.getHeight();
			int width = bmp.getWidth();

			file2.createNewFile();
			stream2 = new FileOutputStream(file2);

			// The shorter side becomes size and the longer keeps the aspect ratio: 4000x3000 with
			// size 600 gives 3000/600 = 5.0, so 800x600. A square takes the else branch.
			if (width > height)
				bmp2 = Bitmap.createScaledBitmap(bmp,
						(int) (width / ((float) height / size)), size, true);
			else
				bmp2 = Bitmap.createScaledBitmap(bmp, size,
						(int) (height / ((float) width / size)), true);

			bmp2.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stream2 != null)
					stream2.close();
			} catch (Exception e0) {
				e0.printStackTrace();
			}
		}

		// Sent only after the stream is closed, so the file at cachePath is complete.
		if (handler != null && isCancelled() == false) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = cachePath;
			msg.arg1 = bmp2.getWidth();
			msg.arg2 = bmp2.getHeight();
			handler.sendMessage(msg);
		}
		return bmp2;
	}

	/**
	 * Returns a new filtered bitmap turned by alpha degrees; a 90 or 270 turn swaps width and
	 * height.
	 */
	public static Bitmap rotateBitmap(Bitmap origin, int alpha) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(alpha);
		return Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * Same decode, EXIF rotation and shorter-side scaling as decodeAndCache, with nothing written
	 * or reported. With equal destWidth and destHeight, as doInBackground passes, the shorter side
	 * becomes that length.
	 */
	public static Bitmap loadScaledBitmap(String path, int destWidth,
			int destHeight) {

		File file = new File(path);
		if (!file.exists())
			return null;
		if (file.length() == 0) {
			file.delete();
			return null;
		}

		FileInputStream stream = null;
		int degree = 0;
		Bitmap bmp;
		try {
			stream = new FileInputStream(file);
			ExifInterface exif = new ExifInterface(path);
			// 读取图片中相机方向信息
			int ori = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

			switch (ori) {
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

			bmp = BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					return null;
				}
		}

		try {
			if (degree > 0)
				bmp = rotateBitmap(bmp, degree);

			int height = bmp.getHeight();
			int width = bmp.getWidth();

			Bitmap newbm = null;

			if (width > height)
				newbm = Bitmap.createScaledBitmap(bmp,
						(int) (width / ((float) height / destWidth)),
						destHeight, true);
			else
				newbm = Bitmap.createScaledBitmap(bmp, destWidth,
						(int) (height / ((float) width / destHeight)),
						true);

			return newbm;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes an existing file without scaling and reports its path and size on success. A failed
	 * open or decode does not return early; bmp stays null and is returned after the stream is
	 * closed.
	 */
	protected Bitmap loadBitmap(String path) {
		Bitmap bmp = null;
		if (StringUtils.isEmpty(path))
			return null;

		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inDither = false; /* 不进行图片抖动处理 */
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[32 * 1024];

		File file = new File(path);
		if (!file.exists())
			return null;
		if (file.length() == 0) {
			file.delete();
			return null;
		}

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		int degree = 0;
		try {
			if (stream != null)
				bmp = BitmapFactory.decodeFileDescriptor(stream.getFD(), null,
						opts);

			ExifInterface exif = new ExifInterface(path);
			// 读取图片中相机方向信息
			int ori = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

			switch (ori) {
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

			if (degree > 0) {
				bmp = rotateBitmap(bmp, degree);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		if (bmp != null && handler != null && isCancelled() == false) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = path;
			msg.arg1 = bmp.getWidth();
			msg.arg2 = bmp.getHeight();
			handler.sendMessage(msg);
		}
		return bmp;
	}

	/**
	 * Runs on the UI thread; a null result or a cancelled task leaves the view's image unchanged.
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null && imageView != null && isCancelled() == false)
			imageView.setImageBitmap(result);
	}
}
