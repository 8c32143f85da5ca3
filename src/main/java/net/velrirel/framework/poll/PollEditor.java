/*
 * Lets the user compose a poll: a subject, a memo, start and end dates, a multiple-choice flag,
 * and a drag-sortable list of option rows that starts with two rows. The save menu item runs
 * createPoll. It checks the subject, builds a Survey from the fields and the non-empty rows, and
 * then does one of two things: it returns the poll to the caller as XML when bit 0x200 of the TYPE
 * extra is set, or, after a confirm dialog, inserts it through a PollResponseParser made by
 * restReset. The parser reports back through mAfterDown. Message 0 leads to createConfirm, which
 * queues the record for sync, requests a sync and closes the screen. The list's height is
 * recomputed after each add or remove so every row shows inside the page.
 */
package net.velrirel.framework.poll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.service.contact.FolderType;
import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.DateTimeSpinnerStyleHorizontalSelector;
import net.velrirel.framework.controls.PickerType;
import net.velrirel.framework.controls.ShapeMenuIcon;
import net.velrirel.framework.calendar.CalendarFragment;
import net.velrirel.framework.dragndrop.DragSortListView;
import net.velrirel.framework.items.EditableItem;
import net.velrirel.framework.sync.Survey;
import net.velrirel.framework.sync.SurveyOption;
import net.velrirel.framework.sync.PollResponseParser;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PollEditor extends AppCompatActivity {
	
/**
 * Starts as "0", but onCreate overwrites it with the GroupId extra, which is null if that extra is
 * absent. createPollRecord passes it to the parser before inserting.
 */
private String m_szCollectionId = "0";
/**
 * Set from the OragnizeId extra. restReset uses it to pick the auth header, and uses the other
 * service login info when it is greater than zero.
 */
private int m_nOragnizeId = 0;
/**
 * Progress spinner shown and hidden by the mAfterDown message codes.
 */
private ProgressBar mActivity;
private ScrollView scrollView;

private ShapeMenuIcon addIcon;
private TextView addText;

private DragSortListView listView;
private EditText subjectEdit;
private EditText memoEdit;
private DateTimeSpinnerStyleHorizontalSelector dtStart;
private DateTimeSpinnerStyleHorizontalSelector dtEnd;
private CheckBox multipleCheckBox;
private ItemAdapter recordAdapter;
private List<CellTemplate> arItem;
private PollResponseParser restConnect;
/**
 * Built by createPoll, replaced by the returned record on an accepted message 2, and read by
 * createConfirm.
 */
private Survey pollRecord;

/**
 * Last sync action applied, set by the handler, createRecord and updateRecord.
 */
private SyncAction nDataSync = SyncAction.SYNC_EXISTS;

/**
 * Bit flags from the TYPE extra; only bit 0x200 is tested, in createPoll.
 */
private int nIntentType = 0;

/**
 * Forwards to onListItemLongClick, which begins dragging the pressed row.
 */
private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return PollEditor.this.onListItemLongClick((ListView) parent, view, position, id);
	}
};

private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PollEditor.this.onListItemClick((ListView) parent, view, position, id);
	}
};

/**
 * Ignores a negative position or one at or past the adapter count before asking the list to start
 * dragging that row.
 */
private void startDrag(int position) {
    Log.d(".............", String.format("DRAG POSITION %d", position));
    if (position < 0) return;
    if (recordAdapter.getCount() <= position) return;
    listView.startDrag(position, 0, 0);
}

/**
 * Moves a row by removing it and inserting it at the target index. Because the removal shifts
 * later rows up, the row lands at the target: moving row 0 to 2 in [A,B,C] gives [B,C] and then
 * [B,C,A].
 */
private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

	@Override
	public void drop(int from, int to) {
		CellTemplate item = recordAdapter.getItem(from);
		CellTemplate mark = recordAdapter.getItem(to);
		
		recordAdapter.remove(item);
		recordAdapter.insert(item, to);
		recordAdapter.notifyDataSetChanged();
	}
};

