package com.oracle.util.location;

import android.app.ActivityThread;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 跟踪设备位置，把经纬度写入GeoLocation：先取最后已知位置，再接收位置更新
 * 
 */
final class LocationTracker implements LocationListener {

	private final GeoLocation geoLocation;

	LocationTracker(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
		Context context = ActivityThread.currentApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				onLocationChanged(last);
			}
			manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		geoLocation.latitude = location.getLatitude();
		geoLocation.longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
