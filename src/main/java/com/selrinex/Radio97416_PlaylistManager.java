/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and writes the current phase to SharedPreferences so that
 * other components can read it through the static getStatus helpers. A static currentPlaylist is
 * shared between requests: LOAD and EXPAND replace it only on success, EXPAND and SAVE read it,
 * and setCurrentPlaylist lets callers seed it. CANCEL is handled in onStartCommand on the main
 * thread, so it can mark the loader and builder while a worker-thread request is still running.
 * onHandleIntent checks those marks once the work returns.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97416_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and stays reachable through the static
	 * accessors while the process lives.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile boolean cancelled = false;
	/**
	 * Holds the last value passed to setStatus; the STATUS extra of each broadcast is read from
	 * here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio97416_PlaylistManager()
	{
		// The name given to IntentService becomes the name of its worker thread.
		super("Radio97416_PlaylistManager");
	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING)
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

		// The builder is cancelled whatever the status is; only the loader is spared during a
		// save.
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.selrinex.Radio97416.PlaylistManager.action.CANCEL".equals(action))
			{
				// Never reset on this instance, so any LOAD or EXPAND handled afterwards reports
				// cancellation.
				cancelled = true;

				if (status != PlaylistStatus.SAVING && storage != null)
					storage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

				if (builder != null)
					builder.cancel();

				stopSelf();
			}
		}
		// Passing the intent on queues it for onHandleIntent; that includes CANCEL, which reaches
		// the empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.selrinex.Radio97416.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// The default is one day; a value of zero or less turns off the age check in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename ends in ERROR_LOADING; when the name is null,
				// broadcastError leaves the FILENAME extra out.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns because a CANCEL may arrive during it;
					// cancellation wins even when a playlist was loaded, and a builder cancelled
					// by an earlier EXPAND on this instance also counts.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.selrinex.Radio97416.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setCurrentPlaylist call during the build does
				// not change this run.
				final Playlist originPlaylist = currentPlaylist;

				if (originPlaylist != null)
				{
					final String originPlaylistId = originPlaylist.getId();

					// All four ids must name string-array resources; a missing extra leaves 0,
					// which is not a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so autosave can be true and
					// savePlaylist then reports ERROR_SAVING.
					final boolean autosave = (!"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newPlaylist = null;

					if (cancelled)
					{
						// Reporting here sets CANCELLED_EXPANDING, which the status check after
						// the build uses to skip a second report.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylist.getId());
					}
					else if (originPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							//noinspection ConstantConditions
							builder = new Playlist.PlaylistBuilder(originPlaylist.getId(), originPlaylist.getName());

							if (builder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The new playlist keeps the origin's id and name, copies its
								// description and tracks, and then appends the tracks from the
								// resource arrays.
								newPlaylist = builder.setDescription(originPlaylist.getDescription()).setTracks(originPlaylist.getTracks()).addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported before the build
					}
					else if (builder != null && builder.isCancelled())
					{
						// onStartCommand can cancel the builder while build runs; that takes
						// precedence over any playlist it returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylistId);
					}
					else if (newPlaylist != null)
					{
						// If autosave runs, savePlaylist overwrites this with SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after PLAYLIST_EXPANDED is sent, so receivers get that first
						// and then PLAYLIST_SAVED or ERROR.
						if (autosave)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is neither a filename nor an id, so the ERROR
					// broadcast carries only STATUS.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.selrinex.Radio97416.PlaylistManager.action.SAVE".equals(action))
			{
				// Set before savePlaylist so that a CANCEL or onDestroy arriving now does not mark
				// the loader as cancelled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.selrinex.Radio97416.PlaylistManager.action.CANCEL".equals(action))
			{
				// the cancelled flag is set in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader was cancelled. It also
	 * replaces the storage field so that a CANCEL can reach the new loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();

		if (storage != null)
		{
			try
			{
				// Taken before the load, so the age is measured from the start of the request and
				// a slow read does not make the file look older.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.hasFailed())
				{
					final long age = now - storage.timestamp;

					// With maxAgeMillis at 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age is 90,000,000 and the result is STALE. A timestamp later than now
					// gives a negative age, which is stale too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
				{
					// A loader that was cancelled without failing sets nothing here, so the status
					// stays LOADING and onHandleIntent reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This handler must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in the shared
	 * ERROR_SAVING tail with the filename attached.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field while the status is SAVING, so onDestroy and CANCEL leave
			// this loader alone.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;

			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);

				// Skips the error tail that invalid input and a failed save share.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists it. commit writes synchronously, so a getStatus call
	 * from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences pref = this.getSharedPreferences("com.selrinex.Radio97416.PlaylistManager", Context.MODE_PRIVATE);

		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences("com.selrinex.Radio97416.PlaylistManager", Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Reads the persisted value, which stays at the last phase written after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * STATUS is always attached; the filename and playlist id are attached only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selrinex.Radio97416.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcastIntent);
	}
}
