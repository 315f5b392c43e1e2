package com.mirerio.mix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Install the downloaded apk.
 * 
 */
final class InstallConfirmListener implements DialogInterface.OnClickListener {
	private final DownloadTask	task;
	private final File			file;

	InstallConfirmListener(final DownloadTask task, final File file) {
		this.task = task;
		this.file = file;
	}

	/**
	 * The package installer's intent for the apk file.
	 */
	static Intent getInstallIntent(final File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		Logger.info("Install " + task.fileName);
		task.context.startActivity(getInstallIntent(file));
	}
}
