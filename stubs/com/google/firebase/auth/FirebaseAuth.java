package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Authentication. Users are kept in memory for the life of the process.
 * Sign-in is anonymous (an anonymous user already signed in is kept), with a provider credential,
 * or with a custom token; a credential can be linked to the current user. Firebase checks a
 * provider token with the provider: here the provider stand-ins enter each token they issue with
 * putProviderAccount, and an unknown token is refused. A custom token is a JWT whose payload holds
 * "uid" and optional "claims" "name" and "picture" (the profile the app's server gives the user);
 * it is not signed here. Listeners are told on the main thread: at registration, and when a user
 * signs in or out (ID-token listeners also when the token changes).
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;
    private static final Map<String, String[]> sProviderAccounts = new HashMap<>();

    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private final List<AuthStateListener> mAuthListeners = new CopyOnWriteArrayList<>();
    private final List<IdTokenListener> mIdTokenListeners = new CopyOnWriteArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** What the provider answers for one of its tokens: the user's id, name and picture. */
    public static synchronized void putProviderAccount(String providerId, String token, String uid,
                                                       String name, String photoUrl) {
        sProviderAccounts.put(providerId + " " + token, new String[]{uid, name, photoUrl});
    }

    private static synchronized String[] providerAccount(AuthCredential credential) {
        return sProviderAccounts.get(credential.getProvider() + " " + credential.mToken);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (mCurrentUser != null && mCurrentUser.isAnonymous()) {
            return result(mCurrentUser);
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString(), null, null);
        user.mAnonymous = true;
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] account = providerAccount(credential);
        if (account == null) {
            return Tasks.forException(new Exception("The supplied auth credential is malformed or has expired."));
        }
        FirebaseUser user = userWithProvider(credential.getProvider(), account[0]);
        if (user == null) {
            user = new FirebaseUser(this, UUID.randomUUID().toString(), account[1], account[2]);
            user.addProvider(credential.getProvider(), account);
        }
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String[] parts = token.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            JSONObject claims = payload.optJSONObject("claims");
            String uid = payload.getString("uid");
            FirebaseUser user = mUsers.get(uid);
            if (user == null) {
                user = new FirebaseUser(this, uid, null, null);
            }
            // This stub copies the name and picture claims into the profile, unlike Firebase,
            // where custom-token claims become ID-token claims and leave the profile alone.
            if (claims != null) {
                user.setProfile(claims.optString("name", null), claims.optString("picture", null));
            }
            return signIn(user);
        } catch (Exception e) {
            return Tasks.forException(new Exception("The custom token format is incorrect.", e));
        }
    }

    public void signOut() {
        synchronized (this) {
            if (mCurrentUser == null) {
                return;
            }
            mCurrentUser = null;
        }
        tellAuthState();
        tellIdToken();
    }

    /** Called by FirebaseUser.linkWithCredential. */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        String[] account = providerAccount(credential);
        if (account == null) {
            return Tasks.forException(new Exception("The supplied auth credential is malformed or has expired."));
        }
        FirebaseUser owner = userWithProvider(credential.getProvider(), account[0]);
        if (owner != null && owner != user) {
            return Tasks.forException(new Exception("This credential is already associated with a different user account."));
        }
        if (user.providerInfo(credential.getProvider()) != null) {
            return Tasks.forException(new Exception("User has already been linked to the given provider."));
        }
        user.addProvider(credential.getProvider(), account);
        return result(user);
    }

    private FirebaseUser userWithProvider(String providerId, String providerUid) {
        for (FirebaseUser user : mUsers.values()) {
            UserInfo info = user.providerInfo(providerId);
            if (info != null && info.getUid().equals(providerUid)) {
                return user;
            }
        }
        return null;
    }

    /**
     * This stub finishes the sign-in at once and returns a completed task, with the listener calls
     * only posted, unlike the Firebase SDK, which completes sign-in later over the network.
     */
    private Task<AuthResult> signIn(FirebaseUser user) {
        mUsers.put(user.getUid(), user);
        mCurrentUser = user;
        tellAuthState();
        tellIdToken();
        return result(user);
    }

    private static Task<AuthResult> result(final FirebaseUser user) {
        return Tasks.forResult((AuthResult) () -> user);
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        mAuthListeners.add(listener);
        mMain.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mAuthListeners.remove(listener);
    }

    public void addIdTokenListener(final IdTokenListener listener) {
        mIdTokenListeners.add(listener);
        mMain.post(() -> listener.onIdTokenChanged(this));
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        mIdTokenListeners.remove(listener);
    }

    private void tellAuthState() {
        for (AuthStateListener listener : mAuthListeners) {
            mMain.post(() -> listener.onAuthStateChanged(this));
        }
    }

    void tellIdToken() {
        for (IdTokenListener listener : mIdTokenListeners) {
            mMain.post(() -> listener.onIdTokenChanged(this));
        }
    }
}
