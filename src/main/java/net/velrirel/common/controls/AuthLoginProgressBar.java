/*
 * Shows a progress indicator while a saved account logs in again without user input. startLogin
 * reads the nickname and encoded password saved in SharedPreferences and checks their format. If a
 * cached account file exists for that nickname, it asks an AuthSyncClient, built with authHandler,
 * to read the file. Handler messages use what 0 for finished, 1 for progress, 2 for a record and a
 * negative value for an error. Results reach the caller as SyncListener.connectStatus(state,
 * detail) pairs: state 1 means started, 0 success, and -1 or -2 failure. mergeHandler copies fresh
 * tokens from another client's record into the record authHandler kept, rewrites the cached file
 * and saves the settings.
 */
package net.velrirel.common.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import app.util.CustomBase64;
import app.util.RequestType;
import app.util.StringUtils;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.auth.AssignStatus;
import app.auth.AuthRecord;
import app.auth.AuthSyncClient;
import app.auth.PrivilegeLevel;
import net.velrirel.framework.BasicApplication;

public class AuthLoginProgressBar extends LinearLayout
{
	private View progressView;
	protected ProgressBar restProgress;	

	/**
	 * The constructor sets this to AUTO_LOGIN_DEFAULT; it decides whether hasCredentials checks
	 * password or extraPassword.
	 */
	private AutoLoginType loginMode;
	
	private String nickname;
	private String password;
	private String extraPassword;

	private int assignType;
	/**
	 * Member id of the last record accepted by handleAuthRecord.
	 */
	private long recordId;

	/**
	 * Null until handleAuthRecord runs; applyMergeRecord and saveStorageSettings dereference it,
	 * so a record message must reach authHandler before mergeHandler gets one.
	 */
	private AuthRecord loginRecord;
	
	private AuthSyncClient mergeClient;
	private AuthSyncClient restClient;
	private SyncListener statusListener;
	
	private String appName = null;
	/**
	 * Last HTTP status read in a handler; later progress and error reports pass it on as their
	 * detail value.
	 */
	private int responseCode = 0;
	private int connectMode = 0;
	
	private Handler postHandler;
	
	/**
	 * When true, startLocalAccountLogin waits on a worker thread before reading the cached file;
	 * when false it reads at once.
	 */
	private boolean useDelay = false;
	
	private int tickLimit = 5;
	private int tickCount = 0;
	private boolean authSucceeded = false;
	
	/**
	 * Default name only; startRestRequest replaces it with a name built from the nickname.
	 */
	private String storageFileName = "_authentication_filename.dat";
	
	public AuthLoginProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		loginMode = AutoLoginType.AUTO_LOGIN_DEFAULT;
	
