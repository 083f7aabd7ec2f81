/*
 * Drives AudioCacheService through whole requests. Each test calls onStartCommand itself, takes
 * the services the cache service started from the Robolectric shadow, and runs each one's
 * onHandleIntent on a fresh instance. It then waits for the answering broadcast by idling the main
 * looper. A local server started once for the class serves a WAV file, an HTML page and an endless
 * stream, and a receiver registered before each test collects the broadcasts the assertions
 * search.
 */
package com.selrinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the cache service against the station server stand-in. The services the cache service
 * starts are handed their intents as the system would, parcelled, and run here in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Shared by all tests: the server process, the folder it serves, and its base URL with a
	 * trailing slash.
	 */
	private static StationHost.StationServer server;
	private static File folder;
	private static String base;

	private Application app;
	/**
	 * Filled by the receiver; JUnit makes a new list for each test.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@BeforeClass
	public static void startServer() throws Exception {
		// The folder holds a copy of track1.wav and an HTML page, so the tests can check a
		// byte-for-byte copy and a refused non-audio answer.
		folder = Files.createTempDirectory("cache-test").toFile();
		Files.copy(new File("stubs/files/track1.wav").toPath(), new File(folder, "track1.wav").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(folder, "page.html").toPath(), "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8));
		server = StationHost.stationServer("0", folder.getPath());
		base = server.base + "/";
	}

	@AfterClass
	public static void stopServer() {
		// Stops the server process before deleting the files it serves.
		server.process.destroy();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Every cache service answer plus the downloader's progress broadcast; the default
		// category is listed so that broadcasts carrying it still match.
		for (String action : new String[] { AudioCacheService.ACTION_BROADCAST_DOWNLOADED,
				AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE, AudioCacheService.ACTION_BROADCAST_CACHE_STATUS_CHANGE,
				AudioCacheService.ACTION_BROADCAST_SAVED, AudioCacheService.ACTION_BROADCAST_LOADED,
				AudioCacheService.ACTION_BROADCAST_DELETED, AudioCacheService.ACTION_BROADCAST_ERROR,
				"com.selrinex.FileDownloader.broadcast.PROGRESS" }) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Test
	public void downloadSavesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "files/track1.wav";

		// The last argument is the start id, and each command gets a new one, as the system would
		// give.
		cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
		// The cache service only starts FileDownloader; run performs the download on a new
		// instance, here on the test thread.
		run(FileDownloader.class, started(FileDownloader.class));
		Intent downloaded = await(AudioCacheService.ACTION_BROADCAST_DOWNLOADED);
		File file = new File(downloaded.getStringExtra(AudioCacheService.TO_PATH));
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.FROM_URI));
		// The cached file must equal the served file byte for byte and lie under the app's private
		// files folder.
		assertArrayEquals(Files.readAllBytes(new File(folder, "track1.wav").toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
		assertTrue(cache.getItem(uri).isComplete());

		// A second request for a complete item is answered at once and starts no service.
		cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 2);
		await(AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE);
		assertNull(shadowOf(app).getNextStartedService());

		cache.onStartCommand(command(AudioCacheService.ACTION_DELETE, uri), 0, 3);
		await(AudioCacheService.ACTION_BROADCAST_DELETED);
		assertFalse(file.exists());
		assertFalse(cache.isSaved(uri));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceStoppedStillRemovesTheFile() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "files/track1.wav";
		cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
		run(FileDownloader.class, started(FileDownloader.class));
		File file = new File(await(AudioCacheService.ACTION_BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.TO_PATH));

		cache.onStartCommand(command(AudioCacheService.ACTION_DELETE, uri), 0, 2);
		// Destroying the service right after the delete request checks that the deletion is not
		// tied to the service's lifetime: the DELETED broadcast and the removal still come.
		cache.onDestroy();
		await(AudioCacheService.ACTION_BROADCAST_DELETED);
		assertFalse(file.exists());
	}

	@Test
	public void saveThenLoadBringsTheSameEntriesBack() throws Exception {
		AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "files/track1.wav";
		// The entry is set up by hand, with the file name the service would create, so saving
		// needs no download.
		first.setFileName(uri, first.createFileName(uri));
		first.setSaved(uri, true);
		first.setState(uri, CacheItem.CacheState.DOWNLOADED);
		first.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE, null)
				.putExtra(AudioCacheService.FILENAME, "Test_cache.dat"), 0, 1);
		run(AudioCacheSaver.class, started(AudioCacheSaver.class));
		await(AudioCacheService.ACTION_BROADCAST_SAVED);

		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.onStartCommand(command(AudioCacheService.ACTION_LOAD_CACHE, null)
				.putExtra(AudioCacheService.FILENAME, "Test_cache.dat"), 0, 1);
		run(AudioCacheLoader.class, started(AudioCacheLoader.class));
		await(AudioCacheService.ACTION_BROADCAST_LOADED);
		assertTrue(second.isSaved(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getState(uri));
		// Equal paths show that the file name survived the round trip, not just the flags.
		assertEquals(first.getFilePath(uri), second.getFilePath(uri));
	}

	@Test
	public void anHtmlAnswerIsRefusedWithError() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "files/page.html";

		cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
		run(FileDownloader.class, started(FileDownloader.class));
		await(AudioCacheService.ACTION_BROADCAST_ERROR);
		assertEquals(CacheItem.CacheState.ERROR, cache.getState(uri));
		assertFalse(cache.isSaved(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void aCancelStopsTheRunningDownload() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// This path is the endless live stream.
		String uri = base + "stream";

		cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
		// The intent is parcelled like a real delivery and handled on its own thread, since
		// onHandleIntent blocks until the download ends.
		final Intent download = delivered(started(FileDownloader.class));
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		// The live stream never ends, so only the cancel can end this download.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				downloader.get().onHandleIntent(download);
			}
		});
		worker.start();
		// Progress comes once the downloader's task runs, after the DOWNLOADING state is set.
		await("com.selrinex.FileDownloader.broadcast.PROGRESS");
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(uri));

		// Cancelling starts FileDownloader again; that intent goes to the running instance's
		// onStartCommand, the way a second start reaches a service still busy in onHandleIntent.
		cache.cancelDownload(uri);
		downloader.get().onStartCommand(delivered(started(FileDownloader.class)), 0, 2);
		// Waits up to 20 s for the worker to leave onHandleIntent; a worker still running fails
		// the next assertion.
		worker.join(20000);
		assertFalse(worker.isAlive());
		Intent cancelled = await(AudioCacheService.ACTION_BROADCAST_CACHE_STATUS_CHANGE, "CANCELLED");
		assertEquals(uri, cancelled.getStringExtra(AudioCacheService.FILE));
		// Idled once more so that any work the broadcast queued on the main looper has run before
		// the state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
		assertNull(find(AudioCacheService.ACTION_BROADCAST_DOWNLOADED, null));
		assertNull(find(AudioCacheService.ACTION_BROADCAST_ERROR, null));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		downloader.destroy();
	}

	@Test
	public void aSwitchOfCacheFileWaitsForTheRunningSave() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.requestItem("One_cache.dat");
		run(AudioCacheLoader.class, started(AudioCacheLoader.class));
		await(AudioCacheService.ACTION_BROADCAST_LOADED);

		cache.requestItem("Two_cache.dat");
		// Switching files must first save the current one and start nothing else until that save
		// ends.
		Intent save = started(AudioCacheSaver.class);
		assertEquals("One_cache.dat", save.getStringExtra(AudioCacheService.FILENAME));
		assertNull(shadowOf(app).getNextStartedService());

		run(AudioCacheSaver.class, save);
		await(AudioCacheService.ACTION_BROADCAST_SAVED);
		// Only after SAVED does the loader for the new file start.
		assertEquals("Two_cache.dat", started(AudioCacheLoader.class).getStringExtra(AudioCacheService.FILENAME));
	}

	private static Intent command(String action, String uri) {
		return new Intent(action).putExtra(AudioCacheService.FROM_URI, uri);
	}

	/** The next service started, which must be of the class given */
	private Intent started(Class<?> service) {
		// Started services come out in the order they were started, and each call takes the next
		// one.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The intent as a service in the app receives it, through a parcel */
	private static Intent delivered(Intent intent) {
		// Going through a parcel gives the service a copy with its extras marshalled, so anything
		// that does not survive parcelling fails here too.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The class loader taken from AudioCacheMap lets app classes in the extras be found when
		// they are read.
		copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		return copy;
	}

	/** Handles the intent on a new instance of the service, as its worker thread would */
	private static <T extends IntentService> void run(Class<T> service, Intent intent) {
		// create runs onCreate first. onHandleIntent is protected, so it is called through the
		// concrete class, and any class other than the first two is taken as AudioCacheLoader.
		T instance = Robolectric.buildService(service).create().get();
		if (instance instanceof FileDownloader) {
			((FileDownloader) instance).onHandleIntent(delivered(intent));
		} else if (instance instanceof AudioCacheSaver) {
			((AudioCacheSaver) instance).onHandleIntent(delivered(intent));
		} else {
			((AudioCacheLoader) instance).onHandleIntent(delivered(intent));
		}
	}

	private Intent find(String action, String status) {
		// Iterates over a copy so additions to the list cannot disturb the loop; it returns the
		// first match, and a null status matches any.
		for (Intent intent : new ArrayList<Intent>(broadcasts)) {
			if (action.equals(intent.getAction())
					&& (status == null || status.equals(intent.getStringExtra(AudioCacheService.STATUS)))) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action) throws Exception {
		return await(action, null);
	}

	/** Runs the main looper until the broadcast arrives */
	private Intent await(final String action, final String status) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(action, status) != null;
			}
		});
		return find(action, status);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Tries at most 1000 rounds with a 20 ms sleep each, about 20 s, idling the main looper
		// every round so posted broadcasts are delivered; after that the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
