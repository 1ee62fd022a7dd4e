/*
 * Tests FetchActualWeather, the service whose ticks download weather, name the place, fill the
 * cache, redraw the widgets and schedule the next alarm. Each test starts StandInServer online
 * with a fix at 48.85, 2.35. firstTick creates the service, runs one start command, releases
 * tickReturned and joins SyncThread, so assertions see the finished sync. Because tickReturned is
 * counted down only after startCommand returns, the refusing server's handler can tell whether the
 * tick blocked on the download. The tests read syncTick and set lastStartTime directly to step
 * through ticks.
 */
package org.evrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.json.JSONObject;

import standin.StandInServer;

@RunWith(Host.Runner.class)
public class SyncServiceTest {
	private final File cache = new File(Host.context().getCacheDir(), "latest_weather.dat");
	private final SharedPreferences prefs = Host.context().getSharedPreferences("prefs.xml", 0);

	@Before
	public void onlineWithFix() throws Exception {
		StandInServer.start();
		Host.online();
		Host.gpsFix(48.85, 2.35);
	}

	/**
	 * One latch per test instance; any countDown after the first has no effect.
	 */
	private final CountDownLatch tickReturned = new CountDownLatch(1);

	private ServiceController<FetchActualWeather> firstTick() throws InterruptedException {
		ServiceController<FetchActualWeather> controller = Robolectric.buildService(FetchActualWeather.class,
				new Intent(Host.context(), FetchActualWeather.class)).create().startCommand(0, 1);
		// Counted down after startCommand has returned, and before the worker is joined.
		tickReturned.countDown();
		Host.awaitSync();
		return controller;
	}

	private static String nowTemp(String json) throws Exception {
		return new JSONObject(json).getJSONObject("weather").getJSONObject("now").getString("temp");
	}

	@Test
	public void firstTickCachesWeatherForTheFixAndNamesThePlace() throws Exception {
		firstTick();

		// A fetched cache is over 1024 bytes; the hand-written file later in this class is far
		// shorter, so the length tells the two apart.
		assertTrue(cache.length() > 1024);
		assertEquals("Paris", prefs.getString("current_location", ""));
		String temp = nowTemp(new String(Files.readAllBytes(cache.toPath())));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(Host.texts(main.findViewById(R.id.main_container)).contains(temp + "°"));
	}

