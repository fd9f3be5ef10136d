/*
 * Static helpers the game calls for runtime permissions, for opening this app's system settings
 * page, for opening an app-store page and for switching screen orientation. The permission methods
 * share one pattern: check through HYHelper, ask for the permission when callback is 1, and return
 * 1 if it is already granted or 0 otherwise. A 0 after a request therefore only means the answer
 * is still pending.
 */
package cn.ss911.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.belrelin.lib.HYHelper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class HYUtils {
	/**
	 * 检查是否有RECORD_AUDIO权限
	 */
	public static int checkPermissionRecordAudio(int callback) {
		String permissionStr = "android.permission.RECORD_AUDIO";
		// Splitting gives a one-element array here; the same form handles lists such as the two
		// storage permissions below.
		String[] permissionStrs = permissionStr.split(",");
		if (!HYHelper.checkPermission(Cocos2dxHelper.getActivity(), permissionStrs)) {
			if (callback == 1) {
				HYHelper.requestPermissions(Cocos2dxHelper.getActivity(), permissionStrs,
						2010);
			}
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * 检查是否有WRITE_EXTERNAL_STORAGE权限
	 */
	public static int checkPermissionWriteExternal(int callback) {
		String permissionStr = "android.permission.WRITE_EXTERNAL_STORAGE,android.permission.READ_EXTERNAL_STORAGE";
		String[] permissionStrs = permissionStr.split(",");
		if (!HYHelper.checkPermission(Cocos2dxHelper.getActivity(), permissionStrs)) {
			if (callback == 1) {
				HYHelper.requestPermissions(Cocos2dxHelper.getActivity(), permissionStrs,
						2011);
			}
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * 检查指定权限
	 */
	public static int checkPermission(String permissionStr, int callback) {
		// From API level 33, a request for the storage read permission is checked as the
		// image-media permission instead; other names pass through unchanged.
		if ("android.permission.READ_EXTERNAL_STORAGE".equals(permissionStr) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionStr = "android.permission.READ_MEDIA_IMAGES";
		}
		Log.d("demoapp", "permissionStr:" + permissionStr);

		String[] permissionStrs = new String[] { permissionStr };
		if (!HYHelper.checkPermission(Cocos2dxHelper.getActivity(), permissionStrs)) {
			if (callback == 1) {
				HYHelper.requestPermissions(Cocos2dxHelper.getActivity(), permissionStrs,
						2019);
			}
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * 跳转当前应用设置界面
	 */
	public static void jumpToAppSetting() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context activity = Cocos2dxHelper.getActivity();
		// API 9 and above open the application details settings screen for this package; the else
		// branch builds the older settings-app intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		} else {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
				intent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
			}
		}

		activity.startActivity(intent);
	}

	/**
	 * 跳转市场
	 */
	public static int launchAppDetail(String jsonString) {
		try {
			Context context = Cocos2dxHelper.getActivity();
			JSONObject json = new JSONObject(jsonString);
			// "mk" is required and names the store app the intent is limited to. "pk" is optional
			// and defaults to this app's own package. A JSON error, or no activity able to handle
			// the intent, is caught and returns 0.
			String marketPackage = json.getString("mk");
			String packageName = context.getPackageName();
	
			Uri uri = Uri.parse("market://details?id=" + (json.has("pk") ? json.getString("pk") : packageName));
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			intent.setPackage(marketPackage);
	
			//设置成全新的task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 动态设置横屏还是竖屏
	 */
	public static void setOrientation(String orientation){
		// Only "V" selects portrait; every other value gives landscape, and a null argument
		// throws.
		if(orientation.equals("V")){
			((AppActivity)SDKWrapper.getInstance().getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			((AppActivity)SDKWrapper.getInstance().getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
