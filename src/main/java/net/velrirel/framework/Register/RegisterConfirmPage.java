/*
 * Registers a member from a form of full name, e-mail user ID, password and confirmation. The form
 * can be prefilled from Google sign-in (through Firebase) or Facebook sign-in. The register button
 * validates the form, queues a contact record and hands over to MemberServiceConfirm. The save
 * menu item instead sends a create request through ContactsSyncer, whose replies reach the
 * mAfterDown handler and end in resultMessage. The sign-in callbacks store the account's e-mail,
 * name and id in szNickname, szFullname and szRelationId, which setLoginRegister and
 * registerService read later. onCreate must run displayInit and googleInitial before any sign-in
 * starts, because the login paths use the views and mGoogleSignInClient.
 */
package net.velrirel.framework.Register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import app.util.CustomBase64;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.service.contact.FolderType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.HttpDefaultUrlEditor;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.TitleNormalTextView;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.AboutActivity;
import net.velrirel.story.recorder.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the optional "Nick", "Name" and "Type" intent extras and ends with RESULT_OK once
 * registration succeeds, the server reports the member already exists, or MemberServiceConfirm
 * returns OK.
 */
public class RegisterConfirmPage extends AppCompatActivity {
	private TitleTextEdit fullnameEdit;
	private TitleTextEdit nicknameEdit;
	private TitleTextEdit passwordEdit;
	private TitleTextEdit confirmEdit;
	private TextView confirmText;
	private TitleTextEdit connectUrlEdit;
	private TitleNormalTextView connectUrlText;
	private ProgressDialog waitDialog;
	private RestProgressBar progressBar;

	/**
	 * Outcome of the latest REST create request. RestRequest resets it to SYNC_NONE and only the
	 * handler's status message sets SYNC_CREATE or SYNC_RESERVED; any other value makes
	 * resultMessage report a failure.
	 */
	private SyncAction nDataSync = SyncAction.SYNC_NONE;
	/**
	 * Holds 3 only after the server reports an e-mail failure, and 0 otherwise; resultMessage
	 * reads it to add the e-mail message.
	 */
	private int nStatusResult = 0;

	private LinearLayout registerLayout;
	private TextView registerText;
	private Button registerButton;
	/**
	 * Request codes for startActivityForResult. They must differ from GOOGLE_SIGN_IN, because
	 * onActivityResult checks that code first.
	 */
	private final int MEMBER_CONDITION = 1;
	private final int DEFAULTURL_CONDITION = 2;

	/**
	 * Filled from the intent extras or from a social sign-in. A non-empty szNickname locks the ID
	 * field, and a non-empty szRelationId makes registerService attach a relation id.
	 */
	private String szNickname;
	private String szFullname;
	private String szRelationId;

	/**
	 * Created only inside facebookLogin; onActivityResult forwards unmatched OK results to it.
	 */
	private CallbackManager callbackManager;
	/**
	 * A new instance is created on every RestRequest; onDestroy interrupts the latest one.
	 */
	private ContactsSyncer restConnect;


	//-----------------------------------------------------------------------------------------------
	void registerConfirm() { // Save menu item
		if (!registerCheck())
			return;
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
		// The cast assumes the application object is a GlobalVelrirel; any other application class
		// throws ClassCastException here.
		CommonVariables object = (GlobalVelrirel)this.getApplicationContext();

		object.setRestMasterUrl(connectUrlText.getNormalContext());
		RestRequest(nicknameEdit.getText(), passwordEdit.getText(), fullnameEdit.getText());
	}

