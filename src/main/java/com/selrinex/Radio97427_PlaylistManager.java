package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// This service is to be used to do the following tasks asynchronously:
// - Loading of a previously saved playlist from storage
// - Expanding of the currently loaded playlist
//   on the basis of the string array resources passed in the intent
// - Saving the currently expanded playlist to storage
// The instance variable 'cancelled' serves as a flag for cancelling
// an ongoing loading/expanding task.
// It is an IntentService instance (not bound, but using Intents).
public class Radio97427_PlaylistManager extends IntentService {

    /**
     * Static, so this one playlist is shared by every instance of this service in the process and
     * outlives each instance. It is separate from the other station's manager, which has its own
     * field. EXPAND reads it as its base, and a successful LOAD or EXPAND replaces it.
     */
    static private Playlist currentPlaylist; // the currently loaded playlist

    // Sets the current playlist to a new value
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Lets other components set the base for the next EXPAND or SAVE request. A null here
        // makes EXPAND report ERROR_EXPANDING and SAVE report ERROR_SAVING.
        currentPlaylist = newPlaylist;
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Only a cancel request sets it, and nothing resets it. Any
     * later LOAD or EXPAND handled by the same instance therefore also ends as cancelled.
     */
    private volatile boolean cancelled; // cancellation flag

    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, and onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the ongoing status

    public Radio97427_PlaylistManager() {
        super("Radio97427_PlaylistManager");
    }

    // Executes when the service is created
    @Override
    public void onCreate() {

        super.onCreate();
    }

