/*
 * Redraws the classic weather widgets: condition icon, temperature and pressure in a user-chosen
 * color, plus hour, minute and pad images from a tile theme. Each onUpdate loads the Celsius and
 * theme preferences and restarts FetchActualWeather with the widget ids. If latest_weather.dat
 * exists, it parses weather.now from it, turns the icon code into a number and sends RemoteViews
 * to every id in two pushes. Otherwise it launches StatusCheck and leaves the widgets as they
 * were. onEnabled reads the same file into weatherJson ahead of time.
 */
package org.evrero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class ReceverClassicWidgetUpdater extends AppWidgetProvider
	{
	
	public Context context;
	
	/**
	 * Removes the degree sign and all "C" characters, then returns 32 + round(c*18)/10 with a
	 * degree sign, one decimal place: "-5" → -90 → -9.0 → "23.0°". Unparseable or null input is
	 * logged and gives "".
	 */
	private static String toFahrenheit(String degrees)
		{
		try
			{
			double in = Double.parseDouble(degrees.replaceAll("\u00b0", "").replaceAll("C", ""));
			Double out = 32 + Math.round(in * 18.0) / 10.0;
			return String.valueOf(out)+"\u00b0";
			}
			catch (Exception ex)
			{
			Log.d("org.bbxm.weatherlib:tools", ex.toString());
			return "";
			}
		}
	
	public boolean inCelsius = true;
    public Typeface typeface;
	
	/**
	 * Joins every line with a trailing "\n" in the default charset, normalising \r\n to \n.
	 * Closing the reader closes the passed stream too.
	 */
	private static String readStream(InputStream is) throws Exception 
		{
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		   StringBuilder sb = new StringBuilder();
	       String line = null;
	       while ((line = in.readLine()) != null) sb.append(line).append("\n");
	       in.close();
	       return sb.toString();
		} 

		/**
		 * Errors from opening or reading propagate; every caller here catches and ignores them.
		 */
		private static String readFile(File file) throws Exception 
		{
	    FileInputStream stream = new FileInputStream(file);
	    
	       String ret = readStream(stream);
	       stream.close();
	       return ret;

		}

	/**
	 * Keeps its previous value, possibly null, whenever reading or parsing the cache fails.
	 */
	public JSONObject weatherJson;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    	{
		super.onUpdate(this.context, appWidgetManager, appWidgetIds);
		this.context = context;
		SharedPreferences sharedPrefs = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
		inCelsius = sharedPrefs.getBoolean("in_celsius", true);		
		
		long now = System.currentTimeMillis();		
		Intent serviceIntent = new Intent(this.context, FetchActualWeather.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// If the last ping is newer than now minus 120000 ms, the service is stopped first and
		// then started; otherwise it is only started. For example, a ping 30 s ago gives stop plus
		// start, and one 5 minutes ago gives start only.
		if(sharedPrefs.getLong("time_when_service_ping", 0) > (now - 2*60*1000) ) context.stopService(serviceIntent);
		context.startService(serviceIntent);
		
		File file = new File(context.getCacheDir(), "latest_weather.dat");
		// Presence alone selects the drawing branch. StatusCheck further requires at least 1024
		// bytes, so a small file can draw here while the app still waits.
		if(file.exists())
			{
			 this.typeface = Typeface.createFromAsset(context.getAssets(), "arial.ttf");
			
			 // Icon set and tile theme names handed to WeatherResourceLoader, with defaults "cool"
			 // and "blue".
			 String icons = sharedPrefs.getString("global_weathericons", "cool");
			 WeatherResourceLoader wrl = new WeatherResourceLoader();
			 
			 String tiles = sharedPrefs.getString("global_tiles", "blue");
			 // ARGB int used below as the text color of temperature and pressure, black by default.
			 int textColor = sharedPrefs.getInt("global_widgetcolor", Color.BLACK);
			
		     // weather data
			 String temperature = "";
			 String pressure = "";
			 // On any JSON or key error, both strings stay empty and the widget shows blank text.
			 try 
				 {
	    	    	weatherJson = new JSONObject(readFile(file));
	    	    	pressure = weatherJson.getJSONObject("weather").getJSONObject("now").getString("pressure")+" hPa";
	    	    	 if(inCelsius)
		    	    	 {
	    	    		temperature = weatherJson.getJSONObject("weather").getJSONObject("now").getString("temp")+"\u00b0";
		    	    	 }
	    	    		else
		    	    	 {
	    	    		temperature = toFahrenheit(weatherJson.getJSONObject("weather").getJSONObject("now").getString("temp"));
		    	    	 }
	    	    }
				 catch (Exception e) {}
		     
			 // Paired "d"/"n" codes map to the same number, e.g. "04d" and "04n" → 4. Unmatched
			 // codes and any exception leave the default 1.
			 int iconNumber = 1;
			 try
			 	{
				 String icon = weatherJson.getJSONObject("weather").getJSONObject("now").getString("icon");
				 if(icon.equals("01d"))
					{
					iconNumber = 1;
					}
				 else if(icon.equals("01n"))
					{
					iconNumber = 1;
					}
				 else if(icon.equals("02d"))
					{
					iconNumber = 2;
					}
				 else if(icon.equals("02n"))
					{
					iconNumber = 2;
					}
				 else if(icon.equals("03d"))
					{
					iconNumber = 3;
					}
				 else if(icon.equals("03n"))
					{
					iconNumber = 3;
					}
				 else if(icon.equals("04d"))
					{
					iconNumber = 4;
					}
				 else if(icon.equals("04n"))
					{
					iconNumber = 4;
					}
				 else if(icon.equals("09d"))
					{
					iconNumber = 9;
					}
				 else if(icon.equals("09n"))
					{
					iconNumber = 9;
					}
				 else if(icon.equals("10d"))
					{
					iconNumber = 10;
					}
				 else if(icon.equals("10n"))
					{
					iconNumber = 10;
					}
				 else if(icon.equals("11d"))
					{
					iconNumber = 11;
					}
				 else if(icon.equals("11n"))
					{
					iconNumber = 11;
					}
				 else if(icon.equals("13d"))
					{
					iconNumber = 13;
					}
				 else if(icon.equals("13n"))
					{
					iconNumber = 13;
					}
				 else if(icon.equals("50d"))
					{
					iconNumber = 50;
					}
				 else if(icon.equals("50n"))
					{
					iconNumber = 50;
					}
			 	}
			 catch (Exception e) {}
			 
			 
			 Intent intent = new Intent(this.context, StatusCheck.class);
			 // A single PendingIntent, request code 0, serves every clickable view in all widgets
			 // and opens StatusCheck.
			 PendingIntent pIntent = PendingIntent.getActivity(this.context, 0, intent, 0);
			
			 // Read once per pass, so all widgets agree; the hour (0–23) and minute (0–59) pick
			 // the flip frames.
			 Time time = new Time();
			 time.setToNow();
			 // For each widget that needs an update, get the text that we should display:
			 //   - Create a RemoteViews object for it
			 //   - Set the text in the RemoteViews object
			 //   - Tell the AppWidgetManager to show that views object for the widget.
			 final int N = appWidgetIds.length;
			 for (int i=0; i<N; i++)
				 {
				 Log.d(context.getPackageName(), "Updating widget #" + i);
				 RemoteViews views = new RemoteViews(this.context.getPackageName(),R.layout.classic_widget_layout);
			     views.setImageViewBitmap(R.id.ClassicWidgetIcon, wrl.loadWidgetIcon(this.context, iconNumber, icons));
			     views.setTextColor(R.id.ClassicWidgetTemperature, textColor);
			     views.setTextColor(R.id.ClassicWidgetPressure, textColor);
			     views.setTextViewText(R.id.ClassicWidgetTemperature, temperature);
			     views.setTextViewText(R.id.ClassicWidgetPressure, pressure);
			     // reg click event
	        	 views.setOnClickPendingIntent(R.id.ClassicWidgetIcon, pIntent);
	        	 views.setOnClickPendingIntent(R.id.ClassicWidgetHour, pIntent);
	        	 views.setOnClickPendingIntent(R.id.ClassicWidgetMinute, pIntent);
	        	 views.setOnClickPendingIntent(R.id.ClassicWidgetPad, pIntent);
	        	 views.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, pIntent);
	        	 views.setOnClickPendingIntent(R.id.ClassicWidgetPressure, pIntent);

	        	 // The first push carries the icon, colored text and click targets; the clock and
	        	 // pad images are added to the same views object afterwards.
	        	 appWidgetManager.updateAppWidget(appWidgetIds[i], views);
	        	 
			     views.setImageViewBitmap(R.id.ClassicWidgetHour, wrl.loadFlipFrame(this.context, time.hour, tiles));
			     views.setImageViewBitmap(R.id.ClassicWidgetMinute, wrl.loadFlipFrame(this.context, time.minute, tiles));
			     // The pad image comes from the same tile theme as the hour and minute frames.
			     views.setImageViewBitmap(R.id.ClassicWidgetPad, wrl.loadFlipPad(this.context, tiles));
	        	 // This second push sends the accumulated views, including everything from the
	        	 // first push.
	        	 appWidgetManager.updateAppWidget(appWidgetIds[i], views);
				 }
			}
		else
			{
			// No weather data, delegate to screen
			Intent intent = new Intent(this.context, StatusCheck.class);
			// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. On this
			// path no RemoteViews are sent.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);	
			}
		}
	
	@Override
	public void onEnabled(Context context)
		{
		super.onEnabled(context);
		this.context = context;
		// Failures to read or parse are swallowed; onUpdate reloads the file regardless.
		File file = new File(this.context.getCacheDir(), "latest_weather.dat");
		try
			{
			weatherJson = new JSONObject(readFile(file));
			} 
		catch (Exception e)
			{
			}		
		}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
		{
		this.context = context;
        super.onDeleted(context, appWidgetIds);
		}
	
	@Override
	public void onDisabled(Context context)
		{
        this.context = context;
		super.onDisabled(context);
		}
}
