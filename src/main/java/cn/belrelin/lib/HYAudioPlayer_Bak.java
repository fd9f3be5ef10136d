/*
 * MediaPlayer-based player with the same callback contract as HYAudioPlayer. Each play releases
 * the previous MediaPlayer, prepares the new source synchronously and starts it, and completion
 * calls onFinish. Any failure while setting up playback is printed and leaves the player silent.
 */
package cn.belrelin.lib;

import android.media.MediaPlayer;
import android.util.Log;

public class HYAudioPlayer_Bak {
    /**
     * Uses HYAudioPlayer's class name, so this class logs under the HYAudioPlayer tag.
     */
    private static String TAG = HYAudioPlayer.class.getSimpleName();
    private PlayerCallback playerCallback;
    private MediaPlayer player = null;

    interface PlayerCallback {
        void onFinish();
    }

    public HYAudioPlayer_Bak(PlayerCallback playerCallback) {
        Log.d(TAG, "HYAudioPlayer()");
        this.playerCallback = playerCallback;
    }

    public void play(String path) {
        try {
            stop();

            player = new MediaPlayer();
            player.setDataSource(path);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "play finish");
                    playerCallback.onFinish();
                }
            });

            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            
            player.release();
            player = null;
        }
    }

    public void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Calling start on a paused MediaPlayer continues from the position where it was paused.
     */
    public void resume() {
        if (player != null) {
            player.start();
        }
    }
}
