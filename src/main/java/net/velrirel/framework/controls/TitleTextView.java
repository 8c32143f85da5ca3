package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

/**
 * A title over a read-only text.
 */
public class TitleTextView extends LinearLayout {

	protected TextView titleView;
	protected TextView contentView;

	public TitleTextView(Context context) {
		this(context, null);
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_title_text_view, this, true);
		titleView = (TextView) findViewById(R.id.title);
		contentView = (TextView) findViewById(R.id.content);
	}

	public void setObject(String title, String content) {
		setTitle(title);
		setContent(content);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setContent(String content) {
		contentView.setText(content);
	}

	/** Size in sp. */
	public void setContentFontSize(float size) {
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
}
