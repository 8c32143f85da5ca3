package net.velrirel.framework.Contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.util.Base64Codec;
import com.android.providers.media.MediaProvider;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/**
 * A member record fetched into ContactMemberEditor and renamed through BasicEditor is updated on the
 * server; a cropped photo is uploaded to RestStorage and the record names it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactMemberEditorTest {

	private static void settle(Activity activity) throws InterruptedException {
		for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private GlobalVelrirel app;
	private String url;

	/** Signs in and puts the member's profile on the server stand-in; returns its id. */
	private String member() throws Exception {
		app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		url = TestServer.start(app);
		TestServer.signIn(app, url, "mina@example.com", "secret");
		Contact profile = new Contact();
		profile.fullName = "Mina";
		Replies replies = new Replies();
		ContactsSyncer insert = new ContactsSyncer(replies);
		insert.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		insert.InsertRecord(profile);
		replies.await(insert);
		CommonVariables.RestDataSync.Clear();
		return profile.m_key.serverId;
	}

	private Contact fetch(String id) throws Exception {
		Replies replies = new Replies();
		ContactsSyncer fetch = new ContactsSyncer(replies);
		fetch.SetConnectPoint(app.GetServiceLoginInfo(CommonVariables.DEFAULT_SERVICENAME, true));
		fetch.FetchRecord(id);
		return replies.await(fetch).<Contact>records().get(0);
	}

	@Test
	public void memberRecordIsUpdatedOnTheServer() throws Exception {
		String id = member();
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

		Contact stored = fetch(id);
		assertEquals("ParkMina", stored.fullName);
		assertEquals("Park", stored.lastName);
	}

	@Test
	public void theAddPhoneRowStillOpensThePhoneEditorAfterTwoPhonesAreAdded() throws Exception {
		String id = member();
		ContactMemberEditor editor = Robolectric.buildActivity(ContactMemberEditor.class, new Intent(app, ContactMemberEditor.class).putExtra("ID", id)).setup().get();
		settle(editor);
		ListView list = editor.findViewById(R.id.list);
		// rows: photo, name, the phone title, then the phones and their add row; two phones are added there
		for (int row = 3; row <= 4; row++) {
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
			PhoneEditor phone = Robolectric.buildActivity(PhoneEditor.class, started.intent).setup().get();
			((TitleTextEdit) phone.findViewById(R.id.phone_edit)).setContent("010-555-000" + row);
			shadowOf(phone).clickMenuItem(1);
			shadowOf(editor).receiveResult(started.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		}
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		assertEquals(PhoneEditor.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void anEditedPhoneAndEmailAreSavedAsEdited() throws Exception {
		String id = member();
		ContactMemberEditor editor = Robolectric.buildActivity(ContactMemberEditor.class, new Intent(app, ContactMemberEditor.class).putExtra("ID", id)).setup().get();
		settle(editor);
		ListView list = editor.findViewById(R.id.list);
		// rows: photo, name, the phone title and its add row (3), the email title and its add row (5);
		// a phone is added, which puts the email add row at 6, an email is added there, then both are edited
		int[] rows = { 3, 6, 3, 6 };
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
			Class<? extends Activity> type = row == 3 ? PhoneEditor.class : EmailAddressEditor.class;
			Activity field = Robolectric.buildActivity(type, started.intent).setup().get();
			((TitleTextEdit) field.findViewById(row == 3 ? R.id.phone_edit : R.id.email_edit)).setContent(row == 3 ? "010-555-000" + i : "mina" + i + "@example.com");
			shadowOf(field).clickMenuItem(1);
			shadowOf(editor).receiveResult(started.intent, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
		}

		shadowOf(editor).clickMenuItem(1);
		settle(editor);
		Contact stored = fetch(id);
		assertEquals("010-555-0002", stored.phones.get(0).value);
		assertEquals("mina3@example.com", stored.emails.get(0).value);
	}

	@Test
	public void croppedPhotoIsUploadedAndNamedByTheRecord() throws Exception {
		String id = member();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		File picture = new File(app.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DATA, picture.getPath());
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

		ContactMemberEditor editor = Robolectric.buildActivity(ContactMemberEditor.class, new Intent(app, ContactMemberEditor.class).putExtra("ID", id)).setup().get();
		settle(editor);
		shadowOf((ListView) editor.findViewById(R.id.list)).performItemClick(0);
		ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		shadowOf(cropper).clickMenuItem(R.id.save);
		shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		settle(editor);

		shadowOf(editor).clickMenuItem(1);
		for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		String key = new String(Base64Codec.decode(fetch(id).photo));
		HttpURLConnection get = (HttpURLConnection) new URL(String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s", url,
				Base64Codec.encode(key.getBytes()), app.GetAuthParam(CommonVariables.DEFAULT_SERVICENAME, true))).openConnection();
		File cropped = new File(shadowOf(cropper).getResultIntent().getStringExtra("filename"));
		try (InputStream in = get.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
		}
	}
}
