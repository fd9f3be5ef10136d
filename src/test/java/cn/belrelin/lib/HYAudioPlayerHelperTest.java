/*
 * Robolectric tests of HYAudioPlayerHelper that play real mp3 and amr clips and inspect what
 * reaches the audio tracks. Every PCM write is captured by sample rate and every native onFinish
 * by handle, in static collections cleared before each test. The tone's pitch and length are then
 * read back from those bytes. The short-write shadow paces writes at playback speed, so pause,
 * resume and stop can be timed with sleeps.
 */
package cn.belrelin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import cn.ss911.android.AppHarness;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Voice clips played as the game plays them. The track takes short writes at playback speed and
 * hands them on as bytes to ShadowAudioTrack's listeners; the native onFinish is seen through a
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HYAudioPlayerHelperTest.ShadowShortAudioTrack.class, HYAudioPlayerHelperTest.ShadowNativePlayer.class})
public class HYAudioPlayerHelperTest {
    // Handles whose onFinish ran, in call order; the copy-on-write list lets other threads add
    // while the test reads.
    private static final List<Integer> finished = new CopyOnWriteArrayList<>();
    // Written bytes keyed by track sample rate, so clips decoded to 16 kHz and to 44.1 kHz stay
    // apart.
    private static final Map<Integer, ByteArrayOutputStream> written = new ConcurrentHashMap<>();

    @Implements(HYAudioPlayerHelper.class)
    public static class ShadowNativePlayer {
        @Implementation
        protected static void onFinish(int index) {
            finished.add(index);
        }
    }

