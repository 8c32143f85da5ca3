package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import restsyncware.TestServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void aFirstStartGoesThroughTheGateAndThePermissionsToTheHomeScreen() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        TestServer.start(app);
        CommonVariables.IsApplicationLoaded = false;

        StoryRecorderMainActivity launcher = Robolectric.buildActivity(StoryRecorderMainActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        SkipLoginActivity gate = next(launcher, SkipLoginActivity.class);
        AsyncSplashActivity splash = next(gate, AsyncSplashActivity.class);
        assertFalse(app.IsOnline());
        assertTrue(gate.isFinishing());

        splash.findViewById(R.id.retry_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(app.m_dtAsyncNavigate.getTime() > 0);

        StoryRecorderMainActivity home = next(splash, StoryRecorderMainActivity.class);
        assertFalse(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_mynote).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_video).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.item_upload).getVisibility());
        assertTrue(new java.io.File(GlobalVelrirel.getStorageFilename("Drawing")).isDirectory());

        home.findViewById(R.id.button_information).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartsSkipThePermissionScreen() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        TestServer.start(app);
        app.SetStorageEditLong("AsyncNavigate", 1);
        CommonVariables.IsApplicationLoaded = false;

        StoryRecorderMainActivity launcher = Robolectric.buildActivity(StoryRecorderMainActivity.class).setup().get();
        SkipLoginActivity gate = next(launcher, SkipLoginActivity.class);
        assertFalse(next(gate, StoryRecorderMainActivity.class).isFinishing());
    }

    @Test
    public void leavingTheGateWhileItWaitsOpensNoFurtherScreen() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        TestServer.start(app);

        ActivityController<SkipLoginActivity> gate = Robolectric.buildActivity(SkipLoginActivity.class).setup();
        gate.get().finish();
        gate.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(gate.get()).getNextStartedActivity());
    }
}
