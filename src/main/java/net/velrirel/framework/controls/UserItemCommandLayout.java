package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.velrirel.framework.items.TaskItem;
import net.velrirel.framework.itemview.UserBackgroundItemView;
import net.velrirel.story.recorder.R;

/**
 * A member's row (photo, name, nickname) with a link arrow, outside a list: the header of the
 * settings, the owner's bulletins and a to-do popup.
 */
public class UserItemCommandLayout extends LinearLayout {

	private UserBackgroundItemView itemView;
	private View linkButton;

	public UserItemCommandLayout(Context context) {
		this(context, null);
	}

	public UserItemCommandLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_user_item_command_layout, this, true);
		itemView = (UserBackgroundItemView) findViewById(R.id.user_item);
		itemView.prepareItemView();
		linkButton = findViewById(R.id.link_button);
	}

	public void setObject(TaskItem item) {
		itemView.setObject(item);
	}

	public View getLinkButton() {
		return linkButton;
	}
}