/**
 * Removes the row the list reports and refreshes it. Unlike removeItem, it applies no minimum row
 * count.
 */
private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
	
	@Override
	public void remove(int which) {
			CellTemplate item = recordAdapter.getItem(which);
			recordAdapter.remove(item);
			recordAdapter.notifyDataSetChanged();
	}
};

/**
 * Builds a blank option row with a placeholder label, close and drag icons, and the shared
 * callback. It does not notify the adapter, so callers must call notifyDataSetChanged afterwards.
 */
private void addEditableItem() {
	CellTemplate item = new EditableItem(null, getString(R.string.voteitem_name), 
			R.drawable.close_icon, R.drawable.ic_action_sliding_menu, callback);
	item.enabled = false;
	recordAdapter.add(item);
}

/**
 * Passes false because the adapter count already includes the new row, so all rows are measured.
 */
private void addPollItem() {
	addEditableItem();
	
	recordAdapter.notifyDataSetChanged();
	PollEditor.setListViewHeightBasedOnChildren(listView,false);
}

/**
 * Row icons report through this callback: setChecked starts dragging that row, and IsLastItem asks
 * removeItem to delete it, then returns false.
 */
private ItemCallback callback = new ItemCallback() {
	
	@Override
	public void selectView(View v) {}
	
	@Override
	public void selectView(View v, int position) {}
	
	@Override
	public void setChecked(CellTemplate item, boolean check) {
		startDrag(recordAdapter.getPosition(item));
	}
	
	@Override
	public boolean IsLastItem(CellTemplate item) {
		removeItem(recordAdapter.getPosition(item));
		return false;
	}
};

/**
 * Hands the removal to the list view only for an index in range. It refuses when two or fewer rows
 * remain, so the poll always keeps at least two options.
 */
private void removeItem(int which) {
	int len = recordAdapter.getCount();
	if (which <0 || len <= which)  	// Undefined row
		return;
	
	if (len <= 2) {					// Keep at least two items.
		return;
	}
	
	listView.removeItem(which);
	recordAdapter.notifyDataSetChanged();
	// Passing true makes the measurement count one row fewer than the adapter reports at this
	// point.
	PollEditor.setListViewHeightBasedOnChildren(listView,true);
}

/**
 * Sizes a list to fit all its rows. Each row is measured with no size limit (measure(0, 0)), the
 * heights are summed, and one divider is added between each pair of rows. For example, three rows
 * of 48px with a 1px divider give 144 + 2 = 146.
 */
public static void setListViewHeightBasedOnChildren(ListView listView, boolean bItemRemove) {
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null) {
        return;
    }
    
    int totalHeight = 0;
    View view = null;
    int nCount = listAdapter.getCount();
    // With removal, the last adapter position is left out, so three rows measure as two: 96 + 1 =
    // 97 in the example above.
    if (bItemRemove) nCount --;
    for (int i = 0; i < nCount; i++) {
        view = listAdapter.getView(i, null, listView);
        view.measure(0, 0);
        totalHeight += view.getMeasuredHeight();
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * (nCount - 1));
    listView.setLayoutParams(params);
    listView.requestLayout();
}

/**
 * Looks up the clicked row's template; no further action is taken.
 */
protected void onListItemClick(ListView parent, View view, int position, long id) {
	CellTemplate template = (CellTemplate)parent.getAdapter().getItem(position);
}

/**
 * Returns the list's drag result as the long-click handled flag.
 */
protected boolean onListItemLongClick(ListView parent, View view, int position, long id) {
	return listView.startDrag(position, 0, 0);
}

/**
 * Binds the form widgets and sets both pickers to the current date in date-picker mode. It must
 * run before createPoll, which reads the fields assigned here.
 */
