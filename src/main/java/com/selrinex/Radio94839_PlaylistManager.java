/*
 * Handles playlist requests on the IntentService worker thread, one at a time. LOAD reads a
 * playlist file and keeps it when recent enough, EXPAND appends tracks from string-array resources
 * to the current playlist, and SAVE writes the current playlist to a file. Every outcome is
 * announced by a broadcast carrying a file name, playlist id or status name. The static
 * currentPlaylist holds the shared result, and each status change is copied into private
 * SharedPreferences so other components can poll it. CANCEL is handled in onStartCommand on the
 * main thread and flags the loader and expander the worker is using.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94839_PlaylistManager extends IntentService {
    /**
     * Action names that pick the branch in onHandleIntent; only CANCEL is visible as a constant to
     * other classes in the package.
     */
    private static final String LOAD =
            "com.selrinex.Radio94839.PlaylistManager.action.LOAD";
    private static final String EXPAND =
            "com.selrinex.Radio94839.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.selrinex.Radio94839.PlaylistManager.action.SAVE";
    static final String CANCEL =
            "com.selrinex.Radio94839.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, each sent with Intent.CATEGORY_DEFAULT; only PLAYLIST_EXPANDED is visible
     * to other classes in the package.
     */
    private static final String BROADCAST_ERROR =
            "com.selrinex.Radio94839.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys used by both requests and broadcasts; unlike the action strings they carry no
     * Radio94839 segment.
     */
    static final String PLAYLIST_ID =
            "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILENAME =
            "com.selrinex.PlaylistManager.extra.FILENAME";
    static final String STATUS =
            "com.selrinex.PlaylistManager.extra.STATUS";
    static final String FILES_RES_ID =
            "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID =
            "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String MAX_AGE_MILLISECS =
            "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING =
            "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the persisted status under the key "STATUS"; written by
     * setStatus and read by getStatus.
     */
    private static final String SHARED_PREFS =
            "com.selrinex.Radio94839.PlaylistManager";

    /**
     * Static, so it outlives any one service instance in the process; LOAD and EXPAND replace it
     * only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Installs or clears the playlist EXPAND and SAVE act on; with null, EXPAND ends in
     * ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile; it is
     * never cleared, so each later LOAD or EXPAND on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The running load or save task, reachable from onStartCommand and onDestroy so they can mark
     * it CANCELLED; savePlaylist swaps in a save task.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder of the last EXPAND; it remains set, so a later LOAD also tests whether it was
     * cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status given to setStatus; it decides whether a cancel may touch loader and fills the
     * STATUS extra of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is used for the worker thread IntentService creates to run onHandleIntent.
     */
    public Radio94839_PlaylistManager() {
        super("Radio94839_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the service stops, also after the stopSelf in onStartCommand; only pending or
     * running tasks are cancelled, and the loader is left alone while status is SAVING.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts while the worker is
     * still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service stop, which leads to onDestroy cancelling any task still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is queued anyway; when handled, it falls into the empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Process the Intent which started this service.
     *
     * @param intent the intent which started this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist oldPlaylist;
        Playlist newPlaylist;
        boolean doSavePlaylist;

        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Load the playlist from the given file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Default limit is 24 hours, 24 × 3,600,000 = 86,400,000 ms; 0 or a negative value
                // disables the age check in loadPlaylist.
                long maxAge =
                        intent.getLongExtra(MAX_AGE_MILLISECS, 24 * DateUtils.HOUR_IN_MILLIS);
                // A null or empty name ends as ERROR_LOADING with an ERROR broadcast, which lacks
                // FILENAME when the name is null.
                if ((filename != null) && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Tested after loading, so a CANCEL during the load wins even if a playlist
                    // was returned; the expander test also catches a cancelled earlier EXPAND on
                    // this instance.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        // The operation has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The ERROR broadcast carries STATUS CANCELLED_LOADING and the file name;
                        // currentPlaylist is not changed.
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // Make the newly created playlist current and broadcast its having been loaded
                        currentPlaylist = newPlaylist;
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(FILENAME, filename);
                            // Only the file name is sent; the playlist is reachable through
                            // getCurrentPlaylist.
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist could not be loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if load returned null.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No file name was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Uses whatever playlist is current when this intent is handled, for example one
                // set by a LOAD queued earlier, because intents are handled in arrival order.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // Expand the playlist and broadcast the success
                    String oldPlaylistId = oldPlaylist.getId();
                    // A missing extra gives 0, not a valid resource id, so all four extras must be
                    // supplied for getStringArray to find arrays.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Requires SAVE_AFTER_EXPANDING true and a non-empty name; a null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    doSavePlaylist = ((!"".equals(filename)) && (
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));
                    // Early return: no builder, no save, and the ERROR broadcast carries the old
                    // playlist id.
                    if (cancelled) {
                        // The operation has been cancelled
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        return;
                    } else {
                        // oldPlaylist cannot be null on this path, so the application resources
                        // are always taken.
                        final Resources resources =
                                (oldPlaylist != null
                                        ? getResources() : null);
                        if (resources != null) {
                            // The result keeps the old id, name, description
                            // and tracks, with the resource arrays appended after the old tracks.
                            // PLAYLIST_EXPANDED therefore carries the unchanged id.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
                            // The builder goes into the field before building so a CANCEL arriving
                            // meanwhile can reach it; the arrays follow the order of the extras.
                            newPlaylist = ((expander != null)
                                    ? expander
                                    .setTracks(oldPlaylist.getTracks())
                                    .setDescription(oldPlaylist.getDescription())
                                    .addTracks(resources.getStringArray(filesResId),
                                            resources.getStringArray(titlesResId),
                                            resources.getStringArray(descriptionsResId),
                                            resources.getStringArray(trackTypesResId))
                                    .build()
                                    : null);
                        } else {
                            newPlaylist = null;
                        }
                    }
                    // Tested after building, so a cancel during the build discards the result and
                    // the old playlist stays current.
                    if ((expander != null) && (expander.isCancelled())) {
                        // The operation has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // Make the newly created playlist current and broadcast its having expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The only place EXPAND replaces currentPlaylist, after the cancel
                            // check, so failure or cancellation keeps the old playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, each save outcome with its own
                        // broadcast.
                        if (doSavePlaylist) {
                            final Playlist _newPlaylist = newPlaylist;
                            savePlaylist(_newPlaylist, filename);
                        }
                    } else {
                        // The playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when build produced no playlist; currentPlaylist is unchanged.
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // There is no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a file name nor an id is available in this branch, so the ERROR
                    // broadcast has only STATUS.
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Writes the current playlist; a null playlist or missing name gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Everything that this thread would do has already been canceled.
            }
        }
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
     * fresh enough. Otherwise it returns null with status saying why, or still LOADING after a
     * cancelled start.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Put in the field before loading so onStartCommand can flag it during the load; the
        // caller's cancel test reads the same object.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so reading time is not added to the file's measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    // The operation has been cancelled or has failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age of the loader's timestamp relative to the time captured before loading.
                    long oldness = now - loader.timestamp;
                    // With the default 86,400,000 ms limit, a 25-hour-old timestamp gives
                    // 90,000,000 > 86,400,000, so STALE; a future timestamp gives a negative age,
                    // also STALE; maxAge 0 accepts any age.
                    if ((maxAge > 0L) && ((oldness < 0L) || (oldness > maxAge))) {
                        // Ignore the old file
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the file
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to precede
                // the next one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Validates its inputs, writes through a loader wrapping the playlist, and broadcasts SAVED or
     * ERROR with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final Intent broadcastIntent;

        // Bad input ends in ERROR_SAVING and leaves the loader field as it was.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy and CANCEL leave this save alone while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // Only IOException is caught; the ERROR broadcast carries STATUS ERROR_SAVING.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field, then persists the name with commit, a synchronous write, so getStatus from
     * another component sees it once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor sharedPreferencesEditor;

        status = value;
        sharedPreferences =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", value.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns the persisted status or UNKNOWN if none is stored; valueOf throws
     * IllegalArgumentException for text that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            result =
                    PlaylistStatus.valueOf(
                            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Answers from the persisted status, so the result reflects the last status set even once the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * STATUS is read at call time, so callers set the failure status beforehand; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
