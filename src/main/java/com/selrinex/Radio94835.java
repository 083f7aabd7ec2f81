/*
 * Shows the station's playlist as a list and drives playback through a bound AudioService, which
 * it controls by sending it intents and follows through its broadcasts. The list comes from one of
 * two places. Fixed playlists are built directly from resource arrays. Expandable ones are
 * requested from Radio94835_PlaylistManager with LOAD, EXPAND and SAVE intents, and its result
 * broadcasts swap in the new list. Between onStart and onStop the activity binds the service and
 * registers its receivers. On connect it reconciles its playlist with the service's, and every UI
 * update is gated on the service playing this same playlist. Track info is fetched while progress
 * dialog 3 shows, then displayed in dialog 2, with the fetched fields kept across recreation.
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
import com.selrinex.CacheItem.CacheState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio tracks, and allows the user to play one by touching an item in the list. Optionally displays a seek bar
 * showing playback progress.
 */
public class Radio94835 extends SherlockListActivity implements View.OnClickListener {
	private static boolean defaultFlag = true;
	
	/**
	 * Shared by all instances; onCreate asks it for the value under "list" that it passes to
	 * setupActionBar.
	 */
	private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();

	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
	 * receiver is currently registered; the other two receivers follow the same rule.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop; its loop checks for cancellation before each playlist item.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads the scroll offset of its scroll view from here.
	 */
	private View trackInfoView;
	/**
	 * Track info fields are written by the fetch listeners started for dialog 3 and read by
	 * onPrepareDialog for dialog 2; a null or empty value hides that section. All of them
	 * round-trip through the saved-state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set by the track info context action just before
	 * showDialog(3), cleared when a result arrives or the fetch is cancelled, and saved under
	 * "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The running track info fetch; cancelled when progress dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Whether the playlist goes through the playlist manager; it decides whether onRestart reloads
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state. The first of onServiceConnected or
	 * updateListAdapter to see both a playlist and a service decides whether to start track 0,
	 * then clears it, so the decision is made once.
	 */
	private boolean firstLaunch;
	/**
	 * Set when the activity hands over its configuration for recreation and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state captured by onSaveInstanceState or onRestoreInstanceState; onResume
	 * applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item, which happens when
	 * needRefreshAction is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu shows the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and preserved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices in clicks and context menu
	 * actions.
	 */
	private int listOffset;
	private Playlist playlist;
	private CacheLoadTask cacheObserver;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageView albumArt;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	/**
	 * Set when the bind completes and cleared in onDestroy. Every use checks it for null, because
	 * commands can arrive before the bind finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The value -1 means the theme has not been looked up yet; onCreate fetches it once and later
	 * theme calls reuse it.
	 */
	int themeResId = -1;
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new status message replaces the text of the one still on
	 * screen instead of queueing behind it.
	 */
	private Toast statusToast = null;
	/**
	 * True between a completed bind and onStop (or a disconnect). bindRequested is raised as soon
	 * as bindService is called, so onStart does not issue a second bind while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareProviderEnabled = false;
	/**
	 * Phase of the time blink: true means the next tick shows the time view, false means it hides
	 * it.
	 */
	private boolean blinkVisible = false;
		
