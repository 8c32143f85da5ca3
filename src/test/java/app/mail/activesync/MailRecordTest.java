package app.mail.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import net.velrirel.framework.sync.ResultXmlWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** A bulletin as ResultXmlWriter posts it must read back the same through the mail reader. */
@RunWith(RobolectricTestRunner.class)
public class MailRecordTest {

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void writtenBulletinReadsBack() throws Exception {
		Message2 sent = new Message2();
		sent.sender.displayName = "Kim";
		sent.sender.emailAddress = "kim@example.org";
		Recipient to = new Recipient();
		to.recipientType = AddressKind.TO;
		to.emailAddress = "lee@example.org";
		sent.toRecipients.add(to);
		sent.subject = "Hello";
		sent.body.content = "body text";
		sent.body.estimatedDataSize = 9;
		Reply preview = new Reply();
		preview.m_key.serverId = "11";
		preview.m_key.status = 3;
		preview.title = "Page";
		sent.previews.add(preview);
		SyncTag tag = new SyncTag();
		tag.value = "news";
		sent.tags.add(tag);
		sent.flag = new Flag();
		sent.flag.subject = "Follow";
		sent.flag.dueDate = new Date(1700000000000L);
		sent.categoryId = 4;
		sent.preview = "link-1";

		String xml = "<Fetch><ServerId>55:3</ServerId><Status>1</Status><ApplicationData>" + new ResultXmlWriter().FetchWrite(sent)
				+ "</ApplicationData></Fetch>";
		Message2 read = new EmailSyncAdapter().GetRecord(parse(xml));

		assertEquals("55:3", read.m_key.serverId);
		assertEquals(1, read.m_key.status);
		assertEquals("Kim", read.sender.displayName);
		assertEquals("kim@example.org", read.sender.emailAddress);
		assertEquals("lee@example.org", read.toRecipients.get(0).emailAddress);
		assertEquals("Hello", read.subject);
		assertEquals("body text", read.body.content);
		assertEquals(9, read.body.estimatedDataSize);
		assertEquals("Page", ((Reply) read.previews.get(0)).title);
		assertEquals("news", read.tags.get(0).value);
		assertEquals(sent.flag.dueDate, read.flag.dueDate);
		assertEquals(4, read.categoryId);
		assertEquals("link-1", read.preview);
		assertNotNull(read.sentDate);
	}

	@Test
	public void writtenMessageKeepsItsAddressesAndSubject() throws Exception {
		Message2 sent = new Message2();
		sent.sender.displayName = "Kim";
		sent.sender.emailAddress = "kim@example.org";
		Recipient to = new Recipient();
		to.recipientType = AddressKind.TO;
		to.displayName = "Lee";
		to.emailAddress = "lee@example.org";
		sent.toRecipients.add(to);
		sent.subject = "Agenda <draft>";

		String xml = "<Fetch><ServerId>55:5</ServerId><ApplicationData>" + new EmailSyncAdapter().FetchWrite(sent)
				+ "</ApplicationData></Fetch>";
		Message2 read = new EmailSyncAdapter().GetRecord(parse(xml));

		assertEquals("kim@example.org", read.sender.emailAddress);
		assertEquals("Lee", read.toRecipients.get(0).displayName);
		assertEquals("lee@example.org", read.toRecipients.get(0).emailAddress);
		assertEquals("Agenda <draft>", read.subject);
	}

	@Test
	public void readFlagUpdateIsOneChange() {
		Message2 m = new Message2();
		m.m_key.serverId = "55:3";
		m.read = true;
		assertEquals("<Change><ServerId>55:3</ServerId><ApplicationData><Read>1</Read></ApplicationData></Change>",
				new EmailSyncAdapter().GetXmlUpdate(m));
	}

	@Test
	public void meetingRequestKeepsItsRecurrenceBesideCategories() throws Exception {
		String xml = "<Fetch><ServerId>55:4</ServerId><ApplicationData><MeetingRequest><Recurrence><Type>1</Type></Recurrence>"
				+ "<Categories><Category>Work</Category></Categories></MeetingRequest></ApplicationData></Fetch>";
		Message2 read = new EmailSyncAdapter().GetRecord(parse(xml));
		assertEquals(0x10, read.meetingRequest.status & 0x10);
	}

	@Test
	public void tagReadWithATypeIsWrittenBackWithItByBothWriters() throws Exception {
		String xml = "<Fetch><ServerId>55:6</ServerId><ApplicationData><From>&lt;kim@example.org&gt;</From>"
				+ "<Tags><Tag><SerialID>55:6</SerialID><Type>2</Type><Value>news</Value></Tag></Tags></ApplicationData></Fetch>";
		Message2 read = new EmailSyncAdapter().GetRecord(parse(xml));

		// the mail writer, and the one a posted bulletin goes out with
		for (String written : new String[] { new EmailSyncAdapter().FetchWrite(read), new ResultXmlWriter().FetchWrite(read) }) {
			String again = "<Fetch><ServerId>55:6</ServerId><ApplicationData>" + written + "</ApplicationData></Fetch>";
			assertEquals(2, new EmailSyncAdapter().GetRecord(parse(again)).tags.get(0).type);
		}
	}

	@Test
	public void linkPreviewsReadWithATypeAreWrittenBackWithIt() throws Exception {
		String xml = "<Fetch><ServerId>55:8</ServerId><ApplicationData><From>&lt;kim@example.org&gt;</From>"
				+ "<Previews><Preview><SerialID>21</SerialID><Type>2</Type></Preview></Previews>"
				+ "<Others><Other><SerialID>22</SerialID><Type>3</Type></Other></Others></ApplicationData></Fetch>";
		Message2 read = new EmailSyncAdapter().GetRecord(parse(xml));

		String again = "<Fetch><ServerId>55:8</ServerId><ApplicationData>" + new EmailSyncAdapter().FetchWrite(read)
				+ "</ApplicationData></Fetch>";
		Message2 back = new EmailSyncAdapter().GetRecord(parse(again));
		assertEquals(2, ((Reply) back.others.get(0)).type);
		assertEquals(3, ((Reply) back.others.get(1)).type);
	}
}
