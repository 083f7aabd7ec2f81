/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports
 * every outcome as a broadcast with the Radio97424 action prefix. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it when its timestamp exceeds the allowed age, and otherwise
 * makes it the static current playlist. EXPAND rebuilds that playlist with
 * Playlist.PlaylistBuilder from four string-array resources and can then save it, while SAVE
 * writes it to a file. Each status goes into a field and into its own SharedPreferences file for
 * the static helpers. CANCEL is acted on in onStartCommand on the main thread.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97424_PlaylistManager extends IntentService {
	/**
	 * Loader for the running load or save. It is volatile since the main thread marks it cancelled
	 * while the worker thread may still be reading it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Builder for the running expansion, cancelled from the main thread just as fileTask is.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Raised by a CANCEL intent and checked by onHandleIntent after loading and before expanding,
	 * so a mid-request cancel is reported at those points.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The status most recently set through setStatus. Broadcasts send its name as the STATUS
	 * extra, and the cancel paths check it to spare a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances in the process. It changes only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

	public Radio97424_PlaylistManager() {
        super("Radio97424_PlaylistManager");
    }
	
	/**
	 * Package-private, letting other classes in com.selrinex supply the playlist that EXPAND and
	 * SAVE use.
	 */
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    @Override
	public void onCreate() {
        super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		// A running or pending loader is marked cancelled only when no save is in progress.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		
		// Only a builder still running or pending is cancelled.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before queuing, so a CANCEL acts at once instead of waiting
		// behind the request the worker is handling.
		if (intent != null) {
            String action = intent.getAction();
  
            if ("com.selrinex.Radio97424.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelRequested = true;
        		
        		// A loader doing a save is again spared; any other loader is marked cancelled
        		// regardless of its task state.
        		if (status != PlaylistStatus.SAVING && fileTask != null)
        			fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        		
        		if (expandTask != null)
        			expandTask.cancel();
            	
            	// Stopping the service leads to onDestroy, which cancels any task still running or
            	// pending.
            	this.stopSelf();
            }
		}
		// CANCEL is still queued by the superclass and reaches onHandleIntent, whose CANCEL branch
		// is empty.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename;
		Intent broadcast;
		
		if (intent != null) {
            String action = intent.getAction();
            
            if ("com.selrinex.Radio97424.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING lasts for the whole read, so isLoading is true meanwhile.
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
            	// Defaults to 86400000 ms, one day. A value of zero or below disables the age
            	// check in loadPlaylist.
            	long maxAgeMillisecs = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	// A null or empty filename fails with ERROR_LOADING before any read. Only the
            	// empty name is echoed in the FILENAME extra.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// Any cancel flagged during loadPlaylist overrides the result, so even a
            		// loaded playlist is dropped as CANCELLED_LOADING.
            		if (cancelRequested || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
            		} else {	
                		if (playlist != null) {
                    		if (playlist != null) {
                        		broadcast = new Intent();
                                broadcast.setAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // A non-null playlist here is always a fresh one, and it is stored
                                // before PLAYLIST_LOADED goes out.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast);
                    		}
                    	} else {
                    		broadcast = new Intent();
                            broadcast.setAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING, or FRESH if getPlaylist gave null.
                            broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                    	}
                	}
            	}
            } else if ("com.selrinex.Radio97424.PlaylistManager.action.EXPAND".equals(action)) {
            	// EXPANDING makes both isLoading and isSaving return true.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist p = getCurrentPlaylist();
            	
            	// Without a current playlist there is nothing to expand, and the ERROR broadcast
            	// names no file or playlist.
            	if (p == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		// The id is saved up front so every cancel or error broadcast below can
            		// include it.
            		String baseUrl = p.getId();
            		int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                	// A missing FILENAME extra gives null, which passes this test. With the flag
                	// set, savePlaylist(playlist, null) then ends in ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	
                	// An early cancel skips the build. The CANCELLED_EXPANDING status set here
                	// stops the check below from reporting it again.
                	if (cancelRequested) {
                		playlist = null;
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, p.getId());
                	} else if (p == null) {
                		playlist = null;
                	} else {		
                    	Resources rsrc = getResources();
            			if (rsrc != null) {
               			
            				// A fresh builder is seeded with the current id and name and kept in
            				// expandTask, so a CANCEL can reach it mid-build.
            				expandTask = new Playlist.PlaylistBuilder(p.getId(), p.getName());
                		
            				if (expandTask != null) {
                    			String[] files = rsrc.getStringArray(filesResId);
                        		String[] titles = rsrc.getStringArray(titlesResId);
                        		String[] descriptions = rsrc.getStringArray(descriptionsResId);
                        		String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                        		// Keeps the current playlist's id, name, description and tracks,
                        		// and appends tracks from the four
                        		// parallel resource arrays.
                        		playlist = expandTask.setDescription(p.getDescription()).setTracks(p.getTracks())
                        				.addTracks(files, titles, descriptions, trackTypes).build();
                			}
            			}
                	}
            		
            		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            			// already reported as cancelled above
            		} else if (expandTask != null && expandTask.isCancelled()) {
        				// A cancel during the build discards its result and keeps the old current
        				// playlist.
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, baseUrl);
            		} else {	
            			if (playlist != null) {
            				setStatus(PlaylistStatus.EXPANDED);

            				if (playlist != null) {
                        		broadcast = new Intent();
                                broadcast.setAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The stored playlist is swapped before sending, so
                                // PLAYLIST_EXPANDED receivers can fetch the expanded version.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                this.sendBroadcast(broadcast);
                    		}
                        	
            				// The save follows the expanded broadcast, so the status moves from
            				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
            				if (saveAfterExpanding) savePlaylist(playlist, filename);
            			} else {
            				// Reached when nothing was built without a cancel, such as when
            				// getResources returned null.
            				setStatus(PlaylistStatus.ERROR_EXPANDING);
            				broadcastError(null, baseUrl);
            			}
            		}
            	}
            } else if ("com.selrinex.Radio97424.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist repeats SAVING only for valid input; this call makes rejected
            	// requests pass through SAVING too.
            	setStatus(PlaylistStatus.SAVING);
            	filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.selrinex.Radio97424.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		// Each load makes a new loader, so the cancel paths always target the latest one.
		fileTask = new Playlist.PlaylistLoader();
			
		if (fileTask != null) {
			try {			
                // The time is read before loading, so the read's own duration does not add to the
                // age.
                long curTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                
                // A cancelled load that did not fail leaves the status unchanged; onHandleIntent
                // reports it as CANCELLED_LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                	// Milliseconds since the loader's stored timestamp. For example, an age of
                	// 90000000 is above the default 86400000, so the result is STALE and null.
                	long elapsedTime = curTime - fileTask.timestamp;   
                    
                	// A timestamp later than now gives a negative age and also counts as stale.
                	if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {                		
                		// The only place a playlist is returned; every other path yields null and
                		// leaves a status behind.
                		p = fileTask.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                	}
                } else if (fileTask.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reads as
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast;
		
		// Any null playlist or null or empty filename bypasses the write and lands on
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist being written, and the SAVING status shields it from
			// the cancel paths.
			fileTask = new Playlist.PlaylistLoader(playlist);
		
			if (fileTask == null)
				return;
			
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcast = new Intent();
				broadcast.setAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				
				// Leaves before the error report below once the save and broadcast succeed.
				return;	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the input was rejected or the write threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// Shares its file name and STATUS key with getStatus, storing the enum's name.
		SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97424.PlaylistManager", MODE_PRIVATE);
	
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
				
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit is synchronous, so status reads after this returns see the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Lets any context read the status last stored by setStatus without binding to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97424.PlaylistManager", MODE_PRIVATE);
	
		// UNKNOWN is returned when nothing is stored. A stored string matching no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		// An expansion in progress is reported as loading too.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		// An expansion is reported as saving as well, because it may finish with a save.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction("com.selrinex.Radio97424.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets a status just before this call, so the extra tells receivers which step
        // failed or was cancelled.
        broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcast);
	}
}
