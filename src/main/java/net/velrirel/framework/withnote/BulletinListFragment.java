/*
 * Shows a list of bulletin records for one collection, first from the application's local bulletin
 * table and then from server searches. PushBulletinList fills an ItemAdapter from the table. A
 * pull gesture, a push notice or a viewer result starts a ThumbnailLoader search, and the loader
 * reports back on the mAfterDown handler, which inserts, moves, updates or removes cells and
 * mirrors each change into the table. nUpperServerId and nLowerServerId hold the highest and
 * lowest numeric server ids seen so far, and each search asks for records newer than the first or
 * older than the second. Selecting a row opens BulletinContentViewer, and activityResult or
 * resultBulletin apply its outcome when called.
 */
package net.velrirel.framework.withnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.transfer.RecordSender;
import app.util.Base64Strings;
import app.util.ItemType;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import activesync.contacts.Numbers;
import app.service.contact.FolderType;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.items.NavigateItem;
import net.velrirel.framework.sync.ThumbnailLoader;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.withnote.cells.BulletinItem;
import net.velrirel.framework.withnote.itemview.BulletinItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class BulletinListFragment extends Fragment {
	
	/**
	 * Backing list of the adapter. resultBulletin removes from it directly; the other paths go
	 * through the adapter.
	 */
	private List<CellTemplate> arItem;
	
	private ListView listView;
	private ItemAdapter recordAdapter;
	private BulletinItem selectItem;
	private View selectItemView;
	private ItemCallback callback;
	private SwipyRefreshLayout mSwipeRefreshLayout;
	
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	
	private RecordSender recordBridge;
	private SyncListener mainCallback;
	
	/**
	 * Menu labels of the last long-press dialog. longClickAction maps the chosen index back
	 * through this list.
	 */
	private List<String> cmds;
	/**
	 * Current server loader. restReset replaces it on every request, and the handler reads counts
	 * and response codes from whichever loader is current.
	 */
	private ThumbnailLoader restConnect;
	
	private String m_szCollectionId;
	private int nAccessType = 0;
	/**
	 * True when the last request asked for older records (bottom pull), false when it asked for
	 * newer ones.
	 */
	private boolean m_bLastQuery = false;
	/**
	 * Highest numeric server id in the list. Newer-record searches start from it.
	 */
	private long nUpperServerId = 0;
	/**
	 * Lowest numeric server id in the list. Older-record searches start from it, and zero here
	 * means no bounds are set yet, which every bound update tests first.
	 */
	private long nLowerServerId = 0;
	/**
	 * Count of records placed at the top during the current request, so a later newer record lands
	 * below the earlier ones. restReset sets it back to zero.
	 */
	private int nStartPosition = 0;
	/**
	 * A value above zero makes the first load also query the server.
	 */
	private int nIntentType = 0;
	
	/**
	 * Above zero selects the organization login point and photo paths.
	 */
	private int m_nOrganizeID = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Arguments carry a WorkgroupParcelable under the key "bundle". An empty collection id
			// leaves m_szCollectionId null, and the table is then read without a collection
			// filter.
			WorkgroupParcelable parcel = bundle.getParcelable("bundle");
			if (parcel != null) {
				mainCallback = parcel.mainCallback;
				if (!StringUtils.isEmpty(parcel.szCollectionId)) {
					m_szCollectionId = parcel.szCollectionId;
				}
				nIntentType = parcel.nIntentType;
				Log.d("............", String.format("1WorkgroupContents %s", m_szCollectionId));
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.with_bulletin_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Keeps fields, bounds and the adapter across configuration changes. The list is built
		// on first creation; a recreated view (rotation) is only bound to the kept list.
		setRetainInstance(true);
		// The listener hears ResponseRecord(null, 0) only on a fresh creation. Both paths run
		// InitialLoad.
		if (savedInstanceState == null) {
			Log.d("..................", String.format("WithGroupFragment InitialLoad bulletin %d", 1));
			InitialLoad();
			if (mainCallback != null) {
				Log.d("..................", String.format("WithGroupFragment InitialLoad bulletin %d", 1));
				mainCallback.ResponseRecord(null, 0);
			}
		} else InitialLoad();
	}
	
	@Override
	public void onDestroy() {
		
		// Stops the current server loader before the fragment is destroyed.
		if (restConnect != null) restConnect.RestInterrupt();
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		
		super.onDetach();
	}
	
	protected void onListItemClick(ListView l, View v, int postion, long id) {

		CellTemplate template = (CellTemplate)l.getAdapter().getItem(postion);
		// A navigation cell is dropped and replaced by an older-records search. Notify is switched
		// on only for the removal, so the list redraws at once.
		if (template instanceof NavigateItem) {
			recordAdapter.setNotifyOnChange(true);
			recordAdapter.remove(template);
			recordAdapter.setNotifyOnChange(false);
			Message2 msgRecord = (Message2) template.getTag();
			
			// RestRequest posts a search from nLowerServerId on a fresh loader, and the next line
			// posts a second search on that same loader, starting from the server id kept in the
			// cell's Message2 tag.
			RestRequest(m_szCollectionId, true);
			restConnect.PostGroupBulletinSearch(restConnect.GetConnectUrl("Search"), 0, msgRecord.m_key.serverId, true);

			return;
		}
		Log.d("#####", String.format("RECORD %s", "SELECTED"));
				
		selectItem = (BulletinItem)l.getAdapter().getItem(postion);
		selectItemView = v;
		
		Message2 record = (Message2)selectItem.getTag();
		if (record == null) return;

		Log.d("#####", String.format("RECORD %s", record.m_key.serverId));
		// Opening a record marks it read by making readSerialId equal serialId, which brings the
		// unread badge (their difference) to zero. For example, serialId 12 and readSerialId 9
		// showed 3 before the click.
		if (record.headers.readSerialId != record.headers.serialId) {
			record.headers.readSerialId = record.headers.serialId;
			((BulletinItemView)selectItemView).SetCommentUnread(0);
			recordAdapter.notifyDataSetInvalidated();
		}
		
		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		
		// Stores the record in the shared RestDataSync holder with SYNC_EXISTS. activityResult
		// later reads the sync type from the same holder.
		CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, record);
		
		Intent intent = new Intent(getActivity(), BulletinContentViewer.class);
		intent.putExtra("ID", record.m_key.serverId);
		intent.putExtra("Inbox", String.format("%d", record.headers.inboxId));
		intent.putExtra("Type", 0);
		
		// Started from the activity, so the result for request code 23 is delivered to the
		// activity's onActivityResult, not to this fragment.
		getActivity().startActivityForResult(intent, 23);
	}
	
	/**
	 * Builds a dialog of commands for the pressed record. The chosen index is handed to
	 * longClickAction.
	 */
	protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
		
		selectItem = (BulletinItem)l.getAdapter().getItem(position);
		selectItemView = v;
		
		Message2 record = (Message2)selectItem.getTag();
		
		cmds = new ArrayList<String>();
		// Delete is offered only when the access bits include Numbers.deleteAccess, so the list can
		// be empty.
		if ((nAccessType & Numbers.deleteAccess) != 0)
			cmds.add(getString(R.string.RECORD_DELETE));
		
		new AlertDialog.Builder(getActivity())
		.setTitle(selectItem.subject)
		.setItems(cmds.toArray(new String[cmds.size()]), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    	longClickAction(which);
		    }})
		.setNegativeButton(getString(R.string.CANCEL_BUTTON), null)
		.show();
				
		return(true);
	}
	
	/**
	 * Ignores an index past the command list. The read entry does nothing, and the delete entry
	 * starts a server delete for the selected record.
	 */
	private void longClickAction(int position) {
		
		if (cmds.size() <= position) return;
		
		String szMenu = cmds.get(position);
		if (szMenu.compareTo(getString(R.string.RECORD_READ)) == 0) {			
		} else if (szMenu.compareTo(getString(R.string.RECORD_DELETE)) == 0) {
			Message2 record = (Message2)selectItem.getTag();
			DeleteRecord(record);
		}
	}
	
	/**
	 * Removes only the last selected cell, and only when its server id equals the given record's.
	 * Any other record is left in place.
	 */
	private void removeRecord(SyncRecord record) {
		
		Message2 msgRecord = (Message2)selectItem.getTag();
		if (msgRecord.m_key.serverId.compareTo(record.m_key.serverId) == 0) {
			recordAdapter.remove(selectItem);
		}
	}
	
	/**
	 * Loads stored records from the local bulletin table into the adapter and returns how many
	 * were added, or 0 when the table is absent. It passes application.m_nReceiveRecords as the
	 * count, nServerId as the start id and nUpdown as the direction.
	 */
	private int PushBulletinList(String szCollectionId, long nServerId, boolean nUpdown) {

		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		if (application.bulletinTable == null) return (0);

		int nItemCount = 0;
		List<Message2> ar = null;
		
		if (StringUtils.isEmpty(m_szCollectionId))
			ar = application.bulletinTable.GetRecordList(nServerId, application.m_nReceiveRecords, nUpdown);
		else ar = application.bulletinTable.GetRecordList(szCollectionId, nServerId, application.m_nReceiveRecords, nUpdown);
		if (ar != null && ar.size() > 0) {

			long lSerialId = 0;			
			// keeps its value across records: records between the known bounds reuse the last position
			int nSelect = 0;				
			for (Message2 message : ar) {
				
				// Server ids must parse as numbers. Ids at or below zero are skipped and not
				// counted.
				lSerialId = Long.parseLong(message.m_key.serverId);
				if (lSerialId <= 0) continue;

				// A record newer than every known one goes to the top, an older one is appended,
				// and one in between reuses the previous slot. For example, on an empty list ids
				// 50, 49, 48 put 50 at 0 with bounds 50/50; 49 and 48 are then appended, leaving
				// bounds 50 and 48.
				if (nLowerServerId == 0) {
					nUpperServerId = lSerialId;
					nLowerServerId = lSerialId;
					nSelect = 0;
				} else if (lSerialId > nUpperServerId) {
					nUpperServerId = lSerialId;					
					nSelect = 0;
				} else if (lSerialId < nLowerServerId) {
					nLowerServerId = lSerialId;
					nSelect = -1;
				}
				
				Log.d(".........", String.format("3COMMENT %s", message.sentDate));
				Log.d(".........", String.format("3COMMENT %s", message.dateRevision));
				Log.d(".........", String.format("COMMENT %s", message.attachments.size() > 0 ? message.attachments.get(0).fileReference : ""));
				
				insertRecord(message, nSelect);
				nItemCount++;
			}
			// Notifies once after the whole batch.
			recordAdapter.notifyDataSetChanged();
		}
		
		return(nItemCount);
	}
	
	/**
	 * Starts a newer-records search only when no loader has been created yet and the application
	 * reports that it is online.
	 */
	public void RestRequest() {
		
		if (restConnect != null) return;
		
		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		if (application.IsOnline()) RestRequest(m_szCollectionId, false);
	}
	
	/**
	 * nUpdown true asks for records older than nLowerServerId, and false asks for records newer
	 * than nUpperServerId. Each branch builds a fresh loader through restReset before posting.
	 * With bounds 50/48, a top pull sends "50" and a bottom pull sends "48". InitialLoad must
	 * already have set mSwipeRefreshLayout, because the log line reads it.
	 */
	public void RestRequest(String szGroupId, boolean nUpdown) {
		
		m_bLastQuery = nUpdown;
		
		Log.d("............", String.format("RestRequest %d -> %s", mSwipeRefreshLayout.getDirection().ordinal(), m_bLastQuery ? "true" : "false"));
		
		String szSince = null;
		if (!m_bLastQuery) {
			szSince = String.format("%d", nUpperServerId);
			restReset(szGroupId);
			restConnect.PostGroupBulletinSearch(restConnect.GetConnectUrl("Search"), 0, szSince, m_bLastQuery);
			Log.d("..........", String.format("RestRequest (%s) -> %s", szSince, restConnect.GetConnectUrl("Search")));
		} else {
			GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
			szSince = String.format("%d", nLowerServerId);
			restReset(szGroupId);
			restConnect.PostGroupBulletinSearch(restConnect.GetConnectUrl("Search"), 0, szSince, m_bLastQuery);
			Log.d("..........", String.format("RestRequest (%s) -> %s", szSince, restConnect.GetConnectUrl("Search")));
		}
		Log.d("..........", String.format("REQUEST -> %s", restConnect.GetConnectUrl("Search")));
	}
	
	/**
	 * Fetches records newer than the top of the list.
	 */
	public void RefreshRequest() {
		
		RestRequest(m_szCollectionId, false);
	}
	
	/**
	 * Replaces any previous loader with a new one. It is given the login point, a page size from
	 * m_nReceiveRecords and the class "Mailbox", then reset and bound to the group, and
	 * nStartPosition returns to zero for this request.
	 */
	private void restReset(String szGroupId) {
		
		// The ThumbnailLoader reports back through mAfterDown.
		restConnect = new ThumbnailLoader( mAfterDown );
		
		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		restConnect.SetConnectPoint(application.GetServiceLoginInfo("WithNote", m_nOrganizeID > 0));
		restConnect.SetRequestSize(application.m_nReceiveRecords);
		restConnect.SetClassString("Mailbox");
		
		Log.d("..........", String.format("CONNECT %s", application.GetServiceLoginInfo("WithNote", m_nOrganizeID > 0).url));
		
		restConnect.Reset();
		restConnect.SetCollectionId(szGroupId);
		nStartPosition = 0;
	}
	
	/**
	 * Handles a viewer result that carries a server id in "UID". Only SYNC_DELETE acts, removing
	 * the matching row from the backing list. A missing SyncType counts as SYNC_EXISTS and changes
	 * nothing.
	 */
	public void resultBulletin(Intent reIntent) {
		
		String szID = reIntent.getStringExtra("UID");
		if (StringUtils.isEmpty(szID)) return;
		
		int nSyncType = reIntent.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal());
		if (nSyncType == SyncAction.SYNC_DELETE.ordinal()) {
			int nPosition = GetPushServerItem(szID);
			if (nPosition >= 0) {
				arItem.remove(nPosition);
				recordAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Sets intent type and listener outside the arguments bundle. It must run before
	 * onActivityCreated for the listener to receive ResponseRecord.
	 */
	public void setBundle(int nIntentType, SyncListener callback) {
		
		this.nIntentType = nIntentType;
		mainCallback = callback;
	}
	
	public void setRecordBridge(RecordSender bridge) {
		
		recordBridge = bridge;
	}
	

	/**
	 * Needs the fragment's view to exist, because it looks up the list and the refresh layout
	 * through getView().
	 */
	public void InitialLoad() {
		
		// Once loaded, a repeated call only binds the new view to the kept adapter.
		boolean bLoaded = recordAdapter != null;
		if (!bLoaded) arItem = new ArrayList<CellTemplate>();
		
		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		
		if (!bLoaded) recordAdapter = new ItemAdapter(getActivity(), arItem);
		
		listView = (ListView)getView().findViewById(R.id.list);
		listView.setAdapter(recordAdapter);
		listView.setCacheColorHint(0x00000000);
		listView.setOnItemClickListener(mOnClickListener);		
		listView.setOnItemLongClickListener(mOnLongClickListener);
		listView.setDividerHeight(0);
		
		mSwipeRefreshLayout = (SwipyRefreshLayout)getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue);
        // A pull from the bottom asks for older records; any other direction asks for newer ones.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection dir) {
            	RestRequest(m_szCollectionId, dir == SwipyRefreshLayoutDirection.BOTTOM);
            }
        });
		
		// Callback given to every cell. It takes no action on selection or check, and IsLastItem
		// always returns false.
		callback = new ItemCallback() {
			public void selectView(View view) {
				ImageView imageView = (ImageView)view;
			}
			public void selectView(View view, int rc) {
				if (rc != 404) return;
				ImageView imageView = (ImageView)view;
			}
			public void setChecked(CellTemplate item, boolean checked) {				
			}

			@Override
			public boolean IsLastItem(CellTemplate item) {
				return false;
			}
		};
		
		if (bLoaded) return;
		Log.d("............", String.format("2WorkgroupContents %s", m_szCollectionId));
		// Fills from the local table, starting at nUpperServerId, which is 0 on the first load.
		PushBulletinList(m_szCollectionId, nUpperServerId, false);
		if (nIntentType > 0) RestRequest();
	}
	
	/**
	 * Routes taps to onListItemClick.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			onListItemClick((ListView)parent, view, position, id);			
		}
	};

	/**
	 * Returns false, so the press is reported as not consumed.
	 */
	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
	
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						
			return(false);
		}			
	};
	
	/**
	 * Receives loader reports on the looper of the thread that created the fragment. what 0 ends a
	 * request, 1 turns on live adapter updates, 2 carries a Message2 in obj with the sync action
	 * in arg1, and negative values are errors.
	 */
	Handler mAfterDown = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			// On completion the loader is stopped. When it reports fewer results than asked and no
			// continuation, the pull direction is limited to TOP, so only newer records can be
			// pulled.
			case 0:
				if (restConnect != null) {
					ResetSearchCount(restConnect.GetSearchCount(), restConnect.GetTotalCount(), restConnect.GetRequestSize());
					restConnect.interrupt();
					if (restConnect.GetLessThan() && !restConnect.IsSearchContinue()) {
						mSwipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
					}
				}
				refreshEnd();
				if (mainCallback != null) {
					int nResult = restConnect.GetResponseCode();
					// Response codes below 401 report 0, and any higher code reports -1. For
					// example, 200 gives 0 and 401 gives -1.
					mainCallback.connectStatus(nResult < HttpURLConnection.HTTP_UNAUTHORIZED ? msg.what : -1, nIntentType);
				}
				// Adapter auto-notify stays off until the next what 1.
				recordAdapter.setNotifyOnChange(false);
				break;
			case 1:
				// Notify stays on during the download, so each insert redraws the list. The status
				// is passed on only when no pull spinner is showing.
				recordAdapter.setNotifyOnChange(true);
				if (mainCallback != null && !mSwipeRefreshLayout.isRefreshing()) {
					mainCallback.connectStatus(msg.what, nIntentType);
				}
				break;
			case 2:
				// a single record from the server: deleted, added or updated in the list
				Message2 record = (Message2)msg.obj;
				
				StringUtils.isEmpty(record.m_key.serverId);
				if (record.m_key.status != 1)
					Log.d("********", String.format("BULLETIN STATUS RESPONSE %d -> %d", record.m_key.status, msg.arg1));
				long lServerId = Long.parseLong(record.m_key.serverId);
				// A delete result with status 1 removes the cell (when it is the selected one) and
				// the table row, keyed by category. Any other status only logs.
				if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
					if (record.m_key.status == 1) {
						removeRecord(record);
						((GlobalVelrirel)getActivity().getApplicationContext()).bulletinTable.deleteRecord(record.category, CommonVariables.m_szNickName, FolderType.INBOX_FOLDER.ordinal());
					}
					break;
				}
				
				// An id not yet listed is decoded from Base64, stored and inserted. A listed id is
				// decoded, stored, then refreshed in place or moved.
				int nServerPosition = GetPushServerItem(record.m_key.serverId);					
				GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
				if (nServerPosition < 0) {						
					record.subject = Base64Strings.decodeBase64(record.subject);
					record.body.content = Base64Strings.decodeBase64(record.body.content);
					record.headers.text = Base64Strings.decodeBase64(record.headers.text);
					
					application.bulletinTable.addRecord(record, FolderType.INBOX_FOLDER.ordinal());
					
					// The first record, or one newer than the top, goes to the front, and each
					// newer one also raises nStartPosition. Any other record ends at -1 and is
					// appended, because nServerPosition is negative in this branch.
					int nPosition = -1;						
					if (nLowerServerId == 0) {
						nUpperServerId = lServerId;
						nLowerServerId = lServerId;
						nPosition = 0;
					} else if (lServerId > nUpperServerId) {
						nUpperServerId = lServerId;
						nStartPosition++;
						nPosition = 0;
					} else if (lServerId < nLowerServerId) {
						nLowerServerId = lServerId;
					} else nPosition = nServerPosition; 
					insertRecord(record, nPosition);
				} else {
					record.subject = Base64Strings.decodeBase64(record.subject);
					record.body.content = Base64Strings.decodeBase64(record.body.content);
					
					Log.d("..............", String.format("BASE64 %s", record.headers.text));
					Log.d("..............", String.format("BASE64 %s", Base64Strings.decodeBase64(record.headers.text)));
					
					record.headers.text = Base64Strings.decodeBase64(record.headers.text);
					
					int nPosition = nServerPosition;
					BulletinItem node = (BulletinItem)recordAdapter.getItem(nPosition);
					
					application.bulletinTable.updateRecord(record, FolderType.INBOX_FOLDER.ordinal());						
					// With no bounds set, the cell at 0 is the one updated. A record newer than
					// the top moves to slot nStartPosition, so two such updates in one request go
					// to 0 and then 1. Otherwise nServerPosition stays at the current slot and the
					// cell is redrawn in place.
					if (nLowerServerId == 0) {
						nUpperServerId = lServerId;
						nLowerServerId = lServerId;
						nPosition = 0;
					} else if (lServerId > nUpperServerId) {
						nUpperServerId = lServerId;
						nServerPosition = nStartPosition;
						nStartPosition++;
					} else if (lServerId < nLowerServerId) {
						nLowerServerId = lServerId;
					}
					
					updateRecord(record, nPosition, nServerPosition, true);
				}
				break;
			default:
				// Negative codes end the spinner. refreshEnd acts 10 ms later, so during a pull
				// isRefreshing is still true here and the code is not passed on.
				if (msg.what < 0) {
					refreshEnd();
					if (mainCallback != null && !mSwipeRefreshLayout.isRefreshing()) {
						mainCallback.connectStatus(msg.what, nIntentType);
					}
				}
				break;
			}
		}		
	};
	
	/**
	 * Stops the spinner 10 ms later through a Handler on the calling thread's looper.
	 */
	public void refreshEnd() {
		
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 10);		
	}
	
	/**
	 * Ends the spinner early for older-record requests that returned none or less than a full
	 * page. For example, 7 results against a request size of 20 qualifies.
	 */
	private void ResetSearchCount(int nRequested, int nTotal, int nRequestSize) {
		
		if (nRequested <= 0 || nRequested != nRequestSize) {
			if (m_bLastQuery) refreshEnd();
		}
	}
	
	/**
	 * Applies a push notice. A FEED_TYPE notice for a listed record rewrites its latest-comment
	 * fields and raises messageCount by one. A BULLETIN_TYPE notice fetches newer records, and
	 * other types are ignored.
	 */
	public void pushMessage(MailMessage items) {
		
		if (items == null) return;
				
		if (items.NotifyType == ItemType.FEED_TYPE.ordinal()) {
			int nPosition = GetPushServerItem(items.szMessageID);
			if (nPosition >= 0) {
				BulletinItem item = (BulletinItem)recordAdapter.getItem(nPosition);				
				Message2 record = (Message2)item.getTag();
				
				record.headers.name = items.From.szName;
				record.headers.nick = items.From.szNick;
				record.dateRevision = items.dtCreate;
				record.headers.text = Base64Strings.decodeBase64(items.szMessage);
				record.headers.serialId = items.nSerialID;
				record.headers.messageType = items.nMessageType;
				record.szRecordSyncID = items.szRecordSyncID;
				record.headers.messageCount++;
				
				// A negative nCount skips the table write; the cell is still redrawn.
				if (items.nCount >= 0) {
					GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
					application.bulletinTable.updateNonSyncRecord(record, false);
				}
				// bMove false keeps the cell where it is.
				updateRecord(record, nPosition, 0, false);
				recordAdapter.notifyDataSetChanged();
			}
		} else if (items.NotifyType == ItemType.BULLETIN_TYPE.ordinal()) {
			RestRequest(m_szCollectionId, false);
		}
	}
	
	/**
	 * Login point and photo URL choices read this value, so set it before requests are made and
	 * cells are built.
	 */
	public void setOrganization(int nOrganizeID) {
		
		m_nOrganizeID = nOrganizeID;
		Log.d("..................", String.format("WithGroupFragment setOrganizeId %d", m_nOrganizeID));
	}
	
	/**
	 * Applies the viewer outcome stored in RestDataSync. Create or update triggers RestRequest,
	 * which proceeds only if no loader exists yet. Delete removes the selected cell when its id
	 * matches the stored record.
	 */
	public void activityResult() {
		
		Log.d(".............", String.format("PUSH :onActivityResult RETURN %d -> %d", 0, 0));
		
		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		SyncAction sType = CommonVariables.RestDataSync.getSyncType();
		if (sType == SyncAction.SYNC_CREATE || sType == SyncAction.SYNC_UPDATE) {
			RestRequest();
		} else if (sType == SyncAction.SYNC_DELETE) {
			Message2 record = (Message2) CommonVariables.RestDataSync.GetRecord(FolderType.USER_GENERIC);
			removeRecord(record);
			
			int nPush = GetPushServerItem(record.m_key.serverId);
			recordAdapter.notifyDataSetChanged();
		} 
	}
	
	/**
	 * Removes the named file when it exists.
	 */
	public void delete(String szAudioFileName) {
		File file = new File(szAudioFileName);
		if (file.exists()) file.delete();
	}
	
	/**
	 * Sends a server delete on a fresh loader, using class "Email" for this call and then
	 * restoring "Mailbox". mAfterDown case 2 handles delete results, which carry SYNC_DELETE in
	 * arg1.
	 */
	public void DeleteRecord(Message2 message) {
		
		m_nDataSync = SyncAction.SYNC_DELETE;
		restReset(m_szCollectionId);
		restConnect.SetClassString("Email");
		restConnect.DeleteRecord(message);
		restConnect.SetClassString("Mailbox");		
	}
	
	/**
	 * Finds the first row whose record category equals szId. It returns -1 when the id is empty or
	 * not found, or when a cell without a tag comes first, since the scan stops there.
	 */
	private int GetPushItem(String szId) {
		
		if (StringUtils.isEmpty(szId))
			return(-1);
		
		int nPosition = -1;
		for (int x=0; x < recordAdapter.getCount(); x++) {
			CellTemplate cell = recordAdapter.getItem(x);
			if (cell.getTag() == null) break;

			Message2 record = (Message2)cell.getTag();
			if (record.category.compareTo(szId) == 0) {
				nPosition = x;
				break;
			}
		}
		
		return(nPosition);
	}
	
	/**
	 * Same scan as GetPushItem, matching on server id. resultBulletin, the handler, pushMessage
	 * and activityResult locate cells through it.
	 */
	private int GetPushServerItem(String szId) {
		
		if (StringUtils.isEmpty(szId))
			return(-1);
		
		int nPosition = -1;
		for (int x=0; x < recordAdapter.getCount(); x++) {
			CellTemplate cell = recordAdapter.getItem(x);
			if (cell.getTag() == null) break;

			Message2 record = (Message2)cell.getTag();
			if (record.m_key.serverId.compareTo(szId) == 0) {
				nPosition = x;
				break;
			}
		}
		
		return(nPosition);
	}
	
	/**
	 * Keeps the first attachment's reference up to its last slash and appends szFileName. For
	 * example, "a/b/x.png" with "c.jpg" gives "a/b/c.jpg". No attachments, or no slash past the
	 * first character, gives null.
	 */
	private String getAttachmentFilename(ArrayList<Attachment> attachments, String szFileName) {
		
		String szFileReference = "";
		for (Attachment attachment : attachments) {
			szFileReference = attachment.fileReference;
			break;
		}

		int nIndex = szFileReference.lastIndexOf('/');
		if (nIndex > 0) {
			szFileReference = szFileReference.substring(0, nIndex);
			return String.format("%s/%s", szFileReference, szFileName);
		}
		
		return null;
	}
	
	/**
	 * Builds a cell from a record and appends it at the end. Records without a server id are
	 * logged and skipped.
	 */
	private void insertRecord(Message2 record) {

		if (record == null || StringUtils.isEmpty(record.m_key.serverId)) {
			Log.d("********", String.format("insertRecord ERROR %s", record == null ? "NULL" : record.m_key.serverId));
			return;
		}
		
		boolean status = (record.contentFlags & 1) != 0;
		record.read = true;
		
		LoadRequest request = null;
		// Content type 3 gets a thumbnail download request, saved under Inbox as <serverId>.jpg,
		// from a URL next to the first attachment named <category>.jpg.
		if (record.contentType == 3) {
			
			String szFileReference = String.format("%s.%s", record.category, "jpg");
			szFileReference = getAttachmentFilename(record.attachments, szFileReference);

			String szFileName = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Inbox"), record.m_key.serverId, "jpg");
			String szUrl = UrlBuilder.getDownloadUrl(szFileReference, getActivity(), "WithNote", true);
			
			request = new LoadRequest(szUrl, szFileName, 0, null, getActivity(), R.drawable.thumbnaillombard, true);
		}
		
		Log.d(".........", String.format("COMMENT %s (%d)", record.sentDate, record.count));

		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		
		// The icon depends on the message type and on whether the comment author's nick matches
		// the current user's.
		boolean bOwner = StringUtils.isEqualOrBothEmpty(record.headers.nick, CommonVariables.m_szNickName);
		int drawableId = ItemBridge.getDrawableId(record.headers.messageType, 0, bOwner);
		
		// The avatar request is keyed by sender display name and saved under Photo.
		String szURL = UrlBuilder.getPhotoUrl(record.sender.displayName, 1, "Friends", m_nOrganizeID > 0, getActivity().getBaseContext());
		String szFileName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", record.sender.displayName));
		LoadRequest loadRequest = new LoadRequest(szURL, szFileName, 1, null, getActivity().getBaseContext(), R.drawable.user, false);
		
		// Works out to totalCount - unreadCount. For example, unread 3 of total 10 gives 3 - (6 -
		// 10) = 7.
		int nCount = record.headers.unreadCount;
		nCount = nCount - (nCount * 2 - record.headers.totalCount);
		
		// The unread comment figure is serialId - readSerialId, so 12 and 9 give 3. The title
		// falls back from email address to display name, and the author from name to nick.
		BulletinItem message = new BulletinItem(StringUtils.isEmpty(record.sender.emailAddress) ? record.sender.displayName : record.sender.emailAddress, StringUtils.flattenLines(record.body.content), record.sentDate,
				StringUtils.isEmpty(record.headers.name) ? record.headers.nick : record.headers.name,
				StringUtils.flattenLines(record.headers.text),
				record.dateRevision, record.headers.serialId - record.headers.readSerialId, record.headers.messageCount, record.count, nCount, record.headers.flagCount, drawableId, record.category, request, loadRequest);
		
		// Content type 2 shows the first attachment as the image URL, when there is one.
		if (record.contentType == 2) {
			if (record.attachments.size() > 0) {
				message.setImageUrl(record.attachments.get(0).fileReference);
			}
		}
		
		message.enabled = true;
		message.setBridge(callback);
		message.setTag(record);
		
		recordAdapter.add(message);
	}
	
	/**
	 * Same cell building as the single-argument version. nSelect below zero appends; zero or more
	 * inserts at that index.
	 */
	private void insertRecord(Message2 record, int nSelect) {

		if (record == null || StringUtils.isEmpty(record.m_key.serverId)) {
			Log.d("********", String.format("insertRecord ERROR %s", record == null ? "NULL" : record.m_key.serverId));
			return;
		}
		
		boolean status = (record.contentFlags & 1) != 0;
		record.read = true;
		
		LoadRequest request = null;
		if (record.contentType == 3) {
			
			String szFileReference = String.format("%s.%s", record.category, "jpg");
			szFileReference = getAttachmentFilename(record.attachments, szFileReference);
			
			String szFileName = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Inbox"), record.m_key.serverId, "jpg");
			String szUrl = UrlBuilder.getDownloadUrl(szFileReference, getActivity(), "WithNote", true);
			
			request = new LoadRequest(szUrl, szFileName, 0, null, getActivity(), R.drawable.thumbnaillombard, true);
		}
		
		Log.d(".........", String.format("...COMMENT %s", record.sentDate));

		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		
		boolean bOwner = StringUtils.isEqualOrBothEmpty(record.headers.nick, CommonVariables.m_szNickName);
		int drawableId = ItemBridge.getDrawableId(record.headers.messageType, 0, bOwner);
		
		String szURL = UrlBuilder.getPhotoUrl(record.sender.displayName, 1, "Friends", m_nOrganizeID > 0, getActivity().getBaseContext());
		String szFileName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", record.sender.displayName));
		LoadRequest loadRequest = new LoadRequest(szURL, szFileName, 1, null, getActivity().getBaseContext(), R.drawable.user, false);
		
		// Same derivation: totalCount minus unreadCount.
		int nCount = record.headers.unreadCount;
		nCount = nCount - (nCount * 2 - record.headers.totalCount);
		
		BulletinItem message = new BulletinItem(StringUtils.isEmpty(record.sender.emailAddress) ? record.sender.displayName : record.sender.emailAddress, StringUtils.flattenLines(record.body.content), record.sentDate,
				StringUtils.isEmpty(record.headers.name) ? record.headers.nick : record.headers.name,
				StringUtils.flattenLines(record.headers.text),
				record.dateRevision, record.headers.serialId - record.headers.readSerialId, record.headers.messageCount, record.count, nCount, record.headers.flagCount, drawableId, record.category, request, loadRequest);
		
		Log.d(".........", String.format("...COMMENT %d %d", record.contentType, 2));
		
		if (record.contentType == 2) {
			Log.d(".........", String.format("...COMMENT %d %d", record.attachments.size(), 2));
			if (record.attachments.size() > 0) {
				message.setImageUrl(record.attachments.get(0).fileReference);
				Log.d(".........", String.format("...COMMENT %s", record.attachments.get(0).fileReference));
			}
		}
		
		message.enabled = true;
		message.setBridge(callback);
		message.setTag(record);
		
		if (nSelect < 0) recordAdapter.add(message);
		else recordAdapter.insert(message, nSelect);
	}
	
	/**
	 * Refreshes the cell at nPosition from record and ignores negative positions. With bMove, the
	 * cell moves up to nServerPosition when that slot lies above it.
	 */
	private void updateRecord(Message2 record, int nPosition, int nServerPosition, boolean bMove) {
		
		if (nPosition < 0) return;
		
		BulletinItem message = (BulletinItem)recordAdapter.getItem(nPosition);
		Message2 node = (Message2)message.getTag();
		
		// Saved before headers are replaced by a copy of the server ones, then written back to
		// both objects, so local reading survives a server update.
		final long lSerialId = node.headers.readSerialId;
		
		node.dateRevision = record.dateRevision;
		node.subject = record.subject;
		node.headers = record.headers.copy();
		node.headers.text = record.headers.text;
		node.body.content = record.body.content;
		node.headers.readSerialId = lSerialId;
		record.headers.readSerialId = lSerialId;
		
		LoadRequest request = null;

		Log.d(".........", String.format("...COMMENT %s", record.sentDate));

		GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
		
		boolean bOwner = StringUtils.isEqualOrBothEmpty(record.headers.nick, CommonVariables.m_szNickName);
		int drawableId = ItemBridge.getDrawableId(record.headers.messageType, 0, bOwner);
		
		if (record.contentType == 3) {
			String szFileReference = String.format("%s.%s", record.category, "jpg");
			szFileReference = getAttachmentFilename(record.attachments, szFileReference);
			
			String szFileName = String.format("%s/%s.%s", GlobalVelrirel.getStorageFilename("Inbox"), record.m_key.serverId, "jpg");
			String szUrl = UrlBuilder.getDownloadUrl(szFileReference, getActivity(), "WithNote", true);
			
			request = new LoadRequest(szUrl, szFileName, 0, null, getActivity(), R.drawable.thumbnaillombard, true);
		}
		
		String szURL = UrlBuilder.getPhotoUrl(record.sender.displayName, 1, "Friends", m_nOrganizeID > 0, getActivity().getBaseContext());
		String szFileName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", record.sender.displayName));
		LoadRequest loadRequest = new LoadRequest(szURL, szFileName, 1, null, getActivity().getBaseContext(), R.drawable.user, false);
		
		int nCount = record.headers.unreadCount;
		nCount = nCount - (nCount * 2 - record.headers.totalCount);
		
		message.setBulletinItem(
				StringUtils.isEmpty(record.sender.emailAddress) ? record.sender.displayName : record.sender.emailAddress,
				StringUtils.flattenLines(record.body.content),
				record.sentDate,
				StringUtils.isEmpty(record.headers.name) ? record.headers.nick : record.headers.name,
				StringUtils.flattenLines(record.headers.text),
				record.dateRevision, record.headers.serialId - record.headers.readSerialId, record.headers.messageCount, record.count, nCount, record.headers.flagCount, drawableId, record.category, request, loadRequest);
		
		// move the item up to the target position, otherwise just redraw it in place
		if (bMove && nServerPosition < nPosition) {
			recordAdapter.remove(message);
			recordAdapter.insert(message, nServerPosition);
			recordAdapter.notifyDataSetChanged();
		} else {
			// The view for that slot is rebuilt from the item, and the list is invalidated to
			// redraw.
			BulletinItemView view = (BulletinItemView)recordAdapter.getView(nPosition, null, null);
			view.setObject(message);
			recordAdapter.notifyDataSetInvalidated();
		}
	}
}
