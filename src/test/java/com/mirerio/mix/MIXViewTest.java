package com.mirerio.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MIXViewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Listener events may arrive off the test thread. A copy-on-write list lets waitToHear stream
	 * it while events are still being added.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	private Activity host;

	@Before
	public void setUp() throws Exception {
		StubServer.start("unit-1");
		// Clearing also resets the ad numbering, so a test's first ad for unit-1 is unit-1-1 and
		// its next one unit-1-2. Only unit-1 is given here; other units get no ad.
		StubServer.clear();
		// These statics outlive a test within one run, so they are reset and each test starts with
		// no view and no ad showing. adShown is private and is set by reflection.
		MIXView.instance = null;
		MIXView.adShowing = false;
		MIXViewActivity.instance = null;
		ReflectionHelpers.setStaticField(MIXViewActivity.class, "adShown", false);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		MIXView.setListener(new MIXViewListener() {
			public void mixViewDidClosed() { heard.add("closed"); }
			public void mixViewDidClickedAd() { heard.add("clicked"); }
			public void mixViewDidShowAd() { heard.add("shown"); }
			public void mixViewDidFailtoShowAd() { heard.add("failed"); }
			public void mixViewPreloadSucceed() { heard.add("preloaded"); }
			public void mixViewNoAdWillPresent() { heard.add("no ad"); }
		});
	}

	/** Lets the next ad's preload end, so that it reaches no other test. */
	@After
	public void finishLoading() throws Exception {
		// A preload still running would land its ad request in the next test, after that test's
		// clear, and shift its ad numbers.
		waitUntil(() -> MIXView.instance == null || !MIXView.instance.adLoader.isLoading());
	}

	/** Runs the UI thread's work until the condition holds. */
	private void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 50 ms, about ten seconds. Each round runs the main looper's queued
		// work, which Robolectric otherwise leaves waiting.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private void waitToHear(String event, int times) throws Exception {
		// Counts every occurrence, so a times of 2 waits for the second such event.
		waitUntil(() -> heard.stream().filter(event::equals).count() >= times);
	}

	/** initWithID, on a device whose web view loads the pages it is given. */
	private MIXView init(String adUnitId, boolean autoPreload) {
		MIXView view = MIXView.initWithID(adUnitId, autoPreload, app);
		// Robolectric's web view fires no page-load callbacks of its own. Without this call the
		// view's client never hears that its page finished.
		shadowOf(MIXViewActivity.webView).performSuccessfulPageLoadClientCallbacks();
		return view;
	}

	/** Shows an ad as the device does: MIXViewActivity started from the intent. */
	private MIXViewActivity showAd() throws Exception {
		MIXView.showAd(host);
		// Robolectric only records the started activity's intent, so the test builds the activity
		// from it.
		waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent intent = shadowOf(host).getNextStartedActivity();
		MIXViewActivity activity = Robolectric.buildActivity(MIXViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String html() {
		return shadowOf(MIXViewActivity.webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void initPreloadsAd() throws Exception {
		assertNotNull(init("unit-1", true));
		waitToHear("preloaded", 1);
		assertEquals("unit-1", StubServer.await("/activate").params.get("unit"));
		assertTrue(StubServer.await("/process").params.get("apps").contains(app.getPackageName()));
		assertEquals("unit-1", StubServer.await("/ad").params.get("unit"));
		assertTrue(MIXView.instance.adLoader.isPreloaded());
		assertEquals("unit-1-1", MIXView.instance.adLoader.getAdId());
	}

	@Test
	public void initBranches() throws Exception {
		assertNull(MIXView.initWithID("unit-1", true, null));
		init("unit-x", true);
		waitToHear("no ad", 1);
		assertFalse(MIXView.instance.adLoader.isPreloaded());

		// the processes are reported once a day; without autoPreload nothing is preloaded
		MIXView.instance = null;
		init("unit-y", false);
		waitUntil(() -> StubServer.received().stream().anyMatch(r -> r.path.equals("/activate") && "unit-y".equals(r.params.get("unit"))));
		// Absence cannot be waited for. This pause gives any late request for unit-y time to
		// arrive before the check that none came.
		Thread.sleep(500);
		assertTrue(StubServer.received().stream().noneMatch(r -> !r.path.equals("/activate") && "unit-y".equals(r.params.get("unit"))));

		// below API 17 scripts could reach all of the bridge's methods: the page gets none
		int sdk = Build.VERSION.SDK_INT;
		// Restored in finally so later tests run at the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			MIXViewActivity.createWebView(app);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertNull(shadowOf(MIXViewActivity.webView).getJavascriptInterface("external"));
	}

	@Test
	public void showAdShowsPreloadedAdThenPreloadsNext() throws Exception {
		init("unit-1", true);
		waitToHear("preloaded", 1);
		MIXViewActivity activity = showAd();
		// The web view sits in a wrapper that is the content view's child.
		assertEquals(MIXViewActivity.webView.getParent().getParent(), activity.findViewById(android.R.id.content));
		assertTrue(html().contains("src=\"data:image/png;base64,"));
		assertFalse(html().contains("[[["));
		assertEquals(View.VISIBLE, MIXViewActivity.webView.getVisibility());
		waitToHear("shown", 1);
		waitToHear("preloaded", 2);
		// The preload after showing took the server's second ad.
		assertEquals("unit-1-2", MIXView.instance.adLoader.getAdId());
	}

	@Test
	public void showAdWithoutPreloadRequestsAd() throws Exception {
		init("unit-1", false);
		showAd();
		assertTrue(html().contains("external.shown()"));
		waitToHear("shown", 1);
		assertEquals("unit-1-1", MIXView.instance.adLoader.getAdId());
	}

	@Test
	public void showAdFailsWithoutNetworkOrAd() throws Exception {
		init("unit-x", false);
		MIXView.showAd(host);
		waitToHear("no ad", 1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MIXView.showAd(host);
		waitToHear("failed", 1);
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void showAdAfterFailedCallsStillShows() throws Exception {
		MIXView.showAd(host);
		init("unit-1", true);
		waitToHear("preloaded", 1);
		// A show before init, and one with a null activity, must not stop a later show.
		MIXView.showAd(null);
		showAd();
		waitToHear("shown", 1);
	}

	@Test
	public void pageCallsReportAndClose() throws Exception {
		init("unit-1", true);
		waitToHear("preloaded", 1);
		MIXViewActivity activity = showAd();
		JsObject external = (JsObject) shadowOf(MIXViewActivity.webView).getJavascriptInterface("external");

		external.shown();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("unit-1-1", StubServer.await("/impression").params.get("ad"));

		// The click argument is two url-encoded urls joined by "/": the ad page, then the apk. The
		// encoding keeps the urls' own slashes out of the split.
		Matcher click = Pattern.compile("external.click\\('([^']*)'\\)").matcher(html());
		assertTrue(click.find());
		external.click(click.group(1));
		waitToHear("clicked", 1);
		String[] urls = click.group(1).split("/");
		assertEquals(URLDecoder.decode(urls[0], "UTF-8"), shadowOf(MIXViewActivity.webView).getLastLoadedUrl());
		assertNotNull(StubServer.await("/apk/unit-1.apk"));
		waitUntil(() -> StubServer.received().stream().anyMatch(r -> r.params.containsKey("duration")));

		// a click with the page url alone opens the page
		external.click(URLEncoder.encode(StubServer.AD_SERVER + "/page?ad=plain", "UTF-8"));
		waitToHear("clicked", 2);
		assertEquals(StubServer.AD_SERVER + "/page?ad=plain", shadowOf(MIXViewActivity.webView).getLastLoadedUrl());

		external.close();
		waitToHear("closed", 1);
		assertTrue(activity.isFinishing());

		// the next showAd shows the next ad
		waitToHear("preloaded", 2);
		showAd();
		assertTrue(html().contains("unit-1-2"));
	}

	@Test
	public void backKeyCloses() throws Exception {
		init("unit-1", true);
		waitToHear("preloaded", 1);
		MIXViewActivity activity = showAd();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitToHear("closed", 1);
		assertTrue(activity.isFinishing());
		assertFalse(MIXView.adShowing);
	}

	@Test
	public void apkLinkDownloadsAndAsksToInstall() throws Exception {
		init("unit-1", true);
		waitToHear("preloaded", 1);
		MIXViewActivity activity = showAd();
		String apkUrl = StubServer.AD_SERVER + "/apk/unit-1.apk";
		shadowOf(MIXViewActivity.webView).getDownloadListener().onDownloadStart(apkUrl, "", "", "application/vnd.android.package-archive", 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		File apk = new File(AdCache.getDownloadDir(), "unit-1.apk");
		// 150 KiB is 153600 bytes, the whole body the server sends.
		assertEquals(150 * 1024, apk.length());
		assertTrue(activity.isFinishing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("unit-1.apk"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());

		// the apk is there: asked to install it again
		ShadowAlertDialog.reset();
		waitToHear("preloaded", 2);
		activity = showAd();
		shadowOf(MIXViewActivity.webView).getDownloadListener().onDownloadStart(apkUrl, "", "", "application/vnd.android.package-archive", 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a download the server drops partway fails and leaves no file to install
		String dropped = StubServer.dropping("/apk/dropped.apk", 150 * 1024, 50 * 1024, false);
		// The server sends 50 of the 150 KiB and then closes. The task gives 0 for the failed
		// download.
		assertEquals(0, new DownloadTask(app).execute(dropped).get(10, TimeUnit.SECONDS));
		assertFalse(new File(AdCache.getDownloadDir(), "dropped.apk").exists());
	}
}