	/**
	 * Created with the activity on the main thread, so posted runnables run there and can touch
	 * views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Binding callbacks for AudioService; onStart, and playTrackAt when unbound, pass this
	 * connection to bindService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs each time the bind completes. It syncs the activity's playlist with the service's
		// and, on a fresh start, plays the first track by the same rule as updateListAdapter.
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder wrapping an AudioService; the cast fails
			// otherwise.
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;
			
			updateNowPlayingUi();
			if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {				
				// Start the blinker if we're paused (report from last inactive session)
				if(blinker != null)
					blinker.start();
			}
			
			// Sync up with service context.
			if(playlist != null && audioService != null) {
				// When the service's list is neither empty nor matching, the service keeps playing
				// its own list and the activity keeps its own, so the isServicePlayingPlaylist
				// checks keep the broadcasts from changing this UI.
				Playlist serviceList = audioService.getPlaylist();
				
				if(serviceList == null || serviceList.size() == 0) {
					// Service doesn't have a playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				else if(playlist.matches(serviceList)) {
					// Service is playing this playlist, so use it for our list
					playlist = serviceList;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if(adapter != null)
						adapter.setPlaylist(serviceList);
				}
				
				// Track 0 is played only when the service is stopped, or paused on a different
				// playlist. A service paused on this same playlist is left alone so it can resume
				// where it was.
				if(firstLaunch) {
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(0);
					firstLaunch = false;
				}
			}
		}

		// Only the bound flag is cleared; the last service reference stays in audioService until
		// onDestroy.
		@Override public final void onServiceDisconnected(ComponentName arg) {
			serviceBound = false;
		}      
	};

	/**
	 * Binding callbacks for AudioCacheService; on connect the activity keeps the service for the
	 * cache actions and the cache sync task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			cacheServiceBound = true;
			// Asks the cache service for this fixed data name as soon as the bind completes.
			cacheService.requestItem("Radio94835_cache.dat"); //$NON-NLS-1$
		}

		@Override public final void onServiceDisconnected(ComponentName arg) {
			cacheServiceBound = false;
			// Dropping the observer along with the bound flag leaves no link to a disconnected
			// cache service.
			cacheObserver = null;
		}
	};
	
	/**
	 * Applies AudioService broadcasts to the controls. The filter is registered in onStart and
	 * removed in onStop, so updates arrive only while the activity is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so the controls never show a track
			// from a list this screen does not display.
			if(isServicePlayingPlaylist()) {
	    		if("com.selrinex.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
	    			String stateExtra = intent.getStringExtra("com.selrinex.extra.STATE"); //$NON-NLS-1$
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
	    			// The extra must be the name of a PlaybackState constant; Enum.valueOf throws
	    			// on null or on any other string.
	    			PlaybackState state = PlaybackState.valueOf(stateExtra);
	    			switch(state) {
	    				case Playing:
						{
							// A playing state refreshes title, time and play/pause through
							// updateNowPlayingUi, which also restarts the one-second ticker.
							Radio94835.this.updateNowPlayingUi();
							
						    updatePlayPauseButtons(true);
						    
						    // Stop the blinker and make sure time is visible
							if(blinker != null && timeView != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						}
	    				
						// Preparing means a new track is loading, so progress and time start again
						// from zero before any position broadcast arrives.
						case Preparing:
						{
				    		
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
												
							// Stop the blinker and make sure time is visible
							if(blinker != null && timeView != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							
							if(seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00"); //$NON-NLS-1$
							
							break;
						}
						
						case Paused:
						{
			    			updatePlayPauseButtons(false);
			    			
		    				// Start the blinker if we're paused
		    				if(blinker != null)
		    					blinker.start();
			    				
							break;
						}
						
						case Stopped:
						{			
				            // onStop nulls seekBar, so it is looked up again here in case a
				            // Stopped broadcast is the first event after restart.
				            if(seekBar == null)
				            	seekBar = (SeekBar) findViewById(R.id.seekbar);
				            
				            if(seekBar != null)
				    			seekBar.setProgress(0);
			    			setTimeText("0:00"); //$NON-NLS-1$
			    			updatePlayPauseButtons(false);
			    			
		    				// Stop the blinker and make sure time is visible
		    				if(blinker != null && timeView != null) {
		    					blinker.stop();
		    					timeView.setVisibility(View.VISIBLE);
		    				}
		    				
		    				// Blanks the title when playback stops, unless it already shows the
		    				// "no track" text, which is kept.
		    				if(statusText != null && !statusText.equals(getString(R.string.no_track)))
		    					setTrackTitle(""); //$NON-NLS-1$
				    			
							break;
						}

						default:
							break;
						
	    			}

	    			// Rows show per-track playback state, so every state change redraws the whole
	    			// list.
	    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	    			if(baseAdapter != null)
	    				baseAdapter.notifyDataSetChanged();
	    		}
	    		else if("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
	    			// Both branches update the time text; only the branch that has a seek bar also
	    			// moves the bar. A missing extra reads as position 0.
	    			if(seekBar == null)
	    				seekBar = (SeekBar) findViewById(R.id.seekbar);
	    			if(seekBar != null) {
		    			int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0); //$NON-NLS-1$
		    			seekBar.setProgress(seekPosition);
	    				setTimeText(TimeFormatter.format(seekPosition));
	    			}
	    			else {
		    			int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0); //$NON-NLS-1$
	    				setTimeText(TimeFormatter.format(seekPosition));
	    			}
	    		}
	    		else if("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
	    			String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
	    			// An empty or missing text shows "no track". For example, a text arriving
	    			// while the service is stopped and the title reads anything other than "no
	    			// track" becomes an empty title instead of the new text.
	    			if(nowPlaying == null || nowPlaying.length() == 0)
	    				nowPlaying = getString(R.string.no_track);
	    			else {
		    			// If playback is stopped, clear the text
		    			// unless it already says "No track"
	    				if(audioService != null &&
	    					   audioService.getState() == PlaybackState.Stopped &&
	    					   statusText != null &&
	    					   !statusText.equals(getString(R.string.no_track))) {
	    					nowPlaying = ""; //$NON-NLS-1$
	    				}
	    			}
	    			
	    			setTrackTitle(nowPlaying);
	
	    		}
	    		else if("com.selrinex.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
	    			// The error message takes the title slot; a broadcast without a message
	    			// changes nothing.
	    			String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE"); //$NON-NLS-1$
	    			if(errorMessage != null) {
		    				setTrackTitle(errorMessage);
	    			}
	    		}
			}
			// else we're playing a different playlist. Ignore the broadcasts.
	    }
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio94835 activity;

		@Override public void onReceive(Context context, Intent intent) {
    	}
    }
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Ringtone results are not reported to the user.
    		if(!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
    			"com.selrinex.SetRingtoneService.ERROR".equals(action); //$NON-NLS-1$
    		}
    	}
    }
	
	/**
	 * Each tick flips the time view: starting from false, the first tick hides it and the second
	 * shows it again. State handlers stop it and force the view visible so it never stays hidden
	 * after a pause ends.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Toggles the time display so that it blinks
		@Override public final void run() {
	   		if(timeView != null) {
	   			if(blinkVisible)
	   				timeView.setVisibility(View.VISIBLE);
	   			else
	   				timeView.setVisibility(View.INVISIBLE);
	   			// Flipped after each toggle, so successive ticks alternate hidden and shown.
	   			blinkVisible = !blinkVisible;
	   		}
		}
	});
	    
	/**
	 * Called when our seek bar has to be refreshed. Calls itself repeatedly
	 * so that the seek bar refresh rate is roughly one second.
	 */
	private Runnable progressTicker = new Runnable() {
		// Each run reads the service position and re-posts itself one second later only while the
		// service is playing, so a pause or stop ends the chain. It posts on the seek bar when
		// there is one and on the time view otherwise, and onStop removes it from both.
		@Override public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seek = audioService.getPosition();
					// A position of -1 means the service has none, so the time reads "0:00".
					if(seek != -1) {
						seekBar.setProgress(seek);
						setTimeText(TimeFormatter.format(seek));
					}
					else {
						seekBar.setProgress(seek);
						setTimeText("0:00"); //$NON-NLS-1$
					}
		
					if(audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000);
				}
				else {
					int seek = audioService.getPosition();
					if(seek != -1)
						setTimeText(TimeFormatter.format(seek));
					else
						setTimeText("0:00"); //$NON-NLS-1$
		
					// This branch runs when there is no seek bar and re-posts on the time view.
					if(audioService.isPlaying())
						timeView.postDelayed(progressTicker, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the screen in order: layout and controls, theme and action bar, restored state, then
	 * the playlist. Restored state must come first because the playlist setup reads the track info
	 * flags to choose the load age.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the playback controls and get references to the UI views.
		ViewStub seekStub = (ViewStub) findViewById(R.id.music_controls);
		if(seekStub != null) {
			// Replaces the stub with the radio controls. NO_ID keeps the inflated layout's own
			// root id instead of overriding it.
			seekStub.setLayoutResource(R.layout.radio_controls);

			// If inflate returned null the stub is hidden; otherwise the title colour is set on
			// the inflated controls.
			seekStub.setInflatedId(View.NO_ID);
			
			View controls = seekStub.inflate();
			if(controls == null)
				seekStub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if(titleView != null) {
					try {
						// If the colour cannot be parsed, the title keeps its default colour.
						titleView.setTextColor(ColorParser.parse("#bebebe")); //$NON-NLS-1$
					}
					catch(IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Each control button is looked up once and routed to onClick, which dispatches on the
		// view id.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
			
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Save theme ID
		if(themeResId == -1)
			themeResId = ThemeHelper.getThemeId(this);
					
		ActionBar bar = getSupportActionBar();

		if(bar != null) {
			// The resolver's result for "list" and the saved theme id style the action bar;
			// without a bar both steps are skipped.
			ThemeHelper.setupActionBar(bar, false, themeHelper.resolve(this, "list")); //$NON-NLS-1$
			ThemeHelper.applyTheme(this, bar, themeResId);
		}		 		
		
		ListView listView = getListView();
		// Long presses on rows open onCreateContextMenu; the item ids added there are list
		// positions.
		registerForContextMenu(listView);
		
		boolean tryingToGetTrackInfo = false;
		// Only a recreated activity reaches this block, so firstLaunch below is false on exactly
		// these paths.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			// A fetch that was pending or a dialog that was open both count as track info in use,
			// which shortens the playlist's allowed age below.
			tryingToGetTrackInfo = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

			// Restoring the title through setTrackTitle also puts the text back into statusText,
			// so it survives further recreations.
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if(statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}

		// Read by onServiceConnected and updateListAdapter to decide whether to start playback
		// from track 0.
		firstLaunch = savedInstanceState == null;
		
		// Set up the playlist unless the playlist manager is already busy with it.
		boolean serviceActive = Radio94835_PlaylistManager.isLoadingOrExpanding(this);
		// Only when the manager is idle is a new load or a local build started; otherwise its
		// pending broadcast will deliver the list.
		if(!serviceActive) {
			// Expandable playlists are loaded from the saved file, which may be up to a day old
			// unless track info is being shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94835_track_types, R.array.Radio94835_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The age is in milliseconds: 86400000 normally, 0 when track info was in use.
				loadPlaylist(tryingToGetTrackInfo || showingTrackInfo ? 0 : 86400000 );
			}
	   	   	else {
				// The fixed list is built from four parallel resource arrays. Shuffle comes from
				// getShuffleMode, and repeat starts OFF here; the saved repeat mode is applied
				// only to lists delivered by the playlist manager.
				playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio94835/radio_playlist_464585_378700_94835").setResources(this, R.array.Radio94835_track_files,
						R.array.Radio94835_track_titles,
						R.array.Radio94835_track_descriptions,
						R.array.Radio94835_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();					
				updateListAdapter(listView);
			}
		}
		else {
			// On a fresh start the expandable flag is recomputed while the manager is busy; after
			// recreation the saved flags are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94835_track_types, R.array.Radio94835_track_files);
				needRefreshAction = playlistExpandable;
			}
			
		 	// The refresh spinner is shown only while the manager is expanding, not while it is
		 	// merely loading.
		 	if(Radio94835_PlaylistManager.isExpanding(this))
		 		showRefreshProgress();
		}
								
		// Routes hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
     	ActivityHelper.init(this);
     	
        // The rotation is captured once here; -1 remains if no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
            rotation = display.getRotation();
	}

	/**
	 * Bind and receivers are set up here and torn down in onStop, so state broadcasts are only
	 * handled while the activity is visible.
	 */
	@Override protected void onStart() {
		super.onStart();

        LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeResId);
		
		// The play mode is re-read from preferences on each start, so changes made elsewhere are
		// picked up.
		playMode = PodcastPreferences.getPlayMode(this);

		// Both flags must be false before binding, so repeated starts and a bind already started
		// by playTrackAt do not bind twice.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class); //$NON-NLS-1$
			// The same player type value is sent with the play intent built in onClick.
			bindIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The filter also lists a track-changed action, but AudioServiceReceiver acts only on the
		// state, position, text and error actions.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			filter.addAction("com.selrinex.SetRingtoneService.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			filter.addAction("com.selrinex.Radio94835.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		updateNowPlayingUi();
	}
	
    /**
     * Only expandable playlists are refreshed on return: an expanded manager state triggers a new
     * expansion, a saved state triggers a load accepting a copy up to one day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if(playlistExpandable) {
    		LifecycleHelper.onRestart();
    		PlaylistStatus status = Radio94835_PlaylistManager.getStatus(this);
    		if(status == PlaylistStatus.EXPANDED)
    			expandPlaylist();
    		else if(status == PlaylistStatus.SAVED)
    			loadPlaylist(86400000);
		}
    }
    
	/**
	 * A list state saved during recreation is applied after the adapter exists, then cleared so
	 * later resumes use the preferences position instead.
	 */
	@Override protected void onResume() {
		super.onResume();

        if(listState != null) {
			getListView().onRestoreInstanceState(listState);
	        listState = null;
        }
        
        LifecycleHelper.onResume(this);
	}
	
	@Override public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

    /**
     * saveListPosition writes to the activity preferences that updateListAdapter reads when it
     * next fills the list.
     */
    @Override protected void onPause() {
    	LifecycleHelper.onPause(this);
        super.onPause();

        // store current list position
        saveListPosition();
    	
        // Cleared here and set in onRetainNonConfigurationInstance, so it reads true only after a
        // configuration handover has begun.
        retainingConfig = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    	// Nothing to do when the user leaves the activity.
    }

    /**
     * Undoes onStart in reverse: saves the expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters all receivers, and stops
     * the blinker and ticker.
     */
    @Override protected void onStop() {
    	super.onStop();

		// Save the expandable playlist unless the playlist manager is busy with it.
		if(playlistExpandable && !Radio94835_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
    	
    	if(cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
    	}

    	// Resetting bindRequested together with serviceBound lets the next onStart bind again.
    	if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
    	}
    	
    	if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
    	}
    	
    	if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
    	}
    	
