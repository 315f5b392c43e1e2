package com.mellanex.BILib;

/** The app's GCM service, as an app writes it. */
public class TestGCMService extends BILibIntentService {
	/**
	 * Android creates a service through a public no-argument constructor.
	 */
	public TestGCMService() {
		super("sender-1");
	}
}
