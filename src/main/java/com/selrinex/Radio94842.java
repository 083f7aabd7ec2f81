/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, while a
 * playlist manager service loads, expands and saves the playlist in the background and answers by
 * broadcast. onCreate either builds the playlist from resource arrays at once or, when it is
 * expandable, asks the manager for a stored copy. The manager's broadcasts then replace the
 * playlist field, hand it to the service and refresh the adapter. onStart binds the service and
 * registers the receivers and onStop undoes both, so broadcast-driven UI updates run only between
 * them. Shuffle and repeat modes are kept in step across the playlist, the service and shared
 * preferences.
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
import android.content.res.AssetManager;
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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio app that plays from a playlist stored in Radio94842.PlaylistManager.
 */
public class Radio94842 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, while id
	 * 0 is built by DialogFactory.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean firstLaunch = true;

	/**
	 * Static, so one resolver serves all instances; onCreate passes its result for the "list" key
	 * to ThemeHelper.setupActionBar.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper.getThemeId, and the value is
	 * reused for the action bar theme in onStart and for the app name in share text.
	 */
	int themeId = -1;

	/**
	 * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads the offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be shown; the dialog's OK and cancel handlers
	 * clear it, and it is saved with the instance state so the dialog can be refilled after
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical offset of the info dialog's scroll view, saved with the instance state and
	 * reapplied by a posted scrollTo once the description is set; reset to 0 for each newly
	 * fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the info dialog; a null or empty value hides its heading, divider and text.
	 * All of them survive recreation through the saved instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown, read by
	 * onPrepareDialog to start the fetch, and cleared when a result, a cancel or a failure
	 * arrives. A non-null value in the saved state makes onCreate load the playlist with max age
	 * 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/** Player type. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The ActionBar refresh item, held only when needRefreshAction was true at menu creation;
	 * while it is null, showRefreshProgress records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * playlistIsExpandable selects the load and expand path, needRefreshAction keeps the refresh
	 * item in the menu, and startProgressWhenReady records a progress request made before the menu
	 * existed. All three are saved with the instance state.
	 */
	private boolean playlistIsExpandable, needRefreshAction, startProgressWhenReady;
	/**
	 * Playlist shown by the list; replaced by the service's instance when the two match, and by
	 * the manager's current playlist after each load or expansion broadcast.
	 */
	private Playlist playlist;
	/**
	 * isInitialLaunch is true only for a launch without saved state and is cleared once playback
	 * has been considered, so track 0 is started at most once per launch. configChanging is set in
	 * onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean isInitialLaunch, configChanging;

	/**
	 * List view state captured in onSaveInstanceState or onRestoreInstanceState, applied in
	 * onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indices in the click and context menu handlers.
	 */
	private int playlistOffset;

	/**
	 * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	/**
	 * Used to post track info fallbacks so they run after the current onPrepareDialog call has
	 * returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reused by showStatus, so a new message replaces the text of the same toast instead of
	 * queueing another.
	 */
	private Toast statusToast = null;

	/********************************
	 * Audio service interface      *
	 ********************************/
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding marks a bind request in flight so onStart does not call bindService a second
	 * time before onServiceConnected; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Connection for AudioService. On connect it reconciles this activity's playlist with the one
	 * the service already holds, then may start track 0 on the first launch.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and its service to AudioService; any other
			// binder type makes this line throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;

			// Runs before the reconciliation below, so the controls first reflect whatever the
			// service was playing at bind time.
			updatePlaybackUi();

			if (audioService != null) {
				// A service paused on this playlist restarts the blinking time display, which
				// onStop had stopped.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			// If the service already holds a playlist from the same source,
			// change the list to match.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means the service holds nothing to keep, so
				// this activity's playlist is handed over in the else branch.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// After this assignment the activity and the service hold the same Playlist
					// object, so index and mode changes made here are seen by the service too.
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;

						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						// Update the displayed tracks.
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Hand this playlist to the audioService.
					audioService.setPlaylist(playlist);

					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}

				// If this is an initial launch, start playback by the same rule as updateList,
				// then clear the flag.
				if (isInitialLaunch) {
					// Starts track 0 when the service is stopped, or paused on a different
					// playlist; a playing service, or one paused on this playlist, is left alone.
					// Example: service paused on another station's list, so playTrackAt(0) runs.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}

					// Cleared even when nothing was started, so updateList does not try again
					// later in this launch.
					isInitialLaunch = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/********************************
	 * Audio cache service interface      *
	 ********************************/
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private CacheLoadTask cacheRequest;
	/**
	 * Connection for the cache service; on connect it requests the cache item under the fixed name
	 * shown.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;

			audioCacheService.requestItem("Radio94842_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any pending cache request is dropped along with the binding.
			cacheRequest = null;
		}
	};

	/********************************
	 * Playlist manager receiver     *
	 ********************************/
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * LOADED and EXPANDED take the manager's current playlist, reapply the stored repeat mode and
	 * the current shuffle mode, and push it to the service. NOT_LOADED starts an expansion, and an
	 * ERROR whose status is ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true only when a service
				// is bound and it either has no playlist or holds the same playlist as this
				// activity's old one. Example: the service holds another station's playlist, so
				// the flag is false and that playlist is not overwritten below.
				boolean serviceUsesThisPlaylist = !(audioService == null || audioService.getPlaylist() != null &&
										!audioService.getPlaylist().isSamePlaylist(Radio94842.this.playlist));

				// Modes are read before the swap: repeat from preferences, shuffle from the old
				// playlist, else the service, else SEQUENTIAL, so the new playlist keeps the
				// user's choices.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio94842_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio94842.this.playlist = newPlaylist;
					Radio94842.this.playlist.setRepeatMode(repeatMode);
					Radio94842.this.playlist.setShuffleMode(shuffleMode);

					// updateAudioServicePlaylist carries the service's current track over to the
					// new playlist where it can and hands it over; it returns early when the
					// service holds an unrelated playlist.
					updateAudioServicePlaylist(Radio94842.this.playlist);
					updateList(getListView());
					// Only the LOADED branch saves here; the expansion request already carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (serviceUsesThisPlaylist) {
						Radio94842.this.audioService.setPlaylist(Radio94842.this.playlist);
						Radio94842.this.audioService.syncPlaylist();
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no stored playlist to deliver, so an expansion from the resource
				// arrays is requested, which also shows the refresh progress.
				expandPlaylist();
			} else if ("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesThisPlaylist = !(audioService == null || audioService.getPlaylist() != null &&
										!audioService.getPlaylist().isSamePlaylist(Radio94842.this.playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio94842_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio94842.this.playlist = newPlaylist;
					Radio94842.this.playlist.setRepeatMode(repeatMode);
					Radio94842.this.playlist.setShuffleMode(shuffleMode);

					updateAudioServicePlaylist(Radio94842.this.playlist);
					updateList(getListView());

					if (serviceUsesThisPlaylist) {
						Radio94842.this.audioService.setPlaylist(Radio94842.this.playlist);
						Radio94842.this.audioService.syncPlaylist();
					}
				}

				// Progress is hidden even when the manager had no current playlist, so the spinner
				// does not stay on.
				hideRefreshProgress();
			} else if ("com.selrinex.Radio94842.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (message != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch(status) {
						// Only an expansion error needs UI work, since expansion is the step that
						// showed the refresh progress.
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    Radio94842 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			Radio94842 activity = this.activity;
		}
	}

	/**
	 * Receiver for broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Mirrors AudioService broadcasts into the controls: state changes switch play and
			// pause and the blinking time, position changes move the seek bar and time, and text
			// and error broadcasts replace the track title.
			final String action = intent.getAction();

			// Ignore audio broadcasts if this playlist is not currently playing.
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist are dropped; since isPlayingThisPlaylist is
				// false without a service, everything is also ignored while no service reference
				// exists.
				return;
			}

			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				PlaybackState state = PlaybackState.valueOf(stateStr);

				switch(state) {
					case Playing:
					{
						// Update the string of text indicating what song is playing.
						updatePlaybackUi();

						// Passing true still shows pause only if isPlayingThisPlaylist holds,
						// which setPlayPauseVisible checks again.
						setPlayPauseVisible(true);
						// Stopping the blink and forcing VISIBLE keeps the time from being left in
						// its hidden phase.
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
						setPlayPauseVisible(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again on
						// demand.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisible(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it exists and is not already the no-track
						// placeholder, so that placeholder survives a stop.
						if (statusText != null && !statusText.equals(Radio94842.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							// While preparing, the service's now-playing text is shown at once,
							// along with a reset seek bar and 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Update the indicator showing what song is playing.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// A missing extra counts as position 0. Without a seek bar the time text is
					// still updated from the same value.
					int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Non-empty text arriving after a
				// stop blanks the title, except when the current title is null or the placeholder,
				// in which case the incoming text is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// If playback stopped already, clear the text.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(Radio94842.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (message != null) {
					// Error messages take the title's place; a missing message leaves the title
					// unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	/********************************
	 * Set ringtone service interface *
	 ********************************/
	private SetRingtoneReceiver setRingtoneReceiver;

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
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState If the activity is being re-initialized after
	 * previously being shut down then this Bundle contains the data it most
	 * recently supplied in {@link #onSaveInstanceState}. <b>Note: Otherwise it is null.</b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

        // The controls layout is swapped into the stub; NO_ID leaves the inflated root's own id in
        // place.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
	        controls.setLayoutResource(R.layout.radio_controls);
	        controls.setInflatedId(View.NO_ID);

		    View inflated = controls.inflate();
		    if (inflated == null) {
		    	controls.setVisibility(View.GONE);
		    } else {
	        	TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
	        	if (trackTitle != null) {
	        		try {
	        			// ColorParser.parse may throw IllegalArgumentException, in which case the
	        			// title keeps its layout color.
	        			int color = ColorParser.parse("#bebebe");
	        			trackTitle.setTextColor(color);
	        		} catch (IllegalArgumentException ex) {
	        		}
	        	}
	        }
        } 

		// Buttons are looked up only if not held yet, and this activity, as OnClickListener,
		// handles all three in onClick.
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

		// Resolved once per instance; a recreated activity is a new instance and starts again at
		// -1.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar sherlockActionBar = getSupportActionBar();
		if (sherlockActionBar != null) {
			ThemeHelper.setupActionBar(sherlockActionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, sherlockActionBar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		boolean gettingTrackInfo = false;
		// Restores the track info fields, title and refresh flags written by onSaveInstanceState;
		// gettingTrackInfo records that a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title through setTrackTitle also restores statusText, which the stop
			// handling compares against the placeholder.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch without saved state may start track 0 later.
		isInitialLaunch = savedInstanceState == null;

		// If expandable, show refresh progress until it's loaded or expanded.
		// If not expandable, load it automatically.

		// First, check if loading or expanding is already in progress. If so
		// don't start another attempt.
		if (!Radio94842_PlaylistManager.isLoadingOrExpanding(Radio94842.this)) {
			// Skipped while the manager is already loading or expanding, since its broadcast will
			// deliver the playlist. Expandability is decided by Playlist.isExpandable from the
			// track type and file arrays.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94842_track_types, R.array.Radio94842_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				// Try to load it from storage. If not available, the
				// playlist manager reports it and it gets expanded.
				if (showingTrackInfo || gettingTrackInfo) {
					// With a track info dialog to restore, max age 0 is passed; otherwise a stored
					// playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, old is
					// requested. PlaylistManagerReceiver handles the answer.
					loadPlaylist(0);
				} else {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			}

			// If not expandable, just load it synchronously.
			else {
				// Non-expandable playlists are built directly from the file, title, description
				// and type arrays, with repeat OFF and the class name as owner. In a new instance
				// getShuffleMode returns SEQUENTIAL here, since neither a playlist nor a service
				// exists yet, and updateList skips its autoplay check, leaving it to
				// onServiceConnected.
				playlist = new Playlist.PlaylistBuilder(Radio94842.this)
							.setFolder("Radio94842/radio_playlist_464585_378700_94842")
							.setResources(Radio94842.this, R.array.Radio94842_track_files, R.array.Radio94842_track_titles, R.array.Radio94842_track_descriptions, R.array.Radio94842_track_types)
							.setLoadMode(LoadMode.AUTOMATIC)
							.setShuffleMode(getShuffleMode())
							.setRepeatMode(RepeatMode.OFF)
							.setOwner(Radio94842.this.getClass().getName())
							.build();

				// Update list contents.
				updateList(list);
			}
		} else {
			// If we just relaunched and a loading process is already started
			// or a playlist is already loaded, enable the refresh button.
			if (savedInstanceState == null) {
				// On a fresh launch during a running load, the flags are recomputed so the refresh
				// item appears; after recreation they came from the saved state.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94842_track_types, R.array.Radio94842_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// Only an expansion shows the spinner; a plain load does not.
			if (Radio94842_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Make the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);

		ActivityHelper.init(this);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(Radio94842.this);

		// Bind to audio audioService if it isn't already bound.
		if (!serviceBound && !serviceBinding) {
			Intent service = new Intent("com.selrinex.audio.action.START", null, Radio94842.this, AudioService.class);
			service.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

			// Bind to the audioService.
			serviceBinding = true;
			// serviceBinding was set just before this call, so a second onStart before the
			// connection arrives does not bind again.
			bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from AudioService.
		if (audioServiceReceiver == null) {
			// Receivers are created only when null, and onStop nulls them after unregistering, so
			// each start registers one of each.
			final IntentFilter audioFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Register to receive broadcasts from Radio94842.PlaylistManager.
		if (playlistManagerReceiver == null) {
			final IntentFilter serviceFilter = new IntentFilter("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.selrinex.Radio94842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.selrinex.Radio94842.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, serviceFilter);
			}
		}

		// Uses whatever service reference is held; onServiceConnected repeats this once binding
		// completes.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If playlist is expandable and a load or expansion operation
		// finished while activity was stopped, update the list contents now.
		if (playlistIsExpandable) {
			LifecycleHelper.onRestart();

			// Results that arrived while the receivers were unregistered are picked up from the
			// manager's status: EXPANDED starts another expansion request, SAVED a load with the
			// one-day max age.
			PlaylistStatus status = Radio94842_PlaylistManager.getStatus(Radio94842.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore scroll position.
		if (listState != null) {
			// Applied once and cleared, so later resumes without recreation keep the user's own
			// scroll position.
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
	 * Called when the activity is going into the background, but has
	 * not (yet) been killed. The counterpart to {@link #onResume()}.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();

		// Save the list position and current track so they can be restored.
		savePlaybackPosition();

		// Reset on every pause; onRetainNonConfigurationInstance sets it again during a
		// configuration change.
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Called when the activity is no longer visible to the user, because
	 * another activity has been resumed and is covering this one. This
	 * may happen because the user starts another activity, returns to the
	 * home screen, or accepts an incoming call.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it.
		if (playlistIsExpandable) {
			if (!Radio94842_PlaylistManager.isSavingOrExpanding(Radio94842.this)) {
				savePlaylist();
			}
		}

		// cancel(true) makes isCancelled true, which ends the per-track loop in doInBackground and
		// skips the redraw in onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Pairs with the bind in onStart; audioService itself is kept until onDestroy.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		// Restarted by onServiceConnected after the next onStart rebinds: the blink if still
		// paused, the position updates if playing.
		if (blinkController != null) {
			blinkController.stop();
		}

		// The time is forced visible so it is not left hidden by the stopped blink.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			// Removes the one-second position updater queued on the time view.
			currentTimeView.removeCallbacks(positionUpdater);
		}

		// Release references to UI elements.

		trackTitleView = null;

		// The title view and seek bar are looked up again by setTrackTitle and the receivers when
		// next needed.
		seekBar = null;

		// Hide refresh progress.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	/**
	 * Called before the activity is destroyed. This may happen because
	 * the activity is finishing (someone called {@link #finish} on it
	 * or because the system is temporarily destroying this instance of
	 * the activity to save space.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService service = audioService;

		// A running info fetch is cancelled and its pending item dropped when the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		// Image and background drawables are detached before the reference is dropped.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The configuration is changing.
		configChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored later (by
	 * {@link #onCreate} or {@link #onRestoreInstanceState}).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list view position.
		ListView list = getListView();
		// Also kept in the field, so a resume without recreation reapplies it in onResume.
		listState = list.onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save the item whose track info is being fetched (if any).
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog is showing; otherwise nothing is
		// stored and onCreate restores 0.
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		listState = inState.getParcelable("listState");
	}

	/**
	 * Ask the playlist manager to expand the playlist from its resources
	 * and save it afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selrinex.Radio94842.PlaylistManager.action.EXPAND", null,
								getApplicationContext(), Radio94842_PlaylistManager.class);

		// A playlist built without resource arrays becomes the manager's current playlist, and the
		// resource ids travel in the intent for the manager to expand.
		Playlist tempPlaylist = new PlaylistBuilder(Radio94842.this)
								.setFolder("Radio94842/radio_playlist_464585_378700_94842")
								.setLoadMode(LoadMode.AUTOMATIC)
								.setShuffleMode(getShuffleMode())
								.setRepeatMode(RepeatMode.OFF)
								.setOwner(getClass().getName())
								.build();
		if (tempPlaylist != null) {
			Radio94842_PlaylistManager.setCurrentPlaylist(tempPlaylist);
	
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94842_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94842_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94842_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94842_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94842_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			showRefreshProgress();
		} else {
			// When no playlist could be built, the user is told and the list is refreshed with the
			// existing playlist.
			Toast.makeText(Radio94842.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	private void updateList(ListView list) {
		// Creates the adapter on first use or swaps the playlist into the existing one, restores
		// the saved scroll position, and on a fresh launch with a service may start track 0.
		if (list != null) {
			PlaylistAdapter adapter;
			if (getListAdapter() == null) {
				adapter = new PlaylistAdapter(Radio94842.this, playlist, R.layout.audio_list_row_radio94842);
				setListAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore saved scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Position comes from the listIndex and listTop written by savePlaybackPosition;
				// the defaults 0 and 0 scroll to the top.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Same start rule as onServiceConnected; it needs the service, so before binding it
			// waits for that callback.
			if (isInitialLaunch && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}

				isInitialLaunch = false;
			}
		}
	}

	/**
	 * Makes position current, hands the playlist to the service and sends the service's play
	 * action with TRACK_INDEX. When the adapter has no item there or no service is held, only the
	 * index is changed.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio94842.this, audioService.getClass());
			serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", position);

			startService(serviceIntent);

			// Dropping the title view makes updatePlaybackUi set the now-playing text again, since
			// it does so only while this reference is null.
			trackTitleView = null;

			// If the connection was dropped, binds again with the same intent; onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List position plus playlistOffset gives the playlist index; a negative result is
		// ignored.
		int trackIndex = playlistOffset + position;
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * AudioActivity preferences read back by getRepeatMode, and toasts the message if one is
	 * given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Set AudioService repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set playlist repeat mode, whether an audioService is present or not.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * then stores its name under PLAYLIST_MODE and toasts the message if given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {

		// Set playlist shuffle mode.
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}

		// Set shuffle mode of the AudioService playlist.
		if (audioService != null) {
			Playlist list = audioService.getPlaylist();
			if (list != null) {
				list.setShuffleMode(shuffleMode);
			}
		}

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}

	/**
	 * Takes the mode from the playlist, else the service, else SEQUENTIAL; result starts null, so
	 * the branch below always runs.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Save the list scroll position and the current track to the preferences.
	 */
	private void savePlaybackPosition() {
		// The first visible row and its pixel offset are stored so setSelectionFromTop in
		// updateList returns to the same spot even mid-row. Example: row 7 scrolled 30 px up gives
		// listIndex 7 and listTop -30.
		int listIndex = getListView().getFirstVisiblePosition();
		View topItem = getListView().getChildAt(0);
		int listTop = (topItem == null) ? 0 : topItem.getTop();
		SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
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
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareMenuEnabled false, as initialized, the share item is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					// ShareActionProvider ranks its share targets using this history file.
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					Intent intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Inflate options menu items common to all activities.
		menuInflater.inflate(R.menu.default_options_menu, menu);

		// Enable manual refresh item.
		if (needRefreshAction) {
			// A progress request made before the menu existed is shown now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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

	/**
	 * Handle selection of an item in the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		final int id = item.getItemId();
		switch (id) {
			case R.id.share: {
				Intent intent = createShareIntent();
				startActivity(intent);

				returnValue = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio94842.this, audioService.getClass());
					startService(serviceIntent);
				}
				returnValue = true;
				break;
			}

			// Enable manual refresh.
			case R.id.refresh: {
				// Save the list position and current track so they can be restored.
				savePlaybackPosition();

				// Kick off refresh of the list contents.
				expandPlaylist();

				returnValue = true;
				break;
			}

			// Toggle shuffle.
			case R.id.shuffle_mode_on: {
				// The shuffle items leave returnValue false, so the selection also reaches
				// ThemeHelper and the superclass below.
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// Toggle repeat.
			case R.id.repeat_mode_off: {
				// Repeat changes require a playlist; without one the item falls through to the
				// default handling.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(Radio94842.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;
			}
		}

		// Pass along other selections to superclass.
		if (!returnValue) {
			// Unhandled items go to ThemeHelper first, then to the superclass.
			if (!ThemeHelper.handleOptionsItem(this, item)) {
				returnValue = super.onOptionsItemSelected(item);
			} else {
				returnValue = true;
			}
		}

		return returnValue;
	}

	private boolean isPlayingThisPlaylist() {
		// False while no service is held or no playlist exists; otherwise Playlist.isSamePlaylist
		// decides.
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Prepare the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Each entry carries the list position as item id and its action as group id;
		// onContextItemSelected adds playlistOffset again to reach the track.
		int position = info.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				// Add "Track info" menu item.
				menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add "Set as Ringtone" menu item.
			if (ringtoneEnabled) {
				// The ringtone entry also needs telephony; hasTelephony returns true unless the
				// phone type is NONE.
				if (hasTelephony()) {
					menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			// Add "Set as Notification sound" menu item.
			if (notificationEnabled) {
				menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			// Add "Set as Alarm sound" menu item.
			if (alarmEnabled) {
				menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			// Add "Share" menu item.
			if (shareEnabled) {
				menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle selection of an item in the context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean returnValue = false;

		int menuPosition = item.getItemId();
		// -1 marks entries that are not per-track, which go to the superclass.
		if (menuPosition != -1) {
			int position = playlistOffset + menuPosition;

			final int menuId = item.getGroupId();
			switch(menuId) {
				// Set as ringtone.
				case 1: {
					if (ringtoneEnabled) {
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					returnValue = true;
					break;
				}

				// Set as Notification sound.
				case 2: {
					if (notificationEnabled) {
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					returnValue = true;
					break;
				}

				// Set as Alarm sound.
				case 3: {
					if (alarmEnabled) {
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					returnValue = true;
					break;
				}

				// Share.
				case 4: {
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String statusText = buildNowPlayingText(audioItem);
								if (statusText.length() == 0) {
									statusText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
		
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, statusText);
							} else {
								Toast.makeText(Radio94842.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio94842.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					returnValue = true;
					break;
				}

				// Get track info.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
		        			audioItem.getType().isLiveStream();
		        			pendingTrackInfoItem = audioItem;

		        			// The item is stored before showing the dialog, because
		        			// onPrepareDialog starts the fetch from pendingTrackInfoItem.
		        			showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					returnValue = true;
					break;
				}

				// Download and play.
				case 11: {
					// Download and play needs a cacheable, non-live item; with the cache service
					// held it is called directly, otherwise an intent with AUTOPLAY true starts
					// the cache service.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.getUri(), false, true);
							} else {
								Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}

					returnValue = true;
					break;
				}

				// Download.
				case 12: {
					// Same checks as download and play, with autoplay false.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.getType().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(audioItem.getUri(), false, false);
									} else {
										Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
																		getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
										serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
										startService(serviceIntent);
									}
								}
							}
						}
					}

					returnValue = true;
					break;
				}

				// Cancel download.
				case 13: {
					// Cancelling needs the cache service reference; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}

					returnValue = true;
					break;
				}

				// Delete cached item.
				case 19: {
					// Deletion goes to the cache service directly when held, otherwise through a
					// DELETE intent for the item's URI.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
							} else {
								Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
																getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
								startService(serviceIntent);
							}
						}
					}

					returnValue = true;
					break;
				}

				// Play.
				case 15:
				// Group ids 14 and 15 both play the chosen track.
				case 14: {
					playTrackAt(position);

					returnValue = true;
					break;
				}

				// Pause playback if this playlist is playing this track.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean doPause = false;
						// Pause and stop act only when this playlist is the service's and the
						// chosen track is its current one; for any other track they do nothing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							doPause = true;
						}

						if (doPause) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio94842.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					returnValue = true;
					break;
				}

				// Stop playback if this playlist is playing this track.
				case 17: {
					if (audioService != null && playlist != null) {
						boolean doStop = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							doStop = true;
						}

						if (doStop) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio94842.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					returnValue = true;
					break;
				}

				// Reset the stored position of the track.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean updated;
						// For the playing track the service position is reset and the cached byte
						// count set to 0; for other tracks only the byte count is reset, which
						// needs the cache service. Rows are redrawn only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							if (audioCacheService != null) {
								audioCacheService.setBytes(playlist.getUri(position), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setBytes(playlist.getUri(position), 0);
							updated = true;
						} else {
							updated = false;
						}

						if (updated) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					returnValue = true;
					break;
				}

				default:
					// Unknown groups return the superclass result directly.
					return super.onContextItemSelected(item);
			}
		} else {
			returnValue = super.onContextItemSelected(item);
		}

		return returnValue;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 0: {
				dialog = DialogFactory.create(this);
				break;
			}

			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it each time the dialog
				// is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Clearing the flag keeps the dialog from being refilled or saved as
							// showing.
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
				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Allow user to cancel loading.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {						
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel does work only while a fetch is running; the dialog is removed,
						// not just dismissed, so it is created afresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Each optional field shows its heading, divider line and text only when non-empty; a
			// missing title is replaced by the no-title string.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null)	header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null)	header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null)	header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null)	header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null)	header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// scrollTo is posted so it runs after the newly set description
								// has been laid out.
								scrollView.post(new Runnable() { 
				                    public void run() { 
				                    	scrollView.scrollTo(0, trackInfoScrollY);
				                    } 
								});
							}
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch: live streams query stream metadata,
			// asset tracks read tags through an asset file descriptor, and other tracks read tags
			// remotely. The listeners and the asset error path remove this dialog and show
			// DIALOG_SHOW_TRACK_INFO.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackInfoItem = item;

					MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo metadata) {
							removeDialog(DIALOG_GET_TRACK_INFO);
							pendingTrackInfoItem = null;

							// Identity comparison with ShoutcastInfo.empty() treats that shared
							// empty instance as no metadata.
							if (metadata != null && metadata != ShoutcastInfo.empty()) {
					            String newline = System.getProperty("line.separator");
					            // With a song title, the dialog title becomes the station title, a
					            // blank line, then the song, as in "Station", two line separators,
					            // "Song".
					            if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
					            }

					            // The status line reads online when getStatus is non-zero;
					            // listener, peak, maximum listener and bitrate lines follow, each
					            // on its own line.
					            trackInfoShoutcast = "";
								trackInfoShoutcast += getString(
										metadata.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
								trackInfoShoutcast += newline + getString(
										R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()));
								trackInfoShoutcast += newline + getString(
										R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()));
								trackInfoShoutcast += newline + getString(
										R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()));
								trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()));
							} else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}

							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();

							// A fresh result starts the dialog scrolled to the top.
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							trackInfoTask = null;

							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					});
					// Stored before execute so cancelling the progress dialog can stop it.
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[]{item.getUri()});
				} else {
					pendingTrackInfoItem = item;

					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							removeDialog(DIALOG_GET_TRACK_INFO);
							pendingTrackInfoItem = null;

							trackInfoTitle = item.getTitle();
							if (metadata != null) {
								trackInfoArtist = metadata.getArtist();
								trackInfoAlbum = metadata.getAlbum();
								trackInfoYear = metadata.getYear();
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

							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;

						try {
							String assetFile = item.getUri();
							// Asset paths are relative to the playlist folder: file "a.mp3" in
							// folder "F" opens "F/a.mp3", and an empty folder leaves the URI as
							// is.
							String assetFolder = playlist != null ? playlist.getFolder() : "Radio94842/radio_playlist_464585_378700_94842";
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFile = assetFolder + "/" + assetFile;
							}
							final AssetManager assetMgr = getAssets();
			        		AssetFileDescriptor descriptor = assetMgr.openFd(assetFile);
							assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (final IOException ex) {
							// When the asset can't be opened, the dialog falls back to title and
							// description only; the fallback is posted so the dialog is not
							// removed while it is still being prepared.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// If can't load tags, just show the item title and
							// resource description.
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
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
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(infoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
				// Without a pending item, the progress dialog is removed from a posted runnable
				// and a toast reports the failure.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio94842.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasTelephony() {
		// Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE reports
		// none.
		boolean result = true;

		final TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyMgr != null) {
			if (telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	private void setAsSound(int position, int soundType) {
		// Checks run in order: external storage mounted, playlist present, valid index with an
		// item, not a live stream, and telephony for ringtones; each failure shows its own toast.
		// On success SetRingtoneService gets the item, the playlist folder and the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (!audioItem.getType().isLiveStream()) {
						if (hasTelephony() || !(soundType == RingtoneManager.TYPE_RINGTONE)) {
					        Intent intent = new Intent(Radio94842.this, SetRingtoneService.class);
					        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
					        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(intent);
						} else {
							Toast.makeText(Radio94842.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio94842.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio94842.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio94842.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio94842.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int soundType) {
		String result;
		if (soundType == RingtoneManager.TYPE_ALARM) {
			result = getString(R.string.alarm_sound);
		} else if (soundType == RingtoneManager.TYPE_NOTIFICATION) {
			result = getString(R.string.notification_sound);
		} else if (soundType == RingtoneManager.TYPE_RINGTONE) {
			result = getString(R.string.ringtone);
		} else {
			// Only alarm, notification and ringtone types have names; any other value throws, so
			// callers pass those RingtoneManager constants.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	/**
	 * Build an intent that shares info about the current item with other apps.
	 * @return Intent object.
	 */
	private Intent createShareIntent() {
		String statusText = "";
		// While the service is active, the text is listening_to around the now-playing text,
		// unless that is empty or the placeholder, plus the current item's URI when shareable,
		// joined by a space. Otherwise the playlist's current item is described, and empty text
		// falls back to the app name.
		if (audioService != null && audioService.isActive()) {
			String trackText = audioService.getNowPlayingText();
			if (trackText != null && trackText.length() > 0 && !trackText.equals(Radio94842.this.getString(R.string.no_track))) {
				statusText = getString(R.string.listening_to, trackText);
			}

			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null) {
				if (currentTrack.hasShareableUri()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += currentTrack.getUri();
				}
			}
		} else if (playlist != null) {
			// -1 means no current track, which leaves the app-name fallback.
			if (playlist.getCurrentIndex() != -1) {
				statusText = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		if (statusText.length() == 0) {
			statusText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, statusText);
		return intent;
	}

	/**
	 * Build a text string from an AudioItem object describing the track title and optionally
	 * artist, album, year, and URL, if available.
	 * @param currentTrack The track to describe.
	 * @return String object.
	 */
	private String buildNowPlayingText(AudioItem currentTrack) {
		String result = "";

		if (currentTrack != null) {
			// Untitled tracks fall back to the URI, or to empty text. Titled tracks get the
			// present parts of artist, album and year in parentheses, plus a shareable URI.
			// Example: title "Song", artist "A", album "B", no year gives "Song (A, B)".
			String trackTitle = currentTrack.getTitle();
			if (trackTitle == null || trackTitle.length() == 0) {
				String trackName = currentTrack.getUri();
				if (trackName != null && trackName.length() > 0) {
					trackTitle = currentTrack.getUri();
				} else {
					trackTitle = "";
				}
			} else {
				String trackArtist = currentTrack.getArtist();
				String trackAlbum = currentTrack.getAlbum();
				String trackYear = currentTrack.getYear();

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				if (currentTrack.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += currentTrack.getUri();
				}
			}

			result = trackTitle;
		}

		// Every result, even an empty one, is wrapped in the listening_to format string.
		result = getString(R.string.listening_to, result);
		return result;
	}

	/***************************************
	 * AudioService interface              *
	 ***************************************/
 
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the playlist to the service and plays its current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio94842.this, audioService.getClass());
					serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio94842.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio94842.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise the local playlist's index moves and the rows are redrawn without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio94842.this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio94842.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio94842.this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio94842.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on and is switched to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting
				// each new mode.
				switch (currentMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Repeat mode used for the playlist, as last stored by setRepeatMode.
	 * @return RepeatMode value.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		// A missing preference means OFF; a stored name that is not a RepeatMode constant makes
		// valueOf throw.
		return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Bring the playlist held by the audioService in line with the given playlist,
	 * keeping the current track where possible, then hand it to the audioService.
	 */
	private void updateAudioServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service's playlist differs from the playlist field, the current track
				// is carried over: the method returns without touching the service unless the two
				// are the same playlist by isSamePlaylist, then keeps the service index if it
				// still points at the service's current item.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise the current item is looked up in the new playlist, first as an
					// item, then by URI. Example: the item sits at 5 in newPlaylist, so index
					// becomes 5; when both lookups give -1, isValidIndex decides whether
					// setCurrentIndex runs.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service had a playlist, including when the
				// two were equal.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Whether the cached file for the given URI exists on storage.
	 */
	private boolean isCachedFilePresent(String uri) {
		// False when no cache service is held or the URI is null or empty; otherwise checks the
		// file at the path the cache service gives for it.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/***************************************
	 * Elapsed and total time indicators   *
	 ***************************************/

	/**
	 * Updater for the position on the progress bar.
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
			// Each run shows the service position, using 0:00 when it reports -1, and reschedules
			// itself one second later only while playing; it reposts on the seek bar when one is
			// held, else on the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String timeText = TimeFormatter.format(progress);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
	
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						String timeText = TimeFormatter.format(progress);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}
	
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	/********************************
	 * Refresh progress indicator   *
	 ********************************/

	/**
	 * Show animated refresh icon in ActionBar.
	 */
	private void showRefreshProgress() {
		// Before onCreateOptionsMenu has found the refresh item, the request is remembered there
		// and applied once the menu is created.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide animated refresh icon in ActionBar.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update buttons and track details from the audioService when it plays this playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			// Only this playlist's playback updates the controls. With an active service the title
			// is set if its view was dropped, the position text is updated and the one-second
			// updater restarts while playing; otherwise the time resets to 0:00.
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int time = audioService.getPosition();
					if (time != -1) {
						String timeText = TimeFormatter.format(time);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing before posting keeps a single updater chain running.
							currentTimeView.removeCallbacks(positionUpdater);
							currentTimeView.postDelayed(positionUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Kick off a transaction to load a playlist in a background thread.
	 * @param maxAgeMS Maximum age in milliseconds where the file will
	 * still be considered current.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.selrinex.Radio94842.PlaylistManager.action.LOAD", null, Radio94842.this,
									Radio94842_PlaylistManager.class);
		// PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED broadcast.
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94842_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Kick off a transaction to save the playlist in a background thread.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio94842.PlaylistManager.action.SAVE", null, Radio94842.this,
									Radio94842_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94842_playlist.json");
		// The manager saves its current playlist, so this one is set just before the request
		// starts.
		Radio94842_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Show the pause button while this playlist is playing, otherwise the play button.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		// Play shows unless this playlist is playing and pause is the reverse, so when both
		// buttons exist exactly one is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Show the specified text in a toast.
	 * @param message String object.
	 */
	private void showStatus(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				// The toast is created once and its text replaced, so rapid toggles don't queue
				// several toasts.
				statusToast = Toast.makeText(Radio94842.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Looked up lazily by setTimeText; the position updater and the blink timer use it once found.
	 */
	private TextView currentTimeView;
	private boolean blinkVisible = false;
	// Toggles the visibility of the current time while paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flips on each tick, alternating hidden and shown while the BlinkTimer runs.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private TextView trackTitleView;
	private String statusText;
	private void setTrackTitle(String title) {
		// statusText is set even when the view is missing, so it is saved with the instance state
		// and compared against the no-track string.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private SeekBar seekBar;
	private ImageView albumArtView;
	private ImageButton playButton, pauseButton, stopButton;

	private int rotation = -1;

	/**
	 * Brings the cache states of the playlist's tracks in line with storage and playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the playlist, both services and the cache settings through this
		 * reference.
		 */
		Radio94842 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// For each track, a complete cache entry whose file is missing, or with caching
				// disabled, is marked unsaved; queued entries start downloading when auto download
				// is on; PLAYING or STREAMING entries that are no longer current become STOPPED.
				// The current track's entry then takes the service's streaming, playing or paused
				// state.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is compared instead of the
					// service's current one.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on each pass, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.getUri();
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isComplete() && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.getState();
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.getType().isLiveStream()) {
										activity.audioCacheService.downloadItem(track.getUri(), false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the missing-file check runs.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.getUri();
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).isComplete()
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// The Boolean tells onPostExecute whether any entry changed and the rows need
			// redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Cancelled tasks skip the redraw even if entries changed.
			if (!isCancelled() && changed) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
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
