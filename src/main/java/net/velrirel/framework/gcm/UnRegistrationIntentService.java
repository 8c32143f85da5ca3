/*
 * Reuses the registration service's status codes and listener key to delete the instance ID token
 * for the given project instead of fetching one. The receiver passed under BUNDLED_LISTENER gets
 * UNREGISTERED with the token "none", FAILED with the exception message, or ERRORED when no
 * project ID is given. Unlike the parent, it sends no local completion broadcast. The inherited
 * constructor names the worker thread after the parent's tag.
 */
package net.velrirel.framework.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import app.util.StringUtils;

public class UnRegistrationIntentService extends RegistrationIntentService {

    /**
     * Redeclared because the parent's constants are private and not visible here.
     */
    private static final String     TAG = "RegIntentService";
    private static final String[]   TOPICS = {"global"};

    /**
     * A separate field is needed because the parent's receiver field is private.
     */
    private ResultReceiver unregisterReceiver;

    @Override
    protected void onHandleIntent(Intent intent) {

        String project = intent.getStringExtra("ProjectID");

        Log.d("............", String.format("PROJECT ID : %s", project));

        // The receiver has not been read from this intent yet, so this report reaches only a
        // receiver left by an earlier intent.
        if (StringUtils.isEmpty(project)) {
            sendUnRegistrationToServer("Not exist project ID", ERRORED);
            return;
        }

        unregisterReceiver = intent.getParcelableExtra(BUNDLED_LISTENER);

        try {

            InstanceID instanceId = InstanceID.getInstance(this);

            // Blocking network call, made on the IntentService worker thread.
            instanceId.deleteToken(project, "GCM");

            Log.i(TAG, "GCM UnRegistration Token: ");

            sendUnRegistrationToServer("none", UNREGISTERED);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sendUnRegistrationToServer(e.getMessage(), FAILED);
        }
    }

    private void sendUnRegistrationToServer(String token, int action) {

        if (unregisterReceiver != null) {
            Bundle resultArgs = new Bundle();
            resultArgs.putInt("Action", action);
            resultArgs.putString("Token", token);

            unregisterReceiver.send(Activity.RESULT_OK, resultArgs);
        }
    }

    /**
     * Private methods are not overridden in Java, so this is independent of the parent's
     * subscribeTopics.
     */
    private void subscribeTopics(String token) {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
