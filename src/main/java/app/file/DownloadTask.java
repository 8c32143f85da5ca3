/*
 * Downloads one URL to a local path on an AsyncTask worker thread, writing to a temporary file
 * first and renaming it onto the target once the copy ends. The outcome is kept in resultCode and,
 * when the task finishes, posted to an optional Handler in a message whose arg1 carries that code.
 * Progress percentages flow through publishProgress to an optional ProgressDialog on the UI
 * thread. The dialog and the handler are plain fields set by the caller; without them the task
 * still downloads but reports nothing.
 */
package app.file;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Activity activity;
    private ProgressDialog progressDialog;

    private Handler handler;
    /**
     * Reset to 0 at the start of each run and written only by doInBackground; onPostExecute reads
     * it afterwards, which relies on AsyncTask running onPostExecute after doInBackground returns.
     */
    private int resultCode = 0; // 1 done, 3 error, 5 HTTP 404

    public DownloadTask(Activity ctx) {
        activity = ctx;
    }

    /**
     * Reads the URL from sUrl[1] and the target path from sUrl[2]; sUrl[0] is not read here. With
     * fewer than three entries the index error is caught and reported as 3. The return value is
     * always null, so the result is carried only by resultCode.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        resultCode = 0;
        try {
            URL url = new URL(sUrl[1]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is an error: 404 maps to 5 and every other status to
                // 3.
                resultCode = (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND ? 5 : 3);

                Log.d("#############", String.format("getResponseCode %d %d ###########",
                        connection.getResponseCode(), fileLength));
                connection.disconnect();
                return null;
            }

            // download the file into a temporary file next to the target
            input = url.openStream();
            // url.openStream opens its own connection and does not read from connection, so the
            // body comes from a separate request.
            input = new BufferedInputStream(input, 8192);
            String szFile = sUrl[2];
            String ext = "temporarydown.ims";
            // The temporary name is the target's directory path with .temporarydown.ims appended,
            // so /sdcard/rec/a.mp4 gives /sdcard/rec.temporarydown.ims. A path with no slash, or
            // only a leading one, yields null, and the FileOutputStream below then throws, ending
            // in resultCode 3.
            int i = szFile.lastIndexOf('/');
            if (i > 0) {
                szFile = String.format("%s.%s", szFile.substring(0, i), ext);
            } else {
                szFile = null;
            }

            output = new FileOutputStream(szFile);

            byte data[] = new byte[32 * 1024];
            long total = 0;
            int count;
            // Copies in 32 KiB reads. Progress is total*100/fileLength in long arithmetic, e.g.
            // 16384 of 65536 bytes gives 25, and is skipped when the length is unknown (-1) or 0.
            while ((count = input.read(data)) != -1) {
                total += count;

                // publishing the progress....
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            connection.disconnect();

            File fSrce = new File(szFile);
            File fDest = new File(sUrl[2]);
            // A failed rename reports 3 and leaves the temporary file where it is.
            if (fSrce.exists() && !fSrce.renameTo(fDest)) {
                resultCode = 3;
                return null;
            }
            resultCode = 1;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            resultCode = 3;
            Log.e("1Error: ", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            resultCode = 3;
            Log.e("Error: ", String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit path, including the early return for a bad status; after the
            // normal path the streams and connection are already closed, and repeating close or
            // disconnect does no harm.
            try {
                if (output != null)
                    output.close();
            } catch (IOException ignored) {
            }
            try {
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }


    @Override
    protected void onPostExecute(String res) {
        // Without a handler the result is dropped. The message has what 0 and carries the code in
        // arg1: 1 done, 3 error, 5 not found. An exception while sending is only logged.
        if (handler == null) {
            return;
        }

        try {
            Message msg = Message.obtain(handler, 0);
            msg.arg1 = resultCode;
            handler.sendMessage(msg);
        } catch (Exception e) {
            Log.d("##############", String.format("onPostExecute  error : %s", e.getMessage()));
        }
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread with the percentage published by doInBackground; without a dialog
        // the update is ignored.
        if (progressDialog != null)
            progressDialog.setProgress(progress[0]);
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Must be set before the task finishes, because onPostExecute reads the field only at that
     * point.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Dropping the handler means a cancelled task posts no result message.
     */
    @Override
    protected void onCancelled() {
        handler = null;
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
