package cn.ss911.android.audio;

import cn.belrelin.lib.OpenIdUtils;

import java.io.File;

/**
 * Helpers for the speech SDK: its folders and the app's device id.
 */
public class AudioAliUtils {
    public static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static String getDeviceId() {
        return OpenIdUtils.getOpenId();
    }
}
