/*
 * A popup eraser panel that inflates its layout once, lets the user choose an eraser width on a 0
 * to 50 seek bar previewed by a line icon, and sends erase or clear requests as Messages to a
 * handler set later. Dragging only updates the preview; the chosen width is sent when the drag
 * ends or when the line icon is tapped. The clear button sends DISPLAY_ERAZE with
 * ShapeErazeButton.CLEAR in place of a width. showArrow positions a pointer arrow under the anchor
 * exactly as the drawing panel does and also shows or hides the clear area.
 */
package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import net.velrirel.eboard.controls.DrawImageView;
import net.velrirel.eboard.controls.EditAction;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.controls.ShapeErazeButton;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class EraseToolPanel extends PopupAction {

	/**
	 * Upper bound of the seek bar, so widths chosen by dragging range from 0 to 50.
	 */
	private int SEEKBAR_MAX_VALUE=50;
	
	private DrawImageView lineIcon;
	private SeekBar seekBar;
	private FrameLayout erazeLayout;
	private Handler callbackHandler;
	/**
	 * Width sent by the line icon. It starts at 30 while the bar starts at 0, until a drag ends or
	 * setErazeWidth sets both.
	 */
	private int erazeWidth=30;
	private EditAction erazer = EditAction.ERAZE;
	private ImageView arrowImage;
	
	
	public EraseToolPanel(Context context) {
		super(context);
		init();
	}
	
	public EraseToolPanel(Context context, int default_style) {
		super(context, default_style);
		init();
	}

	private void CallbackCommand(int command, int arg1, int arg2) {
		if (callbackHandler == null) return;
		
		Message msg;
		msg = callbackHandler.obtainMessage();
		msg.what = command;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		callbackHandler.sendMessage(msg);
		
	}
	
	/**
	 * Shows or hides the frame around the clear button without touching the width controls.
	 */
	public void erazeVisible(boolean visible) {
		erazeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	protected void init() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  layoutInflater.inflate(R.layout.with_eboard_eraze_layout,
				null, true);

		lineIcon = (DrawImageView) view.findViewById(WithNoteResourceIds.line_icon);
		
		lineIcon.setImageResource(R.drawable.empty);
		lineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Resends the current width, so a tap repeats the last committed value even if the
            	// bar has not moved.
            	CallbackCommand(MenuCommand.ERASE, erazeWidth, ShapeErazeButton.ERAZE);
            }
        });
		
		lineIcon.setDrawType(2);
		
		
        erazeLayout = (FrameLayout) view.findViewById(WithNoteResourceIds.clear_layout);
        Button clearButton = (Button) view.findViewById(WithNoteResourceIds.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends -1 in the width slot, which the receiver must tell apart from a real width
				// through arg2, CLEAR.
				CallbackCommand(MenuCommand.ERASE, DISPLAY_ERAZE, ShapeErazeButton.CLEAR );				
			}
		});

		seekBar = (SeekBar) view.findViewById(WithNoteResourceIds.seek_bar);
        seekBar.setProgress(0);
        seekBar.setMax(SEEKBAR_MAX_VALUE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// The width is committed and sent only when the finger lifts, so one drag produces
				// one message instead of one per step.
				erazeWidth = bar.getProgress();
				CallbackCommand(MenuCommand.ERASE, erazeWidth, ShapeErazeButton.ERAZE);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar bar, int valueIndex,	boolean fromUser) {
				// Updates only the preview line while the progress changes, including changes made
				// in code through setProgress.
				int value = bar.getProgress();
				lineIcon.setWidth(value);
            }
        });
        
        arrowImage = (ImageView) view.findViewById(WithNoteResourceIds.arrow_down);
        arrowImage.setVisibility(View.INVISIBLE);
        setContentView(view);
	}

	private int DISPLAY_ERAZE = -1;
	
	public void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
		
	}

	public void setErazeType(EditAction _erazer) {
		erazer = _erazer;
	}
	
	/**
	 * Sets the stored width, the bar and the preview without sending a message. The bar clamps
	 * values to 0 to 50, but erazeWidth keeps the raw value, so 80 shows as 50 while the line icon
	 * still sends 80.
	 */
	public void setErazeWidth(int width) {
		erazeWidth = width;
		seekBar.setProgress(width);
		lineIcon.setWidth(erazeWidth);
		Log.d("...........", String.format("SET ERAZE WIDTH %d", erazeWidth));
	}
	

	/**
	 * Uses the same placement arithmetic as DrawToolPanel.showArrow, which needs a measured root;
	 * displayErase also decides whether the clear area is shown.
	 */
	public void showArrow(View anchorView, float seekPos, boolean displayErase) {

		int location[] = new int[2];
		anchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchorView.getWidth(),
				location[1] + anchorView.getHeight());
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		
		int rootWidth = mRootView.getMeasuredWidth();
		
		int xPos;
		
		// Example: anchor left 900 and width 100, root 400, screen 1080 give a popup left of 600
		// and an arrow center of 950 - 600 = 350.
		if ( anchorRect.left + rootWidth > screenWidth ) {
			xPos = anchorRect.left - (rootWidth - anchorView.getWidth());
			xPos = xPos <0? 0:xPos;
			xPos = anchorRect.centerX() - xPos;
			
		} else {
			
			if ( anchorView.getWidth() > rootWidth ) {
				xPos = anchorRect.centerX() - rootWidth/2;
			} else {
				xPos = anchorRect.left;
			}
			
			xPos = anchorRect.centerX() - xPos;
		}
	
		int arrowWidth = arrowImage.getMeasuredWidth();
		arrowImage.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param =  (ViewGroup.MarginLayoutParams) arrowImage.getLayoutParams();
		param.leftMargin =  xPos - arrowWidth/2;
		Log.d("...........", String.format("MARGIN %d ..............", xPos - arrowWidth/2));
		erazeLayout.setVisibility(displayErase ? View.VISIBLE: View.GONE);
	}
}
