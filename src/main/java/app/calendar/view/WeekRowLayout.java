/*
 * Lays out one day as a vertical stack: an optional DayTitleView at index 0, then appointmentCount
 * blank spacer rows, then one TextIconLabel per timed entry in text order. Callers run setupWeek
 * first, change the spacer count with increaseAppointmentCount or setAppointmentCount, apply it
 * with refreshRows, and add or remove labels. Each of these steps rechecks whether the title's
 * more icon should show because the items outgrow rowCount. Label lookups start after the title
 * and spacers, so the counts must match the children actually present.
 */
package app.calendar.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.story.recorder.R;
import app.util.DateUtil;
import app.activesync.calendar.CalendarEvent;

import java.util.Date;

public class WeekRowLayout extends LinearLayout {
	/**
	 * appointmentCount is the number of spacer rows wanted and previousCount the number present;
	 * refreshRows reconciles the two.
	 */
	public int appointmentCount;
	public int previousCount;
	public Date date;
	protected double titleHeight;
	protected double itemHeight;
	private int textSize;
	protected TitleMode titleType;
	protected AppointmentListener listener;
	protected int rowCount;
	protected int topMargin;
	protected int width;
	protected int height;
	protected int moreIconRes;
	protected int recurrenceIconRes;
	
	public WeekRowLayout(Context context, AppointmentListener link) {
		super(context);
		titleHeight = 18;
		itemHeight = 18;
		textSize = 13;
		appointmentCount = 0;
		previousCount = 0;
		titleType = TitleMode.DEFAULT_TITLE;
		rowCount = 0;
		topMargin = 0;
		width = 0;
		height = 0;
		moreIconRes = 0;
		recurrenceIconRes = 0;
		listener = link;
		setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Inserts a blank TextView, one item tall, at the given child index.
	 */
	private void addSpacerView(int n, int offset)
	{
		TextView view = new TextView(this.getContext());
		view.setHeight((int) itemHeight);
		addView(view, offset);
	}
	
	private void addTitleView(int n, int z)
	{
		// The title text is 3 larger than the labels; the click handler reads date at click time,
		// so it follows later setupWeek calls.
		DayTitleView titleView = new DayTitleView(this.getContext(), (int) titleHeight, textSize + 3);
		
		if (listener != null) {
			titleView.setClickable(true);
			titleView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.selectDate(date);
				}
			});
		}
		titleView.bindDate(date, titleType, getTextColor(), -1, -1);
		addView(titleView);
	}
	
	public int getTitleCount() {
		// Returns 0 or 1, which is also the index of the first spacer.
		return (titleType == TitleMode.TITLE_NONE ? 0 : 1);
	}
	
	public boolean addAppointment(CalendarEvent entry, Date m_fStart) {
		// The sort key is the zero-padded HH:mm start followed by the subject, so plain string
		// order is chronological: 09:30 sorts before 10:00.
		String szItemStart = String.format("%s %s", DateUtil.formatDate(entry.startTime, "HH:mm"), entry.subject);
		int n = findInsertIndex(szItemStart);
		TextIconLabel label = new TextIconLabel(getContext());
		
		if (listener != null) {
			label.setClickable(true);
			label.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					listener.selectAppointment(v, 0);
				}
			});
		}

		label.setHeight((int) itemHeight);
		label.label.setTextSize(textSize);
		label.label.setTextColor(getResources().getColor(R.color.textcolor));
		label.label.setHeight((int) itemHeight);
		label.setText(szItemStart, entry.reminderMinutes, entry.sensitivity, entry.busyStatus);
		label.setTag(entry);
		
		if (entry.IsRecurrence()) {
			label.setIcon(true, recurrenceIconRes);
		}
		
		if (n >= 0) {
			addView(label, n);
		}
		else {
			addView(label);
		}
		
		n = getChildCount();
		// The more icon shows once the children reach rowCount or the spacer count alone does; the
		// height argument is titleHeight for month-day titles and 48 otherwise.
		if (titleType != TitleMode.TITLE_NONE) {
			((DayTitleView) getChildAt(0)).setIconVisible(rowCount <= n || rowCount <= appointmentCount ? true
                   : false, titleType == TitleMode.MONTHDAY_TITLE ? titleHeight : 48, moreIconRes);
		}
		return true;
	}
	
	public boolean addAppointmentOffset(CalendarEvent entry, Date date, int offset) {
		if (offset > 0) {
			// Changes the entry itself to midnight of the day offset days after its start day, so
			// a Monday 14:30 entry with offset 2 becomes Wednesday 00:00 and sorts first. An
			// offset of zero or less leaves it as it is.
			entry.startTime = DateUtil.addDays(DateUtil.truncateToDay(entry.startTime), offset);
		}
		return addAppointment(entry, date);
	}
	
	public int getTextColor() {
		if (date.getDay() == 0) {
			return getResources().getColor(R.color.textcolor);
		}
		return getResources().getColor(R.color.textcolor);
	}
	
	protected int findInsertIndex(String str)
	{
		// Scans only the labels after the title and spacers, and returns the first one whose text
		// sorts after str, or -1 so the caller appends.
		for (int i = getTitleCount() + appointmentCount;i < getChildCount(); i ++)
		{
			TextIconLabel txtCtrl = (TextIconLabel) getChildAt(i);
			if ((str.compareTo(txtCtrl.label.getText().toString())) < 0)
				return i;
		}
		return -1;
	}
	
	public int getAppointmentCount() {
		return appointmentCount;
	}
	
	public DayTitleView getTitleAllocation() {
		return (DayTitleView) getChildAt(0);
	}
	
	public void layoutItems(double x, double y, double w, double h) {
		layout((int)x, (int)y, (int)(x + w), (int)(y + h));
		// One row more than the items that fit below the title: h 100, titleHeight 18 and
		// itemHeight 18 give ceil(82 / 18) + 1 = 6.
		rowCount = (int) Math.ceil((h - titleHeight) / itemHeight) + 1;
		int n = getChildCount();
		
		// The icon is hidden only while both the child count and the spacer count stay below
		// rowCount.
		if (titleType != TitleMode.TITLE_NONE) {
			((DayTitleView) getChildAt(0)).setIconVisible(rowCount > n && rowCount > appointmentCount ? false
                   : true, titleType == TitleMode.MONTHDAY_TITLE ? titleHeight : 48, moreIconRes);
		}
		
		// Re-shows the first rowCount children; any beyond that keep their current visibility.
		for (int i = 0; i < n; i++) {
			if (i >= rowCount) {
				break;
			}
			View v = getChildAt(i);
			int vis = v.getVisibility();
			if (vis != VISIBLE) {
				v.setVisibility(VISIBLE);
			}
		}
	}
	
	public void refreshRows(boolean bFirst) {
		int n = 0;
		// Spacers go after the title, so with a title each new one is inserted at i + 1.
		if (bFirst == true) {
			if (titleType != TitleMode.TITLE_NONE) {
				n = 1;
			}
			for (int i = previousCount; i < appointmentCount; i++) {
				this.addSpacerView(0, i + n);
			}
			n = 0;
			// Removal runs from the last spacer down, which sits at index i with a title at 0 and
			// at i - 1 without one. With a title, previousCount 3 and appointmentCount 1 remove
			// indexes 3 and then 2.
			if (titleType == TitleMode.TITLE_NONE) {
				n = 1;
			}
			for (int i = previousCount; i > appointmentCount; i--) {
				this.removeViewAt(i - n);
			}
		}
		
		// Recorded even when bFirst is false, so the next call measures changes from this count.
		previousCount = appointmentCount;
		if (titleType != TitleMode.TITLE_NONE) {
			 ((DayTitleView)getChildAt(0)).setIconVisible(
					 rowCount > this.getChildCount() && rowCount > appointmentCount ? false : true, titleType == TitleMode.MONTHDAY_TITLE ? titleHeight : 48, moreIconRes);
		}
	}
	
	public boolean removeAppointment(String szServerId) {
		boolean ret = false;
		String tag;
		
		// Every label's tag must be the CalendarEvent set by addAppointment. Only the first label
		// whose server id matches is removed, and the result tells whether one was.
		for (int i = getTitleCount() + appointmentCount; i < getChildCount(); i++)
		{	
			TextIconLabel txtCtrl = (TextIconLabel) getChildAt(i);
			tag = ((CalendarEvent)txtCtrl.getTag()).m_key.serverId;
			if (tag.compareTo(szServerId) == 0)
			{
				removeViewAt(i);
				ret = true;
				break;
			}
		}		
		if (titleType != TitleMode.TITLE_NONE) {
			((DayTitleView) getChildAt(0)).setIconVisible(rowCount > this.getChildCount()
                 && rowCount > appointmentCount ? false : true, titleType == TitleMode.MONTHDAY_TITLE ? titleHeight : 48, moreIconRes);
		}
		return ret;
	}
	
	public void setTextSize(int n) {
		textSize = n;
	}
	
	public void setupWeek(Date date1, double x, double y,
			double cx, double cy, double titleHeight1, double itemHeight1, TitleMode tt, int nTopMargin) {
		appointmentCount = 0;
		previousCount = 0;
		// Truncated to the start of the day, which is the date addTitleView binds.
		date = DateUtil.truncateToDay(date1);
		titleType = tt;
		titleHeight = titleHeight1;
		itemHeight = itemHeight1;
		width = (int)cx;
		height = (int)cy;
		rowCount = (int) Math.ceil((cy - titleHeight1) / itemHeight1) + 1;
		topMargin = nTopMargin;
		// addView appends, so the title is at index 0 only if the layout is empty here; the casts
		// of child 0 rely on that.
		if (titleType != TitleMode.TITLE_NONE) {
			addTitleView(0, 0);
		}
	}
	
	public void increaseAppointmentCount(int nTemp) {
		if (appointmentCount == nTemp) {
			return;
		}
		// Never lowers the count; setAppointmentCount can.
		appointmentCount = Math.max(appointmentCount, nTemp);
	}
	
	public void setAppointmentCount(int nTemp) {
		if (appointmentCount == nTemp) {
			return;
		}
		appointmentCount = nTemp;
	}
	
	public void setItemHeight(double fHeight) {
		itemHeight = fHeight;
	}
	
	/**
	 * Forces the size given to setupWeek regardless of the measure specs, and rewrites the layout
	 * params with topMargin above and 1-pixel right and bottom margins. The params must be
	 * LinearLayout.LayoutParams, or the cast throws.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		LinearLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
		lp.width = width;
		lp.height = height;
		lp.setMargins(0, topMargin, 1, 1);
		this.setLayoutParams(lp);
		setMeasuredDimension(width, height);
	}
	
	public void setMoreDrawable(int nResource)
	{
		moreIconRes = nResource;
	}
	
	public void setRecurrencyDrawable(int nResource)
	{
		recurrenceIconRes = nResource;
	}
	
}
