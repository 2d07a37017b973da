package org.cocos2dx.cpp;

import android.os.Bundle;

import com.lansaren.piano.AliyunOSSHelper;
import com.lansaren.piano.DeviceUtils;
import com.lansaren.piano.FirebaseHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity: it starts the engine and joins the Java helpers that Lua calls.
 */
public class AppActivity extends Cocos2dxActivity {
    private final List<Runnable> mPendingGLRunnables = new ArrayList<>();
    private boolean mResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setMainActivity(this);
        FirebaseHelper.getInstance().configure(this);
        AliyunOSSHelper.getInstance().setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        for (Runnable runnable : mPendingGLRunnables) {
            Cocos2dxHelper.runOnGLThread(runnable);
        }
        mPendingGLRunnables.clear();
    }

    @Override
    protected void onPause() {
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
