/*
 * Handles LOAD, EXPAND, SAVE and CANCEL requests under its own action names and preferences file,
 * and broadcasts the outcome of each load, expansion and save. Work runs one request at a time on
 * the IntentService worker thread. A load accepts a file's playlist unless it is older than a
 * maximum age, an expansion rebuilds the current playlist from four string-array resources and can
 * save the result, and a save writes the current playlist to a file. Accepted playlists go into
 * the static currentPlaylist, and each status is also persisted for the static query methods.
 * CANCEL is acted on at once in onStartCommand.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97399_PlaylistManager extends IntentService {
	/**
	 * Static, so every instance of this service and every caller of the static accessors shares
	 * one playlist; LOAD and EXPAND overwrite it only on success.
	 */
	private static Playlist                       currentPlaylist;
	/**
	 * Set by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile. Other components use the copy in preferences.
	 */
	private        volatile PlaylistStatus        status = PlaylistStatus.UNKNOWN;
	/**
	 * Refers to the task of the latest load or the latest save, so the main thread can mark either
	 * one cancelled.
	 */
	private        volatile Playlist.PlaylistLoader  loader;
	/**
	 * Builder of the latest EXPAND on this instance. It stays reachable for cancellation, and LOAD
	 * checks it too.
	 */
	private        volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset here, so every later LOAD or EXPAND
	 * on this instance ends as cancelled.
	 */
	private        volatile boolean               cancelled;

	public Radio97399_PlaylistManager() {
		// This name labels the IntentService worker thread.
		super("Radio97399_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//Unless a save is in progress, a loader that is still pending or running is marked as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Only the state changes; the running load is not interrupted here, and
				// onHandleIntent notices the change through isCancelled afterwards.
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		//If the expander is running and not yet finished we forcefully stop it.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before the intent joins the worker queue, so a CANCEL reaches
		// the loader or builder while earlier work is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selrinex.Radio97399.PlaylistManager.action.CANCEL".equals(action)) {
				//to cancel we need to:
				// 1. Set cancelled flag to true
				// 2. Cancel the loader and/or expander, if present.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				//finally we ourselves should stop.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it later.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selrinex.Radio97399.PlaylistManager.action.LOAD".equals(action)) {
				//mark loading as started.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// A missing extra means one day, 86,400,000 ms. A value of 0 or less skips the age
				// check.
				final long maxAgeMillis = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist pl = null;
				// A null or empty filename is reported as ERROR_LOADING without any load.
				if ((filename != null) && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMillis);
					// A cancelled expander left by an earlier EXPAND on this instance also marks
					// this load cancelled, and a playlist just read is then discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							//broadcast the intent to inform activities that the playlist is now available.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers calling getCurrentPlaylist see
							// the new playlist. The status remains FRESH from loadPlaylist.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						//broadcast a "playlist not loaded" intent carrying the status set while loading.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.selrinex.Radio97399.PlaylistManager.action.EXPAND".equals(action)) {
				//mark expanding as started.
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so the build uses a single playlist even if currentPlaylist changes
				// during it.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId   = playlist.getId();
					// Each resource id extra defaults to 0 when missing.
					final int filesResId      = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId     = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename     = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a successful expansion then calls
					// savePlaylist, which reports ERROR_SAVING; an empty filename disables the
					// save.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// Sees only a CANCEL that came before this line; a later one shows up through
					// expander.isCancelled after the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//broadcast that no expanded playlist was produced, because cancelled before expanding.
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before building so onStartCommand can cancel
							// it mid-build.
							expander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								final String[] files        = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);
								// Tracks come from the four resource arrays; description, shuffle
								// mode and repeat mode are taken from the source playlist.
								expandedPlaylist = expander.
										setDescription(playlist.getDescription()).setShuffleMode(playlist.getShuffleMode()).setRepeatMode(playlist.getRepeatMode()).
										addTracks(
												files,
												titles,
												descriptions,
												trackTypes).
										build();
							}
						}
					}
					// Cancellation wins over a result, so a build that returned a playlist but was
					// cancelled reports CANCELLED_EXPANDING.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist becomes current before the broadcast goes out; its
							// id came from the source playlist given to the builder.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save happens only after PLAYLIST_EXPANDED has been sent, so the save
						// result always follows it.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// No playlist was built, for example because getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand, so the error broadcast carries no filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selrinex.Radio97399.PlaylistManager.action.SAVE".equals(action)) {
				//mark saving as started.
				setStatus(PlaylistStatus.SAVING);
				// Uses the playlist current right now; a null playlist or absent filename leads to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));
			} else if ("com.selrinex.Radio97399.PlaylistManager.action.CANCEL".equals(action)) {
				//nothing to do here because cancellation already done in the onStartCommand method,
				//which sets flag to true and terminates loader/expander.
			}
		}
	}

	/**
	 * Yields a playlist only for a load that was neither cancelled nor failed and whose timestamp
	 * is within maxAgeMillis; every other outcome returns null with its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so the age counts from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled, no status is set here; a failed load sets
				// ERROR_LOADING. Either way null is returned and the caller decides what to report.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long differenceMillis = now - loader.timestamp;
					// With the default 86,400,000 ms, a timestamp 1,000 ms old is FRESH, one
					// 90,000,000 ms old is STALE, and one later than now yields a negative
					// difference and is STALE as well.
					if (maxAgeMillis > 0 && (differenceMillis < 0 || differenceMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is fetched only after the age passes, so a stale file never
						// produces one.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ef) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reports ERROR_SAVING for a null playlist, a null or empty filename, an IOException, or a
	 * save that was cancelled or failed without throwing. The save task is kept in loader so a
	 * CANCEL can reach it while it runs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Repeated because the EXPAND path reaches here with status EXPANDED, and onDestroy
			// spares the loader only while status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// The save task takes over the loader field, dropping the reference to the last load
			// task.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// A cancelled or failed save drops to the common error report at the end.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						setStatus(PlaylistStatus.SAVED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
						return;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Every path that did not return after PLAYLIST_SAVED ends here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the STATUS preference in step. commit stores the value synchronously, so
	 * it is saved before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences playlistManagerPreferences = getSharedPreferences("com.selrinex.Radio97399.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			final SharedPreferences.Editor editor = playlistManagerPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status was stored; a stored name that is no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException. The stored value remains after the service
	 * stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistManagerPreferences = context.getSharedPreferences("com.selrinex.Radio97399.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			if (playlistManagerPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Relies only on the stored status, so a LOADING or EXPANDING written before an interrupted
	 * run still counts as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status before calling.
	 * Filename and id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selrinex.Radio97399.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
