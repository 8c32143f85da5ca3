/*
 * Shows one month as a grid of day cells and places calendar events on it. SetDate picks a start
 * day, which is the Sunday on or before the 1st, and a span of 28, 35 or 42 days, then rebuilds
 * the table of WeekRowLayout cells. RestRequest starts a CalendarSync holding the mAfterDown
 * handler, which toggles the progress bar or hands each received CalendarEvent to AppointCreate.
 * Timed and single-day events go into the day cells they cover. Multi-day all-day events become
 * AppointmentPanel children linked through m_pPrev/m_pNext and reached from m_root. init must run
 * before SetDate, and SetDate before any event is added, because the table and m_dtStart come from
 * them.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.DateRange;
import app.calendar.view.AppointmentData;
import app.calendar.view.AppointmentListener;
import app.calendar.view.AppointmentView;
import app.calendar.view.AppointmentPanel;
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

public class CalendarView extends AbsoluteLayout {

    protected int displayWidth = 0;
    protected int displayHeight = 0;
    /**
     * m_dtStart stays null until SetDate runs, so the one- and two-argument constructors leave the
     * view unable to place events until SetDate is called. m_dtNow becomes the 1st of the shown
     * month.
     */
    protected Date m_dtStart,m_dtNow = DateUtil.truncateToDay(new Date());
    protected int m_nDefaultHeight = 32,m_nGripper = 5,m_nHeaderWidth = 70,m_nHeaderHeight = 32,m_nDayWidth = 100;
    /**
     * Number of grid days, always a multiple of seven once SetDate has run. Every day index passed
     * to GetAppointmentList must stay below it.
     */
    public int m_nAppointDays = 1;
    /**
     * m_nSerialID is incremented for every panel MakeAppointment tries to build, even when
     * AppointmentInitial rejects it.
     */
    protected int m_nBottomHeight = 0,m_nSerialID = 0;
    protected String m_szConferenceId; 
    protected double m_dDefaultHeight = 0.0;
    private double m_dHeaderHeight = 24,m_dRowHeight = 18;
    
    private ProgressBar mActivity;
    private TableLayout m_rootLayout;
    private AppointmentPanel m_root;
    private String weekdays[];
    private int m_fontSize = 7,m_nWeekDayCount = WeekDefaults.DAYS_IN_WEEK;
    /**
     * Index of the first AppointmentPanel child; the children before it are the day table.
     */
    private int m_nDefaultPos = 0;

	private CalendarSync restSchedule;
	private AppointmentListener navigateBridge;
	
	Context mContext;
    
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the view, and the view changes below run on that thread.
     */
    Handler mAfterDown = new Handler(){
    	
    	@Override
    	public void handleMessage (Message msg){
    		
    		switch (msg.what)
    		{
    		case 1:
    			mActivity.setVisibility(View.VISIBLE);
    			break;
    		case 2:
				// Code 2 carries the event in msg.obj and must hold a CalendarEvent, or the cast
				// throws.
				CalendarEvent appointment = (CalendarEvent)msg.obj;
    			AppointCreate(appointment);
    			break;
    		case 0:
    			mActivity.setVisibility(View.INVISIBLE);
    			break;
    		default:
    			// negative codes hide the progress indicator only when it is shown
    			if (msg.what < 0)
    			{
    				if (mActivity.getVisibility() == View.VISIBLE)
    					mActivity.setVisibility(View.INVISIBLE);
    			}
    			break;
    		}

    	}
    };

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    public CalendarView(Context context,int height,int width,Date today,String conference,
    		ProgressBar activity,AppointmentListener cb)  {  
					
        super(context);
        mActivity = activity;
        navigateBridge = cb;
        m_szConferenceId = conference;

        displayHeight = height;
        displayWidth = width;

        init(context);
        
        // Date.getYear() returns the year minus 1900, which is the same form the Date(int,int,int)
        // constructor in SetDate expects, so the current month round-trips. The day argument is
        // ignored there.
        SetDate(today.getYear(),today.getMonth(),1);
        
        // Requests events for exactly the visible grid, from the first cell to the day after the
        // last cell.
        RestRequest(m_dtStart,DateUtil.addDays(m_dtStart,m_nAppointDays));
        
    }    
    
    public CalendarView(Context context, AttributeSet attrs) {
              
        super(context, attrs);             
        init(context);
    }
    
    
    /**
     * Returns false only when the event lies wholly before or after the grid. It returns true even
     * when a timed event starts before the first cell and so is not placed. The end check compares
     * seconds, while the start check compares milliseconds.
     */
    private boolean AppointmentCreate(CalendarEvent appointment,Date schedule)
    {
    	long sT, sTS = m_dtStart.getTime() / 1000;

    	sT = appointment.endTime.getTime() / 1000;
        if  (sTS > sT) return false;
        
        sT = appointment.startTime.getTime();
        if  (sT > DateUtil.addDays(m_dtStart,m_nAppointDays).getTime()) return false;
        
        // Multi-day all-day events become one spanning AppointmentPanel. Their day offsets may be
        // negative or exceed the grid and are clamped when drawn.
        if (appointment.isMultiDayAllDay())
        {
        	// For example, an all-day event from two days before m_dtStart to three days after it
        	// gives start -2 and end 3.
        	sT = DateUtil.dayNumber(appointment.startTime) - DateUtil.dayNumber(m_dtStart);
	    	sTS = DateUtil.dayNumber(appointment.endTime) - DateUtil.dayNumber(m_dtStart);
        	
	    	MakeAppointment((int)sT,(int)sTS,appointment,schedule);
		        
        }else{
    
	    	sT = DateUtil.dayNumber(appointment.startTime) - DateUtil.dayNumber(m_dtStart);
	           
	    	// A timed event whose first day is outside the grid is skipped entirely, including any
	    	// days it spills into inside the grid.
	    	if  (sT < 0 || sT >= m_nAppointDays) 
	        {
	            return true;
	        }
	    
	        sTS = appointment.DurationDays();
	        // Adds the event to each cell from its start day through DurationDays() days later. i
	        // is the offset within the event, so a two-day duration starting at cell 5 fills cells
	        // 5, 6 and 7 with offsets 0, 1 and 2. Cells past the grid end are skipped.
	        for (int i=0;i<=sTS;i++,sT++)
	        {
	            if (sT < m_nAppointDays) GetAppointmentList((int)sT).addAppointmentOffset(appointment,schedule, i);
	  
	        }    
        }
        
    	return true;
    }
    
    /**
     * Turns a day index into a table cell by its week row and weekday column. For example, index 9
     * becomes row 1, column 2. This only works while the table holds nothing but the rows
     * MonthInitial adds.
     */
    private WeekRowLayout GetAppointmentList(int index)
    {
       int r = index / m_nWeekDayCount;
       int c = index % m_nWeekDayCount;
       TableRow tr = (TableRow)m_rootLayout.getChildAt(r);
       return (WeekRowLayout)tr.getChildAt(c);
    }
    
    public boolean AppointCreate(CalendarEvent appointment)
    { 
				
    	Log.d(".........",String.format("AppointCreate %s -> %s",appointment.IsRecurrence()?"true":"false",appointment.subject));

    	if (appointment.IsRecurrence())
    	{   
    		
    		// Expands the series only over the visible grid range.
    		RecurrenceExpander expandedList = new RecurrenceExpander(m_dtStart, DateUtil.addDays(m_dtStart, m_nAppointDays));
    		
    		Log.d(".........",String.format("AppointCreate %s -> %d",m_dtStart.toLocaleString(),m_nAppointDays));
    		
    		if (expandedList.expandOccurrences(appointment) == 0) return false;
    		
    		Date s = appointment.startTime;
    		Date e = appointment.endTime;
    		
        	Log.d(".........",String.format("AppointCreate %s -> %d",s.toLocaleString(),expandedList.occurrences.size()));

	    	// Reuses the same event object for every occurrence, setting its times from each
	    	// DateRange (end and until), and passes dr.start as the exception start. The saved
	    	// times are restored afterwards.
	    	for (int i=0;i<expandedList.occurrences.size();i++)
	    	{
	    	   	DateRange dr = expandedList.occurrences.get(i);
	    	 	appointment.startTime = dr.end;
	    	 	appointment.endTime = dr.until;
	    	 	AppointmentCreate(appointment,dr.start);

	    	}
	    	
	    	appointment.startTime = s;
	    	appointment.endTime = e;

    		// A recurring event returns false even when occurrences were placed.
    		return false;
    	}else{
            
            return AppointmentCreate(appointment, DateUtil.EMPTY_DATE);
    	}

    }
    
    public boolean AppointDelete(CalendarEvent appointment)
    {

    	// Panels are matched by serverId, so every panel built from occurrences of the same event
    	// is removed. If the removed panel is m_root, m_root moves to its successor so the chain
    	// stays reachable.
    	if (m_root != null)
    	{
    		// Children before m_nDefaultPos are the table. Everything after it is a AppointmentPanel
    		// tagged with its CalendarEvent.
    		for (int i=m_nDefaultPos;i < getChildCount();i++)
    		{
    			CalendarEvent ap = (CalendarEvent)getChildAt(i).getTag();
    			if (ap.m_key.serverId.compareTo(appointment.m_key.serverId) == 0)
    			{
    				AppointmentPanel nap = (AppointmentPanel)getChildAt(i);
    				if (nap == m_root)
    					m_root = (AppointmentPanel)nap.m_pNext;
    				nap.AppointmentDelete();
    				removeViewAt (i);
    				// removeViewAt shifts later children down by one, so the index is stepped back
    				// to avoid skipping the next panel.
    				i--;
    			}
    		}
    		
    		if (m_root != null)
    			m_root.AppointmentDraw();
    	}

    	// Also clears the event from every day cell. The result is always true.
    	for (int i=0;i<m_nAppointDays;i++)
    	{
    		GetAppointmentList(i).removeAppointment(appointment.m_key.serverId);
    	}
    	
    	return true;
    }
    
    
    /**
     * Refreshes every cell, then charges each flagged panel's row to every day it covers, with its
     * slots clamped to the grid. For example, startSlot -2 and endSlot 3 touch days 0 to 3. After
     * a second refresh it returns the largest per-cell appointment count.
     */
    public int AppointmentDrawItems(AppointmentView begin,boolean create)
    {
    	for (int j=0;j<m_nAppointDays;j++)
    	{
			 WeekRowLayout as = GetAppointmentList(j);
			 as.refreshRows(create);
    	}
    	
    	AppointmentView cur = begin;
    	while (cur != null)
    	{
    		 AppointmentData nap = cur.m_Appointment;
    	     if (nap.flags != 0)
    	     {
    	    	 int c = Math.max(nap.startSlot, 0);
    	    	 int m = Math.min(cur.m_Appointment.endSlot,m_nAppointDays - 1);
    	    	 	    	    	  	    
    			 while (c <= m)
    			 {
    				 GetAppointmentList(c).increaseAppointmentCount(cur.m_Appointment.row);
    				 c++;
    		     }
    	     }
    	     cur = cur.m_pNext;
    	}
    
     	int count = 0;  	
    	 for (int j=0;j<m_nAppointDays;j++)
    	 {
    		 WeekRowLayout as = GetAppointmentList(j);
    		 as.refreshRows(create);
    		 count = Math.max(as.getAppointmentCount(),count);
    	 }

    	 return count;
    }

       
    protected void HeaderLayout(Context ctx)
    {
    	  TableRow tr = new TableRow(ctx);
          tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                           
          // Integer division, so with a width of 500 each label is 71 pixels and 3 pixels are left
          // over.
          int weekW = displayWidth / m_nWeekDayCount;
                              	
      	  for (int i = 0;i < m_nWeekDayCount;i++)
          {                      		
          		TextView hv = new TextView(ctx);
          		hv.setHeight(m_nHeaderHeight);
          		hv.setWidth(weekW);
          		hv.setGravity(Gravity.CENTER);
                      		
          		// Index 0 is Sunday, matching the weekdays array order, and index 6 is Saturday.
          		if (i == 0)
          		{
          			hv.setTextColor(Color.RED);
          		}else if (i == 6)
          		{
          			hv.setTextColor(Color.BLUE);
          		}
          		
          		hv.setText(weekdays[i]); 	
          		tr.addView(hv);													                          		                          			

          }
                          
          m_rootLayout.addView(tr);
    	
    }
    
    protected void MakeAppointment(int start,int end,CalendarEvent appointment,Date schedule)
    {
    	  // Number of week rows in the grid. The row height below subtracts the header height and
    	  // m_dHeaderHeight from displayHeight before dividing.
    	  int newLevel = (m_nAppointDays) / m_nWeekDayCount;
                	                                   
          double startCanvasY = this.m_nHeaderHeight + m_dHeaderHeight;
          double prevHeight = (displayHeight - startCanvasY) / newLevel;
          // displayWidth / m_nWeekDayCount is integer division before it is widened to double.
          double prevWidth = displayWidth / m_nWeekDayCount;
                          	  
    	  AppointmentPanel ap = new AppointmentPanel(getContext(),navigateBridge);
    	         	  
    	  ap.setLayoutMetrics(prevHeight, prevWidth, m_dHeaderHeight, m_dRowHeight, m_nAppointDays);
    	  ap.setRecurrencyDrawable(R.drawable.recurrence);
    	       	  
    	  // The serial is pre-incremented, so the first panel gets 1.
    	  if (ap.AppointmentInitial(m_dtStart,appointment.startTime,appointment.endTime,appointment.allDay,++m_nSerialID))
    	  {
	    	  ap.SetFontSize(m_fontSize);
	          ap.SetSchedule(appointment); 
	          ap.SetExceptionStart(schedule);
		      
		      // AppointDelete later reads this tag to match the panel by serverId.
		      ap.setTag(appointment);
		              
		      addView(ap);
    	    
		      if (m_root == null) 
		          m_root = ap;
		      else
		      {
		    	  // Walks m_root back to the head of the chain before linking the new panel.
		    	  RootRemake();
		      }
		      
		      m_root.AppointmentCreate(ap,1);

		      // Reset m_root
		      
		      if (m_root.m_pPrev != null) m_root = (AppointmentPanel) m_root.m_pPrev;
		     
		      m_root.AppointmentDraw();
		      // Redraws the panels, then recounts how many rows each day cell needs.
		      AppointmentDrawItems(m_root,true);
    	     
    	  }
    }
    
    protected void MonthInitial(Context ctx)
    {		    
    	 
    	  int weekW = WeekDefaults.DAYS_IN_WEEK;
    	  
    	  // Week rows: 4, 5 or 6.
    	  int newLevel = (m_nAppointDays) / weekW;
                	                                   
          int startCanvasY = this.m_nHeaderHeight + 34;
          double prevHeight = (displayHeight - startCanvasY) / newLevel;
          double prevWidth = displayWidth / weekW;
          
          Date today = DateUtil.LOADED_AT;
          // The middle grid day always falls inside the shown month, so its month decides which
          // cells are greyed as belonging to a neighbouring month.
          Date refer = DateUtil.addDays(m_dtStart, m_nAppointDays / 2);
          
          int curMonth = refer.getMonth();
    	  
    	  // k counts days across the whole grid, while i and j are the row and column. Cell k
    	  // shows m_dtStart plus k days.
    	  for (int i=0,k=0;i < newLevel;i++)
          {                      		
          		TableRow tr = new TableRow(ctx);
                tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

          	    for (int j=0;j < weekW;j++,k++)
          	    {
          	    	WeekRowLayout as = new WeekRowLayout(ctx,navigateBridge);
          	    	
          	    	as.setItemHeight(m_dRowHeight);
          	    
          	    	as.setMoreDrawable (R.drawable.moreappoint);
          	    	
          	    	as.setRecurrencyDrawable(R.drawable.recurrence);
          	    	Date current = DateUtil.addDays(m_dtStart,k);
          	    	
          	    	// Cells are compared by day number, so the time of day in DateUtil.LOADED_AT
          	    	// does not matter.
          	    	if (DateUtil.dayNumber(current) == DateUtil.dayNumber(today))
          	    		as.setBackgroundColor(getResources().getColor(R.color.todaycolor));
          	    	else if (curMonth != current.getMonth())
          	    		as.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
          	    	else
          	    		as.setBackgroundColor(getResources().getColor(R.color.background));
              	            
          	    	int r = k / weekW;
          	    	int c = k % weekW;
          	    	
          	    	as.setTextSize(m_fontSize);
          	    	as.setupWeek(current,
          	    				c*prevWidth,
          	    				m_dDefaultHeight+r*prevHeight,
          	    				prevWidth,
          	    				prevHeight,
          	    				m_dHeaderHeight,
          	    				m_dRowHeight,
          	    				TitleMode.MONTHDAY_TITLE,(i==0)?1:0);
          	    	
          	    	tr.addView(as);
                            		 
          	    }
          	    
          	    m_rootLayout.addView(tr);
                       
          }
    }
    
    
   /**
    * Recomputes cell size from the given layout size, repositions every day cell and resizes every
    * panel. It assumes every child from m_nDefaultPos on is an AppointmentPanel.
    */
   public void RebuildCanvas(double layoutWidth,double layoutHeight)
   {
	
       int newLevel = (m_nAppointDays) / m_nWeekDayCount; 
       
       double width = layoutWidth / m_nWeekDayCount;
       double height = layoutHeight / newLevel; 
       
       for (int j=0;j<m_nAppointDays;j++)
       {
    	   WeekRowLayout as = GetAppointmentList(j);
		   as.layoutItems(j % m_nWeekDayCount * width,m_dDefaultHeight + (j / m_nWeekDayCount) * height, width, height);
       }
                        	 
       for (int i=m_nDefaultPos;i<getChildCount();i++)
       {
     	  AppointmentPanel ap = (AppointmentPanel)getChildAt(i);
    	  ap.AppointmentResized(height,width);
       }
       if (m_root != null)
       	  m_root.AppointmentDraw();       
   }
  
   
	public Date SetDate(int year, int month,int day) 
	{

	  	m_dtNow = new Date(year,month,1);
	    Date now = new Date();		
	    int cnt = WeekDefaults.DAYS_IN_WEEK;
		// getDay() is 0 for Sunday, so this steps back to the Sunday on or before the 1st.
		m_dtStart = DateUtil.addDays(m_dtNow, - m_dtNow.getDay());	
		
		Date endDate = DateUtil.addMonths(m_dtNow,1);
			
		int wd = endDate.getDay();
		// Moves the end forward to the next Sunday, unless the next month already starts on a
		// Sunday.
		if (wd != 0) endDate = DateUtil.addDays(endDate,7 - wd);
		
		// Whole weeks from the start Sunday to the end Sunday. For example, a 31-day month
		// starting on Wednesday gives 3 + 31 + 1 = 35 days, which is 5 weeks and 35 cells.
		wd = (DateUtil.dayNumber(endDate) - DateUtil.dayNumber(m_dtStart)) / cnt;
			
		if (wd > 5) 
				m_nAppointDays = cnt * 6;
		else if (wd <= 4)
				m_nAppointDays = cnt * 4;
	        else
	        		m_nAppointDays = cnt * 5;
		
				        
        // Rebuilds the table for the new span. Panels and cell contents from the previous month
        // are not reloaded here.
        m_rootLayout.removeAllViews();
        MonthInitial(mContext);
        
        return m_dtNow;
	}
	
	public void SetRecordStart()
	{
        CalendarEvent appointment = new CalendarEvent();
        appointment.startTime = new Date();
        // 10 * 3600 * 1000 is 36,000,000 ms, which gives a ten-hour timed event starting now.
        appointment.endTime = DateUtil.addMillis(appointment.startTime, 10 * 3600 * 1000);
        appointment.allDay = false;
        appointment.subject = "test";
        AppointCreate(appointment);		
	}

    public void init(Context context) {
       
    	 mContext = context;
     
           weekdays =   new String[] {     mContext.getString(R.string.CODE_SUNDAY_NAME),
        			   mContext.getString(R.string.CODE_MONDAY_NAME),
        			   mContext.getString(R.string.CODE_TUESDAY_NAME),
        			   mContext.getString(R.string.CODE_WEDNESDAY_NAME),
        			   mContext.getString(R.string.CODE_THUSDAY_NAME),
        			   mContext.getString(R.string.CODE_FRIDAY_NAME),
        			   mContext.getString(R.string.CODE_SATURDAY_NAME)
        		   };
         
         // Displays with a height of at least 1024 pixels get larger rows, headers and font.
         int h = mContext.getResources().getDisplayMetrics().heightPixels;

 		if (h >= 1024)
 		{
 			m_nDefaultHeight = 42;
 			m_dHeaderHeight = 32;
 			m_dRowHeight = 24;
 			m_fontSize = 8;
 		}

 		 setBackgroundColor(getResources().getColor(R.color.dimgray));
 		 

 		// m_nAppointDays is still at least 1 here, so this never divides by zero. It uses whatever
 		// displayWidth holds when init runs, and the parameterised constructor sets it first.
 		m_nDayWidth = (int)Math.floor((double)(displayWidth - m_nHeaderWidth) / m_nAppointDays);

 	 	m_rootLayout = new TableLayout(mContext);
    	m_rootLayout.setOrientation(TableLayout.VERTICAL);
    	TableLayout.LayoutParams opt = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT);
    	m_rootLayout.setLayoutParams(opt);
     	addView(m_rootLayout);
 		// Records where AppointmentPanel children begin. Later code relies on every view after this
 		// index being one.
 		m_nDefaultPos = getChildCount();
    
    }

    /**
     * Follows m_pPrev links until m_root is the first panel in the chain.
     */
    protected void RootRemake()
    {
      	if (m_root == null) return;
     	
      	while (m_root.m_pPrev != null)
     	      m_root = (AppointmentPanel) m_root.m_pPrev;
      				
    }   
    
    public void RestRequest(Date fromDate,Date toDate)
    {
    	// Each call builds a new CalendarSync bound to mAfterDown.
    	restSchedule = new CalendarSync(mAfterDown);
    	
        GlobalVelrirel app = (GlobalVelrirel)getContext().getApplicationContext();
        restSchedule.SetConnectPoint(app.GetServiceLoginInfo("WithNote",true));
        
        // Without a folder id from the caller, the calendar folder id is looked up and kept for
        // later requests.
        if (StringUtils.isEmpty(m_szConferenceId))
        {
        	m_szConferenceId = restSchedule.GetFolderId(FolderType.CALENDAR_FOLDER.ordinal(), "0");
        }
        restSchedule.SetCollectionId(m_szConferenceId);
        restSchedule.SetClassString("Calendar");
        
    	restSchedule.RequestSync(fromDate,toDate);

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
		
        // Recomputes the day width on each measure pass, because m_nAppointDays may have changed
        // since init.
        m_nDayWidth = (int)Math.floor((double)(displayWidth - m_nHeaderWidth) / m_nAppointDays);

        
	}
	
	
}
