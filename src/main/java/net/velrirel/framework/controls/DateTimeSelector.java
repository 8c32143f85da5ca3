/*
 * Shows a title with a date button and a time button, and keeps the chosen moment in one
 * java.util.Date, dtSelector, which getDate returns. Each button opens the platform picker dialog.
 * The dialog callbacks go through setDate(int,int,int) or setTime, which rebuild dtSelector while
 * keeping the other half and refresh that button's label. Callers fill the control through
 * setObject or setDate(Date, boolean). setType decides which buttons show and whether getDate
 * drops the time of day.
 */
package net.velrirel.framework.controls;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

import app.util.DateUtil;
import net.velrirel.story.recorder.R;

public class DateTimeSelector extends LinearLayout
{
	private TextView mTitleView;
	private Button mDateButton;
	private Button mTimeButton;

	/**
	 * Current mode, starting as date and time; only setType changes it, and getDate reads it to
	 * decide on truncation.
	 */
	private PickerType nDateType = PickerType.DATETIME_PICKER;

	/**
	 * Starts at construction time; every setter replaces the reference and none changes the object
	 * in place.
	 */
	private java.util.Date dtSelector = new java.util.Date();

	/**
	 * Labels indexed by Date.getDay(), which gives 0 for Sunday through 6 for Saturday.
	 */
	private String[] weekdays = { "일", "월", "화", "수", "목", "금", "토" };

	public DateTimeSelector(Context context)
	{
		this(context, null);
	}

