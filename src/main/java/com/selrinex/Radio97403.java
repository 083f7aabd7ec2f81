/*
 * Runs a list screen that plays a radio playlist through a bound AudioService and shows the
 * now-playing text, the elapsed time, play or pause state, and per-track context actions. onCreate
 * either builds the playlist directly from resource arrays or, when Playlist.isExpandable says so,
 * asks Radio97403_PlaylistManager to load a saved copy; PlaylistManagerReceiver later installs
 * whatever that service publishes through getCurrentPlaylist. onStart binds AudioService and
 * registers three receivers, and onStop undoes both, so broadcast handling and service calls only
 * happen while the activity is started. Once bound, the activity and the service share one
 * Playlist object when their tracks match. Shuffle and repeat choices are stored in the
 * AUDIO_ACTIVITY_PREFS preferences so that reloaded playlists inherit them.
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
 * onClick receives the control buttons and tells them apart by view id, so any button wired to
 * this listener must use one of the ids checked there.
 */
public class Radio97403 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * The playlist the list adapter shows. onServiceConnected may replace it with the service's
	 * own instance, and PlaylistManagerReceiver may replace it with the manager's published one,
	 * so read it again after those callbacks rather than holding an old reference.
	 */
	private Playlist playlist;
	/**
	 * Read again in each onStart from PodcastPreferences; STREAM only applies until the first
	 * onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Both receivers are non-null only between onStart and onStop; onStart registers a receiver
	 * only while its field is null, which prevents registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set when the bind completes and cleared in onDestroy. It is null before the first
	 * connection, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Filled by cacheServiceConnection; CacheSyncTask and the download, reset and delete context
	 * actions use it when it is present and otherwise fall back to service intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask cacheConnection;

	/**
	 * audioBound is true once onServiceConnected has run. bindRequested blocks a second
	 * bindService while a bind is still pending. onStop resets both so the next onStart binds
	 * again.
	 */
	private boolean audioBound  = false;
	private boolean bindRequested = false;

	/**
	 * These flags decide which items onCreateContextMenu adds, and onContextItemSelected checks
	 * the same flags again before it acts on a group.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the action-bar share item with its
	 * ShareActionProvider or removes it.
	 */
	private boolean shareEnabled = false; // action
	
	/**
	 * The last text passed to setTrackTitle. It is recorded even when the title view is missing,
	 * so onSaveInstanceState can keep it and onCreate can show it again.
	 */
	private String statusText;

	/**
	 * A single Toast that showToast reuses, so repeated mode toggles change its text instead of
	 * building a new Toast each time.
	 */
	private Toast toast = null;

	/**
	 * Toggled on each blinker tick to switch the elapsed-time view between visible and invisible.
	 */
	private boolean blinkState = false;

	/**
	 * Created on the thread that constructs the activity. The track-info code posts dialog updates
	 * through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A static resolver shared by every instance; onCreate uses it to look up the action bar's
	 * title resource.
	 */
	private static ThemeHelper.ThemeResolver menuHelper = new ThemeHelper.ThemeResolver();
	
	private static boolean isFirstRun = true;

	/**
	 * Found lazily by id. onStop clears it so the next lookup happens against the current layout.
	 */
	private SeekBar seekBar;
	
	/**
	 * The preferences file that holds the shuffle and repeat modes under the two keys below,
	 * stored as enum names and read back with valueOf.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.selrinex.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * The asset folder used as the playlist folder. Asset track-info lookups also fall back to it
	 * when there is no playlist.
	 */
	private static final String ASSET_PLAYLIST_PATH = "Radio97403/radio_playlist_464585_378700_97403";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the maximum age when a saved
	 * playlist is loaded.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;
	
	/**
	 * The group id of a context menu item selects the action, and the item id carries the list
	 * position of the row that was long-pressed.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TO_TRACK = 14;
	private static final int MENU_GROUP_PLAY_ON_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_CACHE = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
	
	/**
	 * True when the playlist comes through Radio97403_PlaylistManager and not straight from
	 * resources. It decides whether onStop saves and whether onRestart reloads or expands.
	 */
	private boolean playlistIsExpandable;
	
	/**
	 * The contents of the track-info dialog. The loader callbacks fill them, onPrepareDialog shows
	 * them, and they go through the instance-state bundle so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast; // Shoutcast metadata
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu choice until a
	 * loader callback or a cancel clears it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch currently running, kept so that cancelling the loading dialog or onDestroy can
	 * stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The list scroll state captured on save or restore. onResume applies it once and then clears
	 * it.
	 */
	private Parcelable listState;
	/**
	 * The vertical scroll offset of the track-info dialog. It is captured on save and restored
	 * through a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open. The dialog's OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The refresh action item. It is null until the options menu is built, or when
	 * needRefreshAction removes the item.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when a refresh spinner is requested before the menu exists. onCreateOptionsMenu shows
	 * the spinner once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists, which are the only ones with a refresh action.
	 */
	private boolean needRefreshAction;
	/**
	 * True only when the activity starts without saved state. Whichever of updateListView or
	 * onServiceConnected first sees it with a bound service may start track 0, and then clears it.
	 */
	private boolean firstStart;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The inflated body of the track-info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Added to list positions to turn them into playlist indices. Nothing in this class assigns
	 * it, so it stays 0 and the two positions coincide.
	 */
	private int playlistOffset;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotationValue = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.audio_list);
        
        // The music controls come from a ViewStub. NO_ID keeps the ids inside radio_controls, so
        // the later findViewById calls for play, pause, stop and track_title can still reach them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.ViewGroup.NO_ID);
            View v = stub.inflate();
            
            // If inflation returns no view, the stub is hidden so it takes no space.
            if (v == null)
            {
            	stub.setVisibility(View.GONE);
            }
            else
            {
            	TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
            	if (trackTitle != null)
            	{
            		// ColorParser.parse can throw IllegalArgumentException; in that case the title
            		// keeps the colour from its layout.
            		try
            		{
            			trackTitle.setTextColor(ColorParser.parse("#bebebe"));
            		}
            		catch (IllegalArgumentException e)
            		{
            			
            		}
            	}
            	
            }
        }
        // The buttons are looked up only if they are not already held, and the null checks let a
        // layout without a given button still work.
        if (playButton == null)
        {
        	playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
        	stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }

		// The theme is resolved once and reused by onStart and the share fallback text.
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar(); 
		if (actionBar != null)
		{
			int menuTitle = menuHelper.resolve(this, "list");
			ThemeHelper.setupActionBar(actionBar, false, menuTitle);
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

        ListView listView = getListView();
		// Needed so that a long-press on a row calls onCreateContextMenu.
		this.registerForContextMenu(listView);
		
		if (savedInstanceState != null)
		{
			// Restores the track-info fields and the pending fetch item. When the restored
			// statusText is non-null it is written straight into the title view.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// The spinner and refresh flags come back here. The onCreateOptionsMenu that follows
			// uses them to decide whether to keep the refresh item and start the spinner.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh launch counts as a first start, so after a rotation nothing starts playing
		// on its own.
		firstStart = (savedInstanceState == null);

		// When the manager is idle, this activity decides where the playlist comes from. Otherwise
		// a load or expand is already running, and its broadcast will supply the playlist.
		if (!Radio97403_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97403_track_types, R.array.Radio97403_track_files);
					
			if (playlistIsExpandable)
			{
				// A saved playlist has a one-day age limit, but age 0 is passed while a track-info
				// dialog is open or loading.
				needRefreshAction = true;
				// While track info is shown, accept any saved playlist
				loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0 : ONE_DAY_MILLIS);
			}
			else
			{
				// For a non-expandable playlist the tracks come straight from the four resource
				// arrays with automatic loading and repeat off, and the shuffle mode comes from
				// getShuffleMode.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder(ASSET_PLAYLIST_PATH)
					.setResources(this, R.array.Radio97403_track_files, R.array.Radio97403_track_titles, R.array.Radio97403_track_descriptions, R.array.Radio97403_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(this.getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
					
				// Installs the adapter now, because no manager broadcast will arrive for this kind
				// of playlist.
				updateListView(listView);
			}
		}
		else
		{
			// Only a fresh start recomputes the flags; after recreation the saved bundle has
			// already supplied them.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97403_track_types, R.array.Radio97403_track_files);
			}
			// While the manager is expanding, the spinner is requested. If the menu is not built
			// yet, showRefreshProgress defers it through startProgressWhenReady.
			if (Radio97403_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		// The display rotation at creation time, or -1 when there is no default display.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) rotationValue = display.getRotation(); 
    }

    /**
     * Handles the AudioService binding. On connection it shows the service's status, reconciles
     * playlists, and may start the first track; on disconnection it only clears audioBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Connection order: show the service's status, then reconcile playlists, then start
			// track 0 on a fresh start when the autostart rule allows it.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			audioBound = true;
			updateNowPlaying();

			// If the service is paused on this same playlist, the elapsed-time view starts
			// blinking at once, without waiting for a state broadcast.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// A non-empty service playlist with matching tracks becomes the activity's
				// playlist too, so both sides act on one object. An empty or missing service
				// playlist takes this activity's playlist instead. A non-empty playlist that does
				// not match is left alone.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// Adopt the service's playlist if it holds the same tracks
					if (playlist.matches(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
				}
				if (firstStart)
				{
					// Example: if the service is stopped, or paused on another playlist, track 0
					// starts; if it is paused on this playlist, the paused position is kept.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
					{
						playTrack(0);
					}
					firstStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};

	/**
	 * Handles the AudioCacheService binding. On connection it stores the service and requests the
	 * cache's data item by name; on disconnection it clears the bound flag and cacheConnection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			audioCacheService.requestItem("Radio97403_cache.dat");
		}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				cacheConnection = null;
			}

	};

	
    @Override
    protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		// Read again on each start so a play mode changed elsewhere applies when the user returns.
		playerType = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !bindRequested)
		{
			bindRequested = true;

			// Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
			// The extra carries the same PLAYER_TYPE value that onClick's play intent sends.
			Intent service = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The audio receiver listens for state, text, position, track and error broadcasts.
			// Its handler ignores all of them unless the service plays this activity's playlist.
			IntentFilter broadcastFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.selrinex.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Receives the result broadcasts of SetRingtoneService, which setSystemSound starts.
			IntentFilter broadcastFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			// Receives the manager's load, save, expand and error results, which drive how the
			// playlist is installed and when the refresh spinner is hidden.
			IntentFilter broadcastFilter = new IntentFilter("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.selrinex.Radio97403.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// When the service is already bound, this brings the title, time and buttons up to date at
		// once.
		updateNowPlaying();
	}
    
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded on return. An EXPANDED status starts a new
		// expand, SAVED loads the stored file with the one-day age limit, and any other status
		// leaves the playlist as it is.
		if (playlistIsExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus currentStatus = Radio97403_PlaylistManager.getStatus(this);
			if (currentStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (currentStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// onRestoreInstanceState runs before onResume, so the saved scroll state is applied here
		// once the list exists, and then cleared so it is not applied again.
		if (this.listState != null)
		{
			this.getListView().onRestoreInstanceState(listState);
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
    	// Persists the scroll position and the current track each time the screen leaves the
    	// foreground.
    	LifecycleHelper.onPause(this);
    	super.onPause();
    	savePlaylistState();
    	retainingInstance = false;
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected void onStop()
	{
    	super.onStop();
		// Saves the expandable playlist unless the manager is already saving or expanding, so two
		// writes to the same file do not overlap.
		if (playlistIsExpandable)
		{
			if (!Radio97403_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// Cancelling stops the loop in CacheSyncTask at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			// Resetting bindRequested along with audioBound lets the next onStart bind again.
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}

		// Each receiver is unregistered and nulled, so the null checks in onStart register it
		// again on the next start.
		if (audioServiceReceiver != null)
		{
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
		
		// onServiceConnected starts the blink again after the next onStart binds while paused,
		// and updateNowPlaying the time ticker.
		if (blinker != null)
		{
			// Stops the blink. Leaving the time view visible below keeps a paused blink from
			// leaving it hidden.
			blinker.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
			// Removes the pending time tick so no update runs while the activity is stopped.
			timeCurrentView.removeCallbacks(timeUpdater);
		}
		
		// Clearing trackTitleView makes the next updateNowPlaying set the title again from the
		// service. seekBar is looked up afresh on its next use.
		trackTitleView = null;
		seekBar = null;
		// The spinner is dropped because refreshMenuItem may not survive until the next start.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
    }

	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		// Cancels any running track-info fetch so its callback does not show dialogs on a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		audioService = null;
		if (albumArtView != null)
		{
			// Drops the album-art image and background so the drawables are no longer held by the
			// view.
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping an instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle); 
		// Keeps the list state both in the bundle and in the field, so onResume can restore it
		// even when the activity is not recreated.
		this.listState = this.getListView().onSaveInstanceState();
		outBundle.putParcelable("listState", listState);
		// The pending item is saved only while a fetch is running, so onCreate reads null for it
		// otherwise.
		if (pendingTrackInfoItem != null)
		{
			outBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is taken only while it is showing, because trackInfoView may
		// belong to a dialog that is already closed.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null)
				{
					trackInfoScrollY = v.getScrollY();
					outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);
		
		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		// Restored in onCreate and written straight back into the title view.
		outBundle.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	
	/**
	 * Starts a full rebuild of the playlist. An empty playlist with the folder and modes is
	 * published through the manager's static setter, then the EXPAND intent passes the four
	 * resource array ids and the JSON file name. SAVE_AFTER_EXPANDING asks the manager to write
	 * the result. The finished playlist arrives later as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent startPlaylistManagerServiceIntent = new Intent("com.selrinex.Radio97403.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97403_PlaylistManager.class);
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
			.setFolder(ASSET_PLAYLIST_PATH)
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(this.getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(this.getClass().getName())
			.build();
		if (newPlaylist != null)
		{
			Radio97403_PlaylistManager.setCurrentPlaylist(newPlaylist);
			startPlaylistManagerServiceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97403_track_files);
			startPlaylistManagerServiceIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97403_track_titles);
			startPlaylistManagerServiceIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97403_track_descriptions);
			startPlaylistManagerServiceIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97403_track_types);
			startPlaylistManagerServiceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97403_playlist.json"); // for internal storage
			startPlaylistManagerServiceIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(startPlaylistManagerServiceIntent);
			showRefreshProgress();
		}
		else
		{
			// If no playlist could be built, the user is told and the list shows whatever playlist
			// is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(this.getListView());
		}
	}
	
	/**
	 * Installs the adapter the first time and otherwise points the existing adapter at the current
	 * playlist. It then restores the scroll position written by savePlaylistState, and on a first
	 * start with a bound service it may start track 0.
	 */
	private void updateListView(final ListView listView_local)
	{
		// Show the audio items
		if (listView_local != null)
		{
			if (this.getListAdapter() == null)
			{
				this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97403));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Set the scroll position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Example: with listIndex 5 and listTop -20, row 5 appears with its top 20 pixels
				// above the list's top edge, as it was when the screen was left.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
		
			// Now see if we need to start from position 0 (never started).
			if (firstStart && playlist != null && audioService != null)
			{
				// Track 0 starts when the service is stopped, or when it is paused on another
				// playlist. A pause on this playlist keeps its position. firstStart is then
				// cleared so this happens at most once.
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					// Need to start from position 0.
					playTrack(0);
				}
				else if (audioService.isPaused() && !playingCurrentPlaylist)
				{
					// Paused on another playlist, so start from position 0.
					playTrack(0);
				}
				firstStart = false;
			}
		}
	}
	
	/**
	 * Plays the track at a playlist index. The index is set on the playlist first so the service
	 * receives the right current track. The service then gets the playlist and a PLAY intent
	 * carrying TRACK_INDEX. If the service is not bound yet, the same intent binds it.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
				
		// The adapter is asked by the same number as the playlist index; the two agree because
		// playlistOffset stays 0.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the title view makes the following updateNowPlaying take the new track's
			// text from the service.
			trackTitleView = null;

			if (!audioBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Maps the clicked row to a playlist index; a negative result is not played.
		int trackPosition = position + playlistOffset;
		
		if (trackPosition >= 0)
		{
			playTrack(trackPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist and stores its enum name. The
	 * repeat indicator and PlaylistManagerReceiver read that name back. A toast appears only for a
	 * non-empty message, so the menu, which passes null, changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode_local, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode_local);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode_local);
		}
		SharedPreferences preferences = getSharedPreferences(
				AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(KEY_REPEAT_MODE, repeatMode_local.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}

	}
	
	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
	 * same object, and stores its enum name under KEY_PLAYLIST_MODE for getShuffleMode to read.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.setShuffleMode(shuffleMode);
		}
		
		Playlist currentPlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (currentPlaylist != null)
		{
			currentPlaylist.setShuffleMode(shuffleMode);
		}

		SharedPreferences preferences = getSharedPreferences(
				AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Takes the mode from the first source available: the local playlist, then the service, then
	 * the stored preference, then SEQUENTIAL. Example: before any playlist exists or the service
	 * is bound, a stored "SHUFFLE" gives SHUFFLE. A stored name that is not a ShuffleMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
				shuffleMode = (preferences != null)
						? Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
						: Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState()
	{
		// Save the scroll position
		int index = this.getListView().getFirstVisiblePosition();
		// The first visible row's top offset, usually zero or negative, records how far that row
		// is scrolled. With no rows it defaults to 0.
		View view = this.getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putInt("listIndex", index);
				preferencesEditor.putInt("listTop", top);
				
				if (playlist != null)
				{
					// The player state is stored as its enum name, next to the current index.
					preferencesEditor.putString("playerState", playlist.getPlayerState().name());
					preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				preferencesEditor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		// The radio menu is inflated first and the default menu after it, so the share and refresh
		// decisions below each apply to items that already exist.
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareEnabled)
		{
			com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null)
				{
					// Set file with share history to the provider and set the share intent.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built now, from the service's state or the playlist's
					// current item at the moment the menu is created.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists. A spinner that was requested
		// before the menu existed is shown now that refreshMenuItem is set.
		if (needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh); 
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean handled = false;

		Playlist.ShuffleMode shuffleMode;
		// Each case that consumes the item sets handled. Anything left unhandled goes to
		// ThemeHelper and then to the superclass.
		switch (item.getItemId())
		{
	        case R.id.share:
			{
				handled = true;
				Intent intent = createShareIntent();
				startActivity(intent);
				break;
			}
	        
			case R.id.stop:
			{
				handled = true;
	        	if (audioService != null)
	        	{
	        		// Stopping goes through an intent to the bound service's class with that
	        		// service's STOP action.
	        		startService(new Intent(audioService.getStopAction(), null,
	        				this, audioService.getClass()));
	        	}
				break;
			}
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before the expand, so updateListView can restore it
				// when the expanded playlist arrives.
				this.savePlaylistState();
				this.expandPlaylist();
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
			// The repeat items are consumed only when a playlist exists; otherwise they fall
			// through to the other handlers.
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

			case R.id.goto_current_track:
			{
	            // This item only shows the no_current_track message.
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
			}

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
	 * True only when both objects exist and the service's playlist is the same playlist as the
	 * activity's, which is how broadcasts and controls tell whether they concern this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
		
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
    	
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	
        // The menu items store the raw row position as their item id, and onContextItemSelected
        // adds playlistOffset to it again.
        int position = info.position + playlistOffset;
        
        if (playlist != null && playlist.isValidIndex(position))
        {
        	AudioItem item = playlist.getItem(position);
        
	        // Only a real item gets a title header and the track-info entry. A null item gets the
	        // generic header but still gets the sound and share entries below.
	        if (item != null)
	        {
	                menu.setHeaderTitle(item.getTitle());
	                
	                menu.add(MENU_GROUP_TRACK_INFO, info.position,
	                		0, R.string.audio_context_menu_track_info);
	        }
	        else
	        {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
		    // Ringtone needs both the flag and a phone radio; notification and alarm need only
		    // their flags.
		    if (ringtoneMenuEnabled && isPhoneAvailable())
		    {
			    menu.add(MENU_GROUP_RINGTONE,
					    info.position, 0,
					    R.string.audio_context_menu_ringtone);
		    }
		    if (notificationMenuEnabled)
		    {
			    menu.add(MENU_GROUP_NOTIFICATION,
					    info.position, 0,
					    R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmMenuEnabled)
		    {
			    menu.add(MENU_GROUP_ALARM,
					    info.position, 0,
					    R.string.audio_context_menu_alarm_sound);
		    }
			
		    if (shareMenuEnabled)
		    {
			    menu.add(MENU_GROUP_SHARE,
					    info.position, 0,
					    R.string.audio_context_menu_share);
		    }
        }
    }
    
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		
        // The item id is the row position set in onCreateContextMenu, and -1 means the item did
        // not come from that menu.
        int position = item.getItemId();

        if (position != -1)
        {
        	position += playlistOffset;
	
			int menuGroupId = item.getGroupId();
			switch(menuGroupId)
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled)
					{
						setSystemSound(position, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								// Share builds its text from the selected item, not the playing
								// one, and falls back to the app name when that text is empty.
								String nowPlayingText = getNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0)
								{
									String title = ThemeHelper.getAppName(this, themeId);
									nowPlayingText = getString(R.string.listening_to, title);										
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							selectedItem.getType().isLiveStream();
							// Recording the pending item before showDialog matters because
							// onPrepareDialog for the loading dialog reads it to choose and start
							// the fetch.
							this.pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_TRACKINFO_LOADING);
						}
					}
					break;	
				case MENU_GROUP_DOWNLOAD_PLAY:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						// Download actions skip items that are not cacheable and live streams.
						// Without a bound cache service the request goes as an intent, and
						// AUTOPLAY tells the service whether to play once the download finishes.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(selectedItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(selectedItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_STOP_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case MENU_GROUP_PLAY_TO_TRACK:
					playTrack(position);
					break;
				case MENU_GROUP_PLAY_ON_TRACK:
					playTrack(position);
					break;
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing. A long-press on any other row does
						// nothing.
						boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingTrack)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingTrack)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_RESET_CACHE:
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// Resetting the playing track also resets the service's position. Either
						// way the cached byte count becomes 0, and rows are redrawn only if
						// something was changed.
						boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingTrack)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.setBytes(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setBytes(playlist.getUri(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_DELETE_CACHED:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletion goes to the bound cache service directly, or through a
								// DELETE intent when none is bound.
								audioCacheService.deleteItem(selectedItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass and skip the handled = true below.
					return super.onContextItemSelected(item);
			}
			handled = true;
        }
        else
        {
        	handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;

            case DIALOG_TRACKINFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Both closing paths clear showingTrackInfo, so a later save does not
                    	// record the dialog as open.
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
            }
            case DIALOG_TRACKINFO_LOADING:
            {
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog = dialog2;
				
				dialog2.setMessage(
						getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				// Cancelling stops the fetch and clears the pending item. removeDialog drops the
				// dialog so the next request builds a fresh one instead of reusing this one.
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
				{	
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACKINFO_LOADING);
						}
					}		
				});
								
				break;		
            }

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
		
		switch(id)
		{
            case DIALOG_TRACKINFO:
            	{
            	// The fields are filled only while showingTrackInfo is set. Each optional section
            	// below follows the same rule: a null or empty value hides its heading, divider
            	// line and text; otherwise it shows all three.
            	if (this.showingTrackInfo)
            	{
            		if (this.trackInfoView != null)
            		{

    					TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
    					if (textView != null)
    					{
    						// An empty or null title shows the track_has_no_title text instead of
    						// leaving the line blank.
    						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
    						{
    							textView.setText(
    								getString(R.string.track_has_no_title));
    						}
    						else
    						{
        							textView.setText(this.trackInfoTitle);
    						}
    					}
    					View heading;
    					View line;

    					heading = this.trackInfoView.findViewById(R.id.artist_heading);
    					line = this.trackInfoView.findViewById(R.id.artist_line);
    					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
    					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.VISIBLE);
        					}
    						if (textView != null)
    						{
    							textView.setText(this.trackInfoArtist);
        						textView.setVisibility(View.VISIBLE);
    						}
    					}
    					else
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.GONE);
        					}
    						if (textView != null)
    						{
        						textView.setVisibility(View.GONE);
    						}
    					}
    					

    					heading = this.trackInfoView.findViewById(R.id.album_heading);
    					line = this.trackInfoView.findViewById(R.id.album_line);
    					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
    					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.VISIBLE);
        					}
    						if (textView != null)
    						{
    							textView.setText(this.trackInfoAlbum);
        						textView.setVisibility(View.VISIBLE);
    						}
    					}
    					else
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.GONE);
        					}
    						if (textView != null)
    						{
        						textView.setVisibility(View.GONE);
    						}
    					}

    					heading = this.trackInfoView.findViewById(R.id.year_heading);
    					line = this.trackInfoView.findViewById(R.id.year_line);
    					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
    					if (trackInfoYear != null && trackInfoYear.length() > 0)
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.VISIBLE);
        					}
    						if (textView != null)
    						{
    							textView.setText(this.trackInfoYear);
        						textView.setVisibility(View.VISIBLE);
    						}
    					}
    					else
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.GONE);
        					}
    						if (textView != null)
    						{
        						textView.setVisibility(View.GONE);
    						}
    					}

    					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
    					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
    					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.VISIBLE);
        					}
    						if (textView != null)
    						{
    							textView.setText(this.trackInfoShoutcast);
        						textView.setVisibility(View.VISIBLE);
    						}
    					}
    					else
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.GONE);
        					}
    						if (textView != null)
    						{
        						textView.setVisibility(View.GONE);
    						}
    					}

    					heading = this.trackInfoView.findViewById(R.id.description_heading);
    					line = this.trackInfoView.findViewById(R.id.description_line);
    					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
    					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.VISIBLE);
        					}
    						if (textView != null)
    						{
    							textView.setText(this.trackInfoDescription);
        						textView.setVisibility(View.VISIBLE);
        						final ScrollView v = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
        						if (v != null)
        						{
        							// The scroll is posted so it runs after the dialog has laid
        							// out its text. Scrolling earlier would be clamped to the old
        							// content height.
        							v.post(new Runnable() {
        								@Override
        								public void run() {
        									v.scrollTo(0, trackInfoScrollY);
        								}
        							});
        						}
    						}
    					}
    					else
    					{
        					if (heading != null)
        					{
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null)
        					{
        						line.setVisibility(View.GONE);
        					}
    						if (textView != null)
    						{
        						textView.setVisibility(View.GONE);
    						}
    					}
            		}      		
            	}
            	break;
            }
            // The fetch starts here each time the loading dialog is prepared. The route depends on
            // the item: live streams get Shoutcast metadata, asset files are read through a file
            // descriptor, and everything else goes to the remote task. Each route ends by removing
            // this dialog and showing DIALOG_TRACKINFO.
            case DIALOG_TRACKINFO_LOADING:
            {
            	final AudioItem pendingItem = this.pendingTrackInfoItem;
            	if (pendingItem != null)
            	{
            		if (pendingItem.getType().isLiveStream())
            		{
            			final AudioItem item = pendingItem;
            			this.pendingTrackInfoItem = item;
            			
            			MetadataTask.MetadataListener metadataListener_dialog = new MetadataTask.MetadataListener() {
            				@Override
                			public void onMetadata(ShoutcastInfo shoutcastInfo) {
                				removeDialog(DIALOG_TRACKINFO_LOADING);
                				
                				pendingTrackInfoItem = null;
                								
            					// Shoutcast data other than the empty marker adds the song title
            					// and a five-line status block.
            					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
            					{
            						String newLine = System.getProperty("line.separator");
            						
            						if (shoutcastInfo.getSongTitle().length() > 0)
            						{
            							// Example: station title "Morning" and song "Tune" give
            							// "Morning", a blank line, then "Tune". An empty song
            							// title leaves just "Morning".
            							trackInfoTitle = item.getTitle() + newLine + newLine + shoutcastInfo.getSongTitle();
            						}
            						else
            						{
            							trackInfoTitle = item.getTitle();
            						}
            						
            						// A status of 0 is shown as offline and any other value as
            						// online. Listener counts, peak, maximum and bitrate are
            						// filled into their format strings.
            						String onlineStatus = (shoutcastInfo.getStatus() == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
            						String listenersString = getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners());
            						String peakListenersString = getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners());
            						String maxListenersString = getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners());
            						String bitrateString = getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());
            						
            						trackInfoShoutcast =  
            								onlineStatus + newLine +
            								listenersString + newLine +
            								peakListenersString + newLine +
            								maxListenersString + newLine +
            								bitrateString;
            					}
            					else
            					{
            						trackInfoTitle = item.getTitle();
            						trackInfoShoutcast = "";
            					}

            					// A live stream has no artist, album or year, so those sections
            					// are emptied and onPrepareDialog hides them.
            					trackInfoArtist = "";
            					trackInfoAlbum = "";
            					trackInfoYear = "";
            					
            					trackInfoDescription = item.getDescription();
            					trackInfoScrollY = 0;
                				showingTrackInfo = true;
                				trackInfoTask = null;
                				showDialog(DIALOG_TRACKINFO);
            				}
            			};

        				MetadataTask metadataTask_dialog = new MetadataTask(metadataListener_dialog);
        				trackInfoTask = metadataTask_dialog;
        				metadataTask_dialog.execute(new String[] { item.getUri() });
            		}
            		else
            		{
            			final AudioItem item = pendingItem;
            			this.pendingTrackInfoItem = item;
            			
						TrackInfoListener trackInfoListener_dialog = new TrackInfoListener() {

							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								
								removeDialog(DIALOG_TRACKINFO_LOADING);

								pendingTrackInfoItem = null;
								trackInfoTitle = item.getTitle();
								// A null result still opens the dialog, showing only the item's
								// title and description.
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
								showDialog(DIALOG_TRACKINFO);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener_dialog);
							trackInfoTask = assetInfoTask;
							
							try
							{
								String filename = item.getUri();
								// Example: folder "A" and uri "x.mp3" give "A/x.mp3". A null or
								// empty folder uses the uri alone.
								String assetPath = this.playlist != null ? this.playlist.getFolder() : ASSET_PLAYLIST_PATH;
								String localFilename = (assetPath == null || "".equals(assetPath) ? filename : assetPath + "/" + filename);
								
								AssetFileDescriptor afd = this.getAssets().openFd(localFilename);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the fetch is abandoned. The
								// posted runnable still replaces the loading dialog with an info
								// dialog built from the item's own title and description.
								e.printStackTrace();
								trackInfoTask = null;
								this.pendingTrackInfoItem = null;
			        			if (handler != null)
			        			{			    		
			        				// Post a notification to the UI thread.
			        				handler.post(new Runnable() {
			        					// Posted so it runs after onPrepareDialog returns, because
			        					// it removes the very dialog being prepared.
			        					@Override
			        					public void run() {
			        						removeDialog(DIALOG_TRACKINFO_LOADING);
			        						pendingTrackInfoItem = null;
			        						trackInfoTask = null;
			        						trackInfoTitle = item.getTitle();
			        						trackInfoArtist = "";
			        						trackInfoAlbum = "";
			        						trackInfoYear = "";
			        						trackInfoShoutcast = "";
			        						trackInfoDescription = item.getDescription();
			        	        			trackInfoScrollY = 0;
			        						showingTrackInfo = true;
			        						showDialog(DIALOG_TRACKINFO);
			        					}
			        				});
			        			}
							}
						}
						else
						{
							RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener_dialog);
							trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(new String[] { item.getUri() });
						}
            		}
            	}
            	else
            	{
        			// With no pending item there is nothing to fetch, so the loading dialog is
        			// removed after prepare returns and an error toast is shown.
        			if (handler != null)
        			{			    		
        				// Post a notification to the UI thread.
        				handler.post(new Runnable() {
        					@Override
        					public void run() {
        						removeDialog(DIALOG_TRACKINFO_LOADING);
        						Toast.makeText(Radio97403.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        					}
        				});
        			}
            	}
            
            	break;
            }
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts as available when there is no TelephonyManager, and as unavailable only when the
	 * device reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneAvailable()
	{
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Each failure is reported with a toast: unmounted external storage, no playlist, an invalid
	 * index, a live stream, or a ringtone request on a device with no phone. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
	 * back through SetRingtoneReceiver.
	 */
	private void setSystemSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Radio97403.this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean phoneAvailable = isPhoneAvailable();
						if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Radio97403.this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setRingtoneIntent = new Intent(Radio97403.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Radio97403.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio97403.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Radio97403.this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Turns a RingtoneManager type into its display name for messages. Any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException; setSystemSound's callers pass only
	 * those three.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName = null;
		
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	private Intent createShareIntent()
	{
		// Prefers the active service's text, then the playlist's current item, then the app name,
		// so the share text is never empty.
		String nowPlayingText = "";
		
		if (audioService != null && audioService.isActive())
		{
			// Add current track title, if present and not the placeholder text
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is not worth sharing, so in that case only the URI is used,
			// if the item has a shareable one.
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
			{
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			
			// Add the item's URI, if it should be shared
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null)
			{
				if (audioItem.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					// Example: title "Tune" and a shareable uri U give the listening_to text for
					// "Tune" followed by a space and U.
					nowPlayingText += audioItem.getUri();
				}
			}			
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)			
		{
			AudioItem currentAudioItem = playlist.getCurrentItem();
			nowPlayingText = getNowPlayingText(currentAudioItem);
		}
		
		if (nowPlayingText.length() == 0)
		{
			String title = ThemeHelper.getAppName(this, themeId);
			nowPlayingText = getString(R.string.listening_to, title);										
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return shareIntent;
	}
	
	/**
	 * Builds "title (artist, album, year) uri", leaving out any missing part along with its comma,
	 * and wraps the result in the listening_to format. A null item still produces that format with
	 * an empty argument.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		
		if (item != null)
		{
			nowPlayingText = item.getTitle();
			
			if (nowPlayingText == null || nowPlayingText.length() <= 0)
			{
				// Fall back to the item's Uri if there's no track title
				String uri = item.getUri();
				// With no title, the URI is shown instead, and artist, album and year are not
				// added.
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.getUri();
				}
				else
				{
					nowPlayingText = "";
				}
			}
			else
			{
				// Add artist, album or year, if available
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: artist "A", no album and year "1999" give " (A, 1999)". Album and year
				// alone give " (album, year)".
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText += " (";
					if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				
				if (item.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	@Override
	public void onClick(View evt)
	{
		if (evt != null)
		{
			int id = evt.getId();
			
			// Play hands the current playlist to the service and starts from its current index, or
			// from 0 with no playlist, using the same PLAYER_TYPE value as the bind in onStart.
			if (id == R.id.play)
			{
	        	if (audioService != null)
	        	{
					audioService.setPlaylist(playlist);
	    			audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					
					startService(intent);
	        	}
			}
			else if (id == R.id.pause)
			{
	        	if (audioService != null)
	        	{
	        		startService(new Intent(audioService.getPauseAction(), null,
	        				this, audioService.getClass()));
	        	}
			}
			else if (id == R.id.stop)
			{
	        	if (audioService != null)
	        	{
	        		startService(new Intent(audioService.getStopAction(), null,
	        				this, audioService.getClass()));
	        	}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local current index moves, and the rows are redrawn to show the new
				// position without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio97403.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio97403.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				Playlist.ShuffleMode shuffleMode;
				// The toggle reads the current mode through getShuffleMode and sets the opposite
				// one, with a toast telling the user which it is.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// The next repeat mode is based on the stored preference, not on the playlist. The
				// cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
				Playlist.RepeatMode repeatMode = (preferences != null)
						? Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
						: Playlist.RepeatMode.OFF;
				
				switch(repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shows the spinner on the refresh item when that item exists. Otherwise it records the
	 * request so onCreateOptionsMenu shows the spinner once the item is created.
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
			// Shown once the options menu is created
			startProgressWhenReady = true;	
		}
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Cleared even when there is no menu item, so a deferred spinner does not appear later.
		startProgressWhenReady = false;
	}
	
	private void updateNowPlaying()
	{
		// Updates happen only when the service plays this playlist, so state from another playlist
		// never reaches this screen.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is written only when the view reference was cleared, by onStop or
				// playTrack. On other calls the broadcast-driven title is left as it is.
				if (this.trackTitleView == null)
				{	
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getPosition();
				
				// A position of -1 means none is known yet, so the time shows "0:00".
				if (currentPosition != -1)
				{
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing the pending tick before posting keeps a single one-second ticker
					// running, even when updateNowPlaying is called many times.
					timeCurrentView.removeCallbacks(timeUpdater);
					timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The reply comes
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadPlaylistIntent = new Intent("com.selrinex.Radio97403.PlaylistManager.action.LOAD", null,
				this, Radio97403_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97403_playlist.json");
		loadPlaylistIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadPlaylistIntent);
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.selrinex.Radio97403.PlaylistManager.action.SAVE", null,
				this, Radio97403_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97403_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed over through
		// the manager's static setter before the service starts.
		Radio97403_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(savePlaylistIntent);
	}

   	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for this activity's playlist, so exactly one of play and pause is
		// shown, and play is shown while another playlist plays.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Copies the current position of the service playlist into the newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// After resetSeed, an equal service playlist keeps the new playlist's own index. A service
		// playlist that is not the same playlist as the new one makes the method return without
		// changing the service. Otherwise the service's index is used when its item is the current
		// item; if not, the current item is searched for in the new playlist by item and then by
		// URI. A missing service playlist skips all of this and just hands over the new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.resetSeed();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentPlaylistPosition = servicePlaylist.getCurrentIndex();
					if (currentPlaylistPosition == -1 ||
						!AudioItem.areSame(
								servicePlaylist.getItem(currentPlaylistPosition),
								audioService.getCurrentItem()))
					{
						AudioItem curr = audioService.getCurrentItem();
						if (curr != null)
						{
							currentPlaylistPosition = newPlaylist.indexOf(curr);
							if (currentPlaylistPosition == -1)
							{
								// Try by URI
								currentPlaylistPosition = newPlaylist.indexOfUri(curr.getUri());
							}
						}
						else
						{
							currentPlaylistPosition = -1;
						}
					}
					
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentPlaylistPosition))
					{
						newPlaylist.setCurrentIndex(currentPlaylistPosition);
					}
				}
				// Copies the service's playback state so the new playlist reports paused or
				// playing as the service does.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	private boolean hasCachedFile(String uri)
	{
		// True only when a cache service is bound, the URI is non-empty, and a file exists at the
		// cache path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	private void stopBlinking()
	{
		// Stopping also forces the time view visible, because the blink may have stopped during
		// its hidden phase.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	private void resetSeekBar()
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
	}
	
	/**
	 * Reconciles cache entries with the playlist and the playback state off the UI thread. It
	 * returns Boolean true when any entry changed, and onPostExecute then redraws the list rows.
	 */
	private final class CacheSyncTask extends AsyncTask
	{
		Radio97403 activity;
		
		@Override
		protected Object doInBackground(Object[] urls)
		{
			boolean refresh = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean verifyCachedFiles = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownload();
				
				if (activity.audioService != null)
				{
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is used as the current
					// item, so no row here counts as current.
					AudioItem currentAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
					// The isCancelled check in the loop condition lets onStop's cancel end the
					// scan between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.getUri();
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A complete entry is marked unsaved unless verification is
								// enabled and its file exists.
								if (cacheItem.isComplete() && !(verifyCachedFiles && activity.hasCachedFile(uri)))
								{
									activity.audioCacheService.setSaved(uri, false);
					    	        refresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								
								// Queued entries are downloaded only when auto-download is on and
								// the item is cacheable and not a live stream.
								if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
									{
										activity.audioCacheService.downloadItem(audioItem.getUri(), false, false);
	                                }
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark is kept only for the current
									// item of the playlist being played; other marks become
									// STOPPED.
									if (!playingCurrentPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);										
										refresh = true;
									}
								}
							}
							
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
					    	        refresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
					    	        refresh = true;
								}
							}			
						}
					}
				}
				else
				{
					// Check cache files, even if nothing is being played, to handle
					// orphaned cache entries.
					int itemCount = activity.playlist.size();
					// Without a bound audio service, only complete entries are checked against
					// their files, using the same rule as above.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.getUri();
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).isComplete()
									&& !(verifyCachedFiles && activity.hasCachedFile(uri)))
							{
								activity.audioCacheService.setSaved(uri, false);
								refresh = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(refresh);
		}
	
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean) result;

			// A cancelled task leaves the rows untouched, even if it had found changes.
			if (!isCancelled() && boolResult.booleanValue())
			{
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Turns service broadcasts into title, time, seek bar and button changes. Broadcasts are
	 * ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist())
			{
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// The state text is parsed with valueOf, so it must be the exact name of a
					// PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

					switch(state)
					{
						// Preparing shows the pause button at once and resets the seek bar and
						// time to zero before playback begins.
						case Preparing:
						{
			            	if (audioService != null)
			            	{
				                setTrackTitle(audioService.getNowPlayingText());
				    		}
			            	updatePlayPauseButtons(true);
			            	stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
						case Stopped:
						{
							resetSeekBar();
			            	updatePlayPauseButtons(false);
			            	stopBlinking();
			            	// Stopping clears the title, unless it already shows the no_track
			            	// placeholder.
			            	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			            	{
			            		setTrackTitle("");
			            	}
							break;
						}
						case Playing:
						{
		            		updateNowPlaying();
			            	updatePlayPauseButtons(true);
			            	stopBlinking();
							break;
						}
						// A pause hides the pause button and starts blinking the elapsed time.
						case Paused:
						{
				            updatePlayPauseButtons(false);
				            startBlinking();
							break;
						}
						default:
							break;
					}

					// Update track list in case track was changed
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					// Every state change redraws the rows, because the current track may have
					// changed along with it.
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
						// Updates the seek bar and the time text from SEEK_POSITION, which
						// defaults to 0 when the extra is missing. Without a seek bar only the
						// text changes.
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
					String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. While the service is stopped,
					// new text is blanked unless the title already shows that placeholder.
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
		            	{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			            	{
			            		nowPlayingText = "";
			            	}
		            	}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to update
				}
				else if ("com.selrinex.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					// The error message replaces the title; a missing message leaves the title as
					// it is.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio97403 activity;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache broadcasts need no handling here
		}
	}

	/**
	 * Registered in onStart for the ringtone result broadcasts; neither result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to update
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to update
			}
		}
	}
	
	/**
	 * Installs the playlists that the manager publishes, and shows or hides the refresh spinner to
	 * follow the manager's work.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or is playing the old local one, so that service then takes the new playlist.
				boolean restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Every loaded playlist takes the stored repeat setting, whatever mode its copy had.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE).getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				// Read before the playlist is replaced, so getShuffleMode still returns the old
				// local playlist's mode and the new playlist inherits it.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio97403_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{					
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					// Carries the service's current track and state over to the new playlist
					// before the list is redrawn.
					syncServicePlaylist(playlist);
					
					updateListView(getListView());

					// A loaded playlist is saved again straight away; the expanded branch below
					// skips this because the expand request already asked for a save.
					savePlaylist();
					
					if (restartService)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				
					updateNowPlaying();
					
					// After a reload, a service paused on this playlist starts the blink again,
					// because no state broadcast will arrive for it.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist was found, so a full expand starts instead.
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE).getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio97403_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{					
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					syncServicePlaylist(playlist);
					
					updateListView(getListView());
					
					if (restartService)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				
				// Hidden even when no playlist was published, so the spinner never stays on after
				// an expand finishes.
				hideRefreshProgress();		
			}
			else if ("com.selrinex.Radio97403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.selrinex.Radio97403.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status must be a PlaylistStatus name. Only ERROR_EXPANDING has an effect
					// here, stopping the spinner; other errors are ignored.
					PlaylistStatus status_ = PlaylistStatus.valueOf(status);
					switch(status_)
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
	 * Each BlinkTimer tick switches the elapsed-time view between visible and invisible.
	 * stopBlinking and onStop make it visible again when the blink ends.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkState)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});
	
	private void showToast(String message)
	{
		// Null or empty messages are dropped; that is how the menu's null messages stay silent.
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
	
	private void setTimeText(String time)
	{
		// The time view is found lazily and then kept; onStop does not clear this reference.
		if (timeCurrentView == null)
        {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated before the view check, so the text is kept for the saved state
		// even when no title view exists.
		this.statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);			
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows the service position on the seek bar, when there is one, and in the time text. It
	 * posts itself again every 1000 ms while the service is playing and stops rescheduling once it
	 * is not. A position of -1 shows "0:00".
	 */
	private Runnable timeUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}	
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(timeUpdater, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(timeUpdater, 1000);
					}
                }
            }
		}
	};
    
    /**
     * Ids passed to showDialog, removeDialog and onCreateDialog for the about box, the track-info
     * dialog and the loading progress dialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_TRACKINFO_LOADING = 3;

}
