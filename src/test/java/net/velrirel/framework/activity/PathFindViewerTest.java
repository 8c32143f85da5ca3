package net.velrirel.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.velrirel.framework.items.SubtitleItem;
import net.velrirel.framework.items.TextItem;
import net.velrirel.story.recorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PathFindViewer walks the external storage, shows only files with the asked extension, and returns the picked file. */
@RunWith(RobolectricTestRunner.class)
public class PathFindViewerTest {

	private static int rowOf(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(((TextItem) adapter.getItem(i)).text))
				return i;
		return -1;
	}

	@Test
	public void picksAFileInASubfolder() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		docs.mkdirs();
		File note = new File(docs, "note.txt");
		note.createNewFile();
		new File(docs, "song.mp3").createNewFile();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PathFindViewer.class).putExtra("Extention", "txt");
		PathFindViewer viewer = Robolectric.buildActivity(PathFindViewer.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView list = viewer.findViewById(R.id.list);
		shadowOf(list).performItemClick(rowOf(list.getAdapter(), "Docs"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertEquals(0, rowOf(list.getAdapter(), ".."));
		assertEquals(-1, rowOf(list.getAdapter(), "song.mp3"));
		assertEquals(new SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault()).format(new Date(note.lastModified())),
				((SubtitleItem) list.getAdapter().getItem(rowOf(list.getAdapter(), "note.txt"))).subtitle);
		shadowOf(list).performItemClick(rowOf(list.getAdapter(), "note.txt"));
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(note.getAbsolutePath(), shadowOf(viewer).getResultIntent().getData().getPath());
	}
}
