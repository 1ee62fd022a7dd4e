/*
 * Builds the manual location panel inside a caller-supplied container: a heading with a
 * description, then a search section made of a results list, a one-line text field and a tappable
 * search bar. The constructor clears the container, and showManualGpsPanel appends the views. The
 * bar is wired to a LocationSearchListener, which fills the results list with buttons that use
 * LocationSwitchListener. Both listeners read context and colors from this object, so those fields
 * must stay set while the panel is shown.
 */
package org.evrero;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ManualLocationView {
    public JSONObject weatherData;
    public Context context;
    public LinearLayout container;
    public Typeface typeface;
    /**
     * Package-private so the listeners can reuse indexes 0 and 1 for result buttons; it needs at
     * least two entries.
     */
    int[] colors;
    
    /**
     * Pixels = densityDpi / 160 × dip, rounded; e.g. at 480 dpi toPixels(10) = 3.0 × 10 = 30.
     */
    private int toPixels(int dipValue) {
        float scale = context.getResources().getDisplayMetrics().densityDpi;
        return Math.round((scale / DisplayMetrics.DENSITY_DEFAULT) * dipValue);	
    }
    
    ManualLocationView(Context context, LinearLayout container, JSONObject weatherData, int[] colors, Typeface typeface) {
    	this.container = container;
    	this.context = context;
    	this.weatherData = weatherData;
    	this.colors = colors;
    	this.typeface = typeface;
    	// Clearing here means that constructing the panel wipes whatever the container showed,
    	// even before showManualGpsPanel runs.
    	this.container.removeAllViews();    
    	this.container.refreshDrawableState(); 
    }
        
    /**
     * Appends two padded vertical sections to container, then hands usage instructions to Speaker.
     * It only appends and relies on the constructor's clear for an empty starting container.
     */
    public void showManualGpsPanel()
    {
		com.google.a.a.a.j.b().a("InnerActivity", "Displayed", "ManualGPS", 0L);
		
		LinearLayout placeNameContainerDetails = new LinearLayout(context);
		placeNameContainerDetails.setOrientation(LinearLayout.VERTICAL);
		placeNameContainerDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		placeNameContainerDetails.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
				
		TextView placeNameAutodetermined = new TextView(context);
		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		placeNameAutodetermined.setLayoutParams(lp0);
		// All panel text uses colors[1] on the container's own background, with sizes in raw
		// pixels from toPixels.
		placeNameAutodetermined.setTextColor(colors[1]);
		placeNameAutodetermined.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
		placeNameAutodetermined.setGravity(Gravity.LEFT);
		placeNameAutodetermined.setTypeface(typeface);               
		placeNameAutodetermined.setPadding(0, toPixels(15), 0, 0);
		String place_string = context.getResources().getString(R.string.config_set_manual_gps);        
		placeNameAutodetermined.setText(place_string);
		placeNameContainerDetails.addView(placeNameAutodetermined);
		
   		TextView placeNameAutoDescription = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		placeNameAutoDescription.setLayoutParams(lp1);
		placeNameAutoDescription.setTextColor(colors[1]);		
		placeNameAutoDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
		placeNameAutoDescription.setGravity(Gravity.LEFT);
		placeNameAutoDescription.setTypeface(typeface);               
		placeNameAutoDescription.setPadding(0, toPixels(15), 0, 0);
		String desc_string = context.getResources().getString(R.string.config_desc_set_manual_gps);        		
		placeNameAutoDescription.setText(desc_string);
		placeNameContainerDetails.addView(placeNameAutoDescription);	
		
   		container.addView(placeNameContainerDetails);	
   		
   		LinearLayout searchboxContainerDetails = new LinearLayout(context);
   		searchboxContainerDetails.setOrientation(LinearLayout.VERTICAL);
   		searchboxContainerDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   		searchboxContainerDetails.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
				
   		TextView searchboxTitle = new TextView(context);
   		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   		searchboxTitle.setLayoutParams(lp2);
   		searchboxTitle.setTextColor(colors[1]);
   		searchboxTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
   		searchboxTitle.setGravity(Gravity.LEFT);
   		searchboxTitle.setTypeface(typeface);               
   		searchboxTitle.setPadding(0, toPixels(15), 0, 0);
   		String title_string = context.getResources().getString(R.string.config_title_searchbox);        
   		searchboxTitle.setText(title_string);
   		searchboxContainerDetails.addView(searchboxTitle);
   				
   		// The results list is added before the search field, so found locations appear above the
   		// input rather than below the search bar.
   		LinearLayout searchboxResultsContainer = new LinearLayout(context);
   		searchboxResultsContainer.setOrientation(LinearLayout.VERTICAL);
   		searchboxResultsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   		searchboxResultsContainer.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
   		searchboxContainerDetails.addView(searchboxResultsContainer);
						
   		// The field reverses the label colours: colors[0] text on a colors[1] background.
   		final EditText searchBox = new EditText(context);
   		RelativeLayout.LayoutParams lpSearch = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   		searchBox.setLayoutParams(lpSearch);
   		searchBox.setTextColor(colors[0]);
   		searchBox.setBackgroundColor(colors[1]);
   		searchBox.setPadding(0, toPixels(5), 0, toPixels(5));
   		searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
   		searchBox.setGravity(Gravity.CENTER_HORIZONTAL);
   		searchBox.setTypeface(typeface);   
   		searchBox.setSingleLine(true);
   		// The wrapper's colors[0] background shows through its 1 dp padding and draws a thin
   		// border around the field.
   		LinearLayout searchBoxContainer = new LinearLayout(context);
   		searchBoxContainer.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   		searchBoxContainer.setBackgroundColor(colors[0]);
   		searchBoxContainer.setPadding(toPixels(1), toPixels(1), toPixels(1), toPixels(1));
   		searchBoxContainer.addView(searchBox);
   		
   		searchboxContainerDetails.addView(searchBoxContainer);
   		
		LinearLayout searchBtnContainer = new LinearLayout(context);
		LinearLayout.LayoutParams searchBtnContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		searchBtnContainer.setLayoutParams(searchBtnContainerLayout);
		searchBtnContainer.setOrientation(LinearLayout.HORIZONTAL);
		searchBtnContainer.setBackgroundColor(colors[0]);
        // The listener receives the search field and results list directly, plus this object for
        // context and colors. It is set on the bar container, and the label added below gets no
        // listener of its own.
        OnClickListener lsSearch = new LocationSearchListener(this, searchBox, searchboxResultsContainer);
		searchBtnContainer.setOnClickListener(lsSearch);
             
		// sbtn is the bar's visible label: a TextView filling the container, with colors[1] text
		// on colors[0], the reverse of the field.
		TextView sbtn = new TextView(context);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sbtn.setLayoutParams(lp3);
		sbtn.setTextColor(colors[1]);
		sbtn.setBackgroundColor(colors[0]);
		sbtn.setPadding(0, toPixels(5), 0, toPixels(5));
		sbtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
		sbtn.setGravity(Gravity.CENTER_HORIZONTAL);
		sbtn.setTypeface(typeface);   
		String inc_string = context.getResources().getString(R.string.config_title_searchbox_search);        
		sbtn.setText(inc_string);
		searchBtnContainer.addView(sbtn);
		
		searchboxContainerDetails.addView(searchBtnContainer);

		container.addView(searchboxContainerDetails);	   		

		// Handed to Speaker only after every view has been added, so the instructions come once
		// the panel is in place.
		new Speaker(context, "You can now override location with new one. Type new location in search box and press search button.");
    }
}
