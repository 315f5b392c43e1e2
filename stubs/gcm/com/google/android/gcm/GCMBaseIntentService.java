/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library (com.google.android.gcm),
 * which no registry here serves. Only the members this project calls: it takes GCM's registration
 * intent, stores or clears the registration id and calls onRegistered or onUnregistered.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		// The library also handles GCM messages and errors. This stub ignores every other intent.
		if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			return;
		}
		String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		if (regId != null) {
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
			String oldRegId = GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, oldRegId);
		}
	}
}
