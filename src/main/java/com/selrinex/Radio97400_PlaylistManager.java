/*
 * Runs playlist work requested by intents: LOAD reads a saved playlist from a named file and
 * accepts it only if it is recent enough, EXPAND rebuilds the current playlist with tracks taken
 * from four string-array resources, and SAVE writes the current playlist to a file. Requests run
 * one at a time on the IntentService worker thread. CANCEL is acted on at once in onStartCommand
 * on the main thread and reaches the running job through the volatile loader, expander and
 * cancelled fields. The resulting playlist lives in a static field shared by instances in the
 * process, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. Each step records its
 * status in the status field and in shared preferences, and results go out as broadcasts.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves the current playlist on the service's worker
 * thread and reports the outcome by broadcast. The last status is also kept
 * in shared preferences so that other components can query it.
 */
public class Radio97400_PlaylistManager extends IntentService
{
    /**
     * Holds the playlist last loaded, expanded or set through setCurrentPlaylist. Being static, it
     * outlives a single service instance and is what the next EXPAND or SAVE request works on.
     */
    private static Playlist currentPlaylist; // may be null

    /**
     * The loader of the current LOAD, or the writer made by savePlaylist. It is kept in a field so
     * that CANCEL and onDestroy on the main thread can reach it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader   loader;
    /**
     * The builder of the latest EXPAND, kept so that it can be cancelled from the main thread. It
     * stays set after the build ends, and LOAD also checks it for cancellation.
     */
    private volatile Playlist.PlaylistBuilder  expander;
    /**
     * Set by a CANCEL intent and never reset in this class. After that, later LOAD or EXPAND
     * requests on this instance that pass their input checks end as cancelled.
     */
    private volatile boolean                   cancelled;
    /**
     * The status of the request in progress, mirrored into shared preferences by setStatus. It is
     * volatile because the main thread reads it to decide whether the loader may be cancelled.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;


    public Radio97400_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio97400_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    
    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker thread is still busy with
     * an earlier request, instead of waiting behind it in the queue. Every intent, CANCEL
     * included, is still passed to super, which queues it for onHandleIntent; there the CANCEL
     * branch does nothing.
     */
    @Override
    public int onStartCommand(
        final Intent intent,
        final int    flags,
        final int    startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.selrinex.Radio97400.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                
                // While the status is SAVING, the loader field holds the writer made by
                // savePlaylist, and leaving it uncancelled lets a save that has begun run to its
                // end.
                if ((this.loader != null) && (this.status != PlaylistStatus.SAVING))
                    this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                
                if (this.expander != null)
                    this.expander.cancel();
                
                // Asks the system to stop the service. Its onDestroy then repeats the cancellation
                // for any loader or expander still pending or running.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING)
        {
            // a loader that is saving is left to finish
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        
        // The expander has no SAVING exemption and is cancelled whenever it is still pending or
        // running.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        
        super.onDestroy();
    }

    
    /**
     * Handles one queued request at a time on the worker thread, with the action string choosing
     * the branch. A null intent or an unknown action does nothing.
     */
    @Override
    protected void
    onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.selrinex.Radio97400.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed before the filename is checked, so getStatus reports it
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                    .getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                
                // The default is 24*60*60*1000 = 86,400,000 ms, computed in int (it fits) and then
                // widened to long. A value of zero or less turns the age check in loadPlaylist
                // off.
                final long maxage =
                    intent.getLongExtra(
                        "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // 1 day
                
                // An empty filename is still put into the ERROR broadcast. A null filename leaves
                // the FILENAME extra out.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                }
                
                // Blocks until the loader finishes. The result is null when the file is missing,
                // unreadable or too old, or when the load was cancelled; loadPlaylist has already
                // set the status for the first three cases.
                final Playlist loaded = loadPlaylist(filename, maxage);
                
                // Cancellation wins over any result: a playlist loaded just before CANCEL arrived
                // is dropped, and currentPlaylist keeps its old value. The expander test also
                // catches a cancelled earlier EXPAND on this instance.
                if (this.cancelled ||
                    ((this.loader != null) && this.loader.isCancelled()) ||
                    ((this.expander != null) && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    broadcastError(filename, null);
                }
                else if (loaded == null)
                {
                    // No playlist and no cancel. The broadcast carries the status loadPlaylist
                    // left behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                    // tell why loading failed.
                    final Intent broadcast = new Intent();
                    
                    broadcast.setAction("com.selrinex.Radio97400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", this.status.name());
                    
                    broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                    
                    sendBroadcast(broadcast);
                }
                else if (loaded != null)
                {
                    if (loaded != null)
                    {
                        final Intent broadcast = new Intent();
                        
                        broadcast.setAction("com.selrinex.Radio97400.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The shared playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist sees the new one. The status stays
                        // FRESH, as set in loadPlaylist.
                        Radio97400_PlaylistManager.currentPlaylist = loaded;
                        
                        broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.selrinex.Radio97400.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored. With nothing
                // stored, it ends as ERROR_EXPANDING and the broadcast carries neither a filename
                // nor an id.
                final Playlist loaded = Radio97400_PlaylistManager.currentPlaylist;
                
                if (loaded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    
                    return;
                }
                
                // Kept aside so that the error broadcasts after the build can name the playlist
                // that was being expanded.
                final String loadedId = loaded.getId();
                
                // All four resource ids default to 0. Each must name a string-array resource,
                // because getStringArray throws Resources.NotFoundException for an id it cannot
                // find, and nothing here catches it.
                final int rids_files =
                    intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
                                       0);
                
                final int rids_titles =
                    intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
                                       0);
                
                final int rids_descs =
                    intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                       0);
                
                final int rids_tts =
                    intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                       0);
                
                final String filename = intent
                    .getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                
                // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty. A missing filename passes this test, and savePlaylist then rejects it
                // with ERROR_SAVING.
                final boolean save =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(
                        "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                
                Playlist expanded = null;
                
                // A CANCEL that arrived before this request began stops it before any resources
                // are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, loaded.getId());
                    
                    return;
                }
                else if (loaded != null)
                {
                    final Resources res = getResources();
                    
                    if (res != null)
                    {
                        // Stored in the field before building, so that CANCEL or onDestroy can
                        // cancel the build while it runs.
                        this.expander =
                            new Playlist.PlaylistBuilder(loaded.getId(), loaded.getName());
                        
                        if (this.expander != null)
                        {
                            final String[] files  = res.getStringArray(rids_files);
                            final String[] titles = res.getStringArray(rids_titles);
                            final String[] descs  = res.getStringArray(rids_descs);
                            final String[] tts    = res.getStringArray(rids_tts);
                            
                            // The new playlist keeps the id, name and description of the loaded
                            // one and gains the tracks from the four arrays.
                            expanded =
                                this.expander.setDescription(loaded.getDescription())
                                    .addTracks(files, titles, descs, tts)
                                    .build();
                        }
                    }
                }
                
                // A build cancelled midway is reported as CANCELLED_EXPANDING with the loaded id,
                // whatever build returned.
                if ((this.expander != null) && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, loadedId);
                }
                else if (expanded != null)
                {
                    // EXPANDED is committed before the broadcast, so a receiver calling getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    if (expanded != null)
                    {
                        final Intent broadcast = new Intent();
                        
                        broadcast.setAction("com.selrinex.Radio97400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        Radio97400_PlaylistManager.currentPlaylist = expanded;
                        
                        broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
                                           expanded.getId());
                        
                        sendBroadcast(broadcast);
                    }
                    
                    // The save runs on the same worker thread after the broadcast. It moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING, and it sends its own
                    // PLAYLIST_SAVED or ERROR broadcast.
                    if (save)
                        savePlaylist(expanded, filename);
                }
                else
                {
                    // Reached when no playlist was built and the builder was not cancelled, for
                    // example when build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, loadedId);
                }
            }
            else if ("com.selrinex.Radio97400.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlist = Radio97400_PlaylistManager.currentPlaylist;
                final String filename = intent
                    .getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                
                // A null current playlist or a missing or empty filename is reported by
                // savePlaylist as ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if ("com.selrinex.Radio97400.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
    
    

    /**
     * Lets other components install a playlist for later EXPAND or SAVE requests without a LOAD.
     * Passing null makes the next EXPAND fail with ERROR_EXPANDING and the next SAVE fail with
     * ERROR_SAVING.
     */
    static void
    setCurrentPlaylist(final Playlist playlist)
    {
        Radio97400_PlaylistManager.currentPlaylist = playlist;
    }

    
    /**
     * Returns the shared playlist, which is null until one has been loaded, expanded or set, and
     * again after setCurrentPlaylist(null).
     */
    static Playlist
    getCurrentPlaylist()
    {
        return Radio97400_PlaylistManager.currentPlaylist;
    }

    
    /**
     * Loads the file through a new loader kept in the field, so that it can be cancelled. It
     * returns the playlist only if the load neither was cancelled nor failed and the saved
     * timestamp lies within maxage of now. Otherwise it returns null after setting STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist
    loadPlaylist(
        final String filename,
        final long   maxage)
    {
        Playlist ret = null;
        
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                
                this.loader.load(Radio97400_PlaylistManager.this, filename);
                // Cancelled or failed loads skip the age check. A cancelled load that did not fail
                // sets no status here, and onHandleIntent then reports it as CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    final long timestamp = this.loader.timestamp;
                    // This is the age of the saved playlist in ms. With the default maxage of
                    // 86,400,000, a playlist 36,000,000 ms old is FRESH, while one 172,800,000 ms
                    // old is STALE and gives null. A timestamp later than now makes diff negative,
                    // which counts as STALE unless maxage is zero or less.
                    final long diff = now - timestamp;
                    
                    // a non-positive maximum age accepts any saved playlist
                    if ((maxage <= 0) || ((diff >= 0) && (diff <= maxage)))
                    {
                        ret = this.loader.getPlaylist(Radio97400_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException ex)
            {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass and a catch after the broader one would not compile. Keeping it
                // separate lets PLAYLIST_NOT_LOADED report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return ret;
    }
    
    
    /**
     * Writes the playlist to the named file and reports SAVED with a PLAYLIST_SAVED broadcast. It
     * reports ERROR_SAVING with an ERROR broadcast when the playlist is null, when the filename is
     * null or empty, or when save throws IOException.
     */
    private void savePlaylist(
        final Playlist playlist,
        final String   filename)
    {
        boolean saved = false;
        
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // From here onDestroy and CANCEL see this writer; the SAVING status keeps both from
            // cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            
            try
            {
                // saved becomes true only after save returns, so an exception leaves it false and
                // falls through to the error report below.
                this.loader.save(Radio97400_PlaylistManager.this, filename);
                
                saved = true;
                
                setStatus(PlaylistStatus.SAVED);
                
                final Intent broadcast = new Intent();
                
                broadcast.setAction("com.selrinex.Radio97400.PlaylistManager.broadcast.PLAYLIST_SAVED");
                
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                
                sendBroadcast(broadcast);
            }
            
            catch (final IOException ex)
            {
                ex.printStackTrace();
            }
        }
        
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
    }

    
    /**
     * Updates the field and writes the constant's name under STATUS in the service's private
     * preferences. commit writes synchronously on the calling thread, so the value is stored
     * before any broadcast that follows.
     */
    private void
    setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        final SharedPreferences prefs =
            getSharedPreferences("com.selrinex.Radio97400.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());                
                editor.commit();
            }
        }
    }
    
    
    /**
     * Works from any context without the service instance, returning the last status any request
     * committed, or UNKNOWN if none was ever stored. Because preferences persist, a process that
     * died mid-request leaves a status such as LOADING behind. Mode 0 is MODE_PRIVATE, the mode
     * setStatus uses.
     */
    static PlaylistStatus
    getStatus(final ContextWrapper cwrapper)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs =
            cwrapper.getSharedPreferences("com.selrinex.Radio97400.PlaylistManager",
                                          0);
        
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // valueOf needs the stored text to be exactly the name of a PlaylistStatus constant
            // and throws IllegalArgumentException otherwise.
            ret = PlaylistStatus.valueOf(
                prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
        }
        
        return ret;
    }
    
    
    static boolean
    isExpanding(final ContextWrapper cwrapper)
    {
        return (Radio97400_PlaylistManager.getStatus(cwrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Judged by the persisted status: FRESH or STALE, set inside loadPlaylist before the LOAD
     * finishes, already makes this false.
     */
    static boolean
    isLoadingOrExpanding(final ContextWrapper cwrapper)
    {
        final PlaylistStatus status = Radio97400_PlaylistManager.getStatus(cwrapper);
        
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    
    /**
     * SAVING is also the status during the save step that an EXPAND with SAVE_AFTER_EXPANDING runs
     * after EXPANDED.
     */
    static boolean
    isSavingOrExpanding(final ContextWrapper cwrapper)
    {
        final PlaylistStatus status = Radio97400_PlaylistManager.getStatus(cwrapper);
        
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    
    /**
     * Sends the ERROR broadcast carrying the current status name, so callers set the failure
     * status first. The filename and id extras are added only when they are not null.
     */
    private void
    broadcastError(
        final String filename,
        final String playlist_id)
    {
        final Intent broadcast = new Intent();

        broadcast.setAction("com.selrinex.Radio97400.PlaylistManager.broadcast.ERROR");
        
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", this.status.name());
        
        if (filename != null)
            broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        
        if (playlist_id != null)
            broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        
        sendBroadcast(broadcast);
    }
}
