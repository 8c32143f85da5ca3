package app.calendar.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.res.Colors;
import app.util.calendar.BusyStatus;

public class AppointmentBlock extends LinearLayout {  
  	protected TextIconLabel label;
		
	public AppointmentBlock(Context context)  
	{  
		super(context);  
		initViews(context);
	} 
	
	/**
	 * Compared against BusyStatus ordinals. Any other value, including out-of-range ones, falls
	 * back to cyan.
	 */
	public void setBusyBackground(int nFreeBusy, int nDip) {
		setBackgroundColor(getResources().getColor(
		    nFreeBusy == BusyStatus.BUSY_FREE.ordinal() ? Colors.bluecolor :
		    nFreeBusy == BusyStatus.BUSY_TENTATIVE.ordinal() ? Colors.greencolor : 
		    nFreeBusy == BusyStatus.BUSY_BUSY.ordinal() ? Colors.redcolor :
		    nFreeBusy == BusyStatus.BUSY_OUTOFOFFICE.ordinal() ? Colors.silvercolor :
		    Colors.cyancolor));	
	}
	
	public void setLabelTextSize(int nDip) {
		label.label.setTextSize(nDip);
	}
	
	public void setHighlight(boolean isDefault, int pinIndex) {
		label.setIcon(isDefault, pinIndex);
	}
	
	public void setLabelText(String title, int convertDips, int frontColor, int backColor) {
		label.setText(title, convertDips, frontColor, backColor);
	}
	
	public void setLabelColor(int color) {
		label.label.setTextColor(color);
	}
	
	/**
	 * Must run before any setter, since every setter dereferences label.
	 */
	void initViews(Context context) 
	{
	    setOrientation(LinearLayout.HORIZONTAL);		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		// Margins are raw pixels, 3 on each side, not dips.
		params.setMargins(3, 0, 3, 0);
		setLayoutParams(params);
					
		// label frame
		label = new TextIconLabel(context);	
		label.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, 
            ViewGroup.LayoutParams.FILL_PARENT));
		label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		label.label.setTextColor(getResources().getColor(Colors.textcolor));
		// The same params object is reused for the inner label. It gets the same 3-pixel margins,
		// and later edits to params affect both views.
		label.label.setLayoutParams(params);
		addView(label);
	}
}
