/*
 * Shows the tally of one poll inside an inflated layout: RestRequest hands the handler below to a
 * PollResponseParser and asks it for one record, and a message with code 2 carrying a Survey fills
 * the subject, one PollProgressView per option and a status line. The progress bar is driven by
 * the other message codes. Both the previous button and the caller's listener are routed through
 * Confirm.
 */
package net.velrirel.framework.todo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.PollProgressView;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.framework.sync.Survey;
import net.velrirel.framework.sync.SurveyOption;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PollResultView extends LinearLayout {
	
	private Context mContext = null;	
	
	private ViewSelectListener mClickListener;
	
	ProgressBar mActivity; 
	ScrollView scrollView;
    
    PollResponseParser restConnect;
	
	Survey pollRecord;
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the view. Code
	 * 1 shows the spinner, 2 delivers the Survey, 0 hides the spinner, and any negative code hides
	 * it only if it is still visible.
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
		
	public PollResultView(Context context) {
		this(context, null);
	}

	public PollResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
		
		init();
	}
	
	/**
	 * The mode is passed through unchanged, so the listener tells the buttons apart by it. Nothing
	 * happens until RestRequest has stored a listener.
	 */
	public void Confirm(int nMode){
		if(mClickListener != null)
			mClickListener.selectView(this, nMode);
	}
	
	/**
	 * Must run after construction, because the parser reports back through mAfterDown. A positive
	 * nServiceType selects the true variant of the login info, and zero or a negative value
	 * selects false.
	 */
	public void RestRequest(String szServerId, int nServiceType, ViewSelectListener clickListener) {
		mClickListener = clickListener;
				
		restConnect = new PollResponseParser(mAfterDown);

		GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
		restConnect.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, nServiceType > 0 ? true : false));
		restConnect.FetchRecord(szServerId);
	}
	
	public void init() {		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.with_todo_poll_result_layout, this, true);	
		
		mActivity = (ProgressBar)findViewById(R.id.progress);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		
		Button previousButton;
		previousButton = (Button)findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mode 3 is the same code PollVoteView sends from its result button.
				Confirm(3);
			}
		});				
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
				
		PollProgressView pollView;
		
		// A long is used so the sum of counts cannot overflow an int. For counts 3, 1 and 0 the
		// total is 4, and each bar receives its own count with 4 as the denominator.
		long nTotal = 0L;
		
		for(int nScan = 0;nScan < record.RecordItems.size();nScan++){
			SurveyOption pollOption = record.RecordItems.get(nScan);
			nTotal += pollOption.nCount;
		}
											
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.itemslayout);
		// Cleared first so a second record replaces the earlier bars instead of appending to them.
		linearLayout.removeAllViews();
				
		for(int nScan = 0;nScan < record.RecordItems.size();nScan++){
			SurveyOption pollOption = record.RecordItems.get(nScan);
			
			pollView = new PollProgressView(getContext());
			pollView.setObject(pollOption.szItem, pollOption.nCount, nTotal);
			// Each bar is tagged with the option's own number, not with its position in the list.
			pollView.setTag(Integer.valueOf(pollOption.nItem));			
			linearLayout.addView(pollView);
		}		
		
		infoTextView = (TextView)findViewById(R.id.statustitle);
		// A terminated poll shows the terminated message whether or not this user answered.
		// Otherwise a positive nAnswer means a vote is recorded.
		if(record.bTerminated){
			infoTextView.setText(getContext().getString(R.string.MSG_POLL_TERMINATE));
		}
		else{
			if(record.nAnswer > 0){
				infoTextView.setText(getContext().getString(R.string.MSG_POLL_SUCCESS_STATUS));
			}
			else{
				infoTextView.setText(getContext().getString(R.string.MSG_POLL_PERIOD));
			}
		}
		
		
		scrollView.setVisibility(View.VISIBLE);
	}	
}
