package unnamed;

import org.json.JSONObject;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken, under the name the project's code uses: the token,
 * the permissions granted with it, the user it was issued to (what the Graph stand-in ape answers
 * about that user) and the process's current token.
 */
public class aoo {
    private static aoo sCurrent;
    private final String mToken;
    private final Set<String> mPermissions;
    final JSONObject mUser;

    public aoo(String token, Set<String> permissions, JSONObject user) {
        mToken = token;
        mPermissions = permissions;
        mUser = user;
    }

    public static aoo getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(aoo token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
