package com.mirerio.mix;

/**
 * Shows the ad, on the UI thread.
 * 
 */
final class ViewRefreshRunnable implements Runnable {
	@Override
	public void run() {
		MIXView.showPreloadedAd(MIXView.instance);
	}
}
