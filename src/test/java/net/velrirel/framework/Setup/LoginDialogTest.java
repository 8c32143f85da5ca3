package net.velrirel.framework.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.EditText;

import app.auth.AuthRecord;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;
import net.velrirel.story.recorder.Waits;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;

/** The login form: a wrong password logs nobody in and leaves no saved reply; the right one does both. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private static void login(LoginDialog dialog, String nick, String password) {
        ((EditText) dialog.findViewById(R.id.nick_edit)).setText(nick);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        ViewGroup content = dialog.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void onlyTheRightPasswordLogsInAndKeepsTheServerReply() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String url = TestServer.start(app);
        TestServer.register(url, "ann@example.com", "secret1");
        app.GetStorageSetting();
        app.prepareStorage();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TestServer.Replies replies = new TestServer.Replies();
        LoginDialog dialog = app.showLoginDialog(screen, replies);
        File saved = new File(GlobalVelrirel.getStorageFilename("ann@example.com.dat"));

        login(dialog, "ann@example.com", "wrong1");
        Waits.until(() -> !replies.messages.isEmpty());
        Message failed = replies.messages.remove(0);
        assertEquals(2, failed.what);
        assertFalse(app.IsOnline());
        assertFalse(saved.exists());

        login(dialog, "ann@example.com", "secret1");
        Waits.until(() -> !replies.messages.isEmpty());
        assertEquals(1, replies.messages.get(0).what);
        assertEquals("ann@example.com", ((AuthRecord) replies.messages.get(0).obj).host);
        assertTrue(app.IsOnline());
        assertTrue(saved.exists());
        assertFalse(dialog.isShowing());
    }
}
