package com.mirerio.mix;

/**
 * Closes the ad Activity, on the UI thread.
 * 
 */
final class CloseActivityRunnable implements Runnable {
	@Override
	public void run() {
		MIXViewActivity.instance.finish();
	}
}
