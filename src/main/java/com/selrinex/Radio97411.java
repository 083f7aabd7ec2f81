/*
 * Shows a radio playlist as a list screen and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. The playlist is either built at once
 * from resource arrays or, when the resources mark it as expandable, loaded or expanded by
 * Radio97411_PlaylistManager, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. The playlist field is shared with the service: before sending a
 * playback intent, most paths hand the playlist to the service with setPlaylist and then call
 * syncPlaylist. Title, time, seek bar, blinking and play/pause buttons are refreshed from service
 * state by updateNowPlaying and from AudioServiceReceiver broadcasts. The service binding and all
 * three receivers are set up in onStart and released in onStop. A track info request shows a
 * progress dialog, and preparing that dialog starts the background lookup that fills the info
 * dialog.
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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio97411 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog; onCreateDialog builds one dialog per id, and onPrepareDialog fills
	 * the info dialog or starts the lookup for the progress dialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean initialized = true;
	
	/**
	 * Helper for resolving current theme resources.
	 */
	private static ThemeHelper.ThemeResolver menuHelper = new ThemeHelper.ThemeResolver();
	
	/**
	 * Id of active theme.
	 */
	int themeId = -1;
	
	/**
	 * Registered receiver for playlist manager broadcasts.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Task that syncs cache state with the playlist in background.
	 */
	private CacheUpdateTask cacheTask;
	
	/**
	 * View for displaying track info.
	 */
	private View trackInfoView;
	
	/**
	 * Saved scroll y-coord of track info when Activity restarts.
	 */
	int trackInfoScrollY;

	/**
	 * Formatted track information.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	
	/**
	 * New item for current GettingTrackInfo task.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Object that retrieves track info in background.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Flag indicating whether playlist has been marked as "expandable".
	 */
	private boolean playlistExpandable;
	
	/**
	 * Flag indicating that playback should be started once on first run.
	 */
	private boolean initialSync;
	
	/**
	 * Flag indicating whether Activity instance is being retained during runtime config change.
	 */
	private boolean retainingConfig;
	
	/**
	 * Instance state of playlist UI.
	 */
	private Parcelable listState;

	/**
	 * Refresh button for ActionBar.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Flag indicating when refresh menu item needs to be animated
	 */
	private boolean progressPending;
	
	/**
	 * Flag indicating when refresh menu item is needed
	 */
	private boolean refreshNeeded;
	
	/**
	 * Flag indicating that track info dialog needs to be redisplayed
	 */
	boolean showingTrackInfo;
	
	/**
	 * Offset of list positions into the playlist
	 */
	private int listOffset;
	
	/**
	 * Currently loaded playlist
	 */
	private Playlist playlist;
	
	/**
	 * Cleared when the cache service connection drops.
	 */
	private CacheLoadTask runner;
	
	/**
	 * Views of the player controls
	 */
	private SeekBar seekBar;
	/**
	 * Looked up on demand by setTimeText; it also carries the posted progressUpdater and is the
	 * view whose visibility the blinker toggles.
	 */
	private TextView timeView;
	/**
	 * Cached by setTitleText; setting it to null makes updateNowPlaying rewrite the title from the
	 * service, which playTrack and onStop rely on.
	 */
	private TextView titleView;
	/**
	 * Released in onDestroy by dropping its drawables.
	 */
	private ImageView artView;
	/**
	 * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible when both
	 * exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Wired to onClick in onCreate, which sends the service's stop action.
	 */
	private ImageButton stopButton;
	
	/**
	 * Last text given to setTitleText, even when no title view exists; saved with the instance
	 * state and compared with the no_track string to decide whether a stop or text change should
	 * blank the title.
	 */
	private String statusText;

	/**
	 * Reference to local instance of AudioService
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and set to null in onStop, so null means not
	 * registered.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Tracks the cache service connection; set on connect, cleared on disconnect.
	 */
	private boolean cacheBound;
	
	/**
	 * Reference to local instance of AudioCacheService
	 */
	private AudioCacheService cacheService;
	/**
	 * Follows the same register in onStart, unregister and null in onStop cycle as audioReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Type of current player
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Toast for displaying short info messages
	 */
	private Toast toast = null;
	
	/**
	 * Flags to ensure Activity does not rebind to Service
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so a second onStart before onServiceConnected does not
	 * bind again; onStop clears it with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Flag indicating whether ringtones are enabled
	 */
	private boolean ringtoneEnabled = false;
	
	/**
	 * Flag indicating whether notification sounds are enabled
	 */
	private boolean notificationEnabled = false;
	
	/**
	 * Flag indicating whether alarm sounds are enabled
	 */
	private boolean alarmEnabled = false;
	
	/**
	 * Flag indication whether sharing tracks is enabled
	 */
	private boolean shareEnabled = true;
	
	/**
	 * Flag indicating whether Share menu item is enabled
	 */
	private boolean shareMenuEnabled = false;
	
	/**
	 * Current state of time display
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Handler for Runnables operating in UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Current rotation of UI.
	 */
	private int rotation = -1;

	
    /**********************************************************************************************/
	/** Service connections and timers                                                           **/
    /**********************************************************************************************/
	/**
	 * On service connected, set UI state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Stores the service, refreshes the controls, then reconciles the local playlist with the
		// one the service holds before the first-run playback check.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			/* Cast the given binder to a ServiceBinder */
			ServiceBinder binder = (ServiceBinder) rawBinder;
			/* Get a reference to the binder's services object */
			Object object = binder.getService();
			// Must be set before updateNowPlaying and isPlayingThisPlaylist run, since both return
			// early without a service.
			audioService = (AudioService) object;
			serviceBound = true;
			
			// Title, time and buttons are redrawn from whatever the service is already doing, for
			// example a track still playing after the screen was recreated.
			updateNowPlaying();
			
			/* Blink the time display while paused */
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == PlaybackState.Paused) {
				// A paused track from this playlist shows a blinking time until a Playing,
				// Preparing or Stopped broadcast stops the blinker.
				if (blinker != null) {
					blinker.start();
				}
			}
			
			/* Populate list and update player button states */
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes the local playlist; autoplay
				// is turned off after the sync.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				
				// initialSync is true only after a start without saved state. Clearing it after
				// the first-run check keeps later rebinds, such as after onStop, from restarting
				// playback. setupList clears the same flag, so whichever of the two first runs
				// with both a playlist and a service decides.
				if (initialSync) {
					/* Kick off playback on first run, if stopped or paused on another list */
					if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()))) {
						// Starts the first item when the service is stopped, or paused on a
						// different playlist; a paused track of this same playlist is left paused.
						playTrack(0);
					}
					initialSync = false;
				}
			}
		}
		
		// Only the flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Bind to cache service and request local instance of cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the cache service and asks it for this screen's cache data file by name.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			/* Cast the given binder to a ServiceBinder */
			ServiceBinder binder = (ServiceBinder) rawBinder;
			/* Get a reference to the binder's services object */
			Object object = binder.getService();
			// Kept for the track context menu and CacheUpdateTask, which both use it to query,
			// download, cancel or delete cached items.
			cacheService = (AudioCacheService) object;
			cacheBound = true;
			
			/* Load the cache file */
			cacheService.requestItem("Radio97411_cache.dat");
		}
		
		// Dropping the connection also clears the runner reference.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			runner = null;
		}
	};

	/**
	 * For blinking the time field.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Toggles the time view on each tick; blinkVisible holds what the next tick shows, so
		// starting from false the first tick hides the time and the second shows it again.
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	/**
	 * Shows the current track position in the time field.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position, shows it on the seek bar and time view, and reposts itself
		// one second later only while the service is playing, so the chain ends by itself on pause
		// or stop.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setTimeText(text);
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					// The repost goes through the seek bar when one exists and through the time
					// view otherwise; either way it runs on the UI thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						String text = TimeFormatter.format(position);
						setTimeText(text);
					}
					else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	
    /**********************************************************************************************/
	/** Sync local playlist with service Playlist                                                **/
    /**********************************************************************************************/
	/**
	 * Sync the service Playlist with the given local playlist. If the service playlist differs,
	 * move the local playlist to the item that the service is playing, if it has that item.
	 * 
	 * @param playlist
	 */
	private void syncServicePlaylist(Playlist playlist) {
		/* Sync service playlist to match updated local playlist */
		if (audioService != null && playlist != null) {
			/* Fetch the service playlist, if any */
			Playlist svcPlaylist = audioService.getPlaylist();
			// Without a service playlist only the final handover below runs, with no index or
			// state copied.
			if (svcPlaylist != null) {
				Playlist.resetSeed();
				// Compares with the field rather than the parameter; both callers assign the field
				// just before calling, so they are the same object there.
				if (! svcPlaylist.isEqualTo(this.playlist)) {
					/* Playlist has changed since service last saw it, so sync */
					if (! svcPlaylist.isSamePlaylist(playlist)) {
						/* Can't sync modified playlist, so do not continue */
						return;
					}
					
					/* Use the service position if it holds the playing item, otherwise
					 * look up the playing item in the local playlist */
					int index = svcPlaylist.getCurrentIndex();
					// Example: the service playlist's index 3 holds item X but the service is
					// playing Y, so Y is looked up in the local list first as an item and then by
					// URI; if neither finds it the index stays -1 and the local anchor is
					// untouched.
					if (index == -1 || ! AudioItem.areSame(svcPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							// The URI lookup matches an item whose other fields differ but which
							// points at the same file.
							if (index == -1) {
								/* Look for file path + name only */
								index = playlist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					
					/* Update the anchor in local playlist */
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				
				// The local playlist takes the service's playback state whenever a service
				// playlist exists, even when the playlists are equal.
				playlist.setPlaybackState(audioService.getState());
			}
	
			/* Update the reference to the local playlist in service */
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Check whether the cached copy of the given source exists on storage.
	 */
	private boolean cacheFileExists(String source) {
		// False when no cache service is bound or the source is null or empty; otherwise checks
		// the file at the path the cache service derives for the source.
		return cacheService != null && source != null && source.length() > 0 &&
				new File(cacheService.getFilePath(source)).exists();
	}
	
	
    /**********************************************************************************************/
	/** OVERRIDE methods                                                                         **/
    /**********************************************************************************************/
	/**
	 * Initialize Activity.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// The setup order is: controls, ActionBar, saved state, playlist source, volume stream,
		// helpers, then rotation.
		super.onCreate(icicle);
		
		setContentView(R.layout.audio_list);
		
    	// The stub is replaced by the radio controls layout; stub lookups and button lookups come
    	// after it so ids inside that layout can be found.
    	final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.radio_controls);
    		// NO_ID keeps the id from the inflated layout instead of overriding it with the stub's
    		// inflated id.
    		stub.setInflatedId(View.NO_ID);
    		final View inflated = stub.inflate();
    		if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
    		else {
            	final TextView title = (TextView) inflated.findViewById(R.id.track_title);
            	if (title != null) {
	            	try {
						// A parse failure is swallowed and the title keeps its layout color.
						title.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
            	}
    		}
    	}
		// On a new Activity instance these fields are always null here, so each button is found
		// and wired once.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		/* Get active theme for options menu theme helper */
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		/* Style the ActionBar */
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// The "list" icon id comes from the current theme before the ActionBar is set up and
			// themed.
			int iconId = menuHelper.resolve(this, "list");
			ThemeHelper.setupActionBar(bar, false, iconId);
			ThemeHelper.applyTheme(this, bar, themeId);
		}
		
		boolean active;
		ListView list = this.getListView();
		
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		
		// Restored values come from the keys written in onSaveInstanceState; missing booleans read
		// as false and the scroll defaults to 0.
		if (icicle != null) {
			// just created and have a savedInstanceState, get state
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			
			// True when the info dialog was shown or a lookup was running, which selects the load
			// age below.
			active = showingTrackInfo || trackInfoItem != null;
			
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			
			/* Restore status text and ActionBar refresh state */
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			active = false;
		}

		// Only a fresh start, with no saved state, may start playback automatically.
		initialSync = icicle == null;
		
		// When the manager is idle the playlist source is chosen here: an expandable list is
		// requested from the manager, otherwise a fixed list is built from resource arrays and
		// shown at once.
		if (! Radio97411_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio97411_track_types, R.array.Radio97411_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				// Passes a maximum age of 0 when an info dialog was showing or loading, otherwise
				// 86400000 ms, which is 24 hours.
				loadPlaylist(active ? 0L : 86400000L);
			}
			else {
				// Uses the shuffle mode from getShuffleMode, which falls back to SEQUENTIAL here
				// because neither a playlist nor a service exists yet, and always starts with
				// repeat off.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97411/radio_playlist_464585_378700_97411")
					.setResources(this, R.array.Radio97411_track_files, 
							R.array.Radio97411_track_titles, R.array.Radio97411_track_descriptions,
							R.array.Radio97411_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();

				// May start playback if the service is already bound; otherwise onServiceConnected
				// makes the first-run check.
				setupList(list);
			}
		}
		else {
			// While the manager is busy its broadcast supplies the playlist later; only a fresh
			// start recomputes the flags, since a restore already read them from the bundle.
			if (icicle == null) {
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this, 
						R.array.Radio97411_track_types, R.array.Radio97411_track_files);
			}
			
			// An expansion already running gets its spinner back, deferred until the refresh menu
			// item exists.
			if (Radio97411_PlaylistManager.isExpanding(this)) {
				/* Manually start progress indicator for the expansion */
				showRefreshProgress();
			}
		}
		
		/* Allow user to change volume with original hardware keys while in this activity */
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
        /* Customize Lifecycle activity behavior */
        LifecycleHelper.onCreate(this,
        		(LinearLayout) this.findViewById(R.id.contentLayout));
        
        // Later Activity setup is delegated to the helper class.
        ActivityHelper.init(this);
        
        /* Get the current rotation */
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay();
        if (display != null) {
        	// The display rotation is recorded when a display is available; otherwise it stays -1.
        	rotation = display.getRotation();
        }
	}
	
	/**
	 * Restore and start service.
	 */
	@Override
	protected void onStart() {
		// Reconnects to the service and re-registers the receivers that onStop released.
		super.onStart();
		LifecycleHelper.onStart(this);
		
		/* Update ActionBar with appropriate colors for the current theme */
		ActionBar bar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(bar, themeId);
		
		// The play mode preference is read again on each start.
		playerType = PodcastPreferences.getPlayMode(this);

		/* If required bind service to tie Activity to the background service */
		if (! serviceBound) {
			// Binding with BIND_AUTO_CREATE starts the service if needed; the result arrives in
			// serviceConnection.onServiceConnected.
			if (! bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.selrinex.audio.action.START", null, this,
						AudioService.class);
				// The same player type value 3 is sent by the play button in onClick.
				intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		/* If not already registered, attach AudioServiceReceiver to listen for playback events */
		if (audioReceiver == null) {
			// The receiver listens for state, now-playing text, position, track and error
			// broadcasts, and ignores all of them unless this playlist is the one the service
			// plays.
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		/* If not already registered, attach PlaylistManagerReceiver to listen for changes to 
		 * currently loaded playlist */
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97411.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Uses the service reference kept from an earlier binding, if any; onServiceConnected
		// redraws again once the new binding completes.
		updateNowPlaying();
	}
	
	@Override
	protected void onRestart() {
		// Only expandable playlists are checked on restart, using the status the manager last
		// recorded.
		super.onRestart();
		
	    /* If the playlist is expandable then check whether it should be expanded or reloaded */
	    if (playlistExpandable) {
		    LifecycleHelper.onRestart();
		    
		    // EXPANDED starts a new expansion, SAVED reloads the saved file with a 24 hour maximum
		    // age, and any other status leaves the list as it is.
		    PlaylistStatus status = Radio97411_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				/* Replace the hard-coded playlist with the saved one */
				loadPlaylist(86400000L);
			}
	    }
	}
	    
	/**
	 * Restore/Resume state of the playlist view and audio controls.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		
		/* Reset the list state */
		if (listState != null) {
			// The list state is applied once and dropped, so a later resume without new saved
			// state keeps the current scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		/* Trigger callbacks in Lifecycle helper class */
        LifecycleHelper.onResume(this);
	}
	
	/**
	 * Handle back key press.
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
	}
	
	/**
	 * Save state of playlist view.
	 */
	@Override
    protected void onPause() {
    	// Position and player state are written to preferences on each pause so setupList can
    	// restore them.
    	LifecycleHelper.onPause(this);
		super.onPause();
		savePlaybackState();
    		
		// Cleared after each pause; onRetainNonConfigurationInstance sets it again during a
		// configuration change.
		retainingConfig = false;
    }
	
	@Override
	protected void onUserLeaveHint() {
    	if (audioService != null) {
		}
	}
	
	/**
	 * Unbind from service and unregister receivers
	 */
	@Override
    protected void onStop() {
		// Releases everything onStart acquired, in the order: playlist save, cache task, service
		// binding, receivers, timers, cached views, spinner.
		super.onStop();
		
		/* Save the expanded playlist if the manager has not saved it */
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding, so two writes of the playlist file
			// do not overlap.
			if (! Radio97411_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// cancel(true) makes the task's loop stop at its next isCancelled check and its
		// onPostExecute skip the list refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
    	
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			this.unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Nulling each receiver lets onStart register a fresh one.
		if (audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		/* Stop the blink and the updater; onServiceConnected and updateNowPlaying start them again */
		if (blinker != null) {
			blinker.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		
		/* Release cached views */
		titleView = null;
		// The seek bar is looked up again on demand by the receiver.
		seekBar = null;
		
		// Also clears progressPending, so a recreated menu does not restart the spinner.
		hideRefreshProgress();
		
        /* Trigger callbacks in Lifecycle helper class */
        LifecycleHelper.onStop(this);
	}
	
	/**
	 * Cancel track info task and release resources.
	 */
	@Override
    protected void onDestroy() {
		/* Trigger callbacks in Lifecycle helper class */
        LifecycleHelper.onDestroy(this);
    	
		// Cancels any running lookup and drops the artwork so the view's drawables are released.
		super.onDestroy();
  		
		AudioService audioService = this.audioService;
		
		// cancel(true) may interrupt the lookup's thread; the pending item is dropped with it.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		
		this.audioService = null;

		// Both the image and the background are cleared before the reference is dropped.
		if (artView != null) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Save state of UI.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Writes the keys that onCreate and onRestoreInstanceState read back.
		super.onSaveInstanceState(bundle);
		
		/* Fetch the current listview */
		listState = getListView().onSaveInstanceState();
		// Kept in the field as well as the bundle, so onResume applies it even when no restore
		// happens.
		bundle.putParcelable("listState", listState);
		
		// Only written while a lookup is pending, so onCreate's null check tells whether one was
		// running.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		/* Save the current scroll y-coord of track info */
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		/* Save the pending progress state so the ActionBar 
		 * progress indicator can be restarted when Activity is restored */
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);

		/* Save main menu state */
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		// Restored in onCreate so an expandable playlist is not probed again while the manager is
		// busy.
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
	}

	
	/**
	 * Restore the state of UI.
	 */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		
		// Applied and then cleared in onResume.
		listState = icicle.getParcelable("listState");
    }
    
    
    /**********************************************************************************************/
	/** Start Expansion process on Playlist object.                                              **/
    /**********************************************************************************************/
	/**
	 * Kick off expansion of playlist
	 */
    private void expandPlaylist() {
		/* Schedule manifest expansion and playlist refresh */
		Intent intent = new Intent("com.selrinex.Radio97411.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio97411_PlaylistManager.class);
				
		/* Create a playlist that will be updated in manager */
		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97411/radio_playlist_464585_378700_97411")
				.setLoadMode(LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

		// The playlist is created empty; the manager fills it from the resource ids in the intent,
		// and the receiver's PLAYLIST_EXPANDED branch installs the result.
		if (playlist != null) {
			/* Place the current playlist into manager for expanding */
			Radio97411_PlaylistManager.setPlaylist(playlist);
	
			/* Set the resources to load into the playlist */
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Radio97411_track_files);
			// Titles, descriptions and track types go as resource ids; the manager resolves them
			// itself.
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Radio97411_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Radio97411_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Radio97411_track_types);
			
			/* Set the name of the playlist to save to */
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", 
					"Radio97411_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// Saving after expanding uses the same file name as loadPlaylist and savePlaylist.
			startService(intent);
	
			/* Manually start the progress animation to show activity in background */
			showRefreshProgress();
		}
		else {
			/* If playlist cannot be expanded, stick with existing playlist */
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	
			// Falls back to showing whatever playlist the field already holds.
			setupList(getListView());
		}
    }
    
    
    /**********************************************************************************************/
	/** Show the current playlist in the UI                                                      **/
    /**********************************************************************************************/
	/**
	 * Set the current playlist into the UI.
	 * 
	 * @param listView
	 */
	private void setupList(ListView listView) {
		// Shows the playlist field, restores the scroll position saved by savePlaybackState, and
		// on a fresh start may begin playback.
		if (listView != null) {
			/* Use existing adapter, if any, otherwise create new one */
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_radio97411));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
	        /* Restore list position */
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
		        // Both values default to 0, so a first run shows the list from the top.
		        int index = settings.getInt("listIndex", 0);
		        int top = settings.getInt("listTop", 0);
		        getListView().setSelectionFromTop(index, top);
			}
			
			// Same start rule as onServiceConnected; whichever runs first with both a playlist and
			// a service clears initialSync.
			if (initialSync && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
					/* Kick off playback on service initialize */
					playTrack(0);
				}
				initialSync = false;
			}
		}
	}
	
	
    /**********************************************************************************************/
	/** Format and broadcast requests to AudioService                                            **/
    /**********************************************************************************************/
	/**
	 * Play the track at the given index.
	 * 
	 * @param index
	 */
	private void playTrack(int index) {
		// Marks the index as current, hands the playlist to the service and sends its play action
		// with that index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter's item at the same index confirms a track exists there before anything is
		// sent.
		AudioItem item = ((AudioItem) getListAdapter().getItem(index));
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
				// The index travels in the intent extra, so the service starts that track even if
				// its own cursor differs.
				startService(intent);
				
				/* Force update of the scrolling title */
	 			titleView = null;
				
				// When not yet bound the play intent is reused for binding, and onServiceConnected
				// redraws the controls; otherwise they are redrawn now.
				if (! serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}
	
	/**
	 * Handle user selecting a Track in the UI.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions map to playlist indexes by adding listOffset; for example offset 0 and
		// position 2 play index 2.
		final int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
	 * for getRepeatMode, and shows the optional message.
	 */
	private void setRepeatMode(RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		/* Save the new repeat mode pref */
    	SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// commit writes synchronously, so getRepeatMode sees the new value at once.
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Applies the mode to both the local and the service playlists, stores it under PLAYLIST_MODE,
	 * and shows the optional message.
	 */
	private void setShuffleMode(ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		// The service playlist may be a different object from the local one, so it is set
		// separately.
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.setShuffleMode(mode);
		}
		
		/* Save the new shuffle mode pref */
    	SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Reads the local playlist first, then the service, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	
	/** The repeat mode that setRepeatMode saved, OFF when none is. */
	private RepeatMode getRepeatMode() {
		// setRepeatMode stores mode.name(), which valueOf turns back into the constant; a missing
		// entry reads as OFF, and a stored string that names no constant makes valueOf throw
		// IllegalArgumentException.
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity",
				MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	
    /**********************************************************************************************/
	/** Save state of the playlist UI                                                            **/
    /**********************************************************************************************/
	/**
	 * Save the playback state and list position so users can resume where they were
	 * when they return to the application.
	 */
	private void savePlaybackState() {
	    // Saves the first visible row and the pixel offset of its top; for example row 5 with top
	    // -20 is restored by setSelectionFromTop so row 5 sits 20 pixels above the list top.
	    int index = this.getListView().getFirstVisiblePosition();
	    View v = this.getListView().getChildAt(0);
	    int top;
	    if (v == null) {
	    	top = 0;
	    }
	    else {
	    	// An empty list has no child, so the offset is 0.
	    	top = v.getTop();
	    }

		/* Save playback state */
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putInt("listIndex", index);
			    editor.putInt("listTop", top);
			    
		    	if (playlist != null) {
			    	// The state name and current index are only written when a playlist exists.
			    	editor.putString("playerState", playlist.getPlayerState().name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }
		    	
			    editor.commit();
		    }
		}
	}
	
	
    /**********************************************************************************************/
	/** Fill out the ActionBar                                                                   **/
    /**********************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Create the menu items */
		MenuInflater inflater = getSupportMenuInflater();
		
		/* Playback menu */
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		/* Share menu */
		if (shareMenuEnabled) {
			// The share intent is built from the playback state at menu creation time.
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// Share history is kept in the named file by the provider.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			/* Remove share menu from actionbar if not enabled */
			menu.removeItem(R.id.share);
		}
		
		/* Default menu */
		inflater.inflate(R.menu.default_options_menu, menu);
		
		/* Other menus */
		if (refreshNeeded) {
			// Keeping the item lets showRefreshProgress attach the spinner later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			/* Start the progress animation if it was requested before the menu was ready */
			if (progressPending) {
				// Consumes a spinner request made before the menu existed, such as one from
				// onCreate during an expansion.
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			// Without the refresh item, showRefreshProgress can only record a pending request.
			menu.removeItem(R.id.refresh);
		}
		
	    /* Continue creation procedure */
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    
    
    /**********************************************************************************************/
	/** Respond to OptionsMenu selections                                                        **/
    /**********************************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A selection goes first to the cases below, then to ThemeHelper, and last to the
		// superclass, each only while handled is still false.
		boolean handled = false;
		
        switch (item.getItemId()) {
		case R.id.stop:
	    	if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
	    	}
			// Marked handled even without a service, so the stop item never reaches the theme
			// helper.
			handled = true;
			break;

		case R.id.refresh:
			/* Save playback state first in case toggle causes re-instantiation of the Activity */
			savePlaybackState();
			// Starts a fresh expansion and its spinner whatever the current list status is.
			expandPlaylist();
			handled = true;
			break;

        case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
            handled = true;
        	break;
        	
		// The shuffle items leave handled false, so the selection is also offered to ThemeHelper
		// and the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
	        break;
       
        case R.id.shuffle_mode_off:
        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	        break;
        
        case R.id.repeat_mode_off:
        	if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
        	}
	        break;
        
        case R.id.repeat_mode_single:
        	if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
        	}
	        break;
        
        case R.id.repeat_mode_all:
        	if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
        	}
	        break;
        
        case R.id.goto_current_track:
        	if (playlist != null) {
        		AudioService audioService = this.audioService;
        	}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
        	break;
        	
        default:
        	break;
        }
        
        // ThemeHelper gets the items this screen did not handle, such as theme choices.
        if (! handled) {
	        /* Try to handle selection with ThemeHelper */
	        handled = ThemeHelper.handleOptionsItem(this, item);
        }
        if (! handled) {
			/* Nothing else worked, call superclass for default handling */
			handled = super.onOptionsItemSelected(item);
        }
		
		return handled;
	}
	
	
    /**********************************************************************************************/
	/** Respond to Playlist item context menu selections                                         **/
    /**********************************************************************************************/
	private boolean isPlayingThisPlaylist() {
		// True only when both a service and a local playlist exist and the service's playlist is
		// the same playlist; the receivers, controls and updater use it as their gate.
		return audioService != null && playlist != null ? playlist.isSamePlaylist(
				audioService.getPlaylist()) : false;
	}
	
	/**
	 * Create the context menu when user long-presses on a list item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Group ids carry the action and item ids carry the row position; onContextItemSelected
		// adds listOffset back to get the playlist index.
		super.onCreateContextMenu(menu, v, menuInfo);
		
        // The cast holds for menus opened on the list, the only view registered for context menus
        // in onCreate.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        final int offset = listOffset;
        final int index = info.position + offset;
        
        if (playlist != null && playlist.isValidIndex(index)) {
	        final AudioItem item = playlist.getItem(index);
	        if (item != null) {
	        	/* Set title to name of track */
	        	menu.setHeaderTitle(item.getTitle());

	            // Group 6 opens track info; it is added only when the item exists.
	            menu.add(6, info.position, 0, 
	            		R.string.audio_context_menu_track_info);
	        }
	        else {
	        	/* Use generic title */
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

			if (ringtoneEnabled) {
				// Devices without telephony get no ringtone item.
				if (hasPhoneService()) {
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
	        
			if (notificationEnabled) {
	            menu.add(2, info.position, 0,
	            		R.string.audio_context_menu_notification_sound);
			}
	        
			if (alarmEnabled) {
	            menu.add(3, info.position, 0,
	            		R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
		        menu.add(4, info.position, 0,
		        		R.string.audio_context_menu_share);
			}
        }
	}

	/**
	 * Handle selection of an item in the context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Dispatches on the group id set in onCreateContextMenu and uses the item id plus
		// listOffset as the playlist index.
		boolean result = false;
		
        final int itemId = item.getItemId();
        // Items without an id are passed straight to the superclass.
        if (itemId != -1) {
	        final int offset = listOffset;
	        final int index = itemId + offset;
	        
			final int groupId = item.getGroupId();
			switch (groupId) {
		        case 1:
		        	/* Set as ringtone */
		        	if (ringtoneEnabled) {
			        	setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
		        	}
			        // The item counts as handled even when the feature is off, so it never reaches
			        // the superclass.
			        result = true;
			        break;
			        
		        case 2:
		        	/* Set as notification sound */
		        	if (notificationEnabled) {
			        	setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		        	}
			        result = true;
			        break;
		        
		        case 3:
		        	/* Set as alarm sound */
		        	if (alarmEnabled) {
			        	setAsRingtone(index, RingtoneManager.TYPE_ALARM); 
		        	}
			        result = true;
			        break;
		        
		        case 4:
		        	/* Share */
		        	if (shareEnabled) {
		        		Intent intent = null;
						if (playlist != null) {
							final AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String shareText = buildShareText(selectedItem);
								// A share text with no content falls back to the app name for the
								// current theme.
								if (shareText.length() == 0) {
									String theme = ThemeHelper.getAppName(this, themeId);
									shareText = getString(R.string.listening_to, theme);
								}
								
								/* Create the intent with the specified message */
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT,
										shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							/* Start the Activity */
					        startActivity(intent);
				        }
		        	}
		        	result = true;
		        	break;
		        	
		        case 6:
		        	/* Track info */
		        	if (playlist != null) {
		                final AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
						    audioItem.getType().isLiveStream();

		                	// onPrepareDialog for the progress dialog reads this item to start the
		                	// lookup, so it must be set before showDialog.
		                	trackInfoItem = audioItem;
		                	
		                	/* Show progress dialog while task running */
		                	showDialog(DIALOG_GETTING_TRACK_INFO);
		                }
	        		}
		        	result = true;
		        	break;
		        	
		        case 11:
		        	/* Download and play */
		        	if (playlist != null) {
		                final AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
		                	/* Enqueue download of audio item, if not a live stream */
		                	boolean downloadable = audioItem.isCacheable(); 
		                	// Only cacheable items that are not live streams are downloaded,
		                	// through the bound cache service or by an intent when none is bound;
		                	// group 11 asks for autoplay and group 12 does not.
		                	if (downloadable && ! audioItem.getType().isLiveStream()) {
		                		if (cacheService != null) {
		                			cacheService.downloadItem(audioItem.getUri(), false, true);
		                		}
		                		else {
									/* Queue the file for download */
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
									startService(intent);
		                		}
		                	}
		                }
	        		}
		        	result = true;
		        	break;
		        	
		        case 12:
		        	/* Add to cache */
		        	if (playlist != null) {
		                final AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
		                	/* Enqueue download of audio item, if not a live stream */
		                	boolean downloadable = audioItem.isCacheable(); 
		                	if (downloadable && ! audioItem.getType().isLiveStream()) {
		                		if (cacheService != null) {
		                			cacheService.downloadItem(audioItem.getUri(), false, false);
		                		}
		                		else {
									/* Queue the file for download */
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
									startService(intent);
		                		}
				    		}
		                }
	        		}
		        	result = true;
		        	break;
		        	
		        case 13:
		        	/* Cancel download */
		        	if (playlist != null) {
		        		if (cacheService != null) {
			                final AudioItem audioItem = playlist.getItem(index);
			                if (audioItem != null) {
			                	// Cancelling needs a bound cache service; without one nothing
			                	// happens.
			                	cacheService.cancelDownload(audioItem.getUri());
			                }
		        		}
	        		}
		        	result = true;
		        	break;
		        	
		        // Group 15 below plays the selected track the same way.
		        case 14:
		        	/* Reset the player and listen to selected track */
		        	playTrack(index);
		        	result = true;
		        	break;
		        	
		        case 15:
		        	playTrack(index);
		        	result = true;
		        	break;
		        	
		        case 16:
		        	if (audioService != null && playlist != null) {
		        		/* Only pause if playing this file */
		        		boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						        		 playlist.isCurrentIndex(index);
		        		// Pauses only when the service plays this playlist and the selected row is
		        		// its current item; otherwise the item is ignored.
		        		if (isThis) {
			        		audioService.syncPlaylist();
			        		audioService.setAutoPlay(false);
			            	Intent intent = new Intent(audioService.getPauseAction(), null,
			            			this, audioService.getClass());
			            	startService(intent);
		        		}
		        	}
		        	result = true;
		        	break;
		        	
		        case 17:
		        	if (audioService != null && playlist != null) {
		        		/* Only stop if playing this file */
		        		boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						        		 playlist.isCurrentIndex(index);
		        		if (isThis) {
			        		audioService.syncPlaylist();
			        		audioService.setAutoPlay(false);
			            	Intent intent = new Intent(audioService.getStopAction(), null,
			            			this, audioService.getClass());
			            	startService(intent);
		        		}
		        	}
		        	result = true;
		        	break;
		        	
		        case 18:
		        	if (audioService != null && playlist != null) {
		        		boolean changed;
		        		boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
		        				 playlist.isCurrentIndex(index);
		        		// The current track of this playlist has its service position reset and
		        		// its cached bytes set to 0; any other track only has its cached bytes set
		        		// to 0, which needs a bound cache service.
		        		if (isThis) {
			        		audioService.syncPlaylist();
			        		audioService.setAutoPlay(false);
			        		audioService.resetPosition();
			        		
			        		if (cacheService != null) {
								String source = playlist.getUri(index);
				        		cacheService.setBytes(source, 0);
				        	}
			        		changed = true;
		        		}
		        		else if (cacheService != null) {
							String source = playlist.getUri(index);
			        		cacheService.setBytes(source, 0);
			        		changed = true;
		        		}
		        		else {
		        			changed = false;
		        		}
		        		
		        		// Rows are redrawn only when something was reset.
		        		if (changed) {
				        	BaseAdapter adapter = (BaseAdapter) getListAdapter();
				        	if (adapter != null) {
				        		adapter.notifyDataSetChanged();
				        	}
		        		}
		        	}
		        	result = true;
		        	break;

		        case 19:
		        	/* Delete from cache */
		        	if (playlist != null) {
		                final AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
			                if (cacheService != null) {
			                	// Deletes through the bound service, or asks the cache service by
			                	// intent when none is bound.
			                	cacheService.deleteItem(audioItem.getUri());
			                }
			                else {
								/* Request that the media be removed from cache */
							    Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, 
							    		getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								startService(intent);
			                }
		                }
	        		}
		        	result = true;
		        	break;
		        	
		        default:
		        	break;
			}
        }

		// Unhandled groups, including item ids of -1, go to the superclass.
		if (! result) {
			/* Menu result not handled, so pass it on */
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	
    /**********************************************************************************************/
	/** Create, prepare, and handle results from dialogs                                         **/
    /**********************************************************************************************/
	/**
	 * Prepare and return selected dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the about dialog, the track info dialog and the progress dialog shown while info
		// loads; other ids go to the superclass.
		Dialog dialog;
		
		switch (id) {
        case DIALOG_ABOUT:
        	// The about dialog comes entirely from DialogFactory.
        	dialog = DialogFactory.create(this);
        	break;
            
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear the flag so the dialog is not shown again
							// after a restore.
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create());
			break;
            
        case DIALOG_GETTING_TRACK_INFO:
        	// Indeterminate, since no lookup reports progress.
        	ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
        	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
		        	// Cancelling stops the lookup and removes the dialog, so the next request
		        	// creates and prepares a fresh one.
		        	if (infoTask != null) {
						/* Notify task that download is no longer needed */
		        		infoTask.cancel(true);
						infoTask = null;

						trackInfoItem = null;

						/* Remove the progress dialog */
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	
	/**
	 * Restore dialogs with their state when re-displaying them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog from the stored strings, or starts the lookup when the progress
		// dialog is shown.
		super.onPrepareDialog(id, dialog);
        
		// Each section below shows its heading, divider and text when its string is non-empty, and
		// hides all three with GONE otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the no-title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				/* General track info */
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Example: an artist "A" with an empty album shows the artist section and hides
				// the album section completely.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				/* Shoutcast metadata info */
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				View descLabel = trackInfoView.findViewById(R.id.description_heading);
				View descDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descLabel != null) {
						descLabel.setVisibility(View.VISIBLE);
					}
					if (descDivider != null) {
						descDivider.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						
						/* Scroll the info view */
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; a fresh lookup resets the
							// offset to 0, while a restore uses the saved value.
							scrollView.post(new Runnable() {

								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				}
				else {
					if (descLabel != null) {
						descLabel.setVisibility(View.GONE);
					}
					if (descDivider != null) {
						descDivider.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Captured in a final local so the listeners still see the item after the field is
			// cleared.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams get station metadata from their URI; other items are read as assets
				// or fetched remotely.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					// Runs when the metadata task reports: it drops the progress dialog, formats
					// the station status into the strings and shows the info dialog.
					final MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo info) {
							/* Remove progress dialog */
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							trackInfoItem = null;
							
							// ShoutcastInfo.empty() is compared by reference, so only that exact
							// object counts as empty.
							if (info != null && info != ShoutcastInfo.empty()) {
								String newLine = System.getProperty("line.separator");
								
								// Example: item title "Station" and song "Song" give "Station",
								// two line separators, then "Song".
								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + newLine + newLine +
											info.getSongTitle();
								}
								else {
									trackInfoTitle = item.getTitle();
								}

								StringBuilder builder = new StringBuilder();
								// A non-zero status shows online, zero shows offline, followed by
								// one line each for listeners, peak, maximum and bitrate.
								builder.append(info.getStatus() != 0 ?
													getString(R.string.metadata_status_online) :
													getString(R.string.metadata_status_offline));
								builder.append(newLine);
								builder.append(getString(R.string.metadata_current_listeners,
										info.getCurrentListeners(), info.getUniqueListeners()));
								builder.append(newLine);
								builder.append(getString(R.string.metadata_peak_listeners,
										info.getPeakListeners()));
								builder.append(newLine);	
								builder.append(getString(R.string.metadata_max_listeners,
										info.getMaxListeners()));
								builder.append(newLine);
								builder.append(getString(R.string.metadata_bitrate,
										info.getBitrate()));
								
								trackInfoShoutcast = builder.toString();
							}
							else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}

							// Live streams have no artist, album or year, so those sections are
							// hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							
							/* Display internal dialog */
							showingTrackInfo = true;
							// The task is cleared before showing the result so a later progress
							// dialog cancel does not act on a finished task.
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
						
					};
					
					// The task field is set so the progress dialog's cancel handler can stop it.
					MetadataTask task = new MetadataTask(listener);
					infoTask = task;
					task.execute(item.getUri());
				}
				else {
					trackInfoItem = item;
					
					// Runs when an asset or remote lookup finishes; null info leaves artist, album
					// and year empty so their sections are hidden.
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							/* Remove progress dialog */
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							trackInfoItem = null;
							
							/* Display track info */
							trackInfoTitle = item.getTitle();
							if (info != null) {
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							
							/* Display internal dialog */
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
						
					};

					// Assets are opened locally and their descriptor handed to the task; any other
					// URI is fetched by the remote task.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String uri = item.getUri();
							// Example: folder "F" and URI "a.mp3" open "F/a.mp3"; an empty folder
							// leaves the URI unchanged.
							String folder = playlist != null ? playlist.getFolder() : "Radio97411/radio_playlist_464585_378700_97411";
							if (folder != null && ! "".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// openFd throws IOException when the asset cannot be opened, which
							// leads to the fallback below.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							// The fallback is posted so the dialog changes run after
							// onPrepareDialog returns; it shows only the title and description.
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										/* Remove progress dialog */
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										trackInfoItem = null;
										infoTask = null;
										
										/* Display audio track */
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										
										/* Display internal dialog */
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						// The remote task gets the raw URI.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else if (handler != null) {
				// With no item to look up, the progress dialog is removed and an error toast
				// shown, also after onPrepareDialog returns.
				handler.post(new Runnable() {
					public void run() {
						/* Remove progress dialog */
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						
						Toast.makeText(Radio97411.this, R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}

				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
    /**********************************************************************************************/
	/** Ringtone methods                                                                         **/
    /**********************************************************************************************/
	private boolean hasPhoneService() {
		// Reports whether the device has a telephony radio, assuming it does when no
		// TelephonyManager is available.
		boolean result;
	    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    if (tm != null) {
	    	// PHONE_TYPE_NONE, as on devices without a cellular radio, gives false.
	    	result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    else {
	    	result = true;
	    }
	    return result;
	}
	
	/**
	 * Hands the item, its folder and the sound type to SetRingtoneService after checking storage,
	 * the index, the stream type and, for ringtones, telephony; each failed check shows a toast
	 * instead.
	 */
	private void setAsRingtone(int index, int type) {
		String extStorageMounted = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();
		// External storage must be mounted before any other check runs.
		if (extStorageMounted.equals(state)) {
			AudioItem onItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					onItem = playlist.getItem(index);
				}

				if (onItem != null) {
					// Live streams cannot be set as any sound type.
					if (onItem.getType().isLiveStream()) {
						String itemType = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										itemType), 
								Toast.LENGTH_LONG).show();
					}
					else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else {
						// The service gets the item itself, so it needs no playlist access.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", 
								onItem);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", 
								playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", 
								type);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String itemType = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							itemType), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {

        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
        	result = getString(R.string.alarm_sound);
            break;

        default:
            // Callers only pass the ringtone, notification and alarm types, so this branch is not
            // reached from this class.
            throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
    
    /**********************************************************************************************/
	/** Create share intent requests                                                             **/
    /**********************************************************************************************/
	private Intent createShareIntent() {
		/* Build the message text */
		String shareText = "";
		// While the service is active the text uses its now-playing text plus the playing item's
		// URI when shareable; otherwise it uses the local current item.
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as a title.
			if (title != null && title.length() > 0 &&
					! title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}

			// Example: now playing "Show" and a shareable URI "u" give the listening_to text for
			// "Show", a space, then "u".
			AudioItem playingItem = audioService.getCurrentItem();
			if (playingItem != null && playingItem.hasShareableUri()) {
				String url = playingItem.getUri();
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += url;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Guarded by the current index not being -1, so a current item exists.
			AudioItem playingItem = playlist.getCurrentItem();
			shareText = buildShareText(playingItem);
		}
		// Any empty result falls back to the app name for the current theme.
		if (shareText.length() == 0) {
			String theme = ThemeHelper.getAppName(this, themeId);
			shareText = getString(R.string.listening_to, theme);
		}

		/* Create the intent with the specified message */
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT,
				shareText);

		return intent;
	}

	/**
	 * Builds the listening_to text from the item's title, details and shareable URI; a null item
	 * gives the text for an empty string.
	 */
	private String buildShareText(AudioItem item) {
		/* Display title, artist, album, and year, if available */
		String theTitle = "";
		if (item != null) {
			theTitle = item.getTitle();
			if (theTitle != null && theTitle.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Details are joined in artist, album, year order with commas; for example title
				// "T", artist "A" and year "Y" with no album give "T (A, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					theTitle += " (";
					
					if (hasArtist) {
						theTitle += artist;
						if (hasAlbum) {
							theTitle += ", " + album;
							if (hasYear) {
								theTitle += ", " + year;
							}
						}
						else if (hasYear) {
							theTitle += ", " + year;
						}
					}
					else if (hasAlbum) {
						theTitle += album;
						if (hasYear) {
							theTitle += ", " + year;
						}
					}
					else if (hasYear) {
						theTitle += year;
					}
					
					theTitle += ")";
				}

				// A shareable URI is appended after a space, for example "T (A, Y) u".
				if (item.hasShareableUri()) {
					if (theTitle.length() > 0) {
						theTitle += " ";
					}
					theTitle += item.getUri();
				}
			}
			else {
				// Without a title the URI alone is used, or an empty string when the URI is null
				// or empty.
				theTitle = item.getUri();
				if (theTitle != null && theTitle.length() > 0) {
					theTitle = item.getUri();
				}
				else {
					theTitle = "";
				}
			}
		}
		
		return getString(R.string.listening_to, theTitle);
	}
	
	
    /**********************************************************************************************/
	/** Respond to click events for player controls                                              **/
    /**********************************************************************************************/
	public void onClick(View v) {
		// Handles the player control buttons: play, pause, stop, previous, next, and the shuffle
		// and repeat indicators.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				/* Start the AudioService and wire service to Activity */
				if (audioService != null) {
					// The playlist is handed to the service before the play action so the index in
					// the intent refers to it.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Index 0 is sent when no local playlist exists.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list it moves the track; otherwise only the local
				// cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// The local move starts no playback.
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null){
					// Advancing in MANUAL mode is the user-driven next step.
					playlist.advance(AdvanceMode.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles the saved mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// matching toast each time.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
			}
		}
	}


    /**********************************************************************************************/
	/** UI helpers                                                                               **/
    /**********************************************************************************************/
	/**
	 * Show the progress animation on the refresh item, or remember to do so once it exists.
	 */
	private void showRefreshProgress() {
		// Shows the spinner on the refresh item, or records the request in progressPending until
		// onCreateOptionsMenu can show it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		// Removes the spinner if the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Always cleared, so a pending request made before the menu existed is dropped as well.
		progressPending = false;
	}
	
	/**
	 * Update title, time and buttons from the service state.
	 */
	private void updateNowPlaying() {
		// Does nothing unless the service plays this playlist, so another screen's playback never
		// changes these controls.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is only rewritten when the cached view was cleared, as playTrack and
				// onStop do.
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// -1 means no position and shows 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					// Removing first keeps a single updater chain; without it, two calls within a
					// second would start two chains.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				// An inactive service always shows 0:00.
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Ask the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, which installs the list, or
		// PLAYLIST_NOT_LOADED, which starts an expansion; both arrive at PlaylistManagerReceiver.
		Intent intent = new Intent("com.selrinex.Radio97411.PlaylistManager.action.LOAD", null, this,
				Radio97411_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97411_playlist.json");
		// The age limit goes to the manager unchanged; onCreate passes 0 or 24 hours, onRestart 24
		// hours.
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// Saves under the same file name that loading and expanding use.
		Intent intent = new Intent("com.selrinex.Radio97411.PlaylistManager.action.SAVE", null, this,
				Radio97411_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97411_playlist.json");
		// The manager reads the playlist from its static field, so it must be set before the
		// service starts.
		Radio97411_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while the service plays this list; for example when another list plays,
		// the play button stays visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a new message replaces the showing one instead of queueing
			// behind it.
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
		// The view is looked up on demand, so the text is dropped when the layout has no time
		// view.
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	private void setTitleText(String text) {
		// statusText is recorded even when no title view exists, so the text is still saved with
		// the instance state.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


    /**********************************************************************************************/
	/** Custom BroadcastReceiver subclasses for handling incoming intents                        **/
    /**********************************************************************************************/
	/**
	 * Custom BroadcastReceiver for handling intents broadcast by AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Each action is handled only while this playlist is the one the service plays.
		 */
		public void onReceive(Context context, Intent intent) {
			/* Get the fired action of the intent */
			final String action = intent.getAction();
			
			/* Check if this playlist is the one playing */
			boolean isThis = isPlayingThisPlaylist();
			// Computed once per broadcast from the current service and playlist.
			if (isThis) {
    			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
	    			// The extra must hold a PlaybackState constant name for valueOf; the player
	    			// type extra is read and not used.
	    			String state = intent.getStringExtra("com.selrinex.extra.STATE");
	    			intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
	    			switch (PlaybackState.valueOf(state)) {
	    			// Preparing shows the new title and the pause button and resets the time to
	    			// 0:00 without blinking.
	    			case Preparing:
	        			if (audioService != null) {
	        				setTitleText(audioService.getNowPlayingText());
	        			}
	        			updatePlayPauseButtons(true);
	        			
	    				if (blinker != null) {
	        	  			if (timeView != null) {
		        				blinker.stop();
		        				timeView.setVisibility(View.VISIBLE);
	        	  			}
	        			}
			
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
						setTimeText("0:00");
	    				break;
	    				
	    			// Stopped resets the seek bar and time, shows play, stops blinking and blanks
	    			// the title.
	    			case Stopped:
	        			if (seekBar == null) {
	        				seekBar = (SeekBar) findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}

						setTimeText("0:00");

	        			updatePlayPauseButtons(false);

				  	  	if (blinker != null) {
		        	  		if (timeView != null) {
		        				blinker.stop();
		        				timeView.setVisibility(View.VISIBLE);
		        	  		}
		        		}

	        			// A title already showing the no_track placeholder is kept.
	        			if (statusText != null &&
	        					! statusText.equals(getString(R.string.no_track))) {
		    				setTitleText("");
	        			}
                		break;
                		
	    			// updateNowPlaying restarts the one-second progress updater for the playing
	    			// track.
	    			case Playing:
	        			updateNowPlaying();

	        			updatePlayPauseButtons(true);
	        			if (blinker != null) {
	        				if (timeView != null) {
		        				blinker.stop();
		        				timeView.setVisibility(View.VISIBLE);
	        				}
	        			}
	            		break;
	            		
	    			// Paused starts the blink, which Playing, Preparing or Stopped stop again.
	    			case Paused:
	        			updatePlayPauseButtons(false);
    	  		  	  	
	    				if (blinker != null) {
		        			blinker.start();
	        			}
	    				break;
	    				
	    			default:
	    				break;
				  	}
	
			    	// Every state change redraws the rows so each row can show the new state.
			    	final BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
    			}
    			else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    				/* Update the scrolling text field */
    				String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
    				// Empty text becomes the no_track placeholder; non-empty text while stopped
    				// blanks a title that is not the placeholder, matching the Stopped handling
    				// above.
    				if (text == null || text.length() == 0) {
    					text = getString(R.string.no_track);
    				}
    				else if (audioService != null &&
    						audioService.getState() == PlaybackState.Stopped &&
    						statusText != null &&
    						! statusText.equals(getString(R.string.no_track))) {
    					text = "";
    				}
    				setTitleText(text);
    			}
    			else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
    				// Position broadcasts update the seek bar when it exists and the time text in
    				// every case; a missing position reads as 0.
    				if (seekBar == null) {
    					seekBar = (SeekBar) findViewById(R.id.seekbar);
    				}
    				if (seekBar != null) {
        				int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(position);

        				String text = TimeFormatter.format(position);
        				setTimeText(text);
    				}
    				else {
        				int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
        				String text = TimeFormatter.format(position);
        				setTimeText(text);
    				}
    			}
    			else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
    			}
    			else if ("com.selrinex.broadcast.ERROR".equals(action)) {
    				/* Display the error message */
    				String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
    				// The error text replaces the title and is saved as statusText.
    				if (message != null) {
    					setTitleText(message);
    				}
    			}
			}
		}

	}
	
	/**
	 * Custom BroadcastReceiver for handling intents broadcast by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			/* Get the fired action of the intent */
			final String action = intent.getAction();
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Custom BroadcastReceiver for handling intents broadcast by AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97411 activity;
		
		public void onReceive(Context context, Intent intent) {
			Radio97411 activity = this.activity;
		}
	}
	
	/**
	 * Handle state changes in the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Installs loaded or expanded playlists, starts an expansion when nothing could be loaded,
		 * and stops the spinner when expansion ends or fails.
		 */
		public void onReceive(Context context, Intent intent) {
			/* Get the fired action of the intent */
			final String action = intent.getAction();
			
			if ("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or plays the old local one, so the new list should replace it there
				// too.
				boolean isSingleTrack = audioService != null && 
							(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
		    	
		    	// A loaded playlist starts with the saved repeat mode and the current shuffle mode.
		    	RepeatMode repeat = getRepeatMode();
		    	ShuffleMode shuffle = getShuffleMode();
				// The loaded list is read from the manager's static field; a null result leaves
				// the current list in place.
				Playlist loadedPlaylist = Radio97411_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
		        	// The service's position and state are copied into the new list before it is
		        	// shown, so the current track stays highlighted.
		        	syncServicePlaylist(playlist);
		        	setupList(getListView());
		    		// Writes the list back to the same file after loading.
		    		savePlaylist();
		
		     		// audioService is non-null whenever isSingleTrack is true, by its definition
		     		// above.
		     		if (isSingleTrack) {
			        	/* Replace existing playlist in audio service */
		    			audioService.setPlaylist(playlist);
			    		audioService.syncPlaylist();
		     		}
		    		
			    	updateNowPlaying();
			    	
					/* Blink the time display while paused */
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				
			}
			else if ("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* Kick off manifest expansion and playlist refresh */
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, without a save, since the expand request asks the
				// manager to save afterwards.
				boolean isSingleTrack = audioService != null && 
							(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

		    	RepeatMode repeat = getRepeatMode();
		    	ShuffleMode shuffle = getShuffleMode();
		    	
				Playlist loadedPlaylist = Radio97411_PlaylistManager.getPlaylist();
				// The spinner is hidden even when no playlist came back.
				if (loadedPlaylist != null) {
		    		playlist = loadedPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
		        	syncServicePlaylist(playlist);
		        	setupList(getListView());

		     		if (isSingleTrack) {
			        	/* Replace existing playlist in audio service */
		    			audioService.setPlaylist(playlist);
			    		audioService.syncPlaylist();
		     		}
				}
		    		
				/* Stop the progress animation */
				hideRefreshProgress();
			}
			else if ("com.selrinex.Radio97411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selrinex.Radio97411.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra(
						"com.selrinex.PlaylistManager.extra.STATUS");
				// The status must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
				// spinner.
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_EXPANDING:
						/* Stop the progress animation */
						hideRefreshProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	
    /**********************************************************************************************/
	/** Custom AsyncTask for communicating with cache service                                     **/
    /**********************************************************************************************/
	/**
	 * Task that syncs the cache state of playlist items with AudioCacheService
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Read by doInBackground for the playlist, cache service and audio service.
		 */
		Radio97411 activity;
		
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks the playlist in the background and brings each cached item's saved flag and play
		 * state in line with the cache settings and the service, returning whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			
			Playlist playlist = activity.playlist;
			AudioCacheService service = activity.cacheService;
			// Without both a playlist and a cache service nothing changes and the result is false.
			if (playlist != null && service != null) {
				// Both cache settings are read once per run.
				boolean retainCache = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownload();

				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// Only items of the playlist the service plays can be marked playing,
					// streaming or paused.
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					
					AudioItem item;
					if (isPlayingThis) {
						/* Use the current playing item to correct state if needed */
						item = audioService.getCurrentItem();
					}
					else {
						/* Use an empty AudioItem so no list item matches */
						item = AudioItem.empty();
					}
					
					final int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						// Checked each iteration so a cancel from onStop ends the walk early.
						if (isCancelled()) {
							break;
						}
						
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String source = listItem.getUri();
							boolean isPlaying = listItem.isSameAs(item);
							
							if (service.hasItem(source)) {
								CacheItem cacheItem = service.getItem(source);
								// A complete item is marked unsaved unless the cache is retained
								// and its file exists; for example, with retention off every
								// complete item is marked.
								if (cacheItem.isComplete() &&
										! (retainCache && activity.cacheFileExists(source))) {
				        			service.setSaved(source, false);
				        			updated = true;
								}

								// Queued items are downloaded only with auto-download on;
								// otherwise a playing or streaming state on an item that is not
								// playing is reset to stopped.
								CacheItem.CacheState cacheState = cacheItem.getState();
								if (queueDownloads &&
										cacheState == CacheItem.CacheState.QUEUED) {
									/* Queue the file for download */
									if (listItem.isCacheable() &&
											! listItem.getType().isLiveStream()) {
										service.downloadItem(listItem.getUri(), false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(! isPlayingThis || ! isPlaying)) {
									/* No longer playing, so set state to stopped */
									service.setState(source, CacheItem.CacheState.STOPPED);
				        			updated = true;
								}
							}
	
							/* Check whether track is currently playing */
							if (isPlayingThis && isPlaying) {
								// The playing item gets STREAMING or PLAYING by how the service
								// plays it, or PAUSED when paused; a stopped service leaves its
								// state alone.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service.setState(source, CacheItem.CacheState.STREAMING);
					        			updated = true;
									}
									else {
										service.setState(source, CacheItem.CacheState.PLAYING);
					        			updated = true;
									}
								}
								else if (audioService.isPaused()) {
									service.setState(source, CacheItem.CacheState.PAUSED);
				        			updated = true;
							  	}
							}
						}
					}
				}
				else {
					// With no audio service only the saved-flag pass runs.
					final int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String source = item.getUri();
							if (service.hasItem(source) && service.getItem(source).isComplete() &&
									! (retainCache && activity.cacheFileExists(source))) {
			        			service.setSaved(source, false);
			        			updated = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service2 = activity.cacheService;
				}
			}
			
			// Boxed because the untyped AsyncTask returns Object.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// Rows are redrawn only when the walk changed something and the task was not
			// cancelled.
			if (! isCancelled() && updated.booleanValue()) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
}
