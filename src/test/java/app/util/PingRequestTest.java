package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.MessageSync;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Ping names the folders that changed since the member's previous Ping. */
@RunWith(RobolectricTestRunner.class)
public class PingRequestTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private List<String> ping(ArrayList<ValueRecord> folders) throws Exception {
		Replies replies = new Replies();
		PingRequest ping = new PingRequest(replies);
		ping.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		ping.sendPing(ping.GetConnectUrl("Ping"), folders, 60);
		List<String> ids = new ArrayList<>();
		for (ValueRecord r : replies.await(ping).<ValueRecord>records()) ids.add(r.m_key.serverId);
		return ids;
	}

	private void post(String collectionId) throws Exception {
		Replies replies = new Replies();
		MessageSync add = new MessageSync(replies);
		add.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		add.SetCollectionId(collectionId);
		add.InsertRecord(new MailMessage());
		replies.await(add);
	}

	@Test
	public void namesChangedFoldersOnce() throws Exception {
		post("12:1");
		assertEquals(List.of("12"), ping(null));
		assertEquals(List.of(), ping(null));
	}

	@Test
	public void answersOnlyForTheFoldersAsked() throws Exception {
		post("12:1");
		post("13:1");
		ValueRecord folder = new ValueRecord();
		folder.m_key.serverId = "13:1";
		folder.value = "Message";
		ArrayList<ValueRecord> folders = new ArrayList<>();
		folders.add(folder);
		assertEquals(List.of("13:1"), ping(folders));
	}
}
