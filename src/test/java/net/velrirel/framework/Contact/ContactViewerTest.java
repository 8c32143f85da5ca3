package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ImageView;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;
import app.util.Base64Codec;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import com.android.providers.contacts.ContactsProvider;
import net.velrirel.framework.activity.NickImageViewer;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** ContactViewer shows a device contact named by "contactId" (its rows dial, mail and open the editor) or a server member named by "ID". */
@RunWith(RobolectricTestRunner.class)
public class ContactViewerTest {

	@Test
	public void deviceContactIsShownAndItsRowsAct() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		String id = ContactsHelperTest.insertWithPhoneAndMail(cr, "Yuna Choi", "010-5555-1212", "yuna@example.com");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactViewer.class).putExtra("contactId", id);
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, intent).setup().get();
		ListView list = viewer.findViewById(R.id.list);
		ItemAdapter adapter = (ItemAdapter) list.getAdapter();
		assertEquals("Yuna Choi", ((PhotoItem) adapter.getItem(0)).text);

		int phoneRow = rowOf(adapter, "010-5555-1212");
		shadowOf(list).performItemClick(phoneRow);
		Intent dial = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-5555-1212", dial.getDataString());

		shadowOf(list).performItemClick(rowOf(adapter, "yuna@example.com"));
		assertEquals("mailto:yuna@example.com", shadowOf(viewer).getNextStartedActivity().getDataString());

		shadowOf(viewer).clickMenuItem(1);
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ContactEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getStringExtra("contactId"));
	}

	/** The device's geocoding service, which Robolectric lacks: every place is at 37.5, 127.0. */
	@Implements(Geocoder.class)
	public static class ShadowGeocoderService {
		@Implementation
		protected List<Address> getFromLocationName(String place, int max) {
			Address a = new Address(Locale.US);
			a.setLatitude(37.5);
			a.setLongitude(127.0);
			return Collections.singletonList(a);
		}
	}

	@Test
	@Config(shadows = ShadowGeocoderService.class)
	public void addressOpensTheMapSiteTheBrowserAndPhotoTheImageViewer() throws InterruptedException {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Contact c = new Contact();
		c.fullName = "Yuna Choi";
		PostalAddress home = new PostalAddress();
		home.type = PhoneType.HOME_ADRTYPE.ordinal();
		home.street = "1 Main St";
		home.city = "Seoul";
		c.addresses.add(home);
		c.webPage = "yuna.example.com";
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		c.photo = Base64Codec.encode(jpeg.toByteArray());
		new ContactsHelper().insertContact(RuntimeEnvironment.getApplication().getContentResolver(), c);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactViewer.class).putExtra("contactId", c.m_key.serverId);
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, intent).setup().get();
		ListView list = viewer.findViewById(R.id.list);
		ItemAdapter adapter = (ItemAdapter) list.getAdapter();
		shadowOf(list).performItemClick(rowOf(adapter, "1 Main St Seoul"));
		// The place is looked up off the UI thread; the map opens once its answer is posted back.
		Intent map = null;
		for (int i = 0; i < 100 && map == null; i++) {
			if (i > 0) Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			map = shadowOf(viewer).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:"));

		shadowOf(list).performItemClick(rowOf(adapter, "yuna.example.com"));
		Intent web = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://yuna.example.com", web.getDataString());

		((PhotoItemView) list.getChildAt(0)).getImageButton().performClick();
		Intent photo = shadowOf(viewer).getNextStartedActivity();
		NickImageViewer image = Robolectric.buildActivity(NickImageViewer.class, photo).setup().get();
		assertEquals(8, ((BitmapDrawable) ((ImageView) image.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void serverMemberIsFetchedAndShown() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "mina@example.com", "secret");
		Contact friend = new Contact();
		friend.fullName = "Jun Lee";
		Replies replies = new Replies();
		ContactsSyncer insert = new ContactsSyncer(replies);
		insert.SetConnectPoint(app.GetServiceLoginInfo("Friends", false));
		insert.InsertRecord(friend);
		replies.await(insert);

		Intent intent = new Intent(app, ContactViewer.class).putExtra("ID", friend.m_key.serverId).putExtra("Service", "Friends");
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, intent).setup().get();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ItemAdapter adapter = (ItemAdapter) ((ListView) viewer.findViewById(R.id.list)).getAdapter();
		assertEquals("Jun Lee", ((PhotoItem) adapter.getItem(0)).text);
	}

	@Test
	public void pickedMemberKeepsAWidePhotoUnenlarged() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "mina@example.com", "secret");
		Contact friend = new Contact();
		friend.fullName = "Jun Lee";
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		friend.photo = Base64Codec.encode(jpeg.toByteArray());
		Replies replies = new Replies();
		ContactsSyncer insert = new ContactsSyncer(replies);
		insert.SetConnectPoint(app.GetServiceLoginInfo("Friends", false));
		insert.InsertRecord(friend);
		replies.await(insert);

		Intent intent = new Intent(app, ContactViewer.class).putExtra("ID", friend.m_key.serverId).putExtra("Service", "Friends").putExtra("TYPE", 4);
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, intent).setup().get();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(viewer).clickMenuItem(2);
		byte[] photo = Base64Codec.decode(((Contact) net.velrirel.framework.CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER)).photo);
		Bitmap picked = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(400, picked.getWidth());
		assertEquals(200, picked.getHeight());
	}

	private static int rowOf(ItemAdapter adapter, String subtext) {
		for (int i = 0; i < adapter.getCount(); i++) {
			CellTemplate cell = adapter.getItem(i);
			if (cell instanceof net.velrirel.framework.items.SubtextItem && subtext.equals(((net.velrirel.framework.items.SubtextItem) cell).subtext))
				return i;
		}
		throw new AssertionError("no row " + subtext);
	}
}
