/*
 * Robolectric tests of the Java bridges after KillerActivity is started through AppHarness, each
 * test starting it anew. Results are read through Robolectric shadows, so permission requests,
 * started intents and posted work are checked without a device. Main-looper work runs only when a
 * test idles that looper, which shows whether a call posts its work or runs it at once.
 */
package cn.belrelin.lib;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.ss911.android.AppHarness;
import cn.ss911.android.HYUtils;
import cn.ss911.android.KillerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs that run on the first commit's own code once the app is started.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * The shadow keeps only the latest request, so call this right after the call under test; it
     * checks the code and the exact permission order.
     */
    private static void assertRequested(KillerActivity activity, int requestCode, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    @Test
    public void clipboardGivesTheLastTextOnceTheUiThreadHasRun() throws Exception {
        KillerActivity activity = AppHarness.start();
        // Copy and read both finish on the main looper: draining the GL thread that called
        // readPasteboard still leaves the text empty, and only idling the main looper brings "a".
        HYAndroidUtils.copyToPasteboard("a");
        Cocos2dxHelper.runOnGLThread(HYAndroidUtils::readPasteboard);
        AppHarness.drainGLThread();
        assertEquals("", HYAndroidUtils.getClipboardString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a", HYAndroidUtils.getClipboardString());

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("label", "first");
        // Called directly on the test's main thread, readPasteboard updates at once, and with two
        // items it keeps the last one's text.
        clip.addItem(new ClipData.Item("last"));
        clipboard.setPrimaryClip(clip);
        HYAndroidUtils.readPasteboard();
        assertEquals("last", HYAndroidUtils.getClipboardString());

        // An empty clipboard reads back as the empty string, not null.
        clipboard.clearPrimaryClip();
        HYAndroidUtils.readPasteboard();
        assertEquals("", HYAndroidUtils.getClipboardString());
    }

    @Test
    public void screenQueriesAndOrientation() {
        KillerActivity activity = AppHarness.start();
        // False for the default maker, true once the manufacturer is set to one the check matches.
        assertFalse(HYAndroidUtils.isVivoOppo());
        ShadowBuild.setManufacturer("vivo");
        assertTrue(HYAndroidUtils.isVivoOppo());
        assertEquals(0, HYAndroidUtils.getNotchHeight());
        assertEquals("35", HYAndroidUtils.getSystemProperty("ro.build.version.sdk"));

        // "V" asks the running activity for portrait and "H" for landscape.
        HYUtils.setOrientation("V");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        HYUtils.setOrientation("H");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void hyUtilsChecksAskOnlyWhenCallbackIsOne() {
        KillerActivity activity = AppHarness.start();
        // With callback 0 the check only answers, 0 for not granted, and asks nothing; with 1 it
        // also requests the permission under a fixed code.
        assertEquals(0, HYUtils.checkPermissionRecordAudio(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, HYUtils.checkPermissionRecordAudio(1));
        assertRequested(activity, 2010, RECORD_AUDIO);
        assertEquals(0, HYUtils.checkPermissionWriteExternal(1));
        // Write access is asked for together with read access, in that order, under one code.
        assertRequested(activity, 2011, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        assertEquals(0, HYUtils.checkPermission(READ_EXTERNAL_STORAGE, 1));
        // A check for READ_EXTERNAL_STORAGE requests READ_MEDIA_IMAGES instead, under its own
        // code.
        assertRequested(activity, 2019, READ_MEDIA_IMAGES);

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE, READ_MEDIA_IMAGES);
        // Once granted, each of the three checks returns 1.
        assertEquals(1, HYUtils.checkPermissionRecordAudio(1));
        assertEquals(1, HYUtils.checkPermissionWriteExternal(1));
        assertEquals(1, HYUtils.checkPermission(READ_EXTERNAL_STORAGE, 1));
    }

    @Test
    public void openIdUtilsTellsGrantedAskableAndRefused() {
        KillerActivity activity = AppHarness.start();
        // isNeedRequest answers 1 for granted, 2 for askable and 3 for refused for good; never
        // asked and with no rationale it is 2, and requestReadPhonePermission asks and returns
        // that state.
        assertEquals(2, OpenIdUtils.isNeedRequest(READ_PHONE_STATE));
        assertEquals(2, OpenIdUtils.requestReadPhonePermission());
        assertRequested(activity, 2010, READ_PHONE_STATE);

        // Denied once: the system shows a rationale, and the request can go again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        // With a rationale shown the state stays 2, and requestPermission asks under the caller's
        // own code.
        assertEquals(2, OpenIdUtils.isNeedRequest(READ_PHONE_STATE));
        assertEquals(2, OpenIdUtils.requestPermission(READ_PHONE_STATE, 7));
        assertRequested(activity, 7, READ_PHONE_STATE);

        // Denied for good: asked before, and no rationale any more.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        // Asked before and with no rationale, both calls now report 3.
        assertEquals(3, OpenIdUtils.isNeedRequest(READ_PHONE_STATE));
        assertEquals(3, OpenIdUtils.requestPermission(READ_PHONE_STATE, 8));
        // requestQuickPermissionInUI asks for write and read storage under a code of its own.
        OpenIdUtils.requestQuickPermissionInUI();
        assertRequested(activity, 1092, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);

        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        assertEquals(1, OpenIdUtils.isNeedRequest(READ_PHONE_STATE));
        assertEquals(1, OpenIdUtils.requestPermission(READ_PHONE_STATE, 7));
    }

    @Test
    public void openIdPrefersThePhonesIdThenTheSavedOne() {
        KillerActivity activity = AppHarness.start();
        // With storage mounted and no phone permission, getOpenId makes a 32-digit uppercase hex
        // id, and the second call returns the same one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        String made = OpenIdUtils.getOpenId();
        assertTrue(made, made.matches("[0-9A-F]{32}"));
        assertEquals(made, OpenIdUtils.getOpenId());

        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        // With the phone permission granted and a device id set, the device id is returned instead
        // of the saved id.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        assertEquals("860000000000001", OpenIdUtils.getOpenId());
        // getMD5 gives its digest as 32 uppercase hex digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", OpenIdUtils.getMD5("abc"));
    }

    @Test
    public void otherAppsOpenSettingsAndTheStore() {
        ShadowActivity activity = shadowOf(AppHarness.start());
        // The settings intent targets this app's own package through a package: URI.
        HYUtils.jumpToAppSetting();
        Intent settings = activity.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:cn.ss911.android.mi", settings.getDataString());

        // launchAppDetail reads JSON: "mk" names the store app the intent goes to and "pk" the
        // package to show, which defaults to this app's own.
        assertEquals(1, HYUtils.launchAppDetail("{\"mk\":\"com.xiaomi.market\"}"));
        Intent store = activity.getNextStartedActivity();
        assertEquals("market://details?id=cn.ss911.android.mi", store.getDataString());
        assertEquals("com.xiaomi.market", store.getPackage());
        assertEquals(1, HYUtils.launchAppDetail("{\"mk\":\"com.xiaomi.market\",\"pk\":\"com.other\"}"));
        assertEquals("market://details?id=com.other", activity.getNextStartedActivity().getDataString());
        // Without "mk" it returns 0 and starts nothing.
        assertEquals(0, HYUtils.launchAppDetail("{\"pk\":\"com.other\"}"));
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void fileUrisComeFromTheProviderAndAreGrantedToHandlers() {
        KillerActivity activity = AppHarness.start();
        // An empty path gives null; other paths map under the authority made from the package
        // name, external storage as "external" and the files folder as "files".
        assertNull(HYHelper.createFileUri(activity, ""));
        Uri external = HYHelper.createFileUri(activity, new File(Environment.getExternalStorageDirectory(), "shot.png").getPath());
        assertEquals("content://cn.ss911.android.mi.FileProvider/external/shot.png", external.toString());
        Uri file = HYHelper.createFileUri(activity, new File(activity.getFilesDir(), "a.txt").getPath());
        assertEquals("content://cn.ss911.android.mi.FileProvider/files/a.txt", file.toString());

        Intent view = new Intent(Intent.ACTION_VIEW);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.viewer";
        // One handler is registered for ACTION_VIEW, so exactly one package should receive the
        // grant.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        List<String> granted = new ArrayList<>();
        // The wrapper records each grant instead of passing it on, so the package, URI and flags
        // can be compared.
        HYHelper.grantUriPermission(new ContextWrapper(activity) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(toPackage + " " + uri + " " + modeFlags);
            }
        }, view, file);
        int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(Collections.singletonList("com.viewer " + file + " " + readWrite), granted);
    }

    @Test
    public void tasksRunOnTheThreadsAskedFor() throws Exception {
        AppHarness.start();
        BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        HYHelper.runOnThread(() -> ran.add("pool on main: " + Looper.getMainLooper().isCurrentThread()));
        assertEquals("pool on main: false", ran.poll(5, TimeUnit.SECONDS));
        HYHelper.runOnGLThread(() -> ran.add(Thread.currentThread().getName()));
        assertEquals("GLThread", ran.poll(5, TimeUnit.SECONDS));

        // Posted from a non-main thread, runOnUiThread only queues the task: after the join
        // nothing has run, and it runs on main once the looper is idled.
        Thread game = new Thread(() -> HYHelper.runOnUiThread(() -> ran.add("ui on main: " + Looper.getMainLooper().isCurrentThread())));
        game.start();
        game.join();
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ui on main: true", ran.poll());
    }
}
