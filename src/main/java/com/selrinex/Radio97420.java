/*
 * Shows a playlist of radio tracks in a list and drives playback through a bound AudioService,
 * which it shares one Playlist object with. The list's contents come from one of two places.
 * Playlists that are not expandable are built directly from array resources. Expandable playlists
 * are loaded, expanded and saved by the Radio97420_PlaylistManager service, which answers with
 * broadcasts. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them, so the two must stay paired. Playback state reaches the UI through
 * AudioServiceReceiver broadcasts and a once-a-second progress runnable, and the context menu
 * starts track-info lookups, sharing, ringtone and cache actions.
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

public class Radio97420 extends SherlockListActivity implements View.OnClickListener {
	private static boolean enabled = true;

	/**
	 * One resolver is shared by every instance of this activity; onCreate asks it to resolve the
	 * "list" key when it sets up the action bar.
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	
	// ===========================================================
	// Fields
	// ===========================================================

	int themeId = -1;
	
	/**
	 * Overwritten in every onStart from PodcastPreferences.getPlayMode, so this initial value only
	 * holds until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so rapid mode changes replace the visible text instead
	 * of queueing one toast per message.
	 */
	private Toast toast = null;
	
	// services
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued and cleared only in onStop once the bind succeeded; together
	 * with serviceBound it keeps onStart from binding a second time while a bind is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers; with the values given
	 * here, only the share entry is offered.
	 */
	private boolean canRingtone = false;
	private boolean canNotification = false;
	private boolean canAlarm = false;
	private boolean canShare = true;
	
	// share action
	private boolean showShareAction = false;
	
	// blinking text
	private boolean blinkState = false;
	/**
	 * Posts work from onPrepareDialog, such as removing the progress dialog, so that it runs after
	 * the current showDialog call has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the time label between visible and invisible, which gives a blinking clock
	 * while playback is paused. blinkState starts false, so the first tick hides the label and the
	 * second shows it. The tick does nothing until setTimeText has looked the label up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkState) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	// screen orientation
	private int rotation = -1;
	
	//track info
	String trackTitle;
    /**
     * Together with trackTitle, these strings hold the text of the track-info dialog (id 2). The
     * callbacks in onPrepareDialog fill them, and they are written to and read back from the
     * instance bundle, so a rotation redisplays the same content without fetching it again.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * applied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen. Both dialog buttons clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Non-null while track info for this item is being fetched behind progress dialog 3. It is
     * saved under "GettingTrackInfo", and onCreate treats a restored value as a pending fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so that cancelling the progress dialog can cancel the running fetch. Each fetch
     * callback clears it when done.
     */
    TrackInfoTask trackInfoTask;
	
    // list
	private boolean retaining;
	/**
	 * Scroll state of the list view. It is captured on save or restore and applied once in
	 * onResume, then dropped so a later resume does not jump back.
	 */
	private Parcelable listState;
	
	/**
	 * True only when onCreate had no saved bundle. Whichever of updateList or onServiceConnected
	 * first has both a playlist and the service decides whether to auto-play track 0, then clears
	 * the flag.
	 */
	private boolean firstLaunch;
	
	// added to the list position to get the playlist index
	private int playlistOffset;

	// options menu
	private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner that arrived before the refresh menu item
     * existed. onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable and
     * saved across rotations.
     */
    private boolean needRefreshAction;
    
    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than
     * straight from resources. It controls onRestart reloading and onStop saving.
     */
    private boolean playlistExpandable = false;

	// media
	private Playlist playlist;
	
	/**
	 * These views are looked up lazily by the helpers below (setTimeText, setTitleText,
	 * updatePlayButtons), because the controls are inflated from a ViewStub.
	 */
	private TextView timeView;
	private ImageView artView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTitleText. It is saved in the bundle and compared with the "no track"
	 * string to decide whether a stop clears the title.
	 */
	private String statusText;
	
	// broadcasts
	// status
	private AudioService audioService;
	/**
	 * Registered in onStart only while null, and unregistered and nulled in onStop, so every
	 * registration is matched by one unregistration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Cache-service state: the bound AudioCacheService is used directly by the context-menu cache
	 * actions and by CacheSyncTask. The context-menu actions fall back to service intents while it
	 * is null.
	 */
	private CacheLoadTask cacheConnection;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Receives the AudioService once bound. On connect it refreshes the controls, restarts
	 * blinking if our playlist is paused, and reconciles the activity's playlist with the
	 * service's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose getService returns the running AudioService
			// instance, so both sides afterwards hold references to the same Playlist objects.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;

			// update the play buttons
			updatePlayback();

			// start animation
			if (audioService != null && isPlayingPlaylist() == true
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blinking is stopped in onStop, so a paused session only resumes blinking when
				// the service reconnects here.
				startBlinking();
			}

			// sync service playlist with activity playlist, play it if
			// first launch
			if (playlist != null && audioService != null) {
				// Three outcomes follow. If the service has no playlist, or an empty one, it is
				// given ours. If its playlist matches ours, we adopt the service's instance, so
				// the current index and state it tracks show in the list. Otherwise the service
				// keeps playing whatever it had.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist) == true) {
					// After this assignment the activity and the service hold one shared Playlist,
					// so index changes made by either are seen by both.
					playlist = servicePlaylist;

					audioService.syncPlaylist();
					audioService.setAutoPlay(false);

					// sync playlist in case it has updated
					PlaylistAdapter audioAdapter = (PlaylistAdapter)getListAdapter();
					if (audioAdapter != null) {
						audioAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Only a fresh start (no saved state) may play track 0, and only once, under the
				// same rule as updateList. The flag is cleared so a later reconnect does not
				// restart playback. updateList clears it too.
				if (firstLaunch) {
					// The service may play track 0 only when it is stopped, or when it is paused
					// on a different playlist. A paused session of this same playlist is left
					// paused.
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && isPlaylist == false)) {
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is asked for the item named "Radio97420_cache.dat". On
	 * disconnect the connection bookkeeping is cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			audioCacheService.requestItem("Radio97420_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnection = null;
		}
	};
	
	// ===========================================================
	// Sync playlists
	// ===========================================================
	
	private void syncPlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping the service's position. With
		// no service or no new playlist, nothing happens. When the service's playlist differs from
		// ours but is the same playlist as the new one, the new playlist's index is moved to the
		// track the service is playing. The service's playback state is then copied into it, and
		// the service is given it and told to sync.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			Playlist.resetSeed();
			// The index is only recomputed when the service's playlist is not already equal to the
			// activity's. If it belongs to an unrelated playlist, the method returns without
			// touching the service at all.
			if (audioPlaylist.isEqualTo(playlist) == false) {
				if (audioPlaylist.isSamePlaylist(newPlaylist) == false)
					return;

				// sync index with the track the service is playing
				int index = audioPlaylist.getCurrentIndex();
				// The service's stored index is trusted only if it points at the item the service
				// reports as current. Otherwise the item is searched in the new playlist, first by
				// identity and then by uri. For example, an item at index 4 in the old list and
				// index 6 in the reloaded list ends up as index 6.
				if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						index = newPlaylist.indexOf(audioItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(audioItem.getUri());
						}
					} else {
						index = -1;
					}
				}
				// When neither lookup finds the track (index stays -1), the new playlist keeps its
				// own current index.
				if (newPlaylist.isValidIndex(index) == true) {
					newPlaylist.setCurrentIndex(index);
				}
			}
					
			// sync state
			newPlaylist.setPlaybackState(audioService.getState());
		}
		
		// update the audio service with this new playlist
		audioService.setPlaylist(newPlaylist);
		// Called after setPlaylist so the service adopts the new playlist's current index and
		// state.
		audioService.syncPlaylist();
	}
	
	// ===========================================================
	// Activity Functions
	// ===========================================================

	@SuppressWarnings("deprecation")
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Builds the controls, restores the track-info and refresh state from the bundle, then
		// either starts a manager load or builds the playlist from resources. Finally it records
		// volume routing and the display rotation.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// controls
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root
		// with the id from radio_controls, which later findViewById calls for play, pause and stop
		// rely on.
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View controlsFrame = controlsStub.inflate();
			if (controlsFrame == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
                // set track title
                final TextView titleView = (TextView) controlsFrame.findViewById(R.id.track_title);
                if (titleView != null) {
                	try {
                		// ColorParser.parse throws IllegalArgumentException for an unparsable
                		// string, which is caught so the layout's own color remains.
                		titleView.setTextColor(ColorParser.parse("#bebebe"));
                	} catch (IllegalArgumentException ex) {
                		// use default color
                	}
                }
			}
		}
		
        // get the buttons
        if(playButton == null) {
        	// Each button is looked up only if still null and gets this activity as its click
        	// listener; onClick dispatches on the view id.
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
        
		// get theme
		if (themeId == -1)
			themeId = ThemeHelper.getThemeId(this);
		
		// action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The resolver result is passed to setupActionBar, then applyTheme applies themeId,
			// which was resolved just above from ThemeHelper when still -1.
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();

		// contextual menu
		registerForContextMenu(listView);
		
		// get state
		boolean gettingTrackInfo = false;
		// Restores the track-info dialog data and the refresh flags saved in onSaveInstanceState.
		// A restored statusText is pushed to the title view immediately.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored trackInfoItem means a fetch was in progress when the activity was
			// destroyed. This influences the cache age passed to loadPlaylist below.
			gettingTrackInfo = trackInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// statusText is checked for null before it is written to the title view.
			if(statusText != null)
			    setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start may auto-play, so a restored activity never restarts playback by
		// itself.
		firstLaunch = (savedInstanceState == null);
		
		// If the manager is already loading or expanding, starting another request would duplicate
		// the work. In that case the activity just waits for the manager's broadcast, and shows
		// the spinner if an expansion is running.
		boolean wasLoadingOrExpanding = Radio97420_PlaylistManager.isLoadingOrExpanding(this);
		if (!wasLoadingOrExpanding) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio97420_track_types, R.array.Radio97420_track_files);
    		// start playlist
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			// With the track-info dialog showing or pending, the age is 0 ms; otherwise it is
    			// 1*24*60*60*1000 = 86,400,000 ms, one day. The value is sent to the manager as
    			// the MAX_AGE_MILLISECS extra.
    			long maxAgeMillis = (showingTrackInfo || gettingTrackInfo ? 0*24*60*60*1000 : 1*24*60*60*1000);
    			loadPlaylist(maxAgeMillis);
    		} else {
    			//set up playlist from resources
    			playlist = new Playlist.PlaylistBuilder(this)
	        		.setFolder("Radio97420/radio_playlist_464585_378700_97420")
	        		.setResources(this, R.array.Radio97420_track_files, 
	        			  R.array.Radio97420_track_titles, 
	        			  R.array.Radio97420_track_descriptions, 
	        			  R.array.Radio97420_track_types)
	        		.setLoadMode(Playlist.LoadMode.AUTOMATIC)
	        		.setShuffleMode(getShuffleMode())
	        		.setRepeatMode(Playlist.RepeatMode.OFF)
	        		.setOwner(getClass().getName())
	        		.build();
    			// Builds or refreshes the adapter, restores the scroll position and, on a fresh
    			// start, may start track 0.
    			updateList(listView);
    		}
    	} else {
    		// only check if the playlist is expandable when the activity
    		// has just started (not restored from a bundle)
    		if (savedInstanceState == null) {
        		// A restored bundle already carries playlistExpandable and needRefreshAction, so
        		// they are recomputed only on a fresh start.
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio97420_track_types, R.array.Radio97420_track_files);
        		needRefreshAction = playlistExpandable;
    		}
    		// make sure refresh is happening
    		if (Radio97420_PlaylistManager.isExpanding(this)) {
    			// If the refresh menu item does not exist yet, this only sets
    			// startProgressWhenReady for onCreateOptionsMenu to pick up.
    			showRefreshing();
    		}
		}

		// Hardware volume keys adjust the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);
		
    	// save screen rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
		// getDefaultDisplay can be null, in which case rotation keeps -1.
		Display display = wm.getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
	}

	@Override
	protected void onStart() {
		// Binds the audio service if no bind is active or pending, registers the three receivers,
		// and refreshes the controls from whatever service state is already known.
		super.onStart();

    	LifecycleHelper.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, themeId);
		
		// set the play mode
		playerType = PodcastPreferences.getPlayMode(this);

		// The START action and the PLAYER_TYPE extra of 3 go with the bind; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (serviceBound == false && serviceBinding == false) {
			// store binding to indicate that the binding process to the service has started
			serviceBinding = true;
			
			Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
	    	// Only intents whose action is one of these five and whose category set matches
	    	// DEFAULT reach AudioServiceReceiver.
	    	IntentFilter audioFilter = new IntentFilter(
	    			"com.selrinex.broadcast.STATE_CHANGED");
	    	audioFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
	    	audioFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
	    	audioFilter.addAction("com.selrinex.broadcast.ERROR");
	    	audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if(audioServiceReceiver != null)
	    	    registerReceiver(audioServiceReceiver, audioFilter);
		}
		
		if (ringtoneReceiver == null) {
			// Receives the result broadcasts of SetRingtoneService, which setRingtone starts.
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.selrinex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			    registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistManagerReceiver == null) {
			// Receives the manager's load, expand, save and error broadcasts, which are handled by
			// PlaylistManagerReceiver.
			IntentFilter playlistFilter = new IntentFilter(
					"com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selrinex.Radio97420.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			    registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		
		//update playback controls
		updatePlayback();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// if the playlist is expandable check if a newer version can be loaded
		if (playlistExpandable) {
			// On a restart only the manager's last status is acted on. An EXPANDED status triggers
			// a new expansion, and SAVED reloads with a one-day (86,400,000 ms) maximum age. Any
			// other status does nothing.
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97420_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applied here rather than in onRestoreInstanceState because the adapter may only be set
		// by onCreate or a broadcast before resume.
		if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	// Explicitly handle the case where the user presses Back
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
	    super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// savePosition stores the list scroll position and the playlist state in the activity
		// preferences, where updateList reads them back.
		LifecycleHelper.onPause(this);
		super.onPause();
		savePosition();
		
		// Cleared here and set again by onRetainNonConfigurationInstance.
		retaining = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	// ===========================================================
	// Player functions
	// ===========================================================
	
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding it. It
		// then tears down everything onStart set up, stops the cache sync, the blinking and the
		// progress updates, and drops view references.
		super.onStop();
		
		// if not saving or expanding, then save the playlist
		if (playlistExpandable && Radio97420_PlaylistManager.isSavingOrExpanding(this) == false) {
			// savePlaylist registers the activity's playlist with the manager before sending SAVE,
			// so the manager writes whatever the list currently shows.
			savePlaylist();
		}

        // cancel(true) interrupts the background loop, which checks isCancelled between items, and
        // onPostExecute then skips the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		
		// unbind the service
		if (serviceBound == true) {
			// unbindService is only legal for a completed bind, hence the serviceBound guard. Both
			// flags are reset so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Both start again after the next start: the blinking from onServiceConnected while still
		// paused, progressRunnable from updatePlayback while playing.
		if (blinkTimer != null) {
			// The time label is made visible again so a stop mid-blink cannot leave it hidden.
			blinkTimer.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			// removeCallbacks only drops copies of progressRunnable posted on timeView.
			timeView.removeCallbacks(progressRunnable);
		}
		
		// Nulling these forces a fresh lookup later. With titleView null, updatePlayback also
		// rewrites the now-playing title on the next start.
		titleView = null;
		seekBar = null;
		
		// hideRefreshing also clears startProgressWhenReady, so a pending spinner request does not
		// survive the stop.
		hideRefreshing();
		
    	LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
        // Cancels any track-info fetch, so its callback cannot show dialogs on a destroyed
        // activity. It then drops the service reference and the album art drawables.
        LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		// The service reference is dropped after the fetch is cancelled. The bind itself was
		// already released in onStop.
		audioService = null;
		
        // Clearing both the image and the background releases the drawables before the view
        // reference is dropped.
        if (artView != null) {
        	artView.setImageDrawable(null);
        	artView.setBackgroundDrawable(null);
        	artView = null;
        }
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retaining = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        // Also kept in the listState field, which onResume applies and then clears.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
		// Written only while a fetch is pending, so on restore a missing key reads back as null
		// and means no fetch.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if(showingTrackInfo && infoView != null) {
        	View scrollview = infoView.findViewById(R.id.scrollview);
        	if(scrollview != null) {
        		trackInfoScrollY = scrollview.getScrollY();
        	    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Stashed until onResume, which applies it after the adapter is in place.
        listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Starts a background expansion. An empty playlist with the folder and modes is registered
	 * with the manager. The EXPAND intent carries the resource ids of the four track arrays and
	 * the file name, plus SAVE_AFTER_EXPANDING set to true. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		// expand the playlist in background by firing an intent to the
		// playlist manager and indicate that the playlist should be saved
		// after expanding
		Intent updateIntent = new Intent("com.selrinex.Radio97420.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Radio97420_PlaylistManager.class);
		Playlist expandedPlaylist = new Playlist.PlaylistBuilder(this)
			.setFolder("Radio97420/radio_playlist_464585_378700_97420")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		// If no playlist could be built, the user is told, and the list is refreshed with the
		// playlist already held.
		if (expandedPlaylist != null) {
			Radio97420_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			updateIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97420_track_files);
			updateIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97420_track_titles);
			updateIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97420_track_descriptions);
			updateIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97420_track_types);
			updateIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97420_playlist.json");
			updateIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(updateIntent);
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * Creates the adapter on first use or points the existing one at the current playlist. It then
	 * restores the saved scroll position, defaulting to index 0 and offset 0, and applies the
	 * fresh-start auto-play rule.
	 */
	private void updateList(ListView listView) {
		if (listView != null) {
	        if (getListAdapter() == null) {
	        	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97420));
			} else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter)getListAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			// restore position
			SharedPreferences playerPreferences = getPreferences(MODE_PRIVATE);
			if (playerPreferences != null) {
				// setSelectionFromTop(position, top) puts row position with its top edge at top
				// pixels. For example, listIndex 5 and listTop -12 show row 5 scrolled 12 px up,
				// as savePosition recorded it.
				int position = playerPreferences.getInt("listIndex", 0);
				int top = playerPreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			
			// Needs both a playlist and a connected service. If the service is not bound yet,
			// firstLaunch stays true and onServiceConnected applies the same rule.
			if (firstLaunch && playlist != null && audioService != null) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isPlaylist == false)) {
					playTrack(0);
				}
				firstLaunch = false;
			}
		}
	}
	
	/**
	 * Requires the list adapter to be set. The playlist's index is moved first, even if playback
	 * cannot start; the service is then given this playlist and sent a PLAY intent carrying the
	 * track index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem == null || audioService == null)
			return;

		int trackIndex = index;
		
		audioService.setPlaylist(playlist);
		audioService.syncPlaylist();
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		// The TRACK_INDEX extra tells the play action which track to start; it is the index passed
		// in, as used for the adapter lookup above.
		intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		
		// Forces updatePlayback to re-read the now-playing text for the new track.
		titleView = null;
		// startService alone keeps the service running. If the activity is not bound, it also
		// binds with the same intent, so onServiceConnected refreshes the UI later; otherwise the
		// controls are updated now.
		if (serviceBound == false) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayback();
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// List positions are shifted by playlistOffset to get a playlist index; negative results
		// are ignored.
		int track = playlistOffset + position;
		if (track >= 0) {
			playTrack(track);
		}
		super.onListItemClick(listView, view, position, id);
	}
	
	// ===========================================================
	// Option Menu functions
	// ===========================================================

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to both the service and the playlist. It then persists the enum name
		// under REPEAT_MODE in the shared "com.selrinex.AudioActivity" preferences, which
		// getRepeatMode reads back. commit() writes synchronously.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates the activity's playlist and the service's playlist separately, since they may be
	 * different objects. It then persists the enum name under PLAYLIST_MODE for getShuffleMode's
	 * fallback.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.setShuffleMode(shuffleMode);
		AudioService service = audioService;
        Playlist playerPlaylist = (service != null ? service.getPlaylist() : null);
        if (playerPlaylist != null) {
        	playerPlaylist.setShuffleMode(shuffleMode);
        }
		
		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Precedence: the activity's playlist first, then the service, then the saved preference, and
	 * finally SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
				String savedMode = (settings != null ? settings.getString("PLAYLIST_MODE", null) : null);
				shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL);
			}
		}
		return shuffleMode;
	}

	/**
	 * Unlike getShuffleMode, this reads only the saved preference and defaults to OFF. The onClick
	 * repeat cycle therefore follows what setRepeatMode last saved.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		String savedRepeat = (settings != null ? settings.getString("REPEAT_MODE", null) : null);
		return (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
	}
	
	// ===========================================================
	// Options menu functions
	// ===========================================================

	private void savePosition() {
		// Records the first visible row and its pixel offset. With no child views, for example an
		// empty list, the offset is 0. The playlist's player state name and current index are
		// stored alongside under playerState and currentTrack.
		int position = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences playerPreferences = getPreferences(MODE_PRIVATE);
		if (playerPreferences != null) {
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	// ===========================================================
	// Menu functions
	// ===========================================================

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share item is kept only when showShareAction is set, and it is removed otherwise.
		// The refresh item is looked up after both menus are inflated and is removed unless
		// needRefreshAction is set.
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction == true) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (mShareActionProvider != null) {
				    mShareActionProvider.setShareHistoryFileName("share_history.xml");
			        mShareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Shows a spinner that was requested before this menu existed; showRefreshing then
            // clears the pending flag.
            if (startProgressWhenReady) {
            	showRefreshing();
            }
		} else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// result is true for items the switch handles.
		boolean result = false;

		final int itemId = item.getItemId();
		switch (itemId) {
		
		case R.id.stop:
			if(audioService != null)
			    startService(new Intent(audioService.getStopAction(), null, Radio97420.this, audioService.getClass()));
			result = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first, so that updateList restores it when the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
            final Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
			result = true;
			break;
			
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.repeat_mode_off:
		{
			// Repeat items are handled only once a playlist exists; otherwise they fall through to
			// ThemeHelper and the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		}
		case R.id.goto_current_track:
		{	
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		}
		
		// the default functions are handled by the ThemeHelper
		if(result == true || ThemeHelper.handleOptionsItem(this, item) == true 
				|| super.onOptionsItemSelected(item) == true) {
			// Through short-circuit evaluation, ThemeHelper.handleOptionsItem and then the
			// superclass are asked only about items the switch left unhandled. Either returning
			// true marks the item as handled.
			result = true;
		}

		return result;
	}
	
	private boolean isPlayingPlaylist() {
		// True only when the service is bound and its playlist is the same playlist as the
		// activity's. The receivers and control updates use it to ignore playback of other
		// playlists.
		AudioService service = audioService;
		return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
	}
	
	// ===========================================================
	// Context Menu functions
	// ===========================================================

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries use the group id as the action and the list position as the item id.
		// onContextItemSelected adds playlistOffset back to reach the track. Only valid tracks get
		// entries, and only an existing item gets the track-info entry.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int track = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(track) == true) {
			final AudioItem audioItem = playlist.getItem(track);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone is offered only on devices with telephony, matching the check that
			// setRingtone repeats.
			if (canRingtone && isGsmPhone())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (canNotification)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (canAlarm)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean result = false;
		
		// The item id carries the list position set in onCreateContextMenu, and -1 marks items
		// added elsewhere.
		final int itemID = item.getItemId(); // list position

		// Groups without a case go to the superclass and return its answer directly. Every case
		// below, whether or not it acted, makes the method return true.
		if (itemID != -1) { 
			int track = playlistOffset + itemID;
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1: {
				if (canRingtone) {
					// setRingtone re-checks storage, the live-stream type and telephony before
					// starting the service.
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (canNotification) {
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (canAlarm) {
					setRingtone(track, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 4: {
				Intent shareIntent = null;
				// Shares describeItem's text for the chosen track. Missing item or playlist cases
				// only show a toast.
				if (canShare) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							String listening = describeItem(audioItem);
							// Falls back to a generic "listening to <app name>" text when the
							// description comes out empty.
							if (listening.length() == 0) {
								listening = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
		    	if(playlist != null) {
		            final AudioItem audioItem = playlist.getItem(track);
		            if(audioItem != null) {
		            	audioItem.getType().isLiveStream();
	                    // Storing the item before showDialog(3) matters, because onPrepareDialog
	                    // reads trackInfoItem to start the fetch. With it null, the dialog
	                    // immediately removes itself.
	                    trackInfoItem = audioItem;
	                    showDialog(3);
		            }
		    	}
		    	break;
			}
			case 11: {
			    // Downloads a cacheable, non-live track with the autoplay argument true. When the
			    // cache service is not bound, the same request goes out as a DOWNLOAD intent with
			    // AUTOPLAY true.
			    if(playlist != null) {			    
					AudioItem audioItem = playlist.getItem(track);
			    	if(audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			    	    if(audioCacheService != null) {
					    	audioCacheService.downloadItem(audioItem.getUri(), false, true);
			    	    } else {
							Intent cacheIntent = new Intent(
									"com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selrinex.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
			    	    }
			    	}
			    }
				break;
			}
			case 12: {
		        // The same as group 11 but with autoplay false, in both the direct call and the
		        // intent.
		        if(playlist != null) {			    
					AudioItem audioItem = playlist.getItem(track);
			    	if(audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			    	    if(audioCacheService != null) {
					    	audioCacheService.downloadItem(audioItem.getUri(), false, false);
			    	    } else {
							Intent cacheIntent = new Intent(
									"com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selrinex.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
			    	    }
			        }
		        }
			    break;
			}
			case 13: {
			    // Cancelling needs the bound cache service; unlike download and delete, there is
			    // no intent fallback.
			    if(playlist != null && audioCacheService != null) {			    
			    	AudioItem audioItem = playlist.getItem(track);
			    	if(audioItem != null) {
				    	audioCacheService.cancelDownload(audioItem.getUri());
			    	}
			    }
				break;
			}
			case 14: {
				// Groups 14 and 15 both start the track through playTrack.
				playTrack(track);
				break;
			}
			case 15: {
				playTrack(track);
				break;
			}
			case 16: {
				// pause if this is the current track of the playing playlist
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				// stop if this is the current track of the playing playlist
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				// Rewinds the track. For the current track of the playing playlist, the service
				// position is reset and the cached byte count is set to 0. For any other track
				// only the byte count is cleared, which needs the cache service. The list redraws
				// only if something changed.
				if (audioService != null && playlist != null) {
					boolean updateView;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setBytes(playlist.getUri(track), 0);
						}
						updateView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setBytes(playlist.getUri(track), 0);
						updateView = true;
					} else {
						updateView = false;
					}
					if (updateView) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
			    // Deletes the track's cached data, directly through the bound cache service or,
			    // when unbound, through a DELETE intent.
			    if(playlist != null) {			    
			    	AudioItem audioItem = playlist.getItem(track);
			    	if(audioItem != null) {
			    	    if(audioCacheService != null) {
					    	audioCacheService.deleteItem(audioItem.getUri());
			    	    } else {
							Intent cacheIntent = new Intent(
									"com.selrinex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selrinex.extra.FROM_URI",
									audioItem.getUri());
							startService(cacheIntent);
			    	    }
				    }
			    }
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			} // end switch
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	// ===========================================================
	// Dialog functions
	// ===========================================================
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// id 0 comes from DialogFactory, id 2 is the track-info dialog, id 3 is the fetch progress
		// dialog, and any other id goes to the superclass.
		Dialog dialog;
		switch (id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
		case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so that onPrepareDialog can fill its fields and onSaveInstanceState
            // can read the scroll position.
            infoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok,
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
 				        // Clearing the flag on OK or cancel keeps a later rotation from reopening
 				        // the dialog.
 				        showingTrackInfo = false;
					}
            	}
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
    			public void onCancel(DialogInterface dialog) {
				    showingTrackInfo = false;
     			}
            })
            .create(); 
			break;
		}
		case 3: {
			// Indeterminate, because none of the fetch tasks report progress. Cancelling it
			// cancels the running task and removes the dialog, so the next showDialog(3) builds it
			// fresh.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
						    removeDialog(3);
						}
					}
				}
			);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}		 
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each showing of dialog 2 refreshes all sections from the track* fields. Artist, album,
		// year, stream metadata and description each have a heading, a divider line and a text
		// view. All three are hidden when the value is null or empty.
		if (id == 2) {
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (showingTrackInfo == false || infoView == null) {
				return;
			}
			TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
			if(titleView != null) {
				// An empty title falls back to the "track has no title" string instead of a blank
				// line.
				if(trackTitle != null && trackTitle.length() > 0) {
				    titleView.setText(trackTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			View header = infoView.findViewById(R.id.artist_heading);
			View line = infoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)infoView.findViewById(R.id.artist_text);
			if(trackArtist != null && trackArtist.length() > 0) {
                if(header != null)
                	header.setVisibility(View.VISIBLE);
                if(line != null)
                	line.setVisibility(View.VISIBLE);
				if(textView != null) {
				    textView.setText(trackArtist);
				    textView.setVisibility(View.VISIBLE);
				}
				
			} else {
                if(header != null)
                    header.setVisibility(View.GONE);
                if(line != null)
                	line.setVisibility(View.GONE);
				if(textView != null)
				    textView.setVisibility(View.GONE);
			}
			
			header = infoView.findViewById(R.id.album_heading);
			line = infoView.findViewById(R.id.album_line);
			textView = (TextView)infoView.findViewById(R.id.album_text);
			if(trackAlbum != null && trackAlbum.length() > 0) {
                if(header != null)
                	header.setVisibility(View.VISIBLE);
                if(line != null)
                	line.setVisibility(View.VISIBLE);
				if(textView != null) {
				    textView.setText(trackAlbum);
				    textView.setVisibility(View.VISIBLE);
				}
			} else {
                if(header != null)
                    header.setVisibility(View.GONE);
                if(line != null)
                	line.setVisibility(View.GONE);
				if(textView != null)
				    textView.setVisibility(View.GONE);
			}
			
			header = infoView.findViewById(R.id.year_heading);
			line = infoView.findViewById(R.id.year_line);
			textView = (TextView)infoView.findViewById(R.id.year_text);
			if(trackYear != null && trackYear.length() > 0) {
                if(header != null)
                	header.setVisibility(View.VISIBLE);
                if(line != null)
                	line.setVisibility(View.VISIBLE);
				if(textView != null) {
				    textView.setText(trackYear);
				    textView.setVisibility(View.VISIBLE);
				}
			} else {
                if(header != null)
                    header.setVisibility(View.GONE);
                if(line != null)
                	line.setVisibility(View.GONE);
				if(textView != null)
				    textView.setVisibility(View.GONE);
			}
			
			
			header = infoView.findViewById(R.id.shoutcast_heading);
			line = infoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
			if(trackShoutcast != null && trackShoutcast.length() > 0) {
                if(header != null)
                    header.setVisibility(View.VISIBLE);
                if(line != null)
                	line.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
                if(header != null)
                	header.setVisibility(View.GONE);
                if(line != null)
                	line.setVisibility(View.GONE);
				if(textView != null)
				    textView.setVisibility(View.GONE);
			}
			
			header = infoView.findViewById(R.id.description_heading);
			line = infoView.findViewById(R.id.description_line);
			textView = (TextView)infoView.findViewById(R.id.description_text);
			if(trackDescription != null && trackDescription.length() > 0) {
                if(header != null)
                	header.setVisibility(View.VISIBLE);
                if(line != null)
                	line.setVisibility(View.VISIBLE);
				if(textView != null) {
				    textView.setText(trackDescription);
				    textView.setVisibility(View.VISIBLE);
					// The scroll is posted because scrollTo before layout would be clamped against
					// a view with no measured content.
					final ScrollView scrollview = (ScrollView)infoView.findViewById(R.id.scrollview);
					if(scrollview != null) {
						// restore the scroll position once laid out
						scrollview.post(new Runnable() {
							@Override
							public void run() {
							    scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
                if(header != null)
                	header.setVisibility(View.GONE);
                if(line != null)
                	line.setVisibility(View.GONE);
				if(textView != null)
				    textView.setVisibility(View.GONE);
			}
			
		} else if(id == 3) {
			// Each showing of dialog 3 starts a fetch for trackInfoItem. Live streams query stream
			// metadata, assets read the file's tags, and other items are read remotely. Every
			// callback removes dialog 3 and then opens dialog 2 with the results.
			final AudioItem audioItem = trackInfoItem;
			if(audioItem == null) {
				if(handler != null) {
		            // Removal is posted because the dialog is still being prepared for showing at
		            // this point.
		            handler.post(new Runnable() {
		                @Override
		                public void run() {
							removeDialog(3);
							Toast.makeText(Radio97420.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	    		
		    	        }
		            });
		        }
				return;
			}
			if(audioItem.getType().isLiveStream()) {
				//get shoutcast metadata
				trackInfoItem = audioItem;
				// Builds the dialog text from the metadata. With no metadata, or the empty
				// instance, only the item's title and description are shown.
				MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
            		@Override
					public void onMetadata(ShoutcastInfo metadata) {
						removeDialog(3);
						trackInfoItem = null;
						final String property = System.getProperty("line.separator");

						if(metadata != null && metadata != ShoutcastInfo.empty()) {
                            // An empty song title leaves just the item title. For example, title
                            // "Station" and song "Tune" give "Station", two line separators, then
                            // "Tune".
                            if(metadata.getSongTitle().length() > 0)
                                trackTitle = audioItem.getTitle() + property + property + metadata.getSongTitle();
                            else
                            	trackTitle = audioItem.getTitle();
                            // A non-zero status reads as online, and any other value as offline.
                            // It is followed by one line each for current and unique listeners,
                            // peak, max and bitrate.
                            trackShoutcast = ( metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + property
									+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
									+ property + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
									+ property + getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
        							+ property + getString(R.string.metadata_bitrate, metadata.getBitrate());
						} else {
                            trackTitle = audioItem.getTitle();
						    trackShoutcast = "";
						}
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
						trackDescription = audioItem.getDescription();
						trackInfoScrollY = 0;
					    showingTrackInfo = true;
						trackInfoTask = null;
					    showDialog(2);
					}
				};
				// execute runs the query off the UI thread and delivers the callback back on it,
				// where dialog calls are allowed.
				MetadataTask task = new MetadataTask(callback);
				// save the task so it can be cancelled
				trackInfoTask = task;
				task.execute(new String[]{audioItem.getUri()});
			} else {
				trackInfoItem = audioItem;
				TrackInfoListener callback = new TrackInfoListener() {
            		@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						removeDialog(3);
						trackInfoItem = null;
                        trackTitle = audioItem.getTitle();
                        if(trackInfo != null) {
                            trackArtist = trackInfo.getArtist();
                            trackAlbum = trackInfo.getAlbum();
                            trackYear = trackInfo.getYear();
                        } else {
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                        }
					    trackShoutcast = "";
						trackDescription = audioItem.getDescription();
						trackInfoScrollY = 0;
					    showingTrackInfo = true;
						trackInfoTask = null;
					    showDialog(2);
					}
				};
				//local
				if(audioItem.isAsset()) {
		            AssetInfoTask task = new AssetInfoTask(callback);
		            trackInfoTask = task;
		            try {
		            	// remember the file is stored in the assets directory
		            	String path = audioItem.getUri();
		            	// For example, uri "a.mp3" with folder "F" becomes "F/a.mp3", while a null
		            	// or empty folder leaves the uri as it is.
		            	String dir = (playlist != null ? playlist.getFolder() : "Radio97420/radio_playlist_464585_378700_97420");
		            	if(dir != null && ("".equals(dir) == false))
		            		path = dir + "/" + path;
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor. The catch below then shows the dialog with title and
						// description only.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
		            } catch (IOException e) {
		            	e.printStackTrace();
		            	trackInfoTask = null;
		    			trackInfoItem = null;
		    			if(handler != null) {
		    	            // Posted so the progress dialog is removed after the current prepare
		    	            // finishes; the info dialog then opens without tag data.
		    	            handler.post(new Runnable() {
		    	                @Override
		    	                public void run() {
		    	        		    removeDialog(3);
		    						trackInfoItem = null;
		    						trackInfoTask = null;
		                            trackTitle = audioItem.getTitle();
		                            trackArtist = "";
		                            trackAlbum = "";
		                            trackYear = "";
		    						trackShoutcast = "";
		    						trackDescription = audioItem.getDescription();
		    						trackInfoScrollY = 0;
		    					    showingTrackInfo = true;
		    					    showDialog(2);
		                        }
		                    });
		    	        } 
		            }
				} else {
					//remote
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
		            trackInfoTask = task;
		    	    task.execute(new String[]{audioItem.getUri()});
				}
			}
		}
	}
	
	// ===========================================================
	// Activity Callback
	// ===========================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results) { 
		super.onActivityResult(requestCode, resultCode, results);
	}

	// ===========================================================
	// Receivers
	// ===========================================================
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97420 activity;
		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this activity's playlist. It then
	 * updates the title, the time label, the seek bar, the play/pause buttons and the blinking
	 * from the service's state broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if(isPlayingPlaylist() == false)
				return;
			if("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold the name of a PlaybackState constant; valueOf throws
				// for any other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state) {
				case Preparing:
					// Preparing clears the position to 0:00, shows the pause button and stops any
					// blinking.
					if(audioService != null)
						setTitleText(audioService.getNowPlayingText());
                	updatePlayButtons(true);
                	stopBlinking();
	                // update the visible items
	                if(seekBar != null)
	                    seekBar.setProgress(0);
	                setTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
                	updatePlayButtons(false);
                	stopBlinking();
					// A stop clears the title, unless it is showing the "no track" text.
					if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					    setTitleText("");
					break;
				case Playing:
                	// updatePlayback also restarts the once-a-second progress runnable.
                	updatePlayback();
                	updatePlayButtons(true);
                	stopBlinking();
					break;
				case Paused:
                	updatePlayButtons(false);
                	startBlinking();
			        break;
				default:
					break;
				}
				
				// Redraws the rows so each one reflects the new playback state.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only if it was found; the time label is updated in both
				// cases.
				if(seekBar != null) {
	                int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
	                // update the seek bar position
		            seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
	                int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
				}
			} else if("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String message = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
	        	// Empty text becomes the "no track" string. Non-empty text is blanked while the
	        	// service is stopped, unless the title already shows "no track".
	        	if(message == null || message.length() == 0)
	                message = getString(R.string.no_track);
	        	else {
	        		if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped 
	        			&& statusText != null && statusText.equals(getString(R.string.no_track)) == false)
	                    message = "";   		
	        	}
		        setTitleText(message);
			} else if("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.selrinex.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
	        	// An error replaces the title only when the broadcast carries a message.
	        	if(message != null) {
		            setTitleText(message);
	        	}
			}
		}
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action) == true) {
            }
        }
    }
    
    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
     * missing saved playlist triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only hand the new playlist to the service if it is playing this playlist or none
				boolean playSet = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist) == true));
				// playSet, the repeat mode and the shuffle mode are all decided before the field
				// is replaced below. Because getShuffleMode checks the activity's playlist first,
				// the shuffle mode carries over from the old playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// getCurrentPlaylist returns the playlist the manager loaded; a null result leaves
				// everything unchanged.
				Playlist newPlaylist = Radio97420_PlaylistManager.getCurrentPlaylist();
		        if(newPlaylist != null) {
		        	playlist = newPlaylist;
		        	
					playlist.setRepeatMode(repeatMode);
			    	playlist.setShuffleMode(shuffleMode);
			    	
					// syncPlaylist moves the new playlist to the track the service is on before
					// the list shows it. The playlist is then saved back through the manager.
					syncPlaylist(playlist);

			    	updateList(getListView());
					savePlaylist();
		    		// When playSet is true, the service gets the new playlist again here, even if
		    		// syncPlaylist returned early.
		    		if (playSet) {
			    		audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
			    	}
					updatePlayback();
	            	if(audioService != null && isPlayingPlaylist() == true 
	            			&& audioService.getState() == AudioService.PlaybackState.Paused) {
	            		startBlinking();
	            	}
				}
			} else if ("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so one is built by expansion, which saves
				// afterwards.
				expandPlaylist();
			} else if ("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean playSet = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist) == true));
				// The same replacement as a load, without the save, because the expansion was
				// requested with SAVE_AFTER_EXPANDING.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
		        Playlist newPlaylist = Radio97420_PlaylistManager.getCurrentPlaylist();
		        if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
			    	playlist.setShuffleMode(shuffleMode);
					syncPlaylist(playlist);
			    	updateList(getListView());
		    		if (playSet) {
			    		audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
			    	}
		        }
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshing();
			} else if ("com.selrinex.Radio97420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selrinex.Radio97420.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs a UI change, namely hiding the spinner that
				// expandPlaylist showed.
				final String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
    }
    
    /**
     * Task to sync the cache status of items in the playlist
     * with the current cache mappings
     */
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Must be set before execute, because doInBackground reads activity.playlist and the two
    	 * services without a null check on activity.
    	 */
    	Radio97420 activity;
    	
    	@Override
    	protected final Object doInBackground(Object... params) {
    		boolean notify;
    		if (activity.playlist != null && activity.audioCacheService != null) {
    			boolean retainCache = CacheSettings.isCacheEnabled();
    			boolean resumeQueued = CacheSettings.isAutoDownload();
    			if (activity.audioService != null) {
    				boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    				// isCurrent only counts together with isPlaylist, so the placeholder item used
    				// for other playlists never affects a state change.
    				AudioItem currentItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
    				int itemCount = activity.playlist.size();
    				notify = false;
    				for (int i = 0; i < itemCount && !isCancelled(); ++i) {
    					AudioItem playlistItem = activity.playlist.getItem(i);
    					if (playlistItem != null) {
    						String id = playlistItem.getUri();
    						boolean isCurrent = playlistItem.isSameAs(currentItem);
    						if (activity.audioCacheService.hasItem(id)) {
    							CacheItem item = activity.audioCacheService.getItem(id);
    							// remove the cache mark unless the cached file is retained
    							if (item.isComplete() && !(retainCache && activity.isCacheFilePresent(id))) {
    								activity.audioCacheService.setSaved(id, false);
    								notify = true;
    							}
    							
    							// adjust the cache state
    							CacheItem.CacheState state = item.getState();
    							if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
    								if (playlistItem.isCacheable() && !playlistItem.getType().isLiveStream()) {
    									activity.audioCacheService.downloadItem(playlistItem.getUri(), false, false);
    								}
    							} else if ((state == CacheItem.CacheState.PLAYING 
    									|| state == CacheItem.CacheState.STREAMING)
    									&& (!isPlaylist || !isCurrent)) {
    								// An item left playing or streaming is reset unless it is the
    								// current item of the playlist the service is playing.
    								activity.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
    								notify = true;
    							}
    						}
    						// mark the current item as playing, streaming or paused
    						if (isPlaylist && isCurrent) {
    							// Streaming is checked inside isPlaying, so a streaming track is
    							// marked STREAMING rather than PLAYING.
    							if (activity.audioService.isPlaying()) {
    								if (activity.audioService.isStreaming()) {
    									activity.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
    									notify = true;
    								} else {
    									activity.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
    									notify = true;
    								}
    							} else if (activity.audioService.isPaused()) {
    								activity.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
    								notify = true;
    							}
    						}
    					}
    				}
    			} else {
    				// Without the audio service no item can be current, so only the saved marks
    				// are reconciled.
    				int itemCount = activity.playlist.size();
    				notify = false;
    				for (int i = 0; i < itemCount && !isCancelled(); ++i) {
    					AudioItem playlistItem = activity.playlist.getItem(i);
    					if (playlistItem != null) {
    						String id = playlistItem.getUri();
    						if (activity.audioCacheService.hasItem(id) && activity.audioCacheService.getItem(id).isComplete()
    								&& !(retainCache && activity.isCacheFilePresent(id))) {
    							activity.audioCacheService.setSaved(id, false);
    							notify = true;
    						}
    					}
    				}
    			}
    		} else {
    			if (activity.playlist != null) {
    				AudioCacheService service = activity.audioCacheService;
    			}
    			notify = false;
    		}
			return new Boolean(notify);
       	}
       	
       	@Override
    	protected final void onPostExecute(Object result) {
       	    Boolean notify = (Boolean)result;
       		// The list is redrawn only if a record changed and the task was not cancelled, for
       		// example by onStop.
       		if (!isCancelled() && notify) {
       			// update the list
       			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
       			if(adapter != null)
       				adapter.notifyDataSetChanged();
       		}
    	}

 		@Override
    	protected final void onCancelled() {
    	}
    }

	private boolean isCacheFilePresent(String id) {
		// False for a null or empty id or an unbound cache service. Otherwise the check is whether
		// the service's file path for the id exists on disk.
		return audioCacheService != null && id != null && id.length() > 0
				&& new File(audioCacheService.getFilePath(id)).exists();
	}
	
	private void showRefreshing() {
        // Until the options menu has been created there is no refresh item, so the request is
        // remembered instead.
        if (refreshItem != null) {
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	startProgressWhenReady = false;
        } else {
        	startProgressWhenReady = true;
        }
	}
	
	private void hideRefreshing() {
		if (refreshItem != null) {
            refreshItem.setActionView(null);
		}
   		// The pending flag is cleared even when there is no item, so a later menu creation does
   		// not show a stale spinner.
   		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the label visible, since the last tick may have hidden it.
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// Any blinking continues; this only rewrites the shown values.
		setTimeText("0:00");
	}
	
	private void updatePlayback() {
    	// Acts only when the service is playing this activity's playlist. For an active service it
    	// rewrites the title if needed and the position, where -1 shows as 0:00, and restarts the
    	// progress tick while playing. An inactive service shows 0:00. The buttons are set last.
    	if(audioService != null && isPlayingPlaylist() == true) {
	        if(audioService.isActive() == true) {
	        	if(titleView == null) {
	               setTitleText(audioService.getNowPlayingText());
	        	}
		       int pos = audioService.getPosition();
		       if(pos != -1) {
		    	   setTimeText(TimeFormatter.format(pos));
		       } else {
		           setTimeText("0:00");
	    	   }
           		if(audioService.isPlaying() && timeView != null) {
           			// The removal before posting keeps repeated calls from stacking several
           			// once-a-second ticks.
           			timeView.removeCallbacks(progressRunnable);
        	    	timeView.postDelayed(progressRunnable, 1000);
           		}
	        } else {
               setTimeText("0:00");
	        }
	        updatePlayButtons(audioService.isPlaying());
	    }
    }
	
	/**
	 * Re-reads the service position and reschedules itself one second later while the service
	 * keeps playing, so the chain ends by itself once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
            	if(seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1) {
               	        seekBar.setProgress(seekPos);
	                    setTimeText(TimeFormatter.format(seekPos));
                    } else {
               	        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
            	} else {
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1) {
	                    setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    	timeView.postDelayed(progressRunnable, 1000);
            	}
            }
        }
	};
	
	/**
	 * Looked up lazily by setTitleText and resetSeekBar. Both are nulled in onStop so the next
	 * start finds fresh views.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	
	private void loadPlaylist(long maxCacheAgeMillis) {
        // The manager reads FILENAME and MAX_AGE_MILLISECS. Its answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.selrinex.Radio97420.PlaylistManager.action.LOAD", null, this,
                Radio97420_PlaylistManager.class);
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97420_playlist.json");
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
        Intent saveIntent = new Intent("com.selrinex.Radio97420.PlaylistManager.action.SAVE", null, this,
                Radio97420_PlaylistManager.class);
        saveIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97420_playlist.json");
		// Registered before the intent is sent, because the SAVE intent carries no playlist
		// itself.
		Radio97420_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void updatePlayButtons(boolean isPlaying) {
    	// The pause button shows only while playing and the service plays this activity's
    	// playlist; in every other case play is shown.
    	if(isPlaying && isPlayingPlaylist() == true) {
    	    if(playButton == null)
           	    playButton = (ImageButton)findViewById(R.id.play);
    	    if(playButton != null) {
    		    playButton.setVisibility(View.GONE);
    	    }
    	    if(pauseButton == null)
           	    pauseButton = (ImageButton)findViewById(R.id.pause);
    	    if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
    	    }
    	} else {
    	    if(playButton == null)
           	    playButton = (ImageButton)findViewById(R.id.play);
    	    if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
    	    }
    	    if(pauseButton == null)
           	    pauseButton = (ImageButton)findViewById(R.id.pause);
    	    if(pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
    	    }
    	}
	}
	
    private void showToast(final String message) {
		// Null or empty messages are ignored, so callers may pass null to change a mode silently.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
    private void setTimeText(String time) {
    	if(timeView == null)
    	    timeView = (TextView)findViewById(R.id.time_current);
    	if(timeView != null)
    		timeView.setText(time);
    }
    
    private void setTitleText(String title) {
    	// statusText is updated even if the title view cannot be found yet, so onSaveInstanceState
    	// still keeps the text.
    	statusText = title;
    	if(titleView == null)
    		titleView = (TextView)findViewById(R.id.track_title);
    	if(titleView != null)
    		titleView.setText(title);
    }

	// ===========================================================
	// Sharing
	// ===========================================================

	private Intent createShareIntent() {
		// Uses the service's now-playing text plus a shareable uri when the service is active.
		// Otherwise it uses the playlist's current item through describeItem, and finally a
		// generic "listening to <app name>". For example, "Tune" with a shareable uri "u" becomes
		// the formatted listening text, a space, then "u".
		String listening = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				listening = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				if (listening.length() > 0) {
					listening = listening + " ";
				}
				listening = listening + audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listening = describeItem(playlist.getCurrentItem());
		}
		if (listening.length() == 0) {
			listening = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
		return shareIntent;
	}

	// builds "title (artist, album, year)" followed by the uri when shareable
	private String describeItem(AudioItem audioItem) {
		String description;
		if (audioItem != null) {
			description = audioItem.getTitle();
			if (description != null && description.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example, title "Song" with no artist, album "Disc" and year "1999" gives
				// "Song (Disc, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = description + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					description = details + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + audioItem.getUri();
				}
			} else {
				// Without a title, the uri alone is used, or an empty string if there is none.
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					description = audioItem.getUri();
				} else {
					description = "";
				}
			}
		} else {
			description = "";
		}
		// Every result, even an empty one, is wrapped in the listening_to format.
		return getString(R.string.listening_to, description);
	}
    
    @Override
    public void onClick(final View v) {
    	if(v == null) {
    		return;
    	}
    	final int id = v.getId();
    	// Play always resends this playlist to the service first. The TRACK_INDEX extra is the
    	// playlist's current index, or 0 without a playlist.
    	if(id == R.id.play) {
	        if(audioService != null) {
	           audioService.setPlaylist(playlist);
       	       audioService.syncPlaylist();
          	   Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97420.this, audioService.getClass());
               playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
		       startService(playIntent);
		    }
    	} else if(id == R.id.pause) {
	        if(audioService != null)
      	        startService(new Intent(audioService.getPauseAction(), null, Radio97420.this, audioService.getClass()));
    	} else if(id == R.id.stop) {
	        if(audioService != null)
      	        startService(new Intent(audioService.getStopAction(), null, Radio97420.this, audioService.getClass()));
    	} else if(id == R.id.prev) {
    		// Prev and next go to the service when it plays this playlist. Otherwise they only
    		// move the playlist's cursor and redraw the list, without starting playback.
    		if(isPlayingPlaylist() == true) {
  	           if(audioService != null)
                   startService(new Intent(audioService.getPreviousAction(), null, Radio97420.this, audioService.getClass()));
    		} else if(playlist != null) {
    			playlist.previous();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if(adapter != null)
                	adapter.notifyDataSetChanged();
    		} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if(id == R.id.next) {
    		if(isPlayingPlaylist() == true) {
	           if(audioService != null) 
                   startService(new Intent(audioService.getNextAction(), null, Radio97420.this, audioService.getClass()));
    		} else if(playlist != null) {
    			playlist.advance(Playlist.AdvanceMode.MANUAL);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if(adapter != null)
                	adapter.notifyDataSetChanged();
    		} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if(id == R.id.indicator_shuffle_box) {
    	    // Toggles between SEQUENTIAL and SHUFFLE, using the mode getShuffleMode reports.
    	    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    	       setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    	    } else {
    	       setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    	    }
    	} else if(id == R.id.indicator_repeat_box) {
    	    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
    	    Playlist.RepeatMode mode = getRepeatMode();
    	    switch(mode) {
    	        case OFF:  
    	      	    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    	            break;
    	        case ONE_TRACK:
    	      	    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    	            break;
    	        case ALL_TRACKS:
    	      	    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    	        default:
    	    	    break;
    	    }
    	}
    }
	
	/**
	 * Stops early without mounted external storage. It then rejects live streams and, for the
	 * phone ringtone type, devices without telephony. Only then does it start SetRingtoneService
	 * with the item, its folder and the ringtone type.
	 */
	private void setRingtone(int track, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) != true) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			// An out-of-range track leaves audioItem null and ends in the "could not get selected
			// item" toast.
			if(playlist.isValidIndex(track) == true)
				audioItem = playlist.getItem(track);
			if (audioItem != null) {
				if(audioItem.getType().isLiveStream()) {
				   Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
						Toast.LENGTH_LONG).show();		
				} else if (isGsmPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
					// can't set ringtone on Wi-Fi only devices
					Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM",  
							audioItem);
					ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER",  
							playlist.getFolder());
					ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();			
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
		}
	}

	/**
	 * Is it a phone?
	 *
	 * @return false for devices without telephony, e.g. Wi-Fi only devices, otherwise true
	 */
	private boolean isGsmPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as a phone, and so does a missing
        // TelephonyManager.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   	}
   	
   	private String getRingtoneTypeName(int type) {
   		String result = null;
		// Only the three RingtoneManager types used by the context menu are named; any other value
		// throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
   	}
}
