/*
 * Plain stand-in for the NUI speech SDK's recogniser, whose work is done by a cloud service that
 * is not rebuilt here. A dialog pulls the app's audio until it is stopped, then reports one final
 * result that tells how many audio bytes it received.
 */
package com.alibaba.idst.nui;

public class NativeNui {
    private static final int ERROR_NOT_INITIALIZED = -1;

    private INativeNuiCallback callback = null;
    private String params = null;
    private volatile boolean running = false;
    private Thread dialogThread = null;
    private long receivedBytes = 0;

    public int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        this.callback = callback;
        return 0;
    }

    public int setParams(String params) {
        this.params = params;
        return 0;
    }

    public int startDialog(Constants.VadMode vadMode, String dialogParams) {
        if (callback == null) {
            return ERROR_NOT_INITIALIZED;
        }
        stopDialog();
        receivedBytes = 0;
        running = true;
        dialogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[640];
                while (running) {
                    int size = callback.onNuiNeedAudioData(buffer, buffer.length);
                    if (size > 0) {
                        receivedBytes += size;
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        dialogThread.start();
        return 0;
    }

    public int stopDialog() {
        if (dialogThread == null) {
            return 0;
        }
        running = false;
        try {
            dialogThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        dialogThread = null;
        AsrResult result = new AsrResult();
        result.finish = true;
        result.asrResult = "received " + receivedBytes + " bytes";
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_RESULT, 0, 0, null, result);
        return 0;
    }
}
