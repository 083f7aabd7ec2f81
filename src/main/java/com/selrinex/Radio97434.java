/*
 * Shows a radio playlist as a list with play, pause and stop controls, and binds to a background
 * audio service that does the actual playback, keeping the list, the controls and the service's
 * playlist in step. The playlist is either built in place from resource arrays or, when it is
 * expandable, obtained from a playlist manager service that loads a saved copy or expands a new
 * one and reports back by broadcast. Three receivers registered in onStart and unregistered in
 * onStop carry service state, ringtone results and playlist manager results back into the
 * activity. The service binding follows the same start and stop pairing. Long presses on a row
 * offer ringtone, notification, alarm, share and track info actions. The track info dialog is
 * filled by a background task and survives recreation through the saved instance state.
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

public class Radio97434 extends SherlockListActivity implements View.OnClickListener {
	private static boolean autoPlayEnabled = true;
	/**
	 * Shared by every instance; onCreate asks it to resolve the "list" setting for the action bar
	 * setup.
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
	 * it and onPrepareDialog reapplies it after layout. It is reset to 0 whenever freshly fetched
	 * info arrives, so a new dialog starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog (id 2) should be on screen. The fetch listeners set it
	 * before showing the dialog, and the dialog's OK and cancel handlers clear it. It is saved in
	 * the bundle so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch behind the progress dialog (id 3). The progress dialog's cancel handler
	 * and onDestroy cancel it, and each listener clears it when its result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched, non-null only while a fetch is pending. When the
	 * bundle holds one, onCreate treats track info as being shown and skips the one-day playlist
	 * refresh.
	 */
	AudioItem trackInfoItem;
	/**
	 * Text of the five track info sections. The fetch listeners fill these fields, onPrepareDialog
	 * case 2 reads them, and they round-trip through the instance state bundle. An empty or null
	 * section is hidden along with its heading and separator.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Added to list positions to turn them into playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;
	private Playlist playlist;
	/**
	 * True only when the activity starts without saved state. The service connection callback and
	 * populateList both need the playlist and the service present. Whichever of them first sees
	 * both may autoplay track 0 and then clears the flag, so the autoplay decision is made at most
	 * once.
	 */
	private boolean initialLoad;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageView albumArt;
	private boolean configRetained;
	/**
	 * List scroll state carried from onRestoreInstanceState or onSaveInstanceState into onResume,
	 * where it is applied once and then dropped.
	 */
	private Parcelable savedListState;
	/**
	 * True when the playlist comes from the playlist manager (loaded, expanded and saved as JSON)
	 * rather than being built directly from the resource arrays. It also gates the save in onStop
	 * and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The action bar refresh item, held only when needRefreshAction kept it in the menu.
	 * showProgress swaps its view for a spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that showProgress was called before the options menu existed, so
	 * onCreateOptionsMenu can start the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	private CacheLoadTask serviceHelper;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * A value of -1 means not yet resolved; onCreate fills it from ThemeHelper and later theme
	 * calls reuse it.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private AudioService audioService;
	private Toast toast = null;
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but the connection has not yet been torn down. It stops
	 * onStart from binding twice. onStop clears it together with serviceBound so the next start
	 * binds again.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareProviderEnabled = false;
	/**
	 * Visibility to apply on the next blink tick; every tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick alternates the current time text between visible and invisible. The state receiver
	 * starts the timer on Preparing, Stopped and Playing, and stops it on Paused and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);	
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position once a second and shows it in the seek bar, when present, and in
	 * the time text. A position of -1 means the service has none: the time shows "0:00" and -1 is
	 * passed to the seek bar unchanged. It reschedules itself only while the service reports
	 * playing, so it stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));						
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					
					// Reposting on the seek bar or on the time view is equivalent here; either
					// simply schedules another run after 1000 ms.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);						
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}

			}
		}
	};
	/**
	 * Display rotation recorded in onCreate; it stays -1 if no display is returned.
	 */
	private int rotation = -1;
	
	/**
	 * Handles the binding started in onStart or playTrack. On connect it takes the service from
	 * the binder, refreshes the controls, and reconciles this activity's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;
			refreshPlaybackState();
			
			// A service paused on this playlist leaves the time text steady instead of blinking.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			// Prepare playlist for playing if necessary.
			if (playlist != null && audioService != null) {
				// If the service has no playlist, or an empty one, it is given this one. If the
				// service's playlist matches ours, the activity adopts the service's instance so
				// both share one object, including its current index and state, and the adapter is
				// pointed at it. Any other service playlist is left as it is.
				Playlist existing = audioService.getPlaylist();
				if (existing == null || existing.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(existing)) {
					playlist = existing;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(existing);
					}
				}
				
				// The same autoplay rule as in populateList. For example, a stopped service plays
				// track 0, a service paused on another playlist plays track 0, and a service
				// paused on this playlist is left alone.
				if (initialLoad) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference stays set until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect this keeps the cache service reference and asks it for the
		// "Radio97434_cache.dat" item. A disconnect clears the flag and serviceHelper.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheServiceBound = true;
			cacheService.requestItem("Radio97434_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			serviceHelper = null;
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		/*
		 * Inflate playback controls panel.
		 */
		ViewStub playbackControls = (ViewStub)findViewById(R.id.music_controls);
		// The stub is optional in the layout. NO_ID keeps whatever id the inflated panel's root
		// already has, so the controls are found by their own ids below.
		if (playbackControls != null) {
			playbackControls.setLayoutResource(R.layout.radio_controls); 
			playbackControls.setInflatedId(View.NO_ID);
			View inflatedPanel = playbackControls.inflate();
			if (inflatedPanel == null) {
				// Panel could not be inflated; just hide the view.
				playbackControls.setVisibility(View.GONE);				
			} else {
				// Set the track title colour.
				TextView trackTitle = (TextView)inflatedPanel.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If the colour text does not parse, the exception is swallowed and the
						// title keeps its layout colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ignored) {}
				}
			}
		}
		// Buttons are looked up after the panel is inflated so that ids inside it can be found.
		// Each button gets this activity as its click listener only if the layout contains it.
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
		
		// Apply current theme to action bar.
		if (themeId == -1) {
			// Resolved only once; onStart reapplies the same id to the action bar.
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		/*
		 * Handle with context menus.
		 */
		ListView listView = getListView();
		// Long presses on rows open the menu that onCreateContextMenu builds.
		registerForContextMenu(listView);
		
		boolean showInfo = false;
		// Restores the track info text, dialog state and status text. showInfo becomes true if the
		// info dialog was showing or a fetch was still pending, which later suppresses the timed
		// playlist refresh.
		if (savedInstanceState != null) {
			showInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",  0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		/*
		 * If the playlist manager has no playlist yet, either load the expandable playlist
		 * or build the local playlist from resources.
		 */
		initialLoad = (savedInstanceState == null);
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will reach the receiver registered in onStart. Otherwise the playlist is either
		// requested from the manager or built here.
		if (!Radio97434_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97434_track_types, R.array.Radio97434_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is accepted, unless track info is being restored.
				boolean doRefresh = (!showingTrackInfo && !showInfo);
				// 24 * 3600 * 1000 is 86,400,000 ms, one day; the product fits in an int before
				// widening to long. A maxAge of 0 is passed instead when track info is being
				// restored.
				long maxAge = doRefresh ? (24 * 3600 * 1000) : 0;
				loadPlaylist(maxAge);
			} else {
				// Built from four parallel resource arrays (files, titles, descriptions, types),
				// with the saved shuffle mode and repeat off. The list is filled right away
				// because no broadcast will follow.
				Playlist localPlaylist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97434/radio_playlist_464585_378700_97434")
					.setResources(this,
					   R.array.Radio97434_track_files,
					   R.array.Radio97434_track_titles,
					   R.array.Radio97434_track_descriptions,
					   R.array.Radio97434_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				playlist = localPlaylist;
				
				// Create list adapter based on local playlist.
				populateList(listView);
			}
		} else {
			// On a fresh start the expandable flag and refresh action are computed here. On
			// recreation the values restored from the bundle stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97434_track_types, R.array.Radio97434_track_files);
				needRefreshAction = playlistExpandable;
			}
						
			// If playlist is currently being expanded, then start progress indicator.
			if (Radio97434_PlaylistManager.isExpanding(this)) {
				// The spinner may be deferred through startProgressWhenReady until the menu
				// exists.
				showProgress();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);
		
		
		ActivityHelper.init(this);
		// The window manager supplies the default display, whose rotation is kept in the rotation
		// field.
		WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		// Read on every start, so a preference change takes effect when the activity returns.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind to the background audio service.
		if (!serviceBound && !bindRequested) {
			// The START action with PLAYER_TYPE 3 is delivered only through binding here.
			// BIND_AUTO_CREATE creates the service if needed, and the connection callback runs
			// later on the main thread.
			bindRequested = true;
			Intent startIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create broadcast receiver for receiving messages from the background service.
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so registrations stay paired one to one across
			// start and stop cycles.
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Create broadcast receiver for receiving messages from the SetRingtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Create broadcast receiver for receiving messages from playlist service.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97434.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On the first start the service is not bound yet and this returns early; the connection
		// callback calls it again once the service arrives.
		refreshPlaybackState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart. The manager's status picks the
		// path: EXPANDED starts a new expansion, SAVED reloads a copy up to one day old, and any
		// other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97434_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 3600 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied after the list has its adapter again, then dropped so a later resume does not
		// jump back.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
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
		// Persists the list scroll position and the playlist's player state and current track each
		// time the activity leaves the foreground.
		savePosition();
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist if it is expandable and not yet saved.
		if (playlistExpandable && !Radio97434_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancel any running cache sync.
		if (cacheSyncTask != null) {
			// Cancelling with interruption lets the background loop stop at its next isCancelled
			// check. onPostExecute then skips the list refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from background audio service.
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again. The service keeps running if
			// it was also started with startService.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unregister broadcast receivers.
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

		// refreshPlaybackState starts the updater again after the next start while playing.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Clearing the cached views makes the next use look them up again. A null titleView also
		// lets refreshPlaybackState rewrite the title after the next start.
		titleView = null;
		seekBar = null;

		// Removes any spinner from the refresh item and clears the deferred start flag.
		hideProgress();
		
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
		
		// Cancels a pending info fetch so its listener does not show dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		// The blink timer would otherwise keep ticking on this activity's view after destroy.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		// Drops the service reference and the album art drawables so they are not held past
		// destroy.
		audioService = null;
		if (albumArt != null) {
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in savedListState so onResume can restore it when the activity is not
		// recreated.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",  trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing and its view exists.
		// Otherwise the key is absent and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putString("StatusText",  statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Picked up in onResume once the list has been rebuilt.
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	
	private void expandPlaylist() {
		// The playlist built below carries only the folder and modes, no resource arrays. It is
		// handed to the manager through setLoadedPlaylist. The EXPAND intent then carries the four
		// array ids and the JSON filename, and the manager is asked to save after expanding. The
		// result arrives as a PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent("com.selrinex.Radio97434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97434_PlaylistManager.class);
		Playlist localPlaylist = new Playlist.PlaylistBuilder(this)
			.setFolder("Radio97434/radio_playlist_464585_378700_97434")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (localPlaylist != null) {
			Radio97434_PlaylistManager.setLoadedPlaylist(localPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97434_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97434_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97434_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97434_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97434_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			// When no playlist can be built, the user is told and the list falls back to whatever
			// playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();			
			populateList(getListView());
		}
	}
	
	private void populateList(ListView view) {
		if (view != null) {
			// The adapter is created once. Later playlists are swapped into the same adapter so
			// the list keeps its scroll position.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97434));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll saved by savePosition. Missing keys give index 0 with offset
				// 0, the top of the list.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// On the initial load, start the first track if the service is stopped, or if it
			// is paused on another playlist.
			if (initialLoad && playlist != null && audioService != null) {
				// On a fresh start this autoplays the first track only if the service is
				// stopped, or if it is paused on some other playlist. A paused session of this
				// same playlist is left alone.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Marks the index current on the local playlist, hands the whole playlist to the service, and
	 * starts playback through an intent carrying TRACK_INDEX. The track is read from the list
	 * adapter, so the adapter must already exist.
	 */
	private void playTrack(int index) {
		/*
		 * Get track and mark it as current.
		 */
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = (AudioItem)getListAdapter().getItem(index);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces refreshPlaybackState to rewrite the title with the service's new now-playing
			// text.
			titleView = null;
			
			// Bind to the service if not yet bound.
			if (!serviceBound) {
				// If not yet bound, the same play intent is used for binding and the connection
				// callback refreshes the controls. Otherwise they are refreshed right away.
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackState();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For example, with listOffset 0 a tap on row 3 plays playlist index 3. Negative results
		// are ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, then stores its enum name under
	 * REPEAT_MODE in the shared "com.selrinex.AudioActivity" preferences, where getRepeatMode
	 * reads it back. commit writes synchronously. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set audio service's repeat mode and playlists's repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// Save repeat setting to preferences.
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show toast if message supplied.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service's playlist may be a different object from the local one, so both are updated.
	 * The enum name is stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Set the shuffle mode on this playlist and on the service's playlist.
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist plist = null;
		if (audioService != null) {
			plist = audioService.getPlaylist();
		}
		if (plist != null) {
			plist.setShuffleMode(mode);
		}
		
		// Save shuffle setting to preferences.
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Precedence: the saved preference, then the local playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A saved name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	/**
	 * Saves the first visible row and the pixel offset of its top. For example, with row 5 first
	 * and 12 px scrolled off, it saves index 5 and top -12, which populateList passes to
	 * setSelectionFromTop. An empty list saves top 0.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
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
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item gets a provider with its own history file only when shareProviderEnabled;
		// otherwise it is removed from the menu.
		if (shareProviderEnabled) {
			com.actionbarsherlock.view.MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)share.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			} // if
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Add default menu items.
		inflater.inflate(R.menu.default_options_menu, menu);
	
		// Add refresh button that can be animated.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases apply the mode but leave processed false, so the item is still offered
		// to ThemeHelper and super. The repeat cases count as handled only when a playlist exists.
		// goto_current_track always shows the "no current track" toast.
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));							
			}
			processed = true;
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			processed = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			processed = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		default:
			break;
		}
		
		// Items not handled above go first to ThemeHelper and then to the base class.
		if (!processed) {
			processed = ThemeHelper.handleOptionsItem(this, item);
			if (!processed) {
				processed = super.onOptionsItemSelected(item);
			}
		}
		return processed;
	}
	
	/**
	 * True only when the service is known and its playlist is the same playlist as the one this
	 * activity shows.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the raw list position. onContextItemSelected adds listOffset
		// back to that position. No entries are added when the index is not valid for the
		// playlist.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;		
		int index = info.position;
		if (listOffset != 0) {
			index += listOffset;
		}
		
		// If playlist has items, then add items appropriate for current activity.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// A ringtone entry appears only on a device with telephony, as isPhoneDevice judges
			// it.
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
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
		int itemId = item.getItemId();
		// An item id of -1 carries no row position and goes straight to the base class. Unknown
		// groups return from the default branch without processed being set.
		if (itemId != -1) {
			int index = itemId + listOffset;
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneAllowed) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if (shareAllowed) {
					// Builds a plain text share using describeItem. If that text is empty, it
					// falls back to the "listening to" string with the app name.
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String trackDesc = describeItem(track);
							if (trackDesc.length() == 0) {
								String themeName = ThemeHelper.getAppName(this, themeId);
								trackDesc = getString(R.string.listening_to, themeName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				} // if (shareAllowed)
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						track.getType().isLiveStream();
						trackInfoItem = track;
						// Showing dialog 3 runs onPrepareDialog case 3, which starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11: // download and play
				// Groups 11 and 12 download a cacheable, non-live track, with and without
				// autoplay. A bound cache service is called directly; otherwise a DOWNLOAD intent
				// with the same URI and autoplay flag starts it.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(track.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12: // save to device
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(track.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						cacheService.cancelDownload(track.getUri());
					}
				}
				break;
			case 14: // play
				playTrack(index);	// marks item as current, and begins playback
				break;
			case 15: // play now
				playTrack(index);
				break;
			case 16: // pause
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track. Other rows are ignored.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset
				// Reset rewinds playback when the row is the service's current track on this
				// playlist. It also zeroes the cached byte count when the cache service is bound.
				// The list is redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setBytes(playlist.getUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes through the bound cache service or, failing that, a DELETE intent
			// started with the track URI.
			case 19: // delete from cache
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteItem(track.getUri());
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			} // switch (item.getGroupId())
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog ids: 0 is about, 2 is track info, 3 is the progress shown while info is fetched.
		// All are managed dialogs, so onPrepareDialog runs on every show.
		switch (id) {
		case 0: // about
			dialog = DialogFactory.create(this);
			break;
		case 2: // track info
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: // progress while getting track info
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog instance. A
			// fetch that already finished has set trackInfoTask to null, so nothing is done then.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each of the five sections is shown with its heading and separator only when its text
			// is non-empty, and hidden otherwise. A missing title shows the "no title" string
			// instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						title.setText(trackTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);

						// Scroll to top or previous position, based on value of scrollY.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are described from the stream server's metadata, fetched with the
				// item URI. Files instead get tag data from an asset or a remote URI.
				if (item.getType().isLiveStream()) {
					// Live streams get their info from the stream's server metadata.
					this.trackInfoItem = item;
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						public final void onMetadata(ShoutcastInfo metadata) {
							removeDialog(3);
							trackInfoItem = null;
							// Compared by reference against the shared empty instance. When a song
							// title exists it follows the station title after two line separators,
							// for example "Station", blank line, "Song".
							if (metadata != null && metadata != ShoutcastInfo.empty()) {
								String crlf = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0) {
									trackTitle = item.getTitle() + crlf + crlf + metadata.getSongTitle();
								} else {
									trackTitle = item.getTitle();
								}
								// A status of 0 reads as offline and any other value as online.
								// The listener, peak, max and bitrate lines follow, one per line.
								String status = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
								trackShoutcast = status + crlf
										+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + crlf
										+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + crlf
										+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + crlf
										+ getString(R.string.metadata_bitrate, metadata.getBitrate());
							} else {
								trackTitle = item.getTitle();
								trackShoutcast = "";
							}
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							trackDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					this.trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						public final void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(3);
								trackInfoItem = null;
								trackTitle = item.getTitle();
								if (trackInfo != null) {
									trackArtist = trackInfo.getArtist();
									trackAlbum = trackInfo.getAlbum();
									trackYear = trackInfo.getYear();
								} else {
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = item.getDescription();	// may be empty, and description view will be hidden
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(2);
							}							
					};
					// Asset tracks are opened from the app's assets under the playlist folder. For
					// example, folder "F" and URI "a.mp3" open "F/a.mp3". An empty or null folder
					// leaves the URI as it is.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : "Radio97434/radio_playlist_464585_378700_97434";
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException ex) {
							// If the asset cannot be opened, the dialog still appears with only
							// title and description. The switch is posted to the handler so dialog
							// 3 finishes showing before it is removed.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										trackInfoItem = null;
										trackInfoTask = null;
										trackTitle = item.getTitle();
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.getDescription();	// may be empty, and description view will be hidden
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				} // if (item.getType().isLiveStream())
			} // if (item != null)
			else if (handler != null) {
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio97434.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing telephony manager counts as a phone. Only a reported phone type of NONE makes this
	 * false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Requires mounted external storage. Live streams are refused, and the ringtone type is
	 * refused on devices without telephony. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type, and replies through the ringtone receiver.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				if (track != null) {
					if (track.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);										
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Text priority: the service's now-playing text while it is active, unless empty or equal to
	 * the "no track" string, followed by a space and the current URI when that is shareable. Next
	 * comes the local playlist's current item through describeItem. Last comes "listening to" with
	 * the app name.
	 */
	private Intent buildShareIntent() {
		String trackDesc = "";
		if (audioService != null && audioService.isActive()) {
			trackDesc = audioService.getNowPlayingText();
			if (trackDesc == null || trackDesc.length() == 0 || trackDesc.equals(getString(R.string.no_track))) {
				trackDesc = "";
			} else {
				trackDesc = getString(R.string.listening_to, trackDesc);
			}
			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.hasShareableUri()) {
				if (trackDesc.length() > 0) {
					trackDesc += " ";
				}
				trackDesc += track.getUri();
			}
		} else if (playlist != null) {
			int index = playlist.getCurrentIndex();
			if (index != -1) {
				AudioItem track = playlist.getCurrentItem();
				trackDesc = describeItem(track);
			}
		}
		if (trackDesc.length() == 0) {
			String themeName = ThemeHelper.getAppName(this, themeId);
			trackDesc = getString(R.string.listening_to, themeName);
		}
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);
	    return intent;
	}
	
	/**
	 * Builds the title with whichever of artist, album and year are non-empty in parentheses, then
	 * the URI if shareable. For example, title T, artist A, no album, year Y gives "T (A, Y)".
	 * With no title the URI alone is used. The result is always wrapped in the "listening to"
	 * string.
	 */
	private String describeItem(AudioItem track) {
		String desc = "";
		if (track != null) {
			desc = track.getTitle();
			if (desc != null && desc.length() > 0) {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}	
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				if (track.hasShareableUri()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += track.getUri();
				}					
			} else {
				desc = track.getUri();
				if (desc == null || desc.length() == 0) {
					desc = "";
				}
			}
		}
		return getString(R.string.listening_to, desc);
			
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands over the playlist and starts at its current index, or 0 without a
			// playlist, with PLAYER_TYPE 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn to show it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE and reports the new state
				// in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) { 
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// reading the saved mode each time.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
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
	 * If the menu has not been built yet, the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	private void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackState() {
		// Does nothing unless the service is on this playlist. The title is rewritten only when
		// titleView is null, which is the case after onStop or playTrack. An inactive service
		// shows "0:00".
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the once-a-second updater, in place of an earlier one. The updater
					// stops rescheduling itself as soon as the service is no longer playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");				
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxBackupAge ms. The
	 * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxBackupAge) {
		Intent intent = new Intent("com.selrinex.Radio97434.PlaylistManager.action.LOAD", null, this, Radio97434_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97434_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxBackupAge);
		startService(intent);
	}
	
	private void savePlaylist() {
		// The playlist reaches the manager through setLoadedPlaylist, and the SAVE intent only
		// names the file.
		Intent intent = new Intent("com.selrinex.Radio97434.PlaylistManager.action.SAVE", null, this, Radio97434_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97434_playlist.json");
		Radio97434_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the current track
	 * and playback state from the service's playlist when it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist existing = audioService.getPlaylist();
			if (existing != null) {
				Playlist.resetSeed();
				// When the service already holds the activity's current playlist, no index is
				// copied. When it holds an unrelated playlist, the method returns without touching
				// the service.
				if (!existing.isEqualTo(playlist)) {
					if (!existing.isSamePlaylist(loaded)) {
						return;
					}
					// Copy existing playlist's current position to the loaded playlist.
					int index = existing.getCurrentIndex();
					// The existing index is trusted only if it points at the service's current
					// item. Otherwise that item is searched for in the loaded playlist, first as
					// an item and then by URI. For example, if the service plays an item that sits
					// at index 4 of the loaded playlist, index becomes 4.
					if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = loaded.indexOf(track);
							if (index == -1) {
								index = loaded.indexOfUri(track.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's current index as
					// it was.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				
				// Set current state.
				loaded.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(loaded);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI, and a file present at the path the
	 * service gives for it.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this playlist is playing. In every other case play shows, so
		// exactly one of the two is visible.
		boolean updatePlayPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updatePlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);				
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updatePlayPause) {
				pauseButton.setVisibility(View.VISIBLE);				
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
        if (message != null && message.length() > 0) {
			// One toast is reused, so a rapid series of messages replaces the shown text instead
			// of queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
        }
	}

	private void setCurrentTime(String text) {
		// The view is looked up lazily because the controls come from an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is recorded even when no title view exists. It is saved in the bundle and
		// compared against the "no track" string by the state receiver.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, takes the saved repeat and shuffle modes, is synced to the service and is shown in the
	 * list. NOT_LOADED triggers an expansion. Errors from expanding stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playerActive = false;
			if ("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Save whether or not playlist should begin playing.
				playerActive = (audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Reload playlist from repository.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist remotePlaylist = Radio97434_PlaylistManager.getLoadedPlaylist();
				if (remotePlaylist != null) {
					playlist = remotePlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					populateList(getListView());
					// The freshly loaded playlist is written back, which renews the saved copy.
					savePlaylist();
					if (playerActive) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();							
					}
					Radio97434.this.refreshPlaybackState();
					
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if ("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Save whether or not playlist should begin playing.
				playerActive = (audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Reload playlist from repository.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist remotePlaylist = Radio97434_PlaylistManager.getLoadedPlaylist();
				if (remotePlaylist != null) {
					playlist = remotePlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					populateList(getListView());
					if (playerActive) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();							
					}
				}

				// Hidden even when the manager returned no playlist, so the spinner does not stay
				// on.
				hideProgress();
			} else if ("com.selrinex.Radio97434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.selrinex.Radio97434.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// enum constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives status messages from the <code>SetRingtoneService</code>; no action is taken.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handle broadcast messages only while this playlist is the service's playlist.
			if (isPlayingPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					
					// Preparing and Playing show the pause button and start the blink. Stopped
					// resets the position, shows play and clears a title that is not "no track".
					// Paused shows play and stops the blink.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Restarts the once-a-second updater for the new playback.
						Radio97434.this.refreshPlaybackState();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					default:
						break;
					}
					
	                // Every state change redraws the list so the rows reflect the new playback
	                // state.
	                BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// A missing position extra counts as 0 and is shown as "0:00".
						int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Show "no track" string if there is no now-playing text. But ignore this if
					// stopped and status text is set to some value other than the "no track" string.
					String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);						
					}
					else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (message != null) {
						// The service's error text replaces the track title and becomes the saved
						// status text.
						setTrackTitle(message);
					}
				}
				
			}
		} // onReceive()
	} // AudioServiceReceiver  
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97434 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio97434 owner = activity;
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records with the playlist, reading the
	 * activity's fields from the worker thread. It returns whether any record changed, and
	 * onPostExecute redraws the list only if so and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97434 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Iterate playlist, and fix any inconsistencies between cache and playlist.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepRemote = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the per-item comparison uses
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {								
								CacheItem ci = activity.cacheService.getItem(uri);
								// A complete item loses its saved mark when caching is disabled or
								// its file is gone from the device.
								if (ci.isComplete()) {
									boolean saveToDeviceAllowed = activity.cachedFileExists(uri);
									if (!keepRemote || !saveToDeviceAllowed) {
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = ci.getState();
								// With auto-download on, queued cacheable non-live items are
								// downloaded without autoplay. Otherwise an item left in PLAYING
								// or STREAMING is set to STOPPED unless it is the service's
								// current track on this playlist.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.getType().isLiveStream()) {
										activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								} else {
									boolean downloadInProgress = (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING);
									if (downloadInProgress && (!samePlaylist || !isCurrentItem)) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record is made to match the service: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the saved marks are checked; playback states are left
					// as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (activity.cacheService.hasItem(uri)) {								
								CacheItem ci = activity.cacheService.getItem(uri);
								if (ci.isComplete()) {
									boolean saveToDeviceAllowed = activity.cachedFileExists(uri);
									if (!keepRemote || !saveToDeviceAllowed) {
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
							}
						}
					}					
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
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
}
