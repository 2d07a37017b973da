package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth's FirebaseUser: its uid, profile, the provider entries linked to it
 * (getProviderData lists the "firebase" entry first, as Firebase does) and its current ID token.
 * An anonymous user stops being one when a provider is linked.
 */
public class FirebaseUser implements UserInfo {
    private final FirebaseAuth mAuth;
    private final String mUid;
    private String mName;
    private String mPhotoUrl;
    /**
     * In this stub the token is a random UUID that never expires, so only forceRefresh changes it,
     * unlike Firebase, which issues signed JWTs that expire and get refreshed.
     */
    private String mIdToken = UUID.randomUUID().toString();
    private final List<UserInfo> mProviders = new ArrayList<>();
    boolean mAnonymous;

    FirebaseUser(FirebaseAuth auth, String uid, String name, String photoUrl) {
        mAuth = auth;
        mUid = uid;
        setProfile(name, photoUrl);
    }

    void setProfile(String name, String photoUrl) {
        mName = name;
        mPhotoUrl = photoUrl;
    }

    void addProvider(String providerId, String[] account) {
        mAnonymous = false;
        mProviders.add(new Info(providerId, account[0], account[1], account[2]));
    }

    UserInfo providerInfo(String providerId) {
        for (UserInfo info : mProviders) {
            if (info.getProviderId().equals(providerId)) {
                return info;
            }
        }
        return null;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return mName;
    }

    @Override
    public Uri getPhotoUrl() {
        return mPhotoUrl == null ? null : Uri.parse(mPhotoUrl);
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        data.addAll(mProviders);
        return data;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return mAuth.link(this, credential);
    }

    /** With forceRefresh a new token is made and the ID-token listeners are told. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh) {
            mIdToken = UUID.randomUUID().toString();
            mAuth.tellIdToken();
        }
        final String token = mIdToken;
        return Tasks.forResult(() -> token);
    }

    private static final class Info implements UserInfo {
        private final String mProviderId, mUid, mName, mPhotoUrl;

        Info(String providerId, String uid, String name, String photoUrl) {
            mProviderId = providerId;
            mUid = uid;
            mName = name;
            mPhotoUrl = photoUrl;
        }

        public String getUid() {
            return mUid;
        }

        public String getProviderId() {
            return mProviderId;
        }

        public String getDisplayName() {
            return mName;
        }

        public Uri getPhotoUrl() {
            return mPhotoUrl == null ? null : Uri.parse(mPhotoUrl);
        }
    }
}
