/*
 * Opens station screens through StationHost against a station server on the fixed port 8765 and
 * checks that the one AudioService per host and the screen agree: playing state, current item,
 * title and which of play or pause is shown. Each test builds its own host; the length it passes
 * (180000 or 1000 ms) decides whether run() lets tracks reach their end. The tests cover the first
 * track starting as a screen opens, the play, pause and stop controls, a second screen over a
 * playing track, the shuffle and repeat indicators, and advancing at a track's end by repeat and
 * shuffle mode.
 */
package com.selrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The station screens as the launcher opens them, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
	private static StationHost.StationServer station;

	/** The station arrays point at the station server on localhost:8765: the even stations expand their feed from it. */
	@BeforeClass
	public static void startStationServer() throws Exception {
		// A fixed port, since the station arrays point at it; stationServer waits while another
		// run holds it.
		station = StationHost.stationServer("8765");
	}

	@AfterClass
	public static void stopStationServer() {
		station.process.destroy();
	}

	static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	/** The play and pause buttons: only the given one is shown. */
	static void assertButton(Activity screen, int shown) {
		// The other button of the pair, which must be gone.
		int hidden = shown == R.id.play ? R.id.pause : R.id.play;
		assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
		assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
	}

	/** The service plays the track of the given index in its playlist, and the screen shows it. */
	static void assertPlaying(StationHost host, Activity screen, int index) {
		AudioService service = host.audioService;
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// assertSame checks the service plays that very playlist item, not an equal copy.
		assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
		assertEquals(service.getCurrentItem().getTitle(), title(screen));
		assertButton(screen, R.id.pause);
	}

	static void click(Activity screen, int row) {
		shadowOf(((ListActivity) screen).getListView()).performItemClick(row);
	}

	@Test
	public void everyStationOfTheLauncherPlaysItsFirstTrack() {
		// Each station gets its own host, closed at the end of the loop so no playback carries
		// into the next.
		List<String> stations = StationHost.stations();
		assertFalse(stations.isEmpty());
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (String name : stations) {
			StationHost host = new StationHost(180000);
			Activity screen = host.open(name);
			host.run(Duration.ofSeconds(1));
			// The first entry of that station's <name>_track_titles array, the title the screen
			// should show.
			String first = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", "com.selrinex"))[0];
			assertEquals(name, first, title(screen));
			assertEquals(name, AudioService.PlaybackState.Playing, host.audioService.getState());
			assertSame(name, host.audioService.getPlaylist().getItem(0), host.audioService.getCurrentItem());
			String shown = StationHost.screen(screen);
			// The pause button shown and play absent means the screen reflects playback.
			assertTrue(name + " shows:\n" + shown, shown.contains("[pause]\n") && !shown.contains("[play]\n"));
			host.close();
		}
	}

	@Test
	public void playPauseAndStopShowTheirControls() {
		StationHost host = new StationHost(180000);
		Activity screen = host.open("Radio97427");
		click(screen, 1);
		host.run(Duration.ofSeconds(1));
		assertPlaying(host, screen, 1);

		screen.findViewById(R.id.pause).performClick();
		host.run(Duration.ofSeconds(1));
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
		assertButton(screen, R.id.play);
		// Pausing keeps the paused track's title on screen.
		assertEquals(host.audioService.getPlaylist().getItem(1).getTitle(), title(screen));

		// Play resumes the paused track
		screen.findViewById(R.id.play).performClick();
		host.run(Duration.ofSeconds(1));
		assertPlaying(host, screen, 1);

		screen.findViewById(R.id.stop).performClick();
		host.run(Duration.ofSeconds(1));
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
		assertButton(screen, R.id.play);
		// Stop clears the title and resets the elapsed time to "0:00".
		assertEquals("", title(screen));
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void aFreshScreenLeavesThePlayingTrackAlone() {
		StationHost host = new StationHost(180000);
		Activity first = host.open("Radio94837");
		click(first, 1);
		host.run(Duration.ofSeconds(1));
		assertPlaying(host, first, 1);

		// A second screen over the same playback must show index 1 still playing, not restart at
		// the first row.
		Activity again = host.open("Radio94837");
		host.run(Duration.ofSeconds(1));
		assertPlaying(host, again, 1);
	}

	@Test
	public void theIndicatorsTurnShuffleOffAgainAndCycleTheRepeatModes() {
		StationHost host = new StationHost(180000);
		Activity screen = host.open("Radio97427");
		Playlist playing = host.audioService.getPlaylist();
		// The first click turns shuffle on and the second sets SEQUENTIAL again.
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.getShuffleMode());
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.getShuffleMode());

		// Starting from OFF, each click moves to the next mode, wrapping back to OFF after
		// ALL_TRACKS.
		for (Playlist.RepeatMode next : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			screen.findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(next, playing.getRepeatMode());
		}
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		// Every track lasts a second; the first one starts as the screen opens
		StationHost host = new StationHost(1000);
		Activity screen = host.open("Radio97427");

		// OFF: on to the next track, and a stop after the last
		host.run(Duration.ofSeconds(1));
		assertPlaying(host, screen, 1);
		host.run(Duration.ofSeconds(1));
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
		assertButton(screen, R.id.play);

		// ONE_TRACK: the same track again
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		click(screen, 0);
		// 1500 ms passes one track end but not a second.
		host.run(Duration.ofMillis(1500));
		assertPlaying(host, screen, 0);

		// ALL_TRACKS: from the last track round to the first
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		click(screen, 1);
		host.run(Duration.ofMillis(1500));
		// From index 1, the last row, ALL_TRACKS wraps round to index 0.
		assertPlaying(host, screen, 0);
	}

	@Test
	public void theEndOfATrackAdvancesInShuffleOrder() {
		StationHost host = new StationHost(1000);
		// An even station: its feed expands to two episodes after the stream and the file
		Activity screen = host.open("Radio97440");
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

		// Playlists of one size shuffle alike: a copy gives the order. Find a track that the
		// shuffle order does not follow by the next one in the list.
		List<AudioItem> tracks = host.audioService.getPlaylist().getTracks();
		Playlist order = new Playlist.PlaylistBuilder("order", "order").setTracks(tracks)
				.setShuffleMode(Playlist.ShuffleMode.SHUFFLE).build();
		int from = -1;
		int to = -1;
		// Each pass resets the shared seed and walks i from 0, stopping at the first track whose
		// automatic advance does not land on i + 1; twenty passes at most.
		for (int seed = 0; seed < 20 && from == -1; seed++) {
			Playlist.resetSeed();
			for (int i = 0; i < tracks.size() - 1 && from == -1; i++) {
				order.setCurrentIndex(i);
				order.advance(Playlist.AdvanceMode.AUTOMATIC);
				if (order.getCurrentIndex() != i + 1) {
					from = i;
					to = order.getCurrentIndex();
				}
			}
		}
		assertNotEquals("the shuffle order is the list's order", -1, from);

		click(screen, from);
		// Lets the click's start reach the service before the check.
		host.run(Duration.ofMillis(100));
		assertPlaying(host, screen, from);
		if (to == -1) {
			// the last track of the shuffle order: repeat is off, so it stops
			host.run(Duration.ofSeconds(1));
			assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
		} else {
			host.run(Duration.ofSeconds(1));
			assertPlaying(host, screen, to);
		}
	}
}
