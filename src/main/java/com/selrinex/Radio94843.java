/*
 * An Android list screen for one radio playlist. It builds the playlist from resources or gets it
 * from the Radio94843_PlaylistManager service, shows it through a PlaylistAdapter, and drives a
 * bound AudioService by sending it play, pause, stop, previous and next intents. Broadcasts from
 * the playlist manager replace the local playlist and resync it into the audio service. Broadcasts
 * from the audio service update the title, time text, seek bar and play/pause buttons, and make
 * the time text blink while paused. Track-info requests start background tasks whose callbacks
 * fill the trackInfo fields and show a dialog. Receivers and the service binding are set up in
 * onStart and torn down in onStop.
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

public class Radio94843 extends SherlockListActivity
        implements View.OnClickListener {
	// Constants
	private static final String PLAYLIST_FILENAME = "Radio94843/radio_playlist_464585_378700_94843";

	/**
	 * Shared-preferences file for the REPEAT_MODE and PLAYLIST_MODE keys. List position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.selrinex.AudioActivity";


	private static boolean active = true;

	/**
	 * Ids for showDialog and removeDialog. DIALOG_TRACK_INFO and DIALOG_PROGRESS are
	 * package-visible so the callback classes can dismiss the one and show the other.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Context-menu group ids. onCreateContextMenu puts the action in the group id and the list
	 * position in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_IN_BACKGROUND = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	// Statics
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

	// Fields
	int themeColor = -1;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
	 * refills it on every show, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track-info text and scroll offset. The callback classes and onCreate's restore write them,
	 * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the Track info menu choice until a
	 * callback or cancel clears it, and it is saved as GettingTrackInfo so a recreated activity
	 * reruns the fetch when the progress dialog is restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch. Cancelling the progress dialog or destroying the activity cancels it, and
	 * each callback clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the resource arrays describe a playlist the manager has to expand, rather than a
	 * fixed list built straight from resources. It routes onCreate, onRestart and onStop to the
	 * manager path.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a launch without saved state. Whichever of updateListView or
	 * onServiceConnected first sees both a playlist and a service may start playback, and then
	 * clears it.
	 */
	private boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * Consumed once and cleared in onResume.
	 */
	private Parcelable listState;	// Save state of ListView

	private MenuItem refreshMenuItem;	// So we can replace the item's ActionView
	/**
	 * Set when showProgress runs before the options menu exists. onCreateOptionsMenu then shows
	 * the spinner once refreshMenuItem is found. The flag is saved, so a spinner request survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is up. The dialog's OK and cancel listeners clear it, and
	 * it is saved so onCreate knows a dialog is coming back.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	private Playlist playlist;
	private CacheLoadTask pendingCallback;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when deciding whether a stopped state blanks the title.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so quick shuffle or repeat toggles replace the message
	 * instead of queueing new toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Bound service instance, set in onServiceConnected and nulled only in onDestroy. Playback
	 * code checks it for null because it is absent until the first binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding marks a bind request in flight so onStart does not bind twice. serviceBound
	 * is set once connected, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Feature switches. The context menu offers sharing, while the ringtone, notification and
	 * alarm entries and the action bar ShareActionProvider stay off unless these flags change.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;

	/**
	 * Cache service from cacheConnection. The download and delete actions fall back to
	 * startService intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Phase of the paused blink, flipped on each blinker tick.
	 */
	private boolean blinkOn = false;

	// Toggles the time text on and off while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Radio94843.this.timeView != null) {
				// Shows the text when the phase was on and hides it otherwise, then flips the
				// phase, so successive ticks alternate visible and invisible.
				if (Radio94843.this.blinkOn) {
					Radio94843.this.timeView.setVisibility(View.VISIBLE);
				} else {
					Radio94843.this.timeView.setVisibility(View.INVISIBLE);
				}
				Radio94843.this.blinkOn = !Radio94843.this.blinkOn;
			}
		}
	});

	/**
	 * Main-thread handler. onPrepareDialog posts the track-info fallback and failure runnables
	 * through it, so they run after the current dialog preparation returns.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout
		this.setContentView(R.layout.audio_list);

		// Inflate the controls layout
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		// The controls layout is swapped into the stub at runtime. Passing NO_ID to setInflatedId
		// keeps the id the inflated root has in its own layout, and the stub is hidden if
		// inflation yields no view.
		if (stub != null) {
			View controls = null;

			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			controls = stub.inflate();
			if (controls != null) {
				TextView titleView;

				titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// ColorParser may reject the string with IllegalArgumentException, in
						// which case the title keeps its layout color.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// Not a valid color, ignore it
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}

		// Configure buttons
		if (this.playButton == null) {
			// Each control button is looked up only if not already cached, and it gets this
			// activity as its click listener. onClick dispatches on the view id.
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// Theme
		if (this.themeColor == -1) {
			// -1 means the theme is not yet resolved, so the lookup happens once per instance. The
			// id is reused for the action bar, for the share text and for the app name.
			this.themeColor = ThemeHelper.getThemeId(this);
		}

		// ActionBar
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, Radio94843.actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, this.themeColor);
		}

		// ListView
		ListView listView = this.getListView();
		// Registering the list makes long presses call onCreateContextMenu with an
		// AdapterContextMenuInfo, which the menu code casts to.
		this.registerForContextMenu(listView);

		// Restore state and set variables
		boolean changeDefaults = false;
		// A non-null GettingTrackInfo means a fetch was pending at save time. changeDefaults then
		// makes the playlist load below pass 0 as the maximum age instead of a day.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				changeDefaults = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Goes through setTrackTitle so statusText and the title view stay in agreement.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.initialLoad = savedInstanceState == null;

		// Determine if the playlist is expandable
		if (!Radio94843_PlaylistManager.isLoadingOrExpanding(this)) {
			// Reached when the manager service is not already loading or expanding. If it were,
			// the job started earlier would deliver the playlist by broadcast.
			this.playlistExpandable = Playlist.isExpandable(this,
			        R.array.Radio94843_track_types,
			        R.array.Radio94843_track_files);
			if (this.playlistExpandable) {
				// Keeps the refresh item in the options menu so the user can re-expand the
				// playlist.
				this.needRefreshAction = true;
				// Load the stored playlist, accepting one up to a day old unless a dialog is being restored
				this.loadPlaylist(!this.showingTrackInfo && !changeDefaults ? 86400000L : 0);
			} else {
				// Use stored playlist
				this.playlist = new Playlist.PlaylistBuilder(this)
				        .setFolder(Radio94843.PLAYLIST_FILENAME)
				        .setResources(this,
				                R.array.Radio94843_track_files,
				                R.array.Radio94843_track_titles,
				                R.array.Radio94843_track_descriptions,
				                R.array.Radio94843_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(this.getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF)
				        .setOwner(this.getClass().getName()).build();
				// A fixed list needs no service round trip, so the adapter is filled right away.
				// updateListView also restores the saved scroll position.
				this.updateListView(listView);
			}
		} else {
			// Expandability is recomputed here only on a fresh launch. After recreation the
			// restored PlaylistIsExpandable value stays.
			if (savedInstanceState == null) {
				// Determine if the playlist is expandable
				this.playlistExpandable = Playlist.isExpandable(this,
				        R.array.Radio94843_track_types,
				        R.array.Radio94843_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Show progress as it's expanding
			if (Radio94843_PlaylistManager.isExpanding(this)) {
				// While an expansion runs, the refresh spinner shows. If the menu does not exist
				// yet, showProgress parks the request.
				this.showProgress();
			}
		}

		// Let the volume buttons control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		Intent intent;
		IntentFilter filter;

		super.onStart();

		LifecycleHelper.onStart(this);

		// Update theme color
		ActionBar actionBar = this.getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, this.themeColor);

		// Get play mode
		this.playerType = PodcastPreferences.getPlayMode(this);

		// Bind to AudioService
		if (!this.serviceBound && !this.serviceBinding) {
			// The bind also starts the service with action START and player type 3. serviceBinding
			// is set before the call, so another onStart before onServiceConnected does not bind
			// again.
			this.serviceBinding = true;

			intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register Broadcast Receiver
		if (this.audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null. onStop unregisters and
			// nulls each one, so the next onStart registers them afresh.
			filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Register Broadcast Receiver
		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register Broadcast Receiver
		if (this.playlistReceiver == null) {
			filter = new IntentFilter("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio94843.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Uses whatever audioService is already set. On the first start it is null, so the UI
		// waits for onServiceConnected to call this again.
		this.refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from stopped with an expandable playlist: an EXPANDED status runs the
		// expansion again, and a SAVED status reloads the stored file with a one-day limit
		// (86400000 ms = 24 × 60 × 60 × 1000). Any other status does nothing here.
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Radio94843_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved list state is applied once and cleared, so later resumes keep the user's
		// current scroll.
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Scroll position and player state are saved on every pause, including when another activity
	 * only partly covers this one.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();

		// Save playback state
		this.savePlaybackState();

		this.retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioServiceLocalRef = this.audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only expandable playlists are persisted, and not while the manager is already saving or
		// expanding. Fixed playlists are rebuilt from resources in onCreate.
		if (this.playlistExpandable && !Radio94843_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Cancelled with interruption. Its loop checks isCancelled between rows, and onPostExecute
		// skips the redraw after a cancel.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			// Unbinding leaves audioService pointing at the old instance. It stays set until
			// onServiceConnected replaces it or onDestroy nulls it.
			this.unbindService(this.serviceConnection);

			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
		// paused, progressUpdater if playing.
		if (this.blinker != null) {
			this.blinker.stop();
		}
		// The time text is forced visible, so a blink stopped mid-cycle does not leave it hidden.
		// The progress updater may be posted on either the time view or the seek bar, so it is
		// removed from both.
		if (this.timeView != null) {
			this.timeView.setVisibility(View.VISIBLE);
			this.timeView.removeCallbacks(this.progressUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}

		// Dropping the cached views makes setTrackTitle and the position handler look them up
		// again. hideProgress clears both the spinner and the parked spinner request.
		this.titleView = null;
		this.seekBar = null;
		this.hideProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService audioServiceLocalRef = this.audioService;

		// Cancelling the fetch and nulling trackInfoItem and audioService ends this instance's
		// hold on them before it goes away.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;

		// Unbind all drawables we may have worked with
		if (this.albumArtView != null) {
			// Clearing the image and the background detaches their drawables from this view before
			// the reference is dropped.
			this.albumArtView.setImageDrawable(null);
			this.albumArtView.setBackgroundDrawable(null);
			this.albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Kept in the field as well as the bundle, so onResume applies it if this same instance
		// resumes.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		// Save task info
		if (this.trackInfoItem != null) {
			// Present only while a fetch is pending. onCreate reads its presence as
			// changeDefaults.
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		// Save dialog info
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live only while the dialog is showing. Otherwise the bundle
		// gets no TrackInfoScrollY, and onCreate falls back to 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save state
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onStart and before onResume, which applies the list state read here.
		super.onRestoreInstanceState(savedInstanceState);

		// Restore ListView state
		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Seeds the manager with a playlist built without resources, carrying the folder, load,
	 * shuffle and repeat settings. It then sends the EXPAND action with the four resource array
	 * ids and the JSON file name, and asks for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED and is installed by PlaylistManagerReceiver. The refresh spinner stays
	 * until that broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent;

		intent = new Intent("com.selrinex.Radio94843.PlaylistManager.action.EXPAND",
		        null,
		        this.getApplicationContext(),
		        Radio94843_PlaylistManager.class);

		Playlist initialPlaylist;
		initialPlaylist = new Playlist.PlaylistBuilder(this)
		        .setFolder(Radio94843.PLAYLIST_FILENAME)
		        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
		        .setShuffleMode(this.getShuffleMode())
		        .setRepeatMode(Playlist.RepeatMode.OFF)
		        .setOwner(this.getClass().getName())
		        .build();
		if (initialPlaylist != null) {
			// The manager reads the seed from this static slot, so it has to be set before
			// startService.
			Radio94843_PlaylistManager.setCurrentPlaylist(initialPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94843_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94843_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			        R.array.Radio94843_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			        R.array.Radio94843_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94843_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			this.showProgress();
		} else {
			// If the builder returns null, the current list is shown again with a toast instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.updateListView(this.getListView());
		}
	}

	/**
	 * Installs the playlist in the list adapter, creating the adapter on first use, and restores
	 * the scroll position saved by savePlaybackState. On a fresh launch with the service already
	 * available it may start track 0. initialLoad is cleared only on that path, so otherwise
	 * onServiceConnected makes the same decision later.
	 */
	private void updateListView(ListView listView) {
		if (listView == null) {
			return;
		}

		if (this.getListAdapter() == null) {
			this.setListAdapter(new PlaylistAdapter(this,
			        this.playlist,
			        R.layout.audio_list_row_radio94843));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restore position
			int index = prefs.getInt("listIndex", 0);
			// Both keys default to 0, so with nothing saved the list opens at the top.
			int top = prefs.getInt("listTop", 0);
			this.getListView().setSelectionFromTop(index, top);
		}

		if (this.initialLoad && (this.playlist != null) && (this.audioService != null)) {
			boolean sameList;

			sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			// Playback starts when the service is stopped, or when it is paused on a different
			// list. A pause on this same list is left alone.
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
				// Start playback from the first item
				this.playTrack(0);
			}
			this.initialLoad = false;
		}
	}

	private void playTrack(int index) {
		Intent intent;
		if (this.playlist != null) {
			// The index is set locally before any check, so even without a service the row becomes
			// current.
			this.playlist.setCurrentIndex(index);
		}

		// The index is used as an adapter position. A null item or a missing service ends the call
		// before anything is sent.
		AudioItem trackInfo = (AudioItem) this.getListAdapter().getItem(index);
		if ((trackInfo == null) || (this.audioService == null)) {
			return;
		}

		// Hand our playlist to the service
		this.audioService.setPlaylist(this.playlist);
		this.audioService.syncPlaylist();
		this.audioService.setAutoPlay(false);

		intent = new Intent(this.audioService.getPlayAction(),
		        null,
		        this,
		        this.audioService.getClass());
		intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
		this.startService(intent);

		// Clear reference to track title text element since we're replacing the playlist and the views
		// could change
		this.titleView = null;

		// Reached unbound when onStop unbound but audioService survived. The same play intent is
		// then used to bind again, and onServiceConnected refreshes the UI.
		if (!this.serviceBound) {
			// Bind to the service
			this.serviceBinding = true;
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.refreshPlayerUi();
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Adapter positions are offset by listOffset, and a negative result is ignored.
		int index = this.listOffset + position;

		if (index >= 0) {
			this.playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Applies the repeat mode to both the service and the local playlist, and stores its enum name
	 * under REPEAT_MODE for getRepeatMode. commit writes synchronously. A non-empty message is
	 * shown through the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeat);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeat);
		}

		// Store in preferences
		settings = this.getSharedPreferences(Radio94843.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist object, not through a
	 * service setter, and stores its name under PLAYLIST_MODE. The toast follows the same rule as
	 * setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		Playlist playlistRef = null;
		if (this.playlist != null) {
			this.playlist.setShuffleMode(shuffle);
		}
		if (this.audioService != null) {
			playlistRef = this.audioService.getPlaylist();
		}
		if (playlistRef != null) {
			playlistRef.setShuffleMode(shuffle);
		}

		// Store in preferences
		settings = this.getSharedPreferences(Radio94843.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's mode, and falls back to SEQUENTIAL
	 * when neither exists, as in onCreate before any playlist is built.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getShuffleMode();
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return Playlist.RepeatMode.valueOf(this.getSharedPreferences(Radio94843.PREFS_NAME, Context.MODE_PRIVATE)
		        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Records the first visible row and the pixel offset of its top edge, which updateListView
	 * feeds to setSelectionFromTop. When a playlist exists it also records the player state and
	 * current index. Example: row 5 first visible and scrolled 12 px above the top stores
	 * listIndex 5 and listTop -12.
	 */
	private void savePlaybackState() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		// With no child view, as for an empty list, the offset is stored as 0.
		int top = (view == null) ? 0 : view.getTop();

		prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate our custom menu from XML
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Set up ShareActionProvider
		if (this.shareProviderEnabled) {
			// The provider gets a fresh share intent each time the menu is created.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(this.createShareIntent());
				}
			}
		} else {	// else remove menu item entirely
			// With the provider off, the share item is removed, and sharing stays in the context
			// menu.
			menu.removeItem(R.id.share);
		}

		// Default options
		inflater.inflate(R.menu.default_options_menu, menu);

		// Refresh button
		if (this.needRefreshAction) {
			// Cached so showProgress can swap its action view. A spinner request made before the
			// menu existed is honoured here through startProgressWhenReady.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showProgress();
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
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(),
					        null,
					        this,
					        this.audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.refresh:
				// Refresh saves the scroll position first, then re-expands the playlist through
				// the manager.
				this.savePlaybackState();
				this.expandPlaylist();

				handled = true;
				break;

			case R.id.share:
				this.startActivity(this.createShareIntent());
				handled = true;
				break;

			// The shuffle items leave handled false, so ThemeHelper and the superclass also see
			// them after the mode is set.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if (this.playlist != null) {
					AudioService audioServiceLocalRef = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// Give ThemeHelper the chance to take care of the menu item
		if (!handled) {
			// Items not handled above go to ThemeHelper first, and a true return from it ends
			// processing.
			if (ThemeHelper.handleOptionsItem(this, item)) {
				return true;
			}

			// If we handle it, return true
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True when a service is set and its playlist is the same list as ours, judged by
	 * isSamePlaylist. Most service-driven UI updates depend on it.
	 */
	private boolean isPlayingPlaylist() {

		return (this.audioService != null) && (this.playlist != null)
		        && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The cast holds because only the ListView is registered for a context menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + this.listOffset;

		// Rows without a valid playlist index get an empty menu.
		if ((this.playlist == null) || !this.playlist.isValidIndex(index)) {
			return;
		}

		// Menu items use the group id for the action and the list position as item id
		AudioItem trackInfo = this.playlist.getItem(index);
		if (trackInfo != null) {
			menu.setHeaderTitle(trackInfo.getTitle());
			menu.add(Radio94843.MENU_TRACK_INFO,
			        info.position,
			        0,
			        R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony. isPhoneService counts a missing manager as a
		// phone.
		if (this.ringtoneEnabled && this.isPhoneService()) {
			menu.add(Radio94843.MENU_SET_RINGTONE,
			        info.position,
			        0,
			        R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled) {
			menu.add(Radio94843.MENU_SET_NOTIFICATION,
			        info.position,
			        0,
			        R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled) {
			menu.add(Radio94843.MENU_SET_ALARM,
			        info.position,
			        0,
			        R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled) {
			menu.add(Radio94843.MENU_SHARE,
			        info.position,
			        0,
			        R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId;
		int index;
		AudioItem trackInfo = null;
		boolean handled = false;

		itemId = item.getItemId();
		// An item id of -1 cannot come from the entries added here, which use list positions, so
		// it goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The item id carries the list position, so adding listOffset gives the playlist index,
		// mirroring onCreateContextMenu.
		index = this.listOffset + itemId;

		switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				if (this.ringtoneEnabled) {
					this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;

			case MENU_SET_NOTIFICATION:
				if (this.notificationEnabled) {
					this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;

			case MENU_SET_ALARM:
				if (this.alarmEnabled) {
					this.setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;

			case MENU_SHARE:
				if (this.shareEnabled) {
					Intent intent = null;

					if (this.playlist != null) {
						trackInfo = this.playlist.getItem(index);
						if (trackInfo != null) {
							String shareText = this.buildShareText(trackInfo);

							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to,
								        ThemeHelper.getAppName(this, this.themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				handled = true;
				break;

			// Only the pending item is recorded here. Preparing DIALOG_PROGRESS in onPrepareDialog
			// picks the task type and starts it.
			case MENU_TRACK_INFO:
				if (this.playlist != null) {
					trackInfo = this.playlist.getItem(index);
					if (trackInfo != null) {
						trackInfo.getType().isLiveStream();
						this.trackInfoItem = trackInfo;
						this.showDialog(Radio94843.DIALOG_PROGRESS);
					}
				}
				handled = true;
				break;

			case MENU_PLAY:
				this.playTrack(index);
				handled = true;
				break;

			case MENU_PLAY_NOW:
				this.playTrack(index);
				handled = true;
				break;

			case MENU_PAUSE:
				// Pause and stop act only when the chosen row is the service's current track on
				// the same list. Other rows are ignored but still reported as handled.
				if ((this.audioService != null) && (this.playlist != null)
				        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.syncPlaylist();
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(),
					        null,
					        this,
					        this.audioService.getClass()));
				}
				handled = true;
				break;

			case MENU_STOP:
				if ((this.audioService != null) && (this.playlist != null)
				        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.syncPlaylist();
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(),
					        null,
					        this,
					        this.audioService.getClass()));
				}
				handled = true;
				break;

			// When the row is the current track, restart rewinds the service. In either case the
			// cached byte count for the row's URI is zeroed when the cache service is connected,
			// and the rows are redrawn.
			case MENU_RESTART:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean updateUi = false;

					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.audioService.syncPlaylist();
						this.audioService.setAutoPlay(false);
						this.audioService.resetPosition();

						if (this.cacheService != null) {
							this.cacheService.setBytes(this.playlist.getUri(index), 0);
						}
						updateUi = true;
					} else {
						if (this.cacheService != null) {
							this.cacheService.setBytes(this.playlist.getUri(index), 0);
							updateUi = true;
						}
					}

					if (updateUi) {
						BaseAdapter adapter;

						adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Live streams and items that cannot be cached are skipped. Download and background
			// download differ only in the last downloadItem flag and in the AUTOPLAY extra, true
			// for the first and false for the second.
			case MENU_DOWNLOAD:
				if (this.playlist != null) {
					trackInfo = this.playlist.getItem(index);
					if ((trackInfo != null) && trackInfo.isCacheable() && !trackInfo.getType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(trackInfo.getUri(), false, true);
						} else {
							Intent intentDownload = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
							        null,
							        this.getApplicationContext(),
							        AudioCacheService.class);
							intentDownload.putExtra("com.selrinex.extra.FROM_URI", trackInfo.getUri());
							intentDownload.putExtra("com.selrinex.extra.AUTOPLAY", true);
							this.startService(intentDownload);
						}
					}
				}
				handled = true;
				break;

			case MENU_DOWNLOAD_IN_BACKGROUND:
				if (this.playlist != null) {
					trackInfo = this.playlist.getItem(index);
					if ((trackInfo != null) && trackInfo.isCacheable() && !trackInfo.getType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(trackInfo.getUri(), false, false);
						} else {
							Intent intentDownload = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
							        null,
							        this.getApplicationContext(),
							        AudioCacheService.class);
							intentDownload.putExtra("com.selrinex.extra.FROM_URI", trackInfo.getUri());
							intentDownload.putExtra("com.selrinex.extra.AUTOPLAY", false);
							this.startService(intentDownload);
						}
					}
				}
				handled = true;
				break;

			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a connected cache service, and there is no intent fallback for
				// it.
				if ((this.playlist != null) && (this.cacheService != null)) {
					trackInfo = this.playlist.getItem(index);
					if (trackInfo != null) {
						this.cacheService.cancelDownload(trackInfo.getUri());
					}
				}
				handled = true;
				break;

			case MENU_DELETE_DOWNLOAD:
				// Delete goes straight to the cache service when connected, or else through a
				// DELETE intent to AudioCacheService.
				if (this.playlist != null) {
					trackInfo = this.playlist.getItem(index);
					if (trackInfo != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(trackInfo.getUri());
						} else {
							Intent intentDelete = new Intent("com.selrinex.AudioCache.action.DELETE",
							        null,
							        this.getApplicationContext(),
							        AudioCacheService.class);
							intentDelete.putExtra("com.selrinex.extra.FROM_URI", trackInfo.getUri());
							this.startService(intentDelete);
						}
					}
				}
				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case Radio94843.DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;

			case Radio94843.DIALOG_TRACK_INFO: {
				// Kept in a field because a managed dialog is created once and refilled by
				// onPrepareDialog on every show. Both the OK button and cancel clear
				// showingTrackInfo, so a later save does not bring the dialog back.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(this.trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int whichButton) {
						        Radio94843.this.showingTrackInfo = false;
					        }
				        })
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(DialogInterface dialog) {
						        Radio94843.this.showingTrackInfo = false;
					        }
				        })
				        .create();
			}
			break;

			case Radio94843.DIALOG_PROGRESS: {
				ProgressDialog progress;

				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling while a fetch runs cancels the task and removes the dialog, so the
				// next request creates a fresh one. With no task stored, only the default
				// dismissal happens.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio94843.this.trackInfoTask != null) {
							Radio94843.this.trackInfoTask.cancel(true);
							Radio94843.this.trackInfoTask = null;
							Radio94843.this.trackInfoItem = null;
							Radio94843.this.removeDialog(Radio94843.DIALOG_PROGRESS);
						}
					}

				});
			}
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

		TextView titleView;
		View heading;
		View line;
		TextView contents;

		// Each section (artist, album, year, stream, description) shows its heading, rule and text
		// only when its string is non-empty, and is set to GONE otherwise. Views missing from the
		// layout are skipped one by one.
		if (id == Radio94843.DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title string.
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// Artist
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				contents = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null) {
						contents.setText(this.trackInfoArtist);
						contents.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contents != null) {
						contents.setVisibility(View.GONE);
					}
				}

				// Album
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				contents = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null) {
						contents.setText(this.trackInfoAlbum);
						contents.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contents != null) {
						contents.setVisibility(View.GONE);
					}
				}

				// Year
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				contents = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null) {
						contents.setText(this.trackInfoYear);
						contents.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contents != null) {
						contents.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				contents = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null) {
						contents.setText(this.trackInfoShoutcast);
						contents.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contents != null) {
						contents.setVisibility(View.GONE);
					}
				}

				// Description
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				contents = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null) {
						contents.setText(this.trackInfoDescription);
						contents.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out.
						// The offset is 0 after a fresh fetch and the saved value after
						// recreation. It only runs when there is a description.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio94843.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contents != null) {
						contents.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// Preparing the progress dialog is what starts a fetch. Live streams use MetadataTask,
			// assets use AssetInfoTask and other items use RemoteTrackInfoTask, and each reports
			// to a callback that swaps this dialog for the info dialog. A restored progress dialog
			// is prepared again after recreation, so a fetch saved as GettingTrackInfo restarts
			// here.
			if (id == Radio94843.DIALOG_PROGRESS) {
				AudioItem trackInfoPendingRef = this.trackInfoItem;

				// With no pending item, as when the dialog is restored without GettingTrackInfo,
				// the posted runnable removes the dialog and shows a toast.
				if (trackInfoPendingRef == null) {
					if (this.uiHandler != null) {
						this.uiHandler.post(new TrackInfoFailureRunnable(this));
					}
				} else {
					if (trackInfoPendingRef.getType().isLiveStream()) {
						this.trackInfoItem = trackInfoPendingRef;
						MetadataCallback callback = new MetadataCallback(this, trackInfoPendingRef);
						MetadataTask metaTask = new MetadataTask(callback);
						this.trackInfoTask = metaTask;
						String fileName = trackInfoPendingRef.getUri();
						metaTask.execute(new String[] { fileName });
					} else {
						this.trackInfoItem = trackInfoPendingRef;
						TrackInfoCallback callback = new TrackInfoCallback(this, trackInfoPendingRef);
						if (trackInfoPendingRef.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetTask;
							try {
								String fileName = trackInfoPendingRef.getUri();
								// The asset path is the folder, a slash and the file name, for
								// example folder F with file a.mp3 gives F/a.mp3. Without a
								// playlist the folder is PLAYLIST_FILENAME, and a null or empty
								// folder leaves the bare name.
								String folderName = (this.playlist != null) ? this.playlist.getFolder() : Radio94843.PLAYLIST_FILENAME;

								if ((folderName != null) && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}
								assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
							} catch (IOException ioe) {
								// When the asset cannot be opened, the pending state is cleared
								// and AssetFallbackRunnable shows the dialog with only the item's
								// title and description.
								ioe.printStackTrace();
								this.trackInfoTask = null;
								this.trackInfoItem = null;
								if (this.uiHandler != null) {
									this.uiHandler.post(new AssetFallbackRunnable(this, trackInfoPendingRef));
								}
							}
						} else {
							RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(callback);
							this.trackInfoTask = trackInfoTask;
							String fileName = trackInfoPendingRef.getUri();
							trackInfoTask.execute(new String[] { fileName });
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneService() {
		TelephonyManager manager;

		// A device reporting PHONE_TYPE_NONE counts as not a phone.
		manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// Without a telephony manager assume it is a phone
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Checks external storage, the playlist, the index and the stream type before handing the
	 * item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each failed
	 * check shows its own toast, and the result comes back as RINGTONE_SET or ERROR to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int fileType) {
		AudioItem trackInfo;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					trackInfo = this.playlist.getItem(index);
				} else {
					trackInfo = null;
				}

				if (trackInfo != null) {
					if (trackInfo.getType().isLiveStream()) {
						// Don't even attempt it for live streams
						String fileTypeName;

						fileTypeName = this.getTypeLabel(fileType);
						Toast.makeText(this,
						        this.getString(R.string.unable_to_set_live_stream, fileTypeName),
						        Toast.LENGTH_LONG).show();
					} else {
						// A ringtone needs telephony, while notification and alarm sounds are
						// allowed on devices that are not phones.
						if (!this.isPhoneService() && (fileType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
							        R.string.unable_to_set_ringtone_on_wifi,
							        Toast.LENGTH_LONG).show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", trackInfo);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", fileType);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = this.getTypeLabel(fileType);

			Toast.makeText(this,
			        this.getString(R.string.unable_to_set_no_external_storage, typeLabel),
			        Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display labels. Any other value throws, so callers
	 * must pass one of those three.
	 */
	private String getTypeLabel(int fileType) {
		String label;

		switch (fileType) {
			case RingtoneManager.TYPE_ALARM:
				label = this.getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				label = this.getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + fileType);
		}

		return label;
	}

	/**
	 * Builds a text/plain ACTION_SEND intent. While the service is active, the text is
	 * listening_to with the now-playing text, plus the current item's URI when it is shareable.
	 * Otherwise the local playlist's current item goes through buildShareText, and with neither
	 * the text names the app. Example: now-playing Song with shareable URI u gives
	 * listening_to(Song) + " " + u.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		AudioItem trackInfoLocalRef = null;
		if ((this.audioService != null) && this.audioService.isActive()) {
			String trackTitle = this.audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0)
			        && !trackTitle.equals(this.getString(R.string.no_track))) {
				shareText = this.getString(R.string.listening_to, trackTitle);
			}

			trackInfoLocalRef = this.audioService.getCurrentItem();
			if ((trackInfoLocalRef != null) && trackInfoLocalRef.hasShareableUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}

				shareText += trackInfoLocalRef.getUri();
			}
		} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
			shareText = this.buildShareText(this.playlist.getCurrentItem());
		}

		if (shareText.length() == 0) {
			shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}

	/**
	 * Formats the item as its title, then whichever of artist, album and year are present in
	 * parentheses, then its URI if shareable, and wraps the whole in listening_to. Example: title
	 * T, artist A, no album and year Y gives "T (A, Y)". An item without a title uses its URI or
	 * an empty string, and a null item passes an empty string to the wrapper.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";

		if (item != null) {
			shareText = item.getTitle();
			if ((shareText != null) && (shareText.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					shareText += " (";

					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}

					shareText += ")";
				}

				if (item.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += item.getUri();
				}
			} else {	// Use the URI instead
				shareText = item.getUri();
				if ((shareText == null) || (shareText.length() == 0)) {
					shareText = "";
				} else {
					shareText = item.getUri();
				}
			}
		}

		shareText = this.getString(R.string.listening_to, shareText);

		return shareText;
	}

	//---------------------------------------------------------------------------------------------
	// Inline Listeners
	//---------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		Intent intent;

		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play resends the local playlist to the service and starts its current index, or 0
		// without a playlist. Unlike playTrack it does not rebind, so nothing happens while
		// audioService is null.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.syncPlaylist();
				intent = new Intent(this.audioService.getPlayAction(),
				        null,
				        this,
				        this.audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX",
				        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				this.startService(intent);
			}
		} else {
			if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(),
					        null,
					        this,
					        this.audioService.getClass()));
				}

			} else {
				if (id == R.id.stop) {
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(),
						        null,
						        this,
						        this.audioService.getClass()));
					}

				} else {
					// Previous and next go through the service only when it plays this list.
					// Otherwise they just move the local playlist's current row and redraw the
					// list.
					if (id == R.id.prev) {

						if (this.isPlayingPlaylist()) {
							// Ask the service to go to the previous track
							this.startService(new Intent(this.audioService.getPreviousAction(),
							        null,
							        this,
							        this.audioService.getClass()));
						} else {
							if (this.playlist != null) {
								this.playlist.previous();
								BaseAdapter adapter;

								adapter = (BaseAdapter) this.getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.next) {

							if (this.isPlayingPlaylist()) {
								// Ask the service to go to the next track
								this.startService(new Intent(this.audioService.getNextAction(),
								        null,
								        this,
								        this.audioService.getClass()));
							} else {
								if (this.playlist != null) {
									this.playlist.advance(Playlist.AdvanceMode.MANUAL);
									BaseAdapter adapter;

									adapter = (BaseAdapter) this.getListAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// The shuffle indicator flips between SEQUENTIAL and any other mode,
							// which becomes SHUFFLE, and toasts the new state.
							if (id == R.id.indicator_shuffle_box) {
								if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
									this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
									        this.getString(R.string.audio_shuffle_is_on));
								} else {
									this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
									        this.getString(R.string.audio_shuffle_is_off));
								}
							} else {
								// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF,
								// starting from the mode saved in preferences.
								if (id == R.id.indicator_repeat_box) {
									switch (this.getRepeatMode()) {
										case OFF:
											this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
											        this.getString(R.string.repeating_current_song));
											break;

										case ALL_TRACKS:
											this.setRepeatMode(Playlist.RepeatMode.OFF,
											        this.getString(R.string.repeat_is_off));
											break;

										case ONE_TRACK:
											this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
											        this.getString(R.string.repeating_all_songs));
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the indeterminate spinner in place of the refresh item. If the menu does not exist
	 * yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag as well keeps a parked request from showing a spinner after the work has
	 * ended.
	 */
	private void hideProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Brings the title, time text, progress ticks and buttons in line with the service, but only
	 * when it plays this list. The title is set only while titleView is unset, as after onStop or
	 * playTrack dropped it. Position -1 shows 0:00. When playing, progressUpdater is rescheduled
	 * one second out on timeView, after any pending post on that view is removed.
	 */
	private void refreshPlayerUi() {
		int seekPosition;

		if ((this.audioService != null) && (this.isPlayingPlaylist())) {
			if (this.audioService.isActive()) {
				// Update track title if it hasn't been set
				if (this.titleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				seekPosition = this.audioService.getPosition();
				if (seekPosition != -1) {
					this.setTimeText(TimeFormatter.format(seekPosition));
				} else {
					this.setTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					if (this.timeView != null) {
						this.timeView.removeCallbacks(this.progressUpdater);
						this.timeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayButtons(this.audioService.isPlaying());
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection is made.
			Playlist currentPlaylist = null;
			// The binder is cast to ServiceBinder to reach the AudioService instance.
			Radio94843.this.audioService = (AudioService) ((ServiceBinder) service).getService();
			Radio94843.this.serviceBound = true;
			Radio94843.this.refreshPlayerUi();

			if (Radio94843.this.audioService != null) {
				// If the service is paused on this list, the blink restarts, since onStop stopped
				// it.
				if (Radio94843.this.isPlayingPlaylist()) {
					if (Radio94843.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio94843.this.blinker != null) {
							Radio94843.this.blinker.start();
						}
					}
				}
			}

			// Make sure our Playlists are the same if we're playing the same content
			if ((Radio94843.this.playlist != null) && (Radio94843.this.audioService != null)) {
				currentPlaylist = Radio94843.this.audioService.getPlaylist();
				// A service with no playlist or an empty one takes ours. One that matches ours
				// replaces the local playlist, so both share the same object and current index,
				// and the adapter switches to it.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					Radio94843.this.audioService.setPlaylist(Radio94843.this.playlist);
					Radio94843.this.audioService.syncPlaylist();
					Radio94843.this.audioService.setAutoPlay(false);
				} else {
					if (Radio94843.this.playlist.matches(currentPlaylist)) {
						Radio94843.this.playlist = currentPlaylist;

						Radio94843.this.audioService.syncPlaylist();
						Radio94843.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Radio94843.this.getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Same start rule as in updateListView. Whichever of the two first sees both a
				// playlist and a service makes the decision.
				if (Radio94843.this.initialLoad) {
					if (Radio94843.this.audioService.isStopped() || (Radio94843.this.audioService.isPaused()
					        && !Radio94843.this.playlist.isSamePlaylist(currentPlaylist))) {
						// Start playback from the first item
						Radio94843.this.playTrack(0);
					}
					Radio94843.this.initialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared, and audioService keeps the disconnected instance.
			Radio94843.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection is made.
			Radio94843.this.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			// Once connected, the cache service is asked for the named cache index file. On
			// disconnect the pending callback is dropped.
			Radio94843.this.cacheBound = true;

			// Explicitly load cache index file
			Radio94843.this.cacheService.requestItem("Radio94843_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Radio94843.this.cacheBound = false;
			Radio94843.this.pendingCallback = null;
		}
	};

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
	 * Handles playlist manager broadcasts. LOADED and EXPANDED install the manager's current
	 * playlist with the saved repeat mode and the current shuffle mode, sync it into the service
	 * and redisplay it. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Playlist newPlaylist;
			boolean playlistsConnected;

			if ("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. The service counts as connected to
				// this screen when it has no playlist or the same list as the old local one.
				playlistsConnected = (Radio94843.this.audioService != null)
				        && ((Radio94843.this.audioService.getPlaylist() == null)
				        || Radio94843.this.audioService.getPlaylist().isSamePlaylist(Radio94843.this.playlist));
				// Read before the switch too, because getShuffleMode asks the local playlist,
				// which is about to change.
				Playlist.RepeatMode repeatMode = Radio94843.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio94843.this.getShuffleMode();
				// The loaded playlist gets the saved repeat mode and the shuffle mode from
				// getShuffleMode, whatever was stored with it.
				newPlaylist = Radio94843_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio94843.this.playlist = newPlaylist;
					Radio94843.this.playlist.setRepeatMode(repeatMode);
					Radio94843.this.playlist.setShuffleMode(shuffleMode);

					Radio94843.this.syncServicePlaylist(Radio94843.this.playlist);

					Radio94843.this.updateListView(Radio94843.this.getListView());

					// Re-save the playlist
					Radio94843.this.savePlaylist();

					if (playlistsConnected) {
						// We loaded the playlist, so re-send it to the service
						Radio94843.this.audioService.setPlaylist(Radio94843.this.playlist);
						Radio94843.this.audioService.syncPlaylist();
					}

					Radio94843.this.refreshPlayerUi();

					if (Radio94843.this.audioService != null) {
						if (Radio94843.this.isPlayingPlaylist()) {
							if (Radio94843.this.audioService.getState() == AudioService.PlaybackState.Paused) {
								if (Radio94843.this.blinker != null) {
									Radio94843.this.blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio94843.this.expandPlaylist();
			} else if ("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as the LOADED branch: connection and modes are read before the new
				// playlist replaces the old one, but this branch does not save it again.
				playlistsConnected = (Radio94843.this.audioService != null)
				        && ((Radio94843.this.audioService.getPlaylist() == null)
				        || Radio94843.this.audioService.getPlaylist().isSamePlaylist(Radio94843.this.playlist));
				Playlist.RepeatMode repeatMode = Radio94843.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio94843.this.getShuffleMode();
				newPlaylist = Radio94843_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio94843.this.playlist = newPlaylist;
					Radio94843.this.playlist.setRepeatMode(repeatMode);
					Radio94843.this.playlist.setShuffleMode(shuffleMode);

					Radio94843.this.syncServicePlaylist(Radio94843.this.playlist);

					Radio94843.this.updateListView(Radio94843.this.getListView());

					if (playlistsConnected) {
						Radio94843.this.audioService.setPlaylist(Radio94843.this.playlist);
						Radio94843.this.audioService.syncPlaylist();
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				Radio94843.this.hideProgress();
			} else if ("com.selrinex.Radio94843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Don't care
			} else if ("com.selrinex.Radio94843.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_EXPANDING:
							Radio94843.this.hideProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio94843 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			final Radio94843 thisActivity = this.activity;
		}
	}

	/**
	 * Applies audio service broadcasts to the controls. All of them are ignored unless the service
	 * plays this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Radio94843.this.isPlayingPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the new title and the pause button, stops the blink, and
						// zeroes the seek bar and time text.
						case Preparing:
							// Preparing a new stream
							if (Radio94843.this.audioService != null) {
								Radio94843.this.setTrackTitle(Radio94843.this.audioService.getNowPlayingText());
							}
							Radio94843.this.updatePlayButtons(true);
							if (Radio94843.this.blinker != null) {
								if (Radio94843.this.timeView != null) {
									Radio94843.this.blinker.stop();
									Radio94843.this.timeView.setVisibility(View.VISIBLE);
								}
							}
							if (Radio94843.this.seekBar != null) {
								Radio94843.this.seekBar.setProgress(0);
							}
							Radio94843.this.setTimeText("0:00");
							break;

						// Stopped resets the bar and time, shows the play button and stops the
						// blink. The seek bar may be looked up again because onStop dropped it.
						case Stopped:
							if (Radio94843.this.seekBar == null) {
								Radio94843.this.seekBar = (SeekBar) Radio94843.this.findViewById(R.id.seekbar);
							}
							if (Radio94843.this.seekBar != null) {
								Radio94843.this.seekBar.setProgress(0);
							}
							Radio94843.this.setTimeText("0:00");
							Radio94843.this.updatePlayButtons(false);

							if (Radio94843.this.blinker != null) {
								if (Radio94843.this.timeView != null) {
									Radio94843.this.blinker.stop();
									Radio94843.this.timeView.setVisibility(View.VISIBLE);
								}
							}

							// Clear the title unless it is the "No track" text
							if ((Radio94843.this.statusText != null)
							        && !Radio94843.this.statusText.equals(Radio94843.this.getString(R.string.no_track))) {
								Radio94843.this.setTrackTitle("");
							}
							break;

						// Playing goes through refreshPlayerUi, which restarts the one-second
						// progress ticks.
						case Playing:
							Radio94843.this.refreshPlayerUi();
							Radio94843.this.updatePlayButtons(true);

							if (Radio94843.this.blinker != null) {
								if (Radio94843.this.timeView != null) {
									Radio94843.this.blinker.stop();
									Radio94843.this.timeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused shows the play button and starts the blink, which alternates the
						// time text until another state stops it.
						case Paused:
							Radio94843.this.updatePlayButtons(false);
							if (Radio94843.this.blinker != null) {
								Radio94843.this.blinker.start();
							}
							break;

						default:
							break;
					}

					// Every state change redraws the rows so the adapter can show the new state.
					BaseAdapter adapter;
					adapter = (BaseAdapter) Radio94843.this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// The seek bar gets the position only when it can be found; the time text is
					// updated either way.
					if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
						if (Radio94843.this.seekBar == null) {
							Radio94843.this.seekBar = (SeekBar) Radio94843.this.findViewById(R.id.seekbar);
						}
						if (Radio94843.this.seekBar != null) {
							int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
							Radio94843.this.seekBar.setProgress(seekPosition);
							Radio94843.this.setTimeText(TimeFormatter.format(seekPosition));
						} else {
							int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
							Radio94843.this.setTimeText(TimeFormatter.format(seekPosition));
						}
					} else {
						if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
							// Empty now-playing text becomes the no_track string. While the
							// service is stopped, other text is blanked unless the current title
							// is null or already no_track.
							if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
								nowPlaying = Radio94843.this.getString(R.string.no_track);
							} else {
								if ((Radio94843.this.audioService != null)
								        && (Radio94843.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
									if ((Radio94843.this.statusText != null)
									        && !Radio94843.this.statusText.equals(Radio94843.this.getString(R.string.no_track))) {
										nowPlaying = "";
									}
								}
							}

							Radio94843.this.setTrackTitle(nowPlaying);
						} else {
							if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
							} else {
								if ("com.selrinex.broadcast.ERROR".equals(action)) {
									String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
									if (errorMessage != null) {
										Radio94843.this.setTrackTitle(errorMessage);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// Timers
	//---------------------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable() {
		// Each tick reads the service position, shows it on the seek bar and the time text (0:00
		// for -1), and reposts itself one second later while the service is playing. It reposts on
		// the seek bar when that is set and on timeView otherwise. Once playback stops, the chain
		// ends until refreshPlayerUi starts it again.
		@Override
		public void run() {
			int seekPosition;

			if (Radio94843.this.audioService != null) {
				if (Radio94843.this.seekBar != null) {
					seekPosition = Radio94843.this.audioService.getPosition();
					if (seekPosition != -1) {
						Radio94843.this.seekBar.setProgress(seekPosition);
						Radio94843.this.setTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio94843.this.seekBar.setProgress(seekPosition);
						Radio94843.this.setTimeText("0:00");
					}
					if (Radio94843.this.audioService.isPlaying()) {
						Radio94843.this.seekBar.postDelayed(this, 1000);
					}
				} else {
					seekPosition = Radio94843.this.audioService.getPosition();
					if (seekPosition != -1) {
						Radio94843.this.setTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio94843.this.setTimeText("0:00");
					}
					if (Radio94843.this.audioService.isPlaying()) {
						Radio94843.this.timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	//---------------------------------------------------------------------------------------------
	// Assorted
	//---------------------------------------------------------------------------------------------

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the stored JSON playlist, passing maxAge as MAX_AGE_MILLISECS.
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers, and the latter falls
		// back to expandPlaylist.
		Intent intent;

		intent = new Intent("com.selrinex.Radio94843.PlaylistManager.action.LOAD",
		        null,
		        this,
		        Radio94843_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94843_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		this.startService(intent);
	}

	/**
	 * Hands the playlist to the manager through its static current-playlist slot, then starts the
	 * SAVE action. The slot must be set before startService because the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.selrinex.Radio94843.PlaylistManager.action.SAVE",
		        null,
		        this,
		        Radio94843_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94843_playlist.json");
		Radio94843_PlaylistManager.setCurrentPlaylist(this.playlist);

		// Now assign the service to save the playlist to internal storage
		this.startService(intent);
	}

	/**
	 * Installs newPlaylist in the service while keeping the track the service is on. If the
	 * service's list is equal to the local one, the index is left alone. If the service's list is
	 * a different playlist altogether, nothing is handed over. Otherwise the playback state is
	 * stamped on the new playlist before setPlaylist and syncPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		Playlist currentPlaylist;

		if ((this.audioService == null) || (newPlaylist == null)) {
			return;
		}

		currentPlaylist = this.audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.resetSeed();
			if (!currentPlaylist.isEqualTo(this.playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// Carry the service's current track over to the new playlist
				int index = currentPlaylist.getCurrentIndex();
				// Example: old index 3 still holding the service's current item keeps 3. If the
				// old index is -1 or holds another item, the current item is searched in the new
				// list by item and then by URI, and a miss gives -1, which isValidIndex rejects.
				if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index),
				        this.audioService.getCurrentItem())) {
					AudioItem trackInfo = this.audioService.getCurrentItem();
					if (trackInfo != null) {
						index = newPlaylist.indexOf(trackInfo);
						if (index == -1) {
							index = newPlaylist.indexOfUri(trackInfo.getUri());
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.setPlaybackState(this.audioService.getState());
		}
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.syncPlaylist();
	}

	/**
	 * True only with a connected cache service, a non-empty URI and an existing file at the path
	 * the service maps that URI to.
	 */
	private boolean cacheFileExists(String fromUri) {
		return (this.cacheService != null) && (fromUri != null) && (fromUri.length() > 0)
		        && new File(this.cacheService.getFilePath(fromUri)).exists();
	}

	/**
	 * Looks up and caches the time view on first use. Calls made before the controls exist change
	 * nothing.
	 */
	private void setTimeText(String timeText) {
		if (this.timeView == null) {
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeView != null) {
			this.timeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title can be saved and
		// reapplied after recreation.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Shows pause instead of play only while playing with the service on this list, and shows play
	 * in every other case. The stop button is not touched.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playlistButtonsHidden;

		playlistButtonsHidden = isPlaying && this.isPlayingPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playlistButtonsHidden) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playlistButtonsHidden) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		if (this.statusToast == null) {
			this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (this.statusToast != null) {
			this.statusToast.setText(message);
			this.statusToast.show();
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with files and playback.
	 * Complete entries are marked unsaved unless file checks are on and the file exists. Queued
	 * entries are downloaded when auto-download is on. PLAYING or STREAMING marks on rows other
	 * than the service's current track go back to STOPPED, and that track gets STREAMING, PLAYING
	 * or PAUSED. It returns whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio94843 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateUi;

			if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
				boolean verifyFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (this.activity.audioService != null) {
					boolean listsEqual = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the lists differ, the current item is AudioItem.empty(), and listsEqual
					// being false keeps every row off the current-track branch below.
					AudioItem current = listsEqual ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					updateUi = false;
					// isCancelled is checked before each row, so a cancel from onStop ends the
					// pass between rows.
					for (int i = 0; (i < count) && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.getUri();
							boolean isCurrent = track.isSameAs(current);
							if (this.activity.cacheService.hasItem(fromUri)) {
								CacheItem entry = this.activity.cacheService.getItem(fromUri);
								if (entry.isComplete() && !(verifyFiles && this.activity.cacheFileExists(fromUri))) {
									this.activity.cacheService.setSaved(fromUri, false);
									updateUi = true;
								}
								CacheItem.CacheState state = entry.getState();
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && !track.getType().isLiveStream()) {
										this.activity.cacheService.downloadItem(track.getUri(), false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
								        || (state == CacheItem.CacheState.STREAMING)) && (!listsEqual || !isCurrent)) {
									this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}

							if (listsEqual && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
										updateUi = true;
									} else {
										this.activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
										updateUi = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the completeness and file check runs. No downloads
					// start and no playback states change.
					int count = this.activity.playlist.size();
					updateUi = false;
					for (int i = 0; (i < count) && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.getUri();
							if (this.activity.cacheService.hasItem(fromUri)
							        && this.activity.cacheService.getItem(fromUri).isComplete()
							        && !(verifyFiles && this.activity.cacheFileExists(fromUri))) {
								this.activity.cacheService.setSaved(fromUri, false);
								updateUi = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService cacheServiceLocalRef = this.activity.cacheService;
				}
				updateUi = false;
			}
			return updateUi;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a Boolean, so the unboxing holds for every value
			// doInBackground returns.
			boolean updateUi = (Boolean) result;
			if (!this.isCancelled() && updateUi) {
				BaseAdapter adapter;
				adapter = (BaseAdapter) this.activity.getListAdapter();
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
