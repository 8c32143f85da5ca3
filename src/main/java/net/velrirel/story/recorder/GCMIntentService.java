/*
 * Receives push messages through GcmListenerService and relays push registration results back to
 * the activity that asked for them. registerPush and unregisterPush store the caller's context and
 * activity in static fields. Each then starts a registration or unregistration service with a
 * ResultReceiver, whose result is routed to onRegistered, onUnregistered or onGcmError. Those
 * callbacks set the application's pushRegistered flag and notify a splash or environment activity.
 * Incoming messages are forwarded to the app's sync handler when the main activity's task is
 * running; otherwise they become a system notification plus a badge count. One of the two register
 * methods must run before any static callback, because the callbacks dereference appContext
 * without a check.
 */
package net.velrirel.story.recorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.service.contact.FolderType;
import app.util.Base64Codec;
import app.util.ItemType;
import app.util.StringUtils;
import app.util.SyncAction;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;

import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.Setup.EnvironmentPage;
import net.velrirel.framework.badge.BadgeUtil;
import net.velrirel.framework.gcm.RegistrationIntentService;
import net.velrirel.framework.gcm.UnRegistrationIntentService;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.main.PushHelper;

public class GCMIntentService extends GcmListenerService
{
    /**
     * Set by registerPush and unregisterPush and read by the static callbacks, so a later call
     * replaces the activity that receives results.
     */
    private static Context appContext;
    private static Activity currentActivity;
    /**
     * Holds the last token passed to onRegistered; onUnregistered reloads it from preferences when
     * it is empty.
     */
    public static String registrationId;
    /**
     * Sent as the "ProjectID" extra to both the registration and unregistration services.
     */
    public static String projectId = "YOUR_GCM_SENDER_ID";

    /**
     * Finds the running app task, parses push payloads and checks whether the service is running.
     */
    public PushHelper                           pushHelper = new PushHelper();

    /**
     * Shows the "message" string from a Message's data bundle as a short toast.
     */
    private Handler msgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            String text = data.getString("message");
            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Reads the "sentTokenToServer" flag from the default shared preferences, with false when it
     * is unset.
     */
    private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

