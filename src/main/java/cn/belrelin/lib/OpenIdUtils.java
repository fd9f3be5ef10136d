/*
 * Reads and requests Android runtime permissions through `HYHelper`, always using the current
 * `Cocos2dxActivity`. It also builds a stable device identifier. `getOpenId` prefers the phone's
 * device ID, which needs `READ_PHONE_STATE`. Failing that, it uses an ID saved in a hidden file in
 * external storage, and otherwise it makes a new MD5 hash and saves it there. The result codes
 * 1/2/3 share one meaning across `requestPermission` and `isNeedRequest`.
 */
package cn.belrelin.lib;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class OpenIdUtils {

    final private static int REQUEST_PHONE_STATE = 2010;
    final private static int WRITE_EXTERNAL_STORAGE = 2020;
    final private static int READ_EXTERNAL_STORAGE = 2021;


    /**
     * 请求权限，允许的动作,会自动保存权限设置,下次授权就不会提示
     *
     * @return 1表示已经授权，2表示系统第一次请求授权，3表示权限不可用
     */
    public static int requestPermission(String permissionStr, int requestCode) {
        // Unless the user refused it for good, the request is sent at once and 2 is returned. The
        // outcome arrives later in the activity's permission callback. If anything throws, 1 is
        // returned, as if the permission were granted.
        try {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            String[] permission = {permissionStr};
            boolean res = HYHelper.checkPermission(activity, permission);
            if (res) { // 已经授权
                return 1;
            }
            boolean deniedForever = HYHelper.isDeniedForever(activity, permissionStr);
            if (!deniedForever) { // 请求权限
                HYHelper.requestPermissions(activity, permission, requestCode);
                return 2;
            }
            return 3; // 权限不可用
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * 在请求权限前，先判断是否需要请求
     *
     * @return 1标识已经授权，2是可以请求，3是无法再请求
     */
    public static int isNeedRequest(String permissionStr) {
        int retFlag = 1;
        // Below API 23 this always returns 1, matching `HYHelper.checkPermission`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            String[] permission = {permissionStr};
            boolean res = HYHelper.checkPermission(activity, permission);
            if (!res) { // 没有授权
                boolean deniedForever = HYHelper.isDeniedForever(activity, permissionStr);
                if (!deniedForever) { // 可以请求权限
                    retFlag = 2;
                } else {  // 不可再请求权限
                    retFlag = 3;
                }
            }
        }
        return retFlag;
    }

    /**
     * 快速要权限,目前是三个，会一起要，
     * 只请求还可以请求的权限
     */
    public static void requestQuickPermission() {
        // Each permission is included only if `isNeedRequest` returns 2, and all of them go in a
        // single request. If none qualify, nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

            List<String> requestListStr = new ArrayList<String>();

            if (isNeedRequest(Manifest.permission.READ_PHONE_STATE) == 2) {
                requestListStr.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (isNeedRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 2) {
                requestListStr.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (isNeedRequest(Manifest.permission.READ_EXTERNAL_STORAGE) == 2) {
                requestListStr.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(!requestListStr.isEmpty()){
                HYHelper.requestPermissions(activity,
                        requestListStr.toArray(new String[requestListStr.size()]),
                        1092);
            }
        }
    }

    /**
     * Posts `requestQuickPermission` to the UI thread, so it can be called from the game thread.
     */
    public static void requestQuickPermissionInUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenIdUtils.requestQuickPermission();
                }
            });
        }
    }


    /**
     * 申请读取手机状态权限
     */
    public static int requestReadPhonePermission() {
        // Uses `REQUEST_PHONE_STATE`, which is the only code `onRequestPermissionsResult` reacts
        // to.
        return requestPermission(Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE);
    }

    /**
     * 如果没有权限，获取到的是空
     */
    public static String getDeviceId() {
        // Starts empty and stays empty when the permission is missing, the call throws, or the
        // system returns null.
        String deviceId = "";
        try {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            String[] permission = {Manifest.permission.READ_PHONE_STATE};
            boolean res = HYHelper.checkPermission(activity, permission);
            if (res) { // 已经授权
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(deviceId == null){
            deviceId = "";
        }
        return deviceId;
    }


    public static void onRequestPermissionsResult(final int requestCode,
                                                  final String[] permissions, final int[] grantResults) {
        // 如果请求被取消，则结果数组为空
        if (requestCode == REQUEST_PHONE_STATE) {
            // The result of the check is not used, so this callback has no effect on state.
            HYHelper.isPermissionsGranted(permissions, grantResults);
        }
    }

    /**
     * 优先用设备号，其次用保存的id，都没有则生成新的id并保存
     */
    public static String getOpenId() {
        String openId = "";
        String phoneId = getDeviceId();
        try {
            // A device ID, when present, is returned as is and the saved file is not touched.
            if (!"".equals(phoneId)) {
                return phoneId;
            }
            openId = readDeviceID();
            if (!"".equals(openId)) {
                return openId;
            }

            // A new random UUID is turned into 32 hex characters with the dashes removed, then
            // hashed to 32 uppercase hex characters. If saving fails, the next call makes a
            // different ID.
            UUID uuid = UUID.randomUUID();
            openId = uuid.toString().replace("-", "");
            openId = getMD5(openId);
            saveDeviceID(openId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return openId;
    }

    public static String getMD5(String message) {
        String md5sign = "";
        try {
            // Uses the platform's default charset for the input bytes. It returns an empty string
            // if hashing throws.
            byte[] sourceData = message.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(sourceData);
            byte[] md5 = mdInst.digest();
            md5sign = bytesToHex(md5, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return md5sign;
    }

    private static String bytesToHex(byte[] bytes, boolean upperCase) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so -1 becomes 255 and prints "ff". Values under 16 get a leading
            // zero, so 10 prints "0a" and every byte takes exactly two characters.
            int data = bytes[i];
            if (data < 0) {
                data = data + 256;
            }
            if (data < 16) {
                buff.append("0");
            }
            buff.append(Integer.toHexString(data));
        }
        if (upperCase) {
            return buff.toString().toUpperCase();
        }
        return buff.toString().toLowerCase();
    }

    /**
     * A name starting with a dot, kept in the root of external storage.
     */
    final private static String OPENID_FILE = ".ss911DeviceId";

    /**
     * Writes nothing when external storage is not mounted, and errors are only printed. The file
     * is overwritten each time.
     */
    private static void saveDeviceID(String deviceid) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(Environment.getExternalStorageDirectory(), OPENID_FILE);
                FileOutputStream fos = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
                try {
                    writer.write(deviceid);
                } finally {
                    writer.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the whole file content, with no trimming, or an empty string when storage is not
     * mounted, the file is missing or reading fails.
     */
    private static String readDeviceID() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(Environment.getExternalStorageDirectory(), OPENID_FILE);
                if (file.exists()) {
                    StringBuffer deviceId = new StringBuffer("");

                    FileInputStream fis = new FileInputStream(file);
                    InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    try {
                        for (int c = 0; (c = bufferedReader.read()) > -1; ) {
                            deviceId.append((char) c);
                        }
                    } finally {
                        bufferedReader.close();
                    }
                    return deviceId.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
