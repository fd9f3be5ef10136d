/*
 * Plain stand-in for Umeng's SDK set-up, an outside service that is not rebuilt: init logs what it
 * was given.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.d("UMConfigure", "init " + appkey + " " + channel + " " + deviceType);
    }
}
