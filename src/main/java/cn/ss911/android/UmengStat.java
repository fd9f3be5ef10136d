/*
 * Sends game analytics events to the Umeng MobclickAgent. appInit2 must run first: it sets
 * isTuiguang when HYAndroidUtils.getTuiguangId() is above 0 and then initializes through
 * CommonPlat. login, register, role and pay do nothing while that flag is false, but profile
 * sign-in and sign-off are always sent. Each event is posted to the activity's UI thread, so a
 * caller returns before the event is recorded.
 */
package cn.ss911.android;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.belrelin.lib.HYAndroidUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class UmengStat {
	/**
	 * Set only by appInit2 and never cleared.
	 */
	private static boolean isTuiguang = false;
	public static void appInit2(Application app) {
		Log.d("demoapp", "UmengStat appInit0");
		if (HYAndroidUtils.getTuiguangId() > 0) {
			Log.d("demoapp", "isTuiguang");
			isTuiguang = true;
		}
		if (isTuiguang) {
			CommonPlat.umengAppInit(app);
		}
	
	}
	public static void appInit(Application app) {
	}
	public static void onResume(final Activity activity) {
	}
	public static void onPause(final Activity activity) {
	}
	public static void onProfileSignIn(final String userID, final boolean init) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
			public void run() {
				MobclickAgent.onProfileSignIn(userID);
			}
		});
	}
	public static void onProfileSignOff() {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
			public void run() {
				MobclickAgent.onProfileSignOff();
			}
		});
	}
	public static void login(final String userID) {
		if (isTuiguang) {
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
				public void run() {
					Log.d("UM", "login");
					Map<String, String> map = new HashMap<String, String>();
					map.put("userid", userID);
					// The event carries the user id under "userid", and the same id is also passed
					// to CommonPlat.
					MobclickAgent.onEvent(Cocos2dxHelper.getActivity(), "__login", map);
					CommonPlat.umengLogin(userID);
				}
			});
		}
	}
	public static void register(final String userID) {
		if (isTuiguang) {
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
				public void run() {
					Log.d("UM", "register");
					Map<String, String> map = new HashMap<String, String>();
					map.put("userid", userID);
					MobclickAgent.onEvent(Cocos2dxHelper.getActivity(), "__register", map);
					CommonPlat.umengRegister(userID);
				}
			});
		}
	}
	public static void role(final String string) {
		if (isTuiguang) {
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
				public void run() {
					try{
						Log.d("quicks", "role");
						// Parsing happens on the UI thread after the post, so a missing key throws
						// there and is caught and printed inside the Runnable, not by the caller.
						// Every listed key must be present, even though only roleName goes into
						// the "__create_role" event.
						JSONObject json = new JSONObject(string);
						/// 用户ID
						String userID      = json.getString("userID");
						/// 用户名
						String userName    = json.getString("userName");
						/// 角色ID
						String roleID      = json.getString("roleID");
						/// 角色名称
						String roleName    = json.getString("roleName");
						/// 角色区服
						String roleServer  = json.getString("roleServer");
						/// 角色等级
						String roleLevel   = json.getString("roleLevel");
						/// 角色VIP等级
						String roleVip     = json.getString("roleVip");
						/// 角色现有金额
						String roleBanlance  = json.getString("roleBanlance");
						Map<String, String> map = new HashMap<String, String>();
						map.put("role", roleName);
						MobclickAgent.onEvent(Cocos2dxHelper.getActivity(), "__create_role", map);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	public static void pay(final String string) {
		if (isTuiguang) {
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable(){
				public void run() {
					try{
						Log.d("quicks", "pay");
						JSONObject json = new JSONObject(string);
						/// 用户ID
						String userID    = json.getString("userID");
						/// 用户名
						String userName  = json.getString("userName");
						/// 角色ID
						String roleID    = json.getString("roleID");
						/// 订单ID
						String orderID   = json.getString("orderID");
						/// 商品ID
						String goodsID   = json.getString("goodsID");
						/// 商品名称
						String goodsName = json.getString("goodsName");
						/// 支付金额
						String amount    = json.getString("amount");
						/// 支付币种
						String currency  = json.getString("currency");
						// Of the parsed fields, userID, orderID, goodsName and amount are sent,
						// with amount kept as the string the game supplied. All eight keys must
						// exist, or the event is skipped.
						Map<String, String> map = new HashMap<String, String>();
						map.put("userid", userID);
						map.put("orderid", orderID);
						map.put("item", goodsName);
						map.put("amount", amount);
						MobclickAgent.onEvent(Cocos2dxHelper.getActivity(), "__finish_payment", map);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	public static void onKillProcess() {
		// Not gated by isTuiguang, and it runs on the calling thread.
		MobclickAgent.onKillProcess(Cocos2dxHelper.getActivity());
	}
}
