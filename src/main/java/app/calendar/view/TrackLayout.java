/*
 * Lays out a timed appointment as DayHeaderBar children on a grid of half-hour slots, one bar per
 * day column the appointment touches. Appointments are linked through m_pPrev and m_pNext.
 * ArrangeHeight gives each appointment a row so that overlapping ones sit side by side, and
 * AppointmentHeight and AppointmentRelationMaxHeight count the rows sharing its time.
 * AppointmentDraw divides the column width by that count, positions each bar, and then moves on to
 * the next appointment. AppointmentInitial turns dates into slot numbers, and RepairDate turns
 * slots back into dates.
 */
package app.calendar.view;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Date;

import net.velrirel.story.recorder.R;
import app.util.DateUtil;

public class TrackLayout  extends AppointmentView {
	
	protected double slotHeight = 32.0;
	protected double leftOffset = 70.0;
	protected double columnWidth = 100.0;
	/**
	 * Half-hour slots in one day column.
	 */
	protected int	 slotsPerDay		= 48;
	protected int	 trackCount			= 1;
	protected int    relationHeight		= 1;
	
	private int recurrenceDrawableId = 0;

	protected TrackDirection trackDirection = TrackDirection.None;
	protected AppointmentListener listener;
	
	
	/**
	 * nLeftOffset becomes the left pixel offset, and nRowHeight becomes the pixel height of one
	 * slot.
	 */
	public TrackLayout(int nLeftOffset, int nColumnWidth, int nRowHeight, int nSlotsPerDay, int nTrackCount, final Context context, AppointmentListener listener) {
		super(context, listener);
		slotHeight = nRowHeight;
		leftOffset = nLeftOffset;
		columnWidth = nColumnWidth;
		trackCount = nTrackCount;
		this.listener = listener;
	}
	
	public void AppointmentDraw()
	{
		int nHeight = AppointmentHeight();
		AppointmentDraw(nHeight);
	}
	
	public void AppointmentDraw(int nHeight)
	{
		int nStart = m_Appointment.startSlot;
		int nEnd   = m_Appointment.endSlot;

		if (nStart > nEnd)
		{
			m_Appointment.startSlot = nEnd;
			m_Appointment.endSlot = nStart;
			// Swapping also flips trackDirection: DownTrack becomes UpTrack, and any other value
			// becomes DownTrack.
			trackDirection = (trackDirection==TrackDirection.DownTrack) ? TrackDirection.UpTrack :TrackDirection.DownTrack;
		}

		// Rows share the column equally: three rows of a 90-pixel column are 30 pixels wide each.
		double dblTrackWidth  = columnWidth / nHeight;
		double dblTrackHeight = slotHeight;

		int nStartSlot = m_Appointment.startSlot;
		int nEndSlot = m_Appointment.endSlot;

		// nDays is the day holding the end slot; blocks on earlier days run to the end of their
		// column.
		int nDays	   = nEndSlot / slotsPerDay;
		int nRemainder = nEndSlot % slotsPerDay;
		
		if (nStartSlot < 0)
			nStartSlot = 0;

		double x, top, height;
		int nIndex = 0;

		// One block per day column the appointment spans
		for (int i = 0;i < trackCount; i++)
		{
			int nDayStart = i*slotsPerDay;

			if (nDayStart <= nStartSlot
				&& nStartSlot < nDayStart+slotsPerDay)
			{
				DayHeaderBar pView = null;
				// Bars are reused by index. A new bar is created, wired to the listener with code
				// 2 and filled with current details only when no bar exists at that index.
				if (nIndex >= this.getChildCount())
				{
					pView = new DayHeaderBar(this.getContext());
					if (listener != null)
					{
						pView.setClickable(true);
						pView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.selectAppointment(v, 2);
							}
						});
					}
					
					pView.setTag(getTag());
					pView.setBusyColor(m_nBusyStatus, m_nFolderType);
					pView.setTitleText(m_szSubject, m_nReminder, m_nPriority, m_nBusyStatus);

					if (IsRecurrence())
						pView.setRecurrenceIcon(true, recurrenceDrawableId);

					addView(pView);
				}
				else
				{
					pView = (DayHeaderBar)this.getChildAt(nIndex);
				}
				
