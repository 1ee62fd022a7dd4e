/*
 * Tests StatusCheck, the launcher screen, on a first run with no preferences and no cache. Online,
 * it downloads theme art into the files directory, starts FetchActualWeather and waits for the
 * cache, reopening itself until the cache is large enough and then opening MainActivity. Offline,
 * it goes to noNetworkActivity instead. The tests poll because the downloads and the wait run on
 * other threads.
 */
package org.evrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInServer;

@RunWith(Host.Runner.class)
public class StartScreenTest {
	@Test
	public void firstRunOnlineFetchesArtStartsTheServiceAndWaitsForTheCache() throws Exception {
		StandInServer.start();
		Host.online();
		StatusCheck screen = Robolectric.setupActivity(StatusCheck.class);

		File files = Host.context().getFilesDir();
		// The background is already present right after setup, while the flip clock pad may still
		// be downloading, so it is polled for up to 10 s.
		assertTrue(new File(files, "backgrounds/night/night.jpg").length() > 0);
		File pad = new File(files, "flipclock/blue/flip_pad.png");
		for (int i = 0; i < 100 && pad.length() == 0; i++) Thread.sleep(100);
		assertTrue(new File(files, "flipclock/blue/flip59.png").length() > 0 && pad.length() > 0);
		assertEquals(FetchActualWeather.class.getName(),
				shadowOf(Host.context()).getNextStartedService().getComponent().getClassName());
		assertEquals(Host.context().getString(R.string.downloading_weather),
				((TextView) screen.findViewById(R.id.custom_font)).getText().toString());

		// The wait thread has up to 8 s to ask for the screen again.
		Intent again = Host.awaitStartedActivity(screen, 8000);
		assertEquals(StatusCheck.class.getName(), again.getComponent().getClassName());
		// The wait thread finishes the screen just after it starts the next one.
		for (int i = 0; i < 50 && !screen.isFinishing(); i++) Thread.sleep(20);
		assertTrue(screen.isFinishing());

		// A cache of exactly 1024 bytes counts as downloaded.
		FileOutputStream out = new FileOutputStream(new File(Host.context().getCacheDir(), "latest_weather.dat"));
		// The content is all zeros; this file alone moves the reopened screen on to MainActivity.
		out.write(new byte[1024]);
		out.close();
		StatusCheck reopened = Robolectric.buildActivity(StatusCheck.class, again).setup().get();
		// Millis 0 means MainActivity must already have been requested during setup.
		assertEquals(MainActivity.class.getName(), Host.awaitStartedActivity(reopened, 0).getComponent().getClassName());
	}

	@Test
	public void backOnTheDownloadingScreenEndsItsWait() throws Exception {
		StandInServer.start();
		Host.online();
		StatusCheck screen = Robolectric.setupActivity(StatusCheck.class);
		screen.onBackPressed();
		// A null after 6 s means the screen never asked for itself again.
		assertNull(Host.awaitStartedActivity(screen, 6000));
	}

	@Test
	public void offlineFirstRunOpensTheNoNetworkScreenInArial() {
		Host.offline();
		StatusCheck screen = Robolectric.setupActivity(StatusCheck.class);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(noNetworkActivity.class.getName(), next.getComponent().getClassName());
		// Offline, exactly one activity is started.
		assertNull(shadowOf(screen).getNextStartedActivity());
		noNetworkActivity offline = Robolectric.buildActivity(noNetworkActivity.class, next).setup().get();
		TextView text = (TextView) offline.findViewById(R.id.custom_font_ofln);
		assertEquals(Host.context().getString(R.string.no_network), text.getText().toString());
		assertNotNull(text.getTypeface());
		assertEquals("arial.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
	}
}
