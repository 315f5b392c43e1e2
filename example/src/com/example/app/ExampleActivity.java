package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.mellanex.BILib.BIUtil;
import com.mirerio.mix.MIXView;
import com.mirerio.mix.MIXViewListener;
import com.oracle.model.AdEntity;
import com.oracle.util.io.HttpFetcher;
import com.oracle.util.notification.NotificationHelper;

/**
 * An app using the three libraries: install and click tracking, a full-screen ad, and a
 * notification ad fetched from the notification-ad server.
 */
public class ExampleActivity extends Activity {

	static final String TAG = "ExampleActivity";

	static final String APP_KEY = "example-app-key";

	private boolean adRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Install and click tracking
		BIUtil biUtil = BIUtil.createInstance(this, "example-app-token", "user-42");
		biUtil.setMode(BIUtil.MODE_STAGING, "example-developer");
		biUtil.setCallback(new BIUtil.BILibCallback() {
			@Override
			public void onRequestSuccess(String url, int statusCode) {
				Log.i(TAG, "BIUtil onRequestSuccess " + statusCode + " " + url);
			}

			@Override
			public void onRequestFailed(String url, int statusCode) {
				Log.i(TAG, "BIUtil onRequestFailed " + statusCode + " " + url);
			}
		});
		biUtil.performLogInstallRequest();
		biUtil.performClickTrack("start-button");

		// Full-screen ad, shown once it is preloaded
		MIXView.setListener(new MIXViewListener() {
			public void mixViewPreloadSucceed() {
				Log.i(TAG, "MIXView mixViewPreloadSucceed");
				if (!adRequested) {
					adRequested = true;
					runOnUiThread(new Runnable() {
						public void run() {
							MIXView.showAd(ExampleActivity.this);
						}
					});
				}
			}

			public void mixViewNoAdWillPresent() {
				Log.i(TAG, "MIXView mixViewNoAdWillPresent");
			}

			public void mixViewDidShowAd() {
				Log.i(TAG, "MIXView mixViewDidShowAd");
			}

			public void mixViewDidFailtoShowAd() {
				Log.i(TAG, "MIXView mixViewDidFailtoShowAd");
			}

			public void mixViewDidClickedAd() {
				Log.i(TAG, "MIXView mixViewDidClickedAd");
			}

			public void mixViewDidClosed() {
				Log.i(TAG, "MIXView mixViewDidClosed");
			}
		});
		MIXView.initWithID("example-unit", true, this);

		// Notification ad: fetch from the server, then notify
		HttpFetcher.FetchTask task = new HttpFetcher.FetchTask();
		task.init(this, "http://notify.example/fetch", APP_KEY, "{\"uid\":\"user-42\"}");
		task.setCallback(new HttpFetcher.FetchCallback() {
			@Override
			public void onFetch(boolean isSuccess, String result) {
				Log.i(TAG, "HttpFetcher onFetch " + isSuccess + " " + result);
				AdEntity ad = new AdEntity(7, "Spring sale", "Tap to see today's offer", "http://notify.example/img/sale.png", "http://notify.example/ad/7");
				NotificationHelper.getInstance(getApplicationContext()).showAdNotification(ad, APP_KEY);
			}
		});
		HttpFetcher.getInstance().execute(task);
	}
}
