package net.velrirel.framework.Workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import activesync.folder.FolderVisibility;
import activesync.folder.ServiceTypes;
import app.auth.PrivilegeLevel;
import app.util.Base64Strings;
import app.service.contact.FolderType;
import app.util.RestSyncClient;
import app.util.SyncAction;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactManagement;
import net.velrirel.framework.Setup.ColorAdapter;
import net.velrirel.framework.calendar.CalendarViewer;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.ToggleIconTextView;
import net.velrirel.framework.items.GroupItem;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.TeamworkItem;
import net.velrirel.framework.items.WorkgroupAlarmItem;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSync;
import net.velrirel.framework.todo.TodoFragmentActivity;
import net.velrirel.framework.withnote.BulletinListFragment;
import net.velrirel.framework.withnote.WithNoteResourceIds;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Workgroups: made, edited and deleted in WithgroupEditor, listed by CollaborationListViewer and WorkgroupListFragment, opened in WorkgroupContentsActivity. */
@RunWith(RobolectricTestRunner.class)

public class WithgroupEditorTest {

	private GlobalVelrirel app;
	private String url;

	/** Lets the request thread answer, delivering its messages, until the screen closes. */
	static void awaitFinish(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Before
	public void signIn() throws Exception {
		app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		url = TestServer.start(app);
		TestServer.signIn(app, url, "lead@example.com", "secret");
	}

	/** Makes a workgroup in the editor, as its Check item and confirmation do; returns the editor. */
	private static WithgroupEditor create(String name) throws InterruptedException {
		WithgroupEditor editor = Robolectric.buildActivity(WithgroupEditor.class).setup().get();
		((TitleTextEdit) editor.findViewById(R.id.conference_edit)).setContent(name);
		((TitleTextEdit) editor.findViewById(R.id.content_edit)).setContent("Tuesday practice");
		shadowOf(editor).clickMenuItem(0);
		confirm();
		awaitFinish(editor);
		return editor;
	}

	/** The workgroup as the stand-in gives it to the signed-in member. */
	private Workgroup fetch(String id) throws InterruptedException {
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "lead@example.com", "secret", "Workgroup");
		sync.FetchRecord(RestSyncClient.GetFolderKey(id).serverId);
		return replies.await(sync).<Workgroup>records().get(0);
	}

	/**
	 * Opens an existing group in the editor. A device builds the options menu on the first frame,
	 * before the fetched group arrives; Robolectric draws no frame before visible(), well after the
	 * answer, so the menu is built here first.
	 */
	private static WithgroupEditor edit(Intent intent) throws InterruptedException {
		ActivityController<WithgroupEditor> editor = Robolectric.buildActivity(WithgroupEditor.class, intent);
		editor.get().onCreateOptionsMenu(new RoboMenu(RuntimeEnvironment.getApplication()));
		editor.setup();
		settle();
		return editor.get();
	}

