/*
 * Gives tests a device-like host: each instance makes ShadowMediaPlayer report one track length
 * and routes binding AudioService to the single instance it created. open() asks the launcher for
 * the intent of a station row and builds that activity; run() repeatedly idles the main looper,
 * hands every queued service start either to that AudioService or to a fresh *_PlaylistManager
 * IntentService, and advances the clock, until no start is left queued. screen() turns a window
 * into one line per visible text or ImageButton, and stationServer() launches the server as a
 * separate Java process and parses its first output line for its address.
 */
package com.selrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, as Android does it on a device: the media player's view of each
 * data source, binding the playback service, running the services that the app starts, and the main
 * thread's time. Everything else is the app's own code.
 */
final class StationHost {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One service per host: binding and every AudioService start that run() delivers go to this
	 * same object.
	 */
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	/**
	 * Every screen opened, so close() can end them.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Increases with each AudioService start, as a device's start ids do.
	 */
	private int startId;

	/** Every data source holds a track of the given length, as a device's player would report. */
	StationHost(final int trackMs) {
		// The 0 is the preparation delay, so a prepared source can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMs, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
	}

	/** Closes the screens it opened and ends the playback service, as leaving the app does. */
	void close() {
		for (ActivityController<? extends Activity> screen : screens) {
			// The lifecycle calls in the order Android makes them when an activity goes away.
			screen.pause().stop().destroy();
		}
		audioService.onDestroy();
	}

	/** The intents the launcher starts, one per station of its list, in its order. */
	private static List<Intent> launcher() {
		// A fresh launcher on each call; clicking each row and taking the next started activity
		// yields one intent per row in list order.
		StationList list = Robolectric.buildActivity(StationList.class).setup().get();
		ListView view = list.getListView();
		List<Intent> started = new ArrayList<Intent>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			shadowOf(view).performItemClick(i);
			started.add(shadowOf(list).getNextStartedActivity());
		}
		return started;
	}

	/** The class names (RadioNNNNN) of the stations the launcher lists. */
	static List<String> stations() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : launcher()) {
			// Drops the package part, e.g. ".Radio97427" becomes "Radio97427".
			names.add(intent.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
		}
		return names;
	}

	/** Opens the launcher, picks the station screen of the given class name and opens it. */
	Activity open(String stationClass) {
		for (Intent started : launcher()) {
			// Matching with the leading dot keeps a name from matching a longer class name that
			// merely ends the same way.
			if (started.getComponent().getClassName().endsWith("." + stationClass)) {
				// Built with the launcher's intent, so any extras it set reach the screen.
				ActivityController<? extends Activity> station = Robolectric.buildActivity(activityClass(started), started).setup();
				screens.add(station);
				// Lets the services the screen started on opening run before it is returned.
				run(Duration.ofMillis(100));
				return station.get();
			}
		}
		throw new AssertionError(stationClass + " is not in the launcher's list");
	}

	/** A station server stand-in that a test started: its process and its address. */
	static final class StationServer {
		final Process process;
		/** http://localhost:<port> */
		final String base;

		private StationServer(Process process, String base) {
			this.process = process;
			this.base = base;
		}
	}

	/**
	 * Starts stubs/StationServer.java with the given port (0 for a free one) and, optionally, its
	 * folder, waiting up to five minutes while another test run holds the port; the server listens
	 * when this returns.
	 */
	static StationServer stationServer(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		// The same Java installation that runs the tests, launching the server from its source
		// file.
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("stubs/StationServer.java");
		command.addAll(Arrays.asList(args));
		for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(1000)) {
			// Each attempt that does not announce itself is destroyed and retried a second later.
			Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
			// "StationServer on http://localhost:<port>/ serving <folder>"
			String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			if (first != null && first.startsWith("StationServer on")) {
				return new StationServer(server, first.substring(first.indexOf("http://"), first.indexOf("/ serving")));
			}
			server.destroy();
			if (System.currentTimeMillis() > end) {
				// args[0] is the port that was asked for.
				throw new AssertionError("no station server on port " + args[0] + ": " + first);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the services the app started and lets the main thread's time pass. */
	void run(Duration time) {
		Intent intent;
		do {
			// Idling first runs posted work, which may queue service starts.
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every queued start, idling after each so any starts it causes are handled in
			// the same pass.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				// Starts of any other service class are taken off the queue and not run.
				if (name.equals(AudioService.class.getName())) {
					audioService.onStartCommand(intent, 0, ++startId);
				} else if (name.endsWith("_PlaylistManager")) {
					// A new IntentService instance per intent, run to completion on this thread.
					Robolectric.buildIntentService(serviceClass(name), intent).create().handleIntent();
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Advances the main looper's clock, running timed work such as a track reaching its
			// end.
			shadowOf(Looper.getMainLooper()).idleFor(time);
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends android.app.IntentService> serviceClass(String name) {
		try {
			return (Class<? extends android.app.IntentService>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** What the screen shows: its texts, its list rows and its visible buttons, one a line. */
	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** What a dialog shows, in the same way. */
	static String screen(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		dump(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A text view shows its text and an ImageButton with an id shows its entry name, as in
		// "[pause]"; views without either add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageButton && view.getId() > 0) {
			out.append('[').append(view.getResources().getResourceEntryName(view.getId())).append("]\n");
		}
		// Children are visited depth-first in their layout order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), out);
			}
		}
	}
}
