/*
 * Performs playlist jobs on the IntentService worker thread. A LOAD request reads a playlist file
 * and keeps it only while its age is within a limit, EXPAND turns the held playlist into a full
 * one using four string-array resources, and SAVE writes the held playlist to a file. The steps
 * hand the playlist to each other through one static field, so EXPAND and SAVE use whatever was
 * stored last. Every step records its status in a field and in shared preferences, then announces
 * the result by broadcast, while CANCEL is intercepted on the main thread and signalled to the
 * worker through volatile fields.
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

public class Radio97440_PlaylistManager extends IntentService
{
    /**
     * These four fields are volatile since the worker thread writes them and the main thread reads
     * them in onStartCommand and onDestroy; status tracks the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Points to the loader of the newest load or save; because savePlaylist overwrites it, the
     * cancel code skips it whenever status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder from the newest EXPAND, kept after it finishes, so a later LOAD in this instance
     * also looks at whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so from then on every LOAD and
     * EXPAND this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * One value for all instances and for outside code using the static accessors; a successful
     * LOAD or EXPAND overwrites it and SAVE persists it.
     */
    private static Playlist loadedPlaylist;

    //---  static scope methods  ----------------------------------------------


    static void setLoadedPlaylist(Playlist pl)
    {
        // Lets outside code install the playlist for the next EXPAND or SAVE without a LOAD;
        // passing null makes EXPAND fail with ERROR_EXPANDING and SAVE with ERROR_SAVING.
        loadedPlaylist = pl;
    }

    /**
     * Gives the playlist last stored by a successful LOAD or EXPAND or by setLoadedPlaylist; null
     * before any of these.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /*---  overridden service methods  ----------------------------------*/


    public Radio97440_PlaylistManager()
    {
        // IntentService gives its worker thread this name.
        super("Radio97440_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Saves are not interrupted because savePlaylist keeps its loader in this same field; only
        // a load still pending or running gets its state set to CANCELLED.
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }

        if (this.expander != null
            && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the main thread for each intent before IntentService queues it, which lets CANCEL
     * act while the worker is still busy with an earlier intent. The CANCEL intent still goes to
     * super and is queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio97440_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                // A loader that is saving is not flagged as cancelled.
                if (this.status != PlaylistStatus.SAVING && this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();

                // Stopping the service triggers onDestroy, which cancels again any loader or
                // builder still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Works through queued intents one by one on the worker thread, choosing a branch by action; a
     * null intent or unrecognised action is ignored. Status is always set before a broadcast,
     * since broadcasts include or rely on the status at that moment.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio97440_PlaylistManager.ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms equals 24 h × 60 min × 60 s × 1000 ms; passing zero or a negative
                // value disables the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                               86400000L);
                final Playlist playlist;

                // A null or empty name fails immediately; with a null name the error broadcast has
                // no filename extra, with an empty one it carries the empty string.
                if (filename == null || "".equals(filename))
                {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // After the load returns, cancellation is taken from three places: the CANCEL
                    // flag, the loader's state, and the builder left by any earlier EXPAND in this
                    // instance. When the loader reports cancelled without failing, loadPlaylist
                    // leaves status at LOADING, and this branch turns it into CANCELLED_LOADING.
                    if (!cancelled
                        && (this.loader == null
                            || !this.loader.isCancelled())
                        && (this.expander == null
                            || !this.expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcast =
                                    new Intent();
                                broadcast.setAction(ACTION_IS_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Storing the playlist before sending lets a receiver read it at
                                // once through getLoadedPlaylist; status remains FRESH as
                                // loadPlaylist set it.
                                Radio97440_PlaylistManager.loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Here status holds what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, including when the loader reported failure
                            // without throwing.
                            final Intent broadcast =
                                new Intent();
                            broadcast.setAction(ACTION_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status name is how receivers distinguish a stale file from one
                            // that is missing or unreadable.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (Radio97440_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist already in the static field; its id is
                // remembered so each error broadcast later in this branch can include it.
                final Playlist skeletalPlaylist = Radio97440_PlaylistManager.loadedPlaylist;
                String skeletalPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (skeletalPlaylist != null)
                {
                    skeletalPlaylistId = skeletalPlaylist.getId();
                    int filesResId = 0;
                    // A missing extra leaves the resource id at 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    int titlesResId = 0;
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    int descriptionsResId = 0;
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                    int trackTypesResId = 0;
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = true;
                    // An empty filename disables saving regardless of the flag; a null filename
                    // still reads the flag, and a true flag then leads savePlaylist to fail with
                    // ERROR_SAVING.
                    if ("".equals(filename))
                        save = false;
                    else
                        // default to false but allow intent populator to override this
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL seen before this point prevents the build; the CANCELLED_EXPANDING
                    // status then tells the outcome check below not to report again.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylist.getId());
                    }
                    else if (skeletalPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Assigning the builder to the field first makes it reachable from
                            // onStartCommand and onDestroy while tracks are being added and built.
                            this.expander =
                                new Playlist.PlaylistBuilder(skeletalPlaylist.getId(),
                                                             skeletalPlaylist.getName());
                            if (this.expander != null)
                            {
                                // All four ids have to refer to string-array resources; for any
                                // other id getStringArray throws Resources.NotFoundException,
                                // which this branch does not catch.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Id and name go through the constructor. Description
                                // is copied from the skeleton.
                                expandedPlaylist =
                                    this.expander
                                        .setDescription(skeletalPlaylist.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                                    // note that EXPANDED status is announced below, not here
                            }
                        }
                    }
                    // Outcomes are tested in this order: cancellation already reported, builder
                    // cancelled mid-build, playlist built, and otherwise ERROR_EXPANDING, which
                    // includes the case of getResources returning null.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported before the build
                    }
                    else if (this.expander != null
                        && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast =
                                new Intent();
                            broadcast.setAction(ACTION_IS_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here the expanded playlist takes the skeleton's place in the
                            // static field, so any later SAVE or EXPAND uses it.
                            Radio97440_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The optional save follows the IS_EXPANDED broadcast and advances status
                        // to SAVING and then SAVED or ERROR_SAVING, with a broadcast for each
                        // result.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // ... if (ACTION_EXPAND.equals(action))
            else if (Radio97440_PlaylistManager.ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is the one in the static field at the moment the intent is
                // processed, not when it was sent.
                final Playlist playlist = Radio97440_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (Radio97440_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        } // ... if (intent != null)
    }

    //---  utility methods  ---------------------------------------------------

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Reads the named file with a new loader and returns the playlist only if it passes the
        // age check. Otherwise the result is null and status is STALE, NOT_FOUND or ERROR_LOADING,
        // or still LOADING when the loader was cancelled without a failure.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // Taking the time before the load keeps reading time out of the file's age.
                final long thisTimeMillis = System.currentTimeMillis();
                this.loader.load(Radio97440_PlaylistManager.this, filename);

                if (!this.loader.isCancelled()
                    && !this.loader.hasFailed())
                {
                    // Example: maxAgeMillis of 86400000 with a timestamp 90000000 ms older than
                    // thisTimeMillis gives an age of 90000000, over the limit, so status is STALE
                    // and null comes back. If the timestamp is ahead of the clock the age is
                    // negative and is treated as stale unless the check is disabled.
                    final long fileAgeMillis = thisTimeMillis - this.loader.timestamp;
                    if (maxAgeMillis <= 0
                        || (fileAgeMillis >= 0
                            && fileAgeMillis <= maxAgeMillis))
                    {
                        playlist = this.loader.getPlaylist(Radio97440_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfEx)
            {
                // This catch has to precede the IOException one, because FileNotFoundException
                // extends IOException and the compiler rejects a catch that can never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioEx)
            {
                // Other I/O failures go to standard error and become ERROR_LOADING.
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, writes it, and broadcasts IS_SAVED; a null playlist, a
     * null or empty filename, or an IOException instead yields ERROR with the filename. Used by
     * SAVE and by EXPAND.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null
            || filename == null
            || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Once the field holds this save loader, the cancel code would see it, but the SAVING
            // status just set stops it from being marked cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);

                    // Status becomes SAVED only after save returns normally.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast =
                        new Intent();
                    broadcast.setAction(ACTION_IS_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                catch (final IOException ioEx)
                {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field and stores the status name under key STATUS in a private preferences file,
     * which lets the static queries read it through any app context without needing this service.
     * commit writes synchronously, so the value is stored before the broadcast that normally comes
     * next.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs =
            getSharedPreferences("com.selrinex.Radio97440.PlaylistManager",
                                 Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status using the caller's context and returns UNKNOWN if none is stored.
     * Only name() values are ever written, so valueOf gets a proper constant name; the stored
     * value remains until the next setStatus, even once the service has stopped.
     */
    static PlaylistStatus getStatus(final ContextWrapper caller)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            caller.getSharedPreferences("com.selrinex.Radio97440.PlaylistManager",
                                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            final String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }

        return status;
    }

    /**
     * True only while an EXPAND is recorded as running.
     */
    static boolean isExpanding(final ContextWrapper caller)
    {
        final PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD or EXPAND is recorded as running; end states like FRESH, STALE or EXPANDED
     * count as not running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller)
    {
        final PlaylistStatus status = getStatus(caller);
        final boolean loadingOrExpanding = (status == PlaylistStatus.LOADING)
                                           ||
                                           (status == PlaylistStatus.EXPANDING);

        return loadingOrExpanding;
    }

    /**
     * True during a SAVE or an EXPAND; the save that may follow an EXPAND sets SAVING again, so
     * that period is included.
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller)
    {
        final PlaylistStatus status = getStatus(caller);
        final boolean savingOrExpanding = (status == PlaylistStatus.SAVING)
                                           ||
                                           (status == PlaylistStatus.EXPANDING);

        return savingOrExpanding;
    }


    /**
     * Sends ERROR carrying the current status name, so each caller sets the failure status
     * beforehand; filename and playlist id are attached only when non-null, so receivers must cope
     * without them.
     */
    private void broadcastError(final String filename, final String skeletalPlaylistId)
    {
        final Intent broadcast =
            new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (skeletalPlaylistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, skeletalPlaylistId);
        sendBroadcast(broadcast);
    }

    //---  constants  ---------------------------------------------------------

    static final String ACTION_BASE_STR = "com.selrinex.Radio97440.PlaylistManager.";

    /**
     * All extra keys use this prefix, which does not include the Radio97440 part found in the
     * action strings.
     */
    static final String EXTRA_BASE_STR = "com.selrinex.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_BASE_STR + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_STR + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_STR + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE_STR + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_STR + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_STR + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_STR + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_BASE_STR + "STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_STR + "MAX_AGE_MILLISECS";

    /**
     * Actions this service accepts; onStartCommand handles CANCEL and onHandleIntent handles the
     * others.
     */
    static final String ACTION_LOAD = ACTION_BASE_STR + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE_STR + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_BASE_STR + "action.CANCEL";
    static final String ACTION_SAVE = ACTION_BASE_STR + "action.SAVE";

    /**
     * Result broadcasts, all sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED include the status
     * name under EXTRA_STATUS.
     */
    static final String ACTION_IS_LOADED = ACTION_BASE_STR + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_IS_EXPANDED = ACTION_BASE_STR + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_IS_SAVED = ACTION_BASE_STR + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_NOT_LOADED = ACTION_BASE_STR + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR = ACTION_BASE_STR + "broadcast.ERROR";
} // ...  public class Radio97440_PlaylistManager extends IntentService
