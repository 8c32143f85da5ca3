package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

/**
 * A title beside a horizontal progress bar.
 */
public class TitleProgressHorizontal extends LinearLayout {

	protected TextView titleView;

	public TitleProgressHorizontal(Context context) {
		this(context, null);
	}

	public TitleProgressHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_title_progress_horizontal, this, true);
		titleView = (TextView) findViewById(R.id.title);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
