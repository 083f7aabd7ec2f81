/*
 * Runs playlist jobs one at a time on a background worker thread: it loads a saved playlist from a
 * file and checks its age, expands the current playlist with tracks taken from four string-array
 * resources, and saves a playlist back to a file. Each outcome is announced by broadcast. A
 * successful load or expand replaces the static currentPlaylist, which later expand and save
 * requests build on and other components read through getCurrentPlaylist. Each step records a
 * PlaylistStatus both in a field and in a private preferences file, so the static getStatus,
 * isBusy and related helpers can query it from any context. ACTION_CANCEL is handled on the main
 * thread in onStartCommand, before it is queued. It raises a flag and cancels the active loader or
 * builder, and the worker checks for this after its blocking steps.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97404_PlaylistManager extends IntentService {

    // + Save current Playlist (this is static, the only one in this class) +
    private static Playlist currentPlaylist;

    /**
     * Lets callers seed or replace the playlist that ACTION_EXPAND builds on and ACTION_SAVE
     * writes, without a load; the field is static, so every instance of this service sees the
     * change.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Null until a load succeeds, an expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    // + Actions =+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=
    /**
     * Load a Playlist
     *
     * Extras: String "FILENAME"
     *         long "MAX_AGE_MILLISECS"
     *
     * Load and broadcast status message.
     */
    private static final String ACTION_LOAD = "com.selrinex.Radio97404.PlaylistManager.action.LOAD";

    /**
     * Populate a Playlist with tracks.
     *
     * Extras: int "FILES_RES_ID"
     *         int "TITLES_RES_ID"
     *         int "DESCRIPTIONS_RES_ID"
     *         int "TRACK_TYPES_RES_ID"
     *         String "FILENAME"
     *         boolean "SAVE_AFTER_EXPANDING"
     *
     */
    private static final String ACTION_EXPAND = "com.selrinex.Radio97404.PlaylistManager.action.EXPAND";

    /**
     * Save a complete Playlist.
     *
     * Extras: String "FILENAME"
     *
     */
    private static final String ACTION_SAVE = "com.selrinex.Radio97404.PlaylistManager.action.SAVE";

    /**
     * Cancel loading, expanding or saving a Playlist
     */
    public static final String ACTION_CANCEL = "com.selrinex.Radio97404.PlaylistManager.action.CANCEL";

    // + Extras +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=
    public static final String EXTRA_STATUS =
            "com.selrinex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.selrinex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // + Broadcasts.
    /**
     * Playlist is loaded, ready to read.
     * Extra: EXTRA_FILENAME = filename
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * No playlist or older than allowed
     * Extra: EXTRA_STATUS (why it was not loaded)
     *        EXTRA_FILENAME (file looked at)
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Playlist is loaded and expanded with tracks
     * Extra: EXTRA_PLAYLIST_ID (id of playlist)
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Playlist is saved
     * Extra: EXTRA_FILENAME (file name saved to, for reference only)
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error attempting to handle a playlist
     * Extra: EXTRA_STATUS (reason for the error)
     *        EXTRA_FILENAME (file name involved in the error)
     *        EXTRA_PLAYLIST_ID (id of playlist)
     */
    public static final String BROADCAST_ERROR =
            "com.selrinex.Radio97404.PlaylistManager.broadcast.ERROR";

    // Name of the preferences file holding the last status
    private static final String TAG = "com.selrinex.Radio97404.PlaylistManager";

    /**
     * Replaced by every load and every save, so it always points at the latest file operation; the
     * worker thread writes it while onStartCommand and onDestroy read it on the main thread, which
     * is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A new builder per ACTION_EXPAND, kept in a field so a cancel arriving during addTracks or
     * build can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL and not reset anywhere in this class, so once set it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The last value given to setStatus; broadcastError sends it as the reason, and onDestroy
     * reads it to decide whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio97404_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio97404_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding going on, but let a save finish.

        if ( status != PlaylistStatus.SAVING ) {
            // Only a loader that is pending or running is marked cancelled, by writing its state
            // field; this whole block is skipped while status is SAVING, so a write in progress
            // can finish.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }

        // Unlike the loader, the builder is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /*
     * When this service is explicitly started it can cancel ongoing processing.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is still busy with an earlier intent.
        if ( intent != null ) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }

        // The cancel intent is still handed to super and queued, and it reaches onHandleIntent as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Called on the single worker thread, one intent at a time in arrival order, so a load, an
        // expand and a save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            // ==========================================================================================
            if (ACTION_LOAD.equals(action)) {
                // In case we know it is loading at this point.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours; a caller passing 0 or a
                // negative value turns the age check in loadPlaylist off.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist pl = null;

                // A null or empty name skips loading and goes to the error branch with
                // ERROR_LOADING.
                if ( (fileName != null) && !"".equals(fileName) ) {

                    // Blocks until the read ends and returns null when the file is stale, missing,
                    // unreadable or cancelled, leaving the reason in status.
                    pl = loadPlaylist(fileName, maxAgeInMs);

                    // Bail if there is cancellation...
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // Cancellation is tested before success, so a cancel that arrives after a
                        // complete load still discards the playlist and leaves currentPlaylist
                        // unchanged; a cancelled builder left over from an earlier expand also
                        // counts here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (pl != null) {

                        // Broadcast Playlist loaded
                        if (pl != null) {
                            // currentPlaylist changes only on this path; the broadcast carries
                            // just the file name, and receivers fetch the playlist itself through
                            // getCurrentPlaylist.
                            Intent nIntent = new Intent();
                            nIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            nIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make it available...
                            currentPlaylist = pl;
                            nIntent.putExtra(EXTRA_FILENAME, fileName);
                            // status set in loadPlaylist() if success
                            sendBroadcast(nIntent);
                        }

                    } else {

                        // Broadcast Playlist not loaded. Status set in loadPlaylist()
                        Intent nIntent = new Intent();
                        // Example: with the default limit, a file stamped 30 hours ago gives an
                        // age of 108,000,000 ms, which is more than 86,400,000, so status is STALE
                        // and this broadcast carries STATUS "STALE".
                        nIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        nIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        nIntent.putExtra(EXTRA_STATUS, status.name());
                        nIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(nIntent);

                    }

                } else { // no filename given
                    // An empty name is sent with the error; a null name is left out by
                    // broadcastError.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            // ==========================================================================================
            } else if (ACTION_EXPAND.equals(action)) {
                // In case we know it is expanding at this point.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = null;
                // Starts as an empty string rather than null, so error broadcasts sent after the
                // current playlist has been found always include an id extra.
                String plId = "";

                // Which Playlist?
                if (currentPlaylist != null) {
                    plId = currentPlaylist.getId();

                    // All four ids must be supplied; a missing extra defaults to 0, which names no
                    // resource.
                    final int trackFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a name that is not empty; a null name passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before building is reported at once; the CANCELLED_EXPANDING
                    // status it sets makes the check after the build skip a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());

                    } else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The new playlist keeps the current playlist's id and name, so
                            // listeners that match on EXTRA_PLAYLIST_ID still recognise it.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());

                            if (expander != null) {

                                // These four arrays are handed to addTracks together, in this
                                // order: files, titles, descriptions, types.
                                final String[] files = resources.getStringArray(trackFilesId);
                                final String[] titles = resources.getStringArray(trackTitlesId);
                                final String[] descs = resources.getStringArray(trackDescsId);
                                final String[] types = resources.getStringArray(trackTypesId);

                                pl = expander
                                        .setDescription(currentPlaylist.getDescription())
                                        .addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }

                    // Bail if there is cancellation
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build.
                    } else if ((expander != null) && expander.isCancelled()) {
                        // The builder was cancelled during the build by ACTION_CANCEL or
                        // onDestroy, so any result is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);

                    } else if (pl != null) {

                        // Status becomes EXPANDED before the broadcast goes out, so a receiver
                        // that calls getStatus sees the new value.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast playlist is expanded
                        if (pl != null) {
                            Intent nIntent = new Intent();
                            nIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            nIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make this the current playlist
                            currentPlaylist = pl;
                            nIntent.putExtra(EXTRA_PLAYLIST_ID, pl.getId());
                            sendBroadcast(nIntent);
                        }

                        // The save runs after the expand broadcast on the same worker thread, so
                        // listeners get a second broadcast and status moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(pl, fileName);
                        }

                    } else {
                        // Reached when the resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }

                } else { // No playlist
                    // There is no current playlist, so the error goes out with neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // ==========================================================================================
            } else if (ACTION_SAVE.equals(action)) {
                // This should be the expanded, current playlist!
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is young enough; otherwise it returns null and leaves the reason in status, except
     * that a plain cancel leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the load, so time spent reading does not count towards
                // the file's age.
                final long timeNow = System.currentTimeMillis();

                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: nothing to build
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A timestamp in the future gives a negative age, which the test below treats
                    // as stale.
                    final long age = timeNow - loader.timestamp;

                    // Example: with maxAge 86,400,000 and a timestamp 1,000 ms old, age is 1,000,
                    // so the playlist is built and marked FRESH; with maxAge 0 it is accepted at
                    // any age.
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips straight to the error report at the end.
        if ((playlist != null) && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the load loader lets ACTION_CANCEL and onDestroy reach the save; onDestroy
            // leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);

                // A save cancelled by ACTION_CANCEL falls through to the error report below.
                if (!loader.isCancelled()) {
                    // Broadcast Playlist Saved
                    setStatus(PlaylistStatus.SAVED);
                    Intent nIntent = new Intent();
                    nIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    nIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    nIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(nIntent);
                    return;
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for invalid arguments, a cancelled save or an IOException; success returns early
        // above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // ==============================================================================

    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError and onDestroy see the new value without reading
        // the preferences file.
        this.status = status;

        SharedPreferences pref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so getStatus called from
                // another component right after this returns the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is the answer when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        if (pref != null  && pref.contains("STATUS")) {
            // valueOf needs the stored string to match a constant's name exactly, which holds
            // because setStatus stores name().
            status = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the saved status rather than the field, so it works without a reference to a
        // running instance.
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // The saved value outlives the service, so a LOADING or EXPANDING written by an instance
        // that stopped before finishing stays until the next setStatus.
        return (PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Same persisted source as isBusy, but it counts SAVING instead of LOADING.
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Callers set status before calling, because the reason sent is whatever status holds at send
     * time; null arguments leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }
}
