package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one Intent at a time on a worker thread, while onStartCommand() and
 * onDestroy() run on the main thread. The fields below are volatile because both threads read and
 * write them.
 */
public class Radio94840_PlaylistManager extends IntentService
{
   // Fields for handling the loading, expanding and saving of Playlists:
   private volatile Playlist.PlaylistLoader playlistIo;
   private volatile Playlist.PlaylistBuilder expandTask;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * This is static so the Playlist outlives each service instance. The LOADED and EXPANDED
    * broadcasts carry only a filename or ID, so receivers fetch the Playlist through
    * getCurrentPlaylist().
    */
   private static Playlist currentPlaylist;

   // Access to the current Playlist:
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   // Constructor.
   public Radio94840_PlaylistManager()
   {
      super("Radio94840_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      /* Cancel a pending or running load, unless a Playlist is being
       * saved. */
      if (status != PlaylistStatus.SAVING && playlistIo != null &&
          (playlistIo.isPending() || playlistIo.isRunning()))
         playlistIo.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

      /* Cancel a pending or running expansion. */
      if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
         expandTask.cancel();

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // CANCEL is handled here on the main thread, because onHandleIntent() would only see it
      // after the running load or expansion ends. Once set, cancelled stays true for the life of
      // this instance.
      if (intent != null &&
          "com.selrinex.Radio94840.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
         cancelled = true;
         if (status != PlaylistStatus.SAVING && playlistIo != null)
            playlistIo.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
         if (expandTask != null)
            expandTask.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /* Handles the loading, expanding, and saving of Playlists and broadcasts
    * the results. */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Get the Intent's action String and any Extras.
      int filesResId, titlesResId, descsResId, trackTypesResId;
      Intent broadcast;
      String action, filename;
      long maxAgeInMillisecs;
      Playlist tmpPlaylist;
      boolean saveAfterExpanding;
      if (intent != null)
      {
         action = intent.getAction();
         if ("com.selrinex.Radio94840.PlaylistManager.action.LOAD".equals(action))
         {
            // Load a Playlist from a file.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(
                        "com.selrinex.PlaylistManager.extra.FILENAME");
            // If the extra is missing, the max age defaults to 86,400,000 ms, which is 24 hours
            // (24 × 60 × 60 × 1000).
            maxAgeInMillisecs = intent.getLongExtra(
                      "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      86400000L);
            // A null or empty filename is reported as ERROR_LOADING without any file access.
            if (filename != null && !"".equals(filename))
            {
               // loadPlaylist() leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, and the
               // PLAYLIST_NOT_LOADED broadcast passes that on.
               tmpPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

               // If the loading task wasn't cancelled, broadcast the result.
               if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) &&
                   (expandTask == null || !expandTask.isCancelled()))
               {
                  if (tmpPlaylist != null)
                  {
                     if (tmpPlaylist != null)
                     {
                        /* A Playlist was loaded.  The broadcast doesn't carry
                         * the Playlist itself; it is kept in
                         * currentPlaylist. */
                        broadcast = new Intent();
                        broadcast.setAction(
                           "com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is stored before sendBroadcast() so a receiver calling
                        // getCurrentPlaylist() sees the new Playlist.
                        currentPlaylist = tmpPlaylist;
                        broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                           filename);
                        sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     // No Playlist was loaded, e.g. because it was stale or
                     // not found; the status tells why.
                     broadcast = new Intent();
                     broadcast.setAction(
                        "com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS",
                        status.name());
                     broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                        filename);
                     sendBroadcast(broadcast);
                  }
               }
               else // cancelled
               {
                  // A cancel wins even if a Playlist was read. That Playlist is dropped,
                  // currentPlaylist keeps its old value, and the stored status is overwritten.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.selrinex.Radio94840.PlaylistManager.action.EXPAND".equals(action))
         {
            // Expand the current Playlist.
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId;
            // The static is read once. The rest of the expansion works on this local copy, even if
            // setCurrentPlaylist() is called meanwhile.
            Playlist expandedPlaylist = currentPlaylist;

            if (expandedPlaylist != null)
            {
               playlistId = expandedPlaylist.getId();
               // All four resource IDs must be supplied. The default, 0, names no resource, and
               // getStringArray() throws Resources.NotFoundException for it.
               filesResId = intent.getIntExtra(
                  "com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra(
                  "com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
               descsResId = intent.getIntExtra(
                  "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               trackTypesResId = intent.getIntExtra(
                  "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra(
                           "com.selrinex.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off. A null filename passes this test, and
               // savePlaylist() then reports ERROR_SAVING.
               saveAfterExpanding = (!"".equals(filename) &&
                intent.getBooleanExtra(
                   "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               // If the task wasn't cancelled, expand the existing Playlist;
               // otherwise, broadcast the cancellation.
               if (!cancelled)
               {
                  if (expandedPlaylist != null)
                  {
                     // Get the arrays of Strings from resources.
                     Resources resources = getResources();
                     if (resources != null &&
                         (expandTask = new Playlist.PlaylistBuilder(
                          expandedPlaylist.getId(), expandedPlaylist.getName())) != null)
                     {
                        // Get the Strings from the resource IDs.
                        String[] pls = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descsResId);
                        String[] trackTypes = resources.getStringArray(
                                                 trackTypesResId);
                        // The builder is kept in expandTask so CANCEL or onDestroy() can cancel it
                        // while build() runs. It starts from the current tracks
                        // and description, keeps the ID and name, and adds tracks from the four
                        // arrays.
                        expandedPlaylist = expandTask.setTracks(
                               expandedPlaylist.getTracks()).setDescription(
                              expandedPlaylist.getDescription()).addTracks(
                              pls, titles, descs, trackTypes).build();
                     }
                     else
                        expandedPlaylist = null;
                  }
                  else
                     expandedPlaylist = null;
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, expandedPlaylist.getId());
                  expandedPlaylist = null;
                  return;
               }

               // If the expanding task wasn't cancelled, broadcast the newly
               // expanded Playlist.
               if (expandTask == null || !expandTask.isCancelled())
               {
                  if (expandedPlaylist != null)
                  {
                     // EXPANDED is stored first. If a save follows, the status then moves to
                     // SAVING, and then to SAVED or ERROR_SAVING.
                     setStatus(PlaylistStatus.EXPANDED);
                     if (expandedPlaylist != null)
                     {
                        /* The broadcast doesn't carry the expanded Playlist
                         * itself; it is kept in currentPlaylist. */
                        broadcast = new Intent();
                        broadcast.setAction(
                          "com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(
                           "com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
                           expandedPlaylist.getId());
                        sendBroadcast(broadcast);
                     }

                     // Save the expanded Playlist if requested.
                     if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
               else // cancelled
               {
                  // This branch is reached when expandTask was cancelled during build(), even if
                  // build() returned a Playlist. currentPlaylist is left unchanged.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.selrinex.Radio94840.PlaylistManager.action.SAVE".equals(action))
         {
            // Save currentPlaylist to the given file.
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever currentPlaylist holds. A null Playlist or a missing filename
            // ends in ERROR_SAVING.
            filename = intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
         }
         else if ("com.selrinex.Radio94840.PlaylistManager.action.CANCEL".equals(action))
         {
            // Handled in onStartCommand() above.
         }
      }
   }

   /* Loads a Playlist from a file and sets the status.  If maxAgeInMillisecs
    * is positive, an older Playlist is treated as stale and not returned. */
   private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
   {
      Playlist loadedPlaylist = null;
      long now;

      if ((playlistIo = new Playlist.PlaylistLoader()) != null)
         try
         {
            // The time is taken before load(), so time spent reading doesn't count toward the
            // Playlist's age.
            now = System.currentTimeMillis();
            playlistIo.load(this, filename);
            // A load that failed without being cancelled is stored as ERROR_LOADING.
            if (playlistIo.isCancelled() || playlistIo.hasFailed())
            {
               // Cancelled or interrupted: nothing is returned.
               if (!playlistIo.isCancelled())
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else // not cancelled or interrupted
            {
               // Check that the Playlist isn't too old to be used.
               long noAge = now - playlistIo.timestamp;
               // The age check applies only for a positive max age. With 86,400,000 ms, a Playlist
               // saved 90,000,000 ms ago is STALE and one saved 3,600,000 ms ago is FRESH. A saved
               // time later than now gives a negative age and is also STALE.
               if (maxAgeInMillisecs > 0L &&
                   (noAge < 0L || noAge > maxAgeInMillisecs))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  loadedPlaylist = playlistIo.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }

      return loadedPlaylist;
   }

   /* Saves the given Playlist to the named file and broadcasts the result. */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // This needs a Playlist and a non-empty filename. Otherwise it falls through to
      // ERROR_SAVING, broadcast with the filename, which may be null.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // With status SAVING, onDestroy() leaves this save running instead of cancelling it.
         playlistIo = new Playlist.PlaylistLoader(playlist);
         if (playlistIo == null)
            return;
         try
         {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(
               "com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            return;
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   // Store a new status to the preferences.
   private void setStatus(PlaylistStatus newStatus)
   {
      // The field is set first so broadcasts report it. The copy in preferences lets other
      // components read it through getStatus().
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(
            "com.selrinex.Radio94840.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS",
                             newStatus.name());
            // commit() writes synchronously, so the status is stored before any broadcast that
            // follows.
            editor.commit();
         }
      }
   }

   // Get the current status from the preferences.
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      // With no stored STATUS, the result is UNKNOWN. valueOf() throws IllegalArgumentException
      // for any string that isn't a PlaylistStatus name.
      PlaylistStatus stat = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.selrinex.Radio94840.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
         stat = PlaylistStatus.valueOf(prefs.getString(
            "STATUS", PlaylistStatus.UNKNOWN.name()));
      return stat;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus stat = getStatus(context);
      // These helpers read the stored status, not the field, so they reflect the last setStatus()
      // even after the service has stopped.
      return stat == PlaylistStatus.LOADING ||
             stat == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus stat = getStatus(context);
      return stat == PlaylistStatus.SAVING ||
             stat == PlaylistStatus.EXPANDING;
   }

   // Broadcasts an error with the current status and, if given, the filename
   // and Playlist ID.
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.selrinex.Radio94840.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // This sends the current status, so callers set the status before calling here.
      broadcast.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         broadcast.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         broadcast.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
      sendBroadcast(broadcast);
   }
}
