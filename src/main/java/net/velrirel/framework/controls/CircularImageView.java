package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The login button's round photo: a RoundedImageView.
 */
public class CircularImageView extends RoundedImageView {

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
