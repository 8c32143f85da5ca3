/*
 * Horizontal row with a checkbox title and date and time buttons that lets the user pick a date, a
 * time or both through platform dialogs, and switch the date on or off with the checkbox. setDate
 * or setObject stores a value as the pickers' starting point and as the current selection, chooses
 * which buttons show and labels them. Picker callbacks and the checkbox then replace the
 * selection, which getDate reads back. No date is held as one of two sentinel dates chosen by the
 * max-value flag, and every sentinel test here is exact time equality.
 */
package net.velrirel.framework.todo.controls;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import app.util.DateUtil;

import java.util.Date;

import net.velrirel.framework.controls.PickerType;
import net.velrirel.story.recorder.R;

public class TitleCheckDateTimeHorizontal extends LinearLayout{
    
    private CheckBox mCheckBox;
    private Button mDateButton;
    private Button mTimeButton;
    
    /**
     * Decides which buttons show, whether a time picked on an empty date moves to today, and
     * whether getDate trims the time.
     */
    private PickerType nDateType = PickerType.DATETIME_PICKER;
    /**
     * Picks the sentinel that means no date: FUTURE_DATE when true, EMPTY_DATE when false; set
     * only by setDate.
     */
    private boolean bMaxValue = false;
    
    /**
     * The value last passed to setDate, possibly null; the pickers open on it rather than on the
     * current selection.
     */
    private Date dtOrigin;
    /**
     * The current selection; every setter, callback and the checkbox replace it with a new Date.
     */
    private Date dtSelector;
    
    private final int nHalfHour = 30;
    
