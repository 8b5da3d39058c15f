/*
 * Stand-in for the Facebook Graph API request. The me-request answers, on the main thread, with the
 * fields asked for under "fields" (id, name, email) of the account its token was made for.
 * Only the members the SDK calls.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                // Without fields this answers only id, but Graph API's me-request also gives name
                // by default.
                for (String field : parameters.getString("fields", "id").split(",")) {
                    String value = field.equals("id") ? accessToken.userId
                            : field.equals("name") ? accessToken.name
                            : field.equals("email") ? accessToken.email : null;
                    if (value != null) {
                        me.put(field, value);
                    }
                }
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
            callback.onCompleted(me, new GraphResponse(me));
        });
    }
}
