package cn.ss911.android;

import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, and waits for work that the bridges hand to other threads.
 */
public final class AppHarness {
    public static KillerActivity start() {
        return Robolectric.buildActivity(KillerActivity.class).setup().get();
    }

    /** Waits until the GL thread has run everything posted to it so far. */
    public static void drainGLThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The scripts that reached the game through the engine stand-in. */
    public static List<String> scripts() throws InterruptedException {
        drainGLThread();
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    /** Waits up to 10 s of real time; Robolectric's own clock stands still. */
    public static void await(Callable<Boolean> condition) throws Exception {
        Instant end = Instant.now().plusSeconds(10);
        while (!condition.call()) {
            assertTrue("timed out", Instant.now().isBefore(end));
            Thread.sleep(10);
        }
    }
}