    /**
     * Defaults to English abbreviations until setWeekdays replaces them.
     */
    private String[] weekdays = new String[]{ "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    
    public TitleCheckDateTimeHorizontal(Context context) {
            this(context, null);
    }
    
    public TitleCheckDateTimeHorizontal(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            init();
    }

    /**
     * Converts the 1900-based year of the deprecated getters back to a calendar year for the
     * dialog. The neutral button passes the bare sentinel for bMaxValue to setDate, so the time of
     * day is reset along with the date.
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
				setDate(none, false, bMaxValue, nDateType);
			}
		});
		dialog.show();
	}
    
	
    /**
     * Uses exact equality, so a date on a sentinel's day with any other time set is formatted as a
     * real date.
     */
    private String GetDateString()
	{
    	String szDateString = null;
    	
    	if(dtSelector.getTime() == 
    			DateUtil.EMPTY_DATE.getTime() || 
    			dtSelector.getTime() == 
    				DateUtil.FUTURE_DATE.getTime())
    	{
    		szDateString = getContext().getString(R.string.TITLE_TARGET_NONE);

    	}
    	else
    	{
    		szDateString = 
    			DateUtil.formatDate(dtSelector, "yyyy/MM/dd");
    	}
    			
		return szDateString;
	}
	
    /**
     * Floors the minutes to the half hour for display only: 09:59 shows as 09:30 while 59 stays
     * stored.
     */
    private String GetTimeString()
	{
    	return String.format("%02d:%02d", dtSelector.getHours(), 
    			(dtSelector.getMinutes() / nHalfHour ) * nHalfHour);
	}

    /**
     * The dialog reports a calendar year, so 1900 is subtracted; the selection's hour and minute
     * carry over.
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
     * Replaces only the day, keeping the current time; only the date label is refreshed.
     */
    private void setDate(int year, int monthOfYear, int dayOfMonth)
    {
    	dtSelector = new Date(year, monthOfYear, dayOfMonth, dtSelector.getHours(), dtSelector.getMinutes());
    	mDateButton.setText(GetDateString());
    }
    
    private void setTime(int hourOfDay, int minute)
    {
    	Date base = dtSelector;
    	// In date-and-time mode a time picked while no date is set applies to today.
    	if(nDateType == PickerType.DATETIME_PICKER && (base.getTime() == DateUtil.EMPTY_DATE.getTime() || 
    			base.getTime() == DateUtil.FUTURE_DATE.getTime()))
    	{
    		base = new Date();
    	}
    	// In the other modes a sentinel keeps its own day with the new time, so it stops matching
    	// the sentinel exactly. Both labels are refreshed because the day may have moved to today.
    	dtSelector = new Date(base.getYear(),base.getMonth(),base.getDate(), hourOfDay, minute);
    	mTimeButton.setText(GetTimeString());
    	mDateButton.setText(GetDateString());
    }

    /**
     * CompoundButton notifies its listener only when the state changes, so passing the current
     * state leaves the selection alone.
     */
    public void SetCheck(boolean bChecked)
    {
    	mCheckBox.setChecked(bChecked);
    }
    
    /**
     * In date-only mode a real date is cut to the start of its day, while an exact sentinel is
     * returned as is. Other modes return the selection unchanged.
     */
    public Date getDate()
    {
    	switch(nDateType)
    	{
        case DATE_PICKER:
    	if(dtSelector.getTime() == DateUtil.EMPTY_DATE.getTime() || 
    			dtSelector.getTime() == DateUtil.FUTURE_DATE.getTime())
    	{
    		return dtSelector;
    	}
    	return DateUtil.truncateToDay(dtSelector);
    	
    	default:
    	return dtSelector;
    	}
    }
    
    /**
     * Inflating with attachToRoot true makes the checkbox and buttons children of this layout.
     * Seeding the selection with now gives the labels a value before setDate runs.
     */
    void init() {
    		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
    		inflater.inflate(R.layout.with_titlecheck_datetime_horizontal, this, true);

    		mCheckBox = (CheckBox) findViewById(R.id.title);
    		mDateButton = (Button)findViewById(R.id.date_button);
    		mTimeButton = (Button)findViewById(R.id.time_button);
    		
    		if(dtSelector == null)
    			dtSelector = new Date();

    		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button,
						boolean isChecked) {
					// Checking selects today at midnight; unchecking selects FUTURE_DATE whatever
					// bMaxValue is. The origin is left alone and only the date label updates.
					dtSelector = 
						isChecked ? DateUtil.truncateToDay(new Date()) : DateUtil.FUTURE_DATE;
					
					mDateButton.setText(GetDateString());
				}
    		});
    		
    		mDateButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View arg0)
    			{
    				// Starts from the loaded origin, falling back to now when it is null or
    				// exactly a sentinel.
    				Date targetDate = dtOrigin;
    				
    				if(targetDate == null  || targetDate.getTime() == 
    	    			DateUtil.EMPTY_DATE.getTime() || 
    	    			targetDate.getTime() == DateUtil.FUTURE_DATE.getTime())
    				{
    					targetDate = new Date();
    				}
    				
    				DatePicker(targetDate);
    	        }
    		});

    		mTimeButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View arg0)
    			{
                	// Same fallback as the date button: a null or sentinel origin opens the picker
                	// at the current time.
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
     * There is no null guard: null is stored as the origin and ends in the sentinel branch. The
     * switch labels come from the selection held before this call. Both branches below relabel the
     * buttons, so the switch's lasting effect is visibility.
     */
    public void setDate(Date nDate,  boolean bShowMinutes, boolean bMaxDate, PickerType dateType)
    {
    	dtOrigin = nDate;
        nDateType = dateType;
        bMaxValue = bMaxDate;
        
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

        	// With bShowMinutes, 10:16 rounds up to 10:30 because the remainder 16 is over 15,
        	// while 10:15 stays 10:15. 10:50 becomes 10:60, which Date normalizes to 11:00.
        	// Without bShowMinutes the selection is nDate itself.
        	if(nDate != null && nDate.getTime() != 
        		DateUtil.EMPTY_DATE.getTime() && 
        		nDate.getTime() != DateUtil.FUTURE_DATE.getTime())
        	{
    		// Round the minutes to the nearest half hour.
    		dtSelector = (bShowMinutes) ? 
    				(new Date(
    					nDate.getYear(), 
    					nDate.getMonth(), 
    					nDate.getDate(), 
    					nDate.getHours(), 
    					(nDate.getMinutes() / nHalfHour) * nHalfHour + 
    				(nDate.getMinutes() % nHalfHour > nHalfHour / 2 ? nHalfHour : 0))) : nDate;
    		
    		mDateButton.setText(GetDateString());
    		mTimeButton.setText(GetTimeString());
    	}
    	else
    	{
    		// Both labels are reset; the time label shows the sentinel's own hour and minute.
    		dtSelector = bMaxDate ? DateUtil.FUTURE_DATE : DateUtil.EMPTY_DATE;

    		mDateButton.setText(getContext().getString(R.string.TITLE_TARGET_NONE));
    		mTimeButton.setText(GetTimeString());
    	}
	}


    
    /**
     * Passes the stored bMaxValue, so the sentinel choice from the last setDate call is kept; it
     * is false before any call.
     */
    public void setObject(String szTitle, Date nDate, boolean bShowMinutes, PickerType dateType)
    {
    	mCheckBox.setText(szTitle);
    	
    	setDate(nDate, bShowMinutes, bMaxValue, dateType);
    }	
    
    public void setTitle(String szTitle)
	{
		mCheckBox.setText(szTitle);
	}
    
    public void setWeekdays(String[] weekdays)
    {
    this.weekdays = weekdays;
    }
}
