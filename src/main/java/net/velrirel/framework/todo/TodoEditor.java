/*
 * A compound view that inflates a text field and a voice toggle into itself, and turns the typed
 * text into a new Appointment with fixed defaults. Construction always ends in init, which
 * inflates the layout, binds the child views and hides the toggle. getRecord reads the text field
 * and builds a fresh record on each call. setSchedule supplies the event whose subject becomes the
 * record's collection id.
 */
package net.velrirel.framework.todo;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.EventStyle;
import app.activesync.calendar.FreeBusyStatus;
import app.activesync.calendar.MeetingStatus;
import app.activesync.calendar.RecurrencePattern;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.Sensitivity;

import java.util.Date;

import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.story.recorder.R;

public class TodoEditor extends LinearLayout {

	/**
	 * Assigned by the two-argument constructor before init runs, and used to launch the speech
	 * recognizer.
	 */
	private Context mContext = null;
	
	private ViewSelectListener mClickListener;
	
	private boolean bCommandSearch = false;
	
	private ToggleButton toggleVoice;
	
	/**
	 * Optional event set through setSchedule; when it is null, getRecord leaves the collection id
	 * null.
	 */
	private CalendarEvent scheduleRecord;
	
	private EditText todoEdit;
	
	private LinearLayout layout;
	
	private boolean m_bConfirm = false;
	
	/**
	 * Delegates with null attributes, so init runs for both constructors.
	 */
	public TodoEditor(Context context) {
		
        this(context, null);
	}
	
	private void SaveToDO()	
	{
	}
	
	private void SearchToDO()
	{
		
	}
	
	private void startVoiceRecognitionActivity()
	{
	    // A free-form speech recognition request with a prompt, started through the context given
	    // to the constructor.
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Demo...");
	    mContext.startActivity(intent);
	}
	
	/**
	 * Recognition starts only when the toggle is checked after the click; unchecking starts
	 * nothing.
	 */
	private void voiceToggle() {
		 // Handle Toggle Button.
	    
		if(toggleVoice.isChecked())
		{
			startVoiceRecognitionActivity();
		}
	}
	
	public void Clear()
	{
		todoEdit.setText("");
	}
	   
	public boolean IsChanged()
	{
		return false;
	}
	
	/**
	 * Returns null when StringUtils.isEmpty reports the text empty, so callers must handle null
	 * before saving.
	 */
	public Appointment getRecord() 
	{
		String szSubject = todoEdit.getText().toString();  
		
		if(StringUtils.isEmpty(szSubject))
		{
			return null;
		}
		
		Appointment doc = new Appointment();
		
		doc.szCollectionId = scheduleRecord != null ? scheduleRecord.subject : null;
		
		doc.nType = ItemBridge.NONE;
		doc.nStyle = EventStyle.TIME_STYLE.ordinal();
		doc.szTimeZone = null;
		doc.nBusyStatus = FreeBusyStatus.BUSY_FREE.ordinal();
		doc.szOrganizerName = null;
		doc.szOrganizerEmail = null;
		// dtStamp is assigned inside the call, so the start date is derived from the same instant
		// as the stamp.
		doc.dtStart = DateUtil.truncateToDay(doc.dtStamp = new Date());
		// The chained assignment gives end and termination the same DateUtil.FUTURE_DATE value.
		doc.dtEnd = doc.dtTerminate = DateUtil.FUTURE_DATE;
		doc.nSensitivity = Sensitivity.NORMAL.ordinal();
		doc.nMeetingStatus = MeetingStatus.NOT_MEETING.ordinal();
		
		// A daily rule with a count of 1 and an until date of FUTURE_DATE.
		doc.mRecurrence = new RecurrenceRule();
		
		doc.mRecurrence.frequency = RecurrencePattern._DAILY.ordinal();
		doc.mRecurrence.count = 1;
		doc.mRecurrence.untilDate = DateUtil.FUTURE_DATE;
		
		
		doc.szSubject = szSubject;
		doc.szContent = null;
		
		doc.szLocation = null;
		doc.nLatitude = 0.0;
		doc.nLongitude = 0.0;
		
		// A new UID is drawn on each call, so two calls with the same text still give two distinct
		// records.
		doc.szUID = RestSyncClient.GetNewUID();
		
		doc.dtNext = doc.dtPrevious = doc.dtStamp;
		
		doc.nReserved = 0;
		
		return doc;
	}
	   
	public void init() {
	     
	      // The inflation must come before the findViewById calls below, which search the children
	      // it attaches to this layout.
	      LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      /* Attach a view hierarchy specified to our derived view type */
	      inflater.inflate(R.layout.with_todo_simple_edior, this, true);
	      

		layout = (LinearLayout) findViewById(R.id.layout);
	   
		todoEdit = (EditText) findViewById(R.id.textEdit);
		
		toggleVoice = (ToggleButton) findViewById(R.id.toggleVoice);
		toggleVoice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				voiceToggle();
			}
		});
		
		// The toggle's listener is set but the toggle is hidden, so it takes no taps until it is
		// made visible.
		toggleVoice.setVisibility(View.GONE);
	}



	public TodoEditor(Context mContext, AttributeSet attrs) {

		super(mContext, attrs);
		// mContext must be set before init, because the voice handler wired there reads it.
		this.mContext = mContext;
		init();
        }


	public void setClickListner(ViewSelectListener listener, boolean bConfirm)
	{
		mClickListener = listener;
		m_bConfirm = bConfirm;
	}
	

	/**
	 * Takes effect on the next getRecord call; null is accepted.
	 */
	public void setSchedule(CalendarEvent item)
	{
		scheduleRecord = item;	
	}
	
}
