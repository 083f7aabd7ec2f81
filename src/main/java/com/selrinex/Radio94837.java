/*
 * Shows a playlist of audio tracks in a list and drives playback of it through a bound
 * AudioService, with play, pause, stop and track-info controls. onCreate either builds the
 * playlist from resource arrays or asks Radio94837_PlaylistManager to load or expand it; the
 * manager answers by broadcast, and PlaylistManagerReceiver installs the result. onStart binds the
 * audio service and registers the broadcast receivers, and onStop undoes both and saves the
 * playlist. When the service connects, the activity hands over its playlist or adopts the
 * service's matching one, and on a first launch it may start track 0. Service broadcasts and a
 * one-second progress runnable keep the title, time, seek bar and play/pause buttons current,
 * while a blink timer flashes the time while paused.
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
 * The activity is also the click listener for the play, pause and stop buttons that onCreate wires
 * up; onClick dispatches on the view id, and also handles prev, next and the shuffle and repeat
 * indicator boxes.
 */
public class Radio94837 extends SherlockListActivity implements View.OnClickListener {
    
    private static boolean featureEnabled = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; onCreate passes its
     * result for the "list" key to ThemeHelper.setupActionBar.
     */
    private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver(); 
    
    /**
     * Set when dialog 2 is first created in onCreateDialog; onPrepareDialog fills its fields each
     * time the dialog is shown, and onSaveInstanceState reads the scroll position of its scroll
     * view.
     */
    private View trackInfoView;
    /**
     * Any running sync is cancelled in onStop and the reference cleared, so a later stop does not
     * cancel it twice.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * These trackInfo values are what dialog 2 displays. The fetch listeners in onPrepareDialog
     * fill them, and they are written to and read from the saved-state bundle so the dialog can be
     * shown again with the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item. It is stored under
     * "GettingTrackInfo", and onCreate treats a restored non-null value as a fetch in progress
     * when choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * The task fetching track info. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the fetch listeners clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Chooses between building the playlist from resources and going through the playlist manager
     * for load, expand and save. It is kept in the saved-state bundle so a recreated activity
     * keeps the same path.
     */
    private boolean playlistIsExpandable;
    
    // Context menu options
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Only when true does onCreateOptionsMenu keep the share item and attach a share intent;
     * otherwise that item is removed. Context-menu sharing is controlled separately by
     * shareEnabled.
     */
    private boolean shareMenuEnabled = false;
    
    // Visibility of the blinking time view
    private boolean blinkVisible = false;
    
    // Activity
    private final Handler handler = new Handler();
    
    /**
     * True only when the activity is created without saved state. Whichever of onServiceConnected
     * or populateList first has both a service and a playlist decides whether to auto-play track
     * 0, then clears this flag so it happens at most once.
     */
    private boolean initialLoad;
    /**
     * Display rotation at creation, or -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * -1 means no theme has been resolved yet. onCreate resolves it once, and the value is then
     * used for action bar theming and the app name shown in share text.
     */
    int themeResId = -1;
    /**
     * Set in onRetainNonConfigurationInstance, which runs during a configuration change, and reset
     * in onPause.
     */
    private boolean isRetainingInstance;
    /**
     * List scroll state from onSaveInstanceState or onRestoreInstanceState. onResume applies it
     * once and then clears it, so a later resume does not jump back to an old position.
     */
    private Parcelable listState;
    /**
     * Non-null only while the options menu keeps the refresh item. Spinner calls made while it is
     * null are remembered in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    
    // Dialogs
    boolean showingTrackInfo;
    
    // List view
    private int listOffset;
    /**
     * The playlist this activity shows. It can be replaced by the service's instance in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver, so other code should not
     * keep its own copy of the reference.
     */
    private Playlist playlist;
    
    // Cache
    private CacheLoadTask cacheMonitor;
    
    // Track title
    private SeekBar seekBar;
    /**
     * Each of these views is looked up lazily by the setter or helper that uses it. onStop clears
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last title passed to setTrackTitle, kept even when no title view exists. It is saved
     * under "StatusText" and compared against the no_track string by the service receiver.
     */
    private String statusText;
    
    
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single toast is reused by showToast, so quick repeated taps replace its text instead of
     * stacking up new toasts.
     */
    private Toast statusToast = null;
    
