// Stand-in for the Facebook SDK's GraphRequest: no Graph API is reached; /me answers with the
// requested fields of the profile that came with the access token.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", token.getUserId());
            String fields = parameters.getString("fields", "id,name");
            for (String field : fields.split(","))
                if (token.profile != null && token.profile.getString(field) != null)
                    me.put(field, token.profile.getString(field));
        } catch (JSONException e) {
            callback.onCompleted(null, new GraphResponse(null, new FacebookException(e.getMessage())));
            return;
        }
        callback.onCompleted(me, new GraphResponse(me, null));
    }
}
