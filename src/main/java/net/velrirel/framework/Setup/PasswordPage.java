/*
 * Lets the user change their account password: it shows the nickname and three password fields,
 * and the save menu item validates them before sending the new password to the member service. The
 * request goes through a RestConnection built around the mAfterDown handler. That handler shows
 * the wait dialog, records success when an update reply has status 1, and on an ending code closes
 * the dialog and reports the result. Two fields link the request to its reply: m_szPassword is set
 * before the request and saved by the handler, and m_bPasswordChanged is set by the handler and
 * read by resultMessage.
 */
package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import activesync.settings.RestConnection;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.TitleTextView;
import net.velrirel.framework.controls.TitleVelrirelPasswordEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PasswordPage extends AppCompatActivity {

	private TitleTextView nickText;
	private TitleVelrirelPasswordEdit passwordEdit;
	private TitleTextEdit changeEdit;
	private TitleTextEdit confirmEdit;
	private ProgressDialog waitDialog;
	private String m_szPassword = null;
	private boolean m_bPasswordChanged = false;
	private RestConnection restConnect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start, with a null bundle, always builds the screen. A restore from saved state
		// while CommonVariables.IsApplicationLoaded is false closes the page instead.
		if (savedInstanceState != null)
			if (!CommonVariables.IsApplicationLoaded) {
				finish();
				return;
			}
		setContentView(R.layout.with_setup_password_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// displayInit must run first because displayRecord writes into nickText, which displayInit
		// looks up.
		displayInit();
		displayRecord();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
			if (StringUtils.isEmpty(CommonVariables.m_szNickName))
				return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The checks run in a fixed order and stop at the first failure, each showing a warning and
	 * focusing the field at fault: wrong current password, empty new password, empty confirmation,
	 * new equal to current, then new differing from confirmation.
	 */
	void changePassword(){
		// Any non-zero passwordCompare result is treated as a wrong current password.
		if(passwordEdit.passwordCompare()!=0){
			new AlertDialog.Builder(PasswordPage.this).setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_CURRENT_PASSWORD_FAILED))
			.setPositiveButton(R.string.confirm_title,null)
			.show();

			passwordEdit.setFocus(true);

			return;
		}
		if(changeEdit.getText().length()==0)
		{
			new AlertDialog.Builder(PasswordPage.this).setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_CHANGE_PASSWORD_INPUT))
			.setPositiveButton(R.string.confirm_title,null)
			.show();

			changeEdit.setFocus(true);
			return;
		}
		if(confirmEdit.getText().length()==0)
		{
			new AlertDialog.Builder(PasswordPage.this).setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_CONFIRM_PASSWORD_INPUT))
			.setPositiveButton(R.string.confirm_title,null)
			.show();

			confirmEdit.setFocus(true);
			return;
		}
		if(passwordEdit.compareTo(changeEdit.getText())==0){
			new AlertDialog.Builder(PasswordPage.this).setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_SAME_PASSWORD))
			.setPositiveButton(R.string.confirm_title,null)
			.show();

			changeEdit.setFocus(true);
			return;
		}

		// String.compareTo is exact and case-sensitive, so "abc" against "ABC" fails here.
		if(changeEdit.getText().compareTo(confirmEdit.getText())!=0){
			new AlertDialog.Builder(PasswordPage.this).setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_NOTSAME_PASSWORD))
			.setPositiveButton(R.string.confirm_title,null)
			.show();

			confirmEdit.setFocus(true);
			return;
		}

		// Every check has passed by now, so the confirmation text is identical to the new
		// password.
		PasswordConfirm(confirmEdit.getText());
	}
	/**
	 * The password is kept in m_szPassword before the request so the handler can save it once the
	 * server confirms. A null argument sends nothing.
	 */
	private void PasswordConfirm(String szPassword){
		if(szPassword!=null) {
			m_szPassword = szPassword;
			RestRequest(szPassword);
		}
	}
	private void displayInit(){
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		nickText = (TitleTextView)findViewById(R.id.nick_edit);
		nickText.setTitle(getString(R.string.USERID_TITLE));

		
		passwordEdit = (TitleVelrirelPasswordEdit)findViewById(R.id.password_edit);
		passwordEdit.setTitle(getString(R.string.CURRENT_PASSWORD_TITLE));
		passwordEdit.setPassword(true);
		passwordEdit.setPrivateImeOptions("defaultInputmode=english;");
		// This is the same preference file the handler uses when it saves the new password.
		passwordEdit.setPreference(BasicApplication.DEFAULT_PREFERENCE_NAME);
		
		changeEdit = (TitleTextEdit)findViewById(R.id.change_edit);
		changeEdit.setTitle(getString(R.string.CHANGE_PASSWORD_TITLE));
		changeEdit.setPassword(true);
		changeEdit.setPrivateImeOptions("defaultInputmode=english;");

		confirmEdit = (TitleTextEdit)findViewById(R.id.confirm_edit);
		confirmEdit.setTitle(getString(R.string.CONFIRM_PASSWORD_TITLE));
		confirmEdit.setPassword(true);
		confirmEdit.setPrivateImeOptions("defaultInputmode=english;");

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		// Because the dialog cannot be cancelled, only the handler's ending code closes it.
		waitDialog.setCancelable(false);
	}
	private void displayRecord(){
		GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();

		nickText.setContent(CommonVariables.m_szNickName);
	}
	/**
	 * On success this deletes "<nickname>.dat" and closes the page when the dialog is dismissed.
	 * On failure the page stays open so the user can try again.
	 */
	private void resultMessage(){
		if(m_bPasswordChanged){
			GlobalVelrirel gwrbApp = (GlobalVelrirel) getApplicationContext();
			CommonVariables.deleteFilename(String.format("%s.dat", CommonVariables.m_szNickName ), false);
			new AlertDialog.Builder(PasswordPage.this).setTitle(R.string.confirm_title)
			.setMessage(getString(R.string.MSG_PASSWORD_CHANGED))
			.setPositiveButton(R.string.confirm_title,null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			})
			.show();
		}else{
			new AlertDialog.Builder(PasswordPage.this).setTitle(getString(R.string.error_title))
			.setMessage(getString(R.string.MSG_PASSWORD_CHANGE_FAILED))
			.setPositiveButton(getString(R.string.confirm_title),null)
			.show();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.save:
			changePassword();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Codes handled: 1 shows the wait dialog, 2 carries a sync result, and any code of zero or
	 * below ends the exchange.
	 */
	Handler mAfterDown = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				waitDialog.show();
				break;
			case 2:
				// Only an update result whose status is 1 counts as success. It must arrive
				// before the ending code, or resultMessage reports failure.
				if(msg.arg1==SyncAction.SYNC_UPDATE.ordinal()){
					SyncRecord reply = (SyncRecord) msg.obj;
					if(reply.m_key.status==1){

						GlobalVelrirel gwrbApp = (GlobalVelrirel)getApplicationContext();
						SharedPreferences sharedPref = getSharedPreferences( BasicApplication.DEFAULT_PREFERENCE_NAME, MODE_PRIVATE );
						// The password is stored locally only after the server has reported status
						// 1.
						gwrbApp.getAuthRecord().savePassword(m_szPassword, sharedPref);
						m_bPasswordChanged = true;
						gwrbApp.loginSettingsChanged = true;
					}

				}
				break;
			default:
				// zero and negative codes close the wait dialog and report the result
				if(msg.what<=0){
					waitDialog.dismiss();
					resultMessage();
				}
				break;
			}

		}
	};
	/**
	 * A new RestConnection is created on each call, bound to mAfterDown and pointed at the member
	 * service's login endpoint.
	 */
	public void RestRequest(String szPassword)
	{
		restConnect = new RestConnection(mAfterDown);
		GlobalVelrirel gwrbApp = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(gwrbApp.GetServiceLoginInfo( CommonVariables.DEFAULT_MEMBER_SERVICE, false ));
		restConnect.PostUserPassword(szPassword);
	}
}
