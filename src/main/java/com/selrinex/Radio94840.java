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
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.selrinex.MetadataTask.MetadataListener;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;
import com.selrinex.ThemeHelper.ThemeResolver;

import java.io.File;
import java.io.IOException;

public class Radio94840 extends SherlockListActivity implements View.OnClickListener {
	private static boolean initialized = true;
	private static ThemeResolver themeHelper = new ThemeResolver();
	private CacheLoadTask playlistTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private boolean freshStart;
	private boolean retainedConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady, needRefresh, playlistExpandable;

	boolean showingTrackInfo;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	int actionBarStyle = -1;

	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	private Playlist playlist;
	private int listOffset;
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private SeekBar progressSeekBar;
	private TextView titleView;
	private TextView timeView;
	private ImageView albumArtView;
	private	ImageButton playButton, pauseButton, stopButton;
	private String statusText;
	private int displayRotation = -1;
	private PlayerType playbackType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;

	private boolean audioBound = false, cacheBound = false, bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;

	private Toast toast = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) keeps
		// the id the layout's root view already has.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlPanel = stub.inflate();
			
			if (null == controlPanel) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) controlPanel.findViewById(R.id.track_title);
				if (null != titleView) {
					// If the color cannot be parsed, the layout's color stays.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// Looked up after the stub is inflated, because the buttons are defined in the inflated
		// controls layout.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		// -1 means not resolved yet. The style is read once and reused in onStart().
		if (actionBarStyle == -1) actionBarStyle = ThemeHelper.getThemeId(this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, actionBarStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// Track info that was shown or being fetched is restored, so the playlist is reloaded at once
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = showingTrackInfo || (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set only on first creation and cleared once track 0 has been started. Whichever runs
		// first with both a playlist and a bound service does the start: onServiceConnected or
		// updateList.
		freshStart = savedInstanceState == null;

		// A load or expansion already in progress is not started twice. Only the first creation
		// works out expandability here. After a restore, these flags come from the bundle.
		if (Radio94840_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94840_track_types, R.array.Radio94840_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio94840_PlaylistManager.isExpanding(this)) {
				// Make the progress indicator visible
				showProgress();
			}
		}
		else {
			playlistExpandable  = Playlist.isExpandable(this, R.array.Radio94840_track_types, R.array.Radio94840_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The age limit is passed to the playlist manager in milliseconds. 86400000 is 24
				// × 60 × 60 × 1000, one day.
				long maxAge = restoringTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that cannot be expanded is built at once from resource arrays, so the
				// list is shown without the manager.
				playlist = new PlaylistBuilder(this)
				.setFolder("Radio94840/radio_playlist_464585_378700_94840")
				.setResources(Radio94840.this, R.array.Radio94840_track_files, R.array.Radio94840_track_titles, R.array.Radio94840_track_descriptions, R.array.Radio94840_track_types)
				.setLoadMode(LoadMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
				updateList(listView);
			}
		}

		
		// Allow the volume buttons to affect the music stream volume
		// even when nothing is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarStyle);


		playbackType = PodcastPreferences.getPlayMode(this);

		// bindRequested blocks a second bindService() between this call and the connection
		// callback. onStop() resets both flags so the next start binds again.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}


			// Each receiver is created and registered here and unregistered and nulled in
			// onStop(), so registrations stay paired across start/stop cycles.
			if (audioServiceReceiver == null) {
				// Create and register a broadcast receiver for playback changes
				IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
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
			
		if (ringtoneReceiver == null) {
			IntentFilter filterSetRingtone = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filterSetRingtone.addAction("com.selrinex.SetRingtoneService.ERROR");
			filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				registerReceiver(ringtoneReceiver, filterSetRingtone);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filterPlaylistManager = new IntentFilter("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylistManager.addAction("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylistManager.addAction("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylistManager.addAction("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylistManager.addAction("com.selrinex.Radio94840.PlaylistManager.broadcast.ERROR");
			filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				registerReceiver(playlistReceiver, filterPlaylistManager);
			}
		}
		
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// Only expandable playlists depend on the manager. EXPANDED means an expansion finished
		// while stopped, so the playlist is expanded again. SAVED reloads from the file if it is
		// under a day old.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			// Attempt to get the current state of this playlist.
			PlaylistStatus status = Radio94840_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (null != listState) {
			// Restore previous scroll position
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

		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position and track are written on every pause so the next creation can restore
		// them.
		savePlayerState();
		retainedConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			// Skips saving while the manager is already saving or expanding, so an unfinished
			// playlist is not written over the file.
			if (!Radio94840_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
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

		// Restarted by onServiceConnected after the next onStart rebinds: the blink if still paused,
		// the progress chain if playing.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		if (progressSeekBar != null) {
			progressSeekBar.removeCallbacks(progressUpdater);
		}

		// Nulling these forces the next setTrackTitle() or seek update to look the views up again.
		// updateNowPlaying() also uses a null titleView as its cue to refresh the title.
		titleView = null;
		progressSeekBar = null;
		
		hideProgress();
		LifecycleHelper.onStop(this);
	}



	@Override
	protected void onDestroy() {

		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// onSaveInstanceState has already run by now, so clearing the item here does not affect
		// the restored state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;

		// Drops the drawables so they do not keep the destroyed activity's views alive.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Also kept in the field so that onResume() can reapply it once and then drop it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is up. Otherwise the restored
		// value is the default 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {

			// When the service already holds a copy of the same source, that copy is adopted. Its
			// current index and state then drive this list. Otherwise the service is given this
			// activity's playlist.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			audioBound = true;
			updateNowPlaying();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist newPlaylist = audioService.getPlaylist();
				// If the service has no playlist or an empty one, give it
				// the playlist this activity is using.
				if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
					if (Radio94840.this.playlist.matches(newPlaylist)) {
						// Switch to the service's playlist.
						Radio94840.this.playlist = newPlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(newPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				// Covers the case where the playlist was ready before the service connected.
				// updateList() covers the opposite order.
				if (freshStart) {
					if ((audioService.isStopped()) || ((audioService.isPaused()) && !isPlayingThisPlaylist())) {
						playTrack(0);
					}
					freshStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {

			audioBound = false;

		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			audioCacheService.requestItem("Radio94840_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {

			cacheBound = false;
			playlistTask = null;
		}
	};

	/**
	 * blinkVisible starts false, so the first tick hides the time and the next one shows it.
	 * Callers that stop the blink set the view VISIBLE themselves, because it may stop while
	 * hidden.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (null != timeView) {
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

	/**
	 * A position of -1 means the service has no position yet, so the time shows "0:00". The chain
	 * ends on its own as soon as playback is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			// Update the seek slider's progress
			if (null != audioService) {
				if (null != progressSeekBar) {
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					progressSeekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					progressSeekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressSeekBar.postDelayed(progressUpdater, 1000);
				}
				}
				else {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist matches this activity's
			// playlist, so another screen's playback does not change these controls.
			final boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (playingThisPlaylist) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant.
					// Enum.valueOf throws on any other name and on null.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								String trackTitle1 = audioService.getNowPlayingText();
								setTrackTitle(trackTitle1);
							}
							updateControls(true);
							if ((blinkHelper != null) && (timeView != null)) {
								blinkHelper.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							if (progressSeekBar != null) {
								progressSeekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing:
							updateNowPlaying();
							updateControls(true);
							if ((blinkHelper != null) && (timeView != null)) {
								blinkHelper.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updateControls(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Stopped:
							if (progressSeekBar == null) {
								progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressSeekBar != null) {
								progressSeekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControls(false);
							if ((blinkHelper != null) && (timeView != null)) {
								blinkHelper.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							// Stopping blanks the title, except when it already shows the no-track
							// text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Update tracks in playlist
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressSeekBar == null) {
						progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressSeekBar != null) {
						final int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						progressSeekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						final int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						trackTitle = getString(R.string.no_track);
					}
					else {
						// Non-empty text that arrives while the service is stopped is blanked,
						// matching the Stopped case above.
						if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				}
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio94840 owner;
		@Override 
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache service's per-track flags in line with this playlist and the service's
	 * current track. The result tells onPostExecute whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(), because doInBackground reads the activity's fields
		 * through it from the worker thread.
		 */
		Radio94840 owner;
		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean updateList = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean useOnlyExistingFiles = CacheSettings.isCacheEnabled();
				boolean downloadOnlySongsInQueue = CacheSettings.isAutoDownload();
				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					// The loop checks isCancelled() on each track, so the cancel in onStop() ends
					// a long pass early.
					for (int t = 0; (t < trackCount) && (!isCancelled()); ++t) {
						final AudioItem item = owner.playlist.getItem(t);
						if (item != null) {
							String trackID = item.getUri();
							boolean currentTrack = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(trackID)) {
								// Clear the cached flag unless the cached file is known to exist
								final CacheItem cacheItem = owner.audioCacheService.getItem(trackID);
								if (cacheItem.isComplete() && !(useOnlyExistingFiles && owner.isCachedFileAvailable(trackID))) {
									owner.audioCacheService.setSaved(trackID, false);
									updateList = true;
								}

								CacheState cacheState = cacheItem.getState();
								if ((downloadOnlySongsInQueue) && (cacheState == CacheState.QUEUED)) {
									if ((item.isCacheable()) && (!item.getType().isLiveStream())) {
										owner.audioCacheService.downloadItem(item.getUri(), false, false);
									}
								}
								else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
									// Only the current track of the playlist being played may stay
									// PLAYING or STREAMING. Every other track is reset to STOPPED.
									if ((!playingThisPlaylist) || (!currentTrack)) {
										owner.audioCacheService.setState(trackID, CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// This runs after the reset above, so the current track always ends
							// with the service's live state when playing or paused.
							if (playingThisPlaylist && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(trackID, CacheState.STREAMING);
										updateList = true;
									}
									else {
										owner.audioCacheService.setState(trackID, CacheState.PLAYING);
										updateList = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(trackID, CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = owner.playlist.size();
					for (int t = 0; (t < trackCount) && (!isCancelled()); ++t) {
						final AudioItem item = owner.playlist.getItem(t);
						if (item != null) {
							String trackID = item.getUri();
							if (owner.audioCacheService.hasItem(trackID)) {
								if (owner.audioCacheService.getItem(trackID).isComplete() && !(useOnlyExistingFiles && owner.isCachedFileAvailable(trackID))) {
									owner.audioCacheService.setSaved(trackID, false);
									updateList = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updateList);
		}
		@Override
		protected final void onPostExecute(final Object obj) {
			Boolean updateList = (Boolean) obj;
			// After a cancel, or when nothing changed, the list is not redrawn.
			if ((!isCancelled()) && updateList) {
				BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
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
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if ("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist unless it is using another playlist.
				final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio94840_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					updateList(getListView());
					// Save updated playlist for next time.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					updateNowPlaying();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						PlaybackState state = audioService.getState();
						if (state == PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else
			if ("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There's no saved copy of the current playlist,
				// so start the PlaylistManager service, which will expand
				// the current playlist.
				expandPlaylist();
			}
			else
			if ("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service gets the new playlist unless it is using another playlist.
				final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio94840_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					updateList(getListView());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				// Hide the refresh icon of the Action Bar.
				hideProgress();
			}
			else
			if ("com.selrinex.Radio94840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else
			if ("com.selrinex.Radio94840.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
				// the refresh spinner.
				String statusText = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING : {
							hideProgress();
							break;
						}
						default : {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service. If the service holds a different playlist that does not
	 * match newPlaylist, it is left alone. If the service holds another copy of the same playlist,
	 * its current track is carried over so that playback is not reset.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service already holds this exact playlist object, no index carry-over
				// is needed. Only the playback state is copied below.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
						// Find the service's current item in the new playlist,
						// first by its data, then by its URI.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An item that cannot be found leaves currentTrack at -1. The new playlist
					// then keeps its own current index instead of taking an invalid one.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's playback state is copied whenever the service had a playlist, even
				// when no index was carried over.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	private boolean isCachedFileAvailable(String trackID) {
		return (audioCacheService != null) && (trackID != null) && (trackID.length() > 0) && new File(audioCacheService.getFilePath(trackID)).exists();
	}

	/**
	 * The playlist is built empty and registered with the manager before the service starts, so
	 * the service fills this object. The resource ids tell it where the tracks come from. The
	 * result arrives as the PLAYLIST_EXPANDED broadcast, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.selrinex.Radio94840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94840_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Radio94840/radio_playlist_464585_378700_94840")
				.setLoadMode(LoadMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
		if (newPlaylist != null) {
			Radio94840_PlaylistManager.setCurrentPlaylist(newPlaylist);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94840_track_files);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94840_track_titles);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94840_track_descriptions);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94840_track_types);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94840_playlist.json");
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(serviceIntent);
			showProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * The adapter is created once and afterwards only receives the new playlist. The scroll
	 * position saved by savePlayerState() is then reapplied.
	 */
	private void updateList(ListView listView) {
		if (listView != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94840);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Start playing the playlist
			if (freshStart && (playlist != null) && (audioService != null)) {
				boolean matchesList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 on first creation only if the service is idle, or is paused on a
				// different playlist, so playback of this playlist is not interrupted.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !matchesList)) {
					playTrack(0);
				}
				freshStart = false;
			}
		}
	}
	
	/**
	 * The list adapter must already be set: the track is read from it by the same index as the
	 * playlist. The index is passed to the service in the intent, and binding is started if it is
	 * not already bound.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem track = (AudioItem) getListAdapter().getItem(trackNumber);

		if (track != null) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.selrinex.extra.TRACK_INDEX", trackNumber);
				startService(startIntent);

				titleView = null;
				if (!audioBound) {
					bindRequested = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Update the controls if the service is already
					// running.
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset turns a row position into a playlist index. Negative results are ignored.
		int playlistTrack = listOffset + position;
		if (playlistTrack >= 0) {
			playTrack(playlistTrack);
		}
		super.onListItemClick(l, v, position, id);
	}

	private void setRepeatMode(RepeatMode mode, String statusString) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.setRepeatMode(mode);
		}

		// Repeat and shuffle modes go to a named preferences file. This is separate from
		// getPreferences(), which holds the list position.
		SharedPreferences settings = this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((statusString != null) && (statusString.length() > 0)) {
			showToast(statusString);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String statusString) {
		if (null != playlist) {
			playlist.setShuffleMode(mode);
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (null != audioServicePlaylist) {
			audioServicePlaylist.setShuffleMode(mode);
		}

		SharedPreferences settings = this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((statusString != null) && (statusString.length() > 0)) {
			showToast(statusString);
		}
	}

	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL. Every built, loaded
	 * or expanded playlist starts in this shuffle mode.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
			return mode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Stores the first visible row and its top offset in pixels (0 with no rows), which
	 * updateList() uses to restore the list. The current track index is -1 when none is set.
	 */
	private void savePlayerState() {
		final int pos = getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		final int top = view == null ? 0 : view.getTop();
		
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (null != settings) {
				SharedPreferences.Editor editor = settings.edit();
				if (null != editor) {
					editor.putInt("listIndex", pos);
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

		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed is applied here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
			}
		}
		else {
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
		
		boolean selected = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
			selected = true;
			break;
		case R.id.refresh:
			savePlayerState();
			expandPlaylist();
			selected = true;
			break;
		case R.id.share: {
		    Intent intent = createShareIntent();
				startActivity(intent);
			selected = true;
			break;
		}
		case R.id.shuffle_mode_on :
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off :
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off :
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				selected = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				selected = true;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				selected = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			selected = true;
			break;
		}


		// Handle action buttons
		if ((!selected) && ThemeHelper.handleOptionsItem(this, item)) {
			selected = true;
		}

		return selected ? true : super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingThisPlaylist() {
		
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/* Creates the menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each context item uses the row position as its item id and the action as its group id.
		// onContextItemSelected adds listOffset back to find the track.
		final int playlistTrack = info.position + listOffset;
		if ((playlist != null) && (playlist.isValidIndex(playlistTrack))) {
			AudioItem clickedItem = playlist.getItem(playlistTrack);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.getTitle());

				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if ((ringtoneEnabled) && (isPhoneDevice())) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		int itemId = item.getItemId();
		// An item id of -1 carries no row, so it goes to the default handling.
		if (itemId != -1) {
			final int playlistTrack = listOffset + itemId;
			AudioItem selectedItem;
			switch (item.getGroupId()) {
				case 1 : // Set ringtone.
					if (ringtoneEnabled) {
						setRingtone(playlistTrack, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2 : // Set notification.
					if (notificationEnabled) {
						setRingtone(playlistTrack, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3 : // Set alarm sound.
					if (alarmEnabled) {
						setRingtone(playlistTrack, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4 : // Share.
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							selectedItem = playlist.getItem(playlistTrack);
							if (selectedItem != null) {
								String chooserTitle = formatShareText(selectedItem);
								if (chooserTitle.length() == 0) {
									chooserTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6 : // Track information.
					if (playlist != null) {
						selectedItem = playlist.getItem(playlistTrack);
						if (selectedItem != null) {
							selectedItem.getType().isLiveStream();
							trackInfoItem = selectedItem;
							// trackInfoItem must be set before showDialog(). onPrepareDialog reads
							// it to start the fetch.
							showDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
					break;
				case 11 : // Cache.
					if (playlist != null) {
						selectedItem = playlist.getItem(playlistTrack);
						if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.getType().isLiveStream())) {
							if (null != audioCacheService) {
								audioCacheService.downloadItem(selectedItem.getUri(), false, true);
							}
							else {
								Intent actionIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								actionIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								startService(actionIntent);
							}
						}
					}
					// Cache actions return here directly instead of falling through to the shared
					// return true below.
					return true;
				case 12 : // Cache in background.
					if (playlist != null) {
						selectedItem = playlist.getItem(playlistTrack);
						if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.getType().isLiveStream())) {
							if (null != audioCacheService) {
								audioCacheService.downloadItem(selectedItem.getUri(), false, false);
							}
							else {
								Intent actionIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								actionIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
								startService(actionIntent);
							}
						}
					}
					return true;
				case 13 :
					if (playlist != null) {
						if (audioCacheService != null) {
							selectedItem = playlist.getItem(playlistTrack);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.getUri());
							}
						}
					}
					return true;
				case 14 : // Play.
					playTrack(playlistTrack);
					break;
				case 15 :
					playTrack(playlistTrack);
					break;
				case 16 : // Pause.
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(playlistTrack))) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				case 17 : // Stop.
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(playlistTrack))) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				// Resets the stored position of the row's track to 0. If the track is playing, it
				// also stops playback. The list is redrawn only if something was reset.
				case 18 :
					if ((audioService != null) && (playlist != null)) {
						boolean stopped = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(playlistTrack))) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setBytes(playlist.getUri(playlistTrack), 0);
							}
							stopped = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setBytes(playlist.getUri(playlistTrack), 0);
							stopped = true;
						}
						if (stopped) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19 : // Delete.
					if (playlist != null) {
						selectedItem = playlist.getItem(playlistTrack);
						if (selectedItem != null) {
							if (null != audioCacheService) {
								audioCacheService.deleteItem(selectedItem.getUri());
							}
							else {
								Intent actionIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
								startService(actionIntent);
							}
						}
					}
					break;
				default : {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT: {
				dialog = DialogFactory.create(this);
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);				
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {												
					@Override
					public final void onClick(final DialogInterface dlg, final int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case DIALOG_LOADING_TRACK_INFO: {
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling the dialog clears the pending item only while a task exists.
						// Otherwise a restored item would restart the fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				dialog = trackInfoDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textControl = null;
				
				textControl = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textControl != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textControl.setText(trackInfoTitle);
					}
					else {
						textControl.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textControl = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textControl != null) {
						textControl.setText(trackInfoArtist);
						textControl.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textControl = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textControl != null) {
						textControl.setText(trackInfoAlbum);
						textControl.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textControl = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textControl != null) {
						textControl.setText(trackInfoYear);
						textControl.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textControl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textControl != null) {
						textControl.setText(trackInfoShoutcast);
						textControl.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textControl = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textControl != null) {
						textControl.setText(trackInfoDescription);
						textControl.setVisibility(View.VISIBLE);
						final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog is laid out. An
							// earlier scroll would be clamped to an empty view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(
										0,
										trackInfoScrollY);
									}
							});
						}

					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_LOADING_TRACK_INFO) {
			// A restored trackInfoItem brings the fetch back after a configuration change. The
			// loading dialog is shown again, this method runs again, and a new task starts for the
			// same item.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataTask metadataTask = new MetadataTask(new MetadataListener() {
						@Override
						public final void onMetadata(ShoutcastInfo streamInfo) {
							removeDialog(DIALOG_LOADING_TRACK_INFO);
							trackInfoItem = null;
							// Compared by reference with the shared empty instance. Either case
							// still ends by showing the info dialog.
							if ((streamInfo != null) && (streamInfo != ShoutcastInfo.empty())) {
								final String newline = System.getProperty("line.separator");
								if (streamInfo.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
								}
								else {
									trackInfoTitle = item.getTitle();
								}
								// A status of 0 is shown as offline, and any other value as
								// online. One line is added for each listener count and for the
								// bitrate.
								trackInfoShoutcast = getString(
									streamInfo.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
									newline +
									getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newline +
									getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) +
									newline +
									getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) +
									newline +
									getString(R.string.metadata_bitrate, streamInfo.getBitrate());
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
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
					this.trackInfoTask = metadataTask;
					metadataTask.execute(item.getUri());
				}
				else {
					trackInfoItem = item;
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								removeDialog(DIALOG_LOADING_TRACK_INFO);
								trackInfoItem = null;
								trackInfoTitle = item.getTitle();
								if (info != null){
									trackInfoArtist = info.getArtist();
									trackInfoAlbum = info.getAlbum();
									trackInfoYear = info.getYear();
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
								trackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
						this.trackInfoTask = assetTask;
						try {
							String subPath = item.getUri();
							String folderPath = (playlist != null) ? playlist.getFolder() : "Radio94840/radio_playlist_464585_378700_94840";
							// The asset path gets the playlist folder as a prefix when one is set.
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
							if ((folderPath != null) && (!"".equals(folderPath))) {
								subPath = folderPath + "/" + subPath;
							}
							assetTask.execute(getAssets().openFd(subPath));
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// This runs inside onPrepareDialog, called from showDialog(). Removing
							// the loading dialog and showing the info dialog is posted so it
							// happens after that call has finished.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_LOADING_TRACK_INFO);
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
									}});
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								removeDialog(DIALOG_LOADING_TRACK_INFO);
								trackInfoItem = null;
								trackInfoTitle = item.getTitle();
								if (info != null){
									trackInfoArtist = info.getArtist();
									trackInfoAlbum = info.getAlbum();
									trackInfoYear = info.getYear();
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
								trackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
						this.trackInfoTask = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_LOADING_TRACK_INFO);
							Toast.makeText(Radio94840.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as a phone.
		return (manager != null) ? (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
	}

	private void setRingtone(int trackNumber, int ringtoneType) {
		// All three sound types need external storage to be mounted. Live streams are refused.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				selectedItem = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(Radio94840.this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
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

	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
				// Only the three RingtoneManager types used by the context menu are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	
	/**
	 * Prefers the service's now-playing text plus a shareable URI. Next comes the playlist's
	 * current item, and last the "listening to" text with the app title.
	 */
	private Intent createShareIntent() {
		String chooserTitle = "";
		if ((audioService != null) && audioService.isActive()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
				chooserTitle = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if ((null != currentItem) && currentItem.hasShareableUri()) {
				if (chooserTitle.length() > 0) {
					chooserTitle += " ";
				}
				chooserTitle += currentItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem currentItem = playlist.getCurrentItem();
			chooserTitle = formatShareText(currentItem);
		}
		
		if (chooserTitle.length() == 0) {
			chooserTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
		return intent;
	}
	
	/**
	 * For example, title "Song" with album "A" and year "1965" gives "Song (A, 1965)", followed by
	 * the URI when shareable. The result is always wrapped in the listening_to string.
	 */
	private String formatShareText(AudioItem currentItem) {
		String chooserTitle = "";
		if (null != currentItem) {
			String title = currentItem.getTitle(),
			album, artist, year;
			boolean hasAlbum = false, hasArtist = false, hasYear = false;
				if ((title != null) && (title.length() > 0)) {
					album = currentItem.getAlbum();
					artist = currentItem.getArtist();
					year = currentItem.getYear();
					hasAlbum = ((album != null) && (album.length() > 0));
					hasArtist = ((artist != null) && (artist.length() > 0));
					hasYear = ((year != null) && (year.length() > 0));

					chooserTitle = title;
					if (hasAlbum || hasArtist || hasYear) {
						chooserTitle += " (";
						if (hasAlbum) {	
							chooserTitle += album;
							if (hasArtist) {	
								chooserTitle += ", " + artist;
							}
							if (hasYear) {	
								chooserTitle += ", " + year;
							}
						}
						else if (hasArtist) {
							chooserTitle += artist;
							if (hasYear) {	
								chooserTitle += ", " + year;
							}
						}
						else if (hasYear) {	
							chooserTitle += year;
						}
						chooserTitle += ")";
					}
					if (currentItem.hasShareableUri()) {
						if (chooserTitle.length() > 0) {
							chooserTitle += " ";
						}
						chooserTitle += currentItem.getUri();
					}
				}
				else {
					// With no title, the URI alone is shared.
					String trackID = currentItem.getUri();
					if ((trackID != null) && (trackID.length() > 0)) {
						chooserTitle = currentItem.getUri();
					}
				}
		}
		return getString(R.string.listening_to, chooserTitle);
	}

	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The playlist's current index is sent, which may be -1 when no track is
					// current. The index is 0 when there is no playlist.
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// If the service is playing another list, only this list's cursor moves, and the
				// rows are redrawn.
				if (isPlayingThisPlaylist() && (audioService != null)) {
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist() && (audioService != null)) {
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	 * With no menu item yet, the request is remembered in startProgressWhenReady.
	 * onCreateOptionsMenu() shows it later, and the flag survives a restore through the bundle.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a pending request, so a menu created later does not show a spinner for finished
	 * work.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The title is only rewritten while titleView is null. playTrack() and onStop() null it so the
	 * next call refreshes the title. Does nothing until the service is bound and playing this
	 * playlist.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					String newTitle = audioService.getNowPlayingText();
					setTrackTitle(newTitle);
				}

				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setTimeText("0:00");
				}

				// Starts the once-a-second progress chain. progressUpdater keeps rescheduling
				// itself only while the service reports playing.
				if (audioService.isPlaying() && (timeView != null)) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			
			updateControls(audioService.isPlaying());
			
		}
	}
	
	/**
	 * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a full
	 * expansion in the receiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.selrinex.Radio94840.PlaylistManager.action.LOAD", null, this, Radio94840_PlaylistManager.class);
		serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94840_playlist.json");
		serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(serviceIntent);
	}

	/**
	 * The playlist is handed over through the manager's static slot before the service starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {

		Intent serviceIntent = new Intent("com.selrinex.Radio94840.PlaylistManager.action.SAVE", null, this, Radio94840_PlaylistManager.class);
		serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94840_playlist.json");
		Radio94840_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The pause button shows only while this playlist is the one playing. Otherwise play is shown.
	 */
	private void updateControls(boolean playing) {
		if (playing && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (null != playButton) {
					playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (null != pauseButton) {
					pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (null != playButton) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (null != pauseButton) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated messages replace the text instead of queueing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * The time view is looked up lazily and again after onStop() has cleared cached views.
	 */
	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so it is saved in the bundle and set
	 * again on restore.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

}
