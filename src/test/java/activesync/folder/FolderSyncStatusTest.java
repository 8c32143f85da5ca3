package activesync.folder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.RequestType;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/** A refused FolderSync (no folder request pending) still reaches the screen as a record. */
public class FolderSyncStatusTest {

	@Test
	public void refusedHierarchyIsReportedAsARecord() {
		final List<Message> got = new ArrayList<>();
		FolderSyncRequest request = new FolderSyncRequest(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) got.add(Message.obtain(msg));
			}
		});
		request.ResponseReader("<FolderSync><Status>3</Status></FolderSync>", RequestType.RESPONSE_RECORDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, got.size());
		assertEquals(3, ((SyncRecord) got.get(0).obj).m_key.status);
		assertEquals(0, request.folders.size());
	}
}
