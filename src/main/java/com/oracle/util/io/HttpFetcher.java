/*
 * Sends encrypted POST requests on a shared five-thread pool and reports each outcome through
 * FetchCallback on the worker thread. A caller creates a FetchTask, calls init and setCallback,
 * then passes the task to execute. run encrypts the body with a key generated from the app key,
 * posts it, reads the whole reply, decrypts it and calls onFetch. I/O and other failures become
 * onFetch(false, exception name) instead of being thrown.
 */
package com.oracle.util.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.oracle.util.StringUtils;
import com.oracle.util.crypt.CryptUtil;
import com.oracle.util.date.DateUtil;
import com.oracle.util.logger.AppLogger;
import com.oracle.util.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 利用HttpURLConnection对象，我们可以从网络中获取网页数据.
 * 
 */
public final class HttpFetcher {

	private ExecutorService executor = null;
	private static HttpFetcher instance = null;

	private HttpFetcher() {
		executor = Executors.newFixedThreadPool(5);
	}

	public static HttpFetcher getInstance() {
		if (instance == null) {
			instance = new HttpFetcher();
		}
		return instance;
	}

	public final void execute(FetchTask task) {
		// submit keeps any exception thrown by run in a Future that is discarded, so the URL and
		// key checks in run fail silently and never reach the callback.
		executor.submit(task);
	}

	public static final class FetchTask implements Runnable {
		/**
		 * Filled by init, which must be called before execute; run reads these fields on the pool
		 * thread.
		 */
		private Context context;
		private URL url = null;
		private String appKey;
		private String requestData;
		private FetchCallback callback;

		public final void setCallback(FetchCallback c) {
			callback = c;
		}

		/**
		 * A malformed turl is logged and leaves url null, which run() rejects with
		 * IllegalArgumentException on the worker thread.
		 */
		public final void init(Context ctx, String turl, String skey, String data) {
			context = ctx;
			appKey = skey;
			requestData = data;
			try {
				url = new URL(turl);
			} catch (MalformedURLException e) {
				Log.w("HttpFetcher", "Malformed URL: " + e.getMessage());
			}
		}

		@Override
		public final void run() {
			AppLogger.log("\n获取数据  > " + DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
			AppLogger.log("\nJSON      " + requestData);
			if (url == null) {
				throw new IllegalArgumentException("URL must be init!");
			}
			if (StringUtils.isEmpty(appKey)) {
				throw new IllegalArgumentException("password must be init!");
			}
			HttpURLConnection connection = null;
			try {

				int networkType = NetworkUtils.getNetworkType(context);
				if (networkType == 12) {
					/*
					 * 网络类型为12时，通过系统默认代理的 ip 和端口连接
					 */

					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
					connection = (HttpURLConnection) url.openConnection(proxy);

				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

				connection.setRequestMethod("POST");
				connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				// The raw app key goes in a header, while a key generated from it both encrypts
				// the body and decrypts the reply.
				connection.addRequestProperty("appkey", appKey);

				/* 设置是否可以输出 */
				connection.setDoOutput(true);
				/* 设置连接超时 */
				connection.setConnectTimeout(60000);
				/* 设置读取超时 */
				connection.setReadTimeout(30000);
				// 向服务器写数据

				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));

				String sendStr = CryptUtil.encrypt(requestData, CryptUtil.generateKey(appKey), false);
				writer.write(sendStr);  //写入数据
				// Closing flushes the buffered body; without it the buffered characters would
				// never reach the connection.
				writer.close();
				
				InputStream inputStream = connection.getInputStream();

				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				StringBuilder builder = new StringBuilder();
				while ((line = in.readLine()) != null) {
					// readLine strips line breaks, so a multi-line reply is joined into one string
					// before decryption.
					builder.append(line);
				}
				in.close();

				String msg = null;
				// An empty body counts as a failure with a null result, unlike the exception names
				// passed below.
				if (TextUtils.isEmpty(builder.toString())) {
					msg = null;
					callback.onFetch(false, msg);
					return;
				} else {
					msg = builder.toString();
					msg = CryptUtil.decrypt(msg, CryptUtil.generateKey(appKey));
				}
				callback.onFetch(true, msg);
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException and SocketException both extend IOException, so these
				// clauses must stay ahead of the IOException one.
				AppLogger.log("\nerror > SocketTimeoutException > " + e.getMessage() + " > ");
				callback.onFetch(false, "SocketTimeoutException");
			} catch (SocketException e) {
				AppLogger.log("\nerror SocketException > " + e.getMessage() + " > ");
				callback.onFetch(false, "SocketException");
			} catch (IOException e) {
				AppLogger.log("\nerror IOException > " + e.getMessage() + " > ");
				callback.onFetch(false, "IOException");
			} catch (Exception e) {
				// Also catches runtime errors from decryption or from onFetch(true, ...) itself,
				// and the callback then receives a second call with false.
				AppLogger.log("\nerror Exception > " + e.getMessage() + " > ");
				e.printStackTrace();
				callback.onFetch(false, "Exception");
			} finally {
				// Also closes the streams an error left open.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	public static interface FetchCallback {
		/**
		 * result is the decrypted reply on success, and null or an exception name on failure.
		 */
		public void onFetch(boolean isSuccess, String result);
	}
}
