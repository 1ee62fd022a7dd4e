/*
 * A full-width colored button built from a RelativeLayout: a centered title TextView fills it, and
 * a 40 dp ImageView sits over its right edge. The constructor creates both children with a black
 * background and white text. The setters then recolor or fill those children, so they rely on the
 * constructor having built them first.
 */
package org.evrero;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Simple UI button component.
 */
public final class FlatButton extends RelativeLayout {

	private final Context context;
	private int buttonColor = Color.BLACK;
	private int titleColor = Color.WHITE;
	private TextView titleView;
	private ImageView iconView;
	
	// Units converter
	private int dpToPx(int dp)
	{
		// Scales dp by densityDpi over the 160 dpi baseline and rounds the result; at densityDpi
		// 240, dpToPx(5) gives 7.5, which rounds to 8.
		float density = this.context.getResources().getDisplayMetrics().densityDpi;
	    float px = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
	    return Math.round(px);
	}
	
	/**
	 * Create button.
	 * @param context context
	 */
	public FlatButton(final Context context)
	{
		super(context);
		this.context = context;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
		this.setLayoutParams(params);
		this.setBackgroundColor(this.buttonColor);
		this.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
		
		this.titleView = new TextView(this.context);
		this.titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.titleView.setTextColor(this.titleColor);
		this.titleView.setBackgroundColor(this.buttonColor);
		this.titleView.setPadding(0, dpToPx(5), 0, dpToPx(5));
		// The size is given in raw pixels already converted from 14 dp, so it scales with screen
		// density but not with the user's font-size setting.
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(14));
		this.titleView.setGravity(Gravity.CENTER);
		this.addView(titleView);
		
		// The icon is added after the title so it draws on top; ALIGN_PARENT_RIGHT pins the 40 dp
		// square to the right edge, inside the title's area.
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.iconView = new ImageView(this.context);
		this.iconView.setLayoutParams(iconParams);
		this.addView(iconView);
		
		Log.d("BBXM/FlatUI_Button", "Button build done!");
	}
	
	/**
	 * Set icon resource
	 * @param resource
	 */
	public void setIconResource(int resource)
	{
		iconView.setImageResource(resource);
	}
	
	/**
	 * Set button and background color.
	 */
	public void setButtonColor(int color)
	{
		this.buttonColor = color;
		this.setBackgroundColor(this.buttonColor);
		// The title has its own background that covers the layout, so it must be recolored too, or
		// the old color would stay visible.
		this.titleView.setBackgroundColor(this.buttonColor);
		super.setBackgroundColor(color);
	}
	
	/**
	 * Set title text color.
	 */
	public void setTitleColor(int color)
	{
		this.titleColor = color;
		this.titleView.setTextColor(this.titleColor);
	}
	
	/**
	 * Set button title.
	 */
	public void setTitle(String title)
	{
		this.titleView.setText(title);
	}
}
