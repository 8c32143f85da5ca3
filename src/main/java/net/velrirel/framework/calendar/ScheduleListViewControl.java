/*
 * Shows calendar events as rows of a list view inflated into this frame. ScheduleQuery stores the
 * progress bar, folder and start day, then calls RestRequest, which builds a CalendarSync bound to
 * the mAfterDown handler and asks for a date range. Replies arrive as handler messages, and each
 * event message becomes a ScheduleItem row through insertRecord, while other codes toggle the
 * progress bar and the adapter's change notification. m_dtStart is shared by the query and the
 * recurrence window in AppointCreate. Row clicks are passed to onListItemClick so subclasses can
 * react.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.util.DateUtil;
import app.util.StringUtils;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.DateRange;
import app.service.contact.FolderType;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.calendar.view.AppointmentListener;
import app.calendar.view.RecurrenceExpander;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.framework.items.ScheduleItem;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ScheduleListViewControl extends FrameLayout {
	
    /**
     * Day-truncated start of the visible range; ScheduleQuery overwrites it, and AppointCreate
     * uses it as the start of its ten-day recurrence window.
     */
    protected Date m_dtStart = DateUtil.truncateToDay( new Date() );
    protected Date m_dtEnd   = DateUtil.truncateToDay( new Date() );
    protected String  m_szConferenceId;
    private   String  szCollectionId;
	 
	private   ListView  listView;
	private   ProgressBar mActivity;	 
	private   List<CellTemplate> arItem;		
	private   ItemAdapter  recordAdapter;
	
	private   CalendarSync restSchedule;	
	
    public ScheduleListViewControl(Context context) {
        this(context, null);
    }

    public ScheduleListViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	   
    /**
     * Derived classes can implement this to change what happens
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }    
	  
    /**
     * Casts the parent to ListView before forwarding, which holds because this listener is only
     * attached to listView in init.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

    	public void onItemClick(AdapterView<?> parent, View v, int position, long id){
    		onListItemClick((ListView) parent, v, position, id);
    	}
    };
    
    private boolean AppointmentCreate(
        	CalendarEvent record, 
        	Date start )
    {
        long  start_daynum;
        long  current_daynum;
        long  end_daynum;
		if( record.isMultiDayAllDay() ) {
			start_daynum = DateUtil.dayNumber( record.startTime );
			current_daynum = DateUtil.dayNumber( m_dtStart );
			end_daynum = DateUtil.dayNumber( record.endTime );
		}
		else 	
			end_daynum = DateUtil.dayNumber( record.startTime );
		current_daynum = DateUtil.dayNumber( m_dtStart );
		
		return true;
    }
    
    private void insertRecord(CalendarEvent record) {
    	// The original event is kept as the row's tag so a click handler can get the full
    	// CalendarEvent back from the row.
    	CellTemplate pItem = new ScheduleItem(
    		record.startTime,
    		record.subject, 
    		record.location,
    		R.drawable.calendar_blue);
    	pItem.setTag(record);
    	recordAdapter.add( pItem );
    }
    
	private void resetLoad() {
		// Grows the control with the row count, 80 per row plus 400; for example, 10 rows give 10
		// * 80 + 400 = 1200.
		int height = recordAdapter.getCount() * 80 + 400;
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				height, 112.0f));
	}
	    
	/**
	 * Adds 100 rows labelled "LIST 0" to "LIST 99" (sample rows; the view no longer starts with
	 * them).
	 */
	private void scheduleInitial() {
		for( int i = 0; i < 100; i++ ) {
			ScheduleItem pItem = new ScheduleItem(
				DateUtil.LOADED_AT,
				String.format("LIST %d", i ),
				String.format("LOCATION %d", i ),
				R.drawable.calendar_blue);
			recordAdapter.add( pItem );
		}
	}
	   
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates this view, where touching the views and the adapter is allowed.
	 */
	Handler mAfterDown = new Handler() {
		@Override	
		public void handleMessage(Message msg ) {
			switch(msg.what) {
			case 0:
				mActivity.setVisibility(View.INVISIBLE);			
				recordAdapter.setNotifyOnChange(false);
				break;
			// Code 1 turns change notification on before the progress bar appears, so rows added
			// by code 2 reach the list as they arrive.
			case 1 : 
				recordAdapter.setNotifyOnChange(true);
				mActivity.setVisibility(View.VISIBLE);			
				break;
			case 2 :
				insertRecord( (CalendarEvent) msg.obj );
				break;
			default :
				// Any negative code only hides the progress bar if it is still visible; the
				// adapter's notify setting is left as it was.
				if(msg.what < 0 ) {
					if(mActivity.getVisibility() == View.VISIBLE )
						mActivity.setVisibility(View.INVISIBLE);			
				}	
				break;
			}
		}
	};
    
    public boolean AppointCreate(
        	CalendarEvent  event )
    {
        boolean bres = false;
	    if( event.IsRecurrence() ) {
	        // The window covers ten days from m_dtStart, the same span that ScheduleQuery
	        // requests.
	        RecurrenceExpander recExp = new RecurrenceExpander( m_dtStart, DateUtil.addDays(m_dtStart, 10) );
	    	if( recExp.expandOccurrences( event ) != 0 ) {
	            // The loop overwrites the event's own times for each occurrence, so the originals
	            // are saved here and restored after the loop.
	            Date dtStart = event.startTime;
	            Date dtEnd = event.endTime;;
	            for( int i = 0; i < recExp.occurrences.size(); i++ ) {
	            	DateRange range = recExp.occurrences.get(i);
	            	event.startTime = range.end;
	            	event.endTime = range.until;
	            	AppointmentCreate( event, range.start );
	            }
	            event.startTime = dtStart;
	            event.endTime = dtEnd;
	    	}
	    }
	    else {
	    	bres = AppointmentCreate( event, DateUtil.EMPTY_DATE );
	    }
	    return bres;
    }  
    
	public String GetCollectionId() {
		return m_szConferenceId;	
	}
    
	public void RestRequest(
            Date dtStart,
            Date dtEnd        	
        	)
    {
    	// A fresh CalendarSync is made per request, tied to mAfterDown so its replies reach this
    	// view's handler.
    	restSchedule = new CalendarSync(mAfterDown );
    	GlobalVelrirel application = (GlobalVelrirel) this.getContext().getApplicationContext();
    	restSchedule.SetConnectPoint(application.GetServiceLoginInfo("WithNote", true ) );	
       	// The folder id is looked up only when none is set, and the result is kept in
       	// m_szConferenceId for later requests.
       	if( StringUtils.isEmpty(m_szConferenceId) ) {
    		m_szConferenceId  = restSchedule.GetFolderId(  FolderType.CALENDAR_FOLDER.ordinal(), "0" );
    	}
    	restSchedule.SetCollectionId(m_szConferenceId);
    	restSchedule.SetClassString( "Calendar" );
    	restSchedule.RequestSync( dtStart, dtEnd );
	}
	
	/**
	 * Sets the progress view, folder and start day, then requests ten days from dtBegin.
	 */
	public void ScheduleQuery(Date dtBegin, String szCollectionId, ProgressBar activity, AppointmentListener listener) {
		mActivity = activity;
		m_szConferenceId = szCollectionId;
		m_dtStart = dtBegin;
		RestRequest(
	        	dtBegin,
	        	DateUtil.addDays(dtBegin, 10) );				
	}
    
    public void SetRecordStart() {
        CalendarEvent    pRecord     = new CalendarEvent();
        pRecord.startTime = new Date();
        // 3600000 ms is one hour, so the test event ends ten hours (36,000,000 ms) after it
        // starts.
        pRecord.endTime   = DateUtil.addMillis(pRecord.startTime, 3600000 * 10 );
        pRecord.allDay    = false;
        pRecord.subject = "test";
        AppointCreate( pRecord );
    }

    public void init(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame is what lets findViewById below locate default_list_view.
        inflater.inflate(R.layout.with_schedule_list_layout, this, true);
		arItem       = new ArrayList<CellTemplate>();
		recordAdapter = new ItemAdapter(context, arItem);
        listView = (ListView)findViewById(R.id.default_list_view);		
        listView.setAdapter(recordAdapter);
        listView.setCacheColorHint(0);
        // 각각의 항목이 선택된 경우를
        listView.setOnItemClickListener(mOnClickListener);
        listView.setAdapter(recordAdapter);
        listView.setCacheColorHint(0);
    }	
}
