/*
 * Registers a member from a full name, an email used as the user ID, a password typed twice and a
 * REST server address. The register button queues a create record on RestDataSync and hands the
 * password to MemberServiceCondition; the save menu item instead posts the contact directly
 * through ContactsSyncer. Replies arrive in mAfterDown: code 1 shows the wait dialog, code 2
 * carries the SyncRecord that sets nDataSync or nStatusResult, and code 0 or any negative code
 * closes the dialog and calls resultMessage. A new or already-registered account stores login
 * preferences, and the page finishes with RESULT_OK.
 */
package net.velrirel.framework.Register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.util.SyncAction;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.service.contact.FolderType;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.HttpDefaultUrlEditor;
import net.velrirel.framework.controls.TitleNormalTextView;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.AboutActivity;
import net.velrirel.story.recorder.R;

public class RegisterPage extends AppCompatActivity {
	private TitleTextEdit fullnameEdit;
	private TitleTextEdit nicknameEdit;
	private TitleTextEdit passwordEdit;
	private TitleTextEdit confirmEdit;
	private TitleTextEdit connectUrlEdit;
	private TitleNormalTextView connectUrlText;
	private Button registerButton;
	private ProgressDialog waitDialog;
	
	/**
	 * Created fresh by each RestRequest and kept so onDestroy can interrupt a request still
	 * running.
	 */
	private ContactsSyncer restConnect;
	
	/**
	 * Outcome of the latest request, set only by a code 2 reply with status 1 or 11; any other
	 * reply leaves SYNC_NONE, which resultMessage shows as a failure.
	 */
	private SyncAction nDataSync = SyncAction.SYNC_NONE;
	/**
	 * Holds the server status only when it is 3, so resultMessage can add the email failure text.
	 */
	private int nStatusResult = 0;
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private final int MEMBER_CONDITION = 1;
	private final int DEFAULTURL_CONDITION = 2;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled child page leaves this page open and unchanged.
		if (resultCode == RESULT_OK)
		{
			// An OK result from the member-condition page means registration finished there, so
			// this page passes RESULT_OK up to its own caller and closes as well.
			if (requestCode == MEMBER_CONDITION) {
				setResult(RESULT_OK, null);				
				finish();
			}
			else if (data != null && requestCode == DEFAULTURL_CONDITION) {
				// The editor returns the chosen address under "Url", and it becomes the app-wide
				// REST master URL.
				String szUrl = data.getStringExtra("Url");
				GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();
				globalApp.setRestMasterUrl(szUrl);

				// The built-in address is shown as empty content, so only a user-chosen address is
				// displayed. For example, a stored URL equal to R.string.rest_url leaves the field
				// showing its hint.
				if (StringUtils.isEqualOrBothEmpty(globalApp.m_szRestUrl, getString(R.string.rest_url)))
					connectUrlText.setContent(null);
				else
					connectUrlText.setContent(globalApp.m_szRestUrl);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_member_register);
		
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setTitle(getString(R.string.REGISTER_TITLE));
    	
    	displayInit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item id 0 is matched in onOptionsItemSelected and opens AboutActivity.
	    menu.add(0, 0, 0, "Infirmation")
	    	.setIcon(R.drawable.gd_action_bar_help)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
	                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    return true;
	}

