/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. LOAD reads a cached playlist file and accepts it only if it
 * is not older than a maximum age. EXPAND rebuilds the current playlist from four string-array
 * resources, and can then save the result. SAVE writes the current playlist to a file. A static
 * field carries the playlist between these jobs. Every status change is also written to
 * SharedPreferences, so other components can check progress through the static status helpers. A
 * CANCEL intent works at once, from the main thread, through volatile fields.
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

public class Radio97396_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service and by callers in the package: LOAD and EXPAND
     * replace it on success, while EXPAND and SAVE read it as their input. It outlives the
     * service, so an EXPAND or SAVE can use a playlist loaded by an earlier run.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because these fields are assigned on the worker thread inside onHandleIntent but
     * read and cancelled on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Set only by CANCEL and never cleared, so it stays true for the rest of this service
     * instance. Any LOAD or EXPAND handled afterwards in the same instance reports a cancelled
     * result.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. The cancel paths read it to leave an
     * ongoing save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio97396_PlaylistManager() {
        super(Radio97396_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * When the service is torn down, it stops any unfinished load or expand so that the worker
     * stops its work. A loader that is busy saving is left to finish, because status is SAVING
     * while savePlaylist runs.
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
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the job that
     * onHandleIntent is running now instead of waiting behind it. The CANCEL intent is still
     * passed to super below and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97396.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                // While a save is running, playlistLoader holds the saving loader, so it is not
                // marked cancelled and the file write can finish.
                if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                    playlistLoader.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one queued intent at a time. Each action sets a starting
     * status, does its work and ends with exactly one outcome broadcast. An EXPAND with saving
     * turned on may send a second one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.selrinex.Radio97396.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default maximum cache age is 86400000 ms. A value of
                // zero or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // is still thrown away if a CANCEL arrived while it was loading.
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
                            loadedIntent.setAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist keeps the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and sends it to receivers so they can tell a
                        // stale cache from a missing file.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selrinex.Radio97396.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist that was already set by a LOAD or through
                // setCurrentPlaylist. Without one, it goes straight to ERROR_EXPANDING.
                final Playlist minPlaylist = getCurrentPlaylist();
                if(minPlaylist != null) {
                    final String minPlaylistId = minPlaylist.getId();
                    // Each of these IDs must name a string-array resource. If the extra is absent
                    // the ID is 0, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String cacheFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test. For example, null with
                    // SAVE_AFTER_EXPANDING true gives true here, and savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(cacheFilename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minPlaylist.getId());
                    } else if (minPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field before the build starts, so a CANCEL on the main
                            // thread can reach this builder while addTracks and build are running.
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

                    // This test depends on the CANCELLED_EXPANDING set in the early-cancel branch
                    // above, and it stops a second error broadcast.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before the build started; already broadcast above
                    } else if(playlistExpander != null && playlistExpander.isCancelled()) { // Expanding was cancelled while it ran
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minPlaylistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers first get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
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

            } else if ("com.selrinex.Radio97396.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String cacheFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // Passes the values on unchecked. savePlaylist itself turns a missing playlist or
                // filename into ERROR_SAVING.
                savePlaylist(playlist, cacheFilename);

            } else if ("com.selrinex.Radio97396.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand()
            }

        }

    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and the
     * cache is fresh. In every other case it returns null, and the cause is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The clock is read before load runs, so the time spent loading does not count
                // toward the cache age.
                long timeBeforeUpdatingAge = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms before the
                    // start time, cacheAge is 90000000, which is more than maxAge, so the result
                    // is STALE and null. A timestamp later than the start time gives a negative
                    // age, which is also treated as STALE.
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
     * Writes the playlist through a fresh loader and reports SAVED, or else reports ERROR_SAVING
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String cacheFilename) {

        if(playlist != null && cacheFilename != null && !"".equals(cacheFilename)) {

            // SAVING is set before the new loader is stored, so the cancel paths skip this loader
            // as soon as it becomes visible to them.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);

            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(Radio97396_PlaylistManager.this, cacheFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", cacheFilename);
                sendBroadcast(savedIntent);
                // Returning here skips the shared error handling below, which is reached only when
                // the inputs are invalid or save throws IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(cacheFilename, null);

    }

    /**
     * commit writes the preferences synchronously, so the new status is already stored when this
     * method returns. Components that call getStatus right after a broadcast therefore see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.selrinex.Radio97396.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status and returns UNKNOWN if none has ever been written. The stored value
     * outlives the service, so it may show the last state of a run that has already ended.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.selrinex.Radio97396.PlaylistManager", MODE_PRIVATE);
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
     * Callers can use these checks to avoid starting a conflicting job while one is marked as
     * running.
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
     * The error intent always carries the current status. Load and save errors add the filename,
     * expand errors add the playlist ID, and each extra is left out when its value is null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selrinex.Radio97396.PlaylistManager.broadcast.ERROR");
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
