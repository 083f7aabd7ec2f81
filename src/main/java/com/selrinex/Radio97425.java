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
import android.text.format.DateUtils;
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
 * An activity that displays a playlist and responds to user interaction.
 * 
 * This activity uses the ActionBarSherlock library to provide a
 * version of the Action Bar that works on pre-Android 3.0 devices.
 */
public class Radio97425 extends SherlockListActivity implements View.OnClickListener {

	// Dialog ids
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private Playlist playlist;
	private CacheLoadTask cacheSession;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType streamType = PlayerType.STREAM;
	private boolean initialLoad;
	private boolean configChanging;
	// Whether to include Ringtone/Notification/Alarm actions
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	// Whether to include the Share action
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageView albumArtView;
	private Toast statusToast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Used to restore instance data on configuration change
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private Parcelable listState;
	// Used to show Track Info dialog
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	private int playlistOffset;
	// Set true when bound or binding to AudioService
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Set true when bound to AudioCacheService
	private boolean cacheBound = false;
	// Used to alternate the blink state
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	// Display rotation at creation time
	private int displayRotation = -1;
	private static boolean startupPending = true;
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();
	// Keep track of our action bar style so we can restore it on orientation
	// change.
	int actionBarStyle = -1;

	/**
	 * Called when the activity is first created. Use this method to initialize
	 * member variables and set up the user interface.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate your view
		setContentView(R.layout.audio_list);
		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced once inflated, so the lookup then returns null and the controls are
		// inflated only once.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id declared in the radio_controls layout on the inflated view.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				// Colorize the text controls
				TextView t = (TextView)inflated.findViewById(R.id.track_title);
				if (t != null) {
					try {
						// A color the parser rejects leaves the default text color.
						t.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Do nothing
					}
				}
			}
		}

		// Hook up button actions
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Initialize the Action Bar style
		if (actionBarStyle == -1) {
			// Resolved once and then reused, so onStart() restores the same style after a restart.
			actionBarStyle = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, actionBarStyle);
		}

		ListView lv = getListView();
		// Tie the ListView to this Activity's context menu
		registerForContextMenu(lv);

		// Restore state.
		boolean restorePlayer = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup in progress or a dialog on screen at save time makes the
			// playlist load below ask for a maximum age of 0 instead of one day.
			restorePlayer = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start counts as the initial load. setupList() and onServiceConnected() both
		// clear this flag once they have handled it, so track 0 is started at most once per fresh
		// start.
		initialLoad = savedInstanceState == null;

		// When the manager reports itself active, no playlist is built here; the list is filled
		// later by the PlaylistManagerReceiver broadcasts.
		if (!Radio97425_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decide if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97425_track_types, R.array.Radio97425_track_files);
			if (playlistExpandable) {
				// Load the saved playlist
				needRefreshAction = true;
				// The maximum age is in milliseconds. It is 0 while a track-info dialog is being
				// restored, and otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
				loadPlaylist(showingTrackInfo || restorePlayer ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Use locally-defined playlist
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97425/radio_playlist_464585_378700_97425")
					.setResources(this, R.array.Radio97425_track_files
							, R.array.Radio97425_track_titles
							, R.array.Radio97425_track_descriptions
							, R.array.Radio97425_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				// Set up the ListView
				setupList(lv);
			}
		}
		else {
			// The PlaylistManager already holds a playlist.
			if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97425_track_types, R.array.Radio97425_track_files);
			if (Radio97425_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Handle user interaction via the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		// Try to get the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// displayRotation stays -1 when no display is available.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Called when the activity is starting. Binds to the AudioService and
	 * registers the broadcast listeners.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarStyle);

		streamType = PodcastPreferences.getPlayMode(this);

		// Create an intent that is directed to the local AudioService class
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			// Same player type extra that onClick() puts on the play intent.
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			// Bind to the service
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Restore broadcast listeners that were deleted during
		// onStop().

		// Listeners for track state changes
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		// Listeners for use setting ringtones
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		// Listeners for PlaylistManager loading a playlist
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97425.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		// Get play state from service and update player UI accordingly
		updateNowPlaying();
	}

	/**
	 * Called after the activity has been stopped and is starting again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			// Find out where we are in the process of expanding the playlist
			PlaylistStatus playlistStatus = Radio97425_PlaylistManager.getStatus(this);
			// A manager that reached EXPANDED triggers another expansion, and SAVED reloads the
			// file with a one-day maximum age. Other states change nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Called after the activity has been started or when resuming after
	 * onPause().
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Restore the list scroll position, if one was saved
		if (listState != null) {
			// Restored only once. Clearing the field keeps a later onResume() from jumping back to
			// an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/**
	 * Called when the Back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Called when the activity is going into the background.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Make sure to save the scroll position so it can be restored.
		savePlaybackPosition();
		// Reset on every pause. onRetainNonConfigurationInstance(), which comes after the pause,
		// sets it again, so it is true only while a configuration change is tearing the activity
		// down.
		configChanging = false;
	}

	/**
	 * Called when the user leaves the foreground.
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Called when the activity is about to stop being visible. Unbinds from
	 * AudioService and deletes listeners.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist (if this is a dynamic playlist) so that its
		// information can be recalled the next time it is needed
		if (playlistExpandable) {
			// Only if not using PlaylistManager to do this
			if (!Radio97425_PlaylistManager.isSavingOrExpanding(this)) {
				// The activity saves the playlist itself only when the manager does not.
				savePlaylist();
			}
		}
		// Stop updating the cache state
		if (cacheUpdateTask != null) {
			// Cancelled so the task stops updating the list of a stopped activity.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Only an established connection is unbound. The flags are then cleared so the next
		// onStart() binds afresh.
		if (serviceBound) {
			// Make sure listeners do not get notified after Activity is
			// stopped.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister these broadcast listeners when the Activity is not
		// visible.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Both start again after the next start: the blinking from onServiceConnected while still
		// paused, progressUpdater from updateNowPlaying while playing.
		if (blinkController != null) {
			blinkController.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Let go of the Views
		trackTitleView = null;
		seekBar = null;
		// In case we are stopped while refreshing
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	/**
	 * Called once before the activity is destroyed. Use this method to release
	 * any resources that would otherwise leak memory.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (infoTask != null) {
			// Cancelling keeps the info listener from showing a dialog after the activity is gone.
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		// Get rid of the service
		audioService = null;
		if (albumArtView != null) {
			// Release resources held by ImageView.
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Called before the activity is destroyed for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks this destroy as a configuration change; onPause() resets the flag.
		configChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves per-instance state so that it can be restored in onCreate(Bundle)
	 * or onRestoreInstanceState(Bundle).
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the list position that we want to restore when we
		// return to this activity
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		// Save state that allows onCreate() to restore dialog state
		if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				// The scroll offset is saved only while the dialog is shown; otherwise onCreate()
				// falls back to 0.
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Called to restore the user interface state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Expand the playlist, when possible.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97425_PlaylistManager.class);
		// Build the starter playlist that this activity would normally use.
		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97425/radio_playlist_464585_378700_97425")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		// Pass the starter playlist along to the PlaylistManager
		if (playlist != null) {
			Radio97425_PlaylistManager.setCurrentPlaylist(playlist);
			// The playlist contents are in array resources.
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97425_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97425_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97425_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97425_track_types);
			// Save afterward in this file
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97425_playlist.json");
			// Write out the playlist after expanding it
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// Start the Service that will operate on the playlist
			startService(intent);
			// Turn on the refresh indeterminate progress display.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	/**
	 * Set up the ListView.
	 * 
	 * @param lv
	 */
	private void setupList(ListView lv) {
		if (lv != null) {
			// The adapter is created once; later calls swap the playlist into the same adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97425));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore cached list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Both default to 0, so the first run starts at the top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// On first load, start the first track depending on the
			// AudioService state.
			if (initialLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The first track starts only if the service is idle, or paused on a different
				// playlist. A paused session of this playlist is left as it is.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}

	}

	/**
	 * Play a track.
	 * 
	 * @param position
	 */
	private void playTrack(int position) {
		// Make sure current track is set in the playlist
		if (playlist != null) {
			// The index is set before the service receives the playlist, so the service sees the
			// new current track.
			playlist.setCurrentIndex(position);
		}
		AudioItem selection = (AudioItem)getListAdapter().getItem(position);
		if (selection != null) {
			if (audioService != null) {
				// Make sure the AudioService is referencing the current playlist.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
				startService(intent);
				// Makes updateNowPlaying() look the title view up again and rewrite the title.
				trackTitleView = null;
				// Might need to bind to service
				if (!serviceBound) {
					serviceBinding = true;
					// Binding with the play intent lets onServiceConnected() refresh the UI once
					// connected.
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else {
					// Update UI without waiting for events
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Event handler for single clicks on ListView items.
	 */
	@Override
	protected void onListItemClick(android.widget.ListView l, View v, int position, long id) {
		// Start playback on the track that the user selected
		int currentTrack = playlistOffset + position;
		// playlistOffset shifts list rows to playlist indexes; a negative result is ignored.
		if (currentTrack >= 0) {
			playTrack(currentTrack);
		}
		// Perform default action as well
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Set the repeat mode.
	 * 
	 * @param mode
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		// Propagate the repeat mode to the player.
		if (audioService != null) audioService.setRepeatMode(mode);
		// Make sure the Playlist object used by this activity also
		// has its repeat mode set everytime it changes
		if (playlist != null) playlist.setRepeatMode(mode);

		// Save repeat mode
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored by enum name under REPEAT_MODE. commit() writes synchronously before the
				// status toast is shown.
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (status != null && status.length() > 0) {
			// Announce repeat change via Toast
			showStatusToast(status);
		}
	}

	/**
	 * Set the shuffle mode.
	 * 
	 * @param mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
		// Propagate the current shuffle mode to the playlists.
		if (playlist != null) playlist.setShuffleMode(mode);
		// The service's playlist is updated as well as this activity's.
		Playlist playlistCopy = audioService != null ? audioService.getPlaylist() : null;
		if (playlistCopy != null) playlistCopy.setShuffleMode(mode);

		// Save shuffle mode
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored by enum name under PLAYLIST_MODE, in the same preferences file as the
				// repeat mode.
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (status != null && status.length() > 0) {
			// Announce shuffle change via Toast
			showStatusToast(status);
		}
	}

	/**
	 * Get the shuffle mode.
	 * 
	 * @return
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The mode that new, loaded and expanded playlists start with.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) mode = playlist.getShuffleMode();
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Save player and list positions when paused.
	 */
	private void savePlaybackPosition() {
		// Saving the pixel offset of the first visible row, as well as its index, lets setupList()
		// restore the exact scroll position. An empty list saves an offset of 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Save list position
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", top);
				// Save player state
				if (playlist != null) {
					// Player state is saved by enum name together with the current index, and only
					// when a playlist exists.
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add sharing options menu
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					// Set history file name for sharing
					provider.setShareHistoryFileName("share_history.xml");
					// Build the share intent, will be invoked by provider
					Intent shareIntent = buildShareIntent();
					// Set the intent associated
					provider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			// Remove the share action since it is not enabled
			menu.removeItem(R.id.share);
		}

		// Add the Default menu items.
		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh action exists only for expandable playlists. Otherwise refreshMenuItem stays
		// null, and showRefreshProgress() only sets the pending flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts the indicator that was requested before the menu existed.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Prepare the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle options menu item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			// Stop playback
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		else if (id == R.id.refresh) {
			// Expand the playlist again
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
		}
		else if (id == R.id.share) {
			// Start the sharing activity
			startActivity(buildShareIntent());
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			// Turn shuffle on
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			// Turn shuffle off
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  null);
		}
		else if (id == R.id.repeat_mode_off) {
			// Turn repeat off
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			// Repeat current song
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			// Repeat all songs
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		// Items not handled here go to ThemeHelper and then to the superclass. The shuffle items
		// leave handled false and fall through as well.
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Create the context menu for a ListView item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The list position plus playlistOffset gives the playlist index, which is validated
		// before any option is added.
		final int pos = info.position + playlistOffset;

		// Item ids carry the list position; onContextItemSelected() adds
		// the playlist offset.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				// Set the menu title to be the name of the track.
				menu.setHeaderTitle(item.getTitle());

				// Add track info option
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add Ringtone setter, if enabled
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			// Add Notification Sound setter, if enabled
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			// Add Alarm Sound setter, if enabled
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			// Add Share option.
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle context menu events
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the list position. -1 marks an item without a position, which goes to the
		// superclass.
		int pos = item.getItemId();
		boolean handled;
		if (pos != -1) {
			// Converted to a playlist index the same way as in onCreateContextMenu().
			pos += playlistOffset;
			handled = true;
			// Performs actions depending on the context menu group that was selected
			switch (item.getGroupId()) {
			case 1:
				// Context menu "Set as Ringtone"
				if (ringtoneEnabled) setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				// Context menu "Set as Notification Sound"
				if (notificationSoundEnabled) setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Context menu "Set as Alarm Sound"
				if (alarmSoundEnabled) setRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Context menu "Share"
				if (shareEnabled) {
					Intent intent = null;
					// Share the item through a Share intent
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(pos);
						if (selectedItem != null) {
							String status = describeTrack(selectedItem);
							if (status.length() == 0) {
								status = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
							}
							// Build the share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else {
							Toast.makeText(Radio97425.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Radio97425.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// Launch the Activity, if available
					if (intent != null) startActivity(intent);
				}
				break;
			case 6:
				// Show track information
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						trackInfoItem = selectedItem;
						// trackInfoItem must be set before showDialog(), because onPrepareDialog()
						// reads it to start the lookup.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Download and autoplay
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						// Only cacheable items that are not live streams are downloaded.
						if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
							// A bound cache service is called directly; otherwise the request goes
							// out as an intent that starts the service.
							if (cacheService != null) {
								cacheService.downloadItem(selectedItem.getUri(), false, true);
							}
							else {
								// Create an Intent to kick off the cache
								// service
								Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext()
										, AudioCacheService.class);
								// Set the track source URI
								cacheIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								// Start cache operation
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 12:
				// Download without autoplay
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(selectedItem.getUri(), false, false);
							}
							else {
								// Create an Intent to kick off the cache
								// service
								Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext()
									, AudioCacheService.class);
								// Set the track source URI
								cacheIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
								// Start cache operation
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				// Play the track immediately
				playTrack(pos);
				break;
			case 15:
				// Play the track immediately
				playTrack(pos);
				break;
			case 16:
				// Pause audio if the track is playing
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop audio if the track is playing
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean listShouldBeRefreshed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						// This is the current track
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						// Moves the item to queue position 0 in the cache service.
						if (cacheService != null) cacheService.setBytes(playlist.getUri(pos), 0);
						listShouldBeRefreshed = true;
					}
					else {
					if (cacheService != null) {
						cacheService.setBytes(playlist.getUri(pos), 0);
						listShouldBeRefreshed = true;
					}
					}
					if (listShouldBeRefreshed) {
						// Update list, in case queuing changed display
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						// Ask cache service to remove the cached item
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.getUri());
						}
						else {
							// Create an Intent to kick off the cache service
							Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext()
								, AudioCacheService.class);
							cacheIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly.
				return super.onContextItemSelected(item);
			}
		}
		else {
			// Perform default action
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Create dialog windows to be shown as needed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next showDialog() builds
			// and prepares it afresh. With no task running, a cancel does nothing more.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						// Get rid of the Dialog
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACKINFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog() fills it and onSaveInstanceState() reads
			// its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// User has closed the dialog
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// User has closed the dialog
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Tasks to perform to prepare the dialogs before they display.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACKINFO) {
			// Contents are filled only while showingTrackInfo is set. Each optional section below
			// is hidden entirely, heading and line included, when its text is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the text for the contents of the Dialog.
				TextView textView;
				View infoView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				infoView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoView != null) infoView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null) infoView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoView != null) infoView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null) infoView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoView != null) infoView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null) infoView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoView != null) infoView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null) infoView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoView != null) infoView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position of the dialog
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the dialog is laid out, since
							// scrolling before layout has no effect.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (infoView != null) infoView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Runs every time the progress dialog is shown, including one restored after a
			// configuration change, so a restored trackInfoItem starts a new lookup.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams get their information from Shoutcast
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo result) {
							removeDialog(Radio97425.DIALOG_GETTING_TRACK_INFO);
							trackInfoItem = null;
							// Compared by reference with the shared empty result, which is handled
							// like a failed lookup.
							if (result != null && result != ShoutcastInfo.empty()) {
								String newline = System.getProperty("line.separator");
								if (result.getSongTitle().length() > 0) {
									// With item title T and song title S this gives T, an empty
									// line, then S.
									trackInfoTitle = item.getTitle() + newline + newline
										+ result.getSongTitle();
								}
								else {
									trackInfoTitle = item.getTitle();
								}
								// A nonzero status shows the online text. The listener counts and
								// the bitrate follow, each on its own line.
								trackInfoShoutcast = (result.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ newline
										+ getString(R.string.metadata_current_listeners
										, Integer.valueOf(result.getCurrentListeners())
										, Integer.valueOf(result.getUniqueListeners())) + newline
										+ getString(R.string.metadata_peak_listeners
										, Integer.valueOf(result.getPeakListeners())) + newline
										+ getString(R.string.metadata_max_listeners
										, Integer.valueOf(result.getMaxListeners())) + newline
										+ getString(R.string.metadata_bitrate
										, Integer.valueOf(result.getBitrate()));
							}
							else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// Make sure to release this object
							infoTask = null;
							// Display track information
							showDialog(Radio97425.DIALOG_TRACKINFO);
						}
					};
					MetadataTask task = new MetadataTask(listener);
					infoTask = task;
					task.execute(new String[] { item.getUri() });
				}
				else {
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							removeDialog(Radio97425.DIALOG_GETTING_TRACK_INFO);
							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
							if (result != null) {
								trackInfoArtist = result.getArtist();
								trackInfoAlbum = result.getAlbum();
								trackInfoYear = result.getYear();
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// No task to clean up
							infoTask = null;
							// Show track information
							showDialog(Radio97425.DIALOG_TRACKINFO);
						}
					};
					if (item.isAsset()) {
						// Read the information from the asset file
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String filename;
							String path;
							filename = item.getUri();
							path = playlist != null ? playlist.getFolder() : "Radio97425/radio_playlist_464585_378700_97425";
							// For example, folder "music" and file "a.mp3" give "music/a.mp3". A
							// null or empty folder leaves the file name alone.
							if (path != null && !"".equals(path)) {
								path = path + "/" + filename;
							}
							else {
								path = filename;
							}
							// openFd() throws IOException when the asset is missing or stored
							// compressed.
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							// Show what is known without the file information
							if (handler != null) {
								// Posted so removeDialog() and showDialog() run after the current
								// onPrepareDialog() call returns.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(Radio97425.DIALOG_GETTING_TRACK_INFO);
										trackInfoItem = null;
										infoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(Radio97425.DIALOG_TRACKINFO);
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				// No item to get information for
				if (handler != null) {
					// Also deferred until the current prepare call has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Radio97425.DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio97425.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Handle incoming Activity results.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Determine if this is a phone device or a tablet in pure wifi mode.
	 * 
	 * @return
	 */
	private boolean isPhoneDevice() {
		boolean isPhoneDevice = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			// Devices without a TelephonyManager are treated as phones.
			isPhoneDevice = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isPhoneDevice;
	}

	/**
	 * Set the ringtone, alarm sound, or notification sound for the item at the
	 * specified position.
	 * 
	 * @param position
	 * @param ringtoneType
	 */
	private void setRingtone(int position, int ringtoneType) {
		String storage = Environment.getExternalStorageState();
		// Must have external storage to do anything
		if (Environment.MEDIA_MOUNTED.equals(storage)) {
			AudioItem item = null;
			if (playlist != null) {
				// Validate the position
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Create an Intent to set the ringtone
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						// Set the track folder, if any
						setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						// Set the ringtone type
						setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						// Start the ringtone service
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the text name for a ringtone.
	 * 
	 * @param ringtoneType
	 * @return
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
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
			// Only the three RingtoneManager types used in onContextItemSelected() are accepted.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Build the sharing intent.
	 * 
	 * @return
	 */
	private Intent buildShareIntent() {
		String status = "";
		// The service's now-playing text wins. The playlist's current item is used only when the
		// service has no track.
		if (audioService != null && audioService.isActive()) {
			// Indicate what is playing
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0) {
				// The "no track" placeholder is never shared as a title.
				if (!trackName.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, trackName);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasShareableUri()) {
					if (status.length() > 0) status = status + " ";
					status = status + item.getUri();
				}
			}
		}
		else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				// Describe the current track of the playlist
				AudioItem item = playlist.getCurrentItem();
				status = describeTrack(item);
			}
		}
		// Falls back to the app title so the shared text is never empty.
		if (status.length() == 0) {
			status = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
		}
		// Build the share intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, status);

		return intent;
	}

	/**
	 * Creates a text description of an item.
	 */
	private String describeTrack(AudioItem item) {
		String status = "";
		if (item != null) {
			// Use the title if one is available
			status = item.getTitle();
			if (status != null && status.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// For example, title "Song", artist "A", no album and year "1962" give "Song (A,
				// 1962)". Missing parts are left out along with their commas.
				if (haveArtist || haveAlbum || haveYear) {
					status = status + " (";
					if (haveArtist) {
						status = status + artist;
						if (haveAlbum) {
							status = status + ", " + album;
						}
						if (haveYear) {
							status = status + ", " + year;
						}
					}
					else if (haveAlbum) {
						status = status + album;
						if (haveYear) {
							status = status + ", " + year;
						}
					}
					else if (haveYear) {
						status = status + year;
					}
					status = status + ")";
				}
				if (item.hasShareableUri()) {
					if (status.length() > 0) status = status + " ";
					status = status + item.getUri();
				}
			}
			else {
				// Without a title, the URI alone describes the item.
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					status = item.getUri();
				}
				else {
					status = "";
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when the description is
		// empty.
		return getString(R.string.listening_to, status);
	}

	/**
	 * Handle click events on the player controls.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Start playback at the current track
				if (audioService != null) {
					// Make sure the AudioService is referencing the
					// current playlist.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is asked for track 0.
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				// If user clicks the Pause button, pause playback
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop) {
				// If user clicks the Stop button, stop playback
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev) {
				// If user clicks the Previous button, play the previous track
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Move to preceding track without playing the track
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// If user clicks the Next button, play the next track
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Move to succeeding track without playing the track
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// If user clicks the Shuffle button, either turn shuffle on or off
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// If user clicks the Repeat button, move to the next repeat mode.
				switch (getRepeatMode()) {
				case OFF:
					// Turn on repeat single
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Turn on repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Turn off repeat
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Start indeterminate refresh display.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			// Method is being called prior to onCreateOptionsMenu() so remember
			// to start the refresh when we display the menu on the screen.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop indeterminate refresh display.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared in both branches, so a start still pending is dropped too.
		startProgressWhenReady = false;
	}

	/**
	 * Handle incoming broadcasts from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Replace the starter playlist with the loaded one
				boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded playlist gets the repeat mode chosen before.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Radio97425_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					// Runs before setupList() so the list is drawn with the current track and
					// playback state already carried over from the service.
					transferPlaybackState(playlist);
					// Update the current list using the loaded playlist.
					setupList(getListView());
					// Writes the loaded playlist back to the same JSON file through the
					// PlaylistManager.
					savePlaylist();
					// Hand the new playlist to the service if
					// the one previously being played was current
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					updateAlbumArt();
					hookSeekBar();
					// Restore UI to show correct playback state.
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheState();
				}
			}
			else if ("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist was loaded; expand it instead.
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a loaded playlist, and for the same reason it comes before the
				// field is replaced.
				boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio97425_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Make sure the expanded playlist retains certain settings
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					transferPlaybackState(playlist);
					// Update the current list using the expanded playlist.
					setupList(getListView());
					// Hand the new playlist to the service if
					// the one previously being played was current
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					refreshCacheState();
				}
				// Runs even when the manager returned no playlist, so the refresh indicator never
				// stays on after an EXPANDED broadcast.
				hideRefreshProgress();
			}
			else if ("com.selrinex.Radio97425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.selrinex.Radio97425.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Make progress indicator go away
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
	 * Handle broadcasts about setting ringtones.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Update UI in response to events from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97425 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheState();
		}
	}

	/**
	 * Handle incoming broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only update the UI when this playlist is playing
			if (isPlayingThisPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selrinex.extra.STATE");
					int streamKind = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name. A missing extra makes
					// valueOf throw NullPointerException, and an unknown name throws
					// IllegalArgumentException.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Display higher-level track information
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						// Initialize the seek position indicator
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
					case Playing:
						updateAlbumArt();
						hookSeekBar();
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						// Clear the track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Update list
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int seekSeconds = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekSeconds);
						setElapsedText(TimeFormatter.format(seekSeconds));
					}
					else {
						// Without a seek bar only the elapsed time is updated
						hookSeekBar();
						int seekSeconds = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setElapsedText(TimeFormatter.format(seekSeconds));
					}
				}
				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					hookTrackTitle();
					String trackTitle = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// A null or empty title is shown as the "no track" text. A non-empty title is
					// blanked instead when the service is stopped and the current text is not
					// already "no track".
					if (trackTitle == null || trackTitle.length() == 0) {
						// Indicate that no track is selected in the player
						trackTitle = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Clear the track title regardless of incoming value
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				}
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				}
				else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					String errorTitle = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (errorTitle != null) {
						setTrackTitle(errorTitle);
					}
				}
			}
		}
	}

	/**
	 * Task that updates cache state based on values in the AudioService and AudioCacheService.
	 */
	private CacheUpdateTask cacheUpdateTask;
	final class CacheUpdateTask extends AsyncTask {

		/**
		 * Activity to be updated.
		 */
		Radio97425 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;

			// activity must be set before execute(), because the loop reads the activity's fields
			// from a background thread.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean hasAutoDownload = CacheSettings.isAutoDownload();

				// Update all the caching information for this list
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist playing, comparing against AudioItem.empty() keeps
					// every item here from counting as playing.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Stops early once cancelled; onStop() cancels the task.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.getUri();
							boolean thisAudioIsPlaying = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.isComplete()) {
									// Verify the file can be found first.
									boolean exists = storageAvailable && activity.existsOnStorage(itemUri);
									if (!exists) {
										activity.cacheService.setSaved(itemUri, false);
										updated = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								// With auto-download on, queued items start downloading, again
								// skipping live streams and items that are not cacheable.
								if (hasAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.getType().isLiveStream()) {
										activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A leftover PLAYING or STREAMING state on an item that is not
									// playing is reset to STOPPED.
									if (!samePlaylist || !thisAudioIsPlaying) {
										// Reset to a non-playing state
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// Mark the track that is playing
							if (samePlaylist && thisAudioIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					/*
					 * Update status of saved files.
					 */
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.getUri();
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.isComplete()) {
									boolean exists = storageAvailable && activity.existsOnStorage(itemUri);
									if (!exists) {
										activity.cacheService.setSaved(itemUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// A cancelled task leaves the list alone.
			if (!isCancelled()) {
				if (updated) {
					// Update the view's display now that file cache state has
					// been refreshed.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Progress updater runs on the GUI thread and polls the AudioService for
	 * the playback position.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekSeconds = audioService.getPosition();
					// If audio is stopped, seekSeconds will indicate that
					if (seekSeconds != -1) {
						seekBar.setProgress(seekSeconds);
						setElapsedText(TimeFormatter.format(seekSeconds));
					}
					else {
						seekBar.setProgress(seekSeconds);
						setElapsedText("0:00");
					}
					// Reposts itself every 1000 ms only while playing, so pausing or stopping ends
					// the loop until updateNowPlaying() starts it again.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					hookSeekBar();
					int seekSeconds = audioService.getPosition();
					// If audio is stopped, seekSeconds will indicate that
					if (seekSeconds != -1) {
						setElapsedText(TimeFormatter.format(seekSeconds));
					}
					else {
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Indicate whether the player UI matches the currently-playing Playlist.
	 * 
	 * @return
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}

	/**
	 * Whether the cached file for the given uri exists.
	 */
	private boolean existsOnStorage(String uri) {
		// False when the cache service is not bound or the URI is null or empty.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands a new playlist to the AudioService, carrying over the current
	 * track and playback state from the playlist the service holds.
	 */
	private void transferPlaybackState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service's playlist does not match the one this activity was showing,
				// the handover goes ahead only if it is the same playlist as the new one.
				// Otherwise the method returns before setPlaylist(), and the service keeps its own
				// playlist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept only while it still points at the item
					// the service is playing. Otherwise the playing item is looked up in the new
					// playlist, first as an object and then by URI. The index is -1 when neither
					// lookup finds it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service holds a playlist. That includes
				// the case where it matched the old one and no index was carried over.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service holds no playlist, so in that case the new playlist is
			// handed over unconditionally.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Stop blinking and leave the elapsed time visible.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			// Visibility is restored because the blink may stop while the view is hidden.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the elapsed time.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Reset the seek bar and elapsed time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedText("0:00");
	}

	// Always reports false.
	private boolean updateAlbumArt() {
		return false;
	}

	// Always reports true.
	private boolean hookSeekBar() {
		return true;
	}

	// Always reports true.
	private boolean hookTrackTitle() {
		return true;
	}

	// Always reports false.
	private boolean refreshCacheState() {
		return false;
	}

	/**
	 * Load the saved playlist.
	 */
	private void loadPlaylist(long expirationTime) {
		Intent intent = new Intent("com.selrinex.Radio97425.PlaylistManager.action.LOAD", null, this, Radio97425_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97425_playlist.json");
		// Maximum age of a saved playlist, in milliseconds.
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);
	}

	/**
	 * Save playlist to disk.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97425.PlaylistManager.action.SAVE", null, this, Radio97425_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97425_playlist.json");
		// The intent carries only the file name. The playlist itself reaches the manager through
		// the static setter, which must run before startService().
		Radio97425_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Show either the Play or the Pause button.
	 */
	private void updatePlayButtons(boolean showPause) {
		// Pause is shown only when requested and this playlist is the one playing. Exactly one of
		// the two buttons ends up visible when both exist.
		boolean pause = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show Toast to confirm a mode change.
	 * 
	 * @param status
	 */
	private void showStatusToast(String status) {
		if (status != null && status.length() > 0) {
			// One toast is reused, so quick mode changes replace its text instead of queuing
			// separate toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * Indicate how long the audio object has been playing.
	 * 
	 * @param status
	 */
	private void setElapsedText(String status) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(status);
	}

	/**
	 * Set the track title.
	 * 
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so onSaveInstanceState() can still
		// save it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Connection used by this Activity to get in touch with the AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder throws ClassCastException.
			audioService = (AudioService)((ServiceBinder)binder).getService();
			serviceBound = true;
			hookSeekBar();
			// Set up the Now Playing area
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// Check the playlist the service holds
				Playlist latestList = audioService.getPlaylist();
				// A non-empty service playlist that this playlist can be replaced by is adopted.
				// Otherwise the service gets this activity's playlist.
				if (latestList != null && latestList.size() != 0) {
					if (playlist.matches(latestList)) {
						// Use the service's playlist
						playlist = latestList;
						audioService.syncPlaylist();
						audioService.setAutoPlay(refreshCacheState());
						refreshCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null) adapter.setPlaylist(playlist);
					}
				}
				else {
					// Give the service this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(refreshCacheState());
				}
				refreshCacheState();
				// Starts track 0 only if setupList() has not already handled the initial load.
				if (initialLoad) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection used by this Activity to get in touch with the AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheBound = true;

			// Restore cache information from this activity's cache file.
			cacheService.requestItem("Radio97425_cache.dat");

			// Runs after the cache file is loaded, so the list reflects the restored cache
			// entries.
			refreshCacheState();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;

			refreshCacheState();
		}
	};

	/**
	 * Blink timer that draws attention to the elapsed time while paused.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Alternate the elapsed-time display between shown and hidden
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Track change
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Update the Now Playing display from the AudioService state.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is only written when the view reference has been cleared. That is why
				// playTrack() and onStop() null trackTitleView: the next call looks the view up
				// again and refreshes the title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekSeconds = audioService.getPosition();
				// A position of -1 means nothing is loaded and is shown as 0:00.
				if (seekSeconds != -1) {
					setElapsedText(TimeFormatter.format(seekSeconds));
				}
				else {
					setElapsedText("0:00");
				}
				if (audioService.isPlaying()) {
					// Keep the elapsed time updated, replacing an earlier chain
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setElapsedText("0:00");
			}
			// Shows Pause only while playing; updatePlayButtons() also requires this playlist to
			// be the one playing.
			updatePlayButtons(audioService.isPlaying());
		}
	}

}
