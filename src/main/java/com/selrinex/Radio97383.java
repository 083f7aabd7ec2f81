/*
 * Shows a radio playlist as a list screen with play, pause and stop controls, and drives playback
 * through a bound AudioService while a separate playlist manager service loads, expands and saves
 * the playlist in the background. onCreate builds the playlist straight from resource arrays when
 * it can't be expanded, or else asks the manager to load a saved copy. PlaylistManagerReceiver
 * later swaps the loaded or expanded playlist in and reconciles it with whatever the service
 * already holds. Playback changes come back as broadcasts to AudioServiceReceiver, which updates
 * the title, seek bar, time text and play/pause buttons, and a blink timer toggles the time text
 * while paused. Binding and receiver registration happen in onStart and are undone in onStop, so
 * the service field and receivers are only live between those calls.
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

import java.io.File;
import java.io.IOException;

public class Radio97383 extends SherlockListActivity implements View.OnClickListener {

	private static boolean defaultEnabled = true;
	/**
	 * Resolves the action bar setting passed to ThemeHelper.setupActionBar for the "list" key in
	 * onCreate; static, so one instance serves every instance of this activity.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

	/**
	 * Text shown by the Track Info dialog (id 2). The listeners started in onPrepareDialog fill
	 * these fields, and onSaveInstanceState writes them to the bundle so a recreated activity can
	 * show the dialog again without a new fetch.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast,
			trackDescription;

	/**
	 * The playlist shown in the list. It is replaced by the manager's copy on PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED, and by the service's own instance in onServiceConnected when the two
	 * match, so it may be the very object the service plays.
	 */
	private Playlist playlist;

	/**
	 * Content view of the Track Info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	private CacheLoadTask cacheState;

	/**
	 * Non-null only from onStart to onStop; onStart creates and registers it, onStop unregisters
	 * it and clears the field so the next onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Same lifetime as the other receivers: registered in onStart for the playlist manager's
	 * broadcasts, unregistered and cleared in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 means the theme hasn't been resolved yet; onCreate looks it up once and later code passes
	 * it to ThemeHelper.
	 */
	int themeId = -1;
	/**
	 * Vertical scroll offset of the Track Info dialog's scroll view; saved with the instance state
	 * and set back to 0 each time a new fetch completes.
	 */
	int trackInfoScrollY;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	/**
	 * Set and cleared by cacheConnection as the cache service connects and disconnects.
	 */
	private boolean cacheBound;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * True once onServiceConnected has run; reset in onStop after unbinding and in
	 * onServiceDisconnected.
	 */
	private boolean serviceBound = false;

	/**
	 * The item whose details are being fetched; non-null while the progress dialog (id 3) is up.
	 * It is saved as "GettingTrackInfo" so a recreated activity reopens the progress dialog and
	 * restarts the fetch.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running fetch for trackInfoItem; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by each listener once it delivers a result.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set when bindService is called so a second onStart before onServiceConnected doesn't bind
	 * twice; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * List scroll state captured in onSaveInstanceState or restored in onRestoreInstanceState,
	 * applied once in onResume and then cleared so it is not applied twice.
	 */
	private Parcelable listState;

	/**
	 * The refresh action item; null until onCreateOptionsMenu finds it, and kept null when
	 * needRefreshAction is false, so showRefreshProgress must defer through progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * playlistExpandable marks a playlist that goes through the manager service; initialLoad is
	 * true on a fresh start until the first autoplay check; progressPending asks for the refresh
	 * spinner before the menu exists; needRefreshAction keeps the refresh item in the menu.
	 */
	private boolean playlistExpandable, retainingConfig, initialLoad, progressPending, needRefreshAction;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; only sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of wiring a
	 * ShareActionProvider to it.
	 */
	private boolean showShareMenu = false;

	/**
	 * True while the Track Info dialog is meant to be visible; the OK button and cancel clear it,
	 * and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The visibility the blink runnable applies on its next tick; flipped after each tick.
	 */
	private boolean blinkState = false;
	/**
	 * Used in onPrepareDialog to post removeDialog and showDialog calls so they run after the
	 * current prepare call has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * The seek bar is looked up lazily on state and position broadcasts and nulled in onStop so it
	 * is found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Cached lazily by setTrackTitle; nulled in onStop and playTrackAt so the next update looks
	 * the view up again and updatePlaybackUi rewrites the title.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	/**
	 * The play and pause buttons swap visibility in updatePlayPauseButtons; all three buttons send
	 * their clicks to onClick.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text given to setTrackTitle, recorded even when the view isn't found yet; saved
	 * with the instance state so the title comes back after recreation.
	 */
	private String statusText;
	/**
	 * Added to each list position to get the playlist index for clicks and context menus; with an
	 * offset of 0, row 3 maps to track 3.
	 */
	private int indexOffset;
	
	/**
	 * Each tick toggles the current-time text between visible and invisible. It is started while
	 * playback of this playlist is paused and stopped on Preparing, Stopped, Playing and in
	 * onStop, each of which forces the text back to visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view may not have been looked up yet; until setTimeText finds it, ticks do
			// nothing.
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Display rotation recorded at creation; -1 until onCreate reads it.
	 */
	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The music_controls stub is replaced by the radio_controls layout; with the inflated id
		// set to View.NO_ID the inflated root keeps the id from its own layout.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			// If inflation gives no view, the stub is hidden so the empty slot takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {

				TextView v = (TextView) inflated.findViewById(R.id.track_title);
				if (v != null) {
					try {
						// ColorParser.parse signals a bad colour with IllegalArgumentException; it
						// is swallowed, leaving the colour from the layout.
						v.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}

			}
		}

		// Each button is looked up only if not cached yet, and each found button routes its clicks
		// to onClick.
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
		
		// Resolved once per instance; the field keeps the value for onStart and the share text.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			// The resolved "list" setting and the theme id are applied to the action bar only when
			// the activity has one.
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));

			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// Get the list's view so we can set up the context menu.
		ListView listView = getListView();
		// Without this registration a long press on a row would not reach onCreateContextMenu.
		registerForContextMenu(listView);

		boolean showingTrackInfoDialog = false;

		// On recreation the Track Info state, title text, refresh flags and expandable flag come
		// back from the bundle written by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// True when a fetch was running or the Track Info dialog was showing; below, it forces
			// a max age of 0 for the playlist load.
			showingTrackInfoDialog = trackInfoItem != null || showingTrackInfo;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Only a saved title is re-applied; a null one leaves the layout's text alone.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// True only on a fresh start, so rotation doesn't trigger the autoplay check in
		// populatePlaylistList or onServiceConnected again.
		initialLoad = (savedInstanceState == null);

		// When the manager is idle, this activity decides how to get the playlist; when it is
		// busy, the answer will arrive through PlaylistManagerReceiver.
		if (!Radio97383_PlaylistManager.isLoadingOrExpanding(this)) {

			// Decided from the track type and track file resource arrays; an expandable playlist
			// goes through the manager, any other is built here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97383_track_types, R.array.Radio97383_track_files);

			if (playlistExpandable) {

				// The refresh action is only offered for expandable playlists.
				needRefreshAction = true;
				// Max age is 0 when a Track Info dialog is being restored and 86400000 ms (24
				// hours) otherwise; it is passed as the MAX_AGE_MILLISECS extra and the manager
				// decides how it applies.
				long maxAgeMillisecs = showingTrackInfo || showingTrackInfoDialog ? 0
						: 86400000L;
				loadPlaylist(maxAgeMillisecs);
			} else {

				// Built directly from the track files, titles, descriptions and types arrays with
				// automatic loading, the current shuffle mode, repeat off and this class as owner.
				playlist = new Playlist.PlaylistBuilder(this)
						.setFolder("Radio97383/radio_playlist_464585_378700_97383")
						.setResources(this, R.array.Radio97383_track_files, R.array.Radio97383_track_titles,
								R.array.Radio97383_track_descriptions, R.array.Radio97383_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
						.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();

				// The non-expandable playlist exists now, so the list can be filled at once
				// instead of waiting for a broadcast.
				populatePlaylistList(listView);
			}
		} else {

			// With a saved bundle the flags were restored above; on a fresh start they are
			// computed here, since no load is sent.
			if (savedInstanceState == null) {

				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97383_track_types,
						R.array.Radio97383_track_files);
			}

			// While the manager is expanding, the refresh spinner is shown; it is deferred through
			// progressPending until the menu exists.
			if (Radio97383_PlaylistManager.isExpanding(this)) {

				showRefreshProgress();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// Rotation is read from the default display of the window manager.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		// The theme is reapplied on each start.
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getPlayMode(this);

		// Binds once per start; the binding is released in onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this,
					AudioService.class);

			// Carries the same PLAYER_TYPE value the play button sends.
			serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

			// BIND_AUTO_CREATE starts the service if needed; the result arrives in
			// serviceConnection.onServiceConnected, which sets audioService.
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered here and unregistered in onStop, so broadcasts sent while stopped are missed
		// and the screen is brought up to date by updatePlaybackUi and onServiceConnected instead.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.selrinex.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {

			// Listens for the result broadcasts sent by SetRingtoneService after setAsRingtone
			// starts it.
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.selrinex.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Listens for every outcome of the LOAD, EXPAND and SAVE requests this activity sends
			// to the playlist manager.
			IntentFilter playlistFilter = new IntentFilter(
					"com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selrinex.Radio97383.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// On the first start audioService is still null, so this returns at once; on later starts
		// with a bound service it refreshes the controls.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is synced with the manager's status on restart.
		if (playlistExpandable) {

			LifecycleHelper.onRestart();

			PlaylistStatus status = Radio97383_PlaylistManager.readStatus(this);

			// EXPANDED starts a new expansion; SAVED reloads the saved file with a 24 hour max
			// age.
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied here rather than in onRestoreInstanceState so the list state lands after the
		// list has been filled.
		if (listState != null) {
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
		// Each pause stores the list position, top offset, player state and current track in the
		// activity's preferences for populatePlaylistList to restore.
		LifecycleHelper.onPause(this);

		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio97383_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) makes CacheRefreshTask's isCancelled checks stop its loop and skips its
		// onPostExecute refresh.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {

			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forces both views to be looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// The blink and the progress updater are started again by onServiceConnected and
		// updatePlaybackUi after the next onStart.
		if (blinkController != null) {
			blinkController.stop();
		}
		// Leaves the time visible and removes pending progress ticks posted on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clears the spinner and any pending request for it.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {

		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService serviceToClose = audioService;

		// Stops a running fetch so its listener can't show a dialog for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// Drops the album art drawables before letting go of the view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Marks the stop as a configuration change; onPause resets the flag.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the state of the list view.
		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		// Only written while a fetch is running; onCreate treats its presence as a reason to
		// reopen the progress dialog.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value stays in the field.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// Saved flags let onCreate skip re-deriving them while the manager is still busy.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the list state is read here; the other keys are read in onCreate.
		listState = savedInstanceState.getParcelable("listState");

	}

	/**
	 * Asks the playlist manager service to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	private void expandPlaylist() {
		// The manager answers with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver
		// handles.
		Intent playlistManagerIntent = new Intent(
				"com.selrinex.Radio97383.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio97383_PlaylistManager.class);

		// An empty shell with only folder, load mode and play modes; the manager fills it from the
		// resource ids sent below.
		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97383/radio_playlist_464585_378700_97383")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();

		if (playlist != null) {

			// The manager picks up this shell through the shared setCurrentPlaylist slot, so it
			// must be set before the service is started.
			Radio97383_PlaylistManager.setCurrentPlaylist(playlist);

			playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio97383_track_files);

			playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio97383_track_titles);

			playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio97383_track_descriptions);

			playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio97383_track_types);

			playlistManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
					"Radio97383_playlist.json");

			// Asks the manager to write the expanded playlist to Radio97383_playlist.json, so the
			// PLAYLIST_EXPANDED handler needn't save it again.
			playlistManagerIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(playlistManagerIntent);

			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		} else {

			// Without a playlist shell, the list is filled from whatever playlist the field
			// already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			populatePlaylistList(getListView());
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
	 * keeps its views across reloads.
	 */
	private void populatePlaylistList(ListView lv) {

		if (lv != null) {

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio97383));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row index and pixel offset stored by saveListPosition; both default to
			// 0 on first use.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// On a fresh start with both playlist and service present, track 0 plays when the
			// service is stopped, or paused on another playlist. A service paused on this same
			// playlist is left alone; the flag is cleared either way.
			if (initialLoad && playlist != null && audioService != null) {

				boolean playlistIsLoaded = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isStopped() ||

				(audioService.isPaused() && !playlistIsLoaded)) {

					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Hands the whole playlist to the service and asks it to play the given index, binding first
	 * if the activity isn't bound yet.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {

			// The current index is set on the playlist first so the adapter and the service see
			// the same selection.
			playlist.setCurrentIndex(index);
		}

		// The track is taken from the adapter; a null item stops here before the service is
		// touched.
		AudioItem track = (AudioItem) getListAdapter().getItem(index);

		if (track == null) {

			return;
		}

		if (audioService != null) {

			// The service gets this playlist, syncs to it and has autoplay turned off before the
			// play intent names the track.
			audioService.setPlaylist(playlist);

			audioService.syncPlaylist();

			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),

			null, this, audioService.getClass());

			playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);

			startService(playIntent);

			// Clearing the cached view makes updatePlaybackUi rewrite the title with the new
			// track's text.
			trackTitleView = null;

			// When unbound, the play intent also binds, and onServiceConnected refreshes the UI;
			// when bound, the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;

				bindService(playIntent, serviceConnection,

				Context.BIND_AUTO_CREATE);

			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView,

	View view, int position, long id) {

		// A negative index after applying the offset is ignored.
		int index = position + indexOffset;

		if (index >= 0) {

			playTrackAt(index);
		}

		super.onListItemClick(listView, view, position, id);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name,

		IBinder service) {

			// The binder is expected to be a ServiceBinder whose getService returns the
			// AudioService.
			ServiceBinder sBinder = (ServiceBinder) service;

			audioService = (AudioService) sBinder.getService();

			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this playlist starts the blink at once, since no Paused
			// broadcast will arrive.
			if (audioService != null && isPlayingThisPlaylist() &&

					audioService.getState() ==

					AudioService.PlaybackState.Paused) {

				if (blinkController != null)
					blinkController.start();
			}

			// If the service holds a non-empty playlist that matches ours, its instance is adopted
			// so activity, adapter and service share one object. If it holds none or an empty one,
			// ours is pushed to it. A non-matching playlist is left alone.
			if (playlist != null && audioService != null) {

				Playlist copy = audioService.getPlaylist();

				if (copy != null && copy.size() != 0) {

					if (playlist.matches(copy)) {

						playlist = copy;

						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(copy);
						}
					}
				} else {

					audioService.setPlaylist(playlist);

					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}

				// initialLoad is true only on a fresh start; whichever of this callback or
				// populatePlaylistList sees both playlist and service first plays track 0, when the
				// service is stopped or paused on another playlist, and clears the flag.
				if (initialLoad) {

					boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded)) {

						playTrackAt(0);
					}

					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService keeps its last value; only the bound flag is cleared.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name,

		IBinder service) {

			// Same binder contract as the audio service connection.
			ServiceBinder sBinder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) sBinder

			.getService();

			cacheBound = true;

			// Requests the cache data item as soon as the cache service is connected.
			audioCacheService
					.requestItem("Radio97383_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)

		{
			cacheBound = false;

			// The cache state is dropped with the connection.
			cacheState = null;
		}
	};

	/**
	 * Ticks once a second while the service is playing, reposting itself on the seek bar if there
	 * is one, else on the time view; it stops reposting when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {

					int seekPosition = audioService.getPosition();

					// A position of -1 shows "0:00"; the seek bar still receives -1.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (isPlayingThisPlaylist()) {

				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {

					String stateStr = intent.getStringExtra("com.selrinex.extra.STATE");

					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold the exact name of a PlaybackState constant;
					// valueOf throws for any other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

					switch (state) {

					// Preparing shows the now-playing text and the pause button, stops blinking
					// and resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							// Make sure to initialize it to be visible:
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;

					// Stopped resets seek bar and time, shows play, stops blinking and blanks the
					// title unless it already shows the no_track text; a null title is left alone.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null &&

						statusText.equals(

						getString(R.string.no_track)) == false) {

							setTrackTitle("");
						}
						break;

					case Playing:

						// updatePlaybackUi restarts the progress tick chain for the new playback.
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						// Stop blinking and leave the time text visible.
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused shows the play button and starts the blink on the time text.
					case Paused:

						updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.start();

						}

						break;
					}

					// Rows are redrawn after every state change so each row reflects the new
					// playback state.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}

				} else if ("com.selrinex.broadcast.POSITION_CHANGED"

				.equals(action)) {

					// POSITION_CHANGED moves the seek bar when it exists and always updates the
					// time; the position defaults to 0 when the extra is missing.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {

						int seekPosition = intent.getIntExtra(

						"com.selrinex.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						setTimeText(TimeFormatter.format(seekPosition));

					} else {
						int seekPosition = intent.getIntExtra(
								"com.selrinex.extra.SEEK_POSITION", 0);

						setTimeText(TimeFormatter.format(seekPosition));
					}
				}

				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED"

				.equals(action)) {

					String trackTitle = intent.getStringExtra(

					"com.selrinex.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; a real text is blanked while
					// stopped unless the title shows no_track, e.g. "Song" arriving after a stop
					// is shown as "".
					if (trackTitle == null || trackTitle.length() == 0) {

						trackTitle = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Stopped &&

								statusText != null &&

								statusText.equals(

								getString(R.string.no_track)) == false) {

							trackTitle = "";
						}
					}

					setTrackTitle(trackTitle);

				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {

					// Nothing to do when the track changes.
				} else if ("com.selrinex.broadcast.ERROR".equals(action))

				{

					// Only a non-null error message replaces the title.
					String errorString = intent.getStringExtra(

					"com.selrinex.extra.ERROR_MESSAGE");

					if (errorString != null) {
						setTrackTitle(errorString);
					}
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {

		if (audioService != null) {

			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {

			playlist.setRepeatMode(repeat);
		}

		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);

		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously, so the next getRepeatMode call sees the new value.
				editor.commit();
			}
		}

		// A null or empty message sets the mode silently, as the options menu does.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
	 * the same object, and stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {

		if (playlist != null) {

			playlist.setShuffleMode(shuffle);
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist()
				: null;

		if (serviceList != null) {

			serviceList.setShuffleMode(shuffle);
		}

		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);

		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads the mode from the local playlist, then from the service, falling back to SEQUENTIAL;
	 * the value stored by setShuffleMode is not consulted here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {

			if (playlist != null) {

				shuffleMode = playlist.getShuffleMode();

			} else if (audioService != null) {

				shuffleMode = audioService.getShuffleMode();

			} else {

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {

		// The stored string is a RepeatMode name written by setRepeatMode; with nothing stored the
		// OFF name is used.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first visible row and its top offset, e.g. row 5 scrolled 12 pixels up gives
	 * index 5 and top -12, which setSelectionFromTop later reproduces.
	 */
	private void saveListPosition() {

		ListView lv = getListView();

		int index = lv.getFirstVisiblePosition();

		View v = lv.getChildAt(0);
		// With no child views the offset is 0.
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putInt("listIndex", index);

				editor.putInt("listTop", top);

				// Player state and current track are only stored when a playlist exists.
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
		MenuInflater mi = getSupportMenuInflater();

		// The radio menu and the default menu are inflated into the same menu, radio items first.
		mi.inflate(R.menu.radio_list_options_menu, menu);

		ShareActionProvider provider = null;

		// The share action gets a provider with its own history file and a share intent built from
		// the current track.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {

				provider = (ShareActionProvider) item.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		mi.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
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

		// Items that set handled to false, like the shuffle items, are passed on to ThemeHelper
		// and then to the superclass.
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {

		case R.id.stop: {

			if (audioService != null) {

				Intent stopIntent = new Intent(audioService
						.getStopAction(), null,

				this, audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
		}
			break;

		case R.id.refresh: {
			// The list position is stored before expanding so the reloaded list can return to it.
			saveListPosition();
			expandPlaylist();

			handled = true;
		}
			break;

		case R.id.share: {

			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
		}
			break;

		case R.id.shuffle_mode_on: {

			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

			handled = false;
		}
			break;

		case R.id.shuffle_mode_off: {

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			handled = false;
		}
			break;

		case R.id.repeat_mode_off:

			// Repeat items only count as handled when a playlist exists.
			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_single:

			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_all:

			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			break;

		case R.id.goto_current_track:

			if (playlist != null) {

				AudioService currentService = audioService;
			}

			// Shows the no_current_track toast and reports the item handled.
			Toast

			.makeText(this,

			R.string.no_current_track,

			Toast.LENGTH_LONG)

			.show();

			handled = true;
			break;
		}

		if (!handled) {

			// ThemeHelper gets any item not handled above before the superclass does.
			handled = ThemeHelper.handleOptionsItem(this, item);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {

		// True only when a service is bound, a playlist exists and the service is playing that
		// same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,

	View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// Each added item's id is the row position and its group id names the action: 6 track
		// info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int listPosition = info.position + indexOffset;

		// A position outside the playlist gives a menu with no items beyond what the superclass
		// added.
		if (playlist != null && playlist.isValidIndex(listPosition)) {

			AudioItem selectedItem = playlist.getItem(listPosition);

			if (selectedItem != null) {
				// The track info entry is only offered for an item that exists; otherwise a
				// generic title is used.
				menu.setHeaderTitle(selectedItem.getTitle());

				// Add Track Info item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony hardware.
			if (ringtoneMenuEnabled && hasTelephony()) {

				// Add "Set as Ringtone"
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {

				// Add "Set as notification sound"
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {

				// Add "Set as alarm sound"
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {

				// Add Share item.
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(

	android.view.MenuItem item) {
		// The item id is the row position stored by onCreateContextMenu; -1 goes straight to the
		// superclass.
		int id = item.getItemId();
		boolean handled = true;

		if (id != -1) {

			// The offset turns the row position back into a playlist index.
			int listPosition = id + indexOffset;

			// The group id picks the action; unknown groups fall to the superclass.
			switch (item.getGroupId()) {

			case 1: {

				// Set As Ringtone context menu item

				if (ringtoneMenuEnabled)
					setAsRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);

				break;
			}

			case 2: {

				// Set As Notification Sound context menu item

				if (notificationSoundEnabled) {

					setAsRingtone(listPosition,

					RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				// Set As Alarm context menu item

				if (alarmSoundEnabled) {

					setAsRingtone(listPosition,

					RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			case 4: {

				Intent shareIntent = null;

				if (shareEnabled) {

					if (playlist != null) {

						AudioItem selectedItem = playlist.getItem(listPosition);

						if (selectedItem != null) {
							// Shares the item's description, or the listening_to text with the app
							// name when the description is empty.
							String description = describeItem(selectedItem);

							if (description == null || description.length() == 0) {

								description = getString(

								R.string.listening_to,

								(ThemeHelper.getAppName(this, themeId)));
							}

							shareIntent = new Intent(
									Intent.ACTION_SEND);

							shareIntent.setType("text/plain");

							shareIntent.putExtra(
									Intent.EXTRA_TEXT, description);
						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item,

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

				// Track Info item

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(listPosition);

					if (selectedItem != null) {

						selectedItem.getType().isLiveStream();

						// The item is stored before the progress dialog opens, since
						// onPrepareDialog reads it to start the fetch.
						trackInfoItem = selectedItem;

						showDialog(3);
					}
				}

				break;
			}

				// Context menu items specific to cache

			case 11: {

				// Download Track context menu item

				if (playlist == null)
					break;

				// Downloads are only started for cacheable, non-stream items: through the bound
				// cache service if there is one, else by a DOWNLOAD intent that also asks for
				// autoplay.
				AudioItem selectedItem = playlist.getItem(listPosition);

				if (selectedItem != null && selectedItem.isCacheable() && selectedItem.getType().isLiveStream() == false) {

					if (audioCacheService != null) {

						audioCacheService

						.downloadItem(

						selectedItem.getUri(), false, true);
					}

					else {

						Intent downloadIntent = new Intent(

						"com.selrinex.AudioCache.action.DOWNLOAD",

						null,

						getApplicationContext(),

						AudioCacheService.class);

						downloadIntent.putExtra(

						"com.selrinex.extra.FROM_URI",

						selectedItem.getUri());

						downloadIntent.putExtra(

						"com.selrinex.extra.AUTOPLAY",

						true);

						startService(downloadIntent);
					}
				}

				break;
			}

			case 12: {
				// Cache Track context menu item

				if (playlist == null)
					break;

				// Same as the download entry, but without autoplay.
				AudioItem selectedItem = playlist.getItem(listPosition);

				if (selectedItem != null && selectedItem.isCacheable() && selectedItem.getType().isLiveStream() == false) {

					if (audioCacheService != null) {

						audioCacheService.downloadItem(selectedItem.getUri(), false, false);
					}

					else {

						Intent downloadIntent = new Intent(

						"com.selrinex.AudioCache.action.DOWNLOAD",

						null,

						getApplicationContext(),

						AudioCacheService.class);

						downloadIntent.putExtra(

						"com.selrinex.extra.FROM_URI",

						selectedItem.getUri());

						downloadIntent.putExtra(

						"com.selrinex.extra.AUTOPLAY",

						false);

						startService(downloadIntent);

					}
				}

				break;
			}

			case 13: {
				// Cancel caching context menu item

				if (playlist == null)
					break;

				AudioItem selectedItem = null;

				selectedItem = playlist.getItem(listPosition);

				// Cancelling needs the bound cache service; without it nothing happens.
				if (selectedItem != null && audioCacheService != null) {

					audioCacheService.cancelDownload(selectedItem.getUri());
				}

				break;
			}

				// Play, pause and stop context menu items

			case 14: {
				// Play context menu item

				playTrackAt(listPosition);

				break;
			}

			case 15: {

				playTrackAt(listPosition);

				break;
			}

			case 16: { // Pause

				if (audioService == null)
					break;

				if (playlist == null)
					break;

				// Pause and stop only act when the service is playing this playlist and the chosen
				// row is its current track.
				boolean playlistIsPlaying = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());

				boolean trackIsPlaying = playlistIsPlaying
						&& playlist.isCurrentIndex(listPosition);

				if (playlistIsPlaying && trackIsPlaying) {

					audioService.syncPlaylist();

					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService

					.getPauseAction(), null,

					this, audioService.getClass());

					startService(pauseIntent);

				}

				break;
			}

			case 17: {
				// Stop item.
				if (audioService == null)
					break;

				if (playlist == null)
					break;

				boolean playlistIsPlaying = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());

				boolean trackIsPlaying = playlistIsPlaying
						&& playlist.isCurrentIndex(listPosition);

				if (playlistIsPlaying && trackIsPlaying) {

					audioService.syncPlaylist();

					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),

					null, this, audioService.getClass());

					startService(stopIntent);
				}

				break;
			}

			case 18: {

				if (audioService == null)
					break;

				if (playlist == null)
					break;

				boolean playlistIsPlaying = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());

				boolean trackIsPlaying = playlistIsPlaying
						&& playlist.isCurrentIndex(listPosition);

				boolean listAdapterNeedsRefresh = false;

				// For the current track the playback position and cached byte count are reset; for
				// another track only the cached byte count is reset, and only with the cache
				// service bound.
				if (playlistIsPlaying && trackIsPlaying) {

					audioService.syncPlaylist();

					audioService.setAutoPlay(false);

					audioService.resetPosition();

					if (audioCacheService != null) {

						audioCacheService

						.setBytes(playlist.getUri(listPosition), 0);
					}

					listAdapterNeedsRefresh = true;

				} else if (audioCacheService != null) {

					audioCacheService.setBytes(playlist.getUri(listPosition), 0);

					listAdapterNeedsRefresh = true;
				}

				// The rows are redrawn only when something was reset.
				if (listAdapterNeedsRefresh) {
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}

				break;
			}

			case 19: { // Delete From Cache

				if (playlist == null) {
					break;
				}

				AudioItem selectedItem = playlist.getItem(listPosition);

				// Deleted through the bound cache service if there is one, else by a DELETE
				// intent.
				if (selectedItem != null) {

					if (audioCacheService != null) {

						audioCacheService

						.deleteItem(selectedItem.getUri());
					}

					else {

						Intent deleteIntent = new Intent(

						"com.selrinex.AudioCache.action.DELETE",

						null,

						getApplicationContext(),

						AudioCacheService.class);

						deleteIntent.putExtra(

						"com.selrinex.extra.FROM_URI",

						selectedItem.getUri());

						startService(deleteIntent);

					}
				}

				break;
			}

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		else {

			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 comes from DialogFactory, 2 is Track Info and 3 is the fetch progress; the
		// Activity keeps each created dialog until removeDialog.
		Dialog dialog = null;

		switch (id) {

		case 0:

			dialog = DialogFactory.create(this);

			break;

		case 2: {
			// The Track Info dialog
			LayoutInflater inflater = LayoutInflater.from(this);

			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(Radio97383.this)

			.setTitle(R.string.track_info_dialog_title)

			.setView(trackInfoView)

			.setPositiveButton(android.R.string.ok,

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,

				int whichButton) {

					// Clearing the flag stops the dialog from being shown again after recreation.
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

		}
			break;

		case 3: {
			// The progress indicator for getting track info

			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);

			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) creates
			// a new one and starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					if (trackInfoTask != null) {

						trackInfoTask.cancel(true);

						trackInfoTask = null;

						trackInfoItem = null;

						removeDialog(3);
					}
				}

			});
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog call, so the dialog always shows the latest fetched values.
		if (id == 2) {

			// Filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {

				TextView title = (TextView) trackInfoView

				.findViewById(R.id.title_text);

				if (title != null) {

					// An empty or null title shows the track_has_no_title text.
					if (trackTitle != null && trackTitle.length() > 0) {

						title.setText(trackTitle);

					} else {

						title.setText(

						getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView

				.findViewById(R.id.artist_heading);

				View artistLine = trackInfoView

				.findViewById(R.id.artist_line);

				TextView artist = (TextView) trackInfoView

				.findViewById(R.id.artist_text);

				// Each optional field shows its heading, divider line and text when non-empty and
				// hides all three otherwise.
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

				View albumHeading = trackInfoView

				.findViewById(R.id.album_heading);

				View albumLine = trackInfoView

				.findViewById(R.id.album_line);

				TextView album = (TextView) trackInfoView

				.findViewById(R.id.album_text);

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

				View yearHeading = trackInfoView

				.findViewById(R.id.year_heading);

				View yearLine = trackInfoView

				.findViewById(R.id.year_line);

				TextView year = (TextView) trackInfoView

				.findViewById(R.id.year_text);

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

				View shoutcastHeading = trackInfoView

				.findViewById(R.id.shoutcast_heading);

				View shoutcastLine = trackInfoView

				.findViewById(R.id.shoutcast_line);

				TextView shoutcast = (TextView) trackInfoView

				.findViewById(R.id.shoutcast_text);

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

				View descriptionHeading = trackInfoView

				.findViewById(R.id.description_heading);

				View descriptionLine = trackInfoView

				.findViewById(R.id.description_line);

				TextView description = (TextView) trackInfoView

				.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription

				.length() > 0) {

					if (descriptionHeading != null) {

						descriptionHeading

						.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {

						descriptionLine.setVisibility(

						View.VISIBLE);
					}

					if (description != null) {

						description.setText(

						trackDescription);

						description.setVisibility(

						View.VISIBLE);

						// The scroll is posted so it runs after layout has measured the
						// description; the offset is the restored one or 0 after a new fetch.
						final ScrollView sv = (ScrollView) trackInfoView

						.findViewById(R.id.scrollview);

						if (sv != null) {

							sv.post(new Runnable() {

								@Override
								public final void run() {

									sv.scrollTo(0,

									trackInfoScrollY);
								}

							});
						}
					}

				} else {

					if (descriptionHeading != null) {

						descriptionHeading.setVisibility(

						View.GONE);
					}

					if (descriptionLine != null) {

						descriptionLine.setVisibility(

						View.GONE);
					}

					if (description != null) {

						description.setVisibility(

						View.GONE);
					}
				}
			}

		} else if (id == 3) {

			// Each time the progress dialog is shown, a new fetch starts for trackInfoItem,
			// including after recreation restored the item.
			final AudioItem selectedItem = trackInfoItem;

			if (selectedItem != null) {

				// Live streams get stream metadata; other items get file tags from an asset or a
				// remote URI.
				if (selectedItem.getType().isLiveStream()) { // Stream
					trackInfoItem = selectedItem;

					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {

						@Override
						public final void onMetadata(final ShoutcastInfo info) {
							// Each listener first removes the progress dialog, then fills the
							// fields and opens the Track Info dialog.
							removeDialog(3);

							trackInfoItem = null;

							if (info != null) {
								// Compared by reference with the empty info object; only a
								// different object supplies song title and listener figures.
								if (info != ShoutcastInfo.empty()) {
									String lineSeparator = System.getProperty("line.separator");

									if (info.getSongTitle().length() > 0) {
										// A song title is added below the station title after two
										// line separators, e.g. "Station", blank line, "Song".
										trackTitle = selectedItem.getTitle() + lineSeparator
												+ lineSeparator + info.getSongTitle();
									} else {
										trackTitle = selectedItem.getTitle();
									}

									// Lines: online or offline (status not 0 means online),
									// current and unique listeners, peak listeners, max listeners,
									// bitrate.
									trackShoutcast = new StringBuilder()
											.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
													: getString(R.string.metadata_status_offline))
											.append(lineSeparator)
											.append(getString(R.string.metadata_current_listeners,
													info.getCurrentListeners(), info.getUniqueListeners()))
											.append(lineSeparator)
											.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
											.append(lineSeparator)
											.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
											.append(lineSeparator)
											.append(getString(R.string.metadata_bitrate, info.getBitrate()))
											.toString();
								}

								else {
									trackTitle = selectedItem.getTitle();
									trackShoutcast = "";
								}

							} else {
								trackTitle = selectedItem.getTitle();
								trackShoutcast = "";
							}

							// Streams have no tags, so artist, album and year are blanked.
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";

							trackDescription = selectedItem.getDescription();

							trackInfoScrollY = 0;

							showingTrackInfo = true;

							trackInfoTask = null;

							showDialog(2);
						}
					};

					final MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;
					task.execute(selectedItem.getUri());

				} else { // Not a stream
					trackInfoItem = selectedItem;

					TrackInfoListener l = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackInfo trackInfo) {
							removeDialog(3);

							trackInfoItem = null;

							trackTitle = selectedItem.getTitle();

							// A null result leaves artist, album and year empty.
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
							trackDescription = selectedItem.getDescription();

							trackInfoScrollY = 0;

							showingTrackInfo = true;

							trackInfoTask = null;

							showDialog(2);
						}
					};

					if (selectedItem.isAsset()) {

						final AssetInfoTask task = new AssetInfoTask(l);
						trackInfoTask = task;
						try {

							String filename = selectedItem.getUri();

							// The asset path is folder + "/" + uri when the folder is non-empty,
							// e.g. "<folder>/a.mp3"; with no playlist the fixed folder of this
							// station is used.
							String folder = playlist != null ? playlist.getFolder()
									: "Radio97383/radio_playlist_464585_378700_97383";

							if (folder != null && folder.equals("") == false) {

								filename = folder + "/" + filename;
							}

							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);

										trackInfoItem = null;
										trackInfoTask = null;

										trackTitle = selectedItem.getTitle();
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = selectedItem.getDescription();

										trackInfoScrollY = 0;

										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					} else { // Not an asset
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(l);
						trackInfoTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed and a toast shown, posted
				// so the removal runs after this prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							Toast.makeText(Radio97383.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}

				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
	int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns whether or not the device appears to have telephony hardware.
	 *
	 * @return true if there is telephony hardware or no telephony manager, or
	 *         false if the phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telMgr == null ||

		telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the selected audio item as either the phone ringtone,
	 * notification sound, or alarm sound.
	 *
	 * @param listPosition
	 *            - the position of the selected audio item in the playlist
	 *
	 * @param ringtoneType
	 *            - the type of ringtone. Valid values are:
	 *            RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION, and
	 *            RingtoneManager.TYPE_ALARM.
	 */
	private void setAsRingtone(int listPosition, int ringtoneType) {

		// Writing a ringtone needs mounted external storage; otherwise a toast names the ringtone
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem ringtoneItem = null;

			if (playlist != null) {

				if (playlist.isValidIndex(listPosition)) {
					ringtoneItem = playlist.getItem(listPosition);
				}

				if (ringtoneItem != null) {

					// Live streams are refused; a plain ringtone is also refused without
					// telephony, while notification and alarm sounds are allowed.
					if (ringtoneItem.getType().isLiveStream()) {

						Toast

						.makeText(this, getString(R.string.unable_to_set_live_stream,

						getRingtoneTypeName(ringtoneType)),

						Toast.LENGTH_LONG)

						.show();

						return;
					}

					else if (!hasTelephony() &&

					ringtoneType == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this,

						R.string.unable_to_set_ringtone_on_wifi,

						Toast.LENGTH_LONG).show();

						return;
					}

					// SetRingtoneService gets the item, the playlist folder and the type; its
					// result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

					setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", ringtoneItem);

					setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());

					setRingtoneIntent
							.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(setRingtoneIntent);

				}

				else {
					Toast
					.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}

			} else {
				Toast
				.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();

			}

		}

		else

			Toast

			.makeText(this,

			getString(

			R.string.unable_to_set_no_external_storage,

			getRingtoneTypeName(ringtoneType)),

			Toast.LENGTH_LONG)

			.show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";

		switch (ringtoneType) {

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
	 * Builds a plain-text ACTION_SEND intent describing what is playing, for the share action and
	 * the share menu item.
	 */
	private Intent buildShareIntent() {

		String description = "";

		// With an active service, the text is listening_to with the now-playing text, unless it is
		// empty or the no_track text, followed by a space and the current item's shareable URI.
		if (audioService != null && audioService.isActive()) {

			// Add currently playing audio item.
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle != null && trackTitle.length() > 0

			&& trackTitle.equals(getString(R.string.no_track)) == false) {
				description = getString(R.string.listening_to, trackTitle);
			}

			AudioItem playingItem = audioService.getCurrentItem();

			if (playingItem != null && playingItem.hasShareableUri()) {

				if (description.length() > 0) {
					description = description + " ";
				}

				description = description + playingItem.getUri();
			}
		} else if (playlist != null) {

			// Without an active service, the playlist's current item is described instead when
			// there is one.
			int trackPos = playlist.getCurrentIndex();

			if (trackPos != -1) {

				AudioItem item = playlist.getCurrentItem();

				description = describeItem(item);
			}

		}

		// An empty result falls back to listening_to with the app name.
		if (description == null || description.length() == 0) {
			description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_TEXT, description);

		return shareIntent;

	}

	/**
	 * Title, then artist, album and year in brackets with missing parts skipped, e.g. "Song (A,
	 * 1999)", then the shareable URI; with no title only the URI is used. The result is wrapped in
	 * listening_to.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {

			description = item.getTitle();

			if (description != null && description.length() > 0) {

				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";

					if (hasArtist) {
						description += artist;

						if (hasAlbum) {
							description += ", ";
							description += album;
						}

						if (hasYear) {
							description += ", ";
							description += year;
						}
					} else if (hasAlbum) {
						description += album;

						if (hasYear) {
							description += ", ";
							description += year;
						}
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.getUri();
				}
			} else {
				String location = item.getUri();

				if (location != null && location.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}

		// A null item still yields the listening_to text wrapped around an empty string.
		description = getString(R.string.listening_to, description);

		return description;
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) { // Play button

				// Play hands the playlist to the service and starts its current index, or 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackPosition = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", trackPosition);

					playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

					startService(playIntent);
				}
			} else if (id == R.id.pause) { // Pause button
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) { // Stop button
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) { // Previous button
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(previousIntent);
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
			} else if (id == R.id.next) { // Next button
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) { // Shuffle mode button
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) { // Repeat mode button

				// The repeat box cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
				// with a toast each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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

	private void showRefreshProgress() {

		// Without a refresh item yet, remember to show the progress once the
		// menu is created.

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

			progressPending = false;
		} else {

			progressPending = true;
		}
	}

	private void hideRefreshProgress() {

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Brings title, time and play/pause buttons in line with the service, but only while the
	 * service plays this playlist.
	 */
	private void updatePlaybackUi() {

		if (audioService == null) {

			return;
		}

		boolean playlistIsPlaying = isPlayingThisPlaylist();

		if (playlistIsPlaying) {

			if (audioService.isActive()) {


				// The title is only rewritten when the cached view was cleared, in onStop or
				// playTrackAt.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();

				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing first keeps a single chain of progress ticks when this runs
						// several times.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				// An inactive service shows "0:00".
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {

		Intent playlistIntent = new Intent("com.selrinex.Radio97383.PlaylistManager.action.LOAD", null, this,
				Radio97383_PlaylistManager.class);

		playlistIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97383_playlist.json");

		playlistIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(playlistIntent);
	}

	/**
	 * Walks the playlist in the background and brings the cache service's entries in line with
	 * files on disk and the service's playback; returns whether anything changed so onPostExecute
	 * can redraw the rows.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute; doInBackground and onPostExecute dereference it.
		 */
		Radio97383 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean updatedList = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				final boolean cacheEnabled = CacheSettings.isCacheEnabled();

				final boolean autoCache = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {

					final boolean playlistIsPlaying = activity.playlist

					.isSamePlaylist(activity.audioService

					.getPlaylist());

					// When this playlist isn't the service's, each item is compared with
					// AudioItem.empty() instead of the service's current item.
					final AudioItem playingItem = playlistIsPlaying ? activity.audioService

					.getCurrentItem()

					: AudioItem.empty();

					int numTracks = activity.playlist.size();

					for (int i = 0; i < numTracks; i++) {
						// Checked each step so cancel(true) ends the walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						final String location = item.getUri();

						boolean trackIsPlaying = item.isSameAs(playingItem);

						if (activity.audioCacheService.hasItem(location)) {

							final CacheItem cacheItem = activity.audioCacheService.getItem(location);

							if (cacheItem.isComplete()) {

								// A complete entry is marked not saved when caching is off, the
								// location is empty or its file is missing.
								if (cacheEnabled == false || activity.audioCacheService == null
										|| location == null || location.length() == 0
										|| !new File(activity.audioCacheService
												.getFilePath(location)).exists()) {
									activity.audioCacheService.setSaved(location, false);
									updatedList = true;
								}
							}

							CacheItem.CacheState state = cacheItem.getState();

							// Queued entries are downloaded when auto download is on, but only for
							// cacheable, non-stream items.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {

								if (item.isCacheable()

								&& item.getType().isLiveStream() == false) {

									activity.audioCacheService

									.downloadItem(item.getUri(),

									false,

									false);
								}
							}

							else if (state == CacheItem.CacheState.PLAYING

							|| state == CacheItem.CacheState.STREAMING) {

								// Entries marked playing or streaming are set to STOPPED unless
								// they are the service's current track of this playlist.
								if (playlistIsPlaying == false

								|| trackIsPlaying == false) {

									activity.audioCacheService

									.setState(location,

									CacheItem.CacheState.STOPPED);

									updatedList = true;
								}
							}
						}

						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playlistIsPlaying && trackIsPlaying) {

							if (activity.audioService.isPlaying()) {

								if (activity.audioService.isStreaming()) {

									activity.audioCacheService

									.setState(location,

									CacheItem.CacheState.STREAMING);
									updatedList = true;
								}

								else {

									activity.audioCacheService

									.setState(location,

									CacheItem.CacheState.PLAYING);

									updatedList = true;
								}
							}

							else if (activity.audioService.isPaused()) {

								activity.audioCacheService

								.setState(location,

								CacheItem.CacheState.PAUSED);
								updatedList = true;
							}
						}
					}
				} else {

					// Without a service only the missing-file check runs.
					int numTracks = activity.playlist.size();

					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						final String location = item.getUri();

						if (activity.audioCacheService.hasItem(location)) {

							final CacheItem cacheItem = activity.audioCacheService.getItem(location);

							if (cacheItem.isComplete()) {

								if (cacheEnabled == false || activity.audioCacheService == null
										|| location == null || location.length() == 0
										|| !new File(activity.audioCacheService
												.getFilePath(location)).exists()) {
									activity.audioCacheService.setSaved(location, false);
									updatedList = true;
								}
							}
						}
					}
				}
			} else {

				if (activity.playlist != null) {

					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			return new Boolean(updatedList);
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean updatedList = (Boolean) result;

			// Rows are redrawn only when the task wasn't cancelled and changed something.
			if (isCancelled() == false && updatedList) {

				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

			// do nothing here
		}
	}

	/**
	 * Its onReceive does nothing with the broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio97383 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The pause button shows only when playing is true and the service plays this playlist;
	 * otherwise the play button shows, e.g. playback of another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it;
	 * empty messages are ignored.
	 */
	private void showToast(String message) {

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

	/**
	 * Looks the time view up lazily and does nothing if the layout has none.
	 */
	private void setTimeText(String text) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is recorded even if the view isn't found, so it can be saved and restored
		// later.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
	 * and is reconciled with the service; a missing saved file starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the swap: true when the service has no playlist or holds this
				// same playlist.
				boolean oldplaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
								playlist));

				// Modes are read before replacing the playlist, since getShuffleMode reads the
				// current one, and are carried over to the new playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist updatedPlaylist = Radio97383_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);

					if (audioService != null && playlist != null) {

						Playlist copy = audioService.getPlaylist();

						boolean passToService = true;

						if (copy != null) {
							Playlist.resetSeed();

							// When the service's playlist differs but is the same playlist, the
							// current track is carried over. The service copy's index is kept if
							// its item is the service's current item; otherwise that item is
							// looked up in the new playlist by item, then by URI.
							if (!copy.isEqualTo(playlist)) {

								if (copy.isSamePlaylist(playlist)) {
									int currentTrackPos = copy.getCurrentIndex();

									AudioItem selectedItem = currentTrackPos != -1 ? copy
											.getItem(currentTrackPos) : null;

									if (currentTrackPos == -1
											|| AudioItem.areSame(selectedItem,
													audioService.getCurrentItem()) == false) {
										selectedItem = audioService.getCurrentItem();
										currentTrackPos = selectedItem != null ? playlist
												.indexOf(selectedItem) : -1;
										if (currentTrackPos == -1 && selectedItem != null) {
											currentTrackPos = playlist.indexOfUri(selectedItem.getUri());
										}

									}

									// e.g. the service playing URI X at index 4, with X at index 6
									// in the new list, gives current index 6; an invalid index
									// leaves the current index as it was.
									if (playlist.isValidIndex(currentTrackPos)) {

										playlist.setCurrentIndex(currentTrackPos);

									}

								} else {
									// The service holds another playlist; leave it alone.
									passToService = false;
								}
							}

							if (passToService) {
								// The new playlist takes the service's playback state before it is
								// handed over.
								playlist.setPlaybackState(audioService.getState());
							}
						}

						if (passToService) {
							audioService.setPlaylist(playlist);
							audioService.syncPlaylist();
						}
					}

					populatePlaylistList(getListView());

					// A loaded playlist is written back to the manager's file.
					savePlaylist();

					if (oldplaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					updatePlaybackUi();

					// A service already paused on this playlist gets no Paused broadcast, so the
					// blink starts here.
					if (audioService != null && isPlayingThisPlaylist() &&

					audioService.getState() ==

					AudioService.PlaybackState.Paused) {

						if (blinkController != null) {
							blinkController.start();
						}
					}
				}

			} else if ("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist to load, so it is rebuilt from the resources.
				expandPlaylist();

			} else if ("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same reconciliation as for a loaded playlist, without saving, since
				// expandPlaylist asked the manager to save after expanding.
				boolean oldplaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
								playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist updatedPlaylist = Radio97383_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);

					if (audioService != null && playlist != null) {

						Playlist copy = audioService.getPlaylist();

						boolean passToService = true;

						if (copy != null) {
							Playlist.resetSeed();

							if (!copy.isEqualTo(playlist)) {

								if (copy.isSamePlaylist(playlist)) {
									int currentTrackPos = copy.getCurrentIndex();

									AudioItem selectedItem = currentTrackPos != -1 ? copy
											.getItem(currentTrackPos) : null;

									if (currentTrackPos == -1
											|| AudioItem.areSame(selectedItem,
													audioService.getCurrentItem()) == false) {
										selectedItem = audioService.getCurrentItem();
										currentTrackPos = selectedItem != null ? playlist
												.indexOf(selectedItem) : -1;
										if (currentTrackPos == -1 && selectedItem != null) {
											currentTrackPos = playlist.indexOfUri(selectedItem.getUri());
										}

									}

									if (playlist.isValidIndex(currentTrackPos)) {

										playlist.setCurrentIndex(currentTrackPos);

									}

								} else {
									// The service holds another playlist; leave it alone.
									passToService = false;
								}
							}

							if (passToService) {
								playlist.setPlaybackState(audioService.getState());
							}
						}

						if (passToService) {
							audioService.setPlaylist(playlist);
							audioService.syncPlaylist();
						}
					}

					populatePlaylistList(getListView());

					if (oldplaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();

			} else if ("com.selrinex.Radio97383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.selrinex.Radio97383.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides
				// the spinner.
				String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");

				if (status != null) {

					switch (PlaylistStatus.valueOf(status)) {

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
	 * Receives both ringtone result actions but does nothing with either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.selrinex.SetRingtoneService.RINGTONE_SET"

			.equals(action)) {

			} else if ("com.selrinex.SetRingtoneService.ERROR"

			.equals(action)) {

			}
		}
	}

	/**
	 * Publishes the current playlist in the manager's shared slot and asks it to write
	 * Radio97383_playlist.json; success comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {

		Intent playlistIntent = new Intent(

		"com.selrinex.Radio97383.PlaylistManager.action.SAVE",

		null,

		this,

		Radio97383_PlaylistManager.class);

		playlistIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97383_playlist.json");

		// Must be set before the service starts so the manager saves this playlist.
		Radio97383_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}
}
