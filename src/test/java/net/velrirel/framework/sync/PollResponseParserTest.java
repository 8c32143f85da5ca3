package net.velrirel.framework.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A poll stored with PollResponseParser is fetched back with the votes its Changes cast. */
@RunWith(RobolectricTestRunner.class)
public class PollResponseParserTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private PollResponseParser parser(Replies replies) {
		PollResponseParser parser = new PollResponseParser(replies);
		parser.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		return parser;
	}

	private Survey fetch(String id) throws Exception {
		Replies replies = new Replies();
		PollResponseParser fetch = parser(replies);
		fetch.FetchRecord(id);
		return replies.await(fetch).<Survey>records().get(0);
	}

	private void vote(String id, int item) throws Exception {
		// the Change PollViewer sends: the poll's id and the chosen item
		Survey ballot = new Survey();
		ballot.m_key.serverId = id;
		ballot.nAnswer = item;
		Replies replies = new Replies();
		PollResponseParser change = parser(replies);
		change.UpdateRecord(ballot);
		replies.await(change);
		assertEquals(1, ballot.m_key.status);
	}

	@Test
	public void votesAreCountedAndAMemberCountsOnce() throws Exception {
		Survey poll = new Survey();
		poll.szSubject = "Lunch?";
		for (String value : new String[] { "Soup", "Salad" }) {
			SurveyOption option = new SurveyOption();
			option.nItem = poll.RecordItems.size() + 1;
			option.szItem = value;
			poll.RecordItems.add(option);
		}
		Replies replies = new Replies();
		PollResponseParser add = parser(replies);
		add.InsertRecord(poll);
		replies.await(add);

		vote(poll.m_key.serverId, 2);
		Survey back = fetch(poll.m_key.serverId);
		assertEquals("Lunch?", back.szSubject);
		assertEquals(2, back.nAnswer);
		assertEquals(0, back.RecordItems.get(0).nCount);
		assertEquals(1, back.RecordItems.get(1).nCount);

		vote(poll.m_key.serverId, 1);
		back = fetch(poll.m_key.serverId);
		assertEquals(1, back.RecordItems.get(0).nCount);
		assertEquals(0, back.RecordItems.get(1).nCount);
	}
}