private void displayVote() {

	TextView textPosition = (TextView)findViewById(R.id.position);
	
	subjectEdit = (EditText)findViewById(R.id.subjectedit);
	dtStart = (DateTimeSpinnerStyleHorizontalSelector)findViewById(R.id.dtstart);
	dtStart.setTitle(getString(R.string.TITLE_START_DATE));
	dtStart.setDate(new Date(), true, true, PickerType.DATE_PICKER);
	dtEnd = (DateTimeSpinnerStyleHorizontalSelector)findViewById(R.id.dtend);
	dtEnd.setTitle(getString(R.string.TITLE_END_DATE));
	dtEnd.setDate(new Date(), true, true, PickerType.DATE_PICKER);
	
	multipleCheckBox = (CheckBox)findViewById(R.id.multipleCheck);
	multipleCheckBox.setText(getString(R.string.MULTIPLE_SELECT));
	
	memoEdit = (EditText)findViewById(R.id.memoedit);
			
	addText = (TextView)findViewById(R.id.add_text);
	
	addIcon = (ShapeMenuIcon)findViewById(R.id.add_icon);
	addIcon.setImageResource(R.drawable.add_icon);
	addIcon.SetText(getString(R.string.voteitemcreate));
	// The add icon appends a new row through addPollItem.
	addIcon.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			addPollItem();
		}
	});
}

private void cancelPoll() {
	finish();
}

/**
 * Checks the subject, builds pollRecord, hides the keyboard, and then either returns XML or asks
 * for confirmation before inserting.
 */
private void createPoll() {
	
	CommonVariables commonVariables = (GlobalVelrirel)getApplicationContext();
	
	// An empty subject stops here with a warning, before any record is built.
	if (StringUtils.isEmpty(subjectEdit.getText().toString())) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.warning_title)
		.setMessage(R.string.MSG_NEED_SUBJECT)
		.setPositiveButton(R.string.close_title, null)
		.show();
		return;
	}

	StringUtils.isEmpty(memoEdit.getText().toString());
	
	pollRecord = new Survey();
	pollRecord.szSubject = subjectEdit.getText().toString();
	
	// Iterates every item in the adapter. Options
	// with empty text are skipped. nItem stays the 1-based row number, so skipping a blank row
	// leaves a gap in the numbering.
	for (int nItem = 0; nItem < recordAdapter.getCount() ; nItem ++) {
    	// The cast holds because addEditableItem is the only place rows are added, and it always
    	// makes EditableItem rows.
    	EditableItem itemObj = (EditableItem) recordAdapter.getItem(nItem);
    	if (!StringUtils.isEmpty(itemObj.text)) {
    		SurveyOption option = new SurveyOption();
    		option.szItem = itemObj.text;
    		option.nItem = nItem+1;
    		pollRecord.RecordItems.add(option);
    	}
    }

	pollRecord.szNote = memoEdit.getText().toString();
	pollRecord.szNick = commonVariables.getMailAddress(CommonVariables.m_szNickName);
	pollRecord.szName = commonVariables.m_szFullName;
	// 256 marks multiple selection and 0 marks single selection.
	pollRecord.nAnswerType = multipleCheckBox.isChecked() ? 256 : 0;
	pollRecord.dtCreate = dtStart.getDate();
	pollRecord.dtTerminate = dtEnd.getDate();
	// createConfirm later checks this flag to decide whether to queue the record as a create.
	pollRecord.nSyncType = SyncAction.SYNC_CREATE;
    
	// Hides the soft keyboard before a dialog appears or the screen closes.
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(subjectEdit.getWindowToken(), 0);

	// Return the poll as XML to the caller instead of inserting it
	if ((nIntentType & 0x200) == 512) {
		// If no auth token is available, restReset leaves restConnect unchanged, so on a first
		// attempt it is still null and the save stops without feedback.
		restReset();
		if (restConnect == null) return;
    	String xmlrecord = restConnect.GetXmlRecord(pollRecord);
		Intent intent = new Intent();
    	// The caller receives the XML under DATA and the subject under Subject.
    	intent.putExtra("DATA",xmlrecord);
    	intent.putExtra("Subject",pollRecord.szSubject);
    	setResult(Activity.RESULT_OK, intent);
		finish();
	} else {
		// Only a positive answer sends the record; a negative answer leaves the form as it is.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.confirm_title))
		.setMessage(getString(R.string.MSG_POLL_CREATE_QUESTION))
		.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				createPollRecord();
			}
		})
		.setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
}

