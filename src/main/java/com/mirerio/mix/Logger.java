package com.mirerio.mix;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log output of MIXView.
 * 
 */
final class Logger {
	private static final String	TAG	= "MIXView";

	static void info(final String... msgs) {
		Log.i(TAG, TextUtils.join(" ", msgs));
	}

	static void warn(final String... msgs) {
		Log.w(TAG, TextUtils.join(" ", msgs));
	}

	static void error(final String... msgs) {
		Log.e(TAG, TextUtils.join(" ", msgs));
	}
}
