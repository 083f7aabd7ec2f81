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
 * Manages the loading, expanding and saving of Playlists.
 * This posts status to a SharedPreferences file
 * (vs putting it into the PlaylistLoader or Playlist class),
 * so it can be kept separate from the Playlist object itself.
 */
public class Radio94845_PlaylistManager extends IntentService {

    /**
     * Also used as the name of the worker thread that runs onHandleIntent.
     */
    private static final String TAG = Radio94845_PlaylistManager.class.getSimpleName();

    // Defines actions this service can receive:
    private static final String ACTION_LOAD = "com.selrinex.Radio94845.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selrinex.Radio94845.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selrinex.Radio94845.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selrinex.Radio94845.PlaylistManager.action.CANCEL";

    // Defines broadcasts this service can send:
    private static final String ACTION_PLAYLIST_LOADED = "com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Every failure path, cancellation included, sends this one action; receivers read
     * EXTRA_STATUS to tell the cases apart.
     */
    private static final String ACTION_ERROR = "com.selrinex.Radio94845.PlaylistManager.broadcast.ERROR";

    // Defines extras this service can send with its broadcasts:
    private static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";

    // Defines extras this service can receive with its actions:
    private static final String EXTRA_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of string array resources; ACTION_EXPAND reads all four with getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced on each load and on each save, so cancellation and onDestroy act on the latest
     * task.
     */
    private volatile Playlist.PlaylistLoader playlistTask;   // Loads or saves Playlist
    private volatile Playlist.PlaylistBuilder expandTask;    // Expands Playlist

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * This class never sets it back to false, so later loads and expands on the same instance
     * report cancellation.
     */
    private volatile boolean cancelled;             // set by ACTION_CANCEL
    /**
     * Mirrors the value last written to SharedPreferences; broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
                                                    // current Playlist status

    private static Playlist loadedPlaylist; // Playlist shared between the callers of this service

    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }

    /**
     * Creates the IntentService with its worker thread name.
     */
    public Radio94845_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // playlistTask also holds the save task, so it is cancelled here only while no save is in
        // progress.
        if (status != PlaylistStatus.SAVING) { // do not cancel a running save
            if (playlistTask != null) {
                if (playlistTask.isPending() || playlistTask.isRunning()) {
                    playlistTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, while onHandleIntent handles intents one at
            // a time on the worker thread. A cancel handled only there would wait behind the
            // current work, so the flags are set here where the running load or expand can see
            // them.
            if (ACTION_CANCEL.equals(action)) {

                // Cancel the current activity
                cancelled = true;

                if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any task still pending or
                // running.
                stopSelf();
            }
        }
        // IntentService still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles action extras as specified in IntentService and Intent:
     *
     * @param intent Supports only these intents:
     *      action = ACTION_LOAD, with string extra EXTRA_FILENAME :
     *              Loads the data from the indicated filename; an error is
     *              broadcast if no filename is given.  If the file's timestamp
     *              is older than EXTRA_MAX_AGE_MILLISECS, the status is STALE.
     *      action = ACTION_EXPAND, with optional string extra EXTRA_FILENAME :
     *              & extras defining resources to expand
     *      action = ACTION_SAVE, with string extra EXTRA_FILENAME :
     *              Saves the loaded Playlist to the indicated file.
     *      action = ACTION_CANCEL
     *              Cancels the loading, saving or expanding.
     * Each action sets the status of the object in SharedPreferences.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Perform the action as indicated by intent's action
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so a missing name shows LOADING and then
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Place broadcast receiver to listen for this:

                    broadcastError(filename, null);
                } else {
                    // Load Playlist data in the background.
                    // If not cancelled, broadcast ACTION_PLAYLIST_LOADED. Else, broadcast ACTION_ERROR.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a cancel that arrives during the load wins over a
                    // loaded Playlist, which is then dropped. A cancelled expandTask from an
                    // earlier expand on this instance also counts.
                    if (cancelled || (playlistTask != null && playlistTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the instance:
                            setLoadedPlaylist(playlist);    // static global

                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Sent after setLoadedPlaylist, so a receiver that calls
                            // getLoadedPlaylist gets this Playlist.
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // playlist is null (e.g., stale or not found)
                        Intent noPlaylistLoadedIntent = new Intent();
                        noPlaylistLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        noPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Holds whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        noPlaylistLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                        noPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(noPlaylistLoadedIntent);
                    }
                }
            } // end of if (ACTION_LOAD.equals(action))
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the Playlist left by an earlier ACTION_LOAD. With none, the result is
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist playlist = Radio94845_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.getId();

                    // A missing extra gives 0, which is not a resource id, and getStringArray
                    // rejects it with Resources.NotFoundException, so callers pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveFile;
                    // A null filename with EXTRA_SAVE_AFTER_EXPANDING set still gives saveFile
                    // true; savePlaylist then rejects the null name with ERROR_SAVING.
                    if ("".equals(filename) ||
                            !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveFile = false;
                    } else {
                        saveFile = true;
                    }

                    Playlist expandedPlaylist = null;
                    // Checked before building, so a cancel received earlier skips the resource
                    // reads.
                    if (cancelled) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Place broadcast receiver to listen for this:
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        // expand Playlist stub with data in the background
                        // If not cancelled, broadcast ACTION_PLAYLIST_EXPANDED. Else, broadcast ACTION_ERROR
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (expandTask != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                String[] playlistTypes = res.getStringArray(typesResId);

                                expandedPlaylist = expandTask
                                        .setDescription(playlist.getDescription())
                                        .addTracks(
                                                playlistFiles,
                                                playlistTitles,
                                                playlistDescriptions,
                                                playlistTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion wins over a built result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Place broadcast receiver to listen for this:
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // successful
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the instance:
                            Radio94845_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                            sendBroadcast(playlistLoadedIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveFile) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // unspecified error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Place broadcast receiver to listen for this:
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no Playlist loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // end of if (ACTION_EXPAND.equals(action))
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so a null Playlist or filename still goes
                // from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the loaded Playlist.
                // If saved, broadcast ACTION_PLAYLIST_SAVED. Else, broadcast ACTION_ERROR.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever getLoadedPlaylist holds now, expanded or not.
                savePlaylist(Radio94845_PlaylistManager.getLoadedPlaylist(), filename);

            } // end of if (ACTION_SAVE.equals(action))
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            } // end of if (ACTION_CANCEL.equals(action))

        } // end of if (intent != null)
    } // end of protected void onHandleIntent(Intent intent)


    // *** The following are private methods of Radio94845_PlaylistManager

    /**
     * Loads the Playlist object using the PlaylistLoader class.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // Taken before load, so time spent reading does not add to the file's age.
                long currentTime = System.currentTimeMillis();

                playlistTask.load(Radio94845_PlaylistManager.this, filename);

                // If the loader reports cancelled, no status is set here and null is returned; a
                // failed load sets ERROR_LOADING and also returns null.
                if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
                    // diff is the age of the saved data. With maxAge 86,400,000 and a timestamp 25
                    // hours old, diff is 90,000,000, which is more than maxAge, so the status is
                    // STALE and null is returned.
                    long diff = currentTime - playlistTask.timestamp;
                    // A negative diff, meaning a timestamp later than now, also counts as stale.
                    if ((maxAge > 0) && ((diff < 0) || diff > maxAge)) { // too old
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = playlistTask.getPlaylist(Radio94845_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // end of private Playlist loadPlaylist(String filename, long maxAge)


    /**
     * Saves the Playlist object.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean isPlaylistSaved = false;

        if ((playlist != null) && (filename != null) &&
                (!(filename.equals("")))) {
            // Repeated because the expand path calls this without SAVING having been set;
            // onDestroy relies on SAVING to leave this task running.
            setStatus(PlaylistStatus.SAVING);

            // Update the instance:
            playlistTask = new Playlist.PlaylistLoader(playlist);

            // save the Playlist
            if (playlistTask == null) {
                return;
            }
            try {
                playlistTask.save(Radio94845_PlaylistManager.this, filename);
                isPlaylistSaved = !playlistTask.isCancelled() && !playlistTask.hasFailed();
            } catch (IOException e) {
                // Handle the error
                e.printStackTrace();
            }
            if (isPlaylistSaved) {
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedIntent);
                return;
            }
        }
        // Reached for a null Playlist, a null or empty filename, or a save that threw or was
        // cancelled.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    } // end of private void savePlaylist(Playlist playlist, String filename)


    // *** The following are status helpers of Radio94845_PlaylistManager

    /**
     * Sets the status in the SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The preference file name must match the one in getStatus, which other components use to
        // read this value.
        SharedPreferences settings = getSharedPreferences(
                "com.selrinex.Radio94845.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus elsewhere sees the new value as soon
                // as this returns; every caller runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * @return s the Playlist status as saved in the SharedPreferences.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        // Returned when no status has ever been written.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.selrinex.Radio94845.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a stored name that is no longer a
                // PlaylistStatus constant, so renaming a constant breaks reading values already
                // saved.
                playlistStatus = PlaylistStatus.valueOf(settings.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * These read the persisted status, which stays as last written after the service stops; a
     * process killed mid-load can leave LOADING behind.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    private void broadcastError (String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the current status, so each caller sets the failure status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
