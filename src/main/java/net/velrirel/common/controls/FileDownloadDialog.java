/*
 * Runs a file transfer behind a progress dialog and reports its end to a caller's Handler.
 * download starts one DownloadTask, and startTask starts a ChunkedUploadTask. In task mode, each
 * result with arg1 1 starts a new task for the next chunk instead of ending. Both task kinds
 * report to resultHandler, which closes the dialog and sends arg1 on in a what-0 message to the
 * Handler given to setCallback.
 */
package net.velrirel.common.controls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.file.DownloadTask;
import app.transfer.ChunkedUploadTask;
import app.mail.activesync.attachment.Attachment;

import java.io.File;

public class FileDownloadDialog extends ProgressDialog
{
	public static int MODE_DOWNLOAD = 0;
	public static int MODE_TASK = 1;
	
	/**
	 * Set by download or startTask before a task starts; resultHandler and dismiss read it to pick
	 * the active task.
	 */
	private int mode = MODE_DOWNLOAD; 
	
	private Activity activity;

	private ChunkedUploadTask executeTask;
	private DownloadTask downloadTask;
	
	private Handler callback;
	
	private String sourceUrl;
	private String fileName;
	private String localPath;
	
	public FileDownloadDialog(Context context)
	{
		super(context);
		
		activity = (Activity)context;
		
		resultHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// A finished chunk in task mode starts the next one
				if(msg.arg1 == 1)
					if(mode == MODE_TASK)
	            	{
	            		runPendingTask();
	            		return;
	            	}
					
				dismiss();
				
				if(callback == null)
					return;
				
            	// The caller always gets what 0; only arg1 from the task is passed on.
            	Message resultMsg = Message.obtain(callback, 0);
            	
	            resultMsg.arg1 = msg.arg1;
	            
                callback.sendMessage(resultMsg);
			}
		};
	}

	private Handler resultHandler;
	
	/**
	 * Reads the file path and chunk index from the finished task before replacing it, then starts
	 * a fresh task. The index goes as a decimal string fourth argument, e.g. 3 becomes "3".
	 */
	private void runPendingTask()
	{
		String filePath = executeTask.getFilePath();
		long chunkIndex = executeTask.getChunkIndex();
		
		executeTask = new ChunkedUploadTask(activity);

    	executeTask.setProgressDialog(this);
    	executeTask.setHandler(resultHandler);
           
    	executeTask.execute(filePath, fileName, localPath, String.format("%d", chunkIndex));
	}
	
	@Override
	public void dismiss()
	{
		// Cancels only the task that matches the current mode, then closes the dialog.
		if(mode == MODE_TASK)
		{
			if(executeTask != null)
			{
				executeTask.stopUpload();
				executeTask.cancel(true);
			}
		}
		else if(downloadTask != null)
			downloadTask.cancel(true);
		
		super.dismiss();
	}

	public void download(String url, String filename, String lpath, boolean over)
	{
		mode = MODE_DOWNLOAD;
		
		sourceUrl = url;
		fileName = filename;
		localPath = lpath;
		
		Log.d("..........", String.format("DOWNLOAD.. %s", lpath));
		Log.d("..........", String.format("DOWNLOAD FILENAME %s", url));
		
		File fPath = new File(lpath);

		if(fPath.exists())
		{
			// An existing file with over false is not fetched again. arg1 1 goes straight to
			// resultHandler, which in download mode closes the dialog and passes 1 to the
			// callback.
			if(over == false)
			{
				Message resultMsg = Message.obtain(resultHandler, 0);
    		
	    		resultMsg.arg1 = 1;
	    		resultHandler.sendMessage(resultMsg);
    			return;
  			}

			fPath.delete();
		}

		Log.d("..........", String.format("DOWNLOAD %s", url));
		Log.d("..........", String.format("DOWNLOAD %s", filename));
		Log.d("..........", String.format("DOWNLOAD %s", lpath));

		downloadTask = new DownloadTask(activity);

		downloadTask.setProgressDialog(this);
		downloadTask.setHandler(resultHandler);
           
		downloadTask.execute(url, filename, lpath);
	}

	public String getSourceUrl() {	 return sourceUrl;	}
	
	/**
	 * Needs startTask to have run first, since executeTask is null before that.
	 */
	public Attachment getResult()	{	return executeTask.getSyncEntry(); }

	public void setCallback(Handler handler)
	{
		callback = handler;
	}

	public void startTask(String url, String filename, String lpath)
	{
		mode = MODE_TASK;
		
		sourceUrl = url;
		fileName = filename;
		localPath = lpath;
		
		executeTask = new ChunkedUploadTask(activity);

    	executeTask.setProgressDialog(this);
    	executeTask.setHandler(resultHandler);
           
    	executeTask.execute(url, filename, lpath);
	}
}