    // Audio service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, so onStart does not bind a second time before the
     * connection arrives. onStop clears it together with serviceBound.
     */
    private boolean bindingRequested = false;
    private AudioService audioService;
    /**
     * Callbacks for the audio service binding that onStart and playTrack set up.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is assumed to be a ServiceBinder whose getService returns the
            // AudioService.
            audioService = (AudioService)((ServiceBinder)binder).getService();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stopped the blinker, so a service that is still paused on our playlist
            // restarts the blinking here after a rebind.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Since we own the playlist it's our responsibility to give it to the service 
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours; auto-play is switched
                // off so the handover alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance and points the adapter at it, so both sides share one
                    // object. If the playlists do not match, the service keeps its own untouched.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.syncPlaylist();

                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // If we don't have state information for any prior activity we'll 
                // assume that this is the first time the activity has been displayed.
                if (initialLoad) {
                    // Example: a stopped service starts track 0; a service paused on this same
                    // playlist is left alone; one paused on a different playlist switches to track
                    // 0; a playing service is never interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Same binder convention as the audio connection: a ServiceBinder wrapping the cache
            // service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            cacheBound = true;
            
            // On every connection the cache service is asked for this fixed item name.
            cacheService.requestItem("Radio94837_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops the cache monitor reference.
            cacheMonitor = null;
        }
    };
        
    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // findViewById returns null once the stub has been replaced by its inflated layout, so
        // this block only runs on the first inflation.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            // If inflation gives no view, the stub is hidden; otherwise the title text gets a
            // fixed grey color.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView playingTitle = (TextView)inflatedView.findViewById(R.id.track_title);
                if (playingTitle != null) {
                    // A color string the parser rejects throws IllegalArgumentException, which is
                    // ignored so the title keeps its default color.
                    try {
                        playingTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }

        
        // Each button is looked up only if not already set; every click is routed to onClick in
        // this activity.
        if (playButton == null) {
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

        // The theme id is resolved once and reused for action bar theming here and in onStart.
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

        // Set theme-specific backgrounds/images
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeResId);
        }
        
        ListView listView = getListView();
        
        // Create context menu
        registerForContextMenu(listView);
        
        // Restore activity
        boolean restoredGettingTrackInfo;
        // Restores the track-info state, status text, spinner state and expandability that
        // onSaveInstanceState wrote; the list scroll state comes back separately in
        // onRestoreInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-progress fetch counts the same as a dialog that was showing.
            restoredGettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default when no scroll position was saved, which happens whenever the
            // dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredGettingTrackInfo = false;
        }

        // Auto-play is considered only on a fresh launch, never after recreation from saved state.
        initialLoad = savedInstanceState == null;
        
        // Check whether the playlist manager already has a playlist
        boolean havePlaylist = Radio94837_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is not already loading or expanding, the activity chooses: an
        // expandable playlist is loaded from the manager's saved file, and otherwise it is built
        // directly from the resource arrays.
        if (!havePlaylist) {
            // Try to expand the playlist if it supports expanding
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94837_track_types, R.array.Radio94837_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                
                // Example: with no track info showing or being fetched, the maximum age is
                // 24*60*60*1000 = 86,400,000 ms, one day; otherwise 0 is passed.
                long maxAge = !showingTrackInfo && !restoredGettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the track resource arrays
                playlist = new Playlist.PlaylistBuilder(Radio94837.this).setFolder("Radio94837/radio_playlist_464585_378700_94837").setResources(Radio94837.this, R.array.Radio94837_track_files, R.array.Radio94837_track_titles, R.array.Radio94837_track_descriptions, R.array.Radio94837_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
    
                // For the resource-built playlist the list is filled at once; manager-provided
                // playlists are filled later, when PlaylistManagerReceiver gets the broadcast.
                populateList(listView);
            }
        }
        else {
            // If this is the first time we're being created, check whether the playlist can be expanded
            if (savedInstanceState == null) {
                // When the manager is already busy, expandability is still worked out on a fresh
                // launch so the refresh item appears; after recreation the saved values are used
                // instead.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94837_track_types, R.array.Radio94837_track_files);
                needRefreshAction = playlistIsExpandable;
            }
        
            // An expand already in progress shows the spinner, which is deferred through
            // progressPending if the menu does not exist yet.
            if (Radio94837_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        ActivityHelper.init(this);
        
        // The display rotation is recorded for lastRotation; it stays -1 when no default display
        // is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        LifecycleHelper.onStart(this);
        
        // Set theme-specific backgrounds/images
        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(actionBar, themeResId);

        // The play mode is read on every start so a change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getPlayMode(this);
        
        // Connect to the audio service
        if (!serviceBound && !bindingRequested) {
            // bindingRequested is set before the call so a second onStart cannot bind again before
            // onServiceConnected runs.
            bindingRequested = true;
            Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            // The same player type value, 3, is also sent with play requests in onClick.
            serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only if its field is null. onStop unregisters it and
            // clears the field, so registrations stay paired across start/stop cycles.
            IntentFilter intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED"); 
            intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.ERROR");    
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            } 
        }
        
        // Register for ringtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET"); 
            intentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            } 
        }
        
        // Register for playlist loaded/expanded broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
            intentFilter.addAction("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selrinex.Radio94837.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            } 
        }
        
        // If the service is already connected the controls are refreshed now; otherwise
        // onServiceConnected refreshes them later.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // See if we've already expanded the playlist
        if (this.playlistIsExpandable) {
            // Runs only when returning from a stopped state with an expandable playlist. An
            // EXPANDED status starts another expand request, a SAVED status reloads with a one-day
            // maximum age, and other statuses do nothing.
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Radio94837_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24*60*60*1000 = 86,400,000 ms, the same one-day age onCreate uses for a first
                // load.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        // Chain to superclass implementation
        super.onResume();

        // Restore the scroll position
        if (listState != null) {
            // Clearing listState after it is applied means only the position saved by the last
            // state save is restored, and only once.
            getListView().onRestoreInstanceState(listState);
            listState = null;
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
        // Scroll position and playlist state are written to preferences on every pause, so
        // populateList can put the list back where it was.
        LifecycleHelper.onPause(this);
        
        super.onPause();
        
        // Remember the playlist position
        savePlaylistPosition();
        
        // Reset here; it is true only between onRetainNonConfigurationInstance and the next pause.
        isRetainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        
        // Chain to superclass implementation
        super.onStop();

        // If the playlist can be expanded and the playlist manager is not stopped then save the current playlist
        if (playlistIsExpandable && !Radio94837_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is not saved while the manager is already saving or expanding.
            savePlaylist();
        }
        
        // Cancel any cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) allows the worker thread to be interrupted; doInBackground also checks
            // isCancelled on each pass of its loop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Disconnect from the audio service
        if (serviceBound) {
            // Unbinding happens only after a connection arrived. Both flags are cleared so the
            // next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and their fields cleared so onStart registers them fresh
            // next time.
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
        
        // Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
        // paused, the progress timer if playing.
        if (blinker != null) {
            // The time view is forced visible so it is not left hidden partway through a blink,
            // and both views drop any pending progress updates.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        
        // Null out the track title view
        trackTitleView = null;
        // Both views are found again lazily after the next start.
        seekBar = null;
        
        // Clears the spinner and any pending spinner request; onRestart or onCreate shows it again
        // if an expand is still running.
        hideRefreshProgress();
        
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        // Chain to superclass implementation
        super.onDestroy();

        // Cancel any outstanding track info tasks
        if (trackInfoTask != null) {
            // A fetch still running is cancelled so its listener does not try to show a dialog for
            // a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        // Release the audio service
        audioService = null;
        
        // Drawables are detached from the album art view before its reference is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Radios don't make use of retained data
        isRetainingInstance = true;
        
        // Only the flag is recorded; whatever the superclass returns is passed on unchanged.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save any information that may be needed after an orientation change or
        // after the application is pushed to the background and subsequently 
        // terminated at the system's discretion.
        
        // Chain to superclass implementation
        super.onSaveInstanceState(outState);

        // Save the list scroll position
        listState = getListView().onSaveInstanceState();
        // listState is stored in the field as well as the bundle, so a later onResume in the same
        // instance applies it too.
        outState.putParcelable("listState", listState);
        
        // The item is stored only while a fetch is in progress; onCreate reads a missing key as
        // null.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // Saved under the key "StartProgressWhenActionReady", which onCreate reads back into
        // progressPending.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onStart and before onResume, so the scroll state restored here is
        // applied by onResume.
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore the list scroll position
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds an empty playlist with the same folder and modes and registers it with the manager
     * through a static setter, then asks the manager to fill it from the resource arrays and save
     * it. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.selrinex.Radio94837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94837_PlaylistManager.class);
        
        // No resource arrays are set on this builder; the arrays go to the manager as intent
        // extras and the manager fills the playlist.
        Playlist expandingPlaylist = new Playlist.PlaylistBuilder(Radio94837.this).setFolder("Radio94837/radio_playlist_464585_378700_94837").setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (expandingPlaylist != null) {
            // The playlist is registered before startService so it is already in place when the
            // manager handles the request.
            Radio94837_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            
            playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94837_track_files);
            playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94837_track_titles);
            playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94837_track_descriptions);
            playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94837_track_types);
            playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94837_playlist.json");
            // Asks the manager to save after expanding, which is why the EXPANDED handler does not
            // call savePlaylist itself.
            playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistManagerIntent);
            
            showRefreshProgress();
        }
        else {
            // Unable to expand playlist
            Toast.makeText(Radio94837.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When no playlist could be built, the list is filled from whatever playlist the
            // activity already has.
            populateList(getListView());
        }
    }
    
    private void populateList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls only swap the playlist into the
            // existing adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(Radio94837.this, playlist, R.layout.audio_list_row_radio94837));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            
            // Restores the position savePlaylistPosition stored, from this activity's own
            // preferences; with nothing stored it starts at the top, index 0 and offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Restore the playlist position
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Same first-launch auto-play rule as onServiceConnected, needed when the playlist
            // arrives after the service connected.
            if (initialLoad && playlist != null && audioService != null) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }
    
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index is moved before the service is told to play, so the
            // service and the list rows agree on the current track.
            playlist.setCurrentIndex(trackIndex);
        }
        
        // The item is taken from the adapter at the same index, so an adapter must already be set;
        // a null item means nothing is played.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if (item != null) {
            // Play the selected item
            if (audioService != null) {
                // The service is given our playlist every time, even when it already holds it,
                // followed by a sync with auto-play off.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio94837.this, audioService.getClass());
                intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
                // The play action carries the track index. Clearing trackTitleView next makes
                // updatePlaybackUi read the now-playing text again.
                startService(intent);

                // Reset the track title view reference
                trackTitleView = null;
                if (!serviceBound) {
                    // First time the service is used, bind to it
                    bindingRequested = true;
                    // When not yet bound, the same play intent is also used to bind;
                    // onServiceConnected then refreshes the controls.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View itemView, int pos, long id) {
        // The row position plus listOffset gives the playlist index; with an offset of 0, tapping
        // row 3 plays track 3. Negative results are ignored.
        int trackIndex = listOffset + pos;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        
        super.onListItemClick(listView, itemView, pos, id);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The new mode goes to the service, to the local playlist, and into shared
            // preferences, where getRepeatMode reads it back.
            audioService.setRepeatMode(mode);
        }
        
        // Make sure the local playlist also reflects the new repeat mode
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        // Save the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode sees the new value straight away,
                // for example in the next repeat-box tap.
                edit.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The shuffle mode affects this activity's playlist
        if (playlist != null) {
            // Both the local playlist and the service's are updated, since after
            // onServiceConnected they may or may not be the same object.
            playlist.setShuffleMode(mode);
        }
        
        // And the audio service's copy of the playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
        }
        
        // Save the playlist shuffle mode
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is persisted under "PLAYLIST_MODE"; getShuffleMode does not read it, it
                // takes the mode from the live playlist or service instead.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * The mode is taken from the local playlist if there is one, then from the service, and
     * SEQUENTIAL is used when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Try to get the shuffle mode from the current playlist
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
    private void savePlaylistPosition() {
        // Stores the first visible row and the pixel offset of its top edge; an empty list gives
        // offset 0. The player state and current index are added when a playlist exists.
        int index = getListView().getFirstVisiblePosition(); 
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // These values go into the activity's own preferences, not the
                    // "com.selrinex.AudioActivity" file that holds the repeat and shuffle modes.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource into the menu
        MenuInflater menuInflater = getSupportMenuInflater();

        // The radio menu is inflated first, so the share item can be configured or removed before
        // the default items are added.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Configure the share menu item or remove it
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    // Share history is kept in a file named "share_history.xml"; the intent is
                    // built once here from the state at menu creation.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Add the default application items
        menuInflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is kept only when the playlist can be expanded. A spinner requested
        // before the menu existed is shown now, which clears progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            // Clearing the reference makes later spinner calls only set or clear progressPending.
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
        boolean handled = false;

        // Items left unhandled by this switch fall through to ThemeHelper.handleOptionsItem and
        // then to the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop the audio service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio94837.this, audioService.getClass()));
                }
                handled = true;
                break;
                
            case R.id.refresh:
                // The scroll position is stored before expanding so populateList can restore it
                // when the new playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
                
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
                
            // The shuffle cases leave handled false, so after switching mode the item is also
            // offered to ThemeHelper and the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists; without one they go
                // to the fallbacks.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track:
                // This item always shows the no_current_track message.
                Toast.makeText(Radio94837.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }
    
    private boolean isPlaylistActive() {
        // True only when the service is bound and holds the same playlist as this activity; the
        // receiver and most playback UI updates depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Populates the context menu; if no items are added the menu is not displayed
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Add the items to the context menu
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // The list position, with listOffset added, gives the playlist index; the menu items carry
        // the raw position as their item id, and the group id says which action to run.
        int trackIndex = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                // Group 6 opens track info; it is added only when an item exists at that index.
                menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the option flag and a phone-capable device.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {        
        boolean handled = false;
        
        // onCreateContextMenu stored the row position as the item id, so it is turned back into a
        // playlist index by adding listOffset, and the group id chooses the action.
        int menuId = item.getItemId();
        if (menuId != -1) {
            int pos = menuId;
            int trackIndex = listOffset + pos;
            switch (item.getGroupId()) {
                case 1:  // Ringtone
                    if (ringtoneEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                    
                case 2:  // Notification sound
                    if (notificationSoundEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                    
                case 3:  // Alarm sound
                    if (alarmSoundEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                case 4:  // Share
                    // Shares a description built by describeTrack; a toast explains why nothing is
                    // shared when there is no playlist or no item.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String trackDescription = describeTrack(item2);
                                // An empty description is replaced by the listening_to text with
                                // the app name.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else {
                                Toast.makeText(Radio94837.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio94837.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                    
                case 6:  // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // for id 3 reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                    
                case 11:  // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams are downloaded. A bound
                        // cache service is called directly, and the break leaves the switch so the
                        // intent is not also sent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.getUri(), false, true);
                                break;
                            }
                            // Without a bound cache service the download is requested through an
                            // intent; this case sets AUTOPLAY to true and the cache-only case sets
                            // it to false.
                            Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                            cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                    break;
                    
                case 12:  // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.getUri(), false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                            cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                    
                case 13:  // Cancel caching
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at this index.
                case 14:
                    playTrack(trackIndex);
                    break;
                    
                case 15:
                    playTrack(trackIndex);
                    break;
                    
                case 16:  // Pause the active track
                    // Pause and stop apply only when this index is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        
                        startService(new Intent(audioService.getPauseAction(), null, Radio94837.this, audioService.getClass()));
                    }
                    break;
                    
                case 17:  // Stop the active track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        
                        startService(new Intent(audioService.getStopAction(), null, Radio94837.this, audioService.getClass()));
                    }
                    break;
                    
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updatedList;
                        // If the track is the one currently active in the service, its playback
                        // position is reset; in either case its cached byte count is set to 0 when
                        // a cache service exists, and the rows are refreshed only when something
                        // changed.
                        boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (sameAsCurrent) {
                            // The active track is being removed so stop it first
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setBytes(playlist.getUri(trackIndex), 0);
                            }
                            updatedList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(trackIndex), 0);
                            updatedList = true;
                        }
                        else {
                            updatedList = false;
                        }
                        
                        if (updatedList) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:  // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // As with downloads, a bound service is called directly and the
                                // break skips the intent path.
                                cacheService.deleteItem(audioItem.getUri());
                                break;
                            }
                            Intent deleteCacheIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                            startService(deleteCacheIntent);
                        }
                    }
                    break;
                    
                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // assignment below.
                    return super.onContextItemSelected(item);
                    
            }
            // Every group the switch recognises counts as handled, even when its guard conditions
            // skipped the action.
            handled = true;
        }

        if (!handled) {
            // Call the superclass method
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) { 
        Dialog dialog;
        // Dialog ids: 0 comes from DialogFactory, 2 is the track info display and 3 is the
        // progress dialog shown while info is fetched.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
                
            case 2:  // Track info
                // The inflated view is kept in a field because a managed dialog is created once
                // and refilled by onPrepareDialog each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing by OK and cancelling clear showingTrackInfo, so a
                                // later recreation does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
    
            case 3:  // Getting track info
                // An indeterminate spinner stays up until the fetch listener removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);            
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog rather than dismiss, so the next showDialog(3) builds
                            // it again and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Called by Android immediately before showing a dialog
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider line and text only when its value is non-empty; otherwise all three are
            // hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title text in its place.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has been laid out;
                            // scrolling during prepare would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch: live streams query stream metadata, assets are read from
            // the app's assets, and other items use a remote lookup. Every path ends by removing
            // dialog 3 and showing dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;

                    // Live audio stream, get the stream's metadata
                    MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
                        @Override
                        public final void onMetadata(final ShoutcastInfo info) {
                            // The progress dialog is removed before dialog 2 is shown so the two
                            // are never up at once.
                            removeDialog(3);

                            trackInfoItem = null;
                            
                            // The comparison with ShoutcastInfo.empty() is by reference, so only
                            // that exact instance counts as empty.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineEnd = System.getProperty("line.separator");
                                // Example: station "Jazz FM" playing "Blue Train" gives the title
                                // "Jazz FM", two line breaks, then "Blue Train"; with no song
                                // title only the station title is used.
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.getTitle() + lineEnd + lineEnd + info.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = (item.getTitle());
                                }
                                
                                // Five lines: online when getStatus is non-zero and offline
                                // otherwise, then current and unique listeners, peak, maximum and
                                // bitrate.
                                trackInfoShoutcast =
                                        (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnd + 
                                        getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lineEnd + 
                                        getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineEnd +
                                        getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineEnd + 
                                        getString(R.string.metadata_bitrate, info.getBitrate());
                            }
                            else {
                                trackInfoTitle = (item.getTitle());
                                trackInfoShoutcast = "";
                            }
                            
                            // Streams carry no artist, album or year, so those sections are
                            // hidden; the scroll position restarts at the top.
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
                    // The task is stored so cancelling dialog 3 or onDestroy can cancel it;
                    // execute runs it on a worker thread with the stream URI.
                    MetadataTask metadataTask = new MetadataTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener trackInfoListener;
                    trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The item's own title and description are always used; a null info
                            // result hides the artist, album and year sections.
                            removeDialog(3);
                            trackInfoItem = null;
                            trackInfoTitle = (item.getTitle());
                            if (info != null) {
                                trackInfoArtist = (info.getArtist());
                                trackInfoAlbum = (info.getAlbum());
                                trackInfoYear = (info.getYear());
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = (item.getDescription());
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                        
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.getUri();
                            // Assets live under the playlist folder. Example: folder "music" and
                            // uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                            // on its own.
                            String playlistPath = playlist != null ? playlist.getFolder() : "Radio94837/radio_playlist_464585_378700_94837";
                            String trackPath = playlistPath == null || playlistPath.equals("") ? assetPath : playlistPath + "/" + assetPath;
                            assetInfoTask.execute(getAssets().openFd(trackPath));
                        }
                        catch (IOException ex) {
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is compressed or missing; the dialog is then shown
                            // with the basic title and description only.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted so the dialog swap happens after this onPrepareDialog
                                // call has returned, not inside it.
                                handler.post(new Runnable() { 
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = (item.getTitle());
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = (item.getDescription());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });                                    
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.getUri());
                    }
                }
            }
            else {
                // With no item to fetch, dialog 3 is removed on a later turn of the main loop and
                // an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() { 
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio94837.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

    // Utility routines
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only a device reporting
        // PHONE_TYPE_NONE counts as not a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setAsSound(int position, int type) {
        // Setting a sound needs mounted external storage. Live streams are refused, as are
        // ringtones on devices without phone service; the work itself is handed to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                
                if (selectedItem != null) {
                    // Check if the item is a live audio stream and inform the user it cannot be set if it is
                    if (selectedItem.getType().isLiveStream()) {
                        // Audio stream
                        Toast.makeText(Radio94837.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Ringtones cannot be set on wifi devices so inform the user of this
                            Toast.makeText(Radio94837.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as a RINGTONE_SET or
                            // ERROR broadcast.
                            Intent intent = new Intent(Radio94837.this, SetRingtoneService.class);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio94837.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio94837.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio94837.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone); 
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
                
            default:
                // Only the three RingtoneManager types used by the context menu are accepted; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private Intent createShareIntent() {
        // Create the share target intent
        String trackDescription = "";
        
        // While the service is active, the text is built from the now-playing text plus the
        // current item's URI when it is shareable. Example: "Song X" becomes the listening_to text
        // for "Song X" followed by a space and the URI.
        if (audioService != null && audioService.isActive()) {
            // Something is playing so get this track's title 
            String nowPlaying = audioService.getNowPlayingText();
            // An empty now-playing text, or one equal to the no_track text, gives no listening_to
            // prefix; only a shareable URI may then be added.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                trackDescription = getString(R.string.listening_to, nowPlaying);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";                            
                    }
                    trackDescription = trackDescription + item.getUri();                        
                }
            }
        }
        else {
            // When nothing is active, the playlist's current item is described; an index of -1
            // means there is no current item.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDescription = describeTrack(playlist.getCurrentItem());
            }
        }
        
        // The app name is used when nothing else produced any text.
        if (trackDescription.length() == 0) {
            trackDescription = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
        }
        
        Intent mainShareIntent = new Intent(Intent.ACTION_SEND);
        mainShareIntent.setType("text/plain");
        mainShareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        
        return mainShareIntent;
    }
    
    /**
     * Builds "title (artist, album, year)" listing only the non-empty parts, then appends the URI
     * when it is shareable. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackDescription;
        
        if (item != null) {
            // Get the track's title
            trackDescription = item.getTitle();
            if (trackDescription != null && trackDescription.length() > 0) {
                // Append the non-blank details in brackets, separated by commas
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // With none of artist, album or year, the title stays without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackDescription + " (";
        
                    if (hasArtist) {
                        details = details + artist;
                        
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
        
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }

                    trackDescription = details + ")";
                }
                
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";                            
                    }
                    trackDescription = trackDescription + item.getUri();                        
                }
            }
            else {
                // Without a title the URI stands in, or an empty string when there is no URI
                // either.
                String trackLink = item.getUri();
                if (trackLink != null && trackLink.length() > 0) {
                    trackDescription = item.getUri();
                }
                else {
                    trackDescription = "";
                }
            }
        }
        else {
            trackDescription = "";
        }

        // Every result, even an empty one, is passed through the listening_to format.
        return getString(R.string.listening_to, trackDescription);        
    }

    // Whether the cached file for the given URI exists
    private boolean isCacheFilePresent(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the cache service gives for it.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible
    private void syncWithService(Playlist newPlaylist) {
        // With no service playlist, the new one is handed over directly. Otherwise it is handed
        // over only when the service's playlist already equals ours or is the same playlist as the
        // new one, and in the latter case the service's current track is carried over first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone, and this method returns
                    // without handing over anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    // Use the audio service's current track if there is one
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is used when it points at the item the
                    // service is playing; otherwise the item is looked up in the new playlist,
                    // first by item and then by URI, and -1 results when nothing matches.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Find the track by its URI instead
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    
                    // Move the playlist's track to the active position if possible
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist also takes on the service's playback state before it is handed
                // over.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // broadcasts about other playlists never touch these views.
            if (isPlaylistActive()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name; valueOf throws if it is missing or not a
                    // PlaybackState constant.
                    final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (playerState) {
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // steady time text, and clears the title unless it is the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Clear the track title
                                setTrackTitle("");
                            }
                            break;
                        }
                                
                        // Preparing shows the new title and the pause button at position zero
                        // before any progress broadcast arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                            
                        // Playing goes through updatePlaybackUi, which also restarts the
                        // once-a-second progress runnable.
                        case Playing: {
                            updatePlaybackUi();
                            
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        
                        // Paused shows the play button and starts blinking the time; Playing,
                        // Preparing and Stopped stop it.
                        case Paused: {
                            updatePlayPauseButtons(false);
    
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }
                    
                    // Rows are refreshed after any state change so their playback indicators
                    // follow the service.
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
                        // The seek bar and time text both follow the reported position; the time
                        // text is updated even when there is no seek bar.
                        int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, a new text is
                    // blanked instead, unless the title currently shows no_track.
                    String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        // Show "no track" if there is no meta data
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio94837 activity;
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Handles playlist manager results. LOADED and EXPANDED install the new playlist with the saved
     * repeat mode and the current shuffle mode, sync the service, and refresh the list. LOADED also saves
     * the list; EXPANDED does not, because the expand request asked the manager to save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the audio service has a playlist then hold on to it for now
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat and shuffle modes are read before the playlist field is replaced, so
                // getShuffleMode still returns the outgoing playlist's mode; the service check
                // just above also compares against the outgoing playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Radio94837_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist keeps the user's repeat and shuffle choices, then is synced
                    // with the service before the list is filled.
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    
                    // Make sure we stay in sync with the audio service's playlist
                    syncWithService(playlist);
                    
                    // Refresh the list view
                    populateList(getListView());
                    
                    // A loaded playlist is saved back through the manager; the EXPANDED branch
                    // skips this because the expand request already asked the manager to save.
                    savePlaylist();

                    // When the service had no playlist or held the outgoing one, it is explicitly
                    // given the new playlist, even if syncWithService returned early.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    
                    // Synchronize the UI
                    updatePlaybackUi();
                    
                    // Like onServiceConnected, blinking resumes when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, whose result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the audio service has a playlist then hold on to it for now
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Attempt to retrieve the playlist the manager created
                Playlist newPlaylist = Radio94837_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    
                    // Make sure we stay in sync with the audio service's playlist
                    syncWithService(playlist);
                    
                    // Refresh the list view
                    populateList(getListView());
                    
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                
                // The spinner is hidden even when the manager produced no playlist.
                hideRefreshProgress();
            }
            else if ("com.selrinex.Radio94837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selrinex.Radio94837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                            
                        default:
                            break;
                    }
                }
            }
         }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * doInBackground reads the playlist and services through this reference, so it must be set
         * before the task runs.
         */
        Radio94837 activity;
        
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Walks the playlist, adjusting the cache service's saved flag and state for each
            // track. changed tells onPostExecute whether the rows need refreshing.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once at the start of the pass.
                boolean deleteInvalid = CacheSettings.isCacheEnabled();
                boolean saveToCache = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing a different playlist, an empty item is compared
                    // instead, so no track counts as currently playing.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.getUri();
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A complete entry is marked unsaved unless caching is enabled and
                                // its file exists. Example: complete, caching enabled, file
                                // missing gives setSaved(false); complete with caching disabled is
                                // always marked unsaved.
                                if (cacheItem.isComplete() && !(deleteInvalid && activity.isCacheFilePresent(fromUri))) {
                                    activity.cacheService.setSaved(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.getState();
                                if (saveToCache && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // current track of the active playlist is set to STOPPED.
                                    if (!isPlaying || !currentlyPlaying) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlaying && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    AudioItem item;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.getUri();
                            // Without a service only the saved-flag rule runs; states are not
                            // touched.
                            if (activity.cacheService.hasItem(fromUri) && activity.cacheService.getItem(fromUri).isComplete() && !(deleteInvalid && activity.isCacheFilePresent(fromUri))) {
                                activity.cacheService.setSaved(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The adapter is refreshed only when the pass changed something and was not cancelled.
            if (!isCancelled() && result.booleanValue()) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio94837.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist, after
                    // handing the playlist to the service.
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio94837.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop the audio service
                    startService(new Intent(audioService.getStopAction(), null, Radio94837.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays our playlist, prev and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    // Move to the prior track
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, Radio94837.this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    // Move to the previous track but don't start playing it
                    playlist.previous();
                    // Redraws the rows so the new current track is marked.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio94837.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    // Move to the next track
                    Intent playIntent = new Intent(audioService.getNextAction(), null, Radio94837.this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    // Move to the next track but don't start playing it
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio94837.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, using the persisted mode
                // as the starting point.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Show the progress view in place of the refresh icon, or defer until the menu item exists
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with an indeterminate progress view and clears the pending
            // request.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

            progressPending = false;
        }
        else {
            // onCreateOptionsMenu sees this flag and shows the spinner once the refresh item
            // exists.
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Restore the refresh icon
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The pending request is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not show a spinner that is no longer wanted.
        progressPending = false;
    }
    
    // The blinking timer
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the time view from the flag and then flips the flag, so with the flag
            // false on the first tick the text is hidden, then shown on the next, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // This runnable must run on the UI thread in order to access the views
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows "0:00" and is still passed to the seek bar.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    
                    // Repeat with a delay if still playing
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself every 1000 ms only while the service is
                        // playing; onStop removes it from both views.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                         
                    // Repeat with a delay if still playing
                    if (audioService.isPlaying()) {
                        // Without a seek bar the repeat is posted on the time view instead.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private void updatePlaybackUi()
    {
        // Does nothing unless the service plays our playlist. An active service updates the title
        // if none is held, the time and the progress timer; an inactive one shows "0:00".
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is re-read only when trackTitleView was cleared, as playTrack and
                // onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                // Update the time view and start the progress timer if the audio service is playing
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Pending updates are removed before posting, so repeated calls keep a single
                    // chain; otherwise each call would add another self-reposting runnable.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
             
            // Update the play / pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerIntent = new Intent("com.selrinex.Radio94837.PlaylistManager.action.LOAD", null, this, Radio94837_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94837_playlist.json");
        // The request names the saved playlist file and a maximum age; the manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }
    
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.selrinex.Radio94837.PlaylistManager.action.SAVE", null, this, Radio94837_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94837_playlist.json");
        // The playlist goes to the manager through a static setter, not the intent, and is set
        // before startService so the manager finds it when it handles the request.
        Radio94837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and our playlist is active; otherwise the
        // play button is.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created once with empty text and then reused, so each new message
            // replaces the one on screen.
            if (statusToast == null) {
                // Create the status toast if necessary and reuse it afterwards
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }
    
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText is recorded even when there is no title view yet, so it can be saved and
        // restored later.
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
