/*
 * Holds one lazily created shared instance whose latitude and longitude start at 0.0. The
 * constructor passes the new instance to LocationTracker; the fields are package-private, and the
 * getters only read them.
 */
package com.oracle.util.location;

/**
 * 地理位置获取
 * 
 */

public final class GeoLocation {
	private static GeoLocation instance;

	double latitude = 0.0;//纬度

	double longitude = 0.0;//经度

	/**
	 * 获取纬度
	 * 
	 * @return 纬度
	 */
	public final double getLatitude() {
		return latitude;
	}

	/**
	 * 获取经度
	 * 
	 * @return 经度
	 */
	public final double getLongitude() {
		return longitude;
	}

	/**
	 * 地理位置获取
	 */
	public GeoLocation() {
		new LocationTracker(this);
	}

	public static GeoLocation getInstance() {
		if (instance == null) {
			instance = new GeoLocation();
		}
		return instance;
	}
}
