package app.transfer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.mail.activesync.attachment.Attachment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Uploads execute(localPath, uploadUrl, remotePath[, byteOffset]) from the offset on, showing the
 * percent on the progress dialog. The handler then gets what 0 with arg1 2 when the file is stored
 * (getSyncEntry holds it, contentId being the server's name for it), 5 when the server answers 404
 * and 3 on any other failure. (arg1 1, a finished chunk with more to send, is not used: the rest of
 * the file goes in one request.)
 */
public class ChunkedUploadTask extends FileTransferTask {

	private final Activity activity;
	private ProgressDialog progressDialog;
	private Attachment syncEntry;

	public ChunkedUploadTask(Activity activity) {
		super(null, UPLOAD);
		this.activity = activity;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void stopUpload() {
		stopTransfer();
	}

	public Attachment getSyncEntry() {
		return syncEntry;
	}

	@Override
	protected String doInBackground(String... args) {
		filePath = args[0];
		File src = new File(filePath);
		try {
			String key = upload(args[1], src, args.length > 3 ? Long.parseLong(args[3]) : 0);
			if (key == null) return null;
			Attachment entry = new Attachment();
			entry.fileName = src.getName();
			entry.contentId = key.trim();
			entry.size = src.length();
			entry.date = new Date();
			syncEntry = entry;
			return entry.contentId;
		} catch (IOException | NumberFormatException e) {
			Log.e("ChunkedUploadTask", String.valueOf(e.getMessage()));
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progressDialog != null) progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (handler == null) return;
		Message msg = Message.obtain(handler, 0);
		msg.arg1 = result != null ? 2 : (responseCode == HttpURLConnection.HTTP_NOT_FOUND ? 5 : 3);
		handler.sendMessage(msg);
	}
}
