package net.velrirel.story.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import restsyncware.TestServer;

/**
 * The program's host (README: start command). It starts the server stand-in, launches the app from
 * its launcher entry on a new device, and follows what the app shows: each screen it reaches goes
 * to target/start/ as a PNG and a text file of its visible texts. Where a screen waits for the
 * user, it presses the screen's first button and allows what the app asks the system for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    private final File out = new File("target/start");
    private int shot;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("server stand-in at " + TestServer.start(app));
        // The system providers the app reads have stand-ins in stubs/java; a device has its own.
        Robolectric.setupContentProvider(com.android.providers.contacts.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(com.android.providers.calendar.CalendarProvider.class, android.provider.CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        out.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = start(launch);
        String home = launch.getComponent().getClassName();
        for (int step = 0; step < 20 && current != null; step++) {
            Activity next = follow(current);
            if (next != null) {
                current = next;
                continue;
            }
            if (!current.isFinishing() && current.getClass().getName().equals(home)) {
                System.out.println("home screen reached: " + current.getClass().getSimpleName());
                return;
            }
            if (current.isFinishing() || !pressFirstButton(current))
                break;
        }
        throw new AssertionError("the home screen was not reached; see " + out);
    }

    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (!activity.isFinishing())
            record(activity);
        return activity;
    }

    /** Lets the screen's timers run; returns the screen it opened, if any. */
    private Activity follow(Activity activity) throws Exception {
        settle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            settle();
        }
        Intent next = shadow.getNextStartedActivity();
        if (next == null)
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : start(next);
    }

    private void settle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private boolean pressFirstButton(Activity activity) {
        List<View> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), buttons, null);
        for (View button : buttons)
            if (button.isEnabled() && button.isShown()) {
                System.out.println("press " + ((Button) button).getText() + " on " + activity.getClass().getSimpleName());
                button.performClick();
                return true;
            }
        return false;
    }

    private void record(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        List<String> texts = new ArrayList<>();
        collect(root, null, texts);
        try (PrintWriter txt = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            txt.println(activity.getTitle());
            for (String text : texts)
                txt.println(text);
        }
        System.out.println("screen " + name + ": " + texts);
    }

    private static void collect(View view, List<View> buttons, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof Button && !(view instanceof CompoundButton) && buttons != null)
            buttons.add(view);
        if (view instanceof TextView && texts != null) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                texts.add(shown.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), buttons, texts);
    }
}
