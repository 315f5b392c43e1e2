package com.mirerio.mix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

/**
 * MIXView Activity.
 * 
 */
public class MIXViewActivity extends Activity {
	protected static MIXViewActivity	instance		= null;

	static WebView						webView			= null;
	protected static String				impressionUrl	= null;

	private static boolean				adShown			= false;
	static long							shownTime		= 0;
	private static boolean				closed			= false;

	/**
	 * Float view layout.
	 */
	private RelativeLayout				container;

	/**
	 * Install dialog
	 */
	private AlertDialog					installDialog	= null;

	/**
	 * Reset MIXView ad showing flag.
	 */
	protected static void resetShowingFlag() {
		MIXView.adShowing = false;
	}

	/**
	 * Init MIXWebView
	 */
	protected static void createWebView(Context context) {
		WebView view = new WebView(context);

		// WebView settings
		view.setWebViewClient(new AdWebViewClient());
		view.getSettings().setJavaScriptEnabled(true);
		// Before API 17 the page's scripts could reach any method of the object, and through
		// reflection the whole runtime, so the bridge is only added where it is limited to the
		// methods annotated @JavascriptInterface.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.addJavascriptInterface(new JsObject(), "external");
		}
		view.setHorizontalScrollBarEnabled(false);
		view.setHorizontalScrollbarOverlay(false);
		view.setVerticalScrollBarEnabled(false);
		view.setVerticalScrollbarOverlay(false);
		view.getSettings().setSupportZoom(false);
		view.getSettings().setPluginsEnabled(true);
		view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		view.setBackgroundColor(Color.TRANSPARENT);

		// Handle apk downloads
		view.setDownloadListener(new ApkDownloadListener(context));
		webView = view;
	}

	/**
	 * If create html content success.
	 * 
	 * @return :If success to generate html content
	 */
	protected static boolean loadContent(final String content) {
		boolean isSuccess = false;

		try {
			if (webView == null) {
				Logger.warn("Generate MIXWebView error.");
				isSuccess = false;

			} else {
				// Load content first
				webView.setVisibility(View.GONE);
				webView.loadDataWithBaseURL("api.adserver.example", content, "text/html", "UTF-8", null);
				isSuccess = true;
			}

		} catch (Exception e) {
			Logger.error("Load ad content to MIXWebView exception." + e.toString());

			if (MIXView.getListener() != null) {
				MIXView.getListener().mixViewDidFailtoShowAd();
			}
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Close current ad.
	 */
	protected static void closeAd() {
		if (!closed) {
			// Set close flag to prevent duplicate counting.
			closed = true;

			// Report how long the ad was shown.
			reportClose();
			resetShowingFlag();

			if (MIXView.getListener() != null) {
				MIXView.getListener().mixViewDidClosed();
			}

			// Close current Activity
			if (instance != null) {
				instance.runOnUiThread(new CloseActivityRunnable());
			}
			Logger.info("ad close.");
		}
	}

	/**
	 * Report impression info.The meaning of Impression is that an ad was
	 * presented.
	 * 
	 * @param url
	 *            : Feedback url.
	 */
	protected static void reportImpression(final String url) {
		shownTime = (new Date()).getTime();
		adShown = true;

		new ImpressionThread(url).start();
	}

	/**
	 * If user clicked ad,report click info.
	 * 
	 * @param adUrl
	 *            : The encoded page url and apk url, separated by '/'; the apk url may be left out.
	 */
	protected static void handleClick(final String adUrl) {
		try {
			// Report close before open another page.
			reportClose();

			String[] urls = adUrl.split("/");
			String appUrl = URLDecoder.decode(urls[0], "UTF-8");
			String apkUrl = urls.length > 1 ? URLDecoder.decode(urls[1], "UTF-8") : null;
			if (apkUrl != null) {
				// Send a request to the apk url.
				new UrlRequestThread(apkUrl).start();
			}

			// Call listener method.
			if (MIXView.getListener() != null) {
				MIXView.getListener().mixViewDidClickedAd();
			}

			if (appUrl != null) {
				webView.loadUrl(appUrl);
			}

		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Post report data
	 */
	private static void reportClose() {
		if (adShown) {
			long now = (new Date()).getTime();

			if (impressionUrl != null) {
				new OpenDurationThread(now).start();
			}

			adShown = false;
		}
	}

	/**
	 * Show install dialog
	 */
	protected final void showInstallDialog(final String apkName, final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MIXViewActivity.this);
		builder.setMessage("\u6B64\u5E94\u7528\u5DF2\u7ECF\u5B58\u5728,\u662F\u5426\u8981\u91CD\u65B0\u5B89\u88C5 ?");
		builder.setTitle("\u63D0\u793A");
		builder.setPositiveButton("\u786E\u8BA4", new InstallClickListener(MIXViewActivity.this, apkName, file));
		builder.setNegativeButton("\u53D6\u6D88", new CancelInstallListener(MIXViewActivity.this, apkName));
		try {
			installDialog = builder.create();
			installDialog.show();

		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = MIXViewActivity.this;
		closed = false;

		// Generate a transparent layout,
		this.container = new RelativeLayout(this);
		container.setBackgroundColor(Color.BLACK);
		container.getBackground().setAlpha(0);
		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		// add webView into layout
		if (webView != null) {
			if (webView.getParent() != null) {
				((ViewGroup) webView.getParent()).removeAllViews();
			}

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);

			container.addView(webView, rp);
		}
		setContentView(this.container);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (installDialog != null) {
			if (installDialog.isShowing()) {
				installDialog.dismiss();
			}
		}

		// The static web view and instance outlive this activity: let go of it and its layout.
		container.removeAllViews();
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Close the ad on back key.
			closeAd();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
