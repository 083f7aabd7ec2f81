/*
 * Drives a list-based radio player screen: it shows the playlist's tracks, binds to AudioService
 * for playback and uses AudioCacheService for cached files, and mirrors the service's state in the
 * play, pause, title and time controls. The playlist either comes straight from resource arrays
 * or, when Playlist.isExpandable says so, is loaded, expanded and saved by
 * Radio97402_PlaylistManager, which hands it back through a static field and a broadcast that
 * PlaylistManagerReceiver handles. Both onServiceConnected and updateListAdapter may start the
 * first track, and the shared firstLaunch flag is cleared by whichever of them first finds both
 * the playlist and the service present. Receivers and the service binding are set up in onStart
 * and torn down in onStop. Track details come from background tasks started behind progress dialog
 * 3, whose results fill the fields that info dialog 2 displays, and those fields travel through
 * the saved instance state.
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
 * 	UI for audio playback
 */
public class Radio97402 
	extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean enabledByDefault = true;
	
	/**
	 * Shared by all instances; onCreate resolves it with the "list" key to set up the action bar.
	 */
	private static ThemeHelper.ThemeResolver themeProvider = new ThemeHelper.ThemeResolver();
	
	/** Title bar color unique to this activity, -1 until resolved. */
	int themeColor = -1;
	
	/** Receiver for playlist manager actions. */
	private	PlaylistManagerReceiver	playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop; while it runs it can rewrite the cache records of the
	 * playlist's tracks and then redraw the list.
	 */
	private	CacheSyncTask			cacheSyncTask;
	
	// Info popup
	private	View					trackInfoView;
			/**
			 * Vertical offset of the info dialog's scroll view: captured in onSaveInstanceState
			 * only while the dialog shows, reset to 0 whenever fresh info arrives, and reapplied
			 * by a posted scrollTo in onPrepareDialog.
			 */
			int						trackInfoScrollY;
			/**
			 * These strings are filled by the metadata or track info callbacks and read by
			 * onPrepareDialog for dialog 2; a null or empty value hides that section's heading,
			 * divider and text. All of them go through the saved instance state, so the dialog can
			 * be rebuilt after recreation.
			 */
			String					trackInfoTitle;
			String					trackInfoAlbum;
			String					trackInfoArtist;
			String					trackInfoYear;
			String					trackInfoShoutcast;
			String					trackInfoDescription;
			/**
			 * Item whose details are being fetched; set before showDialog(3) and cleared by the
			 * task callbacks or by cancellation. It is saved as a Parcelable, so onCreate can tell
			 * that a fetch was interrupted by recreation.
			 */
			AudioItem				pendingTrackItem;
			/**
			 * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it
			 * with interruption allowed.
			 */
			TrackInfoTask			trackInfoTask;
	
	/**
	 * firstLaunch is true only when onCreate had no saved state, so a rotation does not restart
	 * playback. configChangePending is set in onRetainNonConfigurationInstance and cleared in
	 * onPause.
	 */
	private boolean firstLaunch, configChangePending;
	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
	 * onResume, then dropped.
	 */
	private Parcelable savedListState;
	/**
	 * Refresh action item, or null before the menu exists or when refresh was removed from it;
	 * showRefreshProgress puts a spinner into it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a spinner request made before the refresh item existed, so
	 * onCreateOptionsMenu can honour it; needRefreshAction keeps the refresh item in the menu for
	 * expandable playlists.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/** Flag set if the playlist can be expanded. */
	private boolean playlistExpandable;
	/**
	 * True while dialog 2 is up; both its OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indices in the click and context menu handlers.
	 */
	private int trackOffset;
	/**
	 * Playlist the screen shows; it can be swapped for the service's own instance when both match,
	 * or for one delivered by the playlist manager.
	 */
	private Playlist playlist;
	private CacheLoadTask cacheLoadTask;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers, onStop unregisters and nulls.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Buttons are looked up lazily, here and again in updatePlayControls, so a null lookup is
	 * retried later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Set on connection and nulled in onDestroy; handlers check it for null because the binding
	 * completes asynchronously.
	 */
	private AudioService audioService; // The connection to the audio playback service
	/**
	 * When this is null, cache actions in the context menu fall back to sending intents to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean serviceBound = false; // Binding with audio playback service
	/**
	 * Stops a second bindService between the request in onStart and the connection callback;
	 * onStop resets it together with serviceBound after unbinding.
	 */
	private boolean serviceBindRequested = false;
	
	/**
	 * Replaced in onStart by the mode read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM; // Tracks current playback type

	// Context menu items
	private boolean ringtoneAllowed = false;
	/**
	 * Like ringtoneAllowed, these flags gate both adding an entry in onCreateContextMenu and
	 * acting on it in onContextItemSelected; as set here only sharing is offered.
	 */
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	
	/**
	 * titleView and seekBar are nulled in onStop, and titleView also in playTrack, so the next use
	 * looks them up again; refreshPlaybackUi only writes the title while titleView is null.
	 */
	private TextView 	titleView;
	private TextView 	currentTimeView;
	/**
	 * progressUpdater chooses its branch by whether this is non-null.
	 */
	private SeekBar 	seekBar;
	private ImageView	albumArtView;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = false;
	
	/** Track title or status text (such as error status). */
	private String statusText;
	
	/** Toast message instance. */
	private Toast statusToast = null;
	
	// Handler for posted UI updates and the blink state
	private final Handler	handler		= new Handler();
	/**
	 * The visibility the next blink tick applies.
	 */
	private boolean			blinkVisible = false;
	
	/** 
	 * Blinking timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		/**
		 * Event triggered when the blink timer elapses.  Toggles the
		 * playback time visibility.
		 */
		public void run() {
			// Nothing happens until the time view has been looked up by setTimeText.
			if(currentTimeView != null) {			
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flips the flag, so successive ticks alternate the time view between visible and
				// invisible.
				blinkVisible = !blinkVisible ? true : false;
			}			
		}
	});

	/** 
	 * Display rotation when the activity was created. 
	 */
	private int rotation = -1;

	/** 
	 *  Communication with the backend service for playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		/**
		 * Event triggered when the audio service connection changes.  
		 * Acquires the service instance and restores activity state, if any.
		 * 
		 * @param name			The component name
		 * @param service		The service instance
		 */
		public final void onServiceConnected(ComponentName name, IBinder service) {
     		// The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
     		audioService = (AudioService)((ServiceBinder)service).getService();
    		// onStop checks this flag to decide whether to unbind.
    		serviceBound = true;
    		
    		// Audio service may be active, restore UI (index, seek time) and imageButtons			
    		refreshPlaybackUi();
    		
    		// Restore Blink state
    		if(audioService != null) {
    			// A track of this playlist that is paused keeps a steady time display instead of
    			// blinking.
    			if(isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
					if(blinkTimer != null) {
						blinkTimer.stop();
					}    				
    			}
    		}

    		// Reconciles the screen's playlist with the service's before any first-launch playback
    		// decision.
    		if(playlist != null && audioService != null) {
    			Playlist servicePlaylist = null;
    			
    			// Check for service playlist
    			servicePlaylist = audioService.getPlaylist();
    			// A non-empty service playlist that matches is adopted, so screen and service
    			// share one object with one current index and state; a non-matching one is left
    			// untouched. A missing or empty one is replaced by the screen's playlist.
    			if(servicePlaylist != null && servicePlaylist.size() != 0) {
    				// service has a non-empty playlist
    	    		if(playlist.matches(servicePlaylist)) {
    	    			// Audio service is playing the same playlist
    	    			playlist = servicePlaylist;
    	    			// Syncs the service after adoption, and auto play is turned off so the
    	    			// sync does not start playback by itself.
    	    			audioService.syncPlaylist();
		    			
		    			// Disable auto play
		    			audioService.setAutoPlay(false);
						
		    			// The adapter gets the service's instance too, so rows show the service's
		    			// current track.
		    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		    			if(adapter != null) {
		    				adapter.setPlaylist(servicePlaylist);
		    			}
	    			}
    			} else {
    				// Empty service playlist
    	    		audioService.setPlaylist(playlist);
    				// Same sync and auto-play order as the matching branch.
    				audioService.syncPlaylist();
    				audioService.setAutoPlay(false);
    			}
    				
    			// On first creation, start playing the first track
    			if(firstLaunch) {
    				// Starts the first track only once per fresh activity, if the service is stopped
    				// or paused on a different playlist. The flag is cleared here, so
    				// updateListAdapter does not start it a second time when the adapter is set later.
    				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    				// && binds tighter than ||, so this reads: stopped, or paused on another
    				// playlist. A service that is playing anything, or is paused on this same
    				// playlist, is left alone.
    				if(audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
    					playTrack(0);
    				}
    				// Cleared once the playlist and service were both present, whether or not
    				// playback started, so updateListAdapter will not try again.
    				firstLaunch = false;
    			}
    		}
		}

		/**
		 * Event triggered when the audio service connection changes.  Marks the service 
		 * disconnected on the activity side.
		 * 
		 * @param name		The component name
		 */
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		/**
		 * Event triggered when the cache service connects to the audio activity.  Attaches the cache
		 * service instance to the activity and requests the cache index.
		 * 
		 * @param name		The component name
		 * @param service	The cache service instance
		 */
		public final void onServiceConnected(ComponentName name, IBinder service) {
     		// Same cast as the audio connection: the binder must be a ServiceBinder wrapping an
     		// AudioCacheService.
     		cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    		cacheBound = true;
			// Asks for the cache index by its file name as soon as the binding exists.
			cacheService.requestItem("Radio97402_cache.dat");
		}

		/**
		 * Event triggered when the cache service connection changes.  Marks the service 
		 * disconnected on the activity side and drops the cache load task.
		 * 
		 * @param name		The component name
		 */
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache load task is dropped together with the binding.
			cacheLoadTask = null;
		} // disconnect
	}; // cacheConnection 

	/**
	 * 	Creates the activity.
	 * 
	 *  @param savedInstanceState The saved instance state, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and action bar, restores saved fields, then picks one of three
		// playlist paths: wait for the manager, ask the manager to load, or build directly from
		// resources.
		super.onCreate(savedInstanceState);
	
		// Inflate the main UI
		setContentView(R.layout.audio_list);
		
		// Inflate the play controls stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout; with NO_ID the inflated view keeps
		// the id from its own layout instead of taking one from the stub.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			// If inflation yields nothing the stub is hidden so it takes no space.
			if(stubView == null) {
				stub.setVisibility(View.GONE);
			} else {
		        TextView titleView = (TextView)stubView.findViewById(R.id.track_title);
				if(titleView != null) {
					try {
						// The catch keeps the layout's colour if ColorParser throws on the string.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch(IllegalArgumentException e) {
						// NOP
					}
				}
			}
		}

		// Each button gets this activity as click listener; onClick tells them apart by view id.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize action bar
		if(themeColor == -1) {
			// -1 marks the colour as unresolved, so a value already set is kept.
			themeColor = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			// Sets up the action bar with the resolved "list" setting, then applies the theme
			// colour.
			ThemeHelper.setupActionBar(actionBar, false, themeProvider.resolve(this, "list"));
			ThemeHelper.applyTheme(Radio97402.this, actionBar, themeColor);
		}
		
		// Associate context menu with player
		ListView listView = getListView();
		// Long presses on rows now open onCreateContextMenu.
		registerForContextMenu(listView);
		
		// Set when an interrupted track info fetch must be resumed.
		boolean startWaiting = false;
		if(savedInstanceState != null) {
			// Restores the info dialog state and the flags that onSaveInstanceState wrote, under
			// the same keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				// The activity was killed before the track information retrieval task
				// could complete, resume waiting for it
				startWaiting = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so a spinner pending before recreation is shown once the menu is built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A fresh launch is one without saved state; only then may the first track start on its
		// own.
		firstLaunch = savedInstanceState == null ? true : false;
		
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new load starts here; the spinner is needed only for an expansion.
		if(Radio97402_PlaylistManager.isLoadingOrExpanding(this)) {
			// Radio97402_PlaylistManager is in the process of transferring the latest playlist 
			// to the UI
			if(savedInstanceState == null) {
				// First creation, check for bundled playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97402_track_types, R.array.Radio97402_track_files);
			}
			// Loading alone shows no spinner; expanding does.
			if(Radio97402_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Expandable playlists go through the manager; others are built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97402_track_types, R.array.Radio97402_track_files);
			if(playlistExpandable) {
				// Load the playlist from the app's private folder
				needRefreshAction = true;
				// Age limit: 0 when the info dialog was showing or a fetch was pending, otherwise
				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || startWaiting
						? 0
						: 1000 * 60 * 60 * 24); // 1 day in millisecs
			} else {
				// Built from the resource arrays with automatic loading, the saved shuffle mode,
				// repeat off and this class as owner.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97402/radio_playlist_464585_378700_97402")
					.setResources(this, R.array.Radio97402_track_files,
										 R.array.Radio97402_track_titles,
										 R.array.Radio97402_track_descriptions,
										 R.array.Radio97402_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				
				// Playlist is immediately available, set the list adapter
				updateListAdapter(listView);
			}
		}

        // Make it possible to control the audio volume
        // even if the stream is not started
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Lifecycle hooks are forwarded to LifecycleHelper here and in the other lifecycle
        // methods, with the content layout passed on creation.
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        ActivityHelper.init(this);
	
        // "window" is the value of Context.WINDOW_SERVICE, so this yields the WindowManager;
        // rotation stays -1 when there is no display.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null) {
        	rotation = display.getRotation();
        }
	} // onCreate
	
	/**
	 * 	Called when the user can first see the UI.
	 */
	@Override
	protected void onStart() {
		// Applies the theme, reads the player mode, binds to the audio service if needed,
		// registers the three receivers, then refreshes the playback controls.
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
		
		// Re-read on each start, so a mode changed elsewhere takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayMode(this);
	 
		// Binding once per start; the request flag blocks a second bind until onStop resets it.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			// The same player type value 3 is sent by the play button.
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null) {
			// Covers state, now-playing text, position, track change and error broadcasts from the
			// audio service; all are handled in AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

        if(playlistManagerReceiver == null) {
	        // The manager's loaded, not-loaded, saved, expanded and error broadcasts;
	        // PlaylistManagerReceiver acts on them.
	        IntentFilter filter = new IntentFilter("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.selrinex.Radio97402.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if(playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        
        // Restores the controls when the service is already bound and playing this playlist as the
        // screen becomes visible again.
        refreshPlaybackUi();
	}

	/**
	 * Called when activity is again brought to the front.  Handles expansion of the playlist, if pending.
	 */
	@Override
	protected void onRestart() {
		// Only expandable playlists react to the manager's status on restart.
		super.onRestart();
		
		if(this.playlistExpandable) {
			LifecycleHelper.onRestart();
			
			// EXPANDED leads to a new expansion and SAVED to a reload with the one-day limit of
			// 86,400,000 ms; any other status does nothing.
			PlaylistStatus status = Radio97402_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // 1 day in millisecs
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reset the list state, if any
		if(savedListState != null) {
			// Applied once, then dropped so a later resume does not jump back.
			this.getListView().onRestoreInstanceState(savedListState);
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
		
		// Stores the list scroll position plus the playlist's player state and current track in
		// the activity's preferences.
		this.savePlaylistPosition();
		
		// A change flagged by onRetainNonConfigurationInstance is treated as over once the
		// activity pauses.
		configChangePending = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audio = audioService;
	}
	
	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist, stops background work, unbinds and unregisters, and
		// releases views; onStart reverses each step.
		super.onStop();
		
		// Save the playlist if it can be expanded, and stop the cache sync task, if any
		if(playlistExpandable && !Radio97402_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding.
			savePlaylist();
		}
		// Cancelled with interruption allowed, since its results go to a list that is leaving the
		// screen.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from services
		if(serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Release UI
		if(currentTimeView != null) {
			// refreshPlaybackUi starts the updater again on the next start.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Nulling these views makes the next update look them up again.
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so no spinner request survives the stop.
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	/**
	 * Finalizes activity state by canceling any ongoing tasks and
	 * clearing up memory used by the activity.
	 */
	@Override
	protected void onDestroy() {
		// Cancels the info fetch, stops blinking and drops the service reference and album art.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService audio = audioService;
		
		// Cancelled so its callback does not touch the destroyed activity's dialogs.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		if(blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;
		
		// Drops the album art drawables so the view no longer holds them.
		if(albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	/**
	 * Set an indicator that about to reconfigure the main activity.
	 * 
	 * @return	The instance returned by the superclass
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being rebuilt for a configuration change.
		configChangePending = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Save the activity state for possible, later recreation.
	 * 
	 * @param outState		The Bundle in which instance state is saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in savedListState, so onResume of this same instance reapplies it.
		savedListState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		// Written only while a fetch is pending, so onCreate reads null and does not resume
		// waiting otherwise.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog is up; without the key onCreate
		// reads 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Null values are written as well, so onCreate restores exactly what was set.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// The flags that onCreate needs to rebuild the menu state and the playlist path.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Restore activity state saved during onSaveInstanceState.
	 * 
	 * @param savedInstanceState	The Bundle object (see onSaveInstanceState)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onResume applies this list state.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	//---------------------------------------------------------------------------
	// Playlist
	//---------------------------------------------------------------------------
	
	/**
	 * Expands the current playlist and requests a save after expansion.
	 */
	private void expandPlaylist() {
		// Hands a new playlist to the manager through its static setter and asks it to expand and
		// then save as Radio97402_playlist.json; the spinner stays until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.selrinex.Radio97402.PlaylistManager.action.EXPAND", 
				null, 
				this.getApplicationContext(), 
				Radio97402_PlaylistManager.class);
		
        // Only folder and modes are set here; the resource array ids go to the manager as extras.
        Playlist playlist = new Playlist.PlaylistBuilder(this)
        	.setFolder("Radio97402/radio_playlist_464585_378700_97402")
        	.setLoadMode(LoadMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(this.getClass().getName())
        	.build();

        if(playlist != null) {
			// Deliver the playlist to the playlist manager via a static property
		    Radio97402_PlaylistManager.setCurrentPlaylist(playlist);

        	// Resource ids for files, titles, descriptions and types, the target file name and the
        	// save-after-expanding request.
        	intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 					R.array.Radio97402_track_files);
        	intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 					R.array.Radio97402_track_titles);
        	intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 			R.array.Radio97402_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 				R.array.Radio97402_track_types);
    		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", 						"Radio97402_playlist.json");
    		intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 			true);
			// Spinner shows right after the request, or is deferred via startProgressWhenReady
			// when the menu is not built yet.
			startService(intent);
        	showRefreshProgress();
    	} else {
    		// On failure the user is told, and the list falls back to the current playlist.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		
			// Initialize the playlist view with the current playlist
			updateListAdapter(getListView());
    	}
	} // expandPlaylist
	
	/**
	 * Updates the list adapter with playlist data and scrolls the view to the correct
	 * position.  Also starts playback of the initial track at playlist index zero, if
	 * playlist has not previously been shown for the activity instance.
	 * 
	 * @param listView	The list view to update
	 */
	private void updateListAdapter(ListView listView) {
		// Sets or updates the adapter, restores the saved scroll position and may start the first
		// track.
		if(listView != null) {
			// The first call creates the adapter with the row layout; later calls swap in the new
			// playlist.
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97402));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Jump to last known position in the playlist
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			// Values come from savePlaylistPosition; with none saved the list goes to row 0 with
			// offset 0.
			if(savedValues != null) {
				int index = savedValues.getInt("listIndex", 0);
				int top = savedValues.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// On first launch, start playing the first track
			if(firstLaunch && playlist != null && audioService != null) {
				// Playback starts only if the service is stopped, or if it is paused on a
				// different playlist. In every case the flag is cleared once both the playlist and
				// the service are present.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 

				if(audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
    			// Cleared whenever both playlist and service are present, even if nothing was
    			// started.
    			firstLaunch = false;
    		}
			
		}
	} // updateListAdapter

	/**
	 * Synchronizes the current track and playback state of a newly delivered playlist
	 * with the playlist of the audio service, then hands it to the service.
	 * 
	 * @param newPlaylist	The newly delivered playlist
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service's playlist differs from the screen's but is the same playlist
				// as the new one, the service's current item is looked up in the new list: first
				// by the service playlist's index if it still points at that item, otherwise by
				// item, then by URI. Example: the service plays URI u and index 4 now holds
				// another item; indexOf finds u at 6, so the new current index becomes 6.
				if(!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist unrelated to the new one is kept: the method returns
					// without handing anything over.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
        	    	int currentIndex = servicePlaylist.getCurrentIndex();
        	    	// Index -1, or an index whose item no longer matches the service's current
        	    	// item, triggers the lookup.
        	    	if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            	    	AudioItem serviceItem = audioService.getCurrentItem();
        	    		if(serviceItem != null) {
        	    			currentIndex = newPlaylist.indexOf(serviceItem);
        	    			if(currentIndex == -1) {
        	    				currentIndex = newPlaylist.indexOfUri(serviceItem.getUri());
        	    			}
        	    		} else {
        	    			currentIndex = -1;
        	    		}
        	    	}
        	    	// A -1 or out-of-range result is not applied, so the new playlist keeps its
        	    	// own current index.
        	    	if(newPlaylist.isValidIndex(currentIndex)) {
        	    		newPlaylist.setCurrentIndex(currentIndex);
        	    	}
				}
				// The playback state is copied whenever the service had a playlist, including when
				// it already equals the screen's.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * 	Plays a selected track.
	 * 
	 *  @param index Index of the selected track.
	 */
	private void playTrack(int index) {
		// Sets the index, hands the playlist to the service, then starts the track through an
		// intent with the index.
		if(playlist != null) {
			// Set playlist index
			playlist.setCurrentIndex(index);
		}
		
		// Requires the list adapter to be set, because the item is read through it.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			// Disable auto play
			audioService.setAutoPlay(false);
			
			// Start playing the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(intent);
		
			// Cleared so the title view is looked up again and refreshPlaybackUi writes the
			// now-playing text into it.
			titleView = null;

			// Start/re-connect with the audio playback service
			if(!serviceBound) {
				// Binding with the play intent lets onServiceConnected restore the UI once the
				// connection exists.
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already bound: the UI is refreshed directly.
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Event that is triggered when a user selects a track from the list.  Plays the selected track.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative results are ignored.
		int realPosition = trackOffset + position;
		if(realPosition >= 0) {
			this.playTrack(realPosition);
		}
		
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * Applies the mode to the service and the screen playlist, then stores its enum name under
	 * REPEAT_MODE in the com.selrinex.AudioActivity preferences, which getRepeatMode reads back. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a read right after sees the new mode.
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The service is reached through its own playlist object, so a null service playlist leaves
	 * only the screen's playlist and the preference changed.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if(playlist != null) {
			playlist.setShuffleMode(mode);
		}
		// Null when unbound or when the service holds no playlist.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}

		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * A saved preference wins; no saved name and an unknown one both fall back to the screen
	 * playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		String modeName = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		if(modeName != null) {
			try {
				mode = ShuffleMode.valueOf(modeName);
			} catch(IllegalArgumentException e) {
				mode = null;
			}
		}
		
		// Fallback order matters: before a playlist exists, the service's mode is used.
		if(mode == null) {
	    	if(playlist != null) {
	    		mode = playlist.getShuffleMode();
	    	} else if(audioService != null) {
	    		mode = audioService.getShuffleMode();
	    	} else {
	    		mode = ShuffleMode.SEQUENTIAL;
	    	}
		}
		
		return mode;
	}
	
	// The repeat mode that setRepeatMode saved, OFF when none is.
	private RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException when the stored name matches no constant; the
		// repeat box handler catches that and uses OFF.
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the list top. Example: row 12
	 * scrolled up by 30 px gives listIndex 12 and top -30, which setSelectionFromTop(12, -30)
	 * reproduces.
	 */
	private void savePlaylistPosition() {
    	// Save last known position in the playlist
    	int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // With no child rows, as for an empty list, the offset is 0.
        int top = firstView == null ? 0 : (firstView.getTop());
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if(savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if(editor != null) {
            	editor.putInt("listIndex", listIndex);
            	editor.putInt("listTop", top);
            	// Player state and current index are stored only when a playlist exists.
            	if(playlist != null) {
                	editor.putString("playerState", playlist.getPlayerState().name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
            	}
            	editor.commit();
        	}
		}
	}
	
	//---------------------------------------------------------------------------
	// Menus
	//---------------------------------------------------------------------------
	
	/**
	 * Creates the main menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the list menu, then the default menu, removing share and refresh items that do
		// not apply.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// With sharing enabled, the provider keeps its own history file and gets the current share
		// intent.
		if(shareProviderEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null) {
	            ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
	            if(actionProvider != null) {
	                actionProvider.setShareHistoryFileName("share_history.xml");  
	                actionProvider.setShareIntent(createShareIntent());
	            }
	        }
		} else {
			// Sharing disabled: the item is removed so it cannot be selected.
			menu.removeItem(R.id.share);
		}
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item exists only when needRefreshAction is set; a spinner requested before
        // the menu existed is shown now.
        if(needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				this.showRefreshProgress();
			}
        } else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled covers items this activity fully consumes.
		boolean handled = false;

        switch (item.getItemId()) {
			// Stop goes through an intent with the service's stop action.
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Position saved first so updateListAdapter can restore it when the expanded
				// playlist arrives.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				this.startActivity(createShareIntent());
				handled = true;
		        break;
			case R.id.shuffle_mode_on:
				// Shuffle choices leave handled false, so the item is also offered to ThemeHelper
				// and then the superclass.
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Always shows the no-current-track message and reports the item handled.
			case R.id.goto_current_track:
				if(playlist != null) {
					AudioService audio = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
		}
        
        // Only unhandled items reach ThemeHelper, and only items neither of them handles reach the
        // superclass.
        boolean selectionHandled = false;
        if(!handled) {
        	selectionHandled = ThemeHelper.handleOptionsItem(this, item);
        }

		return handled || selectionHandled || super.onOptionsItemSelected(item);
	}	

	/**
	 * True only when service and playlist both exist and isSamePlaylist matches the service's
	 * playlist; playback UI updates and broadcast handling depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
	}
	
	//---------------------------------------------------------------------------
	// Context menu
	//---------------------------------------------------------------------------

	/**
	 * Creates the context menu for playlist entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // Entries carry the list position as item id and the action as group id, which
	    // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // The cast holds because the menu is registered for the list view, whose menu info is an
	    // AdapterContextMenuInfo.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    int realIndex = trackOffset + info.position;
	    // No playlist or an invalid index leaves only the superclass entries.
	    if(playlist != null && playlist.isValidIndex(realIndex)) {
	    	AudioItem item = playlist.getItem(realIndex);
	    	if(item != null) {
	    		menu.setHeaderTitle(item.getTitle());

	    		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	if(ringtoneAllowed) {
	    		// The ringtone entry also needs a phone radio.
	    		if(hasTelephony()) {
	    			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    		}
			}
	    	if(notificationSoundAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
	    }
	} // onCreateContextMenu
	
	/**
	 * Performs the selected context menu action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id holds the list position set in onCreateContextMenu; the group id picks the
		// action.
		int position = item.getItemId();
		boolean handled = false;
		if(position != -1) {
			// Context menu item has a position
			int realIndex = trackOffset + position;
			Intent intent = null;
			// Each case rechecks its own flag or preconditions, since the menu may be stale by the
			// time it is used.
			switch(item.getGroupId()) {
				case 1: // Set ringtone
					if(ringtoneAllowed) {
						setAsRingtone(realIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // Set notification sound
					if(notificationSoundAllowed) {
						setAsRingtone(realIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // Set alarm sound
					if(alarmSoundAllowed) {
						setAsRingtone(realIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // Share track
					if(shareAllowed) {
						AudioItem entry = null;
						if(playlist != null) {
							entry = playlist.getItem(realIndex);
							if(entry != null) {
			        			// Builds the text for the chosen entry; an empty result is
			        			// replaced by the app-name text.
			        			String text = buildShareText(entry);
			        			if(text.length() == 0) {
			        				text = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
			        			}
		        	        	// share the current selection
		        	    	    intent = new Intent(Intent.ACTION_SEND);
		        	    	    intent.setType("text/plain");
		        	    	    intent.putExtra(Intent.EXTRA_TEXT, text);
		        	    	}  else {
				        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        	}
						} else {
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        	}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // Track info
					if(playlist != null) {
						AudioItem entry = playlist.getItem(realIndex);
		        		if(entry != null) {
		        			entry.getType().isLiveStream();
	        				// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
	        				// this item.
	        				pendingTrackItem = entry;
				    		showDialog(3);
		        		}
					}
					break;
				case 11:
					// Download with auto-play
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(realIndex);
						// Live streams and non-cacheable items are skipped; with the cache service
						// bound the download is requested directly, otherwise through a DOWNLOAD
						// intent carrying the AUTOPLAY extra.
						if(audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadItem(audioItem.getUri(), false, true);
							} else {
								// Send the item to the cache service for downloading with auto-play enabled
								intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					// Download without auto-play
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(realIndex);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadItem(audioItem.getUri(), false, false);
							} else {
								// Send the item to the cache service for downloading with auto-play disabled
								intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if(playlist != null && cacheService != null) {
						// Cancelling needs the bound cache service; there is no intent fallback.
						AudioItem audioItem = playlist.getItem(realIndex);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(realIndex);
					break;
				case 15:
					// Start playing from the position
					playTrack(realIndex);
					break;
				case 16:
					// Pause playing from the position
					if(audioService != null && playlist != null) {
						// Pause only when this playlist is the service's and the entry is its
						// current track; the stop case below checks the same.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && 
								playlist.isCurrentIndex(realIndex)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					// Stop playing from the position
					if(audioService != null && playlist != null) {
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && 
								playlist.isCurrentIndex(realIndex)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Queue the item in the cache, first cancelling pending playback if it is the current track
					if(audioService != null && playlist != null) {
						// Records whether a cache record was reset, so the list is redrawn only
						// then.
						boolean changed;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && 
								playlist.isCurrentIndex(realIndex)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							// For the current track the playback position is reset before its
							// cached byte count is set to 0.
							audioService.resetPosition();
							if(cacheService != null) {
								cacheService.setBytes(playlist.getUri(realIndex), 0);
							}
							changed = true;
						} else if(cacheService != null) {
							cacheService.setBytes(playlist.getUri(realIndex), 0);
							changed = true;
						} else {
							changed = false;
						}
						if(changed) {
							// Redraw lets the row show its reset cache state.
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete from cache
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(realIndex);
						if(audioItem != null) {
							// Direct call when bound, otherwise a DELETE intent with the URI.
							if(cacheService != null) {
								cacheService.deleteItem(audioItem.getUri());
							} else {
								// Send the item to the cache service for deletion
								intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly and skip the handled
					// flag.
					return super.onContextItemSelected(item);
			} // Switch
			handled = true;
		} else {
    		handled = super.onContextItemSelected(item);
		}
    
    	return handled;
	} // onContextItemSelected

	//---------------------------------------------------------------------------
	// Dialogs
	//---------------------------------------------------------------------------
	
	/**
	 * 	Creates the application's dialog boxes.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		
		// Ids: 0 comes from DialogFactory, 2 is the track info dialog, 3 the progress dialog for a
		// fetch; others go to the superclass.
		Dialog dialog;
		
		switch(id) {
	    	case 0:
	        	dialog = DialogFactory.create(this);
	    		break;
	    	case 2:
	    		// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
	    		// fields and scroll view.
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						/**
						 * Clicking 'OK' clears the tracking information flag.
						 * 
						 * @param dialog	The dialog instance (not used)
						 * @param whichButton	The button clicked (not used)
						 */
	            		public void onClick(DialogInterface dialog, int whichButton) {
	            			showingTrackInfo = false;
	            	}})
		    	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						/**
						 * Cancelling the dialog clears the tracking information flag.
						 * 
						 * @param dialog	The dialog instance (not used)
						 */
		    	    	public void onCancel(DialogInterface dialog) {
		    	    		showingTrackInfo = false;
		    		}}).create();
	    		break;
	    	case 3:
	    		// Indeterminate because the fetch reports no progress.
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * Cancelling the dialog stops the ongoing track info retrieval task.
					 * 
					 * @param dialogInterface	The dialog instance (not used)
					 */
	    	    	public void onCancel(DialogInterface dialogInterface) {
	                	// Cancelling stops the task, forgets the pending item and removes the
	                	// dialog, so nothing is resumed after recreation.
	                	if(trackInfoTask != null) {
	                		trackInfoTask.cancel(true);
	                		trackInfoTask = null;
	                		pendingTrackItem = null;
							removeDialog(3);
	                	}
	                }});
	    		break;
	    	default:
				dialog = super.onCreateDialog(id);
		} // switch
		
		return dialog;
    }
	
	/**
	 * 	Sets the content of the application's dialog boxes.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	// Dialog 2 is filled from the stored strings; dialog 3 starts the fetch for
    	// pendingTrackItem.
    	if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
		    	TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if(title != null) {
					// An empty title shows the no-title string instead.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
				    	title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
		    	}
		    	
		    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	// Each optional section (artist, album, year, shoutcast, description) shows
		    	// heading, divider and text only when its string is non-empty; otherwise all three
		    	// are GONE, leaving no blank space.
		    	if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    		if(artistHeading != null) {
			    			artistHeading.setVisibility(View.VISIBLE);
			    		}
			    		if(artistLine != null) {
			    			artistLine.setVisibility(View.VISIBLE);
			    		}
				    	if(artist != null) {
				    		artist.setText(trackInfoArtist);
				    		artist.setVisibility(View.VISIBLE);
				    	}
		    	} else {
		    		if(artistHeading != null) {
		    			artistHeading.setVisibility(View.GONE);
		    		}
		    		if(artistLine != null) {
		    			artistLine.setVisibility(View.GONE);
		    		}
			    	if(artist != null) {
			    		artist.setVisibility(View.GONE);
			    	}
		    	}
		    	
		    	
		    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if(albumHeading != null) {
		    			albumHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(albumLine != null) {
		    			albumLine.setVisibility(View.VISIBLE);
		    		}
			    	if(album != null) {
			    		album.setText(trackInfoAlbum);
			    		album.setVisibility(View.VISIBLE);
			    	}
		    	} else {
		    		if(albumHeading != null) {
		    			albumHeading.setVisibility(View.GONE);
		    		}
		    		if(albumLine != null) {
		    			albumLine.setVisibility(View.GONE);
		    		}
			    	if(album != null) {
			    		album.setVisibility(View.GONE);
			    	}
		    	}

		    	
		    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if(trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if(yearHeading != null) {
		    			yearHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(yearLine != null) {
		    			yearLine.setVisibility(View.VISIBLE);
		    		}
			    	if(year != null) {
			    		year.setText(trackInfoYear);
			    		year.setVisibility(View.VISIBLE);
			    	}
		    	} else {
		    		if(yearHeading != null) {
		    			yearHeading.setVisibility(View.GONE);
		    		}
		    		if(yearLine != null) {
		    			yearLine.setVisibility(View.GONE);
		    		}
			    	if(year != null) {
			    		year.setVisibility(View.GONE);
			    	}
		    	}

		    	
		    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	
		    	if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if(shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.VISIBLE);
		    		}
			    	if(shoutcast != null) {
			    		shoutcast.setText(trackInfoShoutcast);
			    		shoutcast.setVisibility(View.VISIBLE);
			    	}
		    	} else {
		    		if(shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.GONE);
		    		}
		    		if(shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.GONE);
		    		}
			    	if(shoutcast != null) {
			    		shoutcast.setVisibility(View.GONE);
			    	}
		    	}
		    	
		    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	
		    	if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if(descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		}
		    		if(descriptionLine != null) {
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		}
			    	if(description != null) {
			    		description.setText(trackInfoDescription);
			    		description.setVisibility(View.VISIBLE);

			    		// The scroll is posted so it runs after layout; ScrollView clamps scrollTo
			    		// to its content height, which is not known before then.
			    		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		if(scrollView != null) {
						    scrollView.post(new Runnable() {
						        public void run() {
						        	// Restore the saved scroll position
						        	scrollView.scrollTo(0, trackInfoScrollY);
								}});
			    		}
			    	}
		    	} else {
		    		if(descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.GONE);
		    		}
		    		if(descriptionLine != null) {
		    			descriptionLine.setVisibility(View.GONE);
		    		}
			    	if(description != null) {
			    		description.setVisibility(View.GONE);
			    	}
		    	} // else
	    	} // if
    	} else if(id == 3) {
    		// Final local for the callbacks, which run after pendingTrackItem may have changed.
    		final AudioItem item = pendingTrackItem;
    		if(item != null) {
    			// Live streams use MetadataTask for server info; other items use AssetInfoTask for
    			// bundled assets or RemoteTrackInfoTask for anything else.
    			if(item.getType().isLiveStream()) {
    				pendingTrackItem = item;
		    		MetadataTask task = new MetadataTask(new MetadataTask.MetadataListener() {

						@Override
						public void onMetadata(ShoutcastInfo info) {
							removeDialog(3);
		                	pendingTrackItem = null;
							// Info that is the same object as ShoutcastInfo.empty() is treated
							// like null.
							if(info != null && info != ShoutcastInfo.empty()) {
								String newline = System.getProperty("line.separator");
								// Example: item title T and song title S give T, a blank line,
								// then S.
								if(info.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() +
											newline + newline +
											info.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								
								// Online when getStatus is non-zero, offline otherwise, followed
								// by current and unique listeners, peak, maximum and bitrate, one
								// per line.
								trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
										getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline +
										getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline +
										getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline +
										getString(R.string.metadata_bitrate, info.getBitrate());
							} else {
								trackInfoTitle = item.getTitle();
		        	    		
		        	    		trackInfoShoutcast = "";
							}
		        	    		// Streams have no artist, album or year, so these are cleared in
		        	    		// both branches.
		        	    		trackInfoArtist = "";
		        	    		trackInfoAlbum = "";
		        	    		trackInfoYear = "";
		        	    		trackInfoDescription = item.getDescription();
		        	    
								// Scroll reset, dialog marked shown and task dropped before dialog
								// 2 is shown.
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
				    	    	showDialog(2);
						} // onMetadata
		    		});
		    		// Stored so the progress dialog's cancel listener or onDestroy can cancel it.
		    		trackInfoTask = task;
		    		task.execute(item.getUri());
    			} else {
    				pendingTrackItem = item;
    				TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
		                	pendingTrackItem = null;
		        	    	trackInfoTitle = item.getTitle();
		        	    	// A null result leaves only title and description.
		        	    	if(trackInfo != null) {
		        	    		trackInfoArtist = trackInfo.getArtist();
		        	    		trackInfoAlbum = trackInfo.getAlbum();
		        	    		trackInfoYear = trackInfo.getYear();
		        	    	} else {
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
						} // onTrackInfo
    				};
    				
        			// Assets are opened from the APK's asset folder; other items are fetched by
        			// URI.
        			if(item.isAsset()) {
        				AssetInfoTask assetTask = new AssetInfoTask(listener);
        				trackInfoTask = assetTask;
        				try {
	        				String assetName = item.getUri();
        					// Folder comes from the playlist, or the default folder without one; a
        					// null or empty folder leaves the bare URI as asset name. Example:
        					// folder F and URI a.mp3 open F/a.mp3.
        					String folder = playlist != null ? playlist.getFolder() : "Radio97402/radio_playlist_464585_378700_97402";
        					if(folder != null && !"".equals(folder)) {
        						assetName = folder + "/" + assetName;
        					}
							// openFd throws IOException when the asset cannot be opened.
							assetTask.execute(this.getAssets().openFd(assetName));
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								// Posted so it runs after onPrepareDialog has returned; it shows
								// dialog 2 with the basic item info instead of tag data.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
					                	pendingTrackItem = null;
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
									}});
							}
						}
        			} else {
            			// The remote task receives the item URI.
            			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            			trackInfoTask = remoteTask;
            			remoteTask.execute(item.getUri());
        			}
    			}
    		} else if(handler != null) {
    			// Without a pending item the progress dialog is removed and an error toast shown,
    			// posted to run after preparation.
    			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
	        	    	Toast.makeText(Radio97402.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}});
    		}
    	} // if
	} // onPrepareDialog
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//---------------------------------------------------------------------------
	// Ringtone
	//---------------------------------------------------------------------------
	private boolean hasTelephony() {
		// Telephony is assumed unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
		boolean hasIt = true; 
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasIt = false; 
		} 
		return hasIt;
	}
	
	/**
	 * Requests the selected audio item be set as a ringtone.
	 * 
	 * @param index	The index of the item in the playlist
	 */
	private void setAsRingtone(int index, int ringtoneType) {
        // An external storage device is required to set the ringtone,
		final String storageState = Environment.getExternalStorageState();
	   	// Only MEDIA_MOUNTED counts; read-only or absent storage goes to the error toast.
	   	boolean externalStoragePresent = Environment.MEDIA_MOUNTED.equals(storageState);
		if(externalStoragePresent) {
			if(playlist != null) {
		    	AudioItem audioItem = null;
		    	if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
		    	if(audioItem != null) {
		    		// Live streams cannot be used as sounds; the toast names the requested sound
		    		// type.
		    		if(audioItem.getType().isLiveStream()) {
		    			Toast.makeText(this, 
		    					this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),  
		    					Toast.LENGTH_LONG).show();
		    		} else {
	    				// Make sure a telephony feature is available first,
	    				// to avoid misleading the user
			   			if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
			   				// Request asynchronous set of the ringtone via Intent
							Intent intent = new Intent(this, SetRingtoneService.class);
			    			// The item, its playlist folder and the RingtoneManager type go to
			    			// SetRingtoneService, which answers with a RINGTONE_SET or ERROR
			    			// broadcast.
			    			intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
			    			intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    			intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    			startService(intent);
			   			} else {
			   				// Message to indicate ringtone is not available
			   				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			   			}
		    		}
		    	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
			} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
		} else {
    		Toast.makeText(this, 
    				this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
    				Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Returns a description string for a sound type.
	 * 
	 * @param type		The ringtone type as defined by RingtoneManager (RingtoneManager#TYPE_NOTIFICATION, 
	 * 					#TYPE_RINGTONE,# TYPE_ALARM)
	 * 
	 * @return String		The description
	 */
	private String getRingtoneTypeName(int type) {
		// Any type besides the three throws IllegalArgumentException; every caller here passes one
		// of the three.
		String name = "";
		switch(type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	//---------------------------------------------------------------------------
	// Share and share history
	//---------------------------------------------------------------------------
	/**
	 * Creates the Intent to be used for sharing the current track.
	 * 
	 * @return An Intent for sharing the track/theme
	 */
	private Intent createShareIntent() {
		// Prepare a share intent
		String text = "";
    	// While the service is active, text comes from its now-playing text unless empty or the
    	// no-track string, plus the current item's URI when shareable; otherwise the screen
    	// playlist's current item, when its index is not -1, goes through buildShareText.
    	if(audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if(trackTitle != null && trackTitle.length() > 0 && 
					!trackTitle.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null) {
			    if(item.hasShareableUri()) {
			    	if(text.length() > 0) {
			    		text += " ";
			    	}
			    	text += item.getUri();
			    }
			}
    	} else if(playlist != null) {
    		int index = playlist.getCurrentIndex();
    		if(index != -1) {
    			AudioItem item = playlist.getCurrentItem();
    			text = buildShareText(item);
    		}
    	}
        // Nothing usable found: the app name fills the listening-to text.
        if(text.length() == 0) {
			text = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
		}
        
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, text);
    	return intent;
	}
	
	/**
	 * Builds the share text from the title and extended info (artist name, album name
	 * and year) of the specified item.
	 * 
	 * @param item	The AudioItem to use
	 * 
	 * @return String containing the extended info for the track
	 */
	private String buildShareText(AudioItem item) {
		// Example: title T, artist A, no album, year Y gives "T (A, Y)", then a space and the URI
		// when shareable, all wrapped in the listening_to string. Without a title the URI alone is
		// used and hasUrl stays false, so the URI is not appended twice.
		String trackTitle = "", album, artist, year;
		boolean hasArtist, hasAlbum, hasYear, hasUrl, has;
		
		if(item != null) {
			trackTitle = item.getTitle();
			// Stays false for a null item or a missing title.
			hasUrl = false;
			if(trackTitle != null && trackTitle.length() > 0) {
				artist = item.getArtist();
				album = item.getAlbum();
				year = item.getYear();
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				has = hasArtist || hasAlbum || hasYear ;
				if(has) {
					trackTitle += " (";
					if(hasArtist) {
						trackTitle += artist;
						if(hasAlbum) {
							trackTitle += ", " + album; 
			            	if(hasYear) {
			            		trackTitle += ", " + year; 
			            	}    					
						} else if(hasYear) {
			            	trackTitle += ", " + year; 
			            }
			        } else if(hasAlbum) {
			        	trackTitle += album;
			        	if(hasYear) {
		            		trackTitle += ", " + year; 
			            }
			        } else if(hasYear) {
			        	trackTitle += year;
			        }
					trackTitle += ")";
				}
				hasUrl = item.hasShareableUri();
			} else {
				// no title; use the URL
				trackTitle = item.getUri();
				// A null URI becomes an empty string, so the formatted text does not read "null".
				if(trackTitle == null || trackTitle.length() == 0) {
					trackTitle = "";
				}
			}
	        if(hasUrl) {
	        	if(trackTitle.length() > 0) {
	        		trackTitle += " ";
	        	}
	        	trackTitle += item.getUri();
	        }
		}
		// A null item gives the listening-to text with an empty title.
		return this.getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Handles button clicks.
	 * 
	 * @param view The view element that was clicked.
	 */
	@Override
	public void onClick(View view) {
		// Dispatches by view id; play, pause and stop go to the service by intent, while prev and
		// next depend on whether this playlist is playing.
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The screen playlist's current index, or 0 without a playlist.
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service plays this playlist it moves; otherwise only the screen
				// playlist's current index changes and the list is redrawn, with no playback.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.previous();
						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    			if(adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);

						BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    			if(adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle_box) {
				// SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each
				// with its toast.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat_box) {
				// Cycle repeat mode (Off -> One Track -> All Tracks -> Off -> ...etc.)
				RepeatMode repeatMode;
				// An unreadable stored name falls back to OFF, so the next mode becomes ONE_TRACK.
				try {
					repeatMode = getRepeatMode();
				} catch(IllegalArgumentException e) {
					repeatMode = RepeatMode.OFF;
				}
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	} // onClick
	
	/**
	 * Without the menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu; the flag also survives recreation through the saved state.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even without an item, so no deferred spinner appears later.
	 */
	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Does nothing unless the service is bound and plays this playlist; an inactive service shows
	 * 0:00.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			// Audio service may be playing, restore UI
			if(audioService.isActive()) {
				if(titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int playbackMsecs = audioService.getPosition();
				// A position of -1 shows 0:00.
				if(playbackMsecs != -1) {
					setTimeText(TimeFormatter.format(playbackMsecs));
	    		} else {
	    			setTimeText("0:00");
	    		}
				// While playing, progressUpdater keeps the time current.
				if(audioService.isPlaying()) {
					if(this.currentTimeView != null) {
						// While playing, progressUpdater takes over and refreshes the time every
						// 1000 ms, replacing one already pending.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
    		} else {
    			setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to load Radio97402_playlist.json under the given age limit; the answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.selrinex.Radio97402.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Radio97402_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97402_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * The playlist is placed in the manager's static field before the service starts, so it is
	 * there when the SAVE intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97402.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Radio97402_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97402_playlist.json");
    	Radio97402_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * 	Updates the image button states based on the playback state.
	 * 
	 *  @param isPlaying 	True if the audio service is playing, false otherwise.
	 */
	private void updatePlayControls(boolean isPlaying) {
		// Playback of another playlist counts as not playing, so the play button shows.
		isPlaying = isPlaying && isPlayingThisPlaylist() ? true : false;
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queuing another
	 * toast.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Looks the time view up lazily; a missing view makes this a no-op.
	 */
	private void setTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Each run reads the position and reschedules itself 1000 ms later only while the service
	 * still plays, so it ends by itself after pause or stop. With a seek bar it also moves the bar
	 * and posts on it; otherwise it posts on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int playbackMsecs = audioService.getPosition();
					if(playbackMsecs != -1) {
			    		seekBar.setProgress(playbackMsecs);
						setTimeText(TimeFormatter.format(playbackMsecs));
		    		} else {
		    			// ProgressBar clamps a -1 progress to 0.
		    			seekBar.setProgress(playbackMsecs);
		    			setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}						
				} else {
					int playbackMsecs = audioService.getPosition();
					if(playbackMsecs != -1) {
						setTimeText(TimeFormatter.format(playbackMsecs));
		    		} else {
		    			setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	}; // progressUpdater
	
	/**
	 * statusText is updated even without a title view, so it is saved and restored in the instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}
	
	//---------------------------------------------------------------------------
	// Broadcast receivers
	//---------------------------------------------------------------------------
	public class AudioServiceReceiver 
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this screen's playlist.
			if(isPlayingThisPlaylist()) {
				if("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
		    		// valueOf below requires the extra to name a PlaybackState constant.
		    		String state =  intent.getStringExtra("com.selrinex.extra.STATE");
		    		intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
		    	    switch(PlaybackState.valueOf(state)) {
		    	    	// Preparing starts blinking and resets the time to 0:00.
		    	    	case Preparing:
		    	    		if(audioService != null) {
		    	    			setTrackTitle(audioService.getNowPlayingText());
		    	    		}
		    	    		
		    	    		updatePlayControls(true);
		    	    		
		    	    		if(blinkTimer != null && currentTimeView != null) {
		    	    			blinkTimer.start();
		    	    			currentTimeView.setVisibility(View.VISIBLE);
		    	    		}
		    	    		if(seekBar != null) {
		    	    			seekBar.setProgress(0);
		    	    		}
	    	    			setTimeText("0:00");
		    	    		break;
		    	    	// Stopped clears the slider and time, shows the play button and blinks the
		    	    	// time.
		    	    	case Stopped:
		    	    		// Clear the seek slider
		    	    		if(seekBar == null) {
		    	    			seekBar = (SeekBar)findViewById(R.id.seekbar);
		    	    		}
		    	    		if(seekBar != null) {
		    		    		seekBar.setProgress(0);
		    	    		}

		    	    		setTimeText("0:00");
		    	    		
		    	    		// Change button state
		    	    		updatePlayControls(false);

		    				if(blinkTimer != null && currentTimeView != null) {
		    					// Time should be blinking
		    					blinkTimer.start();
		    					
		    					// Current time should be visible
		    					currentTimeView.setVisibility(View.VISIBLE);
		    				}

		    				// Clear the title unless it shows the no-track text
		    				if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    					setTrackTitle("");
		    				}		    	    		
		    	    		break;
		    	    	// Playing restores time and title through refreshPlaybackUi, which also
		    	    	// starts progressUpdater.
		    	    	case Playing:
		    	    		refreshPlaybackUi();
		    	    		updatePlayControls(true);
		    	    		
		    	    		if(blinkTimer != null && currentTimeView != null) {
		    	    			blinkTimer.start();
		    	    			currentTimeView.setVisibility(View.VISIBLE);
		    	    		}
		    	    		break;
		    	    	// Pause stops the blink, leaving the time display in whatever visibility
		    	    	// the last tick set.
		    	    	case Paused:
		    	    		updatePlayControls(false);
		    				if(blinkTimer != null) {
		    					blinkTimer.stop();
		    				}
		    	    		break;
		    	    	default:
		    	    		break;
		    	    }
		    		
		    		// Redrawn after every state change so rows can show the new state.
		    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    			if(adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
				} else if("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						// Same units as getPosition, with 0 when the extra is missing.
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
			    		seekBar.setProgress(position);
			    		setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty or missing text shows the no-track string; non-empty text is blanked
					// while the service is stopped and the status is not the no-track string.
					String title = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					if(title != null && title.length() != 0) {
						if(audioService != null && 
								audioService.getState() == PlaybackState.Stopped && 
								statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							// When stopping playback clear text
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);
				} else if("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					// No action needed
				} else if("com.selrinex.broadcast.ERROR".equals(action)) {
					// Errors replace the title text.
					String msg = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if(msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver 
		extends BroadcastReceiver {
		Radio97402 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive
	}
	
	public class SetRingtoneReceiver 
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();

			if("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver 
		extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			
			// Decides before the playlist is replaced, since the comparison must use the old
			// screen playlist.
			if("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Point the service to the new playlist if it has none or plays the current one
				boolean pointServiceToPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded playlist over through its static field.
				Playlist loadedPlaylist = Radio97402_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					// Saved repeat and shuffle modes override whatever the loaded playlist
					// carried.
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					// Runs before the adapter update, so the current track and state are carried
					// over before rows are shown.
					updateServicePlaylist(playlist);
					updateListAdapter(getListView());
					// Writes the playlist back through the manager right after loading.
					savePlaylist();
					if(pointServiceToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					refreshPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist()) {
						// Audio service is active, restore UI
						if(audioService.getState() == PlaybackState.Paused) {
							// Restore Blink state for a track that is paused
							if(blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist triggers a fresh expansion, which shows the spinner.
				expandPlaylist();
			} else if("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Point the service to the new playlist if it has none or plays the current one
				boolean pointServiceToPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio97402_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					updateServicePlaylist(playlist);
					updateListAdapter(getListView());
					if(pointServiceToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// The spinner stops whether or not a playlist was delivered.
				hideRefreshProgress();
			} else if("com.selrinex.Radio97402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.selrinex.Radio97402.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if(errorStatus != null) { 
					// valueOf requires the status extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch(status) {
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
	 * Asynchronous cache sync task.  Brings the cache records of the playlist tracks
	 * in line with the cached files and the playback state.
	 */
	final class CacheSyncTask 
		extends AsyncTask<Object, Object, Boolean> {
		Radio97402 activity;

		/**
		 * For each item with a cache record, a complete record loses its saved flag when caching
		 * is off or its file is missing. With auto download on, QUEUED cacheable non-live items
		 * are downloaded; otherwise a PLAYING or STREAMING record of anything but the service's
		 * current item is set STOPPED. The current item then gets STREAMING, PLAYING or PAUSED
		 * from the service. Without a service only the completeness check runs.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownload();
				if(activity.audioService != null) {
					boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, items are compared with AudioItem.empty()
					// instead of the service's item.
					AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrent, isActive, isDownloadable;

					AudioItem item;
					String url;
					CacheItem.CacheState state;
					File cacheFile;
					CacheItem cacheItem;
					int count = activity.playlist.size();
					// isCancelled is checked on each pass, so cancel(true) from onStop ends the
					// walk between items.
					for(int i = 0; i < count && !isCancelled(); i++) {
		    			item = activity.playlist.getItem(i);
		    			if(item != null) {
			        		url = item.getUri();
			        		// Same currently playing URL and item?
			        		isCurrent = item.isSameAs(currentItem);

			        		// Check the manager's cache record for a URL, if present handle the cases where
			        		// file does not exist as a complete file
			        		if(activity.cacheService.hasItem(url)) {
				    			cacheItem = activity.cacheService.getItem(url);
				    			if(cacheItem.isComplete()) {
				    				if(keepCache) {
					        			// A null or empty URL yields no file and counts as
					        			// missing.
					        			cacheFile = activity.cacheService != null &&
					            				url != null && url.length() > 0 ? 
					            				new File(activity.cacheService.getFilePath(url)) : null;
										if(cacheFile == null || !cacheFile.exists()) {
					        				activity.cacheService.setSaved(url, false);
					        				changed = true;
					        			} 
				    				} else {
				    					// Uncheck complete
				    					activity.cacheService.setSaved(url, false);
				    					changed = true;
				    				}
				    			}
				        		state = cacheItem.getState();
				        		if(downloadQueued && state == CacheItem.CacheState.QUEUED) {
				        			isDownloadable = item.isCacheable() && !item.getType().isLiveStream();
				        			if(isDownloadable) {
				    	        		activity.cacheService.downloadItem(item.getUri(), false, false);
				        			}
						        } else {
									isActive = state == CacheItem.CacheState.PLAYING || 
				    					 	   state == CacheItem.CacheState.STREAMING;
					        		if(isActive && (!isPlaylistCurrent || !isCurrent)) {
			        					// Orphaned state, unmark current
					        			activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
			        					changed = true;
			        				}
				        		}
				        	}
		    				// Applied to the current item whether or not it had a cache record.
		    				if(isPlaylistCurrent && isCurrent) {
		    					if(activity.audioService.isPlaying()) {
		    						if(activity.audioService.isStreaming()) {
		    							// It is a streaming item
		    		        			activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
		    							changed = true;
		    						} else {
		    							// It is a playing item
		    		        			activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
		    							changed = true;
		    						}
		    					} else if(activity.audioService.isPaused()) {
				        			activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
	    							changed = true;
		    					}
		    				}
		    			}
	        		}
				} else {
			        String url;
			        AudioItem item;
			        CacheItem cacheItem;
			        int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
		    			item = activity.playlist.getItem(i);
		    			if(item != null) {
			        		url = item.getUri();
			        		
			        		// Check the manager's cache record for a URL, if present handle the cases where
			        		// file does not exist as a complete file
			        		if(activity.cacheService.hasItem(url)) {
			        			cacheItem = activity.cacheService.getItem(url);
			        			if(cacheItem.isComplete()) {
				    				if(keepCache) {
					        			File cacheFile = activity.cacheService != null &&
					            				url != null && url.length() > 0 ? 
					            				new File(activity.cacheService.getFilePath(url)) : null;
										if(cacheFile == null || !cacheFile.exists()) {
					        				activity.cacheService.setSaved(url, false);
					        				changed = true;
					        			} 
				    				} else {
				    					// Uncheck complete
				    					activity.cacheService.setSaved(url, false);
				    					changed = true;
				    				}
			        			}
				        	} // if
		    			} // if
	        		} // for
				} // else
			} else if(activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or one with no changes leaves the list alone.
			if(!isCancelled() && result.booleanValue()) {
    			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    			if(adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	} // CacheSyncTask
}
