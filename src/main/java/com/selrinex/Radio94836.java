/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, with play,
 * pause and stop buttons, a time display that blinks while paused, and context-menu actions for
 * ringtones, sharing, caching and track info. The playlist is either built straight from resource
 * arrays or, when expandable, loaded or expanded in the background by Radio94836_PlaylistManager,
 * whose broadcasts install the result, bind it to the list adapter and hand it to the service.
 * onStart binds the audio service and registers three broadcast receivers, and onStop undoes all
 * of these and stops the UI timers. Track info goes through two dialogs: a progress dialog whose
 * preparation starts a background fetch, and an info dialog built from the trackInfo fields, which
 * the saved instance state carries across recreation.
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
import com.selrinex.ThemeHelper.ThemeResolver;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the play, pause and stop buttons that onCreate finds can
 * route their clicks into onClick.
 */
public class Radio94836 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Context menu group ids choose the action in onContextItemSelected, while each item's id
	 * carries the list position it was opened on; the values are distinct, so the switch there can
	 * tell every action apart.
	 */
	private static final int ContextMenuGroup_Ringtone = 1;
	private static final int ContextMenuGroup_NotificationSound = 2;
	private static final int ContextMenuGroup_AlarmSound = 3;
	private static final int ContextMenuGroup_Share = 4;
	private static final int ContextMenuGroup_GetTrackInfo = 6;
	private static final int ContextMenuGroup_DownloadAndPlay = 11;
	private static final int ContextMenuGroup_DownloadImmediately = 12;
	private static final int ContextMenuGroup_CancelDownload = 13;
	private static final int ContextMenuGroup_GoTo = 14;
	private static final int ContextMenuGroup_BeginPlayback = 15;
	private static final int ContextMenuGroup_Pause = 16;
	private static final int ContextMenuGroup_Stop = 17;
	private static final int ContextMenuGroup_ResetPosition = 18;
	private static final int ContextMenuGroup_ClearFromCache = 19;
	/**
	 * Ids passed to showDialog: showing DialogId_GetTrackInfo puts up a progress dialog whose
	 * preparation starts a fetch, and that fetch's listener then shows DialogId_TrackInfo.
	 */
	private static final int DialogId_TrackInfo = 2;
	private static final int DialogId_GetTrackInfo = 3;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheStateTask cacheStateTask;
	/**
	 * Inflated each time the track-info dialog is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, saved only while the dialog shows and applied again
	 * after its text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info strings filled by the fetch listeners; a null or empty value hides that section
	 * of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is pending, and it is saved
	 * under "GettingTrackInfo" so onCreate knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state; onServiceConnected or bindListAdapter, whichever
	 * first sees both a playlist and the service, decides about autoplay and then clears it.
	 */
	private boolean firstLaunch;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in every onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * List scroll state taken from the saved bundle; onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the refresh menu item exists, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to turn list rows into playlist indices in the click and
	 * context-menu code.
	 */
	private int listOffset;
	private Playlist playlist;
	private CacheLoadTask cacheHelper;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * -1 means no theme has been read yet; onCreate then asks ThemeHelper once.
	 */
	int themeId = -1;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound is set by onServiceConnected; bindPending is set when bindService is called, so
	 * onStart doesn't bind a second time while a connection is still on its way. onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private static boolean initialFlag = true;
	private static ThemeResolver styler = new ThemeResolver();
	/**
	 * Display rotation read at the end of onCreate, -1 until then.
	 */
	private int lastRotation = -1;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	// construction/destruction
	public Radio94836()
	{
		// Audio connection: on connect it stores the service, refreshes the Now Playing display,
		// restarts the pause blinker if needed and reconciles playlists.
		audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// get the service
				audioService = (AudioService)((ServiceBinder)service).getService();
				// Marks the binding done; bindPending keeps its value until onStop resets both
				// flags.
				serviceBound = true;

				// make sure Now Playing info shows the correct state
				updateNowPlaying();

				// update other UI stuff
				if(audioService != null && isPlayingPlaylist() && audioService.getState() ==
					AudioService.PlaybackState.Paused)
				{
					// A paused track of our playlist makes the time display blink again, since
					// onStop stopped the blinker.
					if(blinker != null)
						blinker.start();
				}

				// sync our playlist with the service's playlist
				if(playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// The service has no tracks, so it takes our playlist, with autoplay off so
					// setting it doesn't start playback.
					if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// tell the service our current playlist
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
					}
					else
					{
						// When the service already holds the same playlist, the activity adopts
						// the service's instance so both share one object and the adapter shows
						// the service's position and state.
						if(playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

							if(adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}

					// should playback get started automatically?
					if(firstLaunch)
					{
						// Autoplay on first launch: track 0 starts when the service is stopped, or
						// paused on some other playlist; a paused copy of this playlist is left as
						// it is.
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
							playTrack(0);

						firstLaunch = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};

		// Cache connection: stores the cache service and asks it for the item
		// "Radio94836_cache.dat"; on disconnect the flag and cacheHelper are cleared.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder binder)
			{
				// get the service
				cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
				cacheBound = true;
				cacheService.requestItem("Radio94836_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				cacheHelper = null;
			}
		};
	}

	/**
	 * Each run flips timeView between visible and invisible, so two runs make one blink; the
	 * timing between runs belongs to BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeView != null)
			{
				// blinkOn is read before it flips: a true value shows the view on this tick and
				// hides it on the next.
				if(blinkOn)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	// UI handling
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the layout, inflates the control bar, themes the action bar, restores dialog and
		// progress state, then builds the playlist directly or leaves it to the playlist manager.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// inflate the controls if we haven't already
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if(stub != null)
		{
			// The stub is swapped for the radio control bar; after inflating, the stub is gone
			// from the tree, so a second lookup returns null and this block is skipped.
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated root declares, instead of giving it the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if(inflated == null)
			{
				// With nothing inflated the stub is hidden, and the later button lookups simply
				// find null.
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView)inflated.findViewById(R.id.track_title);

				if(titleView != null)
				{
					try
					{
						// An IllegalArgumentException from the colour parser is swallowed, which
						// leaves the layout's own text colour in place.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch(IllegalArgumentException iae)
					{
					}
				}
			}
		}

		// Each button is looked up only if it isn't held yet, and gets a listener only if it
		// exists in the inflated layout.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// themeId starts at -1, so a theme is fetched only on the first pass through.
		if(themeId == -1)
			themeId = ThemeHelper.getThemeId(this);

		// finish initializing action bar
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar,false,styler.resolve(this,"list"));
			ThemeHelper.applyTheme(this,actionBar,themeId);
		}

		ListView list = getListView();
		// Long presses on rows then call onCreateContextMenu, with an AdapterContextMenuInfo
		// giving the row position.
		registerForContextMenu(list);
		boolean showProgress = false;

		// Restores the track-info fields, the title text and the progress flags that
		// onSaveInstanceState wrote.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState
				.getParcelable("GettingTrackInfo");

			// A saved trackInfoItem means an info fetch was running, which affects the playlist
			// max age chosen below.
			if(trackInfoItem != null)
				showProgress = true;

			trackInfoTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
				.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");
		}

		// No saved state means a fresh launch, which is the only case that may autoplay.
		firstLaunch = savedInstanceState == null;

		// create the playlist
		if(!Radio94836_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Asks whether the resource arrays describe a playlist that must be expanded; if so
			// the manager service builds it and the list waits for its broadcast.
			playlistExpandable = Playlist
				.isExpandable(this,R.array.Radio94836_track_types,R.array.Radio94836_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				// Max age of the saved playlist: 0 while restoring a track-info dialog or fetch,
				// otherwise 86400000 ms, which is 24 hours.
				long maxAge = 0;

				if(!showingTrackInfo && !showProgress)
					maxAge = 86400000L;

				requestPlaylistLoad(maxAge);
			}
			else
			{
				// A plain playlist is built at once from the title, file, description and type
				// arrays, with shuffle from getShuffleMode and repeat OFF.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				playlist = builder
							.setFolder("Radio94836/radio_playlist_464585_378700_94836")
							.setResources(this,R.array.Radio94836_track_files,
							R.array.Radio94836_track_titles,
							R.array.Radio94836_track_descriptions,
							R.array.Radio94836_track_types)
							.setLoadMode(Playlist.LoadMode.AUTOMATIC)
							.setShuffleMode(getShuffleMode())
							.setRepeatMode(Playlist.RepeatMode.OFF)
							.setOwner(getClass().getName()).build();

				// Binding now fills the list at once; the expandable path binds later, from
				// PlaylistManagerReceiver.
				bindListAdapter(list);
			}
		}
		else
		{
			// The manager is already busy; on a fresh start the flags are worked out here, while
			// after recreation the restored values stand.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist
					.isExpandable(this,R.array.Radio94836_track_types,R.array.Radio94836_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The progress request is only recorded if the menu isn't built yet.
			if(Radio94836_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}

		// set stream for volume button control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this,(LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		// Keeps the current rotation in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if(display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Binds the audio service and registers the service, ringtone and playlist receivers; each is
	 * done only if not already in place, so repeated onStart calls don't double up.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);

		// apply action bar theme
		ThemeHelper.applyActionBarTheme(getSupportActionBar(),themeId);

		// get current settings
		playerType = PodcastPreferences.getPlayMode(this);

		// bind to the audio service
		if(!serviceBound && !bindPending)
		{
			// Set before bindService so a second onStart before onServiceConnected doesn't bind
			// again.
			bindPending = true;

			// The START action with PLAYER_TYPE 3 is the bind intent; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.selrinex.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE",3);
			bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
		}

		// register receivers
		if(audioServiceReceiver == null)
		{
			// The service's state, text, position, track and error broadcasts all go to
			// AudioServiceReceiver, which ignores them unless the service is playing this
			// playlist.
			IntentFilter serviceFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.selrinex.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver,serviceFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver,ringtoneFilter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selrinex.Radio94836.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
				registerReceiver(playlistReceiver,playlistFilter);
		}

		// Refreshes the display from any service kept from an earlier binding; with none,
		// onServiceConnected does this later.
		updateNowPlaying();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// expand or reload playlist if necessary
		if(playlistExpandable)
		{
			// For expandable playlists the manager's status picks the next step: EXPANDED re-runs
			// the expansion, SAVED reloads with a 24-hour max age, and any other status does
			// nothing.
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio94836_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restored here, not in onRestoreInstanceState, because the adapter and rows need to exist
		// first; it is then cleared so later resumes keep the user's scroll.
		if(listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Saves scroll position and track state on every pause, so they survive even if the process is
	 * then killed.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();

		// save list position and playlist state
		savePlaybackPosition();

		// Cleared here, so the flag is true only between a config-change retain and the next
		// pause.
		retainedForConfigChange = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the expandable playlist unless the manager is already saving or expanding it,
		// which would make the two writes overlap.
		if(playlistExpandable &&
			!Radio94836_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
		// paused, the updates if playing.
		if(blinker != null)
			blinker.stop();

		// Forces the time view visible so a blink half-way through doesn't leave it hidden, and
		// drops any pending progress updates.
		if(timeView != null)
		{
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}

		if(seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Clearing these makes setTrackTitle and the receivers look the views up again after a
		// restart.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so no stale request shows progress on the next menu.
		hideProgressIndicator();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any info fetch and drops references to the service and album art views.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// cancel task and clear reference to dialog item
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// Both drawables are removed before the view reference is dropped.
		if(albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The list state is also kept in listState so onResume can apply it if the activity is
		// resumed without being recreated.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState",
			listState);

		if(trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
				trackInfoItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo",
			showingTrackInfo);

		// The scroll offset is read only while the info dialog shows; otherwise the earlier
		// trackInfoScrollY value is written to nothing.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState
					.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
			trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		savedInstanceState
			.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState
			.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState
			.putBoolean("PlaylistIsExpandable",playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Only fetched here; onResume applies it once the list is populated.
		listState = savedInstanceState
			.getParcelable("listState");
	}

	// helper functions --------------------------------------------------------
	private void expandPlaylist()
	{
		// Builds an empty playlist with this folder and modes, publishes it through
		// Radio94836_PlaylistManager.setCurrentPlaylist, and sends the resource ids and JSON file
		// name so the manager can fill and save it; the result comes back as a PLAYLIST_EXPANDED
		// or ERROR broadcast.
		Intent intent = new Intent("com.selrinex.Radio94836.PlaylistManager.action.EXPAND",null,getApplicationContext(),
			Radio94836_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistBuilder(this)
										.setFolder("Radio94836/radio_playlist_464585_378700_94836")
										.setLoadMode(Playlist.LoadMode.AUTOMATIC)
										.setShuffleMode(getShuffleMode())
										.setRepeatMode(Playlist.RepeatMode.OFF)
										.setOwner(getClass().getName()).build();

		if(playlist != null)
		{
			// The playlist is handed over through a static field rather than the intent; the
			// intent carries only resource ids and options.
			Radio94836_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",R.array.Radio94836_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio94836_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio94836_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio94836_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME","Radio94836_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
			startService(intent);

			// indicate to user that expanding is in progress
			showProgressIndicator();
		}
		else
		{
			// When no playlist could be built, the user is told and the list is bound to the
			// current playlist field instead.
			Toast.makeText(this,R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
					bindListAdapter(getListView());
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it after that, restores
	 * the scroll saved by savePlaybackPosition, and makes the first-launch autoplay decision if
	 * the service is already bound.
	 */
	private void bindListAdapter(ListView list)
	{
		// bind adapter to list
		if(list != null)
		{
			if(getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this,playlist,R.layout.audio_list_row_radio94836));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if(adapter != null)
					adapter.setPlaylist(playlist);
			}

			// scroll to last save position
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if(preferences != null)
			{
				// listIndex and listTop default to 0, so with nothing saved the list starts at its
				// top.
				int index = preferences.getInt("listIndex",0);
				int top = preferences.getInt("listTop",0);
				getListView().setSelectionFromTop(index,top);
			}

			// Same rule as in onServiceConnected; whichever of the two first has both playlist and
			// service runs it and clears firstLaunch.
			if(firstLaunch && playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}

				firstLaunch = false;
			}
		}
	}

	/**
	 * Sets the current index, gives the service this playlist and sends a play intent with
	 * TRACK_INDEX; an adapter must already be bound because the track is read from it.
	 */
	private void playTrack(int index)
	{
		// update playlist position and extract selected asset
		if(playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem track = (AudioItem)getListAdapter().getItem(index);

		if(track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			// The play action comes from the service, so the intent reaches whichever service
			// class is bound.
			Intent intent = new Intent(audioService.getPlayAction(),null,this,
				audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX",index);
			startService(intent);
			// Cleared so the next title update looks up the title view again.
			titleView = null;

			// If the connection isn't up yet, the same intent binds and updateNowPlaying runs from
			// onServiceConnected; otherwise the display updates now.
			if(!serviceBound)
			{
				bindPending = true;
				bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	@Override
	protected void onListItemClick(ListView parent,View view,int position,long id)
	{
			// Row position plus listOffset gives the playlist index; with an offset of 0, row 3
			// plays track 3.
			int offsetIndex = listOffset + position;

			if(offsetIndex >= 0)
				playTrack(offsetIndex);

			super.onListItemClick(parent,view,position,id);
	}

		/**
		 * Order of preference: the activity's playlist, then the service, then SEQUENTIAL when
		 * neither exists.
		 */
		private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.getShuffleMode();
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode()
	{
		// Reads the name stored under REPEAT_MODE and turns it back into the enum; setRepeatMode
		// writes it with name(), so a stored value always matches a constant.
		return Playlist.RepeatMode.valueOf(
			getSharedPreferences("com.selrinex.AudioActivity",MODE_PRIVATE)
			.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first visible row and its top pixel offset; with row 5 scrolled up 20 px it
	 * stores 5 and -20, and setSelectionFromTop(5,-20) later puts the list back in the same place.
	 */
	private void savePlaybackPosition()
	{
		// save list scroll position and current track
		int firstVisible = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int top = firstView == null ? 0 : firstView.getTop();
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putInt("listIndex",firstVisible);
				editor.putInt("listTop",top);

				if(playlist != null)
				{
					editor.putString("playerState",
						playlist.getPlayerState().name());
					editor.putInt("currentTrack",
						playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}


	/**
	 * Builds the list menu, fills or removes the share action, adds the default items, and keeps
	 * or removes refresh depending on needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu,menu);

		// make sure Share menu item is visible if it is enabled
		if(shareMenuEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				// The provider gets a history file name and a share intent built from what is
				// playing at the moment the menu is created.
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();

				if(shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// create the default menu items
		inflater.inflate(R.menu.default_options_menu,menu);

		// remove refresh action if not in use
		if(needRefreshAction)
		{
			// Keeping the item lets showProgressIndicator swap its action view for a spinner.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// show progress on the refresh item if it was requested before the menu existed
			if(startProgressWhenReady)
				showProgressIndicator();
		}
		else
		{
			// Nulled together with the removal, so progress calls record a pending request instead
			// of touching a removed item.
			refreshMenuItem = null;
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
		boolean handled = false;

		// Handled items return true; anything else goes to ThemeHelper.handleOptionsItem, then to
		// the superclass.
		switch(item.getItemId())
		{
			case R.id.stop :
				if(audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),null,this,
						audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.refresh :
				// The scroll is saved before expanding, because the list is rebound when the
				// expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share :
				startActivity(createShareIntent());
				handled = true;
				break;
			// The shuffle cases leave handled false, so after the mode changes the item is still
			// passed on to ThemeHelper.handleOptionsItem.
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			case R.id.repeat_mode_off :
				// Repeat choices are handled only when a playlist exists; without one they fall
				// through to the theme handler.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;
			case R.id.goto_current_track :
				Toast.makeText(this,R.string.no_current_track,
					Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		if(!handled)
			handled = ThemeHelper.handleOptionsItem(this,item);

		// The superclass is asked only when nothing here or in ThemeHelper took the item.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service's playlist is the same playlist as the activity's, so service
	 * events about other playlists don't touch this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the per-row menu: the row position becomes each item's id, so onContextItemSelected
	 * can add listOffset and find the track again.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,v,menuInfo);

			// The cast relies on the menu being registered on the ListView, whose long presses
			// supply AdapterContextMenuInfo.
			AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int index = adapterInfo.position + listOffset;

			if(playlist != null && playlist.isValidIndex(index))
			{
				AudioItem selectedItem = playlist.getItem(index);

				if(selectedItem != null)
				{
					menu.setHeaderTitle(selectedItem.getTitle());
               // Track info is offered only when the item exists; a null item still gets a header
               // and the other entries.
               menu.add(ContextMenuGroup_GetTrackInfo,adapterInfo.position,0,
							R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// Ringtone is offered only when the option is on and the device reports a phone
				// type.
				if(ringtoneEnabled && isPhoneDevice())
				{
					menu.add(ContextMenuGroup_Ringtone,adapterInfo.position,0,
						R.string.audio_context_menu_ringtone);
				}

				if(notificationSoundEnabled)
				{
					menu.add(ContextMenuGroup_NotificationSound,adapterInfo.position,0,
						R.string.audio_context_menu_notification_sound);
				}

				if(alarmSoundEnabled)
				{
					menu.add(ContextMenuGroup_AlarmSound,adapterInfo.position,0,
						R.string.audio_context_menu_alarm_sound);
				}

				if(shareEnabled)
				{
					menu.add(ContextMenuGroup_Share,adapterInfo.position,0,
						R.string.audio_context_menu_share);
				}

			}
	}

	/**
	 * Item id -1 means the item wasn't built with a row position, so it goes to the superclass;
	 * otherwise the group id picks the action and the id plus listOffset gives the track.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int groupId = item.getGroupId();
		int adapterViewIndex = item.getItemId();

		if(adapterViewIndex == -1)
			handled = super.onContextItemSelected(item);
		else
		{
			int index = adapterViewIndex + listOffset;

			switch(groupId)
			{
				case ContextMenuGroup_Ringtone :
					if(ringtoneEnabled)
						setAsRingtone(index,RingtoneManager.TYPE_RINGTONE);

					handled = true;
					break;
				case ContextMenuGroup_NotificationSound :
					if(notificationSoundEnabled)
						setAsRingtone(index,RingtoneManager.TYPE_NOTIFICATION);

					handled = true;
					break;
				case ContextMenuGroup_AlarmSound :
					if(alarmSoundEnabled)
						setAsRingtone(index,RingtoneManager.TYPE_ALARM);

					handled = true;
					break;
				case ContextMenuGroup_Share :
					if(shareEnabled)
					{
						String text = "";
						Intent intent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if(audioItem != null)
							{
								// Text shared for one row comes from describeTrack; an empty
								// result falls back to the "listening to" text with the app name.
								text = describeTrack(audioItem);

								if(text.length() == 0)
								{
									text = getString(R.string.listening_to,
										ThemeHelper.getAppName(this,themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,text);
							}
							else
							{
								Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							Toast toast = Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG);
							toast.show();
						}

						if(intent != null)
							startActivity(intent);
					}

					handled = true;
					break;
				case ContextMenuGroup_GetTrackInfo :
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							audioItem.getType().isLiveStream();

							// Storing the item and then showing the progress dialog is what starts
							// the fetch, because onPrepareDialog reads trackInfoItem.
							trackInfoItem = audioItem;
							showDialog(DialogId_GetTrackInfo);
						}
					}

					handled = true;
					break;
				case ContextMenuGroup_CancelDownload:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if(playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
							cacheService.cancelDownload(audioItem.getUri());
					}

					handled = true;
					break;
				}
				case ContextMenuGroup_ClearFromCache:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							// Uses the bound cache service when present; otherwise a DELETE intent
							// with FROM_URI asks the service to remove the entry.
							if(cacheService != null)
								cacheService.deleteItem(audioItem.getUri());
							else
							{
								Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE",
									null,getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI",
									audioItem.getUri());
								startService(intent);
							}
						}
					}

					handled = true;
					break;
				}
				case ContextMenuGroup_ResetPosition:
				{
					if(audioService != null && playlist != null)
					{
						boolean playbackChanged = false;

						// For the track the service is on, the service resets its position and the
						// cache byte count goes to 0; for any other track only the cache byte
						// count is reset, and only when the cache service is bound.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							if(cacheService != null)
							{
								String fromUri = playlist.getUri(index);
								cacheService.setBytes(fromUri,0);
							}

							playbackChanged = true;
						}
						else if(cacheService != null)
						{
							String fromUri = playlist.getUri(index);
							cacheService.setBytes(fromUri,0);
							playbackChanged = true;
						}

						// Rows are redrawn only when something was reset, so they show the new
						// position.
						if(playbackChanged)
						{
							final BaseAdapter adapter = (BaseAdapter)getListAdapter();

							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					handled = true;
					break;
				}
				case ContextMenuGroup_GoTo :
					playTrack(index);
					handled = true;
					break;
				case ContextMenuGroup_BeginPlayback :
					playTrack(index);
					handled = true;
					break;
				case ContextMenuGroup_Pause:
					// Pause and Stop act only on the service's current track of this playlist; on
					// other rows they do nothing but still count as handled.
					if(audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
							null,this,audioService.getClass());
						startService(intent);
					}

					handled = true;
					break;
				case ContextMenuGroup_Stop:
					if(audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
							null,this,audioService.getClass());
						startService(intent);
					}

					handled = true;
					break;
				case ContextMenuGroup_DownloadImmediately:
				case ContextMenuGroup_DownloadAndPlay:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						// Only cacheable, non-live items are downloaded; DownloadAndPlay sets the
						// autoplay flag, either as a downloadItem argument or as the AUTOPLAY
						// extra.
						if(audioItem != null && audioItem.isCacheable() && !audioItem
							.getType().isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.downloadItem(audioItem.getUri(),false,
									groupId == ContextMenuGroup_DownloadAndPlay);
							}
							else
							{
								Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
									null,getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI",
									audioItem.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY",
									groupId == ContextMenuGroup_DownloadAndPlay);
								startService(intent);
							}
						}
					}

					handled = true;
					break;
				default :
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		return handled;
	}

	/**
	 * Android calls this once per id until removeDialog; id 0 comes from DialogFactory, and
	 * unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int DialogId)
	{
		Dialog dialog = null;

		switch (DialogId)
		{
			case 0 :
				dialog = DialogFactory.create(this);
				break;
			case DialogId_GetTrackInfo :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh one and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DialogId_GetTrackInfo);
						}
					}
				});
				break;
			case DialogId_TrackInfo :
				// A fresh view comes with each creation; OK and cancel both clear showingTrackInfo
				// so the dialog isn't restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(DialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog: the info dialog is refilled from the current fields, and the
	 * progress dialog starts a new fetch each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int DialogId,Dialog dialog)
	{
		super.onPrepareDialog(DialogId,dialog);

		switch (DialogId)
		{
			case DialogId_TrackInfo :
				// Filled only while showingTrackInfo is set.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(titleText != null)
					{
						// An empty or missing title shows the track_has_no_title string.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					// set artist info
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// The artist, album, year, shoutcast and description sections each switch
					// heading, divider and text together, so an empty field leaves no stray
					// heading or line.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if(artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if(artistLine != null)
							artistLine.setVisibility(View.GONE);

						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					// set album title info
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if(albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if(albumLine != null)
							albumLine.setVisibility(View.GONE);

						if(albumText != null)
							albumText.setVisibility(View.GONE);
					}

					// set album release info
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if(yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if(yearLine != null)
							yearLine.setVisibility(View.GONE);

						if(yearText != null)
							yearText.setVisibility(View.GONE);
					}

					// set shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if(shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					// set description info
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if(descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// use post() to give text view box a chance to redraw
							final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);

							// Posting runs the scroll after the queued layout of the new text, so
							// trackInfoScrollY is applied to the filled view.
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if(descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if(descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case DialogId_GetTrackInfo :
				// Picks a fetcher by item kind: stream metadata for live streams, tag reading for
				// assets, and a remote tag fetch for everything else.
				if(trackInfoItem != null)
				{
					final AudioItem audioItem = trackInfoItem;

					// Live streams are asked for stream metadata; the listener builds a title and
					// a status block from it.
					if(audioItem.getType().isLiveStream())
					{
						trackInfoItem = audioItem;

						MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener()
						{
							@Override
							public void onMetadata(ShoutcastInfo metadata)
							{
								// The progress dialog is removed before the info dialog is shown,
								// so the two never stack.
								removeDialog(DialogId_GetTrackInfo);
								trackInfoItem = null;
								String newline = System.getProperty("line.separator");

								// Compared by reference with the empty() instance as well as with
								// null; either one takes the plain-title branch.
								if(metadata != null && metadata != ShoutcastInfo.empty())
								{
									// With a song title the dialog title is the item title, a
									// blank line, then the song, e.g. "Station", "", "Song".
									if(metadata.getSongTitle().length() > 0)
									{
										trackInfoTitle = audioItem.getTitle() + newline +
											newline + metadata.getSongTitle();
									}
									else
										trackInfoTitle = audioItem.getTitle();

									// Status text is online when getStatus is non-zero, offline
									// when it is 0, followed by lines for current and unique
									// listeners, peak listeners, max listeners and bitrate, joined
									// by the platform line separator.
									trackInfoShoutcast = (metadata.getStatus() != 0
														? getString(
															R.string.metadata_status_online)
															: getString(
															R.string.metadata_status_offline)) +
														newline +
														getString(
														R.string.metadata_current_listeners,
														metadata.getCurrentListeners(),metadata.getUniqueListeners()) + newline +
														getString(
														R.string.metadata_peak_listeners,
														metadata.getPeakListeners()) + newline +
														getString(
														R.string.metadata_max_listeners,
														metadata.getMaxListeners()) + newline +
														getString(
														R.string.metadata_bitrate,
														metadata.getBitrate());
								}
								else
								{
									trackInfoTitle = audioItem.getTitle();
									trackInfoShoutcast = "";
								}

								// Live streams carry no tag data, so these fields are emptied and
								// their sections are hidden.
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = audioItem.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DialogId_TrackInfo);
							}
						};

						// Kept in trackInfoTask so cancelling the dialog or destroying the
						// activity can stop it.
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.getUri()});
					}
					else
					{
						trackInfoItem = audioItem;

						// Shared by the asset and remote fetchers; a null result shows the title
						// and description with no tag sections.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								removeDialog(DialogId_GetTrackInfo);
								trackInfoItem = null;
								trackInfoTitle = audioItem.getTitle();

								if(trackInfo != null)
								{
									trackInfoArtist = trackInfo.getArtist();
									trackInfoAlbum = trackInfo.getAlbum();
									trackInfoYear = trackInfo.getYear();
								}
								else
								{
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}

								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DialogId_TrackInfo);
							}
						};

						// Assets are read through a file descriptor opened from the app's assets;
						// other URIs go to a remote fetch.
						if(audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try
							{
								String url = audioItem.getUri();
								// The asset path joins the playlist folder and the item URI, e.g.
								// folder "F" and URI "track.mp3" give "F/track.mp3"; without a
								// playlist the fixed folder is used.
								String assetPath = playlist != null ? playlist.getFolder() : "Radio94836/radio_playlist_464585_378700_94836";

								if(assetPath != null && !"".equals(assetPath))
									url = assetPath + "/" + url;

								// openFd throws IOException when the asset can't be opened this
								// way, which leads to the fallback below.
								AssetFileDescriptor afd = Radio94836.this
									.getAssets().openFd(url);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch(IOException ioe)
							{
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if(handler != null)
								{
									// Posted, so removeDialog and showDialog run after this
									// onPrepareDialog call returns; the dialog then shows title
									// and description with every tag section empty.
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DialogId_GetTrackInfo);
											trackInfoItem = null;
											trackInfoTask = null;
											trackInfoTitle = audioItem.getTitle();
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.getDescription();
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DialogId_TrackInfo);
										}
									});
								}
							}
						}
						else
						{
							// The remote fetch gets the item URI as its only argument.
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.getUri()});
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is removed and a toast is shown,
					// also posted until after this preparation returns.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DialogId_GetTrackInfo);
								Toast toast = Toast.makeText(Radio94836.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * A missing telephony manager also counts as a phone; only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);

		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for ringtones a phone device; the first check to fail gives its own toast, and passing all
	 * of them starts SetRingtoneService.
	 */
	private void setAsRingtone(int index,int type)
	{
		String externalState = Environment.getExternalStorageState();

		if(!Environment.MEDIA_MOUNTED.equals(externalState))
		{
			Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)),
				Toast.LENGTH_LONG);
			toast.show();
		}
		else if(playlist != null)
		{
			// An out-of-range index gives null, which leads to the "could not get item" toast.
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

			if(item != null)
			{
				if(item.getType().isLiveStream())
				{
					Toast toast = Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type)),
						Toast.LENGTH_LONG);
					toast.show();
				}
				else if(!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast toast = Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
                    // The service gets the item, the playlist folder to find its file, and the
                    // RingtoneManager type; its replies come as RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this,SetRingtoneService.class);
                    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM",item);
                    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER",
						playlist.getFolder());
                    intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE",type);
                    startService(intent);
				}
			}
			else
			{
				Toast toast = Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = null;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				typeName = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * With an active service it shares the now-playing text plus a shareable URI; otherwise it
	 * describes the playlist's current item; any empty result falls back to "listening to" with
	 * the app name.
	 */
	private Intent createShareIntent()
	{
		String text = "";

		// get text to send in share intent
		if(audioService != null && audioService.isActive())
		{
			String trackTitle = audioService.getNowPlayingText();

			// The no_track placeholder text is not shared as a title.
			if(trackTitle != null && trackTitle.length() > 0 &&
				!trackTitle.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to,trackTitle);
			}

			AudioItem item = audioService.getCurrentItem();

			if(item != null && item.hasShareableUri())
			{
				// A space separates title and URI only when a title was added first.
				if(text.length() > 0)
					text += " ";

				text += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			text = describeTrack(item);
		}

		if(text.length() == 0)
			text = getString(R.string.listening_to,ThemeHelper.getAppName(this,themeId));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,text);
		return intent;
	}

	/**
	 * Builds "title (artist, album, year)" using only the fields that are present, e.g. artist "A"
	 * and year "2001" with no album give "T (A, 2001)", then appends a shareable URI and wraps the
	 * whole in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";

		if(item != null)
		{
			String trackTitle = item.getTitle();

			if(trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				text = trackTitle;

				// The parentheses appear only when at least one of artist, album or year is
				// present.
				if(haveArtist || haveAlbum || haveYear)
				{
					text += " (";

					if(haveArtist)
					{
						text += artist;

						if(haveAlbum)
							text += ", " + album;

						if(haveYear)
							text += ", " + year;
					}
					else if(haveAlbum)
					{
						text += album;

						if(haveYear)
							text += ", " + year;
					}
					else if(haveYear)
					{
						text += year;
					}

					text += ")";
				}

				if(item.hasShareableUri())
					text += " " + item.getUri();
			}
			else
			{
				// Without a title the URI is used, or an empty string if that is empty too.
				trackTitle = item.getUri();

				if(trackTitle != null && trackTitle.length() > 0)
					text = item.getUri();
			}
		}

		// The listening_to wrap is applied in every case, even for a null item, where it wraps an
		// empty string.
		text = getString(R.string.listening_to,text);
		return text;
	}

	/**
	 * Routes the control bar buttons; prev and next go to the service only when it is playing this
	 * playlist, and otherwise just move the local index and redraw the list.
	 */
	@Override
	public void onClick(final View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
				case R.id.play :
					if(audioService != null)
					{
						// Play hands over this playlist and asks for its current index, or 0
						// without a playlist, using the same PLAYER_TYPE 3 as the bind intent.
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();

						Intent intent = new Intent(audioService.getPlayAction(),null,this,
							audioService.getClass());
						intent.putExtra("com.selrinex.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.selrinex.extra.PLAYER_TYPE",3);
						startService(intent);
					}
					break;
				case R.id.pause :
					if(audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
							null,this,audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop :
					if(audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
							null,this,audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev :
					// When another playlist is playing, the local index moves without starting
					// playback, so only the highlighted row changes.
					if(isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(),
							null,this,audioService.getClass());
						startService(intent);
					}
					else if(playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}

					break;
				case R.id.next :
					if(isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(),
							null,this,audioService.getClass());
						startService(intent);
					}
					else if(playlist != null)
					{
						// MANUAL is the advance mode passed for a user-pressed next.
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case R.id.indicator_shuffle_box :
					// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
					// state.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));

					break;
				case R.id.indicator_repeat_box :
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Cycles the saved repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast for each step.
					switch(repeatMode)
					{
						case OFF :
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK :
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS :
							setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
							break;
						default :
							break;
					}

					break;
			}
		}
	}

	/**
	 * Shows a spinner in place of the refresh item; with no item yet the request is recorded, and
	 * onCreateOptionsMenu calls this again later.
	 */
	private void showProgressIndicator()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the pending request too, so a later menu build doesn't bring back a finished spinner.
	 */
	private void hideProgressIndicator()
	{
		if(refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		startProgressWhenReady = false;
	}

	// set track index in the new playlist to match the service, then hand it to the service
	private void syncPlaylistPosition(Playlist newPlaylist)
	{
		// Makes a newly loaded playlist point at the track the service is on, copies the service's
		// playback state into it, then makes it the service's playlist.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.resetSeed();

				// don't set playlist position if it is the same playlist
				if(!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing another playlist keeps its own; the method returns before
					// setPlaylist.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// search for track with same URL if selected index doesn't have the same URL
					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's index can't be trusted when it is -1 or names a different item
					// than the one playing, so the playing item is looked up in the new playlist,
					// first as an item and then by URI.
					if(trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex),audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();

						if(nowPlayingItem != null)
						{
							trackIndex = newPlaylist.indexOf(nowPlayingItem);

							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(nowPlayingItem.getUri());
						}
						else
							trackIndex = -1;
					}

					// An index that isn't found leaves the new playlist's own position as it was.
					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// copy playback state from service
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache gives for that URI.
	 */
	private boolean cachedFileExists(String fromUri)
	{
		return cacheService != null && fromUri != null && fromUri.length() > 0 &&
			new File(cacheService.getFilePath(fromUri)).exists();
	}

	// helper functions
	private void updateNowPlaying()
	{
		// Updates only when the service is playing this playlist: title when no title view is
		// held, time from the position (-1 shows "0:00"), and a 1 s update chain while playing.
		if(audioService != null && isPlayingPlaylist())
		{
			if(audioService.isActive())
			{
				// get track title
				if(titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// get track time
				int seekPosition = audioService.getPosition();

				if(seekPosition != -1)
				{
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
					setTimeText("0:00");

				// queue updates if it is supposed to be playing
				if(audioService.isPlaying() && timeView != null)
				{
					// Removing first means repeated calls leave only one pending update.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater,1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// Runs for inactive services too, so the buttons show play once playback ends.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates the seek bar and time every 1000 ms while playing, posting itself on the seek bar
	 * when one is held and on the time view otherwise; the chain ends on the first run that finds
	 * playback stopped.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater,1000);
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if(seekPosition != -1)
						setTimeText(TimeFormatter.format(seekPosition));
					else
						setTimeText("0:00");

					if(audioService.isPlaying())
						timeView.postDelayed(progressUpdater,1000);
				}
			}
		}
	};


	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; it
	 * answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.selrinex.Radio94836.PlaylistManager.action.LOAD",
			null,this,Radio94836_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME","Radio94836_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		// save playlist being managed by services
		Intent intent = new Intent("com.selrinex.Radio94836.PlaylistManager.action.SAVE",
			null,this,Radio94836_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME","Radio94836_playlist.json");
		// The playlist to save goes through the manager's static field and must be set before the
		// service starts.
		Radio94836_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows exactly one of play and pause, looking up each button lazily.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Playing counts only when the service's playlist is ours, so another playlist's playback
		// shows the play button here.
		isPlaying = isPlaying && isPlayingPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
		{
			// display button if there is a track ready to play
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
		{
			// display button only if playing to ensure only one of the two is displayed
			// at a time
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE for
	 * getRepeatMode, then shows the optional status text.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String statusText)
	{
		// update service and playlist
		if(audioService != null)
			audioService.setRepeatMode(newMode);

		if(playlist != null)
			playlist.setRepeatMode(newMode);

		// store in preferences
		SharedPreferences sp = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if(e != null)
			{
				e.putString("REPEAT_MODE", newMode.name());
				e.commit();
			}
		}

		// show text corresponding to new mode
		if(statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	/**
	 * Applies the mode to the local and service playlists, stores it under PLAYLIST_MODE, and
	 * shows the optional status text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String statusText)
	{
		// update playlist and active service playlist if possible
		if(playlist != null)
			playlist.setShuffleMode(newMode);

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
			: null;

		if(servicePlaylist != null)
			servicePlaylist.setShuffleMode(newMode);

		// store in preferences
		SharedPreferences sp = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if(e != null)
			{
				e.putString("PLAYLIST_MODE", newMode.name());
				e.commit();
			}
		}

		// show text corresponding to new mode
		if(statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	/**
	 * One toast is reused, so fast repeated taps replace its text instead of queueing many toasts.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// reuse a single toast
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the time view up on first use; setting text on a missing view is skipped.
	 */
	private void setTimeText(String text)
	{
		if(timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);

		if(timeView != null)
			timeView.setText(text);
	}

	/**
	 * statusText is updated even when no title view exists, so onSaveInstanceState still keeps the
	 * latest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if(titleView != null)
			titleView.setText(text);
	}

	/**
	 * Brings cache entries into line with playback in the background and returns whether anything
	 * changed; its activity field must be set before execute, since doInBackground reads it
	 * without a null check.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Radio94836 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changedState = false;

			if(activity.playlist != null && activity.cacheService != null)
			{
				final boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

				if(activity.audioService != null)
				{
					// get current track
					boolean playlistIsPlaying = activity.playlist
						.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist isn't the service's, AudioItem.empty() is the item the
					// playlist tracks are compared against.
					AudioItem currentItem = playlistIsPlaying ? activity.audioService
						.getCurrentItem() : AudioItem.empty();

					// check status of tracks in playlist
					int trackCount = activity.playlist.size();

					for(int i = 0; i < trackCount; ++i)
					{
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String fromUri = item.getUri();
							boolean isCurrentItem = item
								.isSameAs(currentItem);

							if(activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								// remove from cache unless cleanup is enabled and the cached file exists
								if(cacheItem.isComplete() &&
									!(cleanupEnabled && activity.cachedFileExists(fromUri)))
								{
									// A complete entry loses its saved flag unless cleanup is
									// enabled and its file still exists.
									activity.cacheService
										.setSaved(fromUri,false);
									changedState = true;
								}

								CacheItem.CacheState status = cacheItem.getState();

								// get item if auto-download is enabled and the item is queued
								if(autoDownloadEnabled &&
									status == CacheItem.CacheState.QUEUED)
								{
									// With auto-download on, queued entries are downloaded if they
									// are cacheable and not live.
									if(item.isCacheable() &&
										!item.getType().isLiveStream())
									{
										activity.cacheService.downloadItem(item.getUri(),
											false,false);
									}
								}
								// check if status needs to be updated
								else if(status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING state on anything but the service's
									// current track of this playlist is stale and set to STOPPED.
									if(!playlistIsPlaying || !isCurrentItem)
									{
										activity.cacheService.setState(fromUri,
											CacheItem.CacheState.STOPPED);
										changedState = true;
									}
								}
							}

							// check if this is current audio URL and update cache status
							if(playlistIsPlaying && isCurrentItem)
							{
								// The current track gets STREAMING or PLAYING from the service, or
								// PAUSED; a stopped service leaves its state alone.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setState(fromUri,
											CacheItem.CacheState.STREAMING);
										changedState = true;
									}
									else
									{
										activity.cacheService.setState(fromUri,
											CacheItem.CacheState.PLAYING);
										changedState = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setState(fromUri,
										CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				}
				else
				{
					// no audio service, so only check for missing cached files
					int trackCount = activity.playlist.size();

					// Without a service only the saved-flag check runs, under the same cleanup
					// rule.
					for(int i = 0; i < trackCount; ++i)
					{
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String fromUri = item.getUri();

							if(activity.cacheService.hasItem(fromUri) &&
								activity.cacheService.getItem(fromUri).isComplete() &&
								!(cleanupEnabled && activity.cachedFileExists(fromUri)))
							{
								activity.cacheService.setSaved(fromUri,false);
								changedState = true;
							}
						}
					}
				}
			}

			return new Boolean(changedState);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedState = Boolean.class.cast(result);

			// The list is redrawn only for an uncancelled run that changed at least one entry.
			if(!isCancelled() && changedState)
			{
				// scan for playback/cancel download status changes
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Keeps the Now Playing bar in step with service broadcasts, and ignores all of them unless
	 * the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx,Intent i)
		{
			String action = i.getAction();

			if(isPlayingPlaylist())
			{
				if("com.selrinex.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = i.getStringExtra(
						"com.selrinex.extra.STATE");
					i.getIntExtra("com.selrinex.extra.PLAYER_TYPE",0);

					// valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
					switch(AudioService.PlaybackState.valueOf(stateName))
					{
						// Preparing resets the seek bar and time and stops any blink; the buttons
						// already show pause because playback is starting.
						case Preparing :
						{
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayButtons(true);

							if(blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							if(seekBar != null)
								seekBar.setProgress(0);

							setTimeText("0:00");
							break;
						}
						case Playing :
						{
							updateNowPlaying();
							updatePlayButtons(true);

							if(blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							break;
						}
						// A pause starts the blink, which the next Preparing, Playing or Stopped
						// state stops.
						case Paused :
							updatePlayButtons(false);

							if(blinker != null)
								blinker.start();
							break;
						// Stop resets progress, shows play, stops blinking and blanks the title
						// unless it already shows no_track.
						case Stopped :
							if(seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);

							if(seekBar != null)
								seekBar.setProgress(0);

							setTimeText("0:00");
							updatePlayButtons(false);

							if(blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							if(statusText != null && !statusText.equals(
								getString(R.string.no_track)))
								setTrackTitle("");

							break;
						default :
							break;
					}

					// Every state change redraws the rows so their playback markers follow the
					// service.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null)
					{
						// Missing position extras read as 0, which shows as the start of the
						// track.
						int seekPosition = i.getIntExtra(
							"com.selrinex.extra.SEEK_POSITION",0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = i.getIntExtra(
							"com.selrinex.extra.SEEK_POSITION",0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newStatusText = i.getStringExtra(
						"com.selrinex.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track; after a stop, new text is blanked unless the
					// title shows no_track, so a stopped bar doesn't show stale text.
					if(newStatusText == null || newStatusText.length() == 0)
						newStatusText = getString(R.string.no_track);
					else if(audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(
						getString(R.string.no_track)))
					{
						newStatusText = "";
					}

					setTrackTitle(newStatusText);
				}
				else if("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.selrinex.broadcast.ERROR".equals(action))
				{
					// Error messages replace the title; a broadcast without a message changes
					// nothing.
					String message = i.getStringExtra(
						"com.selrinex.extra.ERROR_MESSAGE");

					if(message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio94836 activity;

		@Override
		public void onReceive(Context context,Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx,Intent i)
		{
			String action = i.getAction();

			if("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if("com.selrinex.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * Reacts to the playlist manager: installs loaded or expanded playlists, expands when loading
	 * failed, and stops the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			if("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced: true when the service has no playlist
				// or is using the old one, which is when it should receive the new one.
				boolean wasPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// restore repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// This local shadows the field; the field is set from it just below.
				Playlist playlist = Radio94836_PlaylistManager.getCurrentPlaylist();

				if(playlist != null)
				{
					Radio94836.this.playlist = playlist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// set track index in playlist to match index in service
					syncPlaylistPosition(Radio94836.this.playlist);

					// bind playlist to adapter
					bindListAdapter(getListView());

					// save playlist
					savePlaylist();

					// hand the new playlist to the service if it was using ours
					if(wasPlaying)
					{
						// Even after syncPlaylistPosition, the service is given the playlist again
						// when it was using ours or had none.
						audioService.setPlaylist(Radio94836.this.playlist);
						audioService.syncPlaylist();
					}

					// update state of Now Playing UI
					updateNowPlaying();

					// update other UI stuff
					if(audioService != null && isPlayingPlaylist() && audioService.getState() ==
						AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
							blinker.start();
					}
				}
			}
			else if("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was saved, so the playlist is built by expanding it.
				expandPlaylist();
			}
			else if("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// restore repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio94836_PlaylistManager.getCurrentPlaylist();

				if(playlist != null)
				{
					Radio94836.this.playlist = playlist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// set track index in playlist to match index in service
					syncPlaylistPosition(Radio94836.this.playlist);

					// bind playlist to adapter
					bindListAdapter(getListView());

					// hand the new playlist to the service if it was using ours
					if(wasPlaying)
					{
						audioService.setPlaylist(Radio94836.this.playlist);
						audioService.syncPlaylist();
					}
				}

				// The spinner stops even when the manager returned no playlist.
				hideProgressIndicator();
			}
			else if("com.selrinex.Radio94836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.selrinex.Radio94836.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// stop progress indicator if expanding failed
				String statusText = intent.getStringExtra(
					"com.selrinex.PlaylistManager.extra.STATUS");

				if(statusText != null)
				{
					// valueOf throws for a STATUS string that isn't a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
						statusText);

					switch(playlistStatus)
					{
						// Only an expansion error stops the spinner; other error statuses leave it
						// running.
						case ERROR_EXPANDING :
							hideProgressIndicator();
							break;
						default :
							break;
					}
				}
			}
		}
	}

}