    	if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
    	}
		
		// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
		// paused, the ticker if playing.
		if(blinker != null)
			blinker.stop();
		if(timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressTicker);
		}
		if(seekBar != null)
			seekBar.removeCallbacks(progressTicker);
		
    	// With titleView null, the next updateNowPlayingUi rewrites the title from the service
    	// instead of keeping the stale text.
    	titleView = null;
		seekBar = null;
		
		// Also clears any deferred spinner request, so a restart does not show progress on its
		// own.
		hideRefreshProgress(); 
    	
        LifecycleHelper.onStop(this);
    }

	/**
	 * Cancels a running track info fetch so its listener does not open dialogs on a finished
	 * activity, then drops references held by the activity.
	 */
	@Override protected void onDestroy() {
    	LifecycleHelper.onDestroy(this);

    	super.onDestroy();
    	
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;

		audioService = null;

		if(albumArt != null) {
			// Helps GC
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
    }	

	/**
	 * Flags that the activity is being recreated for a configuration change; onPause clears it
	 * again.
	 */
	@Override public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Besides filling the bundle, the list state is kept in the listState field so onResume can
	 * reapply it.
	 */
	@Override public  void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState); //$NON-NLS-1$

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		// The dialog's scroll offset is captured only while dialog 2 is showing; otherwise the
		// last stored offset is saved.
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	
	/**
	 * Runs after onStart; the list state taken here is applied in onResume, after the adapter has
	 * been set.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This is called after onStart() when restoring state.
		// Most of the UI state is restored in onCreate() above.
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState"); //$NON-NLS-1$
	}
	
	/**
	 * Asks the playlist manager to expand the playlist and shows the
	 * refresh progress.
	 */
	private void expandPlaylist() {
    	// The manager receives only resource ids and a file name in the intent. The base playlist
    	// carries folder, load mode, shuffle, repeat and owner to it through a static setter, and
    	// the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    	Intent intent = new Intent("com.selrinex.Radio94835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94835_PlaylistManager.class); //$NON-NLS-1$
    	
		Playlist baseList = new Playlist.PlaylistBuilder(this).setFolder("Radio94835/radio_playlist_464585_378700_94835").setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if(baseList != null) {
			Radio94835_PlaylistManager.setCurrentPlaylist(baseList);
		   	
		   	intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94835_track_files); //$NON-NLS-1$
		   	intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94835_track_titles); //$NON-NLS-1$
		   	intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Radio94835_track_descriptions); //$NON-NLS-1$
		   	intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94835_track_types); //$NON-NLS-1$
		   	intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94835_playlist.json");	 //$NON-NLS-1$ //$NON-NLS-2$
		   	// Asks the manager to also write the expanded list to the same file that loadPlaylist
		   	// reads.
		   	intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$

			// The spinner is shown right after the request; the EXPANDED and ERROR_EXPANDING
			// broadcasts hide it.
			startService(intent);
			
			showRefreshProgress();
		}
		else {
    		// If no base playlist could be built, the user is told and the list is redrawn from
    		// the current playlist.
    		Toast.makeText(this,
    				R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		
    		updateListAdapter(getListView());
		}
	}
	
	/**
	 * Updates the list adapter with the contents of {@link #playlist}.
	 * @param listView The list view, if available. 
	 */
	private void updateListAdapter(ListView listView) {
		// Update the list adapter, if list view already exists
		if(listView != null) {
			// The adapter is created once with the Radio94835 row layout; later calls only point
			// it at the new playlist so scroll and row views are reused.
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio94835));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		    	if(adapter != null)
		    		adapter.setPlaylist(playlist);
			}
			
			// Restores the scroll position saved by saveListPosition; with nothing saved both
			// values are 0 and the list starts at the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if(prefs != null) {
    			int listIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$
    			int listTop = prefs.getInt("listTop", 0); //$NON-NLS-1$
    			getListView().setSelectionFromTop(listIndex, listTop);
    		}

			// Same first-launch rule as onServiceConnected, for the case where the service was
			// already connected when the playlist arrived.
			if(firstLaunch && playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean serviceMatches = playlist.isSamePlaylist(serviceList);
				
				boolean audioServiceStopped = audioService.isStopped();
				if(audioServiceStopped ||
				   ( audioService.isPaused() && !serviceMatches)) {
					// Start over and play the new playlist.
					playTrackAt(0);
				}
				firstLaunch = false;
			}
		}
	}
	
	/**
	 * The position is both the adapter position and the playlist index, so the adapter's item at
	 * that position must be the playlist track.
	 */
	private void playTrackAt(int position) {
    	if(playlist != null) {
   			playlist.setCurrentIndex(position);
    	}
		// The item is fetched only to confirm that the position exists; nothing is played when it
		// is null.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if(item != null) {			
			if(audioService != null) {
				// The service receives this playlist before the play intent, so TRACK_INDEX refers
				// to these tracks.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
    			intent.putExtra("com.selrinex.extra.TRACK_INDEX", position); //$NON-NLS-1$
    			startService(intent);
	
    			// Clearing the cached title view makes updateNowPlayingUi write the new track's
    			// title.
    			titleView = null;
    			
				// Without a binding, the same play intent is used to bind, so the UI catches up in
				// onServiceConnected; otherwise it refreshes now.
				if(!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
					updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Starts playing the selected track.
	 * 
	 * @param l the list view
	 * @param v the view for the cell that was clicked
	 * @param position the position in the list of the item that was clicked
	 * @param id ignored
	 */
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative results are dropped; with an offset of 0 every row maps to its own index.
		int index = position + listOffset;
		if(index >= 0) {
			playTrackAt(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the list, then stores its enum name under REPEAT_MODE in
	 * the shared "AudioActivity" preferences, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		
		if(playlist != null)
			playlist.setRepeatMode(mode);

		// commit writes synchronously, so the repeat box sees the new mode on the very next tap.
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
				edit.commit();
			}
		}
		
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, which may be the same
	 * object. The stored name is not read back by getShuffleMode, which reads the playlist.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if(playlist != null)
			playlist.setShuffleMode(mode);

		// Without a service there is no service list to update, and only the local playlist and
		// the preference change.
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if(serviceList != null) {
			serviceList.setShuffleMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
				edit.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads the current mode in order of preference: the activity's playlist, then the service,
	 * then SEQUENTIAL when neither exists.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		// The mode always starts null, so this branch always runs.
		if(mode == null) { 
			if(playlist != null)
				mode = playlist.getShuffleMode();
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name())); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Stores the first visible row and its top pixel offset. For example, row 5 scrolled 12 pixels
	 * off the top is stored as 5 and -12, which setSelectionFromTop later restores exactly. The
	 * player state and current index are stored too when a playlist exists.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// An empty list has no first child, so the offset falls back to 0.
		int listTop = firstView == null ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putInt("listIndex", listIndex); //$NON-NLS-1$
				edit.putInt("listTop", listTop); //$NON-NLS-1$
				// Without a playlist only the scroll position is written.
				if(playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name()); //$NON-NLS-1$
					edit.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
				}
				edit.commit();
			}
		}
	}

	/**
	 * The share entry keeps its provider only when shareProviderEnabled is set and is removed
	 * otherwise. The refresh entry stays only when needRefreshAction is set.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The provider gets its share intent once, when the menu is built, so it describes what
		// was playing at that moment.
		if(shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareProvider = 
					(ShareActionProvider) shareItem.getActionProvider();
				if(shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml"); //$NON-NLS-1$
					Intent shareIntent = buildShareIntent();
					shareProvider.setShareIntent(shareIntent);
			    }			
			}
		}
		else
			menu.removeItem(R.id.share);
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// If progress was requested before the menu existed, the spinner is shown now that the
		// item is available.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if(startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not consumed here fall through to ThemeHelper and then to the superclass, and the
	 * first handler that consumes one ends the chain.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		
		switch(item.getItemId()) {
			// Repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the other handlers.
			case R.id.repeat_mode_off:
			{
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					
					consumed = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			
			// The shuffle items leave consumed false, so after changing the mode they are also
			// offered to ThemeHelper and the superclass.
			case R.id.shuffle_mode_on:
			{
		    	setShuffleMode(ShuffleMode.SHUFFLE, null);
		    	break;
			}
			
			case R.id.shuffle_mode_off:
			{
		    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		    	break;
			}
	
			case R.id.stop:
			{
		   	    // Make sure audio service is connected
		   	    if(audioService != null) {
		   	    	// Ensure the service is started
		   	        Intent intent = new Intent(audioService.getStopAction(), null,
		   	        			this, audioService.getClass());
		   	        startService(intent);
		   	    }
		   	    consumed = true;				
		   	 
			   	break;
			}

			case R.id.share:
			{
				Intent intent = buildShareIntent();
		        startActivity(intent);			
		        consumed = true;
				break;
			}
			
			// The scroll position is saved first so updateListAdapter can restore it once the
			// expanded list arrives.
			case R.id.refresh:
			{
		    	saveListPosition();
		    	expandPlaylist();
		    	consumed = true;
		    	break;
			}
			
			// This item only shows a toast; it does not scroll the list.
			case R.id.goto_current_track:
			{
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				consumed = true;					
				break;
			}
		}
		
		// ThemeHelper is tried before the superclass, and the superclass sees only items that
		// ThemeHelper also left unconsumed.
		if(!consumed) {
			consumed = ThemeHelper.handleOptionsItem(this, item);

			if(!consumed)			
				consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
	
	/**
	 * True only when a service and a playlist both exist and the service's playlist counts as the
	 * same one; the broadcast handlers, button updates and prev/next routing all depend on this
	 * check.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Each entry's item id is the raw list position; onContextItemSelected adds listOffset again
	 * to reach the playlist index.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo; 
		
		// Invalid indices get no header and no entries.
		int position = adapterMenuInfo.position + listOffset;
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null)
				menu.setHeaderTitle(item.getTitle()); 
			else			
				menu.setHeaderTitle(R.string.audio_context_menu_title); 
			
			// Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
			if(item != null) {
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id. Every known group returns true even when its action did nothing,
	 * while an unknown group or an id of -1 is passed to the superclass.
	 */
	@Override public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean consumed;
		int position = item.getItemId();
		if(position != -1) {
			position += listOffset;
			switch(item.getGroupId()) {				
				case 1:
					if(ringtoneMenuEnabled)
						setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
	
				case 2:
					if(notificationMenuEnabled)
						setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
	
				case 3:
					if(alarmMenuEnabled)
						setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
					
				// Track info opens progress dialog 3, and its onPrepareDialog reads pendingItem to
				// start the fetch.
				case 6:
				{
					// Track info
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							audioItem.getType().isLiveStream();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// for dialog 3 reads it.
							pendingItem = audioItem;
							showDialog(3);
						}		
					}
					break;
				}
					
				// Shares text built from the selected item rather than the playing one; when that
				// text is empty, the app name fills the listening-to string.
				case 4:
				{
					if(shareMenuEnabled) {
						Intent intent = null;
						
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null) {			
								String listeningToText = buildListeningToText(audioItem);
								// buildListeningToText already wraps its result in the
								// listening-to string, so this fallback applies only when that
								// wrapped result is empty.
								if(listeningToText.length() == 0) {
									String appName = ThemeHelper.getAppName(this, themeResId);
									listeningToText = getString(R.string.listening_to, appName);
								}						
								intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain"); //$NON-NLS-1$
						        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						    }
			   		    	else {
					    		Toast.makeText(this,
					    				R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			   		    	}
			   		    }
			   		    else {
					    	Toast.makeText(this,
					    			R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				   		}
						
						if(intent != null)
							startActivity(intent);				
					}
					
					break;
				}	
				
				// Download and play works with or without a bound cache service: unbound, an
				// intent starts AudioCacheService with the URI and AUTOPLAY true; bound, the call
				// goes straight to the service. Live streams and non-cacheable items are skipped.
				case 11:
				{
					// Download and play
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isCacheable()) {
							if(!audioItem.getType().isLiveStream()) {
								// With no bound cache service the request goes through
								// startService, which starts the service if needed.
								if(cacheService == null) {
								   	Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
								   			null, getApplicationContext(), AudioCacheService.class);
							       	intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri()); //$NON-NLS-1$
							       	intent.putExtra("com.selrinex.extra.AUTOPLAY", true); //$NON-NLS-1$
							       	
							       	startService(intent);
								}
								else
								    	cacheService.downloadItem(audioItem.getUri(), false, true);
							}
						}
					}
					break;
				}
				
				// Same routing as download and play, with AUTOPLAY false.
				case 12:
				{
					// Download only
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isCacheable()) {
							if(!audioItem.getType().isLiveStream()) {
								if(cacheService == null) {
								   	Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
								   			null, getApplicationContext(), AudioCacheService.class);
							       	downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri()); //$NON-NLS-1$
							       	downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false); //$NON-NLS-1$
							       	startService(downloadIntent);
						    	}
						    	else
						    		cacheService.downloadItem(audioItem.getUri(), false, false);
							}
						}
					}
					break;
				}
					
				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13:
				{
					// Cancel download
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				
				// Deletion goes through an intent when unbound and a direct call when bound.
				case 19:
				{
					// Delete cached file
	  			    if(playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null) {
							   	if(cacheService == null) {
								   	Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", //$NON-NLS-1$
								   			null, getApplicationContext(), AudioCacheService.class);
							       	intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri()); //$NON-NLS-1$
							       	startService(intent);
							   	}
							   	else
							       	cacheService.deleteItem(audioItem.getUri());
							}
	  			    }
					break;
				}
				
				// Sets the cache byte count of the item to 0. When the item is the service's
				// current track in this playlist, the playback position is also reset. The rows
				// are redrawn only when a reset took place.
				case 18:
				{
					// Reset the cache status
	  			    if(audioService != null && playlist != null) {
	  			    	boolean needsNotifyDatasetChanged;
	  			    	
						// Without a bound cache service only the playback position of the current
						// track is reset.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						   playlist.isCurrentIndex(position)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							
							if(cacheService != null)
								cacheService.setBytes(playlist.getUri(position), 0);
								
							needsNotifyDatasetChanged = true;
						}
						else if(cacheService != null) { 
							cacheService.setBytes(playlist.getUri(position), 0);
							needsNotifyDatasetChanged = true;
						}
						else
							needsNotifyDatasetChanged = false;
						
						if(needsNotifyDatasetChanged) {
							BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
	  			    }		  
					break;
				}

				// Both groups just play the track at the adjusted index.
				case 14:
				{
					playTrackAt(position);
					break;
				}				
				
				case 15:
				{
					playTrackAt(position);
					break;
				}				
	
				// Pause takes effect only when the item is the current track of the service's
				// playlist, and that playlist must be this one.
				case 16:
				{
					// Pause
	  			    if(audioService != null && playlist != null) {
	  			    	boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
	  			    						  playlist.isCurrentIndex(position);
	  			    	if(shouldPause) {
	   	   	    			audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
	  			    	}
	  			    }
					break;
				}
				
				// Stop follows the same rule as pause.
				case 17:
				{
					// Stop
	  			    if(audioService != null && playlist != null) {
	  			    	boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                          					  playlist.isCurrentIndex(position);

	  			    	if(shouldStop) {
		   	    			audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
	  			    	}
	  			    }
					break;
				}

				// Returning here skips the consumed assignment below and reports the superclass
				// result.
				default:
				{
		    		return super.onContextItemSelected(item);
				}				
			}
			// Any known group counts as handled, whether or not its action ran.
			consumed = true;
		}
		else
			consumed = super.onContextItemSelected(item);
		
		return consumed;
	}
	
	/**
	 * Creates the dialogs for three ids. Dialog 0 comes from DialogFactory, 3 is the track info
	 * progress dialog, and 2 holds the track info view that onPrepareDialog fills. Any other id
	 * goes to the superclass.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Built by DialogFactory, which receives only this activity.
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 3:
				// Progress shown while track info is fetched
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));				
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling stops the fetch and forgets the item. removeDialog forces the
					// next showDialog(3) to build a fresh dialog and run onPrepareDialog again.
					@Override public void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			
			// The view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			case 2:
				// Track info
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent; the dialog builder attaches it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null); 				
	            
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
	            // Both closing paths clear showingTrackInfo, so a recreated activity does not
	            // reopen the dialog.
	            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
	            	}
	           	});
	            
	           	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
	           	});
	           
	           	dialog = builder.create();
	           	break;

			default:
				dialog = super.onCreateDialog(id);
				break;
        }
        return dialog;
	}
	
	/**
	 * Dialog 2 is filled from the stored track info fields. For dialog 3, the fetch is started
	 * here, so every showDialog(3) that reaches this method starts one.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == 2) {
			// The view is filled only while showingTrackInfo is true; otherwise the dialog keeps
			// whatever the view already shows.
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));						
				}

				// Artist, album, year, stream status and description each hide their heading,
				// divider and text together when their field is null or empty. For example, an
				// empty year hides all three year views.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);				
				}
					
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);					
					}
				}
				else {
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);				
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is restored only when a description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; before layout there is no height to scroll into.
						if(scrollView != null) {
							// Restore the scroll position in a subsequent pass
							scrollView.post(new Runnable() { 
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
							});
						}
					}
				}
				else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);				
				}
			}
		}
		else if(id == 3) {
			// With no pending item there is nothing to fetch, so the else branch closes the dialog
			// and reports failure.
			if(pendingItem != null) {
				// The item type chooses the fetch: live streams query stream metadata, assets are
				// read from the APK, and anything else is fetched remotely by URI.
				if(pendingItem.getType().isLiveStream()) {
					final AudioItem item = pendingItem;

					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo info) {
							removeDialog(3);
							pendingItem = null;
							
							// Compares against the shared empty instance by reference, so only
							// that instance or null counts as no metadata.
							if(info == null || info == ShoutcastInfo.empty()) {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = ""; //$NON-NLS-1$
							}
							else {
								// A song title is added below the station title after a blank
								// line. For example, station "X" with song "Y" shows X, an empty
								// line, then Y.
								String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
								if(info.getSongTitle().length() > 0)
									trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
								else
									trackInfoTitle = item.getTitle();
								// The status line reads online for any non-zero status. Listener
								// counts, peak, maximum and bitrate each follow on their own line.
								trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : 
													  getString(R.string.metadata_status_offline)) + newLine +
											(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())) + newLine +
											(getString(R.string.metadata_peak_listeners, info.getPeakListeners())) + newLine +
											(getString(R.string.metadata_max_listeners, info.getMaxListeners())) + newLine +
											(getString(R.string.metadata_bitrate, info.getBitrate()));										
							}
							// Stream metadata has no artist, album or year, so those sections are
							// emptied and hidden in dialog 2.
							trackInfoArtist = ""; //$NON-NLS-1$
							trackInfoAlbum = ""; //$NON-NLS-1$
							trackInfoYear = ""; //$NON-NLS-1$
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							
							infoTask = null;
							
							showDialog(2);
						}
					};
			
	    			// The task is stored before it starts so a cancel from dialog 3 can reach it.
	    			MetadataTask metadataTask = new MetadataTask(listener);
					infoTask = metadataTask;
					metadataTask.execute(item.getUri());
				}
				else {
			    	final AudioItem item = pendingItem;
			    	
					// A null result still opens dialog 2, with only the title and description
					// filled.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							pendingItem = null;
							
							trackInfoTitle = item.getTitle();
							if(info != null) {
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
							}
							else {
								trackInfoArtist = ""; //$NON-NLS-1$
								trackInfoAlbum = ""; //$NON-NLS-1$
								trackInfoYear = ""; //$NON-NLS-1$
							}
							
							trackInfoShoutcast = ""; //$NON-NLS-1$
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
			   			    
			   			    infoTask = null;
							showDialog(2);
						}
					};
					
			    	// Assets are opened relative to the playlist folder; a failure to open still
			    	// shows dialog 2 without tag data.
			    	if(item.isAsset()) {
		   			    AssetInfoTask metadataTask = new AssetInfoTask(listener);
		   			    infoTask = metadataTask;
		   			    
						try {
							String fileName = item.getUri();
							
							// Without a playlist, the same folder that onCreate builds the fixed
							// list with is used.
							String folder = playlist != null ? playlist.getFolder() : "Radio94835/radio_playlist_464585_378700_94835"; //$NON-NLS-1$
							
							// A null or empty folder leaves the bare file name; otherwise the path
							// is the folder, then "/", then the item URI.
							String fullPath = folder != null && !"".equals(folder) ? //$NON-NLS-1$
											  folder + "/" + fileName : //$NON-NLS-1$
											  fileName;
		
							// openFd throws IOException for a missing asset, which the catch turns
							// into an info dialog without tags.
							AssetFileDescriptor fd = getAssets().openFd(fullPath);
							metadataTask.execute(fd);
						}
						catch(IOException e) {
							// Show the dialog without track info
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							// Posted so dialog 3 is removed and dialog 2 shown after this prepare
							// call has returned.
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										pendingItem = null;
										infoTask = null;
										
										trackInfoTitle = item.getTitle();
										
										trackInfoArtist = ""; //$NON-NLS-1$
										trackInfoAlbum = ""; //$NON-NLS-1$
										trackInfoYear = ""; //$NON-NLS-1$

										trackInfoShoutcast = ""; //$NON-NLS-1$
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
														
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Remote items are fetched by their URI on the task's worker thread.
						RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(item.getUri());
					}
				}
			}
			else {				
				// Posted for the same reason as in the IOException handler: the dialog is removed
				// only after onPrepareDialog has returned.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							
							Toast.makeText(Radio94835.this,
									R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Counts a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Hands the track to SetRingtoneService as the given sound type. External storage must be
     * mounted, the index valid and the item not a live stream, and a ringtone also needs
     * telephony. Each failed condition shows its own toast.
     */
    private void setTrackAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		
		// The storage check comes first, so its toast names the sound type even when the playlist
		// or item is missing.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? 
									  playlist.getItem(position) :
									  null;			
				if(audioItem != null) {
					if(!audioItem.getType().isLiveStream()) {
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type needs it.
						if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem); //$NON-NLS-1$
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder()); //$NON-NLS-1$
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
				
					        startService(intent);
						}
						else
					    	Toast.makeText(this,
					    			R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
				    	Toast.makeText(this,
				    			getString(R.string.unable_to_set_live_stream,
				    					  getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();			
					}
				}
		   		else {
		    		Toast.makeText(this,
		    				R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		   		}
		    }
		    else {
		    	Toast.makeText(this,
		    			R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	   		}
		}
		else {
	    	Toast.makeText(this,
	    			getString(R.string.unable_to_set_no_external_storage,
	    					  getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Maps the three RingtoneManager types to display names for the failure toasts.
     */
    private String getRingtoneTypeName(int type) {
		String typeName;
		
		switch(type) {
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
				// setTrackAsSound passes only the three types above, so this is reached only by
				// other callers.
				throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
		}
		
		return typeName;
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent. When the service is active, the text uses its
	 * now-playing text and the current item's URI if that URI can be shared. Otherwise it uses the
	 * playlist's current item, and it falls back to the app name when both yield nothing.
	 */
	private Intent buildShareIntent() {
		String listeningToText = ""; //$NON-NLS-1$
		// With an active service, a title equal to the "no track" text is not used, leaving only
		// the URI, if any.
		if(audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if(trackTitle != null && trackTitle.length() > 0 &&
				!trackTitle.equals(getString(R.string.no_track)))
				listeningToText = getString(R.string.listening_to, trackTitle);			
			
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.hasShareableUri()) {
				if(listeningToText.length() > 0)
					listeningToText = listeningToText + " "; //$NON-NLS-1$
				listeningToText = listeningToText + item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1)
			listeningToText = buildListeningToText(playlist.getCurrentItem()); 			

		// If neither source produced text, the listening-to string is formatted with the app name.
		if(listeningToText.length() == 0) {
			String appName = ThemeHelper.getAppName(this, themeResId);
			listeningToText = getString(R.string.listening_to, appName);
		}			
	      
		Intent intent = new Intent(Intent.ACTION_SEND);
	      
		intent.setType("text/plain"); //$NON-NLS-1$
		intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
			
		return intent;
	}
	
    /**
     * Builds "title (artist, album, year)" with only the parts that are present. For example,
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)", with a space and the URI
     * appended when it can be shared. Without a title the URI alone is used, and the result is
     * always wrapped in the listening-to string.
     */
    private String buildListeningToText(AudioItem audioItem) {
    	String listeningToText = ""; //$NON-NLS-1$
		if(audioItem != null) {
			String trackTitle = audioItem.getTitle();
			if(trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
								
				// The parentheses are added only when at least one of artist, album or year
				// exists.
				listeningToText = trackTitle;
				if(hasArtist || hasAlbum || hasYear) {
					listeningToText = listeningToText + " (";					 //$NON-NLS-1$
					if(hasArtist) {
						listeningToText = listeningToText + artist;
						if(hasAlbum)
							listeningToText = listeningToText + ", " + album; //$NON-NLS-1$
						if(hasYear)
							listeningToText = listeningToText + ", " + year; //$NON-NLS-1$
					}
					else if(hasAlbum) {
						listeningToText = listeningToText + album;
						if(hasYear)
							listeningToText = listeningToText + ", " + year; //$NON-NLS-1$
					}
					else if(hasYear)
						listeningToText = listeningToText + year;
					
					listeningToText = listeningToText + ")"; //$NON-NLS-1$
				}
				
				// The URI follows after a space only when the item reports that it can be shared.
				if(audioItem.hasShareableUri()) {
					if(listeningToText.length() > 0)
						listeningToText = listeningToText + " "; //$NON-NLS-1$
					listeningToText = listeningToText + audioItem.getUri();
				}
			}
			else {		
				// Without a title the text is the raw URI, or empty when there is none.
				String filename = audioItem.getUri();
				if(filename != null && filename.length() > 0)
					listeningToText = audioItem.getUri();
				else
					listeningToText = ""; //$NON-NLS-1$
			}
		}

		// The wrap is applied even to an empty string, so the result is never the bare empty
		// string.
		listeningToText = getString(R.string.listening_to, listeningToText);
		
		return listeningToText;
    }
        
	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service whenever
	 * one is connected. Previous and next go to it only when it is playing this playlist, and
	 * otherwise move the local current index and redraw the list. The mode boxes cycle the shuffle
	 * and repeat settings.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			final int id = view.getId();
			
			if(id == R.id.play) {
	   	 		if(audioService != null) {
	   	 	        audioService.setPlaylist(playlist);
	   			    audioService.syncPlaylist();
	   			    
		   	 		Intent intent = new Intent(audioService.getPlayAction(), null,
		    			   this, audioService.getClass());
		   	 		// Play resumes at the list's current index, or 0 when there is no playlist,
		   	 		// after handing the list to the service.
		   	 		intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); //$NON-NLS-1$
		   	 		intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
		   	 		startService(intent);
		   	 	}
			}
			else if(id == R.id.pause) {
		   	 	if(audioService != null) {
		   	 		Intent intent = new Intent(audioService.getPauseAction(), null,
		   	 				this, audioService.getClass());
		    			
		   	 		startService(intent);
		   	 	}
			}
			else if(id == R.id.stop) {
	       	 	if(audioService != null) {
	       	 		Intent intent = new Intent(audioService.getStopAction(), null,
	   	   	    			this, audioService.getClass());
			    			
			   	    startService(intent);
			   	}
			}
			else if(id == R.id.prev) {
		   	    // Make sure audio service is connected
				if(isServicePlayingPlaylist()) {
			   	    // Ensure the service is started
			   	    Intent intent = new Intent(audioService.getPreviousAction(), null,
			   	    		this, audioService.getClass());
			   	    
			   	    startService(intent);
				}
				else {
		    		// Without the service on this list, the step changes only the highlighted
		    		// current track; nothing starts playing.
		    		if(playlist != null) {
		    			playlist.previous();
		    			
		    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
		    			if(baseAdapter != null)
		    				baseAdapter.notifyDataSetChanged();		    			
		    		}
		    		else {
			    		Toast.makeText(this,
			    				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			}
			else if(id == R.id.next) {
		   	    // Make sure audio service is connected
				if(isServicePlayingPlaylist()) {
			   	    // Ensure the service is started
			   	    Intent intent = new Intent(audioService.getNextAction(), null,
			   	    			this, audioService.getClass());
			   	    
			   	    startService(intent);
				}
				else {
		    		// A manual advance moves the local index the same way the previous step does.
		    		if(playlist != null) {
		    			playlist.advance(AdvanceMode.MANUAL);
		    			
		    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
		    			if(baseAdapter != null)
		    				baseAdapter.notifyDataSetChanged();
		    		}
		    		else {
			    		Toast.makeText(this,
			    				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			}
	  	  	else if(id == R.id.indicator_shuffle_box) {
	  	  		// Toggles between sequential and shuffle based on the live mode, and shows a toast
	  	  		// describing the new state.
	  	  		if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
	  	  			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	  	  		else
	  	  			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
			else if(id == R.id.indicator_repeat_box) {
				// Repeat cycles through the saved mode: OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF, with a toast for each step.
				RepeatMode mode = getRepeatMode();

				switch(mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}		
		}
	}
	
	/**
	 * Shows the spinner on the refresh item, or records the request in startProgressWhenReady
	 * until onCreateOptionsMenu creates the item.
	 */
	private void showRefreshProgress() {
	 	if(refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;    				
	 	}
	 	else
    		startProgressWhenReady = true;
	}

	/**
	 * Also drops any pending request, so a menu built later will not show a stale spinner.
	 */
	private void hideRefreshProgress() {		
		if(refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Syncs title, time and play/pause with the service, but only when it is playing this
	 * playlist.
	 */
	private void updateNowPlayingUi() {
		if(audioService != null && isServicePlayingPlaylist()) {				
			if(audioService.isActive()) {
	    		// The title is set only when no title view is cached, which is the case after
	    		// onStop or playTrackAt cleared it.
	    		if(titleView == null)
	    			setTrackTitle(audioService.getNowPlayingText());
		    					    		
		    	int seek = audioService.getPosition();
				if(seek != -1)
					setTimeText(TimeFormatter.format(seek));
				else
					setTimeText("0:00"); //$NON-NLS-1$
			    					    	
		    	// Removing before re-posting keeps a single ticker chain running when this method
		    	// runs repeatedly.
		    	if(audioService.isPlaying() && timeView != null) {
		    		timeView.removeCallbacks(progressTicker);
		    		timeView.postDelayed(progressTicker, 1000);
		    	}
			}
			else
				setTimeText("0:00"); //$NON-NLS-1$
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved copy is young
	 * enough, and the receiver then expands instead.
	 */
	private void loadPlaylist(long maxAge) {
    	Intent loadIntent = new Intent("com.selrinex.Radio94835.PlaylistManager.action.LOAD", null, this, Radio94835_PlaylistManager.class); //$NON-NLS-1$
    	
    	// The file the playlist manager loads the playlist from
    	loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94835_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	// How old the saved playlist may be
    	loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
    	
    	startService(loadIntent);		
	}

	/**
	 * Only the file name travels in the intent; the list itself is handed over through the
	 * manager's static setter.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio94835.PlaylistManager.action.SAVE", null, this, Radio94835_PlaylistManager.class); //$NON-NLS-1$
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94835_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		// Set before startService, so the manager has the list when it handles the SAVE action.
		Radio94835_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Shows <b>Pause</b> and hides <b>Play</b> while this playlist is playing,
	 * and shows <b>Play</b> and hides <b>Pause</b> otherwise.
	 *  
	 * @param playing <code>true</code> if currently playing.
	 * 
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A playing report counts only when the service is playing this playlist, and exactly one
		// of Play and Pause is visible.
		boolean isPlaying = playing && isServicePlayingPlaylist();
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null) {
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
				
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null) {
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Displays a toast message on the user interface of the main program. Mainly
	 * intended for status messages, such as announcing when a shuffle or repeat mode has been changed.
	 * 
	 * @param text
	 */
	private void showToast(String text) {
	    // Null or empty text shows nothing.
	    if(text != null && text.length() > 0) {
	    	// The toast is created once with empty text and then reused by changing its text.
	    	if(statusToast == null)
	    		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
	    	
	    	if(statusToast != null) {
	    		statusToast.setText(text);  		
	    		statusToast.show();
	    	}
	    }
	}
	
	/**
	 * Sets the position text field to the given text. Does <b>not</b>
	 * check to ensure that the time text field isn't hidden by device rotation
	 * etc. So the caller must perform such checks before calling this method. 
	 * 
	 * @param time String representation of current time. 
	 */
	private void setTimeText(String time) {
		// The view is looked up lazily because the layout may be inflated after the first call.
		if(timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setText(time);
	}
	
	/**
	 * Assigns the given text to the text view for the track title. Does <b>not</b>
	 * check to ensure that the text view isn't hidden by device rotation etc.
	 * So the caller must perform such checks before calling this method. 
	 * 
	 * @param title The track title text. 
	 */
	private void setTrackTitle(String title) {
		// statusText keeps the title even when the view is missing, so onSaveInstanceState can
		// store it.
		statusText = title;
		
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}

	/**
	 * Returns whether the cached file for the given item exists.
	 */
	private boolean cachedFileExists(String itemUri) {
		// A missing cache service or an empty URI counts as no cached file, and the file path
		// comes from the cache service.
		return cacheService != null &&
			   itemUri != null &&
			   itemUri.length() > 0 &&
			   new File(cacheService.getFilePath(itemUri)).exists();
	}

	/**
	 * Gives the given playlist to the audio service. If the service already has a
	 * different list that is the same playlist, the current track of the service is
	 * located in the given list first.
	 * 
	 * @param playlist The playlist to hand to the audio service.
	 */
	private void syncAudioServicePlaylist(Playlist playlist) {
		// Hands the list to the service after moving its current index to the track the service is
		// playing. When the service's list is neither equal to the activity's list nor the same
		// playlist as the given one, the method returns and the service keeps its own list.
		if(audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				// Called before any comparison, whether or not the lists end up matching.
				Playlist.resetSeed();
				
				// A list equal to the activity's own skips the index search; only the playback
				// state is copied.
				if(!serviceList.isEqualTo(this.playlist)) {
					if(!serviceList.isSamePlaylist(playlist))
						return;
					
					// Locate the item the service is playing in the new list.
					int newIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise that item is looked up in the new list by item and
					// then by URI. For example, a current item that moved from index 4 to 2 gives
					// 2.
					if(newIndex == -1 ||
					   !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
		    			AudioItem currentItem = audioService.getCurrentItem();
		    			if(currentItem != null) {
		    				newIndex = playlist.indexOf(currentItem);
	    					if(newIndex == -1)
	    						newIndex = playlist.indexOfUri(currentItem.getUri());
	    				}
		    			else
		    				newIndex = -1;
					}
		    				
					// An index of -1 or out of range leaves the list's current index as it was.
					if(playlist.isValidIndex(newIndex))
						playlist.setCurrentIndex(newIndex);
				}
				
				// Copying the state lets rows show paused or playing before the next broadcast.
				playlist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Receives the playlist manager broadcasts and updates the list with a
	 * loaded or expanded playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    /**
	     * Replaces the playlist when the manager reports a loaded or expanded list, hides the
	     * spinner on expansion success or failure, and expands when no saved list was usable.
	     */
	    @Override
	    	public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            
	            if("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
	           		// Computed before the playlist is replaced, so it compares the service's list
	           		// with the old one.
	           		boolean startPlaying = audioService != null &&
	           							   (audioService.getPlaylist() == null ||
	           							    audioService.getPlaylist().isSamePlaylist(playlist)); 
		    		
	           		// Read before the swap, because getShuffleMode reads the current playlist;
	           		// read after, it would return the new list's own mode.
	           		ShuffleMode shuffleMode = getShuffleMode();
	           		
	           		Playlist newList = Radio94835_PlaylistManager.getCurrentPlaylist();
	           		if(newList != null) {
	           			// The new list takes the saved repeat mode and the previous shuffle mode
	           			// before anything shows or plays it.
	           			playlist = newList;
		           		playlist.setRepeatMode(getRepeatMode());
		           		playlist.setShuffleMode(shuffleMode);
		           		
	           			syncAudioServicePlaylist(playlist);

		           		ListView listView = getListView();
						updateListAdapter(listView);

						// Only a loaded list is saved again here; an expansion requested through
						// expandPlaylist saves itself.
						savePlaylist();

						// The service receives the new list only when it had none or was playing
						// the same playlist; otherwise its own list keeps playing.
						if(startPlaying) {
							audioService.setPlaylist(Radio94835.this.playlist);
							audioService.syncPlaylist();
						}

					    updateNowPlayingUi();
					    
					    if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {				
		    				// Start the blinker if we're paused (report from last inactive session)
		    				if(blinker != null)
		    					blinker.start();
		    			}
	           		}
	            }
	            else if("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
	            	// When no saved list was usable, the list is built afresh by expansion.
	            	expandPlaylist();	            	
	            }
	            else if("com.selrinex.Radio94835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
	           		// Same replacement as for a loaded list, except that nothing is saved and no
	           		// blinker starts.
	           		boolean startPlaying = audioService != null &&
	           							   (audioService.getPlaylist() == null ||
	           							    audioService.getPlaylist().isSamePlaylist(playlist)); 
		    		
	           		ShuffleMode shuffleMode = getShuffleMode();
	           		
	           		Playlist newList = Radio94835_PlaylistManager.getCurrentPlaylist();
	           			           		
	           		if(newList != null) {
	           			playlist = newList;
		           		playlist.setRepeatMode(getRepeatMode());
		           		playlist.setShuffleMode(shuffleMode);
		           		
	           			syncAudioServicePlaylist(playlist);

		           		ListView listView = getListView();
						updateListAdapter(listView);

						if(startPlaying) {
							audioService.setPlaylist(Radio94835.this.playlist);
							audioService.syncPlaylist();
						}
	           		}
	           		
	    			// Hidden even when no new list was delivered, so a finished expansion always
	    			// clears the spinner.
	    			hideRefreshProgress();
	            }
	    		else if("com.selrinex.Radio94835.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
	    			// The extra must be the name of a PlaylistStatus constant, because valueOf
	    			// throws on any other string.
	    			String statusText = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
	    			if(statusText != null) {
	    				// Only an expansion error hides the spinner; other error statuses change
	    				// nothing.
	    				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * Reconciles cache entries with the playlist and the service on a worker thread, returning a
	 * Boolean that tells onPostExecute whether the rows must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Must be set before execute; every step reads the playlist, cache service and audio
    	 * service through it.
    	 */
    	Radio94835 activity;
    	
	    @Override protected final Object doInBackground(Object[] params) {   		
	    	boolean cacheNotifyDatasetChanged = false;
			
	    	// Without a playlist or a bound cache service nothing is checked and false is
	    	// returned.
	    	if(activity.playlist != null && activity.cacheService != null) {
		   		boolean storeInCache = CacheSettings.isCacheEnabled();
		   		boolean downloadPlaylists = CacheSettings.isAutoDownload();
		
		   		if(activity.audioService != null) {
		   			// When the service is on another playlist, an empty item stands in as the
		   			// current item, so no row matches it.
		   			boolean audioServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
		   			AudioItem currentItem = audioServiceActive ? 
		   										activity.audioService.getCurrentItem() :
		   										AudioItem.empty();
	
		   			// The count is read once, so the loop walks the list as it was when it
		   			// started.
		   			int count = activity.playlist.size();
		   			for(int i = 0; i < count; i++) {
		   				// Checked before each item, so cancel(true) from onStop ends the loop at
		   				// the next item.
		   				if(isCancelled())
		   					break;
		   				
		   				AudioItem item = activity.playlist.getItem(i);
		   				if(item != null) {
		   					String itemUri = item.getUri();
		       			 		       			
		   					boolean currentItemMatches = item.isSameAs(currentItem); 
   						
		   					if(activity.cacheService.hasItem(itemUri)) {
		   	   					CacheItem cacheItem = activity.cacheService.getItem(itemUri);		
		   						// A finished entry is unmarked as saved unless caching is enabled
		   						// and its file exists on disk.
		   						if(cacheItem.isComplete()) {
		   							// Drop the entry unless it is kept in the cache and its file exists
		   							boolean canRemove = !(storeInCache && activity.cachedFileExists(itemUri));
		   							
		   							if(canRemove) {
		   								activity.cacheService.setSaved(itemUri, false);							   								
		   								cacheNotifyDatasetChanged = true;
		   							}
		   						}
		   						
			       			 	CacheState state = cacheItem.getState();
			       				// With auto-download on, queued cacheable non-live items start
			       				// downloading; otherwise a row still marked playing or streaming
			       				// is reset to STOPPED unless it is the service's current track.
			       				if(downloadPlaylists && state == CacheState.QUEUED) {
				   					if(item.isCacheable() && !item.getType().isLiveStream())
			       						activity.cacheService.downloadItem(itemUri, false, false);
			       				}		   						
			       				else if((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
			       						(!audioServiceActive || !currentItemMatches)) {
			       					// This reset runs only for items that are not the service's
			       					// current track.
			       					activity.cacheService.setState(itemUri, CacheState.STOPPED);
		   							cacheNotifyDatasetChanged = true;
			       				}		   							
			       			}
		   						
		   					// The current track then takes its state from the service: STREAMING
		   					// or PLAYING while playing, PAUSED while paused, and no change while
		   					// stopped.
		   					if(audioServiceActive && currentItemMatches) {
		   						if(activity.audioService.isPlaying()) {
		   							if(activity.audioService.isStreaming()) {
		   								activity.cacheService.setState(itemUri, CacheState.STREAMING);
		   								cacheNotifyDatasetChanged = true;
					           		}
		   							else {
		   								activity.cacheService.setState(itemUri, CacheState.PLAYING);
		   								cacheNotifyDatasetChanged = true;
		   							}
		   						}
		   						else if(activity.audioService.isPaused()) {
		   							activity.cacheService.setState(itemUri, CacheState.PAUSED);
		   							cacheNotifyDatasetChanged = true;
		   						}
		   					}
		   				}
		   			}
		   		}
		   		else {
		   			// Without an audio service only finished entries are cleaned up; download and
		   			// playback states stay untouched.
		   			int count = activity.playlist.size();
		   			for(int i = 0; i < count; i++) {
		   				if(isCancelled())
		   					break;
		   				
		   				AudioItem item = activity.playlist.getItem(i);
		   				if(item != null) {
		   					String itemUri = item.getUri();
		       			 		       			   	
		   					// Same rule as the finished-entry check above: keep the entry only if
		   					// caching is on and its file exists.
		   					if(activity.cacheService.hasItem(itemUri) &&
		   					   activity.cacheService.getItem(itemUri).isComplete() &&
		   					   !(storeInCache && activity.cachedFileExists(itemUri))) {
		   						activity.cacheService.setSaved(itemUri, false);							   								
		   						cacheNotifyDatasetChanged = true;
		   					}
		   				}
		   			}
		   		}
	    	}
	    	
	    	// Boxed so it can pass through the Object-typed task result.
	    	return new Boolean(cacheNotifyDatasetChanged);
	    }
		
	    /**
	     * Runs on the main thread; it redraws the list only when the task was not cancelled and
	     * some state changed.
	     */
	    @Override protected final void onPostExecute(Object result) {
			Boolean notify = (Boolean) result;
			// A cancelled task skips the redraw even when it changed entries before stopping.
			if(!isCancelled() && notify) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();				
			}
	    }
	    
	    @Override protected final void onCancelled() {
	    }
	}
}
