package activesync.contacts;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/** A contact written by FetchWrite reads back the same through GetRecord. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsSyncerTest {

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void recordRoundTripsThroughApplicationData() throws Exception {
		Contact c = new Contact();
		c.fileAs = "Lee Jun";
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
		assertEquals("Lee Jun", r.fileAs);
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
	public void missingFileAsFallsBackToLastAndFirstName() throws Exception {
		Contact r = (Contact) new ContactsSyncer().GetRecord(parse(
				"<Add><ServerId>8</ServerId><ApplicationData><LastName>Kim</LastName><FirstName>Ara</FirstName>"
						+ "<Privilege>3</Privilege></ApplicationData></Add>"));
		assertEquals("KimAra", r.fileAs);
		assertEquals(3, r.privilege);
	}
}
