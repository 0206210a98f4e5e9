/*
 * Gathers device details: telephony and Wi-Fi identifiers, the Android ID, build model, release
 * and maker, and the screen size in pixels. Each identifier read goes through read, which turns a
 * null value or any thrown exception, such as a missing permission, into an empty string, so these
 * getters never return null. The TelephonyManager is fetched once in the constructor and shared by
 * the telephony getters.
 */
package com.dravivex.weiboreader.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;

/**
 * 设备信息（注册、登录时上报）
 */
public class DeviceUtil {
	private Context context;
	private TelephonyManager tm;

	public DeviceUtil(Context context) {
		this.context = context;
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 读取一个值；无权限（SecurityException）或无值时返回 ""
	 */
	private static String read(Callable<String> getter) {
		try {
			String value = getter.call();
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	public String getSubscriberId() {
		return read(() -> tm.getSubscriberId());
	}

	public String getDeviceId() {
		return read(() -> tm.getDeviceId());
	}

	public String getNetworkOperatorName() {
		return read(() -> tm.getNetworkOperatorName());
	}

	public String getAndroidId() {
		return read(() -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public String getLocalMacAddress() {
		// If any step in this chain throws, including a null connection info, read catches it and
		// the result is "".
		return read(() -> ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo().getMacAddress());
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getReleaseVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Width and height come from the current display metrics, so they swap when the screen
	 * rotates.
	 */
	public int getDisplayWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
