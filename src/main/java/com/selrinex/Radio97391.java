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

public class Radio97391 extends SherlockListActivity implements View.OnClickListener {

	private static boolean firstRun = true;

	/**
	 * Shared by every instance of this activity; onCreate asks it to resolve the "list" name for
	 * the action bar setup.
	 */
	private static ThemeHelper.ThemeResolver helper = new ThemeHelper.ThemeResolver();

	/**
	 * Non-null exactly while registered: created and registered in onStart, then unregistered and
	 * cleared in onStop, so onStart never registers it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads the scroll position of its description.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog; saved across recreation and
	 * reset to 0 each time fresh track info arrives, so new info opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Section texts for the track info dialog, filled by the metadata listeners; a null or empty
	 * value hides that section's heading, divider and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up; it is saved
	 * under "GettingTrackInfo", and a non-null value on restore marks a fetch that was still
	 * pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch behind the progress dialog; cancelled when that dialog is cancelled or the
	 * activity is destroyed, and cleared by the listeners once a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * playlistExpandable means the playlist is loaded or expanded by the playlist manager service
	 * rather than built here; needsInitialSync is true only after a fresh create and is cleared
	 * once the first auto-play check has run.
	 */
	private boolean playlistExpandable, needsInitialSync, retainingInstance;
	/**
	 * List scroll state captured while saving or restoring instance state and applied exactly once
	 * in onResume.
	 */
	private Parcelable listState;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed;
	 * showRefreshing falls back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a spinner request made before the refresh item exists, so
	 * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item is
	 * kept at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Offset added to list positions to turn them into playlist indices, both for clicks and for
	 * context menu items.
	 */
	private int playlistStart;
	private Playlist playlist;
	private CacheLoadTask pendingLoader;
	/**
	 * Looked up lazily by id and cleared in onStop, so every use checks for null and looks it up
	 * again.
	 */
	private SeekBar progressBar;
	private TextView timeView, titleView;
	private ImageView albumArtView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * The text last passed to setTrackTitle; it is saved in the instance bundle and compared
	 * against the no-track string to decide when a stopped state may clear the title.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; most actions quietly do nothing while it
	 * is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled on every item, so
	 * cancelling stops its loop early.
	 */
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;

	// -1 until the action bar style has been looked up
	int actionBarStyle = -1;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showStatusToast, so quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding blocks a second bindService while a bind is still pending; the menu flags
	 * decide which context entries are offered and also whether their actions run; blinkVisible is
	 * the visibility the next blink tick applies.
	 */
	private boolean serviceBound = false, serviceBinding = false, ringtoneMenuEnabled = false,
			notificationMenuEnabled = false, alarmMenuEnabled = false, shareMenuEnabled = true,
			shareActionEnabled = false, blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 when no default display is
	 * available.
	 */
	private int displayRotation = -1;

