package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a task that is already running.
 * Each outcome is stored in status and persisted before the matching broadcast goes out.
 */
public class Radio97422_PlaylistManager extends IntentService {

	//  ACTIONS

	public static final String ACTION_LOAD = "com.selrinex.Radio97422.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.selrinex.Radio97422.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.selrinex.Radio97422.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selrinex.Radio97422.PlaylistManager.action.CANCEL";

	//  BROADCAST ACTIONS

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Receivers tell the outcome by action alone. NOT_LOADED and ERROR also carry the STATUS extra
	 * with the reason.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.selrinex.Radio97422.PlaylistManager.broadcast.ERROR";

	//  TASK STATUS
	/*
	PlaylistStatus.UNKNOWN
	PlaylistStatus.FRESH
	PlaylistStatus.LOADING
	PlaylistStatus.STALE
	PlaylistStatus.CANCELLED_LOADING
	PlaylistStatus.NOT_FOUND
	PlaylistStatus.ERROR_LOADING
	PlaylistStatus.EXPANDING
	PlaylistStatus.EXPANDED
	PlaylistStatus.CANCELLED_EXPANDING
	PlaylistStatus.ERROR_EXPANDING
	PlaylistStatus.SAVING
	PlaylistStatus.SAVED
	PlaylistStatus.ERROR_SAVING

	Also see helper methods below:
	getStatus(...)
	isExpanding(...)
	isLoadingOrExpanding(...)
	isSavingOrExpanding(...)
	*/

