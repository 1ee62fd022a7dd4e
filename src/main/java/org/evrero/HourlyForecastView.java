/*
 * Fills a caller-supplied LinearLayout with one day's hourly forecast read from a JSON object. The
 * constructor clears the container at once. showHourly then reads the unit preference into
 * inCelsius, adds a date title row, and appends a block from buildHourItem for each entry of
 * weather.hourly whose date field matches. Each block stacks a time label, an icon chosen from the
 * icon code, and label/value rows made by buildDetailRow. Temperatures are shown as received in
 * Celsius or converted by toFahrenheitText. A missing field drops only its own row, while a
 * failure reading weather.hourly leaves the container empty.
 */
package org.evrero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders one day's hourly forecast into the given container: a title row with the date, then
 * one block per matching hour. colors[0] and colors[1] are used swapped between labels and
 * values, so the array needs at least two entries.
 */
public final class HourlyForecastView {
    public JSONObject weatherData;
    public Context context;
    /**
     * showHourly only appends, so the constructor's clear is what gives each rendering an empty
     * container to start from.
     */
    public LinearLayout container;
    public Typeface typeface;
    int[] colors;
	/**
	 * Used both as the title text and as the string each hourly entry's date must equal; the
	 * comparison is String.equals, so both must be formatted identically, character for character.
	 */
	public String date;
	/**
	 * Starts true but is overwritten from the in_celsius preference at the start of showHourly,
	 * before any block reads it.
	 */
	public boolean inCelsius = true;
    
    HourlyForecastView(Context context, LinearLayout container, JSONObject weatherData, int[] colors, Typeface typeface, String date) {
    	this.container = container;
    	this.context = context;
    	this.weatherData = weatherData;
    	this.colors = colors;
    	this.typeface = typeface;
    	// Clearing happens here rather than in showHourly, so constructing the view wipes the
    	// container even if showHourly is never called.
    	this.container.removeAllViews();    
    	this.container.refreshDrawableState();  
    	this.date = date;	
    }
    
    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds; e.g. at 320 dpi toPixels(17) =
     * round(2.0 × 17) = 34, and at 240 dpi toPixels(11) = round(1.5 × 11) = round(16.5) = 17.
     */
    private int toPixels(int dipValue) {
        float scale = context.getResources().getDisplayMetrics().densityDpi;
        return Math.round((scale / DisplayMetrics.DENSITY_DEFAULT) * dipValue);
    }
    
	/**
	 * Strips every degree sign and "C", parses the rest and computes 32 + round(t × 18) / 10,
	 * which is t × 1.8 + 32 rounded to tenths. E.g. "21.5°C" → 21.5 → 387 → 38.7 → "70.7°", and
	 * "10" → "50.0°". Any failure, including null or non-numeric input, is logged and yields an
	 * empty string instead of an exception.
	 */
	private static String toFahrenheitText(String celsius)
	{
		String result = "";
		try
		{
			celsius = celsius.replaceAll("°", "");
			celsius = celsius.replaceAll("C", "");

			double temp = Double.valueOf(celsius);
			double cels = 32 + ((Math.round(temp * 18)) / 10.0);
			result = String.valueOf(cels) + "°";
		}
		catch (Exception e)
		{
			Log.d("org.bbxm.weatherlib:tools", e.toString());
		}

		return result;
	}
    
