/*
 * Drives a list screen for one fixed playlist: it builds or loads the playlist, shows it in a
 * list, and sends play, pause, stop, previous and next to a bound AudioService by starting it with
 * action intents. When the playlist can be expanded, loading, expanding and saving go to
 * Radio97394_PlaylistManager through intents, and its answers come back as broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a rebuilt list and a synced service. The
 * service broadcasts state, position, now-playing text and errors, and AudioServiceReceiver
 * applies them to the title, time, seek bar and play/pause buttons only while the service plays
 * this same playlist. Binding and the three receivers are set up in onStart and torn down in
 * onStop, so the controls react only while the screen is visible. A context menu on each row
 * offers track info through a progress dialog and a background task, sound setting through
 * SetRingtoneService, sharing and cache actions.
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
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.CacheItem.CacheState;
import com.selrinex.MetadataTask.MetadataListener;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;
import com.selrinex.ThemeHelper.ThemeResolver;

import java.io.File;
import java.io.IOException;

/**
 * Implements OnClickListener so one onClick handles every control button by view id; onCreate
 * registers the activity on the play, pause and stop buttons it finds.
 */
public class Radio97394 extends SherlockListActivity implements OnClickListener
{
  
  /**
   * Static, so all instances share it; onCreate asks it for the action bar setup of the "list"
   * screen.
   */
  private static ThemeResolver actionBarHelper = new ThemeResolver();
  
  /**
   * -1 marks a theme not yet looked up; onCreate fills it once from ThemeHelper and onStart
   * reapplies it to the action bar on every start.
   */
  int themeId = -1;
  
  private static boolean firstRun = true;
  
  /**
   * True when the resource arrays describe an expandable playlist; then the playlist comes from
   * the playlist manager instead of being built here, the refresh item is kept, and onStop and
   * onRestart save and reload it. The value is kept across recreation through the saved bundle.
   */
  private boolean playlistExpandable;
  
  /**
   * True only when the activity was created without saved state; it is cleared after the first
   * auto-play check, so a recreated activity never restarts playback by itself.
   */
  private boolean firstStart;
  /**
   * Set when the system retains state for a configuration change and cleared again in the next
   * onPause.
   */
  private boolean configRetained;
  /**
   * List scroll state from the saved bundle; onResume applies it once and then drops it.
   */
  private Parcelable listState;
  private Playlist playlist;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindPending marks a bind call
   * already made, so onStart does not bind a second time while the connection is still on its way.
   */
  private boolean serviceBound;
  private boolean serviceBindPending;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Added to each row position to get a playlist index, in onListItemClick and in both context
   * menu handlers.
   */
  private int playlistOffset;
  /**
   * Contents of the track info dialog (id 2); the task listeners in onPrepareDialog fill them,
   * onSaveInstanceState keeps them, and onPrepareDialog hides any row whose value is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved so a
   * recreated activity still has it, and cleared when a result arrives or the dialog is cancelled.
   */
  AudioItem trackInfoItem;
  private View trackInfoView;
  /**
   * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and reapplied when the
   * description is shown; each new result resets it to 0.
   */
  int trackInfoScrollY;
  private CacheLoadTask playlistListener;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Set when refresh progress is requested before the options menu holds the refresh item;
   * onCreateOptionsMenu then shows the spinner and showRefreshProgress clears the flag.
   */
  private boolean progressPending;
  private PlayerType streamType = PlayerType.STREAM;
  private MenuItem refreshMenuItem;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and kept in the saved bundle.
   */
  private boolean refreshNeeded;
  
  /**
   * Created on the main thread, so posted runnables run there; used to defer dialog changes until
   * onPrepareDialog has returned.
   */
  private final Handler handler = new Handler();
  
  /**
   * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
   * compared with the no-track string when playback stops.
   */
  private String statusText;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageView albumArtView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * Created once and then reused, so a new status message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast statusToast = null;
  
  /**
   * True while the track info dialog should be visible; its OK and cancel handlers clear it, and a
   * true value on restore makes onCreate pass a maximum age of 0 to requestPlaylistLoad.
   */
  boolean showingTrackInfo;
  /**
   * Cancelled and dropped in onStop, so the task does not keep working on the list after the
   * screen is hidden.
   */
  private CacheSyncTask cacheSyncTask;
  TrackInfoTask trackInfoTask;
  
  /**
   * Switches for the optional context menu rows; each one gates both adding its row and acting on
   * it, and shareMenuEnabled decides whether the options menu keeps its share provider.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = false;
  
  /**
   * Visibility that the next blink tick applies to the time view; each tick flips it.
   */
  private boolean blinkVisible = false;
  
  /**
   * Stays -1 until onCreate reads the default display's rotation.
   */
  private int displayRotation = -1;
  