/**
 * The insert runs asynchronously, and its progress and result come back as mAfterDown messages.
 */
private void createPollRecord() {
	restReset();
	if (restConnect == null) return;
	restConnect.SetCollectionId(m_szCollectionId);
	restConnect.InsertRecord(pollRecord);
}

/**
 * Message codes: 0 means the work finished, so the spinner is hidden and createConfirm runs; 1
 * shows the spinner. For 2, arg1 is a SyncAction ordinal and obj is the returned record, accepted
 * only when its status is 1. A negative code hides the spinner.
 */
Handler mAfterDown = new Handler() {

	
	@Override
	public void handleMessage(Message msg) {
		 if (msg.what == 0) {
			 mActivity.setVisibility(View.INVISIBLE);
            createConfirm();
		 } else if (msg.what == 1) {
			 mActivity.setVisibility(View.VISIBLE);
         } else if (msg.what == 2) {
        	if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
        		SyncRecord syncRecord = (SyncRecord)msg.obj;
        		if (syncRecord.m_key.status != 1) 
        			return;
        		// The accepted record replaces the local one, so createConfirm queues the returned
        		// version.
        		pollRecord = (Survey)syncRecord;
        		nDataSync = SyncAction.SYNC_CREATE;
        	} else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
        		SyncRecord syncRecord = (SyncRecord)msg.obj;
        		if (syncRecord.m_key.status != 1) 
        			return;
        		pollRecord = (Survey)syncRecord;
        		nDataSync = SyncAction.SYNC_UPDATE;
        	}
         } else if (msg.what < 0) {
        	 if (mActivity.getVisibility() == View.VISIBLE) mActivity.setVisibility(View.INVISIBLE);
         }
   }
};

/**
 * When pollRecord is flagged as a create or update, it queues the record with the global sync
 * store under the matching action, requests sync 1, returns RESULT_OK and closes the screen.
 * Otherwise it shows an error dialog and keeps the screen open.
 */
private void createConfirm() {
	if (pollRecord != null 
			&& (pollRecord.nSyncType == SyncAction.SYNC_CREATE || pollRecord.nSyncType == SyncAction.SYNC_UPDATE)) {
		if (pollRecord.nSyncType == SyncAction.SYNC_CREATE) {
			GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.UNKNOWN_FOLDER, SyncAction.SYNC_CREATE, pollRecord); 
		} else if (pollRecord.nSyncType == SyncAction.SYNC_UPDATE) {
			GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.UNKNOWN_FOLDER, SyncAction.SYNC_UPDATE, pollRecord); 
		}
		
		((GlobalVelrirel)getApplicationContext()).requestSync(1);
		setResult(Activity.RESULT_OK, null);
		finish();
		return;
	}

	new AlertDialog.Builder(this)
	.setTitle(R.string.error_title)
	.setMessage(R.string.MSG_RECORD_CREATE_ERROR)
	.setPositiveButton(R.string.close_title, null)
	.show();
}

/**
 * Acts only when localId equals the SYNC_UPDATE ordinal: it marks the state and queues pollRecord
 * as an update.
 */
private void updateRecord(int localId) {
	if (localId == SyncAction.SYNC_UPDATE.ordinal()) {
		nDataSync = SyncAction.SYNC_UPDATE;
		
		GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
		CommonVariables.RestDataSync.SetSyncRecord(FolderType.UNKNOWN_FOLDER, SyncAction.SYNC_UPDATE, pollRecord); 
	}
}

private void updateConfirm() {
}

/**
 * Acts only when localId equals the SYNC_CREATE ordinal. It stores collectionId as the record's
 * server id before queuing the create.
 */
private void createRecord(int localId, String collectionId) {
	if (localId == SyncAction.SYNC_CREATE.ordinal()) {
		nDataSync = SyncAction.SYNC_CREATE;
		pollRecord.m_key.serverId = collectionId;
		
		GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
		CommonVariables.RestDataSync.SetSyncRecord(FolderType.UNKNOWN_FOLDER, SyncAction.SYNC_CREATE, pollRecord);
	}
}

