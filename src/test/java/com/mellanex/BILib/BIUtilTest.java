package com.mellanex.BILib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;

import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BIUtilTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clear();
		ReflectionHelpers.setStaticField(BIUtil.class, "mInstance", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
	}

	private BIUtil create(int mode) {
		BIUtil bi = BIUtil.createInstance(app, "token-1", "uid-1");
		bi.setMode(mode, "dev-1");
		bi.setCallback(new BIUtil.BILibCallback() {
			@Override
			public void onRequestSuccess(String url, int statusCode) {
				heard.add("success " + statusCode + " " + url);
			}

			@Override
			public void onRequestFailed(String url, int statusCode) {
				heard.add("failed " + statusCode + " " + url);
			}
		});
		return bi;
	}

	@Test
	public void setUpAndModeChooseHostAndDeveloper() throws Exception {
		assertThrows(IllegalStateException.class, BIUtil::getInstance);
		BIUtil bi = create(BIUtil.MODE_PRODUCTION);
		assertEquals(bi, BIUtil.getInstance());
		bi.setAppUID("uid-2");
		bi.performClickTrack("buy");
		assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("success 200 http://tracking.example/v1/track/?"));
		StubServer.Request request = StubServer.await("/v1/track/");
		assertEquals("tracking.example", request.host);
		assertEquals("dev-1", request.developer);
		assertEquals("uid-2", request.params.get("app_uid"));
	}

	@Test
	public void referrerIsKeptOnlyFromInstallReferrer() {
		BIUtil.parseReferrer(app, new Intent("other.ACTION").putExtra("referrer", "utm_source=other"));
		BIUtil.parseReferrer(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
		assertNull(app.getSharedPreferences("advertiser", 0).getString("referrer", null));
		BIUtil.parseReferrer(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_medium=cpc"));
		assertEquals("utm_source=ads&utm_medium=cpc", app.getSharedPreferences("advertiser", 0).getString("referrer", null));
	}

	@Test
	public void reportsInstallWithReferrer() throws Exception {
		BIUtil.parseReferrer(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_medium=cpc"));
		BIUtil bi = create(BIUtil.MODE_STAGING);
		bi.setLatLon(25.5, 121.25);
		bi.performLogInstallRequest();
		assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("success 200 http://staging.tracking.example/v1/track/?"));
		StubServer.Request request = StubServer.await("/v1/track/");
		assertEquals("staging.tracking.example", request.host);
		assertEquals("dev-1", request.developer);
		assertEquals("install", request.params.get("type"));
		assertEquals("utm_source=ads&utm_medium=cpc", request.params.get("source"));
		assertEquals("25.5", request.params.get("lat"));
		assertEquals("121.25", request.params.get("lon"));
		assertEquals("uid-1", request.params.get("app_uid"));
		assertEquals("token-1", request.params.get("app_token"));
		assertEquals("a1b2c3d4", request.params.get("android_id"));
		assertNotNull(request.params.get("nonce"));
		assertTrue(Math.abs(Long.parseLong(request.params.get("ts")) - System.currentTimeMillis() / 1000) < 60);
	}

	@Test
	public void reportsClick() throws Exception {
		BIUtil bi = create(BIUtil.MODE_STAGING);
		bi.performClickTrack("buy-button");
		assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("success 200 "));
		StubServer.Request request = StubServer.await("/v1/track/");
		assertEquals("button_click", request.params.get("type"));
		assertEquals("buy-button", request.params.get("user_action"));
		assertEquals("token-1", request.params.get("app_token"));

		// more clicks than the 30 connections the pool keeps for one host
		for (int i = 0; i < 30; i++) {
			bi.performClickTrack("buy-button");
		}
		for (int i = 0; i < 30; i++) {
			assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("success 200 "));
		}
	}

	@Test
	public void withoutNetworkCallbackHears1000() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		create(BIUtil.MODE_STAGING).performClickTrack("buy-button");
		assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("failed 1000 http://staging.tracking.example/v1/track/?"));
		assertTrue(StubServer.received().stream().noneMatch(r -> r.path.startsWith("/v1/")));
	}

	@Test
	public void registersAndUnregistersForGcm() throws Exception {
		BIUtil bi = create(BIUtil.MODE_STAGING);
		assertFalse(bi.performGCMRegister("sender-1", "salt-1"));

		// the device hands GCM's answer to the app's service
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildService(TestGCMService.class, registration).create().startCommand(0, 1);
		StubServer.Request request = StubServer.await("/v1/gcm/");
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.startsWith("sender-1:"));
		assertEquals(regId, request.params.get("reg_id"));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		assertEquals(String.format("%040x", new java.math.BigInteger(1, sha1.digest((regId + "salt-1").getBytes("UTF-8")))), request.params.get("reg_hash"));
		assertEquals("token-1", request.params.get("app_token"));
		assertEquals("dev-1", request.developer);
		for (int i = 0; i < 100 && !GCMRegistrar.isRegisteredOnServer(app); i++) {
			Thread.sleep(100);
		}
		assertTrue(bi.performGCMRegister("sender-1", "salt-1"));

		bi.performGCMUnregister();
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		Robolectric.buildService(TestGCMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		for (int i = 0; i < 100 && !GCMRegistrar.getRegistrationId(app).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void terminateClosesConnections() throws Exception {
		BIUtil bi = create(BIUtil.MODE_STAGING);
		bi.onTerminate();
		bi.performClickTrack("buy-button");
		assertNull(heard.poll(2, TimeUnit.SECONDS));
		assertTrue(StubServer.received().stream().noneMatch(r -> r.path.startsWith("/v1/")));
	}
}
