/*
 * Runs a background service that loads, expands and saves playlists and reports each outcome by
 * broadcast. CANCEL requests are acted on at once in onStartCommand on the main thread. LOAD,
 * EXPAND and SAVE are handled one at a time in onHandleIntent on the worker thread. The latest
 * playlist lives in a static field shared by all instances, so a LOAD or EXPAND result becomes the
 * input of a later EXPAND or SAVE. Each status change is kept in a field and also written to
 * private preferences, where the static getStatus helpers read it back from any context.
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

public class Radio97435_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance. It is replaced only by setPlaylist, a
     * successful LOAD or a successful EXPAND, and read by EXPAND and SAVE; while null, both of
     * those end in an error status.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile. Holds the loader from the latest loadPlaylist or savePlaylist call, each of
     * which replaces it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    /**
     * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
     * this instance takes its cancelled branch.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus; cancel and destroy logic and the broadcasts read
     * this copy rather than preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets other code seed the playlist a later EXPAND or SAVE works on without a LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Radio97435_PlaylistManager() {
        super("Radio97435_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the saving loader, so it is not marked
        // cancelled; at any other status a pending or running loader is.
        if (status != PlaylistStatus.SAVING) {
            // Make sure loader has no pending tasks to do
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status.
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The flag is set first so the checks in onHandleIntent see the cancel even when no
            // loader or builder exists yet.
            if ("com.selrinex.Radio97435.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

                // Cancel requests are handled here, before they are queued for onHandleIntent()
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = PlaylistLoader.TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own loader and
                // builder cancellation.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass and so queued; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            Playlist playlist = null;

            if ("com.selrinex.Radio97435.PlaylistManager.action.LOAD".equals(action)) {

                // Set status to 'loading'
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, one day; zero or less turns
                // off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An absent or empty filename fails at once; when it is null the ERROR broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {

                    // Set status to 'error loading'
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAge);

                    // Loading was not cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        // Reached only if neither the flag, the loader state nor a builder left by
                        // an earlier EXPAND in this instance shows a cancel.
                        if (playlist != null) {
                            // Publish the loaded playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before sending, so a receiver that calls getPlaylist sees
                                // the new playlist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {

                            // Playlist failed to load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                            // FRESH if the loader returned no playlist.
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Set status to 'cancelled loading'
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load never replaces the shared playlist, even when
                        // loadPlaylist returned one.
                        broadcastError(filename, null);
                    }

                }

            } else if ("com.selrinex.Radio97435.PlaylistManager.action.EXPAND".equals(action)) {

                // Set status to 'expanding'
                setStatus(PlaylistStatus.EXPANDING);

                String playlistID = null;
                // Read once, so the whole expansion uses one playlist even if setPlaylist changes
                // the field meanwhile.
                Playlist parsedPlaylist = currentPlaylist;
                if (parsedPlaylist != null) {
                    playlistID = parsedPlaylist.getId();
                    // Each ID defaults to 0 when its extra is absent; all four must name
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an ID it cannot resolve.
                    int filesRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // A null filename passes this test, so save may still be true; savePlaylist
                    // then rejects the null name with ERROR_SAVING. Only an empty filename forces
                    // save to false.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before this point skips the build altogether.
                    if (cancelled) {
                        // Set status to 'cancelled expanding'
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedPlaylist.getId());
                    } else {
                        // Build and expand the playlist
                        if (parsedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so onStartCommand or onDestroy can cancel it
                                // while addTracks or build runs.
                                builder = new PlaylistBuilder(parsedPlaylist.getId(), parsedPlaylist.getName());
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesRef);
                                    String[] titles = resources.getStringArray(titlesRef);
                                    String[] descs = resources.getStringArray(descRef);
                                    String[] types = resources.getStringArray(typesRef);

                                    // The new playlist keeps the ID, name and description of the
                                    // parsed one and gains the tracks from the four arrays.
                                    playlist = builder.setDescription(parsedPlaylist.getDescription())
                                            .addTracks(files, titles, descs, types)
                                            .build();
                                }
                            }
                        }
                    }

                    // Tested first so the early cancel above is not reported twice.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build
                    } else if (builder != null && builder.isCancelled()) {
                        // Set status to 'cancelled expanding'
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel during the build shows through the builder's state and wins
                        // even if build returned a playlist.
                        broadcastError(null, playlistID);
                    } else {
                        // The playlist expanded properly
                        if (playlist != null) {
                            // Set status to 'expanded'
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            // Save the playlist if the 'save' param is 'true' and 'filename' is not empty
                            if (save) {
                                // Status moves on from EXPANDED to SAVING and then SAVED or
                                // ERROR_SAVING, with the matching broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Set status to 'error expanding'
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }

                } else {
                    // Set status to 'error expanding'
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist, neither filename nor ID is known, so the broadcast carries
                    // only the status.
                    broadcastError(null, null);
                }


            } else if ("com.selrinex.Radio97435.PlaylistManager.action.SAVE".equals(action)) {

                // Set status to 'saving'
                setStatus(PlaylistStatus.SAVING);
                // With no shared playlist or no filename this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));

            } else if ("com.selrinex.Radio97435.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the playlist from the given file unless it is older than the given
     * maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        // Non-null only after a fresh load; the caller tells the other outcomes apart by status.
        Playlist result = null;

        // Stored in the field so a CANCEL can mark it cancelled while load runs.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {

                // Taken before load, so the age is measured from the request.
                long startTimeMilli = System.currentTimeMillis();

                loader.load(this, filename);
                // A failed loader gives ERROR_LOADING even if it was also cancelled; a cancel
                // without failure leaves LOADING for the caller to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // fresh under the one-day default; a timestamp after the start gives a
                    // negative age, which counts as stale.
                    long lastLoadMilli = startTimeMilli - loader.timestamp;
                    if (maxAgeMilli > 0 && (lastLoadMilli < 0 || lastLoadMilli > maxAgeMilli)) {

                        // The playlist is stale.  Mark the status as 'stale' and return.
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // The playlist file is NOT stale or NO check for stale status will be performed

                        result = loader.getPlaylist(this);

                        // Set status to 'fresh'
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    // Set status to 'error loading'
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Set status to 'not found'
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // any other I/O error counts as a failed load.
                ioe.printStackTrace();
                // Set status to 'error loading'
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; CANCEL and onDestroy leave it alone while status is
            // SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps the error status and broadcast below for failures only.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Set status to 'error saving'
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and the broadcast then omits it.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        // The field is set before preferences are written, so main-thread readers see the change
        // without disk access.
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored name goes through valueOf, which
     * throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.selrinex.Radio97435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    /**
     * These helpers read preferences, not the instance field, so any component can call them and
     * they reflect the last persisted state even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Status comes from the field, so callers set the failure status first; filename and ID extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrinex.Radio97435.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(broadcastIntent);
    }

}
