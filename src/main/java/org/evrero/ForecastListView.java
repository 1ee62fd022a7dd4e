/*
 * Fills a caller-supplied LinearLayout with one panel for each entry of the weather.daily array in
 * the JSON data. The constructor stores the context, container, data, two colors and typeface, and
 * empties the container. populate() then reads the unit preference and checks, day by day, whether
 * any weather.hourly entry shares that day's date. It appends either a plain day panel or one with
 * a details button. Each day panel stacks a date label, a condition icon and label/value rows made
 * by createDetailRow. The button speaks the date and hands the same container and data to
 * HourlyForecastView.
 */
package org.evrero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 2 weeks forecast list view representation.
 */
public final class ForecastListView {

	// Reference environment
	public Context context;
	/**
	 * The constructor clears this container and every day panel is appended to it; the details
	 * button passes it on to HourlyForecastView as well.
	 */
	public LinearLayout container;
	/**
	 * Daily entries are read by the keys data, icon, temp_day, temp_mor, temp_eve, temp_nig,
	 * pressure, humidity and wind_s; hourly entries are matched by date.
	 */
	public JSONObject weatherData;
	public Typeface typeface;

	// UI
	int[] colors;

	// Measuremens
	private boolean useCelsius = true;

	// Units converter
	private int dpToPx(int dp)
	{
		// Same conversion as the other widgets: at densityDpi 480 the factor is 3, so dpToPx(150)
		// gives 450 pixels.
		float density = context.getResources().getDisplayMetrics().densityDpi;
	    float px = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
	    return Math.round(px);
	}

	// Get icon index, unknown icons fall back to 1
	private static int iconIndex(String iconId) {
		// Day and night variants of a code map to the same number, the one formed by the code's
		// two digits. A null id throws at equals; the caller's try block catches this, so no icon
		// view is added.
		int result = 1;
		if (iconId.equals("01d"))
			result = 1;
		else if (iconId.equals("01n"))
			result = 1;
		else if (iconId.equals("02d"))
			result = 2;
		else if (iconId.equals("02n"))
			result = 2;
		else if (iconId.equals("03d"))
			result = 3;
		else if (iconId.equals("03n"))
			result = 3;
		else if (iconId.equals("04d"))
			result = 4;
		else if (iconId.equals("04n"))
			result = 4;
		else if (iconId.equals("09d"))
			result = 9;
		else if (iconId.equals("09n"))
			result = 9;
		else if (iconId.equals("10d"))
			result = 10;
		else if (iconId.equals("10n"))
			result = 10;
		else if (iconId.equals("11d"))
			result = 11;
		else if (iconId.equals("11n"))
			result = 11;
		else if (iconId.equals("13d"))
			result = 13;
		else if (iconId.equals("13n"))
			result = 13;
		else if (iconId.equals("50d"))
			result = 50;
		else if (iconId.equals("50n"))
			result = 50;
		return result;
	}

	// Convert to Fahrenheit
	private static String toFahrenheit(final String temperature) {
		// The empty string is the fallback: if parsing fails, the error is logged and the row is
		// still shown, with an empty value.
		String fahrenheit = "";
		try {
			// Degree signs and the letter C are stripped before parsing, so "21.5", "21.5°" and
			// "21.5°C" all parse the same way.
			double celsius = Double.parseDouble(temperature.replaceAll("°", "").replaceAll("C", ""));
			// Multiplies by 1.8 in tenths and rounds, which keeps one decimal. For 21.5,
			// round(387.0)/10 gives 38.7, and adding 32 gives "70.7°"; 20 gives "68.0°".
			fahrenheit = (32.0 + Math.round(celsius * 18.0) / 10.0) + "°";
		} catch(Exception e) {
			Log.d("org.bbxm.weatherlib:tools", e.toString());
			}
		return fahrenheit;
	}

