package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activesync.contacts.Contact;
import activesync.settings.PushDeviceData;
import activesync.settings.PushDeviceSettings;
import activesync.settings.RestConnection;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Registration, then login: Authentication/Get answers with what the account calls stored. */
@RunWith(RobolectricTestRunner.class)
public class AuthSyncClientTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
	}

	private AuthSyncClient login(Replies replies, String password) {
		AuthSyncClient auth = new AuthSyncClient(replies);
		auth.SetConnectPoint(url, null, "ann@example.com", password, null, null, "Service", "WithNote");
		auth.postAuthentication();
		return auth;
	}

	private AuthRecord login() throws Exception {
		Replies replies = new Replies();
		return replies.await(login(replies, "secret")).<AuthRecord>records().get(0);
	}

	@Test
	public void loginAnswersWithTheRegisteredMember() throws Exception {
		Contact ann = TestServer.register(url, "ann@example.com", "Ann", "Lee");
		assertEquals(1, ann.m_key.status);

		AuthRecord record = login();
		assertEquals(1, record.m_key.status);
		assertEquals("Ann Lee", record.accountName);
		assertEquals(Long.parseLong(ann.m_key.serverId), record.memberId);
		assertEquals(AssignStatus.ASSIGN.ordinal(), record.assign);
		assertEquals(4, record.services.size());
		assertEquals("WithNote", record.services.get(0).serviceName);
		assertEquals(url, record.services.get(0).restUrl);
		assertFalse(record.driverToken.isEmpty());

		// the tokens alone sign in, as the services use them
		Replies replies = new Replies();
		AuthSyncClient tokens = new AuthSyncClient(replies);
		tokens.SetConnectService(url, null, "ann@example.com", null, record.driverToken, record.licenceToken, "WithNote");
		tokens.postAuthentication();
		assertEquals(record.memberId, replies.await(tokens).<AuthRecord>records().get(0).memberId);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		TestServer.register(url, "ann@example.com", "Ann", "Lee");
		Replies replies = new Replies();
		AuthSyncClient auth = login(replies, "guess");
		replies.await(auth);
		assertEquals(401, auth.GetResponseCode());
		assertTrue(replies.records().isEmpty());
	}

	@Test
	public void assignAndPushDeviceShowAtNextLogin() throws Exception {
		TestServer.register(url, "ann@example.com", "Ann", "Lee");
		Replies replies = new Replies();
		RestConnection assign = new RestConnection(replies);
		assign.SetConnectPoint(url, null, "ann@example.com", "secret", "Member");
		assign.PostMemberAssign("ann@example.com", AssignStatus.PROHIBIT);
		replies.await(assign);

		PushDeviceData device = new PushDeviceData();
		device.deviceId = "device-token";
		device.setType = 1;
		device.pushNotification = true;
		replies = new Replies();
		PushDeviceSettings push = new PushDeviceSettings(replies);
		push.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
		push.postPushDevice(device);
		replies.await(push);

		AuthRecord record = login();
		assertEquals(AssignStatus.PROHIBIT.ordinal(), record.assign);
		assertEquals("device-token", record.pushToken);
		assertEquals(1, record.services.get(0).pushStatus);
	}
}
