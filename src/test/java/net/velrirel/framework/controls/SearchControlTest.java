package net.velrirel.framework.controls;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchControlTest {

    @Test
    public void typedTextGoesToTheHandlerButClearIsSilent() {
        final List<Object> queries = new ArrayList<Object>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                queries.add(msg.what + ":" + msg.obj);
            }
        };
        SearchControl search = new SearchControl(RuntimeEnvironment.getApplication());
        search.setHandler(handler, 5, 0, 0);

        ((EditText) search.findViewById(R.id.search_edit)).setText("ann");
        search.Clear();
        search.findViewById(R.id.search_clear).performClick();
        ShadowLooper.idleMainLooper();

        // the clear button sends the empty query (the whole list back); Clear() sends nothing
        assertEquals(2, queries.size());
        assertEquals("5:ann", queries.get(0));
        assertEquals("5:", queries.get(1));
    }
}
