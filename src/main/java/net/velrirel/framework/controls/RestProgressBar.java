package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning wheel that a screen shows while it talks to the server.
 */
public class RestProgressBar extends ProgressBar {

	public RestProgressBar(Context context) {
		this(context, null);
	}

	public RestProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyle);
		setIndeterminate(true);
	}
}
