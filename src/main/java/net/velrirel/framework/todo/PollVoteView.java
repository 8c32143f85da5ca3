/*
 * Lets the user read one poll and cast a vote in it. RestRequest fetches the Survey through a
 * PollResponseParser wired to mAfterDown, which fills the layout with one radio button per option
 * and decides whether the vote button is shown. ConfirmVote sends the chosen option number through
 * a fresh parser wired to mAfterControl. That handler records the outcome in m_nDataSync and, when
 * the request finishes, turns it into a Confirm mode for the listener or an error dialog.
 * pollRecord is shared between the two paths and must be loaded before a vote is sent.
 */
package net.velrirel.framework.todo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.DateUtil;
import app.util.ItemCategory;
import app.util.SyncAction;
import app.util.SyncRecord;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextView;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.framework.sync.Survey;
import net.velrirel.framework.sync.SurveyOption;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PollVoteView extends LinearLayout {
	
	private Context mContext = null;	
	/**
	 * Outcome of the last control request. Only SYNC_DELETE and SYNC_UPDATE are reported as
	 * success by resultMessage, so this starting value leads to the error dialog.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;	
	private PollResponseParser restConnect;

	private int nAccessType = -1;
	/**
	 * Stored by RestRequest and reused by every later request, so votes use the same login variant
	 * as the fetch.
	 */
	int nOrganizeID = 0;
	
	private ViewSelectListener mClickListener;
	
	private ProgressBar mActivity; 
	private ScrollView scrollView;
    private Button voteButton;
    
	private String m_szServerId;
	
	private Survey pollRecord;
	
	/**
	 * Same code scheme as the fetch handler in PollResultView, except that code 2 also updates the
	 * vote button.
	 */
	Handler mAfterDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				mActivity.setVisibility(View.VISIBLE);
				break;
			case 2:
				pollRecord = (Survey)msg.obj;
				displayVote(pollRecord);
				setActionCommand(pollRecord);
				break;
			case 0:
				mActivity.setVisibility(View.INVISIBLE);
				break;
			default:
				if(msg.what < 0 && mActivity.getVisibility() == View.VISIBLE) {
					mActivity.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}				
	};
	
	/**
	 * Code 2 only records the outcome and returns; the listener or dialog is triggered later, by
	 * code 0 or a negative code. For example, 1, 2 with status 1, then 0 shows the spinner, sets
	 * SYNC_UPDATE, hides the spinner and calls Confirm(1). Non-negative codes other than 0, 1 and
	 * 2 are ignored.
	 */
	Handler mAfterControl = new Handler() {
		@Override
		public void handleMessage(Message msg) {							
			switch(msg.what) {
			case 1:
				mActivity.setVisibility(View.VISIBLE);
				return;
			case 2:
				if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal()){
					if(((SyncRecord)msg.obj).m_key.status == 1){
						m_nDataSync = SyncAction.SYNC_DELETE;
					}
				}
				else if(msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()){
					Survey tempRecord = (Survey)msg.obj;
					if(tempRecord.m_key.status == 1){
						m_nDataSync = SyncAction.SYNC_UPDATE;
						// Only the answer is copied into the displayed record, and the vote button
						// is then hidden because nAnswer is no longer 0.
						pollRecord.nAnswer = tempRecord.nAnswer;
						setActionCommand(pollRecord);
					}
				}				
				return;
			case 0:
				mActivity.setVisibility(View.INVISIBLE);
				break;
			default:				
				if(msg.what >= 0){
					return;
				}
				if(mActivity.getVisibility() == View.VISIBLE) {
					mActivity.setVisibility(View.INVISIBLE);
				}				
				break;
			}			
			
			resultMessage(m_nDataSync);
		}				
	};
	
	public PollVoteView(Context context) {
		this(context, null);
	}

	public PollVoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
		
		init();
	}
	
	public void Confirm(int nMode){
		if(mClickListener != null)
			mClickListener.selectView(this, nMode);
	}
	
	public void RestRequest(String szServerId, int nServiceType, ViewSelectListener clickListener) {
		mClickListener = clickListener;
		// Kept so a later vote can select the same login info as this fetch.
		nOrganizeID = nServiceType;
		
		restConnect = new PollResponseParser(mAfterDown);

		GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
		restConnect.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, nOrganizeID > 0 ? true : false));
		restConnect.FetchRecord(szServerId);
	}
	
	public void init() {		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.with_todo_poll_layout, this, true);			

		mActivity = (ProgressBar)findViewById(R.id.progress);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		
		Button pollResultButton;
		pollResultButton = (Button)findViewById(R.id.resultvote);
		pollResultButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Confirm(3);
			}
		});		
		
		voteButton = (Button)findViewById(R.id.vote_button);
		voteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConfirmVote();
			}
		});						
		// Stays hidden until a record arrives and setActionCommand decides.
		voteButton.setVisibility(View.INVISIBLE);		
	}	

	private void setActionCommand(Survey record){
		// Voting is offered only for an open poll with no recorded answer.
		if(record.bTerminated || record.nAnswer != 0){			
			voteButton.setVisibility(View.INVISIBLE);
		}
		else {			
			voteButton.setVisibility(View.VISIBLE);
		}
		
		GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
		if(GlobalVelrirel.defaultCategory == ItemCategory.CONFERENCE){
		}
	}
	
	private void ConfirmVote(){
		// Checked before the radio group, so a user who already answered gets a warning and no
		// request is sent.
		if(pollRecord.nAnswer > 0){
			AlertDialog alertDlg = new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.warning_title)).
		 				setMessage(getContext().getString(R.string.MSG_ALREADY_ANSWERED)).setPositiveButton(getContext().getString(R.string.confirm_title), null).show();					
		    return;
		}
		
		// -1 means no checked button was found. The test below also rejects options numbered 0 or
		// less.
		int nPoll = -1;
		RadioGroup radioGroup;
		RadioButton radioButton;

		radioGroup = (RadioGroup)findViewById(R.id.radioitems);

		for(int nScan = 0;nScan <radioGroup.getChildCount();nScan++){
			radioButton = (RadioButton)radioGroup.getChildAt(nScan);
			if(radioButton.isChecked()){
				SurveyOption recordOption = (SurveyOption)radioButton.getTag();
				nPoll = recordOption.nItem;
				break;					
			}
		}
		
		if(nPoll < 1){
			AlertDialog alertDlg = new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.warning_title)).
	 				setMessage(getContext().getString(R.string.MSG_NEED_POLL_SELECT)).setPositiveButton(getContext().getString(R.string.confirm_title), null).show(); 					    					    
		
		    return;
		}
		
		// The update carries only the server id, the chosen option number and the sync type, not a
		// copy of the whole loaded record.
		Survey record = new Survey();				
		
		record.m_key.serverId = pollRecord.m_key.serverId;
		record.nAnswer = nPoll;
		record.nSyncType = SyncAction.SYNC_UPDATE;
		
		// Replaces the fetch parser so that replies go to mAfterControl instead of mAfterDown.
		restConnect = new PollResponseParser(mAfterControl);
		
		GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
		restConnect.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, nOrganizeID > 0 ? true : false));
		restConnect.UpdateRecord(record);		
	}

	private void displayVote(Survey record){
		if(record == null)
			return;

		TextView infoTextView;
		
		infoTextView = (TextView)findViewById(R.id.position);
		infoTextView.setText(record.szConference);
		infoTextView.setVisibility(View.GONE);
		
		infoTextView = (TextView)findViewById(R.id.subject);
		infoTextView.setText(record.szSubject);
		
		RadioGroup radioGroup;
		RadioButton radioButton;
		
		radioGroup = (RadioGroup)findViewById(R.id.radioitems);
		
		// Buttons are added in list order, so position i holds option i+1 when options are
		// numbered from 1.
		for(int nScan = 0;nScan < record.RecordItems.size();nScan++){
			SurveyOption item = record.RecordItems.get(nScan);
			radioButton = new RadioButton(getContext());
			radioButton.setText(item.szItem);
			radioButton.setTextColor(getResources().getColor(R.color.textcolor));
			radioButton.setTag(item);
			radioGroup.addView(radioButton);			
		}
		
		infoTextView = (TextView)findViewById(R.id.statustitle);
		if(record.bTerminated){
			if(record.nAnswer > 0){
				// nAnswer is treated as a 1-based position: an answer of 2 checks the child at
				// index 1. It must not exceed the number of options added above.
				radioButton = (RadioButton)radioGroup.getChildAt(record.nAnswer - 1);
				radioButton.setChecked(true);
			}
			infoTextView.setText(getContext().getString(R.string.MSG_POLL_TERMINATE));
		}
		else if(record.nAnswer > 0){
			radioButton = (RadioButton)radioGroup.getChildAt(record.nAnswer - 1);
			radioButton.setChecked(true);
			infoTextView.setText(getContext().getString(R.string.MSG_POLL_SUCCESS_STATUS));				
		}
		else{
			infoTextView.setText(getContext().getString(R.string.MSG_POLL_PERIOD));		
		}
				
		TitleTextView titleTextView;	
		
		titleTextView = (TitleTextView)findViewById(R.id.editor);
		titleTextView.setObject(getContext().getString(R.string.POLL_EDITOR_TITLE), record.szFullName);
		titleTextView.setContentFontSize(15.0F);
		titleTextView.setVisibility(View.GONE);
		
		// Both dates are shown as yyyy-MM-dd joined by a tilde, for example a start and an end day
		// around " ~ ".
		String dateString = String.format("%s ~ %s", DateUtil.formatDate(record.dtCreate, "yyyy-MM-dd"), DateUtil.formatDate(record.dtTerminate, "yyyy-MM-dd"));
		titleTextView = (TitleTextView)findViewById(R.id.search);
		titleTextView.setObject(getContext().getString(R.string.POLL_PERIOD_TITLE), dateString);
		titleTextView.setContentFontSize(15.0F);
				
		titleTextView = (TitleTextView)findViewById(R.id.memo);
		titleTextView.setObject(getContext().getString(R.string.TITLE_CONTENT), record.szNote);
		titleTextView.setContentFontSize(15.0F);
		
		scrollView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mode 0 reports a delete and mode 1 an update. Any other state means no success was recorded,
	 * and an error dialog is shown instead of notifying the listener.
	 */
	private void resultMessage(SyncAction state){
		AlertDialog alertDlg;
		
		switch(state){
		case SYNC_DELETE:
			Confirm(0);
			break;
		case SYNC_UPDATE:
			Confirm(1);
			break;
		default:
			alertDlg = new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.error_title)).
		 				setMessage(getContext().getString(R.string.MSG_DELETE_FAILED)).setPositiveButton(getContext().getString(R.string.confirm_title), null).show();					
			break;
		}
	}
	
	private void scheduleDelete() {
		restConnect = new PollResponseParser(mAfterControl);
		
		GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
		restConnect.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, nOrganizeID > 0 ? true : false));
		restConnect.DeleteRecord(pollRecord);
	}	
}
