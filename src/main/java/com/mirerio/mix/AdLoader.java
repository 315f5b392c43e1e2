package com.mirerio.mix;

import org.apache.http.HttpResponse;

/**
 * Loads ads from the ad server in the background.
 * 
 */
final class AdLoader extends AdResponseParser {
	private volatile boolean	loading		= false;
	private volatile boolean	preloaded	= false;

	boolean isLoading() {
		return loading;
	}

	boolean isPreloaded() {
		return preloaded;
	}

	String getAdId() {
		return objId;
	}

	String getContent() {
		return htmlBody.toString();
	}

	String getImpressionUrl() {
		return impInfoUrl;
	}

	/**
	 * Drop the ad already shown and, when autoPreload is on, load the next one.
	 */
	void preload(final boolean autoPreload) {
		preloaded = false;
		if (autoPreload) {
			load(false);
		}
	}

	/**
	 * Load an ad and show it at once.
	 */
	void requestAd(final boolean autoPreload) {
		load(true);
	}

	private void load(final boolean show) {
		loading = true;
		new Thread() {
			@Override
			public void run() {
				HttpResponse response = get(NetworkUtils.getAdUrl(), false);
				boolean success = response != null && parseHeaders(response) && parseBody(response);
				preloaded = success;
				loading = false;
				MIXViewListener listener = MIXView.getListener();

				if (!success) {
					Logger.warn("No ad for this ad unit.");
					if (show) {
						MIXViewActivity.resetShowingFlag();
					}
					if (listener != null) {
						listener.mixViewNoAdWillPresent();
					}

				} else if (show) {
					MIXView.activity.runOnUiThread(new ViewRefreshRunnable());

				} else {
					Logger.info("Ad preloaded. ID : " + objId);
					if (listener != null) {
						listener.mixViewPreloadSucceed();
					}
				}
			}
		}.start();
	}
}
