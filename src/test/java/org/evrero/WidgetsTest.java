package org.evrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(Host.Runner.class)
public class WidgetsTest {
	/**
	 * The app's preferences; tests write settings here before the widgets or activity that read
	 * them are created.
	 */
	private final SharedPreferences prefs = Host.context().getSharedPreferences("prefs.xml", 0);
	/**
	 * The forecast file the widgets draw from; cacheWeather fills it.
	 */
	private final File cache = new File(Host.context().getCacheDir(), "latest_weather.dat");
	/**
	 * Shadow that places widgets and keeps the view last drawn for each, which text() and the
	 * asserts read.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.context()));

	@Before
	public void servers() throws Exception {
		// start() returns at once if the server already runs, so calling it before every test is
		// harmless, and the setup test can stop and restart it.
		StandInServer.start();
		// 52230 and 21012 are the 52.23 and 21.012 that cacheWeather builds its forecast for,
		// times 1000.
		prefs.edit().putLong("latitude", 52230).putLong("longitude", 21012).commit();
	}

	private void cacheWeather() throws Exception {
		JSONObject weather = new JSONObject(StandInServer.weather(52.23, 21.012, LocalDate.now()));
		weather.getJSONObject("weather").getJSONObject("now").put("temp", "21.5").put("pressure", "1012");
		FileOutputStream out = new FileOutputStream(cache);
		out.write(weather.toString().getBytes());
		out.close();
	}

	private static void awaitFile(File file) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls for up to 100 × 100 ms = 10 s; length() is 0 both while the file is missing and
		// while it is empty.
		for (int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(100);
		assertTrue(file.getPath(), file.length() > 0);
	}

	private String text(int widget, int view) {
		return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
	}

	@Test
	public void placedWidgetsDrawTheCachedWeatherAndClockAndOpenTheStartScreen() throws Exception {
		// As a launcher that inflates each update afresh.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		cacheWeather();
		prefs.edit().putInt("global_widgetcolor", 0xFFFAB40A).commit();
		int classic = widgets.createWidget(ReceverClassicWidgetUpdater.class, R.layout.classic_widget_layout);
		int slot = widgets.createWidget(ReceverClassicSlotWidgetUpdater.class, R.layout.classic_slot_widget_layout);
		// Set after the first two widgets are drawn, so only bigSlot converts: 21.5 °C × 9/5 + 32
		// = 70.7°. With the pref unset, the first two still show Celsius.
		prefs.edit().putBoolean("in_celsius", false).commit();
		int bigSlot = widgets.createWidget(ReceverClassicBigSlotWidgetUpdater.class, R.layout.classic_big_slot_widget_layout);

		assertEquals("21.5°", text(classic, R.id.ClassicWidgetTemperature));
		assertEquals("21.5°", text(slot, R.id.ClassicWidgetTemperature));
		assertEquals("70.7°", text(bigSlot, R.id.ClassicWidgetTemperature));
		assertEquals("1012 hPa", text(bigSlot, R.id.ClassicWidgetPressure));
		assertEquals(0xFFFAB40A, ((TextView) widgets.getViewFor(classic).findViewById(R.id.ClassicWidgetTemperature)).getCurrentTextColor());
		assertNotNull(((ImageView) widgets.getViewFor(classic).findViewById(R.id.ClassicWidgetPad)).getDrawable());
		for (int widget : new int[] { classic, slot, bigSlot }) {
			// Each createWidget started one FetchActualWeather service, queued in creation order,
			// so popping them follows classic, slot, bigSlot.
			Intent service = shadowOf(Host.context()).getNextStartedService();
			assertEquals(FetchActualWeather.class.getName(), service.getComponent().getClassName());
			assertEquals(widget, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
			for (int part : new int[] { R.id.ClassicWidgetIcon, R.id.ClassicWidgetHour, R.id.ClassicWidgetMinute,
					R.id.ClassicWidgetTemperature, R.id.ClassicWidgetPressure }) {
				View view = widgets.getViewFor(widget).findViewById(part);
				// Only temperature and pressure are TextViews; every other part must have an image
				// drawn.
				if (part != R.id.ClassicWidgetTemperature && part != R.id.ClassicWidgetPressure) {
					assertNotNull(((ImageView) view).getDrawable());
				}
				view.performClick();
				// getNextStartedActivity consumes the entry, so each click must start its own
				// StatusCheck.
				assertEquals(StatusCheck.class.getName(), shadowOf(Host.context()).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void withoutCacheAPlacedWidgetOpensTheStartScreen() {
		widgets.createWidget(ReceverClassicSlotWidgetUpdater.class, R.layout.classic_slot_widget_layout);
		// No click is made: with no cache, placing the widget alone starts StatusCheck.
		assertEquals(StatusCheck.class.getName(), shadowOf(Host.context()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anIconTheServerLacksLeavesNoEmptyFileBehind() {
		new WeatherResourceLoader().loadWidgetIcon(Host.context(), 1, "gone");
		// A failed download must leave no file at all, not even an empty one, at the icon's
		// storage path.
		assertFalse(new File(Host.context().getFilesDir(), "weathericons/gone/widget_01.png").exists());
	}

	@Test
	public void setupPanelShowsTheCatalogueAndAppliesEachChoice() throws Exception {
		// Forces a fresh inflate on each update, so the colour change below reaches the placed
		// widget's views.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		cacheWeather();
		int classic = widgets.createWidget(ReceverClassicWidgetUpdater.class, R.layout.classic_widget_layout);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.menu_classicwidgetconfig).performClick();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog closes once the main looper has run the catalogue load's pending
		// tasks.
		assertFalse(spinner.isShowing());

		LinearLayout panel = (LinearLayout) activity.findViewById(R.id.main_container);
		// One block per category: row 0 holds backgrounds, row 1 flip-clock tiles and row 2
		// weather icons, as the clicks below use them.
		assertEquals(3, panel.getChildCount());
		ImageView[][] rows = new ImageView[3][];
		for (int i = 0; i < 3; i++) {
			// The third child of each block is a scroller that wraps the row of choices.
			LinearLayout row = (LinearLayout) ((HorizontalScrollView) ((LinearLayout) panel.getChildAt(i)).getChildAt(2)).getChildAt(0);
			assertEquals(2, row.getChildCount());
			rows[i] = new ImageView[] { (ImageView) row.getChildAt(0), (ImageView) row.getChildAt(1) };
			// The picker's icons come from a worker thread.
			for (int t = 0; t < 100 && rows[i][1].getDrawable() == null; t++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(rows[i][1].getDrawable());
		}

		rows[1][1].performClick();
		// flip59 is the last tile waited on; choosing the amber tiles also stores their colour and
		// redraws the placed widget in it.
		awaitFile(new File(Host.context().getFilesDir(), "flipclock/amber/flip59.png"));
		assertEquals("amber", prefs.getString("global_tiles", ""));
		assertEquals(0xFFFAB40A, prefs.getInt("global_widgetcolor", 0));
		assertEquals(0xFFFAB40A, ((TextView) widgets.getViewFor(classic).findViewById(R.id.ClassicWidgetPressure)).getCurrentTextColor());

		rows[2][1].performClick();
		// widget_50 is the last of the weather icon codes.
		awaitFile(new File(Host.context().getFilesDir(), "weathericons/bold/widget_50.png"));
		assertEquals("bold", prefs.getString("global_weathericons", ""));

		// A background that cannot be fetched changes nothing.
		StandInServer.stop();
		rows[0][0].performClick();
		StandInServer.start();
		assertEquals("", prefs.getString("global_background", ""));

		rows[0][1].performClick();
		assertEquals("meadow", prefs.getString("global_background", ""));
		assertEquals(0xFF1E6E28, prefs.getInt("global_color_bg", 0));
		assertEquals(0xFFFFFAC8, prefs.getInt("global_color_fg", 0));
		// Applying a background finishes the activity and starts a new MainActivity; other started
		// activities are skipped until that intent turns up.
		assertTrue(activity.isFinishing());
		Intent again = shadowOf(activity).getNextStartedActivity();
		while (!MainActivity.class.getName().equals(again.getComponent().getClassName())) {
			again = shadowOf(activity).getNextStartedActivity();
		}
		MainActivity reopened = Robolectric.buildActivity(MainActivity.class, again).setup().get();
		// The reopened activity paints colorized_bg with the stored background colour.
		assertEquals(0xFF1E6E28, ((ColorDrawable) reopened.findViewById(R.id.colorized_bg).getBackground()).getColor());
	}
}
