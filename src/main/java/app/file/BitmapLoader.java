/*
 * Loads images from local files or over HTTP into an ImageView, turning each bitmap to match the
 * JPEG's EXIF orientation tag. loadImage checks the local path first. On a miss, displayImage
 * starts a worker thread that runs fetchBitmap: it streams the HTTP body through saveToFile into
 * the path held in filePath, decodes the saved file and posts the result to a Handler. The Handler
 * fills the view, or on failure calls the listener with the last HTTP status. filePath, statusCode
 * and contentLength are shared instance state, so filePath must be set before displayImage runs.
 */
package app.file;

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

public class BitmapLoader {
    protected ImageView imageView;
    protected String filePath;
    protected String fileDir;
    protected String fileName;

    /**
     * Both are written by openHttpStream on the download thread. statusCode keeps its last value
     * across calls and is handed to the listener when a fetch fails.
     */
    protected long contentLength = 0;
    protected int statusCode = 0;


    /**
     * Called with selectView(imageView, status) from the Handler when a download yields no bitmap.
     */
    protected ItemCallback listener;
    /**
     * When true, both decoders read the EXIF orientation tag and turn the bitmap by 90, 180 or 270
     * degrees.
     */
    protected boolean fixOrientation = true;


    /**
     * Looked up by URL in displayImage; a non-null entry is shown at once and no download starts.
     */
    protected final Map<String, Drawable> drawableCache = new HashMap();

    public BitmapLoader(final ImageView imageView, boolean autoResize) {
        this.imageView = imageView;
    }


    /**
     * Rotates the whole bitmap with filtering and returns a new one; for 90 or 270 degrees width
     * and height swap, so a 400x300 source becomes 300x400. The source is recycled, so callers
     * must replace their reference with the result.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle) {
        final int w = source.getWidth();
        final int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rb = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        source.recycle();
        return rb;
    }

    /**
     * Decodes a local file through its file descriptor, then applies the EXIF rotation. Returns
     * null if the file cannot be opened or an IOException occurs while decoding or reading EXIF.
     */
    public Bitmap decodeFile(final String filename) {
        Bitmap bitmap = null;
        try {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filename);
            } catch (FileNotFoundException e) {
                Log.d("FileNotFoundException", "File not found");
                return null;
            }
            try {
                final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                // No dithering, purgeable pixel memory that may share the input, and a 64 KB
                // scratch buffer (64 * 1024 = 65536 bytes).
                bitmapOptions.inDither = false;

                bitmapOptions.inPurgeable = true;
                bitmapOptions.inInputShareable = true;
                bitmapOptions.inTempStorage = new byte[64 * 1024];

                bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, bitmapOptions);

