/*
 * Shows a radio station's track list and drives playback through a bound AudioService, which also
 * broadcasts state back to the activity. The Playlist is built directly from resource arrays, or,
 * when Playlist.isExpandable says so, it is loaded, expanded and saved by
 * Radio97384_PlaylistManager, which hands the result back through a static getter and a broadcast.
 * PlaylistManagerReceiver then installs the new list, gives it to the service and rebinds the
 * adapter. The playlist field is shared by the activity, the list adapter and, once reconciled,
 * the service. onStart binds the service and registers the receivers, and onStop must undo each of
 * those steps. Repeat and shuffle choices are stored as enum names in a named preferences file.
 * The list scroll position goes to the activity's own preferences.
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
 * A list activity that also acts as the click listener for the play, pause, stop, previous, next,
 * shuffle and repeat controls. Most of its state is kept in fields. Some fields are rebuilt from
 * the saved-instance bundle in onCreate, and some are looked up again after onStop sets them to
 * null.
 */
public class Radio97384 extends SherlockListActivity implements View.OnClickListener
{
    // Flags
    private static boolean initialized = true;

    // Theme id defines the icon and list style
    int themeId = -1;
    /**
     * Static, so one resolver is shared by every instance of this activity. onCreate asks it for
     * the action bar setup under the key "list".
     */
    private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

    // Player type indicates whether the list uses the stream or remote url
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for displaying status messages
    private Toast statusToast = null;

    // Service and receivers
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds. onServiceDisconnected also clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, so a second onStart cannot bind again while the first
     * connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * On connect, this stores the service, refreshes the now-playing controls, resumes the pause
     * blink, and then reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Expects the binder to be a ServiceBinder; any other binder type throws
            // ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).getService();
            serviceBound = true;

            // Has to run after audioService is assigned, because updateNowPlayingUi returns
            // without doing anything while the service is null or playing another playlist.
            updateNowPlayingUi();

