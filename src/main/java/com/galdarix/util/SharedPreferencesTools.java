/*
 * Persists login credentials, Wi-Fi details and a few flags in the SharedPreferences passed to the
 * constructor, under fixed key names. Every save writes synchronously through commit(), and its
 * result is ignored.
 */
package com.galdarix.util;

import android.content.SharedPreferences;

public class SharedPreferencesTools {
	
	public SharedPreferences sharedPreferences = null;
	
	public SharedPreferencesTools(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences; 
	}
	
	/**
	 * 保存用户信息
	 */
	public void saveUserInfo(String phoneNum,String password){
		SharedPreferences.Editor sharedata = sharedPreferences.edit();
		sharedata.putString("phoneNum", phoneNum);
		sharedata.putString("password", password);
		sharedata.commit();
	}
	
	/**
	 * 保存WIFI信息
	 */
	public void saveWifiInfo(String wifiName,String wifiPwd){
		SharedPreferences.Editor sharedata = sharedPreferences.edit();
		sharedata.putString("wifiName", wifiName);
		sharedata.putString("wifiPwd", wifiPwd);
		sharedata.commit();
	}
	
	/**
	 * 判断用户是否进行登录
	 */
	public boolean userIsLogin(){
		// Counts as logged in when both keys have ever been saved, even if a saved value is an
		// empty string.
		boolean isLogin = false;
		String phoneNum = sharedPreferences.getString("phoneNum", null);
		String password = sharedPreferences.getString("password", null);
		if(phoneNum!=null && password!=null){
			isLogin = true;
		}else{
			isLogin = false;
		}
		return isLogin;
	}
	
	/**
	 * 变更首次进入登录状态
	 */
	public void saveLoginFirst(){
		SharedPreferences.Editor sharedata = sharedPreferences.edit();
		// Only ever sets isFirst to false. The default used when the key is missing is up to
		// whoever reads it.
		sharedata.putBoolean("isFirst", false);
		sharedata.commit();
	}
	
	public void saveIsUpload(boolean isupload){
		SharedPreferences.Editor sharedata = sharedPreferences.edit();
		sharedata.putBoolean("isUpload", isupload);
		sharedata.commit();
	}
	
	public void saveIsSecrecy(){
		SharedPreferences.Editor sharedata = sharedPreferences.edit();
		// Always stores false. No method here sets it back to true.
		sharedata.putBoolean("isSecrecy", false);
		sharedata.commit();
	}
}
