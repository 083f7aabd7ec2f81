/*
 * Drives a list screen for a fixed radio playlist. It shows the tracks and sends play, pause,
 * stop, previous and next requests to a bound AudioService by starting it with action intents,
 * then mirrors the service's state from its broadcasts. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, Radio97414_PlaylistManager is asked to
 * load, expand or save it and answers through PlaylistManagerReceiver, with the list itself handed
 * across through that manager's static current-playlist slot. Most UI updates are gated on
 * isPlaylistActive, which is true only while the service plays this same playlist. The receivers
 * and the service binding live only between onStart and onStop, and the state of a two-step
 * track-info dialog flow is saved across configuration changes.
 */
package com.selrinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control strip, so every button registered in
 * onCreate reaches onClick, which dispatches on the view id.
 */
public class Radio97414 extends SherlockListActivity implements View.OnClickListener {
   /**
    * Builds the screen in a fixed order: inflate the controls into the stub, wire the buttons,
    * theme the action bar, restore saved dialog and status state, then decide where the playlist
    * comes from. The restore must come before that decision because a shown or pending track-info
    * dialog changes the maximum age passed to loadPlaylist, and playlistIsExpandable is only
    * recomputed when the manager is idle or the activity is fresh.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.audio_list);

      // Inflate the radio controls into the stub.  After it's loaded, we can
      // search for the content views and set up their event handlers.
      ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
      if (controls != null) {
         controls.setLayoutResource(R.layout.radio_controls);
         controls.setInflatedId(View.NO_ID); // don't save these ViewStub properties
         View controlsLayout = controls.inflate();

         // A null inflation result hides the stub instead of leaving it in the layout, and the
         // title colour step is then skipped.
         if (controlsLayout == null) {
            controls.setVisibility(View.GONE);
         }
         else {
            TextView trackTitle = (TextView)controlsLayout.findViewById(R.id.track_title);
            if (trackTitle != null) {
               // Use a light gray text color
               try {
                  // Any IllegalArgumentException from parsing is swallowed, so the title keeps the
                  // colour from the layout.
                  trackTitle.setTextColor(ColorParser.parse("#bebebe"));
               }
               catch(IllegalArgumentException e) {
                  // continue with default color
               }
            }
         }
      }

      // Retrieve the play, pause, and stop button controls so we can handle
      // their events.
      if (playButton == null) {
         // Buttons are looked up only while the field is still null; updatePlayPauseButtons uses
         // the same lazy lookup, so whichever runs first fills the field and the other reuses it.
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // -1 marks the theme as not yet resolved; once set, the same id is reused by onStart, the
      // share fallback text and applyTheme.
      if (themeId == -1) {
         themeId = ThemeHelper.getThemeId(this);
      }

      // Add the header from the list theme
      ActionBar bar = getSupportActionBar();
      if (bar != null) {
         ThemeHelper.setupActionBar(bar, false, actionBarHelper.resolve(this, "list"));
         ThemeHelper.applyTheme(this, bar, themeId);
      }

      final ListView lv = getListView();
      // Long presses on rows now reach onCreateContextMenu, which stores each row's position as
      // the menu item id for onContextItemSelected.
      registerForContextMenu(lv);

      // Restore the track info if the dialog was being shown when we were
      // stopped, or restore the Getting Track Info state.
      boolean needTrackInfo = false;

      // These keys are written by onSaveInstanceState and must match it exactly. A non-null
      // GettingTrackInfo item means a track-info fetch was interrupted; needTrackInfo records that
      // so the playlist age below is chosen as it is when the info dialog is open.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            needTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

         trackInfoYear = savedInstanceState.getString("TrackInfoYear");

         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // Restore this text immediately instead of waiting for the
            // service connection to set this later.
            setTrackTitle(statusText);
         }

         // A spinner requested before the menu existed stays pending across recreation through
         // this flag; onCreateOptionsMenu consumes it.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Only auto-play when the activity is freshly created.
      autoPlayPending = (savedInstanceState == null);

      // If the playlist doesn't need to be expanded, we can set it up now.
      // Otherwise, we will try to load the saved playlist instead.
      if (!Radio97414_PlaylistManager.isLoadingOrExpanding(this)) {
         // Then we're not in the process of loading or expanding the list.
         playlistIsExpandable = Playlist.isExpandable(this,
                     R.array.Radio97414_track_types, R.array.Radio97414_track_files);
         // An expandable playlist is not built here. needRefreshAction keeps the refresh item in
         // the menu, and the list appears only when PlaylistManagerReceiver adopts the manager's
         // list on PLAYLIST_LOADED or, after PLAYLIST_NOT_LOADED, on PLAYLIST_EXPANDED.
         if (playlistIsExpandable) {
            needRefreshAction = true;

            // Request that the playlist manager loads the saved playlist.
            // The list will be restored/updated after the PlaylistManager
            // finishes its work.
            long maxAgeMilliseconds;
            // While the track-info dialog is shown or its fetch is pending, zero is sent as the
            // MAX_AGE_MILLISECS extra instead of the one-day value.
            if (showingTrackInfo || needTrackInfo) {
               // Pass a zero maximum age for the saved playlist.
               maxAgeMilliseconds = 0;
            }
            else {
               // Set the max age for a saved playlist to 24 hours.
               final int millisecondsPerMinute = 60 * 1000;
               final int minutesPerHour = 60;
               final int hoursPerDay = 24;
               // One day in milliseconds: 60,000 × 60 × 24 = 86,400,000. The product is computed
               // in int arithmetic, which stays well under Integer.MAX_VALUE (2,147,483,647)
               // before it is widened to long.
               maxAgeMilliseconds = millisecondsPerMinute * minutesPerHour *
               hoursPerDay;
            }
            loadPlaylist(maxAgeMilliseconds);
         }
         else {
            // Then it's a normal playlist, so we can initialize it now.
            playlist = new Playlist.PlaylistBuilder(this)
               .setFolder("Radio97414/radio_playlist_464585_378700_97414")
               .setResources(this, R.array.Radio97414_track_files,
                              R.array.Radio97414_track_titles,
                              R.array.Radio97414_track_descriptions,
                              R.array.Radio97414_track_types)
               .setLoadMode(LoadMode.AUTOMATIC)
               .setShuffleMode(getPlaylistMode())
               .setRepeatMode(RepeatMode.OFF)
               .setOwner(this.getClass().getName())
               .build();
            // With a resource-built playlist the adapter can be attached at once; restoreListView
            // also reapplies the saved scroll position and, if the service is already bound, runs
            // the first-launch auto-play check.
            restoreListView(lv);
         }
      }
      else {
         // A fresh activity arriving while the manager is busy recomputes expandability; a
         // recreated one keeps the flags restored from the bundle above, so a busy manager is not
         // asked again.
         if (savedInstanceState == null) {
            needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                           R.array.Radio97414_track_types, R.array.Radio97414_track_files);
         }

         // Display the indeterminate progress spinner over the refresh icon
         // while the playlist is being expanded.
         if (Radio97414_PlaylistManager.isExpanding(this)) {
            // If the menu does not exist yet, showRefreshing only raises startProgressWhenReady
            // and the spinner is attached later in onCreateOptionsMenu.
            showRefreshing();
         }
      }

      // Default to the music stream, not alarms, ringtones, or notifications.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
      LifecycleHelper.onCreate(this, contentLayout);

      ActivityHelper.init(this);

      // Remember the rotation that we started with.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // The starting rotation is kept in displayRotation; it stays -1 when the window manager
         // returns no default display.
         displayRotation = display.getRotation();
      }
   }

   /**
    * Binds to AudioService and registers the three receivers. Each step is guarded by its flag or
    * a null field, so a second onStart without an onStop in between neither binds nor registers
    * twice. onStop undoes each step and resets the guards, which lets the next onStart run them
    * again. Broadcasts sent while stopped are missed, so updateNowPlayingUi catches up here if the
    * service is still bound; otherwise onServiceConnected does it.
    */
   @Override
   protected void onStart() {
      super.onStart();

      LifecycleHelper.onStart(this);

      ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

      playerType = PodcastPreferences.getPlayMode(this);
      // serviceBinding covers the gap between bindService and onServiceConnected, during which
      // serviceBound is still false, so a second onStart in that window does not bind again.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
         bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
         filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
         filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
         filter.addAction("com.selrinex.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.selrinex.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.selrinex.Radio97414.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Without a connected service this call returns at once, and the refresh happens in
      // onServiceConnected instead.
      updateNowPlayingUi();
   }

   /**
    * For an expandable playlist, coming back from the stopped state repeats the manager's last
    * finished step. An EXPANDED status expands again, and a SAVED status reloads the saved file
    * with the one-day max age of 86,400,000 ms. Any other status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistIsExpandable) {
         LifecycleHelper.onRestart();

         PlaylistStatus status = Radio97414_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            final int millisecondsPerMinute = 60 * 1000;
            final int minutesPerHour = 60;
            final int hoursPerDay = 24;
            loadPlaylist(millisecondsPerMinute * minutesPerHour *
                         hoursPerDay);
         }
      }
   }

   /**
    * listState is set both by onRestoreInstanceState after recreation and by onSaveInstanceState
    * itself. The scroll state is therefore applied once here and then cleared, so later resumes do
    * not jump back to it.
    */
   @Override
   protected void onResume() {
      super.onResume();

      // Restore the listview scroll position after a rotation.
      if (listState != null) {
         final ListView lv = getListView();
         lv.onRestoreInstanceState(listState);
         listState = null;
      }

      LifecycleHelper.onResume(this);
   }

   @Override
   public void onBackPressed() {
      LifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Each pause writes the list position, player state and current track through saveListPosition,
    * and restoreListView reads the position back. configChanging is cleared here and set again
    * only by onRetainNonConfigurationInstance.
    */
   @Override
   protected void onPause() {
      LifecycleHelper.onPause(this);

      super.onPause();

      saveListPosition();

      configChanging = false;
   }

   @Override
   protected void onUserLeaveHint() {
      if (audioService != null) {
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is handed to the manager on every stop, unless the manager is
      // already saving or expanding, so a later onRestart or onCreate can load it back.
      if (playlistIsExpandable && !Radio97414_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // The cache task is cancelled with interruption; its loop checks isCancelled before each
      // item, and onPostExecute skips the adapter refresh once cancelled.
      if (cacheUpdateTask != null) {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }

      // Unbinding clears both binding flags so the next onStart binds again; the audioService
      // reference itself is kept until onDestroy.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Receivers are unregistered on every stop and their fields nulled, which is the signal
      // onStart uses to register fresh ones.
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // onServiceConnected starts the blink again after the next onStart binds while paused,
      // and updateNowPlayingUi the progress updater.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      if (timeCurrentView != null) {
         timeCurrentView.setVisibility(View.VISIBLE);
         timeCurrentView.removeCallbacks(progressUpdater);
      }
      if (seekBar != null) {
         seekBar.removeCallbacks(progressUpdater);
      }

      // Dropping these view references makes the next title and seek updates look the views up
      // again. A null trackTitleView also tells updateNowPlayingUi to rewrite the title.
      trackTitleView = null;
      seekBar = null;
      hideRefreshing();

      LifecycleHelper.onStop(this);
   }

   /**
    * Cancels any running track-info fetch and forgets its item, drops the service reference, and
    * detaches the album-art drawables before releasing the view.
    */
   @Override
   protected void onDestroy() {
      LifecycleHelper.onDestroy(this);

      super.onDestroy();

      if (audioService != null) {
      }

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;

      if (albumArtView != null) {
         albumArtView.setImageDrawable(null);
         albumArtView.setBackgroundDrawable(null);
         albumArtView = null;
      }
   }

   /**
    * The framework calls this only when the activity is being recreated for a configuration
    * change, so configChanging is true from here until the next onPause.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Writes every key that onCreate reads back. The info dialog's scroll offset is read from the
    * live view only while the dialog is showing; otherwise no offset is written, and onCreate
    * falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Save the listview scroll position for when the configuration has
      // changed, such as a rotation.
      final ListView lv = getListView();
      // Storing the list state in the field as well lets onResume restore it when the activity was
      // only stopped and not recreated.
      listState = lv.onSaveInstanceState();
      savedInstanceState.putParcelable("listState", listState);

      // The item is stored only while a fetch is pending; its presence on restore is what sets
      // needTrackInfo in onCreate.
      if (trackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

      // Keep the listview scroll position; it is applied in onResume().
      listState = savedInstanceState.getParcelable("listState");
   }

   // Asks the playlist manager to expand the playlist.
   private void expandPlaylist() {
      // The new list gets a folder and modes but no resource arrays. The array ids travel as
      // intent extras instead, and the empty list is parked in Radio97414_PlaylistManager's static
      // slot, where PlaylistManagerReceiver reads it back through getCurrentPlaylist when
      // PLAYLIST_EXPANDED arrives.
      Intent intent = new Intent("com.selrinex.Radio97414.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Radio97414_PlaylistManager.class);

      // Construct a playlist object, which the playlist manager service
      // will populate.
      Playlist newList = new Playlist.PlaylistBuilder(this)
         .setFolder("Radio97414/radio_playlist_464585_378700_97414")
         .setLoadMode(LoadMode.AUTOMATIC)
         .setShuffleMode(getPlaylistMode())
         .setRepeatMode(RepeatMode.OFF)
         .setOwner(this.getClass().getName())
         .build();

      if (newList != null) {
         // Pass a reference to the new empty playlist instance to the
         // expansion service.
         Radio97414_PlaylistManager.setCurrentPlaylist(newList);

         // Parameterize the expansion of the playlist with the resources.
         intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Radio97414_track_files);
         intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Radio97414_track_titles);
         intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Radio97414_track_descriptions);
         intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Radio97414_track_types);
         intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                         "Radio97414_playlist.json");

         // Request that the playlist manager saves the playlist to a file
         // when it's done expanding.
         intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

         startService(intent);
         // The spinner shown here is hidden by the PLAYLIST_EXPANDED handler, or by an ERROR
         // broadcast whose status is ERROR_EXPANDING.
         showRefreshing();
      }
      else {
         // When no list could be built, the user is told and the list view falls back to whatever
         // the playlist field already holds.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         final ListView lv = getListView();
         restoreListView(lv);
      }
   }

   /**
    * Attaches a PlaylistAdapter on first use and afterwards only swaps its playlist, so the
    * ListView keeps one adapter. The scroll position comes from the activity's own preferences
    * written by saveListPosition; for example listIndex 5 and listTop -12 put row 5 at the top,
    * shifted 12 pixels up. Auto-play needs both a playlist and a bound service, so whichever of
    * this method and onServiceConnected runs with both present performs it and clears the flag.
    */
   private void restoreListView(ListView lv) {
      if (lv != null) {
         if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97414));
         }
         else {
            PlaylistAdapter pa = (PlaylistAdapter)getListAdapter();
            if (pa != null) {
               pa.setPlaylist(playlist);
            }
         }
         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }

         // Play the first item when the list is shown for the first time.
         if (autoPlayPending &&
             playlist != null &&
             audioService != null) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Track 0 starts when the service is idle, or paused on a different list; a pause on
            // this same list is left alone so the paused position is kept. Example: paused on this
            // playlist gives sameList true, so nothing is played and only the flag is cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               playTrack(0);
            }
            autoPlayPending = false;   // only auto-play for first call
         }
      }
   }

   /**
    * Moves the playlist cursor, then asks the service to play that index through a startService
    * intent carrying TRACK_INDEX. The item is read from the list adapter, so an adapter must
    * already be attached. Clearing trackTitleView makes updateNowPlayingUi write the new title.
    * When the service is not marked bound, binding with the same intent lets onServiceConnected
    * refresh the UI; otherwise the refresh happens at once.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioItem item = (AudioItem)getListAdapter().getItem(index);
      if (item != null) {
         if (audioService != null) {
            // Ensure the service's playlist is the one we're displaying.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);   // disable auto-play in the service

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updateNowPlayingUi();
            }
         }
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      // trackOffset maps a visible row to a playlist index; a negative result is ignored.
      int index = trackOffset + position;
      if (index >= 0) {
         playTrack(index);
      }
      super.onListItemClick(l, v, position, id);
   }

   /**
    * Applies the mode to the service and to the activity's playlist, which may be the same object,
    * then stores the enum name under REPEAT_MODE in the shared AudioActivity preferences, where
    * getRepeatMode reads it. A null or empty message skips the toast; the menu handlers pass null
    * and the repeat indicator passes text.
    */
   private void setRepeatMode(RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.setRepeatMode(mode);
      }

      SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showStatusToast(toastMessage);
      }
   }

   /**
    * Same pattern for shuffle, except the service is reached through its current playlist. When
    * both references point to one Playlist the mode is simply set twice. The name stored under
    * PLAYLIST_MODE is what getPlaylistMode falls back to when neither a playlist nor a service
    * exists.
    */
   private void setShuffleMode(ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.setShuffleMode(mode);
      }

      Playlist list;
      if (audioService != null) {
         list = audioService.getPlaylist();
      }
      else {
         list = null;
      }

      if (list != null) {
         list.setShuffleMode(mode);
      }

      // Persist the shuffle mode
      SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showStatusToast(toastMessage);
      }
   }

   /**
    * Resolves the shuffle mode by precedence: the activity's playlist, then the bound service,
    * then the saved preference, and SEQUENTIAL when nothing is saved. The stored string must be a
    * ShuffleMode constant name, since valueOf throws IllegalArgumentException otherwise;
    * setShuffleMode always writes mode.name().
    */
   private ShuffleMode getPlaylistMode() {
      ShuffleMode shuffleMode = null;

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.getShuffleMode();
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
            String saved = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
            shuffleMode = (saved != null) ? ShuffleMode.valueOf(saved) : ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   // The repeat mode that setRepeatMode saved, OFF when none is.
   private RepeatMode getRepeatMode() {
      // valueOf needs the stored text to be a RepeatMode constant name; setRepeatMode guarantees
      // this by storing mode.name().
      return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
         .getString("REPEAT_MODE", RepeatMode.OFF.name()));
   }

   /**
    * Records the first visible row and its top offset in pixels, which is 0 when the list has no
    * child views, in the activity-private preferences. When a playlist exists, its player state
    * name and current index are stored alongside.
    */
   private void saveListPosition() {
      SharedPreferences prefs;

      int index = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      int top = (v == null) ? 0 : v.getTop();

      prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putInt("listIndex", index);
            ed.putInt("listTop", top);
            if (playlist != null) {
               ed.putString("playerState", playlist.getPlayerState().name());
               ed.putInt("currentTrack", playlist.getCurrentIndex());
            }
            ed.commit();
         }
      }
   }

   /**
    * Builds the menu from two resources: the list menu, whose share item becomes a share action
    * provider or is removed depending on shareProviderEnabled, then the default menu that holds
    * refresh. refreshItem is captured only when needRefreshAction is set, and showRefreshing runs
    * after the capture so a pending spinner attaches to the real item. Otherwise refresh is
    * removed and refreshItem is nulled, so later showRefreshing calls only raise the flag.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareProviderEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
            if (provider != null) {
               provider.setShareHistoryFileName("share_history.xml");
               provider.setShareIntent(createShareIntent());
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);

      // When the refresh item is initialized, we apply the indeterminate
      // progress view as an action view if it was requested earlier.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshing();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * handled is set only when a case fully dealt with the item. The shuffle cases leave it false,
    * and the repeat cases leave it false without a playlist, so in those situations ThemeHelper
    * and then the superclass still get the item.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
      case R.id.stop:
      {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
      }
         break;

      case R.id.refresh:
      {
         // The position is saved first so restoreListView returns to the same row when the
         // expanded list arrives.
         saveListPosition();
         expandPlaylist();
         handled = true;
      }
         break;

      case R.id.share:
      {
         Intent shareIntent = createShareIntent();
         startActivity(shareIntent);
         handled = true;
      }
         break;

      case R.id.shuffle_mode_on:
      {
         setShuffleMode(ShuffleMode.SHUFFLE, null);
      }
         break;

      case R.id.shuffle_mode_off:
      {
         setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      }
         break;

      case R.id.repeat_mode_off:
      {
         if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
      }
         break;

      case R.id.repeat_mode_single:
      {
         if (playlist != null) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      }
         break;

      case R.id.repeat_mode_all:
      {
         if (playlist != null) {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      }
         break;

      case R.id.goto_current_track:
      {
         // This only shows a toast; the list is not moved.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      }
         break;
      }

      if (handled || ThemeHelper.handleOptionsItem(this, item)
                  || super.onOptionsItemSelected(item)) {
         return true;
      }

      return false;
   }

   /**
    * True only when a service is bound and its playlist is the same playlist shown here.
    * updateNowPlayingUi, the service receiver, the update code and the previous/next buttons use
    * it to ignore playback of other lists.
    */
   private boolean isPlaylistActive() {
      boolean active = false;
      if (audioService != null &&
          playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist())) {
         active = true;
      }
      return active;
   }

   /**
    * Menu items use the group id to name the action and the item id to carry the row position;
    * onContextItemSelected adds trackOffset to turn it back into a playlist index. Track info is
    * offered only when the item exists. The ringtone, notification, alarm and share entries depend
    * on their enable flags, and the ringtone entry also on isPhone. An invalid index adds nothing,
    * so no menu appears for that row.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Store the list item index so we can build a dialog or effect an
      // action for the correct item.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int index = info.position + trackOffset;
      if (playlist != null &&
          playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {    // just a sanity check
            menu.setHeaderTitle(item.getTitle());
            menu.add(6,info.position,0,R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && isPhone()) {
            menu.add(1,info.position,0,R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2,info.position,0,R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3,info.position,0,R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4,info.position,0,R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * An item id of -1 is passed straight to the superclass; any other id is a row position and the
    * group id picks the action. Stop and pause act only when that row is the current item of this
    * playlist in the service, and unknown groups fall through to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      Intent shareIntent;

      boolean handled = false;

      int index = item.getItemId();
      if (index == -1) {
         handled = super.onContextItemSelected(item);
      }
      else {
         index += trackOffset;
         switch (item.getGroupId()) {
         case 17:       // Stop
            if (audioService != null && playlist != null) {
               // Both checks are needed: the index must be current, and the service must be
               // playing this very playlist, or the stop would hit another list's track.
               boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index);
               if (current) {
                  audioService.syncPlaylist();
                  audioService.setAutoPlay(false);   // disable auto-play in the service

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            handled = true;
            break;

         case 16:       // Pause
            if (audioService != null && playlist != null) {
               boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index);
               if (current) {
                  audioService.syncPlaylist();
                  audioService.setAutoPlay(false);   // disable auto-play in the service

                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            handled = true;
            break;

         case 15:
            playTrack(index);
            handled = true;
            break;

         case 14:
            playTrack(index);
            handled = true;
            break;

         // For the current item on this playlist, the service position is reset and
         // cacheService.setBytes is called with 0 for the row's URI. A non-current row gets only
         // the setBytes call, and the list is redrawn whenever either happened.
         case 18:
            if (audioService != null && playlist != null) {
               boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index);
               boolean needRefresh = false;
               if (current) {
                  audioService.syncPlaylist();
                  audioService.setAutoPlay(false);   // disable auto-play in the service

                  audioService.resetPosition();

                  if (cacheService != null) {
                     cacheService.setBytes(playlist.getUri(index), 0);
                  }
                  needRefresh = true;
               }
               else if (cacheService != null) {
                  cacheService.setBytes(playlist.getUri(index), 0);
                  needRefresh = true;
               }

               if (needRefresh) {
                  @SuppressWarnings("rawtypes")
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            handled = true;
            break;

         case 13:
            // Cancelling a download needs the bound cache service; without it the request is
            // dropped.
            if (playlist != null && cacheService != null) {
               AudioItem item2 = playlist.getItem(index);
               if (item2 != null) {
                  cacheService.cancelDownload(item2.getUri());
               }
            }
            handled = true;
            break;

         // Cases 12 and 11 differ only in the final autoplay argument, false here and true below.
         // Live streams and non-cacheable items are ignored. Without a bound cache service the
         // same request goes to AudioCacheService as a DOWNLOAD intent carrying the URI and
         // autoplay extras.
         case 12:
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(index);
               if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadItem(item2.getUri(), false, false);
                  }
                  else {
                     Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.selrinex.extra.FROM_URI", item2.getUri());
                     intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            handled = true;
            break;

         case 11:
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(index);
               if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadItem(item2.getUri(), false, true);
                  }
                  else {
                     Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.selrinex.extra.FROM_URI", item2.getUri());
                     intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                     startService(intent);
                  }
               }
            }
            handled = true;
            break;

         case 19:
            // Deletion follows the same route: the bound cache service is called directly, or a
            // DELETE intent with the URI is started.
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(index);
               if (item2 != null) {
                  if (cacheService != null) {
                     cacheService.deleteItem(item2.getUri());
                  }
                  else {
                     Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.selrinex.extra.FROM_URI", item2.getUri());
                     startService(intent);
                  }
               }
            }
            handled = true;
            break;

         case 1:
            if (ringtoneMenuEnabled) {
               setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
            }
            handled = true;
            break;

         case 2:
            if (notificationMenuEnabled) {
               setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            handled = true;
            break;

         case 3:
            if (alarmMenuEnabled) {
               setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
            }
            handled = true;
            break;

         case 4:
            if (shareMenuEnabled) {
               // shareIntent starts null and is set only when an item was found, so the error
               // paths toast and start no activity.
               shareIntent = null;
               if (playlist != null) {
                  AudioItem item2 = playlist.getItem(index);
                  if (item2 != null) {
                     String shareItemText = getShareText(item2);
                     String shareText;
                     if (shareItemText.length() == 0) {
                        shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                     }
                     else {
                        shareText = shareItemText;
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            handled = true;
            break;

         case 6:
            // trackInfoItem must be set before showDialog, because onPrepareDialog for the
            // progress dialog reads it to choose which fetch to start and shows an error toast
            // when it is null.
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(index);
               if (item2 != null) {
                  item2.getType().isLiveStream();

                  trackInfoItem = item2;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            handled = true;
            break;

         default:
            return super.onContextItemSelected(item);
         }
      }

      return handled;
   }

   /**
    * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
    * onPrepareDialog.
    */
   private static final int DIALOG_ABOUT = 0;
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Creates each managed dialog the first time its id is shown; later showDialog calls reuse it
    * until removeDialog. The fetch callbacks and the cancel listener therefore remove the progress
    * dialog, so the next request builds and prepares a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
      case DIALOG_ABOUT:
      {
         dialog = DialogFactory.create(this);
      }
         break;

      case DIALOG_GETTING_TRACK_INFO:
      {
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;

         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the spinner abandons the fetch: the task is cancelled, the item is cleared
         // so a recreation does not restart it, and the dialog is removed. When no task is
         // running, nothing is cleared.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
         });
      }
         break;

      case DIALOG_TRACK_INFO:
      {
         LayoutInflater inflater = LayoutInflater.from(this);
         // trackInfoView is kept so onPrepareDialog can fill its fields and onSaveInstanceState
         // can read its scroll offset.
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this)
                           .setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                 // Clearing showingTrackInfo on OK or cancel keeps
                                 // onSaveInstanceState from recording the dialog as open, so it is
                                 // not filled again after recreation.
                                 showingTrackInfo = false;
                              }
                           })
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                              }
                           });

         dialog = builder.create();
      }
         break;

      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * Runs before each showing. For the info dialog it copies the trackInfo fields into the view;
    * for the progress dialog it starts the fetch, whose listener fills those fields, removes the
    * spinner and shows the info dialog. The two dialogs therefore appear strictly in sequence.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty or null title is replaced by the track_has_no_title string, so the title
               // line is never blank.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               }
               else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            View heading;
            View line;
            TextView text;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, stream-status and description sections is shown
            // with its heading and divider line only when its text is non-empty. For example, an
            // empty year with artist "A" shows only the artist section of those two.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Scroll to the saved position.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // A final local copy is taken because the listeners below run later, after trackInfoItem
         // has already been cleared.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            // Live streams get station metadata from MetadataTask; other items get tag details
            // from an asset or remote task. Both listeners end the same way, by removing the
            // spinner and showing DIALOG_TRACK_INFO.
            if (item.getType().isLiveStream()) {
               // Kick off an asynchronous retrieval of the metadata
               trackInfoItem = item;
               MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
                  public void onMetadata(ShoutcastInfo result) {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     trackInfoItem = null;
                     // A null result or the instance returned by ShoutcastInfo.empty() counts as
                     // no metadata, which leaves just the item title and an empty status section.
                     if (result != null && result != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                           // With a song title, the dialog title puts it under the item title with
                           // a blank line between. For example, item "Station" and song "Tune"
                           // give the three lines "Station", "", "Tune".
                           trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
                        }
                        else {
                           trackInfoTitle = item.getTitle();
                        }
                        String shoutcastText = "";
                        StringBuilder sb = new StringBuilder();
                        // The status section has five lines: online or offline depending on
                        // whether getStatus is non-zero, then current and unique listeners, peak,
                        // maximum and bitrate, each formatted from a string resource.
                        sb.append(result.getStatus() != 0 ?
                                  getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                          .append(newline)
                          .append(getString(R.string.metadata_current_listeners, result.getCurrentListeners(),
                                            result.getUniqueListeners()))
                          .append(newline)
                          .append(getString(R.string.metadata_peak_listeners, result.getPeakListeners()))
                          .append(newline)
                          .append(getString(R.string.metadata_max_listeners, result.getMaxListeners()))
                          .append(newline)
                          .append(getString(R.string.metadata_bitrate, result.getBitrate()));
                        shoutcastText = sb.toString();
                        trackInfoShoutcast = shoutcastText;
                     }
                     else {
                        trackInfoTitle = item.getTitle();
                        trackInfoShoutcast = "";
                     }
                     // Live streams have no artist, album or year, so those fields are blanked and
                     // onPrepareDialog hides their sections.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.getDescription();
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     trackInfoTask = null;
                     showDialog(DIALOG_TRACK_INFO);
                  }
               };
               MetadataTask task = new MetadataTask(metadataListener);
               trackInfoTask = task;
               task.execute(item.getUri());
            }
            else {
               // Kick off an asynchronous retrieval of the track info
               trackInfoItem = item;
               TrackInfoListener trackListener = new TrackInfoListener() {
                  public void onTrackInfo(TrackInfo result) {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     trackInfoItem = null;
                     trackInfoTitle = item.getTitle();
                     if (result != null) {
                        trackInfoArtist = result.getArtist();
                        trackInfoAlbum = result.getAlbum();
                        trackInfoYear = result.getYear();
                     }
                     else {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                     }
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.getDescription();
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     trackInfoTask = null;
                     showDialog(DIALOG_TRACK_INFO);
                  }
               };
               boolean started = false;
               // Asset items are opened through the asset manager at folder/uri. With folder
               // "music" and uri "a.mp3" the path is "music/a.mp3", and a null or empty folder
               // leaves the uri unchanged. The playlist's folder is used when there is a playlist,
               // otherwise the fixed folder.
               if (item.isAsset()) {
                  // Use an AssetFileDescriptor
                  AssetInfoTask task = new AssetInfoTask(trackListener);
                  trackInfoTask = task;
                  try {
                     final AssetFileDescriptor afd;
                     String assetPath = item.getUri();
                     String folder = playlist != null ? playlist.getFolder() : "Radio97414/radio_playlist_464585_378700_97414";
                     if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                     }
                     afd = getAssets().openFd(assetPath);
                     task.execute(afd);
                     started = true;
                  }
                  catch(IOException e) {
                     // unable to find the track in the assets, so just continue
                     e.printStackTrace();
                     // On failure started stays false, so the fallback below shows just the title
                     // and description.
                     trackInfoTask = null;
                     trackInfoItem = null;
                  }
               }
               else {
                  // Give the URI to a task to retrieve the info.
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
                  trackInfoTask = task;
                  task.execute(item.getUri());
                  started = true;
               }
               // The fallback is posted to the handler rather than run inline, so removeDialog
               // happens after the current showDialog call has finished.
               if (!started && handler != null) {
                  handler.post(new Runnable() {
                     public void run() {
                        // Show just the title and description.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoItem = null;
                        trackInfoTask = null;
                        trackInfoTitle = item.getTitle();
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.getDescription();
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                  });
               }
            }
         }
         else {
            // The same deferral is used for the error toast when no item was stored before
            // showDialog.
            if (handler != null) {
               handler.post(new Runnable() {
                  public void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     Toast.makeText(Radio97414.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Assumes a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
    * counts as a phone.
    */
   private boolean isPhone() {
      boolean isPhone = true;
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if(manager != null) {
         int phoneType = manager.getPhoneType();
         if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
         }
      }
      return isPhone;
   }

   /**
    * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    * and for the ringtone type a phone radio. Each failure shows its own toast. The work itself is
    * done by SetRingtoneService from the item, folder and type extras, and SetRingtoneReceiver
    * takes no action on its replies.
    */
   private void setRingtoneForTrack(int index, int ringtoneType) {
      final String statusString = Environment.getExternalStorageState();
      final boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(statusString);
      if (mediaAvailable) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }

            if (item != null) {
               if (item.getType().isLiveStream()) {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream,
                                           getRingtoneLabel(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
               }
               else {
                  if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types offered by the context menu are accepted; any other
    * value throws IllegalArgumentException.
    */
   private String getRingtoneLabel(int ringtoneType) {
      String str;
      switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: str = getString(R.string.ringtone); break;
      case RingtoneManager.TYPE_NOTIFICATION: str = getString(R.string.notification_sound); break;
      case RingtoneManager.TYPE_ALARM: str = getString(R.string.alarm_sound); break;
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return str;
   }

   /**
    * While the service is active, the text comes from the service: the listening_to string
    * formatted with its now-playing text, unless that equals the no_track string, then a space and
    * the current item's URI when it is shareable. For example, now playing "Tune" with URI "u"
    * gives listening_to("Tune") + " u". Otherwise the playlist's current item goes through
    * getShareText, and if neither source gives any text the message names the app.
    */
   private Intent createShareIntent() {
      String shareItemText = "";
      if (audioService != null && audioService.isActive()) {
         String nowPlaying = audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareItemText = getString(R.string.listening_to, nowPlaying);
         }

         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.hasShareableUri()) {
            if (shareItemText.length() > 0) {
               shareItemText += " ";
            }
            shareItemText += item.getUri();
         }
      }
      else if (playlist != null &&
               playlist.getCurrentIndex() != -1) {
         shareItemText = getShareText(playlist.getCurrentItem());
      }
      String shareText;
      if (shareItemText.length() == 0) {
         shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
      }
      else {
         shareText = shareItemText;
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      return shareIntent;
   }

   /**
    * Builds "title (parts)" from whichever of artist, album and year are present, joined by ", ".
    * The URI is appended after a space when shareable, and the result is wrapped in listening_to.
    * For example, title "Tune", no artist, album "Live" and year "Y" give "Tune (Live, Y)". With
    * no title, the URI alone is used.
    */
   private String getShareText(AudioItem item) {
      String shareText;
      if (item != null) {
         String title = item.getTitle();
         if (title != null && title.length() > 0) {
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum  = (album != null && album.length() > 0);
            boolean hasYear   = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder sb = new StringBuilder();
               sb.append(title).append(" (");
               if (hasArtist) {
                  sb.append(artist);
                  if (hasAlbum) {
                     sb.append(", ").append(album);
                  }
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               }
               else if (hasAlbum) {
                  sb.append(album);
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               }
               else if (hasYear){
                  sb.append(year);
               }
               sb.append(")");
               title = sb.toString();
            }
            if (item.hasShareableUri()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.getUri();
            }
            shareText = title;
         }
         else {
            String url = item.getUri();
            if (url != null && url.length() > 0) {
               shareText = item.getUri();
            }
            else {
               shareText = "";
            }
         }
      }
      else {
         shareText = "";
      }

      return getString(R.string.listening_to, shareText);
   }

   // This method is called when one of the button controls is pressed.
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         // Check for each button by ID so we can bind its action.
         if (id == R.id.play) {
            // Play hands this playlist to the service first, so pressing play always switches
            // playback to this list, at its cursor or at 0 when there is no playlist.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.syncPlaylist();
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
               startService(intent);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this list. Otherwise
            // only the local cursor moves and the list redraws to show it, without starting
            // playback.
            if (isPlaylistActive()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               @SuppressWarnings("rawtypes")
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlaylistActive()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(AdvanceMode.MANUAL);
               @SuppressWarnings("rawtypes")
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle_box) {
            // The current mode comes from getPlaylistMode, so the toggle works even before a
            // service connects, using the saved preference.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat_box) {
            // The mode is read from preferences rather than from the playlist, so the cycle
            // continues with or without a playlist or service. For example, a stored OFF leads to
            // ONE_TRACK.
            RepeatMode mode = getRepeatMode();

            // Repeat mode cycles off -> single -> all -> off.
            switch (mode) {
            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;

            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }
         }
      }
   }

   /**
    * Either attaches the spinner view now or defers it through startProgressWhenReady. That flag
    * is also saved in the instance state, so a pending spinner survives recreation.
    */
   private void showRefreshing() {
      if (refreshItem != null) {
         refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false; // reset
      }
      else {
         // The menu has not defined the item yet; onCreateOptionsMenu()
         // checks this flag and will activate the progress indicator.
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshing() {
      if (refreshItem != null) {
         refreshItem.setActionView(null);
      }

      // Reset so we won't start the progress immediately if
      // the option is created afterward.
      startProgressWhenReady = false;
   }

   /**
    * Refreshes the control strip only while the service plays this list. The title is rewritten
    * only when trackTitleView is null, the state playTrack and onStop leave behind. A position of
    * -1 shows 0:00. While playing, progressUpdater is removed and reposted one second out, so
    * repeated calls leave a single pending tick.
    */
   private void updateNowPlayingUi() {
      if (audioService != null && isPlaylistActive()) {
         if (audioService.isActive()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
               setTimeText(TimeFormatter.format(position));
            }
            else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Asks the manager to load the named file no older than maxAgeMillis. PlaylistManagerReceiver
    * adopts the list on PLAYLIST_LOADED and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis) {
      final Intent serviceIntent =
                        new Intent("com.selrinex.Radio97414.PlaylistManager.action.LOAD", null,
                                   this, Radio97414_PlaylistManager.class);
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                             "Radio97414_playlist.json");
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             maxAgeMillis);
      startService(serviceIntent);
   }

   /**
    * The list to save travels through the manager's static slot, not the intent, so it has to be
    * stored there before startService.
    */
   private void savePlaylist() {
      Intent intent;

      intent = new Intent("com.selrinex.Radio97414.PlaylistManager.action.SAVE", null, this,
                          Radio97414_PlaylistManager.class);
      intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
                      "Radio97414_playlist.json");
      Radio97414_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Makes the given playlist consistent with the service's playlist and
   // hands it to the service.
   private void syncServicePlaylist(Playlist newList) {
      // Gives newList to the service after carrying over its playback position. If the service's
      // list differs from the activity's and is the same playlist as newList, the index is taken
      // from the service list when it still points at the service's current item. Otherwise the
      // current item is looked up in newList by item, then by URI. If the service's list is a
      // different playlist, the method returns and hands nothing over. The playback state is
      // copied only when the service has a list.
      if (audioService != null && newList != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.resetSeed();
            if (!serviceList.isEqualTo(playlist)) {
               if (!serviceList.isSamePlaylist(newList)) {
                  return;
               }
               int index = serviceList.getCurrentIndex();
               // Example: the service list's index 3 no longer matches the service's current item,
               // which sits at position 7 in newList, so newList's cursor becomes 7. An item found
               // nowhere gives -1, which isValidIndex rejects.
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newList.indexOf(current);
                     if (index == -1) {
                        index = newList.indexOfUri(current.getUri());
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }
            newList.setPlaybackState(audioService.getState());
         }
         audioService.setPlaylist(newList);
         audioService.syncPlaylist();
      }
   }

   /**
    * Exactly one of the two buttons is visible: pause only while playing this list, and play in
    * every other case, including playback of another list.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      final boolean isCurrentList = isPlaying && isPlaylistActive();

      // Update the state of the play/pause button
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isCurrentList) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isCurrentList) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * One Toast instance is reused with its text replaced, so quick repeated toggles update the
    * visible toast instead of queueing several.
    */
   private void showStatusToast(String newText) {
      if (newText != null && newText.length() > 0) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(newText);
            statusToast.show();
         }
      }
   }

   private void setTimeText(String timeText) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   }

   /**
    * statusText mirrors the shown title, so onSaveInstanceState can restore it and the receivers
    * can compare it with the no_track string.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private static boolean isFirstLaunch = true;

   /**
    * -1 until onCreate resolves the theme through ThemeHelper.
    */
   int themeId = -1;

   private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

   /**
    * Raised when the spinner is wanted before refreshItem exists; onCreateOptionsMenu consumes it
    * and showRefreshing or hideRefreshing reset it.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
    * expandable.
    */
   private boolean needRefreshAction;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * The list being shown. PlaylistManagerReceiver replaces it wholesale, and onServiceConnected
    * may swap in the service's matching list, so code must not keep an older reference.
    */
   private Playlist playlist;
   /**
    * Scroll state passed from onSaveInstanceState or onRestoreInstanceState to onResume, then
    * cleared.
    */
   private Parcelable listState;
   /**
    * Added to every row position to get a playlist index.
    */
   private int trackOffset;

   /**
    * Last title text shown; saved and restored across recreation.
    */
   private String statusText;
   private Toast statusToast = null;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   private TextView timeCurrentView;
   private SeekBar seekBar;
   private ImageView albumArtView;
   /**
    * Null means the title needs rewriting; setTrackTitle looks the view up again.
    */
   private TextView trackTitleView;

   private MenuItem refreshItem;   // Used to animate the refresh icon if applicable
   /**
    * True when the playlist comes from the manager rather than straight from resources.
    */
   private boolean playlistIsExpandable;
   /**
    * True only for a freshly created activity, until the first check in restoreListView or
    * onServiceConnected clears it.
    */
   private boolean autoPlayPending;

   private boolean serviceBinding = false;
   private boolean serviceBound = false;
   private AudioService audioService;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Reconciles the two playlists. An empty or missing service list receives ours. A service
      // list that matches ours replaces the activity's own, so both point at one object and the
      // adapter is switched to it. The blink starts when this list is paused, and a pending
      // auto-play runs here when restoreListView came before the connection.
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioService = (AudioService)((ServiceBinder)service).getService();
         serviceBound = true;
         updateNowPlayingUi();
         if (audioService != null && isPlaylistActive() &&
             audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }

         // If the service's playlist is empty, give it ours.
         if (playlist != null && audioService != null) {
            Playlist list = audioService.getPlaylist();
            if (list == null || list.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.syncPlaylist();
               audioService.setAutoPlay(false);
            }
            else if (playlist.matches(list)) {
               // Use the service's playlist so both stay consistent.
               playlist = list;

               audioService.syncPlaylist();
               audioService.setAutoPlay(false);   // disable auto-play in service

               PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(list);
               }
            }
            // Track 0 plays if the service is stopped, or paused on a different list, then the
            // flag is cleared.
            if (autoPlayPending) {
               boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   private boolean cacheBound = false;
   private AudioCacheService cacheService;
   private CacheLoadTask pendingPlaylistLoader;
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The cache service's index is requested as soon as it connects.
         cacheService = (AudioCacheService)((ServiceBinder)service).getService();
         cacheBound = true;

         // Tell the cache service to load its index.
         cacheService.requestItem("Radio97414_cache.dat");
      }

      public void onServiceDisconnected(ComponentName name) {
         // Disconnection also drops any pending loader, since it depended on this connection.
         cacheBound = false;
         pendingPlaylistLoader = null;
      }
   };

   private CacheUpdateTask cacheUpdateTask;

   /**
    * Fixed switches for the context-menu entries; onContextItemSelected checks them again before
    * acting.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;

   private boolean shareMenuEnabled = true;
   private boolean shareProviderEnabled = false;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private boolean blinkVisible = false;
   /**
    * Each tick flips the elapsed-time view between visible and invisible, so the time blinks while
    * paused. The places that stop the timer set the view visible afterwards, so it is not left
    * hidden.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      public void run() {
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Created along with the activity on the main thread, so posted runnables run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Updates the seek bar and time once and, while playing, reposts itself one second later, on
    * the seek bar or, without one, on the time view. onStop removes it from both views, which ends
    * the chain.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private View trackInfoView;
   /**
    * These fields hold the state of both track-info dialogs. onSaveInstanceState writes them all,
    * so an open dialog or a pending fetch survives recreation.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoDescription;
   String trackInfoShoutcast;

   /**
    * True from onRetainNonConfigurationInstance until the next onPause.
    */
   private boolean configChanging;

   private int displayRotation = -1;

   /**
    * Mirrors service broadcasts onto the controls, but only while the service plays this list;
    * broadcasts about any other list are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlaylistActive()) {
            if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
               intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
               // valueOf needs the STATE extra to be a PlaybackState constant name; a missing or
               // unknown value throws.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
               switch (playbackState) {
               case Stopped:
               {
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null && timeCurrentView != null) {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // The title is cleared on stop unless it already shows no_track; the
                  // NOW_PLAYING_TEXT_CHANGED branch then keeps it blank.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
               }
               break;

               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  // Pause is shown while preparing, so the user can stop a slow start.
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && timeCurrentView != null) {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               case Playing:
                  updateNowPlayingUi();
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && timeCurrentView != null) {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     // The blink starts only on pause; the Stopped, Preparing and Playing cases
                     // stop it and make the time visible again.
                     blinkTimer.start();
                  }
                  break;
               }
               // Rows are redrawn after any state change, so the list can show the new playback
               // state.
               @SuppressWarnings("rawtypes")
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  // A missing extra gives 0, which resets the bar and time to the start.
                  int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                  setTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
               // Missing or empty text shows the no_track string. While stopped with some other
               // title shown, incoming text is replaced by an empty string, so the title stays as
               // blank as the Stopped case left it.
               if (text != null && text.length() != 0) {
                  // Keep the title cleared while the player is stopped.
                  if (audioService != null &&
                      audioService.getState() == AudioService.PlaybackState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
               else {
                  text = getString(R.string.no_track);
               }
               setTrackTitle(text);
            }
            else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action) &&
                     "com.selrinex.broadcast.ERROR".equals(action)) {
               String text = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
               if (text != null) {
                  setTrackTitle(text);
               }
            }
         }
      }
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // No action is taken for either broadcast.
         String action = intent.getAction();
         if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }
   
   /**
    * Applies the manager's results: LOADED and EXPANDED adopt the manager's current playlist,
    * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This compares the service's list with the playlist about to be replaced, so it must
            // be computed before the reassignment. It is true when the service had no list or was
            // playing the old one.
            final boolean serviceMatchesList = (audioService != null) &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist));
            // A loaded playlist starts with the saved repeat mode and the current shuffle mode.
            RepeatMode repeatMode = getRepeatMode();
            // getPlaylistMode is read before the reassignment too, so the new list inherits the
            // old list's shuffle mode, or else the service's or the saved one.
            ShuffleMode shuffleMode = getPlaylistMode();
            Playlist newList = Radio97414_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.setRepeatMode(repeatMode);
               playlist.setShuffleMode(shuffleMode);
               syncServicePlaylist(playlist);
               restoreListView(getListView());
               // The adopted list is saved straight back through the manager's slot, so the file
               // reflects the applied modes and position.
               savePlaylist();
               if (serviceMatchesList) {
                  // Make sure our playlist and the service's playlist are
                  // identical.
                  audioService.setPlaylist(playlist);
                  audioService.syncPlaylist();
               }
               updateNowPlayingUi();
               if (audioService != null && isPlaylistActive() &&
                   audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no loaded list to adopt, the list is expanded from resources instead.
            expandPlaylist();
         }
         else if ("com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Adopts the list the same way as PLAYLIST_LOADED, but without saving, since
            // expandPlaylist already asked for SAVE_AFTER_EXPANDING. The spinner is hidden even
            // when no list came back.
            final boolean serviceMatchesList = (audioService != null) &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getPlaylistMode();
            Playlist newList = Radio97414_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.setRepeatMode(repeatMode);
               playlist.setShuffleMode(shuffleMode);
               syncServicePlaylist(playlist);
               restoreListView(getListView());
               if (serviceMatchesList) {
                  // Make sure our playlist and the service's playlist are
                  // identical.
                  audioService.setPlaylist(playlist);
                  audioService.syncPlaylist();
               }
            }
            hideRefreshing();
         }
         else if (!"com.selrinex.Radio97414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                  "com.selrinex.Radio97414.PlaylistManager.broadcast.ERROR".equals(action)) {
            // ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING needs action, and
            // valueOf throws on any unknown name.
            String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
               case ERROR_EXPANDING:
                  hideRefreshing();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      Radio97414 radio;

      @Override
      public void onReceive(Context context, Intent intent) {
         // Cache broadcasts need no handling here.
      }
   }

   /**
    * Walks every playlist item on a background thread and brings the cache service's records in
    * line with playback, returning whether anything changed. radio must point at the activity
    * before execute, as every step goes through it. The loop checks isCancelled before each item,
    * so cancelling in onStop ends it early.
    */
   final class CacheUpdateTask extends AsyncTask {
      Radio97414 radio;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if (radio.playlist != null && radio.cacheService != null) {
            final boolean cacheCleanupEnabled = CacheSettings.isCacheEnabled();
            final boolean cacheQueueEnabled = CacheSettings.isAutoDownload();
            if (radio.audioService != null) {
               // The current item is only meaningful when the service plays this playlist;
               // otherwise AudioItem.empty() stands in, so isSameAs finds no match.
               final boolean lookForCurrentItem = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
               AudioItem currentItem;
               if (lookForCurrentItem) {
                  currentItem = radio.audioService.getCurrentItem();
               }
               else {
                  currentItem = AudioItem.empty();
               }
               final int playlistSize = radio.playlist.size();
               changed = false;
               for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String url = item.getUri();
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (radio.cacheService.hasItem(url)) {
                        // If cache cleanup is on, reset the 'keep' flag of
                        // cached items whose file no longer exists.
                        CacheItem cacheItem = radio.cacheService.getItem(url);
                        // For completed items, cached is true only when cleanup is enabled, the
                        // URL is non-empty and the file exists on disk. In every other case the
                        // saved flag is cleared and changed is set.
                        if (cacheItem.isComplete()) {
                           boolean cached;
                           if (cacheCleanupEnabled &&
                               radio.cacheService != null &&
                               url != null && url.length() > 0 &&
                               new File(radio.cacheService.getFilePath(url)).exists()) {
                              cached = true;
                           }
                           else {
                              cached = false;
                           }
                           if (!cached) {
                              radio.cacheService.setSaved(url, false);
                              changed = true;
                           }
                        }
                        CacheItem.CacheState state = cacheItem.getState();
                        // With auto-download on, items left queued are sent for download, except
                        // live streams and non-cacheable items.
                        if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() &&
                               !item.getType().isLiveStream()) {
                              radio.cacheService.downloadItem(item.getUri(), false, false);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                  state == CacheItem.CacheState.STREAMING)) {
                           // A cache record still marked playing or streaming that is not the
                           // service's current item on this list is set to STOPPED.
                           if (!lookForCurrentItem || !isCurrentItem) {
                              // The item is not currently playing, so mark
                              // it stopped.
                              radio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current item's record follows the service: STREAMING or PLAYING while
                     // playing, depending on isStreaming, and PAUSED while paused.
                     if (lookForCurrentItem && isCurrentItem) {
                        if (radio.audioService.isPlaying()) {
                           if (radio.audioService.isStreaming()) {
                              radio.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              radio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (radio.audioService.isPaused()) {
                           radio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service, only the saved-flag check runs; playback states are left
               // untouched.
               final int playlistSize = radio.playlist.size();
               changed = false;
               for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String url = item.getUri();
                     if (radio.cacheService.hasItem(url)) {
                        // If cache cleanup is on, reset the 'keep' flag of
                        // cached items whose file no longer exists.
                        CacheItem cacheItem = radio.cacheService.getItem(url);
                        if (cacheItem.isComplete()) {
                           boolean cached;
                           if (cacheCleanupEnabled &&
                               radio.cacheService != null &&
                               url != null && url.length() > 0 &&
                               new File(radio.cacheService.getFilePath(url)).exists()) {
                              cached = true;
                           }
                           else {
                              cached = false;
                           }
                           if (!cached) {
                              radio.cacheService.setSaved(url, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else {
            changed = false;
         }

         // Boxed because the task's result type is Object; onPostExecute casts it back.
         return new Boolean(changed);
      }

      // Can only update the UI in onPostExecute()
      @Override
      protected final void onPostExecute(Object result) {
         // A cancelled task skips the redraw; otherwise any change found in the background
         // refreshes the rows.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed) {
            @SuppressWarnings("rawtypes")
            BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() { }
   }
}