    // Executes when the service ends
    @Override
    public void onDestroy() {

        // Unless a save is in progress,
        // cancel the pending or running loading task (if any)
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING, so stopping the service does not mark a save in progress as
            // cancelled. Only a loader still pending or running is touched.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }

        // If the playlist expander is pending or running, do cancel
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    // Handles the cancel command as soon as it is received,
    // before the intent is queued for onHandleIntent()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each start request arrives, whereas onHandleIntent handles
        // one intent at a time on the worker thread. A cancel queued behind the running task would
        // only be seen after that task ended, so it has to act here.
        if (intent != null) {

            // Setup the flag to signal a (potentially running) load/expand task
            // that it must terminate immediately
            if (CANCEL_ACTION.equals(intent.getAction())) {

                cancelled = true;

                // Cancel the saving or loading task (if any)
                if (playlistFile != null) {
                    // Unlike onDestroy, this marks the loader cancelled even while it is saving.
                    playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }

                // Cancel the playlist expander
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The cancel intent is still passed to super.onStartCommand below; if it reaches
                // onHandleIntent, nothing is done for it there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs the requested operation asynchronously (off the main thread).
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Set only by an EXPAND request carrying the save flag. The save runs only after a
        // successful, uncancelled expansion.
        boolean saveAfterExpanding = false;

        if (intent != null) {

            final String action = intent.getAction();

            // Load a saved playlist
            if (LOAD_ACTION.equals(action)) {

                // Stored before any work, so components polling getStatus see LOADING for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                // Get the arguments and attempt to load the playlist

                String fileName =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A maxAge of zero or less turns off the age check in loadPlaylist. The default
                // accepts files up to 86,400,000 ms old (24 × 60 × 60 × 1000).
                long maxAge =
                        intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                Playlist pl = null;

                // Null and empty names are rejected. When the name is null, the error broadcast
                // carries no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // loadPlaylist leaves its loader in playlistFile, so its cancel state can be
                    // checked here. Any cancellation wins over the load result, and a playlist
                    // already read is then discarded.
                    pl = loadPlaylist(fileName, maxAge);

                    // Pass on the cancellation request
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The status
                        // extra lets receivers tell them apart.
                        if (pl == null) {
                            // Inform the listeners that the loading ended without a playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (pl != null) {
                                // Inform the listeners that a playlist has been loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Assigned before the broadcast, so receivers calling
                                // getCurrentPlaylist() see the new playlist. The status stays at
                                // FRESH, as set by loadPlaylist.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            // Expands a newly loaded playlist
            else if (EXPAND_ACTION.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Get the loaded base playlist
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {

                    // Taken before the build, so the error broadcasts below can name the base
                    // playlist even when no result is produced.
                    String playlistId = basePlaylist.getId();

                    // Get the relevant task arguments
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    // Each of the four ids defaults to 0 when its extra is missing. All four must
                    // name existing string-array resources, because Resources.getStringArray
                    // throws Resources.NotFoundException otherwise and nothing here catches it.
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TYPES_RES_ID, 0);

                    String fileName =
                            intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                    // "".equals is false for null. A missing file name therefore still sets the
                    // flag when the save extra is true, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANSION, false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist pl = null;

                    // Pass on the cancellation request
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    } else {
                        final Resources res = getResources();
                        if (res != null) {

                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread while addTracks or build runs here.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());

                            if (playlistExpander != null) {

                                // Get the stream location(s) from a resource string array
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);

                                // The base playlist's description and tracks
                                // are copied into the builder first. Then the tracks from the four
                                // resource arrays are added.
                                pl = playlistExpander.
                                        setDescription(basePlaylist.getDescription()).
                                        setTracks(basePlaylist.getTracks()).
                                        addTracks(files, titles, descriptions, types).
                                        build();
                            }
                        }
                    }

                    // Checked after the build because a cancel may arrive from the main thread
                    // while it runs. A cancelled build takes precedence over any result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (pl == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // EXPANDED is stored and broadcast before any save, so listeners get
                            // the expanded playlist even if the save then fails. The save moves
                            // the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (pl != null) {
                                // Inform the listeners that a playlist has been expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so receivers reading
                                // getCurrentPlaylist() get the expanded playlist.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Save the newly expanded playlist, if asked to
                            if (saveAfterExpanding) {
                                savePlaylist(pl, fileName);
                            }
                        }
                    }
                } else {
                    // Without a base playlist, neither a playlist id nor a file name goes into the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save the currently expanded playlist
            else if (SAVE_ACTION.equals(action)) {

                // Stored before savePlaylist, so onDestroy leaves the loader alone. savePlaylist
                // stores SAVING again, or ERROR_SAVING when the playlist or name is missing.
                setStatus(PlaylistStatus.SAVING);

                // Get the arguments
                String fileName =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Save the currently loaded and expanded playlist to a file
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {

                // Already handled in onStartCommand()
            }
        }
    }

    /* **************************************************************************
     * Playlist file name
     * **************************************************************************
     */

    public static final String EXTRA_PLAYLIST_FILENAME =
            "com.selrinex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";

    /* **************************************************************************
     * Definitions related to existing playlist file maximum age
     * **************************************************************************
     */

    // A default maximum age of 1 day
    public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS =
            86400000L;

    // The extra name defining playlist max age.
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
            "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* **************************************************************************
     * Definitions related to broadcasting results of load and expand operations
     * **************************************************************************
     */

    // Defines an Intent filter for intents broadcasted when the playlist is loaded.
    public static final String ACTION_PLAYLIST_LOADED =
            "com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Defines an Intent filter for intents broadcasted when the playlist is not loaded.
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Defines an Intent filter for intents broadcasted when a playlist expansion is performed.
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Defines an Intent filter for intents broadcasted when a playlist is saved.
    public static final String ACTION_PLAYLIST_SAVED =
            "com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Defines an Intent filter for intents broadcasting load/save/expand errors.
    public static final String ACTION_ERROR =
            "com.selrinex.Radio97427.PlaylistManager.broadcast.ERROR";

    // Defines the key for the status "extra" in an Intent.
    public static final String EXTRA_STATUS =
            "com.selrinex.PlaylistManager.extra.STATUS";

    /* **************************************************************************
     * Definitions and attributes related to the cancel file operation
     * **************************************************************************
     */

    // Defines an Action identifier for Intents that cancel
    // ongoing load, save or expand operations.
    public static final String CANCEL_ACTION =
            "com.selrinex.Radio97427.PlaylistManager.action.CANCEL";

    /* **************************************************************************
     * Definitions, status values and attributes related to the load file operation
     * **************************************************************************
     */

    // Defines an Action for Intents that request a playlist file load.
    public static final String LOAD_ACTION =
            "com.selrinex.Radio97427.PlaylistManager.action.LOAD";

    // Uses a reference to the task currently loading or saving a playlist
    private volatile Playlist.PlaylistLoader playlistFile;

    /* **************************************************************************
     * Definitions and attributes related to the playlist expand operation
     * **************************************************************************
     */

    // Defines an Action for  Intents that request a playlist expansion.
    public static final String EXPAND_ACTION =
            "com.selrinex.Radio97427.PlaylistManager.action.EXPAND";

    // Defines the name for the resource ID "extra" in an Intent for expansion.
    public static final String EXTRA_PLAYLIST_FILES_RES_ID =
            "com.selrinex.PlaylistManager.extra.FILES_RES_ID";

    // Defines the name for the resource ID "extra" in an Intent for expansion.
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";

    // Defines the name for the resource ID "extra" in an Intent for expansion.
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Defines the name for the resource ID "extra" in an Intent for expansion.
    public static final String EXTRA_PLAYLIST_TYPES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Uses a reference to the task currently expanding a playlist
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /* **************************************************************************
     * Definitions and attributes related to the playlist save operation
     * **************************************************************************
     */

    // Defines an Action identifier for Intents that request a playlist to be saved to storage
    public static final String SAVE_ACTION =
            "com.selrinex.Radio97427.PlaylistManager.action.SAVE";

    // Defines the name for the "extra" in an Intent for expansion requesting
    // that the expanded playlist be saved afterwards.
    public static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANSION =
            "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* **************************************************************************
     * Saves the current playlist status in the Preferences.
     * **************************************************************************
     */

    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError reads it. Callers must call setStatus
        // before broadcastError so the error carries the new status.
        this.status = status;

        // The preferences file name is specific to this station and must match the one in
        // getStatus. The two station managers therefore never overwrite each other's status. Other
        // components read it without binding to the service.
        SharedPreferences statusPrefs =
                getSharedPreferences("com.selrinex.Radio97427.PlaylistManager", MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor edit = statusPrefs.edit();

            if (edit != null) {
                // Overwrite the status even if it exists already
                edit.putString("STATUS", status.name());
                // commit() writes synchronously, and every caller runs on the worker thread. A
                // receiver of the broadcast that follows can therefore call getStatus and read the
                // new value.
                edit.commit();
            }
        }
    }

