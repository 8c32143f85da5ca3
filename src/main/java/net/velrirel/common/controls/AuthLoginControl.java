/*
 * A login form view that checks a nick and password against a server through an AuthSyncClient,
 * and remembers the account in SharedPreferences and in a per-nick .dat file. After setup,
 * confirmLogin either posts a new authentication or, for a saved member whose file exists, replays
 * that file through loginLocalAccount. Results come back as Handler messages. authHandler turns
 * them into listener.connectStatus calls and, for a record, into loginRecord and saved settings.
 * masterHandler does the same for the second connection that startMasterLogin opens, and merges
 * its tokens into the stored file. The preferences file is named by appName when set, else by the
 * application label, and the values loaded from it drive the auto-login checks.
 */
package net.velrirel.common.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.transfer.ViewIds;
import app.util.CustomBase64;
import net.velrirel.story.recorder.R;
import app.util.RequestType;
import app.util.StringUtils;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.auth.AuthRecord;
import app.auth.AuthSyncClient;
import app.auth.PrivilegeLevel;
import app.auth.AssignStatus;
import app.auth.ServiceRecord;
import activesync.folder.SyncStates;
import net.velrirel.framework.BasicApplication;

/**
 * Holds both connections, their two handlers and the login state they share. The handlers are
 * built at construction with no Looper argument, so their callbacks run on the thread that created
 * the view.
 */
public class AuthLoginControl extends LinearLayout {

	/**
	 * Primary client. startAuthLogin recreates it, canAutoLogin and hasStoredAccount create it
	 * lazily, and both handlers use it to delete storageFile.
	 */
	private AuthSyncClient authConnection;
	/**
	 * Second client, created by startMasterLogin against a service's restUrl; its messages go to
	 * masterHandler.
	 */
	private AuthSyncClient masterConnection;
	/**
	 * Created in loginLocalAccount on the calling thread; the background waiting thread posts
	 * counter increments to it.
	 */
	private Handler uiHandler;

	private String serverUrl;
	
	private String serverPath;
	private String connectParam;

	private SyncListener listener;
	private EditText nickEdit;
	private EditText passwordEdit;
	
	/**
	 * Its ordinal is passed to setAuthenticationType on both clients.
	 */
	private AutoLoginType authType;
	/**
	 * Status of the last record seen by authHandler; only status 1 leads to handleResponseRecord.
	 */
	private int status;
	/**
	 * Response code of whichever client last finished; it is sent as the second argument of
	 * connectStatus.
	 */
	private int responseCode;

	/**
	 * Lower-cased nick, taken from the form or from the stored Nick key; it also names the
	 * per-nick storage file.
	 */
	private String nick;
	/**
	 * Plain text, after the stored Password key is decoded with CustomBase64.
	 */
	private String password;
	private long memberId;
	private int privilegeType;
	private int organization;
	/**
	 * Read from IDCheck with a default of true; resetLogin fills the nick field only when it is
	 * set.
	 */
	private boolean idCheck;
	/**
	 * Read from PasswordCheck with a default of true; it decides whether saveLoginSettings writes
	 * the password or removes it.
	 */
	private boolean passwordCheck;
	/**
	 * Cached result of isAutoLoginEnabled, set by resetLogin and loginLocalAccount.
	 */
	private boolean localLoginReady;

	/**
	 * Record from the last successful login. It stays null until handleResponseRecord runs, and
	 * isLoggedInAs and requiresMasterLogin treat null as not logged in.
	 */
	private AuthRecord loginRecord;
	private String driverToken;
	private String licenceToken;
	/**
	 * Used by confirmLogin in place of an empty or invalid password.
	 */
	private String token;
	/**
	 * AssignStatus ordinal; only ASSIGN enables the file check in canAutoLogin and the member
	 * fields in saveLoginSettings.
	 */
	private int assign;
	private int imageSync;
	
	/**
	 * File that holds the saved login result; both handlers delete it on failure.
	 */
	private String storageFile;
	
	/**
	 * With retryCount starting at 0, the waiting thread in loginLocalAccount keeps looping until
	 * retryCount reaches 6.
	 */
	private int maxRetries;
	private int retryCount;
	/**
	 * Set from the handlerMode argument of setup; it selects the delayed path in
	 * loginLocalAccount.
	 */
	private boolean waitForHandler;

	/**
	 * Name of the SharedPreferences file when non-empty; otherwise the application label is used.
	 */
	private String appName;
	/**
	 * Set true when startMasterLogin begins and cleared only by startAuthLogin, so repeated master
	 * logins are skipped until then.
	 */
	private boolean masterConnected;

