package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio97433_PlaylistManager
 * ==========================
 *
 * IntentService that manages the loading, expanding and saving of playlist data.
 *
 * The service can be asked to LOAD, EXPAND, SAVE or CANCEL the loading
 * or expanding of a playlist. Results are reported as broadcasts, and the
 * current status is kept in the shared preferences.
 */
public class Radio97433_PlaylistManager extends IntentService {

    // Actions handled by this service.
    private static final String ACTION_LOAD =
            "com.selrinex.Radio97433.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.selrinex.Radio97433.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.selrinex.Radio97433.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.selrinex.Radio97433.PlaylistManager.action.CANCEL";

    // Broadcasts issued by this service.
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.selrinex.Radio97433.PlaylistManager.broadcast.ERROR";

    // Parameters extracted from Intent arguments.
    private static final String EXTRA_FILENAME =
            "com.selrinex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters added to Intent broadcasts.
    // Status reported with error and not-loaded broadcasts.
    private static final String EXTRA_STATUS =
            "com.selrinex.PlaylistManager.extra.STATUS";
    // The loaded or expanded playlist itself is retrieved via static access.
    private static final String EXTRA_FILENAME_2 =
            "com.selrinex.PlaylistManager.extra.FILENAME";
    /**
     * Sent with the expanded and error broadcasts; EXTRA_FILENAME_2 above uses the same key string
     * as EXTRA_FILENAME in requests.
     */
    private static final String EXTRA_PLAYLIST_ID_2 =
            "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";

    // Status
    private static final String PREFERENCES_NAME = "com.selrinex.Radio97433.PlaylistManager";
    /**
     * Each service class names its own preferences file, so the two keep separate statuses under
     * this key.
     */
    private static final String PREFERENCES_STATUS = "STATUS";

    // Playlist last loaded or expanded, shared through static access.
    private static Playlist loadedPlaylist;

    // Mechanics.
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Written on the worker thread that runs onHandleIntent() and read on the main thread by
     * onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel command and never cleared in this class, so every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    // Internal status holder.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor. Names the worker thread after the class.
     */
    public Radio97433_PlaylistManager() {
        super("Radio97433_PlaylistManager");
    }

    /**
     * Change which playlist is available as "current".
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Access to the playlist last loaded or expanded by this service.
     * @return the playlist.
     */
    static Playlist getLoadedPlaylist() {
        // Null until a load or expansion succeeds or setLoadedPlaylist() is called.
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels loading and expanding still in progress when the service goes down.
     * A save in progress is not cancelled.
     */
    @Override
    public void onDestroy() {
        // Saves reuse the storage field, so while the status is SAVING the save is left to finish;
        // only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is how we test for cancel commands so we can handle them quickly.
     * @param intent Command to execute.
     * @param flags Additional data about the request.
     * @param startId Unique integer representing the request.
     * @return Compulsory return code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // loader or builder at once instead of waiting behind the command on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            if ((storage != null) && (status != PlaylistStatus.SAVING)) {
                storage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service; onDestroy() then cancels whatever is still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the incoming Intent command sent to this service: load, expand or save a playlist.
     * Cancel commands are handled in onStartCommand().
     * @param intent Command to execute.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before work starts so getStatus() reports LOADING to other callers while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);
                // Load a playlist from storage, and send a broadcast when loaded
                // or when not loaded.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int
                // product stays below Integer.MAX_VALUE before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                // A null or empty filename reports ERROR_LOADING without touching storage.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancellation during the load discards its result.
                    if ((cancelRequested) || ((storage != null) && (storage.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        // The expander field keeps the builder of the last expansion in this
                        // instance, so its cancelled state also discards this load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Transmit the newly loaded playlist as a broadcast result.
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sendBroadcast() so a receiver calling
                                // getLoadedPlaylist() sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME_2, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist(), such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME_2, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the loaded playlist with the string arrays named in the intent
                // and broadcast the result if all goes well.
                Playlist playlist = null;
                // Read once into a local so a setLoadedPlaylist() call during the expansion cannot
                // swap the source midway.
                final Playlist currentPlaylist = loadedPlaylist;
                String playlistId = null;
                final int filesId;
                final int titlesId;
                final int descriptionsId;
                final int trackTypesId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.getId();
                    // Resource ids of the string arrays used for the expansion.
                    filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here; a null one still requests the save,
                    // and savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =  ((!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // If we were cancelled even as we were in the onHandleIntent
                    // queue, there is no point to getting started.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so onStartCommand() and
                            // onDestroy() can cancel it while expand() runs.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.getId(),
                                    currentPlaylist.getName());
                            if (expander != null) {
                                // The four ids must name string-array resources; all are read
                                // before building starts.
                                final String[] files =
                                        resources.getStringArray(filesId);
                                final String[] titles =
                                        resources.getStringArray(titlesId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesId);
                                // Copy the current playlist's data into the builder, expand it
                                // with the string arrays and build the new playlist.
                                playlist = expander.setDescription(currentPlaylist.getDescription()).
                                        setTracks(currentPlaylist.getTracks()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as such, whatever its result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build.
                    } else if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Transmit the newly expanded playlist as a broadcast result.
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // As for loads, published before the broadcast, which carries only
                                // the playlist id.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID_2, playlist.getId());
                                sendBroadcast(broadcast);
                            }
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to a file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this point; if none, savePlaylist()
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else  if (ACTION_CANCEL.equals(action)) {
                // Cancel action (both loading and expanding) is handled
                // when onStartCommand() first gets the Intent.
            }
        }
    }

    /**
     * Load playlist from storage. A playlist older than the given maximum age is not used.
     * @param filename Filename extracted from the received intent.
     * @param maxAgeMillisecs Maximum age of the stored playlist; zero or less for no limit.
     * @return the loaded playlist, or null if it is missing, stale, cancelled or failed to load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the load, so time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load returns null without setting a status here; the caller checks
                // for cancellation. A failed load returns null and reports ERROR_LOADING.
                if ((!storage.isCancelled()) && (!storage.hasFailed())) {
                    final long age = now - storage.timestamp;
                    // A timestamp later than now gives a negative age and counts as stale.
                    // Example: with the one-day limit of 86,400,000 ms, a playlist saved
                    // 90,000,000 ms ago is stale and one saved 3,600,000 ms ago is fresh.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist to storage and broadcast the result.
     * @param playlist Input playlist.
     * @param filename Filename under which to store playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Set again here because the expand path calls this directly, and onDestroy() relies
            // on SAVING to leave the save running.
            setStatus(PlaylistStatus.SAVING);
            // From here storage holds the saver, which onDestroy() leaves alone while the status
            // is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send result broadcast.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME_2, filename);
                sendBroadcast(broadcast);
                // Returning here keeps the error report below for failures only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save current status to Preferences, from where it can be checked by any caller.
     * @param status New status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError() reads it, not the preference.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                // commit() writes synchronously, so getStatus() from another component sees the
                // new value once this returns; every call comes from onHandleIntent(), so the
                // write stays on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Check the last status saved by this service.
     * The value is loaded from Preferences, so this can be queried from any caller.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Check for presence of a Preference set by this class.
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        // Without a stored entry the result stays UNKNOWN. Stored values come from setStatus()
        // through name(), which valueOf() maps back.
        if ((preferences != null) && (preferences.contains(PREFERENCES_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return True only when the saved status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True only when the saved status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @return True only when the saved status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Broadcast a general error report.
     * @param filename Filename if there is one.
     * @param playlistId PlaylistId if we have one.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently set, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME_2, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID_2, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
