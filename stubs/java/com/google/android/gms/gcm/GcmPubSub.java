// Stand-in for play-services-gcm's GcmPubSub (not served): topic subscriptions are kept on this device only.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class GcmPubSub {
    private final SharedPreferences topics;

    private GcmPubSub(Context context) {
        topics = context.getSharedPreferences("GcmPubSub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) {
        topics.edit().putString(topic, registrationToken).apply();
    }
}
