/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a broadcast with CATEGORY_DEFAULT. onHandleIntent dispatches on the intent action. LOAD reads
 * a file through PlaylistLoader and rejects it when it is too old. EXPAND builds a new playlist
 * from the static currentPlaylist plus tracks taken from four string-array resources. SAVE writes
 * currentPlaylist back to a file. Every step records its PlaylistStatus both in a field and in
 * private SharedPreferences, so the static is* helpers can query progress from any ContextWrapper.
 * CANCEL is acted on in onStartCommand, on the main thread, while a queued request may still be
 * running on the worker thread.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97414_PlaylistManager extends IntentService {

    /**
     * Loader for the load or save in progress, replaced on each one; volatile because
     * onStartCommand and onDestroy read it and mark it cancelled from the main thread.
     */
    private volatile PlaylistLoader fileTask;
    /**
     * Builder for the most recent expand, kept in a field so a CANCEL arriving mid-build can call
     * cancel() on it.
     */
    private volatile PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL intent; once true, every later LOAD or EXPAND handled by this instance
     * reports a cancelled status instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus, mirrored in SharedPreferences; onStartCommand and onDestroy
     * read it so a running save is not cancelled, and broadcastError copies it into its broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; successful loads and expands replace it,
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Radio97414_PlaylistManager() {
        super("Radio97414_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels work still in progress when the service stops; the loader is left alone while status
     * is SAVING so a file write is not cut short, and it is cancelled by writing its state field
     * directly.
     */
    @Override
    public void onDestroy() {
         // Attempt to cancel any currently-running task
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isRunning() || fileTask.isPending())
                    fileTask.state = PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * task that onHandleIntent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && fileTask != null) {
                    fileTask.state = PlaylistLoader.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Requests the stop; onDestroy then cancels whichever task is still running or
                // pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, so onHandleIntent also receives it, and that
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread; each branch sets its in-progress
     * status first, so isLoadingOrExpanding and isSavingOrExpanding report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; a value of zero or less turns the age check in
                // loadPlaylist off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, which is then discarded; the expandTask check covers a builder
                    // left over from an earlier EXPAND on this instance.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the newly loaded playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Sends the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename ends as ERROR_LOADING; for null, broadcastError
                    // leaves out the filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through this build.
                final Playlist p = currentPlaylist;
                Playlist result = null;
                if (p != null) {
                    final String playlistId = p.getId();
                    // Each id must name a string-array resource; an absent extra yields 0, which
                    // names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then ends with ERROR_SAVING, for example
                    // a null filename with the flag true broadcasts an error.
                    boolean saveExpandedPlaylist = "".equals(savePlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this point skips the build and broadcasts the
                    // cancellation straight away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                    } else if (p != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before the arrays are read, so cancel() from
                            // onStartCommand can reach the builder during addTracks and build.
                            expandTask = new PlaylistBuilder(p.getId(), p.getName());
                            if (expandTask != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's description and
                                // tracks, then appends the tracks from the
                                // resource arrays.
                                result = expandTask.setDescription(p.getDescription())
                                        .setTracks(p.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcomes are tested in order: a cancel already broadcast, a builder
                    // cancelled mid-build, a built result, and otherwise ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // The cancelled status was already broadcast above.
                    } else if (expandTask != null && expandTask.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    } else if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current, so a later SAVE or EXPAND
                                // starts from it rather than from the loaded one.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveExpandedPlaylist) {
                                savePlaylist(result, savePlaylistFilename);
                            }
                    } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; a null currentPlaylist
                // or a missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = currentPlaylist;
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, savePlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only if the load was neither cancelled nor failed and its age is within
     * the limit; otherwise it returns null and leaves a status saying why. After a plain cancel
     * the status stays LOADING, and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist result = null;
        // Create a task that will read the file.
        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                // The clock is read before the load, so age is measured from the start of the read
                // rather than its end.
                long t1 = System.currentTimeMillis();
                fileTask.load(this, filename);
                if ((!fileTask.isCancelled())&&(!fileTask.hasFailed())) {
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before t1,
                    // the age exceeds the limit and the result is STALE; a timestamp later than t1
                    // gives a negative age and is also treated as STALE.
                    long ageInMillisecs = t1 - fileTask.timestamp;
                    if (maxAgeInMilliSeconds > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass; in the reverse order the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a new PlaylistLoader; success broadcasts SAVED with the filename
     * and returns early, while invalid input or an IOException falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a task that will write the file.
            fileTask = new PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                // fileTask now refers to this save, and status is SAVING, so a CANCEL arriving
                // during the write leaves it alone.
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent audioIntent = new Intent();
                audioIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                audioIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(audioIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name; commit writes synchronously, so getStatus
     * on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; because the value persists, it still
     * reports the last status written after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                // valueOf accepts only names of PlaylistStatus constants, which setStatus is the
                // only writer of in this class.
                result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * True only while the last recorded status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True only for LOADING or EXPANDING; FRESH, STALE and the error statuses all count as
     * finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True only for SAVING or EXPANDING; SAVED and ERROR_SAVING count as finished.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Sends the current status name with the error; the filename and playlist id extras are added
     * only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Name of the preferences file and the key that setStatus writes and getStatus reads; both
     * must match for the is* helpers to work.
     */
    private static final String PREFERENCES_FILE_KEY = "com.selrinex.Radio97414.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Private, so only code in this class can refer to these actions by constant.
     */
    private static final String ACTION_LOAD = "com.selrinex.Radio97414.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selrinex.Radio97414.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selrinex.Radio97414.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selrinex.Radio97414.PlaylistManager.action.CANCEL";

    /**
     * Public so receivers can register IntentFilters for them; every broadcast adds
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.selrinex.Radio97414.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys attached to broadcasts: the status name, the filename and the playlist id.
     */
    public static final String EXTRA_STATUS =
            "com.selrinex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.selrinex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra keys read from EXPAND and LOAD requests.
     */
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
    // Default maximum age of a loaded playlist: one day.
    public static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000L;

}
