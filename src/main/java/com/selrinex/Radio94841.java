/*
 * Shows a radio playlist in a list screen and drives playback through a bound AudioService, with
 * play, pause, stop, previous, next, shuffle and repeat controls plus per-track context actions.
 * The playlist comes either straight from resource arrays or, when Playlist.isExpandable says so,
 * from Radio94841_PlaylistManager. That service is asked by intent to load, expand or save the
 * playlist, and answers with broadcasts that PlaylistManagerReceiver turns into a new playlist for
 * the list adapter and the player service. Playback changes reach the screen through
 * AudioServiceReceiver broadcasts and the ServiceConnection callback, which update the title,
 * elapsed time, play/pause buttons and a blink while paused. onStart binds and registers
 * receivers, onStop undoes both, and list position, repeat mode and shuffle mode are kept in
 * shared preferences.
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
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;
import com.selrinex.ThemeHelper.ThemeResolver;

import java.io.File;
import java.io.IOException;

/**
 * State that must outlive recreation is written to the bundle in onSaveInstanceState and read back
 * in onCreate under the same keys; everything else lives only as long as the instance.
 */
public class Radio94841 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Shared by every instance of the activity; onCreate asks it for the action bar setting keyed
	 * by "list".
	 */
	private static ThemeResolver themeResolver;
	static {
		themeResolver = new ThemeResolver();
	}
	
	private static boolean enabled = true;
	
	/**
	 * -1 means no theme has been resolved yet; onCreate asks ThemeHelper only while it is still
	 * -1, and the value is reused in onStart and when building share text.
	 */
	int themeRes;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState while the dialog
	 * shows, reapplied in onPrepareDialog, and reset to 0 whenever freshly fetched info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Track info texts filled by the fetch listeners in onPrepareDialog and shown by dialog 2; a
	 * null or empty value hides that section. All six are saved in the bundle so an open dialog
	 * can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; set when the context menu asks for info and cleared when a
	 * result arrives or the fetch is cancelled, so a non-null value after recreation tells
	 * onCreate a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared by each listener when it delivers its result.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Whether the playlist comes from the manager service rather than straight from resource
	 * arrays; decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for an instance created without saved state; refreshList or onServiceConnected,
	 * whichever first has both a playlist and a service, uses it to start track 0 and then clears
	 * it, so that happens at most once.
	 */
	private boolean freshStart;
	private boolean retainingConfig;
	/**
	 * Scroll state waiting to be applied to the list; set from the bundle or in
	 * onSaveInstanceState and consumed once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item kept from onCreateOptionsMenu, or null before the menu is built or when
	 * the refresh item was removed; the progress spinner is shown as this item's action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Pending request to show the spinner, set when showProgressIndicator runs before the menu
	 * exists and honoured by onCreateOptionsMenu; saved in the bundle so it survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable when onCreate
	 * decides how to get the playlist.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices in item clicks and context menus;
	 * the context menu stores the raw position as the item id and the offset is added on
	 * selection.
	 */
	private int playlistOffset;
	
	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences on every onStart; the constructor's STREAM is only its
	 * starting value.
	 */
	private PlayerType sourceType;
	private CacheLoadTask cacheHandle;
	
	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private ImageView albumArtView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private Toast toast;
	private String statusText;
	
	/**
	 * Null until the player binding connects; almost every path checks it first, and
	 * isPlaylistPlaying needs it non-null.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; the context actions send intents to AudioCacheService instead
	 * while it is null.
	 */
	private AudioCacheService cacheService;
	
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * bindRequested stops onStart from issuing a second bindService while one is pending, and
	 * onStop clears both inside its serviceBound branch.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean cacheBound;
	
	/**
	 * These three flags gate the ringtone, notification and alarm entries of the context menu and
	 * the matching selections; all start false in the constructor.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	
	/**
	 * shareEnabled adds the per-track share entry; shareProviderEnabled chooses between wiring a
	 * ShareActionProvider to the share menu item and removing that item.
	 */
	private boolean shareEnabled;
	private boolean shareProviderEnabled;
	
	/**
	 * Phase of the paused-time blink; the blinker runnable flips it on each tick.
	 */
	private boolean blinkVisible;
	
	private CacheSyncTask cacheTask;
	
	/**
	 * Created with the activity, so it posts to the main thread; used to run dialog changes after
	 * onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
	 */
	private int rotation;
	
	public Radio94841() {
		themeRes = -1;
		sourceType = PlayerType.STREAM;
		toast = null;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareProviderEnabled = false;
		blinkVisible = false;
		rotation = -1;
	}
	
	/**
	 * Builds the controls header, wires the buttons, applies the theme, restores saved fields and
	 * then either builds the playlist from resources or asks the manager service for it. The
	 * playlist branch depends on whether the manager is already busy, so a recreation in the
	 * middle of a load waits for that load instead of starting another.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The controls header is inflated from radio_controls into the stub; NO_ID leaves the
		// inflated view with the id from its own layout instead of replacing it.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View headerView = controlsStub.inflate();
			
			if(headerView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView)headerView.findViewById(R.id.track_title);
				if(trackTitleView != null) {
					// ColorParser.parse signals an unparsable color with IllegalArgumentException,
					// in which case the layout's color stays.
					try {
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch(IllegalArgumentException iae) {
						// Keep the default text color.
					}
				}
			}
		}
		
		// Looked up after the stub is inflated so buttons inside the inflated header are found; a
		// missing button stays null and updatePlayPauseButtons tries the lookup again later.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		if(themeRes == -1) {
			themeRes = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeRes);
		}
		
		ListView listView = getListView();
		// The context menu handlers below cast the menu info to AdapterContextMenuInfo, which the
		// list supplies for long-pressed rows.
		registerForContextMenu(listView);
		
		boolean hasTrackInfo = false;
		// Keys match those written in onSaveInstanceState; a missing key yields false, null or the
		// default given.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				hasTrackInfo = true;
			}
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The restored status is written straight back to the title view so the header shows
			// it before the service reconnects.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		freshStart = savedInstanceState == null;
		
		// When the manager is neither loading nor expanding, this instance starts the work itself;
		// otherwise it only restores flags and, while expanding, the spinner, and waits for the
		// manager's broadcast.
		if(!Radio94841_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94841_track_types, R.array.Radio94841_track_files);
			if(playlistExpandable) {
				// Load the playlist from internal storage.
				needRefreshAction = true;
				// Max age is 0 while a track info dialog is showing or pending, otherwise 86400000
				// ms, which is 24 × 60 × 60 × 1000, one day; the manager answers with
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : 86400000L);
			} else {
				// On a new instance both playlist and audioService are still null here, so
				// getShuffleMode yields SEQUENTIAL; repeat is fixed to OFF whatever the stored
				// preference says.
				playlist = new Playlist.PlaylistBuilder(this)
						.setFolder("Radio94841/radio_playlist_464585_378700_94841").setResources(this, R.array.Radio94841_track_files, R.array.Radio94841_track_titles, R.array.Radio94841_track_descriptions, R.array.Radio94841_track_types)
						.setLoadMode(LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// Without saved state the flags are recomputed; after recreation the restored values
			// are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94841_track_types, R.array.Radio94841_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio94841_PlaylistManager.isExpanding(this)) {
				// The service is still expanding the playlist.
				showProgressIndicator();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeRes);
		
		sourceType = PodcastPreferences.getPlayMode(this);
		
		// Bind to the player service.
		if(!serviceBound && !bindRequested) {
			// The flag is set before bindService so a repeated onStart before the connection
			// arrives does not bind a second time.
			bindRequested = true;
			Intent startService = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Add a receiver to receive broadcasts that have information about what is playing.
		if(audioReceiver == null) {
			// Each registration is paired with the unregister-and-null in onStop, so at most one
			// of each receiver is registered at a time.
			IntentFilter receiverFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.selrinex.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) registerReceiver(audioReceiver, receiverFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selrinex.Radio94841.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// updatePlaybackUi does nothing until audioService is set, so after a fresh bind the real
		// refresh comes from onServiceConnected.
		updatePlaybackUi();
	}
	
	/**
	 * For an expandable playlist, acts on the manager's last status: EXPANDED starts a new expand,
	 * SAVED reloads the saved file with a one-day max age, and any other status leaves the
	 * playlist as it is.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if(playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio94841_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Restore the list view's scroll position.
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared so a later resume without new saved state does not move the list back.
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
	 * The list position and playback state are written each time the screen leaves the foreground,
	 * so refreshList can restore the position when a playlist next arrives.
	 */
	@Override
	protected void onPause() {
		
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		savePlaybackPosition();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters all three receivers and stops the timers; the next onStart
	 * rebinds and re-registers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if(playlistExpandable) {
			if(!Radio94841_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}
		
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
		// paused, progressUpdater if playing.
		if(blinker != null) blinker.stop();
		// The time view is forced visible so stopping mid-blink does not leave it hidden;
		// progressUpdater is removed from both views because it may be queued on either one.
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if(progressBar != null) progressBar.removeCallbacks(progressUpdater);
		
		// Dropping these makes setTrackTitle and the broadcast handlers look the views up again;
		// with trackTitleView null, the next updatePlaybackUi also re-reads the title from the
		// service.
		trackTitleView = null;
		progressBar = null;
		
		hideProgressIndicator();
		
		LifecycleHelper.onStop(this);
	}
	
	/**
	 * Cancels any info fetch and releases the pending item, the service reference and the album
	 * art drawables.
	 */
	@Override
	protected void onDestroy() {
		
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if(albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		// Marks that the instance is going away for a configuration change; onPause clears the
		// mark.
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// The list state is both put in the bundle and kept in listState, so onResume reapplies it
		// if this same instance comes back.
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		// Written only while a fetch is pending; onCreate treats its presence as a reason to load
		// the playlist with max age 0.
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing and has a scroll view;
		// otherwise the key is absent and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		
		super.onRestoreInstanceState(savedState);
		
		// Get the view's scroll position.
		listState = savedState.getParcelable("listState");
	}
	
	/**
	 * Asks the manager to expand the playlist from the resource arrays: a playlist carrying
	 * folder, shuffle, repeat and owner is placed in the manager's static slot first, then the
	 * EXPAND intent names the arrays and the save file. PLAYLIST_EXPANDED hides the spinner shown
	 * here, as does an ERROR whose status is ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		
		Intent expand = new Intent("com.selrinex.Radio94841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94841_PlaylistManager.class);
		
		Playlist p = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio94841/radio_playlist_464585_378700_94841").setLoadMode(LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		
		if(p != null) {
			Radio94841_PlaylistManager.setCurrentPlaylist(p);
			expand.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94841_track_files);
			expand.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94841_track_titles);
			expand.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94841_track_descriptions);
			expand.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94841_track_types);
			expand.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94841_playlist.json");
			// SAVE_AFTER_EXPANDING goes with the same file name that loadPlaylist and savePlaylist
			// use.
			expand.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(expand);
			
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	private void refreshList(ListView listView) {
		
		if(listView != null) {
			// The adapter is created on first use and afterwards only given the new playlist, so
			// the list keeps one adapter across reloads.
			if(getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94841);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null) adapter.setPlaylist(playlist);
			}
			
			// Restore the list view's position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				// Reads the pair saved by savePlaybackPosition; with nothing saved both are 0 and
				// the list shows its first row at the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Play track 0 when the service is stopped, or paused on a different playlist; a
			// service paused on this same playlist is left paused. freshStart is cleared either
			// way, so this runs at most once per new instance.
			if(freshStart && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				freshStart = false;
			}
		}
	}
	
	private void playTrack(int index) {
		
		// Selects the index locally, hands the playlist to the service with autoplay off and sends
		// the play action with TRACK_INDEX. The adapter item is used only for the null check, and
		// nothing is sent while the service is not connected.
		if(playlist != null) playlist.setCurrentIndex(index);
		
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
	
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.selrinex.extra.TRACK_INDEX", index);
			startService(service);
			
			// Clearing the cached title view makes updatePlaybackUi re-read the now-playing text.
			trackTitleView = null;
			
			// If the binding has dropped, binding again with the play intent lets
			// onServiceConnected refresh the screen; otherwise it is refreshed right away.
			if(!serviceBound) {
				bindRequested = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) { 
		
		// Example: with playlistOffset 0, tapping row 3 plays playlist index 3; a negative result
		// is ignored.
		int playPosition = position + playlistOffset;
		if(playPosition >= 0) {
			playTrack(playPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	private void applyRepeatMode(RepeatMode repeatMode, String toastText) {
		
		// Applies the mode to the service and the local playlist and stores its name under
		// REPEAT_MODE, where getRepeatMode reads it back; the toast appears only for non-empty
		// text, so menu callers passing null change the mode silently.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Store the setting.
		SharedPreferences appPrefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if(appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void applyShuffleMode(ShuffleMode shuffleMode, String toastText) {
		
		// Sets the mode on the local playlist and on the service's playlist, which can be the same
		// object after onServiceConnected adopts it, and stores the name under PLAYLIST_MODE in
		// the same preferences file.
		if(playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		Playlist alternate = null;
		if(audioService != null) {
			alternate = audioService.getPlaylist();
		}
		if(alternate != null) {
			alternate.setShuffleMode(shuffleMode);
		}
		
		// Store the setting.
		SharedPreferences appPrefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if(appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private ShuffleMode getShuffleMode() {
		
		// Precedence is the local playlist's mode, then the service's, then SEQUENTIAL;
		// preferences are not read here.
		ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	// The repeat mode that applyRepeatMode saved, OFF when none is.
	private RepeatMode getRepeatMode() {
		// RepeatMode.valueOf throws IllegalArgumentException for a string that is not a constant
		// name; applyRepeatMode only stores name() values.
		return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	private void savePlaybackPosition() {
		
		// Save the list position and playback state.
		int listIndex = getListView().getFirstVisiblePosition();
		
		int listTop = 0;
		View childView = getListView().getChildAt(0);
		// An empty list has no child, leaving the offset at 0.
		if(childView != null) listTop = childView.getTop();
		
		// getPreferences is private to this activity, separate from the file that holds repeat and
		// shuffle modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) { 
		
		// The default menu is inflated after the list menu, so the refresh lookup below sees items
		// from both. Share is wired to a ShareActionProvider or removed; refresh is kept and
		// remembered only when needRefreshAction, and a deferred spinner request is carried out
		// once the item exists.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if(shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if(shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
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
		
		// Items not handled here, and handled ones that leave result false, go on to ThemeHelper
		// and then to the superclass; the shuffle cases and the repeat cases without a playlist
		// leave it false and fall through too.
		boolean result = false;
		
		switch(item.getItemId()) {
			case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
			
			case R.id.refresh:
			// The position is saved first so refreshList, run when PLAYLIST_EXPANDED arrives, puts
			// the list back where it was.
			savePlaybackPosition();
			expandPlaylist();
			result = true;
			break;
			
			case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
			
			case R.id.shuffle_mode_on:
			applyShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
			case R.id.shuffle_mode_off:
			applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
			case R.id.repeat_mode_off:
			if(playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
			
			case R.id.repeat_mode_single:
			if(playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true; 
			}
			break; 
			
			case R.id.repeat_mode_all:
			if(playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
			case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
			
			default:
		}
		
		if(!result) result = ThemeHelper.handleOptionsItem(this, item);
		
		if(!result) result = super.onOptionsItemSelected(item);
		
		return result;
	}
	
	private boolean isPlaylistPlaying() {
		
		// True only when the service is bound and plays a playlist that isSamePlaylist matches
		// with this one; broadcast handling, prev/next routing and the play/pause buttons depend
		// on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The group id says which action an entry stands for and the item id carries the raw list
		// position, which onContextItemSelected turns into a playlist index. Entries are added
		// only for a valid index, the info entry only for a non-null item, and the ringtone entry
		// only on a device with telephony.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int index = info.position + playlistOffset;
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareEnabled) {
				menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		// Dispatches on the group id set in onCreateContextMenu; an unknown group returns the
		// superclass result at once, and an item id of -1 goes to the superclass with no action
		// taken.
		boolean result = false;
		
		int index = item.getItemId();
		if(index != -1) {
			index += playlistOffset;
			Intent intent = null;
			switch(item.getGroupId()) {
				case (6):
					if(playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if(audio != null) {
							audio.getType().isLiveStream();
							// onPrepareDialog for id 3 reads trackInfoItem to choose which fetch
							// to start.
							trackInfoItem = audio;
							// Get the track info, and then show the info dialog when it's ready.
							showDialog(3);
						}
					}
				break;
				
				case (1):
					if(ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
				break;
				
				case (2):
					if(notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
				
				case (3):
					if(alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
				break;
				
				case (4):
					if(shareEnabled) {
						String listeningTo = null;
						if(playlist != null) {
							AudioItem audio = playlist.getItem(index);
							if(audio != null) {
								listeningTo = buildNowPlayingText(audio);
								if(listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) startActivity(intent);
					}
				break;
				
				// Groups 11 and 12 download a cacheable non-live item with autoplay true and
				// false; they use the bound cache service when there is one and otherwise send a
				// DOWNLOAD intent carrying the same choice.
				case (11):
					if(playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if(audio != null && audio.isCacheable() && !audio.getType().isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadItem(audio.getUri(), false, true);
							} else {
								intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audio.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				break;
				case (12):
					if(playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if(audio != null && audio.isCacheable() && !audio.getType().isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadItem(audio.getUri(), false, false);
							} else {
								intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audio.getUri());
								intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				break;
				// Group 13 cancels a download, and only through a bound cache service.
				case (13):
					if(playlist != null && cacheService != null) {
						AudioItem audio = playlist.getItem(index);
						if(audio != null) {
							cacheService.cancelDownload(audio.getUri());
						}
					}
				break;
				// Groups 14 and 15 both just play the chosen track.
				case (14):
					playTrack(index);
				break;
				case (15):
					playTrack(index);
				break;
				// Groups 16 and 17 pause or stop only when the chosen index is the current track
				// of the playlist the service is playing; for any other row nothing is sent.
				case (16):
					if(audioService != null && playlist != null) {
						boolean stopAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(stopAudio) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				break;
				case (17):
					if(audioService != null && playlist != null) {
						boolean stopAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(stopAudio) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				break;
				// Group 18 rewinds the current track in the service and zeroes the cached byte
				// count for the chosen URI; the list is redrawn when either happened.
				case (18):
					if(audioService != null && playlist != null) {
						boolean stopAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(stopAudio) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
						}
						if(cacheService != null) {
							cacheService.setBytes(playlist.getUri(index), 0);
							stopAudio = true;
						}
						if(stopAudio) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null) adapter.notifyDataSetChanged();
						}
					}
				break;
				// Group 19 deletes the cached copy, through the bound service or a DELETE intent.
				case (19):
					if(playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if(audio != null) {
							if(cacheService != null) {
								cacheService.deleteItem(audio.getUri());
							} else {
								intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audio.getUri());
								startService(intent);								
							}
						}
					}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		
		// Dialog 0 comes from DialogFactory, 2 is the track info dialog and 3 the indeterminate
		// progress shown during a fetch. Managed dialogs are reused and refreshed through
		// onPrepareDialog, which is why the fetch code calls removeDialog(3) so the next request
		// builds and prepares a fresh one.
		Dialog dialog = null;
		
		switch(id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			
			case 2:
			
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialogInterface, int whichButton) {
							// Both dismissal paths clear showingTrackInfo so the dialog is not
							// rebuilt after recreation and its scroll stops being captured.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
			
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog aborts the running fetch and drops the
						// pending item, so no result later opens dialog 2; with no fetch running
						// the listener does nothing.
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			
			default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		// Each optional section below has a heading, a divider line and a text; all three are
		// shown for a non-empty value and hidden together otherwise. Example: an artist of ""
		// hides artist_heading, artist_line and artist_text.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					if(trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist != null && trackArtist.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so it runs after onPrepareDialog returns and the new text is
							// in place; restores the offset captured in onSaveInstanceState, and
							// only when the description is shown.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			// Captured in a final local because the listeners run later, after trackInfoItem has
			// been cleared.
			final AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.getType().isLiveStream()) {
					// The item is a live stream.
					trackInfoItem = item;
					// Closes the progress dialog, fills the fields and shows dialog 2; with no
					// info, or the ShoutcastInfo.empty() instance compared by identity, only the
					// item title and description are shown.
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
							public final void onMetadata(ShoutcastInfo info) {
								removeDialog(3);
								trackInfoItem = null;
								if(info != null && info != ShoutcastInfo.empty()) {
									String lineSeparator = System.getProperty("line.separator");
									// Example: item title "Station" with song "Tune" gives
									// "Station", two line separators, then "Tune"; an empty song
									// title leaves just "Station".
									if(info.getSongTitle().length() > 0) {
										trackTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
									} else {
										trackTitle = item.getTitle();
									}
									// Five lines: online or offline from a non-zero status, then
									// current and unique listeners, peak, max and bitrate.
									trackShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
											+ getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lineSeparator
											+ getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineSeparator
											+ getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineSeparator
											+ getString(R.string.metadata_bitrate, info.getBitrate());
								} else {
									trackTitle = item.getTitle();
									trackShoutcast = "";
								}
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
								trackDescription = item.getDescription();
								trackInfoScrollY = 0;
								
								showingTrackInfo = true;
								infoTask = null;
								showDialog(2);
							}
					};
					
					MetadataTask metadataTask = new MetadataTask(listener);
					// Stored so cancelling the progress dialog or onDestroy can cancel it.
					infoTask = metadataTask;
					
					String url = item.getUri();
					metadataTask.execute(new String[] { url });
				} else {
					// The item is an audio file.
					trackInfoItem = item;
					// Shared by the asset and remote fetches; null info leaves artist, album and
					// year empty.
					TrackInfoListener remoteListener = new TrackInfoListener() {
							public final void onTrackInfo(final TrackInfo info) {
								removeDialog(3);
								trackInfoItem = null;
								trackTitle = item.getTitle();
								if(info != null) {
									trackArtist = info.getArtist();
									trackAlbum = info.getAlbum();
									trackYear = info.getYear();
								} else {
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = item.getDescription();
								trackInfoScrollY = 0;
								
								showingTrackInfo = true;
								infoTask = null;
								showDialog(2);
							}
					};
					if(item.isAsset()) {
						// The item is located in the assets folder.
						AssetInfoTask assetTask = new AssetInfoTask(remoteListener);
						infoTask = assetTask;
						try {
							String assetFile = item.getUri();
							// The asset path is folder, slash, item URI; for example folder "F"
							// and URI "a.mp3" give "F/a.mp3". An empty folder leaves the URI as
							// is, and without a playlist the fixed folder string is used.
							String folderName = playlist != null ? playlist.getFolder() : "Radio94841/radio_playlist_464585_378700_94841";
							if(folderName != null && !"".equals(folderName)) {
								assetFile = folderName + "/" + assetFile;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch(IOException ioe) {
							// If the asset cannot be opened, the switch to dialog 2 is posted to
							// run after onPrepareDialog returns, showing the title and description
							// with the other fields empty.
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										trackInfoItem = null;
										infoTask = null;
										trackTitle = item.getTitle();
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.getDescription();
										trackInfoScrollY = 0;
										
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// The item is a remote file.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and a toast shown, again posted to run after preparation ends.
				if(handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
							Toast.makeText(Radio94841.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	
	private boolean hasPhoneService() {
		
		// Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE turns
		// the result false.
		boolean result = true;
		
		TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(phoneService != null) {
			int phoneType = phoneService.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				// This is a device that can't make phone calls, like a tablet.
				result = false;
			}
		}
		
		return result;
	}
	
	private void setAsRingtone(int index, int ringtoneType) {
		
		// Checks, in order, mounted external storage, a playlist, a valid index, a non-live item
		// and, for the ringtone type, telephony, toasting the first failure; otherwise
		// SetRingtoneService gets the item, its folder and the type, and reports back to
		// SetRingtoneReceiver.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					if(item.getType().isLiveStream()) {
						// Live streams can't be set as a ringtone.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						String folderName = playlist.getFolder();
						service.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", folderName);
						service.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		
		String result = null;
		// Any type other than the three RingtoneManager constants throws; every caller here passes
		// one of them.
		switch(ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	// Creates a share intent with the "now playing" text, or with the
	// station name when there is no text to share.
	private Intent createShareIntent() {
		
		String nowPlayingText = "";
		// While the service is active, shares its now-playing text unless it is empty or equals
		// no_track, followed by the item URI when shareable. Example: text "Song" with shareable
		// URI "u" gives the listening_to string for "Song", a space, then "u". Otherwise the local
		// playlist's current item is described by buildNowPlayingText.
		if(audioService != null && audioService.isActive()) {
			String audioTitle = audioService.getNowPlayingText();
			if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, audioTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.hasShareableUri()) {
				String uri = item.getUri();
				if(nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
				nowPlayingText = nowPlayingText + uri;
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			
			nowPlayingText = buildNowPlayingText(item);
		}
		
		// Empty text falls back to listening_to with the app name for the current theme.
		if(nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeRes));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return shareIntent;
	}
	
	// Builds the "listening to" text from an item's title, its details
	// in parentheses and, if shared, its location.
	private String buildNowPlayingText(AudioItem item) {
		
		String nowPlayingText = "";
		
		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details go in parentheses, comma separated, skipping missing ones. Example:
				// artist "A", no album, year "Y" gives "T (A, Y)"; album "B" alone gives "T (B)";
				// none of the three leaves "T" unchanged.
				if(hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if(hasArtist) {
						title = title + artist;
						if(hasAlbum) {
							title = title + ", " + album;
						}
						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasAlbum) {
						title = title + album;
						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				
				// A shareable URI follows after a space, for example "T (A, Y) u".
				if(item.hasShareableUri()) {
					String uri = item.getUri();
					if(title.length() > 0) title = title + " ";
					title = title + uri;
				}
			} else {
				// Without a title the URI is used alone, or an empty string when there is no URI
				// either.
				String location = item.getUri();
				if(location != null && location.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
			nowPlayingText = title;
		}
		
		// Every path, a null item included, passes its text through the listening_to format.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	@Override
	public void onClick(final View view) {
		
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				// Play hands the local playlist to the service and starts its current index, or 0
				// when there is no playlist.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(service);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the local selection and redraw the list without starting
				// playback.
				if(isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode
				// and toasts the new state.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else {
				if(id == R.id.indicator_repeat_box) {
					// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// starting from the stored mode rather than the playlist's.
					switch(getRepeatMode()) {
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
					}
				}
			}
		}
	}
	
	private void showProgressIndicator() {
		
		// Shows the spinner in the refresh item when it exists; before the menu is built it
		// records the request for onCreateOptionsMenu to carry out.
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideProgressIndicator() {
		
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Also clears any deferred request so a later menu build does not start the spinner.
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		
		// Refreshes the header only while the service plays this playlist. When active it sets the
		// elapsed time, with position -1 shown as "0:00", and while playing starts the
		// once-a-second progressUpdater; the title is set only when no title view is cached.
		if(audioService != null && isPlaylistPlaying()) {
			if(audioService.isActive()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int progress = audioService.getPosition();
				if(progress != -1) {
					// setCurrentTime runs first because it looks up currentTimeView, which the
					// postDelayed below needs.
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					setCurrentTime("0:00");
				}
				
				if(audioService.isPlaying()) {
					if(currentTimeView != null) {
						// Removing the pending run before posting keeps a single progressUpdater
						// chain however often this method is called.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void loadPlaylist(long maxAge) {
		
		// Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS;
		// the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.selrinex.Radio94841.PlaylistManager.action.LOAD", null, this, Radio94841_PlaylistManager.class);
		loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94841_playlist.json");
		loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		
		Intent saveIntent = new Intent("com.selrinex.Radio94841.PlaylistManager.action.SAVE", null, this, Radio94841_PlaylistManager.class);
		saveIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94841_playlist.json");
		// The intent carries only the file name; the playlist goes through the manager's static
		// slot, which is set before the service is started.
		Radio94841_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Pause shows only when the caller passes true and the service plays this playlist; in
		// every other case play is visible and pause hidden.
		isPlaying = isPlaying && isPlaylistPlaying();
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String text) {
		
		if(text != null && text.length() > 0) {
			// One Toast is created lazily and reused, with its text replaced on each call.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	// Hands the new playlist to the player service, keeping the current track
	// selected when the service is already playing a matching playlist.
	private void syncWithService(Playlist newPlaylist) {
		
		// Without a service playlist the new one is handed over directly. Otherwise, after
		// Playlist.resetSeed, a service playlist that isEqualTo the activity's playlist field
		// (both callers have just set it to newPlaylist) keeps its index untouched, and one that
		// is not even isSamePlaylist makes the method return, leaving the service on its own
		// playlist.
		if(audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.resetSeed();
				if(!current.isEqualTo(playlist)) {
					if(!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item; otherwise that item is searched in the new playlist, first as an item
					// and then by URI, and a -1 result leaves the new playlist's index unchanged.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							index = newPlaylist.indexOf(item);
							if(index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list rows show the right state for
				// the new playlist.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	private boolean cacheFileExists(String uri) {
		
		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the service maps it to.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update when the ringtone is set.
			} else if("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
				// Errors are ignored.
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one: the service gets the new playlist when it had none or was on the
				// old one.
				boolean replaceService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Playlist was loaded from internal storage.
				RepeatMode repeatMode = getRepeatMode();
				// getShuffleMode still reads the old playlist here, so its shuffle mode carries
				// over; repeat comes from the stored preference.
				ShuffleMode shuffleMode = getShuffleMode();
				// The new playlist arrives through the manager's static slot, not in the intent.
				Playlist p = Radio94841_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					syncWithService(playlist);
					
					refreshList(getListView());
					// Writes the loaded playlist back, with the modes just applied, to the same
					// file.
					savePlaylist();
					
					if(replaceService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					updatePlaybackUi();
					
					// Starts the blink when the service is paused on this playlist.
					if(audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
						if(blinker != null) blinker.start();
					}
				}
			} else if("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist wasn't loaded from internal storage.
				expandPlaylist();
			} else if("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Playlist was expanded.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio94841_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					syncWithService(playlist);
					
					refreshList(getListView());
					
					if(replaceService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideProgressIndicator();
			} else if("com.selrinex.Radio94841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update when the playlist is saved.
			} else if("com.selrinex.Radio94841.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// PlaylistStatus.valueOf throws for a name that is not a constant; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
						
						default:
					}
				}
			}
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Stores the service, refreshes the header and starts the blink if paused on this
			// playlist. A non-empty service playlist that matches this one then replaces the local
			// object so both share one playback state, an empty or missing one is replaced by the
			// local playlist, and a non-matching one is left alone. The freshStart autostart rule
			// from refreshList runs last.
			audioService = (AudioService)((ServiceBinder)binder).getService();
			serviceBound = true;
			
			updatePlaybackUi();
			
			if(audioService != null && isPlaylistPlaying()) {
				if(audioService.getState() == PlaybackState.Paused) {
					if(blinker != null) blinker.start();
				}
			}
			
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.matches(servicePlaylist)) {
						// The playlists are the same, so use the
						// playlist already tracking the playback state.
						playlist = servicePlaylist;
						
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						
						// Update the list items with the playback state.
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service doesn't have a playlist, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				if(freshStart) {
					// Play the first track if the activity wasn't restored from a saved state.
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					freshStart = false;
				}
			}
		}
		
		public final void onServiceDisconnected(ComponentName componentName) {
			
			// Only the flag is cleared; audioService is left set.
			serviceBound = false;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio94841 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Stores the cache service and asks it for the cache data file.
			cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheBound = true;
			
			cacheService.requestItem("Radio94841_cache.dat");
		}
		
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			// Each tick flips the time view's visibility: with blinkVisible false the view goes
			// invisible and the flag turns true, so the next tick shows it. onStop and the
			// Preparing, Stopped and Playing states stop it and force the view visible.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			// Shows the current position and reposts itself after 1000 ms while the service is
			// playing, so the chain ends on the first run after playback stops. It posts on
			// progressBar when one is cached, else on currentTimeView, which is why onStop removes
			// it from both. Position -1 shows "0:00".
			if(audioService != null) {
				if(progressBar != null) {
					int progress = audioService.getPosition();
					if(progress != -1) {
						progressBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						progressBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if(progress != -1) {
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Background pass over the playlist that brings cache entries in line with playback and
	 * returns whether anything changed; onPostExecute redraws the list only then, and not after a
	 * cancel. Each loop iteration checks isCancelled, so cancel(true) in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio94841 activity;
		
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			
			if(activity.playlist != null && activity.cacheService != null) {
				boolean isTempCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if(activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing the current item is AudioItem.empty(), and
					// isCurrent is only acted on together with playlistPlaying.
					AudioItem currentPlaying = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = 0;
					trackCount = activity.playlist.size();
					
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if(isCancelled()) break;
						AudioItem item = activity.playlist.getItem(trackIndex);
						if(item != null) {
							String audioUri = item.getUri();
							
							boolean isCurrent = item.isSameAs(currentPlaying);
							
							if(activity.cacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								
								// A complete entry is marked not saved unless the temporary cache
								// is on and its file exists. Example: complete, cache on and file
								// present leaves it alone; with the cache off it is marked not
								// saved even with the file present.
								if(cacheItem.isComplete() && !(isTempCache && activity.cacheFileExists(audioUri))) {
									activity.cacheService.setSaved(audioUri, false);
									result = true;
								}
								
								CacheState itemState = cacheItem.getState();
								
								// With auto-download on, queued cacheable non-live items start
								// downloading; a PLAYING or STREAMING entry that is no longer the
								// current track of this playlist is set to STOPPED.
								if(autoDownload && itemState == CacheState.QUEUED) {
									if(item.isCacheable()) {
										if(!item.getType().isLiveStream()) activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								} else if(itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
									if(!playlistPlaying || !isCurrent) {
										activity.cacheService.setState(audioUri, CacheState.STOPPED);
										result = true;
									}
								}
							}
							
							// The current track gets STREAMING or PLAYING from the service, or
							// PAUSED; a stopped service leaves the state set above.
							if(playlistPlaying && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setState(audioUri, CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setState(audioUri, CacheState.PLAYING);
										result = true;
									}
								} else if(activity.audioService.isPaused()){
									activity.cacheService.setState(audioUri, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the saved-flag pass runs.
					int trackCount = 0;
					trackCount = activity.playlist.size();
					
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if(isCancelled()) break;
						AudioItem item = activity.playlist.getItem(trackIndex);
						if(item != null) {
							String audioUri = item.getUri();
							if(activity.cacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								
								if(cacheItem.isComplete() && !(isTempCache && activity.cacheFileExists(audioUri))) {
									activity.cacheService.setSaved(audioUri, false);
									result = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(result);
		}
		
		protected final void onPostExecute(Object objectResult) {
			
			Boolean result = (Boolean)objectResult;
			if(!isCancelled() && result) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
		protected final void onCancelled() {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Ignore updates when the playlist isn't playing.
			if(!isPlaylistPlaying()) return;
			
			if("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise; every state ends with the adapter redrawn so rows show the new state.
				String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				switch(PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button and the new title, stops the blink and
					// resets progress and time.
					case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if(blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if(progressBar != null) progressBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
					case Stopped:
					// Stopped resets progress and time, shows play, stops the blink and clears the
					// title unless it already reads no_track.
					if(progressBar == null) {
						progressBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(progressBar != null) progressBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if(blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
					
					case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if(blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
					case Paused:
					// Paused shows play and starts the blink on the elapsed time.
					updatePlayPauseButtons(false);
					if(blinker != null) blinker.start();
					break;
					
					default:
				}
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				if(progressBar == null) {
					progressBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if(progressBar != null) {
					// The SEEK_POSITION extra defaults to 0; the seekbar is looked up once and
					// cached.
					int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; with the service stopped, any other text is blanked
				// unless the title currently reads no_track.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if("com.selrinex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				// Only a non-null message replaces the title.
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private void setCurrentTime(String time) {
		
		// Looked up once and cached; onStop does not clear this view, unlike progressBar and
		// trackTitleView.
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		
		// Recorded even when no title view exists, so it is saved in the bundle and reapplied by
		// onCreate after recreation.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
}
