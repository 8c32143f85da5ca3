/*
 * Popup listing thumbnails in a scrolling row that closes itself after a delay. init inflates the
 * layout and creates the dismiss timer on the constructing thread's Looper. addThumbnail appends
 * tappable views. A tap posts SELECT_THUMBNAIL with its index through CallbackCommand, which also
 * restarts the timer, so taps keep the popup open.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.graphics.Bitmap;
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

public class ThumbnailPopup extends PopupAction {
	/**
	 * Public and mutable; sent as arg1 for every thumbnail tap.
	 */
	public static int defaultSlot = 7;
	private HorizontalScrollView scroller;
	private ViewGroup tracks;

	private Handler handler;
	private Handler dismissHandler;
	private Runnable dismissTask;
	/**
	 * Milliseconds; replaced by the delay passed to showWithDelay.
	 */
	private int dismissDelay = 5000;
	private ImageView arrowDown;

	public ThumbnailPopup(Context context) {
		super(context);
		init();
	}

	private void CallbackCommand(int cmd, int attr, int value) {
		// Runs before the Handler check, so a tap restarts the countdown even with no listener
		// set.
		scheduleDismiss( dismissDelay);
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

	public void clearThumbnails() {
		tracks.removeAllViews();
	}

	/**
	 * Views are appended in call order; index only rides along in the click message and does not
	 * set a position.
	 */
	public void addThumbnail(Bitmap thumbnail, int index) {
		Log.d("..............", String.format("BITMAP TEMPORARY THUMBNAIL %d -> %d", index, (thumbnail!=null)? thumbnail.getByteCount(): 0));
		ImageView item =createThumbnailView(thumbnail, index);
		tracks.addView(item);
	}

	private ImageView createThumbnailView(Bitmap thumbnail, final int index) {
		ImageView item = new ImageView(mContext);
		item.setAdjustViewBounds(false);
		item.setCropToPadding(true);
		item.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// 64 dp in pixels, e.g. 192 px at density 3.0.
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 64.f, mContext.getResources()
						.getDisplayMetrics());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
		params.setMargins(5, 5, 5, 5);

		item.setLayoutParams(params);
		// A null bitmap gets a placeholder background instead of an image.
		if (thumbnail != null) {
			item.setImageBitmap(thumbnail);
		} else {
			item.setBackgroundResource(R.drawable.withboard_empty);
		}
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CallbackCommand(MenuCommand.SELECT_THUMBNAIL, defaultSlot, index);
			}
		});
		return item;
	}

	public void scheduleDismiss(int delay) {
		// Removing first keeps at most one dismissal pending, so each call pushes the deadline out
		// rather than adding another.
		dismissHandler.removeCallbacks(dismissTask);
		dismissHandler.postDelayed(dismissTask, delay);
	}

	public void showWithDelay(View parent, int delay) {
		show(parent);
		// Stored so that later taps reuse this delay through CallbackCommand.
		dismissDelay = delay;
		dismissHandler.removeCallbacks(dismissTask);
		dismissHandler.postDelayed(dismissTask, delay);
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.with_popup_thumbnail, null, true);
		scroller = (HorizontalScrollView) rowView.findViewById(ViewIds.scroller);
		tracks = (ViewGroup) rowView.findViewById(ViewIds.tracks);
		arrowDown = (ImageView) rowView.findViewById(ViewIds.arrow_down);
		arrowDown.setVisibility(View.GONE);

		setContentView(rowView);

		// The no-argument Handler binds to the current thread's Looper, so the popup must be built
		// on a thread that has one, such as the UI thread.
		dismissHandler = new Handler();
		dismissTask = new Runnable() {
			@Override
			public void run() {
				onDismissTimeout();
			}
		};
	}

	public void onDismissTimeout() {
		dismiss();
		dismissHandler.removeCallbacks(dismissTask);
		Log.d("............", String.format("DISMISS %d", dismissDelay));
	}

}
