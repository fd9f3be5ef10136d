/*
 * Robolectric tests of HYAudioRecorderHelper as it drives the mp3 recorder. A shadowed microphone
 * source feeds one second of 440 Hz tone, and shadows of the native callbacks collect finish paths
 * and volume levels. One test decodes the mp3 with jlayer to check pitch and loudness. The other
 * shows recording starts only after a granted result for request code 3000.
 */
package cn.belrelin.lib;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import cn.ss911.android.AppHarness;
import cn.ss911.android.KillerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Recording as the game drives it, with the microphone fed a half-scale 440 Hz tone and the
 * native side seen through shadows of the helper's native callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HYAudioRecorderHelperTest.ShadowNativeRecorder.class)
public class HYAudioRecorderHelperTest {
    /**
     * Each finish as "index path", and each volume level; static so the shadow's static methods
     * reach them, and cleared by recordPath.
     */
    private static final List<String> finished = new CopyOnWriteArrayList<>();
    private static final List<Float> volumes = new CopyOnWriteArrayList<>();

    @Implements(HYAudioRecorderHelper.class)
    public static class ShadowNativeRecorder {
        @Implementation
        protected static void onFinish(int index, String path) {
            finished.add(index + " " + path);
        }

        @Implementation
        protected static void onVolumeNum(int index, float num) {
            volumes.add(num);
        }
    }

    /** One second of a 440 Hz tone at half scale, 16 kHz mono 16-bit; then the source is drained. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * 32000 bytes are 16000 16-bit samples, one second at 16 kHz.
         */
        final byte[] pcm = new byte[32000];
        volatile int position = 0;

        Microphone() {
            for (int i = 0; i < pcm.length / 2; i++) {
                short sample = (short) (16384 * Math.sin(2 * Math.PI * 440 * i / 16000));
                // Low byte first, the order the recorder joins the two bytes back into a sample.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            // Each AudioRecord made after this reads from this object.
            ShadowAudioRecord.setSourceProvider(record -> this);
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Once every byte is handed out each read returns 0, which the recorder's loop answers
            // by sleeping.
            int count = Math.min(size, pcm.length - position);
            System.arraycopy(pcm, position, data, offset, count);
            position += count;
            return count;
        }

        void awaitDrained() throws Exception {
            // Drained means every byte was read, not yet encoded; stop joins the encoding thread
            // before it finishes the file.
            AppHarness.await(() -> position == pcm.length);
        }
    }

    private static String recordPath(KillerActivity activity) {
        finished.clear();
        volumes.clear();
        // A base path without extension; the recorder adds ".mp3".
        return new File(activity.getFilesDir(), "voice/clip").getPath();
    }

    @Test
    public void recordingMakesAnMp3OfWhatTheMicrophoneGave() throws Exception {
        KillerActivity activity = AppHarness.start();
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        String path = recordPath(activity);
        Microphone microphone = new Microphone();
        int index = HYAudioRecorderHelper.createRecorder();
        HYAudioRecorderHelper.record(index, path);
        microphone.awaitDrained();
        HYAudioRecorderHelper.stop(index);
        AppHarness.drainGLThread();

        assertEquals(index + " " + path + ".mp3", finished.get(0));
        // Reads of 3200 bytes, 100 ms each, give 32000 / 3200 = 10 volume reports.
        assertEquals(10, volumes.size());
        for (float volume : volumes) {
            // Each peak is half scale: 16384 / 32768 = 0.5.
            assertEquals(0.5, volume, 0.01);
        }

        short[] decoded = decodeMp3(path + ".mp3", 16000);
        assertTrue(decoded.length >= 16000);
        int crossings = 0;
        int peak = 0;
        // Samples 4001 to 11999 cover about half a second away from the edges: 220 cycles give
        // about 440 crossings, with the peak near 16384.
        for (int i = 4001; i < 12000; i++) {
            if ((decoded[i - 1] < 0) != (decoded[i] < 0)) {
                crossings++;
            }
            peak = Math.max(peak, Math.abs(decoded[i]));
        }
        assertEquals(440, crossings, 4);
        assertEquals(16384, peak, 1600);
    }

    /** Decodes an mp3 file with jlayer, checking the rate of every frame. */
    static short[] decodeMp3(String path, int sampleRate) throws Exception {
        Bitstream bitstream = new Bitstream(new FileInputStream(path));
        Decoder decoder = new Decoder();
        // Room for 1 << 20 = 1048576 samples, about 65 s at 16 kHz.
        ShortBuffer samples = ShortBuffer.allocate(1 << 20);
        for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
            SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            // Every frame must carry the expected rate, so a wrong-rate file fails here.
            assertEquals(sampleRate, buffer.getSampleFrequency());
            samples.put(buffer.getBuffer(), 0, buffer.getBufferLength());
            bitstream.closeFrame();
        }
        return Arrays.copyOf(samples.array(), samples.position());
    }

    @Test
    public void recordingWaitsForThePermission() throws Exception {
        KillerActivity activity = AppHarness.start();
        String path = recordPath(activity);
        Microphone microphone = new Microphone();
        int index = HYAudioRecorderHelper.createRecorder();
        HYAudioRecorderHelper.record(index, path);
        // Without the permission, record only asks for it under code 3000.
        assertEquals(3000, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {RECORD_AUDIO};
        // Neither a denial nor an empty result starts recording, so no mp3 appears.
        activity.onRequestPermissionsResult(3000, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(3000, new String[0], new int[0]);
        assertFalse(new File(path + ".mp3").exists());

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // A granted result for the same code starts the recording that was asked for.
        activity.onRequestPermissionsResult(3000, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        microphone.awaitDrained();
        HYAudioRecorderHelper.removeRecorder(index);
        // After removeRecorder and then stop, exactly one finish arrives, under the removed index.
        HYAudioRecorderHelper.stop(index);
        AppHarness.drainGLThread();
        assertEquals(Collections.singletonList(index + " " + path + ".mp3"), finished);
        assertTrue(new File(path + ".mp3").length() > 0);
    }
}
