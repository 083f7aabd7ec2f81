/*
 * Shows one station's playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService that plays the tracks. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded and expanded by Radio97396_PlaylistManager;
 * requests go out as service intents and results come back as broadcasts, with the playlist object
 * itself passed through the manager's static current playlist. onStart binds the service and
 * registers three receivers, and onStop undoes all of it, so service state and broadcasts reach
 * the screen only between those two calls. Shared fields such as playlist, audioService,
 * firstStart and the trackInfo values connect the callbacks. The track-info flow runs in a fixed
 * order: the context menu stores trackInfoItem, the progress dialog's preparation starts a fetch,
 * and the fetch's listener fills the fields and shows the info dialog.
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
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio97396 - list activity that shows the station's playlist and the playback controls
 */

public class Radio97396 extends SherlockListActivity implements View.OnClickListener  {
	
	/* Constants */
	private final static String SETTINGS_NAME = "com.selrinex.AudioActivity";
	/**
	 * Name of the cache item requested from the cache service as soon as
	 * audioCacheServiceConnection connects.
	 */
	private final static String CACHEFILE_NAME = "Radio97396_cache.dat";
	/**
	 * Prefix of the asset folder of the station's tracks; the builders, the asset track-info
	 * lookup and the ringtone intent all read the folder built from it.
	 */
	private final static String PLAYLIST_FOLDER = "Radio97396/";
	/**
	 * File the playlist manager loads, saves and expands into; the same name is sent with the
	 * LOAD, SAVE and EXPAND intents, so all three work on one persisted copy.
	 */
	private final static String PLAYLIST_FILENAME = "Radio97396_playlist.json";
	
	
	/* Private members */
	private static boolean enabled = true;
	/**
	 * Static, so one resolver is shared by every instance of the activity; onCreate uses it to
	 * resolve the "list" style for the action bar.
	 */
	private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();
	private View trackInfoView;
	/**
	 * Receivers stay null while unregistered; onStart registers one only when its field is null
	 * and onStop unregisters and clears it, so no receiver is registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True only when the activity is created without saved state; cleared the first time a
	 * connected service has been checked for auto-play, either in updateListView or in
	 * onServiceConnected, so track 0 is auto-started at most once per creation.
	 */
	private boolean firstStart;
	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
	 * onResume, which then clears it.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the spinner then. Kept in the saved bundle so a pending spinner
	 * survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Expandable playlists are loaded, expanded and saved through the playlist manager; the flag
	 * also gates the saving in onStop and the reload in onRestart.
	 */
	private boolean playlistIsExpandable;
	private Playlist playlist;
	private CacheLoadTask pendingConnectionGuard;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the bundle and compared against the no_track string by the receiver.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected runs; every use checks it, and onDestroy clears it.
	 * onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheServiceBound;
	/**
	 * Set only by audioCacheServiceConnection; while it is null, the download and delete actions
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is true once onServiceConnected runs; serviceBinding marks a bind already
	 * requested, so onStart does not issue a second bindService while the first is pending. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the context-menu entries for ringtone, notification, alarm and share;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean hasShareProvider = false;
	/**
	 * Toggled by each blinkTimer tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Used to defer dialog changes out of onPrepareDialog onto a later pass of the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the info dialog shows; it tells onPrepareDialog to fill the view and
	 * onSaveInstanceState to record the scroll offset. The OK and cancel handlers clear it.
	 */
	private boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved from its ScrollView and reapplied after layout in
	 * onPrepareDialog; reset to 0 for each new fetch.
	 */
	private int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by the fetch listeners and read by onPrepareDialog; an
	 * empty or null value hides that section. All are saved in the bundle so the dialog content
	 * survives recreation.
	 */
	private String trackInfoTitle;
	private String trackInfoAlbum;
	private String trackInfoArtist;
	private String trackInfoYear;
	private String trackInfoShoutcast;
	private String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending. After
	 * recreation it is restored from the bundle, and onCreate then loads the persisted playlist
	 * with a max age of 0.
	 */
	private AudioItem trackInfoItem;
	/**
	 * The running fetch task, kept so onDestroy and the progress dialog's cancel handler can
	 * cancel it.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * -1 means not yet resolved; onCreate resolves it once from ThemeHelper.
	 */
	int themeId = -1;
	/**
	 * Set when a configuration-change instance is retained and reset on each onPause.
	 */
	private boolean configRetained;
	
	
	/**
	 * onCreate
	 * called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls come from a ViewStub so this activity can choose radio_controls as the
		// layout that fills the shared audio_list slot.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from radio_controls instead of taking a
			// new one.
			controlsStub.setInflatedId(View.NO_ID); 
			View musicControlsView = controlsStub.inflate();
			// A null inflation result hides the stub so the empty slot takes no space.
			if (musicControlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleTextView = (TextView) musicControlsView.findViewById(R.id.track_title);
				if (trackTitleTextView != null) {
					// A color string ColorParser rejects leaves the title at its layout color
					// instead of failing onCreate.
					try {
						trackTitleTextView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// The buttons are looked up only after the stub is inflated, since they live in its
		// layout; this activity is their listener and onClick dispatches by view id.
		if (playButton == null) { 
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// The theme is resolved once, before the action bar and the menus use it.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		// Set the action bar color
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Styles the action bar first, then applies the resolved theme id on top of it.
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this,"list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		// register context menu
		ListView listView = getListView();
		// Long presses on list rows now reach onCreateContextMenu.
		registerForContextMenu(listView);
		
		// Saved state is restored before the playlist is chosen, because loadPlaylist's max age
		// depends on showingTrackInfo and trackInfoItem.
		if (savedInstanceState != null) { 
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the last status line; setTrackTitle also stores it back into
				// statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A fresh start allows one automatic play of track 0 once both the playlist and the
		// service are available.
		firstStart = savedInstanceState == null ? true : false;

		// Set the playlist
		if (!Radio97396_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// If the playlist is expandable
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Radio97396_track_types,
				R.array.Radio97396_track_files);
			
			// Expandable playlists are loaded asynchronously; the result arrives as a
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by the receiver that
			// onStart registers.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = 24 * 60 * 60 * 1000; // Load the persisted playlist
				// While track info is shown or being fetched, 0 is sent as the max age instead of
				// one day.
				loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : maxAge);
				
			// Otherwise, build the playlist from the resources
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// getPlaybackMode returns SEQUENTIAL here because neither playlist nor
				// audioService exists yet.
				playlist = new Playlist.PlaylistBuilder(this)
				.setFolder(PLAYLIST_FOLDER + "radio_playlist_464585_378700_97396")
				.setResources(this, R.array.Radio97396_track_files,
						R.array.Radio97396_track_titles,
						R.array.Radio97396_track_descriptions,
						R.array.Radio97396_track_types)
				.setLoadMode(LoadMode.AUTOMATIC)
				.setShuffleMode(getPlaybackMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

				// Update the UI
				updateListView(listView);
			}
		} else {
			// The manager is still working on an earlier request, so this instance waits for its
			// broadcast; the flags are recomputed only on a fresh start, while a recreated
			// instance keeps the values from the bundle.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio97396_track_types,
						R.array.Radio97396_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// If the menu does not exist yet, showRefreshProgress only records the request in
			// startProgressWhenReady.
			if (Radio97396_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this,(LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		// Stores the current screen rotation in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * onStart
	 * called every time the activity is started
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Each start reapplies the theme to the action bar and rereads the play mode preference.
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(),themeId);
		streamType = PodcastPreferences.getPlayMode(this);

		// Binding happens only if no connection exists and none is pending; onStop clears both
		// flags, so every start after a stop binds again.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				
				// The START action and PLAYER_TYPE extra go to the service with the bind;
				// BIND_AUTO_CREATE creates the service if it is not running.
				Intent intent = new Intent("com.selrinex.audio.action.START",null,this,AudioService.class);
				intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// register for the audio service events we're interested in
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,filter);
			}
		}

		// register for the Ringtone events we're interested in
		if (ringtoneReceiver == null) {
			// SetRingtoneService reports success or failure through these two actions after
			// setAsRingtone starts it.
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,filter);
			}
		}

		// register for the Playlist events we're interested in
		if (playlistManagerReceiver == null) {
			// Every result of a LOAD, SAVE or EXPAND request sent to the playlist manager arrives
			// through this filter.
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97396.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,filter);
			}
		}
		
		// Has no effect until the service is bound; onServiceConnected calls it again once
		// audioService is set.
		updatePlaybackUi();
	}

	/**
	 * onRestart
	 * called when the activity is restarted
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
		// expansion, a SAVED status reloads the file within one day, and any other status leaves
		// the playlist as it is.
		if (playlistIsExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Radio97396_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // Load the persisted playlist
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * onResume
	 * called when the activity is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The saved list position is applied once and then dropped, so later resumes keep the
		// user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/**
	 * onBackPressed
	 * called when the user pressed the back button
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * onPause
	 * called when the activity is paused
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Scroll position and current track are written to preferences on every pause, so
		// updateListView can restore them even after the process is gone.
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * onUserLeaveHint
	 * called when we are about to stop the activity
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * onStop
	 * called when the activity is stopped
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is persisted on each stop unless the manager is already saving or expanding
		// it.
		if (playlistIsExpandable && !Radio97396_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling lets the sync loop's isCancelled checks end it early, and onPostExecute skips
		// the adapter refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and clearing both flags makes the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Receivers are removed and their fields nulled so onStart can register fresh ones.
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
		// Removes pending progressUpdater runs posted on the time view.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Started again by onServiceConnected after the next onStart binds to a paused service.
		stopTimeBlinking();
		// Nulling the title view makes updatePlaybackUi reload the title on the next start, since
		// it sets the title only when this view is not cached.
		trackTitleView = null;
		seekBar = null;
		// Also clears a deferred spinner request, so no spinner starts after the stop.
		hideRefreshProgress(); 
		LifecycleHelper.onStop(this);
	}

	/**
	 * onDestroy
	 * called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		// A running fetch is cancelled so its listener does not fire for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (trackInfoItem != null) {
			trackInfoItem = null;
		}
		audioService = null;
		// The album art drawables are detached before the view reference is dropped.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * onRetainNonConfigurationInstance
	 * called when the activity is restarting
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * onSaveInstanceState
	 * called when the activity's state needs to be saved
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list state goes both into the field and the bundle; onRestoreInstanceState reads it
		// back from the bundle and onResume applies it.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no
		// TrackInfoScrollY key is written and onCreate restores 0.
		if (showingTrackInfo) {
			View trackInfoViewCopy = trackInfoView;
			if (trackInfoViewCopy != null) {
				View trackInfoScrollView = trackInfoViewCopy.findViewById(R.id.scrollview);
				if (trackInfoScrollView != null) {
					trackInfoScrollY = trackInfoScrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * onRestoreInstanceState
	 * called when the activity's state needs to be restored
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * expandPlaylist method - for expandable playlists
	 * Expand the persisted playlist
	 */
	private void expandPlaylist() {
		// The application context is used for the intent because the manager service's work may
		// outlast this activity.
		Intent intent = new Intent("com.selrinex.Radio97396.PlaylistManager.action.EXPAND", null, 
				this.getApplicationContext(),Radio97396_PlaylistManager.class);
		// The new playlist is built without resource arrays; the manager receives the array ids
		// through the extras below and fills in the playlist it gets through setCurrentPlaylist.
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
		.setFolder(PLAYLIST_FOLDER + "radio_playlist_464585_378700_97396")
		.setLoadMode(LoadMode.AUTOMATIC)
		.setShuffleMode(getPlaybackMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		// When no playlist could be built, a toast is shown and the list is redrawn with the
		// existing playlist.
		if (newPlaylist != null) {
			Radio97396_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio97396_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio97396_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio97396_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio97396_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// The manager saves right after expanding, which is why the EXPANDED handler does not
			// call savePlaylist.
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
			startService(intent);
			// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
			// ERROR_EXPANDING hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	/**
	 * updateListView method
	 * Update the list view
	 * @param listView
	 */
	private void updateListView(ListView listView) {
		if (listView != null) {
			// Update track list
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio97396));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the previous scroll position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int savedListIndex = settings.getInt("listIndex", 0);
				int savedListTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(savedListIndex, savedListTop);
			}
			// for a first time load, start playback from the beginning of the list
			if (firstStart && playlist != null) {
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// Track 0 starts when the service is stopped, or paused on another playlist; a
					// service paused on this same playlist is left paused.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylistPlaying)) {
						playTrackAt(0);
					}
					firstStart = false;
				}
			}
		}
	}

	/**
	 * playTrackAt method
	 * Play the track at the specified index
	 * @param index
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is stored in the playlist first so the service sees the chosen track when
			// the playlist is handed over below.
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter at the same index, so index is treated as both a list
		// and a playlist position.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				// Auto-play is disabled because the explicit play intent below starts the track.
				audioService.setAutoPlay(false);
				
				// Play action with the track index; startService delivers the command even if the
				// binding is gone.
				Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling the title view makes the next updatePlaybackUi fetch the new track's
				// title.
				trackTitleView = null;
				// Without a binding, one is requested with the same intent and the UI updates once
				// it connects; with a binding the UI updates at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * onListItemClick method
	 * called when an item is selected from the list
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// the playlist position is the list position plus the playlist offset
		int playlistPos = playlistOffset + position;
		// A negative playlist position is ignored, so no track starts.
		if (playlistPos >= 0) {
			playTrackAt(playlistPos);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * setRepeatMode method
	 * Change the Repeat Mode
	 * @param mode
	 * @param toastMessage
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// The mode goes to the service, the activity's playlist and the preferences; the repeat
		// indicator and the playlist receivers read it back from SETTINGS_NAME under
		// PREF_REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		// Callers pass null to change the mode silently; onClick passes a message to confirm the
		// toggle.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * setShuffleMode method
	 * Change the Shuffle Mode
	 * @param mode
	 * @param toastMessage
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		// Both playlist objects are updated because the activity and the service can hold
		// different playlist instances; after onServiceConnected adopts the service's playlist
		// they are the same object.
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The mode is stored by enum name under PREF_PLAYLIST_MODE.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * getPlaybackMode method
	 * Get the current playback mode, sequential, shuffle, etc
	 * @return
	 */
	private ShuffleMode getPlaybackMode() {
		// Takes the mode from the activity's playlist first, then from the service, and falls back
		// to SEQUENTIAL when neither exists.
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * savePlaybackState method
	 * Save the playback state
	 */
	private void savePlaybackState() {
		// Save the scroll position
		int savedListIndex = getListView().getFirstVisiblePosition();
		View listTopView = getListView().getChildAt(0);
		// An empty list has no child view, so the offset defaults to 0.
		int savedListTop = listTopView == null ? 0 : listTopView.getTop();
		// Save application state
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", savedListIndex);
				editor.putInt("listTop", savedListTop);
				// Save the playlist state and position
				if (playlist != null) {
					// Player state and current track are stored by name and index alongside the
					// scroll position.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * onCreateOptionsMenu method
	 * Create the menu on the ActionBar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem = null;
		// With a provider, the share intent is built once when the menu is created, from the
		// playback state at that moment.
		if (hasShareProvider) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) { 
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Without a provider the share item is removed from the bar.
			menu.removeItem(R.id.share);
		}
		// The default menu is inflated into the same menu, after the radio items.
		inflater.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only for expandable playlists; a spinner requested before the
    	// menu existed starts here.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
    	} else {
    		// With no refresh item, show and hide of the spinner fall back to the deferred flag.
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * onPrepareOptionsMenu method
	 * Preparing the menu on the ActionBar
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * onOptionsItemSelected method
	 * Handle a menu selection on the ActionBar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isEvent = false;

		// isEvent marks a selection as consumed; unconsumed selections go on to ThemeHelper and
		// then to the superclass. The shuffle cases leave it false, and the repeat cases set it
		// only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
				}
				isEvent = true;
				break;
			}
			case R.id.refresh: {
				// Refresh stores the scroll position before expansion replaces the list, so
				// updateListView can restore it afterwards.
				savePlaybackState();
				expandPlaylist();
				isEvent = true;
				break;
			}
			case R.id.share: {
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				isEvent = true;
				break;
			}
			case R.id.shuffle_mode_on: 
				setShuffleMode(ShuffleMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL,null);
				break;
			case R.id.repeat_mode_off: 
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF,null);
					isEvent = true;
				}
				break;
			case R.id.repeat_mode_single: 
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK,null);
					isEvent = true;
				}
				break;
			case R.id.repeat_mode_all: 
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS,null);
					isEvent = true;
				}
				break;
			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isEvent = true;
				break;
			}
		}
		if (isEvent || ThemeHelper.handleOptionsItem(this,item) || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	
	/**
	 * isPlaylistPlaying method
	 * Simple helper method to determine if the playlist in the UI is the same as
	 * the one being managed by the service.
	 * @return true if the playlist is playing
	 */
	private boolean isPlaylistPlaying() {
		// True when the service holds this same playlist, whether it is playing, paused or
		// stopped; it does not mean audio is playing.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * onCreateContextMenu method
	 * called when the context menu is created
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Converts the list row to a playlist position by adding playlistOffset; positions outside
		// the playlist get no menu.
		int playlistPos = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(playlistPos)) {
			AudioItem item = playlist.getItem(playlistPos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Each entry's item id is the list position and its group id the action;
				// onContextItemSelected adds playlistOffset back and dispatches on the group (6
				// track info, 1 ringtone, 2 notification, 3 alarm, 4 share).
				menu.add(6,info.position,0,R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1,info.position,0,R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2,info.position,0,R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3,info.position,0,R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,info.position,0,R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * onContextItemSelected method
	 * called when an item on the context menu is selected
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (itemId != -1) {
			handled = true;
			int playlistPos = playlistOffset + itemId;
			switch (item.getGroupId()) {
			case 1: // ringtone 
				if (ringtoneEnabled) {
					setAsRingtone(playlistPos,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (notificationSoundEnabled) {
					setAsRingtone(playlistPos,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (alarmSoundEnabled) {
					setAsRingtone(playlistPos,RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share 
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPos);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// An empty text falls back to "listening to" with the app name.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,ThemeHelper.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
			case 6: // track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(playlistPos);
					if (trackItem != null) {
						trackItem.getType().isLiveStream();
						// trackInfoItem must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to start the fetch.
						trackInfoItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPos);
					if (audioItem != null) {
						// Downloads apply only to cacheable items that are not live streams; with
						// the cache service bound the call is direct, otherwise a DOWNLOAD intent
						// starts the cache service. Group 11 asks for auto-play after downloading,
						// group 12 does not.
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) { // not a live stream
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",null,
										this.getApplicationContext(),AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY",true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPos);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) { // not a live stream
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",null,
										this.getApplicationContext(),AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY",false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistPos);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; no intent fallback is sent.
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14: // play
				playTrackAt(playlistPos);
				break;
			case 15: // play
				playTrackAt(playlistPos);
				break;
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean isServiceActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause applies only when the service holds this playlist and the row is its
					// current track.
					if (isServiceActive && playlist.isCurrentIndex(playlistPos)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isServiceActive = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isServiceActive && playlist.isCurrentIndex(playlistPos)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
					}
				}
				break;
			case 18: // reset
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean isServiceActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the service's current track the play position and the cached bytes are
					// both reset; for any other track only the cached bytes are reset, and only
					// with the cache service bound.
					if (isServiceActive && playlist.isCurrentIndex(playlistPos)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setBytes(playlist.getUri(playlistPos), 0);
						}
						refresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setBytes(playlist.getUri(playlistPos), 0);
							refresh = true;
						}
					}
					// The list is redrawn only when something was reset, so row indicators show
					// the change.
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPos);
					if (audioItem != null) {
						// Deletes the cached copy directly when bound, otherwise through a DELETE
						// intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE",null,
								this.getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * onCreateDialog method
	 * called when dialogs are created
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT: {
			// DialogFactory builds the about dialog.
			return DialogFactory.create(this);
		}
		case DIALOG_TRACK_INFO:
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog dialog = new AlertDialog.Builder(this).
			setTitle(R.string.track_info_dialog_title).
			setView(trackInfoView).
			setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK or cancel keeps a dismissed dialog from being
					// reopened after recreation.
					showingTrackInfo = false;
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).
			create();
			return dialog;
		}
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
			// fresh one and runs onPrepareDialog again.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * onPrepareDialog method
	 * called before a dialog is shown
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each time the info dialog is shown, its view is filled from the trackInfo fields; every
		// section below hides its heading, line and text when its value is null or empty and shows
		// them otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				View viewCopy = trackInfoView;
				if (viewCopy != null) {
					TextView titleTextView = (TextView) viewCopy.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							// A missing title shows the track_has_no_title string instead of a
							// blank line.
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = viewCopy.findViewById(R.id.artist_heading);
					View artistLine = viewCopy.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) viewCopy.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = viewCopy.findViewById(R.id.album_heading);
					View albumLine = viewCopy.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) viewCopy.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = viewCopy.findViewById(R.id.year_heading);
					View yearLine = viewCopy.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) viewCopy.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = viewCopy.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = viewCopy.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) viewCopy.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = viewCopy.findViewById(R.id.description_heading);
					View descriptionLine = viewCopy.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) viewCopy.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							// scroll the window after the dialog has been resized to fit the text
							final ScrollView scrollView = (ScrollView) viewCopy.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the text just set has been
							// laid out; scrolling right away would measure the old, shorter
							// content and could not reach trackInfoScrollY.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
			return;
		}
		// Runs each time the progress dialog is shown, including when Android reshows it after
		// recreation, so the fetch restarts for the trackInfoItem restored from the bundle.
		if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried for stream metadata from their URI; other tracks have
				// their tags read from an asset or a remote file.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo shoutcastInfo) {
							// Removing the dialog first ensures the info dialog replaces it.
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							trackInfoItem = null;
							String br = System.getProperty("line.separator");
							// A null result or the empty sentinel shows just the item title and
							// hides the stream section.
							if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							} else {
								if (shoutcastInfo.getSongTitle().length() > 0) {
									// With a song title the dialog title reads the station title,
									// two line separators, then the song; a station "S" playing
									// "T" shows S, a blank line, and T.
									trackInfoTitle = item.getTitle() + br + br + shoutcastInfo.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								// Status 0 reads as offline and any other value as online; then
								// listener counts, peak, max and bitrate follow, one per line.
								trackInfoShoutcast = (shoutcastInfo.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
								br + getString(R.string.metadata_current_listeners,shoutcastInfo.getCurrentListeners(),shoutcastInfo.getUniqueListeners()) +
								br + getString(R.string.metadata_peak_listeners,shoutcastInfo.getPeakListeners()) +
								br + getString(R.string.metadata_max_listeners,shoutcastInfo.getMaxListeners()) +
								br + getString(R.string.metadata_bitrate,shoutcastInfo.getBitrate()); 
							}
							// A live stream has no artist, album or year, so those sections are
							// hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							// showingTrackInfo is set before showDialog so onPrepareDialog fills
							// the info view.
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					MetadataTask metadataTask = new MetadataTask(metadataListener);
					trackInfoTask = metadataTask;
					String uri = item.getUri();
					metadataTask.execute(new String[]{uri});
				} else {
					trackInfoItem = item;
					final TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
							// A null result from the tag reader hides artist, album and year but
							// still shows title and description.
							if (trackInfo != null) {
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
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String filename = item.getUri();
							// The asset path is the playlist folder, or the default folder without
							// a playlist, joined with the item's URI; folder F and URI a.mp3 give
							// F/a.mp3.
							String path = playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER + "radio_playlist_464585_378700_97396";
							if (path != null && !path.equals("")) {
								filename = path + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened, which
							// takes the catch path below.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// The failure is shown from a posted runnable, so the progress dialog
							// is removed after onPrepareDialog returns rather than while it is
							// being prepared; the dialog then shows just the title and
							// description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										trackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Non-asset tracks are read from their URI by a remote task that reports
						// through the same listener.
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
				// Without an item there is nothing to fetch; the dialog is removed on a later pass
				// and a toast reports the failure.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Radio97396.this,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			return;
		}
	}

	/**
	 * onActivityResult method
	 * called when an activity with a return result has completed
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	 super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * hasTelephony method
	 * @return true if there is a phone radio
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		if (telephonyManager == null) {
			return true;
		} else {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * setAsRingtone method
	 * Set the specified file as one of the ringtones, notification, etc
	 * @param playlistPos
	 * @param ringtoneType
	 */
	private void setAsRingtone(int playlistPos,int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		// Setting a sound requires mounted external storage; otherwise a toast names the requested
		// sound type.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(playlistPos)) {
					item = playlist.getItem(playlistPos);
				}
				if (item != null) {
					// Live streams cannot become a ringtone, notification or alarm sound.
					if (item.getType().isLiveStream()) {
						Toast.makeText(Radio97396.this,
							getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are allowed without one.
						if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService gets the item, the playlist folder and the type,
							// and reports back through the RINGTONE_SET or ERROR broadcast.
							Intent intent = new Intent(this,SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM",item);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Radio97396.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio97396.this, getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * getRingtoneTypeName method
	 * @param ringtoneType
	 * @return the name of the ringtone type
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
			// Only the three RingtoneManager types used by setAsRingtone have names; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * buildShareIntent method
	 * Build the share Intent
	 * @return
	 */
	private Intent buildShareIntent() {
		String nowPlayingText = "";
		// While the service is active the text comes from its now-playing text, skipping the
		// no_track placeholder, followed by a space and the current item's URI when that URI can
		// be shared.
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to,title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.getUri(); // url
			}
		} else {
			// Without an active service the activity playlist's current item is used, if it has
			// one.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(audioItem);
			}
		}
		// Any text still empty becomes "listening to" with the app name.
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,ThemeHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	/**
	 * buildNowPlayingText method
	 * Build the now playing text from the specified audio item
	 * @param item
	 * @return
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = ""; 
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Artist, album and year are joined in that order inside parentheses, skipping
				// empty ones: title T, artist A, no album and year Y give "T (A, Y)"; only album B
				// gives "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				// A shareable URI is appended after a space.
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			} else {
				// Without a title, the URI alone is used when it is not empty.
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					nowPlayingText = item.getUri();
				}
			}
		}
		// The result is always wrapped in the listening_to format, including when the text is
		// empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**************************************************************************
	 ********************************* Other **********************************
	 **************************************************************************
	 */
	/**
	 * Click handler for the playback controls
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the playlist to the service and starts the playlist's current
					// index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, previous and next are sent to it;
				// otherwise only the activity playlist's current index moves and the list is
				// redrawn to show the new current row.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL); 
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode; every other
				// mode switches to SEQUENTIAL.
				if (getPlaybackMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Rotate through the modes OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE)
						.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
				// The next mode comes from the persisted value, so a stored ONE_TRACK moves to
				// ALL_TRACKS; valueOf throws if the stored name matches no mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * With the refresh item present, its icon is replaced by an indeterminate progress view;
	 * without it, the request is kept for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			item.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clearing the action view brings back the normal refresh icon; the flag is cleared in both
	 * cases so a deferred spinner does not start later.
	 */
	private void hideRefreshProgress() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			item.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**************************************************************************
	 ****************************** UI Settings *******************************
	 **************************************************************************
	 */
	// UI elements
	private int playlistOffset; // Offset of the list positions into the playlist
	private ImageView albumArtView; // Album art ImageView
	private ImageButton playButton; // Play button ImageButton
	private ImageButton pauseButton; // Pause button ImageButton
	private ImageButton stopButton; // Stop button ImageButton
	private SeekBar seekBar; // SeekBar for indicating playback position
	private TextView trackTitleView; // track title TextView
	private TextView currentTimeView; // current time TextView

	/**
	 * updatePlaybackUi method 
	 * Updates the playback user interface when a playlist is playing
	 * - update the track title
	 * - get the media player's current play position
	 * - start the progress updater
	 * - update the play/pause button
	 */
	private void updatePlaybackUi() {
		// The playback UI changes only while the service holds this playlist.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				// The title is set only when the view is not cached, which onStop and playTrackAt
				// force by nulling it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentSeekPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (currentSeekPosition != -1) {
					setTimeText(TimeFormatter.format(currentSeekPosition));
				} else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && currentTimeView != null) {
					// Removing before posting leaves one pending progressUpdater, which ticks once
					// per 1000 ms while the service plays.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater,1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * loadPlaylist method - for expandable playlists, only!
	 * Try to load the persisted playlist.
	 */
	private void loadPlaylist(long maxAge) {
		// The manager answers a LOAD with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
		// the receiver start an expansion.
		Intent intent = new Intent("com.selrinex.Radio97396.PlaylistManager.action.LOAD", null, this,
				Radio97396_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * savePlaylist method - for expandable playlists, only!
	 * Save the playlist to a file that we can reload later
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97396.PlaylistManager.action.SAVE", null, this,
				Radio97396_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static current playlist, since the SAVE
		// intent carries only the filename.
		Radio97396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * updatePlayPauseButtons method
	 * Updates the user interface by setting the visibility of the play and pause 
	 * buttons based on the current playback state
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playback runs on this playlist; while the service plays another
		// playlist this screen shows play.
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * showToast method
	 * Displays a Toast message
	 * @param message
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused, so setText replaces the
			// previous message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * setTimeText method
	 * Updates the user inteface to show the current play position
	 * @param newText
	 */
	private void setTimeText(String newText) {
		// The time view is looked up lazily and cached; if the layout has none, nothing happens.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	/**
	 * setTrackTitle method
	 * Set the track title 
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the value is still saved and
		// compared.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * startTimeBlinking method
	 * Lets the current time view blink
	 */
	private void startTimeBlinking() {
		// Blinking runs while paused; the timer's runnable toggles the time view.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * stopTimeBlinking method
	 * Stops the blinking and shows the current time view
	 */
	private void stopTimeBlinking() {
		// Stopping forces the view visible again, so a blink cannot leave the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * resetSeekPosition method
	 * Sets the seek bar and the current time back to the start
	 */
	private void resetSeekPosition() {
		// Lazily finds the seek bar, then returns it and the time text to the start.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar); 
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * hasLocalFile method
	 * @param uri
	 * @return true if the cached file of the uri exists
	 */
	private boolean hasLocalFile(String uri) {
		// True only with the cache service bound, a non-empty URI, and a file present at the cache
		// service's path for it.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * AudioCacheServiceReceiver class
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97396 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			Radio97396 activityCopy = activity;
		}
	}

	/**
	 * SetRingtoneReceiver class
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

	/**
	 * CacheSyncTask class
	 * Verifies current audio cache status
	 */
	final class CacheSyncTask extends AsyncTask<AudioItem,Integer,Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread through it.
		 */
		Radio97396 activity;

		@Override
		protected Boolean doInBackground(AudioItem... itemsData) {
			boolean reloadList = false;
			// Without a playlist or a bound cache service there is nothing to check, so the list
			// is not reloaded.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(reloadList);
			}
			boolean autoStartDownloading = CacheSettings.isCacheEnabled();
			boolean autoResumeDownloading = CacheSettings.isAutoDownload();
			// Without a playback service each complete cache entry is marked unsaved unless
			// caching is enabled and its local file exists; with caching disabled every complete
			// entry is marked.
			if (activity.audioService == null) { // verify downloaded items only
				int playlistSize = activity.playlist.size();
				for (int j = 0;j < playlistSize && !isCancelled();j++) {
					AudioItem item = activity.playlist.getItem(j);
					if (item == null) {
						continue;
					}
					String itemURI = item.getUri();
					if (activity.audioCacheService.hasItem(itemURI)
							&& activity.audioCacheService.getItem(itemURI).isComplete()
							&& !(autoStartDownloading && activity.hasLocalFile(itemURI))) {
						activity.audioCacheService.setSaved(itemURI,false);
						reloadList = true;
					}
				}
			} else { // verify stopped, playing and paused items
				// The service's current item is used for matching only when it holds this
				// playlist; otherwise an empty item stands in.
				boolean isServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentServiceItem = isServiceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = activity.playlist.size();
				for (int j = 0;j < playlistSize && !isCancelled();j++) {
					AudioItem item = activity.playlist.getItem(j);
					if (item == null) {
						continue;
					}
					String itemURI = item.getUri();
					boolean uriIsMatch = item.isSameAs(currentServiceItem);
					if (activity.audioCacheService.hasItem(itemURI)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
						if (cacheItem.isComplete() && !(autoStartDownloading && activity.hasLocalFile(itemURI))) {
							activity.audioCacheService.setSaved(itemURI,false);
							reloadList = true;
						}
						CacheItem.CacheState currentState = cacheItem.getState();
						// Queued entries are restarted when auto-download is on, for cacheable
						// items that are not live streams.
						if (autoResumeDownloading && currentState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable()) {
								if (!item.getType().isLiveStream()) { // not a live stream
									activity.audioCacheService.downloadItem(item.getUri(), false, false);
								}
							}
						} else if ((currentState == CacheItem.CacheState.PLAYING ||
								    currentState == CacheItem.CacheState.STREAMING) &&
								    (!isServiceActive || !uriIsMatch)) {
							activity.audioCacheService.setState(itemURI, CacheItem.CacheState.STOPPED);
							reloadList = true;
						}
					}
					// The service's current track gets STREAMING while buffering, PLAYING
					// otherwise, and PAUSED when paused; a stopped service leaves its state alone.
					if (isServiceActive && uriIsMatch) {
						boolean isPlaying = activity.audioService.isPlaying();
						if (isPlaying) {
							boolean isBuffering = activity.audioService.isStreaming();
							if (isBuffering) {
								activity.audioCacheService.setState(itemURI, CacheItem.CacheState.STREAMING);
								reloadList = true;
							} else {
								activity.audioCacheService.setState(itemURI, CacheItem.CacheState.PLAYING);
								reloadList = true;
							}
						} else {
							boolean isPaused = activity.audioService.isPaused();
							if (isPaused) {
								activity.audioCacheService.setState(itemURI, CacheItem.CacheState.PAUSED);
								reloadList = true;
							}
						}
					}
				}
			}
			return new Boolean(reloadList);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result.booleanValue()) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

    /**
     * PlaylistManagerReceiver class
     */
	 public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isServiceActive = false;
				// The service counts as active when it has no playlist yet or holds the same
				// playlist as this activity.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						isServiceActive = true;
					}
				}
				// The repeat mode is read from the settings, and the shuffle mode is taken from
				// getPlaybackMode. applyPlaylist runs before the list update so the current track
				// is set first.
				RepeatMode savedRepeatMode = RepeatMode.valueOf(getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE)
						.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
				ShuffleMode savedShuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio97396_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist replaces the current one; repeat and shuffle are set
					// before applyPlaylist so the service receives them with it.
					playlist = newPlaylist;
					playlist.setRepeatMode(savedRepeatMode);
					playlist.setShuffleMode(savedShuffleMode);
					applyPlaylist(playlist);
					updateListView(getListView());
					// The loaded playlist is saved back through the manager.
					savePlaylist();
					if (isServiceActive) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					updatePlaybackUi();
					// If the service is paused on this playlist, the time starts blinking.
					if (audioService != null && isPlaylistPlaying() && 
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlinking();
					}
				}
			} else if ("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load is followed by an expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except nothing is saved here because the EXPAND intent
				// already asked the manager to save, and the spinner is hidden afterwards, even
				// when no playlist was delivered.
				boolean isServiceActive = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						isServiceActive = true;
					}
				}
				RepeatMode savedRepeatMode = RepeatMode.valueOf(getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE)
						.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
				ShuffleMode savedShuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio97396_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(savedRepeatMode);
					playlist.setShuffleMode(savedShuffleMode);
					applyPlaylist(playlist);
					updateListView(getListView());
					if (isServiceActive) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				hideRefreshProgress();
			} else if ("com.selrinex.Radio97396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selrinex.Radio97396.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING acts, by
					// stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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
	 * AudioServiceReceiver class
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service is not holding this activity's playlist, so
			// a different playlist's playback leaves this screen unchanged.
			if (!isPlaylistPlaying())
				return;
			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				// The state extra is a PlaybackState name; valueOf throws on an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
				// Preparing shows the new title and the pause button, and returns the seek bar and
				// time to 0.
				case Preparing: // startup
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetSeekPosition();
					updatePlayPauseButtons(false);
					stopTimeBlinking();
					// On stop the title is cleared unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the row state markers follow playback.
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra drives both the seek bar and the time text; without a seek
				// bar only the text changes.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) { // seekbar
					int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else { // no seekbar
					int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title is not
				// no_track, incoming text is replaced by an empty string.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && 
						   audioService.getState() == AudioService.PlaybackState.Stopped &&
						   statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
				setTrackTitle(status);
			} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title.
				String status = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (status != null) {			
					setTrackTitle(status);
				}
			}
		}
	}

	/* Preference keys and dialog ids */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;
	
	/**
	 * Each timer tick flips the time view between visible and invisible; the tick interval is set
	 * by BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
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
	 * Reschedules itself every 1000 ms while the service reports playing, on the seek bar when one
	 * is cached and on the time view otherwise; once playback stops no run is posted and the
	 * updates end.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeekPosition = audioService.getPosition();
					if (currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						setTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						// A position of -1 is handed to the seek bar, which clamps it to 0, and
						// the text shows "0:00".
						seekBar.setProgress(currentSeekPosition);
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater,1000);
					}
				} else {
					int currentSeekPosition = audioService.getPosition();
					if (currentSeekPosition != -1) {
						setTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						currentTimeView.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast works only for an in-process service whose binder is a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.getService();
			serviceBound = true;
			updatePlaybackUi();
			// Time blinking restarts after rebinding to a service paused on this playlist.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service's playlist matches this one, the activity adopts the
					// service's object, so both share one current index and mode.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, gets the activity's playlist; a
					// non-empty playlist that does not match is left alone.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				// A fresh start plays the first track once, as soon as a playlist and a service
				// are both available, if the service is stopped or paused on another playlist.
				// firstStart is cleared so that later reconnects do not restart playback.
				if (firstStart) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}
					firstStart = false;
				}
			}
		}

		@Override 
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing the flag makes the next onStart bind again; audioService keeps its last
			// value.
			serviceBound = false;
		}
	};

	@SuppressWarnings("unused")
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder) rawBinder;
			// Once connected, the cache service is asked for the item named by CACHEFILE_NAME.
			audioCacheService = (AudioCacheService) binder.getService();
			audioCacheServiceBound = true;
			audioCacheService.requestItem(CACHEFILE_NAME);
		}

		@Override 
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheServiceBound = false;
			// Disconnect clears the bound flag and pendingConnectionGuard.
			pendingConnectionGuard = null;
		}
	};

	/**
	 * applyPlaylist method
	 * Hands the new playlist to the service, keeping the service's current track and state
	 * @param newPlaylist
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist there is nothing to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// The shuffle seed is reset before the playlists are compared and the service
				// receives the new one.
				Playlist.resetSeed();
				// The PlaylistManagerReceiver callers have already stored the new playlist in
				// playlist, so this tests whether the service's playlist equals the one being
				// applied.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A playlist that is not the same one as the service's is not applied; the
					// method returns and the service keeps its current playlist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return; 
					}
					// The service's current index is reused only if its item still equals the
					// service's current item; otherwise the item is searched in the new playlist
					// by object, then by URI. A service on index 4 whose track now sits at index 6
					// gives the new playlist index 6.
					int newPlaylistPos = currentPlaylist.getCurrentIndex();
					if (newPlaylistPos == -1 ||
						!AudioItem.areSame(currentPlaylist.getItem(newPlaylistPos),audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							newPlaylistPos = newPlaylist.indexOf(currentServiceItem); // try by AudioItem
							if (newPlaylistPos == -1) {
								newPlaylistPos = newPlaylist.indexOfUri(currentServiceItem.getUri()); // try by URI
							}
						} else {
							newPlaylistPos = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newPlaylistPos)) {
						newPlaylist.setCurrentIndex(newPlaylistPos);
					}
				}
				// The service's playback state is copied onto the new playlist so it shows the
				// same state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// The service switches to the new playlist and syncs it.
			audioService.setPlaylist(newPlaylist); // update the service with the new playlist
			audioService.syncPlaylist();
		}
	}
}
