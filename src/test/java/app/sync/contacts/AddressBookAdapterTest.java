package app.sync.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** The address book lists the registered members, page by page. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookAdapterTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "Ann", "Lee");
		TestServer.register(url, "bob@example.com", "Bob", "Kim");
		TestServer.register(url, "cy@example.com", "Cy", "Park");
	}

	private AddressBookAdapter book(Replies replies, int window) {
		AddressBookAdapter book = new AddressBookAdapter(replies);
		book.SetConnectPoint(url, null, "ann@example.com", "secret", "Friends");
		book.SetRequestSize(window);
		return book;
	}

	@Test
	public void listedMemberKeepsOfficeAndDepartmentApart() throws Exception {
		Contact dan = new Contact();
		dan.firstName = "Dan";
		dan.company = "Seoul";
		dan.department = "Sales";
		Replies replies = new Replies();
		ContactsSyncer register = new ContactsSyncer(replies);
		register.SetConnectPoint(url, "", "dan@example.com", "secret", "Service", "WithNote");
		register.registerRecord(dan);
		replies.await(register);

		replies = new Replies();
		AddressBookAdapter search = book(replies, 10);
		search.PostSearch(search.GetConnectUrl("Search"), 0, "", false);
		Contact listed = replies.await(search).<Contact>records().get(3);
		String xml = search.GetXmlRecord(listed, "Fetch");
		assertTrue(xml, xml.contains("<Office>Seoul</Office>") && xml.contains("<Department>Sales</Department>"));
	}

	@Test
	public void pagesThroughMembers() throws Exception {
		Replies replies = new Replies();
		AddressBookAdapter first = book(replies, 2);
		first.PostSearch(first.GetConnectUrl("Search"), 0, "", false);
		List<Contact> page = replies.await(first).records();
		assertEquals(2, page.size());
		assertEquals("Ann", page.get(0).firstName);
		assertEquals("ann@example.com", page.get(0).emails.get(0).value);
		assertEquals(3, first.GetTotalCount());
		assertTrue(first.IsSearchContinue());

		replies = new Replies();
		AddressBookAdapter next = book(replies, 2);
		next.PostSearch(next.GetConnectUrl("Search"), 0, page.get(1).m_key.serverId, false);
		page = replies.await(next).records();
		assertEquals(1, page.size());
		assertEquals("Cy", page.get(0).firstName);
		assertFalse(next.IsSearchContinue());
	}
}
