/*
 * Static helpers that move images between files, byte arrays and Bitmap objects, decoding through
 * BitmapFactory and encoding through Bitmap.compress at quality 100. compressScaled shrinks an
 * image so its short side is at most a given size before JPEG encoding; the other helpers convert
 * without resizing. loadBitmap and compressScaled return null on failure and saveBitmap only logs,
 * while compressToBytes and decodeBytes let exceptions reach the caller.
 */
package app.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapUtils {

    public static int maxDimension = 320;

    /**
     * Returns null when the file is missing (logged), when any other exception occurs (silently
     * dropped), or when BitmapFactory cannot decode the stream. The image is decoded at full size
     * with no sampling.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            BufferedInputStream is = new BufferedInputStream(fis);
            bitmap = BitmapFactory.decodeStream(is);
            fis.close();
            is.close();
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", "File not found");
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Always writes JPEG at quality 100, whatever extension the path has. createNewFile leaves an
     * existing file in place and the FileOutputStream then truncates it. Errors are only printed
     * and logged, so the caller gets no signal that the write did not happen.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        OutputStream fOut = null;
        try {
            try {
                file.createNewFile();
                fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("....................", String.format("createAttachment POSITION .. %s", e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("....................", String.format("createAttachment POSITION .. %s", e.getMessage()));
            }
        } finally {
            try {
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes into memory at quality 100; lossless formats such as PNG ignore the quality
     * argument. A null bitmap throws.
     */
    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat cf) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(cf, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Returns null if scaling or encoding throws. Images whose short side is already at most max
     * are encoded unchanged.
     */
    public static byte[] compressScaled(Bitmap bitmap, int max) {
        byte[] scaled = null;
        try {
            int height = bitmap.getHeight(), width = bitmap.getWidth();

            // Worked example with max 320: 640x480 is landscape, 480/320 = 1.5 and 640/1.5
            // truncates to 426, giving 426x320; 480x640 takes the else branch and becomes 320x426;
            // a 400x400 square also takes the else branch and becomes 320x320.
            if (width > height) {
                // landscape: the short side becomes max
                if (height > max) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width / ((float) height / max)), max, true);
                }
            } else if (width > max) {
                // portrait or square: the short side becomes max
                bitmap = Bitmap.createScaledBitmap(bitmap, max, (int)(height / ((float) width / max)), true);
            }

            // Logs both candidate scaled sizes computed from the original dimensions, whichever
            // branch ran.
            Log.d("...........", String.format("bitmapToByteCompress QUALITY (%d %d) -> (%d) -> (%d %d)" ,
                    width, height, max, (int)((float)width / ((float)height / (float)max)) , (int)((float)height / ((float)width / (float)max))));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            scaled = stream.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scaled;
    }

    /**
     * Throws on null data; returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBytes(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

}
