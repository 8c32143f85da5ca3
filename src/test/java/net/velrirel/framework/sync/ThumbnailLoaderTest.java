package net.velrirel.framework.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.mail.activesync.Message2;
import app.util.ItemCategory;
import app.util.SyncAction;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A bulletin posted with ResultXmlWriter is listed by ThumbnailLoader in its group's mailbox. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoaderTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private List<Message2> mailbox(String collectionId) throws Exception {
		Replies replies = new Replies();
		ThumbnailLoader loader = new ThumbnailLoader(replies);
		loader.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		loader.SetClassString("Mailbox");
		loader.SetCollectionId(collectionId);
		loader.PostSearch(loader.GetConnectUrl("Search"), 0, "", false);
		return replies.await(loader).records();
	}

	/** Posts the note to group 5:1 as Ann, as the bulletin editor sends it. */
	private List<Message2> post(Message2 note) throws Exception {
		Replies replies = new Replies();
		ResultXmlWriter post = new ResultXmlWriter(replies);
		post.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		post.SetClass(ItemCategory.DEFAULT);
		post.SetCollectionId("5:1");
		post.RequestRecord(post.GetConnectUrl("Sync"), "POST", post.SendRecord(note, "Add"), SyncAction.SYNC_CREATE);
		return replies.await(post).records();
	}

	@Test
	public void postedBulletinIsListed() throws Exception {
		Message2 note = new Message2();
		note.subject = "Spring concert";
		note.sender.displayName = "Ann";
		note.sender.emailAddress = "ann@example.com";
		note.body.content = "See you there";

		List<Message2> sent = post(note);
		assertEquals(1, sent.size());
		assertEquals(1, sent.get(0).m_key.status);

		List<Message2> listed = mailbox("5:1");
		assertEquals(1, listed.size());
		assertEquals(sent.get(0).m_key.serverId, listed.get(0).m_key.serverId);
		assertEquals("Spring concert", listed.get(0).subject);
		assertEquals("See you there", listed.get(0).body.content);
		assertEquals("Ann", listed.get(0).sender.displayName);
		assertEquals("ann@example.com", listed.get(0).sender.emailAddress);

		// the poster's own list (their address as collection), and another group's
		assertEquals(1, mailbox("ann@example.com").size());
		assertEquals(0, mailbox("6:1").size());
	}

	@Test
	public void posterNameWithAmpersandIsListed() throws Exception {
		Message2 note = new Message2();
		note.subject = "Concert";
		note.sender.displayName = "Ann & Bob";
		note.sender.emailAddress = "ann@example.com";

		assertEquals(1, post(note).get(0).m_key.status);

		assertEquals("Ann & Bob", mailbox("5:1").get(0).sender.displayName);
	}
}
