package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.folder.FolderSyncRequest;
import app.service.contact.FolderType;
import app.sync.contacts.AddressBookAdapter;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSync;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** CopyItems puts a member into a workgroup: their FolderSync lists it, its address book lists them. */
@RunWith(RobolectricTestRunner.class)
public class MoveItemsSyncTest {

	private String url;
	private String bob;
	private String group;

	@Before
	public void setUp() throws Exception {
		url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
		bob = TestServer.register(url, "bob@example.com", "secret").serverId;
		Workgroup choir = new Workgroup();
		choir.szGroupName = "Choir";
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		sync.InsertRecord(choir);
		replies.await(sync);
		group = choir.m_key.serverId;
	}

	/** Copies each id into the group as MembersManager does; returns the statuses reported. */
	private int[] copy(String... ids) throws Exception {
		Replies replies = new Replies();
		MoveItemsSync move = new MoveItemsSync(replies);
		move.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		for (String id : ids) {
			MoveRecord record = new MoveRecord();
			record.m_key.serverId = id;
			record.srcFolderId = move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), "0");
			record.dstFolderId = move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), group);
			move.addMove(record);
		}
		move.RequestRecord(move.GetConnectUrl("CopyItems"), "POST", move.toXml(), SyncAction.SYNC_COPY);
		replies.await(move);
		int[] statuses = new int[ids.length];
		for (int i = 0; i < ids.length; i++) statuses[i] = replies.<SyncRecord>records().get(i).m_key.status;
		return statuses;
	}

	private int bobsFolders() throws Exception {
		Replies replies = new Replies();
		FolderSyncRequest request = new FolderSyncRequest(replies);
		request.SetConnectPoint(url, null, "bob@example.com", "secret", "Workgroup");
		request.PostRequest(request.GetConnectUrl("FolderSync"));
		replies.await(request);
		return request.folders.size();
	}

	@Test
	public void copiedMemberSeesTheWorkgroup() throws Exception {
		assertEquals(0, bobsFolders());
		assertEquals(1, copy(bob)[0]);
		assertEquals(1, bobsFolders());
	}

	@Test
	public void workgroupMembersAreListedAndRemoved() throws Exception {
		copy(bob);
		// MembersManager lists a workgroup's members through the address book
		String members = new MoveItemsSync(null).GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), group);
		Replies replies = new Replies();
		AddressBookAdapter book = new AddressBookAdapter(replies);
		book.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		book.SetCollectionId(members);
		book.PostSearch(book.GetConnectUrl("Search"), 0, null, true);
		List<Contact> listed = replies.await(book).records();
		assertEquals(2, listed.size());
		assertEquals("bob@example.com", listed.get(1).m_key.serverId); // members are listed by their account id

		// and removes one as MemberUnregister does
		replies = new Replies();
		ContactsSyncer remove = new ContactsSyncer(replies);
		remove.SetConnectPoint(url, null, "ann@example.com", "secret", "Workgroup");
		remove.SetCollectionId(members);
		remove.SetClassString("Members");
		remove.DeleteRecord(listed.get(1));
		replies.await(remove);
		assertEquals(1, listed.get(1).m_key.status);
		assertEquals(0, bobsFolders());
	}
}