	/**
	 * Checks the rules in a fixed order and stops at the first one that fails, showing a warning
	 * dialog. For example, full name "Ann" with ID "ann" passes the empty checks but fails the
	 * e-mail check, so focus moves to the ID field and the method returns false. Only when every
	 * rule passes does it return true.
	 */
	private boolean registerCheck() {
		AlertDialog.Builder builder = null;

		if (fullnameEdit.getText().length() == 0) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.warning_title);
			builder.setMessage(this.getString(R.string.REGISTER_FULLNAME_MESSAGE)).setPositiveButton(R.string.confirm_title, null).show();
			fullnameEdit.setFocus(true);
			return false;
		}
		else if (nicknameEdit.getText().length() == 0) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.warning_title);
			builder.setMessage(this.getString(R.string.NEED_USERID_MESSAGE)).setPositiveButton(R.string.confirm_title, null).show();
			nicknameEdit.setFocus(true);
			return false;
		}
		else if (StringUtils.isValidEmail(nicknameEdit.getText()) == false) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.warning_title);
			builder.setMessage(this.getString(R.string.NEED_EMAIL_FAILED)).setPositiveButton(R.string.confirm_title, null).show();
			nicknameEdit.setFocus(true);
			return false;
		} else if (passwordEdit.getText().length() < 5) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.warning_title);
			builder.setMessage(this.getString(R.string.NEED_PASSWORD_MESSAGE)).setPositiveButton(R.string.confirm_title, null).show();
		} else if (confirmEdit.getText().length() < 5) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.warning_title);
			builder.setMessage(this.getString(R.string.CONFIRM_PASSWORD_MESSAGE)).setPositiveButton(R.string.confirm_title, null).show();
		} else if (passwordEdit.getText().compareTo(confirmEdit.getText()) != 0) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.warning_title);
			builder.setMessage(this.getString(R.string.NOTEQUAL_PASSWORD_MESSAGE)).setPositiveButton(R.string.confirm_title, null).show();
		} else
			return true;
		// A failed password rule moves focus to the password field.
		passwordEdit.setFocus(true);
		return false;
	}

	/**
	 * Runs from the register button. After validation it builds a contact from the ID and full
	 * name. If a social sign-in left a relation id, it attaches one before storing the record in
	 * the application-wide sync state and opening MemberServiceConfirm. The reply arrives in
	 * onActivityResult under MEMBER_CONDITION.
	 */
	private void registerService() {
		if (!registerCheck())
			return;

		Contact contact = new Contact();
		contact.email = nicknameEdit.getText();
		contact.fullName = fullnameEdit.getText();

		Log.d("....", String.format("registerService %s", szRelationId));
		// Without a relation id from a sign-in or extra, the contact goes out with only e-mail and
		// full name set.
		if (StringUtils.isEmpty(szRelationId) == false) {
			String passwordText = passwordEdit.getText();
			if (StringUtils.isEmpty(passwordText) == false) {
				// The sign-in id is replaced by the encoded e-mail. If encoding throws,
				// szRelationId keeps the sign-in id and that value is stored instead.
				try {
					CustomBase64 encode = new CustomBase64();
					szRelationId = encode.encode(contact.email);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("....", String.format("..registerService.. %s -> %s", contact.email, e.getMessage()));
				}
				Log.d("....", String.format("..registerService %s", szRelationId));
				contact.relationId = szRelationId;
				contact.sexual = 1;
			}
		}

		CommonVariables object = (GlobalVelrirel)this.getApplicationContext();

		// The record is stored in the shared RestDataSync before the next screen starts, so it is
		// already in place when that screen opens.
		object.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, contact);

		object.setRestMasterUrl(connectUrlText.getNormalContext());
		String szPassword = passwordEdit.getText();
		Intent intent = new Intent(this, MemberServiceConfirm.class);
		// Only the password travels in the intent; the other fields go through the record stored
		// above.
		intent.putExtra("Password", szPassword);
		this.startActivityForResult(intent, MEMBER_CONDITION);
	}

	/**
	 * Rewrites the saved login preferences after a successful or already-registered reply. It
	 * stores the ID field as "Nick" and saves the current REST URL. It drops any saved "Password"
	 * while setting PasswordCheck and AutoLogin to true. It then copies the same flags onto the
	 * application object and sets loginSettingsChanged.
	 */
	private void ResetLoginSettings()
	{
		SharedPreferences settings = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		GlobalVelrirel object = (GlobalVelrirel)this.getApplicationContext();

		editor.remove("Nick");
		editor.remove("IDCheck");

		// The static nickname is shared application-wide, so other screens see the new ID at once,
		// before the preferences are read again.
		CommonVariables.m_szNickName = nicknameEdit.getText();
		object.idCheck = true;
		editor.putString("Nick", CommonVariables.m_szNickName);
		editor.putBoolean("IDCheck", object.idCheck);

		editor.putString("RestUrl", object.m_szRestUrl);
		// The password itself is never persisted here; only the PasswordCheck flag is.
		editor.remove("Password");
		Log.d(".......", "Password remove RegisterConfirmPage");

		object.passwordCheck = true;
		editor.putBoolean("PasswordCheck", object.passwordCheck);
		editor.putBoolean("AutoLogin", true);
		passwordEdit.getText();
		object.passwordCheck = true;
		editor.putBoolean("PasswordCheck", object.passwordCheck);

		// commit writes synchronously, so the preferences are on disk before the handler goes on
		// to set the outcome.
		editor.commit();

		object.idCheck = true;
		object.passwordCheck = true;
		object.autoLogin = true;
		object.loginSettingsChanged = true;
	}

	/**
	 * Chooses the dialog from nDataSync. For SYNC_CREATE and SYNC_RESERVED, confirming finishes
	 * the activity with RESULT_OK. Any other value shows an error dialog with no listener, leaving
	 * the form open so the user can retry. When nStatusResult is 3, the e-mail message is appended
	 * to that error.
	 */
	private void resultMessage() {
		AlertDialog.Builder builder = null;

		if (nDataSync == SyncAction.SYNC_CREATE) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.confirm_title)
					.setMessage(this.getString(R.string.REGISTER_MEMBER_CONFIRM));
			builder.setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK, null);
					finish();
				}
			}).show();
		} else if (nDataSync == SyncAction.SYNC_RESERVED) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.confirm_title)
					.setMessage(this.getString(R.string.REGISTER_MEMBER_ALREADY));
			builder.setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK, null);
					finish();
				}
			}).show();
		} else {
			String szMessage = this.getString(R.string.MEMBER_REGISTER_FAILED);

			if (nStatusResult == 3)
				szMessage += this.getString(R.string.NEED_EMAIL_FAILED);
			builder = new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(szMessage);
			builder.setPositiveButton(R.string.confirm_title, null).show();
		}
	}

	/**
	 * Receives the ContactsSyncer messages. The no-argument Handler binds to the looper of the
	 * thread that creates the activity, which is the main thread, so the dialog calls here run on
	 * the UI thread.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Codes 0 and any negative value end the request, 1 shows the wait dialog, and 2
				// carries a status. A status message must arrive before the ending message,
				// because resultMessage only sees what case 2 has already set.
				case 0: // Stop Progress
					waitDialog.dismiss();
					resultMessage();
					break;
				case 1: // Display Wait Dialog in Foreground
					waitDialog.show();
					break;
				case 2:
					// Only replies to a create request count; arg1 carries the SyncAction ordinal.
					if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
						SyncRecord syncRecord = (SyncRecord)msg.obj;
						// Codes 1 and 11 save the login settings and set the outcome. Code 3 saves
						// nothing and leaves nDataSync at SYNC_NONE, so resultMessage reports
						// failure with the e-mail message. Any other code changes nothing and ends
						// as a plain failure.
						switch (syncRecord.m_key.status) {
							case 1: // registered
								ResetLoginSettings();
								nDataSync = SyncAction.SYNC_CREATE;
								break;
							case 11: // already registered
								ResetLoginSettings();
								nDataSync = SyncAction.SYNC_RESERVED;
								break;
							case 3: // e-mail failure
								nStatusResult = syncRecord.m_key.status;
								break;
							default:
								break;
						}
					}
					break;
				default:
					// A negative code such as -1 ends the request like 0. Unless a status message
					// came first, nDataSync is still SYNC_NONE and the user sees the failure
					// dialog.
					if (msg.what < 0) { // Stop Progress
						waitDialog.dismiss();
						resultMessage();
					}
					break;
			}
		}
	};

	/**
	 * Clears the previous outcome and builds a new syncer bound to mAfterDown. It points the
	 * syncer at the application's REST URL using the typed ID and password, then submits a create
	 * contact with a fresh parent id from GetNewUID.
	 */
	public void RestRequest(String uid, String pwd, String full_name) {
		// Both values must be reset, or a stale nStatusResult of 3 from an earlier attempt would
		// add the e-mail message to an unrelated failure.
		nDataSync = SyncAction.SYNC_NONE;
		nStatusResult = 0;
		restConnect = new ContactsSyncer(mAfterDown);
		GlobalVelrirel object = (GlobalVelrirel)this.getApplicationContext();
		restConnect.SetConnectPoint(object.m_szRestUrl, "", uid, pwd, "Service", CommonVariables.DEFAULT_SERVICENAME);

		Contact contact = new Contact();
		contact.email = uid;
		contact.fullName = full_name;
		contact.m_key.parentId = RestSyncClient.GetNewUID();
		contact.nSyncType = SyncAction.SYNC_CREATE;
		restConnect.registerRecord(contact);
	}

	/**
	 * Opens the URL editor with the current master URL. The edited value returns through
	 * onActivityResult under DEFAULTURL_CONDITION.
	 */
	private void DefaultUrlNavigator() {
		Intent intent = new Intent(this, HttpDefaultUrlEditor.class);
		GlobalVelrirel object = (GlobalVelrirel)this.getApplicationContext();
		intent.putExtra("Url", object.getRestMasterUrl());
		this.startActivityForResult(intent, DEFAULTURL_CONDITION);
	}

	/**
	 * Binds and configures every view that the rest of the activity reads, so it must run before
	 * the intent extras or any sign-in touch a field.
	 */
	private void displayInit() {
		fullnameEdit = (TitleTextEdit) findViewById(R.id.fullname_edit);
		fullnameEdit.setTitle(this.getString(R.string.FULLNAME_TITLE));
		fullnameEdit.setHint(this.getString(R.string.FULLNAME_TITLE));

		nicknameEdit = (TitleTextEdit) findViewById(R.id.nick_edit);
		nicknameEdit.setTitle(this.getString(R.string.USERID_TITLE));
		nicknameEdit.setHint(this.getString(R.string.EMAIL_TITLE));
		nicknameEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		nicknameEdit.setPrivateImeOptions("defaultInputmode=english;");

		passwordEdit = (TitleTextEdit) findViewById(R.id.password_edit);
		passwordEdit.setTitle(this.getString(R.string.PASSWORD_TITLE));
		passwordEdit.setHint(this.getString(R.string.PASSWORD_TITLE));
		passwordEdit.setPassword(true);
		passwordEdit.setPrivateImeOptions("defaultInputmode=english;");

		confirmEdit = (TitleTextEdit) findViewById(R.id.confirm_edit);
		confirmEdit.setTitle(this.getString(R.string.CONFIRM_PASSWORD_TITLE));
		confirmEdit.setHint(this.getString(R.string.PASSWORD_TITLE));
		confirmEdit.setPassword(true);
		confirmEdit.setPrivateImeOptions("defaultInputmode=english;");
		confirmText = (TextView)findViewById(R.id.password_confirm_text);
		confirmText.setVisibility(View.GONE);

		String srverUrl = ((GlobalVelrirel) getApplicationContext()).m_szRestUrl;
		String szContext = null;
		// When the application URL matches the built-in rest_url resource, or both are empty, the
		// URL controls get null content so their hint shows; a custom URL is shown as is.
		if (StringUtils.isEqualOrBothEmpty(srverUrl, this.getString(R.string.rest_url)))
			szContext = this.getString(R.string.rest_url);
		else
			szContext = this.getString(R.string.USER_REST_CONNECT_SETTING);

		connectUrlEdit = (TitleTextEdit) findViewById(R.id.connecturl_text);
		connectUrlEdit.setTitle(this.getString(R.string.CONNECT_URL_TITLE));
		if (StringUtils.isEqualOrBothEmpty(srverUrl, this.getString(R.string.rest_url)))
			connectUrlEdit.setContent(null);
		else
			connectUrlEdit.setContent(srverUrl);
		connectUrlEdit.setHint(this.getString(R.string.USER_REST_CONNECT_SETTING));
		connectUrlEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		connectUrlEdit.setPrivateImeOptions("defaultInputmode=english;");
		// Both URL controls are hidden, yet connectUrlText's content is still read by
		// registerConfirm and registerService as the master URL.
		connectUrlEdit.setVisibility(View.GONE);

		connectUrlText = (TitleNormalTextView) findViewById(R.id.conneturl_textview);
		connectUrlText.setTitle(this.getString(R.string.CONNECT_URL_TITLE));
		if (StringUtils.isEqualOrBothEmpty(srverUrl, this.getString(R.string.rest_url)))
			connectUrlText.setContent(null);
		else
			connectUrlText.setContent(srverUrl);
		connectUrlText.setHint(getString(R.string.USER_REST_CONNECT_SETTING));
		connectUrlText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DefaultUrlNavigator();
			}
		});
		connectUrlText.setVisibility(View.GONE);

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(this.getString(R.string.MSG_PROGRESS_WAIT));
		// Not cancelable, so only the handler's ending message dismisses it.
		waitDialog.setCancelable(false);

		registerLayout = (LinearLayout) findViewById(R.id.register_layout);
		registerText = (TextView)findViewById(R.id.register_text);

		ImageButton googleButton = (ImageButton) findViewById(R.id.google_button);
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 101 and 102 are the codes that agentLogin and actionLogin switch on.
				agentLogin(101); // Google
			}
		});
		// INVISIBLE keeps the button's space in the layout on devices below Gingerbread.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			googleButton.setVisibility(View.INVISIBLE);

		ImageButton facebookButton = (ImageButton) findViewById(R.id.facebook_button);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agentLogin(102); // Facebook
			}
		});

		registerButton = (Button)findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerService();
			}
		});
		progressBar = (RestProgressBar)findViewById(R.id.expand_progress);
	}

	//-----------------------------------------------------------------------------------------------
	public void hideKeyboard(EditText view){
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Falls back to a new View when nothing has focus, as in onCreate before any field is focused,
	 * so the window-token lookup never runs on null.
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if(view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.d("........", String.format("onActivityResult -> %d %d %d", requestCode, resultCode, RESULT_OK)) ;
		// The Google code is checked before resultCode. A cancelled sign-in still reaches
		// getResult, which throws ApiException, and that is only logged.
		if (requestCode == GOOGLE_SIGN_IN) {
			Log.d("........", String.format("onActivityResult -> %d %d %d", requestCode, resultCode, RESULT_OK)) ;
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);

				firebaseAuthWithGoogle(account);
			} catch (ApiException e) {
				// Google Sign In failed
				Log.w(".........", "Google sign in failed", e);
			}
		} else if (resultCode == RESULT_OK) {
			if (requestCode == MEMBER_CONDITION) {
				// The status is only logged; the whole result intent is passed back unchanged to
				// this activity's caller.
				int nStatus = data.getIntExtra("ResultStatus", 0);

				Log.d("---------------", String.format("ErrorLoginInit finishResult onActivityResult %d", nStatus));
				setResult(RESULT_OK, data);
				finish();
			} else if (data != null && requestCode == DEFAULTURL_CONDITION) {
				String url = data.getStringExtra("Url");
				CommonVariables object = (GlobalVelrirel)this.getApplicationContext();

				object.setRestMasterUrl(url);
				if (StringUtils.isEqualOrBothEmpty(object.m_szRestUrl, this.getString(R.string.rest_url)))
					connectUrlText.setContent(null);
				else
					connectUrlText.setContent(object.m_szRestUrl);
			} else {
				// Other OK results, such as the Facebook login activity's, go to the Facebook
				// callback manager.
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * A Firebase user fills the shared fields, using the Firebase uid as relation id, and locks
	 * the form through setLoginRegister. A null user only makes the ID field editable again.
	 */
	private void updateUI(FirebaseUser user) {
		if (user != null) {
			Log.d("....", String.format("ACCOUNT %s",user.getEmail()));
			Log.d("....", String.format("ACCOUNT %s",user.getDisplayName()));
			Log.d("....", String.format("ACCOUNT %s",user.getPhoneNumber()));
			Log.d("....", String.format("ACCOUNT %s",user.getUid()));
			szNickname = user.getEmail();
			szFullname = user.getDisplayName();
			szRelationId = user.getUid();
			fullnameEdit.setText(szFullname);
			nicknameEdit.setText(szNickname);
			setLoginRegister();
		} else {
			nicknameEdit.setReadonly(false);
		}
	}

	/**
	 * Shares its dispatch with actionLogin; the buttons call this one, while onCreate calls
	 * actionLogin with the "Type" extra. Any other code starts nothing.
	 */
	private void agentLogin(int nLogin) {
		Log.d("...........",String.format("agentLogin %d", nLogin));
		switch (nLogin) {
			case 101: // Google
				googleLogin();
				break;
			case 102: // Facebook
				facebookLogin();
				break;
			default:
				break;
		}
	}

	/**
	 * The default "Type" of 100 matches no case, so opening the screen without that extra starts
	 * no sign-in.
	 */
	private void actionLogin(int nLogin) {
		switch (nLogin) {
			case 101: // Google
				googleLogin();
				break;
			case 102: // Facebook
				facebookLogin();
				break;
		}
	}

	//-----------------------------------------------------------------------------------------------
	private static final int GOOGLE_SIGN_IN = 9001;
	private static final int FACEBOOK_SIGN_IN = 9002;

	private GoogleSignInClient mGoogleSignInClient;

	private FirebaseAuth mAuth;

	/**
	 * Logs the Base64 of a "SHA" digest of each signing certificate of the named package. Lookup
	 * and algorithm failures are swallowed, so nothing is logged then.
	 */
	private void getPackageToken() {
		// Print out the key hash
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"net.velrirel.story.recorder",
					PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	//-----------------------------------------------------------------------------------------------
	private  void setLoginRegister() {
		if (!StringUtils.isEmpty(szNickname)) {
			nicknameEdit.setTitle(szNickname);
			nicknameEdit.setReadonly(true);
			nicknameEdit.setFocus(false);
			registerLayout.setVisibility(View.GONE);
			confirmText.setVisibility(View.VISIBLE);
		} else {
			registerText.setText(getString(R.string.TITLE_OTHER_LOGIN_CERTIFICATION));
			confirmText.setVisibility(View.GONE);
		}
	}

	//-----------------------------------------------------------------------------------------------
	private void updateFacebook(JSONObject object) {
		if (object != null) {
			Log.i("TAG", "user: " + object.toString());

			try {
				szNickname = object.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				szFullname = object.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				szRelationId = object.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("....", String.format("ACCOUNT %s",szNickname));
			Log.d("....", String.format("ACCOUNT %s",szFullname));
			Log.d("....", String.format("ACCOUNT %s",szRelationId));
			fullnameEdit.setText(szFullname);
			nicknameEdit.setText(szNickname);

			setLoginRegister();
		} else {
			nicknameEdit.setReadonly(false);
		}
	}

	//-----------------------------------------------------------------------------------------------
	private void googleInitial() {
		// Set up Google Sign In and get the FirebaseAuth instance.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(this.getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		mAuth = FirebaseAuth.getInstance();
	}

	private void googleLogin() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
	}

	/**
	 * Hides the progress bar and unwraps the account. On failure it passes null to updateGoogle,
	 * which only unlocks the ID field.
	 */
	private void  handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		Log.w(".........", "handleSignInResult");
		progressBar.setVisibility(View.INVISIBLE);
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			updateGoogle(account);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Log.w(".........", "signInResult:failed code=" + e.getStatusCode());
			updateGoogle(null);
		}
	}

	/**
	 * Works like updateUI, but the relation id is the Google account id rather than a Firebase
	 * uid.
	 */
	private void  updateGoogle(final GoogleSignInAccount account) {
		if (account != null) {
			Log.d("....", String.format("ACCOUNT %s",account.getEmail()));
			Log.d("....", String.format("ACCOUNT %s",account.getDisplayName()));
			Log.d("....", String.format("ACCOUNT %s",account.getId()));
			Log.d("....", String.format("ACCOUNT %s",account.getGivenName()));
			Log.d("....", String.format("ACCOUNT %s",account.getFamilyName()));
			szNickname= account.getEmail();
			szFullname = account.getDisplayName();
			szRelationId = account.getId();
			fullnameEdit.setText(szFullname);
			nicknameEdit.setText(szNickname);

			setLoginRegister();
		} else {
			nicknameEdit.setReadonly(false);
		}
	}

	/**
	 * Turns the account's ID token into a Firebase credential and signs in with it. The listener
	 * is tied to this activity, and both success and failure end in updateUI.
	 */
	private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
		Log.d("..........", "firebaseAuthWithGoogle:" + acct.getId());

		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// Sign in success, update UI with the signed-in user's information
							Log.d("........", "signInWithCredential:success");
							FirebaseUser user = mAuth.getCurrentUser();
							updateUI(user);
						} else {
							// Sign in failed, reset the UI
							Log.w("........", "signInWithCredential:failure", task.getException());
							updateUI(null);
						}
					}
				});

	}
	//-----------------------------------------------------------------------------------------------
	public void facebookLogin() {
		com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onCancel() {
						progressBar.setVisibility(View.INVISIBLE);
						Log.e("test", "onCancel: ");
					}

					@Override
					public void onError(FacebookException error) {
						progressBar.setVisibility(View.INVISIBLE);
						Log.e("test", "Error: " + error);
					}

					@Override
					public void onSuccess(LoginResult result) {
						GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, GraphResponse response) {
										// On a Graph error the form and shared fields stay
										// unchanged.
										if (response.getError() == null) {
											Log.i("TAG", "AccessToken: received");
											updateFacebook(object);
										}
										progressBar.setVisibility(View.INVISIBLE);
									}
								});
						Bundle parameters = new Bundle();
						// Gender and birthday are requested, but updateFacebook reads only id,
						// name and email.
						parameters.putString("fields", "id,name,email,gender,birthday");
						request.setParameters(parameters);
						request.executeAsync();
					}
				});
	}

