/*
 * Shows a radio station's track list, drives a separately running audio playback service from it,
 * and keeps the on-screen controls in step with that service. onStart binds the service and
 * registers broadcast receivers for playback, ringtone and playlist-manager events, and onStop
 * undoes each of these. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist-manager service, whose broadcasts replace the list, sync it into the
 * playback service and refill the adapter. Play, pause and stop controls, a once-a-second progress
 * loop and a blinking time display while paused all follow the service's state. Per-track context
 * actions cover caching, replay, ringtone and share intents, and a track-info dialog filled by
 * background lookups whose state survives recreation through the saved-instance bundle.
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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.CacheItem.CacheState;
import com.selrinex.MetadataTask.MetadataListener;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;
import com.selrinex.ThemeHelper.ThemeResolver;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls, and onClick tells them apart by view id.
 */
public class Radio97410 extends SherlockListActivity implements View.OnClickListener {

	private static boolean startupFlag= true;

	// for choosing and applying themes and styles
	private static ThemeResolver themeResolver= new ThemeResolver();
	/**
	 * -1 means the theme has not been resolved yet; onCreate asks ThemeHelper for it once, and the
	 * value is then used for the action bar and the app name in share text.
	 */
	int themeId= -1;

	private CacheLoadTask pendingLoad;

	/**
	 * Inflated by onCreateDialog for the track-info dialog and filled by onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset of its scroll view from it.
	 */
	private View trackInfoView;
	/**
	 * Looked up lazily by setTrackTitle. playTrackAt and onStop set it back to null, so the next
	 * updatePlayback sees null and rewrites the title from the service's now-playing text.
	 */
	private TextView titleView;
	/**
	 * Looked up lazily by resetProgress and by the position broadcast, and cleared in onStop;
	 * progressUpdater only touches it when it is non-null.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText. It shows the playback time, hosts the progress loop's
	 * delayed callbacks and is the view the blink timer hides and shows.
	 */
	private TextView timeView;
	private ImageView artView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One Toast is reused by showToast, so a quick run of shuffle or repeat toggles replaces the
	 * text on screen rather than queueing several toasts.
	 */
	private Toast toast= null;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Null until the first connection; onServiceDisconnected only clears serviceBound, and the
	 * reference is dropped in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Runs when bindService in onStart or playTrackAt completes. It stores the service, refreshes
	 * the controls and reconciles the activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder whose getService returns an AudioService; any
			// other binder type makes this cast throw ClassCastException.
			audioService= (AudioService)((ServiceBinder)service).getService();
			serviceBound= true;
			// The controls are refreshed before the list sync so the buttons and time reflect
			// whatever the service was already doing.
			updatePlayback();

			// A paused service on this activity's own list restarts the blink that onStop stopped.
			if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
			{
				startBlinking();
			}

