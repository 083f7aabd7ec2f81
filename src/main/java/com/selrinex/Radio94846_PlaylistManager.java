package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach work already in progress.
 */
public class Radio94846_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives a single service instance and is shared by every caller of
     * getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    
    //  When this service is cancelled, these intra-service tasks must be stopped
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never cleared here, so every later intent handled by this instance sees
     * it.
     */
    private volatile boolean cancelled;
    
    //  This helps us know what happened when we need to report status or error
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio94846_PlaylistManager()
    {
        super("Radio94846_PlaylistManager");
    }  //  Radio94846_PlaylistManager()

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
        // While status is SAVING the file task is not cancelled, so a write started by
        // savePlaylist is left to run.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileTask != null &&
                (fileTask.isPending() || fileTask.isRunning()))
            {
                // Cancelling only sets the state; the loader has to notice the change itself.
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
            // CANCEL has to be handled here, before queueing, because onHandleIntent would reach
            // it only after the current intent finished.
            if ("com.selrinex.Radio94846.PlaylistManager.action.CANCEL".equals(action))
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
        // The default still queues every intent, CANCEL included; onHandleIntent lets CANCEL fall
        // through to its final else.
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
            if ("com.selrinex.Radio94846.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours. Zero or a negative value turns off
                // the age check in loadPlaylist.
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
                    // Checked after loading returns, because CANCEL can arrive on the main thread
                    // while loadPlaylist runs. A playlist read in that window is dropped.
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
                            broadcastIntent.setAction("com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist sees the new one.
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
                        broadcastIntent.setAction("com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING;
                        // FRESH if the read returned null.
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
                    // Reached when the extra is missing or empty. A null name is left out of the
                    // broadcast; an empty one is sent as is.
                    broadcastError(playlistFilename,
                                   null);
                }  //  if (playlistFilename != null... else
            }  //  if (PLAYLIST_LOAD_ACTION.equals(action))
            else if ("com.selrinex.Radio94846.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist nextPlaylist = getCurrentPlaylist();
                if (nextPlaylist != null)
                {
                    final String currentPlaylistID = nextPlaylist.getId();
                    // All four array ids are needed. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int playlistFilesResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
                                                                      0);
                    final int playlistTitlesResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
                                                                       0);
                    final int playlistDescriptionsResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                             0);
                    final int playlistTrackTypesResID = intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                           0);
                    final String filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded here. A null filename still allows save,
                    // and savePlaylist then ends in ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                                          intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                 false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this intent started skips the expansion entirely.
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
                            // Stored in the field rather than a local, so CANCEL or onDestroy can
                            // stop the build while it runs.
                            expander = new Playlist.PlaylistBuilder(nextPlaylist.getId(), nextPlaylist.getName());
                            if (expander != null)
                            {
                                String[] playlistFiles = res.getStringArray(playlistFilesResID);
                                String[] playlistTitles = res.getStringArray(playlistTitlesResID);
                                String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResID);
                                String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResID);
                                // The existing tracks, title and description are
                                // carried over before the resource tracks are added.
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
                    // A cancel during the build wins over any playlist build() returned.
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
                            broadcastIntent.setAction("com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, as after a load, so receivers read the
                            // expanded list.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
                                                     expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                            // Runs after the EXPANDED broadcast, so receivers get that first and
                            // then SAVED or ERROR.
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
            else if ("com.selrinex.Radio94846.PlaylistManager.action.SAVE".equals(action))
            {
                // If nothing has been loaded or expanded yet, savePlaylist gets null and reports
                // ERROR_SAVING.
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
                "com.selrinex.Radio94846.PlaylistManager.action.CANCEL".equals(action);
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
        // Kept in the field so a cancel from the main thread can reach the loader while it reads.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null)
        {
            try
            {
                // Taken before the header is read, so reading time is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();
                //  Throws FileNotFoundException if the file's not on the filesystem
                fileTask.load(this, playlistName);
                // The loader can fail or be cancelled without throwing. Then null is returned; a
                // failure sets ERROR_LOADING and a cancel leaves the status LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    final long fileCreationDate = fileTask.timestamp;
                    // With maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE. A
                    // timestamp 5000 ms ahead gives -5000, which is also STALE.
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
                        // FRESH is also set when maxAgeMillis <= 0 skipped the age check.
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
            // SAVING tells onDestroy to leave this write alone.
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
                // Committed before the broadcast, so receivers calling getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                //  Tell the world that we've saved the
                //  playlist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
        // The field is set first because the broadcasts read it.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.Radio94846.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null)  //  Can't imagine how this would happen
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)  //  Can't imagine how this would happen
            {
                prefsEditor.putString("STATUS",
                                      status.name());
                // commit() writes synchronously on the calling thread, so the stored status is
                // current before any broadcast that follows.
                prefsEditor.commit();
            }  //  if (prefsEditor != null)
        }  //  if (prefs != null)
    }  //  setStatus(PlaylistStatus)

    /**
     * Reads the status persisted by setStatus, so any component can call it without a service
     * instance. The last value stays after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selrinex.Radio94846.PlaylistManager",
                                                               MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; setStatus stores only name() values.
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
     * STATUS is always sent; FILENAME and PLAYLIST_ID only when non-null.
     */
    private void broadcastError(String filename,
                                String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrinex.Radio94846.PlaylistManager.broadcast.ERROR");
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

}  //  Radio94846_PlaylistManager
