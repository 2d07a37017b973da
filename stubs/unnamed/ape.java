package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest, under the name the project's code uses (ape.d is
 * its Callback). The "me" request answers on the main thread with the user's "id" and those of
 * the "fields" parameter (comma separated) that the token's user has; with no token, null.
 */
public class ape {
    public interface d {
        void onCompleted(JSONObject object, aph response);
    }

    private final aoo mToken;
    private final d mCallback;
    private Bundle mParameters = new Bundle();

    private ape(aoo token, d callback) {
        mToken = token;
        mCallback = callback;
    }

    public static ape newMeRequest(aoo token, d callback) {
        return new ape(token, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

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
            mCallback.onCompleted(object, new aph(object));
        });
    }
}
