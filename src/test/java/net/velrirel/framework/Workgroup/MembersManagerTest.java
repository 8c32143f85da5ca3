package net.velrirel.framework.Workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import activesync.contacts.Contact;
import app.auth.PrivilegeLevel;
import app.file.CellTemplate;
import app.util.RestSyncClient;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.controls.MenuItemView;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSync;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** The founder of a workgroup opens its members from the group's page and manages them in MembersManager: invite, make admin, view a profile, remove. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaidOutSpinnerShadow.class)
public class MembersManagerTest {

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static int rowOf(ListView list, String memberId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object tag = ((CellTemplate) adapter.getItem(i)).getTag();
			if (tag instanceof Contact && memberId.equals(((Contact) tag).m_key.serverId)) return i;
		}
		return -1;
	}

	private static int roleOf(ListView list, String memberId) {
		return ((Contact) ((CellTemplate) list.getAdapter().getItem(rowOf(list, memberId))).getTag()).privilege;
	}

	/** The workgroup as WorkgroupContentsActivity fetches it, for the member signed in as email. */
	private static Workgroup fetch(String url, String email, String groupId) throws InterruptedException {
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, email, "secret", "Workgroup");
		sync.SetClassString("Workgroup");
		sync.FetchRecord(RestSyncClient.GetFolderKey(groupId).serverId);
		return replies.await(sync).<Workgroup>records().get(0);
	}

	/** Taps the member's suffix icon and picks the popup entry showing icon. */
	private static void popup(ListView list, String memberId, int icon) {
		View row = list.getAdapter().getView(rowOf(list, memberId), null, list);
		row.findViewById(R.id.more_icon).performClick();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup menu = window.getContentView().findViewById(R.id.menu_layout);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (((MenuItemView) menu.getChildAt(i)).getImageResource() == icon) menu.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void founderInvitesPromotesViewsAndRemovesAMember() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "lead@example.com", "secret");
		TestServer.register(url, "ben@example.com", "secret");
		String benId = "ben@example.com";

		WithgroupEditor editor = Robolectric.buildActivity(WithgroupEditor.class).setup().get();
		((TitleTextEdit) editor.findViewById(R.id.conference_edit)).setContent("Choir");
		((TitleTextEdit) editor.findViewById(R.id.content_edit)).setContent("Tuesday practice");
		shadowOf(editor).clickMenuItem(0);
		confirm();
		WithgroupEditorTest.awaitFinish(editor);
		String groupId = shadowOf(editor).getResultIntent().getStringExtra("ID");

		// the group's page fetches it; its members command opens MembersManager for its founder, an admin
		Intent page = new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", groupId);
		WorkgroupContentsActivity contents = Robolectric.buildActivity(WorkgroupContentsActivity.class, page).setup().get();
		settle();
		((ViewGroup) contents.findViewById(R.id.bottom_actionbar)).getChildAt(0).performClick();
		Intent open = shadowOf(contents).getNextStartedActivityForResult().intent;
		assertEquals(MembersManager.class.getName(), open.getComponent().getClassName());
		Workgroup group = ((WorkgroupParcelable) open.getParcelableExtra("bundle")).GetRecord();
		assertEquals("Choir", group.szGroupName);
		assertEquals(PrivilegeLevel.ADMIN.ordinal(), group.nMemberRole);
		MembersManager manager = Robolectric.buildActivity(MembersManager.class, open).setup().get();
		settle();
		ListView list = manager.findViewById(R.id.list);
		assertEquals(-1, rowOf(list, benId));

		// invite: the admin's Member item opens the directory picker; Ben is checked and handed back
		shadowOf(manager).clickMenuItem(8);
		ShadowActivity.IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
		assertNotNull(app.getPackageManager().resolveActivity(pick.intent, 0));
		MemberListViewer picker = Robolectric.buildActivity(MemberListViewer.class, pick.intent).setup().get();
		settle();
		ListView directory = picker.findViewById(R.id.list);
		shadowOf(directory).performItemClick(rowOf(directory, benId));
		shadowOf(picker).clickMenuItem(9);
		shadowOf(manager).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
		assertTrue(rowOf(list, benId) >= 0);

		// admin: Ben is made an admin of the group on the server
		popup(list, benId, R.drawable.icon_crown);
		confirm();
		settle();
		assertEquals(PrivilegeLevel.ADMIN.ordinal(), roleOf(list, benId));
		assertEquals(PrivilegeLevel.ADMIN.ordinal(), fetch(url, "ben@example.com", groupId).nMemberRole);
		// reopened, both member lists read Ben's role back from the server
		MembersManager reopened = Robolectric.buildActivity(MembersManager.class, open).setup().get();
		MemberListViewer viewer = Robolectric.buildActivity(MemberListViewer.class, open).setup().get();
		settle();
		assertEquals(PrivilegeLevel.ADMIN.ordinal(), roleOf((ListView) reopened.findViewById(R.id.list), benId));
		assertEquals(PrivilegeLevel.ADMIN.ordinal(), roleOf((ListView) viewer.findViewById(R.id.list), benId));

		// profile: Ben's record is fetched from the server by his account id
		popup(list, benId, 2131231346);
		Intent profile = shadowOf(manager).getNextStartedActivityForResult().intent;
		assertEquals(ContactViewer.class.getName(), profile.getComponent().getClassName());
		ContactViewer card = Robolectric.buildActivity(ContactViewer.class, profile).setup().get();
		settle();
		assertEquals("ben@example.com", card.getSupportActionBar().getTitle().toString());

		// remove: Ben leaves the list and the group
		popup(list, benId, R.drawable.gd_action_bar_blue_exit);
		confirm();
		settle();
		assertEquals(-1, rowOf(list, benId));
		MembersManager again = Robolectric.buildActivity(MembersManager.class, open).setup().get();
		settle();
		assertEquals(-1, rowOf((ListView) again.findViewById(R.id.list), benId));
	}
}
