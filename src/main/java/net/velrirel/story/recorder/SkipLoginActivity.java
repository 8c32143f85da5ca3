/*
 * Runs a login screen that tries to sign in with stored credentials shortly after it opens, then
 * starts either a splash screen or the main screen, with or without an auth record. onCreate loads
 * stored settings, wires the views and posts initLogin 100 ms later. initLogin either calls
 * requestLogin, which hands loginListener to the login control, or falls back to a delayed
 * navigation. The listener sends success to navigateAfterLogin(true) and failures to
 * ErrorLoginInit, which picks a dialog by result code. State is shared through the application
 * object cast to GlobalVelrirel and the default shared preferences.
 */
package net.velrirel.story.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.auth.AuthRecord;
import app.auth.AssignStatus;
import app.auth.ServiceRecord;
import activesync.folder.SyncConstants;

import net.velrirel.common.controls.AuthLoginControl;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Register.RegisterPage;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.framework.sync.ServiceInfo;
import net.velrirel.framework.sync.DefaultConfig;
import net.velrirel.main.GlobalVelrirel;

public class SkipLoginActivity extends AppCompatActivity {
	AuthLoginControl loginControl;
	
	TableLayout mainTableLayout;
	ScreenLockProgressBar progressBar;
	Button loginButton, forgotButton, loginLaterButton, registerButton;
	ImageButton infoButton;
	
	/**
	 * Both runnables are created in onCreate and posted on handler; navigateAfterLogin replaces
	 * handler, and onDestroy removes every callback still queued on the current one.
	 */
	private Runnable finishRunnable, loginInitRunnable;
	private Handler handler;
	
	CheckBox autoLoginCheckBox;
	TextView companyText;

	/**
	 * Interrupted in onDestroy when it is non-null.
	 */
	DefaultConfig pendingRequest;
	/**
	 * authenticated is set by ResponseRecord and cleared by requestLogin. skipUpgradeAllowed is
	 * cleared by checkVersion when an upgrade prompt is due, and is read by ErrorLoginInit,
	 * messageHandler and onVersionCheck.
	 */
	boolean authenticated = false, skipUpgradeAllowed = true;
	/**
	 * Counts ErrorLoginInit calls that get past the rememberLogin check; the count is tested
	 * before it is raised, so calls one to four see 0 to 3 and the fifth call, seeing 4, opens the
	 * retry page.
	 */
	int errorCount = 0;
	/**
	 * When false, ErrorLoginInit and initLogin fall back to showDelayedLogin, and a failed
	 * navigateAfterLogin still continues to the next screen instead of finishing.
	 */
	boolean rememberLogin = false;
	
	/**
	 * Passed to loginControl.setup in both requestLogin and onResume, so every login attempt
	 * reports back through these two callbacks.
	 */
	SyncListener loginListener = new SyncListener() {
		@Override
		public void ResponseRecord( SyncRecord record, int resultCode ) {
			// Stores the received record in the application and points it at the current REST URL;
			// setting authenticated here is what lets ErrorLoginInit offer the upgrade dialog
			// later.
			AuthRecord result = (AuthRecord)record;
			GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
			globalvariable.setAuthRecord( result, false );
			globalvariable.authRecord.configure(globalvariable.m_szRestUrl, null, null, null);
			authenticated = true;
		}
           
		@Override
		public void connectStatus( int responseType, int responseCode ) {
			Log.d(".............", String.format("LOGIN STATUS %d %d %d", responseType, responseCode, 0));
			// 1 shows the progress bar, 0 completes the login, 2 and 3 are ignored, and any other
			// type is a failure whose responseCode goes to ErrorLoginInit.
			switch( responseType ) {
				case 1:
	        		progressBar.setVisibility(View.VISIBLE);
	        		break;

	        	case 0:
	        		// When requiresMasterLogin reports false, master login is started and this
	        		// status ends there; otherwise the domain, nick and auth type are copied to
	        		// the application, preferences are saved and navigation proceeds as a success.
	        		if (!loginControl.requiresMasterLogin(CommonVariables.DEFAULT_SERVICENAME)) {
	        			loginControl.startMasterLogin(CommonVariables.DEFAULT_SERVICENAME);
	        			break;
	        		}

	        		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
	        		globalvariable.m_szDomain = loginControl.getLoginDomain();
	                globalvariable.applyNickName(CommonVariables.m_szNickName);
	                // Takes masterOption from the stored auth record, or SyncConstants.zeroValue
	                // when there is none.
	                globalvariable.defaultOption = getAuthType();
	                SetStorageSetting();
	        		navigateAfterLogin(true);
	        		break;
                    
	        	case 2:
	        	case 3:
	        		break;

	            default:
	            	progressBar.setVisibility(View.INVISIBLE);
	            	ErrorLoginInit(responseCode);
	            	showLoginView(true);
	            	break;
			}
		}
	};

