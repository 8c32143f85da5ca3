/*
 * A day grid that shows calendar events as positioned views below a date header and hour ruler.
 * Constructing it with a date starts a CalendarSync request for that day. The sync posts messages
 * to mAfterDown, which toggles the progress bar and hands each received event to AppointCreate.
 * Events are mapped to half-hour slots counted from m_dtNow and wrapped in TrackLayout views.
 * These views are added after the fixed header children and chained through m_pPrev and m_pNext
 * links, with m_root kept at the head. AppointDelete removes views by server id and redraws what
 * remains of the chain.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.DateUtil;
import app.util.StringUtils;
import app.service.contact.FolderType;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.DateRange;
import app.calendar.view.AppointmentListener;
import app.calendar.view.HourRuler;
import app.calendar.view.RecurrenceExpander;
import app.calendar.view.TrackLayout;

import java.util.Date;

import net.velrirel.framework.controls.DividerView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

@SuppressWarnings("deprecation")
public class AppointmentGridView extends AbsoluteLayout {
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	/**
	 * Midnight of the day shown; slot numbers and the visible range are measured from it.
	 */
	protected Date m_dtNow = DateUtil.truncateToDay(new Date());
	/**
	 * Height of one half-hour slot in pixels; onMeasure sizes the view as 48 of these plus the
	 * header height.
	 */
	protected int m_nDefaultHeight = 32;
	protected int m_nGripper = 5;
	protected int m_nHeaderWidth = 70;
	protected int m_nHeaderHeight = 64;
	protected int m_nDayWidth = 100;
	/**
	 * Number of days shown; the visible range runs from m_dtNow to m_dtNow plus this many days,
	 * and onMeasure divides the width among them.
	 */
	protected int m_nAppointDays = 1;
	protected int m_fontSize = 12;
	/**
	 * Count of fixed children added by init; appointment views occupy the indices from here on.
	 */
	protected int m_nChildPos = 0;
	/**
	 * Incremented before each TrackLayout is initialised, so each attempt gets a new number even
	 * when initialisation fails.
	 */
	protected int m_nSerialID = 0;
	protected String m_szConferenceId;
	/**
	 * Head of the chain of appointment views; RootRemake walks m_pPrev links to restore it after
	 * the chain changes.
	 */
	protected TrackLayout m_root;
	protected TrackLayout m_AppointHour;
	private AppointmentListener navigateBridge;
	private CalendarSync restSchedule;
	private ProgressBar mActivity;
	Context mContext;
	public AppointmentGridView(Context context) {
		super(context);
		init(context);
	}

	public AppointmentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AppointmentGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	/**
	 * Sets the shown date before init so the header text uses it, then requests a sync for the
	 * single day starting at m_dtNow.
	 */
	public AppointmentGridView(Context context, Date dtCurrent, String szConferenceID, ProgressBar activity, AppointmentListener naviBridge) {
		super(context);
		m_dtNow = DateUtil.truncateToDay(dtCurrent);
		mActivity = activity;
		navigateBridge = naviBridge;
		m_szConferenceId = szConferenceID;
		init(context);
		RestRequest(m_dtNow, DateUtil.addDays(m_dtNow, 1));
	}
	/**
	 * Create appointment if contain
	 * @param appoint Appointment Data
	 * @return true if success create appointment
	 */
	private boolean AppointmentCreate(CalendarEvent appoint, Date dateBegin)
	{
		// Rejects events that end before the shown range starts or start after it ends; an event
		// touching either boundary exactly still passes.
		if ((m_dtNow.getTime() > appoint.endTime.getTime()) || 
				appoint.startTime.getTime() > DateUtil.addDays(m_dtNow, m_nAppointDays).getTime())
			return false;
		// Converts times to half-hour slot numbers, rounding the end up. For 09:45 to 11:10: start
		// is 9*2+45/30 = 19, end is 11*2+10/30 = 22, then 23 because 10 minutes is not a multiple
		// of 30.
		int nStart = appoint.startTime.getHours() * 2 + appoint.startTime.getMinutes() / 30;
		int nEnd = appoint.endTime.getHours() * 2 + appoint.endTime.getMinutes() / 30;
		if (appoint.endTime.getMinutes() % 30 != 0)
			nEnd++;
		// 48 half-hour slots per day
		nStart += (DateUtil.dayNumber(appoint.startTime) - DateUtil.dayNumber(m_dtNow)) * 48;
		// Each day after m_dtNow adds 48 slots, so an event ending at 01:00 the next day gets end
		// slot 2+48 = 50.
		nEnd += (DateUtil.dayNumber(appoint.endTime) - DateUtil.dayNumber(m_dtNow)) * 48;
		MakeAppointment(nStart, nEnd, appoint, dateBegin);		
		
		// Reports true once the range check passes, whatever MakeAppointment then does.
		return true;
	}
	
	/**
	 * Removes appointment views from the last child down to m_nChildPos, keeping the header column
	 * and divider created by init.
	 */
	private void ScheduleItemClear()
	{
		for (int nChild = getChildCount(); nChild > m_nChildPos; nChild--)
			removeViewAt(nChild - 1);	
	}
	
	public boolean AppointCreate(CalendarEvent appoint) {
		boolean created = false;
		// A recurring event is expanded over the shown range, and each occurrence is drawn as its
		// own view; the expander's count must be non-zero before the occurrence list is read.
		if (appoint.IsRecurrence()) {
			RecurrenceExpander rpExpander = new RecurrenceExpander(m_dtNow, DateUtil.addDays(m_dtNow, m_nAppointDays));
			if (rpExpander.expandOccurrences(appoint) != 0) {
				Date dtStart = appoint.startTime;
				Date dtEnd = appoint.endTime;
				for(int nIndex = 0; nIndex < rpExpander.occurrences.size(); nIndex++)
				{
					DateRange item = rpExpander.occurrences.get(nIndex);
					// Each occurrence is written into the shared event's time fields before the
					// call; the originals saved above are put back after the loop.
					appoint.startTime = item.end;
					appoint.endTime = item.until;				
					AppointmentCreate(appoint, item.start);
				}
				appoint.startTime = dtStart;
				appoint.endTime = dtEnd;
			}
		} else {
			created = AppointmentCreate(appoint, DateUtil.EMPTY_DATE);
		}
		// Only the non-recurring path sets this; for recurring events it stays false.
		return created;
	}	

	public boolean AppointDelete(CalendarEvent appoint) {
		boolean deleteFlag = false;
		CalendarEvent av = null;
		int pos = m_nChildPos;
		// The index advances only on a non-match, because removeViewAt shifts the next child into
		// pos; every view whose event has the same serverId is removed.
		while (pos < getChildCount()) {
			// Children from m_nChildPos on are expected to be TrackLayouts tagged with their
			// CalendarEvent by MakeAppointment.
			av = (CalendarEvent) getChildAt(pos).getTag();
			if (av.m_key.serverId.compareTo(appoint.m_key.serverId) == 0) {
				RootRemake();
				TrackLayout vv = (TrackLayout)getChildAt(pos);
				// If the removed view is the chain head, the head moves to the next link before
				// the view unlinks itself.
				if (vv == m_root)
					m_root = (TrackLayout)m_root.m_pNext;
				vv.AppointmentDelete();		
				removeViewAt(pos);
				deleteFlag = true;
			}
			else
				pos++;
		}
		// After any removal the head re-adds itself and redraws so the remaining views are laid
		// out again.
		if (deleteFlag && m_root != null) {
			m_root.addAppointment(m_root);
			m_root.AppointmentDraw();
		}
		RootRemake();
		// Returns true whether or not a matching view was found.
		return true;
	}
	
	protected void MakeAppointment(int nStart, int nEnd, CalendarEvent appoint, Date dateBegin) {
		TrackLayout vAppoint = new TrackLayout(m_nHeaderWidth, m_nDayWidth, m_nDefaultHeight, m_nGripper, m_nAppointDays, getContext(), navigateBridge);
		vAppoint.setRecurrencyDrawable(R.drawable.recurrence);
		// A false result from AppointmentInitial drops the event without adding a view.
		if (vAppoint.AppointmentInitial(m_dtNow, appoint.startTime, appoint.endTime, appoint.allDay, ++m_nSerialID) == false) {
			return;			
		}
		// Multi-day all-day events cover the whole day, slots 0 to 48.
		if (appoint.isMultiDayAllDay()) {
			vAppoint.m_Appointment.startSlot = 0;
			vAppoint.m_Appointment.endSlot = 48;	
		}

		vAppoint.SetSchedule(appoint);
		vAppoint.SetFontSize(m_fontSize);
		vAppoint.SetExceptionStart(dateBegin);
		vAppoint.setTag(appoint);
		addView(vAppoint);
		// The first view becomes the head; otherwise the head is rewound to the start of the chain
		// before the new view is linked in through it.
		if (m_root == null) {
			m_root = vAppoint;
		} else {
			RootRemake();
		}
		m_root.AppointmentCreate(vAppoint, 1);
		// If the head now has a previous link, the head steps back one link before the chain is
		// drawn.
		if (m_root.m_pPrev != null)
			m_root = (TrackLayout)m_root.m_pPrev;
		m_root.AppointmentDraw();		
	}
	
	/**
	 * Bound to the constructing thread's Looper, so messages from CalendarSync are handled there.
	 * what 0 hides and 1 shows the progress bar, 2 carries a CalendarEvent in obj for
	 * AppointCreate, and any negative value hides a visible progress bar.
	 */
	Handler mAfterDown = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what) {
	        case 0:
	            mActivity.setVisibility(View.INVISIBLE);
	            break;
	        case 1:
	            mActivity.setVisibility(View.VISIBLE);
	            break;
	        case 2 :
	            CalendarEvent appointment = (CalendarEvent)msg.obj;
	            AppointCreate(appointment);
	            break;
	        default:
	            if (msg.what < 0 && mActivity.getVisibility() == View.VISIBLE)
	                mActivity.setVisibility(View.INVISIBLE);
	        }
	    }
    };
	
	/**
	 * Replaces any previous CalendarSync with a new one wired to mAfterDown. When no folder id was
	 * supplied, the calendar folder id is looked up and stored in m_szConferenceId, so later
	 * requests reuse it.
	 */
	public void RestRequest(Date dtStart, Date dtEnd) {
		restSchedule = new CalendarSync(mAfterDown);
		GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
		restSchedule.SetConnectPoint(app.GetServiceLoginInfo("WithNote", true));
		if (StringUtils.isEmpty(m_szConferenceId))
			m_szConferenceId = restSchedule.GetFolderId(FolderType.CALENDAR_FOLDER.ordinal(), "0");
		restSchedule.SetCollectionId(m_szConferenceId);
		
		restSchedule.SetClassString("Calendar");
		restSchedule.RequestSync(dtStart, dtEnd);
	}	

	protected void RootRemake()
	{
		if (m_root == null)
			return;
		while (m_root.m_pPrev != null)
			m_root = (TrackLayout)m_root.m_pPrev;
	}
	
	/**
	 * Adds a timed event starting at the current time through the normal AppointCreate path.
	 */
	public void SetRecordStart()
	{
		CalendarEvent ev = new CalendarEvent();
		ev.startTime = new Date();
		ev.endTime = DateUtil.addMillis(ev.startTime, 36000000L);
		ev.allDay = false;
		ev.subject = "test";
		
		this.AppointCreate(ev);
	}

	public void init(Context context)
	{
		mContext = context;
		int nFontSize = 20;
		// Screens at least 1024 pixels tall get a header font of 15 instead of 20; m_fontSize,
		// which is passed to each TrackLayout, is 12 in both cases because 12 is also its default.
		if (mContext.getResources().getDisplayMetrics().heightPixels >= 1024)
		{
			nFontSize = 15;
			m_fontSize = 12;
		}
		LinearLayout ff = new LinearLayout(mContext);
		ff.setOrientation(LinearLayout.VERTICAL);
		TextView tvText = new TextView(mContext);
		tvText.setHeight(m_nHeaderHeight);
		tvText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tvText.setTextSize(nFontSize);
		tvText.setTextColor(getResources().getColor(R.color.textcolor));
		tvText.setText(DateUtil.formatDate(m_dtNow, " yyyy-MM-dd E"));
		ff.addView(tvText);

		HourRuler ruler = new HourRuler(mContext);
		ff.addView(ruler);
		
		addView(ff);
		DividerView dv = new DividerView(mContext);
		addView(dv);
		// Records the two fixed children, the header column and the divider, so later code can
		// tell them apart from appointment views.
		m_nChildPos = getChildCount();
	}

		
	public void setProgressBar(ProgressBar activity)
    {
        mActivity = activity;
    }

	@Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();
        // The height fits 48 half-hour slots plus the header; with the defaults that is 32*48+64 =
        // 1600 pixels. The width ignores the measure spec and takes the display width.
        displayHeight = m_nDefaultHeight * 24 * 2 +  m_nHeaderHeight;
        setMeasuredDimension(displayWidth, displayHeight);   
        // Day width splits the space right of the 70-pixel hour header: a 1080-pixel display
        // showing one day gives floor(1010/1) = 1010.
        m_nDayWidth = (int) Math.floor((double)(displayWidth - m_nHeaderWidth) / m_nAppointDays);
    }
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
       event.getAction();
       // Redraws on every touch before the default handling.
       invalidate();
       return super.onTouchEvent(event);
    }
}
