/*
 * Drives AudioRecognition as the native side does: start fills the shadow's static field with the
 * instance, and the tests then start and stop recognition dialogs on it. Steps are read back from
 * the HYREC log, and results from the scripts that reached the engine. A last test traces
 * ByteQueue's ring buffer through a wrap.
 */
package cn.ss911.android.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.belrelin.lib.HYAndroidUtils;
import cn.ss911.android.AppHarness;
import cn.ss911.android.KillerActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Speech recognition driven as the native side drives it: the instance comes through a shadow of
 * setAudioRecordByteBuffer, and results reach the script through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecognitionTest.ShadowNativeRecorder.class)
public class AudioRecognitionTest {
    /**
     * Set by the shadowed setAudioRecordByteBuffer during AppHarness.start, so each test must
     * start the app before using it.
     */
    private static AudioRecognition recognition;

    @Implements(AudioRecognition.class)
    public static class ShadowNativeRecorder {
        @Implementation
        protected void setAudioRecordByteBuffer(AudioRecognition ins, ByteBuffer buffer) {
            recognition = ins;
        }
    }

    @Test
    public void aDialogsResultReachesTheScript() throws Exception {
        KillerActivity activity = AppHarness.start();
        // Asks for the channel first so that sendToJs lets the results through.
        HYAndroidUtils.getChannel();
        recognition.startAliNui("appkey", "token", "4");
        recognition.onRecordAudioFrame(640);
        recognition.stopAliNui();
        recognition.startAliNui("appkey", "token", "4");
        recognition.stopAliNui();

        // Two starts are made, but the workspace and parameter steps are each expected once.
        List<String> steps = AppHarness.logs("HYREC").stream()
                .filter(m -> m.startsWith("use workspace /") || m.startsWith("setNuiParameters")).collect(Collectors.toList());
        assertEquals(Arrays.asList("use workspace " + new File(activity.getFilesDir(), "asr_my"), "setNuiParameters:4"), steps);
        assertTrue(new File(activity.getFilesDir(), "asr_my").isDirectory());
        assertTrue(activity.getExternalCacheDir().list()[0].startsWith("debug_"));
        String result = "window.NativeCallback.onStaticNativeCallback({\"msg\":\"1`1`0`received 0 bytes\",\"cmd\":\"alinui\"})";
        // Each stop sends one final result, so the two dialogs give two identical scripts.
        assertEquals(Arrays.asList(result, result), AppHarness.scripts());
    }

    @Test
    public void aStartWhoseSetupFailsLeavesTheAppRunning() throws Exception {
        KillerActivity activity = AppHarness.start();
        // A plain file named asr_my blocks the workspace folder, so copying the assets fails; the
        // test passes only if start logs the failure instead of throwing.
        assertTrue(new File(activity.getFilesDir(), "asr_my").createNewFile());
        recognition.startAliNui("appkey", "token", "4");
        assertTrue(AppHarness.logs("HYREC").contains("copy assets failed"));
    }

    @Test
    public void theQueueWrapsAroundItsEnd() {
        // Trace with capacity 8: after 6 bytes in and 4 out, bytes 5 and 6 remain; adding 5 more
        // wraps past the end for a total of 7, so a read of 8 returns 7 and out[7] keeps its 0.
        ByteQueue queue = new ByteQueue(8);
        byte[] out = new byte[8];
        queue.add(new byte[] {1, 2, 3, 4, 5, 6}, 6);
        assertEquals(4, queue.read(out, 4));
        queue.add(new byte[] {7, 8, 9, 10, 11}, 5);
        assertEquals(7, queue.read(out, 8));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11, 0}, out);
        assertEquals(0, queue.read(out, 8));
    }
}
