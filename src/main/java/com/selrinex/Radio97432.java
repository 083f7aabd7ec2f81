/*
 * Shows a fixed radio playlist in a list and plays it through a bound AudioService, keeping a
 * small control bar with title, elapsed time and play/pause buttons in step with the service. When
 * the track resources say the list is expandable, the list is not built here: LOAD, EXPAND and
 * SAVE intents go to Radio97432_PlaylistManager, and the finished list comes back through its
 * static current-playlist slot, announced by a broadcast to PlaylistManagerReceiver. onStart binds
 * the service and registers three receivers; onStop reverses both, so service callbacks and
 * broadcasts only reach a started activity. The playlist field is shared state: the service
 * connection, the manager receiver and the menus may each replace it or push it to the service,
 * and the list adapter is re-pointed to match. Track-info dialogs fetch metadata in async tasks
 * and keep the result in info fields that are written to the saved-state bundle, so an open dialog
 * survives recreation.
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
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that the play, pause and stop buttons wired in onCreate, and
 * any other clickable view pointed here, share one onClick that dispatches on the view id.
 */
public class Radio97432 extends SherlockListActivity 
	implements View.OnClickListener {

	/**
	 * One resolver shared by every instance; onCreate passes its resolve(this, "list") result to
	 * ThemeHelper.setupActionBar.
	 */
	private static ThemeHelper.ThemeResolver themeProvider = 
		new ThemeHelper.ThemeResolver();
	
	private static boolean sInitialized = true;
	
	/**
	 * -1 means not yet resolved; onCreate asks ThemeHelper only while it still holds -1, and the
	 * value is reused for the action bar theme in onStart and the app name in share texts.
	 */
	int themeId = -1;
	
	/**
	 * onStop cancels this task, interrupting it if it is running, and drops the reference, so a
	 * finished scan never refreshes rows of a stopped activity.
	 */
	private CacheStatusTask cacheTask;
	
	/**
	 * Starts as STREAM but is overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the same toast
	 * instead of opening another one.
	 */
	private Toast toast = null;
	
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected; playTrack binds again
	 * when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart does not bind twice while the connection is
	 * still on its way; onStop clears it together with serviceBound.
	 */
	private boolean bindPending = false;
	/**
	 * Null until the first onServiceConnected and again after onDestroy; almost every control path
	 * checks it first. Unbinding in onStop leaves it set.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while the receiver is registered: onStart creates
	 * and registers it, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Filled in by cacheConnection; when it is null, the context menu falls back to starting
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; only share starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider to it.
	 */
	private boolean showShareAction = false;
	
	/**
	 * The view fields are looked up lazily where they are used; setting titleView to null makes
	 * updateNowPlaying fetch and rewrite the title on its next call.
	 */
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton; 
	private ImageView albumArtView;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so
	 * onSaveInstanceState can restore it and the receivers can compare it with the no-track text.
	 */
	private String statusText;
	
	/**
	 * Toggled by the blinkTimer runnable: true means the next tick shows the time label, false
	 * means it hides it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; onPrepareDialog uses it
	 * to move dialog changes out of the preparation call.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	
	/**
	 * Scroll state of the list, filled by onSaveInstanceState or onRestoreInstanceState and
	 * applied once in onResume, which then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * The list shown by the adapter. It may be swapped for the service's own instance in
	 * onServiceConnected or for the manager's list in PlaylistManagerReceiver, so code must not
	 * keep an old reference.
	 */
	private Playlist playlist;
	/**
	 * Refresh action item found by onCreateOptionsMenu; null before the menu exists or when
	 * refresh was removed, in which case showProgress only records a request.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request that arrived before refreshItem existed; onCreateOptionsMenu honours it
	 * and hideProgress cancels it. Saved in the bundle so a recreated menu spins again.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable lists and saved
	 * across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the track resources call for manager-driven loading; onRestart and onStop only talk
	 * to the manager when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch (no saved state); cleared after the first auto-play decision in
	 * refreshList or onServiceConnected, whichever sees both a playlist and a service first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the system retains instance state for a configuration change and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Builds the control bar, buttons, theme and context menu, restores dialog and menu state from
	 * the bundle, then either asks the manager for the list or builds it straight from resources.
	 * Service binding is left to onStart, so audioService is still null here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The stub is replaced by the radio control layout; with the inflated id set to NO_ID, the
		// inflated root keeps the id it has in its own layout.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View view = vs.inflate();
			// If nothing was inflated the stub is hidden so it takes no space.
			if (view == null) {
				vs.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A parse failure leaves the colour from the layout in place.
						int color = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(color);
					}
					catch (IllegalArgumentException ex) {
						// nothing
					}
				}
			}
		}
		
		// Buttons already found are kept; each one found is routed to onClick.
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
		

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, themeProvider.resolve(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}
		

		// Long presses on rows now reach onCreateContextMenu and onContextItemSelected.
		ListView listView = getListView();
		registerForContextMenu(listView);		
		
		// Becomes true when the saved state holds an item whose info was still being fetched,
		// which picks the unlimited-age load below.
		boolean showingTrackInfoStartedEarlier = false;
		
		// The keys read here mirror those written in onSaveInstanceState; missing strings come
		// back as null and the scroll offset as 0.
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfoStartedEarlier = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// A saved title is shown at once, before the service connects and updateNowPlaying can
			// supply one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Auto-play is only considered when there is no saved state, so rotating the screen does
		// not restart track 0.
		autoPlayPending = (savedInstanceState == null);
		
		
		// When the manager is already busy, no new load is started; its result arrives later as a
		// broadcast.
		if (!Radio97432_PlaylistManager.isLoading(this)) {

			playlistExpandable = 
				Playlist.isExpandable(
						this, 
						R.array.Radio97432_track_types, 
						R.array.Radio97432_track_files);

			// Expandable lists are not built here; they arrive through PlaylistManagerReceiver
			// after the manager answers the LOAD request.
			if (playlistExpandable) {
				
				refreshPending = true;

				// while track info is shown or being fetched, load without an age limit
				if (!(showingTrackInfo || showingTrackInfoStartedEarlier)) {

					// Accepts a saved copy up to ONE_DAY old (86,400,000 ms); if the manager
					// answers PLAYLIST_NOT_LOADED, the receiver falls back to expandPlaylist.
					loadPlaylist(ONE_DAY);
				}
				else {
					loadPlaylist(0L);
				}

			}
			else {
				
				// With the playlist field still null and the service not yet bound,
				// getPlaylistMode returns SEQUENTIAL, so a freshly built resource list starts in
				// order with repeat off.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97432/radio_playlist_464585_378700_97432")
					.setResources(this, R.array.Radio97432_track_files, R.array.Radio97432_track_titles, R.array.Radio97432_track_descriptions, R.array.Radio97432_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();

				// Installs the adapter, restores the saved scroll position and may auto-play,
				// though auto-play waits for onServiceConnected because audioService is still
				// null.
				refreshList(listView);
				
			}


		}
		else {
			// While the manager is busy, a fresh start recomputes the expandable flag; a recreated
			// activity keeps the values it read from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Radio97432_track_types, 
						R.array.Radio97432_track_files);
				refreshPending = playlistExpandable;
			}
			// The menu does not exist yet, so this normally only sets startProgressOnReady for
			// onCreateOptionsMenu.
			if (Radio97432_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Rebinds the service and re-registers the three receivers that onStop released, then
	 * refreshes the control bar.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(
				getSupportActionBar(), 
				themeId);
		
		streamType = PodcastPreferences.getPlayMode(this);
		
		// Binding also creates the service if needed; the intent carries PLAYER_TYPE 3, the same
		// value onClick sends with the play action.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent service = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Service broadcasts for state, now-playing text, position, track change and errors all go
		// to AudioServiceReceiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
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
			// Results of SetRingtoneService, started from setAsRingtone.
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// Manager replies to the LOAD, EXPAND and SAVE intents sent by loadPlaylist,
			// expandPlaylist and savePlaylist.
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97432.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start the connection has not been made yet, so this returns without changes
		// and onServiceConnected repeats the call.
		updateNowPlaying();
	}
	
	/**
	 * Only expandable lists react: an EXPANDED status triggers a fresh expansion, SAVED reloads
	 * the stored copy with the one-day limit, and any other status is left alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			
			PlaylistStatus status = Radio97432_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}
	
	/**
	 * The scroll state saved before recreation is applied once here, after the adapter has been
	 * set, and then discarded.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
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
	
	/**
	 * The list position is written to preferences after super.onPause so refreshList can restore
	 * it on the next build.
	 */
	@Override
	protected void onPause() {
		
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		saveListPosition();
		
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Releases everything onStart acquired; the order matters little, but all of it must happen
	 * here because onStart re-creates each piece only when its field is null or the bind flags are
	 * false.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// The current list is handed back to the manager for saving unless it is already saving or
		// expanding, so two requests do not overlap.
		if (playlistExpandable) {
			if (!Radio97432_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Both flags are reset so the next onStart binds again; audioService keeps its last value
		// until onDestroy.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

		// Both start again after the next start: the blink from onServiceConnected while still
		// paused, positionUpdater from updateNowPlaying while playing.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Forcing the label visible keeps a stopped blink from leaving the time hidden while the
		// activity is away.
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(positionUpdater);
		}

		// labels
		titleView = null;
		// With seekBar null, the next STATE_CHANGED or POSITION_CHANGED looks it up again, and
		// positionUpdater schedules itself on timeView instead.
		seekBar = null;
		
		// Also clears any deferred spinner request, so a recreated menu does not start spinning on
		// its own.
		hideProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	/**
	 * Cancels a running track-info fetch so its listener does not show a dialog on a destroyed
	 * activity, and releases the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		audioService = null;
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that this instance is going away for a configuration change; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores the list scroll state, the track-info dialog contents and scroll, the menu flags and
	 * the title text; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle b) {

		super.onSaveInstanceState(b);

		listState = getListView().onSaveInstanceState();
		
		b.putParcelable("listState", listState);
		
		if (pendingItem != null) {
			b.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is only taken while it is showing; otherwise the last stored
		// trackInfoScrollY is not written to the bundle.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					b.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		b.putString("TrackInfoTitle", infoTitle);
		b.putString("TrackInfoAlbum", infoAlbum);
		b.putString("TrackInfoArtist", infoArtist);
		b.putString("TrackInfoYear", infoYear);
		b.putString("TrackInfoShoutcast", infoShoutcast);
		b.putString("TrackInfoDescription", infoDescription);
		
		b.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		b.putBoolean("NeedRefreshAction", refreshPending);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		b.putString("StatusText", statusText);
	}

	/**
	 * Only the list scroll state is taken here; it is applied in onResume once the adapter exists.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle b) {

		super.onRestoreInstanceState(b);

		listState = b.getParcelable("listState");
	}
	
	/**
	 * Starts a full rebuild of the list by the manager. An empty playlist carrying only folder,
	 * modes and owner is placed in the manager's static slot, and the EXPAND intent supplies the
	 * resource array ids, file name and save flag it needs to fill it. The playlist field is not
	 * touched here; it changes only when PLAYLIST_EXPANDED arrives and the receiver fetches the
	 * filled list. The spinner shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		
		Intent expand = new Intent("com.selrinex.Radio97432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97432_PlaylistManager.class);
		
		// create playlist object but do not load it yet
		Playlist playlist = new Playlist.PlaylistBuilder(this)
			.setFolder("Radio97432/radio_playlist_464585_378700_97432")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
	
		// If the builder returns null, the user is told and the current list is redrawn as it is.
		if (playlist != null) {
			
			Radio97432_PlaylistManager.setCurrentPlaylist(playlist);
			
			expand.putExtra(
					"com.selrinex.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Radio97432_track_files);
			expand.putExtra(
					"com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Radio97432_track_titles);
			expand.putExtra(
					"com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Radio97432_track_descriptions);
		
			expand.putExtra(
					"com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Radio97432_track_types);

			expand.putExtra(
					"com.selrinex.PlaylistManager.extra.FILENAME", 
					"Radio97432_playlist.json");
			
			expand.putExtra(
					"com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);
				
			startService(expand);
			
			showProgress();
		}
		else {

			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			

			refreshList(getListView());
		}
	}	

	/**
	 * Attaches the playlist to the list view. The first call creates the PlaylistAdapter with this
	 * screen's row layout, and later calls only re-point it, so scroll position and context-menu
	 * registration are kept. The saved position comes from getPreferences, written by
	 * saveListPosition: for example listIndex 5 and listTop -12 show row 5 with its top 12 pixels
	 * above the list's top edge.
	 */
	private void refreshList(ListView list) {
		
		if (list != null) {
	
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = 
					new PlaylistAdapter(
							this, 
							playlist, 
							R.layout.audio_list_row_radio97432);
							
				setListAdapter(adapter);
				
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Auto-play is one-shot and only on a fresh start. Track 0 is played when the service
			// is stopped, or paused on a different list. If the service is not yet bound, the flag
			// stays set and onServiceConnected handles it.
			if (autoPlayPending && playlist != null && audioService != null) {
				// When the service is paused on some other list, track 0 of this list is started;
				// when it is paused on this same list, playback is left paused.
				boolean sameList = 
					playlist.isSamePlaylist(audioService.getPlaylist());
			
				if (audioService.isStopped() || 
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Starts the given playlist index. The list is pushed to the service with auto-play off, and a
	 * play intent with TRACK_INDEX goes through startService, which keeps playback running after
	 * the activity unbinds. Titles are refreshed at once when bound; otherwise the play intent is
	 * also used to bind, and onServiceConnected refreshes. The item is read through the adapter,
	 * so an adapter must be attached before this is called.
	 */
	private void playTrack(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		
		if (item != null) {

			if (audioService != null) {
				
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				
				Intent play = 
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				play.putExtra("com.selrinex.extra.TRACK_INDEX", position);
				startService(play);
				
				// labels
				titleView = null;
				
				// A fresh bind uses the play intent itself, and bindPending blocks a second bind
				// from onStart.
				if (!serviceBound) {
					bindPending = true;
					bindService(play, audioConnection, Context.BIND_AUTO_CREATE); 
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Added to each list row position to get a playlist index; at its default 0, row 3 is playlist
	 * index 3.
	 */
	private int listOffset;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Negative results are ignored so playTrack never gets an index below 0.
		int index = position + listOffset;
		
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and the local list, then stores its enum name under
	 * REPEAT_MODE in the PREFS_NAME file, where the repeat indicator and PlaylistManagerReceiver
	 * read it back. A null or empty message shows nothing, which is how the options menu calls it.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the mode on the local list and on the service's list (after onServiceConnected these
	 * may be the same object), then stores the enum name under PLAYLIST_MODE. Only a non-empty
	 * message is shown as a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		
		Playlist playerPlaylist = 
			(audioService != null) ? audioService.getPlaylist() : null;
		
		if (playerPlaylist != null) {
			playerPlaylist.setShuffleMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}
	
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Precedence is the local playlist, then the service, then SEQUENTIAL when neither exists yet,
	 * as in onCreate before binding.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode result = null;
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}	
	
	/**
	 * Records the first visible row and the pixel offset of its top; scrolling row 4 so its top
	 * sits 30 pixels above the list edge stores 4 and -30. An empty list stores offset 0. When a
	 * playlist exists, its player state name and current index are also written; commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		
		int firstVisible = getListView().getFirstVisiblePosition();
		
		int top = 0;
		
		View view = getListView().getChildAt(0);
		if (view != null) {
			top = view.getTop();
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Inflates this screen's menu, then the shared default menu, and adjusts share and refresh.
	 * The refresh item is only kept while refreshPending is true, and a spinner requested earlier
	 * starts now because refreshItem finally exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean added = false;
		
		MenuInflater menuInflater = getSupportMenuInflater();
				
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
		
				ShareActionProvider provider = 
					(ShareActionProvider) shareItem.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// refreshItem is captured here so showProgress and hideProgress can change its action view
		// later.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		added = super.onCreateOptionsMenu(menu);


		return added;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for unknown ids, for both shuffle items, and for the repeat items when
	 * there is no playlist; those are then offered to ThemeHelper.handleOptionsItem and finally to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		boolean handled = false;
	
		switch (menuItem.getItemId()) {
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The position is saved first so the refreshList that follows PLAYLIST_EXPANDED
			// returns to the same rows.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat changes are only applied and reported as handled when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
	
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			
			break;
			

		}

		return handled 
				|| ThemeHelper.handleOptionsItem(this, menuItem)
				|| super.onOptionsItemSelected(menuItem);
	}
	
	
	/**
	 * True only when the service is connected, a local list exists and the service is playing that
	 * same list; playback UI updates and prev/next delegation depend on it.
	 */
	private boolean isPlaylistActive() {
		
		return ((audioService != null) && 
				(playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Builds the long-press menu for a row whose playlist index is valid. Each entry's group id
	 * selects the action, and its item id carries the raw row position, to which
	 * onContextItemSelected adds listOffset again.
	 */
	@Override
	public void  onCreateContextMenu  (ContextMenu  menu, View  v, ContextMenu.ContextMenuInfo  menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int p = info.position + listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(p)) {
			
			AudioItem item = playlist.getItem(p);
			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
				
				// Track info is only offered when the item could be fetched; ringtone,
				// notification, alarm and share entries depend on their flags, and ringtone also
				// needs telephony.
				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Entries from onCreateContextMenu carry the row position as item id and the action as group
	 * id; an id of -1 is not one of those entries and is passed to super untouched. Every known
	 * group returns true even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		
		int index = menuItem.getItemId();
		
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		index += listOffset;
		
			switch (menuItem.getGroupId()) {

			// The enabled flags are checked again because the menu may have been built under
			// different settings.
			case MENU_GROUP_RINGTONE: 
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				return true;
				
			case MENU_GROUP_NOTIFICATION: 
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				return true;
				
			case MENU_GROUP_ALARM: 
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				return true;

			case MENU_GROUP_SHARE: 
				if (shareEnabled) {
					// Sharing a row uses describeTrack; an empty description falls back to the
					// listening-to text with the app name, and missing playlist or item each give
					// their own error toast.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String trackInfo = describeTrack(item);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
				
			case MENU_GROUP_CACHE: 
				// Live streams and items that are not cacheable are never downloaded. With a bound
				// cache service the download is requested directly; otherwise AudioCacheService is
				// started with a DOWNLOAD intent, here with AUTOPLAY true.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(item.getUri(), false, true);
						}
						else {
							Intent download = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							download.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(download);
						}
					}
				}
				return true;
				
			case MENU_GROUP_REDOWNLOAD: 
				// Same path as the cache entry, but AUTOPLAY false and the direct call's last
				// argument false.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(item.getUri(), false, false);
						}
						else {
							Intent download = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							download.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				return true;
				
			case MENU_GROUP_CANCEL_DOWNLOAD: 
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.getUri());
						}
					}
				}
				return true;
				
			// Both play entries start the chosen index.
			case MENU_GROUP_PLAY: 
				playTrack(index);
				return true;
				
			case MENU_GROUP_PLAY_AT_THIS_TRACK: 
				playTrack(index);
				return true;
				
			case MENU_GROUP_PAUSE: 
				// Pause and stop only act when the service is on this very list and the chosen row
				// is its current track, so another list's playback is never paused from here.
				if (audioService != null) {
					if (playlist != null) {
						boolean canStop = 
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (canStop) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());    
							startService(pauseIntent);
						}
					}
				}
				return true;
				
			case MENU_GROUP_STOP: 
				if (audioService != null) {
					if (playlist != null) {
						boolean canStop = 
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (canStop) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());    
							startService(stopIntent);
						}
					}
				}
				return true;

			case MENU_GROUP_RESET_POSITION: 
				// For the current track of the active list the player position is reset and its
				// cached byte count set to 0; for any other row only the byte count is cleared,
				// and only when the cache service is bound. Rows are redrawn when something
				// changed.
				if (audioService != null) {
					boolean statusChanged = false;
					if (playlist != null) {
						boolean canStop = 
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (canStop) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setBytes(playlist.getUri(index), 0);
							}
							statusChanged = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setBytes(playlist.getUri(index), 0);
								statusChanged = true;
							}
						}
					}
					if (statusChanged) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
				
			case MENU_GROUP_DELETE_FILE: 
				// With no bound cache service, the delete is sent to AudioCacheService as a DELETE
				// intent instead.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.getUri());
						}
						else {
							Intent delete = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							startService(delete);
						}
					}
				}
				return true;
				
			case MENU_GROUP_TRACK_INFO:
				// Only remembers the item and opens the progress dialog; the fetch itself starts
				// in onPrepareDialog.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						
						pendingItem = item;
					
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
				
			default:
				break;
			}
	
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Creates the three dialogs this screen uses. Id 0 comes from DialogFactory,
	 * DIALOG_GET_TRACK_INFO is a cancellable spinner, and DIALOG_TRACK_INFO is an alert whose
	 * content view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Other ids
	 * go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog d = null;
		
		switch (id) {

		case 0:
			d = DialogFactory.create(this);
			break;

		case DIALOG_GET_TRACK_INFO:
		{
			ProgressDialog pd = new ProgressDialog(this);
			d = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the spinner cancels the running fetch and forgets the pending item; if no
			// task is running, nothing is done here.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
					
						pendingItem = null;
					
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
		}
		break;

		// The inflated view is stored so onPrepareDialog can fill it and onSaveInstanceState can
		// read its scroll offset.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)

			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both closing paths clear showingTrackInfo so the dialog is not treated as
					// open when state is saved.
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
			
		default:
			d = super.onCreateDialog(id);
		}
		
		return d;
	}

	/**
	 * For DIALOG_TRACK_INFO, copies the info fields into the view: each of the five sections shows
	 * its heading, divider line and text only when its string is non-empty and hides all three
	 * otherwise. For DIALOG_GET_TRACK_INFO, starts the fetch for pendingItem that matches its
	 * kind; every path ends in the track info dialog or a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the no-title text instead of a blank line.
					if ((infoTitle != null) && (infoTitle.length() > 0)) {
						titleText.setText(infoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((infoArtist != null) && (infoArtist.length() > 0)) {
					
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
					
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((infoYear != null) && (infoYear.length() > 0)) {
					
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
					
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((infoDescription != null) && (infoDescription.length() > 0)) {
					
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the description has been laid out;
						// trackInfoScrollY comes from saved state, or 0 after a fresh fetch.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				}
				else {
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
		else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingItem;
			
			if (item != null) {
				
				// Live streams are asked for server metadata by URI; everything else goes to the
				// asset or remote tag readers below.
				if (item.getType().isLiveStream()) {
					pendingItem = item;
				
					// shoutcast stream

					MetadataTask.MetadataListener listener = 
						new MetadataTask.MetadataListener() {
							@Override
							public void onMetadata(ShoutcastInfo info) {

								removeDialog(DIALOG_GET_TRACK_INFO);
								pendingItem = null;
								
								// Only a non-null result other than ShoutcastInfo.empty() is used.
								// The song title is appended after two line separators, and the
								// server summary lists status, current and unique listeners, peak,
								// maximum and bitrate, one per line.
								if ((info != null) && (info != ShoutcastInfo.empty())) {
									
									String separator = System.getProperty("line.separator");
									
									if (info.getSongTitle().length() > 0) {
										infoTitle = item.getTitle() + separator + separator + info.getSongTitle();
									}
									else {
										infoTitle = item.getTitle();
									}
									
									infoShoutcast = 
										((info.getStatus() != 0) ? getString(R.string.metadata_status_online) :  getString(R.string.metadata_status_offline)) + separator +
										getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator +
										getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator +
										getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator +
										getString(R.string.metadata_bitrate, info.getBitrate());
								}
								else {
									// Without metadata the dialog still opens, with the item title
									// and no server section.
									infoTitle = item.getTitle();
									infoShoutcast = "";
								}
								
								infoArtist = "";
								infoAlbum = "";
								infoYear = "";
								infoDescription = item.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								
								// The task reference is dropped before showing the result so a
								// later cancel does not act on a finished task.
								infoTask = null;
								
								showDialog(DIALOG_TRACK_INFO);
							}
						};
	
					MetadataTask task = new MetadataTask(listener);
					infoTask = task;
					task.execute(new String[] { item.getUri() });
				}
				else {
					pendingItem = item;
					
					// non shoutcast item
					
					TrackInfoListener listener = 
						new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {

								removeDialog(DIALOG_GET_TRACK_INFO);
								pendingItem = null;
								
								// Artist, album and year come from the tag reader when it returned
								// info, otherwise they are empty and onPrepareDialog hides their
								// sections.
								infoTitle = item.getTitle();
								if (info != null) {
									infoArtist = info.getArtist();
									infoAlbum = info.getAlbum(); 
									infoYear = info.getYear();
								}
								else {
									infoArtist = "";
									infoAlbum = ""; 
									infoYear = "";
								}
								infoShoutcast = "";
								infoDescription = item.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								
								infoTask = null;
								
								showDialog(DIALOG_TRACK_INFO);
							}
						};
	
					// if this is a file in the assets directory, use the asset task
					// otherwise, use the remote task

					if (item.isAsset()) {
						
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						
						try {

							// Asset paths are the playlist folder plus the item URI; without a
							// playlist, the same folder as the builders is used, and an empty
							// folder leaves the bare URI.
							String name = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : "Radio97432/radio_playlist_464585_378700_97432"; 
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd =	getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										pendingItem = null;
										infoTask = null;
										infoTitle = item.getTitle();
										infoArtist = "";
										infoAlbum = ""; 
										infoYear = "";
										infoShoutcast = "";
										infoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				// No pending item means nothing to look up: the spinner is closed from a posted
				// runnable and the user is told.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio97432.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	 * Devices whose TelephonyManager reports PHONE_TYPE_NONE count as not phone-capable; when no
	 * manager is returned the device is treated as capable.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = false;
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			phoneCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else {
			phoneCapable = true;
		}
		return phoneCapable;
	}
	
	/**
	 * Hands one item to SetRingtoneService with its folder and ringtone type, after requiring
	 * mounted external storage, a valid index, a non-live item and, for the ringtone type only,
	 * telephony. Each failed check shows its own toast; the service's result arrives at
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {

				AudioItem item = 
					playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
			
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						service.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types used by the context menu to display names; any other
	 * value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {

		int msgid = 0;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			msgid = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msgid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			msgid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(msgid);
	}
	
	/**
	 * Dispatches button and indicator clicks by view id; views without a matching id are ignored.
	 */
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play pushes the local list to the service and resumes at the list's current
					// index, or 0 when no list exists.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent intent = new Intent(
							audioService.getPlayAction(), 
							null, 
							this, 
							audioService.getClass());

					intent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local cursor moves and the rows are redrawn so the new current row
				// shows, without starting playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							audioService.getNextAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {

				// Shuffle toggles between the two modes, with SEQUENTIAL switching to SHUFFLE and
				// any other mode switching to SEQUENTIAL.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); 
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			}
			else if (id == R.id.indicator_repeat_box) {

				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
				// from the stored name; the stored value must be a RepeatMode name, as
				// setRepeatMode writes it.
				RepeatMode mode = RepeatMode.valueOf(
						getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void showProgress() {

		// the refresh item may not exist yet; then the progress is started
		// once onCreateOptionsMenu has found it

			if (refreshItem != null) {
				// Swaps the refresh icon for an indeterminate progress view and clears any
				// deferred request.
				refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				startProgressOnReady = false;
			}
			else {
				startProgressOnReady = true;
			}
	}
	
	/**
	 * Restores the refresh icon if the item exists and always cancels a deferred spinner request.
	 */
	private void hideProgress() {
		
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			startProgressOnReady = false;
	}
	
	/**
	 * Refreshes title, time, buttons and the one-second time updates, but only while the service
	 * plays or holds this screen's list. The title is only rewritten when titleView is null, which
	 * is the case on first use and after playTrack or onStop cleared it. A position of -1 shows
	 * 0:00.
	 */
	private void updateNowPlaying() {

		final AudioService svc = audioService;
		if ((svc != null) && isPlaylistActive()) {

			if (svc.isActive()) {

				if (titleView == null) {
					setTrackTitle(svc.getNowPlayingText());
				}

				int position = svc.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (svc.isPlaying()) {
					if (timeView != null) {
						// Any pending update is removed before posting a new one so only one chain
						// of positionUpdater runs.
						timeView.removeCallbacks(positionUpdater);
						timeView.postDelayed(positionUpdater, 1000);
					}
				}

			}
			else {

				setTimeText("0:00");
			}

			updatePlayButtons(svc.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to read the stored list file, accepting it only if it is no older than
	 * maxAge milliseconds; onCreate passes ONE_DAY, or 0 while track info is involved. The manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {

		Intent load = new Intent("com.selrinex.Radio97432.PlaylistManager.action.LOAD", null, this, Radio97432_PlaylistManager.class);

		load.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97432_playlist.json");
		load.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(load);
	}

	/**
	 * The list to save travels through the manager's static slot, not the intent, so it is set
	 * before the service is started.
	 */
	private void savePlaylist() {

		Intent save = new Intent("com.selrinex.Radio97432.PlaylistManager.action.SAVE", null, this, Radio97432_PlaylistManager.class);

		save.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97432_playlist.json");

		Radio97432_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(save);
	}
	
	
	/**
	 * Shows either play or pause. Playback counts only while it is this screen's list: with the
	 * service playing some other list, isPlaying becomes false and play stays visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		
		isPlaying = isPlaying && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		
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
	
	/**
	 * Ticks once per second while the service plays: reads the position, updates seek bar and
	 * time, and reposts itself on the seek bar when present, else on timeView. It stops
	 * rescheduling when playback stops; updateNowPlaying or onServiceConnected starts it again.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			final AudioService svc = audioService;
			if (svc != null) {

				if (seekBar != null) {
					int position = svc.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						// A position of -1 is passed to the seek bar as is, while the label shows
						// 0:00.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (svc.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {

					int position = svc.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (svc.isPlaying()) {
						timeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * The time label is looked up on first use and cached.
	 */
	private void setTimeText(String text) {

		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the title view is missing, so saved state and the receivers
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds the text/plain share intent used by the action provider and the share menu item.
	 * During playback it is the listening-to text with the now-playing title (unless that is the
	 * no-track text) followed by the item's URI when it is shareable; otherwise the local current
	 * item is described. If both give nothing, the listening-to text names the app.
	 */
	private Intent createShareIntent() {

		Intent shareIntent = null;

		String trackInfo = "";
		
		final AudioService svc = audioService;
		
		if (svc != null && svc.isActive()) {
			
			String text = svc.getNowPlayingText();
			if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
				trackInfo = getString(R.string.listening_to, text);
			}
			
			AudioItem item = svc.getCurrentItem();
			if ((item != null) && item.hasShareableUri()) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackInfo = describeTrack(playlist.getCurrentItem());
		}
		
		if (trackInfo.length() == 0) {
			trackInfo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
	
		return shareIntent;
	}
	
	/**
	 * Formats an item as its title, then whichever of artist, album and year are non-empty in
	 * parentheses, then a shareable URI. With title T, no artist, album A and year Y the text is
	 * "T (A, Y)". With no title only the URI is used. The result is always wrapped in the
	 * listening-to resource string, so it is never empty even for a blank item.
	 */
	private String describeTrack(AudioItem item) {

		String titleText = "";
		
		if (item != null) {

			String text = item.getTitle();
			if ((text != null) && (text.length() > 0)) {

				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {

					String metadata = new StringBuilder().append(" (").toString();

					if (hasArtist) {
						metadata += artist; 
						if (hasAlbum) {
							metadata += ", " + album;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					}
					else if (hasAlbum) {
						metadata += album; 
						if (hasYear) {
							metadata += ", " + year;
						}
					}
					else if (hasYear) {
						metadata += year;
					}

					metadata += ")";

					text += metadata;
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}

				titleText = text;
			}
			else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					titleText = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, titleText);
	}

	/**
	 * False whenever the cache service is not bound or the URI is null or empty; otherwise checks
	 * the file at the path the cache service reports for that URI.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Gives source to the service while keeping playback on the same track. When the service's
	 * list differs in content from the field playlist but is the same list, source's current index
	 * is taken from the service's list, or, if that index does not point at the item actually
	 * playing, from a lookup of that item in source by item and then by URI. For example, the
	 * playing item at index 7 of the old list and index 5 of the new one makes 5 current. The
	 * service's playback state is then copied and the list handed over.
	 */
	private void syncServicePlaylist(Playlist source) {

		if (audioService != null && source != null) {
			Playlist target = audioService.getPlaylist();
			if (target != null) {
				Playlist.resetSeed();
				if (!target.isEqualTo(playlist)) {
					// a list the service cannot take over is left alone
					if (!target.isSamePlaylist(source)) {
						return;
					}
					int currentIndex = target.getCurrentIndex();
					// A current index of -1, or one whose item is not the item the service is
					// playing, cannot be trusted and is replaced by the lookup below.
					if (currentIndex == -1 || !AudioItem.areSame(target.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = source.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = source.indexOfUri(item.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not found in source (-1) leaves source's own current index
					// untouched.
					if (source.isValidIndex(currentIndex)) {
						source.setCurrentIndex(currentIndex);
					}
				}
				source.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(source);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Fetch that is running for the track info dialog; null when none is running, which the cancel
	 * listener and onDestroy rely on.
	 */
	private TrackInfoTask infoTask;
	private View trackInfoView;

	
	/**
	 * Contents of the track info dialog, filled by the fetch listeners and saved across
	 * recreation; empty strings hide their sections.
	 */
	private String infoTitle;
	private String infoAlbum; 
	private String infoArtist;
	private String infoYear;
	private String infoDescription;
	private String infoShoutcast;
	
	/**
	 * Vertical scroll of the info dialog, saved while it shows and re-applied when its description
	 * is set.
	 */
	private int trackInfoScrollY;
	
	/**
	 * Item whose info is being fetched; onSaveInstanceState stores it and onCreate uses its
	 * presence to choose the unlimited-age load.
	 */
	AudioItem pendingItem;
	
	/**
	 * True while the info dialog is open; onPrepareDialog only fills the view when it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Context-menu group ids select the action in onContextItemSelected, so each value must stay
	 * distinct.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_REDOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_AT_THIS_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Dialog ids for showDialog; they must not clash with each other or with the id 0 that
	 * onCreateDialog sends to DialogFactory.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the oldest saved list accepted by the normal load.
	 */
	private static final long ONE_DAY = (24 * 60 * 60 * 1000);
	
	
	/**
	 * Shared preference file for shuffle and repeat modes, separate from the activity-private
	 * preferences used for list position.
	 */
	private static final String PREFS_NAME = "com.selrinex.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Each tick flips the time label between visible and invisible. It is started when this list
	 * is paused and stopped, with the label forced visible, on play, prepare, stop and onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkOn) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Connection to AudioService. On connect it marks the service bound, refreshes the now-playing
	 * area and starts blinking if our list is paused. It then reconciles playlists. A non-empty
	 * service list that matches ours replaces our instance, so the rows and the service share one
	 * object. An empty or null service list is given ours instead. After that, a fresh start plays
	 * track 0 at most once, under the same rule as refreshList.
	 */
	private ServiceConnection audioConnection = 
		new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			// The binder is expected to be a ServiceBinder returning the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;

			updateNowPlaying();

			// A list already paused at connect time starts blinking at once, since no Paused
			// broadcast may follow.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}

				if (autoPlayPending) {
					boolean sameList = 
						playlist.isSamePlaylist(audioService.getPlaylist());
				
					if (audioService.isStopped() || 
							(audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect stores the cache service, marks it bound and requests the named cache item; on
	 * disconnect clears the bound flag and cacheHolder.
	 */
	private ServiceConnection cacheConnection = 
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			cacheService.requestItem("Radio97432_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHolder = null;
		}
	};
	
	private CacheLoadTask cacheHolder;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selrinex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio97432 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Applies service broadcasts to the control bar and rows, but only while the service is on
	 * this screen's list; broadcasts about any other list are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlaylistActive()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
	
					String status = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
	
					// The state extra must be the name of an AudioService.PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
					switch (state) {
					case Playing:
						{
							// Playing restarts the one-second updates and shows the pause button;
							// the blink stops with the time label visible.
							updateNowPlaying();
	
							updatePlayButtons(true);
	
							if (blinkTimer != null) {
								if (timeView != null) {
									blinkTimer.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
						}
						break;
	
					case Preparing:
						{
							// Preparing shows the new title and resets seek bar and time to 0
							// before the first position arrives.
							final AudioService svc = audioService;
							if (svc != null) {
								setTrackTitle(svc.getNowPlayingText()); 
							}
	
							updatePlayButtons(true);
	
							if (blinkTimer != null) {
								if (timeView != null) {
									blinkTimer.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
	
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						}
						break;
	
					case Paused:
	
						// Paused shows the play button and starts the blink so the frozen time
						// flashes.
						updatePlayButtons(false);
	
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
	
					case Stopped:
	
						// Stopped resets seek bar and time, ends the blink, and blanks the title
						// unless it already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
	
						updatePlayButtons(false);
	
						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
	
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
					}
	
					// refresh the rows to show the new state
					BaseAdapter adapt = (BaseAdapter) getListAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				}	
				else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// A missing seek position counts as 0.
						int ts = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(ts);
						setTimeText(TimeFormatter.format(ts));
					}
					else {
						int ts = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(ts));
					}
				}
				else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
					String trackTitle = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// An empty or missing title shows the no-track text; a real title arriving
					// while the service is stopped is blanked unless the title already shows the
					// no-track text.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if ((audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								trackTitle = ""; 
							}
						}
					}
					
					setTrackTitle(trackTitle);
				}
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update
				}
				else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					// Service errors replace the title line; a missing message leaves it as it is.
					String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Takes the manager's answers. A loaded or expanded list replaces the playlist field, gets the
	 * stored repeat mode and the shuffle mode of the list it replaces, is synced into the service
	 * and redrawn. Only a loaded list is saved back. A missing saved list starts an expansion, and
	 * an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean sameList = false;    
			
			String action = intent.getAction();
			if ("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// sameList is decided against the old playlist before it is replaced; a service
				// with no list at all also counts as same, so it receives the new list below.
				if (audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					
					sameList = true;
				}
				
				RepeatMode repeat = RepeatMode.valueOf(
						getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
				// Read while the field still holds the old list, so the shuffle choice carries
				// over to the new one.
				ShuffleMode shuffle = getPlaylistMode();
				
				Playlist p = Radio97432_PlaylistManager.getCurrentPlaylist();
				
				if (p != null) {
					playlist = p;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);

					syncServicePlaylist(playlist);
					
					refreshList(getListView());

					savePlaylist();
					
					if (sameList) {
						// sameList can only be true when audioService was non-null when it was
						// computed.
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					updateNowPlaying();

					// A list that is already paused starts blinking now, as in onServiceConnected.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No usable saved list, so a full rebuild from resources is started.
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				if (audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					
					sameList = true;
				}
	
				RepeatMode repeat = RepeatMode.valueOf(
						getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
				ShuffleMode shuffle = getPlaylistMode();
				
				Playlist p = Radio97432_PlaylistManager.getCurrentPlaylist();
				
				if (p != null) {
					playlist = p;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(shuffle);
	
					syncServicePlaylist(playlist);
	
					refreshList(getListView());
					
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				
				// The spinner is hidden even when the manager's slot held no list.
				hideProgress();
			}
			else if ("com.selrinex.Radio97432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			}
			else if ("com.selrinex.Radio97432.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Reconciles cache records with the playlist on a background thread, reading the playlist,
	 * services and cache settings through the activity field. The result is true when any record
	 * was changed, and then onPostExecute redraws the rows.
	 */
	final static class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		Radio97432 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {

			boolean result = false;

			Radio97432 a = activity;

			Playlist p = a.playlist;

			if (p != null && a.cacheService != null) {

				// Complete entries are kept only when caching is enabled and the file exists;
				// otherwise they are marked unsaved.
				boolean audioOnWifiOrAC = CacheSettings.isCacheEnabled();
				boolean queueAllAudioFiles = CacheSettings.isAutoDownload();
				
				int count;
				AudioService service = a.audioService;
				if (service != null) {
					boolean sameList = p.isSamePlaylist(service.getPlaylist());
					// The service's current item is used only when the service is on this list;
					// otherwise AudioItem.empty() is compared, and the current-track branches
					// below also require sameList.
					AudioItem currentItem = sameList ? service.getCurrentItem() : AudioItem.empty();
					count = p.size();
					// Each loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean currentTrack = item.isSameAs(currentItem);
							if (a.cacheService.hasItem(uri)) {
								CacheItem cacheItem = a.cacheService.getItem(uri);
								if (cacheItem.isComplete()) {
									boolean validFile = audioOnWifiOrAC && a.cachedFileExists(uri); 
									if (!validFile) {
										a.cacheService.setSaved(uri, false);
										result = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.getState();
								// With auto-download on, queued entries for cacheable, non-live
								// items are sent for download.
								if (queueAllAudioFiles && itemState == CacheItem.CacheState.QUEUED) {
									boolean autoCache = item.isCacheable() && !item.getType().isLiveStream();
									if (autoCache) {
										a.cacheService.downloadItem(item.getUri(), false, false);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row that is not the
									// service's current track is set back to STOPPED.
									if (!sameList || !currentTrack) {
										a.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track of the active list gets STREAMING, PLAYING or
							// PAUSED to match the service, counting as a change each time.
							if (sameList && currentTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										a.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										a.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (service.isPaused()) {
									a.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the complete-file check runs.
					count = p.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (a.cacheService.hasItem(uri)) {
								CacheItem cacheItem = a.cacheService.getItem(uri);
								if (cacheItem.isComplete()) {
									boolean validFile = audioOnWifiOrAC && a.cachedFileExists(uri); 
									if (!validFile) {
										a.cacheService.setSaved(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}
		
		@Override
		protected final void onCancelled() {

		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			
			// A cancelled task never touches the adapter; otherwise rows are redrawn only when a
			// record changed.
			if (!isCancelled()) {
				boolean refresh = result.booleanValue();
				if (refresh) {
					BaseAdapter adapt = (BaseAdapter) activity.getListAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