  /**
   * Builds the controls, restores the saved fields and then takes one of three playlist paths.
   * When the manager is neither loading nor expanding, an expandable playlist is requested from it
   * and a plain one is built from the resource arrays at once; when the manager is busy, a fresh
   * start only sets the expandable and refresh flags and a running expansion shows progress.
   * Results of a request arrive through PlaylistManagerReceiver, which onStart registers.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
      
    setContentView(R.layout.audio_list);
    
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    
    if(stub != null)
    {
      // Inflates the radio control layout in place of the stub; NO_ID lets the inflated root keep
      // its own id instead of taking one from the stub.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      
      View stubView = stub.inflate();
      
      if(stubView == null)
      {
        // no audio controls available
        stub.setVisibility(View.GONE);
      }
      else
      {
        TextView textView = (TextView) stubView.findViewById(R.id.track_title);
        if(textView != null)
        {
          // ColorParser throws IllegalArgumentException for a string it cannot parse; the catch
          // then leaves the title in its layout color.
          String title_text_color = "#bebebe";
          
          try
          {
            int titleTextColor = ColorParser.parse(title_text_color);
            textView.setTextColor(titleTextColor);
          } 
          catch (IllegalArgumentException e)
          {
          }
        }
      }
    }
    
    // Each button is looked up only if not already held, and each one found routes its clicks to
    // onClick; a layout without a button leaves that field null, and the other methods check for
    // null.
    if(this.playButton == null)
    {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    
    if(this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    
    if(this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    
    if(this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    
    if(this.stopButton == null)
    {
      this.stopButton = (ImageButton) this.findViewById(R.id.stop);
    }

    if(this.stopButton != null)
    {
      this.stopButton.setOnClickListener(this);
    }
    
    if(themeId == -1)
    {
      themeId = ThemeHelper.getThemeId(this);
    }
    
    ActionBar actionBar = getSupportActionBar();
    
    if(actionBar != null)
    {
      ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
      ThemeHelper.applyTheme(this, actionBar, themeId);
    }
    
    ListView list = getListView();
    
    // A long press on a row then opens the menu built in onCreateContextMenu.
    registerForContextMenu(list);
    
    boolean fullupdate = false;
    
    // Restores what onSaveInstanceState wrote; a showing or pending track info dialog sets
    // fullupdate, which later makes requestPlaylistLoad get 0 instead of one day as its maximum
    // age.
    if(savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
 
      if(showingTrackInfo)
      {
        fullupdate = true;
      }
      
      // AsyncTask not recreated on configuration change
      // but the task might have finished before the activity is recreated
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      
      if(trackInfoItem != null)
      {
        fullupdate = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      
      // Writing the restored title back puts it on screen before the service connects and
      // updatePlaybackUi runs.
      if(statusText != null)
      {
        setTrackTitle(statusText);
      }
      
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // Set after the restore block; a recreated activity therefore never auto-plays in setupList or
    // onServiceConnected.
    this.firstStart = savedInstanceState == null;
    
    if(!Radio97394_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio97394_track_types, R.array.Radio97394_track_files);
      
      if(playlistExpandable)
      {
        refreshNeeded = true;
        
        long maxAgeMilliSecs = 86400000; // 1 day, 24 hours

        if(showingTrackInfo || fullupdate)
        {
          maxAgeMilliSecs = 0;
        }

        requestPlaylistLoad(maxAgeMilliSecs);
      }
      else
      {
        // Not expandable: the playlist is built straight from the four resource arrays with the
        // asset folder, automatic loading, the current shuffle mode and repeat off, and the list
        // is filled right away.
        playlist = new PlaylistBuilder(this).
            setFolder("Radio97394/radio_playlist_464585_378700_97394").
            setResources(this, R.array.Radio97394_track_files, R.array.Radio97394_track_titles, R.array.Radio97394_track_descriptions, R.array.Radio97394_track_types).
            setLoadMode(LoadMode.AUTOMATIC).
            setShuffleMode(getShuffleMode()).
            setRepeatMode(RepeatMode.OFF).
            setOwner(this.getClass().getName()).
            build();
        
        setupList(list);
      }
    }
    else
    {
      // With the manager busy, the flags are recomputed only on a fresh start; after recreation
      // the restored values stand.
      if(savedInstanceState == null)
      {
        if(Playlist.isExpandable(this, R.array.Radio97394_track_types, R.array.Radio97394_track_files) == true)
        {
          playlistExpandable = true;
          refreshNeeded = true;
        }
        else
        {
          playlistExpandable = false;
          refreshNeeded = false;
        }
      }
      
      // Only requests progress; when the options menu does not exist yet, showRefreshProgress sets
      // progressPending and onCreateOptionsMenu shows the spinner later.
      if(Radio97394_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    
    ActivityHelper.init(this);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if(disp != null)
    {
      displayRotation = disp.getRotation();
    }
  }
  
  /**
   * Binds the playback service with the START action, registers the three receivers and syncs the
   * controls. Each step is guarded, so a repeated onStart does not bind or register twice, and
   * onStop undoes each one and nulls its field so the next onStart sets it up again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    LifecycleHelper.onStart(this);
    ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
    
    streamType = PodcastPreferences.getPlayMode(this);
    
    if(!serviceBound && !serviceBindPending)
    {
      serviceBindPending = true;
      Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    
    if(audioServiceReceiver == null)
    {
      // State, position, now-playing text, track and error broadcasts of the service all go to
      // AudioServiceReceiver.
      IntentFilter audioServiceFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.selrinex.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      
      if(audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    
    if(setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      
      if(setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    
    if(playlistManagerReceiver == null)
    {
      // Manager results: loaded, not loaded, saved, expanded and error, all handled by
      // PlaylistManagerReceiver.
      IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_LOADED");
      ringtoneFilter.addAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      ringtoneFilter.addAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_SAVED");
      ringtoneFilter.addAction("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      ringtoneFilter.addAction("com.selrinex.Radio97394.PlaylistManager.broadcast.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      
      if(playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, ringtoneFilter);
      }
    }
    
    // Acts only when a service is held and plays this playlist; otherwise onServiceConnected
    // repeats the sync once binding completes.
    this.updatePlaybackUi();
  }
  
  /**
   * Only for expandable playlists: an EXPANDED manager state runs expansion again, and a SAVED
   * state requests a load with a one-day maximum age; any other state leaves the playlist as it
   * is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    if(playlistExpandable)
    {
      LifecycleHelper.onRestart();
      PlaylistStatus status = Radio97394_PlaylistManager.getState(this);
      
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(86400000);
      }
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    // Applied once and then cleared, so later resumes keep wherever the user has scrolled since.
    if(this.listState != null)
    {
      this.getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
    }
    
    LifecycleHelper.onResume(this);
  }
  
  @Override
  public void onBackPressed()
  {
    LifecycleHelper.onBackPressed(this);
    super.onBackPressed();
  }
  
  @Override
  protected void onPause()
  {
    LifecycleHelper.onPause(this);
    
    super.onPause();
    
    // Stores the scroll position, and with a playlist its player state and current index, each
    // time the screen leaves the foreground.
    this.savePlaylistState();
    
    configRetained = false;
  }
  
  @Override
  protected void onUserLeaveHint()
  {
    AudioService audioService = this.audioService;
  }
  
  /**
   * Saves an expandable playlist unless a save or expansion is running, cancels the cache sync,
   * unbinds and unregisters what onStart set up, and drops the cached title view and seek bar so
   * they are looked up again after the next start.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    
    if(playlistExpandable)
    {
      if(Radio97394_PlaylistManager.isSavingOrExpanding(this))
      {
        // do not save version of playlist with "expand in progress" status
      }
      else
      {
        requestPlaylistSave();
      }
    }
    
    if(cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Resetting both flags lets the next onStart bind again.
    if(serviceBound == true)
    {
      this.unbindService(playbackConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    
    if(this.audioServiceReceiver != null)
    {
      this.unregisterReceiver(this.audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if(this.setRingtoneReceiver != null)
    {
      this.unregisterReceiver(this.setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if(this.playlistManagerReceiver != null)
    {
      this.unregisterReceiver(this.playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    this.trackTitleView = null;
    this.seekBar = null;
    
    // The blink and the progress updates are started again by onServiceConnected and
    // updatePlaybackUi after the next onStart.
    if(this.blinkTimer != null)
    {
      this.blinkTimer.stop();
    }
    // The time view is made visible because the blink may have stopped on its hidden phase, and
    // its pending progress updates are removed so no update chain runs while stopped.
    if(this.currentTimeView != null)
    {
      this.currentTimeView.setVisibility(View.VISIBLE);
      this.currentTimeView.removeCallbacks(progressUpdater);
    }
    
    // Drops any spinner on the refresh item together with a pending request for one.
    this.hideRefreshProgress();
    
    LifecycleHelper.onStop(this);
  }
  
  /**
   * Cancels a running track info task and releases the album art drawables and view; audioService
   * is cleared, so code that runs afterwards sees no service.
   */
  @Override
  protected void onDestroy()
  {
    LifecycleHelper.onDestroy(this);
    
    super.onDestroy();
    
    AudioService audioService = this.audioService;
    
    this.audioService = null;
    
    if(this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    
    this.trackInfoItem = null;
    
    if(this.albumArtView != null)
    {
      this.albumArtView.setImageDrawable(null);
      this.albumArtView.setBackgroundDrawable(null);
      this.albumArtView = null;
    }
  }
  
  /**
   * Marks that the activity is being recreated for a configuration change; the flag lasts only
   * until the next onPause.
   */
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    configRetained = true;
    return(super.onRetainNonConfigurationInstance());
  }
  
  /**
   * Each key written here is read back in onCreate, except listState, which onRestoreInstanceState
   * reads; renaming a key on only one side loses that value after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // save list position
    listState = getListView().onSaveInstanceState();
    
    outState.putParcelable("listState", listState);
    
    // Written only while a fetch is pending, so a null in onCreate means no track info fetch was
    // under way.
    if(trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The offset is read from the live dialog only while it is shown; otherwise the key is not
    // written and onCreate reads its default of 0.
    if((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      
      if(scrollView != null)
      {  
        trackInfoScrollY = scrollView.getScrollY();  
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    
    outState.putBoolean("NeedRefreshAction", refreshNeeded);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
    
    // restore list position
    listState = state.getParcelable("listState");
  }
  
  /**
   * Builds an empty playlist carrying only the asset folder and modes, hands it to the manager
   * through setLoadedPlaylist, and starts the EXPAND action with the resource array ids, the JSON
   * file name and SAVE_AFTER_EXPANDING set to true. PlaylistManagerReceiver handles the
   * PLAYLIST_EXPANDED or ERROR answer and drops the spinner shown here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.selrinex.Radio97394.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97394_PlaylistManager.class);
    Playlist expandedList = new PlaylistBuilder(this).
        setFolder("Radio97394/radio_playlist_464585_378700_97394").
        setLoadMode(LoadMode.AUTOMATIC).
        setShuffleMode(getShuffleMode()).
        setRepeatMode(RepeatMode.OFF).
        setOwner(this.getClass().getName()).
        build();
    
    if(expandedList != null)
    {
      // Set before startService, so the playlist is in place when the EXPAND request is handled.
      Radio97394_PlaylistManager.setLoadedPlaylist(expandedList);
      
      intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97394_track_files);
      intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97394_track_titles);
      intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97394_track_descriptions);
      intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97394_track_types);
      intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97394_playlist.json");
      intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      this.startService(intent);
      
      showRefreshProgress();
    }
    else
    {
      // When no playlist could be built, the playlist field stays as it was and the list is
      // refilled from it.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      // use default
      setupList(this.getListView());
    }
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
   * restores the scroll saved by savePlaylistState, and on a fresh start may auto-play the first
   * track. Example: a saved listIndex of 12 and listTop of -30 put row 12 at the top, shifted up
   * 30 pixels; with nothing saved both default to 0 and the list starts at its top.
   */
  private void setupList(ListView list)
  {
    if(list != null)
    {
      if(this.getListAdapter() == null)
      {
        // use layout created for list row
        this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97394));
      }
      else
      {
        // already a list adapter - change current list to new list
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
        
        if(listAdapter != null)
        {
          listAdapter.setPlaylist(playlist);
        }
      }
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
      if(prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        
        this.getListView().setSelectionFromTop(index, top);
      }
      