	@Test
	public void ticksSyncRedrawWidgetsAndSkipTheUndertimeStart() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.context()));
		// Three widget types with their own layouts, each expected to show the same temperature
		// view id.
		int classic = widgets.createWidget(ReceverClassicWidgetUpdater.class, R.layout.classic_widget_layout);
		int slot = widgets.createWidget(ReceverClassicSlotWidgetUpdater.class, R.layout.classic_slot_widget_layout);
		int bigSlot = widgets.createWidget(ReceverClassicBigSlotWidgetUpdater.class, R.layout.classic_big_slot_widget_layout);
		long before = System.currentTimeMillis();

		ServiceController<FetchActualWeather> controller = firstTick();
		FetchActualWeather service = controller.get();
		String temp = nowTemp(new String(Files.readAllBytes(cache.toPath()))) + "°";
		for (int id : new int[] { classic, slot, bigSlot }) {
			assertEquals(temp, ((TextView) widgets.getViewFor(id).findViewById(R.id.ClassicWidgetTemperature)).getText().toString());
		}
		// last_sync is stamped during the tick, so it is at least the time taken before it.
		assertTrue(prefs.getLong("last_sync", 0) >= before);
		// The repeating alarm fires every 60 s.
		assertEquals(60000L, shadowOf((AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().getIntervalMs());

		// A second start within 50 s is no tick.
		controller.startCommand(0, 1);
		// This start comes right after the first one, inside the 50 s window, so syncTick stays at
		// 1.
		assertEquals(1, service.syncTick);

		// Tick 2 redraws the widgets from the cache without fetching.
		FileOutputStream out = new FileOutputStream(cache);
		// A short JSON with only the now block, well under 1024 bytes, so later checks can tell
		// whether a fetch replaced it.
		out.write("{\"weather\":{\"now\":{\"temp\":\"-7.5\",\"pressure\":\"990\"}}}".getBytes());
		out.close();
		// Zeroing lastStartTime puts the previous start far outside the 50 s window, so the next
		// start counts as a tick.
		service.lastStartTime = 0;
		controller.startCommand(0, 2);
		assertEquals("-7.5°", ((TextView) widgets.getViewFor(slot).findViewById(R.id.ClassicWidgetTemperature)).getText().toString());

		// With updfreqres at 45, ticks 3 to 45 only redraw and tick 46 syncs again.
		for (int tick = 3; tick <= 45; tick++) {
			service.lastStartTime = 0;
			controller.startCommand(0, tick);
		}
		// Still the short file, so none of ticks 3 to 45 fetched; ticks 1 and 46 are 45 apart.
		assertTrue(cache.length() < 1024);
		service.lastStartTime = 0;
		controller.startCommand(0, 46);
		// Tick 46 starts a SyncThread again, so it is joined before the size is checked.
		Host.awaitSync();
		assertTrue(cache.length() > 1024);
	}

	@Test
	public void failedDownloadPostsTheNotificationThatOpensTheRebootScreen() throws Exception {
		final NotificationManager notifications = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
		final String[] duringFetch = new String[1];
		final boolean[] tickReturnedFirst = new boolean[1];
		StandInServer.stop();
		HttpsServer refusing = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		// The same TLS context as StandInServer, so the app's client accepts this server too.
		refusing.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls()));
		refusing.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Notification 0 is read while the request is in flight, which captures the
				// progress text.
				Notification progress = shadowOf(notifications).getNotification(0);
				duringFetch[0] = progress == null ? null : progress.extras.getString(Notification.EXTRA_TEXT);
				try {
					// Blocks until the tick has returned; false after 5 s means startCommand
					// waited on this download.
					tickReturnedFirst[0] = tickReturned.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// A 400 status with no body (length -1) makes the download fail.
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
			}
		});
		refusing.start();
		try {
			firstTick();
		} finally {
			refusing.stop(0);
			StandInServer.start();
		}

		assertEquals(Host.context().getString(R.string.asking_current_weather), duringFetch[0]);
		assertTrue("the tick waits for no download", tickReturnedFirst[0]);
		assertFalse(cache.exists());
		Notification failure = shadowOf(notifications).getNotification(0);
		assertEquals(Host.context().getString(R.string.power_desc), failure.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent reads the intent wrapped in the PendingIntent.
		Intent opened = shadowOf(failure.contentIntent).getSavedIntent();
		assertEquals(RebootActivity.class.getName(), opened.getComponent().getClassName());
		RebootActivity reboot = Robolectric.buildActivity(RebootActivity.class, opened).setup().get();
		assertEquals(Host.context().getString(R.string.please_reboot),
				((TextView) reboot.findViewById(R.id.custom_font_rbt)).getText().toString());
	}

	@Test
	public void anOfflineTickClearsItsProgressAndGpsWithoutAFixFallsBackToTheNetworksFix() throws Exception {
		NotificationManager notifications = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.offline();
		firstTick();
		// The offline tick leaves no notification 0 and writes no cache.
		assertNull(shadowOf(notifications).getNotification(0));
		assertFalse(cache.exists());

		Host.online();
		LocationManager locations = (LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.2297);
		fix.setLongitude(21.0122);
		// With no GPS fix and an enabled network provider holding a fix, the tick has to use the
		// network fix.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		firstTick();
		// The cache equals StandInServer's weather for exactly 52.2297, 21.0122 today, which shows
		// the network fix's coordinates were the ones sent.
		assertEquals(StandInServer.weather(52.2297, 21.0122, LocalDate.now()), new String(Files.readAllBytes(cache.toPath())));
	}
}
