// Stand-in for the Facebook SDK's AccessToken: the token and the profile the login screen returned.
package com.facebook;

import android.os.Bundle;

public class AccessToken {
    private final String token;
    private final String userId;
    final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() { return token; }
    public String getUserId() { return userId; }
}
