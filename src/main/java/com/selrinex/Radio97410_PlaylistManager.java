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
public class Radio97410_PlaylistManager extends IntentService {

    // the playlist shared with the main application
    private static Playlist playlist = null;

    /**
     * The template, loaded and expanded playlists all pass through this static field, so the main
     * application and the service share them without intent extras. EXPAND reads and replaces it.
     * SAVE writes whatever it holds when its intent is handled.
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
     * Both task fields are volatile because onStartCommand and onDestroy run on the main thread,
     * while onHandleIntent runs on the worker thread and may be blocked in load, build or save.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // cancelled flag
    private volatile boolean cancelled;

    // current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Default constructor
     */
    public Radio97410_PlaylistManager() {
        // IntentService uses this name for its single worker thread. Intents are handled one at a
        // time there, in arrival order.
        super("Radio97410_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING the loader is left running so a save is not cut short. The builder is
     * cancelled whatever the status.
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
     * CANCEL has to be handled here on the main thread. onHandleIntent only sees an intent after
     * every earlier one has finished, which is too late to stop the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97410.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag belongs to this service instance and nothing in this class clears it,
                // so every later LOAD or EXPAND in the same instance reports a cancelled status.
                cancelled = true;
                // cancel the playlist storage task
                if (status != PlaylistStatus.SAVING && playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

                // cancel the playlist expander task
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The call to super below still queues the CANCEL intent. onHandleIntent does
                // nothing with it if it is reached.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97410.PlaylistManager.action.LOAD".equals(action)) {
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
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading as CANCEL arrived is dropped and the shared playlist stays
                    // unchanged. A builder cancelled during an earlier EXPAND in this instance
                    // also counts.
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
                            // setPlaylist runs before sendBroadcast, so receivers calling
                            // getPlaylist on this broadcast already get the new playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_LOADED");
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
                        broadcastIntent.setAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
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

            } else if ("com.selrinex.Radio97410.PlaylistManager.action.EXPAND".equals(action)) {
                // set expanding status
                setStatus(PlaylistStatus.EXPANDING);

                // expand the current (template) playlist of the main application
                final Playlist emptyPlaylist = Radio97410_PlaylistManager.getPlaylist();
                Playlist plist = null;
                final String emptyPlaylistId;

                // Without a template there is nothing to expand. That branch reports
                // ERROR_EXPANDING with neither filename nor id.
                if (emptyPlaylist != null) {
                    // id of the template playlist, reported in the broadcasts
                    emptyPlaylistId = emptyPlaylist.getId();

                    // the resource ids of the track filenames, titles, descriptions and types come as intent extras
                    final int filesId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then refuses it and reports ERROR_SAVING.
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
                            // The builder goes into the field before build(), so a CANCEL arriving
                            // on the main thread during the build can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(emptyPlaylist.getId(), emptyPlaylist.getName());
                            if (playlistExpander != null) {

                                // All four ids must name string-array resources. A missing extra
                                // gives 0, which names no resource, and getStringArray then throws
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

                    // Checked before the result, so a build cancelled midway reports
                    // CANCELLED_EXPANDING even if build() returned a playlist. The id reported is
                    // the template's.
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
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast the expanded playlist
                        if (plist != null) {
                            // As in LOAD, the shared playlist is replaced before receivers are
                            // told, so the template is no longer reachable through getPlaylist
                            // afterwards.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
                            // The save runs after PLAYLIST_EXPANDED is sent, so status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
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

            } else if ("com.selrinex.Radio97410.PlaylistManager.action.SAVE".equals(action)) {
                // set saving status
                setStatus(PlaylistStatus.SAVING);
                // handle saving the playlist
                final Playlist fullPlaylist = Radio97410_PlaylistManager.getPlaylist();
                // Intents run in order, so a SAVE queued after EXPAND saves the expanded playlist.
                // A null playlist or filename ends in ERROR_SAVING.
                final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                savePlaylist(fullPlaylist, playlistFilename);

           } else if ("com.selrinex.Radio97410.PlaylistManager.action.CANCEL".equals(action)) {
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
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // give NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before load(), so time spent reading the file does not count
                // toward the playlist's age.
                loadedAtMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A loader that ends cancelled without throwing sets no status here and yields
                // null; one that ends with an error sets ERROR_LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // Example with the default limit of 86400000 ms (24 h): a playlist stamped
                    // 90000000 ms earlier is STALE and null is returned, while one stamped 3600000
                    // ms earlier is FRESH. A timestamp in the future gives a negative age, which
                    // is stale unless the limit is 0 or less.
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
            // The loader field now wraps this playlist. CANCEL and onDestroy leave it alone
            // because status is SAVING.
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
                broadcastIntent.setAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // add the filename as an extra
                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", playlistFilename);

                // trigger the broadcast
                sendBroadcast(broadcastIntent);
                // Only input that fails the check above, or a save that threw, reaches the error
                // path below.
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
        // Status is kept twice. The field feeds broadcastError and the NOT_LOADED broadcast. The
        // preference feeds getStatus for callers without the service instance. setStatus is only
        // reached from the worker thread, so the blocking commit() stays off the main thread.
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio97410.PlaylistManager", Context.MODE_PRIVATE);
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
        // Enum constant names are stored, so renaming a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException for an older value. UNKNOWN is returned when nothing is
        // stored yet. The value outlives the service, so it keeps reading LOADING, EXPANDING or
        // SAVING if the service ends before the next setStatus.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio97410.PlaylistManager", Context.MODE_PRIVATE);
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
        // STATUS carries the in-memory status, so callers set it first. Filename and id are added
        // only when non-null, so receivers must treat both as optional.
        broadcastIntent.setAction("com.selrinex.Radio97410.PlaylistManager.broadcast.ERROR");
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
