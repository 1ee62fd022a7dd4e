/*
 * Builds the about-and-support screen inside a caller-supplied LinearLayout: the app icon, name
 * and version, a description, and a button that opens a mail composer. The constructor stores its
 * arguments and empties the container. render then assembles a vertical, centered panel and
 * appends it to the container. colors must hold at least two entries: colors[1] colors every text,
 * and colors[0] is the button's color. weatherData is stored but render never reads it.
 */
package org.evrero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class SupportPanel {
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
		// Same density scaling as the other panels: densityDpi over 160, times dips. At 240 dpi,
		// 30 dips become 45 pixels.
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
	SupportPanel(Context context,LinearLayout container, JSONObject weatherData, int[] colors, Typeface typeface){
		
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
	 * Builds support and information panel
	 */
	public final void render(){
		
		com.google.a.a.a.j.b().a( "InnerActivity", "Displayed", "Support", 0L );
		
		//Main panel
		LinearLayout supportPanel = new LinearLayout(this.context);
		supportPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		supportPanel.setOrientation(LinearLayout.VERTICAL);
		
		//Build App Icon
		ImageView appIcon = new ImageView(context);
		// The icon is a square sized to 60% of the container's current width, so a width of 1000
		// pixels gives 600. Before the container has been laid out, getWidth returns 0 and the
		// icon gets no size.
		Long size = Math.round(this.container.getWidth() * 0.6);
		RelativeLayout.LayoutParams icParams = new RelativeLayout.LayoutParams(size.intValue(), size.intValue());
		appIcon.setLayoutParams(icParams);
		appIcon.setImageResource(R.drawable.app_icon);
		supportPanel.setGravity(Gravity.CENTER);
		supportPanel.setPadding(0, toPixels(30), 0, 0);
		supportPanel.addView(appIcon);	

		//App Name
		TextView appName = new TextView(context);
		RelativeLayout.LayoutParams appNameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		appName.setLayoutParams(appNameParams);
		appName.setTextColor(colors[1]);
		appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
		appName.setGravity(Gravity.CENTER);
		appName.setTypeface(typeface);
		appName.setPadding(0, 0, 0, 0);
		appName.setText(context.getResources().getString(R.string.app_name));
		supportPanel.addView(appName);	
		
		//Version Name
		try {
			TextView versionName = new TextView(context);
			RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			versionName.setLayoutParams(versionParams);
			versionName.setTextColor(colors[1]);
			versionName.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(12));
			versionName.setGravity(Gravity.CENTER);
			versionName.setTypeface(typeface);
			versionName.setPadding(0, 0, 0, 0);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName.setText("Version: " + pInfo.versionName);
			supportPanel.addView(versionName);
		}catch (Exception e) {}
			
		//Description
		TextView description = new TextView(context);
		RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		description.setLayoutParams(descriptionParams);
		description.setTextColor(colors[1]);
		description.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(12));
		description.setGravity(Gravity.CENTER);
		description.setTypeface(typeface);
		description.setPadding(0, toPixels(15), 0, toPixels(15));
		description.setText(context.getResources().getString(R.string.support_info_desc));
		supportPanel.addView(description);	
		
		//Email button
		FlatButton emailButton = new FlatButton(context);
		emailButton.setButtonColor(colors[0]);
		emailButton.setTitleColor(colors[1]);
		emailButton.setTitle(context.getResources().getString(R.string.support_info));
		emailButton.setIconResource(R.drawable.button_next);
		// The package name is copied into a final local so the anonymous click listener can read
		// it.
		final String pckName = context.getPackageName();
		
		//On click will open a support e-mail
		emailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    try {
			    	// ACTION_SEND with type text/plain lets the system offer apps that accept
			    	// plain-text sends. The subject combines the package name and the app's
			    	// display name in the form "[package (name)] Need support".
			    	Intent i = new Intent(Intent.ACTION_SEND);
			    	i.setType("text/plain"); 
			    	i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			    	i.putExtra(Intent.EXTRA_SUBJECT, "[" + pckName + " (" + context.getResources().getString(R.string.app_name).toString() + ")] Need support");
			    	context.startActivity(i);
			    	
			    	com.google.a.a.a.j.b().a( "InnerActivity", "Support", "EmailRequest", 0L );
			    } catch (Resources.NotFoundException e) {}
								
			}
		});
		
		
		//Insert into the container
		supportPanel.addView(emailButton);
		
		// The panel is appended after the constructor cleared the container, so it is the only
		// child until render runs again.
		this.container.addView(supportPanel);
		
	}

}
