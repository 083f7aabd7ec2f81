/*
 * Shows a list of audio tracks and drives their playback by binding to AudioService and sending it
 * play, pause, stop, next and previous intents. onCreate inflates the control bar. It then either
 * builds the playlist straight from resource arrays or, when Playlist.isExpandable says so, asks
 * Radio97405_PlaylistManager to load or expand a saved JSON copy, whose results arrive in
 * PlaylistManagerReceiver. onStart binds the player service and registers three receivers that
 * onStop unbinds and unregisters again, so the two methods must stay paired. The playlist field is
 * swapped for the manager's or the service's copy as those broadcasts and the service connection
 * arrive, and autoPlayPending lets a fresh launch start track 0 once a playlist and the service
 * are both present. Track details are fetched by async tasks started when dialog 3 is prepared and
 * are shown in dialog 2.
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

import java.io.File;
import java.io.IOException;

/**
 * Lists the station's tracks and controls their playback.
 */
public class Radio97405 extends SherlockListActivity
  implements View.OnClickListener
{
  private static boolean isFirstRun = true;

  /**
   * The current theme ID.
   */
  int themeId = -1;

  /**
   * The resource used to resolve the current theme's colors.
   */
  private static ThemeHelper.ThemeResolver themer = new ThemeHelper.ThemeResolver();

  /**
   * The what type of data source we're playing from.
   */
  private PlayerType sourceType = PlayerType.STREAM;

  /**
   * Toast for messages that need to be seen.
   */
  private Toast toast = null;

  /**
   * Created and registered in onStart, then unregistered and set back to null in onStop. The null
   * check in onStart keeps a second start from registering another receiver.
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * True when the track resource arrays must be expanded by the playlist manager. It decides
   * whether the playlist is loaded, saved and refreshed through Radio97405_PlaylistManager or
   * built directly in onCreate. It survives recreation under KEY_PLAYLIST_IS_EXPANDABLE, but
   * onCreate recomputes it whenever the manager is idle.
   */
  private boolean playlistExpandable;

  /**
   * Set only on a fresh launch, when there is no saved bundle. It is cleared as soon as
   * updateListView or onServiceConnected has had both a playlist and a bound service to decide on
   * track 0, so auto-play is tried at most once per launch.
   */
  private boolean autoPlayPending;

  /**
   * Set to true in onRetainNonConfigurationInstance and back to false in every onPause.
   */
  private boolean retainingConfig;

  /**
   * List scroll state, either captured in onSaveInstanceState or read back in
   * onRestoreInstanceState. onResume applies it once and then drops it, so later resumes keep the
   * user's own scrolling.
   */
  private Parcelable listState;

  /**
   * The refresh action from the options menu. It is null before the menu is created or when
   * refresh is not offered, and showRefreshProgress swaps its action view for a spinner.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu honours it
   * once the item is found, and it is saved across recreation so a rotation during an expansion
   * still shows progress.
   */
  private boolean startProgressWhenReady;

  /**
   * Used to NOT add the menu for refresh, and NOT start the refresh progress
   * bar until after the menu has been created.
   */
  private boolean needRefreshAction;

  /*
   * Tells us whether we've bound onto the service.
   */
  private boolean serviceBound = false;

  /**
   * True from a bindService call until onStop clears it together with serviceBound. onStart checks
   * both flags, so a bind still pending is not issued twice.
   */
  private boolean serviceBinding = false;

  /**
   * The audio playback service.
   */
  private AudioService audioService;

  /**
   * Set by cacheConnection. While it is null, the download and delete context actions start
   * AudioCacheService with an intent instead of calling it directly, and the cancel and reset
   * actions do nothing.
   */
  private AudioCacheService cacheService;

  /**
   * Cancelled with interruption and cleared in onStop. Its background loop checks isCancelled
   * before each playlist item.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoadTask cacheTask;

  /**
   * Receives broadcasts from the audio service.
   */
  private AudioServiceReceiver audioReceiver;

  /**
   * The ringtone set/clear receiver.
   */
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Used to tell if the cache service is bound.
   */
  private boolean cacheBound;

  /**
   * Context-menu switches. Each one gates both adding its entry in onCreateContextMenu and acting
   * on it in onContextItemSelected, so turning one off also disables a menu that was already
   * built. Only share starts enabled.
   */
  private boolean ringtoneMenuEnabled = false;

  private boolean notificationMenuEnabled = false;

  private boolean alarmMenuEnabled = false;

  private boolean shareMenuEnabled = true;

  /**
   * Whether the Share Action Provider is used in the options menu.
   */
  private boolean shareProviderEnabled = false;

  /**
   * The playlist being played.
   */
  private Playlist playlist;

  /**
   * Found lazily when a Stopped state or a position broadcast arrives, and set to null in onStop.
   * progressUpdater reposts itself on this view while it exists and on currentTimeView otherwise.
   */
  private SeekBar seekBar;

  /**
   * The textview that shows the current time.
   */
  private TextView currentTimeView;

  /**
   * TextView that shows track title.
   */
  private TextView trackTitleView;

  /**
   * Shared preference key for this activity's saved playlist index.
   */
  private static final String KEY_CURRENT_INDEX = "currentTrack";

  /**
   * The album art view.
   */
  private ImageView albumArtView;

  /**
   * Playback controls.
   */
  private ImageButton playButton;
  /**
   * Found lazily here and in updatePlayButtons. Play and pause are shown one at a time, depending
   * on whether this playlist is playing.
   */
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Offset added to list positions to get playlist indexes.
   */
  private int playlistOffset;

  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset while the dialog is showing.
   */
  private View trackInfoView;
  /**
   * The track-info strings below hold the text of the last fetched details. The listener that
   * finishes dialog 3 writes them, onPrepareDialog reads them for dialog 2, and they go into the
   * bundle so the dialog can be redrawn after recreation.
   */
  private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  String trackInfoTitle;
  private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  String trackInfoAlbum;
  private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  String trackInfoArtist;
  private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  String trackInfoYear;
  private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  String trackInfoShoutcast;
  private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  String trackInfoDescription;
  private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * True while dialog 2 should be visible. The info listeners set it, and the dialog's OK and
   * cancel handlers clear it. onCreate also uses it to choose the age limit when loading the saved
   * playlist.
   */
  boolean showingTrackInfo;
  /**
   * Key for trackInfoItem. It is written only while a fetch is pending, so a restored activity can
   * tell that a lookup was under way.
   */
  private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  /**
   * The item whose details are being fetched. It is set before showDialog(3) and cleared by
   * whichever listener, error path or cancel handler finishes that fetch.
   */
  AudioItem trackInfoItem;
  private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * Vertical scroll of dialog 2's ScrollView. It is captured on save and reapplied by a posted
   * scrollTo after the description is filled, and each new fetch resets it to 0.
   */
  int trackInfoScrollY;
  private final static String KEY_STATUS_TEXT = "StatusText";
  /**
   * State field used in onSaveInstanceState() and onRestoreInstanceState().
   */
  private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

  /**
   * State field used in onSaveInstanceState() and onRestoreInstanceState().
   */
  private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

  /**
   * State field used in onSaveInstanceState() and onRestoreInstanceState().
   */
  private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Use an async task to get the metadata from the stream.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The status text shown in the track title field.
   */
  private String statusText;

  /**
   * Inflates the control bar into the ViewStub, wires the buttons and applies the theme. It then
   * restores the saved track-info and menu flags and picks how the playlist is obtained: built
   * directly from resource arrays, requested from Radio97405_PlaylistManager, or left to a manager
   * job that is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // Inflate and configure the playback controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    if (stub != null)
    {
      // The stub is replaced by the radio control layout. The inflated root gets no fixed ID, and
      // its controls are found through their own IDs below.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);

      View view = stub.inflate();

      // If inflation returned nothing, the stub is hidden so it takes no space in the layout.
      if (view == null)
      {
        stub.setVisibility(View.GONE);
      }
      else
      {
        TextView titleView = (TextView)view.findViewById(R.id.track_title);

        if (titleView != null)
        {
          // ColorParser may reject the string with IllegalArgumentException. In that case the
          // title keeps the color from its layout.
          try
          {
            titleView.setTextColor(ColorParser.parse("#bebebe"));
          }
          catch (IllegalArgumentException e)
          {
            // In case the theme has garbage
          }
        }
      }
    }

    // Hook the play button.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    // Hook the pause button.
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    // Hook the stop button.
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }

    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // Grab the current theme ID if it's not set already.
    if (themeId == -1)
    {
      themeId = ThemeHelper.getThemeId(this);
    }

    ActionBar ab = getSupportActionBar();

    if (ab != null)
    {
      // The action bar is first set up with the colors resolved for the "list" key, and then the
      // stored theme ID is applied over them.
      ThemeHelper.setupActionBar(ab, false, themer.resolve(this, "list"));
      ThemeHelper.applyTheme(this, ab, themeId);
    }

    ListView listView = getListView();

    // Registering the list is what makes a long press on a row call onCreateContextMenu.
    registerForContextMenu(listView);

    // Becomes true when a track-info fetch or dialog was active before recreation. In that case
    // the saved playlist is loaded with an age of 0 instead of the one-day limit.
    boolean haveMetadata = false;

    // If we're restoring instance state...
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

      // A saved pending item on its own is enough, because it means a fetch was running when the
      // activity went away.
      if (trackInfoItem != null || showingTrackInfo)
      {
        haveMetadata = true;
      }

      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

      // Restore the status text.
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

      if (statusText != null)
      {
        // setTitleText also writes the text back into statusText, so it is saved again on the next
        // rotation.
        setTitleText(statusText);
      }

      // The refresh flags are restored so the refresh action and its spinner come back when
      // onCreateOptionsMenu runs again. playlistExpandable may be overwritten below if the manager
      // is idle.
      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }

    // Only a fresh launch asks for auto-play. Recreation after a rotation leaves current playback
    // alone.
    autoPlayPending = savedInstanceState == null;

    // When the manager is idle, this instance decides how to get the playlist. When it is busy,
    // its running load, save or expansion delivers the playlist later through
    // PlaylistManagerReceiver.
    if (!Radio97405_PlaylistManager.isBusy(this))
    {
      // Decide if the playlist should be refreshed, and set the playlist.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio97405_track_types, R.array.Radio97405_track_files);

      // An expandable list offers the refresh action and requests the saved JSON playlist. The age
      // passed is 86,400,000 ms (24 hours) normally and 0 when track info was active. The reply
      // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Load the saved playlist, accepting any age while track info is shown.
        loadPlaylist(!showingTrackInfo && !haveMetadata ? 86400000L : 0L);
      }
      else
      {
        // Otherwise the list is built synchronously from the four resource arrays, taking shuffle
        // from preferences and always starting with repeat OFF.
        playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio97405/radio_playlist_464585_378700_97405").setResources(this, R.array.Radio97405_track_files, R.array.Radio97405_track_titles, R.array.Radio97405_track_descriptions, R.array.Radio97405_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
        // On a first launch the service is usually not bound yet, because binding happens in
        // onStart, so auto-play is left to onServiceConnected.
        updateListView(listView);
      }
    }
    else
    {
      // With no bundle the flags are computed now. After recreation the restored values are kept
      // while the manager finishes.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio97405_track_types, R.array.Radio97405_track_files);

        needRefreshAction = playlistExpandable;
      }

      // If the running job is an expansion, the spinner is requested now and appears once the menu
      // exists.
      if (Radio97405_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    // Hook up volume controls to control stream volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
    LifecycleHelper.onCreate(this, layout);
    ActivityHelper.init(this);

    // Get the current display rotation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      // Stored in displayRotation, which otherwise stays -1.
      displayRotation = display.getRotation();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    LifecycleHelper.onStart(this);

    // Make sure we have the latest theme.
    ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

    // The play mode is read from PodcastPreferences again on every start.
    sourceType = PodcastPreferences.getPlayMode(this);

    // Binding is requested at most once between a start and the matching stop. onServiceConnected
    // sets audioService and refreshes the controls.
    if (!serviceBound && !serviceBinding)
    {
      // Bind to LocalService.
      serviceBinding = true;
      final Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
      // The same player type value, 3, is also sent with play intents from onClick.
      intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

      // BIND_AUTO_CREATE creates the service if it is not running. The result arrives later
      // through playerConnection, not in this call.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      // Only these five playback broadcasts reach AudioServiceReceiver, and it ignores them unless
      // this activity's playlist is the one being played.
      IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
      filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
      filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
      filter.addAction("com.selrinex.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null)
      {
        registerReceiver(audioReceiver, filter);
      }
    }

    // Listen for ringtone handler messages.
    if (ringtoneReceiver == null)
    {
      // Results of SetRingtoneService, which setAsRingtoneOrSound starts.
      IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selrinex.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Listen for playlist manager messages.
    if (playlistReceiver == null)
    {
      // These manager broadcasts deliver loaded or expanded playlists, save notices and errors to
      // PlaylistManagerReceiver.
      IntentFilter filter = new IntentFilter("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selrinex.Radio97405.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls at once. Before the service is bound this does nothing, and
    // onServiceConnected repeats it.
    updatePlaybackUi();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    // When an expandable screen comes back from the background, it syncs with the manager's last
    // result. A finished expansion starts a new expansion, and a saved playlist is reloaded with
    // the 24-hour limit. Any other status leaves the list as it is.
    if (playlistExpandable)
    {
      LifecycleHelper.onRestart();

      PlaylistStatus status = Radio97405_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }

    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // The saved scroll state is applied once and then dropped, so later resumes keep wherever the
    // user scrolled.
    if (listState != null)
    {
      getListView().onRestoreInstanceState(listState);

      listState = null;
    }

    LifecycleHelper.onResume(this);
  }

  /**
   * {@inheritDoc}
   */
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

    // The list position and current track are written on every pause, so updateListView can
    // restore the scroll the next time the list is built.
    savePlaybackState();

    retainingConfig = false;

  }

  @Override
  protected void onUserLeaveHint()
  {
    if (audioService != null)
    {
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved on stop only when the manager is neither saving nor
    // expanding it already.
    if (playlistExpandable)
    {
      if (!Radio97405_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    // The cache sync task is cancelled so it does not run against a stopped activity.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding clears both flags, so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(playerConnection);

      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);

      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);

      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);

      playlistReceiver = null;
    }

    // updatePlaybackUi starts the time updates again on the next start.
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // These views are looked up again lazily. A null trackTitleView also lets the next
    // updatePlaybackUi rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;

    // The blink restarts from onServiceConnected when the service is bound again while paused.
    if (blinkTimer != null)
    {
      blinkTimer.stop();

      if (currentTimeView != null)
      {
        // The time view is made visible again so it does not stay hidden in the middle of a blink.
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    // This also clears any deferred spinner request, so a restart does not show a stale spinner.
    hideRefreshProgress();

    LifecycleHelper.onStop(this);
  }

  @Override
  protected void onDestroy()
  {
    LifecycleHelper.onDestroy(this);

    super.onDestroy();

    if (audioService != null)
    {
    }

    // A pending track-info task is cancelled with interruption and its reference dropped.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    if (albumArtView != null)
    {
      // The drawables are detached from the art view before the reference is dropped.
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);

      albumArtView = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Signal that we are retaining configuration.
    retainingConfig = true;

    return super.onRetainNonConfigurationInstance();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Save the list state.
    listState = getListView().onSaveInstanceState();
    // listState goes into the bundle for onRestoreInstanceState and also stays in the field. If
    // this instance resumes without being recreated, onResume applies it directly.
    outState.putParcelable("listState", listState);

    // If we have an item we're getting metadata for, then we want to save it too.
    if (trackInfoItem != null)
    {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
    }

    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the dialog's ScrollView only while the dialog is showing.
    // Otherwise no offset key is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    // All detail strings are saved even when null, and getString returns null for them on restore.
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);

    // Only the list state is read here, because onCreate already restored everything else.
    // onResume applies it.
    listState = savedState.getParcelable("listState");
  }

  /**
   * Queue the expander service.
   */
  private void expandPlaylist()
  {
    Intent serviceIntent = new Intent("com.selrinex.Radio97405.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97405_PlaylistManager.class);

    // Create a default playlist to start.
    Playlist temp = new Playlist.PlaylistBuilder(this).setFolder("Radio97405/radio_playlist_464585_378700_97405").setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();

    // If a builder result exists, it is handed to the manager as the playlist to fill. The intent
    // names the four resource arrays and the JSON file, and asks for a save after expanding.
    if (temp != null)
    {
      // The playlist passes through the manager's static slot because the intent carries only
      // resource IDs and a file name.
      Radio97405_PlaylistManager.setCurrentPlaylist(temp);

      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97405_track_files);
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97405_track_titles);
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97405_track_descriptions);
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97405_track_types);
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97405_playlist.json");
      serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);

      // The spinner appears now or, if the menu does not exist yet, once it does.
      // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
      showRefreshProgress();
    }
    else
    {
      // If no playlist could be built, the user is told and the list is redrawn with whatever
      // playlist is current.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

      updateListView(getListView());
    }
  }

  /**
   * Updates the ListView with the playlist data.
   *
   * @param listView
   *          The ListView to update.
   */
  private void updateListView(ListView listView)
  {
    if (listView == null)
    {
      return;
    }

    // The adapter is created once and afterwards only given the new playlist, so the ListView
    // keeps one adapter across reloads.
    if (getListAdapter() == null)
    {
      setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97405));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Restores the scroll written by savePlaybackState, defaulting to row 0 with top 0 when
    // nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      final int listIndex = prefs.getInt("listIndex", 0);
      final int listTop = prefs.getInt("listTop", 0);
      getListView().setSelectionFromTop(listIndex, listTop);
    }

    // Start the first track if a first-launch play is still pending.
    if (autoPlayPending && playlist != null && audioService != null)
    {
      // True when the service already holds this same playlist.
      boolean needToCheckStatus = playlist.isSamePlaylist(audioService.getPlaylist());

      // Track 0 starts when the service is stopped, or when it is paused on a different playlist.
      // A service paused on this playlist is left to resume. For example, a paused service holding
      // this list plays nothing here, yet the pending flag is still cleared.
      if (audioService.isStopped() || (audioService.isPaused() && !needToCheckStatus))
      {
        playTrack(0);
      }

      autoPlayPending = false;
    }
  }

  /**
   * Plays the item at the index specified.
   *
   * @param position
   *          The position of the item to play.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      // The playlist's current index moves first, and the same position is then sent to the
      // service as TRACK_INDEX.
      playlist.setCurrentIndex(position);
    }

    // The same position is used as the adapter position and as the playlist index.
    AudioItem item = (AudioItem)getListAdapter().getItem(position);

    // A position with no item plays nothing.
    if (item == null)
    {
      return;
    }

    // Without a bound service, the call only moves the playlist's current index.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);

      audioService.syncPlaylist();

      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing trackTitleView makes the next updatePlaybackUi write the new track's title.
      trackTitleView = null;

      // If the connection was dropped, the play intent is also used to bind again. Otherwise the
      // controls are refreshed at once.
      if (!serviceBound)
      {
        // Bind to LocalService.
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onListItemClick(ListView listView, View view, int position, long itemId)
  {
    // With playlistOffset at 0, tapping row 3 plays playlist index 3. Negative results are
    // ignored.
    final int newPosition = playlistOffset + position;

    if (newPosition >= 0)
    {
      playTrack(newPosition);
    }

    super.onListItemClick(listView, view, position, itemId);
  }

  /**
   * Sets the current repeat mode.
   *
   * @param mode
   *          The new repeat mode.
   * @param message
   *          An optional message to show the user for feedback.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The mode is applied to the service, the local playlist and the shared
    // com.selrinex.AudioActivity preferences, where getRepeatMode reads it back.
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.setRepeatMode(mode);
    }

    final SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so the new mode is stored before the toast appears.
        editor.commit();
      }
    }

    // Menu selections pass null and get no toast. The repeat indicator in onClick passes a
    // message.
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Sets the current shuffle mode.
   *
   * @param mode
   *          The new shuffle mode.
   * @param message
   *          An optional message to show the user for feedback.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Shuffle is set on the local playlist and on the service's playlist object, which can be a
    // different instance.
    if (playlist != null)
    {
      playlist.setShuffleMode(mode);
    }

    Playlist temp = null;

    if (audioService != null)
    {
      temp = audioService.getPlaylist();
    }

    if (temp != null)
    {
      temp.setShuffleMode(mode);
    }

    final SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        // PLAYLIST_MODE is the key that getPlaylistMode reads first.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Gets the shuffle mode to use.
   *
   * @return The shuffle mode.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    // Order of precedence: the saved preference, then the local playlist, then the service, and
    // finally SEQUENTIAL.
    Playlist.ShuffleMode mode = null;

    final String savedShuffle = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);

    if (savedShuffle != null)
    {
      try
      {
        // A stored name that is not a ShuffleMode throws IllegalArgumentException and falls
        // through to the fallbacks. A stored "SHUFFLE" is returned directly.
        mode = Playlist.ShuffleMode.valueOf(savedShuffle);
      }
      catch (IllegalArgumentException e)
      {
        mode = null;
      }
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.getShuffleMode();
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        // Default to sequential if no service and no playlist.
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  // The repeat mode that setRepeatMode saved, OFF when none is.
  private Playlist.RepeatMode getRepeatMode()
  {
    // A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException to the
    // caller. onClick catches it and uses OFF.
    return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  // Saves the list position and playlist state.
  private void savePlaybackState()
  {
    // The first visible row and its pixel top are stored so that setSelectionFromTop can return to
    // the same offset. For example, row 5 scrolled 12 pixels up is saved as index 5 and top -12.
    int index = getListView().getFirstVisiblePosition();

    View v = getListView().getChildAt(0);

    // A list with no child views stores a top of 0.
    int top = v == null ? 0 : v.getTop();

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);

        // Player state and current index are saved only when a playlist exists. KEY_CURRENT_INDEX
        // lives in this activity's own preferences.
        if (playlist != null)
        {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt(KEY_CURRENT_INDEX, playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  // Creates the playlist menu.
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Two menus are merged: first this screen's menu with its optional share provider, then the
    // default menu. Refresh is kept only when needRefreshAction is set.
    MenuInflater inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Set the share intent if the provider is enabled.
    if (shareProviderEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
        if (shareProvider != null)
        {
          // Set the share history file and the share intent.
          shareProvider.setShareHistoryFileName("share_history.xml");
          // The share intent is built from current state here, so it describes the track that was
          // playing when the menu was created.
          shareProvider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    if (needRefreshAction)
    {
      // The item is kept so the spinner can be swapped in later, and a spinner requested earlier
      // is shown now.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      // Clearing the reference makes later showRefreshProgress calls fall back to setting
      // startProgressWhenReady.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  // Prepares the playlist menu.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  // Called when the user selects an item from the menu.
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled starts as true. Cases that set it to false pass the item on to ThemeHelper and the
    // superclass, and the shuffle cases do so even after acting.
    boolean handled = true;

    switch (item.getItemId())
    {
      case R.id.stop:
      {
        if (audioService != null)
        {

          startService(new Intent(audioService.getStopAction(), null, Radio97405.this, audioService.getClass()));
        }

        break;
      }
      case R.id.refresh:
      {
        // The list position is saved before a refresh, so updateListView can return to it when
        // PLAYLIST_EXPANDED arrives.
        savePlaybackState();

        expandPlaylist();

        break;
      }
      case R.id.share:
      {
        startActivity(createShareIntent());
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off:
      {
        // Repeat choices need a playlist. Without one, the item falls through to the theme and
        // superclass handlers.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;
      }
      default:
      {
        handled = false;
      }
    }

    if (!handled)
    {
      // ThemeHelper gets the first chance at items not handled here, then the superclass.
      if (ThemeHelper.handleOptionsItem(this, item))
      {
        handled = true;
      }
      else if (super.onOptionsItemSelected(item))
      {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Determines if this playlist is the one loaded in the service.
   *
   * @return True if the service is using this playlist, false otherwise.
   */
  private boolean isPlayingPlaylist()
  {
    // AudioServiceReceiver and the play controls rely on this check to act only on this screen's
    // playlist.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Build up the context menu.
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    // The cast holds because the only view registered for context menus is the list, in onCreate.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    // playlistOffset turns the row into a playlist index. For an invalid index, only the
    // superclass's entries appear.
    int index = info.position + playlistOffset;

    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);

      if (item != null)
      {
        menu.setHeaderTitle(item.getTitle());

        // Each entry's group ID names the action and its item ID carries the row position. For
        // example, choosing share on row 2 yields group 4 and item 2, and onContextItemSelected
        // adds playlistOffset back.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs both its flag and a device that reports a phone radio.
      if (ringtoneMenuEnabled && isGsmPhone())
      {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled)
      {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled)
      {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled)
      {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // When the context menu item is selected, perform the appropriate
  // action.
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean handled = true;

    // The item ID is the row position set in onCreateContextMenu. An ID of -1 goes straight to the
    // superclass.
    final int offset = item.getItemId();

    if (offset != -1)
    {
      int index = playlistOffset + offset;

      // Groups 1 to 4 and 6 are the entries added by onCreateContextMenu. Groups 11 to 19
      // download, cancel, play, pause, stop, reset or delete the chosen track.
      switch (item.getGroupId())
      {
        case 1:
        {
          if (ringtoneMenuEnabled)
          {
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
          }

          break;
        }
        case 2:
        {
          if (notificationMenuEnabled)
          {
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
          }

          break;
        }
        case 3:
        {
          if (alarmMenuEnabled)
          {
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
          }

          break;
        }
        case 4:
        {
          if (shareMenuEnabled)
          {
            Intent shareIntent = null;

            if (playlist != null)
            {
              AudioItem item2 = playlist.getItem(index);

              if (item2 != null)
              {
                String text = describeTrack(item2);

                // The app-name text is used when describeTrack returns an empty string.
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }

          break;
        }
        case 6:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              audioItem.getType().isLiveStream();

              // The item is stored before showDialog(3), so onPrepareDialog starts the fetch for
              // the right track.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }

          break;
        }
        case 11:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            // Downloads are queued only for cacheable items that are not live streams. The intent
            // fallback sends AUTOPLAY true here and false in group 12, matching the third argument
            // passed to downloadItem.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.downloadItem(audioItem.getUri(), false, true);
              }
              else
              {
                final Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }

          break;
        }
        case 12:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.downloadItem(audioItem.getUri(), false, false);
              }
              else
              {
                final Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;
        }
        case 13:
        {
          // Cancelling needs the bound cache service, and there is no intent fallback.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.getUri());
            }
          }

          break;
        }
        case 14:
        {
          playTrack(index);

          break;
        }
        case 15:
        {
          playTrack(index);

          break;
        }
        case 16:
        {
          // Pause and stop apply only when the service holds this playlist and the chosen row is
          // its current track.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.syncPlaylist();

            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getPauseAction(), null, Radio97405.this, audioService.getClass()));
          }

          break;
        }
        case 17:
        {
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.syncPlaylist();

            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getStopAction(), null, Radio97405.this, audioService.getClass()));
          }

          break;
        }
        case 18:
        {
          if (audioService != null && playlist != null)
          {
            boolean handledStopCache = false;
            // For the current track, the playback position is reset and its cached byte count is
            // zeroed. For any other track, only the byte count is zeroed, and only while the cache
            // service is bound.
            boolean isCurrentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

            if (isCurrentSong)
            {
              audioService.syncPlaylist();

              audioService.setAutoPlay(false);

              audioService.resetPosition();

              if (cacheService != null)
              {
                cacheService.setBytes(playlist.getUri(index), 0);
              }

              handledStopCache = true;
            }
            else if (cacheService != null)
            {
              cacheService.setBytes(playlist.getUri(index), 0);
              handledStopCache = true;
            }

            // Rows are redrawn only when a reset happened, so each row shows the new state.
            if (handledStopCache)
            {
              @SuppressWarnings("unchecked")
              final BaseAdapter adapter = (BaseAdapter)getListAdapter();

              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }
        case 19:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              // Deletion uses the bound service when there is one, and otherwise an intent
              // carrying the item's URI.
              if (cacheService != null)
              {
                cacheService.deleteItem(audioItem.getUri());
              }
              else
              {
                final Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                startService(intent);
              }
            }
          }
          break;
        }
        default:
        {
          handled = super.onContextItemSelected(item);
        }
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog IDs: 0 comes from DialogFactory, 2 is the track-info view, and 3 is a progress dialog
    // shown while details load. onPrepareDialog fills 2 and starts the fetch for 3.
    Dialog dialog = null;

    switch (id)
    {
      case 0:
        dialog = DialogFactory.create(this);
        break;
      case 2:
      {
        LayoutInflater inflater = LayoutInflater.from(this);

        // trackInfoView is replaced each time dialog 2 is created, and onPrepareDialog fills
        // whichever view was inflated last.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog2, int whichButton)
          {
            // Clearing the flag on OK or cancel means the next save records the dialog as closed.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog2)
          {
            showingTrackInfo = false;
          }
        }).create();

        break;
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);

        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling cancels the fetch and removes the dialog, so onCreateDialog builds a fresh
        // one next time.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface d)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });

        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
      }
    }

    return dialog;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 shows each detail with its heading and divider line only when the text is
    // non-empty. For a live stream, artist, album and year are empty, so at most the title, stream
    // status and description appear.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

        if (titleView != null)
        {
          // A missing or empty title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleView.setText(trackInfoTitle);
          }
          else
          {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (artistLineView != null)
          {
            artistLineView.setVisibility(View.VISIBLE);
          }

          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (artistLineView != null)
          {
            artistLineView.setVisibility(View.GONE);
          }

          if (artistView != null)
          {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (albumLineView != null)
          {
            albumLineView.setVisibility(View.VISIBLE);
          }

          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (albumLineView != null)
          {
            albumLineView.setVisibility(View.GONE);
          }

          if (albumView != null)
          {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if (yearLineView != null)
          {
            yearLineView.setVisibility(View.VISIBLE);
          }

          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.GONE);
          }

          if (yearLineView != null)
          {
            yearLineView.setVisibility(View.GONE);
          }

          if (yearView != null)
          {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastLineView != null)
          {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }

          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if (shoutcastLineView != null)
          {
            shoutcastLineView.setVisibility(View.GONE);
          }

          if (shoutcastView != null)
          {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if (descriptionLineView != null)
          {
            descriptionLineView.setVisibility(View.VISIBLE);
          }

          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The scroll is restored in a posted runnable so it runs after layout has measured the
            // new description. It is restored only when a description is shown.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if (descriptionLineView != null)
          {
            descriptionLineView.setVisibility(View.GONE);
          }

          if (descriptionView != null)
          {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the fetch when it is prepared. Live streams query stream metadata, asset
      // items read the packaged file, and other items are read through RemoteTrackInfoTask. Each
      // listener removes the dialog, fills the fields and shows dialog 2.
      final AudioItem item = trackInfoItem;

      if (item != null)
      {
        if (item.getType().isLiveStream())
        {
          trackInfoItem = item;

          MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener()
          {
            public void onMetadata(ShoutcastInfo info)
            {
              removeDialog(3);

              trackInfoItem = null;

              // If the info is missing or is the ShoutcastInfo.empty() instance, the title stays
              // plain and the status text is empty.
              if (info != null && info != ShoutcastInfo.empty())
              {
                // The platform line separator joins everything. A song title gives the item title,
                // a blank line, then the song.
                String CRLF = System.getProperty("line.separator");

                if (info.getSongTitle().length() > 0)
                {
                  trackInfoTitle = item.getTitle() + CRLF + CRLF + info.getSongTitle();
                }
                else
                {
                  trackInfoTitle = item.getTitle();
                }

                StringBuilder status = new StringBuilder();
                // A status of 0 reads as offline, and any other value as online.
                status.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                status.append(CRLF);
                status.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
                status.append(CRLF);
                status.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
                status.append(CRLF);
                status.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
                status.append(CRLF);
                status.append(getString(R.string.metadata_bitrate, info.getBitrate()));

                trackInfoShoutcast = status.toString();
              }
              else
              {
                trackInfoTitle = item.getTitle();
                trackInfoShoutcast = "";
              }

              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.getDescription();
              trackInfoScrollY = 0;

              showingTrackInfo = true;

              // The task reference is cleared before showDialog(2), so a later cancel of dialog 3
              // finds nothing to cancel.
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

          TrackInfoListener listener = new TrackInfoListener()
          {
            public void onTrackInfo(TrackInfo info)
            {
              removeDialog(3);

              trackInfoItem = null;
              trackInfoTitle = item.getTitle();

              if (info != null)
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

          // Assets are opened under the playlist's folder, or under the fixed folder when there is
          // no playlist. For example, folder "a/b" and URI "x.mp3" open "a/b/x.mp3"; a null or
          // empty folder leaves the URI unchanged.
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try
            {
              String filename = item.getUri();

              String folder = playlist != null ? playlist.getFolder() : "Radio97405/radio_playlist_464585_378700_97405";

              if (folder != null && !"".equals(folder))
              {
                filename = folder + "/" + filename;
              }

              task.execute(getAssets().openFd(filename));
            }
            catch (IOException e)
            {
              e.printStackTrace();

              trackInfoTask = null;
              trackInfoItem = null;

              // The fallback is posted to the handler, so it runs after onPrepareDialog has
              // returned. It then shows dialog 2 with only the title and description.
              if (handler != null)
              {
                handler.post(new Runnable()
                {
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
      else if (handler != null)
      {
        // With no item there is nothing to fetch. Removing the dialog is posted as well, and the
        // user sees a toast.
        handler.post(new Runnable()
        {
          public void run()
          {
            removeDialog(3);
            Toast.makeText(Radio97405.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks whether the cached file for the given URI exists.
   *
   * @param uri
   *          The URI of the cached item.
   *
   * @return True if the cached file exists, false otherwise.
   */
  private boolean isCachedFileExisting(String uri)
  {
    // False when the cache service is unbound or the URI is null or empty. Otherwise it checks the
    // file at the path the cache service maps the URI to.
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Syncs cache states with the playlist and the playback state.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist and services the task reads and whose adapter it redraws.
     */
    Radio97405 activity;

    /**
     * Walks every playlist item in the background and corrects its cache entry. A completed entry
     * is marked unsaved when persistence is off or its file is gone. With the player bound, queued
     * items start downloading in auto-download mode, stale PLAYING or STREAMING flags become
     * STOPPED, and the current item is marked from the player. Returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] arrays)
    {
      boolean modified = false;
      if (activity.playlist == null || activity.cacheService == null)
      {
        return new Boolean(modified);
      }

      // Get the current preference values.
      boolean persistDownloads = CacheSettings.isCacheEnabled();
      boolean downloadMode = CacheSettings.isAutoDownload();

      if (activity.audioService != null)
      {
        boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

        // When another playlist is playing, AudioItem.empty() is used so that no item here counts
        // as current.
        AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

        final int size = activity.playlist.size();

        String url;
        CacheItem cacheItem;
        CacheItem.CacheState state;
        AudioItem item;

        // The loop checks isCancelled before each item, so a cancel from onStop ends it between
        // items.
        for (int position = 0; position < size && !isCancelled(); position++)
        {
          item = activity.playlist.getItem(position);

          if (item != null)
          {
            url = item.getUri();

            boolean isCurrentItem = item.isSameAs(currentItem);

            if (activity.cacheService.hasItem(url))
            {
              cacheItem = activity.cacheService.getItem(url);

              // Drop cache entries whose files are gone.
              if (cacheItem.isComplete())
              {
                if (!persistDownloads || !activity.isCachedFileExisting(url))
                {
                  activity.cacheService.setSaved(url, false);

                  modified = true;
                }
              }

              state = cacheItem.getState();

              // Start downloading queued items.
              if (downloadMode && state == CacheItem.CacheState.QUEUED)
              {
                if (item.isCacheable())
                {
                  if (!item.getType().isLiveStream())
                  {
                    activity.cacheService.downloadItem(item.getUri(), false, false);
                  }
                }
              }

              // Flagged as playing but no longer the current item...
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
              {
                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                modified = true;

              }
            }

            // The current item takes its state from the live player. A player that is neither
            // playing nor paused leaves the state untouched.
            if (isCurrentPlaylist && isCurrentItem)
            {
              // Mark the current item's playback state.
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                  modified = true;

                }
                else
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                  modified = true;

                }
              }
              // Should be paused...
              else
              {
                if (activity.audioService.isPaused())
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  modified = true;

                }
              }
            }
          }
        }
      }
      else
      {
        // Without a bound player, only completed entries whose files are gone, or all of them when
        // persistence is off, are marked unsaved.
        final int size = activity.playlist.size();

        AudioItem item;
        CacheItem cacheItem;
        String url;

        for (int position = 0; position < size && !isCancelled(); position++)
        {
          item = activity.playlist.getItem(position);

          if (item != null)
          {
            url = item.getUri();

            if (activity.cacheService.hasItem(url))
            {
              cacheItem = activity.cacheService.getItem(url);

              // Drop cache entries whose files are gone.
              if (cacheItem.isComplete())
              {
                if (!persistDownloads || !activity.isCachedFileExisting(url))
                {
                  activity.cacheService.setSaved(url, false);

                  modified = true;
                }
              }
            }
          }
        }

      }

      return new Boolean(modified);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread. The adapter is redrawn only when an entry changed and the task
      // was not cancelled.
      Boolean modified = (Boolean)result;

      // If the task is still active and something changed...
      if (!isCancelled() && modified.booleanValue())
      {
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

        if (adapter != null)
        {
          // Update the adapter to reflect any changes.
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Returns true when TelephonyManager is unavailable or reports any phone type other than
   * PHONE_TYPE_NONE, CDMA included. It returns false only for a device with no phone radio.
   */
  private boolean isGsmPhone()
  {
    boolean isGsm = false;

    final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    if (manager == null)
    {
      isGsm = true;
    }
    else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
    {
      isGsm = true;
    }

    return isGsm;
  }

  /**
   * Sets the specified track as the ringtone, alarm, or notification sound.
   *
   * @param offset
   *          The track to use for the ringtone.
   * @param type
   *          One of RingtoneManager.TYPE_*.
   */
  private void setAsRingtoneOrSound(int offset, int type)
  {
    // Requires mounted external storage. Live streams are rejected, and so are ringtones on a
    // device without a phone radio. Otherwise the item, its folder and the sound type go to
    // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      final Playlist currentPlaylist = playlist;

      if (currentPlaylist != null)
      {
        final AudioItem item = currentPlaylist != null && currentPlaylist.isValidIndex(offset) ? currentPlaylist.getItem(offset) : null;

        if (item != null)
        {
          if (item.getType().isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.getFolder());
            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gets a name representation of a RingtoneManagaer ringtone type label.
   *
   * @param type
   *          One of RingtoneManager.TYPE_*.
   *
   * @return The text version of the type.
   */
  private String getRingtoneTypeName(int type)
  {
    // Any type other than the three RingtoneManager constants throws IllegalArgumentException. The
    // callers only pass those three.
    String name = null;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        name = getString(R.string.alarm_sound);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return name;
  }

  /**
   * Creates the intent that lets the user share information about the
   * current track or playlist.
   *
   * @return The share intent.
   */
  private Intent createShareIntent()
  {
    // When the service is active, the text is listening_to with the now-playing text, unless that
    // text is the no_track string, followed by the item's URI if it is shareable. Otherwise the
    // playlist's current item is described. An empty result falls back to the app name.
    String text = "";

    if (audioService != null && audioService.isActive())
    {
      String title = audioService.getNowPlayingText();

      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
      {
        text = getString(R.string.listening_to, title);
      }

      AudioItem item = audioService.getCurrentItem();

      if (item != null)
      {
        if (item.hasShareableUri())
        {
          if (text.length() > 0)
          {
            // A space separates title and URI only when both are present.
            text += " ";
          }

          text += item.getUri();
        }
      }
    }
    else if (playlist != null)
    {
      if (playlist.getCurrentIndex() != -1)
      {
        AudioItem item = playlist.getCurrentItem();

        text = describeTrack(item);
      }
    }

    if (text.length() == 0)
    {
      text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
    }

    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

    return shareIntent;
  }

  /**
   * Returns a string representation of the given audio item.
   *
   * @param item
   *          The item to describe.
   *
   * @return A description of the audio item.
   */
  private String describeTrack(AudioItem item)
  {
    // Builds "Title (Artist, Album, Year)", leaving out empty parts, and drops the parentheses
    // when all three are empty. It appends a shareable URI and wraps the result in listening_to.
    // For example, title "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)".
    String trackDescription = "";

    if (item != null)
    {
      String title = item.getTitle();

      if (title != null && title.length() > 0)
      {
        // "Title (Artist, Album, Year)"

        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        if (haveArtist || haveAlbum || haveYear)
        {
          title += " (";

          if (haveArtist)
          {
            title += artist;
            if (haveAlbum)
            {
              title += ", " + album;
            }

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveAlbum)
          {
            title += album;
            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveYear)
          {
            title += year;
          }

          title += ")";
        }

        if (item.hasShareableUri())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.getUri();
        }

        trackDescription = title;
      }
      else
      {
        // With no title, the bare URI is used, or an empty string when there is no URI.
        String url = item.getUri();

        if (url != null && url.length() > 0)
        {
          trackDescription = item.getUri();
        }
      }
    }

    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onClick(android.view.View v)
  {
    // Handles the control bar. Play hands this playlist to the service and starts it at the
    // playlist's current index, or at 0 when there is no playlist.
    if (v != null)
    {
      int id = v.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);

          audioService.syncPlaylist();

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

          startService(playIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }

      else if (id == R.id.prev)
      {
        // Previous and next go to the service only while it plays this playlist. Otherwise they
        // only move the local playlist's current index and redraw the list, without starting
        // playback.
        if (isPlayingPlaylist())
        {

          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();

          @SuppressWarnings("unchecked")
          BaseAdapter adapter = (BaseAdapter)getListAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceMode.MANUAL);

          @SuppressWarnings("unchecked")
          BaseAdapter adapter = (BaseAdapter)getListAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box)
      {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. It reads the current mode
        // with the same precedence that getPlaylistMode uses.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        Playlist.RepeatMode mode;

        try
        {
          mode = getRepeatMode();
        }
        catch (IllegalArgumentException e)
        {
          mode = Playlist.RepeatMode.OFF;
        }

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. For example, a saved
        // ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs toast.
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Swaps the refresh icon for the indeterminate spinner layout when the menu item exists.
   * Otherwise it records the request for onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

      // Set the flag to FALSE in case the activity gets restarted.
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the plain refresh icon and cancels any deferred spinner request.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }

    // Set the flag to FALSE in case the activity gets restarted.
    startProgressWhenReady = false;
  }

  /**
   * Show state specific to the Player.
   */
  private void updatePlaybackUi()
  {
    // If we're already bound...
    if (audioService != null)
    {
      // If this is a playlist we're playing back...
      if (isPlayingPlaylist())
      {
        // If there is a current track...
        if (audioService.isActive() == true)
        {
          // Set the title.
          if (trackTitleView == null)
          {
            // The title is written only while trackTitleView is still null, which happens after
            // onStop or playTrack clears it. Later title changes arrive through broadcasts.
            setTitleText(audioService.getNowPlayingText());
          }

          // Get the current time.
          int currentTimeMilliS = audioService.getPosition();

          // A position of -1 shows "0:00". Any other millisecond value goes through TimeFormatter.
          if (currentTimeMilliS != -1)
          {
            setTimeText(TimeFormatter.format(currentTimeMilliS));
          }
          else
          {
            setTimeText("0:00");
          }

          // If we're playing...
          if (audioService.isPlaying() == true)
          {
            // Check our progress again.
            if (currentTimeView != null)
            {
              // progressUpdater keeps posting itself every second while the service is playing. One
              // already pending is replaced.
              currentTimeView.removeCallbacks(progressUpdater);
              currentTimeView.postDelayed(progressUpdater, 1000L);
            }
          }

        }
        else
        {
          setTimeText("0:00");
        }

        // Button visibility is refreshed whenever this playlist is loaded in the service, whether
        // or not it is active.
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Asks Radio97405_PlaylistManager to read the JSON playlist file, passing the maximum age in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge)
  {
    final Intent serviceIntent = new Intent("com.selrinex.Radio97405.PlaylistManager.action.LOAD", null, this, Radio97405_PlaylistManager.class);
    serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97405_playlist.json");
    serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }

  /**
   * Queue the persist service.
   */
  private void savePlaylist()
  {
    final Intent serviceIntent = new Intent("com.selrinex.Radio97405.PlaylistManager.action.SAVE", null, this, Radio97405_PlaylistManager.class);

    serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97405_playlist.json");

    // The playlist is handed over through the manager's static slot before the service starts,
    // because the intent carries only the file name.
    Radio97405_PlaylistManager.setCurrentPlaylist(playlist);

    startService(serviceIntent);
  }

  /**
   * Updates the state of the play and pause buttons.
   *
   * @param isPlaying
   *          True if we're playing, false otherwise.
   */
  private void updatePlayButtons(boolean isPlaying)
  {
    // Playing alone is not enough. Pause shows only while this playlist is the one playing, so
    // another playlist playing in the service still shows play here.
    final boolean havePlaylist = isPlaying && isPlayingPlaylist();

    // Show the play button unless this playlist is playing.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (havePlaylist)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show the pause button only while this playlist is playing.
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (havePlaylist)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Shows a message to the user, reusing a single toast.
   *
   * @param message
   *          The message to show.
   */
  private void showToast(String message)
  {
    // A single Toast instance is created on first use and reused, with only its text changing
    // between calls.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Handler used to post track info results.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate. It stays -1 if there is no display.
   */
  private int displayRotation = -1;
  /**
   * Phase of the blink: the next tick shows the time when this is true and hides it when it is
   * false, then flips.
   */
  private boolean blinkVisible = false;

  /**
   * Handles blinking the time to indicate a paused/buffering state.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    // Each tick toggles the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
    // layout space, so the bar does not shift.
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Sets the text shown in the time field at the bottom of the screen.
   *
   * @param s
   *          The text to show.
   */
  private void setTimeText(String s)
  {
    // currentTimeView is looked up on first use and then kept.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(s);
    }
  }

  /**
   * Sets the text shown in the title field at the bottom of the screen.
   *
   * @param s
   *          The text to show.
   */
  private void setTitleText(String s)
  {
    // statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
    // the text.
    statusText = s;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(s);
    }
  }

  /**
   * Updates the time.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Reads the service position once per run and updates the seek bar and time text. It reposts
    // itself 1000 ms later only while the service is playing, on the seek bar when there is one
    // and on the time view otherwise.
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();

          if (position != -1)
          {
            // Update the overall song progress.
            seekBar.setProgress(position);

            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            // Update the overall song progress.
            seekBar.setProgress(position);

            setTimeText("0:00");
          }

          // If we're playing...
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          int position = audioService.getPosition();

          if (position != -1)
          {
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            setTimeText("0:00");
          }

          // If we're playing...
          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Listens for notifications from the AudioService.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Casting the binder to ServiceBinder reaches the AudioService instance directly, which
      // works only for a service in the same process.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.getService();
      // serviceBound is set here, while serviceBinding stays set until onStop clears both.
      serviceBound = true;

      // Update the caller's display.
      updatePlaybackUi();

      // If we're playing this playlist...
      if (audioService != null && isPlayingPlaylist())
      {
        // Get the current audioService state: paused, playing, etc.
        AudioService.PlaybackState state = audioService.getState();

        boolean paused = state == AudioService.PlaybackState.Paused;

        // Blinking starts here for a player that is already paused when the connection comes up.
        if (paused && blinkTimer != null)
        {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null)
      {
        boolean autoAdvancePlaylist = false;

        Playlist temp = audioService.getPlaylist();

        // A service with no playlist, or an empty one, is given this playlist. One that holds a
        // matching playlist is adopted instead, so the list shows the service's live copy and its
        // current index.
        boolean playingFromNoPlaylist = temp == null || temp.size() == 0;

        if (playingFromNoPlaylist)
        {
          audioService.setPlaylist(playlist);
          audioService.syncPlaylist();
          audioService.setAutoPlay(autoAdvancePlaylist);
        }
        else if (playlist.matches(temp))
        {
          // The activity and its adapter now share the service's playlist object, so an index
          // change on either side shows on both.
          playlist = temp;

          audioService.syncPlaylist();

          audioService.setAutoPlay(autoAdvancePlaylist);

          PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

          if (adapter != null)
          {
            adapter.setPlaylist(temp);
          }
        }

        if (autoPlayPending)
        {
          // Same rule as in updateListView: start track 0 only when the service is stopped, or
          // paused on another playlist.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrack(0);
          }

          autoPlayPending = false;
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // audioService is kept after a disconnect. serviceBound being false lets playTrack bind
      // again.
      serviceBound = false;
    }
  };

  /**
   * Listens for notifications from the {@link AudioCacheService}.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Stores the cache service and requests the entry for this screen's cache file.
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.getService();
      cacheBound = true;

      cacheService.requestItem("Radio97405_cache.dat");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag and the load task are cleared, and cacheService keeps its last value.
      cacheBound = false;

      cacheTask = null;
    }
  };

  /**
   * Receives broadcasts from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // No sense processing unless we're playing the active playlist.
      if (isPlayingPlaylist())
      {
        // If the playback state changed...
        if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.selrinex.extra.STATE");

          intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

          switch (AudioService.PlaybackState.valueOf(state))
          {
            // A new track is being prepared: the title is refreshed, pause is shown, any blink
            // stops, and progress resets to 0:00.
            case Preparing:
            {
              // Get the title.
              if (audioService != null)
              {
                String title = audioService.getNowPlayingText();

                setTitleText(title);
              }

              updatePlayButtons(true);

              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();

                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }

              setTimeText("0:00");

              break;
            }
            // On stop the seek bar and time are reset, play is shown, any blink ends, and the
            // title is blanked unless it already reads no_track.
            case Stopped:
            {
              if (seekBar == null)
              {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }

              setTimeText("0:00");

              updatePlayButtons(false);

              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();

                currentTimeView.setVisibility(View.VISIBLE);
              }

              // Clear the title unless it already says there is no track.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTitleText("");
              }

              break;
            }
            // updatePlaybackUi restarts the once-a-second progress updates for the new playing
            // state.
            case Playing:
            {
              // Start an updater so we can update the progress.
              updatePlaybackUi();

              updatePlayButtons(true);

              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();

                currentTimeView.setVisibility(View.VISIBLE);
              }

              break;
            }
            // The blink timer makes the frozen time flash until a later Preparing, Playing or
            // Stopped state stops it.
            case Paused:
            {
              updatePlayButtons(false);

              if (blinkTimer != null)
              {
                blinkTimer.start();
              }

              break;
            }
          }

          // Update the cache states.
          @SuppressWarnings("unchecked")
          BaseAdapter adapter = (BaseAdapter)getListAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar == null)
          {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null)
          {
            // SEEK_POSITION defaults to 0 when absent, which puts the progress back at the start.
            int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);

            // Update the overall song progress.
            seekBar.setProgress(position);

            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);

            setTimeText(TimeFormatter.format(position));
          }

        }
        else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");

          // An empty now-playing text becomes the no_track string. A non-empty text is blanked
          // while the service is stopped, unless the title already reads no_track.
          if (text == null || text.length() == 0)
          {
            text = getString(R.string.no_track);
          }
          else
          {
            if (audioService != null)
            {
              AudioService.PlaybackState audioState = audioService.getState();

              if (audioState == AudioService.PlaybackState.Stopped)
              {
                // Clear the title unless it already says there is no track.
                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                  text = "";
                }
              }
            }
          }

          setTitleText(text);
        }
        else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.selrinex.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");

          // An error message replaces the title text, and a broadcast without a message changes
          // nothing.
          if (errorMessage != null)
          {
            setTitleText(errorMessage);
          }
        }
      }
    }

  }

  /**
   * Receives broadcasts from the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Radio97405 activity;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Registered in onStart for the two SetRingtoneService result broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
      {
      }
    }

  }

  /**
   * Applies Radio97405_PlaylistManager results on the main thread. Loaded and expanded playlists
   * replace the current one, a failed load starts an expansion, and only an ERROR_EXPANDING error
   * ends the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service has no playlist or is using this one.
        boolean arePlaylistsAssociated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Take the playlist loaded by the playlist manager.
        Playlist temp = Radio97405_PlaylistManager.getCurrentPlaylist();

        // The manager's current playlist becomes this screen's playlist. The saved repeat and
        // shuffle modes are reapplied before it is merged into the service, shown and saved.
        if (temp != null)
        {
          playlist = temp;

          playlist.setRepeatMode(getRepeatMode());

          playlist.setShuffleMode(getPlaylistMode());

          // May hand this playlist to the service while keeping the index of the track it is
          // playing.
          mergePlaylistInto(temp);

          updateListView(getListView());

          // Saving right after a load writes the playlist back with the modes just applied.
          savePlaylist();

          // arePlaylistsAssociated was computed before the swap, so it compares the service
          // against the previous playlist.
          if (arePlaylistsAssociated)
          {
            audioService.setPlaylist(playlist);

            audioService.syncPlaylist();
          }

          updatePlaybackUi();

          if (audioService != null && isPlayingPlaylist())
          {
            // Get the current audioService state: paused, stopped, etc.
            AudioService.PlaybackState state = audioService.getState();

            // If we're paused...
            if (state == AudioService.PlaybackState.Paused && blinkTimer != null)
            {
              // Make the time display blink.
              blinkTimer.start();
            }
          }
        }

      }
      else if ("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved playlist could be loaded, a fresh expansion from the resource arrays is
        // started.
        expandPlaylist();
      }
      else if ("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Whether the service has no playlist or is using this one.
        boolean arePlaylistsAssociated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Take the playlist expanded by the playlist manager.
        Playlist temp = Radio97405_PlaylistManager.getCurrentPlaylist();

        if (temp != null)
        {
          playlist = temp;

          playlist.setRepeatMode(getRepeatMode());

          playlist.setShuffleMode(getPlaylistMode());

          mergePlaylistInto(temp);

          updateListView(getListView());

          if (arePlaylistsAssociated)
          {
            audioService.setPlaylist(playlist);

            audioService.syncPlaylist();
          }
        }

        // The spinner is hidden whether or not a playlist came back.
        hideRefreshProgress();

        }
      else if ("com.selrinex.Radio97405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.selrinex.Radio97405.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String text = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");

        if (text != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a
          // PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(text);

          switch (status)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshProgress();
              break;
            }
          }
        }
      }
    }

    /**
     * Hands source to the service while keeping the playing track. If the service holds a
     * different object for the same playlist, the track the service is playing is found in source,
     * first by item and then by URI, and made current. If the service's playlist is a different
     * playlist, nothing changes. Otherwise source takes the service's playback state and is set on
     * the service.
     */
    private void mergePlaylistInto(Playlist source)
    {
      // Merge the playlists so that we don't implicitly stop the current track.
      if (audioService != null && source != null)
      {
        Playlist target = audioService.getPlaylist();

        if (target != null)
        {
          Playlist playerPlaylist = target;

          Playlist.resetSeed();

          // If the service holds a different playlist object...
          if (!target.isEqualTo(playlist))
          {
            // Only merge with the service's copy of the same playlist.
            if (!playerPlaylist.isSamePlaylist(source))
            {
              return;
            }

            int currentIndex = playerPlaylist.getCurrentIndex();

            // The service's own index is trusted only when it points at the item the service
            // reports as current. For example, an index 4 that holds a different item forces a
            // lookup in source.
            if (currentIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
            {
              AudioItem item = audioService.getCurrentItem();

              if (item != null)
              {
                currentIndex = source.indexOf(item);

                // At least ensure we're at the right track.
                if (currentIndex == -1)
                {
                  currentIndex = source.indexOfUri(item.getUri());
                }
              }
              else
              {
                currentIndex = -1;
              }
            }

            // An index of -1, or one out of range, leaves source's current index as it was loaded.
            if (source.isValidIndex(currentIndex))
            {
              source.setCurrentIndex(currentIndex);
            }
          }

          // Update this AFTER we set the index above.
          source.setPlaybackState(audioService.getState());
        }

        // Set the playlist and state.
        audioService.setPlaylist(source);

        audioService.syncPlaylist();
      }
    }
  }
}
