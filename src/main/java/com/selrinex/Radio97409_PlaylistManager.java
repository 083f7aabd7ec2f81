/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist and keeps it
 * only if it is within an age limit. EXPAND builds a new playlist from the current one plus tracks
 * from four string-array resources, and SAVE writes the current playlist to a file. Every outcome
 * is sent as a broadcast, and the latest PlaylistStatus goes both into a field and into private
 * SharedPreferences, where the static getters read it. A CANCEL intent is handled on the main
 * thread in onStartCommand by marking whichever loader or builder the worker thread holds.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97409_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist, replaced after a successful LOAD or EXPAND or through
     * setCurrentPlaylist; as a static field it outlives each service instance.
     */
    private static Playlist currentPlaylist; // Playlist for the app

    /**
     * Loader for the current load or save, written by the worker thread and read on the main
     * thread in onStartCommand and onDestroy, hence volatile; each load and each save creates a
     * new one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the current expand, shared between the threads in the same way.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by CANCEL and never reset in this instance, so a LOAD or EXPAND still queued after the
     * cancel reports as cancelled; SAVE ignores it.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; the error and not-loaded broadcasts put its name in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio97409_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio97409_PlaylistManager");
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
        // Stop Loading or Saving the Playlist
        if ((status != PlaylistStatus.SAVING)&&(playlistFile != null)&&((playlistFile.isPending())||(playlistFile.isRunning()))) {
            // Saving is left alone when the service is destroyed; only a pending or running load
            // is marked cancelled.
            playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        // Stop Expanding the Playlist
        if ((playlistExpander != null)&&((playlistExpander.isPending())||(playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request at once, before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && ("com.selrinex.Radio97409.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            // Set first so the worker thread's checks see the cancel even if no loader or builder
            // has been created yet.
            cancelled = true;
            // Stop Loading or Saving the Playlist
            if (playlistFile != null) {
                // Unlike onDestroy, this marks the loader during a save too, so CANCEL turns a
                // running save into ERROR_SAVING.
                playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            // Stop Expanding the Playlist
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selrinex.Radio97409.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the Playlist
                String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeInMillis = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && (! "".equals(filename))) {
                    // Null comes back for a cancelled, failed, missing or stale file, with the
                    // reason left in status.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Tested before the null check because a cancelled load also returns null and
                    // has to be reported as CANCELLED_LOADING through the error broadcast rather
                    // than as not loaded.
                    if ((cancelled)
                            || ((playlistFile != null)&&(playlistFile.isCancelled()))
                            || ((playlistExpander != null)&&(playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Error Loading the Playlist
                        broadcastError(filename, null);
                    } else
                    if (playlist != null) {
                        // Set the current Playlist
                        if (playlist != null) {
                            // Notify the App that it can use the Playlist
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so a receiver calling getCurrentPlaylist
                            // already sees the loaded playlist; status remains FRESH.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Notify the App that the Playlist was not Loaded
                        Intent intentBroadcast = new Intent();
                        // Covers NOT_FOUND, STALE and ERROR_LOADING, told apart by the STATUS
                        // extra; for example, a file two days old under the one-day default
                        // arrives as STALE.
                        intentBroadcast.setAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Error because the filename is not valid
                    broadcastError(filename, null);
                }
            } else if ("com.selrinex.Radio97409.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Clone the current Playlist and Expand the clone
                Playlist playlist;
                // Copied to a local once so a setCurrentPlaylist call from another thread cannot
                // change the source during the expand.
                Playlist currentTempPlaylist = currentPlaylist;
                if (currentTempPlaylist != null) {

                    // Remember the current Playlist Id
                    String currentPlaylistId = currentTempPlaylist.getId();

                    // Without the extra the id is 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException; all four ids
                    // are required.
                    int radioStationFilesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int radioStationTitlesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int radioStationDescriptionsResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int radioStationTrackTypesResId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then refuses it
                    // with ERROR_SAVING.
                    boolean saveExpandedPlaylist = (! "".equals(filename))
                        && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this intent left the queue ends the expand here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Error Expanding the Playlist
                        broadcastError(null, currentTempPlaylist.getId());
                        playlist = null;
                    }
                    else if (currentTempPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Id and name are carried over, so the EXPANDED broadcast reports the
                            // same id as the source playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(currentTempPlaylist.getId(), currentTempPlaylist.getName());
                            if (playlistExpander != null) {
                                String [] radioStationFiles = res.getStringArray(radioStationFilesResId);
                                String [] radioStationTitles = res.getStringArray(radioStationTitlesResId);
                                String [] radioStationDescriptions = res.getStringArray(radioStationDescriptionsResId);
                                String [] radioStationTrackTypes = res.getStringArray(radioStationTrackTypesResId);

                                // Entries from the four string arrays are added after the existing
                                // tracks; the description is copied too.
                                playlist = playlistExpander
                                        .setDescription(currentTempPlaylist.getDescription())
                                        .setTracks(currentTempPlaylist.getTracks())
                                        .addTracks(radioStationFiles, radioStationTitles, radioStationDescriptions, radioStationTrackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked first so a cancel already reported before the build is not broadcast
                    // again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build
                    } else if ((playlistExpander != null)&&(playlistExpander.isCancelled())) {
                        // A CANCEL that hit the builder during the build lands here; the result is
                        // discarded and currentPlaylist keeps the source.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Error Expanding the Playlist
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // If a save follows, status then moves on to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Set the current Playlist
                        if (playlist != null) {
                            // Notify the App that it can use the Playlist
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, as in LOAD, so receivers get the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intentBroadcast);
                        }

                        // Save the Expanded Playlist when requested
                        if (saveExpandedPlaylist) {
                            // Saving happens after the EXPANDED broadcast, so receivers can use
                            // the playlist before the file exists.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources or the builder were missing or the build gave
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Error Expanding the Playlist
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist means nothing to expand, so the error has no filename or
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Error Expanding the Playlist because it wasn't loaded.
                    broadcastError(null, null);
                }
            } else if ("com.selrinex.Radio97409.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist repeats SAVING itself; a null current playlist or a null or empty
                // filename goes directly to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the Playlist
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));
            } else if ("com.selrinex.Radio97409.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing as this Intent is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the file with a new loader, stores the outcome in status and returns the playlist only
     * if it is fresh. With the default limit of 86,400,000 ms, an age of 3,600,000 ms is FRESH and
     * returns the playlist, while 90,000,000 ms is STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before loading so read time is not added to the file's age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Check if the Playlist has expired
                if ((playlistFile.isCancelled())||(playlistFile.hasFailed())) {
                    // Nothing to load; a cancelled load is reported as cancelled by the caller
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long timestamp = now - playlistFile.timestamp;
                    // A limit of zero or less accepts any age; otherwise an age below zero, from a
                    // timestamp later than now, counts as STALE, as does anything older than the
                    // limit.
                    if ((maxAgeInMillis <= 0)||((timestamp >= 0)&&(timestamp <= maxAgeInMillis))) {
                        // The playlist is built from the file only after the age test passes.
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                // A missing file has its own status, so the not-loaded broadcast separates it from
                // read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist with a new loader, which is then the one CANCEL marks. Success gives
     * SAVED and the saved broadcast; a null playlist, a null or empty filename, an IOException or
     * a cancel give ERROR_SAVING and the error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                // A save cancelled by CANCEL goes on to ERROR_SAVING below.
                if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.SAVED);

                    // Notify the App that the Playlist was Saved
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intentBroadcast);

                    // The return keeps the success path out of the error reporting below.
                    return;
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // Error Saving the Playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is stored in the field, for this instance's broadcasts, and in preferences, for
     * getStatus; commit writes synchronously, so the new value is visible when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Remember the PlaylistStatus so it can be read through getStatus()
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97409.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status stored by this service, or UNKNOWN if nothing was ever stored; the
     * value remains after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.selrinex.Radio97409.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if ((prefs != null)&&(prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True from the start of a LOAD or EXPAND until its first outcome is stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses the current status for the STATUS extra, so callers must set it first; filename and
     * playlist id are added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.selrinex.Radio97409.PlaylistManager.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Tell the App that there is an Error
        sendBroadcast(intentBroadcast);
    }
}
