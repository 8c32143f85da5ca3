/*
 * Popup showing tappable color swatches beside a current-color icon and reporting picks to a
 * caller's Handler. init, run from the constructor, inflates the layout. AddItem appends swatches,
 * and every tap goes through CallbackCommand, which stores the color and posts SELECT_COLOR.
 * showArrow works out the arrow's offset from the anchor's position.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import net.velrirel.framework.popup.PopupAction;

public class ColorSelectPopup extends PopupAction {
	private DrawImageView colorIcon;
	private HorizontalScrollView scroller;
	private ViewGroup tracks;
	private int color = 0;

	private Handler handler;
	private ImageView arrowDown;

	public ColorSelectPopup(Context context, int max) {
		super(context, max);
		init();
	}

	/**
	 * Stores attr as the current color even when no Handler is set; the message carries the color
	 * in arg1.
	 */
	private void CallbackCommand(int cmd, int attr, int value) {
		color = attr;
		if (this.handler == null)
			return;

		Message message = this.handler.obtainMessage();
		message.what = cmd;
		message.arg1 = attr;
		message.arg2 = value;
		this.handler.sendMessage(message);
	}

	public void setCallbackHandler(Handler handler) {
		this.handler = handler;
	}

	public void AddItem(String color) {
		ImageView item =createColorItem(color);
		tracks.addView(item);
	}

	/**
	 * Color.parseColor throws IllegalArgumentException on an unreadable string, so a bad color
	 * fails here before the view is added; the tag is parsed again on each click.
	 */
	private ImageView createColorItem(String color) {
		ImageView item = new ImageView(mContext);
		// 42 dp in pixels, e.g. 84 px at density 2.0; the 5-pixel margins are not scaled.
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 42.f, mContext.getResources()
						.getDisplayMetrics());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
		params.setMargins(5, 5, 5, 5);

		item.setLayoutParams(params);
		item.setTag(color);
		item.setBackgroundColor(Color.parseColor(color));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String)  v.getTag();
				CallbackCommand(MenuCommand.SELECT_COLOR, Color.parseColor(tag), 1);
			}
		});
		return item;
	}

	/**
	 * Only this updates the icon's drawing; a swatch tap changes just the stored color.
	 */
	public void setColor(int color) {
		this.color = color;
		colorIcon.setColor(color);
		Log.d("...........", String.format("SET COLOR %d", color));
	}

	public void showArrow(View anchor) {
		int location[] = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		int xpos = location[0];
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		// Measured widths read 0 before a measure pass, so the popup and arrow must be measured
		// first.
		int popupWidth = mRootView.getMeasuredWidth();

		int arrowPos = 0;
		// Example: screen 1080, popup 600, anchor left 700 width 100 gives 1300 > 1080, so xpos =
		// 700 - 500 = 200 and arrowPos = 750 - 200 = 550.
		if (anchorRect.left + popupWidth > screenWidth) {
			if (xpos - (popupWidth - anchor.getWidth()) < 0) {
				xpos = 0;
			} else {
				xpos = xpos - (popupWidth - anchor.getWidth());
			}
			arrowPos = anchorRect.centerX() - xpos;

		} else {
			// An anchor wider than the popup centers the popup on it; otherwise the left edges
			// align, e.g. an anchor at 100 with width 100 gives arrowPos 150 - 100 = 50.
			if (anchor.getWidth() > popupWidth) {
				xpos = anchorRect.centerX() - popupWidth / 2;
			} else {
				xpos = anchorRect.left;
			}
			arrowPos = anchorRect.centerX() - xpos;

		}

		int arrowWidth = arrowDown.getMeasuredWidth();
		arrowDown.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowDown
				.getLayoutParams();
		// Centers the arrow image on arrowPos, e.g. 550 - 40/2 = 530 for a 40 px arrow.
		param.leftMargin = arrowPos - arrowWidth / 2;
		Log.d("...........", String.format("MARGIN %d ..............", param.leftMargin));
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.with_eboard_color_select_layout, null,
				true);
		colorIcon = (DrawImageView) rowView.findViewById(ViewIds.color_icon);
		colorIcon.setImageResource(R.drawable.empty);
		colorIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallbackCommand(MenuCommand.SELECT_COLOR, color ,1);
			}
		});
		colorIcon.setDrawType(1);

		scroller = (HorizontalScrollView) rowView.findViewById(ViewIds.scroller);
		tracks = (ViewGroup) rowView.findViewById(ViewIds.tracks);
		arrowDown = (ImageView) rowView.findViewById(ViewIds.arrow_down);
		arrowDown.setVisibility(View.INVISIBLE);

		setContentView(rowView);
	}

}
