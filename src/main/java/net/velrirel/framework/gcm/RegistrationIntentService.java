/*
 * Fetches an instance ID token for the project ID passed in the "ProjectID" extra, then reports
 * the result to the caller. The ResultReceiver passed under BUNDLED_LISTENER gets a Bundle whose
 * "Action" holds one of the status codes and whose "Token" holds the token or an error message.
 * When the project ID is present, a local "registrationComplete" broadcast follows, whether the
 * token was fetched or not. The status codes and listener key are shared with the unregistration
 * subclass.
 */
package net.velrirel.framework.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.StringUtils;

public class RegistrationIntentService extends IntentService {

    private static final String     TAG = "RegIntentService";
    /**
     * Topic names that subscribeTopics prefixes with "/topics/".
     */
    private static final String[]   TOPICS = {"global"};

    /**
     * Values stored under "Action" in the result Bundle; the receiver tells outcomes apart by
     * these, since the result code is RESULT_OK in every case.
     */
    public static final int REGISTERED      = 1;
    public static final int UNREGISTERED    = 2;
    public static final int FAILED          = 3;
    public static final int ERRORED         = 4;

    public static final String BUNDLED_LISTENER = "registerListener";

    /**
     * Set from each intent so that sendRegistrationToServer can reach the caller's receiver.
     */
    private ResultReceiver registerReceiver;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String project = intent.getStringExtra("ProjectID");

        Log.d("............", String.format("PROJECT ID : %s", project));

        // This check runs before the receiver is read from the intent, so the ERRORED report
        // reaches only a receiver left by an earlier intent, if any, and no completion broadcast
        // is sent.
        if (StringUtils.isEmpty(project)) {
            sendRegistrationToServer("Not exist project ID", ERRORED);
            return;
        }

        Log.d("............", String.format("REGISTER : %d", REGISTERED));

        registerReceiver = intent.getParcelableExtra(BUNDLED_LISTENER);

        Log.d("............", String.format("REGISTER : %d", UNREGISTERED));

        try {

            Log.d("............", String.format("REGISTER : %d", UNREGISTERED));

            InstanceID instanceId = InstanceID.getInstance(this);

            Log.d("............", String.format("REGISTER : %d", FAILED));

            // This is a blocking call, which is acceptable because IntentService runs
            // onHandleIntent on a worker thread, one intent at a time.
            String token = instanceId.getToken(project, "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            sendRegistrationToServer(token, REGISTERED);

        } catch (Exception e) {
            // Any exception is reported as FAILED, with the exception message sent in place of the
            // token.
            Log.d(TAG, "Failed to complete token refresh", e);
            sendRegistrationToServer(e.getMessage(), FAILED);
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both success and failure, so listeners must read the receiver's Action to
        // learn which one happened.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Does nothing when the intent carried no receiver.
     */
    private void sendRegistrationToServer(String token, int action) {

        if (registerReceiver != null) {
           Bundle resultArgs = new Bundle();
            resultArgs.putInt("Action", action);
            resultArgs.putString("Token", token);

            registerReceiver.send(Activity.RESULT_OK, resultArgs);
        }
    }


    private void subscribeTopics(String token) {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
