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
 * Callers interact with this service by sending Intents to it via startService(). Each Intent is
 * handled in turn on a worker thread.
 * <p>
 * Callers determine the status of the service by calling the static method getStatus().
 * <p>
 * Callers listen for results by registering BroadcastReceivers for the following messages:
 * <ul>
 * <li>PLAYLIST_LOADED      the playlist has been loaded; it is now the currentPlaylist
 * <li>PLAYLIST_NOT_LOADED  the playlist was not loaded, for example because it is stale or does
 * not exist; the status is in the STATUS extra
 * <li>PLAYLIST_EXPANDED    the currentPlaylist has been expanded; the expanded playlist is now the
 * currentPlaylist
 * <li>PLAYLIST_SAVED       the current playlist has been saved to the file named in the FILENAME
 * extra
 * <li>ERROR                there was an error trying to load, expand or save a playlist, or the
 * work was cancelled
 * </ul>
 */
public class Radio97381_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives each service instance; it is separate from the playlist held by the
	 * other station's manager class.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio97381_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;

	/**
	 * Also replaced by savePlaylist(), hence the SAVING check in onDestroy().
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Never cleared in this class; after one cancel every LOAD and EXPAND handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean         cancelRequested;

	/**
	 * Constructs a new Radio97381_PlaylistManager. Called by the Android system when the service is
	 * first created.
	 */
	@SuppressWarnings("unused")
	public Radio97381_PlaylistManager() {
		super("Radio97381_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Stops any load or expansion that is still in progress when the service is destroyed. The
	 * loader is left alone while saving.
	 */
	@Override
	public void onDestroy()
	{
		// Without this check the loader of a save in progress would be marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This is called for every call to startService().
	 * <p>
	 * This is the only method that responds to an Intent to cancel any load or expansion that might
	 * be in progress. It sets the flags that onHandleIntent() checks and then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the Intent is queued, so the flags change while the
			// worker thread may still be busy with an earlier Intent.
			if ("com.selrinex.Radio97381.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the flags at once so that onHandleIntent() can see the cancellation
				cancelRequested = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions, one Intent at a time.
	 * <ul>
	 * <li>LOAD:	reads the playlist from the named file and, if it is fresh, makes it the
	 * currentPlaylist
	 * <li>EXPAND:	builds an expanded copy of the currentPlaylist from the given string array
	 * resources and, if asked, saves it
	 * <li>SAVE:	saves the currentPlaylist to the named file
	 * </ul>
	 *
	 * @param intent The Intent passed to startService(); may be {@code null}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if (intent != null) {
			String action = intent.getAction();

			if ("com.selrinex.Radio97381.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours; a value of 0 or less accepts a playlist of any age.
				long maxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Don't broadcast the load of this playlist if it has been cancelled
					if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent message = new Intent();
								// Actions carry the station number but extra keys do not, so
								// receivers tell the two services apart by action.
								message.setAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_LOADED");
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers read the new playlist.
								setCurrentPlaylist(playlist);
								message.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(message);
							}
						} else {
							Intent message = new Intent();
							message.setAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// One of STALE, NOT_FOUND or ERROR_LOADING.
							message.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
							message.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(message);
						}
					}
				}
			} else if ("com.selrinex.Radio97381.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist thePlaylist = currentPlaylist;
				if (thePlaylist != null) {  // there is nothing to expand until a playlist has been loaded
					String id = thePlaylist.getId();
					// 0 is the default and names no resource, so getStringArray() throws
					// Resources.NotFoundException when one of these extras is missing.
					int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
					// A null filename passes this test and ends in ERROR_SAVING after
					// PLAYLIST_EXPANDED.
					final boolean saveExpansion = !"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.getId());
						return;
					} else if (thePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(thePlaylist.getId(), thePlaylist.getName());
							if (builder != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = builder
										.setDescription(thePlaylist.getDescription())
										.addTracks(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Don't broadcast the expansion of this playlist if it has been cancelled
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent message = new Intent();
							message.setAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							message.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(message);
						}
						if (saveExpansion) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selrinex.Radio97381.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.selrinex.Radio97381.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing because onStartCommand() has already handled the cancellation
			}
		}
		return;
	}

	/**
	 * @param filename The filename of the playlist to load
	 * @param maxAge   The maximum permissible age, in milliseconds, of the playlist; 0 or less
	 *                 means any age
	 * @return The loaded playlist if it could be loaded and is fresh, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);  // throws FileNotFoundException
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86400000, an age of 90000000 is STALE and 3600000 is FRESH; a
					// negative age from a future timestamp is STALE.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errors = playlist == null || filename == null || "".equals(filename);
		if (!errors) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);  // throws IOException
					setStatus(PlaylistStatus.SAVED);
					Intent message = new Intent();
					message.setAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_SAVED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(message);
				} catch (IOException e) {
					e.printStackTrace();
					errors = true;
				}
			}
		}
		if (errors) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Records the status in this instance and in the shared preferences.
	 *
	 * @param status The status of the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() is synchronous, so getStatus() elsewhere sees the value at once; the file name
		// includes the station number, keeping the two services' statuses apart.
		SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97381.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString("STATUS", status.name());
			    editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97381.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String id)
	{
		Intent message = new Intent();
		message.setAction("com.selrinex.Radio97381.PlaylistManager.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		message.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			message.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			message.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(message);
	}
	
}
