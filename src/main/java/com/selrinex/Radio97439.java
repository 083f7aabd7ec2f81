/*
 * Drives a radio playlist screen: it shows the playlist in a list, binds to AudioService to play,
 * pause, stop and step through tracks, and mirrors the service's broadcasts in the title, time
 * text, seek bar and play/pause buttons. The playlist comes either straight from resource arrays
 * or, when it is expandable, from Radio97439_PlaylistManager, which is asked by intent to load or
 * expand it and answers with broadcasts that hand over a new Playlist. The playlist field, the
 * bound audioService and flags such as initialLoad and startProgressWhenReady are shared by
 * lifecycle callbacks, service connections and receivers, and their order matters: onCreate builds
 * or requests the playlist, onStart binds and registers receivers, onServiceConnected reconciles
 * the activity's playlist with the service's, and onStop saves, unbinds and unregisters.
 * Long-press menus and managed dialogs add track info lookups on background tasks, sharing,
 * ringtone setting and cache actions.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks itself: onClick dispatches on the view id for play, pause, stop, prev, next and
 * the shuffle and repeat indicator boxes, and onCreate registers the activity on whichever of
 * play, pause and stop exist in the layout.
 */
public class Radio97439 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means not resolved yet; onCreate fills it once from ThemeHelper.getThemeId, and later
     * theme and app-name lookups reuse it.
     */
    int actionBarStyle = -1;
    /**
     * Replaced in every onStart by the play mode read from PodcastPreferences, so the STREAM
     * initial value holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queuing a second one.
     */
    private Toast toast = null;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop;
     * playTrackAt and onStart bind again only while it is false.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is requested so a second onStart before the connection arrives does not
     * bind twice; onStop resets it together with audioBound.
     */
    private boolean audioBinding = false;
    /**
     * With these initial values the long-press menu offers sharing and track info, the ringtone,
     * notification and alarm entries stay hidden, and the share action is removed from the options
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    private static boolean initialized = true;
    /**
     * Set by onRetainNonConfigurationInstance, which runs during a configuration change, and
     * cleared again at the end of each onPause.
     */
    private boolean retainingConfig;
    /**
     * The activity's playlist: built from resources in onCreate, adopted from the service in
     * onServiceConnected when the two match, or replaced by the manager's playlist on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED. It is null until one of these happens, which most
     * methods check for.
     */
    private Playlist playlist;
    /**
     * Phase of the pause blink: the timer shows the time text when this is true, hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Static, so one resolver serves every instance of the activity.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Cached views looked up lazily; titleText being null is also the signal for updatePlaybackUi
     * to rewrite the title from the service, which is why onStop and playTrackAt clear it.
     */
    private TextView titleText;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private ImageView albumArt;
    /**
     * Last title passed to setTrackTitle, kept even when no title view exists and saved as
     * StatusText so a recreated activity shows it again.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and kept until onDestroy, so after onStop it may still refer to
     * the previously bound service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; when it is null, the download and delete context actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask metadataTask;
    /**
     * Each tick runs this runnable, which alternates the time text between visible and invisible
     * while playback is paused; every path that stops the timer sets the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
          @Override
          public void run() {
              // The time view is looked up lazily by setTimeText, so ticks before that lookup
              // change nothing.
              if (timeText != null) {
                  if (blinkVisible) {
                      timeText.setVisibility(View.VISIBLE);
                  } else {
                      timeText.setVisibility(View.INVISIBLE);
                  }
                  // Starting with blinkVisible false, successive ticks give invisible, visible,
                  // invisible and so on.
                  blinkVisible = !blinkVisible;
              }
          }
    });

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
     * it chooses between the background load and the static build in onCreate, enables the save in
     * onStop and the reload in onRestart, and survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistIsExpandable;

    /**
     * Whichever of populateList and onServiceConnected first sees both a playlist and a connected
     * service uses this flag to decide on starting track 0, then clears it.
     */
    private boolean initialLoad = true;

    /**
     * Display rotation taken in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * List scroll state from onSaveInstanceState or onRestoreInstanceState; onResume applies it
     * once and clears it.
     */
    private Parcelable savedListState;

    /**
     * Present only while the options menu has a refresh item; showRefreshProgress needs it to swap
     * in the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Running lookup behind dialog 3; cancelled by that dialog's cancel listener and in onDestroy,
     * and cleared when its listener fires.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as GettingTrackInfo so that preparing dialog 3 after
     * recreation starts the lookup again.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while dialog 2 is meant to show its content; cleared by that dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown by dialog 2, filled by the lookup listeners and saved with the instance state; a
     * null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, saved while the dialog shows and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Added to list positions to get playlist indices; with 0, list row 3 is track 3. The context
     * menu stores the raw row as the item id and adds the offset on selection.
     */
    private int playlistOffset = 0;

    /**
     * Connection for AudioService; on connect it refreshes the UI, resumes the pause blink,
     * reconciles the two playlists and may start the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the running service object itself, so the activity calls its
            // methods directly.
            audioService = (AudioService) binder.getService();
            audioBound = true;
            // Runs before the playlist reconciliation below, so it compares the service's playlist
            // with the activity's current instance.
            updatePlaybackUi();
            if (audioService != null) {
                // onStop stopped the blink, so it restarts here when this playlist is paused in
                // the service.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Three cases: the service has no playlist or an empty one and takes ours; it holds a
            // playlist matching ours and the activity adopts the service's instance, which carries
            // the live current index and state; otherwise it plays another playlist and is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // Load the new playlist into the audio service
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(loadedPlaylist)) {
                    // Take over the audio service's playlist
                    playlist = loadedPlaylist;
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);

                    // The adapter must point at the adopted instance too, or the list would keep
                    // showing the discarded copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }

                // Fresh starts only: the first connection may start track 0 and clears the flag,
                // so later reconnects do not restart playback.
                if (initialLoad) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Stopped, or paused on a different playlist, starts track 0; if the service
                    // is playing anything, or is paused on this playlist, it is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference and audioBinding
            // stays set.
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it keeps the service and marks it bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Initialize the Cache service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.getService();
            cacheBound = true;
            // The cache service is asked for the item named by this file name right after
            // connecting.
            cacheService.requestItem("Radio97439_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the connection also forgets the metadata task reference.
            metadataTask = null;
        }
    };

    /**
     * Repeating refresh of the time text and seek bar: each run reads the position, shows 0:00
     * when it is -1, and reposts itself one second later only while the service is playing, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress = -1;
            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        // Any position other than -1 is formatted by TimeFormatter.
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar when one exists, otherwise on the
                        // time text.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // "Inflate" view stubs for split layouts
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Fills the stub with the radio controls; NO_ID lets the inflated root keep its own id
            // instead of taking the stub's.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            // When nothing inflates, the stub is hidden.
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                // This local shadows the titleText field, which stays null so setTrackTitle looks
                // the view up later.
                TextView titleText = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        // A parse failure is swallowed and leaves the layout's color in place.
                        int color = ColorParser.parse("#bebebe");
                        titleText.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Set up the player controls
        if (this.playButton == null) {
            // Looked up after the stub inflation so controls from the inflated layout are found; a
            // layout without the button leaves it null and unhooked.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Get selected theme
        if (this.actionBarStyle == -1) {
            this.actionBarStyle = ThemeHelper.getThemeId(this);
        }

        {
            // Set up action bar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Set up the background
                int actionBarTheme = themeResolver.resolve(this, "list");
                ThemeHelper.setupActionBar(actionBar, false, actionBarTheme);
                // Set the title
                ThemeHelper.applyTheme(this, actionBar, this.actionBarStyle);
            }
        }

        // Initialize the list view
        ListView list = getListView();
        // Registering the list makes long presses call onCreateContextMenu.
        registerForContextMenu(list);

        // Restore saved values (if any)
        boolean trackInfoState = false;
        // Restores track info, title and refresh-action state written by onSaveInstanceState; the
        // list scroll state is restored separately in onRestoreInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the info dialog was open; it makes the playlist
            // load below ask for a saved copy no older than 0 ms.
            trackInfoState = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the last title right away, before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start loads the first track into the audio service
        initialLoad = savedInstanceState == null;

        // When the manager is already loading or expanding, no new request is sent and the
        // activity waits for its broadcast.
        if (!Radio97439_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97439_track_types, R.array.Radio97439_track_files);
            if (playlistIsExpandable) {
                // Load the playlist in the background
                needRefreshAction = true;
                // Max age is 0 ms while track info was in progress, otherwise 1000 * 60 * 60 * 24
                // = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || trackInfoState ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Create a static playlist from the lists in the XML resources
                this.playlist = (new Playlist.PlaylistBuilder(this))
                        .setFolder("Radio97439/radio_playlist_464585_378700_97439")
                        .setResources(this, R.array.Radio97439_track_files, R.array.Radio97439_track_titles,
                                R.array.Radio97439_track_descriptions, R.array.Radio97439_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(this.getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(this.getClass().getName())
                        .build();
                // The static playlist is ready now, so the list is filled immediately instead of
                // waiting for a broadcast.
                populateList(list);
            }
        } else {
            // On recreation the restored PlaylistIsExpandable and NeedRefreshAction stand; on a
            // fresh start they are computed here.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97439_track_types, R.array.Radio97439_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // If the menu does not exist yet, the spinner request is remembered until
            // onCreateOptionsMenu.
            if (Radio97439_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize lifecycle helper
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);

        // Initialize activity helper
        ActivityHelper.init(this);

        // Get rotation for later
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarStyle);

        // Get default player type
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Bind to audio service
        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;
                // BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 3 is the same value
                // onClick sends with play.
                Intent audioIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                this.bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Set up to receive updates from the service
        if (this.audioServiceReceiver == null) {
            // Receivers are registered here and unregistered in onStop, so broadcasts reach the
            // activity only between start and stop; the null checks keep a repeated onStart from
            // registering twice.
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up to receive updates from the SetRingtoneService
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up to receive updates from the PlaylistManager
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is null and nothing happens; after a restart it still
        // holds the earlier service, so the UI refreshes before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or expand the playlist depending on the playlist manager's status
        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97439_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once the activity is resumed and the adapter exists, then dropped.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);

        super.onPause();

        // Each pause stores the list scroll position and the playlist's player state and index in
        // the activity's preferences.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (this.playlistIsExpandable && !Radio97439_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            // Cancelling interrupts the cache pass between items, and AsyncTask then skips its
            // onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind afresh.
        if (audioBound) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both start again after the next start: the blink from onServiceConnected while still
        // paused, progressUpdater from updatePlaybackUi while playing.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeText != null) {
            // Forced visible so a blink stopped mid-phase never leaves the time hidden.
            timeText.setVisibility(View.VISIBLE);
            timeText.removeCallbacks(progressUpdater);
        }

        // Clean UI references
        titleText = null;
        // With titleText cleared above, updatePlaybackUi writes the title again after the next
        // start. The seek bar is looked up again when the player stops or the position changes.
        seekBar = null;

        // Clears the spinner and any pending request for it.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Stop track info task
        if (trackInfoTask != null) {
            // Cancels any pending track info lookup and forgets the item it was for.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        // The service reference is dropped only here; onStop leaves it set.
        audioService = null;

        // Clean up UI
        if (albumArt != null) {
            // Detaches the album art's image and background before dropping the view.
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Remember that the configuration is being retained
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save list state
        savedListState = getListView().onSaveInstanceState();
        // The state is also kept in the field, so onResume of this same instance can reapply it.
        state.putParcelable("listState", savedListState);

        // Track info stuff
        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll key is written only while the dialog shows; otherwise onCreate's default of 0
        // is restored.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore list state
        savedListState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist: a playlist
     * built without resources but with folder, modes and owner is handed over, the intent carries
     * the four array ids and the file name, and the manager is told to save after expanding.
     * PlaylistManagerReceiver adopts the result on PLAYLIST_EXPANDED and hides the spinner on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Create intent and start service
        Intent intent = new Intent("com.selrinex.Radio97439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97439_PlaylistManager.class);
        Playlist playlist = (new Playlist.PlaylistBuilder(this))
                .setFolder("Radio97439/radio_playlist_464585_378700_97439")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
        if (playlist != null) {
            Radio97439_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97439_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97439_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97439_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97439_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97439_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If no playlist can be built, a toast explains and the current playlist is shown
            // unchanged.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    /**
     * Fills or refreshes the list from the playlist field, restores the scroll position from the
     * activity's preferences and, on a fresh start with the service connected, may start track 0.
     * Together with onServiceConnected, this makes whichever of playlist or service arrives second
     * do the initial start.
     */
    private void populateList(ListView list) {
        if (list != null) {
            // Populate the list
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97439));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the saved index and top position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Keys written by savePlaybackState; without them the list goes to row 0 at offset
                // 0.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if (initialLoad) {
                // On a fresh start, load the playlist into the audio service (if needed)
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as in onServiceConnected: stopped, or paused on another playlist,
                    // starts track 0.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrackAt(0);
                    }

                    // Cleared only when both playlist and service were present; otherwise the
                    // check waits for the later of the two.
                    initialLoad = false;
                }
            }
        }
    }

    /**
     * Makes trackIndex the playlist's current track, loads the playlist into the service and
     * requests playback of that index with a play intent. Nothing is sent without a connected
     * service or when the adapter has no item at that index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selection = (AudioItem) getListAdapter().getItem(trackIndex);
        if (selection != null) {
            if (audioService != null) {
                // Load the new playlist into the audio service
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                // Start playing the current item
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
                // The play request goes through startService even while bound; TRACK_INDEX selects
                // the track.
                startService(intent);

                // Clear title text so it can be hooked again later
                titleText = null;

                // When unbound, the play intent doubles as the bind intent; when bound, the UI
                // refreshes now.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows map to tracks by adding playlistOffset; a negative result is ignored.
        int trackIndex = position + playlistOffset;

        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE and shows toastText when non-empty; the options menu passes null, so its changes
     * are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save the new repeat mode
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        // Repeat and shuffle modes share the "com.selrinex.AudioActivity" preferences
        // file and are stored as enum names.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the local playlist and to whatever playlist the service holds, even when
     * that is another playlist, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.setShuffleMode(mode);
        }

        // Save the new shuffle mode
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preference first: a stored name such as SHUFFLE is returned as that constant, while an
     * unknown or missing name falls back to the local playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get selected shuffle mode
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                try {
                    mode = Playlist.ShuffleMode.valueOf(modeName);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException when the stored name matches no constant; the
        // repeat-box handler in onClick catches it and uses OFF.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and its pixel offset so setSelectionFromTop can restore the
     * exact scroll: if row 5 is first and scrolled 20 pixels up, index 5 and top -20 are saved.
     * With a playlist, its player state name and current index are stored too.
     */
    private void savePlaybackState() {
        // Store the list position and playback state in the preferences
        int position = getListView().getFirstVisiblePosition();
        View subView = getListView().getChildAt(0);
        // An empty list has no child, so the offset is 0.
        int top = subView == null ? 0 : subView.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // Remove share action if we don't need it
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    // ShareActionProvider keeps its history of chosen targets in this file.
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add in the standard options menu
        inflater.inflate(R.menu.default_options_menu, menu);

        // Remove refresh action if we don't need it
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Handled items set processed; the shuffle entries leave it false, so those items are
        // still offered to ThemeHelper.handleOptionsItem and super after the mode changes.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets populateList restore it when the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                processed = true;
                break;

            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a playlist and are then passed on down the
                // chain.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            default:
                break;
        }

        // Short-circuit order: this method, then ThemeHelper, then the superclass; the first one
        // that handles the item ends the chain.
        return (processed || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist; UI updates and broadcast handling are gated on it, so playback of another playlist
     * leaves this screen untouched.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistPlaying = false;
        if (audioService != null && playlist != null) {
            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playlistPlaying;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each entry's group id encodes the action (1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share, 6 track info) and its item id carries the raw list row, which
        // onContextItemSelected turns back into a playlist index.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = acmi.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, acmi.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, acmi.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, acmi.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, acmi.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, acmi.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the context menu actions
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Decodes the entry built by onCreateContextMenu: the item id plus playlistOffset gives
        // the playlist index and the group id picks the action. Known groups report the item as
        // handled even when their checks end up doing nothing; unknown groups and an item id of -1
        // go to the superclass.
        boolean processed = false;
        int position = item.getItemId();
        if (position != -1) {
            position += playlistOffset;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Set the selected item as the ringtone
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        // Set the selected item as the notification sound
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        // Set the selected item as the alarm sound
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Share the selected item
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(position);
                            if (selection != null) {
                                String intentText = describeItem(selection);
                                // An empty description falls back to listening to the app name.
                                if (intentText.length() == 0) {
                                    String actionBarTitle = ThemeHelper.getAppName(this, actionBarStyle);
                                    intentText = (getString(R.string.listening_to, actionBarTitle));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Show the selected track's meta info
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            selection.getType().isLiveStream();

                            // Track info task
                            gettingTrackInfo = selection;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the selected item
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        // Only cacheable, non-live items download. A bound cache service is called
                        // directly; otherwise an intent starts AudioCacheService. Group 11 asks
                        // for autoplay after the download, group 12 does not.
                        if (selection != null && selection.isCacheable() && !selection.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selection.getUri(), false, true);
                            } else {
                                // Let the cache service do the download
                                Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", selection.getUri());
                                cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the selected item
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null && selection.isCacheable() && !selection.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selection.getUri(), false, false);
                            } else {
                                // Let the cache service do the download
                                Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", selection.getUri());
                                cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel a download in progress
                    if (playlist != null && cacheService != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            cacheService.cancelDownload(selection.getUri());
                        }
                    }
                    break;

                case 14:
                    // Play the selected item
                    playTrackAt(position);
                    break;

                case 15:
                    // Play the selected item
                    playTrackAt(position);
                    break;

                case 16:
                    // Pause the selected item if it's the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.syncPlaylist();
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop the selected item if it's the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.syncPlaylist();
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    // Reset the selected item's position
                    if (audioService != null && playlist != null) {
                        // Records whether anything changed: rewinding the current track, or
                        // resetting the cached byte count, which happens for any row while the
                        // cache service is bound; either one redraws the list.
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                // The selected item is the current track
                                audioService.syncPlaylist();
                                audioService.setAutoPlay(false);

                                audioService.resetPosition();
                                updated = true;
                            }
                        }

                        if (cacheService != null) {
                            if (!updated) {
                                updated = true;
                            }
                            cacheService.setBytes(playlist.getUri(position), 0);
                        }

                        if (updated) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete a download from the cache
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            // Same direct call or intent fallback as the download groups.
                            if (cacheService != null) {
                                cacheService.deleteItem(selection.getUri());
                            } else {
                                // Let the cache service do the deletion
                                Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", selection.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                // Track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissing by OK or cancel clears the flag, so onPrepareDialog
                                // and the saved state stop treating the info as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a new one and starts a new lookup; when no task is running the cancel
                // changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clean up the worker
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set title text
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set Artist section data
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern: a non-empty
                // value shows the heading, divider line and text, while an empty or null one hides
                // all three with GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set Album section data
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set Year section data
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set Shoutcast section data
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set Description section data
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to right position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the content height
                            // is known; the saved offset is then reapplied.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get stream metadata through MetadataTask; other items get tag data from
            // an asset task or a remote task. Each listener removes dialog 3, fills the texts and
            // shows dialog 2.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    gettingTrackInfo = item;

                    // Kick off a background job to get metadata
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        @Override
                        public void onMetadata(ShoutcastInfo info) {
                            // Dismiss the progress dialog
                            removeDialog(3);

                            // Display the results
                            gettingTrackInfo = null;
                            // A null result, or the very instance returned by
                            // ShoutcastInfo.empty(), shows only the item's title and an empty
                            // shoutcast section.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                // Example: item title Station and song title Song give Station,
                                // two line separators, then Song.
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }

                                // Update shoutcast info
                                trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + lineSeparator;

                                // Listeners
                                trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                                        info.getUniqueListeners()) + lineSeparator;

                                // Peak listeners
                                trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineSeparator;

                                // Max listeners
                                trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineSeparator;

                                // Bitrate
                                trackInfoShoutcast += getString(R.string.metadata_bitrate, info.getBitrate());
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Streams have no artist, album or year, so those sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;

                            // Show the dialog
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            // showingTrackInfo is set before showDialog(2) because onPrepareDialog
                            // fills the view only when it is true.
                            showDialog(2);
                        }
                    };
                    MetadataTask infoTask = new MetadataTask(listener);
                    trackInfoTask = infoTask;
                    infoTask.execute(item.getUri());
                } else {
                    gettingTrackInfo = item;

                    // Kick off a background job to get track info
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Dismiss the progress dialog
                            removeDialog(3);

                            // Display the results
                            gettingTrackInfo = null;
                            trackInfoTitle = item.getTitle();
                            // A null TrackInfo leaves artist, album and year empty, which hides
                            // their sections.
                            if (info != null) {
                                trackInfoArtist = info.getArtist();
                                trackInfoAlbum = info.getAlbum();
                                trackInfoYear = info.getYear();
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;

                            // Show the dialog
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };

                    // Assets are read through a file descriptor; other URIs go to
                    // RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String assetPath = item.getUri();
                            // Assets are opened under the playlist's folder when it has one:
                            // folder "music" and URI "a.mp3" open "music/a.mp3". Without a
                            // playlist, the folder the playlists are built with is used.
                            String folderName = playlist != null ? playlist.getFolder()
                                    : "Radio97439/radio_playlist_464585_378700_97439";
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing.
                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                            infoTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // The fallback is posted so the dialog swap runs after this
                            // onPrepareDialog call returns; it shows dialog 2 with just the title
                            // and description.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        gettingTrackInfo = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;

                                        // Show the dialog
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.getUri());
                    }
                }
            } else {
                // Dismiss the progress dialog
                if (handler != null) {
                    // With no item, the progress dialog is removed after this call returns and a
                    // toast reports the failure.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio97439.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as phone capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at trackIndex, not a live
     * stream, and telephony unless the type is not a ringtone; each failure shows its own toast.
     * On success SetRingtoneService is started with the item, the playlist's folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (!selectedItem.getType().isLiveStream()) {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Create intent and start service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).
                                show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and the callers
     * here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Creates an intent to share what we're currently listening to
     */
    private Intent createShareIntent() {
        // Prefers what the service is playing: its now-playing text, unless empty or equal to the
        // no_track string, put into listening_to, plus the item's URI when it is shareable.
        // Without an active service it describes the playlist's current item, and when that still
        // yields nothing it names the app. For example, playing Song with a shareable URI gives
        // listening_to with Song, a space, then the URI.
        String intentText = "";
        if (audioService != null && audioService.isActive()) {
            // Get the current track title and add it if it's valid
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                intentText = getString(R.string.listening_to, trackTitle);
            }

            // Get the current audio item and add its address if it's a shoutcast stream
            AudioItem selection = audioService.getCurrentItem();
            if (selection != null && selection.hasShareableUri()) {
                if (intentText.length() > 0) {
                    intentText += " ";
                }
                intentText += selection.getUri();
            }
        } else if (playlist != null) {
            int position = playlist.getCurrentIndex();
            // -1 means the playlist has no current track.
            if (position != -1) {
                // Build description of selection
                intentText = describeItem(playlist.getCurrentItem());
            }
        }
        if (intentText.length() == 0) {
            String actionBarTitle = ThemeHelper.getAppName(this, actionBarStyle);
            intentText = (getString(R.string.listening_to, actionBarTitle));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, intentText);

        return intent;
    }

    /**
     * Describes the specified AudioItem in a human-readable text string
     *
     * @param item The AudioItem to describe
     * @return A human-readable string describing the specified AudioItem
     */
    private String describeItem(AudioItem item) {
        // Builds title (artist, album, year), leaving out empty parts: title T, artist A, no album
        // and year 1999 give T (A, 1999). A shareable URI is appended after a space. With no title
        // the URI alone is used, and the result is passed into the listening_to string either way;
        // a null item gives an empty argument.
        String intentText = "";
        if (item != null) {
            // Use the specified item's title
            intentText = item.getTitle();
            if (intentText != null && intentText.length() > 0) {
                // If we have enough information, append the artist, album, and/or year
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    intentText += " (";
                    if (hasArtist) {
                        intentText += artist;
                        if (hasAlbum) {
                            intentText += ", " + album;
                        }
                        if (hasYear) {
                            intentText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        intentText += album;
                        if (hasYear) {
                            intentText += ", " + year;
                        }
                    } else if (hasYear) {
                        intentText += year;
                    }
                    intentText += ")";
                }

                // For a shoutcast stream, append its address to the share text
                if (item.hasShareableUri()) {
                    if (intentText.length() > 0) {
                        intentText += " ";
                    }
                    intentText += item.getUri();
                }
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    // Use the url as item title if we don't have a more descriptive title
                    intentText = item.getUri();
                } else {
                    intentText = "";
                }
            }
        }

        return getString(R.string.listening_to, intentText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and starts its current track, or track 0
            // without a playlist, with the same player type used for binding.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the list redraws, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move the playlist's current track back
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move the playlist's current track forward
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Get current shuffle mode and toggle it
                Playlist.ShuffleMode mode = getShuffleMode();
                String toastText;
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toastText);
            } else if (id == R.id.indicator_repeat_box) {
                // Step to the next repeat mode, starting from the saved one (OFF if none)
                Playlist.RepeatMode mode;
                try {
                    mode = getRepeatMode();
                } catch (IllegalArgumentException e) {
                    mode = Playlist.RepeatMode.OFF;
                }
                String toastText;
                // Cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value returns
                // without saving.
                switch (mode) {
                    case ALL_TRACKS:
                        // Change from repeating all to repeating none
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;

                    case ONE_TRACK:
                        // Change from repeating one track to repeating all
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;

                    case OFF:
                        // Change from repeating none to repeating one track
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;

                    default:
                        return;
                }
                setRepeatMode(mode, toastText);
            }
        }
    }

    /**
     * Swaps the refresh item's icon for an indeterminate progress view; without the item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time, progress loop and play/pause buttons from the service, but only when
     * the service plays this playlist. An inactive service shows 0:00, and the title is read from
     * the service only when titleText is null.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            boolean playlistPlaying = isPlaylistPlaying();
            if (playlistPlaying) {
                // Update playback
                if (audioService.isActive()) {
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        // -1 from the service means no position and shows 0:00.
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    // If the track is playing, keep updating the progress
                    if (audioService.isPlaying()) {
                        // Starts the 1000 ms progress loop, which reposts itself while playing, in
                        // place of an earlier one.
                        if (timeText != null) {
                            timeText.removeCallbacks(progressUpdater);
                            timeText.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                // Update play/pause state
                boolean playing = audioService.isPlaying();
                // The buttons follow isPlaying whether or not the service is active.
                this.updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Asks the playlist manager to load the playlist, accepting a saved copy up to the given age
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.selrinex.Radio97439.PlaylistManager.action.LOAD", null, this,
                Radio97439_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97439_playlist.json");
        // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts the manager's
        // playlist and PLAYLIST_NOT_LOADED starts an expansion.
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Saves the playlist to disk
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97439.PlaylistManager.action.SAVE", null, this,
                Radio97439_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97439_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE request
        // starts.
        Radio97439_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the audio service's playlist in line with the given playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a playlist that differs in content from the activity's and is not
        // the same playlist as newPlaylist, nothing changes. Otherwise the service's position
        // carries over: its index if the item there is its current item, else the current item's
        // index in newPlaylist, found by item and then by URI. The playback state is copied and
        // newPlaylist is loaded; a service with no playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.resetSeed();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = audioServicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its current item sits at index 7 of
                    // newPlaylist; the lookup finds 7 and that becomes the current index. A failed
                    // lookup gives -1 and the index is left alone.
                    if (position == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Determine the current item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // Update saved position if valid
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Load the new playlist into the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Pause shows only while playing and while the service plays this playlist; Play shows
     * otherwise. Buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playlistPlaying = isPlaylistPlaying();
        playing = playing && playlistPlaying;

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily; a layout without the view ignores the text.
        if (timeText == null) {
            timeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored first, so the title survives in the instance state even without a
        // title view.
        statusText = title;

        if (titleText == null) {
            titleText = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Broadcast Receiver that gets playback updates from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistPlaying = isPlaylistPlaying();
            if (playlistPlaying) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    // Update UI
                    String stateDescription = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // STATE must name a PlaybackState constant; valueOf throws for any other
                    // string, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescription);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already counts as playing for the buttons, so Pause shows
                            // while the track starts.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused starts the blink; Preparing, Playing and Stopped stop it and
                            // leave the time visible.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // onStop dropped the seek bar, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            // A real title is blanked on stop; the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The list redraws after every state change so the rows follow the service.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // A missing SEEK_POSITION counts as 0.
                        int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. Non-empty text arriving while stopped
                    // blanks the title, unless the title is already the no_track string, in which
                    // case the new text is shown.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // Show the specified error message
                    String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver for AudioCacheService updates; it ignores them
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97439 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED adopt the manager's playlist
     * with the saved repeat and shuffle modes, sync it into the service and refill the list;
     * NOT_LOADED starts an expansion; an ERROR with ERROR_EXPANDING status hides the spinner;
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service takes the new playlist
                // when it has none or holds this activity's old playlist.
                boolean autoplay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoplay = true;
                }

                // Take over the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio97439_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    populateList(getListView());

                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (autoplay) {
                        // autoplay is true only with a connected service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    // Force the UI to update to match the updated playlist
                    updatePlaybackUi();
                    // The UI is refreshed and the pause blink restarted for the new playlist
                    // instance.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoplay = true;
                }

                // Take over the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio97439_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    populateList(getListView());

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                // Clean up the UI
                hideRefreshProgress();
            } else if ("com.selrinex.Radio97439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selrinex.Radio97439.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Clean up the UI
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Synchronizes the state of the cached items with the current playlist and audio service state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and adapter the task reads; doInBackground
         * dereferences it first, so it must be assigned before execute.
         */
        Radio97439 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // Get settings
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean downloadCache = CacheSettings.isAutoDownload();
                if (radio.audioService != null) {
                    // Get the current item if the audio service plays this playlist
                    Playlist playlist = radio.audioService.getPlaylist();
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() as the current item.
                    boolean playlistPlaying = radio.playlist.isSamePlaylist(playlist);
                    AudioItem currentItem;
                    if (playlistPlaying) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = radio.playlist.size();

                    // Go through the entire playlist
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String key = item.getUri();
                            boolean isPlaylistItem = item.isSameAs(currentItem);

                            // Get cached item state
                            if (radio.cacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.cacheService.getItem(key);
                                if (cacheItem.isComplete()) {
                                    // Complete entries are marked unsaved unless keepCache is on
                                    // and the cache file exists; with keepCache off, every
                                    // complete entry is marked.
                                    boolean removeCachedTrack = true;
                                    if (keepCache) {
                                        // Verify that the cached resource is really there
                                        boolean validCache = false;
                                        if (radio.cacheService != null && key != null && key.length() > 0) {
                                            String cachePath = radio.cacheService.getFilePath(key);
                                            File cacheFile = new File(cachePath);
                                            validCache = cacheFile.exists();
                                        }

                                        // Only keep the track if we have a valid cache file
                                        removeCachedTrack = !validCache;
                                    }
                                    if (removeCachedTrack) {
                                        radio.cacheService.setSaved(key, false);
                                        modified = true;
                                    }
                                }

                                // Download queued items, or stop items that are no longer playing
                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // Queued entries start downloading when auto-download is on and
                                // the item is cacheable and not live.
                                if (downloadCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        radio.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isPlaylistItem) {
                                        radio.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Update the state of the current item
                            if (playlistPlaying && isPlaylistItem) {
                                // Update playback and pause state
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        radio.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Go through the entire playlist
                    int itemCount = radio.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String key = item.getUri();
                            if (radio.cacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.cacheService.getItem(key);
                                if (cacheItem.isComplete()) {
                                    boolean removeCachedTrack = true;
                                    if (keepCache) {
                                        // Verify that the cached resource is really there
                                        boolean validCache = false;
                                        if (radio.cacheService != null && key != null && key.length() > 0) {
                                            String cachePath = radio.cacheService.getFilePath(key);
                                            File cacheFile = new File(cachePath);
                                            validCache = cacheFile.exists();
                                        }

                                        // Only keep the track if we have a valid cache file
                                        removeCachedTrack = !validCache;
                                    }
                                    if (removeCachedTrack) {
                                        radio.cacheService.setSaved(key, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task is declared with raw types.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && modified.booleanValue()) {
                // Refresh the playlist view to update the cache state
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
