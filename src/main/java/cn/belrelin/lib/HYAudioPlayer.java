/*
 * Wraps one playback slot on top of a single HYAudioTrackPlayer shared by all instances and
 * created on the first play. Each instance keeps only its current TrackItem, so play, stop, pause
 * and resume affect that item alone, while the static stopAll, pauseAll and resumeAll act on the
 * shared player.
 */
package cn.belrelin.lib;

import android.util.Log;

public class HYAudioPlayer {
    private static String TAG = "HYAudioPlayer";
    private PlayerCallback playerCallback;
    private static HYAudioTrackPlayer sTrackPlayer;
    private HYAudioTrackPlayer.TrackItem item = null;

    interface PlayerCallback {
        void onFinish();
    }

    public HYAudioPlayer(PlayerCallback cb) {
        Log.d(TAG, "HYAudioPlayer()");
        playerCallback = cb;
    }

    public void play(final String path) {
        if (sTrackPlayer == null) {
            sTrackPlayer = new HYAudioTrackPlayer();
        }

        // Stopping first means an instance never has two items queued; the previous item is halted
        // and dropped before the new one is added.
        stop();

        item = sTrackPlayer.new TrackItem(path, new HYAudioTrackPlayer.ItemOnFinish() {
            @Override
            public void onFinish() {
                playerCallback.onFinish();
            }
        });

        sTrackPlayer.addItem(item);
    }

    public void stop() {
        if (item != null) {
            item.stop();
            item = null;
        }
    }

    public void pause() {
        if (item != null) {
            item.pause();
        }
    }

    public void resume() {
        if (item != null) {
            item.resume();
        }
    }

    public static void stopAll() {
        if (sTrackPlayer != null) {
            sTrackPlayer.stop();
        }
    }

    public static void pauseAll() {
        if (sTrackPlayer != null) {
            sTrackPlayer.pause();
        }
    }

    public static void resumeAll() {
        if (sTrackPlayer != null) {
            sTrackPlayer.resume();
        }
    }
}
