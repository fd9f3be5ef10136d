/*
 * Plain stand-in for Umeng's analytics SDK, an outside service that is not rebuilt: each call logs
 * what it was given, which is how a run or a test sees the event.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onProfileSignIn(String userID) {
        Log.d(TAG, "onProfileSignIn " + userID);
    }

    public static void onProfileSignIn(String provider, String userID) {
        Log.d(TAG, "onProfileSignIn " + provider + " " + userID);
    }

    public static void onProfileSignOff() {
        Log.d(TAG, "onProfileSignOff");
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "onEvent " + eventId + " " + map);
    }

    public static void onKillProcess(Context context) {
        Log.d(TAG, "onKillProcess");
    }
}
