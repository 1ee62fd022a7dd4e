/*
 * Shows the pleasereboot layout with its text view set to the bundled arial.ttf font, handing the
 * activity to j before superclass setup runs.
 */
package org.evrero;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class RebootActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		com.google.a.a.a.j.a().a((Context)this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pleasereboot);
		com.google.a.a.a.j.b().a("RebootRequest", "Requested", "now", 0L);
	    TextView tf = (TextView)findViewById(R.id.custom_font_rbt);
	    // The font file is read from assets again on every creation.
	    Typeface face=Typeface.createFromAsset(getAssets(), "arial.ttf");
	    tf.setTypeface(face);
	}
}
