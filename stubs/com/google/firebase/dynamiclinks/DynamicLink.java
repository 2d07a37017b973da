package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links' DynamicLink with its Builder and the Android, iOS, social
 * meta tag and navigation info parameter builders (the real SDK is not served). The long link is
 * https://DOMAIN/?link=LINK followed by the parameters under the SDK's names (apn, afl, ibi, isi,
 * ifl, st, sd, si, efr). A short link is https://DOMAIN/CODE, the code made from the long link; a
 * long link without host or "link" parameter fails the task.
 */
public class DynamicLink {
    private final Uri mUri;

    DynamicLink(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public static class Builder {
        private final Map<String, String> mParams = new LinkedHashMap<>();
        private String mDomain;
        private Uri mLongLink;

        Builder() {
        }

        public Builder setLink(Uri link) {
            mParams.put("link", link.toString());
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            mLongLink = longLink;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters p) {
            mParams.putAll(p.mParams);
            return this;
        }

        public Builder setIosParameters(IosParameters p) {
            mParams.putAll(p.mParams);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters p) {
            mParams.putAll(p.mParams);
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters p) {
            mParams.putAll(p.mParams);
            return this;
        }

        public DynamicLink buildDynamicLink() {
            // Builds the long link only on the device; a missing domain is not checked here.
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(mDomain).path("/");
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                uri.appendQueryParameter(e.getKey(), e.getValue());
            }
            return new DynamicLink(uri.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri longLink = mLongLink != null ? mLongLink : buildDynamicLink().getUri();
            if (!longLink.isHierarchical() || longLink.getHost() == null || longLink.getQueryParameter("link") == null) {
                return Tasks.forException(new IllegalArgumentException("Invalid long link: " + longLink));
            }
            // Made locally from the long link's hash with no server call, unlike the SDK, which
            // asks the Dynamic Links service for the short link.
            String code = Long.toString(longLink.toString().hashCode() & 0xffffffffL, 36);
            Uri shortLink = Uri.parse("https://" + longLink.getHost() + "/" + code);
            return Tasks.forResult(() -> shortLink);
        }
    }

    /** Parameters under the SDK's query names, shared by the parameter classes below. */
    static class Params {
        final Map<String, String> mParams = new LinkedHashMap<>();
    }

    public static class AndroidParameters extends Params {
        public static class Builder {
            private final AndroidParameters mBuilt = new AndroidParameters();

            public Builder(String packageName) {
                mBuilt.mParams.put("apn", packageName);
            }

            public Builder setFallbackUrl(Uri url) {
                mBuilt.mParams.put("afl", url.toString());
                return this;
            }

            public AndroidParameters build() {
                return mBuilt;
            }
        }
    }

    public static class IosParameters extends Params {
        public static class Builder {
            private final IosParameters mBuilt = new IosParameters();

            public Builder(String bundleId) {
                mBuilt.mParams.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String id) {
                mBuilt.mParams.put("isi", id);
                return this;
            }

            public Builder setFallbackUrl(Uri url) {
                mBuilt.mParams.put("ifl", url.toString());
                return this;
            }

            public IosParameters build() {
                return mBuilt;
            }
        }
    }

    public static class SocialMetaTagParameters extends Params {
        public static class Builder {
            private final SocialMetaTagParameters mBuilt = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                mBuilt.mParams.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                mBuilt.mParams.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri url) {
                mBuilt.mParams.put("si", url.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return mBuilt;
            }
        }
    }

    public static class NavigationInfoParameters extends Params {
        public static class Builder {
            private final NavigationInfoParameters mBuilt = new NavigationInfoParameters();

            public Builder setForcedRedirectEnabled(boolean enabled) {
                mBuilt.mParams.put("efr", enabled ? "1" : "0");
                return this;
            }

            public NavigationInfoParameters build() {
                return mBuilt;
            }
        }
    }
}
