package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for managing playlists. Specify actions in Intents passed to
 * PlaylistManager. You can:
 *
 * A. Load a playlist from a file (ACTION_LOAD).
 *
 * When the load is complete, one of these actions is broadcast: <p>
 * <table border='1'> <tr><td>PLAYLIST_LOADED</td> <td>A playlist has been loaded and de-serialized</td></tr>
 * <tr><td>PLAYLIST_NOT_LOADED</td> <td>A playlist has NOT been loaded and de-serialized</td></tr>
 * <tr><td>ERROR</td> <td>No file name was given or the load was cancelled</td></tr>
 * </table>
 *
 * When the LOAD operation starts the status is set to LOADING.
 *
 *
 * B. Expand the current playlist with items taken from resource arrays (ACTION_EXPAND).
 * NOTE: To effectively use this you should call LOAD first to get a playlist to expand!!!
 *
 * When the expansion is complete, one of these actions is broadcast: <p>
 * <table border='1'> <tr><td>PLAYLIST_EXPANDED</td> <td>A playlist has been expanded and is now the current playlist.</td></tr>
 * <tr><td>ERROR</td> <td>A playlist has NOT been expanded.</td></tr>
 * </table>
 *
 * When the EXPAND operation starts the status is set to EXPANDING.
 *
 * C. Save the current playlist (ACTION_SAVE).
 *
 * When the save is complete, one of these actions is broadcast: <p>
 * <table border='1'> <tr><td>PLAYLIST_SAVED</td> <td>The current playlist has been serialized and saved.</td></tr>
 * <tr><td>ERROR</td> <td>The current playlist has NOT been serialized and saved.</td></tr>
 * </table>
 *
 * When the SAVE operation starts the status is set to SAVING.
 *
 * D. Cancel a load or expand operation (ACTION_CANCEL).
 *
 * When an operation is cancelled the status is set to CANCELLED_LOADING or CANCELLED_EXPANDING.
 *
 * General
 *
 * The current status is kept in a 'status' attribute of the class and stored in the shared
 * preferences, so it can be checked with the getStatus(), isExpanding(),
 * isLoadingOrExpanding() and isSavingOrExpanding() utility methods.
 *
 */
