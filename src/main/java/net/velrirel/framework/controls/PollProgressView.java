/*
 * Compound view that shows one poll option: its title, a bar filled to the option's share of all
 * votes, the share as a whole percent and the vote count.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

public class PollProgressView extends LinearLayout {

    private ProgressBar	mProgress;
    private TextView 		mTitleView;
    private TextView 		mTextRate;
    private TextView 		mTextVote;

    public PollProgressView(Context context) {
        this(context, null);
    }
    
    public PollProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_titleprogress_layout, this, true);
        mTitleView=(TextView)findViewById(R.id.title);
        mTextRate=(TextView)findViewById(R.id.ratetext);
        mTextVote=(TextView)findViewById(R.id.votetext);
        mProgress=(ProgressBar)findViewById(R.id.progress);
    }

    public void setObject(String name, long count, long total) 
    {
    	mTitleView.setText(name);
    	
    	// Percent of total. For example, count 3 and total 8 gives 37.5. A zero total gives 0
    	// instead of a NaN or infinite result from dividing by zero.
    	double val=total==0?0:((double)count/(double)total)*100.0f;
    	// The cast truncates, so 37.5 shows as a bar at 37 and the text "37%".
    	mProgress.setProgress((int)val);
    	mTextRate.setText(String.format("%d%c", (int)val, '%'));
    	// The raw count is followed directly by the localized count suffix from resources.
    	mTextVote.setText(String.format("%d%s", count, getContext().getString(R.string.POLL_TITLE_COUNT)));
    }
}
