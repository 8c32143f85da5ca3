/*
 * Lays out one appointment as AppointmentBlock children over a grid of columnCount columns, where
 * slot s sits in grid row s / columnCount and column s % columnCount. AppointmentDraw clamps the
 * slot range to the grid and splits it into one segment per grid row. It hands each segment to
 * DrawFullDay with a pass index that is also the child index, so blocks from earlier draws are
 * reused and only extra ones are created. Panels linked through m_pNext are drawn in turn.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.util.DateUtil;

import java.util.Date;

public class AppointmentPanel extends AppointmentView {
	/**
	 * Pixel metrics of the grid: topOffset is the space above the first item in a row, rowHeight
	 * and columnWidth give the cell size, and itemHeight is one stacked item; setLayoutMetrics
	 * replaces these and slotCount.
	 */
	protected double topOffset = 100;
	protected double rowHeight = 100;
	protected double columnWidth = 100;
	protected int slotCount = 42;
	protected double itemHeight = 18;
	protected int columnCount = WeekDefaults.DAYS_IN_WEEK;
	
	public AppointmentPanel(Context context, AppointmentListener link) {
		super(context, link);
		initialize(context);
	}
	
	void initialize(Context context)
	{
	}
	
	public void AppointmentDraw()
	{
		AppointmentData data = m_Appointment;
		
		// keep the start slot before the end slot
		if (data.startSlot > data.endSlot)
		{
			// XOR swap of the two fields without a temporary.
			data.startSlot ^= data.endSlot;
			data.endSlot   ^= data.startSlot;
			data.startSlot ^= data.endSlot;
		}
		double h = rowHeight, w = columnWidth;
		double top, left;
		
		// Draws only when this appointment's stacking row fits inside a grid row; with the
		// defaults (itemHeight 18, topOffset 100, rowHeight 100) only row 0 fits, since row 1
		// needs 118.
		if (m_Appointment.row * itemHeight + topOffset <= h)
		{
			int sstart = Math.max(m_Appointment.startSlot, 0);
			int send = Math.min(m_Appointment.endSlot, slotCount - 1);

			// Integer division picks the grid row of the first visible slot; the item then sits
			// row * itemHeight below topOffset - itemHeight.
			top = h * (sstart / columnCount);
			top += ((m_Appointment.row) * itemHeight) + (topOffset - itemHeight);
			// Each column adds one extra pixel, so column 3 starts at 3 * w + 4.
			left = w * (double)(sstart % columnCount) + (sstart % columnCount + 1);
			// Counts the row boundaries the range crosses: sstart 5 and send 9 with seven columns
			// give 10 / 7 - 5 / 7 = 1.
			int xspan = (send + 1) / columnCount - sstart / columnCount;
			int flags = AppointmentEdges.APPOINTMENT_FULL.ordinal();
			
			// A clamped start, or an end past the last slot, marks the appointment as continuing
			// beyond the grid.
			if (sstart >  m_Appointment.startSlot)
				flags |= AppointmentEdges.LEFT_CONTINUE.ordinal();
			
			if (m_Appointment.endSlot >= slotCount)
				flags |= AppointmentEdges.RIGHT_CONTINUE.ordinal();
			
			// On modify every child is hidden first, and DrawFullDay makes the reused ones visible
			// again.
			if ((m_Appointment.flags & AppointmentAction.APPOINTMENT_MODIFY.ordinal()) != 0)
			{
				for (int i = getChildCount() - 1; i >= 0; i --)
				{
					View view = getChildAt(i);
					view.setVisibility(View.GONE);
				}
			}
			int i = 0;
            // Each pass draws the rest of the current grid row and moves to column 0 of the next
            // row; in the 5 to 9 example the pass covers slots 5 and 6 and leaves sstart at 7.
            for (;i < xspan;)
			{
				int span = columnCount - (sstart % columnCount);
				sstart += span;
				int blockFlags = flags;
				if (sstart <= send)
					blockFlags |= AppointmentEdges.RIGHT_CONTINUE.ordinal();
				
				if (i != 0)
					blockFlags |= AppointmentEdges.LEFT_CONTINUE.ordinal();
				
				w = columnWidth;
				DrawFullDay(new Rect((int)left, (int)top, (int)(left + w * span), (int)(top + itemHeight)), blockFlags, m_bSelected, i++, false);
				top += h;
				left = 0.0;
			}
			// After a wrap the tail segment starts at column 0, so its left edge continues.
			if (xspan != 0 && (send + 1) % columnCount != 0)
				flags |= AppointmentEdges.LEFT_CONTINUE.ordinal();
			// Skipped when the range ends on the last column, because the loop already drew that
			// row. The width is send % columnCount + 1 columns after a wrap (3 for slots 7 to 9),
			// or the slot count within a single row.
			if (xspan == 0 || (send + 1) % columnCount != 0)
				DrawFullDay(new Rect((int)left, (int)top, (int)(left + w * (((xspan > 0) ? (send % columnCount) : ((send - sstart) % columnCount)) + 1)), (int)(top + itemHeight)), flags, m_bSelected, i++, false);
            
			// Hides blocks left over from an earlier draw that had more segments.
			if ((m_Appointment.flags & AppointmentAction.APPOINTMENT_MODIFY.ordinal()) != 0)
			{
				for (; i < getChildCount(); i++)
				{
					View view = getChildAt(i);
					view.setVisibility(GONE);
				}
			}
		}
		else
		{
			for (int i = 0; i < getChildCount(); i ++)
			{
				View view = getChildAt(i);
				view.setVisibility(View.GONE);
			}
		}
		// Every panel in the m_pNext chain must be an AppointmentPanel, or the cast throws.
		if (m_pNext != null)
			((AppointmentPanel) m_pNext).AppointmentDraw();
	}
	
	/**
	 * Only stores the new cell size; nothing is redrawn until AppointmentDraw runs.
	 */
	public void AppointmentResized(double dh, double dw)
	{
		rowHeight = dh;
		columnWidth = dw;
	}
	
	/**
	 * Creates and styles a new block when nPass is past the last child, and otherwise reuses child
	 * nPass. Callers pass consecutive values from 0, so a new block lands at index nPass. The
	 * block is one pixel shorter than the rect, and continuing edges reach 3 pixels further left
	 * or right unless the height is zero.
	 */
	@Override
	public void DrawFullDay(Rect rect, int flags, boolean bSelected, int nPass, boolean bAllDay) {
		int x = rect.left, y = rect.top, w = rect.width(), h = rect.height() - 1;
		AppointmentBlock block;
		boolean create = false;
		
		if (nPass >= getChildCount()) {
			create = true;
		}
		if (create == true) {
			block = new AppointmentBlock(mContext);
			if (bridge != null) {
				block.setClickable(true);
				block.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						bridge.selectAppointment(v, 1);
					}
				});
			}
			block.setTag(getTag());
			block.setLabelTextSize(m_nFontSize);
			block.setLabelColor(m_nTextColor);
			block.setBusyBackground(m_nBusyStatus, m_nFolderType);
			block.setLabelText(m_szSubject, m_nReminder, m_nPriority, m_nBusyStatus);
			if (IsRecurrence()) {
				block.setHighlight(true, m_nRecurrenceIcon);
			}
		}
		else {
			block = (AppointmentBlock) getChildAt(nPass);
		}
		
		if ((AppointmentEdges.LEFT_CONTINUE.ordinal() & flags) != 0 && h != 0) {
			x = rect.left - 3;
			w = w + 3;
		}
		if ((AppointmentEdges.RIGHT_CONTINUE.ordinal() & flags) != 0 && h != 0) {
			w = w + 3;
		}
		block.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		
		if (create == true) {
			addView(block);
		}
		else {
			if (block.getVisibility() != VISIBLE) {
				block.setVisibility(VISIBLE);
			}
		}
	}
	
	@Override
	public void RepairDate(Date sel)
	{	
		// Moves both dates to the day of sel while keeping each time of day, then shifts them by
		// their slot numbers; startSlot 3 puts the start three days after sel.
		m_dtStart = new Date(sel.getYear(), sel.getMonth(), sel.getDate(), m_dtStart.getHours(), m_dtStart.getMinutes(), m_dtStart.getSeconds());
		m_dtEnd = new Date(sel.getYear(), sel.getMonth(), sel.getDate(), m_dtEnd.getHours(), m_dtEnd.getMinutes(), m_dtEnd.getSeconds());
		m_dtStart = DateUtil.addDays(m_dtStart, m_Appointment.startSlot);
		m_dtEnd = DateUtil.addDays(m_dtEnd, m_Appointment.endSlot);
	}
	
	@Override
	protected void SetAppointment()
	{
		// Every child must be an AppointmentBlock, and each one gets the current busy background.
		for (int m = 0; m < this.getChildCount(); m++) {
			AppointmentBlock block = (AppointmentBlock) this.getChildAt(m);
			block.setBusyBackground(m_nBusyStatus, m_nFolderType);
		}
	}
	
	/**
	 * Parameters map to fields in a different order: dh to rowHeight, dw to columnWidth, offset to
	 * topOffset, height to itemHeight and n to slotCount.
	 */
	public void setLayoutMetrics(double dh, double dw, double offset, double height, int n)
	{
		columnWidth = dw;
		rowHeight = dh;
		itemHeight = height;
		slotCount = n;
		topOffset = offset;
		return;
	}
}
