/*
 * Static helpers that read device details: a device identifier with fallbacks, the build
 * manufacturer, model and version strings, and the screen's pixel size. Most methods swallow
 * exceptions and return an empty string or null instead of throwing.
 */
package com.oracle.util.phoneinfo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.oracle.util.StringUtils;
import com.oracle.util.phoneinfo.entity.ScreenSize;

public final class PhoneInfo {

	/**
	 * 取得设备码的方法二
	 * 
	 * @param context
	 *            上下文
	 * @return 设备唯一ID
	 */
	public static String getDeviceId2(Context context) {
		String deviceId = null;
		try {
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		// Fallback order: telephony device ID, then WiFi MAC address, then a value stored in
		// preferences.
		if (StringUtils.isEmpty(deviceId)) {
			deviceId = getMacAddress(context);
		}
		if (StringUtils.isEmpty(deviceId)) {
			deviceId = context.getSharedPreferences("SAVE_IMEI", Context.MODE_PRIVATE).getString("UDID", null);
			// When none exists, the current milliseconds plus StringUtils.randomString(3) is
			// generated and committed, so later calls return the same string.
			if (StringUtils.isEmpty(deviceId)) {
				deviceId = String.valueOf(System.currentTimeMillis()) + StringUtils.randomString(3);
				context.getSharedPreferences("SAVE_IMEI", Context.MODE_PRIVATE).edit().putString("UDID", deviceId).commit();
			}
		}
		return deviceId;
	}

	/**
	 * 获取制造商
	 * 
	 * @return 制造商
	 */
	public static String getManufacturer() {
		String manufacturer = "";
		try {
			// The check always passes, since manufacturer was just set to empty, so
			// Build.MANUFACTURER is always read.
			if (StringUtils.isEmpty(manufacturer)) {
				manufacturer = Build.MANUFACTURER;
			}
		} catch (Exception e) {
		}
		return manufacturer;
	}

	/**
	 * 获取机型型号
	 * 
	 * @return 机型型号
	 */
	public static String getModel() {
		String model = "";
		try {
			if (StringUtils.isEmpty(model)) {
				model = Build.MODEL;
			}
		} catch (Exception e) {
		}
		return model;
	}

	/**
	 * 获取WiFi MAC地址
	 * 
	 * @param context
	 *            上下文
	 * @return MAC地址
	 */
	private static String getMacAddress(Context context) {
		String macAddress = null;
		try {
			macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
					.getMacAddress();
		} catch (Exception e) {
		}
		return macAddress;
	}

	/**
	 * 获取SDK版本
	 * 
	 * @return SDK版本
	 */
	public static String getSdkVersion() {
		String sdkVersion = "";
		try {
			// Build.VERSION.SDK is the API level as a string, such as "8".
			sdkVersion = Build.VERSION.SDK;
		} catch (Exception e) {
		}
		return sdkVersion;
	}

	/**
	 * 获取系统版本号
	 * 
	 * @return 系统版本号
	 */
	public static String getReleaseVersion() {
		String releaseVersion = "";
		try {
			releaseVersion = Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		return releaseVersion;
	}

	public static ScreenSize getScreenInfo(Context context) {
		ScreenSize size = new ScreenSize();
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// Values are pixels from the default display's metrics, read without the exception
		// handling the other getters use.
		size.setWidth(dm.widthPixels);
		size.setHeight(dm.heightPixels);
		return size;
	}
}
