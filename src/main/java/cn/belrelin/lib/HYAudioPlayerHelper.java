/*
 * Gives native code integer handles to HYAudioPlayer objects kept in a static SparseArray. Every
 * operation is posted to the activity's UI thread, so creation and later calls on a handle run in
 * the order they were issued. A handle with no player, either never created or already removed, is
 * ignored. When playback on a handle finishes, the callback hops to the GL thread and reports the
 * handle index to the native onFinish.
 */
package cn.belrelin.lib;

import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxHelper;

public class HYAudioPlayerHelper {
    private static int mObjectTag = 0;
    private static SparseArray<HYAudioPlayer> mPlayerArray= new SparseArray<HYAudioPlayer>();

    private static native void onFinish(int index);

    public static void __onFinish(final int index) {
        onFinish(index);
    }

    /**
     * The handle is taken from mObjectTag and returned before the player exists. The counter only
     * grows, so indexes are never reused: three calls return 0, 1 and 2 even if 1 is removed in
     * between.
     */
    public static int createPlayer() {
        final int index = mObjectTag;

        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = new HYAudioPlayer(new HYAudioPlayer.PlayerCallback() {
                    @Override
                    public void onFinish() {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                HYAudioPlayerHelper.__onFinish(index);
                            }
                        });
                    }
                });

                mPlayerArray.put(index, player);
            }
        });

        mObjectTag += 1;

        return index;
    }

    /**
     * Stops the player before dropping it, so its current item does not keep playing after the
     * handle is gone.
     */
    public static void removePlayer(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.stop();
                    mPlayerArray.remove(index);
                }
            }
        });
    }

    public static void play(final int index, final String path) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.play(path);
                }
            }
        });
    }

    public static void stop(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.stop();
                }
            }
        });
    }

    public static void pause(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.pause();
                }
            }
        });
    }

    public static void resume(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.resume();
                }
            }
        });
    }
}
