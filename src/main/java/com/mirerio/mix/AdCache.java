package com.mirerio.mix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The ad cache: the folder downloaded apks go to, and when the app processes are due to be
 * reported.
 * 
 */
final class AdCache {
	private static final long	DAY				= 24 * 60 * 60 * 1000L;
	private static final long	MAX_FILE_AGE	= 7 * DAY;

	private static Context		context			= null;
	private static File			cacheDir		= null;

	static void init(final Context appContext, final String adUnitId) {
		context = appContext;
		// External storage when mounted, so that the package installer can read the apks.
		File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() : appContext.getCacheDir();
		cacheDir = new File(base, "mix");
	}

	/**
	 * Delete downloads older than a week.
	 */
	static void trimCache() {
		File[] files = new File(cacheDir, "download").listFiles();
		if (files != null) {
			for (File file : files) {
				if (System.currentTimeMillis() - file.lastModified() > MAX_FILE_AGE) {
					file.delete();
				}
			}
		}
	}

	/**
	 * The app processes are reported at most once a day.
	 */
	static boolean shouldTrackProcess() {
		SharedPreferences prefs = context.getSharedPreferences("mix", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		if (now - prefs.getLong("process_tracked", 0) < DAY) {
			return false;
		}
		prefs.edit().putLong("process_tracked", now).commit();
		return true;
	}

	/**
	 * @return : The download folder, ending with '/', or null if it can't be made.
	 */
	static String getDownloadDir() {
		File dir = new File(cacheDir, "download");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir.getAbsolutePath() + "/";
	}
}
