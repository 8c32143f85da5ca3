package net.velrirel.framework.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Search over stored comments: Range/Total paging. */
@RunWith(RobolectricTestRunner.class)
public class MessageSearchTest {

	private String url;
	private final List<String> ids = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
		for (String subject : new String[] { "First", "Second", "Third" }) {
			MailMessage comment = new MailMessage();
			comment.szSubject = subject;
			Replies replies = new Replies();
			MessageSync add = new MessageSync(replies);
			add.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
			add.InsertRecord(comment);
			replies.await(add);
			ids.add(comment.m_key.serverId);
		}
	}

	private MessageSearch search(Replies replies) {
		MessageSearch search = new MessageSearch(replies);
		search.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		search.SetRequestSize(2);
		return search;
	}

	private List<String> subjects(Replies replies) {
		List<String> list = new ArrayList<>();
		for (MailMessage m : replies.<MailMessage>records()) list.add(m.szSubject);
		return list;
	}

	@Test
	public void pagesThroughWhatWasStored() throws Exception {
		Replies replies = new Replies();
		MessageSearch first = search(replies);
		first.PostSearch(first.GetConnectUrl("Search"), 0, "", false);
		assertEquals(List.of("First", "Second"), subjects(replies.await(first)));
		assertEquals(ids.get(0), replies.<MailMessage>records().get(0).m_key.serverId);
		assertEquals(3, first.GetTotalCount());
		assertTrue(first.IsSearchContinue());

		replies = new Replies();
		MessageSearch next = search(replies);
		next.PostSearch(next.GetConnectUrl("Search"), first.GetNextPosition(), "", false);
		assertEquals(List.of("Third"), subjects(replies.await(next)));
		assertFalse(next.IsSearchContinue());
	}
}
