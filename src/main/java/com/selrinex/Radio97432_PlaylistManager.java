package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.PlaylistLoader;
import com.selrinex.Playlist.PlaylistLoader.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>The Android Service:  Radio97432 Playlist Manager </p>
 *
 * <p>Supports loading, saving, and expanding a Playlist as an asynchronous
 * background task.</p>
 *
 * <p>A CANCEL action is handled in onStartCommand(): it flags the service as
 * cancelled, cancels the active loader and builder, and stops the service.</p>
 *
 * <p>The current status is kept in shared preferences so that other
 * components can query it.</p>
 */
public class Radio97432_PlaylistManager extends IntentService {

  /**
   * SERVICE ACTIONS
   * <p>Load, expand or save a Playlist, or cancel the task that is running.</p>
  */
  public final static String ACTION_LOAD = "com.selrinex.Radio97432.PlaylistManager.action.LOAD";
  public final static String ACTION_EXPAND = "com.selrinex.Radio97432.PlaylistManager.action.EXPAND";
  public final static String ACTION_SAVE = "com.selrinex.Radio97432.PlaylistManager.action.SAVE";
  public final static String ACTION_CANCEL = "com.selrinex.Radio97432.PlaylistManager.action.CANCEL";

  /**
   * BROADCASTS FOR LOCAL RECEIVERS
   * <p>(1.)  Broadcast that a Playlist has been loaded.  Contains the extra argument,
   *  EXTRA_FILENAME, indicating which resource was last loaded.</p>
   *
   * <p>(2.)  Broadcast that a Playlist has not been loaded.  Contains the extra
   *  arguments EXTRA_STATUS and EXTRA_FILENAME.</p>
   *
   *  <p>(3.)  Broadcast that a Playlist has been saved.  Contains the extra argument,
   *   EXTRA_FILENAME, indicating which resource was last saved.</p>
   *
   *  <p>(4.)  Broadcast that a Playlist has been expanded.  Contains the extra argument,
   *  EXTRA_PLAYLIST_ID, indicating which Playlist object was last expanded.</p>
  */
  public final static String BROADCAST_PLAYLIST_LOADED =
      "com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public final static String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public final static String BROADCAST_PLAYLIST_SAVED =
      "com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public final static String BROADCAST_PLAYLIST_EXPANDED =
      "com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * ERROR BROADCASTS
   * <p>Sent on failure or cancellation with EXTRA_STATUS and, where known,
   * EXTRA_FILENAME or EXTRA_PLAYLIST_ID.</p>
  */
  public final static String BROADCAST_ERROR =
      "com.selrinex.Radio97432.PlaylistManager.broadcast.ERROR";

  /**
   * EXTRAS FOR LOCAL RECEIVERS
   * <p>(1.)  EXTRA_STATUS used in BROADCAST_PLAYLIST_NOT_LOADED and ERROR broadcasts
   * and EXTRA_FILENAME in BROADCAST_PLAYLIST_LOADED/SAVED BROADCASTS.</p>
   *
   * <p>(2.)  EXTRA_PLAYLIST_ID used in a BROADCAST_PLAYLIST_EXPANDED broadcast.</p>
  */
  public final static String EXTRA_STATUS =
      "com.selrinex.PlaylistManager.extra.STATUS";
  /**
   * The extra keys carry no station number, unlike the actions and broadcasts, so both station
   * managers use the same key strings.
   */
  public final static String EXTRA_FILENAME =
      "com.selrinex.PlaylistManager.extra.FILENAME";
  public final static String EXTRA_PLAYLIST_ID =
      "com.selrinex.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * EXTRAS
   * - (1.)  EXTRA_FILENAME is the name of the file to load or save.
   *
   * (2.)  EXTRA_MAX_AGE_MILLISECS (a long value) makes a load reject a file
   * older than this many milliseconds.
  */
  public final static String EXTRA_MAX_AGE_MILLISECS =
      "com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public final static String EXTRA_SAVE_AFTER_EXPANDING =
      "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public final static String EXTRA_TRACK_TYPES_RES_ID =
      "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public final static String EXTRA_FILES_RES_ID =
      "com.selrinex.PlaylistManager.extra.FILES_RES_ID";
  public final static String EXTRA_TITLES_RES_ID =
      "com.selrinex.PlaylistManager.extra.TITLES_RES_ID";
  public final static String EXTRA_DESCRIPTIONS_RES_ID =
      "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Shared by every instance of this service class and kept after the service stops, for as long
   * as the process lives. LOAD and EXPAND replace it; SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  /**
   * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile. It holds the loader of the latest load or save, not only a running one.
   */
  private volatile PlaylistLoader store;
  private volatile PlaylistBuilder expander;
  /**
   * Set by a CANCEL and never cleared in this class, so every LOAD or EXPAND this instance handles
   * afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value written to shared preferences; broadcastError reads it.
   */
  private volatile PlaylistStatus status;

