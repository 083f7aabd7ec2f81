/*
 * Shows a radio playlist as a list, binds to an audio playback service and an audio cache service,
 * and controls playback by starting service intents. The playlist is either built directly from
 * array resources or, when expandable, loaded or expanded in the background by the playlist
 * manager service, whose results come back as broadcasts to PlaylistManagerReceiver. The
 * activity's playlist field is reconciled with the bound service's playlist on connect and on each
 * load: it either adopts the service's matching object or commits its own. The audio binding and
 * three receivers are set up in onStart and released in onStop, and service broadcasts drive the
 * title, elapsed time, seekbar, play/pause buttons and blinking time text. Track info uses two
 * managed dialogs: preparing the spinner starts a lookup, and its listener fills the trackInfo
 * fields and shows the info dialog, with those fields saved across recreation.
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

public class Radio97397 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids for showDialog. DIALOG_PROGRESS is shown first; when its lookup reports, it is
	 * removed and DIALOG_TRACK_INFO is shown in its place.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids. onCreateContextMenu stores the action in the group id and the row
	 * position in the item id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET_POSITION = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Passed as the maximum playlist age to loadPlaylist on a fresh start and when onRestart finds
	 * a saved playlist, and sent to the manager as MAX_AGE_MILLISECS.
	 */
	private static final long PLAYLIST_EXPAND_FREQUENCY_MILLISECS = 86400000L;    // one day

	private static boolean sStartupFlag = true;
	private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog, in pixels; onPrepareDialog posts a scroll to it
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. The lookup listeners in onPrepareDialog set these fields,
	 * the DIALOG_TRACK_INFO prepare step reads them, and onSaveInstanceState and onCreate carry
	 * them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared when
	 * the lookup reports, fails or is cancelled, so a non-null value in saved state means a lookup
	 * was running.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It enables the
	 * refresh action, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a creation without saved state. Whichever of onServiceConnected and
	 * refreshList first has both a playlist and a service auto-starts track 0, then clears this
	 * flag.
	 */
	private boolean firstLoad;
	private boolean retainedConfig;
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu then
	 * shows the spinner once it finds the item.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to turn them into playlist indices, both for clicks and for
	 * context menu actions.
	 */
	private int listOffset;
	private Playlist playlist;
	private CacheLoadTask cacheMonitor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	/**
	 * Service instance taken from the binder in onServiceConnected. It is null before the first
	 * connection and after onDestroy, so callers null-check it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means the theme is not resolved yet; onCreate looks it up once.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * bindPending stops onStart from calling bindService again while a bind is in flight; onStop
	 * resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Visibility the blink runnable applies on its next tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Used by onPrepareDialog to defer dialog swaps until after the current prepare call returns.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * On connect, reconciles the two playlists. If the service already holds a non-empty playlist
	 * that matches the activity's, the activity adopts the service's object so both share one
	 * instance. Otherwise the activity's playlist is committed to the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			seekBarEnabled();
			updatePlaybackUi();

			// A paused service on this playlist keeps the time text steady instead of blinking.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}

			if (playlist != null && audioService != null) {

				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					// the service already has a playlist committed to it
					if (playlist.matches(playerPlaylist)) {
						// Sharing the service's object lets index and state changes made by the
						// service show up in the adapter.
						playlist = playerPlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else {
					// The service has no playlist, or an empty one, so the activity's playlist is
					// committed to it.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(isAutoPlayEnabled());
				}

				isAutoPlayEnabled();

				// firstLoad is true only for a fresh start, so track 0 starts once, when the service
				// is stopped or paused on another playlist, and is not restarted after a rotation or
				// rebind.
				if (firstLoad) {
					// isSamePlaylist is true when the service is on this playlist. For example, a
					// service paused on this same playlist starts nothing, so the user's paused
					// track survives. A service paused on another playlist, or a stopped service,
					// plays track 0.
					boolean indicesMismatch = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !indicesMismatch)) {
						playTrack(0);
					}
					firstLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			cacheService.requestItem("Radio97397_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache monitor is tied to the connection and is dropped with it.
			cacheMonitor = null;
			isAutoPlayEnabled();
		}

	};

	/**
	 * Each tick of the BlinkTimer applies blinkVisible to the elapsed-time view and then flips it,
	 * so the text alternates between shown and hidden. startBlinking and stopBlinking start and
	 * stop the ticks.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Copies the service position into the seekbar and time text, then reposts itself one second
	 * later, but only while the service reports playing. This way the chain ends by itself after a
	 * pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				}
				else {

					// Without a seekbar only the time text is updated, and the repost goes through
					// the time view instead.
					seekBarEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}

				}

			}

		}

	};


	/**
	 * Constant feature switches. isAutoPlayEnabled's false is the value onServiceConnected passes
	 * on to the service's auto-play setting.
	 */
	private static boolean albumArtEnabled() {
		return false;
	}

	private static boolean seekBarEnabled() {
		return true;
	}

	private static boolean nowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode, defaulting to OFF when the key is absent.
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatModeValue() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Aligns a newly loaded playlist with what the service is playing, then commits it to the
	 * service. It compares against the activity's playlist field, which the callers here have
	 * already set to the new playlist. When the service's playlist is not equal to it but is the
	 * same playlist, the current index is carried over. The index comes from the service playlist,
	 * or, when that index is -1 or does not match the service's current item, from a search of the
	 * new list for that item.
	 */
	private static void applyCommittedPlaylist(Radio97397 mainActivity, Playlist playlist) {

		// With no service or no playlist there is nothing to align, and nothing is committed.
		if (mainActivity.audioService == null || playlist == null) return;

		Playlist committedPlaylist = mainActivity.audioService.getPlaylist();
		if (committedPlaylist != null) {

			Playlist.resetSeed();

			if (!committedPlaylist.isEqualTo(mainActivity.playlist)) {

				if (!committedPlaylist.isSamePlaylist(playlist)) {
					// The service is on a different playlist, so the new one is not committed and
					// the service keeps playing its own.
					return;
				}

				int index = committedPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(committedPlaylist.getItem(index), mainActivity.audioService.getCurrentItem())) {
					AudioItem itemFromCurrentPlayerIndex = mainActivity.audioService.getCurrentItem();
					if (itemFromCurrentPlayerIndex != null) {
						// The item is looked up by identity first; the URI lookup below is the
						// fallback.
						index = playlist.indexOf(itemFromCurrentPlayerIndex);
						if (index == -1) {
							// fall back to looking the item up by its URL
							index = playlist.indexOfUri(itemFromCurrentPlayerIndex.getUri());
						}
					}
					else {
						// A service with no current item leaves no index to carry over.
						index = -1;
					}
				}

				// An index of -1 or one out of range leaves the new playlist's own index
				// unchanged.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}

			// This also runs when the two playlists are equal, so the list always shows the
			// service's playback state.
			playlist.setPlaybackState(mainActivity.audioService.getState());

		}

		// Reached when the service had no playlist, or after the index and state have been
		// aligned.
		mainActivity.audioService.setPlaylist(playlist);
		mainActivity.audioService.syncPlaylist();

	}

	/**
	 * Makes the time view visible at once so the blink cycle starts from a visible state; it needs
	 * both the timer and the view.
	 */
	private void startBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seekbar is looked up again here because onStop clears the field.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void stopBlinking() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
	}


	/**
	 * Inflates the radio controls into the layout stub, wires the play, pause and stop buttons,
	 * themes the action bar and restores the track-info and status fields from the bundle. It then
	 * gets a playlist. If the manager is idle, an expandable playlist is requested from storage
	 * through loadPlaylist, and a plain one is built from the resource arrays and shown at once.
	 * If the manager is already busy, only the refresh flag and spinner are set, and the manager's
	 * result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub mediaControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (mediaControlsStub != null) {
			mediaControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated root keep its own id, so later lookups by the layout's ids
			// still find it.
			mediaControlsStub.setInflatedId(View.NO_ID);
			View view = mediaControlsStub.inflate();
			if (view == null) {
				mediaControlsStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ex) {
						// keep the default color
					}
				}
			}
		}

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

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		// A non-null saved item means a track info lookup was in progress when the previous
		// instance went away.
		boolean gotTrackInfoItem = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gotTrackInfoItem = (trackInfoItem != null);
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstLoad = (savedInstanceState == null);

		// No new request is sent while the manager is loading or expanding; the running request
		// will broadcast its result to PlaylistManagerReceiver.
		if (!Radio97397_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97397_track_types, R.array.Radio97397_track_files);
			if (playlistExpandable) {

				// Expandable playlists get the refresh action in the options menu.
				needRefreshAction = true;

				// only accept a stored playlist of any age while track info is being shown
				boolean loadFromOnline = !showingTrackInfo && !gotTrackInfoItem;
				// Example: on a fresh start with no track info, maxAge is 86400000. If the info
				// dialog was showing, or a lookup was saved, maxAge is 0.
				long maxAge = loadFromOnline ? PLAYLIST_EXPAND_FREQUENCY_MILLISECS : 0;

				loadPlaylist(maxAge);
			}
			else {
				// On a new instance, both playlist and audioService are still null here, so
				// getShuffleMode yields SEQUENTIAL. Repeat starts as OFF and is replaced only when
				// a managed playlist loads.
				playlist = new Playlist.PlaylistBuilder(this)
						.setFolder("Radio97397/radio_playlist_464585_378700_97397")
						.setResources(this, R.array.Radio97397_track_files, R.array.Radio97397_track_titles,
								R.array.Radio97397_track_descriptions, R.array.Radio97397_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName())
						.build();

				refreshList(listView);
			}
		}
		else {
			// After recreation the restored flags are kept; only a fresh start recomputes
			// expandability.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97397_track_types, R.array.Radio97397_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only for an expansion; a plain load in progress shows none.
			if (Radio97397_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Makes the volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}


	/**
	 * Binds the audio service unless it is already bound or binding, registers each receiver not
	 * already held, and refreshes the controls. onStop undoes the binding and every registration,
	 * so the next onStart registers them again.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(this);    //player type may have changed

		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Only broadcasts about playback state, now-playing text, position, track changes and
		// errors reach AudioServiceReceiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// PlaylistManagerReceiver gets the manager's load, save and expand results and its errors.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is already bound, for example after a playTrack bind, this brings the
		// controls up to date at once; otherwise onServiceConnected does it.
		updatePlaybackUi();

	}


	/**
	 * For expandable playlists, asks the manager for its status. An EXPANDED status starts a new
	 * expansion, a SAVED status starts a load limited to one day's age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97397_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_EXPAND_FREQUENCY_MILLISECS);
			}
		}

	}


	@Override
	protected void onResume() {

		super.onResume();
		// Restores the list scroll captured in onRestoreInstanceState once, then drops it so later
		// resumes do not jump back.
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


	/**
	 * Saves the list position and playback state whenever the activity leaves the foreground, and
	 * clears the flag that onRetainNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {

		LifecycleHelper.onPause(this);
		super.onPause();

		savePlaybackState();

		retainedConfig = false;

	}


	@Override
	protected void onUserLeaveHint() {

		AudioService player = audioService;

	}


	/**
	 * Saves an expandable playlist, cancels the cache sync, and releases the audio binding and all
	 * three receivers. It also drops cached views and stops the progress updater. onStart and
	 * updatePlaybackUi rebuild what is needed on the next start.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// The save is skipped while the manager is saving or expanding, so two requests do not
		// overlap.
		if (playlistExpandable && !Radio97397_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// updatePlaybackUi rewrites the title only when trackTitleView is null, so clearing it
		// makes the next start show the service's now-playing text. The seekbar is looked up again
		// on demand.
		trackTitleView = null;
		seekBar = null;

		// updatePlaybackUi starts the updater again after the next onStart.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Removes the spinner while the menu item may still be attached; progressPending is
		// cleared as well.
		hideProgress();

		LifecycleHelper.onStop(this);

	}


	/**
	 * Cancels a pending info lookup, stops blinking, drops the service reference and clears the
	 * album art drawables.
	 */
	@Override
	protected void onDestroy() {

		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService player = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		stopBlinking();

		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}

	}


	/**
	 * Marks that the activity is being rebuilt for a configuration change; the next onPause resets
	 * the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		retainedConfig = true;

		return super.onRetainNonConfigurationInstance();

	}


	/**
	 * Saves the list position and every track-info field so onCreate can rebuild the status and
	 * dialogs. The scroll offset is taken from the live scroll view only while the info dialog is
	 * showing; otherwise no offset is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Also kept in the field so onResume can apply it if the activity stays alive.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// Picked up once by onResume.
		listState = savedInstanceState.getParcelable("listState");

	}


	/**
	 * Builds a playlist with only folder, modes and owner set, and places it in the manager's
	 * static current-playlist slot. It then starts the EXPAND action with the resource ids and
	 * JSON file name, asking the manager to save afterwards. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner shown here is hidden on either.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.selrinex.Radio97397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97397_PlaylistManager.class);
		Playlist expandTo = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97397/radio_playlist_464585_378700_97397")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();

		if (expandTo != null) {
			Radio97397_PlaylistManager.setCurrentPlaylist(expandTo);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97397_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97397_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97397_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97397_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97397_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else {
			// If the builder yields no playlist, the user is told, and the list keeps showing the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());        //even though a playlist has not yet been expanded, refresh with the current list
		}

	}


	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the scroll saved by savePlaybackState. On a fresh start with a service, it also
	 * auto-starts track 0 using the same rule as onServiceConnected.
	 */
	private void refreshList(final ListView list) {

		if (list != null) {

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97397));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// With nothing saved, both values default to 0, which means the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (firstLoad && playlist != null && audioService != null) {

				boolean indicesMismatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !indicesMismatch)) {
					playTrack(0);
				}

				firstLoad = false;

			}

		}

	}


	/**
	 * Sets the current index, commits the playlist to the service with auto-play off, and starts
	 * the service's play action for that index. The item is looked up through the adapter, so the
	 * index is used as an adapter position. Without a service nothing is sent.
	 */
	private void playTrack(int index) {

		if (playlist != null) playlist.setCurrentIndex(index);

		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(i);

			// Forces updatePlaybackUi to rewrite the title from the service's now-playing text.
			trackTitleView = null;

			// When the service is not bound, the play intent is reused to bind, and the controls
			// update in onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(i, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}

		}

	}


	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {

		// Example: with listOffset 0, tapping row 3 plays playlist index 3.
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(list, view, position, id);

	}


	/**
	 * Applies the mode to the service and to the playlist. It stores the mode under REPEAT_MODE,
	 * which getRepeatModeValue and the repeat indicator read back. It shows the message if there
	 * is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			toast(message);
		}

	}


	/**
	 * Unlike repeat, shuffle is set on the service's playlist object rather than through a service
	 * call. When the service has adopted the activity's playlist, both calls hit the same object.
	 * The stored PLAYLIST_MODE is not read by getShuffleMode, which asks the live playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.setShuffleMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			toast(message);
		}

	}


	/**
	 * Takes the mode from the activity's playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;

	}


	/**
	 * Stores the first visible row and that row's top offset so refreshList can restore the exact
	 * scroll. For example, row 5 scrolled 20 pixels up saves listIndex 5 and listTop -20. The
	 * playlist's player state and current index are saved too.
	 */
	private void savePlaybackState() {

		int listIndex = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();

			}

		}

	}


	/**
	 * Inflates the radio menu and then the default menu. The share item is wired to a
	 * ShareActionProvider only when shareMenuEnabled, and is removed otherwise. The refresh item
	 * is kept and remembered only when needRefreshAction is set. A spinner that showProgress
	 * deferred is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}

		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {

			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgress();
			}

		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);

	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}


	/**
	 * Items handled here stop further dispatch. Anything not handled is offered to ThemeHelper and
	 * then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position first, because the expansion result replaces the list
				// contents.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}

			case R.id.share: {
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat changes are ignored when there is no playlist.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService service = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default:
				break;

		}

		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);

	}


	/**
	 * True when the service's playlist is the same playlist as the activity's. UI updates from the
	 * service are gated on this check, so broadcasts about another playlist change nothing here.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * Each added item carries the row position as its item id and the action as its group, which
	 * onContextItemSelected turns back into a playlist index. Nothing is added for an invalid
	 * index. The ringtone entry also requires a device with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = mi.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_TRACK_INFO, mi.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(CONTEXT_RINGTONE, mi.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(CONTEXT_NOTIFICATION_SOUND, mi.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(CONTEXT_ALARM_SOUND, mi.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_SHARE, mi.position, 0, R.string.audio_context_menu_share);
			}

		}

	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {

		boolean handled;

		// This is the row position stored by onCreateContextMenu; an id of -1 is handed to the
		// superclass.
		int listIndex = menuItem.getItemId();
		if (listIndex != -1) {

			int index = listOffset + listIndex;

			switch (menuItem.getGroupId()) {

				case CONTEXT_RINGTONE: {
					if (ringtoneEnabled) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}

				case CONTEXT_NOTIFICATION_SOUND: {
					if (notificationSoundEnabled) {
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}

				case CONTEXT_ALARM_SOUND: {
					if (alarmSoundEnabled) {
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}

				// The share text comes from describeItem, with a fallback that names the app.
				case CONTEXT_SHARE: {

					if (shareEnabled) {

						Intent intent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String text = describeItem(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}

					}

					break;

				}

				case CONTEXT_TRACK_INFO: {

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.getType().isLiveStream();
							trackInfoItem = item;
							// Showing the spinner triggers onPrepareDialog, which starts the
							// lookup for trackInfoItem.
							showDialog(DIALOG_PROGRESS);
						}
					}

					break;

				}

				case CONTEXT_DOWNLOAD_AND_PLAY: {

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {

							// A bound cache service takes the download directly; otherwise the
							// request is sent as an intent that starts the cache service.
							if (cacheService != null) {
								cacheService.downloadItem(item.getUri(), false, true);
								break;
							}

							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(intent);

						}
					}

					break;

				}

				case CONTEXT_DOWNLOAD: {

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {

							if (cacheService != null) {
								cacheService.downloadItem(item.getUri(), false, false);
								break;
							}

							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(intent);

						}
					}

					break;

				}

				case CONTEXT_DOWNLOAD_CANCEL: {

					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.getUri());
						}
					}

					break;

				}

				case CONTEXT_PLAY: {
					playTrack(index);
					break;
				}

				case CONTEXT_PLAY_FROM_BEGINNING: {
					playTrack(index);
					break;
				}

				case CONTEXT_PAUSE: {

					// Pause and stop apply only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;

				}

				case CONTEXT_STOP: {

					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;

				}

				// Resetting the current track also rewinds the service. Any other track only has
				// its cached byte count set to 0, and only when the cache service is bound. The
				// rows are redrawn when something changed.
				case CONTEXT_RESET_POSITION: {

					if (audioService != null && playlist != null) {

						boolean changed;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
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
						}
						else {
							changed = false;
						}

						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}

					}

					break;

				}

				// Uses the bound cache service when there is one; otherwise sends a DELETE intent
				// to start it.
				case CONTEXT_DELETE: {

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {

							if (cacheService != null) {
								cacheService.deleteItem(item.getUri());
								break;
							}

							Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							startService(intent);

						}
					}

					break;

				}

				default:
					// Unknown groups return the superclass result directly, without setting
					// handled.
					return super.onContextItemSelected(menuItem);

			}

			handled = true;

		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;

	}


	/**
	 * Creates each managed dialog on demand. The info view is kept in trackInfoView so that
	 * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view. Because
	 * removeDialog is called after each lookup, a new spinner dialog is built for every lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog;

		switch (id) {

			case DIALOG_ABOUT: {
				dialog = DialogFactory.create(this);
				break;
			}

			case DIALOG_TRACK_INFO: {

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialogInterface, int which) {
									// Closing the info dialog with OK or back clears the flag, so
									// it is not restored after recreation.
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialogInterface) {
									showingTrackInfo = false;
								}
							}
						)
						.create();

				break;

			}

			case DIALOG_PROGRESS: {

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							// Only a running lookup is cancelled here, and the dialog removed so
							// the next showDialog builds a fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					}
				);

				break;

			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}

		}

		return dialog;

	}


	/**
	 * For DIALOG_TRACK_INFO, fills the view from the trackInfo fields and hides the heading, rule
	 * and text of each empty section. For DIALOG_PROGRESS, starts the lookup that will replace the
	 * spinner: stream metadata for live streams, embedded tags from an asset file for assets, and
	 * a remote lookup otherwise. Each listener removes the spinner, fills the fields and shows the
	 * info dialog. This runs on every showDialog, so each display of the spinner starts a new
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO: {

				// Leaves the view untouched when the dialog is not meant to be showing or has no
				// view.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows a placeholder instead of a blank line.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections follow one pattern:
				// text present makes heading, rule and text visible, and otherwise all three are
				// hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the previous scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits for the new text to be laid out; scrollTo before that
							// would be clamped to the old content height.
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

				break;

			}

			case DIALOG_PROGRESS: {

				// Kept in a final local so the listeners still have the item after trackInfoItem
				// is cleared.
				final AudioItem item = trackInfoItem;
				if (item != null) {

					if (item.getType().isLiveStream()) {

						trackInfoItem = item;
						MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
							@Override
							public final void onMetadata(ShoutcastInfo info) {
								removeDialog(DIALOG_PROGRESS);
								trackInfoItem = null;
								// A null result, or the shared empty instance, counts as no
								// metadata.
								if (info != null && info != ShoutcastInfo.empty()) {
									String property = System.getProperty("line.separator");
									if (info.getSongTitle().length() > 0) {
										// Example: an item titled Station playing Song becomes
										// Station, a blank line, then Song.
										trackInfoTitle = item.getTitle() + property + property + info.getSongTitle();
									}
									else {
										trackInfoTitle = item.getTitle();
									}
									// One line each for online status, current and unique
									// listeners, peak listeners, max listeners and bitrate.
									trackInfoShoutcast = new StringBuilder()
											.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
													: getString(R.string.metadata_status_offline)).append(property)
											.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()),
													Integer.valueOf(info.getUniqueListeners()))).append(property)
											.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
											.append(property)
											.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
											.append(property).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
											.toString();
								}
								else {
									trackInfoTitle = item.getTitle();
									trackInfoShoutcast = "";
								}
								// Live streams have no artist, album or year tags.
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
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });

					}
					else {

						trackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								removeDialog(DIALOG_PROGRESS);
								trackInfoItem = null;
								trackInfoTitle = item.getTitle();
								if (info != null) {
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
						};

						if (item.isAsset()) {

							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String url = item.getUri();
								// Without a playlist, the default folder is used.
								String folder = playlist != null ? playlist.getFolder() : "Radio97397/radio_playlist_464585_378700_97397";
								// Example: folder a and URI b.mp3 give the asset path a/b.mp3; an
								// empty folder uses the URI alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException ex) {
								// If the asset cannot be opened, the info dialog still appears
								// with only title and description. The swap is posted so it runs
								// after this prepare call returns.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_PROGRESS);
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

						}
						else {

							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { item.getUri() });

						}

					}

				}
				else if (handler != null) {
					// There is no item to look up, so the spinner is removed after this call
					// returns and a toast explains why.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Radio97397.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

				break;

			}

		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * A device with no telephony manager counts as a phone; only PHONE_TYPE_NONE counts as not a
	 * phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null) return true;

		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		else {
			return true;
		}
	}


	/**
	 * Refuses when external storage is not mounted, for live streams, and for ringtones on devices
	 * without a phone radio. Otherwise it passes the item, folder and sound type to
	 * SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {

				if (item.getType().isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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


	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return name;

	}


	/**
	 * When the service is active, the text is "listening to" plus the now-playing text, unless
	 * that is the no-track text, followed by the current item's URI when it is shareable.
	 * Otherwise the playlist's current item is described. For example, now-playing X with a
	 * shareable URI u gives listening_to(X), a space, then u. Empty text falls back to the app
	 * name.
	 */
	private Intent createShareIntent() {
		String text = "";

		if ((audioService != null) && audioService.isActive()) {
			String description = audioService.getNowPlayingText();
			if (description != null && description.length() > 0) {
				if (!description.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, description);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (text.length() > 0) text += " ";
				text += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// This branch is reached only when the service is inactive and the playlist has a
			// selected track.
			AudioItem item = playlist.getCurrentItem();
			text = describeItem(item);
		}

		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;

	}


	/**
	 * Builds the title with any artist, album and year in parentheses, then adds the shareable
	 * URI, and wraps the result in the listening_to string. For example, title T with artist A and
	 * year 1999 and no album gives T (A, 1999). An item without a title uses its URI alone. A null
	 * item still passes an empty text through listening_to.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {

			text = item.getTitle();
			if (text != null && text.length() > 0) {

				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + year;
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) text += ", " + year;
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) text += " ";
					text += item.getUri();
				}

			}
			else {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					text = item.getUri();
				}
				else {
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);

	}


	/**
	 * Play commits the playlist and plays its current index, or index 0 without a playlist.
	 * Previous and next go through the service when it is playing this playlist; otherwise they
	 * move the local index and redraw. Shuffle toggles between its two modes, and repeat cycles
	 * through three.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int viewId = view.getId();
			if (viewId == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}

					i.putExtra("com.selrinex.extra.TRACK_INDEX", index);
					i.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(i);

				}

			}

			else if (viewId == R.id.pause) {

				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}

			}

			else if (viewId == R.id.stop) {

				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

			}

			else if (viewId == R.id.prev) {

				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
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

			else if (viewId == R.id.next) {

				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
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

			else if (viewId == R.id.indicator_shuffle_box) {

				// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			}

			else if (viewId == R.id.indicator_repeat_box) {

				// Reads the stored mode rather than the playlist's. For example, stored OFF
				// becomes ONE_TRACK, then ALL_TRACKS, then OFF again.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default: break;

				}

			}

		}

	}


	/**
	 * Puts an indeterminate spinner in the refresh item when the menu exists; otherwise records
	 * the request in progressPending, which onCreateOptionsMenu and the saved state honour.
	 */
	private void showProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}

	}


	/**
	 * Clears the deferred flag as well, so a later onCreateOptionsMenu does not bring the spinner
	 * back.
	 */
	private void hideProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;

	}


	/**
	 * Does nothing unless the service is playing this playlist. The title is written only when
	 * trackTitleView is null, as on first start or after onStop or playTrack cleared it. Pending
	 * updater posts are removed before a new one is posted, so only one update chain runs.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.isActive()) {

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}

			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());

		}

	}


	/**
	 * Asks the manager to load the stored JSON playlist, no older than the given age. It answers
	 * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {

		Intent intent = new Intent("com.selrinex.Radio97397.PlaylistManager.action.LOAD", null, this, Radio97397_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97397_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);

	}


	/**
	 * The intent carries only the file name, so the playlist to save is handed over through the
	 * manager's static slot before the service starts.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.selrinex.Radio97397.PlaylistManager.action.SAVE", null, this, Radio97397_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97397_playlist.json");
		Radio97397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}


	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing this playlist, so a
	 * service playing another playlist leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}


	/**
	 * Reuses a single Toast, so quick messages replace each other instead of queuing.
	 */
	private void toast(final String text) {

		if (text != null && text.length() > 0) {

			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}

		}

	}


	/**
	 * The time view is looked up on first use and kept, unlike the seekbar and title views that
	 * onStop clears.
	 */
	private void setTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}


	private void setTrackTitle(String text) {

		// Recorded even when the view is missing, so onSaveInstanceState keeps the latest status.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}

	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			String action = receivedIntent.getAction();

			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}


	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
	 * reapply the stored repeat mode and the current shuffle mode, align the playlist with the
	 * service through applyCommittedPlaylist, and refresh the list. LOADED also saves the playlist
	 * and refreshes the controls. NOT_LOADED falls back to an expansion, and an ERROR_EXPANDING
	 * status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			String action = receivedIntent.getAction();

			if ("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or is on the one the activity was showing, and in that case the service
				// is moved to the new object below.
				boolean forceResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeValue();
				// Read before the field is replaced, so the old playlist's shuffle mode carries
				// over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managedPlaylist = Radio97397_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {

					playlist = managedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Expects the playlist field to already hold the new playlist, which the
					// assignment above ensures.
					applyCommittedPlaylist(Radio97397.this, playlist);

					refreshList(getListView());
					// Saves the loaded playlist through the manager.
					savePlaylist();

					if (forceResume) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					albumArtEnabled();
					seekBarEnabled();
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						stopBlinking();
					}

					isAutoPlayEnabled();

				}

			}

			else if ("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A stored playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();

			}

			else if ("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean forceResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeValue();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managedPlaylist = Radio97397_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {

					playlist = managedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					applyCommittedPlaylist(Radio97397.this, playlist);

					refreshList(getListView());

					if (forceResume) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					isAutoPlayEnabled();
				}

				// The spinner is hidden even when the manager has no playlist to hand over.
				hideProgress();

			}

			else if ("com.selrinex.Radio97397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.selrinex.Radio97397.PlaylistManager.broadcast.ERROR".equals(action)) {

				String errorMessage = receivedIntent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorMessage);
					switch (errorStatus) {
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


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio97397 activity;

		@Override
		public void onReceive(Context context, Intent intent) {

			isAutoPlayEnabled();

		}

	}


	/**
	 * Handles playback service broadcasts only while the service is playing this playlist. State
	 * changes drive the title, buttons, blinking and seekbar, then redraw the rows. Position
	 * changes update the seekbar and time, text changes update the title, and errors show their
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {

			String action = receivedIntent.getAction();

			if (isPlayingPlaylist()) {

				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {

					String playbackState = receivedIntent.getStringExtra("com.selrinex.extra.STATE");

					receivedIntent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

					// valueOf throws when the state extra is missing or not a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(playbackState)) {

						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							startBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}

						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							startBlinking();
							// Clears the title on stop unless it already shows the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						case Playing: {
							albumArtEnabled();
							seekBarEnabled();
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							startBlinking();
							break;
						}

						// Pausing stops the blink, so the time text stays as it was on the last
						// tick.
						case Paused: {
							updatePlayPauseButtons(false);
							stopBlinking();
							break;
						}

						default:
							break;

					}

					// Rows are redrawn for every state change, so per-row indicators follow
					// playback.
					BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}

				}

				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {

					// The seekbar is looked up again here because onStop clears the field.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int position = receivedIntent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBarEnabled();
						int position = receivedIntent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}

				}

				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					nowPlayingTextEnabled();
					String text = receivedIntent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						// While stopped, a new now-playing text is blanked when a title other than
						// no-track is showing. Empty or missing text shows the no-track string.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);

				}

				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				}

				else if ("com.selrinex.broadcast.ERROR".equals(action)) {

					String errorMessage = receivedIntent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (errorMessage != null) setTrackTitle(errorMessage);

				}

			}

		}

	}


	/**
	 * Reconciles the cache service's entries with the playlist and the player in the background.
	 * Complete entries are marked unsaved when caching is off or their file is missing. Queued
	 * items start downloading when auto-download is on. PLAYING or STREAMING entries that are no
	 * longer current become STOPPED, and the current item's state follows the player. It returns
	 * whether anything changed, so onPostExecute redraws only when needed. The loops stop early
	 * once cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {

		Radio97397 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {

			boolean syncStatus;

			if (activity.playlist != null && activity.cacheService != null) {

				boolean isCacheable = CacheSettings.isCacheEnabled();
				boolean cacheInBackground = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {

					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands as the current
					// item, and the later current-item update is skipped because playlistIsCurrent
					// is false.
					AudioItem currentServiceItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					syncStatus = false;

					for (int i = 0; i < itemCount && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String uri = item.getUri();
							boolean isItemCurrent = item.isSameAs(currentServiceItem);

							if (activity.cacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Example: with caching enabled and the file present, the entry
								// stays saved; if either condition fails, it is marked unsaved.
								if (cacheItem.isComplete() && !(isCacheable && activity.isCached(uri))) {
									activity.cacheService.setSaved(uri, false);
									syncStatus = true;
								}

								CacheItem.CacheState status = cacheItem.getState();
								// Only queued, cacheable, non-live items are downloaded, without
								// auto-play.
								if (cacheInBackground && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.getType().isLiveStream()) {
										activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isItemCurrent)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									syncStatus = true;
								}

							}

							// The current item's state is set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left unchanged
							// otherwise.
							if (playlistIsCurrent && isItemCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										syncStatus = true;
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										syncStatus = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									syncStatus = true;
								}
							}

						}

					}

				}
				else {

					// Without a bound player, only the saved flags are reconciled.
					int itemCount = activity.playlist.size();
					syncStatus = false;

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).isComplete()
									&& !(isCacheable && activity.isCached(uri))) {
								activity.cacheService.setSaved(uri, false);
								syncStatus = true;
							}
						}
					}

				}

			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				syncStatus = false;
			}

			return new Boolean(syncStatus);

		}


		@Override
		protected final void onPostExecute(Boolean syncStatus) {

			// A cancelled task never redraws, even if it made changes.
			if (!isCancelled() && syncStatus) {
				BaseAdapter playlistAdapter = (BaseAdapter)activity.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}

		}


		@Override
		protected final void onCancelled() {
		}

	}


}
