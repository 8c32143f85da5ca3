/*
 * Horizontal row with a title and date and time buttons that lets the user pick a date, a time or
 * both through the platform picker dialogs. A caller loads a value with setDate or setObject. That
 * value becomes both the origin, where the pickers start, and the current selection; the same call
 * decides which buttons show and labels them. Picker callbacks then replace only the selection,
 * keeping whichever half they did not edit, and getDate reads it back. No date is held as one of
 * two sentinel dates chosen by the max-value flag, and the date side recognizes a sentinel by its
 * year alone.
 */
package net.velrirel.framework.todo.controls;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.DateUtil;

import java.util.Date;

import net.velrirel.framework.controls.PickerType;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class DateTimeHorizontalSelector extends LinearLayout{
    
    private TextView mTitleView;
    private Button mDateButton;
    private Button mTimeButton;
    
    /**
     * Decides which buttons setDate shows and whether getDate trims the time; stays date-and-time
     * until setDate is called.
     */
    private PickerType nDateType = PickerType.DATETIME_PICKER;
    /**
     * Picks the sentinel that means no date: FUTURE_DATE when true, EMPTY_DATE when false. Only
     * setDate changes it.
     */
    private boolean bMaxValue = false;
    
    /**
     * The value last passed to setDate. The pickers open on it rather than on the current
     * selection, so reopening a picker after a change starts again from the loaded value.
     */
    private Date dtOrigin;
    /**
     * The current selection; setters and callbacks replace it with a new Date instead of changing
     * it.
     */
    private Date dtSelector;
    
    /**
     * Minute step used to floor times for display and to round loaded times.
     */
    private final int nHalfHour = 30;
    
    private String[] weekdays;

    
    /**
     * Delegating first means the layout is already inflated by the time the weekday names are
     * stored.
     */
    public DateTimeHorizontalSelector(Context context) {
            this(context, null);
            
            this.weekdays = GlobalVelrirel.getWeekdayNames(context);
    }
    
    public DateTimeHorizontalSelector(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            init();
    }

    /**
     * The deprecated Date getters count years from 1900, hence the +1900; months stay zero-based
     * as the dialog expects. The neutral button clears the date but keeps the time of day: with a
     * selection at 09:15, 9*60+15 = 555 minutes are added to the sentinel before setDate stores
     * it. Because the date label tests only the year, it still reads as none.
     */
    private void DatePicker(final Date targetDate)
	{
	   	DatePickerDialog dialog = new DatePickerDialog(getContext(), dateSetListener, 
				targetDate.getYear()+1900, targetDate.getMonth(), targetDate.getDate());

		dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getContext().getString(R.string.TITLE_TARGET_NONE),
		new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				Date none = bMaxValue ? DateUtil.FUTURE_DATE : DateUtil.EMPTY_DATE;
				none = DateUtil.addMinutes(none, dtSelector.getHours()*60 + dtSelector.getMinutes());
				
				setDate(none, false, bMaxValue, nDateType);
			}
		});
		dialog.show();
	}
    
	
    /**
     * Shows the none string when the selection's year matches either sentinel's year, so a
     * sentinel with a time added still counts as no date. Any other selection is formatted as
     * yyyy/MM/dd.
     */
    private String GetDateString()
	{
    	String szDateString = null;
    	
    	if(DateTimeHorizontalSelector.this.dtSelector.getYear() == DateUtil.EMPTY_DATE.getYear() || 
    			DateTimeHorizontalSelector.this.dtSelector.getYear() == DateUtil.FUTURE_DATE.getYear())
    	{
    		szDateString = getContext().getString(R.string.TITLE_TARGET_NONE);

    	}
    	else
    	{
    		szDateString = DateUtil.formatDate(
    				DateTimeHorizontalSelector.this.dtSelector, "yyyy/MM/dd");
    	}
    			
		return szDateString;
	}
	
    /**
     * Floors the minutes to the half hour for display only: 14:47 shows as 14:30 while the stored
     * minutes stay 47.
     */
    private String GetTimeString()
	{
    	return String.format("%02d:%02d", dtSelector.getHours(), 
    			(dtSelector.getMinutes() / nHalfHour ) * nHalfHour);
	}

    /**
     * The dialog reports a calendar year, so 1900 is subtracted before the Date is built; the
     * selection's hours and minutes carry over.
     */
    android.app.DatePickerDialog.OnDateSetListener dateSetListener =
		new android.app.DatePickerDialog.OnDateSetListener() {
    		@Override
    		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
    			// Change State

    	    	setDate(year - 1900, monthOfYear, dayOfMonth);
    		}
		};
	
    /**
     * Opens in 24-hour mode at the given date's hour and minute.
     */
    private void TimePicker(Date date)
	{
    	TimePickerDialog dialog = new TimePickerDialog(getContext(), timeSetListenr, date.getHours(), date.getMinutes(), true);
    	dialog.show();
    }


    TimePickerDialog.OnTimeSetListener timeSetListenr =  new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute){
				// Change State
				
				dtSelector = new Date(dtSelector.getYear(), dtSelector.getMonth(), dtSelector.getDate(), dtSelector.getHours(), dtSelector.getMinutes());
				setTime(hourOfDay, minute);
			}
    };

    /**
     * Replaces only the day, keeping the current hour and minute; only the date label is
     * refreshed.
     */
    private void setDate(int year, int monthOfYear, int dayOfMonth)
    {
    	dtSelector = new Date(year, monthOfYear, dayOfMonth, dtSelector.getHours(), dtSelector.getMinutes());
    	mDateButton.setText(GetDateString());
    }
    
    /**
     * Keeps the current day and refreshes only the time label; the stored minutes are the picked
     * ones, not rounded.
     */
    private void setTime(int hourOfDay, int minute)
    {
    	dtSelector = new Date(dtSelector.getYear(),dtSelector.getMonth(),dtSelector.getDate(), hourOfDay, minute);
    	mTimeButton.setText(GetTimeString());
    }

    
    /**
     * In date-only mode a real date is cut to the start of its day, while a sentinel, tested by
     * year, is returned as is. Other modes return the selection unchanged, including unrounded
     * minutes from the time picker.
     */
    public Date getDate()
    {
    	switch(nDateType)
    	{
        case DATE_PICKER:
    	if(DateTimeHorizontalSelector.this.dtSelector.getYear() == DateUtil.EMPTY_DATE.getYear() || 
    			DateTimeHorizontalSelector.this.dtSelector.getYear() == DateUtil.FUTURE_DATE.getYear())
    	{
    		return dtSelector;
    	}
    	return DateUtil.truncateToDay(dtSelector);
    	
    	default:
    	return dtSelector;
    	}
    }
    
    /**
     * Inflating with attachToRoot true makes the title and buttons children of this layout.
     * Seeding the selection with the current time gives the labels and pickers a value before
     * setDate runs.
     */
    void init() {
    		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
    		inflater.inflate(R.layout.with_datetime_horizontal_selector, this, true);

    		mTitleView = (TextView) findViewById(R.id.title);
    		mDateButton = (Button)findViewById(R.id.date_button);
    		mTimeButton = (Button)findViewById(R.id.time_button);
    		
    		if(dtSelector == null)
    			dtSelector = new Date();

    		mDateButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View arg0)
    			{
    				// Starts from the loaded origin and falls back to now when there is none or
    				// its year marks a sentinel.
    				Date targetDate = dtOrigin;
    				
    				if(targetDate == null  || targetDate.getYear() == DateUtil.EMPTY_DATE.getYear() || 
    		    			targetDate.getYear() == DateUtil.FUTURE_DATE.getYear())
    				{
    					targetDate = new Date();
    				}
    				
    				DatePicker(targetDate);
    	        }
    		});

    		mTimeButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View arg0)
    			{
                	// Here the sentinel test is exact time equality. An origin left by the neutral
                	// button, a sentinel plus a time, therefore opens the picker at that kept
                	// time.
                	Date targetDate = dtOrigin;
                	
                	if(targetDate == null || targetDate.getTime() == 
                			DateUtil.EMPTY_DATE.getTime() || 
                			targetDate.getTime() == DateUtil.FUTURE_DATE.getTime())
    				{
                		targetDate = new Date();
    				}
                	
                	TimePicker(targetDate);
    	        }
    		});
    	}

    /**
     * A null date returns at once and changes nothing. Otherwise origin and selection both become
     * nDate, the mode and sentinel choice are stored, and the switch shows, hides and labels the
     * buttons from the unrounded nDate.
     */
    public void setDate(Date nDate,  boolean bShowMinutes, boolean bMaxDate, PickerType dateType)
    {
		Log.d(".........", String.format("DATE %d", 0));

    	if(nDate == null)
    		return;

    	dtOrigin = nDate;
    	dtSelector = nDate;

        nDateType = dateType;
        bMaxValue = bMaxDate;
		Log.d(".........", String.format("DATE %d", 1));

    	switch(nDateType)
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
    	}

		Log.d(".........", String.format("DATE %d", 1));

		// A date exactly equal to either sentinel takes the else branch and becomes the sentinel
		// for bMaxDate, which may differ from the one passed in.
		if(nDate != null && 
				nDate.getTime() != 
    		DateUtil.EMPTY_DATE.getTime() && 
    		nDate.getTime() != 
    			DateUtil.FUTURE_DATE.getTime())
    	{
			Log.d(".........", String.format("DATE %d", 2));

    		// With bShowMinutes, a remainder over 15 rounds up and exactly 15 rounds down. 14:46
    		// gives 30+30 = 60 minutes, which Date normalizes to 15:00, while 14:45 gives 14:30.
    		// Without bShowMinutes the selection stays exactly nDate.
    		if(bShowMinutes)
    		{
    			Log.d(".........", String.format("DATE %d", 3));

    			// Round the minutes to the nearest half hour.
    			dtSelector = new Date(
    					nDate.getYear(), 
    					nDate.getMonth(), 
    					nDate.getDate(), 
    					nDate.getHours(), 
    					(nDate.getMinutes() / nHalfHour) * nHalfHour + 
    				(nDate.getMinutes() % nHalfHour > nHalfHour / 2 ? nHalfHour : 0));
    			// Both labels are refreshed even when the mode hides one of the buttons.
    			mDateButton.setText(GetDateString());
    			mTimeButton.setText(GetTimeString());
    		}
			Log.d(".........", String.format("DATE %d", 4));

    	}
    	else
    	{
    		// Only the date label is reset here; the time label keeps the text the switch gave it.
    		dtSelector = bMaxDate ? DateUtil.FUTURE_DATE : DateUtil.EMPTY_DATE;
    		mDateButton.setText(getContext().getString(R.string.TITLE_TARGET_NONE));
    	}

	}


    
    /**
     * Passes the stored bMaxValue, so the sentinel choice from the last setDate call is kept; it
     * is false before any call.
     */
    public void setObject(String szTitle, Date nDate, boolean bShowMinutes, PickerType dateType)
    {
    	mTitleView.setText(szTitle);
    	
    	setDate(nDate, bShowMinutes, bMaxValue, dateType);
    }	
    
    public void setTitle(String szTitle)
	{
		mTitleView.setText(szTitle);
	}
    
    public void setWeekdays(String[] weekdays)
    {
    this.weekdays = weekdays;
    }
}