                if (this.fixOrientation) {
                    final ExifInterface exif = new ExifInterface(filename);
                    final int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    // Starts at -1 so NORMAL, flipped and unknown orientations all leave it
                    // non-positive and skip the rotate step; ROTATE_90 gives 90.
                    int rotation = -1;
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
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
                            rotation = -1;
                            break;
                    }
                    if (rotation > 0) {
                        bitmap = rotateBitmap(bitmap, rotation);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Closed here too, because the early return skips the close below.
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                return null;
            }
            inputStream.close();
        } catch (Exception e) {
            // any other failure returns whatever has been decoded so far
        }
        return bitmap;
    }

    /**
     * Splits at the last slash, e.g. "/sdcard/pics/a.jpg" gives directory "/sdcard/pics" and name
     * "a.jpg". With no slash, or one only at index 0, the whole path is the name and the directory
     * is null.
     */
    public Bitmap loadImage(String url, String filePath) {
        String fileName = null;
        String fileDir = null;

        final int slash = filePath.lastIndexOf('/');

        if (slash <= 0) {
            fileName = filePath;
        } else {
            fileName = filePath.substring(slash + 1);
            fileDir = filePath.substring(0, slash);
        }

        // Asking again for the path already loaded returns null without touching the view.
        if (this.filePath != null) {
            if (filePath.compareTo(this.filePath) == 0) {
                return null;
            }
        }
        this.filePath = filePath;
        this.fileDir = fileDir;
        this.fileName = fileName;

        // An existing file is decoded synchronously and returned. Otherwise, given a view and a
        // non-empty url, a background download to this path starts and null is returned; the
        // Handler fills the view later.
        final File pathFile = new File(this.filePath);
        if (pathFile.exists()) {
            return decodeFile(this.filePath);
        } else {
            if (this.imageView != null) {
                if (StringUtils.isEmpty(url) == false) {
                    displayImage(url, this.imageView);
                }
            }
        }

        return null;
    }

    public void setListener(ItemCallback listener) {
        this.listener = listener;
        Log.d(".......", String.format("SetBridge fetchBitmap FAILED FETCH : (%d) -> %s", this.statusCode, this.listener != null ? "NOT NULL" : "NULL"));
    }

    /**
     * Blocking GET with a fresh client. Any status other than 200 is recorded, the client is shut
     * down and an IOException is thrown, which fetchBitmap turns into null.
     */
    protected InputStream openHttpStream(String url) throws IOException {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpRequest = new HttpGet(url);

        final HttpResponse response = httpClient.execute(httpRequest);

        final StatusLine statusLine = response.getStatusLine();
        this.statusCode = statusLine.getStatusCode();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            Log.d("..........", "Invalid response from server: " + url);
            httpClient.getConnectionManager().shutdown();
            throw new IOException("Invalid response from server: " + statusLine.toString());
        }

        final HttpEntity entity = response.getEntity();

        // getContentLength gives -1 when the length is unknown, so only an explicit zero stops
        // here; -1 goes on to stream the body.
        this.contentLength = entity.getContentLength();
        Log.d("..........", String.format("SUCCESS FETCH : %d", this.contentLength) + ":" + this.filePath);
        // An empty body returns null, and fetchBitmap treats that as no image.
        if (this.contentLength == 0) {
            httpClient.getConnectionManager().shutdown();
            return null;
        }

        return response.getEntity().getContent();
    }

    /**
     * Runs on the download thread: saves the response to filePath, reopens that file to decode it,
     * and returns the rotated bitmap. Any HTTP, IO or state failure returns null. Decoding the
     * saved file rather than the network stream keeps the cached copy and the shown image
     * identical.
     */
    public Bitmap fetchBitmap(String url, String filePath) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = openHttpStream(url);
            if (inputStream == null) return null;

            this.saveToFile(inputStream, filePath);
            inputStream.close();

            Log.d(".......", String.format("fetchBitmap SUCCESS FETCH : %s", url));


            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            bitmapOptions.inDither = false;

            bitmapOptions.inPurgeable = true;
            bitmapOptions.inInputShareable = true;
            bitmapOptions.inTempStorage = new byte[64 * 1024];

            // saveToFile logs errors instead of throwing, so a missing or empty file here is how a
            // failed save shows up. An empty file is removed so a later loadImage does not decode
            // it.
            final File file = new File(filePath);
            if (file.exists() == false) {
                Log.d("..........", String.format("fetchBitmap Not Exist %s", this.filePath));
                return null;
            }

            if (file.length() == 0) {
                file.delete();
                return null;
            }

            FileInputStream fStream = null;
            try {
                fStream = new FileInputStream(file);
            } catch (FileNotFoundException ex3) {
                ex3.printStackTrace();
            }
            // Starts at 0 so ORIENTATION_NORMAL means no turn; unknown tags set -1. The turn is
            // applied after the stream is closed, and only if decoding produced a bitmap.
            int rotation = 0;
            try {
                if (fStream != null)
                    bitmap = BitmapFactory.decodeFileDescriptor(fStream.getFD(), null, bitmapOptions);
                if (this.fixOrientation) {
                    final ExifInterface exif = new ExifInterface(filePath);
                    final int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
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
                            rotation = -1;
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fStream != null) {
                    try {
                        if (fStream != null)
                            fStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), "fetchBitmap failed", e);
                        return null;
                    }
                }
            }

            if (rotation > 0 && bitmap != null) {
                bitmap = rotateBitmap(bitmap, rotation);
            }

            return bitmap;
        } catch (FileNotFoundException ex1) {
            Log.d("#############", String.format("fetchBitmap FileNotFoundException %s", this.filePath));
        } catch (MalformedURLException ex1) {
            Log.e(getClass().getSimpleName(), "fetchBitmap failed", ex1);
        } catch (IOException | IllegalStateException ex1) {
            Log.e(getClass().getSimpleName(), "fetchBitmap failed", ex1);
        }
        return null;
    }

    /**
     * Must be called on a thread with a Looper, usually the UI thread, since the Handler binds to
     * the calling thread and handleMessage runs there. A success message has what 109 and the
     * bitmap. A failure message has null obj and what replaced by statusCode.
     */
    public void displayImage(final String url, final ImageView imageView) {
        if (drawableCache.containsKey(url)) {
            Object obj = drawableCache.get(url);
            if (obj != null) {
                imageView.setImageDrawable((Drawable) obj);
                imageView.invalidate();
                return;
            }
        }
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Object obj = message.obj;

                if (obj != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap((Bitmap) obj);
                        imageView.invalidate();
                    }
                    message.obj = null;
                } else {
                    // A null bitmap is passed to the listener with the status held in
                    // message.what, e.g. 404.
                    Log.d(".......", String.format("fetchBitmap FAILED FETCH : (%d) -> %s", statusCode, listener != null ? "NOT NULL" : "NULL"));
                    if (listener != null) {
                        listener.selectView(imageView, message.what);
                    }
                }
            }
        };

        // Copied now, on the calling thread, so a later change to this.filePath cannot redirect a
        // download already started.
        final String filePath = this.filePath;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Message message = null;
                Bitmap bitmap = fetchBitmap(url, filePath);
                if (bitmap != null) {
                    message = handler.obtainMessage(109, bitmap);
                } else {
                    message = handler.obtainMessage(110, null);
                    message.what = statusCode;
                }
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Copies the stream in 8 KB chunks into "<filePath>.temp", then hands the temp and final paths
     * to FileUtils.moveFile once the copy has finished. A null path, or one of four characters or
     * fewer such as "a.jp", is skipped without writing. Errors are logged, not thrown.
     */
    protected void saveToFile(InputStream inputStream, String filePath) {
        if (filePath == null || filePath.length() <= 4) return;

        final String tempFilePath = String.format("%s.temp", filePath);

        Log.d("........", String.format("1TEMP FILENAME -> %s", tempFilePath));
        Log.d("........", String.format("1SAVE FILENAME -> %s", filePath));
        final File tempFile = new File(tempFilePath);

        if (tempFile.exists() == true) {
            Log.d("........", String.format("DELETE TEMP FILENAME -> %s", tempFilePath));
            tempFile.delete();
        }
        Log.d("........", String.format("1.SAVE FILENAME -> %s", filePath));
        try {
            tempFile.createNewFile();

            Log.d("........", String.format("2.SAVE FILENAME -> %s", filePath));
            final FileOutputStream outputStream = new FileOutputStream(tempFile);
            Log.d("........", String.format("3.SAVE FILENAME -> %s", filePath));
            try {
                final byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            Log.d("........", String.format("4.SAVE FILENAME -> %s", filePath));


            FileUtils.moveFile(tempFilePath, filePath);

            return;
        } catch (FileNotFoundException ex1) {
            ex1.printStackTrace();
            Log.d("........", "FileNotFoundException FILENAME -> : " + ex1.getMessage());
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.d("........", "IOException FILENAME -> : " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("........", "Exception FILENAME -> : " + ex.getMessage());
        }

    }
}
