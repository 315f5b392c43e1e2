/*
 * Classifies the current connection as a small integer code taken from the first connected network
 * that ConnectivityManager reports.
 */
package com.oracle.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

public final class NetworkUtils {
	public static int getNetworkType(Context context) {
		int iNetType = 0;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			iNetType = 0; // 无网络
		} else {
			NetworkInfo[] ninfo = cm.getAllNetworkInfo();

			if (ninfo != null) {
				for (final NetworkInfo element : ninfo) {
					// Codes: 0 when nothing is connected; a MOBILE network gives 12 if a non-empty
					// default proxy host is set, else 11; any other type gives 10.
					if (element.getState() == NetworkInfo.State.CONNECTED) {
						if (element.getTypeName().equalsIgnoreCase(
								"MOBILE")) {
							if ((Proxy.getDefaultHost() != null)
									&& !(Proxy.getDefaultHost().equals(""))) {
								iNetType = 12; // 移动 cmwap
							} else {
								iNetType = 11; // 移动 cmnet
							}
						} else {
							iNetType = 10; // 表示wifi
						}
						// Only the first connected entry counts, so with wifi and mobile both up,
						// the result depends on list order.
						break;
					}
				}
			}
		}
		return iNetType;
	}
}
