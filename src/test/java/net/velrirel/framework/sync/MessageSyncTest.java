package net.velrirel.framework.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.mail.activesync.Attachment;
import app.util.SyncAction;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Sync Add, Fetch, Change and Delete of comments through MessageSync against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private MessageSync client(Replies replies) {
		MessageSync sync = new MessageSync(replies);
		sync.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		return sync;
	}

	private MailMessage fetch(String serverId) throws Exception {
		Replies replies = new Replies();
		MessageSync sync = client(replies);
		sync.FetchRecord(serverId);
		List<MailMessage> got = replies.await(sync).records();
		assertEquals(1, got.size());
		return got.get(0);
	}

	@Test
	public void addedCommentIsFetchedBack() throws Exception {
		MailMessage comment = new MailMessage();
		comment.szSubject = "Hello";
		comment.szMessage = "First comment";
		comment.From.szName = "Ann";
		comment.From.szNick = "ann";
		comment.szGroupID = "7";

		Replies replies = new Replies();
		MessageSync add = client(replies);
		add.InsertRecord(comment);
		List<MailMessage> added = replies.await(add).records();

		assertEquals(1, added.size());
		assertEquals(SyncAction.SYNC_CREATE.ordinal(), replies.messages.get(1).arg1);
		assertEquals(1, comment.m_key.status);
		assertFalse(comment.m_key.serverId.isEmpty());
		assertEquals(0, add.GetRequestArray().size());

		MailMessage back = fetch(comment.m_key.serverId);
		assertEquals(comment.m_key.serverId, back.m_key.serverId);
		assertEquals("Hello", back.szSubject);
		assertEquals("First comment", back.szMessage);
		assertEquals("Ann", back.From.szName);
		assertEquals("ann", back.From.szNick);
		assertEquals("7", back.szGroupID);
	}

	@Test
	public void namesWithAmpersandAreFetchedBack() throws Exception {
		MailMessage comment = new MailMessage();
		comment.From.szName = "Ann & Bob";
		Segment2 to = new Segment2();
		to.szName = "Lee & Park";
		comment.ToArray.add(to);
		Attachment file = new Attachment();
		file.displayName = "Q&A.txt";
		comment.Attachments.add(file);

		Replies replies = new Replies();
		MessageSync add = client(replies);
		add.InsertRecord(comment);
		replies.await(add);
		assertEquals(1, comment.m_key.status);

		MailMessage back = fetch(comment.m_key.serverId);
		assertEquals("Ann & Bob", back.From.szName);
		assertEquals("Lee & Park", back.ToArray.get(0).szName);
		assertEquals("Q&A.txt", back.Attachments.get(0).displayName);
	}

	@Test
	public void changeIsFetchedAndDeleteLeavesNothing() throws Exception {
		MailMessage comment = new MailMessage();
		comment.szSubject = "Draft";
		Replies replies = new Replies();
		MessageSync add = client(replies);
		add.InsertRecord(comment);
		replies.await(add);

		comment.szSubject = "Final";
		replies = new Replies();
		MessageSync change = client(replies);
		change.UpdateRecord(comment);
		replies.await(change);
		assertEquals(1, comment.m_key.status);
		assertEquals("Final", fetch(comment.m_key.serverId).szSubject);

		replies = new Replies();
		MessageSync delete = client(replies);
		delete.DeleteRecord(comment);
		replies.await(delete);
		assertEquals(1, comment.m_key.status);
		// 8: no such object
		assertEquals(8, fetch(comment.m_key.serverId).m_key.status);
	}
}
