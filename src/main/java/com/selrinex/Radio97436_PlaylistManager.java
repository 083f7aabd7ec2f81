/*
 * Runs a queued background service that loads playlists from files, expands them with tracks from
 * resource arrays, and saves them, reporting each result by broadcast. onStartCommand acts on
 * CANCEL at once on the main thread, while onHandleIntent works through LOAD, EXPAND and SAVE in
 * turn on the worker thread. A static playlist field links the steps: LOAD and EXPAND write it,
 * EXPAND and SAVE read it. Every status change goes to a volatile field and to private
 * preferences, which the static query methods read.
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

public class Radio97436_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and kept between service runs; null until setPlaylist, a LOAD or an
     * EXPAND succeeds, and while null EXPAND and SAVE report errors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread. Each loadPlaylist or savePlaylist call puts a new loader here.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    /**
     * Only a CANCEL sets it and nothing resets it, so all later LOAD and EXPAND requests in this
     * instance report a cancel.
     */
    private volatile boolean cancelled = false;
    /**
     * Copy of the last status passed to setStatus, used by cancel handling, onDestroy and the
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Seeds the playlist for a later EXPAND or SAVE without loading a file.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Radio97436_PlaylistManager() {
        super("Radio97436_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the loader doing the save, so it is spared; at
        // other times a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Make sure loader has no pending tasks to do
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.TaskState.CANCELLED;
                }
            }
        }

        // The builder is cancelled at any status.
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Setting the flag before touching loader or builder means onHandleIntent notices the
            // cancel even if neither has been created.
            if ("com.selrinex.Radio97436.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

                // Cancel requests are handled here, before they are queued for onHandleIntent()
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = PlaylistLoader.TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels loader and builder again.
                stopSelf();
            }
        }
        // Passing the intent on queues it as well, where the CANCEL branch of onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            Playlist playlist = null;

            if ("com.selrinex.Radio97436.PlaylistManager.action.LOAD".equals(action)) {

                // Set status to 'loading'
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is one day (24 × 60 × 60 × 1000); a value of zero or below skips
                // the age check.
                final long maxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename ends the load at once; a null name leaves the
                // filename extra out of the ERROR broadcast.
                if (filename == null || "".equals(filename)) {

                    // Set status to 'error loading'
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAge);

                    // Loading was not cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        // Only reached when the flag, the loader and any builder from an earlier
                        // EXPAND in this instance all show no cancel.
                        if (playlist != null) {
                            // Publish the loaded playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selrinex.Radio97436.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers calling getPlaylist get the new one.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {

                            // Playlist failed to load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist, or FRESH when the loader gave back no playlist.
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Set status to 'cancelled loading'
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load leaves the shared playlist as it was, even if one was
                        // read.
                        broadcastError(filename, null);
                    }

                }

            } else if ("com.selrinex.Radio97436.PlaylistManager.action.EXPAND".equals(action)) {

                // Set status to 'expanding'
                setStatus(PlaylistStatus.EXPANDING);

                String playlistID = null;
                // One read of the static field, so setPlaylist calls during the expansion do not
                // change its input.
                Playlist parsedPlaylist = currentPlaylist;
                if (parsedPlaylist != null) {
                    playlistID = parsedPlaylist.getId();
                    // These default to 0 when the extra is missing; each must name a string-array
                    // resource, since getStringArray throws Resources.NotFoundException when the
                    // ID does not resolve.
                    int filesRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRef = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // A null filename still lets save become true, and savePlaylist then fails
                    // with ERROR_SAVING; an empty filename keeps save false.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that came before this point means no build is attempted.
                    if (cancelled) {
                        // Set status to 'cancelled expanding'
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedPlaylist.getId());
                    } else {
                        // Build and expand the playlist
                        if (parsedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Held in the field so onStartCommand or onDestroy can cancel a
                                // build in progress.
                                builder = new PlaylistBuilder(parsedPlaylist.getId(), parsedPlaylist.getName());
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesRef);
                                    String[] titles = resources.getStringArray(titlesRef);
                                    String[] descs = resources.getStringArray(descRef);
                                    String[] types = resources.getStringArray(typesRef);

                                    // Copies ID, name and description from the parsed playlist and
                                    // adds one batch of tracks from the four arrays.
                                    playlist = builder.setDescription(parsedPlaylist.getDescription())
                                            .addTracks(files, titles, descs, types)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked first so an early cancel, already broadcast, is not reported again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before the build
                    } else if (builder != null && builder.isCancelled()) {
                        // Set status to 'cancelled expanding'
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel that arrived during the build is seen through the builder and
                        // takes priority over any playlist build returned.
                        broadcastError(null, playlistID);
                    } else {
                        // The playlist expanded properly
                        if (playlist != null) {
                            // Set status to 'expanded'
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selrinex.Radio97436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            // Save the playlist if the 'save' param is 'true' and 'filename' is not empty
                            if (save) {
                                // Takes status from EXPANDED through SAVING to SAVED or
                                // ERROR_SAVING, each end with its broadcast.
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
                    // No source playlist, so the ERROR broadcast has neither filename nor ID.
                    broadcastError(null, null);
                }


            } else if ("com.selrinex.Radio97436.PlaylistManager.action.SAVE".equals(action)) {

                // Set status to 'saving'
                setStatus(PlaylistStatus.SAVING);
                // Ends in ERROR_SAVING when no shared playlist exists or the filename is null or
                // empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));

            } else if ("com.selrinex.Radio97436.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the playlist from the given file unless it is older than the given
     * maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        // Only a fresh load sets this; the caller reads status to tell stale, missing and failed
        // loads apart.
        Playlist result = null;

        // Placed in the field before load starts so a CANCEL can mark it cancelled meanwhile.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {

                // Captured before load, so the age counts from when the request began.
                long startTimeMilli = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled loader leaves status at LOADING whether or not it also failed; only
                // a failure without a cancel becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 2,000,000 and timestamp 1,500,000 give 500,000 ms, fresh
                    // under a one-day limit; with a timestamp after the start the age is negative
                    // and the file counts as stale.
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
                } else if (!loader.isCancelled()) {
                    // Set status to 'error loading'
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Set status to 'not found'
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // FileNotFoundException is handled first since it extends IOException; other I/O
                // errors count as a failed load.
                ioe.printStackTrace();
                // Set status to 'error loading'
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Without a playlist or a non-empty filename, control drops to the ERROR_SAVING path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; because status is already SAVING, CANCEL and onDestroy
            // leave this loader alone.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selrinex.Radio97436.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Return on success so only failures reach the error status below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Set status to 'error saving'
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The ERROR broadcast omits the filename when it is null.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        // The field is updated before the preferences write so the main thread sees the change at
        // once.
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97436.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit() writes synchronously, so once this returns getStatus reads the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored name is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.selrinex.Radio97436.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    /**
     * Reads preferences rather than the instance field, so it works from any component and after
     * the service has stopped.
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
     * Uses the current status field, so callers set the failure status beforehand; filename and ID
     * go in only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrinex.Radio97436.PlaylistManager.broadcast.ERROR");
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
