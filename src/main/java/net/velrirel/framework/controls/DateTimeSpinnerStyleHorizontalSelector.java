/*
 * Shows a title with date and time buttons that open the platform pickers and keep the result in
 * dtSelector. dtOrigin holds the last value handed to setDate and seeds the dialogs. Besides real
 * dates, the control holds two sentinels, DateUtil.EMPTY_DATE and DateUtil.FUTURE_DATE, meaning no
 * target. bMaxValue chooses between them, and the date button then shows the TITLE_TARGET_NONE
 * string. Times are displayed on a half-hour grid, and setDate can round stored values onto it.
 */
package net.velrirel.framework.controls;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class DateTimeSpinnerStyleHorizontalSelector extends LinearLayout
{
	private TextView mTitleView;
	private Button mDateButton;
	private Button mTimeButton;

	private PickerType nDateType = PickerType.DATETIME_PICKER;

	/**
	 * Last value passed to setDate; the button handlers seed the dialogs from this, not from
	 * dtSelector.
	 */
	private Date	dtOrigin;
	private Date	dtSelector;
	/**
	 * Chooses FUTURE_DATE over EMPTY_DATE as the no-target sentinel; only setDate changes it.
	 */
	private boolean bMaxValue = false;

	private String[] weekdays;

	public DateTimeSpinnerStyleHorizontalSelector(Context context)
	{
		this(context, null);
	}

	public DateTimeSpinnerStyleHorizontalSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		weekdays = GlobalVelrirel.getWeekdayNames(context);
		init();
	}

	/**
	 * Opens the date dialog seeded from dt; the extra neutral button switches the value to the
	 * no-target sentinel.
	 */
	private void DatePicker(Date dt)
	{
		DatePickerDialog dp = new DatePickerDialog(
			getContext(), dateSetListener
			, dt.getYear() + 1900
			, dt.getMonth()
			, dt.getDate());

		dp.setButton(DatePickerDialog.BUTTON_NEUTRAL, 
				getContext().getString(R.string.TITLE_TARGET_NONE), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keeps the current time of day as minutes added to the sentinel: 14:45
						// adds 14 × 60 + 45 = 885 minutes. Rounding is off, and the current
						// bMaxValue and mode are passed back unchanged.
						Date dtValue = DateUtil.addMinutes(bMaxValue ? DateUtil.FUTURE_DATE : DateUtil.EMPTY_DATE,
								dtSelector.getHours() * 60 + dtSelector.getMinutes());
						setDate(dtValue, false, bMaxValue, nDateType); 
					}
				});
		dp.show();
	}	
	
	/**
	 * A year equal to either sentinel's year is shown as the no-target label instead of a date.
	 */
	private String GetDateString()
	{
		if(dtSelector.getYear() != DateUtil.EMPTY_DATE.getYear() && 
				dtSelector.getYear() != DateUtil.FUTURE_DATE.getYear())
			return String.format("%s (%s)", DateUtil.formatDateNoLocale(dtSelector, "yyyy/MM/dd"), weekdays[dtSelector.getDay()]);
		else 
			return getContext().getString(R.string.TITLE_TARGET_NONE);
	}

	/**
	 * Minutes are cut down to the half hour for display only: 14:47 shows as "14:30" while
	 * dtSelector keeps 47.
	 */
	private String GetTimeString()
	{
		return  String.format("%02d:%02d", dtSelector.getHours(), dtSelector.getMinutes() / nHalfMinute  * nHalfMinute);
		
	}
	
	private final int nHalfMinute = 30;
	
	/**
	 * Opens a 24-hour time dialog seeded from dt.
	 */
	private void TimePicker(Date dt)
	{
		TimePickerDialog tp = new TimePickerDialog(getContext()
			, timeSetListenr
			, dt.getHours()
			, dt.getMinutes()
			, true);

		tp.show();
	}
	
	/**
	 * Year counted from 1900; hour and minute are kept from the current value.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth)
	{
		dtSelector = new java.util.Date(year, monthOfYear, dayOfMonth, dtSelector.getHours(), dtSelector.getMinutes());
		mDateButton.setText(GetDateString());
	}

	private void setTime(int hourOfDay, int minute)
	{
		dtSelector = new java.util.Date(dtSelector.getYear(), dtSelector.getMonth(), dtSelector.getDate()
			, hourOfDay, minute);
		mTimeButton.setText(GetTimeString());
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// The dialog gives the full year; subtracting 1900 matches the Date constructor used
			// by setDate.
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
	 * In date-only mode a value with a sentinel year is returned untouched and any other loses its
	 * time of day; the other modes return the held object itself.
	 */
	public java.util.Date getDate()
	{
		java.util.Date result;
	
		switch (nDateType)
		{
			case DATE_PICKER:
				if(dtSelector.getYear() == DateUtil.EMPTY_DATE.getYear() || 
						dtSelector.getYear() == DateUtil.FUTURE_DATE.getYear())
					result = dtSelector;
				else 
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
        inflater.inflate(R.layout.with_datetime_spinner_style_horizontal_selector, this, true);

        mTitleView = (TextView)findViewById(R.id.title);
        mDateButton = (Button)findViewById(R.id.date_button);
        mTimeButton = (Button)findViewById(R.id.time_button);

		if (dtSelector == null)
			dtSelector = new java.util.Date();

		
		mDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Falls back to now when nothing was set or the origin has a sentinel year, so the
                // dialog never opens on a sentinel date.
                Date dtSource = dtOrigin;
                if(dtSource == null || dtSource.getYear() == DateUtil.EMPTY_DATE.getYear() || dtSource.getYear() == DateUtil.FUTURE_DATE.getYear())
                	dtSource = new Date();
                DatePicker(dtSource);
			}
		});

		mTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike the date button, this compares the whole instant with each sentinel, not
				// only the year.
				Date dtSource = dtOrigin;
				if(dtSource == null || dtSource.getTime() == DateUtil.EMPTY_DATE.getTime() || dtSource.getTime() == DateUtil.FUTURE_DATE.getTime())
					dtSource = new Date();
				TimePicker(dtSource);
			}
		});
	}

	/**
	 * Ignores null. Stores origin, mode and sentinel choice first, then sets visibility and labels
	 * for the mode. A real value may then be rounded to the half hour, while a sentinel instant is
	 * replaced by the sentinel bMax picks and only the date label changes.
	 */
	public void setDate(java.util.Date dtValue, boolean bAdjust5Minute, boolean bMax, PickerType nType)
	{
		if (dtValue == null) return;

		// Button texts below are built from the unrounded value and set again after the rounding
		// further down.
		dtOrigin = dtValue;
		dtSelector = dtValue;
		nDateType = nType;
		bMaxValue = bMax;

		switch (nType)
		{
			case DATE_PICKER:
				mDateButton.setText(GetDateString());
				mDateButton.setVisibility(View.VISIBLE);
				mTimeButton.setVisibility(View.GONE);
				break;

			case TIME_PICKER:
				mTimeButton.setText(GetTimeString());
				mDateButton.setVisibility(View.GONE);
				mTimeButton.setVisibility(View.VISIBLE);
				break;

			case DATETIME_PICKER:
				mDateButton.setText(GetDateString());
				mTimeButton.setText(GetTimeString());
				mDateButton.setVisibility(View.VISIBLE);
				mTimeButton.setVisibility(View.VISIBLE);
				break;
				
			default:
				break;
		}
			
		if(dtValue != null && 
				dtValue.getTime() != DateUtil.EMPTY_DATE.getTime() && 
				dtValue.getTime() != DateUtil.FUTURE_DATE.getTime())
		{
			// Remainders up to 15 round down and larger ones round up: 14:15 gives 14:00, 14:16
			// gives 14:30, and 14:50 gives minute 60, which the lenient Date constructor carries
			// to 15:00; seconds become zero.
			if (bAdjust5Minute)
			{
				// round the minutes to the nearest half hour
				dtValue = new java.util.Date(dtValue.getYear(), dtValue.getMonth(), dtValue.getDate()
						, dtValue.getHours(), 
						(dtValue.getMinutes() / nHalfMinute + (dtValue.getMinutes() % nHalfMinute <= (nHalfMinute / 2) ? 0 : 1)) * nHalfMinute);
			}
			// Both labels are refreshed whatever the mode, so a hidden button still carries
			// current text.
			dtSelector = dtValue;
			mDateButton.setText(GetDateString());
			mTimeButton.setText(GetTimeString());
		}
		else
		{
			// The time button keeps the text the mode switch above gave it.
			dtSelector = bMax ? DateUtil.FUTURE_DATE : DateUtil.EMPTY_DATE;
			mDateButton.setText(getContext().getString(R.string.TITLE_TARGET_NONE));
		}	
	}

	/**
	 * Passes the stored bMaxValue on, so the sentinel choice from an earlier setDate call carries
	 * over; it starts as false.
	 */
	public void setObject(String title, java.util.Date dtValue, boolean bAdjust5minute, PickerType nType)
	{
		mTitleView.setText(title);
		setDate(dtValue, bAdjust5minute, bMaxValue, nType);
	}

	public void setTitle(String sz)
	{
		mTitleView.setText(sz);
	}

	/**
	 * The array needs seven entries, since labels are indexed by Date.getDay() with Sunday at 0.
	 */
	public void setWeekdays(String[] asz)
	{
		weekdays = asz;
	}
}