	//  PROCESSES

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance and other classes can read it through
	 * getCurrentPlaylist. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * One field serves both load and save, and savePlaylist overwrites it. CANCEL and onDestroy
	 * act on whichever loader was built last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile. Once
	 * set, it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist __playlist) {
		currentPlaylist = __playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//  CONSTRUCTORS

	public Radio97422_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio97422_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the save loader, so it is left alone here. Only a load in
		// progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent __intent, int __flags, int __startId) {
		if (__intent != null) {
			final String __action = __intent.getAction();
			// This runs before the intent is queued, so a CANCEL can flag the loader and expander
			// while onHandleIntent is still busy with an earlier intent. The intent is still
			// passed on below and reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(__action)) {
				cancelled = true;
				if ((status != PlaylistStatus.SAVING) && (loader != null)) {
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(__intent, __flags, __startId);
	}

	@Override
	protected void onHandleIntent(Intent __intent) {
		if (__intent != null) {
			final String __action = __intent.getAction();
			if (ACTION_LOAD.equals(__action)) {
				//  START MARKER
				setStatus(PlaylistStatus.LOADING);
				//  G E T   P R O P E R T I E S
				final String __filename = __intent.getStringExtra(Radio97422_PlaylistManager.extra.FILENAME);
				// The default is 24 hours (86,400,000 ms). A value of 0 or less turns the age
				// check in loadPlaylist off.
				final long __maxAgeMillisecs = __intent.getLongExtra(Radio97422_PlaylistManager.extra.MAX_AGE_MILLISECS, 86400000L);
				//  V A L I D A T E   P A R A M S
				if ((__filename == null) || "".equals(__filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcastError copies status into the STATUS extra, so setStatus has to come
					// first.
					broadcastError(__filename, null);
					return;
				}
				//  P E R F O R M   A C T I O N
				final Playlist __playlist = loadPlaylist(__filename, __maxAgeMillisecs);
				//  CHECK IF CANCELLED
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())
				) {
					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(__filename, null);
					return;
				}
				//  TRAP FOR NULL VALUES
				else if (__playlist == null) {
					// A null playlist means not found, stale, failed, timed out or cancelled, and
					// the STATUS extra tells which. A timeout inside the loader sets ERROR_LOADING,
					// and a cancel is caught by the check above.
					final Intent __intentPlaylistNotLoaded = new Intent();
					__intentPlaylistNotLoaded.setAction(Radio97422_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					__intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					__intentPlaylistNotLoaded.putExtra(Radio97422_PlaylistManager.extra.STATUS, status.name());
					__intentPlaylistNotLoaded.putExtra(Radio97422_PlaylistManager.extra.FILENAME, __filename);
					sendBroadcast(__intentPlaylistNotLoaded);
					return;
				}
				//  SETUP BROADCAST OF SUCCESS
				if (__playlist != null) {
					final Intent __intentPlaylistLoaded = new Intent();
					__intentPlaylistLoaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					__intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					setCurrentPlaylist(__playlist);
					__intentPlaylistLoaded.putExtra(Radio97422_PlaylistManager.extra.FILENAME, __filename);
					sendBroadcast(__intentPlaylistLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(__action)) {
				//  START MARKER
				setStatus(PlaylistStatus.EXPANDING);
				//  G E T   P L A Y L I S T
				final Playlist __currentPlaylist = getCurrentPlaylist();
				//  TRAP FOR NULL VALUES
				if (__currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Read once, so the error broadcasts below still carry the id.
				final String __playlistId = __currentPlaylist.getId();
				//  G E T   P R O P E R T I E S
				final int __filesResId = __intent.getIntExtra(Radio97422_PlaylistManager.extra.FILES_RES_ID, 0);
				final int __titlesResId = __intent.getIntExtra(Radio97422_PlaylistManager.extra.TITLES_RES_ID, 0);
				final int __descriptionsResId = __intent.getIntExtra(Radio97422_PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
				final int __trackTypesResId = __intent.getIntExtra(Radio97422_PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
				final String __filename = __intent.getStringExtra(Radio97422_PlaylistManager.extra.FILENAME);
				//  G E T   O P T I O N A L   P A R A M S
				boolean __shouldSavePlaylistAfterExpanding = false;
				// A null FILENAME passes this test too. savePlaylist then rejects the null name
				// and broadcasts ERROR_SAVING.
				if (!"".equals(__filename)) {
					 __shouldSavePlaylistAfterExpanding = __intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
				}

				//  P E R F O R M   A C T I O N

				Playlist __playlistExpanded = null;
				//  CHECK IF CANCELLED
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, __currentPlaylist.getId());
					return;
				}
				//  C R E A T E
				else {
					final Resources __resources = this.getResources();
					if (__resources != null) {
						//  CREATE EXPANDER
						expander = new Playlist.PlaylistBuilder(__currentPlaylist.getId(), __currentPlaylist.getName());
						//  CHECK
						if (expander != null) {
							//  GET REFERENCE DATA
							final String[] __files = __resources.getStringArray(__filesResId);
							final String[] __titles = __resources.getStringArray(__titlesResId);
							final String[] __descriptions = __resources.getStringArray(__descriptionsResId);
							final String[] __trackTypes = __resources.getStringArray(__trackTypesResId);
							//  EXPAND
							__playlistExpanded = expander.setDescription(__currentPlaylist.getDescription()).setTracks(__currentPlaylist.getTracks()).addTracks(__files, __titles, __descriptions, __trackTypes).build();
						}
					}
				}
				//  CHECK IF CANCELLED
				if ((expander != null) && expander.isCancelled()) {
					// CANCEL can mark the expander from the main thread while build runs. This is
					// tested before the null check, so a cancelled build reports
					// CANCELLED_EXPANDING.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, __playlistId);
				}
				//  CHECK IF FAILED
				else if (__playlistExpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, __playlistId);
				}
				//  S E T   S T A T U S
				else {
					setStatus(PlaylistStatus.EXPANDED);
					//  BROADCAST MESSAGE
					if (__playlistExpanded != null) {
						final Intent __intentPlaylistExpanded = new Intent();
						__intentPlaylistExpanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						__intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// As on the load path, the playlist is published before receivers hear of
						// it.
						setCurrentPlaylist(__playlistExpanded);
						__intentPlaylistExpanded.putExtra(extra.PLAYLIST_ID, __playlistExpanded.getId());
						sendBroadcast(__intentPlaylistExpanded);
					}
					//  SAVE PLAYLIST
					if (__shouldSavePlaylistAfterExpanding) {
						 // Only reached after EXPANDED has been set and broadcast. A save failure
						 // is reported separately as ERROR_SAVING.
						 savePlaylist(__playlistExpanded, __filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(__action)) {
				//  START MARKER
				setStatus(PlaylistStatus.SAVING);
				//  G E T   P R O P E R T Y
				final String __filename = __intent.getStringExtra(Radio97422_PlaylistManager.extra.FILENAME);
				//  P E R F O R M   A C T I O N
				savePlaylist(getCurrentPlaylist(), __filename);
			}
			else if (ACTION_CANCEL.equals(__action)) {
				//  NOOP (handled in onStartCommand)
			}
		}
	}

	//  HELPER METHODS

	private Playlist loadPlaylist(String __filename, long __maxAgeMilliseconds) {
		Playlist __playlist = null;
		//  CREATE LOADER
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so time spent loading does not count toward
				// the age.
				final long __currentDatetime = System.currentTimeMillis();
				//  LOAD
				loader.load(this, __filename);
				//  CHECK IF CANCELLED
				if (loader.isCancelled()) {
					// Cancel returns null without changing status.
					return __playlist;
				}
				//  CHECK IF TIMED OUT
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return __playlist;
				}
				//  CHECK IF LOADED STALE DATA
				final long __ageMillisecs = __currentDatetime - loader.timestamp;
				// Example: now 10,000 ms and loader timestamp 4,000 ms give an age of 6,000. With
				// a max age of 5,000, that is stale. A timestamp later than now gives a negative
				// age, which is also treated as stale.
				if (
				(__maxAgeMilliseconds > 0L) &&
				((__ageMillisecs < 0) || (__ageMillisecs > __maxAgeMilliseconds))
				) {
					setStatus(PlaylistStatus.STALE);
					return __playlist;
				}
				//  GET PLAYLIST
				__playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException __e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException __e) {
				__e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return __playlist;
	}

	private void savePlaylist(Playlist __currentPlaylist, String __filename) {
		if (__currentPlaylist != null) {
			if ((__filename != null) && !"".equals(__filename)) {
				// When called from EXPAND, status is EXPANDED, so SAVING is set here as well.
				// onDestroy reads it to leave this loader running.
				setStatus(PlaylistStatus.SAVING);
				//  CREATE LOADER (SAVE EXISTING PLAYLIST)
				loader = new Playlist.PlaylistLoader(__currentPlaylist);
				if (loader == null) {
					return;
				}
				//  SAVE
				try {
					loader.save(this, __filename);
					setStatus(PlaylistStatus.SAVED);
					//  BROADCAST EVENT
					final Intent __intentPlaylistSaved = new Intent();
					__intentPlaylistSaved.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					__intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					__intentPlaylistSaved.putExtra(Radio97422_PlaylistManager.extra.FILENAME, __filename);
					sendBroadcast(__intentPlaylistSaved);
					//  SUCCESS
					return;
				}
				catch (IOException __e) {
					__e.printStackTrace();
				}
			}
		}
		//  ERROR
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or a failed save. The filename is
		// added only when non-null.
		broadcastError(__filename, null);
	}

	/**
	 * Kept both in the field for this instance and in a preferences file named after this class.
	 * That lets other components read it through getStatus without a reference to the service.
	 */
	private void setStatus(PlaylistStatus __status) {
		//  S E T   S T A T U S
		status = __status;
		//  P E R S I S T   S T A T U S
		final SharedPreferences __preferences =
				getSharedPreferences(
					"com.selrinex.Radio97422.PlaylistManager",
					Context.MODE_PRIVATE);
		if (__preferences != null) {
			final SharedPreferences.Editor __editor = __preferences.edit();
			if (__editor != null) {
				__editor.putString(
						"STATUS",
						__status.name());
				//  SAVE NOW (read by the status checks below)
				__editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for a stored name that matches no PlaylistStatus constant, so renaming a constant breaks
	 * values already saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper __context) {
		PlaylistStatus __status = PlaylistStatus.UNKNOWN;
		//  G E T   S T A T U S
		final SharedPreferences __preferences =
				__context.getSharedPreferences(
					"com.selrinex.Radio97422.PlaylistManager",
					Context.MODE_PRIVATE);
		if (__preferences != null) {
			//  VALIDATE
			if (__preferences.contains("STATUS")) {
				final String __statusName = __preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				__status = PlaylistStatus.valueOf(__statusName);
			}
		}
		return __status;
	}

	static boolean isExpanding(ContextWrapper __context) {
		final PlaylistStatus __playlistManagerStatus = getStatus(__context);
		return (__playlistManagerStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted value, so it can be called from any ContextWrapper, not only this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper __context) {
		final PlaylistStatus __playlistManagerStatus = getStatus(__context);
		return (
				(__playlistManagerStatus == PlaylistStatus.LOADING)
				||
				(__playlistManagerStatus == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper __context) {
		final PlaylistStatus __playlistManagerStatus = getStatus(__context);
		return (
				(__playlistManagerStatus == PlaylistStatus.SAVING)
				||
				(__playlistManagerStatus == PlaylistStatus.EXPANDING)
		);
	}

	/**
	 * Always carries status.name(), so callers set status first. The filename and playlist id are
	 * optional and left out when null.
	 */
	private void broadcastError(String __filename, String __playlistId) {
		final Intent __intentError = new Intent();
		__intentError.setAction(Radio97422_PlaylistManager.BROADCAST_ACTION_ERROR);
		__intentError.addCategory(Intent.CATEGORY_DEFAULT);
		__intentError.putExtra(Radio97422_PlaylistManager.extra.STATUS, status.name());
		if (__filename != null) {
			__intentError.putExtra(Radio97422_PlaylistManager.extra.FILENAME, __filename);
		}
		if (__playlistId != null) {
			__intentError.putExtra(extra.PLAYLIST_ID, __playlistId);
		}
		sendBroadcast(__intentError);
	}

	//  INNER TYPES

	public static class extra {

		/**
		 * Expects a boolean value - OPTIONAL. If this value is true then the expanded playlist will
		 * be saved to the filename specified with the FILENAME extra setting when finished.
		 */
		public static final String SAVE_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/**
		 * Expects a String value.
		 */
		public static final String STATUS = "com.selrinex.PlaylistManager.extra.STATUS";

		/**
		 * Expects a String value for the playlist ID.
		 */
		public static final String PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";

		/**
		 * Expects a String value of the local filename for a file to be loaded or saved.
		 */
		public static final String FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";

		/**
		 * Expects a long datetime (in milliseconds) value for the maximum age of the data loaded from
		 * a cache file relative to the current time. If the time now minus the time of the cache hit
		 * is > the max age then the data will not be loaded from the cache.
		 */
		public static final String MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";

		/**
		 * Expects an integer value for a string array resource ID.
		 */
		public static final String FILES_RES_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";

		/**
		 * Expects an integer value for a string array resource ID.
		 */
		public static final String TITLES_RES_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";

		/**
		 * Expects an integer value for a string array resource ID.
		 */
		public static final String DESCRIPTIONS_RES_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		/**
		 * Expects an integer value for a string array resource ID.
		 */
		public static final String TRACK_TYPES_RES_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	}

}
