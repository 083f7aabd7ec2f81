/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Each job records its progress through setStatus,
 * which keeps the status both in a field and in a private preferences file, so the static
 * getStatus helpers let other components poll it. Outcomes go out as broadcasts with the default
 * category. A successful LOAD or EXPAND stores its result in the static currentPlaylist, which
 * later EXPAND and SAVE jobs read, so one of them must succeed first. CANCEL is acted on in
 * onStartCommand on the main thread rather than in the queue, which is why the task fields are
 * volatile.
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

/*
 * Background service that loads, expands and saves playlists.
 * The current status is kept in shared preferences and results
 * are reported through broadcasts.
 */

public class Radio97390_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service in the process, so it outlives a single service
     * run; written only after a successful LOAD or EXPAND, read by EXPAND and SAVE, and null until
     * the first success.
     */
    static private Playlist currentPlaylist;

    /**
     * Last value passed to setStatus; onDestroy reads it to spare a running save, and
     * broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Task of the most recent load or save, replaced by each loadPlaylist and savePlaylist call
     * and marked cancelled from the main thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the most recent EXPAND; it stays set after that job ends, so a later LOAD in the
     * same instance also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and not cleared here, so it stays true for the rest of this instance;
     * every later LOAD that reaches loadPlaylist, and every later EXPAND that finds a current
     * playlist, ends as cancelled.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Radio97390_PlaylistManager() {
        super("Radio97390_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds that save, so it is left running; a load still
        // pending or running is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including during a save.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches the task already running in onHandleIntent instead of waiting behind it.
            if ("com.selrinex.Radio97390.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The CANCEL intent is still passed to super below; if it reaches onHandleIntent
                // it has no effect there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /*
             * Load playlist specified by PlaylistManager.extra.FILENAME
             * If no file is specified, if file is not found, or if file is
             * stale, return null to indicate that the file could not be loaded
             */
            if ("com.selrinex.Radio97390.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename check so pollers see the job as started;
                // the branches below replace it with the outcome.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, 24 hours; zero or a negative value turns off the age
                // check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation outranks the result: a playlist that did load is discarded and
                    // the error broadcast sent if CANCEL arrived, the loader was cancelled, or an
                    // expander left from an earlier EXPAND was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97390.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so a
                            // receiver can fetch it at once with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A load that ran but produced no playlist gets this broadcast rather than
                        // ERROR, with the status that explains why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selrinex.Radio97390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            /*
             * Expand currently loaded playlist, if any
             * If no playlist is loaded, broadcast an error.
             */
            else if ("com.selrinex.Radio97390.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from currentPlaylist, so a LOAD or EXPAND must have succeeded
                // earlier in the process.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                Playlist currentPlaylist = Radio97390_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The ID is captured before building so the failure broadcasts below can name
                    // the playlist even when no new one is built.
                    String playlistID = currentPlaylist.getId();
                    boolean saveAfterExpanding = false;

                    // Each extra is the ID of a string-array resource, defaulting to 0 when
                    // absent; the four arrays are fetched and handed together to addTracks.
                    int fileBaseID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleBaseID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionBaseID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeBaseID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expansion
                    // has succeeded.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;

                    // A CANCEL that came before this job skips the build and any save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before use so onStartCommand or onDestroy can
                            // cancel it while tracks are being added.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileBaseID);
                                String[] titles = resources.getStringArray(titleBaseID);
                                String[] descriptions = resources.getStringArray(descriptionBaseID);
                                String[] trackTypes = resources.getStringArray(typeBaseID);

                                // The new playlist keeps the current one's ID, name and
                                // description and takes its tracks from the resource arrays.
                                playlist = expander
                                        .setDescription(currentPlaylist.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        // EXPANDED is set and the new playlist replaces the current one before the
                        // optional save, so a failed save leaves status ERROR_SAVING but the
                        // expanded playlist in place.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding == true)
                            savePlaylist(playlist, filename);
                    }
                }
            } else if ("com.selrinex.Radio97390.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set even when savePlaylist then rejects a null playlist or empty
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this job runs, which may differ from the
                // one current when the intent was sent.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.selrinex.Radio97390.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load ended neither cancelled nor failed and its timestamp
     * is within maxAge, otherwise null with the reason in status; for example now 100000,
     * loader.timestamp 40000 and maxAge 50000 give an age of 60000, over the limit, so STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long then;
            long now;

            try {
                // now is taken before load, so time spent loading does not count toward the file's
                // age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    then = loader.timestamp;
                    // A negative age, meaning a timestamp ahead of the clock, also counts as
                    // stale.
                    if ((maxAge > 0) && ((now - then) < 0l || (now - then) > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path at the end,
        // with no save attempted.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the save, so onDestroy, seeing SAVING, leaves it
            // running, while a CANCEL can still mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selrinex.Radio97390.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // The early return means the error path below runs only for bad arguments, an
                    // IOException or a save that was cancelled.
                    return;
                }
            } catch (IOException ex) {
                // The IOException falls through to the shared error path below.
                ex.printStackTrace();
            }
        }

        // Also reached when the save reports failure; broadcastError reads status, so ERROR_SAVING
        // has to be set before it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Writes to preferences so the static getStatus can read the value without a service
        // instance; commit writes synchronously, so a poll right after sees it.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97390.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it reflects the last status of any instance, even after the
     * service has stopped; UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97390.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND with save goes EXPANDING, EXPANDED, then SAVING, so there is a short gap in which
     * this returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends ERROR with the current status name, adding FILENAME and PLAYLIST_ID only when
     * non-null; callers set the status first so the extra names the right outcome.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.selrinex.Radio97390.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);

        if (playlistID != null)
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        sendBroadcast(broadcastIntent);
    }

}
