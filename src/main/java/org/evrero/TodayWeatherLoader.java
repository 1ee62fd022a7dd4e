package org.evrero;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Checks that hourly data exists, builds today's date string and hands both to HourlyForecastView.
 */
public final class TodayWeatherLoader {
	/**
	 * Main layout
	 */
	public LinearLayout container;
	
	/**
	 * Passed in context for shared prefs and resources
	 */
	public Context context;
	
	/**
	 * Weather data
	 */
	public JSONObject weatherData;
	
	/**
	 * UI colors
	 */
	int[] colors;
	
	/**
	 * Typeface for the texts
	 */
	public Typeface typeface;
	
	/**
	 * Constructor
	 * 
	 * Initializes variables and clears the container. 
	 * 
	 * @param Context context
	 * @param LinearLayout container
	 * @param JSONObject weatherData
	 * @param Typeface typeface
	 * @param int[] colors
	 */
	TodayWeatherLoader(Context context,LinearLayout container, JSONObject weatherData, int[] colors, Typeface typeface){
		
		//Save data and context
		this.container = container;
		this.context = context;
		this.weatherData = weatherData;
		this.colors = colors;
		this.typeface = typeface;
		
		//Clear UI
		this.container.removeAllViews();
		this.container.refreshDrawableState();
			
	}
	
	
	/**
	 * Displays weather panel with hourly
	 */
	public final void load(){
		
		//Make sure the hourly data is present
		try {
			// This result is unused. The call only throws when "hourly" is absent, which skips the
			// view and prints the trace.
			weatherData.getJSONObject("weather").getJSONArray("hourly");

			//Get current date
			Calendar todayCal = Calendar.getInstance();
		    int year = todayCal.get(Calendar.YEAR);
		    int month = todayCal.get(Calendar.MONTH);
		    // Calendar.MONTH is zero-based, so 1 is added.
		    month = month + 1;
		    int day = todayCal.get(Calendar.DATE);
		    
		    // Builds a "yyyy-MM-dd" string in the device's default time zone. Month 3 becomes
		    // "-03" and day 7 becomes "-07".
		    String date = String.valueOf(year);
		    
		    //May, June, etc
		    if( month >= 10 ){
		    	date = date + "-" + month;
		    }else {
		    	date = date + "-0" + month;
		    }
		    
		    //10, 11 etc. day
		    if( day >= 10 ){
		    	date = date + "-" + day;
		    }else {
		    	date = date + "-0" + day;
		    }
		    
		    Log.d(context.getApplicationContext().getPackageName(), "Requesting weather for " + date);
		    
		    com.google.a.a.a.j.b().a("InnerActivity", "Displayed", "Today_" + date, 0L );
		    
		    final HourlyForecastView hourlyPanel = new HourlyForecastView(context, container, weatherData, colors, typeface, date);
		    hourlyPanel.showHourly();
			
		} catch (Exception e1) {
		    e1.printStackTrace();
		}
		
		
	}

}
