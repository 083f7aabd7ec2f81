/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * announces each result as a broadcast. A LOAD reads a playlist file and keeps it only when its
 * timestamp is recent enough. An EXPAND builds a new playlist from the kept one plus tracks from
 * four string-array resources, optionally saving it afterwards. A SAVE writes the kept playlist to
 * a file. The kept playlist is static, each step records a status in memory and in
 * SharedPreferences for the static query methods, and CANCEL is handled on the main thread through
 * volatile task fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97438_PlaylistManager extends IntentService {

    /**
     * Request actions: onHandleIntent acts on LOAD, EXPAND and SAVE and ignores anything else,
     * while onStartCommand checks only for CANCEL.
     */
    private static final String ACTION_LOAD = "com.selrinex.Radio97438.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selrinex.Radio97438.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selrinex.Radio97438.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selrinex.Radio97438.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; FILENAME names the file in requests and is echoed back in the broadcasts that
     * report on it.
     */
    private static final String EXTRA_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";

    /**
     * Result actions sent with CATEGORY_DEFAULT: LOADED and SAVED carry the file name, EXPANDED
     * the playlist id, and NOT_LOADED and ERROR the status name plus any known file name or id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.selrinex.Radio97438.PlaylistManager.broadcast.ERROR";

    /**
     * setStatus writes the status name under this key in this preferences file, and readStatus
     * reads it back from there.
     */
    private static final String FIELD_STATUS = "STATUS";
    private static final String SHARED_PREF_NAME = "com.selrinex.Radio97438.PlaylistManager";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread; status starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load, and savePlaylist reuses it for saves, so while status
     * is SAVING a cancel finds the save task here and spares it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL request and not cleared in this class; read after a load and before an
     * expand build.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; LOAD and EXPAND write it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist loadedPlaylist;

    public Radio97438_PlaylistManager() {
        super("Radio97438_PlaylistManager");
    }

    /**
     * Null until a playlist is stored; the value survives the service stopping, so a later EXPAND
     * or SAVE can use it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /**
         * Playlist saving must not be interrupted.
         */
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
            // Only a running or pending loader is marked, by setting its state directly;
            // loadPlaylist notices through isCancelled after load returns.
            loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }

        // The builder is cancelled regardless of status, so an expand stops even though a save
        // would be left alone.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();

        // Called last so the tasks are flagged before IntentService shuts down its worker looper.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL acts immediately even
        // while onHandleIntent is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this after loadPlaylist returns and before building an
                // expansion, converting the result into a CANCELLED status.
                cancelled = true;
                // A save in progress must finish: with status SAVING the loader is not marked
                // cancelled.
                if (status != PlaylistStatus.SAVING && loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf without a start id stops the service at once, after which onDestroy
                // cancels any remaining running task.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, so it is also queued and reaches
        // onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in order; each branch first
        // persists an in-progress status that the static query methods report.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null name produces an ERROR broadcast with no filename extra because
                // broadcastError omits nulls; an empty name is echoed as an empty extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // This local shadows the static field, which is only updated below once the
                    // cancel check passes.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals discards the result, even a successfully
                    // read playlist, with CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sendBroadcast so a receiver handling LOADED can
                                // fetch it through getLoadedPlaylist.
                                Radio97438_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            // For a null result the status field holds the reason loadPlaylist
                            // recorded, such as NOT_FOUND, STALE or ERROR_LOADING, letting
                            // receivers distinguish them.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist stored by an earlier LOAD or EXPAND; without one it ends
                // in ERROR_EXPANDING and an ERROR broadcast with no id.
                Playlist _loadedPlaylist = Radio97438_PlaylistManager.getLoadedPlaylist();
                if (_loadedPlaylist != null) {
                    final String id = _loadedPlaylist.getId();
                    // Missing extras default to resource id 0; getStringArray throws
                    // Resources.NotFoundException for a nonexistent id, and nothing here catches
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: no filename extra makes saveFileName null, and !"".equals(null) is
                    // true, so SAVE_AFTER_EXPANDING true still reaches savePlaylist, which answers
                    // ERROR_SAVING; an empty name skips the save with no broadcast.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point ends the expand before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _loadedPlaylist.getId());
                    } else {
                        if (_loadedPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Set on the field before the resource arrays are read, so a
                                // CANCEL or onDestroy on the main thread can reach this builder.
                                expandTask = new Playlist.PlaylistBuilder(_loadedPlaylist.getId(), _loadedPlaylist.getName());
                                if (expandTask != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The result keeps the loaded playlist's id, name,
                                    // description and tracks, and adds the tracks
                                    // from the four resource arrays.
                                    expandedPlaylist = expandTask.setDescription(_loadedPlaylist.getDescription())
                                            .setTracks(_loadedPlaylist.getTracks())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked in this order so an early cancel is not broadcast twice, a cancel
                    // during the build comes next, and only then is the built playlist used.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build.
                    } else if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers and any following SAVE or
                            // EXPAND work with the expanded playlist.
                            Radio97438_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(resultIntent);
                        }

                        // Saving happens in the same worker call after EXPANDED goes out, so
                        // receivers see EXPANDED and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        // Reached when build yields null without any cancellation.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the statically stored playlist; if none is stored or the file name
                // is missing the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio97438_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file unless the file is older than
     * maxAgeMilliSecs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Yields a playlist only when the loader ends neither cancelled nor failed and the data is
        // fresh; otherwise null, with the reason left in status.
        Playlist loadedPlaylist = null;
        // Placed in the field before loading so CANCEL or onDestroy can mark it while load runs.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Captured before loading, so reading time does not inflate the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A loader stopped mid-load yields null and leaves the status at LOADING; a
                // failed one sets ERROR_LOADING.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Example: maxAgeMilliSecs 3600000 and a timestamp 1000 ms before now give age
                    // 1000, which is fresh; a timestamp 4000000 ms back, or any timestamp after
                    // now, gives STALE unless maxAgeMilliSecs is not positive.
                    final long age = now - loadTask.timestamp;
                    /**
                     * Data source is considered fresh irrespective of file
                     * timestamp if maxAgeMilliSecs is not positive
                     */

                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        // getPlaylist is called only on the fresh path, so stale data never
                        // reaches the stored playlist.
                        loadedPlaylist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
        // A null playlist or a null or empty name ends in ERROR_SAVING; otherwise the playlist is
        // wrapped in a loader and written.
        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses loadTask; with status already SAVING, CANCEL and onDestroy will not mark this
            // loader cancelled.
            loadTask = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                // SAVED is stored before the broadcast so readStatus in a receiver returns it.
                setStatus(PlaylistStatus.SAVED);
                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the field, then commits the name synchronously, so the stored value is in place
        // before any broadcast sent afterwards.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(FIELD_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for a string
        // that is not a constant name, while setStatus only writes name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(FIELD_STATUS)) {
            final String statusName = preferences.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Let other components check progress without binding to the service; every call reads the
     * preferences afresh.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Uses this.status, so callers must set the status first; null file names and ids are
        // omitted, so receivers should expect absent extras.
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(resultIntent);
    }

}
