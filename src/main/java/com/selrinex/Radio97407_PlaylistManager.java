/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a broadcast. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, drops it if it is older than a max age, and publishes it in the static
 * currentPlaylist. EXPAND rebuilds that playlist through Playlist.PlaylistBuilder, using four
 * string-array resources, and can save the result; SAVE writes currentPlaylist to a file. Every
 * status change goes through setStatus, which keeps the status in a field and commits it to
 * SharedPreferences, where the static getStatus helpers read it from other components. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag a running loader or builder without
 * waiting behind it in the queue.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97407_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread. While it is SAVING, the cancel paths leave
	 * playlistFile untouched.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each loadPlaylist and savePlaylist call replaces this loader, and it is kept after the call
	 * returns, so the cancel paths may find a task that has already finished.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so every instance in the process shares it and it outlives each one. A successful
	 * LOAD or EXPAND replaces it, and EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Lets other components set the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	
	public Radio97407_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio97407_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {

		// A save in progress is not cancelled, so a file write started by savePlaylist can finish.
		// A loader is marked cancelled only while it is still running or pending.
		if (status != PlaylistStatus.SAVING && playlistFile != null){
			if (playlistFile.isRunning() || playlistFile.isPending()){
				playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		
		if (playlistExpander != null){
			if (playlistExpander.isRunning() || playlistExpander.isPending()){
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	// if calling startService to pass a cancel request,
	// will need to call onStartCommand()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
		// takes effect while a LOAD or EXPAND is still running in onHandleIntent.
		if (intent != null) {

			final String action = intent.getAction();
			
			if("com.selrinex.Radio97407.PlaylistManager.action.CANCEL".equals(action)){
			
				cancelled = true;
				
				if (status != PlaylistStatus.SAVING && playlistFile != null){
					playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				
				// Once the service stops, onDestroy repeats the cancellation for any task that is
				// still running.
				stopSelf();
			
			}
			
		}

		// The CANCEL intent is still queued, and onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			
			if ("com.selrinex.Radio97407.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is stored before any reading, so isLoadingOrExpanding returns true for
				// the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is widened to
				// long.
				final long maxAgeInMillisecs = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);	// default = 24 hours
				
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else{
					// Returns null unless the file was read and was fresh. The status afterwards
					// is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING if the
					// read ended cancelled.
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);	// sets status

					// Cancellation is checked before the result, so a playlist that was read
					// successfully is dropped if a CANCEL arrived. The builder check covers the
					// builder left by an earlier EXPAND.
					if (cancelled  ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())){
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (playlist == null){
						
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status name lets receivers tell a missing, stale or failed file
						// apart.
						playlistNotLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());	// NOT_FOUND, STALE, ERROR_LOADING
						playlistNotLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
					else{
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistLoadedIntent);
					}
				}
				
			}
			
			
			else if ("com.selrinex.Radio97407.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a setCurrentPlaylist call during the build does not change the
				// input.
				Playlist playlistToBeExpanded = currentPlaylist;
				Playlist expandedPlaylist = null;
				String expandedPlaylistFilename = "";
				String playlistId = "";
				
				// With nothing to expand, the error broadcast carries neither a filename nor an
				// id.
				if (playlistToBeExpanded == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else{
				
					playlistId = playlistToBeExpanded.getId();

					// Each of the four extras must name a string-array resource; addTracks takes
					// all four arrays together.
					final int arrayResId_PlaylistEntries = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);	// files res id
					final int arrayResId_PlaylistItemTitles = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int arrayResId_PlaylistItemDescriptions = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int arrayResId_PlaylistItemTrackTypes = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveExpandedPlaylist = intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					expandedPlaylistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");

					// An empty filename turns saving off. A null filename leaves it on, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if ("".equals(expandedPlaylistFilename)){
						saveExpandedPlaylist = false;
					}
				
					// A cancel that arrived before the build is reported here. The status it sets
					// is what the check after the build uses to avoid a second report.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToBeExpanded.getId());
					}
					else if (playlistToBeExpanded != null){
			
						Resources resources = getResources();
						
						if (resources != null){
	
							// Stored in the field so that a CANCEL or onDestroy can cancel the
							// builder during the build.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToBeExpanded.getId(), playlistToBeExpanded.getName());
						
							if (playlistExpander != null){

								String[] arrayPlaylistEntries = null;
								String[] arrayPlaylistItemTitles = null;
								String[] arrayPlaylistItemDescriptions = null;
								String[] arrayPlaylistItemTrackTypes = null;
								
								arrayPlaylistEntries = resources.getStringArray(arrayResId_PlaylistEntries);
								arrayPlaylistItemTitles = resources.getStringArray(arrayResId_PlaylistItemTitles);
								arrayPlaylistItemDescriptions = resources.getStringArray(arrayResId_PlaylistItemDescriptions);
								arrayPlaylistItemTrackTypes = resources.getStringArray(arrayResId_PlaylistItemTrackTypes);
	
								// The constructor takes the id and name, and the description is
								// copied from the source playlist. A null from build is reported
								// below as ERROR_EXPANDING.
								expandedPlaylist = playlistExpander
										.setDescription(playlistToBeExpanded.getDescription())
										.addTracks(arrayPlaylistEntries, arrayPlaylistItemTitles, arrayPlaylistItemDescriptions, arrayPlaylistItemTrackTypes)
										.build();
							}
						}
					}
					
					// Status equals CANCELLED_EXPANDING here only when the early cancel branch
					// above set it.
					if (status == PlaylistStatus.CANCELLED_EXPANDING){
						// already reported before the build
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()){
						// The builder was cancelled while it was building.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (expandedPlaylist == null){
						// Reached when build returned null, or when no build ran because
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
					else{
						// EXPANDED is set before the broadcast and before the optional save, which
						// then moves the status to SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null){

							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							playlistNotLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(playlistNotLoadedIntent);
						}
						
						if (saveExpandedPlaylist){
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);	// sets status SAVING; then calls setStatus(SAVED) or setStatus(ERROR_SAVING)
						}
					}
				}
			}

			
			else if ("com.selrinex.Radio97407.PlaylistManager.action.SAVE".equals(action)) {

				// SAVING is set before savePlaylist checks its inputs, so a cancel arriving now
				// leaves the loader alone.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToBeSaved = currentPlaylist;
				String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				
				// With a null currentPlaylist or a missing filename, this ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(playlistToBeSaved, filename);		// sets status SAVING; then calls setStatus(SAVED) or setStatus(ERROR_SAVING)
			}

			
		}
		
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs){
		
		Playlist playlist = null;
		
		// A new loader for each call, published in the field so that CANCEL or onDestroy can mark
		// it cancelled during the read.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null){

			try {
				
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// If the read ends cancelled without throwing, no status is set here, and the
				// caller sees the status set before the call.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()){
					
					// Example: with the default max of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age exceeds the max, so the result is STALE and null. A
					// timestamp later than now gives a negative age, which is also STALE unless
					// the max is zero or less.
					long ageInMillisecs = now - playlistFile.timestamp;
					
					// a max age of zero or less disables the staleness check
					if (maxAgeInMillisecs <= 0 || ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs){
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so Java requires it to be
				// caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


		
	private void savePlaylist(Playlist playlistToBeSaved, String filename){
		
		if (playlistToBeSaved != null && filename != null && !"".equals(filename)){
			
			setStatus(PlaylistStatus.SAVING);
			
			// Wraps the playlist to write it. The SAVING status set just above keeps the cancel
			// paths from marking this loader.
			playlistFile = new Playlist.PlaylistLoader(playlistToBeSaved);
			
			if (playlistFile != null){
				try {
					
					playlistFile.save(this, filename);
					
					// SAVED is set before the broadcast, so a receiver that calls getStatus
					// already reads SAVED.
					setStatus(PlaylistStatus.SAVED);
				
					
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					playlistSavedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);
				
					// Skips the error report below. Every other path, including rejected input and
					// an IOException, falls through to it.
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Updates the field for this instance and persists the value under a preferences file, so that
	 * other components can read it through getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus){
		
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.selrinex.Radio97407.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null){
			Editor editor = sharedPreferences.edit();
			if (editor != null){
			
				editor.putString("STATUS", newStatus.name());
				
				// commit writes synchronously, so a getStatus call made right after this one reads
				// the new value.
				editor.commit();	// immediate commit instead of background (asynchronous)
			}
		}
		
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.selrinex.Radio97407.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null){
			
			if (sharedPreferences.contains("STATUS")){
			
				String statusEnumName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusEnumName);
				
			}
		}
		
		return status;
	}

	
	static boolean isExpanding(ContextWrapper context){
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Reads the persisted value, so the result reflects the latest setStatus even if the service
	 * instance that made it is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Sends the current status field, so callers set the status before calling this. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){

		final Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.selrinex.Radio97407.PlaylistManager.broadcast.ERROR");
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null){
			errorIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null){
			errorIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorIntent);
	}
	
}
