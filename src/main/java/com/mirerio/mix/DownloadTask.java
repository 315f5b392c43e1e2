package com.mirerio.mix;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Download apk task.
 * 
 */
final class DownloadTask extends AsyncTask {
	private static int	notificationSeed	= 20121220;

	Context context;
	int					notificationId;
	String fileName;
	NotificationManager notificationManager;
	private Notification notification;
	private String		filePath			= null;

	// PendingIntent
	private PendingIntent pendingIntent		= null;

	public DownloadTask(Context context) {
		this.context = context;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String url = (String) params[0];
		return download(url);
	}

	/**
	 * Runs on the UI thread.
	 */
	@Override
	protected final void onPostExecute(Object result) {
		Integer flag = (Integer) result;
		super.onPostExecute(result);

		if (flag != 0) {
			File file = new File(filePath);

			if (flag == 1) {
				// Download successfully.
				if (file.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MIXView.activity);
					builder.setMessage("\u73B0\u5728\u662F\u5426\u8981\u5B89\u88C5 " + fileName + " ?");
					builder.setTitle("\u63D0\u793A");
					builder.setPositiveButton("\u786E\u8BA4", new InstallConfirmListener(this, file));
					builder.setNegativeButton("\u53D6\u6D88", new CancelDownloadListener(this));

					try {
						builder.create().show();

					} catch (Exception e) {
					}
				}

			} else if (flag == 2) {
				// If apk file already exsits, then popup a alert window
				// to ask user if install it again.
				MIXViewActivity.instance.showInstallDialog(fileName, file);
			}
		}
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		Integer[] progress = (Integer[]) values;
		super.onProgressUpdate(progress);
		notification.setLatestEventInfo(context, fileName, progress[0] + "%    \u6B63\u5728\u4E0B\u8F7D...", pendingIntent);
		notificationManager.notify(notificationId, notification);

		if (progress[0] == 100) {
			// Download complete.
			notification.tickerText = "\u4E0B\u8F7D\u5B8C\u6210";
			notification.icon = android.R.drawable.stat_sys_download_done;

			// Open the downloaded apk for installation when the notification is clicked
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

			notification.setLatestEventInfo(context, "\u4E0B\u8F7D\u5B8C\u6210", this.fileName + "\u5DF2\u4E0B\u8F7D\u5B8C\u6210", pIntent);
			notificationManager.notify(notificationId, notification);
		}
	}

	private Integer download(String url) {
		int totalLength = 0;
		int currentLength = 0;
		InputStream inputStream = null;
		FileOutputStream fos = null;

		int readsPerProgress = 100;
		int readsSinceProgress = 0;

		Logger.info("download url is :" + url);
		this.fileName = url.substring(url.lastIndexOf('/') + 1);

		try {
			String downloadDir = AdCache.getDownloadDir();

			if (downloadDir == null) {
				return 0;
			}
			filePath = downloadDir + fileName;

			File file = new File(filePath);
			if (file.exists()) {
				/*
				 * If apk file already exsits, then return 2 to indicate that it
				 * has existed.
				 */
				return 2;
			}

			// download url
			URL netUrl = new URL(url);
			URLConnection conn = netUrl.openConnection();
			conn.connect();
			totalLength = conn.getContentLength();
			Logger.info("File size is " + totalLength);
			if (totalLength <= 0) {
				return 0;
			}
			inputStream = conn.getInputStream();

			if (inputStream == null) {
				Logger.error("Can't get file from remote server");
				return 0;
			}
			byte[] readbytes = new byte[1024];
			int readSize = 0;

			// Close the ad before downloading.
			MIXViewActivity.closeAd();

			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification(android.R.drawable.stat_sys_download, "", System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
				notification.setLatestEventInfo(context, fileName, "0%    正在下载...", pendingIntent);

			} else {
				notification.setLatestEventInfo(context, fileName, "0%    正在下载...", null);
			}

			this.notificationId = notificationSeed++;
			notificationManager.notify(notificationId, notification);

			fos = new FileOutputStream(file);

			while ((readSize = inputStream.read(readbytes)) > 0) {
				fos.write(readbytes, 0, readSize);
				currentLength += readSize;

				readsSinceProgress++;
				if (readsSinceProgress == readsPerProgress) {
					publishProgress(new Integer[] { (int) (currentLength * 100L / totalLength) });
					readsSinceProgress = 0;
				}
			}
			if (currentLength < totalLength) {
				throw new IOException("Connection closed after " + currentLength + " of " + totalLength + " bytes");
			}

			publishProgress(new Integer[] { 100 });
			Logger.info("Download completed");
			return 1;

		} catch (ConnectTimeoutException e) {
			Logger.error("Download failed, due to connection timeout.");

		} catch (Exception e) {
			Logger.error("Download failed：" + e.toString());

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception exception) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception exception) {
				}
			}
		}
		// A download that failed partway leaves no partial file to be offered for installation.
		if (fos != null) {
			new File(filePath).delete();
		}
		return 0;
	}
}
