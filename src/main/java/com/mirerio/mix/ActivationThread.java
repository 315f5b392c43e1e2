package com.mirerio.mix;

/**
 * Sends the activation request.
 * 
 */
final class ActivationThread extends UrlRequestThread {
	ActivationThread(final MIXView view, final String url) {
		super(url);
	}
}
