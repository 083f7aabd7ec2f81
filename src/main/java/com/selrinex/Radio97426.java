/*
 * Radio97426 is a list screen for a radio playlist. It plays tracks through a bound AudioService
 * and keeps its controls, time label and track title in step with that service through broadcasts.
 * The playlist is either built at once from resource arrays, or, when it is expandable, loaded or
 * expanded by Radio97426_PlaylistManager, which broadcasts the result back. Each new playlist is
 * then shown in the list and handed to the service. onStart binds the service and registers the
 * three receivers, and onStop saves, unbinds and unregisters them, so the service reference and
 * receivers only act between those calls. A track info lookup runs from the context menu to
 * progress dialog 3, then a background task, then the fields shown by dialog 2, and those fields
 * survive recreation through the saved instance state.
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
 * The activity itself is the click listener for the play, pause and stop buttons wired in
 * onCreate; onClick tells them apart by view id.
 */
public class Radio97426 extends SherlockListActivity implements View.OnClickListener {

	private static boolean initialized = true;
	/**
	 * One resolver is shared by every instance of the screen; onCreate asks it for the action bar
	 * setup value keyed by "list".
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	
	/**
	 * The constructor sets -1 and onCreate replaces it with the id from ThemeHelper; onStart, the
	 * share text and the theme menu handler all reuse it.
	 */
	int themeId;
	private PlayerType playerType;
	
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Holds the list being shown. It is null until onCreate builds it from resources or a playlist
	 * manager broadcast supplies it, which is why most handlers test it first. After
	 * onServiceConnected it may be the same object the service plays.
	 */
	private Playlist playlist;
	
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected and onStop
	 * leave the old reference in place, so code that runs after a restart may still see it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private CacheLoadTask loader;
	private boolean cacheServiceBound;
	
	private CacheRefreshTask cacheTask;
	
	private Toast toast;
	
	/**
	 * serviceBinding is set before bindService and serviceConnected is set in the callback;
	 * onStart binds only when both are false, so a bind already in flight is not started twice.
	 */
	private boolean serviceConnected;
	private boolean serviceBinding;

	/**
	 * The constructor sets the ringtone, notification and alarm flags to false and the share flag
	 * to true. onCreateContextMenu adds only the items whose flag is set, and
	 * onContextItemSelected checks the flag again.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationSoundAllowed;
	private boolean alarmSoundAllowed;
	private boolean shareAllowed;
	private boolean shareProviderEnabled;
	
	/**
	 * True only after a fresh create with no saved state. The first of onServiceConnected or
	 * refreshList that sees both a playlist and a service may start track 0, and then clears the
	 * flag so auto-start happens at most once.
	 */
	private boolean autoStartPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved in the instance state.
	 */
	private boolean needRefreshAction;
	
	private boolean playlistExpandable;
	
	/**
	 * Added to adapter positions to get playlist indexes in the click and context menu handlers.
	 * It stays 0 in the code shown, so a list position equals a playlist index.
	 */
	private int playlistOffset;
	
	/**
	 * Filled by onSaveInstanceState or onRestoreInstanceState, then applied once by onResume and
	 * cleared so a later resume does not jump back.
	 */
	private Parcelable listState;
	
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * in the instance state, and compared with the no_track string by the service receiver.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * Remembers a request to show the refresh spinner that was made before the refresh menu item
	 * existed; onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * trackInfoTask is the running lookup, pendingTrackItem the item being looked up, and
	 * showingTrackInfo whether dialog 2 is up. The string fields are written by the lookup
	 * listeners and read by onPrepareDialog, and all of them are saved for recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum; 
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	private ImageView albumArtView;
	
	/**
	 * The blink phase: when true, the next blink tick shows the time label, and when false it
	 * hides it.
	 */
	private boolean labelVisible;
	/**
	 * Used in onPrepareDialog to post work that must run after the current dialog preparation
	 * returns.
	 */
	private final Handler handler = new Handler();
		
	/**
	 * Runs the blink runnable from the constructor; it is started while the service is paused on
	 * this playlist and stopped for every other state.
	 */
	private BlinkTimer blinkHelper;
	
	private boolean retainingInstance;
	
	private int lastRotation;
		
