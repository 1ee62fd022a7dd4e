/*
 * Tests each MainActivity panel against the weather cache built in placeAndCache: StandInServer's
 * weather for the stored point, with the current temperature fixed at 21.5 and the pressure at
 * 1012 so that the displayed strings are known. Panels are opened by clicking menu ids, and their
 * content is read from the main_container view with Host.texts and Host.find. hourlyEntriesOn
 * counts the hourly rows of that same JSON for one date, which gives the expected row count of
 * each day view. The speech tests turn speech on in the preferences and complete the engine
 * handshake through Host.speechEngineReady.
 */
package org.evrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(Host.Runner.class)
public class MainActivityTest {
	private final SharedPreferences prefs = Host.context().getSharedPreferences("prefs.xml", 0);
	/**
	 * Kept so tests can compute expected counts from the same data the activity reads.
	 */
	private JSONObject weather;

	@Before
	public void placeAndCache() throws Exception {
		StandInServer.start();
		prefs.edit().putLong("latitude", 52230).putLong("longitude", 21012).putString("current_location", "Warsaw").commit();
		weather = new JSONObject(StandInServer.weather(52.23, 21.012, LocalDate.now()));
		// Both values are written as strings, overriding whatever StandInServer produced for now.
		weather.getJSONObject("weather").getJSONObject("now").put("temp", "21.5").put("pressure", "1012");
		FileOutputStream out = new FileOutputStream(new File(Host.context().getCacheDir(), "latest_weather.dat"));
		out.write(weather.toString().getBytes());
		out.close();
	}

