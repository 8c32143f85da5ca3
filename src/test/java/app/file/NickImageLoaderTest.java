package app.file;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
