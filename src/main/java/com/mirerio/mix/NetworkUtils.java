package com.mirerio.mix;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Network state and the ad server's URLs.
 * 
 */
final class NetworkUtils {
	private static final String	AD_SERVER	= "http://api.adserver.example";

	private static Context		context		= null;
	private static String		adUnitId	= null;

	static void setContext(final Context appContext) {
		context = appContext;
	}

	static void setAdUnitId(final String unitId) {
		adUnitId = unitId;
	}

	static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	static String getActivationUrl() {
		return AD_SERVER + "/activate?" + getQuery();
	}

	/**
	 * The ad request url.
	 */
	static String getAdUrl() {
		return AD_SERVER + "/ad?" + getQuery();
	}

	/**
	 * The process report url, to which the app processes are appended.
	 */
	static String getProcessPrefix() {
		return AD_SERVER + "/process?" + getQuery() + "&apps=";
	}

	/**
	 * The device's running app processes, each encoded for the process report url.
	 */
	static List<String> getProcessUrls() {
		List<String> apps = new ArrayList<String>();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			apps.add(Uri.encode(process.processName));
		}
		return apps;
	}

	private static String getQuery() {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return "unit=" + Uri.encode(adUnitId) + "&device=" + Uri.encode(deviceId);
	}
}
