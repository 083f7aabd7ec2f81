/*
 * Shows a radio playlist as a list and drives an AudioService that plays it, mirroring the
 * service's state in the play/pause buttons, the title text and a ticking elapsed-time label. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by Radio94847_PlaylistManager; that service answers with broadcasts which
 * PlaylistManagerReceiver turns into a new playlist for the list and the audio service. The
 * service is bound and the receivers are registered in onStart, and all of them are released in
 * onStop. Track info is fetched in steps: a context-menu choice sets gettingTrackItem and shows a
 * progress dialog, onPrepareDialog starts a background task, and its listener fills the trackInfo
 * fields and shows the info dialog. List position, modes and dialog state are kept in preferences
 * and the instance Bundle.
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

public class Radio94847 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Keys for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog; each
	 * must differ from the others.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * File name the playlist manager loads from and saves to; requestPlaylistLoad, savePlaylist
	 * and expandPlaylist all pass it.
	 */
	static final String PLAYLIST_FILENAME = "Radio94847_playlist.json";
	/**
	 * Asset folder of the tracks; it also prefixes asset URIs in onPrepareDialog when no playlist
	 * exists yet.
	 */
	static final String PLAYLIST_BASE_URI = "Radio94847/radio_playlist_464585_378700_94847";

	/**
	 * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode and
	 * setShuffleMode.
	 */
	private final static String AUDIO_SETTINGS = "com.selrinex.AudioActivity";

	private static boolean firstRun = true;
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();

	/**
	 * Each of the three receivers is non-null exactly while registered: onStart creates and
	 * registers it, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and cleared in onStop, so a pass over the cache does not outlive the visible
	 * activity.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Content view of DIALOG_TRACK_INFO, created with that dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Texts of the track-info dialog, filled by the fetch listeners and kept in the Bundle; a null
	 * or empty value hides that row in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, saved while it shows and re-applied by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null while a fetch is pending, and saved so a
	 * recreated activity can fetch it again.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True only for a fresh creation with no saved state; whichever of refreshList and
	 * onServiceConnected sees it first may start track 0, then clears it.
	 */
	private boolean initialLoad;

	/**
	 * Set when the activity hands over for a configuration change and cleared again in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * List scroll state from the Bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item, non-null only while the options menu holds it, so progress can be
	 * shown on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * shows it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track list is expanded through the playlist manager rather than built directly
	 * from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * Play mode read from preferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The playlist shown in the list; replaced by playlists the manager delivers and by the
	 * service's own instance when the two match.
	 */
	private Playlist playlist;
	/**
	 * Added to list positions to get track indices; with the default 0 a list position is the
	 * track index.
	 */
	private int playlistOffset;

	/**
	 * bindingPending stops a second bindService before the first connects; both flags are reset in
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private AudioService audioService;
	/**
	 * Cache-service state set by cacheConnection; while cacheService is null, cache actions start
	 * AudioCacheService with an intent instead.
	 */
	private CacheLoadTask pendingCacheTask;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Gates for the context-menu entries; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	/**
	 * Visibility the time label gets on the next blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the time label and flips blinkVisible, so successive ticks
	 * alternate; it is started while our playlist is paused and stopped on other states.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio94847.this.timeView != null) {
				if (Radio94847.this.blinkVisible) {
					Radio94847.this.timeView.setVisibility(View.VISIBLE);
				} else {
					Radio94847.this.timeView.setVisibility(View.INVISIBLE);
				}
				Radio94847.this.blinkVisible = !Radio94847.this.blinkVisible;
			}
		}
	});

	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;

	/**
	 * Main-thread handler used to defer dialog changes until onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ticker: it reads the service position, updates the seek bar and the time label, and posts
	 * itself again 1000 ms later while the service plays, so the chain ends by itself once
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio94847.this.audioService != null) {
				if (Radio94847.this.seekBar != null) {
					int position = Radio94847.this.audioService.getPosition();
					// A position of -1 means there is no position yet, so the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						Radio94847.this.seekBar.setProgress(position);
						Radio94847.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio94847.this.seekBar.setProgress(position);
						Radio94847.this.setTimeText("0:00");
					}
					if (Radio94847.this.audioService.isPlaying()) {
						// Posted on whichever view exists; onStop removes the callback from both
						// the seek bar and the time view.
						Radio94847.this.seekBar.postDelayed(Radio94847.this.progressUpdater, 1000);
					}
				} else {
					int position = Radio94847.this.audioService.getPosition();
					if (position != -1) {
						Radio94847.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio94847.this.setTimeText("0:00");
					}
					if (Radio94847.this.audioService.isPlaying()) {
						Radio94847.this.timeView.postDelayed(Radio94847.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The stub is inflated once. setInflatedId(View.NO_ID) (View.NO_ID) leaves the inflated root with
		// its own layout id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is null if the layout has none or it was already inflated.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View root = viewStub.inflate();
			if (root != null) {
				TextView titleField = (TextView) root.findViewById(R.id.track_title);
				if (titleField != null) {
					// ColorParser.parse may throw IllegalArgumentException; in that case the title
					// keeps its layout color.
					try {
						titleField.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// ignore
					}
				}
			} else {
				// Hides the stub when nothing was inflated, so it takes no space.
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are found lazily and may be absent from the layout; every use checks for null.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		if (this.themeId == -1) {
			this.themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, Radio94847.themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, this.themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		// Record whether a track-info dialog was open or being fetched before recreation; if so
		// the playlist load below is forced fresh with a max age of 0.
		boolean wasGettingTrackInfo = false;
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			wasGettingTrackInfo = this.gettingTrackItem != null;
			wasShowingTrackInfo = this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Puts the last title back at once, before the service connects.
				setTitleText(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A fresh start may auto-play track 0; a recreation must not restart playback.
		this.initialLoad = (savedInstanceState == null);

		// Starts a load only when the manager is idle; otherwise its running work will deliver the
		// playlist by broadcast and a second request is not sent.
		if (!Radio94847_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94847_track_types,
					R.array.Radio94847_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// One day, 24*60*60*1000 = 86,400,000 ms, passed as MAX_AGE_MILLISECS to the
				// manager.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (wasShowingTrackInfo || wasGettingTrackInfo) {
					maxAgeMillis = 0;
				}
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// Non-expandable lists are complete in the resource arrays, so the playlist is
				// built here and shown at once.
				this.playlist = (new Playlist.PlaylistBuilder(this)).setFolder(PLAYLIST_BASE_URI)
				.setResources(this, R.array.Radio94847_track_files, R.array.Radio94847_track_titles,
						R.array.Radio94847_track_descriptions, R.array.Radio94847_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// On a fresh start the expandable flag is worked out again; after recreation the
			// restored values are kept.
			if ((savedInstanceState == null)) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94847_track_types,
						R.array.Radio94847_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio94847_PlaylistManager.isExpanding(this)) {
				// Shown later by onCreateOptionsMenu if the refresh item does not exist yet.
				showRefreshProgress();
			}
		}

		// Volume keys then change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentLayout);

		LifecycleHelper.onCreate(this, mainLayout);

		ActivityHelper.init(this);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation; it stays -1 if no display is returned.
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, this.themeId);

		this.streamType = PodcastPreferences.getPlayMode(this);

		// Binding starts the service if needed; UI sync happens in onServiceConnected.
		if (!this.serviceBound && !this.bindingPending) {
			this.bindingPending = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
		}

		// A new receiver is registered on each start, since onStop unregisters and clears it.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio94847.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes from a service that is still connected; on a first bind the UI is refreshed
		// again in onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio94847_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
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

		savePosition();
		this.retainedInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService audioService = this.audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Radio94847_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Restarted by onServiceConnected after the next onStart rebinds: the blink if still
		// paused, the progress ticks if playing.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.timeView != null) {
			this.timeView.setVisibility(View.VISIBLE);
			this.timeView.removeCallbacks(this.progressUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}

		// Clearing titleView makes updatePlaybackUi set the title again from the service on the
		// next start.
		this.titleView = null;
		this.seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		final AudioService audioService = this.audioService;

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackItem = null;

		this.audioService = null;

		if (this.albumArtView != null) {
			this.albumArtView.setImageDrawable(null);
			this.albumArtView.setBackgroundDrawable(null);
			this.albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainedInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Kept in the field as well, so onResume can apply it if the activity is not recreated.
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is saved only while the info dialog shows; otherwise onCreate falls back to
		// 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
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
	 * Asks the playlist manager to expand the list: an empty playlist with this folder becomes its
	 * current playlist, and the resource ids and file name travel in the intent; the result comes
	 * back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selrinex.Radio94847.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio94847_PlaylistManager.class);

		Playlist playlist = (new Playlist.PlaylistBuilder(this)).setFolder(PLAYLIST_BASE_URI)
		.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
		.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName())
		.build();
		if (playlist != null) {
			Radio94847_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio94847_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio94847_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio94847_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio94847_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// The manager saves the expanded list itself, so the EXPANDED handler does not call
			// savePlaylist.
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			// When the builder returns null, the user is told and the list is redrawn from the
			// existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.refreshList(getListView());
		}
	}

	@SuppressWarnings("unchecked")
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist,
						R.layout.audio_list_row_radio94847));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}

			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Written by savePosition; with defaults 0 and 0 the list opens at the top.
				int index = settings.getInt("listIndex", 0);
				int top =  settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			boolean isPlaying = false;

			// Requires a connected service; otherwise onServiceConnected makes the same decision
			// later. For example, if the service is paused on this same playlist, isPlaying is
			// true and nothing restarts; if it is stopped, track 0 starts.
			if (this.initialLoad && (this.playlist != null) && (this.audioService != null)) {
				isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				this.initialLoad = false;
			}
		}
	}

	/**
	 * Makes index current in the playlist, hands the playlist to the service and sends it a play
	 * intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// The item is read from the list adapter at index, so index must be a valid adapter
		// position.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if ((audioItem != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.syncPlaylist();
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			this.startService(intent);

			// Forces the title to be taken from the service again on the next UI update.
			this.titleView = null;
			// If not yet bound, binds with the same intent and lets onServiceConnected update the
			// UI; otherwise the UI is updated now.
			if (!this.serviceBound) {
				this.bindingPending = true;
				bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Stores the service, refreshes the UI, starts the blink if our playlist is paused, and
	 * reconciles the two playlists.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			Radio94847.this.audioService = (AudioService) ((ServiceBinder) service).getService();
			Radio94847.this.serviceBound = true;

			updatePlaybackUi();

			if ((Radio94847.this.audioService != null) && isPlaylistPlaying()
					&& (Radio94847.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (Radio94847.this.blinkTimer != null) {
					Radio94847.this.blinkTimer.start();
				}
			}

			if ((Radio94847.this.playlist != null) && (Radio94847.this.audioService != null)) {
				Playlist playlist = Radio94847.this.audioService.getPlaylist();
				// An empty service receives ours; when ours matches the service's, the service's
				// instance is adopted so both share one current index and state.
				if ((playlist == null) || (playlist.size() == 0)) {
					Radio94847.this.audioService.setPlaylist(Radio94847.this.playlist);
					Radio94847.this.audioService.syncPlaylist();
					Radio94847.this.audioService.setAutoPlay(false);
				} else {
					if (Radio94847.this.playlist.matches(playlist)) {
						Radio94847.this.playlist = playlist;

						Radio94847.this.audioService.syncPlaylist();
						Radio94847.this.audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
				}
				// Whichever of refreshList or this callback sees initialLoad first decides whether to
				// start track 0, by the same rule, and the flag is then cleared.
				if (Radio94847.this.initialLoad) {
					if (Radio94847.this.audioService.isStopped()
							|| (Radio94847.this.audioService.isPaused() && !isPlaylistPlaying())) {
						Radio94847.this.playTrack(0);
					}
					Radio94847.this.initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			Radio94847.this.serviceBound = false;
		}
	};

	/**
	 * Stores the cache service and asks it for this screen's cache entry once connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Radio94847.this.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			Radio94847.this.cacheBound = true;

			Radio94847.this.cacheService.requestItem("Radio94847_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops any pending cache task, since it cannot run without the service.
			Radio94847.this.cacheBound = false;
			Radio94847.this.pendingCacheTask = null;
		}
	};

	@Override
	protected void onListItemClick(final ListView listView, final View v, final int position, final long id) {
		final int trackIndex = this.playlistOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Applies the mode to the service and to the local playlist, saves its enum name under
	 * REPEAT_MODE, and shows message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences preferences = getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the saved mode is in place before getRepeatMode
				// next reads it.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object, and saves its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.setShuffleMode(shuffleMode);
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}

		SharedPreferences preferences = getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Takes the mode from the local playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.getShuffleMode();
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant;
		// setRepeatMode stores name(), which round-trips.
		return Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Saves the first visible row and its pixel offset, e.g. row 5 scrolled 20 px up gives index 5
	 * and top -20; refreshList restores both with setSelectionFromTop.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// Player state and current track are stored only when a playlist exists.
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that refreshMenuItem is
			// set.
			if (this.startProgressWhenReady) {
				showRefreshProgress();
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
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean dispatch = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			break;
		case R.id.refresh:
			savePosition();
			// Saves the scroll first, so the list returns to the same place when the expanded
			// playlist arrives.
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle items act here but return false, so ThemeHelper and the superclass still see
			// them.
			dispatch = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			dispatch = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				dispatch = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				dispatch = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				dispatch = false;
			}
			break;
		case R.id.goto_current_track:
			if (this.playlist != null) {
				final AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			dispatch = false;
			break;
		}

		// Short-circuits, so ThemeHelper and super are consulted only for items not handled above.
		return (dispatch || ThemeHelper.handleOptionsItem(this, item)) || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds this same playlist, whether or not it is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return (this.audioService != null) && (this.playlist != null)
				&& ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		final int index = info.position + this.playlistOffset;

		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			final AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry is offered only on devices that can place calls.
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean dispatch = true;
		final int id = item.getItemId();
		if (id != -1) {
			final int index = id + this.playlistOffset;

			AudioItem audioItem = null;

			switch (item.getGroupId()) {
			case 11: // Cache and play
				if (this.playlist != null) {
					final AudioItem cacheAndPlayItem = this.playlist.getItem(index);
					if ((cacheAndPlayItem != null) && cacheAndPlayItem.isCacheable()
							&& !cacheAndPlayItem.getType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(cacheAndPlayItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", cacheAndPlayItem.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12: // Cache
				if (this.playlist != null) {
					final AudioItem cacheItem = this.playlist.getItem(index);
					if ((cacheItem != null) && cacheItem.isCacheable()
							&& !cacheItem.getType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadItem(cacheItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", cacheItem.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Stop caching
				if ((this.playlist != null) && (this.cacheService != null)) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14: // Play
				playTrack(index);
				break;
			case 15: // Play now
				playTrack(index);
				break;
			case 16: // Pause playback
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.syncPlaylist();
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass()));
					}
				}
				break;
			case 17: // Stop playback
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.syncPlaylist();
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass()));
					}
				}
				break;
			case 18: // Release the current track if needed and update its cache location
				// The cache byte count of the URI goes back to 0, and if it is the current track
				// the service position is also reset; the list is then redrawn.
				boolean doReloadList = false;
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.syncPlaylist();
						this.audioService.setAutoPlay(false);
						this.audioService.resetPosition();
						if (this.cacheService != null) {
							this.cacheService.setBytes(this.playlist.getUri(index), 0);
						}
						doReloadList = true;
					} else if (this.cacheService != null) {
						this.cacheService.setBytes(this.playlist.getUri(index), 0);
						doReloadList = true;
					}
					if (doReloadList) {
						final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete from cache
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			case 1: // Ringtone
				if (this.ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (this.notificationSoundEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (this.alarmSoundEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // Share
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String nowPlaying = buildShareText(audioItem);
							// Falls back to a listening-to text with the app name when the built
							// text is empty.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										ThemeHelper.getAppName(Radio94847.this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {

						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Now get track info from the items metadata
						this.gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			default:
				dispatch = false;
			}
		} else {
			dispatch = false;
		}
		return dispatch || super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so a later
			// request builds and prepares it anew.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Radio94847.this.trackInfoTask != null) {
						Radio94847.this.trackInfoTask.cancel(true);
						Radio94847.this.trackInfoTask = null;
						Radio94847.this.gettingTrackItem = null;
						Radio94847.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		}
			break;
		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog, final int which) {
									// Both OK and cancel clear the flag, so the dialog is not
									// reshown after recreation.
									Radio94847.this.showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(final DialogInterface dialog) {
									Radio94847.this.showingTrackInfo = false;
								}
							}).create();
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
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional row (heading, divider line, text) is shown only when its value is
				// non-empty and is otherwise removed with GONE.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout has measured the new text;
							// the saved offset is applied to the filled content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio94847.this.trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams query stream metadata; other items read tags from an asset or a remote
			// file. Each listener removes the progress dialog, fills the fields, clears the task
			// and shows the info dialog.
			final AudioItem item = this.gettingTrackItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					this.gettingTrackItem = item;
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {

						@Override
						public void onMetadata(ShoutcastInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							gettingTrackItem = null;
							// A result that is the shared empty instance counts as no metadata.
							if ((info != null) && (info != ShoutcastInfo.empty())) {
								String newline = System.getProperty("line.separator");
								// The song is set below the station title after a blank line, e.g.
								// "Station", newline, newline, "Song".
								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + newline + newline
											+ info.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								// A nonzero status reads as online; listener counts and bitrate
								// follow, one per line.
								trackInfoShoutcast = (info.getStatus() != 0 ?
										getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline)) + newline
										+ getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
												info.getUniqueListeners()) + newline
												+ getString(R.string.metadata_peak_listeners, info.getPeakListeners())
												+ newline
												+ getString(R.string.metadata_max_listeners, info.getMaxListeners())
												+ newline
												+ getString(R.string.metadata_bitrate, info.getBitrate());

							} else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					final MetadataTask metadataTask = new MetadataTask(metadataListener);
					this.trackInfoTask = metadataTask;
					metadataTask.execute(item.getUri());
				} else {
					this.gettingTrackItem = item;
					final TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							Radio94847.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							Radio94847.this.gettingTrackItem = null;
							Radio94847.this.trackInfoTitle = item.getTitle();
							if (info != null) {
								Radio94847.this.trackInfoArtist = info.getArtist();
								Radio94847.this.trackInfoAlbum = info.getAlbum();
								Radio94847.this.trackInfoYear = info.getYear();
							} else {
								Radio94847.this.trackInfoArtist = "";
								Radio94847.this.trackInfoAlbum = "";
								Radio94847.this.trackInfoYear = "";
							}
							Radio94847.this.trackInfoShoutcast = "";
							Radio94847.this.trackInfoDescription = item.getDescription();
							Radio94847.this.trackInfoScrollY = 0;
							Radio94847.this.showingTrackInfo = true;
							Radio94847.this.trackInfoTask = null;
							Radio94847.this.showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.trackInfoTask = assetInfoTask;
						try {
							String uri = item.getUri();
							// Asset URIs are relative to the playlist folder, e.g. uri "a.mp3"
							// becomes "<folder>/a.mp3"; a null or empty folder leaves the uri as
							// it is.
							final String path = (this.playlist != null) ? this.playlist.getFolder() : PLAYLIST_BASE_URI;
							if ((path != null) && !"".equals(path)) {
								uri = path + "/" + uri;
							}
							final AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(afd);
						} catch (final IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Radio94847.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Radio94847.this.gettingTrackItem = null;
										Radio94847.this.trackInfoTask = null;
										Radio94847.this.trackInfoTitle = item.getTitle();
										Radio94847.this.trackInfoArtist = "";
										Radio94847.this.trackInfoAlbum = "";
										Radio94847.this.trackInfoYear = "";
										Radio94847.this.trackInfoShoutcast = "";
										Radio94847.this.trackInfoDescription = item.getDescription();
										Radio94847.this.trackInfoScrollY = 0;
										Radio94847.this.showingTrackInfo = true;
										Radio94847.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(
								trackInfoListener);
						this.trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(item.getUri());
					}
				}
			} else if (this.handler != null) {
				// With no item, e.g. after recreation without a saved one, the dialog is removed
				// and a toast shown once preparation is over.
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio94847.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio94847.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set in onCreate from the default display; -1 if none was available.
	 */
	private int displayRotation = -1;

	@SuppressWarnings("deprecation")
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(final Void... voids) {
			boolean changed = false;
			if ((Radio94847.this.playlist != null) && (Radio94847.this.cacheService != null)) {
				final boolean cacheSettingsEnabled = CacheSettings.isCacheEnabled();
				final boolean autoCache = CacheSettings.isAutoDownload();
				if (Radio94847.this.audioService != null) {
					final boolean isPlaylistPlaying = Radio94847.this.playlist.isSamePlaylist(Radio94847.this.audioService.getPlaylist());
					// When the service is on another playlist, a placeholder item stands in for
					// the current one.
					final AudioItem playingAudioItem = (isPlaylistPlaying) ? Radio94847.this.audioService.getCurrentItem() : AudioItem.empty();
					final int n = Radio94847.this.playlist.size();
					// Stops early once cancelled, as onStop does.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						final AudioItem audioItem = Radio94847.this.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.getUri();
							final boolean isPlayingAudioItem = audioItem.isSameAs(playingAudioItem);
							if (Radio94847.this.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = Radio94847.this.cacheService.getItem(uri);
								// A cached entry is reset unless caching is enabled and its file still exists
								if (cacheItem.isComplete()
										&& !(cacheSettingsEnabled && (Radio94847.this.cacheService != null)
												&& (uri != null) && (uri.length() > 0)
												&& new File(Radio94847.this.cacheService.getFilePath(uri)).exists())) {
									Radio94847.this.cacheService.setSaved(uri, false);
									changed = true;
								}
								final CacheItem.CacheState cacheItemState = cacheItem.getState();
								// With auto-download on, queued cacheable non-live items are
								// downloaded.
								if (autoCache && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
										Radio94847.this.cacheService.downloadItem(audioItem.getUri(), false, false);
									}
								} else if ((cacheItemState == CacheItem.CacheState.PLAYING)
										|| (cacheItemState == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item of this playlist is reset to STOPPED.
									if (!isPlaylistPlaying || !isPlayingAudioItem) {
										Radio94847.this.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (isPlaylistPlaying && isPlayingAudioItem) {
								if (Radio94847.this.audioService.isPlaying()) {
									if (Radio94847.this.audioService.isStreaming()) {
										Radio94847.this.cacheService.setState(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										Radio94847.this.cacheService.setState(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (Radio94847.this.audioService.isPaused()) {
									Radio94847.this.cacheService.setState(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int n = Radio94847.this.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						final AudioItem audioItem = Radio94847.this.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.getUri();
							if (Radio94847.this.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = Radio94847.this.cacheService.getItem(uri);
								if (cacheItem.isComplete()
										&& !(cacheSettingsEnabled && (Radio94847.this.cacheService != null)
												&& (uri != null) && (uri.length() > 0)
												&& (new File(Radio94847.this.cacheService.getFilePath(uri)).exists()))) {
									Radio94847.this.cacheService.setSaved(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (Radio94847.this.playlist != null) {
					final AudioCacheService cacheService = Radio94847.this.cacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// Redraws the list only for an uncancelled pass that changed something.
			if (!isCancelled() && result.booleanValue()) {
				final BaseAdapter baseAdapter = (BaseAdapter) Radio94847.this.getListAdapter();
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	boolean showingTrackInfo;

	/**
	 * True when there is no TelephonyManager or the phone type is not NONE; a device without a
	 * phone radio returns false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Asks SetRingtoneService to use the track as a ringtone, notification or alarm sound, after
	 * checking in turn that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not live, and, for ringtones, that telephony exists; each failed check shows
	 * its own toast.
	 */
	private void setAsSound(int index, int type) {
		final String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * In this class the type comes from setAsSound, which receives the three RingtoneManager
	 * constants; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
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
	 * Builds a text/plain share intent: from an active service it uses the now-playing text plus
	 * the current item's shareable URI, otherwise the playlist's current item, and failing both a
	 * listening-to line with the app name.
	 */
	private Intent createShareIntent() {
		String artistInfo = "";
		if ((this.audioService != null) && (this.audioService.isActive())) {
			final String trackDescription = this.audioService.getNowPlayingText();
			if ((trackDescription != null) && (trackDescription.length() > 0) && !trackDescription.equals(getString(R.string.no_track))) {
				artistInfo = getString(R.string.listening_to, trackDescription);
			}
			final AudioItem audioItem = this.audioService.getCurrentItem();
			if ((audioItem != null) && (audioItem.hasShareableUri())) {
				if (artistInfo.length() > 0) {
					artistInfo += " ";
				}
				artistInfo += audioItem.getUri();
			}
		} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
			final AudioItem audioItem = this.playlist.getCurrentItem();
			artistInfo = buildShareText(audioItem);
		}
		if (artistInfo.length() == 0) {
			artistInfo = getString(R.string.listening_to, ThemeHelper.getAppName(Radio94847.this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, artistInfo);
		return intent;
	}

	/**
	 * Formats "Title (Artist, Album, Year) URI", leaving out missing parts, e.g. title "Song", no
	 * artist, album "LP", year "1999" gives "Song (LP, 1999)"; without a title the URI alone is
	 * used, and the result goes into the listening-to string.
	 */
	private String buildShareText(final AudioItem audioItem) {
		String audioString = "";
		if (audioItem != null) {
			audioString = audioItem.getTitle();
			if ((audioString != null) && (audioString.length() > 0)) {
				final String artist = audioItem.getArtist();
				final String album = audioItem.getAlbum();
				final String year = audioItem.getYear();
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					audioString += " (";
					if (haveArtist) {
						audioString += artist;
						if (haveAlbum) {
							audioString += ", " + album;
						}
						if (haveYear) {
							audioString += ", " + year;
						}
					} else if (haveAlbum) {
						audioString += album;
						if (haveYear) {
							audioString += ", " + year;
						}
					} else if (haveYear) {
						audioString += year;
					}
					audioString += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (audioString.length() > 0) {
						audioString += " ";
					}
					audioString += audioItem.getUri();
				}
			} else {
				final String uri = audioItem.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					audioString = audioItem.getUri();
				} else {
					audioString = "";
				}
			}
		}
		return getString(R.string.listening_to, audioString);
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.syncPlaylist();
					final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					// Plays the playlist's current track, or index 0 when there is no playlist.
					final int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
				break;
			case R.id.pause:
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case R.id.prev:
				// While the service holds our playlist it moves tracks; otherwise only the local
				// cursor moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the saved
				// mode.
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
				break;
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, it sets the flag so onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service holds our playlist: it sets the title if it was cleared, shows
	 * the position, restarts the ticker while playing, and sets play/pause visibility.
	 */
	private void updatePlaybackUi() {
		if ((this.audioService != null) && isPlaylistPlaying()) {
			if (this.audioService.isActive()) {
				if (this.titleView == null) {
					setTitleText(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					if (this.timeView != null) {
						// Removing first keeps a single ticker chain however often this runs.
						this.timeView.removeCallbacks(this.progressUpdater);
						this.timeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			setPlayPauseVisible(this.audioService.isPlaying());
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Aligns the given playlist with the one the audio service holds, then hands it to the service
	private void syncServicePlaylist(final Playlist playlist) {
		// When the service has no playlist, ours is handed over directly.
		if ((this.audioService != null) && (playlist != null)) {
			final Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.resetSeed();
				// Compares with the playlist field; callers in this class pass that same playlist.
				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					// A service playlist that is a different list is left untouched and ours is
					// not handed over.
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					// If the service's own index no longer points at its current item, the item is
					// looked up in our playlist by identity and then by URI; -1 means not found,
					// and the index is set only when valid.
					if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						final AudioItem currentAudioItem = this.audioService.getCurrentItem();
						if (currentAudioItem != null) {
							index = playlist.indexOf(currentAudioItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentAudioItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlaybackState(this.audioService.getState());
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.syncPlaylist();
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into a new playlist, a spinner change, or a fallback
	 * to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist or holds the current one; checked before
				// the playlist is replaced.
				boolean isAudioServicePlayingPlaylist = (Radio94847.this.audioService != null) && ((Radio94847.this.audioService.getPlaylist() == null) || Radio94847.this.audioService.getPlaylist().isSamePlaylist(Radio94847.this.playlist));
				boolean restartPlaying = isAudioServicePlayingPlaylist;

				Playlist.RepeatMode repeatMode = Radio94847.this.getRepeatMode();
				// Read before the playlist is replaced, so the old playlist's shuffle mode carries
				// over to the loaded one.
				Playlist.ShuffleMode shuffleMode = Radio94847.this.getShuffleMode();
				Playlist loadedPlaylist = Radio94847_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio94847.this.playlist = loadedPlaylist;
					Radio94847.this.playlist.setRepeatMode(repeatMode);
					Radio94847.this.playlist.setShuffleMode(shuffleMode);

					Radio94847.this.syncServicePlaylist(Radio94847.this.playlist);

					Radio94847.this.refreshList(getListView());

					// The loaded list is written back through the manager.
					Radio94847.this.savePlaylist();

					if (restartPlaying) {
						Radio94847.this.audioService.setPlaylist(Radio94847.this.playlist);
						Radio94847.this.audioService.syncPlaylist();
					}

					Radio94847.this.updatePlaybackUi();
					if ((Radio94847.this.audioService != null) && isPlaylistPlaying()
							&& (Radio94847.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (Radio94847.this.blinkTimer != null) {
							Radio94847.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built by expansion instead.
				Radio94847.this.expandPlaylist();
			} else if ("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isAudioServicePlayingPlaylist = (Radio94847.this.audioService != null) && ((Radio94847.this.audioService.getPlaylist() == null) || Radio94847.this.audioService.getPlaylist().isSamePlaylist(Radio94847.this.playlist));
				boolean restartPlaying = isAudioServicePlayingPlaylist;

				Playlist.RepeatMode repeatMode = Radio94847.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio94847.this.getShuffleMode();
				Playlist loadedPlaylist = Radio94847_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio94847.this.playlist = loadedPlaylist;
					Radio94847.this.playlist.setRepeatMode(repeatMode);
					Radio94847.this.playlist.setShuffleMode(shuffleMode);

					Radio94847.this.syncServicePlaylist(Radio94847.this.playlist);

					Radio94847.this.refreshList(getListView());

					if (restartPlaying) {
						Radio94847.this.audioService.setPlaylist(Radio94847.this.playlist);
						Radio94847.this.audioService.syncPlaylist();
					}
				}
				// The spinner goes away even when no playlist came back.
				Radio94847.this.hideRefreshProgress();
			} else if ("com.selrinex.Radio94847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selrinex.Radio94847.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name; only ERROR_EXPANDING changes the UI.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						Radio94847.this.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Turns playback broadcasts into UI changes, ignoring all of them unless the service holds our
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent
							.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; null or another value
					// makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (Radio94847.this.audioService != null) {
							setTitleText(Radio94847.this.audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						if ((Radio94847.this.blinkTimer != null) && (Radio94847.this.timeView != null)) {
							Radio94847.this.blinkTimer.stop();
							Radio94847.this.timeView.setVisibility(View.VISIBLE);
						}
						if (Radio94847.this.seekBar != null) {
							Radio94847.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						Radio94847.this.updatePlaybackUi();
						setPlayPauseVisible(true);
						if ((Radio94847.this.blinkTimer != null) && (Radio94847.this.timeView != null)) {
							Radio94847.this.blinkTimer.stop();
							Radio94847.this.timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						if (Radio94847.this.seekBar == null) {
							Radio94847.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio94847.this.seekBar != null) {
							Radio94847.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisible(false);
						if ((Radio94847.this.blinkTimer != null) && (Radio94847.this.timeView != null)) {
							Radio94847.this.blinkTimer.stop();
							Radio94847.this.timeView.setVisibility(View.VISIBLE);
						}
						// After a stop, the title is blanked unless it already shows the no-track
						// text.
						if ((Radio94847.this.statusText != null) && !Radio94847.this.statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (Radio94847.this.blinkTimer != null) {
							Radio94847.this.blinkTimer.start();
						}
						break;
					}

					// The list is redrawn after each state change so its rows reflect the new
					// state.
					final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio94847.this.seekBar == null) {
						Radio94847.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (Radio94847.this.seekBar != null) {
						// A missing position extra counts as 0.
						final int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						Radio94847.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else {
						// While stopped, new text is blanked unless the title is the no-track
						// text; e.g. after a stop with a track title still shown, the incoming
						// text becomes "".
						if ((Radio94847.this.audioService != null)
								&& (Radio94847.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((Radio94847.this.statusText != null) && !Radio94847.this.statusText.equals(getString(R.string.no_track))) {
								status = "";
							}
						}
					}
					setTitleText(status);
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (status != null) {
						setTitleText(status);
					}
				}
			}
		}
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
	 * start an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		final Intent intent = new Intent("com.selrinex.Radio94847.PlaylistManager.action.LOAD", null, this,
				Radio94847_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.selrinex.Radio94847.PlaylistManager.action.SAVE", null, this,
				Radio94847_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static current playlist, set before the
		// service starts; the intent carries only the file name.
		Radio94847_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds our playlist;
	 * otherwise play shows and pause is hidden.
	 */
	private void setPlayPauseVisible(final boolean playing) {
		boolean buttonsVisible = false;
		if (playing) {
			if (isPlaylistPlaying()) {
				buttonsVisible = true;
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (buttonsVisible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (buttonsVisible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (this.timeView == null) {
			this.timeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeView != null) {
			this.timeView.setText(text);
		}
	}

	private void setTitleText(String title) {
		// statusText is stored even if the view is missing, since it is saved in the Bundle and
		// compared by the receiver.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
}
