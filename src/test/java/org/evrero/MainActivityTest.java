package org.evrero;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void placeAndCache() throws Exception {
		context.getSharedPreferences("prefs.xml", 0).edit()
				.putLong("latitude", 52230).putLong("longitude", 21010).commit();
		FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "latest_weather.dat"));
		out.write(("{\"weather\":{\"now\":{\"icon\":\"02d\",\"temp\":\"21.5\",\"pressure\":\"1012\","
				+ "\"sunrise\":\"06:12\",\"sunset\":\"19:40\",\"humidity\":\"64\",\"wind_s\":\"3.1\"},"
				+ "\"daily\":[],\"hourly\":[]}}").getBytes());
		out.close();
	}

	@Test
	public void nowPanelShowsCachedTemperature() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		LinearLayout panel = (LinearLayout) activity.findViewById(R.id.main_container);
		assertTrue(Host.texts(panel).toString(), Host.texts(panel).contains("21.5°"));
	}
}
