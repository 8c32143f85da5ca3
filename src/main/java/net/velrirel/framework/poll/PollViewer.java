/*
 * Shows one poll fetched from the server by the "ID" intent extra, lets the user submit a vote for
 * one option, and deletes the poll from the action bar menu. RestRequest starts a
 * PollResponseParser bound to mAfterDown, whose message 2 stores the Survey in pollRecord and
 * builds the screen from it. Voting and deleting each start a new parser bound to mAfterControl.
 * Its message 2 records a status-1 reply in m_nDataSync, and its message 0 or any negative message
 * then calls resultMessage. On both handlers, message 1 shows the progress bar and message 0 hides
 * it.
 */
package net.velrirel.framework.poll;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.DateUtil;
import app.util.ItemCategory;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.Numbers;
import app.service.contact.FolderType;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextView;
import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.framework.sync.Survey;
import net.velrirel.framework.sync.SurveyOption;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PollViewer extends AppCompatActivity {
	private ProgressBar mActivity;

	private PollResponseParser restConnect;
	/**
	 * Starts at SYNC_EXISTS and changes only when a delete or update reply reports status 1; any
	 * other value makes resultMessage show the failure dialog.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	private String m_szServerId;
	private int nAccessType = -1;
	private ScrollView scrollView;
	private Survey pollRecord;
	/**
	 * While this stays 0, each GetServiceLoginInfo call below passes false; a positive value turns
	 * that flag to true.
	 */
	int nOrganizeID = 0;

	/**
	 * Receives the fetch started by RestRequest.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case 0:
            	mActivity.setVisibility(View.INVISIBLE);
                break;
            case 1:
            	mActivity.setVisibility(View.VISIBLE);
                break;
            case 2:
                // FETCH RECORD
                pollRecord = (Survey)msg.obj;
				displayVote(pollRecord);
                setActionCommand(pollRecord);
                break;
            default:
				// A negative code only hides the progress bar here; unlike mAfterControl it shows
				// no message.
				if(msg.what < 0) {
					if(mActivity.getVisibility() == View.VISIBLE)
						mActivity.setVisibility(View.INVISIBLE);
				}
                break;
            }
        }
    };

    /**
     * Receives the replies to ConfirmVote and scheduleDelete; it must see message 2 before message
     * 0 so that resultMessage reads the updated m_nDataSync.
     */
    Handler mAfterControl = new Handler() {
    	public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mActivity.setVisibility(View.INVISIBLE);
				resultMessage(m_nDataSync);
				break;
			case 1:
				mActivity.setVisibility(View.VISIBLE);
				break;
			case 2:
				// DELETE / UPDATE RESULT
				if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
					// arg1 selects how obj is read: a SyncRecord for a delete and a Survey for an
					// update; only status 1 counts as success.
					if(((SyncRecord)msg.obj).m_key.status == 1)
						m_nDataSync = SyncAction.SYNC_DELETE;
				} else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
					if(((Survey)msg.obj).m_key.status == 1)
						m_nDataSync = SyncAction.SYNC_UPDATE;
				}
				break;
			default:
				if (msg.what < 0) {
					if (mActivity.getVisibility() == View.VISIBLE)
						mActivity.setVisibility(View.INVISIBLE);
					// With m_nDataSync still SYNC_EXISTS, this path ends in the failure dialog.
					resultMessage(m_nDataSync);
				}
				break;
			}
    	}
    };

	/**
	 * Finds the checked radio button and reads nItem from the SurveyOption stored in its tag by
	 * displayVote. If no button is checked, nSelection stays -1. Because the test below is < 1, an
	 * option whose nItem is 0 is refused as well.
	 */
	private void ConfirmVote() {
		RadioGroup rGroup = (RadioGroup)findViewById(R.id.radioitems);
		int nSelection = -1;
		for(int i = 0; i < rGroup.getChildCount();i++) {
			RadioButton  rButton = (RadioButton)rGroup.getChildAt(i);
			if(rButton.isChecked()) {
				SurveyOption pOption = (SurveyOption)rButton.getTag();
				nSelection = pOption.nItem;
				break;
			}
		}
		if(nSelection <  1) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.warning_title))
			.setMessage(getString(R.string.MSG_NEED_POLL_SELECT))
			.setPositiveButton(getString(R.string.confirm_title), null)
			.show();
			return;
		}
		// The update carries the poll id, SYNC_UPDATE type and the chosen option; its result returns on
		// mAfterControl.
		SyncRecord record = new Survey();
		record.m_key.serverId = this.pollRecord.m_key.serverId;
		record.nSyncType = SyncAction.SYNC_UPDATE;
		((Survey) record).nAnswer = nSelection;
		// Each request gets its own parser and replaces the previous one in restConnect.
		restConnect = new PollResponseParser(mAfterControl);
		GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(commonVariables.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME,
				nOrganizeID > 0 ? true : false));
		restConnect.UpdateRecord(record);

	}

	/**
	 * Does nothing for a null poll. Options are added in RecordItems order, and each button keeps
	 * its SurveyOption as the tag that ConfirmVote reads back.
	 */
	private void displayVote(Survey pollItem) {
		if (pollItem == null)
			return;

		// Position Information
		TextView gdTextView = (TextView)findViewById(R.id.position);
		
		// Message Subject
		gdTextView = (TextView)findViewById(R.id.subject);
		gdTextView.setText(pollItem.szSubject);
		
		RadioGroup rGroup = (RadioGroup)findViewById(R.id.radioitems);
		SurveyOption pItem;
		for(int i = 0; i < pollItem.RecordItems.size();i++) {
			pItem=  pollItem.RecordItems.get(i);
			RadioButton rButton = new RadioButton(this);
			rButton.setText(pItem.szItem);
			rButton.setTextColor(getResources().getColor(R.color.textcolor));
			rButton.setTag(pItem);
			rGroup.addView(rButton);
		}

		TextView zoneName = (TextView)findViewById(R.id.statustitle);
		// A terminated poll shows the terminated status text; any other poll shows the period
		// text.
		zoneName.setText(getString(pollItem.bTerminated ? R.string.MSG_POLL_TERMINATE : R.string.MSG_POLL_PERIOD));

		TitleTextView titleView = (TitleTextView)findViewById(R.id.editor);
		titleView.setObject(getString(R.string.POLL_EDITOR_TITLE), pollItem.szName);

		// Both ends use yyyy-MM-dd and are joined as "start ~ end".
		String szPeriod = String.format("%s ~ %s", DateUtil.formatDate(pollItem.dtCreate, "yyyy-MM-dd"),DateUtil.formatDate(pollItem.dtTerminate, "yyyy-MM-dd"));
		titleView = (TitleTextView)findViewById(R.id.search);
		titleView.setObject(getString(R.string.POLL_PERIOD_TITLE), szPeriod);

		titleView = (TitleTextView)findViewById(R.id.memo);
		titleView.setObject(getString(R.string.TITLE_CONTENT),pollItem.szNote);

		// The scroll view is shown only after every field has been filled.
		scrollView.setVisibility(View.VISIBLE);

	}

    /**
     * After a successful delete or update, the loaded pollRecord (not the reply object) is handed
     * to CommonVariables.RestDataSync with the action. The activity then finishes with RESULT_OK.
     */
    private void resultMessage(SyncAction sType) {
    	if(sType ==  SyncAction.SYNC_DELETE) {
			GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.UNKNOWN_FOLDER, SyncAction.SYNC_DELETE, pollRecord);
			this.setResult(RESULT_OK, null); 
			finish();
    	}
    	else if(sType == SyncAction.SYNC_UPDATE) {
			GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.UNKNOWN_FOLDER, SyncAction.SYNC_UPDATE, pollRecord);
			this.setResult(RESULT_OK, null); 
			finish();
    	}
    	else
    	{
			// Any other state, including a vote whose reply status was not 1, shows the
			// delete-failed message.
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error_title))
			.setMessage(getString(R.string.MSG_DELETE_FAILED))
			.setPositiveButton(getString(R.string.confirm_title), null)
			.show();
    	}
    }

    /**
     * Deletes the record currently held in pollRecord; the reply arrives on mAfterControl.
     */
    private void scheduleDelete() {
		restConnect = new PollResponseParser(mAfterControl);
		GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(commonVariables.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME,
				nOrganizeID > 0 ? true : false));
		restConnect.DeleteRecord(pollRecord);

    }
	private void setActionCommand(Survey eventItem) {
		GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
		// the category values are read but not used
		ItemCategory category = GlobalVelrirel.defaultCategory;
		ItemCategory conference = ItemCategory.CONFERENCE;
	}

    /**
     * Any earlier parser is replaced; the fetched Survey comes back through mAfterDown message 2.
     */
    public void RestRequest(String szID) {
		restConnect = new PollResponseParser(mAfterDown);
		GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
		restConnect.SetConnectPoint(commonVariables.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME,
				nOrganizeID > 0 ? true : false));
		restConnect.FetchRecord(szID);		
    	
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When restored from saved state before the application has loaded, the activity closes
		// without building the screen.
		if (savedInstanceState != null) {
			if (!CommonVariables.IsApplicationLoaded) {
				this.finish();
				return;
			}
		}
		this.setContentView(R.layout.with_poll_viewer);
        // get actionbar
		ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
		// progress bar
		mActivity = (ProgressBar)findViewById(R.id.progress);
		scrollView = (ScrollView)findViewById(R.id.scrollview);

		Button rButton = (Button)findViewById(R.id.resultvote);
		rButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(PollViewer.this,PollResultViewer.class);
            	// Uses the same "ID" key that this activity reads in onCreate.
            	intent.putExtra("ID", pollRecord.m_key.serverId);
            	PollViewer.this.startActivity(intent);
            }
		});
		findViewById(R.id.vote_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ConfirmVote();
            }
		});
		RestRequest(getIntent().getStringExtra("ID"));	

    }

	/**
	 * Delete is added when any bit of Numbers.deleteAccess is set in nAccessType. Modify needs every
	 * bit of Numbers.modifyAccess plus a terminated poll. nAccessType starts at -1, with all bits set,
	 * so both mask tests pass for any nonzero masks.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int nSdPass = Numbers.modifyAccess;
		if((this.nAccessType & Numbers.deleteAccess) != 0) {
			menu.add(0, 5, 0 , getString(R.string.RECORD_DELETE))
			.setIcon(R.drawable.gd_action_bar_group)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// pollRecord is null until the fetch arrives, so the modify item is left out of any menu
		// built before then.
		if(pollRecord != null && pollRecord.bTerminated && (this.nAccessType & nSdPass) == nSdPass)
			menu.add(0, 4, 0 , getString(R.string.RECORD_MODIFY))
			.setIcon(R.drawable.gd_action_bar_group)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// Item 5 is the delete entry added in onCreateOptionsMenu.
		case 5:
			scheduleDelete();
			return true;
		case 4:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
