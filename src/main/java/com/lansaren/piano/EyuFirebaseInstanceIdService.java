/*
 * Handles new Firebase Cloud Messaging registration tokens by logging them, passing them to
 * sendTokenToMyBackend and registering them with AppsFlyer as the uninstall-tracking token.
 * getToken lets other code read the current token, and gives null when no FirebaseInstanceId
 * instance exists.
 */
package com.lansaren.piano;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class EyuFirebaseInstanceIdService extends FirebaseMessagingService {

    private static final String TAG = "EyuFirebaseInstanceId";

    /**
     * Called by Firebase whenever the registration token changes.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        FirebaseInstanceId fis = FirebaseInstanceId.getInstance();
        if(fis != null){
            Log.d("tokenlog 1 ", token);
            Log.d("tokenlog 2 ",fis.getToken());
            sendTokenToMyBackend(token);
            // Keeps AppsFlyer's uninstall tracking on the current token.
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        }
    }

    /**
     * Returns the current token, or null when no FirebaseInstanceId instance is available.
     */
    public static String getToken(){
        FirebaseInstanceId fis = FirebaseInstanceId.getInstance();
        if(fis != null){
            return fis.getToken();
        }
        return null;
    }

    private void sendTokenToMyBackend(String token){
    }
}
