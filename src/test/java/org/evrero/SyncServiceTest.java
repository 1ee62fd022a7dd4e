package org.evrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.json.JSONObject;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	@BeforeClass
	public static void servers() throws Exception {
		StandInServer.start();
	}

	@Test
	public void firstTickCachesWeatherForTheFixAndNamesThePlace() throws Exception {
		Host.online();
		Host.gpsFix(48.85, 2.35);
		Robolectric.buildService(FetchActualWeather.class, new Intent(Host.context(), FetchActualWeather.class))
				.create().startCommand(0, 1);

		File cache = new File(Host.context().getCacheDir(), "latest_weather.dat");
		assertTrue(cache.length() > 1024);
		assertEquals("Paris", Host.context().getSharedPreferences("prefs.xml", 0).getString("current_location", ""));
		String temp = new JSONObject(new String(java.nio.file.Files.readAllBytes(cache.toPath())))
				.getJSONObject("weather").getJSONObject("now").getString("temp");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(Host.texts(main.findViewById(R.id.main_container)).contains(temp + "°"));
	}
}
