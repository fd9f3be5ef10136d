/*
 * Bridges recorded audio to the NativeNui speech recognizer and reports its events back to
 * JavaScript. newIns creates the shared instance for an activity and hands the native side a
 * direct buffer through setAudioRecordByteBuffer. onRecordAudioFrame copies frames from that
 * buffer into a ByteQueue, and onNuiNeedAudioData drains the queue when the recognizer asks for
 * audio. startAliNui and stopAliNui run their work on the UI thread. Starting initializes
 * NativeNui lazily, sends parameters when the service type changes, opens a dialog and clears the
 * queue. Each recognizer event is formatted as text and passed to HYAndroidUtils.sendToJs.
 */
package cn.ss911.android.audio;

import android.app.Activity;
import android.util.Log;

import cn.belrelin.lib.HYAndroidUtils;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecognition implements INativeNuiCallback {
    protected String TAG = "HYREC";
    /**
     * Direct buffer handed to native code in newIns; onRecordAudioFrame reads each frame from the
     * start of its content.
     */
    private ByteBuffer buffer = ByteBuffer.allocateDirect(6400);
    private Activity activity = null;
    /**
     * Queue of 64000 bytes, ten times the frame buffer, holding audio between recording and the
     * recognizer's reads.
     */
    private ByteQueue byteQueue = new ByteQueue(64000);
    protected NativeNui nui_instance = null;
    /**
     * Service type last sent to the recognizer, kept as text. genParams parses it with
     * Integer.parseInt, so it must hold a decimal integer.
     */
    private String lastServiceType = "-1";

    /**
     * Replaced on each newIns call, so only the most recent activity's instance is kept here.
     */
    private static AudioRecognition ins = null;

    /**
     * Must run before startAliNui or stopAliNui, since both post to the activity set here and
     * initNui reads assets through it.
     */
    public static void newIns(Activity act) {
        ins = new AudioRecognition();
        ins.activity = act;
        Log.d(ins.TAG, "init");
        ins.setAudioRecordByteBuffer(ins, ins.buffer);
    }

    protected void onRecordAudioFrame(int size) {
        // A frame is copied only when the buffer exposes a backing array, from where its content
        // starts in that array; otherwise it is dropped with a log.
        if (buffer.hasArray()) {
            byteQueue.add(Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + size), size);
        } else
            Log.e(TAG, "no array() ");
    }

    protected void startAliNui(final String appId, final String token, final String serviceType) {
        Log.d(TAG, "startAliNui " + appId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nui_instance == null)
                    initNui(appId, token);
                // Setup failed, so nothing starts; the next start tries it again.
                if (nui_instance == null)
                    return;

                setNuiParameters(serviceType);

                int ret = nui_instance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
                // Clearing after startDialog drops any audio queued before this start, including
                // leftovers from an earlier dialog.
                byteQueue.reset();
                Log.i(TAG, "start done with " + ret);
            }
        });
    }

    protected void stopAliNui() {
        Log.d(TAG, "stopAliNui ");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nui_instance != null) {
                    long ret = nui_instance.stopDialog();
                    Log.i(TAG, "cancel dialog " + ret + " end");
                }
            }
        });
    }

    protected void initNui(String appId, String token) {
        if (nui_instance == null) {
            // NativeNui is created only when the asset copy succeeds. A failed copy leaves
            // nui_instance null, so startAliNui returns early and retries on its next call.
            if (CommonUtils.copyAssetsData(activity)) {
                Log.i(TAG, "copy assets data done");
                nui_instance = new NativeNui();

                String asset_path = CommonUtils.getModelPath(activity);
                Log.i(TAG, "use workspace " + asset_path);
                // Each initialization gets its own debug directory under the external cache, named
                // with the current time in milliseconds.
                String debug_path = activity.getExternalCacheDir().getAbsolutePath() + "/debug_" + System.currentTimeMillis();
                AudioAliUtils.createDir(debug_path);
                // The return code is only logged. nui_instance stays set even if initialize
                // reports failure, so later starts skip initialization.
                int ret = nui_instance.initialize(this, genInitParams(asset_path, debug_path, appId, token), Constants.LogLevel.LOG_LEVEL_VERBOSE, false);
                Log.i(TAG, "result = " + ret);
            } else {
                Log.i(TAG, "copy assets failed");
            }
        }
    }

    protected void setNuiParameters(String serviceType) {
        // lastServiceType starts at "-1", so the first call sends parameters unless the type is
        // "-1"; later calls with an unchanged type do nothing.
        if (!lastServiceType.equals(serviceType)) {
            Log.d(TAG, "setNuiParameters:" + serviceType);
            lastServiceType = serviceType;
            // genParams reads lastServiceType, so the field has to be updated before this call.
            nui_instance.setParams(genParams());
        }
    }

    /**
     * Returns an empty string if building the JSON fails. Only the result's length is logged, not
     * its content.
     */
    protected String genInitParams(String workpath, String debug_path, String appKey, String token) {
        String result = "";
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("app_key", appKey);
            nls_config.put("token", token);
            nls_config.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            nls_config.put("device_id", AudioAliUtils.getDeviceId());
            nls_config.put("workspace", workpath);
            nls_config.put("debug_path", debug_path);
            nls_config.put("stop_wait_time_ms", "500");

            result = nls_config.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "InsideUserContext generated, length " + result.length());
        return result;
    }

    protected String genParams() {
        String params = "";
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("enable_intermediate_result", true);
            nls_config.put("max_sentence_silence", 200);
            nls_config.put("sample_rate", 16000);
            nls_config.put("sr_format", "pcm");
            nls_config.put("dns_timeout", 1000);
            nls_config.put("recv_timeout", 1000);
            nls_config.put("send_timeout_on_httpdns", 1000);
            nls_config.put("send_timeout_on_localdns", 1000);
            nls_config.put("speech_noise_threshold", 0.9);

            JSONObject parameters = new JSONObject();
            parameters.put("nls_config", nls_config);
            // A non-numeric service type makes parseInt throw NumberFormatException. The catch
            // below does not handle it, so the exception propagates to the caller.
            parameters.put("service_type", Integer.parseInt(lastServiceType));

            params = parameters.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private String genDialogParams() {
        String params = "";
        try {
            JSONObject dialog_params = new JSONObject();
            // The object has no entries, so the dialog starts with "{}" as its parameters.
            params = dialog_params.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "dialog params: " + params);
        return params;
    }

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
    }

    @Override
    public void onNuiAudioRMSChanged(float val) {
    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {
    }

    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        // Returns the number of bytes copied, at most len. It returns 0 when the queue is empty,
        // since read never waits for more data.
        return byteQueue.read(buffer, len);
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, final int resultCode, final int arg2, KwsResult kwsResult, AsrResult asrResult) {
        Log.i(TAG, "event=" + event);
        if (event == Constants.NuiEvent.EVENT_ASR_RESULT ||
                event == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT ||
                event == Constants.NuiEvent.EVENT_SENTENCE_END) {

        } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR) {
            Log.e(TAG, "event=" + event + " code:" + resultCode);
        } else if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {

        }
        // finish becomes 1 only when a result is present and marked finished. Events without a
        // result send 0 and empty text.
        int finish = 0;
        String result = "";
        if (asrResult != null) {
            if (asrResult.finish)
                finish = 1;
            result = asrResult.asrResult;
        }

        // finish`event`code`text, forwarded to the JS side
        String sendEvent = String.format(Locale.CHINA, "%d`%d`%d`%s", finish, event.ordinal(), resultCode, result);
        Log.d(TAG, sendEvent);

        HYAndroidUtils.sendToJs("alinui", sendEvent);
    }

    protected native void setAudioRecordByteBuffer(AudioRecognition ins, ByteBuffer buffer);
}
