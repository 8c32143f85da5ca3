package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.util.CustomBase64;
import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aStoredAccountLogsInOnlineAndThenOfflineFromTheSavedReply() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String url = TestServer.start(app);
        TestServer.register(url, "ann@example.com", "secret1");
        SharedPreferences prefs = app.getSharedPreferences("Story.Recorder", 0);
        prefs.edit().putString("Nick", "ann@example.com").putString("Password", new CustomBase64().encode("secret1"))
                .putBoolean("AutoLogin", true).commit();

        SkipLoginActivity gate = Robolectric.buildActivity(SkipLoginActivity.class).setup().get();
        Waits.until(() -> app.IsOnline());
        StartTest.next(gate, AsyncSplashActivity.class);
        assertEquals("ann@example.com", app.getAuthRecord().host);
        File saved = new File(GlobalVelrirel.getStorageFilename("ann@example.com.dat"));
        assertTrue(saved.exists());
        assertTrue(prefs.getLong("MemberID", 0) > 0);

        // the server is gone: the saved reply logs the member in
        prefs.edit().putString("RestUrl", "http://127.0.0.1:9").commit();
        app.setAuthRecord(null, false);
        gate = Robolectric.buildActivity(SkipLoginActivity.class).setup().get();
        Waits.until(() -> app.IsOnline());
        assertEquals("ann@example.com", app.getAuthRecord().host);
        assertEquals(CommonVariables.m_szNickName, "ann@example.com");
    }

    @Test
    public void theSecondLoginScreenGoesOnWithoutAnAccountAndItsHomeOpensSettings() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        TestServer.start(app);
        app.SetStorageEditLong("AsyncNavigate", 1);
        app.SetStorageEditLong("SyncDate", 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StartTest.next(login, StoryRecorderMainActivity.class);
        assertTrue(!app.IsOnline());

        CommonVariables.IsApplicationLoaded = true;
        WithnoteSimpleActivity home = Robolectric.buildActivity(WithnoteSimpleActivity.class).setup().get();
        home.findViewById(R.id.button_settings).performClick();
        assertEquals(net.velrirel.framework.Setup.SettingsPage.class.getName(),
                org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNicknameSavedInTheLoginSettingsIsTheOneTheNextStartLoads() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.SetStorageEditString("Nick", "ann@example.com");
        app.GetStorageSetting();
        net.velrirel.framework.Setup.LoginPage page = Robolectric.buildActivity(net.velrirel.framework.Setup.LoginPage.class).setup().get();
        ((android.widget.CheckBox) page.findViewById(R.id.nick_checkbox)).setChecked(true);
        ((android.widget.EditText) page.findViewById(R.id.nick_edit)).setText("bob@example.com");
        org.robolectric.Shadows.shadowOf(page).clickMenuItem(R.id.save);

        CommonVariables.m_szNickName = null;
        app.GetStorageSetting();
        assertEquals("bob@example.com", CommonVariables.m_szNickName);
    }
}
