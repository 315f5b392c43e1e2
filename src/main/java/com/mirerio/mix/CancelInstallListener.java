package com.mirerio.mix;

import android.content.DialogInterface;

/**
 * Don't install the apk again.
 * 
 */
final class CancelInstallListener implements DialogInterface.OnClickListener {
	private final String	apkName;

	CancelInstallListener(final MIXViewActivity activity, final String apkName) {
		this.apkName = apkName;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Logger.info("Install canceled: " + apkName);
		dialog.dismiss();
	}
}
