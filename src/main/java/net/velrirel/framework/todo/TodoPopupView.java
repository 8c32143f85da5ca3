/*
 * Shows one linked item (contact, schedule, to-do, poll, location or presentation) in a popup and
 * turns the user's button choice into a stored and pushed to-do change. A caller builds the popup
 * through the layoutId constructor, which inflates the views, then calls setPreviewLoad for a
 * reply whose content is inline, or setContentLoad for an appointment whose linked file must be
 * downloaded first. Both load methods pick the item type, put the matching child view at index 0
 * of popupLayout, and set which buttons show. A download ends in transferHandler, which parses the
 * stored file and fills that child. Every button goes through Confirm with a SyncAction ordinal,
 * so the child at index 0 must match m_record.nType by then.
 */
package net.velrirel.framework.todo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.LoadRequest;
import app.util.Base64Codec;
import app.util.DateUtil;
import app.util.RequestType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.mail.activesync.attachment.Attachment;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import app.service.contact.FolderType;
import app.mail.activesync.Reply;
import ext.pim.vdata.core.DataElement;
import ext.pim.vdata.core.DataProperty;
import ext.pim.vdata.core.ParsedData;
import ext.pim.vdata.core.vcalendar.VCalendarFormatException;
import ext.pim.vdata.core.vcalendar.VCalendarReader;
import ext.pim.vdata.core.vcard.VCardFormatException;
import ext.pim.vdata.core.vcard.VCardReader;
import ext.pim.vdata.core.vtodo.VTodoFormatException;
import ext.pim.vdata.core.vtodo.VTodoReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.UserItemCommandLayout;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.media.MediaType;
import net.velrirel.framework.items.TaskItem;
import net.velrirel.framework.map.MapPreviewView;
import net.velrirel.framework.sync.CalendarSyncHandler;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.withnote.PresentationThumbnailView;
import net.velrirel.common.controls.FileDownloadDialog;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class TodoPopupView extends PopupAction {

	
	/**
	 * View references filled by init; the load methods and Confirm read them and assume init has
	 * already run.
	 */
	private LinearLayout headerLayout;
	private LinearLayout subjectLayout;
	private TextView titleText;
	private ImageView titleIcon;
	private Button confirmButton;
	private Button closeButton;
	private Button saveButton;
	private Button deleteButton;
	private LinearLayout menuLayout;
	/**
	 * Holds the item view at child 0, plus for polls a result view at child 1; Confirm,
	 * FileExecute and pickupClickListener cast these children by index.
	 */
	private FrameLayout popupLayout;
	private UserItemCommandLayout userLayout;
	/**
	 * The dialog of the latest download, replaced on each call; transferHandler ignores messages
	 * while it is null.
	 */
	private FileDownloadDialog transferDialog;
	
	/**
	 * Item class from the caller: 0 makes Confirm skip all storage, 2 picks the "Comment" folder
	 * and the default service name, and any other value picks "Message" and "WithTalk".
	 */
	private int nTodoType = 1;
	/**
	 * Copied from bConform by the load methods; Confirm deletes a stored to-do only while it is
	 * true.
	 */
	private boolean bTodoCompleteCheck = false;
	private boolean bCompleteEnable = false;
	/**
	 * The ordinal the close button sends to Confirm; it starts as SYNC_NONE and the load methods
	 * switch it to SYNC_EXISTS when neither confirm nor complete is allowed.
	 */
	private SyncAction nCloseSync = SyncAction.SYNC_NONE;
	/**
	 * Told the SyncAction ordinal after each Confirm, whether or not anything was stored.
	 */
	private ViewSelectListener mClickListener;
	/**
	 * Class name given to UrlBuilder.getDownloadUrl; setContentLoad sets it from nTodoType before
	 * any download URL is built.
	 */
	private String szClass = "WithTalk";
	
	@SuppressWarnings("unused")
	private void LinkTalk(){
	}
	
	@SuppressWarnings("unused")
	private void setLinkButton(int nType){
	}
	
	/**
	 * Opens ContactViewer for the record's organizer when the user row is tapped, and does nothing
	 * when there is no record or no organizer email.
	 */
	private void UserInformation(){
		Log.d("...........", String.format("GENERAL USER ContactViewer %d", 6));
		if (m_record != null) {
			if(!StringUtils.isEmpty(m_record.szOrganizerEmail)){
				GlobalVelrirel appContext = (GlobalVelrirel)mContext.getApplicationContext();
				Intent newIntent =new Intent(mContext, ContactViewer.class);
				newIntent.putExtra(GlobalVelrirel.actionBarTitleKey, m_record.szOrganizerName);
				// The contacts folder id comes from RestSyncClient.GetConferenceId with the
				// CONTACTS_FOLDER ordinal and 0L; the viewer looks the contact up by the organizer
				// email passed as "ID".
				newIntent.putExtra("Inbox", RestSyncClient.GetConferenceId(FolderType.CONTACTS_FOLDER.ordinal(), 0L));
				newIntent.putExtra("ID", m_record.szOrganizerEmail);
				mContext.startActivity(newIntent);
				Log.d("...........", String.format("GENERAL USER ContactViewer %d", 6));
			}
		}
	}
	
	/**
	 * The record this popup acts on; the load methods set it, and Confirm may replace it with the
	 * record the to-do editor returns.
	 */
	private Appointment  m_record;
	
	private MailMessage pushRecord;
	
    /**
     * Unlike the layoutId constructor, this one does not call init, so the view fields stay null
     * until init runs.
     */
    public TodoPopupView(Context context) {
        super(context);
        mContext = context;
        
    }
    
    public TodoPopupView(Context context, int layoutId) {
        super(context, layoutId);
        mContext = context;
        init();
    }
	
	/**
	 * Maps the item class to the first folder of the download path, for example 2 gives "Comment"
	 * and 1 or 0 give "Message".
	 */
	private String getTodoClass(int nType){		
		String szClass = "Message";
		if(nType == 2){
			szClass = "Comment";
		}
		
		return szClass;
	}
	
    /**
     * Inflates the popup and wires each control to Confirm with a fixed SyncAction ordinal; save,
     * delete and complete start hidden and only the load methods reveal them.
     */
    protected void init(){
    	
		LayoutInflater inflater = (LayoutInflater) 
		mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.with_todo_popup_layout, null, true);
		
		userLayout = (UserItemCommandLayout)view.findViewById(R.id.user_layout);
		userLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				UserInformation();
			}
		});
		
		headerLayout = (LinearLayout)view.findViewById(R.id.header_layout);
		subjectLayout = (LinearLayout)view.findViewById(R.id.subject_layout);
		
		LinearLayout previousLayout = (LinearLayout)view.findViewById(R.id.previous_layout);			
		
		titleText = (TextView)view.findViewById(R.id.subject_title);
		
		titleIcon = (ImageView)view.findViewById(R.id.menu_icon);
		titleIcon.setImageResource(R.drawable.icon_blue_todo);
		// Tapping the title icon confirms with SYNC_NONE, which stores nothing for an existing
		// to-do but still reaches the listener.
		titleIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Confirm(SyncAction.SYNC_NONE.ordinal());
			}
			
		});
		
		menuLayout = (LinearLayout)view.findViewById(R.id.menu_layout);
		
		saveButton = (Button)view.findViewById(R.id.save_button);
		
		saveButton.setText(mContext.getString(R.string.SAVE_BUTTON));
		saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Confirm(SyncAction.SYNC_RESERVED.ordinal());
			}
		});
		
		saveButton.setVisibility(View.GONE);
		
		deleteButton = (Button)view.findViewById(R.id.delete_button);
		
		deleteButton.setText(mContext.getString(R.string.DELETE_BUTTON));
		deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Confirm(SyncAction.SYNC_DELETE.ordinal());
			}
		});
		
		deleteButton.setVisibility(View.GONE);
		
		confirmButton = (Button)view.findViewById(R.id.confirm_button);
		
		confirmButton.setText(mContext.getString(R.string.COMPLETE_BUTTON));
		confirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Confirm(SyncAction.SYNC_UPDATE.ordinal());
			}
		});
		confirmButton.setVisibility(View.GONE);
		
		
		closeButton = (Button)view.findViewById(R.id.close_button);
		
		closeButton.setText(mContext.getString(R.string.CLOSE_BUTTON));
		closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// nCloseSync is read at click time, so a load method that changes it after init
				// still changes what close sends.
				Confirm(nCloseSync.ordinal());
			}
		
		});
		
		popupLayout = (FrameLayout)view.findViewById(R.id.popup_layout);			
		
		setContentView(view);
    }
    
    /**
     * Only the listener is kept; Confirm calls it with a null view and the chosen ordinal.
     */
    public void setClickListner(ViewSelectListener listener, boolean bRequestDismiss){
    	mClickListener = listener;
    }
    
	public Appointment GetRecord() {
		return m_record;
	} 	

	/**
	 * Applies the chosen action: for SYNC_RESERVED it first collects the child view's edits, then
	 * writes the to-do table and pushes the matching sync action, and finally notifies the
	 * listener.
	 */
	public void Confirm(int nType) {
		if(m_record != null){
			if(nType == SyncAction.SYNC_RESERVED.ordinal()){
				// The cast needs the child at index 0 to be the view a load method added for this
				// type; a ContactDetailView or ScheduleEditView saves its own data instead of
				// changing m_record.
				if(m_record.nType == ItemBridge.MIME_CONTACT){ // changed contact record
					ContactDetailView detailView = (ContactDetailView)popupLayout.getChildAt(0);
					detailView.localContactSave();
				}
				else if(m_record.nType == ItemBridge.MIME_CALENDAR){ // Changed Schedule Record
					ScheduleEditView scheduleView = (ScheduleEditView)popupLayout.getChildAt(0);
					scheduleView.localScheduleSave();
				}
				else if(m_record.nType == ItemBridge.MIME_POLL){ // Poll record: nothing to save
				}
				else if(m_record.nType == ItemBridge.MIME_LOCATION){ // Location record: nothing to save
				}
				else if(m_record.nType == ItemBridge.MIME_PRESENTATION){ // Presentation record: nothing to save
				}
				else if(m_record.nType == ItemBridge.MIME_PROPOSAL){ // Proposal record: nothing to save
				}       	        
				else{     
		        	TodoEditView todoView = (TodoEditView)popupLayout.getChildAt(0);
		        	
		        	if(todoView.IsChanged()){
		        		m_record = todoView.GetRecord();
		        	}	        	
				}									        	
			}
			
	        // A class of 0 leaves the table untouched, and a record without a UID is never stored.
	        if(nTodoType != 0){
		    	if(!StringUtils.isEmpty(m_record.szUID)){

		    		GlobalVelrirel appContext = (GlobalVelrirel)mContext.getApplicationContext();
		    		// The lookup matches on sync id and organize id; a result above zero is the
		    		// stored row id, used later as the delete key.
		    		long nExist = appContext.todoTable.IsExistToDo(m_record.szRecordSyncID, m_record.nOrganizeID);

		    		if(nExist > 0){

		    			// The end time is capped at DateUtil.LOADED_AT: a null end or one after it
		    			// is set to LOADED_AT, while an earlier end is kept.
		    			if((m_record.dtTerminate == null) || (m_record.dtTerminate.getTime() > DateUtil.LOADED_AT.getTime())){
		    				m_record.dtTerminate = DateUtil.LOADED_AT;
		    			}
		    			
		    			// Delete runs only in confirm mode; the row goes by its id string and the
		    			// push then carries SYNC_DELETE for the same record.
		    			if(bTodoCompleteCheck && nType == SyncAction.SYNC_DELETE.ordinal()){
		    				appContext.todoTable.deleteToDo(Long.toString(nExist));
		    				appContext.todoTable.ToDoPush(m_record, SyncAction.SYNC_DELETE);		    						    				
		    			}
		    			else if(nType == SyncAction.SYNC_UPDATE.ordinal()){
		    				appContext.todoTable.updateToDo(m_record);
		    				appContext.todoTable.ToDoPush(m_record, SyncAction.SYNC_UPDATE);		    						    				
		    			}	
		    			else if(nType == SyncAction.SYNC_RESERVED.ordinal()){
		    				m_record.nSyncType = SyncAction.SYNC_RESERVED;
		    				appContext.todoTable.updateToDo(m_record);
		    				appContext.todoTable.ToDoPush(m_record, SyncAction.SYNC_RESERVED);		    						    				
		    			}	
		    		}
		    		else{
		    			// A to-do not yet in the table is inserted and pushed as SYNC_CREATE
		    			// whatever ordinal was passed, close and SYNC_NONE included.
		    			appContext.todoTable.insertToDo(m_record);	
		    			appContext.todoTable.ToDoPush(m_record, SyncAction.SYNC_CREATE);		    			 
		    		}
		    	}
			}
		}

		// Reached even when m_record is null, so the listener always hears the ordinal.
		if(mClickListener != null)
			mClickListener.selectView(null, nType);
	}

	
	/**
	 * Switches a poll between the vote view at child 0 and the result view at child 1. When the
	 * vote view reports, the results are shown and fetched for the poll id in the link, with this
	 * listener passed on so the result view can switch back.
	 */
	ViewSelectListener pickupClickListener = new ViewSelectListener(){

		@Override
		public void selectView(View v, int position) {
			if(v instanceof PollVoteView){
				Log.d("............", String.format("FORMAT1 %s %s %s %s", m_record.m_key.serverId, m_record.szCollectionId, m_record.szLinkID, m_record.szUID));
				PollResultView resultView = (PollResultView)popupLayout.getChildAt(1);
				resultView.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
				Log.d("............", String.format("FORMAT2 %s %s %s %s", m_record.m_key.serverId, m_record.szCollectionId, m_record.szLinkID, m_record.szUID));
		       	String szPoll = getPollId(m_record.szLinkID);
				Log.d("............", String.format("FORMAT3 %s %s %s %s", m_record.m_key.serverId, m_record.szCollectionId, m_record.szLinkID, m_record.szUID));
				if(!StringUtils.isEmpty(szPoll)){
		        	resultView.RestRequest(szPoll, m_record.nOrganizeID, pickupClickListener);
				}		
			}
			else if(v instanceof PollResultView){
				PollVoteView voteView = (PollVoteView)popupLayout.getChildAt(0);
				voteView.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
			}
		}

	};
	
	/**
	 * Takes the fourth '/' segment when the split gives more than four parts, for example
	 * "/p/x/123/y" splits into "", "p", "x", "123", "y" and gives "123". A name with four parts or
	 * fewer gives null, and an empty name gives "".
	 */
	private String getPollId(String szName){
		if(StringUtils.isEmpty(szName))
			return "";
		String szPoll = null;
		
		String[] szArray = szName.split("/");
		
		if(szArray.length > 4){
			
			szPoll = szArray[3];
		}
		
    	Log.d(".............", String.format("POLL %d -> %s -> %s", szArray.length, szName, szPoll));
		
		return szPoll;
	}
	
	/**
	 * Shows a reply whose item data is inline in item.content, so nothing is downloaded. It
	 * returns true when a typed view was built and false when it falls back to the plain to-do
	 * editor.
	 */
	public boolean setPreviewLoad(Reply item, int nType, int nOrganizeID, boolean bConform, boolean bCompleteEnable){		
		Log.d("################", String.format("setContentLoad: %d %d", nType, 1));
		m_record = new Appointment();

		// m_record gets only the copied key, link id and type, so Confirm works on these fields
		// plus whatever an edit view hands back.
		m_record.m_key.copyFrom(item.m_key);
		m_record.szLinkID = item.linkId;
		m_record.nType = item.type;
		nTodoType = nType;
		
		GlobalVelrirel appContext = (GlobalVelrirel)mContext.getApplicationContext();		
		
    	// The link button is hidden, not removed, when the record carries no UID, so the layout
    	// keeps its space.
    	if(StringUtils.isBlank(m_record.szUID)){
    		userLayout.getLinkButton().setVisibility(View.INVISIBLE);
    	}
    	
		// With neither confirm nor complete allowed, close becomes the only action; it is
		// relabelled and reports SYNC_EXISTS.
		if(!bConform && !bCompleteEnable){
			closeButton.setText(mContext.getString(R.string.confirm_title));
			nCloseSync = SyncAction.SYNC_EXISTS;
		}

		Log.d("..............", String.format("TODO CHECK %s -> %d", bConform ? "true" : "false", m_record.nSyncType.ordinal()));
		bTodoCompleteCheck = bConform;
		this.bCompleteEnable = bCompleteEnable;
		
		// Confirm mode offers delete; otherwise the complete button shows only when
		// bCompleteEnable is set.
		if(bConform){
			deleteButton.setVisibility(View.VISIBLE);	
			confirmButton.setVisibility(View.GONE);		
		}
		else{
			deleteButton.setVisibility(View.GONE);	
			confirmButton.setVisibility(bCompleteEnable ? View.VISIBLE : View.GONE);		
		}
		Log.d("..............", String.format("MIME_CALENDAR CHECK %d", item.type));
		Log.d("..............", String.format("TODO CHECK %s", m_record.szLinkID));
		if(item.type == ItemBridge.MIME_CONTACT){
			// Save is offered only while the item's sync state ordinal is at most SYNC_EXISTS,
			// that is, before it has moved on to a later action.
			if(item.nSyncType.ordinal() > SyncAction.SYNC_EXISTS.ordinal()){
				saveButton.setVisibility(View.GONE);
			}
			else{
				saveButton.setVisibility(View.VISIBLE);
			}			
			userLayout.setVisibility(View.GONE);
			titleIcon.setImageResource(R.drawable.icon_blue_profile);
			titleText.setText(mContext.getString(R.string.FILE_SELECT_CONTACT));

			ContactDetailView detailView = new ContactDetailView(mContext);
			popupLayout.addView(detailView);

			// The inline vCard is parsed here; nOrganizeID above zero is passed to the contact
			// view as a flag.
			Contact curContact = getContentContact(item.content);
			detailView.displayContact(curContact, nOrganizeID > 0);
			return true;
		}
		else if(item.type == ItemBridge.MIME_CALENDAR){
			Log.d("..............", String.format("MIME_CALENDAR CHECK %d", 1));
			if(item.nSyncType.ordinal() > SyncAction.SYNC_EXISTS.ordinal()){
				saveButton.setVisibility(View.GONE);
			}
			else{
				saveButton.setVisibility(View.VISIBLE);	
			}
			Log.d("..............", String.format("MIME_CALENDAR CHECK %d", 2));
			userLayout.setVisibility(View.GONE);
			setLinkButton(nType);
			Log.d("..............", String.format("MIME_CALENDAR CHECK %d", 3));
			titleIcon.setImageResource(R.drawable.icon_blue_audio);
			titleText.setText(mContext.getString(R.string.FILE_SELECT_SCHEDULE));
			Log.d("..............", String.format("MIME_CALENDAR CHECK %d", 4));
			ScheduleEditView scheduleView = new ScheduleEditView(mContext);
			popupLayout.addView(scheduleView);
			
			Log.d("..............", String.format("MIME_CALENDAR CHECK %d", 5));
			// The inline calendar text is parsed into a CalendarEvent before it is shown.
			CalendarEvent curSchedule = getContentSchedule(item.content);
			Log.d("..............", String.format("MIME_CALENDAR CHECK %d", 5));
			scheduleView.displaySchedule(curSchedule);
			return true;
		}
		else if(item.type == ItemBridge.MIME_TODO){
			saveButton.setVisibility(View.VISIBLE);
			userLayout.setVisibility(View.GONE);
			setLinkButton(nType);
			titleIcon.setImageResource(R.drawable.icon_blue_pdf);
			titleText.setText(mContext.getString(R.string.FILE_SELECT_TODO));
			
			TodoEditView todoView = new TodoEditView(mContext);
			popupLayout.addView(todoView);
			// The inline to-do text is parsed into an Appointment, which is null when the content
			// is empty.
			Appointment curToDo = getContentTask(item.content);
			todoView.displayRecord(curToDo);
			return true;
		}
		else if(item.type == ItemBridge.MIME_POLL){
			userLayout.setVisibility(View.GONE);
			setLinkButton(nType);
			titleIcon.setImageResource(R.drawable.icon_blue_video);
			titleText.setText(mContext.getString(R.string.FILE_SELECT_POLL));

			PollVoteView voteView = new PollVoteView(mContext);
			popupLayout.addView(voteView);
			
			PollResultView resultView = new PollResultView(mContext);
			resultView.setVisibility(View.GONE);
			
			popupLayout.addView(resultView);
			
			// The poll id comes from the link path, and the vote request is sent only when one is
			// found.
			String szPoll = getPollId(item.linkId);

			Log.d("............", String.format("FORMAT %s %s %s %s", m_record.m_key.serverId, m_record.szCollectionId, m_record.szLinkID, m_record.szUID));
			if(!StringUtils.isEmpty(szPoll)){	        	
				voteView.RestRequest(szPoll, nOrganizeID, pickupClickListener);
			}
			return true;
		}
		else if(item.type == ItemBridge.MIME_LOCATION){
			userLayout.setVisibility(View.GONE);
			setLinkButton(nType);
			titleIcon.setImageResource(R.drawable.icon_blue_image);
			titleText.setText(mContext.getString(R.string.FILE_SELECT_LOCATE));
			
			// The map view is added without data; this method gives it nothing to show.
			MapPreviewView mapView = new MapPreviewView(mContext);
			popupLayout.addView(mapView);
			return true;
		}
		// Fallback for types not handled above: the bare m_record built from the reply goes into a
		// to-do editor, and false is returned.
		userLayout.setVisibility(View.GONE);
		titleIcon.setImageResource(R.drawable.icon_blue_pdf);
		titleText.setText(mContext.getString(R.string.FILE_SELECT_TODO));
		
		TodoEditView todoView = new TodoEditView(mContext);
		todoView.displayRecord(m_record);

		popupLayout.addView(todoView);

		return false;
	}	

	/**
	 * Shows a stored appointment. Without a link it opens the to-do editor and returns false; with
	 * a link it adds an empty typed view and downloads the linked file to fill it later. It
	 * returns true otherwise.
	 */
	public boolean setContentLoad(Appointment item, int nType, boolean bConform, boolean bCompleteEnable){		
		Log.d("################", String.format("setContentLoad: %s (%s) %s %s", item.m_key.serverId, item.m_key.parentId, item.szUID, item.szLinkID));
		Log.d("################", String.format("setContentLoad..: %d %d", nType, 1));

		// Confirm and FileExecute work on this clone, and the view set-up below reads item.
		m_record = item.Clone();
		nTodoType = nType;
		// The class chosen here goes into the download URL built further down, so it must be set
		// before that call.
		szClass = nTodoType == 2 ? CommonVariables.DEFAULT_SERVICENAME : "WithTalk";
		
		GlobalVelrirel appContext = (GlobalVelrirel)mContext.getApplicationContext();		
		
		boolean bViewContact = false;
		// The organizer row may show only when the organizer email is present and differs from the
		// local nickname.
		if (!StringUtils.isEmpty(item.szOrganizerEmail) && !(StringUtils.isEqualOrBothEmpty(item.szOrganizerEmail, CommonVariables.m_szNickName)))
			bViewContact = true;
		
    	if(StringUtils.isBlank(m_record.szUID)){
    		userLayout.getLinkButton().setVisibility(View.INVISIBLE);
    	}
		
	    
		if(!bConform && !bCompleteEnable){
			closeButton.setText(mContext.getString(R.string.confirm_title));
			nCloseSync = SyncAction.SYNC_EXISTS;
		}
    				
		Log.d("..............", String.format("TODO CHECK.. %s -> %d", bConform ? "true" : "false", m_record.nSyncType.ordinal()));
			
		bTodoCompleteCheck = bConform;
		this.bCompleteEnable = bCompleteEnable;
		
		Log.d("..............", String.format("MIME_CALENDAR CHECK %d", item.nType));
		Log.d("..............", String.format("TODO CHECK [%s]", item.szLinkID));
		
		if(bConform){
			deleteButton.setVisibility(View.VISIBLE);	
			confirmButton.setVisibility(View.GONE);		
		}
		else{
			deleteButton.setVisibility(View.GONE);	
			confirmButton.setVisibility(bCompleteEnable ? View.VISIBLE : View.GONE);		
		}
			
		Log.d("..............", String.format("TODO CHECK %s", item.szLinkID));

		// With no link there is nothing to download: the appointment itself goes to the editor and
		// false is returned.
		if(StringUtils.isEmpty(item.szLinkID)){						
			saveButton.setVisibility(View.VISIBLE);
			userLayout.setVisibility(bViewContact ? View.VISIBLE : View.GONE);
			titleIcon.setImageResource(R.drawable.icon_blue_pdf);
			titleText.setText(mContext.getString(R.string.FILE_SELECT_TODO));
			
			TodoEditView todoView = new TodoEditView(mContext);
			todoView.displayRecord(item);

			popupLayout.addView(todoView);

			return false;
		}
		else{

			Log.d("..............", String.format("TODO CHECK TYPE %d", item.nType));
			// A contact link skips organizer set-up, since its branch below hides the user row.
			if(item.nType == ItemBridge.MIME_CONTACT){						
			}
			else{
				String szFullName = item.szOrganizerName;
				String szEmail = item.szOrganizerEmail;
				
				GlobalVelrirel velrirel = (GlobalVelrirel)mContext.getApplicationContext();				
				// The friends table gives the sample value for this email; the same value goes
				// into the photo URL and the load request.
				int nSample = velrirel.friendsTable.selectImageSync(szEmail);

				String szFolder = "Friends";		
				String szUrl = UrlBuilder.getPhotoUrl(szEmail, nSample, szFolder, item.nOrganizeID > 0, mContext);
				// The local photo path keeps the email as a single segment, for example "a/b@x"
				// becomes "Photo/a_b@x".
				String targetFileName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", getPathSegment(szEmail)));
				
				// Loads the organizer photo into the user row, using R.drawable.user as the
				// fallback image.
				LoadRequest loadRequest = new LoadRequest(szUrl, 
										targetFileName, 
										nSample,
										null, 
										mContext, 
										R.drawable.user,
										true);	        

				TaskItem userItem = new TaskItem(
								szFullName, 
								szEmail,
								loadRequest);	
				
				Log.d("---------------", String.format("..UserItemInsert FULLNAME EXIST %s -> %s -> %d", szFullName, szEmail, nSample));
				userLayout.setObject(userItem);
			}			

			// A presentation link is rewritten to its thumbnail image name; other links pass
			// through unchanged.
			String szName = getLinkId(item.szLinkID);
			Log.d("..............", String.format("TODO FILENAME %s ......", szName));

			// An empty name gives a null URL, and fileDownload then returns without downloading.
			String szUrl = StringUtils.isEmpty(szName) ? null : UrlBuilder.getDownloadUrl(szName, mContext, szClass, item.nOrganizeID > 0);	
			Log.d(".............", String.format("URL %d %s %s %s -> %s -> %s", item.nType, item.szRecordSyncID, item.m_key.serverId, item.szUID, item.szLinkID, szUrl));
			
			// Each typed branch below adds an empty view at child 0; FileExecute fills it once the
			// download ends.
			if(item.nType == ItemBridge.MIME_CONTACT){
				if(m_record.nSyncType.ordinal() > SyncAction.SYNC_EXISTS.ordinal()){
					saveButton.setVisibility(View.GONE);
				}
				else{
					saveButton.setVisibility(View.VISIBLE);
				}			
				userLayout.setVisibility(View.GONE);
				titleIcon.setImageResource(R.drawable.icon_blue_profile);
				titleText.setText(mContext.getString(R.string.FILE_SELECT_CONTACT));
				
				ContactDetailView detailView = new ContactDetailView(mContext);
				popupLayout.addView(detailView);
			}
			else if(item.nType == ItemBridge.MIME_CALENDAR){						
				if(m_record.nSyncType.ordinal() > SyncAction.SYNC_EXISTS.ordinal()){
					saveButton.setVisibility(View.GONE);
				}
				else{
					saveButton.setVisibility(View.VISIBLE);
				}			
				
				userLayout.setVisibility(bViewContact ? View.VISIBLE : View.GONE);
				setLinkButton(nType);
				titleIcon.setImageResource(R.drawable.icon_blue_audio);
				titleText.setText(mContext.getString(R.string.FILE_SELECT_SCHEDULE));

				ScheduleEditView scheduleView = new ScheduleEditView(mContext);
				popupLayout.addView(scheduleView);
			}
			else if(item.nType == ItemBridge.MIME_TODO){
				saveButton.setVisibility(View.VISIBLE);
				userLayout.setVisibility(bViewContact ? View.VISIBLE : View.GONE);
				setLinkButton(nType);
				titleIcon.setImageResource(R.drawable.icon_blue_pdf);
				titleText.setText(mContext.getString(R.string.FILE_SELECT_TODO));

				TodoEditView todoView = new TodoEditView(mContext);
				popupLayout.addView(todoView);
			}
			else if(item.nType == ItemBridge.MIME_POLL){
				userLayout.setVisibility(bViewContact ? View.VISIBLE : View.GONE);
				setLinkButton(nType);
				titleIcon.setImageResource(R.drawable.icon_blue_video);
				titleText.setText(mContext.getString(R.string.FILE_SELECT_POLL));

				PollVoteView voteView = new PollVoteView(mContext);
				popupLayout.addView(voteView);
				
				PollResultView resultView = new PollResultView(mContext);
				resultView.setVisibility(View.GONE);
				
				popupLayout.addView(resultView);
				
				String szPoll = getPollId(item.szLinkID);

				Log.d("............", String.format("FORMAT %s %s %s %s", m_record.m_key.serverId, m_record.szCollectionId, m_record.szLinkID, m_record.szUID));
				if(!StringUtils.isEmpty(szPoll)){	        	
						voteView.RestRequest(szPoll, item.nOrganizeID, pickupClickListener);
				}
				return true;
			}
			else if(item.nType == ItemBridge.MIME_LOCATION){
				userLayout.setVisibility(bViewContact ? View.VISIBLE : View.GONE);
				setLinkButton(nType);
				titleIcon.setImageResource(R.drawable.icon_blue_image);
				titleText.setText(mContext.getString(R.string.FILE_SELECT_LOCATE));

				MapPreviewView mapView = new MapPreviewView(mContext);
				popupLayout.addView(mapView);
			}
			else if(item.nType == ItemBridge.MIME_PRESENTATION){
				userLayout.setVisibility(bViewContact ? View.VISIBLE : View.GONE);
				setLinkButton(nType);
				titleIcon.setImageResource(R.drawable.icon_blue_presentation);
				titleText.setText(mContext.getString(R.string.FILE_PRESENTATION));

				PresentationThumbnailView presentationView = new PresentationThumbnailView(mContext);
				popupLayout.addView(presentationView);
			}
			else{
				saveButton.setVisibility(View.VISIBLE);
				userLayout.setVisibility(View.GONE);
				titleIcon.setImageResource(R.drawable.icon_blue_pdf);
				titleText.setText(mContext.getString(R.string.FILE_SELECT_ETC));
				
				TodoEditView todoView = new TodoEditView(mContext);
				todoView.displayRecord(item);

				popupLayout.addView(todoView);
				return true;
			}
			
			// Reached only for contact, calendar, to-do, location and presentation links.
			fileDownload(szUrl, item.szCollectionId);
		}		
		
		return true;
	}	
	
	/**
	 * Called after a successful download, with the dialog's source URL value as the name. It
	 * parses the stored file by m_record.nType and fills the child view at index 0, and a null
	 * parse result leaves that view as it was.
	 */
	private void FileExecute(String szFilename){
		Log.d("............", String.format(".....FILENAME FileExecute.... %d -> %s", m_record.nType, szFilename));
		if(m_record.nType == ItemBridge.MIME_CONTACT){
        	ContactDetailView detailView = (ContactDetailView)popupLayout.getChildAt(0);
	        	Contact curContact = getFileXmlContact(szFilename);
	        	if(curContact != null){
	        		detailView.displayContact(curContact, m_record.nOrganizeID > 0);
	        	}		
		}
		else if(m_record.nType == ItemBridge.MIME_CALENDAR){
			ScheduleEditView scheduleView = (ScheduleEditView)popupLayout.getChildAt(0);
			CalendarEvent curSchedule = getFileXmlSchedule(szFilename);
			if(curSchedule != null)
				scheduleView.displaySchedule(curSchedule);
		}
		else if(m_record.nType == ItemBridge.MIME_TODO){
			TodoEditView todoView = (TodoEditView)popupLayout.getChildAt(0);
			
			Appointment curToDo = getFileXmlTask(szFilename);

			if(curToDo != null)
				todoView.displayRecord(curToDo);
		}
		else if(m_record.nType == ItemBridge.MIME_POLL){
			PollVoteView pollView = (PollVoteView)popupLayout.getChildAt(0);
		}
		else if(m_record.nType == ItemBridge.MIME_LOCATION){
			// The map view draws from the record and class, not from the downloaded file.
			MapPreviewView mapView = (MapPreviewView)popupLayout.getChildAt(0);
			mapView.displayRecord(m_record, nTodoType);
		}
		else if(m_record.nType == ItemBridge.MIME_PRESENTATION){
			// The media type comes from the file name's extension and tells the thumbnail view how
			// to show the record.
			MediaType nType = DocumentUrlBuilder.GetMediaType(szFilename);
			PresentationThumbnailView presentationView = (PresentationThumbnailView)popupLayout.getChildAt(0);
			presentationView.displayRecord(m_record, nTodoType, nType);
		}
	}
	
	/**
	 * Turns a download URL into a local target and starts the transfer. The "filename" query
	 * parameter is base64-decoded and stored under "<class folder>/<collection or 0>/<flattened
	 * name>".
	 */
	private void fileDownload(String szUrl, String szCollectionId){	
		Log.d("..........", String.format("URL %s", szUrl));
		
		if(StringUtils.isEmpty(szUrl))
			return;
		
		Uri uri = Uri.parse(szUrl);
		String szFilename = uri.getQueryParameter("filename");		
		
		Log.d("..........", String.format("URL %s", szUrl));
		Log.d("..........", String.format("FILENAME EXTRACT %s", szFilename));
		Attachment curAttach = new Attachment();
		curAttach.fileName = getDecodeMessage(szFilename);
		curAttach.contentId = curAttach.fileName;
		Log.d("..........", String.format("FILENAME EXTRACT %s", curAttach.fileName));
		String szRootName = DocumentUrlBuilder.getPathFilename(curAttach.fileName);
		
		// A missing collection id becomes folder "0"; slashes in a collection id are flattened so
		// it stays one folder level.
		String filePath = String.format("%s/%s", getTodoClass(nTodoType), StringUtils.isEmpty(szCollectionId) ? "0" : getPathSegment(szCollectionId));
		// The folder is handed to CommonVariables.setStorageDirecotory before any file path inside
		// it is used.
		CommonVariables.setStorageDirecotory(filePath);        	
		String szStorageFilename = String.format("%s/%s", filePath, getPathSegment(DocumentUrlBuilder.getFilename(szRootName)));
		Log.d("..........", String.format("FILENAME %s", szStorageFilename));
		// This is the first '.' in the whole relative path, not only in the file name. For
		// "Message/C1/report.pdf" the job id becomes "Message/C1/report/pdf"; a path with no dot
		// after its first character starts no download.
		int nIDX = szStorageFilename.indexOf('.');
		if(nIDX > 0){
		   
		    curAttach.fileName = String.format("%s/%s", szStorageFilename.substring(0, nIDX), szStorageFilename.substring(nIDX + 1));
    		Log.d("..........", String.format("..FILENAME EXTRACT %s", curAttach.fileName));
		    fileDownload(curAttach.fileName, szUrl, GlobalVelrirel.getStorageFilename(szStorageFilename));
		}
	}
	

	/**
	 * Opens a new progress dialog for each download; it can be left only through its Cancel
	 * button. The callback is set before the download starts so that transferHandler gets the
	 * result.
	 */
	private void fileDownload(String jobId, String szUrl, String downloadPath) {
		transferDialog = new FileDownloadDialog(mContext);        	    	        
		transferDialog.setMessage("Downloading...");
		transferDialog.setIndeterminate(false);
		transferDialog.setProgressStyle(FileDownloadDialog.STYLE_HORIZONTAL);
		transferDialog.setProgress(0);
		transferDialog.setCancelable(false);
		transferDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				transferDialog.dismiss();	}
		});

		transferDialog.show();
		transferDialog.setCallback(transferHandler);	
		transferDialog.download(jobId, szUrl, downloadPath, false);

	}	

	/**
	 * Makes a name safe as one path segment: '/' and '\' become '_', and a bare "." or ".."
	 * becomes "_" or "__". For example "../x" becomes ".._x", and null stays null.
	 */
	private static String getPathSegment(String szName){
		if(szName == null)
			return null;
		String szSegment = szName.replace('/', '_').replace('\\', '_');
		if(".".equals(szSegment) || "..".equals(szSegment))
			szSegment = szSegment.replace('.', '_');
		return szSegment;
	}

	/**
	 * Base64-decodes a name into text with the platform default charset; empty input or a decode
	 * error gives "".
	 */
	private String getDecodeMessage(String szName){
		String szFilename = "";
		if(!StringUtils.isEmpty(szName)){
			try {
				byte[] curByte = Base64Codec.decode(szName);				
				szFilename = new String(curByte);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return szFilename;
	}
	
	/**
	 * For a ".pad" name (case-insensitive) of media type VPRESENTATION, gives the matching
	 * thumbnail name, for example "dir/deck.pad" becomes "dir/vnote.deck.jpg" and "deck.pad"
	 * becomes "deck.jpg". Every other name is returned unchanged.
	 */
	private String getLinkId(String szName){
		String szFilename = szName;		

		int nIDX = szName.lastIndexOf('.');
		if(nIDX > 0){
    		    		    		
    		String szExt = szName.substring(nIDX + 1).toUpperCase();
    		if(szExt.compareTo("PAD") == 0){
    			MediaType nMedia = DocumentUrlBuilder.GetMediaType(szName);
				if(nMedia  == MediaType.VPRESENTATION){
		    		int nSlash = szName.lastIndexOf('/');  
		    		if(nSlash > 0)
		    			szFilename = String.format("%s/vnote.%s.jpg", szName.substring(0, nSlash), szName.substring(nSlash + 1, nIDX));
		    		else
		    			szFilename = String.format("%s.jpg", szName.substring(0, nIDX));
    			}
    		}						
		}	
		
		return szFilename;
	}
	
	/**
	 * Reads the stored copy of a file as UTF-8 and adds "\n" after each line. It returns null when
	 * the file is missing or cannot be opened, and after a read error it returns the text read so
	 * far.
	 */
	private String getContentString(String szName){
		String szContent = "";
		String szFilename = GlobalVelrirel.getStorageFilename(DocumentUrlBuilder.getPathFilename(szName));
		File curFile = new File(szFilename);
    				
		if(!curFile.exists())
			return null;

		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(new FileInputStream(szFilename), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
    	
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer curBuffer = new StringBuffer();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				curBuffer.append(line + "\n");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		szContent = curBuffer.toString();
		return szContent;    	
	}
	
	/**
	 * Builds an Appointment from to-do text. Start is preset to LOADED_AT and end and terminate to
	 * FUTURE_DATE, so absent properties keep those values; a later property of the same name
	 * overwrites an earlier one, and empty content gives null.
	 */
	private Appointment getContentTask(String szContent){
		if(StringUtils.isEmpty(szContent))
			return null;
		
		Appointment curSchedule = new Appointment(); 
		curSchedule.dtStart = DateUtil.LOADED_AT;
		curSchedule.dtEnd = DateUtil.FUTURE_DATE;
		curSchedule.dtTerminate = DateUtil.FUTURE_DATE;
		
		VTodoReader parser= new VTodoReader();
		ParsedData vcard = new ParsedData();
		
		// A format error is only printed; whatever the parser filled in is still read below.
		try {
			parser.parse(szContent, "UTF-8", vcard);
		} catch (VTodoFormatException e1) {
			e1.printStackTrace();
		}
		
		Iterator<DataElement> vcardIterator = vcard.elements.iterator();
		while(vcardIterator.hasNext()) { // parses zero or more elements
			DataElement vcardElement = vcardIterator.next();
			Iterator<DataProperty> propertiesIterator = vcardElement.properties.iterator();
			while(propertiesIterator.hasNext()){ // parses zero or more properties
				DataProperty property = propertiesIterator.next();
				
				Log.d("..........", String.format("PROPERTY %s -> %s", property.name, property.value));
				if("DTSTART".equals(property.name)){
					// Dates must match yyyyMMdd'T'HHmmss'Z'; the value DateUtil.parseDate gives is
					// stored unchanged.
					curSchedule.dtStart = DateUtil.parseDate(property.value, "yyyyMMdd'T'HHmmss'Z'");
				}
				else if("DTEND".equals(property.name)){
					curSchedule.dtEnd = DateUtil.parseDate(property.value, "yyyyMMdd'T'HHmmss'Z'");
				}
				else if("DUE".equals(property.name)){
				}
				else if("COMPLETED".equals(property.name)){
				}
				else if("RRULE".equals(property.name)){
					curSchedule.m_szRule = property.value;
				}
				else if("STATUS".equals(property.name)){
					// STATUS is read as a plain integer with Integer.parseInt, so a non-numeric
					// value throws NumberFormatException out of this method.
					curSchedule.nBusyStatus = Integer.parseInt(property.value);
				}
				else if("LOCATION".equals(property.name)){
					curSchedule.szLocation = property.value;
				}
				else if("SUMMARY".equals(property.name)){
					curSchedule.szSubject = property.value;
				}
				else if("DESCRIPTION".equals(property.name)){
					curSchedule.szContent = property.value;
				}
				else if("UID".equals(property.name)){
					curSchedule.szUID = property.value;
				}				
			}			
		}
		
		return curSchedule;
	}
	
	/**
	 * Builds a Contact from vCard text: TEL and EMAIL values are each added as a new PhoneEntry,
	 * so repeats add entries, while single-valued fields keep the last value seen. Empty content
	 * gives null.
	 */
	private Contact getContentContact(String szContent){
		if(StringUtils.isEmpty(szContent))
			return null;
		
		Contact curContact = new Contact();
		VCardReader parser= new VCardReader();
		ParsedData vcard = new ParsedData();
		
		try {
			parser.parse(szContent, "UTF-8", vcard);
		} catch (VCardFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		Iterator<DataElement> vcardIterator = vcard.elements.iterator();
		while(vcardIterator.hasNext()) { // parses zero or more vCards
			DataElement vcardElement = vcardIterator.next();
			Iterator<DataProperty> propertiesIterator = vcardElement.properties.iterator();
			while(propertiesIterator.hasNext()){ // parses zero or more properties
				DataProperty property = propertiesIterator.next();
				
				if("FN".equals(property.name)){
					curContact.fullName = property.value;
				}
				else if("TITLE".equals(property.name)){
					curContact.jobTitle = property.value;
				}
				else if("TEL".equals(property.name)){
					PhoneEntry curPhone = new PhoneEntry();
					curPhone.value = property.value;
					
					curContact.phones.add(curPhone);
				}
				else if("EMAIL".equals(property.name)){
					PhoneEntry curPhone = new PhoneEntry();
					curPhone.value = property.value;
					
					curContact.emails.add(curPhone);
				}
				else if("NOTE".equals(property.name)){
					curContact.note = property.value;
				}
				else if("URL".equals(property.name)){
					curContact.webPage = property.value;
				}
				else if("ROLE".equals(property.name)){
					curContact.role = property.value;
				}
				else if("NAME".equals(property.name)){
					curContact.displayName = property.value;
				}
				else if("NICKNAME".equals(property.name)){
					curContact.nickName = property.value;
				}
				else if("LOGO".equals(property.name)){
					// Spaces are removed from the LOGO value before it is stored as the photo.
					curContact.photo = property.value.replace(" ", "");
				}
				else if("BDAY".equals(property.name)){					
				}
			}
		}

		return curContact;
	}
	
	/**
	 * Builds a CalendarEvent from calendar text; unlike the to-do parser it presets no dates, so
	 * absent times stay at the CalendarEvent defaults, and empty content gives null.
	 */
	private CalendarEvent getContentSchedule(String szContent){
		if(StringUtils.isEmpty(szContent))
			return null;

		Log.d("..........", String.format("getContentSchedule :::: [%s]", szContent));
		
		CalendarEvent curSchedule = new CalendarEvent(); 
		
		VCalendarReader parser= new VCalendarReader();
		ParsedData vcard = new ParsedData();
		Log.d("..........", String.format("getContentSchedule :::: [%d]", 1));
		try {
			parser.parse(szContent, "UTF-8", vcard);
		} catch (VCalendarFormatException e1) {
			e1.printStackTrace();
			Log.d("...........", String.format("TODO Errod -> %s",  e1.getMessage()));
		}
		Log.d("..........", String.format("getContentSchedule :::: [%d]", 2));
		Iterator<DataElement> vcardIterator = vcard.elements.iterator();
		while(vcardIterator.hasNext()) { // parses zero or more elements
			DataElement vcardElement = vcardIterator.next();
			Iterator<DataProperty> propertiesIterator = vcardElement.properties.iterator();
			while(propertiesIterator.hasNext()){ // parses zero or more properties
				DataProperty property = propertiesIterator.next();
								
				Log.d("..........", String.format("PROPERTY %s -> %s", property.name, property.value));
				if("DTSTART".equals(property.name)){
					curSchedule.startTime = DateUtil.parseDate(property.value, "yyyyMMdd'T'HHmmss'Z'");
				}
				else if("DTEND".equals(property.name)){
					curSchedule.endTime = DateUtil.parseDate(property.value, "yyyyMMdd'T'HHmmss'Z'");
				}
				else if("DUE".equals(property.name)){
				}
				else if("COMPLETED".equals(property.name)){
				}
				else if("RRULE".equals(property.name)){
					curSchedule.url = property.value;
				}
				else if("STATUS".equals(property.name)){
					// As with to-dos, STATUS must be numeric, or Integer.parseInt throws.
					curSchedule.busyStatus = Integer.parseInt(property.value);
				}
				else if("LOCATION".equals(property.name)){
					curSchedule.location = property.value;
				}
				else if("SUMMARY".equals(property.name)){
					curSchedule.subject = property.value;
				}
				else if("DESCRIPTION".equals(property.name)){
					curSchedule.category = property.value;
				}
				else if("UID".equals(property.name)){
					curSchedule.uid = property.value;
				}				
			}			
		}
		
		return curSchedule;
	}	
	
	private Contact getFileToContact(String szName){
		return getContentContact(getContentString(szName));
	}
	
	private CalendarEvent getFileToSchedule(String szName){
		return getContentSchedule(getContentString(szName));
	}
	
	private Appointment getFileToTask(String szName){
		return getContentTask(getContentString(szName));
	}	

	/**
	 * The text is read only to check that the file exists and is not empty; the calendar sync
	 * client then parses the file itself, and the first record is returned. An empty result gives
	 * a new blank Appointment, not null.
	 */
	private Appointment getFileXmlTask(String szName){
		String szContent = getContentString(szName);
		
		if(StringUtils.isEmpty(szContent)){
			return null;
		}
		
		String szFilename = GlobalVelrirel.getStorageFilename(DocumentUrlBuilder.getPathFilename(szName));	
		Appointment curRecord = new Appointment();
		RestSyncClient client = new CalendarSyncHandler();
		client.FileReader(szFilename, RequestType.FETCH_RECORDS);
		
		ArrayList<SyncRecord> itemList = client.GetRequestArray();
		int nSize = itemList.size();
		if(nSize > 0){
			curRecord = (Appointment)itemList.get(0);				
		}
				
		return curRecord;

	}
	
	/**
	 * Same pattern for schedules: a missing or empty file gives null, and a parsed file with no
	 * records gives a blank CalendarEvent.
	 */
	private CalendarEvent getFileXmlSchedule(String szName){
		String szContent = getContentString(szName);
		
		if(StringUtils.isEmpty(szContent)){
			return null;
		}
		
		String szFilename = GlobalVelrirel.getStorageFilename(DocumentUrlBuilder.getPathFilename(szName));	
		CalendarEvent curRecord = new CalendarEvent();
		RestSyncClient client = new CalendarSync();
		client.FileReader(szFilename, RequestType.FETCH_RECORDS);
		
		ArrayList<SyncRecord> itemList = client.GetRequestArray();
		int nSize = itemList.size();
		if(nSize > 0){
			curRecord = (CalendarEvent)itemList.get(0);				
		}
				
		return curRecord;

	}
	
	/**
	 * Same pattern for contacts, parsed through the contacts sync client; only the first record
	 * found is used.
	 */
	private Contact getFileXmlContact(String szName){
		String szContent = getContentString(szName);
		
		Log.d(".............", String.format("NAME RECORD-> %s", szContent));
		if(StringUtils.isEmpty(szContent)){
			return null;
		}
		
		String szFilename = GlobalVelrirel.getStorageFilename(DocumentUrlBuilder.getPathFilename(szName));	
		Contact curRecord = new Contact();
		RestSyncClient client = new ContactsSyncer();
		client.FileReader(szFilename, RequestType.FETCH_RECORDS);
		
		ArrayList<SyncRecord> itemList = client.GetRequestArray();
		int nSize = itemList.size();
		if(nSize > 0){
			curRecord = (Contact)itemList.get(0);				
		}
		
		Log.d(".............", String.format("NAME RECORD-> %s (%d)", szName, nSize));
		
		return curRecord;
	}
	
	/**
	 * Receives the download result: arg1 of 1 means success and fills the view through
	 * FileExecute, and any other value shows a failure alert whose button only closes it.
	 */
	Handler transferHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(transferDialog != null){
				if(msg.arg1 == 1){
					FileExecute(transferDialog.getSourceUrl());
				}
				else{
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.confirm_title)
					.setMessage(mContext.getString(R.string.FILE_DOWNLOAD_FAILED))
					.setPositiveButton(R.string.confirm_title, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
						
					})
					.show();
				}					
			}
		}
	};
	
}
