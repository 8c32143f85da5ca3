/*
 * Uploads a picked file to a server as a multipart POST and resolves content Uris to file paths
 * through the media store. Upload turns the Uri into a path, trying the media store DATA column
 * first and then Uri.getPath. fileUpload then streams the file and records its name in the public
 * filename field. getUploadRecord builds an Attachment from filename and length, so it reflects
 * the last upload. getDownload runs the same path lookup but only decodes the image at reduced
 * size, and the toasts and queries all go through the Activity given to the constructor.
 */
package net.velrirel.framework.media;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.mail.activesync.attachment.Attachment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class FileUploader {
    private Activity activity;
    public int Error = 0;

    public FileUploader(Activity currentActivity) {
        activity = currentActivity;
    }

    /**
     * Returns true once the server has answered, whatever the status code, and false on any
     * exception, which is logged. strUrl must already hold a query string, since the name is
     * appended as "&filename=...".
     */
    private boolean fileUpload(String sourceFileUri, String strUrl)
    {
        String lineEnd = "\r\n";
        String twoHyphens = "--";

        String boundary =  "*****";
        String crlf = "\r\n";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1*1024*1024;
        // Sets the shared filename field only when a '/' sits past index 0: "/sdcard/DCIM/a.jpg"
        // gives "a.jpg".
        int lastPos = sourceFileUri.lastIndexOf('/');
        if(lastPos > 0)
            filename = sourceFileUri.substring(lastPos+1);

        String encoded_filename = null;
        try
        {
            encoded_filename = URLEncoder.encode(filename, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return false;
        }

        strUrl += "&filename=" + encoded_filename;


        FileInputStream fis = null;
        HttpURLConnection connection = null;
        DataOutputStream outstream = null;
        try
        {
            String fileName = sourceFileUri;

            fis = new FileInputStream(new File(fileName));

            URL url = new URL(strUrl);

            connection = (HttpURLConnection)url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            // The boundary "*****" must match the "--*****" delimiters written into the body
            // below.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

            outstream = new DataOutputStream(connection.getOutputStream());
            outstream.writeBytes(twoHyphens + boundary + lineEnd);
            // The part header carries the bare file name, while the URL carries the URL-encoded
            // one.
            outstream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""+new File(fileName).getName() + "\"" + crlf);

            outstream.writeBytes(crlf);

            // Chunks are at most 1 MiB and sized from available(), which for a file is the number
            // of bytes left. A 2.5 MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB; then available()
            // is 0, read returns 0 and the loop stops. The buffer keeps its first size, which
            // later requests never exceed.
            bytesAvailable = fis.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = fis.read(buffer, 0, bufferSize);
            while(bytesRead > 0)
            {
                outstream.write(buffer, 0, bytesRead);
                bytesAvailable = fis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fis.read(buffer, 0, bufferSize);
            }
            outstream.writeBytes(lineEnd);
            // Two hyphens after the boundary close the multipart body.
            outstream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

// Responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();


            // Reading the response code above is what sends the request and waits for the reply.
            // The streams are closed here and closed again in finally.
            fis.close();
            outstream.flush();
            outstream.close();

            return true;

        }
        catch (Exception ex)
        {
            Log.d("*******", String.format("EXCEPTION : %s", ex.getMessage()));
        }
        finally
        {
            // Each close is guarded separately so one failure doesn't skip the rest, and
            // disconnect runs whatever the outcome.
            try { if (outstream != null) outstream.close(); } catch (Exception e) { }
            try { if (fis != null) fis.close(); } catch (Exception e) { }
            if (connection != null) connection.disconnect();
        }

        return false;

    }
    /**
     * Name of the last uploaded file, set by fileUpload and read by getUploadRecord.
     */
    public String filename;
    /**
     * Size copied into the record by getUploadRecord.
     */
    public  int length;


    /**
     * A media store path wins over Uri.getPath(). When both are null a toast is shown and null is
     * still passed on to fileUpload.
     */
    public boolean Upload(Uri fileUri, String uploadUrl)
    {
        String selectedImagePath = null;

        try {
            selectedImagePath = fileUri.getPath();
            String szSelectFile  = getPath(fileUri);
            if (szSelectFile  != null) {
                selectedImagePath = szSelectFile ;
            }
            else if (selectedImagePath == null) {
                Toast.makeText(activity.getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
                Log.e("Bitmap", "Unknown path");
                selectedImagePath = null;
            }

            return fileUpload(selectedImagePath, uploadUrl);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
            Log.e(e.getClass().getName(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads only the bounds first, then halves both sides until each is under 1024 to get a
     * power-of-two sample size. For example, 3000x2000 becomes 1500x1000 (scale 2), then 750x500
     * (scale 4). If the bounds can't be read Android reports -1 sizes, so scale stays 1.
     */
    public void decodeFile(String filePath) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 1024;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize

        BitmapFactory.Options o2 = new BitmapFactory.Options();

        o2.inSampleSize = scale;
        BitmapFactory.decodeFile(filePath, o2);


    }

    /**
     * Returns the DATA column of the first row, or null when the query yields no cursor or no row.
     */
    public String getAudioPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Audio.Media.DATA };
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);

        if(cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            if (cursor.moveToFirst())
                return cursor.getString(column_index);
        }
        return res;

    }

    /**
     * Resolves the path the way Upload does and runs decodeFile on it. Returns false only when an
     * exception is thrown, so a missing path still gives true.
     */
    public boolean getDownload(Uri fileUri)
    {
        String selectedImagePath = null;

        try {
            selectedImagePath = fileUri.getPath();
            String szSelectFile  = getPath(fileUri);
            if (szSelectFile  != null) {
                selectedImagePath = szSelectFile ;
            }
            else if (selectedImagePath == null) {
                Toast.makeText(activity.getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
                Log.e("Bitmap", "Unknown path");
                selectedImagePath = null;
            }

            if (selectedImagePath != null) {
                decodeFile(selectedImagePath);
            }
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
            Log.e(e.getClass().getName(), e.getMessage(), e);
            return false;
        }

        return true;
    }


    /**
     * File Uris give their last path segment, and content Uris give the TITLE column of the first
     * row. Other schemes, or a query with no rows, give null. This cursor is closed here because
     * it comes from getContentResolver().query rather than managedQuery.
     */
    public String  getFileName(Uri uri) {
        String szFileName  = null;
        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            szFileName  = uri.getLastPathSegment();
        }
        else if (scheme.equals("content")) {
            String[] proj = { MediaStore.Images.Media.TITLE };
            Cursor cursor = activity.getContentResolver().query(uri, proj, null, null,null);
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                cursor.moveToFirst();
                szFileName  = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return szFileName;
    }
    /**
     * Looks up the DATA column through the media store. Returns null when the query yields no
     * cursor, no row or no DATA column.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the Activity's lifecycle, which is why it is not closed
        // here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
                return cursor.getString(column_index);
        }
        return null;
    }

    /**
     * Builds an Attachment for the last upload. With szRef "inbox" and filename "a.jpg", both
     * serverId and fileName become "inbox/a.jpg" and contentId becomes "a.jpg", from which
     * DocumentUrlBuilder later takes the media type.
     */
    public Attachment getUploadRecord(String szRef)
    {
        Attachment attachItem = new Attachment();
        attachItem.inline = false;
        attachItem.contentId = filename;
        attachItem.date = new Date();
        attachItem.size = length;
        attachItem.m_key.serverId = String.format("%s/%s", szRef, filename);
        attachItem.fileName = String.format("%s/%s", szRef, filename);

        return attachItem;
    }

    /**
     * Performs the same lookup as getAudioPathFromURI but with the video DATA column.
     * getColumnIndexOrThrow throws when the column is missing, where getPath returns null instead.
     */
    public String getVideoPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);

        if(cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            if (cursor.moveToFirst())
                return cursor.getString(column_index);
        }
        return res;
    }
}
