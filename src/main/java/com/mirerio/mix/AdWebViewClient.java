package com.mirerio.mix;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the hidden web view once the ad page has loaded.
 * 
 */
final class AdWebViewClient extends WebViewClient {
	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);

		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);

			if (MIXView.getListener() != null) {
				MIXView.getListener().mixViewDidShowAd();
			}
		}
	}
}