    /* **************************************************************************
     * Gets the current playlist status from the Preferences.
     * **************************************************************************
     */

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // UNKNOWN when nothing was ever stored. A stored value may come from an earlier run, since
        // preferences outlive the service.
        PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;

        // Read the last status stored in the preferences
        SharedPreferences statusPrefs =
                contextWrapper.getSharedPreferences("com.selrinex.Radio97427.PlaylistManager", MODE_PRIVATE);

        if (statusPrefs != null && statusPrefs.contains("STATUS")) {

            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming or removing a constant breaks reading a status stored under the
            // old name.
            retrievedStatus = PlaylistStatus.valueOf(
                    statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retrievedStatus;
    }

    /* **************************************************************************
     * Tests the current playlist status for expand status.
     * **************************************************************************
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {

        // The result is true only if the expanding operation is specified.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /* **************************************************************************
     * Tests the current playlist status for load or expand status.
     * **************************************************************************
     */

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        // The result is true only if the load or the expand operation is specified.
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /* **************************************************************************
     * Tests the current playlist status for save and expand status.
     * **************************************************************************
     */

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        // The result is true only if the save or the expand operation is specified.
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    // Broadcasts the current status as an error, with the file name and playlist ID if given
    private void broadcastError(String loadOrSaveFilename, String playlistId) {

        // Uses the status field, not a parameter. Each null argument is left out of the intent
        // instead of being sent as an extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (loadOrSaveFilename != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, loadOrSaveFilename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    // Loads a playlist from a saved file and creates a Playlist object,
    // unless the file is older than maxAge (if positive)
    private Playlist loadPlaylist(String fileName, long maxAge) {

        // Returns null unless the file loaded, was not cancelled and is fresh enough. The outcome
        // is stored as FRESH, STALE, NOT_FOUND or ERROR_LOADING. The status stays LOADING when the
        // loader was cancelled.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {

                // Taken before load(), so time spent reading the file does not count toward its
                // age.
                final long loadStartTimeMillisecs = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                // Skip if the loading was cancelled or failed
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    final long ageMillisecs = loadStartTimeMillisecs - playlistFile.timestamp;

                    // A modification time later than the start time gives a negative age, which
                    // also counts as stale. With the default maxAge, a file modified 25 hours
                    // earlier has an age of 90,000,000 ms, which exceeds 86,400,000, so it is
                    // STALE.
                    if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, which it extends, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save the current playlist
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, or a null or empty name, goes straight to ERROR_SAVING with an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader reference so a cancel request now targets this save. onDestroy
            // does not touch it, because the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }

            // Try to save the existing or expanded playlist in storage
            try {
                playlistFile.save(this, fileName);
                // SAVED is stored only when save() returned without an IOException and was not
                // cancelled. The return below skips the error path.
                if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.SAVED);

                    // Inform the listeners that the playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);

                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

}