	/**
	* Create detail row.
	*/
	private LinearLayout createDetailRow(int label, String data) {
		// Panel
		LinearLayout panel = new LinearLayout(this.context);
		// The row is a horizontal strip: a fixed 150 dp label cell in inverted colors, then a
		// value cell filling the rest in normal colors. The 2 dp padding on a colors[0] background
		// frames both cells.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
		panel.setLayoutParams(params);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setBackgroundColor(colors[0]);
		panel.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
				
		// Header panel
		LinearLayout header_panel = new LinearLayout(this.context);
		LinearLayout.LayoutParams params_header = new LinearLayout.LayoutParams(dpToPx(150), LinearLayout.LayoutParams.WRAP_CONTENT);
		header_panel.setLayoutParams(params_header);
		header_panel.setOrientation(LinearLayout.HORIZONTAL);
		header_panel.setBackgroundColor(colors[1]);

			// Header panel title
			TextView header_title = new TextView(this.context);
			header_title.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The label uses colors[0] on colors[1], the reverse of the value cell below, so the
			// two halves of a row contrast.
			header_title.setTextColor(this.colors[0]);
			header_title.setBackgroundColor(colors[1]);
			header_title.setPadding(0, dpToPx(5), 0, dpToPx(5));
			header_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
			header_title.setGravity(Gravity.CENTER_HORIZONTAL);
			header_title.setTypeface(typeface);
			// label is a string resource id resolved here; an unknown id throws, and the caller's
			// try block then skips just this row.
			header_title.setText(this.context.getResources().getString(label));
			header_panel.addView(header_title);

		// Data panel
		LinearLayout datapanel = new LinearLayout(this.context);
		datapanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		datapanel.setOrientation(LinearLayout.HORIZONTAL);
		datapanel.setBackgroundColor(colors[0]);
		
			// Data panel title
			TextView dataview = new TextView(this.context);
			dataview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dataview.setTextColor(this.colors[1]);
			dataview.setBackgroundColor(colors[0]);
			dataview.setPadding(0, dpToPx(5), 0, dpToPx(5));
			dataview.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
			dataview.setGravity(Gravity.CENTER_HORIZONTAL);
			dataview.setTypeface(typeface);
			dataview.setText(data);
			datapanel.addView(dataview);
		
		// Pack
        panel.addView(header_panel);   
		panel.addView(datapanel); 
		return panel; 
	}
	
	/**
	 * Represent 1 days forecast.
	 */
	private LinearLayout createDayView(final JSONObject day, final SharedPreferences settings)
	{
		// Create day panel
		LinearLayout panel = new LinearLayout(this.context);
		// The order is fixed: date, then icon, then detail rows. Each field has its own try block,
		// so a missing key drops only that one row.
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Create date and time
		TextView dateTime = new TextView(this.context);
		dateTime.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		dateTime.setTextColor(this.colors[1]);
		dateTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(17));
		dateTime.setGravity(Gravity.CENTER_HORIZONTAL);
		dateTime.setTypeface(this.typeface);
		dateTime.setPadding(0, dpToPx(15), 0, 0);
		// If the data key is missing, the date label stays blank but is still added, which keeps
		// the icon and rows in place.
		try {  dateTime.setText(day.getString("data")); } catch (Exception e) { ; }
		
		
		// The icon theme name comes from the global_weathericons preference, with "cool" when it
		// is unset, and is passed to the loader together with the icon index.
		String icons_theme = settings.getString("global_weathericons", "cool");
		WeatherResourceLoader iconsLoader = new WeatherResourceLoader();
		
