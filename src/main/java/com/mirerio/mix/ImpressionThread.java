package com.mirerio.mix;

/**
 * Reports that an ad was shown.
 * 
 */
final class ImpressionThread extends UrlRequestThread {
	ImpressionThread(final String url) {
		super(url);
	}
}
