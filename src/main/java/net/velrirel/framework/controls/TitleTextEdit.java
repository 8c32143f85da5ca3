package net.velrirel.framework.controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

/**
 * A title over an edit field.
 */
public class TitleTextEdit extends LinearLayout {

	protected TextView titleView;
	protected EditText editText;

	public TitleTextEdit(Context context) {
		this(context, null);
	}

	public TitleTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_title_text_edit, this, true);
		titleView = (TextView) findViewById(R.id.title);
		editText = (EditText) findViewById(R.id.edit);
	}

	public EditText getEditText() {
		return editText;
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/** null empties the field. */
	public void setContent(String content) {
		editText.setText(content == null ? "" : content);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public void setFocus(boolean focus) {
		if (focus)
			editText.requestFocus();
		else
			editText.clearFocus();
	}

	public void setReadonly(boolean readonly) {
		editText.setEnabled(!readonly);
		editText.setFocusable(!readonly);
		editText.setFocusableInTouchMode(!readonly);
	}

	public void setPassword(boolean password) {
		editText.setInputType(password
			? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
			: InputType.TYPE_CLASS_TEXT);
	}

	public void setPrivateImeOptions(String options) {
		editText.setPrivateImeOptions(options);
	}

	public void setInputType(int type) {
		editText.setInputType(type);
	}

	public void setSingleLine(boolean singleLine) {
		editText.setSingleLine(singleLine);
	}
}
