/*
 * A Fragment that lists one thumbnail per page of a DrawingFile in a DragSortListView, with Add,
 * Prev and Next icons above it. setDrawingManager fills the ItemAdapter, and selectPosition
 * together with each item's bChecked flag marks the current page. Clicks, the icons and the
 * Prev/Next moves do not change the document themselves: setSendParent posts a Message to the
 * handler from setParentHandler, with what = mode, arg1 = action and arg2 = position. The view
 * fields and the item callback exist only after InitialLoad has run, so setSelectPosition,
 * setDrawingManager and the icon actions need the fragment attached and its view created.
 */
package net.velrirel.framework.withnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;

import java.util.ArrayList;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.dragndrop.DragSortListView;
import net.velrirel.framework.eboard.items.DrawingThumbItemData;
import net.velrirel.framework.eboard.itemview.DrawingThumbItemView;
import net.velrirel.framework.sync.ActionCode;
import net.velrirel.story.recorder.R;

public class ContactRecord extends Fragment {

	private ShapeIcon addIcon;

	private ShapeIcon prevIcon;
	private ShapeIcon nextIcon;

	private DrawingFile manager;
	/**
	 * Index of the checked thumbnail, starting at 0; setItemCheck keeps the item flags in step
	 * with it.
	 */
	private int selectPosition = 0;
	private CellTemplate selectItem;
	private View selectView;

	/**
	 * While parentHandler is null, setSendParent drops every request. refreshHandler is created in
	 * onCreate and bound to that thread's looper.
	 */
	private Handler parentHandler, refreshHandler;

	private DragSortListView listView;
	private ArrayList<CellTemplate> arItem;