    /**
     * Builds one horizontal row: a fixed 150 dp title cell on colors[1], then a value cell filling
     * the rest on colors[0]. The outer row's colors[0] background, 1 dp margin and 2 dp padding
     * frame both cells. Text sizes are raw pixels from toPixels, so they follow screen density but
     * not the system font scale.
     */
    private LinearLayout buildDetailRow(int title, String value) {
        LinearLayout detailsContainer = new LinearLayout(context);
        LinearLayout.LayoutParams detailsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsLayout.setMargins(toPixels(1), toPixels(1), toPixels(1), toPixels(1));
        detailsContainer.setLayoutParams(detailsLayout);
        detailsContainer.setOrientation(LinearLayout.HORIZONTAL);
        detailsContainer.setBackgroundColor(colors[0]);
        detailsContainer.setPadding(toPixels(2), toPixels(2), toPixels(2), toPixels(2));        
       
        LinearLayout detailsTitleContainer = new LinearLayout(context);
        LinearLayout.LayoutParams detailsTitleContainerLayout = new LinearLayout.LayoutParams(toPixels(150), LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsTitleContainer.setLayoutParams(detailsTitleContainerLayout);
        detailsTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        detailsTitleContainer.setBackgroundColor(colors[1]);
        
        TextView details = new TextView(context);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        details.setLayoutParams(lp2);
        details.setTextColor(colors[0]);
        details.setBackgroundColor(colors[1]);
        details.setPadding(0, toPixels(5), 0, toPixels(5));
        details.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
        details.setGravity(Gravity.CENTER_HORIZONTAL);
        details.setTypeface(typeface);                   
        // title is a string resource id, not text; an unknown id makes getString throw, and the
        // caller's try blocks turn that into a skipped row.
        String details_string = context.getResources().getString(title);        
        details.setText(details_string);
        detailsTitleContainer.addView(details);
        
        LinearLayout detailsValueContainer = new LinearLayout(context);
        LinearLayout.LayoutParams detailsValueContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsValueContainer.setLayoutParams(detailsValueContainerLayout);
        detailsValueContainer.setOrientation(LinearLayout.HORIZONTAL);
        detailsValueContainer.setBackgroundColor(colors[0]);
        
        TextView detailsValue = new TextView(context);
        RelativeLayout.LayoutParams detailsValueLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsValue.setLayoutParams(detailsValueLayout);
        detailsValue.setTextColor(colors[1]);
        detailsValue.setBackgroundColor(colors[0]);
        detailsValue.setPadding(0, toPixels(5), 0, toPixels(5));
        detailsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
        detailsValue.setGravity(Gravity.CENTER_HORIZONTAL);
        detailsValue.setTypeface(typeface);        
        detailsValue.setText(value);
        detailsValueContainer.addView(detailsValue);
        
        detailsContainer.addView(detailsTitleContainer);
        detailsContainer.addView(detailsValueContainer);
        
        return detailsContainer;
    }
    
    /**
     * Assembles one hour's vertical block in a fixed order: time label, icon, temperature,
     * minimum, maximum, pressure, humidity and wind rows. Each field has its own try block, so a
     * missing key drops only that row. JSONObject.getString also accepts numeric values and
     * returns their text. A missing time still adds the label, with empty text.
     */
    private LinearLayout buildHourItem(JSONObject weatherDataHour, SharedPreferences sharedPref) {
        LinearLayout containerDetails = new LinearLayout(context);
        containerDetails.setOrientation(LinearLayout.VERTICAL);
        containerDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView timeLabel = new TextView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeLabel.setLayoutParams(lp);
        timeLabel.setTextColor(colors[1]);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
        timeLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        timeLabel.setTypeface(typeface);               
        timeLabel.setPadding(0, toPixels(15), 0, 0);
        // Icon type defaults to 1 and keeps that value for any code not matched below.
        int type = 1;
        try {
            timeLabel.setText(weatherDataHour.getString("time"));
        } catch (Exception e) {}
        // Icon set name from the global_weathericons preference, "cool" when unset; it is passed
        // with the type to WeatherResourceLoader.
        String iconset = sharedPref.getString("global_weathericons", "cool");
        WeatherResourceLoader loader = new WeatherResourceLoader();
        containerDetails.addView(timeLabel);
        // If the icon key is missing or loading throws, the ImageView created here is never added,
        // so the block has no empty 90 dp slot.
        try {
            ImageView iconView = new ImageView(context);
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, toPixels(90));
            iconView.setLayoutParams(lp1);
            iconView.setAdjustViewBounds(true);
            String iconCode = weatherDataHour.getString("icon");

            // Map the icon code to the icon type; unknown codes fall back to 1
            if (iconCode.equals("01d"))
            {
                type = 1;
            }
            else if (iconCode.equals("01n"))
            {
                type = 1;
            }
            else if (iconCode.equals("02d"))
            {
                type = 2;
            }
            else if (iconCode.equals("02n"))
            {
                type = 2;
            }
            else if (iconCode.equals("03d"))
            {
                type = 3;
            }
            else if (iconCode.equals("03n"))
            {
                type = 3;
            }
            else if (iconCode.equals("04d"))
            {
                type = 4;
            }
            else if (iconCode.equals("04n"))
            {
                type = 4;
            }
            else if (iconCode.equals("09d"))
            {
                type = 9;
            }
            else if (iconCode.equals("09n"))
            {
                type = 9;
            }
            else if (iconCode.equals("10d"))
            {
                type = 10;
            }
            else if (iconCode.equals("10n"))
            {
                type = 10;
            }
            else if (iconCode.equals("11d"))
            {
                type = 11;
            }
            else if (iconCode.equals("11n"))
            {
                type = 11;
            }
            else if (iconCode.equals("13d"))
            {
                type = 13;
            }
            else if (iconCode.equals("13n"))
            {
                type = 13;
            }
            else if (iconCode.equals("50d"))
            {
                type = 50;
            }
            else if (iconCode.equals("50n"))
            {
                type = 50;
            }

            // Day and night variants share a type, e.g. "02d" and "02n" both give 2, so the loader
            // receives only the number and the set name.
            Bitmap b = loader.loadWidgetIcon(context, type, iconset);
            iconView.setImageBitmap(b);
            containerDetails.addView(iconView);
        } catch (Exception e) {}
        // Celsius values are shown as received with "°" appended, e.g. "14" → "14°"; in the else
        // branch toFahrenheitText adds the degree sign itself.
        if (inCelsius) {
	        try {
	            String temp = weatherDataHour.getString("temp");
	            LinearLayout container = buildDetailRow(R.string.weather_details_temp, temp + "°");
	            containerDetails.addView(container);
	        } catch (Exception e) {}
	        try {
	            String temp = weatherDataHour.getString("temp_min");
	            LinearLayout container = buildDetailRow(R.string.weather_details_temp_min, temp + "°");
	            containerDetails.addView(container);
	        } catch (Exception e) {}
	        try {
	            String temp = weatherDataHour.getString("temp_max");
	            LinearLayout container = buildDetailRow(R.string.weather_details_temp_max, temp + "°");
	            containerDetails.addView(container);
	        } catch (Exception e) {}
        } else {
	        try {
	            // A value that does not parse still yields a row, with an empty value, because
	            // toFahrenheitText returns "" rather than throwing; only a missing key skips the
	            // row.
	            String temp = toFahrenheitText(weatherDataHour.getString("temp"));
	            LinearLayout container = buildDetailRow(R.string.weather_details_temp, temp);
	            containerDetails.addView(container);
	        } catch (Exception e) {}
	        try {
	            String temp = toFahrenheitText(weatherDataHour.getString("temp_min"));
	            LinearLayout container = buildDetailRow(R.string.weather_details_temp_min, temp);
	            containerDetails.addView(container);
	        } catch (Exception e) {}
	        try {
	            String temp = toFahrenheitText(weatherDataHour.getString("temp_max"));
	            LinearLayout container = buildDetailRow(R.string.weather_details_temp_max, temp);
	            containerDetails.addView(container);
	        } catch (Exception e) {}
        }
        try {
            String pressure = weatherDataHour.getString("pressure");
            // Units are fixed suffixes and the values are not converted, so pressure, humidity and
            // wind speed read the same in either temperature mode.
            LinearLayout container = buildDetailRow(R.string.weather_details_pressure, pressure + " hPa");
            containerDetails.addView(container);
        } catch (Exception e) {}
        try {
            String humidity = weatherDataHour.getString("humidity");
            LinearLayout container = buildDetailRow(R.string.weather_details_humidity, humidity + " %");
            containerDetails.addView(container);
        } catch (Exception e) {}   
        try {
            String windspeed = weatherDataHour.getString("wind_s");
            LinearLayout container = buildDetailRow(R.string.weather_details_windspeed, windspeed + " m/s");
            containerDetails.addView(container);
        } catch (Exception e) {}        
        return containerDetails;
    }
    
