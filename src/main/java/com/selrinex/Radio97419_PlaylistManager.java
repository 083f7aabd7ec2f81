/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast. LOAD reads a file through a
 * PlaylistLoader and rejects it when it is too old. EXPAND rebuilds the current playlist from four
 * string-array resources with a PlaylistBuilder and may then save it, while SAVE writes the
 * current playlist. The static currentPlaylist links these jobs, so a LOAD or setCurrentPlaylist
 * must come before EXPAND or SAVE. Every status change is also stored in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers.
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

public class Radio97419_PlaylistManager extends IntentService {


    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy, on the main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared in this class; it is checked before an expand
     * starts and after a load returns.
     */
    private volatile boolean cancelled;
    /**
     * setStatus keeps this in-memory status equal to the stored one, and broadcastError and the
     * not-loaded broadcast read it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;




    /**
     * Static, so it outlasts single intents and service instances. LOAD and EXPAND replace it on
     * success, EXPAND and SAVE read it, and setCurrentPlaylist lets other code seed it without a
     * load.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to the superclass names the worker thread.
     */
    public Radio97419_PlaylistManager() {
        super("Radio97419_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Cancels any job still queued or running when the service is torn down. The loader is marked
     * by writing its state field directly, and the builder is asked through cancel().
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, because only saving is exempt above.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while a long job is
     * still running on the worker thread instead of waiting behind it. The intent still goes to
     * the superclass and is queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97419.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // During SAVING the loader is the one writing the file, so it is left alone and
                // the save runs to completion.
                if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which makes its own cancellation pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents arrive here one at a time in the order they were sent, so a queued SAVE sees
     * whatever currentPlaylist an earlier LOAD or EXPAND left.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97419.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeInMilliseconds = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An absent or empty filename skips loading and is reported as ERROR_LOADING
                // through the error broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked after the load returns and overrides any status
                    // loadPlaylist set. A file that loaded but was cancelled meanwhile is reported
                    // as CANCELLED_LOADING and is not made current. A builder cancelled during an
                    // earlier expand also trips this check.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97419.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selrinex.Radio97419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selrinex.Radio97419.PlaylistManager.action.EXPAND".equals(action)) {
                // With no current playlist, EXPAND ends at ERROR_EXPANDING and an error broadcast
                // that carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.getId();
                    // Each extra names a string-array resource and falls back to 0 when it is
                    // absent.
                    int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING. Only an
                    // empty filename keeps saveAfterExpanding false.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any builder
                    // is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so the main thread can cancel
                            // this build while it runs.
                            builder = new Playlist.PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStrings = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the id, name and description of the
                                // current one and takes its tracks from the four arrays.
                                expandedPlaylist = builder.setDescription(playlistToExpand.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypesStrings)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build.
                    } else if ((builder != null) && builder.isCancelled()) {
                        // Reached when the builder was cancelled from the main thread during the
                        // build. The id captured before the build labels the error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist is made current before receivers are told.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the expanded broadcast. Receivers therefore see
                        // PLAYLIST_EXPANDED first, then either PLAYLIST_SAVED or an ERROR carrying
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources gave null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selrinex.Radio97419.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the loader is touched, so a CANCEL arriving now leaves the
                // write alone. With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));
            } else if ("com.selrinex.Radio97419.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh; otherwise it returns null with the
     * reason in status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail sets
     * no status here, leaving LOADING for the caller's cancel check to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age check
                    long ageInMilliseconds = now - loader.timestamp;
                    // Age is now minus the timestamp held by the loader. With the one-day default
                    // of 86400000 ms, a timestamp 90000000 ms old gives 90000000 > 86400000 and
                    // STALE. A timestamp later than now gives a negative age, which is also STALE.
                    // A max age of 0 or less turns the check off.
                    if ((maxAgeInMilliseconds > 0L) && ((ageInMilliseconds < 0L) || (ageInMilliseconds > maxAgeInMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first to be told
                // apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED on success.
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again here because the EXPAND path reaches this method without the SAVE action
            // having set it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.selrinex.Radio97419.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning here keeps the success path out of the error report below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then the preference. commit writes synchronously, so a
     * readStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.selrinex.Radio97419.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Gives the status last written by setStatus, or UNKNOWN when none is stored. valueOf needs
     * the stored text to be a PlaylistStatus constant name, which holds while setStatus is the
     * only writer of this key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.selrinex.Radio97419.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * These helpers let code outside the service ask whether a job of the given kind is recorded
     * as in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * STATUS is read from the field at send time, so each caller sets the status first. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selrinex.Radio97419.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
