/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. A load reads a
 * stored playlist through a Playlist.PlaylistLoader and rejects it when it is older than a maximum
 * age. An expand rebuilds the static current playlist with tracks from four string-array
 * resources, and a save writes that playlist through a loader. Each step records its
 * PlaylistStatus in a field and in private SharedPreferences, and the outcome goes out as a
 * broadcast built from the constants at the end of the class.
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

public class Radio97386_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the latest expand, kept so a cancel request or onDestroy can stop it while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel request; onHandleIntent checks it after a load returns and before an expand
     * builds.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; load and expand replace it only on success,
     * while expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Radio97386_PlaylistManager() {
    	super("Radio97386_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl)
    {
    	currentPlaylist = pl;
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
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, and only a pending or
        // running loader is touched.
        if (status != PlaylistStatus.SAVING && playlistLoader!= null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
            	playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
        
        super.onDestroy();
    }

    @Override
  	public int onStartCommand(Intent i, int flags, int startId)
  	{
    	if (i != null)
    	{
    		String action = i.getAction();

    		// Handled here because onHandleIntent takes intents in order, so a cancel queued
    		// behind a long load would only be seen after that load ended.
    		if (ACTION_CANCEL.equals(action))
    		{
    	    	cancelled = true;
    	    	
    	    	if (status != PlaylistStatus.SAVING && playlistLoader!= null)
    	            playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
    	    	
    	    	if (playlistExpander != null)
    	    		playlistExpander.cancel();
    	    	
    	    	// The cancel intent is still passed on below; onHandleIntent ignores it when it
    	    	// comes up.
    	    	stopSelf();
    		}
    	}
    	
	    return super.onStartCommand(i, flags, startId);
  	}
	   
    @Override
    protected void onHandleIntent(Intent intent) {
    
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// Written before the filename check, so readers see LOADING even for a request
            	// that fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, which is 24 hours; zero or less turns the age check off
            	// in loadPlaylist.
            	final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            	Playlist pl = null;
            	
            	if (filename != null && (!filename.equals("")))
            	{
            		// try and load an existing playlist
            		pl = loadPlaylist(filename, maxAgeInMilliseconds);

            		// Any of the three cancel signals wins over a result, so a playlist read
            		// before the cancel arrived is dropped and the error broadcast carries
            		// CANCELLED_LOADING.
            		if (cancelled || 
            				(playlistLoader != null && playlistLoader.isCancelled()) || 
            				(playlistExpander != null && playlistExpander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
            		}
            		else if (pl != null)
            		{
            			if (pl != null)
            			{
            				Intent broadcastIntent = new Intent();
        		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		    	// Only a successful load replaces the current playlist; a failed one
            		    	// keeps the previous playlist.
            		    	currentPlaylist = pl;
    		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		    			sendBroadcast(broadcastIntent);
            			}
            		}
            		else
            		{
            			Intent broadcastIntent = new Intent();
        		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		    // Carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
            		    // ERROR_LOADING, so receivers can tell why nothing was loaded.
            		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			sendBroadcast(broadcastIntent);
            		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist pl = null;
            	String playlistId = null;
            	
            	pl = getCurrentPlaylist();
            	
            	if (pl != null)
            	{
                	playlistId = pl.getId();
	            	// Each ID is 0 when its extra is missing; all four must name string arrays
	            	// that getStringArray can find.
	            	int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// A null filename passes this test, since "".equals(null) is false;
	            	// savePlaylist then rejects it with ERROR_SAVING.
	            	if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
	            		saveAfterExpanding = true;
	            	
		        	if (cancelled)
		    		{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, pl.getId());
		        		pl = null;
		        		return;
		    		}
		        	else if (pl != null)
		        	{
		        		Resources resources = getResources();
		        		
		        		if (resources != null)
		        		{
		    	            // The new playlist keeps the old id, name and description and takes
		    	            // its tracks from the four arrays, passed to addTracks in matching
		    	            // order.
		    	            playlistExpander = new Playlist.PlaylistBuilder(pl.getId(), pl.getName());
		    	            if (playlistExpander != null)
		    	            {
		    	            	String[] mediaFiles = resources.getStringArray(mediaFilesResId); 
		    	            	String[] trackTitles = resources.getStringArray(trackTitlesResId); 
		    	            	String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId); 
		    	            	String[] trackTypes = resources.getStringArray(trackTypesResId); 
		    	            	
		    	            	pl = playlistExpander.setDescription(pl.getDescription())
		        						.addTracks(mediaFiles, trackTitles, trackDescriptions, trackTypes)
		    	            			.build();
		    	            }
		    	            else
		    	            {
		    	            	pl = null;
		    	            }
		        		}
		        		else
		        			pl = null;
		        	}

		            // A cancel that lands during build is seen here, and the built playlist is
		            // then not made current.
		            if (playlistExpander != null && playlistExpander.isCancelled())
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            else if (pl != null)
		            {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		if (pl != null)
		        		{
		        			Intent broadcastIntent = new Intent();
        		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Set before the broadcast is sent, so a receiver calling
		            		// getCurrentPlaylist gets the expanded playlist.
		            		currentPlaylist = pl;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.getId());
		            		sendBroadcast(broadcastIntent);
		        		}
		        		
		        		if (saveAfterExpanding)
		        		{
		        			// Runs on the same thread, so EXPANDED is followed by SAVING and then
		        			// SAVED or ERROR_SAVING.
		        			savePlaylist(pl, filename);
		        		}
		            }
		            else
		            {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}

            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// A null current playlist or a missing filename makes savePlaylist report
            	// ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), filename);
            } 
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
          }
        }
    }

    /**
     * Returns null unless the load ends without cancel or failure and the age passes; a cancelled
     * load sets no status, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist pl = null;
        
        // Stored in the field before loading, so a cancel request on the main thread can mark this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
        	try {
            	// Taken before the read, so the time spent loading does not count toward the age.
            	long now = System.currentTimeMillis();
            	
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
                {
                	// With maxAge 86400000 and a timestamp 90000000 ms before now, age is
                	// 90000000, above the limit, so the result is STALE and null; a timestamp
                	// after now gives a negative age and is STALE too.
                	long age = now - playlistLoader.timestamp;
                	
                	if (maxAge > 0 && (age> maxAge || age<0))
                	{
                		// if the timestamp is in the future or too old, we won't load it
                		setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
                		pl = playlistLoader.getPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                	}
                }
                else if (playlistLoader.hasFailed())
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }

			} catch (FileNotFoundException e) {
            	// Caught before IOException, its superclass, so a missing file gets its own
            	// status.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return pl;
	}

    /**
     * On success sets SAVED and broadcasts the filename; a null playlist, a null or empty filename
     * or an IOException all reach ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
    	if (pl != null && filename != null && (!filename.equals("")))
    	{
    		setStatus(PlaylistStatus.SAVING);
           	
			// Replaces the field, so a cancel request now finds a loader used for saving.
			playlistLoader = new Playlist.PlaylistLoader(pl);

            if (playlistLoader == null)
            	return;

	        try {
	        	playlistLoader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		sendBroadcast(broadcastIntent);
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    
    /**
     * commit writes synchronously, so the stored STATUS is in place before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus s)
    {
    	status = s;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null)
		    {
		        editor.putString("STATUS", status.name());
		        editor.commit();
		    }
		}              	
    }
    
    /**
     * Reads preferences rather than the field, so any context can query it without the service
     * running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(statusStr);
		}
    	
    	return ps;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus ps = getStatus(cw);
    	return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus ps = getStatus(cw);
    	return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    
   /**
    * Always sends the current status and adds the filename and id only when non-null, so receivers
    * must treat both as optional.
    */
   private void broadcastError(String filename, String playlistId)
   {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
    }
    
    private static final String PREFS_NAME = "com.selrinex.Radio97386.PlaylistManager";

	static final String ACTION_LOAD = "com.selrinex.Radio97386.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.selrinex.Radio97386.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.selrinex.Radio97386.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.selrinex.Radio97386.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.selrinex.Radio97386.PlaylistManager.broadcast.ERROR";
	
    static final String EXTRA_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    
}
