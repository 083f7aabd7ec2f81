package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on a worker thread. Its actions, broadcasts
 * and preferences file all carry Radio94847, apart from Radio94846_PlaylistManager.
 */
public class Radio94847_PlaylistManager extends IntentService
{
    /**
     * Static and separate from the Radio94846 copy. It outlives any one service instance within
     * the process.
     */
    private static Playlist currentPlaylist;
    
    //  When this service is cancelled, these intra-service tasks must be stopped
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Volatile because the worker thread writes these fields while the main thread cancels them in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never reset once set, so every later intent in this instance sees the cancel.
     */
    private volatile boolean cancelled;
    
    //  This helps us know what happened when we need to report status or error
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio94847_PlaylistManager()
    {
        super("Radio94847_PlaylistManager");
    }  //  Radio94847_PlaylistManager()

    //******************************************************************************************
    //
    //  SERVICE LIFECYCLE METHODS
    //
    //******************************************************************************************
    static void setCurrentPlaylist(Playlist presetList)
    {
        currentPlaylist = presetList;
    }  //  setCurrentPlaylist(...)

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }  //  getCurrentPlaylist()

    @Override
    public void onCreate()
    {
        super.onCreate();
    }  //  onCreate()

    @Override
    public void onDestroy()
    {
        // A running save is not cancelled while status is SAVING.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileTask != null &&
                (fileTask.isPending() || fileTask.isRunning()))
            {
                // Cancelling is only a state change that the loader must observe.
                fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }  //  if (fileTask != null && ...)
        }  //  if (status != PlaylistStatus.SAVING)
        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }  //  if (expander != null && ...)
        super.onDestroy();
    }  //  onDestroy()

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled before queueing; in onHandleIntent it would wait behind the intent being
            // worked on.
            if ("com.selrinex.Radio94847.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && fileTask != null)
                {
                    fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }  //  if (status != PlaylistStatus.SAVING && ...)
                if (expander != null)
                {
                    expander.cancel();
                }  //  if (expander != null)
                //  If this service instance is running, but not working,
                //  get out of here pronto
                stopSelf();
            }  //  if (PLAYLIST_CANCEL_ACTION...)
        }  //  if (intent != null)
        // The CANCEL intent is queued too and ignored by onHandleIntent's final else.
        return super.onStartCommand(intent, flags, startId);
    }  //  onStartCommand(...)

    //******************************************************************************************
    //
    //  Primary service method
    //      Load/save/expand playlists
    //
    //******************************************************************************************
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.selrinex.Radio94847.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours. A value of 0 or less skips the freshness check.
                final long maxAgeMillis = intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                              86400000L);
                Playlist newPlaylist = null;
                //  loadPlaylist() checks the following:
                //      * Can the file actually be found?
                //      * Is the file fresh?  (if maxAgeMillis > 0)
                //      * Can the file be loaded successfully?
                if (playlistFilename != null &&
                    !"".equals(playlistFilename))
                {
                    newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // CANCEL may arrive on the main thread during loadPlaylist, so this check
                    // comes afterward and discards any playlist read meanwhile.
                    if (cancelled ||
                        (fileTask != null && fileTask.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        //  User cancelled, so report the cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename,
                                       null);
                    }  //  if (cancelled || ...)
                    else if (newPlaylist != null)
                    {
                        //  This is a legitimate playlist, so broadcast it out and
                        //  save it to memory
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers reading getCurrentPlaylist get
                            // the new playlist.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                                                     playlistFilename);
                            sendBroadcast(broadcastIntent);
                        } // if (newPlaylist != null)
                    }  //  if (cancelled || ... else if (newPlaylist != null)
                    else
                    {
                        //  Couldn't load playlist; report why
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist says why: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if the read gave null.
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS",
                                                 status.name());
                        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                                                 playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }  //  if (cancelled || ... else
                }  //  if (playlistFilename != null...
                else
                {
                    //  No filename was given, so loading fails
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename,
                                   null);
                }  //  if (playlistFilename != null... else
            }  //  if (PLAYLIST_LOAD_ACTION.equals(action))
            else if ("com.selrinex.Radio94847.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist nextPlaylist = getCurrentPlaylist();
                if (nextPlaylist != null)
                {
                    final String currentPlaylistID = nextPlaylist.getId();
                    // The default 0 is not a valid resource id; getStringArray throws
                    // Resources.NotFoundException unless all four ids are given.
                    final int playlistFilesResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
                                                                      0);
                    final int playlistTitlesResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
                                                                       0);
                    final int playlistDescriptionsResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                             0);
                    final int playlistTrackTypesResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                           0);
                    final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                                          intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                 false));
                    Playlist expandedPlaylist = null;
                    // A cancel seen before work began skips building.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nextPlaylist.getId());
                        return;
                    }  //  if (cancelled)
                    else if (nextPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // A field, so a cancel can stop it mid-build.
                            expander = new Playlist.PlaylistBuilder(nextPlaylist.getId(), nextPlaylist.getName());
                            if (expander != null)
                            {
                                String[] playlistFiles = res.getStringArray(playlistFilesResID);
                                String[] playlistTitles = res.getStringArray(playlistTitlesResID);
                                String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResID);
                                String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResID);
                                expandedPlaylist = expander.setTracks(nextPlaylist.getTracks())
                                    .setDescription(nextPlaylist.getDescription())
                                    .addTracks(playlistFiles,
                                               playlistTitles,
                                               playlistDescriptions,
                                               playlistTrackTypes)
                                    .build();
                            }  //  if (expander != null)
                        }  //  if (res != null)
                    }  //  if (cancelled); else if (nextPlaylist != null)
                    // Cancellation during the build overrides any result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }  //  if (expander != null && ...)
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            //  Broadcast expanded playlist and save it to memory
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
                                                     expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                            // SAVED or ERROR follows the EXPANDED broadcast.
                            if (save)
                            {
                                //  savePlaylist() does its own broadcasting
                                savePlaylist(expandedPlaylist, filename);
                            }  //  if (save)
                        }  //  if (expandedPlaylist != null)
                    }  //  if (expander != null && ... else if (expandedPlaylist != null)
                    else if (nextPlaylist != null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }  //  if (expander != null && ... else if (nextPlaylist != null)
                }  //  if (getCurrentPlaylist() != null)
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }  //  if (getCurrentPlaylist() != null) else
            }  //  if (PLAYLIST_EXPAND_ACTION.equals(action))
            else if ("com.selrinex.Radio94847.PlaylistManager.action.SAVE".equals(action))
            {
                // With no current playlist this ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                //  All playlist saving and broadcasting is handled by
                //  savePlaylist() - if it can't save and broadcast,
                //  the issue is handled.
                savePlaylist(getCurrentPlaylist(), playlistFilename);
            }  //  if (PLAYLIST_SAVE_ACTION.equals(action))
            else
            {
                //  Two possibilities:
                //      * Intent is PLAYLIST_CANCEL_ACTION, which
                //        is handled by onStartCommand()
                //      * The action doesn't match anything, so
                //        ignore
                "com.selrinex.Radio94847.PlaylistManager.action.CANCEL".equals(action);
            }  //  if (xxx_ACTION.equals(action)) else
        }  //  if (intent != null)
    }  //  onHandleIntent(Intent)

    //******************************************************************************************
    //
    //  INTERNAL HELPER/UTILITY METHODS
    //
    //******************************************************************************************
    private Playlist loadPlaylist(String playlistName,
                                  long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null)
        {
            try
            {
                // Captured before reading, so read time doesn't age the file.
                final long now = System.currentTimeMillis();
                //  Throws FileNotFoundException if the file's not on the filesystem
                fileTask.load(this, playlistName);
                // Non-throwing failure or cancel returns null; a failure sets ERROR_LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    final long fileCreationDate = fileTask.timestamp;
                    // 90000000 ms old against 86400000 is STALE; 5000 ms in the future gives
                    // -5000, also STALE.
                    final long fileAgeMillis = now - fileCreationDate;
                    //  A timestamp in the future also counts as stale
                    if (maxAgeMillis > 0 &&
                        (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }  //  if (maxAgeMillis > 0 && ...)
                    else
                    {
                        loadedPlaylist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }  //  if (maxAgeMillis > 0 && ... else
                }  //  if (!fileTask.isCancelled() && !fileTask.hasFailed())
                else if (fileTask.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }  //  else if (fileTask.hasFailed())
            }  //  try
            catch (FileNotFoundException fex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }  //  catch (FileNotFoundException fex)
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }  //  catch (IOException ioex)
        }  //  if (fileTask != null)
        return loadedPlaylist;
    }  // loadPlaylist(String, long)

    private void savePlaylist(Playlist playlistToSave,
                              String playlistBaseName)
    {
        if (playlistToSave != null &&
            playlistBaseName != null &&
            !("".equals(playlistBaseName)))
        {
            // SAVING keeps onDestroy from cancelling this write.
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlistToSave);
            if (fileTask == null)
            {
                return;
            }  //  if (fileTask == null)
            try
            {
                //  IOException handled below
                fileTask.save(this, playlistBaseName);
                // Committed first so getStatus reports SAVED when the broadcast arrives.
                setStatus(PlaylistStatus.SAVED);
                //  Tell the world that we've saved the
                //  playlist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                                         playlistBaseName);
                sendBroadcast(broadcastIntent);
                //  Now exit function because we're here
                return;
            }  //  try
            catch (IOException ioex)
            {
                ioex.printStackTrace();
            }  //  catch (IOException ioex)
            //  Reaching this point means the playlist was not saved
        }  //  if (playlistToSave != null && ...)
        //  All roads lead here:
        //      * Playlist is null
        //      * Filename is null, or the empty string
        //      * An IOException was caught
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistBaseName,
                       null);
    }  //  savePlaylist(Playlist, String)

    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio94847.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null)  //  Can't imagine how this would happen
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)  //  Can't imagine how this would happen
            {
                prefsEditor.putString("STATUS",
                                      status.name());
                // Synchronous commit makes the stored status current before later broadcasts.
                prefsEditor.commit();
            }  //  if (prefsEditor != null)
        }  //  if (prefs != null)
    }  //  setStatus(PlaylistStatus)

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio94847.PlaylistManager",
                                                               MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS"))
        {
            // Throws IllegalArgumentException for a stored string that is not a PlaylistStatus
            // name.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                         PlaylistStatus.UNKNOWN.name()));
        }  //  if (prefs != null && ...)
        return ret;
    }  //  getStatus(ContextWrapper)
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }  //  isExpanding(ContextWrapper)

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }  //  isLoadingOrExpanding(ContextWrapper)

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }  //  isSavingOrExpanding(ContextWrapper)

    /**
     * FILENAME and PLAYLIST_ID are sent only when non-null; STATUS always.
     */
    private void broadcastError(String filename,
                                String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrinex.Radio94847.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS",
                                 status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                                     filename);
        }  //  if (filename != null)
        if (playlistID != null)
        {
            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
                                     playlistID);
        }  //  if (playlistID != null)
        sendBroadcast(broadcastIntent);
    }  //  broadcastError(String, String)

}  //  Radio94847_PlaylistManager
