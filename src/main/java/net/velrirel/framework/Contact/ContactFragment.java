/*
 * Shows the contacts of the "Friends" service in a sectioned, indexed list and keeps that list in
 * step with a local friends table and the server. loadData fills the list from the local table and
 * asks the server only for records newer than the highest sync key seen; with an empty table it
 * runs a full search instead, and if no contact sync has ever been recorded it first offers to
 * upload the device's contacts. Server results come back as Handler messages on mAfterDown,
 * mAfterSync and mAfterDelete, which page further requests, merge records and report failures.
 * When the launching intent's TYPE has bit 4 set, the list works as a picker with check boxes.
 */
package net.velrirel.framework.Contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.mail.activesync.Recipient;
import app.service.contact.FolderType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.sync.contacts.AddressBookAdapter;
import app.sync.contacts.SearchField;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.util.SyncRecord;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.IndexBar;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.SectionListAdapter;
import net.velrirel.framework.items.ContactItem;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.itemview.ContactItemView;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

@SuppressLint("NewApi")
public class ContactFragment extends Fragment {
	/**
	 * Backs the ListView; it is built over arItem with the SECTIONS index, so all rows live in
	 * arItem.
	 */
	private SectionListAdapter contactAdapter;
	/**
	 * Contacts checked in picker mode, kept by addMemberRecord and handed back to the caller by
	 * RecipientAdd.
	 */
	private ArrayList<Contact> insertRecords;
	private SyncListener mainCallback;
	private ItemCallback callback;
	private List<CellTemplate> arItem;
	/**
	 * Labels of the last long-click menu, kept so longClickAction can map the chosen index back to
	 * its label.
	 */
	private List<String> cmds;
	/**
	 * Number of uploaded contacts the server confirmed as created; RestSync resets it to zero and
	 * resultMessage reads it to decide whether to record a sync date.
	 */
	private int m_nCount;
	/**
	 * Folder currently listed, set by restReset and passed on to the viewer and to the delete
	 * request.
	 */
	private String m_szCollectionId;
	private ProgressDialog waitDialog;
	
	private RestProgressBar mActivity;
	private AddressBookAdapter restSearch;
	private ContactsSyncer restContact;
	/**
	 * Row last clicked or long-clicked, and its view; later edits and deletions reported back
	 * apply to this row.
	 */
	private ContactItem selectItem;
	private View selectView;

	/**
	 * Visibility given to every row's check box; VISIBLE only in picker mode, where a click
	 * toggles the check instead of opening the contact.
	 */
	private int nCheckVisible = View.GONE;
	private boolean bInternal = true;
	private int nIntentType = 0;

	/**
	 * Outcome of the last delete; it stays SYNC_EXISTS unless the server confirms the removal.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	private TimerTask onTask;
	/**
	 * Highest szRecordSyncID seen so far; it is sent as the token for incremental requests and
	 * saved through updateFriendsSyncKey when paging ends.
	 */
	private long nRecordSyncKey = 0;

