/*
 * Shows a radio playlist in a list, binds to an audio playback service to play, pause and stop it,
 * and mirrors the service's state in a title line, timer and seek bar. On creation it either
 * builds a fixed playlist from resource arrays or asks a playlist manager service to load a saved
 * copy; the result arrives by broadcast, and a failed load triggers an expansion request whose
 * result also arrives by broadcast. onStart binds the audio service and registers three broadcast
 * receivers, and onStop undoes both, so playback updates only arrive while the screen is started.
 * The bind callback reconciles this screen's playlist with the one the service holds and may start
 * the first track. Context menu actions and track-info dialogs run background tasks whose
 * listeners fill shared trackInfo fields that the info dialog reads.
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

public class Radio94844 extends SherlockListActivity
		implements View.OnClickListener
{
	private static boolean active = true;
	/**
	 * Shared by all instances; onCreate asks it for the action bar setup keyed by the name list.
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	
	// Dialog ids
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Shown only after DIALOG_TRACK_INFO_PROGRESS finishes, by the listener that onPrepareDialog
	 * gives the info task.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this dialog is what starts a fetch: onPrepareDialog reads trackInfoItem and launches
	 * the matching task.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	// Context menu groups
	private static final int CXT_GROUP_RINGTONE = 1;
	/**
	 * Each context item carries its group as the action and the clicked list position as its item
	 * id; onContextItemSelected adds playlistOffset back to get the playlist index.
	 */
	private static final int CXT_GROUP_NOTIFICATION = 2;
	private static final int CXT_GROUP_ALARM = 3;
	private static final int CXT_GROUP_SHARE = 4;
	private static final int CXT_GROUP_GET_INFO = 6;
	private static final int CXT_GROUP_DOWNLOAD_AND_PLAY_FILE = 11;
	private static final int CXT_GROUP_DOWNLOAD_FILE = 12;
	private static final int CXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CXT_GROUP_GO_TO_TRACK = 14;
	private static final int CXT_GROUP_PLAY_TRACK = 15;
	private static final int CXT_GROUP_PAUSE_TRACK = 16;
	private static final int CXT_GROUP_STOP_TRACK = 17;
	private static final int CXT_GROUP_RESET_TRACK = 18;
	private static final int CXT_GROUP_DELETE_FILE = 19;
	
	/**
	 * Set in audioServiceConnection and cleared only in onDestroy, so after onStop it can still
	 * point at the service while audioServiceBound is false.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection; every use checks for null, and delete and download fall
	 * back to sending an intent to the cache service instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field doubles as a registration flag: non-null means registered, onStart
	 * registers only when null, and onStop unregisters and nulls it.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop so its results cannot arrive after the screen stops.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * -1 means not resolved yet; onCreate resolves it once and onStart and the share texts reuse
	 * it.
	 */
	int themeId = -1;
	/**
	 * Non-null only while an info fetch is pending; it is saved in instance state, and its
	 * presence on re-creation forces a playlist load with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so the progress dialog's cancel handler and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True only for a fresh launch; whichever of refreshList and onServiceConnected first has both
	 * a playlist and the service may start track 0, then clears it.
	 */
	private boolean firstLoad;
	private boolean retainingInstance;
	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState, applied once in
	 * onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Non-null only when the options menu kept the refresh item, so the progress methods leave the
	 * menu alone otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu honours it once
	 * the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set from playlistIsExpandable
	 * and kept across re-creation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should show; OK and cancel clear it, so onSaveInstanceState stops
	 * recording the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are filled by the fetch listeners and read by onPrepareDialog; null or
	 * empty hides that section, and all are saved in instance state so the dialog can be refilled
	 * after rotation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its scroll view on save and restored by a
	 * posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog and refilled on every onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Replaced by the manager's loaded or expanded playlist, or by the service's own object when
	 * onServiceConnected finds a matching one.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single reused toast, so rapid mode toggles replace the text instead of queueing several
	 * messages.
	 */
	private Toast toast = null;
	private boolean playlistIsExpandable;
	/**
	 * Added to every list position to turn it into a playlist index, both for clicks and for
	 * context menu items.
	 */
	private int playlistOffset;
	/**
	 * bindRequested stops a second bind between requesting and connecting; onStop clears both
	 * after unbinding so the next onStart binds again.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide both which context items are added and whether their handlers act;
	 * ringtone also needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action provider item.
	 */
	private boolean shareMenuEnabled = false;
	/**
	 * Which visibility the blinker applies on its next tick; it flips every tick.
	 */
	private boolean blinkState = false;
	/**
	 * Used to post dialog changes out of onPrepareDialog so they run after the current preparation
	 * returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at creation; stays -1 when no default display is found.
	 */
	private int rotationValue = -1;
	
	/**
	 * Views are looked up lazily; onStop nulls seekBar and trackTitleView so they are found again,
	 * and a null trackTitleView also lets updateNowPlaying reload the title.
	 */
	private SeekBar seekBar;
	private ImageView albumArtView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	/**
	 * Found in onCreate or lazily by updatePlayPauseButtons; at most one of play and pause is
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it survives
	 * re-creation.
	 */
	private String statusText;

	private boolean audioCacheBound;
	private CacheLoadTask pendingLoader;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// Inflates the radio controls into the stub; NO_ID keeps the ids from the inflated layout
		// so later findViewById calls for the controls still work.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			// An empty inflation hides the stub instead of leaving an empty placeholder.
			if (controls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackView = (TextView) controls.findViewById(R.id.track_title);
				if (trackView != null)
				{
					try
					{
						// ColorParser.parse can throw IllegalArgumentException; catching it leaves
						// the layout's own color in place.
						trackView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}
		
		// The three transport buttons route clicks to onClick; any button missing from the layout
		// is just skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		// Resolved only once per instance; onStart reapplies the same id to the action bar.
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		// Long presses on rows now reach onCreateContextMenu.
		registerForContextMenu(listView);
		
		// Becomes true when the saved state holds a pending info request; it then forces a fresh
		// load with maxAge 0.
		boolean releaseInfo = false;
		
		// If re-creating
		if (savedInstanceState != null)
		{
			// Restore state when track info was being gotten
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			releaseInfo = (trackInfoItem != null) ? true : false;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			// Restores the title text right away, before the service binds and sends new text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A re-created activity never auto-plays; only a fresh launch can start track 0.
		firstLoad = (savedInstanceState == null);
		
		// When the manager is idle this decides the source now; otherwise the manager's broadcast
		// will supply the playlist later.
		if (!Radio94844_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist is not being loaded or expanded
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio94844_track_types, R.array.Radio94844_track_files);
			// 86400000 ms is 24 × 60 × 60 × 1000, one day; the manager sends PLAYLIST_NOT_LOADED
			// when it cannot supply one, and the receiver then expands.
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				
				long maxAge;
				
				if (showingTrackInfo || releaseInfo)
				{
					// Showing or getting track info
					maxAge = 0L;
				}
				else
				{
					// Accept a saved playlist up to one day old
					maxAge = 86400000L;
				}

				// Load the playlist from a task
				loadPlaylist(maxAge);
			}
			else
			{
				// Not expandable; use static playlist
				playlist = new Playlist.PlaylistBuilder(this)
						.setFolder("Radio94844/radio_playlist_464585_378700_94844")
						.setResources(Radio94844.this, R.array.Radio94844_track_files, R.array.Radio94844_track_titles,
								R.array.Radio94844_track_descriptions, R.array.Radio94844_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		}
		else
		{
			// Loading or expanding!
			
			if (savedInstanceState == null)
			{
				// Only a fresh launch recomputes these flags; a re-created instance already
				// restored them from the bundle.
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio94844_track_types, R.array.Radio94844_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			
			// The refresh spinner may be deferred here until the options menu exists.
			if (Radio94844_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentView);
		ActivityHelper.init(this);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotationValue = display.getRotation();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(this);
		
		// Binds once per start; the START action and player type extra go to the service along
		// with the bind.
		if (!audioServiceBound && !bindRequested)
		{
			// We haven't been bound yet
			bindRequested = true;
			
			// Request to start and bind
			Intent intent = new Intent("com.selrinex.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			
			// BIND_AUTO_CREATE creates the service if needed; audioServiceConnection fills
			// audioService when the connection arrives.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up AudioService broadcast receiver
		if (audioServiceReceiver == null)
		{
			// These five service broadcasts are handled by AudioServiceReceiver, which ignores
			// them unless the service is playing this playlist.
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrinex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Set up SetRingtoneService broadcast receiver (unused)
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Set up PlaylistManager broadcast receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio94844.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// On a first start audioService is still null so nothing happens; after a restart the kept
		// service object gives an early refresh before the new connection arrives.
		updateNowPlaying();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are reloaded: an EXPANDED status asks for a new expansion and
		// a SAVED status reloads the saved file.
		if (playlistIsExpandable)
		{
			LifecycleHelper.onRestart();
			
			PlaylistStatus status = Radio94844_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist, accepting one up to one day old
				long refreshTime = 86400000L;
				
				loadPlaylist(refreshTime);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Applies the list position once; clearing it stops a later resume from jumping back.
		if (listState != null)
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
	
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Writes the list position and current track to preferences; refreshList reads the
		// position back.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist
		if (playlistIsExpandable && !Radio94844_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is already saving or expanding, since an expansion is
			// requested with save-after-expanding set.
			savePlaylist();
		}

		// Stops the cache pass before the screen is gone so onPostExecute does not redraw a hidden
		// list.
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// Unbinding clears both flags; audioService itself is kept until onDestroy.
		if (audioServiceBound)
		{
			// Disconnect from AudioService connection
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		
		// Unregisters exactly what onStart registered, so no state broadcast reaches a stopped
		// screen.
		if (audioServiceReceiver != null)
		{
			// Remove AudioService broadcast receiver
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			// Remove SetRingtoneService broadcast receiver
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			// Remove PlaylistManager broadcast receiver
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
		// paused, progressUpdater if playing.
		if (blinker != null)
		{
			blinker.stop();
		}
		// The progress runnable may have been posted on either view, so it is removed from both,
		// and the time is made visible in case the blinker left it hidden.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		
		// Forces fresh lookups after restart, and a null title view lets updateNowPlaying take the
		// title from the service again.
		trackTitleView = null;
		seekBar = null;
		
		// The menu item may be recreated after a restart; the progress state is cleared so it does
		// not reappear stale.
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();

		// Cancels a running info fetch so its listener cannot show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		// Drops the album art drawables so the images are not held by the view after destruction.
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Flag set here and reset in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Also kept in listState so onResume can restore the position without a bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Saved only while a fetch is pending; on re-creation its presence sets releaseInfo.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only when the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
	}

	/*
	 * Expand the playlist and save it afterwards.
	 */
	private void expandPlaylist()
	{
		// Start expanding the playlist in the manager service
		Intent intent = new Intent("com.selrinex.Radio94844.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio94844_PlaylistManager.class);
		
		// Build a Playlist object from the static data
		Playlist playlist = new Playlist.PlaylistBuilder(this).
				setFolder("Radio94844/radio_playlist_464585_378700_94844")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		// The builder gets no resource arrays here; the manager fills the items from the resource
		// ids in the intent. If build yields null the current playlist field is pushed to the list
		// instead and a toast is shown.
		if (playlist != null)
		{
			// We have a playlist; get it into the manager class for expanding
			Radio94844_PlaylistManager.setLoadedPlaylist(playlist);
			// The playlist travels through the manager's static setter while resource ids and the
			// file name go as extras; SAVE_AFTER_EXPANDING makes the manager save the result,
			// which then arrives as PLAYLIST_EXPANDED.
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94844_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94844_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94844_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94844_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94844_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);

			showRefreshProgress();
		}
		else
		{
			// No playlist to expand, just transfer playlist variable to adapter
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/*
	 * Transfer the playlist array to the adapter and then select the previous
	 * list index if one exists.
	 */
	private void refreshList(ListView list)
	{
		// The first call creates the adapter; later calls only swap its playlist, keeping the same
		// adapter object for the list.
		if (list != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94844));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row and pixel offset written by saveListPosition; with nothing saved
			// both are 0, the top of the list.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		
			if (settings != null)
			{
				// Restore previous selection
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// Auto-play happens once: it starts track 0 when the service is stopped, or paused on
			// another playlist. Paused on this same playlist leaves it paused, and anything
			// playing is left alone.
			if (firstLoad && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
				
				firstLoad = false;
			}
		}
	}
	
	/*
	 * Start the audio service to play the track at the specified index.
	 */
	private void playTrack(int index)
	{
		// Moves this playlist's cursor first, so the service gets a playlist already pointing at
		// the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		// The item is read through the adapter, so the index must be valid for the list contents.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets this playlist with auto-play off before the explicit play
				// intent carries the index.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				
				// trackTitleView is nulled after this so updateNowPlaying fetches the new title
				// from the service.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
				
				startService(intent);
				// Initialize track title view
				trackTitleView = null;
				
				// Connect and update the now playing TextView
				if (!audioServiceBound)
				{
					// audioService can be non-null while unbound, because onStop keeps the field;
					// then the play intent is also used to bind, and the connection callback
					// refreshes the display.
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	// Called when an item in the list is clicked
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// Negative indexes are ignored; only the playlist offset can make position plus offset
		// negative.
		int index = position + playlistOffset;
		if (index >= 0)
		{
			playTrack(index);
		}
		
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * Applies the mode to the service and this playlist and persists its name under REPEAT_MODE,
	 * where getRepeatMode and the repeat indicator read it; menu callers pass no text so no toast
	 * appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String notification)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		
		// Save the repeat mode
		SharedPreferences settings = getSharedPreferences(
				"com.selrinex.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (notification != null && notification.length() > 0)
		{
			showToast(notification);
		}
	}
	
	/**
	 * Persists the mode under PLAYLIST_MODE, but getPlaylistMode takes the mode from the live
	 * playlist or service rather than this saved value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String notification)
	{
		if (playlist != null)
		{
			playlist.setShuffleMode(shuffleMode);
		}
		
		// The service's playlist may be a different object from this one, so both get the mode.
		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.setShuffleMode(shuffleMode);
		}
		
		// Save the playlist mode
		SharedPreferences settings = getSharedPreferences(
				"com.selrinex.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (notification != null && notification.length() > 0)
		{
			showToast(notification);
		}
	}

	/**
	 * Priority is this playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode()
	{
		// valueOf needs the stored text to be an exact RepeatMode name; setRepeatMode writes
		// repeatMode.name(), so values it wrote always parse.
		return Playlist.RepeatMode.valueOf(
				getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Records the first visible row and its top offset; if row 5 is first and scrolled 30 px up,
	 * it stores index 5 and top -30, which setSelectionFromTop reproduces.
	 */
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View view = (getListView().getChildAt(0));
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// The player state and current track are stored only when a playlist exists.
				if (playlist != null)
				{
					// Save the playback state and current track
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
		MenuInflater inflater = getSupportMenuInflater();
		
		// Both menus inflate into the same menu, so radio items appear before the default ones.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share intent is built now, so its text reflects what was playing when the menu was
		// created.
		if (shareMenuEnabled)
		{
			// Get the provider so we can set the Share action
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// When refresh is needed, the item is kept for the progress methods and any deferred
		// progress request is honoured now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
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
		int itemId = item.getItemId();
		// The shuffle cases leave handled false, so ThemeHelper and the base class still receive
		// those items afterwards.
		switch (itemId)
		{
		case R.id.stop:
			// Stop the audio service in case it is playing
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat changes are ignored when no playlist exists and then fall through to the other
		// handlers.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Unhandled items go to ThemeHelper first and the base class only if it declines.
		if (!handled)
		{
			// Call the base class if item was not handled here
			handled = ThemeHelper.handleOptionsItem(this, item);
			if (!handled)
			{
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}

	/**
	 * Gate for all display updates: true only when the service is known and holds the same
	 * playlist as this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// Items are added with the raw list position as id; the handler adds the offset again, so
		// the offset must not change while the menu is open.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + playlistOffset;

		// No menu is built for a position outside the playlist.
		if (playlist != null && playlist.isValidIndex(index))
		{
            AudioItem item = playlist.getItem(index);
            
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(CXT_GROUP_GET_INFO, info.position, 0,
    			   R.string.audio_context_menu_track_info);
            }
            else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

           	// The ringtone entry also needs telephony hardware, checked by isPhoneAvailable.
           	if (ringtoneAllowed && isPhoneAvailable())
        		menu.add(CXT_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);

           	if (notificationAllowed)
        		menu.add(CXT_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);

           	if (alarmAllowed)
        		menu.add(CXT_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);

           	if (shareAllowed)
        		menu.add(CXT_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean handled = false;
		
		int id = menuItem.getItemId();
		// Each case below reports handled even when its flag or preconditions stop it, so the base
		// class is not asked for these groups.
		if (id != -1)
		{
			int index = id + playlistOffset;
			
			switch (menuItem.getGroupId())
			{
			case CXT_GROUP_RINGTONE:
				if (ringtoneAllowed)
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				handled = true;
				break;
			case CXT_GROUP_NOTIFICATION:
				if (notificationAllowed)
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				handled = true;
				break;
			case CXT_GROUP_ALARM:
				if (alarmAllowed)
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				handled = true;
				break;
			case CXT_GROUP_SHARE:
				if (shareAllowed)
				{
					// Builds a plain-text send intent from the track label; a failed lookup or
					// missing playlist shows a toast and sends nothing.
					Intent intent = null;
					AudioItem item = null;
					
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							String message = formatTrackLabel(item);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, themeId));
							}
					
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case CXT_GROUP_GET_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.getType().isLiveStream();
						// Only stores the item and opens the progress dialog; preparing that
						// dialog starts the actual fetch.
						trackInfoItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				handled = true;
				break;
			case CXT_GROUP_GO_TO_TRACK:
				playTrack(index);
				handled = true;
				break;
			case CXT_GROUP_PLAY_TRACK:
				playTrack(index);
				handled = true;
				break;
			case CXT_GROUP_PAUSE_TRACK:
				// Only pause if it is the current track
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service plays this playlist and the index
					// is its current track; other rows do nothing.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isCurrentTrack)
					{
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case CXT_GROUP_STOP_TRACK:
				// Only stop if it is the current track
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isCurrentTrack)
					{
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case CXT_GROUP_RESET_TRACK:
				// Position will be reset
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// The current track has its playback position reset and cache bytes zeroed;
					// another track only has its bytes zeroed, and only with a bound cache
					// service. The list redraws only when something changed.
					boolean itemUpdated;
					if (isCurrentTrack)
					{
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						
						if (audioCacheService != null)
						{
							audioCacheService.setBytes(playlist.getUri(index), 0);
						}
						itemUpdated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setBytes(playlist.getUri(index), 0);
						itemUpdated = true;
					}
					else
					{
						itemUpdated = false;
					}
					
					if (itemUpdated)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case CXT_GROUP_DELETE_FILE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						// Uses the bound cache service directly, or else sends a delete intent
						// naming the URI.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.getUri());
						}
						else
						{
							Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case CXT_GROUP_DOWNLOAD_AND_PLAY_FILE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null
							&& item.isCacheable()
							&& !item.getType().isLiveStream())
					{
						// Live streams and items that are not cacheable are skipped;
						// download-and-play differs from download only in the third argument and
						// the AUTOPLAY extra.
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(item.getUri(), false, true);
						}
						else
						{
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case CXT_GROUP_DOWNLOAD_FILE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null
							&& item.isCacheable()
							&& !item.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(item.getUri(), false, false);
						}
						else
						{
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case CXT_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			// Inflated once per dialog instance; showDialog reuses the dialog, and onPrepareDialog
			// refills this view each time.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Clearing the flag stops onSaveInstanceState from recording the
								// dialog as showing.
								showingTrackInfo = false;
							}
						}
				)
				.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
				.create();
			break;
		
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// removeDialog drops the cached progress dialog so the next request
							// builds a fresh one with no old listener state.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					}
				);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each section below follows the same rule: heading, divider and text are shown when
			// the value is non-empty, and all three are gone otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
						
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after layout, when the description's
							// height is known; it restores the offset saved before rotation.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
                        }
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Captured as final because the listeners clear trackInfoItem before using the item.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Three routes: asset files go to AssetInfoTask with a file descriptor, other
				// non-live items to RemoteTrackInfoTask with the URI, and live streams to
				// MetadataTask.
				if (!item.getType().isLiveStream())
				{
					TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								trackInfoItem = null;

								trackInfoTitle = item.getTitle();
								
								if (info != null)
								{
									trackInfoArtist = info.getArtist();
									trackInfoAlbum = info.getAlbum();
									trackInfoYear = info.getYear();
								}
								else
								{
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
						
					if (item.isAsset())
					{
						// Asset
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						
						try
						{
							String uri = item.getUri();
							// Add the directory name if specified
							String folder = playlist != null ? playlist.getFolder() : "Radio94844/radio_playlist_464585_378700_94844";
							// A non-empty folder is prefixed; folder X and item uri a.mp3 open
							// X/a.mp3 in the assets.
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(uri);
							task.execute(fd);
						}
						catch (IOException e)
						{
							// Unable to get file descriptor
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							// When the asset cannot be opened, the info dialog still shows title
							// and description, with blank artist, album and year.
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
					else
					{
						// Remote (non-asset)
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						// Every listener ends the same way: remove the progress dialog, fill the
						// trackInfo fields, set showingTrackInfo and open DIALOG_TRACK_INFO.
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
				else
				{
					// Shoutcast stream (live)
					MetadataTask task = new MetadataTask(
							new MetadataTask.MetadataListener()
							{
								@Override
								public void onMetadata(ShoutcastInfo info)
								{
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									trackInfoItem = null;
									
									// The empty ShoutcastInfo instance is compared by reference
									// and treated like no info.
									if (info != null && info != ShoutcastInfo.empty())
									{
										// With a song title the label becomes the station title, a
										// blank line, then the song, e.g. Station, blank line,
										// Song.
										String newline = System.getProperty("line.separator");

										// Info received; add a blank line
										if (info.getSongTitle().length() > 0)
										{
											trackInfoTitle =
													item.getTitle() + newline + newline
														+ info.getSongTitle();
										}
										else
										{
											trackInfoTitle = item.getTitle();
										}
										
										// A status other than 0 shows as online; the listener
										// counts, peak, maximum and bitrate follow, one per line.
										trackInfoShoutcast = 
											((info.getStatus() != 0)
												? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline)) + newline
										  + getString(R.string.metadata_current_listeners,
												  info.getCurrentListeners(), info.getUniqueListeners()) + newline
										  + getString(R.string.metadata_peak_listeners,
												info.getPeakListeners()) + newline
										  + getString(R.string.metadata_max_listeners,
												info.getMaxListeners()) + newline
										  + getString(R.string.metadata_bitrate,
												info.getBitrate());
									}
									else
									{
										// No info retrieved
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
							}
						);
					trackInfoTask = task;
					task.execute(item.getUri());
				}
			}
			else
			{
				// No pending item, for example after a cancelled fetch, so the progress dialog is
				// removed and a toast explains it.
				if (handler != null)
				{
					handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								Toast.makeText(Radio94844.this,
										R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reports true when no TelephonyManager is available; PHONE_TYPE_NONE means the device has no
	 * telephony radio.
	 */
	private boolean isPhoneAvailable()
	{
        TelephonyManager tm =
        	(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
        	return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        
        return true;
	}
		
	/**
	 * Requires mounted external storage, a valid index and a non-live item; a ringtone also needs
	 * a phone, while notification and alarm sounds do not. Each failed check shows its own toast.
	 */
	private void setRingtone(int index, int type)
	{
		// Make sure external storage is available
		String ext_storage_state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(ext_storage_state))
		{
			AudioItem item = null;
			
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				
				if (item != null)
				{
					if (!item.getType().isLiveStream())
					{
						// The service gets the item, the playlist folder and the ringtone type as
						// extras.
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Cannot write to external storage
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type)
	{
		String name;
		
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		// Callers pass only the three RingtoneManager types; any other value throws.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	
	/**
	 * Priority: the active service's now-playing text plus a shareable URI, then this playlist's
	 * current item, then the app name.
	 */
	private Intent createShareIntent()
	{
		String message = "";

		// The text equal to no_track is skipped; a title X with a shareable URI gives the
		// listening_to text for X, a space, then the URI.
		if (audioService != null && audioService.isActive())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
			{
				message = getString(R.string.listening_to, title);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri())
			{
				if (message.length() > 0)
				{
					message += " ";
				}
				
				message += item.getUri();
			}
		}
		else if (playlist != null)
		{
			// Index -1 means no current track, so the app name fallback is used.
			int index = playlist.getCurrentIndex();
			if (index != -1)
			{
				message = formatTrackLabel(playlist.getCurrentItem());
			}
		}
		
		if (message.length() == 0)
		{
			message = getString(R.string.listening_to,
					ThemeHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		
		return intent;
	}
	
	/**
	 * With no title, the label is the URI alone, without artist details.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		String label = "";
		
		if (item != null)
		{
			String text1 = item.getTitle();
			if (text1 == null || text1.length() <= 0)
			{
				String uri = item.getUri();
				text1 = "";
				if (uri != null && uri.length() > 0)
				{
					text1 = item.getUri();
				}
			}
			else
			{
				// Show artist, album and year
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Only present parts go in the brackets: title Song, artist A and year 1999 gives
				// Song (A, 1999); album B and year 2001 alone give Song (B, 2001).
				if (hasArtist || hasAlbum || hasYear)
				{
					text1 = text1 + " (";
					if (hasArtist)
					{
						text1 = text1 + artist;
						
						if (hasAlbum)
						{
							text1 = text1 + ", " + album;
						}

						if (hasYear)
						{
							text1 = text1 + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text1 = text1 + album;
						if (hasYear)
						{
							text1 = text1 + ", " + year;
						}
					}
					else if (hasYear)
					{
						text1 = text1 + year;
					}
					
					text1 = text1 + ")";
				}
		
				// Append the URI if the track is shareable
				if (item.hasShareableUri())
				{
					// The URI is appended only in the titled branch and only when the item marks
					// it shareable.
					if (text1.length() > 0)
					{
						text1 += " ";
					}
					
					text1 += item.getUri();
				}
			}
			
			label = text1;
		}
		else
		{
			label = "";
		}
		
		// Even an empty label is wrapped in the listening_to format.
		label = getString(R.string.listening_to, label);
		
		return label;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play sends this playlist's current index, or 0 without a playlist, after handing the
			// playlist to the service.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
				
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.selrinex.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it moves tracks itself; otherwise only this
				// playlist's cursor moves and the list redraws, without playing.
				if (isPlayingPlaylist())
				{
					// Tell AudioService to go to the previous track
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Just move the playlist back without playing
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					// Tell AudioService to go to the next track
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Just advance the playlist without playing
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles using the live mode from getPlaylistMode, and shows a toast naming the
				// new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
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
	 * Show the "refresh" progress indicator in the action bar menu item.
	 */
	private void showRefreshProgress()
	{
		// With no refresh item yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			// Switch to a progress bar view in the action bar
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// Start the progress once the menu item exists
			startProgressWhenReady = true;
		}
	}
	
	/*
	 * Hide the "refresh" progress indicator in the action bar.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Remove the progress bar view
			refreshMenuItem.setActionView(null);
		}
		
		// Cleared even without a menu item, so a deferred request is dropped.
		startProgressWhenReady = false;
	}

	// Update the now playing title, time and play/pause buttons
	private void updateNowPlaying()
	{
		// Nothing is updated unless the service plays this playlist, so another screen's playback
		// leaves this display untouched.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is fetched only when the view reference was reset, so text from
				// broadcasts is not overwritten on every refresh.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();

				// A position of -1 means unknown and shows 0:00.
				if (seekPos != -1)
				{
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					setTimeText("0:00");
				}

				// Removing before posting keeps a single one-second update loop running.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// The progress is updated in the progressUpdater Runnable
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Timer which alternates between visible and hidden states
	private BlinkTimer blinker = new BlinkTimer(new Runnable() 
	{
		// The blinker toggles the time view each tick while paused; every path that stops it also
		// sets the view visible again.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					// Make currentTimeTextView visible
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					// Make currentTimeTextView hidden
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * Reposts itself every 1000 ms only while playing, on the seek bar when it is found, otherwise
	 * on the time view; updateNowPlaying restarts it after a pause.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 is still passed to the seek bar, which ProgressBar clamps
					// to 0.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*
	 * Update the "play" and "pause" buttons as appropriate.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause shows only when asked for and the service plays this playlist; otherwise play
		// shows, so exactly one of the two is visible when both exist.
		boolean hide = (showPause && isPlayingPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (hide)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (hide)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expirationTime)
	{
		// Start loading the playlist in the manager service
		Intent intent = new Intent("com.selrinex.Radio94844.PlaylistManager.action.LOAD", null,
				this, Radio94844_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio94844_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selrinex.Radio94844.PlaylistManager.action.SAVE", null,
				this, Radio94844_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio94844_playlist.json");
		
		// The manager reads the playlist from its static field, so it must be set before the save
		// intent starts it.
		Radio94844_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created once with empty text and reused for every message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up lazily and skips silently when the layout has no time view.
	 */
	private void setTimeText(String label)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(label);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// Recorded before the view check, so saved state keeps the text even without a view.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/*
	 * Whether the cached file for the given URI exists.
	 */
	private boolean isItemDownloaded(String uri)
	{
		// Needs a bound cache service and a non-empty URI; then checks whether the file exists at
		// the cache path.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Don't update the now playing if the track is not in this
			// activity's playlist.
			if (isPlayingPlaylist())
			{
				// The state extra must hold an exact PlaybackState name, since valueOf throws
				// otherwise.
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
				{
					// Player state changed (started playing, stopped, paused, etc.)
					String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
					
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
					// Playing refreshes the display and stops blinking; Paused shows play and
					// starts blinking; Preparing and Stopped reset the seek bar and time to zero.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// After a stop, any text other than no_track is cleared so the title does
						// not show a finished track.
						if (statusText != null)
						{
							// Current status is something other than "No track"
							// so clear it since audio playback has stopped.
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
					}
					
					// Update the track item's state
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					// The rows are redrawn so each item can reflect the new playback state.
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
				{
					// Player position has changed
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						// A missing position extra counts as 0; the time text updates even without
						// a seek bar.
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// The now playing text has changed
					String newText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track. When the service is already stopped and the
					// title shows something else, the new text is dropped and the title cleared,
					// so a late update cannot revive a stopped track.
					if (newText == null || newText.length() == 0)
					{
						// No new text
						newText = getString(R.string.no_track);
					}
					else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null)
					{
						// Already stopped so don't update status text
						if (!statusText.equals(getString(R.string.no_track)))
						{
							// Current status is something other than "No track"
							// so clear it since audio playback has stopped.
							newText = "";
						}
					}
					
					setTrackTitle(newText);
				}
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to update
				}
				else if ("com.selrinex.broadcast.ERROR".equals(action))
				{
					// An error occurred
					String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					// A null message leaves the title unchanged.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio94844 activity;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED falls back to an
			// expansion request, and ERROR only ends the refresh spinner for expansion errors.
			String action = intent.getAction();

			if ("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Background task was successful in loading the playlist
				boolean isPlaying = (audioService == null) ? false :
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Transfer the playlist from the Manager static variable
				// and then save the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the playlist field is replaced, since getPlaylistMode
				// reads the old playlist; the new one inherits them.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			
				// isPlaying, computed above, is true when the service has no playlist or holds the
				// same one as this screen before the swap.
				Playlist loadedPlaylist = Radio94844_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					// Pushes the new playlist into the service, keeping its current track when
					// possible.
					applyPlaylistToService(playlist);
					
					refreshList(getListView());
					
					// Saves again so the file holds the restored repeat and shuffle modes.
					savePlaylist();
					
					// Replace play list
					if (isPlaying)
					{
						// Repeats the hand-over explicitly when isPlaying was true, covering the
						// case where applyPlaylistToService returned early.
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					updateNowPlaying();
					
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							// Start the blinker
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Error or timed out
				expandPlaylist();
			}
			else if ("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Background task was successful in expanding the playlist
				boolean isPlaying = (audioService == null) ? false :
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Transfer the playlist from the Manager static variable
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			
				// Same hand-over as a load but without saving here, since the manager saves after
				// expanding; the spinner is hidden whether or not a playlist arrived.
				Playlist loadedPlaylist = Radio94844_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					applyPlaylistToService(playlist);

					refreshList(getListView());
					
					// Replace play list
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				hideRefreshProgress();
			}
			else if ("com.selrinex.Radio94844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Background task was successful in saving the playlist
			}
			else if ("com.selrinex.Radio94844.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Error or timed out
				String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must be an exact PlaylistStatus name for valueOf.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					
					default:
						break;
					}
				}
			}
		}

		/**
		 * Callers assign the playlist field before calling, so playlist and newPlaylist are the
		 * same object here.
		 */
		private void applyPlaylistToService(Playlist newPlaylist)
		{
			// Does the service have a playlist?
			if (audioService != null && newPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null)
				{
					// Reset playlist seed so will re-shuffle the same way
					Playlist.resetSeed();
					
					// A service holding a different playlist is left untouched; the early return
					// skips setting the new one.
					if (!servicePlaylist.isEqualTo(playlist))
					{
						if (!servicePlaylist.isSamePlaylist(newPlaylist))
						{
							return;
						}
						
						// Current track index for service and this playlist might be different
						int currentIndex = servicePlaylist.getCurrentIndex();
						// If the service's own index still points at its current item that index
						// is kept; otherwise the item is searched in the new playlist, first as an
						// item and then by URI, e.g. found at 5 gives 5, not found gives -1.
						if (currentIndex == -1
								|| !AudioItem.areSame(
										servicePlaylist.getItem(currentIndex),
										audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1)
								{
									currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
								}
							}
							else
							{
								currentIndex = -1;
							}
						}

						// Set the current index if valid
						if (newPlaylist.isValidIndex(currentIndex))
						{
							// An invalid index, such as -1, leaves the new playlist's cursor
							// unchanged.
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}

					// Set the new playlist's playback state
					newPlaylist.setPlaybackState(audioService.getState());
				}
			
				// Set the new playlist into the service
				audioService.setPlaylist(newPlaylist);
				// Runs both when the service had no playlist and after reconciling a matching one.
				audioService.syncPlaylist();
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the cache service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get binder instance
			ServiceBinder binder = (ServiceBinder)service;
			// Get the AudioCacheService instance from the service that was bound
			audioCacheService = (AudioCacheService) binder.getService();
			audioCacheBound = true;
			
			// Asks the cache service for the cache data file as soon as the binding exists.
			audioCacheService.requestItem("Radio94844_cache.dat");
		}
		
		// Called when the connection with the cache service is lost
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag and pending loader are cleared; audioCacheService keeps its last
			// reference.
			audioCacheBound = false;
			pendingLoader = null;
		}
	};

	/*
	 * Defines callbacks for service binding, passed to
	 * bindService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the audio service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get binder instance
			ServiceBinder binder = (ServiceBinder)service;
			// Get the AudioService instance from the service that was bound
			audioService = (AudioService) binder.getService();

			// Marks the binding and refreshes the display before reconciling playlists, so an
			// existing playback shows at once.
			audioServiceBound = true;
			
			updateNowPlaying();
			
			// If audio is paused, start the blinker
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					// Start the blinker
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			
			// Three outcomes: a non-empty matching service playlist replaces this one, so both
			// share one cursor; an empty or missing one gets this playlist; a non-matching one is
			// left alone.
			if (playlist != null && audioService != null)
			{
				// Is this activity playing this playlist?
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Service has a playlist; use it if the items are the same
					if (playlist.matches(servicePlaylist))
					{
						// Replace this activity's playlist
						playlist = servicePlaylist;
						
						// The adapter is switched as well so the rows show the shared object.
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service has no playlist so fire up the one from this activity
					audioService.setPlaylist(playlist);

					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				
				if (firstLoad)
				{
					// Same auto-play rule as refreshList, comparing with the service playlist seen
					// before any replacement; firstLoad is cleared either way.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)))
					{
						playTrack(0);
					}
					firstLoad = false;
				}
			}
		}
		
		// Called when the connection with the audio service is lost
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService stays until onDestroy.
			audioServiceBound = false;
		}
	};
	
	/**
	 * Reconciles cache entries with the playlist and the service's playback state off the main
	 * thread, then redraws the list if anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Must be assigned before execute, since doInBackground reads every field through it.
		 */
		Radio94844 activity;
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean updated = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean removeUnused = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (activity.audioService != null)
				{
					// Items of another playlist are compared against the empty item, so none of
					// them counts as current.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Get current track if playing this playlist
					AudioItem currentItem = isSamePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop's cancel end the loop early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.getUri();
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.hasItem(itemUri))
							{
								// Item exists in cache
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.isComplete())
								{
									// Complete items are marked unsaved unless cache removal is on
									// and the file exists; with removal off every complete item is
									// marked.
									if (!removeUnused || !activity.isItemDownloaded(itemUri))
									{
										activity.audioCacheService.setSaved(itemUri, false);
										updated = true;
									}
								}
								
								// Queued items start downloading only with auto-download on,
								// cacheable and not live; playing or streaming entries that are
								// not the current item drop to STOPPED.
								CacheItem.CacheState itemState = cacheItem.getState();
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									// Queued item; start downloading it
									if (item.isCacheable())
									{
										if (!item.getType().isLiveStream())
										{
											activity.audioCacheService.downloadItem(item.getUri(), false, false);
										}
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING
									|| itemState == CacheItem.CacheState.STREAMING)
								{
									// Item is not playing or does not match the current item
									// so set it to stopped
									if (!isSamePlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current item's cache state then follows the service: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (isSamePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else
									{
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the saved-flag pass runs.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.getUri();
							
							if (activity.audioCacheService.hasItem(itemUri))
							{
								// Item exists in cache
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.isComplete())
								{
									if (!removeUnused || !activity.isItemDownloaded(itemUri))
									{
										activity.audioCacheService.setSaved(itemUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(updated);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Boolean updated)
		{
			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled())
			{
				if (updated.booleanValue())
				{
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
