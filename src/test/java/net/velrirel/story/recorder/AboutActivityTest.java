package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import net.velrirel.main.GlobalVelrirel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsThePageOfTheLanguageOrEnglish() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalVelrirel);

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        AboutActivity about;
        try {
            about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        } finally {
            Locale.setDefault(locale);
        }
        WebView web = about.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/about_story_recorder.en.htm", url);
        try (InputStream page = about.getAssets().open("about_story_recorder.en.htm")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Story Recorder"));
        }
    }
}
