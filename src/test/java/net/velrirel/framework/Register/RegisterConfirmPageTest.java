package net.velrirel.framework.Register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A Google or Facebook sign-in only fills the register form; it registers nobody. */
@RunWith(RobolectricTestRunner.class)
public class RegisterConfirmPageTest {

    private RegisterConfirmPage signIn(int type, Intent answer) {
        RegisterConfirmPage page = Robolectric.buildActivity(RegisterConfirmPage.class, new Intent().putExtra("Type", type)).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle(); // the Task hands its result to the listener on the main thread
        return page;
    }

    private static String text(Activity page, int id) {
        return ((TitleTextEdit) page.findViewById(id)).getText();
    }

    @Test
    public void theSignedInAccountFillsTheForm() {
        RegisterConfirmPage google = signIn(101, new Intent().putExtra("id", "g-7").putExtra("email", "cy@example.com")
                .putExtra("displayName", "Cy Park").putExtra("idToken", "id-token-7"));
        assertEquals("cy@example.com", text(google, R.id.nick_edit));
        assertEquals("Cy Park", text(google, R.id.fullname_edit));
        assertEquals(View.GONE, google.findViewById(R.id.register_layout).getVisibility());

        RegisterConfirmPage facebook = signIn(102, new Intent().putExtra("access_token", "fb-token").putExtra("id", "f-3")
                .putExtra("name", "Di Kim").putExtra("email", "di@example.com"));
        assertEquals("di@example.com", text(facebook, R.id.nick_edit));
        assertEquals("Di Kim", text(facebook, R.id.fullname_edit));

        RegisterConfirmPage cancelled = signIn(101, null);
        assertEquals("", text(cancelled, R.id.nick_edit));
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.register_layout).getVisibility());
    }
}
