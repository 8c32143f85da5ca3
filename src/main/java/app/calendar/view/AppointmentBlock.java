/*
 * Calendar block view: a horizontal LinearLayout that fills its parent and has 3-pixel side
 * margins. The constructor creates a single TextIconLabel and adds it as the block's only child.
 * The setters forward text, icon, size and colour to that label or to its inner label view, and
 * setBusyBackground colours the whole block by free/busy state. The label field is assigned only
 * in initViews, which the constructor calls before any setter can be used.
 */
package app.calendar.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;
import app.activesync.calendar.FreeBusyStatus;

public class AppointmentBlock extends LinearLayout {  
  	protected TextIconLabel label;
		
	public AppointmentBlock(Context context)  
	{  
		super(context);  
		initViews(context);
	} 
	
	/**
	 * nFreeBusy is compared with FreeBusyStatus ordinals; any value that matches none of the four
	 * falls back to cyancolor.
	 */
	public void setBusyBackground(int nFreeBusy, int nFolderType) {
		setBackgroundColor(getResources().getColor(
		    nFreeBusy == FreeBusyStatus.BUSY_FREE.ordinal() ? R.color.bluecolor :
		    nFreeBusy == FreeBusyStatus.BUSY_TENTATIVE.ordinal() ? R.color.greencolor : 
		    nFreeBusy == FreeBusyStatus.BUSY_BUSY.ordinal() ? R.color.redcolor :
		    nFreeBusy == FreeBusyStatus.BUSY_OUTOFOFFICE.ordinal() ? R.color.silvercolor :
		    R.color.cyancolor));	
	}
	
	public void setLabelTextSize(int nDip) {
		// The size is passed through unchanged to the inner label view inside TextIconLabel.
		label.label.setTextSize(nDip);
	}
	
	public void setHighlight(boolean bVisible, int icon) {
		label.setIcon(bVisible, icon);
	}
	
	public void setLabelText(String title, int nReminder, int nPriority, int nBusyStatus) {
		label.setText(title, nReminder, nPriority, nBusyStatus);
	}
	
	public void setLabelColor(int color) {
		label.label.setTextColor(color);
	}
	
	void initViews(Context context) 
	{
	    setOrientation(LinearLayout.HORIZONTAL);		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		// setMargins takes pixels, so this gap does not scale with screen density.
		params.setMargins(3, 0, 3, 0);
		setLayoutParams(params);
					
		// label frame
		label = new TextIconLabel(context);	
		label.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, 
            ViewGroup.LayoutParams.FILL_PARENT));
		label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		label.label.setTextColor(getResources().getColor(R.color.textcolor));
		// The inner label reuses the block's own params object, so it gets the same fill sizing
		// and 3-pixel side margins.
		label.label.setLayoutParams(params);
		addView(label);
	}
}
