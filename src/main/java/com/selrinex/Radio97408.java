/*
 * Shows a fixed radio playlist in a list and plays it through a bound audio service, keeping the
 * title, elapsed time, play/pause buttons and a paused-state blink in step with the service's
 * broadcasts. The playlist is either built from resource arrays or, when expandable, requested
 * from the playlist manager service. That service's broadcasts swap in the loaded or expanded copy
 * and pass it to the audio service. onStart binds the service and registers the receivers, and
 * onStop undoes both. Row context menus fetch track details in background tasks behind a progress
 * dialog, or share a text description of a track.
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
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * List activity that also handles clicks on the transport controls, with onClick dispatching on
 * the clicked view's id. Its fields fall into three groups. View references are looked up lazily
 * and dropped in onStop. Flags are carried through the saved-instance bundle. References to the
 * bound services stay null until a connection callback runs.
 */
public class Radio97408 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; any other id
	 * goes to the superclass.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Static, so one resolver is shared by all instances; onCreate asks it for the action bar
	 * setup under the key "list".
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	/**
	 * Registered in onStart, then unregistered and nulled in onStop; the null check in onStart
	 * prevents a second registration.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop if set.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the scroll position of its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the track info dialog. It is saved while the dialog shows and restored by
	 * a posted scrollTo after layout. It is reset to 0 whenever fresh details arrive.
	 */
	int trackInfoScrollY;
	/**
	 * Detail strings for the track info dialog, set by the fetch listeners and carried through the
	 * saved-instance bundle. A null or empty value hides that section of the dialog, except the
	 * title, which falls back to a placeholder string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose details are being fetched, saved in the bundle under "GettingTrackInfo" so a
	 * recreated activity knows a fetch was under way. onPrepareDialog for the progress dialog
	 * reads it to choose and start the fetch. It is cleared when results arrive, on failure, on
	 * cancel and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running details fetch. The progress dialog's cancel listener and onDestroy cancel it,
	 * and the result listeners clear it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the resource arrays mark the playlist as expandable. In that case the playlist
	 * comes from the playlist manager and is handed back to it for saving in onStop.
	 */
	private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. Whichever of onServiceConnected and
     * updateListView first finds both a playlist and the service performs the initial sync and
     * clears the flag, so track 0 is auto-started at most once per launch.
     */
    private boolean needsInitialSync;
	private boolean retainingInstance;
	/**
	 * List scroll state from onRestoreInstanceState. onResume applies it once and clears it, so
	 * later resumes keep the current scroll.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
	 * shows the spinner once the item exists, and both showRefreshSpinner and hideRefreshSpinner
	 * clear the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; when false, onCreateOptionsMenu removes it
	 * and refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
	 * the bundle carries it across recreation.
	 */
	boolean showingTrackInfo;
	
	
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int playlistOffset;
	/**
	 * The activity's playlist. It can be replaced by the service's copy on connect, or by the
	 * manager's copy on a load or expand broadcast. The list adapter is repointed whenever that
	 * happens.
	 */
	private Playlist playlist;
	private CacheLoadTask pendingCacheTask;
	/**
	 * -1 means not yet resolved; onCreate reads the user's theme only in that case.
	 */
	int themeId = -1;
	/**
	 * Reread from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so successive status messages share one toast.
	 */
	private Toast statusToast = null;

	/**
	 * serviceBinding marks a bind in flight, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Permission flags for the row context menu. With these values only the share item is added
	 * besides track info. Because shareEnabled is false, onCreateOptionsMenu removes the share
	 * action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;

	/**
	 * Looked up in onCreate, and again lazily in updatePlayButtons if still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Looked up lazily from R.id.seekbar by the broadcast receiver and nulled in onStop. When it
	 * is null, progressUpdater updates only the time text.
	 */
	private SeekBar progressBar;
	/**
	 * Found lazily by setTimeText. The blink timer toggles its visibility, and onStop makes it
	 * visible again.
	 */
	private TextView currentTimeView;
	/**
	 * Nulled in onStop and in playTrackAt, so the next setTrackTitle looks it up again.
	 * refreshPlaybackUi writes the service's title only while it is null.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	/**
	 * Last text given to setTrackTitle, saved in the bundle so onCreate can put the title back.
	 */
	private String statusText;
	/**
	 * Phase of the paused-state blink: the blink runnable shows the time text when this is true,
	 * hides it when false, then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Display rotation captured in onCreate; -1 until then or when there is no default display.
	 */
	private int displayRotation = -1;
	
	// Services
	private AudioService audioService;
	/**
	 * Set by cacheConnection and null until connected. While it is null, the context-menu download
	 * and delete actions start the cache service with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Main-thread handler used to post dialog changes, so they run after onPrepareDialog returns
	 * rather than inside it.
	 */
	private final Handler handler = new Handler();

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered in onStart, then unregistered and nulled in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on the main thread once binding completes, after which it does three things. It
		// stores the service and refreshes the controls. It reconciles the activity's playlist
		// with the service's. On a fresh launch it performs the initial sync.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder that returns the service instance; any
			// other binder type throws ClassCastException here.
			audioService = (AudioService)((ServiceBinder)binder).getService();
			serviceBound = true;
			refreshPlaybackUi();
			// Restarts the blink that onStop stopped, when the service is paused on this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			
			// If the service already holds a non-empty playlist that matches, the activity adopts
			// that object so both share one current index and state. If the service holds none, or
			// an empty one, the activity's playlist is handed over instead.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy of this playlist
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				
				// Starts track 0 when the service is stopped, or when it is paused on a different
				// playlist. A service that is playing anything, or is paused on this playlist, is
				// left alone.
				if (needsInitialSync) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					needsInitialSync = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to the audio cache service. On connect it keeps the instance and requests the
	 * cache data item by its file name. On disconnect it also drops any pending cache load.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheBound = true;
			cacheService.requestItem("Radio97408_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};
	
	// Timers
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick toggles the time text. The timer is started when playback is paused on this
		// playlist, and stopped with the text made visible on the other playback states and in
		// onStop.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				// Because the flag flips after the visibility change, a tick that finds
				// blinkVisible false hides the text, and the next tick shows it again.
				blinkVisible = (blinkVisible)? false : true;
			}
		}
	});
	
	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so the chain ends on its own once playback stops or pauses; refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the time reads 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
		
	};

	/**
	 * Builds the UI, restores saved fields, then obtains the playlist in one of three ways. If the
	 * manager is idle and the playlist is expandable, it asks the manager to load the saved copy.
	 * If the manager is idle and the playlist is not expandable, it builds the playlist from
	 * resources at once. If the manager is busy, it waits for its broadcasts and shows the spinner
	 * while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		Context context = this;
		ViewStub playlistStub;
		playlistStub = (ViewStub)findViewById(R.id.music_controls);
		if (playlistStub != null) {
			// The controls layout is inflated into the stub; setInflatedId(NO_ID) lets the
			// inflated root keep the id from its own layout.
			playlistStub.setLayoutResource(R.layout.radio_controls);
			playlistStub.setInflatedId(View.NO_ID);
			View playlistView = playlistStub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (playlistView == null) {
				playlistStub.setVisibility(View.GONE);
			}
			else {
				// Replace the track title text color with a custom color.
				TextView trackTitle;
				trackTitle = (TextView)playlistView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// The exception is swallowed, so an unparsable color leaves the layout's own
					// text color in place.
					try {
						int color = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(color);
					}
					catch (IllegalArgumentException exception) {
					}
				}
			}
		}
		// Clicks on play, pause and stop all go to onClick; the null checks allow layouts that
		// lack a button.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);
		
		// Find the theme that the user has chosen
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));	
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		// Configure the list view
		ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
        // Set when the bundle held an item whose details were still being fetched; it changes the
        // max age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
		// Reads back what onSaveInstanceState wrote, so the keys here must match that method.
		if(savedInstanceState != null) {			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Sync with the audio service on the first start
        needsInitialSync = (savedInstanceState == null);
		
		// Determine whether the playlist can be expanded.
		if (!Radio97408_PlaylistManager.isLoadingOrExpanding(context)) {
			playlistExpandable = Playlist.isExpandable(context, R.array.Radio97408_track_types, R.array.Radio97408_track_files);
			
			// Keeps the refresh item in the options menu for expandable playlists.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// While track info is showing or being fetched, the max age is 0. Otherwise it is
				// 1000*60*60*24 = 86,400,000 ms. The manager answers with PLAYLIST_LOADED, or with
				// PLAYLIST_NOT_LOADED, which triggers an expand.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				else {
					// Accept a saved playlist that is up to a day old.
					maxAge = 1000 * 60 * 60 * 24;
				}
				
				loadPlaylist(maxAge);
				
			}
			else {
				// The playlist is built synchronously from four resource arrays (files, titles,
				// descriptions, types), with the current shuffle mode and repeat off, so the list
				// can be filled right away.
				this.playlist = new Playlist.PlaylistBuilder(context)
					.setFolder("Radio97408/radio_playlist_464585_378700_97408")
					.setResources(
							context,
							R.array.Radio97408_track_files,
							R.array.Radio97408_track_titles,
							R.array.Radio97408_track_descriptions,
							R.array.Radio97408_track_types
					)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
			
				updateListView(listView);
			}
		}
		else {
			// The playlist manager is already running; show the spinner if it is expanding.
			if (savedInstanceState == null) {
	            // Recomputed only on a fresh start; after recreation both flags were already read
	            // from the bundle.
	            needRefreshAction = playlistExpandable = Playlist.isExpandable(context, R.array.Radio97408_track_types, R.array.Radio97408_track_files);
		    }
			
			// Only the expanding state shows the spinner; a load in progress shows nothing.
			if (Radio97408_PlaylistManager.isExpanding(context)) {
				showRefreshSpinner();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		// LifecycleHelper receives the content layout here and is also called from the other
		// lifecycle methods.
		LifecycleHelper.onCreate(this, contentLayout);
		ActivityHelper.init(this);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The rotation is recorded only when a default display exists.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Reapplies the action bar theme and rereads the play mode. It binds the audio service unless
	 * it is already bound or binding, and registers the three receivers unless they are already
	 * registered. Finally it refreshes the playback UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		// Apply the current theme in onStart() in case the theme changed
		// in another activity.
		ActionBar actionBar = this.getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, themeId);
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind to the audio service
		if ((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// audioConnection.onServiceConnected.
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Setup the audio service receiver
		if (audioServiceReceiver == null) {
			// Listens for state, title, position, track and error broadcasts; AudioServiceReceiver
			// ignores all of them unless the service is playing this playlist.
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		
		
		// Set up the SetRingtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}
		
		
		// Set up the Radio97408 playlist manager receiver.
		if (playlistManagerReceiver == null) {
			// The five playlist manager broadcasts that answer loadPlaylist, expandPlaylist and
			// savePlaylist.
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97408.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses whatever service reference is already held; on the first start audioService is null
		// and this returns at once.
		refreshPlaybackUi();
	}
	
	
	/**
	 * Back from another activity, an expandable playlist is refreshed according to the manager's
	 * status. EXPANDED triggers a new expand, SAVED triggers a load that accepts a copy up to a
	 * day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97408_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore the list state, then reset it. 
		if (listState != null) {
			// onRestoreInstanceState runs before onResume, so the state it stored is applied here
			// once. Clearing it keeps later resumes from scrolling back.
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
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
		// Every time the activity leaves the foreground, savePlaybackState stores the list
		// position and playlist state in preferences so updateListView can restore the scroll.
		LifecycleHelper.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
    protected void onUserLeaveHint() {
		AudioService service = audioService;
    }
	
	@Override
	protected void onStop() {
		// Undoes onStart and then some. It saves an expandable playlist, cancels the cache task,
		// unbinds, unregisters the receivers, stops the blink and progress polling, drops cached
		// views and hides the spinner.
		super.onStop();
		
		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable && !Radio97408_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, so this save does not overlap its
			// work.
			savePlaylist();
		}
		
		// Cancel the cache refresh task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind the audio service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Release the receivers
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
		
		// onServiceConnected starts the blink again after the next onStart binds while paused,
		// and refreshPlaybackUi the progress chain.
		if (blinkTimer != null) blinkTimer.stop();
		// The time text is forced visible so a stopped blink cannot leave it hidden, and pending
		// progress ticks posted on it are dropped.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Cleanup fields
		trackTitleView = null;
		// Dropped so both are looked up again after a restart; a null title view also lets
		// refreshPlaybackUi write the title again.
		progressBar = null;
		
		// Hide the refresh spinner
		hideRefreshSpinner();
		
		LifecycleHelper.onStop(this);
	}
	
	/**
	 * Cancels any running details fetch, clears the pending item and the service reference, and
	 * clears the album art's image and background before releasing the view.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// Dereference objects to help garbage collection
		AudioService service = this.audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		
		this.audioService = null;
	
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}


	/**
	 * Writes the list scroll state, the in-flight fetch item, the track info flag, fields and
	 * scroll, the spinner and refresh flags, and the current title, all under the keys onCreate
	 * reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		ListView list = getListView();
		// Also kept in listState, so onResume reapplies it if the activity is not destroyed in
		// between.
		listState = list.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onResume applies this and then clears it.
		listState = savedInstanceState.getParcelable("listState");
	}
		
	
	/**
	 * Asks the playlist manager to expand the playlist and to save it afterwards.
	 */
	private void expandPlaylist() {
		// Builds a playlist holding only folder, load, shuffle, repeat and owner settings and
		// passes it to the manager through a static setter, not the intent. The resource array ids
		// travel as extras. With SAVE_AFTER_EXPANDING true, the manager saves to the JSON file
		// after expanding and reports with PLAYLIST_EXPANDED or ERROR. Both of those hide the
		// spinner shown here.
		Context context = this;
		Intent intent = new Intent("com.selrinex.Radio97408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97408_PlaylistManager.class);
		
		Playlist playlist = new Playlist.PlaylistBuilder(context).setFolder("Radio97408/radio_playlist_464585_378700_97408").setLoadMode(LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
	
		// When the build returns null, a toast is shown and the current playlist is redisplayed
		// instead.
		if (playlist != null) {
			// Pass data directly to the playlist manager to avoid deserializing
			Radio97408_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97408_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97408_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97408_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97408_track_types);
		
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97408_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
		
			showRefreshSpinner();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());	
		}
	}
	
	
	
	/**
	 * Points the list at the current playlist, creating the adapter on first use. It restores the
	 * scroll saved by savePlaybackState, then runs the initial sync if onServiceConnected has not
	 * already done it.
	 */
	private void updateListView(ListView list) {
		if (list != null) {
			// Use the existing playlist adapter, or create a new one.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97408)); 
			}
			else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}	
			}
		
			// Restore the scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Defaults of 0 put a first run at the top of the list.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				list.setSelectionFromTop(index, top);
			}
			
			// On the first sync, start the first track if the service is stopped,
			// or paused on another playlist.
			if (needsInitialSync && playlist != null && audioService != null) {
				// Same rule as in onServiceConnected: track 0 starts when the service is stopped,
				// or when it is paused on another playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				
				needsInitialSync = false;
			}
		}
	}

	
	
	/**
	 * Starts the specified track of this activity's playlist
	 * @param index the index of the track to play
	 */
	private void playTrackAt(final int index) {
		// Sets the playlist's current index. If the adapter has an item at that index and the
		// service is known, it hands the playlist to the service and sends a play intent carrying
		// the index. The item is read from the adapter, so an adapter must be set and the index
		// must be within its range.
		if (playlist != null) playlist.setCurrentIndex(index);
		
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the title view lets refreshPlaybackUi write the new track's title.
			trackTitleView = null;
			
			// If no bind exists yet, the same play intent is used to bind, and the connection
			// callback then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	
	/**
	 * Plays the specified track in the list view.
	 */
	@Override
	protected void onListItemClick(ListView list, View listItem, int position, long id) {
		// Negative indices are ignored; the default click handling runs in every case.
		int index = playlistOffset + position;
		if (index >= 0) {
			playTrackAt(index);
		}
		
		super.onListItemClick(list, listItem, position, id);
	}
	
	

	/**
	 * Applies the specified playlist repeat mode by updating the Playlist and AudioService classes. 
	 *
	 * @param mode the new repeat mode to apply
	 * @param statusMessage the message to show in the status toast
	 */
	private void applyRepeatMode(RepeatMode mode, final String statusMessage) {
		// Set the AudioService repeat mode
		if (audioService != null) {
			// The mode goes to the service, to the activity's playlist and to the
			// "com.selrinex.AudioActivity" preferences, where getRepeatMode reads it back.
			audioService.setRepeatMode(mode);
		}
		
		// Set the current Playlist repeat mode
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// Save the selected repeat mode	
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Menu actions pass null, so only a tap on an indicator box shows a toast.
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}
	
	
	/**
	 * Sets the playlist shuffle mode.
	 *
	 * @param mode the shuffle mode that will be applied to the playlist
	 * @param statusMessage the message that will be shown in the status toast
	 */
	private void applyShuffleMode(ShuffleMode mode, final String statusMessage) {
		// Shuffle is set on both the activity's playlist and the service's, which can be different
		// objects, and is stored under PLAYLIST_MODE.
		Playlist activityPlaylist = this.playlist;
		
		if (activityPlaylist != null) {
			activityPlaylist.setShuffleMode(mode);
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		
		// Save the playlist mode
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}
	
	
	/**
	 * Returns the shuffle mode for the current playlist
	 *
	 * @return the shuffle mode that is active for the current playlist
	 */
	private ShuffleMode getShuffleMode() {
		// Prefers the activity playlist's mode, then the service's, and falls back to SEQUENTIAL
		// when neither exists.
		ShuffleMode mode = null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}	
		}
		
		return mode;
	}

	
	/** The repeat mode that applyRepeatMode saved, OFF when none is. */
	private RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
		// constant.
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
			.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	
	/**
	 * Saves the list view position and the playlist's playback state.
	 */
	private void savePlaybackState() {
		// Save the current list view view position
		ListView list = getListView();
		// index is the first visible row and top is its pixel offset from the list's top (0 when
		// no row is laid out), the pair that setSelectionFromTop takes back in updateListView. For
		// example, row 5 scrolled 12 px up is stored as listIndex 5 and listTop -12.
		int index = list.getFirstVisiblePosition();
		View firstItemView = list.getChildAt(0);
		int top = (firstItemView == null)? 0 : firstItemView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);	
				
				// If the playlist is assigned, save the playback state and track number
				if (playlist != null) {
					// The player state is stored by enum name, along with the current index, which
					// is -1 when no track is current.
					editor.putString("playerState", playlist.getPlayerState().name());	
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds an equivalent playlist, carries its current track over to
		// newPlaylist. The old index is kept if it still points at the service's current item;
		// otherwise the item is looked up in newPlaylist by identity, then by URI. The service's
		// playback state is copied before handing over. A service busy with an unrelated playlist
		// keeps it.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.resetSeed();
				if (!oldPlaylist.isEqualTo(playlist)) {
					// Leave the service alone when it plays an unrelated playlist.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					// Example: old index 3 no longer points at the service's current item, and
					// that item sits at index 5 of the new list, so trackIndex becomes 5. If
					// neither lookup finds it, -1 fails isValidIndex and the new list's own index
					// stays.
					if ((trackIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Options Menu
	// --------------------------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu sherlockMenu) {
		// Inflates the radio menu, wires or removes share, appends the default menu, then keeps or
		// removes refresh. refreshMenuItem is captured here so later showRefreshSpinner calls can
		// replace its view, and a spinner requested earlier is shown now.
		MenuInflater sherlockInflater = getSupportMenuInflater();
		sherlockInflater.inflate(R.menu.radio_list_options_menu, sherlockMenu);
		
		if(shareEnabled) {
			// Associate a share intent with the menu item
			MenuItem menuItem = sherlockMenu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider sap = (ShareActionProvider)menuItem.getActionProvider();
				if (sap != null) {
					// Set the filename used to track historical intents chosen by the user
					sap.setShareHistoryFileName("share_history.xml");
					
					// Set the share intent
					Intent intent = buildShareIntent();
					// The share intent is built once, at menu creation, so it describes the track
					// playing at that moment.
					sap.setShareIntent(intent);
				}
			}
		}
		else {
			sherlockMenu.removeItem(R.id.share);
		}
		
		// Add the default options menu
		sherlockInflater.inflate(R.menu.default_options_menu, sherlockMenu);
		
		if (needRefreshAction) {
			refreshMenuItem = sherlockMenu.findItem(R.id.refresh);
		
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			sherlockMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(sherlockMenu);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu sherlockMenu) {
		return super.onPrepareOptionsMenu(sherlockMenu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem sherlockItem) {
		// Items this switch does not mark handled go on to ThemeHelper and then to the superclass.
		// The shuffle items leave handled false, so after changing the mode they still pass on.
		boolean handled = false;
		
		switch (sherlockItem.getItemId()) {
			case R.id.stop:
			// Stop playback.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Refresh saves the list position before expanding, so updateListView can restore it
			// when the expanded playlist arrives.
			case R.id.refresh:
			// Save the current list view view position
				savePlaybackState();
		
			// Expand the current playlist
				
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items are consumed only when a playlist exists; otherwise they fall
				// through to the theme and superclass handlers.
				if (playlist != null) {
					applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		
			default:
				break;
		}
		
		// Returns false only when neither this switch, nor ThemeHelper, nor the superclass handled
		// the item.
		if (!handled && !ThemeHelper.handleOptionsItem(this, sherlockItem) && !super.onOptionsItemSelected(sherlockItem)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	
	/**
	 * Use this method to determine if the audio service is playing the current playlist.
	 */
	private boolean isPlayingPlaylist() {
		// True only when both objects exist and the service's playlist is the same playlist as the
		// activity's. The receivers and controls use this to ignore or redirect actions aimed at
		// other playlists.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Context Menus
	// --------------------------------------------------------------------------------------------
	
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu items carry the row position as their item id and the action as their group id,
		// which onContextItemSelected reads back. The row is mapped to a playlist index through
		// playlistOffset, and no items are added for an invalid index.
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		AudioItem item = null;
		int index = adapterMenuInfo.position + playlistOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				// Track info is offered only when the row has an item; otherwise the header falls
				// back to a generic title.
				contextMenu.setHeaderTitle(item.getTitle());
		// Track Info Menu
				contextMenu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone item also needs a phone radio.
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
		
			if (alarmAllowed) {
				contextMenu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				contextMenu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;
		// The item id is the row position from onCreateContextMenu; adding playlistOffset gives
		// the playlist index, and the group id picks the action.
		int position = menuItem.getItemId();
		
		// -1 is not a row position, so such items go straight to the superclass.
		if (position != -1) {
			position = playlistOffset + position;
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneAllowed) setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					handled = true;
					break;
			
				case 2:
					if (notificationAllowed) setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					handled = true;
					break;
					
				case 3:
					if (alarmAllowed) setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					handled = true;
					break;
					
				case 4:
					Intent intent = null;
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Fall back to the app name if the description is empty
								String sharedText = describeTrack(audioItem);
								if (sharedText.length() == 0) {
									sharedText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								
								// A plain-text ACTION_SEND lets the user pick any app that accepts
								// shared text.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
					
					handled = true;
					break;
				
					
				case 6:
		// Get track metadata
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// This only stores the item and shows the progress dialog; onPrepareDialog
						// for that dialog starts the actual fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
				
				case 11:
		// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only cacheable, non-live items are downloaded. The bound cache service
						// is used when connected; otherwise a DOWNLOAD intent is sent, with the
						// AUTOPLAY extra true here and false in group 12.
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								AudioCacheService service = cacheService;
								if (service != null) {
									service.downloadItem(audioItem.getUri(), false, true);
								}
								else {
									intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;
				
				case 12:
		// Download without playing
				if (playlist != null) {
					// Same path as group 11, but the download does not play afterwards.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								AudioCacheService service = cacheService;
								if (service != null) {
									service.downloadItem(audioItem.getUri(), false, false);
								}
								else {
									intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;
				
				case 13:
		// Cancel queued download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; without it the choice is
						// consumed with no effect.
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				handled = true;		
				break;
			
				case 14:
				// Groups 14 and 15 both play the chosen row.
				playTrackAt(position);
				handled = true;
				break;
				
				case 15:
				playTrackAt(position);
				handled = true;
				break;
			
				case 16:
		// Pause
				if (audioService != null && 
					playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)	) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing.
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);					
				}
				handled = true;
				break;
			
				case 17:
		// Stop
				if (audioService != null && 
					playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
				}
				handled = true;
				break;
			
				case 18:
		// Stop the track and reset its cache entry
				if (audioService != null && playlist != null) {
					boolean refreshNeeded = false;
					
					// For the service's current track the playback position is reset as well. In
					// both branches, the cached byte count for the row's URI is set to 0 when the
					// cache service is bound. The list redraws when either branch did something.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(position), 0);						
						}
					
						refreshNeeded = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(position), 0);	
							refreshNeeded = true;
						}
					}
					
					if (refreshNeeded) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				handled = true;	
				break;
			
				case 19:
		// Remove from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							// Deletion goes through the bound cache service or, without one,
							// through a DELETE intent.
							cacheService.deleteItem(audioItem.getUri());
						}
						else {
							intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;	
				break;
			
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	
	

	// --------------------------------------------------------------------------------------------
	// Dialogs
	// --------------------------------------------------------------------------------------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity creates each managed dialog once per id and caches it, so per-showing
		// content belongs in onPrepareDialog. removeDialog discards the cached dialog, so the next
		// showDialog builds it again.
		Dialog dialog = null;

		switch(id) {
			case DIALOG_ABOUT:
			{
				dialog = DialogFactory.create(this);
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated with a null parent because the AlertDialog hosts it; the reference is
				// kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
							
				AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both dismiss paths clear the flag, so the next saved state records
							// the dialog as closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
			
				dialog = alertDialog;
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Indeterminate because the fetch reports no progress. Cancelling it cancels the
				// fetch and removes the dialog, so the next showing builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
		// Cancel the track info task
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				
					}
				});
				dialog = progressDialog;
				break;
			}
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the track info dialog, copies the stored fields into the view. For the progress
        // dialog, starts the fetch that fits the pending item: shoutcast metadata for live
        // streams, an asset read for bundled files, a remote read otherwise. The listeners store
        // the results and replace the progress dialog with the info dialog.
        super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {			
			// Filled only while showingTrackInfo is set; otherwise the dialog keeps whatever it
			// showed before.
			if (showingTrackInfo && trackInfoView != null) {
// Title
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title shows a placeholder instead of hiding the row.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					}
					else {
						textView.setText(trackInfoTitle);
					}
				}
				
// Artist
				View artistHeadingView; 
				View artistLineView;
				
				artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				// Artist, album, year, shoutcast and description share one pattern: heading,
				// divider line and text are all hidden for a null or empty value and all shown
				// otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
// Don't show the Artist section
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
// Album
				View albumHeadingView; 
				View albumLineView;
				
				albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
// Don't show the Album section
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
// Year
				View yearHeadingView; 
				View yearLineView;
				
				yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
// Don't show the Year section
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
// Shoutcast information
				View shoutcastHeadingView; 
				View shoutcastLineView;
				
				shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
// Don't show the Shoutcast section
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
// Description
				View descriptionHeadingView; 
				View descriptionLineView;
				
				descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
// Don't show the Description section
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
// Restore the saved scroll position after layout
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The saved offset is applied in a posted runnable because the scroll view
						// has no content height until layout finishes, and an earlier scrollTo
						// would clamp to 0. Only the description branch restores the scroll.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null pending item leaves nothing to fetch. The removal and the toast are posted,
			// so they run after this callback returns.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
// Get information about the streaming track
					pendingTrackItem = item;
					
					// Runs when the metadata task finishes and removes the progress dialog. The
					// title becomes the item's title plus the current song, and the shoutcast
					// block lists status, listener counts and bitrate, one per line. Without
					// metadata, the shoutcast section is left empty and so is hidden. Artist,
					// album and year are cleared.
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
						@Override
						public final void onMetadata(ShoutcastInfo shoutcastInfo) {
							// Cleanup the UI
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingTrackItem = null;
							
							if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							else {
								String newLine = System.getProperty("line.separator"); 
								if (shoutcastInfo.getSongTitle().length() > 0) {
									// Example: item title "Station" and song "Song" give
									// "Station", an empty line, then "Song", because the line
									// separator is added twice.
									trackInfoTitle = item.getTitle() + newLine + newLine + shoutcastInfo.getSongTitle();
								}
								else {
									trackInfoTitle = item.getTitle();
								}
		
								// Any non-zero status reads as online.
								String status = (shoutcastInfo.getStatus() != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
	        
	        
								trackInfoShoutcast = 
									status + newLine +
									getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()) + newLine +
									getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()) + newLine +
									getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()) + newLine +
									getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate());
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
		
		// Show the track info dialog when the get info task is finished.
					MetadataTask metadataTask = new MetadataTask(metadataListener);
					// Kept in trackInfoTask so that cancelling the progress dialog can cancel it.
					trackInfoTask = metadataTask;

					metadataTask.execute(new String[] {item.getUri()});
				}
				else {
					// Get information about the file track
					pendingTrackItem = item;
					// Shared by the asset and remote tasks; a null info leaves artist, album and
					// year empty.
					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingTrackItem = null;
							trackInfoTitle = item.getTitle();
							
							if (info == null) {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							else {
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
							}
							
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							
							showDialog(DIALOG_TRACK_INFO);	
						}
					 };
						
					AssetInfoTask assetInfoTask = null;
					RemoteTrackInfoTask remoteTrackInfoTask = null;
					if (item.isAsset()) {
						assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						
						String path;
						AssetFileDescriptor fd;

						try {
							path = item.getUri();
							// Assets live under the playlist's folder, or under the default folder
							// string when there is no playlist; an empty folder leaves the URI as
							// the whole path. Example: folder "a" and URI "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.getFolder() : "Radio97408/radio_playlist_464585_378700_97408";
							if (folder != null && !"".equals(folder)) {
								path = folder + '/' + path;
							}
							
							// openFd throws an IOException for files it cannot open, including
							// files stored compressed in the package. In that case the catch shows
							// the dialog with only the item's own title and description.
							fd = getAssets().openFd(path);
							assetInfoTask.execute(fd);
						}
						catch (IOException exception) {
							exception.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							
							// Posted so the dialog switch happens after onPrepareDialog returns
							// rather than inside it.
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingTrackItem = null;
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
						// Non-asset items are read from their URI by the remote task.
						remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] {item.getUri()});
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio97408.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Activity Results
	// --------------------------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Private helper methods
	// --------------------------------------------------------------------------------------------
	
	private boolean hasTelephony() {
		// A missing telephony manager counts as having telephony; otherwise any phone type other
		// than PHONE_TYPE_NONE does.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
// Assume yes
			return true;
		}
		
		return (!(telephonyManager.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE));
	}

	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * with an item, the item is not a live stream, and telephony exists for ringtones. Any failed
	 * check shows a toast. When all pass, SetRingtoneService receives the item, the folder and the
	 * type.
	 */
	private void setAsRingtone(int index, int type) {
		// Get the external storage status
		String state = android.os.Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			if (playlist != null) {
				// Get the selected item
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);		
				}
				
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// Cannot handle live streams
						String typeText = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							// Telephony manager not available
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Start the ringtone service to set the ringtone, notification or alarm sound.
							Intent intent = new Intent(Radio97408.this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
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
			String typeText = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeText);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();			
		}
	}
	
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only these three constants.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	
	/**
	 * While the service is active, the text is "listening to" plus the now-playing text, unless
	 * that text is empty or the no-track string, followed by the current item's URI when
	 * shareable. Otherwise it describes the playlist's current item, or stays empty when no index
	 * is current. Empty text falls back to "listening to" the app name.
	 */
	private Intent buildShareIntent() {
		String sharedText = "";
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
				trackTitle = "";
			}
			else {
				trackTitle = getString(R.string.listening_to, trackTitle);
			}
			
			sharedText = trackTitle;
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasShareableUri()) {
					if (sharedText.length() > 0) sharedText += " ";
					sharedText += item.getUri();
				}
			}
		}
		else {
			if (playlist == null || playlist.getCurrentIndex() == -1) {
				sharedText = "";
			}
			else {
				sharedText = describeTrack(playlist.getCurrentItem());
			}
		}
				
