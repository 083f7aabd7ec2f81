/*
 * Handles playlist jobs in the background through an IntentService queue: LOAD brings in a cached
 * playlist file if it is fresh enough, EXPAND builds a full playlist from string-array resources
 * on top of the current one, and SAVE writes the current playlist to a file. A static field passes
 * the playlist from one job to the next. Each status change is persisted to SharedPreferences, and
 * the static query helpers read it back for other components. Outcomes go out as broadcasts. A
 * CANCEL is handled on the main thread and reaches the running job through volatile fields.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.PlaylistLoader;
import com.selrinex.Playlist.PlaylistLoader.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97397_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist survives the service being destroyed and can be shared by all
     * instances and package callers. Successful LOAD and EXPAND jobs overwrite it, and EXPAND and
     * SAVE use it as input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written by the worker thread in onHandleIntent and read by the main thread during
     * cancellation. The volatile modifier makes each new assignment visible across these threads.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Once a CANCEL sets this flag nothing resets it, so every later LOAD or EXPAND in the same
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus. The cancel paths check it so they do not
     * cancel an ongoing save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio97397_PlaylistManager() {
        super(Radio97397_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On teardown, an unfinished load or expand is cancelled so that the worker's job ends. A save
     * in progress is skipped because status then reads SAVING.
     */
    @Override
    public void onDestroy() {

        // Cancel a running loader, unless a save is in progress
        if(
                status != PlaylistStatus.SAVING
                &&
                playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())
                ) {
            playlistLoader.state = TaskState.CANCELLED;
        }

        // Cancel a running or finishing expand operation
        if(
                playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())
                ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A CANCEL is acted on here, on the main thread, instead of being queued behind the job that
     * is running. It is still forwarded to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97397.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                // During a save this field points to the saving loader, which is left alone so the
                // write can complete.
                if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                    playlistLoader.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes queued intents one by one on the worker thread. Each action sets an initial status
     * and finishes with one outcome broadcast. Saving after an expand can add a second broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.selrinex.Radio97397.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum cache age is 86400000 ms. Values of zero or below
                // turn off the staleness check.
                final long maxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes priority, so even a successful load is dropped once a
                    // CANCEL has arrived.
                    if(       cancelled
                            ||
                            ( playlistLoader != null && playlistLoader.isCancelled() )
                            ||
                            ( playlistExpander != null && playlistExpander.isCancelled())
                            ) { // Loading or expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist != null ) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that query
                            // getCurrentPlaylist see the loaded one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selrinex.Radio97397.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding starts from the playlist already set by a LOAD or by
                // setCurrentPlaylist. If there is none, the result is ERROR_EXPANDING.
                final Playlist minPlaylist = getCurrentPlaylist();
                if(minPlaylist != null) {
                    final String minPlaylistId = minPlaylist.getId();
                    // Each ID must refer to a string-array resource. A missing extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String cacheFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // A null filename counts as non-empty here. For example, if the name is
                    // missing and the flag is true, the result is true, and savePlaylist then
                    // reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpanding = !"".equals(cacheFilename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minPlaylist.getId());
                    } else if (minPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The builder is put in the field before building, so a CANCEL that
                            // arrives during addTracks or build can cancel it.
                            playlistExpander = new PlaylistBuilder(minPlaylist.getId(), minPlaylist.getName());
                            if(playlistExpander != null) {
                                final String[] trackFiles = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = playlistExpander.setDescription(minPlaylist.getDescription())
                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // This relies on the early-cancel branch having set CANCELLED_EXPANDING, and
                    // keeps that case from broadcasting a second error.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before the build started; already broadcast above
                    } else if(playlistExpander != null && playlistExpander.isCancelled()) { // Expanding was cancelled while it ran
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minPlaylistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means that a later SAVE writes this
                            // expanded version.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, cacheFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, minPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.selrinex.Radio97397.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String cacheFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // No checks here. savePlaylist reports ERROR_SAVING if the playlist or filename is
                // missing.
                savePlaylist(playlist, cacheFilename);

            } else if ("com.selrinex.Radio97397.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand()
            }

        }

    }

    /**
     * Gives back a playlist only when the load was neither cancelled nor failed and the cache is
     * within maxAge. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Taking the time before load means the load's own duration is not added to the
                // cache age.
                long timeBeforeUpdatingAge = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before the start
                    // time, the age is 90000000, which is over the limit, so the result is STALE
                    // and null. A timestamp after the start time makes the age negative, which is
                    // also STALE.
                    long cacheAge = timeBeforeUpdatingAge - playlistLoader.timestamp;

                    if(maxAge > 0 && (cacheAge < 0 || cacheAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Saves through a new loader built around the playlist and broadcasts PLAYLIST_SAVED. Invalid
     * input or an IOException ends in ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String cacheFilename) {

        if(playlist != null && cacheFilename != null && !"".equals(cacheFilename)) {

            // SAVING is set before the loader is stored, so a concurrent CANCEL never treats this
            // saving loader as cancellable.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);

            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(Radio97397_PlaylistManager.this, cacheFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", cacheFilename);
                sendBroadcast(savedIntent);
                // The early return skips the error handling below, which only invalid input or a
                // failed save reaches.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(cacheFilename, null);

    }

    /**
     * commit stores the status before this method returns, so a status read straight after a
     * broadcast already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.selrinex.Radio97397.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the persisted status, or UNKNOWN if nothing was ever stored. The value persists
     * after the service stops, so it may show a run that has ended.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.selrinex.Radio97397.PlaylistManager", MODE_PRIVATE);
        if(
                sharedPreferences != null &&
                        sharedPreferences.contains("STATUS")
                ) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks let callers see whether a job is marked as running before they start another.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status always goes into the error intent. The filename is added for load and
     * save errors and the playlist ID for expand errors, each only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selrinex.Radio97397.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errorIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
