package net.velrirel.framework.dragndrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private DragSortListView list;
    private ArrayAdapter<String> adapter;
    private final int[] dropped = {-1, -1};

    @Before
    public void setUp() {
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b", "c", "d")));
        list = new DragSortListView(context);
        list.setAdapter(adapter);
        list.setDividerHeight(0);
        list.setDropListener(new DragSortListView.DropListener() {
            public void drop(int from, int to) {
                dropped[0] = from;
                dropped[1] = to;
                String item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 1000);
    }

    private void touch(int action, float y) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void aRowDroppedWhereItWasDropsNothing() {
        int rowHeight = list.getChildAt(0).getHeight();
        touch(MotionEvent.ACTION_DOWN, rowHeight * 1.5f);
        assertTrue(list.startDrag(1, 0, rowHeight / 2));
        touch(MotionEvent.ACTION_UP, rowHeight * 1.6f);
        assertEquals(-1, dropped[0]);
    }

    @Test
    public void noDragWhenDisabledOrNobodyListens() {
        list.setDragEnabled(false);
        assertFalse(list.startDrag(0, 0, 0));
        list.setDragEnabled(true);
        list.setDropListener(null);
        assertFalse(list.startDrag(0, 0, 0));
    }

    @Test
    public void removeItemGoesThroughTheRemoveListener() {
        final int[] removed = {-1};
        list.setRemoveListener(new DragSortListView.RemoveListener() {
            public void remove(int which) {
                removed[0] = which;
            }
        });
        list.removeItem(7);
        assertEquals(-1, removed[0]);
        list.removeItem(3);
        assertEquals(3, removed[0]);
    }
}