			// if audio service is playing the same list that is in the activity,
			// sync the lists; otherwise, just set the audio service's
			// list to the activity's list 
			if (Radio97410.this.playlist != null && audioService != null)
			{
				Playlist audioList= audioService.getPlaylist();
				// A service with no list, or an empty one, simply takes the activity's list;
				// autoplay is turned off so handing the list over does not start playback.
				if (audioList == null || audioList.size() == 0)
				{
					audioService.setPlaylist(Radio97410.this.playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				else if (Radio97410.this.playlist.matches(audioList))
				{
					// The activity adopts the service's own instance, so both share one object and
					// its current index and state; the adapter is pointed at the same object so
					// the rows follow it.
					Radio97410.this.playlist= audioList;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioList);
					}
				}

				// starting fresh => play the first track if the service is stopped, or paused
				// on a different list; otherwise, leave the service as it is
				if (Radio97410.this.freshStart)
				{
					// Same rule as in populateList: with a fresh start, whichever of the two paths
					// first finds both a playlist and a bound service decides whether to play
					// track 0, then clears freshStart so the other does not repeat it.
					if (audioService.isStopped() || (audioService.isPaused() && !Radio97410.this.playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrackAt(0);
					}
					Radio97410.this.freshStart= false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound= false;
		}
	};

	/**
	 * On connection it stores the cache service and asks it for the item keyed by the cache data
	 * file name; on disconnection it clears the bound flag and pendingLoad.
	 */
	private ServiceConnection cacheConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService= (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound= true;
			cacheService.requestItem("Radio97410_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound= false;
			pendingLoad= null;
		}
	};

	/**
	 * Each run flips timeView between visible and invisible and then inverts blinkVisible, so
	 * repeated runs by the BlinkTimer make the time text blink; stopBlinking restores VISIBLE.
	 */
	private BlinkTimer blinker= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible= !blinkVisible;
			}
		}
	});

	/**
	 * A self-reposting loop: each run copies the service position into the seek bar and time text,
	 * then schedules itself one second later only while the service reports playing, so it ends by
	 * itself after a pause or stop.
	 */
	private Runnable progressUpdater= new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos= audioService.getPosition();
					// A position of -1 means the service has none; the time then reads 0:00
					// instead of a formatted value.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The loop is reposted on the seek bar when there is one, otherwise on
						// timeView below.
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int pos= audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ids for showDialog; onCreateDialog also handles id 0 through DialogFactory.
	 */
	private static final int DIALOG_TRACK_INFO= 2;
	private static final int DIALOG_GETTING_TRACK_INFO= 3;

	/**
	 * Context-menu group ids: the group chooses the action in onContextItemSelected, while each
	 * item's own id carries the list row position of the track it acts on.
	 */
	private static final int GROUP_RINGTONE= 1;
	private static final int GROUP_NOTIFICATION= 2;
	private static final int GROUP_ALARM= 3;
	private static final int GROUP_SHARE= 4;
	private static final int GROUP_TRACK_INFO= 6;
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REPLAY = 18;
	private static final int GROUP_DELETE_FILE = 19;

	/**
	 * These flags gate both adding the matching context-menu item and handling it once chosen; as
	 * initialised, only sharing is offered.
	 */
	private boolean ringtoneMenuEnabled= false;
	private boolean notificationMenuEnabled= false;
	private boolean alarmMenuEnabled= false;
	private boolean shareMenuEnabled= true;

	/**
	 * When false, onCreateOptionsMenu removes the share action provider item from the options
	 * menu.
	 */
	private boolean shareProviderEnabled= false;

	private boolean blinkVisible= false;

	/**
	 * Posts dialog changes that must run after onPrepareDialog has returned, and the removal of
	 * the progress dialog when there is nothing to look up.
	 */
	private final Handler uiHandler= new Handler();

	/**
	 * Display rotation read once in onCreate; stays -1 if no display was returned.
	 */
	private int rotation= -1;

	/**
	 * Added to adapter row positions to get playlist indexes; at 0, row 3 is track 3.
	 */
	private int listOffset;

	/**
	 * These strings are what the track-info dialog shows; they are written by the lookup listeners
	 * and kept in the saved-instance bundle so the dialog can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null only while the options menu keeps the refresh item; showProgress swaps a spinner
	 * into it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showProgress runs before the menu exists; onCreateOptionsMenu then starts the
	 * spinner. It is saved in the bundle so a pending spinner survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The running lookup behind the progress dialog; it is cancelled when that dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched. Non-null means the progress dialog is pending, so it
	 * is saved in the bundle and restored in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll offset of the track-info text, captured on save and reapplied after layout
	 * in onPrepareDialog; each new lookup resets it to 0.
	 */
	int scrollY;
	/**
	 * Cancelled and set to null in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True when the list comes from the playlist manager through load and expand broadcasts rather
	 * than being built directly from resources; it also decides whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; cleared once the first decision on
	 * auto-playing track 0 has been made.
	 */
	private boolean freshStart;
	private Playlist playlist;
	/**
	 * List view scroll state from the saved bundle, applied once in onResume and then cleared.
	 */
	private Parcelable savedListState;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not issue a second
	 * bind while one is already under way.
	 */
	private boolean bindPending= false;
	/**
	 * Keeps the refresh item in the options menu; it is true whenever the list is manager-backed.
	 */
	private boolean needRefreshAction;
	private boolean serviceBound= false;
	/**
	 * Last text handed to setTrackTitle. It is saved and restored and compared with the no_track
	 * string to decide whether a stopped service blanks the title.
	 */
	private String statusText;
	private PlayerType playerType= PlayerType.STREAM;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True while the track-info dialog is showing; its OK button and cancel listener set it back
	 * to false.
	 */
	boolean showingTrackInfo;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls stub is swapped for the radio controls layout; NO_ID keeps the ids inside
		// that layout, so later findViewById calls for the buttons, seek bar and texts still work.
		ViewStub stub= (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view= stub.inflate();
			if (view != null)
			{
				TextView text= (TextView)view.findViewById(R.id.track_title);
				if (text != null)
				{
					try
					{
						// If the parse throws IllegalArgumentException the title simply keeps the
						// color from its layout.
						text.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ex)
					{
					}
				}
			}
			else
			{
				// When inflation returns no view, the stub is hidden so it takes no space.
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already cached; each one may be absent from the
		// layout, so listeners are attached only to those found.
		if (playButton == null) playButton= (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton= (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton= (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Resolved once; the theme id is then used for the action bar here and in onStart.
		if (themeId == -1) themeId= ThemeHelper.getThemeId(this);

		ActionBar actionBar= getSupportActionBar();

		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
	
		final ListView listView= getListView();
		// Long-pressing a row then calls onCreateContextMenu with that row's position.
		registerForContextMenu(listView);

		// true if the track info dialog was showing or being prepared
		boolean showDialog= false;

		// get any saved state
		if (savedInstanceState != null)
		{
			showingTrackInfo= savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as a dialog to restore, and so does a dialog that was
			// already showing; either one stops the cached playlist from being accepted below.
			showDialog= trackInfoItem != null ? true : showingTrackInfo;
			trackTitle= savedInstanceState.getString("TrackInfoTitle");
			trackAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackArtist= savedInstanceState.getString("TrackInfoArtist");
			trackYear= savedInstanceState.getString("TrackInfoYear");
			trackShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription= savedInstanceState.getString("TrackInfoDescription");
			scrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText= savedInstanceState.getString("StatusText");
			// Restores the last title right away so the controls do not flash empty text before
			// the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a creation with no saved state counts as fresh, so rotating the screen never
		// triggers the auto-play of track 0.
		freshStart= savedInstanceState == null;

		// starting up => make sure the playlist is loaded
		if (!Radio97410_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle the source of the list is chosen here: a manager-backed
			// list is requested in the background, and any other list is built from the resource
			// arrays on the spot.
			playlistExpandable= Playlist.isExpandable(this, R.array.Radio97410_track_types, R.array.Radio97410_track_files);
			if (playlistExpandable)
			{
				// A manager-backed list gets the refresh action so the user can ask for it to be
				// expanded again.
				needRefreshAction= true;

				// a playlist up to one day old is accepted unless the track info is being restored
				requestPlaylistLoad(!showingTrackInfo && !showDialog ? 86400000L : 0L);
			}
			else
			{
				// Titles, descriptions and types come from the parallel resource arrays; repeat
				// starts OFF and shuffle comes from the saved preference or its fallbacks.
				playlist= new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97410/radio_playlist_464585_378700_97410")
					.setResources(
						this,
						R.array.Radio97410_track_files,
						R.array.Radio97410_track_titles,
						R.array.Radio97410_track_descriptions,
						R.array.Radio97410_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();

				// The static list is ready now, so the adapter can be filled at once;
				// manager-backed lists are filled later by PlaylistManagerReceiver.
				populateList(listView);
			}
		}
		else
		{
			// The manager is already busy. A fresh creation computes the expandable flag itself,
			// while a recreated one already has both flags from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction= playlistExpandable= Playlist.isExpandable(this, R.array.Radio97410_track_types, R.array.Radio97410_track_files);
			}
			// An expansion in progress shows the spinner, or defers it until the menu exists.
			if (Radio97410_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// The hardware volume keys then adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// Records the rotation of the default display at creation time.
		Display display= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation= display.getRotation();
		}
	}
 
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// Read on every start so a change made in another screen takes effect on return.
		playerType= PodcastPreferences.getPlayMode(this);

		// Binding is asynchronous: onServiceConnected arrives later, and bindPending stops a
		// second bind being issued in the meantime.
		if (!serviceBound && !bindPending)
		{
			bindPending= true;
			// The START action and PLAYER_TYPE extra ride on the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent serviceIntent= new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// One receiver covers playback state, now-playing text, position, track and error
			// broadcasts from the audio service.
			IntentFilter filter= new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver= new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Ringtone results from SetRingtoneService: success and error.
			IntentFilter filter= new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver= new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Manager outcomes: loaded, not loaded, saved, expanded and error;
			// PlaylistManagerReceiver reacts to each.
			IntentFilter filter= new IntentFilter("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97410.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver= new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}


		// Refreshes the controls from whatever service reference is held; with audioService still
		// null it does nothing, and onServiceConnected refreshes them again.
		updatePlayback();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed lists are re-checked on restart, as the manager may have finished
		// while the activity was stopped.
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();

			PlaylistStatus status= Radio97410_PlaylistManager.getStatus(this);
			// An EXPANDED status expands again from the resources, and a SAVED status reloads the
			// saved file, accepting a copy up to one day old.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L); // 1 day in milliseconds
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The saved list state is applied once and then dropped, so later resumes keep whatever
		// scroll position the user has since reached.
		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState= null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();

		// The position is stored in preferences so populateList can return the user to the same
		// rows after the list is rebuilt.
		saveListPosition();

		retainingConfig= false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is written back on stop unless the manager is already saving or expanding, in
		// which case it will write the file itself.
		if (playlistExpandable && !Radio97410_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask= null;
		}

		// Unbinding also resets bindPending so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound= false;
			bindPending= false;
		}

		// Receivers are unregistered so no broadcast reaches a stopped activity; onStart registers
		// fresh ones.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver= null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver= null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver= null;
		}

		// onServiceConnected starts the blink again after the next onStart binds while paused,
		// and updatePlayback the progress loop.
		if (blinker != null)
		{
			blinker.stop();
		}
		// The time text is left visible and the progress loop removed, so a stopped activity
		// leaves no pending callbacks on this view.
		if (timeView != null)
		{
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}

		// These views are looked up again on next use, and a null titleView makes the next
		// updatePlayback refresh the title.
		titleView= null;
		seekBar= null;

		// Drops any spinner and any deferred spinner request.
		hideProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// A lookup still running would otherwise call back into a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask= null;
		}

		trackInfoItem= null;

		audioService= null;

		// Clearing the art view's drawables lets their bitmaps be released along with the
		// activity.
		if (artView != null)
		{
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView= null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The flag is set before the superclass call and stays true until the next onPause.
		retainingConfig= true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The list state is kept in the field as well as the bundle, so onResume reapplies it even
		// if onRestoreInstanceState is not called.
		savedListState= getListView().onSaveInstanceState();
		bundle.putParcelable("listState", savedListState);

		// The key is written only while a lookup is pending; when absent, onCreate reads null and
		// no lookup is restarted.
		if (trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the last
		// scrollY is not written to the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView= trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				scrollY= scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", scrollY);
			}
		}

		// Empty and null fields are written as they are; onPrepareDialog hides every section whose
		// value is null or empty.
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		// Applied to the list view later, in onResume.
		savedListState= bundle.getParcelable("listState");
	}

	private void expandPlaylist()
	{
		// background task for resolving folder contents
		Intent intent= new Intent("com.selrinex.Radio97410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97410_PlaylistManager.class);
		// This list has a folder but no resource arrays: the manager fills it from the resource
		// ids put on the intent and then saves the result.
		Playlist temp= new Playlist.PlaylistBuilder(this)
			.setFolder("Radio97410/radio_playlist_464585_378700_97410")
			.setLoadMode(LoadMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();

		// If the builder returns no list, the user is told, and whatever list the activity holds
		// is shown instead.
		if (temp != null)
		{
			// Handed over through the manager's static setter before the service starts, so the
			// manager finds it when it handles the EXPAND action.
			Radio97410_PlaylistManager.setPlaylist(temp);

			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97410_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97410_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97410_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97410_track_types);

			// for requesting save after expanding
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97410_playlist.json");
			// Writes to the same file name that requestPlaylistLoad reads, so the next load can
			// use the expanded list.
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// show progress indicator
			showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	private void populateList(ListView listView)
	{

		// Both branches leave the adapter showing the current playlist field: a new adapter is
		// made the first time, and later calls just swap its list.
		if (listView != null)
		{
			// setup content adapter on the tracks
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97410));
			}
			else
			{
				PlaylistAdapter adapter= (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// restore the saved list position
			SharedPreferences settings= getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// With nothing saved yet, index and offset both default to 0, the top of the list.
				int index= settings.getInt("listIndex", 0);
				int top= settings.getInt("listTop", 0);
				// Scrolls so row index sits top pixels from the list's top edge, the same pair
				// saveListPosition recorded.
				getListView().setSelectionFromTop(index, top);
			}

			// starting fresh => play the first track;
			// otherwise, leave the service as it is
			if (freshStart && playlist != null && audioService != null)
			{
				// On a fresh start the first track plays when the service reports stopped, or when
				// it is paused on a different list. In any other state the service is left as it
				// is.
				boolean listsMatch= playlist.isSamePlaylist(audioService.getPlaylist());

				// For example, a stopped service, or one paused on another station list, starts
				// track 0; a service already playing, or paused on this same list, is left as it
				// is.
				if (audioService.isStopped() || (audioService.isPaused() && !listsMatch))
				{
					playTrackAt(0);
				}
				// Cleared whether or not a track was started, so later refills never trigger
				// auto-play again; without a bound service the decision is left to
				// onServiceConnected.
				freshStart= false;
			}
		}
	}

	private void playTrackAt(int index)
	{
		// The list's current index is set before the list goes to the service, so the service
		// starts on the chosen track.
		if (playlist != null) playlist.setCurrentIndex(index);

		// The adapter must already be set, and the index is treated as an adapter position here.
		AudioItem item= (AudioItem)getListAdapter().getItem(index);
		if (item != null && audioService != null)
		{
			// Handing over the activity's list and syncing it makes this list the one the service
			// plays; autoplay is turned off so only the explicit play intent below starts
			// playback.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			// tell the player to start it
			Intent intent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The play intent carries the track index the service should start.
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(intent);

			// config pause/play buttons, etc.
			Radio97410.this.titleView= null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the controls; once bound, the controls are refreshed at
			// once.
			if (!serviceBound)
			{
				bindPending= true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayback();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// With listOffset 0, a tap on row 5 plays track 5; a negative index is ignored but the
		// superclass still sees the click.
		int index= listOffset + position;
		if (index >= 0)
		{
			playTrackAt(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	private void setRepeatMode(RepeatMode mode, String toastString)
	{
		if (audioService != null)
		{
			// The mode is applied to the service and to the activity's list, which may be two
			// objects when the service holds another list.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		SharedPreferences settings= getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor= settings.edit();
			if (editor != null)
			{
				// Stored as the enum name under the shared AudioActivity preferences, so
				// getRepeatMode can rebuild it with valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty text means no toast, as the menu handlers pass null.
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}

	private void setShuffleMode(ShuffleMode mode, String toastString)
	{
		// The activity's list and the service's list are both updated, since the service may hold
		// another instance.
		if (playlist != null)
		{
			playlist.setShuffleMode(mode);
		}

		Playlist audioList= null;

		if (audioService != null)
		{
			audioList= audioService.getPlaylist();
		}

		if (audioList != null)
		{
			audioList.setShuffleMode(mode);
		}

		SharedPreferences settings= getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor= settings.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE, where getShuffleMode reads it first.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode= null;

		SharedPreferences settings= getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			// An unknown stored name makes valueOf throw; that is caught and mode stays null, so
			// the fallbacks below decide.
			String name= settings.getString("PLAYLIST_MODE", null);
			if (name != null)
			{
				try
				{
					mode= ShuffleMode.valueOf(name);
				}
				catch (IllegalArgumentException ex)
				{
				}
			}
		}

		// Fallback order: the activity's list, then the service, then SEQUENTIAL. With nothing
		// saved, no list and no service, the result is SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode= playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				mode= audioService.getShuffleMode();
			}
			else
			{
				mode= ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/** The repeat mode that setRepeatMode saved, OFF when none is. */
	private RepeatMode getRepeatMode()
	{
		// An unknown stored name makes valueOf throw IllegalArgumentException, which callers must
		// handle; the repeat toggle in onClick catches it and falls back to OFF.
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
			.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	private void saveListPosition()
	{
		// save the position so it can be restored when the list is populated again
		int index= getListView().getFirstVisiblePosition();
		View v= getListView().getChildAt(0);
		int top= (v == null) ? 0 : v.getTop();

		// These go to the activity's own preferences, separate from the shared AudioActivity file
		// that holds the shuffle and repeat modes.
		SharedPreferences settings= getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor= settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// The playlist's state and current index are saved along with the scroll position
				// when there is a list.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either wired to a share provider with its own history file or removed
		// from the menu.
		if (shareProviderEnabled)
		{
			MenuItem item= menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider shareActionProvider= (ShareActionProvider)item.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the radio menu, so its items are appended.
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only for manager-backed lists; refreshItem is null otherwise, so
		// showProgress can only defer.
		if (needRefreshAction)
		{
			refreshItem= menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed is started now that the refresh item
			// exists.
			if (startProgressWhenReady)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem= null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled below go on to ThemeHelper and then to the superclass.
		boolean processed= false;

        switch (item.getItemId())
        {

	        case R.id.stop:
	        {
 	            if (audioService != null)
	            {
	                Intent serviceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	            startService(serviceIntent);
	            }
	            processed= true;
	            break;
            }

	        case R.id.refresh:
	        {
	        	// Saving the position first lets populateList return to the same rows once the
	        	// expanded list arrives.
	        	saveListPosition();
            	expandPlaylist();
            	processed= true;
            	break;
            }

            case R.id.share:
            {
            	Intent intent= createShareIntent();
            	startActivity(intent);
            	processed= true;
            	break;
            }

            case R.id.shuffle_mode_on:
            {
            	// processed stays false in both shuffle cases, so after the mode is set the item
            	// is still offered to ThemeHelper and the superclass.
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;
            }

            case R.id.shuffle_mode_off:
            {
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;
            }

            case R.id.repeat_mode_off:
            {
            	// Repeat changes are only made when a playlist exists; with none, the item falls
            	// through to the other handlers.
            	if (playlist != null)
            	{
	            	setRepeatMode(RepeatMode.OFF, null);
	            	processed= true;
            	}
            	break;
            }

            case R.id.repeat_mode_single:
            {
            	if (playlist != null)
            	{
	            	setRepeatMode(RepeatMode.ONE_TRACK, null);
	            	processed= true;
	            }
            	break;
            }

            case R.id.repeat_mode_all:
            {
            	if (playlist != null)
            	{
	            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            	processed= true;
	            }
            	break;
            }

            case R.id.goto_current_track:
            {
            	// This item only shows the no-current-track toast.
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	processed= true;
            	break;
            }

        }

        if (!processed) processed= ThemeHelper.handleOptionsItem(this, item);

        if (!processed) processed= super.onOptionsItemSelected(item);

		return processed;
	}

	private boolean isPlaylistActive()
	{
		// True only when the service is bound and holds the same playlist as the activity; most
		// control updates and all playback broadcasts depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast holds for menus registered on the list view in onCreate.
		AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index= info.position + listOffset;

		// The menu is built only for a row that maps to a valid playlist index; otherwise no items
		// are added.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item= playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());

				// The item id is the row position, not the playlist index; onContextItemSelected
				// adds listOffset back.
				menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices that report telephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean processed= false;
		// The item id carries the row position; -1 means the item did not come from this menu, so
		// it goes to the superclass.
		int index= menuItem.getItemId();
		if (index != -1)
		{
			index+= listOffset;

			int groupId= menuItem.getGroupId();

			AudioItem selected= null;

			switch (groupId)
			{
				case GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						selected= playlist.getItem(index);
						if (selected != null)
						{
							selected.getType().isLiveStream();
							// The item is stored first, so the progress dialog's onPrepareDialog
							// can start the lookup for it.
							trackInfoItem= selected;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case GROUP_CACHE_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem item= playlist.getItem(index);
						// Only cacheable items that are not live streams are downloaded; the third
						// argument to downloadItem matches the AUTOPLAY extra on the fallback
						// intent.
						if (item != null && item.isCacheable() && !item.getType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(item.getUri(), false, true);
							}
							else
							{
								// Without a bound cache service the download is requested by
								// intent instead, carrying the uri and the autoplay flag.
								Intent intent= new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case GROUP_CACHE:
				{
					if (playlist != null)
					{
						AudioItem item= playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.getType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(item.getUri(), false, false);
							}
							else
							{
								Intent intent= new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case GROUP_REPLAY:
				{
					if (audioService != null && playlist != null)
					{
						boolean update= false;
						// For the service's current track the position is reset and the cached
						// byte count zeroed; for any other track only the byte count is zeroed,
						// which needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.syncPlaylist(); // clears seek request
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null)
							{
								cacheService.setBytes(playlist.getUri(index), 0);
							}
							update= true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setBytes(playlist.getUri(index), 0);
								update= true;
							}
						}

						if (update)
						{
							BaseAdapter adapter= (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								// Rows are redrawn only when something changed, so their cache or
								// playback state shows the reset.
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case GROUP_STOP:
				{
					// stop current song if it's playing
					if (audioService != null && playlist != null)
					{
						// Only the track the service is on in this same list can be stopped;
						// anything else is ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.syncPlaylist(); // clears seek request
							audioService.setAutoPlay(false);
							Intent serviceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			                startService(serviceIntent);
						}
					}
					break;
				}
				case GROUP_PAUSE:
				{
					// pause current song if it's playing
					if (audioService != null && playlist != null)
					{
						// The same rule as stop: only the service's current track on this list can
						// be paused.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.syncPlaylist(); // clears seek request
							audioService.setAutoPlay(false);
							Intent serviceIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			                startService(serviceIntent);
						}
					}
					break;
				}
				case GROUP_PLAY:
				{
					// Play and play-now both start the chosen track the same way.
					playTrackAt(index);
					break;
				}
				case GROUP_PLAY_NOW:
				{
					playTrackAt(index);
					break;
				}
				case GROUP_DELETE_FILE:
				{
					if (playlist != null)
					{
						AudioItem item= playlist.getItem(index);
						if (item != null)
						{
							// Deletion goes to the bound cache service when there is one,
							// otherwise by an intent with the uri.
							if (cacheService != null)
							{
								cacheService.deleteItem(item.getUri());
							}
							else
							{
								Intent intent= new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				case GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null)
					{
						AudioItem item= playlist.getItem(index);
						if (item != null)
						{
							cacheService.cancelDownload(item.getUri());
						}
					}
					break;
				}
				case GROUP_RINGTONE:
				{
					// The flag is checked again because the selection is handled separately from
					// the menu that was built.
					if (ringtoneMenuEnabled)
					{
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case GROUP_NOTIFICATION:
				{
					if (notificationMenuEnabled)
					{
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case GROUP_ALARM:
				{
					if (alarmMenuEnabled)
					{
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case GROUP_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent intent= null;

						if (playlist != null)
						{
							selected= playlist.getItem(index);
							if (selected != null)
							{
								// The share text is built from the item's title, extra details and
								// uri, falling back to the app name when empty.
								String description= describeItem(selected);
								if (description.length() == 0)
								{
									description= getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								intent= new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				default:
				{
					// Unknown groups return the superclass result directly and skip the processed
					// flag below.
					return super.onContextItemSelected(menuItem);
				}
			}

			processed= true;
		}
		else
		{
			processed= super.onContextItemSelected(menuItem);
		}

		return processed;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog= null;

		switch (id)
		{
			case 0:
			{
				// Dialog id 0 is built by DialogFactory.
				dialog= DialogFactory.create(this);
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory= LayoutInflater.from(this);
				// Kept in the field so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView= factory.inflate(R.layout.audio_track_info, null);
				dialog= new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Closing the dialog either way clears the flag, so it is not reopened
							// after recreation.
							showingTrackInfo= false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo= false;
						}
					})
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress;
				dialog= progress= new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and forgets the item; without
				// a task, cancelling does nothing further.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask= null;
							trackInfoItem= null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog= super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Runs on every showDialog call, so the views are refilled from the current track
			// fields each time.
			if (showingTrackInfo && trackInfoView != null)
			{
				// set the track title, or a placeholder if there is none
				TextView titleView= (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// A null or empty title shows the no-title text instead.
					if (trackTitle != null && trackTitle.length() > 0)
					{
						titleView.setText(trackTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// show the artist section only if there is artist info
				View divider= trackInfoView.findViewById(R.id.artist_heading);
				View line= trackInfoView.findViewById(R.id.artist_line);
				TextView artistView= (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section, made of heading, line and text, is shown only when its value is
				// non-empty and hidden entirely otherwise.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (artistView != null)	artistView.setVisibility(View.GONE);
				}

				// show the album section only if there is album info
				divider= trackInfoView.findViewById(R.id.album_heading);
				line= trackInfoView.findViewById(R.id.album_line);
				TextView albumView= (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				// show the year section only if there is year info
				divider= trackInfoView.findViewById(R.id.year_heading);
				line= trackInfoView.findViewById(R.id.year_line);
				TextView yearView= (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				// show the Shoutcast section only if there is Shoutcast info
				divider= trackInfoView.findViewById(R.id.shoutcast_heading);
				line= trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// show the description section only if there is a description
				divider= trackInfoView.findViewById(R.id.description_heading);
				line= trackInfoView.findViewById(R.id.description_line);
				TextView description= (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scroller= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							// restore the scroll position once the text is laid out
							scroller.post(new Runnable()
							{
								@Override
								public void run()
								{
									// The scroll is posted so it runs after the new text has been
									// laid out; before layout the scroll view could not reach the
									// saved offset.
									scroller.scrollTo(0, Radio97410.this.scrollY);
								}
							});
						}
					}
				}
				else
				{
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}

		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (trackInfoItem != null)
			{
				// Live streams are looked up through a metadata task, and other tracks through
				// asset or remote track-info tasks.
				if (trackInfoItem.getType().isLiveStream())
				{
					final AudioItem item= trackInfoItem;
					MetadataListener listener= new MetadataListener()
					{
						@Override
						public void onMetadata(ShoutcastInfo shoutcastInfo)
						{
							// The progress dialog is removed, not just dismissed, so the next
							// lookup builds a fresh one.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoItem= null;

							// Compared by reference with the shared empty instance.
							if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
							{
								final String sep= System.getProperty("line.separator");
								// The song title goes below the station title after a blank line,
								// for example the station title, two separators, then the song
								// title.
								if (shoutcastInfo.getSongTitle().length() > 0)
								{
									trackTitle= item.getTitle() + sep + sep + shoutcastInfo.getSongTitle();
								}
								else
								{
									trackTitle= item.getTitle();
								}
								// A non-zero status reads as online; the listener counts and
								// bitrate follow, one per line.
								trackShoutcast= (shoutcastInfo.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
									getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()) + sep +
									getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()) + sep +
									getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()) + sep +
									getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());
							}
							else
							{
								trackTitle= item.getTitle();
								trackShoutcast= "";
							}

							// Artist, album and year are cleared so values from a previous lookup
							// do not show.
							trackArtist= "";
							trackAlbum= "";
							trackYear= "";
							trackDescription= item.getDescription();
							scrollY= 0;
							showingTrackInfo= true;
							trackInfoTask= null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					MetadataTask task= new MetadataTask(listener);
					trackInfoTask= task;
					// The stream uri is the task's only argument.
					task.execute(new String[] { item.getUri() });
				}
				else
				{
					final AudioItem item= trackInfoItem;
					TrackInfoListener listener= new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoItem= null;

							trackTitle= item.getTitle();

							if (trackInfo != null)
							{
								trackArtist= trackInfo.getArtist();
								trackAlbum= trackInfo.getAlbum();
								trackYear= trackInfo.getYear();
							}
							else
							{
								trackArtist= "";
								trackAlbum= "";
								trackYear= "";
							}

							trackShoutcast= "";
							trackDescription= item.getDescription();
							scrollY= 0;
							showingTrackInfo= true;
							trackInfoTask= null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task= new AssetInfoTask(listener);
						trackInfoTask= task;
						try
						{
							String name= item.getUri();
							// The folder comes from the list when there is one, otherwise the
							// fixed folder used by the builder; for folder F and uri a.mp3 the
							// asset opened is F/a.mp3.
							String folder= playlist != null ? playlist.getFolder() : "Radio97410/radio_playlist_464585_378700_97410";
							if (folder != null && !"".equals(folder)) name= folder + "/" + name;
							// openFd throws IOException when the asset cannot be opened; the
							// dialog is then shown from the item's own title and description.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
						}
						catch(final IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask= null;
							trackInfoItem= null;
							if (uiHandler != null)
							{
								// Posted so the dialog swap happens after onPrepareDialog returns
								// instead of inside it.
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoItem= null;
										trackInfoTask= null;
										trackTitle= item.getTitle();
										trackArtist= "";
										trackAlbum= "";
										trackYear= "";
										trackShoutcast= "";
										trackDescription= item.getDescription();
										scrollY= 0;
										showingTrackInfo= true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						// Any track that is not an asset is fetched by uri.
						RemoteTrackInfoTask task= new RemoteTrackInfoTask(listener);
						trackInfoTask= task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else if (uiHandler != null)
			{
				// With no item to look up, for example after a recreation that restored the dialog
				// without one, the dialog is removed and a toast explains it.
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio97410.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int index, int type)
	{
		// External storage must be mounted, or nothing is set and the user is told why.
		boolean mounted= Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem item= playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Live streams cannot become a sound.
					if (item.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone is refused on a device without telephony; notification and
						// alarm sounds are still allowed.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, its folder and the sound type,
							// and reports the outcome by broadcast.
							Intent intent= new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name= getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name= getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name= getString(R.string.alarm_sound);
				break;
			default:
				// setAsSound only passes the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private Intent createShareIntent()
	{
		Intent result= null;

		String description= "";

		// While the service is active the share text names its now-playing text, skipping the
		// no_track placeholder, then appends the current item's uri when it is shareable, joined
		// by a space.
		if (audioService != null && audioService.isActive())
		{
			String title= audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				description= getString(R.string.listening_to, title);
			}
			AudioItem item= audioService.getCurrentItem();
			if (item != null && item.hasShareableUri())
			{
				if (description.length() > 0) description+= " ";
				description+= item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			// Without an active service, the list's current item is described instead.
			description= describeItem(playlist.getCurrentItem());
		}

		// With nothing else to say, the text names the app.
		if (description.length() == 0)
		{
			description= getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		result= new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, description);

		return result;
	}

	private String describeItem(AudioItem item)
	{
		String title= "";
		if (item != null)
		{
			title= item.getTitle();
			// An item without a title is described by its uri, or by an empty string when that is
			// also missing.
			if (title == null || title.length() == 0)
			{
				String uri= item.getUri();
				if (uri != null && uri.length() > 0)
				{
					title= item.getUri();
				}
				else
				{
					title= "";
				}
			}
			else
			{
				String artist= item.getArtist();
				String album= item.getAlbum();
				String year= item.getYear();

				boolean hasArtist= artist != null && artist.length() > 0;
				boolean hasAlbum= album != null && album.length() > 0;
				boolean hasYear= year != null && year.length() > 0;

				// Present details go in parentheses, comma-separated; with artist A and year 1999
				// but no album the text is the title followed by (A, 1999).
				if (hasArtist || hasAlbum || hasYear)
				{
					title+= " (";
					if (hasArtist)
					{
						title+= artist;
						if (hasAlbum)
						{
							title+= ", " + album;
						}
						if (hasYear)
						{
							title+= ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title+= album;
						if (hasYear)
						{
							title+= ", " + year;
						}
					}
					else if (hasYear)
					{
						title+= year;
					}
					title+= ")";
				}

				// The uri is appended only for titled items, since an untitled item already uses
				// its uri as the title.
				if (item.hasShareableUri())
				{
					if (title.length() > 0) title+= " ";
					title+= item.getUri();
				}
			}
		}
		else
		{
			title= "";
		}

		// Every result is wrapped in the listening_to string, including the empty-item case.
		return getString(R.string.listening_to, title);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int ID= v.getId();
			if (ID == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the activity's list to the service and starts its current index,
					// or 0 without a list, with the same player type as the bind intent.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent serviceIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
	                startService(serviceIntent);
	            }
            }
            else if (ID == R.id.pause)
            {
	            if (audioService != null)
	            {
	                Intent serviceIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    	            startService(serviceIntent);
    	        }
    	    }
    	    else if (ID == R.id.stop)
	        {
	            if (audioService != null)
	            {
	                Intent serviceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	            startService(serviceIntent);
	            }
	        }
            else if (ID == R.id.prev)
            {
				// With the service playing this list, previous and next go to the service;
				// otherwise only the activity's list index moves and the rows are redrawn.
				if (isPlaylistActive())
		        {
		            Intent intent= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			        startService(intent);
	           	}
	           	else if (playlist != null)
	           	{
	           		playlist.previous();
	            	BaseAdapter adapter= (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	           	}
	           	else
	           	{
	           		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	           	}
            }
			else if (ID == R.id.next)
            {
				if (isPlaylistActive())
		        {
		            Intent intent= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			        startService(intent);
	           	}
	           	else if (playlist != null)
	           	{
	           		// With no active service, next moves the activity's list as a manual advance.
	           		playlist.advance(AdvanceMode.MANUAL);
	            	BaseAdapter adapter= (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	           	}
	           	else
	           	{
	           		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	           	}
            }
            else if (ID == R.id.indicator_shuffle_box)
            {
            	// The shuffle toggle flips between SEQUENTIAL and SHUFFLE, starting from the saved
            	// mode.
            	if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            	{
            		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else
            	{
            		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            }
            else if (ID == R.id.indicator_repeat_box)
            {
            	// An unknown stored name falls back to OFF, so the next tap sets ONE_TRACK.
            	RepeatMode mode= RepeatMode.OFF;
            	try
            	{
            		mode= getRepeatMode();
            	}
            	catch (IllegalArgumentException ex)
            	{
            	}
            	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
            	// toast for each.
            	switch (mode)
            	{
            		case OFF:
            		{
            			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            			break;
            		}
            		case ONE_TRACK:
            		{
            			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            			break;
            		}
            		case ALL_TRACKS:
            		{
            			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            			break;
            		}
            		default:
            		{
            			break;
            		}
            	}
            }
        }
	}

	// true if the cached copy of the given uri exists on storage
	private boolean checkCacheFile(String uri)
	{
		// The short-circuit means getFilePath is only asked about a non-empty uri while the cache
		// service is bound.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// brings the service's playlist in line with the given one and hands it to the service
	private void syncServicePlaylist(Playlist list)
	{
		if (audioService != null && list != null)
		{
			Playlist audioList= audioService.getPlaylist();
			if (audioList != null)
			{
				Playlist.resetSeed();

				// The test uses the playlist field, while later steps use list; the manager
				// receiver passes the field itself, so there they are the same object.
				if (!audioList.isEqualTo(playlist))
				{
					if (!audioList.isSamePlaylist(list))
					{
						// A service playing some other list keeps it: the method returns before
						// setPlaylist.
						return;
					}

					// sync the index of the new list to the track the service is on
					int index= audioList.getCurrentIndex();
					// If the service's list index is -1, or points at an item other than the one
					// the service is on, the index is looked up in the new list, first by item and
					// then by uri, or -1 when there is no current item.
					if (index == -1 || !AudioItem.areSame(audioList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current= audioService.getCurrentItem();
						if (current != null)
						{
							index= list.indexOf(current);
							if (index == -1) index= list.indexOfUri(current.getUri());
						}
						else index= -1;
					}

					// An index that is not valid in the new list leaves its current index
					// unchanged.
					if (list.isValidIndex(index))
					{
						list.setCurrentIndex(index);
					}
				}

				// set the list's state to match that of the service
				list.setPlaybackState(audioService.getState());
			}

			// A service with no list at all is given this one directly.
			audioService.setPlaylist(list);
			audioService.syncPlaylist();
		}
	}

	private void stopBlinking()
	{
		// Both must exist; the time text is left visible so a stop in mid-blink never leaves it
		// hidden.
		if (blinker != null && timeView != null)
		{
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up if needed; the time text is reset to 0:00 either way.
		if (seekBar == null) seekBar= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Walks the playlist in the background to bring cache entries in line with the settings and
	 * with what the service is playing, and reports whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Radio97410 owner;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean needNotify= false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				int size= owner.playlist.size();
				AudioItem current= null;
				// keep is whether caching is on; cacheAll is whether queued items should be
				// downloaded.
				boolean keep= CacheSettings.isCacheEnabled();
				boolean cacheAll= CacheSettings.isAutoDownload();

				if (owner.audioService != null)
				{
					// Only when the service plays this same list can an item be its current one.
					boolean listsMatch= owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					if (listsMatch)
					{
						current= owner.audioService.getCurrentItem();
					}
					else
					{
						current= AudioItem.empty();
					}

					for (int i= 0; i < size; i++)
					{
						// Cancellation is checked before each item, so cancel stops the walk part
						// way through.
						if (isCancelled()) break;
						AudioItem item= owner.playlist.getItem(i);
						if (item != null)
						{
							String uri= item.getUri();
							boolean isCurrent= item.isSameAs(current);

							if (owner.cacheService.hasItem(uri))
							{
								CacheItem cache= owner.cacheService.getItem(uri);
								// A complete entry is marked unsaved when caching is off or its
								// file is gone from storage.
								if (cache.isComplete() && (!keep || !owner.checkCacheFile(uri)))
								{
									owner.cacheService.setSaved(uri, false);
									needNotify= true;
								}
	
								CacheState state= cache.getState();
	
								// With auto-download on, a queued item that is cacheable and not a
								// live stream is downloaded.
								if (cacheAll && state == CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.getType().isLiveStream())
									{
										owner.cacheService.downloadItem(item.getUri(), false, false);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									// Any entry still marked playing or streaming that is not the
									// service's current track is set to STOPPED.
									if (!listsMatch || !isCurrent)
									{
										owner.cacheService.setState(uri, CacheState.STOPPED);
										needNotify= true;
									}
								}
							}
		
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (listsMatch && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setState(uri, CacheState.STREAMING);
										needNotify= true;
									}
									else
									{
										owner.cacheService.setState(uri, CacheState.PLAYING);
										needNotify= true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setState(uri, CacheState.PAUSED);
									needNotify= true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved flag is checked.
					for (int i= 0; i < size; i++)
					{
						if (isCancelled()) break;
						AudioItem item= owner.playlist.getItem(i);
						if (item != null)
						{
							String uri= item.getUri();
		
							if (owner.cacheService.hasItem(uri))
							{
								CacheItem cache= owner.cacheService.getItem(uri);
								if (cache.isComplete() && (!keep || !owner.checkCacheFile(uri)))
								{
									owner.cacheService.setSaved(uri, false);
									needNotify= true;
								}
							}
						}
					}

				}
			}

			return new Boolean(needNotify);
		}

		@Override
		protected final void onPostExecute(Boolean needNotify)
		{
			// Runs on the UI thread; rows are redrawn only when a change was made and the task was
			// not cancelled.
			if (!isCancelled() && needNotify)
			{
				BaseAdapter adapter= (BaseAdapter)owner.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
		
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();

			// Broadcasts are ignored unless the service is bound and playing the activity's own
			// list.
			if (isPlaylistActive())
			{
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName= intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or is not a PlaybackState name.
					PlaybackState state= PlaybackState.valueOf(stateName);

					switch (state)
					{
						case Preparing:
						{
							// Preparing shows the now-playing title and the pause button, stops
							// the blink and resets the progress.
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");
			
							break;
						}

						case Stopped:
						{
							// Stopped resets progress, shows play, and blanks the title unless it
							// already reads no_track.
							resetProgress();
							updatePlayPauseButtons(false);
							
							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						case Playing:
						{
							// Playing refreshes through updatePlayback, which restarts the
							// progress loop.
							updatePlayback();
							updatePlayPauseButtons(true);

							stopBlinking();
	
							break;
						}

						case Paused:
						{
							// Paused shows the play button and starts the blink.
							updatePlayPauseButtons(false);
	
							startBlinking();
							break;
						}

						default:
						{
							break;
						}
					}

					// Rows are redrawn after every state change so each one shows its current
					// state.
					BaseAdapter adapter= (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar == null) seekBar= (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
					{
						// The seek position extra defaults to 0 when missing.
						int seekPos= intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
	   					seekBar.setProgress(seekPos);
	   					setTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						int seekPos= intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
	   					setTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying= intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Empty text reads as no_track.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying= getString(R.string.no_track);
					}
					else
					{
						// While the service is stopped and the title shows real text, incoming
						// text is replaced by an empty string.
						if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
							!(statusText == null || statusText.equals(getString(R.string.no_track))))
						{
							nowPlaying= "";
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selrinex.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a missing message is ignored.
					String error= intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}

				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();

			if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.selrinex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();

			// Worked out before the list is replaced, so it compares the service's list with the
			// old list; a service with no list counts as running the same one.
			boolean serviceIsRunningTheSameList=
				audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			// A loaded list replaces the current one with the saved repeat and current shuffle modes.
			// It is synced into the service and shown, then written back through the manager.
			if ("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Both modes are read before the list is replaced, so a shuffle mode with no saved
				// preference falls back to the old list's mode.
				RepeatMode repeatMode= getRepeatMode();
				ShuffleMode shuffleMode= getShuffleMode();

				Playlist temp= Radio97410_PlaylistManager.getPlaylist();
				if (temp != null)
				{
					playlist= temp;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// The new list is synced into the service before the adapter shows it.
					syncServicePlaylist(playlist);

					populateList(getListView());

					// The loaded list is written back through the manager.
					savePlaylist();

					if (serviceIsRunningTheSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					updatePlayback();

					// A service paused on the new list starts the blink.
					if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved list, the list is expanded from the resources.
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except the list is not saved again, because the expand
				// request already asked the manager to save it.
				RepeatMode repeatMode= getRepeatMode();
				ShuffleMode shuffleMode= getShuffleMode();

				Playlist temp= Radio97410_PlaylistManager.getPlaylist();
				if (temp != null)
				{
					playlist= temp;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);

					populateList(getListView());

					if (serviceIsRunningTheSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				// The spinner is hidden even when the manager returned no list.
				hideProgress();
			}
			else if (!"com.selrinex.Radio97410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.selrinex.Radio97410.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorReason= intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");

				if (errorReason != null)
				{
					// valueOf throws if the status is not a PlaylistStatus name.
					PlaylistStatus status= PlaylistStatus.valueOf(errorReason);
					switch (status)
					{
						// Only an expansion error hides the spinner; other errors leave it as it
						// is.
						case ERROR_EXPANDING:
						{
							hideProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio97410 owner;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void showProgress()
	{
		// The spinner replaces the refresh item's icon; without the item the request is recorded,
		// and onCreateOptionsMenu calls this again once the menu exists.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady= false;
		}
		else
		{
			// start the progress when the menu is ready
			startProgressWhenReady= true;
		}
	}

	private void hideProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		// The deferred request is cleared too, so a menu created later does not start a spinner.
		startProgressWhenReady= false;
	}


	private void updatePlayback()
	{
		// Does nothing unless the service is bound and playing this list.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.isActive())
			{
				// The title is rewritten only when titleView is null, which is why playTrackAt and
				// onStop clear it.
				if (titleView == null)
				{
					String title= audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				// A position of -1 shows 0:00.
				int pos= audioService.getPosition();
				if (pos != -1)
				{
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						// This starts the once-a-second progress loop. progressUpdater reposts
						// itself only while the service reports playing, so the loop ends on its
						// own after a pause or stop. A loop already pending is replaced.
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				// An inactive service shows 0:00.
				setTimeText("0:00");
			}

			// The buttons follow the service's playing flag.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void requestPlaylistLoad(long maxAge)
	{
		// background task for pulling the playlist
		Intent intent= new Intent("com.selrinex.Radio97410.PlaylistManager.action.LOAD", null, this, Radio97410_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97410_playlist.json");
		// Callers pass one day in milliseconds, or 0 when track info is being restored.
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent= new Intent("com.selrinex.Radio97410.PlaylistManager.action.SAVE", null, this, Radio97410_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97410_playlist.json");
		// The manager reads the list from its static slot, so it is set before the service starts.
		Radio97410_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this list; otherwise play shows, for example
		// while playing some other list.
		boolean visible= playing && isPlaylistActive();

		if (playButton == null) playButton= (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton= (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text and then reused with new text.
			if (toast == null)
			{
				toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTimeText(String text)
	{
		// timeView is looked up lazily and can stay null if the layout lacks it.
		if (timeView == null) timeView= (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded even when no title view exists, so it is saved and restored with
		// the instance state.
		statusText= text;
		if (titleView == null) titleView= (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

}
