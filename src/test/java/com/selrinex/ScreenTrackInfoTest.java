/*
 * Opens the track-info dialog for four kinds of rows and checks which text views it fills and
 * which it hides. Before each test a four-row playlist whose URLs use the server's real port is
 * saved, so the Radio97440 screen opens with those rows instead of its arrays. trackInfo selects a
 * row, opens its context menu, clicks the track-info item and idles the main looper so the fetch
 * result reaches the screen; shown then reads one view of dialog 2. The last test holds the fetch
 * back instead, to check that cancelling its progress dialog drops the result.
 */
package com.selrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The track-info dialog of a station screen, opened from a row's context menu. The station arrays
 * point at port 8765; here the station server runs on a free port, and the screen (an even one,
 * which loads its saved playlist through its manager) is handed a saved playlist whose URLs use
 * that port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoTest {
	private static StationHost.StationServer station;
	private static String base;
	private Activity screen;

	@BeforeClass
	public static void startStationServer() throws Exception {
		// "0" picks a free port; base has no trailing slash, so paths below add "/".
		station = StationHost.stationServer("0");
		base = station.base;
	}

	@AfterClass
	public static void stopStationServer() {
		station.process.destroy();
	}

	/**
	 * Binds port 0, reads the port chosen and closes the socket, so nothing listens there
	 * afterwards; this gives the row whose server is down.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Rows: a live stream, a live stream whose server is down, a remote file, an asset that is not there. */
	@Before
	public void openStationWithSavedPlaylist() throws Exception {
		// The track types are given in lower case; the row order is the one trackInfo's index
		// refers to.
		Playlist saved = new Playlist.PlaylistBuilder("Radio97440", "Meadowlark").addTracks(
				new String[] { base + "/stream", "http://localhost:" + freePort() + "/stream", base + "/files/track1.wav", "missing.wav" },
				new String[] { "Test Live", "Silent Live", "Tone", "Missing jingle" },
				new String[] { "The live broadcast", "A stream whose server is down", "A tone file", "A jingle not in the assets" },
				new String[] { "stream", "stream", "file", "asset" }).build();
		new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio97440_playlist.json");
		screen = new StationHost(180000).open("Radio97440");
		// The fetch runs within execute; its result reaches the screen when the main looper runs
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Picks "Track info" from the context menu of the row. */
	private void trackInfo(int row) {
		ListView list = ((ListActivity) screen).getListView();
		// Selecting the row and idling lets the list lay it out before its view is fetched;
		// getChildAt counts only visible children, hence the subtraction of the first visible
		// position.
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition())));
		// The context menu is shown as an AlertDialog whose list holds MenuItems; the loop clicks
		// the one titled with the track-info string.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
				menu.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a view of the track-info dialog, or null while it is hidden. */
	private String shown(int id) {
		// Fails the test if dialog 2 was never created or is not showing.
		Dialog info = shadowOf(screen).getDialogById(2);
		assertNotNull("no track-info dialog", info);
		assertTrue(info.isShowing());
		TextView view = (TextView) info.findViewById(id);
		// Hidden views give null, so a test can tell "not shown" from an empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStationShowsTheStatusPageFiguresAndSongTitle() throws Exception {
		// Two listeners on one address: two current, one unique
		InputStream first = new URL(base + "/stream").openStream();
		InputStream second = new URL(base + "/stream").openStream();
		try {
			first.read();
			second.read();
			trackInfo(0);
		} finally {
			first.close();
			second.close();
		}
		// The title view holds the track title, a blank line and the song title the server
		// reports.
		assertEquals("Test Live\n\nTone A440", shown(R.id.title_text));
		assertEquals("Online\nListeners: 2 (1 unique)\nPeak listeners: 2\nMax listeners: 32\nBitrate: 128 kbps",
				shown(R.id.shoutcast_text));
		assertEquals("The live broadcast", shown(R.id.description_text));
		assertNull(shown(R.id.artist_text));
	}

	@Test
	public void unreadableStatusPageShowsTheTitleAlone() {
		// Nothing listens on the free port, so the status fetch fails and only the playlist's
		// texts are shown.
		trackInfo(1);
		assertEquals("Silent Live", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		assertEquals("A stream whose server is down", shown(R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTags() {
		String uri = base + "/files/track1.wav";
		// The retriever's shadow returns these tags only for this URI.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Stand-in");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		trackInfo(2);
		assertEquals("Tone", shown(R.id.title_text));
		assertEquals("Station Stand-in", shown(R.id.artist_text));
		assertEquals("Test Tones", shown(R.id.album_text));
		assertEquals("2024", shown(R.id.year_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription() {
		// missing.wav is not among the assets, so no tags can be read and only the playlist's
		// title and description appear.
		trackInfo(3);
		assertEquals("Missing jingle", shown(R.id.title_text));
		assertEquals("A jingle not in the assets", shown(R.id.description_text));
		assertNull(shown(R.id.artist_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void cancelledFetchShowsNoDialog() {
		// The fetch waits until the progress dialog is cancelled
		List<Runnable> held = new ArrayList<Runnable>();
		// held collects the fetch instead of running it, so the progress dialog (id 3) stays up
		// until cancel.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(0);
		Dialog progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress.isShowing());
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Running the held fetch after the cancel shows its result is dropped: dialog 2 was never
		// created.
		for (Runnable fetch : held) {
			fetch.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertNull(shadowOf(screen).getDialogById(2));
	}
}
