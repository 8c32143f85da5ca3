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

/** A rating sent with SettingSync (Cmd=Score, Estimate) comes back on the rated record and in the list. */
@RunWith(RobolectricTestRunner.class)
public class SettingSyncTest {

	private String url;
	private String comment;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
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
	public void ratingIsReadBackOnTheRecordAndInTheList() throws Exception {
		GroupRating rated = rate("ann@example.com", comment, 4);
		assertEquals(4, rated.nTotalScore);
		assertEquals(1, rated.nScorePaticiant);

		Replies replies = new Replies();
		MessageSearch search = new MessageSearch(replies);
		search.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		search.PostSearch(search.GetConnectUrl("Search"), 0, "", false);
		MailMessage found = replies.await(search).<MailMessage>records().get(0);
		assertEquals(4, found.nTotalScore);
		assertEquals(1, found.nScoreRecipients);
		assertEquals(4, found.nScore);
	}

	@Test
	public void replyCarriesTheRatedRecordAndScore() throws Exception {
		GroupRating rated = rate("ann@example.com", comment, 2);
		assertEquals(comment, rated.m_key.serverId);
		assertEquals(2, rated.nScore);
		assertEquals(1, rated.m_key.status);
	}

	@Test
	public void ratingWithAmpersandInTheCommentIsCounted() throws Exception {
		GroupRating rating = new GroupRating();
		rating.m_key.serverId = comment;
		rating.nScore = 3;
		rating.szComment = "Tom & Jerry";
		Replies replies = new Replies();
		SettingSync estimate = new SettingSync(replies);
		estimate.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		estimate.PostMemberScoreAssign(rating, "Comment", SyncAction.SYNC_CREATE.ordinal());
		assertEquals(3, replies.await(estimate).<GroupRating>records().get(0).nTotalScore);
	}
}
