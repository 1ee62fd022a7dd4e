/*
 * Applies a chosen search result as the stored location. On click it hands the city to Speaker and
 * writes latitude and longitude to prefs.xml as longs scaled by 1000. A new thread then stops the
 * service, resets last_sync to 0, deletes the cached latest_weather.dat, starts the service again,
 * finishes the owner's activity and starts restartIntent. The owner's context is cast to Activity,
 * so it must be one.
 */
package org.evrero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;

final class LocationSwitchListener implements OnClickListener {
	/**
	 * Boxed values that are unboxed when scaled, so both must be non-null.
	 */
	private final Double latitude;
	private final Double longitude;
	private final String city;
	private final Intent serviceIntent;
	private final Intent restartIntent;
	final ManualLocationView owner;

	LocationSwitchListener(ManualLocationView manualLocation, String location,
			Double latitude, Double longitude, Intent serviceIntent, Intent restartIntent) {
		owner = manualLocation;
		city = location;
		this.latitude = latitude;
		this.longitude = longitude;
		this.serviceIntent = serviceIntent;
		this.restartIntent = restartIntent;
	}

	@Override
	public void onClick(View view) {
		new Speaker(owner.context, "I'm setting Your current location to " + city);
		com.google.a.a.a.j.b().a("InnerActivity",
				"ManualGPS_SELECTED", city,
				0L);
		
    	SharedPreferences sharedPref = owner.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Keeps three decimals as an integer: 52.2297 × 1000 = 52229.7, rounded to 52230, which
		// stands for 52.230.
		editor.putLong("latitude", Math.round(latitude * 1000));
	    editor.putLong("longitude", Math.round(longitude * 1000));
	    try  {
	       editor.apply();
	    }  catch  (Exception ex)  {
	    }
	    editor.commit();
	    Log.d(owner.context.getApplicationContext().getPackageName(), "Switched to GPS location service!");
    				  		
  	    new Thread(new Runnable() {
   		     public void run() {
   		              Log.d(owner.context.getApplicationContext().getPackageName(), "Stopping forecast update service");            		
   		              // The service is stopped before last_sync and the cache file are cleared and
   		              // started only afterwards, so when it runs again it finds last_sync at 0 and
   		              // no cached file.
   		              owner.context.stopService(serviceIntent);
   		              
   					  Log.d(owner.context.getApplicationContext().getPackageName(), "Removing old weather data");
   				  	  SharedPreferences sharedPrefTemp = owner.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
   					  SharedPreferences.Editor editorTemp = sharedPrefTemp.edit();
   					  editorTemp.putLong("last_sync", 0);
   					    try  {
   					       editorTemp.apply();
   					    }  catch  (Exception ex)  {
   					    }
   					  editorTemp.commit();	
   					  //Remove old weather data
   					  File cache = new File(owner.context.getCacheDir(), "latest_weather.dat");
   					  if (cache.exists()) {
   						  boolean removed = cache.delete();
   						  if (removed) {
   							  Log.d(owner.context.getApplicationContext().getPackageName(), "Removed weather data");
   						  } else {
   							  Log.d(owner.context.getApplicationContext().getPackageName(), "Cannot remove weather data");
   						  }
   					  }
   					  
   					  Log.d(owner.context.getApplicationContext().getPackageName(), "Starting forecast update service");
   					  owner.context.startService(serviceIntent);
   		              
					  Log.d(owner.context.getApplicationContext().getPackageName(), "Re-starting weather activity");
   		              // finish is called before startActivity, and overridePendingTransition(0, 0)
   		              // removes the transition animation between the old and new screen.
   		              Activity activity = (Activity) owner.context;
   		  			  activity.finish();
   		  			  activity.overridePendingTransition(0, 0);
   		  			  activity.startActivity(restartIntent);
   		     }
   	    }).start();
	}
}
