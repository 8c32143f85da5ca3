// Stand-in for firebase-auth's FirebaseAuth (not served): no Firebase project is reached; a Google
// credential signs in the Google account that its id token was issued with, and nothing else.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.accountOfToken(credential.idToken);
        if (account == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL"));
        final FirebaseUser user = new FirebaseUser(account.getId(), account.getEmail(), account.getDisplayName());
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public static class FirebaseAuthException extends Exception {
        FirebaseAuthException(String code) {
            super(code);
        }
    }
}
