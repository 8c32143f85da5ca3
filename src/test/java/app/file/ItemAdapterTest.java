package app.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.io.File;
import java.util.Date;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.eboard.items.DrawingItemData;
import net.velrirel.framework.items.ProgressItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.TextItem;
import net.velrirel.framework.itemview.ProgressItemView;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void separatorRowsAreDisabledAndTypedApart() {
        ItemAdapter adapter = new ItemAdapter(context);
        adapter.add(new SeparatorItem("A"));
        adapter.add(new TextItem("Anna"));
        adapter.add(new TextItem("Alex"));

        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
        assertEquals(adapter.getItemViewType(1), adapter.getItemViewType(2));
    }

    @Test
    public void loadMoreAsksOnceAndShowsTheProgressRowUntilDismissed() {
        final ItemAdapter adapter = new ItemAdapter(context);
        adapter.add(new TextItem("one"));
        final int[] asked = {0};
        adapter.setLoadMoreListener(new ItemAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked[0]++;
                adapter.setProgress(new ProgressItem());
            }
        });

        adapter.showLoading();
        adapter.showLoading();
        ShadowLooper.idleMainLooper();
        assertEquals(1, asked[0]);
        assertTrue(adapter.getMoreLoding());
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getView(1, null, null) instanceof ProgressItemView);

        // a row arrives ahead of the loading row, then the loading row goes
        adapter.insert(new TextItem("zero"), 0);
        adapter.dismissLoading();
        adapter.setMore(true);
        assertEquals(2, adapter.getCount());
        assertEquals("one", ((TextItem) adapter.getItem(1)).text);
        assertFalse(adapter.getMoreLoding());

        adapter.showLoading();
        ShadowLooper.idleMainLooper();
        assertEquals(2, asked[0]);
    }

    @Test
    public void drawingRowTakesTheThumbnailWidthAndHeight() {
        File dir = context.getCacheDir();
        DrawingFile file = new DrawingFile(dir.getPath(), context);
        PageDraw page = new PageDraw();
        page.width = 300;
        page.height = 400;
        file.addPage(page);
        file.save(new File(dir, "sketch.pad").getPath(), 0, 0);

        ItemAdapter adapter = new ItemAdapter(context);
        adapter.add(new DrawingItemData("Sketch", "sketch", dir.getPath(), dir.getPath(), new Date(), 300, 400, R.drawable.default_thumbnail, 0));
        View row = adapter.getView(0, null, null);
        assertEquals(400, row.findViewById(R.id.draw_image).getLayoutParams().height);
    }
}