	private static CollaborationListViewer list(int type) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollaborationListViewer.class).putExtra("TYPE", type);
		CollaborationListViewer groups = Robolectric.buildActivity(CollaborationListViewer.class, intent).setup().get();
		settle();
		return groups;
	}

	private static String names(AdapterView<?> list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(((TeamworkItem) list.getAdapter().getItem(i)).text).append(';');
		return b.toString();
	}

	/** The first view of that class under view. */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void createdWorkgroupIsStoredListedAndOpensItsMembers() throws Exception {
		WithgroupEditor editor = create("Choir");

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String id = shadowOf(editor).getResultIntent().getStringExtra("ID");
		Workgroup stored = app.workgroupTable.selectWorkgroup(RestSyncClient.GetFolderKey(id).serverId);
		assertEquals("Choir", stored.szGroupName);

		CollaborationListViewer groups = list(0);
		ListView list = groups.findViewById(R.id.list);
		assertEquals("Choir;", names(list));
		shadowOf(list).performItemClick(0);
		Intent members = shadowOf(groups).getNextStartedActivity();
		assertEquals(MemberListViewer.class.getName(), members.getComponent().getClassName());
		assertEquals(stored.m_key.serverId, ((WorkgroupParcelable) members.getParcelableExtra("bundle")).GetRecord().m_key.serverId);
	}

	@Test
	public void editedFromTheGroupsPageChangesServerTableAndList() throws Exception {
		String id = shadowOf(create("Choir")).getResultIntent().getStringExtra("ID");
		String serverId = RestSyncClient.GetFolderKey(id).serverId;

		// the group's page: its drawer's colour button picks a colour, its edit icon opens the editor
		WorkgroupContentsActivity page = Robolectric.buildActivity(WorkgroupContentsActivity.class,
				new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", id)).setup().get();
		settle();
		View drawer = page.findViewById(R.id.right_drawer);
		ListView rows = drawer.findViewById(R.id.list);
		View setup = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		setup.findViewById(R.id.color_button).performClick();
		GridView colours = ShadowAlertDialog.getLatestDialog().findViewById(WithNoteResourceIds.grid_view);
		colours.performItemClick(colours.getAdapter().getView(2, null, colours), 2, 2);
		int colour = Color.parseColor(((ColorAdapter) colours.getAdapter()).GetColorItem(2).color);
		assertEquals(colour, app.workgroupTable.getWorkgroupColor(serverId));
		drawer.findViewById(R.id.delete_icon).performClick();
		IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(WithgroupEditor.class.getName(), open.intent.getComponent().getClassName());

		// the editor fetches the group; name and service type (from the code table) change, then Check saves
		WithgroupEditor editor = edit(open.intent);
		((TitleTextEdit) editor.findViewById(R.id.conference_edit)).setContent("Chamber Choir");
		editor.findViewById(R.id.servicemode_indicator).performClick();
		ListView codes = ShadowAlertDialog.getLatestDialog().findViewById(R.id.default_list_view);
		shadowOf(codes).performItemClick(2); // Members only
		shadowOf(editor).clickMenuItem(0);
		confirm();
		awaitFinish(editor);
		assertEquals(SyncAction.SYNC_UPDATE.ordinal(), shadowOf(editor).getResultIntent().getIntExtra("Type", -1));

		Workgroup served = fetch(id), stored = app.workgroupTable.selectWorkgroup(serverId);
		assertEquals("Chamber Choir", served.szGroupName);
		assertEquals(FolderVisibility.Protected.ordinal(), served.nAccessMode);
		assertEquals("Chamber Choir", stored.szGroupName);
		assertEquals(FolderVisibility.Protected.ordinal(), stored.nAccessMode);
		assertEquals(colour, stored.nColor);

		// the page takes the result and reports the update when left
		shadowOf(page).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		page.onBackPressed();
		assertEquals(SyncAction.SYNC_UPDATE.ordinal(), shadowOf(page).getResultIntent().getIntExtra("Type", -1));
		ListView list = list(0).findViewById(R.id.list);
		assertEquals("Chamber Choir;", names(list));
		assertEquals(app.getString(R.string.TITLE_PROTECTED_MODE), ((TeamworkItem) list.getAdapter().getItem(0)).subtitle);
	}

	@Test
	public void editKeepsTheGroupsServicesAndTheFoundersRole() throws Exception {
		// a group with only bulletins and schedules, made by another client of the founder
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "lead@example.com", "secret", "Workgroup");
		Workgroup choir = new Workgroup();
		choir.szGroupName = "Choir";
		choir.szNote = Base64Strings.encodeBase64("Tuesday practice");
		choir.nAccessMode = FolderVisibility.Public.ordinal();
		choir.nServiceType = ServiceTypes.BULLETIN | ServiceTypes.SCHEDULE;
		sync.InsertRecord(choir);
		replies.await(sync);
		String id = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), Long.parseLong(choir.m_key.serverId));

		WithgroupEditor editor = edit(new Intent(app, WithgroupEditor.class).putExtra("ID", id));
		((TitleTextEdit) editor.findViewById(R.id.conference_edit)).setContent("Chamber Choir");
		shadowOf(editor).clickMenuItem(0);
		confirm();
		awaitFinish(editor);

		assertEquals(ServiceTypes.BULLETIN | ServiceTypes.SCHEDULE, fetch(id).nServiceType);
		Workgroup stored = app.workgroupTable.selectWorkgroup(choir.m_key.serverId);
		assertEquals("Chamber Choir", stored.szGroupName);
		assertEquals(PrivilegeLevel.ADMIN.ordinal(), stored.nMemberRole);
	}

	@Test
	public void deletedInTheEditorIsGoneEverywhere() throws Exception {
		String id = shadowOf(create("Choir")).getResultIntent().getStringExtra("ID");
		String band = shadowOf(create("Band")).getResultIntent().getStringExtra("ID");

		// with TYPE 0x40 a tap opens the group in the editor; its delete button asks, then deletes
		CollaborationListViewer groups = list(0x40);
		ListView list = groups.findViewById(R.id.list);
		assertEquals("Band;Choir;", names(list));
		shadowOf(list).performItemClick(1);
		IntentForResult open = shadowOf(groups).getNextStartedActivityForResult();
		WithgroupEditor editor = edit(open.intent);
		editor.findViewById(R.id.delete_button).performClick();
		confirm();
		awaitFinish(editor);

		shadowOf(groups).receiveResult(open.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("Band;", names(list));
		assertNull(app.workgroupTable.selectWorkgroup(RestSyncClient.GetFolderKey(id).serverId));
		assertEquals(8, fetch(id).m_key.status);

		// the group's page opens its editor from the drawer with the group as fetched
		WorkgroupContentsActivity page = Robolectric.buildActivity(WorkgroupContentsActivity.class,
				new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", band)).setup().get();
		settle();
		page.findViewById(R.id.right_drawer).findViewById(R.id.delete_icon).performClick();
		editor = edit(shadowOf(page).getNextStartedActivityForResult().intent);
		editor.findViewById(R.id.delete_button).performClick();
		confirm();
		awaitFinish(editor);
		assertEquals(8, fetch(band).m_key.status);
		assertEquals("", names(list(0).findViewById(R.id.list)));
	}

	@Test
	public void pageOfAMovedGroupReportsTheDeleteWhenConfirmed() throws Exception {
		String id = shadowOf(create("Choir")).getResultIntent().getStringExtra("ID");
		WorkgroupContentsActivity page = Robolectric.buildActivity(WorkgroupContentsActivity.class,
				new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", id)).setup().get();
		settle();
		// the group as the server answers for one moved away: the page asks, and the answer closes it
		Workgroup moved = fetch(id);
		moved.m_key.status = SyncAction.SYNC_MOVE.ordinal();
		page.mAfterDown.obtainMessage(2, moved).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		assertEquals(SyncAction.SYNC_DELETE.ordinal(), shadowOf(page).getResultIntent().getIntExtra("Type", -1));
	}

	@Test
	public void hierarchyToggleListsChildUnderItsParent() throws Exception {
		String choir = shadowOf(create("Choir")).getResultIntent().getStringExtra("ID");
		create("Band");
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "lead@example.com", "secret", "Workgroup");
		sync.SetCollectionId(choir);
		Workgroup altos = new Workgroup();
		altos.szGroupName = "Altos";
		sync.InsertRecord(altos);
		replies.await(sync);

		// the toggle in the action bar switches to the organisation's hierarchy
		CollaborationListViewer groups = list(0);
		find(groups.getWindow().getDecorView(), ToggleIconTextView.class).ToggleButton().performClick();
		settle();
		ListView list = groups.findViewById(R.id.list);
		assertEquals("Choir;Altos;Band;", names(list));
		assertEquals(1, ((TeamworkItem) list.getAdapter().getItem(1)).depth);
	}

	@Test
	public void groupsPageOpensEachOfItsPages() throws Exception {
		String id = shadowOf(create("Choir")).getResultIntent().getStringExtra("ID");
		WorkgroupContentsActivity page = Robolectric.buildActivity(WorkgroupContentsActivity.class,
				new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", id)).setup().get();
		settle();

		// bulletins: the pager's page
		ViewPager pager = page.findViewById(R.id.pager);
		assertTrue(((WorkgroupContentsActivity.ContentPagerAdapter) pager.getAdapter()).getItem(0) instanceof BulletinListFragment);
		// members, calendar, to-do: the bottom bar's first three commands, each for this group
		ViewGroup commands = page.findViewById(R.id.bottom_actionbar);
		Class<?>[] pages = { MembersManager.class, CalendarViewer.class, TodoFragmentActivity.class };
		for (int i = 0; i < pages.length; i++) {
			commands.getChildAt(i).performClick();
			Intent open = shadowOf(page).getNextStartedActivity();
			assertEquals(pages[i].getName(), open.getComponent().getClassName());
			assertEquals("Choir", ((WorkgroupParcelable) open.getParcelableExtra("bundle")).GetRecord().szGroupName);
		}
		// the last command opens the drawer: the group's card and its colour row; its edit icon opens the editor
		commands.getChildAt(3).performClick();
		for (int i = 0; i < 20; i++) { // the drawer slides in as frames are drawn
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			page.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
		DrawerLayout drawers = page.findViewById(R.id.drawer_layout);
		View drawer = page.findViewById(R.id.right_drawer);
		assertTrue(drawers.isDrawerOpen(drawer));
		ListView rows = drawer.findViewById(R.id.list);
		assertEquals("Choir", ((PhotoItem) rows.getAdapter().getItem(0)).text);
		assertTrue(rows.getAdapter().getItem(rows.getAdapter().getCount() - 1) instanceof WorkgroupAlarmItem);
		drawer.findViewById(R.id.delete_icon).performClick();
		Intent editor = shadowOf(page).getNextStartedActivity();
		assertEquals(WithgroupEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals("Choir", ((WorkgroupParcelable) editor.getParcelableExtra("bundle")).GetRecord().szGroupName);
	}

	@Test
	public void contentAddedOnAPageOpenedOfflineReturnsToThePage() throws Exception {
		String id = shadowOf(create("Choir")).getResultIntent().getStringExtra("ID");
		app.authRecord.host = null; // offline when the page opens: it shows no bulletin page
		WorkgroupContentsActivity page = Robolectric.buildActivity(WorkgroupContentsActivity.class,
				new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", id)).setup().get();
		settle();
		shadowOf(page).clickMenuItem(12);
		IntentForResult add = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
		assertFalse(page.isFinishing());
	}

	@Test
	public void contactManagementsGroupTabListsTheMembersWorkgroups() throws Exception {
		create("Choir");
		TestServer.register(url, "ben@example.com", "secret");
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "ben@example.com", "secret", "Workgroup");
		Workgroup band = new Workgroup();
		band.szGroupName = "Band";
		sync.InsertRecord(band);
		replies.await(sync);

		app.GetStorageSetting(); // as the app's start does
		ContactManagement host = Robolectric.buildActivity(ContactManagement.class).setup().get();
		settle();
		WorkgroupListFragment tab = null;
		for (Fragment f : host.getSupportFragmentManager().getFragments())
			if (f instanceof WorkgroupListFragment) tab = (WorkgroupListFragment) f;
		ListView list = tab.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Choir", ((GroupItem) list.getAdapter().getItem(0)).text);
		// a tap on a workgroup only selects it; its add command opens an empty editor
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(host).getNextStartedActivity());
		tab.getView().findViewById(R.id.btn_workgroup_make).performClick();
		IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(WithgroupEditor.class.getName(), open.intent.getComponent().getClassName());
		assertNull(open.intent.getExtras());
	}

	@Test
	public void contactManagementsGroupTabStillListsAfterRotation() throws Exception {
		create("Choir");
		app.GetStorageSetting(); // as the app's start does
		boolean loaded = CommonVariables.IsApplicationLoaded;
		CommonVariables.IsApplicationLoaded = true;
		try {
			ActivityController<ContactManagement> host = Robolectric.buildActivity(ContactManagement.class).setup();
			settle();
			host.recreate(); // the device is turned
			settle();
			WorkgroupListFragment tab = null;
			for (Fragment f : host.get().getSupportFragmentManager().getFragments())
				if (f instanceof WorkgroupListFragment) tab = (WorkgroupListFragment) f;
			ListView list = tab.getView().findViewById(R.id.list);
			assertEquals(1, list.getCount());
			assertEquals("Choir", ((GroupItem) list.getAdapter().getItem(0)).text);
		} finally {
			CommonVariables.IsApplicationLoaded = loaded;
		}
	}
}