public class Radio97388_PlaylistManager extends IntentService
{
/**
 * Joined into every action, broadcast and preference name below, so each manager class listens and
 * keeps its status under names of its own. The extra keys leave it out, so they are the same for
 * every manager class.
 */
public static final String SUFFIX                                     = "Radio97388";

public static final String PACKAGE                                    = "com.selrinex";


// action types
public static final String ACTION_LOAD                                = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "action" + "." +
                                                                                "LOAD";
public static final String ACTION_EXPAND                              = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "action" + "." +
                                                                                "EXPAND";
public static final String ACTION_SAVE                                = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "action" + "." +
                                                                                "SAVE";
public static final String ACTION_CANCEL                              = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "action" + "." +
                                                                                "CANCEL";

// extra parameters
public static final String EXTRA_FILENAME                             = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." + "FILENAME";
public static final String EXTRA_MAX_AGE_MILLISECS                    = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." +
                                                                                "MAX_AGE_MILLISECS";
public static final String EXTRA_PLAYLIST_ID                          = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." + "PLAYLIST_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING                = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." +
                                                                                "SAVE_AFTER_EXPANDING";
public static final String EXTRA_STATUS                               = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." + "STATUS";
public static final String EXTRA_FILES_RES_ID                         = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." + "FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID                        = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." + "TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID                  = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." +
                                                                                "DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID                   = PACKAGE + "." + "PlaylistManager." +
                                                                                "extra" + "." +
                                                                                "TRACK_TYPES_RES_ID";
// broadcast parameters
public static final String BROADCAST_PLAYLIST_LOADED                  = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "broadcast" + "." +
                                                                                "PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED              = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "broadcast" + "." +
                                                                                "PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED                = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "broadcast" + "." +
                                                                                "PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED                   = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "broadcast" + "." +
                                                                                "PLAYLIST_SAVED";
public static final String BROADCAST_ERROR                            = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager." + "broadcast" + "." +
                                                                                "ERROR";

// shared preference constants
public static final String SHARED_PREF_NAME                           = PACKAGE + "." + SUFFIX + "." +
                                                                                "PlaylistManager";

/**
 * Key under SHARED_PREF_NAME that holds the PlaylistStatus name written by setStatus() and parsed
 * back by getStatus().
 */
public static final String SHARED_PREF_VALUE_STATUS                   = "STATUS";

/**
 * Static, so it outlives each service instance between intents and is shared by every instance of
 * this class. LOAD and EXPAND set it on the worker thread; EXPAND and SAVE read it.
 */
private static Playlist    currentPlaylist;

/**
 * Replaces the shared playlist. Passing null clears it, after which EXPAND and SAVE both end in an
 * ERROR broadcast.
 */
static void setCurrentPlaylist(Playlist playlist)
{
    currentPlaylist = playlist;
}

static Playlist getCurrentPlaylist()
{
    return currentPlaylist;
}

/**
 * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
 * worker thread, and the worker must see a cancel without locking. storage and expander hold the
 * loader or builder of the running job so a cancel can reach it.
 */
private volatile boolean                  cancelled;
private volatile PlaylistStatus           status   = PlaylistStatus.UNKNOWN;
private volatile Playlist.PlaylistLoader  storage;
private volatile Playlist.PlaylistBuilder expander;

/**
 * A constructor is required, and must call the super <code>IntentService(String)</code>
 * constructor with a name for the worker thread.
 */
public Radio97388_PlaylistManager()
{
    // The name is given to the IntentService worker thread.
    super( Radio97388_PlaylistManager.class.getSimpleName() );
}

@Override
public void onCreate()
{
    super.onCreate();
}

@Override
public void onDestroy()
{
    // While a save is running the loader is left alone so the file write can finish; only a load's
    // loader is cancelled here.
    if (this.status != PlaylistStatus.SAVING)
    {
        if (this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
        {
            this.storage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
    }

    // A builder that has not finished is told to cancel, so a later isCancelled() check sees it.
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
    {
        this.expander.cancel();
    }
    super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    if (intent != null)
    {
        final String action = intent.getAction();
        // CANCEL is caught here on the main thread because onHandleIntent() handles one intent at
        // a time, and a queued CANCEL would arrive only after the running job ended. Once set,
        // cancelled stays true for the rest of this service instance.
        if (ACTION_CANCEL.equals( action ))
        {
            this.cancelled = true;
            if (this.status != PlaylistStatus.SAVING && this.storage != null)
            {
                this.storage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // cancel ourselves
            stopSelf();
        }
    }

    // Every intent, CANCEL included, is still passed on so the base class queues it for
    // onHandleIntent().
    return super.onStartCommand( intent, flags, startId );
}

/**
 * The IntentService calls this method from the default worker thread with the intent
 * that started the service. When this method returns, IntentService stops the service,
 * as appropriate.
 */
@Override
protected void onHandleIntent(Intent intent)
{
    if (intent != null)
    {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals( action ))
        {
            setStatus( PlaylistStatus.LOADING );

            String filename = intent.getStringExtra( EXTRA_FILENAME );

            // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Zero or a
            // negative value turns the age check off in loadPlaylist().
            long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                                     24l * 60l * 60l * 1000l );

            // load playlist
            // values for playlist, if not found this will return null
            Playlist playlist = null;
            // A missing or empty file name never reaches the loader. When the name was null, the
            // ERROR broadcast carries no file name extra.
            if (filename == null || filename.equals( "" ))
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
            }
            else
            {
                // The cancel check comes after the load returns, so a playlist loaded just before
                // a cancel is dropped and never becomes the current playlist.
                playlist = loadPlaylist( filename, maxAgeMillis );

                // check if cancelled-- don't show results
                if (this.cancelled
                        || (this.storage != null && this.storage.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if (playlist == null)
                {
                    // broadcast NOT_LOADED
                    Intent _intent = new Intent();
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    _intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    _intent.addCategory( Intent.CATEGORY_DEFAULT );
                    _intent.putExtra( EXTRA_STATUS, this.status.name() );
                    _intent.putExtra( EXTRA_FILENAME, filename );
                    sendBroadcast( _intent );
                }
                else
                {
                    // broadcast PLAYLIST_LOADED
                    if (playlist != null)
                    {
                        // No status is set here; it stays FRESH as left by loadPlaylist().
                        Intent _intent = new Intent();
                        _intent.setAction( BROADCAST_PLAYLIST_LOADED );
                        _intent.addCategory( Intent.CATEGORY_DEFAULT );
                        // store as the current playlist
                        setCurrentPlaylist( playlist );
                        _intent.putExtra( EXTRA_FILENAME, filename );
                        sendBroadcast( _intent );
                    }
                }

            }
        }
        else if (ACTION_EXPAND.equals( action ))
        {
            setStatus( PlaylistStatus.EXPANDING );

            // get playlist to expand
            Playlist parentPlaylist = getCurrentPlaylist();
            String playlistId = null;
            if (parentPlaylist != null)
            {
                playlistId = parentPlaylist.getId();
                // Zero is the default for each resource id and is not a valid resource id, so
                // getStringArray() below throws Resources.NotFoundException unless all four extras
                // are supplied.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
                                                            0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String filename = intent.getStringExtra( EXTRA_FILENAME );

                boolean saveAfterExpanding = false;
                // A null file name passes this test. If saving is then requested, savePlaylist()
                // rejects the null name and broadcasts ERROR with ERROR_SAVING.
                if (!"".equals( filename ))
                {
                    saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                                                                 false );
                }

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources res;

                // default value
                Playlist childPlaylist = null;
                // A cancel that arrived before this point skips the build entirely.
                if (this.cancelled)
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                }
                else
                {
                    if (parentPlaylist != null)
                    {
                        res = getResources();
                        if (res != null)
                        {
                            // The builder is stored in a field before any work so onStartCommand()
                            // and onDestroy() can cancel it.
                            this.expander = new Playlist.PlaylistBuilder( parentPlaylist.getId(),
                                                                          parentPlaylist.getName() );
                            if (this.expander != null)
                            {
                                // The four arrays go to addItems() by position, so they must be
                                // read in this order. The parent's tracks and its
                                // description go into the builder before the new
                                // items.
                                files = res.getStringArray( filesResId );
                                titles = res.getStringArray( titlesResId );
                                descriptions = res.getStringArray( descriptionsResId );
                                trackTypes = res.getStringArray( trackTypesResId );

                                // copy forward the parent's data and
                                // expand the playlist with the items provided
                                childPlaylist = this.expander.setTracks( parentPlaylist.getTracks() )
                                                             .setDescription( parentPlaylist.getDescription() )
                                                             .addTracks( files,
                                                                        titles,
                                                                        descriptions,
                                                                        trackTypes )
                                                             .build();
                            }
                        }
                    }
                }

                // check if cancelled-- don't show results
                if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
                {
                    // A cancel raised while building wins over any playlist that build() returned,
                    // and that result is discarded.
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                }
                else if (childPlaylist == null)
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
                else
                {
                    // Set before the broadcast so a receiver calling getStatus() sees EXPANDED.
                    setStatus( PlaylistStatus.EXPANDED );

                    // broadcast PLAYLIST_EXPANDED
                    if (childPlaylist != null)
                    {
                        // The current playlist is replaced before sendBroadcast(), so a receiver
                        // that calls getCurrentPlaylist() already gets the expanded one.
                        Intent _intent = new Intent();
                        _intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        _intent.addCategory( Intent.CATEGORY_DEFAULT );
                        // replace current playlist with the expanded one
                        setCurrentPlaylist( childPlaylist );
                        _intent.putExtra( EXTRA_PLAYLIST_ID, childPlaylist.getId() );
                        sendBroadcast( _intent );
                    }

                    // if requested, save the new playlist
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast, so a failed save sends a separate
                        // ERROR broadcast and leaves the status at ERROR_SAVING instead of
                        // EXPANDED.
                        savePlaylist( childPlaylist, filename );
                    }
                }
            }
            else
            {
                // no parentPlaylist to expand-- can't expand
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }
        }
        else if (ACTION_SAVE.equals( action ))
        {
            // savePlaylist() sets SAVING again itself. A null current playlist or a missing file
            // name ends in ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );
            // saves the 'current' playlist
            savePlaylist( getCurrentPlaylist(),
                          intent.getStringExtra( EXTRA_FILENAME ) );
        }
        else if (ACTION_CANCEL.equals( action ))
        {
            // do nothing---
            // we trap this action in the onStartCommand() method
        }
    }
}

