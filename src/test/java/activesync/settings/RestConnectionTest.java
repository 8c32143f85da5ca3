package activesync.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.SyncRecord;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Account settings (password, forgotten password, registration retry) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestConnectionTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		assertEquals(1, TestServer.register(url, "ann@example.com", "secret").status);
	}

	private RestConnection connection(Replies replies, String password) {
		RestConnection connection = new RestConnection(replies);
		connection.SetConnectPoint(url, null, "ann@example.com", password, "Member");
		return connection;
	}

	private int status(Replies replies) {
		return replies.<SyncRecord>records().get(0).m_key.status;
	}

	@Test
	public void newPasswordReplacesTheOldOne() throws Exception {
		Replies replies = new Replies();
		RestConnection change = connection(replies, "secret");
		change.PostUserPassword("better");
		assertEquals(1, status(replies.await(change)));

		RestConnection old = connection(new Replies(), "secret");
		old.PostUserPassword("again");
		old.join(10000);
		assertEquals(401, old.GetResponseCode());

		replies = new Replies();
		RestConnection fresh = connection(replies, "better");
		fresh.PostUserPassword("better");
		assertEquals(1, status(replies.await(fresh)));
	}

	@Test
	public void forgotPasswordAndRetryKnowOnlyMembers() throws Exception {
		Replies replies = new Replies();
		RestConnection forgot = connection(replies, "");
		forgot.PostForgotPassword("ann@example.com");
		assertEquals(1, status(replies.await(forgot)));

		replies = new Replies();
		RestConnection retry = connection(replies, "");
		retry.PostRetryMemberRegister("nobody@example.com");
		// 5: invalid arguments
		assertEquals(5, status(replies.await(retry)));
	}
}
