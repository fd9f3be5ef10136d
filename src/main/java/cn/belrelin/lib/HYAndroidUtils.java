/*
 * Static bridge between a Cocos2d-x game and Android: it loads channel settings from an asset,
 * sets full-screen mode, sends messages to the JavaScript side, and writes or reads the clipboard.
 * initCtx is meant to run first, since it fills the cached channel fields and calls the native
 * init. The channel getters also switch on isCanSendToJs, and until one of them runs, sendToJs
 * drops every message. Clipboard reading is split in two: readPasteboard posts the read to the UI
 * thread and getClipboardString returns what it stored.
 */
package cn.belrelin.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import notchtools.geek.com.notchtools.NotchTools;
import notchtools.geek.com.notchtools.helper.DeviceBrandTools;
import notchtools.geek.com.notchtools.helper.SystemProperties;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class HYAndroidUtils {

    /**
     * Starts false and is set true only by getChannel or getChannelId; until then sendToJs logs
     * and discards every message.
     */
    public static boolean isCanSendToJs = false;

    /**
     * The "notinit" value tells readChannel that the properties asset has not been loaded yet.
     */
    private static String channel = "notinit";
    private static String channelId = "-10000";
    private static String tuiguangId = "0";
    private static String clipboardString = "";

    /**
     * readChannel fills the static fields before the native side gets the context. Oppo and Vivo
     * devices then get the full-screen mode that keeps the status bar, and all other brands get
     * the one without it.
     */
    public static void initCtx(Activity ctx) {
        readChannel(ctx);
        nativeInitCtx(ctx);

        if (HYAndroidUtils.isVivoOppo()) {
            NotchTools.getFullScreenTools().fullScreenUseStatus(ctx);
        } else {
            NotchTools.getFullScreenTools().fullScreenDontUseStatus(ctx);
        }
    }

    public static String getChannel() {
        isCanSendToJs = true;
        return channel;
    }

    public static String getChannelId() {
        isCanSendToJs = true;
        return channelId;
    }

    /**
     * Returns 0 when the key was missing (null) or the text is not a number: "12" gives 12, while
     * "abc" makes parseInt throw, which is printed and yields 0.
     */
    public static int getTuiguangId() {
        try {
            if (tuiguangId != null) {
                return Integer.parseInt(tuiguangId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Loads channelid.properties once. If opening or reading fails, channel stays "notinit" and a
     * later call retries. If a key is missing, its field becomes null, and a null channel stops
     * further reloads because it no longer equals "notinit".
     */
    public static void readChannel(Context ctx) {
        if ("notinit".equals(channel)) {
            Properties prop = new Properties();
            InputStream inputStream = null;
            try {
                inputStream = ctx.getAssets().open("channelid.properties");
                prop.load(inputStream);

                channelId = prop.getProperty("channelid");
                channel = prop.getProperty("channelname");
                tuiguangId = prop.getProperty("tuiguangId");

                Log.d("--", "channel id:" + channelId);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static native void nativeInitCtx(Context ctx);

    public static String getSystemProperty(String name) {
        return SystemProperties.getInstance().get(name);
    }

    public static boolean isVivoOppo() {
        return (DeviceBrandTools.getInstance().isOppo() || DeviceBrandTools.getInstance().isVivo());
    }

    public static int getNotchHeight() {
        Log.e("ss911", "--getNotchHeight--");
        return NotchTools.getFullScreenTools().getNotchHeight(Cocos2dxHelper.getActivity().getWindow());
    }

    public static void sendToJs(String cmd, String msg) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("cmd", cmd);
        m.put("msg", msg);
        sendToJs(m);
    }

    /**
     * The map becomes a JSON object passed as the only argument to
     * window.NativeCallback.onStaticNativeCallback, evaluated on the Cocos2d-x GL thread; for
     * example, cmd "a" and msg "b" become one object with both keys. Conversion or evaluation
     * errors are printed and dropped.
     */
    public static void sendToJs(final Map<String, String> dict) {

        if (isCanSendToJs) {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (new JSONObject(dict));
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("window.NativeCallback.onStaticNativeCallback(%s)", obj.toString()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            Log.d("ss911", "can not send js!");
        }
    }

    public static void copyToPasteboard(final String string) {
        final Activity ctx = Cocos2dxHelper.getActivity();
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("label", string);
                    clipboard.setPrimaryClip(clipData);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(string);
                }
            }
        });
    }

    /**
     * Clears clipboardString at once and refills it later on the UI thread. getClipboardString
     * therefore returns an empty string until that runnable has run, and also when the clipboard
     * is empty or holds no text. When the clip has several items, the last one is taken.
     */
    public static void readPasteboard() {
        final Activity ctx = Cocos2dxHelper.getActivity();
        clipboardString = "";

        // The clipboard is read asynchronously on the UI thread; the result is fetched via getClipboardString()
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    int count = 0;
                    if (clipboard.getPrimaryClip() != null) {
                        count = clipboard.getPrimaryClip().getItemCount();
                    }
                    if (count > 0) {
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(count - 1);
                        if (item != null && item.getText() != null) {
                            clipboardString = item.getText().toString();
                        }
                    }
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.getText() != null) {
                        clipboardString = clipboard.getText().toString();
                    }
                }
            }
        });
    }

    public static String getClipboardString() {
        return clipboardString;
    }
}
