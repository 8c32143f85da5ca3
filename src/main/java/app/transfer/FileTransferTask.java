package app.transfer;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Moves one file over HTTP. Mode 0 downloads execute(name, url, localPath) into localPath; mode 1
 * uploads execute(localPath, uploadUrl, remotePath) as multipart/form-data to the upload URL (which
 * already names the remote path). The handler gets what 2 with the percent in arg1 while the file
 * moves, then what 1 when it is done, or what 3 with the HTTP code (0 when none) in arg1.
 */
public class FileTransferTask extends AsyncTask<String, Integer, String> {

	public static final int DOWNLOAD = 0;
	public static final int UPLOAD = 1;

	protected Handler handler;
	protected int mode;
	protected String filePath;
	protected long chunkIndex = 0;	// bytes moved so far
	protected long totalBytes = 0;
	protected int responseCode = 0;
	protected volatile boolean stopped = false;

	public FileTransferTask(Handler handler, int mode) {
		this.handler = handler;
		this.mode = mode;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getChunkIndex() {
		return chunkIndex;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void stopTransfer() {
		stopped = true;
	}

	@Override
	protected String doInBackground(String... args) {
		filePath = (mode == DOWNLOAD) ? args[2] : args[0];
		try {
			return (mode == DOWNLOAD) ? download(args[1], new File(filePath)) : upload(args[1], new File(filePath), 0);
		} catch (IOException e) {
			Log.e("FileTransferTask", String.valueOf(e.getMessage()));
			return null;
		}
	}

	/** GETs url into dst; returns dst's path, or null unless the server answers 200. */
	protected String download(String url, File dst) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) return null;
			totalBytes = connection.getContentLength();
			if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
				copy(in, out);
			}
			return stopped ? null : dst.getPath();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * POSTs src from byte offset as the one file part of a multipart body; returns the reply text
	 * (the server's name for the stored file), or null unless the server answers 2xx.
	 */
	protected String upload(String url, File src, long offset) throws IOException {
		String boundary = "----" + Long.toHexString(System.nanoTime());
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ src.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		totalBytes = src.length();
		chunkIndex = offset;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setFixedLengthStreamingMode(head.length + (totalBytes - offset) + tail.length);
			try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(src)) {
				out.write(head);
				in.skip(offset);
				copy(in, out);
				out.write(tail);
			}
			responseCode = connection.getResponseCode();
			if (stopped || responseCode / 100 != 2) return null;
			try (InputStream in = connection.getInputStream()) {
				java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
				copy(in, reply);
				return reply.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[32 * 1024];
		long moved = 0;
		int count;
		while (!stopped && !isCancelled() && (count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			moved += count;
			if (out instanceof java.io.ByteArrayOutputStream) continue;
			if (mode == UPLOAD) chunkIndex += count;
			// below 100 until the whole file is through; an unknown length reports 0
			publishProgress(totalBytes > 0 ? (int) Math.min(99, moved * 100 / totalBytes) : 0, (int) (moved / 1024));
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (handler != null) handler.sendMessage(Message.obtain(handler, 2, progress[0], progress[1]));
	}

	@Override
	protected void onPostExecute(String result) {
		if (handler == null) return;
		handler.sendMessage(result != null ? Message.obtain(handler, 1, 100, 0) : Message.obtain(handler, 3, responseCode, 0));
	}

	@Override
	protected void onCancelled() {
		handler = null;
		super.onCancelled();
	}
}
