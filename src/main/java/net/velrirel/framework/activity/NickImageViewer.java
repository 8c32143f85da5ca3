/*
 * Shows one zoomable image taken from one of three sources: a device contact's photo, a file
 * already in the app's "Photo" storage folder, or an HTTP download saved into that folder.
 * onCreate chooses the source from intent extras, maps the requested name to a storage filename
 * and gives up on names that resolve outside the folder. ImageLoadTask downloads in the background
 * behind a progress dialog. Its showImage then decodes, downscales and rotates the bitmap on a
 * plain thread and passes it to handler, which sets it on the view. The delete, move and copy
 * actions return a SyncAction ordinal under "CMD" to the caller and close.
 */
package net.velrirel.framework.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.file.FileUtils;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.SyncAction;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.TouchImageView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class NickImageViewer extends AppCompatActivity {

    private TouchImageView imageView;

    /**
     * When false, onCreateDialog returns null, so no progress dialog appears; onCreate clears it
     * when the image is already stored locally.
     */
    private boolean    bDialogShow = true;
    private ProgressDialog pDialog;
    public static final int progress_bar_type = 0;

    /**
     * Name relative to the "Photo" folder. onCreate replaces it with the flattened name, and the
     * download task and onPostExecute read it to build the target path.
     */
    private String _filename = "Temporary/downloadedfile.jpg";
    /**
     * Absolute storage path, set only after the name passes isInsideStorage.
     */
    private String pathFilename = null;
    /**
     * Busy indicator shown while a bitmap is decoded; handler hides it after success and
     * onPostExecute hides it after a failed download.
     */
    private RestProgressBar mActivity;

    /**
     * Must run again after every setContentView, because views found earlier belong to the
     * replaced layout. Zoom is capped at 8x.
     */
    private void initControls() {
        mActivity   = findViewById(R.id.progress);
        imageView   = findViewById(R.id.image);
        imageView.setMaxZoom(8.f);
    }

    private void copyFile() {
        Intent intent = new Intent();
        // The caller reads "CMD" as a SyncAction ordinal, so reordering that enum's constants
        // changes what each action means.
        intent.putExtra("CMD", SyncAction.SYNC_COPY.ordinal());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void moveFile() {
        Intent intent = new Intent();
        intent.putExtra("CMD", SyncAction.SYNC_MOVE.ordinal());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void deleteFile() {
        Intent intent = new Intent();
        intent.putExtra("CMD", SyncAction.SYNC_DELETE.ordinal());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Replaces the URL extra with an empty string, so a later read of this intent takes the
     * "Filename" branch instead of downloading again. It is called at the end of a successful
     * LoadBitmap.
     */
    private void downloadClear() {
        getIntent().putExtra("Download", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu item ids: 5 = delete, 6 = move, 7 = copy
        switch (item.getItemId()) {
        case 5:
            deleteFile();
            return true;
        case 6:
            moveFile();
            return true;
        case 7:
            copyFile();
            return true;

        // Up navigation closes without setting a result.
        case android.R.id.home:
            finish();
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout is rebuilt on rotation. The drawable and the indicator's visibility are saved
     * before the rebuild and restored after initControls, so the image and busy state carry over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Drawable drawable = imageView.getDrawable();
        int progressVisibility = mActivity.getVisibility();

        switch(newConfig.orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
        case Configuration.ORIENTATION_PORTRAIT:
            setContentView(R.layout.with_imageviewer_layout);
            break;

        default:
            setContentView(0);
            break;
        }
        initControls();
        imageView.setImageDrawable(drawable);
        mActivity.setVisibility(progressVisibility);
    }

    /**
     * Decodes the Base64 text with the platform default charset. Empty input, or a decode
     * IOException, gives "".
     */
    private String getDecodeMessage(String message) {
        if (!StringUtils.isEmpty(message)) {
            try {
                byte[] decode = Base64Codec.decode(message);
                return new String(decode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Replaces only the last '/' with '.', so "a/b/c.jpg" becomes "a/b.c.jpg". A name with no
     * slash, or whose only slash is at index 0, is returned unchanged.
     */
    private String getPathFilename(String filename) {
        int pos = filename.lastIndexOf('/');
        if (pos > 0)
            return String.format("%s.%s", filename.substring(0, pos), filename.substring(pos + 1));
        return filename;
    }

    /**
     * Every name is placed under "Photo/", so an empty name gives the folder itself.
     * isInsideStorage relies on this to get its base path.
     */
    private String getStorageFilename(String filename) {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", filename));
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. Adding the
     * separator keeps a sibling such as "PhotoX/y" from matching the base ".../Photo", and it also
     * rejects a name that resolves to the folder itself. An IOException counts as outside.
     */
    private boolean isInsideStorage(String filename) {
        try {
            String base = new File(getStorageFilename("")).getCanonicalPath();
            String path = new File(getStorageFilename(filename)).getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A restore after the process was recreated, with the application not yet loaded, closes
        // the viewer.
        if (savedInstanceState != null)
            if (!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }

        setContentView(R.layout.with_imageviewer_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initControls();

        // A device contact's photo ("contactId", from ContactViewer) comes from the contacts provider.
        String contactId = getIntent().getStringExtra("contactId");
        // A contact photo is decoded right away on the UI thread, and the storage and download
        // logic is skipped. When no photo exists, the error is logged and the view stays empty.
        if (!StringUtils.isEmpty(contactId)) {
            try {
                imageView.setImageBitmap(new ImageLoadTask().decodeUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId + "/photo")));
            } catch (FileNotFoundException e) {
                Log.e("NickImageViewer", e.getMessage());
            }
            return;
        }
        String downloadUrl = getIntent().getStringExtra("Download");
        String pathfile;
        // Without a download URL, the "Filename" extra names a stored file. If that is empty too,
        // the viewer stays blank.
        if (StringUtils.isEmpty(downloadUrl)) {
            pathfile = getIntent().getStringExtra("Filename");
            if (StringUtils.isEmpty(pathfile))
                return;
        }
        else {
            Uri uri = Uri.parse(downloadUrl);
            // The stored name comes from the Base64 "filename" query parameter of the URL.
            pathfile = getDecodeMessage(uri.getQueryParameter("filename"));

            int sequence = getIntent().getIntExtra("Sequence", 0);
            // A positive sequence is appended, e.g. "pic.jpg" with 2 becomes "pic.jpg_2".
            if (sequence > 0)
                pathfile = String.format("%s_%d", pathfile, sequence);
        }

        _filename = getPathFilename(pathfile);
        if (!isInsideStorage(_filename))
            return;
        pathFilename = getStorageFilename(_filename);
        File file = new File(pathFilename);
        // A file that is already stored is shown directly, with the progress dialog suppressed.
        if (file.exists()) {
            bDialogShow = false;
            if (pDialog != null)
                pDialog.hide();
            new ImageLoadTask().showImage(pathFilename);
        }
        else {
            // Only a URL starts a download. With the "Filename" branch and no such file, nothing
            // is shown.
            if (!StringUtils.isEmpty(downloadUrl))
                new ImageLoadTask().execute(downloadUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Used in two ways: execute(url) runs the download, while fresh instances serve only for
     * showImage and decodeUri. The filename field is set by showImage and read by LoadBitmap on
     * the decoding thread.
     */
    class ImageLoadTask extends AsyncTask<String, String, String> {
        private String filename = null;

        //Param, Progress, Result

        @Override
        //Before the tasks execution, this method is called.
        protected void onPreExecute() {
            super.onPreExecute();
            // Id 0 makes onCreateDialog build the horizontal progress dialog, unless bDialogShow
            // is false.
            showDialog(progress_bar_type);
        }

        @Override
        //The code to be executed in a background thread.
        protected String doInBackground(String... param) {
            HttpURLConnection connection = null;
            BufferedInputStream inStream = null;
            OutputStream output = null;
            try {
                URL url = new URL(param[0]);
                Log.d("..........", String.format("doInBackground: %s", param[0]));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                //note getContentLength might be -1 if server doesn't tell us the size (chunked)
                int length = connection.getContentLength();
                // download the file
                InputStream input = connection.getInputStream();

                inStream = new BufferedInputStream(input, 8192);

                // Download into a ".temp" file first, then move it into place
                String targetFilename = getStorageFilename(_filename);
                // The target is deleted first, so a failed download leaves no older copy behind
                // under that name.
                FileUtils.deleteFile(targetFilename);
                // Data goes into a ".temp" sibling, and moveFile renames it only after the whole
                // stream has been read, so the target name never holds a partial file.
                String tempFilename = String.format("%s.temp", targetFilename);

                output = new FileOutputStream(tempFilename);

                byte data[] = new byte[1024];

                long total = 0, count;
                while ((count = inStream.read(data)) != -1) {
                    total += count;
                    // The percent is computed from cumulative bytes, e.g. 512 of 2048 bytes gives
                    // 25.
                    int progress = (int)((total * 100) / length);

                    publishProgress(progress + "");
                    output.write(data, 0, (int)count);
                }

                output.flush();
                output.close();
                inStream.close();
                FileUtils.moveFile(tempFilename, targetFilename);
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e("1Error: ", String.valueOf(e1.getMessage()));
                // The exception text becomes the task result; any non-null result counts as a
                // failure in onPostExecute.
                return e1.toString();
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                return e.toString();
            } finally {
                // The streams are closed again so that failure paths also release them; closing a
                // stream that is already closed has no effect.
                closeQuietly(output);
                closeQuietly(inStream);
                if (connection != null)
                    connection.disconnect();
            }

            // A non-null result marks a failed download. Otherwise onPostExecute tries the storage
            // path, and LoadBitmap returns null if no file arrived.
            return null;
        }

        @Override
        //Runs on the UI thread, so the progress bar can be updated here
        protected void onProgressUpdate(String... progress) {
            // Progress travels as a string and is parsed back here; the dialog's maximum is 100.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        //Here we get the resulting object from doInBackground, on the UI thread
        protected void onPostExecute(String error) {
            dismissDialog(progress_bar_type);
            // On failure the busy indicator is hidden and a toast is shown, and no image is
            // loaded.
            if (error != null) {
                mActivity.setVisibility(View.INVISIBLE);
                Toast.makeText(NickImageViewer.this, R.string.FILE_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
                return;
            }
            showImage(getStorageFilename(_filename));
        }

        /**
         * Decodes in two passes, each with a freshly opened stream because the first pass uses up
         * its stream. Pass one reads only the size. The sample size then doubles while both halves
         * stay at least 100; e.g. 1000x800 halves to 500x400, 250x200 and 125x100, giving 8. Pass
         * two decodes at about 125x100.
         */
        private Bitmap decodeUri(Uri uri) throws FileNotFoundException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode image size only
            options.inJustDecodeBounds = true;
            InputStream boundsStream = getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(boundsStream, null, options);
            } finally {
                closeQuietly(boundsStream);
            }
            // The new size we want to scale to
            int scaleFactor = 1;
            // Find the correct scale value. It should be a power of 2.
            int widthTmp = options.outWidth, heightTmp = options.outHeight;
            while(true) {
                if(widthTmp / 2 <             100 ||    heightTmp / 2 <             100) {
                    break;
                }

                widthTmp  /= 2;
                heightTmp /= 2;
                scaleFactor   *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scaleFactor;
            InputStream imageStream = getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(imageStream, null, options2);
            } finally {
                closeQuietly(imageStream);
            }
        }

        /**
         * Runs on the decoding thread. Returns null when the file is missing, empty, cannot be
         * read or cannot be decoded as an image.
         */
        public Bitmap LoadBitmap() {
            Bitmap bmp = null;
            int rotate = 0;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[32 * 1024];

            File f = new File(filename);
            if(!f.exists()) return null;

            // A zero-length file is deleted so that it is not found again as a stored image.
            if(f.length()==0) {
                f.delete();
                return null;
            }

            FileInputStream fs=null;
            try {
                fs = new FileInputStream(f);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            try {
                if(fs!=null) bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);

                // EXIF orientation sets the rotation; flips and other values leave rotate at 0.
                ExifInterface exif = new ExifInterface(filename);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_UNDEFINED:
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
            } catch(IOException e){
                e.printStackTrace();
                return null;
            } finally {
                if(fs!=null) {try {fs.close();} catch (IOException e) {e.printStackTrace();return null;}}
            }

            // The file could not be decoded as an image
            if (bmp == null)
                return null;

            // Bitmaps larger than 2048 on either side are scaled to fit while keeping the aspect
            // ratio, e.g. 4096x3072 uses min(0.5, 0.667) = 0.5 and becomes 2048x1536. In both
            // branches any rotation is applied after the scaling.
            if (bmp.getHeight() > 2048 || bmp.getWidth() > 2048) {
                float scale = Math.min(((float)2048 / bmp.getWidth()), (float)2048 / bmp.getHeight());
                int width = (int)(bmp.getWidth() * scale);
                int height = (int)(bmp.getHeight() * scale);
                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                if (rotate > 0)
                    bmp = imgRotate(bmp, rotate);
            }
            else
                if (rotate > 0)
                    bmp = imgRotate(bmp, rotate);

            downloadClear();
            return bmp;
        }

        /**
         * Records the path for LoadBitmap, shows the busy indicator and decodes on a new thread.
         * Only a non-null bitmap is posted to handler as message 1; otherwise no message is sent.
         */
        public void showImage(String filename) {
            Log.i("showImage", "loading:" + filename);
            this.filename = filename;
            mActivity.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run(){
                    Bitmap bmp = LoadBitmap();
                    if(bmp!=null) {
                        Message msg = handler.obtainMessage(1, bmp);
                        handler.sendMessage(msg);
                    }
                }

            }.start();
        }
    }

    /**
     * Runs the view update on the thread that owns the handler. msg.what is not checked, and
     * msg.obj is cleared after use.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            imageView.setImageBitmap((Bitmap)msg.obj);
            msg.obj = null;
            mActivity.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the window behind it, and
     * clearing FLAG_DIM_BEHIND leaves the image visible. The dialog can be cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (!bDialogShow)
            return null;

        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                Window window = pDialog.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.CENTER);
                pDialog.show();

                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Returns a new bitmap rotated about the origin; for 90 or 270 degrees its width and height
     * are swapped.
     */
    private Bitmap imgRotate(Bitmap bitmap, int degrees) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * A null argument is ignored. A close failure is printed, not thrown, so cleanup in finally
     * blocks cannot hide an earlier result.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
