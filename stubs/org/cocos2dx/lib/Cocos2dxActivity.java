package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity: no GL view and no Lua, only what the project's
 * code uses: the static context, Cocos2dxHelper set up at create, and activity results handed to
 * the listeners added through Cocos2dxHelper.
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // The engine's onCreate also loads the native libraries and builds the GL view; nothing of
        // that happens here.
        Cocos2dxHelper.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Cocos2dxHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
