package net.velrirel.framework.controls.tagsedittext;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagsEditTextTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aWordBecomesATagWhenASeparatorFollowsIt() {
        TagsEditText edit = new TagsEditText(context);
        final List<Collection<String>> changes = new ArrayList<Collection<String>>();
        edit.setTagsListener(new TagsEditText.TagsListener() {
            public void onTagsChanged(Collection<String> tags) {
                changes.add(tags);
            }

            public void onEditingFinished() {
            }
        });
        edit.addTag("news");
        edit.append("sport music, dra");

        assertEquals(Arrays.asList("news", "sport", "music"), edit.getTags());
        assertEquals(Arrays.asList("news", "sport", "music"), new ArrayList<String>(changes.get(changes.size() - 1)));

        edit.getText().delete(5, 11);  // drops "sport "
        assertEquals(Arrays.asList("news", "music"), edit.getTags());
    }

    @Test
    public void withSpacesEnabledOnlyACommaEndsATag() {
        TagsEditText edit = new TagsEditText(context);
        edit.setTagsWithSpacesEnabled(true);
        edit.setText("new york, los ang");
        assertEquals(Arrays.asList("new york"), edit.getTags());
    }
}
