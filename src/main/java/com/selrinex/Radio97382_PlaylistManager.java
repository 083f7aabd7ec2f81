/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, each
 * started by an intent whose action picks the job, and reports every outcome as a broadcast.
 * onHandleIntent dispatches to loadPlaylist or savePlaylist, or builds an expanded copy itself,
 * and stores results in the static currentPlaylist, which later EXPAND and SAVE jobs read. Each
 * step records progress through setStatus, which keeps the status in memory for broadcasts and in
 * shared preferences for the static readStatus helpers. A CANCEL intent is caught in
 * onStartCommand on the main thread, before it is queued, so it can flag the running loader or
 * builder and stop the service mid-job.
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

public class Radio97382_PlaylistManager
                extends IntentService {

    /**
     * The four action values pick the job in onHandleIntent; only CANCEL is also inspected in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.selrinex.Radio97382.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selrinex.Radio97382.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selrinex.Radio97382.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selrinex.Radio97382.PlaylistManager.action.CANCEL";

    /**
     * Name of the shared preferences file that holds the persisted status; readStatus opens the
     * same file, so changing it makes readStatus return UNKNOWN until the next setStatus.
     */
    static final String PREFS_NAME = "com.selrinex.Radio97382.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * EXTRA_FILENAME is read from LOAD, EXPAND and SAVE requests and echoed on LOADED, NOT_LOADED,
     * SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME
            = "com.selrinex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four extras name string-array resources whose items are passed in matching order to
     * addTracks during EXPAND; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Outcome broadcasts, all sent with the default category; receivers tell success from failure
     * by action, and ERROR and NOT_LOADED also carry the status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = "com.selrinex.Radio97382.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS
            = "com.selrinex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Last status passed to setStatus, kept in memory so broadcasts and the cancel checks in
     * onStartCommand and onDestroy can read it without preferences; volatile because the main
     * thread reads what the worker thread writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only by a CANCEL intent on the main thread and cleared nowhere in this class, so
     * every LOAD or EXPAND this instance handles afterwards takes its cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Loader and builder of the job in progress, replaced per job; the main thread reads them to
     * cancel whatever is running, hence volatile. During a save, loader holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Playlist shared by every instance of this service: written by successful LOAD and EXPAND
     * jobs and by setCurrentPlaylist, and read as the input of EXPAND and SAVE; it stays null
     * until one of those writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other components seed the shared playlist without an intent; a later EXPAND or SAVE
     * uses whatever was set last.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio97382_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio97382_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        return;
    }

    @Override
    public void onDestroy() {
        // On shutdown a pending or running load is marked cancelled, except while the status is
        // SAVING, so a save in progress is not cut short; a pending or running expansion is always
        // cancelled.
        if ((status != PlaylistStatus.SAVING)  &&
            (loader != null)  &&
            (loader.isRunning()  ||  loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }

        if ((expander != null)  &&
            (expander.isRunning()  ||  expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

        return;
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, which lets
     * CANCEL act while onHandleIntent is still busy with an earlier job instead of waiting behind
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is skipped during SAVING so a write already under way completes; the
                // builder is cancelled in every case.
                if ((status != PlaylistStatus.SAVING)  &&  (loader != null)) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service and leads to onDestroy; the CANCEL intent is still
                // handed to super below, and onHandleIntent does nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so only one job at
     * a time writes loader, expander and status from this side.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action, playlistId, filename = "";
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        long maxAgeMillis;
        // Default freshness limit when a LOAD request has no max-age extra: 1000 × 60 × 60 × 24 =
        // 86,400,000 ms, one day.
        final long millisecsPerDay = 1000L * 60L * 60L * 24L;
        Playlist playlist, tempPlaylist;
        String[] files, titles, descriptions, trackTypes;
        Intent broadcastIntent;
        Resources resources;
        boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any reading so readStatus callers see LOADING for the whole job.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisecsPerDay);

                // A null or empty filename skips loading and is reported as ERROR_LOADING; when it
                // was null, the error broadcast carries no filename.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loadPlaylist returns and wins over any result,
                    // so a playlist read just before the cancel is dropped and currentPlaylist
                    // stays unchanged.
                    if ((cancelled  ||
                         ((loader != null)  &&  loader.isCancelled()))  ||
                        ((expander != null)  &&  expander.isCancelled())) {
                        // Either we or the loader or expander cancelled

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null); /* null means no playlist ID */
                    } else {
                        // We were not cancelled
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio97382_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced only by a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist came back, so NOT_LOADED carries whatever status
                            // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if
                            // getPlaylist itself returned null.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio97382_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null); /* null means no playlist ID */
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from currentPlaylist plus tracks from resource
                // arrays; with no current playlist it fails at once with an error broadcast
                // carrying neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;

                // Use the current playlist ...
                tempPlaylist = currentPlaylist;

                // The static field was copied to a local once, so the whole expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                if (tempPlaylist != null) {
                    playlistId = tempPlaylist.getId();

                    // ... expanded using the string arrays of the resources
                    // specified by the resource IDs enclosed in the intent;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when a filename is given and the boolean extra is true;
                    // a null filename passes this first test, since "".equals(null) is false, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename);
                    if (saveAfterExpanding) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                    false);
                    }

                    // A CANCEL that arrived before building ends the job here without creating a
                    // builder or touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, tempPlaylist.getId());

                        return;
                    } else if (tempPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder takes the source playlist's ID and name and is stored in
                            // the field before use, so onStartCommand or onDestroy can cancel it
                            // mid-build.
                            expander = new Playlist.PlaylistBuilder(tempPlaylist.getId(), tempPlaylist.getName());
                            if (expander != null) {
                                // Arrays are passed to addTracks in the order files, titles,
                                // descriptions, track types.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the current playlist's properties, then expand its tracks
                                playlist = expander.setDescription(tempPlaylist.getDescription())
                                        .setTracks(tempPlaylist.getTracks())
                                        .addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder's cancel flag is tested before the result, so a cancel during
                    // building reports CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null)  &&  expander.isCancelled()) {
                        // Expander cancelled

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Success order: status EXPANDED, then currentPlaylist is replaced and the
                        // EXPANDED broadcast sent with the new ID, and only then the optional
                        // save, which moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio97382_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build returned null; the
                        // error carries the source playlist's ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so a CANCEL arriving now leaves the loader
                // alone; SAVE writes whatever currentPlaylist holds, and with none savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }

        return;
    }

    /**
     * Reads the header, then reads the full playlist only if it is fresh enough, and returns null
     * otherwise. After a cancel the status stays LOADING, and a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {

        long now, effectiveAge;
        Playlist playlist = null;

        // A new loader per job is stored in the field so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading does not count toward
                // the playlist's age.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((!loader.isCancelled())  &&  (!loader.hasFailed())) {
                    // The loader was neither cancelled nor failed,
                    // so check the age of what it read.

                    effectiveAge = now - loader.timestamp;

                    // A max age of 0 or less turns the age check off. With the one-day default of
                    // 86,400,000 ms, a timestamp 3,600,000 ms before now is FRESH, one 90,000,000
                    // ms before now is STALE, and a timestamp after now gives a negative age and
                    // is also STALE.
                    if ((maxAgeMillis <= 0L)  ||
                        ((effectiveAge >= 0L)  &&
                         (effectiveAge <= maxAgeMillis))) {
                        // Not stale: read the entire playlist

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale playlist is not read, null is returned and the caller sends
                        // NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND rather than ERROR_LOADING because
                // FileNotFoundException is caught before the broader IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other IOException in the try block is logged and mapped to ERROR_LOADING,
                // and null is returned.
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and reports SAVED with the filename; a
     * null playlist, a null or empty filename, or an I/O failure all fall through to one
     * ERROR_SAVING report.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        if ((playlist != null)  &&
            (filename != null)  &&
            (!"".equals(filename))) {

            // SAVING is set before the save loader replaces the field, so a CANCEL arriving during
            // the write sees SAVING and leaves this loader running.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio97382_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from reaching the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null); /* null means no playlist ID */

        return;
    }

    /**
     * Updates the field and shared preferences; broadcastError reads the field, so each caller
     * sets the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        this.status = status;

        // The status is persisted so that it can be read without binding to the service.
        prefs = getSharedPreferences(Radio97382_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio97382_PlaylistManager.PREFS_KEY_STATUS, status.name());
                // commit is synchronous, so once setStatus returns, readStatus from another
                // component sees the new status.
                editor.commit();
            }
        }

        return;
    }

    /**
     * Static so other components can query job state with their own context and no service
     * instance; returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(Radio97382_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null)  &&  prefs.contains(PREFS_KEY_STATUS)) {
            // The stored string is an enum name written by setStatus, turned back into the
            // constant with valueOf.
            status = PlaylistStatus.valueOf(prefs.getString(Radio97382_PlaylistManager.PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING count as busy here; SAVING, finished and error states do not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return (status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy here; LOADING does not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return (status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The current status name is always attached; filename and playlist ID are added only when
     * non-null, so receivers must allow either to be missing, as in an expand with no current
     * playlist, which sends neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio97382_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio97382_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);

        return;
    }
}
