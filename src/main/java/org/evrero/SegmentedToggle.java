/*
 * A two-segment switch drawn as a horizontal LinearLayout with a left and a right panel, each
 * wrapping a centered label. The selected flag records which side is active; the active side has
 * darkColor behind lightColor text, and the other side is inverted. Clicking the inactive panel
 * flips the flag, swaps both panels' colors and calls leftClickListener or rightClickListener;
 * clicking the active side does nothing. selectRight() switches sides without calling a listener.
 * The color setters repaint the views by the left-active layout.
 */
package org.evrero;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toggle control.
 */
public final class SegmentedToggle extends LinearLayout {

	// Context
	private final Context context;
	/**
	 * false means the left side is active and true means the right side is; it starts as false,
	 * matching the colors the constructor sets.
	 */
	private Boolean selected = false;

	// Events
	public OnClickListener leftClickListener = null;
	public OnClickListener rightClickListener = null;
	/**
	 * Lets the anonymous click handlers reach the toggle itself, both to change selected and to
	 * pass the toggle as the clicked view to the listeners.
	 */
	final SegmentedToggle self = this;
	
	// UI
	private int darkColor = Color.BLACK;
	private int lightColor = Color.WHITE;
	private LinearLayout leftPanel;
	private LinearLayout rightPanel;
	private TextView leftLabel;
	private TextView rightLabel;
	private Typeface typeface;
	
	// Units converter
	private int dpToPx(int dp)
	{
		// Same dp conversion as the other widgets: densityDpi over 160, rounded to the nearest
		// pixel.
		float density = this.context.getResources().getDisplayMetrics().densityDpi;
	    float px = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
	    return Math.round(px);
	}
	
	/**
	 * Create toggle.
	 * @param context context
	 * @param width width
	 */
	public SegmentedToggle(final Context context, int width)
	{
		super(context);
		this.context = context;
		
		// Container
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
		this.setLayoutParams(params);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(this.darkColor);
		this.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
		
			// Left panel
			this.leftPanel = new LinearLayout(this.context);
			// Each panel takes half the given pixel width minus 3 dp, leaving room for the 2 dp
			// padding on both sides. With width 300 at factor 1, each panel is 147, and 294 plus 4
			// of padding fits within 300.
			this.leftPanel.setLayoutParams(new LinearLayout.LayoutParams(width/2 - dpToPx(3), LinearLayout.LayoutParams.WRAP_CONTENT));
			this.leftPanel.setOrientation(LinearLayout.HORIZONTAL);
			this.leftPanel.setBackgroundColor(this.darkColor);
			this.leftPanel.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
		        	// Acts only when the right side is active: it paints the left panel dark and
		        	// the right one light, then calls leftClickListener if one is set.
		        	if (self.selected) {
		        		self.selected = false;
		        		rightPanel.setBackgroundColor(lightColor);
		        		rightLabel.setTextColor(darkColor);
			        	rightLabel.setBackgroundColor(lightColor);
		        		leftPanel.setBackgroundColor(darkColor);
		        		leftLabel.setTextColor(lightColor);
			        	leftLabel.setBackgroundColor(darkColor);
			        	if (leftClickListener != null)
		        		{
		        			leftClickListener.onClick(self);
		        		}
		        	}
		        }
		    });
			
				// Left text
				this.leftLabel = new TextView(this.context);
				this.leftLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				this.leftLabel.setTextColor(this.lightColor);
				this.leftLabel.setBackgroundColor(this.darkColor);
				this.leftLabel.setPadding(0, dpToPx(5), 0, dpToPx(5));
				this.leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
				this.leftLabel.setGravity(Gravity.CENTER_HORIZONTAL);
				this.leftPanel.addView(leftLabel);
			
			// Right panel
			this.rightPanel = new LinearLayout(this.context);
			this.rightPanel.setLayoutParams(new LinearLayout.LayoutParams(width/2 - dpToPx(3), LinearLayout.LayoutParams.WRAP_CONTENT));
			this.rightPanel.setOrientation(LinearLayout.HORIZONTAL);
			this.rightPanel.setBackgroundColor(this.lightColor);
			this.rightPanel.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
		        	// Mirror of the left handler: it acts only when the left side is active,
		        	// switches to the right and calls rightClickListener if one is set.
		        	if (!self.selected) {
		        		self.selected = true;
		        		leftPanel.setBackgroundColor(lightColor);
		        		leftLabel.setTextColor(darkColor);
			        	leftLabel.setBackgroundColor(lightColor);
		        		rightPanel.setBackgroundColor(darkColor);
		        		rightLabel.setTextColor(lightColor);
			        	rightLabel.setBackgroundColor(darkColor);
			        	if (rightClickListener != null)
		        		{
		        			rightClickListener.onClick(self);
		        		}
		        	}
		        }
		    });
			
				// Right text
				this.rightLabel = new TextView(this.context);
				this.rightLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				this.rightLabel.setTextColor(this.darkColor);
				this.rightLabel.setBackgroundColor(this.lightColor);
				this.rightLabel.setPadding(0, dpToPx(5), 0, dpToPx(5));
				this.rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
				this.rightLabel.setGravity(Gravity.CENTER_HORIZONTAL);
				this.rightPanel.addView(rightLabel);
			
			// Pack
			this.addView(leftPanel);
			this.addView(rightPanel);
		
		Log.d("BBXM/FlatUI_Button", "Button build done!");
	}
	
	/**
	 * Set dark color and background.
	 * @param color
	 */
	public void setDarkColor(int color)
	{
		// Repaints only the views that are dark while the left side is active, whatever the
		// current state. The click handlers read darkColor, so the next switch uses the new value
		// everywhere.
		this.darkColor = color;
		
		this.rightLabel.setTextColor(this.darkColor);
		this.leftLabel.setBackgroundColor(this.darkColor);
		this.leftPanel.setBackgroundColor(this.darkColor);
		this.setBackgroundColor(this.darkColor);
		
		super.setBackgroundColor(color);
	}
	
	/**
	 * Set light color.
	 * @param color
	 */
	public void setLightColor(int color)
	{
		// Repaints the left label's text and the right panel and label backgrounds, the light
		// parts of the left-active layout; later switches use the new lightColor.
		this.lightColor = color;
		
		this.leftLabel.setTextColor(this.lightColor);
		this.rightLabel.setBackgroundColor(this.lightColor);
		this.rightPanel.setBackgroundColor(this.lightColor);
	}
	
	/**
	 * Set typeface.
	 * @param face
	 */
	public void setTypeface(Typeface face)
	{
		this.typeface = face;
		this.leftLabel.setTypeface(this.typeface);
		this.rightLabel.setTypeface(this.typeface);
	}
	
	/**
	 * Set left text.
	 * @param text
	 */
	public void setLeftText(String text)
	{
		this.leftLabel.setText(text);
	}
	
	/**
	 * Set right text.
	 * @param text
	 */
	public void setRightText(String text)
	{
		this.rightLabel.setText(text);
	}
	
	/**
	 * Select right panel.
	 */
	public void selectRight()
	{
		// Makes the right side active and paints it directly, without calling rightClickListener;
		// a later click on the left panel switches back and does call leftClickListener.
		this.selected = true;
		this.leftPanel.setBackgroundColor(lightColor);
		this.leftLabel.setTextColor(darkColor);
    	this.leftLabel.setBackgroundColor(lightColor);
		this.rightPanel.setBackgroundColor(darkColor);
		this.rightLabel.setTextColor(lightColor);
    	this.rightLabel.setBackgroundColor(darkColor);
	}
}
