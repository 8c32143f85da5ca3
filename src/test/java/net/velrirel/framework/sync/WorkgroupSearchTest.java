package net.velrirel.framework.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** Workgroups stored by WorkgroupSync are found by WorkgroupSearch, whole or by name. */
@RunWith(RobolectricTestRunner.class)
public class WorkgroupSearchTest {

	private String url;
	private final List<String> ids = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
		for (String name : new String[] { "Choir", "Band" }) {
			Workgroup group = new Workgroup();
			group.szGroupName = name;
			group.szNote = name + " practice";
			Replies replies = new Replies();
			WorkgroupSync sync = new WorkgroupSync(replies);
			sync.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
			sync.InsertRecord(group);
			replies.await(sync);
			ids.add(group.m_key.serverId);
		}
	}

	private List<Workgroup> search(String query) throws Exception {
		Replies replies = new Replies();
		WorkgroupSearch search = new WorkgroupSearch(replies);
		search.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		if (query == null) search.PostSearch(search.GetConnectUrl("Search"), 0, "", false);
		else search.PostSearch(search.GetConnectUrl("Search"), 0, 0, 0, 0, 0, query, 0, false);
		return replies.await(search).records();
	}

	@Test
	public void findsStoredWorkgroups() throws Exception {
		List<Workgroup> all = search(null);
		assertEquals(2, all.size());
		assertEquals(ids.get(0), all.get(0).m_key.serverId);
		assertEquals("Choir", all.get(0).szGroupName);
		assertEquals("Choir practice", all.get(0).szNote);

		List<Workgroup> band = search("band");
		assertEquals(1, band.size());
		assertEquals(ids.get(1), band.get(0).m_key.serverId);
	}
}