	public void showLoginView( boolean bEnable ) {}

	/**
	 * Chooses the reaction to a failed login from the result code, which also arrives from
	 * onActivityResult when a child page returns a positive ResultStatus.
	 */
	private void ErrorLoginInit(int resultCode) {
		Log.d(".............", String.format("LOGIN STATUS ErrorLoginInit %d %d", resultCode, errorCount));
		
		if (!(rememberLogin)) {
			showDelayedLogin();
			return;
		}

		String szBuff;
		// Codes above 400 are shifted down so they line up with LoginResult ordinals: 402 becomes
		// 2, matching INVALID_PASSWORD. Codes of 400 or less are compared unchanged.
		if (resultCode > 400) {
			resultCode -= 400;
		}

		// The retry count is checked before the code, so after enough failures any code opens the
		// retry page.
		if (errorCount > 3) {
			Intent intent = new Intent(this, RetryMemberRequestPage.class);
			intent.putExtra("Nickname", loginControl.getLoginNick());
			startActivityForResult(intent, 2);
		}
		else if (resultCode == LoginResult.INVALID_DESTINATIONID.ordinal()
            || resultCode == LoginResult.INVALID_DESTINATIONID.ordinal()) {
			szBuff = getString(R.string.INVALID_REQUEST_CONFIRM_MESSAGE);
			MemberRegisterMessage(szBuff);
		}
		else if (resultCode == LoginResult.INVALID_PASSWORD.ordinal()) {
			szBuff = getString(R.string.INVALID_PASSWORD_CONFIRM_MESSAGE);
			MemberRegisterMessage(szBuff);
		}
		else if (resultCode == LoginResult.INVALID_REQUEST.ordinal()) {
			szBuff = getString(R.string.INVALID_REQUEST_CONFIRM_MESSAGE);
			MemberRegisterMessage(szBuff);
		}
		else if (resultCode == LoginResult.INVALID_LICENSE.ordinal()) {
			szBuff = getString(R.string.INVALID_LICENSE_CONFIRM_MESSAGE);
			MemberRegisterMessage(szBuff);
		}
		else if (authenticated && !skipUpgradeAllowed) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirm_title))
				.setMessage(getString(R.string.UPGRADE_MESSAGE))
				.setPositiveButton(
					getString(R.string.confirm_title),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openMarket();
						}
					})
				.setNegativeButton(
					getString(R.string.cancel_title),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SetStorageSetting();
					  	}
					}).show();
		}
		else if (resultCode != LoginResult.SUCCESS.ordinal() ) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.warning_title))
				.setMessage(getString(R.string.AUTH_REQUIRED_MESSAGE))
				.setPositiveButton(
					getString(R.string.close_title),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					  }
					})
				.setNegativeButton(
					getString(R.string.RETRY_MEMBER_LOGIN),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							navigateAfterLogin(false);
					  }
					}).show();
		}
		// Raised whichever branch ran, including when no dialog was shown.
		errorCount++;
	}
	
	/**
	 * The positive button only dismisses the dialog. The negative one opens the retry page with
	 * request code 0, which onActivityResult does not act on because it handles only 4096 and 2.
	 */
	private void MemberRegisterMessage(String message) {
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.confirm_title))
			.setMessage(message)
			.setPositiveButton(
				getString(R.string.confirm_title),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					  }
			})
			.setNegativeButton(
				getString(R.string.RETRY_MEMBER_REGISTER),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    Intent intent = new Intent(SkipLoginActivity.this, RetryMemberRequestPage.class);
						intent.putExtra("Nickname", CommonVariables.m_szNickName);
						startActivityForResult(intent, 0);
					  }
				}).show();
	}
	
	/**
	 * Persists the login flags. When the checkbox or the stored autoLogin is on, the ID and
	 * password flags are switched on in memory and in preferences. Otherwise the stored nick and
	 * password are removed for whichever flag is off. Then autoLogin is synced to the checkbox,
	 * and a non-empty REST URL is saved only when it differs from the built-in rest_url. commit
	 * writes synchronously.
	 */
	private void SetStorageSetting() {
		SharedPreferences sharedPreferences = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
		// The stored autoLogin is read before it is updated below, so its old value still counts
		// in this test.
		if (autoLoginCheckBox.isChecked() || globalvariable.autoLogin) {
			if (!globalvariable.idCheck) {
				globalvariable.idCheck = true;
				editor.putBoolean("IDCheck", true);
			}
			if (!globalvariable.passwordCheck) {
				globalvariable.passwordCheck = true;
				editor.putBoolean("PasswordCheck", true);
			}
		}
		else {
			if (!globalvariable.idCheck) {
				editor.remove("Nick");
				editor.remove("IDCheck");
			}
			if (!globalvariable.passwordCheck) {
				editor.remove("PasswordCheck");
				editor.remove("Password");
			}
		}
		if (globalvariable.autoLogin != autoLoginCheckBox.isChecked()) {
			globalvariable.autoLogin = autoLoginCheckBox.isChecked();
			editor.putBoolean("AutoLogin", globalvariable.autoLogin);
		}

		if (!StringUtils.isEmpty(globalvariable.m_szRestUrl)) {
        	if (globalvariable.m_szRestUrl.compareTo(getString(R.string.rest_url)) != 0) {
        		editor.putString("RestUrl", globalvariable.m_szRestUrl);
        	}
        }
		editor.commit();
	}

	/**
	 * Returns the auth record's masterOption, or SyncConstants.zeroValue when no record is stored.
	 */
	private int getAuthType() {
		int nAuthType = SyncConstants.zeroValue;
		
		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
		AuthRecord authResult = globalvariable.authRecord;
		if (authResult != null) {
			nAuthType = authResult.masterOption;
		}
		return nAuthType;
	}
	
	/**
	 * Compares the installed versionCode with the server's version string. Equal strings return at
	 * once. Otherwise both are parsed as floats, so "12" against "13" gives 12.0 < 13.0 and goes
	 * on to the timing check. A non-numeric string throws NumberFormatException, which this catch
	 * does not handle.
	 */
	private void checkVersion(String szServerVersion) {
		if (StringUtils.isEmpty(szServerVersion)) {
			return;
		}

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String szVersion = String.valueOf(packageInfo.versionCode);
			if (StringUtils.isEmpty(szVersion)) {
				return;
			}
			if (szVersion.compareTo(szServerVersion) == 0) {
				return;
			}
			
			float botVersionNum = Float.parseFloat(szVersion);
			float topVersionNum = Float.parseFloat(szServerVersion);
			Log.d("********", String.format("VERSION %s %s -> %f %f", szVersion, szServerVersion, botVersionNum, topVersionNum));
			
			if (botVersionNum >= topVersionNum) {
				return;
			}
 
			SharedPreferences sharedPreferences = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
			
			long dtLastCheck = sharedPreferences.getLong("lastUpdateTime", 0);
			// 60*60*1000*12 = 43,200,000 ms, which is 12 hours.
			long dtInterval = 60*60*1000*12;
			long dtCurrent = System.currentTimeMillis();
			
			// prompt for an upgrade at most once every 12 hours
			if (dtLastCheck + dtInterval < dtCurrent) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong("lastUpdateTime", dtCurrent);
				editor.commit();
				// On the first check the stored time is 0, so only the time is recorded and
				// skipUpgradeAllowed stays true. The prompt first appears on a check made more
				// than 12 hours later.
				if (dtLastCheck > 0) {
					skipUpgradeAllowed = false;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * what = -1 falls into the handler's default branch, which navigates as a successful login.
	 */
	public void sendLoginMessage()
	{
		Message m = messageHandler.obtainMessage();
		m.what = -1;
		messageHandler.sendMessage(m);
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the activity.
	 * what 0 navigates only while upgrades may be skipped, 1 does nothing, 2 carries a ServiceInfo
	 * for the version check, and any negative value navigates.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 0:
					if (!skipUpgradeAllowed)
						break;
					navigateAfterLogin(true);
					break;

				case 1:
					break;
					
				case 2:
					ServiceInfo notice = (ServiceInfo)msg.obj;
					onVersionCheck(notice);
					break;

				default:
					if (msg.what < 0)
						navigateAfterLogin(true);
					break;
			}
		}
	};
	
	/**
	 * checkVersion runs first because it may clear skipUpgradeAllowed. When it is cleared, the
	 * dialog offers the store page or continuing through sendLoginMessage; when it is not, nothing
	 * happens here.
	 */
	private void onVersionCheck(ServiceInfo notice) {
    	Log.d("..........",
                String.format("VERSION CHECK: %s",
                notice.szVersion));

		checkVersion(notice.szVersion);
		if (!skipUpgradeAllowed) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_title)
				.setMessage(R.string.UPGRADE_MESSAGE)
				.setPositiveButton(R.string.confirm_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							openMarket();
						}
					})
				.setNegativeButton(R.string.cancel_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendLoginMessage();
						}
					}).show();
    	}
    }
	
	/**
	 * Clears authenticated so a record left over from an earlier attempt cannot enable the upgrade
	 * dialog. It then configures the login control with the stored REST URL and starts the login.
	 * The login button passes false and initLogin passes true.
	 */
	private void requestLogin(boolean confirm) {
		CommonVariables globalvariable = (GlobalVelrirel) getApplicationContext();
		authenticated = false;

		Log.d("...........", String.format("RESTURL (%s %s) %s",
				"Service",
				CommonVariables.DEFAULT_SERVICENAME,
				globalvariable.m_szRestUrl));
		
		loginControl.setup(globalvariable.m_szRestUrl,
				"Service",
				CommonVariables.DEFAULT_SERVICENAME, loginListener, false);
		loginControl.confirmLogin(confirm);
	}

	/**
	 * Reloads stored settings, then decides whether login can start. It tries the stored autoLogin
	 * flag, then canAutoLogin, then hasStoredAccount. A login request is sent only when one of
	 * these holds and isAutoLoginEnabled is also true.
	 */
	private void initLogin() {
		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
		globalvariable.GetStorageSetting();

		Log.d("................", String.format("2.....LoginInitial %s", CommonVariables.m_szNickName));
		boolean canLogin = globalvariable.autoLogin;
		
		if (!canLogin) {
			canLogin = loginControl.canAutoLogin();
			Log.d("................", String.format("1.....NICKNAME %s %s", CommonVariables.m_szNickName, canLogin?"true":"false"));
			if (!canLogin) {
				canLogin = loginControl.hasStoredAccount();
			}
		}

		Log.d("................", String.format("2.....NICKNAME %s %s (%s)", CommonVariables.m_szNickName, canLogin?"true":"false",
				!loginControl.isAutoLoginEnabled()?"false":"true"));
		
		// The checkbox mirrors the stored flag, although onCreate hides it.
		autoLoginCheckBox.setChecked(globalvariable.autoLogin);
		
		if( canLogin && loginControl.isAutoLoginEnabled() ) {
			requestLogin(canLogin);
		}
		else if (!(rememberLogin)) {
			showDelayedLogin();
		}
		else {
			showLoginView(true);
		}
	}
	
	/**
	 * Shows progress and, 1000 ms later, navigates as not logged in. The runnable is posted on the
	 * current handler, so onDestroy drops it if it has not yet run.
	 */
	private void showDelayedLogin() {
		progressBar.setVisibility(View.VISIBLE);
		
        handler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		navigateAfterLogin(false);
        	}
        }, 1000);      
	}

	/**
	 * On failure with rememberLogin set, it clears the record, deletes the nick's .dat file (nick
	 * "abc" gives "abc.dat") and finishes without starting another screen. On failure otherwise,
	 * it clears the record and continues. On success, it stores the existing record again.
	 */
	private void navigateAfterLogin(boolean bLoginSuccess) {
		Log.d("......", String.format("LoginSuccess : %s %s", bLoginSuccess?"true":"false", rememberLogin?"true":"false"));
		
		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
		
		if (!(bLoginSuccess)) {
			if (rememberLogin) {
				globalvariable.applyNickName(CommonVariables.m_szNickName);
				globalvariable.setAuthRecord( null, false );
				CommonVariables.deleteFilename(GlobalVelrirel.getStorageFilename(String.format("%s.dat", CommonVariables.m_szNickName)), false);
				finish();
				return;
			} else {
				globalvariable.setAuthRecord( null, false );
			}
		}
		else {
			Log.d("......", String.format("LoginSuccess : %s %s",
					globalvariable.getAuthRecord().host, CommonVariables.m_szNickName));
			globalvariable.setAuthRecord( globalvariable.getAuthRecord(), false );
		}
		
		progressBar.setVisibility(View.INVISIBLE);

        // Create the Intent to start the main activity,
        // and then finish the login activity.
		if (globalvariable.authRecord != null) {
	        AuthRecord authResult = globalvariable.authRecord;
	        // When a record exists and lists no services, a default service is added so the record
	        // carries at least one.
	        authResult.setFallback(CommonVariables.DEFAULT_SERVICENAME, 0);
	        if (globalvariable.getAuthRecord().services.size() == 0) {
	        	globalvariable.getAuthRecord().services.add(buildDefaultService());
	        }
		}
        
		Log.d("......", String.format("AsyncNavigate : %s %d", globalvariable.isAsyncEnabled()?"true":"false", globalvariable.m_dtAsyncNavigate.getTime()));
        Intent intent = null;
        // The splash screen is chosen only when async is enabled and m_dtAsyncNavigate is still at
        // time 0; otherwise the main screen opens.
        if (globalvariable.isAsyncEnabled() && globalvariable.m_dtAsyncNavigate.getTime() == 0)
        	intent = new Intent(SkipLoginActivity.this, AsyncSplashActivity.class);
        else
        	intent = new Intent(SkipLoginActivity.this, StoryRecorderMainActivity.class);
		startActivity(intent);
        // The pending finish on the old handler is cancelled, then a new handler finishes this
        // screen 100 ms after the next one has been started.
        if (handler != null) {
        	handler.removeCallbacks(finishRunnable);
        }
		handler = new Handler();
		handler.postDelayed(finishRunnable, 100);
	}
	
	private void openMarket() {
		progressBar.setVisibility(View.INVISIBLE);
		// A market: URI with this package name opens the app's store page.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}
	
	private void finishActivity() {
		finish();
	}
	
	/**
	 * Builds a service named DEFAULT_SERVICENAME with all numeric fields at 0, URLs from the
	 * trace_url and home_url resources, and version "1.0".
	 */
	private ServiceRecord buildDefaultService() {
		ServiceRecord service = new ServiceRecord();
		service.serviceName = CommonVariables.DEFAULT_SERVICENAME;
		service.serviceType = 0;
		service.serviceOption = 0;
		service.serviceAssign = 0;
		service.organizeId = 0;
		service.pushStatus = 0;
		service.restUrl = getString( R.string.trace_url );
		service.htmlUrl = getString(R.string.home_url);
		service.version = "1.0";
		
		return service;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		Log.d("........", String.format("onActivityResult SkipLogin %d %d -> %d %d", resultCode, RESULT_OK, requestCode, 4096));
		
		if( resultCode == RESULT_OK ) {
			if( requestCode == 4096 ) {
				Log.d("........", String.format("onActivityResult SkipLogin.. %d %d -> %d %d", resultCode, RESULT_OK, requestCode, 4096));
				finish();
			}
			else if( requestCode == 2 ) {
				if (data != null) {
					int nResult = data.getIntExtra("ResultStatus", 0);
					Log.d("---------------", String.format("finishResult onActivityResult %d", nResult));

					if (nResult > 0) {
						ErrorLoginInit(nResult);
					}
				}
			}
		}
	}

    
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.with_login_view_layout);
		
		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();

		globalvariable.prepareStorage();
    	
        globalvariable.GetStorageSetting();

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
     
		mainTableLayout = (TableLayout)findViewById( R.id.maintablelayout );
		mainTableLayout.setVisibility(View.INVISIBLE);
		
		progressBar = (ScreenLockProgressBar)findViewById( R.id.progress );
		progressBar.setVisibility(View.INVISIBLE);
		
		Log.d("............", String.format("FULLNAME LOGIN INITIAL %s -> %s", globalvariable.m_szFullName, CommonVariables.m_szNickName));
		loginControl = (AuthLoginControl)findViewById( R.id.login_control );
		loginControl.resetLogin(BasicApplication.DEFAULT_PREFERENCE_NAME);
		
		autoLoginCheckBox = (CheckBox)findViewById( R.id.auto_checkbox );
		autoLoginCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetStorageSetting();
			}
		});
		autoLoginCheckBox.setVisibility(View.GONE);
        
		loginButton = (Button)findViewById( R.id.login_button );
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLogin(false);
			}
		});
		
		forgotButton = (Button)findViewById( R.id.forgot_button );
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SkipLoginActivity.this, RetryMemberRequestPage.class);
				intent.putExtra("Nickname", loginControl.getLoginNick());
				startActivityForResult(intent, 2);
			}
		});
		
		loginLaterButton = (Button)findViewById( R.id.login_later_button );
		loginLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateAfterLogin(false);
			}
		});
		loginLaterButton.setVisibility(View.GONE);
		
		infoButton = (ImageButton)findViewById( R.id.information_button );
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent( SkipLoginActivity.this, AboutActivity.class ));
			}
		});
		
		registerButton = (Button)findViewById( R.id.register_button );
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SkipLoginActivity.this, RegisterPage.class), 2);
			}
		});
		registerButton.setVisibility(View.INVISIBLE);

		companyText = (TextView)findViewById( R.id.company_text );
		companyText.setText(getString(R.string.descript_label));
		
		Log.d("............", String.format("FULLNAME LOGIN INITIAL %s -> %s", globalvariable.m_szFullName, CommonVariables.m_szNickName));
        
		// A positive SHARE_TYPE extra and its SHARE_DATA are copied to the application for later
		// screens.
		int nShareType = getIntent().getIntExtra("SHARE_TYPE", 0);
		if (nShareType > 0) {
			globalvariable.shareType = nShareType;
			globalvariable.shareData = getIntent().getStringExtra("SHARE_DATA");
		}
		
		finishRunnable = new Runnable() {
			@Override
			public void run() {
				finishActivity();
			}
		};
		
		loginInitRunnable = new Runnable() {
			@Override
			public void run() {
				initLogin();
			}
		};
		
		handler = new Handler();
		// initLogin runs about 100 ms after onCreate returns, on the same handler that onDestroy
		// clears.
		handler.postDelayed(loginInitRunnable, 100);
	}

	@Override
	public void onDestroy() {
		if( loginControl != null ) {
			loginControl.cancelAndDetach();
		}
		
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		
		if( pendingRequest != null )
		{
			pendingRequest.RestInterrupt();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( loginControl == null ) {
			return;
		}
		
		GlobalVelrirel globalvariable = (GlobalVelrirel) getApplicationContext();
		
		if (globalvariable.loginSettingsChanged) {
			loginControl.setup(globalvariable.m_szRestUrl, "Service",
					CommonVariables.DEFAULT_SERVICENAME, loginListener, true);
        	loginControl.resetLogin(BasicApplication.DEFAULT_PREFERENCE_NAME);
        	globalvariable.loginSettingsChanged = false;
        }

		if (globalvariable.authRecord != null)
        {
			int nAssign = globalvariable.authRecord.assign;
			if (nAssign == AssignStatus.ASSIGN.ordinal())
			{
			}
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * ErrorLoginInit compares result codes with these ordinals, SUCCESS being 0 and LOCKED_ITEM 7,
	 * so reordering the constants changes which message each code shows.
	 */
	public enum LoginResult {
		SUCCESS,
		INVALID_DESTINATIONID,
		INVALID_PASSWORD,
		INVALID_REQUEST,
		INVALID_PROHIBIT,
		INVALID_REJECT,
		INVALID_LICENSE,
		LOCKED_ITEM
	}
}
