package com.mirerio.mix;

import android.content.Context;
import android.webkit.DownloadListener;

/**
 * Downloads the apk files the ad links to.
 * 
 */
final class ApkDownloadListener implements DownloadListener {
	private final Context	context;

	ApkDownloadListener(final Context context) {
		this.context = context;
	}

	@Override
	public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		new DownloadTask(context).execute(url);
	}
}
