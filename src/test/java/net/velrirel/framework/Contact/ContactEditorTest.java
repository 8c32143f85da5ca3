package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import app.file.CellTemplate;
import app.util.Base64Codec;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.framework.items.TextItem;
import net.velrirel.story.recorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A device contact made in ContactEditor, with its name, phone, e-mail, address, website and memo
 * from the field editors and a cropped photo, lands in the contacts provider; editing one changes
 * and removes its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest {
	private ContentResolver cr;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private interface Fill {
		void into(Activity field);
	}

	/** Taps the row, fills the field editor it opens, picks its menu item and hands the result back. */
	private static void edit(ContactEditor editor, int row, Class<? extends Activity> type, int menu, Fill fill) {
		shadowOf(tall(editor)).performItemClick(row);
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		Activity field = Robolectric.buildActivity(type, started.intent).setup().get();
		fill.into(field);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(field).clickMenuItem(menu);
		if (ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()) {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(editor).receiveResult(started.intent, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
	}

	/** The list laid out tall enough that every row has its view, as after scrolling to it. */
	private static ListView tall(ContactEditor editor) {
		ListView list = editor.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static void set(Activity field, int id, String value) {
		((TitleTextEdit) field.findViewById(id)).setContent(value);
	}

	private static void type(Activity field, int position) {
		((TitleSpinner) field.findViewById(R.id.type_spinner)).getSpinner().setSelection(position);
	}

	private static int rowOf(ContactEditor editor, String text) {
		ListAdapter adapter = ((ListView) editor.findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			CellTemplate cell = (CellTemplate) adapter.getItem(i);
			if (cell instanceof TextItem && text.equals(((TextItem) cell).text)
					|| cell instanceof net.velrirel.framework.items.SubtextItem && text.equals(((net.velrirel.framework.items.SubtextItem) cell).subtext))
				return i;
		}
		throw new AssertionError("no row " + text);
	}

	/** mimetype to {data1, data2} of the contact's data rows. */
	private Map<String, String[]> rows(String contactId) {
		Map<String, String[]> rows = new HashMap<>();
		try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { "mimetype", "data1", "data2", "data15" },
				ContactsContract.Data.CONTACT_ID + " = ?", new String[] { contactId }, null)) {
			while (c.moveToNext())
				rows.put(c.getString(0), new String[] { c.getString(1), c.getString(2), c.getBlob(3) == null ? null : "photo" });
		}
		return rows;
	}

	@Test
	public void newContactGetsEveryFieldAndTheCroppedPhoto() throws Exception {
		ContactEditor editor = Robolectric.buildActivity(ContactEditor.class).setup().get();
		edit(editor, 1, BasicEditor.class, 1, f -> {
			// the user taps the family name field, then leaves it still empty for the first name
			((TitleTextEdit) f.findViewById(R.id.familyname_edit)).getEditText().requestFocus();
			((TitleTextEdit) f.findViewById(R.id.firstname_edit)).getEditText().requestFocus();
			set(f, R.id.familyname_edit, "Han");
			set(f, R.id.firstname_edit, "Sora");
		});
		edit(editor, rowOf(editor, editor.getString(R.string.PHONE_ADD_TITLE_ETC)), PhoneEditor.class, 1, f -> {
			set(f, R.id.phone_edit, "010-1111-2222");
			type(f, 2); // Work
		});
		edit(editor, rowOf(editor, editor.getString(R.string.EMAIL_ADD_TITLE)), EmailAddressEditor.class, 1, f -> {
			set(f, R.id.email_edit, "sora@example.com");
			type(f, 1); // Work
		});
		edit(editor, rowOf(editor, editor.getString(R.string.ADDRESS_ADD_TITLE)), AddressEditor.class, 1, f -> {
			set(f, R.id.street_edit, "1 Main St");
			set(f, R.id.city_edit, "Seoul");
			type(f, 1); // Work
		});
		edit(editor, rowOf(editor, editor.getString(R.string.homepage_title)), WebsiteEditor.class, 1, f -> set(f, R.id.website_edit, "sora.example.com"));
		edit(editor, rowOf(editor, editor.getString(R.string.memo_title)), MemoEditor.class, 1, f -> set(f, R.id.memo_edit, "met at the fair"));

		// photo: gallery pick, then CropImageActivity; the cropped image shows in the photo row
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DATA, picture.getPath());
		Uri picked = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		ListView list = editor.findViewById(R.id.list);
		shadowOf(list).performItemClick(0);
		ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(picture.getPath(), crop.intent.getStringExtra("filename"));
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		shadowOf(cropper).clickMenuItem(R.id.save);
		shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		ContactsHelper helper = new ContactsHelper();
		String id = helper.GetLocalContacts(cr, false).get(0).m_key.serverId;
		Contact saved = helper.GetContact(cr, id, true);
		assertEquals("HanSora", saved.fullName);
		assertEquals("Han", saved.lastName);
		Map<String, String[]> rows = rows(id);
		assertEquals("010-1111-2222", rows.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)[0]);
		assertEquals(String.valueOf(CommonDataKinds.Phone.TYPE_WORK), rows.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)[1]);
		assertEquals("sora@example.com", rows.get(CommonDataKinds.Email.CONTENT_ITEM_TYPE)[0]);
		assertEquals(String.valueOf(CommonDataKinds.Email.TYPE_WORK), rows.get(CommonDataKinds.Email.CONTENT_ITEM_TYPE)[1]);
		assertEquals(String.valueOf(CommonDataKinds.StructuredPostal.TYPE_WORK), rows.get(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)[1]);
		assertEquals("Seoul", saved.addresses.get(0).city);
		assertEquals("sora.example.com", rows.get(CommonDataKinds.Website.CONTENT_ITEM_TYPE)[0]);
		assertEquals("met at the fair", new String(Base64Codec.decode(rows.get(CommonDataKinds.Note.CONTENT_ITEM_TYPE)[0])));
		assertEquals("photo", rows.get(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)[2]);
		byte[] photo = Base64Codec.decode(saved.photo);
		Bitmap shown = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(shown.getWidth(), shown.getHeight()); // the 40x30 picture, cropped square
		assertTrue(shown.getWidth() != BitmapFactory.decodeResource(editor.getResources(), R.drawable.user).getWidth()); // not the placeholder
	}

	@Test
	public void savingUnchangedNamesKeepsTheStoredFullName() {
		Contact c = new Contact();
		c.fullName = "Sora Han";
		c.firstName = "Sora";
		c.lastName = "Han";
		new ContactsHelper().insertContact(cr, c);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactEditor.class).putExtra("contactId", c.m_key.serverId);
		ContactEditor editor = Robolectric.buildActivity(ContactEditor.class, intent).setup().get();
		edit(editor, 1, BasicEditor.class, 1, f -> {});
		shadowOf(editor).clickMenuItem(1);
		assertEquals("Sora Han", new ContactsHelper().GetContact(cr, c.m_key.serverId, true).fullName);
	}

	@Test
	public void editingChangesAPhoneAndRemovesAnEmail() {
		String id = ContactsHelperTest.insertWithPhoneAndMail(cr, "Han Sora", "010-1111-2222", "sora@example.com");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactEditor.class).putExtra("contactId", id);
		ContactEditor editor = Robolectric.buildActivity(ContactEditor.class, intent).setup().get();
		edit(editor, rowOf(editor, "010-1111-2222"), PhoneEditor.class, 1, f -> set(f, R.id.phone_edit, "010-3333-4444"));
		edit(editor, rowOf(editor, "sora@example.com"), EmailAddressEditor.class, 2, f -> { });
		shadowOf(editor).clickMenuItem(1);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Map<String, String[]> rows = rows(id);
		assertEquals("010-3333-4444", rows.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)[0]);
		assertEquals(String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE), rows.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)[1]);
		assertTrue(!rows.containsKey(CommonDataKinds.Email.CONTENT_ITEM_TYPE));
	}
}
