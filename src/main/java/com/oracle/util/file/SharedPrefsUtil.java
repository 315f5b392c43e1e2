/*
 * Reads and writes SharedPreferences entries whose key is first replaced by CryptUtil.encrypt(key,
 * userId, true). A read therefore has to pass the same spName and userId as the write, or it
 * misses the stored key and returns the default. Only String values are transformed as well:
 * putString2 encrypts them with the userId, and getString2 decrypts them with a key generated from
 * it. int, boolean and long values are stored as given. Each put commits synchronously.
 */
package com.oracle.util.file;

import android.content.Context;

import com.oracle.util.crypt.CryptUtil;

/**
 * 存储数据类
 *
 */
public final class SharedPrefsUtil {

	public static int getInt2(Context context, String spName, String key, int defaultValue, String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static String getString2(Context context, String spName, String key, String defaultValue, String userId) {
		
		key = CryptUtil.encrypt(key, userId, true);
		String value = context.getSharedPreferences(spName,
				Context.MODE_PRIVATE).getString(key, defaultValue);
		// Only a stored value is decrypted; the default comes back as given.
		if(value != null && !value.equals(defaultValue)){
			// A stored value that happens to equal defaultValue is returned without being
			// decrypted.
			value = CryptUtil.decrypt(value, CryptUtil.generateKey(userId));
		}
		return value;
	}

	public static boolean getBoolean2(Context context, String spName, String key, boolean defaultValue, String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static long getLong2(Context context, String spName, String key, long defaultValue, String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getLong(key, defaultValue);
	}

	public static void putString2(Context context, String spName, String key,
			String value, String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		value = CryptUtil.encrypt(value, userId, true);
		// commit() blocks until the write finishes; its boolean result is discarded, and so are
		// those of the other puts.
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public static void putBoolean2(Context context, String spName, String key,
			boolean value, String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	public static void putInt2(Context context, String spName, String key, int value,
			String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
				.putInt(key, value).commit();
	}

	public static void putLong2(Context context, String spName, String key, long value,
			String userId) {
		key = CryptUtil.encrypt(key, userId, true);
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
				.putLong(key, value).commit();
	}


}
