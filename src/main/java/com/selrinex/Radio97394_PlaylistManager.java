/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * both as a broadcast and as a status name kept in private shared preferences. LOAD reads a
 * playlist file through a PlaylistLoader, refuses it as STALE when its age falls outside the
 * allowed window, and otherwise stores it in a static field. EXPAND takes that stored playlist,
 * appends tracks read from four string-array resources through a PlaylistBuilder, and stores the
 * result back. SAVE writes the stored playlist to a file, so both EXPAND and SAVE need an earlier
 * successful LOAD or EXPAND in the same process. A CANCEL intent raises flags and cancels the
 * current loader or builder on the main thread, and the worker checks those flags before reporting
 * a result.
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
 * As an IntentService, intents reach onHandleIntent one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are what the two
 * threads share.
 */
public class Radio97394_PlaylistManager extends IntentService {
    /**
     * Last status passed to setState. broadcastError and the not-loaded broadcast read it, and
     * onDestroy and onStartCommand read it to avoid cancelling a loader that is saving.
     */
    private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * same instance reports cancellation.
     */
    private volatile boolean canceled;
    /**
     * Holds whichever loader was created last, either the reading one from loadPlaylist or the
     * writing one from savePlaylist; the cancel paths reach it through this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives a single service instance and is handed from LOAD to EXPAND
     * and SAVE; it is null until something sets it.
     */
    private static Playlist loadedPlaylist;


    /**
     * Constructor
     * Names the worker thread
     */
    public Radio97394_PlaylistManager() {
        super("Radio97394_PlaylistManager");
    }

