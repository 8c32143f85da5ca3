/*
 * Downloads one image in the background, saves it under the app's Message storage and shows it in
 * an ImageView. doInBackground reads the URL and storage name from its arguments, writes to a
 * .temp file and moves it into place, keeping the target in imagePath. onPostExecute then decodes
 * that file on the UI thread through showImage. Cancelling drops the ImageView so nothing is
 * drawn.
 */
package net.velrirel.framework.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import app.file.FileUtils;
import app.util.StringUtils;
import net.velrirel.framework.BasicApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask<String, String, String> {

    private ImageView imageView;
    private String imagePath;
    public static String szAppName = "VelriRel";

    public ImageDownloadTask(ImageView imageview) {
        this.imageView = imageview;
    }

    /**
     * Prefixes "Message/" before asking BasicApplication for the storage path: "a.jpg" becomes
     * "Message/a.jpg".
     */
    public String GetPathFilename(String szFileSpec) {
        return BasicApplication.getStorageFilename(String.format("%s/%s", "Message", szFileSpec));
    }


    /**
     * Expects the URL at index 0 and the storage name at index 1. It always returns null; what
     * onPostExecute uses is the imagePath field, set before any network work.
     */
    protected String doInBackground(String... aurl) {
        if (aurl.length < 1)
            return null;

        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(aurl[0]);
            imagePath = GetPathFilename(aurl[1]);
            if (StringUtils.isEmpty(imagePath)) {
                return null;
            }

            URLConnection conexion = url.openConnection();
            conexion.connect();
            int lenghtOfFile = conexion.getContentLength();

            input = new BufferedInputStream(url.openStream(), 8192);
            // The old copy is deleted and the data is written to a .temp file first, so the final
            // name only reappears once moveFile runs after a full read.
            FileUtils.deleteFile(imagePath);
            String szTempPath = String.format("%s.temp", imagePath);

            output = new FileOutputStream(szTempPath);

            byte data[] = new byte[1024];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            FileUtils.moveFile(szTempPath, imagePath);
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    /**
     * Clearing imageView keeps showImage from drawing into the view after cancellation.
     */
    protected void onCancelled() {
        imageView = null;
        super.onCancelled();
    }

    protected void onPostExecute(String unused) {
        if (imagePath != null)
            showImage(imagePath);
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Missing files are skipped and empty ones deleted before decoding. The bitmap is read through
     * the file descriptor with a 32 KiB scratch buffer, and a failed decode yields null, which is
     * still set on the view.
     */
    public void showImage(String imagePath) {
        Log.i("showImage", "loading:" + imagePath);

        BitmapFactory.Options BMP_options = new BitmapFactory.Options();
        BMP_options.inDither = false;
        BMP_options.inPurgeable = true;

        BMP_options.inInputShareable = true;
        BMP_options.inTempStorage = new byte[32 * 1024];

        File file = new File(imagePath);
        if (!file.exists()) {
            return;
        }

        if (file.length() == 0) {
            file.delete();
            return;
        }

        Bitmap newPhoto = null;

        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (fs != null) {
                newPhoto = BitmapFactory.decodeFileDescriptor(fs.getFD(),
                        null, BMP_options);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (imageView != null) {
            imageView.setImageBitmap(newPhoto);
            imageView.setAdjustViewBounds(true);
        }
    }


}