	private static LinearLayout panel(MainActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.main_container);
	}

	private int hourlyEntriesOn(String date) throws Exception {
		JSONArray hourly = weather.getJSONObject("weather").getJSONArray("hourly");
		int count = 0;
		// Entries are matched by exact date string, in the same form as LocalDate.toString.
		for (int i = 0; i < hourly.length(); i++) if (hourly.getJSONObject(i).getString("date").equals(date)) count++;
		return count;
	}

	@Test
	public void nowPanelShowsIconTemperaturePressureDetailsAndSpeaksThem() throws Exception {
		prefs.edit().putBoolean("speech_enabled", true).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		List<String> texts = Host.texts(panel(activity));
		// 21.5 gets a degree sign and 1012 an hPa suffix with no space; the message prints the
		// whole list on failure.
		assertTrue(texts.toString(), texts.contains("21.5°") && texts.contains("1012hPa") && texts.contains("Warsaw"));
		assertTrue(texts.contains(Host.context().getString(R.string.weather_details_sunrise)));
		assertNotNull(Host.find(panel(activity), ImageView.class).get(0).getDrawable());
		assertEquals("Currently we have 21.5° of Celsius outside. Pressure is 1012 hectopascale.", Host.speechEngineReady());
	}

	@Test
	public void nowPanelConvertsToFahrenheit() {
		prefs.edit().putBoolean("in_celsius", false).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// 21.5 °C × 9/5 + 32 = 70.7 °F, shown with one decimal.
		assertTrue(Host.texts(panel(activity)).contains("70.7°"));
	}

	@Test
	public void nowPanelAsksForAPlaceWhenGpsIsChosenAndTheDeviceHasNoFix() {
		// ConfigPanel's GPS choice writes 90000000 to both coordinates.
		prefs.edit().putLong("latitude", 90000000L).putLong("longitude", 90000000L).commit();
		// No fix is simulated in this test, so the panel shows the place search instead of the
		// cached weather.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		List<String> texts = Host.texts(panel(activity));
		assertTrue(texts.toString(), texts.contains(Host.context().getString(R.string.config_title_searchbox)));
		assertFalse(texts.contains("21.5°"));
	}

	@Test
	public void todayPanelShowsTodaysHours() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.menu_today).performClick();

		String today = LocalDate.now().toString();
		assertEquals(today, Host.texts(panel(activity)).get(0));
		// One header child holding the date, which is also the first text, plus one child per
		// hourly entry for today.
		assertEquals(1 + hourlyEntriesOn(today), panel(activity).getChildCount());
	}

	@Test
	public void twoWeeksPanelShowsEachDayAndOpensTheHoursOfDaysThatHaveThem() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.menu_twoweeks).performClick();

		JSONArray daily = weather.getJSONObject("weather").getJSONArray("daily");
		assertEquals(daily.length(), panel(activity).getChildCount());
		int withHours = 0;
		// Daily entries keep their date under the key data, hourly ones under date; only days with
		// hourly rows get a button.
		for (int i = 0; i < daily.length(); i++) if (hourlyEntriesOn(daily.getJSONObject(i).getString("data")) > 0) withHours++;
		List<FlatButton> buttons = Host.find(panel(activity), FlatButton.class);
		assertEquals(withHours, buttons.size());

		String second = daily.getJSONObject(1).getString("data");
		// The second button opens a day view whose header is the second daily date.
		buttons.get(1).performClick();
		assertEquals(second, Host.texts(panel(activity)).get(0));
		assertEquals(1 + hourlyEntriesOn(second), panel(activity).getChildCount());
	}

	@Test
	public void supportPanelShowsTheAppAndSendsASupportMail() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.menu_support).performClick();

		List<String> texts = Host.texts(panel(activity));
		assertTrue(texts.toString(), texts.contains("Evrero Weather") && texts.contains("Version: 1.0")
				&& texts.contains(Host.context().getString(R.string.support_info_desc)));
		assertNotNull(Host.find(panel(activity), ImageView.class).get(0).getDrawable());
		Host.find(panel(activity), FlatButton.class).get(0).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[org.evrero (Evrero Weather)] Need support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backSaysGoodbyeAndCloses() throws Exception {
		prefs.edit().putBoolean("speech_enabled", true).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals("I'll be in background. Bye!", Host.speechEngineReady());
	}

	@Test
	public void savedThemeAppliesAndTheChosenMenuItemSwapsColours() {
		File dir = new File(Host.context().getFilesDir(), "backgrounds/night");
		// Puts the night background into files/backgrounds/night so the saved theme has an image
		// to load.
		WeatherResourceLoader.downloadFile("http://data.resources.example/api/weather_icons/backgrounds/night/night.jpg",
				dir.getPath(), "night.jpg");
		prefs.edit().putString("global_background", "night").putInt("global_color_bg", 0xFF0A143C)
				.putInt("global_color_fg", 0xFFE6E6FF).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// A loaded background image shows up as a BitmapDrawable.
		assertTrue(activity.findViewById(R.id.tlopanel).getBackground() instanceof BitmapDrawable);
		assertEquals(0xFF0A143C, ((ColorDrawable) activity.findViewById(R.id.colorized_bg).getBackground()).getColor());
		activity.findViewById(R.id.menu_today).performClick();
		TextView chosen = (TextView) activity.findViewById(R.id.menu_today);
		TextView other = (TextView) activity.findViewById(R.id.menu_now);
		// The chosen item has the theme background colour behind foreground-coloured text; the
		// other items have the two colours swapped.
		assertEquals(0xFF0A143C, ((ColorDrawable) chosen.getBackground()).getColor());
		assertEquals(0xFFE6E6FF, chosen.getCurrentTextColor());
		assertEquals(0xFFE6E6FF, ((ColorDrawable) other.getBackground()).getColor());
		assertEquals(0xFF0A143C, other.getCurrentTextColor());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void panelTextsKeepTheirSizeOnADenseScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		float density = activity.getResources().getDisplayMetrics().density;
		// Every panel text must have one of these dp sizes; for example, a 28 px text at density 2
		// is 14 dp.
		List<Float> sizes = Arrays.asList(11f, 12f, 14f, 17f, 42f);
		// menu_now appears twice: first with a stored place, and last without one.
		int[] items = { R.id.menu_now, R.id.menu_today, R.id.menu_twoweeks, R.id.menu_config,
				R.id.menu_classicwidgetconfig, R.id.menu_support, R.id.menu_now };
		for (int i = 0; i < items.length; i++) {
			// Last, the Now panel without a place shows its manual location view.
			if (i == items.length - 1) prefs.edit().putLong("latitude", 90000000L).putLong("longitude", 90000000L).commit();
			activity.findViewById(items[i]).performClick();
			// Idling lets the work posted by the click build the views before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			for (TextView text : Host.find(panel(activity), TextView.class)) {
				assertTrue(text.getText() + ": " + text.getTextSize(), sizes.contains(text.getTextSize() / density));
			}
		}
	}
}
