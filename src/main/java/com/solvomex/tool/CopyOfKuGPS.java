package com.solvomex.tool;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's location, from the network (3G/Wi-Fi) provider first, then GPS.
 * Waits, so it is called off the main thread.
 */
public class CopyOfKuGPS {
	private LocationManager lm;

	public CopyOfKuGPS(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Order: the cached network fix, then up to seconds for a fresh network fix, then the cached
	 * GPS fix. Returns null if none is found or on any error.
	 */
	public Location getGPS_3GorWIFY(int seconds) {
		try {
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				location = waitNetwork(seconds);
			}
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			return location;
		} catch (Exception e) {
			kuLog.e("CopyOfKuGPS", "getGPS_3GorWIFY e:" + e);
		}
		return null;
	}

	/**
	 * Fixes arrive only on the main looper, so on the main thread this waits the full timeout for
	 * nothing.
	 */
	private Location waitNetwork(int seconds) {
		final Location[] got = new Location[1];
		final CountDownLatch latch = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				got[0] = location;
				latch.countDown();
			}
		};
		try {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					listener, Looper.getMainLooper());
			latch.await(seconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			kuLog.e("CopyOfKuGPS", "waitNetwork e:" + e);
		} finally {
			lm.removeUpdates(listener);
		}
		return got[0];
	}
}
