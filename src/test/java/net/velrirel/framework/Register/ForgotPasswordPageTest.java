package net.velrirel.framework.Register;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;
import net.velrirel.story.recorder.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordPageTest {
    private GlobalVelrirel app;

    @Before
    public void setUp() throws Exception {
        app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String url = TestServer.start(app);
        TestServer.register(url, "ann@example.com", "secret1");
        app.GetStorageSetting();
    }

    private String submit(Class<? extends android.app.Activity> page, String email) throws InterruptedException {
        android.app.Activity activity = Robolectric.buildActivity(page, new Intent().putExtra("Nickname", email)).setup().get();
        assertEquals(email, ((EditText) activity.findViewById(R.id.email_editText)).getText().toString());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.submit_button).performClick();
        return Waits.nextDialogMessage(before);
    }

    @Test
    public void forgotPasswordAndResendRegistrationAskTheServerForTheAddress() throws Exception {
        assertEquals(app.getString(R.string.FORGOT_PASSWORD_CONFIRM), submit(ForgotPasswordPage.class, "ann@example.com"));
        assertEquals(app.getString(R.string.REGISTER_MAILSEND_FAILED), submit(ForgotPasswordPage.class, "bob@example.com"));
        assertEquals(app.getString(R.string.REGISTER_MEMBER_RETRY_CONFIRM), submit(RetryMemberRequestPage.class, "ann@example.com"));
    }
}
