// Stand-in for the Facebook SDK's LoginManager: signs nobody in by itself; it opens the device's
// Facebook login screen, whose result (access_token, id, name, email extras) is the login.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");
        intent.setPackage("com.facebook.katana");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).callback = callback;
    }

    public static class Callbacks implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || callback == null)
                return false;
            if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
                callback.onCancel();
                return true;
            }
            Bundle profile = data.getExtras();
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("id"), profile)));
            return true;
        }
    }
}
