/*
 * Reports network state from the active network given by ConnectivityManager.
 */
package com.dravivex.weiboreader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class Connectivity {

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// An active network can exist while it is still connecting, so it must also report
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * 联网方式："WiFi"、"mobile" 或 "none"
	 */
	public static String getConnectionMode(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null) {
			return "none";
		}
		// Any type other than Wi-Fi is reported as "mobile". Connection state is not checked here,
		// so a network that is still connecting reports its type.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : "mobile";
	}
}
