/*
 * Fills a caller-supplied LinearLayout with the current-conditions screen: a card with a weather
 * icon, temperature and pressure, followed by a card of labelled detail rows. The constructor
 * stores the context, data, colors and typeface and empties the container, so nothing appears
 * until render is called. render reads the Celsius preference into useCelsius before building the
 * cards, because buildNowCard consults it. When no location is stored and the device reports 0,0,
 * render hands the container to ManualLocationView instead. Values are read from weatherData under
 * weather.now, and a missing key drops only the text or row that needs it.
 */
package org.evrero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class NowWeatherPanel {
	
	/**
	 * Specifies whether data should be in Celsius or not
	 */
	public boolean useCelsius = true;
	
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
	 * Converts to pixels
	 * 
	 * @param int dips
	 */
	private int toPixels(int dips){
		// densityDpi divided by the baseline density gives the scale factor. At 320 dpi the factor
		// is 320 / 160 = 2.0, so 20 dips become 40 pixels, and Math.round keeps the result an
		// integer for layout params.
		float density           = context.getResources().getDisplayMetrics().densityDpi;  
		return Math.round(density/DisplayMetrics.DENSITY_DEFAULT * dips);
	}
	
	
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
	NowWeatherPanel(Context context,LinearLayout container, JSONObject weatherData, int[] colors, Typeface typeface){
		
		//Save data and context
		this.container = container;
		this.context = context;
		this.weatherData = weatherData;
		this.colors = colors;
		this.typeface = typeface;
		
		//Clear UI
		this.container.removeAllViews();
		// Clearing here gives each panel an empty container to start from; render only appends
		// views, so every call to it adds another pair of cards.
		this.container.refreshDrawableState();
			
	}
	
	
	/**
	 * Will convert Celsius to Fahrenheit<br />
	 * 
	 * <pre>(°C × 9/5) + 32 = °F</pre>
	 */
	private static String celsiusToFahrenheit(final String celsius){
		
		// Any failure, such as a null argument or text that is still not a number after stripping,
		// is logged and becomes an empty string, so the view shows nothing instead of crashing.
		try{
			
			//Based on formula, replace ° and C signs
			String in = celsius.replaceAll("°", "");
			in = in.replaceAll("C", "");
			
			//Formula
			Double temp = Double.valueOf(in);
			// Multiplying by 18, rounding and dividing by 10.0 applies the 9/5 factor while
			// keeping one decimal. "21°C" becomes 21, then 378, then 37.8, then 69.8.
			temp = 32 + Math.round(temp * 18) / 10.0;
			
			return String.valueOf(temp) + "°";
			
			
		} catch (Exception e) {
			Log.d("org.example.weatherlib:tools", e.toString());
			return "";
		}
	
	}
	
	
	/**
	 * Builds a card view showing current temperature
	 */
	private RelativeLayout buildNowCard(){
		
		//Main layout
		RelativeLayout card = new RelativeLayout(context);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, toPixels(180));
		card.setLayoutParams(p);
		card.setBackgroundColor(Color.argb(0,52,152,219));
		card.setPadding(0, toPixels(20), 0, 0);
		
		//Get settings for current WeatherIcon pack
	    SharedPreferences settings = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
	    // The icon set name falls back to "cool" when the preference has never been written, and
	    // it is passed to the loader with the numeric id.
	    String weatherIconsSet = settings.getString("global_weathericons", "cool");
	    
	    //Set default weather Icon
	    int weatherIconId = 1;
	    	
	    //Try to adjust the weather icon
	    try {
	    	
	    	//Depending on the icon number, load different one
	    	String currentWeatherIcon = weatherData.getJSONObject("weather").getJSONObject("now").getString("icon");
	    	
	    	// Day and night variants of a code share one id, so "02d" and "02n" both give 2. A
	    	// code outside this list, or a missing icon key caught below, keeps the default id 1.
	    	if( currentWeatherIcon.equals("01d") || currentWeatherIcon.equals("01n")){
	    		weatherIconId = 1;
	    	} else if( currentWeatherIcon.equals("02d") || currentWeatherIcon.equals("02n") ) {
	    		weatherIconId = 2;
	    	} else if( currentWeatherIcon.equals("03d") || currentWeatherIcon.equals("03n") ) {
	    		weatherIconId = 3;
	    	} else if( currentWeatherIcon.equals("04d") || currentWeatherIcon.equals("04n") ) {
	    		weatherIconId = 4;
	    	} else if( currentWeatherIcon.equals("09d") || currentWeatherIcon.equals("09n") ) {
	    		weatherIconId = 9;
	    	} else if( currentWeatherIcon.equals("10d") || currentWeatherIcon.equals("10n") ) {
	    		weatherIconId = 10;
	    	} else if( currentWeatherIcon.equals("11d") || currentWeatherIcon.equals("11n") ) {
	    		weatherIconId = 11;
	    	} else if( currentWeatherIcon.equals("13d") || currentWeatherIcon.equals("13n") ) {
	    		weatherIconId = 13;
	    	} else if( currentWeatherIcon.equals("50d") || currentWeatherIcon.equals("50n") ) {
	    		weatherIconId = 50;
	    	}
	    	
		} catch (Exception e) {

		}
	    
	    //Load requested icon
	    WeatherResourceLoader loader = new WeatherResourceLoader();
	    Bitmap icon = loader.loadWidgetIcon(context, weatherIconId, weatherIconsSet);
	    
	    //Main icon
	    ImageView iconView = new ImageView(context);
	    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(toPixels(220), toPixels(220));
	    iconView.setLayoutParams(iconParams);
	    iconView.setAdjustViewBounds(true);
	    iconView.setImageBitmap(icon);
    	card.addView(iconView);
    	
    	//Temperature
		String speech = "Currently we have ";
		TextView temperature = new TextView(context);
	    RelativeLayout.LayoutParams temperatureParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // The card's children have no RelativeLayout rules, so each starts at the card's top. This
	    // 15-dip top margin and the 85-dip one given to pressure place the two lines one above the
	    // other, right-aligned.
	    temperatureParams.setMargins(0, toPixels(15), 0, 0);
	    temperature.setLayoutParams(temperatureParams);
	    temperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(42));
	    temperature.setPadding(0, 0, toPixels(10), 0);
	    temperature.setGravity(Gravity.RIGHT);
	    temperature.setTextColor(colors[1]);
	    temperature.setTypeface(typeface);
		// If temp is missing, the exception leaves the view empty and speech without a value, but
		// the card is still built.
		try {
			// In Celsius mode the stored string is shown as is, with a degree sign added.
			// Otherwise it is converted, and a failed conversion leaves both the text and the
			// spoken value empty.
			if( useCelsius ){
    			temperature.setText(weatherData.getJSONObject("weather").getJSONObject("now").getString("temp") + "°");
    			speech = speech + weatherData.getJSONObject("weather").getJSONObject("now").getString("temp") + "° of Celsius";
    		} else {
    			temperature.setText(celsiusToFahrenheit(weatherData.getJSONObject("weather").getJSONObject("now").getString("temp")));
    			speech = speech + celsiusToFahrenheit(weatherData.getJSONObject("weather").getJSONObject("now").getString("temp")) + " of Fahrenheit";
    		}
		}catch (Exception e){	
		}
	    card.addView(temperature);
	    
		//Pressure
	    String pressureSpeech = speech + " outside. Pressure is ";
	    TextView pressure = new TextView(context);
		RelativeLayout.LayoutParams pparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pparams.setMargins(0, toPixels(85), 0, 0);
		pressure.setLayoutParams(pparams);
		pressure.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
		pressure.setPadding(0, 0, toPixels(10), 0);
		pressure.setGravity(Gravity.RIGHT);
		pressure.setTextColor(colors[1]);
		pressure.setTypeface(typeface);
		try {
			// The screen shows the value with an "hPa" suffix, while the spoken sentence gets the
			// bare number. The unit word is appended after the try block, so it is present even
			// when pressure is missing.
			pressure.setText(weatherData.getJSONObject("weather").getJSONObject("now").getString("pressure") + "hPa");
			pressureSpeech = pressureSpeech + weatherData.getJSONObject("weather").getJSONObject("now").getString("pressure");
		}catch (Exception e){	
		}
		
	    card.addView(pressure);
	    pressureSpeech = pressureSpeech + " hectopascale.";
	    
	    //Speak
		Log.d(context.getPackageName(), "Speaking: " + pressureSpeech);
	    // Each time the card is built, the finished sentence is logged and handed to a new
	    // Speaker. For example: "Currently we have 21° of Celsius outside. Pressure is 1013
	    // hectopascale."
	    new Speaker(context, pressureSpeech);	    
		
		//Return built card
		return card;
		
	}
	
	
	/**
	 * Builds important weather details (Location, humidity, sunrise etc)
	 */
	private LinearLayout buildDetailsCard(){
		
		//Main layout
		LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		card.setLayoutParams(lr);
		
		//Header
		TextView header = new TextView(context);
	    RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    header.setLayoutParams(headerParams);
	    header.setTextColor(colors[1]);
	    header.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
	    header.setGravity(Gravity.CENTER_HORIZONTAL);
	    header.setTypeface(typeface);
	    header.setPadding(0, toPixels(15), 0, 0);
	    header.setText(context.getResources().getString(R.string.weather_details));
		card.addView(header);		
		
		//Now, we will place our details...
		
		//LOCATION
		card.addView( buildDetailRow(R.string.location_weather_for, context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE).getString("current_location", "")) );
		
		//SUNRISE
		try {
			// Each detail sits in its own try, so a missing sunrise, sunset, humidity or wind key
			// skips only that row and the others still appear.
			card.addView( buildDetailRow(R.string.weather_details_sunrise, weatherData.getJSONObject("weather").getJSONObject("now").getString("sunrise")) );
		}catch (Exception ue){}
		
		//SUNSET
		try {
			card.addView( buildDetailRow(R.string.weather_details_sunset, weatherData.getJSONObject("weather").getJSONObject("now").getString("sunset")) );
		}catch (Exception ue){}
		
		//HUMIDITY
		try {
			// Units are appended as plain text, so humidity "80" shows as "80 %" and wind speed
			// "3" shows as "3 m/s".
			String humidity = weatherData.getJSONObject("weather").getJSONObject("now").getString("humidity") + " %";
			card.addView( buildDetailRow(R.string.weather_details_humidity, humidity) );
		}catch (Exception ue){}
		
		//Wind speed
		try {
			String windspeed = weatherData.getJSONObject("weather").getJSONObject("now").getString("wind_s") + " m/s";
			card.addView( buildDetailRow(R.string.weather_details_windspeed, windspeed) );
		}catch (Exception ue){}
		
		
		//Return built card
		return card;
		
	}
	
	/**
	 * Builds a set of 2 TextViews to display them
	 * 
	 * @param int textId
	 * @param String text
	 */
	private LinearLayout buildDetailRow(int textId, String text){
		
		//Main layout
		LinearLayout row = new LinearLayout(context);
		LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lr.setMargins(toPixels(1), toPixels(1), toPixels(1), toPixels(1));
		row.setLayoutParams(lr);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// colors needs at least two entries. The label half uses colors[1] as background with
		// colors[0] text, and the value half inverts them, so the two halves contrast.
		row.setBackgroundColor(colors[0]);
		row.setPadding(toPixels(2), toPixels(2), toPixels(2), toPixels(2));
		
		//Text layout (Label)
		LinearLayout textLayout = new LinearLayout(context);
		LinearLayout.LayoutParams tLr = new LinearLayout.LayoutParams(toPixels(150), LayoutParams.MATCH_PARENT);
		textLayout.setLayoutParams(tLr);
		textLayout.setOrientation(LinearLayout.HORIZONTAL);
		textLayout.setBackgroundColor(colors[1]);
		
		//Text label (Left one)
		TextView textTV = new TextView(context);
	    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    textTV.setLayoutParams(textParams);
	    textTV.setTextColor(colors[0]);
	    textTV.setBackgroundColor(colors[1]);
	    textTV.setPadding(0, toPixels(5), 0, toPixels(5));
	    textTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
	    textTV.setGravity(Gravity.CENTER);
	    textTV.setTypeface(typeface);
	    textTV.setText(context.getResources().getString(textId));
		textLayout.addView(textTV);		
		
		
		//Text layout (Value)
		LinearLayout rTextLayout = new LinearLayout(context);
		LinearLayout.LayoutParams rTLr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rTextLayout.setLayoutParams(rTLr);
		rTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		rTextLayout.setBackgroundColor(colors[0]);
		
		//Text label (Right one)
		TextView rTextTV = new TextView(context);
	    RelativeLayout.LayoutParams rTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    rTextTV.setLayoutParams(rTextParams);
	    rTextTV.setTextColor(colors[1]);
	    rTextTV.setBackgroundColor(colors[0]);
	    rTextTV.setPadding(0, toPixels(5), 0, toPixels(5));
	    rTextTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
	    rTextTV.setGravity(Gravity.CENTER_HORIZONTAL);
	    rTextTV.setTypeface(typeface);
	    rTextTV.setText(text);
	    rTextLayout.addView(rTextTV);		
		
		
		
		//Insert the layouts
		row.addView(textLayout);
		row.addView(rTextLayout);
		
		
		return row;
		
	}
	
	/**
	 * Renders current weather panel, now
	 */
	public final void render(){
		
		com.google.a.a.a.j.b().a( "InnerActivity", "Displayed", "Now", 0L );
		
		//Check whether we should display in Celsius
	    SharedPreferences settings = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
	    // This must run before buildNowCard reads useCelsius. When the preference is absent it
	    // defaults to true.
	    useCelsius = settings.getBoolean("in_celsius", true);
		
	    Log.d(context.getPackageName(), "Location data is: " + settings.getLong("longitude", 900000000) + ":" + settings.getLong("latitude", 90000000));
	    
	    //Can we get location?
	    if( settings.getLong("longitude", 90000000) == 90000000 && settings.getLong("latitude", 90000000) == 90000000 ){
	    	// Reached only when both stored coordinates read back as the 90000000 default, as they
	    	// do when the keys are absent.
	    	GeocoderHelper geocoderFinder = new GeocoderHelper(context);
	    	// When a device location is found, the cards are built inside this block and the
	    	// method returns. Any exception here is swallowed, and execution falls through to the
	    	// card building below.
	    	try {
	    		double[] location = geocoderFinder.getDeviceLocation();
	    		
	    		// A device location of exactly 0,0 counts as unavailable: ManualLocationView takes
	    		// over the container and no weather cards are built.
	    		if( location[0] == 0 && location[1] == 0 ){
	    			ManualLocationView manualEnter = new ManualLocationView(context, container, weatherData, colors, typeface);
	    			manualEnter.showManualGpsPanel();
	    			com.google.a.a.a.j.b().a( "InnerActivity", "SwitchNowToManualGPSConfig", "ManualGPS", 0L );
	    			return;
	    		}
	    		
	    		//Build "Now" card and weather details
	    		this.container.addView(buildNowCard());
	    		this.container.addView(buildDetailsCard());
	    		return;
	    		
	    	} catch (Exception e) {}
	    }
		
	    //Build "Now" card
		this.container.addView(buildNowCard());
		
		//Add weather Details
		this.container.addView(buildDetailsCard());
	    
	}
}