  /**
   * The instance starts as UNKNOWN, while the preferences may still hold the last status of an
   * earlier instance; getStatus reads only the preferences.
   */
  public Radio97432_PlaylistManager() {
    super("Radio97432_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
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
  public void onCreate() {
    super.onCreate();
  }

  /**
   * At shutdown:
   *  1. cancel a loader that is still active, unless a save is in progress;
   *  2. stop a builder that is still active.
   */
  @Override
  public void onDestroy() {

    // A loader created for a save is left alone, so a destroy during SAVING does not stop a save
    // in progress.
    if ( (this.status != PlaylistStatus.SAVING) &&
        (this.store != null) &&
        (this.store.isPending() || this.store.isRunning())) {
      this.store.state = TaskState.CANCELLED;
    }

    // Unlike the loader, the builder is cancelled whatever the status.
    if ( (this.expander != null) &&
        (this.expander.isPending() ||
         this.expander.isRunning()) ) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * A CANCEL action is handled here, outside the worker thread: the service
   * is flagged as cancelled, the active loader and builder are cancelled and
   * the service is stopped.  Every Intent is then passed on to IntentService.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
    // CANCEL reaches the running task only through the volatile fields set here.
    if ( (intent != null) &&
        (ACTION_CANCEL.equals(intent.getAction()))) {

      this.cancelled = true;

      if (this.store != null) {
        this.store.state = TaskState.CANCELLED; // stops loader if it is active
      }

      if (this.expander != null) {
        this.expander.cancel();
      }

      // The CANCEL Intent is still passed on below; onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * SERVICE Intent ENTRY POINT
   * @param intent contains the action requesting use of this service.
   *
   * ACTIONS:
   *  ACTION_LOAD
   *    - load the Playlist in EXTRA_FILENAME, rejecting it if it is older
   *     than EXTRA_MAX_AGE_MILLISECS (default one day).
   *  ACTION_EXPAND
   *    - if there is a current Playlist, build an expanded copy from the
   *     string-array resources given in the *_RES_ID extras, and save it to
   *     EXTRA_FILENAME if EXTRA_SAVE_AFTER_EXPANDING is set.
   *  ACTION_SAVE
   *    - save the current Playlist to EXTRA_FILENAME.
   *  ACTION_CANCEL
   *    - handled in onStartCommand().
   *
   * BROADCASTS ON FAILURE
   *  BROADCAST_ERROR with EXTRA_STATUS, or BROADCAST_PLAYLIST_NOT_LOADED when
   *  a load found no usable Playlist.
   *
   * BROADCASTS ON SUCCESS
   *  PLAYLIST_LOADED,
   *  PLAYLIST_EXPANDED,
   *  PLAYLIST_SAVED
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      // ignore bad requests, e.g. intent is null.
      return;
    }

    final String action = intent.getAction();

    ///////////////////////////////////////////////////////////////////////
    // LOAD
    //
    if (ACTION_LOAD.equals(action)) {

      this.setStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;

      final String filename =
          intent.getStringExtra(EXTRA_FILENAME);

      // defaults to one day
      final long maxAge =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

      // Null or empty names end as ERROR_LOADING with no loader created. The default age above,
      // 86400000 ms, is 24 × 60 × 60 × 1000, one day.
      if ( (filename == null) ||
          ("".equals(filename)) ){

        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
      } else {

        playlist = loadPlaylist(filename, maxAge);

        // Cancellation is tested after the load returns and takes precedence over a loaded
        // Playlist, which is then dropped while the current Playlist stays as it was. A builder
        // left cancelled by an earlier EXPAND also counts here.
        if ( (this.cancelled) ||
            ((this.store != null) && (this.store.isCancelled())) ||
            ((this.expander != null) && (this.expander.isCancelled())) ) {

          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
        } else if (playlist != null) {

          if (playlist != null) {

            // the broadcast carries the file the Playlist came from
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // save this playlist as the current playlist
            Radio97432_PlaylistManager.setCurrentPlaylist(playlist);
            // The current Playlist is replaced before sendBroadcast below, so receivers calling
            // getCurrentPlaylist already get the loaded one.
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
          }
        } else {
          // send a  BROADCAST_PLAYLIST_NOT_LOADED broadcast with
          // {filename, status} in the EXTRA_FILENAME and EXTRA_STATUS extras.
          Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
          msg.putExtra(EXTRA_STATUS, this.status.name());
          msg.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(msg);
        }
      }
    //////////////////////////////////////////////////////////////////////////
    // EXPAND
    // - build a new Playlist from the current one and the tracks listed in
    //   the string-array resources, then optionally save it.
    } else if (ACTION_EXPAND.equals(action)) {
      this.setStatus(PlaylistStatus.EXPANDING);
      Playlist expandedPlaylist = null;

      // the Playlist to expand, read once
      final Playlist current = currentPlaylist;
      if (current == null) {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }

      // The builder is given the current Playlist's id and name; the id is also what the error
      // broadcasts below carry.
      final String playlistId = current.getId();

      // string-array resource ids for the tracks
     final int trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

     final int filesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

     final int titlesResId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

     final int descriptionsResId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

     // filename may be passed in
      String filename =
          intent.getStringExtra(EXTRA_FILENAME);

      // Saving needs both a non-empty name and EXTRA_SAVE_AFTER_EXPANDING set to true; the flag
      // defaults to false.
      final boolean saveIt = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // Only a CANCEL that came in before this point is seen here; one arriving during the build
      // is caught through expander.isCancelled() below.
      if (this.cancelled) {
        // cancelled before expanding started: send an ERROR broadcast
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, playlistId);
      } else if (current != null) {

        Resources resources = this.getResources();
        if (resources != null) {

          // build a new Playlist starting from the current one
          this.expander =
              new PlaylistBuilder(playlistId, current.getName());

          if (this.expander != null) {

            // addTracks takes the arrays in the order files, titles, descriptions, types, not the
            // order they are read here.
            final String[] trackTypes =
                resources.getStringArray(trackTypesResId);

            final String[] files =
                resources.getStringArray(filesResId);

            final String[] titles =
                resources.getStringArray(titlesResId);

            final String[] descriptions =
                resources.getStringArray(descriptionsResId);

            // The description comes from the current Playlist; only the tracks
            // come from the resources.
            expandedPlaylist = this.expander.
                setDescription(current.getDescription()).
                // add the tracks listed in the resources
                addTracks(files, titles, descriptions, trackTypes).build();
          }
        }

      }
      // test for any cancellation of the expander task during the build task;
      // the expanded Playlist is broadcast before any save is attempted.
      if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
        // already reported before the build
      } else if ( (this.expander != null) && // expander became active but
          (this.expander.isCancelled())) { // was then cancelled

        // A cancel during the build wins even when build() returned a Playlist; that Playlist is
        // dropped and the current one is kept.
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, playlistId);
      } else {

        if (expandedPlaylist != null) {

          // EXPANDED is set and broadcast first. A save that follows moves the status on to SAVING
          // and then SAVED or ERROR_SAVING, so a failed save still leaves the expanded Playlist
          // current.
          this.setStatus(PlaylistStatus.EXPANDED);
          // broadcast an 'expanded' message with EXTRA_PLAYLIST_ID
          if (expandedPlaylist != null) {

            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // save this playlist as the current playlist
            Radio97432_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            // As with a load, the current Playlist is replaced before the broadcast is sent.
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
            sendBroadcast(loadedIntent);
          }
          if (saveIt) {

            this.savePlaylist(expandedPlaylist, filename);

          }
        } else {

          // Reached when build() returns null or getResources() gives null.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      }
    /////////////////////////////////////////////////////////////////////////
    // SAVE
    //
    } else if (ACTION_SAVE.equals(action)) {
      // save the current Playlist
      this.setStatus(PlaylistStatus.SAVING);

      // SAVING is set here as well as in savePlaylist so that onDestroy leaves the save's loader
      // alone.
      final String filename =
          intent.getStringExtra(EXTRA_FILENAME);

      // A null current Playlist or a null or empty name ends in ERROR_SAVING, with the name, if
      // any, in the broadcast.
      this.savePlaylist(currentPlaylist, filename);

    /////////////////////////////////////////////////////////////////////////
    // CANCEL:
    // - handled in onStartCommand().
    } else if (ACTION_CANCEL.equals(action)) {
    }
  }


  /** ##################################################################
   *  ##################################################################
   * SERVICE LOAD AND SAVE HELPER METHODS
   */

  /**
   * @param filename  the file to load.
   * @param maxAge    the number of mSecs after which a file is reported as
   *  stale and not loaded; 0 or less disables the check.
   *
   * @return  loaded Playlist object, or null.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {

    Playlist playlist = null;

    // Each load gets a new loader, kept in the field so onStartCommand and onDestroy can cancel
    // it.
    this.store = new PlaylistLoader();
    if (this.store != null) {

      // The time is taken before open(), so the file's age is measured from the start of the load.
      long now = System.currentTimeMillis();
      try {
        this.store.load(this, filename);
        // A cancelled loader returns null without setting a status, leaving it to the caller; a
        // failed one sets ERROR_LOADING first.
        if ( (this.store.isCancelled()) ||
            (this.store.hasFailed()) ) {

          if (this.store.hasFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        } else {
          // set the status based on the last modified value.
          long mSecsAgo = now - this.store.timestamp;
          // With the default 86400000, a file last modified 90000000 ms ago is STALE and not read.
          // A lastModified later than now gives a negative age and is STALE too. A maxAge of 0 or
          // less reads the file whatever its age.
          if ( (maxAge > 0) &&
              ( (mSecsAgo < 0) || (mSecsAgo > maxAge) )) {

            this.setStatus(PlaylistStatus.STALE);
          } else {

            playlist = store.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        this.setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {

        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves a Playlist, broadcasting PLAYLIST_SAVED on success or an ERROR.
   * @param playlist
   * @param filename must be not be null or empty to be processed
   */
  private void savePlaylist(final Playlist playlist,
      final String filename) {

    if ((playlist != null) &&
        (filename != null && !"".equals(filename))) {

      this.setStatus(PlaylistStatus.SAVING);
      // A save replaces the loader field, so a CANCEL arriving now targets this save's loader
      // rather than the last load's.
      this.store = new PlaylistLoader(playlist);
      if (this.store != null) {

        try {
          this.store.save(this, filename);

          if ( (!this.store.isCancelled()) &&
              (!this.store.hasFailed()) ) {
            this.setStatus(PlaylistStatus.SAVED);
            // send out a broadcast announcing the save
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // so we know which Playlist has been saved
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            // The return skips the ERROR_SAVING step below, which every other path reaches.
            return;
          }
        } catch (IOException ioe) {

          ioe.printStackTrace();
        }
      }
    }
    // Reached on a null Playlist, a null or empty name, an IOException from save, or a save whose
    // loader was cancelled or failed.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Records the status in this service and in the shared preferences,
   * where other components read it.
   * @param newStatus is the latest status flag for this service.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    this.status = newStatus;
    // Each station's manager uses its own preferences file, so their stored statuses stay apart.
    SharedPreferences prefs =
        getSharedPreferences("com.selrinex.Radio97432.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit() writes synchronously on the worker thread, so a status read right after a
        // broadcast already sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * @param context
   * @return The last status stored in the shared preferences, or UNKNOWN.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences("com.selrinex.Radio97432.PlaylistManager",
        Context.MODE_PRIVATE);
    // The stored value outlives the service, so after it stops this still returns the last status
    // written, such as SAVED or an ERROR_ value.
    if (prefs != null && prefs.contains("STATUS")) {
      String strStatus = prefs.
          getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf needs the stored text to be a PlaylistStatus name, which setStatus always writes;
      // any other text throws IllegalArgumentException.
      status = PlaylistStatus.valueOf(strStatus);
    }
    return status;
  }

  /**
   * @param context is the source of the request.
   * @return true if the stored status is EXPANDING.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here as well.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Is the saving or expanding a playlist taking place?
   * @param context is the source of the request.
   * @return true if the stored status is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Send a message that includes the current status.
   * @param filename if not null, will be included in the broadcast.
   * @param playlistId if not null will be included in the broadcast.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status must be set by setStatus before this call, and every caller here does so.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);

  }
}
