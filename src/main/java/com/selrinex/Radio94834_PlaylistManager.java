/*
 * An IntentService that loads, expands and saves the app's current playlist on its single worker
 * thread, and reports each outcome by broadcast. An incoming intent's action selects loading a
 * file (with a freshness check), rebuilding the current playlist from four caller-supplied
 * string-array resources, or writing it to a file. The result is kept in the static
 * currentPlaylist field. Every step passes through setStatus, which updates the volatile status
 * and also persists it to private SharedPreferences so other components can poll it via getStatus.
 * A CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * builder through shared volatile fields.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and runs onHandleIntent for one at a time on a background thread,
 * so a load, expand and save never overlap within one instance.
 */
public class Radio94834_PlaylistManager extends IntentService {

    /**
     * The action of an incoming intent must equal one of these four strings; onHandleIntent
     * ignores any other action.
     */
    static final String ACTION_LOAD = "com.selrinex.Radio94834.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.selrinex.Radio94834.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.selrinex.Radio94834.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.selrinex.Radio94834.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcasts use these actions with CATEGORY_DEFAULT added, so receivers must filter
     * on the action and that category.
     */
    static final String ACTION_BCAST_PLAYLIST_LOADED = "com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BCAST_PLAYLIST_NOT_LOADED = "com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BCAST_PLAYLIST_EXPANDED = "com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BCAST_PLAYLIST_SAVED = "com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BCAST_ERROR = "com.selrinex.Radio94834.PlaylistManager.broadcast.ERROR";

    /**
     * Keys used both for the extras callers put in request intents and for the extras this service
     * puts in its broadcasts.
     */
    static final String EXTRA_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus persists the name of the latest
     * PlaylistStatus and getStatus reads it back.
     */
    static final String PREFS_FILENAME = "com.selrinex.Radio94834.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Default maximum playlist age for LOAD: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    static final long MILLISEC_DAY = 86400000L;


    // the current playlist, managed by PlaylistManager
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. A new loader is created for each load, and also for each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and only ever to true, so once set it stays true for this
     * service instance and later LOAD or EXPAND requests report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus. The cancel paths read it to leave a
     * loader alone while a save is under way.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio94834_PlaylistManager() {
        super("Radio94834_PlaylistManager");
    }

