package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import com.android.providers.contacts.ContactsProvider;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.Setup.AppInitialActivity;
import net.velrirel.framework.Setup.EnvironmentPage;
import net.velrirel.framework.Setup.InviteMember;
import net.velrirel.framework.Setup.SettingsPage;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.main.GlobalVelrirel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((net.velrirel.framework.items.TextItem) list.getAdapter().getItem(i)).text))
                return i;
        throw new AssertionError(text);
    }

    private static void click(ListView list, String text) {
        int i = position(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void settingsOpenTheAppSettingsTurnOnCloudAndResetTheStorage() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        CommonVariables.IsApplicationLoaded = true;
        StoryRecorderMainActivity home = Robolectric.buildActivity(StoryRecorderMainActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.item_upload).getVisibility());

        home.findViewById(R.id.button_settings).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingsPage settings = Robolectric.buildActivity(SettingsPage.class, open).setup().get();
        ListView list = settings.findViewById(R.id.list);

        click(list, app.getString(R.string.settings));
        Intent environment = shadowOf(settings).getNextStartedActivity();
        assertEquals(EnvironmentPage.class.getName(), environment.getComponent().getClassName());
        EnvironmentPage page = Robolectric.buildActivity(EnvironmentPage.class, environment).setup().get();
        Spinner time = ((TitleSpinnerHorizontal) page.findViewById(R.id.record_time_spinner)).getSpinner();
        assertEquals("15 minutes", time.getSelectedItem());
        time.setSelection(3);
        assertEquals("Full HD (1080)", ((TitleSpinnerHorizontal) page.findViewById(R.id.record_background_spinner)).getSpinner().getSelectedItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30 * 60 * 1000, app.getSharedPreferences("Story.Recorder", 0).getInt("LimitRecordMilliseconds", 0));

        assertEquals("Version 1", ((net.velrirel.framework.items.SubtextItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).subtext);
        for (int tap = 0; tap < 3; tap++)
            list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        assertTrue(app.cloudSupported);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        shadowOf(home).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_upload).getVisibility());

        settings = Robolectric.buildActivity(SettingsPage.class, open).setup().get();
        list = settings.findViewById(R.id.list);
        click(list, app.getString(R.string.RESET_LOCAL_STORAGE));
        Intent reset = shadowOf(settings).getNextStartedActivityForResult().intent;
        AppInitialActivity confirm = Robolectric.buildActivity(AppInitialActivity.class, reset).setup().get();
        confirm.findViewById(R.id.requset_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        app.SetStorageEditString("Nick", "ann@example.com");
        shadowOf(settings).receiveResult(reset, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        final SettingsPage resetting = settings;
        Waits.until(resetting::isFinishing);
        assertFalse(app.getSharedPreferences("Story.Recorder", 0).contains("Nick"));
        shadowOf(home).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aRecordLimitGivenInSecondsShowsAsItsMinutesInTheSettings() {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        CommonVariables.IsApplicationLoaded = true;
        app.setVoiceRecordTime(10 * 60);
        EnvironmentPage page = Robolectric.buildActivity(EnvironmentPage.class).setup().get();
        assertEquals("10 minutes", ((TitleSpinnerHorizontal) page.findViewById(R.id.record_time_spinner)).getSpinner().getSelectedItem());
    }

    @Test
    public void theInviteListChangesOnlyOnTheMainThreadAndShowsTheDeviceContact() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Contact carol = new Contact();
        carol.fullName = "Carol";
        PhoneEntry mail = new PhoneEntry();
        mail.value = "carol@example.com";
        carol.emails.add(mail);
        new ContactsHelper().insertContact(app.getContentResolver(), carol);

        InviteMember invite = Robolectric.buildActivity(InviteMember.class, new Intent(app, InviteMember.class).putExtra("TYPE", 4)).create().get();
        ListView list = invite.findViewById(R.id.list);
        // the rows come from the timer thread; at each pass the list view's count must match its
        // adapter, as the list view checks when it lays out
        for (int i = 0; i < 40 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            assertEquals(list.getCount(), list.getAdapter().getCount());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Carol", ((net.velrirel.framework.items.ContactItem) list.getAdapter().getItem(list.getCount() - 1)).text);
    }

    @Test
    public void theInviteListOpensEmptyOnADeviceWithoutContacts() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        InviteMember invite = Robolectric.buildActivity(InviteMember.class, new Intent(app, InviteMember.class).putExtra("TYPE", 4)).setup().get();
        View progress = invite.findViewById(R.id.progress);
        Waits.until(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(0, ((ListView) invite.findViewById(R.id.list)).getCount());
    }
}
