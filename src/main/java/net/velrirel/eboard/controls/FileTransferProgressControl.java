/*
 * Shows a circular progress view, ranged 0 to 100, inside an inflated layout, and owns
 * transferHandler, which reads transfer task messages. A message with what 2 updates the circle
 * from arg1. Any other what is treated as a result and, when a callback handler is set, forwarded
 * as CONTENT_CHANGED with the task's file path in obj.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.transfer.FileTransferTask;
import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;

public class FileTransferProgressControl extends LinearLayout  {
			
	protected CircleProgress progressView;
	FileTransferTask transferTask;
	
	protected Handler transferHandler;
	protected Handler callbackHandler;
	
    public FileTransferProgressControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }    
    
	protected void initViews() {     
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_file_transer_layout, this, true);
        
        progressView = (CircleProgress)findViewById(ViewIds.circle_progress);
        progressView.setMaxProgress(100);        
        
		// Built with the no-argument constructor, so it delivers on the looper of the thread that
		// ran initViews, which is the UI thread for a view constructor.
		transferHandler = new Handler() {
			public void handleMessage(Message msg) {				
				Log.d("..........", String.format("UPLOAD %d %d", msg.what, msg.arg1));
								
				if (msg.what == 2) {
					updateProgress(msg.arg1);
				}
				else {
					Log.d("..........", String.format("UPLOAD RESULT %d %d", msg.what, msg.arg1));
					
					if (callbackHandler != null) {
						// The what of 0 given here is replaced on the next line.
						Message outMsg = Message.obtain(callbackHandler, 0);
						outMsg.what = MenuCommand.CONTENT_CHANGED;
						outMsg.obj = transferTask.getFilePath();
						
						callbackHandler.sendMessage(outMsg);
						
						Log.d("..........", String.format("UPLOAD RESULT %d %d -> %s", msg.what, msg.arg1, transferTask.getFilePath()));
					}									
				}
			}
		};		
	}
		
	public void updateProgress(int progress) {
		Log.d("............", String.format("FileTransferProgressControl.. uploadContinue .... %d", progress));
		
		progressView.setProgress(progress);
	}
	
	/**
	 * Until this is called, result messages are only logged and dropped.
	 */
	public void setCallbackMenuHandler(Handler handler) {
		callbackHandler = handler; 
		Log.d("............", String.format("FileTransferProgressControl.. INITIAL .... %d", 10));
	}	
}
