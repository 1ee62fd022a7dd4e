/*
 * Reads the device's position and looks places up through the platform location service and
 * Geocoder, using the Context it was given at construction. A last-known fix comes from the
 * enabled providers, reverse lookups turn a failed Geocoder call into an empty list, and name
 * lookups pass the IOException on to the caller.
 */
package org.evrero;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device location and place lookups over Android's LocationManager and Geocoder.
 */
final class GeocoderHelper {
	private final Context context;

	GeocoderHelper(Context context) {
		this.context = context;
	}

	/**
	 * The last known fix of the first enabled provider that has one, or 0,0 when none has.
	 */
	public double[] getDeviceLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers, and their order decides which fix wins;
		// a provider with no cached fix is skipped rather than ending the search.
		for (String provider : manager.getProviders(true)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null) {
				return new double[] { fix.getLatitude(), fix.getLongitude() };
			}
		}
		// A caller cannot tell this pair from a real fix at latitude 0, longitude 0.
		return new double[] { 0, 0 };
	}

	/**
	 * Places near the given point; an empty list when the geocoder fails.
	 */
	public List<Address> getAddresses(double latitude, double longitude, int max) {
		try {
			return new Geocoder(context).getFromLocation(latitude, longitude, max);
		} catch (IOException e) {
			return new ArrayList<Address>();
		}
	}

	/**
	 * Unlike getAddresses, an IOException from the geocoder reaches the caller here.
	 */
	public List<Address> findLocations(String name, int max) throws IOException {
		return new Geocoder(context).getFromLocationName(name, max);
	}
}
