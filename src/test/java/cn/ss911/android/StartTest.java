/*
 * Launches KillerActivity and checks what start-up sets: the channel values read from assets, the
 * app name and whether the window hides the status bar. The maker check decides the full-screen
 * mode. A separate test shows that sendToJs drops scripts until getChannelId has been called.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import cn.belrelin.lib.HYAndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static boolean isFullScreen(KillerActivity activity) {
        // The FLAG_FULLSCREEN bit is set only when the status bar is hidden.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void launchReadsTheChannelAssetAndHidesTheStatusBar() {
        KillerActivity activity = AppHarness.start();
        assertEquals("mi", HYAndroidUtils.getChannel());
        assertEquals("1", HYAndroidUtils.getChannelId());
        assertEquals(1, HYAndroidUtils.getTuiguangId());
        assertEquals("Killer", activity.getString(com.pellalia.media.R.string.app_name));
        assertTrue(isFullScreen(activity));
    }

    @Test
    public void oppoAndVivoKeepTheStatusBar() {
        // The maker is compared without regard to case, so both "OPPO" and "vivo" keep the status
        // bar.
        ShadowBuild.setManufacturer("OPPO");
        assertFalse(isFullScreen(AppHarness.start()));
        ShadowBuild.setManufacturer("vivo");
        assertFalse(isFullScreen(AppHarness.start()));
    }

    @Test
    public void sendToJsWaitsUntilTheScriptAsksForTheChannel() throws Exception {
        AppHarness.start();
        // Forces the gate shut; "early" must never reach the engine, even after the gate opens.
        HYAndroidUtils.isCanSendToJs = false;
        HYAndroidUtils.sendToJs("early", "dropped");
        assertTrue(AppHarness.scripts().isEmpty());

        // Asking for the channel id is what opens the gate.
        HYAndroidUtils.getChannelId();
        HYAndroidUtils.sendToJs("late", "sent");
        assertEquals("window.NativeCallback.onStaticNativeCallback({\"msg\":\"sent\",\"cmd\":\"late\"})",
                AppHarness.scripts().get(0));
    }
}
