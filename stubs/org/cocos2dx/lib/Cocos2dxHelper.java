/*
 * Stand-in for the Cocos2d-x engine's helper: the running activity, and work handed to its GL
 * thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    public static Activity getActivity() {
        return (Activity) Cocos2dxActivity.getContext();
    }

    public static void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) getActivity()).runOnGLThread(runnable);
    }
}
