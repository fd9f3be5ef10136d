import cn.belrelin.lib.HYAndroidUtils;
import cn.ss911.android.AppHarness;
import cn.ss911.android.KillerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does and then plays the game script's part: it reads the channel
 * settings and sends one message, whose script the engine stand-in prints.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(KillerActivity.class).setup();

        System.out.println("getChannel: " + HYAndroidUtils.getChannel());
        System.out.println("getChannelId: " + HYAndroidUtils.getChannelId());
        System.out.println("getTuiguangId: " + HYAndroidUtils.getTuiguangId());
        HYAndroidUtils.sendToJs("hello", "from Java");
        AppHarness.drainGLThread();
    }
}
