/*
 * Redraws the classic big-slot home-screen widgets from the cached weather file. On each update it
 * reads the unit and style preferences and starts the FetchActualWeather service, stopping it
 * first if it pinged recently. It then fills every widget with a weather icon, temperature,
 * pressure and hour and minute clock frames. All clickable views open StatusCheck. When the cache
 * file is missing, StatusCheck is launched directly and no widget is drawn. The context and
 * weatherData fields are shared between callbacks and replaced by each of them.
 */
package org.evrero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ReceverClassicBigSlotWidgetUpdater extends AppWidgetProvider {

	public Context context;
	public JSONObject weatherData;
	public Typeface typeface;
	
	/**
	 * Refreshed from the in_celsius preference at the start of every onUpdate.
	 */
	public boolean inCelsius = true;
	
	/**
	 * Strips degree signs and C letters, then converts with one decimal of rounding: "21°C" gives
	 * round(21 * 18) = 378, 378 / 10 = 37.8, plus 32 = 69.8, returned as "69.8°". Input that
	 * cannot be parsed is logged and yields an empty string.
	 */
	private static String convertToFahrenheit(String t) {
		String ret = "";
		try {
			Double celsius = Double.parseDouble(t.replaceAll("°", "").replaceAll("C", ""));
			Double fvalue = 32.0 + Math.round(celsius * 18.0) / 10.0;
			ret = fvalue+"°";
		} catch (Exception e) {
			Log.d("org.bbxm.weatherlib:tools", e.toString());
		}
		return ret;
	}
	
	private static String readStream(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader( new InputStreamReader(is) );
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	        sb.append(line).append("\n");
	    }	    
	    reader.close();
	    return sb.toString();
	}
	
	/**
	 * Returns the whole file as text, with a newline after each line.
	 */
	private static String readFile(File f) throws Exception {
		FileInputStream fis = new FileInputStream(f);
		String text = readStream(fis);
		fis.close();
		return text;
	}
	
	@Override
	public void onUpdate(Context con, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		this.context = con;
		
		SharedPreferences settings = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
		this.inCelsius = settings.getBoolean("in_celsius", true);

		long time = System.currentTimeMillis();		
		
		Intent iup = new Intent(context, FetchActualWeather.class);
		iup.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
		
		// Restart the fetch service if it pinged within the last two minutes
		long lastTimeService = settings.getLong("time_when_service_ping", 0);
		// A default of 0 means a service that never pinged is only started. Example: now 1,000,000
		// ms and last ping 950,000 ms, which is later than 880,000, so the service is stopped and
		// started again; a ping at 800,000 leads to a plain start.
		if (lastTimeService > (time - (120 * 1000))) {
			context.stopService(iup);
		}
		context.startService(iup);
		
        File cacheDirectory = context.getCacheDir();
    	File tmpFile = new File(cacheDirectory,"latest_weather.dat");
    	// Without the cache file no widget is drawn; StatusCheck opens instead.
    	if (tmpFile.exists()) {
        
			typeface = Typeface.createFromAsset(context.getAssets(),"arial.ttf");
			
			String tileset = settings.getString("global_tiles", "blue");
			String weathersetName = settings.getString("global_weathericons", "cool");

			WeatherResourceLoader wrl = new WeatherResourceLoader();

			// Both texts stay empty when the file cannot be parsed. Pressure is read first, so it
			// survives a later failure on the temperature field.
			String temperatureText = "";
			String pressureText = "";
			try {
				weatherData = new JSONObject(ReceverClassicBigSlotWidgetUpdater.readFile(tmpFile));
				pressureText = weatherData.getJSONObject("weather").getJSONObject("now").getString("pressure")+" hPa";
				if (inCelsius) {
					temperatureText = weatherData.getJSONObject("weather").getJSONObject("now").getString("temp")+"°"; 
				} else {
					temperatureText = ReceverClassicBigSlotWidgetUpdater.convertToFahrenheit(weatherData.getJSONObject("weather").getJSONObject("now").getString("temp"));
				}
			} catch (Exception e) {}
		
			// Day and night variants of a code share one index taken from its digits; for example,
			// "10n" gives 10. Unknown codes, or a null weatherData whose lookup throws, leave
			// index 1.
			int index = 1;
			try {
				String iconCode = weatherData.getJSONObject("weather").getJSONObject("now").getString("icon");
				if (iconCode.equals("01d")) {
					index = 1;
				} else if (iconCode.equals("01n")) {
					index = 1;
				} else if (iconCode.equals("02d")) {
					index = 2;
				} else if (iconCode.equals("02n")) {
					index = 2;
				} else if (iconCode.equals("03d")) {
					index = 3;
				} else if (iconCode.equals("03n")) {
					index = 3;
				} else if (iconCode.equals("04d")) {
					index = 4;
				} else if (iconCode.equals("04n")) {
					index = 4;
				} else if (iconCode.equals("09d")) {
					index = 9;
				} else if (iconCode.equals("09n")) {
					index = 9;
				} else if (iconCode.equals("10d")) {
					index = 10;
				} else if (iconCode.equals("10n")) {
					index = 10;
				} else if (iconCode.equals("11d")) {
					index = 11;
				} else if (iconCode.equals("11n")) {
					index = 11;
				} else if (iconCode.equals("13d")) {
					index = 13;
				} else if (iconCode.equals("13n")) {
					index = 13;
				} else if (iconCode.equals("50d")) {
					index = 50;
				} else if (iconCode.equals("50n")) {
					index = 50;
				} else {
					index = 1;
				}
			} catch (Exception e) {}
			
			Intent intent = new Intent(context, StatusCheck.class);
			// One PendingIntent opening StatusCheck is shared by every clickable view of every
			// widget.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			// The clock is captured once, so all widgets in this pass show the same hour and
			// minute.
			Time ltime = new Time();
			ltime.setToNow();

			for (int i = 0; i < appWidgetIds.length; i++) {
	    		Log.d(context.getPackageName(),"Updating widget #"+i);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.classic_big_slot_widget_layout);	
								
				remoteViews.setImageViewBitmap(R.id.ClassicWidgetIcon, wrl.loadWidgetIcon(context, index, weathersetName));				
				
				remoteViews.setTextViewText(R.id.ClassicWidgetTemperature, temperatureText);
				remoteViews.setTextViewText(R.id.ClassicWidgetPressure, pressureText);
				
				// Resolve click
				remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetIcon, pendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetHour, pendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetMinute, pendingIntent);								
				remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPad, pendingIntent);								
				remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, pendingIntent);								
				remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPressure, pendingIntent);								
				
				// The first update publishes the icon, texts and click targets. The same
				// RemoteViews then gains the flip frames and is published again.
				appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);

				// The hour and minute flip frames are loaded from the time captured above using
				// the chosen tileset.
				// FLIP WITHOUT ANIMATION
				remoteViews.setImageViewBitmap(R.id.ClassicWidgetHour, wrl.loadFlipFrame(context, ltime.hour, tileset));
				remoteViews.setImageViewBitmap(R.id.ClassicWidgetMinute, wrl.loadFlipFrame(context, ltime.minute, tileset));
				appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);				
			}					
    	} else {
    		Intent intent = new Intent(context,StatusCheck.class);
    		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context
    		// such as this provider.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);    		
    	}		
	}
	
	@Override
	public void onEnabled(final Context con) {
		super.onEnabled(con);
		
		this.context = con;
		
        File cacheDirectory = context.getCacheDir();
    	File tmpFile = new File(cacheDirectory,"latest_weather.dat");
		try {
			weatherData = new JSONObject(ReceverClassicBigSlotWidgetUpdater.readFile(tmpFile));
		} catch (Exception e) {}
	}	
	
	@Override
	public void onDeleted(Context con, int[] appWidgetIds) {
		this.context = con;
        super.onDeleted(context, appWidgetIds);	
    }

    @Override
    public void onDisabled(Context con) {
        this.context = con;
        super.onDisabled(context);
    }	
}
