package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.file.BasicCredentials;
import app.util.Base64Codec;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** RestStorage: a file ChunkedUploadTask stores comes back through FileDownloadTask under the name the server gave. */
@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {

	@Test
	public void uploadedFileDownloadsBackByItsContentId() throws Exception {
		String url = TestServer.start(RuntimeEnvironment.getApplication());
		TestServer.register(url, "ann@example.com", "secret");
		String auth = "Basic=" + new BasicCredentials().encode("ann@example.com", "secret");
		File dir = Files.createTempDirectory("transfer").toFile();
		File note = new File(dir, "note.pad");
		byte[] bytes = { 1, 2, 3, (byte) 0xff, '\r', '\n', '-', '-' };
		Files.write(note.toPath(), bytes);

		Replies uploaded = new Replies();
		ChunkedUploadTask upload = new ChunkedUploadTask(Robolectric.buildActivity(Activity.class).get());
		upload.setHandler(uploaded);
		upload.onPostExecute(upload.doInBackground(note.getPath(), String.format(
				"%s/RestStorage/VirtualUpload?%s&class=Default&path=%s", url, auth, URLEncoder.encode("/Temporary")), "/Temporary"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, uploaded.messages.get(0).arg1);
		assertEquals("note.pad", upload.getSyncEntry().fileName);

		Replies downloaded = new Replies();
		File work = new File(dir, "work.dat");
		File copy = new File(dir, "Inbox/note.pad");
		FileDownloadTask download = new FileDownloadTask(work, downloaded);
		String done = download.doInBackground(String.format("%s/RestStorage/VirtualDownload?filename=%s&%s", url,
				Base64Codec.encode(upload.getSyncEntry().contentId.getBytes()), auth), copy.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		download.onPostExecute(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, downloaded.messages.get(downloaded.messages.size() - 1).what);
		assertEquals(100, downloaded.messages.get(downloaded.messages.size() - 1).arg1);
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

		downloaded.messages.clear();
		download = new FileDownloadTask(work, downloaded);
		download.onPostExecute(download.doInBackground(String.format("%s/RestStorage/VirtualDownload?filename=%s&%s", url,
				Base64Codec.encode("Temporary/none.pad".getBytes()), auth), copy.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, downloaded.messages.get(0).what);
		assertEquals(404, downloaded.messages.get(0).arg1);
	}
}
