/*
 * Starts the game engine and then hands this activity to the Java helpers that Lua relies on:
 * device info, analytics, cloud storage, remote config, push, share and login. A tapped local push
 * is logged both at launch and when a new intent arrives. Start and stop are passed on to the
 * scheduled-job and login helpers. Share results reach Lua through a queue that holds GL-thread
 * work while the activity is paused and posts it on the next resume.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.lansaren.piano.AliyunOSSHelper;
import com.lansaren.piano.DeviceUtils;
import com.lansaren.piano.FirebaseHelper;
import com.lansaren.piano.EyuScheduledJobHelper;
import com.lansaren.piano.RemoteConfigHelper;
import com.lansaren.piano.push.PushManager;
import com.lansaren.piano.login.LoginManager;
import com.lansaren.piano.share.EyuShareHelper;
import com.lansaren.piano.share.EyuShareListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lansaren.piano.JsonComposer;

/**
 * The game's activity: it starts the engine and joins the Java helpers that Lua calls.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Holds work that arrived while the activity was not resumed. It is filled only by
     * runOnGLThreadWhenResume and drained in onResume, so both the list and mResumed are meant to
     * be touched from the main thread.
     */
    private final List<Runnable> mPendingGLRunnables = new ArrayList<>();
    /**
     * False until the first onResume, so work submitted during onCreate is queued rather than
     * posted.
     */
    private boolean mResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first so the engine is set up before any helper is given this
        // activity.
        super.onCreate(savedInstanceState);
        DeviceUtils.setMainActivity(this);
        FirebaseHelper.getInstance().configure(this);
        AliyunOSSHelper.getInstance().setActivity(this);
        // Remote config is initialized before the next line so that both push strings can be read
        // from it there.
        RemoteConfigHelper.initRemoteConfig(this);
        PushManager.initConfig(this, RemoteConfigHelper.getString("push_config"), RemoteConfigHelper.getString("push_msg"));
        // mShareListener is assigned by a field initializer when the activity is constructed, so
        // it is already non-null here even though it is declared further down.
        EyuShareHelper.getInstance().init(this, mShareListener);
        // Registering with Cocos2dxHelper lets the share helper receive the results of screens
        // started for a result from this activity.
        Cocos2dxHelper.addOnActivityResultListener(EyuShareHelper.getInstance());
        LoginManager.getInstance().setup();
        // The launch intent is checked as well as later ones, because a tap on a push can either
        // create the activity or reach it through onNewIntent.
        logNotificationClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logNotificationClick(intent);
    }

    /**
     * Logs the click event of the local push whose tap opened the game. An intent without a push
     * id, or an id of no known type, logs nothing.
     */
    private void logNotificationClick(Intent intent) {
        if (!intent.hasExtra(EyuScheduledJobHelper.KEY_NOTIFICATION_ID)) {
            return;
        }
        // The default 0 is never used, because the extra was just found to be present.
        String type = PushManager.getPushTypeById(intent.getIntExtra(EyuScheduledJobHelper.KEY_NOTIFICATION_ID, 0));
        // Each comparison calls equals on the constant, so a null type from an unknown id fails
        // every branch without throwing.
        if (PushManager.PUSH_TYPE_BONUS_SONG.equals(type)) {
            FirebaseHelper.logEvent(EyuScheduledJobHelper.EVENT_CLICK_BONUS_SONG_NOTIFICATION, "{}");
        } else if (PushManager.PUSH_TYPE_LATEST_SONG.equals(type)) {
            FirebaseHelper.logEvent(EyuScheduledJobHelper.EVENT_CLICK_LATEST_SONG_NOTIFICATION, "{}");
        } else if (PushManager.PUSH_TYPE_POWER_RECOVERY.equals(type)) {
            FirebaseHelper.logEvent(EyuScheduledJobHelper.EVENT_CLICK_POWER_RECOVER_NOTIFICATION, "{}");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EyuScheduledJobHelper.onGameStart(this);
        LoginManager.onStart();
    }

    @Override
    protected void onStop() {
        // The helpers are told of the stop before the base class runs its own onStop.
        EyuScheduledJobHelper.onGameStop(this);
        LoginManager.onStop();
        super.onStop();
    }

    /** Hands each share result to the game's global Lua function onShareResult as {type, status}. */
    private final EyuShareListener mShareListener = new EyuShareListener() {
        @Override
        public void onCallback(int type, String status) {
            // A LinkedHashMap keeps insertion order, so type is iterated before status when the
            // result is composed into JSON for Lua.
            final Map<String, Object> result = new LinkedHashMap<>();
            result.put("type", type);
            result.put("status", status);
            // The Lua call is not made on the callback's thread; it is sent to the GL thread, and
            // held back until the activity is resumed again.
            runOnGLThreadWhenResume(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onShareResult", JsonComposer.compose(result));
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the queue is drained, so anything submitted from now on goes
        // straight to the GL thread instead of into a list that is about to be cleared.
        mResumed = true;
        for (Runnable runnable : mPendingGLRunnables) {
            Cocos2dxHelper.runOnGLThread(runnable);
        }
        // Cleared only after the loop, so each queued runnable is posted exactly once and in
        // arrival order.
        mPendingGLRunnables.clear();
    }

    @Override
    protected void onPause() {
        // Cleared before the base onPause, so from this point share results are queued rather than
        // posted.
        mResumed = false;
        super.onPause();
    }

    /**
     * Runs the runnable on the GL thread now if the activity is resumed, else queues it until the
     * next resume.
     */
    public void runOnGLThreadWhenResume(Runnable runnable) {
        if (mResumed) {
            Cocos2dxHelper.runOnGLThread(runnable);
        } else {
            mPendingGLRunnables.add(runnable);
        }
    }
}
