/*
 * Robolectric tests for three pieces of the app: MetadataTask reading a station's status page,
 * AssetInfoTask reading tags through an AssetFileDescriptor, and SetRingtoneService storing a
 * downloaded file as a sound or refusing a live stream. The asynchronous tasks are driven the same
 * way each time: execute, wait on get for the background work, then idle the main looper so the
 * listener callback that the task posted actually runs. One station server is started for the
 * whole class, and the ringtone tests download from URLs built on its base address.
 */
package com.selrinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Shared by every test and set once in startStationServer; base is the prefix that /files/
	 * paths are appended to.
	 */
	private static StationHost.StationServer station;
	private static String base;

	@BeforeClass
	public static void startStationServer() throws Exception {
		station = StationHost.stationServer("0");
		base = station.base;
	}

	@AfterClass
	public static void stopStationServer() {
		station.process.destroy();
	}

	/** Runs the task as a screen does, and returns what its listener got on the main thread. */
	private static Object[] run(TrackInfoTask<String, ?> task, Object[] got, String uri) throws Exception {
		// Order matters: got[0] must still be null right after execute, so the listener is never
		// called synchronously; get waits up to 20 s for the background work, and only the idle
		// afterwards delivers the posted callback into got.
		task.execute(uri);
		assertNull("listener called before execute returned", got[0]);
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	/**
	 * Returns null when the listener was never called, because got[0] keeps its initial null.
	 */
	private static ShoutcastInfo metadata(String streamUri) throws Exception {
		final Object[] got = new Object[1];
		return (ShoutcastInfo) run(new MetadataTask(new MetadataTask.MetadataListener() {
			@Override
			public void onMetadata(ShoutcastInfo info) {
				got[0] = info;
			}
		}), got, streamUri)[0];
	}

	@Test
	public void pageThatIsNotAStatusPageGivesTheEmptyInfo() throws Exception {
		// Port 0 lets the system pick a free port; every path answers with a plain HTML page
		// instead of a status line, and assertSame demands the very ShoutcastInfo.empty()
		// instance, not just an equal object.
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>Welcome, listener</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		try {
			assertSame(ShoutcastInfo.empty(), metadata("http://localhost:" + other.getAddress().getPort() + "/stream"));
		} finally {
			// Stopped in finally so the port is released even when the assertion fails.
			other.stop(0);
		}
	}

	private static TrackInfo assetInfo(AssetFileDescriptor fd) throws Exception {
		// Starts as a String rather than null, so if the listener is never called the cast at the
		// end throws instead of passing as a null result; this keeps assertNull on the unreadable
		// asset meaningful.
		final Object[] got = { "not called" };
		new AssetInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				got[0] = info;
			}
		}).execute(fd).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// The task must close the descriptor it was given, whichever way reading ended.
		assertFalse("descriptor left open", fd.getFileDescriptor().valid());
		return (TrackInfo) got[0];
	}

	private static AssetFileDescriptor assetDescriptor() throws Exception {
		// Each call copies the file to its own temporary file, so the tagged and the unreadable
		// descriptor are distinct sources for the shadow retriever.
		File copy = File.createTempFile("track", ".wav");
		copy.deleteOnExit();
		Files.copy(new File("stubs/files/track1.wav").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY), 0, copy.length());
	}

	@Test
	public void assetTagsAreReadFromItsDescriptorWhichTheTaskCloses() throws Exception {
		AssetFileDescriptor tagged = assetDescriptor();
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
		// Registered before the task runs, against a source built from the same descriptor, offset
		// and length that the task is handed.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Stand-in");
		assertEquals("Station Stand-in", assetInfo(tagged).getArtist());

		AssetFileDescriptor unreadable = assetDescriptor();
		ShadowMediaMetadataRetriever.addException(
		        DataSource.toDataSource(unreadable.getFileDescriptor(), 0, unreadable.getLength()),
		        new IllegalArgumentException("not a media file"));
		// A retriever that throws must make the task report null to its listener rather than
		// propagate the exception.
		assertNull(assetInfo(unreadable));
	}

	/** The service with the request a screen sends, for a track and a sound type. */
	private static SetRingtoneService ringtoneService(Intent request, AudioItem item, int type) {
		request.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
		request.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", "");
		request.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
		// Only onCreate runs here; the tests then call onHandleIntent themselves on the test
		// thread, so the whole job finishes before they assert.
		return Robolectric.buildService(SetRingtoneService.class, request).create().get();
	}

	private static String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The most recent broadcast wins; with none sent, get(-1) throws.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void ringtoneServiceSetsADownloadedFileAsTheAlarm() throws Exception {
		Intent request = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		SetRingtoneService service = ringtoneService(request,
		        new AudioItem(base + "/files/track2.wav", "Tone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

		service.onHandleIntent(request);

		assertEquals("com.selrinex.SetRingtoneService.RINGTONE_SET", lastBroadcast());
		// The alarm setting must name a content URI whose stored bytes equal the downloaded file
		// exactly.
		Uri alarm = Uri.parse(Settings.System.getString(service.getContentResolver(), Settings.System.ALARM_ALERT));
		InputStream in = service.getContentResolver().openInputStream(alarm);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			stored.write(b);
		}
		in.close();
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/track2.wav").toPath()), stored.toByteArray());
		// TYPE_ALARM must insert a media row flagged as alarm and not as ringtone.
		ShadowContentResolver.InsertStatement entry = shadowOf(service.getContentResolver()).getInsertStatements().get(0);
		assertEquals(Boolean.TRUE, entry.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(Boolean.FALSE, entry.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	@Test
	public void ringtoneServiceRefusesALiveStream() {
		Intent request = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		// Refused for its type before anything is fetched (a stream's URL would never end a download)
		SetRingtoneService service = ringtoneService(request,
		        new AudioItem(base + "/files/track1.wav", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_RINGTONE);

		service.onHandleIntent(request);

		assertEquals("com.selrinex.SetRingtoneService.ERROR", lastBroadcast());
		// Refusal leaves the ringtone setting unset and inserts no media row.
		assertNull(Settings.System.getString(service.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(0, shadowOf(service.getContentResolver()).getInsertStatements().size());
	}
}
