/*
 * Shows the offlineact layout with its text view drawn in the bundled arial.ttf font.
 */
package org.evrero;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class noNetworkActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlineact);
	    TextView tf = (TextView)findViewById(R.id.custom_font_ofln);
	    Typeface face=Typeface.createFromAsset(getAssets(), "arial.ttf");
	    // This throws if the layout lacks that id, since the lookup then returns null.
	    tf.setTypeface(face);
	}
}
