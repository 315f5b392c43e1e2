/*
 * Stand-in for GCMRegistrar of Google's GCM client library (com.google.android.gcm), which no
 * registry here serves. Only the members this project calls. register() and unregister() play the
 * device's GCM service: they answer at once with GCM's registration intent, addressed to the app's
 * package, which the device (under Robolectric, the test) delivers to the app's
 * GCMBaseIntentService. The registration state is kept in the app's SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCES = "com.google.android.gcm";

	private static final String PROPERTY_REG_ID = "regId";

	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** GCM needs API level 8 or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The stand-in needs no receiver or permission in the manifest, so there is nothing to check. */
	public static void checkManifest(Context context) {
	}

	/** The registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Issues a registration id for the sender and hands it to the app's service. */
	public static void register(Context context, String senderId) {
		// The library asks Google's service and the id arrives later. This stub makes its own id
		// and delivers it at once.
		String regId = senderId + ":" + UUID.randomUUID().toString();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Tells the app's service that it is unregistered. */
	public static void unregister(Context context) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static void deliver(Context context, Intent intent) {
		context.startService(intent.setPackage(context.getPackageName()));
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
