package app.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.sync.UrlBuilder;
import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** RestStorage: a file sent by FileUploader comes back through UrlBuilder's link and DownloadTask. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	private CommonVariables app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		app = (CommonVariables) RuntimeEnvironment.getApplication();
		TestServer.start(app);
		TestServer.signIn(app, app.m_szRestUrl, "ann@example.com", "secret");
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	private int download(String name, File target) throws Exception {
		Replies replies = new Replies();
		DownloadTask task = new DownloadTask(activity);
		task.setHandler(replies);
		String link = UrlBuilder.getDownloadUrl(name, app, "WithNote", false);
		task.doInBackground(null, link, target.getPath());
		task.onPostExecute(null);
		shadowOf(Looper.getMainLooper()).idle();
		return replies.messages.get(0).arg1;
	}

	@Test
	public void uploadedFileDownloadsBack() throws Exception {
		File dir = Files.createTempDirectory("storage").toFile();
		File picture = new File(dir, "pic.png");
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		Files.write(picture.toPath(), bytes);

		// the link FileMultiTransferProgressControl.getUploadUrl makes
		String upload = String.format("%s/RestStorage/VirtualUpload?%s&class=%s&path=%s", app.getServiceUrl("WithNote", false),
				app.GetAuthParam("WithNote", false), "Inbox", URLEncoder.encode("/Temporary"));
		assertTrue(new FileUploader(activity).Upload(Uri.fromFile(picture), upload));

		File copy = new File(dir, "copy.png");
		// 1: done
		assertEquals(1, download("Temporary/pic.png", copy));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		// 5: HTTP 404
		assertEquals(5, download("Temporary/none.png", new File(dir, "none.png")));
		// 3: the target's folder is missing, so the download cannot be put in place
		assertEquals(3, download("Temporary/pic.png", new File(dir, "missing/copy.png")));
	}
}
