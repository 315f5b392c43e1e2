package com.mirerio.mix;

import android.os.Handler;
import android.os.Message;

/**
 * JavaScript operation Message handler.
 * 
 */
final class JsMessageHandler extends Handler {
	JsMessageHandler(final JsObject jsObj) {
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
			case 1:
				// If user clicked the ad
				MIXViewActivity.handleClick(msg.obj.toString());
				break;

			case 2:
				// If ad was shown
				MIXViewActivity.reportImpression(msg.obj.toString());
				break;

			case 3:
				// If user closed ad
				MIXViewActivity.closeAd();
				break;

			default:
				break;
		}
	}
}
