package com.oracle.util.logger;

public final class AppLogger {

	public static void initialize() {
	}

	public static void log() {
	}
}