				// Example with 48 slots a day: slots 40 to 60 give day 0 a block of 8 slots
				// starting at slot 40, then nStartSlot moves to 48 and day 1 gets a 12-slot block
				// from its top.
				top = nStartSlot % slotsPerDay * dblTrackHeight;
				if (i < nDays)
				{
					nEndSlot = slotsPerDay-(nStartSlot%slotsPerDay);
				}
				else
					nEndSlot = m_Appointment.endSlot - nStartSlot;

				
				if (nEndSlot>0)
				{
				    
					height  = nEndSlot*dblTrackHeight;
					// Row r sits r-1 shares to the right of the column's left edge; the bar is one
					// pixel shorter and one pixel lower, which leaves a gap.
					x = i *columnWidth+leftOffset + (m_Appointment.row-1)*dblTrackWidth;
					pView.setLayoutParams(new AbsoluteLayout.LayoutParams((int)dblTrackWidth, (int)height-1, (int)x, (int)top+1));
					int nNextStart = nStartSlot + nEndSlot;
					
					if (m_Appointment.endSlot >= nNextStart)
					 	nStartSlot = nNextStart;
					
					nIndex++;
				}
			}
		}

		for (int j = this.getChildCount()-1; j >= nIndex; j--)
			removeViewAt(j);

		// Each following view redraws with its own recomputed row count and must be a TrackLayout.
		if (m_pNext != null)
			((TrackLayout)m_pNext).AppointmentDraw();
	}

	public int AppointmentHeight()
	{
		int nStart = m_Appointment.startSlot;
		int nEnd   = m_Appointment.endSlot;

		if (nStart > nEnd)
		{
			m_Appointment.startSlot = nEnd;
			m_Appointment.endSlot = nStart;
			trackDirection = (trackDirection == TrackDirection.UpTrack) ? TrackDirection.DownTrack : TrackDirection.UpTrack;
		}

		int nMaxPos   = m_Appointment.row;
		int nStartPos = m_Appointment.row;
		int nEndPos   = m_Appointment.row;

		// Each earlier appointment still running when this one starts raises nEndPos to its own
		// row, or to the highest row reachable from it through AppointmentRelationMaxHeight.
		AppointmentView pTrack = m_pPrev;

		if (pTrack!=null)
		{
			while (pTrack!=null)
			{
				if (pTrack.m_Appointment.endSlot > m_Appointment.startSlot)
				{
					int nMaxRow = pTrack.AppointmentRelationMaxHeight(nEndPos);
					nEndPos = Math.max(pTrack.m_Appointment.row, nMaxRow);

					if (m_Appointment.row < pTrack.m_Appointment.row)
					{
						if (nStartPos != m_Appointment.row)
							nStartPos = Math.min(pTrack.m_Appointment.row, nStartPos);
						else
							nStartPos = Math.max(pTrack.m_Appointment.row, m_Appointment.row);
					}
				}

				pTrack = pTrack.m_pPrev;
			}
		}

		pTrack = m_pNext;

		if (pTrack!=null)
		{
			while (pTrack!=null)
			{
				if (pTrack.m_Appointment.endSlot > m_Appointment.startSlot)
				{
					if (m_Appointment.row < pTrack.m_Appointment.row)
						nStartPos = Math.min(pTrack.m_Appointment.row, nStartPos);
				}

				pTrack = pTrack.m_pNext;
			}

			// When later appointments are present, nMaxPos becomes the highest overlapping row
			// reachable from here; the larger value is cached in relationHeight and returned.
			nMaxPos = AppointmentRelationMaxHeight(nEndPos);
		}

		relationHeight = Math.max(nMaxPos, nEndPos);

		return relationHeight;
	}

	@Override
	public boolean AppointmentInitial(Date aDate, Date aStart, Date aEnd, boolean bAllDay,	long nSerial) {
		if (aStart.getTime() > aEnd.getTime())
			return false;

		m_bAllDay   = bAllDay;
		m_nSerialID = nSerial;

		m_dtStart  = aStart;
		m_dtEnd = aEnd;

		int nStart = 0;
		int nEnd   = 0;
		
		// Half-hour slots counted from the reference day
		nStart = aStart.getHours() * 2 + (aStart.getMinutes()/30);
		// The start rounds down and the end rounds up to a slot boundary: 9:10 to 10:40 gives
		// slots 18 and 22.
		nEnd   = aEnd.getHours() * 2 + (aEnd.getMinutes()/30 + (aEnd.getMinutes()%30!=0 ? 1 : 0));

		// Times on other days are offset by 48 slots per day from aDate, so 01:00 the next day is
		// slot 50.
		if (DateUtil.dayNumber(aDate)!= DateUtil.dayNumber(aStart))
			nStart += (DateUtil.dayNumber(aStart) - DateUtil.dayNumber(aDate))*48;

		if (DateUtil.dayNumber(aDate)!= DateUtil.dayNumber(aEnd))
			nEnd += (DateUtil.dayNumber(aEnd) - DateUtil.dayNumber(aDate))*48;

		if (nStart == nEnd)
			nEnd++;

		m_Appointment.startSlot = nStart;
		m_Appointment.endSlot = nEnd;

		m_Appointment.originalStart = nStart;
		m_Appointment.originalEnd = nEnd;

		m_Appointment.row = 1;
		m_Appointment.flags = AppointmentAction.APPOINTMENT_INSERT.ordinal();

		return (nStart <= nEnd ? true : false);
	}

	@Override
	public int AppointmentRelationMaxHeight(int nRelationRow) {
		AppointmentView next = m_pNext;

		if (m_pNext!=null)
		{
			while (next!=null)
			{
				// Only later appointments that begin before this one ends and sit in a higher row
				// count, and each of them recurses, so chained overlaps reach the highest row;
				// with none, the input comes back unchanged.
				if ((m_Appointment.endSlot > next.m_Appointment.startSlot) && (m_Appointment.row < next.m_Appointment.row))
				{
					nRelationRow = next.AppointmentRelationMaxHeight(nRelationRow);
					nRelationRow = Math.max(next.m_Appointment.row, nRelationRow);
				}

				next = next.m_pNext;
			}
		}

		return nRelationRow;
	}


	@Override
	public void ArrangeHeight(AppointmentView pPrev) {
		if (pPrev==null)
			return;

		int iOldRow = pPrev.m_Appointment.row;

		// Bit sets of the rows in use and of the rows free again before pPrev starts
		int[] arrayComb = new int[8];
		int[] arrArrangeComb = new int[8];
		
		int iCombCount = 0;

		// Clearing pPrev's row means that if the walk meets pPrev, it marks only row 0, which the
		// search below skips.
		pPrev.m_Appointment.row = 0;

		AppointmentView pTrack = this;

		// Records every row in use behind this view, and separately the rows whose appointment
		// ends by pPrev's start; the eight ints cover rows 0 to 255.
		while (pTrack!=null)
		{
			iCombCount = Math.max(iCombCount, pTrack.m_Appointment.row);
			int approw = pTrack.m_Appointment.row;

			if ((arrayComb[approw/32]&(1<<(approw%32)))==0)
			{ 
				int posMask = (1<<(approw%32)); 
				arrayComb[approw/32] |=  posMask;

				if (pTrack.m_Appointment.endSlot <= pPrev.m_Appointment.startSlot)
					arrArrangeComb[approw/32] |= posMask; 
			}
			pTrack = pTrack.m_pPrev;
		}

		// Takes the lowest reusable row, or else one above all used rows: rows 1 and 2 with only
		// row 1 finished gives 1, and both still running gives 3.
		for (int i = 1; i <= iCombCount; i++)
		{
			if ((arrArrangeComb[i/32]&(1<<(i%32))) != 0)
			{
				pPrev.m_Appointment.row = i;
				break;
			}
		}

		pPrev.m_Appointment.row = pPrev.m_Appointment.row > 0 ? pPrev.m_Appointment.row : iCombCount+1;

		// Marks pPrev modified when its row differs from its previous row.
		if (iOldRow != pPrev.m_Appointment.row)
			pPrev.m_Appointment.flags |= AppointmentAction.APPOINTMENT_MODIFY.ordinal();

		// Arrangement continues pairwise down the chain: this view's successor arranges pPrev's
		// successor.
		if (m_pNext!=null)
			m_pNext.ArrangeHeight(pPrev.m_pNext);
	}

	@Override
	public void RepairDate(Date aDate) {
		
		int nStart = m_Appointment.startSlot;
		// The end slot was rounded up when its minutes were off the half hour, so one slot is
		// taken back here before those minutes are restored: slot 22 with 40 minutes gives 10:40.
		int nEnd   = m_Appointment.endSlot - (m_dtEnd.getMinutes() % 30 != 0 ? 1 : 0);
		
		m_dtStart = new Date(aDate.getYear(), aDate.getMonth(), aDate.getDate(), (nStart / 2 % 24), (nStart % 2 != 0 ? 30 : 0) + (m_dtStart.getMinutes() % 30) , 0);
		m_dtEnd   = new Date(aDate.getYear(), aDate.getMonth(), aDate.getDate(), (nEnd / 2 % 24), (nEnd % 2 != 0 ? 30 : 0) + (m_dtEnd.getMinutes() % 30), 0);



		// Adds one day per 48 slots, so slot 50 becomes 01:00 the next day.
		int nDays = nStart / 48;
		if (nDays > 0)
			m_dtStart = DateUtil.addDays(m_dtStart, nDays);

		nDays = nEnd / 48;
		if (nDays > 0)
			m_dtEnd = DateUtil.addDays(m_dtEnd, nDays);
	}
	
	@Override
	protected void	SetAppointment()
	{
		for (int i = 0; i < getChildCount(); ++i)
		{
			DayHeaderBar pView = (DayHeaderBar) getChildAt(i);
			pView.setBusyColor(m_nBusyStatus, m_nFolderType);
			pView.setTitleText(m_szSubject, m_nReminder, m_nPriority, m_nBusyStatus);
		}
	}

	public void SetPosition(int width, int height, int  x, int y)
	{
		LayoutParams params = new AbsoluteLayout.LayoutParams(
				width, height,
				x, y);
		this.setLayoutParams(params);
		this.setBackgroundColor(this.getResources().getColor(R.color.whitesmoke));
		
		
	}
	
	public void addAppointment(TrackLayout pEvent)
	{		
		AppointmentCreate(pEvent, 1);
		// Rearranging and redrawing start from the previous appointment, or from this one when it
		// heads the chain.
		TrackLayout pPrevEvent = (m_pPrev!=null) ? (TrackLayout) m_pPrev : this;
		pPrevEvent.ArrangeHeight(pPrevEvent);
		pPrevEvent.AppointmentDraw();

	}

	@Override
	public void setRecurrencyDrawable(int recurrenceDrawableId) {
		this.recurrenceDrawableId = recurrenceDrawableId;
	}
}
