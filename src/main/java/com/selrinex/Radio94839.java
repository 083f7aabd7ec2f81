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
 * Radio94839 Activity
 */
public class Radio94839 extends SherlockListActivity implements View.OnClickListener
{
    // Settings
    private static boolean enabledByDefault = true;
    /*package*/ static final String PUBLIC_PREFERENCES_FILE = "com.selrinex.AudioActivity";
    // Shared resolver instance
    private static ThemeHelper.ThemeResolver themeAttributes = new ThemeHelper.ThemeResolver();
	// Current theme
	int themeId = -1;
    // Playlist info
    private Playlist playlist;
    /**
     * Restored from the saved state. It decides whether the playlist is saved in onStop and
     * reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    // Receiver for messages coming back from Radio94839_PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;
    // Cleared when the cache service disconnects
    private CacheLoadTask playlistLoader;
    // Task for syncing the cache state with the playlist
    private CacheSyncTask cacheTask;
    // View showing track info
    private View trackInfoView;
    /**
     * The track info values below are written to the saved state, so an open info dialog comes
     * back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track currently being probed for info (by infoTask), if any
    AudioItem trackInfoItem;
    // Task for asynchronously probing tracks and getting data for the track info display
    TrackInfoTask infoTask;
    // Flag indicating that track info is being displayed
    boolean showingTrackInfo;
    // Offset added to list positions
    private int listOffset;
    // Saved list view state, restored in onResume()
    private Parcelable listState;
    // Menu item for showing/starting the refresh animation
    private MenuItem refreshMenuItem;
    // State of refresh button
    private boolean progressPendingOnReady;
    /**
     * Set only for expandable playlists. It decides whether the refresh menu item is kept.
     */
    private boolean refreshNeeded;
    // Flag indicating if the current playlist should be auto-played
    private boolean pendingAutoPlay;
    // Fields used by the audio list
    private PlayerType playerMode = PlayerType.STREAM;
    // Utility for showing short toasts
    private Toast toast = null;

    // Flags for services
    private boolean serviceBound = false;
    /**
     * Set when a bind is pending, to prevent a second bind before the connection callback arrives.
     */
    private boolean bindRequested = false;

    // Menu items to enable/disable
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAvailable = false;

    // The audio playback service
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    // Time display, blinking
    private boolean blinkOn = false;
    private final Handler uiHandler = new Handler();
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks.
     * Start and stop are driven by the playback state broadcasts.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                if (blinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Audio cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // Receiver for messages coming back from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Save the rotation so we know when it changes
    private int displayRotation = -1;

    // Track if a configuration change has occurred
    private boolean configurationChanging;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).getService();
            // serviceBound is set before updatePlaybackUi and playTrackAt run, so playTrackAt sees
            // the service as bound and does not request a second bind.
            serviceBound = true;

