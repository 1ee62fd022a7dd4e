/*
 * Test helpers shared by every test class. Runner keeps org.apache.http out of Robolectric's
 * instrumented class loading, and the static methods drive shadow services for network, location
 * and speech or walk view trees. All of them act on the single application returned by context(),
 * so a setting made by one helper is what the code under test sees in the same test. The waiting
 * helpers poll with 100 ms sleeps and give up at a bound instead of failing.
 */
package org.evrero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Test helper: does the device's part (network, GPS fix) and reads what a screen shows.
 */
final class Host {
	/**
	 * Android's framework jar holds a few classes of its own Apache HTTP client, which break the
	 * client's TLS; the app's org.apache.http is all the served client's, as on a phone it is all
	 * the legacy library's.
	 */
	public static final class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// doNotAcquirePackage leaves that package to the parent loader rather than
			// Robolectric's instrumenting loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static void online() {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available Wi-Fi network with subtype 0.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Robolectric's device starts on a connected mobile network. */
	static void offline() {
		// A null active network is how offline is signalled to the app.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static void gpsFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The time is set to now so the fix looks current.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Waits for the sync service's worker thread, then runs what it handed to the main thread. */
	static void awaitSync() throws InterruptedException {
		// Joins every live thread named SyncThread; if none exists yet nothing is awaited, so call
		// this after the service has started its worker.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SyncThread")) thread.join();
		}
		// Idling afterwards runs the results the worker posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part of speech: reports the newest engine ready, then waits for what it speaks. */
	static String speechEngineReady() throws InterruptedException {
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never reports ready on its own, so its init listener is called with
		// SUCCESS here.
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Waits at most about 3 s (30 × 100 ms) and returns null if nothing was spoken by then.
		for (int i = 0; i < 30 && shadowOf(engine).getLastSpokenText() == null; i++) Thread.sleep(100);
		return shadowOf(engine).getLastSpokenText();
	}

	/** Every view under root of the given type, in layout order. */
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first with the parent before its children, so a root of the type comes first;
		// visibility is not checked.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The next activity the screen asks for, waiting up to millis for a worker thread to ask. */
	static Intent awaitStartedActivity(Activity screen, long millis) throws InterruptedException {
		// With millis 0 this checks once and returns null if nothing is queued.
		long end = System.currentTimeMillis() + millis;
		// getNextStartedActivity removes the intent it returns, so a later call sees the next one.
		Intent next = shadowOf(screen).getNextStartedActivity();
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			next = shadowOf(screen).getNextStartedActivity();
		}
		return next;
	}

	/** Texts of every visible TextView under root, in layout order. */
	static List<String> texts(View root) {
		List<String> found = new ArrayList<String>();
		collect(root, found);
		return found;
	}

	private static void collect(View view, List<String> found) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// TextView subclasses such as buttons count too, and an empty text is added as an empty
		// string.
		if (view instanceof TextView) found.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
		}
	}
}
