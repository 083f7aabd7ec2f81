/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. The intent's action picks the
 * branch in onHandleIntent. Load and expand leave their result in the static currentPlaylist,
 * which expand and save then read, so a load or setCurrentPlaylist must come first. Each step goes
 * through setStatus, which keeps the status field and a private preference in step so other
 * components can query it through the static getStatus helpers. A cancel intent is caught in
 * onStartCommand on the main thread and reaches the worker only through volatile fields.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97430_PlaylistManager extends IntentService
{
    /**
     * Also the name of the private preferences file that holds the status, so getStatus reads the
     * same file setStatus writes; a status stored under an earlier name is no longer read after a
     * change.
     */
    private static final String TAG = "com.selrinex.Radio97430.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = "com.selrinex.Radio97430.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = "com.selrinex.Radio97430.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = "com.selrinex.Radio97430.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL_ACTION = "com.selrinex.Radio97430.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION = "com.selrinex.Radio97430.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.selrinex.Radio97430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_ACTION = "com.selrinex.Radio97430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_ACTION = "com.selrinex.Radio97430.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR_ACTION = "com.selrinex.Radio97430.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action strings, the extra keys have no class-specific segment, and one key serves
     * both the request intent and the result broadcast; for example the filename goes in with a
     * load and comes back in the loaded, not-loaded or error broadcast.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_EXPAND_FILES_RESOURCE_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_EXPAND_TITLES_RESOURCE_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_EXPAND_DESCRIPTIONS_RESOURCE_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_EXPAND_TRACK_TYPES_RESOURCE_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age of a loaded file: 24 × 60 × 60 × 1000 = 86400000 ms, one day, used only
     * when the load intent carries no max-age extra.
     */
    private static final long PLAYLIST_FILE_VALID_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared by every instance of this service, so a playlist produced by one request outlives the
     * instance that handled it and is what the next expand or save works on; null until a load, an
     * expand or setCurrentPlaylist supplies one.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile; the shown code never clears it, so once set, each later load or expand this
     * instance handles past its input checks is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status given to setStatus; onStartCommand and onDestroy read it
     * to leave a save in progress alone, and broadcastError copies its name into the error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent loader, created anew by each load and each save; kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from another thread.
     */
    private volatile PlaylistLoader loader;

    /**
     * Builder of the most recent expand; it is not cleared afterwards, so the cancel check after a
     * later load also consults it.
     */
    private volatile PlaylistBuilder expander;



    /**
     * Lets other components install the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio97430_PlaylistManager.currentPlaylist = playlist;
    }



    static Playlist getCurrentPlaylist()
    {
        return Radio97430_PlaylistManager.currentPlaylist;
    }



    /**
     * The string given to super names the worker thread.
     */
    public Radio97430_PlaylistManager()
    {
        super("Radio97430_PlaylistManager");
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
    }



    /**
     * Runs when the service stops, for example after the stopSelf in onStartCommand. A loader
     * still pending or running is marked cancelled by setting its state directly, unless the
     * status is SAVING, and a live builder is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = PlaylistLoader.TaskState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }



    /**
     * Runs on the main thread for each start request before the intent is queued for
     * onHandleIntent, so a cancel takes effect while an earlier request is still working; the
     * cancel intent is still passed to super and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId)
    {
        // check to see if we're being told to stop here
        if ((aIntent != null) && ACTION_CANCEL_ACTION.equals(aIntent.getAction()))
        {
            // Read by the worker thread after a load returns and before an expand builds.
            this.cancelled = true;
            
            // A save in progress is left to finish: the loader is marked cancelled only when the
            // status is not SAVING, while the builder is cancelled either way.
            if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
            {
                this.loader.state = PlaylistLoader.TaskState.CANCELLED;
            }
            
            if (this.expander != null)
            {
                this.expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation for a loader
            // or builder still pending or running.
            stopSelf();
        }

        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

    

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else.
     * 
     * @param aIntent
     *            The value passed to Context#startService(Intent).
     */
    @Override
    protected void onHandleIntent(final Intent aIntent)
    {
        if (aIntent != null)
        {
            final String action = aIntent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Written first so getStatus reports LOADING to other components for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = aIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra falls back to one day; zero or a negative value turns off the
                // age check in loadPlaylist.
                final long maxAgeMillisecs = aIntent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, PLAYLIST_FILE_VALID_MAX_AGE_MILLISECS);
                final Playlist loadedPlaylist;

                // An absent or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if ((filename == null) || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    // actually load the playlist
                    loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // cancelled?
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
                    {
                        // A cancelled loader makes loadPlaylist return null with the status still
                        // LOADING, so this cancel check must come before the null check; otherwise
                        // a cancel would go out as a not-loaded broadcast carrying LOADING.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        // loaded successfully, broadcast that fact
                        if (loadedPlaylist != null)
                        {
                            final Intent broadcast;

                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver that reacts by
                            // requesting expand or save finds this playlist.
                            Radio97430_PlaylistManager.currentPlaylist = loadedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // playlist didn't load! Take note
                        final Intent broadcast;

                        broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                        this.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Set before the input is checked, so a missing playlist moves from EXPANDING to
                // ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever load, expand or setCurrentPlaylist last left in the
                // shared field.
                final Playlist inputPlaylist = Radio97430_PlaylistManager.currentPlaylist;
                final String expandedPlaylistId;
                final Playlist expandedPlaylist;

                if (inputPlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else
                {
                    // check the intent params
                    final String expandedPlaylistFilename;
                    final boolean saveAfterExpanding;
                    final int expandFilesResId;
                    final int expandTitlesResId;
                    final int expandDescriptionsResId;
                    final int expandTrackTypesResId;
                    final String[] expandFilesArray;
                    final String[] expandTitlesArray;
                    final String[] expandDescriptionsArray;
                    final String[] expandTrackTypesArray;

                    expandedPlaylistId = inputPlaylist.getId();

                    // A missing resource id extra reads as 0.
                    expandFilesResId = aIntent.getIntExtra(EXTRA_EXPAND_FILES_RESOURCE_ID, 0);
                    expandTitlesResId = aIntent.getIntExtra(EXTRA_EXPAND_TITLES_RESOURCE_ID, 0);
                    expandDescriptionsResId = aIntent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RESOURCE_ID, 0);
                    expandTrackTypesResId = aIntent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RESOURCE_ID, 0);
                    expandedPlaylistFilename = aIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Saving is requested only when the flag is true and the filename is not the
                    // empty string; a null filename passes this test, and savePlaylist then
                    // reports it as ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(expandedPlaylistFilename)
                            && aIntent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false));

                    // cancelled?
                    if (this.cancelled)
                    {
                        // A cancel that arrived before this request started skips the build; the
                        // status set here is what the check after the build uses to avoid sending
                        // a second error broadcast.
                        expandedPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, inputPlaylist.getId());
                    }
                    else if (inputPlaylist != null)
                    {
                        // let's try to expand it
                        final Resources resources;

                        resources = this.getResources();
                        if (resources != null)
                        {
                            // Each expand gets a new builder held in the field, so a cancel from
                            // the main thread can reach it during the build.
                            this.expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getName());
                            if (this.expander != null)
                            {
                                // use the available resources to build tables and set up for expanding
                                expandFilesArray = resources.getStringArray(expandFilesResId);
                                expandTitlesArray = resources.getStringArray(expandTitlesResId);
                                expandDescriptionsArray = resources.getStringArray(expandDescriptionsResId);
                                expandTrackTypesArray = resources.getStringArray(expandTrackTypesResId);
                                // The builder takes the input's id and name. Its tracks and
                                // description are passed in, then the four resource
                                // arrays go to expand.
                                expandedPlaylist = this.expander.setTracks(inputPlaylist.getTracks()).setDescription(inputPlaylist.getDescription())
                                    .addTracks(expandFilesArray, expandTitlesArray, expandDescriptionsArray, expandTrackTypesArray).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // cancelled?
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported before the build
                    }
                    else if ((this.expander != null) && this.expander.isCancelled())
                    {
                        // Covers a cancel that landed during the build: the builder reports itself
                        // cancelled, and whatever build returned is not used.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandedPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // loaded successfully, rebuilt to specs, broadcast that fact
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast;

                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before broadcasting, so after a
                            // successful expand later requests see only the expanded playlist; the
                            // broadcast carries the built playlist's id.
                            Radio97430_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                            this.sendBroadcast(broadcast);
                        }

                        // should we save to the new filename?
                        if (saveAfterExpanding)
                        {
                            // Runs after the expanded broadcast, so receivers hear of the
                            // expansion first; savePlaylist then moves the status to SAVING and on
                            // to SAVED or ERROR_SAVING, with its own broadcast.
                            this.savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    }
                    else
                    {
                        // it didn't expand! Take note
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when the resources were unavailable or the build returned null.
                        this.broadcastError(null, expandedPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Set here as well as inside savePlaylist so that a null playlist or filename
                // still passes through SAVING before savePlaylist records ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load, expand or setCurrentPlaylist left; a null playlist
                // ends as ERROR_SAVING.
                final Playlist inputPlaylist = Radio97430_PlaylistManager.currentPlaylist;
                final String filename = aIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                this.savePlaylist(inputPlaylist, filename);
            }
            else if (ACTION_CANCEL_ACTION.equals(action))
            {
                // nothing more to do here, cancelling is handled in onStartCommand
            }
        }
    }



    /***
     * Attempts to load a playlist from the given file
     *
     * @param aPlaylistFilename
     *            file containing the saved Playlist data
     * @param maxAgeMillisecs
     *            Maximum (inclusive) age a loaded playlist is good
     *            for; zero or less means no limit
     * @return a Playlist object based on the given file, or
     *         <code>null</code> if the file could not be found, is stale or
     *         otherwise could not be loaded
     */
    private Playlist loadPlaylist(final String aPlaylistFilename, final long maxAgeMillisecs)
    {
        Playlist return_playlist;

        return_playlist = null;
        // A new loader for each load replaces any earlier one in the field, so cancels from the
        // main thread reach this load.
        this.loader = new PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before load runs, so the time spent reading the file does not count toward
                // the age.
                final long nowMillisecs = System.currentTimeMillis();

                this.loader.load(this, aPlaylistFilename);

                // If the loader was cancelled, this returns null and leaves status unchanged. If
                // it reports failure, this returns null with ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    // With the one-day default, now 100,000,000 and a stored timestamp of
                    // 10,000,000 give an age of 90,000,000 ms, over 86,400,000, so the result is
                    // STALE and null; an age of exactly 86,400,000 still passes. A negative age,
                    // from a timestamp later than now, is also STALE.
                    final long ageMillis = (nowMillisecs - this.loader.timestamp);
                    if ((maxAgeMillisecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs)))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is built only after the age check passes, so a stale file
                        // never becomes currentPlaylist.
                        return_playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // Caught before IOException, which FileNotFoundException extends, so a missing
                // file gets its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();

                // Any other read error ends as ERROR_LOADING with a null result.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return return_playlist;
    }



    /***
     * Saves the given playlist to the given filename
     * 
     * @param aPlaylist
     *            The playlist to save
     * @param aPlaylistFilename
     *            The filename to save to
     */
    private void savePlaylist(final Playlist aPlaylist, final String aPlaylistFilename)
    {
        boolean success;

        success = false;
        // A null playlist, a null filename or an empty filename skips to the error report below.
        if ((aPlaylist != null) && (aPlaylistFilename != null) && !"".equals(aPlaylistFilename))
        {
            this.setStatus(PlaylistStatus.SAVING);

            // The save replaces the loader in the field; while the status is SAVING, a cancel
            // leaves this loader alone.
            this.loader = new PlaylistLoader(aPlaylist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, aPlaylistFilename);
                    // success becomes true only after save returns without throwing; an
                    // IOException leaves it false and falls through to the error report.
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);

                    // saved successfully, broadcast that fact
                    final Intent broadcast;

                    broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, aPlaylistFilename);

                    this.sendBroadcast(broadcast);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        if (!success)
        {
            // save did not happen, report that!
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because broadcastError copies this.status into the
            // broadcast.
            this.broadcastError(aPlaylistFilename, null);
        }
    }



    /**
     * Keeps the status in the field and in the private preferences file named by TAG. commit
     * writes synchronously, so once this returns another component's getStatus sees the new value.
     * All callers shown run on the worker thread.
     */
    private void setStatus(final PlaylistStatus aStatus)
    {
        this.status = aStatus;

        final SharedPreferences prefs;

        prefs = this.getSharedPreferences(TAG, ContextWrapper.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor;

            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_STATUS, aStatus.name());
                prefsEditor.commit();
            }
        }
    }



    /**
     * Reads the status that setStatus stored, for callers outside the service; returns UNKNOWN
     * when nothing is stored yet. setStatus stores the enum name, which valueOf turns back into
     * the constant. The stored value outlives the service, so a service destroyed mid-load still
     * reads back as LOADING.
     */
    static PlaylistStatus getStatus(final ContextWrapper aContextWrapper)
    {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs;

        prefs = aContextWrapper.getSharedPreferences(TAG, ContextWrapper.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }



    static boolean isExpanding(final ContextWrapper aContextWrapper)
    {
        return (Radio97430_PlaylistManager.getStatus(aContextWrapper) == PlaylistStatus.EXPANDING);
    }



    static boolean isLoadingOrExpanding(final ContextWrapper aContextWrapper)
    {
        PlaylistStatus status;

        status = getStatus(aContextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }



    static boolean isSavingOrExpanding(final ContextWrapper aContextWrapper)
    {
        PlaylistStatus status;

        status = getStatus(aContextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }



    /***
     * Broadcast an error response
     * 
     * @param aFilename
     *            Playlist filename being loaded, if applicable
     * @param aPlaylistId
     *            Id of playlist in error, if applicable
     */
    private void broadcastError(final String aFilename, final String aPlaylistId)
    {
        // Every error goes out under one action, and the status extra tells the causes apart; the
        // filename and id extras are added only when non-null.
        final Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (aFilename != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, aFilename);
        }
        if (aPlaylistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }

        this.sendBroadcast(broadcast);
    }
}