    @Implements(AudioTrack.class)
    public static class ShadowShortAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
            // A real track's write is not cut short by an interrupt, which stays set for later.
            boolean interrupted = Thread.interrupted();
            // Waits as long as the samples take to play: 1600 shorts at 16000 Hz park for 100 ms.
            LockSupport.parkNanos(sizeInShorts * 1000000000L / track.getSampleRate());
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // The byte write feeds the listeners; its byte count is halved back into shorts.
            return native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking) / 2;
        }
    }

    @Before
    public void setUp() {
        AppHarness.start();
        finished.clear();
        written.clear();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) ->
                written.computeIfAbsent(format.getSampleRate(), rate -> new ByteArrayOutputStream()).write(audioData, 0, audioData.length));
    }

    private static String sample(String name) {
        return HYAudioPlayerHelperTest.class.getResource("/audio/" + name).getPath();
    }

    private static short[] samples(int rate) {
        ByteArrayOutputStream stream = written.get(rate);
        // A rate nobody wrote to gives an empty array rather than null.
        byte[] bytes = stream == null ? new byte[0] : stream.toByteArray();
        short[] out = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** Zero crossings per sample, halved: cycles per sample, over the part louder than the codec's noise. */
    private static double cyclesPerSample(short[] samples) {
        // Leading and trailing samples under 1000 in size are left out.
        int first = 0;
        int last = samples.length - 1;
        while (Math.abs(samples[first]) < 1000) {
            first++;
        }
        while (Math.abs(samples[last]) < 1000) {
            last--;
        }
        int crossings = 0;
        for (int i = first + 1; i <= last; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
            }
        }
        // A 440 Hz tone at 16000 Hz crosses zero 880 times a second: 880 / 2 / 16000 = 0.0275
        // cycles per sample, times 16000 gives 440 again.
        return crossings / 2.0 / (last - first);
    }

    private static int play(String path) {
        int index = HYAudioPlayerHelper.createPlayer();
        HYAudioPlayerHelper.play(index, path);
        return index;
    }

    // Waits for at least as many finishes as handles, then 100 ms and a GL drain more, so a late
    // or extra finish shows up before the exact order is compared.
    private static void awaitFinished(int... indexes) throws Exception {
        AppHarness.await(() -> finished.size() >= indexes.length);
        Thread.sleep(100);
        AppHarness.drainGLThread();
        assertEquals(Arrays.toString(indexes), finished.toString());
        finished.clear();
    }

    @Test
    public void fileClipsAreDecodedIntoTheTrackOfTheirRate() throws Exception {
        // A 16 kHz mp3 goes to the 16 kHz track and nothing reaches the 44.1 kHz one.
        awaitFinished(play(sample("sine440-16k.mp3")));
        assertEquals(440, cyclesPerSample(samples(16000)) * 16000, 10);
        assertEquals(0, samples(44100).length);

        awaitFinished(play(sample("sine880-44k.mp3")));
        assertEquals(880, cyclesPerSample(samples(44100)) * 44100, 15);

        written.clear();
        // A 48 kHz stereo clip comes out at 44.1 kHz with its pitch kept; clearing first keeps the
        // earlier 44.1 kHz clip out.
        awaitFinished(play(sample("sine440-48k-stereo.mp3")));
        assertEquals(440, cyclesPerSample(samples(44100)) * 44100, 10);

        written.clear();
        awaitFinished(play(sample("sine440-8k.amr")));
        // The 8 kHz amr lands in the 16 kHz track as exactly 16000 samples, one second.
        short[] amr = samples(16000);
        assertEquals(16000, amr.length);
        assertEquals(440, cyclesPerSample(amr) * 16000, 10);
    }

    @Test
    public void assetClipsAreOpenedFromTheApp() throws Exception {
        // The "@assets/" prefix opens the clip from the app's assets.
        awaitFinished(play("@assets/voice.mp3"));
        assertEquals(440, cyclesPerSample(samples(16000)) * 16000, 10);
    }

    @Test
    public void twoHandlesPlayingAtOnceAreMixed() throws Exception {
        int amr = play(sample("sine440-8k.amr"));
        int mp3 = play(sample("sine440-16k.mp3"));
        AppHarness.await(() -> finished.size() == 2);
        // Played one after the other they would take 16000 + 9216 = 25216 samples, so under 25000
        // means their samples shared writes.
        assertTrue(finished.containsAll(Arrays.asList(amr, mp3)));
        // Apart, the two would take 16000 and 9216 samples.
        assertTrue(samples(16000).length < 25000);
    }

    private static int writtenNow() {
        return samples(16000).length;
    }

    @Test
    public void clipsPauseResumeStopAndGo() throws Exception {
        int clip = play(sample("sine440-8k.amr"));
        // The count taken 100 ms after the pause must not grow over the next 100 ms; after resume
        // all 16000 samples still arrive.
        Thread.sleep(100);
        HYAudioPlayerHelper.pause(clip);
        Thread.sleep(100);
        int paused = writtenNow();
        Thread.sleep(100);
        assertEquals(paused, writtenNow());
        HYAudioPlayerHelper.resume(clip);
        awaitFinished(clip);
        assertEquals(16000, writtenNow());

        written.clear();
        clip = play(sample("sine440-8k.amr"));
        Thread.sleep(100);
        HYAudioPlayer.pauseAll();
        Thread.sleep(100);
        paused = writtenNow();
        Thread.sleep(100);
        assertEquals(paused, writtenNow());
        HYAudioPlayer.resumeAll();
        awaitFinished(clip);
        assertEquals(16000, writtenNow());

        written.clear();
        clip = play(sample("sine440-8k.amr"));
        Thread.sleep(100);
        // After 100 ms of a one-second clip, the 0.9 s left must still take over 800 ms after the
        // pause-resume pair, with all 16000 samples written.
        Instant resumed = Instant.now();
        HYAudioPlayer.pauseAll();
        HYAudioPlayer.resumeAll();
        awaitFinished(clip);
        // One writer goes on at playback speed: the 0.9 s left takes 0.9 s.
        assertTrue(Duration.between(resumed, Instant.now()).toMillis() > 800);
        assertEquals(16000, writtenNow());

        int stopped = play(sample("sine440-8k.amr"));
        int removed = play(sample("sine440-8k.amr"));
        Thread.sleep(100);
        // A stopped clip, a removed handle played again and the unknown handle 999 all stay
        // without onFinish for 700 ms.
        HYAudioPlayerHelper.stop(stopped);
        HYAudioPlayerHelper.removePlayer(removed);
        HYAudioPlayerHelper.play(removed, sample("sine440-8k.amr"));
        HYAudioPlayerHelper.play(999, sample("sine440-8k.amr"));
        Thread.sleep(700);
        AppHarness.drainGLThread();
        assertEquals(Collections.emptyList(), finished);

        written.clear();
        int all = play(sample("sine440-8k.amr"));
        Thread.sleep(100);
        // After stopAll, resumeAll does not restart the clip: writes stay flat and nothing
        // finishes.
        HYAudioPlayer.stopAll();
        HYAudioPlayer.resumeAll();
        Thread.sleep(100);
        paused = writtenNow();
        Thread.sleep(600);
        assertEquals(paused, writtenNow());
        assertEquals(Collections.emptyList(), finished);
        HYAudioPlayerHelper.removePlayer(all);
    }

    @Test
    public void aMissingFileEndsItsClipQuietly() throws Exception {
        // The missing file gives no onFinish, since awaitFinished sees only the good clip played
        // after it.
        int missing = play("/no/such/clip.mp3");
        awaitFinished(play(sample("sine440-16k.mp3")));
        HYAudioPlayerHelper.stop(missing);
        assertEquals(440, cyclesPerSample(samples(16000)) * 16000, 10);
    }
}
