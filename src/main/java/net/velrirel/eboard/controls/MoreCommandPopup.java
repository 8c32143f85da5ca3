/*
 * Popup with three icons that each post a CHANGE_MODE message to a caller-supplied Handler. The
 * constructor runs init, which inflates the layout, gives each icon its image and click listener,
 * and hides the arrow. CallbackCommand builds and sends the message, and drops it when no Handler
 * is set.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.popup.PopupAction;

public class MoreCommandPopup extends PopupAction {
	private ShapeIcon selectIcon;
	private ShapeIcon shapeIcon;
	private ShapeIcon textIcon;
	private Handler handler;
	private ImageView arrowDown;

	public MoreCommandPopup(Context context, int max) {
		super(context, max);
		init();
	}

	/**
	 * cmd goes in what, attr in arg1 and value in arg2; the Message comes from the Handler's pool
	 * via obtainMessage.
	 */
	private void CallbackCommand(int cmd, int attr, int value) {
		if (this.handler == null)
			return;

		Message message = this.handler.obtainMessage();
		message.what = cmd;
		message.arg1 = attr;
		message.arg2 = value;
		this.handler.sendMessage(message);
	}

	/**
	 * Can be set at any time; taps made before it is set are dropped.
	 */
	public void setCallbackHandler(Handler handler) {
		this.handler = handler;
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.with_more_command_layout, null, true);

		selectIcon = (ShapeIcon) rowView.findViewById(ViewIds.select_icon);
		selectIcon.setImageResource(R.drawable.select_icon);
		// Each icon sends its own fixed mode value in arg1, with arg2 set to 0.
		selectIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selection mode
				CallbackCommand(MenuCommand.CHANGE_MODE, 257, 0);
			}
		});

		shapeIcon = (ShapeIcon) rowView.findViewById(ViewIds.shape_icon);
		shapeIcon.setImageResource(R.drawable.icon_shape_default);
		shapeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shape mode
				CallbackCommand(MenuCommand.CHANGE_MODE, 263, 0);
			}
		});

		textIcon = (ShapeIcon) rowView.findViewById(ViewIds.text_icon);
		textIcon.setImageResource(R.drawable.text_icon);
		textIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// text mode
				CallbackCommand(MenuCommand.CHANGE_MODE, 258, 0);
			}
		});

		arrowDown = (ImageView) rowView.findViewById(ViewIds.arrow_down);
		// Hidden, and nothing in this class shows it again.
		arrowDown.setVisibility(View.INVISIBLE);

		setContentView(rowView);

	}

}
