/*
 * A list of calendar events fetched through a sync service. ScheduleQuery records the start date,
 * progress bar and folder id, and then RestRequest starts a sync for a ten-day window. The sync
 * reports back through the mAfterDown handler, whose messages show or hide the progress bar, add
 * each received event as a list cell and finally resize the list to fit its entries. AppointCreate
 * expands recurring events into occurrences within a ten-day window.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.calendar.view.AppointmentListener;
import app.calendar.view.RecurrenceExpander;
import app.util.DateUtil;
import app.util.StringUtils;
import app.service.contact.FolderType;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.DateRange;
import app.file.CellTemplate;
import app.file.ItemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.framework.items.ScheduleItem;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ScheduleListView extends ListView
{
	private ProgressBar mActivity;

	private CalendarSync 		restSchedule;
	private ItemAdapter 	recordAdapter; 
	private String szCollectionId;
	
	/**
	 * The day-truncated start of the query window. ScheduleQuery replaces it with the caller's
	 * date.
	 */
	protected Date m_dtStart			= DateUtil.truncateToDay( new Date());
	protected Date m_dtEnd				= DateUtil.truncateToDay( new Date());
	protected String m_szConferenceId;

	public  ScheduleListView(Context context)
	{
		super(context);

		recordAdapter = new ItemAdapter(context, arItem);

	    setAdapter( recordAdapter);
	    setCacheColorHint(0);
	}
	
	/**
	 * Runs on the thread that created the view. Message 1 shows the progress bar, 2 adds the
	 * CalendarEvent in obj, 0 hides the bar and resizes the list, and any negative code hides the
	 * bar. ScheduleQuery must set mActivity before these messages arrive.
	 */
	Handler mAfterDown = new Handler()
	{
		   @Override
		   public void handleMessage(Message msg)
		   {
		        if( msg.what == 0)
		        {
		        	mActivity.setVisibility(View.INVISIBLE);
		        	recordAdapter.setNotifyOnChange( false);
		        	resetLoad();
		        }
		        else if( msg.what == 1)
		        {
		        	recordAdapter.setNotifyOnChange( true);
		        	mActivity.setVisibility( View.VISIBLE);
		        }
		        else if( msg.what == 2)
		        {
		        	CalendarEvent item = (CalendarEvent )msg.obj;
		        	insertRecord( item);
		        }
		        else if( msg.what < 0)
		        {
		        	if( mActivity.getVisibility() == View.VISIBLE)
		        		mActivity.setVisibility( View.INVISIBLE);
		        }
	    }
	};

    private List<CellTemplate> arItem = new ArrayList<CellTemplate>();
	
	/**
	 * Wraps the event in a ScheduleItem, tags the item with the event itself and adds it through
	 * the adapter.
	 */
	private void insertRecord( CalendarEvent event)
	{
		CellTemplate calendarItem = new ScheduleItem(event.startTime, event.subject, event.location, R.drawable.calendar_blue);
		calendarItem.setTag( event);

		recordAdapter.add( calendarItem);
	}
	
	private boolean AppointmentCreate( CalendarEvent appointment, Date lastDate)
	{	
		Date date;
		if( appointment.isMultiDayAllDay())
		{
			int nDate = DateUtil.dayNumber( appointment.startTime);
			int nFrameDate = DateUtil.dayNumber( m_dtStart);
			date = appointment.endTime;
		}
		else
			date = appointment.startTime;
		
		int nDate1 = DateUtil.dayNumber( date);
        int nDate2 = DateUtil.dayNumber( m_dtStart);

		return true;
	}
	
	private void resetLoad()
	{
		int size = recordAdapter.getCount();
		// Allows 80 pixels per entry plus 400. For example, 5 entries give a height of 800.
		int height = size * 80 + 400;
		LinearLayout.LayoutParams  linearParams =  new LinearLayout.LayoutParams(
			 LinearLayout.LayoutParams.MATCH_PARENT, // Width
			 height, // Height
			 Gravity.FILL_VERTICAL
			 );
       this.setLayoutParams( linearParams);
	}

	public boolean AppointCreate( CalendarEvent appointment)
	{
		boolean a_Create = false;
		
		// Recurring events are expanded over m_dtStart plus 10 days. Each occurrence's times are
		// written into the event before AppointmentCreate sees it.
		if( appointment.IsRecurrence())
		{
			Date my_StartDate = m_dtStart;
			Date my_EndDate   = DateUtil.addDays(my_StartDate, 10);

			RecurrenceExpander frameExpander = new RecurrenceExpander( my_StartDate, my_EndDate);
			if (frameExpander.expandOccurrences(appointment) != 0)
			{
				Date st = appointment.startTime;
				Date en = appointment.endTime;
				for (int itm = 0; itm < frameExpander.occurrences.size(); ++itm)
				{
					DateRange range = frameExpander.occurrences.get(itm);
					appointment.startTime = range.end;
					appointment.endTime = range.until;
					AppointmentCreate( appointment, range.start);
				}
				// Restores the original times, so the caller's event is left as it was.
				appointment.startTime = st;
				appointment.endTime = en;
			}
		}
		else
		{
			a_Create = AppointmentCreate( appointment, DateUtil.EMPTY_DATE);
		}
		return a_Create;
	}
	
	public String GetCollectionId()
	{
		return( szCollectionId);
	}
	
	public void RestRequest( Date startDate, Date endDate)
	{
		restSchedule = new CalendarSync( mAfterDown);
		GlobalVelrirel myApp = (GlobalVelrirel )getContext().getApplicationContext();
		restSchedule.SetConnectPoint(myApp.GetServiceLoginInfo( "WithNote", true));

        // When no folder id was given, asks the sync object for the calendar folder id. The id
        // used is kept for GetCollectionId.
        if( StringUtils.isEmpty( m_szConferenceId))
            m_szConferenceId = restSchedule.GetFolderId( FolderType.CALENDAR_FOLDER.ordinal(), "0");
		restSchedule.SetCollectionId( m_szConferenceId);
		szCollectionId = m_szConferenceId;

		restSchedule.RequestSync( startDate, endDate);
	}

	public void ScheduleQuery( Date date, String uriId, ProgressBar pb, AppointmentListener appListener)
	{
		mActivity = pb;
		m_dtStart = date;
		m_szConferenceId = uriId;
		Date startDate = m_dtStart;
		RestRequest( startDate, DateUtil.addDays( startDate, 10));
	}

    public void SetRecordStart()
    {
    	CalendarEvent item = new CalendarEvent();

    	item.startTime = new Date();
		// 36,000,000 ms is 10 hours, so the event runs from now until ten hours later.
		item.endTime = DateUtil.addMillis( item.startTime, 36000000L);
		item.allDay = false;
		item.subject = "test";
		AppointCreate(item);
	}
}
