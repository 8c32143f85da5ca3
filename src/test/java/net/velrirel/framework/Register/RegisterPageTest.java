package net.velrirel.framework.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class RegisterPageTest {

    @Test
    public void aNewMemberRegistersAfterAgreeingToTheTerms() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String url = TestServer.start(app);
        app.GetStorageSetting();

        RegisterPage page = Robolectric.buildActivity(RegisterPage.class).setup().get();
        ((TitleTextEdit) page.findViewById(R.id.fullname_edit)).setText("Ann Lee");
        ((TitleTextEdit) page.findViewById(R.id.nick_edit)).setText("ann@example.com");
        ((TitleTextEdit) page.findViewById(R.id.password_edit)).setText("secret1");
        ((TitleTextEdit) page.findViewById(R.id.confirm_edit)).setText("secret1");
        page.findViewById(R.id.register_button).performClick();

        Intent toTerms = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MemberServiceCondition.class.getName(), toTerms.getComponent().getClassName());
        MemberServiceCondition terms = Robolectric.buildActivity(MemberServiceCondition.class, toTerms).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.textcontext)).getText().toString().startsWith("Terms of service"));
        assertTrue(!terms.findViewById(R.id.register_button).isEnabled());

        terms.findViewById(R.id.confirm_checkbox).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        terms.findViewById(R.id.register_button).performClick();
        assertEquals(app.getString(R.string.REGISTER_MEMBER_CONFIRM), Waits.nextDialogMessage(before));
        assertEquals(11, TestServer.register(url, "ann@example.com", "secret1").status);
        assertEquals("ann@example.com", app.getSharedPreferences("Story.Recorder", 0).getString("Nick", null));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        shadowOf(page).receiveResult(toTerms, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }
}
