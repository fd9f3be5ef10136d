/*
 * Gives native code integer handles to recorders kept in a static SparseArray; each recorder is
 * built as HYAudioRecorderMp3, and each lookup is done on the UI thread. Finish and volume
 * callbacks are moved to the GL thread before they reach the native onFinish and onVolumeNum with
 * the handle index. Recording first checks the RECORD_AUDIO permission. If the permission is
 * missing, it is requested, and the recording resumes from onRequestPermissionsResult.
 */
package cn.belrelin.lib;

import android.Manifest;
import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxHelper;

public class HYAudioRecorderHelper {
    private static int mObjectTag = 0;
    private static SparseArray<HYAudioRecorder> mRecoderArray = new SparseArray<HYAudioRecorder>();

    private static native void onFinish(int index, String path);
    private static native void onVolumeNum(int index, float num);

    /**
     * Request code that links the permission request made in record to the result handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO = 3000;

    /**
     * Arguments of the last record call, kept so that a granted permission can start that
     * recording. Only one pending request is remembered, so a second call before the answer
     * replaces the first.
     */
    private static int recordIndex;
    private static String recordPath;

    public static void __onFinish(final int index, final String path) {
        onFinish(index, path);
    }

    public static void __onVolumeNum(final int index, final float num) {
        onVolumeNum(index, num);
    }

    /**
     * As with the player handles, the index is reserved and returned at once while the recorder is
     * created on the UI thread; later calls for that index are posted after it.
     */
    public static int createRecorder() {
        final int index = mObjectTag;

        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorderMp3 recorder = new HYAudioRecorderMp3(new HYAudioRecorder.RecorderCallback() {
                    @Override
                    public void onFinish(final String path) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                __onFinish(index, path);
                            }
                        });
                    }

                    @Override
                    public void onVolumeNum(final float num) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                __onVolumeNum(index, num);
                            }
                        });
                    }
                });

                mRecoderArray.put(index, recorder);
            }
        });

        mObjectTag += 1;

        return index;
    }

    /**
     * onDestroy stops the recorder, so an active recording is finished and reported before the
     * handle is dropped.
     */
    public static void removeRecorder(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorder recorder = mRecoderArray.get(index);
                if (recorder != null) {
                    recorder.onDestroy();
                    mRecoderArray.remove(index);
                }
            }
        });
    }

    public static void record(final int index, final String filePath) {
        recordIndex = index;
        recordPath = filePath;

        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};

        if (HYHelper.checkPermission(Cocos2dxHelper.getActivity(), permissions)) {
            doRecord(index, filePath);
        } else {
            HYHelper.requestPermissions(Cocos2dxHelper.getActivity(), permissions, REQUEST_RECORD_AUDIO);
        }
    }

    public static void stop(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorder recorder = mRecoderArray.get(index);
                if (recorder != null) {
                    recorder.stop();
                }
            }
        });
    }

    private static void doRecord(final int index, final String filePath) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorder recorder = mRecoderArray.get(index);
                if (recorder != null) {
                    recorder.record(filePath);
                }
            }
        });
    }

    /**
     * Only the audio request code is handled. If the permission is denied, nothing is recorded and
     * no callback reaches native code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
            if (HYHelper.isPermissionsGranted(permissions, grantResults)) {
                doRecord(recordIndex, recordPath);
            }
        }
    }
}
