/*
 * Lets the user review and save the remembered nickname, password and auto-login choices, and
 * start a member withdrawal. The views are filled from the application's in-memory flags and
 * CommonVariables.m_szNickName. The save menu item writes every checkbox back both to those flags
 * and to the default shared preferences, then closes the screen. Withdrawal needs two
 * confirmations before RestRequest posts a PROHIBIT assignment. The RestConnection reports back
 * through mAfterDown, and that handler's messages set m_bProhibitMember, which resultMessage reads
 * later to choose the outcome dialog.
 */
package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.util.SyncAction;
import app.util.SyncRecord;
import app.util.StringUtils;
import activesync.settings.RestConnection;
import app.auth.AssignStatus;

import net.velrirel.common.controls.VelrirelPasswordEdit;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class LoginPage extends AppCompatActivity
{
	private EditText nickEdit;
	private VelrirelPasswordEdit passwordEdit;

	private CheckBox nickCheck;
	private CheckBox passwordCheck;
	private CheckBox autoCheck;

	private Button withdrawButton;

	private RestConnection restConnect;
	/**
	 * Set to true only by mAfterDown when a reply has status 1. resultMessage reads it to choose
	 * the success or failure dialog, and the success path returns it as the "Prohibit" extra.
	 */
	private boolean m_bProhibitMember = false;

	private ProgressDialog waitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the activity is recreated from saved state while
		// CommonVariables.IsApplicationLoaded is false, it closes without building its views.
		if (savedInstanceState != null && CommonVariables.IsApplicationLoaded == false)
		{
			finish();
			return;
		}
		this.setContentView(R.layout.with_setup_login_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// displayInit must run first, because displayRecord writes into the views that displayInit
		// looks up.
		displayInit();
		displayRecord();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.save:
			// The settings are committed before finish, so the next screen sees the stored values.
			// The break then lets the call fall through to the superclass.
			SetStorageSetting();
			finish();
			break;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void displayInit()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		nickEdit = (EditText)findViewById(R.id.nick_edit);
		// 한글 입력을 방지한다.
		nickEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// A private IME hint that asks the keyboard to start in English mode. A keyboard that does
		// not know the option ignores it.
		nickEdit.setPrivateImeOptions("defaultInputmode=english;");

		nickCheck = (CheckBox)findViewById(R.id.nick_checkbox);
		passwordEdit = (VelrirelPasswordEdit)findViewById(R.id.password_edit);
		passwordEdit.setPrivateImeOptions("defaultInputmode=english;");
		passwordCheck = (CheckBox)findViewById(R.id.password_checkbox);
		autoCheck = (CheckBox)findViewById(R.id.auto_checkbox);
		// The auto-login box is hidden, but displayRecord still restores its state and
		// SetStorageSetting still saves it.
		autoCheck.setVisibility(View.GONE);
		withdrawButton = (Button)findViewById(R.id.withdraw_button);

		// passwordEdit is pointed at the same preference file that this activity reads and writes.
		passwordEdit.setPreference(BasicApplication.DEFAULT_PREFERENCE_NAME);
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		// The label changes when the member is not ASSIGN. withdrawalMember branches on the same
		// test, so the label matches the action that runs.
		if (application.getMemberAssign() != AssignStatus.ASSIGN.ordinal())
		{
			withdrawButton.setText(getString(R.string.MEMBER_MAIL_WITHDRAWAL));
		}
		withdrawButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				withdrawalMember();
			}
		});
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false); // 대화상자 바깥쪽 터치시 대화상자 닫기 금지
	}

	private void displayRecord()
	{
		SharedPreferences storage = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

		String nickname = CommonVariables.m_szNickName;
		boolean defaultBool = false;
		storage.getBoolean("IDCheck", defaultBool);
		storage.getBoolean("PasswordCheck", defaultBool);
		storage.getBoolean("AutoLogin", defaultBool);
		// The checkbox states come from the application's in-memory flags.
		boolean IDCheck = application.idCheck;
		boolean PasswordCheck = application.passwordCheck;
		boolean AutoLogin = application.autoLogin;

		nickCheck.setChecked(IDCheck);
		nickEdit.setText(nickname);
		passwordCheck.setChecked(PasswordCheck);
		// The stored password is put back only when remember-password is on. Otherwise the field
		// stays empty.
		if (PasswordCheck)
		{
			passwordEdit.restorePassword();
		}
		autoCheck.setChecked(AutoLogin);
	}

	/**
	 * Only the Nick, Password and AutoLogin keys are removed, so IDCheck and PasswordCheck stay in
	 * storage. commit writes synchronously.
	 */
	private void ClearStorageSetting()
	{
		SharedPreferences storage = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();

		editor.remove("Nick");
		editor.remove("Password");
		editor.remove("AutoLogin");
		editor.commit();
	}

	/**
	 * Each checkbox is mirrored into an application field and a preference key through a single
	 * editor. Nothing is stored until the commit at the end.
	 */
	private void SetStorageSetting()
	{
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		SharedPreferences storage = this.getSharedPreferences(BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();

		if (nickCheck.isChecked() == true)
		{
			String text = nickEdit.getText().toString();
			String username = CommonVariables.m_szNickName;
			// The nickname is written only when the stored name is null or differs from the typed
			// text. For example, saving an unchanged "kim" writes no Nick key.
			if (username == null || text.compareTo(username) != 0)
			{
				CommonVariables.m_szNickName = text;
				editor.putString("Nick", text);
			}
			// The IDCheck key is written only on the change from false to true, so a repeat save
			// does not rewrite it.
			if (application.idCheck == false)
			{
				application.idCheck = true;
				editor.putBoolean("IDCheck", true);
			}
		}
		else
		{
			// With the box unchecked, the typed nickname is still kept in memory for this session,
			// but its stored keys are removed.
			CommonVariables.m_szNickName = nickEdit.getText().toString();
			application.idCheck = false;
			editor.remove("Nick");
			editor.remove("IDCheck");
		}

		// The auth record and the current check state are handed to passwordEdit before the flag
		// below is updated.
		passwordEdit.applyPassword(application.getAuthRecord(), passwordCheck.isChecked());

		if (passwordCheck.isChecked() == true)
		{
			if (application.passwordCheck == false)
			{
				application.passwordCheck = true;
				editor.putBoolean("PasswordCheck", true);
			}
		}
		else
		{
			application.passwordCheck = false;
			editor.remove("PasswordCheck");
		}

		// The auto-login value always follows the hidden checkbox. It is either stored as true or
		// removed.
		if (autoCheck.isChecked() == true)
		{
			application.autoLogin = true;
			editor.putBoolean("AutoLogin", true);
		}
		else
		{
			application.autoLogin = false;
			editor.remove("AutoLogin");
		}
		editor.commit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			GlobalVelrirel application = (GlobalVelrirel)this.getApplicationContext();
			String nickname = CommonVariables.m_szNickName;
            StringUtils.isEmpty(nickname);
		}
	}

	private void withdrawalMember()
	{
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		// An ASSIGN member goes through the confirmation flow. Anyone else is sent to
		// RetryMemberRequestPage with the current nickname, using request code 0.
		if (application.getMemberAssign() == AssignStatus.ASSIGN.ordinal())
		{
			withdrawalMemberRequest();
		}
		else
		{
			Intent intentValue = new Intent(LoginPage.this, RetryMemberRequestPage.class);
			application = (GlobalVelrirel)getApplicationContext();
			intentValue.putExtra("Nickname", CommonVariables.m_szNickName);
			startActivityForResult(intentValue, 0);
		}
	}

	private void withdrawalMemberRequest()
	{
		// Two confirmation dialogs are shown in a row. Only the positive button of the second one
		// calls RestRequest, and either cancel button simply closes its dialog.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(LoginPage.this);
		alertDlg.setTitle(getString(R.string.warning_title)).setMessage(getString(R.string.REGISTER_PROHIBIT_MEMBER))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						AlertDialog.Builder alertDlg = new AlertDialog.Builder(LoginPage.this);
						alertDlg.setTitle(getString(R.string.warning_title)).setMessage(
								getString(R.string.REGISTER_PROHIBIT_MEMBER_WARNING)).setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								RestRequest();
							}
						}).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{

							}
						}).show();
					}
				}).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{

					}
				}).show();
	}

	/**
	 * Sends the prohibit request for the current nickname to the member service.
	 */
	public void RestRequest()
	{
		// Each request gets a new RestConnection bound to mAfterDown, so progress and results
		// arrive as handler messages.
		restConnect = new RestConnection(mAfterDown);
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		// The endpoint comes from the application's login info for the default member service.
		restConnect.SetConnectPoint(application.GetServiceLoginInfo(CommonVariables.DEFAULT_MEMBER_SERVICE, false));
		restConnect.PostMemberAssign(CommonVariables.m_szNickName, AssignStatus.PROHIBIT);

	}

	/**
	 * On success the only button returns RESULT_OK with the "Prohibit" extra and closes this
	 * screen. On failure the dialog just closes and the user stays here.
	 */
	private void resultMessage()
	{

		AlertDialog.Builder builder;
		if (m_bProhibitMember)
		{
			builder = new AlertDialog.Builder(this).setTitle(R.string.confirm_title).setMessage(getString(R.string.REGISTER_PROHIBIT_CONFIRM));

			builder.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						Intent intParent = new Intent();
						intParent.putExtra("Prohibit", m_bProhibitMember);
						setResult(RESULT_OK, intParent);
						finish();
					}
			}).show();
		}
		else
		{
			builder = new AlertDialog.Builder(this).setTitle(getString(R.string.error_title)).setMessage(getString(R.string.REGISTER_PROHIBIT_FAILED));

			builder.setPositiveButton(getString(R.string.confirm_title), null).show();
		}
	}

	/**
	 * Messages use these codes: what 1 opens the wait dialog, 0 or any negative value closes it
	 * and shows the result, and 2 carries a reply with the action in arg1 and a SyncRecord in obj.
	 */
	Handler mAfterDown = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1: // progress begins
				waitDialog.show();
				break;
			case 0: // progress ends
				waitDialog.dismiss();
				resultMessage();
				break;
			case 2: // reply from the server
				// Only SYNC_UPDATE replies are examined. The reply must arrive before the end
				// message, because resultMessage reads m_bProhibitMember at that point. A reply
				// with status 0 leaves the flag false, which leads to the failure dialog.
				if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal())
				{
					SyncRecord reply = (SyncRecord)msg.obj;
					if (reply.m_key.status == 1)
					{
						// The stored login keys are cleared, and the application's login settings
						// are marked as changed.
						ClearStorageSetting();
						m_bProhibitMember = true;
						GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
						application.loginSettingsChanged = true;
					}
				}
				break;
			default:
				// negative codes end the progress as well
				if (msg.what < 0)
				{
					waitDialog.dismiss();
					resultMessage();
				}
				break;
			}
		}
	};

}
