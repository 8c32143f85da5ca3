package app.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;

@RunWith(RobolectricTestRunner.class)
public class NickImageLoaderTest {

	/** With no server URL set, a member photo's download fails like any other: the listener hears of it. */
	@Test
	public void photoWithoutServerUrlIsReportedAsAFailedLoad() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String url = UrlBuilder.getPhotoUrl("7", 1, false, context);
		String key = context.getCacheDir() + "/Photo/7";
		LoadRequest request = new LoadRequest(url, key, 1, new ImageView(context), context, R.drawable.user, true);
		NickImageLoader loader = new NickImageLoader(request, false);
		List<Integer> failures = new ArrayList<>();
		loader.setListener(new ItemCallback() {
			@Override public void selectView(View view) {}
			@Override public void selectView(View view, int status) { failures.add(status); }
			@Override public void setChecked(CellTemplate item, boolean checked) {}
			@Override public boolean IsLastItem(CellTemplate item) { return false; }
		});

		loader.loadNickImage(request.key, request.index, request.url);
		for (int i = 0; i < 100 && failures.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(failures.size() == 1);
	}

	/** A row's loader asked for a second picture while the first still downloads keeps each under its own name. */
	@Test
	public void eachDownloadIsSavedUnderItsOwnPath() throws Exception {
		CommonVariables app = (CommonVariables) RuntimeEnvironment.getApplication();
		TestServer.start(app);
		TestServer.signIn(app, app.m_szRestUrl, "ann@example.com", "secret");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String upload = String.format("%s/RestStorage/VirtualUpload?%s&class=%s&path=%s", app.getServiceUrl("WithNote", false),
				app.GetAuthParam("WithNote", false), "Inbox", URLEncoder.encode("/Temporary"));
		File dir = Files.createTempDirectory("rows").toFile();
		byte[][] pictures = { { 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 } };
		for (int i = 0; i < 2; i++) {
			File picture = new File(dir, "up" + i + ".png");
			Files.write(picture.toPath(), pictures[i]);
			assertTrue(new FileUploader(activity).Upload(Uri.fromFile(picture), upload));
		}

		BitmapLoader loader = new BitmapLoader(new ImageView(app), false);
		File first = new File(dir, "first.png"), second = new File(dir, "second.png");
		loader.loadImage(UrlBuilder.getDownloadUrl("Temporary/up0.png", app, "WithNote", false), first.getPath());
		loader.loadImage(UrlBuilder.getDownloadUrl("Temporary/up1.png", app, "WithNote", false), second.getPath());
		for (int i = 0; i < 100 && !(first.exists() && second.exists()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(first.exists());
		assertArrayEquals(pictures[0], Files.readAllBytes(first.toPath()));
		assertArrayEquals(pictures[1], Files.readAllBytes(second.toPath()));
	}
}
