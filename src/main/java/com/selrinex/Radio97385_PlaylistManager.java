package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading / saving / expanding a playlist, via the {@link Radio97385_PlaylistManager}
 * Intent Service.
 */
public class Radio97385_PlaylistManager extends IntentService {

    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread, so these fields are volatile to make each side's writes visible to the other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    // Stores the playlist in memory, shared by the activity clients of this service
    private static Playlist currentPlaylist;
    /**
     * currentPlaylist is static, so it outlives any one service instance and stays shared for as
     * long as the process lives.
     */
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }

    /**
     * Extend IntentService and constructor is mandatory
     */
    public Radio97385_PlaylistManager() {
        // IntentService uses this name for its worker thread, and it runs one queued intent at a
        // time.
        super("Radio97385_PlaylistManager");
    }

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // During a save, the loader holds the playlist being written, so only a load is marked
        // cancelled here. A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when the service is started.
     *
     * @param intent the intent holding any extras
     * @param flags the flags
     * @param startId the startId
     * @return the result of onStartCommand in the parent class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only see
            // it after the running job. Once set, cancelled stays true for the rest of this
            // instance.
            if ("com.selrinex.Radio97385.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included. The queued CANCEL then
        // reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when load, expand, save or cancel an operation on the playlist
     *
     * @param intent The incoming intent describing the operation to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97385.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. A value of 0 or less turns the
                // age check off.
                String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename reports ERROR_LOADING. The error broadcast leaves out
                // FILENAME when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins even over a playlist that did load, so currentPlaylist
                    // stays unchanged. expander keeps its value from an earlier EXPAND, so its
                    // cancelled state also counts here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getPlaylist gets the new one.
                            currentPlaylist = playlist;
                            intentOut.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentOut);
                        }
                    } else {
                        // STATUS here is whatever loadPlaylist left. It is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intentOut = new Intent();
                        intentOut.setAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        intentOut.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        intentOut.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentOut);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selrinex.Radio97385.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The snapshot pins the playlist for this job, so a setPlaylist call made
                // meanwhile does not change what gets expanded.
                final Playlist playlistBeingExpanded = currentPlaylist;
                if (playlistBeingExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistBeingExpanded.getId();
                    // All four ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlistExpanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.getId());
                        return;
                    } else if (playlistBeingExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // expander is published before the build starts, so a CANCEL or
                            // onDestroy can reach it mid-build.
                            expander = new Playlist.PlaylistBuilder(playlistBeingExpanded.getId(), playlistBeingExpanded.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The existing tracks and description are passed first, and
                                // the resource arrays are added last.
                                playlistExpanded = expander
                                        .setDescription(playlistBeingExpanded.getDescription())
                                        .setTracks(playlistBeingExpanded.getTracks())
                                        .addTracks(files, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during the build takes priority over a built result,
                    // so a cancelled expansion is never published.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        // setStatus commits synchronously, so EXPANDED is stored before receivers
                        // of the broadcast query getStatus.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistExpanded != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistExpanded;
                            intentOut.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.getId());
                            sendBroadcast(intentOut);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.selrinex.Radio97385.PlaylistManager.action.SAVE".equals(action)) {
                // If no playlist is held, savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.selrinex.Radio97385.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from file
     *
     * @param filename the filename to load from
     * @param maxAgeMilliSecs the max age to allow in milliseconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so time spent reading the file does not add to
            // the age.
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null and leaves the status at LOADING. A failed load returns
            // null with ERROR_LOADING.
            if (loader.isCancelled()) {
                ;
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Worked example: with a max age of 86,400,000 and a playlist loaded 90,000,000 ms
                // ago, it is STALE and never converted. A negative age (loadedAt in the future)
                // also counts as stale.
                long playlistAgeMilliSecs = (nowMilliSecs - loader.timestamp);
                if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first to
            // tell NOT_FOUND apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the playlist to file
     *
     * @param playlistToSave the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // loader is replaced by the saving one, which is why onDestroy skips it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // This is reached when the playlist or filename is missing, or when save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error to any clients
     *
     * @param filename the filename where an error occurred (may be null)
     * @param playlistId the playlist ID where an error occurred (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selrinex.Radio97385.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so STATUS carries the reason for the error.
        intent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Sets the status of the playlist (e.g. loading, saving)
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted so that getStatus can read it from any ContextWrapper without
        // the service. The stored value outlives both the service and the process.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97385.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the status of the playlist (e.g. loading, saving)
     *
     * @param context the application context
     *
     * @return the status of the playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97385.PlaylistManager", MODE_PRIVATE);
        // If nothing has been stored yet, the result is UNKNOWN. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Checks if the playlist is expanding or not
     *
     * @return true if the playlist is expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist is loading or expanding
     *
     * @return true if the playlist is loading or expanding, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist is saving or expanding
     *
     * @return true if the playlist is saving or expanding, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
