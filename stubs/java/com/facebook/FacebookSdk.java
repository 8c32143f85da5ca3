// Stand-in for the Facebook SDK's FacebookSdk (its AARs need newer androidx than this build links).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
