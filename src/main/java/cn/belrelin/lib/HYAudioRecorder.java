/*
 * Records microphone audio to an AMR file and streams a volume level while recording. record
 * builds the path, stops any earlier session, configures and starts a MediaRecorder, and starts a
 * thread that polls the level. stop ends the session, reports the file path through onFinish and
 * releases the recorder. The isRunning flag ties the two together: it keeps the polling loop alive
 * and decides whether stop reports a finished file.
 */
package cn.belrelin.lib;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class HYAudioRecorder {
    protected static String TAG = "HYAudioRecorder";
    protected RecorderCallback recorderCallback;
    private MediaRecorder recorder = null;
    private String filePath = null;
    private volatile boolean isRunning = false;
    private Thread volumeThread = null;

    interface RecorderCallback {
        void onVolumeNum(final float num);
        void onFinish(final String path);
    }

    HYAudioRecorder(final RecorderCallback callback) {
        this.recorderCallback = callback;
    }

    public void record(final String basePath) {
        try {

            // The suffix is appended to whatever base path the caller gives, so "/sdcard/rec/a"
            // becomes "/sdcard/rec/a.amr".
            filePath = basePath + ".amr";
            stop();

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // Below API level 10, narrow-band AMR at 8 kHz is used; otherwise wide-band AMR at 16
            // kHz is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncodingBitRate(5150);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else {
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncodingBitRate(18250);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            }
            recorder.setAudioChannels(1);

            // Creates the parent directory. A path with no "/" makes substring throw, which falls
            // into the catch below and releases the recorder.
            String path = filePath.substring(0, filePath.lastIndexOf("/"));
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();

            isRunning = true;

            volumeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Polled every 100 ms until stop clears isRunning or interrupts this
                        // thread; a peak of 16384 is reported as 0.5.
                        while (isRunning && !Thread.currentThread().isInterrupted()) {
                            // Normalize the peak amplitude to the 0..1 range
                            double amplitude = recorder.getMaxAmplitude() / 32768.0;
                            Log.d(TAG, "volume val:" + amplitude);
                            recorderCallback.onVolumeNum((float)amplitude);
                            SystemClock.sleep(100);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            volumeThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            isRunning = false;
            recorder.release();
            recorder = null;
        }
    }

    public void stop() {
        if (volumeThread != null) {
            volumeThread.interrupt();
            volumeThread = null;
        }

        if (recorder != null) {

            try {
                // onFinish is reported only for a recording that actually started, and the
                // recorder is released in every case.
                if (isRunning) {
                    recorder.stop();
                    recorderCallback.onFinish(filePath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                isRunning = false;
                recorder.release();
                recorder = null;
            }

        }
    }

    public void onDestroy() {
        stop();
    }
}
