// Stand-in for Android's geocoding backend, which Robolectric does not answer: a shadow of
// android.location.Geocoder (listed under shadows= in robolectric.properties) that searches the
// small list of places in places.txt.
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {
	/** Places whose name equals the given one, ignoring case. */
	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address place : places()) {
			// Only an exact name matches, ignoring case, whereas Android's Geocoder asks a search
			// backend.
			if (found.size() < max && place.getFeatureName().equalsIgnoreCase(name.trim())) found.add(place);
		}
		return found;
	}

	/** The nearest known place. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address place : places()) {
			if (found.isEmpty() || distance(place, latitude, longitude) < distance(found.get(0), latitude, longitude)) {
				found.clear();
				found.add(place);
			}
		}
		// Returns at most one place whatever max is, and takes latitudes beyond ±90, which
		// Android's Geocoder rejects with IllegalArgumentException.
		return max > 0 ? found : new ArrayList<Address>();
	}

	private static double distance(Address place, double latitude, double longitude) {
		double dLon = (place.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
		double dLat = place.getLatitude() - latitude;
		return dLat * dLat + dLon * dLon;
	}

	private static List<Address> places() {
		List<Address> places = new ArrayList<Address>();
		InputStream in = ShadowGeocoder.class.getResourceAsStream("places.txt");
		Scanner lines = new Scanner(in, "UTF-8");
		while (lines.hasNextLine()) {
			String[] field = lines.nextLine().split(";");
			if (field.length != 3) continue;
			Address place = new Address(Locale.US);
			place.setFeatureName(field[0]);
			place.setLatitude(Double.parseDouble(field[1]));
			place.setLongitude(Double.parseDouble(field[2]));
			places.add(place);
		}
		lines.close();
		return places;
	}
}
