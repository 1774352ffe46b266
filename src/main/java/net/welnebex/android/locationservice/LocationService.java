/*
 * Wraps the system LocationManager so callers get either a cached fix or a one-shot update that
 * they then poll for. getLastKnownLocation returns the cached fix of the best enabled coarse
 * provider, and calls registerForLocationUpdate when that provider has none.
 * registerForLocationUpdate clears the stored state, replaces the listener and requests updates,
 * or it marks the location unavailable. The inner listener writes the first fix, or an
 * out-of-service status, into the shared fields and then unregisters itself; callers read the
 * outcome through getLocation.
 */
package net.welnebex.android.locationservice;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import net.welnebex.android.Utils;

public class LocationService {
	private Context context = null;
	private LocationManager locationManager = null;
	private WelnebexLocationListner locationListner = null;
	private Location location = null;
	/**
	 * Set when no fix can arrive: no enabled provider, the network provider chosen without a
	 * network, or a provider reporting out of service.
	 */
	boolean locationNotAvailable = false;

	public LocationService(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastKnownLocation() {
		Location loc = null;

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		String provider = locationManager.getBestProvider(criteria, true);
		if (!Utils.stringIsNullOrEmpty(provider)) {

			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				registerForLocationUpdate();
			}
		}
		return loc;
	}

	public void registerForLocationUpdate() {
		registerForLocationUpdate(Criteria.ACCURACY_LOW);
	}

	public void registerForLocationUpdate(int accuracyCriteria) {
		// Clears any earlier fix and outage so getLocation waits for a new one.
		location = null;
		locationNotAvailable = false;

		Criteria criteria = new Criteria();
		criteria.setAccuracy(accuracyCriteria);

		String provider = locationManager.getBestProvider(criteria, true);

		// An earlier request still pending is removed before its listener is replaced.
		unregisterLocationUpdate();
		locationListner = new WelnebexLocationListner();

		if (!Utils.stringIsNullOrEmpty(provider)) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)
					&& !Utils.isNetworkAvailable()) {
				locationNotAvailable = true;
			} else {
				// A minimum time and distance of zero ask for a fix as soon as the provider has
				// one.
				locationManager.requestLocationUpdates(provider, 0, 0,
						locationListner);
			}

		} else {
			locationNotAvailable = true;
		}
	}

	public void unregisterLocationUpdate() {
		if (locationListner != null) {
			locationManager.removeUpdates(locationListner);
			locationListner = null;
		}
	}

	/**
	 * Returns true and copies the fix into loc once one has arrived. Returns true without touching
	 * loc when the location is unavailable. Returns false while a request is still pending.
	 */
	public boolean getLocation(Location loc) {
		boolean result = true;
		if (location == null) {
			if (!locationNotAvailable)
				result = false;
		} else {
			loc.set(location);
		}

		return result;
	}

	private class WelnebexLocationListner implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			// Only the first fix is kept, because the listener removes itself right after storing
			// it.
			location = loc;
			unregisterLocationUpdate();
		}

		@Override
		public void onProviderDisabled(String provider) {
			return;
		}

		@Override
		public void onProviderEnabled(String provider) {
			return;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status == LocationProvider.OUT_OF_SERVICE) {
				locationNotAvailable = true;
				unregisterLocationUpdate();
			}
		}
	}
}