	@Override   
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		// The up arrow closes the page without calling setResult, so the caller receives
		// RESULT_CANCELED.
		case android.R.id.home:
		    finish();
		    return true;
		// This path registers directly over REST rather than through MemberServiceCondition.
		case R.id.save:
			registerConfirm();
			break;
		default:
			break;
		}	
		// The id-0 and save cases fall through to the superclass, which supplies the return value.
		return super.onOptionsItemSelected(item);
	}		
		
	void registerConfirm()
	{
		// On failure, registerCheck has already shown its warning and focused the field, so
		// nothing more is needed here.
		if (!registerCheck())
			return;
		
		// Closes the soft keyboard before the wait dialog and the result alert appear.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);     
		imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
		
		GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();		
		// The displayed address is stored on the application before RestRequest builds its
		// connection from globalApp.m_szRestUrl.
		globalApp.setRestMasterUrl(connectUrlText.getNormalContext());

		// The nickname field holds the email, which serves both as the login name and as the
		// contact's nickName.
		RestRequest(nicknameEdit.getText(), 
					passwordEdit.getText(), 
					fullnameEdit.getText());
	}
	
	
	/**
	 * Builds the closing alert from the fields that mAfterDown set. SYNC_CREATE and SYNC_RESERVED
	 * both finish the page with RESULT_OK once confirmed; anything else shows an error and keeps
	 * the page open for another attempt.
	 */
	private void resultMessage()
	{
		String szTitle = getString(R.string.confirm_title);
		String szMessage = null;
		String szButton = getString(R.string.confirm_title);
		DialogInterface.OnClickListener dlgListener = null;;
		
		if (nDataSync == SyncAction.SYNC_CREATE) {
			szMessage = getString(R.string.REGISTER_MEMBER_CONFIRM);
			dlgListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK, null);
					finish();
				}
			};
		}
		else if (nDataSync == SyncAction.SYNC_RESERVED) {
			szMessage = getString(R.string.REGISTER_MEMBER_ALREADY);
			dlgListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK, null);
					finish();
				}
			};
		}
		else {
			szTitle = getString(R.string.error_title);
			szMessage = getString(R.string.MEMBER_REGISTER_FAILED);
			// Status 3 leaves nDataSync at SYNC_NONE, so it always arrives in this branch. For
			// example, status 3 shows the failure text followed by the email failure text.
			if (nStatusResult == 3)
				szMessage += getString(R.string.NEED_EMAIL_FAILED);			
		}
		
		new AlertDialog.Builder(this)
			.setTitle(szTitle)
			.setMessage(szMessage)
			.setPositiveButton(szButton, dlgListener).show();
	}					
	
	@Override
	public void onDestroy() {
        // Stops a pending request so it cannot post to mAfterDown after the page is gone.
        if (restConnect != null)
         	restConnect.RestInterrupt();
    	
		super.onDestroy();
	}		
	
	/**
	 * Runs on the thread that created the page. Code 2 only records the outcome, and the closing
	 * code 0 or a negative code displays it, so the result counts only if code 2 arrives before
	 * the close.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				waitDialog.dismiss();
				resultMessage();
				return;

			case 2:
				// Only replies to a create action are read; replies to other actions leave the
				// outcome unchanged.
				if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
					SyncRecord syncRecord = (SyncRecord)msg.obj;
					
					if (syncRecord.m_key.status == 1) {
						// A new account (status 1) and one already registered (status 11) both
						// save the email as the login and turn on auto-login.
						ResetLoginSettings();
						nDataSync = SyncAction.SYNC_CREATE;
					}
					else if (syncRecord.m_key.status == 11) {
						ResetLoginSettings();
						nDataSync = SyncAction.SYNC_RESERVED;
					}
					else if (syncRecord.m_key.status == 3) {
						// Status 3 is kept without touching login settings. Any other status
						// leaves both fields at the values RestRequest reset, which gives a plain
						// failure.
						nStatusResult = syncRecord.m_key.status;
					}
				}
				return;
				
				
			case 1:
				waitDialog.show();
				break;

			default:
				// negative codes close the request like 0
				if (msg.what < 0) {
					waitDialog.dismiss();
					resultMessage();
				}
				break;
			}			
		}
	};	

	/**
	 * Saves the email as "Nick", the current REST URL, and the ID, password and auto-login flags
	 * in the default shared preferences, and removes any stored "Password" entry instead of saving
	 * one. It then mirrors the flags on GlobalVelrirel and sets loginSettingsChanged.
	 */
	private void ResetLoginSettings()
	{				
		SharedPreferences restPref;
		restPref = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefEditor = restPref.edit();

    	GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();
		prefEditor.remove("Nick");
    	prefEditor.remove("IDCheck");
    	CommonVariables.m_szNickName = nicknameEdit.getText();
    	globalApp.idCheck = true;
    	prefEditor.putString("Nick", CommonVariables.m_szNickName);
    	prefEditor.putBoolean("IDCheck", true);
    	prefEditor.putString("RestUrl", globalApp.m_szRestUrl);

    	prefEditor.remove("Password");
    	prefEditor.putBoolean("PasswordCheck", true);
    	prefEditor.putBoolean("AutoLogin", true);
    	
    	passwordEdit.getText();
    	globalApp.passwordCheck = true;
    	prefEditor.putBoolean("PasswordCheck", true);

    	// commit writes synchronously, so the preferences are stored before the in-memory flags on
    	// GlobalVelrirel change.
    	prefEditor.commit();
    	
    	globalApp.idCheck = true;
    	globalApp.passwordCheck = true;
    	globalApp.autoLogin = true;
    	globalApp.loginSettingsChanged = true;    	
	}
	
	/**
	 * Binds and configures every input from the layout, then wires the address view and the
	 * register button; it must run after setContentView.
	 */
	private void displayInit() 
	{
		fullnameEdit = (TitleTextEdit) findViewById(R.id.fullname_edit);
		fullnameEdit.setTitle(getString(R.string.FULLNAME_TITLE));
		fullnameEdit.setHint(getString(R.string.FULLNAME_TITLE));
		
		nicknameEdit = (TitleTextEdit) findViewById(R.id.nick_edit);
		nicknameEdit.setTitle(getString(R.string.USERID_TITLE));
		nicknameEdit.setHint(getString(R.string.EMAIL_TITLE));
		nicknameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nicknameEdit.setPrivateImeOptions("defaultInputmode=english;");
		
		passwordEdit = (TitleTextEdit) findViewById(R.id.password_edit);	
		passwordEdit.setTitle(getString(R.string.PASSWORD_TITLE));				
		passwordEdit.setHint(getString(R.string.PASSWORD_TITLE));
		passwordEdit.setPassword(true);
		passwordEdit.setPrivateImeOptions("defaultInputmode=english;");
		
		confirmEdit = (TitleTextEdit) findViewById(R.id.confirm_edit);	
		confirmEdit.setTitle(getString(R.string.CONFIRM_PASSWORD_TITLE));
		confirmEdit.setHint(getString(R.string.PASSWORD_TITLE));
		confirmEdit.setPassword(true);
		confirmEdit.setPrivateImeOptions("defaultInputmode=english;");

		String szUrl = null;;
		GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();		
		if (StringUtils.isEqualOrBothEmpty(globalApp.m_szRestUrl, getString(R.string.rest_url)))
			szUrl = getString(R.string.rest_url);
		else
			szUrl = getString(R.string.USER_REST_CONNECT_SETTING);
		
		connectUrlEdit = (TitleTextEdit) findViewById(R.id.connecturl_text);
		connectUrlEdit.setTitle(getString(R.string.CONNECT_URL_TITLE));
		// connectUrlEdit is filled but hidden. connectUrlText below is the visible address field,
		// and tapping it opens the editor.
		if (StringUtils.isEqualOrBothEmpty(globalApp.m_szRestUrl, getString(R.string.rest_url)))
			connectUrlEdit.setContent(null);
		else
			connectUrlEdit.setContent(globalApp.m_szRestUrl);
		connectUrlEdit.setHint(getString(R.string.USER_REST_CONNECT_SETTING));
		connectUrlEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		connectUrlEdit.setPrivateImeOptions("defaultInputmode=english;");
		connectUrlEdit.setVisibility(View.GONE);
		
		connectUrlText = (TitleNormalTextView) findViewById(R.id.conneturl_textview);
		connectUrlText.setTitle(getString(R.string.CONNECT_URL_TITLE));
		if (StringUtils.isEqualOrBothEmpty(globalApp.m_szRestUrl, getString(R.string.rest_url)))
			connectUrlText.setContent(null);
		else
			connectUrlText.setContent(globalApp.m_szRestUrl);
		connectUrlText.setHint(getString(R.string.USER_REST_CONNECT_SETTING));
		connectUrlText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DefaultUrlNavigator();
			}
		});		

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		// Back cannot dismiss the wait dialog, so only mAfterDown closes it.
		waitDialog.setCancelable(false);
		
		registerButton = (Button) findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				registerService();
			}
		});		
	}	

	private void DefaultUrlNavigator() 
	{
		// Passes the current master URL so the editor starts from it; the result comes back to
		// onActivityResult under DEFAULTURL_CONDITION.
		Intent intent = new Intent(this, HttpDefaultUrlEditor.class);
		
		GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();		
		intent.putExtra("Url", globalApp.getRestMasterUrl());			
		startActivityForResult(intent, DEFAULTURL_CONDITION);
	}
	
	/**
	 * Checks the fields in order and stops at the first failure with a warning dialog. The full
	 * name must be non-empty, the email non-empty and valid, and the password and confirmation
	 * each at least 5 characters and equal. For example, the password "abcd" (length 4) stops at
	 * the password check.
	 */
	private boolean registerCheck()
	{
		String szWarning = getString(R.string.warning_title);
		String szContent = null;
		String szButton = getString(R.string.confirm_title);
				
		AlertDialog dialog = null;
		
		if (fullnameEdit.getText().length() == 0) {
			szContent = getString(R.string.REGISTER_FULLNAME_MESSAGE);
			dialog = new AlertDialog.Builder(this).setTitle(szWarning).setMessage(szContent).setPositiveButton(szButton, null).show();
			fullnameEdit.setFocus(true);
			return false;
		}
		
		if (nicknameEdit.getText().length() == 0) {
			szContent = getString(R.string.NEED_USERID_MESSAGE);
			dialog = new AlertDialog.Builder(this).setTitle(szWarning).setMessage(szContent).setPositiveButton(szButton, null).show();
			nicknameEdit.setFocus(true);
			return false;
		}
		
		if (!StringUtils.isValidEmail(nicknameEdit.getText())) {
			szContent = getString(R.string.NEED_EMAIL_FAILED);
			dialog = new AlertDialog.Builder(this).setTitle(szWarning).setMessage(szContent).setPositiveButton(szButton, null).show();
			nicknameEdit.setFocus(true);
			return false;
		}
		
		if (passwordEdit.getText().length() < 5) {
			szContent = getString(R.string.NEED_PASSWORD_MESSAGE);
			dialog = new AlertDialog.Builder(this).setTitle(szWarning).setMessage(szContent).setPositiveButton(szButton, null).show();
			passwordEdit.setFocus(true);
			return false;
		}
		
		if (confirmEdit.getText().length() < 5) {
			szContent = getString(R.string.CONFIRM_PASSWORD_MESSAGE);
			dialog = new AlertDialog.Builder(this).setTitle(szWarning).setMessage(szContent).setPositiveButton(szButton, null).show();
			passwordEdit.setFocus(true);
			return false;
		}

		// compareTo returns 0 only for identical strings, so a difference in letter case counts as
		// a mismatch.
		if (passwordEdit.getText().compareTo(confirmEdit.getText()) != 0){
			szContent = getString(R.string.NOTEQUAL_PASSWORD_MESSAGE);
			dialog = new AlertDialog.Builder(this).setTitle(szWarning).setMessage(szContent).setPositiveButton(szButton, null).show();
			passwordEdit.setFocus(true);
			return false;
		}
		
		return true;
	}

	
	private void registerService()
	{		
		if (!registerCheck()) 
			return;

		Contact contact = new Contact();
		contact.nickName = nicknameEdit.getText();
		contact.fullName = fullnameEdit.getText();
				
		String szPassword = passwordEdit.getText();			

		GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();		 
		// The new contact is queued as a create record on the shared RestDataSync before
		// MemberServiceCondition opens.
		CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, contact);
		globalApp.setRestMasterUrl(connectUrlText.getNormalContext());
		
		Intent serviceConditionIntent = new Intent(this, MemberServiceCondition.class);
		
		// The password travels only as an intent extra, not inside the Contact record.
		serviceConditionIntent.putExtra("Password", szPassword);		
		startActivityForResult(serviceConditionIntent, MEMBER_CONDITION);
	}
	
	
	/**
	 * Resets both outcome fields so an earlier reply cannot show through, then sends a create
	 * contact through a new ContactsSyncer whose replies go to mAfterDown.
	 */
	public void RestRequest(String email, String password, String fullname){
		nDataSync = SyncAction.SYNC_NONE;
		nStatusResult = 0;
		restConnect = new ContactsSyncer(mAfterDown);

		GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();		
		restConnect.SetConnectPoint(globalApp.m_szRestUrl, "", 
									email, password, 
									"Service", CommonVariables.DEFAULT_SERVICENAME);
		Contact contact = new Contact();
		contact.nickName = email;
		contact.fullName = fullname;	
		// Each request gives the contact a freshly generated parent id from RestSyncClient.
		contact.m_key.parentId = RestSyncClient.GetNewUID();
		contact.nSyncType = SyncAction.SYNC_CREATE;
		
		restConnect.registerRecord(contact);
	}
}
