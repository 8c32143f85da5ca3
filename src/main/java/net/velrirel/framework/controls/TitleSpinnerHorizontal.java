package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A title beside a spinner.
 */
public class TitleSpinnerHorizontal extends TitleSpinner {

	public TitleSpinnerHorizontal(Context context) {
		this(context, null);
	}

	public TitleSpinnerHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setPosition(int position) {
		getSpinner().setSelection(position);
	}
}
