package com.galdarix.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Reads the current Wi-Fi name and joins a network through WifiManager.
 */
public class WifiAdmin {

	private static final String TAG = "WifiAdmin";
	private WifiManager wifiManager = null;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 获取当前连接的WIFI名称
	 * @return the SSID as WifiManager reports it, in double quotes when it is UTF-8 text
	 */
	public String getWifiCNName() {
		return wifiManager.getConnectionInfo().getSSID();
	}

	/**
	 * 连接有密码的WIFI（WPA/WPA2）
	 * @param ssid
	 * @param pwd
	 * @return true when the network was added and enabled
	 */
	public boolean addWifi(String ssid, String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiManager reads a quoted SSID or key as text and an unquoted one as hex, so "home" is
		// passed as "\"home\"".
		config.SSID = "\"" + ssid + "\"";
		config.preSharedKey = "\"" + pwd + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return connect(config);
	}

	/**
	 * 连接无密码的WIFI
	 * @param ssid
	 * @return true when the network was added and enabled
	 */
	public boolean addWifiByNotPwd(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return connect(config);
	}

	private boolean connect(WifiConfiguration config) {
		int netId = wifiManager.addNetwork(config);
		Log.i(TAG, "addNetwork " + config.SSID + " netId:" + netId);
		// addNetwork gives -1 when it refuses the configuration, and enableNetwork is then not
		// called. The true argument disables the other saved networks, so the phone joins this
		// one.
		return netId != -1 && wifiManager.enableNetwork(netId, true);
	}
}