/**
 * Returns the playlist only when the loader neither failed nor was cancelled and the file is young
 * enough. Otherwise it returns null, with the reason left in status. On cancel without an
 * exception, status stays as the caller set it; a failure without one sets ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis)
{
    // values for playlist, if not found this will return null
    Playlist playlist = null;

    // Kept in a field so a cancel from onStartCommand() or onDestroy() can mark this loader while
    // load() runs.
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null)
    {
        try
        {
            // Taken before load() so the time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            this.storage.load( this, filename );

            // check if cancelled and don't show results
            if (!this.storage.isCancelled() && !this.storage.hasFailed())
            {
                // A negative difference means the saved timestamp is ahead of the clock, so the
                // file is treated as stale. With the one-day default, a file saved 3,600,000 ms
                // ago is FRESH and one saved 90,000,000 ms ago is STALE.
                long diff = (now - this.storage.timestamp);
                // check age of file and compensate for roll back/jump forward of system
                // clock
                if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis))
                {
                    playlist = this.storage.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                }
                else
                {
                    playlist = null;
                    setStatus( PlaylistStatus.STALE );
                }
            }
            else if (this.storage.hasFailed())
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this handler must come first
            // to report NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch (IOException e)
        {
            playlist = null;
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
    }
    return playlist;
}

/**
 * Broadcasts SAVED with the file name on success. A null playlist, a null or empty file name, or
 * an IOException all fall through to the single error block at the end, which sets ERROR_SAVING.
 */
