package net.velrirel.framework.Workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import activesync.contacts.Contact;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;

/** A member picked for a workgroup is copied into it on the server and listed by MemberListViewer. */
@RunWith(RobolectricTestRunner.class)
public class MemberListViewerTest {

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static int rowOf(ListView list, String memberId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object tag = ((app.file.CellTemplate) adapter.getItem(i)).getTag();
			if (tag instanceof Contact && memberId.equals(((Contact) tag).m_key.serverId))
				return i;
		}
		return -1;
	}

	@Test
	public void invitedMemberJoinsTheWorkgroup() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "lead@example.com", "secret");

		WithgroupEditor editor = Robolectric.buildActivity(WithgroupEditor.class).setup().get();
		((net.velrirel.framework.controls.TitleTextEdit) editor.findViewById(R.id.conference_edit)).setContent("Choir");
		((net.velrirel.framework.controls.TitleTextEdit) editor.findViewById(R.id.content_edit)).setContent("Tuesday practice");
		shadowOf(editor).clickMenuItem(0);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		WithgroupEditorTest.awaitFinish(editor);

		TestServer.register(url, "ben@example.com", "secret");
		String benId = "ben@example.com";

		// the group's row in the workgroup list opens its members
		CollaborationListViewer groups = Robolectric.buildActivity(CollaborationListViewer.class).setup().get();
		settle();
		shadowOf((ListView) groups.findViewById(R.id.list)).performItemClick(0);
		Intent open = shadowOf(groups).getNextStartedActivity();
		assertNotNull(app.getPackageManager().resolveActivity(open, 0));
		MemberListViewer members = Robolectric.buildActivity(MemberListViewer.class, open).setup().get();
		settle();
		ListView list = members.findViewById(R.id.list);
		assertEquals(-1, rowOf(list, benId));

		// The founder's Member item opens the picker MemberListViewer (TYPE 11, check mode) on the directory; Ben is checked and handed back.
		shadowOf(members).clickMenuItem(8);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(members).getNextStartedActivityForResult();
		assertNotNull(app.getPackageManager().resolveActivity(pick.intent, 0));
		MemberListViewer picker = Robolectric.buildActivity(MemberListViewer.class, pick.intent).setup().get();
		settle();
		ListView directory = picker.findViewById(R.id.list);
		shadowOf(directory).performItemClick(rowOf(directory, benId));
		shadowOf(picker).clickMenuItem(9);
		shadowOf(members).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
		assertTrue(rowOf(list, benId) >= 0);

		MemberListViewer again = Robolectric.buildActivity(MemberListViewer.class, open).setup().get();
		settle();
		assertTrue(rowOf((ListView) again.findViewById(R.id.list), benId) >= 0);
	}
}
