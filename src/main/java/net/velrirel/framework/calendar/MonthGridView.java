/*
 * Draws a six-row table of day cells that starts from the Sunday of a reference week, and keeps
 * track of one selected cell. SetMonthday builds the rows and cells once and gives each cell a
 * click handler. The two SetDate overloads then recompute dates, labels and colors on the existing
 * cells without rebuilding them, and SelectDate moves the highlight to a given date. Every cell
 * carries its Date as its view tag, which the selection code reads back. The loaded day,
 * DateUtil.LOADED_AT, gets the todaycolor background, and the selected day is black and
 * underlined. Days that are neither loaded nor selected are gray, or lightgray outside dtNow's
 * month.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.calendar.view.WeekDefaults;
import app.util.DateUtil;

import java.util.Date;

import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.story.recorder.R;

public class MonthGridView extends TableLayout
{
	/**
	 * Receives selectView(cell, 3) whenever SelectedView moves the selection. When it is null,
	 * nothing is notified.
	 */
	protected ViewSelectListener itemBridge;

	/**
	 * The reference date, set by SetMonthday and SetDate. Its week fixes which dates the rows
	 * show, and its month decides between gray and lightgray.
	 */
	protected Date dtNow			= new Date();
	/**
	 * The single highlighted cell. Every rebuild or SetDate call resets it to null and sets it
	 * again only if the selected date falls inside the grid.
	 */
	protected DayCellView selectView = null;
	/**
	 * The number of days added per row: row i starts i times this count after the grid's first
	 * day. It is also the default end column.
	 */
	private int  nWeekDayCount	= WeekDefaults.DAYS_IN_WEEK;
	
	/**
	 * The columns cover [nStartWeekDay, nEndWeekDay), as day offsets from the grid's first day.
	 * SetMonthday replaces both values, and SetDate reuses the start.
	 */
	private int  nStartWeekDay = 0;
	private int  nEndWeekDay   = nWeekDayCount;

	/**
	 * Reverts the previous cell to gray, or to lightgray if its tagged date lies outside dtNow's
	 * month, and hides its underline. Then it makes the new cell black and underlined and tells
	 * the listener.
	 */
	private void SelectedView( DayCellView dayView)
	{
		if( selectView != null)
		{
			// Relies on the cell's tag being the Date that SetMonthday or SetDate stored.
			Date selectDate = (Date )selectView.getTag();
			if( dtNow.getMonth() != selectDate.getMonth())
				selectView.setTextColor( this.getResources().getColor( R.color.lightgray));
			else
				selectView.setTextColor( this.getResources().getColor( R.color.gray));
			selectView.setUnderlineVisibility(View.INVISIBLE);
		}

		selectView = dayView;
		selectView.setTextColor( getResources().getColor( R.color.black));
        selectView.setUnderlineVisibility(View.VISIBLE);
        if (itemBridge != null) 
        {
        	itemBridge.selectView(selectView, 3);
        }
	}
	
	protected int  nFontSize = 21;
	/**
	 * The day that SetMonthday marks as selected. It starts as the creation time.
	 */
	protected Date dtSelect		= new Date();

   private void init()
   {
   }

	/**
	 * Removes every week row. Call it before rebuilding with SetMonthday, which appends six new
	 * rows and leaves the old ones in place.
	 */
	public void Clear()
	{
		removeAllViews();
	}
	
    public MonthGridView(Context context) 
    {
        this(context, (AttributeSet) null);
     }

    public MonthGridView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }
    
    /**
     * current date
     */
    public Date GetDate()
    {
    	return( dtNow);
    }

    /**
     * get select view
     */
    public DayCellView GetSelectView()
    {
    	return( selectView);
    }
    
    /**
     * select the day view by the date
     */
    public void SelectDate( Date selectDate)
    {
		// Matches by DateUtil.dayNumber, so only the calendar day counts and the time is ignored.
		// A date that the grid does not show leaves the selection unchanged.
		int nSelectDate = DateUtil.dayNumber(selectDate);
	      
		for( int i = 0; i < getChildCount(); i++)
		{
			TableRow weekRow = (TableRow )getChildAt( i);
			for( int j = 0; j < weekRow.getChildCount(); j++)
			{
				DayCellView dayView = (DayCellView )weekRow.getChildAt( j);
				
				Date cellDate   = (Date )dayView.getTag();
				int nNumberDate = DateUtil.dayNumber( cellDate);
				if( nNumberDate == nSelectDate)
				{
					SelectedView( dayView);
					break;
				}
			}
		}
    }

    /**
     * update only day view
     */
    public void SetDate( int nDayDate)
    {
    	Date loadedDate = DateUtil.LOADED_AT;
    	Date selectDate;
    	
    	// Moves dtNow within its own week to the weekday nDayDate, counted as in Date.getDay. For
    	// example, from a Wednesday (3) with nDayDate 5 it adds 2 days and lands on the Friday.
    	selectDate = DateUtil.addDays( dtNow, nDayDate - dtNow.getDay());
    	dtNow = selectDate;

	    selectView = null;
	      
	    int nNumberDate = DateUtil.dayNumber( selectDate);
	    int nLoadedDate = DateUtil.dayNumber( loadedDate);

	    int grayColor       =  this.getResources().getColor( R.color.gray);
	    for( int i = 0; i < getChildCount(); i++)
	    {
	     	TableRow weekRow = (TableRow )getChildAt( i);
	        	
	        for( int nDayNo = 0; nDayNo < weekRow.getChildCount(); nDayNo++)
	        {
	            DayCellView dayView = (DayCellView )weekRow.getChildAt( nDayNo);

	            // Subtracting selectDate.getDay() yields the Sunday of the selected week. The cell
	            // in row i, column nDayNo is that Sunday plus i*nWeekDayCount + nStartWeekDay +
	            // nDayNo days.
	            Date date = DateUtil.addDays( selectDate, i * nWeekDayCount + nStartWeekDay + nDayNo - selectDate.getDay());
	        	int nCompareDate = DateUtil.dayNumber( date);
	        	
	            // The loaded day keeps the todaycolor background whether or not it is selected. In
	            // that case this branch does not record selectView; the check after the label
	            // does.
	            if( nLoadedDate == nCompareDate)
	            {
	            	if( nNumberDate == nCompareDate)
	            	{
	            		dayView.setTextColor( this.getResources().getColor( R.color.black));
	        		    dayView.setUnderlineVisibility(View.VISIBLE);
	            	}
	               else
	               {
	            	   dayView.setUnderlineVisibility(View.INVISIBLE);
	            	   dayView.setTextColor( dtNow.getMonth() != date.getMonth()?
				    	    	   getResources().getColor( R.color.lightgray): getResources().getColor( R.color.black));
	               }
	            	dayView.setBackgroundColor( this.getResources().getColor( R.color.todaycolor));
	            }
	            else if( nNumberDate == nCompareDate)
	            {
	            	dayView.setTextColor( this.getResources().getColor( R.color.black));
	            	dayView.setBackgroundColor( Color.TRANSPARENT);
	                dayView.setUnderlineVisibility(View.VISIBLE);
	                selectView = dayView;
	            }
	            else 
	            {
	               if( dtNow.getMonth() != date.getMonth())
	            	    dayView.setTextColor( this.getResources().getColor( R.color.lightgray));
	                else 
	                	dayView.setTextColor( grayColor);

	               dayView.setBackgroundColor( Color.TRANSPARENT);
	               dayView.setUnderlineVisibility(View.INVISIBLE);
	            }
	            // get date of the month
	            int day = date.getDate();
	            String szDay = String.format("%d", day);
	            dayView.setText( szDay);
	            dayView.setTag( date);

	            // Catches a selected day that is also the loaded day, because the loaded-day
	            // branch colors that cell but does not store it in selectView.
	            if( selectView == null && nNumberDate == nCompareDate)
	            {
        	        dayView.setTextColor( this.getResources().getColor( R.color.black));
        	        dayView.setUnderlineVisibility(View.VISIBLE);
        	        selectView = dayView;
	            }	
	        }
	     }
    }
    
    /**
     * Set Day
     * 
     * @param nowDate
     * @param selectDate
     */
    public void SetDate( Date nowDate, Date selectDate)
    {
    	dtNow = nowDate;
	    selectView = null;
	      
	    // The Sunday on or before nowDate, which is the grid's first day.
	    Date dtDay = DateUtil.addDays(nowDate, -nowDate.getDay());
	    Date loadedDate = DateUtil.LOADED_AT;

	    // With no selectDate, the highlight falls on nowDate itself.
	    int nNumberDate = DateUtil.dayNumber( selectDate != null ? selectDate : dtNow);
	    int nLoadedDate = DateUtil.dayNumber( loadedDate);

	    int grayColor = getResources().getColor( R.color.gray);
	    for( int i = 0; i < getChildCount(); i++)
	    {
	     	TableRow weekRow = (TableRow )getChildAt( i);
	        	
            int nDayNo = 0;

	        for( ; nDayNo < weekRow.getChildCount(); nDayNo++)
	        {
	            DayCellView dayView = (DayCellView )weekRow.getChildAt( nDayNo);

	            Date date = DateUtil.addDays( dtDay, i * nWeekDayCount + nStartWeekDay + nDayNo);
	            int nCompareDate = DateUtil.dayNumber( date);

	            if( nLoadedDate == nCompareDate)
	            {
	            	if( nNumberDate == nCompareDate)
	            	{
	            		dayView.setTextColor( this.getResources().getColor( R.color.black));
	            		dayView.setUnderlineVisibility(View.VISIBLE);
	            	}
	               else
	               {
	            	   dayView.setUnderlineVisibility(View.INVISIBLE);
	            	   dayView.setTextColor( dtNow.getMonth() != date.getMonth()?
				    	    	   getResources().getColor( R.color.lightgray): getResources().getColor( R.color.black));
	               }
	            	dayView.setBackgroundColor( this.getResources().getColor( R.color.todaycolor));
	            }
	            else if( nNumberDate == nCompareDate)
	            {
                    dayView.setTextColor( this.getResources().getColor(R.color.black));
                    dayView.setBackgroundColor( Color.TRANSPARENT);
	                dayView.setUnderlineVisibility(View.VISIBLE);
                    selectView = dayView;
	            }
	            else 
	            {
	               if( dtNow.getMonth() != date.getMonth())
	            	   dayView.setTextColor( this.getResources().getColor( R.color.lightgray));
                   else 
                	   dayView.setTextColor( grayColor);

		           dayView.setBackgroundColor( Color.TRANSPARENT);
	               dayView.setUnderlineVisibility(View.INVISIBLE);
	            }
	            // get date of the month
	            int day = date.getDate();
	            String szDay = String.format("%d", day );
	            dayView.setText( szDay);
                dayView.setTag( date);

                if( selectView == null && nNumberDate == nCompareDate)
                {
            	        dayView.setTextColor( this.getResources().getColor( R.color.black));
            	        dayView.setUnderlineVisibility(View.VISIBLE);
            	        selectView = dayView;
                }	
	        }
	     }
    }

    /**
     * SetMonth
     * 
     * @param nStartWeekDay
     * @param nEndWeekDay
     * @param nowDate
     * @param nWidth
     * @param nHeight
     * @param listener
     */
    public void SetMonthday( int nStartWeekDay, int nEndWeekDay, Date nowDate, int nWidth, int nHeight, ViewSelectListener listener)
    {
    	 // Builds six rows of nEndWeekDay - nStartWeekDay cells each. nEndWeekDay must be greater
    	 // than nStartWeekDay, or the column-width division divides by zero or goes negative.
    	 Context context = getContext();

    	 itemBridge      = listener;
    	 dtNow           = nowDate;
    	 this.nStartWeekDay = nStartWeekDay;
    	 this.nEndWeekDay   = nEndWeekDay;
    	 
    	 selectView = null;

 	     // The Sunday on or before nowDate, since Date.getDay returns 0 for Sunday. Every cell's
 	     // date is an offset from it.
 	     Date dtMonday = DateUtil.addDays(nowDate, -nowDate.getDay());
    	 Date loadedDate = DateUtil.LOADED_AT;
 	     // Each column gets an equal share of the width; for example, 700 pixels over columns 0 to
 	     // 7 gives 100 each. The six rows share the height the same way.
 	     int nColumnWidth = nWidth / (nEndWeekDay - nStartWeekDay);
 	     int nLineHeight  = nHeight / 6;
 	     TableLayout.LayoutParams tableParam = new TableLayout.LayoutParams( nWidth, nHeight);
 	     tableParam.gravity = Gravity.CENTER;

	     // Here the selection follows dtSelect, not nowDate.
	     int nSelectDate = DateUtil.dayNumber( dtSelect);
    	 int nLoadedDate = DateUtil.dayNumber( loadedDate);
    	 int nDayNo;

    	 for( int i = 0; i < 6; i++)
    	 {
    	    TableRow weekRow = new TableRow( context);

    	    weekRow.setLayoutParams(tableParam);
            nDayNo = nStartWeekDay;
	        {
	          for( int j = nStartWeekDay; j < nEndWeekDay; j++)
	          {
	        	DayCellView dayView = new DayCellView( context);
	        	  
    			dayView.create( nColumnWidth, nLineHeight, nFontSize);

    			// For example, with DAYS_IN_WEEK of 7 and nStartWeekDay 1, row 2, column 0 is the
    			// Sunday plus 15 days, a Monday two weeks later.
    			Date dtNowDate = DateUtil.addDays( dtMonday, i * nWeekDayCount + nDayNo);
    	        
    			int nCompareDate = DateUtil.dayNumber( dtNowDate);
	            if( nCompareDate == nLoadedDate)
	            {
	        		if( nSelectDate == nCompareDate)
		    		{
		    		     dayView.setTextColor( this.getResources().getColor( R.color.black));
		    		     dayView.setUnderlineVisibility(View.VISIBLE);
		    		}
	        		else 
	        		{
    	        	    dayView.setUnderlineVisibility(View.INVISIBLE);
    	        	    dayView.setTextColor( dtNow.getMonth() != dtNowDate.getMonth()? 
				    			getResources().getColor( R.color.lightgray): getResources().getColor( R.color.black));
	        		}
	        	    dayView.setBackgroundColor( this.getResources().getColor( R.color.todaycolor));
	            }
	            else 
	            {
		        	// Cells that are not the loaded day keep the hidden underline that create gave
		        	// them, so only their color and background are set here.
		        	dayView.setTextColor( dtNow.getMonth() != dtNowDate.getMonth()? 
		    				getResources().getColor( R.color.lightgray): getResources().getColor( R.color.gray));
		            dayView.setBackgroundColor( Color.TRANSPARENT);
	            }
		        String szDay = String.format("%d", dtNowDate.getDate());
	            dayView.setText( szDay);
	            dayView.setTag( dtNowDate);

	    	    if( selectView == null && nSelectDate == nCompareDate)
	    	    {
	    	    	dayView.setTextColor( this.getResources().getColor( R.color.black));
    		        dayView.setUnderlineVisibility(View.VISIBLE);
	        		selectView = dayView;
	    	    }	
	            // A tap selects the cell through SelectedView, which also notifies itemBridge.
	            dayView.setOnClickListener(new View.OnClickListener() 
	            {
	                @Override
	                public void onClick(View v) 
	                {
		    	    	SelectedView((DayCellView )v);
	                }
	            });
	
	            weekRow.addView( dayView);
    		    nDayNo++;
	          }
	        }
    	    this.addView(weekRow);
    	}
    }
}
