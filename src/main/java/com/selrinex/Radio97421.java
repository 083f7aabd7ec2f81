/*
 * Shows a list of radio tracks and plays, pauses and stops them through a bound AudioService,
 * along with the playing track's title, elapsed time and seek bar. The playlist is built directly
 * from string-array resources, unless Playlist.isExpandable says otherwise. In that case
 * Radio97421_PlaylistManager loads, expands and saves it, hands it over through its static
 * current-playlist slot, and reports back with broadcasts that PlaylistManagerReceiver handles.
 * Player state reaches the screen through onServiceConnected, AudioServiceReceiver broadcasts and
 * the self-rescheduling positionUpdater, all of which funnel into updatePlayerUi and the small
 * title, time and button setters. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service callbacks and broadcasts reach this activity only between those two
 * calls. A context menu and two managed dialogs fetch and show track details, set tracks as
 * ringtones, share them and drive an AudioCacheService.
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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * List activity that shows and plays the radio playlist.
 */
public class Radio97421 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Name of the stored playlist file that loadPlaylist, savePlaylist and expandPlaylist all send
     * to Radio97421_PlaylistManager, so the three requests work on the same saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Radio97421_playlist.json";
    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * switch on them, and id 0 goes to DialogFactory instead.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Keys into the saved-instance Bundle. onSaveInstanceState writes each key and onCreate reads
     * it back, so renaming a key on one side breaks restoring on the other.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SCROLL_Y_POS_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_ACTION_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static boolean debugEnabled = true;
    /**
     * Shared by all instances because it is static. onCreate asks it to resolve the "list" entry
     * that is passed to ThemeHelper.setupActionBar.
     */
    private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();    
    /**
     * While the value is still -1, onCreate replaces it with ThemeHelper.getThemeId. The resolved
     * id is then used for action bar theming in onCreate and onStart and for the app name in share
     * texts.
     */
    int themeId = -1; // force an update

    /**
     * Control views are looked up lazily by id. Each user re-runs findViewById while its field is
     * null, so a layout without a given view just leaves that field null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageView albumArtView;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks, menu items and broadcasts can
     * arrive before binding completes, so the code that uses it tests for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. A null
     * field means that receiver is not registered, and the next onStart registers it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. onStop unbinds
     * only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Raised in onStart or playTrack just before bindService is called. Together with
     * serviceBound, it stops onStart from binding a second time.
     */
    private boolean serviceBinding = false;
    /**
     * The playlist shown in the list. It is replaced by the service's copy in onServiceConnected
     * when the two match, and by the manager's copy on the loaded and expanded broadcasts. Each
     * replacement is pushed to the PlaylistAdapter.
     */
    private Playlist playlist;
    /**
     * The item whose details are being fetched while GET_TRACK_INFO_DIALOG is up. Context menu
     * group 6 sets it, and a finished, failed or cancelled fetch clears it. It is saved in the
     * bundle so a recreated instance still knows which item was asked for.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch (metadata, asset or remote). Cancelling the progress dialog cancels
     * it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and reapplied in onCreate.
     * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Saved scroll offset of the track info dialog's scroll view. A fresh fetch resets it to 0,
     * and onPrepareDialog scrolls back to it after a recreation.
     */
    int trackInfoScrollY;
    /**
     * These track info fields hold the dialog content. The fetch callbacks fill them and
     * onPrepareDialog reads them. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment a fetch callback opens the info dialog until OK or cancel closes it.
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True only when onCreate received no saved state. Whichever of bindListAdapter or
     * onServiceConnected first sees both a playlist and a bound service decides whether to start
     * track 0, then clears it.
     */
    private boolean initialLoad;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask audioCacheHelper;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Context menu cache actions call it directly while it is
     * non-null and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Feature flags that decide which context menu entries are added and whether their selections
     * act. The ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the menu's share item gets a ShareActionProvider with buildShareIntent's intent.
     * When false, the share item is removed from the options menu.
     */
    private boolean shareProviderEnabled = false;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is on, otherwise null.
     * show/hideRefreshProgress swap its action view to show or hide a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it once the menu is built. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Comes from Playlist.isExpandable or the bundle. It decides whether onRestart and onStop talk
     * to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Cancelled and dropped in onStop so no cache pass runs while the activity is stopped.
     */
    private CacheUpdateTask cacheTask;
    /**
     * The visibility the blinker runnable applies next. It flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. onPrepareDialog's fallback paths post to it,
     * so their dialog changes run only after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display could be obtained.
     */
    private int rotation = -1;
    /**
     * List view state captured in onSaveInstanceState or read back in onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Added to a list row position to get the playlist index in the click and context menu
     * handlers. For example, offset 2 and row 3 give index 5.
     */
    private int listOffset;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Connection used by the bindService calls in onStart and playTrack. Its connect callback
     * reconciles this activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs once binding completes. It stores the service, redraws the player, resumes the
        // blink while paused, merges playlists, and on a fresh create may select track 0.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose getService returns the AudioService. Any
            // other binder type makes these casts throw.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            
            // Display the correct playing/stopped state
            Radio97421.this.updatePlayerUi();     
            
            // Blink the time while paused
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            
            // Tell the audio service to use this playlist
            if (playlist != null && audioService != null)
            {
                // Three outcomes. A service with no playlist, or an empty one, takes this one. A
                // service whose playlist matches this one wins, and its copy replaces ours. A
                // service playing some other playlist is left alone while this activity keeps its
                // own list.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // In the matching case the service's object becomes this.playlist. From then
                    // on both sides share one Playlist, and changes made through either reference
                    // show in both.
                    if (playlist.matches(activePlaylist))
                    {
                        // Use the latest copy from the audio service
                        // which might have the currently playing item
                        playlist = activePlaylist;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        
                        // Tell the list about the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        // The adapter is null when the playlist came from the manager and
                        // bindListAdapter has not run yet. In that case the list is bound later.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                
                // Set the current track when it's the first time, under the same rule as
                // bindListAdapter
                if (initialLoad)
                {
                    // Worked cases for the rule. Service stopped: track 0 starts. Service paused
                    // on this same playlist: it stays on its paused track. Service paused on
                    // another playlist: track 0 starts. Service playing: nothing changes. After
                    // the first branch above, isSame is true because the service was just given
                    // this playlist.
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    {
                        playTrack(0);
                    }
                    // Cleared so that only the first connection after a fresh create can pick the
                    // starting track. Later reconnects after a restart leave playback alone.
                    initialLoad = false;
                }                        
            }                    
        }

        // Only the bound flag is reset. audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Reset the internal state
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it keeps the service and asks it for a fixed
     * item name. On disconnect it drops the bound flag and the helper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The same ServiceBinder cast as the audio connection, so the cache service must hand
            // out that binder type too.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            audioCacheService.requestItem("Radio97421_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // While cacheBound is false and audioCacheService is unchanged, the context menu cache
            // actions still go through the stored reference whenever it is non-null.
            cacheBound = false;
            audioCacheHelper = null;
        }
    };

    
	/**
	 * Called when the activity is first created.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        // The superclass must run first. The order that follows is: inflate the controls, wire the
        // buttons, theme the action bar, restore saved fields, obtain or request the playlist,
        // then attach the helpers.
        super.onCreate(savedInstanceState);

        // The content view has to be set before any findViewById below, or every lookup returns
        // null.
        setContentView(R.layout.audio_list);

        // Add the radio playback controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // With NO_ID as the inflated id, the inflated root keeps whatever id radio_controls
            // gives it instead of being renamed. Later lookups of track_title, play, pause and
            // stop search its children.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View radioControls = musicControls.inflate();
            // A null inflate result hides the stub, so the activity runs without controls and
            // every control field stays null.
            if (radioControls == null)
            {
                // Nothing more to do here
                musicControls.setVisibility(View.GONE);
            }
            else
            {
                // Set the title text colour
                TextView titleView = (TextView) radioControls.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    try
                    {
                        // We'll start with gray-colored title text
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // Ignore...the XML layout *should* have provided the color already
                    }
                }
            }
        }
        
		// Wire up the buttons
		if (playButton == null)
		{
			// Each button is looked up only if still null and gets this activity as its click
			// listener. onClick then dispatches on the view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

        if (themeId == -1)
        {
            // On a fresh instance the field starts at -1, so the theme id is resolved here before
            // the action bar uses it.
            themeId = ThemeHelper.getThemeId(this);
        }        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }        
        
        // Hook up the context menu for track info dialog
		ListView listView = getListView();
        // A long press on a row now leads to onCreateContextMenu.
        registerForContextMenu(listView);

        // Check if we are recreating this activity
        boolean recreatingActivity = false;
        if (savedInstanceState != null)
        {
        	// A chained assignment. showingTrackInfo takes the saved flag and recreatingActivity
        	// starts from the same value. A saved pendingItem also counts as recreation. Example:
        	// info dialog closed but a fetch in progress gives showingTrackInfo false, a non-null
        	// pendingItem and recreatingActivity true.
        	recreatingActivity = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
            {
            	recreatingActivity = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 when the key is absent, which happens when the info dialog was not
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_POS_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved status text is pushed to the title view straight away, so the title does
            // not flash empty while the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Load the playlist
        initialLoad = savedInstanceState == null;
        // If the manager is already loading or expanding for an earlier instance, no new request
        // is sent. The result arrives later through the PlaylistManagerReceiver broadcasts
        // registered in onStart.
        if (!Radio97421_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if this playlist can and should be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97421_track_types, R.array.Radio97421_track_files);
                        
            // For an expandable playlist this.playlist stays null and no adapter is bound here.
            // The list fills when PLAYLIST_LOADED arrives, and a PLAYLIST_NOT_LOADED reply
            // triggers expandPlaylist instead.
            if (playlistExpandable)
            {
                // Need to refresh
                needRefreshAction = true;
                
                // Load the saved playlist; a day old at most unless restoring track info
                loadPlaylist(showingTrackInfo || recreatingActivity ? 0 : 86400000L);
            }
            else
            {
                // On a fresh instance both playlist and audioService are still null here, so
                // getShuffleMode yields SEQUENTIAL for this build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                playlist = builder.setFolder("Radio97421/radio_playlist_464585_378700_97421")
                    .setResources(this, R.array.Radio97421_track_files, R.array.Radio97421_track_titles, R.array.Radio97421_track_descriptions, R.array.Radio97421_track_types)
                    .setLoadMode(LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(this.getClass().getName())                
                    .build();
            
                // The service is not bound yet at this point, so bindListAdapter only sets the
                // adapter and list position. The initial track choice is left to
                // onServiceConnected.
                bindListAdapter(listView);
            }
        }
        else
        {            
            // On a fresh create the expandable and refresh flags are recomputed. On recreation the
            // values just read from the bundle stand.
            if (savedInstanceState == null)
            {
                // Need updating if we are reconnecting to the playlist manager
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97421_track_types, R.array.Radio97421_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // The options menu does not exist yet, so this only sets startProgressWhenReady.
            // onCreateOptionsMenu then starts the spinner.
            if (Radio97421_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        
        // Allow control of volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);      
        
        // Attach the lifecycle helper
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        // Set up the activity helper
        ActivityHelper.init(this);
    
        // How is the display oriented?
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when getDefaultDisplay returns null.
        if (display != null)
        {
            rotation = display.getRotation();
        }
	}

	/**
	 * Each start reapplies the action bar theme, rereads the play mode, binds the audio service if
	 * needed, registers the three receivers and redraws the player.
	 */
	@Override
	protected void onStart()
	{
        super.onStart();
        LifecycleHelper.onStart(this);
        
        // Set up the action bar again
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        // Initialize the player type
        playerType = PodcastPreferences.getPlayMode(this);
        
        // Connect to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // The flag is raised before bindService so a second onStart before the callback does
            // not bind again. BIND_AUTO_CREATE creates the service if it is not already running.
            serviceBinding = true;
            
            // Start and bind to the audio service
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null)
        {
            // The filter lists the five service actions that AudioServiceReceiver handles. Adding
            // CATEGORY_DEFAULT also lets broadcasts that carry that category match, while
            // broadcasts with no category match either way.
            IntentFilter intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        // Register for broadcasts for setting ringtones
        if (setRingtoneReceiver == null)
        {
            // Ringtone results from SetRingtoneService, which setAsRingtone starts.
            IntentFilter intentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts for playlist manager
        if (playlistManagerReceiver == null)
        {
            // The five playlist manager replies that PlaylistManagerReceiver switches on.
            IntentFilter intentFilter = new IntentFilter("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selrinex.Radio97421.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }            
        }
                                        
        // Make sure the play button shows correctly
        updatePlayerUi();
    }	

    /**
     * For an expandable playlist only. An EXPANDED status from the manager starts another
     * expansion, a SAVED status reloads the saved file, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            // Transitioning from stopped to started, need to restore the lifecycle status
            LifecycleHelper.onRestart();
            
            // See if we have an expanded playlist
            PlaylistStatus status = Radio97421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {   
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved file up to one day old is
                // accepted.
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * The list position is restored here because this runs after onRestoreInstanceState has filled
     * listState.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Restore list position
        if (listState != null)
        {
            // Cleared after use, so a later resume without a new save does not jump back to an old
            // position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }        
        
        LifecycleHelper.onResume(this);
    }
    
    @Override
    public void onBackPressed()
    {
    	// LifecycleHelper hears about the back press before the superclass handles it, which by
    	// default finishes the activity.
    	LifecycleHelper.onBackPressed(this);
    	super.onBackPressed();
    }

    /**
     * The list position, player state and current index are written to preferences on every pause,
     * which lets bindListAdapter restore the scroll position after a restart.
     */
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();

        // Save the list position etc.
        savePlaybackState();

        // Don't retain on recreate
        retainingConfig = false;
    }
    
	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}
	
    /**
     * Undoes onStart. It saves the expandable playlist, cancels the cache pass, unbinds,
     * unregisters the receivers and stops both timers.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	// Make sure the playlist is saved
    	if (playlistExpandable && !Radio97421_PlaylistManager.isSavingOrExpanding(this))
    	{
    	    // The save is skipped while the manager is already saving or expanding, since
    	    // expandPlaylist asks the manager to save after it expands.
    	    savePlaylist();
    	}
    	
    	if (cacheTask != null)
		{
			// cancel(true) may interrupt the background pass, and doInBackground also checks
			// isCancelled before each playlist item.
			cacheTask.cancel(true);
			cacheTask = null;
		}    	
    	
		if (serviceBound)
        {
            // Unbinding happens only when connected. Both flags are cleared so the next onStart
            // binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered once and nulled, matching the null test in onStart.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Both start again after the next start: the blinker from onServiceConnected while still
        // paused, positionUpdater from updatePlayerUi while playing.
        if (blinker != null)
        {
            blinker.stop();
        }
        // The view is left visible in case the blinker stopped mid-blink while hiding it. Removing
        // positionUpdater ends its one-second chain.
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        
        // Drop the references to the views
        trackTitleView = null;
        // The setters look these views up again by id when next used. Because updatePlayerUi
        // rewrites the title only while trackTitleView is null, the next start shows the service's
        // current text.
        seekBar = null;
        
        // Make sure the refresh progress is stopped
        hideRefreshProgress();
        
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        // LifecycleHelper is told before the superclass tears the activity down.
        LifecycleHelper.onDestroy(this);
    	super.onDestroy();
    	AudioService audioService = this.audioService;
        if (trackInfoTask != null)
        {
            // Cancelling the fetch and clearing pendingItem leaves no detail request tied to this
            // destroyed instance.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }              
        pendingItem = null;
        
        this.audioService = null;
        // Clearing both drawables drops the view's references to its images before the field is
        // released.
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Sets retainingConfig, then returns whatever the superclass retains.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }   
    
	/**
	 * Saves list position, the pending fetch item, the info dialog's visibility, scroll offset and
	 * text, the spinner and refresh flags, and the status text.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the position of the list
        listState = getListView().onSaveInstanceState();
        // Kept both in the field and in the bundle. The field serves a resume without recreation,
        // and the bundle serves a recreated instance through onRestoreInstanceState.
        outState.putParcelable("listState", listState);
        // Omitted when null, so onCreate reads back null and sees no pending fetch.
        if (pendingItem != null)
        {
        	outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. Otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SCROLL_Y_POS_KEY, trackInfoScrollY);
            }                
        }
        // Null strings are stored as they are, and Bundle returns them as null on restore.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ACTION_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    /**
     * Only the list state is taken from the bundle here. Everything else is read back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds a bare playlist with the folder, load, shuffle, repeat and owner settings but no
     * tracks, and places it in the manager's static slot. It then starts the manager with the four
     * resource array ids and the save filename. The result returns as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selrinex.Radio97421.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97421_PlaylistManager.class);
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this).setFolder("Radio97421/radio_playlist_464585_378700_97421")
            .setLoadMode(LoadMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(this.getClass().getName())                
            .build();
        if (newPlaylist != null)
        {
            // Hand off the playlist to the manager
            Radio97421_PlaylistManager.setCurrentPlaylist(newPlaylist);
            
            // Send the playlist manager an intent to expand the playlist
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97421_track_files);
            // With SAVE_AFTER_EXPANDING set, this request also covers saving, which is why onStop
            // skips its own save while expanding.
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97421_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97421_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97421_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            
            // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        }
        else
        {
            // If no playlist could be built, the list is bound to whatever playlist is already
            // held.
            Toast.makeText(Radio97421.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }    
    
    /**
     * Shows this.playlist in the list, restores the scroll position that savePlaybackState stored,
     * and on a fresh create with a bound service picks the starting track. Example: listIndex 12
     * and listTop -30 put row 12 thirty pixels above the list's top edge, as it was when saved.
     */
    private void bindListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // An existing adapter is reused and only its playlist swapped, so the list view keeps
            // the same adapter object.
            if (getListAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(Radio97421.this, playlist, R.layout.audio_list_row_radio97421);
                setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // These are the activity's own preferences, the same file savePlaybackState writes.
            // Missing keys default to the top of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Initialize the audio service with the selected track
            if (initialLoad && playlist != null && audioService != null)
            {
                // The same rule as onServiceConnected. Stopped, or paused on a different playlist,
                // selects track 0, while paused on this playlist or playing leaves things as they
                // are.
                Playlist audioSvcPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(audioSvcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
                
                // Cleared only when the service was available. Otherwise the flag survives for
                // onServiceConnected to apply the rule.
                initialLoad = false;
            } 
        }
    }
    
    /**
     * Marks position as current and asks the audio service to play it. The item is taken from the
     * list adapter, so an adapter must be bound and position must be in its range. With no service
     * bound, only the playlist's current index changes.
     */
    private void playTrack(int position)
    {
        // Update the playlist with the new index
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        // Start playing in the audio service        
        AudioItem item = (AudioItem)(getListAdapter().getItem(position));
        if (item != null && audioService != null)
        {
            // The playlist is handed to the service before the play intent, so TRACK_INDEX refers
            // to this list's order.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null; // no longer valid
            // When not yet bound, binding starts with the same intent. Otherwise the player is
            // redrawn now, and since trackTitleView was just cleared, updatePlayerUi rewrites the
            // title from the service.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }      
    }
    
    /**
     * A tap on a row plays that track. Example: listOffset 0 and row 4 call playTrack(4). A
     * negative sum is ignored.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
    	int index = listOffset + position;
    	if (index >= 0)
    	{
    	    playTrack(index);
    	}
    	
        super.onListItemClick(list, view, position, id);
    }    
    
    /**
     * Applies the repeat mode to the service and to this playlist and stores its enum name under
     * REPEAT_MODE, where getRepeatMode reads it back. A non-empty message is shown as a status
     * toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        
        // Stored in a shared preferences file named by class rather than in this activity's own
        // preferences.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }        
        
        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }
    
    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object, and stores its name under PLAYLIST_MODE. getShuffleMode reads the mode from the
     * playlist objects, not from this preference.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)    	
        {
            playlist.setShuffleMode(mode);
        }
        
        // The service's playlist is updated as well, so a service playing another list also
        // follows the change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
        	servicePlaylist.setShuffleMode(mode);
        }
        
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Reads the stored name back into a RepeatMode, defaulting to OFF when nothing is stored.
     * Enum.valueOf throws for a stored name that is not a constant.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Source order: this activity's playlist, then the bound service, then SEQUENTIAL. Example: no
     * playlist and no service gives SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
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
                mode = ShuffleMode.SEQUENTIAL; // default
            }
        }
        return mode;        
    }
    
    /**
     * Stores the first visible row and its top offset, which bindListAdapter feeds back to
     * setSelectionFromTop, along with the player state name and current index.
     */
    private void savePlaybackState()
    {
        // Get the index of the first viewable row
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        // With no child views, for example an empty list, the offset is 0.
        int top = topView == null ? 0 : topView.getTop();
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    // Only written when a playlist exists, so earlier values stay in place
                    // otherwise.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());                    
                }
                editor.commit();
            }
        }
    }
            
    /**
     * Inflates the radio menu, configures or removes share, appends the default menu, and keeps or
     * removes refresh depending on needRefreshAction.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    
	    // Set the share intent
	    if (shareProviderEnabled)
	    {
	        MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
                if (shareProvider != null)
                {
                    // The provider keeps its share history in this named file and shares the
                    // intent built when the menu is created.
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }	        
	    }
	    else
	    {
	        menu.removeItem(R.id.share);
	    }

	    // Add the default options
	    inflater.inflate(R.menu.default_options_menu, menu);
	    
	    // Get handle to refresh menu item
	    if (needRefreshAction)
	    {
    	    refreshMenuItem = menu.findItem(R.id.refresh);
    		// Honours a spinner request made before this menu item existed.
    		if (startProgressWhenReady)
    			showRefreshProgress();
	    }
	    else
	    {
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
	 * Handles the radio actions, then offers anything unhandled to ThemeHelper and finally to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;
	    switch (item.getItemId())
	    {
    	    case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes through startService with the service's stop action rather than a
                    // direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
	    	    handled = true;
	    	    break;
	        case R.id.refresh:
		    	// The list position is saved first, so the rebind after expansion can restore it.
		    	savePlaybackState();
	            expandPlaylist();
	            handled = true;
	            break;
	        case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
	        // handled stays false for both shuffle items, so they are also passed on to
	        // ThemeHelper and the superclass.
	        case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
	            break;
	        case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	            break;
	        case R.id.repeat_mode_off:
                // The repeat items only act, and only count as handled, when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
	            break;
	        case R.id.repeat_mode_single:
                if (playlist != null)
                {                
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
	            break;
	        case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }               
	            break;
	        case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
	            break;
	    }
	    if (!handled)
	    {
	    	handled = ThemeHelper.handleOptionsItem(this, item);
	    }
	    if (!handled)
	    {
	    	handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
    /**
     * True whenever the service is bound and its playlist is the same playlist as this one by
     * isSamePlaylist, whatever the playback state. The receivers and buttons use it to ignore a
     * service that is busy with another list.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }    
	    
    /**
     * Builds a per-row menu. Each entry's item id is the row position, which onContextItemSelected
     * adds to listOffset, and the group id selects the action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // For list view long presses the menu info is an AdapterContextMenuInfo, which carries the
        // row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Group 6 opens the track info fetch. It is offered only when the playlist returns
                // an item for the row.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the feature flag and a device with telephony. Notification,
            // alarm and share depend on their flags alone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }        
    }   
    
    /**
     * Takes the platform MenuItem because context menus are not ActionBarSherlock menus. The item
     * id is a row position and the group id picks the action. Any matched group counts as handled
     * even if its feature flag blocked the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean handled = true;
        int menuItemIndex = menuItem.getItemId();
        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (menuItemIndex != -1)
        {
        	int index = listOffset + menuItemIndex;
            switch (menuItem.getGroupId())
            {
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each
                // re-checking its flag.
                case 1:
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }                    
                    break;
                case 3:
                    if (alarmSoundEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }                    
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        // Group 4 shares a plain-text description of the selected item, with a
                        // toast when there is no playlist or no item.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String message = describeItem(selectedItem);
                                // Falls back to a "listening to" text naming the app when
                                // describeItem gives an empty string.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }                                    
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 6:
                    if (playlist != null)
                    {                
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.getType().isLiveStream();
                            // onPrepareDialog for the progress dialog reads pendingItem to start
                            // the fetch, so it must be set before showDialog.
                            pendingItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item. This one passes true as
                // the last argument and sends AUTOPLAY true on the intent path, where group 12
                // passes false for both.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.getType().isLiveStream())
                        {
                            // When the cache service is not bound, the download goes through an
                            // intent that starts AudioCacheService instead.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(selectedItem.getUri(), false, true);
                            }
                            else
                            {
                                // Start the audio cache service to download the item
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }    
                    }
                    break;
                // Same as group 11 with false in place of true.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(selectedItem.getUri(), false, false);
                            }
                            else
                            {
                                // Start the audio cache service to download the item
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }    
                    }
                    break;
                // Cancelling needs a bound cache service, and there is no intent path here.
                case 13:
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                audioCacheService.cancelDownload(selectedItem.getUri());
                            }
                        }    
                    }                    
                    break;
                // Groups 14 and 15 both play the selected index.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause, and stop in group 17, act only when the service plays this playlist and
                // the selected row is its current item.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }	
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }	
                    break;
                // Group 18 zeroes the cached byte count for the item's URI, and for the current
                // item of this playlist in the service it also resets the play position. The list
                // is refreshed only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean didSomething = false;
                        
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            didSomething = true;
                            
                            if (audioCacheService != null)
                            {
                                audioCacheService.setBytes(playlist.getUri(index), 0);
                            }                            
                        }
                        else
                        {
                            // For any other item, the reset needs a bound cache service to count
                            // as a change.
                            if (audioCacheService != null)
                            {
                                audioCacheService.setBytes(playlist.getUri(index), 0);
                                didSomething = true;
                            }
                        }
                        
                        if (didSomething)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }                            
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, through the bound service or by starting
                // AudioCacheService with a delete intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);          
                                intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
                                startService(intent);                            
                            }                            
                        }                        
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;        
    }
    
    /**
     * Builds the three managed dialogs. Info content is not set here but in onPrepareDialog, which
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 0:
                // Id 0 comes from DialogFactory.
                dialog = DialogFactory.create(this);
                break;
                
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState both reach into it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear the flag, so onSaveInstanceState no longer
                        // records the dialog and a recreated instance does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();            
             
            // Indeterminate progress shown while pendingItem's details are fetched.
            // onPrepareDialog starts the fetch.
            case GET_TRACK_INFO_DIALOG:                   
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only when a fetch task exists. removeDialog discards the managed
                        // dialog, so the next showDialog builds a new one through onCreateDialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);      
        }
        return dialog;              
    }
    
    /**
     * For TRACK_INFO_DIALOG it fills the views from the trackInfo fields. For
     * GET_TRACK_INFO_DIALOG it starts the fetch for pendingItem, whose callback closes the
     * progress dialog, fills the fields and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
         /**
         * Get the info for the selected track and display it in a dialog.
         */
        if (id == TRACK_INFO_DIALOG)
        {
        	/**
        	 * Fill in the views with the track info
        	 */
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty or null title shows the track_has_no_title text instead.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text view. All three are made visible when the value is non-empty and
                // set to GONE otherwise, so a missing value leaves no blank section.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }                    
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    } 
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }                    
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }                    
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }                    
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    } 
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }                    
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }                    
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);                
                final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }                                        
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    } 
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }                                        
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }                    
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);                         
                final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }                                                            
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }  
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }                                                            
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }                    
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);                                
                final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }                                                                            
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling now would work against the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }                                                                            
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }                    
                }               
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Copied to a final local for the callbacks, because the callbacks clear pendingItem
            // before they read the item.
            final AudioItem item = pendingItem;
            if (item != null)
            {
            	/**
            	 * For shoutcast, need to get the info on the connection's response.
            	 */
            	if (item.getType().isLiveStream())
            	{
            	    pendingItem = item;
            		// Live streams get metadata from the stream itself. The listener is called
            		// with the parsed ShoutcastInfo, possibly null.
            		MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {
							
						@Override
						public void onMetadata(ShoutcastInfo info) 
						{
            		        removeDialog(GET_TRACK_INFO_DIALOG);
            		        pendingItem = null;
                            // A null result or the shared empty() instance, compared by reference,
                            // falls through to the title-only branch.
                            if (info != null && info != ShoutcastInfo.empty())
                            {
                                String lineSeparator = System.getProperty("line.separator");
                                
                                // Example: item title "Station" and song "Song" give "Station", a
                                // blank line, then "Song" as the dialog title.
                                if (info.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = item.getTitle()
                                        + lineSeparator + lineSeparator + info.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.getTitle();
                                }
                                // A non-zero status reads as online and zero as offline, followed
                                // by current and unique listeners, peak, maximum and bitrate, one
                                // per line.
                                trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineSeparator + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
                                        + lineSeparator + getString(R.string.metadata_peak_listeners, info.getPeakListeners())
                                        + lineSeparator + getString(R.string.metadata_max_listeners, info.getMaxListeners())
                                        + lineSeparator + getString(R.string.metadata_bitrate, info.getBitrate());                                    
                            }
                            else
                            {
                                trackInfoTitle = item.getTitle();
                            
                                trackInfoShoutcast = "";
                            }
                            // Fields that the metadata cannot supply are cleared, so values from
                            // an earlier track do not show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
            		        trackInfoDescription = item.getDescription();
            		        trackInfoScrollY = 0;
            		        // Set before showDialog because onPrepareDialog fills the views only
            		        // while this flag is true.
            		        showingTrackInfo = true;
            				trackInfoTask = null;
            				showDialog(TRACK_INFO_DIALOG);
						}
            		});
            		// Stored so the progress dialog's cancel listener and onDestroy can cancel the
            		// task.
            		trackInfoTask = metadataTask;
                    metadataTask.execute(item.getUri());
            	}
            	else
            	{
            	    pendingItem = item;
            		// One listener serves both the asset and the remote task. A null TrackInfo
            		// leaves artist, album and year empty.
            		TrackInfoListener trackInfoListener = new TrackInfoListener() {
    						
    					@Override
    					public void onTrackInfo(TrackInfo trackInfo) {
    	        		    removeDialog(GET_TRACK_INFO_DIALOG);
    	    		        pendingItem = null;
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
    	    		        trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
            		        trackInfoScrollY = 0;
            		        showingTrackInfo = true;
    	    				trackInfoTask = null;
    	    				showDialog(TRACK_INFO_DIALOG);
    					}
            		};
            		
                	// Bundled assets are read through an asset file descriptor. Anything else is
                	// fetched by URI.
                	if (item.isAsset())
                	{
                		AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                		trackInfoTask = assetTask;
                		
                        // Build the asset path from the playlist folder
                        try
                        {
                            String filePath = item.getUri();
                            // Example: folder "F" and URI "a.mp3" give "F/a.mp3". A null or empty
                            // folder leaves the URI as the path.
                            String filesFolder = playlist != null ? playlist.getFolder() : "Radio97421/radio_playlist_464585_378700_97421";
                            if (filesFolder != null && !"".equals(filesFolder))
                            {
                                filePath = filesFolder + "/" + filePath;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, and the catch below takes over.
                            assetTask.execute(getAssets().openFd(filePath));                            
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) 
                            {
                                // Posted so the dialog swap runs after onPrepareDialog returns. It
                                // shows the info dialog with only the item's title and
                                // description.
                                handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            pendingItem = null;
                                            trackInfoTask = null;
                                            trackInfoTitle = item.getTitle();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.getDescription();
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                            }                             
                        }
                	}
                	else
                	{
                		// Remote items are looked up by their URI.
                		RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                		trackInfoTask = remoteTask;
                		remoteTask.execute(item.getUri());
                	} 
                }
            }
            else
            {
                // With no pending item, for example after cancellation, the progress dialog is
                // removed and a toast explains that no info was fetched.
                if (handler != null) 
                {
                    handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio97421.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        } 
    }    
	    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }    

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for the ringtone type. Only then is SetRingtoneService started
     * with the item, folder and type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {        
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null)
            {
                AudioItem selectedItem = currentPlaylist.isValidIndex(index)
                    ? currentPlaylist.getItem(index) : null;
                if (selectedItem != null)
                {
                    // A live stream has no file to install, so it is refused with a message naming
                    // the sound type.
                    if (selectedItem.getType().isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) 
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();                    
                    }
                    else
                    {
                        // The folder goes along with the item so the service can locate the file.
                        // The result comes back as SetRingtoneService broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent. The text comes from the service's now-playing text
     * and shareable URI when the service is active, otherwise from the playlist's current item,
     * and otherwise names the app.
     */
    private Intent buildShareIntent()
    {
        String message = "";
        
        // Example: now playing "Song" with shareable URI u gives the listening_to text for "Song",
        // a space, then u.
        if (audioService != null && audioService.isActive())
        {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track)))
            {
                message = getString(R.string.listening_to, trackName);
            }
            // Appended even when no text was found, in which case the message is just the URI.
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri())
            {
                if (message.length() > 0)
                {
                    message += " ";
                }
                message += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Used only when the playlist has a current index other than -1.
            AudioItem item = playlist.getCurrentItem();
            message = describeItem(item);
        }

        // An empty message falls back to the app name, so the shared text is not empty on this
        // path.
        if (message.length() == 0)
        {
            message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId)); 
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        return shareIntent; 
    }
    
    /**
     * Formats an item as its title plus bracketed details, appends a shareable URI, and wraps the
     * result in the listening_to string. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (item != null)
        {   
            String title = item.getTitle();
            if (title != null && title.length() > 0)
            {
                message = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                // Details are joined with ", " in the order artist, album, year, skipping the
                // empty ones. With none of them, no brackets are added.
                if (haveArtist || haveAlbum || haveYear)
                {
                    message += " (";
                    if (haveArtist)
                    {
                        message += artist;
                        if (haveAlbum)
                        {
                            message += ", " + album;
                        }
                        if (haveYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        message += album;
                        if (haveYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        message += year;
                    }
                    message += ")";
                }
                
                // The URI follows the text, separated by one space.
                if (item.hasShareableUri())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.getUri();
                }
            }        
            else
            {
                // Without a title only the URI is used, or an empty string when there is none.
                String uri = item.getUri();
                message = uri != null && uri.length() > 0 ? item.getUri() : "";
            }             
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop talk to the service,
     * previous and next move within this playlist, and the two indicators change shuffle and
     * repeat.
     */
    @Override
    public void onClick(View view) 
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }                
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }                
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }                
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws its highlight.
                if (isPlaylistPlaying())
                {   
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));                
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));                
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }                    
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) 
            {
                // Toggles the shuffle mode, reading it from the playlist objects through
                // getShuffleMode.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) 
            {
                // Cycles through the repeat modes: OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF. Each step shows a toast.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    } 
    
	/**
	 * Handles the service's state, position, now-playing and error broadcasts. All of them are
	 * dropped unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// If the current playlist is no longer in context then don't try to display the state of the radio
			if (!Radio97421.this.isPlaylistPlaying())
			{
                return;
			}
			
			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
			{
				// The extra must name a PlaybackState constant. Enum.valueOf throws for any other
				// name, including null.
				String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
				    // Preparing shows the service's title, shows the pause button, stops any blink
				    // and resets the seek bar and time to zero.
				    case Preparing:
				        if (audioService != null)
				        {
                            setTrackTitle(audioService.getNowPlayingText());
				        }
				        updatePlayButtons(true); // Show pause button
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }                      
				        if (seekBar != null)
				        {
				            seekBar.setProgress(0);
				        }
                        setTimeText("0:00");   
				        break;
				    // Stopped resets progress and time, shows the play button, stops the blink and
				    // clears the title.
				    case Stopped:
				        // Update the progress bar
		                if (seekBar == null) 
		                {
		                    seekBar = (SeekBar)findViewById(R.id.seekbar); 
		                }
		                if (seekBar != null)
		                {
		                    seekBar.setProgress(0);
		                }
                        setTimeText("0:00");  
				        
				        // Update the buttons
				        updatePlayButtons(false);
	                    if (blinker != null && timeCurrentView != null)
	                    {
	                        blinker.stop();
	                        timeCurrentView.setVisibility(View.VISIBLE);
	                    }                     
	                    
	                    // Clear the title
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                    {
	                        setTrackTitle("");
	                    }
	                    
				        break;
				    // updatePlayerUi restarts the one-second position polling and refreshes the
				    // title and time.
				    case Playing:				        
		                updatePlayerUi();
	                    updatePlayButtons(true); // Show pause button
	                    
	                    if (blinker != null && timeCurrentView != null)
	                    {
	                        blinker.stop();
	                        timeCurrentView.setVisibility(View.VISIBLE);
	                    }   
			            break;
			        // Paused shows the play button and starts blinking the time, which then flips
			        // visibility on each blinker tick.
			        case Paused: // paused
	                    updatePlayButtons(false); // Show play button
	                    if (blinker != null)
	                    {
	                        blinker.start();
	                    }	                    
			            break;
			        default:
			            break;
			    }
			    
		        // The list is redrawn after every state change so the rows can show the new state.
		        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
		        if (listAdapter != null)
		        {
		            listAdapter.notifyDataSetChanged();
		        }			    
			}
			else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
			{
	            // Position updates are applied to the seek bar when it is found, and to the time
	            // text either way.
	            if (seekBar == null)
	            {
	                seekBar = (SeekBar)findViewById(R.id.seekbar);
	            }
	            if (seekBar != null)
	            {
	                int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setTimeText(TimeFormatter.format(seekPosition));
	            }
	            else
	            {
	                int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
	            }			    
			}
			else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows the no_track placeholder.
				String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				// Only display the title if we actually are playing
				else
				{
			        // When the service is stopped and the title shows real text, the new title is
			        // blanked instead, so a stopped player shows no track name.
			        if (audioService != null && audioService.getState() == PlaybackState.Stopped)
			        {
			            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			            {
                            nowPlaying = "";
			            }
			        }
				}
				setTrackTitle(nowPlaying);				
			}
			else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.selrinex.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title. A missing message leaves the title as it
				// was.
				String stateText = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (stateText != null)
				{
				    setTrackTitle(stateText);
				}
			}
		}
	}
	
    /**
     * Handles the playlist manager's replies. A load or expansion result replaces this playlist
     * and syncs it with the service, a failed load starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // wasPlaying is computed before the playlist changes. It is also true when the service
            // has no playlist at all.
            if ("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Was playing before?
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
                // Get the playlist from the previous state of the activity
                RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode is read while this.playlist is still the old list, so the shuffle
                // mode carries over. The repeat mode comes from preferences.
                ShuffleMode shuffleMode = getShuffleMode();
                
                // See if we can snag the loaded playlist
                Playlist latestPlaylist = Radio97421_PlaylistManager.getCurrentPlaylist();
                // Null when the manager has no playlist in its slot, in which case nothing here
                // changes.
                if (latestPlaylist != null)
                {
                    // Update the internal playlist
                    playlist = latestPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // syncServicePlaylist carries the service's current track and state into the
                    // new list before it is bound and saved.
                    syncServicePlaylist(playlist);
            
                    // Update and bind adapter to list view
                    bindListAdapter(getListView());

                    // Store the expanded playlist
                    savePlaylist();
            
                    // The service is given the new playlist once more so that it plays from the
                    // new object.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
            
                    // Make sure the player displays the correct state
                    updatePlayerUi();      
                
                    // Blink the time while paused
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Was playing before?
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
                // Get the playlist from the previous state of the activity
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // See if we can snag the loaded playlist
                Playlist latestCurrentPlaylist = Radio97421_PlaylistManager.getCurrentPlaylist();
                // The same replacement as for a loaded playlist, minus the save. The expand
                // request already asked the manager to save.
                if (latestCurrentPlaylist != null)
                {
                    // Update the internal playlist
                    playlist = latestCurrentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
            
                    // Update and bind adapter to list view
                    bindListAdapter(getListView());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner stops whether or not a playlist was obtained.
                hideRefreshProgress();
            }
            else if ("com.selrinex.Radio97421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.selrinex.Radio97421.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING gets a reaction.
                String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    Radio97421 activity;
	    
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}
    
	/**
	 * Background pass that reconciles each playlist item's AudioCacheService entry with what the
	 * audio service is doing, and tells onPostExecute whether anything changed. The activity field
	 * must be set before execute, since every read goes through it.
	 */
	final class CacheUpdateTask extends AsyncTask 
	{
	    Radio97421 activity;
	    
		@Override
		protected final Object doInBackground(Object[] parameters) 
		{
			boolean didChanges = false;
			// Runs only with both a playlist and a cache service. The loop stops early once the
			// task is cancelled.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
			    // Talk to the cache service to get/set the playing/playable status
			    
			    boolean autoRemove = CacheSettings.isCacheEnabled();
			    boolean isCacheQueued = CacheSettings.isAutoDownload();
			    if (activity.audioService != null)
			    {
			        // Outside the service's playlist the comparison item is AudioItem.empty(), so
			        // the current-track branches below are skipped.
			        boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			        AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
			                
			        int count = activity.playlist.size();
			        for (int i = 0; i < count && !isCancelled(); i++)
			        {
			            AudioItem item = activity.playlist.getItem(i);
			            if (item != null)
			            {
		                    String uri = item.getUri();			                
		                    // isSameAs decides which item the service is on, and that item's cache
		                    // state is then set from the service.
		                    boolean isCurrentTrack = item.isSameAs(current);
		                    
		                    // If a current item is set to be removed then take care of it
		                    if (activity.audioCacheService.hasItem(uri))
		                    {
		                        // Entries unknown to the cache service are skipped for the saved
		                        // and queue checks.
		                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);		                            
	                            
		                        // Was the entry loaded?
	                            if (cacheItem.isComplete())
	                            {
	                                // File existence is checked only for a non-empty URI. A null
	                                // or empty URI counts as no file.
	                                boolean fileExists = activity.audioCacheService != null && uri != null && uri.length() > 0 ?
	                                        new File(activity.audioCacheService.getFilePath(uri)).exists() : false;
	                                boolean removeItem = autoRemove && fileExists;
	                                if (!removeItem)
	                                {
		                                activity.audioCacheService.setSaved(uri, false);
		                                didChanges = true;
	                                }                                        
	                            }
		                            
		                        // Is the item queued?
		                        CacheItem.CacheState state = cacheItem.getState();
		                        // Queued entries start downloading only when auto-download is on
		                        // and the item is cacheable and not a live stream.
		                        if (isCacheQueued && state == CacheItem.CacheState.QUEUED)
		                        {
		                            if (item.isCacheable() && !item.getType().isLiveStream())
		                            {
		                                activity.audioCacheService.downloadItem(item.getUri(), false, false);		                                    
		                            }                            
		                        }
		                        else if (state == CacheItem.CacheState.PLAYING
		                                || state == CacheItem.CacheState.STREAMING)
		                        {
		                            // Clear the item if it is not the current item
		                            // and current context
		                            if (!isCurrentPlaylist || !isCurrentTrack)
		                            {
		                                // A PLAYING or STREAMING mark on anything other than the
		                                // service's current track is reset to STOPPED.
		                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
		                                didChanges = true;
		                            }                                    
		                        }
		                    }
		                        
			                // Update the status of the current track
			                if (isCurrentPlaylist && isCurrentTrack)
			                {				            
    			                // The current track gets STREAMING or PLAYING while playing and
    			                // PAUSED while paused. Other service states leave it unchanged.
    			                if (activity.audioService.isPlaying())
    			                {
    			                    if (activity.audioService.isStreaming())
    			                    {
    			                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        didChanges = true;
    			                    }
    			                    else
    			                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        didChanges = true;
    			                    }
    			                }
    			                else if (activity.audioService.isPaused())
    			                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    didChanges = true;
    			                }
			                }
			            }
			        }
			    }
			    else
			    {
                    // Audio service undefined, just consider removing stuff if needed
                    
                    // Take care of autoremove
                    int count = activity.playlist.size();
                    // Without a service only the saved check runs, because the current track is
                    // unknown.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.getUri();
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);                                    
                                
                                // Was the entry loaded?
                                if (cacheItem.isComplete())
                                {
                                    boolean fileExists = activity.audioCacheService != null && uri != null && uri.length() > 0 ?
                                            new File(activity.audioCacheService.getFilePath(uri)).exists() : false;
                                    boolean removeItem = autoRemove && fileExists;
                                    if (!removeItem)
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        didChanges = true;
                                    }                                        
                                }
                            }
                                
                        }
                    }			        
			    }
			}
			else if (activity.playlist != null)
			{
			    AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(didChanges);
		}

		@Override
		protected final void onCancelled() 
		{
		}

		/**
		 * Runs on the main thread after the pass. The list is redrawn only when something changed
		 * and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) 
		{
			boolean didChanges = ((Boolean)result).booleanValue();
			if (!isCancelled() && didChanges)
			{
	            BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
	            if (listAdapter != null)
	            {
	                listAdapter.notifyDataSetChanged();
	            }
			}
		}
	}
	
	/**
	 * Example: before the menu exists, the call only sets startProgressWhenReady, and
	 * onCreateOptionsMenu calls back here once refreshMenuItem is found, which clears the flag.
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
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even when the menu item does not exist, so a pending spinner request is
	 * dropped.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}	
	
	/**
	 * Redraws title, time and buttons from the service, but only while it plays this playlist.
	 * Otherwise the controls keep their last look.
	 */
	private void updatePlayerUi()
	{
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is rewritten only while the view reference is null, as after onStop or
                // playTrack. Otherwise titles set by broadcasts are left alone.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as "0:00".
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }                    

                // Polling is scheduled only while playing. Paused or stopped playback leaves the
                // time fixed.
                if (audioService.isPlaying())
                {
                    // Update the progress bar periodically
	                if (timeCurrentView != null)
	                {
	                    // Polling starts only while playing. positionUpdater schedules itself
	                    // again every 1000 ms for as long as play continues. An earlier chain is
	                    // removed first.
	                    timeCurrentView.removeCallbacks(positionUpdater);
	                    timeCurrentView.postDelayed(positionUpdater, 1000L);
	                }
                }
            }
            else
            {
                setTimeText("0:00");
            }              
            // Passes the playing state on, and updatePlayButtons picks which button shows from it.
            updatePlayButtons(audioService.isPlaying());
        }
    }
	
	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAge milliseconds. The
	 * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.selrinex.Radio97421.PlaylistManager.action.LOAD", null, this, Radio97421_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);		
	}
	
	/**
	 * Places this playlist in the manager's static slot before starting the save, since the intent
	 * carries only the filename.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selrinex.Radio97421.PlaylistManager.action.SAVE", null, this, Radio97421_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97421_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}

	/**
	 * Carries the current track and playback state of the service's playlist
	 * over to the given playlist and hands it to the audio service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
	    // Example: the service's playlist is at index 3 holding X, but the service's current item
	    // is Y, and the new list holds Y at 7. The new list then becomes current at 7. Y is
	    // matched by indexOf, and if that fails, by its URI.
	    if (audioService != null && newPlaylist != null)
	    {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if (servicePlaylist != null)
	        {
	            Playlist.resetSeed();
	            // When the service's list equals this.playlist, which both callers have already
	            // set to newPlaylist, no index is carried. Another playlist by isSamePlaylist
	            // makes the method return without handing anything over.
	            if (!servicePlaylist.isEqualTo(playlist))
	            {
	                if (!servicePlaylist.isSamePlaylist(newPlaylist))
	                {
	                    return;
	                }
	                int index = servicePlaylist.getCurrentIndex();
	                // The service's index is trusted only when it is not -1 and its item is the
	                // service's current item. Otherwise the current item is searched for in the
	                // new list, and no current item gives -1.
	                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
	                {
	                    AudioItem current = audioService.getCurrentItem();
	                    if (current != null)
	                    {
	                        index = newPlaylist.indexOf(current);
	                        if (index == -1)
	                        {
	                            index = newPlaylist.indexOfUri(current.getUri());
	                        }
	                    }
	                    else
	                    {
	                        index = -1;
	                    }
	                }
	                // An index outside the new list leaves its current index unchanged.
	                if (newPlaylist.isValidIndex(index))
	                {
	                    newPlaylist.setCurrentIndex(index);
	                }
	            }
	            // The service's playback state is copied whenever the service has a playlist,
	            // including when the two lists are equal.
	            newPlaylist.setPlaybackState(audioService.getState());
	        }
	        audioService.setPlaylist(newPlaylist);
	        audioService.syncPlaylist();
	    }
	}
	         
    /**
     * Exactly one of play and pause is visible. Example: showPause true while the service plays
     * another playlist leaves play showing.
     */
    private void updatePlayButtons(boolean showPause)
    {
        // Show the pause button only while this playlist is playing
        boolean hidePlay = showPause && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hidePlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
                
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hidePlay)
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
     * One Toast is reused, so repeated calls replace its text instead of building a new toast each
     * time. Null or empty text is ignored.
     */
    private void showStatusToast(String text)
    {
		if (text != null && text.length() > 0)
		{
			if (statusToast == null) 
			{
			    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
	            statusToast.setText(text);
	            statusToast.show();
			}
		}
    }
	
	/**
	 * Finds the time view on first use and after onStop cleared the references.
	 */
	private void setTimeText(String text)
	{
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still survives recreation.
	 */
	private void setTrackTitle(String text)
	{
	    statusText = text;
	    
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
	}
	
	/**
	 * Refreshes position and time once and reschedules itself one second later for as long as the
	 * service is playing. It reschedules on the seek bar if there is one, otherwise on the time
	 * view.
	 */
	private Runnable positionUpdater = new Runnable()
	{
	    @Override
	    public void run()
	    {
	        if (audioService != null)
	        {
	            if (seekBar != null)
	            {
                    // Update the indicators
                    int position = audioService.getPosition();
                    // -1 shows as "0:00". The seek bar clamps a negative progress to 0.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Once playback stops, no new post is made and the chain ends. The next start
                    // comes from updatePlayerUi.
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar periodically
                        seekBar.postDelayed(positionUpdater, 1000L);                             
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
	                // The same rescheduling through the time view when there is no seek bar.
	                if (audioService.isPlaying())
	                {
	                    // Update the time periodically
	                    timeCurrentView.postDelayed(positionUpdater, 1000L);                             
	                }
	            }
	        }
	    }	    
	};
	
    /**
     * Each tick of the BlinkTimer flips the time view between visible and invisible. Paused
     * playback starts it, and the other states and onStop stop it and make the time visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() 
		{
            if (timeCurrentView != null)
            {
                // blinkOn starts false, so the first tick hides the time and the second shows it.
                // It only flips while the time view exists.
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }		
		}
    });
    
}
