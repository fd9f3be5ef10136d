/*
 * Small working replacement for the NotchTools library's system property reader.
 */
package notchtools.geek.com.notchtools.helper;

public class SystemProperties {
    private static final SystemProperties instance = new SystemProperties();

    public static SystemProperties getInstance() {
        return instance;
    }

    public String get(String name) {
        return android.os.SystemProperties.get(name);
    }
}
