package com.mirerio.mix;

/**
 * Sends a request to a url without reading the response.
 * 
 */
class UrlRequestThread extends Thread {
	private final String	url;

	UrlRequestThread(final String url) {
		this.url = url;
	}

	@Override
	public void run() {
		Logger.info("Request", url);
		AdResponseParser.sendRequest(url);
	}
}
