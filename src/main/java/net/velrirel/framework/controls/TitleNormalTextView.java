package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A title over a text that shows a hint while it is empty.
 */
public class TitleNormalTextView extends TitleTextView {

	public TitleNormalTextView(Context context) {
		this(context, null);
	}

	public TitleNormalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHint(CharSequence hint) {
		contentView.setHint(hint);
	}

	public String getNormalContext() {
		return contentView.getText().toString();
	}
}