	/**
	 * Handles messages from masterConnection. what 0 reads the response code and reports the
	 * outcome, 1 forwards connectStatus 1, 2 carries a SyncRecord, and any negative value deletes
	 * storageFile and reports -2.
	 */
	Handler masterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.d("...........", String.format("MERGE HANDLER: %d", msg.what));

			switch (msg.what) {
			case 0:
				if (AuthLoginControl.this.listener != null) {

					responseCode = masterConnection.GetResponseCode();
					Log.d("...........", String.format("MERGE HANDLER: %s %d", (masterConnected ? "true" : "false"), responseCode));
					
					// Success needs a master login in progress and a 2xx code. For example, 204
					// with masterConnected set gives connectStatus(0, 204), while 401 gives (-2,
					// 401).
					if (masterConnected && responseCode >= 200 && responseCode < 300) {
						AuthLoginControl.this.listener.connectStatus(0, responseCode);
					} else {
						if (masterConnected) {
							listener.connectStatus(-2, responseCode);										
						} else {
							listener.connectStatus(-1, responseCode);															
						}

						// Every failure here removes the stored file, so a later saving login
						// finds no file and goes to the network. The delete goes through
						// authConnection, not masterConnection.
						authConnection.FileDelete(storageFile);										
					}
				}
				break;
			case 1:
				if (AuthLoginControl.this.listener != null) {
					AuthLoginControl.this.listener.connectStatus(1, responseCode);
				}
				break;
			case 2:
				SyncRecord result = (SyncRecord) msg.obj;
				// A local variable here, unlike in authHandler, which writes the status field.
				int status = result.m_key.status;

				// Only records with status 1 are merged; other records are dropped without
				// notifying the listener.
				if (status == 1) {
					handleMergeRecord((SyncRecord) msg.obj);
				}
				break;
			default:
			
				// Non-negative values other than 0, 1 and 2 are ignored.
				if (msg.what < 0) {

					Log.d("...........", String.format("MERGE AUTHLOGIN DELETE: %s", storageFile));

					authConnection.FileDelete(storageFile);

					if (listener != null) {
						listener.connectStatus(-2, responseCode);
					}
				}
				break;
			}
		}
	};

	/**
	 * Handles messages from authConnection, for both network logins and local file replays, with
	 * the same message values as masterHandler.
	 */
	Handler authHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.d("...........", String.format("AUTHLOGIN HANDLER: %d", msg.what));

			switch (msg.what) {
			case 0:
				if (AuthLoginControl.this.listener != null) {

					responseCode = authConnection.GetResponseCode();

					// Hides the soft keyboard once the request completes, whatever the result.
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					
					Log.d("...........", String.format("AUTHLOGIN RESPONSECODE: %d", responseCode));
					
					// For example, 200 gives connectStatus(0, 200); 403 gives (-2, 403) and
					// deletes the per-nick file.
					if (responseCode >= 200 && responseCode < 300) {
						AuthLoginControl.this.listener.connectStatus(0, responseCode);
					} else {
						listener.connectStatus(-2, responseCode);										
						// Guarded so FileDelete is never called with an empty name.
						if (!StringUtils.isEmpty(storageFile)) {
							authConnection.FileDelete(storageFile);														
						}					
					}			
				}
				break;
			case 1:
				Log.d("...........", String.format("AUTHLOGIN START: %d", responseCode));
				if (AuthLoginControl.this.listener != null) {
					AuthLoginControl.this.listener.connectStatus(1, responseCode);
				}
				break;
			case 2:
				SyncRecord result = (SyncRecord) msg.obj;
				// Writes the status field, so it keeps the last record's status after the message
				// is handled.
				status = result.m_key.status;

				Log.d(".........", String.format("AUTHLOGIN ResponseRecord STATUS: %d", status));
				
				if (status == 1) {
					handleResponseRecord((SyncRecord) msg.obj);
				}
				break;
			default:
				if (msg.what < 0) {

					Log.d("...........", String.format("AUTHLOGIN DELETE: %s", storageFile));
					
					if (!StringUtils.isEmpty(storageFile)) {
						authConnection.FileDelete(storageFile);
					}
					
					if (listener != null) {
						listener.connectStatus(-2, responseCode);																
					}
				}
				break;
			}
		}
	};

	/**
	 * Sets the defaults, then initView inflates the layout. Stored settings are not read here;
	 * resetLogin or getLoginRecord loads them.
	 */
	public AuthLoginControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		status = 0;
		responseCode = 0;
		idCheck = false;
		passwordCheck = false;
		localLoginReady = false;
		authType = AutoLoginType.AUTO_LOGIN_DEFAULT;
		// Default name until startAuthLogin replaces it with the per-nick file from
		// BasicApplication.getStorageFilename.
		storageFile = "_authentication_filename.dat";
		
		maxRetries = 5;
		retryCount = 0;
		waitForHandler = false;
		
		appName = null;
		masterConnected = false;
		
		initView();
	}
	
	/**
	 * Used as the SharedPreferences name whenever appName is empty.
	 */
	private String getApplicationLabel(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	/**
	 * Reads every remembered field from the preferences file. The password is overwritten only
	 * when a stored value exists, so a caller that wants no stale password must clear it first, as
	 * resetLogin does.
	 */
	private void loadStoredSettings() {

		Context context = getContext();
		String name;
		if (StringUtils.isEmpty(appName)) {
			name = getApplicationLabel(context);
		} else {
			name = appName;
		}

		Log.d("...........", String.format("APPLCATION NAME %s (%s)(%s)", name, getApplicationLabel(context), this.appName));

		SharedPreferences settings = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);

		nick = settings.getString("Nick", null);

		String szPassword = settings.getString("Password", null);
		if (!StringUtils.isEmpty(szPassword)) {
			CustomBase64 b64 = new CustomBase64();
			this.password = b64.decode(szPassword);
		}
		
		memberId = settings.getLong("MemberID", 0L);

		// Missing keys fall back to the same values clearStoredSettings puts in memory: GENERAL
		// privilege, organization 0, REQUEST assign and ImageSync 0.
		privilegeType = settings.getInt("PrivilegeType", PrivilegeLevel.GENERAL.ordinal());
		organization = settings.getInt("Organization", 0);
		assign = settings.getInt("Assign", AssignStatus.REQUEST.ordinal());		
		imageSync = settings.getInt("ImageSync", 0);
		
		this.idCheck = settings.getBoolean("IDCheck", true);
		this.passwordCheck = settings.getBoolean("PasswordCheck", true);

		Log.d("..........", String.format("NICKNAME AUTOLOGIN : (%d) %d %d", memberId, assign, AssignStatus.ASSIGN.ordinal()));
	}

	/**
	 * Replays a saved login. It reports connectStatus(1, 0), then has authConnection read
	 * storageFile with RESPONSE_STATUS, and the results reach authHandler just as a network reply
	 * would.
	 */
	private void loginLocalAccount() {

		this.localLoginReady = this.isAutoLoginEnabled();
				
		Log.d("................", String.format("0.....LocalAccountLogin %s %s %s", nick, (localLoginReady ? "true" : "false"), (passwordCheck ? "true" : "false")));
		
		// The no-argument Handler uses the calling thread's Looper, so the posted increments run
		// only as that Looper processes them.
		this.uiHandler = new Handler();
		
		if (listener != null) {
			this.listener.connectStatus(1, 0);
		}

		Log.d("................", String.format("0.....LocalAccountLogin %s %s %s", nick, (this.waitForHandler ? "true" : "false"), (!passwordCheck ? "false" : "true")));
		
		// Without handler mode the file is read straight away; with it, a background thread waits
		// first.
		if (!this.waitForHandler) {
			authConnection.logRowKey(this.nick);
			authConnection.FileReader(storageFile, RequestType.RESPONSE_STATUS);				
		} else {
			// Each pass sleeps 100 ms and posts one increment, so the loop ends after at least six
			// passes, about 600 ms, and later if the Looper is slow to run the posts.
			new Thread(new Runnable() {

				public void run() {

					try {
						// wait until the UI handler has counted past maxRetries
						while (maxRetries >= retryCount) {

							Thread.sleep(100);

							uiHandler.post(new Runnable() {

								public void run() {
									retryCount = retryCount + 1;
								}
							});
						}

						// logRowKey and FileReader then run on this background thread rather than
						// the UI thread.
						authConnection.logRowKey(nick);
						authConnection.FileReader(storageFile, RequestType.RESPONSE_STATUS);
					} catch (Exception err) {

					}
				}

			}).start();
		}
	}
	
	/**
	 * Writes the member fields from loginRecord without comparing them, unlike saveLoginSettings,
	 * and leaves Nick and Password untouched.
	 */
	private void saveMergeSettings() {
		Context context = getContext();
		String name;
		if (StringUtils.isEmpty(appName)) {
			name = getApplicationLabel(context);
		} else {
			name = appName;
		}

		SharedPreferences settings = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		Log.d("....", String.format("PASSWORD MergeStorageSetting : %d %d", loginRecord.assign, loginRecord.memberId));
		
		editor.putLong("MemberID", loginRecord.memberId);
		editor.putInt("PrivilegeType", loginRecord.privilege);
		editor.putInt("Organization", loginRecord.organization);
		editor.putInt("Assign", loginRecord.assign);
		editor.putInt("ImageSync", loginRecord.imageSync);
		
		Log.d("................", String.format("0.....MergeStorageSetting %s %s %s -> (%d %d)", nick, (idCheck ? "true" : "false"), (!passwordCheck ? "false" : "true"), assign, loginRecord.assign));

		
		// commit writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}		
	
	/**
	 * Merges a master-login record into loginRecord, and only when it carries both driverToken and
	 * licenceToken. It then patches the saved stream, persists settings and notifies the listener.
	 * It needs loginRecord to be set and returns true only on a merge; masterHandler ignores the
	 * result.
	 */
	private boolean handleMergeRecord(SyncRecord response) {
		AuthRecord loginInfo = (AuthRecord) response;
		
		boolean nResponse = false;

		Log.d("...........", String.format("ResponseMergeRecord : %s", StringUtils.isEmpty(loginInfo.driverToken) ? "empty" : "set"));
		Log.d("...........", String.format("ResponseMergeRecord szPushToken : %s", StringUtils.isEmpty(loginInfo.pushToken) ? "empty" : "set"));
		Log.d("...........",	String.format("ResponseMergeRecord : %d %d", loginInfo.assign, loginInfo.memberId));
												
		if (!StringUtils.isEmpty(loginInfo.driverToken) && !StringUtils.isEmpty(loginInfo.licenceToken)) {
			loginRecord.assign = loginInfo.assign;
			loginRecord.memberId = loginInfo.memberId;
			loginRecord.accountName = loginInfo.accountName;
			
			loginRecord.driverToken = loginInfo.driverToken;
			loginRecord.licenceToken = loginInfo.licenceToken;
			// Service name and type come from the primary authConnection, not from the master
			// connection that produced the record.
			loginRecord.serviceName = this.authConnection.GetServiceName();
			loginRecord.serviceType = this.authConnection.GetServiceType();

			
			
			// Only a positive imageSync replaces the current one, so 0 from the master leaves it
			// unchanged.
			if (loginInfo.imageSync > 0) {
				if (loginRecord.imageSync != loginInfo.imageSync) {
					loginRecord.imageSync = loginInfo.imageSync;
				}				
			}

			if (!StringUtils.isEmpty(loginInfo.pushToken)) {
				loginRecord.pushToken = loginInfo.pushToken;
			}
			
			// The text from authConnection.GetStream() is patched and saved only when it contains
			// '</Services>' after index 0.
			String content = this.authConnection.GetStream();
			if (!StringUtils.isEmpty(content)) {
				int splitPos = content.indexOf("</Services>");

				if (splitPos > 0) {
					StringBuilder saveContent = new StringBuilder(content);
					
					if (!StringUtils.isEmpty(loginRecord.driverToken)) {

						// position right after the opening tag
						int startPos = content.indexOf("<DriverToken>") + 13;
						int endPos = content.indexOf("</DriverToken>");
						
						// 13 is the length of '<DriverToken>'. If the tag is missing, indexOf
						// gives -1, so startPos is 12 and endPos is -1, and the else branch
						// inserts a new element before '</Services>'. For example,
						// 'x<DriverToken>old</DriverToken>' gives startPos 14 and endPos 17, and
						// 'old' is replaced.
						if (startPos > 0 && endPos > startPos) {
							saveContent.replace(startPos, endPos, loginRecord.driverToken);
						} else {
							if (splitPos > 0) {
								saveContent.insert(
										splitPos,
										String.format("<DriverToken>%s</DriverToken>",
												loginRecord.driverToken));

							}
						}
					}

					if (!StringUtils.isEmpty(loginRecord.licenceToken)) {

						// position right after the opening tag
						int startPos = content.indexOf("<LicenceToken>") + 14;
						int endPos = content.indexOf("</LicenceToken>");
						
						// Same scheme as the driver token, using 14, the length of
						// '<LicenceToken>'.
						if (startPos > 0 && endPos > startPos) {
							saveContent.replace(startPos, endPos, loginRecord.licenceToken);
						} else {
							if (splitPos > 0) {
								saveContent.insert(splitPos, String.format("<LicenceToken>%s</LicenceToken>", loginRecord.licenceToken));
							}
						}
					}

					if (!StringUtils.isEmpty(loginRecord.pushToken) && splitPos > 0) {
						// insert right after the closing </Services> tag of the updated content
						saveContent.insert(saveContent.indexOf("</Services>") + 11, String.format("<PushToken>%s</PushToken>", loginRecord.pushToken));
					}
					
																										
					Log.d(".....", String.format("MASTER CONTENT -> %s", storageFile));
					Log.d(".....", String.format("MASTER CONTENT -> %d", saveContent.length()));
					
					// The patched text goes back to the same per-nick file that a later local
					// login replays.
					this.authConnection.saveFile(storageFile, saveContent.toString());
										
				}
			}
			
			// The file and the preferences are both updated before the listener receives the
			// merged record.
			saveMergeSettings();

			if (listener != null) {								
				listener.ResponseRecord(loginRecord, 2);
			}

			nResponse = true;
		}

		Log.d("....",
				String.format("ResponseMergeRecord : %d %d", loginRecord.assign,
						loginRecord.memberId));
		return nResponse;

	}

	/**
	 * Handles a successful primary login. It keeps the result of copy() as loginRecord, persists
	 * settings, refreshes the member fields, and attaches the form's nick and password before
	 * passing the record to the listener with code 2.
	 */
	private void handleResponseRecord(SyncRecord response) {

		loginRecord = ((AuthRecord) response).copy();		
		Log.d(".........", String.format("AUTHLOGIN ResponseRecord : (%d)", loginRecord.services.size()));
		loginRecord.countPushServices();
		
		Log.d(".........", String.format("AUTHLOGIN ResponseRecord : (%d)(%s)", loginRecord.memberId, loginRecord.endpoint));
		
		// Runs before memberId, organization and privilegeType are updated below, so
		// saveLoginSettings compares the new record with the previous values and writes only what
		// changed.
		saveLoginSettings();
		
		memberId = loginRecord.memberId;
		organization = loginRecord.organization;
		privilegeType = loginRecord.privilege;
										
		// Nick and password come from the form, including on a replayed local login, so those
		// fields must hold what resetLogin or setNick put there.
		this.nick = nickEdit.getText().toString().toLowerCase();			
		this.password = passwordEdit.getText().toString(); 

		loginRecord.setHost(nick);
		loginRecord.setPassword(password);
		
		if (listener != null) {
			listener.ResponseRecord(loginRecord, 2);
		}
	}
	
	/**
	 * Saves the typed nick and password and the record's member data to the preferences file,
	 * changing only the keys whose values differ from those held in memory.
	 */
	private void saveLoginSettings() {
		Context context = getContext();
		String name;
		if (StringUtils.isEmpty(appName)) {
			name = getApplicationLabel(context);
		} else {
			name = appName;
		}

		SharedPreferences settings = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		String szNick = nickEdit.getText().toString().toLowerCase();
		String szPassword = passwordEdit.getText().toString(); 
		
		if (!StringUtils.isEmpty(szNick)) {
			if (StringUtils.isEmpty(nick)
					|| szNick.compareTo(nick) != 0) {
				editor.putString("Nick", szNick);
			}
		}

		Log.d("....", String.format("PASSWORD SetStorageSetting : %s %s", this.passwordCheck ? "TRUE" : "FALSE", szNick));  
								
		// When passwordCheck is off, the saved password is removed. When on, a changed non-empty
		// password is encoded, stored, and also becomes this.password.
		if (passwordCheck) {
			if (!StringUtils.isEmpty(szPassword)) {
				if (StringUtils.isEmpty(this.password) || szPassword.compareTo(this.password) != 0) {
					this.password = szPassword;
					CustomBase64 b64 = new CustomBase64();			
					editor.putString("Password", b64.encode(this.password));
				}
			}		
		} else {
			editor.remove("Password");					
		}
					
		Log.d("....", String.format("PASSWORD SetStorageSetting : %d %d", loginRecord.assign, loginRecord.memberId));
		Log.d("....", String.format("PASSWORD SetStorageSetting : %d %d", organization, loginRecord.organization));
		
		// Member data is kept only for an ASSIGN record. Otherwise MemberID, PrivilegeType and
		// Organization are removed, while Assign and ImageSync are still written when they
		// changed.
		if (loginRecord.assign == AssignStatus.ASSIGN.ordinal()) {
			if (memberId != loginRecord.memberId) {
				editor.putLong("MemberID", loginRecord.memberId);
			}
					
			if (privilegeType != loginRecord.privilege) {
				editor.putInt("PrivilegeType", loginRecord.privilege);
			}

			if (organization != loginRecord.organization) {
				editor.putInt("Organization", loginRecord.organization);
			}

			if (assign != loginRecord.assign) {
				editor.putInt("Assign", loginRecord.assign);
			}
			
			if (imageSync != loginRecord.imageSync) {
				editor.putInt("ImageSync", loginRecord.imageSync);
			}
		} else {
			editor.remove("MemberID");			
			editor.remove("PrivilegeType");			
			editor.remove("Organization");							
			if (assign != loginRecord.assign) {
				editor.putInt("Assign", loginRecord.assign);
			}		
			
			if (imageSync != loginRecord.imageSync) {
				editor.putInt("ImageSync", loginRecord.imageSync);
			}			
		}

		Log.d("................", String.format("0.....SetStorageSetting %s %s %s -> (%d %d)", nick, (idCheck ? "true" : "false"), (!passwordCheck ? "false" : "true"), assign, loginRecord.assign));
						
		editor.commit();
	}

	/**
	 * Inflates the layout into this view and looks up both fields by ViewIds; other methods use
	 * the fields without null checks.
	 */
	protected void initView() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.common_login_control, this, true);

		nickEdit = (EditText) findViewById(ViewIds.nick_edit);
		passwordEdit = (EditText) findViewById(ViewIds.password_edit);
	}

	/**
	 * Checks whether a saved login can be replayed. Without a ready local login, it needs
	 * passwordCheck, an ASSIGN member and an existing per-nick file; otherwise it returns
	 * localLoginReady.
	 */
	public boolean canAutoLogin() {
					
		Log.d("................", String.format("2.....NICKNAME %s %s -> %d %d", localLoginReady ? "true" : "false", this.passwordCheck ? "true" : "false", this.assign, AssignStatus.ASSIGN.ordinal()));
		Log.d("................", String.format("0.....NICKNAME %s %s %s", nick, (idCheck ? "true" : "false"), (!passwordCheck ? "false" : "true")));
						
		if (!localLoginReady && passwordCheck && this.assign == AssignStatus.ASSIGN.ordinal()) {
			// Uses the same name that startAuthLogin builds: the nick plus '.dat', passed through
			// BasicApplication.getStorageFilename.
			String authFile = BasicApplication.getStorageFilename(String.format("%s.dat", this.nick));

			if (this.authConnection == null) {
				this.authConnection = new AuthSyncClient(this.authHandler);
			}
			
			return this.authConnection.FileExist(authFile);
			
		} else {
			return this.localLoginReady;
		}
	}
	
	/**
	 * Interrupts both clients and drops the listener; after this, the handlers' result branches
	 * skip reporting, and authHandler's what-0 branch also skips its delete.
	 */
	public void cancelAndDetach() {
		if (this.authConnection != null) {
			this.authConnection.interrupt();
		}
		
		if (this.masterConnection != null) {
			this.masterConnection.interrupt();
		}

		if (this.listener != null) {
			this.listener  = null;
		}
	}
	
	/**
	 * Resets the in-memory login state to the loadStoredSettings defaults and removes every key
	 * this class stores.
	 */
	public void clearStoredSettings() {		
		// A null loginRecord stays null, so isLoggedInAs and requiresMasterLogin still see no
		// login.
		if (this.loginRecord != null) {
			this.loginRecord  = new AuthRecord();
		}
		
		nick = null;
		password = null;
		memberId = 0;
		privilegeType = PrivilegeLevel.GENERAL.ordinal();
		organization = 0;
		
		assign = AssignStatus.REQUEST.ordinal();		
		imageSync = 0;
		idCheck = true;
		passwordCheck = true;
		
		Context context = getContext();
		String name;
		if (StringUtils.isEmpty(appName)) {
			name = getApplicationLabel(context);
		} else {
			name = appName;
		}

		SharedPreferences settings = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.remove("Nick");
		editor.remove("Password");
		editor.remove("MemberID");
		editor.remove("PrivilegeType");			
		editor.remove("Organization");							
		editor.remove("Assign");		
		editor.remove("ImageSync");
		editor.remove("IDCheck");
		editor.remove("PasswordCheck");		
		
		editor.commit();										
	}
	
	/**
	 * With no login yet, builds a record from stored settings on every call without caching it.
	 * Endpoint and tokens come from fields that the preferences do not fill.
	 */
	public AuthRecord getLoginRecord() {
		
		AuthRecord record = this.loginRecord;
		if (record == null) {
			record = new AuthRecord();
			
			loadStoredSettings();
			
			record.endpoint = this.serverUrl;
			record.driverToken = this.driverToken;
			record.licenceToken = this.licenceToken;
			
			record.memberId = this.memberId;
			record.organization = this.organization;
			record.privilege = this.privilegeType;
			
			record.setHost(this.nick);
			record.setPassword(this.password);
		}
		
		return record;
	}

	public String getLoginDomain() {
		if (StringUtils.isEmpty(this.nick)) {
			// With no nick, the raw field text is returned, neither lower-cased nor split.
			return nickEdit.getText().toString();
		} else {
			String[] vars = this.nick .split("@");

			if (vars.length == 2) {
				return vars[1];
			}
		}
		
		return this.nick;
	}
	
	/**
	 * Prefers the loaded or set nick and falls back to the lower-cased field text.
	 */
	public String getLoginNick() {
		if (StringUtils.isEmpty(this.nick)) {
			return nickEdit.getText().toString().toLowerCase();
		} else {
			return this.nick;
		}
	}

	/**
	 * Like canAutoLogin, but it requires a non-blank nick, ignores assign, and returns false
	 * instead of localLoginReady.
	 */
	public boolean hasStoredAccount() {
		boolean result = false;
		
		if (!localLoginReady && passwordCheck && !StringUtils.isBlank(nick)) {
			String authFile = BasicApplication.getStorageFilename(String.format("%s.dat", nick));

			if (authConnection == null) {
				authConnection = new AuthSyncClient(authHandler);				
			}
			
			result = authConnection.FileExist(authFile);			
		}
		
		return result;
	}
	
	/**
	 * False without a loginRecord; otherwise true only when the resolved service's serviceOption
	 * equals SyncStates.stateReady.
	 */
	public boolean isLoggedInAs(String serviceName) {
		boolean result = true;

		Log.d("................", String.format("0.....GetLoginStatus %s", this.masterConnected ? "true" : "false"));
				
		if (loginRecord == null) {
			result = false;
		} else {
			ServiceRecord service = loginRecord.resolveService(serviceName, loginRecord.organization);

			Log.d("................", String.format("0.....GetLoginStatus %d, %d", service.serviceOption, SyncStates.stateReady));
			
			if (service.serviceOption != SyncStates.stateReady) {
				result = false;
			}			
		}

		return result;
	}	

	/**
	 * True only when idCheck and passwordCheck are set and both nick and password are non-empty,
	 * for example after loadStoredSettings found all four.
	 */
	public boolean isAutoLoginEnabled() {
					
		Log.d("................", String.format("0.....NICKNAME %s %s %s", nick, (idCheck ? "true" : "false"), (!passwordCheck ? "false" : "true")));		
		
		if (idCheck && !StringUtils.isEmpty(nick) && passwordCheck && !StringUtils.isEmpty(password)) {			
						
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true while a master login is in progress or when no login has happened. With a token
	 * missing, a service whose restUrl is a valid web address returns false. Otherwise a ready
	 * service returns false and anything else returns true.
	 */
	public boolean requiresMasterLogin(String serviceName) {

		Log.d("............", String.format("MASTER %s (%s)", serviceName, masterConnected ? "true" : "false"));

		if (masterConnected) {
			return true;
		}
		
		if (loginRecord == null) {

			Log.d("............", String.format("MASTER %s", "NULL"));
						
			return true;			
		} else {			
			Log.d("............", String.format("MASTER %s", StringUtils.isEmpty(loginRecord.driverToken) ? "empty" : "set"));

			if (StringUtils.isEmpty(loginRecord.driverToken) || StringUtils.isEmpty(loginRecord.licenceToken)) {
				Log.d("............", String.format("MASTER %s", StringUtils.isEmpty(loginRecord.licenceToken) ? "empty" : "set"));				
				ServiceRecord service = loginRecord.resolveService(serviceName, loginRecord.organization);
				if (service != null) {
					
					Log.d("............", String.format("MASTER %s", service.restUrl));
					Log.d("............", String.format("MASTER %s", !StringUtils.isValidWebUrl(service.restUrl) ? "false" : "true"));
					
					if (!StringUtils.isEmpty(service.restUrl) && StringUtils.isValidWebUrl(service.restUrl)) {
						return false;
					}
				} 
			}			
		}
		
		if (isLoggedInAs(serviceName)) {
			Log.d("...........", String.format("LocalAccountLogin : %d", 0));
			return false;			
		}

		return true;
	}

	/**
	 * Validates the form and starts the primary login. A nick must be a valid email after
	 * lower-casing.
	 */
	public void confirmLogin(boolean saving) {
		String nick = nickEdit.getText().toString().toLowerCase();

		if (!StringUtils.isEmpty(nick) && StringUtils.isValidEmail(nick)) {
			String password = passwordEdit.getText().toString();
			// An empty or invalid password falls back to token; with no token, connectStatus(-1,
			// 2) is reported and nothing is sent.
			if (StringUtils.isEmpty(password)
					|| !StringUtils.isValidPassword(password)) {
				
				Log.d("................", String.format("LoginConfirm not password -> %s", saving ? "true" : "false"));
				
				if (!StringUtils.isEmpty(this.token)) {
					password = this.token;
				} else {		
					
					Log.d("................", String.format("LoginConfirm not token -> %s", this.token));
					
					if (listener != null) {
						listener.connectStatus(-1, 2);
					}
					
					return;
				}
			}
								
			Log.d("................", String.format("LoginConfirm -> %s %s", nick, (saving ? "true" : "false")));
			
			startAuthLogin(nick, password, saving);
		} else {
			
			Log.d("................", String.format("LoginConfirm nick error -> %s %s", nick, (saving ? "true" : "false")));
			
			// An empty or non-email nick reports connectStatus(-1, 1).
			if (listener != null) {
				listener.connectStatus(-1, 1);
			}
		}
	}

	/**
	 * Switches to the preferences file named appName, reloads it, and fills the form according to
	 * the two check flags.
	 */
	public void resetLogin(String appName) {

		this.appName = appName;
		
		// Cleared first because loadStoredSettings keeps the previous password when none is
		// stored.
		nick = null;
		password = null;
		
		loadStoredSettings();
		
		localLoginReady = this.isAutoLoginEnabled();
										
		if (this.idCheck) {
			nickEdit.setText(nick);
		} else {
			nickEdit.setText(null);
		}
		
		if (this.passwordCheck) {
			passwordEdit.setText(this.password);			
		} else {
			passwordEdit.setText(null);
		}		

		Log.d("..............", String.format("LoginReset NICKNAME [%s] %s [%s]", appName, nick, nickEdit.getText().toString()));
	}
	
	/**
	 * Starts the master login for one service of the current loginRecord, at most once until
	 * startAuthLogin runs again.
	 */
	public void startMasterLogin(String serviceName) {

		Log.d("............", String.format("..MASTER %s", serviceName));
		if (masterConnected) {
			return;
		}

		
		Log.d("............", String.format("..MASTER %s", serviceName));

		// Set before the service lookup, so a later call returns early whether or not a request
		// was started.
		masterConnected = true;
		
		ServiceRecord service = loginRecord.resolveService(serviceName, loginRecord.organization);
		if (service != null) {
			
			Log.d("............", String.format("..MASTER %s", nick));
			Log.d("............", String.format("..MASTER %s", service.restUrl));

			this.masterConnection = new AuthSyncClient(this.masterHandler);
						
			this.masterConnection.logRowKey(nick);					
			this.masterConnection.setAuthenticationType(this.authType.ordinal());			
	    	// Sends the in-memory nick and password, not the form fields, with the same serverPath
	    	// and connectParam as the primary login.
	    	this.masterConnection.SetConnectPoint(service.restUrl, null, nick, password, null, null, this.serverPath, this.connectParam);		
			this.masterConnection.postAuthentication();	    										    	
    	}
	}
	
	/**
	 * Creates a new primary client and per-nick storage file name, then picks between a network
	 * login and a local replay.
	 */
	protected void startAuthLogin(String nick, String password, boolean saving) {

		this.authConnection = new AuthSyncClient(this.authHandler);		
		// Clears the master flag so startMasterLogin can run again after this login.
		this.masterConnected = false;
		
		storageFile = BasicApplication.getStorageFilename(String.format("%s.dat", nick));

		Log.d("......", String.format("AUTHLOGIN : %s (%d) -> %s", (saving ? "true" : "false"), memberId, storageFile));

		// Goes to the network unless saving is requested, a member id is known and the per-nick
		// file exists. For example, saving true with memberId 42 and an existing file replays the
		// file locally.
		if (!saving || memberId <= 0 || !this.authConnection.FileExist(storageFile)) {

			Log.d("......", String.format("AUTHLOGIN : %s", storageFile));
			Log.d("......", String.format("AUTHLOGIN URL : %s", this.serverUrl));

			this.authConnection.SetSaveFile(storageFile);
			this.authConnection.logRowKey(nick);
			this.authConnection.setAuthenticationType(this.authType.ordinal());									
			this.authConnection.SetConnectPoint(serverUrl, null, nick, password, null, null, serverPath, connectParam);		
			this.authConnection.postAuthentication();
		} else {
			loginLocalAccount();			
		}
	}

	
	/**
	 * Overrides the assign value that canAutoLogin checks; a later loadStoredSettings replaces it.
	 */
	public void setMemberAssign(int assign) {
		this.assign = assign;
	}
	
	/**
	 * Must run before confirmLogin. It supplies the endpoint, path and parameter for
	 * SetConnectPoint and the listener for all status reports; handlerMode sends local replays
	 * through the waiting thread.
	 */
	public void setup(String url, String path, String queryName,
			SyncListener listener, boolean handlerMode) {
		serverUrl = url;
		this.listener = listener;

		this.serverPath = path;
		this.connectParam = queryName;

		this.waitForHandler = handlerMode;
	}

	/**
	 * Sets both the form field and the in-memory nick, which getLoginNick, canAutoLogin and
	 * hasStoredAccount then use.
	 */
	public void setNick(String nick) {
		this.nick = nick;
		nickEdit.setText(nick);
	}

}
