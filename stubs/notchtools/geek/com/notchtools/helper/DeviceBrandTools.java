/*
 * Small working replacement for the NotchTools library's brand check: the device's maker.
 */
package notchtools.geek.com.notchtools.helper;

import android.os.Build;

public class DeviceBrandTools {
    private static final DeviceBrandTools instance = new DeviceBrandTools();

    public static DeviceBrandTools getInstance() {
        return instance;
    }

    public boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
