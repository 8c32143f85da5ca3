/*
 * Shows one calendar event, taken from the shared CommonVariables.RestDataSync store, and offers
 * editing and deletion. Editing hands the event back through that store and starts ScheduleEditor
 * for a result. Deletion runs RestRequest to set up a CalendarSync, then sends the delete; sync
 * progress comes back through the mAfterDown handler, which shows and dismisses the wait dialog
 * and records whether the delete succeeded in m_nDataSync. resultMessage then either returns
 * RESULT_OK and finishes, or shows an error dialog.
 */
package net.velrirel.framework.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.RestSyncClient;
import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.Numbers;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.activesync.calendar.RecurrenceRule;
import app.service.contact.FolderType;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.controls.TitleTextView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ScheduleViewer extends AppCompatActivity {
	 
	private   TitleTextView subjectView;
	private   TitleTextView positionView;
	private   TitleTextView alarmView;
	private   TitleTextView statusView;
	private   TitleTextView memoView;
	/**
	 * Starts as SYNC_EXISTS and changes only when the handler sees a successful delete result;
	 * resultMessage reads it to choose between finishing and showing an error.
	 */
	private   SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	/**
	 * Lowered to noAccess by setActionCommand when the folder is the generic folder.
	 */
	private   int nAccessType = Numbers.fullAccess;											
	private   ProgressDialog waitDialog;	
	private   String m_szConferenceId;	
	private   CalendarEvent m_record;
	private   CalendarSync restSchedule;
	
    Handler mAfterDown = new Handler() {			
		@Override	
		public void handleMessage(Message msg ) {
			switch(msg.what) {
			// Code 0 and any negative code both close the wait dialog and report the outcome, so a
			// failed sync that never set SYNC_DELETE ends in the error dialog.
			case 0 :		
				waitDialog.dismiss();
				resultMessage( m_nDataSync );
				break;
			case 1: 
				waitDialog.show();
				break;
			case 2 :
		        int nType = msg.arg1;
		        // Only a delete result whose status is 1 (success) marks the delete as done.
		        if(nType == SyncAction.SYNC_DELETE.ordinal()
		        		&& ((SyncRecord)msg.obj).m_key.status == 1 ) {
		        	m_nDataSync = SyncAction.SYNC_DELETE;
				}	
				break;
			default :
				if(msg.what < 0 ) {
					waitDialog.dismiss();
					resultMessage( m_nDataSync );
				}	
				break;
			}
		}
	};

	
    private void ScheduleEditIntent() {
        // For a recurring event the user chooses in a dialog: the positive button sends EXCEPTION
        // true to the editor and the negative button sends false, but both open the editor.
        if( m_record.IsRecurrence() ) {
    		new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.confirm_title))
    		.setMessage(getString(R.string.MSG_RECURRENCE_UPDATE))
            .setPositiveButton(getString(R.string.confirm_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            final DialogInterface dialog, 
                            final int which) {
                            Intent intent = new Intent(ScheduleViewer.this, ScheduleEditor.class);
                            final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
                            // The record travels through the shared sync store rather than intent
                            // extras; the extras carry only the EXCEPTION flag, the folder id
                            // under "Inbox" and TYPE 1.
                            CommonVariables.RestDataSync.SetSyncRecord( FolderType.CALENDAR_FOLDER, SyncAction.SYNC_EXISTS,  m_record.copy() );
                            intent.putExtra("EXCEPTION", true);
                            intent.putExtra("Inbox", m_szConferenceId);
                            intent.putExtra("TYPE", 1);
        				    startActivityForResult(intent,0);
                        }
                    })
            .setNegativeButton(getString(R.string.cancel_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            final DialogInterface dialog, 
                            final int which) {
                            Intent intent = new Intent(ScheduleViewer.this, ScheduleEditor.class);
                            final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
                            CommonVariables.RestDataSync.SetSyncRecord( FolderType.CALENDAR_FOLDER, SyncAction.SYNC_EXISTS,  m_record.copy() );
                            intent.putExtra("EXCEPTION", false);
                            intent.putExtra("Inbox", m_szConferenceId);
                            intent.putExtra("TYPE", 1);
        				    startActivityForResult(intent,0);
                        }
                    })
    		.show();                    	
        }
        else {
            Intent intent = new Intent(ScheduleViewer.this, ScheduleEditor.class);
            final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
            CommonVariables.RestDataSync.SetSyncRecord( FolderType.CALENDAR_FOLDER, SyncAction.SYNC_EXISTS, m_record.copy() );
            intent.putExtra("EXCEPTION", false);
				intent.putExtra("Inbox", m_szConferenceId);
				intent.putExtra("TYPE", 1);
			    startActivityForResult(intent,0);      	
        }    	

    }
    
	private void displayRecord(CalendarEvent event)  { 
		subjectView = (TitleTextView)findViewById(R.id.subject);
		subjectView.setTitle(event.subject);
        // Start and end are printed on separate lines with CRLF in yyyy/MM/dd HH:mm form.
        String szContent = String.format("%s\r\n%s",
                DateUtil.formatDate( event.startTime,"yyyy/MM/dd HH:mm" ),	
                DateUtil.formatDate( event.endTime,"yyyy/MM/dd HH:mm" ) );
        if(event.IsRecurrence()) {    
            szContent += "\r\n";
        }	                  		
		subjectView.setContent( szContent );
		positionView = (TitleTextView)findViewById(R.id.position);
		positionView.setTitle(getString(R.string.POSITION_TITLE));
		// Location and memo rows are made visible only when their text is non-empty, while alarm
		// and status are always shown, even when no code description is found.
		if(!StringUtils.isEmpty(event.location)) {
			positionView.setVisibility(View.VISIBLE);
			positionView.setContent( event.location );
		}
		alarmView = (TitleTextView)findViewById(R.id.alarm);
	    alarmView.setTitle(getString(R.string.ALARM_TITLE));
		{
			alarmView.setVisibility(View.VISIBLE);
			alarmView.setContent(getCodeValue( ContactField.ALARM, event.reminderMinutes));
		}
		statusView = (TitleTextView)findViewById(R.id.status);
		statusView.setTitle(getString(R.string.STATUS_TITLE));
		{
			statusView.setVisibility(View.VISIBLE);
			statusView.setContent( getCodeValue(ContactField.BUSY, event.busyStatus ) );
		}
		memoView = (TitleTextView)findViewById(R.id.memo);
		memoView.setTitle(getString(R.string.MEMO_TITLE));
		if(!StringUtils.isEmpty(event.category)) {
			memoView.setVisibility(View.VISIBLE);
			memoView.setContent( event.category );
		}
	}
	
	private String getCodeValue(ContactField field, int nValue ) {
		// A new CodeTable is loaded for each call; the method returns null when the value has no
		// entry for that field.
		CodeTable table   = new CodeTable();
		table.GetRecords( this, field );
		PropertyEntry code = table.GetCodeRecord( nValue );
		return code != null ? code.szDescription : null;
	}
   
	private void resultMessage(SyncAction action) {
		// A delete result puts the record back into the shared store under SYNC_DELETE, so the
		// caller receiving RESULT_OK can tell what happened.
		if( action == SyncAction.SYNC_DELETE ) {	
    		final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
    		CommonVariables.RestDataSync.SetSyncRecord( FolderType.CALENDAR_FOLDER, SyncAction.SYNC_DELETE, m_record );
			this.setResult( RESULT_OK, null );
			finish();						
		}
		else {
    		// Any action other than SYNC_DELETE ends up here and shows the delete-failed message.
    		new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error_title))
            .setMessage( getString(R.string.MSG_DELETE_FAILED) )
            .setPositiveButton( getString(R.string.confirm_title), null)
            .show();        		
		}
	}
    
    private void scheduleDelete() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle( getString(R.string.confirm_title));
        alert.setMessage( getString(R.string.MSG_SCHEDULE_DELETE_QUSTION) );
        alert.setPositiveButton( getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
            public void onClick(
                    final DialogInterface dialog, 
                    final int which) {
                		// RestRequest must run first, because it creates restSchedule and sets its
                		// connect point, class and collection before DeleteRecord uses them.
                		RestRequest();
                		restSchedule.DeleteRecord( m_record );
            }
        });
        alert.setNegativeButton( getString(R.string.cancel_title), null );
        alert.show();
    }
   
    /* 공용 폴더이면 접근 유형을 바꾼다 */
    private void setActionCommand(CalendarEvent record) {
    	final GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
    	// An empty folder id skips the check, so access stays at fullAccess.
    	if(!StringUtils.isEmpty(m_szConferenceId) 
    			&& m_szConferenceId.compareTo(RestSyncClient.GetConferenceId( FolderType.GENERIC.ordinal(), 0L )) == 0) {
        	nAccessType = Numbers.noAccess;
    	}
    }
   
    /* 서버와 통신할 초기 설정 */
    public void RestRequest() {
    	  
		// Same setup as the list control's request, but it uses the default service name and sends
		// no sync; the caller issues the operation.
		restSchedule = new CalendarSync(mAfterDown );
		final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restSchedule.SetConnectPoint(application.GetServiceLoginInfo( CommonVariables.DEFAULT_SERVICENAME, true ) );
		if( StringUtils.isEmpty(m_szConferenceId) ) {
			m_szConferenceId  = restSchedule.GetFolderId(  FolderType.CALENDAR_FOLDER.ordinal(), "0" );
		}
		restSchedule.SetClassString( "Calendar" );
		restSchedule.SetCollectionId(m_szConferenceId);
    }

    public String SetRecurrenceRecord(RecurrenceRule rule) {
    	RecurrenceFormatter formatter = new RecurrenceFormatter(this.getApplicationContext());   	
    	return formatter.GetRecurrenceString(rule);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.with_schedule_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    // Not cancelable, so the user cannot dismiss the dialog while a sync is running; only the
	    // handler closes it.
	    waitDialog = new ProgressDialog(this);
	    waitDialog.setMessage( getString(R.string.MSG_PROGRESS_WAIT) );
	    waitDialog.setCancelable(false);
        final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
        m_szConferenceId = getIntent().getStringExtra("Inbox");
    	final GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();		
        // When the shared store has no calendar record, nothing is displayed and m_record stays
        // null.
        if( CommonVariables.RestDataSync.GetRecord( FolderType.CALENDAR_FOLDER) != null) { 		 
           final GlobalVelrirel appContext = (GlobalVelrirel) getApplicationContext();
           m_record = (CalendarEvent) CommonVariables.RestDataSync.GetRecord(FolderType.CALENDAR_FOLDER);	   
           displayRecord( m_record );
    	   setActionCommand( m_record );
        }
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Inflate the menu; this adds items to the action bar if it is present.
	  getMenuInflater().inflate(R.menu.save_menu, menu);
	  return true;  
	}	 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean bres = true;
		switch (item.getItemId()) {
		case R.id.save :
			// The save menu item opens the editor instead of saving here.
			ScheduleEditIntent();
			break;
		case android.R.id.home:
			scheduleDelete();
			break;
		default :
	        bres = super.onOptionsItemSelected(item);
	        break;
		}
		return bres;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		// A RESULT_OK with no data, while a calendar record is still in the store, is passed on to
		// the caller and this viewer closes.
		if (resultCode == RESULT_OK) {
			if (data == null) { 
				if ( CommonVariables.RestDataSync.GetRecord( FolderType.CALENDAR_FOLDER ) != null ) {
					this.setResult( RESULT_OK, null );
					finish();
				}
			}				
		}
		else {
	        // Any other result clears the whole shared sync store, not only the calendar entry.
	        CommonVariables.RestDataSync.Clear();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if (hasFocus) {
	    	final GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();	    	
	    	StringUtils.isEmpty(CommonVariables.m_szNickName);
	    }
	}
	
}
