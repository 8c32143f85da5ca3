/*
 * Shows the user's workgroups as rows in a ListView, first from the app's local workgroup table
 * and then from a server search. After the first view is bound, WorkgroupList loads the stored
 * records and remembers the highest record sync key. RestNextRequset then starts a WorkgroupSearch
 * from that key. The search reports back through mAfterDown: each found Workgroup is stored
 * through WorkgroupAdd and added as a row, and status codes go to the SyncListener given to
 * InitialManagement. The bit flags in nIntentType pick flat or tree layout, the collection and
 * storage type, and whether requests are made, so they must be set (through onCreate's arguments
 * or InitialManagement) before onActivityCreated runs InitialLoad.
 */
package net.velrirel.framework.Workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.LoadRequest;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.auth.PrivilegeLevel;
import app.auth.AssignStatus;
import activesync.folder.ConnectionState;
import activesync.folder.FolderMode;
import activesync.folder.FolderVisibility;
import activesync.folder.ServiceTypes;
import activesync.folder.SyncConstants;
import app.service.contact.FolderType;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSearch;
import net.velrirel.framework.items.GroupItem;
import net.velrirel.framework.Contact.ContactActivity;
import net.velrirel.framework.Setup.SettingsPage;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.itemview.WithgroupItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WorkgroupListFragment extends Fragment {

	/**
	 * Created once in onCreate over arItem and kept while the instance is retained; each row is a
	 * GroupItem whose tag is its Workgroup.
	 */
	private ItemAdapter recordAdapter;
	public String m_szCollectionId;

	private ListView    listView;
	private LinearLayout commandLayout;
	private Spinner timetableSpinner;
	private ShapeIcon buttonAdd;
	private ShapeIcon buttonPlanManager;
	private ShapeIcon buttonMembers;
	private ShapeIcon buttonSettings;
	private ShapeIcon	buttonEdit;
	/**
	 * The row last clicked in the list, with its view below; ConferenceModify and ConferenceDelete
	 * change this row.
	 */
	private GroupItem selectItem;
	private View selectView;
	private FrameLayout headerLayout;

	private SyncListener mainCallback;
	private List <CellTemplate> arItem;
	
	private String m_szLastId = null;
	
	/**
	 * Bit flags: the value 2 selects the tree layout, the low two bits (nIntentType & 3) select
	 * the collection and storage type, and 0x80 stops server requests. The default 64 sets none of
	 * these, so the list is flat, the type is 0 and requests are made.
	 */
	private int nIntentType = 64;

	private int nServiceType = ServiceTypes.DEFAULT_ROOT;	
	/**
	 * Highest szRecordSyncID seen, from stored or downloaded records; it is sent as the next key
	 * so the search continues after it.
	 */
	private long nRecordSyncKey = 0;
	/**
	 * Set once InitialLoad has filled the list; a later view for the same retained instance then
	 * only refreshes the adapter.
	 */
	private boolean                 bLoaded           = false;
	/**
	 * Every workgroup known to the list; in tree mode findDepth walks parent chains through it.
	 * WorkgroupList creates it empty when nothing is stored.
	 */
	private ArrayList<Workgroup>	arrayList;
	private WorkgroupSearch			restSearch;	
	private int    						nWithPlanType 		  = 0;
	private int								nTimeTableRecords = -1;
	
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView)parent, view, position, id);
		}
	};	
	
	/**
	 * Receives search messages on the thread whose Looper created the fragment, so adapter changes
	 * are made there. what 0 ends the search, 1 marks progress, 2 carries one Workgroup, negative
	 * values are errors.
	 */
	Handler mAfterDown = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Workgroup workgroup;
			switch(msg.what) {
			case 0:
				// The search has finished, so a still-running thread is stopped before the status
				// is reported.
				if ((restSearch != null) && (restSearch.isAlive()))
					restSearch.interrupt();

				int nType = nIntentType;
				if (mainCallback != null) {
					int nCode = restSearch.GetResponseCode(); 
					// A response code of 401 or higher is reported as -1 instead of 0; for example
					// 403 gives -1 and 200 gives 0.
					mainCallback.connectStatus((nCode>=401)?-1:msg.what, nIntentType);
				}
				// Automatic adapter refresh is switched off here and switched on again by a what 1
				// message.
				recordAdapter.setNotifyOnChange(false);			
				break;				
			case 1:
				recordAdapter.setNotifyOnChange(true);
				if (mainCallback == null) break;
				mainCallback.connectStatus(msg.what, nIntentType);
				break;
			// Only records that WorkgroupAdd stored get a row; with no workgroup table every
			// record is shown.
			case 2: {
				workgroup = (Workgroup)msg.obj;
				if (WorkgroupAdd(workgroup) == true) {
					// tree view: insert the record below its parent
					if ((nIntentType & 2) == 2) {
						arrayList.add(workgroup);
						int nDepth = findDepth(workgroup, arrayList) - 1;							
						ConferenceAdd(workgroup, nDepth, 0);
					}
					else 
						ConferenceAdd(workgroup);
				}
				return;
			}
			// Only negative codes reach the callback here; any other positive code is ignored.
			default:
				if ((msg.what >= 0) || (mainCallback == null))
					break;
				mainCallback.connectStatus(msg.what, nIntentType);						
				break;
			}
		}            
	};	
	
	private void ClearList() {
		recordAdapter.clear();
		recordAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Turns an access-mode ordinal into the row subtitle; Not_Used or any unlisted value gives a
	 * null subtitle.
	 */
	private String getConferenceModeString(int nMode) {
		if		(nMode == FolderVisibility.None.ordinal())		return getActivity().getString(R.string.TITLE_NONE_MODE);						
		else if (nMode == FolderVisibility.Private.ordinal())	return getActivity().getString(R.string.TITLE_PRIVATE_MODE);
		else if (nMode == FolderVisibility.Public.ordinal())	return getActivity().getString(R.string.TITLE_PUBLIC_MODE);
		else if (nMode == FolderVisibility.Protected.ordinal())	return getActivity().getString(R.string.TITLE_PROTECTED_MODE);
		else if (nMode == FolderVisibility.Secrete.ordinal())  	return getActivity().getString(R.string.TITLE_SECRETE_MODE);
		return null;
	}
	
	/**
	 * The record has no server id, so a row built from it opens WithgroupEditor when clicked in
	 * onListItemClick.
	 */
	private Workgroup GetCreateLessionRecord() {
		Workgroup workgroup = new Workgroup();
		workgroup.szGroupName = this.getString(R.string.TIMESTAMP_CREATE);
		workgroup.szPathName = null;
		workgroup.nConferenceType = FolderMode.ServiceMode.ordinal();
		workgroup.nAccessMode = FolderVisibility.Not_Used.ordinal();
		workgroup.nServiceType = 0;
		workgroup.nOpenMode = ConnectionState.Open.ordinal();
		workgroup.nMemberRole = PrivilegeLevel.ADMIN.ordinal();
		workgroup.nAssign = AssignStatus.ASSIGN.ordinal();
		workgroup.bMemberRequest = false;
		
		return workgroup;
	}
	
	/**
	 * Finds the row of the parent, then returns the last row from there that names this parent, so
	 * a new child goes after its siblings. For rows [P, C1, C2] with both children under P, P is
	 * at 0, the last child at 2, and the new row is inserted at 3. With no children it returns P's
	 * own index; it returns -1 for an empty parent id or one not in the list.
	 */
	private int getParentPosition(String szParentId) {
		int nResult = -1;
		
		if (StringUtils.isEmpty(szParentId) == true) return nResult;
		for(int i = 0; i < recordAdapter.getCount(); i++) {
			CellTemplate cell = recordAdapter.getItem(i);
			Workgroup workgroup = (Workgroup)cell.getTag();
			if (workgroup.m_key.serverId.compareTo(szParentId) == 0) {
				nResult = getLastPosition(szParentId, i);
				break;
			}
		}
		return nResult;
	}
	
	// position of the last row, from nPosition on, whose parent is szParentId
	private int getLastPosition(String szParentId, int nPosition) {
		int nResult = -1;
		
		if (StringUtils.isEmpty(szParentId) == true) return nResult;
		nResult = nPosition;
		
		// Scans to the end of the adapter, so a matching row anywhere below nPosition moves the
		// result.
		for(int i = nPosition; i < recordAdapter.getCount(); i++) {
			CellTemplate cell = recordAdapter.getItem(i);
			if (StringUtils.isEmpty(((Workgroup)cell.getTag()).m_key.parentId) == false) {
				if (((Workgroup)cell.getTag()).m_key.parentId.compareTo(szParentId) == 0)
					nResult = i;	
			}
		}
		
		return nResult;
	}
	
	/**
	 * Counts ancestors present in arList: a record without parentId has depth 0, a child of such a
	 * record 1, its grandchild 2. A parent that is not in the list stops the count at 0.
	 */
	private int findDepth(Workgroup workgroup, ArrayList<Workgroup> arList) {
		if (StringUtils.isEmpty(workgroup.m_key.parentId)) return 0;
		for(int i = 0; i < arList.size(); i++) {
			Workgroup workParent = arList.get(i);
			if (workgroup.m_key.parentId.compareTo(workParent.m_key.serverId) == 0)
				return findDepth(workParent, arList) + 1;
		}
		return 0;
	}
	
	private void setConference(ArrayList<Workgroup> arList) {
		// Flat unless the value-2 bit is set; for example nIntentType 6 gives tree mode, 5 gives
		// flat.
		boolean bFlat = ((nIntentType & 2) != 2);
		
		for(int i = 0; i < arList.size(); i++) {
			Workgroup workgroup = arList.get(i);
			// A top-level record gives -1 here, its child 0.
			int nDepth = findDepth(workgroup, arList) - 1;
			if (bFlat == true)
				ConferenceAdd(workgroup);
			else
				ConferenceAdd(workgroup, nDepth, i);
		}
	}	
	
	/**
	 * Tree-mode row: its place comes from getParentPosition, so it lands right after the parent's
	 * last child, or at the end when the parent is not yet listed. Directory-mode records are
	 * shown but cannot be enabled.
	 */
	private void ConferenceAdd(
		Workgroup workgroup, 
		int nDepth, 
		int nPosition
		) {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();		
		// The row icon depends on whether the app is online when the row is built.
		LoadRequest request = new LoadRequest(null, GlobalVelrirel.getStorageFilename("default"), 0, null,			
				getView().getContext(), ((app.IsOnline() == true)?R.drawable.lesson_online:R.drawable.lesson_default), false);

		GroupItem item = new GroupItem(workgroup.szGroupName, getConferenceModeString(workgroup.nAccessMode), 
			workgroup.nReserved, workgroup.feedNotify, workgroup.todoNotify, request);
		item.setTag(workgroup);
		if (workgroup.nConferenceType == FolderMode.DirectoryMode.ordinal())
			item.enabled = false;
		int nParent = getParentPosition(workgroup.m_key.parentId);
		if (nParent >= 0) recordAdapter.insert(item, nParent + 1);
		else recordAdapter.add(item);
	}
	
	/**
	 * Flat-mode row: always enabled and appended to the end.
	 */
	private void ConferenceAdd(
		Workgroup workgroup			
		) {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();		
	
		LoadRequest request = new LoadRequest(null, GlobalVelrirel.getStorageFilename("default"), 0, null,			
				getView().getContext(), ((app.IsOnline() == true)?R.drawable.lesson_online:R.drawable.lesson_default), false);

		GroupItem item = new GroupItem(workgroup.szGroupName, getConferenceModeString(workgroup.nAccessMode), 
			workgroup.nReserved, workgroup.feedNotify, workgroup.todoNotify, request);
		item.setTag(workgroup);
		item.enabled = true;
		recordAdapter.add(item);
	}	
	
	/**
	 * Inserts a row at nPosition, skipping directory-mode records; ConferenceResult uses position
	 * 0 so a newly created workgroup appears at the top of a flat list.
	 */
	public void ConferenceInsert(
		Workgroup conference,
		int nPosition
		) {
		if (conference.nConferenceType == FolderMode.DirectoryMode.ordinal())
			return;
		
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();		
		LoadRequest request = new LoadRequest(null, GlobalVelrirel.getStorageFilename("default"), 0, null,			
		getView().getContext(), ((app.IsOnline() == true)?R.drawable.lesson_online:R.drawable.lesson_default), false);


		GroupItem item = new GroupItem(conference.szGroupName, getConferenceModeString(conference.nAccessMode), 
			conference.nReserved, conference.feedNotify, conference.todoNotify, request);

		item.setTag(conference);
		recordAdapter.insert(item, nPosition);
	}
	
	public void ConferenceDelete(
		Workgroup workgroup
		) {
		if (selectItem != null)
			recordAdapter.remove(selectItem);
	}
	
	/**
	 * Records without a server id are ignored. The selected row's fields are updated in place and
	 * its view is rebound, so the change shows at once.
	 */
	public void ConferenceModify(Workgroup workgroup) {
		if (StringUtils.isEmpty(workgroup.m_key.serverId) == true) 
			return;

		if (selectItem != null) {
			selectItem.text = workgroup.szGroupName;
			selectItem.subtitle = getConferenceModeString(workgroup.nAccessMode);
			selectItem.color  = workgroup.nReserved;
			selectItem.feedCount = workgroup.feedNotify;
			selectItem.todoCount = workgroup.todoNotify;
			if (selectView != null) {
				WithgroupItemView itemView = (WithgroupItemView)selectView;
				itemView.setObject(selectItem);
			}
		}
	}	
	
	/**
	 * Applies the pending create, update or delete result held in CommonVariables.RestDataSync;
	 * nothing happens while it holds no generic record.
	 */
	public void ConferenceResult() {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
		Workgroup workgroup = (Workgroup)CommonVariables.RestDataSync.GetRecord(FolderType.GENERIC);
		if (workgroup != null) {
			SyncAction syncAction = CommonVariables.RestDataSync.getSyncType();
			if 		(syncAction == SyncAction.SYNC_CREATE) {
				if ((nIntentType & 2) == 2) {
					arrayList.add(workgroup);
					int nDepth = findDepth(workgroup, arrayList) - 1;							
					ConferenceAdd(workgroup, nDepth, 0);
				}
				else ConferenceInsert(workgroup, 0);
				recordAdapter.notifyDataSetChanged();
			}
			else if (syncAction == SyncAction.SYNC_UPDATE) {
				ConferenceModify(workgroup);
				recordAdapter.notifyDataSetChanged();					
			}
			else if (syncAction == SyncAction.SYNC_DELETE) {
				ConferenceDelete(workgroup);
				recordAdapter.notifyDataSetChanged();					
			}	
			// The shared result is cleared after use so the same change is not applied twice.
			CommonVariables.RestDataSync.Clear();
		}	
	}	
	
	/**
	 * True for service type 0 and the three root service types, false for any other.
	 */
	private boolean getRootConfirm() {
		if ((nServiceType == 0) || (nServiceType == ServiceTypes.DEFAULT_ROOT) || (nServiceType == ServiceTypes.PRIMARY_ROOT) ||
			(nServiceType == ServiceTypes.SECONDARY_ROOT))
			return true;
		return false;
	}

	private void ContactsNavigate() {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
		// Navigation is allowed only when the member assignment equals AssignStatus.ASSIGN.
		if (app.getMemberAssign() != AssignStatus.ASSIGN.ordinal()) return;	
		
		Intent intent = new Intent(getActivity(), ContactActivity.class);
		getActivity().startActivityForResult(intent, 0);
	}
	
private void WorkgroupNavigate() {
		Intent intent = new Intent(getActivity(), WithgroupEditor.class);
		getActivity().startActivityForResult(intent, 5);
	}
	
	private void MemberNavigate() {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
		// Same assignment check as ContactsNavigate.
		if (app.getMemberAssign() != AssignStatus.ASSIGN.ordinal()) return;	
		
		Intent intent = new Intent(getActivity(), MemberListViewer.class);
		// The member viewer gets TYPE 3 while defaultOption is below SyncConstants.fourValue, and
		// 16 otherwise.
		intent.putExtra("TYPE", (app.defaultOption < SyncConstants.fourValue) ? 3 : 16);
		getActivity().startActivityForResult(intent, 0);
	}
	
	private void PlanManagerNavigate() {
	}

	private void TeamflowNavigate() {
	}
	
	private void SettingNavigate() {
		Intent intent;
		intent = new Intent(getActivity(), SettingsPage.class);
getActivity().startActivityForResult(intent, 0);
	}	
	
	public void Clear() {
		recordAdapter.clear();
		recordAdapter.notifyDataSetChanged();
	}	
	
	/**
	 * Uses buttonMembers, which InitialLoad assigns, so it must not run before the view is loaded.
	 */
	public void SetOnline(boolean bOnline) {
		buttonMembers.setVisibility((bOnline == true)?View.VISIBLE:View.GONE);
	}	
	
	/***
	 * User Interface Methods
	 */
	 private void InitialLoad() {
			// 72 dp in pixels for the current screen; at a density of 2.0 this is 144 px.
			int nActionWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
	
			headerLayout = (FrameLayout)getView().findViewById(R.id.header_layout);
			commandLayout = (LinearLayout)getView().findViewById(R.id.bottom_actionbar);
			timetableSpinner = (Spinner)getView().findViewById(R.id.spinner_select);
			buttonEdit = (ShapeIcon)getView().findViewById(R.id.btn_editor);
			buttonEdit.setImageResource(R.drawable.with_timetable);
			headerLayout.setVisibility(View.GONE);
			
			buttonAdd = (ShapeIcon)getView().findViewById(R.id.btn_workgroup_make);
			buttonAdd.setImageResource(R.drawable.gd_action_bar_plus);
			buttonAdd.setLayoutParams(new LinearLayout.LayoutParams(nActionWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			buttonPlanManager = (ShapeIcon)getView().findViewById(R.id.btn_plan_manager);
			buttonPlanManager.setImageResource(R.drawable.gd_action_bar_network);
			buttonPlanManager.setLayoutParams(new LinearLayout.LayoutParams(nActionWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			buttonMembers = (ShapeIcon)getView().findViewById(R.id.btn_members);
			buttonMembers.setImageResource(R.drawable.gd_action_bar_group);
			buttonMembers.setLayoutParams(new LinearLayout.LayoutParams(nActionWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			buttonSettings = (ShapeIcon)getView().findViewById(R.id.btn_settings);
			buttonSettings.setImageResource(R.drawable.ic_menu_settings);
			buttonSettings.setLayoutParams(new LinearLayout.LayoutParams(nActionWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			
			listView = (ListView)getView().findViewById(R.id.list);
			listView.setAdapter(recordAdapter);
			// A transparent cache color hint.
			listView.setCacheColorHint(0x00000000);
			listView.setOnItemClickListener(mOnClickListener);

			buttonAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WorkgroupNavigate();
				}
			});
			
			buttonPlanManager.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TeamflowNavigate();
				}
			});

			buttonMembers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MemberNavigate();
				}
			});
			
			buttonSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SettingNavigate();
				}
			});			
			
			GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
			// A pending count forces a full reload for list type 1 even if already loaded:
			// nIntentType 1 or 5 gives 1 here, while 3 gives 3 and skips this branch.
			if ((app.pendingCount > 0) && 
				((nIntentType & 3) == 1)) {
				app.pendingCount = 0;
				ClearList();
			}
			else if (bLoaded == true) {
				recordAdapter.notifyDataSetChanged();
				return;
			}

			// Set before loading so a view recreated while the search is running does not start a
			// second load.
			bLoaded = true;

			// continue from the newest locally stored record, or fetch everything
			if (WorkgroupList() == true) {
				RestNextRequset(nRecordSyncKey);
			}
			else {
				RestNextRequset(0);
			}
	}
	 
	/**
	 * Adds a flat row for each stored type-1 record and raises nRecordSyncKey to the highest sync
	 * id, returning true when at least one record exists. Each szRecordSyncID must be a decimal
	 * number, as Long.parseLong throws NumberFormatException otherwise.
	 */
	private boolean WorkgroupList() {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
		if (app.workgroupTable != null) {
			arrayList = app.workgroupTable.GetWorkgroupList(1);
			if ((arrayList != null) && (arrayList.size() > 0)) {
				for(int i = 0; i < arrayList.size(); i++) {
					Workgroup workgroup = arrayList.get(i);
					long nSyncKey = Long.parseLong(workgroup.szRecordSyncID);
					if (nSyncKey > nRecordSyncKey)
						nRecordSyncKey = nSyncKey;
						
					ConferenceAdd(workgroup);
				}	
				if (arrayList.size() > 0)
					return true;
			}
		}
		if (arrayList == null) 
			arrayList = new ArrayList<Workgroup>();
		return false;
	}
	
	public void DataSetChanged() {
		recordAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Remembers the clicked row and view for a later modify or delete; only a row without a server
	 * id opens WithgroupEditor, with request code 12.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectItem = (GroupItem)(l.getAdapter().getItem(position));
		selectView = v;
		Workgroup workgroup = (Workgroup)selectItem.getTag();
		if (StringUtils.isEmpty(workgroup.m_key.serverId) == true) {	
			Intent intent = new Intent(getActivity(), WithgroupEditor.class);
			getActivity().startActivityForResult(intent, 12);
		}
	}
	
	/**
	 * Does nothing offline or when the 0x80 bit is set. Otherwise a new search replaces
	 * restSearch, aimed at the collection chosen by the low two bits, with the key sent as decimal
	 * text; for example 1502 becomes "1502", and InitialLoad sends 0 when nothing is stored.
	 */
	public void RestNextRequset(long nNextKey) {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
		if (app.IsOnline() == false) return;
		
		if ((nIntentType & 0x80) != 0) return;		
		
		restSearch = new WorkgroupSearch(mAfterDown);
		restSearch.SetConnectPoint(app.GetServiceLoginInfo("Workgroup", true));
		String szCollectionId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), nIntentType & 3);
		restSearch.SetCollectionId(szCollectionId);	
		String szNextKey = String.format("%d", nNextKey);	
		restSearch.PostSearch(restSearch.GetConnectUrl("Search"), 0, szNextKey, false);		
	}	
	
	/**
	 * Must run before onActivityCreated for the type and callback to affect the first load and its
	 * status reports.
	 */
	public void InitialManagement(int nType, SyncListener callback) {
		nIntentType = nType;
		mainCallback = callback;
	}
	 
	/**
	 * Relies on timetableSpinner, which InitialLoad assigns.
	 */
	public int GetPlanCount() {
		return timetableSpinner.getCount();
	}
	
	/**
	 * Returns false only when a table exists and addWorkgroup returns 0 or less; with no table it
	 * returns true without storing. The record is stored under the type given by nIntentType & 3.
	 */
	public boolean WorkgroupAdd(
		Workgroup routineRecord 
		) {
		GlobalVelrirel app = (GlobalVelrirel)getActivity().getApplicationContext();
		boolean bResult = true;
		if (app.workgroupTable != null) {	
			int nType = (nIntentType & 3);
			long nSyncKey = Long.parseLong(routineRecord.szRecordSyncID);
			if (nSyncKey > nRecordSyncKey)
				nRecordSyncKey = nSyncKey;			
				
			// The post-increment advances the shared colorPosition, so each stored record takes
			// the next default color.
			routineRecord.nColor = app.getDefaultColor(app.colorPosition++);	
			if (app.workgroupTable.addWorkgroup(routineRecord, nType) <= 0)
				bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Passing false makes the next InitialLoad fetch the list again.
	 */
	public void SetLoad(boolean bValue) {
		bLoaded = bValue;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The instance is kept across configuration changes, so the adapter and bLoaded survive.
		// InitialLoad runs for every new view: once loaded, it only binds the view and refreshes.
		setRetainInstance(true);
		InitialLoad();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// The parcelable argument under the key "bundle" may carry the list type; without it the
		// default or an InitialManagement value stays.
		Bundle	bundle = getArguments();
		if (bundle != null) {
			WorkgroupParcelable values = (WorkgroupParcelable)bundle.getParcelable("bundle");
			// The host's list type: with it the rows are stored under the type WorkgroupList reads.
			if (values != null) nIntentType = values.nIntentType;
		}
		setHasOptionsMenu(true);
		arItem = new ArrayList <CellTemplate>();
		// Made here rather than with the view, so it outlives view recreation of the retained
		// fragment.
		recordAdapter = new ItemAdapter(getActivity(), arItem);
	}	 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager adds it to the container.
		return inflater.inflate(R.layout.with_workgroup_layout, container, false);
	} 	

	@Override
	public void onDestroy() {
		// Asks a running search to stop before the fragment is destroyed.
		if (restSearch != null) {
			restSearch.RestInterrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