            // onStop halts the blink, so a service that is still paused on this playlist when the
            // activity comes back starts the blink again here.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null) blinkHelper.start();
            }

            // The service outlives the activity. If it already holds a non-empty playlist that
            // matches ours, its instance is adopted so the current index and shuffle order come
            // from the service. Otherwise our list is pushed to the service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's track list.
                        playlist = servicePlaylist;
                        // The same three-call hand-over (setPlaylist or adopt, syncPlaylist,
                        // setAutoPlay(false)) is repeated in playTrack and in several context-menu
                        // actions.
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);

                        // Update the list view.
                        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        if (adapter != null)
                        {
                            // The adapter is pointed at the service's instance, so list rows show
                            // the same current track that the service is playing.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Reached when the service has no playlist or an empty one, so this activity's
                    // list becomes the service's list.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }

                // firstLaunch is true only when onCreate had no saved state. Track 0 starts once,
                // and only if the service is stopped, or paused on a different playlist. Clearing
                // the flag also stops refreshList from starting it a second time.
                if (firstLaunch)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingPlaylist()))
                    {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null. setRingtoneReceiver and playlistManagerReceiver follow the same
     * pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service, receiver, and connection
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheBound;
    /**
     * Assigned only through audioCacheConnection. While it is null, the download and delete
     * context actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects, so it never outlives that connection.
     */
    private CacheLoadTask alarmHelper;
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            // Marks the cache connection live, then asks the cache service for the item named by
            // the fixed cache file name.
            cacheBound = true;

            // Initialize the cache settings.
            audioCacheService.requestItem("Radio97384_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            alarmHelper = null;
        }
    };

    // Views
    boolean showingTrackInfo;
    /**
     * The content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the track info description. It is restored after layout in
     * onPrepareDialog and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the last fetched track details and survive rotation through
     * the bundle. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before the "getting info" dialog is
     * shown and cleared when the result or a failure arrives. It is saved in the bundle, and in
     * onCreate its presence forces an immediate playlist reload.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch (MetadataTask, AssetInfoTask or RemoteTrackInfoTask). Keeping it lets
     * a dialog cancel or onDestroy stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null, which makes
     * updateNowPlayingUi write the service's now-playing text again on its next pass.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by the state and position broadcasts, and set to null in onStop. While it is
     * null, progressUpdater updates only the time text.
     */
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The title text last shown. It is saved in the bundle, and the Stopped handling compares it
     * with the no_track string before blanking it.
     */
    private String statusText;

    // Flags
    private boolean configRetained;
    private boolean needRefreshAction;          // Flag to show the refresh action.
    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet.
     * onCreateOptionsMenu then shows the progress and clears it.
     */
    private boolean startProgressWhenReady;     // Start the refresh action progress when it's ready.

    // Playlist
    private Playlist playlist;                  // the playlist
    /**
     * Computed from the track type and file arrays. It decides whether onCreate loads through the
     * manager, whether onRestart checks the manager's status, and whether onStop saves.
     */
    private boolean playlistExpandable;         // Playlist needs to be loaded from playlist service.
    /**
     * Added to a list position to get a playlist index. It is never assigned in this class, so it
     * stays 0 and positions map one-to-one onto indices.
     */
    private int playlistOffset;
    /**
     * Allows one automatic start of track 0 per fresh launch. Whichever of onServiceConnected or
     * refreshList first has both a service and a playlist uses it and clears it.
     */
    private boolean firstLaunch;

    // Sync cache state with service
    private CacheSyncTask cacheSyncTask;

    // Task handlers
    private final Handler handler = new Handler();

    // Display rotation at creation time
    private int displayRotation = -1;

    // Dialog ids
    private static final int ALERTDIALOG_VIEW_TRACK_INFO_ID         = 2;
    /**
     * The ids that onCreateDialog and onPrepareDialog switch on. Id 0 is also handled there and is
     * built by DialogFactory.
     */
    private static final int ALERTDIALOG_GETTING_TRACK_INFO_ID      = 3;

    // Shared preference constants
    private static final String PREFERENCES_CONTEXT                 = "com.selrinex.AudioActivity";// preferences file
    /**
     * Values are written with mode.name() and read back with valueOf, so renaming a RepeatMode or
     * ShuffleMode constant makes valueOf throw IllegalArgumentException on older saved
     * preferences.
     */
    private static final String PREFERENCE_REPEAT_MODE              = "REPEAT_MODE";      // don't change - affects saved prefs
    private static final String PREFERENCE_SHUFFLE_MODE             = "PLAYLIST_MODE";    // don't change - affects saved prefs

    // Persistent player state constants
    private static final String BUNDLE_GETTING_TRACK_INFO           = "GettingTrackInfo";
    /**
     * The keys for the saved-instance bundle. onSaveInstanceState writes each one, and onCreate
     * reads it back, with 0 as the scroll default and null or false when a key is absent.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO           = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLLY           = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE             = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM             = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST            = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR              = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST         = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION       = "TrackInfoDescription";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY    = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION          = "NeedRefreshAction";
    private static final String BUNDLE_EXPANDABLE_PLAYLIST          = "PlaylistIsExpandable";
    private static final String BUNDLE_CURRENT_STATUS               = "StatusText";

    // File constants
    private static final String PLAYLIST_FILE_NAME = "Radio97384_playlist.json";

    // Receiver for expanding the songs list from the playlist manager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Progress updater
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the time and seek bar from the service's position, then posts itself again one
        // second later as long as the service is playing. Once playback stops, the chain ends on
        // its own.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressSeekBar != null)
                {
                    // See if we can retrieve an updated position.
                    int playerPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report. The seek bar then
                    // receives -1 and the time shows 0:00.
                    if (playerPosition != -1)
                    {
                        // Use playerPosition and duration
                        progressSeekBar.setProgress(playerPosition);
                        setTimeText(TimeFormatter.format(playerPosition));
                    }
                    else
                    {
                        // No position available.
                        progressSeekBar.setProgress(playerPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar when it exists, and otherwise on the time view,
                        // keeps the 1000 ms chain alive for as long as isPlaying stays true.
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int playerPosition = audioService.getPosition();
                    if (playerPosition != -1)
                    {
                        // Use playerPosition and duration
                        setTimeText(TimeFormatter.format(playerPosition));
                    }
                    else
                    {
                        // No position available.
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blink helper for getting/buffering feedback
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable()
            {
                // Each tick shows or hides the time text and then flips blinkVisible, so
                // consecutive ticks alternate. Start and stop happen on Paused broadcasts, on
                // reconnect and in onStop.
                @Override
                public final void run()
                {
                    // With no time view yet, a tick changes nothing and leaves blinkVisible as it
                    // was.
                    if (timeCurrentView != null)
                    {
                        // Toggle visibility.
                        if (blinkVisible)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * The phase the next blink tick will apply. It is toggled only when the time view exists.
     */
    private boolean blinkVisible = false;
    /**
     * Feature switches for the context menu and the share action provider. None of them is
     * reassigned in this class, so the ringtone, notification and alarm entries stay hidden and
     * share uses the plain menu item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item. showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds the list's saved scroll state from onSaveInstanceState or onRestoreInstanceState until
     * onResume applies it and clears it.
     */
    private Parcelable listState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the ViewStub and button lookups below can find anything.
        setContentView(R.layout.audio_list);

        // Inflate the on-screen player controls.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // The player controls live in a stub that is swapped for the radio controls layout.
        // Without the stub, the play, pause and stop lookups below find nothing and stay null.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);

            // set the display layout ID
            controls.setInflatedId(View.NO_ID);

            // inflate
            View v = controls.inflate();

            // A failed inflate hides the stub instead of leaving an empty placeholder.
            if (v == null)
                controls.setVisibility(View.GONE);
            else
            {
                // Update the text color.
                TextView trackTitle = (TextView)v.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    // ColorParser.parse may throw IllegalArgumentException for a string it
                    // rejects. The title then keeps the layout's own color.
                    try
                    {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // Keep the default color.
                    }
                }
            }
        }

        // Find the basic UI pieces we need to animate & update.
        if (playButton == null)         playButton = (ImageButton)findViewById(R.id.play);
        // These lookups run after the stub is inflated, so they find the buttons inside the radio
        // controls. A click on any of them goes to onClick.
        if (playButton != null)         playButton.setOnClickListener(this);
        if (pauseButton == null)        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)        pauseButton.setOnClickListener(this);
        if (stopButton == null)         stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)         stopButton.setOnClickListener(this);

        // Apply the theme to the action bar.
        if (themeId == -1)              themeId = ThemeHelper.getThemeId(this);
        // themeId is resolved once above, so a later onCreate on the same instance reuses it. The
        // action bar is set up first and then themed.
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            ThemeHelper.setupActionBar(bar, false, actionBarHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, bar, themeId);
        }

        // Register for context menu
        ListView listView = getListView();
        // A long press on a row opens the menu built by onCreateContextMenu, whose item ids are
        // list positions.
        registerForContextMenu(listView);

        // Restore saved state.
        boolean lastTrackInfoShowing = false;
        // A non-null bundle means the activity is being recreated, for example after rotation. The
        // info dialog, status text and refresh state are restored, and firstLaunch ends up false.
        if (savedInstanceState != null)
        {
            // Restore track info view state.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);

            // Restore track info retrieval state.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A fetch that was still in progress when state was saved counts as showing info. That
            // sets the playlist load's maximum age to 0 below.
            if (trackInfoItem != null)
            {
                lastTrackInfoShowing = true;
            }

            // Restore track info state.
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);

            // Restore status.
            statusText = savedInstanceState.getString(BUNDLE_CURRENT_STATUS);
            // setTrackTitle writes statusText again and pushes the text to the title view if it
            // exists yet.
            if (statusText != null)
            {
                // Restore the current track text.
                setTrackTitle(statusText);
            }

            // Restore refresh button state
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            // The restored refresh flags decide whether onCreateOptionsMenu keeps the refresh item
            // and whether it shows progress at once.
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE_PLAYLIST);
        }

        // Initialize the playlist.
        firstLaunch = (savedInstanceState == null);
        // If the manager is already loading or expanding from an earlier request, no second
        // request is issued; its broadcast will deliver the list later.
        if (!Radio97384_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine if we'll need to expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97384_track_types, R.array.Radio97384_track_files);
            // Expandable playlists arrive through PlaylistManagerReceiver, so playlist stays null
            // until that broadcast. Until then refreshList is not called and no adapter exists.
            if (playlistExpandable)
            {
                // Show the refresh action.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless the track info dialog was showing.
                long maxAge = (!showingTrackInfo && !lastTrackInfoShowing ? 86400000L : 0L);
                // Example: a fresh launch with no dialog passes 86400000 ms (24 × 60 × 60 × 1000).
                // A recreation while the info dialog was up or loading passes 0.
                loadPlaylist(maxAge);
            }
            else
            {
                // No playlist to expand, so we'll create a static one.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder("Radio97384/radio_playlist_464585_378700_97384")
                        .setResources(this, R.array.Radio97384_track_files, R.array.Radio97384_track_titles,
                                R.array.Radio97384_track_descriptions, R.array.Radio97384_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getPlaybackMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // With a static list, the adapter is created at once and the saved list position
                // is restored.
                refreshList(listView);
            }
        }
        else
        {
            // Manager is currently busy with a previous refresh request.
            if (savedInstanceState == null)
            {
                // This is a new request, so determine if we'll need to expand the playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97384_track_types, R.array.Radio97384_track_files);
                // On recreation, playlistExpandable and needRefreshAction keep their bundle values
                // instead of being computed again.
                needRefreshAction = playlistExpandable;
            }

            // See if the playlist manager is actually expanding.
            if (Radio97384_PlaylistManager.isExpanding(this))
            {
                // The manager is expanding, so show progress.
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // LifecycleHelper receives the content layout here, and each later lifecycle callback in
        // this class forwards to it as well.
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, and then displayRotation keeps -1.
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Binds the audio service and registers the three receivers. Every step is guarded by a flag
     * or a null check, so nothing is registered twice before onStop undoes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);

        // Apply the selected theme
        ActionBar bar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(bar, themeId);

        // Reads the play mode from preferences each time the activity starts, so a change made
        // elsewhere applies on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a repeated onStart cannot bind again before
            // onServiceConnected fires.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            // The same player type value, 3, is sent with the play intent in onClick.
            serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize player state receiver for updating time display
        if (audioServiceReceiver == null)
        {
            // One receiver handles state, now-playing text, position, track change and error
            // broadcasts from the service; all of them are ignored unless the service is playing
            // this playlist.
            IntentFilter mIntentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            mIntentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mIntentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            mIntentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            mIntentFilter.addAction("com.selrinex.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, mIntentFilter);
            }
        }

        // Register the ringtone receiver.
        if (setRingtoneReceiver == null)
        {
            // Receives the result actions broadcast by SetRingtoneService after setRingtone starts
            // it.
            IntentFilter mIntentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            mIntentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, mIntentFilter);
            }
        }

        // Register for playlist loaded broadcasts.
        if (playlistManagerReceiver == null)
        {
            // Receives the manager's load, not-loaded, save, expand and error results. Without
            // this registration, a loaded or expanded list would never reach the adapter.
            IntentFilter mIntentFilter = new IntentFilter("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mIntentFilter.addAction("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mIntentFilter.addAction("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mIntentFilter.addAction("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mIntentFilter.addAction("com.selrinex.Radio97384.PlaylistManager.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, mIntentFilter);
            }
        }

        // Does nothing until audioService is set and holds this playlist, so on a first start the
        // real update comes from onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart()
    {
        // Runs only when the activity returns from being stopped, not on first start. Only
        // expandable playlists check the manager here.
        super.onRestart();

        // See if we've returned from the PL manager with an expanded playlist.
        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97384_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion through expandPlaylist. SAVED reloads the saved file
            // and accepts it only if it is at most a day old.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Update our playlist with this saved playlist, and possibly refresh it if it's too old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and then cleared, so later resumes do not throw away the user's current
        // scroll.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public void onBackPressed()
    {
        // The helper is notified before super, because super.onBackPressed normally finishes the
        // activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // The helper runs before super.onPause; the list position is then written to the
        // activity's preferences.
        LifecycleHelper.onPause(this);

        super.onPause();

        // Save the list position.
        saveListPosition();

        // Cleared here and set again by onRetainNonConfigurationInstance during a configuration
        // change.
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        final AudioService audioSvc = audioService;
    }

    /**
     * Undoes onStart step by step. It saves the playlist, cancels the cache sync, unbinds,
     * unregisters the three receivers and drops the cached views, so the next onStart starts from
     * a known state.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio97384_PlaylistManager.isSavingOrExpanding(this))
        {
            // The save is not issued while the manager is already saving or expanding, because the
            // expansion request already asks it to save afterwards.
            savePlaylist();
        }

        // Cancel any possible pending cache sync.
        if (cacheSyncTask != null)
        {
            // cancel(true) also makes doInBackground's loops stop at the next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound)
        {
            // Only unbinds if the connection completed. A bind still pending at this point stays
            // pending.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receiver for UI state
        if (audioServiceReceiver != null)
        {
            // Unregistering and setting the field to null lets the next onStart register a fresh
            // receiver. Unregistering one that was never registered would throw
            // IllegalArgumentException.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the broadcast receiver for playlist loaded.
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar are set to null so they are found again later, and
        // updateNowPlayingUi writes the title again once trackTitleView is null.
        trackTitleView = null;
        progressSeekBar = null;

        // Stop the blink and the progress updates; onServiceConnected and updateNowPlayingUi
        // start them again after the next onStart.
        if (blinkHelper != null)
            blinkHelper.stop();
        if (timeCurrentView != null)
        {
            // Forces the time visible, because the blink may have stopped on its hidden phase.
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Hide the refresh indicator.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any info fetch and drops the service, item and album art references so none of
        // them keep this activity in memory.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        final AudioService audioSvc = audioService;

        // Cancel any track info retrieval.
        if (trackInfoTask != null)
        {
            // cancel(true) interrupts the fetch's worker thread. Its listener would otherwise try
            // to show a dialog on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Remove the track info related pieces to avoid leaks.
        trackInfoItem = null;
        audioService = null;

        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Only marks that a configuration change is under way; super's object is returned, so no
     * custom state is carried across.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Flag a configuration change.
        configRetained = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Everything written here is read back in onCreate, except the list state, which
     * onRestoreInstanceState and onResume apply.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the list state - we'll restore it onResume()
        listState = getListView().onSaveInstanceState();
        // The "listState" key has to match the one read in onRestoreInstanceState.
        outState.putParcelable("listState", listState);

        // Save any track info retrieval state.
        if (trackInfoItem != null)
        {
            // Only present while a fetch is pending. Its presence on restore sets
            // lastTrackInfoShowing in onCreate.
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }

        // Save the track info view state.
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is written only while the dialog is showing and has a scroll view. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null)
                {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        // Written even when null; getString then returns null on restore, and that hides the
        // matching section.
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the refresh button state.
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        // The refresh flags are saved so the rebuilt options menu keeps the refresh item and any
        // progress in progress.
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_EXPANDABLE_PLAYLIST, playlistExpandable);

        // Save current status.
        outState.putString(BUNDLE_CURRENT_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Android calls this only with a non-null bundle. Only the list state is taken here; the
        // rest was read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the state if necessary.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Start service to expand a new playlist.
     */
    private void expandPlaylist()
    {
        // Build the intent.
        Intent expandIntent = new Intent("com.selrinex.Radio97384.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97384_PlaylistManager.class);

        // Build the playlist to be expanded.
        Playlist expandPlaylist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97384/radio_playlist_464585_378700_97384")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getPlaybackMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        // A null build result skips the manager and falls back to the current list with an error
        // toast. A non-null list is passed to the manager through its static setter.
        if (expandPlaylist != null)
        {
            // Set the playlist.
            Radio97384_PlaylistManager.setPlaylist(expandPlaylist);

            // Add the track resources used to expand our playlist.
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97384_track_files);
            // Passes resource ids rather than arrays, so the manager reads the titles,
            // descriptions and types itself.
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97384_track_titles);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97384_track_descriptions);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97384_track_types);

            // The playlist file to be saved.
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

            // Save after expanding.
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Start the service.
            startService(expandIntent);

            // Show the refresh action progress icon.
            showRefreshProgress();
        }
        else
        {
            // Shows the error, then refreshes with whatever playlist is already held, which may be
            // null.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // refreshList still sets up an adapter, even around a null playlist.
            refreshList(getListView());
        }
    }

    /**
     * Loads the track list.
     */
    private void refreshList(ListView lv)
    {
        // Creates the adapter on first use and later only swaps in the new playlist. It then
        // restores the saved scroll and may start track 0 on a fresh launch.
        if (lv != null)
        {
            PlaylistAdapter adapter = null;

            // List view
            if (getListAdapter() == null)
            {
                // The adapter is bound to the row layout for this station. Any later call takes
                // the else branch and reuses it.
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97384);
                setListAdapter(adapter);
            }
            else
            {
                // Songs list already exists, so update it.
                adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The position comes from getPreferences, the activity's own private file, not from
            // the named PREFERENCES_CONTEXT file that holds repeat and shuffle.
            if (prefs != null)
            {
                // Restore the position
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // Example: listIndex 5 with listTop -20 puts row 5 twenty pixels above the list's
                // top edge, as it was when saveListPosition ran.
                getListView().setSelectionFromTop(index, top);
            }

            // Play the first track if just starting the activity (i.e. not rotating)
            if (firstLaunch && playlist != null && audioService != null)
            {
                // Find out if we're currently playing a playlist track.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as in onServiceConnected: start track 0 only if the service is
                // stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }

                firstLaunch = false;
            }
        }
    }

    /**
     * Plays the selected track
     */
    private void playTrack(int index)
    {
        // Precondition: an adapter must already be set, because the item is read through
        // getListAdapter() and a null adapter would throw NullPointerException.
        if (playlist != null)
        {
            // Set the requested track as the current track.
            playlist.setCurrentIndex(index);
        }

        // The adapter is asked rather than the playlist, so the index has to be valid for the
        // adapter's current list.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        // Without a service or an item, the playlist's current index has changed but nothing
        // plays.
        if (audioItem != null && audioService != null)
        {
            // Update the audio service's playlist instance
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            // Start playing the selected track.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index in the play intent, and it has already been given
            // this playlist by setPlaylist.
            serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Forget the track title view.
            trackTitleView = null;

            // Rebind to service. This will also update the UI with the new track.
            if (!serviceBound)
            {
                // Binding with the play intent reconnects a service that is not bound, and
                // onServiceConnected then refreshes the UI.
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the controls are refreshed right away. trackTitleView was set
                // to null above, so the title is rewritten too.
                updateNowPlayingUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
        // Find the index of the selected track
        int index = playlistOffset + position;
        // Positions are never negative and playlistOffset is 0, so this check passes for every
        // row; it only blocks a negative offset.
        if (index >= 0)
        {
            playTrack(index);
        }

        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Sets the repeat mode, inform the AudioService, and display a toast if desired
     * @param mode Playlist.RepeatMode, the desired new mode
     * @param message String, message to display as a toast, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Apply the repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // Both the service and the local playlist get the mode, so it holds whichever instance is
        // playing.
        if (playlist != null)
            playlist.setRepeatMode(mode);

        // Retrieve preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_CONTEXT, MODE_PRIVATE);
        if (prefs != null)
        {
            // get the preferences editor
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Update the preferences
                edit.putString(PREFERENCE_REPEAT_MODE, mode.name());
                // commit writes synchronously, so onClick's repeat cycle and the loaded-playlist
                // handlers see the new value at once.
                edit.commit();
            }
        }

        // Show the new status
        if (message != null && message.length() > 0)
        {
            // null or empty messages show no toast; the options menu passes null and the indicator
            // boxes pass text.
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode, inform the AudioService, and display a toast if passed
     * @param mode Playlist.ShuffleMode, the desired shuffle mode
     * @param message String, toast message
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffle is set on the local playlist and separately on the service's instance, because
        // after reconciliation they may be different objects.
        if (playlist != null)
            playlist.setShuffleMode(mode);

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.setShuffleMode(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_CONTEXT, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // The mode is stored by name; getPlaybackMode reads it back with valueOf.
                edit.putString(PREFERENCE_SHUFFLE_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Returns the shuffle mode used for new playlists.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        // Order of precedence: the saved preference, then the local playlist's mode, then the
        // service's mode, and SEQUENTIAL as the last default. Example: a saved "SHUFFLE" returns
        // SHUFFLE without looking at the playlist.
        Playlist.ShuffleMode playbackMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_CONTEXT, MODE_PRIVATE);
        String savedShuffle = (prefs != null ? prefs.getString(PREFERENCE_SHUFFLE_MODE, null) : null);
        if (savedShuffle != null)
        {
            // A stored name that no longer matches a constant throws IllegalArgumentException
            // here.
            playbackMode = Playlist.ShuffleMode.valueOf(savedShuffle);
        }

        if (playbackMode == null)
        {
            if (playlist != null)
                playbackMode = playlist.getShuffleMode();
            else if (audioService != null)
                playbackMode = audioService.getShuffleMode();
            else
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackMode;
    }

    /**
     * Records the first visible row and its pixel offset, the two values refreshList restores with
     * setSelectionFromTop. It also stores the player state and current index.
     */
    private void saveListPosition()
    {
        // Save the list position.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // The offset is 0 when the list has no children, for example before an adapter is set.
        int top = (view == null ? 0 : view.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Store the position
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);

                // Store the player state and current track
                if (playlist != null)
                {
                    // Stored by enum name in the same activity preferences file as the list
                    // position.
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    // ***************************************************************************
    //
    // Options menu.

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is built from two resources. The share and refresh items are removed from it
        // when they are switched off.
        MenuInflater inflater = getSupportMenuInflater();

        // Inflate the radio list options menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share menu.
        if (shareProviderEnabled)
        {
            // Set up the share action provider.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // The share intent is built once, at menu creation, from the now-playing state at
                // that moment.
                ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            // With the provider switched off, the share item is removed; the context menu's share
            // entry remains.
            menu.removeItem(R.id.share);
        }

        // Add the default options.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Handle the refresh action.
        if (needRefreshAction)
        {
            // Get the refresh menu item so we can update it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start any pending refresh progress display.
            if (startProgressWhenReady)
            {
                // Refresh progress requested before the menu existed is shown now that
                // refreshMenuItem is available.
                showRefreshProgress();
            }
        }
        else
        {
            // Remove the refresh menu option.
            refreshMenuItem = null;
            // Without an expandable playlist there is nothing to refresh, so the item is removed
            // and the reference set to null.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave ret false also fall through to ThemeHelper.handleOptionsItem and then
        // super. That includes both shuffle cases and the repeat cases when playlist is null.
        boolean ret = false;

        // Determine which menu option was selected
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    // The stop intent is built from the service's own action and class, so it
                    // reaches the instance that is playing.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                ret = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                ret = true;
                break;

            // Saving the position first lets refreshList restore the same scroll once
            // PLAYLIST_EXPANDED delivers the new list.
            case R.id.refresh:
                // Save the list position.
                saveListPosition();

                // Expand the playlist and show the progress indicator.
                expandPlaylist();

                ret = true;
                break;

            // setShuffleMode does not set ret, so this item is also offered to ThemeHelper and to
            // super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; without one they fall through
                // to ThemeHelper and super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            // Shows the no_current_track toast in every case and consumes the item.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    AudioService audioSvc = audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                ret = true;
                break;
            }
        }

        if (!ret)
        {
            // Apply any app-wide settings.
            ret = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service's playlist is the same list as ours, judged by
        // isSamePlaylist. Service broadcasts, the prev and next buttons and the play/pause button
        // state all depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    // ***************************************************************************
    //
    // Context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Menu item ids carry the list position, and group ids choose the action: 6 is track info,
        // 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected adds
        // playlistOffset back.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Set the position and set the title
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Example: a long press on row 3 gives index 3 (offset 0). An index outside the playlist
        // gets no title and no actions.
        int index = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Use the track title as the menu title
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists; the other actions depend on
                // their feature switches.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A valid index with a null item still gets the generic title and the optional
                // actions.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Optional actions
            if (ringtoneEnabled && isPhone())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            // These switches are false in this class, so the notification and alarm entries are
            // not added.
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The item id is the list position; -1 marks an item that did not come from
        // onCreateContextMenu and goes to super.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // Get the index of the item selected.
        int index = playlistOffset + itemId;

        AudioItem clickedItem = null;

        // Handles the groups added in onCreateContextMenu and further groups 11 to 19 for caching
        // and playback control. Every handled group returns true.
        switch (item.getGroupId())
        {
            case 1:
                // 'Set as ringtone'
                if (ringtoneEnabled)
                {
                    // The feature switch is checked again here, so an action whose entry was
                    // switched off does nothing.
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // 'Set as notification'
                if (notificationEnabled)
                {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // 'Set as alarm'
                if (alarmEnabled)
                {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                // 'Share'
                if (shareEnabled)
                {
                    // Get the item at the requested position
                    String trackName = "";
                    if (playlist != null)
                    {
                        // The shared text is built by buildNowPlayingText, which adds artist,
                        // album and a shareable uri when they exist.
                        clickedItem = playlist.getItem(index);
                        if (clickedItem != null)
                        {
                            // Get the item's title.
                            trackName = buildNowPlayingText(clickedItem);

                            // If the track name has any data, use it. Otherwise use a fallback that shows
                            // the user is listening to a theme.
                            String text = trackName;
                            // An empty text falls back to "listening to" plus the app name from
                            // ThemeHelper.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));

                            // Create the intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    // The share activity starts only if an intent was built; a missing playlist or
                    // item shows a toast instead.
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                // Track info
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(index);
                    // trackInfoItem has to be set before the "getting info" dialog is shown,
                    // because onPrepareDialog reads it to choose and start the fetch.
                    if (clickedItem != null)
                    {
                        clickedItem.getType().isLiveStream();

                        // Display a metadata/id3 dialog box.
                        trackInfoItem = clickedItem;

                        // Go get the metadata.
                        showDialog(ALERTDIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(index);
                    // Only cacheable, non-live items can be downloaded; a live stream or a
                    // non-cacheable item does nothing.
                    if ((clickedItem != null) &&
                            clickedItem.isCacheable() &&
                            !clickedItem.getType().isLiveStream()
                            )
                    {
                        // Here the download is told to start playback when it finishes; group 12
                        // below passes false.
                        boolean autoPlayAfterSave = true;
                        // With the cache service connected, it is called directly; otherwise a
                        // DOWNLOAD intent with the uri and autoplay flag starts AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(clickedItem.getUri(), false, autoPlayAfterSave);
                        }
                        else
                        {
                            // Build the download request
                            Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            // The intent carries the same uri and autoplay values as the direct
                            // call.
                            serviceIntent.putExtra("com.selrinex.extra.FROM_URI", clickedItem.getUri());
                            serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", autoPlayAfterSave);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(index);
                    if ((clickedItem != null) &&
                            clickedItem.isCacheable() &&
                            !clickedItem.getType().isLiveStream()
                            )
                    {
                        boolean autoPlayAfterSave = false;
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(clickedItem.getUri(), false, autoPlayAfterSave);
                        }
                        else
                        {
                            // Build the download request
                            Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.selrinex.extra.FROM_URI", clickedItem.getUri());
                            serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", autoPlayAfterSave);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel caching
                if (playlist != null &&
                        audioCacheService != null)
                {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null)
                    {
                        // Cancelling needs a connected cache service; there is no intent fallback
                        // for it.
                        audioCacheService.cancelDownload(clickedItem.getUri());
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen row through playTrack.
            case 14:
                playTrack(index);
                break;

            case 15:
                playTrack(index);
                break;

            // Pause and stop (group 17) are sent only when the service is playing this playlist
            // and the chosen row is its current track. Any other row does nothing.
            case 16:
                // If playing this track, send the pause action.
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17:
                // If playing this track, send the stop action.
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 18:
                // Clear cache. If playing, stop playback first.
                if (audioService != null && playlist != null)
                {
                    // Group 18 empties the cached bytes of the chosen track. If that track is the
                    // current one, the playback position is reset first.
                    boolean needRefresh = false;
                    boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlayingPlaylist && playlist.isCurrentIndex(index))
                    {
                        // Stop playback, clear the cache, and refresh the view.
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        // Resets the service's position before the bytes are cleared.
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            // Setting the byte count to 0 empties the cache entry for the track's
                            // uri.
                            audioCacheService.setBytes(playlist.getUri(index), 0);
                        }
                        // needRefresh is set even when no cache service was there to clear
                        // anything.
                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Clear the cache and refresh the view.
                        audioCacheService.setBytes(playlist.getUri(index), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            // The rows are redrawn so they show the changed cache state.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete item
                if (playlist != null)
                {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null)
                    {
                        // Use AudioCacheService
                        if (audioCacheService != null)
                        {
                            // Like downloading, deletion falls back to a DELETE intent to
                            // AudioCacheService when the service is not connected.
                            audioCacheService.deleteItem(clickedItem.getUri());
                        }
                        else
                        {
                            // Build the delete request
                            Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.selrinex.extra.FROM_URI", clickedItem.getUri());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                // Unhandled groups go to super and return its result; every handled group reaches
                // the true below.
                return super.onContextItemSelected(item);
        }   // end switch

        return true;
    }

    // ***************************************************************************
    //
    // Dialog management

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and then reused; removeDialog discards one, so
        // the next showDialog creates it again and runs onPrepareDialog.
        Dialog dialog;

        switch (id)
        {
            case 0:
                // Id 0 is built by DialogFactory.
                dialog = DialogFactory.create(this);
                break;


            case ALERTDIALOG_GETTING_TRACK_INFO_ID:
            {
                // The "getting info" dialog is indeterminate because the fetch reports no
                // progress; the fetch itself starts in onPrepareDialog.
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling acts only while a fetch is running. It stops the
                                // task, forgets the item and removes the dialog so a later request
                                // rebuilds it.
                                if (trackInfoTask != null) {
                                    // Cancel the async task.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    // Clear the track info item and dismiss the dialog.
                                    trackInfoItem = null;
                                    removeDialog(ALERTDIALOG_GETTING_TRACK_INFO_ID);
                                }
                            }
                        });
                break;
            }

            // Display metadata/id3 info.
            case ALERTDIALOG_VIEW_TRACK_INFO_ID:
                LayoutInflater inflater = null;
                inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Returned directly instead of breaking to the shared return.
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the flag on OK or cancel stops the dialog from
                                    // being saved and restored as showing.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The view dialog is filled from the trackInfo fields on every showDialog. The "getting
        // info" dialog starts the fetch that fills those fields.
        super.onPrepareDialog(id, dialog);

        // Display metadata/id3 info.
        if (id == ALERTDIALOG_VIEW_TRACK_INFO_ID)
        {
            // Display the current track info, if we're showing the dialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                // TITLE
                // If no track title, display a 'no title' message
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {

                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0))
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // ARTIST
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator line and text are shown or hidden together; a
                // null or empty value hides all three. Album, year, stream and description follow
                // the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)     artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)  artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)     artistLine.setVisibility(View.GONE);
                    if (artistText != null)     artistText.setVisibility(View.GONE);
                }

                // ALBUM
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)   albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)      albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)   albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)      albumLine.setVisibility(View.GONE);
                    if (albumText != null)      albumText.setVisibility(View.GONE);
                }

                // YEAR
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)    yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)       yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)    yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)       yearLine.setVisibility(View.GONE);
                    if (yearText != null)       yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)   shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)      shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)   shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)      shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)      shoutcastText.setVisibility(View.GONE);
                }

                // DESCRIPTION
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    // Update the track description.
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout. ScrollView.scrollTo limits
                        // the offset to the child's measured height, which is 0 before layout, so
                        // an immediate call would always end at the top.
                        if (scroller != null)
                        {
                            scroller.post(new Runnable(){
                                    @Override
                                    public void run(){
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    // No track description to display.
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)    descriptionText.setVisibility(View.GONE);
                }
            }   // end show track info
        }   // end track info dialog
        else if (id == ALERTDIALOG_GETTING_TRACK_INFO_ID)
        {
            // A null trackInfoItem cannot start a fetch, so the else branch removes this dialog
            // and shows an error.
            if (trackInfoItem != null)
            {
                // Live streams get their info from the stream metadata.
                if (trackInfoItem.getType().isLiveStream())
                {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;
                    // Live streams query the stream's metadata. The listener closes this dialog,
                    // builds the text and shows the view dialog.
                    MetadataTask metadataTask = new MetadataTask(
                        new MetadataTask.MetadataListener()
                        {
                            @Override
                            public void onMetadata(ShoutcastInfo info)
                            {
                                // Close the dialog.
                                removeDialog(ALERTDIALOG_GETTING_TRACK_INFO_ID);
                                trackInfoItem = null;

                                String titleStr = item.getTitle();

                                // An empty result is recognised by comparing it with the
                                // ShoutcastInfo.empty() instance. In that case only the item title
                                // is shown.
                                if (info != null && info != ShoutcastInfo.empty())
                                {
                                    String nl = System.getProperty("line.separator");
                                    String streamTitle = info.getSongTitle();
                                    if (streamTitle.length() > 0) {
                                        // Example: item title "Station" with stream title "Song"
                                        // becomes "Station", a blank line, then "Song".
                                        titleStr += nl + nl + streamTitle;
                                    }
                                    StringBuffer sbuf = new StringBuffer();
                                    // A non-zero status reads as online and zero as offline;
                                    // listeners, peak, maximum and bitrate follow on separate
                                    // lines.
                                    sbuf.append((info.getStatus() != 0 ?
                                            getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline))
                                            + nl);
                                    sbuf.append(getString(R.string.metadata_current_listeners,
                                            info.getCurrentListeners(), info.getUniqueListeners()) + nl);
                                    sbuf.append(getString(R.string.metadata_peak_listeners,
                                            info.getPeakListeners()) + nl);
                                    sbuf.append(getString(R.string.metadata_max_listeners,
                                            info.getMaxListeners()) + nl);
                                    sbuf.append(getString(R.string.metadata_bitrate,
                                            info.getBitrate()));

                                    trackInfoTitle = titleStr;
                                    trackInfoShoutcast = sbuf.toString();
                                }
                                else
                                {
                                    trackInfoTitle = titleStr;
                                    trackInfoShoutcast = "";
                                }

                                // Stream info has no artist, album or year, so these are emptied
                                // and their sections hidden.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();
                                trackInfoScrollY = 0;

                                // Now display the track info dialog box.
                                showingTrackInfo = true;
                                // The task is finished, so the reference is dropped before the
                                // view dialog is shown.
                                trackInfoTask = null;
                                showDialog(ALERTDIALOG_VIEW_TRACK_INFO_ID);
                            }
                        }
                    );
                    // Stored before execute so that cancelling the dialog can stop it.
                    trackInfoTask = metadataTask;

                    // Start the async task to get the shoutcast data
                    metadataTask.execute(new String[] { item.getUri() });
                }
                else
                {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;

                    // Now get the track info.
                    TrackInfoListener infoListener = new TrackInfoListener()
                    {
                        // Shared by the asset and remote fetches. A null info keeps only the title
                        // and description.
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // Close the 'getting track info' dialog.
                            removeDialog(ALERTDIALOG_GETTING_TRACK_INFO_ID);
                            trackInfoItem = null;

                            // Grab the title, if any.
                            trackInfoTitle = item.getTitle();

                            if (info != null)
                            {
                                // Grab the remaining elements, if any.
                                trackInfoArtist = info.getArtist();
                                trackInfoAlbum = info.getAlbum();
                                trackInfoYear = info.getYear();
                            }
                            else
                            {
                                // Just show text description.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;

                            // Now show the completed dialog.
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(ALERTDIALOG_VIEW_TRACK_INFO_ID);
                        }
                    };

                    // Bundled assets are read through an asset file descriptor; everything else is
                    // fetched from its uri.
                    if (item.isAsset())
                    {
                        // Load from the asset folder.
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;

                        // Execute thread
                        try
                        {
                            // Get the item's path info.
                            String trackUri = item.getUri();
                            // Without a playlist, the same folder name used by the builders in
                            // onCreate and expandPlaylist is used.
                            String assetFolder = (playlist != null ? playlist.getFolder() : "Radio97384/radio_playlist_464585_378700_97384");
                            // Example: folder "F" with uri "a.mp3" gives "F/a.mp3"; an empty or
                            // null folder uses the uri unchanged.
                            String uriPath = (assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + trackUri :
                                    trackUri);

                            // Create an Android AssetFileDescriptor from the URI.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uriPath) });
                        }
                        catch (IOException ioe)
                        {
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The dialog then shows only the item's title and
                            // description.
                            ioe.printStackTrace();

                            // Forget the failed request.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // The fallback is posted to run after the current showDialog call has
                            // finished preparing the "getting info" dialog, and only then removes
                            // it and shows the view dialog.
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Close the 'getting track info' dialog.
                                            removeDialog(ALERTDIALOG_GETTING_TRACK_INFO_ID);
                                            trackInfoItem = null;
                                            trackInfoTask = null;

                                            // Just display the description.
                                            trackInfoTitle = item.getTitle();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.getDescription();
                                            trackInfoScrollY = 0;

                                            // Now show the completed dialog.
                                            showingTrackInfo = true;
                                            showDialog(ALERTDIALOG_VIEW_TRACK_INFO_ID);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        // Load from a url.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                        // Stored so that a dialog cancel or onDestroy can cancel the remote fetch.
                        trackInfoTask = remoteTask;

                        String uri = item.getUri();

                        // Execute thread
                        remoteTask.execute(new String[] { uri });
                    }
                }
            }
            else
            {
                // Unable to post track info, so just display an error message.
                if (handler != null)
                {
                    // Posted for the same reason as the asset failure: the dialog is removed only
                    // after it has been prepared.
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Close the 'getting track info' dialog.
                                removeDialog(ALERTDIALOG_GETTING_TRACK_INFO_ID);

                                Toast.makeText(Radio97384.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        }
                    );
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
     * @return true if device supports telephony, false otherwise
     */
    private boolean isPhone()
    {
        // A null TelephonyManager counts as a phone. Only a manager that reports PHONE_TYPE_NONE
        // makes this return false.
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            isPhone = true;
        }

        return isPhone;
    }

    /**
     * @param index int, playlist index of the desired track
     * @param type int, one of the supported RingtoneManager types to apply to the file
     */
    private void setRingtone(int index, int type)
    {
        // The checks run in order: mounted external storage, a playlist, a valid index and item,
        // not a live stream, and a phone when a ringtone is requested. Each failure shows its own
        // toast; otherwise SetRingtoneService gets the item, folder and type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Check input parameters
            if (playlist != null)
            {
                // Get the track item at the requested index
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and shows the "could not get item" toast.
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    if (audioItem.getType().isLiveStream())
                    {
                        // Live stream: not supported
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Display error message
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Add the track item and asset folder to the intent and start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder is sent with the item so the service can find the track's
                        // file.
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    // Display error message
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Display error message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Display error message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type int, one of the supported RingtoneManager types
     * @returns String, the label associated with the specified type
     */
    private String getRingtoneLabel(int type) throws IllegalArgumentException
    {
        // Maps the three RingtoneManager types to their labels; any other type throws. Callers
        // pass only those three constants.
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * @returns Intent, our pre-made Intent.ACTION_SEND intent, with 'Now playing' information
     */
    private Intent buildShareIntent()
    {
        // Built in two ways. An active service gives "listening to" its now-playing text plus a
        // shareable uri. Otherwise the playlist's current item goes through buildNowPlayingText.
        String trackName = "";
        if (audioService != null && audioService.isActive())
        {
            String name = audioService.getNowPlayingText();
            // The service's no_track placeholder is not shared as a title.
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
            {
                trackName = getString(R.string.listening_to, name) ;
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri())
            {
                // The uri is separated from the title by a space, or used alone when there is no
                // title.
                if (trackName.length() > 0)
                    trackName += " ";
                trackName += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Only reached when the service is missing or inactive and the playlist has a current
            // index.
            AudioItem audioItem = playlist.getCurrentItem();
            trackName = buildNowPlayingText(audioItem);
        }

        // If the track name has any data, use it. Otherwise use a fallback that shows
        // the user is listening to a theme.
        String text = trackName;
        // An empty text becomes "listening to" plus the app name, so the shared text always
        // contains something.
        if (text.length() == 0)
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));

        // Create the intent
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        return intent;
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Produces "title (artist, album, year) uri", leaving out empty parts, and wraps the
        // result in the listening_to string. Example: title "T", artist "A", album "B" and no
        // shareable uri give "T (A, B)".
        String trackName = "";
        if (audioItem != null)
        {
            // Get the item's title.
            trackName = audioItem.getTitle();
            if (trackName != null && trackName.length() > 0)
            {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The brackets appear only if at least one detail exists; commas go only between
                // the details that are present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";
                    if (hasArtist)
                    {
                        trackName += artist;
                        if (hasAlbum)
                            trackName += ", " + album;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackName += album;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }

                // The shareable uri is appended after the details, separated by a space.
                if (audioItem.hasShareableUri())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += audioItem.getUri();
                }
            }
            else
            {
                // Missing track name.
                trackName = audioItem.getUri();
                // Without a title the uri is used instead, and a null or empty uri becomes "".
                if (trackName == null || trackName.length() <= 0)
                    trackName = "";
                else
                    trackName = audioItem.getUri();
            }
        }

        return getString(R.string.listening_to, trackName);
    }


    // ***************************************************************************
    //
    // Player UI

    /**
     * Handles clicks
     * @param v View, the view being clicked
     */
    @Override
    public void onClick(View v)
    {
        // The buttons and indicator boxes are told apart by view id. Ids not listed here do
        // nothing.
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // The play button hands the whole playlist to the service before each play, then
                // sends the current index, or 0 if there is no playlist.
                if (audioService != null)
                {
                    // Hand the playlist to the service before starting playback
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    // Tell the service to start playback
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    if (playlist != null)
                        serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    else
                        serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", 0);

                    // The same player type value sent when binding in onStart.
                    serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Send an intent to the Service to Pause playback
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Send an intent to the Service to Stop playback
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing this playlist, the service moves back. Otherwise only
                // the local playlist's cursor moves and the rows are redrawn to match.
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // Backup one track.
                    playlist.previous();

                    // Update the UI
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
                // Next mirrors previous. Without service playback, advance uses MANUAL mode on the
                // local playlist.
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // Advance one track.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    // Update the UI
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
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, which
                // is the saved preference first.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Choose the next repeat mode
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // The cycle starts from the saved preference, or OFF if none is saved. Example: a
                // saved ONE_TRACK moves to ALL_TRACKS with the "repeating all songs" toast.
                SharedPreferences prefs = getSharedPreferences(PREFERENCES_CONTEXT, MODE_PRIVATE);
                String savedRepeat = (prefs != null ? prefs.getString(PREFERENCE_REPEAT_MODE, null) : null);
                if (savedRepeat != null)
                {
                    // An unknown stored name throws IllegalArgumentException here.
                    mode = Playlist.RepeatMode.valueOf(savedRepeat);
                }

                switch (mode)
                {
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

    /**
     * Replaces the refresh item's icon with the indeterminate progress layout. If the menu has not
     * been created yet, it only records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Delay displaying the refresh indicator until we have an action bar instance.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view, if there is one, and drops any request still pending. It runs on
     * expansion, on an ERROR_EXPANDING status and in onStop.
     */
    private void hideRefreshProgress()
    {
        // Hide the refresh indicator.
        if (refreshMenuItem != null)
        {
            // Remove the progress indicator.
            refreshMenuItem.setActionView(null);
        }

        // Don't display the refresh indicator.
        startProgressWhenReady = false;
    }

    private void updateNowPlayingUi()
    {
        // Acts only when the service is playing this playlist. The title, time and play/pause
        // buttons are all updated from the service state.
        if (audioService != null && isPlayingPlaylist())
        {
            boolean isPlaying = audioService.isActive();
            if (isPlaying)
            {
                // Initialize the track title.
                if (trackTitleView == null)
                {
                    // The title is written only when trackTitleView is null, which happens after
                    // onStop, after playTrack and before the first lookup.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playerPosition = audioService.getPosition();
                if (playerPosition != -1)
                {
                    setTimeText(TimeFormatter.format(playerPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing first ensures only one updater chain runs; otherwise two chains
                        // would tick twice per second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Called whether or not the service is active, so the buttons always match isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * maxAgeMillis is the maximum age, in milliseconds, of a saved playlist the manager may accept;
     * 86400000 is one day. Results arrive at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it finds no usable
        // saved file; the receiver expands in the second case.
        Intent i = new Intent("com.selrinex.Radio97384.PlaylistManager.action.LOAD", null, this,
                Radio97384_PlaylistManager.class);
        i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        i.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylist()
    {
        final String playlistFileName = PLAYLIST_FILE_NAME;

        // Save the main playlist.
        Intent i = new Intent("com.selrinex.Radio97384.PlaylistManager.action.SAVE", null, this,
                Radio97384_PlaylistManager.class);
        i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", playlistFileName);

        // The manager reads the list from its static field, so it has to be set before
        // startService delivers the SAVE action.
        Radio97384_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Hands a new playlist to the service, keeping the service's current track where possible.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // The service keeps its current track when the new list is the same playlist. A service
        // list that is neither equal to ours nor the same playlist as the new one makes the method
        // return without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetSeed();
                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's list with the new one itself.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the new list is searched by item, then by uri. Example:
                    // index -1 with the current item at 5 in the new list gives 5.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.getUri());
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state onto the new list before handing it over.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * @return true if the given cache key has a file on disk
     */
    private boolean cachedFileExists(String key)
    {
        // False for no cache service or a null or empty key; otherwise it checks whether the cache
        // file exists on disk.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Updates play/pause buttons
     * @param isPlaying boolean, true if the audio service is currently playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only when the service is playing this playlist. Exactly one of play and
        // pause is visible.
        if (isPlaying && isPlayingPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        // Update the play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Display a toast with the desired text
     * @param text String, the text to display in the toast
     */
    private void showToast(String text)
    {
        // A single Toast is reused, so a new message replaces the previous text instead of
        // queueing another toast.
        if (text != null && text.length() > 0)
        {
            // Show the toast with the desired text
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Sets the current time text
     * @param text String, the text to display
     */
    private void setTimeText(String text)
    {
        // The time view is found lazily; before the controls exist the text is dropped.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Sets the track title
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the bundle and the Stopped
        // checks still see the latest title.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * @class AudioServiceReceiver
     * Inner class for receiving audio player state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Called when the service sends a broadcast
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action is ignored unless the service is playing this activity's playlist, so
            // broadcasts from other playlists leave these controls alone.
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
                {
                    // Precondition: the STATE extra names a PlaybackState constant. A null or
                    // unknown value makes valueOf throw.
                    String state = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                    // Update the controls for the new state
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Stopped resets progress and time, shows play, stops the blink with the
                        // time visible, and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (progressSeekBar == null)
                                progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (progressSeekBar != null)
                                progressSeekBar.setProgress(0);
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && timeCurrentView != null)
                            {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new title and the pause button and resets progress
                        // and time.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null)
                            {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (progressSeekBar != null)
                                progressSeekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        // Playing restarts the progress updater through updateNowPlayingUi and
                        // stops any pause blink.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null)
                            {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blink as the paused indicator.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null)
                                blinkHelper.start();
                            break;

                        default:
                            break;
                    }

                    // Update the track list.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        // The rows are redrawn after every state change so the current track's row
                        // reflects it.
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar position
                    if (progressSeekBar == null)
                        progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (progressSeekBar != null)
                    {
                        // The seek position, with 0 as default, drives both the seek bar and the
                        // formatted time.
                        int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Update the track title
                    String title = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    String trackTitle = title;
                    // An empty or missing title shows the no_track text.
                    if (title == null || title.length() == 0)
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        trackTitle = title;
                        // While the service is stopped, a real title is blanked so the stopped
                        // screen stays empty, unless the status already shows no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }

                    // Use the trackTitle title.
                    setTrackTitle(trackTitle);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action))
                {
                    // Get the error message and display it in the title view.
                    final String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        // The error text replaces the title and also becomes statusText.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Registered in onStart for the two result actions broadcast by SetRingtoneService.
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * BroadcastReceiver subclass for the playlist manager service to notify us
     * of playlist loading, expanding and saving.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Computed before the playlist field is replaced. It is true when the service has no
            // playlist or holds the same list as the old one.
            boolean isPlayingPlaylist;

            String action = intent.getAction();

            // A loaded list gets the saved repeat mode and the current shuffle mode. It goes to
            // the service, the adapter and disk, and the blink resumes if the service is paused on
            // it.
            if ("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if we're playing a track before we update the playlist.
                isPlayingPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Always update playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PREFERENCES_CONTEXT, MODE_PRIVATE).getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // A loaded list gets the saved repeat mode and the current shuffle mode, whatever
                // was saved with it.
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                // The manager hands its result through a static getter; a null result leaves the
                // current list in place.
                Playlist newPlaylist = Radio97384_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // Set the current playlist as the updated playlist.
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playbackMode);

                    // Update the service's playlist to the same updated playlist.
                    updateServicePlaylist(playlist);

                    // The manager has updated the playlist, so refresh the list.
                    refreshList(getListView());

                    // Save the new playlist.
                    savePlaylist();

                    // Hand the new playlist to the service.
                    if (isPlayingPlaylist)
                    {
                        // When the service was already playing our list, it gets the new instance
                        // once more after updateServicePlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updateNowPlayingUi();

                    // Resume blinking if paused.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist, which is then auto-saved.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if we're playing a track before we update the playlist.
                isPlayingPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Always update playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PREFERENCES_CONTEXT, MODE_PRIVATE).getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // Same steps as for a loaded list, except there is no save here, because
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // is then hidden.
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist newPlaylist = Radio97384_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // Set the current playlist as the updated playlist.
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playbackMode);

                    // Update the service's playlist to the same updated playlist.
                    updateServicePlaylist(playlist);

                    // The manager has updated the playlist, so refresh the list.
                    refreshList(getListView());

                    // Hand the new playlist to the service.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                }

                // We're done.
                hideRefreshProgress();
            }
            else if ("com.selrinex.Radio97384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selrinex.Radio97384.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum name. Only ERROR_EXPANDING triggers an action, which
                // is hiding the refresh progress.
                String statusError = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusError != null)
                {
                    PlaylistStatus playlistStatus;

                    // Check if the playlist manager encountered any errors.
                    playlistStatus = PlaylistStatus.valueOf(statusError);
                    // An unknown status name throws in valueOf before the switch is reached.
                    switch (playlistStatus)
                    {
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

    /**
     * @class AudioCacheServiceReceiver
     * Inner class for receiving cache service state changes
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio97384 radio;    // this activity

        // Called when the service sends a broadcast
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs in the background over the playlist and brings each track's cache state in line with
     * the service's playback. onPostExecute redraws the rows if anything changed. Precondition:
     * radio must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Radio97384 radio;    // this activity

        // Syncs the cache item states of the playlist tracks with the service's current state.
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changedState = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (radio.playlist == null || radio.audioCacheService == null)
            {
                if (radio.playlist != null)
                {
                    AudioCacheService service = radio.audioCacheService;
                }
                return false;
            }

            // Get cache preferences
            boolean keepCache = CacheSettings.isCacheEnabled();
            // Caching and auto-download settings are read once for the whole pass.
            boolean autoStart = CacheSettings.isAutoDownload();

            if (radio.audioService != null)
            {
                // Get the current item and compare it to each track
                boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                // When the service is playing another playlist, the placeholder AudioItem.empty()
                // is compared with each track instead of the service's current item.
                AudioItem currentItem = (isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());

                // Iterate through each item, checking its state
                int size = radio.playlist.size();
                // isCancelled is checked on every item, so cancel(true) in onStop ends the pass
                // early.
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null)
                    {
                        String key = audioItem.getUri();
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (radio.audioCacheService.hasItem(key))
                        {
                            // 1. Remove temporary items unless they are kept and their file exists.
                            CacheItem item = radio.audioCacheService.getItem(key);
                            // A complete download is marked not saved unless caching is on and its
                            // file still exists. Example: caching on but the file deleted still
                            // clears it.
                            if (item.isComplete() && !(keepCache && radio.cachedFileExists(key)))
                            {
                                radio.audioCacheService.setSaved(key, false);
                                changedState = true;
                            }

                            // 2. Start queued downloads, or stop items that are no longer playing.
                            CacheItem.CacheState cacheState = item.getState();
                            // With auto-download on, queued cacheable non-live items start
                            // downloading. Otherwise an item marked PLAYING or STREAMING that is
                            // not the current track of this playlist is set to STOPPED.
                            if (autoStart &&
                                cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                                    radio.audioCacheService.downloadItem(audioItem.getUri(), false, false);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                      cacheState == CacheItem.CacheState.STREAMING) &&
                                     (!isPlayingPlaylist || !isCurrentItem))
                            {
                                radio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                changedState = true;
                            }
                        }

                        // 3. Update the state of the current item.
                        if (isPlayingPlaylist  &&  isCurrentItem)
                        {
                            // The current track is marked STREAMING or PLAYING according to the
                            // service, or PAUSED; any other service state leaves it unchanged.
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    changedState = true;
                                }
                                else
                                {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    changedState = true;
                                }
                            }
                            else if (radio.audioService.isPaused())
                            {
                                // Paused. Set to paused.
                                radio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                changedState = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // No audio service, so only remove temporary items.
                int size = radio.playlist.size();
                // Without an audio service, only the rule for complete downloads is applied.
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null)
                    {
                        String key = audioItem.getUri();
                        if (radio.audioCacheService.hasItem(key)
                                && radio.audioCacheService.getItem(key).isComplete()
                                && !(keepCache && radio.cachedFileExists(key)))
                        {
                            radio.audioCacheService.setSaved(key, false);
                            changedState = true;
                        }
                    }
                }
            }

            // Reports whether any cache state changed, so onPostExecute knows whether to redraw.
            return new Boolean(changedState);
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Update list if any items were updated
            if (!isCancelled())
            {
                // A cancelled task skips the redraw; otherwise the rows are refreshed only when
                // something changed.
                if (changed)
                {
                    BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
