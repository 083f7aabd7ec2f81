/*
 * Drives Radio94838_PlaylistManager, an IntentService, with LOAD, EXPAND, SAVE and CANCEL intents,
 * then checks the broadcasts it sent, the playlist it holds through its static getCurrentPlaylist,
 * and the JSON file FILE in the app's files directory. One station server process, started once
 * for the class, serves the feed and track files that expansion reads. Each test prepares a
 * playlist through Playlist.PlaylistLoader or setCurrentPlaylist, runs one intent to completion on
 * the test thread, and reads the broadcasts back as "NAME STATUS" strings. Only the cancel test
 * runs a second thread, to send CANCEL while a feed read is blocked.
 */
package com.selrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs Radio94838's playlist manager on its intents, as the station screen sends them, with the
 * station server stand-in serving the podcast feed that expansion reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The manager's actions are ACTION plus a verb such as "LOAD", and its broadcasts BROADCAST
	 * plus a result name; broadcasts() strips BROADCAST to leave the name.
	 */
	private static final String ACTION = "com.selrinex.Radio94838.PlaylistManager.action.";
	private static final String BROADCAST = "com.selrinex.Radio94838.PlaylistManager.broadcast.";
	/**
	 * The extras use a shorter prefix than the actions, without the station part.
	 */
	private static final String EXTRA = "com.selrinex.PlaylistManager.extra.";
	/**
	 * Every intent passes this as its FILENAME extra, so LOAD reads it and SAVE and a saving
	 * EXPAND write it.
	 */
	private static final String FILE = "Radio94838_playlist.json";

	/**
	 * Shared by every test in the class; base ends with "/" so the paths below append to it
	 * directly.
	 */
	private static StationHost.StationServer server;
	private static String base;

	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		// "0" lets the server pick a free port; base is the address the server reports.
		server = StationHost.stationServer("0");
		base = server.base + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	// A saved playlist: one entry of each track type, the feed at feedUrl
	private void writeSaved(String fileName, String feedUrl) throws Exception {
		// currentIndex 1 points at the ASSET entry, and the FEED entry's URI is a parameter so
		// tests can point it at a missing feed or at a port that never answers.
		String json = "{\"id\":\"Radio94838/radio_playlist_464585_378700_94838\",\"name\":\"Riverside\","
				+ "\"folder\":\"Radio94838/radio_playlist_464585_378700_94838\",\"loadMode\":\"AUTOMATIC\","
				+ "\"shuffleMode\":\"SHUFFLE\",\"repeatMode\":\"ALL_TRACKS\",\"currentIndex\":1,\"tracks\":["
				+ "{\"uri\":\"" + base + "stream\",\"title\":\"Live\",\"description\":\"On air\",\"type\":\"STREAM\"},"
				+ "{\"uri\":\"jingle.wav\",\"title\":\"Jingle\",\"description\":\"Station jingle\",\"type\":\"ASSET\"},"
				+ "{\"uri\":\"" + base + "files/track2.wav\",\"title\":\"Show\",\"description\":\"A show\",\"type\":\"FILE\"},"
				+ "{\"uri\":\"" + feedUrl + "\",\"title\":\"Podcast\",\"description\":\"Episodes\",\"type\":\"FEED\"}]}";
		// Mode 0 is Context.MODE_PRIVATE; an existing file of that name is overwritten.
		FileOutputStream out = app.openFileOutput(fileName, 0);
		out.write(json.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/**
	 * Reads the file and builds a Playlist from it, used both to set up a current playlist and to
	 * read back what the manager wrote.
	 */
	private Playlist loadSaved(String fileName) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, fileName);
		return loader.getPlaylist(app);
	}

	private Intent intent(String action) {
		// An explicit component, so the intent reaches the manager class whatever the action;
		// every action carries the FILENAME extra.
		return new Intent(ACTION + action, null, app, Radio94838_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	// The EXPAND intent of the screen, with Radio94835's arrays (a stream and a file)
	private Intent expandIntent() {
		// SAVE_AFTER_EXPANDING is why a successful expansion is followed by a PLAYLIST_SAVED
		// broadcast.
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio94835_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio94835_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio94835_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio94835_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void handle(Intent intent) {
		// create() then handleIntent() runs onHandleIntent on the test thread, so every broadcast
		// has been sent when this returns.
		Robolectric.buildIntentService(Radio94838_PlaylistManager.class, intent).create().handleIntent();
	}

	private List<String> broadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			String status = sent.getStringExtra(EXTRA + "STATUS");
			// For example, the action BROADCAST + "PLAYLIST_NOT_LOADED" with STATUS "STALE"
			// becomes "PLAYLIST_NOT_LOADED STALE"; without a STATUS extra only the name is kept.
			names.add(sent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
		return names;
	}

	private List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (AudioItem item : playlist.getTracks()) {
			// Joining the URI and the type lets one list comparison check both.
			uris.add(item.getUri() + " " + item.getType());
		}
		return uris;
	}

	@Test
	public void loadMakesTheSavedPlaylistCurrent() throws Exception {
		writeSaved(FILE, base + "files/feed.xml");
		handle(intent("LOAD"));

		assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
		Playlist loaded = Radio94838_PlaylistManager.getCurrentPlaylist();
		assertEquals(uris(loadSaved(FILE)), uris(loaded));
		// A successful load leaves the manager's status at FRESH.
		assertEquals(PlaylistStatus.FRESH, Radio94838_PlaylistManager.getStatus(app));
	}

	@Test
	public void expandReplacesTheFeedByItsEpisodesAndAddsTheArrays() throws Exception {
		// Written under another name than FILE, so the last check on FILE can only see what the
		// manager saved.
		writeSaved("feed.json", base + "files/feed.xml");
		Playlist feedOnly = loadSaved("feed.json");
		Radio94838_PlaylistManager.setCurrentPlaylist(feedOnly);
		handle(expandIntent());

		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		// The first broadcast carries the id of the playlist that was expanded.
		assertEquals(feedOnly.getId(), shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Radio94838_PlaylistManager.getCurrentPlaylist();
		// The saved STREAM, ASSET and FILE entries keep their places, the FEED entry is replaced
		// by its two episodes (track1, then track2), and the two tracks of the Radio94835 arrays
		// follow at the end.
		assertEquals("[" + base + "stream STREAM, jingle.wav ASSET, " + base + "files/track2.wav FILE, "
				+ base + "files/track1.wav FILE, " + base + "files/track2.wav FILE, "
				+ "http://localhost:8765/stream STREAM, http://localhost:8765/files/track1.wav FILE]",
				uris(expanded).toString());
		// Index 3 is the first episode, which takes its title, description, artist, album and year
		// from the feed.
		AudioItem episode = expanded.getItem(3);
		assertEquals("Episode 1 / The first episode. / Station Staff / Station Podcast / 2012", episode.getTitle() + " / "
				+ episode.getDescription() + " / " + episode.getArtist() + " / " + episode.getAlbum() + " / " + episode.getYear());
		// FILE holds the expanded list, showing the expansion saved it.
		assertEquals(uris(expanded), uris(loadSaved(FILE)));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		// Built from the Radio94835 arrays, not from a file, so the save writes tracks that no
		// earlier load produced.
		Playlist playlist = new Playlist.PlaylistBuilder(app).setFolder("Radio94835/radio_playlist_464585_378700_94835")
				.setResources(app, R.array.Radio94835_track_files, R.array.Radio94835_track_titles,
						R.array.Radio94835_track_descriptions, R.array.Radio94835_track_types)
				.build();
		Radio94838_PlaylistManager.setCurrentPlaylist(playlist);
		handle(intent("SAVE"));

		assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
		Playlist saved = loadSaved(FILE);
		assertEquals(playlist.getTracks(), saved.getTracks());
		// The reloaded playlist keeps both the tracks and the identity isSamePlaylist compares.
		assertEquals(true, saved.isSamePlaylist(playlist));
	}

	@Test
	public void staleOrMissingSavedPlaylistIsNotLoaded() throws Exception {
		// No file exists yet, so this first load reports NOT_FOUND.
		handle(intent("LOAD"));
		writeSaved(FILE, base + "files/feed.xml");
		// Backdating the file by two days (2 × 86400000 ms) makes the default age limit reject it
		// as STALE.
		new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		handle(intent("LOAD"));
		// with no age limit the same file loads
		handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED]",
				broadcasts().toString());
	}

	@Test
	public void unreadableSavedPlaylistIsAnErrorLoading() throws Exception {
		FileOutputStream out = app.openFileOutput(FILE, 0);
		// A truncated JSON document is reported as ERROR_LOADING, not as NOT_FOUND, since the file
		// is there.
		out.write("{\"tracks\":".getBytes(StandardCharsets.UTF_8));
		out.close();
		handle(intent("LOAD"));

		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts().toString());
	}

	@Test
	public void cancelWhileTheFeedIsReadDropsTheExpansion() throws Exception {
		// A loopback socket with a backlog of one that accepts the manager's feed request and
		// never writes, so the feed read blocks until CANCEL.
		final ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		writeSaved("feed.json", "http://localhost:" + stalled.getLocalPort() + "/feed.xml");
		Playlist current = loadSaved("feed.json");
		Radio94838_PlaylistManager.setCurrentPlaylist(current);
		// create().get() instead of handleIntent, so onHandleIntent can be called directly on this
		// thread while the other thread calls onStartCommand.
		final Radio94838_PlaylistManager manager =
				Robolectric.buildIntentService(Radio94838_PlaylistManager.class, expandIntent()).create().get();
		// The feed's server takes the request and never answers; meanwhile the screen sends CANCEL.
		Thread canceller = new Thread() {
			public void run() {
				try {
					// accept() returns once the manager has connected, so CANCEL is sent only
					// while the feed read is under way.
					Socket request = stalled.accept();
					try {
						// Start id 2 makes CANCEL a second start of the same service instance.
						manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
					} finally {
						// closed first, so the connection's retry is refused
						stalled.close();
						request.close();
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		canceller.start();
		manager.onHandleIntent(expandIntent());
		// Waiting for the thread ensures both sockets are closed before the checks.
		canceller.join();

		// Only the cancellation error is broadcast, and the current playlist is still the same
		// object, so nothing of the expansion was kept.
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
		assertSame(current, Radio94838_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void feedTheServerRefusesIsAnErrorExpanding() throws Exception {
		// The server refuses missing.xml, so the feed read fails outright.
		writeSaved("feed.json", base + "files/missing.xml");
		Playlist current = loadSaved("feed.json");
		Radio94838_PlaylistManager.setCurrentPlaylist(current);
		handle(expandIntent());

		assertEquals("[ERROR ERROR_EXPANDING]", broadcasts().toString());
		assertSame(current, Radio94838_PlaylistManager.getCurrentPlaylist());
		// No file is written even though SAVE_AFTER_EXPANDING is set, since the failed expansion
		// never reaches the save.
		assertEquals(false, new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void savedJsonKeepsEachTrackTypeAndTheModes() throws Exception {
		writeSaved("feed.json", base + "files/feed.xml");
		Playlist playlist = loadSaved("feed.json");
		// A loader built from a playlist saves it; loading the copy back is a full round trip
		// through JSON.
		new Playlist.PlaylistLoader(playlist).save(app, "copy.json");
		Playlist copy = loadSaved("copy.json");

		assertEquals(playlist.getTracks(), copy.getTracks());
		assertEquals("STREAM ASSET FILE FEED", copy.getItem(0).getType() + " " + copy.getItem(1).getType() + " "
				+ copy.getItem(2).getType() + " " + copy.getItem(3).getType());
		// Name, current index, shuffle and repeat modes survive the round trip along with the
		// tracks.
		assertEquals("Riverside 1 SHUFFLE ALL_TRACKS", copy.getName() + " " + copy.getCurrentIndex() + " "
				+ copy.getShuffleMode() + " " + copy.getRepeatMode());
	}
}
