/*
 * Downloads a drawing and the files it refers to while showing a progress bar, then reports once
 * to a handler the host registers. startExecute first fetches the <category>.pad file through
 * basicHandler. When that finishes, or the file is already on disk and removal is off,
 * downloadContents loads it and queues the jpg, the mp3 unless the drawing is the basic type, and
 * each distinct page background unless it is the extended type. These go through downloadExecute
 * and downloadHandler. downloadCount tracks the open transfers and bFailed records any failure;
 * when the count reaches zero, downloadComplete sends the final status with the storage name.
 */
package net.velrirel.framework.withnote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.util.StringUtils;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.transfer.FileDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.story.recorder.R;

public class DrawingFileDownloadControl extends LinearLayout {

	/**
	 * Record whose category names every file; set by downloadDrawing before any transfer starts.
	 */
	private Message2 contentRecord;
	private RestProgressBar mActivity;
	/**
	 * Host handler set by setCallbackMenuHandler. Without it the control finishes without
	 * notifying anyone.
	 */
	protected Handler resultHandler;
	protected Handler transferHandler;

	/**
	 * Content transfers still open: incremented in downloadExecute, decremented by downloadHandler
	 * and reset by startExecute.
	 */
	private	int 	downloadCount = 0;
	/**
	 * Set by the first downloadComplete and cleared by startExecute, so each run sends at most one
	 * completion message even when several paths reach the end.
	 */
	private	boolean bDownloaded = false;
	private	boolean bFailed = false;

	/**
	 * Folder under application storage used for downloads and sent back as msg.obj. Only the
	 * three-argument downloadDrawing changes it, and the new value stays for later runs.
	 */
	private 	String 	 szStorageName = "Drawing";
	/**
	 * When true, files already on disk are deleted and downloaded again; when false they are kept
	 * and not fetched.
	 */
	private 	boolean bRemove = false;

	public DrawingFileDownloadControl(Context context) {
		this(context, null);
	}

	public DrawingFileDownloadControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	/**
	 * Sends MenuCommand.CMD_DOWNLOAD_COMPLETE to the host handler, with the status in arg1 (0
	 * success, -1 failure) and the storage name in obj. bDownloaded is checked and set first, so
	 * this happens at most once per run.
	 */
	private void downloadComplete(int nStatus)
	{
		// prevent
		if (bDownloaded)
			return;

		bDownloaded = true;


		// download completed
		if (resultHandler != null) 
		{
			 Handler resultCopy = resultHandler;
			 android.os.Message message = android.os.Message.obtain(resultHandler, 0);

			// a. Always send message
			message.what = MenuCommand.CMD_DOWNLOAD_COMPLETE;
			message.arg1 = nStatus;
			message.obj = this.szStorageName;

			// done
			resultCopy.sendMessage(message);

		}
	
		
	}


	/**
	 * Runs once the .pad file is present, and ends the run with -1 if the file cannot be loaded.
	 * The jpg is always requested, the mp3 only when the drawing does not support the basic
	 * content type, and page backgrounds only when it does not support the extended type.
	 */
	private void downloadContents()
	{
		String szStorageFilename = BasicApplication.getStorageFilename(szStorageName);
		String prefixUrl = getAttachmentPath(contentRecord);
		
		String szDrawingFilename = String.format("%s/%s.%s", 
				szStorageFilename,
				contentRecord.category, 
				"pad"); 

		Log.d("...........", String.format("DOWNLOAD FILENAME (%d)", this.downloadCount));
		

		DrawingFile Draw = new DrawingFile(this.getContext());
		if (Draw.loadFile(szDrawingFilename, true))
		{		
			// add image
			String filename = String.format("%s.%s",
				contentRecord.category, 
				"jpg");

			downloadExecute( filename , szStorageFilename, prefixUrl); // Download image

			if (Draw.supportsContent(DrawingFile.typeBasic) == false)
			{
				filename = String.format("%s.%s",
					contentRecord.category, 
					"mp3");

				downloadExecute( filename , szStorageFilename, prefixUrl); // Download audio
			}
			
			// search and perform file download
			ArrayList<String> 	listNames = new ArrayList<String>();
			// Page file names are collected without duplicates, so pages sharing one background
			// download it once. For pages using a.png, b.png and a.png, the list holds a.png and
			// b.png.
			int 	cp= 0;
			int 	countPage = Draw.getPageCount();
			for (cp=0; cp<countPage; cp++)
			{
				 PageDraw pg = Draw.getPage(cp);
				 Log.d(".........", String.format("1PAGE SETUP %s", pg.fileName));

				 if (!StringUtils.isEmpty(pg.fileName))
				 {
					 // check image type
					 if (Draw.supportsContent(DrawingFile.typeExtended) == false)
					 {
						 // add
						 boolean bFind = false;
						 for (int kp=0;kp < listNames.size(); kp++)
						 {
							 if (StringUtils.isEqualOrBothEmpty(pg.fileName, listNames.get(kp)))
							 {
						 		bFind = true;
						 		break;
							 }
						 }
					 
						 if (!bFind)
						 {
							listNames.add(pg.fileName);
						 }
					 }
				 }
				 Log.d("...........", String.format("DOWNLOAD FILENAME (%d) %s -> %s", 
						 this.downloadCount, pg.fileName, pg.fileName));
			}
			
	  		Log.d("...........", String.format("DOWNLOAD FILENAME (%d)", this.downloadCount));

	  		for (int id=0;id < listNames.size(); id++)
	  		{
	  			if (Draw.supportsContent(DrawingFile.typeExtended) == false)
	  			{
	  				// download
	  					if (StringUtils.isEmpty(listNames.get(id))==false)
	  					{
	  						downloadExecute( listNames.get(id), szStorageFilename, prefixUrl);
	  					}
	  			}
	  		}

	  		Log.d("...........", String.format("DOWNLOAD FILENAME (%d -> %d)",
	  				listNames.size(), downloadCount));

			// activity
	  		if (downloadCount<=0)
	  		{
				// If every file was skipped, for example because all exist and removal is off,
				// downloadHandler will never be called. The run is therefore completed here with
				// success.
				mActivity.setVisibility(View.INVISIBLE);
				downloadComplete(0);
	  		}

		}
		else
		{
			mActivity.setVisibility(View.INVISIBLE);
			downloadComplete(-1);
		}
	}

