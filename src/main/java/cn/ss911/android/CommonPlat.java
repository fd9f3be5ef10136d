/*
 * Starts the Umeng analytics SDK with the manifest's app key and reports user sign-ins, using the
 * build flavor as both channel and sign-in provider; login and register make the same sign-in
 * call.
 */
package cn.ss911.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.ss911.android.mi.BuildConfig;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * Sets up Umeng with the manifest's app key and the build's channel, and signs users in.
 */
public class CommonPlat {
	public static void umengAppInit(Application app) {
		String appKey = null;
		try {
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			appKey = info.metaData.getString("UMENG_APPKEY");
		} catch (Exception e) {
			// A failed lookup, including absent meta-data, leaves appKey null, and init below
			// still runs with it.
			e.printStackTrace();
		}
		UMConfigure.init(app, appKey, BuildConfig.FLAVOR, UMConfigure.DEVICE_TYPE_PHONE, "");
	}

	public static void umengLogin(String userID) {
		MobclickAgent.onProfileSignIn(BuildConfig.FLAVOR, userID);
	}

	public static void umengRegister(String userID) {
		MobclickAgent.onProfileSignIn(BuildConfig.FLAVOR, userID);
	}
}
