package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round photo of rows and screens: a RoundedImageView.
 */
public class RoundImageView extends RoundedImageView {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