	public DateTimeSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Takes a year counted from 1900, as the deprecated Date constructor does, keeps the current
	 * hour and minute, and shows the date with its weekday label.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth)
	{
		dtSelector = new java.util.Date(year, monthOfYear, dayOfMonth, dtSelector.getHours(), dtSelector.getMinutes());
		mDateButton.setText(
			String.format("%s (%s)", DateUtil.formatDateNoLocale(dtSelector, "yyyy/MM/dd"), weekdays[dtSelector.getDay()]));
	}

	/**
	 * Keeps year, month and day and replaces hour and minute; the label pads each to two digits,
	 * so 9:05 shows as "09:05".
	 */
	private void setTime(int hourOfDay, int minute)
	{
		dtSelector = new java.util.Date(dtSelector.getYear(), dtSelector.getMonth(), dtSelector.getDate()
			, hourOfDay, minute);
		mTimeButton.setText(String.format("%02d:%02d", dtSelector.getHours(), dtSelector.getMinutes()));
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// The dialog reports the full year, so 1900 is subtracted: 2024 is stored as 124.
			setDate(year - 1900, monthOfYear, dayOfMonth);
		}
	};

	TimePickerDialog.OnTimeSetListener timeSetListenr = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			dtSelector = new java.util.Date(dtSelector.getYear(), dtSelector.getMonth(), dtSelector.getDate()
				, dtSelector.getHours(), dtSelector.getMinutes());
			setTime(hourOfDay, minute);
		}
	};

	/**
	 * In date-only mode the time of day is dropped through DateUtil.truncateToDay; otherwise the
	 * held object itself is returned, so caller and control share it.
	 */
	public java.util.Date getDate()
	{
		java.util.Date result;
	
		switch (nDateType)
		{
			case DATE_PICKER:
				result = DateUtil.truncateToDay(dtSelector);
				break;
			default:
				result = dtSelector;
		}
	
		return result;
	}

	void init()
	{
        LayoutInflater inflater =
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated children to this view is what lets the findViewById calls below
        // find the title and buttons.
        inflater.inflate(R.layout.with_datetime_selector, this, true);

        mTitleView = (TextView)findViewById(R.id.title);
        mDateButton = (Button)findViewById(R.id.datebutton);
        mTimeButton = (Button)findViewById(R.id.timebutton);

		if (dtSelector == null)
		{
			dtSelector = new java.util.Date();
		}

		String str = String.format("%s (%s)", DateUtil.formatDateNoLocale(dtSelector, "yyyy/MM/dd"), weekdays[dtSelector.getDay()]);
		mDateButton.setText(str);
		str = String.format("%02d:%02d", dtSelector.getHours(), dtSelector.getMinutes());
		mTimeButton.setText(str);

		mDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Seeds the dialog from the held value, adding 1900 back to the year because
				// DatePickerDialog expects the full year.
				new DatePickerDialog(getContext()
					, DateTimeSelector.this.dateSetListener
					, DateTimeSelector.this.dtSelector.getYear() + 1900
					, DateTimeSelector.this.dtSelector.getMonth()
					, DateTimeSelector.this.dtSelector.getDate()
				).show();
			}
		});

		mTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The last argument asks for a 24-hour clock, matching the HH:mm style of the
				// label.
				new TimePickerDialog(getContext()
					, DateTimeSelector.this.timeSetListenr
					, DateTimeSelector.this.dtSelector.getHours()
					, DateTimeSelector.this.dtSelector.getMinutes()
					, true).show();
			}
		});
	}

	/**
	 * Ignores null. With rounding on, minutes not already on a multiple of ten go up to the next
	 * one: 14:23 becomes 14:30, and 14:55 gives minute 60, which the lenient Date constructor
	 * carries to 15:00. Seconds become zero in that case; with rounding off the caller's Date
	 * object is stored as given.
	 */
	public void setDate(java.util.Date dtValue, boolean bAdjust5minute)
	{
		if (dtValue == null) return;

		if (bAdjust5minute)
		{
			int minutes;

			// round the minutes up to the next multiple of ten
			if (dtValue.getMinutes() % 10 != 0)
			{
				minutes = dtValue.getMinutes() / 10 + 1;
			}
			else
			{
				minutes = dtValue.getMinutes() / 10;
			}

			dtValue = new java.util.Date(dtValue.getYear(), dtValue.getMonth(), dtValue.getDate()
				, dtValue.getHours(), minutes * 10);
		}

		dtSelector = dtValue;
		String str = String.format("%s (%s)", DateUtil.formatDateNoLocale(dtSelector, "yyyy/MM/dd"), weekdays[dtSelector.getDay()]);
		mDateButton.setText(str);
		// After rounding, the minutes are already a multiple of ten; otherwise they are shown
		// as held.
		str = String.format("%02d:%02d", dtSelector.getHours(), dtSelector.getMinutes());
		mTimeButton.setText(str);
	}

	/**
	 * Sets the title first, then delegates, so a null date keeps the previous value and labels.
	 */
	public void setObject(String title, java.util.Date dtValue, boolean bAdjust5minute)
	{
		mTitleView.setText(title);
		setDate(dtValue, bAdjust5minute);
	}

	public void setTitle(String sz)
	{
		mTitleView.setText(sz);
	}

	/**
	 * Returns early on an unchanged type, so layout params are only rebuilt on a real switch. Each
	 * branch shows only the buttons that mode uses; date and time mode gives the date button
	 * weight 1 and the time button 1.5.
	 */
	public void setType(PickerType nType)
	{
		if (nDateType == nType) return;

		// Each button set below gets its own LayoutParams object.
		LinearLayout.LayoutParams	lp = 
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT
				, LinearLayout.LayoutParams.WRAP_CONTENT);

		nDateType = nType;

		switch (nType)
		{
			case DATE_PICKER:
				lp.weight = 0;
				mDateButton.setLayoutParams(lp);
				mDateButton.setVisibility(View.VISIBLE);
				mTimeButton.setVisibility(View.GONE);
				break;
			case TIME_PICKER:
				lp.weight = 0;
				mTimeButton.setLayoutParams(lp);
				mDateButton.setVisibility(View.GONE);
				mTimeButton.setVisibility(View.VISIBLE);
				break;
			default:
				lp.weight = 1;
				mDateButton.setLayoutParams(lp);
				mDateButton.setVisibility(View.VISIBLE);
				// Setting 1.5 on the first lp would also change the date button, which already
				// holds it.
				lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT
					, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1.5f;
				mTimeButton.setLayoutParams(lp);
				mTimeButton.setVisibility(View.VISIBLE);
		}
	}
}
