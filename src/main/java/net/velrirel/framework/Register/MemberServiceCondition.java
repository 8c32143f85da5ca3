/*
 * Shows the service terms from an asset text file in the device language, falling back to English,
 * and registers the saved contact as a member once the user ticks the consent box and presses
 * submit. Ticking the box also tries to read the device phone number, asking for READ_PHONE_STATE
 * first where needed. The submit path builds a new Contact and hands it to a ContactsSyncer that
 * reports back through the mAfterDown handler. The handler records the outcome in nDataSync and
 * nStatusResult, then resultMessage turns those fields into a success or failure dialog. The
 * password arrives as an intent extra and the contact is copied from the shared sync store in
 * initial.
 */
package net.velrirel.framework.Register;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.PhoneUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemberServiceCondition extends AppCompatActivity
{
	private Button				submitButton;
	private CheckBox			confirmCheck;
	private TextView			contextView;
	private ProgressDialog		waitDialog;
	private ContactsSyncer		restConnect;
	/**
	 * Server status kept only when it is 3, so the failure dialog can add the email text;
	 * RestRequest resets it to 0 before each attempt.
	 */
	private int					nStatusResult = 0;
	/**
	 * Outcome of the last registration; anything other than SYNC_CREATE or SYNC_RESERVED makes
	 * resultMessage show the failure dialog.
	 */
	private SyncAction			nDataSync = SyncAction.SYNC_NONE;
	/**
	 * Copy of the stored contact; stays null when none is stored, which makes submitRegister
	 * refuse and close the screen.
	 */
	private Contact				contactRecord;
	private String				szPassword;
	/**
	 * Stays null until the phone number is read; it is optional and only adds a phone entry when
	 * present.
	 */
	private String				szPhoneNumber;

	/**
	 * On API 23 and later without the permission, the number is read later in
	 * onRequestPermissionsResult. Older versions grant it at install, so it is read at once.
	 */
	private void AccessPhoneNumber()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()) {
			requestPermission();
		} else {
			GetPhoneNumber();
		}
	}

	private	void GetPhoneNumber()
	{
		szPhoneNumber = PhoneUtils.getDevicePhoneNumber(this);
		Log.d("........", String.format("PHONE NUMBER : %s", szPhoneNumber));
	}

	/**
	 * Saves the contact nickname as the login ID, turns on ID check and auto-login, drops any
	 * saved password and stores the REST URL. commit writes the prefs synchronously before the
	 * result dialog appears. contactRecord must be non-null, which holds because submit checks it
	 * before sending.
	 */
	private void ResetLoginSettings()
	{
		SharedPreferences savedTokens = getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = savedTokens.edit();
		GlobalVelrirel	pShared = (GlobalVelrirel)getApplicationContext();
		editor.remove("Nick");
		editor.remove("IDCheck");
		CommonVariables.m_szNickName = contactRecord.nickName;
		pShared.idCheck = true;

		editor.putString("Nick", contactRecord.nickName);
		editor.putBoolean("IDCheck", true);
		editor.putString("RestUrl", pShared.m_szRestUrl);
		editor.remove("Password");
		editor.putBoolean("PasswordCheck", true);
		editor.putBoolean("AutoLogin", true);
		pShared.autoLogin = true;

		editor.putBoolean("PasswordCheck", true);
		editor.commit();

		pShared.idCheck = true;
		pShared.autoLogin = true;
		pShared.loginSettingsChanged = true;
		pShared.loginSettingsChanged = true;
	}

	/**
	 * Lists the asset folder that holds the file and looks for its name there. A bare name such as
	 * service_condition.fr.txt has no parent, so the asset root "" is listed. A listing error
	 * counts as not found.
	 */
	private boolean assetExists(AssetManager manager, String fullname)
	{
		try {
			File file = new File(fullname);
			String path = file.getParent();
			if (path == null) {
				path = "";
			}

			String name = file.getName();
			String list[] = manager.list(path);
			if (list != null && list.length > 0) {
				for(int i = 0; i < list.length; ++i) {
					if (name.equals(list[i])) {
						return (true);
					}
				}
			}
		} catch (IOException e) {
		}

		return (false);
	}

	private void initial()
	{
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);
		// With a French locale this builds service_condition.fr.txt; if that asset is absent, the
		// English file is used.
		String szFilename = String.format("service_condition.%s.txt", Locale.getDefault().getLanguage());
		Context myContext;
		if (assetExists(getResources().getAssets(), szFilename)) {
			myContext = this.getBaseContext();
		} else {
			myContext = this.getBaseContext();
			szFilename = "service_condition.en.txt";
		}

		String sstext = ReadFromfile(szFilename, myContext);

		GlobalVelrirel	applicationContext = (GlobalVelrirel)getApplicationContext();
		// The stored record may be null, which leaves contactRecord null.
		Contact myContact = (Contact)CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
		if (myContact != null) {
			contactRecord = myContact.copy();
		}

		confirmCheck = findViewById(R.id.confirm_checkbox);
		// Each tick retries the phone lookup, and the submit button follows the box state.
		confirmCheck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (confirmCheck.isChecked()) {
					AccessPhoneNumber();
				}
				submitButton.setEnabled(confirmCheck.isChecked());
			}
		});

		contextView = findViewById(R.id.textcontext);
		contextView.setText(Html.fromHtml(sstext));
		submitButton = findViewById(R.id.register_button);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitRegister();
			}
		});
		// Starts disabled so registration cannot be sent before consent.
		submitButton.setEnabled(false);
	}

	/**
	 * Message codes: 1 shows the wait dialog, 2 carries a per-record reply, and 0 or any negative
	 * code closes the wait and shows the outcome. For a create reply, status 1 (created) and 11
	 * (reserved) both save the login settings. Status 3 is only recorded, and other statuses leave
	 * nDataSync at SYNC_NONE, which means failure.
	 */
	Handler mAfterDown = new Handler()
	{
		@Override
		public void handleMessage(Message inputMessage)
		{
			switch(inputMessage.what) {
			case 1:
				waitDialog.show();
				break;

			case 0:
				waitDialog.dismiss();
				resultMessage();
				break;

			case 2:
				// Only replies to a create request are judged; arg1 holds the action ordinal.
				if (inputMessage.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
					//CREATE RECORD
					SyncRecord myRecord = (SyncRecord)inputMessage.obj;
					switch(myRecord.m_key.status) {
					default:
						break;

					case 1:
						ResetLoginSettings();
						nDataSync = SyncAction.SYNC_CREATE;
						break;

					case 3:
						nStatusResult = myRecord.m_key.status;
						break;

					case 11:
						ResetLoginSettings();
						nDataSync = SyncAction.SYNC_RESERVED;
						break;
					}
				}
				break;

			default:
				// any negative code also ends the wait
				if (inputMessage.what < 0) {
					waitDialog.dismiss();
					resultMessage();
				}
				break;
			}
		}
	};

	/**
	 * Both success dialogs finish with RESULT_OK when confirmed. The failure dialog has no
	 * listener, so the screen stays open for another try. For example, status 3 appends the email
	 * message to the failure text.
	 */
	private void resultMessage()
	{
		String szProblem;
		AlertDialog.Builder builder;
		DialogInterface.OnClickListener vListener = null;

		if (nDataSync == SyncAction.SYNC_CREATE) {
			builder = new AlertDialog
					.Builder(this)
					.setTitle(R.string.confirm_title)
					.setMessage(getString(R.string.REGISTER_MEMBER_CONFIRM));

			vListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setResult(RESULT_OK, null);
					finish();
				}
			};
		} else if (nDataSync == SyncAction.SYNC_RESERVED) {
			builder = new AlertDialog
					.Builder(this)
					.setTitle(R.string.confirm_title)
					.setMessage(getString(R.string.REGISTER_MEMBER_ALREADY));

			vListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setResult(RESULT_OK, null);
					finish();
				}
			};
		} else {
			szProblem = getString(R.string.MEMBER_REGISTER_FAILED);
			if (nStatusResult == 3) {
				szProblem = szProblem + getString(R.string.NEED_EMAIL_FAILED);
			}
			builder = new AlertDialog
					.Builder(this)
					.setTitle(R.string.error_title)
					.setMessage(szProblem);
		}

		builder.setPositiveButton(R.string.confirm_title, vListener).show();
	}

	/**
	 * Without a contact or password, the message dialog closes the screen without setting a
	 * result. With the box unticked, the same message is shown but the screen stays.
	 */
	private void submitRegister()
	{
		if (contactRecord == null || StringUtils.isEmpty(szPassword)) {
			AlertDialog.Builder builder = new AlertDialog
					.Builder(this)
					.setTitle(R.string.confirm_title)
					.setMessage(getString(R.string.MEMBER_CONFITION_CONFIRM));

			builder.setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
		} else {
			if (confirmCheck.isChecked()) {
				RestRequest(contactRecord.nickName, szPassword, contactRecord.extraInfo);
			} else {
				AlertDialog.Builder builder = new AlertDialog
						.Builder(this)
						.setTitle(R.string.confirm_title)
						.setMessage(getString(R.string.MEMBER_CONFITION_CONFIRM));

				builder.setPositiveButton(R.string.confirm_title, null).show();
			}
		}
	}

	/**
	 * Lines are joined without newlines, so line breaks in the shown text come from the HTML tags
	 * in the file. Any error returns whatever was read so far, possibly an empty string.
	 */
	public String ReadFromfile(String szFilename, Context context)
	{
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;

		try {
			AssetManager	mngr = context.getResources().getAssets();
			fIn = mngr.open(szFilename, AssetManager.ACCESS_RANDOM);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}

		return returnString.toString();
	}

	/**
	 * Resets the outcome fields first, so a retry starts from the failure default. The nickname is
	 * passed as szEmail and serves as both the login and the email entry. The postal address
	 * carries only the language.
	 */
	public void RestRequest(String szEmail, String szPassword, String sztoken)
	{
		nDataSync = SyncAction.SYNC_NONE;
		nStatusResult = 0;
		restConnect = new ContactsSyncer(mAfterDown);
		CommonVariables	pShared = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(pShared.m_szRestUrl, "", szEmail, szPassword, "Service", CommonVariables.DEFAULT_SERVICENAME);
		Log.d(".............", String.format(".....REQUEST %s", pShared.m_szRestUrl));
		Contact myContact = new Contact();
		myContact.nickName = szEmail;
		myContact.extraInfo = sztoken;
		// A fresh UID is generated for each request.
		myContact.m_key.parentId = RestSyncClient.GetNewUID();
		myContact.nSyncType = SyncAction.SYNC_CREATE;
		PostalAddress address = new PostalAddress();
		address.language = Locale.getDefault().getLanguage();
		myContact.addresses.add(address);
		PhoneEntry ePhone = new PhoneEntry();
		ePhone.value = szEmail;
		ePhone.type = PhoneType.EMAIL_ADDRESS.ordinal();
		myContact.emails.add(ePhone);
		// A phone entry is added only when the number was read.
		if (!StringUtils.isEmpty(szPhoneNumber)) {
			ePhone = new PhoneEntry();
			ePhone.value = szPhoneNumber;
			ePhone.type = PhoneType.CELL_PHONETYPE.ordinal();
			myContact.phones.add(ePhone);
		}
		restConnect.registerRecord(myContact);
	}

	/**
	 * True only when READ_PHONE_STATE is currently granted.
	 */
	protected boolean checkPermission()
	{
		Log.d("...........", String.format("CHECK PHONE"));
		int result = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_member_service_condition);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// A missing extra leaves szPassword null, which submitRegister treats as missing.
		if (getIntent().getStringExtra("Password") != null) {
			szPassword = getIntent().getStringExtra("Password");
		}
		initial();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the registration request, so no reply reaches the dialogs of this screen.
		if (restConnect != null)
			restConnect.RestInterrupt();
		super.onDestroy();
	}

	/**
	 * The action-bar up arrow closes the screen like back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}

		finish();
		return true;
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
		// 100 matches the request code sent by requestPermission.
		case 100:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GetPhoneNumber();
			} else {
				Log.e("value", "Permission Denied, You cannot use local drive .");
			}
			break;
		}
	}

	/**
	 * When a rationale should be shown, this only shows a toast and makes no request. The number
	 * then stays unread until the user grants the permission in settings.
	 */
	protected void requestPermission()
	{
		Log.d("...........", String.format("READ PHONE"));
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
			Toast.makeText(this, "Permission allows us to do read phone number. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},100);
		}
	}
}
