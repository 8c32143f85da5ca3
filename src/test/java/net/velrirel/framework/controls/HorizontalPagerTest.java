package net.velrirel.framework.controls;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HorizontalPagerTest {

    @Test
    public void pageChangesReportNewAndOldPage() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> changes = new ArrayList<String>();
        HorizontalPager pager = new HorizontalPager(context);
        pager.setPageChangeCallback(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                changes.add(msg.what + ":" + msg.arg1 + "<-" + msg.arg2);
            }
        });
        View last = new View(context);
        pager.addView(new View(context));
        pager.addView(new View(context));
        pager.addView(last);
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 100);

        pager.setCurrentScreen(2, false);
        assertEquals(600, pager.getScrollX());
        pager.setCurrentScreen(9, false);
        pager.removeView(last);
        ShadowLooper.idleMainLooper();

        // a page past the end is the last page; removing the page shown moves to the new last one
        assertEquals("[0:2<-0, 0:2<-2, 0:1<-2]", changes.toString());
        assertEquals(300, pager.getScrollX());
    }
}