    /**
     * Called before the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts are sent, so a receiver
     * that calls getLoadedPlaylist already sees the new playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio97394_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Called when the service instance is destroyed, e.g.: if app is terminated
     * Cancels any loading or expanding operation.
     */
    @Override
    public void onDestroy() {
        // Abort playlist loading if in progress, unless a playlist is being saved
        if (state != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancels by writing the loader's state field directly; loadPlaylist then sees
            // isCancelled and keeps no playlist.
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        // Abort playlist expanding if in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Called when the service instance is sent Intent
     * Cancels any loading/expanding operation upon CANCEL intent and then stops itself
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, before it is queued, so a
            // cancel can reach work that the worker thread is still busy with.
            if(action != null && "com.selrinex.Radio97394.PlaylistManager.action.CANCEL".equals(action)) {
                canceled = true;
                // When the state is SAVING, the loader is a writer made by savePlaylist, so it is
                // left running and the save can finish.
                if(state != PlaylistStatus.SAVING && loader != null)
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // The intent is still passed to super below, so it is queued and later reaches
                // onHandleIntent, where the CANCEL branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads/expands/saves playlist if Intent has proper action code
     * Broadcasts events to notify of what is happening.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //Check that Intent is not null
        if (intent != null) {
            final String action = intent.getAction();

            //Load playlist and wait for loading to finish
            if ("com.selrinex.Radio97394.PlaylistManager.action.LOAD".equals(action)) {
                setState(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // The default is 24*60*60*1000 = 86,400,000 ms, one day, and it fits in an int. A
                // value of zero or less turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                // Do nothing unless filename is valid
                if(filename != null && !"".equals(filename)) {
                    // This local playlist hides the static field of the same name; the static
                    // field changes only through setLoadedPlaylist below.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Broadcast status after loading playlist
                    if (!canceled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if(loadedPlaylist != null) {
                                final Intent broadcastPlaylistLoaded = new Intent();
                                broadcastPlaylistLoaded
                                        .setAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful,
                                // uncancelled load; stale or failed loads leave the earlier one in
                                // place.
                                Radio97394_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                broadcastPlaylistLoaded
                                        .putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastPlaylistLoaded);
                            }
                        } else {
                            // STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcastPlaylistNotLoaded = new Intent();
                            broadcastPlaylistNotLoaded
                                    .setAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastPlaylistNotLoaded.putExtra(
                                    "com.selrinex.PlaylistManager.extra.STATUS", state.name());
                            broadcastPlaylistNotLoaded.putExtra(
                                    "com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastPlaylistNotLoaded);
                        }
                    } else {
                        // setState must come before broadcastError, because broadcastError puts
                        // the current state into its STATUS extra.
                        setState(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else  {
                    // A missing or empty filename is reported as ERROR_LOADING; with a null
                    // filename the error broadcast carries no FILENAME extra.
                    setState(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // Expand playlist and wait for expanding to finish
                // Adds the tracks given by the resource arrays and fires broadcasts upon expanding
                // success, failure and cancelation
            } else if ("com.selrinex.Radio97394.PlaylistManager.action.EXPAND".equals(action)) {
                setState(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist the last LOAD or EXPAND stored; without one,
                // the error broadcast carries neither filename nor id.
                final Playlist playlistToExpand = Radio97394_PlaylistManager.getLoadedPlaylist();

                if(playlistToExpand == null) {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String playlistId = playlistToExpand.getId();
                    // Get array resource ids
                    final int filesExtra = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesExtra = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrExtra  = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeExtra   = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saveExtra can be true with
                    // no filename; savePlaylist then rejects the null location and reports
                    // ERROR_SAVING.
                    final boolean saveExtra = !"".equals(filename)
                            && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips building, and the method
                    // returns at once.
                    if (canceled) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building, so a CANCEL on
                            // the main thread can call expander.cancel() while build runs.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
                            if (expander != null) {
                                String[] fileList = res.getStringArray(filesExtra);
                                String[] titleList = res.getStringArray(titlesExtra);
                                String[] descrList = res.getStringArray(descrExtra);
                                String[] typeList = res.getStringArray(typeExtra);

                                // The builder starts from the stored playlist's own tracks and
                                // description, then adds the tracks from the four resource arrays,
                                // and build gives a new playlist.
                                expandedPlaylist = expander.setTracks(playlistToExpand.getTracks())
                                        .setDescription(playlistToExpand.getDescription())
                                        .addTracks(fileList, titleList, descrList, typeList)
                                        .build();
                            }
                        }
                    }
                    // A cancel during building is checked first, so any playlist that build
                    // returned is dropped and the stored playlist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast; with saving requested, the
                        // state then moves on to SAVING and then SAVED or ERROR_SAVING.
                        setState(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastPlaylistExpanded = new Intent();
                            broadcastPlaylistExpanded
                                    .setAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio97394_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            broadcastPlaylistExpanded
                                    .putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastPlaylistExpanded);
                        }
                        // If SAVE_AFTER_EXPANDING parameter is set, save playlist immediately
                        if (saveExtra) {
                            // Saves the new playlist to the file named in the same intent, after
                            // the expanded broadcast has gone out.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setState(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            //Save playlist and wait for saving to finish
            } else if ("com.selrinex.Radio97394.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist runs, so a cancel or onDestroy in the meantime
                // leaves the loader alone; if savePlaylist rejects its inputs, it reports
                // ERROR_SAVING.
                setState(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");

                savePlaylist(Radio97394_PlaylistManager.getLoadedPlaylist(), filename);

            } else if ("com.selrinex.Radio97394.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads last available playlist in case it is not stale.
     */
    private Playlist loadPlaylist(final String playlistAssetFileName, final long maxAgeMillisecs) {
        // Stored in the field, not a local, so onStartCommand and onDestroy can mark it CANCELLED
        // while load runs.
        loader = new Playlist.PlaylistLoader();  // Fire up loader
        Playlist loadedPlaylist = null;
        if(loader != null) {
            try {  // Check if playlist is not stale prior to loading
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistAssetFileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Age in milliseconds between the start of this call and the loader's
                    // timestamp field.
                    final long pl_age = currentTimeMillis - loader.timestamp;

                    // With the default window of 86,400,000, a timestamp 10 hours old gives
                    // 36,000,000 and is FRESH, one 30 hours old gives 108,000,000 and is STALE,
                    // and a timestamp later than now gives a negative age and is STALE as well.
                    if (maxAgeMillisecs > 0 && (pl_age < 0 || pl_age > maxAgeMillisecs)) {
                        setState(PlaylistStatus.STALE);  //Give up because playlist is stale
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);  //Load playlist
                        setState(PlaylistStatus.FRESH);
                    }
                } else if(loader.hasFailed()) {
                    setState(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {  // No playlist found
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setState(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves playlist to the given file
     */
    private void savePlaylist(Playlist playlist2save, String location) {
        // A null playlist or a null or empty location skips straight to the ERROR_SAVING report at
        // the end.
        if(playlist2save != null && location != null && !"".equals(location)) {
            setState(PlaylistStatus.SAVING);
            // This writer replaces the loader field, which is why the cancel paths check for
            // SAVING before touching the loader.
            loader = new Playlist.PlaylistLoader(playlist2save);
            if(loader == null) return;
            try {
                loader.save(this, location);
                setState(PlaylistStatus.SAVED);

                //Broadcast "playlist saved" message
                Intent broadcastPlaylistSaved = new Intent();
                broadcastPlaylistSaved
                        .setAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastPlaylistSaved
                        .putExtra("com.selrinex.PlaylistManager.extra.FILENAME", location);
                sendBroadcast(broadcastPlaylistSaved);
                // Returning here keeps a successful save from reaching the ERROR_SAVING report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //If none of above succeeded:
        setState(PlaylistStatus.ERROR_SAVING);
        broadcastError(location, null);
    }

    /**
     * Stores the status in memory for this instance and in shared preferences for the static
     * readers; commit writes at once, so the value can be read as soon as this returns.
     */
    private void setState(PlaylistStatus state) {
        this.state = state;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97394.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", state.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the stored status without needing the service, so it can be called after the service
     * has stopped; it is UNKNOWN until the first setState, and valueOf throws
     * IllegalArgumentException for a string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getState(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97394.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            state = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return state;
    }

    /**
     * The stored status stays as the last value written by setState, so these checks reflect the
     * last recorded step, not whether the service is still alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getState(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = getState(context);
        return  state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = getState(context);
        return  state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    /** Sends broadcast with current status and, if given, playlist's filename and id **/
    private void broadcastError(String filename, String playlistId) {
        // Sent for each failed or cancelled step; receivers tell the cause apart by the STATUS
        // extra, which is the state set just before the call.
        Intent intent = new Intent();
        intent
                .setAction("com.selrinex.Radio97394.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.selrinex.PlaylistManager.extra.STATUS", state.name());
        if(filename != null)
                intent.putExtra(
                        "com.selrinex.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra(
                    "com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
}