	/**
	 * Only plain state can be set up here, because the constructor runs before onCreate. View
	 * fields start null and are looked up later on demand.
	 */
	public Radio97426() {
		themeId = -1;
		playerType = PlayerType.STREAM;
		
		toast  = null;
		
		serviceConnected = false;
		serviceBinding = false;
		
		ringtoneAllowed = false;
		notificationSoundAllowed = false;
		alarmSoundAllowed = false;
		
		shareAllowed = true;
		shareProviderEnabled = false;
		
		labelVisible = false;
		
		// Each tick shows the label if labelVisible is true, hides it otherwise, and then flips
		// the flag, so ticks alternate. For example, labelVisible false hides the label and sets
		// true, and the next tick shows it again. Before the time view is found, a tick does
		// nothing and does not flip the phase.
		blinkHelper = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (labelVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					labelVisible = !labelVisible;
				}
			}
		});
		
		lastRotation = -1;
		
		// Completes the bind started in onStart or playTrack. It reconciles this screen's playlist
		// with the one the service already holds and performs any pending auto-start.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder must be a ServiceBinder; anything else throws ClassCastException
				// here.
				audioService = (AudioService) ((ServiceBinder) binder).getService();
				serviceConnected = true;
				Playlist newPlaylist;
				newPlaylist = null;
				updateNowPlaying();
				// If the service is paused on this playlist when the bind completes, blinking
				// resumes, because the Paused broadcast that started it may have come while
				// unbound.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {					
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
				
				// If the playlist loads later, the playlist manager receiver hands it over
				// instead. If the service's playlist is neither empty nor a match, neither side is
				// changed here.
				if (playlist != null && audioService != null) {	// The playlist could have already loaded.
					newPlaylist = audioService.getPlaylist();
					// When the service has no playlist or an empty one, this screen's playlist is
					// given to it.
					if (newPlaylist == null || newPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
					} else if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						
						PlaylistAdapter arrayAdapter;
						
						arrayAdapter = (PlaylistAdapter) getListAdapter();
						
						if (arrayAdapter != null) {	// Update to the new items.
							arrayAdapter.setPlaylist(newPlaylist);
						}
						
					}
					
					if (autoStartPending) {
						// Starts track 0 only when the service is stopped, or is paused on a
						// different playlist; a paused track of this same playlist is left for the
						// user to resume.
						if (audioService.isStopped() || ((audioService.isPaused()) && (! playlist.isSamePlaylist(audioService.getPlaylist())))) {
							playTrack(0);
						}
						autoStartPending = false;
					}
				}
			}
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceConnected = false;
			}
		};
		
		// Once bound, the cache service is asked for the item named "Radio97426_cache.dat", and
		// cacheServiceBound records the bind.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
				cacheServiceBound = true;
				audioCacheService.requestItem("Radio97426_cache.dat");
			}
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				loader = null;
			}
		};
		
		currentTimeView = null;
		seekBar = null;
		playButton = null;
		pauseButton = null;
		stopButton = null;
		showingTrackInfo = false;
		pendingTrackItem = null;
		trackInfoTask = null;
		
		playlistExpandable = false;
		autoStartPending = false;
		playlistOffset = 0;
		listState = null;
		
		needRefreshAction = false;
		refreshMenuItem = null;
		startProgressWhenReady = false;
		
		retainingInstance = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ListView trackList;
		boolean trackInfoPending;
		long expiredTime;
		
		trackInfoPending = false;
		// 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours; it is passed as the maximum age
		// to loadPlaylist.
		expiredTime = 1000L * 60L * 60L * 24L;	// Amount of time before we auto-refresh the playlist.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced by the radio_controls layout. setInflatedId(View.NO_ID) makes
            // the inflated root keep the id from its own layout instead of taking a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            } else {
            	TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
            	
            	if (titleView != null) {
		            try {
		            	// ColorParser.parse may throw IllegalArgumentException; it is caught so
		            	// the title keeps its layout color.
		            	titleView.setTextColor(ColorParser.parse("#bebebe"));
	            	} catch (IllegalArgumentException iae) {
	            	}            	
            	}
            }
        }
		
		// Each button is looked up once; updatePlayPauseButtons repeats the lookup if a field is
		// still null.
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		
		if (null == stopButton) {
			stopButton = (ImageButton)findViewById(R.id.stop);

		}

		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		if (-1 == themeId) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		
		if (null != actionBar) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		trackList = getListView();
		// A long press then builds a per-track menu in onCreateContextMenu.
		registerForContextMenu(trackList);

		if (null != savedInstanceState) {	
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored lookup counts as pending when an item was mid-lookup or the info dialog
			// was open. In that case the playlist load below is asked with a maximum age of 0
			// instead of 24 hours.
			trackInfoPending = (null != pendingTrackItem) ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");						
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");						
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");						
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");						
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");						
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);						
			this.statusText = savedInstanceState.getString("StatusText");									
			
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Auto-start is armed only on a first launch, not when the screen is recreated, for
		// example after rotation.
		autoStartPending = (savedInstanceState == null);
		
		// When the manager is already loading or expanding, the playlist will come by broadcast,
		// so nothing is requested here. A fresh create still works out whether the playlist can be
		// expanded, and a running expansion shows the spinner.
		if (Radio97426_PlaylistManager.isLoadingOrExpanding(this)) {
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97426_track_types, R.array.Radio97426_track_files);
			}
			
			if (Radio97426_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();				
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97426_track_types, R.array.Radio97426_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// An expandable playlist is loaded by the manager service. The result comes back
				// later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
				loadPlaylist((showingTrackInfo || trackInfoPending)? 0 : expiredTime);
			} else {
				// A fixed playlist is built from the four resource arrays under the asset folder.
				// It is owned by this class name and starts with repeat off. getPlaybackMode runs
				// while playlist is still null here, so the shuffle mode comes from the service or
				// from preferences.
				playlist = (new Playlist.PlaylistBuilder(this))
						.setFolder("Radio97426/radio_playlist_464585_378700_97426").setResources(this, R.array.Radio97426_track_files
	    						, R.array.Radio97426_track_titles, R.array.Radio97426_track_descriptions, R.array.Radio97426_track_types)
	    						.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaybackMode()).setRepeatMode(Playlist.RepeatMode.OFF)
	    						.setOwner(this.getClass().getName()).build();
				
				refreshList(trackList);
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
		if (null != display) {
			// Stays -1 when the display is unavailable.
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
	    
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Binds with the START action, PLAYER_TYPE 3 and BIND_AUTO_CREATE, so the service is
		// created if needed; the rest happens in onServiceConnected.
		if ((! serviceConnected) && (! serviceBinding)) {				
			serviceBinding = true;
			final Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (null == audioServiceReceiver) {
			IntentFilter filter;
			
			// The audio receiver hears state, now-playing text, position, track change and error
			// broadcasts. AudioServiceReceiver acts on them only while the service plays this
			// playlist.
			filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (null == setRingtoneReceiver) {
			IntentFilter filter;
			
			// Hears the set-ringtone service's success and error broadcasts, which come after
			// setAsRingtone starts that service.
			filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (null == playlistManagerReceiver) {
			IntentFilter filter;
			
			// Hears every result the playlist manager can report for this screen: loaded, not
			// loaded, saved, expanded and error.
			filter = new IntentFilter("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");	
			filter.addAction("com.selrinex.Radio97426.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// On the first start audioService is still null and this does nothing. On later starts it
		// uses the reference kept from before onStop.
		updateNowPlaying();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		PlaylistStatus status;
		
		// Only an expandable playlist reacts. A manager status of EXPANDED starts a new expansion,
		// SAVED reloads with a 24-hour maximum age, and any other status leaves things alone.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			status = Radio97426_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onRestoreInstanceState runs before onResume, so a restored scroll state is in place by
		// now; it is applied once and dropped.
		if (null != listState) {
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
		// Each pause writes the list scroll position and playback state to preferences;
		// refreshList reads the scroll position back.
		LifecycleHelper.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is not saved while the manager is saving or expanding, which avoids a
		// second save on top of one in progress.
		if ((playlistExpandable) && (! Radio97426_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding only when connected keeps unbindService from being called for a bind that
		// never completed; both flags are reset so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		
		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Both start again after the next start: the blink timer from onServiceConnected while
		// still paused, progressUpdater from updateNowPlaying while playing.
		if (null != blinkHelper) {
			blinkHelper.stop();
		}
		
		if (null != currentTimeView) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Clearing trackTitleView makes the next updateNowPlaying write the service's title again,
		// and clearing seekBar forces a new lookup when the receivers next run.
		trackTitleView = null;
		seekBar = null;
		// A spinner left showing would not be matched by a later PLAYLIST_EXPANDED, because the
		// receivers are unregistered now; onCreate or onRestart shows it again if the manager is
		// still expanding.
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// Cancelling the lookup keeps its listener from calling showDialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		
		// Removes both drawables from the album art view before the reference is dropped.
		if (null != albumArtView) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		View scrollView;
		
		// The list state is kept in the field as well as in the bundle, so a resume without
		// recreation can still restore it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (null != pendingTrackItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is saved only while the info dialog is open and its scroll view
		// exists; otherwise the key is left out and onCreate restores it as 0.
		if (showingTrackInfo && null != trackInfoView) {
			scrollView =  trackInfoView.findViewById(R.id.scrollview);
			
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Null strings are stored as they are and come back as null, which onPrepareDialog treats
		// the same as empty.
		outState.putString("TrackInfoTitle", trackInfoTitle);						
		outState.putString("TrackInfoAlbum", trackInfoAlbum);						
		outState.putString("TrackInfoArtist", trackInfoArtist);						
		outState.putString("TrackInfoYear", trackInfoYear);						
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);					
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	    // Read here rather than in onCreate; onResume applies it.
	    listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Starts a full expansion. An empty playlist with the screen's folder and modes becomes the
	 * manager's current one, and the manager receives the resource array ids and file name, saves
	 * after expanding, and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist newPlaylist;
		
		intent = new Intent("com.selrinex.Radio97426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97426_PlaylistManager.class);
		
		newPlaylist = (new Playlist.PlaylistBuilder(this))
			.setFolder("Radio97426/radio_playlist_464585_378700_97426")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaybackMode()).setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(this.getClass().getName()).build();
		
		if (newPlaylist != null) {
			Radio97426_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97426_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97426_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97426_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97426_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97426_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
			// hideRefreshProgress.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());	// Just refresh the current list.
		}
		
	}
	
	/**
	 * Shows the current playlist, restores the scroll position saved by savePlaybackState and
	 * performs any pending auto-start. A null list view makes it do nothing.
	 */
	private void refreshList(ListView trackList) {
		SharedPreferences prefs;
		int restoredIndex;
		int restoredTop;
		boolean changeToRemoteTrack;
		
		if ((null != trackList)) {			                                
			if (null == getListAdapter()) {
				// The first call creates the adapter with the radio row layout; later calls only
				// point the existing adapter at the new playlist.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97426));
			} else {				
				final PlaylistAdapter arrayAdapter;
				
				arrayAdapter = (PlaylistAdapter) getListAdapter();
				
				if (arrayAdapter != null) {
					arrayAdapter.setPlaylist(playlist);
				}
			}
						
			restoredIndex = 0;
			restoredTop = 0;
			
			prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				// Both values default to 0, so with nothing saved the list opens at its top.
				restoredIndex = prefs.getInt("listIndex", 0);
				restoredTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(restoredIndex, restoredTop);	// Restore the scroll position of the list.
			}
					
			// Repeats the auto-start check from onServiceConnected for the case where the service
			// bound before the playlist arrived. changeToRemoteTrack is true when the service
			// already holds this playlist, so a paused track there is not restarted.
			if ((autoStartPending) && (playlist != null) && (audioService != null)) {				
				changeToRemoteTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || ((audioService.isPaused()) && (! changeToRemoteTrack))) {
					playTrack(0);	// Start from the beginning.
				}				

				autoStartPending = false;				
			}
		}
	}

	/**
	 * Plays track index of this playlist through the service. It returns without effect when the
	 * adapter has no item there or the service is not bound. The same index is used for the
	 * playlist and the adapter.
	 */
	private void playTrack(int index) {				
		final AudioItem playItem;
		final Intent intent;
			
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// getListAdapter must already be set, which refreshList ensures; an adapter that is null
		// here would throw.
		playItem = (AudioItem) getListAdapter().getItem(index);
		
		if ((null != playItem) && (null != audioService)) {										
			// The service always receives this screen's playlist first, so tapping a track moves
			// playback onto this list even if another was playing.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updateNowPlaying below, or after the re-bind, rewrite
			// the title for the new track.
			trackTitleView = null;
			
			// If the bind was lost, the same play intent is used to bind again, and
			// onServiceConnected then refreshes the display.
			if (! serviceConnected) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	/*
	 * Start the process of playing a new track.
	 */
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int playlistIndex;
				
		// For example, with an offset of 0 a tap on row 3 plays playlist index 3; negative sums
		// are ignored.
		playlistIndex = playlistOffset + position;
		
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
		}
	
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and to this playlist, and stores its enum name under
	 * REPEAT_MODE in the shared "com.selrinex.AudioActivity" preferences, where getRepeatMode
	 * reads it. A null or empty message shows no toast, which is what the menu handlers pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
		final SharedPreferences prefs;
        final SharedPreferences.Editor editor;
        
        if (null != audioService) {           
            audioService.setRepeatMode(repeatMode);
        }
        
        if (null != playlist) {
        	playlist.setRepeatMode(repeatMode);
        }
          			
		prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		
		if (null != prefs) {
			editor = prefs.edit();
			
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}	
	}
	
	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * and stores the name under PLAYLIST_MODE for getPlaybackMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        final SharedPreferences prefs;
        final SharedPreferences.Editor editor;
        Playlist serviceList;       
        
        if (null != playlist) {
        	playlist.setShuffleMode(shuffleMode);
        }
        
        serviceList = (audioService != null)? audioService.getPlaylist() : null;
        
        if (null != serviceList) {           
            serviceList.setShuffleMode(shuffleMode);
        }
          			
		prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		
		if (null != prefs) {
			editor = prefs.edit();
			
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}	
	}

	/**
	 * Checks this playlist first, then the service, then the saved preference, and falls back to
	 * SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name; setShuffleMode only
	 * ever stores name().
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode playlistMode;
		
		playlistMode = null;
		
		if (null == playlistMode) {	
			if (null != playlist) {
				playlistMode = playlist.getShuffleMode();
			} else if (null != audioService) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
						.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
				}
			}
		
		return playlistMode;	
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
        
	/**
	 * Stores the first visible row and its top offset in pixels. For example, with row 5 first and
	 * scrolled 20 px above the top, it stores listIndex 5 and listTop -20, and refreshList passes
	 * these to setSelectionFromTop. These are the activity's own preferences, apart from the
	 * shared "com.selrinex.AudioActivity" file.
	 */
	private void savePlaybackState() {
		int firstVisiblePosition;
		View topChild;
		int top;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		firstVisiblePosition = getListView().getFirstVisiblePosition();
		topChild = getListView().getChildAt(0);
		// An empty list has no child, so the offset defaults to 0.
		top = (topChild == null)? 0 : topChild.getTop();
		prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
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
		final MenuInflater inflater;
				
		inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is kept only when shareProviderEnabled is set, which the constructor
		// leaves false. When kept, its provider gets the share text as it stands while the menu is
		// built.
		if (shareProviderEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
				
			if (null != shareItem) {
				final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();	
					
				if (null != shareActionProvider) {					
					shareActionProvider.setShareHistoryFileName("share_history.xml");				
					shareActionProvider.setShareIntent(createShareIntent());						
				}
			}
				
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
				
		// When the refresh item is kept, its reference is stored so showRefreshProgress can set
		// its action view; a spinner asked for earlier is shown now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);		

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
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
		boolean processed;
		
		processed = false;
			
		switch (item.getItemId()) {					
			// Stop goes through the service's stop action with the service's own class as target;
			// with no bound service the item still counts as handled.
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}	
				
				processed = true;
				
				break;
				
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				processed = true;
				break;
				
			case R.id.share:
				startActivity(createShareIntent());
				processed = true;
				break;

			// The shuffle cases leave processed false, so the item is also offered to
			// ThemeHelper.handleOptionsItem and, if that declines, to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

			// The repeat cases count as handled only when a playlist exists; otherwise they fall
			// through to the theme helper and the superclass.
			case R.id.repeat_mode_off:		
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				
				break;

			case R.id.repeat_mode_all:
				if (null != playlist) {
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
		
		// Returns true when this switch or the theme helper handled the item; otherwise the
		// superclass decides.
		return (processed) || (ThemeHelper.handleOptionsItem(this, item))? true : 
    		super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist. The receivers, updateNowPlaying and the prev and next buttons all depend on this
	 * check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent;
		
		isCurrent = (null != audioService) && (null != playlist)
				   && (playlist.isSamePlaylist(audioService.getPlaylist()));
		return isCurrent;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo info;
		int index;
		AudioItem audioItem;
		
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		index = info.position + playlistOffset;
		
		if ((null != playlist) && (playlist.isValidIndex(index))) {
			audioItem = playlist.getItem(index);
	        
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {	
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
						
			// The ringtone entry also needs telephony hardware, as reported by hasPhone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}				
		}
		
    }
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean processed;
		int index;
		
		processed = false;
		index = item.getItemId();
		
		if (index != -1) {
			// For example, with an offset of 0, the entry on row 2 acts on playlist index 2.
			index += playlistOffset; // Adjust the selected index to the current playlist position.			
			
			switch (item.getGroupId()) {
			
				case 1:	// Ringtone.
					
					if (ringtoneAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
						
					break;
					
				case 2:	// Notification sound.
				
					if (notificationSoundAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					
					break;
					
				case 3:	// Alarm sound.
					
					if (alarmSoundAllowed) {						
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
										
					break;
					
				case 4:	// Share.
				
					if (shareAllowed) {
						Intent shareIntent;
						
						shareIntent = null;
						
						if (playlist != null) {
							final AudioItem audioItem;
							
							audioItem = playlist.getItem(index);
							
							if (audioItem != null) {							
								String text;
								
								text = getNowPlayingText(audioItem);
									
								// When the composed text is empty, the app name fills in, as it
								// does in createShareIntent.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, 	ThemeHelper.getAppName(this, themeId));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");					
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}	
						
					}
					
					break;
					
				case 6:	// Track info.
				
					if (null != playlist) {							
						final AudioItem audioItem;
						
						audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
						    // The item is stored before showDialog(3), because onPrepareDialog for
						    // dialog 3 reads pendingTrackItem to start the lookup.
						    pendingTrackItem = audioItem;
						    showDialog(3);
						}
					}
					
					break;
	
				case 11:	// Download and play.
					if (null != playlist) {
						final AudioItem audioItem;
							
						audioItem = playlist.getItem(index);
							
						if (null != audioItem) {
							// Only cacheable items that are not live streams are downloaded. A
							// bound cache service is called directly; otherwise a DOWNLOAD intent
							// carries the URI and the autoplay flag, true for group 11 and false
							// for group 12.
							if (audioItem.isCacheable() && (! audioItem.getType().isLiveStream())) {							
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.getUri(), false, true);
								} else {
									final Intent downloadIntent;
									
									downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}	
					}
					
					break;
				
				case 12:	// Download only.
					if (null != playlist) {
						
						final AudioItem audioItem;
							
						audioItem = playlist.getItem(index);
							
						if (null != audioItem) {
							if (audioItem.isCacheable() && (! audioItem.getType().isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.getUri(), false, false);
								} else {
									final Intent downloadIntent;
									
									downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
								
							}
						}	
					}
					
					break;
					
				case 13:	// Cancel download.
					
					// A download can only be cancelled through a bound cache service; there is no
					// intent fallback.
					if ((playlist != null) && (audioCacheService != null)) {						
						final AudioItem audioItem;
							
						audioItem = playlist.getItem(index);	
							
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
									
					break;
					
				case 14:	// Play.
					playTrack(index);
					
					break;					
					
				case 15:	// Stream.
					playTrack(index);
					break;				
					
				case 16:	// Pause.
				
					if (audioService != null) {
						
						if (null != playlist) {
							// Pause acts only on the track the service is playing from this
							// playlist; another index, or another playlist, is ignored.
							if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
								audioService.syncPlaylist();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					
					break;
					
				case 17:	// Stop.
				
					if (audioService != null) {
						if (null != playlist) {
							if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
								audioService.syncPlaylist();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));	
							}
						}
					}
						
					break;
										
				case 18:	// Reset.
				
					if ((null != audioService) && (null != playlist)) {
						boolean needRefresh;
												
						// For the service's current track, the play position is rewound and the
						// cached byte count set to 0. For any other track, only the byte count is
						// reset, and only with a bound cache service. The list is redrawn whenever
						// something changed.
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();	
							
							if (audioCacheService != null) {
								audioCacheService.setBytes(playlist.getUri(index), 0);
							}
							
							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setBytes(playlist.getUri(index), 0);
							needRefresh = true;
						} else {
							needRefresh = false;
						}
												
						if (needRefresh) {
							BaseAdapter adapter;
							
							adapter = (BaseAdapter) getListAdapter();
							
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
							
						}						
					}
					
					break;
					
				case 19:	// Delete from the cache.
					
					if ((null != playlist)) {
						final AudioItem audioItem;
						
						audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
							// With no bound cache service, deletion goes through a DELETE intent
							// carrying the item's URI.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
							} else {
								final Intent deleteIntent;
								
								deleteIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);							
								deleteIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			
			processed = true;
		} else {
			return super.onContextItemSelected(item);
		}
		
		return processed;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		result = null;
		
		switch (id) {
	       	case 0:	// Loading.
	       		result = DialogFactory.create(this);
	       		break;

			case 2:	// Track info.
				final LayoutInflater factory = LayoutInflater.from(this);
				DialogInterface.OnCancelListener onCancel;
				
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Both cancel and OK clear the flag, so a closed dialog does not reappear
						// when the screen is recreated.
						showingTrackInfo = false;
					}
				};
				
			    result = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            		@Override
	            		public final void onClick(final DialogInterface dialog, final int whichButton) {
	            		    showingTrackInfo = false;
	            		}
	            	})
	            	.setOnCancelListener(onCancel)		            	
			        .create();
			    break;
			    
			case 3:	// Getting track info.
				final ProgressDialog dialog;
				final DialogInterface.OnCancelListener listener;
				
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				listener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running lookup and removes the dialog, so the next
						// showDialog(3) builds a fresh one. With no task running, the cancel does
						// nothing else.
						if (null != trackInfoTask) {	// Cancel the task.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				};
				
				dialog.setOnCancelListener(listener);
				
				result = dialog;
				
				break;
			    
	       	default:
	       		result = super.onCreateDialog(id);
		}

		return result;
	}
		
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView contentView;
		final AudioItem audioItem;
		
		switch (id) {
			case 2:	// Track info.
				// Fills the view only while showingTrackInfo is set and the view exists.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
					if (null != contentView) {
						
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							contentView.setText(trackInfoTitle);
						} else {
							// A null or empty title shows the track_has_no_title string instead.
							contentView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// Each section (artist, album, year, shoutcast, description) has a heading, a
					// divider line and a text view. All three are shown when the string is
					// non-empty and set to GONE otherwise, so empty sections leave no gap.
					View sectionView = trackInfoView.findViewById(R.id.artist_heading);
				    View lineView = trackInfoView.findViewById(R.id.artist_line);
				    contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				    
				    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.VISIBLE);
				    	}
				    	if (lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				    	
				    	if (null != contentView) {
							contentView.setText(trackInfoArtist);
							contentView.setVisibility(View.VISIBLE);
						}
				    	
				    } else {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.GONE);
				    	}
				    	if (lineView != null) {	
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if (contentView != null) {
				    		contentView.setVisibility(View.GONE);
				    	}
				    }
				    
				    sectionView = trackInfoView.findViewById(R.id.album_heading);
				    lineView = trackInfoView.findViewById(R.id.album_line);
				    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
				    
				    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.VISIBLE);
				    	}
				    	if (lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				    	if (contentView != null) {
							contentView.setText(trackInfoAlbum);
							contentView.setVisibility(View.VISIBLE);
						}
				    } else {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.GONE);
				    	}
				    	if (lineView != null) {	
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if (contentView != null) {
				    		contentView.setVisibility(View.GONE);
				    	}
				    }
				    
				    sectionView = trackInfoView.findViewById(R.id.year_heading);
				    lineView = trackInfoView.findViewById(R.id.year_line);
				    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
				    
				    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.VISIBLE);
				    	}
				    	if (lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				    	if (contentView != null) {
							contentView.setText(trackInfoYear);
							contentView.setVisibility(View.VISIBLE);
						}
				    } else {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.GONE);
				    	}
				    	if (lineView != null) {	
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if (contentView != null) {
				    		contentView.setVisibility(View.GONE);
				    	}
				    }
				    
				    sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
				    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				    
				    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.VISIBLE);
				    	}
				    	if (lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				    	if (contentView != null) {
							contentView.setText(trackInfoShoutcast);
							contentView.setVisibility(View.VISIBLE);
						}
				    } else {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.GONE);
				    	}
				    	if (lineView != null) {	
				    		lineView.setVisibility(View.GONE);
				    	}
				    	if (contentView != null) {
				    		contentView.setVisibility(View.GONE);
				    	}
				    }
				    
				    sectionView = trackInfoView.findViewById(R.id.description_heading);
				    lineView = trackInfoView.findViewById(R.id.description_line);
				    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
				    
				    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.VISIBLE);
				    	}
				    	if (lineView != null) {
				    		lineView.setVisibility(View.VISIBLE);
				    	}
				    	if (contentView != null) {
							contentView.setText(trackInfoDescription);
							contentView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView;
							
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (null != scrollView) {
								// Posted so the scroll runs after the dialog's views are laid out,
								// when the saved offset from trackInfoScrollY can take effect.
								scrollView.post(new Runnable() {
								     @Override
								     public final void run() {
								    	 scrollView.scrollTo(0, trackInfoScrollY);
								     }
								});
							}
						}
				    } else {
				    	if (sectionView != null) {
				    		sectionView.setVisibility(View.GONE);
				    	}
				    	if (lineView != null) {	
				    		lineView.setVisibility(View.GONE);
				    	}					    	
				    	if (contentView != null) {
				    		contentView.setVisibility(View.GONE);
				    	}
				    }
				}
				break;
				
	    	// Chooses the lookup by item kind: MetadataTask on the URI for live streams,
	    	// AssetInfoTask on an opened asset file for asset tracks, and RemoteTrackInfoTask on
	    	// the URI for the rest. Each listener removes dialog 3, fills the fields, sets
	    	// showingTrackInfo and opens dialog 2.
	    	case 3:	// Getting track info.
	    		
	    		if (pendingTrackItem != null) {
	    			audioItem = pendingTrackItem;
					
					if (audioItem.getType().isLiveStream()) {	// Get info from Shoutcast.
						pendingTrackItem = audioItem;
						
					    final MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {						    		
				    		@Override
				    		public final void onMetadata(final ShoutcastInfo metadata) {
				    			AudioItem item;
							    
					    		item = audioItem;					    		
					    		removeDialog(3);
					    		pendingTrackItem = null;
							    
							    // With no metadata, or the shared empty instance, the title is
							    // just the item title and the shoutcast section stays empty and
							    // hidden.
							    if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {						    				    	
							    	trackInfoTitle = item.getTitle();					    	
							    	trackInfoShoutcast = "";
							    } else {
							    	final StringBuilder builder;
							    	String separator;
							    	String trackTitle;
							    	     	
									builder = new StringBuilder();
									separator = System.getProperty("line.separator");
									trackTitle = metadata.getSongTitle();
									
									if (trackTitle.length() > 0) {
										// For example, station title "Station A" and song "Song B"
										// give "Station A", a blank line, then "Song B".
										builder.append(item.getTitle()).append(separator).append(separator).append(trackTitle);
									} else {
										builder.append(item.getTitle());
									}
									
									trackInfoTitle = builder.toString();
									builder.setLength(0);
									// A non-zero status reads as online and zero as offline;
									// listener counts and bitrate follow, one per line.
									builder.append((metadata.getStatus() != 0)? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline));
									builder.append(separator);
									builder.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()));
									builder.append(separator);
									builder.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()));
									builder.append(separator);
									builder.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()));
									builder.append(separator).append(getString(R.string.metadata_bitrate, metadata.getBitrate()));
									trackInfoShoutcast = builder.toString();
					    		}
							    
							    trackInfoArtist = "";
							    trackInfoAlbum = "";
							    trackInfoYear = "";						
							    trackInfoDescription = item.getDescription();						
							    // Each new lookup starts the description at the top instead of at
							    // an old offset.
							    trackInfoScrollY = 0;	// Reset the scroll y-position.
							    showingTrackInfo = true;
							    trackInfoTask = null;
							    showDialog(2);
								
							}
					    };
						
					    final MetadataTask metadataTask = new MetadataTask(metadataListener);							    	
					    trackInfoTask = metadataTask;
					    metadataTask.execute(audioItem.getUri());							    	
	    				    
					} else {
						pendingTrackItem = audioItem;
						
					    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
					    		@Override
					    		public final void onTrackInfo(final TrackInfo metadata) {
					    			AudioItem item;
					    			
					    			item = audioItem;
					    			
					    			removeDialog(3);
					    			pendingTrackItem = null;
					    			
					    			trackInfoTitle = item.getTitle();
					    			
					    			if (metadata != null) {
					    				trackInfoArtist = metadata.getArtist();
					    				trackInfoAlbum = metadata.getAlbum();
					    				trackInfoYear = metadata.getYear();						    				
					    			} else {
					    				trackInfoArtist = "";
					    				trackInfoAlbum = "";
					    				trackInfoYear = "";
					    			}
					    			
					    			trackInfoShoutcast = "";					    					    		
					    			trackInfoDescription = item.getDescription();						
					    			trackInfoScrollY = 0;	// Reset the scroll y-position.
					    			
					    			showingTrackInfo = true;
					    			trackInfoTask = null;
					    			showDialog(2);
					    			
					    		}
					    	};
					    	
						if (audioItem.isAsset()) {	// Is it an asset?
							final AssetInfoTask assetInfoTask;
							
							assetInfoTask = new AssetInfoTask(trackInfoListener);							    	
							trackInfoTask = assetInfoTask;
							
						    AssetFileDescriptor fileDescriptor;
						    String filepath;
						    String path;
						    
						    try {
						    	filepath = audioItem.getUri();
						    	// Asset paths are the folder, a slash and the item URI. For
						    	// example, folder "F" and URI "a.mp3" give "F/a.mp3". The fixed
						    	// folder is used when there is no playlist, and an empty folder
						    	// leaves the URI as it is.
						    	path = (null != playlist)? playlist.getFolder() : "Radio97426/radio_playlist_464585_378700_97426";
						    	
						    	if ((null != path) && (! "".equals(path))) {
						    		filepath = path + "/" + filepath;
						    	}						    	
						    	
						    	fileDescriptor = getAssets().openFd(filepath);
						    	assetInfoTask.execute(fileDescriptor);
						    } catch (IOException e) {
						    	e.printStackTrace();
						    	trackInfoTask = null;
						    	pendingTrackItem = null;
						    	
						    	if (null != handler) {
							    	handler.post(new Runnable() {

							    		@Override
							    		public void run() {							    	
							    			AudioItem item = audioItem;
							    			
							    			removeDialog(3);
							    			pendingTrackItem = null;
							    			trackInfoTask = null;
							    			trackInfoTitle = item.getTitle();							    				
							    			trackInfoArtist = "";
							    			trackInfoAlbum = "";
							    			trackInfoYear = "";
							    			trackInfoShoutcast = "";
							    	    	trackInfoDescription = item.getDescription();
							    	    	trackInfoScrollY = 0;	// Reset the scroll y-position.
							    	    	showingTrackInfo = true;
							    	    	showDialog(2);	
							    		}
							    		
							    	});
						    	}
						    }
					    	} else {
					    		final RemoteTrackInfoTask remoteInfoTask;
					    		
					    		remoteInfoTask = new RemoteTrackInfoTask(trackInfoListener);
					    		trackInfoTask = remoteInfoTask;
					    		
					    		remoteInfoTask.execute(audioItem.getUri());
								}
							}
					} else {
						// Without a pending item there is nothing to look up, so the dialog is
						// removed and a toast shown on a later turn of the main loop.
						if (null != handler) {
					    	handler.post(new Runnable() {

					    		@Override
					    		public void run() {							    	
					    			removeDialog(3);
			    					Toast.makeText(Radio97426.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					    		}
					    		
					    	});
						}
					}
			    	
		    	break;
		    	
	    		default:
	    			break;
				}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts the device as a phone when there is no telephony service at all, or when its phone
	 * type is anything other than PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
	    final TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    
	    return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Checks mounted external storage, a playlist, a valid index, a track that is not a live
	 * stream and, for TYPE_RINGTONE, a phone, showing a toast for the first check that fails. Only
	 * then does it start SetRingtoneService with the item, its folder and the ringtone type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {				
		final Intent selectionIntent;
		String extStorageState;
		
     	extStorageState = Environment.getExternalStorageState();
     	
     	if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {	// Is external storage mounted and writable?
     		
     		if (playlist != null) {
     			
     			AudioItem audioItem;
     			
     			audioItem = playlist.isValidIndex(index)? playlist.getItem(index) : null;
     			
     			if (audioItem != null) {
     				
 					if (audioItem.getType().isLiveStream()) {
     					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
     							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
     				} else	if ((! hasPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
     					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
     							Toast.LENGTH_LONG).show();
     				} else {
  						
     					selectionIntent = 	new Intent(this, SetRingtoneService.class);
  						selectionIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
  						selectionIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
  						selectionIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);		     					
  						startService(selectionIntent);		     					
  					}
     			} else {
     				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
     			}
     			
 			} else {
 				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 			}
     	} else {
     		// External storage is not mounted.
     		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
     				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
     	}
	}
	
	/**
	 * Only the three RingtoneManager types are named, and any other value throws. The callers pass
	 * only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);	
		}

		return result;
	}
	
	/**
	 * While the service is active, the text is "listening to" the now-playing title, skipped when
	 * empty or equal to no_track, plus the current item's shareable URI after a space. For
	 * example, title "Song" and URI "u" give the formatted title, a space and "u". Otherwise the
	 * playlist's current item is used, and empty text falls back to the app name.
	 */
	private Intent createShareIntent() {	
		final Intent shareIntent;
		String text;
		String nowPlayingText;
		
		text = "";
		
		if ((audioService != null) && (audioService.isActive())) {
						
			if ((nowPlayingText = audioService.getNowPlayingText()) != null) {
		
				if ((nowPlayingText.length() > 0) && (! nowPlayingText.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, nowPlayingText);
				}
			
			} else {
				text = "";
			}
			
			final AudioItem audioItem = audioService.getCurrentItem();
			
			if ((null != audioItem) && (audioItem.hasShareableUri())) {
				if (text.length() > 0) {	// Combine Now Playing text with the URL.
					text = text.concat(" ");
				}
				
				text = text + audioItem.getUri();
			}
			
		} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
			text = getNowPlayingText(playlist.getCurrentItem());
		}	
			
		if (text.length() == 0) { // i.e., No track is playing or paused.
			text = getString(R.string.listening_to,	ThemeHelper.getAppName(this, themeId));
		}
		
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");					
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	
		return shareIntent;
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, with commas only between
	 * parts that are present, then adds the shareable URI. For example, title "T", no artist,
	 * album "A" and year "1999" give "T (A, 1999)". A missing title uses the URI or nothing, and
	 * the result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text;
		
		text = "";
		
		if (audioItem != null) {
			
			text = audioItem.getTitle();
		
			if ((text != null) && (text.length() > 0)) {			
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String artist;
				String album;
				String year;
			
				artist = audioItem.getArtist();
				album = audioItem.getAlbum();
				year = audioItem.getYear();
				hasArtist = ((artist != null) && (artist.length() > 0));
				hasAlbum = ((album != null) && (album.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));
			
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					text = text + " (";
					boolean printComma = false;
				
					if (hasArtist) {
						text = text + artist;
						printComma = true;
					}					
					if (hasAlbum) {
						text = printComma? text + ", " + album : text + album;
						printComma = true;
					}
					if (hasYear) {
						text = printComma? text + ", " + year : text + year;
						printComma = true;
					}
					
					text = text + ")";
				}
			
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
				
					text = text + audioItem.getUri();
				}
			} else {
				text = audioItem.getUri();
				
				if ((text != null) && (text.length() > 0)) {
					text = audioItem.getUri();
				} else {
					text = "";
				}	
							
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			Playlist.AdvanceMode advanceMode;
			int viewId;
			
			viewId = view.getId();
			advanceMode = Playlist.AdvanceMode.MANUAL;
			
			if (viewId == R.id.play) {
				
				// Unlike playTrack, play here does not call setAutoPlay(false). It sends the
				// playlist's current index, or 0 with no playlist, together with PLAYER_TYPE 3.
				if (audioService != null) {
					final Intent intent;
					
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				
					startService(intent);
				}
				
			} else if (viewId == R.id.pause) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
			} else if (viewId == R.id.prev) {
				
				// When the service is playing this playlist, prev and next become service actions.
				// Otherwise only this playlist's current index moves, and the list is redrawn to
				// show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();					
					BaseAdapter adapter;
					
					adapter = (BaseAdapter) getListAdapter();
					
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if (viewId == R.id.next) {
				
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(advanceMode);
					BaseAdapter adapter;
					
					adapter = (BaseAdapter) getListAdapter();
					
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {

				// Toggles between the two shuffle modes and shows a toast naming the new one.
				if ((this.getPlaybackMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
		
			} else if (viewId == R.id.indicator_repeat_box) {				
				final Playlist.RepeatMode mode;
				
				// Cycles through the saved repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF.
				mode = getRepeatMode();
				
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio97426 activity;
		
		// Note: called on the main thread.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/*
	 * Returns true if the cache service has a local file for the given URI.
	 */
	
	private boolean isCachedFileAvailable(String audioFileUri) {
		// Short-circuits so the cache service is asked for a file path only when it is bound and
		// the URI is non-empty; the file must also exist on disk.
		return (audioCacheService != null) && (audioFileUri != null) && (audioFileUri.length() > 0)
				&& new File(audioCacheService.getFilePath(audioFileUri)).exists();
	}
	
	/**
	 * A background pass that brings cache entries into line with playback for every playlist item,
	 * stopping early when cancelled. It reports whether any entry changed, so onPostExecute knows
	 * to redraw the list.
	 */
	final class CacheRefreshTask extends AsyncTask {

			Radio97426 activity;
			
			@Override
			protected final Object doInBackground(Object... params) {
				boolean updated;
								
				// Without a playlist or a bound cache service, nothing is checked and nothing is
				// reported as changed.
				if ((null != activity.playlist) && (activity.audioCacheService != null)) {
					final boolean autoDeleteCache = CacheSettings.isCacheEnabled();
					final boolean autoDownloadNew = CacheSettings.isAutoDownload();
					int count;
					
					if (activity.audioService != null) {	
						final boolean remotePlaylist;
						final AudioItem currentAudioItem;
						
						remotePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// When the service holds a different playlist, AudioItem.empty() is used
						// as the current item, and isCurrentTrack only matters together with
						// remotePlaylist.
						currentAudioItem = remotePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
						count = activity.playlist.size();
						updated = false;
						
						for (int i = 0; (i < count) && (! isCancelled()); i++) {
							final AudioItem audioItem;
							
							audioItem = activity.playlist.getItem(i);
							
							if (null != audioItem) {
								final String audioFileUri;
								final boolean isCurrentTrack;
									
								audioFileUri = audioItem.getUri();
								isCurrentTrack = audioItem.isSameAs(currentAudioItem);
								
								if (activity.audioCacheService.hasItem(audioFileUri)) {
									final CacheItem cacheItem;
									
									cacheItem = activity.audioCacheService.getItem(audioFileUri);
									
									// A complete entry is marked not saved unless the cache
									// setting is on and its file is present.
									if (cacheItem.isComplete() && (! (autoDeleteCache && activity.isCachedFileAvailable(audioFileUri)))) {
										activity.audioCacheService.setSaved(audioFileUri, false);
										updated = true;
									}
									
									final CacheItem.CacheState cacheState;
									
									cacheState = cacheItem.getState();
									
									// With auto-download on, a queued entry for a cacheable,
									// non-live item starts downloading. Otherwise, an entry left
									// PLAYING or STREAMING that is not the service's current track
									// is set to STOPPED.
									if ((autoDownloadNew) && (cacheState == CacheItem.CacheState.QUEUED)) {		
										if (audioItem.isCacheable() && (! audioItem.getType().isLiveStream())) {
											activity.audioCacheService.downloadItem(audioItem.getUri(),
													false, false);
										}									
									} else if (((cacheState == CacheItem.CacheState.PLAYING)
											|| (cacheState == CacheItem.CacheState.STREAMING))
											&& (! remotePlaylist || (! isCurrentTrack))) {
										activity.audioCacheService.setState(audioFileUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							
								// The service's current track from this playlist then takes
								// STREAMING, PLAYING or PAUSED to match the service.
								if (remotePlaylist && (isCurrentTrack)) {
									if (activity.audioService.isPlaying()) {
									
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setState(audioFileUri, CacheItem.CacheState.STREAMING);
											updated = true;									
										} else {										
											activity.audioCacheService.setState(audioFileUri, CacheItem.CacheState.PLAYING);
											updated = true;									
										}
										
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setState(audioFileUri, CacheItem.CacheState.PAUSED);
										updated = true;
									}
									
								}
							}
						}
						
					} else {
						// Without the audio service, only the saved-flag check runs.
						count = activity.playlist.size();
						updated = false;
						
						for (int i = 0; (i < count) && (! isCancelled()); i++) {
							final AudioItem audioItem;
							
							audioItem = activity.playlist.getItem(i);
							
							if (null != audioItem) {
								final String audioFileUri;
								
								audioFileUri = audioItem.getUri();
								
								if (activity.audioCacheService.hasItem(audioFileUri)
										&& activity.audioCacheService.getItem(audioFileUri).isComplete()
										&& (! (autoDeleteCache && activity.isCachedFileAvailable(audioFileUri)))) {
									activity.audioCacheService.setSaved(audioFileUri, false);
									updated = true;
								}							
							}						
						}				
					}
				} else {
					updated = false;
				}
		
				return new Boolean(updated);
			}

			@Override
			protected final void onPostExecute(Object result) {
				Boolean boolResult;
				
				boolResult = (Boolean) result;					
				
				// The list is redrawn only for a run that was not cancelled and changed something.
				if (! isCancelled()) {
					if (boolResult.booleanValue() == true) {

						BaseAdapter adapter;
						
						adapter = (BaseAdapter) activity.getListAdapter();
						
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
						
					}
				}
			}

			@Override
			protected final void onCancelled() {
			}
			
		}	
	
	/**
	 * Sets the spinner when the refresh item exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (null != refreshMenuItem) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}	
	}
	
	/**
	 * Clears any pending request as well, so a later onCreateOptionsMenu does not show a spinner
	 * again.
	 */
	private void hideRefreshProgress() {
		if (null != refreshMenuItem) {
			refreshMenuItem.setActionView(null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Updates the controls only while the service plays this playlist; broadcasts about any other
	 * playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		// Note: called on the main thread.
		public void onReceive(Context context, Intent intent) {
			
			String action;
			int value;
			
			action = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {
			
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					
					final AudioService.PlaybackState serviceState;
					String stateName;
							
					stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);	
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// anything else.
					serviceState = AudioService.PlaybackState.valueOf(stateName);
					
					switch (serviceState) {
						// Preparing shows the title and the pause button, stops blinking and sets
						// the seek bar and time back to 0:00.
						case Preparing:						
							if (null != audioService) {
								setTrackTitle(audioService.getNowPlayingText());
							}						

							updatePlayPauseButtons(true);
														
							if ((blinkHelper != null) && (currentTimeView != null)) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							
							setTimeText("0:00");
							break;
							
						// Stopped resets the seek bar and time, shows play and stops blinking. It
						// blanks the title unless the title already reads no_track.
						case Stopped:
							
							if (null == seekBar) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
									
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							
							setTimeText("0:00");
							updatePlayPauseButtons(false);																				
														
							if ((blinkHelper != null) && (currentTimeView != null)) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if ((statusText != null) && (! statusText.equals(
									getString(R.string.no_track)))) {
								setTrackTitle("");
							}
														
							break;
							
						// Paused shows play and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							
							if (blinkHelper != null) {
								blinkHelper.start();
							}
																				
							break;
							
						case Playing:
							// Playing calls updateNowPlaying, which also restarts the one-second
							// progress loop.
							updateNowPlaying();							
							updatePlayPauseButtons(true);							
											
							if ((blinkHelper != null) && (currentTimeView != null)) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}							
							
							break;
							
						default:
							break;
					}
					
					BaseAdapter adapter;
					
					adapter = (BaseAdapter) getListAdapter();
					
					// Every state change redraws the list, so row indicators follow the service.
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
					
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					
					if (null == seekBar) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					// Without a seek bar, only the time label is updated.
					if (null != seekBar) {
						value = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setTimeText(TimeFormatter.format(value));
					} else { // Update time text if the track is streaming.
						value = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(value));
					}				
					
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
					String nowPlayingText;
					
					nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. While the service is stopped, new text is blanked
					// unless the title already reads no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							final String noTrack = getString(R.string.no_track);

							if ((statusText != null) && (! statusText.equals(noTrack))) {
								nowPlayingText = "";
							}
						}
						
					}
					
					setTrackTitle(nowPlayingText);	
					
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					
					// AudioService TRACK_CHANGED currently does nothing.					
					
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					
					final String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
					
				}
			}
		}
	}
	
	/*
	 * Hands a newly loaded playlist to the audio service, keeping the current
	 * track position where the old and new playlists are compatible.
	 */
	
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. The receivers call it after assigning
		// the field, so playlist and newPlaylist are the same object here.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist oldPlaylist;
			
			oldPlaylist = audioService.getPlaylist();
			
			if (oldPlaylist != null) {
				// Called whenever the service already holds a playlist, before any comparison.
				Playlist.resetSeed();
				
				if (! oldPlaylist.isEqualTo(playlist)) {
					int trackOffset;
					
					// When the service holds a different playlist, it returns at once, so the
					// service keeps its own and setPlaylist below is skipped.
					if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The old index carries over only if it still points at the service's current
					// item. Otherwise the item is searched for in the new playlist, first as an
					// item and then by URI, and -1 means not found.
					trackOffset = oldPlaylist.getCurrentIndex();							
					
					// Compare the old current track with the service's current track.
					if ((trackOffset == -1) || 
						(! AudioItem.areSame(oldPlaylist.getItem(trackOffset), audioService.getCurrentItem()))) {
						final AudioItem currentAudioItem;
						
						currentAudioItem = audioService.getCurrentItem();
						
						if (null != currentAudioItem) {
							trackOffset = newPlaylist.indexOf(currentAudioItem);
							
							if (trackOffset == -1) {
								trackOffset = newPlaylist.indexOfUri(currentAudioItem.getUri());
							}
						} else {
							trackOffset = -1;
						}
					}
					
					// For example, an old index of 4 still on the service's current item makes
					// index 4 current in the new list, if that index is valid there.
					if (newPlaylist.isValidIndex(trackOffset))	{ // Make sure the track index will be valid.
						newPlaylist.setCurrentIndex(trackOffset);
					}
				}
				
				// The new playlist takes the service's playback state before it is handed over.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one, keeps the saved repeat mode and the current shuffle mode, goes to the service and is
	 * shown. A playlist that was not loaded starts an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
			
		@Override
		// Note: called on the main thread.
		public void onReceive(Context context, Intent intent) {
			String action;
			
			action = intent.getAction();
					
			if ("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean remotePlaylist;
				
				// Worked out before the field is replaced: true when the service has no playlist
				// or holds the one this screen had.
				remotePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				   
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the assignment below, so the shuffle mode comes from the old
				// playlist.
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist newPlaylist;
				
				newPlaylist = Radio97426_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					applyPlaylistToService(playlist);
					
					refreshList(getListView());				
					// A loaded playlist is saved again at once; the expanded case skips this,
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();							
					
					if (remotePlaylist) {							   	
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					updateNowPlaying();
					
					// If the service is paused on the new playlist, blinking resumes just as it
					// does after binding.
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {						
						if (audioService.getState() == AudioService.PlaybackState.Paused) {							
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}						
				}	
			} else if ("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {	// Create a new one.
				expandPlaylist();
			} else if ("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean remotePlaylist;
				
				remotePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				   
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist newPlaylist;
				
				newPlaylist = Radio97426_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					applyPlaylistToService(playlist);
					
					refreshList(getListView());
					
					if (remotePlaylist) {							   	
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				
				hideRefreshProgress();			
			} else if ("com.selrinex.Radio97426.PlaylistManager.broadcast.ERROR".equals(action)) {
				final PlaylistStatus errorStatus;
				final String statusValue;
				
				// Only an ERROR_EXPANDING status changes anything here; other statuses and a
				// missing extra are ignored.
				statusValue = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				
				if (statusValue != null) {
					errorStatus = PlaylistStatus.valueOf(statusValue);
					
					switch (errorStatus) {
					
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
	 * Refreshes the title, time and buttons only while the service plays this playlist. The title
	 * is written only when trackTitleView is null, which is after onStop or playTrack cleared it.
	 */
	private void updateNowPlaying() {
		if ((audioService != null) && (isPlayingCurrentPlaylist())) {
			if (audioService.isActive()) {
				int value;
				
				if (null == trackTitleView) {					
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				value = audioService.getPosition();
				
				// A position of -1 shows 0:00.
				if (value != -1) {
					setTimeText(TimeFormatter.format(value));
				} else {
					setTimeText("0:00");
				}
				
				if ((audioService.isPlaying()) && (currentTimeView != null)) {						
					// Starts the one-second progress loop. A copy queued by an earlier call is
					// removed first.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}						
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run shows the service position on the seek bar and time label, or on the label alone
	 * when there is no seek bar. It posts itself again one second later only while the service is
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
	
			if (audioService != null) {
				
				if (seekBar != null) {
					
					int mSeekPosition = audioService.getPosition();
					if (mSeekPosition != -1) {
						
						seekBar.setProgress(mSeekPosition);
						setTimeText(TimeFormatter.format(mSeekPosition));
						
					} else {
						
						seekBar.setProgress(mSeekPosition);		
						setTimeText("0:00");
						
					}
					if (audioService.isPlaying()) {
						// Reposts on the seek bar when there is one, and on the time label
						// otherwise.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					
					int mSeekPosition = audioService.getPosition();
					if (mSeekPosition != -1) {
						
						setTimeText(TimeFormatter.format(mSeekPosition));
						
					} else {
						setTimeText("0:00");
					}
					if ((audioService.isPlaying())) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}					
					
				}
							
			}		
		}
	};
	
	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age it should accept.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent;
		
		intent = new Intent("com.selrinex.Radio97426.PlaylistManager.action.LOAD", null, this, Radio97426_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97426_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		final Intent intent;
		
		intent = new Intent("com.selrinex.Radio97426.PlaylistManager.action.SAVE", null, this, Radio97426_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97426_playlist.json");
		// The playlist is set as the manager's current one before startService, so it is already
		// in place when the service handles the SAVE intent.
		Radio97426_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		
		final boolean remotePlaylist;
		
		// The pause button shows only when playing is true and the service plays this playlist;
		// otherwise the play button shows. Exactly one of the two is visible.
		remotePlaylist = playing && (isPlayingCurrentPlaylist());

		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (null != playButton) {
			
			if (remotePlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (null != pauseButton) {
			
			if (remotePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}		
		}
	}
	
	private void showToast(String message) {
		
		if ((message != null) && (message.length() > 0)) {
			
			// A single Toast is reused, so quick repeated toggles replace its text instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}	
	}
	
	private void setTrackTitle(String text) {
		// The text is stored before the view lookup, so it is kept and saved even while the title
		// view is not found.
		this.statusText = text;
		
		if (null == trackTitleView) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		
		if (null != trackTitleView) {
			trackTitleView.setText(text); 
		}	
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			
			action = intent.getAction();
			
			if (! "com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selrinex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
