/*
 * Records microphone audio to an mp3 file and streams a volume level while recording. record
 * builds the path, stops any earlier session, opens an AudioRecord on the microphone and starts a
 * thread that encodes what it reads with LAME into the file. stop ends the thread, finishes the
 * mp3, reports the file path through onFinish and releases the AudioRecord. As in HYAudioRecorder,
 * isRunning keeps the thread alive and decides whether stop reports a finished file.
 */
package cn.belrelin.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class HYAudioRecorderMp3 extends HYAudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    /**
     * 100 ms of 16-bit mono PCM at 16 kHz; the volume is reported once per this many bytes read.
     */
    private static final int VOLUME_BYTES = SAMPLE_RATE / 10 * 2;
    private AudioRecord audioRecord = null;
    private LameEncoder encoder = null;
    private FileOutputStream output = null;
    private String filePath = null;
    private volatile boolean isRunning = false;
    private Thread encodeThread = null;

    HYAudioRecorderMp3(final RecorderCallback callback) {
        super(callback);
    }

    @Override
    public void record(final String basePath) {
        try {
            filePath = basePath + ".mp3";
            stop();

            File parent = new File(filePath).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false));
            output = new FileOutputStream(filePath);
            audioRecord.startRecording();

            isRunning = true;

            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] pcm = new byte[VOLUME_BYTES];
                        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                        int peak = 0;
                        int bytesSinceVolume = 0;
                        while (isRunning) {
                            int read = audioRecord.read(pcm, 0, pcm.length);
                            if (read <= 0) {
                                Thread.sleep(10);
                                continue;
                            }
                            output.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                            for (int i = 0; i + 1 < read; i += 2) {
                                peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
                            }
                            bytesSinceVolume += read;
                            if (bytesSinceVolume >= VOLUME_BYTES) {
                                // Normalize the peak amplitude to the 0..1 range
                                double amplitude = peak / 32768.0;
                                Log.d(TAG, "volume val:" + amplitude);
                                recorderCallback.onVolumeNum((float) amplitude);
                                peak = 0;
                                bytesSinceVolume = 0;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            encodeThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            isRunning = false;
            release();
        }
    }

    @Override
    public void stop() {
        boolean wasRunning = isRunning;
        isRunning = false;
        if (encodeThread != null) {
            try {
                encodeThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            encodeThread = null;
        }

        if (audioRecord != null) {
            try {
                if (wasRunning) {
                    audioRecord.stop();
                    byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                    output.write(mp3, 0, encoder.encodeFinish(mp3));
                    output.close();
                    output = null;
                    recorderCallback.onFinish(filePath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                release();
            }
        }
    }

    private void release() {
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
