/*
 * Runs playlist work that intents request, on the IntentService worker thread. LOAD reads a saved
 * playlist and rejects it when it is older than a maximum age. EXPAND rebuilds the current
 * playlist with extra tracks taken from string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist passes results between steps: a successful LOAD
 * or EXPAND replaces it, and EXPAND and SAVE read it. Every step records progress through
 * setStatus, which updates the volatile field and a SharedPreferences copy read by the static
 * helpers, and results go out as default-category broadcasts.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.PlaylistLoader;
import com.selrinex.Playlist.PlaylistLoader.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio97402_PlaylistManager extends IntentService
{
  /**
   * Set only by a CANCEL intent and never cleared, so once true, every later LOAD or EXPAND this
   * instance handles reports cancellation.
   */
  private volatile boolean                 cancelled = false;
  /**
   * The worker thread writes these volatile fields while onStartCommand and onDestroy read them on
   * the main thread. loader is replaced by each load and by each save.
   */
  private volatile PlaylistLoader          loader    = null;
  /**
   * Created by an EXPAND and kept afterwards, so the cancellation test after a LOAD also consults
   * it.
   */
  private volatile PlaylistBuilder         builder   = null;
  /**
   * Last value passed to setStatus. Error broadcasts send its name, and SAVING here keeps
   * cancellation away from the loader.
   */
  private volatile PlaylistStatus          status    = PlaylistStatus.UNKNOWN;
  /**
   * Shared by every instance in the process, so callers can publish a playlist with
   * setCurrentPlaylist before sending EXPAND or SAVE.
   */
  private static Playlist                  currentPlaylist;

  public Radio97402_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio97402_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Cancel (immediately) any task in progress
    if (status != PlaylistStatus.SAVING)
    {
      // While status is SAVING the loader is doing a write, so it is left alone and the file can
      // be completed. Only a pending or running load is marked cancelled.
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = TaskState.CANCELLED;
      }
    }
    // The builder is cancelled whatever the status.
    if (builder != null && (builder.isPending() || builder.isRunning()))
    {
      builder.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handle cancellation requests immediately
    if (intent != null)
    {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches a
      // task the worker is still running. The CANCEL intent is still queued by super and does
      // nothing in onHandleIntent.
      if ("com.selrinex.Radio97402.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        // Cancel (immediately) any task in progress
        if (status != PlaylistStatus.SAVING && loader != null)
        {
          loader.state = TaskState.CANCELLED;
        }
        if (builder != null)
        {
          builder.cancel();
        }
        // The intent currently being handled runs to its end and sees the flags set here.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;

    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.selrinex.Radio97402.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        long maxAgeMillis =
            intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                              86400000L);
        // An absent or empty filename is rejected before any loader exists. The ERROR broadcast
        // then has no FILENAME extra when the name was null.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // Returns null for a stale, missing, failed or cancelled load, with the matching status
          // already set except on cancellation.
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation takes precedence over any result, and the status is set here because
          // loadPlaylist leaves it unset on cancel.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (builder != null && builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            // Broadcast the playlist we just loaded to interested parties
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before sending, so receivers that call getCurrentPlaylist find the new
              // playlist. The status stays FRESH as loadPlaylist left it.
              currentPlaylist = playlist;
              broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            // Reached for a stale, missing or failed file. The STATUS extra tells receivers
            // whether STALE, NOT_FOUND or ERROR_LOADING applied.
            Intent broadcast = new Intent();
            broadcast
                .setAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.selrinex.Radio97402.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        playlist = null;

        // EXPAND builds on the last published playlist; when there is none, nothing can be
        // expanded.
        Playlist original = currentPlaylist;
        if (original == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          final String id = original.getId();

          // Each id defaults to 0 when its extra is absent, and getStringArray throws
          // Resources.NotFoundException for an id it cannot find.
          final int filesResId =
              intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId =
              intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId =
              intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                 0);
          final int trackTypesResId =
              intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                 0);
          final String filename =
              intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test; savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              (!"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                              false));

          // A cancel seen before the build is reported and ends the intent without creating a
          // builder.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            playlist = null;
            broadcastError(null, original.getId());
            return;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before building, so a CANCEL on the main thread can call
              // builder.cancel() while the arrays are added.
              builder = new PlaylistBuilder(original.getId(), original.getName());
              if (builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions =
                    resources.getStringArray(descriptionsResId);
                String[] trackTypes =
                    resources.getStringArray(trackTypesResId);

                // The result keeps the original id, name, description and
                // tracks, and appends the tracks described by the four arrays.
                playlist =
                    builder.setDescription(original.getDescription())
                        .setTracks(original.getTracks()).addTracks(files, titles, descriptions,
                                            trackTypes).build();
              }
            }
          }
          // A cancel during the build discards the result even when build() returned a playlist.
          if (builder != null && builder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            playlist = null;
            broadcastError(null, id);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Broadcast the playlist we just expanded to interested parties
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast
                  .setAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
                                 playlist.getId());
              sendBroadcast(broadcast);
            }
            // Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            // Reached when build() gave null or getResources() returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
      }
      else if ("com.selrinex.Radio97402.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist,
                     intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.selrinex.Radio97402.PlaylistManager.action.CANCEL".equals(action))
      {
      }
    }
  }

  /**
   * Loads filename through a new PlaylistLoader held in the field, so cancel requests can reach
   * it. Returns the playlist only when the load neither failed nor was cancelled and the file is
   * fresh enough.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist loadedPlaylist = null;
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load starts, so age is measured from the moment loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasFailed())
        {
          // Cancelled or failed: nothing to read
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else
        {
          long age = now - loader.timestamp;
          // A non-positive maxAgeMillis turns the check off. With the one-day default of 86400000,
          // a timestamp 90000000 ms before now is too old and gives STALE. A timestamp later than
          // now gives a negative age and is also STALE.
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            loadedPlaylist = null;
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            loadedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (final FileNotFoundException e)
      {
        // FileNotFoundException is an IOException, so it must be caught first to yield NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Writes playlist to filename through a loader that wraps it, then broadcasts PLAYLIST_SAVED on
   * success or ERROR with ERROR_SAVING otherwise.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      // Set before the loader field is replaced, so onStartCommand and onDestroy, which skip the
      // loader while SAVING, leave this write alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      else
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          // Broadcast the playlist we just saved to interested parties
          Intent broadcast = new Intent();
          broadcast.setAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * commit() writes synchronously on the worker thread, so a getStatus call made after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    final SharedPreferences prefs =
        getSharedPreferences("com.selrinex.Radio97402.PlaylistManager",
                             Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS",
                         newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status that setStatus persisted and returns UNKNOWN until one is stored. setStatus
   * stores name(), which valueOf maps back to the constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        context.getSharedPreferences("com.selrinex.Radio97402.PlaylistManager",
                             Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      status =
          PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Lets other components test the persisted state without holding the service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * The STATUS extra comes from the field, so callers set the failure status first. FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.selrinex.Radio97402.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcast);
  }
}