private void savePlaylist(Playlist playlist, String filename)
{
    if (playlist != null && filename != null && !filename.equals( "" ))
    {
        setStatus( PlaylistStatus.SAVING );

        // store current playlist
        this.storage = new Playlist.PlaylistLoader( playlist );
        if (this.storage == null)
        {
            return;
        }
        try
        {
            // The loader stays in storage during the write, and onDestroy() does not cancel it
            // while status is SAVING.
            this.storage.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            // broadcast PLAYLIST_SAVED
            Intent _intent = new Intent();
            _intent.setAction( BROADCAST_PLAYLIST_SAVED );
            _intent.addCategory( Intent.CATEGORY_DEFAULT );
            _intent.putExtra( EXTRA_FILENAME, filename );
            sendBroadcast( _intent );
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    {
        // Reached only when the save did not return early on success.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
}

/**
 * Keeps the field and the shared preference in step so other components can read the status with
 * getStatus() without a reference to this service.
 */
private void setStatus(PlaylistStatus status)
{
    this.status = status;

    SharedPreferences prefs = getSharedPreferences( SHARED_PREF_NAME, MODE_PRIVATE );
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString( SHARED_PREF_VALUE_STATUS, status.name() );
            // commit() writes synchronously, so the status is stored before the next step, such as
            // a broadcast, runs. Callers run on the worker thread, so the blocking write does not
            // hold up the main thread.
            editor.commit();
        }
    }
}

/**
 * Returns UNKNOWN when no status has been stored yet. The stored text must be a PlaylistStatus
 * name, since valueOf() throws IllegalArgumentException for any other.
 */
static PlaylistStatus getStatus(ContextWrapper context)
{
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences( SHARED_PREF_NAME, MODE_PRIVATE );
    if (prefs != null && prefs.contains( SHARED_PREF_VALUE_STATUS ))
    {
        String statusName = prefs.getString( SHARED_PREF_VALUE_STATUS,
                                             PlaylistStatus.UNKNOWN.name() );
        status = PlaylistStatus.valueOf( statusName );
    }
    return status;
}

/**
 * These helpers read the stored status, so they work from any component holding a context.
 */
static boolean isExpanding(ContextWrapper context)
{
    PlaylistStatus status = getStatus( context );
    return (status == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper context)
{
    PlaylistStatus status = getStatus( context );
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context)
{
    PlaylistStatus status = getStatus( context );
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

/**
 * Sends the status current at the time of the call, so callers set the status first. The file name
 * and playlist id are added only when non-null.
 */
private void broadcastError(String filename, String playlistId)
{
    Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, this.status.name() );
    if (filename != null)
    {
        intent.putExtra( EXTRA_FILENAME, filename );
    }
    if (playlistId != null)
    {
        intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    sendBroadcast( intent );
}

}
