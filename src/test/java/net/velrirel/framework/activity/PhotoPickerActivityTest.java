package net.velrirel.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.providers.media.MediaProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.velrirel.framework.controls.ToggleIconTextView;
import net.velrirel.framework.items.GalleryFolderItem;
import net.velrirel.framework.items.GalleryItem;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The picker lists the photos MediaStore knows, by folder on demand, and returns the checked paths in order. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    /** A photo file on external storage, known to MediaStore when scanned, as a device's media scanner adds it. */
    public static File photo(File file, boolean scanned) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (scanned) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return file;
    }

    /** Lets the picker's listing thread post its work and the main looper run it. */
    public static void listed(PhotoPickerActivity picker) throws InterruptedException {
        View progress = picker.findViewById(R.id.progress);
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Folders as "[name]", photos as their path, in grid order. */
    private static List<String> rows(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof GalleryItem ? ((GalleryItem) item).filename : "[" + ((GalleryFolderItem) item).filename + "]");
        }
        return rows;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void listsKnownPhotosByFolderAndReturnsTheCheckedOnes() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File root = Environment.getExternalStorageDirectory();
        File first = photo(new File(root, "DCIM/first.jpg"), true);
        File second = photo(new File(root, "second.jpg"), true);
        photo(new File(root, "unscanned.jpg"), false);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        listed(picker);
        GridView grid = picker.findViewById(R.id.grid_view);
        // all photos, newest first
        assertEquals(Arrays.asList(second.getPath(), first.getPath()), rows(grid));

        // the action bar's toggle shows the storage by folder: folders first, then the known photos
        find(picker.getWindow().getDecorView(), ToggleIconTextView.class).ToggleButton().performClick();
        listed(picker);
        List<String> top = rows(grid);
        assertEquals(second.getPath(), top.get(top.size() - 1));
        for (String row : top.subList(0, top.size() - 1)) assertTrue(row, row.startsWith("["));
        shadowOf(grid).performItemClick(top.indexOf("[DCIM]"));
        listed(picker);
        assertEquals(Arrays.asList("[" + picker.getString(R.string.PARENT_FOLDER_TITLE) + "]", first.getPath()), rows(grid));

        // first is checked here, the parent entry leads back up, second is checked there; the
        // confirm action returns the paths in that order, joined by ';'
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(0);
        listed(picker);
        shadowOf(grid).performItemClick(rows(grid).indexOf(second.getPath()));
        picker.onOptionsItemSelected(new RoboMenuItem(18));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(first.getPath() + ";" + second.getPath(), shadowOf(picker).getResultIntent().getStringExtra("FILES"));
    }

    @Test
    public void releasingAPhotoRenumbersTheLaterOnes() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File root = Environment.getExternalStorageDirectory();
        File a = photo(new File(root, "a.jpg"), true);
        photo(new File(root, "b.jpg"), true);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
        listed(picker);
        GridView grid = picker.findViewById(R.id.grid_view);
        // b (newest, first) is checked as 1, a as 2; releasing b makes a number 1
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(0);
        assertEquals(1, ((GalleryItem) grid.getAdapter().getItem(1)).order);
        assertEquals(0, ((GalleryItem) grid.getAdapter().getItem(0)).order);
        picker.onOptionsItemSelected(new RoboMenuItem(18));
        assertEquals(a.getPath(), shadowOf(picker).getResultIntent().getStringExtra("FILES"));
    }
}
