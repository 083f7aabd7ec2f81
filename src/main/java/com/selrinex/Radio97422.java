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

public class Radio97422 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * File name of the saved playlist, sent to Radio97422_PlaylistManager by loadPlaylist,
	 * savePlaylist and expandPlaylist so that all three work on the same file.
	 */
	private static final String AUDIO_PLAYLIST = "Radio97422_playlist.json";
	/**
	 * Folder handed to every PlaylistBuilder here, and the prefix for asset paths when the track
	 * info lookup finds no folder on the playlist.
	 */
	private static final String AUDIO_FOLDER = "Radio97422/radio_playlist_464585_378700_97422";
	/**
	 * Requested from the cache service as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Radio97422_cache.dat";

	/**
	 * Added to each of the three receiver filters that onStart registers.
	 */
	private static final String STATE_RECEIVER_CATEGORY = "android.intent.category.DEFAULT";  // Intent.CATEGORY_DEFAULT;

	/**
	 * Preference keys in the activity's private preferences; saveListPosition writes all four, and
	 * refreshList reads back KEY_INDEX and KEY_POSITION to restore the list's scroll.
	 */
	private static final String KEY_POSITION = "listTop";
	private static final String KEY_INDEX = "listIndex";
	private static final String KEY_STATE = "playerState";
	private static final String KEY_TRACK = "currentTrack";

	private static boolean startupFlag = true;

	/**
	 * Shared by every instance; onCreate asks it for the "list" setting when it sets up the action
	 * bar.
	 */
	private static ThemeResolver actionBarHelper = new ThemeResolver();
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper once per instance, and
	 * onStart, the share fallback text and the theme calls all read it.
	 */
	int themeId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The views below are found lazily by id; titleView and seekBar are set back to null in onStop
	 * and playTrack so that the next use looks them up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	private ImageView artworkView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;

	private TextView titleView;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view was found; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;

	/**
	 * Set only while the options menu holds the refresh item, which happens only when
	 * refreshNeeded is true.
	 */
	private MenuItem refreshItem;
	private boolean refreshNeeded;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is inflated.
	 */
	private boolean progressPending;

	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives; onStart binds only while both are false, and onStop clears both after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on the chosen entry; shareAvailable instead decides whether the
	 * options menu keeps its share action provider.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAvailable = false;
	/**
	 * Flipped on every blinker tick, so the time view alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * True while the track info dialog is showing; the dialog's OK button and cancel clear it, and
	 * it is saved so the dialog contents are rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
	 * in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indexes; it starts at 0, so list position 3 means
	 * playlist index 3.
	 */
	private int listOffset;
	/**
	 * The activity's playlist; the service connection can replace it with the service's own
	 * instance when the two match, so that both then share one object.
	 */
	private Playlist playlist;
	
	/**
	 * True only for a creation without saved state; it is cleared by the first auto-start check,
	 * in refreshList or in the service connection, whichever runs with both a playlist and a
	 * service.
	 */
	private boolean firstCreate;
	/**
	 * Whether the resource arrays describe a playlist that needs expanding; it is saved across
	 * recreation and decides whether onRestart and onStop involve the playlist manager.
	 */
	private boolean playlistExpandable;
	
	private CacheSyncTask syncTask;
	private CacheLoadTask cacheTask;
	/**
	 * Created with the activity, so it posts to the thread that constructed it; the track info
	 * code uses it to run dialog follow-ups after the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Stays -1 when the default display cannot be read in onCreate.
	 */
	private int rotation = -1;

	/**
	 * The content view of DIALOG_TRACK_INFO, inflated in onCreateDialog and filled in
	 * onPrepareDialog from the trackInfo strings below.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved while it shows and reapplied after its
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog; the fetch listeners fill them, and an empty or null
	 * value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null only while the fetch dialog is pending
	 * and is saved so the fetch can be repeated after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder is cast to ServiceBinder to reach the service object, so the bound
			// service must return that binder type.
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;

			// Refreshes the title, time and buttons from the service as soon as it is reachable.
			updateNowPlaying();

			if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// Three cases: the service has no playlist, so it gets the activity's; the service's
			// playlist matches the activity's, so the activity adopts the service's instance and
			// points the adapter at it; otherwise both keep their own lists.
			if ((playlist != null) && (audioService != null)) {
				final Playlist svcPlaylist = audioService.getPlaylist();

				if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				
				// Uses the same start rule as refreshList: track 0 plays only when the service is
				// stopped, or paused on a different playlist.
				if (firstCreate) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}

					firstCreate = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;
			// Asks the now bound cache service for the cache data file.
			cacheService.requestItem(CACHE_FILENAME);
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// Drops the cache load task together with the connection.
			cacheTask = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; ticks that come before the time
	 * view has been found do nothing, and blinkVisible only changes when the view exists.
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
	 * True only when the cache service is bound, the path is non-empty and the file the cache
	 * service maps that path to exists on disk.
	 */
	private boolean hasCachedFile(final String filePath) {
		return (cacheService != null)
		       && (filePath != null) && (filePath.length() > 0)
		       && new File(cacheService.getFilePath(filePath)).exists();
	}

	// hands the given playlist to the service, keeping the service's current track if it plays from the same list
	private static void syncPlaylist(final Radio97422 activity, final Playlist playlist) {
		// Does nothing without a bound service or a playlist to hand over.
		if ((activity.audioService != null) && (playlist != null)) {
			final Playlist svcPlaylist = activity.audioService.getPlaylist();
			
			// When the service holds no playlist, the index matching below is skipped and the new
			// playlist is handed over unchanged.
			if (svcPlaylist != null) {
				Playlist.resetSeed();
				
				// If the service's playlist equals the activity's current one, the new playlist
				// keeps its own index and only the playback state is copied; otherwise the playing
				// track's position is looked up in the new list.
				if (svcPlaylist.isEqualTo(activity.playlist) == false) {
					// A different list altogether leaves the service untouched, with no state
					// copied and no playlist handed over.
					if (!svcPlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service's index is trusted only while the item at that index is the item
					// the service is actually playing.
					int index = svcPlaylist.getCurrentIndex();

					if (index != -1) {
						final AudioItem svcItem = svcPlaylist.getItem(index);
						final AudioItem svcCurrentItem = activity.audioService.getCurrentItem();

						if (AudioItem.areSame(svcItem, svcCurrentItem) == false) {
							index = -1;
						}
					}

					// Fallback search, first by item and then by URI; for example, if the service
					// plays an item at index 5 of its list and the new list holds that item at
					// index 7, the new list's current index becomes 7.
					if (index == -1) {
						final AudioItem currentItem = activity.audioService.getCurrentItem();

						if (currentItem != null) {
							index = playlist.indexOf(currentItem);

							if (index == -1) {
								final String uri = currentItem.getUri();

								index = playlist.indexOfUri(uri);
							}
						}
					}

					// An index of -1 or one outside the new list leaves the new list's current
					// index as it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				
				playlist.setPlaybackState(activity.audioService.getState());
			}
			
			activity.audioService.setPlaylist(playlist);
			activity.audioService.syncPlaylist();
		}
	}


	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

		// The radio controls are inflated into the stub; NO_ID lets the inflated root keep the id
		// it has in its own layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				final TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					// A colour string that fails to parse leaves the title in its default colour.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (final IllegalArgumentException e) {
						// do nothing
					}
				}
			}
		}

		// On a new instance these fields are null, so the buttons are found by id and routed to
		// onClick here.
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

		// Resolved only once; onStart reapplies the same theme id to the action bar.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();

		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// True when the previous instance was showing track info or still fetching it; it stops
		// the playlist load below from using the 24-hour age limit.
		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem =	savedInstanceState.getParcelable("GettingTrackInfo");
			// Either an open dialog or an unfinished fetch counts as pending.
			trackInfoPending = showingTrackInfo || (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the previous title text back before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a creation without saved state may auto-start playback.
		firstCreate = (savedInstanceState == null);

		// When the playlist manager is idle, the expandable flag is worked out again from the
		// resource arrays; when it is busy, the flag saved with the instance is kept unless this
		// is a creation without saved state.
		if (!Radio97422_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97422_track_types, R.array.Radio97422_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// 24 hours in milliseconds
				long maxAge = ((!showingTrackInfo && !trackInfoPending) ? (24 * (60 * (60 * 1000))) : 0);

				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expanding is built directly from the resource arrays
				// and shown at once, with automatic loading, the current shuffle mode and repeat
				// off.
				playlist = new PlaylistBuilder(this).setFolder(AUDIO_FOLDER)
				                                    .setResources(this, R.array.Radio97422_track_files,
			                                                            R.array.Radio97422_track_titles,
					                                                    R.array.Radio97422_track_descriptions,
			                                                            R.array.Radio97422_track_types)
			                                    .setLoadMode(LoadMode.AUTOMATIC)
			                                    .setShuffleMode(getShuffleMode())
			                                    .setRepeatMode(RepeatMode.OFF)
				                                .setOwner(getClass().getName()).build();

				refreshList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97422_track_types, R.array.Radio97422_track_files);
				refreshNeeded = playlistExpandable;
			}

			// While expanding, the refresh spinner is requested; if the menu is not inflated yet,
			// the request waits in progressPending.
			if (Radio97422_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}


		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// retrieve display rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
    }

    @Override
    protected void onStart() {
        super.onStart();

		LifecycleHelper.onStart(this);

		// Applies the theme resolved in onCreate again each time the activity becomes visible.
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(this);

		// Binds only when neither a bind is in progress nor a connection exists, so repeated
		// starts do not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

            final Intent bindIntent = new Intent("com.selrinex.audio.action.START",
	                              			     null,
	                              			     Radio97422.this,
	                              			     AudioService.class);
			// The play button sends the same PLAYER_TYPE value with its play intent.
			bindIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

			// NOTE:  BIND_AUTO_CREATE -- AUTOMATICALLY CREATE SERVICES AS LONG AS BINDING CONTINUES
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop, which sets the
		// field back to null; the null check keeps a second registration out.
		if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");

            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");

			filter.addCategory(STATE_RECEIVER_CATEGORY);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.selrinex.SetRingtoneService.ERROR");

			filter.addCategory(STATE_RECEIVER_CATEGORY);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97422.PlaylistManager.broadcast.ERROR");

			filter.addCategory(STATE_RECEIVER_CATEGORY);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows whatever the service already reports, if it is connected.
		updateNowPlaying();
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists involve the manager; an expanded list is expanded again, a
		// saved one is reloaded with the 24-hour age limit, and any other status is left alone.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			final PlaylistStatus status = Radio97422_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * (60 * (60 * 1000)));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved scroll is applied once and then dropped, so later resumes keep the list where
		// the user left it.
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
		// LifecycleHelper sees the pause before the superclass handles it.
		LifecycleHelper.onPause(this);

		super.onPause();

		// The scroll position is stored on every pause so refreshList can restore it later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = audioService;
	}

    @Override
    protected void onStop() {
        super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio97422_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// A running cache sync is cancelled and forgotten, and the next sync needs a new task.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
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

		// Both start again after the next start: the blinker from onServiceConnected while still
		// paused, progressUpdater from updateNowPlaying while playing.
		if (blinker != null) {
			blinker.stop();
		}
		// The time view is left visible, since the blinker may have hidden it, and its progress
		// chain is removed.
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}

		// Cleared so that the next update looks the views up again.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so no spinner is requested when the menu returns.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
    }

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		final AudioService service = audioService;

		// An unfinished track info fetch is cancelled so its listener does not run on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		// Releases the artwork drawables held by the view.
		if (artworkView != null) {
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being recreated; onPause clears the flag again.
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The list state is also kept in the field, so a resume without recreation can apply it.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// The pending item is stored only while a fetch is running.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise none is
		// saved and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Picked up again in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	private void expandPlaylist() {
		// Asks the playlist manager to expand the playlist; its PLAYLIST_EXPANDED or ERROR
		// broadcast arrives later in PlaylistManagerReceiver.
		final Intent intent = new Intent("com.selrinex.Radio97422.PlaylistManager.action.EXPAND",
				                         null,
				                         getApplicationContext(),
				                         Radio97422_PlaylistManager.class);

		// Built with the folder and modes but no resource arrays; the array ids travel to the
		// manager in the intent instead.
		final Playlist playlist = new PlaylistBuilder(this).setFolder(AUDIO_FOLDER)
				                                           .setLoadMode(LoadMode.AUTOMATIC)
				                                           .setShuffleMode(getShuffleMode())
		                                                   .setRepeatMode(RepeatMode.OFF)
		                                                   .setOwner(getClass().getName()).build();
		if (playlist != null) {
			// The manager receives the playlist object before the service is started.
			Radio97422_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97422_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97422_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97422_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97422_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST);

			// Makes the manager save the expanded list, so the PLAYLIST_EXPANDED handler does not
			// save it again.
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			
			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		} else {
			// If no playlist could be built, the user is told and the list is redrawn from the
			// existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			refreshList(getListView());
		}
	}
	
	private void refreshList(final ListView listView) {
		if (listView != null) {
			// The first call creates the adapter; later calls only point the existing adapter at
			// the current playlist.
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this,
				                                                    playlist,
						                                            R.layout.audio_list_row_radio97422);

				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll stored by saveListPosition; with nothing stored, both values
			// default to 0 and the list opens at the top.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIdx = prefs.getInt(KEY_INDEX, 0);
				final int listPos = prefs.getInt(KEY_POSITION, 0);

				getListView().setSelectionFromTop(listIdx, listPos);
			}
			
			// Like the service callback, this clears firstCreate even when nothing is started.
			// Track 0 plays only if the service is stopped, or is paused on a different list.
			if (firstCreate && (playlist != null) && (audioService != null)) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				firstCreate = false;
			}
		}
	}

	private void playTrack(final int index) {
		// The current index is set before the service receives the playlist, so the service sees
		// the chosen track as current.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the list adapter, so the adapter has to exist before a track can be
		// played.
		final AudioItem item = (AudioItem)getListAdapter().getItem(index);

		if ((item != null) && (audioService != null)) {
			final AudioService service = audioService;

			// The service gets this playlist and keeps auto-play off; the play intent then names
			// the track by index.
			service.setPlaylist(playlist);
			service.syncPlaylist();
			service.setAutoPlay(false);

			final Intent startIntent = new Intent(service.getPlayAction(),
												  null,
												  this,
												  service.getClass());

			startIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);

			startService(startIntent);

			// Cleared so that the next title update looks the view up again.
			titleView = null;

			// When no connection exists, the same start intent is used for binding; otherwise the
			// display is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				// NOTE:  BIND_AUTO_CREATE -- AUTOMATICALLY CREATE SERVICES AS LONG AS BINDING CONTINUES
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

    @Override
	protected void onListItemClick(final ListView l,
				                   final View v,
	                               final int position,
				                   final long id) {
		// A list position is turned into a playlist index by adding listOffset; negative results
		// are ignored.
		final int itemPosition = listOffset + position;

		if (itemPosition >= 0) {
			playTrack(itemPosition);
		}

        super.onListItemClick(l, v, position, id);
    }

	/**
	 * Sets the mode on the service and the activity's playlist and stores its name under
	 * REPEAT_MODE, which getRepeatMode reads back; a null or empty message means no toast, as the
	 * options menu passes.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
		final AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		final String appName = "com.selrinex.AudioActivity";
		final SharedPreferences prefs = getSharedPreferences(appName, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist and stores its name
	 * under PLAYLIST_MODE; getShuffleMode reads the playlist, not this stored value.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}

		Playlist svcPlaylist = null;

		if (audioService != null) {
			svcPlaylist =  audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.setShuffleMode(mode);
		}

		final String appName = "com.selrinex.AudioActivity";
		final SharedPreferences prefs = getSharedPreferences(appName, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Order of precedence: the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private RepeatMode getRepeatMode() {
		// RepeatMode.valueOf throws IllegalArgumentException if the stored string is not a
		// RepeatMode name.
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	private void saveListPosition() {
		// Records the first visible row and the pixel top of the first child, which is negative
		// when that row is partly scrolled off; for example row 12 at -30 is later restored with
		// setSelectionFromTop(12, -30).
		final int listIdx = getListView().getFirstVisiblePosition();
		final View listChild = getListView().getChildAt(0);
		final int listPos = (listChild == null) ? 0 : listChild.getTop();

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt(KEY_INDEX, listIdx);
				editor.putInt(KEY_POSITION, listPos);

				if (playlist != null) {
					// The player state and current track are stored only when a playlist exists.
					editor.putString(KEY_STATE, playlist.getPlayerState().name());
					editor.putInt(KEY_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater sherlockMenuInflater = getSupportMenuInflater();

		sherlockMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is kept only when shareAvailable is set, and then its provider is given a
		// history file and the current share intent.
		if (shareAvailable) {
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					final String HISTORY_FILE = "share_history.xml";
					shareProvider.setShareHistoryFileName(HISTORY_FILE);
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the radio menu, so its items follow.
		sherlockMenuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only when refreshNeeded; a spinner requested earlier is shown
		// now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending) {
    			showRefreshProgress();
    		}
		} else {
			// Without the item, showRefreshProgress can only record progressPending.
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			// Stop goes to the service as an intent, and only when the service is connected.
			case R.id.stop:
				handled = true;

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
					                        null,
					                        this,
					                        audioService.getClass()));
				}

				break;
			case R.id.refresh:
				handled = true;

				// The scroll position is saved before the list is rebuilt by the expansion.
				saveListPosition();
																															
				expandPlaylist();

				break;
			case R.id.share:
				handled = true;

				startActivity(buildShareIntent());

				break;
			// The shuffle choices leave handled false, so the item is still passed to ThemeHelper
			// and the superclass afterwards.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);

				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);

				break;
			// Repeat choices count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}

				break;
			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
		}

		// Unhandled items go to ThemeHelper first and then to the superclass.
		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, menuItem);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

    private boolean isPlaylistPlaying() {
		// The gate used across the activity: true only when the service is connected and plays
		// from the same playlist as this activity.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The menu item ids carry the list position; onContextItemSelected adds listOffset again
		// to get the playlist index.
		final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int index = adapterInfo.position + listOffset;

		// Entries are added only for a valid playlist index; group 6 is track info, 1 ringtone, 2
		// notification sound, 3 alarm sound and 4 share.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem item = playlist.getItem(index);

				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone radio, as reported by hasTelephony.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
		boolean handled = false;
		final int itemId = menuItem.getItemId();

		// Items with id -1 go straight to the superclass.
		if (itemId != -1) {
			handled = true;
			// Example: list position 4 with listOffset 0 is playlist index 4.
			final int index = itemId + listOffset;
			final int groupId = menuItem.getGroupId();

			switch (groupId) {
			    case 1:  // Ringtone
					if (ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}

					break;
				case 2:  // Notification Sound
					if (notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;
				case 3:  // Alarm Sound
					if (alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}

					break;
				case 4:  // Share
					if (shareEnabled) {
					    Intent startActivity = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // The share text describes the selected track, not the one
                                // playing; an empty result falls back to naming the app.
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }

                                startActivity = new Intent(Intent.ACTION_SEND);

                                startActivity.setType("text/plain");
                                startActivity.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

						if (startActivity != null) {
							startActivity(startActivity);
						}
					}

					break;
				case 6:  // Track Info
                    if (playlist != null) {
                        final AudioItem audioItemInfo = playlist.getItem(index);

                        if (audioItemInfo != null) {
							audioItemInfo.getType().isLiveStream();

							// Only records the item and opens the fetch dialog; onPrepareDialog
							// starts the actual lookup.
							trackInfoItem = audioItemInfo;
							showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

					break;
				// Play and Download both download cacheable, non-live items, through the bound
				// cache service or, without it, through a start intent; they differ only in the
				// autoplay flag, true here.
				case 11:  // Play
                    if (playlist != null) {
                        final AudioItem audioItemInfo = playlist.getItem(index);

                        if ((audioItemInfo != null) && audioItemInfo.isCacheable() && !audioItemInfo.getType().isLiveStream()) {
							if (cacheService != null) {
                                cacheService.downloadItem(audioItemInfo.getUri(), false, true);
                            } else {
	                            final Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItemInfo.getUri());
	                            downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);

	                            startService(downloadIntent);
                            }
                        }
                    }

					break;
				case 12:  // Download
                    if (playlist != null) {
                        final AudioItem audioItemInfo = playlist.getItem(index);

                        if ((audioItemInfo != null) && audioItemInfo.isCacheable() && !audioItemInfo.getType().isLiveStream()) {
							if (cacheService != null) {
                                cacheService.downloadItem(audioItemInfo.getUri(), false, false);
                            } else {
	                            final Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItemInfo.getUri());
	                            downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);

	                            startService(downloadIntent);
                            }
                        }
                    }

					break;
				case 13:  // Cancel
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (cacheService != null) {
                            final AudioItem item = playlist.getItem(index);

                            if (item != null) {
								cacheService.cancelDownload(item.getUri());
                            }
                        }
                    }
					
                    break;
				// Queue and Buffer both just play the chosen track.
				case 14:  // Queue
					playTrack(index);

					break;
				case 15:  // Buffer
					playTrack(index);

					break;
				// Pause and Stop reach the service only when it plays this playlist and the chosen
				// row is the current track.
				case 16:  // Pause
					if (audioService != null) {
						if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							final Intent pauseIntent = new Intent(audioService.getPauseAction(),
					                                              null,
					                                              this,
					                                              audioService.getClass());

							startService(pauseIntent);
						}
					}

					break;
				case 17:  // Stop
					if (audioService != null) {
						if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							final Intent stopIntent = new Intent(audioService.getStopAction(),
					                                             null,
					                                             this,
					                                             audioService.getClass());

							startService(stopIntent);
						}
					}

					break;
				// For the current track the service position is reset and the cached byte count
				// zeroed; for other rows only the byte count is zeroed, and only with a bound
				// cache service.
				case 18:  // Reset
					if ((audioService != null) && (playlist != null)) {
						boolean useLive = false;
						
						if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							audioService.resetPosition();

							if (cacheService != null) {
								cacheService.setBytes(playlist.getUri(index), 0);
							}
							
							useLive = true;
						} else if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(index), 0);
							
							useLive = true;
						}
						
						// Rows are redrawn only when something was reset.
						if (useLive) {
							final BaseAdapter adapter = (BaseAdapter)getListAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				case 19:  // Delete
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        // Deleting goes through the bound cache service or, without it, a DELETE
                        // start intent carrying the item's URI.
                        if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.getUri());
							} else {
								final Intent deleteIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());

								startService(deleteIntent);
							}
                        }
                    }

					break;
				default:
					handled = super.onContextItemSelected(menuItem);

					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Walks the playlist in the background to reconcile the cache service's records with playback,
	 * and returns true when any record changed so that onPostExecute redraws the rows; activity
	 * must be set before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97422 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean success = false;

			// Needs both the playlist and the bound cache service; otherwise it returns false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				final boolean keepDownloads = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					final Playlist svcPlaylist = activity.audioService.getPlaylist();
					final boolean samePlaylist = activity.playlist.isSamePlaylist(svcPlaylist);
					// When the service plays another list, AudioItem.empty() is compared in place
					// of the service's current item, and the current-item checks below also
					// require samePlaylist.
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();

					for (int index = 0; index < size; ++index) {
						// A cancel stops the walk between items; changes already made stay.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							final String fromUri = item.getUri();
							final boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								// A completed download whose file is not kept, because keeping is
								// off or the file is gone, is marked as not saved.
								if (cacheItem.isComplete()) {
									final boolean keepFile = keepDownloads && activity.hasCachedFile(fromUri);

									if (!keepFile) {
										activity.cacheService.setSaved(fromUri, false);

										success = true;
									}
								}

								final CacheState cacheState = cacheItem.getState();

								// Queued entries are downloaded when auto-download is on and the
								// item is cacheable and not a live stream; entries marked playing
								// or streaming that are not the current track are set to STOPPED.
								if (autoDownload && (cacheState == CacheState.QUEUED)) {
									if (item.isCacheable() && !item.getType().isLiveStream()) {
										activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
									if (!samePlaylist || !isCurrentItem) {
										activity.cacheService.setState(fromUri, CacheState.STOPPED);

										success = true;
									}
								}
							}

							// The current track's entry takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, otherwise
							// unchanged.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(fromUri, CacheState.STREAMING);
									} else {
										activity.cacheService.setState(fromUri, CacheState.PLAYING);
									}

									success = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(fromUri, CacheState.PAUSED);

									success = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the saved flag of completed downloads is
					// checked.
					final int size = activity.playlist.size();

					for (int index = 0; index < size; ++index) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							final String fromUri = item.getUri();

							if (activity.cacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								if (cacheItem.isComplete()) {
									final boolean keepFile = keepDownloads && activity.hasCachedFile(fromUri);

									if (!keepFile) {
										activity.cacheService.setSaved(fromUri, false);

										success = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(success);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean success = (Boolean)result;

			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && success) {
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);

				break;
			case DIALOG_TRACK_INFO:
				// The view is kept in a field because onPrepareDialog fills it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						                              .setView(trackInfoView)
					                                  .setPositiveButton(android.R.string.ok,
					                                                     new DialogInterface.OnClickListener() {
						                                                     @Override
						                                                     public void onClick(final DialogInterface dialog, final int which) {
							                                                     // Closing the dialog in either way clears the flag,
							                                                     // so the dialog is not restored after recreation.
							                                                     showingTrackInfo = false;
					                                                      }
				                                                     })
					                                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
						                                                       @Override
						                                                       public void onCancel(final DialogInterface dialog) {
							                                                       showingTrackInfo = false;
						                                                       }
				                                                       })
					                                  .create();

				break;
			case DIALOG_GETTING_TRACK_INFO:
				final String gettingInfoMessage = getString(R.string.getting_track_info);
				// An indeterminate progress dialog shown while track info is fetched.
				final ProgressDialog localProgressDialog = new ProgressDialog(this);

				localProgressDialog.setMessage(gettingInfoMessage);
				localProgressDialog.setIndeterminate(true);
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									                      @Override
									                      public void onCancel(final DialogInterface dialog) {
										                      // Cancelling aborts the fetch and removes the dialog
										                      // so it is built fresh next time; with no task
										                      // running the cancel changes nothing here.
										                      if (trackInfoTask != null) {
											                      trackInfoTask.cancel(true);
											                      trackInfoTask = null;

											                      trackInfoItem = null;

											                      removeDialog(DIALOG_GETTING_TRACK_INFO);
						                                          }
				                                              }
				                    });

				dialog = localProgressDialog;

				break;
			default:
				dialog = super.onCreateDialog(id);

				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The fields are filled only while the dialog is meant to show.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// title:  always show
						final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						// artist:  only show if non-empty data available
						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
						} else {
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

						// album:  only show if non-empty data available
						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
						} else {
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

						// year:  only show if non-empty data available
						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
						} else {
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

						// shoutcast: only show if non-empty data available
						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
						} else {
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

						// description:  only show if non-empty data available
						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the dialog's layout; it is
								// applied only when the description section is shown.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										                @Override
										                public void run() {
											                scrollView.scrollTo(0, trackInfoScrollY);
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
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Each time the fetch dialog is prepared, a lookup starts for trackInfoItem:
				// station metadata for live streams, asset metadata for bundled files and remote
				// metadata otherwise.
				if (trackInfoItem != null) {
					if (trackInfoItem.getType().isLiveStream()) {
						final AudioItem listItem = trackInfoItem;
						final MetadataListener listener = new MetadataListener() {
							@Override
							public void onMetadata(final ShoutcastInfo info) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								trackInfoItem = null;

								// ShoutcastInfo.empty() is compared by identity, so only that
								// exact object counts as no metadata.
								if ((info != null) && (info != ShoutcastInfo.empty())) {
									final String separator = System.getProperty("line.separator");

									if (info.getSongTitle().length() > 0) {
										// Example: station title "Station" and song "Song" give
										// "Station", two line separators and then "Song".
										trackInfoTitle = listItem.getTitle() + separator + separator + info.getSongTitle();
									} else {
										trackInfoTitle = listItem.getTitle();
									}

									// A non-zero status reads as online.
									final String status = (info.getStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
									final String currentListeners = getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners());
									final String peakListeners = getString(R.string.metadata_peak_listeners, info.getPeakListeners());
									final String maxListeners = getString(R.string.metadata_max_listeners, info.getMaxListeners());
									final String bitRate = getString(R.string.metadata_bitrate, info.getBitrate());

									// The station details go into five lines: status, current
									// listeners, peak listeners, maximum listeners and bitrate.
									trackInfoShoutcast = new StringBuilder().append(status)
																		 .append(separator).append(currentListeners)
																		 .append(separator).append(peakListeners)
																		 .append(separator).append(maxListeners)
																		 .append(separator).append(bitRate)
																		 .toString();
								} else {
									trackInfoTitle = listItem.getTitle();
									trackInfoShoutcast = "";
								}

								// Live streams show no artist, album or year, and the description
								// comes from the playlist item.
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = listItem.getDescription();
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								trackInfoTask = null;

								showDialog(DIALOG_TRACK_INFO);
							}
						};
						final MetadataTask task = new MetadataTask(listener);

						trackInfoTask = task;
						task.execute(listItem.getUri());
					} else {
						final AudioItem listItem = trackInfoItem;
						final TrackInfoListener listener = new TrackInfoListener() {
													          @Override
													          public void onTrackInfo(final TrackInfo info) {
														          removeDialog(DIALOG_GETTING_TRACK_INFO);

														          trackInfoItem = null;

														          trackInfoTitle = listItem.getTitle();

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
														          trackInfoDescription = listItem.getDescription();

														          trackInfoScrollY = 0;

														          showingTrackInfo = true;
														          trackInfoTask = null;

														          showDialog(DIALOG_TRACK_INFO);
													          }
												          };

						// Bundled assets are opened by path: with a non-empty folder the path is
						// folder + "/" + file name, otherwise just the file name.
						if (listItem.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try {
								final String filename = listItem.getUri();
								final String folder = (playlist != null) ? playlist.getFolder() : AUDIO_FOLDER;
								final String fullPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;

								final AssetFileDescriptor assetFd = getAssets().openFd(fullPath);

								task.execute(assetFd);
							} catch (final IOException e) {
								e.printStackTrace();

								trackInfoTask = null;

								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
											  @Override
											  public void run() {
												  removeDialog(DIALOG_GETTING_TRACK_INFO);

												  trackInfoItem = null;
												  trackInfoTask = null;

												  trackInfoTitle = listItem.getTitle();
												  trackInfoArtist = "";
												  trackInfoAlbum = "";
												  trackInfoYear = "";
												  trackInfoShoutcast = "";
												  trackInfoDescription = listItem.getDescription();

												  trackInfoScrollY = 0;

												  showingTrackInfo = true;

												  showDialog(DIALOG_TRACK_INFO);
											  }
										  });
								}
							}
						} else {
							// Items that are neither live streams nor assets get their info from
							// their URI through RemoteTrackInfoTask.
							final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

							trackInfoTask = task;

							task.execute(listItem.getUri());
						}
					}
                } else {
					// Without an item there is nothing to look up, so the fetch dialog is removed
					// and a toast shown after this call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							             @Override
							             public void run() {
											 removeDialog(DIALOG_GETTING_TRACK_INFO);

		                                     Toast.makeText(Radio97422.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				                         }
					                 });
					}
                }

				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service plays from this activity's playlist.
			if (isPlaylistPlaying()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					final String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

					// PlaybackState.valueOf throws if the state extra is missing or unknown.
					switch (PlaybackState.valueOf(stateString)) {
						// Preparing shows the service's title and the pause button, stops any
						// blinking and resets the time to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if ((blinker != null) && (timeView != null)) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");

							break;
						// Stopped resets the seek bar and time and shows the play button; the
						// title is blanked unless it already reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

	    					if (seekBar != null) {
	    						seekBar.setProgress(0);
	    					}

							setTimeText("0:00");

							updatePlayPauseButtons(false);

							if ((blinker != null) && (timeView != null)) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						case Playing:
							// Playing goes through updateNowPlaying, which also restarts the
							// one-second progress chain.
							updateNowPlaying();

							updatePlayPauseButtons(true);

							if ((blinker != null) && (timeView != null)) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							break;
						// Paused starts the blinker, which flashes the time view until another
						// state stops it.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}

							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so they reflect the new state.
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						// The position is shown in the seek bar when one is found, and in the time
						// text either way.
						final int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");

					// An empty text shows no_track; while the service is stopped, a non-empty text
					// blanks the title unless it already reads no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message changes nothing.
					final String statusMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");

					if (statusMessage != null) {
						setTrackTitle(statusMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97422 activity;

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service is updated only if it
				// has no playlist or plays the old one.
				final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				// Read before playlist changes, so the loaded list takes the old list's shuffle
				// mode and the stored repeat mode.
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist currentPlaylist = Radio97422_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncPlaylist(Radio97422.this, playlist);

					refreshList(getListView());

					// The loaded list is saved back, which also makes it the manager's current
					// playlist.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					updateNowPlaying();

					// A paused service on this list restarts the blinker, as after a fresh
					// connection.
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
            } else if ("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list can be loaded, the playlist is expanded instead.
				expandPlaylist();
            } else if ("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same steps as PLAYLIST_LOADED except saving, which expandPlaylist already asked
        		// the manager to do.
        		final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Radio97422_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {  // Successfully built
                	playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncPlaylist(Radio97422.this, playlist);
					
					refreshList(getListView());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
                }

				// The spinner is hidden whether or not a playlist was built.
				hideRefreshProgress();
            } else if ("com.selrinex.Radio97422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selrinex.Radio97422.PlaylistManager.broadcast.ERROR".equals(action)) {
		        final String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");

		        if (statusString != null) {
			        // PlaylistStatus.valueOf throws on an unknown status; only ERROR_EXPANDING
			        // hides the spinner.
			        final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
    
    private void showRefreshProgress() {
		// With the menu item present the spinner is shown at once; otherwise the request waits in
		// progressPending for onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		progressPending = false;
	}

	private void updateNowPlaying() {
		// Updates only while the service plays from this playlist; an inactive service shows 0:00.
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.isActive()) {
                // The title is set only while the title view has not been found yet, as after
                // onStop or playTrack cleared it.
                if (titleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}

				final int position = audioService.getPosition();

				// A position of -1 shows as 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeView != null) {
						// While playing, progressUpdater runs again every 1000 ms until playback
						// stops. An earlier chain is removed first.
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			final boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Each run shows the current position and schedules the next run one second later
			// while the service is still playing, on the seek bar when found, otherwise on the
			// time view.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.selrinex.Radio97422.PlaylistManager.action.LOAD",
		                                 null,
		                                 this,
		                                 Radio97422_PlaylistManager.class);

		// The manager loads the file only if it is no older than maxAgeMillis; otherwise it
		// answers with PLAYLIST_NOT_LOADED.
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST);
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.selrinex.Radio97422.PlaylistManager.action.SAVE",
		                                 null,
		                                 this,
		                                 Radio97422_PlaylistManager.class);

		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST);
		// The manager gets the playlist object before the save service starts.
		Radio97422_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	private void updatePlayPauseButtons(final boolean playing) {
	    // The pause button shows only while the service is playing this playlist; otherwise the
	    // play button shows, so exactly one of the two is visible whenever both exist.
	    final boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
 		}

		if (playButton != null) {
    		if (showPause) {
    		    playButton.setVisibility(View.GONE);
    		} else {
    		    playButton.setVisibility(View.VISIBLE);
    	    }
		}

		if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
 		}

		if (pauseButton != null) {
    		if (showPause) {
    		    pauseButton.setVisibility(View.VISIBLE);
    		} else {
    		    pauseButton.setVisibility(View.GONE);
    	    }
		}
    }

	private void showToast(final String message) {
        // Empty or null messages are ignored; the single toast is created on first use.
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

	private void setTimeText(final String value) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(value);
		}
	}


	private void setTrackTitle(final String title) {
		// The text is recorded even when no title view exists, so the saved state still holds it.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
		// as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(final int position, final int type) {
		// Needs mounted external storage; live streams cannot be set, and the ringtone type needs
		// telephony, while notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types handled here; any other value throws.
	 */
	private String getRingtoneTypeName(final int type) {
		final String rc;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				rc = getString(R.string.ringtone);

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rc = getString(R.string.notification_sound);

				break;
			case RingtoneManager.TYPE_ALARM:
				rc = getString(R.string.alarm_sound);

				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return rc;
	}

	private Intent buildShareIntent() {
		String nowPlayingText = "";

		// With an active service the text is "listening to" its title, skipped when that title is
		// empty or no_track, followed by the item's URI when it can be shared; for example title
		// "X" and URI u give the listening_to text for X, a space, then u.
		if ((audioService != null) && audioService.isActive()) {
			final String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, title);
			}

			final AudioItem audioItem = audioService.getCurrentItem();

			if ((audioItem != null) && audioItem.hasShareableUri()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}

				nowPlayingText += audioItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}

		// Empty text falls back to naming the app.
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		return shareIntent;
	}
	
	/**
	 * Example: title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)",
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlayingTemplate = "";

		if (audioItem != null) {
			nowPlayingTemplate = audioItem.getTitle();
			if ((nowPlayingTemplate != null) && (nowPlayingTemplate.length() > 0)) {
				final String artist = audioItem.getArtist();
				final String album = audioItem.getAlbum();
				final String year = audioItem.getYear();
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				// title (artist, album, year), leaving out whatever is missing
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingTemplate += " (";

					if (hasArtist) {
						nowPlayingTemplate += artist;

						if (hasAlbum) {
							nowPlayingTemplate += ", " + album;
						}
						if (hasYear) {
							nowPlayingTemplate += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingTemplate += album;

						if (hasYear) {
							nowPlayingTemplate += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingTemplate += year;
					}

					nowPlayingTemplate += ")";
				}

				// A shareable URI is appended after a space.
				if (audioItem.hasShareableUri()) {
					if (nowPlayingTemplate.length() > 0) {
						nowPlayingTemplate += " ";
					}

					nowPlayingTemplate += audioItem.getUri();
				}
			} else {
				// With no title, only the URI is used, or an empty string when there is none.
				final String uri = audioItem.getUri();

				if ((uri != null) && (uri.length() > 0)) {
					nowPlayingTemplate = audioItem.getUri();
				} else {
					nowPlayingTemplate = "";
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingTemplate);
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
                // Play hands the playlist to the service first, then plays its current index, or
                // index 0 without a playlist.
                final AudioService service = audioService;

                if (service != null) {
	                service.setPlaylist(playlist);
					service.syncPlaylist();
					final Intent playIntent = new Intent(service.getPlayAction(),
						                            null,
						                            this,
						                            service.getClass());

					playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
			    final AudioService service = audioService;

				if (service != null) {
					startService(new Intent(service.getPauseAction(),
											null,
											this,
											service.getClass()));
				}
            } else if (id == R.id.stop) {
                final AudioService service = audioService;

                if (service != null) {
					startService(new Intent(service.getStopAction(),
											null,
											this,
											service.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
					                        null,
					                        this,
					                        audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					final BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio97422.this,
					  		       R.string.error_no_playlist,
					  		       Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
					                        null,
					                        this,
					                        audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);

					final BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio97422.this,
					  		       R.string.error_no_playlist,
					  		       Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the playlist's mode, and shows a
				// toast.
				final ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// cycle through repeat modes:  repeat off => single repeat => repeat all => back-to-start
				final RepeatMode repeatMode = getRepeatMode();

				// Reads the stored repeat mode, so the cycle follows what setRepeatMode last
				// saved.
				switch (repeatMode) {
					case OFF:
						// cycle to single track repeat
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

						break;
					case ONE_TRACK:
						// cycle to repeat all songs now
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

						break;
					case ALL_TRACKS:
						// cycle to repeat off now
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

						break;
					default:
						break;
				}
			}
		}
	}
}
