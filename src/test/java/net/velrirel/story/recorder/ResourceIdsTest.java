package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.transfer.ViewIds;
import net.velrirel.framework.withnote.ConstantIds;
import net.velrirel.framework.withnote.MenuIds;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The numbers the code holds name the same resources that aapt packaged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {
    @Test
    public void numberTablesMatchThePackagedResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, StringResources.app_name);
        assertEquals("Story Recorder", context.getString(StringResources.app_name));
        assertEquals("app_name", context.getResources().getResourceEntryName(StringResources.app_name));
        assertEquals("wrap_content", context.getResources().getResourceEntryName(WithNoteResourceIds.wrap_content));
        assertEquals("Redo", context.getResources().getResourceEntryName(ViewIds.Redo));
        assertEquals("emailtype", context.getResources().getResourceEntryName(ConstantIds.emailtype));
        assertEquals("eboard_menu", context.getResources().getResourceEntryName(MenuIds.eboard_menu));
        assertEquals("drawable", context.getResources().getResourceTypeName(2131231023));
        assertEquals("TODO_CREATE_TITLE", context.getResources().getResourceEntryName(StringResources.TODO_CREATE_TITLE));
    }
}
