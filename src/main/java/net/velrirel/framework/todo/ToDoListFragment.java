/*
 * Shows one collection's to-do records in a drag-sortable list that is split into an open block
 * and a completed block, and keeps the app's to-do table and sync push queue in step with each
 * change made on screen. One adapter holds a separator, the open rows, a second separator, then
 * the completed rows. The two sections counters record the size of each block, and inserts, moves
 * and removals adjust them. Records are read from the to-do table when the list is first bound
 * after the activity is created. Taps open a detail popup, long taps start a drag, and drops, row
 * actions and popup results write to the table and push a sync action before the adapter is
 * refreshed. A record counts as completed when its terminate date is not later than
 * DateUtil.LOADED_AT.
 */
package net.velrirel.framework.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.service.contact.FolderType;
import activesync.folder.ServiceTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.bulletin.ToDoTable;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.dragndrop.DragSortListView;
import net.velrirel.framework.items.SeparatorItem2;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.framework.popup.QuickAction;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ToDoListFragment extends Fragment {
	
	private SyncListener mainCallback = null;
  	private DragSortListView listView;
  	
   	private List<CellTemplate> todoItem;
	private ItemAdapter todoAdapter;
	private AlertDialog todoSelector;
	private TodoEditor todoLayout;

	private ToDoItemView editView;
	private ToDoItemView selectView;
	private TodoListItem selectItem;
	
	private ArrayList<Appointment> arrayList;
	
	private PopupAction popupAction;
    private QuickAction quickAction;

	/**
	 * sections[0] counts the open-block separator plus open rows, and sections[1] counts the
	 * completed separator plus completed rows. So the completed separator sits at index
	 * sections[0]. For example, {3, 2} means index 0 is a separator, 1 and 2 are open, 3 is a
	 * separator and 4 is completed.
	 */
	private int[] 	sections = { 1, 1 };
	private String  m_szLastId = null;
	
	/**
	 * Bit mask set by InitialManagement. InitialLoad resets a pending list only when the low two
	 * bits equal 1, which the default 64 never does (64 & 3 is 0).
	 */
	private int 	nIntentType = 64;
	private int 	nServiceType = ServiceTypes.DEFAULT_TYPE;
	private long 	nRecordSyncKey = 0;
	/**
	 * Set the first time InitialLoad fills the list. Later calls then only refresh the adapter
	 * instead of reading the table again.
	 */
	private boolean bLoaded = false;
	public 	String  m_szCollectionId = null;

	/**
	 * Running count that check changes and block moves add to or subtract from. GetToDoNotify adds
	 * it to the open-row count.
	 */
	private int 	nToDoCheckChange = 0;
	
	//Activity.
	private Activity mActivity;
	
	/**
	 * Both list listeners only cast the AdapterView and forward to the fragment's onListItemClick
	 * and onListItemLongClick.
	 */
	private OnItemClickListener mOnClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			onListItemClick((ListView)adapter, view, position, id);
		}
	};
	
	private OnItemLongClickListener mOnLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
			return onListItemLongClick((ListView)adapter, view, position, id);
		}
	};
	
  	/**
  	 * Runs after a drag ends. SetPosition first persists the new ordering and completion dates,
  	 * then the row is moved in the adapter and the block counters follow it.
  	 */
  	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
			// Separator rows carry no tag, so a dragged separator is ignored.
			TodoListItem fromItem = (TodoListItem) todoAdapter.getItem(from);

			if( fromItem.getTag() == null ) {
				return;
			}

			// Captured before the adapter reorders. getChildAt takes an index among visible
			// children, hence the first visible position is subtracted.
			ToDoItemView	fromView = (ToDoItemView) listView.getChildAt(from - listView.getFirstVisiblePosition());
			Appointment  	fromRecord = (Appointment) fromItem.getTag();
			
			// Positions here are adapter indices from before the row is removed. SetPosition turns
			// a drop on index 0 into 1, so rows never land above the first separator.
			int toPosition = SetPosition( from, to, fromRecord, true );

			if( toPosition == from ) {
				return;
			}
			
			CellTemplate  item = todoAdapter.getItem(toPosition);
			
			// A completed row dropped at or above the completed separator becomes open. For
			// example, with sections {3, 2} a drag from 4 to 1 gives {4, 1} and a future terminate
			// date.
			if( sections[0] <= from ) {
				if( sections[0] >= toPosition ) {
					// Item -> Create.
					sections[1]--;
					sections[0]++;

					if (fromItem.IsChecked() == true ) {
						nToDoCheckChange++;
					}
					
					fromRecord.dtTerminate = DateUtil.FUTURE_DATE;
					fromItem.ResetCheck(false);
	    			fromItem.setTag( fromRecord );
				}
			} else if( sections[0] <= toPosition ) {
				// Create -> Item.
				sections[0]--;
				sections[1]++;

				if (fromItem.IsChecked() == false) {
					nToDoCheckChange--;
				}

				fromRecord.dtTerminate = DateUtil.truncateToDay(DateUtil.LOADED_AT);;
				fromItem.ResetCheck(true);
				fromItem.setTag(fromRecord);
			} else {
			}

  			// The row is removed and inserted again rather than swapped, so every row between from
  			// and toPosition shifts by one.
  			todoAdapter.remove(fromItem);
			todoAdapter.insert(fromItem, toPosition);
			if( fromView != null ) {
				fromView.ToDoCheck(false);
			}
			
			// Positions and row views have changed, so the remembered selection is dropped, and
			// the next tap starts a fresh selection.
			selectItem = null;
			selectView = null;
			todoAdapter.notifyDataSetChanged();
        }
    };

	/**
	 * A swiped-out row shrinks the block its index falls in. Any index below sections[0] is in the
	 * open block.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			if( which < sections[0] ) {
				sections[0]--;
			} else {
				sections[1]--;
			}
			todoAdapter.remove(todoAdapter.getItem(which));
			todoAdapter.notifyDataSetChanged();
		}
	};
	  
	private ItemCallback callback = new ItemCallback() {
		@Override
		public void selectView(View view, int nAction) {
			// Action codes 15 and 16 check and uncheck, 20 shows the quick action, 14 hands the
			// record to detail sync, 17 moves the row to the other block, and 13 and 18 go to
			// methods that return at once.
			switch( nAction )
			{
			case 15:
				ToDoCheck( (ToDoItemView) view, true );
	    		break;
			case 16:
				ToDoCheck( (ToDoItemView) view, false );
				break;
			case 20:
		    	quickAction.show( view);   
				break;
			case 14:
				ToDoDetail( (ToDoItemView) view );
				break;
			case 13:
				MemoCreate( (ToDoItemView) view );
				break;
			case 17:
				ToDoRemove( (ToDoItemView) view );
				break;
			case 18:
				NavigateGroup( (ToDoItemView) view );
				break;
			default:
				break;
			}
		}
		@Override
		public void selectView(View view) {
		}
		
		@Override
		public void setChecked(CellTemplate item, boolean checked) {
		}
		
		@Override
		public boolean IsLastItem(CellTemplate item) {
			return false;
		}
    };
    
	Handler mAfterDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
    /**
     * Set on each detail popup. Only callbacks with a null view are treated as popup results and
     * passed to frequencyConfirm.
     */
    ViewSelectListener mDetailClickListener = new ViewSelectListener() {
		@Override
		public void selectView(View view, int nAction) {
			 if(view == null ) {
				 frequencyConfirm(nAction) ;
			 }
		}
	};

	// ListView Actions.
	private void InitialLoad() {
	    Resources r = getResources();
	    float px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, r.getDisplayMetrics());

        // Needs the view from onCreateView, so this can only run once the view exists.
        listView = (DragSortListView) getView().findViewById(R.id.list);
        
	    listView.setAdapter(todoAdapter);
	    listView.setCacheColorHint(0);
	    listView.setOnItemClickListener(mOnClickListener);
	    listView.setOnItemLongClickListener(mOnLongClickListener );
	    listView.setDropListener(onDrop);
	    listView.setRemoveListener(onRemove);
	    
	    // A positive pendingCount with a matching intent type wipes the list back to its two
	    // separators and reloads from the table. Otherwise an already loaded list is only redrawn.
	    GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();

	    if( globalVelrirel.pendingCount > 0 ) {
	    	// For example, nIntentType 5 gives 5 & 3 = 1, so the reset branch runs. 6 gives 2, so
	    	// it does not.
	    	if( (nIntentType & 3 ) == 1 ) {
	    		globalVelrirel.pendingCount = 0;
	    		todoAdapter.clear();
	    		todoAdapter.add(new SeparatorItem2(getString(R.string.TODO_CREATE_TITLE)));
	    		todoAdapter.add(new SeparatorItem2(getString(R.string.TODO_COMPLETE_TITLE)));
	    		sections[0] = 1;
	    		sections[1] = 1;
	    		todoAdapter.notifyDataSetChanged();
	    	} else if( bLoaded == true ) {
	    		todoAdapter.notifyDataSetChanged();
	    		return;
	    	}
	    } else if( bLoaded == true ) {
    		todoAdapter.notifyDataSetChanged();
    		return;
	    }

	    bLoaded = true;
	    ToDoList();
	}	
	
	private void ClearList() {
		todoAdapter.setNotifyOnChange(true);
		todoAdapter.clear();
		todoAdapter.setNotifyOnChange(false);
	}

	/**
	 * Returns the chosen group to the calling activity, with the group id under "ID" and the
	 * collection name under "NAME", then closes that activity.
	 */
	private void GroupSelect(String szGroup, String szCollection) {
		Intent intent = new Intent();
    	intent.putExtra("NAME", szCollection);
    	intent.putExtra("ID", szGroup);
    	getActivity().setResult( Activity.RESULT_OK, intent);
		getActivity().finish();
		return;
	}
	
	private void MemoCreate(ToDoItemView todoItem) {
		return ;
	}


	@SuppressWarnings("unused")
	private void NavigateGroup(ToDoItemView todoItem) {
		return ;
	}
	
	// Relocate ToDo item.
	private int SetPosition(int from, int to, Appointment toDo, boolean bDatabase) {
		Appointment	  otherRecord = null;
  		TodoListItem  fromItem;
  		CellTemplate  toItem;
  		// Works out where a dragged record lands and gives it ordering timestamps from its new
  		// neighbours: dtPrevious is one millisecond past the row before, and dtNext is one
  		// millisecond short of the row after. Separator neighbours have no tag and are skipped.
  		int position = to;
		int max = todoAdapter.getCount();

		// A target at or past the end changes nothing and is not persisted.
		if( max <= to) {
			return to;
		}
		
  		// Index 0 is the first separator, so the target moves to 1 and the record takes a
  		// dtPrevious one millisecond before the current first row.
  		if( to == 0 ) {
			if( sections[0] > 0 ) {
				position = to + 1;
			}

			toItem = todoAdapter.getItem(position);

			if (toItem.getTag() != null) {
	  			otherRecord = (Appointment) toItem.getTag();
	  			toDo.dtPrevious = new Date(otherRecord.dtPrevious.getTime() - 1);
	  		} else if( position > 0 ) {
	  			toItem = todoAdapter.getItem(position - 1);

	  			if( toItem.getTag() != null ) {
		  			otherRecord = (Appointment) toItem.getTag();
		  			toDo.dtPrevious = new Date(otherRecord.dtPrevious.getTime() + 1);
	  			}
	  		}
	  	} else if( max == (to + 1) ) {
	  		// Dropping on the last index places the record after that row's dtPrevious.
	  		toItem = todoAdapter.getItem(position);

	  		if( toItem.getTag() != null ) { 
	  			otherRecord = (Appointment) toItem.getTag();
	  			toDo.dtPrevious = new Date(otherRecord.dtPrevious.getTime() + 1);
	  		}
	  	} else {
	  		int prevPosition;

	  		// Moving down, the row now at `to` ends up before the record. Moving up, the row at to
	  		// - 1 does. Either way, prevPosition + 1 is the row after it.
	  		if( from < to ) {
	  			prevPosition = to;
	  		} else {
	  			prevPosition = to - 1;
	  		}
	  			
	  		toItem = todoAdapter.getItem(prevPosition);

	  		if( toItem.getTag() != null ) {
	  			otherRecord = (Appointment) toItem.getTag();
	  			toDo.dtPrevious = new Date(otherRecord.dtPrevious.getTime() + 1);
	  		}

	  		toItem = todoAdapter.getItem(prevPosition + 1);

	  		if( toItem.getTag() != null ) {
	  			otherRecord = (Appointment) toItem.getTag();
	  			toDo.dtNext = new Date(otherRecord.dtNext.getTime() - 1);
	  		}
	  	}

		// Same block-crossing test as the drop listener. Here it updates the check state by
		// IsCompareChecked and sets the terminate date, and the callers repeat the counter step
		// with IsChecked.
		if( sections[0] <= from ) {
			if( sections[0] >= position ) {
				// Item -> Create.
				fromItem = (TodoListItem) todoAdapter.getItem(from);
				if (fromItem.IsCompareChecked() == true ) {
					nToDoCheckChange--;
				}

  				fromItem.ResetCheck(false);
  				toDo.dtTerminate = DateUtil.FUTURE_DATE;
  			}
		} else if( sections[0] <= position ) {
			// Create -> Item.
			fromItem = (TodoListItem) todoAdapter.getItem(from);
			if (fromItem.IsCompareChecked() == true) {
				nToDoCheckChange++;
			}
			
			fromItem.ResetCheck(true);
			toDo.dtTerminate = DateUtil.truncateToDay(DateUtil.LOADED_AT);
		}

		// Callers pass true, so the table row gets the new order and terminate dates and an update
		// is queued for sync.
		if( bDatabase == true )
		{
		  	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
  			globalVelrirel.todoTable.updateToDoCheckAndRevision(toDo.m_key.serverId, toDo.dtPrevious, toDo.dtNext, toDo.dtTerminate);
			globalVelrirel.todoTable.ToDoPush(toDo, SyncAction.SYNC_UPDATE);
		}

		// Equals `to` except when `to` was 0.
		return position;
	}
	
	/**
	 * The new terminate date depends on both the row's current check state and bCheck. For an
	 * unchecked row, true marks it done today and false sets the future date. For a checked row
	 * the two are swapped. The row stays in its block and sections are unchanged.
	 */
	private void ToDoCheck(ToDoItemView fromView, boolean bCheck ) {
		TodoListItem fromItem = fromView.getObject();
		Appointment toDo = (Appointment) fromItem.getTag();
      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();

		if( fromItem.IsChecked() == false ) {
			toDo.dtTerminate = (bCheck == true) ? DateUtil.truncateToDay(DateUtil.LOADED_AT) : DateUtil.FUTURE_DATE;
			nToDoCheckChange += (bCheck == true) ? -1 : 1;
		} else {
			toDo.dtTerminate = (bCheck == true) ? DateUtil.FUTURE_DATE : DateUtil.truncateToDay(DateUtil.LOADED_AT);
			nToDoCheckChange += (bCheck == true) ? 1 : -1;
		}

  		// Table and sync queue are updated before the view and adapter are redrawn.
  		globalVelrirel.todoTable.updateToDoCheck(toDo.m_key.serverId, toDo.dtTerminate );
		globalVelrirel.todoTable.ToDoPush(toDo, SyncAction.SYNC_UPDATE);
    	fromView.ToDoCheck(bCheck);
		todoAdapter.notifyDataSetChanged();

        return;
	}
	
	/**
	 * Adds a record built by the create dialog. It is tied to the current collection, stored,
	 * queued as a create, and shown at index 1, the top of the open block.
	 */
	private void ToDoCreate(Appointment createItem) {
		if( createItem == null ) {
			return;
		}

		createItem.szCollectionId = m_szCollectionId;
		
      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
      	globalVelrirel.todoTable.insertToDo(createItem);
		globalVelrirel.todoTable.ToDoPush(createItem, SyncAction.SYNC_CREATE);

      	ToDoAdd( createItem, 1 );
	}
	
	/**
	 * Stores a record keyed by serverId, updating it if it already exists or giving it a new UID
	 * and inserting it otherwise, and queues the matching sync action.
	 */
	private boolean ToDoDatabaseInsert(Appointment toDo) {
    	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
		ToDoTable    todoDb = globalVelrirel.todoTable;
		boolean		bInserted = true;

		if( todoDb == null ) {
			return bInserted;
		}

		Appointment toExist = todoDb.selectToDo(toDo.m_key.serverId);
		// bInserted is true when no stored record has this id, so true means the record was
		// inserted. A missing table also returns true.
		bInserted = (toExist != null) ? (false) : (true);

		// Track the highest record sync key.
		long offsetRecord = Long.parseLong(toDo.szRecordSyncID);
		// szRecordSyncID is parsed as a decimal long. A value that is not numeric throws
		// NumberFormatException before anything is stored.
		if( offsetRecord > nRecordSyncKey ) {
			nRecordSyncKey = offsetRecord;
		}

		if( bInserted == false ) {
			globalVelrirel.todoTable.updateToDo(toDo);
			todoDb.ToDoPush(toDo, SyncAction.SYNC_UPDATE);
		} else {
			toDo.szUID = RestSyncClient.GetNewUID();
			globalVelrirel.todoTable.insertToDo(toDo);
			todoDb.ToDoPush(toDo, SyncAction.SYNC_CREATE);
		}

		return  bInserted;
	}

	/**
	 * Records with no serverId are skipped. Others are handed to the shared REST sync as an
	 * existing tasks-folder record.
	 */
	private void ToDoDetail(ToDoItemView fromView) {
		TodoListItem fromItem = fromView.getObject();
		SyncRecord toDo = (Appointment) fromItem.getTag();
		
		if( StringUtils.isEmpty(toDo.m_key.serverId) == false ) {
	      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
	      	CommonVariables.RestDataSync.SetSyncRecord(FolderType.TASKS_FOLDER, SyncAction.SYNC_EXISTS, toDo);
		}
	}

	/**
	 * Opens the detail popup for a stored record. popupAction holds it while shown, and the
	 * dismiss listener clears it so the next tap can open another.
	 */
	private void ToDoDetailPopup(ToDoItemView fromView) {
		TodoListItem fromItem = fromView.getObject();
		Appointment toDo = (Appointment) fromItem.getTag();
		
		if( StringUtils.isEmpty(toDo.m_key.serverId) == false ) {
			TodoPopupView todo = new TodoPopupView(getActivity(), 0);

			todo.setClickListner(mDetailClickListener, true);
			Log.d( "........." , String.format("DETAIL %s", toDo.szUID));
			
			// Completed when the terminate date is not after the load time. The popup receives
			// this together with nReserved.
			boolean bComplete = (toDo.dtTerminate.getTime() <= DateUtil.LOADED_AT.getTime() ) ? (true) : (false);
			todo.setContentLoad(toDo, toDo.nReserved, bComplete, true);

			Log.d( "........." , String.format("DETAIL %d", 1));
			popupAction = todo;
			todo.show(listView);
			Log.d( "........." , String.format("DETAIL %d", 2));
			popupAction.setOnDismissListener(new PopupAction.DismissListener() {
				@Override
				public void onDismiss() {
					popupAction = null;
				}
			});
			Log.d( "........." , String.format("DETAIL %d", 3));
			Log.d( "........." , String.format("DETAIL %d", 4));
		}
	}

	/**
	 * Appends a record to its block: open records go just before the completed separator,
	 * completed ones go after the last row. For example, with sections {3, 2} an open record goes
	 * to index 3 (giving {4, 2}) and a completed one goes to 5 (giving {3, 3}).
	 */
	public void ToDoAdd(Appointment toDo) {
		boolean bComplete = false; 

		bComplete = ( toDo.dtTerminate.getTime() <= DateUtil.LOADED_AT.getTime()) ? (true) : (false);
    	GlobalVelrirel.getStorageFilename("default");
		Context appContext = this.getView().getContext();
		
		CellTemplate item = new TodoListItem(toDo.szSubject, bComplete, false, false,
				R.drawable.gray_indicator, callback);
		item.setTag(toDo);

		if( bComplete == false ) {
			todoAdapter.insert(item, sections[0]);
			sections[0]++;
		} else {
			todoAdapter.insert(item, sections[0] + sections[1] );
			sections[1]++;
		}

		return;
	}
	
	
	/**
	 * Reads up to five times nLimitRecordCount records of the current collection, marks each as
	 * existing on the server, and appends it. Returns false and leaves an empty arrayList when the
	 * table is missing or empty.
	 */
	private boolean ToDoList() {
  	  	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
		ToDoTable 			todoDb = globalVelrirel.todoTable;
		
		if( todoDb != null ) 
		{ 
			arrayList = todoDb.GetToDoGroupList(m_szCollectionId, CommonVariables.nLimitRecordCount * 5);
		    
		    if(arrayList != null && arrayList.size() > 0) {
		    	for( Appointment toDo: arrayList ) {
		    		toDo.nSyncType = SyncAction.SYNC_EXISTS;
		    		ToDoAdd( toDo );
		    	}
		    	
		    	return true;
		    }
		}
		
		arrayList = new ArrayList<Appointment>();
		return false;
	}
	
	/**
	 * Moves a row to the other block by targeting the completed separator's index. With sections
	 * {3, 2}, the open row at 1 lands at 3, the top of the completed block (giving {2, 3}), and
	 * the completed row at 4 lands at 3, the end of the open block (giving {4, 1}).
	 */
	private void ToDoRemove( ToDoItemView fromView ) {
		TodoListItem  fromItem = fromView.getObject();
  		Appointment  toDo = (Appointment) fromItem.getTag();
  		int fromPosition = todoAdapter.getPosition( fromView.getObject() );
			  
  		int toPosition = SetPosition( fromPosition, sections[0], toDo, true);
  			  
  		if( sections[0] <= fromPosition ) {
  			if( sections[0] >= toPosition) {
  				// Item -> Create.
  				sections[1]--;
  				sections[0]++;

  				if (fromItem.IsChecked() == true ) {
  					nToDoCheckChange++;
  				}
  					
  				toDo.dtTerminate = DateUtil.FUTURE_DATE;
  				fromItem.ResetCheck(false);
  				fromItem.setTag(toDo);
  			}
  		} else if( sections[0] <= toPosition ) {
  			// Create -> Item.
  			sections[0]--;
  			sections[1]++;

  			if (fromItem.IsChecked() == false) {
  				nToDoCheckChange--;
  			}

  			toDo.dtTerminate = DateUtil.truncateToDay(DateUtil.LOADED_AT);;
  			fromItem.ResetCheck(true);
  			fromItem.setTag(toDo);
  		}

  		selectItem = null;
  		selectView = null;

  		// The view shows IsCompareChecked, the state SetPosition reset.
  		fromView.ToDoCheck(fromItem.IsCompareChecked());
		todoAdapter.remove(fromItem);
		todoAdapter.insert(fromItem, toPosition);
		todoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Handles a result from the detail popup for the selected row. Nothing is changed unless a row
	 * and its view are both selected. The popup is dismissed in every case.
	 */
	@SuppressWarnings("static-access")
	private void frequencyConfirm( int nAction )  {
		if ( selectView != null && selectItem != null ) 
		{ 
			// nAction is compared with SyncAction ordinals. Update and reserved results store the
			// popup's edited record and move the row to the block its terminate date now puts it
			// in.
			if( SyncAction.SYNC_UPDATE.ordinal() == nAction || 
					SyncAction.SYNC_RESERVED.ordinal() == nAction )  { 
				TodoPopupView todoView = (TodoPopupView) this.popupAction;
				Appointment toDo = todoView.GetRecord();
					   
		      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
		      	globalVelrirel.todoTable.updateToDo(toDo);
				globalVelrirel.todoTable.ToDoPush(toDo, SyncAction.SYNC_UPDATE);

				boolean bChecked = (toDo.dtTerminate.getTime() <= DateUtil.LOADED_AT.getTime() ) ? (true) : (false);
					   
				// The counter is reduced by the row's old position before removal, so the insert
				// index below is measured without the row.
				int fromPosition = todoAdapter.getPosition(selectItem);
				todoAdapter.remove(selectItem);
				if( fromPosition < sections[0] ) {
					sections[0]--;
				} else {
					sections[1]--;
				}
				// An updated item is reinserted at the end of the open block or at the top of the
				// completed block, following its completion state.
				selectItem.ResetCheck(bChecked);
				if( bChecked == true ) {
					todoAdapter.insert(selectItem, sections[0] + 1);
					sections[1]++;
				} else {
					todoAdapter.insert(selectItem, sections[0]);
					sections[0]++;
				}
				selectView.ToDoCheck(selectItem.IsCompareChecked());
				todoAdapter.notifyDataSetChanged();
			} else 
			if( SyncAction.SYNC_DELETE.ordinal() == nAction )  {
				TodoPopupView todoView = (TodoPopupView) this.popupAction;
				Appointment toDo = todoView.GetRecord();			
					   
		      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
		      	globalVelrirel.todoTable.deleteToDo(toDo.m_key.serverId);
				globalVelrirel.todoTable.ToDoPush(toDo, SyncAction.SYNC_DELETE);
				int fromPosition = todoAdapter.getPosition(selectItem);
				if( fromPosition < sections[0] ) {
					sections[0]--;
				} else {
					sections[1]--;
				}
					   	
				todoAdapter.remove(selectItem);
				todoAdapter.notifyDataSetChanged();
			}
		}
		
		if(popupAction != null) {
			popupAction.dismiss();
		};
	}

	/**
	 * Scans from position to the end and returns the index of the last row whose parentId equals
	 * szParent. Returns position when none matches, and -1 for an empty parent id.
	 */
	private int getLastPosition( String szParent, int position ) {
		  if( StringUtils.isEmpty(szParent) == true ) {
			  return -1;
		  }

		  Appointment otherRecord;
		  int nextPosition = position;

		  for( int i = position; i < todoAdapter.getCount(); i++ ) {
			  CellTemplate item = todoAdapter.getItem(i);
  			  otherRecord = (Appointment) item.getTag();

  			  if( StringUtils.isEmpty(otherRecord.m_key.parentId) == false ) {
				  if( otherRecord.m_key.parentId.compareTo(szParent) == 0 ) {
					  nextPosition = i;
				  }
			  }
		  }

			return nextPosition;
  	}
	
    /**
     * Finds the first row whose serverId equals szParent and returns the last index holding one of
     * its children, via getLastPosition. Returns -1 when none is found.
     */
    private int getParentPosition(String szParent) {
			Appointment otherRecord;
			int nextPosition = -1;
			
		  if( StringUtils.isEmpty(szParent) == true ) {
			  return nextPosition;
		  }		

		  for( int i = 0; i < todoAdapter.getCount(); i++ ) {
			  @SuppressWarnings("unchecked")
			  CellTemplate items = todoAdapter.getItem(i);
  			  otherRecord = (Appointment) items.getTag();

  			  if( otherRecord.m_key.serverId.compareTo(szParent) == 0 ) {
  				nextPosition = getLastPosition( szParent, i);
  				break;
			  }
		  }

			return nextPosition;
    }
	
	/**
	 * Linear search that skips separators and returns the first row whose serverId matches szHash,
	 * or null if none does.
	 */
	public  TodoListItem GetFindItem(String szHash) {
		TodoListItem selectItem = null;
		
		for( int i = 0; i < todoAdapter.getCount(); i++ ) {
			@SuppressWarnings("unchecked")
			CellTemplate items = todoAdapter.getItem(i);
		
			if( items.getTag() == null ) {
				continue;
			}
			
			Appointment record = (Appointment) items.getTag();
			
			if( StringUtils.isEqualOrBothEmpty(szHash, record.m_key.serverId) == true ) {
				selectItem = (TodoListItem) items;
				break;
			}
		}

		return  selectItem;
	}	

	// Public.
	public void 	CreateRecord(String szHash, boolean bQuery) {
      	// bQuery is not read. A record found in the table is queued as a create and shown at the
      	// top of the open block.
      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
      	Appointment toRecord = globalVelrirel.todoTable.selectToDo(szHash);
      	
        if( toRecord != null ) {
      		globalVelrirel.todoTable.ToDoPush(toRecord, SyncAction.SYNC_CREATE);

    		ToDoAdd(toRecord, 1);
    		todoAdapter.notifyDataSetChanged();
        }
	}
	
	public  void 	DataSetChanged() {
        todoAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Queues the delete by id alone, then removes the row and shrinks the block it was in. Unknown
	 * ids change nothing.
	 */
	public  void 	DeleteRecord(String szHash, boolean bQuery) {
    	TodoListItem fromItem = GetFindItem(szHash);
        	
        if( fromItem != null ) {
          	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
    	    globalVelrirel.todoTable.ToDoPush(szHash, SyncAction.SYNC_DELETE);    	        	
    	    int fromPosition = todoAdapter.getPosition(fromItem);
    	    if( fromPosition < sections[0] ) {
    	    	sections[0]--;
    	    } else {
    	    	sections[1]--;
    	    }
    	    todoAdapter.remove(fromItem);
    	    todoAdapter.notifyDataSetChanged();
          }		
	}

	public  int 	GetToDoCount() {
		// Excludes the two section separator items.
		int itemCount = (sections[0] + sections[1]);
		// For example, sections {3, 2} gives 5 - 2 = 3 records.
		return  itemCount - 2;
	}

	/**
	 * sections[0] - 1 is the open-row count, and the check counter is added to it. For example,
	 * sections[0] 3 with counter 0 gives 2.
	 */
	public  int 	GetToDoNotify() {
		return	sections[0] + ( nToDoCheckChange - 1);		
	}
	
	/**
	 * Must run before the fragment's activity is created for nType to affect InitialLoad.
	 */
	public  void 	InitialManagement(int nType, SyncListener callback) {
		nIntentType = nType;
		mainCallback = callback;
		return;
	}
	
	public  void	RestNextRequset(long nNext) {
	}
	
	public void SetWorkgroup(Workgroup workGroup) {
		if( workGroup == null ) {
			return ;
		}
		
		m_szCollectionId = workGroup.m_key.serverId;
		
		Log.d( "********", String.format( "...Favorite.. : %s -> %s", workGroup.m_key.serverId, workGroup.m_key.serverId ));
	}
	
	/**
	 * Refreshes a shown row from the table's copy: subject, check state and tag. The row keeps its
	 * index, so sections stay unchanged even if its completion changed.
	 */
	public 	void 		UpdateRecord(String szHash, boolean bQuery) {
      	GlobalVelrirel globalVelrirel = (GlobalVelrirel) getActivity().getApplicationContext();
      	Appointment newRecord = globalVelrirel.todoTable.selectToDo(szHash);
    	TodoListItem fromItem = GetFindItem(szHash);
    	
        if( fromItem != null ) {
    		globalVelrirel.todoTable.ToDoPush(newRecord, SyncAction.SYNC_UPDATE);

        	fromItem.setText( newRecord.szSubject );
        	fromItem.ResetCheck(newRecord.dtTerminate.getTime() <= DateUtil.LOADED_AT.getTime() ? true : false);
        	fromItem.setTag(newRecord);
			
        	// The expanded row view is pointed at the refreshed item so it shows the new values.
        	if( selectItem == fromItem && selectView != null ) {
        		selectView.setObject(fromItem);
        	}

     		todoAdapter.notifyDataSetChanged();
        }
	}
	
  	
	/**
	 * Inserts at a given index and grows the block that index falls in. Index sections[0], just
	 * before the completed separator, still counts as open. Indices at or past the row count are
	 * ignored.
	 */
	public void ToDoAdd(Appointment toDo, int nToPosition) {
		if(nToPosition >= todoAdapter.getCount() ) { 
			return;
		}
    	
    	TodoListItem fromItem;
    	
		boolean bComplete = ( toDo.dtTerminate.getTime() <= DateUtil.LOADED_AT.getTime()) ? (true) : (false);
      	GlobalVelrirel.getStorageFilename("default");
		Context appContext = this.getView().getContext();
      	
		fromItem = new TodoListItem(toDo.szSubject, bComplete, false, false,
				R.drawable.gray_indicator, callback);
		fromItem.setTag(toDo);
		todoAdapter.insert(fromItem, nToPosition);
		
		// A position inside the open block or at its end (sections[0], before the completed
		// separator) grows that block. Any later position grows the completed block.
		if( sections[0] >= nToPosition ) {
			sections[0]++;
		} else {
			sections[1]++;
		}
	}
	
	/**
	 * The dialog and its editor are built on first use and reused. Confirm creates the record and
	 * clears the editor for the next entry.
	 */
	public void ToDoCreate() { 
		if( todoSelector == null )
		{
 			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         	todoLayout = new TodoEditor(getActivity());

         	builder.setTitle(R.string.TODO_CREATE_TITLE).
         	        setView(todoLayout).
         			setNegativeButton(getString( R.string.close_title), null).
         			setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener()
         	{  
         		@Override        
         		public void onClick(DialogInterface dialog, int which) 
         		{  
         			ToDoCreate(todoLayout.getRecord());
         			todoLayout.Clear();	
         	}});  
		
         	todoSelector = builder.create();			
		}
		
		todoSelector.show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // The retained instance keeps the adapter, counters and bLoaded across configuration
	    // changes.
	    setRetainInstance(true);

		// Loads on a fresh start, or when a retained instance had already loaded. A restored state
		// with nothing loaded skips InitialLoad.
		if (savedInstanceState == null || bLoaded == true) {
            this.InitialLoad();
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    getActivity();
	    
		return;
	}

	/**
	 * The "ID" argument, when present, selects the collection. The adapter starts with the two
	 * separators that sections' initial {1, 1} counts.
	 */
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		Bundle localBundle = getArguments();
		
		if (localBundle != null)
			m_szCollectionId = localBundle.getString("ID");

		todoItem = new ArrayList<CellTemplate>();
		todoAdapter = new ItemAdapter(getActivity(), todoItem);
		todoAdapter.add(new SeparatorItem2(getString(R.string.TODO_CREATE_TITLE)));
        todoAdapter.add(new SeparatorItem2(getString(R.string.TODO_COMPLETE_TITLE)));	    	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
	    // The layout must hold a DragSortListView with id list, which InitialLoad looks up.
	    return inflater.inflate(R.layout.with_favorite_list_viewer, container, false);
	}
	
	/**
	 * Separator rows are ignored. Tapping the selected row again flips its expansion and reopens
	 * the popup if it is closed. Tapping another row collapses the old one, selects the new one,
	 * expands it and opens its popup.
	 */
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int 			addPosition = 0;
		
		if( (view instanceof ToDoItemView) == false )
		{
			return;
		} 

		if(selectView == view) {
			selectView.SetReverseExpand();
			
			if(popupAction == null) {
				ToDoDetailPopup(selectView);
			}
			
			return;
		}

		for( int i = 0; i < sections.length; i++ ) {
			addPosition += sections[i];

			if( addPosition > position )
			{
				break;
			}
		}

		@SuppressWarnings("unchecked")
		CellTemplate item = (CellTemplate) listView.getAdapter().getItem(position);

		if( selectView != null ) {
			selectView.SetExpand(false);
		} else if( selectItem != null) {
			// Without a remembered view, the selected item's adapter index is passed to getChildAt
			// to find its view.
			int itemPos = todoAdapter.getPosition(selectItem);

			if(itemPos >= 0) {
				selectView = (ToDoItemView) this.listView.getChildAt(itemPos);
				
				if( selectView != null )
				{
					selectView.SetExpand(false);
					
					if(selectItem == item) {
						return;
					}
				}
			}
		}

		selectItem = (TodoListItem) item;
		selectView = (ToDoItemView) view;

		selectView.SetExpand(true);
		ToDoDetailPopup(selectView);

		return;
	}
	
	/**
	 * Only to-do rows can be dragged. The pressed row becomes the selection before
	 * DragSortListView takes over.
	 */
	protected boolean onListItemLongClick(ListView listView, View view, int position, long id) {
		int orginPosition = position;
		if( (listView.getAdapter().getItem(orginPosition) instanceof TodoListItem) == false ) {
			return false;
		}
		selectItem = (TodoListItem) listView.getAdapter().getItem(orginPosition);
		selectView = (ToDoItemView) view; 
		return this.listView.startDrag(orginPosition, 0, 0);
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

	public void Clear() {
   		// The two separators come back with their counters, so later adds land in their blocks.
   		todoAdapter.clear();
   		todoAdapter.add(new SeparatorItem2(getString(R.string.TODO_CREATE_TITLE)));
   		todoAdapter.add(new SeparatorItem2(getString(R.string.TODO_COMPLETE_TITLE)));
   		sections[0] = 1;
   		sections[1] = 1;
   		todoAdapter.notifyDataSetChanged();
	}
	
	public void setActivity(Activity paramActivity) {
		mActivity = paramActivity;
	}

	/**
	 * Prefers the activity given to setActivity, otherwise the fragment's own activity. Both are
	 * returned as a FragmentActivity.
	 */
	public FragmentActivity getCurrentActivity() {
		if( mActivity != null ) {			
			return (FragmentActivity) mActivity;
		}
		
		return getActivity();
	}

}