// Set defaults
		if (sharedText.length() == 0) {
			sharedText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		
// Set the share intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, sharedText);
		return intent;
	}
	
	/**
	 * Formats the title followed by whichever of artist, album and year are present, comma
	 * separated in parentheses, then appends a shareable URI. An item without a title uses its URI
	 * alone. The result is always wrapped in the listening_to string. Example: title T, no artist,
	 * album A and year Y give "T (A, Y)".
	 */
	private String describeTrack(AudioItem audioItem) {
		String sharedText = "";
		
		if (audioItem != null) {
			sharedText = audioItem.getTitle();
			if (sharedText != null && sharedText.length() > 0) {			
				String artistText = audioItem.getArtist();
				String albumText = audioItem.getAlbum();
				String yearText = audioItem.getYear();
				
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasAlbum =  (albumText != null && albumText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);
			
				if (hasArtist || hasAlbum || hasYear) {
					sharedText += " (";
				
					if (hasArtist) {
						sharedText += artistText;
						
						if (hasAlbum) sharedText += ", " + albumText;
						if (hasYear) sharedText += ", " + yearText;
					}
					else if (hasAlbum) {
						sharedText += albumText;
						if (hasYear) sharedText += ", " + yearText;
					}
					else if (hasYear) {
						sharedText += yearText;
					}
					sharedText += ")";	
				}
				
				if (audioItem.hasShareableUri()) {
					if (sharedText.length() > 0) sharedText += " ";
					sharedText += audioItem.getUri();
				}
			}
			else {
				// Without a title, the URI stands in, or the empty string when the URI is null or
				// empty.
				sharedText = audioItem.getUri();
				if (sharedText != null && sharedText.length() > 0) {
					sharedText = audioItem.getUri();
				}
				else {
					sharedText = "";
				}
			}	
		}
		sharedText = getString(R.string.listening_to, sharedText);
		return sharedText;
	}
	
	// --------------------------------------------------------------------------------------------
	// OnClickListener interface
	// --------------------------------------------------------------------------------------------	
	@Override
	public void onClick(View view) {
		// Play hands the activity's playlist to the service and plays its current index, or 0
		// without a playlist. Pause and stop go to the service whatever it is playing. Previous
		// and next go to the service only when it plays this playlist; otherwise they move this
		// playlist's current index and redraw the list without starting playback.
		if (view == null) return;
		int viewId = view.getId();
		Intent intent = null;
		
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		
		else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);					
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		else if (viewId == R.id.indicator_shuffle_box) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
			// preference rather than from the playlist's own mode.
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				
				default:
					break;
			}
		}
	}
	
	

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. If the menu does not
     * exist yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Hide the refresh spinner animation.
     */
    private void hideRefreshSpinner() {
    	// Clearing the action view brings the normal refresh icon back; the parked request is
    	// cleared either way.
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	startProgressWhenReady = false;
    }
	

	
	/**
	 * Does nothing without a service, or when the service plays another playlist. Otherwise it
	 * writes the title if the title view was dropped and shows the position, 0:00 when inactive or
	 * unknown. It also starts the once-a-second polling while playing and sets play/pause
	 * visibility.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null) return;
		
		if (isPlayingPlaylist()) {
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
					// Starts the once-per-second progress chain, replacing one already pending. It is
					// posted only while playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxCacheAge
	 * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent intent = new Intent("com.selrinex.Radio97408.PlaylistManager.action.LOAD", null, this, Radio97408_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97408_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
	}
	
	/**
	 * Passes the live playlist through the manager's static slot rather than the intent and asks
	 * it to write the JSON file. The manager replies with PLAYLIST_SAVED, which needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97408.PlaylistManager.action.SAVE", null, this, Radio97408_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97408_playlist.json");
		Radio97408_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service is
	 * playing this playlist, so playback of another playlist leaves play showing.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingPlaylist());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}	
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * Ignores null or empty messages.
	 */
	private void showStatusToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	
	/**
	 * Looks the view up on first use; the blink timer and the progress polling use the same field.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Stores the text in statusText even when there is no title view, so it is saved and restored
	 * across recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}//setTrackTitle
	
	
	/**
	 * Background pass over the playlist that reconciles cache entries with the files and with
	 * playback. Complete entries are marked unsaved when their file is gone or caching is off.
	 * Queued entries are downloaded when auto-download is on. Entries marked playing or streaming
	 * that are not current are stopped. The current item takes its state from the service. The
	 * result reports whether anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio97408 radioActivity = Radio97408.this;
		
		@Override
		final protected Object doInBackground(Object[] uri) {
			boolean changed = false;
			
			if (radioActivity.playlist != null && radioActivity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean startQueued = CacheSettings.isAutoDownload();
				
				if (radioActivity.audioService != null) {
					boolean samePlaylist = radioActivity.playlist.isSamePlaylist(radioActivity.audioService.getPlaylist());
					AudioItem currentAudioItem;
					
					// When samePlaylist is false, every check below also requires samePlaylist, so no item
					// counts as current.
					if(samePlaylist) currentAudioItem = radioActivity.audioService.getCurrentItem();
					else currentAudioItem = AudioItem.empty();
					
					int count = radioActivity.playlist.size();
					// isCancelled is checked on every item, so the cancel in onStop ends the pass
					// early.
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = radioActivity.playlist.getItem(index);
						
						if(audioItem != null) {
							String fromUri = audioItem.getUri();
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							
							if(radioActivity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = radioActivity.cacheService.getItem(fromUri);
								boolean done = false;
								
								if(cacheItem.isComplete()) {
									// Keep the entry only if caching is on and the file still exists
									done = (cacheEnabled && radioActivity.cacheService != null && fromUri != null && fromUri.length() > 0 && new File(radioActivity.cacheService.getFilePath(fromUri)).exists())? true : false;
									
									// An entry that fails the check is marked not saved, and the
									// change flag makes the list redraw afterwards.
									if(!done) {
										radioActivity.cacheService.setSaved(fromUri, false);
										changed = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.getState();
								
								// With auto-download on, a queued, cacheable, non-live item is
								// started; in that case the stale-state check below is skipped for
								// queued items.
								if(startQueued && cacheState == CacheState.QUEUED) {
									if(audioItem.isCacheable() && !audioItem.getType().isLiveStream()) radioActivity.cacheService.downloadItem(audioItem.getUri(), false, false);
								}
								else {
									if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)) {
										if(!samePlaylist || !isCurrentItem) {
											radioActivity.cacheService.setState(fromUri, CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							
							// The current item's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the state unchanged.
							if(samePlaylist && isCurrentItem) {
								if(radioActivity.audioService.isPlaying()) {
									if(radioActivity.audioService.isStreaming()) {
										radioActivity.cacheService.setState(fromUri, CacheState.STREAMING);
										changed = true;
									}
									else {
										radioActivity.cacheService.setState(fromUri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if(radioActivity.audioService.isPaused()) {
									radioActivity.cacheService.setState(fromUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the complete-entry check runs.
					int count = radioActivity.playlist.size();
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = radioActivity.playlist.getItem(index);
						
						if(audioItem != null) {
							String fromUri = audioItem.getUri();
							
							if(radioActivity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = radioActivity.cacheService.getItem(fromUri);
								boolean done = false;
								
								if(cacheItem.isComplete()) {
									done = (cacheEnabled && radioActivity.cacheService != null && fromUri != null && fromUri.length() > 0 && new File(radioActivity.cacheService.getFilePath(fromUri)).exists())? true : false;
									
									if(!done) {
										radioActivity.cacheService.setSaved(fromUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Boxed because the raw AsyncTask works with Object results.
			return new Boolean(changed);
			
		}
	
		@Override
		final protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Only a finished, uncancelled pass that changed something redraws the list.
			if (!isCancelled() && changed) {
				BaseAdapter adapter = (BaseAdapter)(radioActivity.getListAdapter());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97408 radioActivity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}
	
	/**
	 * LOADED and EXPANDED swap in the manager's playlist with the saved repeat and current shuffle
	 * modes, sync it to the service and refill the list. LOADED also saves it back, refreshes the
	 * playback UI and may restart the blink. EXPANDED hides the spinner. NOT_LOADED starts an
	 * expand, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean updatePlaylist;
			
			if ("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Give the service the new playlist only if it has none or plays this one
				updatePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// Shuffle is read before playlist is replaced, so the old playlist's mode carries
				// over to the new one.
				RepeatMode newRepeatMode = getRepeatMode();
				ShuffleMode newShuffleMode = getShuffleMode();
			
				Playlist newPlaylist = Radio97408_PlaylistManager.getCurrentPlaylist();		
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(newRepeatMode);
					playlist.setShuffleMode(newShuffleMode);
					syncServicePlaylist(playlist);
					
					updateListView(getListView());		
				
					// Handed back to the manager right away, with the modes just applied.
					savePlaylist();
					
					// updatePlaylist was computed before the swap, against the old playlist.
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist wasn't available, or was outdated.
				// Expand the current playlist.
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same decision as for a load, made before the swap.
				updatePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				
				RepeatMode newRepeatMode = getRepeatMode();
				ShuffleMode newShuffleMode = getShuffleMode();
			
				Playlist newPlaylist = Radio97408_PlaylistManager.getCurrentPlaylist();		
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(newRepeatMode);
					playlist.setShuffleMode(newShuffleMode);
					syncServicePlaylist(playlist);
					
					updateListView(getListView());		
				
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				hideRefreshSpinner();
			}
			
			else if ("com.selrinex.Radio97408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved, nothing to do here.
			}
			else if ("com.selrinex.Radio97408.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch(status) {
						case ERROR_EXPANDING:
							// Expanding failed, so hide the spinner.
							hideRefreshSpinner();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Reflects the audio service's broadcasts in the controls, but only while the service is
	 * playing this playlist. STATE_CHANGED resets or refreshes time, buttons and blink for the new
	 * state and redraws the list. POSITION_CHANGED moves the seek bar and time,
	 * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the error message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingPlaylist()) return;
			
			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				// valueOf needs a non-null state name that matches a PlaybackState constant;
				// anything else throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null) progressBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// Stopping clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
									break;
				
						case Playing:
									refreshPlaybackUi();
									updatePlayButtons(true);
									if (blinkTimer != null && currentTimeView != null) {
										blinkTimer.stop();
										currentTimeView.setVisibility(View.VISIBLE);
									}
									break;
				
						case Preparing:
									if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
									updatePlayButtons(true);
									if (blinkTimer != null && currentTimeView != null) {
										blinkTimer.stop();
										currentTimeView.setVisibility(View.VISIBLE);
									}
									if (progressBar != null) progressBar.setProgress(0);
									setTimeText("0:00");
									break;
							
						case Paused:
									updatePlayButtons(false);
									// Paused is the only state that starts the blink; each other
									// handled state stops it and makes the time visible.
									if (blinkTimer != null) blinkTimer.start();
									break;
						
						default:
									break;
					}
		
					// The list redraws after any state change, so the rows reflect the new state.
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				
			}
			else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
				if (progressBar != null) {
					// The seek position, 0 when the extra is absent, is shown both on the seek bar
					// and as formatted time.
					int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// Clear the title while playback is stopped
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
					}	
				}
				setTrackTitle(text);
			} 
			
			else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			
			else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field; setTrackTitle still stores the message
				// in the field.
				String statusText = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (statusText != null) setTrackTitle(statusText);		
			}
		}	
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// No feedback is shown for these broadcasts.
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
