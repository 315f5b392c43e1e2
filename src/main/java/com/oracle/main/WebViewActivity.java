package com.oracle.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.oracle.model.AdEntity;

/**
 * 点击广告通知后打开的页面，显示广告
 * 
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);

		AdEntity adEntity = (AdEntity) getIntent().getSerializableExtra("adentity");
		webView.loadUrl(adEntity.getUrl());
	}
}
