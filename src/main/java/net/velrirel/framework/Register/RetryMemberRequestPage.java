/*
 * Sends a retry-member-register request for one email address, prefilled from the "Nickname"
 * intent extra or else from CommonVariables.m_szNickName. Submit posts the address through a
 * RestConnection whose replies reach mAfterDown. There, code 1 shows the wait dialog, code 2 with
 * status 1 marks success, and code 0 or any negative code closes the dialog and shows the outcome
 * through resultMessage.
 */
package net.velrirel.framework.Register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;
import app.util.SyncRecord;

import activesync.settings.RestConnection;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class RetryMemberRequestPage  extends AppCompatActivity {

	private TextView titleText;
	private TextView commentText;
	private TextView emailTitleText;
	private EditText emailText;
	private Button submitButton;
	private ProgressDialog waitDialog;
	/**
	 * Set only by a code 2 reply with status 1; if it is still false at close, resultMessage
	 * reports failure.
	 */
	private boolean m_bForgotSubmit = false;
	
	/**
	 * The latest connection, kept so onDestroy can interrupt a request still running.
	 */
	private RestConnection restConnect;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_retrymember_request);
		
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
		initial();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
            return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
        if (restConnect != null)
         	restConnect.RestInterrupt();
    	
		super.onDestroy();
	}

	private void initial()
	{
		titleText = (TextView)findViewById(R.id.title_textview);
		commentText = (TextView)findViewById(R.id.comment_textview);
		
		emailTitleText = (TextView)findViewById(R.id.email_title_textView);				
		emailText = (EditText)findViewById(R.id.email_editText);
		
		emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		emailText.setPrivateImeOptions("defaultInputmode=english;");
		
		String szNick = getIntent().getStringExtra("Nickname");
		// Falls back to the nickname saved in CommonVariables when the caller passed none.
		if (StringUtils.isEmpty(szNick)){
			GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();
			szNick = CommonVariables.m_szNickName;
		}
		
		// With an address prefilled, the keyboard stays hidden; otherwise the field is enabled for
		// typing.
		if (!StringUtils.isEmpty(szNick))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		else
			emailText.setEnabled(true);
		
		emailText.setText(szNick);

		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRequest();
			}
		});	

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);
	}
	
	
	private void resultMessage()
	{
		String szTitle = null;
		String szMessage = null;
		String szButton = getString(R.string.confirm_title);
		AlertDialog.Builder dlgBuilder = null;
				
		// On success, confirming the alert closes the page; on failure the page stays open so the
		// address can be submitted again.
		if (m_bForgotSubmit) {
			szMessage = getString(R.string.REGISTER_MEMBER_RETRY_CONFIRM);
			dlgBuilder = new AlertDialog.Builder(this)
			.setTitle(szButton)
			.setMessage(szMessage)
			.setPositiveButton(szButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		else {
			szTitle = getString(R.string.error_title);
			szMessage = getString(R.string.REGISTER_MAILSEND_FAILED);
			dlgBuilder = new AlertDialog.Builder(this)
			.setTitle(szTitle)
			.setMessage(szMessage)
			.setPositiveButton(szButton, null);
		}
		
		dlgBuilder.show();
	}	
	
	/**
	 * Code 2 only records the outcome, and the closing code 0 or a negative code shows it, so
	 * success counts only if code 2 arrives first.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				waitDialog.dismiss();
				resultMessage();
				return;

			case 2:
				SyncRecord syncRecord = (SyncRecord)msg.obj;
				
				if (syncRecord.m_key.status == 1)
					m_bForgotSubmit = true;
				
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
	
	public void submitRequest(){
		String nickname = emailText.getText().toString();
		
		// Only emptiness is checked here, not the email format.
		if (StringUtils.isEmpty(nickname)){
			new AlertDialog.Builder(this).setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_CHANGE_PASSWORD_INPUT))
			.setPositiveButton(R.string.confirm_title, null).show();
			return;
		}
		
		RestRequest(nickname);
	}
	
	public void RestRequest(String nickname){
		// A new connection is made for each submit. The password argument is empty because only
		// the address is sent.
		restConnect = new RestConnection(mAfterDown);
		GlobalVelrirel globalApp = (GlobalVelrirel) getApplicationContext();		
		restConnect.SetConnectPoint(globalApp.m_szRestUrl, "", 
									nickname, "", 
									"Service", CommonVariables.DEFAULT_SERVICENAME);
		
		restConnect.PostRetryMemberRegister(nickname);
	}

}