    /**
     * Reports failure using the current registrationId, which may be null or a token left over
     * from an earlier registration.
     */
    protected static void onGcmError()
    {
        Log.d("...............", "GCM ERROR.............");
        ((GlobalVelrirel) appContext.getApplicationContext()).pushRegistered = false;
        if(currentActivity != null)
        {
            // Only these two activity types get a callback; with any other activity, only the
            // application flag changes.
            if(currentActivity instanceof AsyncSplashActivity)
                ((AsyncSplashActivity) currentActivity).onPushResult(registrationId, false);
            else if(currentActivity instanceof EnvironmentPage)
                ((EnvironmentPage) currentActivity).RestRequest(registrationId, false);
        }
    }
    protected static void onRegistered(String t)
    {
        Log.d("...............", String.format("(GCM INTENTSERVICE) Registered. %s", t));
        // The token is stored before the activity is called, so the activity and later readers of
        // registrationId see the new value.
        registrationId = t;
        ((GlobalVelrirel) appContext.getApplicationContext()).pushRegistered = true;
        if(currentActivity != null)
        {
            if(currentActivity instanceof AsyncSplashActivity)
                ((AsyncSplashActivity) currentActivity).onPushResult(registrationId, true);
            else if(currentActivity instanceof EnvironmentPage)
                ((EnvironmentPage) currentActivity).RestRequest(registrationId, true);
        }
    }
    protected static void onUnregistered(String t)
    {
        Log.d("...............", String.format("(GCM INTENTSERVICE) Unregistered. %d", 1));
        // After a process restart the in-memory token is empty, so it is reloaded from private
        // preferences under "registration_id", falling back to "none".
        if(StringUtils.isEmpty(registrationId))
        {
            SharedPreferences gcmPreferences = appContext.getSharedPreferences(
                    BasicApplication.DEFAULT_PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            registrationId = gcmPreferences.getString("registration_id", "none");
        }
        ((GlobalVelrirel) appContext.getApplicationContext()).pushRegistered = false;
        if(currentActivity != null)
        {
            // Unregistration is reported as a success with an empty token rather than the old one.
            if(currentActivity instanceof AsyncSplashActivity)
                ((AsyncSplashActivity) currentActivity).onPushResult("", true);
            else if(currentActivity instanceof EnvironmentPage)
                ((EnvironmentPage) currentActivity).RestRequest("", true);
        }
    }

    /**
     * Base64-decodes the payload and builds a String with the platform default charset; null,
     * empty or undecodable input returns "", which the caller replaces with default text.
     */
    private String decodeMessage(String szMsg)
    {
        String result = "";

        if(!StringUtils.isEmpty(szMsg))
        {
            try
            {
                byte[] szMsgBin = Base64Codec.decode(szMsg);
                result = new String(szMsgBin);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void registerPush(Context context, Activity activity)
    {
        currentActivity = activity;
        appContext = context;

        Log.i("..............", "+++++++++++++PUSH REGISTER++++++++++++");

        // The activity both builds and starts this intent, so it must be non-null.
        Intent intent = new Intent(activity, RegistrationIntentService.class);

        intent.putExtra("ProjectID", projectId);
        // The Handler is bound to the calling thread's Looper, so results arrive on that thread,
        // normally the UI thread, where the callbacks can touch the activity; the calling thread
        // must have a Looper.
        intent.putExtra("registerListener", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Success requires RESULT_OK together with an Action of REGISTERED or
                // UNREGISTERED; a missing Action reads as 0. For example, RESULT_CANCELED, or
                // RESULT_OK with any other action code, ends in onGcmError.
                if(resultCode == Activity.RESULT_OK)
                {
                    int action = resultData.getInt("Action");
                    String token = resultData.getString("Token");

                    Log.i("..............", String.format("++++++++++++RESULT_OK+++++++++++ %d -> %s", action, token));

                    if(action == RegistrationIntentService.REGISTERED)
                        GCMIntentService.onRegistered(token);
                    else if(action == RegistrationIntentService.UNREGISTERED)
                        GCMIntentService.onUnregistered(token);
                    else
                        GCMIntentService.onGcmError();
                }
                else
                {
                    Log.i("..............", "+++++++++++++RESULT_NOT_OK++++++++++++");
                    GCMIntentService.onGcmError();
                }
            }
        });

        activity.startService(intent);
    }
    /**
     * Same flow as registerPush, but it starts UnRegistrationIntentService; the result routing is
     * identical, so a REGISTERED action here still calls onRegistered.
     */
    public static void unregisterPush(Context context, Activity activity)
    {
        currentActivity = activity;
        appContext = context;

        Log.i("..............", "+++++++++++++PUSH UNREGISTER++++++++++++");

        Intent intent = new Intent(activity, UnRegistrationIntentService.class);

        intent.putExtra("ProjectID", projectId);
        intent.putExtra("registerListener", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == Activity.RESULT_OK)
                {
                    int action = resultData.getInt("Action");
                    String token = resultData.getString("Token");

                    Log.i("..............", String.format("++++++++++++RESULT_OK+++++++++++ %d -> %s", action, token));

                    if(action == RegistrationIntentService.REGISTERED)
                        GCMIntentService.onRegistered(token);
                    else if(action == RegistrationIntentService.UNREGISTERED)
                        GCMIntentService.onUnregistered(token);
                    else
                        GCMIntentService.onGcmError();
                }
                else
                {
                    Log.i("..............", "+++++++++++++RESULT_NOT_OK++++++++++++");
                    GCMIntentService.onGcmError();
                }
            }
        });
        activity.startService(intent);
    }

    /**
     * No-argument constructor for the system to instantiate the listener service.
     */
    public GCMIntentService()
    {

    }

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        String msg = data.getString("msg");
        Context context = getBaseContext();
        // Used only as a progress marker in the logs: 0 at start, then 1 to 4 through the
        // notification branch.
        int action = 0;

        Log.d("################", String.format("PUSH START %d", action));

        // A null result means no task matching the main activity is running, which selects the
        // notification branch.
        ActivityManager.RunningTaskInfo task = pushHelper.findRunningTask(context, ".StoryRecorderMainActivity");

        // App task is running: pass the message on to the sync handler
        if(task != null)
        {
            MailMessage msgField = pushHelper.parseMessageRecord(task, data);

            Log.d("################", String.format("PUSH FIND TASK : (%d)(%d) -> %s", msgField.NotifyType, msgField.nMessageType, task.topActivity.getClassName()));

            // Messages without a sender nick are dropped before any sound is played or anything is
            // forwarded.
            if(StringUtils.isEmpty(msgField.From.szNick))
                return;

            GlobalVelrirel appContext = (GlobalVelrirel) context.getApplicationContext();

            if(appContext.soundCheck)
            {
                // Types from NOTIFY_TYPE's ordinal up to but excluding MESSAGE_TYPE's ordinal play
                // the system default notification ringtone; every other type plays the app's own
                // sound 2.
                if((msgField.NotifyType >= ItemType.NOTIFY_TYPE.ordinal()) &&
                   (msgField.NotifyType < ItemType.MESSAGE_TYPE.ordinal()))
                {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.play();
                }
                else
                {
                    appContext.playSound(2);
                }
            }

            // Without a registered handler, a running-app message only produces the sound above.
            if(appContext.handler != null)
            {
                Log.d("################", String.format("PUSH FIND 2 : (%d) %s", msgField.NotifyType, task.topActivity.toString()));

                // Types below READERS_TYPE's ordinal are never forwarded; at most they get the
                // sound.
                if(msgField.NotifyType < ItemType.READERS_TYPE.ordinal())
                    return;

                // The record goes into app state before the message is posted, so the handler can
                // find it when it processes SYNC_EXISTS; the message's obj carries the same
                // record.
                GlobalVelrirel.appState.SetSyncRecord(FolderType.USER_GENERIC, SyncAction.SYNC_CREATE, msgField);
                Message message = Message.obtain(appContext.handler, SyncAction.SYNC_EXISTS.ordinal());
                message.obj = msgField;
                appContext.handler.sendMessage(message);
            }
        }
        // App task is not running: show a notification
        else
        {
            action = 1;
            Log.d("################", String.format("PUSH NOTIFY %d", action));

            MailMessage msgField = pushHelper.parseGcmMessage(task, data);

            action = 2;
            Log.d("################", String.format("PUSH NOTIFY %d", action));

            // Strictly greater than READERS_TYPE: a message of exactly READERS_TYPE gets no
            // notification here, while the running-app branch forwards it.
            if(msgField.NotifyType > ItemType.READERS_TYPE.ordinal())
            {
                action = 3;
                Log.d("################", String.format("PUSH NOTIFY %d", action));

                if(StringUtils.isEmpty(msgField.From.szNick))
                    return;

                GlobalVelrirel appContext = (GlobalVelrirel) context.getApplicationContext();
                // The counter is raised before setBadge so the badge count includes this message.
                appContext.addTalkPushCount(1);

                String szMsg = decodeMessage(msgField.szMessage);

                // NOTIFY_TYPE messages always show the fixed toast string, as do messages whose
                // text is empty or fails to decode.
                if((msgField.NotifyType == ItemType.NOTIFY_TYPE.ordinal()) || (StringUtils.isEmpty(szMsg)))
                    szMsg = context.getString(R.string.MESSAGE_RECIEVED_TOAST);

                // The sender's name becomes the title, and nCount is shown as the notification
                // number.
                createNotification(context, msgField.From.szName, szMsg, msgField.nCount);
                BadgeUtil.setBadge(context, appContext.talkPushCount);
            }
            action = 4;
            Log.d("################", String.format("PUSH NOTIFY %d", action));
        }
    }

    /**
     * Builds the notification from the service's base context rather than the ctx argument and
     * posts it under a fixed id.
     */
    public void createNotification(Context ctx, String title, String msg, int count)
    {
        Context context = getBaseContext();
        Intent intent;

        Log.d(".............", String.format("createNotification %d", 0));

        NotificationManager notificationManager = (NotificationManager)
                                                  context.getSystemService(
                                                  Context.NOTIFICATION_SERVICE);

        Log.d(".........", String.format("createNotification : %d", 2));

        // When pushHelper reports the service running, the launch intent is taken from the context
        // treated as an Activity; otherwise a new intent for the main activity is created.
        if(pushHelper.isServiceRunning(context))
        {
            intent = ((Activity) context).getIntent();
        }
        else
        {
            intent = new Intent(context, StoryRecorderMainActivity.class);
            // CLEAR_TOP brings an existing StoryRecorderMainActivity to the top rather than stacking a new
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Log.d(".............", String.format("createNotification %d", 3));

        // The activity receives the displayed text as the "payload" extra.
        intent.putExtra("payload", msg);

        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced by the latest payload. FLAG_IMMUTABLE stops the system from filling
        // in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d(".............", String.format("createNotification %d", 5));

        Bitmap remote_picture = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_gcm_notyfy);

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context);
        notificationCompat.setSmallIcon(R.mipmap.ic_launcher_gcm_notyfy);
        // Clearing the defaults disables default sound, vibration and lights, so only the lights
        // and optional sound set below apply.
        notificationCompat.setDefaults(0);
        notificationCompat.setNumber(count);
        notificationCompat.setContentTitle(title);
        notificationCompat.setLargeIcon(remote_picture);
        notificationCompat.setContentText(msg);
        notificationCompat.setContentIntent(pendingIntent);
        // Cyan light blinking 3000 ms on and 3000 ms off.
        notificationCompat.setLights(Color.CYAN,3000,3000);
        notificationCompat.setAutoCancel(true);

        // The sound is attached only when the app's soundCheck setting is on; otherwise the
        // notification is silent.
        if(((GlobalVelrirel) context.getApplicationContext()).soundCheck)
        {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationCompat.setSound(uri);
        }

        // Id 0 is used for every post, so each new notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(0, notificationCompat.build());

        Log.d(".............", String.format("createNotification %d", 6));
    }
}
