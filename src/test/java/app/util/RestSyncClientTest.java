package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import app.service.contact.FolderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestSyncClientTest {

	@Test
	public void folderIdsCarryTheTypeInHexBothWays() {
		RestSyncClient client = new RestSyncClient();
		FolderKey key = RestSyncClient.GetFolderKey(client.GetFolderId(26, "A7"));
		assertEquals("A7", key.serverId);
		assertEquals(26, key.type);

		key = RestSyncClient.GetFolderKey(RestSyncClient.GetConferenceId(12, 42L));
		assertEquals("42", key.serverId);
		assertEquals(12, key.type);

		assertEquals(FolderType.NONE.ordinal(), RestSyncClient.GetFolderKey("7:x").type);
		assertEquals(FolderType.UNKNOWN_FOLDER.ordinal(), RestSyncClient.GetFolderKey("7").type);
	}

	@Test
	public void answeredRecordsTakeTheirIdsAndLeaveTheQueue() {
		RestSyncClient client = new RestSyncClient(new Handler(Looper.getMainLooper()));
		SyncRecord created = new SyncRecord();
		created.m_key.parentId = "C1";
		SyncRecord unanswered = new SyncRecord();
		unanswered.m_key.parentId = "C2";
		client.addRequestRecord(unanswered, SyncAction.SYNC_CREATE);
		client.addRequestRecord(created, SyncAction.SYNC_CREATE);

		client.ResponseReader("<Sync><Collections><Collection><SyncKey>{k12}7</SyncKey><CollectionId>5</CollectionId>"
				+ "<Status>1</Status><Commands><Add><ClientId>C1</ClientId><ServerId>99:3</ServerId><Status>1</Status>"
				+ "</Add></Commands></Collection></Collections></Sync>", RequestType.RESPONSE_STATUS);

		assertEquals("99:3", created.m_key.serverId);
		assertEquals(1, created.m_key.status);
		assertEquals(1, client.GetRequestArray().size());
		assertTrue(client.GetRequestArray().get(0) == unanswered);
		assertEquals("k12", client.GetSyncKey());
		assertEquals("5", client.GetCollectionId());
	}
}
