package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.CheckBox;

import activesync.contacts.Contact;
import app.util.CustomBase64;
import com.android.providers.contacts.ContactsProvider;
import app.util.ItemType;
import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.Setup.SettingsActivity;
import net.velrirel.framework.gcm.RegistrationIntentService;
import net.velrirel.main.GlobalVelrirel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import restsyncware.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aMemberRegistersTheDeviceForPushAndAMessageBecomesANotification() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = autoLogin(app);
        SkipLoginActivity gate = Robolectric.buildActivity(SkipLoginActivity.class).setup().get();
        Waits.until(() -> app.IsOnline());
        AsyncSplashActivity splash = StartTest.next(gate, AsyncSplashActivity.class);

        splash.findViewById(R.id.register_button).performClick();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), register.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, register).handleIntent();
        Waits.until(() -> prefs.getString("PushToken", null) != null);
        assertTrue(prefs.getBoolean("PushCheck", false));
        assertEquals(prefs.getString("PushToken", null), app.pushToken);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StoryRecorderMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Bundle message = new Bundle();
        message.putString("type", String.valueOf(ItemType.COMMENT_TYPE.ordinal()));
        message.putString("nick", "bob@example.com");
        message.putString("name", "Bob");
        message.putString("msg", "1");
        message.putString("payload", Base64.encodeToString("See my drawing".getBytes(), Base64.NO_WRAP));
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived("sender", message);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        assertEquals("Bob", shadowOf(shown).getContentTitle().toString());
        assertEquals("See my drawing", shadowOf(shown).getContentText().toString());
        assertEquals(StoryRecorderMainActivity.class.getName(),
                shadowOf(shadowOf(shown.contentIntent).getSavedIntent()).getIntentClass().getName());
        assertEquals(1, app.talkPushCount);
    }

    @Test
    public void aMemberWhoseOnlyContactHasNoMailOrPhoneStillReachesTheHomeScreenAfterTheUpload() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        autoLogin(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Contact nameOnly = new Contact();
        nameOnly.fullName = "Carol";
        new ContactsHelper().insertContact(app.getContentResolver(), nameOnly);
        SkipLoginActivity gate = Robolectric.buildActivity(SkipLoginActivity.class).setup().get();
        Waits.until(() -> app.IsOnline());
        AsyncSplashActivity splash = StartTest.next(gate, AsyncSplashActivity.class);

        splash.findViewById(R.id.close_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(StoryRecorderMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushTurnedOnInTheSettingsKeepsTheDeviceTokenOnceTheServerAccepts() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String url = TestServer.start(app);
        app.GetStorageSetting();
        TestServer.signIn(app, url, "ann@example.com", "secret1");
        SharedPreferences prefs = app.getSharedPreferences("Story.Recorder", 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.push_checkbox)).setChecked(true);
        shadowOf(settings).clickMenuItem(R.id.save);
        // the device token that registration hands back, as GCMIntentService hands it to EnvironmentPage
        settings.RestRequest("device-1", true);
        Waits.until(() -> prefs.contains("PushCheck"));
        assertEquals("device-1", prefs.getString("PushToken", null));
        assertEquals("device-1", app.pushToken);
    }

    /** A registered member whose saved login the start gate signs in with. */
    private static SharedPreferences autoLogin(GlobalVelrirel app) throws Exception {
        TestServer.register(TestServer.start(app), "ann@example.com", "secret1");
        SharedPreferences prefs = app.getSharedPreferences("Story.Recorder", 0);
        prefs.edit().putString("Nick", "ann@example.com").putString("Password", new CustomBase64().encode("secret1"))
                .putBoolean("AutoLogin", true).commit();
        return prefs;
    }
}
