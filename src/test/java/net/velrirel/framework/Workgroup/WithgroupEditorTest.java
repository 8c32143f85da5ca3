package net.velrirel.framework.Workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.util.RestSyncClient;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.items.TeamworkItem;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;

/** A workgroup made in WithgroupEditor is created on the server, kept in the Withgroup table, listed by CollaborationListViewer and opens its member list. */
@RunWith(RobolectricTestRunner.class)

public class WithgroupEditorTest {

	/** Lets the request thread answer, delivering its messages, until the screen closes. */
	static void awaitFinish(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void createdWorkgroupIsStoredListedAndOpensItsMembers() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "lead@example.com", "secret");

		WithgroupEditor editor = Robolectric.buildActivity(WithgroupEditor.class).setup().get();
		((TitleTextEdit) editor.findViewById(R.id.conference_edit)).setContent("Choir");
		((TitleTextEdit) editor.findViewById(R.id.content_edit)).setContent("Tuesday practice");
		shadowOf(editor).clickMenuItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitFinish(editor);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String id = shadowOf(editor).getResultIntent().getStringExtra("ID");
		Workgroup stored = app.workgroupTable.selectWorkgroup(RestSyncClient.GetFolderKey(id).serverId);
		assertEquals("Choir", stored.szGroupName);

		CollaborationListViewer groups = Robolectric.buildActivity(CollaborationListViewer.class).setup().get();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = groups.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Choir", ((TeamworkItem) list.getAdapter().getItem(0)).text);
		shadowOf(list).performItemClick(0);
		Intent members = shadowOf(groups).getNextStartedActivity();
		assertEquals(MemberListViewer.class.getName(), members.getComponent().getClassName());
		assertEquals(stored.m_key.serverId, ((WorkgroupParcelable) members.getParcelableExtra("bundle")).GetRecord().m_key.serverId);
	}
}
