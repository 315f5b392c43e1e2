/*
 * Receives GCM registration callbacks and, once a registration ID arrives, hands the sender ID
 * kept from the constructor to BIUtil so the device is reported to the server. Unregistration is
 * only logged.
 */
package com.mellanex.BILib;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * BILib service handling GCM message
 * 
 */
public abstract class BILibIntentService extends GCMBaseIntentService {
	
	private String mSenderId = null;

	public BILibIntentService(String senderId) {
		super(senderId);
		mSenderId = senderId;
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(getClass().getSimpleName(), "onRegistered called: " + regId);
		// BIUtil.createInstance must already have run, or getInstance throws IllegalStateException
		// here.
		BIUtil.getInstance().performGCMRegister(mSenderId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v(getClass().getSimpleName(), "onUnregistered called: " + regId);
	}

}