	/**
	 * Takes the server folder from the first attachment's fileReference, meaning everything before
	 * its last '/'; 'notes/42/page.pad' gives 'notes/42'. A null record, no attachments, no slash,
	 * or a slash only at index 0 all give an empty prefix.
	 */
	private String getAttachmentPath(Message2 record)
	{
		if (record == null)
			return "";
		String filename = "";
// Attachment first
		Iterator<Attachment> it = record.attachments.iterator();
		while (it.hasNext())
		{
			Attachment attachment = it.next();
			filename = attachment.fileReference;
			break;
		}
		int pos= filename.lastIndexOf('/');
		String prefixUrl = "";
		if (pos > 0)
		{
			prefixUrl = filename.substring(0, pos);
		}
		return prefixUrl;
	}
	
	// start download
	public void downloadDrawing(Message2 record)
	{
		// Shows the progress bar and starts a run with the record's .pad file. The storage name
		// and removal flag keep their current values.
		mActivity.setVisibility(View.VISIBLE);
		this.contentRecord = record;
		
		String szStorageFilename = BasicApplication.getStorageFilename(szStorageName);
		
		String prefixUrl = getAttachmentPath(record);
		String filename = String.format("%s.%s", record.category, 
				"pad"); 

		startExecute( filename , szStorageFilename, prefixUrl);
	}

	public void downloadDrawing(Message2 record, String szName, boolean bDeleted)
	{
		// Sets the storage folder and removal flag first; both stay in effect for later runs of
		// this control.
		mActivity.setVisibility(View.VISIBLE);
		this.contentRecord = record;
		this.szStorageName = szName;
		this.bRemove = bDeleted;

		String szStorageFilename = BasicApplication.getStorageFilename(szStorageName);
		
		String prefixUrl = getAttachmentPath(record);
		
		String filename = String.format("%s.%s", record.category, 
				"pad"); 

		startExecute( filename , szStorageFilename, prefixUrl);
	}

