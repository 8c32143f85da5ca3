/*
 * Shows a withdrawal explanation page with one button that withdraws an ASSIGN member after two
 * confirmations, or opens RetryMemberRequestPage for anyone else. RestRequest posts a PROHIBIT
 * assignment for CommonVariables.m_szNickName through a RestConnection that reports back to
 * mAfterDown. That handler records success in m_bProhibitMember and then shows the outcome dialog.
 * Unlike the login settings screen, a successful withdrawal here leaves the stored preferences
 * untouched.
 */
package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.settings.RestConnection;
import app.auth.AssignStatus;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemberWithdrawal extends AppCompatActivity
{
	private TextView titleView;
	private TextView messageView;
	private TextView subMessageView;
	private Button withdrawButton;

	private RestConnection restConnect;
	/**
	 * Becomes true only when a status 1 reply arrives. It decides which result dialog is shown and
	 * is passed back as "Prohibit".
	 */
	private boolean m_bProhibitMember = false;

	private ProgressDialog waitDialog;
	private RestProgressBar mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A recreated instance whose application is not loaded closes instead of building its
		// views.
		if (savedInstanceState != null && CommonVariables.IsApplicationLoaded == false)
		{
			finish();
			return;
		}
		this.setContentView(R.layout.with_default_message_page);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		displayInit();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// No menu is inflated, so the action bar shows only the up arrow that
		// onOptionsItemSelected handles.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void displayInit()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mActivity = (RestProgressBar)findViewById(R.id.progress);
		titleView = (TextView)findViewById(R.id.gd_text);
		titleView.setText(getString(R.string.REGISTER_EXIT_TITLE));

		Log.d("...........", String.format("WithgroupEditor %d", 1));

		messageView = (TextView)findViewById(R.id.gd_message);
		messageView.setText(getString(R.string.HELP_MEMBER_WITHDRAWAL_MESSAGE));

		Log.d("...........", String.format("WithgroupEditor %d", 2));

		subMessageView = (TextView)findViewById(R.id.sub_message);
		withdrawButton = (Button)findViewById(R.id.requset_button);
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		// The button always shows the exit title, whatever the member's assignment status.
		withdrawButton.setText(getString(R.string.REGISTER_EXIT_TITLE));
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

	/**
	 * On success the button returns RESULT_OK with the "Prohibit" extra and finishes. On failure
	 * the dialog just closes and the page stays open.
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

	private void withdrawalMember()
	{
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		// Only an ASSIGN member can be withdrawn here. Any other status opens
		// RetryMemberRequestPage with the nickname, using request code 0.
		if (application.getMemberAssign() == AssignStatus.ASSIGN.ordinal())
		{
			withdrawalMemberRequest();
		}
		else
		{
			Intent intentValue = new Intent(MemberWithdrawal.this, RetryMemberRequestPage.class);
			application = (GlobalVelrirel)getApplicationContext();
			intentValue.putExtra("Nickname", CommonVariables.m_szNickName);
			startActivityForResult(intentValue, 0);
		}
	}

	private void withdrawalMemberRequest()
	{
		// Both dialogs must be confirmed before RestRequest runs. Cancelling either one does
		// nothing further.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.warning_title)).setMessage(getString(R.string.REGISTER_PROHIBIT_MEMBER)).setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(
							MemberWithdrawal.this);
					alertDlg.setTitle(getString(R.string.warning_title)).setMessage(
							getString(R.string.REGISTER_PROHIBIT_MEMBER_WARNING)).setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0,
								int arg1)
						{
							RestRequest();
						}
					}).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0,
								int arg1)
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
		// A new connection is created for each request. It is tied to mAfterDown so its progress
		// and reply reach the handler on this activity.
		restConnect = new RestConnection(mAfterDown);
		GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(application.GetServiceLoginInfo(CommonVariables.DEFAULT_MEMBER_SERVICE, false));
		restConnect.PostMemberAssign(CommonVariables.m_szNickName, AssignStatus.PROHIBIT);

	}

	/**
	 * Code 1 shows the wait dialog, code 2 carries the server reply, and code 0 or any negative
	 * code closes the dialog and shows the result. The reply has to come before the closing code
	 * for the success dialog to appear.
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
				if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal())
				{					
					SyncRecord reply = (SyncRecord) msg.obj;
					// Status 1 counts as success. Only the in-memory flags change here, and no
					// preference is removed.
					if (reply.m_key.status == 1)
					{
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