    /**
     * Lets other components install or read the playlist this service works on; EXPAND and SAVE
     * both operate on whatever is stored here.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist () {
        return (currentPlaylist);
    }



    @Override
    public void onCreate() {

        super.onCreate();

    }


    @Override
    public void onDestroy() {
        // When the service is torn down, any pending or running load is marked CANCELLED and any
        // pending or running expansion is cancelled, except that a loader used for saving is never
        // interrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    /**
     * Standard Service method called when sending an Intent via Context.startService();
     * handles the cancel action immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
        // expansion that is blocking the worker thread in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // While status is SAVING the loader field holds the saving loader, so it is
                // skipped to let the write finish.
                if (status != PlaylistStatus.SAVING && loader != null)
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService to be queued; the queued
        // CANCEL then does nothing in onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // handle intent to load, expand, or save playlist
        if (intent != null) {

            final String action = intent.getAction();


            // load playlist from file
            if (ACTION_LOAD.equals(action)) {

                // set current status
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; loadPlaylist treats zero or a negative
                // value as no age limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_DAY);

                Playlist playlist = null;

                // did the caller specify the filename to load?
                if (filename == null || "".equals(filename)) {

                    // not OK, return error status and filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error broadcast carries the ERROR_LOADING status and the filename extra
                    // only if the name was non-null (an empty string is still included).
                    broadcastError(filename, null);

                } else {


                    // do the load
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation takes priority over any result: even a playlist that loaded
                    // successfully is discarded and reported as CANCELLED_LOADING with the
                    // filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        // loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {


                        // On success, currentPlaylist is replaced before the broadcast is sent, so
                        // a receiver reacting to PLAYLIST_LOADED already sees the new playlist via
                        // getCurrentPlaylist.
                        if (playlist != null) {


                            // got playlist - broadcast PLAYLIST_LOADED notification
                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store the playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);

                            }


                        } else {

                            // else, didn't get playlist - broadcast PLAYLIST_NOT_LOADED notification
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever status loadPlaylist last set, e.g. STALE or
                            // NOT_FOUND. If the loader reported an error without throwing, it is
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);

                        }

                    }

                }

            }


            // expand playlist - merge playlist tracks with data from the caller's resource arrays
            else if (ACTION_EXPAND.equals(action)) {


                // Status is persisted as EXPANDING before any work starts, so isExpanding and the
                // other helpers report it while the arrays are read and built.
                setStatus(PlaylistStatus.EXPANDING);


                // use a local pointer to the playlist to be expanded, in case another playlist is loaded while we're expanding
                final Playlist inputPlaylist = currentPlaylist;

                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither filename nor playlist id.
                if (inputPlaylist != null) {

                    String plistId = inputPlaylist.getId();

                    Playlist expandedPlaylist = null;

                    // get the resource ids of the resources that were specified by caller
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    // Each id defaults to 0 if absent; the caller must supply all four, because
                    // each one is passed to getStringArray below.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // check if caller wants us to save playlist to file on success
                    final String saveFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the flag extra is true and the filename is not the
                    // empty string; a missing (null) name passes this test but is then rejected
                    // inside savePlaylist, which broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(saveFilename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this intent was handled ends the request here
                    // without building anything.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;

                    } else {

                        // get the resources containing the arrays specified by caller
                        final Resources resources = getResources();
                        if (resources != null) {

                            // expand the current playlist
                            final String baseUrl = inputPlaylist.getName();
                            // The new builder is keyed by the input playlist's id and takes its
                            // name as the base URL; the description is then copied over, and the
                            // tracks come only from the resource arrays.
                            final String playlistId = inputPlaylist.getId();

                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it while build() is running.
                            expander = new Playlist.PlaylistBuilder(playlistId,baseUrl);
                            if (expander != null) {

                                // The four arrays are passed to addTracks together; how their
                                // entries pair up or differ in length is decided inside
                                // PlaylistBuilder.
                                String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descs = resources.getStringArray(descResId),
                                        types = resources.getStringArray(typesResId);

                                // do expansion
                                expandedPlaylist = expander
                                        .setDescription(inputPlaylist.getDescription())
                                        .addTracks(files, titles, descs, types)
                                        .build();

                            }

                        }

                    }

                    // if the expander got cancelled, tell user
                    if ((expander != null && expander.isCancelled())) {

                        // Checked before the result, so a cancellation during build reports
                        // CANCELLED_EXPANDING with the id captured at the start even if build
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plistId);

                    } else if (expandedPlaylist != null) {


                        // Success order: status EXPANDED, currentPlaylist replaced, broadcast with
                        // the new id, then the optional save, which changes the status again to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);


                        // got expanded playlist - broadcast PLAYLIST_EXPANDED notification
                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // store the playlist
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);

                        }


                        // if caller asked for it, and playlist expanded OK, save playlist to file
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFilename);

                    }

                    // didn't get expanded playlist - broadcast error
                    else {

                        // Reached when build returned null or getResources returned null; the
                        // status is ERROR_EXPANDING and the broadcast carries the input playlist's
                        // id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plistId);

                    }

                } else {

                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }


            }


            // save playlist tracks to specified file
            else if (ACTION_SAVE.equals(action)) {


                // Saves whatever currentPlaylist holds at the moment this intent is handled, which
                // may be a playlist from a load or an expansion that was queued earlier.
                setStatus(PlaylistStatus.SAVING);


                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // broadcasts error if saving fails
                savePlaylist(currentPlaylist, filename);


            }


            // cancel loading/expanding
            else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand
            }

        }

    }


    /**
     * Creates a fresh loader, reads the file and returns the playlist only if it loaded, was not
     * cancelled and passes the age check; in every other case it returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {

        final long now = System.currentTimeMillis();
        Playlist result = null;

        // Assigning the field before load starts is what makes a concurrent CANCEL able to reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // try loading the playlist
                loader.load(this, filename);

                // When the loader was cancelled without failing, no status is set here; status
                // stays LOADING and onHandleIntent then reports CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {

                    // check freshness

                    // get last modified time of the file containing playlist
                    long age = now - loader.timestamp;

                    // Example with the default one-day limit: a timestamp 2 h old gives age
                    // 7,200,000 ms, which is below 86,400,000, so the playlist is FRESH; a
                    // timestamp 25 h old, or one in the future (age < 0), makes it STALE. A limit
                    // of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {

                        // playlist is stale - don't return it
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // got playlist, and is fresh: return it
                        result = loader.getPlaylist(this);

                        // got fresh playlist
                        setStatus(PlaylistStatus.FRESH);

                    }

                } else if (loader.hasFailed()) {

                    // The loader reported an error without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException ex) {

                // file not found
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        // The result is null for a stale, missing, failed or cancelled load; onHandleIntent tells
        // these cases apart only through status.
        return (result);

    }


    /**
     * Writes the playlist through a loader wrapping it and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException instead falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // can save playlist

            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the field, which is why the cancel paths test for SAVING
            // before touching loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                // save is possible
                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // broadcast file was saved successfully
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here skips the shared failure handling below, which every other
                    // path through the method reaches.
                    return ;

                } catch (IOException ex) {

                    ex.printStackTrace();

                    // let code at bottom of method set failure status and broadcast error

                }

            }

        }

        // can't / failed to save playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the ERROR_SAVING status and the filename, if one was given.
        broadcastError(filename, null);

    }


    /**
     * Every status change goes through here, so the persisted value always matches the in-memory
     * field right after the call.
     */
    private void setStatus (PlaylistStatus newStatus) {

        status = newStatus;

        // store current status in application preferences
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously on the calling thread, so the new status is on
                // disk before the following broadcast is sent.
                prefsEditor.commit();
            }
        }

    }


    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper of the app without a reference to the service; it returns UNKNOWN if no
     * status has ever been stored.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // read current status from application preferences
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                result =
                    PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (result);
    }


    /**
     * True only while an expansion is in progress, based on the last persisted status.
     */
    static boolean isExpanding (ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * A completed state such as FRESH, STALE or EXPANDED returns false here.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Pairs SAVING with EXPANDING because an expansion may be followed by a save within the same
     * request.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Sends a single ERROR broadcast whose status extra is the current status, so callers must
     * call setStatus first; the filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // one or more error(s); notify UI
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);

    }


} // end of Radio94834_PlaylistManager IntentService
