package com.kakao.util.helper.log;

import android.util.Log;

/**
 * Stand-in for the Kakao SDK's Logger: errors go to the Android log under the tag "Kakao".
 */
public class Logger {
    public static void e(Throwable throwable) {
        Log.e("Kakao", String.valueOf(throwable), throwable);
    }
}
