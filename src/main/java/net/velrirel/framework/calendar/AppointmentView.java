/*
 * Shows one calendar appointment as a child of an AbsoluteLayout and keeps its place in a doubly
 * linked list of appointment views (m_pPrev/m_pNext). Times map to half-hour slots, 48 per day, so
 * slots 48 and up fall on later days. Overlapping appointments share the day width side by side,
 * each in a numbered row. AppointmentInitial turns dates into a slot range, ArrangeHeight gives
 * each view in the list a row, and AppointmentHeight finds how many rows the overlap group needs.
 * AppointmentDraw then cuts the range into one child item per day it crosses and places each one;
 * RepairDate turns slots back into dates.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import app.util.DateUtil;
import app.activesync.calendar.CalendarEvent;
import app.calendar.view.AppointmentAction;
import app.calendar.view.AppointmentListener;
import app.calendar.view.BlankView;
import app.calendar.view.TrackDirection;

import java.util.Date;

public class AppointmentView extends app.calendar.view.AppointmentView {
	/**
	 * Point in layout coordinates that GetHitPosition turns into the drop slot when a drag ends.
	 */
	protected Point moveSet;
	protected Point offset;

	/**
	 * Pixel height of one half-hour slot; every slot-to-pixel conversion multiplies by it.
	 */
	protected double m_dDefaultHeight = 32;
	/**
	 * Inset in pixels on the left of each segment, dropped to 0 when bOnline is set.
	 */
	protected double m_dGripper = 5;
	protected double m_dHeaderWidth = 70;		//=== BorderWidth 
	protected double m_dDayWidth = 100;  //=== CellWidth 
	
	/**
	 * Slots per day; GetHitPosition and AppointmentDraw use it to split a slot index into a day
	 * and a slot within the day.
	 */
	protected int m_nHalfHours = 48;		//===CellRows 
	protected int m_nWorkDays = 1;
	protected int m_nHeight = 0;
	protected int m_nRowHeight = 0;
	protected int m_nDragID = 0;
	/**
	 * Row count last returned by AppointmentHeight; MoveTrack reuses it instead of computing it
	 * again.
	 */
	protected int m_nMaxHeight = 1;
	protected int m_nExtraHeight = 5;
	
	protected BlankView m_ParentCanvas = null;
	private int nSetWidth;
	private int nSetHeight;
	private int nSetLeft;
	private int nSetTop;
	
	private int recurrencedrawable= 0;
	private int m_nStartHour = 0;
	private int m_nEndHour = 0;
	private boolean bOnline = false;
	
	protected TrackDirection m_track = TrackDirection.None;
	
	/**
	 * Stays null when the two-argument constructor is used, so AppointmentDraw then creates child
	 * items without a click listener.
	 */
	protected AppointmentListener bridge;
	
	public AppointmentView(int headerWidth,int dayWidth,int defaultHeight,int gripper, int workDays, boolean Online, Context context, AppointmentListener _bridge) {
		super(context, _bridge);
		
		m_dDefaultHeight = defaultHeight;
		m_dHeaderWidth = headerWidth;
		m_dDayWidth = dayWidth;
		m_dGripper = gripper;
		m_nWorkDays = workDays;
		bOnline = Online;
		this.bridge = _bridge;
		
	}
	
	public AppointmentView(Context context, AppointmentListener bridge) {
		super(context, bridge);
	}
	/**
	 * Runs only for owner type 0 during a drag. When EndDrop rejects the drop slot, the view is
	 * marked modified and redrawn in place. Otherwise the insert goes through the list head, and
	 * rows are arranged and views drawn again from there.
	 */
	private void AppointmentRebuild(){
		if(m_nOwnerType == 0 && m_bDrag)
		{
			AppointmentView pNext = (AppointmentView)m_pPrev;
			if(pNext == null)
				pNext = (AppointmentView)m_pNext;
			if(pNext == null)
				pNext = this;
			if(!EndDrop( GetHitPosition(moveSet) ))
			{
				m_Appointment.flags = AppointmentAction.APPOINTMENT_MODIFY.ordinal();
				AppointmentDraw();
				return;
			}
			
			// Trace to head
			while(pNext.m_pPrev != null)
			{
				pNext = (AppointmentView)pNext.m_pPrev;
			}
			if(!IsAllDay())
			{
				// Insert this AppointmentView
				pNext.AppointmentCreate(this, 1);
				
				// Step to the previous view, if any
				if(pNext.m_pPrev != null)
				{
					pNext = (AppointmentView)pNext.m_pPrev;
				}
			}else if(pNext == null)
			{
				return;
			}
			pNext.ArrangeHeight(pNext);
			pNext.AppointmentDraw();
		}
	}
	public void AppointmentDraw() {
		int iHeight = AppointmentHeight();
		AppointmentDraw(iHeight);
	}

	public void AppointmentDraw(int iHeight) {
		int iStart=0, iEnd=0;
		int cell_col;

		iStart = m_Appointment.startSlot;
		iEnd = m_Appointment.endSlot;
		// Dragging the start below the end makes the range negative, so the ends are swapped and
		// the tracked edge is switched to keep MoveTrack moving the edge under the pointer.
		if (iStart > iEnd) // User dragging upward!
		{
			m_Appointment.startSlot = iEnd;
			m_Appointment.endSlot = iStart;
			m_track = (m_track == TrackDirection.DownTrack) ? TrackDirection.UpTrack
					: TrackDirection.DownTrack;
		}

		// Each overlap row gets an equal share of the day width, e.g. 100 px across 3 rows is
		// about 33.3 px.
		double nWidth = m_dDayWidth / iHeight;
		iStart = m_Appointment.startSlot;
		iEnd = m_Appointment.endSlot;
		// Index of the day that holds the end slot; days before it draw up to midnight.
		cell_col = iEnd / m_nHalfHours;
		int LastSlot = iEnd % m_nHalfHours;

		if (iStart < 0)
			iStart = 0;

		double d = m_dGripper;
		if (bOnline)
			d = 0;
		AppointmentItemView child;
		int no = 0;
		for (int i = 0; i < m_nWorkDays; i++) {
			int min = i * m_nHalfHours;
			int max = min + m_nHalfHours;
			// Each pass handles only the day that holds the current start; after a segment is
			// placed, iStart moves to the next day's first slot.
			if (iStart < min || iStart >= max)
				continue;
			// Children are reused by position; only missing ones are created, so titles on reused
			// children are left to SetAppointment.
			if (getChildCount() > no) {
				child = (AppointmentItemView) getChildAt(no);
			} else {
				child = new AppointmentItemView(this.getContext(), bridge);
				if (bridge != null) {
					child.setClickable(true);
					child.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							bridge.selectAppointment(v, 2);

						}
					});
				}
				child.setTag(this.getTag());
				child.setTitle(m_szSubject, m_szLocation, bOnline);
				addView(child);
				
			}
			{
				// Choose smaller one between (max-iStart) and (iEnd-iStart);
				// the former one means next appointmentview
				if (i < cell_col)
					iEnd = m_nHalfHours - iStart % m_nHalfHours;
				else
					iEnd = m_Appointment.endSlot - iStart;
				if (iEnd > 0) {
					// Each call overwrites this view's layout params, so the stored position ends
					// up being the last segment's.
					SetPosition((int) (nWidth - d),
							(int) (iEnd * m_dDefaultHeight) - 1,
							(int) (i * m_dDayWidth + m_dHeaderWidth + (m_Appointment.row - 1)
									* nWidth + d), (int) (iStart % m_nHalfHours
									* m_dDefaultHeight) + 1);
					iStart = (iStart + iEnd) > m_Appointment.endSlot ? iStart
							: iStart + iEnd;
					no += 1;
				}

			}
		}
		// Delete unused views.
		for (int i = getChildCount() - 1; i >= no; i--) {
			removeViewAt(i);
		}
		// Drawing passes down the list, so a call on the head redraws every later view.
		if (m_pNext != null)
			((AppointmentView) m_pNext).AppointmentDraw();
	}

	/**
	 * Returns the number of side-by-side rows this view's overlap group needs. It takes the
	 * largest row among earlier views that end after this one starts, together with what they
	 * reach through AppointmentRelationMaxHeight, and also checks later views. Example: this row 1
	 * overlapping an earlier row 2 gives 2.
	 */
	public int AppointmentHeight() {
		int iHeight, iMax;
		int iStart = m_Appointment.startSlot;
		int iEnd = m_Appointment.endSlot;
		iStart = m_Appointment.startSlot;
		iEnd = m_Appointment.endSlot;

		if (iStart > iEnd) // User dragging upward!
		{
			m_Appointment.startSlot = iEnd;
			m_Appointment.endSlot = iStart; // Swap start and end
			m_track = (m_track == TrackDirection.UpTrack) ? TrackDirection.DownTrack
					: TrackDirection.UpTrack;
		}
		// column
		iHeight = m_Appointment.row;
		int iColumn = iHeight;

		int iMin = iHeight;

		if (m_pPrev != null) {
			app.calendar.view.AppointmentView pPrev = m_pPrev;
			do {
				if (pPrev==null)
					break;
				// Only earlier views still running when this one starts count toward the width.
				if (pPrev.m_Appointment.endSlot > m_Appointment.startSlot) {
					// column of previous relation's maximum
					iMax = pPrev.AppointmentRelationMaxHeight(iHeight);
					// curse column again
					iHeight = pPrev.m_Appointment.row;
					iHeight = Math.max(iHeight, iMax);
					if (m_Appointment.row < pPrev.m_Appointment.row) {
						if (iMin != m_Appointment.row) {
							iMax = pPrev.m_Appointment.row;
							iMin = Math.min(iMax, iMin);
						} else {
							iMax = pPrev.m_Appointment.row;
							iMin = m_Appointment.row;
							iMin = Math.max(iMax, iMin);
						}
					}
				}
				pPrev = pPrev.m_pPrev;
			} while (pPrev != null);
		}

		if (m_pNext!= null) {
			app.calendar.view.AppointmentView pNext = m_pNext;

			while (pNext != null) {
				if (pNext.m_Appointment.endSlot > m_Appointment.startSlot) {
					if (m_Appointment.row < pNext.m_Appointment.row) {
						iMin = Math.min(pNext.m_Appointment.row, iMin);
					}
				}
				pNext = pNext.m_pNext;
			}

			// Relation's maximum over the following views
			iColumn = AppointmentRelationMaxHeight(iHeight);
		}

		m_nMaxHeight = Math.max(iColumn, iHeight);
		return m_nMaxHeight;
	}

	public boolean AppointmentInitial(Date date, int iStartSlot, int iEndSlot,
			long pSerial) {
		m_Appointment.startSlot = iStartSlot;
		m_Appointment.endSlot = iEndSlot;
		// Slot n sits n*30 minutes after date, e.g. slot 18 is 32,400,000 ms, i.e. 09:00. The
		// five-argument overload then derives the slots again from these dates.
		return AppointmentInitial(date, DateUtil.addMillis(date, m_Appointment.startSlot
				* 30 * 60 * 1000), DateUtil.addMillis(date, m_Appointment.endSlot * 30 * 60 * 1000), false,
				pSerial);
	}

	public boolean AppointmentInitial(Date date, Date dtStart, Date dtEnd,
			int iStartSlot, int iEndSlot, boolean bAllDay, long pSerial){
		// A range that runs backwards is rejected before any state changes.
		if (dtStart.getTime() > dtEnd.getTime()) {
			return false;
		}

	    m_bAllDay = bAllDay;
	    m_nSerialID = pSerial;
		m_dtStart = dtStart;
		m_dtEnd = dtEnd;

		int iSlotA = iStartSlot;
		int iSlotB = iEndSlot;
		
		m_Appointment.startSlot = iSlotA;
	    m_Appointment.endSlot = iSlotB;
	    m_Appointment.originalStart = iSlotA;
	    m_Appointment.originalEnd = iSlotB;
	    m_Appointment.row = 1;

	    m_Appointment.flags = AppointmentAction.APPOINTMENT_INSERT.ordinal();

	    return (iSlotA>iSlotB)?false:true;
	}

	
	@Override
	public boolean AppointmentInitial(Date date, Date dtStart, Date dtEnd,
			boolean bAllDay, long pSerial) {
		if (dtStart.getTime() > dtEnd.getTime()) {
			return false;
		}
		m_bAllDay = bAllDay;
	    m_nSerialID = pSerial;

		m_dtStart = dtStart;
		m_dtEnd = dtEnd;
		int nStart, nEnd; // for draw and select
		// Start rounds down and end rounds up to the half-hour, e.g. 09:15 to 10:40 gives slots 18
		// to 22.
		nStart = dtStart.getHours() * 2 + dtStart.getMinutes() / 30;
		nEnd = dtEnd.getHours() * 2 + dtEnd.getMinutes() / 30 + ((dtEnd.getMinutes()%30)!=0?1:0);
		//---For cross-day
		if(DateUtil.dayNumber(date) != DateUtil.dayNumber(dtStart))
			nStart += (DateUtil.dayNumber(dtStart)-DateUtil.dayNumber(date))*48;
		if(DateUtil.dayNumber(date) != DateUtil.dayNumber(dtEnd))
			nEnd += (DateUtil.dayNumber(dtEnd)-DateUtil.dayNumber(date))*48;
		
		// A zero-length event still gets one slot so it stays visible and clickable.
		if( nStart == nEnd )
			nEnd++;
		
		m_Appointment.startSlot = nStart;
	    m_Appointment.endSlot = nEnd;
	    m_Appointment.originalStart = nStart;
	    m_Appointment.originalEnd = nEnd;
	    m_Appointment.row = 1;

	    m_Appointment.flags = AppointmentAction.APPOINTMENT_INSERT.ordinal();

	    return (nStart>nEnd)?false:true;
	}
	
	/**
	 * Hands pHead to AppointmentCreate, then arranges rows and redraws from the view before this
	 * one, or from this view if it has none.
	 */
	public void AppointmentRebuild(AppointmentView pHead) {
		this.AppointmentCreate(pHead, 1);

		if (m_pPrev != null) {
			// Step to the previous view
			pHead = (AppointmentView) m_pPrev;
		} else
			pHead = this;

		// Rearrange the column of our material below.
		pHead.ArrangeHeight(pHead);

		// Draw
		pHead.AppointmentDraw();
	}

	@Override
	public int AppointmentRelationMaxHeight(int iMax) {
		int iHeight;
		if (m_pNext != null) {
			app.calendar.view.AppointmentView pNext = m_pNext;
			do {
				if (pNext == null)
					break;
				if (m_Appointment.endSlot > pNext.m_Appointment.startSlot) {
					if (m_Appointment.row < pNext.m_Appointment.row) {
						// to get next one
						iHeight = pNext.AppointmentRelationMaxHeight(iMax);
						// to curse the max
						iMax = Math.max(pNext.m_Appointment.row, iHeight);
					}
				}

				pNext = pNext.m_pNext;
			} while (pNext != null);
		}
		return iMax;
	}
	
	public void AppointmentResized(double defaultHeight, double dayWidth) {
		m_dDefaultHeight = defaultHeight;
		m_dDayWidth = dayWidth;
	}
	
	@Override
	public void ArrangeHeight(app.calendar.view.AppointmentView pHead) {
		// use arrays of bit flags for the columns
		if (pHead == null)
			return;
		int iCol1 = m_Appointment.row;
		int dwAllocate[] = new int[8]; // 8 x 32 bits of column flags
		int dwColumn[] = new int[8]; // same above
		int dwAvailable;
		int iMax = 0;
		// The head's own row is cleared first so its old row cannot block the search.
		pHead.m_Appointment.row = 0;
		app.calendar.view.AppointmentView pTemp = this;
		while (pTemp != null) {
			iMax = Math.max(iMax, pTemp.m_Appointment.row);
			dwAvailable = 1 << (pTemp.m_Appointment.row % 32);

			// Check the body
			if ((dwAllocate[pTemp.m_Appointment.row / 32] & dwAvailable) == 0) {
				dwAllocate[pTemp.m_Appointment.row / 32] = dwAllocate[pTemp.m_Appointment.row / 32]
						| dwAvailable;
				if (pTemp.m_Appointment.endSlot <= pHead.m_Appointment.startSlot)
					dwColumn[pTemp.m_Appointment.row / 32] = dwColumn[pTemp.m_Appointment.row / 32]
							| dwAvailable;
			}

			pTemp = pTemp.m_pPrev;
		}
		for (int i = 1; i <= iMax; i++) {
			// Java takes int shift counts modulo 32, so 1 << i selects the same bit as 1 << (row %
			// 32) above.
			if ((dwColumn[i / 32] & (1 << i)) != 0) {
				pHead.m_Appointment.row = i;
				break;
			}
		}
		pHead.m_Appointment.row = ((pHead.m_Appointment.row <= 0) ? iMax + 1
				: pHead.m_Appointment.row);
		if (iCol1 != pHead.m_Appointment.row) // Arrange row was changed
			pHead.m_Appointment.flags = pHead.m_Appointment.flags
					| AppointmentAction.APPOINTMENT_MODIFY.ordinal();

		// Recursive call;
		if (m_pNext != null)
			m_pNext.ArrangeHeight(pHead.m_pNext);
	}
	
	/**
	 * Returns the height last given to SetPosition, not the slot height.
	 */
	public int GetDefaultHeight() {
		return nSetHeight;
	}

	public int GetDefaultWidth() {
		return nSetWidth;
	}
	
	public int GetHeaderWidth() {
		return (int) m_dHeaderWidth;
	}

	/**
	 * Turns a point into a slot index across days. X values inside the header count as day 0.
	 * Example with header 70, width 100, slot height 32: (195, 100) gives day 1, slot 3, so 51.
	 * Gives -1 outside the grid.
	 */
	protected int GetHitPosition(Point ptPosition) {
		// hh*rows+mm
		int col = (int) Math.floor(((ptPosition.x - m_dHeaderWidth < 0 ? m_dHeaderWidth
				: ptPosition.x) - m_dHeaderWidth)
				/ m_dDayWidth);
		int slot = (int) Math.floor((double) ptPosition.y / m_dDefaultHeight);

		if ((ptPosition.x < 0) || (col >= m_nWorkDays) || (ptPosition.y < 0)
				|| (slot >= m_nHalfHours))
			return -1;
		else if (col > 0)
			return slot = m_nHalfHours * col + slot;
		else
			return slot;
	}

	public int GetPositionX() {
		return nSetLeft;
	}

	public int GetPositionY() {
		return nSetTop;
	}
	
	public CalendarEvent GetSchedule(int nRecurrence) {
		CalendarEvent schedule;
		// The tagged event is updated in place, with both times moved by nRecurrence hours.
		if (getTag() != null) {
			schedule = (CalendarEvent) getTag();
			schedule.startTime = DateUtil.addHours(m_dtStart, nRecurrence);
		    schedule.endTime = DateUtil.addHours(m_dtEnd, nRecurrence);
		} else {
			schedule = ConvertToSchedule();
		}
		return schedule;
	}

	public int GetTrackType() {
		return m_track.ordinal();
	}
	
	public boolean IsAllDay() {
		if (m_bAllDay)
			return true;
		// Besides the explicit flag, a range from one midnight to exactly the next counts as
		// all-day.
		if ((DateUtil.truncateToDay(m_dtStart) != DateUtil.truncateToDay(m_dtEnd))
				&& m_dtEnd.getTime() == ((DateUtil.truncateToDay(m_dtEnd)).getTime())
				&& m_dtStart.getTime() == ((DateUtil.truncateToDay(m_dtStart)).getTime())
				&& (DateUtil.addDays(m_dtStart, 1)).getTime() == m_dtEnd.getTime()) {
			return true;
		} else
			return false;
	}
	
	/**
	 * Moves the start or end edge being dragged to the given slot and redraws at the cached row
	 * count. Crossing the other edge is handled by the swap in AppointmentDraw. Always returns
	 * true.
	 */
	public boolean MoveTrack(int index) {
		switch (m_track) {
		case UpTrack:
			m_Appointment.startSlot = index;
			break;
		case DownTrack:
			m_Appointment.endSlot = index;
			break;
		case None:
		default:
			break;
		}
		AppointmentUpdate(false);
		AppointmentDraw(m_nMaxHeight);
		return true;
	}
	
	
	/**
	 * Child bounds are relative to this view, so the point must be in this view's coordinates;
	 * edges count as inside.
	 */
	public boolean PtInRect(Point ptPosition) {
		AppointmentItemView view;
		int iReturn = 0;
		for (int i = 0; i < getChildCount(); i++) {
			view = (AppointmentItemView) getChildAt(i);
			if (view.getLeft() <= ptPosition.x && view.getTop() <= ptPosition.y
					&& view.getRight() >= ptPosition.x
					&& view.getBottom() >= ptPosition.y) {
				iReturn = 1;
				break;
			}}
		if (iReturn == 0) {
			return false;
		} else {
			return true;
		}
		
	}
	
	public void Release() {
		m_bSelected = false;
		m_bMouseDown = false;
		m_track = TrackDirection.None;
		m_bDrag = false;
	}
	
	
	@Override
	public void RepairDate(Date dtStart) {
		int iStart = m_Appointment.startSlot;
		// Undoes the round-up made by AppointmentInitial. The minutes past the half-hour are added
		// back below, e.g. end slot 22 of 10:40 gives slot 21, then 10:30 plus 10 minutes.
		int iEnd = m_Appointment.endSlot - ((m_dtEnd.getMinutes() % 30) != 0 ? 1 : 0);
		// (iStart/2)%24 is the hours, (iStart%2)?30:0 means 0 or 30 minute
		m_dtStart = new Date(dtStart.getYear(), dtStart.getMonth(), dtStart
				.getDate(), (iStart / 2) % 24, ((iStart % 2) != 0 ? 30 : 0)
				+ m_dtStart.getMinutes() % 30, 0);

		m_dtEnd = new Date(dtStart.getYear(), dtStart.getMonth(), dtStart
				.getDate(), (iEnd / 2) % 24, ((iEnd % 2) != 0 ? 30 : 0)
				+ m_dtEnd.getMinutes() % 30, 0);

		// Slots past 48 are placed on later days, e.g. slot 50 becomes 01:00 on the next day.
		int day = iStart / 48;
		if (day > 0) {
			m_dtStart = DateUtil.addDays(m_dtStart, day);
		}
		day = iEnd / 48;
		if (day > 0) {
			m_dtEnd = DateUtil.addDays(m_dtEnd, day);
		}
	}
	
	protected void SelectTrack(AppointmentItemView pAppointment) {
	}
	
	

	@Override
	protected void SetAppointment() {
		// Pushes the current subject and location to every child item, including reused ones.
		AppointmentItemView item;
		for (int i=0; i<getChildCount(); i++){
			item = (AppointmentItemView) getChildAt(i);
			item.setTitle(m_szSubject, m_szLocation, bOnline);
		}
	}
	
	/**
	 * Records the rectangle that the Get accessors return, places this view in its AbsoluteLayout,
	 * and gives every child item the same size.
	 */
	public void SetPosition(int width, int height, int left, int top) {
		nSetWidth = width;
		nSetHeight = height;
		nSetLeft = left;
		nSetTop = top;
	
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
		LinearLayout item;
		for (int i=0; i<getChildCount(); i++){
			item = (AppointmentItemView) getChildAt(i);
			item.getLayoutParams().height = height;
			item.getLayoutParams().width = width;
		}
	}
	
	@Override
	public void setRecurrencyDrawable(int _recurrencedrawable) {
		recurrencedrawable = _recurrencedrawable;
	}

}
