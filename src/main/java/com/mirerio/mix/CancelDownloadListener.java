package com.mirerio.mix;

import android.content.DialogInterface;

/**
 * Don't install the downloaded apk.
 * 
 */
final class CancelDownloadListener implements DialogInterface.OnClickListener {
	private final DownloadTask	task;

	CancelDownloadListener(final DownloadTask task) {
		this.task = task;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Logger.info("Install canceled: " + task.fileName);
		dialog.dismiss();
	}
}
