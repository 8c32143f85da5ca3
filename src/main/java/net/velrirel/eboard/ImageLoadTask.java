/*
 * Loads an image file off the main thread and hands a bitmap sized for a DrawerImageView to that
 * view. doInBackground rejects a missing or empty file, reads the bounds and EXIF orientation, and
 * decodes with a sample size that brings the longer side near the target. It then calls
 * deliverBitmap, which scales down any remaining excess, rotates by the EXIF angle and posts the
 * result to resultHandler. resultHandler sets it on the view from the thread that built the task,
 * unless the task was cancelled or the view is gone.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Receives status messages from notifyStatus; onCancelled sets it to null so nothing more is
     * sent.
     */
    private Handler callback;

    private int targetWidth;
    private int targetHeight;

    private String filePath;

    private String fileName;

    /**
     * Clockwise angle taken from EXIF; it stays 0 for normal, undefined, flipped and transposed
     * orientations, and then no rotation is applied.
     */
    private int rotation = 0;

    public ImageLoadTask(DrawerImageView view, int w, int h, Handler callback) {
        // Holds the view weakly so a task that is still running does not keep a closed view alive.
        viewRef = new WeakReference<DrawerImageView>(view);
        this.callback = callback;

        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A width or height of 0 or less falls back to the default display's size on that side, so
        // w=0 and h=800 on a 1080x1920 display gives a 1080x800 target.
        targetWidth = w > 0 ? w : display.getWidth();
        targetHeight = h > 0 ? h : display.getHeight();

    }

    /**
     * Set to 3 for a missing, empty or unreadable file and to 1 after a decode attempt; it stays 0
     * if the stream cannot be opened.
     */
    private int loadStatus = 0;

    private boolean finished = false;

    /**
     * A Handler built with no Looper is tied to the thread constructing the task, so the bitmap is
     * set on the view from that thread rather than from the background worker.
     */
    final Handler resultHandler = new Handler() {
        public void handleMessage(Message resultMsg) {
            if (isCancelled()) {
                return;
            }

            DrawerImageView drawerImageView = viewRef.get();
            Bitmap bitmap = (Bitmap) resultMsg.obj;
            if (drawerImageView == null) return;

            drawerImageView.setImageBitmap(bitmap);
            // Drops the message's hold on the bitmap once the view has it.
            resultMsg.obj = null;

        }
    };

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;

        filePath = params[0];
        File file = new File(filePath);

        if (!file.exists()) {
            loadStatus = 3;
            return null;
        } else if (file.length() == 0) {
            // The empty file is deleted before failing, so a later attempt finds it missing
            // instead.
            file.delete();
            loadStatus = 3;
            return null;
        }

        fileName = file.getName();

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        // If opening failed, the task returns null with loadStatus left at 0.
        if (inputStream == null) return null;

        int maxSize = Math.max(targetWidth, targetHeight);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        opt.inJustDecodeBounds = true;

        int sz = 1;
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {
            BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opt);
            int w = opt.outWidth;
            int h = opt.outHeight;

            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }


            // The longer side sets the sample size: 4000x3000 with maxSize 1920 gives ceil(4000 /
            // 1920) = ceil(2.08) = 3, which BitmapFactory may round down to a power of two.
            sz = (int) (w > h ? Math.ceil((float) w / maxSize) : Math.ceil((float) h / maxSize));
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = sz;
            opt.inPurgeable = true;
            opt.inDither = false;


            Log.d("............", String.format("IMAGE READ SIZE : %d -> %d %d -> %d %f", sz, w, h, opt.inSampleSize, (float) h / maxSize));

            // The second decode reopens the file by path; the stream opened above served only the
            // bounds pass.
            bitmap = BitmapFactory.decodeFile(filePath, opt);

            // deliverBitmap runs before loadStatus becomes 1, so any status it sends through
            // notifyStatus is still the earlier value.
            deliverBitmap(bitmap);

        } catch (IOException e) {

            e.printStackTrace();
            loadStatus = 3;
            return bitmap;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {

                e.printStackTrace();
                return bitmap;
            }
        }
        loadStatus = 1;
        return bitmap;
    }

    /**
     * Does nothing for a null bitmap. When the view is gone or the task is cancelled, it only
     * reports status. Otherwise it records the decoded size and the rotation on the view, then
     * fits and rotates the bitmap before posting it.
     */
    private void deliverBitmap(Bitmap bitmap) {
        if (viewRef == null || bitmap == null) {
            return;
        }
        DrawerImageView drawerImageView = viewRef.get();

        if (drawerImageView == null || isCancelled()) {

            notifyStatus(loadStatus, 0);
            return;
        }
        // The width and height given here are the decoded ones, taken before the fit below and
        // before a rotation swaps them.
        drawerImageView.setImageFilename(this.fileName, this.targetWidth, this.targetHeight, bitmap.getWidth(), bitmap.getHeight(), this.rotation, false);
        int maxSize = targetHeight > targetWidth ? targetHeight : targetWidth;
        if (bitmap.getHeight() > maxSize || bitmap.getWidth() > maxSize) {
            // 최대 크기에 맞게 줄인 bitmap 을 생성한다
            float scale = Math.min((float) maxSize / bitmap.getWidth(), (float) maxSize / bitmap.getHeight());
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            // The unscaled bitmap is recycled right after the copy, so only scaleBitmap may be
            // used past this point.
            bitmap.recycle();

            if (rotation > 0) {
                scaleBitmap = rotateBitmap(scaleBitmap, rotation);
            }

            Message resultMsg = this.resultHandler.obtainMessage(1, scaleBitmap);
            this.resultHandler.sendMessage(resultMsg);

            return;
        }

        Bitmap rotateBitmap = bitmap;
        if (rotation > 0) {
            rotateBitmap = rotateBitmap(bitmap, rotation);
        }

        Message resultMsg = this.resultHandler.obtainMessage(1, rotateBitmap);
        this.resultHandler.sendMessage(resultMsg);
    }

    /**
     * Returns a new filtered bitmap turned clockwise by the angle and recycles the input; at 90 or
     * 270 the sides swap, so 1920x1440 becomes 1440x1920.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Only marks the task finished; the bitmap has already reached the view through resultHandler.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (finished) {
            return;
        }
        this.finished = true;
    }

    /**
     * Sends the status in what and the orientation in arg1 to callback; it is skipped once the
     * task is cancelled or callback has been cleared.
     */
    private void notifyStatus(int status, int orientation) {
        if (callback != null && !isCancelled()) {
            Message message = Message.obtain(callback, 0);

            message.what = status;
            message.arg1 = orientation;

            callback.sendMessage(message);
        }
    }

    @Override
    protected void onCancelled() {
        this.callback = null;
        super.onCancelled();
    }

    /**
     * resultHandler and deliverBitmap read this, and each stops early once the reference has been
     * cleared.
     */
    private final WeakReference<DrawerImageView> viewRef;
}