	private int nFolderType = FolderType.GENERIC.ordinal();
	private static final int MENU_SAVE_ITEM = Menu.FIRST;
	private static final int PICK_MEMBERS = 9;
	/**
	 * InitialLoad replaces this with the ALPHABET_INDEX resource before the adapter and index bar
	 * use it.
	 */
	private static String SECTIONS = "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314eA#";
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);

		// Setup and the first load run each time the view is created, so the new view is bound.
		InitialLoad();
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.with_contact_listview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Stores the folder type and listener from the host; it does not reload the list by itself.
	 */
	public void InitialManagement(int nType, SyncListener listener) {
		nFolderType = nType;
		mainCallback = listener;
		Log.d("...........", String.format("InitialManagement %d", nType));
	}

	/**
	 * Builds the wait dialog, adapter, swipe refresh, list and index bar, and reads the picker
	 * flags from the intent. It needs the inflated view, so it runs from onActivityCreated, after
	 * onCreateView.
	 */
	private void InitialLoad() {
		SECTIONS = getString(R.string.ALPHABET_INDEX);

		waitDialog = new ProgressDialog(getActivity());
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);

        mActivity = (RestProgressBar) getView().findViewById(R.id.progress);
        arItem = new ArrayList<CellTemplate>();
		insertRecords = new ArrayList<Contact>();
		// The adapter shares arItem, so rows added through it land in that list.
		contactAdapter = new SectionListAdapter(getActivity(), arItem, SECTIONS, true);

		mSwipeRefreshLayout = getView().findViewById(R.id.activity_main_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull to refresh asks only for records newer than the current sync key.
				RestNextRequset(nRecordSyncKey);
			}
		});

		ListView lv = (ListView) getView().findViewById(R.id.list);
		lv.setAdapter(contactAdapter);
		lv.setOnItemClickListener(mOnClickListener);
		lv.setOnItemLongClickListener(mOnLongClickListener);
		lv.setCacheColorHint(0);

		IndexBar bar = (IndexBar) getView().findViewById(R.id.indexbar);
		// The index bar scrolls this list by the same SECTIONS string the adapter uses to place
		// rows.
		bar.setListView(lv);
		bar.setIndex(SECTIONS);

		callback = new ItemCallback() {
			@Override
			public void selectView(View v) {
				ImageView iv = (ImageView) v;
			}

			@Override
			public void setChecked(CellTemplate item, boolean bToggle) {
			}

			@Override
			public boolean IsLastItem(CellTemplate item) {
				return false;
			}

			@Override
			public void selectView(View v, int pos) {
			}
		};

		nIntentType = getActivity().getIntent().getIntExtra("TYPE", 0);
		// Bit 4 of TYPE turns on picker mode; for example, a TYPE of 5 has it set and a TYPE of 2
		// does not.
		if ((nIntentType & 4) != 0) {
			nCheckVisible = View.VISIBLE;
		}

		// Photo URLs are built for the internal or external address according to this flag.
		bInternal = getActivity().getIntent().getBooleanExtra("INTERNAL", true);
	}

	// Map old onClickListener to new Android SDK onItemClickListener
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			return onListItemLongClick((ListView) parent, v, position, id);
		}
	};

	/**
	 * Stops the swipe spinner through a Handler post 10 ms later instead of directly, so it runs
	 * as a separate step on the Handler's thread.
	 */
	public void refreshEnd() {
		// Progressbar 종료!
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, 10);
	}

	/**
	 * A plain click opens the contact, or returns it to the caller in picker mode. In check mode
	 * it toggles the row and updates insertRecords. Separator rows are ignored.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (v instanceof SeparatorItemView) return;

		ContactItem item = (ContactItem)l.getAdapter().getItem(position);
		if (nCheckVisible == View.GONE) {
			selectItem = (ContactItem)l.getAdapter().getItem(position);
			selectView = v;
			contactViewer(selectItem);
		} else {
			((ContactItemView)v).setCheck();
			addMemberRecord((Contact)item.getTag(), item.check);
		}
	}

	protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
		// Section separator rows are not contacts and take no long clicks.
		if (v instanceof SeparatorItemView) return false;

		selectItem = (ContactItem)l.getAdapter().getItem(position);
		selectView = v;
		// The menu is rebuilt on each long click, so cmds always matches the dialog on screen.
		cmds = new ArrayList<String>();
		cmds.add(getString(R.string.RECORD_GROUP));
		cmds.add(getString(R.string.RECORD_MODIFY));
		cmds.add(getString(R.string.RECORD_DELETE));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
		.setTitle(selectItem.text)
		.setItems(
			cmds.toArray(new String[cmds.size()]),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					longClickAction(which);
				}
			}).setNegativeButton(getString(R.string.CANCEL_BUTTON), null).show();

		return true;
	}

	// 단말의 전체 연락처를 서버에 등록
	private void displayContacts() {
		// Reads the device's contacts and uploads them in one batch; replies go to mAfterSync. A
		// null list goes straight to resultMessage(0), which dismisses the wait dialog and falls
		// back to a normal search.
		ContactsHelper helper = new ContactsHelper();
		ArrayList<SyncRecord> records = helper.GetContacts(getActivity().getContentResolver(), false);
		if (records != null) {
			// RestSync must come first: it creates restContact and resets m_nCount before
			// InsertRecords uses them.
			RestSync();
			restContact.InsertRecords(records);
		} else {
			resultMessage(0);
		}
	}

	/**
	 * Shows the wait dialog, then runs the upload 500 ms later on a Timer thread instead of the
	 * caller's thread. The timer is cancelled in finally, so its thread ends even if the upload
	 * throws.
	 */
	private void taskContacts() {
		waitDialog.show();
		final Timer timer = new Timer();
		onTask = new TimerTask() {
			@Override
			public void run() {
				try {
					displayContacts();
				} finally {
					timer.cancel();
				}
			}
		};
		timer.schedule(onTask, 500L);
	}

	private void longClickAction(int iIndex) {
		if (cmds.size() <= iIndex) {
			return;
		}
		String strCmd = cmds.get(iIndex);
	}

	private void contactViewer(ContactItem contact) {
		Intent intent;
		// In picker mode the contact goes into RestDataSync as an email Recipient and its server
		// ID goes into the result, and the activity finishes. Otherwise ContactViewer opens with
		// the ID and current folder, and its result comes back through activityResult.
		if ((nIntentType & 4) != 0) {
			Recipient recipient = new Recipient();
			recipient.emailAddress = contact.subtitle2;
			recipient.displayName = contact.text;

			intent = new Intent();
			GlobalVelrirel app = (GlobalVelrirel) getActivity()
					.getApplicationContext();
			CommonVariables.RestDataSync.SetObject(ContactField.EMAIL,
					SyncAction.SYNC_EXISTS, recipient);
			Contact member = (Contact) contact.getTag();
			intent.putExtra("ID", member.m_key.serverId);
			getActivity().setResult(getActivity().RESULT_OK, intent);
			getActivity().finish();
		} else {
			Contact member = (Contact) contact.getTag();
			intent = new Intent(getActivity(), ContactViewer.class);
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, contact.text);
			intent.putExtra("ID", member.m_key.serverId);
			intent.putExtra("Inbox", m_szCollectionId);
			intent.putExtra("Service", "Friends");
			getActivity().startActivityForResult(intent, 0);
		}
	}

	/**
	 * Sends a delete for one contact with replies on mAfterDelete; m_nDataSync is reset first so a
	 * failure without confirmation reports as not deleted.
	 */
	private void deleteRecord(Contact member) {
		m_nDataSync = SyncAction.SYNC_EXISTS;
		restContact = new ContactsSyncer(mAfterDelete);
		GlobalVelrirel app = (GlobalVelrirel) getActivity()
				.getApplicationContext();
		restContact.SetConnectPoint(app
				.GetServiceLoginInfo("Friends",
						false));
		restContact.SetCollectionId(m_szCollectionId);
		restContact.DeleteRecord(member);
	}

	/**
	 * A non-empty local table is shown at once and only newer records are requested; otherwise a
	 * full first request is made.
	 */
	public void loadData() {
		if (!FriendsList()) {
			RestRequest();
		} else {
			RestNextRequset(nRecordSyncKey);
		}
	}

	/**
	 * Receives search replies. 0 ends a page, 1 re-enables list notifications, 2 carries one
	 * Contact, and any negative code ends the refresh.
	 */
	Handler mAfterDown = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (restSearch != null && restSearch.isAlive()) {
						restSearch.interrupt();
					}
					// A full page means more may follow. For example, with a request size of 50
					// and 50 fetched, the next page starts at GetNextPosition; with 30 fetched,
					// paging stops.
					if (restSearch.GetFetchCount() >= restSearch.GetRequestSize()) {
						int nReqPosition = restSearch.GetNextPosition();
						restSearch = null;
						RestSearch(null, nReqPosition);
					} else {
						GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();
						// Only when paging ends is the highest sync key saved, so the next refresh
						// starts after the last record received.
						app.updateFriendsSyncKey(nRecordSyncKey);
						refreshEnd();
						contactAdapter.setNotifyOnChange(false);
						// A response code of 401 or higher asks the user to log in again.
						if (restSearch.GetResponseCode() >= 401) {
							app.showLoginDialog(getActivity(), null);
						}
					}
					break;
				case 1:
					contactAdapter.setNotifyOnChange(true);
					break;
				case 2:
					Contact info = (Contact) msg.obj;
					// FriendsAdd returns false for a record already stored that is not newer than
					// the key. Otherwise the row with the same server ID is replaced in place, or
					// a new row is added in sorted position.
					if (FriendsAdd(info)) {
						int iIndex = GetContactItem(info.m_key.serverId);
						if (iIndex >= 0) {
							ContactUpdateItem(info, iIndex);
						} else {
							contactAdd(info, true);
						}
					}
					break;
				default:
					if (msg.what < 0) {
						refreshEnd();
					}
					break;
			}
		}
	};

	/**
	 * Receives delete replies: 0 and 1 hide and show the progress bar, and 2 reports a record.
	 */
	Handler mAfterDelete = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					mActivity.setVisibility(View.INVISIBLE);
					break;
				case 1:
					mActivity.setVisibility(View.VISIBLE);
					break;
				case 2:
					SyncRecord member;
					// The selected row is removed only when the reply is a delete with status 1;
					// that success also sets m_nDataSync, which the final message checks.
					if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
						member = (SyncRecord) msg.obj;
						if (member.m_key.status == 1) {
							m_nDataSync = SyncAction.SYNC_DELETE;
							contactAdapter.setNotifyOnChange(true);
							contactAdapter.remove(selectItem);
							contactAdapter.setNotifyOnChange(false);
						}
					}
					break;
				default:
					if (msg.what < 0) {
						if (mActivity.getVisibility() == View.VISIBLE) {
							mActivity.setVisibility(View.INVISIBLE);
						}
						// On the closing negative code, a failure dialog appears unless a delete
						// was confirmed.
						resultMessage(m_nDataSync);
					}
					break;
			}
		}
	};

	/**
	 * Receives upload replies. Code 2 counts each record created with status 1, code 0 reports the
	 * total, and a negative code reports failure.
	 */
	Handler mAfterSync = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					resultMessage(m_nCount);
					break;
				case 1:
					break;
				case 2:
					SyncRecord member;
					if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
						member = (SyncRecord) msg.obj;
						if (member.m_key.status == 1) {
							++m_nCount;
						}
					}
					break;
				default:
					if (msg.what < 0) {
						mActivity.getVisibility();
						resultMessage(-1);
					}
					break;
			}
		}
	};

	/**
	 * Ends an upload. A positive count stores the current time as the last sync date in memory and
	 * in preferences, so later requests skip the upload offer. A negative result with no count
	 * shows an error. In every case a fresh search from position 0 follows.
	 */
	private void resultMessage(int nResult) {
		waitDialog.dismiss();
		if (m_nCount > 0) {
			CommonVariables app = (GlobalVelrirel) getActivity()
					.getApplicationContext();
			SharedPreferences settings = getActivity()
					.getSharedPreferences(
							BasicApplication.DEFAULT_PREFERENCE_NAME,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			app.m_dtLastSync = new Date(System.currentTimeMillis());
			editor.putLong("SyncDate", app.m_dtLastSync.getTime());
			editor.commit();
		} else if (nResult < 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.error_title))
					.setMessage(getString(R.string.MSG_CONTACT_SYNC_FAILED))
					.setPositiveButton(getString(R.string.confirm_title), null)
					.show();
		}

        restReset(null);
        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
	}

	/**
	 * Shows the delete failure dialog for any outcome other than SYNC_DELETE.
	 */
	private void resultMessage(SyncAction nResult) {
		if (nResult != SyncAction.SYNC_DELETE) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.error_title))
					.setMessage(getString(R.string.MSG_DELETE_FAILED))
					.setPositiveButton(getString(R.string.confirm_title), null)
					.show();
		}
	}

	/**
	 * A last sync time of 0 means the device's contacts were never uploaded, so the user is asked
	 * first; otherwise a search starts from position 0.
	 */
	public void RestRequest() {
		final GlobalVelrirel app = (GlobalVelrirel) getActivity()
				.getApplicationContext();
		if (app.m_dtLastSync.getTime() == 0) {
			contactSync();
		} else {
			restReset(null);
			restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
		}
	}

	/**
	 * Like RestRequest, but sends the sync key as a decimal token, so 130 becomes "130", to fetch
	 * only records past it.
	 */
	public void RestNextRequset(long nToken) {
		final GlobalVelrirel app = (GlobalVelrirel) getActivity()
				.getApplicationContext();
		if (app.m_dtLastSync.getTime() == 0) {
			contactSync();
		} else {
			restReset(null);
			String szToken = String.format("%d", nToken);

			restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, szToken, false);
		}
	}

	/**
	 * Confirming uploads the device's contacts; cancelling skips the upload and searches directly.
	 */
	private void contactSync() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.confirm_title))
				.setMessage(getString(R.string.NEED_CONTACT_SYNC_MESSAGE))
				.setPositiveButton(getString(R.string.confirm_title),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								taskContacts();
							}
						})
				.setNegativeButton(getString(R.string.cancel_title),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
						        restReset(null);
						        restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
							}
						}).show();
	}

	/**
	 * Replaces restSearch with a new client bound to mAfterDown and points it at a folder. Every
	 * PostSearch in this class is preceded by a call here, because restSearch can be null.
	 */
	private void restReset(String szFolderId) {
		restSearch = new AddressBookAdapter(mAfterDown);
		Log.d("..........",
				String.format("SERVICE REQUEST: %s",
						"Friends"));
		GlobalVelrirel app = (GlobalVelrirel) getActivity()
				.getApplicationContext();
		restSearch.SetConnectPoint(app
				.GetServiceLoginInfo("Friends", false));

		String szFolder = szFolderId;
		// Without a folder ID, the client's contacts folder is used, and it is remembered in
		// m_szCollectionId.
		if (StringUtils.isEmpty(szFolder)) {
			szFolder = restSearch.GetFolderId(
					FolderType.CONTACTS_FOLDER.ordinal(), "0");
		}
		restSearch.Reset();
		restSearch.SetCollectionId(szFolder);
		m_szCollectionId = szFolder;
	}

	/**
	 * Repeats a search on the current folder from position nRequest, by display name when szValue
	 * is given; mAfterDown uses it to fetch the next page.
	 */
	private void RestSearch(String szValue, int nRequest) {
		restReset(m_szCollectionId);
		if (!StringUtils.isEmpty(szValue)) {
			restSearch.postSearchByField(
					restSearch.GetConnectUrl("Search"),
					nRequest, szValue, true, SearchField.DISPLAYNAME);
		} else {
			restSearch.PostSearch(restSearch.GetConnectUrl("Search"), nRequest, null, true);
		}
	}

	/**
	 * Creates the upload client with replies on mAfterSync and zeroes the created count.
	 */
	private void RestSync() {
		restContact = new ContactsSyncer(mAfterSync);

		GlobalVelrirel app = (GlobalVelrirel) getActivity()
				.getApplicationContext();
		restContact.SetConnectPoint(app.GetServiceLoginInfo(
				"Friends", false));
		m_nCount = 0;
	}

	/**
	 * Stores a server record in the local table and keeps the highest sync key. For example, with
	 * the key at 120, a record with ID 130 raises it to 130 and is stored. A record with ID 100
	 * whose server ID is already in the table returns false. With no table it still returns true,
	 * so the row is shown.
	 */
	private boolean FriendsAdd(Contact info) {
		GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();
		if (app.friendsTable != null) {
			// szRecordSyncID must be a decimal number; Long.parseLong throws on anything else.
			long nRecord = Long.parseLong(info.szRecordSyncID);
			if (nRecord > nRecordSyncKey) {
				nRecordSyncKey = nRecord;
			} else {
				// 이미 가지고 있는 레코드이면 추가하지 않음
				if (app.friendsTable.selectRecord(info.m_key.serverId) != null) {
					return false;
				}
			}

			app.friendsTable.addRecord(info);
		}

		return true;
	}

	/**
	 * Adds every stored record unsorted, raising the sync key to the largest ID, and returns true
	 * only if at least one record was found.
	 */
	private boolean FriendsList() {
		GlobalVelrirel app = (GlobalVelrirel) getActivity()
				.getApplicationContext();
		if (app.friendsTable != null) {
			ArrayList<Contact> list = app.friendsTable.GetMemberRegisterList(0);
			if (list != null && list.size() > 0) {
				for (Contact info : list) {
					long nRecord = Long.parseLong(info.szRecordSyncID);
					if (nRecord > nRecordSyncKey) {
						nRecordSyncKey = nRecord;
					}
					contactAdd(info, false);
				}
				return true;
			}
		}
		return false;
	}

	private void contactAdd(Contact info, boolean bSort) {
		// Only the company and the first email are shown; the email is null when the list is empty.
		// The variable named title holds the email.
		String company = info.company;
		String title = (info.emails.size() > 0) ? info.emails.get(0).value : null;

		String szMail = info.m_key.serverId;
		// The photo is keyed by the email, or by the server ID when there is no email. The cached
		// file is always named after the server ID.
		String szPhotoId = StringUtils.isEmpty(title)? szMail : title;
		String strUrl = UrlBuilder.getPhotoUrl(szPhotoId, info.imageSync, "Friends", bInternal, getActivity().getBaseContext());
		String strFilePath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", szMail));
		LoadRequest req = new LoadRequest(strUrl, strFilePath, info.imageSync, null, getActivity().getBaseContext(), R.drawable.user, false);
		ContactItem item = new ContactItem(info.fullName, company, title, nCheckVisible, false, req);
		item.enabled = true;
		item.setBridge(callback);
		item.setTag(info);
		// bSort decides how getSection places the name; the bulk load from the table passes false
		// and single server additions pass true.
		int iSection = contactAdapter.getSection(info.fullName, bSort);
		contactAdapter.addItem(item, iSection);
	}

	/**
	 * Rebuilds the row at nIndex from a newer record. Unlike contactAdd, the photo URL always uses
	 * the server ID.
	 */
	private void ContactUpdateItem(Contact info, int nIndex) {
		String company = info.company;
		String title = (info.emails.size() > 0) ? info.emails.get(0).value : null;

		String strUrl = UrlBuilder.getPhotoUrl(info.m_key.serverId, info.imageSync, "Friends", bInternal, getActivity().getBaseContext());
		String strFilePath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", info.m_key.serverId));
		LoadRequest req = new LoadRequest(strUrl, strFilePath, info.imageSync, null, getActivity().getBaseContext(), R.drawable.user, false);
		ContactItem item = new ContactItem(info.fullName, company, title, nCheckVisible, false, req);
		item.enabled = true;
		item.setBridge(callback);
		item.setTag(info);
		// The old row is replaced in place by the new item. The list is then invalidated so
		// it redraws.
		contactAdapter.remove(contactAdapter.getItem(nIndex));
		contactAdapter.insert(item, nIndex);
		contactAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Linear search for the row with this server ID; rows without a Contact tag are skipped, and
	 * -1 means no match or no ID.
	 */
	private int GetContactItem(String szRecord) {
		if (StringUtils.isEmpty(szRecord))
			return -1;

		int nIndex = -1;
		for (int k = 0; k < contactAdapter.getCount(); k++) {
			CellTemplate item = contactAdapter.getItem(k);
			if (item.getTag() != null) {
				if (szRecord.compareTo(((Contact) item.getTag()).m_key.serverId) == 0) {
					nIndex = k;
					break;
				}
			}
		}
		if (nIndex < 0) {
			return -1;
		}

		return nIndex;
	}

	/**
	 * Updates the selected row's name, company and email in place and redraws its view when one is
	 * held.
	 */
	private void contactModify(Contact info) {
		String company = info.company;
		String title = (info.emails.size() > 0) ? info.emails.get(0).value : null;

		if (selectItem != null) {
			selectItem.text = info.fullName;
			selectItem.subtitle = company;
			selectItem.subtitle2 = title;
			if (selectView != null) {
				((ContactItemView) selectView).setObject(selectItem);
			}
		}
	}

	/**
	 * Handles results. For PICK_MEMBERS, checked attendees copied through RestDataSync are added
	 * and that shared list is emptied. With an intent, a changed folder ID reloads the list. With
	 * no intent, the create, update or delete held in RestDataSync is applied to the list.
	 */
	protected void activityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PICK_MEMBERS) {
			if (resultCode == getActivity().RESULT_OK) {
				GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();
				if (CommonVariables.RestDataSync.CodeElement == ContactField.ATTENDEE) {
					if (CommonVariables.RestDataSync.getElementSyncType() == SyncAction.SYNC_COPY) {
						ArrayList<Contact> contacts = (ArrayList<Contact>) CommonVariables.RestDataSync.GetObject(ContactField.ATTENDEE);
						if (contacts.size() > 0) {
							for (int k = 0; k < contacts.size(); k++) {
								Contact record = contacts.get(k);
								// Only records with selectState 1 are added, each in sorted
								// position.
								if (record.selectState == 1) {
									contactAdd(record, true);
								}
							}
							contacts.clear();
							contactAdapter.notifyDataSetChanged();
						}
					}
				}
				// Confirm runs on every successful pick, even when nothing was copied.
				CommonVariables.RestDataSync.Confirm();
			}
		} else if (resultCode == getActivity().RESULT_OK) {
			// 폴더가 바뀌어 있으면 reset 후 재요청...
			if (intent != null) {
				String szFolder = intent.getExtras().getString("ID");
				// A different folder ID clears the list and requests the first page of that
				// folder.
				if (!StringUtils.isEmpty(szFolder) && szFolder.compareTo(m_szCollectionId) != 0) {
					contactAdapter.setNotifyOnChange(true);
					contactAdapter.clear();
					contactAdapter.setNotifyOnChange(false);
					restReset(szFolder);
					restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, null, true);
				} else if (szFolder == null) {
					// 폴더 아이디가 없는 요청이면...그릅을 가져오기...
					szFolder = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), 0);
					// Reloading the local table is skipped when the generic folder is already
					// listed.
					if (szFolder.compareTo(m_szCollectionId) == 0) {
						return;
					}
					ClearList();

					FriendsList();
				}
			} else {
				GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();
				Contact info = (Contact)CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);

				if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE) {
					contactAdapter.setNotifyOnChange(true);
					contactAdd(info, false);
					contactAdapter.setNotifyOnChange(false);
				} else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE) {
					contactAdapter.setNotifyOnChange(true);
					contactModify(info);
					contactAdapter.setNotifyOnChange(false);
				} else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
					contactAdapter.setNotifyOnChange(true);
					// A delete from the viewer applies to the row that was clicked to open it.
					contactAdapter.remove(selectItem);
					contactAdapter.setNotifyOnChange(false);
				}
				// Clear runs after any of the three actions, so a result is applied only once.
				CommonVariables.RestDataSync.Clear();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Interrupts any running search or sync so its replies stop after the fragment is gone.
		if (restSearch != null)
			restSearch.RestInterrupt();
		if (restContact != null)
			restContact.RestInterrupt();
		super.onDestroy();
	}

	private void ClearList() {
		contactAdapter.setNotifyOnChange(true);
		contactAdapter.clear();
		contactAdapter.setNotifyOnChange(false);
	}

	/**
	 * Keeps insertRecords in step with check marks, matched by server ID; contacts without one are
	 * ignored.
	 */
	private void addMemberRecord(Contact info, boolean bCheck) {
		if (StringUtils.isNull(info.m_key.serverId))
			return;

		for (Contact record : insertRecords) {
			if (record.m_key.serverId.compareTo(info.m_key.serverId) == 0) {
				// remove takes the object passed in, so the match depends on the list holding that
				// same object.
				if (!bCheck) insertRecords.remove(info);
				return;
			}
		}

		insertRecords.add(info);
	}

	/**
	 * Passes the checked contacts to the caller through RestDataSync as an attendee copy and
	 * closes the activity.
	 */
	private void RecipientAdd() {
		GlobalVelrirel app = (GlobalVelrirel) getActivity().getApplicationContext();
		CommonVariables.RestDataSync.SetObject(ContactField.ATTENDEE, SyncAction.SYNC_COPY, insertRecords);
		getActivity().setResult(getActivity().RESULT_OK, null);
		getActivity().finish();
	}
}
