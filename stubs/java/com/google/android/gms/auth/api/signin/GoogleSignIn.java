// Stand-in for play-services-auth's GoogleSignIn (a sign-in service, stood in for): signs nobody in by itself; the
// account is the one the device's sign-in screen returned in its result intent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignIn {
    /** Sign-in cancelled, as Google's status code says it. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static final Map<String, GoogleSignInAccount> signedIn = new HashMap<>();

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The account in the result's extras: id, email, displayName, givenName, familyName, idToken. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("givenName"), data.getStringExtra("familyName"),
                data.getStringExtra("idToken"));
        if (account.getIdToken() != null)
            signedIn.put(account.getIdToken(), account);
        return Tasks.forResult(account);
    }

    /** The account that an id token was issued with, or null. */
    public static GoogleSignInAccount accountOfToken(String idToken) {
        return idToken == null ? null : signedIn.get(idToken);
    }
}
