/*
 * Lays out an all-day appointment as one AppointmentBlock child per visible day in a week grid.
 * AppointmentDraw clamps the slot span to m_nDays, works out each day's rectangle and edge flags,
 * and passes them to DrawFullDay, which reuses the child at that index or creates a new one.
 * Drawing then carries on along the m_pNext chain, so one call lays out each following appointment
 * as well. RepairDate turns slot offsets back into dates, and SetAppointment refreshes the blocks
 * that already exist.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Date;

import app.util.DateUtil;

public class FullDayLayout extends AppointmentView{
	
	protected double m_dblOffsetX	= 100.0;
	protected double m_dblSlotWidth = 100.0;
	protected double m_dblSlotHeight = 100.0;
	protected double m_dblRowHeight = 18.0;
	protected int m_nDays = WeekDefaults.DAYS_IN_WEEK;
	
	public FullDayLayout(Context context, AppointmentListener listener) {
		super(context, listener);
		TrackDirection direction = TrackDirection.None;

		init(context);
	}
	
	void  init(Context context)
	{ 
	}
	
	public void configure(double dblSlotWidth,
			   double dblSlotHeight,
			   double dblOffsetX,
			   double dblRowHeight,
			   int	  nDays)
	{
		m_dblSlotWidth = dblSlotWidth;
		m_dblSlotHeight = dblSlotHeight;
		m_dblOffsetX = dblOffsetX;
		m_dblRowHeight = dblRowHeight;
		m_nDays = nDays;
	}
	
	public void setSlotHeight(double rowHeight)
	{
		m_dblRowHeight = rowHeight;
	}
	
	public void  AppointmentResized(double dblSlotWidth, double dblSlotHeight)
	{
		m_dblSlotWidth  = dblSlotWidth;
		m_dblSlotHeight = dblSlotHeight;
	}
	
	public void AppointmentDraw()
	{
		// A reversed span is stored swapped, so the clamping below sees startSlot <= endSlot.
		int nStart = m_Appointment.startSlot;
		int nEnd   = m_Appointment.endSlot;

		if (nStart > nEnd)
		{
			m_Appointment.startSlot = nEnd;
			m_Appointment.endSlot = nStart;
		}

		double dblTrackWidth  = m_dblSlotWidth;
		double dblTrackHeight = m_dblSlotHeight;

		// Hide the blocks when the row does not fit into the slot
		if ((m_Appointment.row+1)*m_dblRowHeight > dblTrackWidth)
		{
			for (int i = 0; i < getChildCount(); ++i)
			{
				getChildAt(i).setVisibility(View.GONE);
			}
		}
		else
		{
			// Clamps to the visible days: startSlot -1, endSlot 8 and m_nDays 7 draw days 0 to 6,
			// with both continue edges set.
			nStart = Math.max(m_Appointment.startSlot, 0);
			int nEndSlot = Math.min(m_Appointment.endSlot + 1, m_nDays);
			double x = m_dblOffsetX;

			int nFlags = AppointmentEdges.APPOINTMENT_FULL.ordinal();
			
			if (nStart > m_Appointment.startSlot)
			{
				nFlags |= AppointmentEdges.LEFT_CONTINUE.ordinal();
			}
			if (m_Appointment.endSlot >= m_nDays)
			{
				nFlags |= AppointmentEdges.RIGHT_CONTINUE.ordinal();
			}
			
			
			if ((m_Appointment.flags & AppointmentAction.APPOINTMENT_MODIFY.ordinal()) != 0)
			{
				for (int i = getChildCount() - 1; i >= 0; --i)
					removeViewAt(i);
			}
			
			int nIndex = 0;
			for (int i = nStart; i < nEndSlot; i++)
			{
				int left, right;
				
				// Days 0 to 2 fill a first column at left 0, and later days start a second column
				// at m_dblSlotHeight+2.
				if(i>2){
					left = (int) (dblTrackHeight + 2);
				}else{
					left = 0;
				}
				
				right = left + (int)(dblTrackHeight - (i>2?3:1)); 
				
				// The vertical position repeats every three days. With m_nDays 7 and slot width w,
				// day 5 lands at offset+2w and day 6 at offset+2.5w, so the last two days split
				// one cell.
				if(i==m_nDays-2)
					x = m_dblOffsetX + i%3 * m_dblSlotWidth;
				else if(i==m_nDays-1)
					x = m_dblOffsetX + 2 * m_dblSlotWidth + m_dblSlotWidth/2;
				else
				{
					x = m_dblOffsetX + i%3 * m_dblSlotWidth;
				}
				
				
				// In those half cells a row deeper than half the slot width is skipped, and nIndex
				// does not advance.
				if(i == m_nDays-2)
				{
					if((m_Appointment.row+1)*m_dblRowHeight > dblTrackWidth/2)
						continue;
				}
				else if(i == m_nDays-1)
				{
					if((m_Appointment.row+1)*m_dblRowHeight > dblTrackWidth/2)
						continue;
				}
				
				// Rows are 1-based: row 1 sits at the cell's top, and each later row sits
				// m_dblRowHeight lower.
				double top = x + (m_Appointment.row - 1)*m_dblRowHeight;
				double bottom = top + m_dblRowHeight;

				int nBoundFlags = nFlags;

				// Days inside the drawn range also get continue edges toward their neighbours.
				if (i < nEndSlot - 1)
					nBoundFlags |=  AppointmentEdges.RIGHT_CONTINUE.ordinal();
				if (i > nStart)
					nBoundFlags |= AppointmentEdges.LEFT_CONTINUE.ordinal();

				DrawFullDay(new Rect(left, (int)top, right, (int)bottom), nBoundFlags, m_bSelected, nIndex++, false);
			}

			if ((m_Appointment.flags & AppointmentAction.APPOINTMENT_MODIFY.ordinal()) != 0)
			{
				while (nIndex < getChildCount())
				{
					removeViewAt(nIndex);
				}
			}
		}

		// The cast requires every following view in the chain to be a FullDayLayout.
		if (m_pNext != null)
			((FullDayLayout) m_pNext).AppointmentDraw();
	}
	
	@Override
	public void DrawFullDay(Rect apptRect, int nFlags, boolean bSelected, int nIndex, boolean bFade)
	{
		final int left = apptRect.left;
		final int top = apptRect.top;
		final int width = apptRect.width();
		// One pixel comes off the height, which leaves a gap between stacked rows.
		final int height = apptRect.height() - 1;

		boolean bAdd = false;
		AppointmentBlock pBlock = null;

		// An index past the last child creates and configures a new block; otherwise the existing
		// child is only moved.
		if (nIndex >= getChildCount())
		{
			pBlock = new AppointmentBlock(this.mContext);
			bAdd = true;
			if (bridge != null)
			{
					pBlock.setClickable(true);
					pBlock.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							bridge.selectAppointment(v, 1);
						}
					});
			}
			
			pBlock.setTag(getTag());		

			pBlock.setBusyBackground(m_nBusyStatus, m_nFolderType);
			pBlock.setLabelText(m_szSubject, m_nReminder, m_nPriority, m_nBusyStatus);

			if (IsRecurrence())
				pBlock.setHighlight(true, m_nRecurrenceIcon);

		}
		else
		{
			pBlock = (AppointmentBlock)getChildAt(nIndex);
		}

		LayoutParams params = new AbsoluteLayout.LayoutParams(
				width, height,
				left, top);
		
		pBlock.setLayoutParams(params);
	
	
		if (bAdd == true)
		{
			addView(pBlock);
		}
		else
		{
			// A reused block may have been hidden because its row did not fit, so it is shown
			// again.
			int  iVisibility = pBlock.getVisibility();

			if (iVisibility != View.VISIBLE)
				pBlock.setVisibility(View.VISIBLE);
			
		}
	}
	
	@Override
	public void RepairDate(Date aDate)
	{
		// Keeps each time of day but moves it to aDate's day plus the slot offset: startSlot 2
		// with a Monday aDate gives Wednesday.
		m_dtStart =  new Date(aDate.getYear(), aDate.getMonth(), aDate.getDate(), m_dtStart.getHours(), m_dtStart.getMinutes(), m_dtStart.getSeconds()) ;
		m_dtEnd =  new Date(aDate.getYear(), aDate.getMonth(), aDate.getDate(), m_dtEnd.getHours(), m_dtEnd.getMinutes(), m_dtEnd.getSeconds()) ;

		m_dtStart = DateUtil.addDays(m_dtStart, m_Appointment.startSlot);
		m_dtEnd = DateUtil.addDays(m_dtEnd, m_Appointment.endSlot);
	}
	
	@Override
	protected void	SetAppointment()
	{
		for (int i = 0; i < getChildCount(); ++i)
		{
			AppointmentBlock pView = (AppointmentBlock) getChildAt(i);
			pView.setBusyBackground(m_nBusyStatus, m_nFolderType);
			pView.setLabelText(m_szSubject, m_nReminder, m_nPriority, m_nBusyStatus);
		}
	}


}
