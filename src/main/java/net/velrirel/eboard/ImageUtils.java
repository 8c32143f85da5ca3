/*
 * Scales images so the shorter side equals a given size and writes them as JPEG files at quality
 * 100. saveScaledImage takes the bitmap already shown in an ImageView. compressImageFile decodes a
 * file, turns the pixels upright from the EXIF orientation with rotateBitmap, then scales and
 * writes to a second path. Errors are printed and logged, not thrown, so a caller cannot tell from
 * the call whether a file was written.
 */
package net.velrirel.eboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	public static int maxDimension = 512;
	
    /**
     * Returns a new bitmap turned by the given degrees and recycles the source, so the caller must
     * drop its reference to be and use only the result.
     */
    private Bitmap rotateBitmap(Bitmap be, int degrees)
    {
        int                     w, h;
        Matrix matrix = new Matrix();

        w = be.getWidth();
        h = be.getHeight();
        matrix.postRotate(degrees);

        Bitmap bd = Bitmap.createBitmap(be, 0, 0, w, h, matrix, true);

        be.recycle();

        return(bd);
    }
	
	/**
	 * Expects the view's drawable to be a BitmapDrawable; an existing file at path is truncated
	 * and overwritten.
	 */
	public void saveScaledImage(ImageView imageView, String path, int max)
	{
		BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
		Bitmap bitmap = drawable.getBitmap();

		int dheight = 0;
		int dwidth = 0;		
		int size = max;
		
		File file = new File(path);
		FileOutputStream outputStream = null; 
		try {
			file.createNewFile();			
			outputStream = new FileOutputStream(file);
			dheight = bitmap.getHeight();
			dwidth = bitmap.getWidth();
			
			// The shorter side becomes size and the longer side keeps the aspect ratio: 1024x768
			// with size 512 gives ratio 1.5, so 682x512, while a 300x200 image is enlarged to
			// 768x512.
			if (dwidth > dheight)
			{
				float ratio = (float)dheight / size;
				dwidth = (int)(dwidth / ratio);
				dheight = size;
			}	
			else
			{
				float ratio = (float)dwidth / size;
				dheight = (int)(dheight / ratio);
				dwidth = size;
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, dwidth, dheight, true);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		} catch (FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			Log.d("....................", String.format("createAttachment POSITION .. %s", fnf.getMessage()));
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d("....................", String.format("createAttachment POSITION .. %s", e.getMessage()));
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}		
	}

	public void compressImageFile(String imagePath, String jpgPath, int max)
	{
		File file = new File(imagePath);
		FileInputStream fis = null;
		Bitmap bitmap;
		int dheight = 0;
		int dwidth = 0;
		
		// nothing to compress
		if (!file.exists())
			return;
		
		// an empty file is removed
		if (file.length() == 0)
		{
			file.delete();
			return;
		}
		
		// Rotation in degrees taken from EXIF; mirror and transpose values are not matched by the
		// switch and leave this at 0.
		int orientation = 0; 

		try 
		{
			fis = new FileInputStream(file);

			// EXIF is read from the path, while the pixels are decoded from the stream already
			// opened on the same file.
			ExifInterface exif = new ExifInterface(imagePath);
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) 
			{
		      case ExifInterface.ORIENTATION_ROTATE_90:
		        orientation = 90;
		        break;

		      case ExifInterface.ORIENTATION_ROTATE_180:
		        orientation = 180;
		        break;

		      case ExifInterface.ORIENTATION_ROTATE_270:
		        orientation = 270;
		        break;

		      case ExifInterface.ORIENTATION_UNDEFINED:
		      case ExifInterface.ORIENTATION_NORMAL:
		    	  break;
			}
			// A file that does not decode gives null here; the later steps then throw inside the
			// catch-all try and only print the trace.
			bitmap = BitmapFactory.decodeStream(fis);
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (fis != null)
			{
				try 
				{
					fis.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					return;
				}				
			}
		}
		
		File jpg = new File(jpgPath);
		FileOutputStream outputStream = null; 
		try 
		{
			// Rotating before measuring lets a 90 or 270 degree turn swap width and height, so the
			// shorter side is picked on the upright image.
			if (orientation > 0)
				bitmap = rotateBitmap(bitmap, orientation);
			
			dheight = bitmap.getHeight();
			dwidth = bitmap.getWidth();
			
			jpg.createNewFile();			
			outputStream = new FileOutputStream(jpg);
			
			if (dwidth > dheight)
			{
				float ratio = (float)dheight / max;
				dwidth = (int)(dwidth / ratio);
				dheight = max;
			}	
			else
			{
				float ratio = (float)dwidth / max;
				dheight = (int)(dheight / ratio);
				dwidth = max;
			}
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dwidth, dheight, true);
			// createScaledBitmap can return the same instance when the size already matches, so
			// the source is recycled only when a new bitmap was made.
			if (scaledBitmap != bitmap)
				bitmap.recycle();
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch(Exception e){e.printStackTrace();}
		}
	}

}
