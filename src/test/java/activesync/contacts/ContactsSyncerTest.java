package activesync.contacts;

import static org.junit.Assert.assertEquals;


import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.util.List;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A contact written by FetchWrite reads back the same through GetRecord. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncerTest {

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void recordRoundTripsThroughApplicationData() throws Exception {
		Contact c = new Contact();
		c.fullName = "Lee Jun";
		c.firstName = "Jun";
		c.lastName = "Lee";
		c.title = "Dr.";
		c.jobTitle = "Engineer";
		c.company = "R&D Lab";
		c.relationId = "42";
		c.status = 2;
		c.phones.add(new ContactsSyncer().createValue(PhoneType.HOME_PHONETYPE, "010-1"));
		c.phones.add(new ContactsSyncer().createValue(PhoneType.VIDEO_PHONETYPE, "010-2"));
		c.emails.add(new ContactsSyncer().createValue(PhoneType.EMAIL_ADDRESS2, "jun@example.com"));
		PostalAddress a = new PostalAddress();
		a.type = PhoneType.WORK_ADRTYPE.ordinal();
		a.city = "Busan";
		a.street = "2 Harbor Rd";
		a.state = "Busan";
		a.postalCode = "48900";
		a.country = "KR";
		c.addresses.add(a);

		ContactsSyncer syncer = new ContactsSyncer();
		Element add = parse("<Add><ServerId>7</ServerId><ApplicationData>" + syncer.FetchWrite(c)
				+ "</ApplicationData></Add>");
		Contact r = (Contact) syncer.GetRecord(add);

		assertEquals("7", r.m_key.serverId);
		assertEquals("Lee Jun", r.fullName);
		assertEquals("Jun", r.firstName);
		assertEquals("Lee", r.lastName);
		assertEquals("Dr.", r.title);
		assertEquals("Engineer", r.jobTitle);
		assertEquals("R&D Lab", r.company);
		assertEquals("42", r.relationId);
		assertEquals(2, r.status);
		// A type without a tag of its own goes out as a mobile number.
		assertEquals(2, r.phones.size());
		assertEquals(PhoneType.HOME_PHONETYPE.ordinal(), r.phones.get(0).type);
		assertEquals(PhoneType.CELL_PHONETYPE.ordinal(), r.phones.get(1).type);
		assertEquals("010-2", r.phones.get(1).value);
		assertEquals("jun@example.com", r.emails.get(0).value);
		assertEquals(PhoneType.EMAIL_ADDRESS2.ordinal(), r.emails.get(0).type);
		assertEquals(PhoneType.WORK_ADRTYPE.ordinal(), r.addresses.get(0).type);
		assertEquals("Busan", r.addresses.get(0).city);
		assertEquals("2 Harbor Rd", r.addresses.get(0).street);
	}

	@Test
	public void partlyFilledAddressReadsBack() throws Exception {
		Contact c = new Contact();
		PostalAddress a = new PostalAddress();
		a.type = PhoneType.HOME_ADRTYPE.ordinal();
		a.city = "Daegu";
		c.addresses.add(a);
		ContactsSyncer syncer = new ContactsSyncer();
		Contact r = (Contact) syncer.GetRecord(parse("<Add><ServerId>9</ServerId><ApplicationData>" + syncer.FetchWrite(c)
				+ "</ApplicationData></Add>"));
		assertEquals("Daegu", r.addresses.get(0).city);
		assertEquals("", r.addresses.get(0).street);
	}

	@Test
	public void missingFileAsFallsBackToLastAndFirstName() throws Exception {
		Contact r = (Contact) new ContactsSyncer().GetRecord(parse(
				"<Add><ServerId>8</ServerId><ApplicationData><LastName>Kim</LastName><FirstName>Ara</FirstName>"
						+ "<Privilege>3</Privilege></ApplicationData></Add>"));
		assertEquals("KimAra", r.fullName);
		assertEquals(3, r.privilege);
	}

	// Against the server stand-in: what Add/Change/Delete stored is what Sync GetChanges reads back.

	private String url;

	private void startServer() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private ContactsSyncer syncer(Replies replies) {
		ContactsSyncer syncer = new ContactsSyncer(replies);
		syncer.SetConnectPoint(url, null, "ann@example.com", "secret", "Friends");
		return syncer;
	}

	private Contact add(String first, String mobile) throws Exception {
		Contact contact = new Contact();
		contact.firstName = first;
		PhoneEntry phone = new PhoneEntry();
		phone.type = PhoneType.CELL_PHONETYPE.ordinal();
		phone.value = mobile;
		contact.phones.add(phone);
		Replies replies = new Replies();
		ContactsSyncer add = syncer(replies);
		add.InsertRecord(contact);
		replies.await(add);
		return contact;
	}

	private List<Contact> changes(ContactsSyncer syncer, Replies replies, String syncKey) throws Exception {
		syncer.SetSyncKey(syncKey);
		syncer.PostRequest(syncer.GetConnectUrl("Sync"));
		return replies.await(syncer).records();
	}

	@Test
	public void getChangesReturnsWhatChangedAfterTheSyncKey() throws Exception {
		startServer();
		Contact kim = add("Kim", "0101");
		Contact lee = add("Lee", "0102");

		Replies replies = new Replies();
		ContactsSyncer first = syncer(replies);
		List<Contact> all = changes(first, replies, "0");
		assertEquals(2, all.size());
		assertEquals(kim.m_key.serverId, all.get(0).m_key.serverId);
		assertEquals("Kim", all.get(0).firstName);
		assertEquals("0101", all.get(0).phones.get(0).value);

		lee.firstName = "Leigh";
		replies = new Replies();
		ContactsSyncer change = syncer(replies);
		change.UpdateRecord(lee);
		replies.await(change);
		replies = new Replies();
		ContactsSyncer delete = syncer(replies);
		delete.DeleteRecord(kim);
		replies.await(delete);

		replies = new Replies();
		List<Contact> since = changes(syncer(replies), replies, first.GetSyncKey());
		assertEquals(1, since.size());
		assertEquals("Leigh", since.get(0).firstName);
		assertEquals("0102", since.get(0).phones.get(0).value);

		// another member's own contacts stay theirs
		TestServer.register(url, "bob@example.com", "secret");
		replies = new Replies();
		ContactsSyncer bobs = new ContactsSyncer(replies);
		bobs.SetConnectPoint(url, null, "bob@example.com", "secret", "Friends");
		assertEquals(0, changes(bobs, replies, "0").size());
	}
}
