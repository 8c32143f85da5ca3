package net.velrirel.framework.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import app.file.CellTemplate;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.TextItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionListAdapterTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private SectionListAdapter contacts(String... names) {
        SectionListAdapter adapter = new SectionListAdapter(context, new ArrayList<CellTemplate>(), "ABC#", false);
        for (String name : names)
            adapter.addItem(new TextItem(name), adapter.getSection(name, false));
        return adapter;
    }

    private String row(SectionListAdapter adapter, int position) {
        CellTemplate item = (CellTemplate) adapter.getItem(position);
        return (item instanceof SeparatorItem ? "=" : "") + ((TextItem) item).text;
    }

    @Test
    public void itemsGoUnderTheirLetterWithOneSeparatorEach() {
        SectionListAdapter adapter = contacts("carol", "Anna", "bob", "alex", "7even");

        String[] rows = new String[adapter.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = row(adapter, i);
        assertArrayEquals(new String[]{"=A", "Anna", "alex", "=B", "bob", "=C", "carol", "=#", "7even"}, rows);
        assertEquals(3, adapter.getPositionForSection(1));
        assertArrayEquals(new Object[]{"A", "B", "C", "#"}, adapter.getSections());
    }

    @Test
    public void sectionForPositionCountsEachSeparatorInItsOwnSection() {
        SectionListAdapter adapter = contacts("Anna", "bob", "carol");
        // rows: =A Anna =B bob =C carol
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(1, adapter.getSectionForPosition(2));
        assertEquals(2, adapter.getSectionForPosition(5));
        assertEquals(-1, adapter.getSectionForPosition(6));
    }

    @Test
    public void removingTheLastItemOfASectionDropsItsSeparator() {
        SectionListAdapter adapter = contacts("Anna", "bob", "carol");
        adapter.removeItem(3);
        assertEquals(4, adapter.getCount());
        assertEquals("=C", row(adapter, 2));
        // positions stay right after the removal
        adapter.addItem(new TextItem("Bea"), adapter.getSection("Bea", false));
        assertEquals("=B", row(adapter, 2));
        assertEquals("Bea", row(adapter, 3));
    }

    @Test
    public void newMembersGoToTheUserSectionFirst() {
        SectionListAdapter adapter = new SectionListAdapter(context, new ArrayList<CellTemplate>(), "AB#", "New", true);
        adapter.addItem(new TextItem("bob"), adapter.getSection("bob", false));
        adapter.addItem(new TextItem("zed"), adapter.getSection("zed", true));
        assertEquals("=New", row(adapter, 0));
        assertEquals("zed", row(adapter, 1));
        assertEquals("=B", row(adapter, 2));
    }

    @Test
    public void indexBarScrollsTheListToTheTouchedLetter() {
        SectionListAdapter adapter = contacts("Anna", "bob", "carol");
        final int[] selected = {-1};
        ListView list = new ListView(context) {
            @Override
            public void setSelection(int position) {
                selected[0] = position;
            }
        };
        list.setAdapter(adapter);
        IndexBar bar = new IndexBar(context);
        bar.setIndex("ABC#");
        bar.setListView(list);
        bar.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 30, 500);

        // 5 cells of 100 px: y 250 is the third letter, C, whose separator is row 4
        assertTrue(bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 250, 0)));
        assertEquals(4, selected[0]);
    }
}
