package com.oracle.util.logger;

public final class AppLogger {

	/**
	 * Does nothing; there is no state to set up.
	 */
	public static void initialize() {
	}

	/**
	 * Debug logging is off: the message is dropped.
	 */
	public static void log(String message) {
	}
}
