/*
 * Tests the settings panel of MainActivity against SharedPreferences and the cached weather file.
 * Each test starts from stored coordinates, a last_sync value and a cache written from
 * StandInServer's weather for the same point. openConfig builds the activity, taps the config menu
 * and returns the four SegmentedToggle views in layout order, and rightChosen reads which half of
 * a toggle is highlighted. The later tests follow the GPS and manual-location choices through to
 * the activity and service the app starts next, and the speech toggle through the text-to-speech
 * shadow.
 */
package org.evrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.StandInServer;

@RunWith(Host.Runner.class)
public class ConfigAndLocationTest {
	/**
	 * Background colour of a chosen toggle half; rightChosen compares the right half against it.
	 */
	private static final int DARK = 0xFF0038A9;
	/**
	 * Each test runs on a fresh Robolectric application, so values written here do not carry over
	 * between tests.
	 */
	private final SharedPreferences prefs = Host.context().getSharedPreferences("prefs.xml", 0);
	private final File cache = new File(Host.context().getCacheDir(), "latest_weather.dat");
	private MainActivity activity;

	@Before
	public void mainScreen() throws Exception {
		StandInServer.start();
		// last_sync starts at 123 so the tests can see a choice reset it to 0.
		prefs.edit().putLong("latitude", 52230).putLong("longitude", 21012).putLong("last_sync", 123L).commit();
		FileOutputStream out = new FileOutputStream(cache);
		out.write(StandInServer.weather(52.23, 21.012, LocalDate.now()).getBytes());
		out.close();
	}

	private LinearLayout panel() {
		return (LinearLayout) activity.findViewById(R.id.main_container);
	}

	private List<SegmentedToggle> openConfig() {
		activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.menu_config).performClick();
		// In layout order, indexes 0 to 3 are the units, update frequency, location and speech
		// toggles, as the tests below use them.
		return Host.find(panel(), SegmentedToggle.class);
	}

	private static boolean rightChosen(SegmentedToggle toggle) {
		// Child 1 is the right half; the cast fails if its background is not a plain
		// ColorDrawable.
		return ((ColorDrawable) toggle.getChildAt(1).getBackground()).getColor() == DARK;
	}

	@Test
	public void configShowsStoredChoicesAndWritesEachTap() {
		// Fahrenheit and 90 select the right halves; speech on and both coordinates at 90000000
		// select the left halves, as the asserts below show.
		prefs.edit().putBoolean("in_celsius", false).putInt("updfreqres", 90).putBoolean("speech_enabled", true)
				.putLong("latitude", 90000000L).putLong("longitude", 90000000L).commit();
		List<SegmentedToggle> toggles = openConfig();

		assertEquals(4, toggles.size());
		assertTrue(rightChosen(toggles.get(0)) && rightChosen(toggles.get(1)));
		assertFalse(rightChosen(toggles.get(2)) || rightChosen(toggles.get(3)));
		// Left halves write in_celsius true and updfreqres 45; the right half of the speech toggle
		// writes speech_enabled false.
		toggles.get(0).getChildAt(0).performClick();
		toggles.get(1).getChildAt(0).performClick();
		toggles.get(3).getChildAt(1).performClick();
		assertTrue(prefs.getBoolean("in_celsius", false));
		assertEquals(45, prefs.getInt("updfreqres", 0));
		assertFalse(prefs.getBoolean("speech_enabled", true));
		// The right halves write false and 90 back, so every tap is stored at once with no save
		// step.
		toggles.get(0).getChildAt(1).performClick();
		toggles.get(1).getChildAt(1).performClick();
		assertFalse(prefs.getBoolean("in_celsius", true));
		assertEquals(90, prefs.getInt("updfreqres", 0));

		// Manual location shows the button that opens the search.
		FlatButton manual = Host.find(panel(), FlatButton.class).get(0);
		assertEquals(View.GONE, manual.getVisibility());
		// The right half of the location toggle is the manual choice.
		toggles.get(2).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, manual.getVisibility());
		manual.performClick();
		assertTrue(Host.texts(panel()).contains(Host.context().getString(R.string.config_title_searchbox)));
	}

	@Test
	public void choosingGpsResetsTheCoordinatesAndRestartsServiceAndScreen() throws Exception {
		List<SegmentedToggle> toggles = openConfig();
		// The left half of the location toggle is the GPS choice.
		toggles.get(2).getChildAt(0).performClick();

		// The restart is requested asynchronously, so the test polls for up to 5 s.
		Intent reopened = Host.awaitStartedActivity(activity, 5000);
		assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(90000000L, prefs.getLong("latitude", 0));
		assertEquals(90000000L, prefs.getLong("longitude", 0));
		assertEquals(0L, prefs.getLong("last_sync", -1));
		assertEquals(FetchActualWeather.class.getName(),
				shadowOf(Host.context()).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Types the place, taps the button whose label is the search text, and returns every
	 * FlatButton left in the panel, which the tests treat as the result rows.
	 */
	private List<FlatButton> search(String place) {
		EditText field = Host.find(panel(), EditText.class).get(0);
		field.setText(place);
		for (TextView text : Host.find(panel(), TextView.class)) {
			if (text.getText().toString().equals(Host.context().getString(R.string.config_title_searchbox_search))) {
				((View) text.getParent()).performClick();
			}
		}
		return Host.find(panel(), FlatButton.class);
	}

	@Test
	public void manualLocationStoresTheChosenPlaceAndStartsOver() throws Exception {
		openConfig();
		Host.find(panel(), FlatButton.class).get(0).performClick();

		// An empty input and an unknown name both give no rows and leave the stored latitude
		// unchanged.
		assertTrue(search("").isEmpty());
		assertTrue(search("Atlantis").isEmpty());
		assertEquals(52230L, prefs.getLong("latitude", 0));
		List<FlatButton> found = search("springfield");
		assertEquals(2, found.size());
		// The second of the two matches is chosen; it is stored as 42102 and -72590.
		found.get(1).performClick();

		Intent restart = Host.awaitStartedActivity(activity, 5000);
		assertEquals(StatusCheck.class.getName(), restart.getComponent().getClassName());
		assertEquals(42102L, prefs.getLong("latitude", 0));
		assertEquals(-72590L, prefs.getLong("longitude", 0));
		// Choosing a place deletes the cached weather and zeroes last_sync, so the start screen
		// has to download again.
		assertFalse(cache.exists());
		assertEquals(0L, prefs.getLong("last_sync", -1));
		assertEquals(FetchActualWeather.class.getName(),
				shadowOf(Host.context()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void speechIsHeardOnlyWhenSwitchedOnAndTheEngineIsReady() throws Exception {
		// Tapping the left half of the speech toggle turns speech on; the greeting is spoken once
		// the engine reports ready.
		SegmentedToggle speech = openConfig().get(3);
		speech.getChildAt(0).performClick();
		assertEquals("Hi again. I will speak to You from now on.", Host.speechEngineReady());
		// Each message's engine is shut down once it has spoken, or at once when it stays silent.
		TextToSpeech spoke = ShadowTextToSpeech.getLastTextToSpeechInstance();
		for (int i = 0; i < 30 && !shadowOf(spoke).isShutdown(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(shadowOf(spoke).isShutdown());
		// After switching off, speechEngineReady returns null because nothing is spoken within its
		// wait, and that engine is shut down as well.
		speech.getChildAt(1).performClick();
		assertNull(Host.speechEngineReady());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}
}