	    // Add image
		panel.addView(dateTime);
		try
		{
			ImageView condIcon = new ImageView(this.context);
			android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(90));
			condIcon.setLayoutParams(params);
			condIcon.setAdjustViewBounds(true);
			// A missing icon key or a loader failure skips the whole icon view; the panel then
			// goes straight from the date to the detail rows.
			int iconIndex = iconIndex(day.getString("icon"));
			condIcon.setImageBitmap(iconsLoader.loadWidgetIcon(this.context, iconIndex, icons_theme));
			panel.addView(condIcon);
		}
		catch (Exception e)
		{
			;
		}
		
		// Weather details
		if (useCelsius)
		{
			// useCelsius is set by populate(); in Celsius the raw value is shown as stored, with
			// only a degree sign appended.
			try { panel.addView(createDetailRow(R.string.weather_details_temp, day.getString("temp_day") + "°")); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_morning, day.getString("temp_mor") + "°")); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_evening, day.getString("temp_eve") + "°")); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_night, day.getString("temp_nig") + "°")); } catch (Exception e) { ; }  
		}
		else
		{
			// The Fahrenheit path converts each value, and a value that fails to parse still
			// yields a row, with an empty value.
			try { panel.addView(createDetailRow(R.string.weather_details_temp, toFahrenheit(day.getString("temp_day")))); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_morning, toFahrenheit(day.getString("temp_mor")))); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_evening, toFahrenheit(day.getString("temp_eve")))); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_night, toFahrenheit(day.getString("temp_nig")))); } catch (Exception e) { ; }  
		}
		// Pressure, humidity and wind speed are shown as stored, with a fixed unit suffix and no
		// conversion, whatever the temperature unit.
		try { panel.addView(createDetailRow(R.string.weather_details_pressure, day.getString("pressure") + " hPa")); } catch (Exception e) { ; }
		try { panel.addView(createDetailRow(R.string.weather_details_humidity, day.getString("humidity") + " %")); } catch (Exception e) { ; }
		try { panel.addView(createDetailRow(R.string.weather_details_windspeed, day.getString("wind_s") + " m/s")); } catch (Exception e) { ; }
		
		return panel;
	}
	
	/**
	 * Represent 1 days forecast with button for hourly forecast if necessary.
	 */
	private LinearLayout createDayViewWithButton(final JSONObject day, final SharedPreferences settings)
	{
		// Create day panel
		final LinearLayout panel = new LinearLayout(this.context);
		// Builds the same layout as createDayView, with a details button appended after the rows;
		// any change to the day layout has to be made in both methods.
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Create date and time
		TextView dateTime = new TextView(this.context);
		dateTime.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		dateTime.setTextColor(this.colors[1]);
		dateTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(17));
		dateTime.setGravity(Gravity.CENTER_HORIZONTAL);
		dateTime.setTypeface(this.typeface);
		dateTime.setPadding(0, dpToPx(15), 0, 0);
		try {  dateTime.setText(day.getString("data")); } catch (Exception e) { ; }
		
		String icons_theme = settings.getString("global_weathericons", "cool");
		WeatherResourceLoader iconsLoader = new WeatherResourceLoader();
		
	    // Add image
		panel.addView(dateTime);
		try
		{
			ImageView condIcon = new ImageView(this.context);
			android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(90));
			condIcon.setLayoutParams(params);
			condIcon.setAdjustViewBounds(true);
			int iconIndex = iconIndex(day.getString("icon"));
			condIcon.setImageBitmap(iconsLoader.loadWidgetIcon(this.context, iconIndex, icons_theme));
			panel.addView(condIcon);
		}
		catch (Exception e)
		{
			;
		}
		
		// Weather details
		if (useCelsius)
		{
			try { panel.addView(createDetailRow(R.string.weather_details_temp, day.getString("temp_day") + "°")); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_morning, day.getString("temp_mor") + "°")); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_evening, day.getString("temp_eve") + "°")); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_night, day.getString("temp_nig") + "°")); } catch (Exception e) { ; }  
		}
		else
		{
			try { panel.addView(createDetailRow(R.string.weather_details_temp, toFahrenheit(day.getString("temp_day")))); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_morning, toFahrenheit(day.getString("temp_mor")))); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_evening, toFahrenheit(day.getString("temp_eve")))); } catch (Exception e) { ; }
			try { panel.addView(createDetailRow(R.string.weather_details_temp_night, toFahrenheit(day.getString("temp_nig")))); } catch (Exception e) { ; }  
		}
		try { panel.addView(createDetailRow(R.string.weather_details_pressure, day.getString("pressure") + " hPa")); } catch (Exception e) { ; }
		try { panel.addView(createDetailRow(R.string.weather_details_humidity, day.getString("humidity") + " %")); } catch (Exception e) { ; }
		try { panel.addView(createDetailRow(R.string.weather_details_windspeed, day.getString("wind_s") + " m/s")); } catch (Exception e) { ; }
		
		// Button
		FlatButton btn_hourly = new FlatButton(this.context);
		// The button uses the list's background color and its foreground color for the title, with
		// the button_next image at its right edge.
		btn_hourly.setButtonColor(colors[0]);
		btn_hourly.setTitleColor(this.colors[1]);
		btn_hourly.setTitle(this.context.getResources().getString(R.string.weather_details));
		btn_hourly.setIconResource(R.drawable.button_next);
		btn_hourly.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {
	        	try
	        	{
	        		// Speak
		        	String[] data = day.getString("data").split("-");
		        	String year = "";
		        	String month = "";
		        	// An empty year part drops the ", year" clause. A month part outside "01" to
		        	// "12" leaves the month empty, so only the day and year are spoken.
		        	if (data[0].length() > 0) year = ", year " + data[0];
		        	if (data[1].length() > 0)  {
			        	if (data[1].equals("01")) month = " January";
			        	if (data[1].equals("02")) month = " February";
			        	if (data[1].equals("03")) month = " March";
			        	if (data[1].equals("04")) month = " April";
			        	if (data[1].equals("05")) month = " May";
			        	if (data[1].equals("06")) month = " June";
			        	if (data[1].equals("07")) month = " July";
			        	if (data[1].equals("08")) month = " August";
			        	if (data[1].equals("09")) month = " September";
			        	if (data[1].equals("10")) month = " October";
			        	if (data[1].equals("11")) month = " November";
			        	if (data[1].equals("12")) month = " December";
		        	}
		        	// The sentence is built from the day, then the month name, then the year
		        	// clause; parts A-03-B give "Displaying weather details for B March, year A".
		        	new Speaker(context, "Displaying weather details for " + data[2] + month + year);
	        		
		        	// UI
		        	com.google.a.a.a.j.b().a("InnerActivity", "2WeeksHourlyRequest", day.getString("data"), 0L);
					// The hourly view receives the same container, weather data, colors and
					// typeface, plus this day's date string, and is then asked to show its
					// content.
					HourlyForecastView hwObj = new HourlyForecastView(context, container, weatherData, colors, typeface, day.getString("data")); 
					hwObj.showHourly();
	        	}
	        	catch (Exception e) { ; }
	        }
	    });
		panel.addView(btn_hourly);
		
		return panel;
	}

	/**
	 * Populate list view.
	 */
	public void populate()
	{
		// Shared preferences
		SharedPreferences settings = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
		// The unit preference is read before any panel is built, because both day builders check
		// useCelsius; when the preference is unset, Celsius is used.
		useCelsius = settings.getBoolean("in_celsius", true);
				
		// Log to analytics
		com.google.a.a.a.j.b().a("InnerActivity", "Displayed", "2Weeks", 0L);
				
		// Create list items
		try
		{
			// If the weather object or either array is missing, this throws and nothing is added.
			// The whole loop shares one try block, so a failure on a later day keeps the panels
			// already added.
			JSONArray data = weatherData.getJSONObject("weather").getJSONArray("daily");
			JSONArray hourly = weatherData.getJSONObject("weather").getJSONArray("hourly");
			for (int i = 0; i < data.length(); i++) {
				String data_value = data.getJSONObject(i).getString("data");
				Boolean has_hourly = false;
				// Scans every hourly entry for a date string exactly equal to this day's data
				// value; one match is enough for the day to get the details button.
				for (int j = 0; j < hourly.length(); j++)
				{
					if (hourly.getJSONObject(j).getString("date").equals(data_value)) has_hourly = true;
				}
				if (has_hourly)
				{
				    container.addView(this.createDayViewWithButton(data.getJSONObject(i), settings));
				}
				else
				{
					container.addView(this.createDayView(data.getJSONObject(i), settings));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Create new ForecastListView.
	 * @param context context
	 * @param container container
	 * @param weatherData weatherData
	 * @param colors_ colors[background, foreground]
	 * @param typeface_ typeface
	 */
	ForecastListView(Context context, LinearLayout container, JSONObject weatherData, int[] colors_, Typeface typeface_) {
		this.container = container;
		this.context = context;
		this.weatherData = weatherData;
		this.colors = colors_;
		this.typeface = typeface_;
		// Clears whatever the container held, so each new instance replaces the previous content;
		// populate() has to be called afterwards to fill it.
		this.container.removeAllViews();
		this.container.refreshDrawableState();
	}
}
