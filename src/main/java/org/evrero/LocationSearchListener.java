/*
 * Handles the search bar of the manual location panel. It hides the keyboard, hands status text to
 * Speaker, and looks up the typed text with GeocoderHelper.findLocations. It then replaces the
 * results box with one FlatButton per returned address. Each button gets a LocationSwitchListener
 * holding that address's feature name, coordinates and two new intents, and that listener applies
 * the choice.
 */
package org.evrero;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

final class LocationSearchListener implements OnClickListener {
	private final EditText searchField;
	private final LinearLayout resultsBox;
	/**
	 * Supplies the context, and colors[0] and colors[1] for each button's body and title, read
	 * anew on every click.
	 */
	final ManualLocationView owner;
	
	LocationSearchListener(ManualLocationView owner, EditText searchField, LinearLayout resultsBox) {
		this.searchField = searchField;
		this.owner = owner;
		this.resultsBox = resultsBox;
	}

	@Override
	public void onClick(View view) {    			
		try
		{				
			InputMethodManager imm = (InputMethodManager)owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			String requestedLocation = searchField.getText().toString();
			new Speaker(owner.context, "I'm searching location " + requestedLocation);
			com.google.a.a.a.j.b().a("InnerActivity",
					"ManualGPS_Type", requestedLocation,
					0L);				
			Log.d(owner.context.getApplicationContext().getPackageName(), requestedLocation);
			GeocoderHelper geocoder = new GeocoderHelper(owner.context);    			    			
			// Only an IOException from this lookup is caught. It happens before any button is
			// added or removed, so the results list stays as it was.
			List<Address> foundAddresses = geocoder.findLocations(requestedLocation, 20);  
			
			new Speaker(owner.context, "I've found " + foundAddresses.size() + " locations");  
			// Earlier results are removed before this search's buttons are appended.
			resultsBox.removeAllViews();
			for(int i = 0; i < foundAddresses.size(); i++) {
	            Address address = foundAddresses.get(i);
	            // The feature name is both the button title and the city that the switch listener
	            // passes to Speaker and logs.
	            String city = address.getFeatureName();   			
	            Double latitude = address.getLatitude();
	            Double longitude = address.getLongitude();

	            FlatButton btn = new FlatButton(owner.context);
	            btn.setButtonColor(owner.colors[0]);
	            btn.setTitleColor(owner.colors[1]);
	            btn.setTitle(city);
	            btn.setIconResource(R.drawable.button_loc);    

		        // Fresh intents for each button: one for the FetchActualWeather service that the
		        // switch listener stops and starts again, and one for the StatusCheck activity it
		        // launches.
		        Intent serviceIntent = new Intent(owner.context.getApplicationContext(), FetchActualWeather.class);
				Intent restartIntent = new Intent(owner.context, StatusCheck.class);
		            
	            OnClickListener ls = new LocationSwitchListener(owner, city, latitude, longitude, serviceIntent, restartIntent);
	            btn.setOnClickListener(ls);
	            resultsBox.addView(btn);
	        } 	  
		} catch (IOException e1) {
		}
	}
}
