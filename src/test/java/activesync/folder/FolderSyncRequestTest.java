package activesync.folder;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSync;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** FolderSync lists the workgroups that WorkgroupSync stored, and only what changed after its SyncKey. */
@RunWith(RobolectricTestRunner.class)
public class FolderSyncRequestTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
	}

	private Workgroup createGroup(String name) throws Exception {
		Workgroup group = new Workgroup();
		group.szGroupName = name;
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		sync.InsertRecord(group);
		replies.await(sync);
		assertEquals(1, group.m_key.status);
		return group;
	}

	private FolderSyncRequest folderSync(Replies replies, String syncKey) {
		FolderSyncRequest request = new FolderSyncRequest(replies);
		request.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		request.SetSyncKey(syncKey);
		request.PostRequest(request.GetConnectUrl("FolderSync"));
		return request;
	}

	@Test
	public void listsStoredWorkgroupsOnceEach() throws Exception {
		Workgroup choir = createGroup("Choir");

		Replies replies = new Replies();
		FolderSyncRequest all = folderSync(replies, "0");
		replies.await(all);
		assertEquals(1, all.folders.size());
		assertEquals("Choir", all.folders.get(0).displayName);
		assertEquals(choir.m_key.serverId, all.folders.get(0).m_key.serverId);

		Workgroup band = createGroup("Band");
		replies = new Replies();
		FolderSyncRequest since = folderSync(replies, all.GetSyncKey());
		replies.await(since);
		assertEquals(1, since.folders.size());
		assertEquals(band.m_key.serverId, since.folders.get(0).m_key.serverId);
	}
}
