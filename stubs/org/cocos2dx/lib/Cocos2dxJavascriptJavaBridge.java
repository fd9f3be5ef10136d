/*
 * Stand-in for the Cocos2d-x engine's bridge into the game's script. There is no script engine
 * here: the script it is given is logged, which is how a run or a test sees what reached the game.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.d(TAG, value);
    }
}
