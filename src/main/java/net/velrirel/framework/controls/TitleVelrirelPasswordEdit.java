package net.velrirel.framework.controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

import net.velrirel.common.controls.VelrirelPasswordEdit;

/**
 * A title over the app's password field, which checks what is typed against the stored password.
 */
public class TitleVelrirelPasswordEdit extends VelrirelPasswordEdit {

	private TextView titleView;

	public TitleVelrirelPasswordEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setTextColor(getResources().getColor(net.velrirel.story.recorder.R.color.control_title));
		addView(titleView, 0);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setPassword(boolean password) {
		setInputType(password
			? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
			: InputType.TYPE_CLASS_TEXT);
	}

	/** 0 when the typed password is the stored one. */
	public int passwordCompare() {
		return comparePasswordToStored();
	}

	/** 0 when the typed password equals value. */
	public int compareTo(String value) {
		return comparePassword(value);
	}
}
