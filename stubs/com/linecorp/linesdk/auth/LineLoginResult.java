package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

/**
 * Stand-in for the LINE SDK's LineLoginResult: how the login ended and, on success, the profile.
 */
public class LineLoginResult {
    private final LineApiResponseCode mResponseCode;
    private final LineProfile mProfile;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile profile) {
        mResponseCode = responseCode;
        mProfile = profile;
    }

    public LineApiResponseCode getResponseCode() {
        return mResponseCode;
    }

    public LineProfile getLineProfile() {
        return mProfile;
    }
}
