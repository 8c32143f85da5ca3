/*
 * Loads, scales, rotates and saves Android bitmaps, and reads whole files into byte arrays. The
 * static helpers need no instance, while BitmapToFile and LoadBitmap are instance methods, and
 * LoadBitmap is the only caller of the private imgRotate. LoadBitmap reads the EXIF orientation
 * before decoding, caps the larger side at 2048 pixels, and then rotates the scaled result, so
 * rotation works on the smaller image. Caught failures are printed; resizeBitmapImage,
 * BitmapToFile and LoadBitmap then return null or false, while createImageTemporaryFile lets
 * IOException propagate.
 */
package net.velrirel.framework.codes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import app.file.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Returns null only when FileUtils reports that the path does not exist; the array is sized
     * from file.length() before reading, so if an IOException is caught the allocated array is
     * still returned after the trace is printed.
     */
    public static byte[] GetFileToBytes(String fileName) {

        byte[] byteData = null;

        if (FileUtils.fileExists(fileName)) {

            File file = new File(fileName);

            int size = (int) file.length();
            byteData = new byte[size];

            try {

                BufferedInputStream buf = new BufferedInputStream(
                        new FileInputStream(file));
                buf.read(byteData, 0, byteData.length);

                buf.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            byteData = null;
        }

        return byteData;
    }

    /**
     * Creates storePath and any missing parents first, so the temporary file can be placed there;
     * File.createTempFile rejects a prefix shorter than three characters and uses ".tmp" when ext
     * is null.
     */
    public static File createImageTemporaryFile(String fileName, String ext,
                                                String storePath) throws IOException {

        File tempDir = new File(storePath);

        if (!tempDir.exists())
            tempDir.mkdirs();

        return File.createTempFile(fileName, ext, tempDir);
    }

    // 비트맵을 회전한다
    private Bitmap imgRotate(Bitmap bmp, int orientation) {

        Matrix matrix = new Matrix();

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // createBitmap applies this rotation to the whole source and returns a new bitmap sized to
        // the rotated bounds, so 90 and 270 degrees swap width and height.
        matrix.postRotate(orientation);
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

        return bmp;
    }

    /**
     * Portrait images are scaled so their width fits the width argument, and all others so their
     * height fits the height argument; Math.min stops upscaling. For example, 1000x2000 with width
     * 200 gives a factor of 0.2 and 200x400, while 3000x1500 with height 300 gives 600x300.
     */
    public static Bitmap resizeBitmapImage(Bitmap bitmap, int width, int height) {

        float size;

        if (bitmap.getWidth() < bitmap.getHeight()) {
            size = Math.min(width, bitmap.getWidth()) / (float) bitmap.getWidth();

        } else
            size = Math.min(height, bitmap.getHeight()) / (float) bitmap.getHeight();

        //Scale Down
        float newWidth = bitmap.getWidth() * size;
        float newHeight = bitmap.getHeight() * size;

        Bitmap resizeBitmap = null;

        try {
            Log.d(".............", String.format("IMAGE THUMBNAIL %d %d -> %f %f", height, width, newWidth, newHeight));
            // The float sizes are truncated to int; a zero factor, for example from a width
            // argument of 0, gives a zero dimension, createScaledBitmap throws, and the method
            // returns null.
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

        } catch (Exception ex) {
            ex.printStackTrace();
            resizeBitmap = null;
        }

        return resizeBitmap;
    }

    /**
     * A file that already exists is not an error here: createNewFile just returns false and
     * FileOutputStream truncates it. The result is true only when no exception occurred while
     * writing and closing.
     */
    public boolean BitmapToFile(Bitmap bitmap, File file) {

        boolean bSuccess = false;
        OutputStream fOut = null;

        try {
            file.createNewFile();
            fOut = new FileOutputStream(file);

            // JPEG at quality 100 keeps as much detail as the format allows, but any alpha channel
            // is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            bSuccess = true;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (fOut != null)
                    fOut.close();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return bSuccess;
    }

    /**
     * Returns null when the EXIF data cannot be read or the file does not decode. Only the three
     * plain rotation tags set rotate; flipped or transposed orientations leave the image
     * unrotated.
     */
    public Bitmap LoadBitmap(String fileName) {

        Bitmap bitmap = null;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inDither = false;
        option.inPurgeable = true;
        option.inInputShareable = true;
        // A 32 KiB scratch buffer that the decoder uses while decoding.
        option.inTempStorage = new byte[32 * 1024];

        int rotate = 0;

        try {

            ExifInterface exif = new ExifInterface(fileName);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        bitmap = BitmapFactory.decodeFile(fileName, option);

        if (bitmap == null)
            return null;

        // The smaller ratio makes the longer side exactly 2048. For example, 4096x3072 gives
        // min(0.5, 0.667) = 0.5 and 2048x1536.
        if (bitmap.getHeight() > 2048 || bitmap.getWidth() > 2048) {

            Bitmap newBM = null;
            float scale = Math.min(2048.0F / (float) bitmap.getWidth(), 2048.0F / (float) bitmap.getHeight());

            newBM = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);

            // Rotation runs after scaling, so the bitmap that is rotated and copied is at most
            // 2048 on each side.
            if (rotate > 0)
                newBM = imgRotate(newBM, rotate);

            return newBM;

        } else {

            if (rotate > 0)
                bitmap = imgRotate(bitmap, rotate);

            return bitmap;
        }
    }

}
