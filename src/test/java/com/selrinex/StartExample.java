/*
 * A single test that doubles as a runnable start: it always prints the launcher's visible texts
 * and buttons, and only with a non-empty station property opens that station and prints its screen
 * after two seconds of main-thread time.
 */
package com.selrinex;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's command: opens the launcher and prints its screen; given
 * -Dstation=RadioNNNNN, opens that station from the launcher, plays its first track and prints
 * that screen. The host's part (the device) is StationHost's.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		// setup() creates and resumes StationList so its rows exist before the views are dumped.
		System.out.println(StationHost.screen(Robolectric.buildActivity(StationList.class).setup().get()));
		String station = System.getProperty("station");
		if (station != null && station.length() > 0) {
			StationHost host = new StationHost(180000);
			Activity screen = host.open(station);
			// Runs the services the screen started, so the first track is playing when the screen
			// is printed.
			host.run(Duration.ofSeconds(2));
			System.out.println(StationHost.screen(screen));
		}
	}
}
