/*
 * Launch screen that routes the user. onCreate first checks the cool icon folder: if it is
 * missing, it downloads icon, background and flip-clock resources when online, and otherwise opens
 * noNetworkActivity and stops. Next it starts FetchActualWeather unless the service pinged within
 * two minutes. It opens MainActivity once the weather cache holds at least 1024 bytes. Online
 * without a cache, it shows a waiting layout and a thread relaunches this activity after 4 s;
 * offline, it opens noNetworkActivity. Back also stops the service and the pending relaunch.
 */
package org.evrero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;

public class StatusCheck extends Activity 
	{
	/**
	 * Kept so onPause and onBackPressed can dismiss its progress dialog; null unless resources
	 * were downloaded in onCreate.
	 */
	WeatherResourceLoader downloader;
	
	private boolean isNetworkAvailable() 
		{
		ConnectivityManager connectivityManager 
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives false; a connection still being set up counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		}
	
	 public final boolean hasWeatherCache()
	    {
		 File cache = new File(getCacheDir(), "latest_weather.dat");
		 
		 // A file under 1024 bytes counts as absent, so the app keeps waiting rather than opening
		 // MainActivity.
		 boolean result = cache.exists() && cache.length() >= 1024;
		 if(!result) Log.d(getApplicationContext().getPackageName().toString(), "(II): No weather prevously downloaded!");
		 return result;
	    }
	 
	 /**
	  * Volatile because the UI thread clears it in onBackPressed while the wait thread reads it.
	  */
	 public volatile boolean canProcced = true;
	 
	@Override
	protected void onPause()
		{
		if(downloader != null && downloader.progressDialog != null)
			{
			downloader.progressDialog.dismiss();
			// Nulling it stops onBackPressed from dismissing the same dialog again.
			downloader.progressDialog = null;
			}
		super.onPause();
		}
	
	@Override
	public void onBackPressed() 
		{
		this.finish();	
		// Read before the wait thread is started and again when its wait ends.
		canProcced = false;
		Intent srv;
		srv = new Intent(getApplicationContext(), FetchActualWeather.class);
		stopService( srv);
		if(downloader != null && downloader.progressDialog != null)
			{
			downloader.progressDialog.dismiss();
			downloader.progressDialog = null;
			}
		super.onBackPressed();
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		com.google.a.a.a.j.a().a(getApplicationContext());
		
		// This folder marks that resources were already downloaded; "cool" is also the widgets'
		// default icon set.
		String fileDirectory = getFilesDir() + "/weathericons/cool/";
		File imgDir = new File(fileDirectory);
		if(!imgDir.exists())
			{
			if(isNetworkAvailable())
				{
				downloader = new WeatherResourceLoader();
				downloader.loadResourceList(this);
				downloader.loadBackground(this, 0, "backgrounds");
				downloader.prepareFlipClockIcons(this, 0, "flipclock");
				downloader.loadWidgetIcon(this, 0, "weathericons");
				}
			else
				{
				Log.d(getApplicationContext().getPackageName().toString(), "(EE): Starting offline activity!");
				startActivity(new Intent(getApplicationContext(), noNetworkActivity.class));
				finish();
				// Return keeps the rest of onCreate from running after finish().
				return;
				}
			}
		
		if(isNetworkAvailable()) com.google.a.a.a.j.b().a("OnLine App Status", "OnLine Status", "Online", 0L);
		else com.google.a.a.a.j.b().a("OnLine App Status", "OnLine Status", "Offline", 0L);
		
		//Launch Daemon
        Runnable runner = new Runnable()
			{
			public void run()
				{
				Intent srv;
				srv = new Intent(getApplicationContext(), FetchActualWeather.class);
				startService( srv);
				Log.d(getApplicationContext().getPackageName(), "Started service!");
				}
			};
		SharedPreferences sharedPrefs = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();		
		// This is the opposite test to the widgets: the service is started only when the last ping
		// is older than 120000 ms. The default of 0 means the first run always starts it.
		if(sharedPrefs.getLong("time_when_service_ping", 0) < ( now - 2*60*1000 ) ) runner.run();
        
		if(hasWeatherCache())
			{
			Log.d(getApplicationContext().getPackageName().toString(), "(II): Starting final activity!");
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
			}
			else
				if(isNetworkAvailable())
					{	
					setContentView(R.layout.weatherdownloadact);
					TextView textV = (TextView) findViewById(R.id.custom_font);
					textV.setTypeface(Typeface
							.createFromAsset(getAssets(), "arial.ttf"));
					
					// After 4 s, unless back was pressed, it relaunches this activity whether or not the cache exists. The
					// new instance repeats every check, so this polls until the cache appears or
					// the network is lost. An interrupt ends the loop silently.
					Thread mythread = new Thread()
					{
					public void run()
						{
						try {
							sleep(4000);
							if(!canProcced) return;
							
							if(hasWeatherCache())
								{
								Log.d(getApplicationContext().getPackageName(), "Weather Downloaded now!");
								Intent intent = new Intent(StatusCheck.this, StatusCheck.class);
								startActivity(intent);
								finish();
								}
								else
									{
									Log.d(getApplicationContext().getPackageName(), "SC: Still no weather downloaded!");
									Intent intent = new Intent(StatusCheck.this, StatusCheck.class);
									startActivity(intent);
									finish();
									}
							} 
						catch (Exception e) {}
						}
					};
					
					// A back press before this point skips the thread entirely.
					if(canProcced) mythread.start();
					}
					else
						{
						Log.d(getApplicationContext().getPackageName().toString(), "(EE): Starting offline activity!");
						startActivity(new Intent(getApplicationContext(), noNetworkActivity.class));
						finish();
						}
		}
	}
