package com.oracle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.oracle.main.WebViewActivity;
import com.oracle.model.AdEntity;
import com.oracle.util.date.DateUtil;
import com.oracle.util.file.CacheDirs;
import com.oracle.util.file.ObjectStorage;
import com.oracle.util.file.SharedPrefsUtil;
import com.oracle.util.getimage.ImageLoader;
import com.oracle.util.io.HttpFetcher;
import com.oracle.util.location.GeoLocation;
import com.oracle.util.network.NetworkUtils;
import com.oracle.util.notification.NotificationHelper;
import com.oracle.util.phoneinfo.PhoneInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OracleUtilTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.clear();
		connect(ConnectivityManager.TYPE_WIFI);
	}

	/** Connects the device to the network of the type, or to none, with networks named as a device names them. */
	private void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Cleared first, so connect(-1), which matches no type, leaves the device with no active
		// network.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int t : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, t == type);
			// Set by reflection, because NetworkInfo has no public setter for its type name.
			ReflectionHelpers.setField(info, "mTypeName", t == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(t, info);
			if (t == type) {
				shadowOf(cm).setActiveNetworkInfo(info);
			}
		}
	}

	@Test
	public void formatsDates() {
		// The formatted hour depends on the default zone. Fixing UTC makes the expected text hold
		// on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertEquals("2012-12-20 01:02", DateUtil.formatDate("yyyy-MM-dd HH:mm", 1355965320000L));
	}

	@Test
	public void cacheDirectoryIsExternalOnlyWhenMounted() {
		String internal = CacheDirs.getInstance().getDirectory(app, "/kit/");
		assertEquals(app.getCacheDir().getAbsolutePath() + "/kit/", internal);
		// Once external storage is mounted, the directory moves there and is created.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String external = CacheDirs.getInstance().getDirectory(app, "/kit/");
		assertEquals(Environment.getExternalStorageDirectory() + "/kit/", external);
		assertTrue(new File(external).isDirectory());
		assertEquals("http___a.example_b.png", CacheDirs.sanitizeName("http://a.example/b.png"));
	}

	@Test
	public void storesObjects() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("one");
		ObjectStorage.writeObject(app, "list", list);
		assertEquals(list, ObjectStorage.readObject(app, "list"));
		// A name never written reads as null.
		assertNull(ObjectStorage.readObject(app, "missing"));
	}

	@Test
	public void preferencesAreKeptPerUser() {
		SharedPrefsUtil.putString2(app, "sp", "name", "Ann", "user-1");
		SharedPrefsUtil.putInt2(app, "sp", "age", 7, "user-1");
		SharedPrefsUtil.putBoolean2(app, "sp", "vip", true, "user-1");
		SharedPrefsUtil.putLong2(app, "sp", "seen", 99L, "user-1");
		assertEquals("Ann", SharedPrefsUtil.getString2(app, "sp", "name", "", "user-1"));
		assertEquals(7, SharedPrefsUtil.getInt2(app, "sp", "age", 0, "user-1"));
		assertTrue(SharedPrefsUtil.getBoolean2(app, "sp", "vip", false, "user-1"));
		assertEquals(99L, SharedPrefsUtil.getLong2(app, "sp", "seen", 0L, "user-1"));

		// Values stored for user-1 are not seen by user-2, which gets the defaults it passes.
		assertEquals("none", SharedPrefsUtil.getString2(app, "sp", "name", "none", "user-2"));
		assertEquals(0, SharedPrefsUtil.getInt2(app, "sp", "age", 0, "user-2"));
		assertFalse(SharedPrefsUtil.getBoolean2(app, "sp", "vip", false, "user-2"));
		assertNull(SharedPrefsUtil.getString2(app, "sp", "missing", null, "user-1"));
	}

	@Test
	public void loadsImageOnceThenFromFile() throws Exception {
		String url = StubServer.NOTIFY_SERVER + "/img/icon.png";
		Bitmap first = ImageLoader.loadImage(app, url);
		assertEquals(48, first.getWidth());
		assertNotNull(ImageLoader.loadImage(app, url));
		// Two loads but one request: the second image came from the cached file.
		assertEquals(1, StubServer.received().stream().filter(r -> r.path.equals("/img/icon.png")).count());

		// a download the network breaks off leaves no partial image in the cache
		String dropped = StubServer.dropping("/img/dropped.png", 4096, 1024, true);
		// 1 of the 4 KiB arrives, then the connection is reset.
		assertNull(ImageLoader.loadImage(app, dropped));
		assertFalse(new File(CacheDirs.getInstance().getDirectory(app, "/acmekit/image/") + CacheDirs.sanitizeName(dropped)).exists());
	}

	private BlockingQueue<Object[]> fetch(String url, String appKey, String data) {
		// The callback runs on the fetcher's thread, and this one-slot queue hands its result
		// back. poll gives null, and the test then fails on the index, if no result comes within
		// ten seconds.
		final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(1);
		HttpFetcher.FetchTask task = new HttpFetcher.FetchTask();
		task.init(app, url, appKey, data);
		task.setCallback(new HttpFetcher.FetchCallback() {
			@Override
			public void onFetch(boolean isSuccess, String result) {
				results.add(new Object[] { isSuccess, result });
			}
		});
		HttpFetcher.getInstance().execute(task);
		return results;
	}

	@Test
	public void fetchesEncryptedReply() throws Exception {
		Object[] result = fetch(StubServer.NOTIFY_SERVER + "/fetch", "key-1", "{\"uid\":\"u1\"}").poll(10, TimeUnit.SECONDS);
		assertEquals(true, result[0]);
		// The stub's answer quotes the decrypted request inside its JSON. This shows that the
		// request was encrypted and the reply decrypted.
		assertEquals("{\"ok\":true,\"request\":\"{\\\"uid\\\":\\\"u1\\\"}\"}", result[1]);
		StubServer.Request request = StubServer.await("/fetch");
		assertEquals("{\"uid\":\"u1\"}", request.params.get("data"));
	}

	@Test
	public void fetchFailures() throws Exception {
		// Empty data is reported as a failure with a null result.
		Object[] empty = fetch(StubServer.NOTIFY_SERVER + "/fetch", "key-1", "").poll(10, TimeUnit.SECONDS);
		assertEquals(false, empty[0]);
		assertNull(empty[1]);
		// Nothing listens on port 1. The failure's result is the exception's simple class name.
		Object[] refused = fetch("http://localhost:1/fetch", "key-1", "x").poll(10, TimeUnit.SECONDS);
		assertEquals(false, refused[0]);
		assertEquals("SocketException", refused[1]);
		// on a mobile network whose proxy has no port, the fetch still calls back
		connect(ConnectivityManager.TYPE_MOBILE);
		System.setProperty("http.proxyHost", "proxy.example");
		try {
			Object[] noProxy = fetch(StubServer.NOTIFY_SERVER + "/fetch", "key-1", "x").poll(10, TimeUnit.SECONDS);
			assertEquals(false, noProxy[0]);
			assertEquals("Exception", noProxy[1]);
		} finally {
			System.clearProperty("http.proxyHost");
		}

		HttpFetcher.FetchTask noKey = new HttpFetcher.FetchTask();
		noKey.init(app, StubServer.NOTIFY_SERVER + "/fetch", "", "x");
		// Called directly on the test thread, run throws for an empty app key or for a url that
		// cannot be parsed.
		assertThrows(IllegalArgumentException.class, noKey::run);
		HttpFetcher.FetchTask noUrl = new HttpFetcher.FetchTask();
		noUrl.init(app, "no url", "key-1", "x");
		assertThrows(IllegalArgumentException.class, noUrl::run);
	}

	@Test
	public void locationFollowsDevice() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		GeoLocation geo = GeoLocation.getInstance();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(25.03);
		location.setLongitude(121.56);
		shadowOf(manager).simulateLocation(location);
		// Runs the main looper's queued work, so any location update posted there has been
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25.03, geo.getLatitude(), 1e-9);
		assertEquals(121.56, geo.getLongitude(), 1e-9);
	}

	@Test
	public void networkType() {
		// The codes are 10 for Wi-Fi, 11 for mobile, 12 for mobile through a proxy and 0 for no
		// network.
		assertEquals(10, NetworkUtils.getNetworkType(app));
		connect(ConnectivityManager.TYPE_MOBILE);
		assertEquals(11, NetworkUtils.getNetworkType(app));
		System.setProperty("http.proxyHost", "proxy.example");
		try {
			assertEquals(12, NetworkUtils.getNetworkType(app));
		} finally {
			System.clearProperty("http.proxyHost");
		}
		connect(-1);
		assertEquals(0, NetworkUtils.getNetworkType(app));
	}

	@Test
	public void adNotificationOpensAd() throws Exception {
		AdEntity ad = new AdEntity(42, "Title", "Text", StubServer.NOTIFY_SERVER + "/img/ad.png", StubServer.NOTIFY_SERVER + "/ad/42");
		NotificationHelper.getInstance(app).showAdNotification(ad, "key-1");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(42);
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		// the ad's 48 x 48 image is in the notification's view
		assertTrue(notification.contentView.estimateMemoryUsage() >= 48 * 48 * 4);

		notification.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		// The activity's web view is the content view's first child.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(ad.getUrl(), shadowOf(webView).getLastLoadedUrl());

		// the app promotion: the app's name in the title; an ad without an image
		AdEntity app2 = new AdEntity(43, "Game", "Free today", "", StubServer.NOTIFY_SERVER + "/ad/43");
		NotificationHelper.getInstance(app).showAppNotification(app2, "key-1", Notification.FLAG_AUTO_CANCEL);
		Notification promotion = shadowOf(nm).getNotification(43);
		// The title is the app's label, two spaces, then a fixed suffix.
		assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + "  精品推荐", promotion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The ad's title and text are joined by one space.
		assertEquals("Game Free today", promotion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With an empty image url, nothing is put in the view.
		assertEquals(0, promotion.contentView.estimateMemoryUsage());

		NotificationHelper.getInstance(app).showNotification(44, 0, "ticker", "Hello", "World", new Intent(app, WebViewActivity.class), 0, null);
		assertEquals("Hello", shadowOf(nm).getNotification(44).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void phoneInfo() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		// The device id comes from the telephony id, else the Wi-Fi MAC, else a random id.
		assertEquals("356938035643809", PhoneInfo.getDeviceId2(app));
		shadowOf(tm).setDeviceId(null);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertEquals(wm.getConnectionInfo().getMacAddress(), PhoneInfo.getDeviceId2(app));
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		shadowOf(wm).setConnectionInfo(noMac);
		String random = PhoneInfo.getDeviceId2(app);
		// The random id is 13 digits, then 3 letters or digits. The next call gives the same id,
		// so it is kept and not made anew.
		assertTrue(random.matches("\\d{13}[a-zA-Z0-9]{3}"));
		assertEquals(random, PhoneInfo.getDeviceId2(app));

		assertEquals(Build.MANUFACTURER, PhoneInfo.getManufacturer());
		assertEquals(Build.MODEL, PhoneInfo.getModel());
		// The API level as text. 35 is the level these tests run at under Robolectric.
		assertEquals("35", PhoneInfo.getSdkVersion());
		assertEquals(Build.VERSION.RELEASE, PhoneInfo.getReleaseVersion());
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, PhoneInfo.getScreenInfo(app).getWidth());
		assertEquals(metrics.heightPixels, PhoneInfo.getScreenInfo(app).getHeight());
	}
}
