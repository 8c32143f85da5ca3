/*
 * Shows the user's workgroups as either a flat list or an indented hierarchy, first from the
 * locally stored table and then from a server search that sends only records newer than the
 * highest stored sync key. Server records arrive on the mAfterDown handler, are saved through
 * WorkgroupAdd and then placed into the adapter by ConferenceAdd. The static
 * MemberWorkgroupDatabase.IsHierarchy flag picks the mode, and every loader, inserter and request
 * reads it, so it must be set before RestQuery runs. Bits of the TYPE extra decide whether a tap
 * returns a selection, opens the editor or opens the member list.
 */
package net.velrirel.framework.Workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import activesync.folder.FolderMode;
import activesync.folder.FolderSyncRequest;
import activesync.folder.FolderVisibility;
import activesync.folder.ServiceTypes;
import activesync.contacts.Contact;
import app.service.contact.FolderType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.ToggleIconTextView;
import net.velrirel.framework.sync.WorkgroupSearch;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.items.TeamworkItem;
import net.velrirel.framework.itemview.TeamworkItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class CollaborationListViewer extends AppCompatActivity {
	/**
	 * Backing list handed to recordAdapter in onCreate; rows are added and removed through the
	 * adapter rather than here.
	 */
	private List<CellTemplate> arItem;
	/**
	 * Row last tapped, with its view below; onActivityResult changes or removes this row, not a
	 * row looked up by id.
	 */
	private TeamworkItem selectItem;

	private View selectView;
	/**
	 * Bit flags from the TYPE extra: low two bits equal to 2 select hierarchy mode, 4 returns a
	 * selection, 0x40 enables editing and the Add menu, and 0x80 skips the server request.
	 */
	private int nIntentType = 0;
	private int nServiceType = ServiceTypes.DEFAULT_SERVICE;
	/**
	 * Highest numeric szRecordSyncID seen so far, sent as the sync key so the server returns only
	 * newer records.
	 */
	private long nRecordSyncKey = 0;

	private final int MENU_REFRESH_ITEM = 1;

	public String m_szCollectionId;
	private String m_szLastId = null;
	/**
	 * Workgroups in hierarchy order, searched by findDepth; it is never left null, because handler
	 * message 2 and onActivityResult append to it.
	 */
	private ArrayList<Workgroup> arrayList;

	private FolderSyncRequest restConnect;
	private WorkgroupSearch restSearch;

	private MemberWorkgroupDatabase dbWorkgroupManager;
	private ItemAdapter recordAdapter;
	private ToggleIconTextView toggleIcon;
	private RestProgressBar mActivity; // 활동중 나타나는 progressbar

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
	};

	/**
	 * The adapter notifies only while the flag is on, so it is switched on just for the clear and
	 * then off again for the batch adds that follow.
	 */
	private void ClearList() // drawList에러케이션 목록을 비운다.
	{
		recordAdapter.setNotifyOnChange(true);
		recordAdapter.clear();
		recordAdapter.setNotifyOnChange(false);
	}

	/**
	 * Flat-mode row: directory entries are skipped, and records whose service type is 0 get the
	 * contacts icon instead of the type icon.
	 */
	private void ConferenceAdd(Workgroup conference) {
		if (conference.nConferenceType == FolderMode.DirectoryMode.ordinal())
			return;

		GlobalVelrirel.getStorageFilename("default");
		getBaseContext();
		TeamworkItem newRecord;
		if (conference.nServiceType == 0)
			newRecord = new TeamworkItem(conference.szGroupName,
					getConferenceModeString(conference.nAccessMode),
					R.drawable.contacts_blue, R.drawable.gray_indicator);
		else
			newRecord = new TeamworkItem(conference.szGroupName,
					getConferenceModeString(conference.nAccessMode),
					getDrawableId(conference.nConferenceType),
					R.drawable.gray_indicator);
		if (conference.nConferenceType == FolderMode.DirectoryMode.ordinal()) {
			newRecord.enabled = false;
		}

		// The Workgroup is kept as the row tag so clicks and the parent lookups can read its keys
		// back.
		newRecord.setTag(conference);

		recordAdapter.add(newRecord);
	}

	/**
	 * Hierarchy-mode row, inserted just after its parent's block so children appear under their
	 * parent. Example: rows A, B (parent A), C (parent B); adding D with parent A gives parent
	 * position 0, last direct child 1, so D goes in at index 2.
	 */
	private void ConferenceAdd(Workgroup conference, int nLevel, int nPos) {
		GlobalVelrirel.getStorageFilename("default");
		getBaseContext();
		TeamworkItem newRecord;
		if (conference.nServiceType == 0)
			newRecord = new TeamworkItem(conference.szGroupName,
					getConferenceModeString(conference.nAccessMode),
					R.drawable.contacts_blue, R.drawable.gray_indicator, nLevel);
		else
			newRecord = new TeamworkItem(conference.szGroupName,
					getConferenceModeString(conference.nAccessMode),
					getDrawableId(conference.nConferenceType),
					R.drawable.gray_indicator, nLevel);

		newRecord.setTag(conference);

		if (conference.nConferenceType == FolderMode.DirectoryMode.ordinal()) // Directory
			newRecord.enabled = false;
		else {
			// nPos 0 is the first row, whose state comes from getRootConfirm. Records pushed
			// through mAfterDown pass their index in arrayList.
			if (nPos == 0)
				newRecord.enabled = getRootConfirm();
			else if (nServiceType > 0
					&& (nServiceType & conference.nServiceType) == 0)
				newRecord.enabled = false;
		}

		int nParentPos = getParentPosition(conference.m_key.parentId);
		if (nParentPos >= 0)
			recordAdapter.insert(newRecord, ++nParentPos);
		else
			recordAdapter.add(newRecord);

		// The row matching the ID extra names the action bar.
		if (!StringUtils.isEmpty(m_szCollectionId)
				&& conference.m_key.serverId.compareTo(m_szCollectionId) == 0) {
			getSupportActionBar().setTitle(conference.szGroupName);
		}
	}

	/**
	 * Drops the first entry with the same server id from the shared conference list, then removes
	 * the tapped row; an empty server id does nothing.
	 */
	private void ConferenceDelete(Workgroup conference) {
		if (StringUtils.isEmpty(conference.m_key.serverId))
			return;
		for (int i = 0; i < dbWorkgroupManager.m_ArrayConference.size(); i++) {
			if (conference.m_key.serverId.compareTo(dbWorkgroupManager.m_ArrayConference
					.get(i).m_key.serverId) == 0) {
				dbWorkgroupManager.m_ArrayConference.remove(i);
				break;
			}
		}

		if (selectItem != null)
			recordAdapter.remove(selectItem);
	}

	private void ConferenceModify(Workgroup conference) {
		if (StringUtils.isEmpty(conference.m_key.serverId))
			return;
		// Removing and re-adding at the same index replaces the entry without changing its place
		// in the list.
		for (int i = 0; i < dbWorkgroupManager.m_ArrayConference.size(); i++) {
			if (conference.m_key.serverId.compareTo(dbWorkgroupManager.m_ArrayConference
					.get(i).m_key.serverId) == 0) {
				dbWorkgroupManager.m_ArrayConference.remove(i);
				dbWorkgroupManager.m_ArrayConference.add(i, conference);

				break;
			}
		}

		// The tapped row takes the new name and mode and has its counters reset to 0; its view is
		// redrawn directly because the adapter list itself does not change.
		if (selectItem != null) {
			selectItem.text = conference.szGroupName;
			selectItem.subtitle = getConferenceModeString(conference.nAccessMode);
			selectItem.drawableId = R.drawable.user;
			selectItem.bulletin = 0;
			selectItem.schedule = 0;
			selectItem.poll = 0;
			if (selectView != null)
				((TeamworkItemView) selectView).setObject(selectItem);
		}
	}

	private void GroupSelect(String szId, String szName) {
		Intent intent = new Intent();
		intent.putExtra("NAME", szName);
		intent.putExtra("ID", szId);
		// -1 is Activity.RESULT_OK; the caller receives the chosen id and name.
		setResult(-1, intent);
		finish();
	}

	/**
	 * With no stored rows the key stays 0 and the server sends everything; otherwise only records
	 * past nRecordSyncKey are asked for.
	 */
	private void RestQuery() {
		long nSyncKey = 0;
		boolean bTable;

		bTable = WorkgroupList();
		if (bTable)
			nSyncKey = nRecordSyncKey;

		RestNextRequset(nSyncKey);
	}

	/**
	 * Returns true when there is no table, so the row is still shown; returns false when
	 * addWorkgroup reports 0 or less, and the caller then skips the row. Long.parseLong throws on
	 * a non-numeric sync id.
	 */
	private boolean WorkgroupAdd(Workgroup conference) {
		int nType;
		boolean bStatus = true;
		GlobalVelrirel globalVariable = (GlobalVelrirel) getApplicationContext();

		if (globalVariable.workgroupTable != null) {
			// 2: hierarchy list, 1: plain list
			if (MemberWorkgroupDatabase.IsHierarchy)
				nType = 2;
			else
				nType = 1;
		} else
			return bStatus;

		long nKey = Long.parseLong(conference.szRecordSyncID);
		if (nKey > nRecordSyncKey)
			nRecordSyncKey = nKey;

		// Each saved record takes the next palette color, because colorPosition is advanced on
		// every call.
		conference.nColor = globalVariable
				.getDefaultColor(globalVariable.colorPosition++);

		if (globalVariable.workgroupTable.addWorkgroup(conference, nType) <= 0)
			bStatus = false;

		return bStatus;
	}

	/**
	 * Fills the adapter from the stored table and returns true only if at least one row was
	 * loaded. When it returns false, arrayList is left empty but not null.
	 */
	private boolean WorkgroupList() {
		int nType;
		GlobalVelrirel globalVariable = (GlobalVelrirel) getApplicationContext();

		if (globalVariable.workgroupTable != null) {
			// 2: hierarchy list, 1: plain list
			if (MemberWorkgroupDatabase.IsHierarchy)
				nType = 2;
			else
				nType = 1;
		} else {
			arrayList = new ArrayList<Workgroup>(); // create new ArrayList
			return false;
		}

		arrayList = globalVariable.workgroupTable.GetWorkgroupList(nType);

		if (arrayList == null || arrayList.size() == 0) {
			arrayList = new ArrayList<Workgroup>(); // create new ArrayList
			return false;
		}

		String szId;
		String szParentId;
		String szName;
		int nLevel;
		int nPos = 0;

		// Reset before the scan so the key reflects only the rows loaded now.
		nRecordSyncKey = 0;
		for (Workgroup conference : arrayList) {
			long nKey = Long.parseLong(conference.szRecordSyncID);
			if (nKey > nRecordSyncKey)
				nRecordSyncKey = nKey;
			nLevel = findDepth(conference, arrayList);
			if (!MemberWorkgroupDatabase.IsHierarchy)
				ConferenceAdd(conference);
			else
				ConferenceAdd(conference, nLevel, nPos);
			// nPos is the row's index in arrayList; index 0 gets its enabled state from
			// getRootConfirm.
			nPos++;
			szId = conference.m_key.serverId;
			szParentId = conference.m_key.parentId;
			szName = conference.szGroupName;
			Log.d("............",
					String.format("ConferenceRecord %s %s -> %s %d", szId,
							szParentId, szName, nKey));
		}

		return true;
	}

	private void WorkgroupRefresh() {
		toggleIcon.ToggleButton().isChecked();

		// The title and toggle label set below describe the mode being switched to; the flip has
		// to happen before RestQuery, which reads IsHierarchy.
		MemberWorkgroupDatabase.IsResetConference = true;
		// 리스트를 새로 요청한다.
		if (!MemberWorkgroupDatabase.IsHierarchy) {
			getSupportActionBar().setTitle(
					getString(R.string.TITLE_ORGANIZATION));
			toggleIcon.SetText(getString(R.string.MY_COLLABORATION_REFRESH_TITLE));
		} else {
			getSupportActionBar().setTitle(
					getString(R.string.MY_COLLABORATION_TITLE));
			toggleIcon.SetText(getString(R.string.TITLE_REFRESH_ORGANIZATION));
		}
		MemberWorkgroupDatabase.IsHierarchy = !MemberWorkgroupDatabase.IsHierarchy;
		ClearList();
		RestQuery();
	}

	/**
	 * Counts ancestors by walking parentId links through the list. Example: C with parent B, whose
	 * parent is root A, gives 1 + 1 + 0 = 2. A parent missing from the list counts as a root.
	 */
	private int findDepth(Workgroup conference, ArrayList<Workgroup> plainList) {
		if (StringUtils.isEmpty(conference.m_key.parentId))
			return 0;
		for (int q = 0; q < plainList.size(); q++) {
			Workgroup tModel = plainList.get(q);
			if (conference.m_key.parentId.compareTo(tModel.m_key.serverId) == 0) // id vs parent.id
				return findDepth(tModel, plainList) + 1;
		}
		return 0;
	}

	/**
	 * Returns null for an access mode that matches none of the listed visibilities.
	 */
	private String getConferenceModeString(int access_mode) {
		String string = null;
		if (access_mode == FolderVisibility.None.ordinal())
			string = getString(R.string.TITLE_NONE_MODE);
		else if (access_mode == FolderVisibility.Private.ordinal())
			string = getString(R.string.TITLE_PRIVATE_MODE);
		else if (access_mode == FolderVisibility.Public.ordinal())
			string = getString(R.string.TITLE_PUBLIC_MODE);
		else if (access_mode == FolderVisibility.Protected.ordinal())
			string = getString(R.string.TITLE_PROTECTED_MODE);
		else if (access_mode == FolderVisibility.Secrete.ordinal())
			string = getString(R.string.TITLE_SECRETE_MODE);
		return string;
	}

	private int getDrawableId(int nConferenceType) {
		if (nConferenceType == FolderMode.DirectoryMode.ordinal())
			return R.drawable.icon_notify;
		else
			return R.drawable.real_timetable_check;
	}

	/**
	 * Scans from the parent's row to the end and keeps the last row whose parentId is the given
	 * id; if there is none, the parent's own index is returned. Only direct children are matched.
	 */
	private int getLastPosition(String conferenceId, int pos) {
		int Id = pos;
		Workgroup conference;

		if (StringUtils.isEmpty(conferenceId))
			return -1;

		while (pos < recordAdapter.getCount()) {
			conference = (Workgroup) recordAdapter.getItem(pos).getTag();
			if (!StringUtils.isEmpty(conference.m_key.parentId)
					&& conference.m_key.parentId.compareTo(conferenceId) == 0)
				Id = pos;

			pos++;
		}

		return Id;
	}

	/**
	 * Returns -1 for an empty id or a parent with no row, and the caller then appends at the end.
	 */
	private int getParentPosition(String conferenceId) {
		int pos = 0;
		Workgroup conference;

		if (StringUtils.isEmpty(conferenceId))
			return -1;

		while (pos < recordAdapter.getCount()) {
			conference = (Workgroup) recordAdapter.getItem(pos).getTag();
			if (conference.m_key.serverId.compareTo(conferenceId) == 0)
				return getLastPosition(conferenceId, pos);

			pos++;
		}

		return -1;
	}

	/**
	 * The first hierarchy row is enabled for no filter (0) or for the default, root or
	 * extended-root service type.
	 */
	private boolean getRootConfirm() {
		return nServiceType == 0 || nServiceType == ServiceTypes.DEFAULT_SERVICE
				|| nServiceType == ServiceTypes.ROOT_SERVICE
				|| nServiceType == ServiceTypes.EXTENDED_ROOT_SERVICE;
	}

	/**
	 * Created on the activity's thread and passed to both request objects. Messages: 0 ends a
	 * request, 1 starts one, 2 carries one Workgroup, and a negative value is a failure that only
	 * hides the progress bar.
	 */
	Handler mAfterDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// restConnect is interrupted as a thread if it is still running.
				if (restConnect != null && restConnect.isAlive())
					restConnect.interrupt();
				mActivity.setVisibility(View.INVISIBLE);
				// Notification stays off between requests, so later batch changes do not redraw
				// the list after every row.
				recordAdapter.setNotifyOnChange(false);
				return;
			}

			if (msg.what == 1) {
				recordAdapter.setNotifyOnChange(true);
				mActivity.setVisibility(View.VISIBLE);
				return;
			}

			if (msg.what == 2) {
				Workgroup conference;

				conference = (Workgroup) msg.obj;
				// A record the table rejects is not shown; in hierarchy mode it is appended to
				// arrayList first so findDepth can find its own parents.
				if (WorkgroupAdd(conference)) {
					if (MemberWorkgroupDatabase.IsHierarchy) {
						arrayList.add(conference);
						int nLevel = findDepth(conference, arrayList);
						ConferenceAdd(conference, nLevel, arrayList.size() - 1);
					} else
						ConferenceAdd(conference);
				}

				return;
			}

			if (msg.what < 0) {
				if (mActivity.getVisibility() == View.VISIBLE)
					mActivity.setVisibility(View.INVISIBLE);
				return;
			}
		}
	};

	/**
	 * Starts a search for workgroups newer than nSyncKey; with bit 0x80 in the intent type, only
	 * the stored list is used.
	 */
	public void RestNextRequset(long nSyncKey) {
		if ((nIntentType & 0x80) != 0)
			return;

		GlobalVelrirel globalVariable = (GlobalVelrirel) getApplicationContext();
		if (restSearch != null) {
			// The previous search is stopped and its pending record messages are dropped, so rows
			// from an old mode or key are not added after a switch.
			restSearch.RestInterrupt();
			mAfterDown.removeMessages(2);
		}
		restSearch = new WorkgroupSearch(mAfterDown);
		restSearch.SetConnectPoint(globalVariable.GetServiceLoginInfo("Workgroup", true));
		String szSyncKey = String.format("%d", nSyncKey);
		String szCollectionId;
		String szUrl;

		if (!MemberWorkgroupDatabase.IsHierarchy) { // 일반 리스트 인경우
			// Collection 1 matches the flat list type and collection 2 the hierarchy type used
			// when saving in WorkgroupAdd.
			szCollectionId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(),
					1L);
			restSearch.SetCollectionId(szCollectionId);
			szUrl = restSearch.GetConnectUrl("Search");
			restSearch.PostSearch(szUrl, 0, szSyncKey, false);
			getSupportActionBar().setTitle(
					R.string.MY_COLLABORATION_TITLE);
		} else {
			szCollectionId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(),
					2L);
			restSearch.SetCollectionId(szCollectionId);
			szUrl = restSearch.GetConnectUrl("Search");
			restSearch.PostSearch(szUrl, 0, szSyncKey, false);
			getSupportActionBar().setTitle(
					R.string.TITLE_ORGANIZATION);
		}

	}

	/**
	 * Posts a FolderSync request in flat mode or GetHierarchy in hierarchy mode; bClear empties
	 * the list first and redraws it at once.
	 */
	public void RestRequest(boolean bClear) {
		if (bClear) {
			recordAdapter.clear();
			recordAdapter.notifyDataSetChanged();
		}

		GlobalVelrirel globalVariable = (GlobalVelrirel) getApplicationContext();
		restConnect = new FolderSyncRequest(mAfterDown);
		restConnect.SetConnectPoint(globalVariable.GetServiceLoginInfo("Workgroup", true));
		String szUrl;

		if (!MemberWorkgroupDatabase.IsHierarchy) {
			szUrl = restConnect.GetConnectUrl("FolderSync");
			restConnect.PostRequest(szUrl);
			getSupportActionBar().setTitle(
					R.string.MY_COLLABORATION_TITLE);
		} else {
			szUrl = restConnect.GetConnectUrl("GetHierarchy");
			restConnect.PostRequest(szUrl);
			getSupportActionBar().setTitle(
					R.string.TITLE_ORGANIZATION);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Workgroup group;
		Contact contact;

		// Any RESULT_OK counts: the changed record arrives through RestDataSync, whether or not
		// the screen also hands back an Intent (WithgroupEditor always does).
		if (resultCode == RESULT_OK) {
			GlobalVelrirel globalVariable = (GlobalVelrirel) getApplicationContext();

			// The child screen leaves its change in the shared RestDataSync; a null Workgroup
			// means a contact record instead.
			group = (Workgroup) CommonVariables.RestDataSync.GetRecord(FolderType.GENERIC);
			if (group != null) {
				MemberWorkgroupDatabase.IsResetConference = true;
				if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE) {
					recordAdapter.setNotifyOnChange(true);
					// A new record joins the shared conference list as well as the rows, in the
					// same place it would take when loaded from the server.
					dbWorkgroupManager.m_ArrayConference.add(group);
					if (MemberWorkgroupDatabase.IsHierarchy) {
						arrayList.add(group);
						ConferenceAdd(group, findDepth(group, arrayList), arrayList.size() - 1);
					} else
						ConferenceAdd(group);
					recordAdapter.setNotifyOnChange(false);
				} else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE) {
					recordAdapter.setNotifyOnChange(true);
					ConferenceModify(group);
					recordAdapter.setNotifyOnChange(false);
				} else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
					recordAdapter.setNotifyOnChange(true);
					ConferenceDelete(group);
					recordAdapter.setNotifyOnChange(false);
				}
			} else {
				contact = (Contact) CommonVariables.RestDataSync
						.GetRecord(FolderType.CONTACTS_FOLDER);
				// For a contact-side delete, the tapped row's own Workgroup tag is removed.
				if (selectItem != null
						&& CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
					recordAdapter.setNotifyOnChange(true);
					group = (Workgroup) selectItem.getTag();
					ConferenceDelete(group);
					recordAdapter.setNotifyOnChange(false);
				}
			}
			// Cleared so that the same change is not applied again by a later result.
			CommonVariables.RestDataSync.Clear();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restore after the application's shared state was lost closes the screen instead of
		// running without it.
		if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
			finish();
			return;
		}
		GlobalVelrirel globalVariable = (GlobalVelrirel) getApplicationContext();

		setContentView(R.layout.with_workgroup_listviewer);

		mActivity = (RestProgressBar) findViewById(R.id.progress);

		arItem = new ArrayList<CellTemplate>();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recordAdapter = new ItemAdapter(this, arItem);
		ListView drawList = (ListView) findViewById(R.id.list);
		drawList.setAdapter(recordAdapter);
		drawList.setCacheColorHint(0);
		drawList.setOnItemClickListener(mOnClickListener);

		Intent intent = getIntent();
		m_szCollectionId = intent.getStringExtra("ID");
		nIntentType = intent.getIntExtra("TYPE", 0);
		nServiceType = intent.getIntExtra("SERVICETYPE",
				ServiceTypes.DEFAULT_SERVICE);
		// Hierarchy mode is set from the intent before RestQuery, which reads it when loading and
		// requesting.
		MemberWorkgroupDatabase.IsHierarchy = ((nIntentType & 3) == 2);

		dbWorkgroupManager = globalVariable.workgroupTable;
		RestQuery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 4 holds the toggle view, and tapping the toggle switches between flat and hierarchy
		// mode.
		MenuItem search = menu.add(0, 4, 0,
				getString(R.string.SCHEDULE_TODO));
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		toggleIcon = new ToggleIconTextView(this);
		search.setActionView(toggleIcon);

		toggleIcon.ToggleButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						WorkgroupRefresh();
					}
				});
		toggleIcon.SetText(getString(R.string.TITLE_REFRESH_ORGANIZATION));

		// The Add item appears only in edit mode, bit 0x40, and opens an empty editor through
		// MENU_REFRESH_ITEM.
		if ((nIntentType & 0x40) == 0x40) {
			MenuItem add = menu.add(0, MENU_REFRESH_ITEM, 0, "Add");
			add.setIcon(R.drawable.gd_action_bar_plus);
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Both requests are stopped before the activity is destroyed.
		if (restConnect != null)
			restConnect.RestInterrupt();
		if (restSearch != null)
			restSearch.RestInterrupt();
		super.onDestroy();
	}

	/**
	 * Remembers the tapped row and view for onActivityResult and publishes its id in the static
	 * m_szWorkgroupId. Select mode (bit 4) takes priority over edit mode (0x40); otherwise the
	 * member list opens.
	 */
	protected void onListItemClick(ListView l, View v, int rowIndex, long id) {
		selectItem = (TeamworkItem) (l.getAdapter()).getItem(rowIndex);
		selectView = v;

		Workgroup conference = (Workgroup) selectItem.getTag();
		String szWorkgroupId = conference.m_key.serverId;
		MemberWorkgroupDatabase.m_szWorkgroupId = szWorkgroupId;

		if ((nIntentType & 4) != 0)
			GroupSelect(szWorkgroupId, selectItem.text);
		else if ((nIntentType & 0x40) != 0) {
			Intent newActivity;
			WorkgroupParcelable data;
			newActivity = new Intent(this, WithgroupEditor.class);
			newActivity.putExtra(GlobalVelrirel.actionBarTitleKey, selectItem.text);
			newActivity.putExtra("ID", conference.m_key.serverId);
			data = new WorkgroupParcelable(nIntentType, conference);
			newActivity.putExtra("bundle", data);
			startActivityForResult(newActivity, 0);
		} else {
			Intent newActivity;
			WorkgroupParcelable data;
			newActivity = new Intent(this, MemberListViewer.class);
			data = new WorkgroupParcelable(0, conference);
			newActivity.putExtra("bundle", data);
			startActivityForResult(newActivity, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent newActivity;
		switch (item.getItemId()) {
		case 0: {
			WorkgroupRefresh();
			return true;
		}

		case MENU_REFRESH_ITEM:
			newActivity = new Intent(this, WithgroupEditor.class);
			startActivityForResult(newActivity, 0); // this message will be
													// going to onActivityResult
			return true;

		case 10:
			// Item 10 returns OK with a null id and name.
			GroupSelect(null, null);
			return true;

		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
