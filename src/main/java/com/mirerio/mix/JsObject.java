package com.mirerio.mix;

import android.webkit.JavascriptInterface;

/**
 * The ad page's JavaScript object "external"; its calls are handled on the UI thread.
 * 
 */
final class JsObject {
	private final JsMessageHandler	handler	= new JsMessageHandler(this);

	/**
	 * The ad is on screen.
	 */
	@JavascriptInterface
	public void shown() {
		handler.obtainMessage(2, MIXViewActivity.impressionUrl).sendToTarget();
	}

	/**
	 * @param adUrl
	 *            : The encoded page url and apk url, separated by '/'.
	 */
	@JavascriptInterface
	public void click(final String adUrl) {
		handler.obtainMessage(1, adUrl).sendToTarget();
	}

	@JavascriptInterface
	public void close() {
		handler.sendEmptyMessage(3);
	}
}
