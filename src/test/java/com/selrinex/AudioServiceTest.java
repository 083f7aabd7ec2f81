/*
 * Tests AudioService's handling of play and next requests by calling onStartCommand directly and
 * advancing the main looper's clock. The shadowed MediaPlayer prepares, plays and fails on that
 * schedule with no network or real audio. build registers the same MediaInfo for every track URL,
 * and the assertions check that the service and the playlist agree.
 */
package com.selrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * The playback service's own rules, with the MediaPlayer shadow told what each track holds:
 * 1 s of audio, ready 10 ms after prepareAsync.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * A fresh service for each test, created through Robolectric so onCreate has run.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private Playlist build(int size, MediaInfo info) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] descriptions = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			// These URLs are never fetched: addMediaInfo tells the shadow what each data source
			// holds.
			files[i] = "http://localhost:8765/files/track" + i + ".mp3";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "file";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), info);
		}
		// Sequential order and repeat off keep the track order fixed for the assertions.
		Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
				.setFolder("Test/radio_playlist")
				.addTracks(files, titles, descriptions, types)
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		return playlist;
	}

	/** Hands a new playlist to the service as the screens do */
	private Playlist playlist(int size, MediaInfo info) {
		Playlist playlist = build(size, info);
		service.setPlaylist(playlist);
		service.syncPlaylist();
		service.setAutoPlay(false);
		return playlist;
	}

	private Playlist playlist(int size) {
		return playlist(size, new MediaInfo(1000, 10));
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		// Every request uses start id 1; the track index travels in this int extra.
		intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
	}

	private void idle(long millis) {
		// Advances the looper clock as well as running due messages, so delays such as the 10 ms
		// preparation elapse.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Intent> broadcasts() {
		// Every broadcast the application has sent, in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	private void assertPlaying(Playlist playlist, int index) {
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertSame(playlist.getItem(index), service.getCurrentItem());
		assertEquals(index, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.getPlayerState());
	}

	@Test
	public void indexOutOfRangePlaysTheCurrentTrackOrTheFirst() {
		Playlist playlist = playlist(3);
		// Index 7 is past the end of a three-track playlist, and with the current index still 0
		// the first track plays; 20 ms covers the 10 ms preparation.
		send(service.getPlayAction(), 7);
		idle(20);
		assertPlaying(playlist, 0);

		playlist.setCurrentIndex(2);
		// -1 is out of range too, so the current track, set to 2 just before, plays.
		send(service.getPlayAction(), -1);
		idle(20);
		assertPlaying(playlist, 2);
	}

	@Test
	public void emptyOrMissingPlaylistPlaysNothing() {
		// A playlist with no tracks, then no playlist at all; neither play nor next may start
		// anything or send any broadcast.
		playlist(0);
		send(service.getPlayAction(), 0);
		service.setPlaylist(null);
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), 0);
		idle(20);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void mediaErrorBroadcastsErrorAfterStopped() {
		MediaInfo info = new MediaInfo(1000, 10);
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Playlist playlist = playlist(2, info);
		send(service.getPlayAction(), 1);
		// 600 ms covers the 10 ms preparation and the error scheduled 500 ms into playback.
		idle(600);

		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.getPlayerState());
		List<Intent> sent = broadcasts();
		// The last two broadcasts must be the Stopped state and then the error, in that order,
		// with the failing track's title in the message.
		Intent stopped = sent.get(sent.size() - 2);
		Intent error = sent.get(sent.size() - 1);
		assertEquals("com.selrinex.broadcast.STATE_CHANGED", stopped.getAction());
		assertEquals("Stopped", stopped.getStringExtra("com.selrinex.extra.STATE"));
		assertEquals("com.selrinex.broadcast.ERROR", error.getAction());
		assertEquals("Unable to play Track 1", error.getStringExtra("com.selrinex.extra.ERROR_MESSAGE"));
	}
}
