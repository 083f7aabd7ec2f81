/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, while cancel requests are caught earlier on the main thread in onStartCommand. A load
 * reads a file through a PlaylistLoader and checks its age. An expand builds a larger playlist
 * from the current one plus four string-array resources, and can save the result. A save writes
 * the current playlist to a file. A successful load or expand replaces the static current
 * playlist, which later expand and save requests read, and each setStatus call records the step
 * both in a field and in private preferences.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    Loads, expands and saves playlists as an IntentService. The current playlist is exposed through a static
    field, and the results of each operation are announced with broadcasts.

    The service also stores its status in SharedPreferences so that the app (or any other initiator
    of the service) can find out what it's doing.
*/
public class Radio94842_PlaylistManager extends IntentService {
    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME,
     * EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
             "com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
             "com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
             "com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
             "com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
             "com.selrinex.Radio94842.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions; CANCEL takes effect in onStartCommand, while the other three are run in
     * arrival order by onHandleIntent.
     */
    public static final String ACTION_CANCEL =
             "com.selrinex.Radio94842.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
            "com.selrinex.Radio94842.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.selrinex.Radio94842.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.selrinex.Radio94842.PlaylistManager.action.SAVE";

    /**
     * Extra keys read from request intents and written to result broadcasts; EXTRA_STATUS always
     * holds a PlaylistStatus enum name.
     */
    public static final String EXTRA_STATUS = "com.selrinex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.selrinex.PlaylistManager.extra.FILENAME";
    /**
     * Long extra for the allowed file age; loadPlaylist treats zero or a negative value as no age
     * limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
             "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Integer ids of string-array resources read by the expand path; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
             "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
             "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
             "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
             "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra honoured only on EXPAND, and only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
             "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file whose PREFS_STATUS key holds the latest status name, written by
     * setStatus and read by getStatus.
     */
    private static final String SHARED_PREFERENCES =
             "com.selrinex.Radio94842.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE take it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL; the load path checks it before broadcasting and the expand path checks
     * it before building.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save, replaced by each call so the cancel paths reach the one
     * in progress.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder of the latest expansion, kept in a field so a cancel request on the main thread can
     * stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Radio94842_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio94842_PlaylistManager");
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

    @Override
    public void onDestroy() {
        // Cancel loading here too since this can be shut down from elsewhere.
        // Do not cancel while saving the playlist:
        if(status != PlaylistStatus.SAVING &&
                store != null && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        // Also cancel any expansion which may be ongoing:
        if(expander != null && (expander.isRunning() || expander.isPending()))
            // Status is set in onHandleIntent
            expander.cancel();
        super.onDestroy();
    }

    // Long-running operations (saving, loading or expanding) are cancelled here so that
    // they don't hold up a call to stopService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            // Handled here rather than in onHandleIntent, because queued intents wait until the
            // running one finishes, so a cancel handled there would arrive too late.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loading, if this is running:
                if(store != null)
                    store.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                // Cancel playlist expander, if running too:
                if(expander != null)
                    expander.cancel();
                // Asks the service to stop; onDestroy then repeats the cancellation for any loader
                // or builder still running.
                stopSelf();
            }
        }
        // The base class still queues the cancel intent, which onHandleIntent receives and
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A caller passing zero switches off the age check in loadPlaylist, so any
                // readable file counts as fresh.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L /* millisecs in 1 day */);
                // A null or empty filename skips loading and ends with ERROR_LOADING; the error
                // broadcast carries the filename only when it is non-null.
                if (filename != null && !"".equals(filename)) {
                    // Afterwards store is the loader created inside loadPlaylist, so the checks
                    // below see whether that load was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Only broadcast the result if nothing was cancelled
                    if(!cancelled && (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers can read it straight away.
                        if (playlist != null) {  // Loaded from file
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Playlist has been loaded, so available now for other classes to reference
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Playlist could not be loaded, so allow the caller to handle this
                            Intent broadcastIntent = new Intent();
                            // Receivers get the filename back so they can match this reply to
                            // their request.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else // Cancelled
                    {
                        // Any cancellation, whether by flag, loader or a builder left from an
                        // earlier expand, discards the loaded result and leaves currentPlaylist
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // No filename, so nothing to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so every step below works on the same playlist even if
                // the static field changes meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;

                if(oldPlaylist != null) {
                    playlistId = oldPlaylist.getId();
                    // The getStringArray calls below receive these ids exactly as given, including
                    // 0 when an extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the flag set, savePlaylist then ends
                    // in ERROR_SAVING with no filename in the broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;

                    // A cancel that arrived before this request began stops it here, before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.getId());
                        newPlaylist = null;
                        return;
                    }
                    else if(oldPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before building so a cancel request can reach
                            // the builder while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());

                            if (expander != null) {
                                String[] podcastURLs = resources.getStringArray(filesResId);
                                String[] podcastTitles = resources.getStringArray(titlesResId);
                                String[] podcastDescriptions = resources.getStringArray(descriptionsResId);
                                String[] podcastTrackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the old id, name, description and tracks,
                                // then gains tracks built from the four resource arrays.
                                newPlaylist = expander.setTracks(oldPlaylist.getTracks()).setDescription(oldPlaylist.getDescription()).addTracks(podcastURLs, podcastTitles, podcastDescriptions, podcastTrackTypes).build();
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                        else
                            newPlaylist = null;
                    }
                    else {
                        newPlaylist = null;
                    }
                    // Check for cancellation before broadcasting the expanded playlist
                    if(expander != null && expander.isCancelled()) {
                        // The builder's cancel state is tested before newPlaylist, so a build
                        // cancelled partway reports CANCELLED_EXPANDING even if build returned a
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newPlaylist != null) {
                        // If a save follows, status moves on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Save expanded playlist if filename non-empty:
                        if(saveAfterExpanding)
                            this.savePlaylist(newPlaylist, filename);
                    }
                    else {
                        // Reached when resources or the builder were missing, or when build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh. Otherwise returns null with the
     * reason left in status, which is still LOADING if the loader was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A fresh loader for each call, kept in the field so cancel requests and onDestroy can set
        // its state.
        store = new Playlist.PlaylistLoader();

        if(store != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                if(!store.isCancelled() && !store.hasFailed()) {
                    final long lastModified = store.timestamp;
                    final long ageMilliSecs = now - lastModified;

                    // Example with the one-day default: a timestamp 25 hours old gives an age of
                    // 90,000,000 ms, over 86,400,000, so STALE and null; a future timestamp gives
                    // a negative age and is also stale.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))  // MaxAge test disabled if zero

                        // Success, but not fresh
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // The playlist is taken from the loader only once the file is known to be
                        // fresh.
                        playlist = store.getPlaylist(this);

                        // Success. File is not stale
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This handler must come before the IOException one because FileNotFoundException
                // is its subclass; the other order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Failure
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs both a playlist and a non-empty filename; otherwise, or if save() throws or ends
     * cancelled or failed, status becomes ERROR_SAVING and the error broadcast carries the
     * filename if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field; since status is SAVING, onDestroy leaves this save
                // running, but ACTION_CANCEL still cancels it.
                store = new Playlist.PlaylistLoader(playlist);

                if(store == null)
                    return;

                try {
                    store.save(this, filename);
                    // A save that ended cancelled or failed without throwing falls through to the
                    // error report below.
                    if(!store.isCancelled() && !store.hasFailed()) {
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);

                        return; // Done saving file
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Reached by every path that did not return after the saved broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts built after this call carry the new status.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if(prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; after that, the last stored value stays in
     * the preferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);

        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is the latest recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for SAVING or EXPANDING; EXPANDED and SAVED count as neither.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }
}
