/*
 * Shows one calendar event in an inflated form and turns the form back into an event for saving.
 * The constructor inflates the layout and binds the child views through init. displaySchedule
 * fills the form from an event and keeps that event. getSchedule copies the kept event and
 * overwrites subject, location, reminder, busy status, memo and, for the conference category, the
 * organizer data. localScheduleSave writes the result through CalendarScheduleRepository. The
 * alarm and busy spinners are filled from CodeTable records, and setProperty and getProperty
 * translate between stored integers and shown labels.
 */
package net.velrirel.framework.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.DateUtil;
import app.util.ItemCategory;
import app.util.StringUtils;
import app.activesync.calendar.CalendarEvent;

import java.util.Date;
import java.util.TimeZone;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.calendar.CalendarScheduleRepository;
import net.velrirel.framework.calendar.RecurrenceFormatter;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.DialogTitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ScheduleEditView extends LinearLayout {

	/**
	 * Event last passed to displaySchedule, used by localScheduleSave as the base copy, so fields
	 * this form does not edit come from it.
	 */
	private CalendarEvent scheduleRecord;
	private TitleTextEdit subjectEdit;
	private TitleTextEdit positionEdit;
	private TextView dateText;
	private TextView frequencyText;
	private LinearLayout detailLayout;
	private DialogTitleSpinner alarmSpinner;
	private DialogTitleSpinner statusSpinner;
	private TextView attendeeText;
	private TitleTextEdit contentEdit;
	/**
	 * Constructor context, used for string resources, the CodeTable lookups and the recurrence
	 * formatter.
	 */
	private Context mContext = null;

	public ScheduleEditView(Context context) 
	{
		this(context, null);
	}
	
	public ScheduleEditView(Context context, AttributeSet attribs) 
	{
		super(context, attribs);
		
		// Assigned before init because init reads mContext for titles and spinner codes; swapping
		// the two lines would hand init a null context.
		mContext = context;
		init();
	}	
	
	/**
	 * Maps a shown label back to its stored integer by loading the field's code records and asking
	 * CodeTable for the value paired with desc; a fresh table is loaded on each call.
	 */
	private int getProperty(ContactField cf, String desc)
	{
		CodeTable codeTable = new CodeTable();
		int result = 0;
		codeTable.GetRecords(mContext, cf);
		result = codeTable.GetValue(desc);
		
		return result;
	}

	/**
	 * Inverse of getProperty: moves the spinner to the position CodeTable gives for value. It
	 * returns true whatever the lookup finds, so the result carries no information.
	 */
	private boolean setProperty(ContactField cf, int value, Spinner spinner)
	{
		CodeTable codeTable = new CodeTable();
		codeTable.GetRecords(mContext, cf);
		spinner.setSelection(codeTable.GetPosition(value));
			
		return true;
	}
	
	/**
	 * Fills the spinner with the field's labels in CodeTable order; setProperty's GetPosition
	 * indexes into this same order, so both must load the same field.
	 */
	private void setRecordSpinner(ContactField cf, Spinner spin)
	{
		CodeTable codeTable = new CodeTable();
		String[] strGroup;
		ArrayAdapter<String> aa;
        
		codeTable.GetRecords(mContext, cf);
		strGroup = codeTable.GetStringArray();
		aa = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, strGroup);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(aa);		
	}

	/**
	 * True only when every compared field matches: scalars by ==, strings by isEqualOrBothEmpty so
	 * null and empty count as equal, and Dates by millisecond value, which needs those Dates set
	 * on both events.
	 */
	public boolean GetScheduleCompare(CalendarEvent compareSchedule, CalendarEvent storedSchedule)
	{
		int j, k;
		
		if(compareSchedule.uniqueId != storedSchedule.uniqueId) return false;
		if(compareSchedule.allDay != storedSchedule.allDay) return false;
		if(compareSchedule.busyStatus != storedSchedule.busyStatus) return false;
		if(!StringUtils.isEqualOrBothEmpty(compareSchedule.description, storedSchedule.description)) return false;
		if(!StringUtils.isEqualOrBothEmpty(compareSchedule.organizerEmail, storedSchedule.organizerEmail)) return false;
		if(compareSchedule.startTime.getTime() != storedSchedule.startTime.getTime()) return false;
		if(compareSchedule.endTime.getTime() != storedSchedule.endTime.getTime()) return false;
		if(compareSchedule.sensitivity != storedSchedule.sensitivity) return false;
		if(compareSchedule.meetingStatus != storedSchedule.meetingStatus) return false;
		if(!StringUtils.isEqualOrBothEmpty(compareSchedule.subject, storedSchedule.subject)) return false;
		if(!StringUtils.isEqualOrBothEmpty(compareSchedule.location, storedSchedule.location)) return false;
		// Attendees match as a set, not by index: the sizes must agree, then each attendee of
		// compareSchedule must equal some stored attendee on all nine listed fields, so [A,B] and
		// [B,A] compare equal.
		if(compareSchedule.attendees.size() != storedSchedule.attendees.size()) return false;
		for(j=0; j<compareSchedule.attendees.size(); j++){
			for(k=0; k< storedSchedule.attendees.size(); k++){
				if((compareSchedule.attendees.get(j).sequence == storedSchedule.attendees.get(k).sequence) &&
						(StringUtils.isEqualOrBothEmpty(compareSchedule.attendees.get(j).displayName, storedSchedule.attendees.get(k).displayName)) &&
					(StringUtils.isEqualOrBothEmpty(compareSchedule.attendees.get(j).address, storedSchedule.attendees.get(k).address)) &&
					(compareSchedule.attendees.get(j).status  == storedSchedule.attendees.get(k).status ) &&
					(compareSchedule.attendees.get(j).role  == storedSchedule.attendees.get(k).role ) &&
					(compareSchedule.attendees.get(j).responseType  == storedSchedule.attendees.get(k).responseType ) &&
					(compareSchedule.attendees.get(j).responseDate.getTime() == storedSchedule.attendees.get(k).responseDate.getTime() ) &&
					(compareSchedule.attendees.get(j).selected == storedSchedule.attendees.get(k).selected) &&
					(compareSchedule.attendees.get(j).lastModified.getTime() == storedSchedule.attendees.get(k).lastModified.getTime() )
					) break;
			}
			// k reaches the size only when the inner loop ended without a break, meaning no stored
			// attendee matched.
			if(k == storedSchedule.attendees.size()) return false;
		}
		// Categories use the same any-position search, with elements compared by ==.
		if(compareSchedule.categories.size() != storedSchedule.categories.size()) return false;
		for(j=0; j<compareSchedule.categories.size(); j++){
			for(k=0; k<storedSchedule.categories.size(); k++){
				if(compareSchedule.categories.get(j) == storedSchedule.categories.get(k)) break;
			}
			if(k == storedSchedule.categories.size()) return false;
		}
		
		// Recurrence fields are compared only when both events have one; the check after this
		// block rejects an event that recurs against one that does not.
		if(compareSchedule.recurrence != null) {
			if(storedSchedule.recurrence != null) {
				if(compareSchedule.recurrence.frequency != storedSchedule.recurrence.frequency) return false;
			}
		}
		if(compareSchedule.recurrence != null && storedSchedule.recurrence != null && ((compareSchedule.recurrence.interval != storedSchedule.recurrence.interval) ||
				(compareSchedule.recurrence.count != storedSchedule.recurrence.count) ||
				(compareSchedule.recurrence.weekOfMonth != storedSchedule.recurrence.weekOfMonth) ||
				(compareSchedule.recurrence.weekDay != storedSchedule.recurrence.weekDay) ||
				(compareSchedule.recurrence.monthOfYear != storedSchedule.recurrence.monthOfYear) ||
				(compareSchedule.recurrence.dayOfMonth != storedSchedule.recurrence.dayOfMonth) ||
				(compareSchedule.recurrence.untilDate.getTime() != storedSchedule.recurrence.untilDate.getTime()) ||
				(compareSchedule.recurrence.useCount != storedSchedule.recurrence.useCount) ||
				(compareSchedule.recurrence.useUntil != storedSchedule.recurrence.useUntil))) return false;
		// both events must have a recurrence, or neither
		if((compareSchedule.recurrence == null) != (storedSchedule.recurrence == null)) return false;
		// Exceptions are matched like attendees: equal counts, then each must find a stored
		// exception equal on all fifteen listed fields, including deleted and exceptionStartTime.
		if(compareSchedule.exceptions.size() != storedSchedule.exceptions.size()) return false;
		for(j=0; j<compareSchedule.exceptions.size(); j++){
			for(k=0; k<storedSchedule.exceptions.size(); k++){
				if((compareSchedule.exceptions.get(j).importance == storedSchedule.exceptions.get(k).importance) &&
						(compareSchedule.exceptions.get(j).startTime.getTime() == storedSchedule.exceptions.get(k).startTime.getTime()) &&
						(compareSchedule.exceptions.get(j).endTime.getTime() == storedSchedule.exceptions.get(k).endTime.getTime()) &&
						(compareSchedule.exceptions.get(j).responseType  == storedSchedule.exceptions.get(k).responseType ) &&
						(StringUtils.isEqualOrBothEmpty(compareSchedule.exceptions.get(j).subject , storedSchedule.exceptions.get(k).subject)) &&
						(StringUtils.isEqualOrBothEmpty(compareSchedule.exceptions.get(j).location , storedSchedule.exceptions.get(k).location)) &&
						(compareSchedule.exceptions.get(j).busyStatus  == storedSchedule.exceptions.get(k).busyStatus ) &&
						(compareSchedule.exceptions.get(j).sensitivity  == storedSchedule.exceptions.get(k).sensitivity ) &&
						(compareSchedule.exceptions.get(j).reminderMinutes  == storedSchedule.exceptions.get(k).reminderMinutes ) &&
						(compareSchedule.exceptions.get(j).meetingStatus  == storedSchedule.exceptions.get(k).meetingStatus )&&
						(compareSchedule.exceptions.get(j).allDay  == storedSchedule.exceptions.get(k).allDay ) &&
						(compareSchedule.exceptions.get(j).exceptionStartTime.getTime() == storedSchedule.exceptions.get(k).exceptionStartTime.getTime()) &&
						(compareSchedule.exceptions.get(j).deleted  == storedSchedule.exceptions.get(k).deleted ) &&
						(compareSchedule.exceptions.get(j).lastModified.getTime() == storedSchedule.exceptions.get(k).lastModified.getTime()) &&
						(compareSchedule.exceptions.get(j).priority  == storedSchedule.exceptions.get(k).priority )
					) break;
			}
			if(k == storedSchedule.exceptions.size()) return false;
		}
		// lastModified and sentTime are compared exactly, so two events differing only in a
		// timestamp are unequal.
		if(compareSchedule.cancelled != storedSchedule.cancelled) return false;
		if(compareSchedule.lastModified.getTime() != storedSchedule.lastModified.getTime()) return false;
		if(compareSchedule.attendeeStatus != storedSchedule.attendeeStatus) return false;
		if(compareSchedule.sentTime.getTime() != storedSchedule.sentTime.getTime()) return false;
		if (compareSchedule.reminderMinutes != storedSchedule.reminderMinutes) return false;
		if (compareSchedule.dueTime.getTime() != storedSchedule.dueTime.getTime()) return false;
		if (compareSchedule.flags != storedSchedule.flags) return false;

		return true;
	}
	/**
	 * The event is kept before its dates are checked, so with a missing start or end the form
	 * stays untouched, yet localScheduleSave still saves from this event.
	 */
	public void displaySchedule(CalendarEvent scheduleRecord)
	{
		this.scheduleRecord = scheduleRecord;
		String szTime;
		Date sDate = scheduleRecord.startTime;
		Date eDate = scheduleRecord.endTime;
        if(sDate == null || eDate == null) {
        	return;
        }

        // When the event names a time zone other than the device default, the shown times come
        // from DateUtil.toUtc with that zone; with no zone or the device's own, the stored Dates
        // are shown unchanged.
        if(!StringUtils.isEmpty(scheduleRecord.timeZone) && !StringUtils.isEqualOrBothEmpty(scheduleRecord.timeZone, TimeZone.getDefault().getID())) {
		    sDate = DateUtil.toUtc(scheduleRecord.startTime, scheduleRecord.timeZone);        	
		    eDate = DateUtil.toUtc(scheduleRecord.endTime, scheduleRecord.timeZone);
		    String szTtmp = String.format("SCHEDULE RECORD READ %s %s %s -> %s (%d)", scheduleRecord.allDay, sDate, eDate, scheduleRecord.timeZone, scheduleRecord.startTime.getTimezoneOffset());
		    Log.d(".........", szTtmp);
        }
        // An all-day event whose end is the day after its start, e.g. day numbers 100 and 101,
        // shows the single all-day label; longer spans show both dates with weekday.
        if(scheduleRecord.allDay) {
        	long bDay = DateUtil.dayNumber(sDate);
        	long eDay = DateUtil.dayNumber(eDate);
        	if(bDay+1 == eDay){
        		szTime = getContext().getString(R.string.ALLDAY_TITLE);		
        	}
        	else{
        		szTime = String.format("%s ~ %s", DateUtil.formatDate(sDate, "yyyy-MM-dd E"), DateUtil.formatDate(eDate, "yyyy-MM-dd E"));
        	}
        }
        else{
			// Timed events within one day show only 12-hour times with an AM/PM marker; events
			// crossing midnight show full dates with 24-hour times.
			long bDay = DateUtil.dayNumber(sDate);
			long eDay = DateUtil.dayNumber(eDate);
			if(bDay == eDay) {
	        	szTime = String.format("%s ~ %s", DateUtil.formatDate(sDate, "a hh:mm"), DateUtil.formatDate(eDate, "a hh:mm"));
			}
			else{
	        	szTime = String.format("%s ~ %s", DateUtil.formatDate(sDate, "yyyy-MM-dd E HH:mm"), DateUtil.formatDate(eDate, "yyyy-MM-dd E HH:mm"));
			}
        }
        subjectEdit.setContent(scheduleRecord.subject);
         positionEdit.setContent(scheduleRecord.location);
        // The recurrence line is hidden when the formatter returns an empty string.
        RecurrenceFormatter recurrence = new RecurrenceFormatter(mContext.getApplicationContext());
        String szFrequency = recurrence.GetRecurrenceString(scheduleRecord.recurrence);
        if(StringUtils.isEmpty(szFrequency)){
        	frequencyText.setVisibility(View.GONE);        	
        } else {
        	frequencyText.setText(szFrequency);
        	frequencyText.setVisibility(View.VISIBLE);
        }
        dateText.setText(szTime);
        // The spinners are hidden, but the selections set here are what getSchedule reads back and
        // saves.
        setProperty(ContactField.ALARM, scheduleRecord.reminderMinutes, alarmSpinner.getSpinner());
        setProperty(ContactField.BUSY, scheduleRecord.busyStatus, statusSpinner.getSpinner());
        attendeeText.setVisibility(View.GONE);
     
		// The memo field shows the event's category, and getSchedule writes the memo back into
		// category.
		contentEdit.setContent(scheduleRecord.category);
		String temp = String.format("SCHEDULE %s", scheduleRecord.uid);
		Log.d(".............", temp);
	}
	
	/**
	 * Starts from a copy of frontSchedule, or a new event when it is null, so fields the form does
	 * not edit keep copied or default values; no field of frontSchedule is assigned here.
	 */
	public CalendarEvent getSchedule(CalendarEvent frontSchedule)
	{
		CalendarEvent schedule;
		if(frontSchedule != null){
			schedule = frontSchedule.copy();
		}
		else{
			schedule = new CalendarEvent();
		}
		schedule.subject = subjectEdit.getText();
		schedule.location =  positionEdit.getText();

		schedule.reminderMinutes = getProperty(ContactField.ALARM, alarmSpinner.getValue());
		schedule.busyStatus = getProperty(ContactField.BUSY, statusSpinner.getValue());
		
		// The application object doubles as CommonVariables and supplies the domain; for the
		// conference category the description becomes the static nickname and the organizer email
		// is nickname, '@' and domain.
		CommonVariables	common = (GlobalVelrirel)mContext.getApplicationContext();
		if(GlobalVelrirel.defaultCategory == ItemCategory.CONFERENCE){
			schedule.description = CommonVariables.m_szNickName;		
			schedule.organizerEmail = String.format("%s@%s", schedule.description, common.m_szDomain);
		}
		schedule.category = contentEdit.getText();
		
		return schedule;
	}

	/**
	 * Runs from the constructor, so every view field read by displaySchedule and getSchedule is
	 * assigned once construction returns.
	 */
	public void init() 
	{
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.with_todo_schedule_layout, this, true);
		Date date = new Date();
		
        subjectEdit = (TitleTextEdit) findViewById(R.id.subject_edit);
		subjectEdit.setTitle(mContext.getString(R.string.SUBJECT_TITLE));
		positionEdit = (TitleTextEdit) findViewById(R.id.position_edit);
		positionEdit.setTitle(mContext.getString(R.string.POSITION_TITLE));
        frequencyText = (TextView) findViewById(R.id.frequency_text);
        dateText = (TextView) findViewById(R.id.date_text);
        detailLayout = (LinearLayout) findViewById(R.id.detaillayout);

        alarmSpinner = (DialogTitleSpinner) findViewById(R.id.alarm_spinner);
        alarmSpinner.setTitle(mContext.getString(R.string.ALARM_TITLE));
 		// Spinner contents are loaded here so the positions setProperty selects in displaySchedule
 		// exist.
 		setRecordSpinner(ContactField.ALARM, alarmSpinner.getSpinner());
 		alarmSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View view,
					final int position, final long id) {
				final Object obj = arg0.getItemAtPosition(position);
				getProperty(ContactField.ALARM, obj.toString());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

        statusSpinner = (DialogTitleSpinner) findViewById(R.id.status_spinner);
        statusSpinner.setTitle(mContext.getString(R.string.STATUS_TITLE));
		setRecordSpinner(ContactField.BUSY, statusSpinner.getSpinner());
		statusSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View view,
					final int position, final long id) {
				final Object obj = arg0.getItemAtPosition(position);
				getProperty(ContactField.BUSY, obj.toString());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});


        attendeeText = (TextView) findViewById(R.id.attendee_text);
       	
        contentEdit = (TitleTextEdit) findViewById(R.id.content_edit);
		contentEdit.setTitle(mContext.getString(R.string.MEMO_TITLE));
		
		alarmSpinner.setVisibility(View.GONE);
		statusSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * True when saveSchedule returns a positive result. If displaySchedule was never called, the
	 * base is null and a brand-new event is saved.
	 */
	public boolean localScheduleSave()
	{
		boolean bResult = false;

		CalendarEvent schedule = getSchedule(this.scheduleRecord);
		String temp = String.format("SCHEDULE %s", schedule.uid);
		Log.d(".............", temp);
					
		CalendarScheduleRepository scheduleStore = new CalendarScheduleRepository(GlobalVelrirel.calendarAccount);

		bResult = scheduleStore.saveSchedule(getContext().getContentResolver(), schedule) > 0;

        return(bResult);
	}
}
