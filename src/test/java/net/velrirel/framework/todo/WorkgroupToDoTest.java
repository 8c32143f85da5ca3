package net.velrirel.framework.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import app.activesync.calendar.RecurrenceRule;
import app.util.DateUtil;
import app.util.SyncAction;
import app.file.CellTemplate;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.items.TextItem;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Date;
import java.util.List;

import restsyncware.TestServer;

/** A workgroup's to-do list in TodoFragmentActivity: open and completed sections, add, check, drag between them, delete. */
@RunWith(RobolectricTestRunner.class)
public class WorkgroupToDoTest {
	static final String GROUP = "12";

	static Appointment todo(GlobalVelrirel app, String subject, Date terminate) {
		Appointment todo = new Appointment();
		todo.szSubject = subject;
		todo.szCollectionId = GROUP;
		todo.dtStart = DateUtil.truncateToDay(new Date());
		todo.dtEnd = DateUtil.FUTURE_DATE;
		todo.dtTerminate = terminate;
		todo.mRecurrence = new RecurrenceRule();
		todo.m_key.serverId = String.valueOf(app.todoTable.insertToDo(todo));
		return todo;
	}

	static String text(ListView list, int position) {
		Object item = list.getAdapter().getItem(position);
		return item instanceof TextItem ? ((TextItem) item).text : null;
	}

	/** Adds a to-do from the menu with the inline editor. */
	static void add(TodoFragmentActivity activity, String subject) {
		shadowOf(activity).clickMenuItem(4);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.textEdit)).setText(subject);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	@Test
	public void sectionsAddCheckDragAndDelete() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		TestServer.signIn(app, TestServer.start(app), "crew@example.com", "secret");
		todo(app, "Book hall", DateUtil.addDays(DateUtil.truncateToDay(new Date()), -2));

		Workgroup group = new Workgroup();
		group.m_key.serverId = GROUP;
		group.szGroupName = "Stage crew";
		Intent intent = new Intent(app, TodoFragmentActivity.class).putExtra("bundle", new WorkgroupParcelable(0, group));
		TodoFragmentActivity activity = Robolectric.buildActivity(TodoFragmentActivity.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Book hall", text(list, 2));

		// add to the empty open section from the menu
		add(activity, "Print posters");
		assertEquals("Print posters", text(list, 1));
		assertEquals(2, app.todoTable.GetToDoGroupList(GROUP, 10).size());
		Appointment queued = app.todoTable.ToDoPull();
		assertEquals("Print posters", queued.szSubject);
		assertEquals(SyncAction.SYNC_CREATE, queued.nSyncType);

		// drag "Print posters", added in this visit, onto the completed section
		View row = list.getChildAt(1);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		View last = list.getChildAt(list.getChildCount() - 1);
		touch(list, MotionEvent.ACTION_UP, last.getTop() + last.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Print posters", text(list, list.getAdapter().getCount() - 1));
		Appointment moved = (Appointment) ((CellTemplate) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getTag();
		assertTrue(app.todoTable.selectToDo(moved.m_key.serverId).dtTerminate.getTime() <= new Date().getTime());

		// check "Buy paint": completed as of today in the table
		add(activity, "Buy paint");
		Appointment open = (Appointment) ((CellTemplate) list.getAdapter().getItem(1)).getTag();
		list.getChildAt(1).findViewById(R.id.check_icon).performClick();
		assertTrue(app.todoTable.selectToDo(open.m_key.serverId).dtTerminate.getTime() <= new Date().getTime());

		// the detail popup of "Buy paint" deletes it
		int position = 0;
		while (!"Buy paint".equals(text(list, position))) position++;
		list.performItemClick(list.getChildAt(position), position, 0);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		windows.get(windows.size() - 1).findViewById(R.id.delete_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, app.todoTable.selectToDo(open.m_key.serverId));
		for (int i = 0; i < list.getAdapter().getCount(); i++) assertTrue(!"Buy paint".equals(text(list, i)));
	}

	static ListView open(GlobalVelrirel app) throws Exception {
		app.syncCheck = true;
		TestServer.signIn(app, TestServer.start(app), "crew@example.com", "secret");
		todo(app, "Book hall", DateUtil.addDays(DateUtil.truncateToDay(new Date()), -2));
		Workgroup group = new Workgroup();
		group.m_key.serverId = GROUP;
		group.szGroupName = "Stage crew";
		Intent intent = new Intent(app, TodoFragmentActivity.class).putExtra("bundle", new WorkgroupParcelable(0, group));
		TodoFragmentActivity activity = Robolectric.buildActivity(TodoFragmentActivity.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		add(activity, "Print posters");
		return activity.findViewById(R.id.list);
	}

	@Test
	public void longPressOnSectionTitleStartsNoDrag() throws Exception {
		ListView list = open((GlobalVelrirel) RuntimeEnvironment.getApplication());
		assertTrue(!list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
		assertEquals("Print posters", text(list, 1));
	}

	@Test
	public void savedFromPopupStaysInItsSection() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		ListView list = open(app);
		list.performItemClick(list.getChildAt(1), 1, 0);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		windows.get(windows.size() - 1).findViewById(R.id.save_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Print posters", text(list, 1));
		assertEquals(null, text(list, 2));
		assertEquals("Book hall", text(list, 3));
	}

	@Test
	public void clearedListTakesNewRowsUnderItsSeparators() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		ListView list = open(app);
		ToDoListFragment fragment = FragmentManager.findFragment(list);
		fragment.Clear();
		fragment.ToDoAdd(todo(app, "Sweep stage", DateUtil.FUTURE_DATE));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Sweep stage", text(list, 1));
		assertEquals(null, text(list, 2));
	}
}
