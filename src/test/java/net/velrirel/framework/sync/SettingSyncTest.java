package net.velrirel.framework.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.SyncAction;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Ratings sent with SettingSync (Cmd=Score, Estimate) add up on the stored record. */
@RunWith(RobolectricTestRunner.class)
public class SettingSyncTest {

	private String url;
	private String comment;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
		TestServer.register(url, "bob@example.com", "secret");
		MailMessage message = new MailMessage();
		message.szSubject = "Rate me";
		Replies replies = new Replies();
		MessageSync add = new MessageSync(replies);
		add.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		add.InsertRecord(message);
		replies.await(add);
		comment = message.m_key.serverId;
	}

	private GroupRating rate(String who, String id, int score) throws Exception {
		GroupRating rating = new GroupRating();
		rating.m_key.serverId = id;
		rating.nScore = score;
		Replies replies = new Replies();
		SettingSync estimate = new SettingSync(replies);
		estimate.SetConnectPoint(url, null, who, "secret", "WithNote");
		estimate.PostMemberScoreAssign(rating, "Comment", SyncAction.SYNC_CREATE.ordinal());
		return replies.await(estimate).<GroupRating>records().get(0);
	}

	@Test
	public void scoresAddUpOncePerMember() throws Exception {
		assertEquals(4, rate("ann@example.com", comment, 4).nTotalScore);
		GroupRating both = rate("bob@example.com", comment, 2);
		assertEquals(6, both.nTotalScore);
		assertEquals(2, both.nScorePaticiant);
		GroupRating again = rate("ann@example.com", comment, 5);
		assertEquals(7, again.nTotalScore);
		assertEquals(2, again.nScorePaticiant);

		Replies replies = new Replies();
		MessageSearch search = new MessageSearch(replies);
		search.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		search.PostSearch(search.GetConnectUrl("Search"), 0, "", false);
		MailMessage found = replies.await(search).<MailMessage>records().get(0);
		assertEquals(7, found.nTotalScore);
		assertEquals(2, found.nScoreRecipients);
		assertEquals(5, found.nScore);
	}

	@Test
	public void ratingAnUnknownRecordFails() throws Exception {
		// 5: invalid arguments
		assertEquals(5, rate("ann@example.com", "999", 3).m_key.status);
	}
}
