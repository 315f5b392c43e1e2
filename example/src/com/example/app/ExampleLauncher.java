package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirerio.mix.MIXViewActivity;
import com.oracle.main.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

/**
 * Runs ExampleActivity under Robolectric against stub.StubServer, doing what the device would:
 * it opens MIXViewActivity from the intent the app started and finishes loading the ad page, and
 * taps the notification. Then it prints what the app heard and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		StubServer.start("example-unit");
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

		// The app shows its ad: the device opens MIXViewActivity and loads the ad page.
		Intent adIntent = null;
		for (int i = 0; i < 200 && adIntent == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			adIntent = shadowOf(activity).getNextStartedActivity();
		}
		MIXViewActivity adActivity = Robolectric.buildActivity(MIXViewActivity.class, adIntent).setup().get();
		WebView adView = (WebView) ((ViewGroup) ((ViewGroup) adActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		shadowOf(adView).getWebViewClient().onPageFinished(adView, "api.adserver.example");
		String html = shadowOf(adView).getLastLoadDataWithBaseURL().data;
		System.out.println("MIXViewActivity web view " + (adView.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", ad html: "
				+ html.substring(0, Math.min(html.length(), 160)) + "...");

		// The notification ad: the user taps it.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 200 && shadowOf(nm).getNotification(7) == null; i++) {
			Thread.sleep(50);
		}
		Notification notification = shadowOf(nm).getNotification(7);
		System.out.println("Notification 7: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", image bytes in view: " + notification.contentView.estimateMemoryUsage());
		notification.contentIntent.send();
		WebViewActivity adPage = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		WebView pageView = (WebView) ((ViewGroup) adPage.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Tapped: WebViewActivity shows " + shadowOf(pageView).getLastLoadedUrl());

		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("\nWhat the app heard:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
			System.out.println("  " + item.msg);
		}
		System.out.println("\nWhat the stub server received:");
		for (StubServer.Request request : StubServer.received()) {
			System.out.println("  " + request);
		}
	}
}
