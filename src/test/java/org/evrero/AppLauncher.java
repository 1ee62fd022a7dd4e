/*
 * Drives the app by pumping the main looper and turning each queued service or activity start into
 * a real Robolectric component, then captures whatever screen the app comes to rest on. Services
 * are kept by class name, so one instance receives every later start of that class, while each
 * activity start builds a fresh screen that replaces the current one. The quiet timestamp is reset
 * whenever something is started, so the loop ends only after 6 s with no new work and no
 * unfinished StatusCheck.
 */
package org.evrero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInServer;

/**
 * The start command (see README): does the phone's part for the app under Robolectric. It starts
 * the stand-in servers, puts the device online with a GPS fix (-Dlat, -Dlon), opens StatusCheck
 * as the launcher does, then creates each service and opens each activity the app asks for until
 * the app rests on a screen, whose texts it prints and whose picture it writes to
 * target/screen.png. Not part of the plain test run.
 */
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// Server, network and fix are all set before any screen is built, so the first screen sees
		// them.
		StandInServer.start();
		Host.online();
		// The defaults apply when -Dlat or -Dlon is absent; a non-numeric value throws
		// NumberFormatException and aborts the run.
		Host.gpsFix(Double.parseDouble(System.getProperty("lat", "52.2297")),
				Double.parseDouble(System.getProperty("lon", "21.0122")));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(Host.context(), StatusCheck.class.getName());
		Activity screen = Robolectric.buildActivity(StatusCheck.class, launch).setup().get();
		Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
		ShadowApplication app = shadowOf(Host.context());
		long quiet = System.currentTimeMillis();
		// The app rests once no start screen is left waiting and nothing new came for 6 s.
		while (System.currentTimeMillis() - quiet < 6000 || screen instanceof StatusCheck && !screen.isFinishing()) {
			// Idling runs posted main-thread work first, so any starts it makes are queued before
			// they are polled.
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = app.getNextStartedService();
			// Starts made from the current screen are checked before those made through the
			// application context.
			Intent activity = shadowOf(screen).getNextStartedActivity();
			if (activity == null) activity = app.getNextStartedActivity();
			if (service != null) {
				String name = service.getComponent().getClassName();
				// create runs once per service class; later starts of the same class reuse its
				// controller.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(
							Class.forName(name).asSubclass(Service.class), service).create());
				}
				// Every start gets flags 0 and start id 1.
				services.get(name).withIntent(service).startCommand(0, 1);
				quiet = System.currentTimeMillis();
			} else if (activity != null) {
				screen = Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName())
						.asSubclass(Activity.class), activity).setup().get();
				quiet = System.currentTimeMillis();
			} else {
				// Nothing was queued, so the loop sleeps to let worker threads post before the
				// next poll.
				Thread.sleep(100);
			}
		}

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : Host.texts(root)) {
			if (text.length() > 0) System.out.println("  " + text);
		}
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
	}
}
