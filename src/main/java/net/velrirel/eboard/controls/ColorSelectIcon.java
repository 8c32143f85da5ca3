/*
 * Compound view pairing a DrawImageView swatch with a text label from one layout. The swatch draws
 * a filled rectangle, so setColor changes the colour shown over the image set by setImageResource.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;

public class ColorSelectIcon extends LinearLayout {
	protected DrawImageView iconView;
	protected TextView label;
	
	public ColorSelectIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	protected void initViews() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.with_eboard_color_select_icon, this, true);

		iconView = (DrawImageView) findViewById(ViewIds.icon);
		label = (TextView) findViewById(ViewIds.text);
		
		// draw type 1: filled color rectangle
		iconView.setDrawType(1);
	}
	
	public void setImageResource(int resId)
    {
		iconView.setImageResource(resId);
    }
	
	/**
	 * DrawImageView invalidates itself on setColor, so no redraw call is needed here.
	 */
	public void setColor(int color)
	{
		iconView.setColor(color);
	}
	
}
