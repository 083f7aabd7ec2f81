/*
 * Runs a list screen for one radio playlist that drives a bound playback service and mirrors its
 * state in the play, pause, seek, time and title controls. The playlist is either built straight
 * from resource arrays or, when expandable, loaded, expanded and saved by a playlist manager
 * service that answers through broadcasts handled by an inner receiver. The `playlist` field is
 * the shared hub: it is handed to the service, shown by the list adapter, and compared with the
 * service's playlist by isPlaylistPlaying, which gates most UI updates. onStart binds the service
 * and registers the receivers, onStop saves, unbinds and unregisters them, and onCreate restores
 * what onSaveInstanceState wrote. Context menu, options menu and dialogs add sharing, sound
 * settings and track-info lookups.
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
import android.graphics.Color;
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
 * Clicks on the play, pause, stop, prev, next, shuffle and repeat controls all arrive in onClick,
 * because the activity registers itself as their listener.
 */
public class Radio97428 extends SherlockListActivity implements View.OnClickListener {
	/*
	 * Constants
	 */
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Name of the private preferences file that holds the repeat and shuffle choices written by
	 * setRepeatMode and setShuffleMode.
	 */
	private static final String AUDIO_SETTINGS = "com.selrinex.AudioActivity";

	/**
	 * Context-menu group ids. onCreateContextMenu adds each action under its group and
	 * onContextItemSelected dispatches on getGroupId, while the item id carries the list row.
	 */
	private static final int CONTEXT_TYPE_RINGTONE = 1;
	private static final int CONTEXT_TYPE_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_TYPE_ALARM_SOUND = 3;
	private static final int CONTEXT_TYPE_SHARE = 4;
	private static final int CONTEXT_TYPE_TRACK_INFO = 6;
	private static final int CONTEXT_TYPE_DOWNLOAD_FOREGROUND = 11;
	private static final int CONTEXT_TYPE_DOWNLOAD_BACKGROUND = 12;
	private static final int CONTEXT_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_TYPE_REMOVE_FROM_CACHE = 19;
	/*
	 * Member variables
	 */
	int actionBarColor = Color.WHITE;
	private static boolean initialized = true;
	/**
	 * Static, so one resolver is shared by every instance of this activity.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();
	/*
	 * Audio players
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/*
	 * Playlist state
	 */
	private Playlist playlist;
	/**
	 * True only when onCreate ran without saved state. The first of onServiceConnected or
	 * populateList that has both a playlist and the service may start track 0, then clears the
	 * flag, so autoplay happens at most once per fresh start.
	 */
	private boolean freshStart;
	/**
	 * Computed from the track resources in onCreate and saved across recreation. When true, the
	 * playlist goes through the manager service, and onStop, onRestart and the refresh action act
	 * on it.
	 */
	private boolean playlistExpandable;
	/*
	 * View widgets
	 */
	private View trackInfoView;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTitleText. It is kept so it can be saved in the bundle and compared
	 * with the no-track string when playback stops.
	 */
	private String statusText;
	/*
	 * Messaging and canceling
	 */
	private Toast toast = null;
	private final Handler handler = new Handler();
	private boolean startProgressWhenReady;
	/*
	 * List state
	 */
	private int playlistOffset;
	/**
	 * Scroll state captured in onSaveInstanceState or onRestoreInstanceState. It is applied once
	 * in onResume, then cleared.
	 */
	private Parcelable listState;
	/*
	 * Track info dialog state
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. Non-null means the progress dialog is up, and it survives
	 * recreation through the "GettingTrackInfo" bundle key.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private boolean configRetained;
	/*
	 * Transient async tasks
	 */
	private CacheSyncTask cacheTask;
	/*
	 * Audio service
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is requested, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Wires the bound AudioService into the activity and reconciles its playlist with the one
	 * shown here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.getService();
			// Marked bound before updateNowPlaying runs, since that method needs audioService to
			// refresh the title, time and buttons.
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null) {
				// Reconnecting while this playlist is paused restarts the blinking time display
				// that onStop turned off.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist without starting playback. When both
				// describe the same list, the service's instance is taken over, so the adapter and
				// this activity see its live current index and state. Otherwise the service keeps
				// its own playlist.
				if (asPlaylist == null || asPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(asPlaylist)) {
					playlist = asPlaylist;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(asPlaylist);
					}
				}
				if (freshStart) {
					// Java binds && tighter than ||. So this plays track 0 when the service is
					// stopped, or when it is paused on a different playlist; a service paused on
					// this same playlist is left alone.
					if (audioService.isStopped() || audioService.isPaused()
							&& ! playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					freshStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/*
	 * AudioService receiver
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Translates playback broadcasts into control updates, but only while the service is playing
	 * this activity's playlist, so broadcasts about another list change nothing here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/*
		 * BroadcastReceiver implementation
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// valueOf throws on a missing or unknown state name, so each state broadcast
					// must carry a valid PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// A new track is loading: show its title, the pause button, and a steady
						// 0:00 time with the seek bar at the start.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							setPlayPauseVisible(true);
							if (titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							// The seek bar may have been cleared in onStop, so it is looked up
							// again before resetting.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							setPlayPauseVisible(false);
							if (titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Blanks the title after a stop unless it already reads the no-track
							// text, so that message stays visible.
							if (statusText != null
									&& ! statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Playing:
							updateNowPlaying();
							setPlayPauseVisible(true);
							if (titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// While paused, the time display blinks via titleBlinker until the next
						// Preparing, Playing or Stopped broadcast stops it.
						case Paused:
							setPlayPauseVisible(false);
							if (titleBlinker != null) {
								titleBlinker.start();
							}
							break;
						default:
							break;
					}
					// Rows show per-track playback state, so every state change redraws the list.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// The position extra goes straight to the seek bar and to TimeFormatter.
						// With no seek bar, only the time text is updated.
						int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows the no-track string. A stopped service blanks
					// non-empty text unless the title currently shows no-track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState state = audioService.getState();
							if (AudioService.PlaybackState.Stopped == state
									&& statusText != null
									&& ! statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTitleText(text);
				} else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
						&& "com.selrinex.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (text != null) {
						setTitleText(text);
					}
				}
			}
		}
	}
	/*
	 * AudioCacheService receiver
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.getService();
			cacheBound = true;
			// Once bound, the cache service is asked for the item named here.
			cacheService.requestItem("Radio97428_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears the cache session so nothing refers to the lost service.
			cacheSession = null;
		}
	};
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97428 radio;

		/*
		 * BroadcastReceiver implementation
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio97428 localRadio = radio;
		}
	}
	private CacheLoadTask cacheSession;

	/*
	 * Set Ringtone receiver
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareContextEnabled = true;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/*
		 * BroadcastReceiver implementation
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selrinex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/*
	 * Refresh menu item
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the current one,
	 * a failed load triggers an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/*
		 * BroadcastReceiver implementation
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service should follow the new list only if it has no playlist or is playing
				// this one. This check must run before `playlist` is replaced.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist asPlaylist = audioService.getPlaylist();
					if (null == asPlaylist || asPlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				// Read before the swap, because getShuffleMode takes the mode from the current
				// playlist. This way the shuffle choice and the saved repeat choice carry over to
				// the loaded list.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio97428_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
					applyPlaylist(playlist);
					populateList(getListView());
					// Sends the loaded list back to the manager to be saved under the same file
					// name.
					savePlaylist();
					// wasPlaying is only true when audioService was non-null, so these calls never
					// meet a null service.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					updateNowPlaying();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved copy, so the manager is asked to rebuild the list from
				// resources.
				expandPlaylist();
			} else if ("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist asPlaylist = audioService.getPlaylist();
					if (null == asPlaylist || asPlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio97428_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
					applyPlaylist(playlist);
					populateList(getListView());
					// Unlike the loaded case, no save is sent here, because expandPlaylist asked
					// the manager to save after expanding.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				hideRefreshing();
			} else if (!"com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selrinex.Radio97428.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/*
	 * Title blinking timer
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, so it flashes while
	 * paused. Callers that stop the blinker also force the view back to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/*
	 * Listener and timers
	 */
	private Runnable progressUpdater = new Runnable () {
		// Refreshes the seek bar and time from the service and reposts itself every 1000 ms while
		// playing; once playback stops it is not posted again. A position of -1 means none is
		// known, and 0:00 is shown.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/*
	 * Orientation change detection
	 */
	private int displayRotation = -1;

	/*
	 * activity implementation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls stub is inflated with radio_controls, and the inflated views keep their own
		// ids (NO_ID). A failed inflation hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		View inflated = null;
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A color string that does not parse is ignored, and the layout's color
						// stays.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException lae) {
					}
				}
			}
		}
		// Each button is cached and gets this activity as its listener; missing buttons are
		// skipped.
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
		if (actionBarColor == Color.WHITE) {
			actionBarColor = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, actionBarColor);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		boolean showTrackInfo = false;
		// Restores what onSaveInstanceState wrote. A pending lookup or an open dialog means track
		// info must be shown again, which also changes how old a saved playlist may be.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			} else {
				showTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTitleText also stores statusText again, so the restored title survives the
				// next save.
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		freshStart = savedInstanceState == null;
		// When the manager is idle, the playlist is chosen here. Otherwise a load or expansion is
		// already running, and its broadcast will set the playlist.
		if (!Radio97428_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
											R.array.Radio97428_track_types,
											R.array.Radio97428_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while track info is being shown or fetched, and 86400000 ms (24
				// hours) otherwise. The manager receives it as MAX_AGE_MILLISECS.
				long maxAgeMilliseconds = showingTrackInfo || showTrackInfo ? 0 : 86400000;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// A non-expandable list is built directly from the four resource arrays, with
				// repeat off and the current shuffle mode, and is shown at once.
				playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97428/radio_playlist_464585_378700_97428")
				.setResources(this,
				   R.array.Radio97428_track_files,
				   R.array.Radio97428_track_titles,
				   R.array.Radio97428_track_descriptions,
				   R.array.Radio97428_track_types)
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				populateList(listView);
			}
		} else {
			// On recreation the saved flags are kept; only a first creation recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97428_track_types,
						R.array.Radio97428_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio97428_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		/*
		 * Lock volume control
		 */
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout root = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, root);
		ActivityHelper.init(this);
		/*
		 * Orientation change detection
		 */
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), actionBarColor);
		playerType = PodcastPreferences.getPlayMode(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; the intent carries player
		// type 3 as an extra.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.selrinex.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start. onStop unregisters it and sets the field
		// back to null, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97428.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls in case the service was already bound and playback moved on while
		// the activity was stopped.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are synced on restart. An EXPANDED status runs the expansion
		// again, and a SAVED one reloads the stored copy with a 24-hour max age.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97428_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list scroll state saved before recreation is applied once the list is ready, then
		// dropped, so later resumes keep the user's own position.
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
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saves the list scroll position and player state so populateList can restore them next
		// time.
		savePlaybackPosition();
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService asAudioService = audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, since that work writes the file
		// itself.
		if (playlistExpandable && !Radio97428_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Only an established binding is released. Both flags are reset so that onStart binds
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Both start again after the next start: the blinker from onServiceConnected while still
		// paused, progressUpdater from updateNowPlaying while playing.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Dropping these cached views makes setTitleText and the broadcast handlers look them up
		// afresh. A null titleView also makes updateNowPlaying fetch the title again.
		titleView = null;
		seekBar = null;
		hideRefreshing();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService asAudioService = audioService;
		// Cancels any running info lookup so its listener does not open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// Releases the album art drawables held by the view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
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
		// Also kept in listState, so onResume can restore scrolling when the activity is not
		// recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is read only while the dialog is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/*
	 * Private implementation
	 */
	private void applyPlaylist(Playlist playlist) {
		// Hands a playlist to the service while keeping the service's current track. If the
		// service holds a different list, the method returns without changes. Otherwise the
		// position comes from the service's list when its current entry matches the service's
		// item; if not, that item is looked up in the new list, first as an item and then by URI.
		// Example: the service list sits at index 2 but is playing an item the new list holds at
		// 5, so the new list's index becomes 5.
		if (audioService != null && playlist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.resetSeed();
				if (! currentList.isEqualTo(this.playlist)) {
					if (! currentList.isSamePlaylist(playlist)) {
						return;
					}
					int pos = currentList.getCurrentIndex();
					if (pos == -1
							|| ! AudioItem.areSame(currentList.getItem(pos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							pos = playlist.indexOf(currentItem);
							if (pos == -1) {
								pos = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							pos = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(pos)) {
						playlist.setCurrentIndex(pos);
					}
				}
				playlist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Publishes an empty playlist with the right folder to the manager, then asks it to fill the
	 * list from the resource arrays and save the result as the json file. PLAYLIST_EXPANDED or
	 * ERROR arrives later through the receiver.
	 */
	private void expandPlaylist() {
		Intent mediaManagerIntent = new Intent("com.selrinex.Radio97428.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio97428_PlaylistManager.class);
		Playlist expandedPlaylist = new Playlist.PlaylistBuilder(this)
		.setFolder("Radio97428/radio_playlist_464585_378700_97428")
		.setLoadMode(Playlist.LoadMode.AUTOMATIC)
		.setShuffleMode(getShuffleMode())
		.setRepeatMode(Playlist.RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		if (expandedPlaylist != null) {
			Radio97428_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97428_track_files);
			mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97428_track_titles);
			mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97428_track_descriptions);
			mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97428_track_types);
			mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio97428_playlist.json");
			mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(mediaManagerIntent);
			showRefreshing();
		} else {
			// If the builder returns nothing, the user is told and the current playlist is shown
			// as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView list = getListView();
			populateList(list);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the ListView
	 * keeps one adapter. The scroll position comes from the preferences written by
	 * savePlaybackPosition.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					playlist,
					R.layout.audio_list_row_radio97428);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Applies the same autoplay rule as onServiceConnected; whichever runs first with both
			// a playlist and the service clears freshStart.
			if (freshStart && playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				boolean same = playlist
				.isSamePlaylist(asPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && ! same) {
					playTrackAt(0);
				}
				freshStart = false;
			}
		}
	}

	/**
	 * Needs the list adapter set by populateList, since the item is read from it. It sets this
	 * list's index, hands the list to the service, and sends the play action with that index.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioItem audioItem = (AudioItem) (getListAdapter().getItem(pos));
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService
						.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", pos);
				startService(playIntent);
				// Clearing titleView makes updateNowPlaying fetch the new track's title.
				titleView = null;
				// When no binding exists, the play intent doubles as the binding intent, and
				// onServiceConnected then updates the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// playlistOffset turns list rows into playlist indices: with an offset of 0, row 4 plays
		// track 4. Negative results are ignored.
		int offset = playlistOffset + position;
		if (offset >= 0) {
			playTrackAt(offset);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the repeat mode to the service and to this playlist, stores it under REPEAT_MODE,
	 * and shows modeText if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				AUDIO_SETTINGS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}

	/**
	 * Sets the shuffle mode on both this list and the service's list, which may be separate
	 * objects, and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String modeText) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist asPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (asPlaylist != null) {
			asPlaylist.setShuffleMode(mode);
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				AUDIO_SETTINGS, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}

	/**
	 * Returns OFF when nothing is stored; valueOf throws if the stored text is not a RepeatMode
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				AUDIO_SETTINGS, MODE_PRIVATE);
		String mode = sharedPreferences != null ? sharedPreferences.getString("REPEAT_MODE", null) : null;
		return mode != null ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Takes the mode from this playlist first, then from the service, and otherwise defaults to
	 * SEQUENTIAL. The PLAYLIST_MODE preference is not read here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Asks the manager to read the json file and passes it maxAgeMilliseconds to judge the saved
	 * copy. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent mediaManagerIntent = new Intent("com.selrinex.Radio97428.PlaylistManager.action.LOAD",
				null,
				this,
				Radio97428_PlaylistManager.class);
		mediaManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
									"Radio97428_playlist.json");
		mediaManagerIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
									maxAgeMilliseconds);
		startService(mediaManagerIntent);
	}

	private void savePlaylist() {
		Intent mediaManagerIntent = new Intent("com.selrinex.Radio97428.PlaylistManager.action.SAVE",
				null,
				this,
				Radio97428_PlaylistManager.class);
		mediaManagerIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio97428_playlist.json");
		// The playlist is published through the manager's static slot before the service starts,
		// so the save finds it.
		Radio97428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mediaManagerIntent);
	}

	private void savePlaybackPosition() {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEdit;
		// Stores the first visible row and its pixel offset. For example, row 5 whose top is at
		// -12 is restored by setSelectionFromTop(5, -12). An empty list saves a top of 0.
		int index = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putInt("listIndex", index);
				prefsEdit.putInt("listTop", top);
				if (playlist != null) {
					prefsEdit.putString("playerState", playlist.getPlayerState().name());
					prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEdit.commit();
			}
		}
	}

	/*
	 * Support action bar implementation
	 */
	private boolean shareAvailable = false;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item stays only when shareAvailable is true, and its provider gets an intent
		// built from the current playback.
		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					actionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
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
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
					this.startService(stopIntent);
				}
				processed = true;
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				processed = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				this.startActivity(shareIntent);
				processed = true;
				break;
			// The shuffle cases leave processed false, so the item still goes on to ThemeHelper
			// and the superclass.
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
			// This case always shows the no-current-track message, whatever the playlist state.
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService asAudioService = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			default:
				break;
		}
		// Unhandled items go to ThemeHelper first, then to the superclass.
		return processed || ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is bound and holds the same playlist as this activity; most UI
	 * updates check it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/*
	 * Context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header uses the track title. Each action is added with its type as the group id and
		// the row position as the item id.
		int trackIndex = playlistOffset + info.position;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone action is offered only on devices that report a phone type.
			if (ringtoneEnabled && isTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean processed = true;
		int index = menuItem.getItemId();
		// An id of -1 is not a row, so the superclass handles it.
		if (index == -1) {
			processed = super.onContextItemSelected(menuItem);
		} else {
			index += playlistOffset;
			switch (menuItem.getGroupId()) {
				case CONTEXT_TYPE_RINGTONE:
					if (ringtoneEnabled) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case CONTEXT_TYPE_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CONTEXT_TYPE_ALARM_SOUND:
					if (alarmSoundEnabled) {
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case CONTEXT_TYPE_SHARE:
					if (shareContextEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								String shareText = describeTrack(currentItem);
								// Falls back to a listening-to message with the app name when the
								// description is empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ThemeHelper.getAppName(this, actionBarColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_TYPE_TRACK_INFO:
					if (playlist != null) {
						AudioItem trackInfoItem;
						trackInfoItem = playlist.getItem(index);
						if (trackInfoItem != null) {
							trackInfoItem.getType().isLiveStream();
							// Stores the item and opens the progress dialog; onPrepareDialog then
							// starts the fetch that fits the item's type.
							pendingTrackInfoItem = trackInfoItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case CONTEXT_TYPE_DOWNLOAD_FOREGROUND:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							// Only cacheable, non-live items are downloaded. The bound cache
							// service is used directly when present; otherwise a DOWNLOAD intent
							// starts it. Foreground and background downloads differ only in the
							// autoplay flag.
							if (currentItem.isCacheable()
									&& !currentItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(currentItem.getUri(),
											false, true);
								} else {
									Intent downloadService = new Intent(
											"com.selrinex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadService.putExtra(
											"com.selrinex.extra.FROM_URI",
											currentItem.getUri());
									downloadService.putExtra(
											"com.selrinex.extra.AUTOPLAY",
											true);
									startService(downloadService);
								}
							}
						}
					}
					break;
				case CONTEXT_TYPE_DOWNLOAD_BACKGROUND:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (currentItem.isCacheable()
									&& !currentItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(currentItem.getUri(),
											false, false);
								} else {
									Intent downloadService = new Intent(
											"com.selrinex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadService.putExtra(
											"com.selrinex.extra.FROM_URI",
											currentItem.getUri());
									downloadService.putExtra(
											"com.selrinex.extra.AUTOPLAY",
											false);
									startService(downloadService);
								}
							}
						}
					}
					break;
				case CONTEXT_TYPE_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.getUri());
						}
					}
					break;
				case 14:
					playTrackAt(index);
					break;
				case 15:
					playTrackAt(index);
					break;
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setBytes(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service when there is one, otherwise through a
				// DELETE intent.
				case CONTEXT_TYPE_REMOVE_FROM_CACHE:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(currentItem.getUri());
							} else {
								Intent deleteService = new Intent(
										"com.selrinex.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteService.putExtra(
										"com.selrinex.extra.FROM_URI",
										currentItem.getUri());
								startService(deleteService);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return processed;
	}

	/*
	 * Dialog implementation
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and forgets the item, so no
				// result dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Artist, album, year, stream details and description each show their heading, divider
			// and text only when non-empty; otherwise all three are GONE. An empty title shows the
			// no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View infoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out,
							// restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				// Live streams get stream metadata; other items get tag info from the bundled
				// asset or from the remote file.
				if (item.getType().isLiveStream()) {
					pendingTrackInfoItem = item;
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						@Override
						public final void onMetadata(ShoutcastInfo info) {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							pendingTrackInfoItem = null;
							// The `!=` check against empty() compares references. With data, the
							// title becomes the station title, a blank line and the song, and the
							// details list online or offline status, listeners, peak, max and
							// bitrate on separate lines.
							if (info != null && info != ShoutcastInfo.empty()) {
								String newline = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + newline + newline
											+ info.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								StringBuilder text = new StringBuilder();
								text.append(
									info.getStatus() != 0 ? getString(R.string.metadata_status_online)
											: getString(R.string.metadata_status_offline));
								text.append(newline);
								text.append(getString(R.string.metadata_current_listeners,
										info.getCurrentListeners(),
										info.getUniqueListeners()));
								text.append(newline);
								text.append(getString(R.string.metadata_peak_listeners,
										info.getPeakListeners()));
								text.append(newline);
								text.append(getString(R.string.metadata_max_listeners,
										info.getMaxListeners()));
								text.append(newline);
								text.append(getString(R.string.metadata_bitrate,
										info.getBitrate()));
								trackInfoShoutcast = text.toString();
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
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							pendingTrackInfoItem = null;
							trackInfoTitle = item.getTitle();
							if (info != null) {
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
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
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.getUri();
							// Asset paths are relative to the playlist folder: a uri "a.mp3"
							// becomes the folder plus "/a.mp3". An empty folder leaves the uri as
							// it is.
							String path = playlist != null ? playlist.getFolder() : "Radio97428/radio_playlist_464585_378700_97428";
							if (path != null && !"".equals(path)) {
								uri = path + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										pendingTrackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}

					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dismissed and an error is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(Radio97428.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When no TelephonyManager is returned, the device is treated as a phone.
	 */
	private boolean isTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Works only with external storage mounted. Live streams are refused, and so is a ringtone on
	 * a device without a phone type; otherwise SetRingtoneService receives the item, its folder
	 * and the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setAsSound and throws for any other.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Prefers the active service: a listening-to text with its now-playing title, plus the item
	 * URI when it is shareable. Without an active service it describes this playlist's current
	 * track. If that yields nothing, it falls back to a listening-to text with the app name.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		Intent shareIntent;
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
				shareText = shareText
						+ item.getUri();
			}
		} else if (playlist != null) {
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarColor));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out missing parts, then appends the URI if it
	 * is shareable. For title "Song", artist "A", no album and year "1999" it gives "Song (A,
	 * 1999)". Without a title only the URI is used, and the result is wrapped in the listening-to
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder description = new StringBuilder();
		if (item != null) {
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.getArtist();
				String trackAlbum = item.getAlbum();
				String trackYear = item.getYear();
				boolean hasArtist = trackArtist != null
						&& trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null
						&& trackAlbum.length() > 0;
				boolean hasYear = trackYear != null
						&& trackYear.length() > 0;
				description.append(trackTitle);
				if (hasArtist || hasAlbum || hasYear) {
					description.append(" (");
					if (hasArtist) {
						description.append(trackArtist);
						if (hasAlbum) {
							description.append(", ");
							description.append(trackAlbum);
						}
						if (hasYear) {
							description.append(", ");
							description.append(trackYear);
						}
					} else if (hasAlbum) {
						description.append(trackAlbum);
						if (hasYear) {
							description.append(", ");
							description.append(trackYear);
						}
					} else if (hasYear) {
						description.append(trackYear);
					}
					description.append(")");
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description.append(" ");
					}
					description.append(item.getUri());
				}
			} else {
				String trackURI = item.getUri();
				if (trackURI != null && trackURI.length() > 0) {
					description.append(item.getUri());
				}
			}
		}
		return getString(R.string.listening_to, description.toString());
	}

	/*
	 * OnClickListener implementation
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewID = v.getId();
			// Play hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (viewID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent playIntent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (viewID == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewID == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewID == R.id.prev) {
				// When the service is playing this list, prev and next go to it. Otherwise only
				// the local cursor moves, and the list redraws to show the new current row.
				if (isPlaylistPlaying()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio97428.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio97428.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewID == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/*
	 * Other task implementations
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97428 radio;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reconciles cache entries with the files and with playback. Completed entries whose file
		 * is gone, or every completed entry when caching is off, lose their saved flag. Queued
		 * entries download when auto-download is on. Entries marked playing or streaming that are
		 * not current become STOPPED, and the current item gets PLAYING, STREAMING or PAUSED.
		 * Returns whether anything changed, and reads the activity through `radio`.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			AudioItem currentItem;
			if (radio.playlist != null
					&& radio.cacheService != null) {
				/*
				 * Get cache settings
				 */
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownload();
				if (radio.audioService != null) {
					/*
					 * Get current item and determine if playlist is playing
					 */
					boolean isPlaying = radio.playlist
						.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem current = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int len = radio.playlist.size();
					// The loop checks isCancelled, so a cancel from onStop ends it early.
					for (int i = 0; i < len && !isCancelled(); i++) {
						currentItem = radio.playlist.getItem(i);
						if (currentItem != null) {
							String path = currentItem.getUri();
							boolean isCurrentItem = currentItem.isSameAs(current);
							if (radio.cacheService.hasItem(path)) {
								CacheItem cacheItem = radio.cacheService.getItem(path);
								if (cacheItem.isComplete()) {
									if (!cacheEnabled
											|| !(radio.cacheService != null
													&& path != null
													&& path.length() > 0 && new File(
													radio.cacheService.getFilePath(path)).exists())) {
										radio.cacheService.setSaved(path, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (currentItem.isCacheable() && !currentItem.getType().isLiveStream()) {
										radio.cacheService.downloadItem(currentItem.getUri(), false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isCurrentItem)) {
									radio.cacheService.setState(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isPlaying && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setState(path, CacheItem.CacheState.STREAMING);
									} else {
										radio.cacheService.setState(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.cacheService.setState(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the saved-flag check runs.
					int len = radio.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						currentItem = radio.playlist.getItem(i);
						if (currentItem != null) {
							String path = currentItem.getUri();
							if (radio.cacheService.hasItem(path)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(path);
								if (cacheItem.isComplete()) {
									if (!cacheEnabled
											|| !(radio.cacheService != null
													&& path != null
													&& path.length() > 0 && new File(
													radio.cacheService.getFilePath(path)).exists())) {
										radio.cacheService.setSaved(path, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (radio.playlist != null) {
					AudioCacheService asCacheService = radio.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list redraws only when the task was not cancelled and reported a change.
			if (!isCancelled() && changed) {
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * If the refresh item exists, the spinner replaces its icon; otherwise the request is stored
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is fetched only when titleView is
	 * unset, and the ticker is removed before being posted again, so only one copy runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.isActive()) {
					int seekPos;
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Pause shows and play hides only while this activity's playlist is playing; otherwise play is
	 * shown.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean asPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (asPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (asPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stores the text in statusText even when the title view cannot be found.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}
}
