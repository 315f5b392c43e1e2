package com.mirerio.mix;

import android.text.TextUtils;

import java.util.List;

/**
 * Reports the device's app processes.
 * 
 */
final class ProcessTrackThread extends UrlRequestThread {
	ProcessTrackThread(final MIXView view, final List apkList, final String processPrefix) {
		super(processPrefix + TextUtils.join(",", apkList));
	}
}