	/**
	 * Reconciles this screen's playlist with the service's once the binding completes, and
	 * restarts UI updates that onStop had halted.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the shared ServiceBinder type, which hands back the service object
			// directly so its methods can be called in-process.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			// Runs before the playlist reconciliation below; isPlaylistActive compares against the
			// service's playlist as it stands at connection time.
			updateNowPlaying();
			if (null != audioService) {
				// If the playlist is active but paused, restart the time text
				// blinker
				if (isPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Three cases. If the service has no playlist or an empty one, it takes ours. If its
			// playlist matches ours, we adopt the service's instance so the current index and
			// state are shared. Otherwise both are left as they are.
			if (playlist != null) {
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if (existingPlaylist == null || existingPlaylist.size() == 0) {
						// Hand the activity's playlist to the service
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
					} else if (playlist.matches(existingPlaylist)) {
						// The service has a playlist loaded
						playlist = existingPlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						// Show the service's playlist in the list
						if (null != getListAdapter()) {
							((PlaylistAdapter) getListAdapter()).setPlaylist(existingPlaylist);
						}
					}
					// Auto-play on a fresh launch only. Track 0 starts when the service is
					// stopped, or when it is paused on some other playlist; if it is paused on
					// this playlist, nothing starts, and the user can resume with play.
					if (needsInitialSync) {
						final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
							playTrack(0);
						}
						needsInitialSync = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the audio connection; cacheBound then lets callers tell a
			// live cache service from a stale reference.
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			// Asks the cache service for this activity's own named data item as soon as it
			// connects.
			cacheService.requestItem("Radio97391_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any load that was waiting on the cache service is dropped along with the connection.
			pendingLoader = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, which makes the time blink
	 * while playback is paused; stopping the timer leaves the last visibility, so callers set
	 * VISIBLE afterwards.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second; it only reschedules itself while the service
	 * reports playing, so pausing or stopping ends the loop without any explicit removal.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none yet, and the time text then
					// reads 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					// Call again if playing
					if (audioService.isPlaying()) {
						// The next tick is posted on whichever view exists, the seek bar when
						// present and the time text otherwise.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					// Call again if playing
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Whether the cached copy of the given track exists on disk
	private boolean isCacheFilePresent(String uri) {
		// False when the cache service is not connected or the uri is null or empty; otherwise
		// checks the file at the path the cache service maps the uri to.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands a newly loaded playlist to the service, keeping the service's
	// current track where the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Before the new playlist replaces the service's, the service's current track is carried
		// over. If the service is on an unrelated playlist, the method returns without touching
		// it. Example: the service is playing uri X at index 4 of the old list and the expanded
		// list holds X at index 6; indexOf, or indexOfUri when items differ, finds 6, and that
		// becomes the new current index.
		if (audioService != null && newPlaylist != null) {
			final Playlist existing = audioService.getPlaylist();
			if (existing != null) {
				Playlist.resetSeed();
				// When the service already holds an equal copy of our playlist, the index search
				// is skipped, but the playback state is still copied onto the new list.
				if (!existing.isEqualTo(playlist)) {
					if (!existing.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept only if it still points at the item the service
					// reports as current; otherwise the new list is searched for that item.
					int index = existing.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Set up the service's playlist so it can play it
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflate the streaming audio player controls
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			// If nothing was inflated, the stub is hidden so the control area takes no space.
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			} else {
				final TextView view = (TextView) inflatedView.findViewById(R.id.track_title);
				if (view != null) {
					try {
						// If the colour string fails to parse, the exception is swallowed and the
						// title keeps its layout colour.
						view.setTextColor(ColorParser.parse("#bebebe"));
					} catch (final IllegalArgumentException e) {
					}
				}
			}
		}
		// Buttons are looked up only when still null, the same lazy pattern updatePlayButtons
		// uses; only play, pause and stop get this activity as click listener here.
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
		// The theme id is looked up once and then reused by onStart and the share text fallbacks.
		if (actionBarStyle == -1) {
			actionBarStyle = ThemeHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, helper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, actionBarStyle);
		}
		final ListView list = getListView();
		registerForContextMenu(list);
		boolean needsPlaylistExpand = false;
		// Restores the track info text, the dialog flags and the refresh state; a pending
		// track-info item also sets needsPlaylistExpand so the playlist is reloaded without
		// relying on an older saved copy.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needsPlaylistExpand = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved status text back into the title keeps messages such as errors
			// visible across rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play is considered only on a first launch, never after a configuration change, so
		// rotating the device does not restart a track.
		needsInitialSync = savedInstanceState == null;
		// When the manager is idle, an expandable playlist is requested from it, and results
		// arrive later by broadcast; a fixed playlist is built from the resource arrays and shown
		// at once.
		if (!Radio97391_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is not busy with this playlist, so set it up here
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97391_track_types,
					R.array.Radio97391_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to a day old, unless track info is being restored
				loadPlaylist(needsPlaylistExpand || showingTrackInfo ? 0 : 86400000L);
			} else {
				playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio97391/radio_playlist_464585_378700_97391")
						.setResources(this, R.array.Radio97391_track_files, R.array.Radio97391_track_titles,
								R.array.Radio97391_track_descriptions, R.array.Radio97391_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlayMode())
						.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
				refreshList(list);
			}
		} else {
			// The manager is busy, so its result will come by broadcast; on a fresh launch the
			// expandable flags are worked out here, while after recreation the restored flags are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97391_track_types,
						R.array.Radio97391_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner request is stored in startProgressWhenReady if the menu does not exist
			// yet.
			if (Radio97391_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		final ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, actionBarStyle);
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// The bind intent carries the start action and a player type extra;
				// BIND_AUTO_CREATE creates the service if it is not running.
				final Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this,
						AudioService.class);
				serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			// State, text, position, track and error broadcasts from the audio service all go to
			// AudioServiceReceiver, which ignores them unless this playlist is active.
			final IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the UI right away if the service is already connected; on a first bind the
		// connection callback does it instead.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the stopped state re-syncs an expandable playlist with the manager: an
		// EXPANDED status triggers a new expansion, SAVED reloads the file allowing a one-day age,
		// and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			final PlaylistStatus status = Radio97391_PlaylistManager.getStatus(this);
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
		// The saved list state is applied once and then dropped, so later resumes keep whatever
		// scroll position the user has.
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
		// Persists the list scroll position, the playback state and the current track so
		// refreshList can restore them later.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio97391_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also resets serviceBinding so the next onStart binds afresh.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Clearing these view references makes the lazy lookups run again, and because titleView
		// is null, updateNowPlaying rewrites the title after the next bind.
		titleView = null;
		progressBar = null;
		// The blinker and the progress updater are started again by onServiceConnected and
		// updateNowPlaying after the next onStart.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			// Removes any pending progress tick so the poller does not run while the screen is
			// stopped.
			timeView.removeCallbacks(progressUpdater);
		}
		hideRefreshing();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Cancels an unfinished track-info fetch so its listener does not run against a destroyed
		// activity, and releases the album art drawables.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is read from the live dialog only while it is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Stored for onResume, which applies it once the list has its adapter.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Builds an empty playlist shell that carries the folder, modes and owner, hands it to the
	 * manager through its static setter, and starts an EXPAND request with the resource array ids.
	 * The manager saves the file afterwards, and the result arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.selrinex.Radio97391.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97391_PlaylistManager.class);
		final Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97391/radio_playlist_464585_378700_97391")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlayMode())
				.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (playlist != null) {
			Radio97391_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio97391_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio97391_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio97391_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio97391_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97391_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Installs the adapter the first time and swaps its playlist afterwards, restores the list
	 * scroll saved by savePosition, and runs the pending first-launch auto-play check.
	 */
	private void refreshList(final ListView list) {
		if (list != null) {
			if (null == getListAdapter()) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97391));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				// listTop is the saved pixel offset of the first visible row, so the list returns
				// to the same partly scrolled spot, not just the same row.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// This check and the one in onServiceConnected share needsInitialSync, so whichever
			// finds both the playlist and the service first performs it, and the other then skips
			// it.
			if (needsInitialSync && playlist != null && audioService != null) {
				// Is the activity's playlist the one the service is using?
				final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}

