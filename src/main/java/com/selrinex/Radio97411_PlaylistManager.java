package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager - loads, expands and saves playlists in the background
 */
public class Radio97411_PlaylistManager extends IntentService {

    // the playlist shared with the main application
    private static Playlist playlist = null;

    /**
     * This static field is the only channel for playlists between the main application and the
     * service. EXPAND takes its template from here and puts the expanded playlist back. SAVE
     * writes whatever is here when its intent runs.
     */
    static void setPlaylist(Playlist list) {
        playlist = list;
    }
    static Playlist getPlaylist() {
        return playlist;
    }

    // playlist loader and builder
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes them
     * while the worker thread may be inside load, build or save.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // cancelled flag
    private volatile boolean cancelled;

    // current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Default constructor
     */
    public Radio97411_PlaylistManager() {
        // The name labels the one worker thread, which handles intents strictly one after another.
        // Action strings and the preferences file use the Radio97411 prefix while extra keys do
        // not, so senders must match both exactly.
        super("Radio97411_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is not cancelled while SAVING, so a save in progress completes. The builder is
     * cancelled in any state.
     */
    @Override
    public void onDestroy() {
        // cancel any loading or expanding operation on destroy
        // NOTE: should not get cancelled when saving
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                // cancel loading|running tasks
                playlistStorage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // cancel loading|running tasks
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Only here, on the main thread, can CANCEL reach a task in progress. In onHandleIntent it
     * would wait behind the task it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97411.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing in this class resets the flag, so for the rest of this instance's life
                // LOAD and EXPAND report cancelled statuses.
                cancelled = true;
                // cancel the playlist storage task
                if (status != PlaylistStatus.SAVING && playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

                // cancel the playlist expander task
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // super below still queues this CANCEL intent, and onHandleIntent ignores it if it
                // is reached.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97411.PlaylistManager.action.LOAD".equals(action)) {
                // set loading status
                setStatus(PlaylistStatus.LOADING);

                // handle loading|updating the playlist
                final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                final long playlistMaxAge = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist plist = null;

                // check for a valid filename
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // load (or update) the playlist
                    plist = loadPlaylist(playlistFilename, playlistMaxAge);
                    // The cancel check precedes the result check, so a playlist loaded just as
                    // CANCEL arrived is discarded and getPlaylist is not changed. A builder left
                    // cancelled by an earlier EXPAND of this instance also counts.
                    if (cancelled || playlistStorage != null && playlistStorage.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                        // handle cancelled status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast cancelled status
                        broadcastError(playlistFilename, null);
                    }
                    else if (plist != null) {
                        // broadcast the playlist
                        if (plist != null) {
                            // The shared playlist is set before the broadcast goes out, so
                            // receivers reading getPlaylist see the loaded one.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the main application playlist
                            setPlaylist(plist);
                            // add the filename as an extra
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", playlistFilename);
                            // trigger the broadcast
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast that no playlist was loaded, with the current status
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers use this to tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", playlistFilename);
                        // trigger the broadcast
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // handle invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast invalid filename status
                    broadcastError(playlistFilename, null);
                }

            } else if ("com.selrinex.Radio97411.PlaylistManager.action.EXPAND".equals(action)) {
                // set expanding status
                setStatus(PlaylistStatus.EXPANDING);

                // expand the current (template) playlist of the main application
                final Playlist emptyPlaylist = Radio97411_PlaylistManager.getPlaylist();
                Playlist plist = null;
                final String emptyPlaylistId;

                // A missing template ends in ERROR_EXPANDING with no filename or id in the
                // broadcast.
                if (emptyPlaylist != null) {
                    // id of the template playlist, reported in the broadcasts
                    emptyPlaylistId = emptyPlaylist.getId();

                    // the resource ids of the track filenames, titles, descriptions and types come as intent extras
                    final int filesId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null one still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) ? intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // check if this operation has been cancelled already
                    if (cancelled) {
                        // handle cancelled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast cancelled status
                        broadcastError(null, emptyPlaylist.getId());
                    }
                    // check if a valid playlist template exists
                    else if (emptyPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before build() so that CANCEL or onDestroy can
                            // reach the builder while it works.
                            playlistExpander = new Playlist.PlaylistBuilder(emptyPlaylist.getId(), emptyPlaylist.getName());
                            if (playlistExpander != null) {

                                // Each id must name a string-array resource. An absent extra
                                // yields 0, which names no resource, and getStringArray throws
                                // Resources.NotFoundException.
                                final String[] resFilenames = resources.getStringArray(filesId);
                                final String[] resTitles = resources.getStringArray(titlesId);
                                final String[] resDescriptions = resources.getStringArray(descriptionsId);
                                final String[] resTrackTypes = resources.getStringArray(trackTypesId);

                                // build the full playlist
                                plist = playlistExpander
                                        .setFolder(emptyPlaylist.getFolder())
                                        .setDescription(emptyPlaylist.getDescription())
                                        .addTracks(resFilenames, resTitles, resDescriptions, resTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled midway reports CANCELLED_EXPANDING even when build()
                    // returned a playlist, because this check comes first. The template's id is
                    // reported.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before the build
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // handle cancelled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast cancelled status
                        broadcastError(null, emptyPlaylistId);
                    }
                    else if (plist != null) {
                        // handle expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast the expanded playlist
                        if (plist != null) {
                            // The expanded playlist replaces the template in the shared field
                            // before receivers hear of it, so the template is gone from
                            // getPlaylist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the main application playlist
                            setPlaylist(plist);
                            // add the playlist id as an extra
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", plist.getId());
                            // trigger the broadcast
                            sendBroadcast(broadcastIntent);
                        }
                        // if requested, save the expanded playlist
                        if (saveAfterExpanding) {
                            // This runs after PLAYLIST_EXPANDED was sent, so status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(plist, playlistFilename);
                        }
                    } else {
                        // handle expander error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast the expander error
                        broadcastError(null, emptyPlaylistId);
                    }
                } else {
                    // handle missing template playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast the expander error
                    broadcastError(null, null);
                }

            } else if ("com.selrinex.Radio97411.PlaylistManager.action.SAVE".equals(action)) {
                // set saving status
                setStatus(PlaylistStatus.SAVING);
                // handle saving the playlist
                final Playlist fullPlaylist = Radio97411_PlaylistManager.getPlaylist();
                // Because intents are serialised, a SAVE queued after EXPAND sees the expanded
                // playlist. A null playlist or filename gives ERROR_SAVING.
                final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                savePlaylist(fullPlaylist, playlistFilename);

           } else if ("com.selrinex.Radio97411.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * load playlist method
     * @param filename the filename to load
     * @param maxAgeMillis the maximum age of the loaded playlist (no limit if not positive)
     * @return the loaded playlist (null if loading failed or the playlist is stale)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist plist = null;

        // create a new playlist loader
        playlistStorage = new Playlist.PlaylistLoader();
        long loadedAtMillis = -1;

        if (playlistStorage != null) {
            // FileNotFoundException extends IOException, so its catch has to stay first to report
            // NOT_FOUND instead of ERROR_LOADING.
            try {
                // Read before load() so reading time is not added to the age.
                loadedAtMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A cancelled loader that did not throw sets no status here and null comes back;
                // a failed one sets ERROR_LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // Worked number with the default 86400000 ms limit: stamped 90000000 ms before
                    // gives STALE and null, stamped 3600000 ms before gives FRESH. A future
                    // timestamp makes the age negative, which is stale unless the limit is 0 or
                    // less.
                    long age = loadedAtMillis - playlistStorage.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // get the playlist from the loader
                        plist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // set not-found status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // set error status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * save playlist
     */
    private void savePlaylist(Playlist plist, String playlistFilename) {
        if (plist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            // From here the loader field wraps this playlist, and CANCEL and onDestroy both skip
            // it during SAVING.
            setStatus(PlaylistStatus.SAVING);
            // create a playlist storage container for the respective playlist
            playlistStorage = new Playlist.PlaylistLoader(plist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast saved status
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // add the filename as an extra
                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", playlistFilename);

                // trigger the broadcast
                sendBroadcast(broadcastIntent);
                // The error path below is reached only by rejected input or a save that threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // set error saving status
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast error saving status
        broadcastError(playlistFilename, null);
    }

    // set the status of this playlist manager
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcasts and the preference feeds getStatus, which works without
        // the service instance. All callers run on the worker thread, so the blocking commit()
        // does not stall the main thread.
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97411.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // get the status of this playlist manager
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Constant names are persisted, so renaming a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException on an older stored value. With nothing stored, UNKNOWN is
        // returned. The stored value outlives the service and can keep reading LOADING, EXPANDING
        // or SAVING after it ends.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97411.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        switch (getStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
            default: {
                return false;
            }
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;
            default: {
                return false;
            }
        }
    }

    // helper method to broadcast error status
    private void broadcastError(String playlistFilename, String playlistId) {
        // broadcast error status
        final Intent broadcastIntent = new Intent();
        // The status extra is the in-memory field, so callers must set it before calling. Filename
        // and id are added only when non-null, so receivers cannot rely on either.
        broadcastIntent.setAction("com.selrinex.Radio97411.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the playlist status as an extra
        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());

        // add the filename as an extra
        if (playlistFilename != null)
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", playlistFilename);

        // add the playlist id as an extra
        if (playlistId != null)
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // trigger the broadcast
        sendBroadcast(broadcastIntent);
    }

}
