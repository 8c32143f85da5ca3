package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;

import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.util.Base64Codec;
import com.android.providers.contacts.ContactsProvider;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device contacts written and read back through ContactsHelper and the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {
	private ContentResolver cr;
	private final ContactsHelper helper = new ContactsHelper();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static PhoneEntry entry(PhoneType type, String value) {
		PhoneEntry e = new PhoneEntry();
		e.type = type.ordinal();
		e.value = value;
		return e;
	}

	/** A device contact with a mobile number and an e-mail address, written as the app writes it; returns its id. */
	static String insertWithPhoneAndMail(ContentResolver cr, String name, String phone, String mail) {
		Contact c = new Contact();
		c.fullName = name;
		c.phones.add(entry(PhoneType.CELL_PHONETYPE, phone));
		c.emails.add(entry(PhoneType.EMAIL_ADDRESS, mail));
		new ContactsHelper().insertContact(cr, c);
		return c.m_key.serverId;
	}

	private Contact newContact() {
		Contact c = new Contact();
		c.fullName = "Mina Park";
		c.firstName = "Mina";
		c.lastName = "Park";
		c.phones.add(entry(PhoneType.CELL_PHONETYPE, "010-1234-5678"));
		c.emails.add(entry(PhoneType.EMAIL_ADDRESS2, "mina@example.com"));
		PostalAddress a = new PostalAddress();
		a.type = PhoneType.WORK_ADRTYPE.ordinal();
		a.city = "Seoul";
		a.street = "1 Main St";
		c.addresses.add(a);
		c.company = "Velrirel";
		c.note = "met at the fair";
		c.webPage = "http://mina.example.com";
		return c;
	}

	@Test
	public void insertedContactReadsBackUnderItsIdAndIsListed() {
		Contact c = newContact();
		assertTrue(helper.insertContact(cr, c));
		assertTrue(c.m_key.serverId.length() > 0);

		Contact read = helper.GetContact(cr, c.m_key.serverId, true);
		assertEquals(c.m_key.serverId, read.m_key.serverId);
		assertEquals("Mina Park", read.fullName);
		assertEquals("Mina", read.firstName);
		assertEquals("Park", read.lastName);
		assertEquals("010-1234-5678", read.phones.get(0).value);
		assertEquals(PhoneType.CELL_PHONETYPE.ordinal(), read.phones.get(0).type);
		assertEquals("mina@example.com", read.email);
		assertEquals(PhoneType.EMAIL_ADDRESS2.ordinal(), read.emails.get(0).type);
		assertEquals("Seoul", read.addresses.get(0).city);
		assertEquals(PhoneType.WORK_ADRTYPE.ordinal(), read.addresses.get(0).type);
		assertEquals("Velrirel", read.company);
		assertEquals("met at the fair", read.note);
		assertEquals("http://mina.example.com", read.webPage);

		assertEquals(1, helper.GetContacts(cr, false).size());
	}

	@Test
	public void updateReplacesChangedRowsAndDropsRemovedOnes() {
		Contact c = newContact();
		helper.insertContact(cr, c);
		Contact edit = helper.GetContact(cr, c.m_key.serverId, true);
		edit.fullName = "Mina Kim";
		edit.lastName = "Kim";
		edit.phones.get(0).value = "010-9999-0000";
		edit.emails.clear();
		edit.note = "colleague";
		assertTrue(helper.updateContact(cr, edit));

		Contact read = helper.GetContact(cr, c.m_key.serverId, true);
		assertEquals("Mina Kim", read.fullName);
		assertEquals("Kim", read.lastName);
		assertEquals(1, read.phones.size());
		assertEquals("010-9999-0000", read.phones.get(0).value);
		assertEquals(0, read.emails.size());
		assertEquals("colleague", read.note);
	}

	private static String jpeg(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64Codec.encode(out.toByteArray());
	}

	@Test
	public void updatedPhotoReplacesTheStoredOne() {
		Contact c = newContact();
		c.photo = jpeg(8);
		helper.insertContact(cr, c);
		Contact edit = helper.GetContact(cr, c.m_key.serverId, true);
		edit.photo = jpeg(16);
		assertTrue(helper.updateContact(cr, edit));

		try (Cursor photos = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?", new String[] { c.m_key.serverId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null)) {
			assertEquals(1, photos.getCount());
		}
	}

	@Test
	public void deletedContactIsGone() {
		Contact c = newContact();
		helper.insertContact(cr, c);
		helper.DeleteContact(cr, c.m_key.serverId);
		assertNull(helper.GetContact(cr, c.m_key.serverId, true));
		assertNull(helper.GetContacts(cr, false));
	}
}