	/**
	 * Marks the index as current, pushes the playlist to the service and sends the play action
	 * with TRACK_INDEX. It assumes adapter positions equal playlist indices, because the item is
	 * read from the adapter at the same index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				// Set up the service's playlist so it will be able to start
				// playing when its prepared
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				// Start up the audio service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
				startService(intent);
				// With titleView cleared, the updateNowPlaying call below rewrites the title,
				// since that method only sets the title when titleView is null.
				titleView = null;
				// If not yet bound, the play intent is also used to bind, and the connection
				// callback refreshes the UI when binding finishes.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// A negative index after adding the offset is ignored rather than passed to playTrack.
		final int index = playlistStart + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Applies the mode to both the service and this playlist and stores the enum name under
	 * REPEAT_MODE, where getRepeatMode and new playlists later find it; the toast only appears for
	 * a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		final SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
	}

	/**
	 * The service's playlist may be the very same object as ours after onServiceConnected adopts
	 * it, so setting the mode on both is harmless; the mode name is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		final SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
	}

	/**
	 * The saved preference wins, then this playlist's mode, then the service's, then SEQUENTIAL; a
	 * stored name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final String savedMode = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString(
				"PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (null == shuffleMode) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Use the default shuffle mode
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * The offset is the top of the first visible row's view, or 0 when the list has no rows; the
	 * current index may be -1 when no track is current.
	 */
	private void savePosition() {
		// Save the first visible position and its offset
		final int listIndex = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int listTop = (v == null) ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater supportMenuInflater = getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					final String historyFileName = "share_history.xml";
					shareActionProvider.setShareHistoryFileName(historyFileName);
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		supportMenuInflater.inflate(R.menu.default_options_menu, menu);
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
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// Saving the scroll position first lets refreshList put the list back at the same rows
		// once the expanded playlist arrives.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		// The shuffle cases leave handled false, so the item is also offered to ThemeHelper and
		// the superclass afterwards.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The repeat entries act only when a playlist exists; otherwise handled stays false and
		// the item falls through.
		case R.id.repeat_mode_off:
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
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		// An item not handled above goes first to the shared theme handler and only then to the
		// superclass.
		return (handled ? true : ThemeHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * True only when both the service and a playlist exist and the service is playing this same
	 * playlist; most UI updates are gated on it, so playback of another playlist does not drive
	 * this screen.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null
				? playlist.isSamePlaylist(audioService.getPlaylist())
				: false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item = null;
		int index = info.position + playlistStart;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries also need a phone; devices reporting no phone type are not offered
			// them.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int index = item.getItemId();
		if (index != -1) {
			index += playlistStart;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String trackText = buildShareText(trackItem);
							// buildShareText wraps its result in the listening-to string, so this
							// fallback to the app name only applies when that result is empty.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, actionBarStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						boolean isLiveStream = trackItem.getType().isLiveStream();
						trackInfoItem = trackItem;
						// Showing the progress dialog makes onPrepareDialog start the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
						if (cacheService != null) {
							// With a bound cache service the download is queued directly;
							// otherwise a DOWNLOAD intent starts the service with the same uri and
							// autoplay choice.
							cacheService.downloadItem(trackItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(trackItem.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.getUri());
					}
				}
				break;

			case 14:
				playTrack(index);
				break;

			case 15:
				playTrack(index);
				break;

			case 16:
				if (audioService != null && playlist != null) {
					final boolean isActive = isPlaylistActive();
					// Pausing applies only when this playlist is playing in the service and the
					// selected row is its current track.
					if (isActive && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (null != audioService && null != playlist) {
					boolean isActive = isPlaylistActive();
					if (isActive && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 18:
				if (null != audioService && null != playlist) {
					boolean deleted = false;
					boolean isActive = isPlaylistActive();
					// For the current track, the service position is reset first and then the
					// cache byte count is zeroed; for other tracks only the byte count is zeroed.
					// Either way the rows are redrawn.
					if (isActive && playlist.isCurrentIndex(index)) {
						// Release the track in the service before clearing its
						// cache priority
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						deleted = true;
						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(index), 0);
						}
					} else if (cacheService != null) {
						cacheService.setBytes(playlist.getUri(index), 0);
						deleted = true;
					}
					if (deleted) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.getUri());
						} else {
							final Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				// Unknown groups return here without the result assignment below, which marks
				// every handled group as consumed.
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2:
			// The view is inflated once per created dialog and kept in a field because
			// onPrepareDialog and onSaveInstanceState both need it after creation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// Clearing the flag when the dialog is dismissed or cancelled stops it
							// from reopening after the next rotation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch and removes the dialog, so the next
					// showDialog(3) builds a fresh one; without a running task, the cancel only
					// closes it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			dialog = progress;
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
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title falls back to a fixed string; the remaining sections are
					// hidden entirely instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							final ScrollView view = scroll;
							// Posted so the scroll happens after the dialog has laid out its
							// content; scrolling before layout would have nothing to scroll.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									view.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream is queried for its stream metadata; anything else is read for its
			// tags, from an asset file descriptor or a remote uri. Each path ends by removing the
			// spinner and showing dialog 2.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isLive = item.getType().isLiveStream();
				if (isLive) {
					trackInfoItem = item;
					// Fetch and show the stream's Shoutcast metadata
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(final ShoutcastInfo shoutcast) {
							removeDialog(3);
							trackInfoItem = null;
							// Compared by reference against the shared empty instance. Example:
							// title "Station" with stream title "Song" gives "Station", a blank
							// line, then "Song".
							if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
								String lineBreak = System.getProperty("line.separator");
								String title = item.getTitle();
								String streamTitle = shoutcast.getSongTitle();
								if (streamTitle.length() > 0) {
									trackInfoTitle = title + lineBreak + lineBreak + streamTitle;
								} else {
									trackInfoTitle = title;
								}
								StringBuilder status = new StringBuilder();
								// Any non-zero status counts as online; the lines below list
								// current and unique listeners, peak, maximum and bitrate, one per
								// line.
								boolean online = shoutcast.getStatus() != 0;
								String statusText = (online ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline));
								status.append(statusText);
								status.append(lineBreak);
								status.append(getString(R.string.metadata_current_listeners,
										shoutcast.getCurrentListeners(), shoutcast.getUniqueListeners()));
								status.append(lineBreak);
								status.append(getString(R.string.metadata_peak_listeners, shoutcast.getPeakListeners()));
								status.append(lineBreak);
								status.append(getString(R.string.metadata_max_listeners, shoutcast.getMaxListeners()));
								status.append(lineBreak);
								status.append(getString(R.string.metadata_bitrate, shoutcast.getBitrate()));
								trackInfoShoutcast = status.toString();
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
							showDialog(2);
						}
					};
					MetadataTask shoutcastTask = new MetadataTask(listener);
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					// Fetch and show the track's tag metadata
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							removeDialog(3);
							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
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
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					// Asset paths are relative to the playlist folder. Example: folder "F" and uri
					// "a.mp3" open "F/a.mp3"; an empty folder leaves the uri unchanged.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetUri = item.getUri();
							final String assetHome = playlist != null ? playlist.getFolder()
									: "Radio97391/radio_playlist_464585_378700_97391";
							if (assetHome != null && !"".equals(assetHome)) {
								assetUri = assetHome + "/" + assetUri;
							}
							task.execute(getAssets().openFd(assetUri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// When the asset cannot be opened, the dialog switch is posted so it
							// runs after this preparation returns, and the dialog then shows just
							// the title and description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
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
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to query, the spinner is removed and a toast is shown, both posted
				// to run after preparation finishes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio97391.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
									.show();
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
	 * Counts as having a phone when no telephony manager is available or its phone type is
	 * anything but NONE.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones a phone is present. Each failure shows its own
	 * toast; if all pass, the set-ringtone service receives the item, folder and type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null) {
					boolean isLiveStream = audioItem.getType().isLiveStream();
					if (!isLiveStream) {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
							service.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							service.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(service);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything other than the three RingtoneManager types used by the context menu.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * The playing service's now-playing text wins, followed by this playlist's current item and
	 * then the app name. Example: text "Song" with a shareable uri gives the listening-to string
	 * for "Song", a space, then the uri.
	 */
	private Intent createShareIntent() {
		String trackText = "";
		if (audioService != null && audioService.isActive()) {
			String text = null;
			text = audioService.getNowPlayingText();
			// The placeholder no-track text is not shared as if it were a song title.
			if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
				trackText = getString(R.string.listening_to, text);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				if (trackText.length() > 0) {
					trackText = trackText + " ";
				}
				trackText = trackText + audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = null;
			audioItem = playlist.getCurrentItem();
			trackText = buildShareText(audioItem);
		} else {
			trackText = "";
		}

		if (trackText.length() == 0) {
			trackText = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
		return shareIntent;
	}

	/**
	 * Builds "Title (Artist, Album, Year) uri" and skips missing parts. Example: title "Song", no
	 * artist, album "A", year "1999" gives "Song (A, 1999)". Without a title only the uri is used,
	 * and the result is always wrapped in the listening-to string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String trackText;
		if (audioItem != null) {
			trackText = audioItem.getTitle();
			if (trackText != null && trackText.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				haveArtist = artist != null && artist.length() > 0;
				haveAlbum = album != null && album.length() > 0;
				haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(trackText);
					builder.append(" (");
					if (haveArtist) {
						builder.append(artist);
						if (haveAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (haveYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (haveAlbum) {
						builder.append(album);
						if (haveYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (haveYear) {
						builder.append(year);
					}
					builder.append(")");
					trackText = builder.toString();
				}
				if (audioItem.hasShareableUri()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + audioItem.getUri();
				}
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					trackText = audioItem.getUri();
				} else {
					trackText = "";
				}
			}
		} else {
			trackText = "";
		}
		return getString(R.string.listening_to, trackText);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selrinex.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Tapping the shuffle box toggles between the two modes, reading the current one
				// through getPlayMode so a saved preference takes precedence.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycle to the next repeat mode
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
				// mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Reconciles cache entries with the playlist off the UI thread. Entries that are complete but
	 * no longer kept are unpinned, queued ones are downloaded again when auto-download is on, and
	 * the service's current track gets a PLAYING, STREAMING or PAUSED state. Its activity field
	 * must be assigned before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97391 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in for its
					// current track, so isCurrent is computed against that placeholder.
					AudioItem serviceItem = (isCurrentTrack ? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.getUri();
							boolean isCurrent = audioItem.isSameAs(serviceItem);
							if (activity.cacheService.hasItem(uri)) {
								// Unpin cached entries whose file is no longer kept
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.isComplete()) {
									// A complete entry stays pinned only when caching is enabled
									// and its file still exists on disk.
									if (!(keepCached && activity.isCacheFilePresent(uri))) {
										activity.cacheService.setSaved(uri, false);
										result = true;
									}
								}
								CacheItem.CacheState state = cacheItem.getState();
								if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
									// Download the file again
									if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
										activity.cacheService.downloadItem(audioItem.getUri(), false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming is reset to STOPPED
									// unless it is the service's current track.
									if (!isCurrentTrack || !isCurrent) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isCurrentTrack && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the unpinning step runs; playback states
					// are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.getUri();
							if (activity.cacheService.hasItem(uri)) {
								// Unpin cached entries whose file is no longer kept
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.isComplete()) {
									if (!(keepCached && activity.isCacheFilePresent(uri))) {
										activity.cacheService.setSaved(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			// True when any cache state was changed, which tells onPostExecute to redraw the rows.
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not touch the adapter, even if it had already changed states.
			if (!isCancelled()) {
				if (changed) {
					final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97391 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playlist manager results. Repeat comes from the saved preference and shuffle from
	 * getPlayMode on every new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = false;
				updateService = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlayMode();
				final Playlist newPlaylist = Radio97391_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
					savePlaylist();
					if (updateService) {
						// Set up the service's playlist so it can play it
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					updateNowPlaying();
					if (audioService != null) {
						// If the playlist is active but paused, restart the
						// text blinker
						if (isPlaylistActive()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist file could not be loaded; try expanding it
				expandPlaylist();
			} else if ("com.selrinex.Radio97391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				updateService = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlayMode();
				final Playlist newPlaylist = Radio97391_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
					if (updateService) {
						// Set up the service's playlist so it can play it
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// The spinner is hidden even when the manager produced no playlist.
				hideRefreshing();
			} else if ("com.selrinex.Radio97391.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant; only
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isActive = isPlaylistActive();
			if (isActive) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					// Handle state changed broadcasts
					String stateText = intent.getStringExtra("com.selrinex.extra.STATE");
					int playerType = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						// Stop the blink timer
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayButtons(false);
						// Start the blink timer
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// Reset the progress bar
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						// Stop the blink timer
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title only when it shows something other than the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						// Update the track title
						if (audioService != null) {
							final String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayButtons(true);
						// Stop the blink timer
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// Reset the progress bar and the time text
						if (null != progressBar) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
					}
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (null != progressBar) {
						int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text that arrives while
					// the service is stopped is blanked if a real status is already showing, so a
					// stopped player does not keep presenting a title.
					if (null == nowPlayingText || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Clear the text if the service is stopped and the text is
						// a normal status message
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					// Display an error message in the status area
					final String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results of the ringtone service need no update here
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * replays it.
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
	 * Acts only while this playlist is active. The title is written only when titleView is null,
	 * which happens after onStop or playTrack; otherwise broadcasts keep it current. The poller is
	 * removed before being posted, so at most one tick is pending.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// Call again if playing
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the age limit
	 * is passed through to it in milliseconds.
	 */
	private void loadPlaylist(long cacheMaxAge) {
		final Intent intent = new Intent("com.selrinex.Radio97391.PlaylistManager.action.LOAD", null, this,
				Radio97391_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97391_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.selrinex.Radio97391.PlaylistManager.action.SAVE", null, this,
				Radio97391_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97391_playlist.json");
		// The playlist itself reaches the manager through its static setter, set just before the
		// SAVE intent is started; the intent carries only the file name.
		Radio97391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause only while playing this active playlist,
		// play otherwise.
		final boolean show = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showStatusToast(final String text) {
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

	private void setTimeText(final String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		// The text is recorded even when the view cannot be found, so it can still be saved and
		// compared against the no-track string.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

}