//-----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_member_register_confirm_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(this.getString(R.string.REGISTER_TITLE));
		hideKeyboard(this);
		 displayInit();

		// The "Nick" extra sets szNickname and the field text. setLoginRegister then locks
		// the field when it is non-empty.
		if (getIntent().getStringExtra("Nick") != null) {
			szNickname = getIntent().getStringExtra("Nick");
			nicknameEdit.setText(szNickname);
		}

		// The "Name" extra only sets the full-name field's title, not its text, so registerCheck
		// still needs the user to type a full name.
		if (getIntent().getStringExtra("Name") != null)
			if(!StringUtils.isEmpty(szFullname = getIntent().getStringExtra("Name")))
				fullnameEdit.setTitle(szFullname);

		// An explicit "Type" of 101 or 102 starts Google or Facebook sign-in as soon as the screen
		// opens.
		int nType = getIntent().getIntExtra("Type", 100);
		googleInitial();
		actionLogin(nType);
		setLoginRegister();
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 matches case 0 in onOptionsItemSelected, which opens AboutActivity.
		MenuItem menuItem = menu.add(0, 0, 0, "Infirmation");
		menuItem.setIcon(net.velrirel.story.recorder.R.drawable.gd_action_bar_help);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save:
				registerConfirm();
				break;
			case 0:
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Interrupts any request still running before the activity is destroyed.
		if (restConnect != null)
			restConnect.RestInterrupt();
		super.onDestroy();
	}

}
