package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

/**
 * Stand-in for the LINE SDK's LineLoginApi (and LineApiClient.logout). getLoginIntent is LINE's
 * login screen (ACTION_LOGIN, extra "channel_id"), started by the app for a result;
 * getLoginResultFromIntent reads that result: "access_token" with the user's "user_id",
 * "display_name" and "picture_url" is a success and keeps the token as the session; "error" is
 * an error; no result (the screen was closed) is a cancel. logout ends the session.
 */
public class LineLoginApi {
    public static final String ACTION_LOGIN = "jp.naver.line.android.LOGIN";
    private static String sAccessToken;

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data != null && data.getStringExtra("access_token") != null) {
            sAccessToken = data.getStringExtra("access_token");
            String picture = data.getStringExtra("picture_url");
            return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(data.getStringExtra("user_id"),
                    data.getStringExtra("display_name"), picture == null ? null : Uri.parse(picture)));
        }
        boolean error = data != null && data.hasExtra("error");
        return new LineLoginResult(error ? LineApiResponseCode.AUTHENTICATION_AGENT_ERROR : LineApiResponseCode.CANCEL, null);
    }

    public static void logout() {
        sAccessToken = null;
    }
}
