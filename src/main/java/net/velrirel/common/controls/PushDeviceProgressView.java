/*
 * Sends a push-device registration to each push-enabled service of an AuthRecord, one request at a
 * time, and shows the share done on a progress bar. startPush counts the steps and posts the first
 * request. Every handler message with what 0 or below then calls updateProgress, which either
 * posts the next request or, at 100 percent, tells the ProgressCallback. setPushParams must run
 * before startPush, since each request reads the type, name, token and flag it stores.
 */
package net.velrirel.common.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.file.ProgressCallback;
import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.AuthRecord;
import app.auth.ServiceRecord;
import app.auth.ServiceSettings;
import activesync.settings.PushDeviceData;
import activesync.settings.PushDeviceSettings;
import net.velrirel.main.PushConstants;

public class PushDeviceProgressView extends LinearLayout
{
	private ProgressBar progressBar;
	
	private AuthRecord authRecord;
	
	/**
	 * Number of steps expected, which is the push-service count plus one, or 1 without services;
	 * it is never zero.
	 */
	private int progressCount;
	/**
	 * Index returned by the last startPushService call, one past the service just used, where the
	 * next search starts.
	 */
	private int currentPosition;
	
	private boolean syncUpdated = false;
	private PushDeviceSettings pushClient;
    
	private String pushServiceName;
	private String pushToken;
	private String pushServiceType;
	private boolean pushEnabled;
    
    private PushDeviceData pushRequest;
    
	/**
	 * Requests posted so far; each startPushService call adds one.
	 */
	private int completedCount;
	private ProgressCallback callback;
	
    Handler handler = new Handler()
    {
		public void handleMessage(Message msg)
		{
	        switch(msg.what)
	        {
	        case 0:
	        case 1:
	        	break;
	        	
	        case 2:
	            // Marks that a service confirmed the update; it is reset each time the next
	            // request starts.
	            if(msg.arg1 == SyncAction.SYNC_UPDATE.ordinal())
	            {
	            	SyncRecord rec = (SyncRecord)msg.obj;
	            	
		            if(rec.m_key.status == 1)
		            	syncUpdated = true;
		    	}
	            break;
	        }
			
	        // A finished request or an error moves on to the next service
	        if(msg.what <= 0)
	        	updateProgress();
	    }        
    };
    
    public PushDeviceProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private int startPushService(int posRecord)
	{
		pushClient = new PushDeviceSettings(handler);
		
		String pushService;
		
		// An index out of range, or a record without services, falls back to the default settings
		// from findSettings with the service name as key.
		if(authRecord.services != null && posRecord >= 0 && posRecord < authRecord.services.size())
		{
			ServiceRecord srec = authRecord.services.get(posRecord);

			pushService = StringUtils.isEmpty(srec.serviceName) ? pushServiceName : srec.serviceName;
			ServiceSettings ssRecord = authRecord.buildSettings(pushService, srec);

			// The settings' pushToken gets the service type, while the request's deviceId below
			// gets the token.
			ssRecord.pushToken = pushServiceType;
			
			pushClient.SetConnectPoint(ssRecord);
			Log.d("..........", String.format("PUSH SERVICE RECORD (StartPushDevice): %d -> %s -> %s", posRecord, pushService, authRecord.buildSettings(pushService, srec).url));	
		}
		else	
		{
			ServiceSettings ssRecord = authRecord.findSettings(null, 0);
			
			ssRecord.serviceKey = pushServiceName;
			ssRecord.pushToken = pushServiceType;
			
			pushClient.SetConnectPoint(ssRecord);
			Log.d("..........", String.format("..PUSH SERVICE RECORD (StartPushDevice): %d -> %s", posRecord, ssRecord.url));	
		}
		  
		pushRequest = new PushDeviceData();
		  
		pushRequest.setType = PushConstants.DEFAULT;
		pushRequest.deviceId = pushToken;
		pushRequest.pushNotification = pushEnabled;
		
		pushClient.postPushDevice(pushRequest);
	 	  
 		completedCount++;
 		
 		return (posRecord + 1);
	}
	
	private void updateProgress()
    {
		Log.d(".............", String.format("PUSH resultMessage %s -> %d", syncUpdated == true ? "true" : "false", currentPosition) );
		// Integer percent. With two push services progressCount is 3, so responses give 33, 66 and
		// then 100, and the callback fires after the third response.
		int progressNumber = (completedCount * 100) / progressCount;

		progressBar.setProgress(progressNumber);

		Log.d(".............", String.format("PUSH resultMessage %s -> %d -> %d", syncUpdated == false ? "false" : "true", currentPosition, progressNumber) );

		if(progressNumber >= 100)
		{
			if(callback != null)
				callback.ResponceInterface(progressCount, currentPosition, 1);
			return;
		}

		// The search for the next push-enabled service starts at the index after the one just
		// used.
		currentPosition = startPushService(authRecord.indexOfPushed(currentPosition));
		
		syncUpdated = false;
    }
    
	public void setPushParams(String serviceType, String serviceName, String token, boolean enabled)
	{
		pushServiceType = serviceType;
		
		pushServiceName = serviceName;
    	pushToken = token;
    	
    	pushEnabled = enabled;
	}
	
    /**
     * A null record does nothing, and no callback is made.
     */
    public void startPush(AuthRecord initRecord, ProgressCallback apiCallback)
    {
		if(initRecord == null)
			return;

		authRecord = initRecord;
		
		callback = apiCallback;
		
		int posRecord = 0;
		
		currentPosition = 0;
    	completedCount = 0;

		if(initRecord.services != null)
		{
			progressCount = initRecord.countPushServices();

		    Log.d("..........", String.format("PUSH SERVICE RECORD (StartPushDevice): -> %d", progressCount));	
			// The extra step allows one request beyond the counted services and keeps
			// progressCount above zero for the division in updateProgress.
			progressCount++;
		}
		else
			progressCount = 1;
    	
		posRecord = authRecord.indexOfPushed(0);
			
		currentPosition = startPushService(posRecord);
           
		Log.d("..........", String.format("PUSH SERVICE RECORD (StartPushDevice): -> %d -> %d %d", progressCount, posRecord, currentPosition));	
    }
    
	void initView()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.common_push_device_progress, this, true);

		progressBar = (ProgressBar)findViewById(ViewIds.velrirel_progressbar_control);
		progressBar.setMax(100);
	}

	public int getCurrentPosition() 	{	return currentPosition;		}

	public int getProgressCount()   {   return progressCount;   }
}