/**
 * Builds a one-entry spinner adapter holding the formatted date.
 */
private ArrayAdapter<String> getDateArrayAdapter(Date date) {
	List<String> list = new ArrayList<String>();
	list.add(getDateString(date));
	return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
}

/**
 * Formats a date as "yyyy/MM/dd (weekday)". The weekday comes from GetDayOfWeeks, indexed by
 * Date.getDay(), where 0 is Sunday, so the array needs seven entries starting with Sunday.
 */
private String getDateString(Date date) {
	String[] week = CalendarFragment.GetDayOfWeeks(this);
	String dateString = DateUtil.formatDate(date, "yyyy/MM/dd");
	String weekString = week[date.getDay()];
	return String.format("%s (%s)", dateString, weekString);
}

/**
 * Called when the activity is first created.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	
    super.onCreate(savedInstanceState);
    // When restored from saved state while CommonVariables.IsApplicationLoaded is false, the
    // screen closes at once instead of building the form.
    if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
    	finish();
    	return;
    }
    
    setContentView(R.layout.with_poll_editor);
    

    ActionBar bar = getSupportActionBar();
    bar.setDisplayHomeAsUpEnabled(true);
    // Keeps the soft keyboard hidden when the screen opens.
    getWindow().setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
    		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)); 
   
    mActivity = (ProgressBar) findViewById(R.id.progress);
    scrollView = (ScrollView) findViewById(R.id.scrollview);
    
    arItem = new ArrayList<CellTemplate>();

    recordAdapter = new ItemAdapter(this, arItem);

    listView = (DragSortListView) findViewById(R.id.list);
    listView.setAdapter(recordAdapter);
	listView.setCacheColorHint(0);
	listView.setOnItemClickListener(mOnClickListener);
		listView.setWrapped(true);
		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);
	listView.setScrollContainer(false);

    displayVote();
    // Two starting rows match the two-row minimum that removeItem enforces.
    addEditableItem();
    addEditableItem();
    recordAdapter.notifyDataSetChanged();
	PollEditor.setListViewHeightBasedOnChildren(listView, false);
    
    // The extras are read after the form is built and are used only when saving or connecting.
    nIntentType = this.getIntent().getIntExtra("TYPE", 0);
    m_szCollectionId = this.getIntent().getStringExtra("GroupId");
    m_nOragnizeId = this.getIntent().getIntExtra("OragnizeId",0);
    
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		
		// Menu id 9 is the save action, which onOptionsItemSelected routes to createPoll.
		menu.add(0, 9, 0, getString(R.string.RECORD_SAVE))
		.setIcon(R.drawable.content_new)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	
	case 9:
		createPoll();
		return true;
	case 11:
		cancelPoll();
		return true;
	case android.R.id.home:
		finish();
		return true;
	}

	return super.onOptionsItemSelected(item);
}

/**
 * Fetches the record at url through a fresh parser; results arrive through mAfterDown.
 */
public void RestRequest(String url) {
	restReset();
	if (restConnect == null) return;
	restConnect.FetchRecord(url);
}

/**
 * Gets the auth header for the default service and the organization. If the header is empty, it
 * returns without replacing restConnect. Otherwise it makes a new parser bound to mAfterDown and
 * picks the connect point by whether the organization id is greater than zero.
 */
private void restReset() {
	
	GlobalVelrirel commonVariables = (GlobalVelrirel)getApplicationContext();
	String szServiceName = CommonVariables.DEFAULT_SERVICENAME;
	String szToken =  commonVariables.getAuthRecord().getAuthHeader(szServiceName, m_nOragnizeId);
	Log.d("................", String.format("POLL %s -> %d", szServiceName, m_nOragnizeId));
	if (StringUtils.isEmpty(szToken)) return;
	
	restConnect = new PollResponseParser(mAfterDown);
	restConnect.SetConnectPoint(commonVariables.GetServiceLoginInfo(szServiceName, (m_nOragnizeId > 0)));
}
}
