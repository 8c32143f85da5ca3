package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.file.CellTemplate;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/**
 * ContactManagement's friends tab (ContactFragment) lists the member directory and keeps it in the
 * Friends table; its members tab (MemberSelectFragment) opens a member in MemberViewer, and the
 * user's own record goes on to MemberEditor, which updates it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagementTest {

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ListView list(ContactManagement host, Class<?> tab) {
		for (Fragment f : host.getSupportFragmentManager().getFragments())
			if (tab.isInstance(f)) {
				ListView list = f.getView().findViewById(R.id.list);
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 1600);
				return list;
			}
		throw new AssertionError(tab.getSimpleName() + " is not hosted");
	}

	private static int rowOf(ListView list, String memberId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object tag = ((CellTemplate) adapter.getItem(i)).getTag();
			if (tag instanceof Contact && memberId.equals(((Contact) tag).m_key.serverId)) return i;
		}
		return -1;
	}

	@Test
	public void friendsAndMembersOpenInTheirViewersAndOwnRecordIsEdited() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		String url = TestServer.start(app);
		TestServer.register(url, "ben@example.com", "secret");
		app.GetStorageSetting(); // as LoginActivity starts
		TestServer.signIn(app, url, "lead@example.com", "secret");

		// friends tab: device contacts were never uploaded; declining the upload lists the directory
		ActivityController<ContactManagement> turned = Robolectric.buildActivity(ContactManagement.class).setup();
		ContactManagement first = turned.get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		ListView friends = list(first, ContactFragment.class);
		// a long press on a section header row is ignored
		assertTrue(friends.getChildAt(0) instanceof SeparatorItemView);
		assertFalse(friends.getOnItemLongClickListener().onItemLongClick(friends, friends.getChildAt(0), 0, 0));
		shadowOf(friends).performItemClick(rowOf(friends, "ben@example.com"));
		Intent viewBen = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(ContactViewer.class.getName(), viewBen.getComponent().getClassName());
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, viewBen).setup().get();
		settle();
		assertEquals("ben@example.com", viewer.getSupportActionBar().getTitle().toString());

		// turning the device rebuilds the screen: both lists are bound and filled again
		CommonVariables.IsApplicationLoaded = true; // as the home screen sets it
		turned.recreate();
		settle();
		assertTrue(rowOf(list(turned.get(), ContactFragment.class), "ben@example.com") >= 0);
		assertTrue(rowOf(list(turned.get(), MemberSelectFragment.class), "ben@example.com") >= 0);

		// members tab: filled from the Friends table the friends tab stored
		ContactManagement second = Robolectric.buildActivity(ContactManagement.class).setup().get();
		settle();
		ListView members = list(second, MemberSelectFragment.class);
		assertTrue(rowOf(members, "ben@example.com") >= 0);
		shadowOf(members).performItemClick(rowOf(members, "lead@example.com"));
		Intent viewMe = shadowOf(second).getNextStartedActivityForResult().intent;
		assertEquals(MemberViewer.class.getName(), viewMe.getComponent().getClassName());
		MemberViewer me = Robolectric.buildActivity(MemberViewer.class, viewMe).setup().get();
		settle();

		// own record: Edit opens MemberEditor; renamed through BasicEditor, it is saved on the server
		shadowOf(me).clickMenuItem(1);
		Intent edit = shadowOf(me).getNextStartedActivityForResult().intent;
		MemberEditor editor = Robolectric.buildActivity(MemberEditor.class, edit).setup().get();
		settle();
		shadowOf((ListView) editor.findViewById(R.id.list)).performItemClick(1);
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		BasicEditor names = Robolectric.buildActivity(BasicEditor.class, started.intent).setup().get();
		((TitleTextEdit) names.findViewById(R.id.familyname_edit)).setContent("Lee");
		((TitleTextEdit) names.findViewById(R.id.firstname_edit)).setContent("Dana");
		shadowOf(names).clickMenuItem(1);
		shadowOf(editor).receiveResult(started.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
		shadowOf(editor).clickMenuItem(1);
		for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		Replies replies = new Replies();
		ContactsSyncer fetch = new ContactsSyncer(replies);
		fetch.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		fetch.FetchRecord("lead@example.com");
		assertEquals("Lee", replies.await(fetch).<Contact>records().get(0).lastName);
	}

	/** A phone added to the own record in MemberEditor and then edited is saved as edited. */
	@Test
	public void anEditedPhoneOfTheOwnRecordIsSavedAsEdited() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "lead@example.com", "secret");
		Intent edit = new Intent(app, MemberEditor.class).putExtra("ID", "lead@example.com");
		MemberEditor editor = Robolectric.buildActivity(MemberEditor.class, edit).setup().get();
		settle();
		ListView list = editor.findViewById(R.id.list);
		// rows: photo, name, the phone title and its add row (3); a phone is added there, then edited
		for (int i = 0; i < 2; i++) {
			list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
			ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
			PhoneEditor phone = Robolectric.buildActivity(PhoneEditor.class, started.intent).setup().get();
			((TitleTextEdit) phone.findViewById(R.id.phone_edit)).setContent("010-555-000" + i);
			shadowOf(phone).clickMenuItem(1);
			shadowOf(editor).receiveResult(started.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		}
		shadowOf(editor).clickMenuItem(1);
		for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Replies replies = new Replies();
		ContactsSyncer fetch = new ContactsSyncer(replies);
		fetch.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		fetch.FetchRecord("lead@example.com");
		assertEquals("010-555-0001", replies.await(fetch).<Contact>records().get(0).phones.get(0).value);
	}

	/** A member that a search puts on the row of another member's stored photo does not show that photo. */
	@Test
	public void searchedMemberDoesNotShowTheRowsEarlierPhoto() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		String url = TestServer.start(app);
		app.GetStorageSetting();
		TestServer.signIn(app, url, "lead@example.com", "secret");
		// two members with photos: Aaron's is stored on the device, Abby's is not fetched yet
		for (String[] m : new String[][] { { "aaron@example.com", "Aaron", "1" }, { "abby@example.com", "Abby", "2" } }) {
			Contact c = new Contact();
			c.m_key.serverId = m[0];
			c.fullName = m[1];
			c.imageSync = 1;
			c.szRecordSyncID = m[2];
			app.friendsTable.addRecord(c);
		}
		File stored = new File(GlobalVelrirel.getStorageFilename("Photo/aaron@example.com").toLowerCase() + "_1.jpg");
		stored.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(stored)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ContactManagement host = Robolectric.buildActivity(ContactManagement.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		ListView members = list(host, MemberSelectFragment.class);
		int aaron = rowOf(members, "aaron@example.com");
		assertEquals(Color.RED, photoAt(members, aaron));

		// the user searches for Abby, who then takes the row that showed Aaron's photo
		View tab = members;
		while (tab.findViewById(R.id.search_edit) == null) tab = (View) tab.getParent();
		((EditText) tab.findViewById(R.id.search_edit)).setText("Abby");
		shadowOf(Looper.getMainLooper()).idle();
		members = list(host, MemberSelectFragment.class);
		assertEquals(aaron, rowOf(members, "abby@example.com"));
		assertTrue(photoAt(members, aaron) != Color.RED);
	}

	private static int photoAt(ListView list, int row) {
		ImageView photo = list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.gd_image);
		return photo.getDrawable() == null ? 0 : ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(4, 4);
	}
}
