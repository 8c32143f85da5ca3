package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A title over a spinner: the DialogTitleSpinner of the editors.
 */
public class TitleSpinner extends DialogTitleSpinner {

	public TitleSpinner(Context context) {
		this(context, null);
	}

	public TitleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