    /**
     * Reads in_celsius from prefs.xml first, because buildHourItem branches on inCelsius. The
     * whole body shares one try block. If weather or hourly is missing, the method leaves before
     * the title row is added. If an entry lacks a date string, the loop stops and keeps the blocks
     * already appended.
     */
    public void showHourly() {
    	SharedPreferences sharedPref = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
    	inCelsius = sharedPref.getBoolean("in_celsius", true);
		com.google.a.a.a.j.b().a("InnerActivity", "Displayed", "Hourly", 0L);
       	try {
	    	JSONArray hours = weatherData.getJSONObject("weather").getJSONArray("hourly");
	        Log.d(context.getApplicationContext().getPackageName(), "Requesting weather for " + date);                
	        LinearLayout hoursTitleContainer = new LinearLayout (context);
	        LinearLayout.LayoutParams hoursTitleContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        hoursTitleContainer.setLayoutParams(hoursTitleContainerLayout);
	        hoursTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
	        hoursTitleContainer.setBackgroundColor(colors[0]);
	        TextView title = new TextView(context);
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        title.setLayoutParams(lp);
	        title.setTextColor(colors[1]);
	        title.setBackgroundColor(colors[0]);
	        title.setPadding(0, toPixels(5), 0, toPixels(5));
	        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
	        title.setGravity(Gravity.CENTER_HORIZONTAL);
	        title.setTypeface(typeface);        
	        title.setText(date);
	        hoursTitleContainer.addView(title);                    
	        // The title row is added before any filtering, so a date with no matching entries
	        // shows only the title.
	        container.addView(hoursTitleContainer);	      	
	        for (int i = 0; i < hours.length(); i++)
	        {  
	        	// Only entries whose "date" equals date produce a block; all others are
	        	// skipped.
	        	if (hours.getJSONObject(i).getString("date").equals(date))
	        	{
	        		// The SharedPreferences opened above is passed down, so each block reads the
	        		// icon-set choice from it without reopening prefs.xml.
	        		LinearLayout containerDetails = buildHourItem(hours.getJSONObject(i), sharedPref);
	        		container.addView(containerDetails);
	        	} 
	        } 
       	} catch (Exception e) {}        
    }
}
