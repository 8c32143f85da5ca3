package net.velrirel.framework.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;

/**
 * A search field. Every change of its text is sent to the handler set by setHandler, with the
 * text as msg.obj.
 */
public class SearchControl extends LinearLayout {

	private EditText searchEdit;
	private Handler handler;
	private int what, arg1, arg2;
	private boolean bSilent;

	public SearchControl(Context context) {
		this(context, null);
	}

	public SearchControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_search_control, this, true);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (!bSilent && handler != null)
					handler.sendMessage(handler.obtainMessage(what, arg1, arg2, s.toString()));
			}
		});
		findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
	}

	public void setHandler(Handler handler, int what, int arg1, int arg2) {
		this.handler = handler;
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	public void setCursorVisible(boolean visible) {
		searchEdit.setCursorVisible(visible);
	}

	/** Empties the field without sending a search, for a list that is being reloaded. */
	public void Clear() {
		bSilent = true;
		searchEdit.setText("");
		bSilent = false;
	}
}
