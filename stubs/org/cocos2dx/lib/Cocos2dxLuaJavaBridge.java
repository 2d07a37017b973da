package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's Lua bridge. There is no Lua here: each call is logged with
 * its function id (or global function name) and value under the tag "LuaBridge".
 */
public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "LuaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d(TAG, "callLuaFunctionWithString id=" + luaFunctionId + " value=" + value);
        // Always 0; the engine returns what the Lua function returned.
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.d(TAG, "callLuaGlobalFunctionWithString name=" + luaFunctionName + " value=" + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.d(TAG, "releaseLuaFunction id=" + luaFunctionId);
        return 0;
    }
}
