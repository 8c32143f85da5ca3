package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import activesync.contacts.Contact;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleTextEdit;
import app.util.Base64Codec;
import com.android.providers.contacts.ContactsProvider;
import net.velrirel.framework.items.LocalContactItem;
import net.velrirel.story.recorder.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** ContactActivity lists the device contacts with their photos, narrows them by search, and as a picker returns the one checked in its viewer, or in check mode the contacts left checked. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	private static String add(ContentResolver cr, String name, String photo) {
		Contact c = new Contact();
		c.fullName = name;
		c.photo = photo;
		new ContactsHelper().insertContact(cr, c);
		return c.m_key.serverId;
	}

	private static int rowOf(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof LocalContactItem && name.equals(((LocalContactItem) adapter.getItem(i)).text))
				return i;
		return -1;
	}

	private static EditText editIn(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editIn(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		cr = app.getContentResolver();
	}

	@Test
	public void listSearchAndPick() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		String aliceId = add(cr, "Alice Moon", Base64Codec.encode(jpeg.toByteArray()));
		String bobId = add(cr, "Bob Stone", null);

		Intent pick = new Intent(app, ContactActivity.class).putExtra("TYPE", 4);
		ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, pick).setup().get();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(true, rowOf(list.getAdapter(), "Alice Moon") >= 0);
		assertEquals(true, rowOf(list.getAdapter(), "Bob Stone") >= 0);
		// each name is filed under its initial on the index bar
		assertEquals("B", ((net.velrirel.framework.items.TextItem) list.getAdapter().getItem(rowOf(list.getAdapter(), "Bob Stone") - 1)).text);
		LocalContactItem alice = (LocalContactItem) list.getAdapter().getItem(rowOf(list.getAdapter(), "Alice Moon"));
		assertEquals(contactUri(aliceId) + "/photo", alice.uri);

		editIn(activity.findViewById(R.id.search_control)).setText("Bob");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, rowOf(list.getAdapter(), "Alice Moon"));

		shadowOf(list).performItemClick(rowOf(list.getAdapter(), "Bob Stone"));
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(bobId, opened.intent.getStringExtra("contactId"));

		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, opened.intent).setup().get();
		shadowOf(viewer).clickMenuItem(2);
		shadowOf(activity).receiveResult(opened.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(contactUri(bobId), shadowOf(activity).getResultIntent().getData().toString());
	}

	@Test
	public void checkedContactsGoBackAsAttendees() {
		add(cr, "Alice Moon", null);
		String bobId = add(cr, "Bob Stone", null);

		Intent check = new Intent(app, ContactActivity.class).putExtra("TYPE", 12);
		ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, check).setup().get();
		ListView list = activity.findViewById(R.id.list);
		shadowOf(list).performItemClick(rowOf(list.getAdapter(), "Alice Moon"));
		shadowOf(list).performItemClick(rowOf(list.getAdapter(), "Bob Stone"));
		shadowOf(list).performItemClick(rowOf(list.getAdapter(), "Alice Moon"));
		shadowOf(activity).clickMenuItem(1);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		@SuppressWarnings("unchecked")
		List<Contact> picked = (List<Contact>) CommonVariables.RestDataSync.GetObject(ContactField.ATTENDEE);
		assertEquals(1, picked.size());
		assertEquals(bobId, picked.get(0).m_key.serverId);
	}

	@Test
	public void longClickReadsModifiesAndDeletesAndTheViewerDeletes() {
		String aliceId = add(cr, "Alice Moon", null);
		String bobId = add(cr, "Bob Stone", null);
		ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);

		longClick(list, "Alice Moon", 0);
		assertEquals(aliceId, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("contactId"));

		longClick(list, "Alice Moon", 1);
		ShadowActivity.IntentForResult modify = shadowOf(activity).getNextStartedActivityForResult();
		ContactEditor editor = Robolectric.buildActivity(ContactEditor.class, modify.intent).setup().get();
		shadowOf((ListView) editor.findViewById(R.id.list)).performItemClick(1);
		ShadowActivity.IntentForResult names = shadowOf(editor).getNextStartedActivityForResult();
		BasicEditor basic = Robolectric.buildActivity(BasicEditor.class, names.intent).setup().get();
		((TitleTextEdit) basic.findViewById(R.id.familyname_edit)).setContent("Sky");
		shadowOf(basic).clickMenuItem(1);
		shadowOf(editor).receiveResult(names.intent, shadowOf(basic).getResultCode(), shadowOf(basic).getResultIntent());
		shadowOf(editor).clickMenuItem(1);
		shadowOf(activity).receiveResult(modify.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		int renamed = rowOf(list.getAdapter(), new ContactsHelper().GetContact(cr, aliceId, false).fullName);
		assertEquals(aliceId, ((Contact) ((LocalContactItem) list.getAdapter().getItem(renamed)).getTag()).m_key.serverId);

		longClick(list, "Bob Stone", 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(new ContactsHelper().GetContact(cr, bobId, false));
		assertEquals(-1, rowOf(list.getAdapter(), "Bob Stone"));

		shadowOf(list).performItemClick(renamed);
		ShadowActivity.IntentForResult read = shadowOf(activity).getNextStartedActivityForResult();
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, read.intent).setup().get();
		shadowOf(viewer).clickMenuItem(3);
		assertNull(new ContactsHelper().GetContact(cr, aliceId, false));
		shadowOf(activity).receiveResult(read.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(0, list.getAdapter().getCount() - separators(list.getAdapter()));

		// a search rebuilds the rows from the loaded contacts: the deleted ones stay gone
		editIn(activity.findViewById(R.id.search_control)).setText("o");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount() - separators(list.getAdapter()));
	}

	private static void longClick(ListView list, String name, int command) {
		int row = rowOf(list.getAdapter(), name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(command);
	}

	private static int separators(ListAdapter adapter) {
		int n = 0;
		for (int i = 0; i < adapter.getCount(); i++)
			if (!(adapter.getItem(i) instanceof LocalContactItem))
				n++;
		return n;
	}

	private static String contactUri(String id) {
		return ContactsContract.Contacts.CONTENT_URI + "/" + id;
	}
}
