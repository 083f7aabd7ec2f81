/*
 * Shows one station's playlist in a list and controls playback through a bound AudioService, which
 * it drives by starting the service with play, pause, stop, previous and next intents. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by the Radio97404_PlaylistManager service. Results from that service come
 * back as broadcasts that replace the shared playlist field and hand it to AudioService.
 * Broadcasts from AudioService, together with a one-second ticker, keep the title, time, seek bar
 * and play/pause buttons current. Track info is fetched while progress dialog 3 is shown; the
 * callback classes fill the trackInfo fields and then open dialog 2.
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
import com.selrinex.ThemeHelper.ThemeResolver;
import com.selrinex.CacheItem.CacheState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Station screen: lists the station's playlist, drives playback through the
 * AudioService and listens for broadcasts from the playlist manager.
 */
public class Radio97404 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Folder path given to Playlist.PlaylistBuilder.setFolder both here and in expandPlaylist, so the
	 * resource-built playlist and the expanded playlist point at the same folder.
	 */
	private final static String playlistPath = "Radio97404/radio_playlist_464585_378700_97404";

	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares it; onCreate resolves the action bar title through it with
	 * the key "list".
	 */
	private static ThemeResolver titleProvider = new ThemeResolver();

	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheTask;

	/**
	 * Inflated once, when dialog 2 is first created; onPrepareDialog fills it each time the dialog
	 * is shown, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info ScrollView, saved and restored under "TrackInfoScrollY";
	 * every callback that shows fresh info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are package-private so the callback classes can fill them; in onPrepareDialog
	 * a null or empty value hides the matching section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3) and cleared by the callbacks or
	 * by cancelling the progress dialog. It is saved under "GettingTrackInfo" so a recreated
	 * activity can tell that a fetch was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch; cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the track arrays describe an expandable playlist. The playlist then comes from the
	 * manager service instead of being built here, onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create. The first time both a playlist and the service are available,
	 * track 0 starts if the service is stopped or paused on another playlist; the flag is then
	 * cleared.
	 */
	private boolean startupPending;
	private boolean retainingConfig;
	/**
	 * List scroll state from the saved bundle; onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeHelper.getThemeId.
	 */
	int themeColor = -1;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when the menu drops the refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
	 * the spinner later; it survives recreation through the saved bundle.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is on screen; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to each list row position to get a playlist index; nothing in this class assigns it,
	 * so the two are equal.
	 */
	private int listOffset;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so repeated messages go to the same toast object.
	 */
	private Toast toast = null;

	/**
	 * Playlist backing the list. onServiceConnected may swap it for the service's own instance
	 * when the two match, and the manager broadcasts replace it with the loaded or expanded one.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected. serviceBound and bindRequested together stop a second bindService
	 * call while one is pending or active, and onStop resets both after unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Filled only by cacheConnection; cacheBound and serviceHelper follow that connection's state.
	 */
	private AudioCacheService cacheService;
	private CacheLoadTask serviceHelper;
	private boolean cacheBound;

	/**
	 * Feature switches: each one gates both its context menu entry and its action in
	 * onContextItemSelected. shareMenuEnabled decides whether the action bar share item is kept
	 * with a ShareActionProvider or removed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	/**
	 * Looked up lazily; updatePlayButtons shows only one of play and pause at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Looked up lazily by setTimeText; it also carries the updateTimeTask callbacks.
	 */
	private TextView timeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, saved under "StatusText" and compared with the no_track
	 * string to decide whether the title may be blanked.
	 */
	private String statusText;
	/**
	 * Setting this to null makes the next refreshPlaybackUi rewrite the title from the service,
	 * because that method writes the title only while the field is null.
	 */
	private TextView titleView;
	private ImageView albumArt;

	/**
	 * Each tick of the timer applies blinkVisible to timeView and then flips it, so the elapsed
	 * time blinks.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkVisible = false;
	/**
	 * Used to post the track info fallback and failure runnables, so they run after
	 * onPrepareDialog returns.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;

	public Radio97404() {
		// Does nothing while timeView has not been looked up yet.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (timeView != null) {
					if (blinkVisible) {
						timeView.setVisibility(View.VISIBLE);
					}
					else {
						timeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.audio_list);

		// Replaces the music_controls stub with the radio controls layout; with NO_ID the inflated
		// view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated != null) {
				TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// A parse failure throws IllegalArgumentException, which is caught, so the
						// layout's own text colour stays.
						int color = ColorParser.parse("#bebebe");
						titleText.setTextColor(color);
					}
					catch (IllegalArgumentException e) {}
				}
			}
			else {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not already set; onClick handles all three.
		if (this.playButton == null) {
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

		if (this.themeColor == -1) {
			this.themeColor = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, titleProvider.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, this.themeColor);
		}

		ListView listView = this.getListView();
		// Long-pressing a row calls onCreateContextMenu, which can safely cast the menu info to
		// AdapterContextMenuInfo because only the list is registered.
		this.registerForContextMenu(listView);

		/**
		 * Restore activity
		 */
		boolean restore = false;

		if (savedInstance != null) {
			this.showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
			// restore is true when a fetch was running or the dialog was open; the playlist load
			// below then passes an age limit of 0.
			restore = this.trackInfoItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstance.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstance.getString("StatusText");
			if (this.statusText != null) {
				// Puts the last title back on screen at once, before the service reconnects.
				this.setTrackTitle(this.statusText);
			}

			this.startProgressPending = savedInstance.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}

		this.startupPending = savedInstance == null;
		// When the manager is idle this instance decides how to get the playlist. An expandable
		// playlist is requested from the manager, and the answer comes back as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. Otherwise the playlist is built here and shown at once.
		if (!Radio97404_PlaylistManager.isBusy(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97404_track_types, R.array.Radio97404_track_files);
			if (this.playlistExpandable) {
				// Keeps the refresh item in the menu so the user can expand the playlist again.
				this.needRefreshAction = true;
				// 86400000 ms = one day; no age limit while track info is being restored
				this.loadPlaylist(!this.showingTrackInfo && !restore ? 86400000L : 0L);
			}
			else {
				// Built from the four parallel resource arrays (files, titles, descriptions,
				// types); shuffle comes from the saved preference, repeat starts off, and the
				// owner is this class name.
				this.playlist = new PlaylistBuilder(this).setFolder(playlistPath).setResources(this, R.array.Radio97404_track_files,
					R.array.Radio97404_track_titles, R.array.Radio97404_track_descriptions, R.array.Radio97404_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
				this.refreshList(listView);
			}
		}
		else {
			// The manager is still working on an earlier request. Only a fresh create recomputes
			// the expandable flag; a recreated activity keeps the value it restored from the
			// bundle.
			if (savedInstance == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97404_track_types, R.array.Radio97404_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio97404_PlaylistManager.isExpanding(this)) {
				// If the menu is not built yet, this only sets startProgressPending.
				this.showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeColor);

		this.playerType = PodcastPreferences.getPlayMode(this);

		// BIND_AUTO_CREATE creates the service if needed. bindRequested blocks a second request
		// until onStop clears it; the PLAYER_TYPE value 3 matches the one onClick sends with play.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		/**
		 * Register audio service receiver
		 */
		if (this.audioServiceReceiver == null) {
			// All three filters add CATEGORY_DEFAULT; each receiver here is unregistered in
			// onStop.
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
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

		/**
		 * Register ringtone receiver
		 */
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		/**
		 * Register playlist manager receiver
		 */
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97404.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Has no effect until the service is connected; onServiceConnected calls it again.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists pick up manager work that finished while the activity was
		// stopped: EXPANDED runs the expansion again, SAVED reloads with a one-day age limit, and
		// any other status is ignored.
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();

			PlaylistStatus status = Radio97404_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onRestoreInstanceState runs between onStart and this method, so the list state it stored
		// is applied here once.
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

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// Writes the list position and the playlist position every time the activity leaves the
		// foreground; refreshList reads the list position back.
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skips the save while the manager is already saving or expanding, so no second request is
		// queued behind it.
		if (this.playlistExpandable) {
			if (!Radio97404_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// Unregistering pairs with the registration in onStart; setting the fields to null lets
		// onStart register new receivers.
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

		// refreshPlaybackUi starts the time updates again on the next start.
		if (this.timeView != null) {
			this.timeView.removeCallbacks(this.updateTimeTask);
		}

		// Cleared so both views are looked up again after a restart; a null titleView also makes
		// refreshPlaybackUi rewrite the title.
		this.titleView = null;
		this.seekBar = null;

		this.hideRefreshSpinner();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService service = this.audioService;

		// Cancels any fetch still running, so its result is not delivered to this destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;

		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}

		// Releases the album art drawables and the view reference.
		if (this.albumArt != null) {
			this.albumArt.setImageDrawable(null);
			this.albumArt.setBackgroundDrawable(null);
			this.albumArt = null;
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

		// listState is also kept in the field, and onResume applies it if the activity is not
		// recreated.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; the strings below are saved
		// even when null.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View view = this.trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Creates an empty playlist that has only the folder and the modes, hands it to the manager
	 * through the static setCurrentPlaylist, and asks the manager to fill it from the resource
	 * arrays and save it to Radio97404_playlist.json. The result comes back as PLAYLIST_EXPANDED
	 * or ERROR, and the spinner stays until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97404.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97404_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this).setFolder(playlistPath).setLoadMode(LoadMode.AUTOMATIC)
			.setShuffleMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();

		if (playlist != null) {
			Radio97404_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97404_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97404_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97404_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97404_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97404_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);

			this.showRefreshSpinner();
		}
		else {
			// If the builder returns null, the message is shown and the list keeps the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.refreshList(this.getListView());
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes AudioService returns a ServiceBinder from onBind.
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.getService();
			serviceBound = true;

			// Runs first so the controls show the service's state before the playlists are
			// reconciled.
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}

			// If the service has no playlist or an empty one, it gets ours without autoplay. If
			// its playlist matches ours, we adopt the service's instance so both share one object,
			// and the adapter switches to it. Otherwise the service keeps its own list.
			Playlist otherList = null;
			if (playlist != null && audioService != null) {
				otherList = audioService.getPlaylist();
				if (otherList == null || otherList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.matches(otherList)) {
						playlist = otherList;

						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherList);
						}
					}
				}

				// The same startup check appears in refreshList, so whichever of connection or
				// playlist arrival comes last starts track 0. startupPending is cleared even when
				// nothing is played.
				if (startupPending) {
					boolean isCurrentPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayList)) {
						playTrackAt(0);
					}
					startupPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Stores the cache service and asks it for the "Radio97404_cache.dat" item.
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			cacheService.requestItem("Radio97404_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Creates the adapter the first time and later only swaps its playlist. It restores the scroll
	 * position from the values savePlaybackState wrote; with none saved it returns to the top
	 * (index 0, offset 0).
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio97404));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}

			if (this.startupPending && this.playlist != null) {
				if (this.audioService != null) {
					boolean isCurrentPlayList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlayList)) {
						this.playTrackAt(0);
					}
					this.startupPending = false;
				}
			}
		}
	}

	/**
	 * Sets the playlist's current index first so the playlist and the list agree, then hands the
	 * playlist to the service with autoplay off. It starts the play action with TRACK_INDEX, using
	 * adapter positions as playlist indices.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem) this.getListAdapter().getItem(position);
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.syncPlaylist();
				this.audioService.setAutoPlay(false);

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
				this.startService(intent);

				// Makes the refreshPlaybackUi below, or the one in onServiceConnected, show the
				// new title.
				this.titleView = null;

				// If the service is not bound, the play intent is reused to bind it, and the
				// connection callback refreshes the UI.
				if (!this.serviceBound) {
					this.bindRequested = true;
					this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					this.refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Negative indices are ignored; the super call still runs.
		int trackIndex = position + this.listOffset;
		if (trackIndex >= 0) {
			this.playTrackAt(trackIndex);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Applies the mode to both the service and the playlist, then stores its name under
	 * REPEAT_MODE in the shared "com.selrinex.AudioActivity" preferences, which getRepeatMode
	 * reads. A toast appears only for a non-empty message: the options menu passes null and the
	 * indicator passes text.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeat);
		}

		SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Sets shuffle on our playlist and on the service's playlist, which can be another instance,
	 * then stores the name under PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setShuffleMode(ShuffleMode shuffle, String message) {
		if (this.playlist != null) {
			this.playlist.setShuffleMode(shuffle);
		}

		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.setShuffleMode(shuffle);
		}

		SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * A saved preference wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
	 * Example: in onCreate before anything is saved, with no playlist and no service, the result
	 * is SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
	 * constant.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode defaultMode = ShuffleMode.SEQUENTIAL;
		ShuffleMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				mode = ShuffleMode.valueOf(savedMode);
			}
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getShuffleMode();
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = defaultMode;
			}
		}

		return mode;
	}

	/** The repeat mode that setRepeatMode saved, OFF when none is. */
	private RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first visible row and the top pixel offset of the first child, so
	 * setSelectionFromTop in refreshList can restore a partly scrolled row. Example: row 5
	 * scrolled 20 px up gives listIndex 5 and listTop -20. It also records the playlist's player
	 * state and current index.
	 */
	private void savePlaybackState() {
		int firstVisibleItem = this.getListView().getFirstVisiblePosition();

		View view = this.getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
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
		MenuInflater inflater = this.getSupportMenuInflater();
		// Order matters: the radio menu is inflated, the share item is kept or removed, then the
		// default menu is appended, which holds the refresh item.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					// share history file name, then the share intent
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(this.buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is captured only when the action is wanted; a spinner requested earlier
		// is shown now that the item exists.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.showRefreshSpinner();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Cases that leave handled false, the shuffle items and the repeat items when there is no
		// playlist, fall through to ThemeHelper.handleOptionsItem and then to the superclass.
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the list position before expanding, because the list is rebuilt once the
				// new playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				Intent intent = this.buildShareIntent();
				this.startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if (this.playlist != null) {
					AudioService service = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			if (!ThemeHelper.handleOptionsItem(this, menuItem)) {
				if (super.onOptionsItemSelected(menuItem)) {
					handled = true;
				}
			}
			else {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * True only when the service holds this same playlist; broadcast handling and control updates
	 * depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return ((this.audioService != null && this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each entry uses the row position as its item id and the action as its group id;
		// onContextItemSelected reads both back. Entries are added only for a valid playlist
		// index.
		int listPosition = info.position + this.listOffset;

		if (this.playlist != null && this.playlist.isValidIndex(listPosition)) {
			AudioItem item = this.playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also requires a phone device, matching the check in setAsSound.
			if (this.ringtoneEnabled && this.isPhoneDevice()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		AudioItem item = null;
		Intent intent = null;

		// Item id -1 goes straight to the superclass. For any other id, a matched group returns
		// true even if its action did nothing, and an unknown group returns the superclass result.
		int position = menuItem.getItemId();
		boolean handled = false;

		if (position != -1) {
			position += this.listOffset;

			switch (menuItem.getGroupId()) {
				case 16: // Pause
					// Pause and stop act only on the track the service is currently playing from
					// this playlist; any other row falls through and does nothing.
					if (this.audioService != null && this.playlist != null) {
						if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
							break;
						}

						this.audioService.syncPlaylist();
						this.audioService.setAutoPlay(false);

						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						break;
					}
					break;

				case 17: // Stop
					if (this.audioService != null && this.playlist != null) {
						if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
							break;
						}

						this.audioService.syncPlaylist();
						this.audioService.setAutoPlay(false);

						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);

						handled = true;
					}
					break;

				case 14: // Play this title
				case 15:
					this.playTrackAt(position);
					break;

				// For the current track it rewinds playback and zeroes the cached byte count. For
				// another track it zeroes the cached bytes only when the cache service is bound.
				// The list is redrawn only when something changed.
				case 18: // Play from beginning
					if (this.audioService != null && this.playlist != null) {
						Playlist otherList = audioService.getPlaylist();
						boolean isCurrentPlaylist = this.playlist.isSamePlaylist(otherList);
						boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);

						if (isCurrentPlaylist && isCurrentTrack) {
							this.audioService.syncPlaylist();
							this.audioService.setAutoPlay(false);
							this.audioService.resetPosition();
							handled = true;

							if (this.cacheService != null) {
								this.cacheService.setBytes(this.playlist.getUri(position), 0);
							}
						}
						else if (this.cacheService != null) {
							this.cacheService.setBytes(this.playlist.getUri(position), 0);
							handled = true;
						}

						if (handled) {
							BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 6: // Track info
					// Stores the item and opens progress dialog 3; onPrepareDialog for id 3 starts
					// the actual fetch.
					if (this.playlist != null) {
						item = this.playlist.getItem(position);
						if (item != null) {
							item.getType().isLiveStream();

							this.trackInfoItem = item;
							this.showDialog(3);
						}
					}
					break;

				case 2: // Notification sound
					// Each sound type is checked against its switch again, because groups can
					// reach here without the menu having added them.
					if (this.notificationEnabled) {
						this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 1: // Ringtone
					if (this.ringtoneEnabled) {
						this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 3: // Alarm sound
					if (this.alarmEnabled) {
						this.setAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4: // Share
					if (this.shareEnabled) {
						if (this.playlist != null) {
							item = this.playlist.getItem(position);
							if (item != null) {
								String text = this.buildTrackText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;

				// Downloads apply only to cacheable, non-live items. A bound cache service is
				// called directly; otherwise the DOWNLOAD intent starts AudioCacheService.
				// "Download and queue" sets autoplay to true, while the plain download sets it to
				// false.
				case 11: // Download and queue item
					if (this.playlist != null) {
						item = this.playlist.getItem(position);
						if (item != null) {
							if (item.isCacheable() && !item.getType().isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.downloadItem(item.getUri(), false, true);
								}
								else {
									intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;

				case 12: // Download item
					if (this.playlist != null) {
						item = this.playlist.getItem(position);
						if (item != null) {
							if (item.isCacheable() && !item.getType().isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.downloadItem(item.getUri(), false, false);
								}
								else {
									intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // Stop downloading
					// Stopping a download needs the bound cache service; there is no intent path
					// for it.
					if (this.playlist != null) {
						if (this.cacheService != null) {
							item = this.playlist.getItem(position);
							if (item != null) {
								this.cacheService.cancelDownload(item.getUri());
							}
						}
					}
					break;

				case 19: // Delete downloaded item
					// Deletes through the bound service, or through the DELETE intent when it is
					// not bound.
					if (this.playlist != null) {
						item = this.playlist.getItem(position);
						if (item != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(item.getUri());
							}
							else {
								intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(Radio97404.this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Radio97404.this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;

			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(Radio97404.this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops it and removes the dialog, so the next fetch
				// builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, shoutcast, description) has a heading, a divider line
		// and a text view; all three are shown for a non-empty string and set to GONE otherwise.
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleText.setText(this.trackInfoTitle);
						}
						else {
							titleText.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout, when the content height
								// is known; the saved offset is restored only when a description
								// is shown.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					this.trackInfoItem = item;
					MetadataTask task = new MetadataTask(new Radio97404ShoutcastCallback(this, item));

					this.trackInfoTask = task;

					task.execute(item.getUri());
				}
				else {
					this.trackInfoItem = item;
					TrackInfoListener listener = new Radio97404TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;

						// The path is prefixed with the playlist folder unless the folder is null
						// or empty; for example, folder "music" and URI "a.mp3" give
						// "music/a.mp3". A playlist still loading uses the folder it is built with.
						try {
							String filename = item.getUri();
							String folder = this.playlist != null ? this.playlist.getFolder() : playlistPath;
							if (folder != null) {
								if (!"".equals(folder)) {
									filename = folder + "/" + filename;
								}
							}
							task.execute(this.getAssets().openFd(filename));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// fallback is posted; it shows dialog 2 with only the item's title and
							// description.
							e.printStackTrace();

							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (this.uiHandler != null) {
								this.uiHandler.post(new Radio97404TrackInfoFallback(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else {
				// No item to fetch, for example after recreation with nothing pending, so the
				// failure runnable closes the dialog and shows a message.
				if (this.uiHandler != null) {
					this.uiHandler.post(new Radio97404TrackInfoFailure(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97404 owner;

		@Override
		public void onReceive(Context context, Intent intent) {
			Radio97404 radio = this.owner;
		}
	}

	/**
	 * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as a
	 * phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = false;

		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = true;
		}

		return isPhone;
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live item; a ringtone also needs a
	 * phone device. On success SetRingtoneService is started with the item, the playlist folder
	 * and the type. Each failed check shows a toast that names the sound type.
	 */
	private void setAsSound(int filePosition, int type) {
		String storageState = Environment.getExternalStorageState();
		AudioItem item;
		Intent intent;
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.playlist != null) {
				item = null;
				if (this.playlist.isValidIndex(filePosition)) {
					item = this.playlist.getItem(filePosition);
				}
				if (item != null) {
					boolean isLive = item.getType().isLiveStream();

					if (!isLive) {
						if (this.isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String typeName = this.getSoundTypeName(type);

						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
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
			String typeName = this.getSoundTypeName(type);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setAsSound; any other value throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * While the service is active, the text is "listening to" plus the now-playing text (unless it
	 * is the no_track string), then a space and the current URI if that URI is shareable.
	 * Otherwise it describes the playlist's current item. Empty text becomes "listening to" with
	 * the app name.
	 */
	private Intent buildShareIntent() {
		String message = "";

		if (this.audioService != null && this.audioService.isActive()) {
			String title = this.audioService.getNowPlayingText();
			if (title != null && title.length() > 0) {
				if (!title.equals(this.getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
			}

			AudioItem item = this.audioService.getCurrentItem();
			if (item != null) {
				if (item.hasShareableUri()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + item.getUri();
				}
			}
		}
		else {
			if (this.playlist != null) {
				int index = this.playlist.getCurrentIndex();
				if (index != -1) {
					AudioItem item = this.playlist.getCurrentItem();
					message = this.buildTrackText(item);
				}
			}
		}

		if (message.length() == 0) {
			message = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		return intent;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * a space and the URI when it is shareable; the result is then wrapped in listening_to. With
	 * an empty title, only the URI is used, with no parentheses.
	 */
	private String buildTrackText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.getTitle();
			if (title == null || title.length() <= 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					message = item.getUri();
				}
			}
			else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useYear = year != null && year.length() > 0;

				message = title;
				if (useArtist || useAlbum || useYear) {
					message = message + " (";

					if (useArtist) {
						message = message + artist;
						if (useAlbum) {
							message = message + ", " + album;
						}
						if (useYear) {
							message = message + ", " + year;
						}
					}
					else if (useAlbum) {
						message = message + album;
						if (useYear) {
							message = message + ", " + year;
						}
					}
					else if (useYear) {
						message = message + year;
					}

					message = message + ")";
				}

				if (item.hasShareableUri()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + item.getUri();
				}
			}
		}

		return this.getString(R.string.listening_to, message);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// The playlist is handed over on every press, and the play intent carries the
					// playlist's current index, or 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.syncPlaylist();

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					this.startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to the service.
				// Otherwise only the playlist's own cursor moves and the list is redrawn, without
				// starting playback.
				if (this.isPlayingPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(prevIntent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(nextIntent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
				if (this.getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = this.getRepeatMode();

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist.
			if (isPlayingPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");

							updatePlayButtons(false);

							if (blinkTimer != null) {
								if (timeView != null) {
									blinkTimer.start();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							// When stopped, the title is blanked unless it already shows the
							// no_track text.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;

						case Playing:
							refreshPlaybackUi();

							updatePlayButtons(true);

							if (blinkTimer != null) {
								if (timeView != null) {
									blinkTimer.start();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayButtons(true);

							if (blinkTimer != null) {
								if (timeView != null) {
									blinkTimer.start();
									timeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;

						default:
							break;
					}

					// Redrawn after every state change so the rows can show the new state.
					BaseAdapter listAdapter = (BaseAdapter) Radio97404.this.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// SEEK_POSITION defaults to 0 and is formatted by TimeFormatter; the time
						// text updates even when there is no seek bar.
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");

					// An empty text becomes no_track. While the service is stopped, a non-empty
					// text is blanked unless the current title is no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										title = "";
									}
								}
							}
						}
					}

					setTrackTitle(title);
				}
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Reads the position once a second and posts itself again only while playing, so the updates
	 * stop by themselves when playback ends. A position of -1 shows "0:00".
	 */
	private final Runnable updateTimeTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (Radio97404.this.seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						Radio97404.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						Radio97404.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						Radio97404.this.seekBar.postDelayed(Radio97404.this.updateTimeTask, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						Radio97404.this.timeView.postDelayed(Radio97404.this.updateTimeTask, 1000);
					}
				}
			}
		}
	};

	/**
	 * Before the menu exists this only sets the pending flag, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshSpinner() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressPending = false;
		}
		else {
			this.startProgressPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		// Clears the pending flag too, so a request made before the menu existed is dropped.
		this.startProgressPending = false;
	}

	private void refreshPlaybackUi() {
		if (this.audioService != null) {
			// Acts only when the service plays this playlist. While active it sets the title (only
			// when titleView is null) and the time. It restarts the ticker after removing any
			// pending copy, so two update chains never run at once.
			if (this.isPlayingPlaylist()) {
				if (this.audioService.isActive()) {
					if (this.titleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						if (this.timeView != null) {
							this.timeView.removeCallbacks(this.updateTimeTask);
							this.timeView.postDelayed(this.updateTimeTask, 1000);
						}
					}
				}
				else {
					setTimeText("0:00");
				}

				this.updatePlayButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Runs in the background over the playlist and brings the cache records into line. Complete
	 * items whose file is gone are marked unsaved, queued items are downloaded when auto-download
	 * is on, and the now-playing item gets its playing, streaming or paused state. It returns
	 * whether anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio97404 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (this.owner.playlist != null && this.owner.cacheService != null) {
				boolean keep = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownload();

				int count;
				AudioItem item;
				if (this.owner.audioService != null) {
					boolean isCurrent = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					AudioItem nowPlaying = null;
					if (isCurrent) {
						nowPlaying = this.owner.audioService.getCurrentItem();
					}
					else {
						// With isCurrent false, the now-playing block at the end of the loop never
						// runs for this playlist.
						nowPlaying = AudioItem.empty();
					}

					String fileUri = "";
					count = this.owner.playlist.size();
					// isCancelled is checked on each item, so cancelling the task in onStop ends
					// the loop early.
					for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
						item = this.owner.playlist.getItem(i);

						if (item != null) {
							fileUri = item.getUri();
							boolean same = item.isSameAs(nowPlaying);

							if (this.owner.cacheService.hasItem(fileUri)) {
								CacheItem cacheItem = this.owner.cacheService.getItem(fileUri);
								if (cacheItem.isComplete()) {
									boolean exists = false;
									// With cache keeping disabled, exists stays false, so every
									// complete item is marked unsaved.
									if (keep) {
										if (this.owner.cacheService != null) {
											if (fileUri != null && fileUri.length() > 0) {
												File file = new File(this.owner.cacheService.getFilePath(fileUri));
												exists = file.exists();
											}
										}
									}
									else {
										exists = false;
									}
									if (!exists) {
										this.owner.cacheService.setSaved(fileUri, false);
										changed = true;
									}
								}

								CacheState state = cacheItem.getState();
								if (download && state == CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.getType().isLiveStream()) {
											this.owner.cacheService.downloadItem(item.getUri(), false, false);
										}
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!isCurrent || !same) {
										this.owner.cacheService.setState(fileUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isCurrent && same) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.cacheService.setState(fileUri, CacheState.STREAMING);
										changed = true;
									}
									else {
										this.owner.cacheService.setState(fileUri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if (this.owner.audioService.isPaused()) {
									this.owner.cacheService.setState(fileUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					String fileUri = "";

					count = this.owner.playlist.size();
					for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
						item = this.owner.playlist.getItem(i);

						if (item != null) {
							fileUri = item.getUri();
							if (this.owner.cacheService.hasItem(fileUri)) {
								CacheItem cacheItem = this.owner.cacheService.getItem(fileUri);
								if (cacheItem.isComplete()) {
									boolean exists = false;
									if (keep) {
										if (this.owner.cacheService != null) {
											if (fileUri != null && fileUri.length() > 0) {
												File file = new File(this.owner.cacheService.getFilePath(fileUri));
												exists = file.exists();
											}
										}
									}
									else {
										exists = false;
									}
									if (!exists) {
										this.owner.cacheService.setSaved(fileUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (this.owner.playlist != null) {
					AudioCacheService service = this.owner.cacheService;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!this.isCancelled()) {
				if (changed) {
					BaseAdapter adapter = (BaseAdapter) this.owner.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Asks the manager to read Radio97404_playlist.json, passing maxAge in milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.selrinex.Radio97404.PlaylistManager.action.LOAD", null, this, Radio97404_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97404_playlist.json");

		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97404.PlaylistManager.action.SAVE", null, this, Radio97404_PlaylistManager.class);

		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97404_playlist.json");

		// The instance is handed to the manager through the static setter before the service is
		// started, because the SAVE intent carries only the file name.
		Radio97404_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Carries the service's current track and state over to a newly loaded
	 * playlist and hands it to the service.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				// resetSeed is a static call on Playlist and runs before the lists are compared.
				Playlist.resetSeed();
				// If the service holds a playlist other than the one shown, the new playlist must
				// describe the same playlist, or nothing is handed over. The service's index is
				// kept if it still points at the current item; otherwise the item is searched by
				// identity, then by URI. Example: current URI u at index 4 and at index 6 in the
				// new list gives 6.
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied even when the lists are equal.
				newPlaylist.setPlaybackState(this.audioService.getState());
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.syncPlaylist();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean isCurrentPlaylist = true;
			String status;
			String action = intent.getAction();
			if ("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is false with no service, or
				// when the service holds another playlist; a service with no playlist counts as
				// current. True therefore implies audioService is not null.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isCurrentPlaylist = false;
				}

				RepeatMode repeat = Radio97404.this.getRepeatMode();
				ShuffleMode shuffle = Radio97404.this.getPlaylistMode();
				Playlist loadedPlaylist = Radio97404_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist gets the saved repeat and shuffle modes before it
					// reaches the service and the list.
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);

					applyPlaylistToService(playlist);

					refreshList(getListView());

					// Saves right after loading.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.stop();
								}
							}
						}
					}
				}
			}
			else if ("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is built by expansion instead.
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isCurrentPlaylist = false;
				}

				RepeatMode repeat = Radio97404.this.getRepeatMode();
				ShuffleMode shuffle = Radio97404.this.getPlaylistMode();
				Playlist playlist = Radio97404_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio97404.this.playlist = playlist;
					Radio97404.this.playlist.setRepeatMode(repeat);
					Radio97404.this.playlist.setShuffleMode(shuffle);

					applyPlaylistToService(Radio97404.this.playlist);

					refreshList(getListView());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(Radio97404.this.playlist);
						audioService.syncPlaylist();
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			}
			else if ("com.selrinex.Radio97404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selrinex.Radio97404.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that PlaylistStatus does not define; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Shows pause only while playing this playlist; in every other case play is shown.
		boolean isCurrentPlaylist = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isCurrentPlaylist) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isCurrentPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTimeText(String elapsedTime) {
		if (this.timeView == null) {
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeView != null) {
			this.timeView.setText(elapsedTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
}