	/**
	 * Handles only the .pad transfer. what 3 ends the run with -1, and what 1 with arg1 100 moves
	 * on to downloadContents; other progress messages are only logged.
	 */
	public final Handler basicHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what  == 3)
			{
				mActivity.setVisibility(View.INVISIBLE);
				downloadComplete(-1);
			}
			else
			if (msg.what == 1)
			{
				if (msg.arg1 == 100)
				{
					// the .pad is not counted in downloadCount (startExecute sets 0), so nothing is taken off
					downloadContents();
				}
			}

     		Log.d("..........", String.format("DOWNLOAD RESULT (%d) %d %d", 
    				downloadCount, msg.what, msg.arg1));
		}
	};

	/**
	 * Handles the content transfers. A failure (what 3) or a progress message of 100 each close
	 * one transfer, and a failure also marks the run as failed. Once the count is zero or below,
	 * the run completes with -1 if any transfer failed, otherwise 0.
	 */
	public final Handler downloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			  if ( (msg.what  == 3) ||
					  (msg.what == 1 && msg.arg1 == 100) )
			  {
				 if (msg.what == 3)
					 bFailed = true;
				 downloadCount = downloadCount-1;
			  }

     		Log.d("..........", String.format("DOWNLOAD RESULT (%d) %d %d", 
    				downloadCount, msg.what, msg.arg1));
			// activity
	  		if (downloadCount<=0)
	  		{
				 mActivity.setVisibility(View.INVISIBLE);
				 downloadComplete(bFailed ? -1 : 0);
	  		}
		}
	};

	public void downloadExecute(String filename, String szFolderPath, String prefixUrl)
	{	
     	File myNewFile = new File(szFolderPath, filename);
		// Both the destination and the cache temp file must resolve inside their folders. A name
		// such as '../x.jpg' fails the check and is skipped without being counted.
		if (!isInsideFolder(new File(szFolderPath), myNewFile)
				|| !isInsideFolder(this.getContext().getCacheDir(), new File(this.getContext().getCacheDir(), filename)))
		{
			Log.d(".....", String.format("downloadExecute skipped : %s", filename));
			return;
		}
     		// An existing file is left alone and not counted, unless bRemove is set; then it is
     		// deleted and fetched again.
     		if (myNewFile.exists())
     		{
     			if (bRemove == false)
     				return;

     			myNewFile.delete();
     		}

		 // The transfer writes into a fresh cache file. The task gets the URL built from
		 // prefixUrl/filename and the destination path nameAttach.
		 File cacheTempFile = new File(this.getContext().getCacheDir(), filename);
		 if (cacheTempFile.exists())
			 cacheTempFile.delete();

		// Counted before the task starts, so the transfer's completion message has an entry to
		// take off.
		downloadCount = downloadCount +1;
		Log.d(".....", String.format("downloadExecute : %d %s", downloadCount , filename));

		AsyncTask<String, Integer, String> fileTransfer = new FileDownloadTask( cacheTempFile, this.downloadHandler);
		String nameAttach =String.format("%s/%s", szFolderPath, filename);
		fileTransfer.execute(
				UrlBuilder.getDownloadUrl(					
				String.format("%s/%s", prefixUrl, filename)
				,this.getContext()
				,CommonVariables.DEFAULT_SERVICENAME,
				false)
				,nameAttach );
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. Appending
	 * the separator to the folder keeps '/data/cache2/x' from matching '/data/cache'. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File target)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void startExecute(String filename, String szFolderPath, String prefixUrl)
	{	

		// Resets the run state before anything can complete, so the new run can report again.
		bDownloaded = false;
		bFailed = false;
		downloadCount = 0;
			// check exists
	     	File myNewFile = new File(szFolderPath, filename);
		// An unsafe .pad name ends the run at once with -1.
		if (!isInsideFolder(new File(szFolderPath), myNewFile)
				|| !isInsideFolder(this.getContext().getCacheDir(), new File(this.getContext().getCacheDir(), filename)))
		{
			mActivity.setVisibility(View.INVISIBLE);
			downloadComplete(-1);
			return;
		}
     		// With removal off, an existing .pad is used as it is and the run goes straight to its
     		// contents.
     		if (myNewFile.exists())
     		{
     			if (bRemove == false)
     			{
     				downloadContents();
     				return;
     			}

     			myNewFile.delete();
     		}

		 File cacheTempFile = new File(this.getContext().getCacheDir(), filename);
		 if (cacheTempFile.exists())
			 cacheTempFile.delete();

		AsyncTask<String, Integer, String> fileTransfer = new FileDownloadTask( cacheTempFile, basicHandler);
		String nameAttach =String.format("%s/%s", szFolderPath, filename);
		fileTransfer.execute(
				UrlBuilder.getDownloadUrl(					
				String.format("%s/%s", prefixUrl, filename)
				,this.getContext()
				,CommonVariables.DEFAULT_SERVICENAME,
				false) 		,nameAttach );

	}

	/**
	 * Inflates the download layout into this view and keeps its progress bar. The constructor
	 * calls this, so mActivity is set before any download method runs.
	 */
	protected void init()
	{
		// initialize
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(infService);
		li.inflate(R.layout.with_file_download_layout, this, true);
	
		mActivity = (RestProgressBar) this.findViewById(WithNoteResourceIds.progress);
	}


	/**
	 * Must be set before a run ends, because downloadComplete reads this handler at that moment.
	 */
	public void setCallbackMenuHandler(Handler menuHandler) { // from activity in order to receive message
		this.resultHandler = menuHandler;
 		Log.d("............", String.format("FileTransferProgressControl.. INITIAL .... %d"
 				, 10));
	}

}
