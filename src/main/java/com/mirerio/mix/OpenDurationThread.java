package com.mirerio.mix;

/**
 * Reports how long the ad was shown, in milliseconds, to the ad's impression url.
 * 
 */
final class OpenDurationThread extends UrlRequestThread {
	OpenDurationThread(final long now) {
		super(MIXViewActivity.impressionUrl + (MIXViewActivity.impressionUrl.contains("?") ? "&" : "?") + "duration=" + (now - MIXViewActivity.shownTime));
	}
}
