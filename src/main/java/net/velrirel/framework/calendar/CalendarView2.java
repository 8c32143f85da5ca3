/*
 * Shows one week of calendar events as a grid of seven day cells inside an absolute layout, fed by
 * a calendar sync request. The dated constructor snaps to Monday through SetDate, builds the cells
 * in WeekInitial, then starts RestRequest. The sync reports to mAfterDown, which toggles the
 * progress bar and hands each event to AppointCreate. Multi-day all-day events become
 * FullDayLayout children of this view, linked through m_pPrev and m_pNext with m_root as the head,
 * while other events go into the day cells found by GetAppointmentList. AppointmentDrawItems
 * recounts rows per day after each change, and RebuildCanvas re-positions everything for a new
 * size.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.DateRange;
import app.calendar.view.AppointmentListener;
import app.calendar.view.AppointmentView;
import app.calendar.view.FullDayLayout;
import app.calendar.view.RecurrenceExpander;
import app.calendar.view.TitleMode;
import app.calendar.view.WeekDefaults;
import app.calendar.view.WeekRowLayout;
import app.service.contact.FolderType;
import app.util.DateUtil;
import app.util.StringUtils;

import java.util.Date;

import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class CalendarView2 extends AbsoluteLayout {
	
	// Navigation
	private AppointmentListener navigateBridge;
	
	// Canvas information
	protected int displayWidth = 0;
	protected int displayHeight = 0;

	// Date values
	protected Date m_dtNow = DateUtil.truncateToDay(new Date());

	// Appointment buffering
	private CalendarSync restSchedule;
	/**
	 * Folder id used as the sync collection; when blank, RestRequest looks one up and stores it
	 * here.
	 */
	protected String m_szConferenceId;
	private ProgressBar mActivity;
	Context mContext;

	protected int m_nDefaultHeight = 32;
	protected int m_nGripper = 5;
	protected int m_nHeaderWidth = 70;
	protected int m_nHeaderHeight = 32;
	/**
	 * Number of days, counted from m_dtNow, that events are placed into; it is 1 until SetDate
	 * sets it to the week length, and every per-day loop runs up to it.
	 */
	protected int m_nAppointDays = 1;
	protected int m_nChildPos = 0;
	protected int m_nSerialID = 0;

	protected double m_dDefaultHeight = 0;
	/**
	 * Subtracted from the display height before it is split into three cell rows; a 900-pixel
	 * display gives cells (900 - 36) / 3 = 288 pixels tall.
	 */
	private double m_dHeaderHeight = 36;
	private double m_dRowHeight = 32;

	private int m_fontSize = 15;

	private int m_nWeekDayCount = WeekDefaults.DAYS_IN_WEEK;
	/**
	 * Children at or after this index are the FullDayLayout views added by MakeAppointment;
	 * AppointDelete and RebuildCanvas cast them on that basis.
	 */
	private int m_nDefaultPos = 0;

	private TableLayout m_rootLayout;
	/**
	 * Head of the chain of all-day views, null when none exist; several methods walk m_pPrev back
	 * to restore it as the head.
	 */
	private FullDayLayout m_root;

	public CalendarView2(Context context) {
		super(context);
		init(context);
	}

	public CalendarView2(Context context, int nHeight, int nWidth, Date view,
			String FolderId, ProgressBar Activity, AppointmentListener l) {
		super(context);

		mActivity = Activity;
		m_szConferenceId = FolderId;
		navigateBridge = l;

		displayHeight = nHeight;
		displayWidth = nWidth;

		init(context);
		// init must run first because SetDate clears and refills m_rootLayout. getYear and
		// getMonth return year minus 1900 and a zero-based month, the same form SetDate's Date
		// constructor expects.
		SetDate(view.getYear(), view.getMonth(), view.getDate(), 0);

		// fetch data
		RestRequest(m_dtNow, DateUtil.addDays(m_dtNow, m_nWeekDayCount));
	}

	public CalendarView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public void init(Context context) {
		mContext = context;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Screens at least 1024 pixels tall use font size 10 instead of 15.
		if (metrics.heightPixels >= 1024)
			m_fontSize = 10;

		setBackgroundColor(getResources().getColor(R.color.dimgray));

		m_rootLayout = new TableLayout(mContext);
		m_rootLayout.setOrientation(LinearLayout.VERTICAL);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		m_rootLayout.setLayoutParams(params);
		this.addView(m_rootLayout);

		// Both positions equal the child count right after the grid is added, so the grid is the
		// only child before them.
		m_nChildPos = this.getChildCount();
		m_nDefaultPos = this.getChildCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	private boolean AppointmentCreate(CalendarEvent cur, Date exceptionDate) {
		// An event ending before the first day or starting after m_dtNow plus m_nAppointDays
		// returns false and draws nothing.
		if (m_dtNow.getTime() > cur.endTime.getTime()
				|| cur.startTime.getTime() > DateUtil
						.addDays(m_dtNow, m_nAppointDays).getTime()) {
			return false;
		}

		// The day offsets passed may be negative or past the last day when the span overlaps the
		// window edge.
		if (cur.isMultiDayAllDay()) {
			MakeAppointment(DateUtil.dayNumber(cur.startTime)
					- DateUtil.dayNumber(m_dtNow), DateUtil
					.dayNumber(cur.endTime)
					- DateUtil.dayNumber(m_dtNow), cur, exceptionDate);
		} else {
			int nDay = DateUtil.dayNumber(cur.startTime)
					- DateUtil.dayNumber(m_dtNow);

			// Only events whose start day falls inside the window are placed; one starting before
			// m_dtNow is not placed, and true is still returned.
			if (nDay >= 0 && nDay < m_nAppointDays) {
				int nDin = cur.DurationDays();

				// Adds the event to each covered day with i as its offset, stopping at the
				// window's last day: a start on day 5 with duration 3 fills days 5 and 6 with
				// offsets 0 and 1.
				for (int i = 0; i <= nDin && nDay < m_nAppointDays; i++, nDay++) {
					WeekRowLayout pList = GetAppointmentList(nDay);

					pList.addAppointmentOffset(cur, exceptionDate, i);
				}
			}
		}

		return true;
	}

	private WeekRowLayout GetAppointmentList(int day) {
		WeekRowLayout pList;

		// Column 0 holds days 0 to 2 and column 1 holds days 3 and 4, so nLine picks the TableRow
		// and nCol the cell in it; day 4 gives row 1, cell 1.
		int nCol = day / 3;
		int nLine = day % 3;

		// Day 5 maps to child 0 and day 6 to child 1 of the vertical layout in that cell.
		if (day >= 5) {
			// the last two days share the second cell of the third row
			LinearLayout pLayout = (LinearLayout) ((TableRow) m_rootLayout
					.getChildAt(2)).getChildAt(1);

			pList = (WeekRowLayout) pLayout.getChildAt(day - 5);
		} else
			pList = (WeekRowLayout) ((TableRow) m_rootLayout.getChildAt(nLine))
					.getChildAt(nCol);

		return pList;
	}

	public boolean AppointCreate(CalendarEvent cur) {
		// Stays false for recurring events, whose occurrences are placed without changing it.
		boolean bResult = false;
		CalendarEvent pEvent = cur;

		// Each occurrence in the window is drawn through AppointmentCreate using this same event
		// object, its times swapped to the occurrence's end and until fields with r.start as the
		// exception date, then restored so the caller's event keeps its own times.
		if (pEvent.IsRecurrence()) {
			RecurrenceExpander rex = new RecurrenceExpander(m_dtNow,
					DateUtil.addDays(m_dtNow, m_nAppointDays));
			int nCount = rex.expandWithLogging(pEvent);
			if (nCount != 0) {
				Date pS = pEvent.startTime;
				Date pE = pEvent.endTime;

				for (int i = 0; i < rex.occurrences.size(); i++) {
					DateRange r = rex.occurrences.get(i);

					pEvent.startTime = r.end;
					pEvent.endTime = r.until;
					AppointmentCreate(pEvent, r.start);
				}

				pEvent.startTime = pS;
				pEvent.endTime = pE;
			}
		} else {
			bResult = AppointmentCreate(pEvent, DateUtil.EMPTY_DATE);
		}

		return bResult;
	}

	public boolean AppointDelete(CalendarEvent cur) {
		if (m_root != null) {
			boolean bDeleted = false;
			CalendarEvent pDom;

			// Scans only the all-day children; a matching head moves m_root to its successor
			// first, and i steps back because removeViewAt shifts the next child into index i.
			for (int i = m_nDefaultPos; i < getChildCount(); i++) {
				pDom = (CalendarEvent) getChildAt(i).getTag();

				if (pDom.m_key.serverId.compareTo(cur.m_key.serverId) == 0) {
					FullDayLayout pElem = (FullDayLayout) getChildAt(i);

					if (pElem == m_root)
						m_root = (FullDayLayout) pElem.m_pNext;

					pElem.AppointmentDelete();
					this.removeViewAt(i);
					i--;
					bDeleted = true;
				}
			}

			if (m_root != null)
				m_root.AppointmentDraw();

			if (bDeleted == true)
				this.AppointmentDrawItems(m_root, true);
		}

		// Timed entries are removed from every day cell by server id whether or not an all-day
		// view matched.
		for (int i = 0; i < m_nAppointDays; i++) {
			WeekRowLayout pLayout = GetAppointmentList(i);

			pLayout.removeAppointment(cur.m_key.serverId);
		}

		return true;
	}

	public int AppointmentDrawItems(AppointmentView pNode, boolean bRefresh) {
		// A null start rewinds m_root to the head of the chain and counts from there.
		if (pNode == null) {
			RootRemake();
			pNode = m_root;
		}

		int nTotal = 0;
		// Counts are zeroed first so the pass below rebuilds them from scratch.
		for (int j = 0; j < m_nAppointDays; j++) {
			WeekRowLayout pLayout = GetAppointmentList(j);

			pLayout.setAppointmentCount(0); // reset
		}

		for (; pNode != null; pNode = pNode.m_pNext) {
			if (pNode.m_Appointment.flags == 0)
				continue;

			// Each node's slot span is clamped to the week and counted in the node's row for every
			// covered day: startSlot -2 and endSlot 1 count days 0 and 1.
			int nStart = Math.max(pNode.m_Appointment.startSlot, 0);
			int nEnd = Math.min(pNode.m_Appointment.endSlot, m_nWeekDayCount - 1);

			while (nStart <= nEnd) {
				WeekRowLayout pLayout = GetAppointmentList(nStart);
				pLayout.increaseAppointmentCount(pNode.m_Appointment.row);
				nStart++;
			}
		}

		// Returns the largest count any day cell reports after refreshing.
		for (int k = 0; k < m_nAppointDays; k++) {
			WeekRowLayout pLayout = GetAppointmentList(k);
			pLayout.refreshRows(bRefresh);

			nTotal = Math.max(pLayout.getAppointmentCount(), nTotal);
		}

		return nTotal;
	}

	protected void MakeAppointment(int start, int end, CalendarEvent cur,
			Date originDate) {
		// Size of one grid cell; displayWidth / 2 is integer division, so a width of 1081 gives
		// 540.
		double dHeight = (displayHeight - m_dHeaderHeight) / 3.0f;
		double dWidth = displayWidth / 2;

		FullDayLayout pAppt = new FullDayLayout(this.getContext(), navigateBridge);
		pAppt.configure(dHeight, dWidth, m_dHeaderHeight, m_dRowHeight,
				m_nAppointDays);
		pAppt.setSlotHeight(m_dRowHeight);
		pAppt.setRecurrencyDrawable(R.drawable.recurrence);

		// The serial id advances even when AppointmentInitial rejects the view, so ids stay
		// distinct but may skip numbers.
		this.m_nSerialID++;
		if (pAppt.AppointmentInitial(m_dtNow, cur.startTime, cur.endTime,
				cur.allDay, this.m_nSerialID)) {
			pAppt.SetSchedule(cur);
			pAppt.SetExceptionStart(originDate);
			pAppt.setTag(cur);
			this.addView(pAppt);

			// Otherwise m_root is rewound to the head before linking, and afterwards the head
			// steps back once if the new view was linked before it.
			if (m_root == null) {
				m_root = pAppt;
			} else {
				RootRemake();
			}

			m_root.AppointmentCreate(pAppt, 1);

			if (m_root.m_pPrev != null)
				m_root = (FullDayLayout) m_root.m_pPrev;

			m_root.AppointmentDraw();

			this.AppointmentDrawItems(m_root, true);
		}
	}

	public void RebuildCanvas(double dWidth, double dHeight) {
		double dHeaderHeight = m_dHeaderHeight;
		double dMaxY = m_dDefaultHeight;
		// The grid is recomputed from displayWidth and displayHeight, as in WeekInitial.
		double dCellHeight = (displayHeight - dHeaderHeight) / 3.0f;
		double dWidth2 = displayWidth / 2;	// Width
		double dHeight2 = dCellHeight / 2.0f;	// Height

		for (int i = 0; i < m_nWeekDayCount; i++) {
			WeekRowLayout pLayout = GetAppointmentList(i);
			int nRow = i % 3;
			int nCol = i / 3;

			// Days 5 and 6 share the right half of the bottom row as half-height cells; with
			// 288-pixel cells and no top offset, day 6 starts at y = 576 + 144 = 720.
			if (i < 5) {
				pLayout.layoutItems(dWidth2 * nCol, dMaxY + dCellHeight * nRow,
						dWidth2, dCellHeight);
			} else {
				pLayout.layoutItems(dWidth2, dMaxY + dCellHeight * 2 + dHeight2 * (i - 5),
						dWidth2, dHeight2);
			}
		}

		// Every child after the grid is given the new cell size.
		for (int i = m_nDefaultPos; i < this.getChildCount(); i++) {
			FullDayLayout pLayout = (FullDayLayout) this.getChildAt(i);
			pLayout.AppointmentResized(dCellHeight, dWidth2);
		}

		if (m_root != null) {
			m_root.AppointmentDraw();
		}
	}

	public void RestRequest(Date begDate, Date endDate) {
		// A new sync object is made on each call, reporting through mAfterDown.
		restSchedule = new CalendarSync(mAfterDown);

		// The application context must be a GlobalVelrirel, which supplies the login info for the
		// connection.
		GlobalVelrirel pGlobal = (GlobalVelrirel) getContext().getApplicationContext();
		restSchedule.SetConnectPoint(pGlobal.GetServiceLoginInfo("WithNote", true));

		// The looked-up calendar folder id is kept in m_szConferenceId for later requests.
		if (StringUtils.isBlank(m_szConferenceId)) {
			m_szConferenceId = restSchedule.GetFolderId(
					FolderType.CALENDAR_FOLDER.ordinal(), "0");
		}

		restSchedule.SetCollectionId(m_szConferenceId);
		restSchedule.SetClassString("Calendar");
		restSchedule.RequestSync(begDate, endDate);
	}

	protected void RootRemake() {
		if (m_root == null)
			return;
		while (m_root.m_pPrev != null) {
			m_root = (FullDayLayout) m_root.m_pPrev;
		}
	}

	public Date SetDate(int nYear, int nMonth, int nDay, int xQuarter) {
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month.
		m_dtNow = new Date(nYear, nMonth, nDay);
		Date toDate = DateUtil.LOADED_AT;

		// Both branches snap m_dtNow back to Monday; a Wednesday (getDay 3) moves back (3 + 6) % 7
		// = 2 days.
		if (xQuarter > 0 && xQuarter < m_nWeekDayCount) {
			// Moves back to Monday using getDay() (0 = Sunday), so a Sunday moves back six days.
			m_dtNow = DateUtil.addDays(m_dtNow, -1 * ((m_dtNow.getDay() + 6) % 7));
		} else {
			m_dtNow = DateUtil
					.addDays(m_dtNow, -1 * ((m_dtNow.getDay() + 6) % 7));

			Date dMonthEnd;
			if (nMonth == 12) {
				dMonthEnd = new Date(nYear + 1, 1, 1);
			} else {
				dMonthEnd = new Date(nYear, nMonth + 1, 1);
			}
		}

		// The grid is cleared before WeekInitial appends three fresh rows, because
		// GetAppointmentList finds cells by child index and stale rows would come first.
		m_nAppointDays = m_nWeekDayCount;
		m_rootLayout.removeAllViews();
		WeekInitial(m_dtNow, mContext);

		return m_dtNow;
	}

	public void SetRecordStart() {
		// Builds a ten-hour timed event starting now (10 * 3600000 ms) and adds it like a synced
		// event; being non-recurring it goes straight to AppointmentCreate.
		CalendarEvent pSchedule = new CalendarEvent();
		pSchedule.startTime = new Date();
		pSchedule.endTime = DateUtil.addMillis(pSchedule.startTime,
				10 * 3600000L);
		pSchedule.allDay = false;
		pSchedule.subject = "test";

		this.AppointCreate(pSchedule);
	}

	public void WeekInitial(Date curDate, Context context) {
		double dHeight = (displayHeight - m_dHeaderHeight) / 3.0f;
		double dWidth = displayWidth / 2;
		Date toDate = DateUtil.LOADED_AT;

		boolean bNormal = true;

		// -----------------------------------------
		// initialize default ObjectRow
		//

		double dMaxY = m_dDefaultHeight;
		// Three table rows of two cells each; the second cell of the third row is replaced by a
		// vertical layout holding days 5 and 6.
		for (int k = 0; k < 3; k++) {
			TableRow row;
			row = new TableRow(context);
			row.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			for (int j = 0; j < 2; j++) {
				if (j == 1 && k == 2) {
					bNormal = false;
					break;
				}

				WeekRowLayout pList = new WeekRowLayout(context, navigateBridge);

				pList.setItemHeight(m_dRowHeight);
				pList.setMoreDrawable(R.drawable.moreappoint);
				pList.setRecurrencyDrawable(R.drawable.recurrence);

				// Row k, column j shows m_dtNow plus j * 3 + k days, matching GetAppointmentList:
				// row 1, column 1 is day 4.
				Date nDate = DateUtil.addDays(m_dtNow, j * 3 + k);

				// The cell whose day number matches DateUtil.LOADED_AT gets the today colour.
				if (DateUtil.dayNumber(nDate) == DateUtil.dayNumber(toDate))
					pList.setBackgroundColor(getResources().getColor(
							R.color.todaycolor));
				else
					pList.setBackgroundColor(getResources().getColor(
							R.color.background));

				pList.setTextSize(m_fontSize);

				pList.setupWeek(nDate, j * dWidth, dMaxY + k * dHeight, dWidth,
						dHeight, m_dHeaderHeight, m_dRowHeight,
						TitleMode.DEFAULT_TITLE, (k == 0) ? 1 : 0);

				row.addView(pList);
			}

			// the last cell holds the two remaining days stacked vertically
			if (bNormal == false) {
				LinearLayout row2;
				row2 = new LinearLayout(context);
				row2.setOrientation(LinearLayout.VERTICAL);
				double dHeight2 = dHeight / 2.0f;

				for (int j = 0; j < 2; j++) {
					WeekRowLayout pList = new WeekRowLayout(context,
							navigateBridge);

					pList.setItemHeight(m_dRowHeight);
					pList.setMoreDrawable(R.drawable.moreappoint);
					pList.setRecurrencyDrawable(R.drawable.recurrence);
					Date nDate = DateUtil.addDays(m_dtNow, j + 5);
					pList.setTextSize(m_fontSize);
					pList.setupWeek(nDate, dWidth, dMaxY + k * dHeight,
							dWidth, dHeight2, m_dHeaderHeight, m_dRowHeight,
							TitleMode.DEFAULT_TITLE, 0);

					if (DateUtil.dayNumber(nDate) == DateUtil.dayNumber(toDate))
						pList.setBackgroundColor(getResources().getColor(
								R.color.todaycolor));
					else {
						pList.setBackgroundColor(getResources().getColor(
								R.color.background));
						// Outside today, the title is blue for day 5 and red for day 6; a today
						// cell keeps its default title colour.
						if (j == 1) {
							pList.getTitleAllocation().setTitleColor(Color.RED);
						} else if (j == 0) {
							pList.getTitleAllocation().setTitleColor(
									Color.BLUE);
						}
					}

					row2.addView(pList);

				}
				row.addView(row2);

				bNormal = true;
			}

			m_rootLayout.addView(row);
		}
	}

	//
	// callback
	//
	Handler mAfterDown = new Handler() {
		// Handler() binds to the looper of the thread that creates the view, so these callbacks
		// run on that thread and may touch views.
		@Override
		public void handleMessage(Message msg) {
			// Code 0 hides the progress bar, 1 shows it, 2 carries one CalendarEvent in obj to
			// add, and any negative code hides the bar if it is showing.
			switch (msg.what) {
			case 0:
				mActivity.setVisibility(View.INVISIBLE);
				break;
			case 1:
				mActivity.setVisibility(View.VISIBLE);
				break;
			case 2:
				CalendarEvent pSchedule = (CalendarEvent) msg.obj;
				AppointCreate(pSchedule);
				break;
			default:
				if (msg.what < 0 && mActivity.getVisibility() == View.VISIBLE)
					mActivity.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}; // -- end of callback

}
