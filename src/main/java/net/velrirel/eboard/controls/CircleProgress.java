/*
 * Compound view pairing a circular ProgressBar with a percentage label, both inflated from one
 * layout into this LinearLayout; each setter updates the bar and then rewrites the label.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;

public class CircleProgress extends LinearLayout {
	protected ProgressBar progressBar;
	protected TextView label;

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Inflating with attach set to true adds the children to this view, so the findViewById
	 * lookups must come after it.
	 */
	protected void initViews() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.with_circle_progress, this, true);

		progressBar = (ProgressBar) findViewById(ViewIds.circularProgressBar);
		label = (TextView) findViewById(ViewIds.textView);
	}
	// --------------------------------
	// ProgressBar API [START]
	// --------------------------------
	public void setCurrentProgress(int progress) {
		progressBar.setProgress(progress);
		// The label shows progress as a share of max with integer division: 30 of 120 gives
		// 30*100/120 = 25, shown as "25 %". A max that is not positive shows the raw value.
		int max = progressBar.getMax();
		if (max > 0)
			label.setText(String.format("%d %s", progress * 100 / max, "%"));
		else
			label.setText(String.format("%d %s", progress, "%"));
	}

	public void setMaxProgress(int max) {
		progressBar.setMax(max);
	}

	/**
	 * The raw value is shown with a percent sign, so it reads as a percentage only when max is
	 * 100.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		label.setText(String.format("%d %s", progress, "%"));
	}
	// --------------------------------
	// ProgressBar API [END]
	// --------------------------------
}
