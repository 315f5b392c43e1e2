package com.mirerio.mix;

import android.content.DialogInterface;

import java.io.File;

/**
 * Install the apk again.
 * 
 */
final class InstallClickListener implements DialogInterface.OnClickListener {
	private final MIXViewActivity	activity;
	private final String			apkName;
	private final File				file;

	InstallClickListener(final MIXViewActivity activity, final String apkName, final File file) {
		this.activity = activity;
		this.apkName = apkName;
		this.file = file;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		Logger.info("Install again: " + apkName);
		activity.startActivity(InstallConfirmListener.getInstallIntent(file));
	}
}
