/*
 * Handles playlist loading, expanding and saving requests in order on an IntentService worker
 * thread and announces each result by broadcast. A LOAD reads a playlist file and keeps it only
 * when it is recent enough. An EXPAND rebuilds the shared current playlist with tracks from four
 * string-array resources. A SAVE writes that playlist out. The playlist is kept in a static field,
 * while status names are persisted to private SharedPreferences for the static query methods. A
 * CANCEL is applied straight away in onStartCommand on the main thread by flagging the active
 * loader or builder.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97393_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; broadcastError copies it into STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared within this instance, so later LOAD or EXPAND intents it
	 * processes report cancellation too.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives destruction of the service and is shared via the accessors below;
	 * replaced only by a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the loader most recently made by loadPlaylist or savePlaylist; it is marked cancelled
	 * only when status is not SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * A field, so a CANCEL on the main thread can reach the builder while the worker thread is
	 * still building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Radio97393_PlaylistManager()
	{
		super("Radio97393_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted; only a pending or running load has its state set
		// to CANCELLED.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if((loader.isPending() == true) || (loader.isRunning() == true))
				{
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
			}
		}
		
		// The builder is cancelled regardless of status, even when an expand is about to be saved.
		if(null != expander)
		{
			if((expander.isPending() == true) || (expander.isRunning() == true))
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before queuing, so CANCEL acts while onHandleIntent is still
		// occupied with an earlier intent.
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.selrinex.Radio97393.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				
				if((status != PlaylistStatus.SAVING) && (loader != null))
				{
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// LOADING is set first; loadPlaylist then leaves FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING, or LOADING if its loader was cancelled.
			if("com.selrinex.Radio97393.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day; a value of zero or below disables the age
				// check.
				final long maxFileAgeMilliSecs = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if((filename != null) && ("".equals(filename) == false))
				{
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxFileAgeMilliSecs);
					// Cancellation wins over the result: even a good playlist is discarded when
					// CANCEL came in during the load.
					if((cancelled == true) || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// it; the status remains FRESH.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename skips loading; a null name is simply omitted from
					// the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if("com.selrinex.Radio97393.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expands the static current playlist, which must already be set by a LOAD or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				playlist = currentPlaylist;
				
				if(playlist != null)
				{
					// Captured now because playlist is reassigned later and error broadcasts still
					// need the original id.
					final String currentPlaylistID = playlist.getId();
					
					// Read in order into albumNames, trackNames, trackNumbers and trackUrls;
					// missing extras default to 0, so all four must be given.
					final int albumNamesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackNamesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackNumbersResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackUrlsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag true still calls
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If CANCEL was already seen, no builder is created and the current playlist
					// stays as it was.
					if(cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}
					else
					{
						if(playlist != null)
						{
							Resources res = this.getResources();
							if(res != null)
							{
								// Placed in the field before the build so a cancel from the main
								// thread can reach it during addTracks.
								this.expander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
								if(expander != null)
								{
									final String[] albumNames = res.getStringArray(albumNamesResId);
									final String[] trackNames = res.getStringArray(trackNamesResId);
									final String[] trackNumbers = res.getStringArray(trackNumbersResId);
									final String[] trackUrls = res.getStringArray(trackUrlsResId);
									// Keeps the old id, name, description and tracks, then appends
									// tracks assembled from the four resource arrays.
									playlist = expander
											.setDescription(playlist.getDescription())
											.setTracks(playlist.getTracks())
											.addTracks(albumNames, trackNames, trackNumbers, trackUrls)
											.build();
								}
								else
								{
									playlist = null;
								}
							}
							else
							{
								playlist = null;
							}
						}
					}
					
					// Checked before the result so a build cancelled partway reports
					// CANCELLED_EXPANDING and publishes nothing.
					if((this.expander != null) && (this.expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistID);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						
						// Saving follows the EXPANDED broadcast on the same thread, moving status
						// through SAVING to SAVED or ERROR_SAVING.
						if(saveAfterExpanding == true)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if("com.selrinex.Radio97393.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename results in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if("com.selrinex.Radio97393.PlaylistManager.action.CANCEL".equals(action))
			{
				//Nothing to be done here, as it's alredy been handled by onStartCommand()
			}
		}
	}
	
	/**
	 * Gives back a playlist only if loading neither failed nor was cancelled and the file is
	 * recent enough; otherwise null, with status holding why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAgeMilliSecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
		{
			try
			{
				// Read before loading, so age is measured from the load's start; a timestamp
				// 7200000 ms earlier with max 86400000 gives age 7200000, fresh.
				final long currentTimeMillis = System.currentTimeMillis();				
				loader.load(this, filename);
				if((loader.isCancelled() == true) || (loader.hasFailed() == true))
				{
					//Cancelled or failed - only a failure is recorded here
					if((loader.isCancelled() == false) && (loader.hasFailed() == true))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					final long ageMilliSecs = currentTimeMillis - loader.timestamp; 
					// A timestamp later than the read time makes the age negative, which counts as
					// stale unless the check is disabled.
					if((maxFileAgeMilliSecs <= 0L) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxFileAgeMilliSecs)))
					{
						//The playlist file is fresh, and can be used straight away
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						//The playlist file is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass; swapped, NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves via a loader wrapping the playlist; success broadcasts PLAYLIST_SAVED, while any
	 * failure, null input included, sets ERROR_SAVING and broadcasts an error with the filename.
	 */
	private void savePlaylist(final Playlist playlist,  final String filename)
	{
		boolean result = false;
		if((playlist != null) && (filename != null) && ("".equals(filename) == false))
		{
			// SAVING makes a CANCEL or onDestroy arriving now skip marking the new loader
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					result = true;
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(result == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the stored name together; commit() blocks until written, so the name
	 * is stored before any broadcast sent next.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = Radio97393_PlaylistManager.this.getSharedPreferences("com.selrinex.Radio97393.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives the stored status, or UNKNOWN if none was ever stored; valueOf throws
	 * IllegalArgumentException for a name matching no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97393.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the stored status, which keeps its last value even once the service has
	 * stopped.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean result = false;
		if(PlaylistStatus.EXPANDING == getStatus(context))
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status))
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * STATUS comes from the current status field, so callers set status beforehand; filename and
	 * playlist id are included only when not null.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selrinex.Radio97393.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistID != null)
		{
			broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		sendBroadcast(broadcastIntent);
	}
}
