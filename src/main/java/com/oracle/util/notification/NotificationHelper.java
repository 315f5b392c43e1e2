/*
 * Builds and posts status-bar notifications through one shared NotificationManager. Each public
 * show method fills a Notification with a fixed share icon, a ticker, flags and a PendingIntent.
 * It then passes it to showImageNotification, which tries to put a downloaded bitmap into the
 * first ImageView found in the notification's own layout before posting it under the given ID. The
 * ad variants open WebViewActivity with the AdEntity and key as extras. getInstance must be called
 * first, since every show method uses the static appContext it stores.
 */
package com.oracle.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oracle.main.WebViewActivity;
import com.oracle.model.AdEntity;
import com.oracle.util.StringUtils;
import com.oracle.util.getimage.ImageLoader;

/**
 * 通知提示封装
 * 
 */
public final class NotificationHelper {

	/**
	 * "3.0A" routes showAdNotification to the non-clearable ad notification and "3.0B" to the
	 * auto-cancel app one; any other value posts nothing.
	 */
	private static final String SDK_VERSION = "3.0A";

	private NotificationManager notificationManager = null;

	private static NotificationHelper instance = null;

	/**
	 * Replaced on every getInstance call, so notifications use the latest context given, while the
	 * NotificationManager comes from the first.
	 */
	private static Context appContext;

	private NotificationHelper(Context context) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public static NotificationHelper getInstance(Context context) {
		appContext = context;
		if (instance == null) {
			instance = new NotificationHelper(appContext);
		}

		return instance;
	}

	/**
	 * 桌面通知栏提示信息
	 * 
	 * @param notificationId
	 *            通知ID
	 * @param ticker
	 *            滚动提示文字
	 * @param title
	 *            标题
	 * @param text
	 *            内容
	 * @param start
	 *            下拉通知栏跳转意图
	 * @param imgUrl
	 *            图片链接
	 */
	public final void showNotification(int notificationId, int resourcesID, String ticker, String title, String text,
			Intent start, int flags, String imgUrl) {
		Notification notification = new Notification();
		notification.icon = android.R.drawable.ic_menu_share;
		notification.tickerText = ticker;// 弹出分享,在屏幕就显示该信息
		notification.flags = flags;
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later call with an equal Intent update
		// the existing pending intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(appContext, title, text, contentIntent);
		showImageNotification(notificationId, imgUrl, notification);
	}

	private void showImageNotification(int notificationId, String imgUrl, Notification notification) {
		// Any failure while inflating, searching or loading is swallowed, so the notification is
		// still posted, just without the picture.
		try {
			if (imgUrl != null && imgUrl.length() > 0 && notification != null) {
				View v = View.inflate(appContext, notification.contentView.getLayoutId(), null);
				ImageView image = findImageView(v);
				// The bitmap is returned directly, so posting waits until loading finishes.
				final Bitmap bit = ImageLoader.loadImage(appContext, imgUrl);
				if (bit != null) {
					notification.contentView.setImageViewBitmap(image.getId(), bit);
				}
			}
		} catch (Exception e) {
		}
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * 桌面广告通知栏提示信息
	 * 
	 * @param adEntity
	 *            广告实体
	 * @param key
	 *            APIKEY
	 */
	public final void showAdNotification(AdEntity adEntity, String key) {
		// 按SDK版本选择通知样式
		if (SDK_VERSION.equals("3.0A")) {
			showAdNotificationWithFlags(adEntity, key, Notification.FLAG_NO_CLEAR);
		} else if (SDK_VERSION.equals("3.0B")) {
			showAppNotification(adEntity, key, Notification.FLAG_AUTO_CANCEL);
		}
	}

	/**
	 * 桌面广告通知栏提示信息
	 * 
	 * @param adEntity
	 *            广告实体
	 * @param key
	 *            APIKEY
	 * @param flags
	 *            通知标记
	 */
	public final void showAdNotificationWithFlags(AdEntity adEntity, String key, int flags) {

		Intent i = new Intent(appContext, WebViewActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("adentity", adEntity);
		i.putExtra("appkey", key);
		// A per-call data URI from the current time keeps each Intent unequal to earlier ones, so
		// each PendingIntent keeps its own extras despite request code 0.
		i.setData(Uri.parse("custom://" + System.currentTimeMillis()));

		Notification notification = new Notification();
		notification.icon = android.R.drawable.ic_menu_share;
		notification.tickerText = adEntity.getTitle();// 弹出分享,在屏幕就显示该信息
		notification.flags = flags;
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, i, 0);
		notification.setLatestEventInfo(appContext, adEntity.getTitle(), adEntity.getContent(), contentIntent);

		// The ad's ID is the notification ID, so a later ad with the same ID replaces the earlier
		// one.
		showImageNotification(adEntity.getId(), adEntity.getImageUrl(), notification);
	}

	/**
	 * 桌面APP推广通知栏提示信息
	 * 
	 * @param adEntity
	 *            广告实体
	 * @param key
	 *            APIKEY
	 * @param flags
	 *            通知标记
	 */
	public final void showAppNotification(AdEntity adEntity, String key, int flags) {

		String packageName = appContext.getPackageName();
		PackageInfo info = null;
		try {
			info = appContext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String appName = appContext.getPackageManager().getApplicationLabel(info.applicationInfo).toString();

		Intent i = new Intent(appContext, WebViewActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("adentity", adEntity);
		i.putExtra("appkey", key);
		i.setData(Uri.parse("custom://" + System.currentTimeMillis()));

		Notification notification = new Notification();
		notification.icon = android.R.drawable.ic_menu_share;
		notification.tickerText = adEntity.getTitle();// 弹出分享,在屏幕就显示该信息
		notification.flags = flags;
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, i, 0);

		// An empty app label gives an empty title; otherwise the label is followed by two spaces
		// and the suffix.
		String title = StringUtils.isEmpty(appName) ? "" : (appName + " " + " 精品推荐");
		String content = adEntity.getTitle() + " " + adEntity.getContent();
		notification.setLatestEventInfo(appContext, title, content, contentIntent);

		showImageNotification(adEntity.getId(), adEntity.getImageUrl(), notification);
	}

	/**
	 * 遍历所有View找到imageView
	 * 
	 * @param rootView
	 *            自定义View
	 */
	private ImageView findImageView(View rootView) {
		if (!(rootView instanceof ViewGroup)) {
			if (rootView instanceof ImageView) {
				return (ImageView) rootView;
			} else {
				return null;
			}
		}

		ViewGroup layout = (ViewGroup) rootView;
		// Children are searched last to first, depth first. For example, with children [A, B] that
		// both hold an ImageView, B's is returned.
		for (int i = layout.getChildCount(); i > 0; --i) {
			final View nextChild = layout.getChildAt(i - 1);
			final ImageView nextImage = findImageView(nextChild);
			if (nextImage != null) {
				return nextImage;
			}
		}

		return null;
	}
}
