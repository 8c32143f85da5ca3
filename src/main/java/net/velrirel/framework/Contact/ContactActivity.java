/*
 * Shows the device's local contacts in a sectioned, indexed list where the user can search, view,
 * create, edit and delete them, or tick several to return as recipients. onCreate builds the
 * adapter, search control and index bar. It reads the TYPE extra, whose bits choose the mode, then
 * checks contact permissions and loads contacts through ContactsHelper into both contactList and
 * the adapter. contactList holds the full set that searches filter from, while the adapter holds
 * only the rows on screen. Create, update and delete results returned by child screens through
 * CommonVariables.RestDataSync are applied to both lists. In check mode, taps toggle contacts in
 * insertRecords, and when bit 4 is also set the save menu hands them back through RestDataSync.
 */
package net.velrirel.framework.Contact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import app.service.contact.FolderType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.CollaborationListViewer;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.IndexBar;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.SearchControl;
import net.velrirel.framework.controls.SectionListAdapter;
import net.velrirel.framework.items.LocalContactItem;
import net.velrirel.framework.itemview.ContactItemView;
import net.velrirel.framework.itemview.ContactLocalItemView;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ContactActivity extends AppCompatActivity {

	/**
	 * Request code for opening the viewer in picker mode; a RESULT_OK for it forwards the returned
	 * data to this screen's caller and closes this screen.
	 */
	private static final int PICK_MEMBERS = 9;
	/**
	 * Check mark visibility given to every row. It is VISIBLE only when bit 8 of TYPE is set, and
	 * it also decides what a tap does and which menu item appears.
	 */
	private int nCheckVisible = View.GONE;
	/**
	 * Bit flags from the TYPE extra: 4 changes how the viewer is opened and enables save, 8 shows
	 * check marks, and 64 adds the Add menu item.
	 */
	private int nIntentType = 0;

	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	private long nRecordSyncKey;
	private String m_szCollectionId;
	private int m_nCount;

	/**
	 * Full result of the last local query; searches rebuild rows from it, so every create or
	 * delete is mirrored here as well as in the adapter.
	 */
	private ArrayList<SyncRecord> contactList;
	private ListView contactListView;
	SectionListAdapter contactAdapter;
	private List <CellTemplate> arItem;
	/**
	 * Contacts ticked in check mode, kept unique by serverId by addMemberRecord.
	 */
	private ArrayList <Contact> insertRecords;
	private SearchControl searchControl;
	private TimerTask onTask;
   private ProgressDialog waitDialog;
	/**
	 * Labels of the long-press dialog in display order; longClickAction turns the tapped index
	 * back into a label through this list.
	 */
	private List <String> cmds;
	
	private ItemCallback callback;
	/**
	 * Row last tapped or long-pressed; edit, delete and update results act on it.
	 */
	private LocalContactItem selectItem;
	private View selectView;
	private RestProgressBar mActivity;
	/**
	 * Default section letters; onCreate replaces them with the localized alphabet index resource
	 * before the adapter and index bar are built.
	 */
	private static String         SECTIONS = "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎA#";
	private static final int MENU_SAVE_ITEM = Menu.FIRST;

   /**
    * Loads contacts at once only if both read and write permissions are already granted; otherwise
    * it requests both with code 2, and onRequestPermissionsResult does the load.
    */
   private void CheckContactQuery()
   {
      if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
         androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
         ContactsQuery();
      else
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}
            , 2);
   }

	private void ClearList()
	{
		// Auto-notify is on only for the clear so the list redraws, then off so later adds do not
		// each trigger a redraw.
		contactAdapter.setNotifyOnChange(true);
		contactAdapter.clear();
		contactAdapter.setNotifyOnChange(false);
	}
	/**
	 * Rebuilds the rows from contactList: every contact for an empty key, otherwise those whose
	 * fullName contains the key case-sensitively, e.g. key "Kim" keeps "Kim Lee" but not "kim
	 * lee". Does nothing before contacts have loaded.
	 */
	private void FriendsSearchList(String key)
	{
		if (contactList == null)
			return;

		contactAdapter.clear();
		// The list is shown empty before the matching rows are added back.
		contactAdapter.notifyDataSetChanged();
		if (StringUtils.isEmpty(key)) {
			for(SyncRecord rec : contactList) {
				contactAdd((Contact)rec, false);
			}
		} else {
			for(SyncRecord rec : contactList) {
				Contact cell = (Contact)rec;
				
				if (cell.fullName.contains(key))
					contactAdd(cell, false);
			}
		}
	}

	/**
	 * Linear scan for the adapter position whose tagged contact has serverId szKey; rows without a
	 * tag are skipped, and -1 means an empty key or no match.
	 */
	private int GetContactItem(String szKey)
	{
		int								nRVal = -1;
		int								i;
		CellTemplate				cell;
		
		if (StringUtils.isEmpty(szKey))
			return (-1);

		for (i=0; i<contactAdapter.getCount(); i++) {
			cell = contactAdapter.getItem(i);
         if(cell.getTag() != null && szKey.compareTo(((Contact)cell.getTag()).m_key.serverId) == 0) {
				nRVal = i;
				break;
			}
		}
		return (nRVal);
	}

	/**
	 * Same lookup as GetContactItem, used by the delete and create paths to find a row by
	 * serverId.
	 */
	private int GetRecordItem(String szKey)
	{
		int								nRVal = -1;
		int								i;
		Contact						record;
		CellTemplate				cell;
		
		if (StringUtils.isEmpty(szKey))
			return (-1);

		for (i=0; i<contactAdapter.getCount(); i++) {
			cell = contactAdapter.getItem(i);
			record = (Contact)cell.getTag();
			if(record != null && szKey.compareTo(record.m_key.serverId) == 0) {
				nRVal = i;
				break;
			}
		}
		return (nRVal);
	}

	/**
	 * Receives search text from SearchControl and refilters; messages with a null obj are ignored.
	 */
	Handler searchHandler = new Handler() { 
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				FriendsSearchList((String)msg.obj);
			}
		} 
	}; 

	/**
	 * Stores the ticked contacts in RestDataSync under ATTENDEE with SYNC_COPY for the caller to
	 * read, then finishes with RESULT_OK.
	 */
	private void RecipientAdd()
	{
		GlobalVelrirel	global = (GlobalVelrirel) this.getApplicationContext();

		CommonVariables.RestDataSync.SetObject(ContactField.ATTENDEE, SyncAction.SYNC_COPY, insertRecords);
		this.setResult(Activity.RESULT_OK, null);
		finish();
	}

	/**
	 * Opens the folder list for m_szCollectionId with request code 0; reached through menu id 13.
	 */
	private void WorkgroupNavigator()
	{
		Intent intent = new Intent(this, CollaborationListViewer.class);
		
		intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.TITLE_FOLDER_MOVE));
		intent.putExtra("ID", m_szCollectionId);
		intent.putExtra("TYPE", 0);
		intent.putExtra("SERVICETYPE", 0);
		
		this.startActivityForResult(intent, 0);
	}

	/**
	 * If an entry with the same serverId exists, bCheck false calls remove for the record and
	 * nothing is added either way. With no match the record is appended whatever bCheck is. A null
	 * serverId is ignored. Returning right after the removal means the iterator is never advanced
	 * after the list changed.
	 */
	private void addMemberRecord(Contact record, boolean bCheck)
	{
		if (StringUtils.isNull(record.m_key.serverId))
			return;
		Iterator<Contact> iterator = insertRecords.iterator(); 
		while (iterator.hasNext()) {
			Contact innerRecord =  iterator.next(); 
			if (innerRecord.m_key.serverId.compareTo(record.m_key.serverId) == 0){
				if (!bCheck)
					insertRecords.remove(record);
				return;
			}
			   
		}
		insertRecords.add(record);
	}

	/**
	 * Wraps the record in a row with the current check visibility and the shared callback, then
	 * inserts it at the position the adapter's getSection computes from fullName and bTop.
	 */
	private void contactAdd(Contact record, boolean bTop)
	{
		LocalContactItem	item = new LocalContactItem(record.fullName, record.photoUri, nCheckVisible, false, R.drawable.user);

		item.enabled = true;
		item.setBridge(callback);
		item.setTag(record);
		int position = contactAdapter.getSection(record.fullName, bTop);
		Log.d(".........", String.format("NAME %s %d", record.fullName, position));
		contactAdapter.addItem(item, position);
	}

   /**
    * Deletes from the device store first; the adapter row and the contactList entry are removed
    * only when that succeeds, so a failed delete leaves the screen unchanged.
    */
   private void contactDelete(LocalContactItem item)
   {
      int							nItem;

      if (item == null) return;
      ContentResolver cp = getContentResolver();
      ContactsHelper helper = new ContactsHelper();
      boolean bRetval = helper.DeleteContact(cp, ((Contact)item.getTag()).m_key.serverId);
      if(bRetval) {
         Log.d(".........", String.format("DeleteContact..... RESULT %s %s", ((Contact)item.getTag()).m_key.serverId, ((Contact)item.getTag()).m_key.parentId));
         nItem = GetRecordItem(((Contact)item.getTag()).m_key.serverId);
         if(nItem >= 0) {
            contactAdapter.setNotifyOnChange(true);
            contactAdapter.removeItem(nItem);
            contactAdapter.setNotifyOnChange(false);
         }
         contactListRemove(((Contact)item.getTag()).m_key.serverId);
      }
   }

	// Drops the contact from the list that searches rebuild the rows from
	private void contactListRemove(String serverId)
	{
		if (contactList == null)
			return;
		// Walking backwards keeps removals from shifting unvisited elements, so every entry with
		// this serverId is dropped.
		for (int i = contactList.size() - 1; i >= 0; i--) {
			if (serverId.equals(((Contact)contactList.get(i)).m_key.serverId))
				contactList.remove(i);
		}
	}

	/**
	 * A null item opens an empty editor for a new contact; the editor's result comes back through
	 * onActivityResult with request code 0.
	 */
	private void contactEdit(LocalContactItem item)
	{
		Intent intent = new Intent(this, ContactEditor.class);

		if (item != null) {
			intent.putExtra("contactId", ((Contact)item.getTag()).m_key.serverId);
		}
		startActivityForResult(intent, 0);
	}

	/**
	 * Updates selectItem in place and redraws selectView directly. The row keeps its current
	 * position even if the new name belongs to another section.
	 */
	private void contactModify(Contact record)
	{
		String szPhone = null;
		String szEmail = null;
		
		if (record.phones.size() > 0) {
			szPhone = record.phones.get(0).value;
		}
		if (record.emails.size() > 0) {
			szEmail = record.emails.get(0).value;
		}

		if (selectItem != null) {
			selectItem.text = record.fullName;
			selectItem.uri = record.photoUri;
			selectItem.setTag(record);
			if (selectView != null) {
				((ContactLocalItemView)selectView).setObject(selectItem);
			}
		}
	}

	private void deleteContactQuestion(LocalContactItem selectItem)
	{
		// Kept in the field because the dialog's button callback reads the field when tapped, not
		// the argument.
		this.selectItem = selectItem;
		new AlertDialog.Builder(this).setTitle(getString(R.string.confirm_title)).setMessage(getString(R.string.MSG_CONTACT_DELETE_QUSTION))
			.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					contactDelete(ContactActivity.this.selectItem);
				}
			})
			.setNegativeButton (getString(R.string.close_title), null)
			.show();
	}

	private void contactViewer(LocalContactItem item)
	{
		Log.d(".............", String.format("CONTACT %s -> %s", ((Contact)item.getTag()).m_key.parentId, ((Contact)item.getTag()).m_key.serverId));
		Intent intent = new Intent(this, ContactViewer.class);
		intent.putExtra(GlobalVelrirel.actionBarTitleKey, item.text);
		intent.putExtra("contactId", ((Contact)item.getTag()).m_key.serverId);
		// With bit 4 set, the viewer gets TYPE 516 and PICK_MEMBERS, so its picked result is
		// forwarded by onActivityResult; otherwise request code 0 leads to the RestDataSync path.
		if ((nIntentType&4) != 0) {
			intent.putExtra("TYPE", 516);
			startActivityForResult(intent, PICK_MEMBERS);
		} else {
			startActivityForResult(intent, 0);
		}
	}

	private void longClickAction(int position)
	{
		// An index beyond the current label list is ignored.
		if(cmds.size() <= position)
			return;
		
		String cmd = cmds.get(position);
		// Matches by label text against string resources, so the order of cmds does not matter.
		if (cmd.compareTo(getString(R.string.RECORD_CREATE)) == 0) {
			contactEdit(null);
		} else if (cmd.compareTo(getString(R.string.RECORD_MODIFY)) == 0) {
			contactEdit(selectItem);
		} else if (cmd.compareTo(getString(R.string.RECORD_DELETE)) == 0) {
			deleteContactQuestion(selectItem);
		} else if (cmd.compareTo(getString(R.string.RECORD_READ)) == 0) {
			contactViewer(selectItem);
		}
	}

	private void ContactsQuery()
	{
		ArrayList<SyncRecord>	contacts;

		ContactsHelper contactHelper = new ContactsHelper();
		contacts = contactHelper.GetLocalContacts(getContentResolver(), false);
		// Assigned even when null, so searching stays a no-op if the query returned nothing.
		contactList = contacts;
		if(contacts == null)
			return;

		for(SyncRecord rec : contacts) {
			Contact record = (Contact)rec;
			contactAdd(record, false);
		}
	}

	/**
	 * Recomputes the photo uri, builds a fresh row for the record and binds it to the view the
	 * adapter returns for position, then invalidates the list.
	 */
	private void ContactUpdateItem(Contact record, int position)
	{
		View		view;

      record.photoUri = setPhotoContent(record);

		Log.d(".............", String.format("CONTACT UPDATE %s %s [%s]", record.m_key.parentId, record.m_key.serverId, record.photoUri));

		LocalContactItem item = new LocalContactItem(record.fullName, record.photoUri, nCheckVisible, false, R.drawable.user);
		item.enabled = true;
		item.setBridge(callback);
		item.setTag(record);
		view = contactAdapter.getView(position, null, null);
		((ContactLocalItemView)view).setObject(item);
		contactAdapter.notifyDataSetInvalidated();
	}

	// Looks up the photo uri of a contact whose photo is not yet a content uri
	private String setPhotoContent(Contact record)
	{
		String photoUri = record.photoUri;

		// Blank uris are returned unchanged; a uri that is not a content uri is replaced by the
		// one ContactsHelper finds for serverId.
		if (!StringUtils.isBlank(record.photoUri)) {
			if (!record.photoUri.startsWith("content://")) {
				ContentResolver cr = getContentResolver();
				ContactsHelper contactHelper = new ContactsHelper();

				photoUri = contactHelper.GetContactPhotoUri(cr, record.m_key.serverId);
				Log.d(".............", String.format("CONTACT UPDATE %s [%s]", record.m_key.parentId, photoUri));
			}
			Log.d(".............", String.format("CONTACT UPDATE %s [%s]", record.m_key.parentId, photoUri));
		}
		Log.d(".............", String.format("CONTACT UPDATE %s %s [%s]", record.m_key.parentId, record.m_key.serverId, photoUri));

		return photoUri;
	}

	private void displayContacts()
	{
		ContentResolver cr = getContentResolver();
		ContactsHelper contactHelper = new ContactsHelper();

		contactHelper.GetContacts(cr, false);
	}
	
	private void taskContacts()
	{
		// Shows the non-cancelable wait dialog, then runs displayContacts on a Timer thread after
		// 500 ms.
		waitDialog.show();
		onTask = new TimerTask() {
			public void run() {
				displayContacts();
			}
		};
		new Timer().schedule(onTask, 500);
	}

   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
   	android.util.Log.d("............", String.format("onActivityResult %d %d", resultCode, Activity.RESULT_OK));
   	// Cancelled or failed child screens change nothing.
   	if(resultCode != Activity.RESULT_OK)
   		return;

   	android.util.Log.d("............", String.format("onActivityResult REQUEST %d %d", requestCode, PICK_MEMBERS));
   	// Picker result: passes the returned data uri on to this screen's caller and closes.
   	if (requestCode == PICK_MEMBERS) {
			Intent retIntent = new Intent();
			retIntent.setData(data.getData());

			setResult(Activity.RESULT_OK, retIntent);
			finish();
			return;
		}

		Contact records;

		GlobalVelrirel global = (GlobalVelrirel) getApplicationContext();
	   // Editors leave the changed contact in RestDataSync, and its sync type says whether to
	   // create, update or delete.
	   records = (Contact)CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
   	android.util.Log.d("............", String.format("onActivityResult REQUEST %d %d", requestCode, PICK_MEMBERS));
		if (records == null)
			return;

		android.util.Log.d("............", String.format("onActivityResult REQUEST %d %s", CommonVariables.RestDataSync.getSyncType().ordinal(),records.displayName));
		Log.d(".........", String.format("onActivityResult..... RESULT %s %s", records.m_key.serverId, records.m_key.parentId));
		Log.d(".........", String.format("onActivityResult..... RESULT %s", records.photoUri));
		// Create: resolve the photo, insert the row, add the contact to contactList so searches
		// include it, then scroll to it.
		if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE) {
			int nItem;

         records.photoUri = setPhotoContent(records);
			contactAdapter.setNotifyOnChange(true);
			contactAdd(records, false);
			contactAdapter.setNotifyOnChange(false);
			if (contactList != null)
				contactList.add(records);
			nItem = GetRecordItem(records.m_key.serverId);
			if (nItem >= 0)
				contactListView.setSelection(nItem);
		} else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE) {
         records.photoUri = setPhotoContent(records);
			contactAdapter.setNotifyOnChange(true);
			contactModify(records);
			contactAdapter.setNotifyOnChange(false);
		} else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
			int nItem;

			nItem = GetRecordItem(records.m_key.serverId);
			if (nItem >= 0) {
				contactAdapter.setNotifyOnChange(true);
				contactAdapter.removeItem(nItem);
				contactAdapter.setNotifyOnChange(false);
			}
			contactListRemove(records.m_key.serverId);
		}
		// Clearing the shared slot keeps a later result from applying the same change again.
		CommonVariables.RestDataSync.Clear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After a process restart while the app is not loaded, the screen closes instead of
		// running without global state.
		if ( savedInstanceState != null && !CommonVariables.IsApplicationLoaded )
		{
			finish();
			return;
		}

		setContentView(R.layout.with_contact_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SECTIONS = getString(R.string.ALPHABET_INDEX);
      waitDialog = new ProgressDialog(this);
      waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
      waitDialog.setCancelable(false);

		mActivity = (RestProgressBar)findViewById(R.id.progress);
		arItem = new ArrayList <CellTemplate>();
		insertRecords = new ArrayList <Contact> ();

		// The adapter and the index bar below use the same SECTIONS string, so their letters line
		// up.
		contactAdapter = new SectionListAdapter(this, arItem, SECTIONS, true);

		searchControl = (SearchControl)findViewById(R.id.search_control);
		searchControl.setHandler(searchHandler, 0, 0, 0);

		contactListView = (ListView) findViewById(R.id.list);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(mOnClickListener);
		contactListView.setOnItemLongClickListener(mOnLongClickListener);
		contactListView.setCacheColorHint(0);

		IndexBar indexBar = (IndexBar) findViewById(R.id.indexbar);
		indexBar.setListView(contactListView);
		indexBar.setIndex(SECTIONS);
		// Row callback with no behaviour; IsLastItem always answers false.
		callback = new ItemCallback() {
			@Override
			public void selectView(View selectedView) {
				ImageView chk = (ImageView)selectedView;
			}
			@Override
			public void setChecked(CellTemplate item, boolean check) {
			}
			@Override
			public boolean IsLastItem(CellTemplate item) {
				return false;
			}
			@Override
			public void selectView(View selectedView, int position) {
			}
		};

		nIntentType = getIntent().getIntExtra("TYPE", 0);
		// E.g. TYPE 12 (4|8) shows check marks, makes taps toggle selection and enables saving
		// through RecipientAdd.
		nCheckVisible = ((nIntentType&8) == 0) ? View.GONE : View.VISIBLE;

      CheckContactQuery();
	}

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView)parent, v, position, id);
		}
	};

	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			return onListItemLongClick((ListView)parent, v, position, id);
		}
	};

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		// Check mode offers only the save item; otherwise Add appears only when bit 64 is set.
		if (nCheckVisible == View.VISIBLE) {
			menu.add(Menu.NONE, MENU_SAVE_ITEM, Menu.NONE, "Check").setIcon(R.drawable.checkmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			if ((nIntentType & 64) != 0)
				menu.add(Menu.NONE, 9, Menu.NONE, "Add").setIcon(R.drawable.gd_action_bar_plus).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	// Handles the menu items
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_SAVE_ITEM:
			// Save returns the selection only when bit 4 is set, but the item is consumed either
			// way.
			if ((nIntentType&4) != 0)
				RecipientAdd();
			return true;
		case 13:
			WorkgroupNavigator();
			return true;
		// Add opens an empty editor, then falls through to the superclass handler.
		case 9:
			contactEdit(null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Section separator rows do nothing on tap.
		if (v instanceof SeparatorItemView)
			return;

		ListAdapter adapter = l.getAdapter();
		LocalContactItem item = (LocalContactItem) adapter.getItem(position);
		// In check mode a tap toggles the mark and syncs insertRecords with the row's new check
		// state; otherwise it opens the viewer.
		if (nCheckVisible == View.VISIBLE) {
			((ContactLocalItemView)v).setCheck();
			addMemberRecord((Contact)item.getTag(), item.check);
		} else {
			selectItem = (LocalContactItem) adapter.getItem(position);
			selectView = v;
			contactViewer(selectItem);
		}
	}

	protected boolean onListItemLongClick(ListView l, View v, int position, long id)
	{
		ListAdapter adapter = l.getAdapter();
		selectItem = (LocalContactItem) adapter.getItem(position);
		selectView = v;

		// The label list is rebuilt on each long press, so longClickAction always reads the labels
		// currently shown.
		cmds = new ArrayList <String> ();

		cmds.add(getString(R.string.RECORD_READ));
		cmds.add(getString(R.string.RECORD_MODIFY));
		cmds.add(getString(R.string.RECORD_DELETE));

		new AlertDialog.Builder(this).setTitle(selectItem.text)
		.setItems(cmds.toArray(new String[cmds.size()]), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				longClickAction(which);
			}
		}).setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
		.show();
		return (true);
	}
	
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      switch (requestCode)
      {
         case 2:
         {
            // Only the first result, for READ_CONTACTS, is checked. If granted the contacts load;
            // otherwise PermissionUtils deals with the refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ContactsQuery();
            } else {
               PermissionUtils.shouldShowRequestPermissionRationale(this);
            }
         }
      }
   }
}
