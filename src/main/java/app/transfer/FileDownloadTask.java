package app.transfer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads execute(url[, localPath]) into the given working file (readable while it grows), then
 * copies it to localPath. The handler gets what 1 with the percent (below 100) in arg1 and the
 * kilobytes so far in arg2, then what 1 with arg1 100 when the file is complete, or what 3.
 */
public class FileDownloadTask extends FileTransferTask {

	private final File workFile;

	public FileDownloadTask(File workFile, Handler handler) {
		super(handler, DOWNLOAD);
		this.workFile = workFile;
	}

	@Override
	protected String doInBackground(String... args) {
		filePath = args.length > 1 ? args[1] : workFile.getPath();
		try {
			if (download(args[0], workFile) == null) return null;
			File dst = new File(filePath);
			if (!dst.equals(workFile)) {
				if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
				Files.copy(workFile.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return filePath;
		} catch (IOException e) {
			Log.e("FileDownloadTask", String.valueOf(e.getMessage()));
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (handler != null) handler.sendMessage(Message.obtain(handler, 1, progress[0], progress[1]));
	}
}
