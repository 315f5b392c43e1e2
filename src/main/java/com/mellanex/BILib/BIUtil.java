package com.mellanex.BILib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.mellanex.BILib.endpoint.BILibBaseEndPoint;
import com.mellanex.BILib.endpoint.ClickTrackEndPoint;
import com.mellanex.BILib.endpoint.GCMEndPoint;
import com.mellanex.BILib.endpoint.InstallTrackEndPoint;
import com.mellanex.BILib.network.BILibNetwork;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * BILib用來做出接口呼叫的主類別
 * 
 * This class is used to make the interface calls implemented by BILib
 * 
 */

public class BIUtil {

	private static final String TAG = "BILib::BIUtil";

	public static final int DEBUG_ERROR = 0;

	public static final int DEBUG_DEBUG = 1;

	private static final String PREF_NAME = "advertiser";

	private static final String PREF_KEY = "referrer";

	private static int DEBUG_LEVEL = DEBUG_ERROR;

	/**
	 * 測試入口
	 * 
	 * Staging entry point.
	 */
	public static final int MODE_STAGING = 0;

	/**
	 * 正式入口
	 * 
	 * Production entry point.
	 */
	public static final int MODE_PRODUCTION = 1;

	private static final String[] EXPECTED_PARAMETERS = { "utm_source", "utm_medium", "utm_term", "utm_content",
			"utm_campaign" };

	/**
	 * This is the only instance. createInstance sets it and getInstance reads it.
	 */
	private static BIUtil mInstance = null;

	private final ArrayList<BILibBaseEndPoint> mEndPointList = new ArrayList<BILibBaseEndPoint>();

	private Context mContext = null;

	private BILibNetwork mNetwork = null;

	private String mAppUID = null;

	private String mAppToken = null;

	private int mMode = MODE_STAGING;

	private double mLat = 0;

	private double mLon = 0;

	private String mSaltKey = null;

	public static void setDebugLevel(int debugLevel) {
		DEBUG_LEVEL = debugLevel;
	}

	public static int getDebugLevel() {
		return DEBUG_LEVEL;
	}

	private BIUtil(Context context, String appToken, String appUID) {
		mContext = context;
		mNetwork = new BILibNetwork(context);
		mAppToken = appToken;
		mAppUID = appUID;
	}

	/**
	 * The mode decides whether every later request is built for staging or production. The
	 * developer ID is passed on to the network layer.
	 */
	public void setMode(int mode, String developerId) {
		mMode = mode;
		setDeveloperId(developerId);
	}

	/**
	 * Set developerId for current network instance.
	 * 
	 * @param developerId
	 *            -- Developer ID given by the server.
	 */
	public void setDeveloperId(String developerId) {
		mNetwork.setDeveloperId(developerId);
	}

	/*
	 * Should not be exposed
	 */
	BILibNetwork getNetwork() {
		return mNetwork;
	}

	/**
	 * Only the first call builds the instance. Later calls return it unchanged and ignore their
	 * context, token and UID.
	 */
	public static BIUtil createInstance(Context context, String appToken, String appUID) {
		if (mInstance == null)
			mInstance = new BIUtil(context, appToken, appUID);
		return mInstance;
	}

	/**
	 * Stores the referrer from a Play Store INSTALL_REFERRER broadcast so a later install request
	 * can forward it. A null intent, another action, or an absent or empty referrer leaves the
	 * stored value as it was.
	 */
	public static void parseReferrer(Context context, Intent intent) {
		// verify this intent is from the expected campaign
		if (intent == null) {
			return;
		}

		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			return;
		}

