package com.mirerio.mix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class MIXView {
	private static Object					initLock			= 0;
	private static Object					showLock			= 0;

	protected static MIXView				instance			= null;
	protected static boolean				adShowing			= false;
	static MIXViewListener					listener			= null;

	protected static Activity				activity			= null;

	private Context							context;

	private String							adUnitId;

	boolean									autoPreload;

	AdLoader								adLoader			= null;

	/**
	 * 
	 * Constructor
	 */
	private MIXView(final String adUnitId, final boolean autoPreload, final Context context) {
		this.adUnitId = adUnitId;
		this.autoPreload = autoPreload;
		this.context = context.getApplicationContext();

		// Ad preloader
		this.adLoader = new AdLoader();

		NetworkUtils.setContext(this.context);
		AdCache.init(this.context, this.adUnitId);
		NetworkUtils.setAdUnitId(this.adUnitId);

		MIXViewActivity.createWebView(this.context);

		AdCache.trimCache();

		// Send activate thread
		final String activationUrl = NetworkUtils.getActivationUrl();
		new ActivationThread(MIXView.this, activationUrl).start();

		// If report application installation info
		if (AdCache.shouldTrackProcess()) {
			List apkList = NetworkUtils.getProcessUrls();
			String processPrefix = NetworkUtils.getProcessPrefix();
			new ProcessTrackThread(MIXView.this, apkList, processPrefix).start();
		}

		// 预缓存广告内容
		loadAd();
	}

	protected static MIXViewListener getListener() {
		return listener;
	}

	/**
	 * Show the preloaded ad if there is one, otherwise request an ad directly.
	 */
	static void showPreloadedAd(final MIXView view) {
		if (!NetworkUtils.isNetworkAvailable()) {
			Logger.error("No internet-connection.");
			MIXViewActivity.resetShowingFlag();
			if (listener != null) {
				listener.mixViewDidFailtoShowAd();
			}

		} else if (view.adLoader.isPreloaded()) {
			view.prepareContent();
			Logger.info("A preloaded ad will be showed .ID : " + view.adLoader.getAdId());
			MIXViewActivity.loadContent(view.adLoader.getContent());
			view.launchActivity();

		} else {
			Logger.info("Pre-load  process doesn't finish.So request directly.");
			view.adLoader.requestAd(view.autoPreload);
		}
	}

	private void loadAd() {
		if (!adLoader.isLoading()) {
			adLoader.preload(autoPreload);
		}
	}

	public static MIXView initWithID(final String adUnitId, final boolean autoPreload, final Context context) {
		synchronized (initLock) {
			if (instance == null) {
				// If the param context is null or the param adUnitId is null , then output
				// error logger .
				if (context == null) {
					Logger.error("The third param in initWithID(...,...,Context context) shouldn't be null.");

					return null;
				}

				if (adUnitId == null) {
					Logger.error("The first param in initWithID(String adUnitID,...,...) shouldn't be null");
				}

				instance = new MIXView(adUnitId, autoPreload, context);
			}
			return instance;
		}
	}

	public static void setListener(final MIXViewListener objListener) {
		listener = objListener;
	}

	public static void showAd(final Activity originalActivity) {
		synchronized (showLock) {
		}
		if (!adShowing) {
			adShowing = true;

			if (originalActivity == null) {
				Logger.error("The param : originalActivity is invalid.");
				MIXViewActivity.resetShowingFlag();

			} else if (instance == null) {
				Logger.error("Please call initWithID method before showing ad.");
				MIXViewActivity.resetShowingFlag();

			} else {
				activity = originalActivity;
				// Refresh web view
				originalActivity.runOnUiThread(new ViewRefreshRunnable());
			}
		}
	}

	/**
	 * Pass the impression url of the preloaded ad to MIXViewActivity.
	 */
	protected final void prepareContent() {
		MIXViewActivity.impressionUrl = adLoader.getImpressionUrl();
	}

	/**
	 * Launch MIXViewActivity
	 */
	protected final void launchActivity() {
		// Launch a new Activity
		final Intent intent = new Intent(activity, MIXViewActivity.class);

		// launch
		activity.startActivity(intent);

		//load new content
		loadAd();
	}
}
