/*
 * Colours a horizontal bar by free/busy status and forwards title text to titleView, which
 * setTitleText needs to have been assigned first. The protected constructor limits creation to
 * subclasses and the package.
 */
package app.calendar.view;

import android.content.Context;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;
import app.activesync.calendar.FreeBusyStatus;

public class BusyStatusBar extends LinearLayout {
	protected TextIconLabel titleView;
	
	/**
	 * Matches the status against FreeBusyStatus ordinals: free is blue, tentative green, busy red,
	 * out of office silver, and any other value cyan.
	 */
	public void setBusyColor(int nBusyStatus, int FolderType)
	{
		if (nBusyStatus == FreeBusyStatus.BUSY_FREE.ordinal())
		{
			setBackgroundColor(getResources().getColor(R.color.bluecolor));
		}
		else if (nBusyStatus == FreeBusyStatus.BUSY_TENTATIVE.ordinal())
		{
			setBackgroundColor(getResources().getColor(R.color.greencolor));
		}
		else if (nBusyStatus == FreeBusyStatus.BUSY_BUSY.ordinal())
		{
			setBackgroundColor(getResources().getColor(R.color.redcolor));
		}
		else if (nBusyStatus == FreeBusyStatus.BUSY_OUTOFOFFICE.ordinal())
		{
			setBackgroundColor(getResources().getColor(R.color.silvercolor));
		}
		else
		{
			setBackgroundColor(getResources().getColor(R.color.cyancolor));
		}
	}
	
	public void setTitleText(String szText, int nReminder, int nPriority, int nBusyStatus)
	{
		titleView.setText(szText, nReminder, nPriority, nBusyStatus);
	}
	
	protected BusyStatusBar(Context context) {
		super(context);
	}
}
