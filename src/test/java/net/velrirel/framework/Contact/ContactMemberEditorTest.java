package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A member record fetched into ContactMemberEditor and renamed through BasicEditor is updated on the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactMemberEditorTest {

	private static void settle(Activity activity) throws InterruptedException {
		for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void memberRecordIsUpdatedOnTheServer() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "mina@example.com", "secret");
		Contact profile = new Contact();
		profile.fullName = "Mina";
		Replies replies = new Replies();
		ContactsSyncer insert = new ContactsSyncer(replies);
		insert.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		insert.InsertRecord(profile);
		replies.await(insert);
		String id = profile.m_key.serverId;
		CommonVariables.RestDataSync.Clear();

		Intent intent = new Intent(app, ContactMemberEditor.class).putExtra("ID", id);
		ContactMemberEditor editor = Robolectric.buildActivity(ContactMemberEditor.class, intent).setup().get();
		settle(editor);
		shadowOf((ListView) editor.findViewById(R.id.list)).performItemClick(1);
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		BasicEditor names = Robolectric.buildActivity(BasicEditor.class, started.intent).setup().get();
		((TitleTextEdit) names.findViewById(R.id.familyname_edit)).setContent("Park");
		((TitleTextEdit) names.findViewById(R.id.firstname_edit)).setContent("Mina");
		shadowOf(names).clickMenuItem(1);
		shadowOf(editor).receiveResult(started.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());

		shadowOf(editor).clickMenuItem(1);
		settle(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		replies = new Replies();
		ContactsSyncer fetch = new ContactsSyncer(replies);
		fetch.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		fetch.FetchRecord(id);
		Contact stored = replies.await(fetch).<Contact>records().get(0);
		assertEquals("ParkMina", stored.fullName);
		assertEquals("Park", stored.lastName);
	}
}
