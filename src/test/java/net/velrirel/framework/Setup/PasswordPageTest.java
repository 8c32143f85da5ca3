package net.velrirel.framework.Setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;
import net.velrirel.story.recorder.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;

/** Settings, password: the current password is checked against the stored one before the server changes it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPageTest {

    private static int login(GlobalVelrirel app, Activity screen, String password) throws InterruptedException {
        restsyncware.TestServer.Replies replies = new restsyncware.TestServer.Replies();
        LoginDialog dialog = app.showLoginDialog(screen, replies);
        ((EditText) dialog.findViewById(R.id.nick_edit)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        ViewGroup content = dialog.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        Waits.until(() -> !replies.messages.isEmpty());
        return replies.messages.get(0).what;
    }

    private static String change(GlobalVelrirel app, String current, String next) throws InterruptedException {
        PasswordPage page = Robolectric.buildActivity(PasswordPage.class).setup().get();
        ((EditText) page.findViewById(R.id.velrirel_password_edit_control)).setText(current);
        ((TitleTextEdit) page.findViewById(R.id.change_edit)).setText(next);
        ((TitleTextEdit) page.findViewById(R.id.confirm_edit)).setText(next);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(page).clickMenuItem(R.id.save);
        return Waits.nextDialogMessage(before);
    }

    @Test
    public void theServerTakesTheNewPasswordOnlyAfterTheCurrentOneIsGiven() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String url = TestServer.start(app);
        TestServer.register(url, "ann@example.com", "secret1");
        app.GetStorageSetting();
        app.prepareStorage();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(1, login(app, screen, "secret1"));

        assertEquals(app.getString(R.string.MSG_CURRENT_PASSWORD_FAILED), change(app, "wrong1", "secret2"));
        assertEquals(app.getString(R.string.MSG_PASSWORD_CHANGED), change(app, "secret1", "secret2"));

        app.setAuthRecord(null, false);
        assertEquals(2, login(app, screen, "secret1"));
        assertEquals(1, login(app, screen, "secret2"));
    }
}