		try {
			// Looking up a key unpacks the extras, so an unreadable bundle ends the method here
			// instead of failing in getStringExtra.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// touch the extras so a malformed bundle fails here
				extras.containsKey(null);
			}
		} catch (Exception e) {
			return;
		}

		String referrer = intent.getStringExtra("referrer");

		if (referrer != null && referrer.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_KEY, referrer);
			// commit writes synchronously, so the referrer is stored before this method returns.
			editor.commit();
		}
	}

	/**
	 * 
	 * @return
	 * @throws IllegalStateException
	 */
	public static BIUtil getInstance() throws IllegalStateException {
		// Throws until createInstance has been called once.
		if (mInstance == null)
			throw new IllegalStateException("You must call createInstance() first!");
		return mInstance;
	}

	/**
	 * 設定APP使用者的唯一識別碼
	 * 
	 * Set the unique identifier for APP users
	 * 
	 * @param uid
	 */
	public void setAppUID(String uid) {
		mAppUID = uid;
	}

	/**
	 * 取得APP使用者的唯一識別碼
	 * 
	 * Retrieve the unique identifier for APP users
	 */
	public String getAppUID() {
		return mAppUID;
	}

	public void setLatLon(double lat, double lon) {
		mLat = lat;
		mLon = lon;
	}

	/**
	 * 呼叫'install'請求
	 * 
	 * Make an install request, to indicate successful installation of app.
	 */
	public void performLogInstallRequest() {
		// forward the stored install referrer to the server
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// An empty string is sent when no referrer was ever stored.
		String referrerString = prefs.getString(PREF_KEY, "");

		InstallTrackEndPoint endpoint = new InstallTrackEndPoint(mContext, mAppUID, mAppToken);
		endpoint.setReferrer(referrerString);
		endpoint.setLatLon(mLat, mLon);

		HttpUriRequest httpRequest = null;

		// Any mode other than MODE_PRODUCTION builds the staging request.
		if (mMode == MODE_PRODUCTION)
			httpRequest = endpoint.toProductionHttpRequest();
		else
			httpRequest = endpoint.toStagingHttpRequest();

		// The result goes to the client callback that is set when the request finishes. If none is
		// set, the result is dropped.
		mNetwork.queue(httpRequest, new BILibNetwork.BILibNetworkCallback() {

			@Override
			public void onRequestSuccess(String url, int statusCode) {
				if (mCallback != null)
					try {
						mCallback.onRequestSuccess(url, statusCode);
					} catch (NullPointerException exception) {
						Log.e(TAG, "Can't make callback");
						exception.printStackTrace();
					}
			}

			@Override
			public void onRequestFailed(String url, int statusCode) {
				if (mCallback != null)
					try {
						mCallback.onRequestFailed(url, statusCode);
					} catch (NullPointerException exception) {
						Log.e(TAG, "Can't make callback");
						exception.printStackTrace();
					}
			}
		});
		mNetwork.submit();
	}

	/**
	 * 為GCM向伺服器注冊裝置
	 * 
	 * Register device for GCM with the server
	 * 
	 * @param senderid
	 * @return
	 */
	boolean performGCMRegister(String senderid) {
		// Reuses the salt key from the last explicit call. It is null if no key was given yet.
		return performGCMRegister(senderid, mSaltKey);
	}

	/**
	 * 為GCM向伺服器注冊裝置
	 * 
	 * Register device for GCM with the server
	 * 
	 * @param senderid
	 * @param saltKey
	 * @return true if the device is already registered on the server
	 */
	public boolean performGCMRegister(String senderid, String saltKey) {

		// Stored first so that the overload driven by onRegistered later sends the same key.
		mSaltKey = saltKey;

		GCMRegistrar.checkDevice(mContext);

		GCMRegistrar.checkManifest(mContext);

		final String regId = GCMRegistrar.getRegistrationId(mContext);

		// if no regid yet, register for one.
		if (regId.equals("")) {
			GCMRegistrar.register(mContext, senderid);
		}

		else {
			// Returns true only when GCM holds an ID and the server is already marked as
			// registered, so nothing is sent again.
			if (GCMRegistrar.isRegisteredOnServer(mContext)) {
				return true;
			}

			GCMEndPoint endpoint = new GCMEndPoint(mContext, mAppToken, regId, mAppUID, saltKey);

			HttpUriRequest httpRequest = null;

			if (mMode == MODE_PRODUCTION)
				httpRequest = endpoint.toProductionHttpRequest();
			else
				httpRequest = endpoint.toStagingHttpRequest();

			// The server flag follows the last report. Success marks the device as registered, and
			// failure clears the flag so the next call retries.
			mNetwork.queue(httpRequest, new BILibNetwork.BILibNetworkCallback() {

				@Override
				public void onRequestSuccess(String url, int statusCode) {
					GCMRegistrar.setRegisteredOnServer(mContext, true);

				}

				@Override
				public void onRequestFailed(String url, int statusCode) {
					GCMRegistrar.setRegisteredOnServer(mContext, false);

				}
			});
			mNetwork.submit();

		}
		return false;
	}

	/**
	 * 為GCM從伺服器解除注冊裝置
	 * 
	 * Unregister device for GCM from the server
	 */
	public void performGCMUnregister() {

		// Cleared before unregistering so that a later registration reports its new ID to the
		// server again.
		GCMRegistrar.setRegisteredOnServer(mContext, false);
		GCMRegistrar.unregister(mContext);
	}

	/**
	 * 呼叫'click tracking'請求
	 * 
	 * Make an click tracking request
	 * 
	 * @param trackingId
	 */
	public void performClickTrack(String trackingId) {

		ClickTrackEndPoint endpoint = new ClickTrackEndPoint(mContext, mAppUID, mAppToken, trackingId);

		HttpUriRequest httpRequest = null;

		if (mMode == MODE_PRODUCTION)
			httpRequest = endpoint.toProductionHttpRequest();
		else
			httpRequest = endpoint.toStagingHttpRequest();

		mNetwork.queue(httpRequest, new BILibNetwork.BILibNetworkCallback() {

			@Override
			public void onRequestSuccess(String url, int statusCode) {
				if (mCallback != null)
					try {
						mCallback.onRequestSuccess(url, statusCode);
					} catch (NullPointerException exception) {
						Log.e(TAG, "Can't make callback");
						exception.printStackTrace();
					}
			}

			@Override
			public void onRequestFailed(String url, int statusCode) {
				if (mCallback != null)
					try {
						mCallback.onRequestFailed(url, statusCode);
					} catch (NullPointerException exception) {
						Log.e(TAG, "Can't make callback");
						exception.printStackTrace();
					}
			}
		});

		mNetwork.submit();
	}

	/**
	 * 要求網路例行程序終止
	 * 
	 * Requests termination of the network routines
	 * 
	 */
	public void onTerminate() {
		mNetwork.onTerminate();
	}

	/**
	 * Shared by the install and click requests. It can be replaced at any time.
	 */
	private BILibCallback mCallback = null;

	public void setCallback(BILibCallback callback) {
		mCallback = callback;
	}

	public static interface BILibCallback {
		public void onRequestSuccess(String url, int statusCode);

		public void onRequestFailed(String url, int statusCode);
	}

}
