/*
 * Builds a header row made of a narrow coloured strip followed by a text label, and recolours the
 * strip by free/busy status. The constructor sets barWidth before buildLayout because the strip
 * width is read from it there. The strip starts cyan, the same colour setBusyColor uses for an
 * unknown status.
 */
package app.calendar.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;
import app.activesync.calendar.FreeBusyStatus;

public class DayHeaderBar  extends LinearLayout {
	protected TextIconLabel titleView;
	protected LinearLayout colorBar;
	protected double barWidth;
	
	/**
	 * Uses the same status-to-colour mapping as BusyStatusBar but paints only the strip, so the
	 * row keeps its own background.
	 */
	public void setBusyColor(int nBusyStatus, int FolderType)
	{
		if (nBusyStatus == FreeBusyStatus.BUSY_FREE.ordinal())
		{
			colorBar.setBackgroundColor(getResources().getColor(R.color.bluecolor));
		}
		else if (nBusyStatus == FreeBusyStatus.BUSY_TENTATIVE.ordinal())
		{
			colorBar.setBackgroundColor(getResources().getColor(R.color.greencolor));
		}
		else if (nBusyStatus == FreeBusyStatus.BUSY_BUSY.ordinal())
		{
			colorBar.setBackgroundColor(getResources().getColor(R.color.redcolor));
		}
		else if (nBusyStatus == FreeBusyStatus.BUSY_OUTOFOFFICE.ordinal())
		{
			colorBar.setBackgroundColor(getResources().getColor(R.color.silvercolor));
		}
		else
		{
			colorBar.setBackgroundColor(getResources().getColor(R.color.cyancolor));
		}
	}
	
	public void setRecurrenceIcon(boolean bVisible, int icon) {
		titleView.setIcon(bVisible, icon);
	}
	
	public void setTitleText(String szText, int nReminder, int nPriority, int nBusyStatus)
	{
		titleView.setText(szText, nReminder, nPriority, nBusyStatus);
	}
	
	void buildLayout(Context context)
	{
		setOrientation(LinearLayout.HORIZONTAL);
		// The row fills its parent, with 3-pixel margins on the left and right.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.setMargins(3, 0, 3, 0);
		setLayoutParams(layoutParams);
		setBackgroundColor(getResources().getColor(R.color.ghostwhite));
		colorBar = new LinearLayout(context);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Fixed width from barWidth (5 pixels as set by the constructor), while the height fills
		// the row.
		layoutParams.width = (int) barWidth;
		colorBar.setLayoutParams(layoutParams);
		colorBar.setBackgroundColor(getResources().getColor(R.color.cyancolor));
		addView(colorBar);
		titleView = new TextIconLabel(context);
		titleView.setGravity(Gravity.LEFT);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		titleView.label.setTextColor(getResources().getColor(R.color.textcolor));
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Screens at least 1024 pixels tall get a label text size of 10; others keep the label's
		// default size.
		if (metrics.heightPixels >= 1024) {
			titleView.label.setTextSize(10);
		}
		addView(titleView);
	}
	
	public DayHeaderBar(Context context)
	{
		super(context);
		barWidth = 5;
		buildLayout(context);
	}
}