	private ItemAdapter recordAdapter;
	private ItemCallback callback;

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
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
	 * Moves a row by removing it and then inserting it at position_to. With A B C D and a drop
	 * from 0 to 2, the removal leaves B C D and the insert gives B C A D. selectPosition is an
	 * index and is not changed here.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int position_from, int position_to) {
			CellTemplate item_from = recordAdapter.getItem(position_from);
			CellTemplate item_to = recordAdapter.getItem(position_to);
			item_to.getTag();
			recordAdapter.remove(item_from);
			recordAdapter.insert(item_from, position_to);
			selectView = null;
			recordAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Deletes the row at index which and refreshes the list.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			CellTemplate item = recordAdapter.getItem(which);
			recordAdapter.remove(item);
			recordAdapter.notifyDataSetChanged();
		}
	};

	private void InitialLoad() {
		listView = (DragSortListView) getView().findViewById(R.id.list);
		listView.setAdapter(recordAdapter);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(mOnClickListener);
		listView.setSoundEffectsEnabled(false);
		// The list keeps at most one row checked, and dragging is off until startDrag is called.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setDragEnabled(false);
		listView.setDragScrollStart(0.2f);
		listView.setMaxScrollSpeed(0.5f);
		listView.setFloatAlpha(0.2f);

		addIcon = (ShapeIcon) getView().findViewById(R.id.add_icon);
		addIcon.setImageResource(R.drawable.icon_add);
		addIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the parent to add a page; setSendParent may show the page-limit warning
				// instead.
				setSendParent(MenuCommand.PAGE_COMMAND, ActionCode.PAGE_ADD, 0);
			}
		});
		addIcon.SetText("Add");
		addIcon.setSoundEffectsEnabled(false);

		prevIcon = (ShapeIcon) getView().findViewById(R.id.prev_icon);
		prevIcon.setImageResource(R.drawable.icon_prev_page);
		prevIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prevAction();
			}
		});
		prevIcon.SetText("Prev");
		prevIcon.setSoundEffectsEnabled(false);

		nextIcon = (ShapeIcon) getView().findViewById(R.id.next_icon);
		nextIcon.setImageResource(R.drawable.icon_next_page);
		nextIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextAction();
			}
		});
		nextIcon.SetText("Next");
		nextIcon.setSoundEffectsEnabled(false);

		// Every item built in insertThumbnail gets this callback. Its methods do nothing and
		// IsLastItem always answers false. It has to exist before setDrawingManager adds items, or
		// they would get a null callback.
		callback = new ItemCallback() {
			@Override
			public void selectView(View view, int position) {
			}

			@Override
			public void selectView(View view) {
			}

			@Override
			public void setChecked(CellTemplate item, boolean checked) {
			}

			@Override
			public boolean IsLastItem(CellTemplate index) {
				return false;
			}
		};
	}

	/**
	 * Adds the item without notifying, so a caller that adds many items refreshes the list once at
	 * the end.
	 */
	private void insertThumbnail(PageDraw page, float width, float height) {
		Log.d("..............", String.format("INSERT THUMBNAIL %s", page.fileName));
		CellTemplate item = new DrawingThumbItemData(page, R.drawable.withboard_empty, width, height, callback);
		item.enabled = true;
		recordAdapter.add(item);
	}

	/**
	 * Moves the check one row down. The pre-increment makes setSelection, the new check and the
	 * PAGE_MOVE message all use the new index. With 3 rows and selectPosition 2, the test 3 < 3
	 * fails and nothing happens.
	 */
	private void nextAction() {
		Log.d("..........", String.format("LISTVIEW NEXT %d %d", listView.getCount(), selectPosition));
		if (selectPosition + 1 < listView.getCount()) {
			setItemCheck(selectPosition, false);
			listView.setSelection(++selectPosition);
			setItemCheck(selectPosition, true);
			recordAdapter.notifyDataSetInvalidated();
			setSendParent(MenuCommand.PAGE_COMMAND, ActionCode.PAGE_MOVE, selectPosition);
			Log.d("..........", String.format("LISTVIEW NEXT %d %d -> %d", listView.getCount(), selectPosition, listView.getSelectedItemPosition()));
		}
	}

	/**
	 * Queues nextAction on refreshHandler, so it runs after the current message on that handler's
	 * thread.
	 */
	private void nextPost() {
		refreshHandler.post(new Runnable() {
			@Override
			public void run() {
				nextAction();
			}
		});
	}

	/**
	 * Mirror of nextAction that stops at row 0.
	 */
	private void prevAction() {
		Log.d("..........", String.format("LISTVIEW PREV %d %d", listView.getCount(), selectPosition));
		if (selectPosition > 0) {
			setItemCheck(selectPosition, false);
			listView.setSelection(--selectPosition);
			setItemCheck(selectPosition, true);
			recordAdapter.notifyDataSetInvalidated();
			setSendParent(MenuCommand.PAGE_COMMAND, ActionCode.PAGE_MOVE, selectPosition);
			Log.d("..........", String.format("LISTVIEW PREV %d %d -> %d", listView.getCount(), selectPosition, listView.getSelectedItemPosition()));
		}
	}

	private void prevPost() {
		refreshHandler.post(new Runnable() {
			@Override
			public void run() {
				prevAction();
			}
		});
	}

	/**
	 * The item's bChecked flag is the lasting state. The view that the adapter returns for this
	 * position with no convertView is then re-bound to the item. The cast holds for items added by
	 * insertThumbnail.
	 */
	private void setItemCheck(int position, boolean check) {
		DrawingThumbItemData item = (DrawingThumbItemData) recordAdapter.getItem(position);
		item.bChecked = check;
		DrawingThumbItemView itemView = (DrawingThumbItemView) recordAdapter.getView(position, null, null);
		itemView.setObject(item);
	}

	/**
	 * Packs the position into arg1 and the check as 1 or 0 into arg2.
	 */
	private void setSendCheck(int position, boolean check) {
		Message msg = refreshHandler.obtainMessage();
		msg.what = MessageCode.SET_CHECK;
		msg.arg1 = position;
		msg.arg2 = check ? 1 : 0;
		refreshHandler.sendMessage(msg);
	}

	/**
	 * Returns before any check while no parent handler is set. A PAGE_ADD request is refused once
	 * the adapter holds nMaximumPages items: with a limit of 10 and 10 thumbnails, a dialog shows
	 * the limit and no message is sent. Other actions always go through.
	 */
	private void setSendParent(int mode, int action, int position) {
		if (parentHandler == null)
			return;
		if ((action == ActionCode.PAGE_ADD && CommonVariables.nMaximumPages <= recordAdapter.getCount())) {
			String action_warning = String.format("%s -> %d", getString(R.string.INVALID_MAXIMUM_PAGE), CommonVariables.nMaximumPages);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.warning_title));
			builder.setMessage(action_warning);
			builder.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
			Log.d("...........", String.format("MAXIMUM %d", CommonVariables.nMaximumPages));
		}
		else {
			Message msg = parentHandler.obtainMessage();
			msg.what = mode;
			msg.arg1 = action;
			msg.arg2 = position;
			parentHandler.sendMessage(msg);
		}
	}

	/**
	 * Lets the host redraw the rows after it changes page data.
	 */
	public void DataSetChanged() {
		recordAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// InitialLoad needs getView(), so it runs after onCreateView. It runs again for every new
		// view, while setRetainInstance keeps the fields across configuration changes.
		InitialLoad();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			WorkgroupParcelable bundle = args.getParcelable("bundle");
		}
		setHasOptionsMenu(true);

		// The list and the adapter exist from onCreate onward, before any view is made.
		arItem = new ArrayList<CellTemplate>();
		recordAdapter = new ItemAdapter(getActivity(), arItem);
		refreshHandler = new Handler() {
			public void handleMessage(Message msg) {
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the container.
		return inflater.inflate(R.layout.with_page_thumbnail_list, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recordAdapter != null) {
			Log.d("..............", String.format("RECYCLE THUMB READY %d", recordAdapter.getCount()));
			for (int i = 0; i < recordAdapter.getCount(); i++) {
				DrawingThumbItemView view = (DrawingThumbItemView) recordAdapter.getView(i, null, null);
			}
		}
	}

	/**
	 * Tapping the row that is already selected sends PAGE_MOVE. Any other row sends PAGE_SELECT
	 * and becomes selectPosition. The check flags are not touched here.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectItem = (CellTemplate) l.getAdapter().getItem(position);
		selectView = v;
		if (selectPosition == position) {
			setSendParent(MenuCommand.PAGE_COMMAND, ActionCode.PAGE_MOVE, position);
		}
		else {
			setSendParent(MenuCommand.PAGE_COMMAND, ActionCode.PAGE_SELECT, position);
			selectPosition = position;
		}
	}

	protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
		/* Start dragging the long-pressed item */
		return listView.startDrag(position, 0, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Gives each thumbnail view 4096 when nMode equals DRAWING_MODE and 0 otherwise.
	 */
	public void setDrawingAction(int nMode) {
		boolean checked = (nMode == MenuCommand.DRAWING_MODE) ? true : false;
		Log.d("...........", String.format("DRAWING ACTION : %d %d %d %d", nMode, MenuCommand.DRAWING_MODE, checked ? 4096 : 0, 4096));
		for (int i = 0; i < recordAdapter.getCount(); i++) {
			DrawingThumbItemView itemView = (DrawingThumbItemView) recordAdapter.getView(i, null, null);
			itemView.setDrawingAction(checked ? 4096 : 0);
		}
	}

	/**
	 * A null manager is stored but leaves the list as it is. Otherwise the list is rebuilt with
	 * one square thumbnail per page. The 137 dp size is turned into pixels, so at a display
	 * density of 2.0 each side is 274 px.
	 */
	public void setDrawingManager(DrawingFile manager) {
		this.manager = manager;
		if (manager != null) {
			recordAdapter.clear();
			float fValue = 137;
			float v = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fValue, getResources().getDisplayMetrics());
			PageDraw page;
			int nCount = this.manager.getPageCount();
			for (int i = 0; i < nCount; i++) {
				page = this.manager.getPage(i);
				insertThumbnail(page, v, v);
			}
			recordAdapter.notifyDataSetChanged();
			Log.d("..............", String.format("INSERT THUMBNAIL %d", this.manager.getPageCount()));
		}
	}

	public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}

	/**
	 * Positions outside 0 to count-1 are ignored. The list scrolls only when the position changes.
	 * The new row is checked even when it is already selectPosition.
	 */
	public void setSelectPosition(int position) {
		if (position >= 0 && position < listView.getCount()) {
			if (selectPosition != position && selectPosition >= 0 && selectPosition < listView.getCount()) {
				setItemCheck(selectPosition, false);
				listView.setSelection(position);
				listView.smoothScrollToPosition(position);
			}
			selectPosition = position;
			setItemCheck(selectPosition, true);
			recordAdapter.notifyDataSetInvalidated();
		}
	}
}
