/*
 * Hosts the main weather screen. onCreate sets the layout, applies the saved background and
 * two-color theme, adds an ad banner sized to the screen, parses the cached weather JSON and
 * renders the current-weather panel. A row of menu items switches the work area. Each handler
 * repaints the menu, announces the switch through Speaker and builds a panel over the shared
 * container, weather data, colors and typeface. Those four fields are filled only in onCreate, so
 * the handlers depend on it having run first.
 */
package org.evrero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MainActivity extends Activity {
	
	/**
	 * Area every panel renders into; it is assigned near the end of onCreate, before the first
	 * panel is built.
	 */
	LinearLayout mainContainer;
	/**
	 * Parsed content of the cached weather file, passed unchanged to every panel; it stays null if
	 * reading or parsing failed.
	 */
	JSONObject weatherData;
	/**
	 * Two-entry theme: index 0 is the background color and index 1 the foreground color, both read
	 * from preferences in onCreate.
	 */
	int[] colors;
	Typeface  typeface;
	/**
	 * Created together with the activity; its loadAd call is made at the end of onCreate.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	
	private void setTextViewTypeface(int id, Typeface typeface) {
		final TextView menuItem = (TextView) MainActivity.this.findViewById(id);
		menuItem.setTypeface(typeface);		
	}
	
	/**
	 * Marks the selected item by swapping the idle scheme, with background colors[0] and text
	 * colors[1]; it needs the colors array, which onCreate fills.
	 */
	private void highlightMenuItem(int id) {
		TextView menuItem = (TextView) MainActivity.this.findViewById(id);
		menuItem.setBackgroundColor(colors[0]);
		menuItem.setTextColor(colors[1]);
	}

	/**
	 * Restores the idle look, background colors[1] and text colors[0], the same scheme onCreate
	 * paints on every item at start.
	 */
	private void resetMenuItem(int id) {
		TextView menuItem = (TextView) MainActivity.this.findViewById(id);
		menuItem.setBackgroundColor(colors[1]);
		menuItem.setTextColor(colors[0]);
	}	
	
	/**
	 * Every menu_select_ handler uses one pattern: highlight its own item, reset the five others,
	 * announce through Speaker, then build a fresh panel over the shared container. The catch
	 * retries only once, so a second OutOfMemoryError escapes to the caller.
	 */
	public void menu_select_now(View v) {
		highlightMenuItem(R.id.menu_now);		
		resetMenuItem(R.id.menu_today);
		resetMenuItem(R.id.menu_twoweeks);
		resetMenuItem(R.id.menu_config);
		resetMenuItem(R.id.menu_classicwidgetconfig);
		resetMenuItem(R.id.menu_support);
		new Speaker(this, "I'm switching to current weather outside");
		NowWeatherPanel nwp;
		try {
			nwp = new NowWeatherPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);
			nwp.render();
		} catch (OutOfMemoryError m) {
			// Free memory and retry once
			System.gc();
			nwp = new NowWeatherPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);
			nwp.render();
		}
	}

	/**
	 * Same pattern as menu_select_now; TodayWeatherLoader.load fills the container.
	 */
	public void menu_select_today(View v) {
		resetMenuItem(R.id.menu_now);
		highlightMenuItem(R.id.menu_today);
		resetMenuItem(R.id.menu_twoweeks);
		resetMenuItem(R.id.menu_config);
		resetMenuItem(R.id.menu_classicwidgetconfig);
		resetMenuItem(R.id.menu_support);
		new Speaker(this, "I'm switching to todays weather");
		try {
			TodayWeatherLoader twl;
			twl = new TodayWeatherLoader(MainActivity.this, mainContainer, weatherData, colors, typeface);
			twl.load();			
		} catch (OutOfMemoryError m) {
			// Free memory and retry once
			System.gc();
			TodayWeatherLoader twl;
			twl = new TodayWeatherLoader(MainActivity.this, mainContainer, weatherData, colors, typeface);
			twl.load();
		}
	}
	
	/**
	 * Same pattern; ForecastListView.populate fills the container with the forecast list.
	 */
	public void menu_select_twoweeks(View v) {
		resetMenuItem(R.id.menu_now);
		resetMenuItem(R.id.menu_today);
		highlightMenuItem(R.id.menu_twoweeks);
		resetMenuItem(R.id.menu_config);
		resetMenuItem(R.id.menu_classicwidgetconfig);
		resetMenuItem(R.id.menu_support);
		new Speaker(this, "I'm switching to two weeks weather forecast");
		try {
			ForecastListView flv;
			flv = new ForecastListView(MainActivity.this, mainContainer, weatherData, colors, typeface);
			flv.populate();
		} catch (OutOfMemoryError m) {
			// Free memory and retry once
			System.gc();
			ForecastListView flv;
			flv = new ForecastListView(MainActivity.this, mainContainer, weatherData, colors, typeface);
			flv.populate();
		}
	}
	
	/**
	 * Same pattern; ConfigPanel.buildLayout builds the settings view.
	 */
	public void menu_select_config(View v) {
		resetMenuItem(R.id.menu_now);
		resetMenuItem(R.id.menu_today);
		resetMenuItem(R.id.menu_twoweeks);
		highlightMenuItem(R.id.menu_config);
		resetMenuItem(R.id.menu_classicwidgetconfig);
		resetMenuItem(R.id.menu_support);
		new Speaker(this, "I'm switching to configuration");
		try {
			ConfigPanel cp;
			cp = new ConfigPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);
			cp.buildLayout();
		} catch (OutOfMemoryError m) {
			// Free memory and retry once
			System.gc();
			ConfigPanel cp;
			cp = new ConfigPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);
			cp.buildLayout();
		}
	}

	/**
	 * Same pattern, except ClassicWidgetSetup opens a setup dialog through showSetupDialog.
	 */
	public void menu_select_classicwidgetconfig(View v) {
		resetMenuItem(R.id.menu_now);
		resetMenuItem(R.id.menu_today);
		resetMenuItem(R.id.menu_twoweeks);
		resetMenuItem(R.id.menu_config);
		highlightMenuItem(R.id.menu_classicwidgetconfig);
		resetMenuItem(R.id.menu_support);
		new Speaker(this, "I'm switching to classic widget setup");
		try {
			ClassicWidgetSetup cw;
			cw = new ClassicWidgetSetup(MainActivity.this, mainContainer, weatherData, colors, typeface);
			cw.showSetupDialog();
		} catch (OutOfMemoryError m) {
			// Free memory and retry once
			System.gc();
			ClassicWidgetSetup cw;
			cw = new ClassicWidgetSetup(MainActivity.this, mainContainer, weatherData, colors, typeface);
			cw.showSetupDialog();
		}
	}
	
	/**
	 * Same pattern; SupportPanel.render draws the support page.
	 */
	public void menu_select_support(View v) {
		resetMenuItem(R.id.menu_now);
		resetMenuItem(R.id.menu_today);
		resetMenuItem(R.id.menu_twoweeks);
		resetMenuItem(R.id.menu_config);
		resetMenuItem(R.id.menu_classicwidgetconfig);
		highlightMenuItem(R.id.menu_support);
		new Speaker(this, "I'm switching to support page");
		try {
			SupportPanel sp;
			sp = new SupportPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);
			sp.render();
		} catch (OutOfMemoryError m) {
			// Free memory and retry once
			System.gc();
			SupportPanel sp;
			sp = new SupportPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);			
			sp.render();
		}
	}
	
	/**
	 * Rejoins the lines with a newline after each one, so any non-empty input ends in a newline.
	 * Closing the reader also closes the given stream.
	 */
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
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start App Library
        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
        
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.main);

        // This is the same preference file the widget updater opens.
        SharedPreferences settings = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);

        // Apply saved background
		String backgroundName = settings.getString("global_background", "");
		// Requiring a length greater than one skips the empty default, so no loader call is made
		// when no background was saved. Any loading error keeps the layout's own background.
		if (backgroundName.length() > 1) {
			LinearLayout backgroundPanel = (LinearLayout)findViewById(R.id.tlopanel);					
			WeatherResourceLoader wrl = new WeatherResourceLoader();
			try {
				Drawable d = wrl.loadBackgroundDrawable(this, backgroundName);
				if (d != null) {
					backgroundPanel.setBackground(d);
				}
			} catch (Exception e) {}
		}		
		
        // Analytics
        com.google.a.a.a.j.a().a((Context) this);
        
        // Setup Admob Banner
        LinearLayout adsPanel  = (LinearLayout)findViewById(R.id.ads_idw);
		// Clearing the panel first leaves exactly one banner in it.
		adsPanel.removeAllViews();
		
		AdView adView = null;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Takes the shorter side of the display in pixels, so orientation does not change the
        // choice.
        int screenWidth =  displayMetrics.heightPixels > displayMetrics.widthPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        // Converts 350 dp to pixels. At densityDpi 320 this is 320 / 160 * 350 = 700 pixels.
        int adWidth = Math.round(displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 350.0f);

        // A smart banner is chosen only when the shorter side exceeds that width; for example, 720
        // > 700 on the device above. Otherwise the fixed banner size is used.
        boolean aSmartBanner = screenWidth > adWidth;
		
		if (aSmartBanner) {
		     adView = new AdView(this, AdSize.SMART_BANNER, "ca-app-pub-0000000000000000/0000000000");
		} else {
		     adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
		}
		// Receive, leave and failure events each pass their own label string to the same call;
		// present and dismiss events do nothing.
		adView.setAdListener(new AdListener() {
			@Override
			public void onReceiveAd(com.google.ads.Ad ad) {
				com.google.a.a.a.j.b().a("AdMob", "Ad Loader", "Receved AD", 0L);
			}			
			@Override
			public void onPresentScreen(com.google.ads.Ad ad) {}
			@Override
			public void onLeaveApplication(com.google.ads.Ad ad) {
				com.google.a.a.a.j.b().a("AdMob", "Ad Loader", "Leave Application", 0L);				
			}
			@Override
			public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode error) {
				com.google.a.a.a.j.b().a("AdMob", "Ad Loader", "Failed to receve AD", 0L);
			}
			@Override
			public void onDismissScreen(com.google.ads.Ad ad) {}
		});
		adView.loadAd(new AdRequest());

		LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				   LinearLayout.LayoutParams.WRAP_CONTENT);
		
		adView.setLayoutParams(adParams);
		adView.setGravity(Gravity.CENTER);
		adsPanel.addView(adView);
        
        // Loading cached weather data
        File cacheDirectory = this.getCacheDir();
    	// Cache file that the widget updater also reads. On any read or parse failure, finish() is
    	// requested and weatherData stays null.
    	File tmpFile = new File(cacheDirectory,"latest_weather.dat");
    	String jsonS = "";
    	try {
    		FileInputStream fis = new FileInputStream(tmpFile);
    		jsonS = readStream(fis);
    	    fis.close();
			weatherData = new JSONObject(jsonS);    	    
		} catch (Exception e) {
			finish();
		}
        
		// Setting fonts...
		typeface = Typeface.createFromAsset(getAssets(),"arial.ttf");
		setTextViewTypeface(R.id.menu_now, typeface);
		setTextViewTypeface(R.id.menu_today, typeface);
		setTextViewTypeface(R.id.menu_twoweeks, typeface);
		setTextViewTypeface(R.id.menu_config, typeface);
		setTextViewTypeface(R.id.menu_support, typeface);
				
        // Loading preferenced color theme
		colors = new int[2];
		// When no theme was saved, the defaults are an opaque blue background and a white
		// foreground.
		colors[0] = settings.getInt("global_color_bg", Color.argb(255, 0, 56, 169));
		colors[1] = settings.getInt("global_color_fg", Color.WHITE);
		
		((HorizontalScrollView)findViewById(R.id.colorized_fg)).setBackgroundColor(colors[1]);
		((LinearLayout)findViewById(R.id.colorized_bg)).setBackgroundColor(colors[0]);
		((LinearLayout)findViewById(R.id.ads_idw)).setBackgroundColor(colors[0]);

		// Every menu item starts in the idle scheme, the same colors that resetMenuItem applies.
		TextView menuItem; 
		menuItem = (TextView) findViewById(R.id.menu_now);
		menuItem.setTextColor(colors[0]);
		menuItem.setBackgroundColor(colors[1]);

		menuItem = (TextView) findViewById(R.id.menu_today);
		menuItem.setTextColor(colors[0]);
		menuItem.setBackgroundColor(colors[1]);
		
		menuItem = (TextView) findViewById(R.id.menu_twoweeks);
		menuItem.setTextColor(colors[0]);
		menuItem.setBackgroundColor(colors[1]);

		menuItem = (TextView) findViewById(R.id.menu_classicwidgetconfig);
		menuItem.setTextColor(colors[0]);
		menuItem.setBackgroundColor(colors[1]);
		
		menuItem = (TextView) findViewById(R.id.menu_config);
		menuItem.setTextColor(colors[0]);
		menuItem.setBackgroundColor(colors[1]);
		
		menuItem = (TextView) findViewById(R.id.menu_support);
		menuItem.setTextColor(colors[0]);
		menuItem.setBackgroundColor(colors[1]);
			
		// Init workarea
		
		mainContainer = (LinearLayout) findViewById(R.id.main_container);
		
        // Loading default panel...
        highlightMenuItem(R.id.menu_now);
		// Colors, typeface and mainContainer have all been set above, which this first render
		// requires.
		NowWeatherPanel nwp = new NowWeatherPanel(MainActivity.this, mainContainer, weatherData, colors, typeface);						
		nwp.render();

		// Displaying StartApp at begin and loading ads in background
		StartAppAd.showSlider(this);
		// The interstitial is only loaded here; each callback passes a label for its outcome to
		// the same call.
		startAppAd.loadAd(new AdEventListener() {
			@Override
			public void onReceiveAd(Ad ad) {
				com.google.a.a.a.j.b().a("StartApp", "Ad Loader", "Loaded Ad", 0L);
			}
			@Override
			public void onFailedToReceiveAd(Ad ad) {
				com.google.a.a.a.j.b().a("StartApp", "Ad Loader", "Not Loaded Ad", 0L);
			}
		});
    }      
    
    public void onStop() {
        super.onStop();
        com.google.a.a.a.j.a().b(this);
      }

    protected void onStart() {
        super.onStart();
        com.google.a.a.a.j.a().a(this);   	
    }
    
    @Override
    public void onResume() {
    	super.onResume();    	
    }

    @Override
    public void onBackPressed() {
	    // The farewell is announced before super.onBackPressed takes the activity out of the
	    // foreground.
	    new Speaker(this,"I'll be in background. Bye!");   	
    	super.onBackPressed();
    }

    @Override
    public void onPause() {
    	super.onPause();
    }    
}
