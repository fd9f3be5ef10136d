/*
 * Parses JSON event data from the game and hands sign-in, registration, role and payment events to
 * UmengStat. Any parse failure, including a missing required key, is caught and only printed.
 */
package cn.ss911.android;

import android.util.Log;

import org.json.JSONObject;

public class QuickAdUtils {
	public static void active(String string) {
		try{
			Log.d("quicks", "active");
			JSONObject json = new JSONObject(string);
			/// 用户ID
			String userID = json.getString("userID");
			/// 用户名
			String userName    = json.getString("userName");
			/// 角色ID
			String roleID    = json.getString("roleID");
			/// 是否是初始化
			boolean isInit = true;
			// isInit defaults to true and becomes false only when the key holds 0, as in
			// {"isInit":0}.
			if (json.has("isInit")) {
				isInit = json.getInt("isInit") != 0;
			}
			
			UmengStat.onProfileSignIn(userID, isInit);
			
			//登录
			UmengStat.login(userID);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void account(String string) {
		try{
			Log.d("quicks", "account");
			JSONObject json = new JSONObject(string);
			/// 用户ID
			String userID = json.getString("userID");
			/// 用户名
			String userName    = json.getString("userName");
			//注册
			UmengStat.register(userID);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void role(String string) {
		try{
			// The raw string is passed on unchanged and parsed inside UmengStat.
			UmengStat.role(string);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void pay(String string) {
		try{
			UmengStat.pay(string);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void exit() {
	}
}
