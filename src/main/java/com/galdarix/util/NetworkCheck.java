package com.galdarix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's active connection, read from ConnectivityManager on every call.
 */
public class NetworkCheck {

	private ConnectivityManager connectivityManager = null;

	public NetworkCheck(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * 是否是wifi网络
	 * @return true when the active connection is Wi-Fi and connected
	 */
	public boolean isWifi() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * 是否是3G网络
	 * @return true when the active connection is mobile data and connected
	 */
	public boolean is3G() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	private boolean isConnected(int type) {
		// With no active network this is null, and both checks then give false. Only the active
		// network counts, so a connected Wi-Fi that is not the active network still makes isWifi
		// false.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
	}
}