		initView();
	}

	private String getAppLabel(Context con) {		return con.getString(con.getApplicationInfo().labelRes); 	}

	/**
	 * Uses the preferences file named by appName, or the app label when appName is empty, which is
	 * the same file saveStorageSettings writes.
	 */
	private void loadStoredCredentials()
	{
		Context context = getContext();

		String _appName = appName;
		
		if(StringUtils.isEmpty(_appName))
			_appName = getAppLabel(context);

		Log.d ("...........", String.format("APPLCATION NAME %s (%s)(%s)", _appName, getAppLabel(context), appName));

		SharedPreferences settings = context.getSharedPreferences(_appName, Context.MODE_PRIVATE);
		
		int organization = 0;
		int privilege = PrivilegeLevel.GENERAL.ordinal(); 
		
		nickname = settings.getString("Nick", null);
		String _password = settings.getString("Password", null);
		
		// The password field is left unchanged when nothing is stored, so initForApp clears it
		// first.
		if(!StringUtils.isEmpty(_password))
			password = new CustomBase64().decode(_password);

		privilege = settings.getInt("PrivilegeType", PrivilegeLevel.GENERAL.ordinal());
		organization = settings.getInt("Organization", 0);
		assignType = settings.getInt("Assign", AssignStatus.REQUEST.ordinal());

		int imageSync = 0;
		
		imageSync = settings.getInt("ImageSync", 0);
		Log.d("..........", String.format("NICKNAME AUTOLOGIN : (%d) %d %d", recordId, assignType, AssignStatus.ASSIGN.ordinal()));
	}

	private void startLocalAccountLogin()
	{
		// The Handler binds to the calling thread's looper, so the worker thread's increments of
		// tickCount run back on that thread.
		postHandler = new Handler();

		Log.d("..........", String.format("LocalAccountLogin : %d %d", tickLimit, tickCount));

		if(statusListener != null)
			statusListener.connectStatus(1, 0);

		if (!useDelay)
		{	
			restClient.logRowKey(nickname);
			restClient.FileReader(storageFileName, RequestType.RESPONSE_STATUS);
			return;
		}
		
		// Waits until the tick counter, advanced on the UI thread, passes the limit
		new Thread(new Runnable() {
			public void run() {

				try{
					Log.d("..........", String.format("LocalAccountLogin : %d %d", tickLimit, tickCount));

					// With tickLimit 5, the loop ends once tickCount reaches 6, which takes at
					// least six 100 ms sleeps. Each posted increment runs later, so the wait can
					// be a little longer.
					while(tickLimit >= tickCount)			{
						Thread.sleep(100);

						postHandler.post(new Runnable()		{
				            public void run()				{
				            	tickCount++;
				            }
				        });
					}

					// These client calls run on the worker thread, and any exception here is
					// swallowed.
					restClient.logRowKey(nickname);
					restClient.FileReader(storageFileName, RequestType.RESPONSE_STATUS);
				}
				catch(Exception exc){}
			}
		}).start();
	}
	
	private void saveStorageSettings()
	{
		Context context = getContext();
		
		String _appName = appName;

		if(StringUtils.isEmpty(_appName))
			_appName = getAppLabel(context);

		SharedPreferences settings = context.getSharedPreferences(_appName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Requires loginRecord to be set; the settings come from the record, not from the fields
		// loaded earlier.
		Log.d("....", String.format("PASSWORD SetStorageSetting : %d %d", loginRecord.assign, loginRecord.memberId));

		editor.putInt("PrivilegeType", loginRecord.privilege);
		editor.putInt("Organization", loginRecord.organization);
		editor.putInt("Assign", loginRecord.assign);
		editor.putInt("ImageSync", loginRecord.imageSync);

		Log.d("................", String.format("0.....SetStorageSetting %s -> (%d %d)", nickname, assignType, loginRecord.assign) );
		
		// commit writes to disk synchronously before returning.
		editor.commit();
	}

	/**
	 * Accepts a merged record only when it carries both a driver token and a licence token. It
	 * then updates loginRecord and the cached file, saves settings and returns true. Otherwise
	 * nothing changes and it returns false.
	 */
	private boolean applyMergeRecord(SyncRecord rec)
	{
    	boolean goodRecord = false;

    	AuthRecord param = (AuthRecord)rec;
    	
		Log.d("...........", String.format("ResponseMergeRecord : %s", StringUtils.isEmpty(param.driverToken) ? "" : "***"));
		Log.d("...........", String.format("ResponseMergeRecord szPushToken : %s", StringUtils.isEmpty(param.pushToken) ? "" : "***"));
		Log.d("...........", String.format("ResponseMergeRecord : %d %d", param.assign, param.memberId));

    	if(!StringUtils.isEmpty(param.driverToken) && !StringUtils.isEmpty(param.licenceToken))
    	{
    		goodRecord = true;
    		
    		loginRecord.assign = param.assign;
    		loginRecord.memberId = param.memberId;
    		loginRecord.accountName = param.accountName;
    		
    		loginRecord.driverToken = param.driverToken;
    		loginRecord.licenceToken = param.licenceToken;

			loginRecord.serviceName = restClient.GetServiceName();
			loginRecord.serviceType = restClient.GetServiceType();
    		
			// A zero or negative imageSync in the reply keeps the stored value.
			if(param.imageSync > 0)
			{
				if(loginRecord.imageSync != param.imageSync)
					loginRecord.imageSync = param.imageSync;
			}

			if(!StringUtils.isEmpty(param.pushToken))
				loginRecord.pushToken = param.pushToken;

			String szContent = restClient.GetStream();

			if(!StringUtils.isEmpty(szContent))
			{ 
				// The cached content is rewritten only when it contains a closing Services tag
				// after its first character.
				int top = szContent.indexOf("</Services>");
				
				if(top > 0)
				{
					// Writes the new tokens into the cached account content
					StringBuilder sb = new StringBuilder(szContent);

					int bgn = 0,end = 0;

					if(!StringUtils.isEmpty(loginRecord.driverToken))
					{
						bgn = sb.indexOf("<DriverToken>");
						end = sb.indexOf("</DriverToken>");
						
						// 13 is the length of the opening DriverToken tag: if the tag starts at
						// 40, the new token fills from 53 to the closing tag. Both tags must be
						// present, or replace throws.
						sb.replace(bgn+13, end, loginRecord.driverToken);
					}
					
					if(!StringUtils.isEmpty(loginRecord.licenceToken))
					{
						bgn = sb.indexOf("<LicenceToken>");
						end = sb.indexOf("</LicenceToken>");
						
						// 14 is the length of the opening LicenceToken tag.
						sb.replace(bgn+14, end, loginRecord.licenceToken);
					}

					if(!StringUtils.isEmpty(loginRecord.pushToken))
						sb.insert(sb.indexOf("</Services>")+11, String.format("<PushToken>%s</PushToken>", loginRecord.pushToken));
					
					Log.d(".....", String.format("MASTER CONTENT -> %s", storageFileName));
					Log.d(".....", String.format("MASTER CONTENT -> %d", sb.length()));

					restClient.saveFile(storageFileName, sb.toString());
				}
			}
			
			saveStorageSettings();

			if (statusListener != null)
				statusListener.ResponseRecord(loginRecord, 2);
    	}
    	
		Log.d("....", String.format("ResponseMergeRecord : %d %d", loginRecord.assign, loginRecord.memberId) );
    	
    	return( goodRecord );
	}

	/**
	 * Created without a looper argument, so it runs on the thread that builds the view. It handles
	 * the merge client's messages with the same what codes as authHandler.
	 */
	Handler mergeHandler = new Handler()
	{
	    public void handleMessage(Message msg)
	    {
			Log.d("...........", String.format("MERGE HANDLER: %d",  msg.what));

	        switch(msg.what)
	        {
	        case 0:
	        	if(statusListener == null)
	        		return;

	        	responseCode = mergeClient.GetResponseCode();

				Log.d("...........", String.format("MERGE HANDLER: %s %d",  authSucceeded ? "true" : "false", responseCode));
	        	
	        	// Both a failed login and a non-2xx reply remove the cached file. With
	        	// authSucceeded false, even code 200 ends as connectStatus(-1, 200).
	        	if(authSucceeded == false || responseCode < 200 || responseCode >= 300)
	        	{
	        		if(authSucceeded == true)
	        			statusListener.connectStatus(-2, responseCode);
	        		else
	        			statusListener.connectStatus(-1, responseCode);
	        		
	        		restClient.FileDelete(storageFileName);
	        		break;
	        	}

				statusListener.connectStatus(0, responseCode);
	        	break;

	        case 1:
	        	if (statusListener != null)
					statusListener.connectStatus(1, responseCode);
	        	break;
	        	
	        case 2:
	        	SyncRecord srec = (SyncRecord)msg.obj;
    			// Only records with key status 1 are merged.
    			if(srec.m_key.status == 1)
	    			applyMergeRecord(srec);
	    		break;

	        default:
	        	if(msg.what < 0)
	        	{
					Log.d("...........", String.format("MERGE AUTHLOGIN DELETE: %s", storageFileName));

					restClient.FileDelete(storageFileName);
	        		if(statusListener != null)
		        		statusListener.connectStatus(-2, responseCode);
	        	}
	        	break;
	        }
	    }
	};
	
	/**
	 * Keeps the result of copy() and sets its host and password to the values loaded from
	 * preferences, so the record can log in again.
	 */
	private void handleAuthRecord(SyncRecord srec)
	{
		loginRecord = ((AuthRecord)srec).copy();
		recordId = loginRecord.memberId;
		
		int organization = loginRecord.organization;
		int privilege = loginRecord.privilege;
		
		loginRecord.setHost(nickname);
		loginRecord.setPassword(password);

		Log.d(".........", String.format("ResponseRecord Bridge: %d", recordId));
	}
	
	Handler authHandler = new Handler()
	{
	    public void handleMessage(Message msg)
	    {
			Log.d("...........", String.format("AUTHLOGIN HANDLER: %d",  msg.what));

	        switch(msg.what)
	        {
	        case 0:
	        	if(statusListener == null)
	        		return;

	        	responseCode = restClient.GetResponseCode();
	        	// Any status outside 200 to 299, such as 401, reports (-2, 401) and leaves the
	        	// cached file in place.
	        	if(responseCode < 200 || responseCode >= 300)
	        	{
					statusListener.connectStatus(-2, responseCode);
					return;
	        	}
	        	
				statusListener.connectStatus(0, responseCode);
	        	break;

	        case 1:
	        	if (statusListener != null)
					statusListener.connectStatus(1, responseCode);
	        	break;
	        	
	        case 2:
	        	SyncRecord srec = (SyncRecord)msg.obj;
	        	
	        	// The key status of the latest record is kept even when it is not 1 and the record
	        	// is ignored.
	        	connectMode = srec.m_key.status;
	        	
	        	if(connectMode == 1)
	    			handleAuthRecord((SyncRecord)msg.obj);
	    		break;

	        default:
	        	if(msg.what < 0)
	        	{
					Log.d("...........", String.format("AUTHLOGIN DELETE: %s", storageFileName));

					// A negative message means the cached file is no longer usable, so it is
					// deleted before the failure is reported.
					restClient.FileDelete(storageFileName);
	        		if(statusListener == null)
	        			return;
	        		
					statusListener.connectStatus(-2, responseCode);
	        	}
	        	
	        	break;
	        }
	    }
	};
	
	protected void initView()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated layout as children of this view, so findViewById
		// below can reach them.
		layoutInflater.inflate(R.layout.login_progressbar, this, true);
	
		restProgress = (ProgressBar)findViewById(ViewIds.rest_progress);
		
		progressView = findViewById(ViewIds.progress_view);
		progressView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	Log.d("Button", "Click");	 }});
		
		setProgressVisibility(View.VISIBLE);
	}

	public String getUserDomain()
	{
		if(!StringUtils.isEmpty(nickname))
		{
			String buf[] = nickname.split("@");

			if(buf.length == 2)
				return buf[1];
		}
			
		return nickname;
	}
	
	/**
	 * Reports whether both a nickname and the password for loginMode are present. Call it after
	 * loadStoredCredentials, because it reads the fields without loading them.
	 */
	public boolean hasCredentials()
	{
		Log.d("................", String.format("0.....NICKNAME %s", nickname) );

		if(loginMode == AutoLoginType.AUTO_LOGIN_DEFAULT)
			return(StringUtils.isEmpty(nickname) || StringUtils.isEmpty(password) ? false : true);
			
		return (StringUtils.isEmpty(nickname) || StringUtils.isEmpty(extraPassword) ? false : true);
	}

	public void startLogin(String _appName, SyncListener syncListener)
	{
		statusListener = syncListener;
		
		// appName must be set before loadStoredCredentials so that it reads the right preferences
		// file.
		appName = _appName;
		
		loadStoredCredentials();
		
		String nick = nickname;
		String pass = password;
		
		boolean useStore = true;
		
		// Failure detail 1 marks a missing or malformed nickname, and 2 below marks a bad
		// password.
		if(StringUtils.isEmpty(nick) || !(StringUtils.isValidEmail(nick)))
		{
			if(statusListener != null)
				statusListener.connectStatus(-1, 1);
			return;
		}

		if(StringUtils.isEmpty(pass) || !(StringUtils.isValidPassword(pass)))
		{
			if(statusListener != null)
				statusListener.connectStatus(-1, 2);
			return;
		}
	
		startRestRequest(nick, pass, useStore);
	}
	
	public void initForApp(String _appName)
	{
		appName = _appName;

		nickname = null;
		password = null;
		
		loadStoredCredentials();

		hasCredentials();
	}
	
	/**
	 * The parameters shadow the fields; startLocalAccountLogin later reads the nickname field,
	 * which startLogin has set to the same value. restClient and storageFileName must be set here
	 * before that call.
	 */
	protected boolean startRestRequest(String nickname, String password, boolean useLocalAccount)
	{
		restClient = new AuthSyncClient(authHandler);
		
		storageFileName = BasicApplication.getStorageFilename(String.format("%s.dat", nickname));

		Log.d("..........", String.format("REST REQUEST : %d %s", recordId, storageFileName) + ":" + useLocalAccount);

		// Without a cached file for this nickname, the caller gets connectStatus(-1, 0) and false.
		if(useLocalAccount == true && restClient.FileExist(storageFileName) == true)
		{
			startLocalAccountLogin();
			return (true);
		}
		
		if(statusListener != null)
			statusListener.connectStatus(-1, 0);

		return (false);
	}

	public void setProgressVisibility(int visibility)
	{
		restProgress.setVisibility(visibility);
		progressView.setVisibility(visibility);
	}
	
	/**
	 * Keeps the progress children in step with this view's own visibility.
	 */
	@Override
	public void setVisibility (int visibility)
	{
		super.setVisibility(visibility);
		setProgressVisibility(visibility);
	}
}
