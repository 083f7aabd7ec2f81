/*
 * Shows a radio playlist in a list, binds to AudioService to play it, and mirrors the service's
 * state in the play and pause buttons, the title, the time label and the seek bar. The playlist is
 * built at once from resource arrays or, when it is expandable, requested from
 * Radio97406_PlaylistManager with LOAD, EXPAND and SAVE intents; the results arrive through
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes both. Track info is fetched by a background task started while the progress dialog is
 * prepared. Its listener fills the trackInfo fields and opens the info dialog, and those fields
 * survive recreation through the saved state.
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
import android.text.format.DateUtils;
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
 * Also the click listener of the control buttons. onCreate attaches it to play, pause and stop,
 * and onClick dispatches on the view id, also covering prev, next and the shuffle and repeat
 * indicators.
 */
public class Radio97406 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Managed dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog fills
	 * it. Preparing DIALOG_GET_TRACK_INFO starts the fetch, whose listener then shows
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group and treats the item id
	 * as the list position, so the groups must stay distinct from each other.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_CACHE_BACKGROUND = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * -1 marks a theme not looked up yet; onCreate resolves it through ThemeHelper, and the later
	 * action bar and share calls reuse it.
	 */
	int themeId = -1;
	private static boolean firstRun = true;
	/**
	 * Static, so one resolver is shared by every instance of this activity; onCreate asks it for
	 * the "list" setup.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The list shown by the adapter. It is replaced by the manager's loaded or expanded list, or
	 * by the service's own object when onServiceConnected finds that the two match.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Kept so showToast can replace the text of one toast instead of queueing a new toast for each
	 * message.
	 */
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * True while the info dialog should be shown. The fetch listeners set it, the dialog's OK
	 * button or cancel clears it, and it is saved so a recreated activity knows.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
	 * reapplies it with a posted scrollTo; the listeners reset it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the info dialog. The fetch listeners write them and onPrepareDialog reads them; a
	 * null or empty value hides that section. All of them are saved and restored with the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved under
	 * "GettingTrackInfo" and cleared when a result, a cancel or an error arrives.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;

	/**
	 * True only for a fresh create without saved state. The first of updateAdapter and
	 * onServiceConnected that sees both a playlist and a service performs the initial sync and
	 * clears the flag, so track 0 starts at most once.
	 */
	private boolean needsInitialSync;
	/**
	 * Added to each list position to get a playlist index, in item clicks and in both context menu
	 * callbacks.
	 */
	private int listOffset;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle. It is kept even when no title view exists, so it can be
	 * saved and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * List scroll state from onRestoreInstanceState; onResume applies it once and then drops it.
	 */
	private Parcelable listState;

	/**
	 * Set by onServiceConnected and null until the first bind completes, so callers check it or go
	 * through isPlayingPlaylist first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * serviceBinding is set as soon as bindService is called, so a second onStart before
	 * onServiceConnected does not bind twice; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private CacheLoadTask loadTask;
	/**
	 * Cancelled and dropped in onStop; its loop checks isCancelled before each item.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection. While it is null, the cache actions fall back to AudioCacheService
	 * intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Switches for the optional context menu entries; onContextItemSelected checks them again
	 * before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	/**
	 * The visibility that the next blink step will give the time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it for an expandable
	 * playlist, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item of the current menu. It is null before onCreateOptionsMenu runs or when the
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * show the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistIsExpandable;

	/**
	 * Display rotation read in onCreate; it stays -1 when no display was returned.
	 */
	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is put into the stub. View.NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View newView = stub.inflate();
			// A null inflate result hides the stub, so it takes no space.
			if (newView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)newView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A parse failure is caught, and the layout's own text color stays.
						titleView.setTextColor(ColorParser.parse("#bebebe")); // scelgo il colore scritta info (metadata).
					} catch (IllegalArgumentException iae) {
						// can't change text color.
					}
				}
			}
		}

		// Each button is optional, so the listener is attached only when the layout has it.
		// updatePlayButtons looks play and pause up again when they are null.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// look up the theme if needed
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		// The action bar may be absent, in which case theming is skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// After this call, long presses on rows reach onCreateContextMenu.
		registerForContextMenu(listView);
		View scrollingContent = findViewById(R.id.background_frosting);
		if (scrollingContent != null) {
			scrollingContent.setBackgroundColor(0x7f333333);
		}
		// Set when a track info fetch was pending at save time; it makes the playlist request
		// below ask for a maximum age of 0.
		boolean restoringInfoTask = false;
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState. TrackInfoScrollY is
			// written only while the info dialog is showing, hence the default of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back right away instead of waiting for the service to reconnect.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsInitialSync = savedInstanceState == null;
		// Unless the playlist manager is already busy, load the playlist
		// or build it from the resources.
		if (!Radio97406_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97406_track_types, R.array.Radio97406_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while track info was showing or being fetched, and
				// otherwise DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms. The playlist itself
				// arrives later by broadcast.
				requestPlaylistLoad(showingTrackInfo || restoringInfoTask ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the adapter can be filled at once. getShuffleMode runs here while the
				// playlist and the service are still null, so it yields SEQUENTIAL.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				playlist = builder.setFolder("Radio97406/radio_playlist_464585_378700_97406")
				.setResources(this, R.array.Radio97406_track_files, R.array.Radio97406_track_titles, R.array.Radio97406_track_descriptions, R.array.Radio97406_track_types)
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				updateAdapter(listView);
			}
		} else {
			// In this branch the manager is already loading or expanding, so no new request is
			// sent. Its result arrives through PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null) { // otherwise restored from the saved state above
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97406_track_types, R.array.Radio97406_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio97406_PlaylistManager.isExpanding(this)) {
				// after recreate while expanding, show the progress indeterminate
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		// Read again on every start, so a preference change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayMode(this);
		// Binding is asynchronous, so audioService stays null until onServiceConnected runs.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so register and unregister stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// The actions the playlist manager broadcasts for load, save, expand and error
			// results.
			IntentFilter intentFilter = new IntentFilter("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selrinex.Radio97406.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Has no effect until the service is bound; onServiceConnected calls it again.
		refreshPlayback();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Receivers are unregistered while the activity is stopped, so a manager broadcast sent in
		// the meantime was missed, and the manager's status is polled instead. EXPANDED starts a
		// new expand, and SAVED requests a load with a one-day maximum age.
		if (playlistIsExpandable) {
			// check whether the playlist manager finished its work meanwhile
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97406_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onRestoreInstanceState, which runs before onResume, set listState. It is cleared here so
		// a later resume does not apply old scroll state again.
		if (listState != null) {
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
		// The scroll position and the current track are stored on every pause, before the activity
		// can be stopped.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Unless the manager is already saving or expanding, the current playlist is handed to it
		// for saving.
		if (playlistIsExpandable && !Radio97406_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// onServiceConnected starts the blink again after the next onStart binds while paused,
		// and refreshPlayback the progress runnable.
		if (blinker != null) {
			blinker.stop();
		}
		// Stops the 1000 ms progress updates. The label is made visible so a blink cycle cut short
		// does not leave it hidden.
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressRunnable);
		}
		// The views are forgotten so the setters look them up again. A null titleView also makes
		// refreshPlayback rewrite the title from the service.
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a rebuilt menu starts without a spinner.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The drawables are detached from the album art view so it no longer holds them after the
		// activity ends.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Also stored in the field; onRestoreInstanceState reads it back from the bundle under
		// "listState".
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		// Present only while a fetch is pending, so otherwise a recreated activity sees a null
		// GettingTrackInfo.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selrinex.Radio97406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97406_PlaylistManager.class);
		// The playlist given to the manager has a folder, modes and an owner but no resources, and
		// the array ids travel as extras. The PLAYLIST_EXPANDED branch of the receiver reads the
		// finished list back through getCurrentPlaylist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		Playlist currentPlaylist = builder.setFolder("Radio97406/radio_playlist_464585_378700_97406")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (currentPlaylist != null) {
			// hand the playlist to the manager before starting it
			Radio97406_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97406_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97406_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97406_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97406_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97406_playlist.json");
			// Asks the manager to save after expanding. Unlike the LOADED branch, the EXPANDED
			// branch of the receiver does not call savePlaylist.
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until an EXPANDED broadcast, an ERROR_EXPANDING broadcast or
			// onStop hides it.
			showRefreshProgress();
			return;
		}
		// Reached only when build returned null; the adapter is refreshed with whatever playlist
		// is current.
		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
		updateAdapter(getListView());
	}

	private void updateAdapter(ListView listView)
	{
		if (listView != null) {
			// The adapter is created once; later calls hand the new playlist to the existing
			// adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Radio97406.this,
					playlist, R.layout.audio_list_row_radio97406));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the first visible row and its pixel offset stored by savePlaybackState;
			// both are 0 when nothing was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Initial sync: a stopped service, or one paused on different content, starts track 0.
			// A playing service, or one paused on this same content, is left alone. The flag is
			// cleared only when both the playlist and the service exist, so onServiceConnected can
			// still do the sync later.
			if (needsInitialSync) {
				if (playlist != null && audioService != null) {
					boolean isSameContent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needsSync = false;
					if (audioService.isStopped()) {
						needsSync = true;
					} else if (audioService.isPaused()) {
						if (!isSameContent) {
							needsSync = true;
						}
					}
					if (needsSync) {
						playTrack(0);
					}
					needsInitialSync = false;
				}
			}
		}
	}

	private void playTrack(int selectedIndex)
	{
		// The index is set before the playlist is handed to the service, so the service receives
		// it already pointing at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		// The row comes from the adapter; a null item means nothing is played.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(selectedIndex);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				// Auto play is turned off, and the play intent then names the track index
				// explicitly.
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", selectedIndex);
				startService(intent);
				// Nulling titleView makes refreshPlayback take the title from the service again.
				titleView = null;
				// If the service is not bound yet, the same intent is used to bind, and
				// onServiceConnected then refreshes the display; otherwise the display is
				// refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayback();
				}
				return;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id)
	{
		// Example: with listOffset 0, a click on the third row plays playlist index 2.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, itemView, position, id);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode is applied to the service and to the local list, then stored by its enum name
		// under REPEAT_MODE, where getRepeatMode reads it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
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
		// A null or empty message shows no toast. The options menu passes null, and the repeat
		// indicator passes a text.
		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// The service's own list object gets the mode too, since it may be a different object from
		// this.playlist. The name is stored under PLAYLIST_MODE; getShuffleMode takes the mode
		// from the playlist or the service, not from this preference.
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.setShuffleMode(shuffleMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleAccess = null;
		// Precedence is the local playlist, then the service, then SEQUENTIAL. Example: in
		// onCreate, before any playlist exists and before binding, the result is SEQUENTIAL.
		if (shuffleAccess == null) {
			if (playlist != null) {
				shuffleAccess = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleAccess = audioService.getShuffleMode();
			} else {
				shuffleAccess = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleAccess;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name is parsed with valueOf, so only names written by setRepeatMode belong
		// under this key.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void savePlaybackState()
	{
		// Example: if row 5 is the first visible row and its top is 20 px above the list edge,
		// this stores listIndex 5 and listTop -20. updateAdapter passes these to
		// setSelectionFromTop to restore the same view.
		int position = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int itemHeight = itemView != null ? itemView.getTop() : 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", itemHeight);
				// The player state and the current track are stored only when a playlist exists.
				if (playlist != null) {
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
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With the provider enabled, the share intent is built once, when the menu is created;
		// without it, the share item is removed from the menu.
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only while needRefreshAction is set. A spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position and the track are stored before expanding, so updateAdapter
				// can restore them when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle cases leave handled false, so the item still passes on to ThemeHelper
			// and the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are applied only when a playlist exists.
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
		}
		// The chain stops at the first handler that returns true.
		if (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	private boolean isPlayingPlaylist()
	{
		// False when either side is missing; otherwise, whether isSamePlaylist finds the service's
		// list to be this one.
		return audioService != null && playlist != null
			? playlist.isSamePlaylist(audioService.getPlaylist())
			: false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu item id is the raw list position, and onContextItemSelected adds listOffset
		// again. Nothing is added for an invalid index.
		int audioIndex = listInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(audioIndex)) {
			AudioItem audioItem = playlist.getItem(audioIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, listInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, as hasTelephony reports it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, listInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, listInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, listInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, listInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		int groupId = item.getGroupId();
		int selectedIndex = item.getItemId();
		// An item id of -1 carries no position and is passed to the superclass.
		if (selectedIndex != -1) {
			selectedIndex = selectedIndex + listOffset;
			switch (groupId) {

				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmEnabled) {
						setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(selectedIndex);
							if (shareItem != null) {
								// getTrackLabel builds the share text; if it comes back empty, the
								// app name wrapped in listening_to is used instead.
								String trackLabel = getTrackLabel(shareItem);
								if (trackLabel.length() == 0) {
									trackLabel = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							selectedItem.getType().isLiveStream();
							// Storing the item and showing the progress dialog is enough, because
							// onPrepareDialog sees trackInfoItem and starts the fetch.
							trackInfoItem = selectedItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_PLAY:
					playTrack(selectedIndex);
					break;
				case MENU_GROUP_PLAY_NOW:
					playTrack(selectedIndex);
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null) {
						boolean pause = playlist.isSamePlaylist(audioService.getPlaylist());
						if (pause) {
							pause = playlist.isCurrentIndex(selectedIndex);
							if (pause) {
								audioService.syncPlaylist();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
						if (stop) {
							stop = playlist.isCurrentIndex(selectedIndex);
							if (stop) {
								audioService.syncPlaylist();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_RESET_POSITION:
					if (audioService != null && playlist != null) {
						boolean changed;
						// On the current track of this playlist, the service rewinds and the
						// cached byte count is set to 0. On any other row only the cache count is
						// reset, which needs the cache service. The list is redrawn when something
						// changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setBytes(playlist.getUri(selectedIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(selectedIndex), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
							if (baseAdapter != null) {
								baseAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_CACHE:
					// Live streams and non-cacheable items are not downloaded. A bound cache
					// service downloads directly; otherwise a DOWNLOAD intent with the URI starts
					// AudioCacheService. This variant sets AUTOPLAY to true, and the background
					// variant sets it to false.
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(selectedIndex);
						if (cacheItem != null && cacheItem.isCacheable()) {
							if (!cacheItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(cacheItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", cacheItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case MENU_GROUP_CACHE_BACKGROUND:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(selectedIndex);
						if (cacheItem != null && cacheItem.isCacheable()) {
							if (!cacheItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(cacheItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", cacheItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_CACHE:
					// Cancelling needs the bound cache service; without it, this choice does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem cacheCancelItem = playlist.getItem(selectedIndex);
						if (cacheCancelItem != null) {
							cacheService.cancelDownload(cacheCancelItem.getUri());
						}
					}
					break;
				case MENU_GROUP_REMOVE_FROM_CACHE:
					// Removal goes to the bound cache service, or to a DELETE intent when none is
					// bound.
					if (playlist != null) {
						AudioItem cacheRemoveItem = playlist.getItem(selectedIndex);
						if (cacheRemoveItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(cacheRemoveItem.getUri());
							} else {
								Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", cacheRemoveItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {

			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog trackProgressDialog = new ProgressDialog(this);
				trackProgressDialog.setMessage(getString(R.string.getting_track_info));
				trackProgressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next request builds and
				// prepares a fresh one. With no task running, the cancel only dismisses the
				// dialog.
				trackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = trackProgressDialog;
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
		// onPrepareDialog runs before every showing, so the sections are refilled from the
		// trackInfo fields each time.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, rule and text together when its
					// value is non-empty, and hides all three otherwise. Artist, album, year,
					// shoutcast and description all follow this pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted to the scroll view so it runs after this
							// preparation returns. The saved offset is applied only when a
							// description is shown.
							final ScrollView scrollTop = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollTop != null) {
								scrollTop.post(new Runnable() {
									@Override
									public final void run() {
										scrollTop.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// A pending item starts one of three fetches: Shoutcast metadata for a live stream,
			// asset tags for a bundled file, or remote tags otherwise. Each listener removes the
			// progress dialog, fills the fields and shows the info dialog.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				if (item.getType().isLiveStream()) {
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener()
					{
						@Override
						public final void onMetadata(ShoutcastInfo icyInfo)
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoItem = null;
							// empty() is compared by identity, so only that shared instance counts
							// as no metadata.
							if (icyInfo != null && icyInfo != ShoutcastInfo.empty()) {
								String lineSep = System.getProperty("line.separator");
								// Example: an item titled "Station" with the song "Tune" gives
								// "Station", two line separators, then "Tune".
								if (icyInfo.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + lineSep + lineSep + icyInfo.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								// Five rows joined by line separators: online or offline depending
								// on whether the status is non-zero, current and unique listeners,
								// the peak, the maximum and the bitrate.
								trackInfoShoutcast = (icyInfo.getStatus() != 0
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline)) + lineSep
									+ getString(R.string.metadata_current_listeners, icyInfo.getCurrentListeners(),
									icyInfo.getUniqueListeners()) + lineSep
									+ getString(R.string.metadata_peak_listeners, icyInfo.getPeakListeners()) + lineSep
									+ getString(R.string.metadata_max_listeners, icyInfo.getMaxListeners()) + lineSep
									+ getString(R.string.metadata_bitrate, icyInfo.getBitrate());
							} else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							// Live streams show no artist, album or year, so those sections are
							// hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					MetadataTask metadataTask = new MetadataTask(listener);
					infoTask = metadataTask;
					metadataTask.execute( new String[] { item.getUri() });
				} else {
					TrackInfoListener trackListener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo(TrackInfo info)
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
							// A null info result leaves artist, album and year empty, so their
							// sections are hidden.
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
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) { // get local track info
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
						infoTask = assetInfoTask;
						try {
							String trackPath = item.getUri();
							// The asset path is the folder, a slash and the item URI; for example,
							// folder F and URI "t.mp3" give "F/t.mp3". A null or empty folder
							// leaves the URI alone.
							String audioFolder = playlist != null ? playlist.getFolder() : "Radio97406/radio_playlist_464585_378700_97406";
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackPath = audioFolder + "/" + trackPath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(trackPath);
							assetInfoTask.execute( new AssetFileDescriptor[] { descriptor });
						} catch (IOException ioe) {
							// When the asset cannot be opened, the info dialog is still shown with
							// only the title and description. The work is posted so it runs after
							// this preparation returns.
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoItem = null;
										infoTask = null;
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
					} else { // get remote track info
						RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(trackListener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute( new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and a toast is shown; this
				// is also posted to run after this call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio97406.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
		// counts as absent.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int audioIndex, int ringtoneType)
	{
		String storageState = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) { // we can use sdcard
			AudioItem audioItem;
			if (playlist != null) {
				audioItem = playlist.isValidIndex(audioIndex) ? playlist.getItem(audioIndex) : null;
				if (audioItem != null) {
					// Live streams are refused, and a ringtone is refused on a device without
					// telephony; notification and alarm sounds still go through there.
					if (audioItem.getType().isLiveStream()) {
						String unsupportedType = getRingtoneLabel(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, unsupportedType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						String audioFolder = playlist.getFolder();
						// SetRingtoneService gets the item, its folder and the RingtoneManager
						// type. The broadcasts it sends go to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // no external storage
			String unsupportedType = getRingtoneLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, unsupportedType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneLabel(int ringtoneType) {
		String ringtoneLabel;
		// Only the three RingtoneManager types that setAsSound passes are mapped; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType) {

			case RingtoneManager.TYPE_RINGTONE:
				ringtoneLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneLabel;
	}

	private Intent createShareIntent()
	{
		String shareText = "";
		// Precedence is what an active service is playing, then the current item of the local
		// list, then the app name. The now-playing text is skipped when it equals no_track.
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				// Example: the now-playing text "Song" with a shareable URI U gives
				// listening_to("Song"), a space, then U; with no text, the result is U alone.
				shareText = shareText.length() > 0 ? shareText + " " + audioItem.getUri()
					: audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			shareText = getTrackLabel(audioItem);
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private String getTrackLabel(AudioItem audioItem)
	{
		String trackText = "";
		String resultText;
		// Builds the title followed, in parentheses, by whichever of artist, album and year are
		// non-empty, separated by commas. Example: title T, artist B, album A and no year give "T
		// (B, A)"; with only a year Y the result is "T (Y)".
		if (audioItem != null) {
			trackText = audioItem.getTitle();
			if (trackText != null && trackText.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackText = trackText + " (";
					if (hasArtist) {
						trackText = trackText + artist;
						if (hasAlbum) {
							trackText = trackText + ", " + album;
						}
						if (hasYear) {
							trackText = trackText + ", " + year;
						}
					} else if (hasAlbum) {
						trackText = trackText + album;
						if (hasYear) {
							trackText = trackText + ", " + year;
						}
					} else if (hasYear) {
						trackText = trackText + year;
					}
					trackText = trackText + ")";
				}
				// A shareable URI is appended after a space.
				if (audioItem.hasShareableUri()) {
					trackText = trackText.length() > 0 ? trackText + " " + audioItem.getUri()
						: audioItem.getUri();
				}
			} else {
				// Without a title, the URI alone is used, or an empty string when there is no URI.
				String link = audioItem.getUri();
				trackText = link != null && link.length() > 0 ? audioItem.getUri()
					: "";
			}
		}
		// The result is always wrapped in listening_to, even for a null item.
		resultText = getString(R.string.listening_to, trackText);
		return resultText;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a setAsSound
	 * request.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// neither a set sound nor an error is reported here
			if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selrinex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager's results while the activity is started; onStop unregisters it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is updated afterwards only when it exists and either has no list or
				// has the same playlist as the current one.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The repeat mode comes from the stored preference. The shuffle mode is read from
				// the list being replaced, before the assignment below.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio97406_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list replaces the current one with the saved repeat and the current
					// shuffle mode. It is synced with the service before the adapter is updated
					// and the list is saved.
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithServicePlaylist(playlist);
					updateAdapter(getListView());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					// The display and the pause blink are refreshed for the new list object.
					refreshPlayback();
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the playlist is built by expanding instead.
				expandPlaylist();
			} else if ("com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio97406_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithServicePlaylist(playlist);
					updateAdapter(getListView());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// Hidden whether or not a list came back.
				hideRefreshProgress();
			} else if (!"com.selrinex.Radio97406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.selrinex.Radio97406.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status needs handling here: it hides the spinner that
				// expandPlaylist showed. SAVED broadcasts need no action.
				String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio97406 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// cache changes need no update here
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The local list is handed over first so the play intent's track index refers
					// to it; without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
						: 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this list, the service moves the track; otherwise only
				// the local current index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, showing a toast at
				// each step.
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
				}
			}
		}
	}

	private void refreshPlayback()
	{
		// Does nothing unless the service is bound and on this playlist.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// titleView is null at first or after a reset, so only then is the title rewritten
				// from the service.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					// Removing the callback first keeps a single progress chain running when this
					// method is called repeatedly.
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void showRefreshProgress()
	{
		// When no menu item exists yet, the request is remembered and onCreateOptionsMenu fulfils
		// it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// The file name and the maximum age travel as extras to the manager service.
		Intent intent = new Intent("com.selrinex.Radio97406.PlaylistManager.action.LOAD", null, this, Radio97406_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97406_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.selrinex.Radio97406.PlaylistManager.action.SAVE", null, this, Radio97406_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97406_playlist.json");
		// The list is handed over through the static setter before the SAVE intent starts the
		// manager.
		Radio97406_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing)
	{
		// A playing state counts only when the service is on this playlist, so playback of another
		// list shows the play button.
		if (playing && isPlayingPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
		// Play and pause swap visibility, and each view is looked up again when it is null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String text)
	{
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

	private void setTimeText(String seekTime)
	{
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(seekTime);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// False without a cache service or with a null or empty URI; otherwise, whether a file
		// exists at the cache service's path for that URI.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the service, keeping the current track when both lists match.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service's list equals the current one, only the playback state is
				// copied. When it is a different playlist altogether, the service keeps its own
				// list and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The track index is the service list's current index if its item is the one
					// the service reports. Otherwise the service's item is searched in the new
					// list with indexOf, then with indexOfUri. Example: a service on index 4 whose
					// item matches keeps 4; a mismatch whose URI sits at index 2 of the new list
					// gives 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 fails isValidIndex, so the new list keeps its own current
					// index.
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

	private void stopBlinking()
	{
		// The label is forced visible so a blink stopped mid-cycle does not leave it hidden.
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Walks the playlist in the background, reconciling each cached item's saved flag and state
	 * with the files on disk and the service's current track; onPostExecute redraws the list when
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio97406 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean boolIsSame;
			boolean boolTracksHaveChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean boolDeleteCache = CacheSettings.isCacheEnabled();
				boolean boolQueuedItems = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean boolIsSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = boolIsSamePlaylist ? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int plCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < plCount; itemIndex++) {
						// Cancellation is checked before each item, so the onStop cancel ends the
						// walk early.
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(itemIndex);
						if (playlistItem != null) {
							String itemCache = playlistItem.getUri();
							boolIsSame = playlistItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(itemCache)) {
								CacheItem audioCache = activity.cacheService.getItem(itemCache);
								// A complete item is marked as not saved unless caching is enabled
								// and its file exists. Example: with caching enabled but the file
								// deleted, setSaved receives false.
								if (audioCache.isComplete() && !(boolDeleteCache && activity.isCachedFileAvailable(itemCache))) {
									activity.cacheService.setSaved(itemCache, false);
									boolTracksHaveChanged = true;
								}
								CacheItem.CacheState itemState = audioCache.getState();
								// With auto download on, queued items that are cacheable and not
								// live are downloaded in the background. Items in PLAYING or
								// STREAMING that are not the service's current track become
								// STOPPED.
								if (boolQueuedItems && itemState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable()) {
										if (!playlistItem.getType().isLiveStream()) {
											activity.cacheService.downloadItem(playlistItem.getUri(), false, false);
										}
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									if (!boolIsSamePlaylist || !boolIsSame) {
										activity.cacheService.setState(itemCache, CacheItem.CacheState.STOPPED);
										boolTracksHaveChanged = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while the
							// service plays, and PAUSED while it is paused; a stopped service
							// changes nothing.
							if (boolIsSamePlaylist && boolIsSame) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(itemCache, CacheItem.CacheState.STREAMING);
										boolTracksHaveChanged = true;
									} else {
										activity.cacheService.setState(itemCache, CacheItem.CacheState.PLAYING);
										boolTracksHaveChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(itemCache, CacheItem.CacheState.PAUSED);
									boolTracksHaveChanged = true;
								}
							}
						}
					}
				} else { // no audio service, only check the cached files
					int plCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < plCount; itemIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(itemIndex);
						if (playlistItem != null) {
							String itemCache = playlistItem.getUri();
							if (activity.cacheService.hasItem(itemCache)) {
								CacheItem audioCache = activity.cacheService.getItem(itemCache);
								if (audioCache.isComplete() && !(boolDeleteCache && activity.isCachedFileAvailable(itemCache))) {
									activity.cacheService.setSaved(itemCache, false);
									boolTracksHaveChanged = true;
								}
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether the rows need redrawing.
			return new Boolean(boolTracksHaveChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean boolCacheChanged = (Boolean)result;
			if (!isCancelled() && boolCacheChanged) {
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose getService returns the AudioService instance.
			Radio97406.this.audioService = (AudioService)((ServiceBinder)service).getService();
			Radio97406.this.serviceBound = true;
			Radio97406.this.refreshPlayback();
			// blink the time while paused
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist != null && otherPlaylist.size() != 0) {
					// When the service holds a non-empty list matching this one, its object is
					// adopted so both sides share one instance, and the adapter shows it. An empty
					// or missing service list is replaced by this one, and a non-matching list is
					// left as it is.
					if (playlist.matches(otherPlaylist)) {
						playlist = otherPlaylist; // sync playlists
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Radio97406.this.getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				// As in updateAdapter, a fresh start plays track 0 only if the service is stopped,
				// or paused on different content.
				if (needsInitialSync) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialSync = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio97406.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheServiceBound = true;
			cacheService.requestItem("Radio97406_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			loadTask = null;
		}
	};

	// toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the label, and blinkVisible holds what the next run will set, so two
			// runs make one on-off cycle.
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist.
			if (isPlayingPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// The state name is parsed with valueOf. Preparing and Playing show the pause
					// button, Stopped and Paused show the play button, and only Paused starts the
					// blink.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayButtons(false);
							stopBlinking();
							// A real title is cleared on stop, while the no_track text stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							refreshPlayback();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// The rows are redrawn after every state change so the list reflects the new
					// state.
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// The position from the extra, 0 when it is absent, drives both the bar
						// and the label.
						int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped and a real title
					// is showing, new text blanks the title instead.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
					setTrackTitle(newText);
				} else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selrinex.broadcast.ERROR".equals(action)) {
					// An error message replaces the title text.
					String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Runs every 1000 ms while the service plays. It writes the position to the bar and
			// the label, then reposts itself only while isPlaying, so pausing or stopping ends the
			// chain.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						// A position of -1 is passed to the bar unchanged, and the label shows
						// 0:00.
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					// Without a seek bar, timeView carries the chain instead.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
}
