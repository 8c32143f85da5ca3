package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A title and a value with an arrow telling that a click opens a choice.
 */
public class TitleWithIndicator extends TitleTextView {

	public TitleWithIndicator(Context context) {
		this(context, null);
	}

	public TitleWithIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_media_play, 0);
		setClickable(true);
	}
}
