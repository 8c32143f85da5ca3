package net.velrirel.framework.withnote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.FileUtils;
import app.util.StringUtils;
import app.util.SyncAction;
import app.service.contact.FolderType;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;

import java.io.BufferedInputStream;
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
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.MediaType;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PresentationThumbnailView extends LinearLayout {

    private Context mContext = null;
    private TextView titleView;
    private ImageButton thumnailButton;
    private Appointment todoRecord;
    /**
     * Default 1 maps to the "Message" class in getTodoClass until displayRecord sets a type.
     */
    private int nTodoType = 1;
    private ViewSelectListener mClickListener;
    private RestProgressBar mActivity;
    /**
     * Path relative to app storage. displayRecord overwrites it, and doInBackground and
     * onPostExecute resolve it again through getStorageFilename.
     */
    private String _filename = "Temporary/downloadedfile.jpg";
    private String pathFilename = null;
    /**
     * Created when the view is built, so handleMessage runs on that thread's looper. The worker
     * thread in showImage posts its result here because views may only be touched on the UI
     * thread.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A null bitmap (missing, empty or unreadable file) leaves the previous image in
            // place, but the button is still made visible.
            if (msg.obj != null)
                thumnailButton.setImageBitmap((Bitmap) msg.obj);
            thumnailButton.setVisibility(View.VISIBLE);
            msg.obj = null;
            // Hides the progress bar that showImage made visible before starting the worker
            // thread.
            mActivity.setVisibility(View.INVISIBLE);
        }

    };

    public PresentationThumbnailView(Context context) {
        this(context, null);
    }

    public PresentationThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();
    }

    /**
     * Forwards the selection count to the listener with a null view. Nothing happens if no
     * listener was set.
     */
    public void Confirm(int countSelected) {
        if (mClickListener != null)
            mClickListener.selectView(null, countSelected);
    }

    /**
     * A null record is ignored, and mediaType must be non-null because its ordinal is logged. The
     * image is shown only when the derived file exists and its name maps to MediaType.IMAGE; every
     * other case ends with the placeholder drawable.
     */
    public void displayRecord(Appointment toDoRecord, int nType, MediaType mediaType) {
        if (toDoRecord == null)
            return;

        Log.d(".........", String.format("DrawingNavigate %s (%s)", toDoRecord.m_key.serverId, toDoRecord.szUID));
        Log.d(".........", String.format("DrawingNavigate %s (%s)", toDoRecord.m_key.parentId, toDoRecord.szLinkID));
        Log.d(".........", String.format("DrawingNavigate %d %d", nType, mediaType.ordinal()));
        nTodoType = nType;
        todoRecord = toDoRecord;
        titleView.setText(toDoRecord.szSubject);
        Log.d(".........", String.format("_filename %s", toDoRecord.szLinkID));
        String _thumbnail = getDisplayName(toDoRecord.szLinkID);
        MediaType thumbnailType = DocumentUrlBuilder.GetMediaType(_thumbnail);
        Log.d(".........", String.format("_filename LINK %s", _thumbnail));
        Log.d(".........", String.format("_filename (%d) %s", nTodoType, getTodoClass(nTodoType)));
        String _pathName = DocumentUrlBuilder.getPathFilename(_thumbnail);
        // Builds "<class>/<collection>". For example, type 2 with an empty collection id gives
        // "Comment/0", and type 1 with collection "17" gives "Message/17".
        _filename = String.format("%s/%s", getTodoClass(nTodoType), StringUtils.isEmpty(toDoRecord.szCollectionId) ? "0" : toDoRecord.szCollectionId);
        _filename = String.format("%s/%s", _filename, DocumentUrlBuilder.getFilename(_pathName));
        Log.d(".........", String.format("_filename %s", _filename));
        pathFilename = GlobalVelrirel.getStorageFilename(_filename);
        Log.d(".........", String.format("_filename %s", pathFilename));
        String msg;
        if (new File(pathFilename).exists()) {
            if (thumbnailType == MediaType.IMAGE) {
                // The task is not executed here. Only showImage runs, which decodes the local file
                // on its own thread, so doInBackground's download does not happen on this path.
                new ImageLoadTask().showImage(pathFilename);
                return;
            } else
                msg = String.format("EMPTY..... %s", pathFilename, thumbnailType);
        } else
            msg = String.format("EMPTY %s", pathFilename);
        Log.d(".........", msg);
        // Clears any earlier image before setting the placeholder background, so a recycled view
        // does not show another record's thumbnail.
        thumnailButton.setImageBitmap(null);
        thumnailButton.setBackgroundResource(R.drawable.thumbnail_none);
        thumnailButton.setVisibility(View.VISIBLE);

    }

    /**
     * Type 2 maps to "Comment" and every other value to "Message". The result names both the
     * storage folder and the messageClass sent to the player.
     */
    private String getTodoClass(int nType) {
        if (nType == 2)
            return "Comment";
        return "Message";
    }

    /**
     * Rotates about the origin. createBitmap recomputes the bounds, so 90 and 270 degrees swap
     * width and height, and filtering smooths the result.
     */
    private Bitmap imgRotate(Bitmap bmp, int orientation) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        Matrix mtx = new Matrix();

        mtx.postRotate(orientation);
        return Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
    }

    // A presentation (.pad) is shown through its "vnote.<name>.jpg" preview image
    private String getDisplayName(String displayName) {
        // Null is treated as an empty name, which passes through unchanged. pos > 0 means a dot at
        // index 0 does not count as an extension.
        String name = displayName == null ? "" : displayName;
        int pos = name.lastIndexOf('.');
        if (pos > 0) {
            String extension = name.substring(pos + 1).toUpperCase();
            // The extension check ignores case. Both the extension and the media type lookup must
            // agree before the name is rewritten.
            if (extension.compareTo("PAD") == 0 && DocumentUrlBuilder.GetMediaType(name) == MediaType.VPRESENTATION) {
                String bk = "vnote";
                pos = name.lastIndexOf('/');
                // With a folder, "dir/talk.pad" becomes "dir/vnote.talk.jpg".
                if (pos > 0)
                    name = String.format("%s/%s.%s.jpg", name.substring(0, pos), bk, name.substring(pos + 1, name.lastIndexOf('.')));
                else {
                    // With no folder, or a slash only at index 0, "talk.pad" becomes "talk.jpg"
                    // with no "vnote." prefix.
                    int offset = name.lastIndexOf('.');
                    name = String.format("%s.jpg", name.substring(0, offset));
                }
            }
        }
        return name;
    }

    private void DrawingNavigate() {
        Intent intent = new Intent(getContext(), DrawingPlayer.class);

        // Maps the appointment onto a message: serverId comes from szRecordSyncID, category from
        // szUID, and parentId from the collection id.
        Message2 bulletinRecord = new Message2();
        bulletinRecord.m_key.serverId = todoRecord.szRecordSyncID;
        bulletinRecord.subject = todoRecord.szSubject;
        bulletinRecord.category = todoRecord.szUID;
        bulletinRecord.messageClass = getTodoClass(nTodoType);
        bulletinRecord.m_key.parentId = todoRecord.szCollectionId;
        bulletinRecord.m_key.type = todoRecord.nOrganizeID;
        bulletinRecord.sentDate = todoRecord.dtStart;
        // An attachment is added only when a link exists, so a record without one reaches the
        // player with an empty attachment list.
        if (!StringUtils.isEmpty(todoRecord.szLinkID)) {
            Attachment file = new Attachment();
            file.fileReference = todoRecord.szLinkID;
            bulletinRecord.attachments.add(file);
        }
        GlobalVelrirel application = (GlobalVelrirel) getContext().getApplicationContext();
        // The record is stored in the shared sync object as an existing inbox item before the
        // activity starts. The intent itself carries only ID and UID.
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, bulletinRecord);
        Log.d("...........", String.format("DrawingNavigate %s %s .....", bulletinRecord.m_key.serverId, bulletinRecord.category));
        Log.d("...........", String.format("DrawingNavigate %s .....", todoRecord.szLinkID));
        intent.putExtra("ID", todoRecord.m_key.serverId);
        intent.putExtra("UID", todoRecord.szUID);
        getContext().startActivity(intent);
    }

    /**
     * Synchronous counterpart of LoadBitmap: it decodes on the calling thread, rotates by EXIF,
     * and applies no 2048 size cap.
     */
    private void setThumbnail(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32 * 1024];

        File f = new File(filePath);
        if (!f.exists()) return;

        // A zero-length file is deleted so the next attempt does not treat it as a cached image.
        if (f.length() == 0) {
            f.delete();
            return;
        }

        Bitmap bm = null;

        FileInputStream fs = null;
        try {
            fs = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // If the stream could not be opened, bm stays null and the button is left untouched at
            // the end.
            if (fs != null) bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = 0;

            // Only the three pure rotation tags change exifDegree. Flip or transpose values leave
            // the image unrotated.
            if (orientation != -1) {
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        exifDegree = 90;

                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        exifDegree = 180;

                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        exifDegree = 270;

                        break;
                }
            }
            if (exifDegree > 0)
                bm = imgRotate(bm, exifDegree);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bm != null) {
            thumnailButton.setImageBitmap(bm);

            thumnailButton.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Inflates the layout with this view as parent and attaches it. The button starts invisible
     * until an image or placeholder is set.
     */
    public void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_presentation_layout, this, true);

        titleView = (TextView) findViewById(R.id.text_view);
        // Generic title shown until displayRecord replaces it with the record subject.
        titleView.setText(mContext.getString(R.string.TITLE_TODO_SUBJECT));
        thumnailButton = (ImageButton) findViewById(R.id.thumbnail_image);
        thumnailButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DrawingNavigate();
            }
        });
        thumnailButton.setVisibility(View.INVISIBLE);
        mActivity = (RestProgressBar) findViewById(R.id.progress);
    }

    public void setClickListner(ViewSelectListener clickListener, boolean setSelect) {
        mClickListener = clickListener;
    }

    /**
     * Inner class, so it reads the outer view's _filename, mContext, handler and mActivity
     * directly.
     */
    class ImageLoadTask extends AsyncTask<String, String, String> {
        /**
         * Set by showImage on the calling thread, then read by LoadBitmap on the worker thread.
         */
        private String filename = null;

        /**
         * First reads only the bounds, then halves the size while both halves stay at least 100.
         * For 800x600: 400x300 gives scale 2, 200x150 gives scale 4, and 100x75 stops the loop, so
         * the image decodes at about 200x150.
         */
        private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(selectedImage), null, o);

            final int REQUIRED_SIZE = 100;

            int width_tmp = o.outWidth, height_tmp = o.outHeight;

            int scale = 1;
            while (true) {

                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }        //Decode with inSampleSize

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(selectedImage), null, o2);
        }

        /**
         * Returns null for a missing file, an empty file (which is deleted), or any I/O failure.
         * Otherwise it returns the decoded bitmap, capped at 2048 on its longer side and rotated
         * by EXIF.
         */
        public Bitmap LoadBitmap() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[32 * 1024];

            File f = new File(filename);
            if (!f.exists()) return null;
            Log.i("showImage", "LoadBitmap:1");
            if (f.length() == 0) {
                f.delete();
                return null;
            }
            Log.i("showImage", "LoadBitmap:2");
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Log.i("showImage", "LoadBitmap:3");
            // Declared outside the try so the rotation can be applied after the size cap below.
            int exifDegree = 0;
            Bitmap bm = null;

            try {
                if (fs != null) bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
                ExifInterface exif = new ExifInterface(filename);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (orientation != -1) {
                    switch (orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            exifDegree = 90;

                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            exifDegree = 180;

                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            exifDegree = 270;

                            break;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A close failure returns null from the finally block, even when decoding
                        // succeeded.
                        return null;
                    }
                }
            }

            Log.i("showImage", "LoadBitmap:4");
            if (bm == null) return null;

            // Scales by the smaller ratio to keep the aspect ratio. For 4096x1024, the ratios are
            // 0.5 and 2.0, so the result is 2048x512.
            if (bm.getHeight() > 2048 || bm.getWidth() > 2048) {
                float scaleWidth = 1.0f;

                float scaleHeight = 1.0f;

                float scaleRate = 1.0f;

                scaleWidth = (float) 2048 / (float) bm.getWidth();

                scaleHeight = (float) 2048 / (float) bm.getHeight();

                scaleRate = Math.min(scaleWidth, scaleHeight);

                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, (int) ((float) bm.getWidth() * scaleRate), (int) ((float) bm.getHeight() * scaleRate), true);

                // Rotation runs after scaling. Both sides are already at most 2048, so swapping
                // them keeps the cap.
                if (exifDegree > 0) resizedBitmap = imgRotate(resizedBitmap, exifDegree);

                return resizedBitmap;
            } else if (exifDegree > 0) bm = imgRotate(bm, exifDegree);

            return bm;
        }

        @Override
        protected String doInBackground(String... aurl) {
            BufferedInputStream bufferedinputstream = null;
            OutputStream output = null;
            try {

                URL mURL = new URL(aurl[0]);
                Log.d("..........", String.format("doInBackground: %s", aurl[0]));
                HttpURLConnection urlConnection;
                urlConnection = (HttpURLConnection) mURL.openConnection();
                urlConnection.connect();

                // Content length is -1 when the server does not send it, which is why progress is
                // published only for positive lengths.
                int lengthOfFile = urlConnection.getContentLength();

                int read = 0;
                InputStream input = urlConnection.getInputStream();

                bufferedinputstream = new BufferedInputStream(input, 8192);

                String filePath = GlobalVelrirel.getStorageFilename(_filename);
                FileUtils.deleteFile(filePath);
                String tempPath = String.format("%s.temp", filePath);
                output = new FileOutputStream(tempPath);
                byte buffer[] = new byte[1024];
                long total = 0;
                while ((read = bufferedinputstream.read(buffer)) != -1) {
                    total += read;
                    // Percent is computed in long arithmetic. For example, 1024 of 2048 bytes
                    // gives "50".
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) (total * 100 / lengthOfFile));
                    // write data to file
                    output.write(buffer, 0, read);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                bufferedinputstream.close();
                FileUtils.moveFile(tempPath, filePath);

            } catch (IOException e) {
                e.printStackTrace();

                Log.e("1Error: ", String.valueOf(e.getMessage()));

            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));

            } finally {
                // Closes the streams again on every path, so they are also released when an
                // exception skipped the closes inside the try.
                try {
                    if (output != null) output.close();
                    if (bufferedinputstream != null) bufferedinputstream.close();
                } catch (IOException ignored) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String bm) {
            showImage(GlobalVelrirel.getStorageFilename(_filename));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Must be called on the UI thread because it shows the progress bar. Decoding runs on a
         * new plain thread rather than the task's executor, and the result is posted back with
         * what 1.
         */
        public void showImage(String url) {
            Log.i("showImage", "loading:" + url);
            filename = url;

            mActivity.setVisibility(View.VISIBLE);
            Thread thread = new Thread() {
                public void run() {
                    Bitmap bm = LoadBitmap();
                    Message msg = handler.obtainMessage(1, bm);
                    handler.sendMessage(msg);
                }

            };
            thread.start();
        }
    }

}