            // Ensure button states etc.
            updatePlaybackUi();
            // Stop the time flashing if the playlist is paused
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            // If there is an existing playlist in the service, use it, otherwise set up the
            // the service with this list
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has an empty playlist, this screen's list is handed over. If it
                // already has one with the same tracks, the service's object is adopted instead,
                // so the position and state of a running session are kept. Any other playlist is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Set the service playlist
                    audioService.setPlaylist(playlist);
                    // Synchronize the service to read the playlist
                    audioService.syncPlaylist();
                    // Don't auto-play the playlist; wait for user to click a track
                    audioService.setAutoPlay(false);
                }

                // If the service playlist has the same tracks, use it as the current playlist
                else if (playlist.matches(servicePlaylist))
                {
                    // From here on the activity and the service share one Playlist object, so
                    // index and state changes made by either side are seen by both.
                    playlist = servicePlaylist;
                    // Synchronize the service to read the playlist
                    audioService.syncPlaylist();
                    // Don't auto-play the playlist; wait for user to click a track
                    audioService.setAutoPlay(false);

                    // Sync saved track position
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // If pendingAutoPlay was set when the activity was created, now it's
                // time to play, by the same rule as updateListView
                if (pendingAutoPlay)
                {
                    // Auto-play waits for the service connection because playTrackAt needs the
                    // service. The flag is cleared so a reconnect does not restart playback.
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                        playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            // The cache service is asked for this screen's cache file as soon as it is bound.
            cacheService.requestItem("Radio94839_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache loader is dropped together with the connection it depends on.
            playlistLoader = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout and
            // later findViewById calls on that id still work.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
            else
            {
                TextView view = (TextView) stubView.findViewById(R.id.track_title);
                if (view != null)
                {
                    // An unparseable color leaves the title at its default color instead of
                    // failing onCreate.
                    try
                    {
                        view.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException  e)
                    {
                        // Ignored
                    }
                }
            }
        }

        // Ensure playback buttons own clicks
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up the action bar theme
		if (themeId == -1)
		    themeId = ThemeHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
	        // Set theme resources for the action bar views (this is not auto-applied)
            ThemeHelper.setupActionBar(actionBar, false, themeAttributes.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

        // Register the list for context menus
        ListView list = getListView();
		registerForContextMenu(list);

        boolean isTrackInfoCall = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open, or a probe that was still running, before recreation marks
            // this start as a track info call. The saved copy of the playlist is then loaded with
            // a max age of 0 instead of 24 hours.
            isTrackInfoCall = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Refresh action button state
            progressPendingOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play only on a fresh start
        pendingAutoPlay = savedInstanceState == null;

        // If the playlist manager isn't loading or expanding the playlist, load it
        if (!Radio94839_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio94839_track_types,
                            R.array.Radio94839_track_files);
            // If it is expandable, load it from the saved copy
            if (playlistExpandable)
            {
                // Flag the refresh action as being needed
                refreshNeeded = true;
                // Allow saved version to expire for 24 hours
                requestPlaylistLoad(!showingTrackInfo && !isTrackInfoCall ? 1000 * 60 * 60 * 24 : 0);
            }
            // Otherwise, just load the static list
            else
            {
                // A playlist that is not expandable is built directly from the resource arrays. It
                // is never saved or reloaded through the manager.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder("Radio94839/radio_playlist_464585_378700_94839")
                        .setResources(this, R.array.Radio94839_track_files, R.array.Radio94839_track_titles,
                                R.array.Radio94839_track_descriptions, R.array.Radio94839_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // Update the UI
                updateListView(list);
            }
        }
        // Otherwise, handle an in-progress load or expand
        else
        {
        	// While the manager is busy, the expandability flag comes from the saved state after a
        	// recreation. It is only recomputed on a fresh start, where there is no saved value.
        	if (savedInstanceState == null)
        	{
				// Check if the playlist is expandable
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio94839_track_types,
								R.array.Radio94839_track_files);
			}
            // If the menu does not exist yet, this only sets progressPendingOnReady. The spinner
            // then starts in onCreateOptionsMenu.
            if (Radio94839_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Ensure volume buttons control audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        // Initialize activity helper
        ActivityHelper.init(this);

        // Save the current rotation so changes can be detected
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        // Ensure the action bar is set up
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before the asynchronous bind, so a second onStart before the
            // connection arrives does not bind twice. onStop clears it after unbinding.
            bindRequested = true;
            // Create service intent and set player type
            Intent playIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value the play button sends, so binding and playback
            // select the same player type.
            playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver
        if (audioReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.selrinex.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, stateFilter);
        }

        // Register receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Register receiver
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selrinex.Radio94839.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Update player buttons
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();
            // Restart the playlist load or expand
            PlaylistStatus status = Radio94839_PlaylistManager.getStatus(this);
            // On restart the manager's last status decides the next step. An expanded list is
            // expanded again, a saved one is reloaded with the 24 hour limit, and any other status
            // leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED)
                requestPlaylistExpansion();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(1000 * 60 * 60 * 24);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restore list position
        if (listState != null)
        {
            // The saved list state is applied once and then dropped, so later resumes keep the
            // user's current scroll position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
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
        // The position is written on every pause so updateListView can restore it on the next
        // start, even if the process is killed.
        savePlaybackPosition();
        // onRetainNonConfigurationInstance sets this flag, and it is cleared again here on the
        // next pause.
        configurationChanging = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Save playlist if there is one
        if (playlistExpandable && !Radio94839_PlaylistManager.isSavingOrExpanding(this))
            requestPlaylistSave();
        // If there is an in-progress cache task, cancel it
        if (cacheTask != null)
        {
            // The sync task is cancelled before the services are unbound. Its loop checks
            // isCancelled on every item, so it stops between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind/disconnect service
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is cleared together with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        // Unregister receiver
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister receiver
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Seek position updates are scheduled again by updatePlaybackUi once the next onStart binds
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // The cached views are dropped so they are looked up again. setTrackTitle finds the title
        // view on demand, and the Stopped broadcast finds the seek bar again.
        titleView = null;
        seekBar = null;
        // Clear the refresh progress
        hideRefreshProgress();
        // hideRefreshProgress above also clears progressPendingOnReady, so a spinner left pending
        // from before the stop does not start when the menu is rebuilt.
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (infoTask != null)
        {
            // A running track info task is cancelled so its listener does not show a dialog on a
            // destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        this.audioService = null;
        // Break any references to views, so they can be garbage collected
        if (albumArtView != null)
        {
            // The drawables are cleared before the view reference is dropped, so the image view
            // releases them.
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save list state
        listState = getListView().onSaveInstanceState();
        // The list state is also kept in listState, so onResume restores it even without a full
        // recreation.
        outState.putParcelable("listState", listState);

        // Put track item that is being probed for info, if not null
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Save track info state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the dialog scroll position, if possible
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The scroll offset is written only while the info dialog is open and has a scroll
            // view. Otherwise the key is left out and onCreate reads the default 0.
            if (scrollView != null)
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

        // Refresh action button state
        outState.putBoolean("StartProgressWhenActionReady", progressPendingOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        // Playlist state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }

    /**
     * Builds an empty playlist and hands it to the playlist manager to fill from the track
     * resource arrays. Completion arrives as PLAYLIST_EXPANDED, and failure as the ERROR broadcast
     * with ERROR_EXPANDING.
     */
    private void requestPlaylistExpansion()
    {
        // Build intent for service call
        Intent intent = new Intent("com.selrinex.Radio94839.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio94839_PlaylistManager.class);
        // Create a new empty playlist for the loader to fill in.
        Playlist emptyPlaylist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio94839/radio_playlist_464585_378700_94839")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (emptyPlaylist != null)
        {
            // Set the playlist passed to the loader
            Radio94839_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
            // Set the intent extras
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94839_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94839_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94839_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94839_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94839_playlist.json");
            // The manager saves the expanded playlist to the same file that requestPlaylistLoad
            // reads.
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            // Perform the action
            startService(intent);
            // Show the refresh progress (started later if the menu item isn't ready yet)
            showRefreshProgress();
        }
        else
        {
            // Could not expand; show an error and keep the current list
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Update the UI
            updateListView(getListView());
        }
    }

    private void updateListView(ListView list)
    {
        // Update the list
        if (list != null)
        {
            // The adapter is created once. Later calls only swap its playlist, so the list keeps
            // its views.
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio94839));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restore list position from the previous session
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // These keys are written by savePlaybackPosition. Both default to 0, which is the
                // top of the list.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // If the player is stopped, or paused on another playlist, start playing the first track
            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when nothing is playing, or when the service is paused on
                // a different playlist. It never interrupts this playlist's own paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrackAt(0);
                // Reset state flag
                pendingAutoPlay = false;
            }
        }
    }

    private void playTrackAt(int position)
    {
        // The current index is set before the service receives the playlist, so the service starts
        // from this track.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // An index the adapter has no item for returns before the service is touched.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null)
        {
            // Set the service playlist
            audioService.setPlaylist(playlist);
            // Synchronize the service to read the playlist
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            // Create service intent and set track index so playback will start at that track
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(Radio94839.TRACK_INDEX, position);
            // Start playback by starting the service
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi reload the title from the
            // service, because it only sets the title when this field is null.
            titleView = null;
            // Starting the service makes playback outlive the binding. The bind here only gets the
            // service reference when it is not already connected.
            if (!serviceBound)
            {
                bindRequested = true;
                // Bind to service
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Ensure button states of player UI are properly set
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // The adapter position is shifted by listOffset to get the playlist index. Indices below 0
        // are ignored, but the superclass is still called.
        int index = position + listOffset;
        if (index >= 0)
        {
            // Play track at the position
            playTrackAt(index);
        }
        // Call superclass
        super.onListItemClick(list, view, position, id);
    }

    // Progress bar and time views showing playback status. Cached for efficiency thru lifecycle,
    // but needs to be null-tested frequently.
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    // Button showing album art thumbnail
    private ImageView albumArtView;

    // Player buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private String statusText;

    // Player refresh constants
    private static final String TRACK_INDEX = "com.selrinex.extra.TRACK_INDEX";
    /**
     * Key names in the shared preferences file. The stored value is the enum constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies the repeat mode to the service and to this screen's playlist, then stores the mode's
     * enum name under REPEAT_MODE in the shared preferences file. A null or empty label shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);

        // Save the repeat setting
        SharedPreferences settings = getSharedPreferences(PUBLIC_PREFERENCES_FILE, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // The enum name is stored, so renaming a RepeatMode constant breaks reading back
                // older saved values.
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast if there is a message
        if (label != null && label.length() > 0)
            showMessage(label);
    }

    /**
     * Shuffle is set on both this screen's playlist and the service's, since these can be
     * different objects when the service plays another list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label)
    {
        // Set the playlist shuffle state
        if (playlist != null)
            playlist.setShuffleMode(mode);
        // Set the service shuffle state
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.setShuffleMode(mode);
        // Save the shuffle setting
        SharedPreferences settings = getSharedPreferences(PUBLIC_PREFERENCES_FILE, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // As with repeat, the enum name is what is stored under PLAYLIST_MODE.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Show toast if there is a message
        if (label != null && label.length() > 0)
            showMessage(label);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            // Get shuffle mode from current playlist, if possible
            if (playlist != null)
                mode = playlist.getShuffleMode();
            // Otherwise, check the audio service. It may be running already.
            else if (audioService != null)
                mode = audioService.getShuffleMode();
                // Otherwise, default to sequential
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset from the top, plus the playlist state and
     * current index. The offset is 0 when the list has no child views.
     */
    private void savePlaybackPosition()
    {
        // Save first visible row and current playlist state
        int position = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Save playlist position
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    // The player state and current track are written only when a playlist exists.
                    // The list position keys are always written.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        // Add menu items specific to this activity
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Handle behavior for the share item
        if (shareAvailable)
        {
            // The share item stays only when shareAvailable is set. Otherwise it is removed before
            // the default menu is added.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Get access to the action provider
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null)
                {
                    // Set file with share history to the provider and set the share intent.
                    final String SHARE_HISTORY_FILE = "share_history.xml";
                    actionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // Inflate default menu last
        inflater.inflate(R.menu.default_options_menu, menu);

        // Get menu item for showing/hiding refresh spinner
        if (refreshNeeded)
        {
            // The refresh item is kept only for expandable playlists. Keeping a handle to it lets
            // showRefreshProgress start the spinner, including one deferred before the menu
            // existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If a refresh is pending, it can be started now that the menu item exists
            if (progressPendingOnReady)
                showRefreshProgress();
        }
        else
        {
            // A null handle makes showRefreshProgress defer again instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item is selected.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Intercept menu item processing
        boolean handled = false;
        switch (item.getItemId())
        {
            // Turn repeat off
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists. Otherwise they fall
                // through to ThemeHelper and the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;

            // Repeat one track
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;

            // Repeat all items
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;

            // Turn shuffle on (switch to shuffle mode)
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

            // Turn shuffle off (switch to sequential mode)
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

            // Refresh the playlist
            case R.id.refresh:
            {
                // Save the existing position
                savePlaybackPosition();
                // Get a new copy of the playlist
                requestPlaylistExpansion();
                // Mark event handled
                handled = true;
            }
            break;

            // Go to the current track
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    AudioService currentService = audioService;
                }
                // Inform user that there is no track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // Mark event handled
                handled = true;
            }
            break;

            case R.id.share:
            {
				startActivity(buildShareIntent());
                // Mark event handled
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop playback
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Mark event handled
                handled = true;
            break;
        }

        // If this menu event wasn't handled, check for a theme menu that needs handling
        if (!handled)
            handled = ThemeHelper.handleOptionsItem(this, item);

        // Return the handled flag if it indicates the event was consumed, otherwise, call the superclass
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive()
    {
        // True only when the bound service is playing this screen's playlist. Most playback UI
        // updates are gated on this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called to build the context menu for a list item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        // Call superclass
        super.onCreateContextMenu(menu, view, info);

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;

        // The adapter position is shifted by listOffset to reach the playlist. Rows outside the
        // playlist get no menu items.
        int index = menuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Set menu title
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Set menu title header
                menu.setHeaderTitle(item.getTitle());
                // Each menu item carries the action as its group id and the unshifted list
                // position as its item id. onContextItemSelected adds listOffset again.
                menu.add(MENU_TRACK_INFO, menuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Set default menu title header
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items based on enable flags
            if (ringtoneMenuEnabled && isPhoneAvailable())
                menu.add(MENU_RINGTONE, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_NOTIFICATION, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_ALARM, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_SHARE, menuInfo.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int selectedItemId = item.getItemId();
        // An item id of -1 carries no list position, so it goes straight to the superclass.
        if (selectedItemId != -1)
        {
            // Add list offset to get absolute list position
            selectedItemId += listOffset;
            // The group id selects the action. Every group not listed below goes to the superclass
            // and is not marked handled here.
            switch (item.getGroupId())
            {
                // Set the track as the ringtone on the device
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled)
                        setTrackAsRingtone(selectedItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                // Set the track as the notification sound on the device
                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled)
                        setTrackAsRingtone(selectedItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Set the track as the alarm sound on the device
                case MENU_ALARM:
                    if (alarmMenuEnabled)
                        setTrackAsRingtone(selectedItemId, RingtoneManager.TYPE_ALARM);
                    break;

                // Share selected track
                case MENU_SHARE:
                    if (shareMenuEnabled)
                    {
                        // Get the selected item and build share text from the title
                        String shareText = null;
						Intent share = null;
						if (playlist != null)
						{
							// Get the selected item
							AudioItem item1 = playlist.getItem(selectedItemId);
							if (item1 != null)
							{
								// Get share text
								shareText = buildShareText(item1);
								// An empty share text is replaced with the theme name in the
								// listening_to string.
								if (shareText.length() == 0)
	                                shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                // Build share intent
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
		                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
	                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    	// The share chooser is started only when an item was found. The failure
                    	// cases above have already shown a toast.
                    	if (share != null)
                    		startActivity(share);
                    }
                    break;

                case MENU_TRACK_INFO:
                    // Show track info, if there is a list item for the position that was long-clicked
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedItemId);
                        if (trackItem != null)
                        {
                            trackItem.getType().isLiveStream();
                            // Remember the item being probed, then show the progress dialog
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Add track to cache and play when found
                case MENU_CACHE_AND_PLAY:
                    // If the current position is in the playlist and item is cacheable, add request to queue
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedItemId);
                        // Live streams and non-cacheable items are never queued for download.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream())
                        {
                            // The bound service is called directly. Without it, the download
                            // request goes through an intent, which also starts the service.
                            if (cacheService != null)
                                cacheService.downloadItem(trackItem.getUri(), false, true);
                            else
                            {
                                // Service isn't running, so use intent to request download
                                Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
                                // AUTOPLAY matches the third argument of downloadItem above: true
                                // here, false for plain caching.
                                cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                // Start service if not running, otherwise pass message
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Add track to cache
                case MENU_CACHE:
                    // If the current position is in the playlist and item is cacheable, add request to queue
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedItemId);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.downloadItem(trackItem.getUri(), false, false);
                            else
                            {
                                // Service isn't running, so use intent to request download
                                Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
                                cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                // Start service if not running, otherwise pass message
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancel cache download
                case MENU_CACHE_CANCEL:
                {
                    // Cancelling needs the bound service. Without it nothing happens, but the item
                    // is still marked handled.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedItemId);
                        if (trackItem != null)
                            cacheService.cancelDownload(trackItem.getUri());
                    }
                }
                break;

                // Play selected item immediately
                case MENU_PLAY_SELECTED:
                    playTrackAt(selectedItemId);
                    break;

                // Play selected item
                case MENU_PLAY_ITEM:
                    playTrackAt(selectedItemId);
                    break;

                // Pause selected item
                case MENU_PAUSE_ITEM:
                    // Pause and stop act only when this playlist is the one the service plays and
                    // the selected index is playable. The service's playlist is refreshed before
                    // the command.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedItemId))
                    {
                        // Synchronize the service playlist, then send a pause command
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Stop selected item
                case MENU_STOP_ITEM:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedItemId))
                    {
                        // Synchronize the service playlist, then send a stop command
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Remove from queue
                case MENU_REMOVE_FROM_CACHE:
                    if (audioService != null && playlist != null)
                    {
                        // Stop the item if it is playing, then reset its cache priority
                        boolean update = false;
                        // An item that is playing from this playlist is stopped and cleared before
                        // its cache priority is reset to 0.
                        boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemId);
                        // If item is playing, stop it
                        if (active)
                        {
                            // Synchronize the service playlist, then stop
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setBytes(playlist.getUri(selectedItemId), 0);
                            update = true;
                        }
                        // Otherwise, just reset the cache priority
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setBytes(playlist.getUri(selectedItemId), 0);
                                update = true;
                            }
                        }
                        // Update list items if an action requiring a redraw was done
                        if (update)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete item from cache
                case MENU_DELETE_FROM_CACHE:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedItemId);
                        if (trackItem != null)
                        {
                            // As with downloads, deletion uses the bound service if present, or an
                            // intent that starts the service.
                            if (cacheService != null)
                                cacheService.deleteItem(trackItem.getUri());
                            else
                            {
                                // Service isn't running, so use intent to request delete
                                Intent deleteIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
                                // Start service if not running, otherwise pass message
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            // Pass through to default handler
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Dialog ids for showDialog and removeDialog. Id 1 is not used in this class.
     */
    protected static final int DIALOG_ABOUT = 0;
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Group IDs of the items in the list context menu
     */
    protected static final int MENU_RINGTONE = 1;
    protected static final int MENU_NOTIFICATION = 2;
    protected static final int MENU_ALARM = 3;
    protected static final int MENU_SHARE = 4;
    protected static final int MENU_TRACK_INFO = 6;
    protected static final int MENU_CACHE_AND_PLAY = 11;
    protected static final int MENU_CACHE = 12;
    protected static final int MENU_CACHE_CANCEL = 13;
    protected static final int MENU_PLAY_SELECTED = 14;
    protected static final int MENU_PLAY_ITEM = 15;
    protected static final int MENU_PAUSE_ITEM = 16;
    protected static final int MENU_STOP_ITEM = 17;
    protected static final int MENU_REMOVE_FROM_CACHE = 18;
    protected static final int MENU_DELETE_FROM_CACHE = 19;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_ABOUT:
                // Create and return the About dialog
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                // Inflate the track info view and create the dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after a recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Show dialog stating info is being obtained
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the probe and removes the dialog. The next request then builds
                // a fresh dialog, and with it a fresh task in onPrepareDialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel things if it isn't already canceled
                        if (infoTask != null)
                        {
                            // Stop job
                            infoTask.cancel(true);
                            infoTask = null;
                            // Make sure track is cleared
                            trackInfoItem = null;
                            // Just remove the dialog, so that a new one with the
                            // right info will be created on the next call
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Set track title and artist
        if (id == DIALOG_TRACK_INFO)
        {
            // Update the view if a dialog is being shown
            if (showingTrackInfo && trackInfoView != null)
            {
                // Update track title. If track title is empty, set to a static no title string.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text together when it is
                // null or empty, so no empty section is left behind.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast is empty unless it came from a shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Set description if there is one
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView scrolling = scrollView;
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. Scrolling before layout would have no effect.
                            scrolling.post(new Runnable() {
                                public void run() {
                                    scrolling.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
            }
        }
        // If the dialog is to get track info, send the request off to an async task
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Start task to read info
            final AudioItem item = trackInfoItem;
            // The probe starts in onPrepareDialog, so it runs each time the progress dialog is
            // shown, including after a recreation that restored trackInfoItem.
            if (item != null)
            {
                // If the item is live, get the shoutcast data
                if (item.getType().isLiveStream())
                {
                    trackInfoItem = item;
                    // Fill info for a shoutcast stream
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener()
                    {
                        @Override
                        public void onMetadata(ShoutcastInfo info)
                        {
                            // Each result listener removes the progress dialog first, then fills
                            // the fields, and sets showingTrackInfo before showDialog, because
                            // onPrepareDialog only fills the view while that flag is set.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;
                            // Check for no result
                            if (info == null || info == ShoutcastInfo.empty())
                            {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Otherwise use info to populate display
                            else
                            {
                                String newline  = System.getProperty("line.separator");
                                // Add the title of the current song in the stream, if any
                                if (info.getSongTitle().length() > 0)
                                {
                                    // The stream title comes first, then a blank line, then the
                                    // current song. For example, a station "S" playing "X" shows
                                    // "S", an empty line, then "X".
                                    trackInfoTitle = item.getTitle() + newline + newline +
                                            info.getSongTitle();
                                }
                                else
                                    trackInfoTitle = item.getTitle();
                                // Any status other than 0 reads as online. The listener counts and
                                // bitrate follow on separate lines, one per line.
                                trackInfoShoutcast = (info.getStatus() != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newline +
                                        (getString(R.string.metadata_current_listeners,
                                                info.getCurrentListeners(),
                                                info.getUniqueListeners())) + newline +
                                        (getString(R.string.metadata_peak_listeners,
                                                info.getPeakListeners())) + newline +
                                        (getString(R.string.metadata_max_listeners,
                                                info.getMaxListeners())) + newline +
                                        getString(R.string.metadata_bitrate,
                                                info.getBitrate());
                            }
                            // Artist, album and year are not available for streams
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            // Set description
                            trackInfoDescription = item.getDescription();
                            // Set scroll position to 0, as this is a new dialog
                            trackInfoScrollY = 0;
                            // Show the new dialog
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // infoTask is assigned before execute, so the cancel listener and onDestroy
                    // can reach the running task.
                    MetadataTask shoutcastTask = new MetadataTask(listener);
                    // Assign newly created task to member, which allows handlers to get the most current async task
                    infoTask = shoutcastTask;
                    // Start job
                    shoutcastTask.execute(new String[] {item.getUri()});
                }
                else
                {
                    // Create listener for handling reply with track info
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;
                            // Set local instance variables
                            trackInfoTitle = item.getTitle();
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.getArtist();
                                trackInfoAlbum = trackInfo.getAlbum();
                                trackInfoYear = trackInfo.getYear();
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // Shoutcast is empty unless it came from a shoutcast
                            trackInfoShoutcast = "";
                            // Set description
                            trackInfoDescription = item.getDescription();
                            // Set scroll position to 0, as this is a new dialog
                            trackInfoScrollY = 0;
                            // Show the new dialog
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask localTask = new AssetInfoTask(listener);
                        infoTask = localTask;
                        // Combine the folder and filename to get the asset path
                        try
                        {
                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : "Radio94839/radio_playlist_464585_378700_94839";
                            // The playlist folder is prefixed when it is set. For example, folder
                            // "music" and url "a.mp3" give the asset path "music/a.mp3". A null or
                            // empty folder uses the url alone.
                            if (folder != null && !"".equals(folder))
                                path = folder + '/' + path;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            // Start job
                            localTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still shows title and
                            // description with empty artist, album and year.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                // The dialog swap is posted so it runs after onPrepareDialog
                                // returns, not from inside the prepare call.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // Update defaults
                                        trackInfoItem = null;
                                        infoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        // Set description
                                        trackInfoDescription = item.getDescription();
                                        // Set scroll position to 0, as this is a new dialog
                                        trackInfoScrollY = 0;
                                        // Show the new dialog
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        // Start job
                        remoteTask.execute(new String[] {item.getUri()});
                    }
                }
            }
            else if (uiHandler != null)
            {
                // With no item to probe, the progress dialog is removed in a later message and a
                // toast explains why.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Radio94839.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable()
    {
        // If there is no telephony service, the device is assumed to have a phone.
        boolean phone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Check to see if device supports phone calls
        if (telephony != null)
            phone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phone;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage and a valid, non-live item. Ringtones also need phone hardware.
     * Each refusal shows a toast instead.
     */
    private void setTrackAsRingtone(int position, int soundType)
    {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Check for playlist
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        // Inform the user that a live stream can't be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    // If the device has no phone and making a ringtone, inform the user this will not work
                    else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone. Only the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    // Launch the service to set the sound
                    else
                    {
                        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is passed along so the service can resolve asset
                        // paths the way the info probe does.
                        setSoundIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setSoundIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        // Start the service
                        startService(setSoundIntent);
                    }
                }
                else
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a label. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType)
    {
        String label = null;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Builds an intent to share the current track.
     * @return Intent A share intent.
     */
    private Intent buildShareIntent()
    {
        String shareText = "";
        // Share currently loaded track if available
        if (audioService != null && audioService.isActive())
        {
            // Add the title, if any, prior to providing a URL
            final String theme = audioService.getNowPlayingText();
            // A title equal to the no_track placeholder is left out. The URL, if any, is then
            // shared alone.
            if (theme != null && theme.length() > 0 && !theme.equals(getString(R.string.no_track)))
                shareText = getString(R.string.listening_to, theme);
            // Add URL, if available
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri())
            {
                // If a title was added, provide a space
                if (shareText.length() > 0)
                    shareText += " ";
                // Append the URL to the share text
                shareText += item.getUri();
            }
        }
        // Otherwise, share the current playlist item
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Without an active service, the playlist's current item is shared. An index of -1
            // means there is none.
            shareText = buildShareText(playlist.getCurrentItem());
        }
        // If no text, use a default
        if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        // Compose the share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Builds "title (artist, album, year) url", with missing parts left out. For example, title
     * "T", artist "A" and year "Y" give "T (A, Y)" followed by a space and the URL. Without a
     * title only the URL is used. The result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        // Add the title and track information, if any, prior to providing a URL
        if (item != null)
        {
            final String theme = item.getTitle();
            if (theme != null && theme.length() > 0)
            {
                shareText = theme;
                // Build a string with the track info, if any
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // If there is at least one piece of the info, show user
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The parentheses are added only when at least one of artist, album or year is
                    // present, so "T ()" never appears.
                    String info = theme + " (";
                    // Put as many fields in parentheses as possible
                    if (hasArtist)
                    {
                        info += artist;
                        if (hasAlbum)
                            info += ", " + album;
                        if (hasYear)
                            info += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        info += album;
                        if (hasYear)
                            info += ", " + year;
                    }
                    else if (hasYear)
                        info += year;
                    info += ")";
                    shareText = info;
                }
                // Add URL, if available
                if (item.hasShareableUri())
                {
                    // If a title was added, provide a space
                    if (shareText.length() > 0)
                        shareText += " ";
                    // Append the URL to the share text
                    shareText += item.getUri();
                }
            }
            // If there was no title, use the URL
            else
            {
                final String url = item.getUri();
                if (url != null && url.length() > 0)
                    shareText = item.getUri();
            }
        }
        // Compose the share text
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Player button click handler
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play/resume
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Set the service playlist
                    audioService.setPlaylist(playlist);
                    // Synchronize the service to read the playlist
                    audioService.syncPlaylist();
                    // Create service intent and set track index so playback will start at that track
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at track 0 when there is no
                    // playlist.
                    int currentTrack = 0;
                    if (playlist != null)
                        currentTrack = playlist.getCurrentIndex();
                    playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    // Start playback by starting the service
                    startService(playIntent);
                }
            }

            // Pause
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            // Stop
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            // Previous
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the local playlist moves and the list is redrawn to mark the new row.
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                // If the activity's playlist isn't active, update it, so the last or current
                // track can be shown
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                // Otherwise, show an error
                else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Next
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                // If the activity's playlist isn't active, update it, so the next
                // track can be shown
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                // Otherwise, show an error
                else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Toggle shuffle
            else if (id == R.id.indicator_shuffle_box)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            // Toggle repeat
            else if (id == R.id.indicator_repeat_box)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                SharedPreferences settings = getSharedPreferences(PUBLIC_PREFERENCES_FILE, MODE_PRIVATE);
                if (settings != null)
                    repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                switch (repeatMode)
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
     * Receives the results of SetRingtoneService. Both results are received, but neither causes
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // No action is taken for either result
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles results from the playlist manager. A load or expand installs the new playlist. A
     * failed load falls back to an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // When the load completes, show the playlist
            if ("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if playlist is active now
                boolean playlistActive = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Radio94839.this.playlist));
                // Set repeat and shuffle behavior
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PUBLIC_PREFERENCES_FILE, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // A newly loaded or expanded playlist takes the saved repeat mode and the
                // current shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Set up the playlist and refresh the view
                Playlist playlist = Radio94839_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio94839.this.playlist = playlist;
                    Radio94839.this.playlist.setRepeatMode(repeatMode);
					Radio94839.this.playlist.setShuffleMode(shuffleMode);
                    // The service's current track is matched into the new playlist before the list
                    // is redrawn, so the row for the playing track is marked on the first draw.
                    syncPlaylistWithService(Radio94839.this.playlist);
                    updateListView(getListView());
                    // A successful load is saved straight back, which refreshes the saved copy
                    // that later loads check against the 24 hour limit.
                    requestPlaylistSave();
                    if (playlistActive)
                    {
                        audioService.setPlaylist(Radio94839.this.playlist);
                        audioService.syncPlaylist();
                    }
                    // Make sure the playback UI is in sync with the playback state
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }
            // If the load failed, expand the playlist instead
            else if ("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or expired saved copy is rebuilt from the resource arrays.
                requestPlaylistExpansion();
            }
            // When the expand completes, show the playlist
            else if ("com.selrinex.Radio94839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if playlist is active now
                boolean playlistActive = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Radio94839.this.playlist));
                // Set repeat and shuffle behavior
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PUBLIC_PREFERENCES_FILE, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Set up the playlist and refresh the view
                Playlist playlist = Radio94839_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio94839.this.playlist = playlist;
                    Radio94839.this.playlist.setRepeatMode(repeatMode);
					Radio94839.this.playlist.setShuffleMode(shuffleMode);
                    syncPlaylistWithService(Radio94839.this.playlist);
                    updateListView(getListView());
                    if (playlistActive)
                    {
                        audioService.setPlaylist(Radio94839.this.playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expand does not leave it running.
                hideRefreshProgress();
            }
            // If an error occurred, act on it
            else if ("com.selrinex.Radio94839.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the error state and act on it
                String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be the exact name of a PlaylistStatus constant, since
                    // Enum.valueOf throws IllegalArgumentException for any other string. A missing
                    // extra is skipped by the null check above.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // Hide the spinner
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
     * Matches the current track of the audio service in the given playlist, then hands the
     * playlist to the service.
     * @param playlist
     */
    private void syncPlaylistWithService(final Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Reset the load state.
                Playlist.resetSeed();
                // Only when the service holds a different playlist object does the current track
                // need to be found again. If it is the same object, its index is already right.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // Leave the service alone if the playlist isn't the one it plays
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // Try matching by the service playlist index
                    int found = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted first, but only when the item at that
                    // index is the track the service reports as current. Otherwise the track is
                    // searched for by object and then by URL. -1 means not found.
                    if (found == -1 || !AudioItem.areSame(servicePlaylist.getItem(found), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // See if the service item can be found by matching the item object
                            found = playlist.indexOf(currentItem);
                            // If no match yet, try matching by URL
                            if (found == -1)
                                found = playlist.indexOfUri(currentItem.getUri());
                        }
                        else
                            found = -1;
                    }
                    // Set the current item if it was found
                    if (playlist.isValidIndex(found))
                        playlist.setCurrentIndex(found);
                }
                // Set the playback state so UI can be properly synced
                playlist.setPlaybackState(audioService.getState());
            }
            // This step runs even when the service had no playlist, so the service always ends up
            // holding the given playlist.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reference to the activity.
         */
        Radio94839 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (activity == null)
                return;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored while the service plays some other playlist, so another
            // list's state never shows in this screen's controls.
            final String action = intent.getAction();
            // Handle changes in state
            if (isPlaylistActive())
            {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
                {
                    // Get player state
                    String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlaybackState, since Enum.valueOf
                    // throws for null or any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        case Preparing:
                            // Reset display
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Start the time flashing
                            if (blinkTimer != null && timeView != null)
                            {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            // Preparing resets the seek bar and clock to 0:00 before the new track
                            // reports a position.
                            setTimeDisplay("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            // Start the time flashing
                            if (blinkTimer != null && timeView != null)
                            {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.stop();
                            break;

                        case Stopped:
                            // Reset the seek bar and time display
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            // onStop clears seekBar, so a Stopped broadcast after a restart looks
                            // it up again before resetting it.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeDisplay("0:00");
                            // Show the play button
                            updatePlayPauseButtons(false);
                            // Start the time flashing
                            if (blinkTimer != null && timeView != null)
                            {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title unless it shows the no-track text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            // The list is redrawn after every state change so each row's play
                            // indicator follows the service.
                            break;

                        default:
                            break;
                    }

                    // Force the list to update to show the new state
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek field
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION is read as 0. The time text is still updated
                        // when there is no seek bar.
                        int value = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setTimeDisplay(TimeFormatter.format(value));
                    }
                    else
                    {
                        int value = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeDisplay(TimeFormatter.format(value));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String newTitle = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // An empty title falls back to the no_track text. While the service is
                    // stopped, a title is cleared unless the no_track text is showing.
                    if (newTitle == null || newTitle.length() == 0)
                        newTitle = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            newTitle = "";
                    // Update the title
                    setTrackTitle(newTitle);
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Job for syncing the cache state of the playlist items with the cache and the player.
     */
    /*package*/ final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reference to the activity.
         */
        Radio94839 activity;

        /* (non-Javadoc) @see android.os.AsyncTask#doInBackground(Params[]) */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updateList = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Check the cache settings
                boolean deleteStale = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownload();
                if (activity.audioService != null)
                {
                    // If playlist is active, get the current playing track
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not playing, AudioItem.empty() stands in for the
                    // current item, so no row counts as the current track.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Get the number of tracks in the current playlist
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every item so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.getUri();
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Release completed items unless the setting is on and the file exists
                                if (cacheItem.isComplete() && !(deleteStale && activity.checkForCacheFile(url)))
                                {
                                    activity.cacheService.setSaved(url, false);
                                    updateList = true;
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                // Queued items are downloaded only when queued caching is enabled.
                                // Live and non-cacheable items are skipped.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Kick off the download. This is an async call.
                                    if (trackItem.isCacheable() && !trackItem.getType().isLiveStream())
                                        activity.cacheService.downloadItem(trackItem.getUri(), false, false);
                                }
                                // If the item isn't the current track in the playback service, set it to stopped
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentTrack))
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // If the item is the current track, set its state from the player
                            if (playlistActive && isCurrentTrack)
                            {
                                // The current track's cache state follows the player: streaming,
                                // playing or paused. A stopped player leaves it unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Get the number of tracks in the current playlist
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.getUri();
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).isComplete()
                                    && !(deleteStale && activity.checkForCacheFile(url)))
                            {
                                activity.cacheService.setSaved(url, false);
                                updateList = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                updateList = false;
            }
            return new Boolean(updateList);
        }

        /* (non-Javadoc) @see android.os.AsyncTask#onPostExecute(java.lang.Object) */
        @Override
        protected void onPostExecute(Object updateResult)
        {
            Boolean updateList = (Boolean) updateResult;
            // A cancelled task does not redraw the list.
            if (!isCancelled() && updateList.booleanValue())
            {
                // Force the list to update to show the new cache states
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /* (non-Javadoc) @see android.os.AsyncTask#onCancelled() */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Starts the refresh spinner in the menu item. If the menu does not exist yet, it sets
     * progressPendingOnReady so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress()
    {
        // If a menu handle has been set, use it to make the menu progress item visible
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPendingOnReady = false;
        }
        // Otherwise, delay the animation start until the menu creation handler is called and
        // the menu item can be detected
        else
        {
            // Set flag to start the refresh spinner as soon as it can be
            progressPendingOnReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // Hide the progress spinner
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        // The pending flag is cleared even without a menu item, so a spinner requested earlier is
        // not started later.
        progressPendingOnReady = false;
    }

    /**
     * Refreshes the playback views.
     */
    private void updatePlaybackUi()
    {
        // Nothing changes unless the service plays this playlist, so another list's state never
        // shows here.
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.isActive())
            {
                // Update the status text
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // A position of -1 means none is known and shows as 0:00.
                if (position != -1)
                    setTimeDisplay(TimeFormatter.format(position));
                else
                    setTimeDisplay("0:00");
                // Schedule update for the seek position
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Clear position
                setTimeDisplay("0:00");
            }

            // Ensure button states are correct
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Requests load of the last-saved playlist.
     * @param expirationTime
     */
    private void requestPlaylistLoad(long expirationTime)
    {
        // Start the service call to load
        Intent intent = new Intent("com.selrinex.Radio94839.PlaylistManager.action.LOAD", null,
                this, Radio94839_PlaylistManager.class);
        // Set the filename to load and the max age of the saved copy
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94839_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    /**
     * Requests save of the current playlist.
     */
    private void requestPlaylistSave()
    {
        // Start the service call to save
        Intent intent = new Intent("com.selrinex.Radio94839.PlaylistManager.action.SAVE", null,
                this, Radio94839_PlaylistManager.class);
        // Set the filename to save to
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94839_playlist.json");
        // The manager takes the playlist from a static field, so it must be set before
        // startService.
        Radio94839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the visibility of the play and pause buttons.
     * @param showPause
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        // The pause button shows only while playing and only for this screen's playlist. Every
        // other case shows play.
        if (showPause && isPlaylistActive())
        {
            // Hide play, show pause button
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hide pause, show play button
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a message in a short toast. Uses a reusable instance for the Toast object.
     * @param message The string containing the message to show.
     */
    private void showMessage(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so a quick series of messages replaces the text instead of
            // queuing toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the time display if the view is available.
     */
    private void setTimeDisplay(String time)
    {
        // Set the time if the view is available
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        // The time view is looked up on demand, so calls before the controls are inflated, or
        // after they are missing, do nothing.
        if (timeView != null)
            timeView.setText(time);
    }

    /**
     * Updates the status line if the view is available.
     */
    private void setTrackTitle(String message)
    {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // last status.
        statusText = message;
        // Set the title if the view is available
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    /**
     * Runnable which updates the seek bar and time display periodically while the media is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs every 1000 ms while the service reports playing and stops rescheduling itself once
        // it does not. Positions of -1 show as 0:00.
        public void run()
        {
            if (audioService != null)
            {
                // If there is a seek bar, use it
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
						seekBar.setProgress(position);
						setTimeDisplay(TimeFormatter.format(position));
                    }
					else
					{
						seekBar.setProgress(position);
						setTimeDisplay("0:00");
					}
                    // Reschedule while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                // Otherwise, just show the time
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeDisplay(TimeFormatter.format(position));
					else
						setTimeDisplay("0:00");
                    // Reschedule while playing
                    if (audioService.isPlaying())
                        timeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only when the cache service maps the URL to a path and that file exists. A null or
     * empty URL gives false.
     */
    private boolean checkForCacheFile(String url)
    {
        // Check that the cache service knows a file for the URL and that it exists
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }
}
