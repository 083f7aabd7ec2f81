/*
 * Runs a radio playlist screen: it shows the tracks in a list with play, pause, stop and seek
 * controls, and sends all playback to AudioService, which it binds in onStart and unbinds in
 * onStop. The playlist is either built directly from resource arrays or, when it is expandable,
 * loaded or expanded by the Radio97388_PlaylistManager service, which answers through broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position,
 * text and error broadcasts into UI updates, but only while this screen's playlist is the one the
 * service holds. Options and context menus set repeat and shuffle, share, ringtones, caching and
 * track info; track info is fetched by async tasks behind progress dialog 3 and then shown in
 * dialog 2.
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

public class Radio97388 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Holds -1 until onCreate resolves the theme through ThemeHelper.getThemeId; the same id is
	 * reused for the action bar in onStart and for the app name in share texts.
	 */
	int actionBarTheme = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart; STREAM applies only before the first
	 * onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * visible toast instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * True between onServiceConnected and onStop or a disconnect; bindRequested stops onStart from
	 * calling bindService again while a bind is already pending, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connect the service is cached, the UI refreshed and the pause blink restarted, and then
	 * the two playlists are reconciled: an empty or absent service playlist gets ours, while a
	 * matching one replaces ours, so the activity, adapter and service share one object and
	 * service-side changes to index and state show in the list directly.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.getService();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.syncPlaylist();
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);

				}
				// initialLoad is true only after a fresh onCreate; whichever of this callback and
				// populateList first sees both a playlist and a service starts track 0 when the
				// service is stopped, or paused on another playlist, and then clears the flag, so
				// this auto-start happens at most once per fresh creation.
				if (initialLoad) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist
									.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	/**
	 * Stores the bound cache service and asks it for the item named Radio97388_cache.dat; a
	 * disconnect clears the flag and drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.getService();
			cacheBound = true;
			cacheService.requestItem("Radio97388_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Each tick shows or hides the elapsed-time text and then flips blinkVisible; since
	 * blinkVisible starts false, the first tick hides the text, the second shows it, and so on.
	 * The timer is started while playback is paused and stopped with the text forced visible on
	 * any other state.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeText != null) {
				if (blinkVisible)
					timeText.setVisibility(View.VISIBLE);
				else
					timeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, writes it to the seek bar and the time text (0:00 when the
	 * position is -1), and reposts itself after 1000 ms only while the service is playing, so the
	 * loop ends by itself once playback stops. It posts on the seek bar when that view is known
	 * and otherwise on the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						progressSeekBar.setProgress(position);
						String elapsed = TimeFormatter.format(position);
						setTimeText(elapsed);
					} else {
						progressSeekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressSeekBar.postDelayed(progressUpdater, 1000);
				} else {
					final int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
		}
	}

	/**
	 * Acts only while isPlaylistPlaying holds, so broadcasts about another playlist leave this
	 * screen untouched. STATE_CHANGED is mapped onto the controls, blink and time text; the other
	 * actions update the seek position, the status line or show an error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent
							.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of an AudioService.PlaybackState
					// constant; Enum.valueOf throws IllegalArgumentException for any other name
					// and NullPointerException when the extra is absent.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}

						// Preparing already shows the pause button, as Playing does, and resets
						// the seek bar and the time to 0:00 for the new track.
						Radio97388.this.updatePlayPauseButtons(true);

						if (blinkTask != null && timeText != null) {
							blinkTask.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						if (progressSeekBar != null)
							progressSeekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTask != null && timeText != null) {
							blinkTask.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;

					case Stopped:
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (progressSeekBar == null)
							progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressSeekBar != null)
							progressSeekBar.setProgress(0);
						setTimeText("0:00");
						Radio97388.this.updatePlayPauseButtons(false);

						if (blinkTask != null && timeText != null) {
							blinkTask.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						// After a stop the status line is blanked, except when it already shows
						// the no_track text, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;

					default:
						break;
					}

					// Force list item icon updates
					final BaseAdapter adapter = (BaseAdapter) Radio97388.this.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					// The position comes from the SEEK_POSITION extra, 0 when missing; both
					// branches format it the same way and only the seek bar update depends on the
					// view being found.
					if (progressSeekBar == null)
						progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
					if (progressSeekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.selrinex.extra.SEEK_POSITION", 0);
						progressSeekBar.setProgress(seekPosition);
						String elapsed = TimeFormatter.format(seekPosition);
						setTimeText(elapsed);
					} else {
						final int position = intent.getIntExtra(
								"com.selrinex.extra.SEEK_POSITION", 0);
						final String elapsed = TimeFormatter.format(position);
						setTimeText(elapsed);
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no_track string. Non-empty text that
					// arrives while the service is Stopped is replaced by an empty string, unless
					// the status line currently shows no_track, in which case the new text is
					// kept.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped)
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					setStatusText(nowPlayingText);
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					// A null ERROR_MESSAGE leaves the status line as it was.
					String errorMessage = intent
							.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97388 radio;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, reapply the
	 * saved repeat mode and the current shuffle mode, hand it to the service and refill the list;
	 * LOADED also saves the playlist and refreshes the controls, while EXPANDED hides the refresh
	 * spinner. PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR with status
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the old playlist:
				// true when the service has no playlist or is playing the old one, false when no
				// service is bound.
				final boolean audioServiceUpdateRequired = audioService == null ? false
						: (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read first, because getPlaylistMode reads the shuffle mode of
				// whatever playlist is current, and the user's choice must survive the swap.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();

				final Playlist currentPlaylist = Radio97388_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(playlistMode);

					syncPlaylistToService(Radio97388.this, playlist);
					populateList(getListView());
					// savePlaylist registers this playlist as the manager's current one before
					// sending SAVE, so the manager writes the freshly loaded list.
					savePlaylist();

					if (audioServiceUpdateRequired && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}

			} else if ("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as for a loaded playlist; no save is sent here because
				// expandPlaylist asks the manager to save after expanding.
				final boolean audioServiceUpdateRequired = audioService == null ? false
						: (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();

				final Playlist currentPlaylist = Radio97388_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(playlistMode);

					syncPlaylistToService(Radio97388.this, playlist);
					populateList(getListView());

					if (audioServiceUpdateRequired && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				hideRefreshProgress();

			} else if ("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selrinex.Radio97388.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must be the name of a PlaylistStatus constant, or valueOf
					// throws IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
	 * Added to list positions in the click and context-menu handlers to turn them into playlist
	 * indexes; with its default of 0 the two are equal.
	 */
	private int positionOffset;
	private Playlist playlist;
	private CacheLoadTask playlistLoader;
	/**
	 * Set from savedInstanceState being null in onCreate and cleared once the first auto-start
	 * check has run.
	 */
	private boolean initialLoad;
	/**
	 * Only the share entry of the context menu is enabled by these defaults; onContextItemSelected
	 * checks the same flags again before acting.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Chooses between a ShareActionProvider on the share menu item and removing that item from the
	 * options menu.
	 */
	private boolean shareProviderEnabled = false;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager; it is saved
	 * and restored across recreation and decides the work done in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private static boolean sFirstLaunch = true;
	/**
	 * Filled in onSaveInstanceState or onRestoreInstanceState and applied once in onResume, then
	 * set to null so a later resume does not jump back.
	 */
	private Parcelable listState;
	private boolean blinkVisible = false;
	/**
	 * Set in onRetainNonConfigurationInstance and reset at every onPause.
	 */
	private boolean retainingInstance;
	private static ThemeHelper.ThemeResolver sTitleHelper = new ThemeHelper.ThemeResolver();
	/**
	 * The track info strings and scroll offset survive recreation through the saved-state bundle,
	 * so dialog 2 can be rebuilt with the same content.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * Non-null only while the options menu keeps the refresh item; showRefreshProgress defers the
	 * spinner while it is null.
	 */
	private MenuItem refreshMenuItem;

	private AudioService audioService;

	private AudioCacheService cacheService;

	private TextView titleText;

	private SeekBar progressSeekBar;

	private TextView timeText;

	private ImageView thumbnailImage;

	private String statusText;
	private ImageButton pauseButton;

	private ImageButton playButton;

	private ImageButton stopButton;

	/**
	 * Created on the main thread, so posted runnables run there after the current callback, such
	 * as onPrepareDialog, has returned.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * The item whose info is being fetched; set before showDialog(3), cleared when a result
	 * arrives or the fetch is cancelled, and saved under GettingTrackInfo.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Set when a spinner is requested before the menu exists; onCreateOptionsMenu then shows it.
	 * hideRefreshProgress always clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Hands the given playlist to the service without losing the service's place in it. If the
	 * service holds a playlist equal to activity.playlist, only the playback state is copied. If
	 * it holds an unequal version of the same playlist, the service's current item is located in
	 * the new list, and if it holds a different playlist nothing is changed at all. With no
	 * service playlist the new one is handed over directly.
	 */
	private static void syncPlaylistToService(Radio97388 activity, Playlist playlist) {
		if (activity.audioService == null || playlist == null)
			return;

		Playlist servicePlaylist = activity.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.resetSeed();
			if (!servicePlaylist.isEqualTo(activity.playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist))
					return;

				// The service's index is kept only when its item is still the service's current
				// item. Otherwise the current item is searched by identity and then by URI; for
				// example, if the current item now sits at index 5, index 5 becomes current, and
				// an index not found leaves the playlist's index unchanged.
				int newPosition = servicePlaylist.getCurrentIndex();
				if (newPosition == -1
						|| !AudioItem.areSame(
								servicePlaylist.getItem(newPosition),
								activity.audioService.getCurrentItem())) {
					AudioItem currentItem = activity.audioService.getCurrentItem();
					if (currentItem != null) {
						newPosition = playlist.indexOf(currentItem);
						if (newPosition == -1)
							newPosition = playlist.indexOfUri(currentItem.getUri());
					} else
						newPosition = -1;
				}

				if (playlist.isValidIndex(newPosition))
					playlist.setCurrentIndex(newPosition);
			}

			playlist.setPlaybackState(activity.audioService.getState());
		}

		activity.audioService.setPlaylist(playlist);
		activity.audioService.syncPlaylist();
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service gives for that URI.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Inflates the control bar into the stub, wires the buttons, applies the theme, restores saved
	 * fields and then picks the playlist source. When the manager is idle, an expandable playlist
	 * is requested through loadPlaylist and any other playlist is built at once from the resource
	 * arrays; when the manager is busy, only the expandable flags are set and the spinner shows
	 * while it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated control bar keeps the id from its own layout instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			final View playbackControlsView = stub.inflate();

			if (playbackControlsView == null)
				stub.setVisibility(View.GONE);
			else {
				TextView trackTitleText = (TextView) playbackControlsView
						.findViewById(R.id.track_title);
				if (trackTitleText != null) {
					try {
						// If ColorParser rejects the string, the exception is caught and the title
						// keeps the color from its layout.
						trackTitleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {

					}
				}
			}
		}

		// Set up button click listeners for controls bar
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

		if (actionBarTheme == -1)
			actionBarTheme = ThemeHelper.getThemeId(this);
		final ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, sTitleHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, ab, actionBarTheme);
		}

		final ListView listView = getListView();

		registerForContextMenu(listView);

		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A track info fetch that was in progress counts the same as an open track info
			// dialog; both make the playlist load below use a maximum age of 0.
			gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		initialLoad = savedInstanceState == null;
		if (!Radio97388_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97388_track_types,
					R.array.Radio97388_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is passed to the manager as MAX_AGE_MILLISECS: 0 when track info
				// was open or being fetched, otherwise 86,400,000 ms, which is 24 × 60 × 60 ×
				// 1000, one day.
				if (showingTrackInfo || gettingTrackInfo)
					loadPlaylist(0L);
				else
					loadPlaylist(86400000L);
			} else {
				// A non-expandable playlist is built straight from the track resource arrays, so
				// the list can be filled at once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				playlist = builder
						.setFolder("Radio97388/radio_playlist_464585_378700_97388")
						.setResources(this, R.array.Radio97388_track_files,
								R.array.Radio97388_track_titles,
								R.array.Radio97388_track_descriptions,
								R.array.Radio97388_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				populateList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97388_track_types,
						R.array.Radio97388_track_files);
				// Only a fresh creation recomputes these flags; after recreation the values
				// restored from the bundle are kept.
				needRefreshAction = playlistExpandable;
			}
			if (Radio97388_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			final Display display = wm.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}
	}

	/**
	 * Binds the audio service unless bound or a bind is pending, and registers the three
	 * receivers, each guarded by a null check so a repeated onStart cannot register twice. onStop
	 * unregisters each receiver and sets it to null, which keeps the two methods paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarTheme);
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent eventIntent = new Intent("com.selrinex.audio.action.START", null,
					this, AudioService.class);
			eventIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(eventIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.selrinex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.selrinex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
			.addAction("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
			.addAction("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
			.addAction("com.selrinex.Radio97388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selrinex.Radio97388.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		// Does nothing until the service is connected; onServiceConnected calls it again once the
		// binding completes.
		updatePlaybackUi();
	}

	/**
	 * When the screen comes back, an expandable playlist is re-read by manager status: EXPANDED
	 * triggers a new expansion, SAVED a load with a maximum age of one day, and other states do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			final PlaylistStatus status = Radio97388_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the list scroll position once, after the adapter has been set in onCreate.
		if (listState != null) {
			getListView().onRestoreInstanceState(
					listState);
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
	 * Writes the list scroll position and the playlist's player state and index to preferences at
	 * every pause, so populateList can restore them later.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	}

	/**
	 * Undoes what onStart set up: saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache sync, unbinds the service, unregisters the receivers
	 * and stops the blink and progress loop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio97388_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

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

		// Setting the cached views to null makes setStatusText, setTimeText and the receivers look
		// them up again after the next start.
		titleText = null;

		progressSeekBar = null;

		// The blink and the progress updates are started again by onServiceConnected and
		// updatePlaybackUi after the next onStart.
		if (blinkTask != null)
			blinkTask.stop();
		if (timeText != null) {
			timeText.setVisibility(View.VISIBLE);
			timeText.removeCallbacks(progressUpdater);
		}

		// Hides the spinner and clears the deferred request, so a restarted screen shows it only
		// when asked again.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	/**
	 * Cancels any running track info fetch and drops the service reference and the thumbnail
	 * drawables when the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		final AudioService ph = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		if (thumbnailImage != null) {
			thumbnailImage.setImageDrawable(null);
			thumbnailImage.setBackgroundDrawable(null);
			thumbnailImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate or onRestoreInstanceState under the same
	 * name, so a renamed key silently loses that value after rotation. The track info scroll
	 * offset is read from the dialog view only while the dialog is showing; otherwise the last
	 * stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				final int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState
				.getParcelable("listState");

	}

	/**
	 * Registers a playlist with only folder, modes and owner set as the manager's current
	 * playlist, then sends EXPAND with the resource array ids, the JSON file name and
	 * SAVE_AFTER_EXPANDING set to true; the manager answers with PLAYLIST_EXPANDED or ERROR. When
	 * the builder returns null, a toast is shown, the existing playlist is listed and no service
	 * or spinner is started.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.selrinex.Radio97388.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97388_PlaylistManager.class);
		boolean startService = true;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		Playlist currentPlaylist = builder
				.setFolder("Radio97388/radio_playlist_464585_378700_97388")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (currentPlaylist != null) {
			Radio97388_PlaylistManager.setCurrentPlaylist(currentPlaylist);

			intent.putExtra(
					"com.selrinex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio97388_track_files);
			intent.putExtra(
					"com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio97388_track_titles);
			intent.putExtra(
					"com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio97388_track_descriptions);
			intent.putExtra(
					"com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio97388_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
					"Radio97388_playlist.json");
			intent.putExtra(
					"com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
		} else {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.unable_to_expand_playlist),
					Toast.LENGTH_LONG).show();
			startService = false;
			populateList(getListView());
		}
		if (startService) {
			startService(intent);

			showRefreshProgress();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the listIndex and listTop written by savePlaybackState, 0 and 0 when none were saved.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio97388);
				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(
						index, top);
			}

			// Same auto-start rule as in onServiceConnected; whichever runs first with both a
			// playlist and a service does it and clears initialLoad.
			if (initialLoad && playlist != null && audioService != null) {
				final boolean playlistShowing = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistShowing)) {
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Requires the list adapter to be set, since the item is read from it by position. With an
	 * item and a service, the playlist goes to the service and a play intent carries TRACK_INDEX.
	 * titleText is set to null so updatePlaybackUi rereads the now-playing text; when unbound, the
	 * bind's onServiceConnected refreshes the UI instead.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			final Intent playNotificationIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			playNotificationIntent.putExtra("com.selrinex.extra.TRACK_INDEX",
					position);
			startService(playNotificationIntent);

			titleText = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playNotificationIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(final ListView list, final View view,
			final int position, final long id) {
		// List position plus positionOffset gives the playlist index; a negative result is
		// ignored.
		final int origPosition = position + positionOffset;
		if (origPosition >= 0) {
			playTrackAt(origPosition);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
	 * the com.selrinex.AudioActivity preferences with a synchronous commit, and shows a toast only
	 * for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		final SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local and the service playlist, which may be the same object, and
	 * stores its name under PLAYLIST_MODE in the same preferences as the repeat mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			final String message) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		final Playlist servicePlaylist = audioService == null ? null : audioService
				.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(shuffleMode);
		}
		final SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {

		// Order of sources: the local playlist, then the service, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode result = null;

		if (result == null)
			if (playlist != null)
				result = playlist.getShuffleMode();
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return result;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
		// RepeatMode constant.
		return Playlist.RepeatMode.valueOf(
				getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void savePlaybackState() {
		// Example: when row 12 is the first visible row and its top sits 30 pixels above the list,
		// listIndex 12 and listTop -30 are stored, and populateList later calls
		// setSelectionFromTop(12, -30). An empty list stores a top of 0.
		final int index = getListView().getFirstVisiblePosition();

		final View topView = getListView().getChildAt(0);
		final int top = topView == null ? 0 : topView.getTop();

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);
				prefsEditor.putInt("listTop", top);

				if (playlist != null) {
					prefsEditor.putString("playerState", playlist
							.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist
							.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Inflates the radio menu and then the default menu into the same Menu. The share item either
	 * gets a ShareActionProvider with a fresh share intent or is removed. The refresh item is kept
	 * only when needRefreshAction is set, and a spinner deferred by showRefreshProgress is shown
	 * at this point.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareProviderEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider acp = (ShareActionProvider) item.getActionProvider();
				if (acp != null) {
					acp.setShareHistoryFileName("share_history.xml");
					acp.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();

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
	 * processed marks the handled cases; the shuffle cases leave it false, so ThemeHelper and
	 * super still receive those items after the mode has changed. Repeat items count as handled
	 * only when a playlist exists, and goto_current_track shows the no_current_track toast and
	 * counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			processed = true;
			break;

		case R.id.share:
			final Intent shareIntent = createShareIntent();
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			processed = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				processed = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				final AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;
		default:
			break;
		}

		// Short-circuit order: this handler first, then ThemeHelper, then the superclass.
		return processed || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Compares playlists only, not playback state, so it is also true while the service is stopped
	 * on this playlist; false while either side is missing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService == null || playlist == null ? false
				: (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds the menu only for a valid playlist index. Each item's id is the raw list position, to
	 * which onContextItemSelected adds positionOffset again. The groups follow a fixed mapping: 6
	 * is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share, and
	 * onContextItemSelected switches on the same numbers.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {

		int groupId = 1;

		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		final int position = info.position + positionOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as reported by hasPhoneService.
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(groupId, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(groupId = 2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(groupId = 3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(groupId = 4, info.position, 0,
						R.string.audio_context_menu_share);

		}
	}

	/**
	 * Dispatches on the item's group: the ringtone groups and share act only when their flags are
	 * on, 14 and 15 play the row, 6 opens track info, 16 and 17 pause or stop the row if it is the
	 * service's current track, 18 resets its progress, 19 deletes its cached file, 11 and 12
	 * download it and 13 cancels a download. An item id of -1 skips all of them.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean processed = false;

		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int origItemId = itemId + positionOffset;

			switch (item.getGroupId()) {
			case 1:
				// Disabled entries still count as handled, so super is not called for them.
				if (ringtoneMenuEnabled) {
					setTrackAsRingtone(origItemId,
							RingtoneManager.TYPE_RINGTONE);
				}
				processed = true;
				break;
			case 2:
				if (notificationMenuEnabled) {
					setTrackAsRingtone(origItemId,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				processed = true;
				break;
			case 3:
				if (alarmMenuEnabled) {
					setTrackAsRingtone(origItemId,
							RingtoneManager.TYPE_ALARM);
				}
				processed = true;
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem selectedItem = playlist
								.getItem(origItemId);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								String appName = ThemeHelper
										.getAppName(this, actionBarTheme);
								nowPlayingText = getResources()
										.getString(R.string.listening_to,
												appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				processed = true;
				break;

			case 14:
				playTrackAt(origItemId);
				processed = true;
				break;
			case 15:
				playTrackAt(origItemId);
				processed = true;
				break;
			// Only records the item and shows progress dialog 3; onPrepareDialog for id 3 starts
			// the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(origItemId);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				processed = true;
				break;
			// Pause and stop are sent only when the row is the current track of the playlist the
			// service is playing; otherwise the item is still counted as handled.
			case 16:
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
								.isCurrentIndex(origItemId))) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			case 17:
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
								.isCurrentIndex(origItemId))) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			// For the service's current track the playback position is reset as well; for any row
			// with a bound cache service the cached byte count for its URI is set to 0, and the
			// list is redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playlistChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(origItemId)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null)
							cacheService.setBytes(
									playlist.getUri(origItemId), 0);
						playlistChanged = true;
					} else if (cacheService != null) {
						cacheService.setBytes(
								playlist.getUri(origItemId), 0);
						playlistChanged = true;
					}
					if (playlistChanged) {
						final BaseAdapter adapter = (BaseAdapter) Radio97388.this
								.getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				processed = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(origItemId);
					if (selectedItem != null) {
						// Uses the bound cache service when there is one, otherwise sends a DELETE
						// intent with the item's URI to start AudioCacheService.
						if (cacheService != null)
							cacheService.deleteItem(selectedItem.getUri());
						else {
							final Intent intent = new Intent(
									"com.selrinex.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.selrinex.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				processed = true;
				break;
			// Groups 11 and 12 differ only in auto-play, true for 11 and false for 12, passed
			// either as the last downloadItem argument or as the AUTOPLAY extra. Items that are
			// not cacheable, and live streams, are skipped.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(origItemId);
					if (selectedItem != null && selectedItem.isCacheable()
							&& !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(selectedItem.getUri(), false, true);
						}
						else {
							final Intent intent = new Intent(
									"com.selrinex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.selrinex.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra(
									"com.selrinex.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				processed = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(origItemId);
					if (selectedItem != null && selectedItem.isCacheable()
							&& !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(selectedItem.getUri(), false, false);
						}
						else {
							final Intent intent = new Intent(
									"com.selrinex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.selrinex.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra(
									"com.selrinex.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				processed = true;
				break;
			case 13:
				// Cancelling a download needs a bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(origItemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
				processed = true;
				break;
			default:
				break;
			}
		}

		if (!processed)
			return super.onContextItemSelected(item);

		return true;
	}

	/**
	 * Id 0 comes from DialogFactory. Id 2 is the track info dialog, and its view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; OK or cancel clears
	 * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the fetch and
	 * removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(Radio97388.this);
			break;

		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dlg,
						final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dlg) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
			.setMessage(getResources().getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dlg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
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

		// Each of artist, album, year, stream status and description is shown with its heading and
		// rule only when its value is non-empty; otherwise all three views are set to GONE.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else
						titleText.setText(getResources().getString(
								R.string.track_has_no_title));
				}

				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView valueText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (valueText != null)
						valueText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView
						.findViewById(R.id.album_line);
				valueText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (valueText != null)
						valueText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (valueText != null)
						valueText.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				valueText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (valueText != null)
						valueText.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView
						.findViewById(R.id.description_line);
				valueText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content and restores the offset saved before recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (valueText != null)
						valueText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams go to MetadataTask; other items go to AssetInfoTask when they are
			// assets and to RemoteTrackInfoTask otherwise. Each listener removes dialog 3, fills
			// the track info fields, resets the scroll and opens dialog 2.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (!audioItem.getType().isLiveStream()) {
					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// removeDialog rather than dismiss, so the next request builds a fresh
							// progress dialog.
							removeDialog(3);

							pendingTrackInfoItem = null;

							trackInfoTitle = audioItem.getTitle();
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
							trackInfoDescription = audioItem.getDescription();
							scrollPosition();

							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};

					if (audioItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(
								trackInfoListener);
						trackInfoTask = task;

						try {
							final String filename = audioItem.getUri();
							// The asset path is folder, slash and file name, for example folder a
							// and file b.mp3 give a/b.mp3; a null or empty folder gives the file
							// name alone. Without a playlist the fixed Radio97388 folder is used.
							final String folder = playlist != null ? playlist.getFolder()
									: "Radio97388/radio_playlist_464585_378700_97388";
							final String assetPath;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + filename;
							else
								assetPath = filename;

							// openFd throws an IOException when the asset cannot be opened, and
							// the catch below handles that case.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							// The fallback is posted to the handler so dialog 3 is removed and
							// dialog 2 shown after onPrepareDialog returns; it shows only the
							// title and description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										pendingTrackInfoItem = null;
										trackInfoTask = null;

										trackInfoTitle = audioItem.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.getDescription();
										scrollPosition();

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								trackInfoListener);
						trackInfoTask = task;

						task.execute(new String[] { audioItem.getUri() });
					}
				} else {
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(final ShoutcastInfo shoutcastInfo) {
							removeDialog(3);

							pendingTrackInfoItem = null;

							// Compared by reference against ShoutcastInfo.empty(), so only that
							// exact object counts as having no metadata.
							if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
								final String newline = System
										.getProperty("line.separator");
								// When a song title is known, it follows the item title after a
								// blank line.
								if (shoutcastInfo.getSongTitle().length() > 0)
									trackInfoTitle = audioItem.getTitle()
									+ newline
									+ newline
									+ shoutcastInfo.getSongTitle();
								else
									trackInfoTitle = audioItem.getTitle();

								String statusText;
								// Status 0 selects the offline text and any other value the online
								// text.
								if (shoutcastInfo.getStatus() == 0) {
									statusText = getResources().getString(
											R.string.metadata_status_offline);
								} else {
									statusText = getResources().getString(
											R.string.metadata_status_online);
								}

								// Five lines joined by the line separator: status, current and
								// unique listeners, peak listeners, maximum listeners and bitrate.
								trackInfoShoutcast = statusText
										+ newline
										+ getResources().getString(
												R.string.metadata_current_listeners,
												shoutcastInfo.getCurrentListeners(),
												shoutcastInfo.getUniqueListeners())
										+ newline
										+ getResources().getString(
												R.string.metadata_peak_listeners,
												shoutcastInfo.getPeakListeners())
										+ newline
										+ getResources().getString(
												R.string.metadata_max_listeners,
												shoutcastInfo.getMaxListeners())
										+ newline
										+ getResources().getString(
												R.string.metadata_bitrate,
												shoutcastInfo.getBitrate());
							} else {
								trackInfoTitle = audioItem.getTitle();

								trackInfoShoutcast = "";
							}

							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = audioItem.getDescription();

							scrollPosition();

							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					final MetadataTask task = new MetadataTask(
							metadataListener);
					trackInfoTask = task;

					task.execute(new String[] { audioItem.getUri() });
				}
			} else {
				// Without a pending item the progress dialog is removed from a posted runnable and
				// an error toast is shown.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio97388.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is returned; otherwise any phone type other
		// than PHONE_TYPE_NONE counts.
		boolean hasTelephonyService = true;
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			final int phoneType = manager.getPhoneType();
			hasTelephonyService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephonyService;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index, an item that is not a live stream
	 * and, for ringtones, a phone radio; each failed check shows its own toast. Otherwise
	 * SetRingtoneService is started with the item, its folder and the type, and its RINGTONE_SET
	 * or ERROR broadcast goes to ringtoneReceiver.
	 */
	private void setTrackAsRingtone(int position, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(
							position);
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(
								Radio97388.this,
								getResources().getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(Radio97388.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else {
						final Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.selrinex.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						setRingtoneIntent.putExtra(
								"com.selrinex.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						setRingtoneIntent
						.putExtra(
								"com.selrinex.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(setRingtoneIntent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					Radio97388.this,
					getResources().getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
	}

	/**
	 * Accepts only the three RingtoneManager types passed by setTrackAsRingtone; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeStr = null;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeStr = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeStr = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeStr = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeStr;
	}

	/**
	 * With an active service the text is listening_to around the now-playing title, skipped when
	 * empty or equal to no_track, plus the current item's URI after a space when it is shareable.
	 * For example, title X with shareable URI u gives the listening_to text for X followed by a
	 * space and u. Without an active service, the playlist's current item is used; an empty result
	 * falls back to listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + currentItem.getUri();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist
						.getCurrentItem());
			}
		}

		if (nowPlayingText.length() == 0) {
			String appName = ThemeHelper.getAppName(this,
					actionBarTheme);
			nowPlayingText = getResources().getString(
					R.string.listening_to, appName);
		}

		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return sendIntent;
	}

	/**
	 * Builds title (artist, album, year) with only the present parts, separated by commas: artist
	 * A with year Y and no album gives T (A, Y), and no details at all give just T. A shareable
	 * URI is appended after a space; without a title the URI alone is used. The result is then
	 * wrapped in listening_to in every case.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = null, album = null, year = null;
				artist = item.getArtist();
				album = item.getAlbum();
				year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText = title + " (";
					if (haveArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (haveAlbum)
							nowPlayingText = nowPlayingText + ", " + album;

						if (haveYear)
							nowPlayingText = nowPlayingText + ", " + year;
					} else if (haveAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (haveYear)
							nowPlayingText = nowPlayingText + ", " + year;
					} else if (haveYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + item.getUri();
				}
			}
			else
			{
				String file = item.getUri();
				if (file != null && file.length() > 0) {
					nowPlayingText = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Play hands the playlist to the service and sends the current index, 0 without a playlist.
	 * Previous and next go through the service while this playlist is playing; otherwise they only
	 * move the local playlist cursor and redraw the rows. The shuffle box toggles between
	 * SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					final Intent playNotificationIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					playNotificationIntent
					.putExtra("com.selrinex.extra.TRACK_INDEX", playlist == null ? 0
							: playlist.getCurrentIndex());
					playNotificationIntent.putExtra("com.selrinex.extra.PLAYER_TYPE",
							3);
					startService(playNotificationIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);

				}
			} else if (viewId == R.id.prev) {
				final BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));

				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));

				}

			} else if (viewId == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
				// the mode stored in preferences, and shows a toast for each step.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Puts the indeterminate progress layout into the refresh item when it exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu shows it once the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
			.setActionView(R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when a service is bound and holds this playlist. When the service is active, the
	 * status text is refreshed if titleText is not cached, the time text is set from the position
	 * and the one-second loop is restarted while playing; when inactive, the time reads 0:00. The
	 * play and pause buttons are updated in both cases.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistPlaying())
			return;

		if (audioService.isActive()) {
			if (titleText == null) {
				setStatusText(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && timeText != null) {
				// Removing before posting keeps at most one pending updater on the time text, so
				// repeated calls do not stack ticks.
				timeText.removeCallbacks(progressUpdater);
				timeText.postDelayed(progressUpdater, 1000);
			}

		} else
		{
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the JSON file if it is younger than maxAge; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent(
				"com.selrinex.Radio97388.PlaylistManager.action.LOAD", null, this,
				Radio97388_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio97388_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.selrinex.Radio97388.PlaylistManager.action.SAVE", null, this,
				Radio97388_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio97388_playlist.json");
		// The manager saves the playlist registered here, so it must be set before the SAVE intent
		// is sent.
		Radio97388_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean toggleOn_new) {

		// The pause button shows and the play button hides only when asked and this playlist is
		// the service's; in every other case the opposite, so one of the two is visible at a time.
		boolean toggleOn = toggleOn_new && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (toggleOn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (toggleOn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(final String value) {
		// Looks the view up again after onStop has cleared the cached reference.
		if (timeText == null)
			timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setText(value);
	}

	private void setStatusText(final String value) {
		// The text is stored even when the view is missing, so onSaveInstanceState still saves it.
		statusText = value;
		if (titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(value);
	}

	private void scrollPosition() {
		// Resets the saved offset so a newly filled track info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * On a background thread, walks the playlist and brings each cache entry in line with the
	 * playback service, then reports whether anything changed; onPostExecute redraws the rows when
	 * something did and the task was not cancelled. Each loop also stops early once the task is
	 * cancelled, as onStop does.
	 */
	final class CacheSyncTask extends
	AsyncTask {
		Radio97388 radio;

		@Override
		protected Object doInBackground(final Object[] params) {
			boolean playlistChanged = false;
			if (radio.playlist != null && radio.cacheService != null) {
				final boolean removeExisting = CacheSettings.isCacheEnabled();
				final boolean restoreQueuesOnStartup = CacheSettings.isAutoDownload();
				if (radio.audioService != null) {
					boolean audioPlaying = radio.playlist
							.isSamePlaylist(radio.audioService.getPlaylist());
					// When this playlist is the one playing, rows are compared with the service's
					// current item; otherwise with AudioItem.empty().
					AudioItem startPlayingFile = audioPlaying ? radio.audioService
							.getCurrentItem()
							: AudioItem.empty();

					int listSize = radio.playlist.size();
					for (int fi = 0; fi < listSize && ! isCancelled(); fi++) {
						AudioItem item = radio.playlist
								.getItem(fi);
						if (item == null)
							continue;

						final String filename = item.getUri();
						boolean isSelectedInService = item.isSameAs(startPlayingFile);
						if (radio.cacheService.hasItem(filename)) {
							final CacheItem cacheItem = radio.cacheService
									.getItem(filename);
							// A complete entry is marked not saved unless caching is enabled and
							// its file exists; for example, a complete entry whose file is missing
							// is marked not saved.
							if (cacheItem.isComplete()
									&& !(removeExisting && radio.cachedFileExists(filename))) {
								radio.cacheService.setSaved(filename, false);
								playlistChanged = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.getState();
							// QUEUED entries are downloaded again without auto-play when
							// auto-download is on and the item is cacheable and not a live stream.
							if (restoreQueuesOnStartup
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.getType().isLiveStream())
									radio.cacheService.downloadItem(
											item.getUri(), false, false);
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// Entries left in PLAYING or STREAMING are set to STOPPED unless
								// they are the service's current item on this playlist.
								if (!(audioPlaying && isSelectedInService)) {
									radio.cacheService.setState(filename,
											CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing,
						// depending on isStreaming, and PAUSED while paused.
						if (audioPlaying && isSelectedInService)
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setState(filename,
											CacheItem.CacheState.STREAMING);
									playlistChanged = true;
								} else {
									radio.cacheService.setState(filename,
											CacheItem.CacheState.PLAYING);
									playlistChanged = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setState(filename,
										CacheItem.CacheState.PAUSED);
								playlistChanged = true;
							}
					}
				} else {
					// Without a playback service only the saved-flag check runs.
					int playlistSize = radio.playlist.size();
					for (int f = 0; f < playlistSize && ! isCancelled(); f++) {
						AudioItem item = radio.playlist
								.getItem(f);
						if (item == null)
							continue;
						String filePath = item.getUri();
						if (radio.cacheService.hasItem(filePath)) {
							CacheItem cacheItem = radio.cacheService
									.getItem(filePath);
							if (cacheItem.isComplete()
									&& !(removeExisting && radio.cachedFileExists(filePath))) {
								radio.cacheService.setSaved(
										filePath, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				if (radio.playlist != null) {
					final AudioCacheService hs = radio.cacheService;
				}
			}
			// Returned boxed so onPostExecute can cast it back from Object.
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onPostExecute(final Object result) {
			final Boolean playlistChanged = (Boolean) result;
			// Results of a cancelled task are dropped, so no redraw follows after onStop.
			if (!isCancelled()) {
				if (playlistChanged) {
					final BaseAdapter adapter = (BaseAdapter) radio
							.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}
}
