package net.velrirel.framework.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.transfer.RecordSender;
import app.util.Base64Codec;
import app.util.DateUtil;
import app.util.ItemType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.activesync.calendar.EventStyle;
import app.activesync.calendar.FreeBusyStatus;
import app.activesync.calendar.MeetingStatus;
import app.activesync.calendar.RecurrencePattern;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.Sensitivity;
import activesync.folder.SyncConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupContentsActivity;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.Workgroup.WorkgroupSelectView;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.dragndrop.DragSortListView;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.MessageSearch;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ToDoFragment extends Fragment {

	private Context			thiscontext;
	private DragSortListView	listView;
    private	LinearLayout layout, rootLayout;
	private TodoEditor todoLayout;
	private AlertDialog	todoSelector;
	private	EditText	todoEdit;
    private	ShapeIcon	checkIcon;
    private	LinearLayout commandLayout;
    private	ToggleButton toggleLoad;
	private	TextView	todoText;

	/**
	 * Bit flags read from the hosting intent's TYPE extra in onCreate, which always replaces this
	 * initial value. InitialLoad tests the low two bits against 1, and several places test the bit
	 * with value 4.
	 */
	private int nWorkgroupType = 64;
	public String m_szCollectionId;
	private	int		nIntentType=0;
	private	long	nRecordSyncKey=0;
	/**
	 * Adapter index where the next accepted REST row is inserted. restStart resets it to 0 and
	 * each accepted row increments it, so a batch stays in arrival order at the top of the list.
	 */
	private	int		nLastTodoPosition=0;
	/**
	 * Set at the end of InitialLoad; on a later InitialLoad call with this set and no pending
	 * reset, the method only redraws and returns before the group click listener is rebuilt.
	 */
	private	boolean bLoaded=false;
	/**
	 * Chooses what a tap on checkIcon does: SaveToDO when false, SearchToDO when true.
	 * SwitchButton sets it together with the matching icon.
	 */
	private	boolean bCommandSearch = false;

	/**
	 * View.VISIBLE when the TYPE flags include the bit with value 4, otherwise View.GONE; onCreate
	 * sets it and onListItemClick reads it.
	 */
	private int nCheckVisible = View.GONE;

	private ArrayList<Appointment>	arrayList;
	private List<CellTemplate>	arItem;
	/**
	 * Direct search, created by restReset. While this or internalConnect exists, RestRequest()
	 * starts nothing.
	 */
	private MessageSearch	restConnect;
	/**
	 * Internal-service search, created by restInternalReset for organization m_nOrganizeID.
	 */
	private MessageSearch	internalConnect;
	/**
	 * Host listener that receives connection status along with nIntentType, and is called once
	 * from onActivityCreated on a fresh start.
	 */
	private	SyncListener	mainCallback;
	private	PopupAction		popupAction;
	private	Handler			popupHandler;
	private	RecordSender	recordBridge;

	// 리스트뷰 관련
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			onListItemClick((ListView) parent, view, position, id);
		}
	};
	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			return onListItemLongClick((ListView) parent, view, position, id);
		}
	};
	private	ItemAdapter	recordAdapter;
	private	ItemCallback callback;
	Context parentWindowContext = null;
	private	SwipeRefreshLayout	mSwipeRefreshLayout;
	ViewSelectListener	mDetailClickListener;

	private boolean bTodoChecked=false;
	private int m_nOrganizeID=0;
	/**
	 * Class string given to both searches through SetClassString.
	 */
	private	String	m_szClass="Task.Todo";
	private	long	nLowerId=0;
	private	long	nUpperId=0;
	/**
	 * Highest sync id accepted from the direct source (organization 0). It is sent as the starting
	 * id of the direct search and is the floor insertTodoMessage checks for that source.
	 */
	private	long	nLastQueryId=0;
	private	boolean bSeachLessThan=false;
	private	int		nSearchPosition=0;
	/**
	 * Continuation counter: -1 means none. Each received row increments it only when it is already
	 * 0 or above, and ResetSearchCount returns it to -1 unless the last page was full.
	 */
	private	int		m_nContinuePosition=-1;
	/**
	 * Highest sync id accepted from the internal source (organization above 0); sent as the
	 * starting id of the internal search.
	 */
	private	long	nLastInternalId=0;

	/**
	 * Held around every insertTodoMessage and pushTodoMessage call, because those calls move the
	 * watermarks, nLastTodoPosition and m_nContinuePosition shared by both handlers and
	 * pushMessage.
	 */
	private	final Lock lock = new ReentrantLock();
	/**
	 * Item and view of the last tapped row. selectView can be cleared, for example by a drop, and
	 * onListItemClick then finds the item's current child view again.
	 */
	private	TodoListItem selectItem;
	private	ToDoItemView selectView;
	/**
	 * Number of progress messages (what 1) not yet matched by a finish (0) or an error (negative)
	 * from either search; when it is back at 0, refreshEnd stops the spinner.
	 */
	private	int		notifyCount=0;

	// WORKGROUP SERVICE
	private	WorkgroupSelectView	groupLayout;
	private	AlertDialog groupSelector;
	private	View.OnClickListener mClickListener;
	/**
	 * Row whose group link is being chosen. NavigateGroup sets it before showing the picker, and
	 * SetGroupLinkSession reads it when a group is tapped.
	 */
	private	ToDoItemView selectToDoView;


	/**
	 * Binds the inflated layout's views and listeners to this fragment. Every lookup goes through
	 * getView(), and the list is given recordAdapter, so the view and onCreate's adapter must both
	 * exist before this runs.
	 */
	private void InitialLoad()
	{
		int	nRecordHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());

        rootLayout = (LinearLayout) getView().findViewById(R.id.root_layout);
        layout = (LinearLayout) getView().findViewById(R.id.layout);
        layout.setVisibility(View.GONE);
        todoEdit = (EditText) getView().findViewById(R.id.textEdit);
        checkIcon = (ShapeIcon) getView().findViewById(R.id.check_icon);
        checkIcon.setImageResource(R.drawable.gd_action_bar_plus);
		// One icon serves both modes; bCommandSearch decides whether a tap saves the typed text or
		// searches with it.
		checkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!bCommandSearch) {
					SaveToDO();
				} else {
					SearchToDO();
				}
			}
		});

        commandLayout = (LinearLayout) getView().findViewById(R.id.command_layout);
        commandLayout.setVisibility(View.GONE);
        todoText = (TextView) getView().findViewById(R.id.todoText);
		toggleLoad = (ToggleButton) getView().findViewById(R.id.toggleLoad);
		toggleLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadToggleClick(isTodoChecked());
			}
		});


		mSwipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.activity_main_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue);
		// scheme colors for animation
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				RestRequest("0", false);
			}
		});
   
   		listView = (DragSortListView) getView().findViewById(R.id.list);
        listView.setAdapter(recordAdapter);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(mOnClickListener);
        listView.setOnItemLongClickListener(mOnLongClickListener);
        // Drop and swipe-remove callbacks; the drop rewrites stored ordering dates, while the
        // remove only touches the adapter.
        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);
   
		// Starts in save mode; this replaces the plus icon set above with the add-collection icon.
		SwitchButton(false);

		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();
        m_nOrganizeID = appContext.getAuthRecord().organization;
		// A pending count combined with low flag bits equal to 1 empties the list and clears the
		// count; for example TYPE 5 gives 5 & 3 = 1 and clears, while TYPE 3 gives 3 and does not.
		// Otherwise a fragment that is already loaded only redraws.
		if (appContext.pendingCount>0 && (nWorkgroupType & 3)==1)
		{
			appContext.pendingCount = 0;
			recordAdapter.clear();
			recordAdapter.notifyDataSetChanged();
		}
		else
		if (bLoaded)
		{
			recordAdapter.notifyDataSetChanged();
			return;
		}

		// Used by the group picker: the tapped row's tag is taken as the collection id to link. A
		// null view skips the link, and the picker is dismissed either way.
		mClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view!=null)
					SetGroupLinkSession((String)view.getTag());
				groupSelector.dismiss();
			}
		};

		bLoaded = true;
	}

	/**
	 * Returns the chosen collection id and name to the caller through the activity result, then
	 * closes the activity.
	 */
	private void GroupSelect(String szCollectionId, String szName)
	{
		Intent intent = new Intent();
		intent.putExtra("NAME", szName);
		intent.putExtra("ID", szCollectionId);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void ToDoDetailPopup(ToDoItemView selectView) {
		final Appointment record = (Appointment)selectView.getObject().getTag();
		if (StringUtils.isEmpty(record.m_key.serverId))
			return;

		TodoPopupView popup = new TodoPopupView(getActivity(), 0);
		popup.setClickListner(mDetailClickListener, true);
		Log.d(".........", String.format("DETAIL %s", record.szUID));
		if ((nWorkgroupType & 4)!=0)
			popup.setContentLoad(record, record.nReserved, false, false);
		else
			popup.setContentLoad(record, record.nReserved, bTodoChecked, true);
		Log.d(".........", String.format("DETAIL %d", 1));
		popupAction = popup;
		popup.show(listView);

		Log.d(".........", String.format("DETAIL %d", 2));

		popupAction.setOnDismissListener(new PopupAction.DismissListener()
		{
			public void onDismiss()
			{
				popupAction = null;
				if (popupHandler!=null)
					popupHandler.sendEmptyMessage(TASK_POPUP_HIDE);
			}
		});

		Log.d(".........", String.format("DETAIL %d", 3));

		if (popupHandler!=null)
			popupHandler.sendEmptyMessage(TASK_POPUP_SHOW);

		Log.d(".........", String.format("DETAIL %d", 4));

	}

	/**
	 * Message codes sent to popupHandler when the detail popup shows and when it is dismissed.
	 */
	public static final int TASK_POPUP_HIDE = 0;
	public static final int TASK_POPUP_SHOW = 1;

	/**
	 * Builds a geo URI with a zoom query and opens it with ACTION_VIEW; for 37.5 and 127.0 the URI
	 * is "geo:37.5,127.0?z=15".
	 */
	private void mapNavigate(double dLatitude, double dLongitude)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String szMapUrl = String.format("geo:%s,%s",String.valueOf(dLatitude),String.valueOf(dLongitude));
		szMapUrl += String.format("?z=%d", 15);
		intent.setData(Uri.parse(szMapUrl));
		this.startActivity(intent);
	}

	/**
	 * Returns the first row whose record's szRecordSyncID equals the argument (two empty values
	 * also match), or -1 for an empty argument or no match.
	 */
	private	int	getPosition(String szRecordSyncID)
	{
		if (StringUtils.isEmpty(szRecordSyncID))
			return -1;

		int	position=-1;
		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			Appointment   srv = (Appointment) cellItem.getTag();
			if (StringUtils.isEqualOrBothEmpty(srv.szRecordSyncID, szRecordSyncID))
			{
				position = nID;
				break;
			}
		}

		return	position;
	}

	/**
	 * Finds the row whose serverId equals szParentId and returns the position of its last child
	 * after it, or the parent's own position when it has no children; -1 when the argument is
	 * empty or no row matches.
	 */
	private	int	getParentPosition(String szParentId)
	{
		if (StringUtils.isEmpty(szParentId))
			return -1;

		int	position=-1;
		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			Appointment srv = (Appointment) cellItem.getTag();
			if (srv.m_key.serverId.compareTo(szParentId)==0)
			{
				position = getLastPosition(szParentId, nID);
				break;
			}
		}

		return	position;
	}

	/**
	 * Scans from nStartPosition to the end and keeps the last index whose parentId matches, so
	 * with the parent at 2 and children at 3 and 5 it returns 5. Rows with an empty parentId are
	 * skipped, and with no match the start position is returned.
	 */
	private	int	getLastPosition(String szParentId, int nStartPosition)
	{
		if (StringUtils.isEmpty(szParentId))
			return -1;

		int	nLastPosition = nStartPosition;
		for(int nID=nStartPosition; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			Appointment srv = (Appointment) cellItem.getTag();
			if (!StringUtils.isEmpty(srv.m_key.parentId))
			{
				if (srv.m_key.parentId.compareTo(szParentId)==0)
					nLastPosition = nID;
			}
		}

		return	nLastPosition;
	}

	/**
	 * Accepts a received record only when its numeric szRecordSyncID is above the watermark for
	 * its source, which drops repeats and older rows and only ever raises the watermark. For
	 * example, with nLastQueryId 120 a direct record with id 121 is accepted and sets it to 121,
	 * and a second 121 returns false. Records with a negative organization are always rejected.
	 * szRecordSyncID must parse as a long.
	 */
	private	boolean	insertTodoMessage(Appointment newMessage, int nInsertPosition)
	{
		Log.d("............", String.format("...PUSH :pushMessage TODO %s %s %s -> %d %d %s", newMessage.m_key.serverId, newMessage.szLinkID, newMessage.szRecordSyncID, newMessage.nType, ItemType.LOCATION_TYPE.ordinal(), newMessage.szUID));

		// Subjects arrive Base64-encoded; they are decoded before storing and display.
		newMessage.szSubject = getDecodeMessage(newMessage.szSubject);

		Log.d("............", String.format("PUSH :pushMessage TODO (%d) (%s) %s -> %d %s", newMessage.nOrganizeID, newMessage.szRecordSyncID, newMessage.m_key.serverId, newMessage.nType, newMessage.szLinkID));

		long	nCurrentId = Long.parseLong(newMessage.szRecordSyncID);
		Log.d("............", String.format("PUSH :pushMessage TODO (%d %d %d) (%d) %s -> %d %s", nCurrentId, nLastInternalId, nLastQueryId, newMessage.nOrganizeID, newMessage.m_key.serverId, newMessage.nType, newMessage.szLinkID));

		if (newMessage.nOrganizeID > 0 && nCurrentId > nLastInternalId)
			nLastInternalId = nCurrentId;
		else
		if (newMessage.nOrganizeID == 0 && nCurrentId > nLastQueryId)
			nLastQueryId = nCurrentId;
		else
			return	false;

		// An existing row found by getPosition is rewritten in place; otherwise a new record is
		// stored and inserted at nInsertPosition.
		int	nUpdatePosition = getPosition(newMessage.m_key.serverId);

		if (nUpdatePosition<0)
			ToDoCreate(newMessage, nInsertPosition);
		else
			ToDoUpdate(newMessage, nUpdatePosition);

		Log.d("............", String.format("PUSH :pushMessage ToDoCreate %s -> %d %s", newMessage.m_key.serverId, newMessage.nType, newMessage.szSubject));
		return	true;
	}

	/**
	 * Types at or below ItemBridge.MIME are rejected. The record is stored and created with sync id
	 * "0". Returns true for any accepted type, even when the store gives no local id.
	 */
	private	boolean	pushTodoMessage(Appointment newMessage, int nInsertPosition)
	{
		if (newMessage.nType<=ItemBridge.MIME)
			return	false;

		newMessage.szSubject = getDecodeMessage(newMessage.szSubject);
		newMessage.szRecordSyncID = "0";
		ToDoCreate(newMessage, nInsertPosition);

		Log.d("............", String.format("PUSH :pushMessage ToDoCreate %s %d -> %s %d %s", newMessage.m_key.serverId, newMessage.nOrganizeID, newMessage.szRecordSyncID, newMessage.nType, newMessage.szSubject));
		return	true;
	}

	/**
	 * Decodes Base64 into bytes and builds a String with the platform default charset. An empty
	 * input or a decode IOException yields "".
	 */
	private String getDecodeMessage(String szMessage)
	{
		if (!StringUtils.isEmpty(szMessage))
		try {
			byte[] bEncode = Base64Codec.decode(szMessage);
			return	new String(bEncode);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return	"";
	}

	/**
	 * The lock covers only the insert; the redraw follows after it is released.
	 */
	public void pushMessage(Appointment newMessage, int position)
	{
		lock.lock();
		pushTodoMessage(newMessage, position);
		lock.unlock();
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts a refresh only while neither search object has been created.
	 */
	public void RestRequest()
	{
		if ((restConnect!=null)||(internalConnect!=null))
			return;
		RestRequest("0", false);
	}

	/**
	 * Remembers the direction flag for the handlers to reset and starts the searches with the
	 * direct watermark as the starting link id.
	 */
	private void RestRequest(String szRecordSyncId, boolean bSeachLessThan)
	{
		this.bSeachLessThan = bSeachLessThan;
		restStart(szRecordSyncId, String.format("%d", nLastQueryId), bSeachLessThan);
	}

	/**
	 * Stores a new to-do built from the typed text and, when the store returns a positive local
	 * id, shows it at the top. The edit box is cleared whether or not storing succeeded; empty
	 * text does nothing.
	 */
	private	void SaveToDO()
	{
		String szText = todoEdit.getText().toString();
		if (StringUtils.isEmpty(szText))
			return;

		Appointment newMail = CreateToDo(szText);
		GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
		long	nLocalID = appContext.todoTable.AddToDo(newMail);
		if (nLocalID>0)
		{
			ToDoAdd(newMail, 0);
			recordAdapter.notifyDataSetChanged();
		}

		todoEdit.setText("");
	}

	private	void SearchToDO()
	{
		String szText = todoEdit.getText().toString();
		if (StringUtils.isEmpty(szText))
			return;
	}

	/**
	 * Gives the dragged record new dtPrevious and dtNext ordering bounds taken from the rows
	 * around the drop target, then persists them. It runs before the adapter moves the item, so
	 * positions still refer to the old order. A drop at or past the end, or onto the same
	 * position, changes nothing.
	 */
	private	void	SetPosition(int nDragPosition, int nDropPosition, Appointment newVersion)
	{
		if (nDragPosition==nDropPosition)
			return;

		int	nLastPosition = recordAdapter.getCount();
		if (nLastPosition>nDropPosition)
		{
			// Dropped at the top: the record is placed just after the first row's dtNext, plus 1
			// ms.
			if (nDropPosition==0)
			{
				CellTemplate item = recordAdapter.getItem(0);
				if (item.getTag()!=null)
				{
					Appointment v = (Appointment) item.getTag();
					newVersion.dtPrevious = new Date(v.dtNext.getTime()+1);
				}
			}
			else
			if (nLastPosition==(nDropPosition+1))
			{
				CellTemplate item = recordAdapter.getItem(nDropPosition);
				if (item.getTag()!=null)
				{
					Appointment v = (Appointment) item.getTag();
					newVersion.dtPrevious = new Date(v.dtPrevious.getTime()-1);
				}
			}
			else
			{
				// For an upward drag the neighbours are drop-1 and drop; for a downward drag they
				// are drop and drop+1. For example, dragging from 5 to 2 reads rows 1 and 2, and
				// dragging from 1 to 4 reads rows 4 and 5, which is where the item ends up once
				// the adapter has removed it and reinserted it.
				int	nLessPosition = nDropPosition;
				if (nDragPosition>=nDropPosition)
					--nLessPosition;

				CellTemplate itemLess = recordAdapter.getItem(nLessPosition);
				if (itemLess.getTag()!=null)
				{
					Appointment v = (Appointment) itemLess.getTag();
					newVersion.dtPrevious = new Date(v.dtPrevious.getTime()-1);
				}

				CellTemplate itemGreat = recordAdapter.getItem(nLessPosition+1);
				if (itemGreat.getTag()!=null)
				{
					Appointment v = (Appointment) itemGreat.getTag();
					newVersion.dtNext = new Date(v.dtNext.getTime()+1);
				}

				Log.d("............", String.format("POSITION %d %d -> %d -> %s %s", nDragPosition, nDropPosition, nLessPosition, ((TodoListItem)itemLess).text, ((TodoListItem)itemGreat).text));
			}

			GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
			appContext.todoTable.updateToDoRevision(newVersion.m_key.serverId, newVersion.dtPrevious, newVersion.dtNext);

		}

	}

	/**
	 * Ordering dates are rewritten only when the target row has a record. The row views are
	 * rebound after the move, so selectView is cleared, and swipe refresh, disabled by the long
	 * press, is turned back on.
	 */
	private	DragSortListView.DropListener	onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			CellTemplate item = recordAdapter.getItem(from);
			CellTemplate toItem = recordAdapter.getItem(to);
			if (toItem.getTag()!=null)
			{
				Appointment message = (Appointment)item.getTag();
				SetPosition(from, to, message);
			}

			recordAdapter.remove(item);
			recordAdapter.insert(item, to);
			selectView = null;
			recordAdapter.notifyDataSetChanged();
			mSwipeRefreshLayout.setEnabled(true);
		}
	};

	/**
	 * Removes the swiped row from the adapter; the stored record is left as is.
	 */
	private	DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			CellTemplate item = recordAdapter.getItem(which);
			recordAdapter.remove(item);
			recordAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs after a 10 ms delay on a Handler bound to the calling thread. It redraws only if this
	 * search inserted rows, then stops the refresh spinner.
	 */
	public void refreshEnd()
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (nLastTodoPosition>0)
					recordAdapter.notifyDataSetChanged();

				// STOP REFRESH 
				mSwipeRefreshLayout.setRefreshing(false);
			}
		},10);
	}

	/**
	 * Sets the icon mode: the search icon with search on tap, or the add-collection icon with save
	 * on tap.
	 */
	private	void	SwitchButton(boolean bCommand)
	{
		bCommandSearch = bCommand;
		int	nSwitchButton = bCommand ? R.drawable.gd_action_bar_search: R.drawable.gd_action_collections_add;
		checkIcon.setImageResource(nSwitchButton);
	}

	private	void	ToDoDetail(ToDoItemView selectView)
	{
		Appointment todo = (Appointment)selectView.getObject().getTag();
		if (StringUtils.isEmpty(todo.m_key.serverId))	return;

	}

	/**
	 * Completion is stored as dtTerminate: LOADED_AT for done, FUTURE_DATE for open. In the
	 * completed list the check meaning is inverted, so checking a row there reopens it:
	 * isTodoChecked true and bCheck true give FUTURE_DATE.
	 */
	private	void	ToDoCheck(ToDoItemView selectView, boolean bCheck)
	{
		Appointment todo = (Appointment)selectView.getObject().getTag();

		boolean bTodoComplete = isTodoChecked() ? !bCheck : bCheck;
		if (bTodoComplete)
			todo.dtTerminate = DateUtil.LOADED_AT;
		else
			todo.dtTerminate = DateUtil.FUTURE_DATE;

		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();
		appContext.todoTable.updateToDoCheck(todo.m_key.serverId, todo.dtTerminate);

		selectView.ToDoCheck(bCheck);
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the row from the adapter only; the store is not called here.
	 */
	private	void	ToDoRemove(ToDoItemView selectView)
	{
		recordAdapter.remove(selectView.getObject());
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing unless NavigateGroup has set selectToDoView. Otherwise it writes the collection
	 * id to the record, to the store and to the row view.
	 */
	private	void	SetGroupLinkSession(String szCollectionId)
	{
		Log.d("..........", String.format("SetGroupLinkSession %s", szCollectionId));
		if (selectToDoView==null)
			return;

		Appointment todo = (Appointment)selectToDoView.getObject().getTag();
		todo.szCollectionId = szCollectionId;
		GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
		appContext.todoTable.updateToDoGroup(todo.m_key.serverId, szCollectionId );

		selectToDoView.SetLinkAction(szCollectionId);
		recordAdapter.notifyDataSetChanged();
		Log.d("..........", String.format("SetGroupLinkSession %s", szCollectionId));
	}

	/**
	 * A to-do without a collection first asks recordBridge for the current sync record. If no sync
	 * id comes back, a notice is shown; if one does, a workgroup picker for that id opens. A
	 * linked to-do opens WorkgroupContentsActivity when nReserved is 0 or 2, and any other value
	 * returns without navigating.
	 */
	private	void	NavigateGroup(ToDoItemView selectView)
	{
		Log.d(".......", String.format("NavigateGroup %d", 0));

		Appointment	todo = (Appointment)selectView.getObject().getTag();

		Log.d(".......", String.format("NavigateGroup %s", todo.szCollectionId));
		Log.d("................", String.format("..Talk InitialLoad... (%d) %s %d", todo.nReserved, todo.szCollectionId, todo.nOrganizeID));
		if (StringUtils.isEmpty(todo.szCollectionId))
		{
			SyncRecord record = new SyncRecord();
			if (recordBridge!=null)
				recordBridge.sendRecord(record, ItemType.UPDATED_TYPE.ordinal(), SyncAction.SYNC_EXISTS);
			if (StringUtils.isEmpty(record.szRecordSyncID))
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getString(R.string.confirm_title))
						.setMessage(getString(R.string.CURRENT_TIMETABLE_NOT_EXIST))
						.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
				return;
			}

			// The picker dialog is built once and reused; only its contents are reloaded for each
			// request.
			if (groupSelector==null)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				groupLayout = new WorkgroupSelectView(getActivity());
				groupLayout.setClickListner(mClickListener);
				alert.setTitle(R.string.LESSON_SELECTOR)
						.setView(groupLayout)
						.setPositiveButton(getString(R.string.close_title), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});

				groupSelector = alert.create();
			}

			selectToDoView = selectView;
			groupLayout.Clear();
			groupLayout.WorkgroupList(record.szRecordSyncID);
			groupSelector.show();
			return;
		}

		Intent intent;
		int	nKindId = todo.nReserved;

		if (nKindId==0)
		{
			intent = new Intent(getActivity(), WorkgroupContentsActivity.class);
		}
		else
		if (nKindId==1)
		{
			Log.d("................", String.format("...Talk InitialLoad... %s %d", todo.szCollectionId, todo.nOrganizeID));
			return;
		}
		else
		if (nKindId==2)
		{
			intent = new Intent(getActivity(), WorkgroupContentsActivity.class);
		}
		else
			return;

		// Started from the host activity with request code 0, so the result returns to the
		// activity rather than to this fragment.
		intent.putExtra("ID", todo.szCollectionId);
		getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * Ignored while the completed list is shown; otherwise removes the row with the same serverId,
	 * if one exists, without redrawing.
	 */
	public	void	ToDoDelete(Appointment	deleteEvent)
	{
		if (isTodoChecked())
			return;

		TodoListItem backupObject = FindItem(deleteEvent.m_key.serverId);
		if (backupObject!=null)
		{
			recordAdapter.remove(backupObject);
		}
	}

	/**
	 * Ignored in the completed list. The matching row gets the new subject and record, and its
	 * view is rebound only while it is on screen.
	 */
	private	void	ToDoModify(Appointment modifyNote)
	{
		if (isTodoChecked())
			return;

		TodoListItem backupObject = FindItem(modifyNote.m_key.serverId);
		if (backupObject!=null)
		{
			backupObject.setText(modifyNote.szSubject);
			backupObject.setTag(modifyNote);
			ToDoItemView selectView = GetFindView(backupObject);
			if (selectView!=null)
				selectView.setObject(backupObject);
		}
	}

	/**
	 * Keeps the continuation only when the last page came back full, since more rows may follow:
	 * with a page size of 50, a count of 50 keeps it, while 30 or 0 set it to -1.
	 */
	private	void	ResetSearchCount(int nSearchCount, int nCount, int nPageSize)
	{
		if ((nSearchCount>0)&&(nSearchCount==nPageSize))
			return;

		m_nContinuePosition=-1;
	}

	/**
	 * Builds the direct search against the WithNote service for organization 0 with the configured
	 * page size. When no URL is configured it returns early and restConnect keeps its previous
	 * value.
	 */
	private void restReset(String szLinkID)
	{
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();

		String szFeedUrl = appContext.getAuthRecord().getRestUrlForOrganization("WithNote", false);
		Log.d("................", String.format("TALK %s -> %d", "WithNote", m_nOrganizeID));
		if (StringUtils.isEmpty(szFeedUrl)) return;

		restConnect = new MessageSearch(mAfterDown);
		restConnect.SetConnectPoint(appContext.GetServiceLoginInfo("WithNote", false));
		restConnect.Reset();
		restConnect.SetClassString(m_szClass);
		restConnect.SetOrganization(0);
		restConnect.SetRequestSize(appContext.m_nReceiveRecords);
	}

	/**
	 * Builds the internal search against the default service for this account's organization;
	 * returns false, and creates nothing, when no URL is configured.
	 */
	private	boolean	restInternalReset(String szLinkID)
	{
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();

		String szFeedUrl = appContext.getAuthRecord().getRestUrlForOrganization(CommonVariables.DEFAULT_SERVICENAME, true);

		if (StringUtils.isEmpty(szFeedUrl)) return	false;

		Log.d(".........." , String.format("INTERNAL RECORD (Talk RestUrl): %s -> %s", CommonVariables.DEFAULT_SERVICENAME, szFeedUrl));

		internalConnect = new MessageSearch(mInternalDown);
		internalConnect.SetConnectPoint(appContext.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		internalConnect.Reset();
		internalConnect.SetClassString(m_szClass);
		internalConnect.SetOrganization(m_nOrganizeID);
		internalConnect.SetRequestSize(appContext.m_nReceiveRecords);

		return	true;
	}

	/**
	 * Posts the internal search from szLinkID with the direction flag true whenever the reset
	 * succeeded.
	 */
	public void RestInternalRequset(String szCollectionId, String szLinkID)
	{
		if (restInternalReset(szCollectionId)) {
			internalConnect.PostSearch(internalConnect.GetConnectUrl("Search"), 0, szLinkID, true);
			Log.d(".........." , String.format("INTERNAL RECORD (Talk m_szInternalLastId): %s", szLinkID));
		}
	}

	private void restStart(String szRecordSyncId, String szLinkID, boolean bSeachLessThan)
	{
		// 1. CREATE DIRECT REST
		// 2. POST DIRECT REST
		// 3. INTERNAL SERVICE REST
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();

		// The direct search is skipped for accounts with the NO_DIRECT_SYNC option;
		// nLastTodoPosition is reset so rows from this search go to the top.
		if (!appContext.getAuthRecord().HasOption(SyncConstants.NO_DIRECT_SYNC))
		 {
			 restReset(szRecordSyncId);
			 nLastTodoPosition = 0;
			 if (restConnect!=null)
			 {
				 restConnect.SetCollectionId(szRecordSyncId);
				 restConnect.PostSearch(restConnect.GetConnectUrl("Search"), 0, szLinkID, bSeachLessThan);

				 Log.d("*************", String.format("restStart : %d -> %s -> %s", m_nOrganizeID, szLinkID, restConnect.GetConnectUrl("Search")));
			 }
		 }

		// TALK SERVICE
		if (m_nOrganizeID>0)
		{
			if (appContext.getAuthRecord().HasOption(SyncConstants.INTERNAL_SYNC))
				RestInternalRequset(szRecordSyncId, String.format("%d", nLastInternalId));
		}

	}

	private void selectedEditView(View view)
	{
		Log.d("#############", String.format("selectView %d .........", 2));
	}

	/**
	 * Shows stored records first, then asks the server for newer ones.
	 */
	public void RequestList(boolean bTodoChecked)
	{
		ToDoList(bTodoChecked);
		RestRequest();
	}

	/**
	 * Notify-on-change is on only for the clear, so the list empties on screen at once; later adds
	 * wait for an explicit notifyDataSetChanged.
	 */
	public void ClearList()
	{
		recordAdapter.setNotifyOnChange(true);
		recordAdapter.clear();
		recordAdapter.setNotifyOnChange(false);
	}

	/**
	 * Reloads from the store only; no search is started.
	 */
	public void refreshList(boolean bTodoChecked)
	{
		recordAdapter.clear();
		recordAdapter.notifyDataSetChanged();
		ToDoList(bTodoChecked);
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the list mode, seeds both watermarks from the store's max ids, and appends up to
	 * nLimitRecordCount stored records for the current date in that mode, each marked SYNC_EXISTS.
	 * Returns true when any were loaded; otherwise arrayList becomes empty and it returns false.
	 * Each szRecordSyncID must parse as a long.
	 */
	public	boolean	ToDoList(boolean bTodoChecked)
	{
		Log.d("...........", String.format("ToDoList HEIGHT %d", 1));
		this.bTodoChecked = bTodoChecked;
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();
		if (appContext.todoTable!=null)
		{
			nLastInternalId = appContext.todoTable.GetOrganizeMaxId(m_nOrganizeID);
			nLastQueryId = appContext.todoTable.GetOrganizeMaxId(0);
			Log.d("...........", String.format("ToDoList ... %d ... %d", nLastInternalId, nLastQueryId));
			arrayList = appContext.todoTable.GetToDoList(new Date(), CommonVariables.nLimitRecordCount, bTodoChecked);
			Log.d("...........", String.format("...ToDoList ... %d ... %d", nLastInternalId, nLastQueryId));
			if ((arrayList!=null)&&(arrayList.size()>0))
			{
				Log.d("...........", String.format("...ToDoList ... %d ... %d", nLastInternalId, nLastQueryId));
				for(Appointment mev : arrayList)
				{
					Log.d("...........", String.format("ToDoList -> %d -> %d", mev.nType, mev.nOrganizeID));
					Log.d("...........", String.format("ToDoList -> %d -> %s -> %s", mev.nType, mev.szUID, mev.szRecordSyncID));
					Log.d("...........", String.format("ToDoList (%s) -> %s -> %s", mev.szSubject, mev.dtPrevious, mev.dtNext));
					mev.nSyncType = SyncAction.SYNC_EXISTS;
					// Tracks the id range: for ids 10, 7, 12 starting from zero, 10 sets upper and
					// lower to 10, 7 lowers the lower bound to 7, and 12 raises the upper bound to
					// 12.
					long	nEventId = Long.parseLong(mev.szRecordSyncID);
					if (nEventId>nUpperId)
					{
						nUpperId = nEventId;
						if (nLowerId==0)
							nLowerId = nEventId;
					}
					else
					if (nLowerId==0 || nEventId<nLowerId)
						nLowerId = nEventId;

					// Stored records can be newer than the store's max-id query returned, so the
					// watermark for each source is raised here as well.
					if (mev.nOrganizeID>0&&(nEventId>nLastInternalId))
						nLastInternalId = nEventId;
					else
					if (mev.nOrganizeID==0&&(nEventId>nLastQueryId))
						nLastQueryId = nEventId;

					ToDoAdd(mev, -1);
				}
				Log.d("...........", String.format("ToDoList ... %d ... %d", nLastInternalId, nLastQueryId));
				recordAdapter.notifyDataSetChanged();
				Log.d("...........", String.format("...ToDoList ... %d ... %d", nLastInternalId, nLastQueryId));
				return	true;
			}
		}

		arrayList=new ArrayList<Appointment>();
		return	false;
	}

	/**
	 * Wraps the record in a row; it counts as owned when its organizer email equals the nickname
	 * or both are empty, which picks the icon. A position that is negative or not below the count
	 * appends, so position 0 on an empty list appends too. No redraw happens here.
	 */
	public void ToDoAdd(Appointment addTodo, int nPosition)
	{
		String szOrganizerEmail = addTodo.szOrganizerEmail;
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();
		boolean bOwner = StringUtils.isEqualOrBothEmpty(szOrganizerEmail, CommonVariables.m_szNickName);
		Log.d("...........", String.format("ToDoList ADD -> %s %s", addTodo.szOrganizerEmail, CommonVariables.m_szNickName));
		CellTemplate TodoItem = new TodoListItem(addTodo.szSubject, isTodoChecked(), true, bOwner, ItemBridge.getDrawableId(addTodo.nType, R.drawable.gd_action_bar_link_blue, bOwner), callback);
		TodoItem.setTag(addTodo);
		Log.d("...........", String.format("ToDoList ADD.. -> %d %d", nPosition, recordAdapter.getCount()));
		if (nPosition<0||nPosition>=recordAdapter.getCount())
		{
			recordAdapter.add(TodoItem);
		}
		else
		{
			recordAdapter.insert(TodoItem, nPosition);
		}
	}

	public	Appointment	CreateToDo(String szSubject)
	{
		Appointment	newMail = new Appointment();
		newMail.szCollectionId = null;
		newMail.nType = ItemBridge.NONE;
		newMail.nStyle = EventStyle.TIME_STYLE.ordinal();
		newMail.szTimeZone = null;
		newMail.nBusyStatus = FreeBusyStatus.BUSY_FREE.ordinal();
		newMail.szOrganizerName = null;
		newMail.szOrganizerEmail = null;
		newMail.dtStamp = new Date();
		newMail.dtStart = DateUtil.truncateToDay(newMail.dtStamp);
		newMail.dtEnd = DateUtil.FUTURE_DATE;
		newMail.dtTerminate = DateUtil.FUTURE_DATE;
		newMail.nSensitivity = Sensitivity.NORMAL.ordinal();
		newMail.nMeetingStatus = MeetingStatus.NOT_MEETING.ordinal();
		newMail.mRecurrence = new RecurrenceRule();
		newMail.mRecurrence.frequency = RecurrencePattern._DAILY.ordinal();
		newMail.mRecurrence.count = 1;
		newMail.mRecurrence.untilDate = DateUtil.FUTURE_DATE;
		newMail.szSubject = szSubject;
		newMail.szContent = null;
		newMail.szLocation = null;
		newMail.nLatitude = 0;
		newMail.nLongitude = 0;
		newMail.szUID = RestSyncClient.GetNewUID();
		newMail.nReserved = 0;

		Log.d("#############", String.format("CreateToDo %s .........", newMail.szUID));

		return	newMail;
	}

	/**
	 * nPosition is only logged; rows shown here always go to index 0. When the store returns a
	 * positive id, that id becomes the serverId and, with a bridge set, the record goes to the
	 * bridge as SYNC_CREATE instead of being added here. Without a bridge, or when storing fails,
	 * the row is added directly.
	 */
	private void ToDoCreate(Appointment newMail, int nPosition)
	{
		Log.d("..................", String.format("QUERY INSERT....... %d", nPosition));

		if (newMail==null)
			return;

		Log.d("..................", String.format("QUERY INSERT....... %d -> %s -> %s", nPosition, newMail.szSubject, newMail.szUID));
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();
		long	nLocalID = appContext.todoTable.AddToDo(newMail);

		if (nLocalID>0)
		{
			Log.d("..................", String.format("QUERY INSERT....... %s -> %d -> %s -> %s", "0", nLocalID, newMail.szSubject, newMail.szUID));
			newMail.m_key.serverId = String.format("%d", nLocalID);
			if (recordBridge!=null)
				recordBridge.sendRecord(newMail, ItemType.TASKS_TYPE.ordinal(), SyncAction.SYNC_CREATE);
			else
				ToDoAdd(newMail, 0);
		}
		else
			ToDoAdd(newMail, 0);

		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * The create dialog is built once. On confirm the editor's record is stored and shown, and the
	 * editor is cleared for the next use.
	 */
	public void ToDoCreate()
	{
		if (todoSelector==null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			todoLayout = new TodoEditor(getActivity());
			alert.setTitle(R.string.TODO_CREATE_TITLE)
					.setView(todoLayout)
					.setNegativeButton(getString(R.string.close_title), null)
					.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Appointment newAppoint = todoLayout.getRecord();

							ToDoCreate(newAppoint, 0);

							todoLayout.Clear();
						}
					});

			todoSelector = alert.create();
		}

		todoSelector.show();
	}

	/**
	 * Rewrites the stored record through AddToDo, swaps the row's record and rebinds a view for
	 * that position, then invalidates the whole list.
	 */
	private void ToDoUpdate(Appointment newMail, int nPosition)
	{
		Log.d("..................", String.format("QUERY INSERT....... %d", nPosition));

		if (newMail==null)
			return;

		Log.d("..................", String.format("QUERY INSERT....... %d -> %s -> %s", nPosition, newMail.szSubject, newMail.szUID));
		GlobalVelrirel appContext = (GlobalVelrirel)this.getActivity().getApplicationContext();
		appContext.todoTable.AddToDo(newMail);

		TodoListItem TodoItem = (TodoListItem)recordAdapter.getItem(nPosition);
		TodoItem.setTag(newMail);
		ToDoItemView todoView = (ToDoItemView)recordAdapter.getView(nPosition, null, null);
		todoView.setObject(TodoItem);

		recordAdapter.notifyDataSetInvalidated();
	}

	/**
	 * A second tap on the already selected view flips its expansion and opens the popup if none is
	 * open. Otherwise the previous row is collapsed, and if the previous item is tapped again
	 * after its view reference was lost, it is only collapsed. The new row is then expanded and
	 * opens its popup.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (selectView==v)
		{
			selectView.SetReverseExpand();
			if (popupAction==null)
				ToDoDetailPopup(selectView);

			return;
		}

		CellTemplate selectItem = (CellTemplate) l.getAdapter().getItem(position);

		if (selectView!=null)
			selectView.SetExpand(false);
		else
		if (this.selectItem!=null)
		{
			// Finds the previous item's on-screen view; for example, an item at adapter index 12
			// with row 9 first visible is child 3.
			int	nLastPosition = recordAdapter.getPosition(this.selectItem);
			if (nLastPosition>=0)
			{
				// child views are indexed from the first visible row
				selectView = (ToDoItemView) listView.getChildAt(nLastPosition - listView.getFirstVisiblePosition());
				if (selectView!=null)
				{
					selectView.SetExpand(false);

					if (this.selectItem==selectItem)
						return;
				}
			}
		}

		this.selectItem = (TodoListItem)selectItem;
		selectView = (ToDoItemView)v;
		selectView.SetExpand(true);

		Appointment appoint = (Appointment)selectView.getObject().getTag();
		// Row taps open the detail popup; the other branch returns the record's serverId to the
		// caller and closes the activity.
		if ((nWorkgroupType & 4)!=0 || nCheckVisible!=View.VISIBLE)
		{
			ToDoDetailPopup(selectView);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("ID", appoint.m_key.serverId);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}

	}

	/**
	 * Swipe refresh is disabled while dragging so the vertical drag does not trigger a refresh;
	 * onDrop turns it back on.
	 */
	protected boolean onListItemLongClick( ListView l, View v, int position, long id ) 
	{
		mSwipeRefreshLayout.setEnabled(false);
		return	listView.startDrag( position, 0, 0);
	}

	/**
	 * Reads the TYPE flags, builds the adapter over arItem, and takes the host callback and intent
	 * type from the "bundle" parcel when one is given. It also defines the row action callback and
	 * the popup listener used later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		nWorkgroupType = this.getActivity().getIntent().getIntExtra("TYPE", 0);
		nCheckVisible = (nWorkgroupType & 4)!=0 ? View.VISIBLE : View.GONE;

		// SPEED LIST PROCESS
		arItem = new ArrayList<CellTemplate>();
		recordAdapter = new ItemAdapter(getActivity(), arItem);

		// BUNDLE PROCESS
		Bundle bundle = this.getArguments();
		if (bundle!=null)
		{
			WorkgroupParcelable parcel = bundle.getParcelable("bundle");
			if (parcel!=null)
			{
				mainCallback = parcel.mainCallback;
				nIntentType = parcel.nIntentType;
			}
		}

		callback = new ItemCallback()
		{
			@Override
			public	boolean	IsLastItem(CellTemplate item)
			{
				return false;
			}

			@Override
			public	void	setChecked(CellTemplate item, boolean bChecked)
			{
			}

			@Override
			public	void	selectView(View selectView)
			{
                selectedEditView(selectView);
			}

			@Override
			public	void	selectView(View selectView, int nActionId)
			{
				// Row action ids route to the detail, check, uncheck and remove handlers; ids not
				// listed are ignored.
				switch(nActionId)
				{
					case 14:
						ToDoDetail((ToDoItemView) selectView);
						break;
					case 15:
						ToDoCheck((ToDoItemView) selectView, true);
						break;
					case 16:
						ToDoCheck((ToDoItemView) selectView, false);
						break;
					case 17:
						ToDoRemove((ToDoItemView) selectView);
						break;
				}
			}
		};

		mDetailClickListener = new ViewSelectListener()
		{
			@Override
			public	void	selectView(View view, int nActionId)
			{
				// Only actions reported with a null view are applied; others are ignored.
				if (view==null)
					todoConfirm(nActionId);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Keeps the container's context.
		thiscontext = container.getContext();
		return	inflater.inflate(R.layout.with_todo_list_layout, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The instance is kept across configuration changes, and only a fresh start (no saved
		// state) runs InitialLoad and notifies the host.
		setRetainInstance(true);
		if (savedInstanceState==null)
		{
			InitialLoad();
			if (mainCallback!=null)
				mainCallback.ResponseRecord(null, 0);
		}
	}

	@Override
	public void onStart()
	{
		Log.d(ToDoFragment.class.getSimpleName(), "onStart()");

		super.onStart();
	}

	/**
	 * Alternative to the "bundle" parcel for giving the intent type and host callback.
	 */
	public	void	setBundle(int nIntentType, SyncListener mainCallback)
	{
		this.nIntentType = nIntentType;
		this.mainCallback = mainCallback;
	}

	// Applies the action chosen in the detail popup.
	private void	todoConfirm(int nAction)
	{
		Log.d(".........", String.format("TODO CHECK1 %d", nAction));
		if (selectView!=null&&selectItem!=null)
		{
			Log.d(".........", String.format("TODO CHECK2 %d", nAction));
			// Update and reserved actions store the popup's record, queue it for push as an
			// update, and refresh the row. The row counts as complete when dtTerminate is at or
			// before LOADED_AT: LOADED_AT gives complete, FUTURE_DATE gives open.
			if ((SyncAction.SYNC_UPDATE.ordinal()==nAction)||(SyncAction.SYNC_RESERVED.ordinal()==nAction))
			{
				Appointment newVersion = ((TodoPopupView)popupAction).GetRecord();
				GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
				appContext.todoTable.updateToDo(newVersion);
				appContext.todoTable.ToDoPush(newVersion, SyncAction.SYNC_UPDATE);
				boolean bComplete = newVersion.dtTerminate.getTime()>DateUtil.LOADED_AT.getTime() ? false : true;
				selectItem.setText(newVersion.szSubject);
				selectItem.ReverseCheck(bComplete);
				selectItem.setTag(newVersion);
				selectView.setObject(selectItem);
				selectView.ToDoCheck(selectItem.IsCompareChecked());
				recordAdapter.notifyDataSetChanged();
			}
			else
			if (SyncAction.SYNC_DELETE.ordinal()==nAction)
			{
				Appointment oldVersion = ((TodoPopupView)popupAction).GetRecord();

				GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
				// Delete removes the row in the completed list; in the open list the row is
				// refreshed from the popup's record instead.
				if (bTodoChecked)
				{
					recordAdapter.remove(selectItem);
				}
				else
				{
					boolean bComplete = oldVersion.dtTerminate.getTime()>DateUtil.LOADED_AT.getTime() ? false : true;
					selectItem.setText(oldVersion.szSubject);
					selectItem.ReverseCheck(bComplete);
					selectItem.setTag(oldVersion);
					selectView.setObject(selectItem);
					selectView.ToDoCheck(selectItem.IsCompareChecked());
				}
				recordAdapter.notifyDataSetChanged();
			}
			else
			if (SyncAction.SYNC_EXISTS.ordinal()==nAction)
			{
				Appointment oldVersion = (Appointment)selectView.getObject().getTag();
				Intent intent = new Intent();
				intent.putExtra("ID", oldVersion.m_key.serverId);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}

		// The popup is dismissed for every action, including when no row is selected.
		if (popupAction!=null)
			popupAction.dismiss();
	}

	/**
	 * Reloads from the store in the given mode and sets the header title to match the current
	 * mode.
	 */
	private void loadToggleClick(boolean bChecked)
	{
		refreshList(bChecked);

		todoText.setText(isTodoChecked() ? getActivity().getString(R.string.TODO_COMPLETE_TITLE) : getActivity().getString(R.string.TODO_CREATE_TITLE));
	}

	/**
	 * Returns the first row whose serverId equals szLinkID, skipping rows without a serverId; null
	 * when none matches.
	 */
	public TodoListItem FindItem(String szLinkID)
	{
		TodoListItem TodoItem;
		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			Appointment todo = (Appointment)cellItem.getTag();
			if (StringUtils.isEmpty(todo.m_key.serverId))
				continue;

			if (todo.m_key.serverId.compareTo(szLinkID)==0)
			{
				TodoItem = (TodoListItem)cellItem;
				return	TodoItem;
			}
		}

		return	null;
	}

	/**
	 * Same match as FindItem but returns the index, or -1.
	 */
	public int	FindItemPosition(String szLinkID)
	{
		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			Appointment todo = (Appointment)cellItem.getTag();
			if (StringUtils.isEmpty(todo.m_key.serverId))
				continue;

			if (todo.m_key.serverId.compareTo(szLinkID)==0)
				return	nID;
		}

		return	-1;
	}

	/**
	 * Skips untagged rows and matches with isEqualOrBothEmpty, so an empty argument matches the
	 * first row whose serverId is also empty.
	 */
	public TodoListItem GetFindItem(String szLinkID)
	{
		TodoListItem TodoItem;
		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			if (cellItem.getTag()==null)
				continue;

			Appointment app = (Appointment)cellItem.getTag();
			if (StringUtils.isEqualOrBothEmpty(szLinkID, app.m_key.serverId))
			{
				TodoItem = (TodoListItem)cellItem;
				return	TodoItem;
			}
		}

		return	null;
	}

	/**
	 * Searches only the rows on screen, mapping each adapter position to a child index; returns
	 * null when the item is scrolled off.
	 */
	public ToDoItemView GetFindView(CellTemplate cellItem)
	{
		int	nFirstPosition = listView.getFirstVisiblePosition();
		int	nLastPosition = listView.getLastVisiblePosition();
		for(int nID=nFirstPosition; nID<=nLastPosition; nID++)
		{
			// child views are indexed from the first visible row
			ToDoItemView todoView = (ToDoItemView)listView.getChildAt(nID - nFirstPosition);
			if (todoView.getObject()==cellItem)
				return	todoView;
		}

		return	null;
	}

	/**
	 * Zeroes the unread notify counters of the matching row and leaves the totals. Does nothing in
	 * the completed list or for an empty id.
	 */
	public void ReetNotify(String szCollectionId, int nFeedReset, int nAttachReset)
	{
		if (isTodoChecked())	return;
		if (StringUtils.isEmpty(szCollectionId)) return;

		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			Appointment todo = (Appointment)cellItem.getTag();
			if (StringUtils.isEmpty(todo.m_key.serverId))
				continue;

			if (todo.m_key.serverId.compareTo(szCollectionId)==0)
			{
				todo.feedNotify.notify = 0;
				todo.attachNotify.notify = 0;
				recordAdapter.notifyDataSetChanged();
				break;
			}
		}

	}

	/**
	 * Adds the new counts to both total and unread counters of the matching row: a feed total of 3
	 * and unread of 1 plus 2 become 5 and 3. Returns that record, or null in the completed list,
	 * for an empty id, or when no row matches.
	 */
	public Appointment SetNotify(String szCollectionId, int nFeedNotify, int nAttachNotify, SyncAction nSyncType)
	{
		if (isTodoChecked())	return null;
		if (StringUtils.isEmpty(szCollectionId)) return null;

		Appointment todo;
		for(int nID=0; nID<recordAdapter.getCount(); nID++)
		{
			CellTemplate cellItem = recordAdapter.getItem(nID);
			todo = (Appointment)cellItem.getTag();
			if (StringUtils.isEmpty(todo.m_key.serverId))
				continue;

			if (todo.m_key.serverId.compareTo(szCollectionId)==0)
			{
				todo.feedNotify.count += nFeedNotify;
				todo.feedNotify.notify += nFeedNotify;
				todo.attachNotify.count += nAttachNotify;
				todo.attachNotify.notify += nAttachNotify;
				recordAdapter.notifyDataSetChanged();
				return	todo;
			}
		}

		return	null;
	}

	public boolean isTodoChecked()
	{
		return	bTodoChecked;
	}

	public int ToDoResult()
	{
		int	nActionCount=0;
		GlobalVelrirel appContext = (GlobalVelrirel)getActivity().getApplicationContext();
		Appointment	todo = appContext.todoTable.ToDoPull();
		while(todo!=null)
		{
			Log.d("#############", String.format("ToDoResult %d -> %s : %s : %s -> %d .........", todo.nType, todo.szCollectionId, todo.m_key.serverId, todo.szSubject, todo.nSyncType.ordinal()));
			if (todo.nSyncType==SyncAction.SYNC_CREATE)
			{
				++nActionCount;
				ToDoAdd(todo, 0);
			}
			else
			if (todo.nSyncType==SyncAction.SYNC_UPDATE)
			{
				++nActionCount;
				ToDoModify(todo);
			}
			else
			if (todo.nSyncType==SyncAction.SYNC_DELETE)
			{
				++nActionCount;
				ToDoDelete(todo);
			}

			todo = appContext.todoTable.ToDoPull();
		}

		if (nActionCount>0)
			recordAdapter.notifyDataSetChanged();
		
		return	nActionCount;
	}

	/**
	 * Lets the host clear the loaded flag so the next InitialLoad does its full setup again.
	 */
	public void SetLoad(boolean bLoaded)
	{
		this.bLoaded = bLoaded;
	}

	/**
	 * Unlike RestRequest(), this starts a search even while search objects exist.
	 */
	public void RefreshRequest()
	{
		RestRequest("0", false);
	}

	public void setRecordBridge(RecordSender recordBridge)
	{
		this.recordBridge = recordBridge;
	}

	/**
	 * Stops any running search before the fragment is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		Log.d("................", String.format("onDestroy %d", 1));
		if (restConnect!=null)
			restConnect.RestInterrupt();
		if (internalConnect!=null)
			internalConnect.RestInterrupt();
		super.onDestroy();
	}

	public void setParentWindowContext(Context parentWindowContext)
	{
		this.parentWindowContext = parentWindowContext;
	}

	public void setPopupHandler(Handler popupHandler)
	{
		this.popupHandler = popupHandler;
	}

	/**
	 * Receives direct-search messages: 0 ends the search, 1 counts a progress notice, 2 carries
	 * one received MailMessage, and negative values end it with an error; other non-negative codes
	 * are ignored.
	 */
	Handler mAfterDown = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(".........", String.format("ToDo Action %d", msg.what));

			switch(msg.what)
			{
				case 0:
					if (restConnect!=null)
					{
						ResetSearchCount(restConnect.GetSearchCount(), restConnect.GetTotalCount(), restConnect.GetRequestSize());
						restConnect.interrupt();
					}
                   	bSeachLessThan = false;

					if (notifyCount>0) --notifyCount;
					if (notifyCount==0)
						refreshEnd();

					Log.d(".........", String.format("ToDo Action NOTIFY %d", notifyCount));
					if (mainCallback!=null)
					{
						Log.d(".........", String.format("ToDo Action callback %d", msg.what));
						int	nResponseCode = restConnect.GetResponseCode();
						// Response codes of 401 and above are reported as -1 (404 gives -1, 200
						// reports 0), and 401 itself also opens the login dialog.
						mainCallback.connectStatus(nResponseCode >= 401 ? -1 : msg.what, nIntentType);
					}

					if (restConnect.GetResponseCode()==401)
						((GlobalVelrirel)getActivity().getApplicationContext()).showLoginDialog(getActivity(), null);

					break;
				case 1:
					// Progress is counted and forwarded only while the pull-to-refresh spinner is
					// not showing.
					if (mainCallback!=null&&!mSwipeRefreshLayout.isRefreshing())
					{
						++notifyCount;
						mainCallback.connectStatus(msg.what, nIntentType);
					}
					break;
				case 2:
					lock.lock();
					if (m_nContinuePosition>=0)
						++m_nContinuePosition;

					MailMessage newMessage = (MailMessage)msg.obj;

					// Forcing organization 0 makes insertTodoMessage check this record against the
					// direct watermark. Accepted rows advance the insert position, so records A
					// then B land at 0 and 1.
					newMessage.nOrganizeID = 0;
					Log.d(".........", String.format("ToDo Action (%d)(%d) %s %s", 0, newMessage.nMessageType, newMessage.szMessageID, newMessage.szMessage));
					if (insertTodoMessage(newMessage.TodoClone(), nLastTodoPosition))
					{
						++nLastTodoPosition;
					}
					lock.unlock();
					break;
				default:
					if (msg.what>=0) break;

					if (notifyCount>0) --notifyCount;
					if (notifyCount==0)
						refreshEnd();

					bSeachLessThan = false;
					if (mainCallback!=null&&!mSwipeRefreshLayout.isRefreshing())
						mainCallback.connectStatus(msg.what, nIntentType);
			}

		}

	};

	/**
	 * Same protocol as mAfterDown for the internal search, sharing notifyCount and the insert
	 * position with it.
	 */
	Handler mInternalDown = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(".........", String.format("ToDo Action %d", msg.what));

			switch(msg.what)
			{
				case 0:
					if (internalConnect!=null)
					{
						ResetSearchCount(internalConnect.GetSearchCount(), internalConnect.GetTotalCount(), internalConnect.GetRequestSize());
						internalConnect.interrupt();
					}
					bSeachLessThan = false;

					if (notifyCount>0) --notifyCount;
					if (notifyCount==0)
						refreshEnd();

					if (mainCallback!=null)
					{
						int	nResponseCode = internalConnect.GetResponseCode();
						Log.d(".........", String.format("ToDo Action callback %d", msg.what));
						mainCallback.connectStatus(nResponseCode >= 401 ? -1 : msg.what, nIntentType);
					}

					if (internalConnect.GetResponseCode()==401)
						((GlobalVelrirel)getActivity().getApplicationContext()).showLoginDialog(getActivity(), null);

					break;
				case 1:
					if (mainCallback!=null&&!mSwipeRefreshLayout.isRefreshing())
					{
						++notifyCount;
						mainCallback.connectStatus(msg.what, nIntentType);
					}
					break;
				case 2:
					lock.lock();
					if (m_nContinuePosition>=0)
						++m_nContinuePosition;

					MailMessage newMessage = (MailMessage)msg.obj;

					// Tagging records with this account's organization makes insertTodoMessage
					// check them against the internal watermark.
					newMessage.nOrganizeID = m_nOrganizeID;
					Log.d(".........", String.format("ToDo Action.. (%d) %s %s", newMessage.nOrganizeID, newMessage.szMessageID, newMessage.szMessage));
					if (insertTodoMessage(newMessage.TodoClone(), nLastTodoPosition))
					{
						++nLastTodoPosition;
					}

					lock.unlock();

					break;
				default:
					if (msg.what>=0) break;

					if (notifyCount>0) --notifyCount;
					if (notifyCount==0)
						refreshEnd();

					bSeachLessThan = false;
					if (mainCallback!=null&&!mSwipeRefreshLayout.isRefreshing())
						mainCallback.connectStatus(msg.what, nIntentType);
			}

		}
	};

}
