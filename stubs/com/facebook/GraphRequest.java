package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (with its GraphJSONObjectCallback). The "me"
 * request answers on the main thread with the user's "id" and those of the "fields" parameter
 * (comma separated) that the token's user has; with no token, null.
 */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * This stub answers from the user stored in the token and makes no network request, unlike the
     * Facebook SDK, which queries the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = null;
            if (mToken != null) {
                try {
                    object = new JSONObject().put("id", mToken.mUser.opt("id"));
                    for (String field : mParameters.getString("fields", "").split(",")) {
                        Object value = mToken.mUser.opt(field.trim());
                        if (value != null) {
                            object.put(field.trim(), value);
                        }
                    }
                } catch (JSONException e) {
                    object = null;
                }
            }
            mCallback.onCompleted(object, new GraphResponse(object));
        });
    }
}