      // Auto-play runs at most once per fresh start, and only when the service is stopped or
      // paused on another playlist; a paused session of this playlist is left paused.
      if(firstStart == true && playlist != null && audioService != null)
      {
        boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
     
        if(audioService.isStopped() || ((audioService.isPaused()) && (!listPlaying)))
        {
          playTrack(0);
        }
        
        firstStart = false;
      }
    }
  }
  
  /**
   * Makes position current in the playlist, hands the playlist to the service and starts it with
   * the play action and TRACK_INDEX. When no connection exists yet it binds with the same intent;
   * otherwise it syncs the controls straight away. Nothing is started when the adapter returns no
   * item or no service is held.
   */
  private void playTrack(int position)
  {
    if(playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    AudioItem selectedItem = (AudioItem) this.getListAdapter().getItem(position);
    
    if(selectedItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.syncPlaylist();
      audioService.setAutoPlay(false);
      
      Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      start.putExtra("com.selrinex.extra.TRACK_INDEX", position);
      
      startService(start);
      
      // Clearing the cached title view makes updatePlaybackUi fetch and show the now-playing text
      // again.
      trackTitleView = null;
      
      if(serviceBound == false)
      {
        this.serviceBindPending = true;
        this.bindService(start, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        // service is already bound - update playback ui instead
        this.updatePlaybackUi();
      }
    }
  }
  
  /**
   * Example: with playlistOffset 0, tapping row 3 plays track 3; a sum below 0 plays nothing.
   */
  @Override
  protected void onListItemClick(ListView list, View view, int position, long id)
  {
    int play = position + playlistOffset;
    
    if(play >= 0)
    {
      playTrack(play);
    }
    
    super.onListItemClick(list, view, position, id);
  }
  
  /**
   * Applies the mode to the service and to this list's playlist, stores its enum name under
   * REPEAT_MODE in the shared AudioActivity preferences, where getRepeatMode reads it, and toasts
   * statusText when it is non-empty; menu callers pass null for no toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String statusText)
  {
    if(audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    
    if(playlist != null)
    {
      playlist.setRepeatMode(repeatMode);
    }
    
    SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
    
    if(prefs != null)
    {
      Editor editor = prefs.edit();
      
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if(statusText != null && statusText.length() > 0)
    {
      showStatusToast(statusText);
    }
  }
  
  /**
   * Sets the mode on this playlist and on the service's current playlist, which can be a different
   * object, then stores its name under PLAYLIST_MODE; getShuffleMode asks the playlist or service
   * rather than these preferences.
   */
  private void setShuffleMode(ShuffleMode playlistMode, String statusText)
  {
    if(this.playlist != null)
    {
      this.playlist.setShuffleMode(playlistMode);
    }
    
    Playlist audioServicePlaylist = null;
    
    if(audioService != null)
    {
      audioServicePlaylist = audioService.getPlaylist();
    }
    
    if(audioServicePlaylist != null)
    {
      audioServicePlaylist.setShuffleMode(playlistMode);
    }
    
    SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
    
    if(prefs != null)
    {
      Editor editor = prefs.edit();
      
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    
    if(statusText != null && statusText.length() > 0)
    {
      showStatusToast(statusText);
    }
  }
  
  /**
   * Falls back in order to this playlist's mode, the service's mode, and SEQUENTIAL when neither
   * exists. PlaylistManagerReceiver calls it before replacing the playlist, so the old playlist's
   * mode carries over to the new one.
   */
  private ShuffleMode getShuffleMode()
  {
    ShuffleMode playlistMode = null;
    
    if(playlistMode == null)
    {
      if(this.playlist != null)
      {
        playlistMode = playlist.getShuffleMode();
      }
      else if(audioService != null)
      {
        playlistMode = audioService.getShuffleMode();
      }
      else
      {
        playlistMode = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return(playlistMode);
  }
  
  // The repeat mode that setRepeatMode saved, OFF when none is.
  private RepeatMode getRepeatMode()
  {
    // valueOf throws IllegalArgumentException when the stored string names no RepeatMode constant.
    return(RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE).
        getString("REPEAT_MODE", RepeatMode.OFF.name())));
  }
  
  /**
   * Records the first visible row and its top offset, the pair setupList passes to
   * setSelectionFromTop; with no rows laid out the offset is 0. With a playlist, its player state
   * name and current index are stored as well.
   */
  private void savePlaylistState()
  {
    int listIndex = this.getListView().getFirstVisiblePosition();
    View view = this.getListView().getChildAt(0);
    int listTop = view == null ? 0 : view.getTop();
    
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    
    if(prefs != null)
    {
      Editor editor = prefs.edit();
      
      if(editor != null)
      {
        editor.putInt("listIndex", listIndex);
        editor.putInt("listTop", listTop);
        
        if(this.playlist != null)
        {
          editor.putString("playerState", this.playlist.getPlayerState().name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }
  
  /**
   * Inflates the radio menu, then either wires the share provider with a share intent built now or
   * removes the share item; then it adds the default menu and either keeps the refresh item,
   * applying a pending spinner, or removes it. The provider's text therefore describes the track
   * playing when the menu was created.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    if(shareMenuEnabled)
    {
      MenuItem mi = menu.findItem(R.id.share);
    
      if(mi != null)
      {
        ShareActionProvider provider = (ShareActionProvider) mi.getActionProvider();
      
        if(provider != null)
        {
          provider.setShareHistoryFileName("share_history.xml");
          Intent intent = createShareIntent();
          provider.setShareIntent(intent);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    inflater.inflate(R.menu.default_options_menu, menu);
    
    if(refreshNeeded)
    {
      // Keeping the item lets showRefreshProgress and hideRefreshProgress change its spinner
      // later; null means there is no refresh item.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      
      if(this.progressPending)
      {
        showRefreshProgress();
      } 
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return(super.onCreateOptionsMenu(menu));
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return(super.onPrepareOptionsMenu(menu));
  }
  
  /**
   * Items not marked handled go to ThemeHelper and then to the superclass. The shuffle items
   * change the mode but leave handled false, so they also pass on to ThemeHelper; the repeat items
   * count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled = false;
    
    switch(itemId)
    {
      case R.id.stop:
        if(audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        
        handled = true;
        break;
        
      case R.id.share:
        Intent intent = createShareIntent();
        this.startActivity(intent);
        handled = true;
        break;
        
      case R.id.refresh:
        // The scroll position is saved first because expansion replaces the list, and setupList
        // restores the position from these saved values.
        this.savePlaylistState();
        this.expandPlaylist();
        handled = true;
        break;
      
      case R.id.shuffle_mode_on:
        this.setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
 
      case R.id.shuffle_mode_off:
        this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
        
      case R.id.repeat_mode_off:
        
        if(playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        
        break;
        
      case R.id.repeat_mode_single:
        
        if(playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        
        break;
        
      case R.id.repeat_mode_all:
        
        if(playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        
        break;
        
      case R.id.goto_current_track:
        
        if(playlist != null)
        {
          AudioService audioService = this.audioService;
        }
        
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        
        break;
    }
    
    if((!handled) && (!ThemeHelper.handleOptionsItem(this, item)))
    {
      return(super.onOptionsItemSelected(item));
    }
    
    return(true);
  }
  
  /**
   * True only when a service is held and its playlist is the same playlist as this list's; the
   * receivers, the controls and prev/next routing all depend on it.
   */
  private boolean isPlaylistPlaying()
  {
    return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }
  
  /**
   * Every row added here uses the row position as its item id, and the group id tells the actions
   * apart; onContextItemSelected adds playlistOffset back. Rows are added only for a valid
   * playlist index, and the ringtone row also requires telephony.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    
    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    int itemIndex = info.position + this.playlistOffset;
    
    if(playlist != null)
    {
      if(playlist.isValidIndex(itemIndex))
      {
        AudioItem item = playlist.getItem(itemIndex);
        
        if(item != null)
        {
          menu.setHeaderTitle(item.getTitle());
          
          // group 6: track info
          menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if(ringtoneEnabled == true && hasTelephony())
        {
          menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if(notificationEnabled == true)
        {
          menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if(alarmEnabled == true)
        {
          menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if(shareEnabled == true)
        {
          menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  /**
   * Reads the row position from the item id and the action from the group id, as
   * onCreateContextMenu set them. Example: track info on row 5 with offset 0 arrives as group 6
   * and id 5, and shows dialog 3 for item 5. Unknown groups and an id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    int position = item.getItemId();
    
    boolean handled = false;
    
    if(position != -1)
    {
      position = position + this.playlistOffset;
      
      switch(item.getGroupId())
      {
        case 6: // track info
          
          if(this.playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if(audioItem != null)
            {
              audioItem.getType().isLiveStream();
              
              this.trackInfoItem = audioItem;
              // onPrepareDialog for dialog 3 starts the fetch for trackInfoItem, so the item must
              // be set before showDialog.
              showDialog(3);
            }
          }
          
          handled = true;
          break;
        
        case 1: // ringtone
          
          if(ringtoneEnabled == true)
          {
            this.setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
          }
            
          handled = true;
          break;
        
        case 2: // notification sound

          if(notificationEnabled == true)
          {
            this.setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
          }
            
          handled = true;
          break;
      
        case 3: // alarm sound
          
          if(alarmEnabled == true)
          {
            this.setAsMedia(position, RingtoneManager.TYPE_ALARM);
          }
            
          handled = true;
          break; 
        
        case 4: // share
          
          if(shareEnabled == true)
          {
            Intent shareIntent = null;
            
            if(playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              
              if(audioItem != null)
              {
                String description = this.describeItem(audioItem);
                
                if(description.length() == 0)
                {
                  description = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeId));
                }
                
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            if(shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          
          handled = true;
          break;
        
        case 11: // download and play
          
          // Downloads start only for cacheable, non-live items, through the bound cache service
          // when one is held and otherwise through a DOWNLOAD intent; the last argument and the
          // AUTOPLAY extra are true here and false in case 12.
          if(playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if(audioItem != null)
            {
              if(audioItem.isCacheable())
              {
                if(audioItem.getType().isLiveStream() == false)
                {
                  if(audioCacheService != null)
                  {
                    audioCacheService.downloadItem(audioItem.getUri(), false, true);
                  }
                  else // service will be asynchronous - sending intent should not result in an exception
                  {
                    Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                    intent.putExtra("com.selrinex.extra.AUTOPLAY", true);  
                    startService(intent);
                  }
                }
              }
            }
          }
       
          handled = true;
          break;
          
        case 12: // download
          
          if(playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if(audioItem != null)
            {
              if(audioItem.isCacheable())
              {
                if(audioItem.getType().isLiveStream() == false)
                {
                  if(audioCacheService != null)
                  {
                    audioCacheService.downloadItem(audioItem.getUri(), false, false);
                  }
                  else // service will be asynchronous - sending intent should not result in an exception
                  {
                    Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                    intent.putExtra("com.selrinex.extra.AUTOPLAY", false);  
                    startService(intent);
                  }
                }
              }
            }    
          }
          
          handled = true;
          break;
        
        case 13: // cancel download
          
          // Cancelling needs the bound cache service; without it nothing happens.
          if(playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(position);
          
            if(audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }
          
          handled = true;
          break;
        
        case 14: // play
          
          // Play and stream both go through playTrack with the same index.
          playTrack(position);
          
          handled = true;
          break;
          
        case 15: // stream
          
          playTrack(position);
          
          handled = true;
          break;
        
        case 16: // pause
          
          // Pause and stop apply only when the service plays this playlist and the row is its
          // current index; other rows are ignored, and the service is started with the action, not
          // bound.
          if(audioService != null)
          {
            boolean listPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackPlaying = listPlaying && playlist.isCurrentIndex(position);
            
            if(trackPlaying)
            {
              audioService.syncPlaylist();
              audioService.setAutoPlay(false);
              
              // start service with "pause" command
              // don't bind service
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          
          handled = true;
          break;
          
        case 17: // stop
          
          if(audioService != null)
          {
            boolean listPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackPlaying = listPlaying && playlist.isCurrentIndex(position);
            
            if(trackPlaying)
            {
              audioService.syncPlaylist();
              audioService.setAutoPlay(false);
              
              // start service with "stop" command
              // don't bind service
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          
          handled = true;
          break;
        
        case 18:
          
          // Sets the cached bytes of the row to 0 through the cache service and, when the row is
          // the playing track, also resets the service position; the list is redrawn only when one
          // of these happened.
          boolean indexHandled = false;
          
          if(audioService != null && playlist != null)
          {
            boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackPlaying = listPlaying && playlist.isCurrentIndex(position);
            
            if(trackPlaying)
            {
              audioService.syncPlaylist();
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              
              if(audioCacheService != null)
              {
                audioCacheService.setBytes(playlist.getUri(position), 0);
              }
              
              indexHandled = true;
            }
            else if(audioCacheService != null)
            {
              audioCacheService.setBytes(playlist.getUri(position), 0);
              indexHandled = true;
            }
            
            if(indexHandled == true)
            {
              BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
          
              if(baseAdapter != null)
              {
                baseAdapter.notifyDataSetChanged();
              }
            }
          }
          
          handled = true;
          break;
        
        case 19: // delete
          
          if(playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
          
            if(audioItem != null)
            {
              // Deletes through the bound cache service, or with a DELETE intent when none is
              // held.
              if(audioCacheService != null)
              {
                audioCacheService.deleteItem(audioItem.getUri());
              }
              else // service will be asynchronous - sending intent should not result in an exception
              {
                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri()); 
                startService(intent);
              }
            }
          }
       
          handled = true;
          break;
          
        default:
          
          return(super.onContextItemSelected(item));
      }
    }
    else
    {
      return(super.onContextItemSelected(item));
    }
    
    return(handled);
  }
  
  /**
   * Dialog 2 is built once around trackInfoView, whose fields onPrepareDialog fills each time it
   * is shown; closing it with OK or cancel clears showingTrackInfo, so it is not restored after
   * recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    
    switch(id)
    {
      case 0: // about
        
        dialog = DialogFactory.create(this);
        
        break;
        
      case 2: // track info
        
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
        dialog = new AlertDialog.Builder(this).
        setTitle(R.string.track_info_dialog_title).
        setView(trackInfoView).
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
        }).
        setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).
        create();
        
        break;
        
      case 3: // getting track info
        
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        
        // dialog can be cancelled at any time - the cancel request is passed to the task
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // removeDialog drops the cached dialog, so the next showDialog(3) creates a fresh one
            // and onPrepareDialog starts a new task.
            if(trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
          
        });
        
        break;

      default:
        
        dialog = super.onCreateDialog(id);
        
        break;
    }
    
    return(dialog);
  }
  
  /**
   * For dialog 2 it copies the trackInfo fields into the inflated view; for dialog 3 it starts the
   * fetch for trackInfoItem. Every fetch path ends the same way: remove dialog 3, fill the fields,
   * set showingTrackInfo and show dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    if(id == 2)
    {
      // The title row is always shown, with a placeholder when the title is empty; artist, album,
      // year, stream status and description each show heading, line and text only for a non-empty
      // value and hide all three otherwise.
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView textView = null;
        
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        
        if(textView != null)
        {
          if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          {
            textView.setText(trackInfoTitle);
          }
          else
          {
            textView.setText(this.getString(R.string.track_has_no_title));
          }
        }
        
        View titleDivider = trackInfoView.findViewById(R.id.artist_heading);
        View divider = trackInfoView.findViewById(R.id.artist_line);
        
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        
        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.VISIBLE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.VISIBLE);
          }
          
          if(textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.GONE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.GONE);
          }
          
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        titleDivider = trackInfoView.findViewById(R.id.album_heading);
        divider = trackInfoView.findViewById(R.id.album_line);
        
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        
        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.VISIBLE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.VISIBLE);
          }
          
          if(textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.GONE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.GONE);
          }
          
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        titleDivider = trackInfoView.findViewById(R.id.year_heading);
        divider = trackInfoView.findViewById(R.id.year_line);
        
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        
        if((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.VISIBLE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.VISIBLE);
          }
          
          if(textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.GONE);
          }
          if(divider != null)
          {
            divider.setVisibility(View.GONE);
          }
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        titleDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = trackInfoView.findViewById(R.id.shoutcast_line);
        
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        
        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.VISIBLE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.VISIBLE);
          }
          
          if(textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.GONE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.GONE);
          }
          
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        titleDivider = trackInfoView.findViewById(R.id.description_heading);
        divider = trackInfoView.findViewById(R.id.description_line);
       
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        
        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.VISIBLE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.VISIBLE);
          }
          
          if(textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Scrolling is posted so it runs after the dialog has laid out its text; a scrollTo
            // before layout would be clamped to the empty content.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
              scrollView.post(new Runnable() { 
                  @Override
                  public void run() { 
                      scrollView.scrollTo(0, trackInfoScrollY); 
                  } 
              });
            } 
          }
        }
        else
        {
          if(titleDivider != null)
          {
            titleDivider.setVisibility(View.GONE);
          }
          
          if(divider != null)
          {
            divider.setVisibility(View.GONE);
          }
          
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if(id == 3)
    {
      final AudioItem item = trackInfoItem;
      
      if(item != null)
      {
        // Live streams go to MetadataTask with the stream URI; other items read their tags with
        // AssetInfoTask for bundled assets or RemoteTrackInfoTask otherwise.
        if(item.getType().isLiveStream())
        {
          trackInfoItem = item;
          
          MetadataListener listener = new MetadataListener() {

            @Override
            public void onMetadata(ShoutcastInfo info)
            {
              removeDialog(3);
              trackInfoItem = null;
              
              // A null result or the shared empty instance leaves only the item's title and an
              // empty stream section.
              if(info != null && info != ShoutcastInfo.empty())
              {
                String newline = System.getProperty("line.separator");

                // Example: item title "X" and song title "Y" give "X", two line separators, then
                // "Y".
                if(info.getSongTitle().length() > 0)
                {
                  trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
                }
                else
                {
                  trackInfoTitle = item.getTitle();
                }
                  
                // A status of 0 is shown as offline and any other value as online; the listener,
                // peak, maximum and bitrate lines follow, each after a line separator.
                trackInfoShoutcast = info.getStatus() != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
                trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners());
                trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, info.getPeakListeners());
                trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, info.getMaxListeners());
                trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, info.getBitrate());
              }
              else
              {
                trackInfoTitle = item.getTitle();
                trackInfoShoutcast = "";
              }

              // Artist, album and year are cleared so values of an earlier track do not appear in
              // the dialog.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = ""; 
              trackInfoDescription = item.getDescription();

              trackInfoScrollY = 0;
              showingTrackInfo = true;
              trackInfoTask = null;
              
              showDialog(2);
            }
          };
          
          MetadataTask task = new MetadataTask(listener);
          trackInfoTask = task;
          task.execute(item.getUri());
        }
        else
        {
          trackInfoItem = item;
          
          TrackInfoListener listener = new TrackInfoListener() {

            @Override
            public void onTrackInfo(TrackInfo info)
            {
              removeDialog(3);
              trackInfoItem = null;
              
              trackInfoTitle = item.getTitle();
              
              if(info != null)
              {
                trackInfoArtist = info.getArtist();
                trackInfoAlbum = info.getAlbum();
                trackInfoYear = info.getYear();
              }
              else
              {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }

              trackInfoShoutcast = "";
              trackInfoDescription = item.getDescription();
              
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              trackInfoTask = null;
              
              showDialog(2);
            }
          };
          
          if(item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            
            try
            {
              String path = item.getUri();
              // The asset path is the playlist's folder, a slash and the item URI, or the URI
              // alone when the folder is empty; the fixed folder is used when there is no
              // playlist.
              String folder = (playlist != null) ? playlist.getFolder() : "Radio97394/radio_playlist_464585_378700_97394";
              
              if(folder != null && !"".equals(folder))
              {
                path = folder + "/" + path;
              }
              
              // openFd throws an IOException for a missing asset or one stored compressed; the
              // catch then shows the dialog with only title and description.
              task.execute(getAssets().openFd(path));
            }
            catch(IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              
              if(this.handler != null)
              {
                // Posted instead of run directly, so dialog 3 is removed and dialog 2 shown after
                // onPrepareDialog has returned.
                this.handler.post(new Runnable() {

                  @Override
                  public void run()
                  {
                    removeDialog(3);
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
                    
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.getUri());
          }
        }
      }
      else
      {
        // With no item to look up, the progress dialog is removed on the next pass of the main
        // loop and an error toast is shown.
        if(this.handler != null)
        {
          this.handler.post(new Runnable() {

            @Override
            public void run()
            {
              removeDialog(3);

              Toast.makeText(Radio97394.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
            
          });
        }
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * False only for PHONE_TYPE_NONE; a missing TelephonyManager counts as telephony present.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }
  
  /**
   * Checks in order external storage, playlist, valid index, live stream and, for ringtones,
   * telephony, with a toast for each failure; only then starts SetRingtoneService with the item,
   * the playlist folder and the RingtoneManager type. SetRingtoneReceiver receives its result
   * broadcasts.
   */
  private void setAsMedia(int itemIndex, int mediaType)
  {
    // external storage must be mounted
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if(playlist != null)
      {
        AudioItem audioItem = null;
        
        if(playlist.isValidIndex(itemIndex))
        {
          audioItem = playlist.getItem(itemIndex);
        }
        
        if(audioItem != null)
        {
          if(audioItem.getType().isLiveStream())
          {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mediaType)), Toast.LENGTH_LONG).show();
          }
          else if((!hasTelephony()) && (mediaType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();  
          }
          else
          {
            Intent setRingtone = new Intent(this, SetRingtoneService.class);
            setRingtone.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtone.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            setRingtone.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", mediaType);
            this.startService(setRingtone);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mediaType)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps the three RingtoneManager types to display names for the toasts; any other value throws,
   * so callers must pass one of those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName = null;
    
    switch(ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:  
        typeName = this.getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = this.getString(R.string.alarm_sound);
        break;  
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType); 
    }
    
    return(typeName);
  }
  
  /**
   * With an active service the text is the now-playing text inside the listening_to string,
   * skipped when it equals the no-track string, followed by the current item's URI when shareable;
   * without one, the playlist's current item is described. An empty result falls back to the app
   * name. Example: now playing "Song" with a shareable URI u gives the listening_to text for
   * "Song", a space, then u.
   */
  private Intent createShareIntent()
  {
    String description = "";
    
    if(audioService != null && audioService.isActive())
    {
      String title = audioService.getNowPlayingText();
      if(title != null && title.length() > 0)
      {
        if(!title.equals(this.getString(R.string.no_track)))
        {
          description = this.getString(R.string.listening_to, title);
        }
      }
      
      AudioItem audioItem = audioService.getCurrentItem();
      if(audioItem != null)
      {
        if(audioItem.hasShareableUri())
        {
          if(description.length() > 0)
          {
            description += " ";
          }
          description += audioItem.getUri();
        }
      }
    }
    else
    {
      if(playlist != null && playlist.getCurrentIndex() != -1)
      {
        description = this.describeItem(playlist.getCurrentItem());
      }
    }
    
    if(description.length() == 0)
    {
      String appName = ThemeHelper.getAppName(this, this.themeId);
      description = this.getString(R.string.listening_to, appName);
    }
    
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, description);
    
    return(intent);
  }
  
  /**
   * Builds the title plus a parenthesised list of whichever of artist, album and year are
   * non-empty, joined by a comma and a space, then a space and the URI when it is shareable.
   * Example: title "T", artist "A", no album and year "Y" give "T (A, Y)". An item without a title
   * uses its URI alone, a null item gives an empty text, and each result is passed through the
   * listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    
    if(item != null)
    {
      description = item.getTitle();
      
      if(description != null && description.length() > 0)
      {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
      
        if(hasArtist || hasAlbum || hasYear)
        {
          description += " (";
        
          if(hasArtist)
          {
            description += artist;
          
            if(hasAlbum)
            {
              description += ", " + album;
            }
          
            if(hasYear)
            {
              description += ", " + year;
            }
          }
          else if(hasAlbum)
          {
            description += album;
          
            if(hasYear)
            {
              description += ", " + year;
            }
          }
          else if(hasYear)
          {
            description += year;
          }
        
          description += ")";
        }
        
        if(item.hasShareableUri())
        {
          if(description.length() > 0)
          {
            description += " ";
          }
          
          description += item.getUri();
        }
      }
      else
      {
        String filename = item.getUri();
        
        if(filename != null && filename.length() > 0)
        {
          description = item.getUri();
        }
        else
        {
          description = "";
        }
      }
    }
    
    description = this.getString(R.string.listening_to, description);
    
    return(description);
  }
  
  /**
   * Dispatches by view id. Play restarts the service on the playlist's current index, or 0 without
   * a playlist; prev and next go to the service only when it plays this playlist, and otherwise
   * just move this playlist's index and redraw the list; the shuffle and repeat boxes cycle the
   * modes with a status toast.
   */
  @Override
  public void onClick(View view)
  {
    if(view != null)
    {
      int viewId = view.getId();
      
      if(viewId == R.id.play)
      {
        if(audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.syncPlaylist();
          
          Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          start.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          start.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
          startService(start);
        }
      }
      else if(viewId == R.id.pause)
      {
        if(audioService != null)
        {
          // start service with "pause" command  
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if(viewId == R.id.stop)
      {
        if(audioService != null)
        {
         // start service with "stop" command  
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if(viewId == R.id.prev)
      {
        if(this.isPlaylistPlaying())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if(playlist != null)
        {
          playlist.previous();
                  
          BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                  
          if(baseAdapter != null)
          {
            baseAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(viewId == R.id.next)
      {
        if(this.isPlaylistPlaying())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if(playlist != null)
        {
          playlist.advance(AdvanceMode.MANUAL);
          
          BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
          
          if(baseAdapter != null)
          {
            baseAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(viewId == R.id.indicator_shuffle_box)
      {
        if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
        {
          this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      }
      else if(viewId == R.id.indicator_repeat_box)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode
        // rather than the playlist's.
        RepeatMode repeatMode = this.getRepeatMode();
        
        switch(repeatMode)
        {
          case OFF:
            
            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            
            break;
            
          case ONE_TRACK:
            
            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            
            break;
            
          case ALL_TRACKS:
           
            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            
            break;
         
          default:
            
            break;
        }
      }
    }
  }
  
  /**
   * Runs off the main thread over every playlist item and aligns the cache service's records with
   * playback. Complete items are unsaved unless caching is enabled and their file exists; with
   * auto-download, queued items are downloaded; rows marked playing or streaming that are not
   * current are stopped; and the current item gets the service's state. It returns whether
   * anything changed, so onPostExecute redraws the list only then, and each loop stops early once
   * the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio97394 activity;
    
    @Override
    protected final Object doInBackground(Object... params)
    {
      boolean needsRefresh = false;
      
      if((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {    
        boolean keepOfflineEpisodes = CacheSettings.isCacheEnabled();
        boolean autoDownloadQueued = CacheSettings.isAutoDownload();

        if(this.activity.audioService != null)
        {
          boolean listPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When another list is playing, each item is compared with AudioItem.empty(), so no row
          // counts as current.
          AudioItem currentItem = listPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int length = this.activity.playlist.size();

          for(int i = 0; ((i < length) && (!isCancelled())); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);

            if(item != null)
            {
              String path = item.getUri();
              boolean current = item.isSameAs(currentItem);
              
              if(this.activity.audioCacheService.hasItem(path))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);

                if(cacheItem.isComplete()) // item is cached
                {
                  boolean keepOfflineEpisode = keepOfflineEpisodes && this.activity.isEpisodeAvailableOffline(path);

                  if(!keepOfflineEpisode)
                  {
                    // don't save offline episodes

                    this.activity.audioCacheService.setSaved(path, false);
                    needsRefresh = true;
                  }
                }

                CacheState cacheState = cacheItem.getState();

                // cache state QUEUED == item is in download queue, waiting to be cached
                if(autoDownloadQueued && (cacheState == CacheState.QUEUED))
                {
                  if((item.isCacheable()) && (!item.getType().isLiveStream()))
                  {
                    this.activity.audioCacheService.downloadItem(item.getUri(), false, false);
                  }
                }
                else if((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                {
                  // A row still marked playing or streaming is stopped unless it is the current
                  // item of this playing list.
                  if(!listPlaying || !current)
                  {
                    this.activity.audioCacheService.setState(path, CacheState.STOPPED);
                    needsRefresh = true;
                  }
                }
              }

              // The current item's state is rewritten on each pass to match the service, so
              // needsRefresh is true whenever this list is playing or paused.
              if(listPlaying && current)
              {
                if(this.activity.audioService.isPlaying())
                {
                  if(this.activity.audioService.isStreaming())
                  {
                    this.activity.audioCacheService.setState(path, CacheState.STREAMING);
                    needsRefresh = true;
                  }
                  else
                  {
                    this.activity.audioCacheService.setState(path, CacheState.PLAYING);
                    needsRefresh = true;
                  }
                }
                else if(this.activity.audioService.isPaused() == true)
                {
                  this.activity.audioCacheService.setState(path, CacheState.PAUSED);
                  needsRefresh = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the saved flags are adjusted.
          int length = this.activity.playlist.size();

          for(int i = 0; ((i < length) && (!isCancelled())); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);

            if(item != null)
            {
              String path = item.getUri();

              if(this.activity.audioCacheService.hasItem(path))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);

                if(cacheItem.isComplete()) // item is cached
                {
                  boolean keepOfflineEpisode = keepOfflineEpisodes && this.activity.isEpisodeAvailableOffline(path);

                  if(!keepOfflineEpisode)
                  {
                    // don't save offline episodes

                    this.activity.audioCacheService.setSaved(path, false);
                    needsRefresh = true;
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        if(this.activity.playlist != null)
        {
          AudioCacheService audioCacheService = this.activity.audioCacheService;
        }
      }
      
      return(new Boolean(needsRefresh));
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean needsRefresh = (Boolean) result;
    
      // A cancelled task leaves the list alone even if it made changes.
      if(!isCancelled() && needsRefresh.booleanValue())
      {
        BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
        
        if(baseAdapter != null)
        {
          baseAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }

  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Radio97394 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Radio97394 receiverActivity = this.activity;
    }
  }
  
  /**
   * Ignores every broadcast unless the service is playing this playlist, so playback of another
   * list never changes these controls; after each state change the list is redrawn so rows can
   * show the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      if(isPlaylistPlaying())
      {
        if("com.selrinex.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.selrinex.extra.STATE");
          intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
          
          // The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
          PlaybackState playbackState = PlaybackState.valueOf(state);
          
          switch(playbackState)
          {
            // Playing: full sync of the controls, pause button shown, and any blink stopped with
            // the time left visible.
            case Playing:
            {
              Radio97394.this.updatePlaybackUi();   
              Radio97394.this.updatePlayPauseButtons(true);
              
              if(Radio97394.this.blinkTimer != null)
              {
                if(Radio97394.this.currentTimeView != null)
                {
                  Radio97394.this.blinkTimer.stop();
                  Radio97394.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }
             
              break;
            }
            
            // Preparing: title taken from the service, pause button shown, blink stopped, and seek
            // bar and time reset to zero.
            case Preparing:
              
              if(audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());            
              }
              
              Radio97394.this.updatePlayPauseButtons(true);
              
              if(Radio97394.this.blinkTimer != null && Radio97394.this.currentTimeView != null)
              {
                Radio97394.this.blinkTimer.stop();
                Radio97394.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              
              if(Radio97394.this.seekBar != null)
              {
                Radio97394.this.seekBar.setProgress(0);
              }
              
              setCurrentTime("0:00");
              break;
                          
            // Paused: the play button returns and the time starts blinking.
            case Paused:
            {
              Radio97394.this.updatePlayPauseButtons(false);
            
              if(Radio97394.this.blinkTimer != null)
              {
                Radio97394.this.blinkTimer.start();
              }
             
              break;
            }

            // Stopped: seek bar and time reset, play button shown, blink stopped, and the title
            // cleared unless it already shows the no-track text.
            case Stopped:
              
              if(Radio97394.this.seekBar == null)
              {
                Radio97394.this.seekBar = (SeekBar) Radio97394.this.findViewById(R.id.seekbar);
              }
              
              if(Radio97394.this.seekBar != null)
              {
                Radio97394.this.seekBar.setProgress(0);
              }
              
              setCurrentTime("0:00");
              Radio97394.this.updatePlayPauseButtons(false);
              
              if(Radio97394.this.blinkTimer != null && Radio97394.this.currentTimeView != null)
              {
                Radio97394.this.blinkTimer.stop();
                Radio97394.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              
              if(Radio97394.this.statusText != null && !Radio97394.this.statusText.equals(Radio97394.this.getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
             
              break;
            
            default:
              break;
          }
          
          BaseAdapter baseAdapter = (BaseAdapter) Radio97394.this.getListAdapter();
          
          if(baseAdapter != null)
          {
            baseAdapter.notifyDataSetChanged();
          }
        }
        else if("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
        {
          // The seek bar is looked up again because onStop clears it; the time text is updated
          // even without one.
          int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
          
          if(Radio97394.this.seekBar == null)
          {
            Radio97394.this.seekBar = (SeekBar) Radio97394.this.findViewById(R.id.seekbar);
          }
          if(Radio97394.this.seekBar != null)
          {
            Radio97394.this.seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            setCurrentTime(TimeFormatter.format(seekPosition)); 
          }
        }
        else if("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
          
          // Empty text becomes the no-track string; while the service is stopped, any other text
          // is blanked unless the title already shows no-track.
          if((nowPlayingText == null) || (nowPlayingText.length() == 0))
          {
            nowPlayingText = Radio97394.this.getString(R.string.no_track);
          }
          else if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(Radio97394.this.getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
          
          setTrackTitle(nowPlayingText);
        }
        else if("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
        {
          // track changes need no update here
        }
        else if("com.selrinex.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
          
          if(errorMessage != null)
          {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Puts an indeterminate spinner on the refresh item, or, before the menu exists, records the
   * request in progressPending for onCreateOptionsMenu to apply.
   */
  private void showRefreshProgress()
  {
    // refreshMenuItem is null when not in options menu
    if(this.refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }
  
  private void hideRefreshProgress()
  {  
    if(this.refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    
    progressPending = false;
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      if("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // ringtone was set
      }
      else if("com.selrinex.SetRingtoneService.ERROR".equals(action))
      {
        // an error occurred - ringtone not set
      }
    }
  }
  
  /**
   * Turns manager results into UI. LOADED and EXPANDED replace the playlist with the manager's,
   * carry over repeat from the preferences and shuffle from the old playlist, align the service
   * and rebuild the list; NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING
   * drops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service is resynced only when it has no
        // playlist or holds the same playlist as the old list.
        boolean syncService = Radio97394.this.audioService != null && (Radio97394.this.audioService.getPlaylist() == null || Radio97394.this.audioService.getPlaylist().isSamePlaylist(Radio97394.this.playlist));

        RepeatMode repeatMode = Radio97394.this.getRepeatMode();
        ShuffleMode shuffleMode = Radio97394.this.getShuffleMode();
        
        Playlist loadedPlaylist = Radio97394_PlaylistManager.getLoadedPlaylist();
        
        if(loadedPlaylist != null)
        {
          Radio97394.this.playlist = loadedPlaylist;

          Radio97394.this.playlist.setRepeatMode(repeatMode);
          Radio97394.this.playlist.setShuffleMode(shuffleMode);
          
          Radio97394.this.updateServicePlaylist(Radio97394.this.playlist);
          
          Radio97394.this.setupList(Radio97394.this.getListView());
          
          // Saving right after a load writes the list with the modes just applied.
          Radio97394.this.requestPlaylistSave();
          
          if(syncService)
          {
            Radio97394.this.audioService.setPlaylist(Radio97394.this.playlist);
            Radio97394.this.audioService.syncPlaylist();
          }
            
          Radio97394.this.updatePlaybackUi();   
      
          // A paused session of this list starts the blink again, since updatePlaybackUi does not
          // touch it.
          if(Radio97394.this.blinkTimer != null)
          {
            if(Radio97394.this.audioService != null)
            {
              if(Radio97394.this.isPlaylistPlaying())
              {
                if(Radio97394.this.audioService.getState() == PlaybackState.Paused)
                {
                  Radio97394.this.blinkTimer.start();
                }
              }
            }
          }
        }
      }
      else if("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {  
        // A NOT_LOADED answer falls back to expanding from the resource arrays, which also shows
        // the spinner.
        expandPlaylist();
      }
      else if("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean syncService = Radio97394.this.audioService != null && (Radio97394.this.audioService.getPlaylist() == null || Radio97394.this.audioService.getPlaylist().isSamePlaylist(Radio97394.this.playlist));
        
        RepeatMode repeatMode = Radio97394.this.getRepeatMode();
        ShuffleMode playlistMode = Radio97394.this.getShuffleMode();
        
        Playlist expandedList = Radio97394_PlaylistManager.getLoadedPlaylist();
        
        if(expandedList != null)
        {
          // Unlike LOADED, no save is requested here, since the EXPAND request already set
          // SAVE_AFTER_EXPANDING; the spinner is dropped whether or not a list arrived.
          Radio97394.this.playlist = expandedList;
          
          Radio97394.this.playlist.setRepeatMode(repeatMode);
          Radio97394.this.playlist.setShuffleMode(playlistMode);
          
          Radio97394.this.updateServicePlaylist(Radio97394.this.playlist);
          
          Radio97394.this.setupList(Radio97394.this.getListView());
            
          if(syncService)
          {
            Radio97394.this.audioService.setPlaylist(Radio97394.this.playlist);
            Radio97394.this.audioService.syncPlaylist();
          }
        }
        
        Radio97394.this.hideRefreshProgress();
      }
      else if("com.selrinex.Radio97394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // playlist was saved
      }
      else if("com.selrinex.Radio97394.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // an error occurred - reset ui
        
        String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
        // UI and other statuses are ignored.
        if(status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
       
          switch(playlistStatus)
          {
            case ERROR_EXPANDING:
              
              Radio97394.this.hideRefreshProgress();
              
              break;
            
            default:
              
              break;
          }
        }
      }
    }
  }
  
  /**
   * On connect it keeps the service, syncs the controls and starts the blink for a paused session
   * of this list. It then adopts the service's playlist when it matches this one, so both share
   * one object, or gives the service this playlist when the service has none or an empty one; a
   * non-matching, non-empty playlist stays in the service. The first-start auto-play check of
   * setupList is repeated here, since either may run first.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {     
      audioService = (AudioService) ((ServiceBinder) service).getService();
      Radio97394.this.serviceBound = true;
      
      Radio97394.this.updatePlaybackUi();
     
      if(audioService != null && isPlaylistPlaying())
      {
        if(audioService.getState() == PlaybackState.Paused)
        {
          if(Radio97394.this.blinkTimer != null)
          {
            Radio97394.this.blinkTimer.start();
          }
        }
      }
      
      if(Radio97394.this.playlist != null)
      {
        if(audioService != null)
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();

          if(audioServicePlaylist != null && audioServicePlaylist.size() != 0)
          {
            if(Radio97394.this.playlist.matches(audioServicePlaylist))
            {  
              Radio97394.this.playlist = audioServicePlaylist;
       
              audioService.syncPlaylist();
              audioService.setAutoPlay(false);
            
              PlaylistAdapter listAdapter = (PlaylistAdapter) Radio97394.this.getListAdapter();
            
              if(listAdapter != null)
              {
                listAdapter.setPlaylist(audioServicePlaylist);
              }
            }
          }
          else
          {
            audioService.setPlaylist(Radio97394.this.playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
          }
          
          if(Radio97394.this.firstStart == true)
          {
            boolean listPlaying = Radio97394.this.playlist.isSamePlaylist(audioService.getPlaylist());

            if(audioService.isStopped() || ((audioService.isPaused()) && (!listPlaying)))
            {
              playTrack(0);
            }

            firstStart = false;
          }
        }
      }
    }
 
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio97394.this.serviceBound = false;
    }
  };
  
  /**
   * Keeps the cache service and asks it for the item named after this screen's cache file; on
   * disconnect the flag and playlistListener are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
      Radio97394.this.cacheBound = true;
      audioCacheService.requestItem("Radio97394_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio97394.this.cacheBound = false;
      Radio97394.this.playlistListener = null;
    }
  };
    
  /**
   * Each tick shows the time view if blinkVisible is true, hides it otherwise, and flips the flag,
   * so the time alternates between shown and hidden on successive ticks.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run()
    {
      if(Radio97394.this.currentTimeView != null)
      {
        if(Radio97394.this.blinkVisible == true)
        {
          Radio97394.this.currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          Radio97394.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        
        Radio97394.this.blinkVisible = !Radio97394.this.blinkVisible;
      }
    }
  });
  
  /**
   * Reads the service position and writes it to the seek bar and the time text, showing 0:00 for a
   * position of -1; while the service plays it posts itself again 1000 ms later, on the seek bar
   * or, without one, on the time view, so one chain of updates keeps running until playback stops.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run()
    {
      if(audioService != null)
      {
        int seekPosition = 0;
        
        if(seekBar != null)
        {
          seekPosition = audioService.getPosition();
          
          if(seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          
          if(audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekPosition = audioService.getPosition();
          
          if(seekPosition != -1)
          {
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            setCurrentTime("0:00");
          }
          
          if(audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
    
  };
  
  /**
   * True only for a non-empty path whose file at the cache service's path for it exists on disk.
   */
  private boolean isEpisodeAvailableOffline(String path)
  {
    return((audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists());
  }
  
  /**
   * When the service's playlist is not equal to this list, the new playlist is used only if it is
   * the same playlist; the service's current track is then found in it by the service's index, or
   * by item and then by URI when that index is -1 or points elsewhere, and made current when
   * valid. Example: service index 4 whose item is the current item selects index 4 in the new
   * list. The service's state is copied over, and the new playlist is set and synced in the
   * service; a service without a playlist simply receives it.
   */
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if(audioService != null && newPlaylist != null)
    {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      
      if(audioServicePlaylist != null)
      {
        Playlist.resetSeed();
        
        if(!audioServicePlaylist.isEqualTo(this.playlist))
        {
          if(!audioServicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          
          // keep the track the service is playing selected in the new list
          int listIndex = audioServicePlaylist.getCurrentIndex();
          
          if(listIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(listIndex), audioService.getCurrentItem()))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            
            if(currentTrack != null)
            {
              listIndex = newPlaylist.indexOf(currentTrack);
              
              if(listIndex == -1)
              {
                listIndex = newPlaylist.indexOfUri(currentTrack.getUri());
              }
            }
            else
            {
              listIndex = -1;
            }
          }
          
          if(newPlaylist.isValidIndex(listIndex))
          {
            newPlaylist.setCurrentIndex(listIndex);
          }
        }
        
        newPlaylist.setPlaybackState(audioService.getState());
      }
      
      audioService.setPlaylist(newPlaylist);
      audioService.syncPlaylist();
    }
  }
  
  /**
   * Acts only while the service plays this playlist. An active service sets the title when the
   * title view is not cached, shows the position or 0:00, and while playing restarts the
   * one-second progress chain, removing pending callbacks first so only one chain runs. The
   * play/pause buttons follow isPlaying in every case.
   */
  private void updatePlaybackUi()
  {
    if(audioService != null && isPlaylistPlaying())
    {
      if(audioService.isActive()) // check if service is active
      {
        if(trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int seekPosition = audioService.getPosition();
        
        if(seekPosition != -1)
        {
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
        else
        {
          setCurrentTime("0:00");
        }
        
        if(audioService.isPlaying()) // check if player is playing
        {
          if(this.currentTimeView != null)
          {
            this.currentTimeView.removeCallbacks(progressUpdater);
            this.currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      
      this.updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Asks the manager to load the JSON file, passing the maximum age in milliseconds; 0 is passed
   * while track info is being restored, and PlaylistManagerReceiver handles the LOADED and
   * NOT_LOADED answers.
   */
  private void requestPlaylistLoad(long maxAgeMilliSecs)
  {
    Intent intent = new Intent("com.selrinex.Radio97394.PlaylistManager.action.LOAD", null, this, Radio97394_PlaylistManager.class);
    intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97394" + "_playlist.json");
    intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    this.startService(intent);
  }
  
  /**
   * The playlist is placed in the manager's static slot before the SAVE intent is sent.
   */
  private void requestPlaylistSave()
  {
    Intent intent = new Intent("com.selrinex.Radio97394.PlaylistManager.action.SAVE", null, this, Radio97394_PlaylistManager.class);
    intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97394" + "_playlist.json");
    Radio97394_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(intent);
  }
  
  /**
   * Pause is shown and play hidden only when visible is true and this playlist is playing; in
   * every other case play is shown and pause hidden. The buttons are looked up lazily, and a
   * layout without them is ignored.
   */
  private void updatePlayPauseButtons(boolean visible)
  {
    boolean updateVisible = visible == true && this.isPlaylistPlaying();
    
    if(this.playButton == null)
    {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    
    if(this.playButton != null)
    {
      if(updateVisible == true)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if(this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    
    if(this.pauseButton != null)
    {
      if(updateVisible == true)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void showStatusToast(String text)
  {
    // Null or empty text shows nothing and keeps the current toast.
    if(text != null && text.length() > 0)
    {
      if(statusToast == null)
      {
        this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if(statusToast != null)
      {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }
  
  /**
   * The view is looked up on first use and cached; onStop leaves this one in place, unlike the
   * title view and the seek bar.
   */
  private void setCurrentTime(String currentTime)
  {
    if(this.currentTimeView == null)
    {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    
    if(currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }
  
  /**
   * statusText is updated even when no title view exists, so saved state and the stop logic still
   * see the latest text; onStop drops the cached view so it is found again after a restart.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    
    if(this.trackTitleView == null)
    {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    
    if(this.trackTitleView != null)
    {
      this.trackTitleView.setText(title);
    }
  }
}
