/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast, and progress is recorded in a status that is held in a
 * field and also persisted to private shared preferences under "STATUS". A load reads a file
 * through a PlaylistLoader, checks its age and, when fresh, makes it the process-wide current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources
 * and may then save it, while a save writes the current playlist to a file. A cancel intent is
 * acted on in onStartCommand, before it is queued, and other components read progress through the
 * static getStatus helpers.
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

public class Radio97412_PlaylistManager extends IntentService {
	private static final String PLAYLIST_LOAD = "com.selrinex.Radio97412.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_EXPAND = "com.selrinex.Radio97412.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_SAVE = "com.selrinex.Radio97412.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_CANCEL_LOAD = "com.selrinex.Radio97412.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_BROADCAST_LOADED = "com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_EXPANDED = "com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_SAVED = "com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_ERROR = "com.selrinex.Radio97412.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.selrinex.Radio97412.PlaylistManager";

	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus 	status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent load task, or the save task created by savePlaylist, which is why
	 * cancellation first checks that status is not SAVING.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * Stays set after an expand ends, so a cancelled builder from an earlier expand still turns a
	 * later load into CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistBuilder 	expander;
	// Set once a cancel request has been received.
	private volatile	boolean cancelled = false;
	
	/**
	 * Shared by every instance in the process: a successful load or expand replaces it, expand and
	 * save read it, and the static accessors let other classes set it directly.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Radio97412_PlaylistManager() {
		super("Radio97412_PlaylistManager");
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
    	// While saving, loader refers to the save task, so it is left alone; otherwise a pending
    	// or running load is cancelled by writing its state field directly.
    	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
    		if (loader.isPending() || loader.isRunning()) {
    			// Cancel the load
    			loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			// Cancel the expand.
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_CANCEL_LOAD.equals(action)) {
            	// Runs on the main thread as soon as the intent arrives, so the flag reaches a
            	// task already running on the worker. It is never cleared, so every later load or
            	// expand handled by this instance reports cancellation.
            	cancelled = true;
            	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            		// Cancel the load
        			loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            	}
            	if (expander != null) {
            		// Cancel the expand.
        			expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels any task still pending or
            	// running.
            	stopSelf();
            }
    	}
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; zero or less
                // turns the age check off in loadPlaylist.
                final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		// Any cancellation overrides the load result. A loader cancelled mid-load
            		// makes loadPlaylist return null with status still LOADING, and this check
            		// turns that into CANCELLED_LOADING.
            		if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            			if (playlist != null) {
							if (playlist != null) {
	            	            Intent broadcastIntent = new Intent();
	            			    broadcastIntent.setAction(PLAYLIST_BROADCAST_LOADED);
	            			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			    // Set before the broadcast, so a receiver can fetch the playlist
	            			    // with getCurrentPlaylist.
	            			    currentPlaylist = playlist;
	            			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	            sendBroadcast(broadcastIntent);
							}
	            		} else {
	           	            // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	           	            // ERROR_LOADING.
	           	            Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	        sendBroadcast(broadcastIntent);
	            		}
            		} else {
            			// Loading canceled.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			// Cancellation is reported through the error broadcast, carrying the file
            			// name but no playlist ID.
            			broadcastError(filename, null);
            		}
            	} else {
            		// File name not provided.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (PLAYLIST_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		// Read once into a local so the base cannot change if setCurrentPlaylist is called
        		// during the expand.
        		final Playlist playlist = currentPlaylist;
        		
        		String playlistId = null;
        		int filesResId = 0;
        		int titlesResId = 0;
        		int descriptionsResId = 0;
        		int trackTypesResId = 0;
        		String filename = null;
        		boolean saveAfterExpand = false;
            	Playlist expandedPlaylist = null;
            	if (playlist != null) {
	            	playlistId = playlist.getId();
	            	// Missing extras give resource ID 0.
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Only an empty name turns saving off; with a null name the flag still
	            	// applies, and savePlaylist then reports ERROR_SAVING.
	            	saveAfterExpand = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	            	// Checked once, before building; a cancel arriving during the build is caught
	            	// by expander.isCancelled below.
	            	if (cancelled) {
            			// Expanding canceled.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.getId());
	            	} else {
	            		if (playlist != null) {
	            			Resources resources = getResources();
		            		if (resources != null) {
		            			expander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
		            			if (expander != null) {
		            				// Each ID must name a string-array resource; getStringArray
		            				// throws Resources.NotFoundException otherwise, including for
		            				// the default 0, and nothing here catches it.
		            				String[] files = resources.getStringArray(filesResId);
		            				String[] titles = resources.getStringArray(titlesResId);
		            				String[] descriptions = resources.getStringArray(descriptionsResId);
		            				String[] trackTypes = resources.getStringArray(trackTypesResId);
		               				// The new playlist keeps the current tracks and
		               				// description, then adds the tracks from the
		               				// four resource arrays.
		               				expandedPlaylist = expander
		            					.setTracks(playlist.getTracks())
		            					.setDescription(playlist.getDescription())
		            					.addTracks(files, titles, descriptions, trackTypes)
		            					.build();
		            			}
		            		}
		            	}
	            	}
	            	// Order matters: an earlier cancel wins, then a builder cancelled during the
	            	// build, then a built playlist; a null result without cancellation is
	            	// ERROR_EXPANDING.
	            	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	            		// Cancellation already reported above.
	            	} else if ((expander != null) && (expander.isCancelled())) {
	            		// Expanding cancelled.
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		if (expandedPlaylist != null) {
		            	    Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Replaces the current playlist before the broadcast, as a load does.
		        			currentPlaylist = expandedPlaylist;
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
		        	        sendBroadcast(broadcastIntent);
	        			}
	            		// Saving follows the EXPANDED broadcast, so listeners get that first and
	            		// then SAVED or an error.
	            		if (saveAfterExpand) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}
	        		} else {
	                	// Playlist not expanded.
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
            	} else {
        			// No playlist on which to expand.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if (PLAYLIST_SAVE.equals(action)) {
            	// Set before savePlaylist replaces loader, so a cancel arriving now leaves loader
            	// untouched.
            	setStatus(PlaylistStatus.SAVING);
        		final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or a missing name ends in ERROR_SAVING.
            	savePlaylist(playlist, filename);
            } else if (PLAYLIST_CANCEL_LOAD.equals(action)) {
    			// Cancelling is handled in onStartCommand.
            }
        }
    } 

    /**
     * Load a playlist from a file.
     * 
     * @param filename Name of the file containing the playlist to load.
     * @param maxAge Maximum age of the playlist before it is considered stale.
     * @return The playlist, or null if it could not be loaded or is stale.
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist 		playlist = null;
		// Kept in the field rather than a local, so onStartCommand and onDestroy can cancel it
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	            // Taken before reading, so time spent loading does not add to the age.
	            long timeNow  = System.currentTimeMillis();
	            // Scan the existing playlist.
	            loader.load(this, filename);
	            // Cancelled and failed loads skip the age check; only a failed one becomes
	            // ERROR_LOADING, while a cancelled one leaves status at LOADING.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long age = timeNow - loader.timestamp;
	            	// Fresh when there is no limit or 0 ≤ age ≤ maxAge. With the default
	            	// 86,400,000 ms, an age of 3,600,000 is fresh and 90,000,000 is STALE; a
	            	// timestamp later than now gives a negative age, which is STALE unless maxAge
	            	// ≤ 0.
	            	if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
	            		playlist = loader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	    	} catch (FileNotFoundException fnfe) {
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
        }
		return playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename Name of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty name falls through to ERROR_SAVING below.
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the load task in the shared field; with status SAVING, cancel requests
    		// leave it alone.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    sendBroadcast(broadcastIntent);
			    // Returning here skips the error report, which every other path reaches, including
			    // an IOException from save.
			    return;
    		} catch (IOException ioe) {
				ioe.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// getStatus reads the same private file, so other components see this progress without a
		// service instance.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast goes out.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value rather than the field; returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio97412_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
        	// valueOf needs a PlaylistStatus constant name, which setStatus stores through
        	// status.name().
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason is the current status, so every caller calls setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        sendBroadcast(broadcastIntent);
	}
}
