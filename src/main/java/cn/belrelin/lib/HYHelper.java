/*
 * Static Android helpers used by other code: runtime permission checks and requests, content URIs
 * for files, URI access granted to other apps, and posting work to a background pool or to the
 * Cocos2d-x GL or UI thread.
 */
package cn.belrelin.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class HYHelper {

    /**
     * A cached pool, so each submitted task runs at once on a reused or new thread.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    private static final String PERMISSIONS_ASKED = "permissions_asked";

    /**
     * Returns true on systems before API 23, where permissions are granted at install. Otherwise
     * it stops and returns false at the first permission not granted.
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        boolean isEnable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int flag = ContextCompat.checkSelfPermission(activity, permission);
                if (flag != PackageManager.PERMISSION_GRANTED) {
                    return isEnable;
                }
            }
            isEnable = true;
        } else {
            isEnable = true;
        }
        return isEnable;
    }

    /**
     * Remembers each permission asked for, so `isDeniedForever` can tell a first request from a
     * refusal for good.
     */
    public static void requestPermissions(final Activity activity, final String[] permission,
                                          final int requestCode) {
        SharedPreferences.Editor asked = activity.getSharedPreferences(PERMISSIONS_ASKED, Context.MODE_PRIVATE).edit();
        for (String name : permission) {
            asked.putBoolean(name, true);
        }
        asked.apply();
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    /**
     * True when the permission was asked for before and the system shows no rationale any more,
     * which means the user chose never to be asked again.
     */
    public static boolean isDeniedForever(Activity activity, String permission) {
        return activity.getSharedPreferences(PERMISSIONS_ASKED, Context.MODE_PRIVATE).getBoolean(permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * An empty result array means the request was cancelled, so that case counts as not granted.
     */
    public static boolean isPermissionsGranted(String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || permissions.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The authority is the package name plus ".FileProvider". `FileProvider` throws unless a
     * provider with that authority is declared in the manifest and covers the file's directory.
     */
    public static Uri createFileUri(Activity activity, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".FileProvider", file);
    }

    /**
     * Gives read and write access to the URI to every app whose activity can handle the intent.
     * Call it before starting the intent.
     */
    public static void grantUriPermission(Context context, Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static void runOnThread(Runnable run) {
        executorService.submit(run);
    }

    /**
     * The task is dropped without running when the current activity is not a `Cocos2dxActivity`.
     */
    public static void runOnGLThread(Runnable r) {
        final Activity activity = Cocos2dxHelper.getActivity();
        if (activity instanceof Cocos2dxActivity) {
            ((Cocos2dxActivity) activity).runOnGLThread(r);
        }
    }

    /**
     * The task is dropped when no activity is set.
     */
    public static void runOnUiThread(Runnable r) {
        final Activity activity = Cocos2dxHelper.getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }
}
