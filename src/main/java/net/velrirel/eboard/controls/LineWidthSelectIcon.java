/*
 * Compound icon that inflates a layout holding a DrawImageView and a label. It forwards color,
 * width and image resource settings to the DrawImageView, which is given draw type 0 at
 * construction.
 */
package net.velrirel.eboard.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;

public class LineWidthSelectIcon extends LinearLayout  {
			    
	protected DrawImageView iconView;
	protected TextView labelView;
	
    public LineWidthSelectIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

	protected void initViews() {     
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_eboard_line_width_icon, this, true);
        
        iconView = (DrawImageView)findViewById(ViewIds.icon);
        labelView= (TextView)findViewById(ViewIds.text);
        
        iconView.setDrawType(0);
	}
	
	public void setColor(int color) {
		iconView.setColor(color);		
	}
	
	/**
	 * Takes effect only through the DrawImageView; no setter here changes the label.
	 */
	public void setWidth(float width) {
		iconView.setWidth(width);		
	}	

	public void setImageResource(int res) {
		iconView.setImageResource(res);
	}	        
}
