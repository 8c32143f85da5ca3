/*
 * Activity that asks the REST service to send a password-reset message for an email address.
 * submitRequest checks that the field is not empty, then starts a RestConnection that reports its
 * progress through the mAfterDown handler. A message with what 1 shows the wait dialog, 2 records
 * whether the create succeeded, and zero or negative closes the dialog and shows the result.
 * m_bForgotSubmit carries the outcome from the handler to resultMessage, which closes the page on
 * success and leaves it open on failure.
 */
package net.velrirel.framework.Register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import activesync.settings.RestConnection;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ForgotPasswordPage extends AppCompatActivity {

	// Class member variables
	RestConnection restConnect;
	
	private ProgressDialog waitDialog;

	/**
	 * Set to true only by handler case 2; it decides which dialog resultMessage builds.
	 */
	private boolean m_bForgotSubmit = false;
	
	TextView titleText;
	TextView commentText;
	TextView emailTitleText;
	EditText emailText;
	Button submitButton;
	
	/**
	 * Created with no looper argument, so messages run on the thread that builds the activity, the
	 * UI thread. That is why the handler can show and dismiss dialogs directly.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// Request finished (0) or failed (negative)
				case 0:
				// Case 0 and default share this body. The check limits it to 0 and negative
				// values, so positive codes other than 1 and 2 are ignored.
				default:
					{
						if (msg.what <= 0) {
							waitDialog.dismiss();
							resultMessage();
						}
					}
					break;

				case 1:
					{
						waitDialog.show();
					}
					break;
					
				case 2:
					{
						// Success requires arg1 to be SYNC_CREATE and the record key's status to
						// be 1. The short-circuit means obj is cast to SyncRecord only after the
						// action matches.
						if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal() && ((SyncRecord)msg.obj).m_key.status == 1) {
							m_bForgotSubmit = true;
						}
					}
					break;
			}
		}
	};
	
	private void initial()
	{
		titleText = (TextView) findViewById(R.id.title_textview);
		commentText = (TextView) findViewById(R.id.comment_textview);
		emailTitleText = (TextView) findViewById(R.id.email_title_textView);
		emailText = (EditText) findViewById(R.id.email_editText);
		emailText.setPrivateImeOptions("defaultInputmode=english;");
		
		// The address comes from the "Nickname" intent extra and falls back to
		// CommonVariables.m_szNickName when that is empty.
		String Nickname = getIntent().getStringExtra("Nickname");
		if (StringUtils.isEmpty(Nickname)) {
			GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
	    	Nickname = CommonVariables.m_szNickName;	    	
		}
		
		if (!StringUtils.isEmpty(Nickname)) {
			// With an address already filled in, the soft keyboard stays hidden on entry.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		emailText.setText(Nickname);
		
		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	submitRequest();
            }
    	});
		
		waitDialog = new ProgressDialog(this); 
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		// The dialog is not cancelable, so it stays up until a zero or negative message dismisses
		// it.
		waitDialog.setCancelable(false);
	}

	private void resultMessage()
	{
		// On success the confirmation's button closes the activity; on failure the error dialog
		// only dismisses itself, so the user can retry.
		AlertDialog.Builder builder = 
				(m_bForgotSubmit) ?
		new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_title)
			.setMessage(getString(R.string.FORGOT_PASSWORD_CONFIRM))
			.setPositiveButton(R.string.confirm_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						finish();
					}
			}) :

		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error_title))
			.setMessage(getString(R.string.REGISTER_MAILSEND_FAILED))
				.setPositiveButton(getString(R.string.confirm_title), null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void RestRequest(String email)
	{
		// A new connection is made for each request and kept in a field so onDestroy can interrupt
		// it.
		restConnect = new RestConnection(mAfterDown);

    	GlobalVelrirel ware = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(ware.m_szRestUrl, "", email, "", "Service", CommonVariables.DEFAULT_SERVICENAME);
		restConnect.PostForgotPassword(email);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_forgot_password_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		initial();
	}
	
	@Override
	public void onDestroy()
	{
		// Stops any connection still running when the page is destroyed, before the handler could
		// touch dialogs of a finished activity.
		if (restConnect != null)
			restConnect.RestInterrupt();

		super.onDestroy();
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

    public void submitRequest()
	{
    	String email = emailText.getText().toString();
    	
    	// An empty address shows a warning and sends no request.
    	if (StringUtils.isEmpty(email)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.warning_title)
			.setMessage(getString(R.string.MSG_CHANGE_PASSWORD_INPUT))
			.setPositiveButton(
					R.string.confirm_title, null).show();
    	} else {
        	RestRequest(email);
    	}
	}
}
