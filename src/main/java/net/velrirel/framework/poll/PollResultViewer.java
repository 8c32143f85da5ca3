/*
 * Shows one poll read-only. onCreate fetches the poll from the URL in the ID extra through a
 * PollResponseParser. The parser's messages toggle a spinner, and message 2 hands the fetched
 * Survey to displayVote. displayVote shows the subject, one bar per option set against the total
 * votes, and whether the poll has ended, then reveals the scroll view.
 */
package net.velrirel.framework.poll;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.PollProgressView;
import net.velrirel.framework.sync.Survey;
import net.velrirel.framework.sync.SurveyOption;
import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PollResultViewer extends AppCompatActivity {

ScrollView scrollView;

ProgressBar mActivity;

/**
 * Holds the poll from the latest message 2.
 */
Survey pollRecord;
PollResponseParser restConnect;

/**
 * Codes 1 and 0 show and hide the spinner, 2 carries the fetched Survey in obj, and negative codes
 * hide the spinner.
 */
Handler mAfterDown = new Handler() {

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			mActivity.setVisibility(View.INVISIBLE);
		} else if (msg.what == 1) {
			mActivity.setVisibility(View.VISIBLE);
		} else if (msg.what == 2) {
			pollRecord = (Survey)msg.obj;
			displayVote(pollRecord);
		} else if (msg.what < 0) {
			if (mActivity.getVisibility() == View.VISIBLE) mActivity.setVisibility(View.INVISIBLE);
		}
	}
};

private void displayVote(Survey pollRecord) {
	
	if (pollRecord == null) return;
	
	TextView textPosition = (TextView)findViewById(R.id.position);
	
	TextView textSubject = (TextView)findViewById(R.id.subject);
	textSubject.setText(pollRecord.szSubject);

	// The total is summed first so every bar gets the same denominator: counts 3 and 1 give a
	// total of 4, and the bars get 3 of 4 and 1 of 4. With no votes, 0 is passed to each bar.
	long longTotal = 0;
	for (int nIndex = 0; nIndex < pollRecord.RecordItems.size(); nIndex ++) {
		longTotal += pollRecord.RecordItems.get(nIndex).nCount;
	}
	
	LinearLayout layout = (LinearLayout)findViewById(R.id.itemslayout);
	
	for (int nIndex = 0; nIndex < pollRecord.RecordItems.size(); nIndex ++) {
		
		SurveyOption item = pollRecord.RecordItems.get(nIndex);
		
		PollProgressView progress = new PollProgressView(this);
		progress.setObject(item.szItem, item.nCount, longTotal);
		// The tag carries the option's number.
		progress.setTag(item.nItem);
		
		layout.addView(progress);
	}
	
	TextView statusTitle = (TextView)findViewById(R.id.statustitle);
	// Chooses the ended or running status text from bTerminated.
	statusTitle.setText(getString(pollRecord.bTerminated ? R.string.MSG_POLL_TERMINATE : R.string.MSG_POLL_PERIOD));
	
	// The content stays hidden until the poll has been laid out.
	scrollView.setVisibility(View.VISIBLE);
}


/**
 * Unlike the editor, it checks no auth token and always uses the default service's login info with
 * the flag set to false.
 */
public void RestRequest(String url) {
	
	restConnect = new PollResponseParser(mAfterDown);
	
	GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
	restConnect.SetConnectPoint(commonVariables.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, false));
	restConnect.FetchRecord(url);
}

/**
 * Called when the activity is first created.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	
    super.onCreate(savedInstanceState);
    
    // When restored from saved state before the application is loaded, the screen closes at once.
    if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
    	finish();
    	return;
    }
    
    setContentView(R.layout.with_poll_result_viewer);
    

    ActionBar bar = getSupportActionBar();
    bar.setDisplayHomeAsUpEnabled(true);

    mActivity = (ProgressBar) findViewById(R.id.progress);
    scrollView = (ScrollView) findViewById(R.id.scrollview);
    
	Intent intent = this.getIntent();
	// The ID extra holds the URL to fetch.
	String szURL = intent.getStringExtra("ID");

    RestRequest(szURL);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {

	return super.onCreateOptionsMenu(menu);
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
}
